package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.unitsTable.UnitsTable;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import parser.DimensionedParser;
import parser.Parser;

import server.Server;

/**
 * DimensionedNumberQuestion - a "dimensioned number" question - the student must enter
 * a numeric input that is interpreted as being in a given set of units (physical dimensions).
 *
 */

class DimensionedNumberQuestion extends Question
{
	private static final long serialVersionUID = 1L;
	private static final double DEFAULT_TOLERANCE = 0.0001;

	private String question;
	private String answer;
	private String units;	// name of the units table
	private String help;	// help URI for the units table
	private String[][] unitsTable;	// info read from the units table
	private double toler;
	private boolean acceptsVariablesInResponse;
	private Properties allUnits = new Properties();

	DimensionedNumberQuestion (boolean x) {
		super();
		acceptsVariablesInResponse = x;
		toler = DEFAULT_TOLERANCE;
	}

	/**
	 *	Initialize the question-specific class members from a generic Ques object.
	 *  May be called any time after construction.
	 *	@param	ques	The Ques object to get the data from
	 */
	@Override
	public void readElementsFrom (Ques ques)  throws InitException {
		super.readElementsFrom (ques);
		question = trimEmptifyNull (ques.text);
		if (ques.answer != null)
			answer = trimNullifyEmpty (ques.answer.getRegularAnswer ());
		units = trimNullifyEmpty (ques.units);
		if (trimNullifyEmpty (ques.tolerance) != null) {
			try {
				// A malformed tolerance is reported as InitException so that loading stops instead
				// of keeping the default.
				toler = Double.parseDouble (ques.tolerance.trim ());
			} catch (NumberFormatException e) {
				throw new InitException (e.getMessage ());
			}
		}
		if (ques.numeric != null) {
			for (int i = 0; i < ques.numeric.size (); i++) {
				UnitsTable ut = ques.numeric.get (i);
				// A single custom table with a blank name or definition rejects the whole
				// question.
				if (trimNullifyEmpty (ut.getName ()) == null || trimNullifyEmpty (ut.getDef ()) == null)
					throw new InitException ("Empty name or definition in custom units");
				// Keys are stored with the "numeric." prefix, the same form that init and
				// setEnvironment use and that isComplete looks up.
				allUnits.put ("numeric." + ut.getName ().trim (), ut.getDef ().trim ());
				if (trimNullifyEmpty (ut.getHelp ()) != null)
					allUnits.put ("numeric." + ut.getName ().trim () + "." + "help", ut.getHelp ().trim ());
			}
		}
	}

	/**
	 *	Initialize the question-specific class members from an Assignment file record.
	 *	@param	fields	Descriptor of the fields
	 *	@param	value	Value of the field
	 */
	@Override
	public void init (String[] fields, String value)  throws InitException {
		 if (fields[0].equals ("question")) {
		 	question = value;
		 } else if (fields[0].equals ("answer"))	{
		 	answer = value;
		 } else if (fields[0].equals ("units")) {
			units = value.trim ();
		} else if (fields[0].equals ("tolerance")) {
			toler = Double.valueOf (value.trim ());	
		} else if (fields[0].equals ("numeric")) {
			// Only a three-part key ending in "help" is stored as help. Any other numeric key is
			// stored under its first two parts.
			if (fields.length == 3 && fields[2].equals ("help"))
				allUnits.put (fields[0] + "." + fields[1] + "." + fields[2], value);
			else
				allUnits.put (fields[0] + "." + fields[1], value);
		} else {
			super.init (fields, value);
		}
	}
	
	/**
	 *	Returns true if all required fields are set.
	 *	@return		True, if all required fields are set.
	 */
	@Override
	protected boolean isComplete () {
		resetIncompleteMsg ();
		// Find the named units table, if any (set by the instructor)
		if (units != null) {
			// unitsTable and help are resolved only here, so poseInHtml and grade see the
			// instructor's table only after isComplete has run. A table name with no matching
			// "numeric." entry leaves unitsTable null.
			unitsTable = getUnitsTableFrom (allUnits.getProperty ("numeric." + units, null));
			help = allUnits.getProperty ("numeric." + units + ".help", null);
			if (help != null)
				help = help.trim ();
		}

		if (question == null) {
			incompleteMsg.append (MessageUtils.getMessage ("DimensionedNumberQuestion.QuestionFieldUnset")).append ("<BR>");
		} else if (answer == null) {
			incompleteMsg.append (MessageUtils.getMessage ("DimensionedNumberQuestion.AnswerFieldUnset")).append ("<BR>");
		} else {
			super.isComplete ();
		}
		// Complete only if no message about missing fields was collected
		boolean complete = incompleteMsg.length () == 0;
		return setQuestionOK (complete);
	}
	
	/*
	 * Parses the given string containing the info for the units table.
	 *
	 * The string is the concatenation of "(physical name)=(physical definition)"
	 * strings separated by semicolons.  Must disregard whitespace.
	 */

	private String[][] getUnitsTableFrom (String table) {
		if (table == null)
			return null;
		// "m=meter; ;s=second" yields two rows. The blank token between the semicolons is skipped
		// below.
		StringTokenizer stz = new StringTokenizer (table, ";");
		Vector v = new Vector ();
		while (stz.hasMoreTokens ()) {
			String line = (stz.nextToken ()).trim ();
			if (line.length () > 0)
				v.add (line);	// ignore empty lines (equivalent to absent lines)
		}
		String[][] utab = new String[v.size ()][2];
		for (int i = 0; i < v.size (); i++) {
			String line = v.get (i).toString ();
			try {
				// A line with no "=" makes indexOf return -1, so substring throws. The error is
				// logged with the line index and the whole table becomes null, not just that row.
				int k = line.indexOf ("=");
				utab[i][0] = line.substring (0, k).trim ();
				utab[i][1] = line.substring (k + 1).trim ();
			} catch (Exception e) {
				server.Server.err.println (MessageUtils.getMessage ("DimensionedNumberQuestion.ErrorReadingLine", new Object[]{Integer.valueOf (i)}) + "\n" + table);
				return null;
			}
		}
		return utab;
	}

	/**
	 *	Writes the state of this object into a generic Ques object.
	 *	@param	ques	The Ques object to write to
	*/
	@Override
	public void writeElementsTo (Ques ques) {	
		super.writeElementsTo (ques);
		ques.text = trimEmptifyNull (question);
		ques.answer = new Answer (answer);
		// The default tolerance is not written, so reading the result back falls to
		// DEFAULT_TOLERANCE through the constructor.
		if (toler != DEFAULT_TOLERANCE)
			ques.tolerance = Double.toString (toler);
		ques.units = units;
		if (allUnits != null && allUnits.size () > 0) {
			List<UnitsTable> unitsTables = new ArrayList<>();
			Map<String,String> unitsHelp = new HashMap<>();

			for (Enumeration e = allUnits.keys (); e.hasMoreElements ();) {
				String key = e.nextElement ().toString ();
				String val = allUnits.get (key).toString ();
				if (key.startsWith ("numeric.")) {
					// 8 is the length of "numeric.", so "numeric.metric.help" leaves
					// "metric.help".
					key = key.substring (8);	// skip "numeric." prefaces to one of the keys
					if (!key.endsWith (".help")) {
						unitsTables.add (new UnitsTable (key, val)); // regular key
					}	else { // .help key
						// A help entry whose table name has no table entry is collected but never
						// attached, so it is dropped from the output.
						key = key.substring (0, key.lastIndexOf (".help"));
						unitsHelp.put (key, val);
					}
				}
			}

			// Attach the help that was linked with each units table
			for (UnitsTable ut : unitsTables) {
				ut.setHelp (unitsHelp.get (ut.getName ()));
			}

			// Table order follows Properties key enumeration, not the order the tables were read.
			ques.numeric = new Vector<> (unitsTables);
		}
	}

	/**
	 *	Writes the fields of this object into a hash table.
	 *	@param	t	The hashtable to write to
	*/
	
	@Override
	void writeFieldsTo (Hashtable t) {
		t.put ("question", question);
		t.put ("answer", answer);
		if (units != null)
			t.put ("units", units);
		if (toler != DEFAULT_TOLERANCE)
			t.put ("tolerance", "" + toler);
		// Units entries are written under their full "numeric." keys, unlike question and answer.
		for (Enumeration e = allUnits.keys (); e.hasMoreElements ();) {
			String name = e.nextElement ().toString ();
			t.put (name, allUnits.get (name));
		}
		super.writeFieldsTo (t);
	}

	/**
	 *	Returns the response type that is implemented by this question type.
	 *	@return		The response type that is implemented by this question type.
	*/
	@Override
	protected String getResponseType () {
		return StringListResponse.getType ();	
	}

	/**
	 * num and units are the two values of a StringListResponse, in that order.
	 */
	static class NumberWithUnits implements Serializable	{
		private static final long serialVersionUID = 1L;
		String num;
		String units;
	}

	private static String escapeHtml (String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder (s.length ());
		for (int i = 0; i < s.length (); i++) {
			char c = s.charAt (i);
			switch (c) {
				case '<': out.append ("&lt;"); break;
				case '>': out.append ("&gt;"); break;
				case '&': out.append ("&amp;"); break;
				case '"': out.append ("&quot;"); break;
				case '\'': out.append ("&#39;"); break;
				default: out.append (c);
			}
		}
		return out.toString ();
	}

	private NumberWithUnits getResponse (Response r) {
		NumberWithUnits n = new NumberWithUnits ();
		// A missing response is treated as two empty strings, so the form shows blank fields and
		// feedback shows an empty answer.
		if (r == null) {
			n.num = "";
			n.units = "";
		} else {
			n.num = (String)r.getValue (0);
			n.units = (String)r.getValue (1);
		}
		return n;
	}

	/**
	 *	Returns the HTML code that "poses" the question and accepts an answer from the user.
	 *	@param		id, the identifier of the question within the assignment, used to connect the response to the question.
	 *	@param		prevResponse, the prior response, if any, to be displayed in the answer part of the question.
	 *	@param		v, the specific version that was assigned to this particular student.
	 *	@return	A string - the HTML contents between the <body> and </body> tags.
	 */
	@Override
	public String poseInHtml (String id, Response prevResponse, Version v, HttpServletRequest request) {
		NumberWithUnits nwu = getResponse (prevResponse);
		StringBuffer sb = new StringBuffer ();
		try {
			sb.append (getResponseTypeTag (id));
			// The hidden length of 2 matches the two inputs ans.<id>.0 and ans.<id>.1, which
			// getResponse reads back as values 0 and 1.
			sb.append ("<INPUT TYPE=\"hidden\"  NAME=\"ans.").append (id).append (".length\" VALUE=\"2\">");

			sb.append (randomizeText (question, v));
			
			sb.append ("<P>\n");
			sb.append ("<TABLE>\n");
			sb.append ("<TR>\n");
			sb.append ("<TD>");
			sb.append ("<INPUT TYPE=\"text\" NAME=\"ans.").append (id).append (".0\" ");
			// The prior response is escaped so that quotes or angle brackets in it cannot end the
			// VALUE attribute.
			sb.append ("VALUE=\"").append (escapeHtml (nwu.num)).append ("\" SIZE=\"8\">");
			sb.append ("</TD>\n");
			sb.append ("<TD>");
			sb.append ("<INPUT TYPE=\"text\" NAME=\"ans.").append (id).append (".1\" ");
			sb.append ("VALUE=\"").append (escapeHtml (nwu.units)).append ("\" SIZE=\"6\">");
			sb.append ("</TD>\n");
			sb.append ("</TR>\n");
			sb.append ("<TR>\n");
			sb.append ("<TD><SPAN CLASS=\"arial10blue\">").append (MessageUtils.getMessage ("DimensionedNumberQuestion.NumericPart")).append ("</SPAN></TD>\n");
			sb.append ("<TD><SPAN CLASS=\"arial10blue\">");
			if (help != null) {
				sb.append ("<A HREF=\"javascript:openWindow('").append (help);
				sb.append ("', 'unitshelp', 'width=900,height=250,scrollbars')\">");
				sb.append (MessageUtils.getMessage ("DimensionedNumberQuestion.Units")).append ("</A>");
			} else {
				sb.append (MessageUtils.getMessage ("DimensionedNumberQuestion.Units"));
			}
			sb.append ("</SPAN></TD>\n");
			sb.append ("</TR>\n");
			sb.append ("</TABLE>\n");
		} 
		catch (RandomizationException e) {
			e.printStackTrace ();
			return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Question"), question, e);
		}

		return sb.toString ();
	}

	/**
	 *	Returns the HTML code that "poses" the question without the answer (for print).
	 *	@param		v, the specific version that was assigned to this particular student.
	 *	@return	A string - the HTML contents between the <body> and </body> tags.
	 */
	@Override
	public String poseInStaticHtml (Version v) {
		try {
			return randomizeText (question, v);
		} catch (RandomizationException e) {
			return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Question"), question, e);
		}
	}

	/**
	 *	Returns the grade for the response.
	 *	@param r A DimensionedNumberQuestion response to be graded.
	 *	@return	score for the response in the range 0.0 to 1.0.
	 */
	@Override
	public double grade (Response r, Version v) {
		NumberWithUnits nwu = getResponse (r);
		// Now can ask the parser
		try {
			String ansText;
			if (isAlgorithmic ()) {
				try {
					ansText = randomizeNumeric (answer, v);
				} catch (RandomizationException e) {
					// the student's version of the answer is unavailable, so it cannot be graded
					e.printStackTrace ();
					return 0;
				}
			} else {
				ansText = answer;
			}
			StringBuffer sb = new StringBuffer ();

			// With a zero tolerance the expected answer goes to the parser unchanged. Otherwise it
			// is wrapped with a tolerance factor: answer "9.8 m/s^2" with toler 0.0001 becomes
			// "(9.8 m/s^2)(1?0.0001)".
			if (toler == 0)
				sb.append (ansText);
			else
				sb.append ("(").append (ansText).append (")(1?").append (toler).append (")");
			Parser p1 = new DimensionedParser (sb.toString (), 4, unitsTable);

			sb = new StringBuffer ();
			// The student's number and units are parenthesized separately and joined, so "3" and
			// "m" become "(3)(m)". An empty response becomes "()()".
			sb.append ("(").append (nwu.num).append (")(").append (nwu.units).append (")");
			Parser p2 = new DimensionedParser (sb.toString (), 0, unitsTable);

			// The grade is all or nothing, 1 or 0, with no partial credit.
			if (p1.equals (p2))
				return 1;
			else
				return 0;
		} catch (Exception e) {
			// Any failure, including a parse error in the student's input or a null units table,
			// scores 0 rather than propagating.
			return 0;
		}
	}

	/**
	 *	Returns the HTML code that shows feedback, such as the correct answer and comment.
	 *	@return	A string - the HTML contents between the <body> and </body> tags.
	 */
	@Override
	public String commentOnResponseInHtml (Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
		NumberWithUnits nwu = getResponse (r);
		StringBuffer sb = new StringBuffer ();
		// With no response the passing score is 1.0, so only a full grade is shown as correct.
		passingScore = (r == null) ? 1.0 : r.getPassingScore ();
		
		sb.append ("\n\n<table>\n<tr>\n<td width=20></td>\n");
		try {
			sb.append ("<td>").append (randomizeText (question, v)).append ("</td>\n");
		} catch(RandomizationException e) {
			e.printStackTrace ();
			return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Feedback"), sb.toString (), e);
		}
		sb.append ("<td width=20></td>\n");
		sb.append ("<td>");
		sb.append ((grade >= passingScore) ? 
			"<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" + MessageUtils.getMessage ("Button.Correct.Label") + "</font></b></div>"
			:
			"<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" + MessageUtils.getMessage ("Button.Incorrect.Label") + "</font></b></div>");
		sb.append ("</td>\n</tr>\n</table>\n\n");

		sb.append ("<table>\n");
		sb.append ("<tr valign=to><td align=right><b>").append (MessageUtils.getMessage ("DimensionedNumberQuestion.YourAnswer")).append ("</b></td>\n");
		sb.append ("<td>").append (escapeHtml (nwu.num)).append (" ").append (escapeHtml (nwu.units)).append ("</td></tr>\n");
		Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;

		// Without a policy both the correct answer and the comment are always shown.
		if (fbPolicy == null) {
			ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
			cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
		} else {
			ansPolicy = fbPolicy.getAnswerPolicy ();
			cmtPolicy = fbPolicy.getCommentPolicy ();
		}

		sb.append ("<TR><TD>").append (getRefdHintsAsHtml (r)).append ("</TD></TR>");
		// A passing grade reveals the answer and comment under ALWAYS or CORRECT_RESPONSE. A
		// failing grade reveals them under ALWAYS or INCORRECT_RESPONSE.
		if (grade >= passingScore) {
			switch (ansPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					try {
						// A randomization failure here discards the partly built feedback and
						// returns only the error report.
						sb.append ("<tr><td align=right><b>").append (MessageUtils.getMessage ("DimensionedNumberQuestion.CorrectAnswer")).append ("</b></td><td>").append (randomizeText (answer, v)).append ("</td></tr>\n");
					} catch (RandomizationException e) {
						e.printStackTrace ();
						return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Feedback"), sb.toString (), e);
					}
					break;
				case NEVER:
				default:
					break;
			}
			switch (cmtPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					if (comment != null) {
						try {
							sb.append ("<tr valign=top><td align=right><b>").append (MessageUtils.getMessage ("DimensionedNumberQuestion.Comment")).append ("</b></td><td>").append (randomizeText (comment, v)).append ("</td></tr>\n");
						} catch (RandomizationException e) {
							e.printStackTrace ();
							return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Feedback"), sb.toString (), e);
						}
					}
					break;
				case NEVER:
				default:
					break;

			}
		} else {
			switch (ansPolicy) {
				case ALWAYS:
				case INCORRECT_RESPONSE:
					try {
						sb.append ("<tr><td align=right><b>").append (MessageUtils.getMessage ("DimensionedNumberQuestion.CorrectAnswer")).append ("</b></td><td>").append (randomizeText (answer, v)).append ("</td></tr>\n");
					} catch (RandomizationException e) {
						e.printStackTrace ();
						return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Feedback"), sb.toString (), e);
					}
					break;
				case NEVER:
				default:
					break;
			}
			switch (cmtPolicy) {
				case ALWAYS:
				case INCORRECT_RESPONSE:
					if (comment != null) {
						try {
							sb.append ("<tr valign=top><td align=right><b>").append (MessageUtils.getMessage ("DimensionedNumberQuestion.Comment")).append ("</b></td><td>").append (randomizeText (comment, v)).append ("</td></tr>\n");
						} catch (RandomizationException e) {
							e.printStackTrace ();
							return reportRandomizationError (MessageUtils.getMessage ("DimensionedNumberQuestion.Feedback"), sb.toString (), e);
						}
					}
					break;
				case NEVER:
				default:
					break;

			}
		}

		sb.append ("</table>\n\n");
		return sb.toString ();
	}


	/**
	 *	Returns the correct answer.
	 *	@return	The strings - the correct answer(s) for the question.
	 */
	@Override
	public String[] getAnswer () {
		String ans[] = { answer };
		return ans;
	}


	/**
	 *	Returns the overall size of the question that can be used to determine
	 *	how much time to allocate to it.
	 */
	@Override
	public int getSize () {
		// getAnswer always holds exactly one element, so the size is always 1.
		return getAnswer ().length;
	}

	/**
	 *	Assigns the value(s) of variable(s) from the environment properties
	 *@param p - the property set, may be absent or null.
	 *	Allows the question to share some of the data among the questions on the same page.
	 */
	@Override
	public void setEnvironment(Properties p) {
		if (p == null)
			return;
		for (Enumeration e = p.keys (); e.hasMoreElements ();) {
			String name = e.nextElement ().toString ();
			// Only units entries are taken from the shared environment. A shared entry replaces
			// this question's entry of the same name.
			if (name.startsWith ("numeric."))
				allUnits.put (name, p.get (name));
		}

	}
}
