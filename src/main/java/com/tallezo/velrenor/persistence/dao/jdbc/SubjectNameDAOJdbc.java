/*
 * Reads and writes subject_name rows, one subject's name in one language, through the
 * GenericJdbcDAO template. The DTO already carries the composite key of subject uid and language,
 * so save asks isPersistent whether a row with that key exists and then runs the update or the
 * insert query. Both queries bind name and modifier first and the key after, so one binding method
 * serves both.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.SubjectNameDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * DAO for subject_name: a subject's name in one language, keyed by subject uid and language.
 */
public class SubjectNameDAOJdbc extends GenericJdbcDAO implements SubjectNameDAO {

    private static final String SELECT_QUERY = "SELECT n.subject_uid, n.name, n.language, n.modified_by "
            + "FROM subject_name n";
    /**
     * Placeholders are name, modified_by and then the two key columns, the same order as
     * UPDATE_QUERY; the database sets the modified time.
     */
    private static final String INSERT_QUERY = "INSERT INTO subject_name(name, modified_by, subject_uid, language, "
            + "modified) VALUES (?, ?, ?, ?, NOW())";
    private static final String UPDATE_QUERY = "UPDATE subject_name SET name=?, modified_by=?, modified=NOW() "
            + "WHERE subject_uid=? AND language=?";
    private static final String DELETE_QUERY = "DELETE FROM subject_name WHERE subject_uid=? AND language=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    /**
     * The insert query returns no row, so save never reaches this method.
     */
    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // keyed by subject uid and language
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        SubjectNameDTO dto = (SubjectNameDTO) checkEntity(entity, SubjectNameDTO.class);
        // A null uid or language matches no row through =, so such an entity counts as new and
        // goes to the insert query.
        return getInt("SELECT count(*) FROM subject_name WHERE subject_uid=? AND language=?",
                new Object[]{dto.getSubjectUid(), dto.getLanguage()}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        SubjectNameDTO dto = (SubjectNameDTO) checkEntity(entity, SubjectNameDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getSubjectUid(), dto.getLanguage()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        SubjectNameDTO dto = (SubjectNameDTO) checkEntity(entity, SubjectNameDTO.class);
        try {
            // setParams binds name at 1 and modifiedBy at 2 and returns 3, so assignKeyFields
            // binds the subject uid at 3 and the language at 4.
            return assignKeyFields(stmt, entity, setParams(stmt, 1, new Object[]{dto.getName(), dto.getModifiedBy()}));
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
        SubjectNameDTO dto = new SubjectNameDTO();
        try {
            // Columns are read by position in the order of SELECT_QUERY; getUuid leaves a NULL uid
            // as null.
            dto.setSubjectUid(getUuid(rset.getString(1)));
            dto.setName(rset.getString(2));
            dto.setLanguage(rset.getString(3));
            dto.setModifiedBy(getUuid(rset.getString(4)));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public List<SubjectNameDTO> findBySubjectUid(UUID subjectUid) throws DAOException {
        // The condition starts with WHERE, not SELECT, so findListWhere appends it to
        // SELECT_QUERY; an unknown uid gives an empty list.
        return findListWhere(" WHERE n.subject_uid=? ORDER BY n.language", new Object[]{subjectUid});
    }
}
