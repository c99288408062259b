/*
 * Poses, grades and gives feedback on a question whose answer is a matrix of numeric entries. Size
 * ("rows,cols"), question text and a comma-separated answer arrive through readElementsFrom or
 * init. The raw answer is kept in tmpFields until isComplete splits it into answerAsStrings and
 * computes colwidth, so isComplete must run before posing, grading or writing the question out.
 * Student entries travel as a flat list indexed i*cols+j: poseInHtml names its inputs that way and
 * getResponseAsStrings reads them back the same way. The inner MatrixDisplay lays out any cell
 * source between bracket images and is shared by the form and the feedback.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import parser.Parser;

/** A question that requires the student to respond with a
 * matrix-valued answer.
 * <p>The matrix fields are size, question, and answer.</p>
 */
public class Matrix extends Question {
    private static final long serialVersionUID = 1L;
    /**
     * Raw answer text, held unparsed because splitting it needs rows and cols, which may be set
     * after the answer.
     */
    private String tmpFields;
    private int cols;
    private int rows;
    private String question;
    /**
     * Expected entries in row-major order, rebuilt on each call to isComplete.
     */
    private String[][]answerAsStrings;
    /**
     * Input box width for each column, a multiple of 4 taken from the longest expected entry in
     * that column.
     */
    private int[] colwidth;

    /** Display HTML comments for this response.  The comment
     * section contains an {@code IMG} tag for showing student
     * performance.  Depending on whether the {@code grade} is
     * passing and on the feedback policy, the correct answer
     * and the comment are shown.  If there are hints
     * referenced in the response, they follow the first table.
     * <pre>
              {@code
              <table>
                  <tr>
                      <td>[question text]</td>
                      <td width=20></td>
                      <td>[IMG tag]</td>
                   </tr>
              </table>
              [hints]
              <table>
                  <tr>
                      <td>your answer</td>
                      <td>[student answer]</td>
                  </tr>
                  <tr>
                      <td>correct answer</td>
                      <td>[correct answer]</td>
                  </tr>
                  <tr>
                      <td>comment</td>
                      <td>[comment]</td>
                  </tr>
              </table>
               }
           </pre>
         */
    @Override
    public String commentOnResponseInHtml( Response resp, double grade, Version v
			,	Assignment.FeedbackPolicy fbPolicy
    		)
    {
        StringBuffer sb = new StringBuffer();
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
        // With no policy, both the correct answer and the comment are shown whether or not the
        // student passed.
        if( fbPolicy == null )
        	ansPolicy = cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        else {
        	ansPolicy = fbPolicy.getAnswerPolicy();
        	cmtPolicy = fbPolicy.getCommentPolicy();
        }
        
        // Sets the inherited passingScore field, which both grade comparisons below read; with no
        // response the threshold is 1.0, so only a full grade counts as correct.
        passingScore = resp == null ? 1.0 : resp.getPassingScore();

        sb.append("<table>\n<tr>\n\t<td>");
        try {
            // A randomization failure prints its trace and puts an error report in the cell, so
            // the rest of the feedback is still built.
            sb.append(randomizeText(question, v));
        }
        catch (RandomizationException e) {
            e.printStackTrace();
            sb.append(reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), question, e));
        }
        sb.append("</td>\n\t<td width=20></td>\n\t<td>");
        sb.append(
            grade >= passingScore
            ?"<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>"
                    + MessageUtils.getMessage("Button.Correct.Label")
                    + "</font></b></div>"
            :"<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>"
                + MessageUtils.getMessage("Button.Incorrect.Label")
                + "</font></b></div>"
        );
        sb.append("</td>\n</tr>\n</table>");
        // Hints referenced by the response go between the header table and the answer table.
        sb.append(getRefdHintsAsHtml(resp));
        sb.append("<table>\n");
        sb.append("<tr>\n\t<td><b>").append(MessageUtils.getMessage("Matrix.YourAnswer")).append("</b></td>\n\t<td>");
        // Student text is HTML-escaped before it goes into the table.
        sb.append(getMatrix(escapeCells(getResponseAsStrings(resp))));
        sb.append("</td>\n</tr>\n");
        // In the passing branch, the answer and comment rows appear only for CORRECT_RESPONSE or
        // ALWAYS; every other policy falls to default and adds nothing.
        if( grade >= passingScore ){		// Student has passed the question, so "correct" feedback is showing.
            	switch( ansPolicy ){
        			case CORRECT_RESPONSE:
        			case ALWAYS:
                		sb.append("<tr>\n\t<td><b>").append(MessageUtils.getMessage("Matrix.CorrectAnswer")).append("</b></td>\n\t<td>");
                		try {
                    		// The whole rendered matrix is randomized, so any version placeholders
                    		// inside answer cells are substituted in one pass.
                    		sb.append(randomizeText(getMatrix(answerAsStrings), v));
               	 		}catch (RandomizationException e) {
                    		e.printStackTrace();
                    		sb.append(reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), getMatrix(answerAsStrings), e));
                		}
                		sb.append("</td>\n</tr>\n");
                	break;
                	default:
                }
            	switch( cmtPolicy ){
        			case CORRECT_RESPONSE:
        			case ALWAYS:
		                // The comment row is left out entirely when the question has no comment.
		                if( comment != null ){
		                    sb.append("<tr>\n\t<td><b>").append(MessageUtils.getMessage("Matrix.Comment")).append("</b></td>\n\t<td>");
		                    try {
		                        sb.append(randomizeText(comment, v));
		                    }
		                    catch (RandomizationException e) {
		                        e.printStackTrace();
		                        sb.append(reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), comment, e));
		                    }
		                    sb.append("</td>\n</tr>\n");
		                }
                	break;
                	default:
                	}
        	}
        else {
        	// The failing branch mirrors the passing one but shows rows for INCORRECT_RESPONSE or
        	// ALWAYS.
        	switch( ansPolicy ){
        		case INCORRECT_RESPONSE:
        		case ALWAYS:
                    sb.append("<tr>\n\t<td><b>").append(MessageUtils.getMessage("Matrix.CorrectAnswer")).append("</b></td>\n\t<td>");
                    try {
                        sb.append(randomizeText(getMatrix(answerAsStrings), v));
                    }
                    catch (RandomizationException e) {
                        e.printStackTrace();
                        sb.append(reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), getMatrix(answerAsStrings), e));
                    }
                    sb.append("</td>\n</tr>\n");
                    break;
                default:
            }
        	switch( cmtPolicy ){
        		case INCORRECT_RESPONSE:
        		case ALWAYS:
		            if( comment != null ){
		                sb.append("<tr>\n\t<td><b>").append(MessageUtils.getMessage("Matrix.Comment")).append("</b></td>\n\t<td>");
		                try {
		                    sb.append(randomizeText(comment, v));
		                }
		                catch (RandomizationException e) {
		                    e.printStackTrace();
		                    sb.append(reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), comment, e));
		                }
		                sb.append("</td>\n</tr>\n");
		            	}
        			break;
            	default:
        	}
        }
        sb.append("</table>");
        return sb.toString();
    }

    @Override
    public String getFormatErrors( Response resp, Version v ){
        // Blank or missing cells arrive as "", so each cell is run through Parser. The first
        // NumberFormatException ends the check with its message in a tt element. A null return
        // means every cell parsed.
        String[][] respStr = getResponseAsStrings(resp);
        try {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                new Parser(respStr[i][j]);
        }catch( NumberFormatException e ){
            String msg = e.getMessage();
            return "<tt>" + (msg == null ? msg : escapeHtml(msg)) + "</tt>";
        }
        return null;
    }

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * again; "<" becomes "&lt;", not "&amp;lt;".
     */
    private static String escapeHtml( String s ){
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds new row arrays and leaves the input untouched; null cells stay null.
     */
    private static String[][] escapeCells( String[][] entries ){
        String[][] out = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            out[i] = new String[entries[i].length];
            for (int j = 0; j < entries[i].length; j++)
                out[i][j] = entries[i][j] == null ? null : escapeHtml(entries[i][j]);
        }
        return out;
    }

    /**
     * The layout loops over the rows and cols fields, not the array bounds, so entries must be at
     * least rows by cols.
     */
    private String getMatrix( final String[][] entries ){
        MatrixDisplay md = new MatrixDisplay(){
                String getCell( int i, int j ){
                    return entries[i][j];
                }
            };
        return md.getMatrix();
    }

    /**
     * The flat response index is i*cols+j; in a 2x3 matrix, cell (1,2) reads value 5. A null
     * response or null value becomes "", so callers never get a null cell.
     */
    String[][] getResponseAsStrings( Response resp ){
        String[][] respStr = new String[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                if( resp != null ){
                    String s = (String)resp.getValue(i*cols + j);
                    respStr[i][j] = s == null ? "" : s;
                }else
                    respStr[i][j] = "";
        return respStr;
    }

    /** Return the response type that this question
     * uses: {@link StringListResponse#getType}.
     */
    protected String getResponseType() { return StringListResponse.getType(); }

    /** Return 1 if the response {@code resp} is correct,
     * and 0 if it's not.
     */
    public double grade( Response resp, Version v ){
        // All-or-nothing grading. Each expected entry is randomized for the version and compared
        // with the student's cell through Parser.equals. The first mismatch returns 0.0.
        try {
        	String[][] respStr = getResponseAsStrings(resp);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                	String ansStr = randomizeNumeric(answerAsStrings[i][j], v);
                	Parser ans = new Parser(ansStr, 4);
                	if( ! ans.equals(new Parser(respStr[i][j])) ){
                        return 0.0;
                    }
                }
            }
            return 1.0;
        }catch( Exception e ){
            return 0.0;
        }
    }

    /** Read this matrix question's fields from {@code ques}.
     * Parse the {@code size} field that is required to read
     * the {@code answer} fields into the answer matrix.  Set
     * the {@code question} from the {@code text} field of
     * {@code ques}.  The common fields are read by
     * {@link Question#readElementsFrom Question.readElementsFrom}.
     */
    @Override
    public void readElementsFrom( Ques ques ) throws InitException {
        // The common question fields are read first.
        super.readElementsFrom(ques);
        // A blank size leaves rows and cols as they were.
        if( trimNullifyEmpty(ques.size) != null ){
            // Commas, tabs and spaces all separate the values, so "2, 3" gives rows 2 and cols 3.
            // Tokens after the second are ignored.
            StringTokenizer stz = new StringTokenizer(ques.size.trim(), ",\t ");
            try {
            	rows = Integer.parseInt(stz.nextToken());
            	cols = Integer.parseInt(stz.nextToken());
            }catch( NumberFormatException e ){
                // A non-integer value or a missing second value is reported as InitException, the
                // only checked exception this method declares.
                throw new InitException(e.getMessage());
            }catch( NoSuchElementException e ){
                throw new InitException(e.getMessage());
            }
        }
        question = trimNullifyEmpty(ques.text);
        // Answer text is only stored here; isComplete splits it once the size is known.
        if( ques.answer != null )
            tmpFields = trimNullifyEmpty(ques.answer.getRegularAnswer());
    }

    /** Initialize the field specified in {@code fields} to
     * {@code value}.  If the field names the {@code size}
     * attribute, parse it as two integers.
     * If the field is the {@code question}, set that text.
     * If the field names the {@code answer}, save that text
     * to be parsed when {@link #isComplete} is called, since
     * the parsing of the answer depends on the size, which
     * may not be set until later.
     */
    @Override
    public void init( String[] fields, String value ) throws InitException {
        // Only fields[0] is checked; unrecognized names go to the superclass. A malformed size
        // here throws the unchecked NumberFormatException or NoSuchElementException directly,
        // unlike readElementsFrom.
        if( fields[0].equals("size") ){
        	StringTokenizer stz = new StringTokenizer(value, ",\t ");
            rows = Integer.parseInt(stz.nextToken());
            cols = Integer.parseInt(stz.nextToken());
        }else if( fields[0].equals("question") )
            question = value;
        else if( fields[0].equals("answer") )
            tmpFields = value;
        else
            super.init(fields, value);
    }

    /**
     * Checks the size and question text, then parses the stored answer into answerAsStrings and
     * colwidth. Returns the result of setQuestionOK with the verdict.
     */
    protected boolean isComplete(){
        resetIncompleteMsg();
        if( cols <= 0 )
            incompleteMsg.append(MessageUtils.getMessage("Matrix.MustProvidePositiveNumberOfColumns")).append("<BR>");
        if( rows <= 0 )
            incompleteMsg.append(MessageUtils.getMessage("Matrix.MustProvidePositiveNumberOfRows")).append("<BR>");
        if( question == null )
            incompleteMsg.append(MessageUtils.getMessage("Matrix.NoQuestionTextProvided")).append("<BR>");
        // If any basic check fails, the method returns before allocating the answer arrays, so
        // they keep whatever an earlier call built.
        boolean complete = incompleteMsg.length() == 0;
        if( ! complete )
            return setQuestionOK(complete);
        answerAsStrings = new String[rows][cols];
        colwidth = new int[cols];
        // Splits on commas only, so spaces stay inside entries. StringTokenizer merges adjacent
        // commas, so "1,,2" yields two entries, not three. Entries beyond rows*cols are ignored.
        StringTokenizer stz = new StringTokenizer(tmpFields == null ? "" : tmpFields, ",");
        for( int i = 0; i < rows; i++ ){
            for( int j = 0; j < cols; j++ ){
                // Running out of entries stops parsing at once with a NotEnoughEntries message.
                if( ! stz.hasMoreTokens() ){
                    incompleteMsg.append(MessageUtils.getMessage("Matrix.NotEnoughEntries")).append("<BR>");
                    return setQuestionOK(false);
                }
                String ans = stz.nextToken();
                answerAsStrings[i][j] = ans;
                if( ans == null )
                    incompleteMsg.append(MessageUtils.getMessage("Matrix.EmptyEntry", new Object[]{i,j})).append("<BR>");
                // Width rounds up to the next multiple of 4 above the length: length 3 gives 4,
                // length 4 gives 8, length 7 gives 8.
                int width = 4*(1 + ans.length()/4);
                if( width > colwidth[j] )
                    colwidth[j] = width;
            }
        }
        // The superclass check may add its own messages, so completeness is recomputed afterwards
        // instead of reusing its return value.
        super.isComplete();
        complete = incompleteMsg.length() == 0;
        return setQuestionOK(complete);
    }

    /** Create the form to pose this question to a student.
     */
    @Override
    public String poseInHtml(final String id, Response resp, Version v, HttpServletRequest request) {
        final StringBuffer sb = new StringBuffer();
        try {
        	final String[][]respStr = getResponseAsStrings(resp);
            sb.append(getResponseTypeTag(id));
            // A hidden field ans.<id>.length carries rows*cols, the number of entry fields the
            // form submits.
            sb.append("<input type=hidden name=\"ans.");
            sb.append(id);
            sb.append(".length\" value=");
            sb.append(rows*cols);
            sb.append(">");
            sb.append(randomizeText(question, v));
            sb.append("\n<br>\n");
            MatrixDisplay md = new MatrixDisplay(){
                    String getCell( int i, int j ){
                        StringBuffer sb = new StringBuffer();
                        sb.append("<input type=text ");
                        // Input names follow the same i*cols+j index that getResponseAsStrings
                        // uses to read answers back.
                        sb.append(" name=\"ans.").append(id).append(".").append(i*cols+j).append("\"");
                        // The prior response is re-entered as the field's value, with characters
                        // escaped so it stays inside the quoted attribute.
                        sb.append(" value=\"").append(respStr[i][j].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"");
                        // The box size comes from colwidth, which isComplete fills.
                        sb.append(" size=").append(colwidth[j]).append(">");
                        return sb.toString();
                    }
                };
            sb.append("<CENTER>").append(md.getMatrix()).append("</CENTER>");
            return sb.toString();
        }
        catch (Exception e) {
            // On any failure, the HTML built so far is passed to the error report.
            return reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), sb.toString(), e);
        }
    }

    /** Create the HTML snippet to illustrate
     * the question when posing an exercise
     * without the questions.
     */
    public String poseInStaticHtml( Version v ){
        try {
            // The static view shows only the randomized question text, without input fields.
            return randomizeText(question, v);
        }
        catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("Matrix.QuestionError"), question, e);
        }
    }

    public void writeElementsTo( Ques ques ){
        // Writes the size as "rows,cols", the form readElementsFrom parses.
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);
        StringBuffer ans = new StringBuffer();
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                {
                    ans.append(",");
                    ans.append(answerAsStrings[i][j]);
                }
        // Each entry is prefixed with a comma and substring(1) drops the first, so a 2x2 identity
        // is written as "1,0,0,1".
        ques.answer = new Answer(ans.toString().substring(1));
        ques.size = new StringBuilder(String.valueOf(rows)).append(",").append(cols).toString();
    }

    void writeFieldsTo( Hashtable t ){
        // The keys written here (size, question, answer) are the same names init accepts.
        super.writeFieldsTo(t);
        t.put("size", new StringBuilder(String.valueOf(rows)).append(",").append(cols).toString());
        t.put("question", question);
        StringBuffer ans = new StringBuffer();
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                {
                    ans.append(",");
                    ans.append(answerAsStrings[i][j]);
                }
        t.put("answer", ans.toString().substring(1));
    }

    /**
     * An inner class bound to its Matrix, reading rows and cols from it. Subclasses supply only
     * the content of each cell: plain text for feedback, input fields for the form.
     */
    abstract class MatrixDisplay implements Serializable {
        private static final long serialVersionUID = 1L;

        abstract String getCell( int i, int j );

        /**
         * With more than one row, the first row has top bracket corners, middle rows repeat the
         * side backgrounds and the last row has bottom corners. With rows 3, the middle loop runs
         * once for i=1; with rows 2 it never runs. Each cell is preceded by an 8-wide spacer, with
         * one more spacer after the last column.
         */
        String getMatrix(){
            StringBuffer sb = new StringBuffer();
            sb.append("<TABLE CELLPADDING=0 CELLSPACING=0 BORDER=0>\n");
            if( rows > 1 ){
                sb.append("<TR>");
                sb.append("<TD BACKGROUND=\"modules/matrix/middle_left.gif\" VALIGN=\"top\"><IMG SRC=\"modules/matrix/top_left.gif\"></TD>\n");
                for (int j = 0; j < cols; j++){
                    sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                    sb.append("<TD>").append(getCell(0, j)).append("</TD>\n");
                }
                sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                sb.append("<TD BACKGROUND=\"modules/matrix/middle_right.gif\" VALIGN=\"top\"><IMG SRC=\"modules/matrix/top_right.gif\"></TD>\n");
                sb.append("</TR>\n");
                for (int i = 1; i < rows-1; i++) {
                    sb.append("<TR>");
                    sb.append("<TD BACKGROUND=\"modules/matrix/middle_left.gif\">&nbsp;</TD>\n");
                    for (int j = 0; j < cols; j++) {
                        sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                        sb.append("<TD>").append(getCell(i, j)).append("</TD>\n");
                    }
                    sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                    sb.append("<TD BACKGROUND=\"modules/matrix/middle_right.gif\">&nbsp;</TD>\n");
                    sb.append("</TR>");
                }
                sb.append("<TR>");
                sb.append("<TD BACKGROUND=\"modules/matrix/middle_left.gif\" VALIGN=\"bottom\"><IMG SRC=\"modules/matrix/bottom_left.gif\"></TD>\n");
                for (int j = 0; j < cols; j++) {
                    sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                    sb.append("<TD>").append(getCell(rows-1, j)).append("</TD>\n");
                }
                sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                sb.append("<TD BACKGROUND=\"modules/matrix/middle_right.gif\" VALIGN=\"bottom\"><IMG SRC=\"modules/matrix/bottom_right.gif\"></TD>\n");
                sb.append("</TR>");
            }else{
                sb.append("<TR>");
                sb.append("<TD>(</TD>\n");
                for (int j = 0; j < cols; j++) {
                    sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                    sb.append("<TD>").append(getCell(0, j)).append("</TD>\n");
                }
                sb.append("<TD WIDTH=8>&nbsp;</TD>\n");
                sb.append("<TD>)</TD>\n");
                sb.append("</TR>");
            }
            sb.append("</TABLE>\n");
            return sb.toString();
        }
    }

    /**
     * Flattens the expected entries in row-major order, the same order writeElementsTo joins them.
     */
    public String[] getAnswer(){
        List<String> ans = new ArrayList<String>();
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                ans.add(answerAsStrings[i][j]);
        return ans.toArray(new String[0]);
    }

    /**
     * The count equals rows*cols, taken from the flattened answer list.
     */
    public int getSize(){
    	return getAnswer().length;
    }
}
