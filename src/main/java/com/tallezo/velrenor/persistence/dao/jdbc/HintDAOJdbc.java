/*
 * Maps rows of the hint table to HintDTO. setQueries registers the select, insert, update and
 * delete SQL, assignInsertFields and assignKeyFields bind a DTO's values, setEntityKey stores the
 * id read back after an insert, and getObjectFromResultSet builds a DTO from a SELECT_QUERY row.
 * findByQuestionId lists one question's hints.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.HintDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.HintDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for the hint table: the hints of one question revision, numbered by orderid.
 */
public class HintDAOJdbc extends GenericJdbcDAO implements HintDAO {

    private static final String SELECT_QUERY = "SELECT hint.id, hint.questionid, hint.orderid, hint.name, "
            + "hint.description, hint.hint, hint.penalty, hint.modified FROM hint";
    /**
     * Unlike the grade tables, modified is bound from the DTO rather than set by NOW(), so the
     * caller decides the timestamp; currval then hands the new id to setEntityKey.
     */
    private static final String INSERT_QUERY = "INSERT INTO hint(questionid, orderid, name, description, hint, "
            + "penalty, modified) VALUES (?, ?, ?, ?, ?, ?, ?);SELECT currval('hint_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE hint SET questionid=?, orderid=?, name=?, description=?, "
            + "hint=?, penalty=?, modified=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM hint WHERE id=?";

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
            ((HintDTO) checkEntity(entity, HintDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        return ((HintDTO) checkEntity(entity, HintDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        HintDTO dto = (HintDTO) checkEntity(entity, HintDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        HintDTO dto = (HintDTO) checkEntity(entity, HintDTO.class);
        try {
            // The seven values fill placeholders 1 to 7 in the order of both column lists; penalty
            // is a Double and may be null.
            return setParams(stmt, 1, new Object[]{dto.getQuestionId(), dto.getOrderId(), dto.getName(),
                    dto.getDescription(), dto.getHint(), dto.getPenalty(), dto.getModified()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // parameterIndex is the index after the seven columns, so the id binds to placeholder 8,
        // UPDATE_QUERY's WHERE id=?.
        int parameterIndex = assignInsertFields(stmt, entity);
        return assignKeyFields(stmt, entity, parameterIndex);
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        HintDTO dto = new HintDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setQuestionId(rset.getLong(parameterIndex++));
            dto.setOrderId(rset.getInt(parameterIndex++));
            dto.setName(rset.getString(parameterIndex++));
            dto.setDescription(rset.getString(parameterIndex++));
            dto.setHint(rset.getString(parameterIndex++));
            // getDouble returns 0.0 for NULL; wasNull turns it into null so a hint with no penalty
            // stays distinct from a zero penalty.
            double penalty = rset.getDouble(parameterIndex++);
            dto.setPenalty(rset.wasNull() ? null : Double.valueOf(penalty));
            dto.setModified(getTimestamp(rset, parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public List<HintDTO> findByQuestionId(long questionId) throws DAOException {
        // Ordered by orderid, so hints come back in their numbered order.
        return findListWhere(" WHERE hint.questionid=? ORDER BY hint.orderid", new Object[]{questionId});
    }
}
