package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import java.util.List;
import java.util.UUID;

/**
 * Every operation reports persistence failures as DAOException.
 */
public interface QuestionDAO extends GenericDAO
{
	/**
	 * Accepts several assignment ids in one array, so one call covers all of them.
	 */
	public List<QuestionDTO> getQuestionsByAssignmentId(Long[] assignmentIds) throws DAOException;

	/**
	 * Same lookup as the overload above, with ordering and paging supplied through the
	 * QuestionSorterPager.
	 */
	public List<QuestionDTO> getQuestionsByAssignmentId(Long[] assignmentIds, QuestionSorterPager sorter) throws DAOException;

	/**
	 * Returns a boxed Integer, so a caller that unboxes it depends on the result never being null.
	 */
	public Integer countQuestionsByAssignmentId(Long[] assignmentIds) throws DAOException;

	/**
	 * For previous revision support
	 * @return the previous revision of the specified question.
	 * @throws DAOException
	 */
	public List<QuestionDTO> getPreviousRevisions(long id) throws DAOException;

	/**
	 * For previous revision support
	 * @param uid
	 * @return the previous revision of the specified question based on UID.
	 * @throws DAOException
	 */
	public List<QuestionDTO> getPreviousRevisions(UUID uid) throws DAOException;
	
	/**
	 * The id arguments are boxed types and the quiz group is a UUID, so null can be passed for any
	 * of them.
	 */
	public void updateRevisions(Long questionId, Long assignmentID, UUID quizGroupUid) throws DAOException;
	
	/**
	 * Takes several question ids in one call and returns a list of QuestionDTO objects.
	 */
	public List<QuestionDTO> findShadowed (Long[] questionIds) throws DAOException;

	/**
	 * Return the QuestionDTO object with the given question id.
	 */
	public QuestionDTO getQuestion(long questionId) throws DAOException;

	/**
	 * Return the QuestionDTO object for the latest revision of the question
	 * with the given UID.
	 */
	public QuestionDTO getQuestionRevision(UUID qUID) throws DAOException;	
	
	/**
	 * @param questionIds the question ids of the questions requested
	 * @return a List of QuestionDTO objects with the given question ids.
	 */
	public List<QuestionDTO> getQuestions(Long[] questionIds) throws DAOException;

	/**
	 * @param questionId the question id of the question to check
	 * @return the number of assignments in which this question is referenced
	 */
	public Integer countAssignmentReferences(long questionId) throws DAOException;
	
	/**
	 * @param questionId the question id of the question to check
	 * @return the number of question groups in which this question is referenced
	 */
	public Integer countQuestionGroupReferences(long questionId) throws DAOException;
	
	/**
	 * @param questionId the question id of the question to check
	 * @return the number of question responses in which this question is
	 * referenced
	 */
	public Integer countResponses(long questionId) throws DAOException;
	
	/**
	 * Returns the ID of the latest question revision associated with the
	 * question identified by questionId.
	 * @param questionId the question id of the question to check
	 * @return the ID of the latest question revision associated with the
	 * question identified by questionId.
	 * @throws DAOException
	 */
	public Long getLatestRevisionById(long questionId) throws DAOException;
	
	/**
	 * Deletes the questions with the given questionIds from the database.
	 * @param questionIds the question ids of the questions to attempt to delete
	 * @return zero on success or if question(s) not found; non-zero on
	 * database exception.  Note that if a question was used in a situation
	 * that caused it to be protected, it is not deleted
	 */
	public int delete(List<Long> questionIds) throws DAOException;
	
	/**
	 * Returns true iff the question may be safely deleted.  In other words, it
	 * is not used in a situation that would cause it to be protected
	 * @param questionId the question id of the question to check
	 * @return true iff the question may be safely deleted.
	 * @throws DAOException
	 */
	public boolean canDelete(Long questionId) throws DAOException;

	/**
	 * Returns a list of the IDs of questions that have been deleted that
	 * should be subject to cleanup via cleanDeletedObjects.  This returns all
	 * unprotected questions, and protected questions that can safely be
	 * deleted.
	 * @return a list of questions IDs that can be cleaned up with
	 * cleanDeletedObjects.
	 * @throws DAOException
	 */
	public List<Long> getDeletedQuestionsIdsToCleanup(Long questionId)
			throws DAOException;

	/**
	 * Companion to getDeletedQuestionsIdsToCleanup, taking the same Long question id and returning
	 * a list of question ids.
	 */
	public List<Long> getRevisionQuestionsIdsToCleanup(Long questionId)
			throws DAOException;

	/**
	 * Finds and returns the QuestionDTO ID based on the given QuestionDTO UID.
	 * @param uid The given QuestionDTO UID.
	 * @return The QuestionDTO ID for the given QuestionDTO UID, or -1 if no
	 * such question exists.
	 * @throws DAOException
	 */
	public Long getQuestionIdByUid (UUID uid) throws DAOException;

	/**
	 * Returns the UID as a String, while getQuestionIdByUid takes a UUID. Callers moving between
	 * the two must parse or format it.
	 */
	public String getUidByQuestionId (long questionId) throws DAOException;
	
	/**
	 * Returns the current QuestionDTO object with the given UID.  The 
	 * "current" object is defined to be:
	 * 
	 * 1. Questions that have no children (i.e. have not been revised), and
	 * 2. Have a assignment_id that is null
	 * 
	 * If multiple objects are found to match the above grammar, then it is an
	 * error and an Exception will be thrown.
	 * 
	 * If no objects match the above grammar, then null is returned.
	 * 
	 * @param uid the UID of the current question
	 * @return the current question, or null if no current question exists
	 * @throws DAOException 
	 */
	public QuestionDTO getCurrentRevision (UUID uid) throws DAOException;

	/**
	 * Finds all questions in the given class that do not have a UID.  This 
	 * UID-less status can only occur for older questions that were created
	 * before the UID column was added to questions.  This method is used when
	 * upgrading a class to current code.
	 * @param classId the class id
	 * @return all questions in the given class that do not have a UID.
	 */
	public List<QuestionDTO> getQuestionsWithoutUids (long classId) throws DAOException;

	/**
	 * Returns the UUID produced for the given question.
	 */
	public UUID createHeaderAndUidForQuestion (QuestionDTO question) throws DAOException;

	/**
	 * Updates all the users attribution to another user including the user's 
	 * label. 
	 * 
	 * @param originalAuthor the attribution that will be replaced
	 * @param replacement the attribution that will replace it.
	 * @param replacementLabel the label of the replacement user
	 */
	public int updateQuestionAttribution (UUID originalAuthor, UUID replacement,UUID replacementLabel, boolean retainAuthorshipInfo) throws DAOException;
	
    /**
     * Finds all questions that are associated with any assignment within a class. 
     * @param cid. id of class.
     * @return a list of QuestionDTO objects. 
     */
    public List<QuestionDTO> findQuestionsInClass (long cid) throws DAOException;

    /**
     * Gets all of the hint attachments from the LEGACY_TABLES
     * 
     * @return A list of question DTO's containing the fileName and fileURL
     */
	public List<QuestionDTO> getLegacyHints() throws DAOException;
}
