/*
 * Tests SuggestServerDaemon end to end over HTTP on localhost port 9997, against an index built
 * with SuggestGeneratorTest.addDocs in a fresh temporary folder. Each test starts the daemon
 * either as jsvc would, with init and then start, or through main with "start", which blocks until
 * main gets "stop". The After method stops and destroys any daemon a test left running. The
 * refresh test also reads the static suggester directly, to check that the old reader is released
 * and that lookups stay whole while rebuilds run.
 */
package ca.ixlazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.apache.lucene.index.IndexReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SuggestServerDaemonTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cores;
    /**
     * Only startAsJsvc sets this; a test that stops the daemon itself resets it to null so that
     * stopDaemon does not stop it a second time.
     */
    private SuggestServerDaemon daemon;

    @Before
    public void makeIndex() throws Exception
    {
        cores = tmp.getRoot();
        SuggestGeneratorTest.addDocs(cores, "apple apricot", "apply banana");
    }

    @After
    public void stopDaemon() throws Exception
    {
        if(daemon != null)
        {
            daemon.stop();
            daemon.destroy();
        }
    }

    /** Drives a new daemon as jsvc does: init with the command line's arguments, then start. */
    private void startAsJsvc() throws Exception
    {
        final String[] args = {"start", "unix", cores.getPath(), "idx", "sugg.bin"};
        daemon = new SuggestServerDaemon();
        daemon.init(new DaemonContext()
        {
            public DaemonController getController()
            {
                return null;
            }

            public String[] getArguments()
            {
                return args;
            }
        });
        daemon.start();
    }

    private static String get(String path) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:9997" + path).openConnection();
        // getInputStream throws IOException when nothing listens on the port or the status is 400
        // or above, which the tests use to tell that the server is not answering.
        InputStream in = conn.getInputStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token, and an empty body has no token and yields "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        in.close();
        return body;
    }

    @Test
    public void searchAnswersKeysAndErrors() throws Exception
    {
        startAsJsvc();
        assertEquals("apple\napply\n", get("/suggest/search?q=app&n=5"));
        assertEquals("apple\n", get("/suggest/search?q=app&n=1"));
        // Errors arrive as the response body; had the status been 400 or above, getInputStream
        // would have thrown instead.
        assertEquals("<error>q is null</error>", get("/suggest/search?n=5"));
        assertEquals("<error>q is empty</error>", get("/suggest/search?q=&n=5"));
        // n=0 is rejected, while n=1 above trims the answer to the first match.
        assertEquals("<error>Bad value for n</error>", get("/suggest/search?q=app&n=0"));
    }

    @Test
    public void refreshRebuildsFromIndex() throws Exception
    {
        startAsJsvc();
        SuggestGeneratorTest.addDocs(cores, "appendix");
        assertEquals("apple\napply\n", get("/suggest/search?q=app&n=5"));
        IndexReader oldReader = SuggestServerDaemon.suggester.reader;
        assertEquals("OK", get("/suggest/refresh"));
        // A reference count of zero shows that refresh closed the reader it replaced.
        assertEquals(0, oldReader.getRefCount());
        assertEquals("appendix\napple\napply\n", get("/suggest/search?q=app&n=5"));

        // Searches made while refreshes run answer from a whole suggester, never an empty one.
        Thread refresher = new Thread(new Runnable()
        {
            public void run()
            {
                for(int i = 0; i < 20; i++)
                {
                    SuggestServerDaemon.suggester.buildSuggestions();
                }
            }
        });
        refresher.start();
        while(refresher.isAlive())
        {
            // Every lookup made while the other thread rebuilds must still see all three words, so
            // a rebuild must never expose a half-built or empty suggester.
            assertEquals("appendix\napple\napply\n", SuggestServerDaemon.suggester.lookup("app", 5));
        }
    }

    @Test
    public void jsvcLifecycleServesUntilStopped() throws Exception
    {
        startAsJsvc();
        assertEquals("apple\napply\n", get("/suggest/search?q=app&n=5"));
        daemon.stop();
        daemon.destroy();
        daemon = null;
        try
        {
            get("/suggest/search?q=app&n=5");
            fail("server still answers after stop");
        }
        catch(IOException expected)
        {
        }
    }

    @Test
    public void mainStartBlocksUntilMainStop() throws Exception
    {
        Thread server = new Thread(new Runnable()
        {
            public void run()
            {
                SuggestServerDaemon.main(new String[] {"start", "win", cores.getPath(), "idx", "sugg.bin"});
            }
        });
        server.start();
        try
        {
            String body = null;
            // main blocks while serving, so it runs on its own thread, and this loop polls up to
            // 100 times at 100 ms apart, about ten seconds, until the server answers.
            for(int i = 0; i < 100 && body == null; i++)
            {
                try
                {
                    body = get("/suggest/search?q=app&n=5");
                }
                catch(IOException notYet)
                {
                    Thread.sleep(100);
                }
            }
            assertEquals("apple\napply\n", body);
            assertTrue(server.isAlive());
        }
        finally
        {
            // Stopping through main must let the blocked start call return, so the server thread
            // ends within the ten second join.
            SuggestServerDaemon.main(new String[] {"stop"});
            server.join(10000);
        }
        assertFalse(server.isAlive());
    }
}
