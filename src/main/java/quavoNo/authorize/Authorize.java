package quavoNo.authorize;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.StudentGateway;

import java.io.File;

import quavoNo.QuavoNo;
import skin.AssignmentFrame;

/**
 * A student asks for a permission (modeRequested: start, re-enter or grade the
 * assignment) that a proctor grants in the proctor tools. The page says so
 * (authorizeMessage) and lets the student try again once it is granted.
 */
public class Authorize extends StudentGateway {

    static final File AUTHORIZE = new File(QuavoNo.PROCTORED_TEST, "authorize.html");

    @Override
    public void run() {
        AUTHORIZATION_TYPE requested = getAuthType(cgi.getProperty("modeRequested", ""));
        if (requested == AUTHORIZATION_TYPE.ALLOW_UNSET) {
            requested = AUTHORIZATION_TYPE.ALLOW_NEW_TEST;
        }
        getHttpServletRequest().setAttribute("remoteAuthRequested", cgi.getProperty("remoteAuthRequested"));
        if (cgi.getProperty("authorizeMessage") == null) {
            cgi.put("authorizeMessage", MessageUtils.getMessage("Authorize.Msg.AskProctor"));
        }
        String permission;
        try {
            permission = getLocalizedPermissionString(getHttpServletRequest(), requested);
        } catch (Exception e) {
            permission = requested.name();
        }
        cgi.put("permissionRequested", permission);
        hide("modeRequested", requested.name());

        AssignmentFrame fr = new AssignmentFrame(this);
        fr.setAction(test.Test.class.getName());
        fr.setModuleTitle(testName);
        fr.addButton("tryAgain", MessageUtils.getMessage("Authorize.Button.TryAgain.Label"), "doAction('')",
            MessageUtils.getMessage("Authorize.Button.TryAgain.Comment"));
        fr.addButton("cancel", MessageUtils.getMessage("StudentGateway.Button.Cancel.Label"), "closeWindow();",
            MessageUtils.getMessage("StudentGateway.Button.Cancel.Comment"));
        fr.setContent(AUTHORIZE);
        fr.manage();
    }
}
