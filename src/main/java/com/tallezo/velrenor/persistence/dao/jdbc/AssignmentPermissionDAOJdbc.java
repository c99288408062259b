/*
 * Maps rows of assignment_permission to StudentAssignmentPermissionsDTO for the generic JDBC base
 * class. On save it works out the class from either the permission or its assignment, stores the
 * allowed action as an enum ordinal, and writes an absent authorizing user as NULL. When reading,
 * each linked user, assignment and class comes back as a stub holding only its id. Nullable
 * columns keep their nulls through wasNull checks. Lookups find the newest permission for a
 * student, assignment and class, or the permissions for a set of assignments; one bulk delete
 * removes everything granted to a user.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.AssignmentPermissionDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;

import gateway.Gateway.AUTHORIZATION_TYPE;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * DAO for assignment_permission: what a proctor or instructor allowed one student to do on one
 * assignment in one class (actionallowed holds the AUTHORIZATION_TYPE ordinal), with the optional
 * end time and time limit.
 */
public class AssignmentPermissionDAOJdbc extends GenericJdbcDAO implements AssignmentPermissionDAO {

    private static final String SELECT_QUERY = "SELECT ap.id, ap.userid, ap.assignmentid, ap.classid, "
            + "ap.actionallowed, ap.authorizinguserid, ap.permissiondate, ap.endtime, ap.timelimit "
            + "FROM assignment_permission ap";
    /**
     * Eight placeholders are followed by a currval select that returns the new id, which
     * setEntityKey reads from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO assignment_permission(userid, assignmentid, classid, "
            + "actionallowed, authorizinguserid, permissiondate, endtime, timelimit) VALUES (?, ?, ?, ?, ?, ?, ?, ?);"
            + "SELECT currval('assignment_permission_id_seq')";
    private static final String UPDATE_QUERY = "UPDATE assignment_permission SET userid=?, assignmentid=?, "
            + "classid=?, actionallowed=?, authorizinguserid=?, permissiondate=?, endtime=?, timelimit=? WHERE id=?";
    private static final String DELETE_QUERY = "DELETE FROM assignment_permission WHERE id=?";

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
            ((StudentAssignmentPermissionsDTO) checkEntity(entity, StudentAssignmentPermissionsDTO.class))
                    .setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected Boolean isPersistent(Object entity) throws DAOException {
        // An id above 0 means the permission row exists.
        return ((StudentAssignmentPermissionsDTO) checkEntity(entity, StudentAssignmentPermissionsDTO.class))
                .getId() > 0;
    }

    @Override
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        StudentAssignmentPermissionsDTO dto =
                (StudentAssignmentPermissionsDTO) checkEntity(entity, StudentAssignmentPermissionsDTO.class);
        try {
            return setParams(stmt, parameterIndex, new Object[]{dto.getId()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * The class is the one set on the permission; a permission set without a class (Student.setAllow)
     * belongs to the assignment's own class.
     */
    @Override
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        StudentAssignmentPermissionsDTO dto =
                (StudentAssignmentPermissionsDTO) checkEntity(entity, StudentAssignmentPermissionsDTO.class);
        // When no class DTO is set, the assignment DTO must be set instead, since its class id is
        // then read without a null check.
        long classId = dto.getClassDTO() != null ? dto.getClassDTO().getId() : dto.getAssignmentDTO().getClassId();
        UserDTO authorizing = dto.getAuthorizingUserDTO();
        try {
            // The user and the allowed action must be present, because getId and ordinal are
            // called on them directly. The action is stored as its ordinal.
            return setParams(stmt, 1, new Object[]{dto.getUserDTO().getId(), dto.getAssignmentId(), classId,
                    dto.getActionAllowed().ordinal(), authorizing == null ? null : authorizing.getId(),
                    dto.getPermissionDate(), dto.getEndTime(), dto.getTimeLimit()});
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    @Override
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // The eight fields fill placeholders 1 to 8, and the id binds at 9 for WHERE id=?.
        return assignKeyFields(stmt, entity, assignInsertFields(stmt, entity));
    }

    @Override
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        StudentAssignmentPermissionsDTO dto = new StudentAssignmentPermissionsDTO();
        try {
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            UserDTO user = new UserDTO();
            // The user, assignment and class are stubs built from ids only; the other fields of
            // these DTOs stay unset.
            user.setObjectId(rset.getLong(parameterIndex++));
            dto.setUserDTO(user);
            AssignmentDTO assignment = new AssignmentDTO();
            assignment.setObjectId(rset.getLong(parameterIndex++));
            dto.setAssignmentDTO(assignment);
            ClassDTO classDTO = new ClassDTO();
            classDTO.setObjectId(rset.getLong(parameterIndex++));
            dto.setClassDTO(classDTO);
            // The stored int is used as an index into values(), so reordering or inserting
            // constants in AUTHORIZATION_TYPE changes what existing rows mean.
            dto.setActionAllowed(AUTHORIZATION_TYPE.values()[rset.getInt(parameterIndex++)]);
            long authorizingId = rset.getLong(parameterIndex++);
            // getLong returns 0 for SQL NULL. Checking wasNull leaves the authorizing user null,
            // so it matches how the insert side writes a missing authorizer.
            if (!rset.wasNull()) {
                UserDTO authorizing = new UserDTO();
                authorizing.setObjectId(authorizingId);
                dto.setAuthorizingUserDTO(authorizing);
            }
            dto.setPermissionDate(getTimestamp(rset, parameterIndex++));
            dto.setEndTime(getTimestamp(rset, parameterIndex++));
            int timeLimit = rset.getInt(parameterIndex++);
            // A NULL time limit stays null rather than reading as 0.
            dto.setTimeLimit(rset.wasNull() ? null : Integer.valueOf(timeLimit));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
        return dto;
    }

    @Override
    public StudentAssignmentPermissionsDTO findByStudentAndAssignment(long userId, long assignmentId, long classId)
            throws DAOException {
        // The highest id comes first, so if several rows exist for the same student, assignment
        // and class, the newest one leads.
        return (StudentAssignmentPermissionsDTO) findOneWhere(
                " WHERE ap.userid=? AND ap.assignmentid=? AND ap.classid=? ORDER BY ap.id DESC",
                new Object[]{userId, assignmentId, classId});
    }

    @Override
    public List<StudentAssignmentPermissionsDTO> findAssignmentsWithPermissionForUser(long userId, long classId,
            Long[] assignmentIds) throws DAOException {
        // Only userId and classId are bound; the assignment ids are written into the SQL text by
        // createInCondition.
        return findListWhere(" WHERE ap.userid=? AND ap.classid=? AND ap.assignmentid IN "
                + createInCondition(assignmentIds), new Object[]{userId, classId});
    }

    @Override
    public int deleteByUserId(long userId) throws DAOException {
        // Removes every permission granted to the user across all assignments and classes. Rows
        // where the user is only the authorizing user are not matched.
        return delete("DELETE FROM assignment_permission WHERE userid=?", new Object[]{userId});
    }
}
