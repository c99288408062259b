/*
 * Checks over HTTP that the deployed application answers its root with status 200 and a page
 * linking to the login action.
 */
package com.tallezo.velrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

public class DeployedApplicationIT {

    @Test
    public void theRootLeadsAVisitorToTheLogin() throws Exception {
        // The system property velrenor.url picks the server; without it a local default is used.
        String base = System.getProperty("velrenor.url", "http://127.0.0.1:8080/velrenor");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        // The \A delimiter makes Scanner return the whole stream as one token; an empty body would
        // throw NoSuchElementException.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(body, body.contains("/velrenor/login/login.do"));
    }
}
