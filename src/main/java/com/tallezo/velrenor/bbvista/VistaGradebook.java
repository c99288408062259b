/*
 * Builds one signed GET request per grade and sends it through BlackboardConnection. A failure is
 * logged and reported to the administrator but never thrown, so the caller continues.
 */
package com.tallezo.velrenor.bbvista;

import blackboard.plugin.AbstractLogin;
import blackboard.plugin.BlackboardConnection;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.velrenor.ws.util.WsUtils;

import edu15.Properties;

import gateway.Assignment;
import gateway.ClassConf;
import gateway.Grade;
import gateway.Student;

import server.Server;

/**
 * Reports a graded assignment of a WebCT Vista session to the gradebook of the LMS plug-in
 * (BB_SERVER + BB_PLUGIN_URI_STEM/gradebook.jsp), signed like the Blackboard gradebook, with the
 * grade type the session was opened with (grty).
 */
public class VistaGradebook {

	private static final String GRADEBOOK_URI = Properties.BB_PLUGIN_URI_STEM + "/gradebook.jsp";

	public static void add(ClassConf cc, Student.TestRecord active, String gradeType) {
		Assignment asgn = active.getAssignment();
		Grade grade = active.getGrade();
		String lg = active.getLogin();
		String cn = cc.getClassDTO().getCourseId();
		String tn = asgn.getName();
		String sc = grade.score() + "";
		String pt = grade.getTotal() + "";
		String wt = asgn.getWeighting() + "";
		String md = asgn.getModeDescription();
		// A null type is signed and sent as an empty string.
		String gt = gradeType == null ? "" : gradeType;
		// The millisecond timestamp is one of the signed values, so each call gets a different
		// signature.
		String ts = System.currentTimeMillis() + "";
		// The signature covers these nine values in this order, so reordering them or adding one
		// changes md5.
		String md5 = AbstractLogin.getSignature(new String[] { lg, cn, tn, sc, pt, wt, md, gt, ts });
		// Only the text values are escaped; sc, pt, wt and ts are numbers built by concatenation
		// and are sent as they are.
		String url = Properties.BB_SERVER + GRADEBOOK_URI + "?lg=" + UTF8Encoder.escape(lg, true)
				+ "&id=" + UTF8Encoder.escape(cn, true) + "&tn=" + UTF8Encoder.escape(tn, true)
				+ "&sc=" + sc + "&pt=" + pt + "&wt=" + wt + "&md=" + UTF8Encoder.escape(md, true)
				+ "&grty=" + UTF8Encoder.escape(gt, true) + "&ts=" + ts + "&md5=" + UTF8Encoder.escape(md5, true);
		// A status other than 200 reaches this catch as an IOException, so it is logged and
		// notified like a connection failure.
		try {
			BlackboardConnection.getContent(url);
		} catch (Exception e) {
			Server.err.println(MessageUtils.getMessage("Gradebook.ErrorWritingBbGrade") + ": course=" + cn
					+ "; assign=" + tn + "; login=" + lg + "; score=" + sc);
			WsUtils.notifyAdmin(MessageUtils.getMessage("WS.FailureNotification.Message",
					new Object[] { cc.getClassName(), lg, tn, e.getMessage() }), cc);
		}
	}
}
