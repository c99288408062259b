/*
 * Customizes an assignment question sheet. It enables the grade and quit-and-save buttons and
 * builds a navigation menu from the answer sheet. It renders each question with optional feedback,
 * try-another and help controls, and sends a try_another action to a page redisplay. The menu is
 * stored as a request attribute each time the page buttons are shown. Grading first records an
 * ALLOW_GRADING authorization for the current user on this test, then generates a version for
 * every answer sheet item, and only then runs Grader.
 */
package brisaRa;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.layout.bean.MenuItem;
import com.tallezo.velrenor.layout.tiles.AssignmentFrameController;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.AssignmentPolicyDTO;
import com.tallezo.velrenor.session.Context;

import gateway.AnswerSheet;
import gateway.QuestionGroup;
import gateway.StudentGateway;
import gateway.question.Question;

import java.util.ArrayList;
import java.util.List;

public class QuestionSheet extends calveVex.QuestionSheet {

	  @Override
	  protected void showPageButtons(AssignmentPolicyDTO policy) {
		    fr.setActiveButton("MenuItem.actions.assignment.grade", true);
		    fr.setActiveButton("MenuItem.actions.assignment.quit_save", true);
		    showNextBackButtons(policy);
		    createBrisaRaMenu();
	  }

	  @Override
	  protected void requestGrade() {

	      Context ctx = Context.getContext(cgi.getSession());
	      student.setAllow(StudentGateway.AUTHORIZATION_TYPE.ALLOW_GRADING, ctx.getUser(), testId);
	      AnswerSheet sheet = active.getAnswerSheet();

	      // Generate versions now that grading is requested.
	      for (int i = 0; i < sheet.getSize(); i++) {
	          // Each index from 0 to size-1 gets a version generated. With an empty sheet the loop
	          // does nothing and Grader still runs.
	          sheet.generateVersion(i);
	      }
	      run(Grader.class);
	  }

	  @Override
	  protected String getGradingModuleName() {
	    return "brisaRa.Grader";
	  }

	  private void createBrisaRaMenu() {
		 AnswerSheet sheet = active.getAnswerSheet();
		 ArrayList<MenuItem> menu = new ArrayList<MenuItem>();
		 // insure that question groups are displayed in order of appearance 
		 int currentTargetGroupId = -1;
		 List<MenuItem> currentTargetGroupItems = new ArrayList<MenuItem>();
		 // Consecutive items with the same question group id are collected, and a change of id
		 // flushes the batch into the menu. With group ids 5,5,7 the menu gets one node for group
		 // 5 holding the first two questions, then the third question on its own. With 5,7,5 it
		 // gets three single entries, because group 5 reappears after another group has started.
		 for (int i = 0; i < sheet.getSize(); i++) {
			Question curQuestion = sheet.getQuestion(i);
			AnswerSheetItemDTO curSheetItem = sheet.getAnswerSheetItemDTO(i);
			int questionGroupId = curSheetItem.getQuestionGroup();
			if (questionGroupId != currentTargetGroupId) {
				// False only on the first item, when the starting id of -1 has no collected items
				// yet.
				if (currentTargetGroupItems.size() > 0) {
					menu.add(generateGroupItem(sheet.getAssignment().getQuestionGroup(currentTargetGroupId), currentTargetGroupItems));
				}
				currentTargetGroupItems = new ArrayList<MenuItem>();
				currentTargetGroupId = questionGroupId;
			}
			currentTargetGroupItems.add(generateQuestionMenuItem(curQuestion, i));
				
		 }
		 // Flushes the final batch, which the loop itself never adds.
		 menu.add(generateGroupItem(sheet.getAssignment().getQuestionGroup(currentTargetGroupId), currentTargetGroupItems));
		 fr.getRequest().setAttribute("instruction_module_menu", menu);
	  }
	  private MenuItem generateGroupItem(QuestionGroup questionGroup, List<MenuItem> currentTargetGroupItems) {
		  // A group with two or more questions becomes a parent item named by the group's short
		  // name, with the questions as sub-items. A single question is returned as is, without a
		  // group wrapper.
		  if (currentTargetGroupItems.size() > 1) {
			    MenuItem currentTargetGroupMenuItem = generateGroupMenuItem(questionGroup);						
			    currentTargetGroupMenuItem.addSubItems(currentTargetGroupItems);										
			    return currentTargetGroupMenuItem;
		  } else {
			  return currentTargetGroupItems.get(0);
		  }
	  }
	  private MenuItem generateGroupMenuItem(QuestionGroup curGroup) {
		  return new MenuItem(curGroup.getAvailableShortName());
	  }
	  private MenuItem generateQuestionMenuItem(Question curQuestion, int index) {
		  MenuItem item = AssignmentFrameController.getQuestionPageMenu(
				    "test.Test", testId, active.getStudent().getActiveClass().getClassId(), index,
				    curQuestion.getAvailableShortName(),false);
		  // Only the item whose index equals the current page gets the current style class.
		  if (index == currPage) {
			  item.setStyleClass("current");
		  }
		  return item;
	  }

	  /**
	   * Instruction Module assumes a flat test structure in terms of numbering -
	   * questionTagGroups are not used - and can therefore be displayed trivially as
	   * all questions in one and just one questionTagGroup
	   */
	  @Override
	  protected String[] getQuestionTags(int pageNum) {
		    return new String[]{""};
	  }

	  
	  @Override
	  protected StringBuilder formatQuestionForDisplay(String tag, String question,boolean showHowDidIDo) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(tag);
		    sb.append(question);
		    String questionHelp = practiceTest.QuestionSheet.getQuestionHelp(cgi.getRequest());
		    // The button block is written only when there is feedback to offer or help text. On an
		    // algorithmic page with neither, the try-another link is not written either, since it
		    // sits inside this block.
		    if (showHowDidIDo || questionHelp.length()>0) {
			    sb.append("<div class='questionButtons'>");
			    if (showHowDidIDo){
				    sb.append("<a href='javascript:doInSessionFeedback()' class='btn btn-primary'>");
			    	sb.append(MessageUtils.getMessage("QuestionSheet.HowDidIDo.Label"));
			    	sb.append("</a>&nbsp;");
			    }
			    if (pm.pageContainsAlgorithm(currPage)) {
				    // The link starts with the hidden class and calls doAction with try_another,
				    // which handleAction below intercepts.
				    sb.append("<a href='javascript:doAction(\"try_another\")' class='btn hidden tryAnother'>");
				    sb.append(MessageUtils.getMessage("MenuItem.actions.assignment.try_another"));
				    sb.append("</a>");  
			    }
			    sb.append(questionHelp);
			    sb.append("</div>");
		    }
		    return sb;
	  }

	  /**
	   * Overriding to be able to call tryAnother()
	   */
	  @Override
	  protected void handleAction(String action) {
	    if (action.equals("try_another")) {
	      prepareForPageAction(); 
	      tryAnother();
	    } else {
	      super.handleAction(action);
	    }
	  }
	  private void tryAnother() {
		  showActualPage(true);
	  }

}
