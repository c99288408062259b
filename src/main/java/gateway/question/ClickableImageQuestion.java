/*
 * Grades a question in which the student clicks a point on an image, and the grade depends on
 * whether that point lies inside the designated correct polygon. Regions are loaded from a parsed
 * question element or from tag/value pairs. Each region is kept at the same index in two parallel
 * vectors: as a normalized coordinate string for applet parameters, and as a Polygon for hit
 * testing. poseInHtml emits a select-mode applet with the regions shuffled. grade and
 * commentOnResponseInHtml parse the stored "x,y" response, find the first polygon that contains
 * it, and compare that index with the randomized one-based answer. writeElementsTo and
 * writeFieldsTo serialize the same state back out.
 */
package gateway.question;

import com.tallezo.velrenor.application.Constants;
import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.region.Region;
import gateway.response.Response;
import gateway.response.StoredResponse;
import gateway.util.ResourceLocator;

import java.awt.Polygon;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import server.Server;

/**
 * Region order matters: the stored index of each region, not its shuffled display position, is
 * what the answer number refers to.
 */
class ClickableImageQuestion extends Question {
    private static final long serialVersionUID = 1L;
    /**
     * Holds normalized "x1,y1,x2,y2,..." strings in the same order as regionArrays. A region given
     * as two points is stored as four corners. Slots stay null when init grows the vectors before
     * every region arrives.
     */
    protected Vector<String> regionStrings = new Vector<>();
    protected Vector<Polygon> regionArrays = new Vector<>();
    /**
     * One-based region number kept as text. It may contain randomization markup, which
     * getAnswerIndex resolves per version before parsing.
     */
    protected String answer;
    protected String question = "";// question text
    protected String imageURL;// which image to display
    /**
     * A value of -1 means unset, and isComplete reports it as missing.
     */
    protected int width = -1;// applet / image width
    protected int height = -1;// applet / image height

    /**
     * Builds the feedback HTML for one response in three parts: a correct-region applet, the
     * student's selection, and a pass/fail block. Which pieces appear is chosen by the answer and
     * comment policies. A null policy shows everything.
     */
    public String commentOnResponseInHtml(Response resp, double grade,
                                          Version v, Assignment.FeedbackPolicy fbPolicy) {

        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
        Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
        if (fbPolicy == null) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        }
        else {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }

        // Declared outside the try so that the error report below can include whatever HTML was
        // built before a failure.
        StringBuffer s = new StringBuffer();
        try {
            StringBuffer correctImg = new StringBuffer();
            correctImg.append(
                    "<applet code=\"applets.clickableImage.ClickableImageApplet\" archive=\"applets.jar\"");
            correctImg.append(" width=");
            correctImg.append(width);
            correctImg.append(" height=");
            correctImg.append(height);
            correctImg.append(" codebase=\"" + GatewayService.getServerURL()
                    + "modules/\">");
            correctImg.append("<param name=\"mtalocale\" value=\"");
            correctImg.append(
                    Constants.getAppResourceLocale());
            correctImg.append("\">");
            correctImg.append("<param name=\"imageURL\" value=\"");
            correctImg.append(imageURL);
            correctImg.append("\">");
            correctImg.append("<param name=\"baseURL\" value=\"");
            correctImg.append(GatewayService.getServerURL());
            correctImg.append("\">");
            correctImg.append("<param name=\"region.1\" value=\"");
            // getAnswerIndex can throw a RandomizationException, or give an index outside the
            // vector. Either case is caught at the end of this method. For example, answer "2"
            // selects regionStrings element 1.
            correctImg.append(regionStrings.elementAt(getAnswerIndex(v)));
            correctImg.append("\">");
            correctImg.append("<param name=\"mode\" value=\"display\">");
            correctImg.append("</applet>");

            // A null response gives a null value. getRegionIndex turns that into -1, so the plain
            // image tag is used below.
            String value = getValue(resp);
            int index = getRegionIndex(value);
            StringBuffer respImg = new StringBuffer();
            if (index == -1) {
                //	--- nothing special to display ---
                respImg.append("<IMG SRC=\"" + imageURL + "\">\n");
            }
            else {
                //	--- display with the selected region ---
                respImg.append(
                        "<applet code=\"applets.clickableImage.ClickableImageApplet\" archive=\"applets.jar\" \n");
                respImg.append(" width=");
                respImg.append(width);
                respImg.append(" height=");
                respImg.append(height);
                respImg.append(" codebase=\"" + GatewayService.getServerURL()
                        + "modules/\">\n");
                respImg.append("<param name=\"mtalocale\" value=\"");
                respImg.append(
                        Constants.getAppResourceLocale());
                respImg.append("\">");
                respImg.append("<param name=\"imageURL\" value=\"");
                respImg.append(imageURL);
                respImg.append("\">\n");
                respImg.append("<param name=\"baseURL\" value=\"");
                respImg.append(GatewayService.getServerURL());
                respImg.append("\">");
                respImg.append("<param name=\"region.1\" value=\"");
                respImg.append(regionStrings.elementAt(index));
                respImg.append("\">\n");
                respImg.append("<param name=\"mode\" value=\"display\">\n");
                respImg.append("</applet>\n");
            }

            // Writes the inherited passingScore field as a side effect. Without a response, only a
            // grade of 1.0 passes. For example, grade 0.5 against a passing score of 1.0 is shown
            // as incorrect.
            passingScore = (resp == null) ? 1.0 : resp.getPassingScore();
            boolean isOK = grade >= passingScore;

            // --- question -----------------------------------------------------
            s.append("<table><tr><td width=20></td>");
            s.append("<td>");
            s.append(question);
            s.append("</td>");

            s.append("<td width=20></td>");
            s.append("<td>");
            s.append(isOK ?
                    "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>"
                            + MessageUtils.getMessage("Button.Correct.Label")
                            + "</font></b></div>"
                    : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>"
                    + MessageUtils.getMessage("Button.Incorrect.Label")
                    + "</font></b></div>");
            s.append("</td>");
            s.append("</tr></table>");

            // --- hints ----------------------------------------------------------
            s.append(getRefdHintsAsHtml(resp));

            // --- choices --------------------------------------------------------

            if (isOK) {
                // if answer is correct
                switch (ansPolicy) {
                    // When the answer is right, the correct-region applet is shown under these two
                    // policies. Every other policy shows only the student's own selection, which
                    // here covers the same region.
                    case ALWAYS:
                    case CORRECT_RESPONSE:
                        s.append(
                                "<table><tr><th>" +
                                        MessageUtils.getMessage(
                                                "ClickableImageQuestion.YouGaveCorrectAnswer") +
                                        "</th></tr><tr><td>" +
                                        correctImg +
                                        "</td></tr></table>");
                        break;
                    default:
                        // show user's submitted response
                        s.append(
                                "<table><tr><th>" +
                                        MessageUtils.getMessage(
                                                "ClickableImageQuestion.YourAnswer") +
                                        "</th></tr><tr><td>" +
                                        respImg +
                                        "</td></tr></table>");
                }

                // show comments
                switch (cmtPolicy) {
                    // The inherited comment is written only when it is non-null and the policy
                    // allows comments on correct answers.
                    case ALWAYS:
                    case CORRECT_RESPONSE:
                        if (comment != null) // write comment if one exists
                            s.append(
                                    "<table><tr><th><B>" +
                                            MessageUtils.getMessage(
                                                    "ClickableImageQuestion.Comment") +
                                            "</B></th><td>" +
                                            comment +
                                            "</td></tr>" +
                                            "</table>");
                        break;
                    default:
                        break;
                }
            }

            else { // if answer is wrong
                // When the answer is wrong, the student's and the correct regions are shown side
                // by side only under ALWAYS or INCORRECT_RESPONSE. Otherwise just the student's
                // selection is shown.
                switch (ansPolicy) {
                    case ALWAYS:
                    case INCORRECT_RESPONSE:
                        s.append(
                                "<table>\n<tr><th>" +
                                        MessageUtils.getMessage(
                                                "ClickableImageQuestion.YourAnswer") +
                                        "</th><td width=20></td><th>" +
                                        MessageUtils.getMessage(
                                                "ClickableImageQuestion.CorrectAnswer") +
                                        "</th></tr><tr><td>" +
                                        respImg.toString() +
                                        "</td> <td></td> <td>" +
                                        correctImg.toString() +
                                        "</td></tr>\n" +
                                        "</table>\n");
                        break;
                    default:
                        // show user's submitted response
                        s.append(
                                "<table><tr><th>" +
                                        MessageUtils.getMessage(
                                                "ClickableImageQuestion.YourAnswer") +
                                        "</th></tr><tr><td>" +
                                        respImg +
                                        "</td></tr></table>");
                }

                switch (cmtPolicy) {
                    case ALWAYS:
                    case INCORRECT_RESPONSE:
                        if (comment != null) {
                            s.append(
                                    "<table><tr><th><B>" +
                                            MessageUtils.getMessage(
                                                    "ClickableImageQuestion.Comment") +
                                            "</B></th><td>" +
                                            comment +
                                            "</td></tr>" +
                                            "</table>");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Randomization runs over the whole assembled page, so placeholders in the question
            // text, hints and comment are all resolved with version v.
            return randomizeText(s.toString(), v);
        }
        catch (Exception e) {
            // Any exception ends here, not only randomization failures. The partial HTML is handed
            // to the error report.
            return reportRandomizationError("question", s.toString(), e);
        }
    }

    /**
     * Returns a (possibly random) permutation of the
     * ints { 0, 1, 2, ..., size - 1 }.
     *
     * @param size the size of the permutation array to return
     * @return a permutation of ints less than size
     */
    public static int[] getPermutation(int size) {
        // --- create an array of the form { 0, 1, 2, 3, ... } ---
        int[] perm = new int[size];
        // Fills the array with the identity permutation. A size of 0 returns an empty array.
        for (int i = 0; i < size; i++) {
            perm[i] = i;
        }

        // --- now shuffle it ---------------------------------------------
        // This simple swapping scheme is not a uniform shuffle and
        // may be biased.
        for (int i = 0; i < size; i++) {
            // --- randomly choose an offset 0, ..., size - 1 ---------------
            int offset = (int) (Math.random() * size);
            // --- swap elements i and offset ------------------------------
            int j = perm[i];
            // A swap never adds or drops a value, so the result stays a permutation. For size 3,
            // each value 0, 1 and 2 still appears exactly once after every swap.
            perm[i] = perm[offset];
            perm[offset] = j;
        }
        return perm;
    }

    /**
     * @param response the clicked point as "x,y"
     * @return -1 if response is inside no region, otherwise index of the first
     *         region containing it
     */
    protected int getRegionIndex(String response) {
        // Stays -1 unless a containing polygon is found, including when parsing fails.
        int region = -1;
        try {
            // For "120,45", cpos is 3, x is 120 and y is 45. Without a comma, cpos is -1 and
            // substring throws StringIndexOutOfBoundsException. A null response throws
            // NullPointerException. Both are swallowed below, giving -1.
            int cpos = response.indexOf(',');
            int x = Integer.parseInt(response.substring(0, cpos));
            int y = Integer.parseInt(response.substring(cpos + 1));
            int i;
            Polygon p;
            // The first polygon in stored order wins when regions overlap. A null slot makes
            // contains throw NullPointerException, which also yields -1.
            for (i = 0; i < regionArrays.size(); i++) {
                p = regionArrays.elementAt(i);
                if (p.contains(x, y)) {
                    break;
                }
            }
            // If no polygon contains the point, the loop exits with i equal to the size, so only a
            // break leaves a valid index.
            if (i < regionArrays.size()) {
                region = i;
            }
        }
        catch (NullPointerException npe) {
        }
        catch (NumberFormatException e) {
        }
        catch (StringIndexOutOfBoundsException e) {
        }
        return region;
    }


    protected String getResponseType() {
        return StoredResponse.getType();
    }

    /**
     * Only StoredResponse is supported. Any other Response type makes the cast throw
     * ClassCastException. The click is read from value position 0 as a String.
     */
    private String getValue(Response r) {
        if (r == null) {
            return null;
        }
        StoredResponse sr = (StoredResponse) r;
        return (String) sr.getValue(0);
    }

    /**
     * The randomization variables are not consulted.
     */
    String getLocalVersion(RandomizationVariables vars) {
        return Server.getPersistKey();
    }

    /**
     * @param resp the student's response
     * @return 1 if response is correct, 0 otherwise
     */
    public double grade(Response resp, Version v) {
        // A missing or unparsable click gives region -1. Any exception, including one from answer
        // randomization, grades as 0. For example, a click "10,10" inside the second stored region
        // with answer "2" compares 1 with 1 and returns 1.0.
        try {
            int rIndex = getRegionIndex(getValue(resp));
            int aIndex = getAnswerIndex(v);
            return (rIndex == aIndex) ? 1.0 : 0.0;
        }
        catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * The answer is parsed as a double and then truncated, so "2", "2.0" and "2.7" all map to
     * index 1. The -1 converts it to a zero-based index.
     */
    private int getAnswerIndex(Version v) throws RandomizationException {
        return (int) Double
                .parseDouble(randomizeNumeric(answer, v)
                        .trim()
                ) - 1;
    }

    /**
     *
     * @param qtn Ques
     * @throws InitException
     */
    public void readElementsFrom(Ques qtn) throws InitException {
        // The superclass reads its shared elements first. Then the text, answer, size, image and
        // regions are read.
        super.readElementsFrom(qtn);
        this.question = trimEmptifyNull(qtn.text);
        if (qtn.answer != null) {
            // If there is no answer element, the current answer value is left unchanged.
            this.answer = trimNullifyEmpty(qtn.answer.getRegularAnswer());
        }
        try {
            // A missing or non-numeric width or height is rethrown as InitException with the
            // underlying message. If width fails, height is never parsed.
            this.width = Integer.parseInt(trimNullifyEmpty(qtn.width));
            this.height = Integer.parseInt(trimNullifyEmpty(qtn.height));
        }
        catch (Exception ex) {
            throw new InitException(ex.getMessage());
        }
        String imgURL = trimNullifyEmpty(qtn.imageURL);
        // Tries to resolve the image into a resource URI through ResourceLocator. Any failure
        // keeps the trimmed value as given.
        try {
            File f = ResourceLocator.getFileByURI(imgURL);
            ResourceLocator l = new ResourceLocator(f);
            String path = l.getResourceURI(true);
            this.imageURL = path;
        } catch (Exception ioe) {
            this.imageURL = imgURL;
        }
        if (qtn.regions != null) {
            Vector v = qtn.regions;
            int n = v.size();
            // Both vectors are presized to n so that setElementAt can fill them by index.
            regionStrings.setSize(n);
            regionArrays.setSize(n);
            String reg = "";
            Region r;
            for (int i = 0; i < n; i++) {
                r = qtn.regions.get(i);
                reg = r.getText();
                // Commas, newlines, tabs and spaces all separate numbers, so "10, 20 30,40" yields
                // four tokens.
                StringTokenizer stz = new StringTokenizer(reg, ",\n\t ");
                // Integer division means an odd token count ignores the last token.
                int numPoints = stz.countTokens() / 2;
                int[] x, y;
                // Exactly two points are read as opposite corners of an axis-aligned rectangle.
                // Any other count is used as a polygon as given.
                if (numPoints != 2) {
                    x = new int[numPoints];
                    y = new int[numPoints];
                    for (int j = 0; j < numPoints; j++) {
                        // A non-numeric coordinate throws NumberFormatException. It is not caught
                        // here, so it propagates to the caller.
                        x[j] = Integer.parseInt(stz.nextToken());
                        y[j] = Integer.parseInt(stz.nextToken());
                    }
                }
                else { // expand for rectangular case
                    // For "10,20,50,60", the corners become (10,20), (10,60), (50,60), (50,20),
                    // which traces the rectangle in order.
                    x = new int[4];
                    y = new int[4];
                    x[0] = Integer.parseInt(stz.nextToken());
                    y[0] = Integer.parseInt(stz.nextToken());
                    x[2] = Integer.parseInt(stz.nextToken());
                    y[2] = Integer.parseInt(stz.nextToken());
                    x[1] = x[0];
                    y[1] = y[2];
                    x[3] = x[2];
                    y[3] = y[0];
                    numPoints = 4;
                }
                // Rebuilds the coordinates in normalized form, so the rectangle above is stored as
                // "10,20,10,60,50,60,50,20" for the applet.
                String list = "";
                for (int j = 0; j < numPoints; j++) {
                    if (j < numPoints - 1) {
                        list += x[j] + "," + y[j] + ",";
                    }
                    else {
                        list += x[j] + "," + y[j];
                    }
                }
                Polygon p = new Polygon(x, y, numPoints);
                regionArrays.setElementAt(p, i);
                regionStrings.setElementAt(list, i);
            }
        }
    }

    /**
     * @param fields
     * @param value
     */
    public void init(String[] fields, String value) throws InitException {
        // fields[0] is the tag. For regions, fields[1] is the one-based region number, so it must
        // be 1 or more.
        String tag = fields[0];
        if (tag.equals("region")) {
            int i = Integer.parseInt(fields[1]);
            // Regions may arrive in any order. For example, region 3 arriving first grows both
            // vectors to 3 and leaves slots 0 and 1 null until their tags arrive.
            if (i > regionStrings.size()) {
                regionStrings.setSize(i);
                regionArrays.setSize(i);
            }
            i--;
            // Parses coordinates by the same rules as readElementsFrom, including expanding two
            // points into a rectangle.
            StringTokenizer stz = new StringTokenizer(value, ",\n\t ");
            int numPoints = stz.countTokens() / 2;
            int[] x, y;
            if (numPoints != 2) {
                x = new int[numPoints];
                y = new int[numPoints];
                for (int j = 0; j < numPoints; j++) {
                    x[j] = Integer.parseInt(stz.nextToken());
                    y[j] = Integer.parseInt(stz.nextToken());
                }
            }
            else { // expand for rectangular case
                x = new int[4];
                y = new int[4];

                x[0] = Integer.parseInt(stz.nextToken());
                y[0] = Integer.parseInt(stz.nextToken());
                x[2] = Integer.parseInt(stz.nextToken());
                y[2] = Integer.parseInt(stz.nextToken());
                x[1] = x[0];
                y[1] = y[2];
                x[3] = x[2];
                y[3] = y[0];
                numPoints = 4;
            }
            String list = "";
            for (int j = 0; j < numPoints; j++) {
                if (j < numPoints - 1) {
                    list += x[j] + "," + y[j] + ",";
                }
                else {
                    list += x[j] + "," + y[j];
                }
            }
            Polygon p = new Polygon(x, y, numPoints);
            regionArrays.setElementAt(p, i);
            regionStrings.setElementAt(list, i);
        }
        else if (tag.equals("imageURL") || tag.equals("image")) {
            // The same image resolution is used as in readElementsFrom: a resource URI when
            // possible, otherwise the raw value.
            try {
                File f = ResourceLocator.getFileByURI(value);
                ResourceLocator l = new ResourceLocator(f);
                String path = l.getResourceURI(true);
                this.imageURL = path;
            } catch (Exception ioe) {
                this.imageURL = value;
            }
        }
        else if (tag.equals("answer")) {
            // Stored untrimmed. getAnswerIndex trims after randomization.
            answer = value;
        }
        else if (tag.equals("width")) {
            // A non-numeric width or height throws NumberFormatException, which propagates to the
            // caller.
            width = Integer.parseInt(value);
        }
        else if (tag.equals("height")) {
            height = Integer.parseInt(value);
        }
        else if (tag.equals("question")) {
            question = value;
        }
        else {
            // Tags not handled here are passed to the superclass.
            super.init(fields, value);
        }
    }

    protected boolean isComplete()
    {
        // Messages accumulate in the inherited incompleteMsg. Completeness is judged by whether
        // that buffer is empty.
        resetIncompleteMsg();

        if (imageURL == null) {
            incompleteMsg.append(MessageUtils.getMessage(
                "ClickableImageQuestion.QuestionImageNotSet")).append("<BR>");
        }
        if (answer == null) {
            incompleteMsg.append(MessageUtils.getMessage(
                "ClickableImageQuestion.CorrectRegionIsNotSpecified")).append("<BR>");
        }
        if (width == -1 || height == -1) {
            incompleteMsg.append(MessageUtils.getMessage(
                "ClickableImageQuestion.ImageSizeIsNotSpecified")).append("<BR>");
        }

        // If the image, answer or size is missing, the method returns early and skips the gap
        // check and the superclass check.
        boolean complete = incompleteMsg.length() == 0;

        if (!complete) {
            return setQuestionOK(complete);
        }
        // Trimming changes only capacity. The sizes, and any null gaps, stay as they are.
        regionStrings.trimToSize();
        regionArrays.trimToSize();
        Enumeration e = regionStrings.elements();
        while (e.hasMoreElements()) {
            // A null entry is a region number that init never received.
            if (e.nextElement() == null) {
                incompleteMsg.append(MessageUtils.getMessage(
                    "ClickableImageQuestion.GapIsNotSpecified"))
                    .append("\n");
            }
        }

        // The superclass return value is not used. Its effect is counted only through messages it
        // adds to incompleteMsg.
        super.isComplete();

        complete = incompleteMsg.length() == 0;

        return setQuestionOK(complete);
    }

    public String poseInHtml(String id, Response prev, Version v,
                             HttpServletRequest request) {
        String prefix = "ans." + id + ".";
        // Clears any value stored under this question's session key before the applet is posed
        // again.
        request.getSession().removeAttribute(prefix + "clickable.image.response");
        String prevResponse = getValue(prev);
        // This local variable shadows the field of the same name, which is why the field is read
        // as this.question below.
        String question = getResponseTypeTag(id);
        try {
            question += randomizeText(this.question, v) + "<br>\n";
            question += "<center>\n";
            question += "<applet "
                    + "    code=\"applets.clickableImage.ClickableImageApplet\"\n"
                    + "        width=" + width + " height=" + height
                    + " codebase=\"" + GatewayService.getServerURL()
                    + "modules/\""
                    + "  archive=\"applets.jar\">\n";
            question +=
                    "<param name=\"mtalocale\" value=\"" +
                            Constants.getAppResourceLocale() +
                            "\">\n";
            question += "<param name=\"imageURL\" value=\"" + imageURL + "\">\n";
            question += "<param name=\"baseURL\" value=\"" +
                    GatewayService.getServerURL() + "\">\n";
            question += "<param name=\"clickable.image.response\" "
                    + "value=\"" + v.getLocal() + "\">\n";
            question += "<param name=\"id\" value=\"" + id + "\">\n";
            question += "<param name=\"sessionId\" value=\""
                    + request.getSession().getId() + "\">\n";
            // The applet receives regions in shuffled order. Grading uses only the clicked
            // coordinates against regionArrays in stored order, so the shuffle does not change the
            // grade.
            int[] perm = getPermutation(regionStrings.size());
            int size = regionStrings.size();
            for (int i = 0; i < size; i++) {
                question += "<param name=\"region." + (i + 1) + "\" value=\""
                        + regionStrings.elementAt(perm[i])
                        + "\">\n";
            }
            question += "<param name=\"mode\" value=\"select\">\n";
            // A previous click is passed back as the active selection, escaped because it is
            // student-supplied text placed inside an attribute.
            if (prevResponse != null) {
                question += "<param name=\"active\" value=\""
                        + escapeAttribute(prevResponse) + "\">\n";
            }
            // Content inside an applet element is shown only by browsers that do not run the
            // applet.
            question += "<font color=red size=\"+1\">" +
                    MessageUtils.getMessage(
                            "ClickableImageQuestion.IncompatibleBrowser") +
                    "</font>\n";
            question += "</applet>\n";
            question += "<input type=\"hidden\" name=\"ans." + id + ".key\" "
                    + "value=\"" + v.getLocal() + "\">\n";
            question += "<input type=\"hidden\" name=\"ans." + id
                    + ".prevResponse\" "
                    + "value=\"" + escapeAttribute(prevResponse) + "\">\n";
            question += "</center>\n<p>\n";
            return question;
        }
        catch (RandomizationException e) {
            e.printStackTrace();
            return reportRandomizationError(
                    MessageUtils.getMessage(
                            "ClickableImageQuestion.Question"),
                    question, e);
        }
    }

    /**
     * Replaces the five characters that can end or alter a quoted HTML attribute. Work is done one
     * character at a time, so "&amp;" is never escaped twice. For example, a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String text) {
        // Null is returned unchanged, so callers concatenating the result get the text "null".
        if (text == null) {
            return null;
        }
        // Sized to the input length, since output is at least that long.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The static form shows the plain image with no regions and no click handling.
     */
    public String poseInStaticHtml(Version v) {
        String s = question;
        s += "<img src=\"" + imageURL + "\">";
        try {
            return randomizeText(s, v);
        }
        catch (RandomizationException e) {
            // The error report receives the unrandomized question text, not the partly built
            // string.
            return reportRandomizationError(
                    MessageUtils.getMessage(
                            "ClickableImageQuestion.Question"), question, e);
        }
    }

    public void writeElementsTo(Ques qtn) {
        // Region strings are written in their normalized form, so a rectangle given as two points
        // is written back as four corners. An unset width or height is written as "-1".
        super.writeElementsTo(qtn);
        qtn.text = trimEmptifyNull(question);
        qtn.answer = new Answer(answer);
        qtn.imageURL = imageURL;
        qtn.width = "" + width;
        qtn.height = "" + height;
        qtn.regions = new Vector<>();
        qtn.regions.setSize(regionStrings.size());
        for (int i = 0; i < regionStrings.size(); i++) {
            qtn.regions.setElementAt(new Region(regionStrings.elementAt(i).
                    toString()), i);
        }
    }

    /**
     * The keys mirror the tags that init accepts. Regions are written as "region.N" with N
     * one-based, matching init's fields[1].
     */
    void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        t.put("question", question);
        t.put("imageURL", imageURL);
        t.put("answer", answer);
        t.put("width", "" + width);
        t.put("height", "" + height);

        for (int i = 0; i < regionStrings.size(); i++) {
            t.put("region." + (i + 1), regionStrings.elementAt(i));
        }
    }

    /**
     * Returns the single unresolved answer expression, before randomization.
     */
    public String[] getAnswer() {
        return new String[] { answer };
    }

    /**
     * Always 1, because getAnswer returns a one-element array.
     */
    public int getSize() {
       return getAnswer().length;
    }
}
