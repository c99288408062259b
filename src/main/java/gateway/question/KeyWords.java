/*
 * Grades a keyword question. The answer text marks each required keyword by putting it in
 * parentheses, and a response is correct when every keyword appears in it after both sides are
 * normalized. KeyWordHolder parses the randomized answer into display text and normalized
 * keywords. grade uses it to score 1 or 0, and commentOnResponseInHtml uses it to show the answer
 * with the parentheses removed. The question and answer come from init or readElementsFrom, and
 * isComplete reports which of the two is still missing.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringResponse;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a very crude implementation of a Key Word type
 * question.  It doesn't implement any ordering or parsing or
 * anything of the sort; it is just the simplest possible
 * approximation of a fill in the blank question.  It uses
 * StringResponses to take in the student response, and the
 * question must have exactly 1 correct answer.
 *
 */
class KeyWords extends Question {
    
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields stay null until loaded, which isComplete reports as incomplete.
	 */
	private String question;
    private String answer;

    

    @Override
	protected String getResponseType() {
        return StringResponse.getType();
    }

    @Override
	public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);        
        // The answer is written as stored, without trimming.
        ques.answer = new Answer(answer);
    }

    @Override
	void writeFieldsTo(Hashtable t) {
        // Hashtable rejects null values, so a question or answer that was never set makes put
        // throw NullPointerException.
        t.put("question",question);
        t.put("answer",answer);
        super.writeFieldsTo(t);
    }

    @Override // for XML
	public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
        question = trimNullifyEmpty(ques.text);
        if (ques.answer != null) {
            // With no answer element, the previous answer is kept.
            answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
        }
    }
    
        
    @Override
    public void init(String[] fields, String value) throws InitException {
        // Only fields[0] is examined, and values are stored untrimmed.
        final String tag = fields[0];
        if (tag.equals("question")) 
            question = value;
        else if (tag.equals("answer"))
            answer = value;
        else
            super.init(fields,value);
    }

    @Override
    protected boolean isComplete() {
        // At most one message is recorded: a missing question hides a missing answer. The
        // superclass checks run only when both are present. The result depends only on whether any
        // message was appended.
        resetIncompleteMsg();                
        if (question == null) {
            incompleteMsg.append(MessageUtils.getMessage("KeyWords.QuestionIsNotSet")).append("<BR>");
        }
        else if (answer == null) {
            incompleteMsg.append(MessageUtils.getMessage("KeyWords.AnswerIsNotSet")).append("<BR>");
        }
        else
        {
            super.isComplete();
        }
        final boolean complete = incompleteMsg.length() == 0;
        return setQuestionOK(complete);
    }
    
    
    
    String getValue(Response r) {
        if (r != null) {
            // The raw value is returned without trimming; grading tolerates spacing because hash
            // normalizes it.
            return (String) r.getValue(0);
        }
        return "";
    }

    private static String escapeHtml(String s) {
        // A null input comes back as null. Only these five characters change, so "a<b" becomes
        // "a&lt;b".
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
    
    @Override
	public String poseInHtml(String id, Response prev, Version v, HttpServletRequest request) {
        try {
            String prevResponse = getValue(prev);
            // The textarea gains one row per 60 characters of the previous response: 130
            // characters give 4 + 2 = 6 rows. The prior text is escaped so it cannot end the
            // textarea early.
            int length = prevResponse.length();
            String response = getResponseTypeTag(id) +
                                 randomizeText(question, v) + 
                              "<p>"  +
                              "<textarea\n" +
                              "               cols=60 rows=" + (4+length/60) + "\n" +
                              "               name=\"ans." + id + ".value\" wrap=physical>" +
                              escapeHtml(prevResponse) +
                              "</textarea>";
            return response;
        }
        catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("KeyWords.Question"),"", e);
        }
    }
    
    @Override
	public String poseInStaticHtml(Version v) {
        try {
            return randomizeText(question, v);
        }
        catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("KeyWords.Question"),question, e);
        }
    }

    @Override
	public double grade(Response r, Version v) {
        try {
            // The randomized answer is parsed again on every call. An unbalanced parenthesis
            // throws inside KeyWordHolder and scores 0. Example: the answer "The (mitochondria) is
            // the (powerhouse)" and the response "Powerhouse: MITOCHONDRIA!" score 1, because
            // order and case are ignored.
            KeyWordHolder ans = new KeyWordHolder(randomizeText(answer, v));
            return (ans.equals(getValue(r))) ? 1 : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    @Override
	public String commentOnResponseInHtml(Response resp, double grade, Version v,Assignment.FeedbackPolicy fbPolicy) {
        try {
            Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
            Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
            if (fbPolicy == null) {
                ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
                cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            } else {
                ansPolicy = fbPolicy.getAnswerPolicy();
                cmtPolicy = fbPolicy.getCommentPolicy();
            }
            // The inherited passingScore is overwritten here, with a default of 1.0 when there is
            // no response, and it decides only which icon is shown.
            passingScore = resp == null ? 1.0 : resp.getPassingScore();
            String s = "";  
            s += "<table><tr><td width=20></td>";            
            s += "<td>" + randomizeText(question, v) + "</td>";
            s += "<td width=20></td>";
            s += "<td>"+ (grade>=passingScore?
                "<div align='center'><img src=\"" + "modules/skin/images/grading/correct.png\">" +
                "<br><b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>" :
                "<div align='center'><img src=\"" + "modules/skin/images/grading/incorrect.png\">" +
                "<br><b><font color='#CC0000'>" + MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>") +
                "</td>";
            s += "</tr></table>\n";
            
            // referenced hints
            s += getRefdHintsAsHtml(resp);
                
            s += "<table>";
            s += "<tr><td valign=top><b>" + MessageUtils.getMessage("KeyWords.YourAnswer") +  "</b></td>";
            s += "<td>" + escapeHtml(getValue(resp)) + "</td></tr>\n";
            // Which answer and comment rows appear depends on the grade being exactly 1,
            // independent of the passingScore used for the icon.
            if( grade == 1 ) {
                switch( ansPolicy ) {
                case ALWAYS:
                case CORRECT_RESPONSE:
                    s += "<tr><td><b>" + MessageUtils.getMessage("KeyWords.CorrectAnswer") +  "</b></td>";
                    // The holder's toString gives the answer with the parentheses removed and each
                    // token preceded by a space.
                    s += "<td>" + new KeyWordHolder(randomizeText(answer, v)) + "</td></tr>\n";
                    break;
                default:
                    break;
                }
                switch( cmtPolicy ) {
                case ALWAYS:
                case CORRECT_RESPONSE:
                    // The inherited comment is shown only when it is set.
                    if( comment != null ) {
                        s += "<tr><td><b>" + MessageUtils.getMessage("KeyWords.Comment") +  "</b></td>";
                        s += "<td>" + randomizeText(comment, v) + "</td></tr>\n";
                    }
                    break;
                default:
                    break;
                }
            } else {
                switch( ansPolicy ) {
                case ALWAYS:
                case INCORRECT_RESPONSE:
                    s += "<tr><td><b>" + MessageUtils.getMessage("KeyWords.CorrectAnswer") +  "</b></td>";
                    s += "<td>" + new KeyWordHolder(randomizeText(answer, v)) + "</td></tr>\n";
                    break;
                default:
                    break;
                }
                switch( cmtPolicy ) {
                case ALWAYS:
                case INCORRECT_RESPONSE:
                    if( comment != null ) {
                        s += "<tr><td><b>" + MessageUtils.getMessage("KeyWords.Comment") +  "</b></td>";
                        s += "<td>" + randomizeText(comment, v) + "</td></tr>\n";
                    }
                    break;
                default:
                    break;
                }
            }
            s += "</table>\n";

            return s;
        } catch( Exception e ) {
            return reportRandomizationError(MessageUtils.getMessage("KeyWords.CommentError"), "", e);
        }
    }

    @Override
	public String[] getAnswer() {
        // There is always exactly one entry, so getSize returns 1.
        String[] ans = new String[1];
        ans[0] = answer;
        return ans;
    }

    @Override
	public int getSize() {
        return getAnswer().length;
    }

    /**
     * A non-static inner class: it keeps a reference to its KeyWords instance, which must
     * therefore be Serializable as well.
     */
    class KeyWordHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		String source, correctAnswer;
        String keywords[];
        
        KeyWordHolder(String text) {
            source = text;
            StringBuffer correctAnswerBuffer = new StringBuffer(text.length());
            Vector keywordlist = new Vector();
            // The delimiters come back as tokens, and kw records whether parsing is inside
            // parentheses. A "(" inside parentheses or a ")" outside them throws RuntimeException.
            final StringTokenizer stz = new StringTokenizer(text, "()", true);
            boolean kw = false;
            while( stz.hasMoreTokens() ) {
                String t = stz.nextToken();
                if( kw ) { // in a parenthesis
                    if( t.equals("(") ) {
                        throw new RuntimeException(MessageUtils.getMessage("KeyWords.RepeatedOpeningBrace", new Object[]{text}));
                    } else if( t.equals(")") ) {
                        kw = false;
                    } else {
                        // The keyword is stored normalized, while the display text keeps the raw
                        // token. For "a (B c) d" the keyword list is ["b c"].
                        keywordlist.addElement(hash(t));
                        correctAnswerBuffer.append(" ");
                        correctAnswerBuffer.append(t);
                    }
                } else {
                    if( t.equals("(") ) {
                        kw = true;
                    } else if( t.equals(")") ) {
                        throw new RuntimeException(MessageUtils.getMessage("KeyWords.RepeatedClosingBrace", new Object[]{text}));
                    } else {
                        correctAnswerBuffer.append(" ");
                        correctAnswerBuffer.append(t);
                    }
                }
            }
            correctAnswer = correctAnswerBuffer.toString();
            keywordlist.copyInto(keywords=new String[keywordlist.size()]);
        }

        @Override
		public String toString() {
            return correctAnswer;
        }

        public String source() {
            return source;
        }

        /**
         * This overload takes a String and does not override Object.equals. Each keyword only has
         * to occur as a substring of the normalized response, so "cat" is found in "concatenate".
         * An answer with no keywords accepts every response.
         */
        public boolean equals(String response) {
            response = hash(response);
            for( int i = 0; i < keywords.length; i++ ) {
                if( response.indexOf(keywords[i]) < 0 ) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Lowercase ASCII letters and digits are kept, and uppercase ASCII letters are lowered.
         * Every run of other characters, non-ASCII letters included, becomes one space. The flag
         * starts true, so leading separators are dropped, while a trailing run leaves one space: "
         * Hello, World!" becomes "hello world ".
         */
        private String hash(String s) {
            final StringBuffer sb = new StringBuffer(s.length());
            boolean lastCharWasWhitespace = true;
            for( int i = 0; i < s.length(); i++ ) {
                char c = s.charAt(i);
                if( c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ) {
                    sb.append(c);
                    lastCharWasWhitespace = false;
                } else if( c >= 'A' && c <= 'Z' ) {
                    sb.append((char)(c - 'A' + 'a'));
                    lastCharWasWhitespace = false;
                } else {
                    if( !lastCharWasWhitespace ) {
                        sb.append(' ');
                        lastCharWasWhitespace = true;
                    }
                }
            }
            return sb.toString();
        }
    }
}
