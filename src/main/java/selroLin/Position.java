package selroLin;

import gateway.AnswerSheet;

/**
 * Where a question of an adaptive assignment comes from: its branch, the question group within
 * the branch, the question within the group, the group's order id among the assignment's groups
 * and the branch action that led to it. Positions are equal when branch, group and question are.
 */
public class Position {
    private final int branchIndex;
    private final int groupIndex;
    private final int questionIndex;
    private final int orderId;
    private final int action;

    public Position(int branchIndex, int groupIndex, int questionIndex, int orderId) {
        this(branchIndex, groupIndex, questionIndex, orderId, AdaptiveStats.NO_CHANGE);
    }

    public Position(int branchIndex, int groupIndex, int questionIndex, int orderId, int action) {
        this.branchIndex = branchIndex;
        this.groupIndex = groupIndex;
        this.questionIndex = questionIndex;
        this.orderId = orderId;
        this.action = action;
    }

    /** The position of the k-th question of the answer sheet. */
    public Position(AnswerSheet sheet, int k) {
        this(sheet.getBranch(k), sheet.getBranchIndex(k), sheet.getQuestionRefIndex(k), sheet.getQuestionGroup(k),
                sheet.getAction(k));
    }

    public int getBranchIndex() {
        return branchIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getAction() {
        return action;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Position)) {
            return false;
        }
        Position p = (Position) o;
        return p.branchIndex == branchIndex && p.groupIndex == groupIndex && p.questionIndex == questionIndex;
    }

    public int hashCode() {
        return (branchIndex * 31 + groupIndex) * 31 + questionIndex;
    }

    /** A list of the 1-based branch, group and question numbers, as the policy algorithms read it. */
    public String toString() {
        return "[" + (branchIndex + 1) + "," + (groupIndex + 1) + "," + (questionIndex + 1) + "]";
    }
}
