/*
 * Declares the rendering and feedback calls a question must offer to appear inside another
 * question's text. Each call works against a Version and may raise RandomizationException.
 */
package gateway.question;

import gateway.question.random.RandomizationException;
import gateway.response.Response;

import javax.servlet.http.HttpServletRequest;

/** A question that can stand inside the text of another (Blanks, DynamicInline). */
public interface InlineQuestion {
    String poseInlineHtml(String id, Response prev, Version v, HttpServletRequest request, boolean disable)
            throws RandomizationException;

    String poseStaticInlineHtml(Version v) throws RandomizationException;

    String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request)
            throws RandomizationException;

    String getAnswerForFeedback(Response r, Version v) throws RandomizationException;

    String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException;

    String getResponseForFeedback(Response r, Version v) throws RandomizationException;

    String getResponseForFeedback(Response r, Version v, String questionId, int attempt)
            throws RandomizationException;

    /**
     * MathDisplayQuestion answers this with StringListResponse.getType().
     */
    String getResponseType();
}
