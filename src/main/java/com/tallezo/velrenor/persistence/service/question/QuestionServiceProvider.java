/*
 * Implements the question service by passing each call to a QuestionDAO and wrapping any
 * DAOException in a ServiceProviderException, most times after logging it. Several finders return
 * an empty list or zero for a null or empty input without calling the DAO. updateRevisions runs
 * inside a ServiceFactory transaction, and delete unlinks questions from their groups before
 * deleting them. createUids and updateHints are batch jobs that loop over questions the DAO
 * selects, and exportToQUFile converts stored questions into a Topic and writes it out.
 */
package com.tallezo.velrenor.persistence.service.question;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.QuestionDAO;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import dbEdit.LocalTest;

import gateway.Test;
import gateway.Topic;
import gateway.question.InitException;
import gateway.question.Question;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class QuestionServiceProvider extends BaseServiceProvider implements IQuestionServiceProvider {

    public static final String GROUP_SORT_NAME = "name";
    public static final String GROUP_SORT_COUNT = "count";
    /**
     * Typed DAO that every method delegates to; within this class it is assigned only in setDAO.
     */
    QuestionDAO dao;

    public QuestionServiceProvider(GenericDAO dao) {
        super(dao);
    }

    /**
     * Hands the typed DAO back to the base class as a GenericDAO.
     */
    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast fails with a ClassCastException if the GenericDAO passed in is not a
        // QuestionDAO.
        this.dao = (QuestionDAO) dao;

    }

    @Override
    public List<QuestionDTO> findShadowed(Long[] ids) throws ServiceProviderException {
        try {
            return dao.findShadowed(ids);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionDTO> getQuestions(Long[] questionIds) throws ServiceProviderException {
        // A null or empty array returns a new empty list at once, without a query.
        if (questionIds == null || questionIds.length == 0)
            return new ArrayList<>();
        try {
            return dao.getQuestions(questionIds);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public QuestionDTO getQuestion(long questionId) throws ServiceProviderException {
        try {
            return dao.getQuestion(questionId);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public QuestionDTO getCurrentRevision(final UUID questionUid) throws ServiceProviderException {
        try {
            return dao.getCurrentRevision(questionUid);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public QuestionDTO getQuestionRevision(final UUID questionUid) throws ServiceProviderException {
        try {
            return dao.getQuestionRevision(questionUid);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionDTO> getPreviousRevisions(Long questionId) throws ServiceProviderException {
        // A null id gives an empty list rather than a DAO call.
        if (questionId == null)
            return new ArrayList<>();
        try {
            return dao.getPreviousRevisions(questionId.longValue());
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionDTO> getPreviousRevisions(UUID latestRevisionUid) throws ServiceProviderException {
        if (latestRevisionUid == null)
            return new ArrayList<>();
        try {
            return dao.getPreviousRevisions(latestRevisionUid);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void updateRevisions(QuestionDTO oldQuestion, QuestionDTO newQuestion) throws ServiceProviderException {
        // The revision update runs in its own transaction, so a failure is rolled back instead of
        // leaving it half applied.
        ServiceFactory.beginTransaction();
        try {
            Long latestRevision = oldQuestion.getLatestRevisionId();
            Long oldId = oldQuestion.getId();
            // Chooses the id whose revision rows are re-pointed to the new question: for old
            // question 10 with latestRevisionId 7, rows are updated from 7; when latestRevisionId
            // is null, the old id 10 is used.
            if (latestRevision != null && latestRevision != oldId) {
                dao.updateRevisions(latestRevision, newQuestion.getId(), newQuestion.getUid());
            } else {
                dao.updateRevisions(oldId, newQuestion.getId(), newQuestion.getUid());
            }
            // Commits only after the DAO update has returned without error.
            ServiceFactory.commitTransaction();
        } catch (Exception e) {
            // Catches every Exception, including runtime ones such as a null oldQuestion, so the
            // transaction is always rolled back before the error is wrapped and rethrown.
            ServiceFactory.rollbackTransaction();
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveQuestion(QuestionDTO dto) throws ServiceProviderException {
        try {
            dao.save(dto);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void exportToQUFile(long[] ids, PrintWriter outStream) throws ServiceProviderException, InitException,
            IOException {
        // Builds one Topic wrapping a new Test to hold every exported question.
        Topic topic = new Topic(new Test());
        topic.init("topic", "Exported Questions");

        for (int i = 0; i < ids.length; i++) {
            // Each id is loaded through getQuestion and converted with Question.getQuestion; a
            // failure on any id ends the export before anything is written.
            QuestionDTO dto = this.getQuestion(ids[i]);
            Question questionXml = Question.getQuestion(dto);
            topic.add(questionXml);
        }

        // Writes the topic only after all questions were added, then flushes the writer so the
        // caller's stream receives the output.
        topic.saveTo(outStream, "qu.1.", null);
        outStream.flush();
    }

    @Override
    public void exportToQUFile(final LocalTest localTest, final OutputStream outputStream)
            throws ServiceProviderException {
        try {
            // Any exception from the save is printed to stderr and wrapped, instead of going
            // through the logger.
            localTest.saveTo(outputStream, null);
        } catch (final Exception e) {
            e.printStackTrace();
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Integer countAllReferences(long questionId) throws ServiceProviderException {
        // Adds the two counts, which come from two separate DAO calls; for 2 assignment references
        // and 3 group references the result is 5.
        return countAssignmentReferences(questionId) + countQuestionGroupReferences(questionId);
    }

    @Override
    public Integer countAssignmentReferences(long questionId) throws ServiceProviderException {
        try {
            return dao.countAssignmentReferences(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Integer countQuestionGroupReferences(long questionId) throws ServiceProviderException {
        try {
            return dao.countQuestionGroupReferences(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Integer countResponses(long questionId) throws ServiceProviderException {
        try {
            return dao.countResponses(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Long getLatestRevisionById(long questionId) throws ServiceProviderException {
        try {
            Long revision = dao.getLatestRevisionById(questionId);
            // With no stored revision, a null or 0 result, the question counts as its own latest
            // revision: question 42 returns 42.
            if (revision == null || revision == 0) {
                revision = questionId;
            }
            return revision;
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int delete(List<Long> questionIds) throws ServiceProviderException {
        try {
            // Each question is first removed from every question group, then the rows are deleted;
            // an empty list makes no group calls and still reaches the DAO.
            IQuestionGroupMapServiceProvider mapService = ServiceFactory.questionGroupMapService();
            for (final Long questionId : questionIds) {
                mapService.removeQuestionFromAllGroups(questionId);
            }

            // Returns the count reported by the DAO delete.
            return dao.delete(questionIds);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Integer countQuestionsByAssignmentId(Long[] asgnIds) throws ServiceProviderException {
        try {
            // A null or empty array counts as 0 questions without a query.
            if (asgnIds == null || asgnIds.length == 0) {
                return 0;
            }
            return dao.countQuestionsByAssignmentId(asgnIds);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<QuestionDTO> getQuestionsByAssignmentId(Long[] asgnIds) throws ServiceProviderException {
        // Delegates with a null sorterPager, leaving order and paging to the DAO.
        return this.getQuestionsByAssignmentId(asgnIds, null);
    }

    @Override
    public List<QuestionDTO> getQuestionsByAssignmentId(Long[] asgnIds, QuestionSorterPager sorterPager)
            throws ServiceProviderException {
        try {
            if (asgnIds == null || asgnIds.length == 0) {
                return new ArrayList<>();
            }
            return dao.getQuestionsByAssignmentId(asgnIds, sorterPager);
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public boolean canDelete(Long id) throws ServiceProviderException {
        try {
            return dao.canDelete(id);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<Long> getDeletedQuestionsIdsToCleanup(Long classId) throws ServiceProviderException {
        try {
            return dao.getDeletedQuestionsIdsToCleanup(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<Long> getRevisionQuestionsIdsToCleanup(Long classId) throws ServiceProviderException {
        try {
            return dao.getRevisionQuestionsIdsToCleanup(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Long getQuestionIdByUidInClass(QuestionDTO dto, long classId) throws ServiceProviderException {
        UUID uid = dto.getUid();
        try {
            // A DTO without a uid yields -1 without a query; otherwise the id that the DAO finds
            // for the uid is returned.
            if (uid == null)
                return -1L;
            return dao.getQuestionIdByUid(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int updateQuestionAttribution(UUID questionUid, UUID authorUid, UUID schoolUid, boolean updateAuthor)
            throws ServiceProviderException {
        try {
            return dao.updateQuestionAttribution(questionUid, authorUid, schoolUid, updateAuthor);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public String getUidByQuestionId(long questionId) throws ServiceProviderException {
        try {
            return dao.getUidByQuestionId(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int createUids(long classId) throws ServiceProviderException {
        // Add uids to all questions in the class and return the number added
        List<QuestionDTO> questions;
        try {
            // Loads the questions of the class that still lack a uid; a failure here throws before
            // any uid is written.
            questions = dao.getQuestionsWithoutUids(classId);
        } catch (DAOException ex) {
            logger.error(ex);
            throw new ServiceProviderException(ex);
        }
        for (QuestionDTO curQuestion : questions) {
            try {
                // Each question gets its header and uid one at a time; the first DAO failure stops
                // the loop and throws, so the count is not returned.
                dao.createHeaderAndUidForQuestion(curQuestion);
            } catch (DAOException e) {
                logger.error(e);
                throw new ServiceProviderException(e);
            }
        }
        // The count is the number of questions found without uids, each of which went through the
        // loop without error.
        return questions.size();
    }

    @Override
    public List<QuestionDTO> findQuestionsInClass(long classId) throws ServiceProviderException {
        try {
            return dao.findQuestionsInClass(classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Private fetch of the questions that still carry text in the old single hint field, used only
     * by updateHints.
     */
    private List<QuestionDTO> getLegacyHints() throws ServiceProviderException {
        try {
            return dao.getLegacyHints();
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int updateHints() throws ServiceProviderException {
        try {
            List<QuestionDTO> qs = getLegacyHints();
            // No legacy questions gives 0; otherwise the method returns 1, however many hints it
            // created.
            if (qs != null && !qs.isEmpty()) {
                logger.info("UPDATING HINTS IN LEGACY QUESTIONS.");
                int numQs = qs.size();
                int numHints = 0;
                for (QuestionDTO dto : qs) {
                    String oldHint = dto.getHint();
                    // Null or blank hint text is skipped, leaving that question untouched.
                    if (oldHint != null && oldHint.trim().length() > 0) {
                        // Splits on ";;": "a;;b" gives two hints, and Java's split drops trailing
                        // empties, so "a;;b;;" also gives two.
                        String[] hint = oldHint.split(";;");
                        // New hints are numbered after the existing ones: with 2 hints already
                        // present, "a;;b" gets order ids 3 and 4.
                        int start = dto.getHints().size() + 1;
                        ArrayList<HintDTO> hints2Save = new ArrayList<>();
                        for (int i = 0; i < hint.length; i++) {
                            HintDTO hintDTO = new HintDTO();
                            hintDTO.setOrderId(i + start);
                            hintDTO.setId((long) 0);
                            hintDTO.setHint(hint[i]);
                            hintDTO.setQuestionId(dto.getId());
                            hintDTO.setName("IMPORTED HINT");
                            hintDTO.setDescription("IMPORTED HINT");
                            hintDTO.setPenalty((double) 0);
                            hintDTO.setModified(new Date());
                            hints2Save.add(hintDTO);
                        }
                        // Hints are saved before the old text is cleared, so the text is not lost
                        // if the hint save throws; a later run finds blank text for this question
                        // and skips it.
                        ServiceFactory.hintService().save(hints2Save);
                        dto.setHint("");
                        dao.save(dto);
                        // Counts only the hints created; numQs counts every legacy question found,
                        // including those skipped.
                        numHints =  numHints + hints2Save.size();
                    }
                }
                logger.info(new StringBuilder("LEGACY HINTS UPDATED. CREATED ").append(numHints)
                        .append(" HINTS FOR ").append(numQs).append("QUESTIONS.").toString());
                return 1;
            } else {
                return 0;
            }
        } catch (DAOException e) {
            logger.error(e);
            throw new ServiceProviderException(e);
        }
    }
}
