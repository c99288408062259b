/*
 * Builds classes, questions and assignments through the gateway model and persistence services,
 * then reads them back to check what was stored and how it is shared and graded. Each test makes
 * its own classes, named from System.nanoTime, so tests share the started database but not their
 * rows. newAssignment fixes the shape that every assignment test relies on: two groups weighted 3
 * and 2, for a total of 5. Grading then goes from Student.getNewActive through the record's answer
 * sheet, grade and record, to the stored TestRecordDTO.
 */
package gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.gateway.GatewayTestHome;
import com.tallezo.velrenor.gateway.system.ClassRelationshipManager;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.AssignmentAdvancedPolicyDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.usertype.GradePropertiesConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The assignment model against PostgreSQL: an assignment saved for a class and loaded back
 * through the AssignmentCache, the sharing of a class's assignments with the classes made from
 * it, and a student's test record from its start to its grade.
 */
public class AssignmentModelTest {

    /**
     * Runs once, before any test in this class and so before any helper that persists classes,
     * questions or assignments.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        GatewayTestHome.start();
    }

    /**
     * Persists a new class and returns its ClassConf, looked up by the cid read from the DTO after
     * persistClass. The nanoTime suffix gives each class its own name and directory, so repeated
     * runs against the same database do not collide.
     */
    private static ClassConf newClass(ClassConf parent) throws Exception {
        ClassDTO dto = new ClassDTO();
        String name = "Class" + System.nanoTime();
        dto.setName(name);
        dto.setDirName(name);
        // A null parent makes a top-level class; otherwise the parent id links the new class under
        // parent, which the sharing test relies on.
        if (parent != null)
            dto.setParentId(parent.getClassId());
        SystemConf.persistClass(dto, false);
        return ClassRelationshipManager.getClassConf(dto.getCid());
    }

    /**
     * Saves an essay question whose name and text are both the given text, and returns a reference
     * to the id the save assigned and to the random UUID.
     */
    private static QuestionRef newQuestion(String text) throws Exception {
        QuestionDTO q = new QuestionDTO();
        q.setName(text);
        q.setMode("Essay");
        q.setQuestionText(text);
        q.setUid(UUID.randomUUID());
        q.setCreated(new Date());
        q.setLastModified(new Date());
        ServiceFactory.questionService().saveQuestion(q);
        return new QuestionRef(q.getId(), q.getUid());
    }

    /** An assignment of two groups: 1 of 2 questions worth 3, and 1 question worth 2. */
    private static Assignment newAssignment(ClassConf cc, boolean toDescendents) throws Exception {
        // Starts from an empty AssignmentDTO and is filled in below; nothing reaches the class
        // until cc.addAssignment at the end.
        Assignment a = Assignment.getAssignment(cc, AssignmentContent.getAssignmentContent(new AssignmentDTO()));
        a.setName("Quiz " + System.nanoTime());
        QuestionGroup g = new QuestionGroup();
        g.setName("Derivatives");
        g.add(newQuestion("d/dx x^2"));
        g.add(newQuestion("d/dx x^3"));
        // The first group poses 1 of its 2 questions, worth 3; the second group poses its one
        // question, worth 2, so the assignment totals 3 + 2 = 5.
        g.setSelect(1);
        g.setWeighting(3);
        a.addQuestionGroup(0, g);
        QuestionGroup h = new QuestionGroup();
        h.add(newQuestion("Integrate 2x"));
        h.setWeighting(2);
        a.addQuestionGroup(1, h);
        a.setModeOrdinal(Assignment.Mode.UNPROCTORED.getModeOrdinal());
        a.setTimeLimit(30);
        // A fixed instant lets the load test compare the start date exactly.
        a.setStart(new Date(1000000000000L));
        a.setDelayedFeedback(true);
        a.setGradeReported(false);
        // This call gives the assignment its assignment-class id; toDescendents decides whether
        // classes made from cc see it too.
        cc.addAssignment(a, toDescendents, null);
        return a;
    }

    @Test
    public void assignmentIsLoadedWithItsGroupsAndPolicies() throws Exception {
        ClassConf cc = newClass(null);
        Assignment saved = newAssignment(cc, false);
        assertTrue(saved.getAssignmentClassId() > 0);

        // Reading by assignment-class id returns a different object, as the next asserts check, so
        // every later assert compares loaded values with the saved ones.
        Assignment a = cc.getAssignmentByAssignmentClassId(saved.getAssignmentClassId());
        assertNotNull(a);
        assertTrue(a != saved);
        assertEquals(saved.getName(), a.getName());
        assertEquals(saved.getContentId(), a.getContentId());
        assertEquals(2, a.size());
        QuestionGroup g = a.getQuestionGroup(0);
        assertEquals("Derivatives", g.getName());
        assertEquals(2, g.size());
        // The second question of the first group keeps its number and position through the round
        // trip.
        assertEquals(saved.getQuestionGroup(0).get(1).getQuestionNumber(), g.get(1).getQuestionNumber());
        assertEquals(1, g.getSelect());
        assertEquals(3, g.getWeighting());
        // Order ids follow the positions passed to addQuestionGroup, 0 and 1.
        assertEquals(1, a.getQuestionGroup(1).getOrderId());
        // The total is the sum of the group weightings: 3 + 2 = 5.
        assertEquals(Double.valueOf(5), a.getTotal());

        assertEquals(Assignment.Mode.UNPROCTORED, a.getMode());
        assertEquals(30, a.getTimeLimit());
        assertTrue(a.isTimeLimited());
        assertEquals(new Date(1000000000000L), a.getStart());
        assertNull(a.getEnd());
        // No passing score was set, and -1 is what is read back in that case.
        assertEquals(-1, a.getPassingScore());
        assertFalse(a.isInherited());
        assertTrue(a.getFeedbackPolicy().isDelayedFeedback());
        assertFalse(a.getFeedbackPolicy().isGradeReported());
        assertTrue(a.getFeedbackPolicy().showAnswerForGrade(0, 1));
        assertEquals(1, cc.getAssignments().size());
        assertTrue(cc.containsAssignment(a));
    }

    @Test
    public void sharedClassSeesItsParentsAssignments() throws Exception {
        ClassConf parent = newClass(null);
        // Added with toDescendents true before shared exists; a class made from parent afterwards
        // still sees it.
        Assignment first = newAssignment(parent, true);
        ClassConf shared = newClass(parent);
        ClassConf other = newClass(null);

        List<Assignment> seen = shared.getAssignments();
        assertEquals(1, seen.size());
        assertEquals(first.getContentId(), seen.get(0).getContentId());
        assertTrue(seen.get(0).isInherited());
        // The child holds its own assignment-class entry for the same content, so the content ids
        // match while the assignment-class ids differ.
        assertTrue(seen.get(0).getAssignmentClassId() != first.getAssignmentClassId());

        // A second assignment, added after shared exists, reaches it as well.
        Assignment second = newAssignment(parent, true);
        List<Long> contents = shared.getAssignmentContentIdList();
        assertTrue(contents.contains(first.getContentId()));
        assertTrue(contents.contains(second.getContentId()));
        // other has no parent, so nothing is shared with it.
        assertEquals(0, other.getAssignments().size());

        // The list starts with the class itself and then walks up to its ancestors: here shared,
        // then parent.
        List<ClassDTO> ancestors = ClassRelationshipManager.addAncestors(shared.getClassId(), new ArrayList<ClassDTO>());
        assertEquals(2, ancestors.size());
        assertEquals(shared.getClassId(), ancestors.get(0).getCid());
        assertEquals(parent.getClassId(), ancestors.get(1).getCid());
        assertEquals(shared, ClassRelationshipManager.addCCDescendents(parent.getClassId(), new ArrayList<ClassConf>()).get(0));
    }

    @Test
    public void testRecordGoesFromStartToGrade() throws Exception {
        ClassConf cc = newClass(null);
        Assignment saved = newAssignment(cc, false);
        Assignment a = cc.getAssignmentByAssignmentClassId(saved.getAssignmentClassId());
        UserDTO user = TestDatabase.createUser("student");
        Student student = cc.getStudent(user);

        // The sheet has one slot per posed question: 1 selected from the first group plus 1 from
        // the second, so 2.
        Student.ActiveTestRecord record = student.getNewActive(a.getAssignmentClassId(), a, null);
        AnswerSheet sheet = record.getAnswerSheet();
        assertEquals(2, sheet.getSize());
        // Each grade is a fraction of its question's weight: 1.0 × 3 + 0.5 × 2 = 4 out of 5.
        sheet.setGrade(0, 1.0);
        sheet.setGrade(1, 0.5);
        record.grade(false, user);
        // record stores the graded attempt and returns the test record's id; the stored record is
        // no longer active.
        long id = record.record();

        Grade grade = record.getGrade();
        assertEquals(4.0, grade.score(), 1e-9);
        assertEquals(5.0, grade.getTotal(), 1e-9);
        TestRecordDTO stored = ServiceFactory.testRecordService().findByID(id);
        assertEquals(4.0, stored.getScore(), 1e-9);
        assertFalse(stored.isActive());
        // The stored grade properties convert back into a Grade with the same score and total.
        Grade reread = Grade.getGrade(GradePropertiesConverter.getProperties(stored.getGradeProperties()));
        assertEquals(4.0, reread.score(), 1e-9);
        assertEquals(5.0, reread.getTotal(), 1e-9);
        // The stored assignment id is the content id, not the assignment-class id.
        assertEquals(a.getContentId(), stored.getAssignmentId());
        assertEquals(user.getId(), stored.getUserId());
    }

    /** A test of the assignment that the student took and that was graded. */
    private static void take(Student student, Assignment a, UserDTO user) throws Exception {
        // Opens, grades and stores an attempt without setting any grades; the answer sheet is
        // fetched before grading, as in the full test above.
        Student.ActiveTestRecord record = student.getNewActive(a.getAssignmentClassId(), a, null);
        record.getAnswerSheet();
        record.grade(false, user);
        record.record();
    }

    @Test
    public void advancedPolicyNeedsTheOtherAssignmentTakenAndLimitsItsOwnAttempts() throws Exception {
        ClassConf cc = newClass(null);
        Assignment first = newAssignment(cc, false);
        Assignment second = newAssignment(cc, false);
        // One condition per assignment, both with keyword 1: has is true for first and false for
        // second, which the asserts below show as "first taken" and "second not yet taken".
        List<AssignmentAdvancedPolicyDTO> conditions = new ArrayList<AssignmentAdvancedPolicyDTO>();
        for (Assignment a : new Assignment[] {first, second}) {
            AssignmentAdvancedPolicyDTO p = new AssignmentAdvancedPolicyDTO();
            p.setAssignmentId(a.getContentId());
            p.setKeyword(1);
            p.setHas(a == first);
            conditions.add(p);
        }
        second.setAdvancedPolicy(conditions);
        // Persists the policy so that the reload below reads it back from storage.
        cc.updateAssignment(second, false, null);
        Assignment a = cc.getAssignmentByAssignmentClassId(second.getAssignmentClassId());
        assertEquals(2, a.getAdvancedPolicy().size());
        // Conditions come back in the order they were added.
        assertEquals(first.getContentId(), a.getAdvancedPolicy().get(0).getAssignmentId());
        UserDTO user = TestDatabase.createUser("student");
        Student student = cc.getStudent(user);
        assertFalse(a.accepts(student));
        // The first assignment is taken from its loaded form, so its stored record satisfies the
        // condition on first.
        take(student, cc.getAssignmentByAssignmentClassId(first.getAssignmentClassId()), user);
        assertTrue(a.accepts(student));
        take(student, a, user);
        assertFalse(a.accepts(student));
    }

    @Test
    public void feedbackPolicyShowsAnswersByTheGradeAgainstThePassingScore() {
        // FEEDBACK_TYPE values are fully qualified because the enum is nested inside
        // FeedbackPolicy.
        Assignment.FeedbackPolicy.FEEDBACK_TYPE correct = Assignment.FeedbackPolicy.FEEDBACK_TYPE.CORRECT_RESPONSE;
        Assignment.FeedbackPolicy.FEEDBACK_TYPE incorrect = Assignment.FeedbackPolicy.FEEDBACK_TYPE.INCORRECT_RESPONSE;
        Assignment.FeedbackPolicy p = new Assignment.FeedbackPolicy(true, correct, incorrect,
                Assignment.FeedbackPolicy.FEEDBACK_TYPE.NEVER);
        // Answers follow CORRECT_RESPONSE and comments follow INCORRECT_RESPONSE: a grade of 1.0
        // out of 1.0 counts as correct, while 0.5 out of 1.0 does not.
        assertTrue(p.showAnswerForGrade(1.0, 1.0));
        assertFalse(p.showAnswerForGrade(0.5, 1.0));
        assertTrue(p.showCommentForGrade(0.5, 1.0));
        assertFalse(p.showCommentForGrade(1.0, 1.0));
        // The default policy shows answers even for a grade of 0.
        assertTrue(new Assignment.FeedbackPolicy().showAnswerForGrade(0, 1.0));
    }
}
