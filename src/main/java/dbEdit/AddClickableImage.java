/*
 * Edits one clickable image question in two steps. prepareToEdit copies the stored fields into the
 * request for the editor page. On OK, run copies the page's values back into fields and numbers
 * the regions from one; on Cancel it goes back; any other action shows the editor page.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.question.Fields;

import java.io.File;

import server.cgi.CGIProperties;

/**
 * Editor of a clickable image question: the question text, the image (address and size), the
 * regions (one "x1,y1,x2,y2,..." a line) and the number of the correct region.
 */
public class AddClickableImage extends AddQuestionModule {

	private static final File EDITOR = new File(DBEDIT, "addClickableImage.html");

	/** Puts the question's values where the editor page shows them. */
	public static void prepareToEdit(CGIProperties cgi, Fields fields) {
		// A missing key becomes an empty string, so the page always receives a value for each of
		// these keys.
		for (String key : new String[] { "question", "imageURL", "width", "height", "answer" }) {
			cgi.put(key, fields.getProperty(key, ""));
		}
		StringBuilder regions = new StringBuilder();
		// Reads region.1, region.2 and so on, stopping at the first missing number, so a gap in
		// the numbering hides every later region.
		for (int i = 1; fields.getProperty("region." + i) != null; i++) {
			regions.append(fields.getProperty("region." + i)).append('\n');
		}
		cgi.put("regions", regions.toString());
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
				fields.put("mode", "Clickable Image");
				for (String key : new String[] { "question", "imageURL", "width", "height", "answer" }) {
					fields.put(key, cgi.getProperty(key, "").trim());
				}
				// This empty loop removes region.1 upward until one is missing, so saving fewer
				// regions than before leaves no stale ones behind.
				for (int i = 1; fields.remove("region." + i) != null; i++) {
				}
				int n = 0;
				// Lines may end in LF or CRLF. Blank lines are skipped without using a number, so
				// the text "a\n\nb" gives region.1=a and region.2=b.
				for (String region : cgi.getProperty("regions", "").split("\\r?\\n")) {
					if (region.trim().length() > 0) {
						fields.put("region." + (++n), region.trim());
					}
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
