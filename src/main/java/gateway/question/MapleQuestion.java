/*
 * Presents a question with one answer box that takes either a formula in the educational syntax or
 * Maple syntax, and grades it by running the author's Maple grading statement. Settings are read
 * from elements (readElementsFrom) or from field/value pairs (init), and written back by the
 * matching writers; the type and allow2d settings are tied, because Maple syntax limits entry to
 * "0" or "2" and formula syntax forces "1". The pose methods build the HTML for the entry field,
 * plot, help and preview links. grade and commentOnResponseInHtml both turn the response into
 * Maple-ready text through getMathResponse and getValue, store it with the evaluated answer as the
 * RESPONSE and ANSWER randomization variables, and then randomize or run text that refers to them.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;
import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.response.Response;
import gateway.response.StringListResponse;
import gateway.util.ResourceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import mml.GraphicRenderer;
import mml.MMLParsingException;
import mml.MathMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import parser.MapleParser;

import server.cgi.Cookie;

/**
 * A question whose response is graded by a Maple statement.
 */
public class MapleQuestion extends AbstractMapleQuestion implements InlineQuestion, QuestionEngineInterface {
	private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(MapleQuestion.class);

	/**
	 * readElementsFrom and init match these names ignoring case, and the two writers store them
	 * back exactly as written here.
	 */
	public static final String EDU_FORMULA_TYPE_STRING = "formula";	// default
	public static final String MAPLE_FORMULA_TYPE_STRING = "maple";
	
	// These MUST match the order of the strings above!!
	// Don't change these either!!!
	public static final int EDU_FORMULA_TYPE = 0;
	/**
	 * These codes are what the type field holds; because int defaults to 0, a question that has
	 * not been configured behaves as the formula type.
	 */
	public static final int MAPLE_FORMULA_TYPE  = 1;
	/**
	 * The off and on images for the image-style plot button, passed to appendMouseOver when a plot
	 * statement exists.
	 */
	private static final String PLOT_BUTTON = "mathEditor/plot.gif";
	private static final String PLOT_BUTTON_ON = "mathEditor/ploton.gif";

	/**
	 * Values of allow2d: "0" allows text entry only, "1" lets the user choose text or the 2D
	 * editor, and "2" allows the 2D editor only; isMathMLEnabled and useMathML compare against
	 * them.
	 */
	public static final String ONEDEE_ENTRY_ONLY     = "0";
	public static final String ONEDEE_OR_TWODEE_ENTRY = "1";
	public static final String TWODEE_ENTRY_ONLY     = "2";

	/**
	 * The Maple plot statement; when it is null or blank, appendPlotLink renders a plot label or
	 * image with no working link.
	 */
	private String graphingStatement;
	/**
	 * Randomized and escaped into the preview link by getPreviewURL, and only when it is non-blank
	 * after trimming.
	 */
	private String custompreview;
	/**
	 * Passed as the last argument of the popupMaplePlot call, or as '' when null.
	 */
	private String plotdriver;
	private int type;
	/**
	 * Only init's "type" branch sets this, so setAllow2d applies the type-specific rule only after
	 * a type field has been seen.
	 */
	private boolean typeUpdated = false; // Know whether the setType has been called.
	private String allow2d = ONEDEE_OR_TWODEE_ENTRY;

	/**
	 * Starts with the formula toolbar; the Maple type replaces it with the Maple-syntax toolbar in
	 * readElementsFrom or init.
	 */
	MapleQuestion() {
        setToolbarDef("EqeMapleQuestionToolbar.xml");
    }

	/**
	 * a2d must be non-null, because equals is called on it. Once the type is known, formula forces
	 * "1" whatever is passed, and Maple keeps "0" or "2" but turns anything else into "0":
	 * setAllow2d("1") after type maple gives "0". Before a type is known, any of the three values
	 * is kept and anything else becomes "1". Either order of the allow2d and type fields ends in
	 * the same value, because the type branch of init re-applies the restriction.
	 */
	public void setAllow2d(String a2d) {
		if (typeUpdated) {
			if (type == EDU_FORMULA_TYPE)
				allow2d = MapleQuestion.ONEDEE_OR_TWODEE_ENTRY;
			else
				allow2d = (a2d.equals(ONEDEE_ENTRY_ONLY) || a2d.equals(TWODEE_ENTRY_ONLY) ? a2d : ONEDEE_ENTRY_ONLY);
		} else {
			allow2d = (a2d.equals(ONEDEE_ENTRY_ONLY) || a2d.equals(ONEDEE_OR_TWODEE_ENTRY) || a2d.equals(TWODEE_ENTRY_ONLY) ? a2d : ONEDEE_OR_TWODEE_ENTRY);
		}
	}

	/**
	 * True only when the base class allows MathML and allow2d is "1", meaning the user may switch
	 * modes; poseInHtml shows the switch-mode link only then.
	 */
	public boolean isMathMLEnabled(HttpServletRequest request) {
		if (super.isMathMLEnabled(request)  && allow2d.equals(ONEDEE_OR_TWODEE_ENTRY))
			return true;
		else
			return false;
	}

    public boolean useMathML(HttpServletRequest request) {
	    // A request attribute takes precedence over the cookie, and the cookie defaults to "false"
	    // when absent.
	    String use2dEditor = (request.getAttribute("useMathEditor") == null)
				? Cookie.getCookieValue(request.getCookies(), "useMathEditor", "false")
				: request.getAttribute("useMathEditor").toString();
	    boolean is2dEnabled = Boolean.parseBoolean(use2dEditor);
	    // The 2D editor is used for allow2d "2" whatever the user prefers, and for "1" only when
	    // the user chose it; "0" never uses it, and in every case the base class must also allow
	    // MathML.
	    if (super.isMathMLEnabled(request) && ((allow2d.equals(ONEDEE_OR_TWODEE_ENTRY) && is2dEnabled) || allow2d.equals(TWODEE_ENTRY_ONLY)))
	        return true;
	    else
	        return false;
    }

	/**
	 * Reads every setting from the parsed element; typeUpdated is not set here, because allow2d is
	 * settled directly in both type branches below.
	 */
	public void readElementsFrom(Ques ques) throws InitException {
		super.readElementsFrom(ques);
		graphingStatement = trimNullifyEmpty(ques.plot);
		plotdriver = trimNullifyEmpty(ques.plotdriver);
		custompreview = trimNullifyEmpty(ques.custompreview);
		// This may be null here; the Maple branch tests for null and the formula branch overwrites
		// it, so allow2d is never left null.
		allow2d = trimNullifyEmpty(ques.allow2d);
		String typ = trimNullifyEmpty(ques.type);
		// A missing or unknown type falls back to formula rather than raising an error, unlike
		// init, which throws for an unknown type.
		if (typ != null && (typ.equalsIgnoreCase("formula") || typ.equalsIgnoreCase("maple"))){
			// non-null and equivalent e.g. ignoring case to one of the known types. 
		} else { // Otherwise we make the type edu format (default).
			typ = "formula";
		}

		if (typ.equalsIgnoreCase("maple")){
			type = MAPLE_FORMULA_TYPE;
			// The Maple type keeps "0" or "2" from the element, and anything else, including null,
			// becomes text-only entry.
			if (allow2d == null || !(allow2d.equals(ONEDEE_ENTRY_ONLY) || allow2d.equals(TWODEE_ENTRY_ONLY))) {
				allow2d = ONEDEE_ENTRY_ONLY;
			}
			setToolbarDef("EqeMapleSyntaxQuestionToolbar.xml");
		} else { // typ == "formula" 
			type = EDU_FORMULA_TYPE;
			allow2d = ONEDEE_OR_TWODEE_ENTRY;
		}
	}


	// Field-based initialization; readElementsFrom() is the element-based counterpart.
	public void init(String[] fields, String value) throws InitException {
		if (fields[0].equals("plot")) {
			graphingStatement = value;
		} else if (fields[0].equals("plotdriver")) {
			// An empty driver is stored as null, so no driver is passed to the plot call; plot and
			// custompreview keep empty strings, which later blank checks treat as unset.
			plotdriver = (value.length() == 0 ? null : value);
		} else if (fields[0].equals("custompreview")) {
			custompreview = value;
		} else if (fields[0].equals("type")) {
			typeUpdated = true;
			if (value.equalsIgnoreCase("maple")) {
				// typeUpdated is only used by setAllow2d, so restrict allow2d here for the Maple syntax type.
				type = MAPLE_FORMULA_TYPE;
				if (!allow2d.equals(ONEDEE_ENTRY_ONLY) && !allow2d.equals(TWODEE_ENTRY_ONLY))
					allow2d = ONEDEE_ENTRY_ONLY;
				setToolbarDef("EqeMapleSyntaxQuestionToolbar.xml");
			} else if (value.equalsIgnoreCase("formula")) {
				type = EDU_FORMULA_TYPE;
				allow2d = ONEDEE_OR_TWODEE_ENTRY;
			} else {
				// Unlike readElementsFrom, an unknown type here is an error, and the message
				// includes the rejected value.
				throw new InitException(MessageUtils.getMessage("MapleQuestion.UnknownQuestionType")+ " " + value);
			}
		} else if (fields[0].equals("allow2d")) {
			setAllow2d(value);
		} else {
			super.init(fields, value);
		}
	}

	/**
	 * The superclass result is not used directly; completeness is judged by incompleteMsg being
	 * empty after the missing-grading-statement message may be appended, and setQuestionOK records
	 * and returns that result.
	 */
	protected boolean isComplete() {
		super.isComplete();
		if (gradingStatement == null) {
			incompleteMsg.append(MessageUtils.getMessage("MapleQuestion.GradingStatementUnset"));
			incompleteMsg.append("<BR>");
		}
		boolean complete1 = (incompleteMsg.length() == 0);
		return setQuestionOK(complete1);
	}

	/**
	 * Mirrors readElementsFrom, turning the type code back into "formula" or "maple".
	 */
	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);
        ques.allow2d = trimNullifyEmpty(allow2d);
		ques.plot = trimNullifyEmpty(graphingStatement);
		ques.plotdriver = trimNullifyEmpty(plotdriver);
		ques.custompreview = trimNullifyEmpty(custompreview);

		switch (type) {
			case MapleQuestion.EDU_FORMULA_TYPE:
				ques.type = EDU_FORMULA_TYPE_STRING;
				break;
			case MapleQuestion.MAPLE_FORMULA_TYPE:
				ques.type = MAPLE_FORMULA_TYPE_STRING;
				break;
		}
	}

	// Field-based counterpart of writeElementsTo().
	void writeFieldsTo(Hashtable fields) {
		fields.put("allow2d", this.allow2d);

		if (graphingStatement != null) {
			fields.put("plot", graphingStatement);
		}
		if (plotdriver != null) {
			fields.put("plotdriver", plotdriver);
		}
		if (custompreview != null) {
			fields.put("custompreview", custompreview);
		}

		switch (type) {
			case MapleQuestion.EDU_FORMULA_TYPE:
				fields.put("type", EDU_FORMULA_TYPE_STRING);
				break;
			case MapleQuestion.MAPLE_FORMULA_TYPE:
				fields.put("type", MAPLE_FORMULA_TYPE_STRING);
				break;
		}
		super.writeFieldsTo(fields);
	}

	/**
	 * Chooses the hint shown under the entry box; any code other than the formula code gets the
	 * Maple-syntax hint.
	 */
	private String entryBoxText() {
		switch (type) {
			case MapleQuestion.EDU_FORMULA_TYPE:
				return MessageUtils.getMessage("MapleQuestion.AcceptsNumbersAndFormulas");

			case MapleQuestion.MAPLE_FORMULA_TYPE:
			default:
				return MessageUtils.getMessage("MapleQuestion.AcceptsMapleSyntax");
		}
	}

	/**
	 * Emits hidden inputs in the same shape as a one-value answer: for id "q3" it writes
	 * ans.q3.length=1 and ans.q3.0 holding the previous value, so the response is resubmitted
	 * without being shown. prev must be non-null.
	 */
	public String hideInlineHtml(String id, Response prev, Version version, HttpServletRequest request) throws RandomizationException {
		// "ans." consistent with StringEntry
		StringBuffer sb = new StringBuffer(getResponseTypeTag(id));
		String name = "ans." + id + ".0";
		String value = (String)prev.getValue(0);
		sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" ");
		sb.append("value=\"").append(1).append("\">");
		sb.append("<input type=\"hidden\" ");
		sb.append(" name=\"").append(name).append("\"");
		sb.append(" value=\"").append(escapeAttribute(value)).append("\">\n");

		return sb.toString();
	}

	/** Escape a value for use inside a double-quoted HTML attribute. */
	private static String escapeAttribute(String s) {
		if (s == null) {
			return null;
		}
		// "&" is replaced first so that the ampersands of the entities added afterwards are not
		// escaped again: a<"b becomes a&lt;&quot;b.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Builds the full question in this order: question text, entry field, syntax hint, plot link,
	 * help link (omitted under lockdown), switch-mode link, and preview link (text mode only). Any
	 * exception becomes an error report instead of the question.
	 */
	public String poseInHtml(String id, Response prevResponse, Version version, HttpServletRequest request) {
		try {
			StringBuffer sb = new StringBuffer();
			String name = "ans." + id + ".0";
			sb.append(randomizeText(question, version));
			sb.append("\n<BR>\n<BR>\n");
			insertEntryField(sb, id, 0, 1, (StringListResponse) prevResponse, 0, request, type, false);
			sb.append("\n<BR>\n<BR>\n");
			sb.append(entryBoxText());
			sb.append("<BR>\n");

			//Plot
			appendPlotLink(sb, name, 0, request);

			//Help
			boolean lockdownRequired = getLockdownRequired(request);
			if (!lockdownRequired) {
				sb.append(" | ");
				sb.append("<A HREF=\"").append(getMathHelpURL(request)).append("\">");
				sb.append(MessageUtils.getMessage("MapleQuestion.Help")).append("</A>\n");
			}

			if (isMathMLEnabled(request)) {
				// Optional change entry-mode link.
				sb.append(" | ");
				sb.append("<A class='changeMathMode' href='#'>");
	            sb.append(getSwitchEntryModeMessage(request)).append("</A>\n");
			}

            // The preview link is offered only in text mode, and tells the preview which syntax to
            // parse.
            if (!this.useMathML(request)) {
            	String mode = "maple";
            	switch (type) {
            		case MapleQuestion.EDU_FORMULA_TYPE:
            			mode = "formula";
            			break;
            		case MapleQuestion.MAPLE_FORMULA_TYPE:
            		default:
            			mode = "maple";
            			break;            			           			
            	}
				/** preview link **/
				sb.append(" | ");
				sb.append("<A HREF=\"").append(getPreviewURL(name, mode, version)).append("\">");
				sb.append(MessageUtils.getMessage("MapleQuestion.Preview")).append("</A><BR/>\n");				
			}

			// in case we need to grade it statically...
			RandomizationVariables rv = version.getRandomization();
			// The placeholder is written only when RESPONSE is absent, so a real response already
			// stored by grading is not overwritten.
			if (rv.getValue("RESPONSE") == null) {
				rv.setValue("RESPONSE", "$RESPONSE");
			}

			return sb.toString();
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.QuestionError"), "", e);
		}
	}

    /**
     * Returns a javascript: URL calling previewFormula(name, mode, custom preview, library[,
     * 'true']). With no custom preview and no library, name ans.q1.0 and mode formula give
     * javascript: previewFormula('ans.q1.0', 'formula', '', '').
     */
    String getPreviewURL(String name, String mode, Version version) {
		/* custompreview */
		String custprev = "";
		if (custompreview != null && custompreview.trim().length() > 0) {
			RandomizationVariables rv = version.getRandomization();
			// RESPONSE is set to a placeholder before randomizing so that a reference to it in the
			// custom preview stays in the text.
			if (rv.getValue("RESPONSE") == null) {
				rv.setValue("RESPONSE", "$RESPONSE");
			}
			try {
				custprev = randomizeText(custompreview.trim(), version);
			} catch (RandomizationException e) {
				// If randomization fails, the raw custom preview text is used instead of dropping
				// the preview.
				custprev = custompreview.trim();
			}
			custprev = UTF8Encoder.escape(custprev.trim(), false);
		}

		/* library */
		String libnom = "";
		if (libname != null && libname.trim().length() > 0) {
			libnom = UTF8Encoder.escape(libname.trim(), false);
		}

		StringBuffer theLink = new StringBuffer();
		HttpServletRequest request = UTF8Filter.webContext().getHttpServletRequest();
		// The request from the web context may be null, in which case the question-engine flag is
		// simply left off.
		boolean fromQE = ((request != null) && (request.getSession().getAttribute("wsQuestionEngine") != null));

		theLink.append("javascript: previewFormula('").append(name).append("', '").append(mode).append("', '").append(custprev).append("', '").append(libnom).append("'" + (fromQE ? ", 'true'" : "") + ")");
		return theLink.toString();
	}

	/**
	 * Style 0 writes a text link, and any other style writes an image button; request must be
	 * non-null because its session is read.
	 */
	private void appendPlotLink(StringBuffer sb, String name, int style, HttpServletRequest request) {
		String entry, typestr;
        
        if (this.useMathML(request)) {
	        entry = "document.getElementsByName('" + name + "').item(0).value";
		    // The type string tells the plot popup both the entry mode and the syntax: mathml/edu,
		    // mathml/maple, text/edu or text/maple.
		    typestr = (type == EDU_FORMULA_TYPE ? "mathml/edu" : "mathml/maple");
		}
		else {
		    entry = "document.getElementsByName('" + name + "').item(0).value";
	        typestr = (type == EDU_FORMULA_TYPE ? "text/edu" : "text/maple");
        }

        boolean fromQE = ((request.getSession().getAttribute("wsQuestionEngine") != null));

		// With no plot statement, the text style shows a gray label and the image style shows the
		// plain image, except in the question engine, where nothing is written.
		if (graphingStatement == null || graphingStatement.trim().length() == 0) {
			if (style == 0) {
				sb.append("<FONT COLOR=\"gray\">").append(MessageUtils.getMessage("MapleQuestion.Plot")).append("</FONT>");
			} else {
				if (!fromQE) {
					sb.append("<IMG SRC=\"modules/");
					sb.append("mathEditor/ploton.gif");
					sb.append("\"/>");
					
				}
			}
		} else {
			boolean corruptResource = false;
			String errMsg = "";
			String plotLib = libname;

			// check that the library can be located; if not, produce a corrupt link.
			if (libname != null && libname.length() > 0) {
				try {
					ResourceLocator locator = new ResourceLocator(libname);
					File lib = new File(libname);
					if (lib.isFile() || lib.isDirectory()) {
						plotLib = locator.getResourceURI(true);
					} else {
						throw locator.new InvalidResource(MessageUtils.getMessage("MapleQuestion.MapleLibraryCannotBeLocated", new Object[]{libname}));
					}
				} catch (Exception e) {
					errMsg = e.getMessage();
					corruptResource = true;
				}
			}

			StringBuffer href = new StringBuffer();
			StringBuffer graphLink = new StringBuffer();
			// The call is readAppletItems(); popupMaplePlot('statement', entry expression, 'type',
			// 'library', 'driver'); the statement is inserted as stored, and the entry expression
			// reads the answer field's value when clicked.
			graphLink.append("javascript:").append("readAppletItems();").append("popupMaplePlot(");
			graphLink.append("'" + graphingStatement + "',");
			graphLink.append(entry + ",");
			graphLink.append("'" + typestr + "', '");
			graphLink.append(plotLib != null && plotLib.length() > 0 ? plotLib : "");
			graphLink.append("'");
			graphLink.append(", '" + (plotdriver != null ? plotdriver : "") + "'");
			graphLink.append(");");

			if (style == 0) { // text link
				href.append("<A HREF=\"");
				href.append(graphLink);
				href.append("\">").append(MessageUtils.getMessage("MapleQuestion.Plot"));
				href.append("</A>");
			} else { // image button, not shown in the QE
				if (!fromQE) {
					appendMouseOver(href, graphLink.toString(), PLOT_BUTTON, PLOT_BUTTON_ON, "plot_" + name, MessageUtils.getMessage("MapleQuestion.Plot"));
				}
			}

			// This logs only what was built before this plot link, because href has not been
			// appended yet.
			if (logger.isDebugEnabled()) {
				logger.debug(sb.toString());
			}

			// A library that cannot be found replaces whichever link was built, including the
			// image button, with a text link that pops up the error.
			if (corruptResource) {
				href = new StringBuffer();
				String msg = errMsg;
				href.append("<A HREF=\"javascript:popupMessage('<FONT SIZE=+1 COLOR=RED>").append(msg).append("</FONT>');");
				href.append("\">").append(MessageUtils.getMessage("MapleQuestion.Plot")).append("</A>");
			}

			sb.append(href);
		}
	}

	/**
	 * Fills the randomized numbers into the question text for a static page; any failure becomes
	 * an error report.
	 */
	public String poseInStaticHtml(Version version) {
		try {
			// overwrite the question, filling in numbers.
			return randomizeNumeric(question, version);
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.QuestionError"), "", e);
		}
	}

	/**
	 * Returns null when the response is acceptable and otherwise returns a message. A MathML
	 * conversion error or a formula that fails to parse is shown in <tt>, and a blank answer gets
	 * a warning. Maple-syntax answers are not syntax-checked here.
	 */
	public String getFormatErrors(Response response, Version version) {
		String raw;
		try {
			raw = getMathResponse(0, (StringListResponse)response).trim();
		}
		catch (MathQuestionException e) {
			return "<tt>" + e.getMessage() + "</tt>";
		}
		if (raw.length() == 0) {
			return MessageUtils.getMessage("MapleQuestion.BlankAnswerWarning");
		}

		if (type == EDU_FORMULA_TYPE) {
			try {
				new MapleParser(raw);
				// if this doesn't throw an exception, it should parse
			} catch (NumberFormatException e) {
				return "<tt>" + e.getMessage() + "</tt>";
			}
		}

		return null;
	}

	/**
	 * Produces the text that grading gives to Maple: blank stays blank, the Maple type passes the
	 * text through, and the formula type is converted by MapleParser. A MathML conversion error
	 * yields "", while a parse error from MapleParser is not caught here and reaches the caller;
	 * grade turns it into 0.
	 */
	String getValue(Response response) {
		try {
			String raw = getMathResponse(0, (StringListResponse)response).trim();
			if (raw.length() == 0) {
				return raw;
			}
			if (type == MAPLE_FORMULA_TYPE) {
				return raw;
			}
			return new MapleParser(raw).toString();
		} catch (MathQuestionException e) {
			return "";
		}
	}

    /** Get the math response, regardless of whether it's text or MathML. */
	public String getMathResponse(int index, StringListResponse answers) throws MathQuestionException {
		String response = (String)answers.getValue(index);

		// Text answers pass through unchanged; only values starting with "<math" are converted.
		if (!response.startsWith("<math")) {
			return response;
		}

		// Convert to 1D math.
		String oneD = "";
		try {
			if (type == MAPLE_FORMULA_TYPE) {
				oneD = MathMLUtil.mmlTo1D(response);
			}
			else {
				// Formula answers are converted in educational format, and the scientific-notation
				// output is then filtered.
				oneD = MathMLUtil.mmlTo1D(response, true /* Edu format. */);
				// Filter scientific notation.
				oneD = filterSciNot(oneD);
			}
	        return oneD;
		} catch (MMLParsingException e) {
			throw new MathQuestionException(e.getMessage());
		}

	}

	/**
	 * Every failure, including Maple and parsing errors, is logged and graded as 0 instead of
	 * being thrown.
	 */
	public double grade(Response response, Version version) {
		try {
			return performMapleGrading(response, version);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e);
			}
			return 0;
		}
	}

	/**
	 * A blank answer scores 0 without calling Maple. ANSWER and RESPONSE are set before the
	 * statement is prepared because preparing substitutes randomization variables, so the
	 * statement can refer to both.
	 */
	private double performMapleGrading(Response response, Version version) throws IOException, MapleSyntaxException, RandomizationException, MapleStatementParser.InvalidMapleStatement {
		String ans = getValue(response);
		if (ans.trim().length() == 0) {
			return 0;
		}
		RandomizationVariables vars = version.getRandomization();

		// set these in case the statement uses them
		String evaluatedAnswer = null;
		if (this.maple_answer != null) {
			evaluatedAnswer = evaluateMaple(this.maple_answer, version);
			vars.setValue("ANSWER", evaluatedAnswer);
		}
		vars.setValue("RESPONSE", ans);

		String statement = prepareMapleStatement(this.gradingStatement, version);

		// now, do it
		String mapleGrade = new MapleCall().execute(new MapleStatementParser().parseStatement(new String[] {statement}));

		try {
			// A numeric result is clamped to [0,1]: "1.5" gives 1, "-0.2" gives 0 and "0.5" stays
			// 0.5.
			double d = Double.parseDouble(mapleGrade);
			if (d < 0) {
				d = 0;
			} else if (d > 1) {
				d = 1;
			}
			return d;
		} catch (NumberFormatException n) {
			// Non-numeric output counts as full marks only when it ends in "true", so "false" or
			// an error message gives 0.
			return (mapleGrade.endsWith("true") ? 1.0 : 0.0);
		}
	}

	/**
	 * Builds the feedback: a table with the question and a correct or incorrect mark, then the
	 * hints, then a table with the student's answer, the correct answer and the author's comment.
	 * Whether the last two appear depends on the policies and on grade >= passingScore.
	 */
	public String commentOnResponseInHtml(Response response, double grade, Version version, Assignment.FeedbackPolicy fbPolicy) {
		String evaluatedAnswer = null;
		String resp;
		// The assignment sits inside the condition so that short-circuiting skips getValue when
		// response is null.
		boolean answerIsMathML = (response != null && (resp = (String) response.getValue(0)) != null && resp.startsWith("<math"));
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
    	// With no policy, both the correct answer and the comment are always shown.
    	if (fbPolicy == null) {
        	ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        	cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        }
        else {
	        ansPolicy = fbPolicy.getAnswerPolicy();
        	cmtPolicy = fbPolicy.getCommentPolicy();
        }

	    // Set the passing score used to decide whether the response counts as correct.
	    passingScore = ((response == null) ? 1.0 : response.getPassingScore());

		StringBuffer sb = new StringBuffer();
		sb.append("<TABLE>\n");
		sb.append("<TR>\n<TD WIDTH=\"20\"></TD>\n");
		// question
		try {
			sb.append("<TD>").append(randomizeText(question, version)).append("</TD>\n");
		}
		catch (RandomizationException e) {
			e.printStackTrace();
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
		}

		sb.append("<TD WIDTH=\"20\"></TD>\n");
	
		sb.append("<TD>").append((grade >= this.passingScore) ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>" : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" + MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>").append("</TD>");
		sb.append("</TR>\n");
		sb.append("</TABLE>");
		sb.append(getRefdHintsAsHtml(response));
		sb.append("<TABLE>\n");
		// response
		sb.append("<TR>\n");
		sb.append("<TD VALIGN=\"top\"><B>").append(MessageUtils.getMessage("MapleQuestion.YourAnswer")).append("</B></TD>\n");
		sb.append("<TD>").append(getDisplayMathResponse(0, (StringListResponse) response)).append("</TD></TD>\n");
		// answer
		if (this.maple_answer != null) {
			try {
					evaluatedAnswer = evaluateMaple(this.maple_answer, version);
					// When the student answered in MathML and the answer is plain text, the answer
					// is rendered as an image so that both display the same way.
					if (answerIsMathML && !evaluatedAnswer.startsWith("<math")) {
						evaluatedAnswer = renderCorrectAnswer(evaluatedAnswer);
					} else {
						evaluatedAnswer = filterSciNot(evaluatedAnswer);
					}
			}
				catch (Exception e) {
					// Maple, IO and other errors are shown in place of the correct answer, but a
					// randomization error aborts the whole feedback.
					if (e instanceof MapleSyntaxException) {
						MapleSyntaxException msx = (MapleSyntaxException)e;
						evaluatedAnswer = msx.getMessage();
					} else if (e instanceof IOException) {
						IOException iox = (IOException)e;
						evaluatedAnswer = iox.getMessage();
					} else if (e instanceof RandomizationException) {
						return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
					} else {
						evaluatedAnswer = e.getMessage();
					}
				}
		}//end of if( maple_answer != null)

		RandomizationVariables vars;
		try {
			vars = version.getRandomization();

			// RESPONSE and ANSWER are set here so that the comment, randomized below, can refer to
			// the student's answer or to the no-answer message.
			if (response != null)
			{
				String mapleReadyResponse = this.getValue(response);
				if (mapleReadyResponse.trim().length()>0)
				{
					vars.setValue("RESPONSE", mapleReadyResponse);
				}
				else
				{
					vars.setValue("RESPONSE", MessageUtils.getMessage("MathQuestion.NoAnswer"));
				}
			}
			if (this.maple_answer != null) {
				vars.setValue("ANSWER", this.getAnswerForFeedback(response, version));
			}
		} catch (RandomizationException e) {
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), "", e);
		}
		
		// When correct, the answer and comment appear under ALWAYS or CORRECT_RESPONSE; the else
		// branch uses ALWAYS or INCORRECT_RESPONSE instead.
		if (grade >= this.passingScore) {
			switch (ansPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					if (this.maple_answer != null) {
						sb.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MapleQuestion.CorrectAnswer")).append("</b></td>");
						sb.append("<td>");
						try {
							sb.append(randomizeText(evaluatedAnswer, version));
						}
						catch (RandomizationException e) {
							e.printStackTrace();
							return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
						}
						sb.append("</td></tr>\n");
					}
					break;
				case NEVER:
				default:
					break;
			}
			switch (cmtPolicy) {
				case ALWAYS:
				case CORRECT_RESPONSE:
					sb.append("<TR><TD><B>").append(MessageUtils.getMessage("MapleQuestion.Comment")).append("</B></TD><TD>");
					if (this.comment != null) {
						// the author's feedback comment
						try {
							sb.append(randomizeText(this.comment, version));
						}
						catch (RandomizationException e) {
							e.printStackTrace();
							return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
						}
					} else {
						sb.append(MessageUtils.getMessage("MapleQuestion.NoFeedbackWarning"));
					}
					break;
				case NEVER:
				default:
					break;
			}
		}
		else {
			switch (ansPolicy) {
				case ALWAYS:
				case INCORRECT_RESPONSE:
					if (this.maple_answer != null) {
						sb.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MapleQuestion.CorrectAnswer")).append("</b></td>");
						sb.append("<td>");
						try {
							sb.append(randomizeText(evaluatedAnswer, version));
						}
						catch (RandomizationException e) {
							e.printStackTrace();
							return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
						}
						sb.append("</td></tr>\n");
					}
					break;
				case NEVER:
				default:
					break;
			}
			switch (cmtPolicy) {
				case ALWAYS:
				case INCORRECT_RESPONSE:
					sb.append("<TR><TD><B>").append(MessageUtils.getMessage("MapleQuestion.Comment")).append("</B></TD><TD>");
					if (this.comment != null) {
						// the author's feedback comment
						try {
							sb.append(randomizeText(this.comment, version));
						}
						catch (RandomizationException e) {
							e.printStackTrace();
							return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"), sb.toString(), e);
						}
					} else {
						sb.append(MessageUtils.getMessage("MapleQuestion.NoFeedbackWarning"));
					}
					break;
				case NEVER:
				default:
					break;
			}
		}
		// Closes the comment cell and row opened by either comment case.
		sb.append("</TD></TR>\n");
		sb.append("</TABLE>");

		return sb.toString();
	}

    /** Render the String of "raw" MathML as an image giving a picture of the string. */
	private String renderCorrectAnswer(String s){
		// Used only for feedback when the student's answer was MathML.
		GraphicRenderer mathRenderer = GraphicRenderer.getInstance();
		return mathRenderer.renderDotM(s);
	}

	/**
	 * Evaluates the author's Maple answer, turning IO and Maple syntax errors into localized
	 * messages and an invalid statement into its own message. RandomizationException still reaches
	 * the caller. With no answer defined, a not-defined message is returned.
	 */
	public String getAnswerForFeedback(Response response, Version version) throws RandomizationException {
		if (this.maple_answer != null) {
			try {
				return evaluateMaple(this.maple_answer, version);
			}
			catch (IOException iox) {
				return MessageUtils.getMessage("MapleQuestion.ErrorAccessingMapleLibrary");
			}
			catch (MapleSyntaxException mx) {
				return MessageUtils.getMessage("MapleQuestion.MapleSyntaxError");
			}
			catch (MapleStatementParser.InvalidMapleStatement ims) {
				return ims.getMessage();
			}
		}
		else {
			return MessageUtils.getMessage("MapleQuestion.CorrectAnswerNotDefined");
		}
	}

	/**
	 * The question id is not used; this delegates to the two-argument form.
	 */
	public String getAnswerForFeedback(Response response, Version version, String questionId) throws RandomizationException {
		return getAnswerForFeedback(response, version);
	}


	public String getResponseForFeedback(Response response, Version version) throws RandomizationException {
		return getDisplayMathResponse(0, (StringListResponse) response);
	}

	/**
	 * The question id and attempt are not used.
	 */
	public String getResponseForFeedback(Response response, Version version, String questionId, int attempt) throws RandomizationException {
		return getResponseForFeedback(response, version);
	}


	/* QE methods */
	public String poseInlineHtml(String id, Response prev, Version version, HttpServletRequest request, boolean disable) throws RandomizationException {
		StringBuffer sb = new StringBuffer();
		try {
			insertEntryField(sb, id, 0, 1, (StringListResponse) prev, 1, request, this.type, disable, version);
			sb.append("&nbsp;");
			// no plot in view mode
			if (!disable) {
				String name = "ans." + id + "." + 0;
				appendPlotLink(sb, name, 1, request);
			}
			return sb.toString();
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.QuestionError"), sb.toString(), e);
		}
	}

    /**
     * Optionally puts the randomized question text first, then an optional correct or incorrect
     * indicator named after the answer field, then either the previous answer as read-only text or
     * an editable field with a plot button, and finally the correct answer when requested.
     */
    public String poseInlineHtmlForQE(String id, Response prev, Version version, HttpServletRequest request, boolean disable,
                                      boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText) throws RandomizationException {
        StringBuffer qu = renderQuestionText(version, renderQuestionText);

	    StringBuffer sb = new StringBuffer();
		try {
            if (showIndicators) {
                // correct/incorrect indicator
                String imageFieldName = "ans." + id + "." + 0;
                if (correct) {
                    sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">&nbsp;");
                } else {
                    sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">&nbsp;");
                }
            }
			// The read-only view is used when disabled, or when correct and feedback is shown;
			// correct=false with disable=false always gives the editable field.
			if ((correct && (showIndicators || showAnswer)) || disable) {
			    // correct, disabled input is shown, except when review is off
				String valueToShow = "";
				if (prev != null && !prev.isEmpty()) {
                    if (!correct) {
                        valueToShow = "<span class=\"mghIncorrectAnswer\">" + escapeAttribute(prev.getValues()) + "</span>";
                    } else {
                        valueToShow = escapeAttribute(prev.getValues());
                    }
				} else {
					// unattempted
					valueToShow = "<input type=\"text\" class=\"mpl_field error\" disabled=\"disabled\">";
				}
				sb.append(valueToShow);
				// When the read-only view is shown but the field is still enabled, a hidden text
				// field is written so that the response is submitted again.
				if (!disable) {
					// keep the hidden entry field in the page so the response is still submitted
					sb.append("<div class=\"hidden\">");
					insertTextEntryField(sb, id, 0, 1, (StringListResponse) prev, 20, disable);
					sb.append("</div>");
				}
			} else {
				// incorrect, enabled input is shown, or review is off
				insertEntryField(sb, id, 0, 1, (StringListResponse) prev, 1, request, this.type, disable, version);
				sb.append("&nbsp;");
				// no plot in view mode
				if (!disable) {
					String name = "ans." + id + "." + 0;
					appendPlotLink(sb, name, 1, request);
				}
			}

            if (showAnswer) {
                String ca = this.showCorrectAnswer(prev, version);
                // Randomize the correct answer
                ca = randomizeText(ca, version);
                sb.append(ca);
            }

            return qu.append(sb.toString()).toString();
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.QuestionError"), sb.toString(), e);
		}
	}

    /**
     * Returns an empty buffer when the text is not wanted, so callers can append to it either way.
     */
    private StringBuffer renderQuestionText(Version version, boolean renderQuestionText) throws RandomizationException {
        StringBuffer qu = new StringBuffer();
        if (renderQuestionText) {
            qu.append(randomizeText(question, version));
            qu.append("<br>\n");
        }
        return qu;
    }

    /**
     * Parse the maple statement and
     * replace all the randomization variables and field references as
     * needed for an individual version.
     *
     * @param expression the maple statement to prepare
     * @param version the version for which this part is being evaluated.
     * @return a string that represents a randomized maple statement
     */
    @Override
    protected String prepareMapleStatement(String expression, Version version) throws RandomizationException, MapleStatementParser.InvalidMapleStatement {
        String maple = super.prepareMapleStatement(expression, version);

        // Formula statements get a prefix that binds e to exp(1) and protects it, so e means
        // Euler's number and cannot be reassigned; a statement S becomes "e := exp(1) :
        // protect('e') : S". Maple-syntax statements are left unchanged.
        maple = (type == MAPLE_FORMULA_TYPE ? "" : "e := exp(1) : protect('e') : ") + maple;
		return maple;
	}

	public String poseStaticInlineHtml(Version version) throws RandomizationException {
		// A static page shows only a blank line to write the answer on.
		return "__________";
	}

    // Implement QuestionEngineInterface abstract methods.
    public String[] getAnswer() {
        // A one-element array that may hold null, so getSize returns 1.
        return new String[] {maple_answer};

    }
    public int getSize() { return getAnswer().length;}

    public int getNumberOfAttempts(int attemptNumberFromPolicy) {
        // The policy's attempt count is used unchanged.
        return attemptNumberFromPolicy;
    }

   /**
    * Wraps the feedback answer, or its error or not-defined message, in a span with a fixed
    * English label.
    */
   public String showCorrectAnswer(Response response, Version version) throws RandomizationException {
           String ans = getAnswerForFeedback(response, version);
           ans = "<span class=\"mghCorrectAnswer\">&nbsp;Correct answer:&nbsp;" + ans + "</span>";
           return ans;
	}
}
