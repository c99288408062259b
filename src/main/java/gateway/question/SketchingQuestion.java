/*
 * Defines a question in which the student sketches on a graph shown by a Java applet, with grading
 * delegated to a separate sketching grader. Settings come in either from a parsed XML element
 * through readElementsFrom or as tag/value pairs through init. isComplete then checks the required
 * answer and example, passes them to the grader and splits the axes string into the four applet
 * bounds. The posing and feedback methods wrap the applet in HTML tables. writeElementsTo and
 * writeFieldsTo copy settings back out, but they take example and answer from the grader
 * parameters and answer list that isComplete sets, so they depend on isComplete having run
 * successfully first.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;

import gateway.Assignment;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.axes.Axes;
import gateway.response.Response;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SketchingQuestion extends AbstractAppletQuestion {

    private static final long serialVersionUID = 1L;

    private String question;
    private String answer;
    /**
     * Two space-separated "min,max" ranges, x first then y; isComplete splits this default into
     * xMin -10, xMax 10, yMin -10, yMax 10.
     */
    private String axes = "-10,10 -10,10";
    private String gridlines;
    private String example;
    
    /**
     * Stays true unless an axes "labeled" value is supplied.
     */
    private boolean labeled = true;

    /**
     * Fixes the applet class, the code base under the server URL's "modules/" path, the two jars
     * and a 250 by 250 size, which readElementsFrom or init may later override.
     */
    SketchingQuestion() {
        setApplet("applets.sketching.Sketching");

        setCodeBase(GatewayService.getServerURL() + "modules/");
        setArchive("applets.jar,sketching.jar");

        setWidth(250);
        setHeight(250);

        // An InitException here is swallowed, so construction never fails because of the grader.
        try {
            setGrader("gateway.question.grader.Sketching");
        } catch (InitException e) {
            // Ok to ignore.
        }
    }

    /**
     * Each optional value that trimNullifyEmpty reports as null leaves the current setting in
     * place, so a blank width, height or axes keeps the constructor or field default.
     */
    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);

        question = trimNullifyEmpty(ques.text);

        if (ques.answer != null) {
            answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
        }

        example = trimNullifyEmpty(ques.example);

        if (trimNullifyEmpty(ques.width) != null) {
            // Passes the trimmed text to the String overload of setWidth, whereas init parses an
            // int first.
            setWidth(ques.width.trim());
        }

        if (trimNullifyEmpty(ques.height) != null) {
            setHeight(ques.height.trim());
        }

        if (ques.axes != null) {
            if (trimNullifyEmpty(ques.axes.getText()) != null) {
                axes = ques.axes.getText().trim();
            }
            if (trimNullifyEmpty(ques.axes.getLabeled()) != null) {
                // Any text other than "true", ignoring case, turns labels off.
                labeled = ques.axes.getLabeled().trim().equalsIgnoreCase("true");
            }
        }

        gridlines = trimNullifyEmpty(ques.gridlines);
    }

    /**
     * fields[0] is the tag and fields[1], when present, a sub-tag; tags not handled here go to the
     * parent. A blank question becomes null, but answer and example are stored trimmed, so an
     * empty value stays "" rather than null.
     */
    public void init(String[] fields, String value) throws InitException {
        String tag = fields[0];

        if (tag.equals("question")) {
            question = (value.trim().length() > 0) ? value : null;
        } else if (tag.equals("answer")) {
            answer = value.trim();
        } else if (tag.equals("example")) {
            example = value.trim();
        } else if (tag.equals("width")) {
            // Integer.parseInt throws NumberFormatException for non-numeric text such as "250px".
            setWidth(Integer.parseInt(value.trim()));
        } else if (tag.equals("height")) {
            setHeight(Integer.parseInt(value.trim()));
        } else if (tag.equals("axes")) {
            // With a sub-tag only "labeled" is acted on, compared case-sensitively and untrimmed,
            // so " true" turns labels off; without a sub-tag the whole value replaces the axes
            // string.
            if (fields.length > 1) {
                if (fields[1].equals("labeled")) {
                    labeled = value.equals("true");
                }
            } else {
                axes = value.trim();
            }
        } else if (tag.equals("gridlines")) {
            gridlines = value.trim();
        } else {
            super.init(fields, value);
        }
    }

    /**
     * Order matters: required fields are checked first, then grader parameters, then axes, then
     * the parent check, and any failure returns early with a message in incompleteMsg.
     */
    protected boolean isComplete() {
        boolean complete;

        // these fields are optional:
        // question

        resetIncompleteMsg();

        if (answer == null) {
            incompleteMsg.append(MessageUtils.getMessage("SketchingQuestion.AnswerFieldUnset")).append("\n");
        }

        if (example == null) {
            incompleteMsg.append(MessageUtils.getMessage("SketchingQuestion.ExampleFiledUnset")).append("\n");
        }

        // Complete only if neither required-field message was appended.
        complete = (incompleteMsg.length() == 0);
        // parent's isComplete and isAlgorithmic are called later
        if (!complete) {
            // Returning here leaves grader and applet parameters unset for this question.
            return setQuestionOK(complete);
        }

        // grader init:
        try {
            setGraderParameter("example", example);
            setGraderParameter("answer", answer);
            // A non-algorithmic question tells the grader its answer is static, "true"; an
            // algorithmic one sends "false".
            setGraderParameter("static-answer", isAlgorithmic() ? "false" : "true");
            setAnswer(answer);
        } catch (Exception e) {
            incompleteMsg.append(e.getMessage());
            return setQuestionOK(false);
        }

        // Split the axes into the four applet bounds
        try {
            // Splits on both spaces and commas, so "-5,5 0,20" gives xMin -5, xMax 5, yMin 0, yMax
            // 20. With fewer than four tokens nextToken throws and the axes are reported as badly
            // formatted; tokens after the fourth are ignored.
            StringTokenizer stz = new StringTokenizer(axes, " ,");
            setAppletParameter("xMin", stz.nextToken());
            setAppletParameter("xMax", stz.nextToken());
            setAppletParameter("yMin", stz.nextToken());
            setAppletParameter("yMax", stz.nextToken());
        } catch (NoSuchElementException e) {
            incompleteMsg.append(MessageUtils.getMessage("SketchingQuestion.BadAxesFormat"));
            return setQuestionOK(false);
        }

        // set applet params
        if (gridlines != null) {
            setAppletParameter("gridlines", gridlines);
        }

        // Sent on every successful pass, unlike gridlines, which is sent only when set.
        setAppletParameter("labeled", (labeled ? "true" : "false"));

        // check optional stuff: parent's isComplete()
        complete = super.isComplete();

        // At this point the outcome rests on the parent's check.
        return setQuestionOK(complete);

    }

    /**
     * Only the question text goes through randomizeText for version v. The two links call
     * deleteActiveNode and deleteAllNodes on the applet named "ans.<id>.0.sro", so for id "q3"
     * they address "ans.q3.0.sro". Any exception while building yields the error report instead of
     * partial HTML.
     */
    public String poseInHtml(String id, Response prev, Version v, HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        try {
            if (question != null) {
                sb.append("<P>")
                        .append(randomizeText(question, v))
                        .append("</P>");
            }

            sb.append("<TABLE ALIGN=\"center\">\n <TR>\n  <TD>\n");
            sb.append(renderQuestionApplet(prev, id));
            sb.append("  </TD>\n </TR>\n");

            sb.append(" <TR>\n  <TD ALIGN=\"right\">\n");

            sb.append("<A HREF=\"javascript:document.applets['ans.")
                    .append(id)
                    .append(".0.sro'].deleteActiveNode()\">")
                    .append(MessageUtils.getMessage("SketchingQuestion.DeleteSelected"))
                    .append("</A>");

            sb.append(" | ");

            sb.append("<A HREF=\"javascript:document.applets['ans.")
                    .append(id)
                    .append(".0.sro'].deleteAllNodes()\">")
                    .append(MessageUtils.getMessage("SketchingQuestion.Clear"))
                    .append("</A>");

            sb.append("  </TD>\n");
            sb.append(" </TR>\n");

            sb.append("</TABLE>\n");

            return sb.toString();

        } catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("SketchingQuestion.CommentError"), "", e);
        }
    }

    /**
     * Unlike poseInHtml, the whole assembled HTML, applet markup included, is randomized at the
     * end.
     */
    public String poseInStaticHtml(Version v) {
        StringBuffer sb = new StringBuffer();
        if (question != null) {
            sb.append("<P>")
                    .append(question)
                    .append("</P>");
        }

        sb.append("<TABLE>\n <TR>\n  <TD>\n");
        sb.append(renderStaticQuestionApplet(null));
        sb.append("  </TD>\n </TR>\n</TABLE>\n");

        try {
            return randomizeText(sb.toString(), v);
        } catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("SketchingQuestion.CommentError"), "", e);
        }
    }

    /**
     * A null feedback policy shows both the correct answer and the comment in every case.
     */
    public String commentOnResponseInHtml(Response r, double score, Version v, Assignment.FeedbackPolicy fbPolicy) {
        StringBuffer sb = new StringBuffer();
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;

        if (fbPolicy == null) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        } else {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }

        if (question != null) {
            sb.append("<P>")
                    .append(question)
                    .append("</P>");
        }

        // Sets the inherited passingScore; with no response the pass mark is 1.
        passingScore = (r == null) ? 1 : r.getPassingScore();
        sb.append(getRefdHintsAsHtml(r));

        sb.append("<table><tr><td>");
        // Correct when the score reaches the pass mark, so any lower score is shown as
        // incorrect.
        sb.append((score >= passingScore)
                ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>"
                : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>" + MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>");
        sb.append("</td></tr></table>");

        // On a correct score the correct answer appears beside the student's sketch only under
        // ALWAYS or CORRECT_RESPONSE; other policies show just the student's sketch.
        if (score >= passingScore) {
            switch (ansPolicy) {
                case ALWAYS:
                case CORRECT_RESPONSE:
                    sb.append("<TABLE>");
                    sb.append("<TR><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.YourAnswer"))
                            .append("</TH><TH></TH><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.CorrectAnswer"))
                            .append("</TH></TR>");

                    sb.append("<TR><TD>");
                    // Passing the response renders the student's sketch, while the call with the
                    // version renders the correct answer.
                    sb.append(renderFeedbackApplet(r));
                    sb.append("</TD>");

                    sb.append("<TD WIDTH=\"20\"></TD>");

                    // Display the correct answer
                    sb.append("<TD>");
                    sb.append(renderFeedbackApplet(v));
                    sb.append("</TD>");
                    sb.append("</TR></TABLE>");
                    break;

                default:
                    sb.append("<TABLE>");
                    sb.append("<TR><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.YourAnswer"))
                            .append("</TH></TR>");

                    sb.append("<TR><TD>");
                    sb.append(renderFeedbackApplet(r));
                    sb.append("</TD></TR></TABLE>");
                    break;
            }
            // Additional hints/comments
            switch (cmtPolicy) {
                case ALWAYS:
                case CORRECT_RESPONSE:
                    if (comment != null) {
                        sb.append("<p>");
                        sb.append(comment);
                        sb.append("</p>");
                    }
                    break;
                default: // do nothing!
                    break;
            }
        } else {
            // Mirrors the correct branch, but keyed on INCORRECT_RESPONSE instead.
            switch (ansPolicy) {
                case ALWAYS:
                case INCORRECT_RESPONSE:
                    sb.append("<TABLE>");
                    sb.append("<TR><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.YourAnswer"))
                            .append("</TH><TH></TH><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.CorrectAnswer"))
                            .append("</TH></TR>");

                    sb.append("<TR><TD>");
                    sb.append(renderFeedbackApplet(r));
                    sb.append("</TD>");

                    sb.append("<TD WIDTH=\"20\"></TD>");

                    // Display the correct answer
                    sb.append("<TD>");
                    sb.append(renderFeedbackApplet(v));
                    sb.append("</TD>");
                    sb.append("</TR></TABLE>");
                    break;
                default:
                    sb.append("<TABLE>");
                    sb.append("<TR><TH>")
                            .append(MessageUtils.getMessage("SketchingQuestion.YourAnswer"))
                            .append("</TH></TR>");

                    sb.append("<TR><TD>");
                    sb.append(renderFeedbackApplet(r));
                    sb.append("</TD></TR></TABLE>");
                    break;
            }
            // Additional hints/comments
            switch (cmtPolicy) {
                case ALWAYS:
                case INCORRECT_RESPONSE:
                    if (comment != null) {
                        sb.append("<p>");
                        sb.append(comment);
                        sb.append("</p>");
                    }
                    break;
                default: // do nothing!
                    break;
            }
        }

        // Randomizes the full feedback, so the question and comment text vary with the version
        // too.
        try {
            return randomizeText(sb.toString(), v);
        } catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("SketchingQuestion.CommentError"), "", e);
        }
    }

    /**
     * getAnswer()[0] needs at least one answer, which isComplete provides through setAnswer.
     */
    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);

        ques.text = trimEmptifyNull(question);
        ques.example = getGraderParameter("example");
        ques.answer = new Answer(getAnswer()[0]);
        ques.axes = new Axes(axes, labeled ? "true" : "false");
        ques.gridlines = gridlines;
        ques.width = "" + getWidth();
        ques.height = "" + getHeight();
    }

    /**
     * Keys match the tags init accepts; question and gridlines are left out when null, while
     * example and answer come from the grader state rather than the fields.
     */
    void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);

        if (question != null) {
            t.put("question", question);
        }
        t.put("example", getGraderParameter("example"));
        t.put("answer", getAnswer()[0]);
        t.put("axes", axes);
        if (gridlines != null) {
            t.put("gridlines", gridlines);
        }

        t.put("axes.labeled", (labeled) ? "true" : "false");
    }

}// SketchingQuestion
