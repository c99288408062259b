package com.tallezo.velrenor.persistence.dao.jdbc.base;

import com.tallezo.velrenor.dao.manager.exception.DAOException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DAO template for a table that maps questions (questionid) into groups: its rows are the pairs
 * { questionid, group } as Long[], each pair its own key. The subclass names the table and its
 * group column; they are read while the queries are set, from the constructor.
 */
public abstract class QuestionPairMapJdbcDAO extends GenericJdbcDAO {

    protected abstract String table();

    protected abstract String groupColumn();

    @Override
    protected void setQueries() {
        String pair = " WHERE questionid=? AND " + groupColumn() + "=?";
        setSelectQuery("SELECT m.questionid, m." + groupColumn() + " FROM " + table() + " m");
        setInsertQuery("INSERT INTO " + table() + "(questionid, " + groupColumn() + ") VALUES (?, ?)");
        setUpdateQuery("UPDATE " + table() + " SET questionid=?, " + groupColumn() + "=?" + pair);
        setDeleteQuery("DELETE FROM " + table() + pair);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // the pair is its own key
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        Long[] pair = (Long[]) checkEntity(entity, Long[].class);
        return getInt("SELECT count(*) FROM " + table() + " WHERE questionid=? AND " + groupColumn() + "=?",
                new Object[]{pair[0], pair[1]}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        Long[] pair = (Long[]) checkEntity(entity, Long[].class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{pair[0], pair[1]});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignKeyFields(stmt, entity, 1);
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        try {
            return new Long[]{rset.getLong(1), rset.getLong(2)};
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }
}
