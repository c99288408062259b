/*
 * Maps rows of answersheetitem_grade to AnswerSheetItemGradeDTO and back for the generic JDBC base
 * class, supplying it with four SQL statements and per-entity hooks. The hooks bind parameters in
 * statement order: the insert fields fill placeholders from 1, and an update binds the same fields
 * and then the id after them. Rows read back carry only the ids of the linked user and
 * answer-sheet item, not full objects. Two bulk deletes remove grades either by test record or by
 * the student who owns the test records.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AnswerSheetItemGradeDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for answersheetitem_grade: the grade history of an answer-sheet item, one row for each
 * grade given, with the grading user and comment.
 */
public class AnswerSheetItemGradeDAOJdbc extends GenericJdbcDAO implements AnswerSheetItemGradeDAO {

    private static final String SELECT_QUERY = "SELECT g.id, g.userid, g.grade, g.comment, g.modified, g.answersheetitemid "
            + "FROM answersheetitem_grade g";
    /**
     * The trailing SELECT currval returns the id the sequence just gave the new row, and
     * setEntityKey reads that id from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO answersheetitem_grade(answersheetitemid, userid, grade, "
            + "comment, modified) VALUES (?, ?, ?, ?, ?);SELECT currval('answersheetitem_grade_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE answersheetitem_grade SET answersheetitemid=?, userid=?, "
            + "grade=?, comment=?, modified=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM answersheetitem_grade WHERE id=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((AnswerSheetItemGradeDTO) checkEntity(entity, AnswerSheetItemGradeDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above 0 marks a saved row, so a fresh DTO left at id 0 counts as new.
        return ((AnswerSheetItemGradeDTO) checkEntity(entity, AnswerSheetItemGradeDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AnswerSheetItemGradeDTO dto = (AnswerSheetItemGradeDTO) checkEntity(entity, AnswerSheetItemGradeDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        AnswerSheetItemGradeDTO dto = (AnswerSheetItemGradeDTO) checkEntity(entity, AnswerSheetItemGradeDTO.class);
        try {
            // Both the answer-sheet item and the user must be set on the DTO, because their ids
            // are read without a null check before any parameter is bound.
            return setParams(stmt, 1, new Object[]{dto.getAnswerSheetItemDTO().getId(), dto.getUserDTO().getId(),
                    dto.getGrade(), dto.getComment(), dto.getModified()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The five insert fields take placeholders 1 to 5, and setParams hands back 6 as the next
        // free index. The id then lands on the sixth placeholder, which is the WHERE id=? of
        // UPDATE_QUERY.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AnswerSheetItemGradeDTO dto = new AnswerSheetItemGradeDTO();
        UserDTO user = new UserDTO();
        try {
            // Column positions follow SELECT_QUERY, so adding or moving a selected column means
            // changing this order too.
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            user.setObjectId(rset.getLong(parameterIndex++));
            double grade = rset.getDouble(parameterIndex++);
            // getDouble returns 0 for SQL NULL, so wasNull is needed to tell an ungraded row (kept
            // as null) from a real grade of 0.
            dto.setGrade(rset.wasNull() ? null : Double.valueOf(grade));
            dto.setComment(rset.getString(parameterIndex++));
            dto.setModified(getTimestamp(rset, parameterIndex++));
            AnswerSheetItemDTO item = new AnswerSheetItemDTO();
            item.setId(rset.getLong(parameterIndex++));
            dto.setAnswerSheetItemDTO(item);
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        dto.setUserDTO(user);
        return dto;
    }

    @Override
    public List<AnswerSheetItemGradeDTO> findByAnswerSheetItemId(long answerSheetItemId) throws DAOException {
        return findListWhere(" WHERE g.answersheetitemid=? ORDER BY g.id", new Object[]{answerSheetItemId});
    }

    @Override
    public int deleteByTestRecord(long testRecordId) throws DAOException {
        // Reaches grades through their items: every grade whose item belongs to the given test
        // record is removed.
        return delete("DELETE FROM answersheetitem_grade WHERE answersheetitemid IN "
                + "(SELECT id FROM answersheetitem WHERE testrecordid=?)", new Object[]{testRecordId});
    }

    @Override
    public int deleteByUserId(long userId) throws DAOException {
        // Removes the grades on items of every test record the user owns, joining answersheetitem
        // to testrecord on the record id.
        return delete("DELETE FROM answersheetitem_grade WHERE answersheetitemid IN (SELECT a.id FROM "
                + "answersheetitem a, testrecord t WHERE a.testrecordid=t.id AND t.userid=?)", new Object[]{userId});
    }
}
