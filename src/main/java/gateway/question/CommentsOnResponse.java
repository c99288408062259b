/*
 * Collects the feedback on one graded response for the comments page. Setters fill the two
 * feedback policies, the comment, the hints HTML and the correct flag, and addGradingComment
 * appends the per-part entries, which getGradingComments returns in the order they were added.
 */
package gateway.question;

import gateway.Assignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The feedback on one graded response as the comments page shows it: the policies, the
 * question's comment, the hints and one GradingComment per part.
 */
public class CommentsOnResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The list is returned directly, so callers see and can change it; it starts empty and is
     * never null.
     */
    private final List<GradingComment> gradingComments = new ArrayList<GradingComment>();
    /**
     * Both policies stay null until they are set, so readers must handle the unset case.
     */
    private Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy;
    private Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
    private String comment;
    private String hintsHtml;
    /**
     * Stays false until setCorrect is called.
     */
    private boolean correct;

    public CommentsOnResponse() {
    }

    public void addGradingComment(GradingComment c) {
        gradingComments.add(c);
    }

    public List<GradingComment> getGradingComments() {
        return gradingComments;
    }

    public Assignment.FeedbackPolicy.FEEDBACK_TYPE getAnsPolicy() {
        return ansPolicy;
    }

    public void setAnsPolicy(Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy) {
        this.ansPolicy = ansPolicy;
    }

    public Assignment.FeedbackPolicy.FEEDBACK_TYPE getCmtPolicy() {
        return cmtPolicy;
    }

    public void setCmtPolicy(Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy) {
        this.cmtPolicy = cmtPolicy;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getHintsHtml() {
        return hintsHtml;
    }

    public void setHintsHtml(String hintsHtml) {
        this.hintsHtml = hintsHtml;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    /** The feedback on one part: the correct answer, the response and an error, as HTML. */
    public class GradingComment implements Serializable {
        /**
         * GradingComment is an inner class, not static, so each instance is created through an
         * enclosing CommentsOnResponse (outer.new GradingComment()), and serializing it also
         * serializes that enclosing object.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Each of these stays null until its setter runs, and the strings are stored as given.
         */
        private String answerHtml;
        private String responseHtml;
        private String errorMsg;

        public GradingComment() {
        }

        public String getAnswerHtml() {
            return answerHtml;
        }

        public void setAnswerHtml(String answerHtml) {
            this.answerHtml = answerHtml;
        }

        public String getResponseHtml() {
            return responseHtml;
        }

        public void setResponseHtml(String responseHtml) {
            this.responseHtml = responseHtml;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
