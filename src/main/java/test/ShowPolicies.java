/*
 * Builds an HTML summary of the policies attached to one assignment and shows it in a popup. The
 * assignment is looked up by the request's testId, then a fragment is assembled in order: time
 * limit and passing score, advanced restrictions, the math app notice and the lockdown notice. The
 * fragment is stored under "restrictionsInHTML" for the showPolicies.html template that the popup
 * frame renders.
 */
package test;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Gateway;

import java.io.File;

import skin.PopupFrame;

public class ShowPolicies extends Gateway {

    /**
     * Popup template that is filled in from the "restrictionsInHTML" value put into cgi.
     */
    private static final File MAIN = new File(Test.TEST, "showPolicies.html");

    /**
     * sets the contents of the html form and creates it
     */
    public void run() {
        ClassConf cc = getClassConf();
        // testId falls back to 0 when the request does not carry it.
        Assignment asgn = cc.getAssignmentByAssignmentClassId(cgi.getIntProperty("testId", 0));

        StringBuffer restrictionsInHTML = new StringBuffer();

        // A passing score of -1 means none is set; the table is opened only when at least one of
        // its two rows will be written, so no empty table is emitted.
        if (asgn.isTimeLimited() || asgn.getPassingScore() != -1) {
            restrictionsInHTML.append("<TABLE WIDTH=\"300\" ALIGN=\"LEFT\">");

            if (asgn.isTimeLimited()) {
                restrictionsInHTML.append("<TR><TD WIDTH=\"150\">");
                restrictionsInHTML.append(MessageUtils.getMessage("ShowPolicies.TimeLimit"));
                restrictionsInHTML.append("</TD><TD WIDTH=\"150\">");
                restrictionsInHTML.append(asgn.getTimeLimit() + MessageUtils.getMessage("ShowPolicies.Minutes"));
                restrictionsInHTML.append("</TD></TR>");
            }

            if (asgn.getPassingScore() != -1) {
                restrictionsInHTML.append("<TR><TD WIDTH=\"150\">");
                restrictionsInHTML.append(MessageUtils.getMessage("ShowPolicies.PassingScore"));
                restrictionsInHTML.append("</TD><TD WIDTH=\"150\">");
                // Rendered as score over total, e.g. a passing score of 7 with a total of 10 gives
                // "7/10".
                restrictionsInHTML.append(asgn.getPassingScore() + "/" + asgn.getTotal());
                restrictionsInHTML.append("</TD></TR>");
            }

            restrictionsInHTML.append("</TABLE>");

            // Empty heading used as a spacer below the left-aligned table.
            restrictionsInHTML.append("<H4>&nbsp;</H4>");

        }

        if (!asgn.getAdvancedPolicy().isEmpty()) {
            restrictionsInHTML.append("<TABLE WIDTH=\"100%\" ALIGN=\"LEFT\"><TR><TD>");
            restrictionsInHTML.append(MessageUtils.getMessage("ShowPolicies.MayOnlyTakeTestIf") + "<br>");

            // The assignment appends its restriction text straight into this buffer rather than
            // returning it.
            asgn.getRestrictionString(restrictionsInHTML);
            restrictionsInHTML.append("</TD></TR></TABLE>");
        }

        if (asgn.containsMathAppQuestion()) {
            restrictionsInHTML.append("<TABLE WIDTH=\"100%\" ALIGN=\"LEFT\"><TR><TD>");
            // The message is added only when math app questions are disabled system-wide;
            // otherwise the table cell stays empty.
            if (!VelreNorSystemConfiguration.isENABLE_MATHAPP_QUESTION()) {
                restrictionsInHTML.append(MessageUtils.getMessage("ShowPolicies.MathAppDisabled"));
            }
            restrictionsInHTML.append("</TD></TR></TABLE>");
        }

        if (asgn.isUseLockdown()) {
            restrictionsInHTML.append("<TABLE WIDTH=\"100%\" ALIGN=\"LEFT\"><TR><TD>");
            restrictionsInHTML.append(MessageUtils.getMessage("chp.assignment_lockdown.msg"));
            restrictionsInHTML.append("</TD></TR></TABLE>");
        }

        cgi.put("restrictionsInHTML", restrictionsInHTML.toString());

        // display the page
        PopupFrame fr = new PopupFrame(this);
        fr.setModuleTitle("ShowPolicies.AssignmentPolicies");
        fr.setContent(MAIN);
        fr.manage();
    }

}
