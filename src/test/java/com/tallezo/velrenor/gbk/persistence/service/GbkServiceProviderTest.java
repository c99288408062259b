/*
 * Tests the gradebook service layer against the test database: question statistics built from
 * saved test records and answer sheet items, and external assignments with their grades. Each test
 * creates a fresh class through ServiceTestData and saves its rows through the ServiceFactory
 * services. It then reads them back through the query methods under test. The answer and external
 * helpers hide the order in which the dependent rows must be saved.
 */
package com.tallezo.velrenor.gbk.persistence.service;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.ExternalAssignmentDTO;
import com.tallezo.velrenor.pm.dto.ExternalTestRecordDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;

import java.util.List;

import org.junit.Test;

/**
 * Gradebook queries: the statistics of one question over its answers (REST question statistics), and
 * the external assignments of a class with their grades.
 */
public class GbkServiceProviderTest {

    /**
     * Saves one graded answer by the user to the question. The test record is saved first, so its
     * id can be read and set on the answer sheet item that links record, question and grade.
     */
    private static void answer(QuestionDTO question, long userId, double grade, double score) throws Exception {
        TestRecordDTO record = new TestRecordDTO();
        record.setUserId(userId);
        record.setScore(score);
        ServiceFactory.testRecordService().save(record);
        AnswerSheetItemDTO item = new AnswerSheetItemDTO();
        item.setTestRecordId(record.getId());
        item.setQuestion(question.getId());
        item.setGrade(grade);
        ServiceFactory.answerSheetItemService().save(item);
    }

    private static ExternalAssignmentDTO external(ClassDTO cls) throws Exception {
        ExternalAssignmentDTO external = new ExternalAssignmentDTO();
        // System.nanoTime gives each run's assignment a distinct name.
        external.setName("lab" + System.nanoTime());
        external.setClassId(cls.getCid());
        ServiceFactory.externalAssignmentService().save(external);
        return external;
    }

    @Test
    public void externalAssignmentIsListedInItsClass() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        ExternalAssignmentDTO external = external(cls);
        List<ExternalAssignmentDTO> listed = ServiceFactory.externalAssignmentService().findByClass(cls.getCid());
        // The class is new, so the assignment just saved must be the only one listed.
        assertEquals(1, listed.size());
        assertEquals(external.getId(), listed.get(0).getId());
    }

    @Test
    public void gradeOfAnExternalAssignmentIsFoundByUserAndByRecord() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        ExternalAssignmentDTO external = external(cls);
        ExternalTestRecordDTO record = new ExternalTestRecordDTO();
        record.setUser(TestDatabase.createUser("external"));
        record.setAssignmentId(external.getId());
        record.setClassId(cls.getCid());
        record.setScore(7.0);
        ServiceFactory.externalTestRecordService().save(record);

        // Looks the grade up by assignment, class and user, then maps the record back to its
        // assignment. Both lookups must land on the rows saved above.
        ExternalTestRecordDTO found = ServiceFactory.externalTestRecordService()
                .getRecordByUserAssignment(external.getId(), cls.getCid(), record.getUser().getId());
        assertEquals(record.getId(), found.getId());
        assertEquals(external.getId(), ServiceFactory.externalAssignmentService().findByTestrecordId(record.getId()).getId());
    }

    @Test
    public void statisticsCountTheAnswersOfTheQuestionAndItsRevisions() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        QuestionDTO question = ServiceTestData.newQuestion(cls);
        // The second question becomes a revision by pointing its latest revision id at the first
        // question and saving it again.
        QuestionDTO revision = ServiceTestData.newQuestion(cls);
        revision.setLatestRevisionId(question.getId());
        ServiceFactory.questionService().save(revision);
        // All three answers come from one user, each in its own test record.
        long userId = TestDatabase.createUser("gbk").getId();
        answer(question, userId, 1.0, 90);
        answer(question, userId, 0.0, 20);
        answer(revision, userId, 0.5, 50);

        IGbkServiceProvider service = ServiceFactory.gbkService();
        // With false, only the question's own two answers count: grades 1.0 and 0.0 give one
        // correct, one incorrect and an average of (1.0 + 0.0) / 2 = 0.5. Their scores 90 and 20
        // rise with the grade, so the two-point correlation is exactly 1.0.
        QuestionStatistics current = service.getIndividualQuestionStatistics(question.getId(), false);
        assertEquals(2, current.getCount());
        assertEquals(1, current.getCorrect());
        assertEquals(1, current.getIncorrect());
        assertEquals(0.5, current.getAverage(), 1e-9);
        assertEquals(1.0, current.getPBiserial(), 1e-9);

        // With true, the revision's answer is added: three answers, and its grade of 0.5 is the
        // one partial answer.
        QuestionStatistics all = service.getIndividualQuestionStatistics(question.getId(), true);
        assertEquals(3, all.getCount());
        assertEquals(1, all.getPartial());
    }
}
