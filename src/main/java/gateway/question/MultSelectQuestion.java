/*
 * Implements a multiple-selection question: the student may tick any number of checkboxes, and the
 * answer key is a list of 1-based choice numbers, which may be re-derived for each version when
 * the question is algorithmic. Choices are shown in the order given by getPermutation for the
 * version, so display position i shows stored choice perm[i]. Selections are indexed by display
 * position, while the key is indexed by stored choice. grade gives +1 per correct tick and -1 per
 * wrong tick, divides by the number of correct choices, clamps at zero and records that count for
 * the HTML feedback. The pose methods write checkboxes named "ans.<id>.<i>", whose "checked"
 * values come back as a string-list response that getSelection reads; the key must be loaded
 * through readElementsFrom or init before checking, grading or rendering.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.Assignment;
import gateway.UserFriendlyException;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * A multiple selection question.
 */
class MultSelectQuestion extends MultChQuestion 
implements InlineQuestion, QuestionEngineInterface {
  
  private static final long serialVersionUID = 1L;
  /**
   * The answer key. It stays null until init or readElementsFrom sees an answer;
   * isComplete(Version) reports that case, and the grading, rendering and writing methods need it
   * to be set.
   */
  private CorrectResponses theCorrectResponses;
  /**
   * The number of correct choices as computed by the most recent grade call.
   * commentOnResponseInHtml prints this field rather than recomputing it, so it reads zero before
   * any grading.
   */
  private int totalCorrect;


  /**
   * Builds graded feedback: a table with one row per displayed choice, showing the choice text and
   * Yes/No, plus an indicator and a points cell where the answer policy allows it for the pass or
   * fail outcome. This table is then wrapped with a correct/incorrect badge, the count of correct
   * choices, referenced hints and, policy permitting, the instructor comment. Passing means grade
   * >= passingScore, and a null policy shows everything.
   */
  @Override
  public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
    StringBuffer s = new StringBuffer();
    StringBuffer tableHead = new StringBuffer();
    StringBuffer tableBody = new StringBuffer();
    StringBuffer tableCmt = new StringBuffer();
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

    try{
      String version = v.getLocal();
      // passingScore is an inherited field assigned here. With no response the threshold is 1, so
      // only a full grade counts as passing.
      passingScore = ((r==null)?1:r.getPassingScore());

      s.append("<table>");

      s.append("<tr>");
      s.append("<td>");
      s.append(question).append("<P>");
      s.append("</td>");
      
      tableHead.append("<table cellpadding=4 border=1>");

      tableHead.append("<tr>");
      tableHead.append("<th align=\"center\">").append(MessageUtils.getMessage("MultSelectQuestion.Choice")).append("</th>");
      tableHead.append("<th align=\"center\">").append(MessageUtils.getMessage("MultSelectQuestion.Selected")).append("</th>");
      tableHead.append("<th><img src=\"modules/skin/images/grading/correct_incorrect.gif\" height=\"22\" width=\"50\"></th>");

      // selected is indexed by display position and correctResponses by stored choice, which is
      // why each row looks up correctResponses[perm[i]].
      boolean selected[] = getSelection(r);

      boolean correctResponses[] = theCorrectResponses.getCorrectResponses(v) ;    // Which responses are correct.
 
      int perm[] = getPermutation(version);

      for (int i=0; i< choices.size(); i++){
        tableBody.append("<tr>");

        tableBody.append("<td align=\"left\">");
        tableBody.append(choices.elementAt(perm[i]));
        tableBody.append("</td>");

        String isSelected = selected[i]?"Yes":"No";
        tableBody.append("<td align=\"center\">");
        tableBody.append(isSelected);
        tableBody.append("</td>");

        // The indicator and points cells appear under ALWAYS, under CORRECT_RESPONSE when passing,
        // or under INCORRECT_RESPONSE when failing. Otherwise a single "withheld" cell is written
        // in place of the two cells that getFeedbackLabel writes.
        if (grade >= passingScore){
          switch (ansPolicy) {
            case ALWAYS:
            case CORRECT_RESPONSE:
              getFeedbackLabel(tableBody, selected, correctResponses, perm, i);
              break;
            default:
              tableBody.append("<td align=\"center\"><font color=\"blue\">[").append(MessageUtils.getMessage("MultSelectQuestion.AnswerWithheld")).append("]</font></td>");
              break;
          }
        } else {
          switch (ansPolicy) {
            case ALWAYS:
            case INCORRECT_RESPONSE:
              getFeedbackLabel(tableBody, selected, correctResponses, perm, i);
              break;
            default:
              tableBody.append("<td align=\"center\"><font color=\"blue\">[").append(MessageUtils.getMessage("MultSelectQuestion.AnswerWithheld")).append("]</font></td>");
              break;
          }
        }
        tableBody.append("</tr>\n");
      }
      // The Points header follows the same policy rule as the rows, so the header gains its extra
      // column exactly when the rows carry the points cell.
      if (grade >= passingScore) {
        switch (ansPolicy) {
          case ALWAYS:
          case CORRECT_RESPONSE:
            tableHead.append("<th>").append(MessageUtils.getMessage("MultSelectQuestion.Points")).append("</th>");
            break;
          default:
            // Leave the column out entirely.
        }
      } else {
        switch (ansPolicy) {
          case ALWAYS:
          case INCORRECT_RESPONSE:
            tableHead.append("<th>").append(MessageUtils.getMessage("MultSelectQuestion.Points")).append("</th>");
            break;
          default:
            // Leave the column out entirely.
        }
      }
      tableHead.append("</tr>");
      s.append(tableHead);
      s.append(tableBody);
      s.append("</table>");

      // additional rows: row 1 (column 1): grades, column 2: the score
      // row 2 (column1) total possible available correct choices
      StringBuffer sHolder = new StringBuffer();
      // The outer layout table holds the choice table on the left, the correct/incorrect badge on
      // the right, and a second row with the number of correct choices.
      sHolder.append("<table>");
      sHolder.append("<tr><td>");
      sHolder.append(s);
      sHolder.append("</td>");
      sHolder.append("<td>");
      sHolder.append(((grade >= passingScore)?
                      "<div align='center'>" + "<img src=\"modules/skin/images/grading/correct.png\">"
                      +"<br>"+"<b><font color='#006600'>"+MessageUtils.getMessage("Button.Correct.Label")+"</font></b>"+"</div>" :
                      "<div align='center'>" + "<img src=\"modules/skin/images/grading/incorrect.png\">"
                      +"<br>"+"<b><font color='#CC0000'>"+MessageUtils.getMessage("Button.Incorrect.Label")+"</font></b>"+"</div>"));
      sHolder.append("</td>");
      sHolder.append("</tr>");
      sHolder.append("<tr>");
      sHolder.append("<td>");
      // Reads the field left by the last grade call, so the count shown depends on grade having
      // run for this question beforehand.
      sHolder.append(MessageUtils.getMessage("MultSelectQuestion.NumberOfAvailableCorrectChoices") + totalCorrect);

      sHolder.append("</td>");
      sHolder.append("</tr>");

      //Adding help link
      sHolder.append("<tr>");
      sHolder.append("<td>");
      // The servlet request comes from the UTF8Filter web context, because this method receives no
      // request parameter.
      HttpServletRequest request = UTF8Filter.webContext().getHttpServletRequest();
      appendGradingHelpLink(request);
      sHolder.append("</tr>");
      sHolder.append("</td>");

      sHolder.append("</table>");

      // Hints referenced by the response are appended after the layout table and before any
      // comment.
      sHolder.append(getRefdHintsAsHtml(r));

      // The comment policy uses the same pass/fail pairing as the answer policy. A null comment
      // adds nothing, and any other policy value matches no case, so the comment is skipped.
      if (grade >= passingScore){
        switch (cmtPolicy) {
          case ALWAYS:
          case CORRECT_RESPONSE:
            if (comment != null){
              getComment(tableCmt);
            }
            break;
        }
      } else {
        switch (cmtPolicy) {
          case ALWAYS:
          case INCORRECT_RESPONSE:
            if (comment != null){
              getComment(tableCmt);
            }
            break;
        }
      } 

      // randomizeText runs once over the whole assembled HTML, so version-dependent text in the
      // question, choices and comment is substituted together. A RandomizationException from here
      // or from getCorrectResponses returns an error report built from the partial table in s.
      return randomizeText(sHolder.append(tableCmt).toString(), v) ;
    }
    catch(RandomizationException e){
      return reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.QuestionError"), s.toString(), e);
    }
  }

  /**
   * Appends the instructor comment as a labelled two-cell table into the given buffer. Callers
   * check that comment is non-null first.
   */
  private void getComment(StringBuffer s) {
    s.append("<table cellspacing=\"10\">");
    s.append("<tr colspan=\"2\" valign=top><td align=\"left\"><b>").append(MessageUtils.getMessage("MultSelectQuestion.Comment")).append("</b></td>");
    s.append("<td align=\"left\">");
    s.append(comment);
    s.append("</td></tr>");
    s.append("</table>");
  }

  /**
   * Writes exactly two cells for display row i, matching grade's scoring. Selected and correct
   * gives a check and +1. Selected but not correct gives a cross and -1. Unselected but correct
   * gives a cross with an empty points cell. Unselected and not correct gives two blank cells.
   */
  private void getFeedbackLabel(StringBuffer s, boolean[] selected, boolean[] correctResponses, int[] perm, int i) {
    String imgCorrect = "<img src=\"modules/skin/images/grading/correct_small.png\" height=\"20\" width=\"21\">";
    String imgIncorrect = "<img src=\"modules/skin/images/grading/incorrect_small.png\" height=\"25\" width=\"24\">";
    // The cases are...
    // Correct choice and selected, draw a checkmark and +1
    // Incorrect choice and not selected, draw nothing
    // Incorrect choice and selected, draw an x and -1
    // Correct choice and not selected draw an x, 0 points
    if (selected[i] && correctResponses[perm[i]]) {
      s.append("<td align=\"center\"><font color=\"green\">").append(imgCorrect).append("</font></td>");
      s.append("<td align=\"center\">+1</td>");
    } else if (!selected[i] && !correctResponses[perm[i]]) {
      s.append("<td align=\"center\">&nbsp;</td>");
      s.append("<td align=\"center\">&nbsp;</td>");
    } else if (selected[i] && !correctResponses[perm[i]]) {
      s.append("<td align=\"center\"><font color=\"red\">").append(imgIncorrect).append("</font></td>");
      s.append("<td align=\"center\">-1</td>");
    } else if (!selected[i] && correctResponses[perm[i]]) {
      s.append("<td align=\"center\"><font color=\"red\">").append(imgIncorrect).append("</font></td>");
      s.append("<td align=\"center\">&nbsp;</td>");
    }
  }

  @Override
  public String getFormatErrors(Response r, Version v){
    // Performs no format validation and returns null for every response.
    return null;
  }


  /**
   * Lists the text of each selected choice in display order, each followed by "<br>". With nothing
   * selected the result is an empty string.
   */
  @Override
  String getResponse(Response resp, String version) {
    int perm[] = getPermutation(version);
    boolean selected[] = getSelection(resp);
    StringBuffer r = new StringBuffer();
    for (int i=0;i<selected.length;i++)
      if (selected[i]){
        r.append(choices.elementAt(perm[i]));
        r.append("<br>\n");
      }
    return r.toString();
  }

  @Override
  public String getResponseType() {
    return StringListResponse.getType();
  }
  
  
  /**
   * The result has one entry per choice and is all false for a null response. An entry is true
   * only when the matching value equals "checked", so null or empty values count as unticked. The
   * response must be a StringListResponse with at most one value per choice.
   */
  boolean[] getSelection(Response r) {
    // Determine which items were selected by the user.
    
    boolean point[] = new boolean[this.choices.size()];
    if (r==null) 
      return point;
    // XXX Assumes Response is a StringListResponse. Perhaps
    // it's just a StringResponse and you have to split it apart 
    // using splitIntoLines().  
    
    StringListResponse slr = (StringListResponse) r;
    for (int i = 0; i < slr.getSize(); i++)
      point[i] = "checked".equals(slr.getValue(i));
    return point;
  }


  /**
   * Worked example with identity permutation and 4 choices, key {1,3} (0-based {0,2}). Ticking 0
   * and 2 gives 2/2 = 1.0. Ticking 0 alone gives 1/2 = 0.5. Ticking 0 and 1 gives (1-1)/2 = 0.
   * Ticking only 1 gives -1/2, which is clamped to 0. A key randomization failure becomes a
   * UserFriendlyException carrying the error report.
   */
  @Override
  public double grade(Response resp, Version v) {
    boolean correctResponses[];

    try {
      correctResponses = theCorrectResponses.getCorrectResponses(v) ;
    }
    catch(RandomizationException e){
      throw new UserFriendlyException(reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.AnswerListError"), null, e));
    }
    
    boolean selected[] = getSelection(resp);
    int perm[] = getPermutation(v.getLocal());
    // This local shadows the field of the same name. It is copied into the field after the loop so
    // that later feedback can show it.
    int totalCorrect = 0;
    int correct = 0;
    
    for (int i=0; i<selected.length; i++)
      if (correctResponses[perm[i]]){
        totalCorrect ++;
        if (selected[i])
          correct ++;
      }
      else if (selected[i])
        correct --;
    
    double grade;
    
    // Avoids dividing by zero when the key marks no choice correct: any wrong tick then gives 0,
    // and leaving every box empty gives full marks.
    if (totalCorrect == 0)
      grade = ((correct <0)?0.0:1.0);
    else
      grade = ((double)correct)/totalCorrect;
    this.totalCorrect = totalCorrect;
    return grade<0?0:grade;
  }


  /**
   * After the superclass reads its elements, an answer element sets the inherited answer field to
   * "1" and builds the key from the regular answer text, passed through trimNullifyEmpty. Without
   * an answer element the key is left unchanged.
   */
  @Override
  public void readElementsFrom(Ques ques) throws InitException {
    super.readElementsFrom(ques);

    if (ques.answer != null) {
      super.answer = "1";
      theCorrectResponses = new CorrectResponses(trimNullifyEmpty(ques.answer.getRegularAnswer()));
    }
  }


  @Override
  public void init(String fields[], String value) throws InitException {
    // Field-based setup: the "answer" tag builds the key from the raw value and returns, and every
    // other tag goes to the superclass. fields must hold at least one element.
    String tag = fields[0];
    
    if (tag.equals("answer")) {
      super.answer = "1";
      theCorrectResponses = new CorrectResponses(value);
      return;
    }
    else {
      super.init(fields,value);
    }
  }


  /**
   * Clears the incomplete message before delegating, so text from an earlier check does not carry
   * over, then records the result through setQuestionOK.
   */
  @Override
  protected boolean isComplete() {
    super.resetIncompleteMsg();
    boolean complete = super.isComplete();

    return super.setQuestionOK(complete);
  }


  /**
   * A missing key is reported as incomplete. Otherwise the key's own check decides the algorithm
   * status, which setAlgorithmOK records.
   */
  @Override
  protected boolean isComplete(Version v) {
    if (theCorrectResponses == null) {
      incompleteMsg.append(MessageUtils.getMessage("MultSelectQuestion.EmptyListOfCorrectIndexes"));
      return setAlgorithmOK(false);
    }
    else
      return setAlgorithmOK(theCorrectResponses.isComplete(v)) ;

  }


  @Override
  public String poseInlineHtml(String id, Response prev, Version v, HttpServletRequest request, boolean disable) throws RandomizationException {
    // Passes null for correct, so the editable checkbox form is rendered.
    return poseInlineHtml(id, prev, v, request, disable, null );
  }


  /**
   * Constructs the HTML necessary to represent this Question inline with the rest of the Presentation.
   * @param request Web environment
   * @param v Version for private data
   * @param prev Previous response
   * @param disable should the question be disabled or not
   * @param correct how to constrain when pre-displaying answers or not
  */
  @Override
  public String poseInlineHtml(String id, Response prev, Version v, HttpServletRequest request, boolean disable, Boolean correct) 
  throws RandomizationException{
    StringBuffer sb = new StringBuffer();
    // A null vertical setting is treated as the vertical layout.
    if (vertical==null ||vertical) {
      appendVerticalTable(sb, id, prev, v, disable, correct);
    } else {
      appendHorizontalTable(sb, id, prev, v, disable, correct);
    }

    // The grading help link is registered unless the session carries the wsQuestionEngine
    // attribute.
    if (request.getSession().getAttribute("wsQuestionEngine") == null){
      appendGradingHelpLink(request);
    }

    // Any exception from randomizeText, not just RandomizationException, returns an error report
    // containing the unrandomized HTML.
    try {
      return randomizeText(sb.toString(), v);
    }
    catch (Exception e){
      return reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.QuestionError"), sb.toString(), e);
    }
  }

  @Override
  public String poseInlineHtmlForQE(String id, Response prev, Version v, HttpServletRequest request, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText) 
  throws RandomizationException{
    // The question text is randomized separately here and then prefixed. A RandomizationException
    // from this call propagates to the caller because it happens outside the try block below.
    StringBuffer qu = renderQuestionText( v, renderQuestionText);
    StringBuffer sb = new StringBuffer();
    if (vertical==null ||vertical) {
      appendQEVerticalTable(sb, id, prev, v, disable, correct, showIndicators, showAnswer );
    } else {
      appendQEHorizontalTable(sb, id, prev, v, disable, correct, showIndicators, showAnswer );
    }
    if (request.getSession().getAttribute("wsQuestionEngine") == null){
      appendGradingHelpLink(request);
    }

    try {
      // Only the choice table is randomized here, because qu already holds randomized text.
      return qu.append(randomizeText(sb.toString(), v)).toString();
    }
    catch (Exception e){
      return reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.QuestionError"), sb.toString(), e);
    }
  }

  /**
   * Returns an empty buffer when the question text is not requested, so the caller can always
   * append to it.
   */
  private StringBuffer renderQuestionText(Version v, boolean renderQuestionText) throws RandomizationException {
    StringBuffer qu = new StringBuffer() ;
    if (renderQuestionText) {
      qu.append(randomizeText(question, v));
      qu.append("<br>\n");
    }
    return qu;
  }

  /**
   * Lays out all choices in one table row. Indicator cells are added only when their conditions
   * hold, with no placeholder cell, so the number of cells per choice varies.
   */
  private void appendQEHorizontalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer) {
    boolean correctResponses[];

    try {
      correctResponses = theCorrectResponses.getCorrectResponses(v) ;
    }
    catch(RandomizationException e){
      throw new UserFriendlyException(reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.AnswerListError"), null, e));
    }

    boolean[] selected = getSelection(prev);
    int perm[] = getPermutation(v.getLocal());
    // Every indicator image of this question gets the same name, built from index 0 rather than
    // from the row.
    String imageFieldName = "ans." + id + "." + 0;

    // When the answer is known to be correct and indicators or answers are shown, the checkboxes
    // are locked. Only the local copy of disable changes.
    if (correct && (showIndicators || showAnswer)) disable = true;
    
    sb.append(getResponseTypeTag(id)).append("\n");
    sb.append("<input type=hidden name=\"ans.").append(id).append(".length\" value=\"").append(choices.size()).append("\">\n");

    sb.append("<table><tr>");
    boolean anyChioceSelected = false;
    for (int i=0; i<choices.size(); i++) {  
      if(selected[i])
        anyChioceSelected = true;
      // For a correct choice: a check is drawn if it is ticked with indicators on and any of
      // showAnswer, correct or disable holds; otherwise an arrow is drawn if showAnswer, or
      // indicators with disable. A wrong choice gets a cross only when it is ticked with
      // indicators on and showAnswer or disable holds. For example, with correct, showAnswer and
      // disable all false and indicators on, no row image appears.
      if (correctResponses[perm[i]]) {
        if (selected[i] && showIndicators && (showAnswer || correct || disable)) {
          sb.append("<td style=\"width: auto; vertical-align: top;\">")
            .append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">").append("</td>");
        } else if (showAnswer || (showIndicators && disable)) {
          sb.append("<td width=\"auto\">").append("<img src=\"modules/skin/images/grading/correct_arrow.png\">").append("</td>");
        }
      } else {
        if (selected[i] && showIndicators && (showAnswer || disable)) {
          sb.append("<td style=\"width: auto; vertical-align: top;\">")
            .append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">")
            .append("</td>");
        }
      }

      sb.append("<td style=\"width: auto;\">");
      sb.append("<input type=checkbox ");
      sb.append("name=\"ans.").append(id).append(".").append(i).append("\"");
      // Returning false from onclick stops the box from toggling while it still posts with the
      // form, unlike the disabled attribute used in the non-QE layouts.
      if (disable){
        sb.append(" onclick=\"return false\" ");
      }
      sb.append(" value=\"checked\"")
        .append(selected[i] ? " checked": "")
        .append(">")
        .append("</td>")

        .append("<td style=\"width: auto; vertical-align: top;\">")
          .append(choices.get(perm[i]))
          .append("</td>");
    }
    sb.append("</tr></table>");
    
    // Adds a single cross and a fixed English notice when the response is not marked correct,
    // answers are hidden, indicators are on and at least one box is ticked.
    if(!correct && !showAnswer && showIndicators && anyChioceSelected){
      sb.append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">");
      sb.append("<p class='inline red'>Your answer choices are not completely correct.</p>");
    }
  }

  /**
   * Lays out one row per choice. When no indicator applies, a fixed-width empty cell is written so
   * the checkbox column stays aligned.
   */
  private void appendQEVerticalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer) {
    boolean correctResponses[];

    try {
      correctResponses = theCorrectResponses.getCorrectResponses(v) ;
    }
    catch(RandomizationException e){
      throw new UserFriendlyException(reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.AnswerListError"), null, e));
    }
    int perm[] = getPermutation(v.getLocal());
    boolean selected[] = getSelection(prev);
    String imageFieldName = "ans." + id + "." + 0;

    if (correct && (showIndicators || showAnswer)) disable = true;

    // One row per choice: an optional correctness indicator, the checkbox and its label.
    sb.append(getResponseTypeTag(id) + "<br>\n");    
    sb.append("<input type=hidden name=\"ans." + id + ".length\" value=\"" + choices.size() +"\">\n");
    sb.append("<table>\n");  
    boolean anyChioceSelected = false;
    for (int i=0; i<choices.size(); i++) {      
      sb.append("<tr>");

      if(selected[i])
        anyChioceSelected = true;

      if (correctResponses[perm[i]]) {
        if (selected[i] && showIndicators && (showAnswer || correct || disable)) {
          sb.append("<td style=\"width: auto; vertical-align: top;\">")
            .append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">").append("</td>");
        } else if (showAnswer || (showIndicators && disable)) {
          sb.append("<td width=\"auto\">").append("<img src=\"modules/skin/images/grading/correct_arrow.png\">").append("</td>");
        } else {
          sb.append("<td width=\"10\"></td>");
        }
      } else {
        if (selected[i] && showIndicators && (showAnswer || disable)) {
          sb.append("<td style=\"width: auto; vertical-align: top;\">")
            .append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">")
            .append("</td>");
        } else {
          sb.append("<td width=\"10\"></td>");
        }
      }

      sb.append("<td>");
      sb.append("<input type=checkbox ");
      if (disable)
        sb.append(" onclick=\"return false\" ");
      sb.append("name=\"ans." + id + "." + i + "\" ");
      // This id is what the label's for attribute points to, so clicking the choice text toggles
      // the box.
      sb.append(" id=\"ans." + id + ".value." + i + "\"");
      sb.append(" value=\"checked\" ");
      sb.append( selected[i] ? "checked" : "" ).append(">");
      sb.append("</td>");
      
      sb.append("<td width=5></td>");
      sb.append("<td><label for=\"ans." + id + ".value." + i + "\">");
      sb.append(choices.elementAt(perm[i]) + "</label></td>");
      sb.append("</tr>\n");
    } // for each choice
    sb.append("</table>");
    if(!correct && !showAnswer && showIndicators && anyChioceSelected){
      sb.append("<img name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">");
      sb.append("<p class='inline red'>Your answer choices are not completely correct.</p>");
    }
  }

  /**
   * When correct is true, the selected choices are shown as comma-separated text, and hidden
   * inputs carry the selection forward unless disable is set. Otherwise a single-row table of
   * checkboxes with labels is drawn.
   */
  private void appendHorizontalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable, Boolean correct) {
    boolean[] selected = getSelection(prev);

    int perm[] = getPermutation(v.getLocal());
    sb.append(getResponseTypeTag(id)).append("\n");
    sb.append("<input type=hidden name=\"ans.").append(id).append(".length\" value=\"").append(choices.size()).append("\">\n");

    // If correctness can be determined, just report result rather than editable selection
    if (correct != null && correct) {
      boolean addComma = false;
      for (int i=0; i<choices.size(); i++) {  
        if (selected[i]) {
          if( ! disable) {
            sb.append("<input type=hidden ");
            sb.append("name=\"ans.").append(id).append(".").append(i).append("\"");
            sb.append(" value=\"checked\" checked=\"checked\" >");
          }
          sb.append("<span>").append(addComma ? ", " : "").append(choices.get(perm[i])).append("</span>");
          addComma = true;
        } else { // unselected answers are passed along as well
          if( ! disable) {
            sb.append("<input type=hidden ");
            sb.append("name=\"ans.").append(id).append(".").append(i).append("\"");
            sb.append(" value=\"checked\" >");
          }
        }
      } // for each choice
      return;
    } // correct known
    
    sb.append("<TABLE class='multiCh'>"); 
    sb.append("<TR>\n");
    for (int i=0; i<choices.size(); i++) {      
      sb.append("<td>");
      sb.append("<input type=checkbox ");
      sb.append("name=\"ans.").append(id).append(".").append(i).append("\"");
      // Browsers do not submit disabled checkboxes, so a disabled table posts no selections.
      if (disable)
        sb.append(" disabled=\"disabled\" readonly=\"readonly\" ");
      sb.append(" id=\"ans.").append(id).append(".value.").append(i).append("\"");
      sb.append(" value=\"checked\"");
      sb.append(selected[i] ? " checked" : "").append(">");
      sb.append("<TD><label for=\"ans.").append(id).append(".value.").append(i).append("\">");
      sb.append(choices.get(perm[i]));
      sb.append("</label></td>");
      sb.append("&nbsp;&nbsp;");
    } // for each choice
    sb.append("</TR></TABLE>\n");
  }

  /**
   * Lists the key's correct choices in display order, separated by commas, then randomizes the
   * text; the response is not used. Example: key {0,2} with perm [2,0,1] gives choice 2 then
   * choice 0.
   */
  @Override
  public String getAnswerForFeedback(Response r, Version v) throws RandomizationException{
    boolean[] sel = theCorrectResponses.getCorrectResponses(v);
    int[] perm = getPermutation(v.getLocal());
    StringBuffer sb = new StringBuffer();
    int c = 0;
    for(int i=0;i<choices.size();i++){
      if(sel[perm[i]]){
        if(c>0) sb.append(", ");
        sb.append(choices.get(perm[i]));
        c++;
      }
    }
    return randomizeText(sb.toString(), v);
  }

  @Override    
  public String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException{
    // questionId is ignored, and the result equals the two-argument form.
    return getAnswerForFeedback(r, v);
  }

  @Override    
  public String getResponseForFeedback(Response r, Version v) throws RandomizationException{
    boolean[] sel = getSelection(r);
    int[] perm = getPermutation(v.getLocal());
    StringBuffer sb = new StringBuffer();
    int c = 0;
    for(int i=0;i<choices.size();i++){
      if(sel[i]){
        if(c>0) sb.append(", ");
        sb.append(choices.get(perm[i]));
        c++;
      }
    }
    return randomizeText(sb.toString(), v);
  }

  @Override    
  public String  getResponseForFeedback(Response r, Version v, String questionId, int attempt) throws RandomizationException{
    return getResponseForFeedback(r, v);
  }

  @Override
  /**
   * Gives the HTML code for the question using the previous response and version
   * @param id identifies question just for HTML tags
   * @param prevResponse the student's previous answer
   * @param v has public and private data
   * @param request web request
   * @return HTML for the question
   */
  public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
    // Unlike the inline forms, the raw question text is included and randomized together with the
    // table. The table is always editable, since disable is false and correct is null.
    StringBuffer qu = new StringBuffer() ;
    qu.append(question).append("<br>\n");
    if (vertical == null || vertical)
      appendVerticalTable(qu, id, prevResponse, v, false, null);
    else
      appendHorizontalTable(qu, id, prevResponse, v, false, null);

    appendGradingHelpLink(request);

    qu.append("<P>");

    try {
      return randomizeText(qu.toString(), v);
    } catch (Exception e) {
      return reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.QuestionError"), qu.toString(), e);
    }
  }

  @Override
  public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request) 
  throws RandomizationException{
    // Emits only hidden fields: the choice count, the response type tag, and one field per ticked
    // choice whose value is its display index.
    StringBuffer target = new StringBuffer();

    String name = "ans."+id+".";
    
    // This propagates the choice length (used for grading)
    target.append("<input type=hidden ");
    target.append("name=\"ans."+id+".length"+"\" ");
    target.append("value=\"").append(choices.size()).append("\">\n");

    boolean[] selected = getSelection(prev);
    
    target.append(getResponseTypeTag(id));
    for (int i = 0; i < choices.size(); ++i) {
      if (selected[i]) {
        target.append("<input type=\"hidden\" ");
        target.append("name=\"").append(name).append(i).append("\" ");
        target.append("value=\"").append(i).append("\">\n");
      }
    }

    return target.toString();
  }

  /**
   * When correct is true, the selected choices are shown as comma-separated text. Unselected
   * choices get a hidden input with an empty value, which getSelection reads as unticked.
   * Otherwise a one-row-per-choice checkbox table is written.
   */
  private void appendVerticalTable(StringBuffer sb, String id, Response prevResponse, Version v, 
                                    boolean disable, Boolean correct) {
    int perm[] = getPermutation(v.getLocal());
    boolean selected[] = getSelection(prevResponse);
    
    sb.append(getResponseTypeTag(id)).append("<br>\n");
    sb.append("<input type=hidden name=\"ans.").append(id).append(".length\" value=\"").append(choices.size()).append("\">\n");
    
    // If correctness can be determined, just report result rather than editable selection
    if (correct != null && correct) {
      boolean addComma = false;
      for (int i=0; i<choices.size(); i++) {  
        if (selected[i]) {
          sb.append("<span>").append(addComma ? ", " : "").append(choices.elementAt(perm[i])).append("</span>");
          addComma = true;
          if( ! disable) {
            sb.append("<input type=hidden name=\"ans.").append(id).append(".").append(i).append("\" value=\"checked\" checked=\"checked\" >");            
          }
        } else if( ! disable) {
          sb.append("<input type=hidden ");
          sb.append("name=\"ans.").append(id).append(".").append(i).append("\" ");
          sb.append(" value=\"\" >");
        }
      } // for each choice
      return;
    }
    
    sb.append("<table>\n");
    for (int i=0; i<choices.size(); i++) {    
      sb.append("<tr>");

      // A width-10 spacer cell sits where the QE vertical layout would place its indicator.
      sb.append("<td width=10></td>");
      
      sb.append("<td>");
      sb.append("<input type=checkbox ");
      if (disable)
        sb.append(" disabled=\"disabled\" readonly=\"readonly\" ");
      sb.append("name=\"ans.").append(id).append(".").append(i).append("\" ");
      sb.append(" id=\"ans.").append(id).append(".value.").append(i).append("\"");
      sb.append(" value=\"checked\" ");
      sb.append( selected[i] ? "checked" : "" ).append(">");
      sb.append("</td>");
      
      sb.append("<td><label for=\"ans.").append(id).append(".value.").append(i).append("\">");
      sb.append(choices.elementAt(perm[i]) + "</label></td>");
      
      sb.append("</tr>\n");
    } // for each choice
    sb.append("</table>"); 
  }


  @Override
  public void writeElementsTo(Ques ques) {      
    // The key is written back as its source string, so theCorrectResponses must be set.
    super.writeElementsTo(ques);

    ques.answer = new Answer(theCorrectResponses.toString());
  }

  @Override
  void writeFieldsTo(Hashtable ans) {
    // Save data via the toString methods.  
    super.writeFieldsTo(ans);
    // Stored under "answer", the same tag that init reads. Hashtable rejects null values, so both
    // the key and its string must be non-null.
    ans.put("answer", theCorrectResponses.toString());
  }
  
   private void appendGradingHelpLink(HttpServletRequest request){
    // Registers the partial-grading help page under the "multiSelectGradingHelp" key, with a
    // localized label, through addHelpLink.
    String url = "modules/gateway.question.PartialGradingHelp";
    addHelpLink(request, "multiSelectGradingHelp", MessageUtils.getMessage("MultSelectQuestion.PartialGradingExplained"), url, false);
  }

   @Override
   public int getNumberOfAttempts(int attemptNumberFromPolicy) {
    // The policy's attempt count is returned unchanged.
    return attemptNumberFromPolicy;
  }

  /**
   * A non-static inner class, so it uses the outer question's choices, incompleteMsg,
   * isAlgorithmic and randomization. It keeps the key's source text and, for non-algorithmic
   * questions, a cached parse of it.
   */
  class CorrectResponses implements Serializable{
     
    private static final long serialVersionUID = 1L;
    String answerString ;     // A String specifying the answer.
    /**
     * The cached parse is filled by isComplete(Version) or by the first getCorrectResponses call,
     * and is used only when the question is not algorithmic.
     */
    boolean corr[];         // The contents of answerString as an array.

    CorrectResponses (String x)                { answerString=x; }
    /**
     * Checks against the outer question's current version.
     */
    public boolean isComplete ()               { return isComplete(getVersion()); }
    /**
     * For algorithmic questions this only confirms that the string randomizes. Otherwise it parses
     * and caches the key, and any parse failure, such as a non-number or an out-of-range choice,
     * adds a syntax message. The result is true only while the shared incompleteMsg is empty, so
     * earlier messages also make it false.
     */
    boolean isComplete (Version v) {
      if (isAlgorithmic()){
        try{
          randomizeNumeric(answerString, v);
          if (answerString == null) incompleteMsg.append(MessageUtils.getMessage("MultSelectQuestion.EmptyListOfCorrectChoices"));
        }
        catch (RandomizationException e) {incompleteMsg.append(reportRandomizationError(MessageUtils.getMessage("MultSelectQuestion.ChoiceListError"), answerString, e));}
      }
      else{
        try{
          corr = parse(answerString);
        }
        catch (Exception e){
          incompleteMsg.append(MessageUtils.getMessage("MultSelectQuestion.SyntaxError"));
        }
      }
      return (incompleteMsg.length() == 0);
    }
    
    /**
     * Algorithmic keys are substituted and parsed afresh on every call. A static key is parsed
     * once, and if that parse fails the cached key becomes all false, so grade then treats the
     * question as having no correct choices.
     */
    boolean[] getCorrectResponses (Version v) throws RandomizationException {
      // Return a set of booleans signalling which of the choices
      // are correct given the question's current dynamic value.
      if (isAlgorithmic()) {
        return parse(randomizeNumeric(answerString,v));
      }
      else {
        if (corr == null) {
          try {
            corr = parse(answerString);
          } catch (Exception e){
            corr = new boolean[choices.size()];
          }
        }
        return corr;
      }
    }


    public String toString ()   {return answerString;}

    /**
     * Tokens are split on commas, newlines, tabs and spaces, and each is read as a double and
     * truncated. "1, 3" with 4 choices gives [true,false,true,false], and "2.0" marks index 1;
     * duplicates are harmless. Zero or a number above the choice count throws
     * ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    private boolean[] parse(String x) {
      StringTokenizer stz = new StringTokenizer(x,",\n\t ");
      boolean b[] = new boolean[choices.size()];
      while (stz.hasMoreTokens()) {
        int k = (int)Double.parseDouble(stz.nextToken()) -1;    // 1-based choice number to 0-based index
        b[k] = true;
      }

      return b;
    }

  }
}
