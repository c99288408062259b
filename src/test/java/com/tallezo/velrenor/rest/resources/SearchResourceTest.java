/*
 * Builds a small in-memory Lucene index, installs it as the search Environment's shared searcher,
 * and checks SearchResource's hit count, highlighting and paging against it.
 */
package com.tallezo.velrenor.rest.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.search.Environment;
import com.tallezo.velrenor.search.view.Hit;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.RAMDirectory;
import org.junit.After;
import org.junit.Test;

/**
 * The search of the content index over the documents MainIndexer writes (type, uid, url, name and
 * content): the hits of a term, of the right kind, with the matching words highlighted, a page at a
 * time.
 */
public class SearchResourceTest {

    /**
     * type, uid and url are indexed as single untokenized terms; name and the default field are
     * analyzed, and the default field holds the name followed by the content, so a word from
     * either one is found.
     */
    private static Document document(Environment.ObjectType type, String name, String content) {
        Document doc = new Document();
        doc.add(new StringField("type", type.toString(), Field.Store.YES));
        doc.add(new StringField("uid", java.util.UUID.randomUUID().toString(), Field.Store.YES));
        doc.add(new StringField("url", "rest/x", Field.Store.YES));
        doc.add(new TextField("name", name, Field.Store.YES));
        doc.add(new TextField(Environment.DEFAULT_FIELD, name + " " + content, Field.Store.YES));
        return doc;
    }

    @After
    public void closeIndex() throws Exception {
        // Resets the static Environment state, so later tests neither search this index nor see it
        // as initialized.
        Environment.updateInitStatus(false);
        Environment.manager = null;
    }

    @Test
    public void aTermFindsItsHitsHighlightedAPageAtATime() throws Exception {
        TestDatabase.use();
        // Uses the Environment's own analyzer and Lucene version, so indexed terms are analyzed
        // the same way as queries.
        IndexWriter writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(Environment.LUCENE_VERSION, Environment.analyzer));
        writer.addDocument(document(Environment.ObjectType.QUESTION, "Speed", "A car drives 36 km in one hour."));
        writer.addDocument(document(Environment.ObjectType.QUESTION_GROUP, "Cars", "Questions about a car"));
        writer.addDocument(document(Environment.ObjectType.QUESTION, "Pick B", "Which letter comes second?"));
        // Together with "Pick B", HITS_PER_PAGE + 1 documents contain "letter": a full page 0 and
        // one hit on page 1.
        for (int i = 0; i < Environment.HITS_PER_PAGE; i++) {
            writer.addDocument(document(Environment.ObjectType.ASSIGNMENT, "Letters " + i, "letter"));
        }
        writer.commit();
        // A near-real-time searcher opened on the writer, so it sees the committed documents
        // without a directory reader of its own.
        Environment.manager = new SearcherManager(writer, true, null);
        Environment.updateInitStatus(true);

        // "Speed" and "Cars" both contain car, and a null page still returns both.
        List<Hit> hits = new SearchResource().search("car", null);
        assertEquals(2, hits.size());
        for (Hit hit : hits) {
            // Each matched word comes back wrapped in <B> tags in the description.
            assertTrue(hit.getDescription(), hit.getDescription().contains("<B>car</B>"));
        }
        assertEquals(Environment.HITS_PER_PAGE, new SearchResource().search("letter", 0).size());
        assertEquals(1, new SearchResource().search("letter", 1).size());
        assertTrue(new SearchResource().search("nothing", 0).isEmpty());
    }
}
