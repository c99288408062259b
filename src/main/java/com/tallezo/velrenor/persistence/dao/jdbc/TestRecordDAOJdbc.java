/*
 * Maps test-attempt records between the testrecord table and TestRecordDTO objects, on top of a
 * generic JDBC base class. setQueries hands the base class fixed select, insert, update and delete
 * statements, and the base class calls back into the hooks here to bind key, insert and update
 * values, read the generated id, and build a DTO from a result row. The positional order of those
 * binds and reads must match the column lists in the statement constants at the end. Finder, count
 * and delete methods add WHERE conditions to those statements. Report queries build joined SQL
 * from a TestRecordFilter and a TestRecordOrderSpec, collecting bind values in a list that the
 * filter translation fills as it appends placeholders.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.TestRecordDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.persistence.utils.TestRecordFilter;
import com.tallezo.velrenor.persistence.utils.TestRecordOrderSpec;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.misc.IdScoreUseridDTO;
import com.tallezo.velrenor.pm.dto.misc.IdStringScoreDateDataDTO;
import com.tallezo.velrenor.pm.usertype.GradeProperties;
import com.tallezo.velrenor.utilities.users.AnyAttributeStartsWithUserFilter;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import gateway.Assignment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * JDBC implementation of TestRecordDAO interface
 *
 */
public class TestRecordDAOJdbc extends GenericJdbcDAO implements TestRecordDAO {


    /**
     * @see BaseJdbcDAO#setQueries()
     */
    protected void setQueries() {
        // The four statements registered here are the constants below, and every bind or read hook
        // in this class follows their column order.
        setSelectQuery(SELECT_QUERY);
        setInsertQuery(INSERT_QUERY);
        setUpdateQuery(UPDATE_QUERY);
        setDeleteQuery(DELETE_QUERY);
    }

    /**
     * @see BaseJdbcDAO#setEntityKey(Object, java.sql.ResultSet)
     */
    protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
        // The id is taken from column 1. INSERT_QUERY ends by selecting currval of the id
        // sequence, so a single-column result holding the new id is the shape this reads.
        try {
            ((TestRecordDTO) checkEntity(entity, TestRecordDTO.class)).setId(rset.getLong(1));
        } catch(SQLException e) {
            throw new DAOException(e);
        }
    }

    /**
     * @see BaseJdbcDAO#isPersistent(Object)
     */
    protected Boolean isPersistent(Object entity) throws DAOException {
        // Only an id above zero counts as stored, so a fresh DTO with id 0, or any negative id, is
        // treated as not yet persistent.
        return (((TestRecordDTO) checkEntity(entity, TestRecordDTO.class)).getId() > 0);
    }

    /**
     * @see BaseJdbcDAO#assignKeyFields(java.sql.PreparedStatement, Object, int)
     */
    protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
        // Binds the id alone, at the index the caller supplies, which matches the single id=? in
        // DELETE_QUERY.
        TestRecordDTO dto = (TestRecordDTO) checkEntity(entity, TestRecordDTO.class);

        try {
            return setParams(stmt, parameterIndex, new Object[] {
                              dto.getId()
                          });
        } catch(Exception e) {
            throw new DAOException(e);
        }
    }

    /**
     * @see BaseJdbcDAO#assignInsertFields(java.sql.PreparedStatement, Object)
     */
    protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
        // Binds twenty values from index 1 in exactly the column order of INSERT_QUERY's twenty
        // placeholders. The id is left out because the sequence assigns it. Adding a column means
        // adding it at the same position in both lists. Any exception from a getter or from
        // setParams is wrapped in DAOException.
        TestRecordDTO dto = (TestRecordDTO) checkEntity(entity, TestRecordDTO.class);

        try {
            return setParams(stmt, 1, new Object[] {
                              dto.getAssignmentId(),
                              dto.getUserId(),
                              dto.isActive(),
                              dto.getDuration(),
                              dto.isFullyGraded(),
                              dto.isPassFail(),
                              dto.getEdited(),
                              dto.getExpiry(),
                              dto.getLastAction(),
                              dto.getStart(),
                              dto.getScore(),
                              dto.getMode(),
                              dto.getProctorId(),
                              dto.getGradeProperties(),
                              dto.getRemoteAddress(),
                              dto.getLastQuestionWorked(),
                              dto.getGradeType(),
                              dto.getPassingScore(),
                              dto.getClassId(),
                              dto.getExternalData()
                          });
        } catch(Exception e) {
            throw new DAOException(e);
        }
    }

    /**
     * @see BaseJdbcDAO#assignUpdateFields(java.sql.PreparedStatement, Object)
     */
    protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
        // Binds the same twenty values as the insert, plus the id last, so the id lands on the
        // WHERE id=? that closes UPDATE_QUERY. All 21 values must stay aligned with the SET order
        // there.
        TestRecordDTO dto = (TestRecordDTO) checkEntity(entity, TestRecordDTO.class);

        try {
            return setParams(stmt, 1, new Object[] {
                              dto.getAssignmentId(),
                              dto.getUserId(),
                              dto.isActive(),
                              dto.getDuration(),
                              dto.isFullyGraded(),
                              dto.isPassFail(),
                              dto.getEdited(),
                              dto.getExpiry(),
                              dto.getLastAction(),
                              dto.getStart(),
                              dto.getScore(),
                              dto.getMode(),
                              dto.getProctorId(),
                              dto.getGradeProperties(),
                              dto.getRemoteAddress(),
                              dto.getLastQuestionWorked(),
                              dto.getGradeType(),
                              dto.getPassingScore(),
                              dto.getClassId(),
                              dto.getExternalData(),
                              dto.getId()
                          });
        } catch(Exception e) {
            throw new DAOException(e);
        }
    }

    /**
     * Takes a TestRecordDTO object, and removes all HTML from
     * its remote address and external data fields.
     */
    protected void filterHtmlFields(Object entity) throws DAOException {
        TestRecordDTO dto = (TestRecordDTO) checkEntity(entity, TestRecordDTO.class);
        // Both fields are overwritten in place on the DTO that was passed in, so the caller's own
        // object carries the filtered values afterwards.
        dto.setRemoteAddress(HTMLFilter.filter(dto.getRemoteAddress(), HTMLFilter.FILTER_MODE.NO_HTML));
        dto.setExternalData(HTMLFilter.filter(dto.getExternalData(), HTMLFilter.FILTER_MODE.NO_HTML));
    }

    /**
     * @see com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO#getObjectFromResultSet(java.sql.ResultSet)
     */
    protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
        // Reads the 21 columns in SELECT_QUERY order, each read advancing parameterIndex by one.
        // Inserting a column in the middle of SELECT_QUERY therefore shifts every later read.
        TestRecordDTO dto = new TestRecordDTO();

        try {
            // indexes are not 0-based!
            int parameterIndex = 1;
            dto.setId(rset.getLong(parameterIndex++));
            // The JDBC getLong, getInt, getDouble and getBoolean calls return 0 or false for SQL
            // NULL, so nullable numeric and flag columns such as proctor, score or classid come
            // back as zero, not null.
            dto.setAssignmentId(rset.getLong(parameterIndex++));
            dto.setUserId(rset.getLong(parameterIndex++));
            dto.setActive(rset.getBoolean(parameterIndex++));
            dto.setDuration(rset.getLong(parameterIndex++));
            dto.setFullyGraded(rset.getBoolean(parameterIndex++));
            dto.setPassFail(rset.getBoolean(parameterIndex++));
            dto.setEdited(getTimestamp(rset, parameterIndex++));
            dto.setExpiry(getTimestamp(rset, parameterIndex++));
            dto.setLastAction(getTimestamp(rset, parameterIndex++));
            dto.setStart(getTimestamp(rset, parameterIndex++));
            dto.setScore(rset.getDouble(parameterIndex++));
            dto.setMode(rset.getInt(parameterIndex++));
            dto.setProctorId(rset.getLong(parameterIndex++));

            // wasNull refers to the column read last, so it must be checked right after getBytes.
            // A NULL gradeproperties column then yields a null GradeProperties instead of one
            // built from a null buffer.
            byte[] buffer = rset.getBytes(parameterIndex++);
            dto.setGradeProperties(rset.wasNull() ? null : new GradeProperties(buffer));
            dto.setRemoteAddress(rset.getString(parameterIndex++));
            dto.setLastQuestionWorked(rset.getInt(parameterIndex++));
            dto.setGradeType(rset.getInt(parameterIndex++));
            dto.setPassingScore(rset.getInt(parameterIndex++));
            dto.setClassId(rset.getLong(parameterIndex++));
            dto.setExternalData(rset.getString(parameterIndex++));
        } catch(Exception e) {
            // Any failure while reading, including one raised inside the GradeProperties
            // constructor, surfaces as a DAOException, and no partly filled DTO is returned.
            throw new DAOException(e);
        }

        return dto;
    }

    //
    //------------------------ find methods
    //

    /**
     * Returns a TestRecord object for the test record whose ID
     * matches the given ID.
     *
     * @param testId The ID used to identify the test record.
     */
    public TestRecordDTO findByID(long testId) throws DAOException {
        // Matches on the primary key, so at most one row is expected.
        return (TestRecordDTO) findOneWhere(" WHERE id=? ", new Object[] { new Long(testId) });
    }

    /**
     * Returns abbreviated information about all test records which
     * are marked as inactive and belong to the specified user and class.
     *
     * @param userId the user id (must be > 0)
     * @param classid the class id
     * @return A list of TestRecord objects, containing info about all test
     * attempts with the specified user id and class id.
     */
    @Deprecated
    public List<TestRecordDTO> getInactiveByUser(long userId, long classid) throws DAOException {
        // Ordered by start descending, so the newest inactive attempt in the class comes first.
        return findListWhere(" WHERE active=FALSE AND userid=? AND classid=? ORDER BY start DESC ", new Object[] { new Long(userId), new Long(classid) });
    }

    public TestRecordDTO getLastInactiveByUser(long userId) throws DAOException {
        // No class condition is used. The newest-first ordering decides which of the user's
        // inactive attempts findOneWhere returns when there are several.
        return (TestRecordDTO) findOneWhere(" WHERE active=FALSE AND userid=? ORDER BY start DESC ", new Object[] { new Long(userId) });
    }

    /**
     * Returns abbreviated information about all test records which
     * are marked as active and belong to the specified user.
     *
     * If more than one record is marked as active for the given
     * user, this should be interpreted as a sign of an error in
     * the program logic.
     *
     * @param userId A user ID (must be > 0).
     * @return a list of test records for tests being taken by the
     *         specified user.
     */
    @Deprecated
    public List<TestRecordDTO> getActiveByUser(long userId) throws DAOException {
        // No class condition is applied, so active attempts from every class the user belongs to
        // are included.
        return findListWhere(" WHERE active=TRUE AND userid=? ", new Object[] { new Long(userId) });
    }

    @Deprecated
    public List<TestRecordDTO> getActiveByUserInClass(long userId, long classid) throws DAOException {
        // Same as getActiveByUser, but limited to one class.
        return findListWhere(" WHERE active=TRUE AND userid=? AND classid=? ",
                             new Object[] { new Long(userId), new Long(classid) });
    }

    @Deprecated
    public TestRecordDTO getMostRecentlyStartedByStudent(long userId) throws DAOException {
        // Active and inactive records alike, newest start first.
        return (TestRecordDTO) findOneWhere(" WHERE userid=? ORDER BY start DESC ", new Object[] { new Long(userId) }) ;
    }

    /**
     * Returns information regarding any test currently in progress for the given
     * assignment.
     *
     * @param asgnId Assignment ID for which to query active test records.
     */
    public List<TestRecordDTO> getActive(Long asgnId) throws DAOException {
        // Takes a boxed Long and binds it as is, unlike the long overloads, which box their
        // arguments. The result spans every class the assignment is used in.
        return findListWhere(" WHERE active=TRUE AND assignmentid=? ", new Object[] { asgnId });
    }

    public Integer getActiveCountByAssignment(Long asgnid) throws DAOException{
    	// getCount receives the table name and the condition separately. This count covers active
    	// records of the assignment in all classes.
    	return getCount("testrecord", " WHERE active=TRUE AND assignmentid=? ",
                                new Object[] { asgnid });
    }

    public Integer getActiveCountByAssignment(Long asgnid, Long classid) throws DAOException{
        // Class-scoped form of the active count, for an assignment that is used in several
        // classes.
        return getCount("testrecord",
                                " WHERE active=TRUE AND assignmentid=? AND classid=? ",
                                new Object[] {
                                    asgnid, classid
                                });
    }

    /**
     * Returns information regarding any test currently in progress for the given
     * assignment.
     *
     * @param asgnId Assignment ID for which to query active test records.
     * @param classId ID of the class that the assignment belongs to - needed to disambiguate in case
     * 					an assignment is added to multiple classes.
     */
    public List<TestRecordDTO> getActive(final long asgnId, final long classId) throws DAOException {
        return findListWhere(" WHERE active=TRUE AND assignmentid=? AND classid=? ",
                             new Object[] { new Long(asgnId), new Long(classId) });
    }

    /**
     * Returns information regarding any active test currently in progress for the given
     * assignment and student. This interface implies that, for any Student and Assignment,
     * there can be only one active test record at any time.
     *
     * @param userId The id of the student whose active test should be retrieved.
     * @param asgnId Assignment ID for which to query active test records.
     * @param classId The id of the class the assignment was given in.
     */
    public TestRecordDTO getActiveForUserByAssignment(final long userId,
                                                      final long asgnId,
                                                      final long classId) throws DAOException {
        return ( TestRecordDTO) findOneWhere(" WHERE active=TRUE AND userid=? AND assignmentid=? AND classid=? ",
                                             new Object[] {
                                                 new Long(userId), new Long(
                                                 asgnId), new Long(
                                                 classId)
                                             });
    }

    /**
     * Returns the test record with the most recent last action for the
     * given student, assignment and class.
     *
     * @param userId The id of the student.
     * @param asgnId The id of the assignment.
     * @param classId The id of the class the assignment was given in.
     * @return the most recently worked test record.
     */
    public TestRecordDTO getLatestForUserByAssignment(final long userId,
                                                      final long asgnId,
                                                      final long classId) throws DAOException {
        // Orders by lastaction rather than start and does not check the active flag. An attempt
        // that is still active is returned if it was worked most recently.
        return ( TestRecordDTO) findOneWhere(" WHERE userid=? AND assignmentid=? AND classid=? ORDER BY lastaction DESC",
                                             new Object[] {
                                                 new Long(userId), new Long(
                                                 asgnId), new Long(
                                                 classId)
                                             });
    }

    /**
     * Returns the number of tests currently in progress for the given
     * assignment and class by users whose role in the class is one of the given roles.
     *
     * @param asgnId Assignment ID for which to query active test records.
     * @param classId The id of the class the assignment was given in.
     * @param roleIds The roles to count.
     */
    public Integer getActive(final long asgnId, final long classId, List<Short> roleIds) throws
        DAOException {
        // Joins user_classes on both user and class, so only attempts by members holding one of
        // roleIds in that class are counted. The role ids are written into the SQL by
        // createInCondition, while only the assignment and class ids are bound. roleIds must be
        // non-null because toArray is called on it.
        String query = "SELECT COUNT(t.id) FROM testrecord t, user_classes u " +
                       "WHERE u.userid = t.userid AND u.classid = t.classid AND t.active=TRUE AND t.assignmentid=? AND t.classid=? " +
                       "AND u.roleid IN " + createInCondition(roleIds.toArray());
        return getInt(query, new Object[] {
                      new Long(asgnId),
                      new Long(classId)
                      });
    }

    /**
     * Returns summary information about all test records for the
     * specified assignment id.
     *
     * Note: this may return a very large amount of data. It should
     * be used with caution, or not at all.
     *
     * @param assignmentId The assignment id whose test records
     * are to be retrieved.
     * @return A list of all test records for the specified assignment
     * id.
     */
    public List<TestRecordDTO> getTestRecordsByAssignment(Long assignmentId) throws DAOException {
        return findListWhere(" WHERE assignmentid=? ", new Object[] { assignmentId });
    }

    public Integer getTestRecordCountByAssignment(Long assignmentId) throws DAOException {
        // Counts every record of the assignment, active or not, across all classes.
        return getCount("testrecord", " WHERE assignmentid=? ", new Object[] {assignmentId});
    }

    public Integer getTestRecordCountByClassAssignment(Long classId, Long assignmentId) throws DAOException {
        // Arguments are class first, then assignment, matching the placeholder order.
        return getCount("testrecord", " WHERE classid=? AND assignmentid=? ", new Object[] {classId, assignmentId});
    }

    public List<IdScoreUseridDTO> findBestByUser(final long asgnid) throws DAOException {
        // Passes SORT_BY_SCORE to the private findByUser. Its text completes BEST_TR_QUERY's ORDER
        // BY, so within each user the rows come highest score first.
        return findByUser(asgnid, SORT_BY_SCORE);
    }

    public List<IdScoreUseridDTO> findLatestByUser(final long asgnid) throws DAOException {
        // Same query as findBestByUser, but within each user the rows are ordered by the latest
        // start first.
        return findByUser(asgnid, SORT_BY_START);
    }

    public List<TestRecordDTO> findByUser(final long userId) throws DAOException {
        // Full records for the user across all classes. Java resolves this overload against the
        // private findByUser(long, String) by its parameter list.
        return findListWhere(" WHERE userid=? ", new Object[] { new Long(userId) });
    }
    
    public List<TestRecordDTO> findByUserAndClass(final long userId, final long classId) throws DAOException {
        return findListWhere(" WHERE userid=? and classid=? ", new Object[] { new Long(userId), new Long(classId) });
    }

    //
    //------------------------ delete methods
    //

    /**
     * Delete one or more test records from the database.
     *
     * @param list a list of test records to remove from the
     * database.
     */
    public void deleteRecords(List<TestRecordDTO> list) throws DAOException {
        delete(list);
    }

    public int deleteByUserId(final long userId) throws DAOException {
        // Removes every record of the user in every class. The returned count is the value the
        // base delete reports.
        final String query = "DELETE FROM testrecord WHERE userid=?";
        return delete(query, new Object[] { new Long(userId) });
    }

    public int deleteByAssignmentInClass(final long classId, final long asgnId)   throws DAOException {
        // The bind order is class, then assignment, as in the statement.
        final String query = "DELETE FROM testrecord WHERE classid=? AND assignmentid=?";
        return delete(query, new Object[] { new Long(classId), new Long(asgnId)});
    }

    public int deleteByAssignment(final long asgnId)   throws DAOException {
        final String query = "DELETE FROM testrecord WHERE assignmentid=?";
        // Removes the assignment's records in every class, whereas deleteByAssignmentInClass
        // limits the removal to one class.
        return delete(query, new Object[] { new Long(asgnId)});
    }


    public List<Object[]> getAveragedTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws DAOException {

        // The bind values produced by getWhereFromFilter accumulate here. The list must be filled
        // before it is turned into an array for the query.
        ArrayList<Object> parameters = new ArrayList<Object>();

        // Every selected assignment and profile column is grouped on, so AVG(t.score) and
        // COUNT(t.id) are computed once per assignment and user pair.
        String groupingFields = " a.id, a.classid, a.\"name\", a.weighting, a.totalpoints, a.lastmodified, " +
                                " p.id, p.uid, p.givenname, p.sn, p.userpassword, " +
                                "p.email, p.created, p.lastlogin, p.cn, p.mi, p.student_id, p.challenge, p.response, " +
                                "p.disabled, p.validated, p.deleted, p.author, p.systemroleid, p.sessionid, p.sessionclassid";

        // The order-spec fields are added both to the select list and to the GROUP BY, so they may
        // legally appear in the ORDER BY of a grouped query. The filter text follows the join
        // conditions, which is why each of its fragments starts with AND.
        String query = "SELECT " + groupingFields + " ,AVG(t.score), " +  " COUNT(t.id) " +
                       getFieldsFromOrderSpec(orderSpec) +
                       " FROM testrecord t, assignment a, assignment_class ac, user_profiles p " +
                       " WHERE t.assignmentid=a.id AND t.userid=p.id AND ac.assignmentid=a.id AND ac.classid=t.classid "
                       + getWhereFromFilter(filter, parameters) + " GROUP BY " +  groupingFields +
                       getFieldsFromOrderSpec(orderSpec) + getOrderFromOrderSpec(orderSpec);

        // The statement is already complete, so no further condition is passed.
        // ObjectArrayAssignmentUserDAO maps each grouped row to an Object[].
        return selectListWhere(new ObjectArrayAssignmentUserDAO(this, 4), query, "", parameters.toArray());

    }

    public List<TestRecordDTO> getTestRecords(TestRecordFilter filter, TestRecordOrderSpec orderSpec) throws DAOException {
        ArrayList<Object> conditions = new ArrayList<Object>();

        // The text starts with a comma because it follows SELECT_QUERY's FROM testrecord t. It
        // adds the joined assignment, class-link and profile tables and their join conditions.
        // This lets filters on a and p columns, such as the name search, apply while still
        // returning plain test-record columns.
        String order = ", assignment a, assignment_class ac, user_profiles p  WHERE t.assignmentid=a.id AND t.userid=p.id AND ac.assignmentid=a.id AND ac.classid=t.classid " + getWhereFromFilter(filter, conditions)
                       + getOrderFromOrderSpec(orderSpec);

        return (List<TestRecordDTO>)findListWhere(order, conditions.toArray());
    }

    /**
     * Walks the filter items in order and appends one AND-prefixed condition for each recognised
     * type; items of any other type are skipped. A null filter adds nothing. Single-value
     * conditions go through addAndEq, addAndLe, addAndGe and addAndBetween together with the
     * parameters list. The array cases inline their ids through createInCondition and add nothing
     * to parameters.
     */
    private String getWhereFromFilter(TestRecordFilter filter, ArrayList<Object> parameters) {
        StringBuffer where = new StringBuffer("");

        if (filter == null) {
            return where.toString();
        }

        Object item = null;
        for (int i = 0; i <filter.size(); i++) {
            item = filter.get(i);
            if (item instanceof TestRecordFilter.ActivityState) {
                // t.active is compared with true only for ACTIVE. Every other state, REVIEW
                // included, selects inactive records.
                TestRecordFilter.ActivityState activityState = (TestRecordFilter.ActivityState)item;

                where.append(addAndEq("t.active", activityState == TestRecordFilter.ACTIVE, parameters));

                // REVIEW adds fullygraded = false, so it means inactive and not fully graded.
                if (activityState == TestRecordFilter.REVIEW) {
                    where.append(addAndEq("t.fullygraded", false, parameters));
                }

            } else if (item instanceof AssignmentDTO) {
                AssignmentDTO asgn = (AssignmentDTO)item;

                where.append(addAndEq("t.assignmentid", new Long(asgn.getId()), parameters));

            } else if (item instanceof AssignmentDTO[]) {
                AssignmentDTO[] asgn = (AssignmentDTO[])item;
                Long[] asgnId = new Long[asgn.length];
                AssignmentDTO tmpAsgn = null;
                for (int j = 0; j< asgn.length; j++) {
                    tmpAsgn = asgn[j];
                    asgnId[j] = new Long(tmpAsgn.getId());
                }
                // An empty assignment array adds no condition at all rather than an empty IN list,
                // so it leaves results unrestricted. The class, mode and user arrays below follow
                // the same rule.
                if (asgnId.length > 0) {
                    where.append(" AND t.assignmentid IN ").append(createInCondition(asgnId));
                }
            } else if (item instanceof ClassDTO) {

                ClassDTO cls = (ClassDTO)item;
                where.append(addAndEq("t.classid", new Long(cls.getCid()), parameters));

            } else if (item instanceof ClassDTO[]) {
                ClassDTO[] cls = (ClassDTO[])item;
                Long[] classId = new Long[cls.length];
                ClassDTO tmpClass = null;
                for (int j = 0; j< cls.length; j++) {
                    tmpClass = cls[j];
                    classId[j] = new Long(tmpClass.getCid());
                }
                if (classId.length > 0) {
                    where.append(" AND t.classid IN ").append(createInCondition(classId));
                }
            } else if (item instanceof Assignment.Mode[]) {
                Assignment.Mode[] mode = (Assignment.Mode[])item;
                Integer[] modeOrdinal = new Integer[mode.length];
                Assignment.Mode tmpMode = null;
                for (int j = 0; j< mode.length; j++) {
                    tmpMode = mode[j];
                    // Modes are matched by their getModeOrdinal values, which is how insert and
                    // update store mode as an int.
                    modeOrdinal[j] = new Integer(tmpMode.getModeOrdinal());
                }
                if (modeOrdinal.length > 0) {
                    where.append(" AND t.mode IN ").append(createInCondition(modeOrdinal));
                }
            } else if (item instanceof UserDTO) {

                UserDTO user = (UserDTO)item;
                where.append(addAndEq("t.userid", new Long(user.getId()), parameters));

            } else if (item instanceof UserDTO[]) {
                UserDTO[] user = (UserDTO[])item;
                Long[] userId = new Long[user.length];
                UserDTO tmpUser = null;
                for (int j = 0; j< user.length; j++) {
                    tmpUser = user[j];
                    userId[j] = new Long(tmpUser.getId());
                }
                if (userId.length > 0) {
                    where.append(" AND t.userid IN ").append(createInCondition(userId));
                }
            } else if (item instanceof TestRecordFilter.DateRange) {
                TestRecordFilter.DateRange daterange = (TestRecordFilter.DateRange)item;

                Date startDate = daterange.getStart();
                Date endDate = daterange.getEnd();
                // Picks the comparison by which end is set. With only an end, the condition is
                // t.start <= end. With only a start, it is t.start >= start. With both, it is
                // BETWEEN. With neither, nothing is added.
                if ((startDate != null) || (endDate != null)) {
                    if (startDate == null) {
                        where.append(addAndLe("t.start", endDate, parameters));
                    } else if (endDate == null) {
                        where.append(addAndGe( "t.start", startDate, parameters));
                    } else {
                        where.append(addAndBetween("t.start", startDate, endDate, parameters));
                    }
                }
            } else if (item instanceof AnyAttributeStartsWithUserFilter) {
                AnyAttributeStartsWithUserFilter filters = (AnyAttributeStartsWithUserFilter)item;

                // Non-empty text must be a prefix of at least one of surname, given name, uid or
                // student id. The four alternatives are ORed inside parentheses so they combine
                // correctly with the surrounding AND conditions. getExampleCondition receives no
                // parameters list, so nothing is bound for this item.
                if (!filters.isEmpty()) {
                    String fragment = filters.getFilterText();
                    where.append(" AND ( ").append(getExampleCondition("p.sn", fragment, false, DAOManagerConstants.QUERY_MODE.START)).append(" OR ").
                          append(getExampleCondition("p.givenname", fragment, false, DAOManagerConstants.QUERY_MODE.START)).append(" OR ").
                          append(getExampleCondition("p.uid", fragment, false, DAOManagerConstants.QUERY_MODE.START)).append(" OR ").
                          append(getExampleCondition("p.student_id", fragment, false, DAOManagerConstants.QUERY_MODE.START)).append(")");
                }

            }
        }

        return where.toString();
    }

    /**
     * A null spec gives no ORDER BY. Otherwise each item's toString is used as the sort
     * expression: the first is preceded by a space and the rest by commas. For example, items x
     * ascending and y descending give " ORDER BY  x ASC ,y DESC ".
     */
    private String getOrderFromOrderSpec(TestRecordOrderSpec orderSpec) {
        StringBuffer order = new StringBuffer("");

        if (orderSpec == null) {
            return order.toString();
        }

        order.append(" ORDER BY ");
        for (int i = 0; i < orderSpec.size(); i++) {
            if (orderSpec.isAsc(i)) {
                order.append(i== 0 ? " " : ",").append(orderSpec.getItem(i).toString()).append(" ASC ");
            } else {
                order.append(i== 0 ? " " : ",").append(orderSpec.getItem(i).toString()).append(" DESC ");
            }
        }

        return order.toString();
    }

    /**
     * Every item is prefixed with a comma, so the text can follow an existing select list or GROUP
     * BY list directly. Both branches emit the same text because direction matters only in the
     * ORDER BY.
     */
    private String getFieldsFromOrderSpec(TestRecordOrderSpec orderSpec) {
        StringBuffer fields = new StringBuffer("");

        if (orderSpec == null) {
            return fields.toString();
        }

        for (int i = 0; i < orderSpec.size(); i++) {
            if (orderSpec.isAsc(i)) {
                fields.append(",").append(orderSpec.getItem(i).toString());
            } else {
                fields.append(",").append(orderSpec.getItem(i).toString());
            }
        }

        return fields.toString();
    }

    /**
    * {@inheritDoc}
    */
    public boolean existByClassAssignment( long classId, long assignmentId ) throws DAOException {
        // The query selects 1 for matching rows, and any result other than 0 counts as existing.
        Integer result = getInt( "SELECT 1 FROM testrecord WHERE classId=? AND assignmentid=?", new Object[] { classId, assignmentId } );
        return result != 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean existByAssignment( long assignmentId ) throws DAOException {
        // Same check as existByClassAssignment, but across every class that uses the assignment.
        Integer result = getInt( "SELECT 1 FROM testrecord WHERE assignmentid=?", new Object[] { assignmentId } );
        return result != 0;
    }

    /**
     * {@inheritDoc}
     */
    public Double getBestScore( long classId, long userId, long assignmentId ) throws DAOException {
        // Only finished attempts (active false) that are fully graded contribute to the maximum.
        return (Double) selectOneWhere( new BaseJdbcDAO.DoubleDAO( this ), " SELECT max(score) FROM testrecord WHERE active=FALSE AND fullygraded=TRUE AND classid=? AND userid=? AND assignmentid=? ", "", new Object[] { classId, userId, assignmentId } );
    }

    /**
     * {@inheritDoc}
     */
    public Double getAverageScore( long classId, long userId, long assignmentId ) throws DAOException {
        // Applies the same restriction as getBestScore, but averages the scores instead of taking
        // the maximum.
        return (Double) selectOneWhere( new BaseJdbcDAO.DoubleDAO( this ), " SELECT avg(score) FROM testrecord WHERE active=FALSE AND fullygraded=TRUE AND classid=? AND userid=? AND assignmentid=? ", "", new Object[] { classId, userId, assignmentId } );
    }

    public List<IdStringScoreDateDataDTO> getBestScores(TestRecordFilter filter) throws DAOException {
        ArrayList<Object> conditions = new ArrayList<Object>();
        // Groups by user only, so each MAX is taken separately over all of that user's rows the
        // filter lets through. The score, last action and external data in one result row are each
        // independent maxima.
        String where = "SELECT p.id, p.uid, MAX(t.score), MAX(t.lastaction), MAX(t.externaldata) " +
                       " FROM testrecord t, assignment a, user_profiles p " +
                       " WHERE t.assignmentid=a.id AND t.userid=p.id " + getWhereFromFilter(filter, conditions) +
                       " GROUP BY p.id, p.uid ";

        return selectListWhere(new BaseJdbcDAO.IdStringScoreDateDataDAO(this), where, "", conditions.toArray());
    }

    public List<IdStringScoreDateDataDTO> getAverageScores(TestRecordFilter filter) throws DAOException {
        ArrayList<Object> conditions = new ArrayList<Object>();
        // Like getBestScores, but the score column is AVG(t.score), while last action and external
        // data are still maxima.
        String where = "SELECT p.id, p.uid, AVG(t.score), MAX(t.lastaction), MAX(t.externaldata) " +
                       " FROM testrecord t, assignment a, user_profiles p " +
                       " WHERE t.assignmentid=a.id AND t.userid=p.id " + getWhereFromFilter(filter, conditions) +
                       " GROUP BY p.id, p.uid ";

        return selectListWhere(new BaseJdbcDAO.IdStringScoreDateDataDAO(this), where, "", conditions.toArray());
    }

    public List<IdStringScoreDateDataDTO> getLastScores(TestRecordFilter filter) throws DAOException {
        ArrayList<Object> conditions = new ArrayList<Object>();
        // Not grouped. A row is kept when its lastaction equals the latest lastaction among
        // inactive attempts of the same user, assignment and class. Several rows with that same
        // time are all returned, and the outer row is not itself required to be inactive unless
        // the filter says so.
        String where = "SELECT p.id, p.uid, t.score, t.lastaction, t.externaldata " +
                       " FROM testrecord t, assignment a, user_profiles p " +
                       " WHERE t.assignmentid=a.id AND t.userid=p.id " + getWhereFromFilter(filter, conditions) + 
                       " AND t.lastaction IN ( " +
                       " SELECT MAX(t2.lastaction) " +
                       " FROM testrecord t2 " +
                       " WHERE t2.assignmentid = t.assignmentid " +
                       " AND \tt2.classid = t.classid" +
                       " AND\tt2.userid = t.userid" +
                       " AND \tt2.active = false)";

        return selectListWhere(new BaseJdbcDAO.IdStringScoreDateDataDAO(this), where, "", conditions.toArray());
    }

    //
    //------------------------ private/internal methods
    //

    private List<IdScoreUseridDTO> findByUser(final long asgnid, final String sort) throws DAOException {
        // BEST_TR_QUERY ends with "ORDER BY userid, ", and the sort text appended here supplies
        // the second and third sort keys. Rows are mapped by IdScoreUserDAO.
        return selectListWhere(new IdScoreUserDAO(this),
                               TestRecordDAOJdbc.BEST_TR_QUERY + sort,
                               "", new Object[] { new Long(asgnid) });
    }

    public List<TestRecordDTO> getInactiveForUserByAssignment(final long userId, final long asgnId, final long classId) throws DAOException {
        // Finished attempts of one student for one assignment in one class, newest start first.
        return findListWhere(" WHERE active=FALSE AND userid=? AND assignmentid=? AND classid=? ORDER BY start DESC ",
                             new Object[] { new Long(userId), new Long(asgnId), new Long(classId) });
    }
    //
    //------------------------ queries for jdbc implementation
    //

    private static final String SELECT_QUERY = "SELECT " +
       //index 1
       "t.id, t.assignmentid, t.userid, t.active, t.duration, t.fullygraded, " +
       //index 7
       "t.ispassfail, t.edited, t.expiry, t.lastaction, t.start, " +
       //index 12
       "t.score, t.mode, t.proctor, t.gradeproperties, t.remoteaddress, " +
       //index 17
       "t.lastquestionworked, t.gradetype, t.passingscore, t.classid, t.externaldata " +
       "FROM testrecord t ";


    /**
     * Inserts the row and then, in the same string after a semicolon, selects PostgreSQL's currval
     * for the id sequence. currval gives the value handed out in the current session, which
     * setEntityKey reads back as the new id. The column order must match assignInsertFields.
     */
    private static final String INSERT_QUERY = "INSERT INTO testrecord(assignmentid, userid, active, duration, " +
       "fullygraded, ispassfail, edited, expiry, lastaction, start, score, mode, " +
       "proctor, gradeproperties, remoteaddress, lastquestionworked, gradetype, " +
       "passingscore, classid, externaldata) " +
       "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" +
       "SELECT currval('testrecord_id_seq')";

    /**
     * The 21st placeholder is the id, matching the last value bound in assignUpdateFields.
     */
    private static final String UPDATE_QUERY = "UPDATE testrecord " +
       "SET assignmentid=?, userid=?, active=?, duration=?, fullygraded=?, " +
       "ispassfail=?, edited=?, expiry=?, lastaction=?, start=?, score=?, " +
       "mode=?, proctor=?, gradeproperties=?, remoteaddress=?, lastquestionworked=?, " +
       "gradetype=?, passingscore=?, classid=?, externaldata=? " +
       "WHERE id=?";

    /**
     * Its single placeholder is filled by assignKeyFields.
     */
    private static final String DELETE_QUERY = "DELETE FROM testrecord WHERE id=?";

    /**
     * The trailing "ORDER BY userid, " has to be completed by one of the SORT_BY constants, as
     * findByUser does.
     */
    private static String BEST_TR_QUERY = " SELECT id, MAX(score), userid " +
       "FROM testrecord t " +
       "WHERE assignmentid=? " +
       "GROUP BY id, userid, start, score " +
       "ORDER BY userid, ";

    /**
     * Both sort strings use the alias t from BEST_TR_QUERY. SORT_BY_SCORE puts the highest score
     * first and breaks ties by the latest start, while SORT_BY_START reverses the two keys.
     */
    private static final String SORT_BY_SCORE = "t.score DESC, t.start DESC ";
    private static final String SORT_BY_START = "t.start DESC, t.score DESC ";

}
