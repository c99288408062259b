/*
 * Maps rows of assignment_class, which link an assignment to a class, to AssignmentClassDTO for
 * the generic JDBC base class. Inserts and updates share one binding routine that stamps
 * lastmodified with the current time, so each save moves that date forward. Rows are looked up by
 * their own id or by class id. A summary query returns how many links a class has and the latest
 * modification date among them.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentClassDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.misc.CountDateDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * DAO for assignment_class: an assignment offered in a class. Its id is the assignment-class id
 * that the gateway carries, and lastmodified tells the assignment cache when to reload.
 */
public class AssignmentClassDAOJdbc extends GenericJdbcDAO implements AssignmentClassDAO {

    private static final String SELECT_QUERY = "SELECT ac.id, ac.assignmentid, ac.classid, ac.lastmodified "
            + "FROM assignment_class ac";
    /**
     * The appended currval select returns the new row's id, which setEntityKey reads from column
     * 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO assignment_class(assignmentid, classid, lastmodified) "
            + "VALUES (?, ?, ?);SELECT currval('assignment_class_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE assignment_class SET assignmentid=?, classid=?, "
            + "lastmodified=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment_class WHERE id=?";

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
            ((AssignmentClassDTO) checkEntity(entity, AssignmentClassDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above 0 means the row has been saved; 0 means it is new.
        return ((AssignmentClassDTO) checkEntity(entity, AssignmentClassDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AssignmentClassDTO dto = (AssignmentClassDTO) checkEntity(entity, AssignmentClassDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        AssignmentClassDTO dto = (AssignmentClassDTO) checkEntity(entity, AssignmentClassDTO.class);
        // The date is stamped on the passed entity, so after a save the caller's DTO holds the
        // same date that was written. This also runs on updates, because assignUpdateFields reuses
        // this method.
        dto.setLastModified(new Date());
        try {
            return setParams(stmt, 1, new Object[]{dto.getAssignmentId(), dto.getClassId(), dto.getLastModified()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The three insert fields fill placeholders 1 to 3, so the id binds at 4, which is the
        // WHERE id=? of UPDATE_QUERY.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AssignmentClassDTO dto = new AssignmentClassDTO();
        try {
            // The column order here must match SELECT_QUERY.
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setAssignmentId(rset.getLong(parameterIndex++));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setLastModified(getTimestamp(rset, parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public AssignmentClassDTO findByID(long id) throws DAOException {
        return (AssignmentClassDTO) findOneWhere(" WHERE ac.id=? ", new Object[]{id});
    }

    @Override
    public List<AssignmentClassDTO> findByClassId(Long classId) throws DAOException {
        // Sorting by id keeps the list order the same from one call to the next.
        return findListWhere(" WHERE ac.classid=? ORDER BY ac.id", new Object[]{classId});
    }

    /**
     * The number of the class's assignments and the latest of their modification dates, built like
     * ClassDAOJdbc.countAndMaxDate.
     */
    @Override
    public CountDateDTO countAndMaxDateByClassId(long classId) throws DAOException {
        // When no rows match, count gives 0 and max gives NULL, so a class with no links yields a
        // count of 0 and no date.
        String query = " SELECT count(ac.*), max(ac.lastmodified) FROM assignment_class ac WHERE ac.classid=? ";
        // The full query is passed with an empty where suffix and one bound class id. The
        // CountDateDAO reader built on this DAO turns the single result row into a CountDateDTO.
        return (CountDateDTO) selectOneWhere(new BaseJdbcDAO.CountDateDAO(this), query, "", new Object[]{classId});
    }
}
