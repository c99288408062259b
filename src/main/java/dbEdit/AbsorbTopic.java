/*
 * Copies, and optionally moves, questions from one topic of the loaded test into the topic whose
 * index arrives as "i". Each request enters through run, which records that target index in the
 * field i and dispatches on actionID. With no known action it lists the other topics, "Select
 * topic" lists the chosen topic's questions with checkboxes, and "Import the selected questions"
 * copies them, renamed with an optional prefix, then returns to Upload. The chosen source index
 * travels between requests as "from", and errors send the user back to the previous step with a
 * popup.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Topic;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Either move or copy questions from another topic into a topic.
 */
public class AbsorbTopic extends DbEdit {

	final static File TOPIC_LIST     = new File(DBEDIT, "absorbTopic.html");
	final static File QUESTION_LIST  = new File(DBEDIT, "absorbQuestion.html");

	/**
	 * Index of the target topic, set at the start of every run; loops in moveQuestions and
	 * selectQuestions declare their own i, which hides this field.
	 */
	int i;

	/**
	 * Adds the Cancel button.
	 */
	public void init() {
		super.init();
		fr.addButton("cancel", MessageUtils.getMessage("AbsorbTopic.Button.Cancel.Label"), "doAction('Cancel')", MessageUtils.getMessage("AbsorbTopic.Button.Cancel.Comment"));
	}

	/**
	 * doAction('Cancel') goes there
	 */
	private void back() {
		hide("expandTopic");
		run(Upload.class);
	}

	/**
	 * A null input returns null. Escapes the five markup characters so a name can sit in element
	 * text or a quoted attribute, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) { return null; }
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\");    break;
				case '"':  sb.append("\\\"");    break;
				case '\'': sb.append("\\'");     break;
				case '<':  sb.append("\\u003c"); break;
				case '>':  sb.append("\\u003e"); break;
				case '&':  sb.append("\\u0026"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces each character below the space, such as newline or tab, with a space, so "a\nb"
	 * becomes "a b" and the name stays on one line.
	 */
	private static String filterOutNewLines(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c < ' '? ' ':c);
		}
		return sb.toString();
	}

	private void listAvailableTopics() {
		String list = "<table>\n";
		for (int k=0; k<theTest.size(); k++) {
			// The target topic is skipped so it cannot be picked as its own source.
			if (k!=i) {
				String name = escapeHtml(getTopicName(k));
				// The radio value is the topic index that later comes back as "from".
				list += "<tr>\n<td><input type=radio name=from value=" + k + "></td>"
					+"<td nowrap>"
					+name
					+"</td>"
					+"</tr>\n";
			}
		}
		list += "</table>\n";
		cgi.put("topics", list);

		fr.setContent(TOPIC_LIST);
		fr.addButton("ok", MessageUtils.getMessage("AbsorbTopic.Button.MoveQuestions.Label"), "doAction('Select topic')", MessageUtils.getMessage("AbsorbTopic.Button.MoveQuestions.Comment"));
		fr.manage();
	}



	private void moveQuestions()  {

		Topic toTopic   = theTest.topic(i);
		Topic fromTopic = theTest.topic(Integer.parseInt(cgi.getProperty("from", "-1")));

		boolean isMove  = cgi.getProperty("move", "false").equals("true");
		String prefix   = cgi.getProperty("prefix", "").trim();

		if (prefix.length()>0) {
			// A prefix "Ch1" turns a question named Q1 into "Ch1 - Q1"; an empty prefix leaves
			// names unchanged.
			prefix = prefix + " - ";
		}

		// Marks the source indices that were copied, so the move step knows which questions to
		// remove.
		boolean[] selected = new boolean[fromTopic.size()];

		// No checked box means no "qu" values, and the user is sent back to the question list.
		String v[] = cgi.getMultipartProperty("qu");
		if (v==null) {
			popup(MessageUtils.getMessage("AbsorbTopic.Error.MustSelectQuestions"));
			selectQuestions();
			return;
		}

		boolean errflg = false;
		ArrayList incompleteQ = new ArrayList();
		for (int i=0; i<v.length; i++) {
			int k=Integer.parseInt(v[i]);
			Question qu = fromTopic.question(k);
			// A question that fails to initialize is not copied and is reported below.
			if (!qu.initialize(null)) {
				incompleteQ.add(qu);
				errflg = true;
			} else {
				// The copy is rebuilt from the question's fields under the new name and added to
				// the target topic.
				Fields f = new Fields(qu);
				f.put("name", prefix + getName(qu));

				try {
					toTopic.add(f.toQuestion(theTest.getEnv()));
				}
				catch(InitException ex) {
					incompleteQ.add(qu);
					errflg = true;
				}
				selected[k] = true;
			}
		}

		// All collected incomplete messages are shown in one popup, one per line after the heading
		// message.
		if (errflg) {
			StringBuffer err = new StringBuffer();
			err.append(MessageUtils.getMessage("AbsorbTopic.Error.CannotImportImcompleteQuestions"));
			Iterator it = incompleteQ.iterator();
			while (it.hasNext()) {
				Question qu = (Question)it.next();
				err.append("\n");
				err.append(qu.getIncompleteMsg());
			}
			popup(err.toString());
			selectQuestions();
			return;
		}

		// copy operation was successful
		if(isMove){
			// Removing from the highest index down keeps the remaining indices valid; with 1 and 3
			// selected, removing 1 first would shift question 3 to index 2.
			for (int k=selected.length-1; k>=0; k--) {
				if (selected[k]) { fromTopic.remove(k); }
			}
		}
		// Reached after a successful copy or move, flagging the question bank as changed before
		// returning to Upload.
		theTest.setQBModified(true);
		run(Upload.class);
	}

	public void run() {
		if (!isTestLoaded()) { return; }

		i = Integer.parseInt(cgi.getProperty("i"));
		hide("i");

		// Kept in cgi alongside i, so later steps and back() carry the target topic index.
		cgi.put("expandTopic", ""+i);
		hide("expandTopic");

		String action = cgi.getProperty("actionID", "");
		if (action.equals("Cancel")) {
			back();
		} else if (action.equals("Select topic")) {
			selectQuestions();
		} else if (action.equals("Import the selected questions")) {
			moveQuestions();
		} else {
			listAvailableTopics();
		}
	}

	private void selectQuestions() {
		Topic theTopic;
		String prefix;

		try {
			// Any failure here, from a missing or non-numeric "from" to a failing topic lookup,
			// shows a popup and falls back to the topic list.
			int i = Integer.parseInt(cgi.getProperty("from", "-1"));
			theTopic  = theTest.topic(i);
			// The source topic's name is offered as the default prefix.
			prefix =  this.getTopicName(i);
		} catch (Exception e) {
			popup(MessageUtils.getMessage("AbsorbTopic.Error.MustSelectTopic"));
			listAvailableTopics();
			return;
		}

		StringBuffer buff = new StringBuffer();
		buff.append("<table>");
		// Builds a comma-separated list of quoted names, e.g. "A","B" for two questions; an empty
		// topic gives a single "".
		StringBuffer questionNames = new StringBuffer("\"");
		for (int i=0; i<theTopic.size(); i++) {
			buff.append("<tr>");
			buff.append("<td><input type=checkbox name=qu value=");
			buff.append(i);
			buff.append("></td>");
			buff.append("<td nowrap>");
			buff.append(escapeHtml(getName(theTopic.question(i))));
			buff.append("</td>");
			buff.append("</tr>");
			buff.append("\n");
			if (i>0) {
				questionNames.append("\",\"");
			}
			questionNames.append(escapeJsString(filterOutNewLines(getName(theTopic.question(i)))));
		}
		buff.append("</table>");
		questionNames.append("\"");
		cgi.put("questions",     buff.toString());
		cgi.put("questionNames", questionNames.toString());
		cgi.put("prefix",        prefix);

		// moveQuestions reads "from" again on the import request.
		hide("from");

		fr.setContent(QUESTION_LIST);
		fr.addButton("ok",     MessageUtils.getMessage("AbsorbTopic.Button.ImportQuestions.Label"), "doAction('Import the selected questions')", MessageUtils.getMessage("AbsorbTopic.Button.ImportQuestions.Comment"));
		fr.manage();
	}


}
