/*
 * Reads and writes user_field_value rows, each the value of one user field for one user, keyed by
 * the pair of user id and field id. The DTO supplies the key, so isPersistent counts rows with
 * that pair to choose between the update and the insert query. Both queries put the value first
 * and the key after it, so one binding method serves insert and update, and delete binds only the
 * key.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.UserFieldValueDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.UserFieldValueDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for user_field_value: one value for each user and user field, keyed by the two.
 */
public class UserFieldValueDAOJdbc extends GenericJdbcDAO implements UserFieldValueDAO {

    /**
     * getObjectFromResultSet reads the columns by position, so their order here must stay user_id,
     * field, value.
     */
    private static final String SELECT_QUERY = "SELECT ufv.user_id, ufv.field, ufv.value FROM user_field_value ufv";
    private static final String INSERT_QUERY = "INSERT INTO user_field_value(value, user_id, field) VALUES (?, ?, ?)";
    private static final String UPDATE_QUERY = "UPDATE user_field_value SET value=? WHERE user_id=? AND field=?";
    private static final String DELETE_QUERY = "DELETE FROM user_field_value WHERE user_id=? AND field=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    /**
     * The insert query returns no row, so save never calls this method.
     */
    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // keyed by user and field
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        UserFieldValueDTO dto = (UserFieldValueDTO) checkEntity(entity, UserFieldValueDTO.class);
        // This costs one extra count query on every save.
        return getInt("SELECT count(*) FROM user_field_value WHERE user_id=? AND field=?",
                new Object[]{dto.getUserId(), dto.getFieldId()}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        UserFieldValueDTO dto = (UserFieldValueDTO) checkEntity(entity, UserFieldValueDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getUserId(), dto.getFieldId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        UserFieldValueDTO dto = (UserFieldValueDTO) checkEntity(entity, UserFieldValueDTO.class);
        try {
            // The value is bound at 1 and setParams returns 2, so the user id and field id follow
            // at 2 and 3, matching both INSERT_QUERY and UPDATE_QUERY.
            return assignKeyFields(stmt, entity, setParams(stmt, 1, new Object[]{dto.getValue()}));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignInsertFields(stmt, entity);
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        UserFieldValueDTO dto = new UserFieldValueDTO();
        try {
            dto.setUserId(rset.getLong(1));
            dto.setFieldId(rset.getLong(2));
            dto.setValue(rset.getString(3));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public List<UserFieldValueDTO> getUserFieldValues(long userId) throws DAOException {
        // Ordered by field id; a user with no stored values gets an empty list.
        return findListWhere(" WHERE ufv.user_id=? ORDER BY ufv.field", new Object[]{userId});
    }

    @Override
    public int deleteByUserId(long userId) throws DAOException {
        // Removes every value of the user in one statement and returns the number of rows deleted.
        return delete("DELETE FROM user_field_value WHERE user_id=?", new Object[]{userId});
    }
}
