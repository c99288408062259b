/*
 * Stores and queries user profile rows in the user_profiles table over JDBC. It plugs into
 * GenericJdbcDAO by supplying the insert, update, delete and select SQL, binding UserDTO fields
 * into statements in column order, and rebuilding a UserDTO from each result row by column
 * position. Every finder appends a WHERE fragment, sometimes with extra joined tables, to the
 * shared select on alias p. Joins to user_classes, testrecord and role tables limit results by
 * class, role or graded attempts. The sessionid and sessionclassid columns record which users are
 * logged in and in which class.
 */
package com.tallezo.velrenor.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.UserDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.base.GenericJdbcDAO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.useradmin.Constants;
import com.tallezo.velrenor.utilities.users.AnyAttributeStartsWithUserFilter;
import com.tallezo.velrenor.utilities.users.UserFilter;
import com.tallezo.velrenor.utilities.web.HTMLFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserDAOJdbc extends GenericJdbcDAO implements UserDAO {

	/**
	 * getObjectFromResultSet reads these columns by position, with id at index 1 and
	 * sessionclassid at index 20, so the order here and the reads there must change together.
	 * toUserColumn also splits this list on commas to decide which column names a caller may look
	 * up.
	 */
	public static final String SELECT_FIELD_LIST = " p.id, p.uid, p.givenname, p.sn, p.userpassword, p.email, p.created, p.lastlogin, p.cn, p.mi, p.student_id, p.challenge," 
	        + " p.response, p.disabled, p.validated, p.deleted, p.author, p.systemroleid, p.sessionid, p.sessionclassid";

	/**
	 * The alias p is what finder fragments such as p.deleted refer to; a fragment that begins with
	 * a comma adds more tables to this FROM list.
	 */
	private static final String SELECT_QUERY = "SELECT " + SELECT_FIELD_LIST + " FROM user_profiles p ";
	/**
	 * Two statements run together: the insert, then a read of the sequence's current value, so the
	 * returned row holds the new id that setEntityKey reads from column 1. The 19 placeholders
	 * must match the value order in assignInsertFields.
	 */
	private static final String INSERT_QUERY = "INSERT INTO user_profiles(uid, givenname, sn, userpassword, email, created, lastlogin, cn, mi, student_id, challenge, "
			+ "response, disabled, validated, deleted, author, systemroleid, sessionid, sessionclassid) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" 
			+ "SELECT currval('userprofiles_id_seq')";
	/**
	 * The column created is not in this list, so an update keeps the original creation time; the
	 * first 18 placeholders take the fields and the 19th, id, picks the row, as in
	 * assignUpdateFields.
	 */
	private static final String UPDATE_QUERY = "UPDATE user_profiles SET uid=?, givenname=?, sn=?, userpassword=?, email=?, lastlogin=?, "
			+ "cn=?, mi=?, student_id=?, challenge=?, response=?, disabled=?, validated=?, deleted=?, author=?, systemroleid=?, "
			+ "sessionid=?, sessionclassid=? WHERE id=?";
	private static final String DELETE_QUERY = "DELETE FROM user_profiles WHERE id=?";
	/**
	 * Used where a join to testrecord, classes or roleprivileges can match one user several times;
	 * DISTINCT returns that user once.
	 */
	private static final String SELECT_DISTINCT_QUERY = "SELECT DISTINCT " + SELECT_FIELD_LIST + " FROM user_profiles p ";

	// Static constants defining unique users
	public static final int UNIQUE_LOGIN = 0;
	public static final int UNIQUE_EMAIL = 1;
	public static final int UNIQUE_STUDENTID = 2;

	/**
	 * Hands the four statement strings to the base class; the assign methods below bind their
	 * parameters in the order these strings expect.
	 */
	@Override
	protected void setQueries() {
		setSelectQuery( SELECT_QUERY );
		setInsertQuery( INSERT_QUERY );
		setUpdateQuery( UPDATE_QUERY );
		setDeleteQuery( DELETE_QUERY );
	}

	@Override
	protected void setEntityKey(Object entity, ResultSet rset) throws DAOException {
		// Reads column 1 of the row returned after an insert, which holds the sequence value, and
		// writes it into the DTO. A SQLException is rethrown as DAOException.
		try {
			((UserDTO)checkEntity(entity, UserDTO.class)).setId(rset.getLong(1));
		} catch (SQLException sqle) {
			throw new DAOException(sqle);
		}
	}

	@Override
	protected Boolean isPersistent(Object entity) throws DAOException {
		// Any id of 1 or more counts as stored, while zero or a negative id counts as new; a
		// freshly built DTO with id 0 therefore gives false.
		long id = ((UserDTO)checkEntity(entity, UserDTO.class)).getId();
		if( id > 0) 
			return true;
		return false;
	}

	@Override
	protected int assignKeyFields(PreparedStatement stmt, Object entity, int parameterIndex) throws DAOException {
		UserDTO dto = (UserDTO) checkEntity(entity, UserDTO.class);
		try {
			// Binds only the id, starting at the index the caller gives, and returns the value
			// setParams reports.
			return setParams(stmt, parameterIndex, new Object[] { dto.getId() });
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected int assignInsertFields(PreparedStatement stmt, Object entity) throws DAOException {
		UserDTO dto = (UserDTO) checkEntity(entity, UserDTO.class);
		// Stamps the current time on the DTO itself before binding, so any created value set by
		// the caller is replaced and the caller's object holds the stored time afterwards.
		dto.setCreated(new Date());
		try {
			return setParams(stmt, 1, new Object[] { dto.getUid(), dto.getGivenName(), dto.getSn(), 
					dto.getUserPassword(), dto.getEmail(), dto.getCreated(), dto.getLastLogin(), dto.getCn(), 
					dto.getMi(), dto.getStudentID(), dto.getChallenge(), dto.getResponse(), dto.getDisabled(), 
					dto.getValidated(), dto.getDeleted(), dto.getAuthorUid(), dto.getSystemRoleId(), dto.getSessionId(), dto.getSessionClassId()});
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected int assignUpdateFields(PreparedStatement stmt, Object entity) throws DAOException {
		UserDTO dto = (UserDTO) checkEntity(entity, UserDTO.class);
		try {
			// The first 18 values follow the SET list of UPDATE_QUERY, and the id comes last for
			// the WHERE clause; created is left out on purpose to match the query.
			return setParams(stmt, 1, new Object[] { dto.getUid(), dto.getGivenName(), dto.getSn(), 
					dto.getUserPassword(), dto.getEmail(), dto.getLastLogin(), dto.getCn(), dto.getMi(), 
					dto.getStudentID(), dto.getChallenge(), dto.getResponse(), dto.getDisabled(), 
					dto.getValidated(), dto.getDeleted(), dto.getAuthorUid(), dto.getSystemRoleId(), dto.getSessionId(), dto.getSessionClassId(),
					dto.getId()});
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	protected void filterHtmlFields(Object entity) throws DAOException {
		UserDTO dto = (UserDTO) checkEntity(entity, UserDTO.class);
		// Each text field is passed through the NO_HTML mode and written back into the same DTO;
		// userpassword, the three flags and the numeric ids are not passed through the filter.
		dto.setUid( HTMLFilter.filter(dto.getUid(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setGivenName( HTMLFilter.filter(dto.getGivenName(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setSn( HTMLFilter.filter(dto.getSn(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setEmail( HTMLFilter.filter(dto.getEmail(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setCn( HTMLFilter.filter(dto.getCn(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setMi( HTMLFilter.filter(dto.getMi(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setStudentID( HTMLFilter.filter(dto.getStudentID(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setChallenge( HTMLFilter.filter(dto.getChallenge(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setResponse( HTMLFilter.filter(dto.getResponse(), HTMLFilter.FILTER_MODE.NO_HTML) );
		dto.setStudentID( HTMLFilter.filter(dto.getStudentID(), HTMLFilter.FILTER_MODE.NO_HTML) );
	}

	@Override
	protected Object getObjectFromResultSet(ResultSet rset) throws DAOException {
		UserDTO dto = new UserDTO();
		try {
			// The counter walks columns 1 to 20 in SELECT_FIELD_LIST order, so inserting or moving
			// one read shifts every field after it. Per JDBC, getLong and getShort return 0 for a
			// SQL NULL, so a null sessionclassid shows up here as 0.
			int parameterIndex = 1;
			dto.setId(rset.getLong(parameterIndex++));
			dto.setUid(rset.getString(parameterIndex++));
			dto.setGivenName(rset.getString(parameterIndex++));
			dto.setSn(rset.getString(parameterIndex++));
			dto.setUserPassword(rset.getString(parameterIndex++));
			dto.setEmail(rset.getString(parameterIndex++));
			dto.setCreated(getTimestamp(rset, parameterIndex++));
			dto.setLastLogin(getTimestamp(rset, parameterIndex++));
			dto.setCn(rset.getString(parameterIndex++));
			dto.setMi(rset.getString(parameterIndex++));
			dto.setStudentID(rset.getString(parameterIndex++));
			dto.setChallenge(rset.getString(parameterIndex++));
			dto.setResponse(rset.getString(parameterIndex++));
			dto.setDisabled(rset.getShort(parameterIndex++));
			dto.setValidated(rset.getShort(parameterIndex++));
			dto.setDeleted(rset.getShort(parameterIndex++));
			dto.setAuthorUid(getUuid(rset.getString(parameterIndex++)));
			dto.setSystemRoleId(rset.getLong(parameterIndex++));
			dto.setSessionId(rset.getString(parameterIndex++));
			dto.setSessionClassId(rset.getLong(parameterIndex++));
			return dto;
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	@Override
	public UserDTO validateLogin(long userId, String password) throws DAOException {
		// The password is compared in SQL by plain equality with the stored column value, together
		// with the id.
		return (UserDTO) findOneWhere(" WHERE id=? and userpassword=? ", new Object[] { userId, password });
	}

	@Override
	public UserDTO findByID(long id) throws DAOException {
		return (UserDTO) findOneWhere(" WHERE id=? ", new Object[] { id });
	}

	@Override
	public UserDTO findByStudentId(String name) throws DAOException {
		return (UserDTO) findOneWhere(" WHERE student_id=? ", new Object[] { name });
	}

	@Override
	public UserDTO findByEmail(String email) throws DAOException {
		return (UserDTO) findOneWhere(" WHERE email=? ", new Object[] { email });
	}

	@Override
	public UserDTO findByUid(String uid) throws DAOException {
		return (UserDTO) findOneWhere(" WHERE uid=? ", new Object[] { uid });
	}
	
	@Override
	public UserDTO findByUid(String uid, boolean caseSensitive) throws DAOException {
		UserDTO resultUser = null;
		
		// The case-insensitive branch applies SQL lower() to both the column and the argument, so
		// "Alice" finds a row stored as "alice".
		if(caseSensitive) {
			resultUser = findByUid(uid);
		} else {
			resultUser = (UserDTO) findOneWhere(" WHERE lower(uid)=lower(?) ", new Object[] { uid });
		}
		
		return resultUser;
	}

	@Override
	public UserDTO findProfileInClass(String unique, long classId, int uniqueIdentifier) throws DAOException {
		UserDTO dto = null;
		// A value of 1 matches on email, 2 on student id, and any other value, including 0,
		// matches on uid. In each case classId is bound first because r.classid=? comes before the
		// profile column in the fragment.
		switch (uniqueIdentifier) {
		case UNIQUE_EMAIL:
			dto = (UserDTO) findOneWhere(", user_classes r WHERE r.userid=p.id AND r.classid=? AND p.email=?", new Object[] { classId, unique });
			break;
		case UNIQUE_STUDENTID:
			dto = (UserDTO) findOneWhere(", user_classes r WHERE r.userid=p.id AND r.classid=? AND p.student_id=?", new Object[] { classId, unique });
			break;
		default: // UNIQUE_LOGIN:
			dto = (UserDTO) findOneWhere(", user_classes r WHERE r.userid=p.id AND r.classid=? AND p.uid=?", new Object[] { classId, unique });
		}
		return dto;
	}

	@Override
	public List<UserDTO> getUsersStartingWith(String startsWith, Boolean enabled) throws DAOException {
		// A trailing % turns each LIKE into a prefix match, so "sm" finds "smith" in any of the
		// four columns.
		String sTemp = startsWith + "%";
		String where = " WHERE (uid LIKE ? OR givenname LIKE ? OR sn LIKE ? OR student_id LIKE ?) ";
		// A null enabled means no filter on deleted; true filters on the ordinal of ACTIVE and
		// false on the ordinal of DELETE, and that ordinal is what gets compared with the deleted
		// column.
		Short s = enabled == null? null: enabled? new Short(String.valueOf(Constants.USER_SEARCH_DELETED_FILTER.ACTIVE.ordinal())): new Short(String.valueOf(Constants.USER_SEARCH_DELETED_FILTER.DELETE.ordinal()));
		if( s != null )
			return findListWhere( where + " AND deleted=? ", new Object[] { sTemp, sTemp, sTemp, sTemp, s } );
		return findListWhere( where, new Object[] { sTemp, sTemp, sTemp, sTemp } );
	}
	
	@Override
	public List<UserDTO> getUsersByExample(UserDTO user, boolean matchCase, DAOManagerConstants.QUERY_MODE queryMode) throws DAOException {
		List<String> conditions = new ArrayList<String>();
		getExampleConditionsForUser(user, matchCase, queryMode, conditions );
		// No bind values are passed, so each condition built from the example DTO carries its own
		// value; the conditions are joined with AND and then tidied into a WHERE clause.
		String where = normalizeWhereClause( addAndExampleConditions( conditions ) );
		return findListWhere(where, new Object[] {});
	}

	@Override
	public List<UserDTO> findByName(String givenName, String sn) throws DAOException {
		return findListWhere(" WHERE givenname LIKE ? AND sn LIKE ? ", new Object[] { givenName + "%", sn + "%" } );
	}
	
	@Override
	public List<UserDTO> userSearch( Map<String, Object> exact, Map<String,String> anywhere, 
									 Map<String, String> start, Map<String, String> end) throws DAOException {
		List<String> conditions = new ArrayList<String>();
		// Each map is turned into conditions of one match mode: exact, anywhere, prefix or suffix.
		// All conditions are joined with AND. Values in the exact map are cast to String, so a
		// non-String value there throws ClassCastException.
		for(Map.Entry<String,Object> e: exact.entrySet())
			conditions.add( getExampleCondition( e.getKey(), (String) e.getValue(), false, DAOManagerConstants.QUERY_MODE.EXACT ) );
		for(Map.Entry<String,String> e: anywhere.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.ANYWHERE ) );
		for(Map.Entry<String,String> e: start.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.START ) );
		for(Map.Entry<String,String> e: end.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.END ) );
		String where = normalizeWhereClause( addAndExampleConditions( conditions ) );
		return findListWhere(where, new Object[] {});
	}

	@Override
	public List<Long> userIdSearch( Map<String, Object> exact,  Map<String, String> anywhere, 
									Map<String, String> start, Map<String, String> end) throws DAOException {
		List<String> conditions = new ArrayList<String>();
		for(Map.Entry<String,Object> e: exact.entrySet())
			conditions.add( getExampleCondition( e.getKey(), (String) e.getValue(), false, DAOManagerConstants.QUERY_MODE.EXACT ) );
		for(Map.Entry<String,String> e: anywhere.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.ANYWHERE ) );
		for(Map.Entry<String,String> e: start.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.START ) );
		for(Map.Entry<String,String> e: end.entrySet())
			conditions.add( getExampleCondition( e.getKey(), e.getValue(), false, DAOManagerConstants.QUERY_MODE.END ) );
		String where = normalizeWhereClause( addAndExampleConditions( conditions ) );
		// Builds the same conditions as userSearch but selects only the id column, read through a
		// LongDAO, so no full profiles are built.
		return selectListWhere(new BaseJdbcDAO.LongDAO(this), "SELECT id FROM user_profiles p ", where, new Object[] {});
	}

	@Override
	public List<UserDTO> findDeleted() throws DAOException {
		// deleted is bound as a short: 1 here marks removed profiles and 0 in findActive marks the
		// rest.
		return findListWhere(" WHERE deleted=? ", new Object[]{ (short) 1 });
	}

	@Override
	public List<UserDTO> findActive() throws DAOException {
		return findListWhere(" WHERE deleted=? ", new Object[]{ (short) 0 });
	}

	@Override
	public List<UserDTO> findAllUsers(long classId) throws DAOException {
		// Lists only non-deleted members of the given class, found through their user_classes
		// rows.
		return findListWhere(" , user_classes u WHERE p.deleted = 0 AND u.userid=p.id AND u.classid=? ", new Object[]{ classId });
	}

	@Override
	public List<UserDTO> findUsersByRole(long classId, Long roleId) throws DAOException {
		return findListWhere(" , user_classes u WHERE p.deleted = 0 AND u.userid=p.id AND u.classid=? AND u.roleid=? ", new Object[]{ classId, roleId });
	}

	@Override
	public List<UserDTO> findUsersByRole(long classId, List<Long> roleIds) throws DAOException {
		// An empty role list returns an empty list without querying, which avoids an empty IN ().
		// The role ids are written into the SQL, so only classId is bound, and this variant does
		// not filter on deleted.
		return roleIds.isEmpty() ? new ArrayList<UserDTO>() :
			findListWhere(" , user_classes u WHERE u.userid=p.id AND u.classid=? AND u.roleid IN "
				+ createInCondition( roleIds.toArray() ), new Object[]{ classId });
	}
	
	@Override
	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds) throws DAOException {
		// Same as above but skips deleted profiles and sorts by given name and then surname.
		return roleIds.isEmpty() ? new ArrayList<UserDTO>() :
			findListWhere(" , user_classes u WHERE p.deleted=0 AND u.userid=p.id AND u.classid=? AND u.roleid IN "
				+ createInCondition( roleIds.toArray() ) + " ORDER BY p.givenname, p.sn ", new Object[]{ classId });
	}
	
	@Override
	public List<UserDTO> findActiveUsersByRole(long classId, List<Long> roleIds, UserFilter userFilter) throws DAOException {
		// Any filter other than a non-empty AnyAttributeStartsWithUserFilter is ignored, and the
		// unfiltered role query runs instead.
		if( userFilter.isEmpty() || !(userFilter instanceof AnyAttributeStartsWithUserFilter) ) {
			return findActiveUsersByRole(classId, roleIds);
		} else {
			if( roleIds.isEmpty() )
				return new ArrayList<UserDTO>();
			
			// The same like value is bound four times; both sides are lowercased, so the match
			// ignores case across surname, given name, uid and student id.
			String likeParam = userFilter.getSqlLikeValue();
			return findListWhere(" , user_classes u WHERE p.deleted=0 AND u.userid=p.id AND u.classid=? AND "
				+ "( lower(p.sn) like lower(?) OR lower(p.givenname) like lower(?) OR lower(p.uid) like lower(?) OR lower(p.student_id) like lower(?) )"
				+ "AND u.roleid IN " + createInCondition( roleIds.toArray() ), 
				new Object[]{ classId, likeParam, likeParam, likeParam, likeParam });
		}
	}

	@Override
	public List<UserDTO> getUsersWhoAttemptedAssignment(long externalAssignmentId, long classId) throws DAOException {
		// Lists users who have a row in external_testrecord for the given external assignment and
		// class.
		return findListWhere(", external_testrecord e WHERE e.userid=p.id AND e.externalassignmentid=? AND e.clasid=? ",
				new Object[] { externalAssignmentId, classId });
	}

	@Override
	public List<UserDTO> findUsersWithGrades(long classId) throws DAOException {
		// Returns non-deleted users with at least one fully graded test record in the class;
		// DISTINCT collapses users who have several such records.
		return selectListWhere(SELECT_DISTINCT_QUERY, 
				" ,testrecord t WHERE t.userid=p.id AND t.fullygraded=TRUE "
				+ "AND p.deleted=0 AND t.classid=? ",
				new Object[] { classId });
	}

	@Override
	public List<UserDTO> findUsersWithGrades(long classId, List<Long> roleIds) throws DAOException {
		return findUsersWithGrades(classId, null, roleIds);
	}
	
	@Override
	public List<UserDTO> findUsersWithGrades(long classId, Long[] asgnIds, List<Long> roleIds) throws DAOException {
		String assignmentsInCondition = "";
		String rolesInCondition = "";
		
		// A null or empty role list returns an empty list without querying. The assignment filter
		// is added only when asgnIds is non-empty, and the two-argument overload passes null, so
		// it covers all assignments.
		if(roleIds != null && ! roleIds.isEmpty() ) {
			rolesInCondition = " AND r.roleid IN " + createInCondition( roleIds.toArray() );
			
			if(asgnIds != null && asgnIds.length > 0)
				assignmentsInCondition = " AND t.assignmentid IN " + createInCondition( asgnIds );

			return selectListWhere(SELECT_DISTINCT_QUERY, 
				", user_classes r, testrecord t "
				+ "WHERE t.userid=p.id AND \tr.userid=p.id AND \tr.classid=t.classid AND \tp.deleted=0 AND "
				+ "\tt.fullygraded=TRUE AND \tt.classid=? "
				+ assignmentsInCondition + rolesInCondition,
				new Object[] { classId} );
		}
		return new ArrayList<>();		
	}

	@Override
	public List<UserDTO> findUsersWithGrades( long classId, Long[] asgnIds, List<Long> roleIds, 
											  UserFilter userFilter, Long start, Long end) throws DAOException {
		String assignmentsInCondition = "";
		String rolesInCondition= "";
		String filterCondition = "";
		String dateCondition= "";
		// The bound values must follow the order of placeholders in the final SQL: classId for
		// t.classid, then the four filter values, then the dates. The role and assignment IN lists
		// are written into the SQL and need no bound values.
		List<Object> conditions= new ArrayList<>(); conditions.add( classId );
		
		if(roleIds != null && ! roleIds.isEmpty() ) {
			rolesInCondition = " AND r.roleid IN " + createInCondition( roleIds.toArray() );
			
			if(asgnIds != null && asgnIds.length > 0)
				assignmentsInCondition = " AND t.assignmentid IN " + createInCondition( asgnIds );
			
			// userFilter is dereferenced here, so this overload expects a non-null filter whenever
			// roleIds is non-empty.
			if( ! userFilter.isEmpty() ) {
				String likeParam = userFilter.getSqlLikeValue();
				filterCondition = " AND (lower(p.sn) LIKE LOWER(?) OR LOWER(p.givenname) LIKE LOWER(?) OR LOWER(p.uid) LIKE LOWER(?) OR LOWER(student_id) LIKE LOWER(?))";
				// bound before the date parameters, matching their order in the query
				conditions.add( likeParam );
				conditions.add( likeParam );
				conditions.add( likeParam );
				conditions.add( likeParam );
			}
			
			// A bound of 0 means no limit: start is an inclusive lower bound and end an exclusive
			// upper bound on t.start, both in epoch milliseconds. For example start=1000 with
			// end=0 adds only " AND t.start >= ? " bound to Date(1000).
			boolean isDateSpecified = (start  != 0 || end  != 0);
			if (isDateSpecified) {
				if (start  != 0 ) {
					conditions.add(new Date(start));
					dateCondition +=" AND t.start >= ? ";
				}
				if( end  != 0 ) {
					conditions.add( new Date(end) );
					dateCondition +=" AND t.start < ? ";
				}
			}

			return selectListWhere(SELECT_DISTINCT_QUERY, 
				", user_classes r, testrecord t "
				+ "WHERE t.userid=p.id AND \tr.userid=p.id AND \tr.classid=t.classid AND \tp.deleted=0 AND "
				+ "\tt.fullygraded=TRUE AND \tt.classid=? "
				+ assignmentsInCondition + rolesInCondition + filterCondition + dateCondition,
				conditions.toArray() );
		}
		return new ArrayList<>();
	}

	@Override
	public List<UserDTO> findUsersWithGradesInAssignment(long asgnId, long classId) throws DAOException {
		// Unlike the other grade finders, this one matches active test records for one assignment
		// rather than fully graded ones.
		return selectListWhere(SELECT_DISTINCT_QUERY, 
				" , testrecord t WHERE t.userid = p.id AND p.deleted=0 AND t.active=TRUE AND t.assignmentid=? AND t.classid=? ", 
				new Object[] { asgnId, classId });
	}

	@Override
	public List<UserDTO> findByIds(Long[] ids) throws DAOException {
		// The ids are written into the IN list, so no parameters are bound.
		return findListWhere(" WHERE p.id IN " + createInCondition( ids ), new Object[0] );
	}

	@Override
	public int updateDeletedByIds(Long[] ids, Long deleted) throws DAOException {
		// Sets the same deleted value on every listed id and returns the int given back by update.
		return update("UPDATE user_profiles set deleted=? WHERE id IN " + createInCondition( ids ), new Object[] { deleted } );
	}

	@Override
	public List<UserDTO> findNonUniqueProfiles(String uid, String studentId, String email) throws DAOException {
		// Finds other profiles, those with a different uid, that already use the given student id
		// or email.
		return findListWhere(" WHERE uid != ? AND (student_id=? OR email=?) ", new Object[]{ uid, studentId, email }
		);
	}

	@Override
	public UserDTO findByLoginField(String fieldName, String login) throws DAOException {
		// The column name goes through toUserColumn before being joined into the SQL, so only
		// columns from SELECT_FIELD_LIST can be used; the login value itself is bound.
		return (UserDTO) findOneWhere(" WHERE " + toUserColumn(fieldName) + "=? ", new Object[] { login });
	}

	@Override
	public boolean isProfileExist(String fieldName, String login) throws DAOException {
		// Selects the constant 1 and treats any non-null result as a match.
		if (selectOneWhere(new BaseJdbcDAO.IntegerDAO(this), "SELECT 1 FROM user_profiles WHERE " + toUserColumn(fieldName) + " = ? ", "", new Object[] { login }) != null)
			return true;
		return false;
	}

	/**
	 * Splits SELECT_FIELD_LIST on commas, trims each entry and removes the "p." prefix. A name
	 * matches either the bare or the prefixed form, ignoring case, and the bare column is
	 * returned. For example " P.Email " trims to "P.Email", matches "p.email" and gives "email". A
	 * null or unknown name throws DAOException wrapping IllegalArgumentException.
	 */
	private static String toUserColumn(String fieldName) throws DAOException {
		if (fieldName != null) {
			String name = fieldName.trim();
			for (String field : SELECT_FIELD_LIST.split(",")) {
				String qualified = field.trim();
				String column = qualified.substring(qualified.indexOf('.') + 1);
				if (column.equalsIgnoreCase(name) || qualified.equalsIgnoreCase(name))
					return column;
			}
		}
		throw new DAOException(new IllegalArgumentException("Unknown user profile field: " + fieldName));
	}
	
	@Override
	public boolean isProfileExist(long id) throws DAOException {		
		if (selectOneWhere(new BaseJdbcDAO.IntegerDAO(this), "SELECT 1 FROM user_profiles WHERE id=?", "", new Object[] { id }) != null )
			return true;
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<String> findUidsByIdsInClass(Long[] userIds, long classId) throws DAOException {
		// Returns uids only for those ids that belong to the given class; the ids are written into
		// the SQL and classId is bound.
		return selectListWhere(new BaseJdbcDAO.StringDAO(this), "SELECT p.uid FROM user_profiles p, user_classes u WHERE "
				+ "u.userid=p.id AND u.classid=? AND p.id IN " + createInCondition( userIds ), 
				"", new Object[] { classId});
	}
	
		/**
		 * Adds a link row with the database's NOW() as its creation time and returns the int from
		 * insert.
		 */
		public int addQuestionToUser(long questionId, long UserId, long createdBy ) throws DAOException {
			String query = "INSERT INTO question_user (questionid, userid, created, createdby ) VALUES (?, ?, NOW(), ?)";
			return insert( query, new Object[]{questionId, UserId, createdBy}); 
	}
	
	/**
	 * Same pattern as addQuestionToUser, but for a question group.
	 */
	public int addQuestionGroupToUser(long groupId, long UserId, long createdBy ) throws DAOException {
		String query = "INSERT INTO question_group_user (questiongroupid, userid, created, createdby ) VALUES (?, ?, NOW(), ?)";
		return insert( query, new Object[]{groupId, UserId, createdBy}); 
	}
	
	public void removeQuestionGroupFromUser(long groupId, long UserId) throws DAOException {
		String query = "DELETE FROM question_group_user WHERE questiongroupid =? AND userid = ?";
		// Removes the link row for this group and user.
		delete( query, new Object[]{groupId, UserId}); 
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<UserDTO> findAllInstructors() throws DAOException {
		// A user who is the instructor of several classes joins once per class, so DISTINCT
		// returns each instructor once.
		return selectListWhere(SELECT_DISTINCT_QUERY + " INNER JOIN classes c ON p.id = c.instructorid ", 
				"", new Object[]{});
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<UserDTO> findAllAdministrators() throws DAOException {
			// Administrators are the users whose system role has roletype 0.
			return selectListWhere(SELECT_DISTINCT_QUERY 
					+ " INNER JOIN roleprivileges rp ON p.systemroleid = rp.id WHERE rp.roletype=0 ", "", new Object[]{});
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserDTO> findBySystemRole(long roleid) throws DAOException {
		// Joins roleprivileges, so a roleid with no row there returns no users even if profiles
		// carry it.
		return selectListWhere(SELECT_DISTINCT_QUERY 
				+ " , roleprivileges rp WHERE p.systemroleid = rp.id AND rp.id= ?", "", new Object[]{roleid});
	}
	
	@Override
	public String getSessionIdById(long id) throws DAOException {
		// Reads only the sessionid column of the row with this id.
		return (String) selectOneWhere(new BaseJdbcDAO.StringDAO(this), "SELECT sessionid FROM user_profiles ", " WHERE id=? ", new Object[] { id });
	}

	@Override
	public void resetSessionId(String sessionId) throws DAOException {
		// Clears both session columns on every row holding this session id, which logs that
		// session out of its class as well.
		update("UPDATE user_profiles SET sessionid=null, sessionclassid=null WHERE sessionid=?", new Object[]{sessionId});
		
	}

	@Override
	public void setSessionId(long userId, String sessionId) throws DAOException {
		// Only sessionid is written; the class is set separately through setSessionClassId.
		update("UPDATE user_profiles SET sessionid=? WHERE id=?", new Object[]{sessionId, userId});
	}

	@Override
	public boolean isActive(long id) throws DAOException {
		// A user counts as active exactly when the sessionid column is non-null.
		String sessionId = (String)selectOneWhere(new BaseJdbcDAO.StringDAO(this), "SELECT sessionid FROM user_profiles ", " WHERE id=?", new Object[] {id} );
		if ( sessionId != null) {
			return true;
		}
		return false;
	}

	@Override
	public int getActiveCount() throws DAOException {
		// Counts the rows with a non-null sessionid, the same rows getLoggedInUsers returns.
		return getCount("user_profiles", " WHERE sessionid IS NOT NULL", new Object[] {} );
	}

	@Override
	public List<UserDTO> getLoggedInUsers() throws DAOException {
		return findListWhere(" WHERE sessionid IS NOT NULL", new Object[] {});
	}
	
	@Override
	public List<UserDTO> getLoggedInUsers(long classId) throws DAOException {
		// Restricts the logged-in users to those whose session class matches the given class.
		return findListWhere(" WHERE sessionid IS NOT NULL AND sessionclassid=? ", new Object[] {classId} );
	}

	@Override
	public UserDTO getSessionIdByAuthorUid(UUID authorUid) throws DAOException {
		// Returns the whole profile whose author column equals the given UUID, not just a session
		// id.
		return (UserDTO) findOneWhere(" WHERE author=? ", new Object[] { authorUid} );
	}

	@Override
	public void setSessionClassId(long userId, long classId) throws DAOException {
		// Sets the session class on its own, leaving sessionid unchanged.
		update("UPDATE user_profiles SET sessionclassid=? WHERE id=?", new Object[] {classId, userId});
	}
	
}
