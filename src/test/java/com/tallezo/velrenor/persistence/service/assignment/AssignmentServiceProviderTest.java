/*
 * Checks the assignment services against the test database. An assignment made through
 * ServiceTestData is looked up by uid and within its class, offered to the class, filed in a
 * repository question group, linked to a question through an assignment question group, and given
 * a student permission. Each test builds its own class and assignment with unique names, so no
 * test depends on another's rows. The first test is ordered: top-level assignments are checked
 * before and after the group map is added, and the question lookup needs the question group saved
 * and reread before the question is mapped.
 */
package com.tallezo.velrenor.persistence.service.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.service.assignmentpermission.IAssignmentPermissionServiceProvider;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import gateway.Gateway.AUTHORIZATION_TYPE;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Assignments and their maps: classes, question groups of the repository, assignment question
 * groups, and student permissions.
 */
public class AssignmentServiceProviderTest {

    @Test
    public void assignmentIsFoundThroughItsClassGroupAndQuestion() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        AssignmentDTO assignment = ServiceTestData.newAssignment(cls);
        IAssignmentServiceProvider service = ServiceFactory.assignmentService();
        assertEquals(assignment.getName(), service.findByUid(assignment.getUid()).getName());
        // getAssignmentIdByUidInClass resolves the assignment's uid inside the given class and
        // returns its id. The second test shows it returns 0 for a class that does not hold it.
        assertEquals(assignment.getId(), service.getAssignmentIdByUidInClass(assignment, cls.getCid()));

        AssignmentClassDTO offered = new AssignmentClassDTO();
        offered.setAssignmentId(assignment.getId());
        offered.setClassId(cls.getCid());
        ServiceFactory.assignmentClassService().save(offered);
        assertEquals(assignment.getId(), ServiceFactory.assignmentClassService().findByID(offered.getId()).getAssignmentId());
        // countAndMaxDateByClassId counts the assignment-class rows of the class. One row was just
        // saved, so the count is 1.
        assertEquals(1, ServiceFactory.assignmentClassService().countAndMaxDateByClassId(cls.getCid()).getCount().intValue());

        // Before any group map, the new assignment is listed as a top assignment of its class.
        // After it is mapped to a group it no longer is, as the isEmpty check below shows.
        assertEquals(1, service.getTopAssignments(cls.getCid()).size());
        QuestionGroupDTO group = new QuestionGroupDTO();
        group.setName("repository");
        group.setCreator(cls);
        ServiceFactory.questionGroupService().saveGroup(group);
        // The same map is added twice on purpose: the service keeps a single row, which the size
        // check of 1 below confirms.
        ServiceFactory.assignmentGroupMapService().addAssignmentToGroup(assignment, group, null);
        ServiceFactory.assignmentGroupMapService().addAssignmentToGroup(assignment, group, null);
        List<AssignmentGroupMapDTO> maps = ServiceFactory.assignmentGroupMapService()
                .getRecordsByAssignments(Collections.singletonList(assignment.getId()));
        assertEquals(1, maps.size());
        assertEquals(Long.valueOf(group.getId()), maps.get(0).getGroupId());
        assertEquals(assignment.getId(), service.getAssignmentsInGroup(group.getId()).get(0).getId());
        assertTrue(service.getTopAssignments(cls.getCid()).isEmpty());

        QuestionDTO question = ServiceTestData.newQuestion(cls);
        AssignmentQuestionGroupDTO questionGroup = new AssignmentQuestionGroupDTO(assignment, "part 1", "", 1, 0, 0);
        ServiceFactory.assignmentQuestionGroupService().save(questionGroup);
        // The group is reread by uid before the question is mapped to it, and the mapping uses the
        // reread copy.
        AssignmentQuestionGroupDTO found = ServiceFactory.assignmentQuestionGroupService().findByUid(questionGroup.getUid());
        ServiceFactory.assignmentQuestionGroupMapService().addQuestionToGroup(question, found);
        // findByQuestionId reaches the assignment through the assignment question group the
        // question was just mapped into.
        assertEquals(assignment.getId(), service.findByQuestionId(question.getId()).get(0).getId());
    }

    @Test
    public void assignmentOfAnotherClassIsNotFound() throws Exception {
        AssignmentDTO assignment = ServiceTestData.newAssignment(ServiceTestData.newClass());
        IAssignmentServiceProvider service = ServiceFactory.assignmentService();
        // The assignment belongs to the first class. Asking inside a second, freshly made class
        // yields 0 rather than an exception.
        assertEquals(0, service.getAssignmentIdByUidInClass(assignment, ServiceTestData.newClass().getCid()));
        // No saved row has id -1, so findById gives null.
        assertNull(service.findById(-1));
    }

    @Test
    public void permissionIsKeptForStudentAssignmentAndClass() throws Exception {
        TestDatabase.use();
        ClassDTO cls = ServiceTestData.newClass();
        AssignmentDTO assignment = ServiceTestData.newAssignment(cls);
        UserDTO student = TestDatabase.createUser("perm");
        StudentAssignmentPermissionsDTO permission = new StudentAssignmentPermissionsDTO();
        permission.setActionAllowed(AUTHORIZATION_TYPE.ALLOW_NEW_TEST);
        permission.setAssignmentDTO(assignment);
        permission.setUserDTO(student);
        IAssignmentPermissionServiceProvider service = ServiceFactory.assignmentPermissionService();
        service.save(permission);

        // The lookup takes three keys: the student id, the assignment id and the class id.
        StudentAssignmentPermissionsDTO found = service.findByStudentAndAssignment(student.getId(), assignment.getId(), cls.getCid());
        assertEquals(AUTHORIZATION_TYPE.ALLOW_NEW_TEST, found.getActionAllowed());
        // Given an array holding the one assignment id, the query returns one entry for the
        // student in that class.
        assertEquals(1, service.findAssignmentsWithPermissionForUser(student.getId(), cls.getCid(),
                new Long[]{assignment.getId()}).size());
        // Deleting by user id removes the permission, so the same three-key lookup then gives
        // null.
        service.deleteByUserId(student.getId());
        assertNull(service.findByStudentAndAssignment(student.getId(), assignment.getId(), cls.getCid()));
    }
}
