/*
 * Holds one branch of an adaptive assignment: its name, weight, flags for scrambling, recycling
 * and being the starting branch, and an ordered, changeable list of question groups.
 * AssignmentContent fills and reads the group list directly. It also sets the order id and the
 * starting flag through their package-private setters when it loads or renumbers the branches.
 */
package gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A branch of an adaptive assignment: question groups of one level that the adaptive policy
 * moves between.
 */
public class AssignmentBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getGroups returns this list as is, so adding to that list changes the branch;
     * AssignmentContent.load and renumber rely on this.
     */
    private final List<QuestionGroup> groups = new ArrayList<QuestionGroup>();
    private String name;
    private double weight;
    private boolean scrambled;
    private boolean recycle;
    private boolean startingBranch;
    /**
     * Set by AssignmentContent.renumber to the branch's index in the branch list. It is saved as
     * orderid and stored on each of the branch's groups as their branch number.
     */
    private int orderId;

    public AssignmentBranch(String name, double weight) {
        this.name = name;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isScrambled() {
        return scrambled;
    }

    public void setScrambled(boolean scrambled) {
        this.scrambled = scrambled;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public boolean isStartingBranch() {
        return startingBranch;
    }

    void setStartingBranch(boolean startingBranch) {
        this.startingBranch = startingBranch;
    }

    /** The position of the branch in its assignment. */
    public int getOrderId() {
        return orderId;
    }

    void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int size() {
        return groups.size();
    }

    public QuestionGroup getQuestionGroup(int i) {
        return groups.get(i);
    }

    public List<QuestionGroup> getGroups() {
        return groups;
    }

    public void addQuestionGroup(int i, QuestionGroup group) {
        groups.add(i, group);
    }
}
