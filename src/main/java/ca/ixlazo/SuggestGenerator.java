/*
 * Builds and serves an autocomplete suggester over the terms of the contents field of a Lucene
 * index at coresDir/indexName. init opens the index, loads a stored suggester from
 * coresDir/indexName_suggs/suggFilename, and builds and stores a new one only when that file is
 * missing. lookup and buildSuggestions are synchronized on the instance, so a rebuild, which swaps
 * the reader and suggester through reInit, never runs while a lookup reads them. close releases
 * the reader and directory but keeps the analyzer and suggester. main runs one init and close from
 * the command line, which creates the stored file when it is missing.
 */
package ca.ixlazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingSuggester;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SuggestGenerator
{
    private static final Log logger = LogFactory.getLog(SuggestGenerator.class);

    /**
     * Suggester that every lookup queries; it stays null until reInit first runs, and lookup
     * reports that case as an error string.
     */
    protected AnalyzingSuggester as;

    protected Directory directory;

    protected Analyzer analyzer;

    /**
     * Reader over the index; only buildSuggestions reads terms from it, and close sets it back to
     * null.
     */
    protected IndexReader reader;

    /**
     * Path parts: the index is at coresDir/indexName and the stored suggester at
     * coresDir/indexName_suggs/suggFilename.
     */
    protected String coresDir;
    protected String indexName;
    protected String suggFilename;

    /**
     * Closes the old reader and directory, then replaces the directory, reader, analyzer and
     * suggester together. The new suggester is empty until a load or build fills it.
     */
    protected void reInit() throws Exception
    {
        close();
        directory = FSDirectory.open(new File(coresDir + File.separator + indexName));
        reader = DirectoryReader.open(directory);
        // The suggester analyzes keys at build time and queries at lookup time with this one
        // analyzer, so both are replaced together.
        analyzer = new StandardAnalyzer(Version.LUCENE_46);
        as = new AnalyzingSuggester(analyzer);
    }

    public SuggestGenerator(String coresDir, String indexName, String suggFilename)
    {
        logger.info("SuggestGenerator ctor()");
        logger.info(coresDir);
        logger.info(indexName);
        logger.info(suggFilename);
        this.coresDir = coresDir;
        this.indexName = indexName;
        this.suggFilename = suggFilename;
    }

    public void init()
    {
        try
        {
            logger.info("Initializing...");
            Date start = new Date();
            // reInit must come before the load, because the load fills the suggester that reInit
            // creates.
            reInit();

            // A true result only means the file existed, whether or not the load succeeded, so
            // only a missing file leads to a build here.
            if(!loadSuggestions())
            {
                buildSuggestions();
            }
            Date end = new Date();
            logger.debug("Init took " + (end.getTime() - start.getTime()) + " ms");
        }
        catch(Exception e)
        {
            logger.error("Failed to init", e);
        }
    }

    public void close()
    {
        try
        {
            // Each resource is set to null after closing, so a later close, for example from
            // reInit or main, skips it.
            if(reader != null)
            {
                reader.close();
                reader = null;
            }
            if(directory != null)
            {
                directory.close();
                directory = null;
            }
        }
        catch(Exception e)
        {
            logger.error("", e);
        }
    }

    public boolean loadSuggestions()
    {
        boolean exists = false;
        try
        {
            // For example, coresDir "/data/cores", indexName "books" and suggFilename "s.bin" give
            // /data/cores/books_suggs/s.bin on Unix.
            File suggFile = new File(coresDir + File.separator + indexName + "_suggs" + File.separator + suggFilename);
            if(suggFile.exists())
            {
                // exists is set before the load, so an exception thrown by the load still leaves
                // the result true.
                exists = true;
                logger.debug("Loading...");
                Date start = new Date();
                as.load(new FileInputStream(suggFile));
                Date end = new Date();
                logger.debug("Load took " + (end.getTime() - start.getTime()) + " ms");
            }
        }
        catch(Exception e)
        {
            logger.error("", e);
        }
        return exists;
    }

    /**
     * Returns one suggestion key per line. An empty string means no match or a logged failure.
     */
    public synchronized String lookup(String q, int n)
    {
        StringBuilder suggestions = new StringBuilder();

        if(as == null)
        {
            return "<error>as is null</error>";
        }

        List<Lookup.LookupResult> results = null;

        try
        {
            Date qTimeStart = new Date();
            // The false argument is onlyMorePopular, and n caps how many results come back.
            results = as.lookup(q, false, n);
            Date qTimeEnd = new Date();
            long qTime = qTimeEnd.getTime() - qTimeStart.getTime();
            logger.info("Found " + results.size() + " suggestions");
            logger.info("Suggest took " + qTime + " ms");
            for(Lookup.LookupResult sugg : results)
            {
                // Each key ends with a newline, so the matches "cat" and "car" give "cat\ncar\n".
                suggestions.append(sugg.key + "\n");
            }
        }
        catch(Exception e)
        {
            logger.error("", e);
        }

        return suggestions.toString();
    }

    /**
     * Rebuilds from the index as it is now, since reInit reopens the reader first. Lookups wait
     * until it ends. Failures are logged and swallowed, so callers cannot tell success from failure.
     */
    public synchronized void buildSuggestions()
    {
        OutputStream os = null;
        try
        {
            logger.info("Building suggester...");
            Date start = new Date();
            // A failure in any later step leaves lookups running against this fresh suggester,
            // which may still be empty.
            reInit();

            LuceneDictionary dict = new LuceneDictionary(reader, "contents");
            as.build(dict);

            File suggsMainFolder = new File(coresDir);
            if(!suggsMainFolder.exists())
            {
                // mkdir creates one directory level only, so the cores folder and the
                // indexName_suggs folder are checked and created one at a time.
                suggsMainFolder.mkdir();
            }

            File suggsIndexFolder = new File(coresDir + File.separator + indexName + "_suggs");
            if(!suggsIndexFolder.exists())
            {
                suggsIndexFolder.mkdir();
            }

            File suggsFile = new File(coresDir + File.separator + indexName + "_suggs" + File.separator + suggFilename);
            if(suggsFile.exists())
            {
                logger.info("Detected old sugg file. Deleting it first...");
                boolean res = suggsFile.delete();
                if(!res)
                {
                    logger.error("Failed to delete old sugg file!!!");
                    // Returning here stores nothing, so the old file stays on disk while memory
                    // holds the newly built suggester.
                    return;
                }
            }

            logger.info("Creating suggs file " + suggsFile.getPath() + "...");
            suggsFile.createNewFile();

            os = new FileOutputStream(suggsFile);

            as.store(os);

            os.flush();
            // Closed here so that the logged time includes the close; the second close in finally
            // has no effect on a FileOutputStream that is already closed.
            os.close();
            Date end = new Date();
            logger.debug("Building suggester took " + (end.getTime() - start.getTime()) + " ms");
        }
        catch(Exception e)
        {
            logger.error("", e);
        }
        finally
        {
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    logger.error("", e);
                }
            }
        }
    }

    public static void main(String[] args)
    {

        if(args.length < 3)
        {
            logger.info("Usage: SuggestGenerator <cores_dir> <index_name> <sug_file>");
            return;
        }

        SuggestGenerator sg = new SuggestGenerator(args[0], args[1], args[2]);
        // init creates the stored file if it is missing, and close then releases the index.
        sg.init();
        sg.close();
    }
}
