package elroRia;

import gateway.AnswerSheet;
import gateway.Assignment;

/**
 * Progress of a mastery test: for each question group, how many of its questions were
 * asked and answered correctly, against the number it requires (its "select" count).
 */
public class Stats {

    private final int[] asked;

    private final int[] correct;

    private final int[] required;

    private final boolean[] penalty;

    private int closedByLast = -1;

    public Stats(AnswerSheet sheet) {
        Assignment asgn = sheet.getAssignment();
        int n = asgn.size();
        asked = new int[n];
        correct = new int[n];
        required = new int[n];
        penalty = new boolean[n];
        for (int i = 0; i < n; i++) {
            required[i] = asgn.getQuestionGroup(i).getSelect();
        }
        for (int k = 0; k < sheet.getSize(); k++) {
            int g = sheet.getQuestionGroup(k);
            asked[g]++;
            if (sheet.getResponse(k) == null) {
                continue;
            }
            if (sheet.getGrade(k) >= 1.0) {
                correct[g]++;
                if (k == sheet.getSize() - 1 && correct[g] == required[g]) {
                    closedByLast = g;
                }
            } else {
                penalty[g] = true;
            }
        }
    }

    public int size() {
        return required.length;
    }

    public int getCorrect(int i) {
        return correct[i];
    }

    public int getRequired(int i) {
        return required[i];
    }

    public int[] getAsked() {
        return asked;
    }

    /** A question of group i was answered wrongly. */
    public boolean isPenalty(int i) {
        return penalty[i];
    }

    /** Every group has as many correct answers as it requires. */
    public boolean isClosed() {
        return getNewQuestionGroup() == -1;
    }

    /** The group that the last answer completed, or -1. */
    public int getGroupClosedByLastAnswer() {
        return closedByLast;
    }

    /** The first group still short of correct answers, or -1 when the test is mastered. */
    public int getNewQuestionGroup() {
        for (int i = 0; i < required.length; i++) {
            if (correct[i] < required[i]) {
                return i;
            }
        }
        return -1;
    }
}
