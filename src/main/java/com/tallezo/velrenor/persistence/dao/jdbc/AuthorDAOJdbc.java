/*
 * Maps rows of the author table to and from AuthorDTO objects for the generic JDBC base class,
 * which runs the statements. setQueries hands over four SQL strings. The assign methods bind DTO
 * fields in the same order as those strings' placeholders, and getObjectFromResultSet reads
 * columns in the order SELECT_QUERY names them. On insert, a missing uid or default school is
 * filled in on the passed DTO itself. getAuthor and findAuthors give the base finders a WHERE or
 * ORDER BY fragment.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AuthorDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AuthorDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class AuthorDAOJdbc extends GenericJdbcDAO implements AuthorDAO {

    /**
     * The column order here fixes the indexes used in getObjectFromResultSet, so adding or
     * reordering a column means changing both.
     */
    private static final String SELECT_QUERY =
            "SELECT author.id, author.uid, author.instance, author.display_name, author.default_school, author.created, author.created_by, author.modified, author.modified_by " + "FROM author";
    /**
     * The created column takes the database clock through NOW(), so only five values are bound:
     * uid, instance, display_name, default_school and created_by.
     */
    private static final String INSERT_QUERY =
            "INSERT INTO author(uid, instance, display_name, default_school, created, created_by) VALUES (?, ?, ?, ?, NOW(), ?);";
    /**
     * The three SET values come first and the id for the WHERE clause comes last, matching
     * assignUpdateFields.
     */
    private static final String UPDATE_QUERY =
            "UPDATE author SET display_name=?, default_school=?, modified=NOW(), modified_by=? " + "WHERE id=?";
    private static final String DELETE_QUERY =
            "DELETE FROM author WHERE id=?";

    @Override
    protected void setQueries() {
        this.setSelectQuery(SELECT_QUERY);
        this.setInsertQuery(INSERT_QUERY);
        this.setUpdateQuery(UPDATE_QUERY);
        this.setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset)
            throws DAOException {
        try {
            ((AuthorDTO) this.checkEntity(entity, AuthorDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above zero marks the author as already stored; zero or a negative id counts as not
        // yet inserted.
        if (((AuthorDTO) this.checkEntity(entity, AuthorDTO.class)).getId() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity,
                                  int parameterIndex) throws DAOException {
        // Get the data
        AuthorDTO dto = (AuthorDTO) this.checkEntity(entity, AuthorDTO.class);

        // Insert them into the prepared statement
        try {
            // Only the id is bound, starting at the index the caller passes in.
            return this.setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity)
            throws DAOException {
        // Get the data
        AuthorDTO dto = (AuthorDTO) this.checkEntity(entity, AuthorDTO.class);
        // A generated uid is written back into the DTO, so the caller holds the same value that
        // gets stored.
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        if (dto.getDefaultSchool() == null) {
            // If configuration fails, the error is rethrown as a DAOException before any parameter
            // is bound.
            try {
                dto.setDefaultSchool(VelreNorSystemConfiguration.getCreateTopSchoolUid());
            } catch (ServiceProviderException ex) {
                throw new DAOException(ex);
            }
        }

        // Insert them into the prepared statement
        try {
            return this.setParams(stmt, 1, new Object[]{dto.getUid(),
                    dto.getInstanceUid(),
                    dto.getDisplayName(),
                    dto.getDefaultSchool(),
                    dto.getCreatedBy()});
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity)
            throws DAOException {
        // Get the data
        AuthorDTO dto = (AuthorDTO) this.checkEntity(entity, AuthorDTO.class);

        // Insert them into the prepared statement
        try {
            // Uid, instance and the created fields are not part of an update and keep their stored
            // values.
            return this.setParams(stmt, 1, new Object[]{dto.getDisplayName(),
                    dto.getDefaultSchool(),
                    dto.getModifiedBy(),
                    dto.getId()});
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected void filterHtmlFields(Object entity) throws DAOException {
        AuthorDTO dto = (AuthorDTO) this.checkEntity(entity, AuthorDTO.class);
        // Strips HTML from the display name in place on the DTO. No other field is filtered.
        dto.setDisplayName(HTMLFilter.filter(dto.getDisplayName(),
                HTMLFilter.FILTER_MODE.NO_HTML));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset)
            throws DAOException {
        AuthorDTO dto = new AuthorDTO();
        try {
            // JDBC columns are 1-based, and the index advances after each read. Nine reads
            // therefore cover id through modified_by.
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            // UUID columns are read as strings and converted with getUuid.
            dto.setUid(this.getUuid(rset.getString(parameterIndex++)));
            dto.setInstanceUid(this.getUuid(rset.getString(parameterIndex++)));
            dto.setDisplayName(rset.getString(parameterIndex++));
            dto.setDefaultSchool(this.getUuid(rset.getString(parameterIndex++)));
            dto.setCreated(rset.getTimestamp(parameterIndex++));
            dto.setCreatedBy(this.getUuid(rset.getString(parameterIndex++)));
            dto.setModified(rset.getTimestamp(parameterIndex++));
            dto.setModifiedBy(this.getUuid(rset.getString(parameterIndex++)));
        } catch (Exception e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public AuthorDTO getAuthor(UUID uid) throws DAOException {
        return (AuthorDTO) findOneWhere(" WHERE uid=? ", new Object[]{uid});
    }

    @Override
    public List<AuthorDTO> findAuthors() throws DAOException {
        // The parameter array is empty because the fragment has no placeholders. Authors come back
        // sorted by display name, A to Z.
        return findListWhere(" ORDER BY author.display_name asc", new Object[]{});
    }
}
