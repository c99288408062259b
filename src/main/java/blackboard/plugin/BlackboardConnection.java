package blackboard.plugin;

import edu15.Properties;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * HTTP calls to the Blackboard plug-in.
 */
public class BlackboardConnection {

    /**
     * GETs the url and returns the body; a status other than 200 is an IOException.
     */
    public static String getContent(String url) throws IOException {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(Properties.WS_SERVER_TIMEOUT);
        GetMethod get = new GetMethod(url);
        try {
            int status = client.executeMethod(get);
            String body = get.getResponseBodyAsString();
            if (status != HttpStatus.SC_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return body;
        } finally {
            get.releaseConnection();
        }
    }
}
