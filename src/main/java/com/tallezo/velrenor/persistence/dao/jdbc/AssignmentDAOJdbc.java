/*
 * Maps rows of the assignment table to AssignmentDTO for the generic JDBC base class and answers
 * the lookups that other code makes on assignments. Saving fills in a missing uid, stamps the
 * modification date and strips HTML from the name before the shared field binding runs. The
 * finders select assignments by id or uid, by question, by group filing, or by a user's active and
 * completed test records. Two id lookups resolve a uid within a class, counting both the class's
 * own assignments and those offered to it through assignment_class.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * DAO for the assignment table. An assignment belongs to the class in classid and is offered to
 * classes through assignment_class; assignment_group_map files it under question groups.
 */
public class AssignmentDAOJdbc extends GenericJdbcDAO implements AssignmentDAO {

    private static final String SELECT_QUERY = "SELECT a.id, a.classid, a.name, a.shortname, a.description, "
            + "a.uid, a.lastmodified, a.modified_by, a.adaptive FROM assignment a";
    /**
     * Eight placeholders are followed by a currval select that returns the new id, which
     * setEntityKey reads from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO assignment(classid, name, shortname, description, uid, "
            + "lastmodified, modified_by, adaptive) VALUES (?, ?, ?, ?, ?, ?, ?, ?);"
            + "SELECT currval('assignment_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE assignment SET classid=?, name=?, shortname=?, "
            + "description=?, uid=?, lastmodified=?, modified_by=?, adaptive=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment WHERE id=?";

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
            ((AssignmentDTO) checkEntity(entity, AssignmentDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above 0 means the assignment is already stored.
        return ((AssignmentDTO) checkEntity(entity, AssignmentDTO.class)).getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        AssignmentDTO dto = (AssignmentDTO) checkEntity(entity, AssignmentDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * A new assignment without a uid gets one here, on the passed entity; the modification date is
     * the time of the save.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        AssignmentDTO dto = (AssignmentDTO) checkEntity(entity, AssignmentDTO.class);
        // Only a missing uid is filled, so an assignment that already has a uid keeps it through
        // later updates.
        if (dto.getUid() == null) {
            dto.setUid(UUID.randomUUID());
        }
        // This runs on every update as well as on insert, since assignUpdateFields calls this
        // method.
        dto.setModified(new Date());
        try {
            return setParams(stmt, 1, new Object[]{dto.getClassId(), dto.getName(), dto.getShortName(),
                    dto.getDescription(), dto.getUid(), dto.getModified(), dto.getModifiedBy(), dto.isAdaptive()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The eight fields take placeholders 1 to 8, and the id binds at 9 for WHERE id=?.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected void filterHtmlFields(Object entity) throws DAOException {
        AssignmentDTO dto = (AssignmentDTO) checkEntity(entity, AssignmentDTO.class);
        // Only the name is filtered; the short name and description are stored as given.
        dto.setName(HTMLFilter.filter(dto.getName(), HTMLFilter.FILTER_MODE.NO_HTML));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        AssignmentDTO dto = new AssignmentDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setName(rset.getString(parameterIndex++));
            dto.setShortName(rset.getString(parameterIndex++));
            dto.setDescription(rset.getString(parameterIndex++));
            // The uid and modified_by columns are read as strings and turned into UUIDs by
            // getUuid.
            dto.setUid(getUuid(rset.getString(parameterIndex++)));
            dto.setModified(getTimestamp(rset, parameterIndex++));
            dto.setModifiedBy(getUuid(rset.getString(parameterIndex++)));
            // getBoolean gives false for SQL NULL, so a row with no adaptive value reads as not
            // adaptive.
            dto.setAdaptive(rset.getBoolean(parameterIndex++));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public AssignmentDTO findById(long id) throws DAOException {
        return (AssignmentDTO) findOneWhere(" WHERE a.id=? ", new Object[]{id});
    }

    @Override
    public AssignmentDTO findByUid(UUID uid) throws DAOException {
        // If several rows share the uid, ordering by id puts the lowest id first.
        return (AssignmentDTO) findOneWhere(" WHERE a.uid=? ORDER BY a.id", new Object[]{uid});
    }

    /**
     * Assignments that hold the question (by revision id) in one of their question groups.
     */
    @Override
    public List<AssignmentDTO> findByQuestionId(long questionId) throws DAOException {
        // Matches through the question-group map. A question mapped into any group of an
        // assignment makes that assignment match, and the IN subquery lists it only once.
        return findListWhere(" WHERE a.id IN (SELECT aqg.assignmentid FROM assignment_question_group aqg, "
                + "assignment_question_group_map m WHERE m.groupid=aqg.id AND m.questionid=?) ORDER BY a.name",
                new Object[]{questionId});
    }

    @Override
    public List<AssignmentDTO> getAssignmentsInGroup(Long groupId) throws DAOException {
        // Finds assignments filed under the given group in assignment_group_map, sorted by name.
        return findListWhere(" WHERE a.id IN (SELECT gm.assignmentid FROM assignment_group_map gm "
                + "WHERE gm.groupid=?) ORDER BY a.name", new Object[]{groupId});
    }

    /**
     * The class's own assignments that are filed under no question group.
     */
    @Override
    public List<AssignmentDTO> getTopAssignments(long classId) throws DAOException {
        // NOT EXISTS keeps only assignments with no map row at all, so an assignment filed under
        // any group is left out.
        return findListWhere(" WHERE a.classid=? AND NOT EXISTS (SELECT 1 FROM assignment_group_map gm "
                + "WHERE gm.assignmentid=a.id) ORDER BY a.name", new Object[]{classId});
    }

    @Override
    public List<AssignmentDTO> getActiveAssignmentsForUserinClass(long userId, long classId) throws DAOException {
        // Selects assignments that have an active test record for the user in the class. The IN
        // subquery returns each assignment once, even when there are several records.
        return findListWhere(" WHERE a.id IN (SELECT t.assignmentid FROM testrecord t WHERE t.userid=? "
                + "AND t.classid=? AND t.active=true) ORDER BY a.name", new Object[]{userId, classId});
    }

    @Override
    public List<AssignmentDTO> getCompletedAssignmentsForUserinClass(long userId, long classId)
            throws DAOException {
        // Uses the same test-record match as the active list, but with active=false.
        return findListWhere(" WHERE a.id IN (SELECT t.assignmentid FROM testrecord t WHERE t.userid=? "
                + "AND t.classid=? AND t.active=false) ORDER BY a.name", new Object[]{userId, classId});
    }

    /**
     * The id of the assignment with this uid that the class owns or is offered, or 0.
     */
    @Override
    public long getAssignmentIdByUidInClass(UUID uid, long classId) throws DAOException {
        // classId is bound twice: once for the assignment's own class and once for an
        // assignment_class offering. When several assignments match, ordering by id makes the
        // lowest id come first.
        return getInt("SELECT a.id FROM assignment a WHERE a.uid=? AND (a.classid=? OR EXISTS (SELECT 1 FROM "
                + "assignment_class ac WHERE ac.assignmentid=a.id AND ac.classid=?)) ORDER BY a.id",
                new Object[]{uid, classId, classId});
    }

    /**
     * Like getAssignmentIdByUidInClass, also matching an assignment that was cloned from the uid.
     */
    @Override
    public long getAssignmentIdByUidOrClonedFromInClass(UUID uid, long classId) throws DAOException {
        // The uid fills both the uid and cloned_from placeholders, and classId fills both class
        // placeholders, giving four bound parameters in order.
        return getInt("SELECT a.id FROM assignment a WHERE (a.uid=? OR a.cloned_from=?) AND (a.classid=? OR "
                + "EXISTS (SELECT 1 FROM assignment_class ac WHERE ac.assignmentid=a.id AND ac.classid=?)) "
                + "ORDER BY a.id", new Object[]{uid, uid, classId, classId});
    }
}
