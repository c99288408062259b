package blackboard.plugin.datatransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The grades of a class sent to the Blackboard plug-in in one request: one line per grade,
 * login, test name, score, total, weight and mode separated by tabs.
 */
public class GradeList {

    private final List<String[]> grades = new ArrayList<String[]>();

    public void add(String login, String testName, double score, double total, double weight, String mode) {
        grades.add(new String[] { login, testName, String.valueOf(score), String.valueOf(total), String.valueOf(weight), mode });
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (String[] g : grades) {
            for (int i = 0; i < g.length; i++) {
                sb.append(i > 0 ? "\t" : "").append(g[i] == null ? "" : g[i].replaceAll("[\t\n]", " "));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
