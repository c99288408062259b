package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;

import gateway.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import server.cgi.CGI;

/**
 * The question bank module: a question bank file uploaded here is loaded into the editor's
 * session, and its topics are listed, each with a link that imports questions into it from
 * another topic (AbsorbTopic). A bank changed there is saved to the class, with a page saying so.
 */
public class Upload extends DbEdit {

	static final File BANK = new File(DBEDIT, "upload.html");

	public void run() {
		InputStream in = (InputStream) getHttpServletRequest().getAttribute("uploadfilestream");
		if (in != null) {
			try {
				Test bank = new Test(in, getClassConf(), (String) getHttpServletRequest().getAttribute("filename"));
				createNewTest(bank.getTestbank());
				theTest.append(bank);
			} catch (IOException e) {
				die(e.getMessage());
				return;
			}
		}
		if (theTest != null && theTest.isQBModified()) {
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
			return;
		}
		StringBuffer topics = new StringBuffer();
		for (int k = 0; theTest != null && k < theTest.size(); k++) {
			topics.append("<li>").append(CGI.escapeHTML(getTopicName(k)))
				.append(" (").append(theTest.topic(k).size()).append(") <a href=\"modules/dbEdit.AbsorbTopic?i=").append(k)
				.append("\">").append(MessageUtils.getMessage("AbsorbTopic.Button.ImportQuestions.Label")).append("</a></li>\n");
		}
		cgi.put("topics", topics.toString());
		cgi.put("form enctype", "multipart/form-data");
		fr.setModuleTitle(MessageUtils.getMessage("Display.ModuleTitle.QuestionEditor"));
		fr.setContent(BANK);
		fr.manage();
	}
}
