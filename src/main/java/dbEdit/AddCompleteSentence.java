/*
 * Edits a blanks question. prepareToEdit turns each numbered blank into one "grader: answers" line
 * for the page. On OK, run parses those lines back into grader.N and blank.N pairs, so an
 * unchanged page saves the same values. Cancel goes back, and any other action shows the editor
 * page.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.question.Fields;

import java.io.File;

import javax.servlet.http.HttpSession;

import server.cgi.CGIProperties;

/**
 * Editor of a complete-sentence (blanks) question: the text, with the blanks marked &lt;1&gt;,
 * &lt;2&gt;, ...; one line a blank, "grader: answers" (grader text, menu, formula, ...); the extra
 * menu choices.
 */
public class AddCompleteSentence extends AddQuestionModule {

	private static final File EDITOR = new File(DBEDIT, "addCompleteSentence.html");

	/** Puts the question's values where the editor page shows them. */
	public static void prepareToEdit(CGIProperties cgi, Fields fields, HttpSession session) {
		cgi.put("question", fields.getProperty("question", ""));
		cgi.put("extra", fields.getProperty("extra", ""));
		StringBuilder blanks = new StringBuilder();
		for (int i = 1; fields.getProperty("blank." + i) != null; i++) {
			// A blank without a grader is shown as "text", which is the same default the parser
			// applies to a line without a colon.
			blanks.append(fields.getProperty("grader." + i, "text")).append(": ").append(fields.getProperty("blank." + i)).append('\n');
		}
		cgi.put("blanks", blanks.toString());
	}

	public void run() {
		String action = cgi.getProperty("actionID", "");
		try {
			if (action.equals(CANCEL_BUTTON)) {
				back();
			} else if (action.equals(OK_BUTTON)) {
				if (fields == null) {
					fields = new Fields();
				}
				fields.put("mode", "Blanks");
				// The question is not trimmed like extra; it goes through prepareToAccept instead.
				fields.put("question", prepareToAccept(cgi.getProperty("question", "")));
				fields.put("extra", cgi.getProperty("extra", "").trim());
				// Old blanks and their graders are removed together, from 1 up to the first
				// missing blank, so no stale pair outlives a shorter list.
				for (int i = 1; fields.remove("blank." + i) != null; i++) {
					fields.remove("grader." + i);
				}
				int n = 0;
				for (String line : cgi.getProperty("blanks", "").split("\\r?\\n")) {
					if (line.trim().length() == 0) {
						continue;
					}
					// Only the first colon splits the line, so the answers may contain colons. For
					// example, "menu: a, b" gives grader.1="menu" and blank.1="a, b", while "42"
					// gives grader.1="text" and blank.1="42". Blank lines do not use a number.
					int colon = line.indexOf(':');
					n++;
					fields.put("grader." + n, colon < 0 ? "text" : line.substring(0, colon).trim());
					fields.put("blank." + n, (colon < 0 ? line : line.substring(colon + 1)).trim());
				}
				accept();
				exit();
			} else {
				fr.setContent(EDITOR);
				fr.addButton("back", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('" + CANCEL_BUTTON + "')",
						MessageUtils.getMessage("AddQuestion.CancelRollover"));
				fr.addButton("finish", MessageUtils.getMessage("AddQuestion.Button.SaveRollover.Label"), "doAction('" + OK_BUTTON + "')",
						MessageUtils.getMessage("AddQuestion.SaveRollover"));
				fr.manage();
			}
		} catch (Exception e) {
			die(e.getMessage());
		}
	}
}
