/*
 * Implements a fill-in-the-blanks question whose text mixes HTML with numbered markers, each
 * marker standing for an inline sub-question part. The text comes from a Ques element or a
 * "question" attribute, and QuestionTextIterator splits it into a list of Strings and zero-based
 * Integer part indices. Static HTML, interactive HTML, question-engine HTML and feedback each walk
 * that list in order. Text pieces are randomized with the whole version, and each index is handed
 * to its part's inline method with that part's sub-version from MultipartVersion. isComplete
 * checks the parts and marker indices that the walks later cast and look up.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.response.MultipartResponse;
import gateway.response.Response;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/** A sequence of questions */
public class Blanks extends MultipartQuestion implements QuestionEngineInterface{

  private static final long serialVersionUID = 1L;

  /** A list of Strings and Integers. Strings are treated as HTML text;
   *  a marker <i> in the text is stored as the index (i-1) of a question part
   */
  private List question;
  /**
   * The text the list was parsed from, with markers still in their 1-based form; the write methods
   * save this string rather than rebuilding it from the list.
   */
  private String quText;
  
  /**
   * Returns the parsed list itself, so changes a caller makes to it change what every walk
   * renders.
   */
  public List getBlanks() {
      return question;
  }

  /**
   * Parts are read by the superclass first; when trimNullifyEmpty yields null for the text,
   * question and quText keep their earlier values.
   */
  public void readElementsFrom(Ques q) throws InitException {
    super.readElementsFrom(q);
    if (trimNullifyEmpty(q.text) == null) {
      return;
    }
    // Trimming before parsing keeps leading and trailing whitespace from becoming String elements
    // of their own.
    QuestionTextIterator qti = new QuestionTextIterator(q.text.trim());
    question = new LinkedList();
    while (qti.hasNext()) {
      question.add(qti.next());
    }
    
    quText = q.text.trim();
  }

  /**
   * Only the first attribute name is examined; unlike readElementsFrom, the "question" value is
   * parsed and stored untrimmed.
   */
  public void init(String[] attNames, String attValue) throws InitException {
    if (attNames[0].equals("question")) {
      QuestionTextIterator qti = new QuestionTextIterator(attValue);
      question = new LinkedList();
      while (qti.hasNext()) {
        question.add(qti.next());
      }
      
      quText = attValue;
    } else {
      super.init(attNames, attValue);
    }
  }

  /**
   * Every part must be an InlineQuestion, the text must be set, and every marker must name a
   * part. Messages report 1-based numbers.
   */
  protected boolean isComplete() {
    // Clearing the message buffer first keeps messages from an earlier check from piling up.
    resetIncompleteMsg();
    boolean ok = super.isComplete();
    for (int i = 0; i < size(); i++) {
      if (!(getPart(i) instanceof InlineQuestion)) {
        incompleteMsg.append(MessageUtils.getMessage("Blanks.FieldIsNotAnInlineQuestionType", new Object[]{i+1})).append("<BR>");
        ok = false;
      }
    }
    if (question == null) {
      incompleteMsg.append(MessageUtils.getMessage("Blanks.MissingQuestionText")).append("<BR>");
      ok = false;
    }
    // The null test in the loop condition skips the marker check when there is no text. Example:
    // with 3 parts, "<4>" is stored as 3, which is not below size(), so the message reports 4 of
    // 3; "<0>" is stored as -1 and is caught by the k < 0 test.
    for (int i = 0; question != null && i < question.size(); i++) {
      Object x = question.get(i);
      int k;
      // k is assigned only when x is an Integer, because the && stops before the assignment for
      // String elements.
      if (x instanceof Integer && ((k = ((Integer)x).intValue()) >= size() || k < 0)) {
        incompleteMsg.append(MessageUtils.getMessage("Blanks.InvalidFieldNumber", new Object[]{k+1, size()})).append("<BR>");
        ok = false;
      }
    }
    return setQuestionOK(ok);
  }

  public void writeElementsTo(Ques q) {
    super.writeElementsTo(q);
    if (question != null) {
      q.text = new StringBuilder().append(quText).toString();
    }
  }


  void writeFieldsTo(Hashtable t){
      super.writeFieldsTo(t);
      if (question != null) {
      	t.put("question",quText);
      }
	}
  /**
   * Any exception in the walk, including a failed cast to InlineQuestion or a null list, is turned
   * into a randomization error message in the returned HTML.
   */
  public String poseInStaticHtml(Version v) {
    try {
      StringBuffer sb = new StringBuffer();
      // The multipart version yields one sub-version per part index, so the same part renders the
      // same way wherever its marker appears.
      MultipartVersion multiv = new MultipartVersion(v);
      for (int i = 0; i < question.size(); i++) {
        Object x = question.get(i);
        if (x instanceof String) {
          sb.append(randomizeText((String)x,v));
        } else if (x instanceof Integer) {
          int k = ((Integer)x).intValue();
          InlineQuestion q = (InlineQuestion) getPart(k);
          sb.append(q.poseStaticInlineHtml(multiv.getVersion(k)));
        }
      }
      return sb.toString();
    } catch (Exception e) {
      return reportRandomizationError(MessageUtils.getMessage("Blanks.Question"), "", e);
    }
  }

  public String poseInHtml(String id, Response prev, Version v, boolean isCompletion, int qIndex, HttpServletRequest request) {
    try {
      boolean fromQE = request.getSession().getAttribute("wsQuestionEngine") != null;
      
      StringBuffer sb = new StringBuffer();
      MultipartResponse mpp = (MultipartResponse)prev;
      MultipartVersion multiv = new MultipartVersion(v);
      sb.append(getResponseTypeTag(id));
      // The hidden ans.<id>.length field carries the part count, not the number of markers, so a
      // part with no marker or with two markers still counts once.
      sb.append("<input type=hidden name=\"ans").append("." + id + ".length\"");
      sb.append(" value=").append(size()).append(">\n");
      for (int i = 0; i < question.size(); i++) {
        Object x = question.get(i);       
        if (x instanceof String) {
          sb.append(randomizeText((String)x,v));
        } else if (x instanceof Integer) {
          int k = ((Integer)x).intValue();
          Question q = getPart(k);
          InlineQuestion inQ = (InlineQuestion) q;
          Version subV = multiv.getVersion(k);
          // With no earlier multipart response, every part is posed with a null previous response.
          Response prevResponse = mpp == null ? null : (Response)(mpp.getValue(k));
          // Each part gets the field id "<id>.<k>", so part 1 of question "q3" uses "q3.1".
          sb.append(inQ.poseInlineHtml(id + "." + k, 
                                       prevResponse, 
                                       subV, 
                                       request, 
                                       false
                                       ));
        }
      }
    return sb.toString();    
    } catch (Exception e) {
      e.printStackTrace();
      return reportRandomizationError(MessageUtils.getMessage("Blanks.Question"), "", e);
    }
  }

  public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
    // Passes a null questionId to the full version below.
    return commentOnResponseInHtml(r,grade,v,fbPolicy,null);
  }

  /**
   * Builds two parallel columns, the student's response and the correct answer, by appending every
   * text piece to both and each part's highlighted entry to the matching column. It then wraps
   * them in a table chosen by the feedback policy and adds hints, comments and a grade breakdown.
   */
  public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy, String questionId) {
    final String HILITE_CORR = "<span style=\"background-color: #ccffcc\"><tt><b>";
    final String CLOSE_CORR = "</b></tt></span>";
    final String HILITE_INCORR = "<span style=\"color: red; background-color: yellow\"><tt><b><u>&nbsp;&nbsp;";
    final String CLOSE_INCORR = "&nbsp;&nbsp;</u></b></tt></span>";

    Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
    // Without a policy, both the answer column and the comments are shown.
    if (fbPolicy == null) {
      ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
      cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
    } else {
      ansPolicy = fbPolicy.getAnswerPolicy();
      cmtPolicy = fbPolicy.getCommentPolicy();
    }
    MultipartResponse mpp = (MultipartResponse)r;
    MultipartVersion multiv = new MultipartVersion(v);

    StringBuffer corrText = new StringBuffer();
    StringBuffer respText = new StringBuffer();
    StringBuffer gradeExpl1 = new StringBuffer();
    StringBuffer gradeExpl2 = new StringBuffer();
    int totalPerc = 0;
    boolean allCorrect = true;
    boolean errFlag = false;
    StringBuffer errmsg = new StringBuffer();

    for (int i = 0; i < question.size(); i++) {
      Object thing = question.get(i);
      if (thing instanceof String) {
        //an <HTML> text field
        try {
          String s = (String)thing;
          corrText.append(randomizeText(s,v));
          respText.append(randomizeText(s,v));
        } catch (RandomizationException e) {
          // A randomization failure in any text piece replaces the whole feedback with the error
          // message.
          return reportRandomizationError(MessageUtils.getMessage("Blanks.Feedback"), "", e);
        }
      } else {
        //question
        int k = ((Integer)thing).intValue();
        Question q = getPart(k);
        InlineQuestion inlQu = (InlineQuestion) q;
        if (inlQu instanceof Html5Question) {
        	// Sets narrowerResponse to "true" on the current request when the part is an
        	// Html5Question.
        	UTF8Filter.webContext().getHttpServletRequest().setAttribute("narrowerResponse","true");
        }
        Response thisResp = mpp == null ? null : (Response)(mpp.getValue(k));
        Version thisVers;
        // If the sub-version cannot be rebuilt, the part's own version is used instead, and the
        // corrupted-question note is added once at the bottom whatever the number of failing
        // parts.
        try {
          thisVers = multiv.getVersion(k);
        } catch (Exception e) {
          if (!errFlag) {
            errmsg.append(MessageUtils.getMessage("Blanks.CorruptedQuestion"));
          }
          thisVers = q.getVersion();
          errFlag = true;
        }
        // The inherited passingScore field is overwritten for each part; with a null response the
        // threshold is 1.0, so only full marks pass.
        passingScore = r == null ? 1.0 : r.getPassingScore();
        double g = q.grade(thisResp,thisVers);
        try {
          // The grade must reach the passing score. A part with weight 0 is always shown
          // as correct, whatever was entered.
          if (g >= passingScore || getWeighting(k) == 0) {
            //Question answered correctly
            String disp = inlQu.getResponseForFeedback(thisResp,thisVers,questionId,0);
            respText.append(HILITE_CORR).append(disp).append(CLOSE_CORR);            
            if (inlQu instanceof Html5Question) {
           		corrText.append(HILITE_CORR).append(inlQu.getAnswerForFeedback(thisResp,thisVers,questionId)).append(CLOSE_CORR);
	        } else {
	            corrText.append(HILITE_CORR).append(disp).append(CLOSE_CORR);
            }
          } else {
            //Question answered incorrectly
            String corr = inlQu.getAnswerForFeedback(thisResp,thisVers,questionId);
            String incorr = inlQu.getResponseForFeedback(thisResp,thisVers,questionId,0);
            // Html5Question output goes into the columns without the highlight spans other parts
            // get.
            if (inlQu instanceof Html5Question) {
            	corrText.append(corr);
            	respText.append(incorr);
            } else {
            	corrText.append(HILITE_CORR).append(corr).append(CLOSE_CORR);
            	respText.append(HILITE_INCORR).append(incorr).append(CLOSE_INCORR);
            }
            allCorrect = false;
          }
        } catch (RandomizationException e) {
          return reportRandomizationError(MessageUtils.getMessage("Blanks.Feedback"), "", e);
        }
        // Rounds half up to a whole percentage of the total. Example: grade 0.5, weight 2, total 4
        // gives 100*0.5*2/4 + .5 = 25.5, stored as 25. With three parts of weight 1 all fully
        // correct, each gives 33, so the terms add up to 99.
        int weightedPerc = (int)(100.0*g*getWeighting(k)/getTotalWeight() + .5);
        respText.append("&nbsp;(").append(weightedPerc).append("%)");

        // A multiple-choice part's comment is appended under the ALWAYS and CORRECT_RESPONSE
        // comment policies, whether or not that part passed; other policies add none.
        if (q instanceof MultChQuestion) {
            MultChQuestion tmp = (MultChQuestion) q;
            switch (cmtPolicy) {
              case ALWAYS: 
              case CORRECT_RESPONSE:
                if (tmp.comments != null) {
                  respText.append("<br>" + MessageUtils.getMessage("Blanks.Comment")).append(" ").append(tmp.getComment(thisResp, thisVers.getLocal()));
                }
                break;
            }
        }
        
        // Builds the shown sum. Example: two parts of weight 1 graded 1.0 and 0.5 give
        // "1.0&times;1/2 + 0.5&times;1/2" and "50% + 25%".
        if (gradeExpl1.length()>0) gradeExpl1.append(" + ");
        gradeExpl1.append(g).append("&times;").append(getWeighting(k)).append("/")
            .append(getTotalWeight());
        if (gradeExpl2.length()>0) gradeExpl2.append(" + ");
        gradeExpl2.append(weightedPerc).append("%");
        totalPerc += weightedPerc;
      }
    }

    StringBuffer sb = new StringBuffer();

    sb.append("\n\n<TABLE BORDER=\"0\">\n");
    sb.append("<TR>\n");
    sb.append("<TD WIDTH=\"1\"></TD>\n");
    sb.append("<TD>\n");
    sb.append("<TABLE BORDER=\"0\" CELLPADDING=\"5\" WIDTH=\"650\">");
    // Both columns appear only when the answer policy matches the outcome (ALWAYS or
    // CORRECT_RESPONSE when all parts pass, ALWAYS or INCORRECT_RESPONSE otherwise); any other
    // policy shows the response column alone.
    if (allCorrect) {
      switch (ansPolicy) {
      case ALWAYS: 
      case CORRECT_RESPONSE:
        sb.append("<TR><TH class=\"detailHeading\" WIDTH=\"325\">")
            .append(MessageUtils.getMessage("Blanks.YourResponse")).append("</TH>")
            .append("<TH class=\"detailHeading\" WIDTH=\"325\">")
            .append(MessageUtils.getMessage("Blanks.CorrectResponse")).append("</TH></TR>\n");        
        sb.append("<TR><TD valign=\"top\">\n").append(respText).append("</TD>\n");
        sb.append("<TD valign=\"top\">\n").append(corrText).append("</TD>\n");
        break;
      default: 
        sb.append("<TR><TH class=\"detailHeading\">")
            .append(MessageUtils.getMessage("Blanks.YourResponse")).append("</TH>\n");
        sb.append("<TR><TD>\n").append(respText).append("</TD>\n");
        break;
      }      
    } else {
      switch (ansPolicy) {
      case ALWAYS: 
      case INCORRECT_RESPONSE:
        sb.append("<TR><TH class=\"detailHeading\" WIDTH=\"325\">")
            .append(MessageUtils.getMessage("Blanks.YourResponse")).append("</TH>")
            .append("<TH class=\"detailHeading\" WIDTH=\"325\">")
            .append(MessageUtils.getMessage("Blanks.CorrectResponse")).append("</TH></TR>\n");        
        sb.append("<TR><TD valign=\"top\">\n").append(respText).append("</TD>\n");
        sb.append("<TD valign=\"top\">\n").append(corrText).append("</TD>\n");
        break;
      default: 
        sb.append("<TR><TH class=\"detailHeading\">")
            .append(MessageUtils.getMessage("Blanks.YourResponse")).append("</TH></TR>\n");
        sb.append("<TR><TD>\n").append(respText).append("</TD>\n");
        break;
      }      
    }
    sb.append("</TD>\n");
    sb.append("<TD>");
    // The badge beside the table reflects allCorrect, so one failing part marks the whole question
    // incorrect.
    sb.append(allCorrect
        ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>"
            + MessageUtils.getMessage("Button.Correct.Label") + "</font></b></div>"
        : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>"
            + MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>");
    sb.append("</TD>\n");
    sb.append("</TR>\n");
    
    sb.append("</TD>\n");
    sb.append("</TR>\n");
    sb.append("</TABLE>\n\n");

    // Hints referenced by the response are placed after the response table and before the comment.
    sb.append(getRefdHintsAsHtml(r));
    
    // The question's own comment follows the same policy matching as the table; the total-grade
    // line appears only when some part failed.
    if (allCorrect) {  //all subquestions answered correctly
      switch (cmtPolicy) {
      case ALWAYS: 
      case CORRECT_RESPONSE:
        if (comment != null) {
          sb.append("<tr><td colspan=\"4\"><b>").append(MessageUtils.getMessage("Blanks.Comment")).append("</b></td></tr>\n");
          try {
            sb.append("<tr><td></td><td>").append(randomizeText(comment,v)).append("</td></tr>\n");
          } catch (RandomizationException e) {
            sb.append(reportRandomizationError(MessageUtils.getMessage("Blanks.Feedback"), "", e));
          }
        }
        break;
      }      
    } else { //some subquestions answered incorrectly
      sb.append("<P>");
      sb.append("<b>").append(MessageUtils.getMessage("Blanks.TotalGrade")).append("</b> ").append(gradeExpl1).append(" = ").append(gradeExpl2).append("<P>");
      switch (cmtPolicy) {
      case ALWAYS: 
      case INCORRECT_RESPONSE:
        if (comment != null) {
          sb.append("<tr><td colspan=\"4\"><b>").append(MessageUtils.getMessage("Blanks.Comment")).append("</b></td></tr>\n");
          try {
            sb.append("<tr><td></td><td>").append(randomizeText(comment,v)).append("</td></tr>\n");
          } catch (RandomizationException e) {
            sb.append(reportRandomizationError(MessageUtils.getMessage("Blanks.Feedback"), "", e));
          }
        }
        break;
      }
    }

    // The corrupted-version note is added at the end, so the feedback above it is still shown.
    if (errFlag) {
      sb.append("<TR><TD COLSPAN=3>");
      sb.append("<font color=red><i>").append(errmsg).append("</font>");
      sb.append("</TD></TR>");
    }
    sb.append("</TABLE>");
    return sb.toString();
  }

  /**
   * The number of attempts is the smallest number allowed by any part that is an
   * InlineQuestion, but at least one.
   */
  public int getNumberOfAttempts(int attemptNumberFromPolicy) {
    // Starts from the policy's count and only ever lowers it. Example: policy 3 with inline parts
    // allowing 2 and 5 gives 2; a part allowing 0 would give 0, which the return raises to 1.
    // Parts that are not InlineQuestion are ignored.
    int attempts = attemptNumberFromPolicy;
    int qAttempts = attemptNumberFromPolicy;
    if (qus!=null) {
      for (int i=0; i<qus.length;i++) {
          if (qus[i] instanceof InlineQuestion) {
            qAttempts = ((QuestionEngineInterface)qus[i]).getNumberOfAttempts(attemptNumberFromPolicy);
            if (qAttempts < attempts) {
              attempts = qAttempts;
            }
          }
      }          
    }
    //make sure we always get at least once chance
    return (attempts < 1) ? 1 : attempts;
  }

  /**
   * Works like poseInHtml, but also hands each part its graded response, a correctness flag and
   * the attempt state.
   */
  public String poseInlineHtmlForQE(String id, Response prev, Version v,
      HttpServletRequest request, boolean isCompletion, boolean correct,
      boolean showCorrectnessIndicator, boolean isShowingAnswer,
      boolean queryEngineQuestion) throws RandomizationException {
    try {
      StringBuffer sb = new StringBuffer();
      MultipartResponse mpp = (MultipartResponse)prev;
      MultipartVersion multiv = new MultipartVersion(v);
      sb.append(getResponseTypeTag(id));
      sb.append("<input type=hidden name=\"ans").append("." + id + ".length\"");
      sb.append(" value=").append(size()).append(">\n");
      for (int i = 0; i < question.size(); i++) {
        Object x = question.get(i);       
        if (x instanceof String) {
          sb.append(randomizeText((String)x,v));
        } else if (x instanceof Integer) {
          int k = ((Integer)x).intValue();
          Question q = getPart(k);
          InlineQuestion inQ = (InlineQuestion) q;
          Version subV = multiv.getVersion(k);
          Response prevResponse = null;
          if (mpp!=null) {
            prevResponse = (Response) mpp.getValue(k);
            // The part's response object from the multipart response is changed in place: the
            // graded part at the same index is attached to it.
            if (prevResponse!=null && mpp.getGradedResponse()!=null) {
              // pull out the corresponding graded component
              prevResponse.setGradedResponse((Response) mpp.getGradedResponse().getValue(k));
            } 
          }
          // With no earlier response for the part, a full grade of 1.0 is needed to count as
          // correct.
          double inPassingScore = prevResponse == null ? 1.0 : prevResponse.getPassingScore();
          int attempts = getNumberOfAttempts();
          // Example: 3 attempts with 3 left gives 0 attempts tried, so q_correct stays false
          // without grading the part.
          int attemptsTried = attempts - getNumberOfAttemptsLeft();
          // Only the exact string "true" in the request attribute turns on showing the answer; a
          // missing attribute counts as false.
          boolean showQEAnswer = (
        		  request.getAttribute("showCorrectAnswerForGrading") == null ? false : 
        		  		(request.getAttribute("showCorrectAnswerForGrading").equals("true") ? true : false));
          // Every part receives false here, whatever the caller passed in.
          queryEngineQuestion = false;
          boolean q_correct = attemptsTried > 0 ? (q.grade(prevResponse,subV) >= inPassingScore) : false;
          // The caller's isCompletion and isShowingAnswer are not passed on; completion is true
          // once no attempts are left, and the answer flag comes from the request attribute.
          sb.append(((QuestionEngineInterface)inQ).poseInlineHtmlForQE(id + "." + k, 
                prevResponse, 
                subV, 
                request, 
                getNumberOfAttemptsLeft() < 1,
                q_correct,
                showCorrectnessIndicator,
                showQEAnswer,
                queryEngineQuestion));
        }
      }
    return sb.toString();    
    } catch (Exception e) {
      e.printStackTrace();
      return reportRandomizationError(MessageUtils.getMessage("Blanks.Question"), "", e);
    }
  }

	public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
		// Returns an empty string for any response and version.
		return "";
	}
  
  /**
   * Splits text into runs of plain text and markers "<digits>", returning each marker as its
   * number minus one. Example: "A <1> and <2>." yields "A ", 0, " and ", 1, ".". Tags such as
   * "<b>" have no digits only and stay inside the text.
   */
  public static class QuestionTextIterator implements Iterator {
    private String text;
    private int pos; //next character in text to be looked at
    /**
     * A marker with more digits than an int holds makes parseInt throw NumberFormatException out
     * of next().
     */
    private static final Pattern PATT = Pattern.compile("<(\\d+)>", Pattern.DOTALL);
    private Matcher mtch;

    public QuestionTextIterator(String s) {
      super();
      pos = 0;
      text = s;
      mtch = PATT.matcher(text);
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    /**
     * An empty string yields no elements at all.
     */
    public boolean hasNext() {
      if (pos < text.length()) {
        return true;
      } else {
        return false;
      }
    }
    public Object next() {
      if (pos >= text.length()) {
        throw new NoSuchElementException();
      }
      // find(pos) resets the matcher and searches from pos, so each call looks only at the unread
      // rest of the text.
      if (mtch.find(pos)) {
        if (mtch.start() == pos) {
          pos = mtch.end();
          return new Integer(Integer.parseInt(mtch.group(1))-1);
        } else {
          // Text before the next marker is returned first, and pos stops at the marker's start so
          // the following call returns the marker.
          String s = text.substring(pos, mtch.start());
          pos = mtch.start();
          return s;
        }
      } else {
        // With no markers left, the remaining text is returned as one piece.
        String s = text.substring(pos, text.length());
        pos = text.length();
        return s;
      }
    }
  }
}
