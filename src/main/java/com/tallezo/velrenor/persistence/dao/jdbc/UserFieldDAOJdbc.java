/*
 * Keeps the user fields in user_field, each one a generated id and a name. A new field is inserted
 * by a two-statement query whose trailing SELECT currval returns the id just drawn from the
 * sequence. GenericJdbcDAO.save reads that row, and setEntityKey writes the id into the DTO. A
 * field with an id above zero counts as saved, and save then updates it by id.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.UserFieldDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for user_field: the extra profile fields defined for this installation (their values are
 * in user_field_value).
 */
public class UserFieldDAOJdbc extends GenericJdbcDAO implements UserFieldDAO {

    private static final String SELECT_QUERY = "SELECT f.id, f.name FROM user_field f";
    /**
     * Two statements share one string; currval gives the value this session last took from
     * user_field_id_seq, which is the id of the row just inserted.
     */
    private static final String INSERT_QUERY = "INSERT INTO user_field(name) VALUES (?);"
            + "SELECT currval('user_field_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE user_field SET name=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM user_field WHERE id=?";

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
            ((UserFieldDTO) checkEntity(entity, UserFieldDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // A DTO with an id of 0 or less is taken as new and inserted.
        return ((UserFieldDTO) checkEntity(entity, UserFieldDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        UserFieldDTO dto = (UserFieldDTO) checkEntity(entity, UserFieldDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        UserFieldDTO dto = (UserFieldDTO) checkEntity(entity, UserFieldDTO.class);
        try {
            return setParams(stmt, 1, new Object[]{dto.getName()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // assignInsertFields binds the name at 1 and returns 2, where the id is bound, matching
        // name=? WHERE id=?.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        UserFieldDTO dto = new UserFieldDTO();
        try {
            dto.setId(rset.getLong(1));
            dto.setName(rset.getString(2));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public List<UserFieldDTO> getUserFields() throws DAOException {
        // An empty condition and no parameters, so every field is returned, in id order.
        return findListWhere(" ORDER BY f.id", new Object[]{});
    }
}
