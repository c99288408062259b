/*
 * Persists question DTOs in the question table over JDBC, supplying the SQL, parameter binding and
 * row mapping that GenericJdbcDAO's generic find, insert, update and delete paths call into.
 * setQueries registers the base statements; assignInsertFields, assignUpdateFields and
 * assignKeyFields bind DTO values in placeholder order; getObjectFromResultSet turns each selected
 * row back into a QuestionDTO; setEntityKey stores the id produced by an insert. Revisions share
 * one uid: the current row has latestrevision NULL and each older row holds the current row's id
 * there. The author column carries a class id, as the class queries and the header copy below
 * show.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.QuestionDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class QuestionDAOJdbc extends GenericJdbcDAO implements QuestionDAO {

	/**
	 * All of this stuff needs to be set according to the target class!
	 */
	private static final String SELECT_QUERY = "SELECT q.id, q.mode, "
			+ "q.questiontext, q.questionfields, q.author, q.created, "
			+ "q.algorithm, q.hint, q.comment, q.solution, "
			+ "q.lastmodified, q.annotation, q.modedescription, "
			+ "q.latestrevision, q.uid, q.modified_by, q.revision, "
			+ "q.attribute_author, q.school "
			+ "FROM question q ";
	/**
	 * Runs two statements: the 23-placeholder insert, then a PostgreSQL currval read on the
	 * question id sequence, whose single column setEntityKey takes as the new id.
	 */
	private static final String INSERT_QUERY = "INSERT INTO question("
			+ "name, mode, questiontext, questionfields, author, created, "
			+ "algorithm, description, hint, comment, info, solution, "
			+ "lastmodified, annotation, modedescription, tags, deleted, "
			+ "latestrevision, uid, modified_by, revision, attribute_author, school) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
			+ "SELECT currval('question_id_seq')";
	/**
	 * Sets 18 columns and takes the id as the 19th parameter; uid, modified_by, revision,
	 * attribute_author and school are not part of this statement and change here through
	 * updateRevisions, createHeaderAndUidForQuestion and updateQuestionAttribution.
	 */
	private static final String UPDATE_QUERY = "UPDATE question SET "
			+ "name=?, mode=?, questiontext=?, questionfields=?, "
			+ "author=?, created=?, algorithm=?, description=?, hint=?, comment=?, "
			+ "info=?, solution=?, lastmodified=?, annotation=?, modedescription=?, "
			+ "tags=?, deleted=?, latestrevision=? WHERE id=?";
	private static final String DELETE_QUERY = "DELETE from question WHERE id=? ";
	/**
	 * Same column list and order as SELECT_QUERY, so getObjectFromResultSet can map rows from
	 * either; DISTINCT removes duplicates that joins against group tables can produce.
	 */
	private static final String SELECT_DISTINCT_QUERY = "SELECT distinct q.id, q.mode, "
		+ "q.questiontext, q.questionfields, q.author, q.created, "
    	+ "q.algorithm, q.hint, q.comment, q.solution, "
    	+ "q.lastmodified, q.annotation, q.modedescription, "
    	+ "q.latestrevision, q.uid, q.modified_by, q.revision, "
    	+ "q.attribute_author, q.school "
		+ "FROM question q ";

	@Override
	protected void setQueries() {
		setSelectQuery(SELECT_QUERY);
		setInsertQuery(INSERT_QUERY);
		setUpdateQuery(UPDATE_QUERY);
		setDeleteQuery(DELETE_QUERY);
	}

	@Override
	protected void setEntityKey(Object entity, ResultSet rset)
			throws DAOException {
		try {
			((QuestionDTO)checkEntity(entity, QuestionDTO.class)).setId(rset.getLong(1));
		}
		catch(SQLException e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected Boolean isPersistent(Object entity) throws DAOException {
		QuestionDTO question = (QuestionDTO)checkEntity(entity, QuestionDTO.class);
		// Ids of zero or below count as not yet stored.
		if(question.getId() > 0) {
			return true;
		}
		return false;
	}

	@Override
	protected int assignKeyFields(PreparedStatement stmt, Object entity,
			int parameterIndex) throws DAOException {
		QuestionDTO question = (QuestionDTO)checkEntity(entity, QuestionDTO.class);
		try {
			return setParams(stmt, parameterIndex, new Object[] {
				question.getId()
			});
		}
		catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected int assignInsertFields(PreparedStatement stmt, Object entity)
			throws DAOException {
		QuestionDTO question = (QuestionDTO)checkEntity(entity, QuestionDTO.class);
		// The uid must exist before the insert because revisions of one question are tied together
		// by it.
		if(question.getUid() == null) {
			throw new NullPointerException("Need to have a UID. Make sure "
					+ "createQuestionHeader has already been called");
		}
		// A missing revision UUID is generated and written back into the DTO, so after the insert
		// the caller's object holds the value that was stored.
		if (question.getRevision() == null) {
			question.setRevision(UUID.randomUUID());
		}
		try {
			// Values must stay in the exact column order of INSERT_QUERY; inserting or moving one
			// shifts every later placeholder.
			return setParams(stmt, 1, new Object[] {
				question.getName(),
				question.getMode(),
				question.getQuestionText(),
				question.getQuestionFields(),
				question.getAuthorId(),
				question.getCreated(),
				question.getAlgorithm(),
				question.getDescription(),
				question.getHint(),
				question.getComment(),
				question.getInfo(),
				question.getSolution(),
				question.getLastModified(),
				question.getAnnotation(),
				question.getModeDescription(),
				question.getTags(),
				question.isDeleted(),
				question.getLatestRevisionId(),
				question.getUid(),
				question.getModifiedBy(),
				question.getRevision(),
				question.isAttributeAuthor(),
				question.getSchool()
			});
		}
		catch(SQLException e) {
			throw new DAOException(e);
		}
	}

	
	@Override
	protected int assignUpdateFields(PreparedStatement stmt, Object entity)
			throws DAOException {
		QuestionDTO question = (QuestionDTO)checkEntity(entity, QuestionDTO.class);
		try {
			// The order follows UPDATE_QUERY's SET list, with the id last for the WHERE clause.
			return setParams(stmt, 1, new Object[] {
				question.getName(),
				question.getMode(),
				question.getQuestionText(),
				question.getQuestionFields(),
				question.getAuthorId(),
				question.getCreated(),
				question.getAlgorithm(),
				question.getDescription(),
				question.getHint(),
				question.getComment(),
				question.getInfo(),
				question.getSolution(),
				question.getLastModified(),
				question.getAnnotation(),
				question.getModeDescription(),
				question.getTags(),
				question.isDeleted(),
				question.getLatestRevisionId(),
				question.getId()
			});
		}
		catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected void filterHtmlFields(Object entity) throws DAOException {
		QuestionDTO question = (QuestionDTO)checkEntity(entity, QuestionDTO.class);
		// Each text field is passed through HTMLFilter in a mode matching its use; tags allow no
		// HTML at all, while body-like fields such as text, fields, algorithm and solution use the
		// question-body mode.
		question.setName(HTMLFilter.filter(
				question.getName(), HTMLFilter.FILTER_MODE.NAME));
		question.setQuestionText(HTMLFilter.filter(
				question.getQuestionText(), HTMLFilter.FILTER_MODE.QUESTION_BODY));
		question.setQuestionFields(HTMLFilter.filter(
				question.getQuestionFields(), HTMLFilter.FILTER_MODE.QUESTION_BODY));
		question.setAlgorithm(HTMLFilter.filter(
				question.getAlgorithm(), HTMLFilter.FILTER_MODE.QUESTION_BODY));
		question.setComment(HTMLFilter.filter(
				question.getComment(), HTMLFilter.FILTER_MODE.DESCRIPTION));
		question.setInfo(HTMLFilter.filter(
				question.getInfo(), HTMLFilter.FILTER_MODE.NAME));
		question.setSolution(HTMLFilter.filter(
				question.getSolution(), HTMLFilter.FILTER_MODE.QUESTION_BODY));
		question.setAnnotation(HTMLFilter.filter(
				question.getAnnotation(), HTMLFilter.FILTER_MODE.DESCRIPTION));
		question.setTags(HTMLFilter.filter(
				question.getTags(), HTMLFilter.FILTER_MODE.NO_HTML));
	}

	@Override
	protected Object getObjectFromResultSet(ResultSet rset)
			throws DAOException {
		QuestionDTO question = new QuestionDTO();
		try {
			// Columns are read by position, so this sequence must match the 19 columns of
			// SELECT_QUERY one for one; uid, modified_by, revision and school come back as strings
			// and are turned into UUIDs.
			int parameterIndex=1;
			question.setId(rset.getLong(parameterIndex++));
			question.setMode(rset.getString(parameterIndex++));
			question.setQuestionText(rset.getString(parameterIndex++));
			question.setQuestionFields(rset.getString(parameterIndex++));
			question.setAuthorId(rset.getLong(parameterIndex++));
			question.setCreated(getTimestamp(rset, parameterIndex++));
			question.setAlgorithm(rset.getString(parameterIndex++));
			question.setHint(rset.getString(parameterIndex++));
			question.setComment(rset.getString(parameterIndex++));
			question.setSolution(rset.getString(parameterIndex++));
			question.setLastModified(getTimestamp(rset, parameterIndex++));
			question.setAnnotation(rset.getString(parameterIndex++));
			question.setModeDescription(rset.getString(parameterIndex++));
			question.setLatestRevisionId(rset.getLong(parameterIndex++));
			question.setUid(getUuid(rset.getString(parameterIndex++)));
			question.setModifiedBy(getUuid(rset.getString(parameterIndex++)));
			question.setRevision(getUuid(rset.getString(parameterIndex++)));
			question.setAttributeAuthor(rset.getBoolean(parameterIndex++));
			question.setSchool(getUuid(rset.getString(parameterIndex++)));
			return question;
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	public List<QuestionDTO> findAllQuestions() throws DAOException {
		return findAll();
	}

	@Override
	public List<QuestionDTO> findShadowed(Long[] authorIds)
			throws DAOException {
		// Finds current revisions that sit as shadow entries in groups created by any of the given
		// authors; the DISTINCT select keeps a question mapped into several such groups from
		// appearing more than once.
		return selectListWhere(SELECT_DISTINCT_QUERY, new StringBuilder()
			.append(", question_group g, question_group_map m")
			.append(" WHERE m.questionid=q.id AND m.questiongroupid=g.id")
			.append(" AND m.shadow=TRUE")
			.append(" AND q.latestrevision IS NULL")
			.append(" AND g.creator IN ")
			.append(createInCondition(authorIds)).toString(),
			new Object[] {});
	}

	@Override
	public List<QuestionDTO> getPreviousRevisions(long id) throws DAOException {
		// Older revisions store the current row's id in latestrevision, so this returns every
		// earlier version of the question with that id, not the question itself.
		return findListWhere(
			" WHERE latestrevision=? ",
			new Object[] { id });
	}

	@Override
	public List<QuestionDTO> getPreviousRevisions(UUID uid) throws DAOException {
		// Unlike the id-based overload, this returns every row sharing the uid, current revision
		// included, newest id first.
		return findListWhere(
			" WHERE uid=? ORDER BY id DESC",
			new Object[] { uid });
	}

	@Override
	public QuestionDTO getQuestion(long id) throws DAOException {
		return (QuestionDTO)findOneWhere(
				" WHERE id=? ",
				new Object[] { id });
	}

	@Override
	public QuestionDTO getCurrentRevision(UUID uid) throws DAOException {
		// Only the row with no latestrevision pointer is current; if more than one qualifies, the
		// ordering puts the highest id first.
		return (QuestionDTO)findOneWhere(
				" WHERE uid=? AND latestrevision IS NULL ORDER BY id DESC",
				new Object[] { uid });
	}

	@Override
	public QuestionDTO getQuestionRevision(UUID uid) throws DAOException {
		return (QuestionDTO)findOneWhere(
				" WHERE revision=? ",
				new Object[] { uid });
	}

	@Override
	public List<QuestionDTO> getQuestions(Long[] questionIds)
			throws DAOException {
		return findListWhere(
			" WHERE id IN " + createInCondition(questionIds),
			new Object[] {});
	}

	@Override
	public void updateRevisions(Long oldId, Long newId, UUID newUid)
			throws DAOException {
		// Moves the whole revision chain under a new current row: first every row that pointed at
		// oldId, then the oldId row itself, all receiving newId and newUid. For example, rows 3
		// and 5 pointing at 7 with oldId 7 and newId 9 all end up pointing at 9.
		update(
			"UPDATE question SET "
			+ "latestrevision=?, uid=? "
			+ "WHERE latestrevision=?",
			new Object[] { newId, newUid, oldId } );
		update(
			"UPDATE question SET "
			+ "latestrevision=?, uid=? "
			+ "WHERE id=?",
			new Object[] { newId, newUid, oldId } );
	}

	
	@Override
	public Integer countAssignmentReferences(long questionId) throws DAOException {
		// Counts assignment group mappings of this question; the two other count methods follow
		// the same pattern with shadow group mappings and answer sheet items.
		final String queryString 	= "assignment_question_group_map a where a.questionid=?";
		final String rvfield 		= "";
		final Object[] params 		= new Object[] {questionId};
		return getCount(queryString, rvfield, params);
	}
	
	@Override
	public Integer countQuestionGroupReferences(long questionId) throws DAOException {
		final String queryString 	= "question_group_map a where a.questionid=? AND a.shadow=true";
		final String rvfield 		= "";
		final Object[] params 		= new Object[] {questionId};
		return getCount(queryString, rvfield, params);
	}
	
	@Override
	public Integer countResponses(long questionId) throws DAOException {
		final String queryString 	= "answersheetitem a where a.question=?";
		final String rvfield 		= "";
		final Object[] params 		= new Object[] {questionId};
		return getCount(queryString, rvfield, params);
	}
	
	@Override
	public Long getLatestRevisionById(long id) throws DAOException
	{
		String statement = " SELECT latestrevision FROM question WHERE id=? ",
			   rvfield = "";
		
		BaseJdbcDAO.LongDAO revIdDao = new BaseJdbcDAO.LongDAO(this);
		// Reads a single long column through a LongDAO helper instead of mapping a full
		// QuestionDTO.
		return (Long)selectOneWhere(revIdDao, statement, rvfield, new Object[]{id});
	}

	@Override
	public List<QuestionDTO> getQuestionsByAssignmentId(Long[] asgnIds)
			throws DAOException {
		return getQuestionsByAssignmentId(asgnIds, null);
	}

	/**
	 * Builds the where clause selecting the questions of the given assignments,
	 * optionally followed by the sorter's ordering.
	 */
	private String getQuestionsByAssignmentIdWhere(final Long[] asgnIds, final QuestionSorterPager sorter)
	{
		// The leading 1=? is always true with the bound value 1 that both callers pass, so the
		// selection comes only from the nested IN: question ids in groups of the given
		// assignments.
		String where = new StringBuilder("where 1=? and id in ")
			.append("(select questionid from assignment_question_group_map where groupid in ")
			.append("(select id from assignment_question_group where assignmentid in ")
			.append(createInCondition(asgnIds)).append("))").toString();
		
		StringBuilder whereClause = new StringBuilder(where);
		
		/*
		 * Sort by necessary column (and order)
		 */
		if(sorter!= null)
		{
			// The sorter's condition is appended after the where text, so it must begin with its
			// own ordering keyword and spacing.
			whereClause.append(sorter.getSortByCondition());
		}
		
		return whereClause.toString();
	}
	
	@Override
	public List<QuestionDTO> getQuestionsByAssignmentId(Long[] asgnIds, QuestionSorterPager sorter)
			throws DAOException {
		
		final String where = getQuestionsByAssignmentIdWhere(asgnIds, sorter);
		final Object[] params = new Object[] {1};

		return findListWhere(where, params);
	}
	
	@Override
	public Integer countQuestionsByAssignmentId(Long[] asgnIds) throws DAOException {
		final String where = getQuestionsByAssignmentIdWhere(asgnIds, null);
		final String from = "question q";

		final Object[] params = new Object[] {1};
		
		// Reuses the same where text without ordering, so the count and the list select the same
		// rows.
		return getCount(from, where, params);
	}
	
	
	
	/**
	 * Deletes the questions together with their older revisions.
	 */
	@Override
	public int delete(List<Long> questionIds) throws DAOException {
		final String deleteQuestionRevsQuery =
			" DELETE FROM question WHERE latestrevision = ? ";
		
		int counter = 0;
		// Older revisions, found through latestrevision, are removed first and then the listed
		// rows; the returned total counts both.
		counter += deleteByField(deleteQuestionRevsQuery, questionIds);
		counter += deleteByIds(questionIds);
		
		return counter;
	}

	@Override
	public boolean canDelete(Long questionId) throws DAOException {

		final String qById = "SELECT questionid FROM assignment_question_group_map WHERE questionid = ?";
		final String qAnswerSheetItem = "SELECT 1 FROM answersheetitem WHERE question = ?";
		final String qRelatedReviion = "SELECT 1 FROM question q, assignment_question_group_map a WHERE q.latestrevision = ? AND a.questionid = q.id";
		final String qRelatedAnswerSheetItem = "SELECT 1 FROM question q, answersheetitem a WHERE q.latestrevision = ? AND a.question = q.id";
		
		// Yields a row only if the question, or any older revision pointing at it, is used by an
		// assignment group or an answer sheet item; the four parameters fill the four subqueries
		// in order.
		final String queryString = " SELECT 1 WHERE EXISTS (  " + qById 
				+ "  ) OR EXISTS (  " + qAnswerSheetItem 
				+ "  ) OR EXISTS ( "+ qRelatedReviion
				+ "  ) OR EXISTS ( " + qRelatedAnswerSheetItem + "  ) ";

		final Object[] params = new Object[] { questionId, questionId, questionId, questionId };
		
		Integer count = getInt(queryString, params);
		// A result of 0 is taken to mean none of the four references exists.
		if(count.intValue() == 0) {
			return true;
		}
		
		return false;
	}

	@Override
	public List<Long> getDeletedQuestionsIdsToCleanup(Long classId) throws DAOException {

		/*
		 * Deleted questions without assignment, response or revision references
		 * can be cleaned up
		 */
		final String qById = "SELECT questionid FROM assignment_question_group_map WHERE questionid = qq.id";
		final String qAnswerSheetItem = "SELECT 1 FROM answersheetitem WHERE question = qq.id";
		final String qRelatedReviion = "SELECT 1 FROM question q, assignment_question_group_map a WHERE q.latestrevision = qq.id AND a.questionid = q.id";
		final String qRelatedAnswerSheetItem = "SELECT 1 FROM question q, answersheetitem a WHERE q.latestrevision = qq.id AND a.question = q.id";

		// The parameter named classId is matched against author; the NOT EXISTS blocks repeat the
		// canDelete checks, correlated to each candidate row qq instead of a bound id.
		final String queryString = " SELECT id  FROM question qq  WHERE author = ?  AND deleted = TRUE "
				+ " AND NOT EXISTS (  " 
				+ qById 
				+ "  ) AND NOT EXISTS (  " 
				+ qAnswerSheetItem
				+ "  ) AND NOT EXISTS (  " 
				+ qRelatedReviion 
				+ "  ) AND NOT EXISTS (  " 
				+ qRelatedAnswerSheetItem 
				+ "  ) ";

		final Object[] params = new Object[] { classId };
		
		return selectListWhere(new BaseJdbcDAO.LongDAO(this), queryString, "", params);
	}

	@Override
	public List<Long> getRevisionQuestionsIdsToCleanup(Long classId) throws DAOException {

		final String qById = "SELECT questionid FROM assignment_question_group_map WHERE questionid = qq.id";
		final String qAnswerSheetItem = "SELECT 1 FROM answersheetitem WHERE question = qq.id";
		final String qRelatedReviion = "SELECT 1 FROM question q, assignment_question_group_map a WHERE q.latestrevision = qq.id AND a.questionid = q.id";
		final String qRelatedAnswerSheetItem = "SELECT 1 FROM question q, answersheetitem a WHERE q.latestrevision = qq.id AND a.question = q.id";

		
		/*
		 * Older revisions without assignment, response or revision references
		 * can be cleaned up
		 */
		final String queryString = " SELECT id  FROM question qq  WHERE author = ? "
				+ " AND latestrevision IS NOT NULL"
				+ " AND NOT EXISTS (  "
				+ qById 
				+ "  ) AND NOT EXISTS (  " 
				+ qAnswerSheetItem 
				+ "  ) AND NOT EXISTS (  "
				+ qRelatedReviion 
				+ "  ) AND NOT EXISTS (  " 
				+ qRelatedAnswerSheetItem +
				"  ) ";

		final Object[] params = new Object[] { classId };
		
		return selectListWhere(new BaseJdbcDAO.LongDAO(this), queryString, "", params);
	}

	@Override
	public Long getQuestionIdByUid(UUID uid) throws DAOException {
		Long id = (Long)selectOneWhere(new BaseJdbcDAO.LongDAO(this),
			" SELECT MAX(id) FROM question WHERE uid=? ", "",
			new Object[] { uid } );
		if (null == id)
		{
			id = -1L;
		}
		return id;
	}

	@Override
	public String getUidByQuestionId(long questionId) throws DAOException {
		return (String)selectOneWhere(new BaseJdbcDAO.StringDAO(this),
				" SELECT uid FROM question WHERE id=? ", "",
				new Object[] {questionId});
	}

	@Override
	public List<QuestionDTO> getQuestionsWithoutUids(long classId)
			throws DAOException {
		// Current revisions without a uid, where a latestrevision of 0 is treated like NULL.
		return findListWhere(
				" WHERE uid IS NULL and ( latestrevision IS NULL OR latestrevision = 0 ) AND author=?",
				new Object[] { classId });
	}

	@Override
	public UUID createHeaderAndUidForQuestion(QuestionDTO question)
			throws DAOException {
		UUID newUid = UUID.randomUUID();
		long id = question.getId();
		StringBuilder query = new StringBuilder();
		// Four statements in one call: copy the row's header fields into question_header under the
		// new uid, tag the question's group mappings with it, give the uid to the row and its
		// older revisions, then set the header's privacy to 10 when the current row's private flag
		// is true.
		query
			.append("INSERT INTO question_header ")
			.append("(uid, created,modified, class_id, tags, description, info, ")
			.append("deleted, name )")
			.append("SELECT ?, created,lastmodified, author, tags, description, info, ")
			.append("deleted, name FROM question WHERE id = ?;")
			.append("UPDATE question_group_map SET question_uid = ? WHERE questionid = ?;")
			.append("UPDATE question SET uid = ? WHERE id = ? OR latestrevision = ?;")
			.append("UPDATE question_header h SET privacy = 10 FROM question q ")
			.append("WHERE h.uid = q.uid AND q.latestrevision IS NULL AND private = true AND q.id = ?;");
		// Parameters follow the placeholders in order: newUid and id for the header copy, newUid
		// and id for the group map, newUid, id and id for the question rows, and id for the
		// privacy update.
		update(query.toString(), new Object[] {newUid, id, newUid, id, newUid, id, id, id});
		return newUid;
	}

	@Override
	public int updateQuestionAttribution(UUID questionUid, UUID authorUid,
			UUID schoolUid, boolean attributeAuthor) throws DAOException {
		// Only rows of the uid last modified by the given author change; the returned value is the
		// affected row count.
		String query = "UPDATE question SET school = ?, attribute_author = ? "
				+ "WHERE uid = ? AND modified_by = ?";
		return update(query, 
				new Object[] {schoolUid, attributeAuthor, questionUid, authorUid});
	}


	@Override
	public List<QuestionDTO> findQuestionsInClass(long classId) throws DAOException
	{
		// This text follows FROM question q, so it starts with the join; it keeps current,
		// non-deleted questions of the class only when that class allows anonymous access.
		String where = "INNER JOIN classes c ON c.cid = q.author WHERE c.cid=? AND c.anonymousaccess=true AND q.latestrevision IS NULL AND q.deleted=false ;";
		return findListWhere(where, new Object[]{ classId });
	}

	@Override
	public List<QuestionDTO> getLegacyHints() throws DAOException {
		// Keeps rows whose hint is non-empty; NULL hints fail the comparison and are left out as
		// well.
		return findListWhere(" WHERE hint not like ''", new Object[]{});
	}
}
