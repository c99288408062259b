/*
 * Builds a StudentGateway on a FakeRequest, sets two buttons and a form action on its
 * QuestionFrame, and lets manage render the sheet; manage ends the request by throwing
 * ExitCgiSignal. The request then shows what the frame tile receives. It holds the dispatch path
 * and a button map keyed by the name after the last dot, in the order set. It also holds the
 * action without its modules/ prefix and the content wrapped in a form posting to /modules/.
 */
package skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gateway.StudentGateway;

import java.util.Map;

import org.junit.Test;

import server.cgi.CGIProperties;
import server.cgi.ExitCgiSignal;
import server.cgi.FakeRequest;

import com.tallezo.velrenor.gateway.struts.actionform.CGIManageActionForm;

/** What a question sheet hands to the assignment frame tile. */
public class QuestionFrameTest {

    @Test
    public void buttonsAreKeyedByActionAndTheFormPostsToTheModule() {
        FakeRequest r = new FakeRequest();
        StudentGateway sheet = new StudentGateway();
        sheet.cgi = new CGIProperties(r.proxy(), FakeRequest.response());
        QuestionFrame fr = new QuestionFrame(sheet);
        fr.setActiveButton("MenuItem.actions.assignment.next", false);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);
        fr.setAction("modules/quavoNo.authorize.Authorize");
        try {
            // manage never returns normally here; catching the signal is what lets the assertions
            // below run.
            fr.manage("<p>question</p>");
            fail("manage ends the request");
        } catch (ExitCgiSignal done) {
            // expected
        }

        assertEquals(AssignmentFrame.FRAME_PATH, r.dispatchedTo);
        @SuppressWarnings("unchecked")
        Map<String, Object[]> buttons = (Map<String, Object[]>) r.attributes.get("button_commands");
        assertArrayEquals(new Object[] { "next", "quit_save" }, buttons.keySet().toArray());
        assertArrayEquals(new Object[] { "MenuItem.actions.assignment.next", Boolean.FALSE }, buttons.get("next"));
        assertEquals("quavoNo.authorize.Authorize", r.attributes.get("form action"));
        String content = ((CGIManageActionForm) r.attributes.get("cgi_manage")).getContent();
        assertTrue(content, content.contains("action=\"/modules/quavoNo.authorize.Authorize\">\n<p>question</p>"));
    }
}
