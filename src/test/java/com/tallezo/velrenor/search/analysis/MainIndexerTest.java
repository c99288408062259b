package com.tallezo.velrenor.search.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.gateway.GatewayTestHome;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.rest.resources.SearchResource;
import com.tallezo.velrenor.search.view.Hit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.Test;

/**
 * The index of the public content over the IT fixture data (src/test/resources/sql/it-fixture.sql):
 * a public question is found by a word of its text, highlighted, and a private one is not.
 */
public class MainIndexerTest {

    private static void setPrivacy(long questionHeaderId, Constants.PRIVACY_LEVEL privacy) throws Exception {
        Connection db = DriverManager.getConnection(System.getProperty("velrenor.jdbc.url"), "postgres", "");
        try {
            PreparedStatement st = db.prepareStatement("UPDATE question_header SET privacy=? WHERE id=?");
            st.setInt(1, privacy.id());
            st.setLong(2, questionHeaderId);
            assertEquals(1, st.executeUpdate());
        } finally {
            db.close();
        }
    }

    @Test
    public void publicQuestionsAreFoundHighlightedAndPrivateOnesAreNot() throws Exception {
        // the index lies under the gateway home, a temporary folder here
        GatewayTestHome.start();
        setPrivacy(9001, Constants.PRIVACY_LEVEL.PUBLIC); // "Speed": A car drives 36 km in one hour ...
        try {
            MainIndexer.startService();
            MainIndexer.updateIndex();
            List<Hit> hits = new SearchResource().search("car", null);
            assertEquals(1, hits.size());
            assertEquals("Speed", hits.get(0).getName());
            assertTrue(hits.get(0).getDescription(), hits.get(0).getDescription().contains("<B>car</B>"));
            // "Pick B" stays private: Which letter comes second?
            assertTrue(new SearchResource().search("letter", null).isEmpty());
        } finally {
            MainIndexer.stopService();
            setPrivacy(9001, Constants.PRIVACY_LEVEL.PRIVATE);
        }
    }
}
