package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;

import server.cgi.JavaCGI;

/**
 * Back to the question bank: a bank loaded in the editor and changed there (questions imported
 * from a topic) is first saved to the class, with a page saying so; otherwise the question list
 * of the class is shown.
 */
public class Upload extends DbEdit {

	public void run() {
		if (theTest == null || !theTest.isQBModified()) {
			JavaCGI.forward("/qbeditor/Questions.do", getHttpServletRequest(), getHttpServletResponse());
			return;
		}
		try {
			theTest.saveToDB(new ImportBean(ImportBean.GROUPING.USE_TOPIC, getClassConf().getClassDTO()));
			theTest.setQBModified(false);
		} catch (Exception e) {
			die(MessageUtils.getMessage("Upload.Error.SavingQuestionBank") + " " + e.getMessage());
			return;
		}
		fr.setModuleTitle(MessageUtils.getMessage("Display.ModuleTitle.QuestionEditor"));
		fr.setContent(SAVING_TESTBANK);
		fr.manage();
	}
}
