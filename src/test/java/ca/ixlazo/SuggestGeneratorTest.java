/*
 * Tests SuggestGenerator by building a small Lucene index in a temporary folder, running main to
 * write a suggestion file under idx_suggs, and then opening a generator over the same folder.
 * addDocs is shared with the daemon tests to set up their index. The second test shows that init
 * reads the stored file, so words indexed after main ran appear only once buildSuggestions is
 * called.
 */
package ca.ixlazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SuggestGeneratorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Adds one document a text, each as a "contents" field, to the index at cores/idx. */
    static void addDocs(File cores, String... texts) throws Exception
    {
        // StandardAnalyzer splits each text on word boundaries, so "apple apricot" indexes two
        // terms, and the default open mode creates the index or appends to it, so a second call
        // adds to what is there.
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_46, new StandardAnalyzer(Version.LUCENE_46));
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(cores, "idx")), config);
        for(String text : texts)
        {
            Document doc = new Document();
            doc.add(new TextField("contents", text, Field.Store.NO));
            writer.addDocument(doc);
        }
        // Closing commits the documents, so a generator run after this call sees them.
        writer.close();
    }

    @Test
    public void generatorCommandWritesSuggestionFile() throws Exception
    {
        File cores = tmp.getRoot();
        addDocs(cores, "apple apricot", "apply banana");

        SuggestGenerator.main(new String[] {cores.getPath(), "idx", "sugg.bin"});

        assertTrue(new File(cores, "idx_suggs/sugg.bin").isFile());
        SuggestGenerator sg = new SuggestGenerator(cores.getPath(), "idx", "sugg.bin");
        sg.init();
        // Only the two words starting with "app" come back, one per line, though up to five were
        // allowed.
        assertEquals("apple\napply\n", sg.lookup("app", 5));
        sg.close();
    }

    @Test
    public void initAnswersFromStoredFileUntilRebuilt() throws Exception
    {
        File cores = tmp.getRoot();
        addDocs(cores, "apple");
        SuggestGenerator.main(new String[] {cores.getPath(), "idx", "sugg.bin"});
        // This is added after the file was written, so init below must not see it yet.
        addDocs(cores, "appendix");

        SuggestGenerator sg = new SuggestGenerator(cores.getPath(), "idx", "sugg.bin");
        sg.init();
        assertEquals("apple\n", sg.lookup("app", 5));
        sg.buildSuggestions();
        assertEquals("appendix\napple\n", sg.lookup("app", 5));
        sg.close();
    }
}
