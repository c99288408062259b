/*
 * Edits a math app question. The OK action stores each key's trimmed request value in fields under
 * the mode "Math App". The display action first fills the request from the stored fields, then
 * shows the editor; Cancel goes back.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.question.Fields;

import java.io.File;

/**
 * Editor of a math app question: the question text, the worksheet (file of the class web site and
 * its type), its start parameters and how it is graded.
 */
public class AddMathApp extends AddQuestionModule {

	private static final File EDITOR = new File(DBEDIT, "addMathApp.html");
	/**
	 * Saving and display both walk this one list, so a key added here is both shown and stored.
	 */
	private static final String[] KEYS = { "question", "worksheet", "worksheetFile", "worksheetType", "initParams", "gradeType" };

	public void run() {
		String action = cgi.getProperty("actionID", "");
		try {
			if (action.equals(CANCEL_BUTTON)) {
				back();
			} else if (action.equals(OK_BUTTON)) {
				if (fields == null) {
					fields = new Fields();
				}
				fields.put("mode", "Math App");
				for (String key : KEYS) {
					fields.put(key, cgi.getProperty(key, "").trim());
				}
				accept();
				exit();
			} else {
				for (String key : KEYS) {
					// Only keys the request lacks are filled from fields, so values already posted
					// back to the page win over the stored ones; with no fields, nothing is
					// filled.
					if (fields != null && !cgi.containsKey(key)) {
						cgi.put(key, fields.getProperty(key, ""));
					}
				}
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
