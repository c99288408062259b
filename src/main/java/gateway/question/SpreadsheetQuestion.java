/*
 * Placeholder question type: every posing and feedback method returns the same not-supported
 * message, grading always returns 0, and the answer list is empty.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.response.Response;
import gateway.response.StringResponse;

import javax.servlet.http.HttpServletRequest;

public class SpreadsheetQuestion extends Question {
	private static final long serialVersionUID = 1L;

	@Override
	public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
        return MessageUtils.getMessage("SpreadsheetQuestion.QuestionTypeIsNotSupported");
    }

    protected String getResponseType() {
        return StringResponse.getType();
    }

    /**
     * Every response scores 0, whatever the version.
     */
    public double grade(Response r, Version v) {
        return 0;
    }

    @Override
	public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
        return MessageUtils.getMessage("SpreadsheetQuestion.QuestionTypeIsNotSupported");
    }

    @Override
	public String poseInStaticHtml(Version v) {
        return MessageUtils.getMessage("SpreadsheetQuestion.QuestionTypeIsNotSupported");
    }

    @Override
	public String[] getAnswer() {
        return new String[0];
    }

    @Override
	public int getSize() {
        // Derived from the empty answer array, so the size is always 0.
        return getAnswer().length;
    }

}
