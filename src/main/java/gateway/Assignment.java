/*
 * Represents one class's view of an assignment. The shared AssignmentContent supplies the name,
 * uid, id and question groups, and a Properties map holds the class's policies as text under the
 * field names of AsgmtPolicies. Policies enter the map from the assignment_class row (loadFromDb,
 * through setPolicyText), from the XML form by reflection, or from a legacy descriptor, and they
 * leave it through saveTo and getPolicyText. Typed getters parse the text on every call and fall
 * back to defaults. The end time and time limit come from permissions that
 * retrieveStudentPermissions loads, and until then the class values apply.
 */
package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.monitor.AssignmentCache;
import com.tallezo.velrenor.gateway.monitor.QuestionCache;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentAdvancedPolicyDTO;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentPolicyDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;

import gateway.question.xml.QuesRef;
import gateway.question.xml.assignment.Asgmt;
import gateway.question.xml.assignment.assignmentPolicies.AsgmtPolicies;
import gateway.question.xml.assignment.assignmentQuestionGroup.AsgmtQuesGroup;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

/**
 * An assignment as one class sees it: the shared content (name and question groups, see
 * AssignmentContent) with the class's own policies (mode, dates, time limit, feedback ...).
 * The policies are kept under the names of the XML form (AsgmtPolicies), as text.
 */
public class Assignment implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a test of the assignment runs; the ordinal is stored in test records. */
    public enum Mode {
        /**
         * Ordinals are stored in test records and in the "mode" policy, so reordering or inserting
         * constants changes what stored values mean; new modes belong at the end.
         */
        PROCTORED, UNPROCTORED, MASTERY, PRACTICE, TUTORIAL, INSTRUCTION_MODULE,
        ADAPTIVE_PRACTICE, ADAPTIVE_PROCTORED, ADAPTIVE_UNPROCTORED;

        /** The value of the assignment_mode request parameter. */
        public String getName() {
            // For example, ADAPTIVE_PRACTICE gives "adaptive_practice".
            return name().toLowerCase();
        }

        public int getModeOrdinal() {
            // Assignment.getMode(int) maps this value back to the constant.
            return ordinal();
        }

        public String getModeDescription() {
            // The message key is built from the constant name, for example
            // "Assignment.Mode.MASTERY".
            return MessageUtils.getMessage("Assignment.Mode." + name());
        }
    }

    /** What a student is shown of the answers and comments after grading. */
    public static class FeedbackPolicy implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Policy keys store these ordinals and getType indexes values() with them, so the order is
         * part of the stored format: 0 ALWAYS, 1 NEVER, 2 CORRECT_RESPONSE, 3 INCORRECT_RESPONSE.
         */
        public enum FEEDBACK_TYPE {
            ALWAYS, NEVER, CORRECT_RESPONSE, INCORRECT_RESPONSE;

            /**
             * The grade meets the threshold inclusively: grade 70 with passing 70 shows for
             * CORRECT_RESPONSE and hides for INCORRECT_RESPONSE. NEVER reaches the default branch
             * and returns false.
             */
            boolean shows(double grade, double passing) {
                switch (this) {
                case ALWAYS:
                    return true;
                case CORRECT_RESPONSE:
                    return grade >= passing;
                case INCORRECT_RESPONSE:
                    return grade < passing;
                default:
                    return false;
                }
            }
        }

        private final boolean gradeReported;
        private final FEEDBACK_TYPE answerPolicy;
        private final FEEDBACK_TYPE commentPolicy;
        private final FEEDBACK_TYPE passFailPolicy;
        /**
         * Not final and not a constructor argument. Only Assignment.getFeedbackPolicy sets it
         * after construction, so the in-session policy and the no-argument policy keep false.
         */
        private boolean delayedFeedback;

        /** Everything shown. */
        public FeedbackPolicy() {
            this(true, FEEDBACK_TYPE.ALWAYS, FEEDBACK_TYPE.ALWAYS, FEEDBACK_TYPE.ALWAYS);
        }

        public FeedbackPolicy(boolean gradeReported, FEEDBACK_TYPE answerPolicy, FEEDBACK_TYPE commentPolicy,
                FEEDBACK_TYPE passFailPolicy) {
            this.gradeReported = gradeReported;
            this.answerPolicy = answerPolicy;
            this.commentPolicy = commentPolicy;
            this.passFailPolicy = passFailPolicy;
        }

        public FEEDBACK_TYPE getAnswerPolicy() {
            return answerPolicy;
        }

        public FEEDBACK_TYPE getCommentPolicy() {
            return commentPolicy;
        }

        public boolean isGradeReported() {
            return gradeReported;
        }

        public boolean isDelayedFeedback() {
            return delayedFeedback;
        }

        /**
         * The grade and the passing threshold must be on the same scale, because shows compares
         * them directly.
         */
        public boolean showAnswerForGrade(double grade, double passing) {
            return answerPolicy.shows(grade, passing);
        }

        public boolean showCommentForGrade(double grade, double passing) {
            return commentPolicy.shows(grade, passing);
        }

        boolean showPassFailForGrade(double grade, double passing) {
            return passFailPolicy.shows(grade, passing);
        }
    }

    /**
     * Used to resolve other assignments of the class by uid or content id, and to get the class
     * id.
     */
    protected ClassConf classConf;
    /**
     * Shared content; refreshContent may swap in a newer instance from the cache.
     */
    protected AssignmentContent content;
    /**
     * Lazily loaded from assignmentClassId by getAssignmentClass; setAssignmentClassId clears it.
     */
    private AssignmentClassDTO assignmentClass;
    private long assignmentClassId;
    /**
     * Stays at the epoch unless loadFromDb receives a modification date.
     */
    private Date lastModified = new Date(0);
    private int orderId;
    /**
     * setPolicyText replaces this whole map, so keep no outside references to it.
     */
    private Properties policies = new Properties();
    /**
     * Transient, so after deserialization getEnd and getTimeLimit fall back to the class policies
     * until permissions are retrieved again.
     */
    private transient StudentAssignmentPermissionsDTO permissions;

    /**
     * Callers outside subclasses go through getAssignment, so that adaptive content gets the
     * AdaptiveAssignment subclass.
     */
    protected Assignment(ClassConf classConf, AssignmentContent content) {
        this.classConf = classConf;
        this.content = content;
    }

    /** A plain or adaptive assignment of the class on the content. */
    public static Assignment getAssignment(ClassConf classConf, AssignmentContent content) {
        return content.isAdaptive() ? new AdaptiveAssignment(classConf, content) : new Assignment(classConf, content);
    }

    public static Mode getMode(int ordinal) {
        // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        return Mode.values()[ordinal];
    }

    /** Takes this class's link to the content and its policies from the database. */
    public Assignment loadFromDb(AssignmentClassDTO dto) throws Exception {
        this.assignmentClass = dto;
        // The id must be set before the query below, which selects by it.
        this.assignmentClassId = dto.getId();
        if (dto.getLastModified() != null)
            this.lastModified = dto.getLastModified();
        // Policies and order come from a separate query rather than the DTO. If no row is found,
        // the current policies and orderId stay as they are.
        Object[] row = AssignmentContent.queryRow("SELECT policies, orderid FROM assignment_class WHERE id = ?", assignmentClassId);
        if (row != null) {
            // Replaces every policy. A null column leaves an empty map, so every getter returns
            // its default.
            setPolicyText((String) row[0]);
            // A null orderid is read as 0.
            orderId = row[1] == null ? 0 : ((Number) row[1]).intValue();
        }
        return this;
    }

    /** Reads the content again from the database, e.g. before a new test is drawn from it. */
    public void refreshContent() {
        // Content with id 0 or less is not stored yet, so there is nothing to reload.
        if (content.getId() > 0) {
            AssignmentContent fresh = AssignmentCache.getInstance().getContent(content.getId());
            // If the cache has no entry, the current content is kept.
            if (fresh != null)
                content = fresh;
        }
    }

    public void retrieveStudentPermissions(long userId, long classId) throws ServiceProviderException {
        // Keyed by user, content id and class. Once loaded, these permissions override the end
        // time and time limit in getEnd and getTimeLimit.
        permissions = ServiceFactory.assignmentPermissionService().findByStudentAndAssignment(userId, getContentId(), classId);
    }

    // ------------------------------------------------------------------ XML and legacy forms

    /** An assignment of the class built from its XML form, with question refs resolved by uid. */
    public static Assignment loadFrom(ClassConf cc, Assignment base, Asgmt asgmt, Map<UUID, QuestionDTO> questions) {
        AssignmentContent content = new AssignmentContent(false);
        // With a base, the XML is written into the base's existing content and groups are appended
        // to its groups; the content created above is used only for a new Assignment.
        Assignment a = base != null ? base : new Assignment(cc, content);
        // Runs before the groups are read so the uid, name and content id are in place.
        a.readXml(asgmt);
        if (asgmt.questionGroups != null) {
            for (AsgmtQuesGroup g : asgmt.questionGroups)
                a.content.getGroups().add(readXmlGroup(g, questions));
        }
        // Renumbers once after all groups are appended, so group numbers follow XML order.
        a.content.renumber();
        return a;
    }

    /** An assignment from a legacy descriptor: its policies under the names of AsgmtPolicies. */
    public static Assignment loadFrom(ClassDTO cdto, Assignment base, Properties descriptor, Map<String, ?> banks) {
        Assignment a = base != null ? base : new Assignment(SystemConf.getClassConf(cdto), new AssignmentContent(false));
        // Copies every descriptor key, including keys that AsgmtPolicies has no field for; saveTo
        // would not write those out.
        for (String key : descriptor.stringPropertyNames())
            a.policies.setProperty(key, descriptor.getProperty(key));
        if (descriptor.getProperty("name") != null)
            a.setName(descriptor.getProperty("name"));
        // The name lives in the content, so it is dropped from the policies to avoid keeping it
        // twice.
        a.policies.remove("name");
        return a;
    }

    void readXml(Asgmt asgmt) {
        content.setUid(asgmt.uid == null ? null : asgmt.uid.getVal());
        if (asgmt.name != null)
            content.setName(asgmt.name.getText());
        content.setShortName(asgmt.shortName);
        content.setDescription(asgmt.description);
        // Re-importing an assignment whose uid the class already has reuses that content id. If
        // several match, the last one in the class's list wins.
        if (content.getUid() != null && classConf != null) {
            for (Assignment other : classConf.getAssignments())
                if (content.getUid().equals(other.content.getUid()))
                    content.setId(other.getContentId());
        }
        if (asgmt.policies != null) {
            // Each public field of AsgmtPolicies is a policy key named after the field, and each
            // value is cast to String. A null field leaves any existing value under that key
            // unchanged.
            for (Field f : AsgmtPolicies.class.getFields()) {
                try {
                    Object v = f.get(asgmt.policies);
                    if (v != null)
                        policies.setProperty(f.getName(), (String) v);
                } catch (IllegalAccessException e) {
                    // getFields returns only public fields, so access should succeed; the checked
                    // exception is wrapped as unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static QuestionGroup readXmlGroup(AsgmtQuesGroup g, Map<UUID, QuestionDTO> questions) {
        QuestionGroup qg = new QuestionGroup();
        qg.setName(g.name == null ? null : g.name.getText());
        qg.setShortName(g.shortName);
        // Weighting and select default to 1 when missing or not numeric, and parseInt truncates,
        // so "2.5" becomes 2.
        qg.setWeighting(parseInt(g.weighting, 1));
        qg.setSelect(parseInt(g.select, 1));
        if (g.questions != null) {
            for (QuesRef r : g.questions) {
                // Questions are matched by uid against the supplied map. A missing map, ref or
                // uid, or an unknown uid, drops that reference silently.
                QuestionDTO q = questions == null || r == null || r.uid == null ? null : questions.get(r.uid.getVal());
                if (q != null)
                    qg.add(new QuestionRef(q.getId(), q.getUid()));
            }
        }
        return qg;
    }

    /** Writes the policies and groups into the XML form. */
    public void saveTo(Asgmt asgmt) {
        asgmt.shortName = content.getShortName();
        // Written as "true" or "false".
        asgmt.adaptive = String.valueOf(isAdaptive());
        asgmt.policies = new AsgmtPolicies();
        // Every field is set, to null where the map has no key, so the XML matches the map for the
        // AsgmtPolicies names; other keys in the map are not written.
        for (Field f : AsgmtPolicies.class.getFields()) {
            try {
                f.set(asgmt.policies, policies.getProperty(f.getName()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Adaptive assignments write no question groups.
        if (!isAdaptive()) {
            asgmt.questionGroups = new Vector<AsgmtQuesGroup>();
            for (QuestionGroup g : content.getGroups())
                asgmt.questionGroups.add(new AsgmtQuesGroup(g));
        }
    }

    // ------------------------------------------------------------------ ids and owners

    public long getAssignmentClassId() {
        return assignmentClassId;
    }

    void setAssignmentClassId(long id) {
        this.assignmentClassId = id;
        // The cached DTO belonged to the old id and would otherwise be returned stale.
        this.assignmentClass = null;
    }

    /** The id of the content (the AssignmentDTO). */
    public long getContentId() {
        return content.getId();
    }

    public long getAssignmentContentId() {
        return content.getId();
    }

    public AssignmentDTO getAssignmentDTO() {
        return content.getAssignmentDTO();
    }

    public AssignmentClassDTO getAssignmentClass() {
        // Loads only for a positive id. Any lookup failure surfaces as an IllegalStateException.
        if (assignmentClass == null && assignmentClassId > 0) {
            try {
                assignmentClass = ServiceFactory.assignmentClassService().findByID(assignmentClassId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return assignmentClass;
    }

    public AssignmentContent getContent() {
        return content;
    }

    public ClassConf getClassConf() {
        return classConf;
    }

    public ClassDTO getClassDTO() {
        return classConf.getClassDTO();
    }

    public String getClassName() {
        return classConf.getClassName();
    }

    public Date getLastModified() {
        return lastModified;
    }

    public int getOrderId() {
        return orderId;
    }

    void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /** Whether the content belongs to another class (a parent class shares it with this one). */
    public boolean isInherited() {
        // A content class id of 0 means the content is tied to no class, so it is not inherited.
        return content.getClassId() != 0 && content.getClassId() != classConf.getClassId();
    }

    // ------------------------------------------------------------------ texts

    public String getName() {
        return content.getName();
    }

    public void setName(String name) {
        content.setName(name);
    }

    public String getShortName() {
        return content.getShortName();
    }

    public void setShortName(String shortName) {
        content.setShortName(shortName);
    }

    public String getAvailableShortName() {
        String s = content.getShortName();
        // Falls back to the full name when the short name is null or blank.
        return s != null && s.trim().length() > 0 ? s : getName();
    }

    public String getDescription() {
        return content.getDescription();
    }

    public void setDescription(String description) {
        content.setDescription(description);
    }

    public String getHeaderText() {
        return policies.getProperty("headerText", "");
    }

    public void setHeaderText(String text) {
        set("headerText", text);
    }

    public String getExitText() {
        return policies.getProperty("exitText", "");
    }

    public void setExitText(String text) {
        set("exitText", text);
    }

    public String getModeDescription() {
        return getMode().getModeDescription();
    }

    public String getIpRestrictions() {
        // The "address" key holds the netmasks that restrict where a test may be taken.
        return policies.getProperty("address", "");
    }

    public void setIpRestrictions(String netmasks) {
        set("address", netmasks);
    }

    /** Appends, as HTML, what limits who may take the assignment and when. */
    public void getRestrictionString(StringBuffer sb) {
        sb.append(getRestrictionStringForWS());
    }

    public String getRestrictionStringForWS() {
        StringBuilder sb = new StringBuilder();
        // getEnd may return the student's own end if permissions were retrieved.
        Date start = getStart(), end = getEnd();
        if (start != null)
            sb.append("<p>").append(MessageUtils.getMessage("Assignment.Restriction.Start", new Object[] {SystemConf.getDateTime(start)})).append("</p>");
        if (end != null)
            sb.append("<p>").append(MessageUtils.getMessage("Assignment.Restriction.End", new Object[] {SystemConf.getDateTime(end)})).append("</p>");
        // Only a positive limit is mentioned, matching isTimeLimited.
        if (isTimeLimited())
            sb.append("<p>").append(MessageUtils.getMessage("Assignment.Restriction.TimeLimit", new Object[] {getTimeLimit()})).append("</p>");
        if (isStartAuthorizationRequired())
            sb.append("<p>").append(MessageUtils.getMessage("Assignment.Restriction.Authorization")).append("</p>");
        if (getIpRestrictions().trim().length() > 0)
            sb.append("<p>").append(MessageUtils.getMessage("Assignment.Restriction.Address")).append("</p>");
        // Each condition becomes one paragraph. When the named assignment cannot be resolved, its
        // name is left empty.
        for (AssignmentAdvancedPolicyDTO p : getAdvancedPolicy()) {
            Assignment other = getAssignmentByContentId(p.getAssignmentId());
            sb.append("<p>").append(MessageUtils.getMessage(p.has() ? "Assignment.Restriction.Has" : "Assignment.Restriction.HasNot",
                    new Object[] {p.getKeyword(), other == null ? "" : other.getName()})).append("</p>");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ structure

    /** The number of question groups. */
    public int size() {
        // Counts groups, not questions.
        return content.getGroups().size();
    }

    public QuestionGroup getQuestionGroup(int i) {
        return content.getGroups().get(i);
    }

    public QuestionGroup getQuestionGroup(Integer i) {
        return getQuestionGroup(i.intValue());
    }

    public void addQuestionGroup(int i, QuestionGroup group) {
        // Inserting shifts the later groups; renumber keeps their numbers in step with their
        // positions.
        content.getGroups().add(i, group);
        content.renumber();
    }

    public QuestionGroup removeQuestionGroup(int i) {
        QuestionGroup g = content.getGroups().remove(i);
        content.renumber();
        return g;
    }

    /** The questions of every group. */
    public List<QuestionDTO> getQuestionDTOs() {
        List<QuestionDTO> list = new ArrayList<QuestionDTO>();
        for (int i = 0; i < size(); i++) {
            for (QuestionRef ref : getQuestionGroup(i).getQuestions()) {
                try {
                    // Every question is fetched from QuestionCache by number, and one failing
                    // reference fails the whole list as BrokenAssignmentContentException.
                    list.add(QuestionCache.getQuestionDTO(ref.getQuestionNumber()));
                } catch (Exception e) {
                    throw new BrokenAssignmentContentException(e);
                }
            }
        }
        return list;
    }

    public boolean containsMathAppQuestion() {
        // Returns on the first matching reference.
        for (int i = 0; i < size(); i++)
            for (QuestionRef ref : getQuestionGroup(i).getQuestions())
                if (ref.containsMathAppQuestion())
                    return true;
        return false;
    }

    public int getQuPerPage() {
        return getInt("quPerPage", 1);
    }

    public void setQuPerPage(int n) {
        set("quPerPage", n);
    }

    // ------------------------------------------------------------------ mode and policies

    public Mode getMode() {
        // Without a stored value, mode 0 means PROCTORED.
        return getMode(getInt("mode", 0));
    }

    public void setModeOrdinal(int ordinal) {
        set("mode", ordinal);
    }

    public boolean isAdaptive() {
        return content.isAdaptive();
    }

    public AssignmentPolicyDTO getPolicy() {
        // Builds a new DTO on every call, so later policy changes do not reach DTOs already
        // returned.
        AssignmentPolicyDTO p = new AssignmentPolicyDTO();
        p.setUseLockdown(isUseLockdown());
        p.setAllowResubmitQuestion(isAllowResubmitQuestion());
        p.setShowCurrentGrade(getBoolean("showCurrentGrade"));
        return p;
    }

    /** The feedback after grading. */
    public FeedbackPolicy getFeedbackPolicy() {
        // Each type comes from its stored ordinal, where 0 (ALWAYS) is the default. The grade is
        // reported by default.
        FeedbackPolicy p = new FeedbackPolicy(isGradeReported(), getType("showAnswer"), getType("showComment"),
                getType("showPassFailFeedback"));
        // Set directly on the field, since FeedbackPolicy has no setter for it.
        p.delayedFeedback = isDelayedFeedback();
        return p;
    }

    /** The feedback of "How did I do?" during the test. */
    public FeedbackPolicy getInSessionFeedbackPolicy() {
        // Pass/fail uses the same key as the post-grading policy. The in-session grade report
        // defaults to false.
        return new FeedbackPolicy(isInSessionGradeReported(), getType("inSessionAnswer"), getType("inSessionComment"),
                getType("showPassFailFeedback"));
    }

    /** Sets what is shown after grading (else during the test): answers and comments, and whether the grade is. */
    public void setFeedbackPolicy(boolean inSession, boolean gradeReported, int answerPolicy, int commentPolicy) {
        set(inSession ? "inSessionGradeReported" : "gradeReported", gradeReported);
        set(inSession ? "inSessionAnswer" : "showAnswer", answerPolicy);
        set(inSession ? "inSessionComment" : "showComment", commentPolicy);
    }

    /**
     * The conditions on the student's tests of this or another assignment of the class, kept in
     * "prerequ" one a line as "keyword has uid" (the content's uid): the student must have taken
     * that assignment at least keyword times (has), or fewer (not has); the latter on this
     * assignment is its maximum number of attempts.
     */
    public List<AssignmentAdvancedPolicyDTO> getAdvancedPolicy() {
        // For example, the line "3 false" followed by this assignment's uid yields keyword 3 with
        // has false: a student may start only while they have fewer than 3 tests.
        List<AssignmentAdvancedPolicyDTO> list = new ArrayList<AssignmentAdvancedPolicyDTO>();
        // setAdvancedPolicy ends every line with a newline. The empty fragment this leaves has one
        // field and is skipped.
        for (String line : policies.getProperty("prerequ", "").split("\n")) {
            String[] f = line.trim().split(" ");
            // A line without exactly three single-space-separated fields, or whose uid matches no
            // assignment, is dropped without error.
            Assignment a = f.length == 3 ? getAssignmentByUid(f[2]) : null;
            if (a != null) {
                AssignmentAdvancedPolicyDTO p = new AssignmentAdvancedPolicyDTO();
                p.setAssignmentId(a.getContentId());
                // A non-numeric count becomes 0.
                p.setKeyword(parseInt(f[0], 0));
                // Any text other than "true" (in any case) reads as false.
                p.setHas(Boolean.parseBoolean(f[1]));
                list.add(p);
            }
        }
        return list;
    }

    /** Keeps the conditions; each names this assignment or another of the class by its content id. */
    public void setAdvancedPolicy(List<AssignmentAdvancedPolicyDTO> list) {
        StringBuilder sb = new StringBuilder();
        for (AssignmentAdvancedPolicyDTO p : list) {
            // Conditions naming a content id that resolves to no assignment are dropped rather
            // than stored.
            Assignment a = getAssignmentByContentId(p.getAssignmentId());
            if (a != null)
                sb.append(p.getKeyword()).append(' ').append(p.has()).append(' ').append(a.content.getUid()).append('\n');
        }
        set("prerequ", sb.toString());
    }

    private Assignment getAssignmentByUid(String uid) {
        // This assignment is checked first; otherwise the class's list is scanned and the first
        // match wins.
        if (uid.equals(String.valueOf(content.getUid())))
            return this;
        for (Assignment a : classConf.getAssignments())
            if (uid.equals(String.valueOf(a.content.getUid())))
                return a;
        return null;
    }

    private Assignment getAssignmentByContentId(long contentId) {
        // The assignment's own content id returns this; other ids are looked up through ClassConf.
        return contentId == getContentId() ? this : classConf.getAssignmentByContentId(contentId);
    }

    public void resetAdvancedPolicy() {
        // Clears both the conditions and the "dependencies" key.
        policies.remove("prerequ");
        policies.remove("dependencies");
    }

    /** How many students have a test of this assignment open in its class. */
    public int getActiveCounter() {
        try {
            // Counts the active test records for this content in this class; a service failure
            // becomes an IllegalStateException.
            return ServiceFactory.testRecordService().getActive(getContentId(), classConf.getClassId()).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Date getStart() {
        return getDate("start");
    }

    public void setStart(Date d) {
        setDate("start", d);
    }

    /** The end, or a later one granted to the student whose permissions were retrieved. */
    public Date getEnd() {
        // Any non-null end in the retrieved permissions takes precedence over the class end.
        if (permissions != null && permissions.getEndTime() != null)
            return permissions.getEndTime();
        return getDate("end");
    }

    public void setEnd(Date d) {
        setDate("end", d);
    }

    /** Minutes a test may last; -1 for no limit. */
    public int getTimeLimit() {
        // Any non-null limit in the permissions takes precedence over the class policy.
        if (permissions != null && permissions.getTimeLimit() != null)
            return permissions.getTimeLimit().intValue();
        return getInt("timeLimit", -1);
    }

    public void setTimeLimit(int minutes) {
        set("timeLimit", minutes);
    }

    public boolean isTimeLimited() {
        // Zero also counts as no limit, since only positive values qualify.
        return getTimeLimit() > 0;
    }

    /** Points needed to pass; -1 for none. */
    public int getPassingScore() {
        return getInt("passingScore", -1);
    }

    public void setPassingScore(int points) {
        set("passingScore", points);
    }

    public boolean isPassFail() {
        // A passing score of 0 still makes the assignment pass/fail; only negative scores turn it
        // off.
        return getPassingScore() >= 0;
    }

    public int getGradeType() {
        return getInt("gradeType", 0);
    }

    /** The points of a test: each group's weighting for each question drawn from it. */
    public Double getTotal() {
        double total = 0;
        for (int i = 0; i < size(); i++)
            total += getQuestionGroup(i).getSelect() * getQuestionGroup(i).getWeighting();
        return Double.valueOf(total);
    }

    /** The weight of the assignment in the gradebook. */
    public int getWeighting() {
        return content.getWeighting();
    }

    /** 0 keeps the group order, 1 keeps a student's first random order, 2 draws a new one each time. */
    public int getScramble() {
        return getInt("scramble", 0);
    }

    public void setScramble(int scramble) {
        set("scramble", scramble);
    }

    public boolean isScrambled() {
        // A separate key from "scramble"; the two are read and stored independently.
        return getBoolean("scrambled");
    }

    public void setScrambled(boolean b) {
        set("scrambled", b);
    }

    /** Visible in the class's list for the student: the switch, and the dates when they govern it. */
    public boolean isVisible(Student student) {
        // Visible by default when the key is absent.
        if (!getBoolean("isVisible", true))
            return false;
        if (getBoolean("isVisibleTimeRange")) {
            Date now = new Date();
            // The start is inclusive and the end exclusive, so at exactly the end time the
            // assignment is hidden.
            return (getStart() == null || !now.before(getStart())) && (getEnd() == null || now.before(getEnd()));
        }
        return true;
    }

    public void setVisible(boolean b) {
        set("isVisible", b);
    }

    /**
     * Whether a student may start a test now: visible, now lies between start and end, and the
     * student's tests meet the advanced policy.
     */
    public boolean accepts(Student student) {
        Date now = new Date();
        // The date window is enforced even when visibility does not follow the time range, and the
        // end may be the student's own.
        if (!isVisible(student) || (getStart() != null && now.before(getStart())) || (getEnd() != null && !now.before(getEnd())))
            return false;
        for (AssignmentAdvancedPolicyDTO p : getAdvancedPolicy()) {
            Assignment a = getAssignmentByContentId(p.getAssignmentId());
            // A condition passes when (tests >= keyword) equals has. For example, keyword 3 with
            // has false and a student with 3 tests gives true != false, so the start is refused.
            // Conditions whose assignment no longer resolves are ignored.
            if (a != null && (student.getTests(a).length >= p.getKeyword()) != p.has())
                return false;
        }
        return true;
    }

    /** The switch alone, whatever the dates. */
    public boolean isVisible() {
        // Ignores both the student and the time range.
        return getBoolean("isVisible", true);
    }

    public boolean isVisibleTimeRange() {
        return getBoolean("isVisibleTimeRange");
    }

    public void setVisibleTimeRange(boolean b) {
        set("isVisibleTimeRange", b);
    }

    public boolean isStartAuthorizationRequired() {
        // Stored under the key "preAuthorized".
        return getBoolean("preAuthorized");
    }

    public void setStartAuthorizationRequired(boolean b) {
        set("preAuthorized", b);
    }

    public boolean isPrintable() {
        return getBoolean("printable");
    }

    public void setPrintable(boolean b) {
        set("printable", b);
    }

    public boolean isTargeted() {
        return getBoolean("targeted");
    }

    public void setTargeted(boolean b) {
        set("targeted", b);
    }

    public boolean isReuseAlgorithmicVariables() {
        return getBoolean("reuseAlgorithmicVariables");
    }

    public void setReuseAlgorithmicVariables(boolean b) {
        set("reuseAlgorithmicVariables", b);
    }

    public void setReworkable(boolean b) {
        set("reworkable", b);
    }

    public void setForceGrade(boolean b) {
        set("forceGrade", b);
    }

    public boolean isDelayedFeedback() {
        return getBoolean("delayedFeedback");
    }

    public void setDelayedFeedback(boolean b) {
        set("delayedFeedback", b);
    }

    public Date getRestrictFeedbackDate() {
        return getDate("restrictFeedback");
    }

    public void setRestrictFeedbackDate(Date d) {
        setDate("restrictFeedback", d);
    }

    /** Whether delayed feedback waits for a date (else it waits for the assignment's end). */
    public boolean hasEffectiveRestrictFeedbackDate() {
        // True whenever a feedback date or any end, including the student's, exists.
        return getEffectiveRestrictFeedbackDate() != null;
    }

    public Date getEffectiveRestrictFeedbackDate() {
        Date d = getRestrictFeedbackDate();
        // Falls back to getEnd, so a student's extended end also delays their feedback.
        return d != null ? d : getEnd();
    }

    public boolean isInSessionGradeReported() {
        return getBoolean("inSessionGradeReported");
    }

    public void setInSessionGradeReported(boolean b) {
        set("inSessionGradeReported", b);
    }

    boolean isGradeReported() {
        // Defaults to true, unlike the in-session counterpart.
        return getBoolean("gradeReported", true);
    }

    public void setGradeReported(boolean b) {
        set("gradeReported", b);
    }

    public boolean isHintsShown() {
        return getBoolean("hintsShown");
    }

    public void setHintsShown(boolean b) {
        set("hintsShown", b);
    }

    public boolean isShowOneHint() {
        return getBoolean("showOneHint");
    }

    public void setShowOneHint(boolean b) {
        set("showOneHint", b);
    }

    public boolean isShowAdaptiveProgress() {
        return getBoolean("showAdaptiveProgress");
    }

    public void setShowAdaptiveProgress(boolean b) {
        set("showAdaptiveProgress", b);
    }

    public boolean isUseLockdown() {
        return getBoolean("useLockdown");
    }

    public void setUseLockdown(boolean b) {
        set("useLockdown", b);
    }

    public void setShowCurrentGrade(boolean b) {
        set("showCurrentGrade", b);
    }

    public void setAllowResubmitQuestion(boolean b) {
        set("allowResubmitQuestion", b);
    }

    /** Always in mastery, practice and tutorial mode, else as set. */
    public boolean isAllowResubmitQuestion() {
        Mode m = getMode();
        // These three modes force true whatever the stored flag says.
        return m == Mode.MASTERY || m == Mode.PRACTICE || m == Mode.TUTORIAL || getBoolean("allowResubmitQuestion");
    }

    // ------------------------------------------------------------------ policy storage

    String getPolicyText() {
        StringWriter w = new StringWriter();
        try {
            // Properties.store escapes keys and values, so multi-line values such as "prerequ"
            // survive a round trip through setPolicyText; it also writes a timestamp comment line,
            // which load ignores.
            policies.store(w, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    void setPolicyText(String text) {
        // A fresh map discards every previous key; null text leaves it empty.
        policies = new Properties();
        if (text != null) {
            try {
                policies.load(new StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private FeedbackPolicy.FEEDBACK_TYPE getType(String key) {
        // A stored ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return FeedbackPolicy.FEEDBACK_TYPE.values()[getInt(key, 0)];
    }

    private boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    private boolean getBoolean(String key, boolean dflt) {
        String v = policies.getProperty(key);
        // Only "true" in some case reads as true after trimming; "yes" or "1" read as false.
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    private int getInt(String key, int dflt) {
        return parseInt(policies.getProperty(key), dflt);
    }

    static int parseInt(String v, int dflt) {
        try {
            // Parses as a double, then truncates: "2.9" gives 2 and "-1" gives -1. Text that does
            // not parse gives the default, and "NaN" parses and casts to 0.
            return v == null ? dflt : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private Date getDate(String key) {
        String v = policies.getProperty(key);
        // The value is milliseconds since the epoch; blank means no date, and non-numeric text
        // throws NumberFormatException.
        return v == null || v.trim().length() == 0 ? null : new Date(Long.parseLong(v.trim()));
    }

    private void setDate(String key, Date d) {
        // A null date removes the key, so getDate returns null afterwards.
        if (d == null)
            policies.remove(key);
        else
            policies.setProperty(key, String.valueOf(d.getTime()));
    }

    private void set(String key, Object value) {
        // Booleans are stored as "true"/"false" and ints in decimal, matching what getBoolean and
        // getInt parse.
        policies.setProperty(key, String.valueOf(value));
    }
}
