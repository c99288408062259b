/*
 * Loads and saves an adaptive assignment from the XML Asgmt, and edits its branches and groups.
 * loadFrom reuses the base object when it is already adaptive. It reads the common parts, copies
 * each public String field of the policy object into the content's policy Properties under the
 * field's name, and builds each branch with its groups; saveTo writes these parts back the same
 * way. Every edit to the branch or group lists ends with content.renumber(), which keeps the group
 * numbers in branch order. getAdaptivePolicy(sheet, refresh) turns the stored rules into the
 * statistics object that picks the next question.
 */
package gateway;

import com.tallezo.velrenor.pm.dto.AdaptiveAssignmentPolicyBasicDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.assignment.assignmentAdaptivePolicies.AsgmtAdaptivePoliciesBasic;
import gateway.question.xml.assignment.assignmentBranch.AsgmtBranch;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtBranchQuesGroup;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import selroLin.AdaptiveStats;
import selroLin.BasicAdaptiveStats;
import selroLin.IRTAdaptiveStats;

/**
 * An assignment whose question groups lie in branches of increasing difficulty; the adaptive
 * policy (AsgmtAdaptivePoliciesBasic's names, kept with the content) moves a student between them.
 * Groups are numbered across the branches in branch order.
 */
public class AdaptiveAssignment extends Assignment {

    private static final long serialVersionUID = 1L;

    /** adaptivePolicy: 0 the basic rules, 1 the engine algorithm (both BasicAdaptiveStats), 2 item response theory. */
    public static final int IRT_POLICY = 2;

    protected AdaptiveAssignment(ClassConf classConf, AssignmentContent content) {
        super(classConf, content);
    }

    public static Assignment loadFrom(ClassConf cc, Assignment base, Asgmt asgmt, Map<UUID, QuestionDTO> questions) {
        AdaptiveAssignment a = base instanceof AdaptiveAssignment ? (AdaptiveAssignment) base
                : new AdaptiveAssignment(cc, new AssignmentContent(true));
        a.readXml(asgmt);
        if (asgmt.adaptivePoliciesBasic != null) {
            // Null fields are skipped, because null is not an instance of String. On a reused
            // base, a rule missing from the XML therefore keeps the value it already had.
            for (Field f : AsgmtAdaptivePoliciesBasic.class.getFields()) {
                try {
                    Object v = f.get(asgmt.adaptivePoliciesBasic);
                    if (v instanceof String)
                        a.content.getAdaptivePolicy().setProperty(f.getName(), (String) v);
                } catch (IllegalAccessException e) {
                    // getFields returns only public fields, so this is wrapped as an unchecked
                    // exception rather than declared.
                    throw new IllegalStateException(e);
                }
            }
        }
        if (asgmt.branches != null) {
            for (AsgmtBranch b : asgmt.branches) {
                // A branch without a name gets null. A missing or non-numeric weight becomes 1
                // through parseDouble.
                AssignmentBranch branch = a.newBranch(b.name == null ? null : b.name.getText(), parseDouble(b.weight));
                branch.setScrambled(Boolean.parseBoolean(b.scrambled));
                branch.setRecycle(Boolean.parseBoolean(b.recycle));
                if (Boolean.parseBoolean(b.startingBranch))
                    a.updateStartingBranch(branch.getOrderId());
                if (b.questionGroups != null)
                    for (AsgmtBranchQuesGroup g : b.questionGroups)
                        branch.getGroups().add(readXmlGroup(g, questions));
            }
        }
        // The groups were added straight to each branch's list, without renumbering, so the
        // numbering is done once here after all branches are built.
        a.content.renumber();
        return a;
    }

    @Override
    public void saveTo(Asgmt asgmt) {
        super.saveTo(asgmt);
        // The branch list is replaced, not appended to, so writing twice into the same Asgmt does
        // not duplicate branches.
        asgmt.branches = new Vector<AsgmtBranch>();
        for (AssignmentBranch b : getBranches())
            asgmt.branches.add(new AsgmtBranch(b));
        asgmt.adaptivePoliciesBasic = new AsgmtAdaptivePoliciesBasic();
        for (Field f : AsgmtAdaptivePoliciesBasic.class.getFields()) {
            try {
                // Only String fields are set. A rule missing from the Properties is written as
                // null.
                if (f.getType() == String.class)
                    f.set(asgmt.adaptivePoliciesBasic, content.getAdaptivePolicy().getProperty(f.getName()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public List<AssignmentBranch> getBranches() {
        return content.getBranches();
    }

    public AssignmentBranch getBranch(int i) {
        return content.getBranches().get(i);
    }

    /** The index of the branch a test starts in. */
    public int getStartingBranch() {
        for (AssignmentBranch b : getBranches())
            if (b.isStartingBranch())
                return b.getOrderId();
        // When no branch is marked as starting, the test starts in branch 0.
        return 0;
    }

    public void updateStartingBranch(int i) {
        // Marks exactly the branches whose order id equals i and clears the flag on all others.
        for (AssignmentBranch b : getBranches())
            b.setStartingBranch(b.getOrderId() == i);
    }

    /** Adds an empty branch at the end. */
    public AssignmentBranch newBranch(String name, double weight) {
        AssignmentBranch b = new AssignmentBranch(name, weight);
        // The branch is appended at the current size, which is the end of the list.
        addBranch(getBranches().size(), b);
        return b;
    }

    public AssignmentBranch removeBranch(int i) {
        AssignmentBranch b = getBranches().remove(i);
        content.renumber();
        return b;
    }

    public void addBranch(int i, AssignmentBranch b) {
        getBranches().add(i, b);
        content.renumber();
    }

    public void addQuestionGroup(int branch, int pos, QuestionGroup group) {
        getBranch(branch).addQuestionGroup(pos, group);
        content.renumber();
    }

    public QuestionGroup removeQuestionGroup(int branch, int pos) {
        QuestionGroup g = getBranch(branch).getGroups().remove(pos);
        content.renumber();
        return g;
    }

    /** A rule of the adaptive policy by its name (AsgmtAdaptivePoliciesBasic's), null where unset. */
    public String getPolicyRule(String name) {
        return content.getAdaptivePolicy().getProperty(name);
    }

    public void setPolicyRule(String name, String value) {
        content.getAdaptivePolicy().setProperty(name, value);
    }

    /** 0 the basic rules, 1 the engine algorithm, 2 item response theory. */
    public int getAdaptivePolicy() {
        // Policies 0 and 1 both take the BasicAdaptiveStats path below; only IRT_POLICY selects a
        // different class.
        return parseInt(content.getAdaptivePolicy().getProperty("adaptivePolicy"), 0);
    }

    public AdaptiveStats getAdaptivePolicy(AnswerSheet sheet) {
        return getAdaptivePolicy(sheet, false);
    }

    /** The statistics that choose the student's next question under this assignment's policy. */
    public AdaptiveStats getAdaptivePolicy(AnswerSheet sheet, boolean refresh) {
        if (getAdaptivePolicy() == IRT_POLICY)
            return new IRTAdaptiveStats(sheet, refresh);
        Properties p = content.getAdaptivePolicy();
        AdaptiveAssignmentPolicyBasicDTO dto = new AdaptiveAssignmentPolicyBasicDTO();
        dto.setAlgorithm(p.getProperty("algorithm"));
        // When a rule is unset, branchComplete is passed -1 and the other counts 0. The flags
        // become false, since Boolean.parseBoolean returns false for null.
        dto.setBranchComplete(parseInt(p.getProperty("branchComplete"), -1));
        dto.setExitQuestionsCorrect(parseInt(p.getProperty("exitQuestionsCorrect"), 0));
        dto.setExitQuestionsIncorrect(parseInt(p.getProperty("exitQuestionsIncorrect"), 0));
        dto.setExitQuestionsSeen(parseInt(p.getProperty("exitQuestionsSeen"), 0));
        dto.setIncreaseDifficulty(parseInt(p.getProperty("increaseDifficulty"), 0));
        dto.setDecreaseDifficulty(parseInt(p.getProperty("decreaseDifficulty"), 0));
        dto.setExitOnQuestionsCorrect(Boolean.parseBoolean(p.getProperty("exitOnQuestionsCorrect")));
        dto.setExitOnQuestionsIncorrect(Boolean.parseBoolean(p.getProperty("exitOnQuestionsIncorrect")));
        dto.setExitOnQuestionsSeen(Boolean.parseBoolean(p.getProperty("exitOnQuestionsSeen")));
        dto.setIncreaseDifficultyStreak(Boolean.parseBoolean(p.getProperty("increaseDifficultyStreak")));
        dto.setDecreaseDifficultyStreak(Boolean.parseBoolean(p.getProperty("decreaseDifficultyStreak")));
        return new BasicAdaptiveStats(sheet, dto, refresh);
    }

    private static double parseDouble(String v) {
        try {
            // A null or non-numeric weight gives 1. For example, " 2.5 " gives 2.5 after trimming,
            // while "abc" gives 1.
            return v == null ? 1 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
