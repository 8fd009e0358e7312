package ca.ixlazo;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.binding.BindingFactoryManager;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSBindingFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;

public class SuggestServerDaemon implements Daemon
{
    private static final Log logger = LogFactory.getLog(SuggestServerDaemon.class);

    /**
     * start always uses this host and port, and no argument overrides them.
     */
    public static final int DEFAULT_PORT = 9997;
    public static final String DEFAULT_HOST = "localhost";

    /**
     * The single instance that main drives; start waits on its monitor and stop notifies it, so
     * both must run on this same object.
     */
    public static SuggestServerDaemon suggestServerDaemon = new SuggestServerDaemon();
    /**
     * Defaults to unix, where start returns at once; main sets "win" before parsing, and args[1]
     * overrides either value.
     */
    protected static String arch = "unix";

    protected static Server myServer;

    protected static JAXRSServerFactoryBean sf;

    private static String mode;
    private static String coresDir;
    private static String indexName;
    private static String suggFilename;
    /**
     * SuggestResource reads this field directly; it stays null until start runs.
     */
    protected static SuggestGenerator suggester;

    private static void parseArgs(String[] args)
    {
        logger.info("ARGUMENTS DUMP:\n");
        for(int i = 0; i < args.length; i++)
        {
            logger.info("arg " + i + " : " + args[i]);
        }

        // Arguments are positional: mode, arch, cores dir, index name, sugg filename; any value
        // not given keeps its earlier value, which starts as null.
        if(args.length > 0)
        {
            logger.info("Detected mode " + args[0]);
            mode = args[0];
            if(args.length > 1)
            {
                arch = args[1];
                logger.info("Detected arch " + args[1]);
            }
            if(args.length > 2)
            {
                logger.info("Detected cores dir " + args[2]);
                coresDir = args[2];
            }
            if(args.length > 3)
            {
                indexName = args[3];
                logger.info("Detected index name " + args[3]);
            }
            if(args.length > 4)
            {
                suggFilename = args[4];
                logger.info("Detected sugg filename " + args[4]);
            }
        }
    }

    public SuggestServerDaemon()
    {
            logger.info("SuggestServerDaemon ctor()");
    }

    @Override
    public void destroy()
    {
        logger.info("Destroying daemon...");
    }

    @Override
    public void init(DaemonContext context) throws DaemonInitException, Exception
    {
        logger.info("Initializing daemon...");
        logger.info("Context is " + context);
        // main passes a null context because it has already parsed its own arguments.
        if(context != null)
        {
            String[] args = context.getArguments();
            parseArgs(args);
        }
    }

    /**
     * Read and written under this instance's monitor in start and stop.
     */
    private boolean stopped = false;

    @Override
    public void start() throws Exception
    {
        logger.info("Starting daemon...");
        // Reset so that a start after an earlier stop blocks again on Windows.
        stopped = false;

        suggester = new SuggestGenerator(coresDir, indexName, suggFilename);
        // init logs and swallows its own failures, so the server still starts if the index cannot
        // be opened; searches then return the null-suggester error or empty text.
        suggester.init();

        logger.info("Starting Suggest server 1.0");
        try
        {
            String host = DEFAULT_HOST;
            int port = DEFAULT_PORT;
            sf = new JAXRSServerFactoryBean();
            sf.setResourceClasses(SuggestResource.class);
            // One SuggestResource instance serves every request.
            sf.setResourceProvider(SuggestResource.class, new SingletonResourceProvider(new SuggestResource()));
            sf.setAddress("http://" + host + ":" + port + "/");
            // The JAX-RS binding factory is registered on the bus before create() builds the
            // endpoint.
            final BindingFactoryManager manager = sf.getBus().getExtension(BindingFactoryManager.class);
            final JAXRSBindingFactory factory = new JAXRSBindingFactory();
            factory.setBus(sf.getBus());
            manager.registerBindingFactory(JAXRSBindingFactory.JAXRS_BINDING_ID, factory);

            myServer = sf.create();
            logger.info("Server started");
        }
        catch (Exception ex)
        {
            logger.fatal("Can't start", ex);
            // A failed startup ends the JVM with status -1, so no daemon keeps running without a
            // server.
            System.exit(-1);
        }

        logger.info("Daemon started");

        // On Windows, start() blocks until stop() is called
        if(arch.equalsIgnoreCase("win"))
        {
            logger.info("Going into wait...");
            synchronized(this)
            {
                // The loop checks stopped again after each wake-up, so spurious wake-ups and
                // ignored interrupts go back to waiting.
                while(!stopped)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }
            }
        }
        logger.info("Daemon finished");
    }
    @Override
    public void stop() throws Exception
    {
        logger.info("Stopping daemon...");
        if(suggester != null)
        {
            // The suggester is closed but kept; the next start replaces it with a new instance.
            suggester.close();
        }
        if(myServer != null)
        {
            myServer.stop();
            myServer.destroy();
            logger.info("Server stopped and destroyed");
            // The true argument makes the shutdown wait for the bus to finish.
            sf.getBus().shutdown(true);
            logger.info("Bus closed");
        }
        else
        {
            logger.info("myServer is NULL!");
        }
        // stopped is set under the monitor that start waits on, and notifyAll then lets a blocked
        // start return.
        synchronized(this)
        {
            stopped = true;
            logger.info("Stopped set to true");
            notifyAll();
            logger.info("notifyAll() executed");
        }
        logger.info("Daemon stopped");
    }

    public static void main(String[] args)
    {
        // Set before parseArgs, so a second argument can still override it.
        arch = "win";
        try
        {
            parseArgs(args);
            if(mode.equalsIgnoreCase("start"))
            {
                suggestServerDaemon.init(null);
                suggestServerDaemon.start();
            }
            else if(mode.equalsIgnoreCase("stop"))
            {
                suggestServerDaemon.stop();
            }
            else if(mode.equalsIgnoreCase("restart"))
            {
                // restart runs stop, then init and start, which rebuild the suggester and server
                // from scratch; with arch "win" the new start blocks.
                suggestServerDaemon.stop();
                suggestServerDaemon.init(null);
                suggestServerDaemon.start();
            }
            else
            {
                logger.error("Usage: prunsrv.exe [start|stop|restart]");
            }
        }
        catch(Exception e)
        {
            logger.error("", e);
        }
    }
}
