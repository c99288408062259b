/*
 * Stores schools keyed by uid through GenericJdbcDAO's hooks and reads them back by uid or by
 * name. Whether a save inserts or updates is decided by a lookup in the table, not by a field on
 * the DTO, so a uid set by the caller is kept on insert. Names are stripped of HTML before
 * storing, and a missing uid is generated on the DTO during binding.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.SchoolDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.SchoolDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * DAO for the school table. A school is known by its uid, which content imports bring along, so a
 * school is stored when its uid is in the table and inserted otherwise.
 */
public class SchoolDAOJdbc extends GenericJdbcDAO implements SchoolDAO {

    private static final String SELECT_QUERY = "SELECT s.uid, s.name, s.parent_uid, s.created_by FROM school s";
    /**
     * The uid is the fourth placeholder in both the insert and the update, so one binding routine
     * serves both.
     */
    private static final String INSERT_QUERY = "INSERT INTO school(name, parent_uid, created_by, uid, created) "
            + "VALUES (?, ?, ?, ?, NOW())";
    private static final String UPDATE_QUERY = "UPDATE school SET name=?, parent_uid=?, created_by=? WHERE uid=?";
    private static final String DELETE_QUERY = "DELETE FROM school WHERE uid=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // the uid is assigned before the insert
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        SchoolDTO dto = (SchoolDTO) checkEntity(entity, SchoolDTO.class);
        // A null uid means new without a query. Otherwise the row count decides, so an imported
        // school whose uid is not yet stored is inserted with that uid.
        return dto.getUid() != null && getInt("SELECT count(*) FROM school WHERE uid=?",
                new Object[]{dto.getUid()}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        SchoolDTO dto = (SchoolDTO) checkEntity(entity, SchoolDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getUid()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A new school without a uid gets one on the passed entity, which callers read right after the
     * save (VelreNorSystemConfiguration.getCreateTopSchoolUid).
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        SchoolDTO dto = (SchoolDTO) checkEntity(entity, SchoolDTO.class);
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        try {
            // Name, parent and creator take placeholders 1 to 3, and assignKeyFields binds the uid
            // at the index that comes after them, which is 4.
            return assignKeyFields(stmt, entity,
                    setParams(stmt, 1, new Object[]{dto.getName(), dto.getParentUid(), dto.getCreatedBy()}));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        return assignInsertFields(stmt, entity);
    }

    @Override
    protected void filterHtmlFields(Object entity) throws DAOException {
        SchoolDTO dto = (SchoolDTO) checkEntity(entity, SchoolDTO.class);
        // NO_HTML mode is applied only to the name; the other fields are uids.
        dto.setName(HTMLFilter.filter(dto.getName(), HTMLFilter.FILTER_MODE.NO_HTML));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        SchoolDTO dto = new SchoolDTO();
        try {
            dto.setUid(getUuid(rset.getString(1)));
            dto.setName(rset.getString(2));
            dto.setParentUid(getUuid(rset.getString(3)));
            dto.setCreatedBy(getUuid(rset.getString(4)));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public SchoolDTO getSchool(UUID uid) throws DAOException {
        return (SchoolDTO) findOneWhere(" WHERE s.uid=? ", new Object[]{uid});
    }

    @Override
    public SchoolDTO getSchoolByName(String name) throws DAOException {
        // When several schools share a name, the one with the lowest id is returned.
        return (SchoolDTO) findOneWhere(" WHERE s.name=? ORDER BY s.id", new Object[]{name});
    }
}
