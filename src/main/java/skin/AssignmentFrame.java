package skin;

import com.tallezo.velrenor.gateway.GatewayService;

import gateway.StudentGateway;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import server.cgi.ExitCgiSignal;

/**
 * The frame of a student's assignment pages. manage() hands the rendered content
 * and the buttons to the assignment frame tile (AssignmentFrameController, reached
 * as /modules/AssignmentFrame.do), or to the page set by setTarget.
 */
public class AssignmentFrame extends Frame {

    public static final String FRAME_PATH = "/modules/AssignmentFrame.do";

    /** actionID -> {label key, enabled}, as the tile reads it from "button_commands". */
    private final LinkedHashMap<String, Object[]> buttonCommands = new LinkedHashMap<String, Object[]>();

    private String target;

    public AssignmentFrame(StudentGateway gateway) {
        super(gateway);
    }

    /** The page (a URL of this application or a context path) that shows this frame instead of the tile. */
    public void setTarget(String url) {
        this.target = url;
    }

    /**
     * Enables or disables a button, named by its label key (e.g.
     * "MenuItem.actions.assignment.next"); the last part of the key is its actionID.
     */
    public void setActiveButton(String labelKey, boolean enabled) {
        String actionId = labelKey.substring(labelKey.lastIndexOf('.') + 1);
        buttonCommands.put(actionId, new Object[] { labelKey, Boolean.valueOf(enabled) });
    }

    @Override
    public void manage(String html) {
        HttpServletRequest request = getRequest();
        setManagedContent(head() + form(html));
        request.setAttribute("button_commands", buttonCommands);
        request.setAttribute("form action", getAction());
        request.setAttribute("module title", getModuleTitle());
        if (!getCrumbs().isEmpty()) {
            request.setAttribute("crumbkey", getCrumbs().get(getCrumbs().size() - 1));
        }
        String path = target == null ? FRAME_PATH : contextPath(target);
        try {
            request.getRequestDispatcher(path).forward(request, gateway.getHttpServletResponse());
        } catch (ServletException e) {
            throw new IllegalStateException("Could not show " + path, e);
        } catch (IOException e) {
            throw new IllegalStateException("Could not show " + path, e);
        }
        throw new ExitCgiSignal();
    }

    /** The path within this application of a URL of it (server URL + path, or a path). */
    static String contextPath(String url) {
        String server = GatewayService.getServerURL().toString();
        String path = url.startsWith(server) ? url.substring(server.length()) : url;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return "/" + path;
    }
}
