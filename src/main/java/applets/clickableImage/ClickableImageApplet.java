/*
 * Shows a question image with clickable regions and outlines the region holding the current click.
 * init loads the image, builds one polygon per region parameter and reads the earlier click. In
 * select mode a mouse listener replaces the click, repaints and reports the click through send.
 * paint draws the image, then the outlines, then a cross at the click.
 */
package applets.clickableImage;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The image of a clickable image question (gateway.question.ClickableImageQuestion poses it,
 * packaged as modules/applets.jar). Parameters: imageURL (from baseURL), region.1, region.2, ...
 * ("x,y,x,y,..."), mode ("select": a click is sent to the click handler, the request parameter
 * clickable.image.response with id and the session sessionId; "display": region.1 is shown), and
 * active, the earlier click ("x,y"). The region that holds the click is outlined.
 */
public class ClickableImageApplet extends Applet {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the URL cannot be built, and paint then skips the image.
     */
    private Image image;
    /**
     * Kept in parameter order, so region.1 is the first element that display mode outlines.
     */
    private final Vector<Polygon> regions = new Vector<Polygon>();
    /**
     * An {x, y} pair, or null when there is no click yet.
     */
    private int[] click;

    public void init() {
        try {
            // MalformedURLException is an IOException, so a bad URL only shows a status message.
            image = getImage(new URL(new URL(getParameter("baseURL")), getParameter("imageURL")));
        } catch (IOException e) {
            showStatus(e.toString());
        }
        // Reading stops at the first missing index: with region.1, region.2 and region.4 given,
        // only two regions are read.
        for (int i = 1; getParameter("region." + i) != null; i++) {
            StringTokenizer st = new StringTokenizer(getParameter("region." + i), ", ");
            Polygon p = new Polygon();
            // Tokens are taken in pairs, so an odd last token is dropped: "10,20,30,40,50" gives
            // two points.
            while (st.countTokens() >= 2) {
                p.addPoint(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()));
            }
            regions.add(p);
        }
        // A missing or malformed value leaves click null, so no cross is drawn.
        click = point(getParameter("active"));
        // Only select mode listens for clicks, so a displayed image ignores them.
        if ("select".equals(getParameter("mode"))) {
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    click = new int[] {e.getX(), e.getY()};
                    repaint();
                    send(e.getX() + "," + e.getY());
                }
            });
        }
    }

    /**
     * For example, "12, 34" gives {12, 34}, while null, "12" and "1,2,3" all give null, because
     * "2,3" fails to parse.
     */
    private static int[] point(String s) {
        int comma = s == null ? -1 : s.indexOf(',');
        try {
            return comma < 0 ? null : new int[] {Integer.parseInt(s.substring(0, comma).trim()),
                    Integer.parseInt(s.substring(comma + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sends the click to the handler in the page's session. */
    void send(String value) {
        try {
            // Both values are URL-encoded as UTF-8, so "12,34" is sent as "12%2C34".
            URL url = new URL(new URL(getParameter("baseURL")), "modules/?clickable.image.response="
                    + URLEncoder.encode(value, "UTF-8") + "&id=" + URLEncoder.encode(getParameter("id"), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Cookie", "JSESSIONID=" + getParameter("sessionId"));
            // Opening the input stream sends the request; the body is closed unread.
            InputStream in = c.getInputStream();
            in.close();
            showStatus(value);
        } catch (IOException e) {
            showStatus(e.toString());
        }
    }

    public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        }
        g.setColor(Color.red);
        for (Polygon p : regions) {
            // In display mode the first region is always outlined, and every region containing the
            // click is outlined too, including overlapping ones.
            if (("display".equals(getParameter("mode")) && p == regions.firstElement())
                    || (click != null && p.contains(click[0], click[1]))) {
                g.drawPolygon(p);
            }
        }
        if (click != null) {
            // The cross has arms of 4 pixels on each side of the click.
            g.drawLine(click[0] - 4, click[1], click[0] + 4, click[1]);
            g.drawLine(click[0], click[1] - 4, click[0], click[1] + 4);
        }
    }
}
