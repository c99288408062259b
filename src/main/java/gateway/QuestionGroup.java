package gateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of interchangeable questions of an assignment: a test draws getSelect() of them, each
 * worth getWeighting() points.
 */
public class QuestionGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QuestionRef> questions = new ArrayList<QuestionRef>();
    private String name;
    private String shortName;
    private int select = 1;
    private int weighting = 1;
    private int orderId;

    public QuestionGroup() {
        super();
    }

    public int size() {
        return questions.size();
    }

    public QuestionRef get(int i) {
        return questions.get(i);
    }

    public void add(QuestionRef ref) {
        questions.add(ref);
    }

    public void add(int i, QuestionRef ref) {
        questions.add(i, ref);
    }

    public void addAll(List<QuestionRef> refs) {
        questions.addAll(refs);
    }

    public QuestionRef remove(int i) {
        return questions.remove(i);
    }

    public List<QuestionRef> getQuestions() {
        return questions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /** The short name, else the name, else the empty string. */
    public String getAvailableShortName() {
        if (shortName != null && shortName.trim().length() > 0)
            return shortName;
        return name == null ? "" : name;
    }

    /** The name, or dflt when the group has none. */
    public String getDescription(String dflt) {
        return name != null && name.trim().length() > 0 ? name : dflt;
    }

    /** How many of the questions a test draws; never more than the group holds. */
    public int getSelect() {
        return Math.min(select, questions.size());
    }

    int getSelectCount() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public int getWeighting() {
        return weighting;
    }

    public void setWeighting(int weighting) {
        this.weighting = weighting;
    }

    /** The position of the group among the assignment's groups. */
    public int getOrderId() {
        return orderId;
    }

    void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
