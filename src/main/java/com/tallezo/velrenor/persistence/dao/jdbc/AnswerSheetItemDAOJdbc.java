/*
 * Maps AnswerSheetItemDTO objects to the answersheetitem table through the hooks of
 * GenericJdbcDAO. setQueries registers the SQL, assignInsertFields and assignUpdateFields bind DTO
 * values, getObjectFromResultSet rebuilds a DTO from a row, and setEntityKey stores the id that an
 * insert yields. All of them share the column order of FIELDS, so they must change together.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AnswerSheetItemDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for answersheetitem: one row for each question of a test record, in question order.
 */
public class AnswerSheetItemDAOJdbc extends GenericJdbcDAO implements AnswerSheetItemDAO {

    /**
     * Twenty-two columns in a fixed order, reused by INSERT_QUERY and SELECT_QUERY and bound or
     * read in exactly this order by assignInsertFields and getObjectFromResultSet.
     */
    private static final String FIELDS = "testrecordid, tbloc, topic, question, questionindex, questiongroup, "
            + "questionref, branch, branchindex, action, branchweight, difficulty, serializedresponse, "
            + "serializedannotatedresponse, serializedversion, grade, weighting, questiontype, comment, "
            + "searchableresponsestring, wrong, gradeerror";
    /**
     * id comes first, so getObjectFromResultSet reads it at column 1 and the FIELDS columns at 2
     * through 23.
     */
    private static final String SELECT_QUERY = "SELECT id, " + FIELDS + " FROM answersheetitem";
    /**
     * The trailing SELECT currval('answersheetitem_id_seq') returns the id the sequence just gave
     * this session's insert, which setEntityKey reads from column 1; the 22 placeholders match
     * FIELDS one to one.
     */
    private static final String INSERT_QUERY = "INSERT INTO answersheetitem(" + FIELDS + ") VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
            + "SELECT currval('answersheetitem_id_seq')";
    /**
     * The same 22 columns in FIELDS order come first, so the id is parameter 23.
     */
    private static final String UPDATE_QUERY = "UPDATE answersheetitem SET testrecordid=?, tbloc=?, topic=?, "
            + "question=?, questionindex=?, questiongroup=?, questionref=?, branch=?, branchindex=?, action=?, "
            + "branchweight=?, difficulty=?, serializedresponse=?, serializedannotatedresponse=?, "
            + "serializedversion=?, grade=?, weighting=?, questiontype=?, comment=?, searchableresponsestring=?, "
            + "wrong=?, gradeerror=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM answersheetitem WHERE id=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    /**
     * Writes column 1 of the insert's result, the new id, back onto the DTO; SQL errors are
     * rethrown as DAOException.
     */
    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((AnswerSheetItemDTO) checkEntity(entity, AnswerSheetItemDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * An id above zero marks a stored row; an id of 0 or below counts as not persistent.
     */
    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((AnswerSheetItemDTO) checkEntity(entity, AnswerSheetItemDTO.class)).getId() > 0;
    }

    /**
     * Binds only the id at the given index and returns what setParams returns, so
     * assignUpdateFields can chain it after the data columns.
     */
    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AnswerSheetItemDTO dto = (AnswerSheetItemDTO) checkEntity(entity, AnswerSheetItemDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Binds the data columns from position 1 in FIELDS order; grade is a Double that may be null,
     * and isWrong fills the wrong column.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        AnswerSheetItemDTO dto = (AnswerSheetItemDTO) checkEntity(entity, AnswerSheetItemDTO.class);
        try {
            return setParams(stmt, 1, new Object[]{dto.getTestRecordId(), dto.getTbLoc(), dto.getTopic(),
                    dto.getQuestion(), dto.getQuestionIndex(), dto.getQuestionGroup(), dto.getQuestionRef(),
                    dto.getBranch(), dto.getBranchIndex(), dto.getAction(), dto.getBranchWeight(),
                    dto.getDifficulty(), dto.getSerializedResponse(), dto.getSerializedAnnotatedResponse(),
                    dto.getSerializedVersion(), dto.getGrade(), dto.getWeighting(), dto.getQuestionType(),
                    dto.getComment(), dto.getSearchableResponseString(), dto.isWrong(), dto.getGradeError()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // Data columns take positions 1 to 22, and the key goes at the index assignInsertFields
        // returns, which must be 23, the WHERE placeholder.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AnswerSheetItemDTO dto = new AnswerSheetItemDTO();
        try {
            // Reads by position with a running index, so the setter order must mirror
            // SELECT_QUERY: id, then FIELDS.
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setTestRecordId(rset.getLong(parameterIndex++));
            dto.setTbLoc(rset.getString(parameterIndex++));
            dto.setTopic(rset.getInt(parameterIndex++));
            dto.setQuestion(rset.getLong(parameterIndex++));
            dto.setQuestionIndex(rset.getInt(parameterIndex++));
            dto.setQuestionGroup(rset.getInt(parameterIndex++));
            dto.setQuestionRef(rset.getInt(parameterIndex++));
            dto.setBranch(rset.getInt(parameterIndex++));
            dto.setBranchIndex(rset.getInt(parameterIndex++));
            dto.setAction(rset.getInt(parameterIndex++));
            dto.setBranchWeight(rset.getDouble(parameterIndex++));
            dto.setDifficulty(rset.getDouble(parameterIndex++));
            dto.setSerializedResponse(rset.getString(parameterIndex++));
            dto.setSerializedAnnotatedResponse(rset.getString(parameterIndex++));
            dto.setSerializedVersion(rset.getString(parameterIndex++));
            // getDouble yields 0.0 for SQL NULL, so wasNull keeps an ungraded item (null) apart
            // from a real grade of 0.0.
            double grade = rset.getDouble(parameterIndex++);
            dto.setGrade(rset.wasNull() ? null : Double.valueOf(grade));
            dto.setWeighting(rset.getInt(parameterIndex++));
            dto.setQuestionType(rset.getString(parameterIndex++));
            dto.setComment(rset.getString(parameterIndex++));
            dto.setSearchableResponseString(rset.getString(parameterIndex++));
            dto.setWrong(rset.getBoolean(parameterIndex++));
            dto.setGradeError(rset.getString(parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public List<AnswerSheetItemDTO> findByTestRecord(long testRecordId) throws DAOException {
        // Items come back in questionindex order, with id breaking ties between equal indexes; the
        // record id is the clause's only parameter.
        return findListWhere(" WHERE testrecordid=? ORDER BY questionindex, id", new Object[]{testRecordId});
    }

    @Override
    public int deleteByTestRecord(long testRecordId) throws DAOException {
        return delete("DELETE FROM answersheetitem WHERE testrecordid=?", new Object[]{testRecordId});
    }

    @Override
    public int deleteByUserId(long userId) throws DAOException {
        // The subquery picks the ids of the user's testrecord rows, so all their answer sheet
        // items go in one statement.
        return delete("DELETE FROM answersheetitem WHERE testrecordid IN (SELECT id FROM testrecord WHERE userid=?)",
                new Object[]{userId});
    }

    /**
     * A targeted test is completed when none of the record's items is still marked wrong (items
     * start out wrong, see AnswerSheetItemDTO).
     */
    @Override
    public boolean isCOCTestCompleted(long testRecordId) throws DAOException {
        // Counts items whose wrong column is true, so rows with wrong false or NULL are not
        // counted; a record with no items gives a count of 0 and reports completed.
        return getInt("SELECT count(*) FROM answersheetitem WHERE testrecordid=? AND wrong",
                new Object[]{testRecordId}) == 0;
    }
}
