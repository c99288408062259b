/*
 * Declares the question service: finding questions by assignment, id, uid or class, following
 * revision chains, saving, exporting to QU files, counting references and responses, deleting,
 * creating uids, setting attribution, and moving legacy hints. Every method declares
 * ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.question;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import dbEdit.LocalTest;

import gateway.question.InitException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.UUID;

public interface IQuestionServiceProvider extends IBaseServiceProvider {

    // Find ---------------------------------------------------

    List<QuestionDTO> getQuestionsByAssignmentId(Long[] ids) throws ServiceProviderException;

    /**
     * The QuestionSorterPager decides the order and paging of the result; the overload without it
     * leaves that unset.
     */
    List<QuestionDTO> getQuestionsByAssignmentId(Long[] ids, QuestionSorterPager sorterPager) throws ServiceProviderException;

    Integer countQuestionsByAssignmentId(Long[] ids) throws ServiceProviderException;

    List<QuestionDTO> getPreviousRevisions(Long questionId) throws ServiceProviderException;

    List<QuestionDTO> getPreviousRevisions(UUID questionUid) throws ServiceProviderException;

    void updateRevisions(QuestionDTO oldQuestion, QuestionDTO newQuestion) throws ServiceProviderException;

    /**
     * Takes an array of ids named useAuthor and returns the questions found for them.
     */
    List<QuestionDTO> findShadowed(Long[] useAuthor) throws ServiceProviderException;

    QuestionDTO getQuestion(long questionId) throws ServiceProviderException;

    QuestionDTO getCurrentRevision(UUID questionUid) throws ServiceProviderException;

    QuestionDTO getQuestionRevision(UUID questionUid) throws ServiceProviderException;

    List<QuestionDTO> getQuestions(Long[] questionsIds) throws ServiceProviderException;

    void saveQuestion(QuestionDTO dto) throws ServiceProviderException;

    /**
     * The two export overloads differ in their source and target: one takes question ids and
     * writes to a PrintWriter, the other takes a LocalTest and writes to an OutputStream.
     */
    void exportToQUFile(long[] ids, PrintWriter outStream) throws ServiceProviderException, InitException, IOException;

    void exportToQUFile(LocalTest localTest, OutputStream outStream)
            throws ServiceProviderException, InitException, IOException;

    // Count -------------------------------------------------

    Integer countAllReferences(long questionId) throws ServiceProviderException;

    Integer countAssignmentReferences(long questionId) throws ServiceProviderException;

    Integer countQuestionGroupReferences(long questionId) throws ServiceProviderException;

    Integer countResponses(long questionId) throws ServiceProviderException;

    // Delete ------------------------------------------------

    Long getLatestRevisionById(long questionId) throws ServiceProviderException;

    /**
     * Returns an int count from the delete rather than a flag.
     */
    int delete(List<Long> questionIds) throws ServiceProviderException;

    boolean canDelete(Long id) throws ServiceProviderException;

    List<Long> getDeletedQuestionsIdsToCleanup(Long classId) throws ServiceProviderException;

    List<Long> getRevisionQuestionsIdsToCleanup(Long classId) throws ServiceProviderException;

    Long getQuestionIdByUidInClass(QuestionDTO dto, long classId) throws ServiceProviderException;

    String getUidByQuestionId(long questionId) throws ServiceProviderException;

    /**
     * Returns the number of questions that received a uid.
     */
    int createUids(long classId) throws ServiceProviderException;

    /**
     * The flag says whether the author is updated along with the school; the return value is a
     * count.
     */
    int updateQuestionAttribution(UUID questionUid, UUID userUid, UUID schoolUid, boolean updateAuthor)
            throws ServiceProviderException;

    List<QuestionDTO> findQuestionsInClass(long classId) throws ServiceProviderException;

    /**
     * Takes no arguments and works across all questions that still hold old-style hints; the
     * return value is an int.
     */
    int updateHints() throws ServiceProviderException;

}
