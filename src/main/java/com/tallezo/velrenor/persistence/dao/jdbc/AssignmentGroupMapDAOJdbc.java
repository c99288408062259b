/*
 * Maps assignment_group_map rows, each an assignment id paired with a group id, to
 * AssignmentGroupMapDTO for the generic JDBC base class. There is no generated id: the pair is the
 * key, so setEntityKey does nothing and isPersistent asks the table whether the pair exists.
 * Insert, update and key binding all go through assignKeyFields. addAssignmentToGroup is an
 * insert-if-absent that also records the creating user.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AssignmentGroupMapDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * DAO for assignment_group_map, which files assignments under question groups (the assignment
 * repository). A row is keyed by its assignment and group.
 */
public class AssignmentGroupMapDAOJdbc extends GenericJdbcDAO implements AssignmentGroupMapDAO {

    private static final String SELECT_QUERY = "SELECT gm.assignmentid, gm.groupid FROM assignment_group_map gm";
    /**
     * The created column is set from the database clock; this statement leaves created_by unset,
     * unlike addAssignmentToGroup.
     */
    private static final String INSERT_QUERY = "INSERT INTO assignment_group_map(assignmentid, groupid, created) "
            + "VALUES (?, ?, NOW())";
    private static final String UPDATE_QUERY = "UPDATE assignment_group_map SET assignmentid=?, groupid=? "
            + "WHERE assignmentid=? AND groupid=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment_group_map WHERE assignmentid=? AND groupid=?";

    @Override
    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    @Override
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // the key is the pair of ids the entity already holds
    }

    /**
     * A pair already in the table is persistent.
     */
    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        AssignmentGroupMapDTO dto = (AssignmentGroupMapDTO) checkEntity(entity, AssignmentGroupMapDTO.class);
        // Each check runs a count query, so whether an entity counts as saved depends on what the
        // table holds, not on anything in the DTO.
        return getInt("SELECT count(*) FROM assignment_group_map WHERE assignmentid=? AND groupid=?",
                new Object[]{dto.getAssignmentId(), dto.getGroupId()}) > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AssignmentGroupMapDTO dto = (AssignmentGroupMapDTO) checkEntity(entity, AssignmentGroupMapDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getAssignmentId(), dto.getGroupId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        // An insert binds the assignment id at 1 and the group id at 2.
        return assignKeyFields(stmt, entity, 1);
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The pair binds at 1–2 for SET and again at 3–4 for WHERE, so an update writes the row's
        // own key back unchanged.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AssignmentGroupMapDTO dto = new AssignmentGroupMapDTO();
        try {
            // Columns 1 and 2 follow the order in SELECT_QUERY.
            dto.setAssignmentId(rset.getLong(1));
            dto.setGroupId(rset.getLong(2));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    /**
     * Files the assignment under the group once; a pair that is already there is left as it is.
     */
    @Override
    public void addAssignmentToGroup(long assignmentId, long groupId, UUID createdBy) throws DAOException {
        // The insert and the existence test run as one statement. The two ids are bound twice,
        // once as values and once in the NOT EXISTS test, for five parameters in all.
        update("INSERT INTO assignment_group_map(assignmentid, groupid, created, created_by) SELECT ?, ?, NOW(), ? "
                + "WHERE NOT EXISTS (SELECT 1 FROM assignment_group_map WHERE assignmentid=? AND groupid=?)",
                new Object[]{assignmentId, groupId, createdBy, assignmentId, groupId});
    }

    @Override
    public List<AssignmentGroupMapDTO> getRecordsByAssignments(List<Long> assignmentIds) throws DAOException {
        // The ids go into the SQL text through createInCondition rather than as bound parameters,
        // which is why the parameter array is empty.
        return findListWhere(" WHERE gm.assignmentid IN " + createInCondition(assignmentIds.toArray())
                + " ORDER BY gm.assignmentid, gm.groupid", new Object[]{});
    }
}
