/*
 * Runs a tutorial practice loop over the student's current answer sheet, where the question being
 * worked on is always the last one on the sheet. init loads the sheet and the response and creates
 * the frame, and run then chooses a handler from actionID. Each handler fills cgi values, inserts
 * a template, enables or disables menu buttons and calls manage. The hints a student has opened
 * travel between requests as a hidden comma-separated list of indices, and newQuestion appends a
 * randomly chosen question group to the sheet and clears that state.
 */
package tutorial;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.utilities.hints.HintBean;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.PageManager;
import gateway.question.Html5Question;
import gateway.question.Question;
import gateway.question.Version;
import gateway.response.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import skin.QuestionFrame;

public class Action extends Tutorial {
    // files for display
    private static final File QUESTION_SHEET = new File(TUTORIAL, "questionSheet.html");
    private static final File QUESTION = new File(TUTORIAL, "question.html");
    private static final File HINT = new File(TUTORIAL, "hint.html");
    private static final File SOLUTION = new File(TUTORIAL, "solution.html");
    private static final File CORRECT = new File(TUTORIAL, "correct.html");
    private static final File INCORRECT = new File(TUTORIAL, "incorrect.html");

    /**
     * Created in init, so run and every handler depend on init having been called first.
     */
    private QuestionFrame fr;
    private Response resp;
    protected AnswerSheet sheet;
    /**
     * Index of the last question on the sheet; it is -1 when the sheet is empty, which makes run
     * fetch a new question.
     */
    protected int currQu;

    @Override
    public void init() {
        super.init();

        sheet = student.getCurrent();
        resp = super.getResponse(1);

        // the current question is the last one on the sheet
        currQu = sheet.getSize() - 1;

        if (resp == null) {
            // The request's "response" value is parsed only when the inherited lookup for question
            // 1 returns null.
            resp = Response.getResponse(cgi.getProperty("response"));
        }

        if (resp != null) {
            // Hidden again so the response is still available on the next request, e.g. for
            // grading after a hint.
            hide("response", resp.toString());
        }
        hide("hintsSeen");

        fr = new QuestionFrame(this);
        // Outer page; each handler inserts its own template into it.
        fr.setContent(QUESTION_SHEET);
    }

    public void run() {
        String action = cgi.getProperty("actionID", "");
        // Sets the hidden actionID for the next form post to try_again.
        hide("actionID", "try_again");

        if (action.startsWith("hint")) {
            // The digits after "hint" are 1-based, so "hint2" selects index 1; a suffix that is
            // not a number throws NumberFormatException.
            hint(Integer.parseInt(action.substring("hint".length())) - 1);
        } else if (action.equals("solution")) {
            seeSolution();
        } else if (action.equals("grade")) {
            grade();
        } else if (action.equals("try_again")) {
            display();
        } else if (action.equals("quit_save")) {
            fr.setContent(CLOSE_AND_REFOCUS);
            fr.manage();
        } else if (action.equals("try_another")) {
            newQuestion();
        } else if (currQu >= 0) {
            display();
        } else {
            newQuestion();
        }
    }

    /**
     * Display the hint specified by index
     *
     * @param hintIndex the index of the hint to display
     */
    private void hint(int hintIndex) {
        Version v = sheet.getVersion(currQu);
        Question qu = sheet.getQuestion(currQu);
        List<HintBean> hints = qu.getHints(v);

        // An index outside the hint list makes List.get throw.
        cgi.put("hint", hints.get(hintIndex).getHint());

        String hintsSeen = cgi.getProperty("hintsSeen", "");
        // Appends to the list, e.g. "" becomes "0," and then "0,1,"; repeating an index is
        // harmless because displayHints only sets flags.
        hintsSeen += hintIndex + ",";
        cgi.put("hintsSeen", hintsSeen);
        hide("hintsSeen");

        fr.insertTemplate(HINT);
        fr.setActiveButton("MenuItem.actions.assignment.try_again", true);
        fr.setActiveButton("MenuItem.actions.assignment.try_another", true);
        // displayHints reads hintsSeen back from cgi, so the put above must come before this call
        // for the new hint to be marked as seen.
        fr.setActiveButton("MenuItem.actions.assignment.hint", displayHints(qu, v));
        fr.setActiveButton("MenuItem.actions.assignment.solution", displaySolution(qu, v));
        fr.setActiveButton("MenuItem.actions.assignment.grade", false);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);

        fr.manage();
    }

    private void display() {
        Version v = sheet.getVersion(currQu);
        Question qu = sheet.getQuestion(currQu);

        // When initialize returns false, the question's incomplete message is shown in place of
        // the posed question.
        if (qu.initialize(v)) {
            StringBuffer sb = new StringBuffer(sheet.getAssignment().getHeaderText());
            sb.append("<div class='row section'>");
            sb.append("<div class='span3 sectionName'><h3>");
            sb.append(MessageUtils.getMessage("Tutorial.SectionName"));
            sb.append("</h3></div>");
            sb.append("<div class='span9 sectionMain questionStyle'>");
            sb.append(qu.poseInHtml("1", resp, v, getHttpServletRequest()));
            sb.append("</div>");
            sb.append("</div>");

            // The library is attached to the buffer before it is stored, so the stored HTML
            // already includes it.
            Html5Question.attachLibToSource(sb, getHttpServletRequest());
            cgi.put("question", sb.toString());
        } else {
            cgi.put("question", "<DIV CLASS=\"questionstyle\">" + qu.getIncompleteMsg() + "</DIV>");
        }

        // Page 1 supplies both the full and the short module title.
        PageManager manager = PageManager.getPageManager(sheet, 1, getHttpServletRequest());
        cgi.put("module title", manager.getTitle(1));
        cgi.put("moduleShortName", manager.getShortTitle());

        fr.insertTemplate(QUESTION);
        fr.setActiveButton("MenuItem.actions.assignment.try_again", false);
        fr.setActiveButton("MenuItem.actions.assignment.try_another", true);
        fr.setActiveButton("MenuItem.actions.assignment.hint", displayHints(qu, v));
        fr.setActiveButton("MenuItem.actions.assignment.solution", displaySolution(qu, v));
        fr.setActiveButton("MenuItem.actions.tutorial.grade", true);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);

        // A question without a "global.style" entry adds an empty style string.
        fr.addStyleString(qu.getEnv("global.style", ""));

        fr.manage();
    }

    private void grade() {
        // The response is written to the sheet before grading so that getGrade scores it.
        sheet.setResponse(currQu, resp);
        double grade = sheet.getGrade(currQu);
        Version v = sheet.getVersion(currQu);
        Question qu = sheet.getQuestion(currQu);

        // Only a grade of exactly 1.0 counts as correct; partial credit shows the incorrect page
        // and enables try again.
        if (grade == 1.0) {
            fr.insertTemplate(CORRECT);
            fr.setActiveButton("MenuItem.actions.assignment.try_again", false);
        } else {
            fr.insertTemplate(INCORRECT);
            fr.setActiveButton("MenuItem.actions.assignment.try_again", true);
        }

        fr.setActiveButton("MenuItem.actions.assignment.try_another", true);
        // Hints are switched off once the answer has been graded.
        fr.setActiveButton("MenuItem.actions.assignment.hint", false);
        fr.setActiveButton("MenuItem.actions.assignment.solution", displaySolution(qu, v));
        fr.setActiveButton("MenuItem.actions.assignment.grade", false);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);

        fr.manage();
    }

    /**
     * Check if any hints apply to the question. If so, display those hints in the interface. If not, disable the hints menu.
     * 
     * @param qu is the question to check
     * @param v is the version of the question
     * @return boolean indicating whether or not there are any hints associated with the question
     */
    private boolean displayHints(Question qu, Version v) {
        boolean showHints = false;

        List<HintBean> hints = qu.getHints(v);
        if (!hints.isEmpty()) {
            // One flag per hint; a stored index at or beyond the hint count throws
            // ArrayIndexOutOfBoundsException.
            boolean[] hintsSeen = new boolean[hints.size()];

            String hs = cgi.getProperty("hintsSeen", "");
            // Hidden again so the seen list survives into the next request.
            hide("hintsSeen", hs);

            StringTokenizer stz = new StringTokenizer(hs, ",");
            StringBuffer sb = new StringBuffer();
            int i;
            while (stz.hasMoreTokens()) {
                hintsSeen[Integer.parseInt(stz.nextToken())] = true;
            }

            i = 0;
            for (boolean seen : hintsSeen) {
                if (seen) {
                    // E.g. with 3 hints and hintsSeen "1," the result is "Hint 1","Hint 2
                    // [Seen]","Hint 3".
                    sb.append("\"Hint ").append(i + 1).append(" [Seen]\"");
                } else {
                    sb.append("\"Hint ").append(i + 1).append("\"");
                }

                // Commas go only between entries, never after the last one.
                if (i < hints.size() - 1) {
                    sb.append(",");
                }

                i++;
            }

            cgi.put("hintDescription", sb.toString());
            showHints = true;
        }

        return showHints;
    }

    private boolean displaySolution(Question qu, Version v) {
        String solution = getSolution(qu, v);
        // True only for a non-empty solution or, when that is blank, a non-empty solution comment.
        return solution != null && solution.length() > 0;
    }

    /**
     * load a random new question and display it
     */
    private void newQuestion() {
        Assignment asgn = sheet.getAssignment();
        // Picks a group index in the range [0, size), e.g. size 4 and a random value of 0.73 give
        // 2.
        int qgrp = (int) (Math.random() * asgn.size());
        try {
            sheet.addQuestionGroup(qgrp);
        } catch (IOException e) {
            e.printStackTrace();
            die(e.getMessage());
        }
        // The new group is appended to the end of the sheet, so its last question becomes the
        // current one.
        currQu = sheet.getSize() - 1;
        Question q = sheet.getQuestion(currQu);
        Version v = sheet.getVersion(currQu);
        q.initialize(v);

        // Clears the hint history, the response and the first answer field so the new question
        // starts blank.
        cgi.put("hintsSeen", "");
        hide("hintsSeen");
        resp = null;
        cgi.put("ans.1", "");
        hide("ans.1");

        display();
    }

    private void seeSolution() {
        Version v = sheet.getVersion(currQu);
        Question qu = sheet.getQuestion(currQu);
        String solution = getSolution(qu, v);

        if ((solution == null) || (solution.length() == 0)) {
            // Used when neither a solution nor a solution comment exists.
            solution = MessageUtils.getMessage("Action.NoSolutionAvailable");
        }

        cgi.put("solution", solution);
        fr.insertTemplate(SOLUTION);

        fr.setActiveButton("MenuItem.actions.assignment.try_again", false);
        fr.setActiveButton("MenuItem.actions.assignment.try_another", true);
        fr.setActiveButton("MenuItem.actions.assignment.hint", false);
        fr.setActiveButton("MenuItem.actions.assignment.solution", false); // single use
        fr.setActiveButton("MenuItem.actions.assignment.grade", false);
        fr.setActiveButton("MenuItem.actions.practice.quit_save", true);

        fr.manage();
    }

    /**
     * Get the solution or solution comment from the question
     *
     * @return the solution in HTML format
     */
    private String getSolution(Question qu, Version v) {
        String solution = qu.getSolution(v);

        // if solution is blank, then see if there's a solution comment
        if ((solution == null) || (solution.length() == 0)) {
            // The comment may also be null or empty; callers check the result themselves.
            solution = qu.getComment(v);
        }
        return solution;
    }
}
