/*
 * Stores hint_penalty rows and loads each one joined with its hint. SELECT_QUERY returns three
 * penalty columns followed by eight hint columns, and getObjectFromResultSet reads them in that
 * order into a HintPenaltyDTO and a nested HintDTO. Saving binds the answer-sheet item id, hint
 * id, penalty and time, with the id appended for updates. findByAnswerSheetItemId lists the
 * penalties of one item.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.HintPenaltyDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for hint_penalty: one row for each hint a student opened on an answer-sheet item. The row
 * is joined with its hint, so a loaded penalty carries the HintDTO it was charged for.
 */
public class HintPenaltyDAOJdbc extends GenericJdbcDAO implements HintPenaltyDAO {

    /**
     * This is an inner join, so a penalty whose hintid matches no hint row is not returned.
     * answersheetitemid is not selected, so loaded DTOs carry no item.
     */
    private static final String SELECT_QUERY = "SELECT hp.id, hp.penalty, hp.modified, h.id, h.questionid, "
            + "h.orderid, h.name, h.description, h.hint, h.penalty, h.modified "
            + "FROM hint_penalty hp JOIN hint h ON h.id = hp.hintid";
    /**
     * Four values are bound, then currval returns the new id for setEntityKey.
     */
    private static final String INSERT_QUERY = "INSERT INTO hint_penalty(answersheetitemid, hintid, penalty, modified) "
            + "VALUES (?, ?, ?, ?);SELECT currval('hint_penalty_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE hint_penalty SET answersheetitemid=?, hintid=?, penalty=?, "
            + "modified=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM hint_penalty WHERE id=?";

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
            ((HintPenaltyDTO) checkEntity(entity, HintPenaltyDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((HintPenaltyDTO) checkEntity(entity, HintPenaltyDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        HintPenaltyDTO dto = (HintPenaltyDTO) checkEntity(entity, HintPenaltyDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A penalty may be saved before its answer-sheet item has an id (AnswerSheet.addHintPenalty);
     * saving the item later saves the penalty again with the item's id.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        // getAnswerSheetItemDTO() must be non-null; the item id written is whatever the item holds
        // at save time.
        HintPenaltyDTO dto = (HintPenaltyDTO) checkEntity(entity, HintPenaltyDTO.class);
        try {
            // The DTO takes the id and penalty from the hint the penalty was taken for.
            return setParams(stmt, 1, new Object[]{dto.getAnswerSheetItemDTO().getId(), dto.getHintId(),
                    dto.getPenalty(), dto.getModified()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The four columns take placeholders 1 to 4, so the id goes on 5.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        HintPenaltyDTO dto = new HintPenaltyDTO();
        HintDTO hint = new HintDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            // Columns 1 to 3 come from hint_penalty; from column 4 on, the values belong to the
            // joined hint.
            dto.setPenalty(rset.getDouble(parameterIndex++));
            dto.setModified(getTimestamp(rset, parameterIndex++));
            hint.setId(rset.getLong(parameterIndex++));
            // The penalty's hintid is copied from the joined hint's id, the same value by the join
            // condition.
            dto.setHintId(hint.getId());
            hint.setQuestionId(rset.getLong(parameterIndex++));
            hint.setOrderId(rset.getInt(parameterIndex++));
            hint.setName(rset.getString(parameterIndex++));
            hint.setDescription(rset.getString(parameterIndex++));
            hint.setHint(rset.getString(parameterIndex++));
            hint.setPenalty(rset.getDouble(parameterIndex++));
            hint.setModified(getTimestamp(rset, parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        dto.setHintDTO(hint);
        return dto;
    }

    @Override
    public List<HintPenaltyDTO> findByAnswerSheetItemId(long answerSheetItemId) throws DAOException {
        // Ordering by hp.id returns the item's penalties in id order.
        return findListWhere(" WHERE hp.answersheetitemid=? ORDER BY hp.id", new Object[]{answerSheetItemId});
    }
}
