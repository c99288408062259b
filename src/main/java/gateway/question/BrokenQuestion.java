/*
 * Replaces a question with one fixed localized message: posing, static rendering and feedback all
 * return the text built by getMessage from the recorded test bank name, location and the two
 * numbers i and j. Grading always returns 0, and no answers are expected.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.response.Response;
import gateway.response.StringResponse;

import javax.servlet.http.HttpServletRequest;

public class BrokenQuestion extends Question {

  private static final long serialVersionUID = 1L;
  
  String testbankName;
  String loc;
  int i;
  int j;

  /**
   * The four names are captured for the message; i and j go through parseInt, so a non-numeric
   * value throws NumberFormatException, and any other name goes to the superclass.
   */
  public void init(String[] attNames, String attValue) throws InitException {
    String s = attNames[0];
    if (s.equals("qbName")) {
      testbankName = attValue;
    } else if (s.equals("loc")) {
      loc = attValue;
    } else if (s.equals("i")) {
      i = Integer.parseInt(attValue);
    } else if (s.equals("j")) {
      j = Integer.parseInt(attValue);
    } else {
      super.init(attNames,attValue);
    }
  }

  public String[] getAnswer() {
    return new String[0];
  }

  public int getSize() {
    return getAnswer().length;
  }

  protected String getResponseType() {
    return StringResponse.getType();
  }

  public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
    return getMessage();
  }

  public String poseInStaticHtml(Version v) {
    return getMessage();
  }

  public double grade(Response r, Version v) {
    return 0;
  }

  public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
    return getMessage();
  }

  private String getMessage() {
    // The arguments are positional: two paragraph tags, j placed before i, and testbankName given
    // twice.
    String m = MessageUtils.getMessage("BrokenQuestion.QuestionsLoadingError",
        new Object[] {"<p>",
      testbankName,
      "<p>",
      new Integer(j),
      new Integer(i),
      testbankName,
      loc
    });
    return m;
  }

}
