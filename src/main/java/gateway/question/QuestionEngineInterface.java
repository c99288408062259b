/*
 * Declares the calls the question-engine pages use to render a question with indicators and an
 * answer display, count its allowed attempts and show its correct answer.
 */
package gateway.question;

import gateway.question.random.RandomizationException;
import gateway.response.Response;

import javax.servlet.http.HttpServletRequest;

/** A question that the question-engine pages pose with indicators, answers and attempts. */
public interface QuestionEngineInterface {
    String poseInlineHtmlForQE(String id, Response prev, Version v, HttpServletRequest request, boolean disable,
            boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText)
            throws RandomizationException;

    int getNumberOfAttempts(int attemptNumberFromPolicy);

    String showCorrectAnswer(Response r, Version v) throws RandomizationException;
}
