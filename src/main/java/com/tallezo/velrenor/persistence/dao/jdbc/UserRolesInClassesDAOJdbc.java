/*
 * Stores which user holds which role in which class as rows of user_classes, mapping them to
 * UserRolesInClassesDTO for the GenericJdbcDAO base class's save, delete and find helpers. Queries
 * start from a select that aliases the table as r, so the WHERE fragments can join classes,
 * roleprivileges or user_profiles by adding comma-separated tables and referring to r columns.
 * Most lookups leave out rows marked dropped, and several also leave out classes flagged deleted.
 * Role changes go through save for single rows, while removals run DELETE statements built here
 * directly, some with IN lists made from arrays.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.UserRolesInClassesDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserRolesInClassesDTO;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserRolesInClassesDAOJdbc extends GenericJdbcDAO implements UserRolesInClassesDAO {

    /**
     * Column list with the r alias, used only where findByAuthorInClass writes its own full
     * select.
     */
    private static final String FIELDS = "r.id, r.classid, r.roleid, r.userid, r.external_role, r.dropped";

    /**
     * The trailing space and the r alias let callers append joins such as ", classes c" or "INNER
     * JOIN ..." followed by WHERE clauses that name r columns.
     */
    private static final String SELECT_QUERY = "SELECT r.id, r.classid, r.roleid, r.userid, r.external_role, r.dropped FROM user_classes r ";

    /**
     * The insert ends with a currval select so the same statement returns the newly assigned id
     * for setEntityKey to read from column 1.
     */
    private static final String INSERT_QUERY = "INSERT INTO user_classes(classid, roleid, userid, external_role, dropped) "
            + "VALUES (?, ?, ?, ?, ?);SELECT currval('userclasses_id_seq')";

    private static final String UPDATE_QUERY = "UPDATE user_classes SET classid=?, roleid=?, userid=?, external_role=?, "
            + "dropped=? WHERE id=?";

    private static final String DELETE_QUERY = "DELETE FROM user_classes WHERE id=?";

    protected void setQueries() {
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        try {
            ((UserRolesInClassesDTO) checkEntity(entity, UserRolesInClassesDTO.class)).setId(rset.getLong(1));
        } catch (SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * An id of 0 or below means the DTO has not been inserted yet; any positive id means it has.
     */
    protected Boolean isPersistent(Object entity) throws DAOException {
        UserRolesInClassesDTO dto = (UserRolesInClassesDTO) checkEntity(entity, UserRolesInClassesDTO.class);
        return dto.getId() > 0;
    }

    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        UserRolesInClassesDTO dto = (UserRolesInClassesDTO) checkEntity(entity, UserRolesInClassesDTO.class);

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getId());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        UserRolesInClassesDTO dto = (UserRolesInClassesDTO) checkEntity(entity, UserRolesInClassesDTO.class);
        int parameterIndex = 1;

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getClassId(), dto.getRoleId(), dto.getUserId(),
                    dto.getExternalRole(), dto.isDropped());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    /**
     * Binds the five data columns in the order of UPDATE_QUERY and then the id sixth for the WHERE
     * id=? placeholder.
     */
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        UserRolesInClassesDTO dto = (UserRolesInClassesDTO) checkEntity(entity, UserRolesInClassesDTO.class);

        int parameterIndex = 1;

        try {
            parameterIndex = setParams(stmt, parameterIndex, dto.getClassId(), dto.getRoleId(), dto.getUserId(),
                    dto.getExternalRole(), dto.isDropped(), dto.getId());
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return parameterIndex;
    }

    /**
     * Column indexes 1 to 6 follow the SELECT_QUERY column list; reordering either one breaks the
     * mapping.
     */
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        UserRolesInClassesDTO dto = new UserRolesInClassesDTO();

        int parameterIndex = 1;
        try {
            dto.setId(rset.getLong(parameterIndex++));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setRoleId(rset.getLong(parameterIndex++));
            dto.setUserId(rset.getLong(parameterIndex++));
            dto.setExternalRole(rset.getString(parameterIndex++));
            dto.setDropped(rset.getBoolean(parameterIndex++));
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return dto;
    }

    /**
     * Finds the row only when the user recorded as the class's instructorid also has a row in
     * user_classes for that class, whatever its role or dropped flag.
     */
    @Override
    public UserRolesInClassesDTO findInstructor(long classId) throws DAOException {
        return (UserRolesInClassesDTO) findOneWhere(" INNER JOIN classes c ON r.classid=c.cid AND r.userid=c.instructorid WHERE classid=? ", classId);
    }

    /**
     * Rows marked dropped are ignored, so a user who left a class is not found here.
     */
    @Override
    public UserRolesInClassesDTO findUserInClass(long classId, long userId) throws DAOException {
        return (UserRolesInClassesDTO) findOneWhere(" WHERE classid=? AND userid=? AND dropped=false", classId, userId);
    }

    /**
     * Reuses the current instructor's row and points it at the new user, so the class keeps one
     * instructor row; a new row with role 2 is built only when no such row exists.
     */
    @Override
    public void grantInstructorRole(long userId, long classId) throws DAOException {
        UserRolesInClassesDTO dto = findInstructor(classId);
        if (dto == null) {
            dto = new UserRolesInClassesDTO();
            dto.setClassId(classId);
            dto.setRoleId(2L);
        }
        dto.setUserId(userId);
        save(dto);
    }

    /**
     * Always builds a new DTO with no id, and no lookup for an existing row of the same user,
     * class and role is made first.
     */
    @Override
    public void grantRole(long roleId, long userId, long classId) throws DAOException {
        UserRolesInClassesDTO dto = new UserRolesInClassesDTO();
        dto.setClassId(classId);
        dto.setRoleId(roleId);
        dto.setUserId(userId);
        save(dto);
    }

    /**
     * Joins classes and roleprivileges so that deleted classes and dropped memberships are left
     * out and the results are sorted by role type, then role id.
     */
    @Override
    public List<UserRolesInClassesDTO> findClassesForUser(long userId) throws DAOException {
        return findListWhere(" , classes c, roleprivileges rp "
                + "WHERE rp.id=r.roleid AND r.classid=c.cid AND c.deleted = FALSE AND dropped=false "
                + "AND userid=? ORDER BY rp.roletype, roleid ASC ", userId);
    }

    @Override
    public List<UserRolesInClassesDTO> findUsersInClass(long classId) throws DAOException {
        return findListWhere(" WHERE classid=? AND dropped=false", classId);
    }

    @Override
    public List<UserRolesInClassesDTO> findByRoleInClass(long classId, long roleId)
            throws DAOException {
        // The IN list holds a single placeholder, so this matches exactly one role id.
        return findListWhere(" WHERE classid=? AND roleid in (?) AND dropped=false ", classId, roleId);
    }

    /**
     * The role ids go into the SQL text through createInCondition; only userId is passed as a
     * bound value, matching the single userid=? placeholder.
     */
    @Override
    public List<UserRolesInClassesDTO> findClassesForUserByRole(long userId, Long[] roleId)
            throws DAOException {

        StringBuilder where = new StringBuilder();

        where.append(" , classes c WHERE r.classid=c.cid AND c.deleted = FALSE AND dropped=false AND userid=? AND roleid IN ");
        where.append(createInCondition(roleId));

        return findListWhere(where.toString(), userId);
    }

    /**
     * Filters on roleprivileges.roletype rather than on role id, joining the role table through
     * r.roleid.
     */
    @Override
    public List<UserRolesInClassesDTO> findClassesForUserByRoleType(long userId, Integer... roletype)
            throws DAOException {

        StringBuilder where = new StringBuilder();

        where.append(" , classes c, roleprivileges rp WHERE r.classid=c.cid AND r.roleid=rp.id AND c.deleted = FALSE AND dropped=false AND userid=? AND roletype IN ");
        where.append(createInCondition(roletype));

        return findListWhere(where.toString(), userId);
    }

    /**
     * Delegates to findUserInClass, so dropped memberships are not returned here either.
     */
    @Override
    public UserRolesInClassesDTO findByID(long classId, long userId) throws DAOException {
        return findUserInClass(classId, userId);
    }


    /**
     * Unlike findUsersInClass, this does not filter on dropped, so rows for users who left the
     * class are returned too.
     */
    @Override
    public List<UserRolesInClassesDTO> findProfilesInClass(Long[] userIds, long classId) throws DAOException {
        StringBuilder where = new StringBuilder();
        where.append(" WHERE classid=? AND userid IN ");
        where.append(createInCondition(userIds));
        return findListWhere(where.toString(), classId);
    }


    /**
     * Deletes the rows outright rather than setting dropped; only classId is bound, and the user
     * ids go into the text through createInCondition.
     */
    @Override
    public void removeProfilesFromClass(Long[] userIds, Long classId) throws DAOException {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM user_classes WHERE classid=? AND userid IN ");
        sql.append(createInCondition(userIds));
        delete(sql.toString(), classId);
    }

    @Override
    public void removeProfileFromClass(Long userId, Long classId) throws DAOException {
        // Removes every row for the pair, whatever its role or dropped flag.
        delete("DELETE FROM user_classes WHERE userid=? AND classid=?", userId, classId);
    }

    @Override
    public void removeProfileFromClasses(Long id) throws DAOException {
        delete("DELETE FROM user_classes WHERE userid=?", id);
    }

    /**
     * Skips the delete when the array is empty, so no empty IN list is ever built.
     */
    @Override
    public void removeProfilesFromClasses(Long[] ids) throws DAOException {
        if (ids.length > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM user_classes WHERE userid IN ");
            sql.append(createInCondition(ids));
            delete(sql.toString());
        }
    }

    /**
     * Each condition built from the example user is ANDed, so a profile must match all the fields
     * set on the example.
     */
    @Override
    public List<UserRolesInClassesDTO> findProfilesInClassAndRole(
            Long classId, Long[] roleId, UserDTO example, boolean dropped,
            boolean matchCase, DAOManagerConstants.QUERY_MODE queryMode) throws DAOException {

        List conds = new ArrayList();
        StringBuffer where = new StringBuffer(", user_profiles p WHERE r.userid=p.id ");

        List<String> exampleConditions = new ArrayList<>();

        String exampleWhere = "";

        getExampleConditionsForUser(example, matchCase, queryMode, exampleConditions);
        exampleWhere = addAndExampleConditions(exampleConditions);

        String roleCondition = "";
        // A null roleId adds no role filter, so members with any role are returned.
        if (roleId != null) {
            roleCondition = " AND r.roleid IN " + createInCondition(roleId);
        }

        where.append(roleCondition)
                .append(addAndEq("r.classid", classId, conds))
                .append(addAndEq("r.dropped", dropped, conds))
                .append(exampleWhere);

        // Only the class id and the dropped flag are added to conds, in the order their
        // placeholders appear after the inline role list.
        return this.findListWhere(where.toString(), conds.toArray());
    }

    /**
     * The keyword conditions are ORed, so a profile matches when any one of its searched fields
     * matches the keyword.
     */
    @Override
    public List<UserRolesInClassesDTO> findProfilesInClassAndRole(
            Long classId, Long[] roleId, String keyword, boolean dropped,
            boolean matchCase, DAOManagerConstants.QUERY_MODE queryMode) throws DAOException {

        List conds = new ArrayList();
        StringBuffer where = new StringBuffer(", user_profiles p WHERE r.userid=p.id ");

        List<String> exampleConditions = new ArrayList<>();

        String exampleWhere = "";

        getKeywordConditionsForUser(keyword, matchCase, queryMode, exampleConditions);
        exampleWhere = addOrExampleConditions(exampleConditions);

        String roleCondition = "";
        if (roleId != null) {
            roleCondition = " AND r.roleid IN " + createInCondition(roleId);
        }

        where.append(roleCondition)
                .append(addAndEq("r.classid", classId, conds))
                .append(addAndEq("r.dropped", dropped, conds))
                .append(exampleWhere);

        return this.findListWhere(where.toString(), conds.toArray());
    }

    /**
     * Passes a complete select built from FIELDS instead of a WHERE fragment, joining
     * user_profiles to filter on the profile's author UUID.
     */
    @Override
    public List<UserRolesInClassesDTO> findByAuthorInClass(long classid, UUID author) throws DAOException {
        StringBuilder query = new StringBuilder();
        query.append("select ").append(FIELDS).append(" from user_classes r, user_profiles p where r.userid=p.id AND classid=? AND p.author=?");
        return findListWhere(query.toString(), classid, author);
    }

    @Override
    public List<UserRolesInClassesDTO> findByRole(long roleid) throws DAOException {
        return findListWhere(" WHERE roleid=?", roleid);
    }

}
