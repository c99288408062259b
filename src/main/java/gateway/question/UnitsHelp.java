/*
 * Renders the units help page: a title and intro, an extra paragraph when appendUnits is "true",
 * and a unit table restored from server storage under the key parameter. The page is sent through
 * NumberHelp's write.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import server.Server;

/**
 * The help page on entering units (modules/gateway.question.UnitsHelp): the units of the
 * question's table (stored under the key parameter), with their definitions, and whether units
 * may follow the number directly (appendUnits).
 */
public class UnitsHelp extends NumberHelp {

    public void run() {
        StringBuilder sb = new StringBuilder("<html><head><title>")
                .append(MessageUtils.getMessage("UnitsHelp.Title")).append("</title></head><body><h3>")
                .append(MessageUtils.getMessage("UnitsHelp.Title")).append("</h3><p>")
                .append(MessageUtils.getMessage("UnitsHelp.Intro")).append("</p>");
        if ("true".equals(cgi.getProperty("appendUnits"))) {
            sb.append("<p>").append(MessageUtils.getMessage("UnitsHelp.AppendUnits")).append("</p>");
        }
        String key = cgi.getProperty("key", "");
        // An empty key skips the lookup, and anything restored that is not a String[][] leaves the
        // table out.
        Object table = key.length() == 0 ? null : Server.restore(key, true);
        if (table instanceof String[][]) {
            sb.append("<table border=\"1\"><tr><th>").append(MessageUtils.getMessage("UnitsHelp.Unit"))
                    .append("</th><th>").append(MessageUtils.getMessage("UnitsHelp.Definition")).append("</th></tr>");
            for (String[] row : (String[][]) table) {
                // Rows with fewer than two entries are skipped; a third entry, when present, is
                // shown as the unit instead of the first, so {"km", "1000 m", "kilometre"} shows
                // kilometre defined as 1000 m.
                if (row != null && row.length > 1) {
                    sb.append("<tr><td>").append(MathDisplayQuestion.escape(row.length > 2 ? row[2] : row[0]))
                            .append("</td><td>").append(MathDisplayQuestion.escape(row[1])).append("</td></tr>");
                }
            }
            sb.append("</table>");
        }
        sb.append("</body></html>");
        write(sb.toString());
    }
}
