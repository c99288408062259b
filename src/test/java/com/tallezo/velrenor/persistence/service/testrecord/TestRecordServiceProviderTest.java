/*
 * Exercises the test-record service against the database. A record is saved for a student in a
 * class that offers the assignment, then found as the active record and through a
 * class-and-assignment filter. It is given an answer-sheet item and a grade, and everything is
 * then torn down. Two smaller tests check that a student with no records has no last test, and
 * that of two records the later start is returned as the one in progress.
 */
package com.tallezo.velrenor.persistence.service.testrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * Test records, found by user, assignment and filter, with their answer-sheet items and grades.
 */
public class TestRecordServiceProviderTest {

    @Test
    public void recordIsFoundAndItsAnswerSheetIsGradedAndDeleted() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        AssignmentDTO assignment = ServiceTestData.newAssignment(cls);
        AssignmentClassDTO offered = new AssignmentClassDTO();
        offered.setAssignmentId(assignment.getId());
        offered.setClassId(cls.getCid());
        // Links the assignment to the class, so the record below refers to an assignment the class
        // offers.
        ServiceFactory.assignmentClassService().save(offered);
        UserDTO student = TestDatabase.createUser("record");

        TestRecordDTO record = new TestRecordDTO();
        record.setAssignmentId(assignment.getId());
        record.setUserId(student.getId());
        record.setClassId(cls.getCid());
        record.setActive(true);
        record.setStart(new Date());
        ITestRecordServiceProvider service = ServiceFactory.testRecordService();
        service.save(record);
        assertEquals(record.getId(), service.getActiveForUserByAssignment(student.getId(), assignment.getId(), cls.getCid()).getId());
        TestRecordFilter filter = new TestRecordFilter();
        filter.add(cls);
        filter.add(assignment);
        // The filter names both the class and the assignment; the assignment was just created with
        // only this record, so the first result is this record.
        assertEquals(record.getId(), service.getTestRecords(filter, null).get(0).getId());

        AnswerSheetItemDTO item = new AnswerSheetItemDTO();
        item.setTestRecordId(record.getId());
        item.setQuestionIndex(0);
        ServiceFactory.answerSheetItemService().save(item);
        assertEquals(item.getId(), service.findByID(record.getId()).getAnswerSheetItems().get(0).getId());
        AnswerSheetItemGradeDTO grade = new AnswerSheetItemGradeDTO();
        grade.setGrade(0.5);
        grade.setUserDTO(student);
        item.addAnswerSheetItemGrade(grade);
        // The grade is attached to the item first and then saved as the item's whole grade list.
        ServiceFactory.answerSheetItemGradeService().save(item.getAnswerSheetItemGrades());
        assertEquals(0.5, ServiceFactory.answerSheetItemGradeService().findByAnswerSheetItemId(item.getId()).get(0).getGrade(), 0);
        // A fresh item does not count toward a completed test; after setWrong(false) is saved,
        // isCOCTestCompleted turns true.
        assertFalse(ServiceFactory.answerSheetItemService().isCOCTestCompleted(record.getId()));
        item.setWrong(false);
        ServiceFactory.answerSheetItemService().save(Collections.singletonList(item));
        assertTrue(ServiceFactory.answerSheetItemService().isCOCTestCompleted(record.getId()));

        // Grades are removed before the items they were added to, and both are removed before the
        // record itself is deleted.
        ServiceFactory.answerSheetItemGradeService().deleteByTestRecord(record.getId());
        ServiceFactory.answerSheetItemService().deleteByTestRecord(record.getId());
        assertTrue(ServiceFactory.answerSheetItemService().findByTestRecord(record.getId()).isEmpty());
        service.delete(record);
        assertNull(service.findByID(record.getId()));
    }

    @Test
    public void aStudentWhoNeverStartedATestHasNoLastTest() throws Exception {
        UserDTO student = TestDatabase.createUser("never");
        // A new profile with no saved records, wrapped with null as the second argument, gives no
        // last test.
        assertNull(new gateway.Student(student, null).getLastTest());
    }

    @Test
    public void mostRecentlyStartedRecordIsTheTestInProgress() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        AssignmentDTO assignment = ServiceTestData.newAssignment(cls);
        UserDTO student = TestDatabase.createUser("recent");
        ITestRecordServiceProvider service = ServiceFactory.testRecordService();
        TestRecordDTO finished = new TestRecordDTO();
        TestRecordDTO inProgress = new TestRecordDTO();
        for (TestRecordDTO record : new TestRecordDTO[] { finished, inProgress }) {
            record.setAssignmentId(assignment.getId());
            record.setUserId(student.getId());
            record.setClassId(cls.getCid());
            record.setActive(record == inProgress);
            // The finished record starts 3600000 ms (one hour) before now and is inactive; the
            // other starts now and is active, so the later start wins.
            record.setStart(new Date(System.currentTimeMillis() - (record == finished ? 3600000 : 0)));
            service.save(record);
        }
        assertEquals(inProgress.getId(), service.getMostRecentlyStartedByStudent(student.getId()).getId());
    }
}
