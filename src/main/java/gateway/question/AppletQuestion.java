/*
 * Converts an applet-based question between its XML form (Ques), a dotted key/value initialization
 * form, and HTML for posing it and giving feedback. readElementsFrom and init fill the same state:
 * question text, grader class and parameters, answer, applet location, size, parameters, plugin
 * flag and archive. writeElementsTo and writeFieldsTo write that state back out in the same two
 * forms. Both loaders end by marking the question human-gradable exactly when no grader is set.
 * The HTML methods wrap rendered applet markup in tables, pass text through randomizeText, and
 * fall back to reportRandomizationError when randomization fails.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.grader.Grader;
import gateway.question.xml.question.param.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps only the question text as its own field; grader, answer, applet and parameter state are
 * reached through inherited getters and setters.
 */
class AppletQuestion extends AbstractAppletQuestion implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
     * The "question" attribute stores the question text.
     */
    String	question;

    /**
     * Produce an object describing the mathematical question from its
     * properties, which have been saved in <CODE>ques</CODE>.
     * @param    ques A <CODE>Ques</CODE> object describing the question
     */

    public void readElementsFrom(Ques ques) throws InitException {
      	super.readElementsFrom(ques);
        // The question text, like every other field below, goes through trimNullifyEmpty.
        question =  trimNullifyEmpty(ques.text);
        // A missing grader element leaves the grader unset, which makes the question
        // human-gradable at the end of this method.
        if(ques.grader != null) {
            setGrader(trimNullifyEmpty(ques.grader.getGraderClass()));

            // add grader params, if any
            Vector<Param> graderParams = ques.grader.getGraderParams();
            if(graderParams != null) {
                // Any failure while adding a grader parameter is rethrown as InitException
                // carrying only the original message, so the cause's type and stack trace are not
                // kept.
                try {
                    for(int i = 0; i < graderParams.size(); i++) {
                        Param p = graderParams.get(i);
                        setGraderParameter(
                                trimNullifyEmpty(p.getName()),
                                trimNullifyEmpty(p.getValue()));
                    }
                } catch(Exception e) {
                    throw new InitException(e.getMessage());
                }
            }
        }
        if (ques.answer != null) {
            setAnswer(trimNullifyEmpty(ques.answer.getRegularAnswer()));
        }
        // The helper's result serves only as a presence test; the stored value is the raw
        // attribute, trimmed directly.
        if(trimNullifyEmpty(ques.applet)!=null)
            setApplet(ques.applet.trim());
        if(trimNullifyEmpty(ques.codebase)!=null)
            setCodeBase(ques.codebase.trim());

        // Width and height must both be present and numeric: a missing or non-numeric value such
        // as "abc" makes Integer.parseInt throw, and that becomes an InitException.
        try {
            this.setWidth(Integer.parseInt(trimNullifyEmpty(ques.width)));
            this.setHeight(Integer.parseInt(trimNullifyEmpty(ques.height)));
        } catch (Exception e) {
            throw new InitException(e.getMessage());
        }
        // add params, if any
        if(ques.params != null) {
            try {
                for(int i = 0; i < ques.params.size(); i++) {
                    Param p = ques.params.get(i);
                    setAppletParameter(
                            trimNullifyEmpty(p.getName()),
                            trimNullifyEmpty(p.getValue()));
                }
            } catch(Exception e) {
                throw new InitException (e.getMessage());
            }
        }
        // Matching ignores case here, so "TRUE" enables the plugin; an absent attribute gives
        // false because equalsIgnoreCase(null) returns false.
        setJavaPlugin("true".equalsIgnoreCase(
                trimNullifyEmpty(ques.plugin)));
        if((trimNullifyEmpty(ques.archive))!=null)
            setArchive(ques.archive.trim());
        // Any question without a grader has to be graded by a person.
        setHumanGradable(this.getGrader()==null);
    }

    /**
     * Initialize an instance of this question with the specified
     * parameter.
     * @param   fields  An array of tokens forming all but the final part of the
     *	initialization phrase.
     * @param   value   The value assigned in the initialization phrase
     */
    public void init(String[] fields, String value) throws InitException {

    	// fields[0] selects the property; the grader tag also reads fields[1], acting only on
    	// "class" or "param" and ignoring any other second token.
    	String tag = fields[0];
    	if ( tag.equals( "question" ) ) {
    		// A blank value clears the text to null; a non-blank value is stored untrimmed, unlike
    		// every other tag in this method.
    		question = (value.trim().length() > 0) ? value : null;
    	} else if ( tag.equals( "grader" ) ) {
    		// see if we're dealing with the grader class,
        	// or a grader parameter
            if("class".equals(fields[1])) {
            	setGrader(value.trim());
            } else if("param".equals(fields[1])) {
                // For the key "grader.param.tol.x", fields are {"grader","param","tol","x"} and
                // the parameter name becomes "tol.x".
                setGraderParameter(joinFieldsAfter(fields, 2), value);
            }
    	} else if ( tag.equals( "answer" ) ) {
    		setAnswer(value.trim());
    	} else if ( tag.equals( "applet" ) ) {
    		setApplet(value.trim());
    	} else if ( tag.equals( "codebase" ) ) {
    		setCodeBase(value.trim());
    	} else if ( tag.equals( "width" ) ) {
    		// Unlike readElementsFrom, a bad number here propagates as an unchecked
    		// NumberFormatException rather than an InitException.
    		setWidth(Integer.parseInt(value.trim()));
     	} else if ( tag.equals( "height" ) ) {
    		setHeight(Integer.parseInt(value.trim()));
    	} else if ( tag.equals( "param" ) ) {
            setAppletParameter(joinFieldsAfter(fields, 1), value);
    	} else if ( tag.equals( "plugin" ) ) {
    		// Comparison is case-sensitive here, so only lowercase "true" enables the plugin.
    		setJavaPlugin("true".equals(value.trim()));
    	} else if ( tag.equals( "archive" ) ) {
    		setArchive(value.trim());
    	} else {
    		// Unrecognised tags go to the parent, which handles the fields shared by all question
    		// types.
    		super.init(fields,value);
    	}
        // Recomputed after every single property, so one "grader.class" entry turns human grading
        // off.
        setHumanGradable(this.getGrader()==null);
    }

    /**
     * Rejoins the tokens from start onward with dots, e.g. {"param","a","b"} with start 1 gives
     * "a.b"; a start at or past the end gives an empty string.
     */
    private String joinFieldsAfter(String[] fields, int start) {
        StringBuffer sb = new StringBuffer(64);
        for(int i = start; i < fields.length; i++) {
            if(i > start) {
                sb.append(".");
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }
    /**
     * Writes as many  of this question's attributes as possible
     * to <CODE>ques</CODE>
     * @param   ques   The object in which to write this question's
     *	information.
     */
    public void writeElementsTo(gateway.question.xml.question.Ques ques) {
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);
        // Only the first answer is written; any further answers are not carried into the XML.
        ques.answer = new gateway.question.xml.question.answer.Answer(getAnswer()[0]);
        ques.applet = getApplet();
        ques.archive = getArchive();
        ques.codebase = getCodeBase();
        ques.width = ""+getWidth();
        ques.height = ""+getHeight();
        ques.plugin = isJavaPlugin() ? "true" : "false";

        // build up list of params
        ArrayList<Param> al = new ArrayList<Param>();
        for(Enumeration appletParams = getAppletParameters(); appletParams.hasMoreElements(); ) {
            String k = (String)appletParams.nextElement();
            String v = getAppletParameter(k);
            al.add(new Param(k, v));
        }
        // When there are no applet parameters, ques.params is left as it was rather than set to an
        // empty vector.
        if(al.size() > 0) {
            ques.params = new Vector<Param>(al);
        }

        // add the class name
        if(getGrader() != null) {
            // The grader is recorded by the runtime class name of the grader object, the same kind
            // of name readElementsFrom passes to setGrader.
            String graderClass = getGrader().getClass().getName();
            ques.grader = new Grader("Applet", graderClass);
        }

        // add any grader params in a similar, temporary ArrayList
        al = new ArrayList<Param>();
        for(Enumeration graderParams = getGraderParameters(); graderParams.hasMoreElements(); ) {
            String k = (String)graderParams.nextElement();
            String v = getGraderParameter(k);
            al.add(new Param(k, v));
        }
        // Grader parameters are dropped when there is no grader element to attach them to.
        if(al.size() > 0 && ques.grader != null) {
            ques.grader.setGraderParams(new Vector<Param>(al));
        }
    }

    /**
     * Writes properties of the form "a.b.c.selected = &lt;value&gt; to
     * <CODE>t</CODE>.
     *
     * @param t A <CODE>Hashtable</CODE> containing String objects in sets of
     * 		two: every second string represents a piece of data to associate
     *		with a question parameter.
     */
    void writeFieldsTo (Hashtable t) {

        super.writeFieldsTo(t);

        // Keys mirror the tags init accepts, so the table can be fed back through init: parameter
        // "a.b" is written as "param.a.b" and init rejoins it to "a.b".
        t.put("question", question);
        t.put("answer", getAnswer()[0]);
        if(getGrader() != null)
            t.put("grader.class", getGrader().getClass().getName());
        t.put("applet", getApplet());
        t.put("width", ""+getWidth());
        t.put("height", ""+getHeight());
        t.put("plugin", isJavaPlugin() ? "true" : "false");
        for(Enumeration appletParams = getAppletParameters(); appletParams.hasMoreElements(); ) {
            String k = (String)appletParams.nextElement();
            String v = getAppletParameter(k);
            t.put("param." + k, v);
        }
        for(Enumeration graderParams = getGraderParameters(); graderParams.hasMoreElements(); ) {
            String k = (String)graderParams.nextElement();
            String v = getGraderParameter(k);
            t.put("grader.param." + k, v);
        }
        // Archive and codebase are written only when set, so init receives them only if they were
        // present.
        if(this.getArchive()!=null)
            t.put("archive",getArchive());
        if(this.getCodeBase()!=null)
            t.put("codebase",getCodeBase());
    }

    /**
     * Indicate whether a question is complete
     * @return A boolean, with <B>true</B> meaning the question is complete,
     *	and false meaning it is not.
     */
    protected boolean isComplete() {
        // Clearing first keeps messages from an earlier check from piling up in incompleteMsg.
        resetIncompleteMsg();
    	if ( question == null ) {
            incompleteMsg.append( MessageUtils.getMessage("AppletQuestion.MissingQuestionText")+"<BR>" );
    		return setQuestionOK(false);
    	}
    	// Parent checks run only once the question text is known to be present.
    	return super.isComplete();
    }

    public String toString() {
        return question;
    }

    public String poseInHtml (String id, gateway.response.Response prev,
                              Version v, HttpServletRequest request) {

        // Output begins with the response-type tag for this id, ahead of the question body.
        StringBuffer sb = new StringBuffer(this.getResponseTypeTag(id));
        try {
            // randomizeText runs before anything is appended, so on failure the error report
            // receives only the tag; only the question text is randomized, not the applet markup.
            sb.append(randomizeText(question, v)).append("<p>").
               append("<div align=\"center\">").append("<table border=\"1\">").
               append("<tr><td>").append(renderQuestionApplet(prev, id)).
               append("</td></tr></table>").append("</div>").append("</p>");
        } catch (RandomizationException e) {
            return reportRandomizationError(
                        MessageUtils.getMessage("AppletQuestion.Question"),
                        sb.toString(), e);
        }
        return sb.toString();
    }

    public String poseInStaticHtml (Version v) {
        StringBuffer sb = new StringBuffer();
        sb.append(question).append("<p>").append("<div align=\"center\">").
        append("<table border=\"1\">").append("<tr><td>").
        append(renderStaticQuestionApplet(null)).
        append("</td></tr></table>").append("</div>").
        append("</p>");
        try {
            // Here the whole assembled page, applet markup included, goes through randomization,
            // unlike poseInHtml.
            return randomizeText(sb.toString(), v);
        } catch (RandomizationException e) {
            return reportRandomizationError(
                        MessageUtils.getMessage("AppletQuestion.Question"),
                        sb.toString(), e);
        }
    }

    public String getFormatErrors (gateway.response.Response r,
                                   Version v) {
        return null; // applet responses are not format-checked
    }

    public String commentOnResponseInHtml (gateway.response.Response r,
                                           double grade,
                                           Version v,
                                           Assignment.FeedbackPolicy fbPolicy) {
        StringBuffer sb = new StringBuffer();
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;

        // With no policy given, both the correct answer and the comment are always shown.
        if ( fbPolicy == null ) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        } else {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }

        // passingScore is a shared field set on every call; a null response means a passing score
        // of 1.0, so a grade of 0.8 counts as incorrect.
        passingScore = ( r == null )? 1.0 : r.getPassingScore();

        sb.append("<table><tr><td>");
        // A grade equal to the passing score counts as correct, e.g. 0.6 against 0.6.
        sb.append((( grade >= passingScore )? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>"+MessageUtils.getMessage("Button.Correct.Label")+"</font></b></div>" : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>"+MessageUtils.getMessage("Button.Incorrect.Label")+"</font></b></div>"));
        sb.append("</td></tr></table>");

        // The learner's own response is rendered from r; the correct response further down is
        // rendered from the version v.
        sb.append("<table border=\"1\">")
          .append("<tr><td>")
          .append(renderFeedbackApplet(r))
          .append("</td></tr>")
          .append("<tr align=\"center\" bgcolor=\"#cccccc\"><td><b>")
          .append(MessageUtils.getMessage("AppletQuestion.YourResponse"))
          .append("</b></td></tr>")
          .append("</table>");
        sb.append("<p>");
        sb.append("<table border=\"1\">")
          .append("<tr><td>");

        // The answer policy decides whether the correct-answer applet appears and the comment
        // policy whether the comment appears, each matched against the outcome: ALWAYS or the
        // outcome-specific value shows it, any other value adds nothing.
        if ( grade >= passingScore ) {
            switch ( ansPolicy ) {
                case ALWAYS:
                case CORRECT_RESPONSE: {
                    sb.append(renderFeedbackApplet(v))
                      .append("</td></tr>")
                      .append("<tr align=\"center\" bgcolor=\"#cccccc\"><td><b>")
                      .append(MessageUtils.getMessage("AppletQuestion.CorrectResponse"))
                      .append("</b></td></tr>");
                    break;
                }default: {
                }
            }
            switch ( cmtPolicy ) {
                case ALWAYS:
                case CORRECT_RESPONSE: {
                    if (comment != null) {
                        sb.append("<p>");
                        sb.append(comment);
                        sb.append("</p>");
                    }
                    break;
                }default: {
                }
            }
        } else {
            switch ( ansPolicy ) {
                case ALWAYS:
                case INCORRECT_RESPONSE: {
                    sb.append(renderFeedbackApplet(v))
                      .append("</td></tr>")
                      .append("<tr align=\"center\" bgcolor=\"#cccccc\"><td><b>")
                      .append(MessageUtils.getMessage("AppletQuestion.CorrectResponse"))
                      .append("</b></td></tr>");
                    break;
                }default: {
                }
            }
            switch ( cmtPolicy ) {
                case ALWAYS:
                case INCORRECT_RESPONSE: {
                    if (comment != null) {
                        sb.append("<p>");
                        sb.append(comment);
                        sb.append("</p>");
                    }
                    break;
                }default: {
                }
            }
        }
        // Hints are appended whatever the feedback policies say.
        sb.append(getRefdHintsAsHtml(r));
        sb.append("</table>");

        try {
            // The finished feedback is randomized as a whole; on failure the unrandomized HTML
            // goes to the error report.
            return randomizeText(sb.toString(), v);
        } catch (RandomizationException e) {
            return reportRandomizationError(
                        MessageUtils.getMessage("AppletQuestion.Comment"),
                        sb.toString(), e);
        }
    }

    /**
     * Builds a red italic notice naming the field; the message block in <pre> is added only when a
     * message is given.
     */
    private String syntaxErrorIn(String fieldName, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\n<font color=red>\n<i>\n");
        sb.append(MessageUtils.getMessage("AppletQuestion.SyntaxError",new Object[]{fieldName}));
        if ( message != null ) {
            sb.append(MessageUtils.getMessage("AppletQuestion.ErrorDescription")).append("\n");
            sb.append("</i><br><pre>    ").append(message).append("</pre>\n");
        }
        sb.append("</font>\n\n");
    	return sb.toString();
    }
}
