/*
 * Builds SQL text for gradebook reports and runs each query through the inherited selectListWhere,
 * getCount or getDouble helpers, returning rows as Object arrays, a count or a single average.
 * Each public method picks a SELECT column list from the constants, then a private builder adds
 * the FROM and WHERE clauses for a family of reports (class, assignment, question group, adaptive,
 * student, question detail). The builders then add shared filters for role membership, dates, user
 * search and custom user fields, and the calling method adds GROUP BY and ORDER BY. One ArrayList
 * of condition values is threaded through every helper while the SQL grows, so values are added in
 * the same order as their fragments appear in the text, and that list is handed to the query at
 * the end.
 */
package com.tallezo.velrenor.gbk.persistence.dao.jdbc;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.gbk.clause.ClauseBean;
import com.tallezo.velrenor.gbk.persistence.dao.GbkDAO;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil;
import com.tallezo.velrenor.persistence.dao.jdbc.base.BaseJdbcDAO;

import java.util.ArrayList;
import java.util.List;

public class GbkDAOJdbc extends BaseJdbcDAO implements GbkDAO
{
	/**
	 * The seven user_profiles columns that most SELECT lists below also spell out inline, always
	 * in this order: id, given name, mi, sn, uid, email, student id.
	 */
	private final static String USER_PROFILE = " u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id ";

	/**
	 * Seventeen columns, matching ObjectArrayDAO(this,17) in getClassGrades: five test record
	 * fields, the seven user columns, assignment id and name, test record id, then class id and
	 * name.
	 */
	private final static String SELECT_CLASS_GRADES = 
		"SELECT t.score, t.start, t.active, t.duration, t.externaldata, u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , a.id, a.name, t.id, c.cid, c.name ";
	/**
	 * Fourteen columns, matching ObjectArrayDAO(this,14) in getAverageClassGrades. The constant 0
	 * fills the slot between the assignment name and the class id, and count(*) is the number of
	 * attempts averaged in each group.
	 */
	private final static String SELECT_AVERAGE_CLASS_GRADES = 
		"SELECT avg(t.score), u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , a.id, a.name, 0, c.cid, c.name, count(*) ";
	
	/**
	 * Eighteen columns, matching ObjectArrayDAO(this,18). Once grouped per attempt and question
	 * group, the second column is the weighted grade sum: two items graded 1 and 0.5 with
	 * weightings 2 and 4 give 1*2 + 0.5*4 = 4, and the fourth column gives 2 + 4 = 6.
	 */
	private final static String SELECT_ASSIGNMENT_GRADES=
		"SELECT asi.questiongroup, sum(asi.grade*asi.weighting), count(t.id), sum(asi.weighting), t.id, t.score, t.start, t.active, t.duration,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  , c.cid, c.name";
	/**
	 * Eleven columns, matching ObjectArrayDAO(this,11) in getAverageAssignmentGrades: question
	 * group, the average weighted item grade, the seven user columns, class id and name.
	 */
	private final static String SELECT_AVERAGE_ASSIGNMENT_GRADES=
		"SELECT asi.questiongroup, avg(asi.grade*asi.weighting),  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  , c.cid, c.name";
	
	/**
	 * One row per answer sheet item, 18 columns: question, group, ref, weighted grade, weighting,
	 * four test record fields, seven user columns, class id and name.
	 */
	public final static String SELECT_QGROUP_GRADES=
		"select asi.question, asi.questiongroup, asi.questionref, asi.grade*asi.weighting, asi.weighting, t.id, t.start, t.active, t.duration,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  , c.cid, c.name";
	/**
	 * Thirteen columns. Multiplying by 1.0 turns the weighting into a decimal before it is
	 * averaged.
	 */
	public final static String  SELECT_AVERAGE_QGROUP_GRADES=
		"select asi.questiongroup, asi.questionref, avg(asi.grade*asi.weighting), avg(asi.weighting*1.0),  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  , c.cid, c.name";

	/**
	 * Eighteen columns for per-attempt student rows: seven test record fields, assignment id and
	 * name, the seven user columns, class id and name.
	 */
	public final static String SELECT_STUDENT_GRADES =
		"select t.id, t.score, t.start, t.duration, t.active, t.fullygraded, t.remoteaddress, a.id, a.name,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name";
	/**
	 * Fourteen columns, matching ObjectArrayDAO(this,14) in getAverageStudentGrades, whose GROUP
	 * BY lists every non-aggregated column here.
	 */
	public final static String SELECT_AVERAGE_STUDENT_GRADES =
		"select avg(t.score), a.id, a.name, t.active, t.fullyGraded,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name";			
	
	/**
	 * Twenty-three columns, matching ObjectArrayDAO(this,23): nine answer sheet item fields, four
	 * test record fields, class id and name, the seven user columns, and the assignment id last.
	 */
	private final static String SELECT_QUESTION_DETAILS =
		"SELECT i.question, i.testrecordid, i.questionindex, i.grade, i.weighting, i.searchableresponsestring, i.serializedresponse, i.serializedversion, i.comment, t.start, t.duration, t.active, t.score, c.cid, c.name,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id ,a.id";			

	/**
	 * Nine columns, matching ObjectArrayDAO(this,9) in getStudentReport. The three sums are
	 * totalled per test record and question group by that method's GROUP BY.
	 */
	public final static String SELECT_STUDENT_REPORT=
		"select a.name, a.id, aqg.name, aqg.id, asi.testrecordid, asi.questiongroup, sum(asi.grade), sum(asi.weighting), sum(aqg.weighting) ";
	/**
	 * Eight columns, matching ObjectArrayDAO(this,8) in getQuestionStatistics.
	 */
	private final static String SELECT_ASSIGNMENT_QUESTION_STATISTICS=
		"SELECT u.id, a.id, t.id, t.score, t.start, i.questiongroup, i.questionref, i.grade ";
	/**
	 * The eight statistics columns plus the searchable response and the question type, matching
	 * ObjectArrayDAO(this,10).
	 */
	private final static String SELECT_ASSIGNMENT_QUESTION_STATISTIC_RESPONSES=
		"SELECT u.id, a.id, t.id, t.score, t.start, i.questiongroup, i.questionref, i.grade, i.searchableresponsestring, i.questiontype ";

	/**
	 * Twenty-one columns for adaptive assignments. Each item's grade is weighted by its
	 * branchweight rather than its weighting, and its branch and difficulty come back with it.
	 */
	public final static String SELECT_ADAPTIVE_ASGN_GRADES = 
		"select asi.question, asi.questiongroup, asi.questionref, asi.questionindex, asi.branch, asi.grade*asi.branchweight, asi.branchweight, asi.difficulty, t.id, t.start, t.active, t.duration,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  , c.cid, c.name";

	/**
	 * Ties users to classes through user_classes and leaves out deleted users. getUsersInClass
	 * builds its own text and uses the role EXISTS subquery instead.
	 */
	public final static String SELECT_USERS_IN_CLASS = 
		"select  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  ,c.cid, c.name from user_profiles u, user_classes uc, classes c where uc.userid=u.id and uc.classid=c.cid and u.deleted=0 ";


	/**
	 * Nineteen columns shared in layout with the rubric variant so the two can be joined by UNION.
	 * The assignment id and the external test record id come back negated, so assignment 7 is
	 * returned as -7. Both columns 7 and 8 hold the assignment's own total points.
	 */
	public final static String SELECT_EXTERNAL_GRADES =
		"SELECT -ea.id, et.score, et.passingscore, et.date, ea.name, ea.weighting, ea.totalpoints, ea.totalpoints,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name, -et.id, ea.rubricId ";

	/**
	 * Same column layout as the non-rubric list. Column 7 takes the total from r2, the latest
	 * revision of the rubric, and column 8 the total from r1, the revision the record points at.
	 * The rubric id comes from the test record, not the assignment.
	 */
	public final static String SELECT_EXTERNAL_GRADES_RUBRIC =
		"SELECT -ea.id, et.score, et.passingscore, et.date, ea.name, ea.weighting, r2.totalpoints, r1.totalpoints,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name, -et.id, et.rubricId ";

/**
 * Returns external grades for the listed external assignments and classes as a UNION of two
 * branches: plain assignments with no rubric, and rubric-graded ones. Each branch carries its own
 * copy of every filter, so the date, user and custom field values are added to conditions twice,
 * once per branch, in text order.
 */
@Override
public List<Object[]> getExternalGrades(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	
	// non rubric grade 
	queryString.append("(")
	.append(SELECT_EXTERNAL_GRADES)
	.append(" FROM external_testrecord et, external_assignment ea, user_profiles u, classes c ")
	.append(" WHERE u.id=et.userid AND ea.classid = c.cid AND ea.id=et.externalassignmentid AND et.score >= 0 AND ea.rubricid IS NULL ")
	.append(" AND ea.id IN ").append(createInCondition(clauseBean.getExternalIds()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND c.cid IN ").append(createInCondition(clauseBean.getClassids()));
	processDates("et.date", queryString, clauseBean, conditions);
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	
	queryString.append(" ) UNION ( ");
	
	// rubric grade
	queryString
	.append(SELECT_EXTERNAL_GRADES_RUBRIC)
	.append(" FROM external_testrecord et, external_assignment ea, user_profiles u, classes c, rubric r1, rubric r2 ")
	.append(" WHERE u.id=et.userid AND ea.classid = c.cid AND et.userid = u.id AND ea.id=et.externalassignmentid AND et.score >= 0 AND ea.rubricid IS NOT NULL AND et.rubricid=r1.id AND r1.uid=r2.uid AND r2.latestrevision IS NULL ")
	.append(" AND ea.id IN ").append(createInCondition(clauseBean.getExternalIds()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND c.cid IN ").append(createInCondition(clauseBean.getClassids()));
	processDates("et.date", queryString, clauseBean, conditions);
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	
	// ORDER BY 2 sorts the combined result by its second column, the score, in ascending order.
	queryString.append(" ) ORDER BY 2 ");
	
	return selectListWhere(new ObjectArrayDAO(this, 19), queryString.toString(), "", conditions.toArray());
}

/**
 * Like getExternalGrades, but the external assignment filter is only added when ids are given, so
 * an empty id array returns every external assignment in the chosen classes. The user search
 * matches the uid exactly instead of by prefix.
 */
@Override
public List<Object[]> getStudentExternalGrades(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	
	// non rubric grade (external assignment)
	queryString.append("(")
	.append(SELECT_EXTERNAL_GRADES)
	.append(" FROM external_testrecord et, external_assignment ea, user_profiles u, classes c ")
	.append(" WHERE u.id=et.userid AND ea.classid = c.cid AND ea.id=et.externalassignmentid AND et.score >= 0 AND ea.rubricid IS NULL ");
	// An empty array skips the IN clause altogether instead of passing an empty list to
	// createInCondition.
	if (clauseBean.getExternalIds().length > 0)
	{
		queryString.append(" AND ea.id IN ").append(createInCondition(clauseBean.getExternalIds()));
	}
	queryString.append(buildRoleCondition(clauseBean, conditions));
	queryString.append(" AND c.cid IN ").append(createInCondition(clauseBean.getClassids()));
	processDates("et.date", queryString, clauseBean, conditions);
	processStudentUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	
	queryString.append(" ) UNION ( ");

	// rubric grade (external assignment)
	queryString
	.append(SELECT_EXTERNAL_GRADES_RUBRIC)
	.append(" FROM external_testrecord et, external_assignment ea, user_profiles u, classes c, rubric r1, rubric r2 ")
	.append(" WHERE u.id=et.userid AND ea.classid = c.cid AND et.userid = u.id AND ea.id=et.externalassignmentid AND et.score >= 0 AND ea.rubricid IS NOT NULL AND et.rubricid=r1.id AND r1.uid=r2.uid AND r2.latestrevision IS NULL ");
	// This second check repeats the one above so that both UNION branches carry the same filters.
	if(clauseBean.getExternalIds().length > 0)
	{
		queryString.append(" AND ea.id IN ").append(createInCondition(clauseBean.getExternalIds()));
	}
	queryString.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND c.cid IN ").append(createInCondition(clauseBean.getClassids()));
	processDates("et.date", queryString, clauseBean, conditions);
	processStudentUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	
	queryString.append(" ) ORDER BY 2 ");

	return selectListWhere(new ObjectArrayDAO(this, 19), queryString.toString(), "", conditions.toArray());
}

/**
 * Adds an EXISTS subquery over user_field_value that is tied to the outer alias u, so callers must
 * name their user table u. The value is prefix-matched: "Ch" becomes the LIKE pattern "Ch%". A
 * field id of zero or below matches the value in any field. Nothing is added when
 * isUserFieldFilter is false.
 */
private void processCustomUserFields(ClauseBean clauseBean, ArrayList<Object> conditions, StringBuffer queryString) {
	if (isUserFieldFilter(clauseBean))
	{
		queryString.append(" AND EXISTS (SELECT 1 FROM user_field_value ufv WHERE ufv.user_id = u.id ");
		// The value is added to conditions here, before the field id, which keeps the list in the
		// same order as the SQL text.
		queryString.append(addAndLike ("ufv.value", clauseBean.getUserFieldValue() + "%", conditions));
		if (clauseBean.getUserFieldId() > 0)
		{
			queryString.append(addAndEq("ufv.field", clauseBean.getUserFieldId(), conditions));
		}
		queryString.append(" ) ");
	}
}

	/**
	 * True only when the custom field value is non-null and non-empty. The field id alone never
	 * turns the filter on.
	 */
	private boolean isUserFieldFilter(ClauseBean clauseBean) {
		if (   clauseBean.getUserFieldValue() != null
			&& clauseBean.getUserFieldValue().length() > 0)
		{
			return true;
		}
		
		return false;
	}

/**
 * Pairs each non-deleted user with each chosen class and keeps only the pairs that pass the role
 * condition, so class membership comes solely from the user_classes EXISTS check. With userList 2
 * the result is every pair where the user holds none of the listed roles, undropped, in that
 * class. Rows are ordered by user and then class; each row has nine columns.
 */
@Override
public List<Object[]> getUsersInClass(ClauseBean clauseBean)throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append("SELECT  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id  ,c.cid, c.name from user_profiles u, classes c ");
	queryString.append("WHERE u.deleted=0 ")
		.append(buildRoleCondition(clauseBean, conditions))
		.append(" AND c.cid IN ").append(createInCondition(clauseBean.getClassids()));
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	queryString.append(" order by u.id, c.cid");
	return selectListWhere(new ObjectArrayDAO(this,9),queryString.toString(),"",conditions.toArray());
}


	

/**
 * Shared FROM and WHERE clause for the class-level grade reports, one row per test record.
 * Arguments of the chained append run left to right, so the active and fully-graded values go into
 * conditions before any date or user values. buildRoleCondition needs the aliases u and c defined
 * here.
 */
private String buildClassQuery(String select,ClauseBean clauseBean,ArrayList<Object> conditions)
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(select);
	queryString.append(" FROM testrecord t, user_profiles u, assignment a, classes c ");
	queryString.append(" WHERE t.userid=u.id AND t.assignmentid=a.id AND c.cid=t.classid ");
	queryString.append(" AND u.deleted=0 ");
	
	queryString.append(addAndEq("t.active",clauseBean.getActive(),conditions))
		.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
		.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()))
		.append(buildRoleCondition(clauseBean, conditions))
		.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	processDates("t.start",queryString, clauseBean,conditions);
	// isUserExactMatch chooses between an exact uid match and a prefix match on uid, surname,
	// given name and student id.
	if(clauseBean.isUserExactMatch())
		processStudentUserField("u", queryString, clauseBean, conditions);
	else
		processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	return queryString.toString();
}

@Override
public List<Object[]> getClassGrades(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildClassQuery(SELECT_CLASS_GRADES, clauseBean, conditions));
	// Values 2 and 5 put the newest attempt first within each user, class and assignment, and 3
	// and 6 the oldest. Any other value puts the highest score first, with the newest attempt
	// breaking ties.
	switch (resultType)
	{
	// latest attempt first
	case 2:
	case 5:
		queryString.append(" order by u.id asc, t.classid asc, a.id asc, t.start desc");
		break;
	// earliest attempt first
	case 3:
	case 6:
		queryString.append(" order by u.id asc, t.classid asc, a.id asc, t.start asc");
		break;
	default:
		queryString.append(" order by u.id asc, c.cid asc, a.id asc, t.score desc, t.start desc");
	}
	return selectListWhere(new ObjectArrayDAO(this,17), queryString.toString(), "", conditions.toArray());
}
@Override
public List<Object[]> getAverageClassGrades(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	// The GROUP BY after the builder collapses every attempt of a user on an assignment in a class
	// into one row holding the average score and the attempt count.
	queryString.append(buildClassQuery(SELECT_AVERAGE_CLASS_GRADES, clauseBean, conditions));
	queryString.append(" group by  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , a.id, a.name, c.cid, c.name ");
    queryString.append(" order by u.id asc, c.cid asc, a.id asc");
	return selectListWhere(new ObjectArrayDAO(this,14), queryString.toString(), "", conditions.toArray());
}

/**
 * Shared clause for the per-question-group reports. It joins answersheetitem to its test record
 * and applies the same filters as buildClassQuery, always with prefix user matching.
 */
private String buildAssignmentQuery(String select,ClauseBean clauseBean,ArrayList<Object> conditions)
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(select);
	queryString.append(" FROM answersheetitem asi, testrecord t, user_profiles u, assignment a, classes c ");
	queryString.append(" WHERE asi.testrecordid=t.id AND t.userid=u.id AND t.assignmentid=a.id AND c.cid=t.classid ");
	queryString.append(" AND u.deleted=0 ");
	queryString.append(addAndEq("t.active",clauseBean.getActive(),conditions))
	.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
	.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	processDates("t.start",queryString, clauseBean,conditions);
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);	
	return queryString.toString();
}

@Override
public List<Object[]> getAssignmentGrades(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildAssignmentQuery(SELECT_ASSIGNMENT_GRADES, clauseBean, conditions));
	// Grouping by question group and by the test record columns yields one row per attempt per
	// question group. count(t.id) is therefore the number of items in that group on that attempt.
	queryString
		.append(" group by asi.questiongroup,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , t.id, t.score, t.start, t.active, t.duration, c.cid, c.name ");
    // t.id follows the start or score key so that all question group rows of one attempt stay
    // together, ordered by group.
    switch (resultType)
    {
    case 2:
    case 5:
    	queryString.append(" order by u.id, c.cid, t.start desc, t.id, asi.questiongroup asc");
    	break;
    case 3:
    case 6:
    	queryString.append(" order by u.id, c.cid, t.start asc, t.id, asi.questiongroup asc");
    	break;
    default:
    	queryString.append(" order by u.id, c.cid, t.score desc, t.start desc, t.id, asi.questiongroup asc");
    }
    return selectListWhere(new ObjectArrayDAO(this,18), queryString.toString(), "", conditions.toArray());
}

@Override
public List<Object[]> getAverageAssignmentGrades(ClauseBean clauseBean) throws DAOException
{

	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildAssignmentQuery(SELECT_AVERAGE_ASSIGNMENT_GRADES, clauseBean, conditions));
	// Without t.id in the grouping, the average runs over every item of every matching attempt in
	// a question group.
	queryString.append(" group by asi.questiongroup,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name ");
	queryString.append(" order by u.id, c.cid, asi.questiongroup asc ");
	return selectListWhere(new ObjectArrayDAO(this,11), queryString.toString(), "", conditions.toArray());
}

/**
 * Per-item clause for question group reports. A negative quGroup is passed to addAndEq as null, so
 * no group number is supplied.
 */
private String buildQGroupQuery(String select,ClauseBean clauseBean,ArrayList<Object> conditions)
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(select)
	.append(" FROM assignment a, answersheetitem asi, testrecord t, user_profiles u, classes c ")
	.append(" WHERE t.assignmentid=a.id AND asi.testrecordid=t.id AND t.userid=u.id AND c.cid=t.classid")
	.append(" AND u.deleted=0 ")
	.append(addAndEq ("asi.questiongroup", clauseBean.getQuGroup() < 0 ? null : clauseBean.getQuGroup(), conditions))
	.append(addAndEq ("t.active", clauseBean.getActive(), conditions))
	.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
	.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()))
	.append(buildRoleCondition(clauseBean, conditions));
	processDates("t.start",queryString, clauseBean,conditions);
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);	
	return queryString.toString();
}

@Override
public List<Object[]> getQGroupGrades(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildQGroupQuery(SELECT_QGROUP_GRADES, clauseBean, conditions));
	// Same result type mapping as getClassGrades. The default sorts by t.score, a column the
	// SELECT list does not return.
	switch (resultType)
	{
		case 2:
		case 5:
	    	queryString.append("  order by u.id, c.cid asc, t.start desc, t.id, asi.questionGroup asc");
	    	break;
	    case 3:
	    case 6:
	    	queryString.append("  order by u.id, c.cid asc, t.start asc, t.id, asi.questionGroup asc");
	    	break;
	    default:
	    	queryString.append("  order by u.id, c.cid asc, t.score desc, t.id, asi.questionGroup asc");
	}
	return selectListWhere(new ObjectArrayDAO(this,18), queryString.toString(), "", conditions.toArray());
}

@Override
public List<Object[]> getAverageQGroupGrades(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildQGroupQuery(SELECT_AVERAGE_QGROUP_GRADES, clauseBean, conditions));
	// One row per question group and question ref for each user and class, averaging the weighted
	// grade and the weighting over all matching attempts.
	queryString.append("group by asi.questiongroup, asi.questionref,  u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id , c.cid, c.name");
	queryString.append(" order by u.id asc, c.cid asc, asi.questionGroup asc, asi.questionRef asc ");
	return selectListWhere(new ObjectArrayDAO(this,13), queryString.toString(), "", conditions.toArray());
}

/**
 * Returns an AND EXISTS, or with userList 2 an AND NOT EXISTS, subquery that matches an undropped
 * user_classes row linking u to c with one of the requested roles. The subquery refers to the
 * outer aliases u and c, so every caller's FROM clause must define both. It adds nothing to
 * conditions.
 */
private String buildRoleCondition(ClauseBean clauseBean, ArrayList<Object> conditions)
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(" AND ");
	// user list 2 selects the users that do not hold the given roles
	if (clauseBean.getUserList() == 2)
	{
		queryString.append(" NOT ");
	}
	
	queryString
	.append(" EXISTS (SELECT 1 FROM user_classes uc WHERE uc.userid=u.id AND uc.classid=c.cid ")
	.append(" AND uc.dropped=").append(false).append(" AND uc.roleid IN ").append(createInCondition(clauseBean.getRoles()))		
	.append(") ");
	return queryString.toString();
}

/**
 * Builds the same joins and filters as buildQGroupQuery, except that it has no question group
 * filter.
 */
private String buildAdaptiveAssignmentQuery(String select,ClauseBean clauseBean,ArrayList<Object> conditions)
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(select);
	queryString.append(" FROM assignment a, answersheetitem asi, testrecord t, user_profiles u, classes c ");
	queryString.append(" WHERE t.assignmentid=a.id AND asi.testrecordid=t.id AND t.userid=u.id AND c.cid=t.classid");
	queryString.append(" AND u.deleted=0 ");
	queryString.append(addAndEq("t.active",clauseBean.getActive(),conditions))
	.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
	.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()))
	.append(buildRoleCondition(clauseBean, conditions));
	processDates("t.start",queryString,clauseBean,conditions);
	processUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	return queryString.toString();
}

@Override
public List<Object[]> getAdaptiveAssignmentGrades(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildAdaptiveAssignmentQuery(SELECT_ADAPTIVE_ASGN_GRADES, clauseBean, conditions));
	// Items in each attempt are ordered by questionindex, the order in which they appear in the
	// adaptive test.
	switch (resultType)
	{
		case 2:
		case 5:
	    	queryString.append("  order by u.id, c.cid asc, t.start desc, t.id, asi.questionindex asc");
	    	break;
	    case 3:
	    case 6:
	    	queryString.append("  order by u.id, c.cid asc, t.start asc, t.id, asi.questionindex asc");
	    	break;
	    default:
	    	queryString.append("  order by u.id, c.cid asc, t.score desc, t.id, asi.questionindex asc");
	}
	return selectListWhere(new ObjectArrayDAO(this,21), queryString.toString(), "", conditions.toArray());
}

/**
 * Student-facing base query. Unlike the class builders it applies no role condition and matches
 * the uid exactly, and the assignment filter is only added for a non-empty id array. With no
 * assignment ids it covers every assignment in the chosen classes.
 */
public String buildStudentQuery(String query,ClauseBean clauseBean,ArrayList<Object> conditions) throws DAOException
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(query);
	queryString.append(" FROM testrecord t, user_profiles u, assignment a, classes c ");
	queryString.append(" WHERE t.userid=u.id AND t.assignmentid=a.id AND t.classid=c.cid ");
	queryString.append(" AND u.deleted=0 ");
	queryString.append(addAndEq("t.active",clauseBean.getActive(),conditions));
	queryString.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions));
	queryString.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()));
	if ( clauseBean.getAssignmentids().length > 0) {
		queryString.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	}
	processDates("t.start",queryString, clauseBean, conditions);
	processStudentUserField("u", queryString, clauseBean, conditions);
	processCustomUserFields(clauseBean, conditions, queryString);
	return queryString.toString();
}

@Override
public List<Object[]> getAverageStudentGrades(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildStudentQuery(SELECT_AVERAGE_STUDENT_GRADES, clauseBean, conditions));
	// The grouping keeps active and fully-graded separate, so active and inactive attempts on one
	// assignment are averaged into different rows.
	queryString.append(" group by a.id, a.name, t.active, t.fullygraded, u.id, u.givenname, u.mi, u.sn, u.uid, u.email, u.student_id, c.cid, c.name");
	return selectListWhere(new ObjectArrayDAO(this,14), queryString.toString(), "", conditions.toArray());
}

@Override
public List<Object[]> getStudentGrades(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildStudentQuery(SELECT_STUDENT_GRADES, clauseBean, conditions));
    // Rows are ordered by assignment and class, not by user, so the attempts of each assignment
    // are grouped together. The result type mapping is the same as in the other reports.
    switch (resultType)
    {
    case 2:
    case 5:
    	queryString.append(" order by a.id, c.cid, t.start desc ");
    	break;
    case 3:
    case 6:
    	queryString.append(" order by a.id, c.cid, t.start asc ");	
    	break;
    default:
	   	queryString.append(" order by a.id, c.cid, t.score desc, t.start desc ");
    }
	return selectListWhere(new ObjectArrayDAO(this,18), queryString.toString(), "", conditions.toArray());
}

/**
 * Per-item detail clause. Besides the usual filters it can narrow to one question ref and one
 * question group; a negative value for either is passed to addAndEq as null. The custom user field
 * filter is added after those two, so its values follow theirs in conditions.
 */
private String buildQuestionDetails(String query,ClauseBean clauseBean,ArrayList<Object> conditions) throws DAOException
{
	StringBuffer queryString = new StringBuffer();
	queryString.append(query)
	.append(" FROM assignment a, testrecord t, answersheetitem i, user_profiles u, classes c ")
	.append(" WHERE i.testrecordid=t.id AND t.assignmentid=a.id AND t.userid=u.id  AND c.cid=t.classid")
	.append(" AND u.deleted=0 ")
	.append(addAndEq( "t.active",clauseBean.getActive(),conditions))
	.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
	.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	processDates("t.start",queryString,clauseBean,conditions);
	processUserField("u", queryString, clauseBean, conditions);
	queryString.append(addAndEq("i.questionref",clauseBean.getQuRef() < 0 ? null : clauseBean.getQuRef(), conditions));
    queryString.append(addAndEq("i.questiongroup",clauseBean.getQuGroup() < 0 ? null : clauseBean.getQuGroup(), conditions));
	processCustomUserFields(clauseBean, conditions, queryString);
    return queryString.toString();
}

@Override
public List<Object[]> getQuestionDetails(ClauseBean clauseBean, int resultType) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildQuestionDetails(SELECT_QUESTION_DETAILS, clauseBean, conditions));
    // Items are ordered by questionindex within each user and class, and attempts of the same item
    // then follow the result type mapping.
    switch (resultType)
    {
    case 2:
    case 5:
    	queryString.append(" ORDER BY u.id ASC, c.cid asc, questionindex asc, t.start DESC ");
    	break;
    case 3:
    case 6:
		queryString.append(" ORDER BY u.id ASC, c.cid asc, questionindex asc, t.start ASC ");
	   	break;
    default:
	  	queryString.append(" ORDER BY u.id ASC, c.cid asc, questionindex asc, t.score DESC, t.start desc ");
    }
	return selectListWhere(new ObjectArrayDAO(this,23), queryString.toString(), "", conditions.toArray());
}

/**
 * The inner query from buildStudentQuery chooses the test record ids, and the outer query totals
 * grades and weightings per test record and question group. Answer sheet items are joined to
 * assignment_question_group by matching the item's questiongroup to the group's order_id. Only the
 * inner query adds values to conditions.
 */
@Override
public List<Object[]> getStudentReport(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(SELECT_STUDENT_REPORT);
	queryString.append(" from answersheetitem asi, assignment_question_group aqg, testrecord t, assignment a ");
	queryString.append(" where asi.testrecordid=t.id and t.assignmentid=aqg.assignmentid and asi.questiongroup=aqg.order_id and a.id=t.assignmentid and asi.testrecordid in ( ");
	queryString.append(buildStudentQuery("select t.id", clauseBean, conditions));
	queryString.append(" order by a.id, t.score desc ");
	queryString.append(" ) group by asi.questiongroup, asi.testrecordid, aqg.name, aqg.id, a.name, a.id ");
	queryString.append(" order by testrecordid, questiongroup ");
	return selectListWhere(new ObjectArrayDAO(this,9), queryString.toString(), "", conditions.toArray());
}

@Override
public List<Object[]> getBestStudentReport(ClauseBean clauseBean) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(buildStudentQuery(SELECT_STUDENT_GRADES, clauseBean, conditions));
	queryString.append(" order by a.id, t.score desc ");
	return selectListWhere(new ObjectArrayDAO(this,9), queryString.toString(), "", conditions.toArray());
}
  
/**
 * Builds only the text from the table name onward and hands it to getCount. A null passed means no
 * pass or fail filter. True keeps scores at or above passingscore, false those below. External
 * records skip the active and fully-graded filters and instead keep only scores of zero or more.
 */
@Override
public Integer getStudentAssignmentCount(ClauseBean clauseBean, Boolean passed, boolean external) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(external ? "external_testrecord " : "testrecord ");
	queryString.append("t, user_profiles u where t.userid=u.id ");
	if (passed != null)
	{
		queryString.append(passed ? " and t.score >= t.passingscore " : " and t.score < t.passingscore ");
	}
	if (!external)		            
	{
		queryString.append(addAndEq("t.active",clauseBean.getActive(),conditions));	             
		queryString.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions));		
	}
	else
	{
		queryString.append(" and t.score >= 0.0 ");
	}
	processStudentUserField("u", queryString, clauseBean, conditions);
    queryString.append(" AND t.classid IN ").append(createInCondition(clauseBean.getClassids()));
	// The id filter uses the column that matches the record table, externalassignmentid or
	// assignmentid, and is skipped when the matching id array is empty.
	if ((external && clauseBean.getExternalIds().length > 0) || (!external && clauseBean.getAssignmentids().length > 0))
	{
		queryString.append(" AND t.");
		queryString.append(external ? "externalassignmentid" : "assignmentid");
	    queryString.append(" IN ").append(createInCondition(external ? clauseBean.getExternalIds() : clauseBean.getAssignmentids()));
	}
	
	return getCount(queryString.toString(), "", conditions.toArray());
}

/**
 * Returns each item's grade paired with its attempt's score for the given questions, across all
 * test records, with no class, user or date filter. conditions stays empty.
 */
@Override
public List<Object[]> getIndividualQuestionStatistics(Long[] questionids) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append("SELECT i.grade, t.score");
	queryString.append(" FROM testrecord t, answersheetitem i ");
	queryString.append(" WHERE i.testrecordid=t.id ");
	queryString.append("AND i.question IN").append(createInCondition(questionids));
	return selectListWhere(new ObjectArrayDAO(this, 2), queryString.toString(), "", conditions.toArray());
}

/**
 * Averages grade over every answer sheet item of the given questions with no other filter. The
 * result comes back through getDouble.
 */
@Override
public Double getIndividualQuestionAvg(Long[] questionids) throws DAOException
{
	StringBuffer queryString = new StringBuffer();
	queryString.append("select avg(grade) from answersheetitem where question IN").append(createInCondition(questionids));	
	return getDouble(queryString.toString());
}

/**
 * The sort text is appended straight after the fixed ORDER BY keys, so it must be empty or start
 * with a comma, as in ", t.score DESC". The class link t.classid = c.cid sits in the IN line
 * rather than in the first WHERE line.
 */
@Override
public List<Object[]> getQuestionStatistics(ClauseBean clauseBean, String sort) throws DAOException
{

	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(SELECT_ASSIGNMENT_QUESTION_STATISTICS)
	.append(" FROM assignment a, testrecord t, answersheetitem i, user_profiles u, classes c ")
	.append(" WHERE i.testrecordid=t.id AND t.assignmentid=a.id AND t.userid=u.id ")
	.append(" AND u.deleted=0 ")
	.append(addAndEq("t.active",clauseBean.getActive(),conditions))
	.append(addAndEq("t.fullygraded",clauseBean.getFullyGraded(),conditions))
	.append(" AND t.classid = c.cid AND c.cid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	processDates("t.start",queryString,clauseBean,conditions);
	processUserField("u", queryString, clauseBean, conditions);
	queryString.append(addAndEq("i.questionref",clauseBean.getQuRef() < 0 ? null : clauseBean.getQuRef(), conditions))
	.append(addAndEq("i.questiongroup",clauseBean.getQuGroup() < 0 ? null : clauseBean.getQuGroup(), conditions))
	.append(" ORDER BY a.id ASC, i.questiongroup ASC, i.questionref ASC, u.id ASC ")
	.append(sort);
	return selectListWhere(new ObjectArrayDAO(this, 8), queryString.toString(), "", conditions.toArray());
}

/**
 * Like getQuestionStatistics but with no fully-graded filter, and it keeps only items whose
 * questiontype contains the NON_PERMUTE or TRUE_FALSE marker from ItemStatisticsUtil. Those
 * markers are written into the SQL text rather than passed as values.
 */
@Override
public List<Object[]> getQuestionStatisticResponses(ClauseBean clauseBean, String sort) throws DAOException
{

	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();
	queryString.append(SELECT_ASSIGNMENT_QUESTION_STATISTIC_RESPONSES)
	.append(" FROM assignment a, testrecord t, answersheetitem i, user_profiles u, classes c ")
	.append(" WHERE i.testrecordid=t.id AND t.assignmentid=a.id AND t.userid=u.id  ")
	.append(" AND u.deleted=0 ")
	.append(addAndEq("t.active",clauseBean.getActive(),conditions))
	.append(" AND t.classid = c.cid AND c.cid IN ").append(createInCondition(clauseBean.getClassids()))
	.append(buildRoleCondition(clauseBean, conditions))
	.append(" AND a.id IN ").append(createInCondition(clauseBean.getAssignmentids()));
	processDates("t.start",queryString,clauseBean,conditions);	
	processUserField("u", queryString, clauseBean, conditions);
	queryString.append(" AND (i.questiontype LIKE '%").append(ItemStatisticsUtil.NON_PERMUTE).append("%'")
	.append(" OR i.questiontype LIKE '%").append(ItemStatisticsUtil.TRUE_FALSE).append("%')")
	.append(" ORDER BY a.id ASC, i.questiongroup ASC, i.questionref ASC, u.id ASC")
	.append(sort);
	return selectListWhere(new ObjectArrayDAO(this, 10), queryString.toString(), "", conditions.toArray());
}

/**
 * Counts the items graded 1 or more in one test record for each branch. Because branchweight is
 * also grouped, a branch whose items have two different weights yields two rows. A branch with 4
 * correct items of weight 1.5 gives count 4 and weighted total 6.0.
 */
@Override
public List<Object[]> getCorrectByBranch(long trId) throws DAOException
{
	ArrayList<Object> conditions = new ArrayList<Object>();
	StringBuffer queryString = new StringBuffer();	
	queryString.append(" select count(i.id), count(i.id)*i.branchweight, i.branch ");
	queryString.append(" FROM answersheetitem i ");
	queryString.append(" WHERE i.grade>=1");
	queryString.append(addAndEq("i.testrecordid", trId, conditions));
	queryString.append(" GROUP BY i.branchweight, i.branch ORDER BY i.branch");
	return selectListWhere(new ObjectArrayDAO(this, 3), queryString.toString(), "", conditions.toArray());
}

/**
 * Sums branchweight over every item of the test record, graded or not. The long id is written
 * straight into the text, so no condition list is needed.
 */
@Override
public Double getAdaptiveAssignmentTotal(long trId) throws DAOException
{
	StringBuffer queryString = new StringBuffer();	
	queryString.append(" select sum(i.branchweight) ");
	queryString.append(" FROM answersheetitem i ");
	queryString.append(" WHERE i.testrecordid=").append(trId);
	
	return getDouble(queryString.toString());
}

/**
 * Prefix search on the trimmed uid value across uid, surname, given name and student id, joined by
 * OR and wrapped in parentheses so the rest of the AND chain is not split. Each of the four
 * placeholders gets its own copy of the pattern, so "smi" adds "smi%" four times, in placeholder
 * order. A null or blank value adds nothing.
 */
private void processUserField(String alias, StringBuffer queryString, ClauseBean clauseBean, ArrayList<Object> conditions) {
	if (clauseBean.getUid() != null && clauseBean.getUid().trim().length() > 0 )
	{
		String search = clauseBean.getUid().trim();
		queryString.append(" AND ( ");
		queryString.append(alias).append(".uid LIKE ? OR ");
		conditions.add(search + "%");
		queryString.append(alias).append(".sn LIKE ? OR ");
		conditions.add(search + "%");
		queryString.append(alias).append(".givenname LIKE ? OR ");
		conditions.add(search + "%");
		queryString.append(alias).append(".student_id LIKE ?");
		conditions.add(search + "%");
		queryString.append(" ) ");
	}		
}

// exact match on the uid only
private void processStudentUserField(String alias, StringBuffer queryString, ClauseBean clauseBean, ArrayList<Object> conditions)
{
	// A blank value after trimming adds no condition, so the query then matches every user.
	if (clauseBean.getUid() != null && clauseBean.getUid().trim().length() > 0 )
	{
		String search = clauseBean.getUid().trim();
		queryString.append(" AND ");
		queryString.append(alias).append(".uid = ? ");
		conditions.add(search);
    }
}

/**
 * Each non-null bound adds its own condition on the given column, and the helpers receive
 * conditions so they can record the date values. A null start or end leaves that side of the range
 * open.
 */
private void processDates (String field, StringBuffer queryString,ClauseBean clauseBean, ArrayList<Object> conditions)
{
	if(clauseBean.getStartDate()!=null && clauseBean.getEndDate()!=null)
	{	
		queryString.append(addAndBetween(field,clauseBean.getStartDate(),clauseBean.getEndDate(),conditions));
	}
	if (clauseBean.getStartDate()!=null)
	{
		queryString.append(addAndGe(field,clauseBean.getStartDate(),conditions));
	}
	if (clauseBean.getEndDate()!=null)
	{	
		queryString.append(addAndLe(field,clauseBean.getEndDate(),conditions));
	}
}

}
