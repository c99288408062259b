/*
 * Gives the rest of the program one static entry point for persistence. Three methods drive the
 * transaction of the Session returned by UTF8Filter.currentSession(). Every other method builds a
 * new service provider on each call, and the factory neither caches nor shares them. Four of these
 * factories pass a freshly made JDBC DAO into the provider's constructor; the rest use no-argument
 * constructors. Each transaction method looks the Session up anew, so a beginTransaction pairs
 * with its later commitTransaction or rollbackTransaction only when currentSession() returns the
 * same Session for both calls.
 */
package com.tallezo.velrenor.persistence.factory;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.gbk.persistence.service.GbkServiceProvider;
import com.tallezo.velrenor.gbk.persistence.service.IGbkServiceProvider;
import com.tallezo.velrenor.persistence.dao.jdbc.QuestionDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.SystemPropertyDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.UserDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.UserRolesInClassesDAOJdbc;

import com.tallezo.velrenor.persistence.service.answersheetitem.AnswerSheetItemServiceProvider;
import com.tallezo.velrenor.persistence.service.answersheetitem.IAnswerSheetItemServiceProvider;
import com.tallezo.velrenor.persistence.service.answersheetitemgrade.AnswerSheetItemGradeServiceProvider;
import com.tallezo.velrenor.persistence.service.answersheetitemgrade.IAnswerSheetItemGradeServiceProvider;
import com.tallezo.velrenor.persistence.service.assignment.AssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.assignment.IAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentclass.AssignmentClassServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentclass.IAssignmentClassServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentgroupmap.AssignmentGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentgroupmap.IAssignmentGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentpermission.AssignmentPermissionServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentpermission.IAssignmentPermissionServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroup.AssignmentQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroup.IAssignmentQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroupmap.AssignmentQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.assignmentquestiongroupmap.IAssignmentQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.author.AuthorServiceProvider;
import com.tallezo.velrenor.persistence.service.author.IAuthorServiceProvider;
import com.tallezo.velrenor.persistence.service.classes.ClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.externalassignment.ExternalAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.externalassignment.IExternalAssignmentServiceProvider;
import com.tallezo.velrenor.persistence.service.externaltestrecord.ExternalTestRecordServiceProvider;
import com.tallezo.velrenor.persistence.service.externaltestrecord.IExternalTestRecordServiceProvider;
import com.tallezo.velrenor.persistence.service.hint.HintServiceProvider;
import com.tallezo.velrenor.persistence.service.hint.IHintServiceProvider;
import com.tallezo.velrenor.persistence.service.hintpenalty.HintPenaltyServiceProvider;
import com.tallezo.velrenor.persistence.service.hintpenalty.IHintPenaltyServiceProvider;
import com.tallezo.velrenor.persistence.service.instance.IInstanceServiceProvider;
import com.tallezo.velrenor.persistence.service.instance.InstanceServiceProvider;
import com.tallezo.velrenor.persistence.service.profileimporter.IProfileImporterServiceProvider;
import com.tallezo.velrenor.persistence.service.profileimporter.ProfileImporterServiceProvider;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.profiles.VelreNorProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.persistence.service.question.QuestionServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroup.QuestionGroupServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.QuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.QuestionHeaderServiceProvider;
import com.tallezo.velrenor.persistence.service.roleprivileges.IRolePrivilegesServiceProvider;
import com.tallezo.velrenor.persistence.service.roleprivileges.RolePrivilegesServiceProvider;
import com.tallezo.velrenor.persistence.service.rubric.IRubricServiceProvider;
import com.tallezo.velrenor.persistence.service.rubric.RubricServiceProvider;
import com.tallezo.velrenor.persistence.service.school.ISchoolServiceProvider;
import com.tallezo.velrenor.persistence.service.school.SchoolServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.ISubjectNameServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.ISubjectServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.SubjectNameServiceProvider;
import com.tallezo.velrenor.persistence.service.subject.SubjectServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.ISystemPropertyServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemPropertyServiceProvider;
import com.tallezo.velrenor.persistence.service.testrecord.ITestRecordServiceProvider;
import com.tallezo.velrenor.persistence.service.testrecord.TestRecordServiceProvider;
import com.tallezo.velrenor.persistence.service.usage.IUsageServiceProvider;
import com.tallezo.velrenor.persistence.service.usage.UsageServiceProvider;
import com.tallezo.velrenor.persistence.service.userfield.IUserFieldServiceProvider;
import com.tallezo.velrenor.persistence.service.userfield.IUserFieldValueServiceProvider;
import com.tallezo.velrenor.persistence.service.userfield.UserFieldServiceProvider;
import com.tallezo.velrenor.persistence.service.userfield.UserFieldValueServiceProvider;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.IUserRolesInClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.userrolesinclasses.UserRolesInClassesServiceProvider;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the service providers, each over its own JDBC DAO, and runs transactions on the
 * per-request Session of UTF8Filter. Transactions nest: only the outermost commit or rollback
 * reaches the connection. A failure to roll back is logged; a failure to begin or commit is
 * logged and rethrown as an IllegalStateException.
 */
public class ServiceFactory {

	/**
	 * Used only by the three transaction methods; the factory methods do not log.
	 */
	private static Log logger = LogFactory.getLog(ServiceFactory.class);

	/**
	 * Opens the work that commitTransaction or rollbackTransaction later ends. The DAOException is
	 * wrapped in the unchecked IllegalStateException, so callers need no throws clause for it.
	 * Their following statements still do not run unless they catch it.
	 */
	public static void beginTransaction() {
		try {
			// The Session is looked up at each call rather than kept in a field, so the
			// transaction belongs to whichever Session the filter supplies at this moment.
			UTF8Filter.currentSession().beginTransaction();
		} catch (DAOException e) {
			// The failure is logged here as well as rethrown, so it is recorded even if a caller
			// swallows the IllegalStateException.
			logger.error(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fails the same way as beginTransaction: a DAOException from the commit becomes an
	 * IllegalStateException, which a caller can catch to decide on rollbackTransaction.
	 */
	public static void commitTransaction() {
		try {
			UTF8Filter.currentSession().commit();
		} catch (DAOException e) {
			logger.error(e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unlike the other two methods, this one does not rethrow: a DAOException is only logged and
	 * the method returns normally. Calling it inside a catch block therefore leaves the exception
	 * already propagating in place, and the caller cannot tell from the return whether the
	 * rollback worked.
	 */
	public static void rollbackTransaction() {
		try {
			UTF8Filter.currentSession().rollback();
		} catch (DAOException e) {
			logger.error(e);
		}
	}

	/**
	 * Each call builds a new provider over a new UserDAOJdbc; the DAO is chosen here rather than
	 * inside the provider.
	 */
	public static IProfileServiceProvider profileService() {
		return new VelreNorProfileServiceProvider(new UserDAOJdbc());
	}

	/**
	 * Same shape as profileService: a new QuestionDAOJdbc on each call, so providers obtained from
	 * separate calls never share a DAO object.
	 */
	public static IQuestionServiceProvider questionService() {
		return new QuestionServiceProvider(new QuestionDAOJdbc());
	}

	/**
	 * Builds its DAO here like the two methods above; callers get a fresh provider each time and
	 * may hold or discard it.
	 */
	public static IUserRolesInClassesServiceProvider userRolesInClassesService() {
		return new UserRolesInClassesServiceProvider(new UserRolesInClassesDAOJdbc());
	}

	/**
	 * The last of the four factories that choose the DAO at this level; the providers below are
	 * constructed without arguments.
	 */
	public static ISystemPropertyServiceProvider systemPropertyService() {
		return new SystemPropertyServiceProvider(new SystemPropertyDAOJdbc());
	}

	/**
	 * No DAO is passed; GbkServiceProvider's own constructor decides how it reaches its data.
	 */
	public static IGbkServiceProvider gbkService() {
		return new GbkServiceProvider();
	}

	/**
	 * No-argument construction: the provider's constructor is responsible for whatever DAO it
	 * uses.
	 */
	public static IQuestionGroupServiceProvider questionGroupService() {
		return new QuestionGroupServiceProvider();
	}

	public static ITestRecordServiceProvider testRecordService() {
		return new TestRecordServiceProvider();
	}

	public static IQuestionHeaderServiceProvider questionHeaderService() {
		return new QuestionHeaderServiceProvider();
	}

	public static IClassesServiceProvider classesService() {
		return new ClassesServiceProvider();
	}

	public static IRolePrivilegesServiceProvider rolePrivilegesService() {
		return new RolePrivilegesServiceProvider();
	}

	public static ISubjectServiceProvider subjectService() {
		return new SubjectServiceProvider();
	}

	public static ISubjectNameServiceProvider subjectNameService() {
		return new SubjectNameServiceProvider();
	}

	/**
	 * AssignmentServiceProvider's constructor creates an AssignmentDAOJdbc, so every provider
	 * returned here carries its own DAO instance.
	 */
	public static IAssignmentServiceProvider assignmentService() {
		return new AssignmentServiceProvider();
	}

	public static IQuestionGroupMapServiceProvider questionGroupMapService() {
		return new QuestionGroupMapServiceProvider();
	}

	public static IAssignmentPermissionServiceProvider assignmentPermissionService() {
		return new AssignmentPermissionServiceProvider();
	}

	public static IHintServiceProvider hintService() {
		return new HintServiceProvider();
	}

	public static IRubricServiceProvider rubricService() {
		return new RubricServiceProvider();
	}

	/**
	 * Its constructor supplies an AssignmentClassDAOJdbc; nothing here reuses an earlier provider.
	 */
	public static IAssignmentClassServiceProvider assignmentClassService() {
		return new AssignmentClassServiceProvider();
	}

	/**
	 * The provider returned is built over a new AnswerSheetItemDAOJdbc created in its constructor.
	 */
	public static IAnswerSheetItemServiceProvider answerSheetItemService() {
		return new AnswerSheetItemServiceProvider();
	}

	/**
	 * Same pattern with AnswerSheetItemGradeDAOJdbc; each call costs one provider and one DAO
	 * object.
	 */
	public static IAnswerSheetItemGradeServiceProvider answerSheetItemGradeService() {
		return new AnswerSheetItemGradeServiceProvider();
	}

	public static IExternalAssignmentServiceProvider externalAssignmentService() {
		return new ExternalAssignmentServiceProvider();
	}

	public static ISchoolServiceProvider schoolService() {
		return new SchoolServiceProvider();
	}

	public static IExternalTestRecordServiceProvider externalTestRecordService() {
		return new ExternalTestRecordServiceProvider();
	}

	public static IHintPenaltyServiceProvider hintPenaltyService() {
		return new HintPenaltyServiceProvider();
	}

	public static IAuthorServiceProvider authorService() {
		return new AuthorServiceProvider();
	}

	public static IInstanceServiceProvider instanceService() {
		return new InstanceServiceProvider();
	}

	public static IUserFieldValueServiceProvider userFieldValueService() {
		return new UserFieldValueServiceProvider();
	}

	public static IUserFieldServiceProvider userFieldService() {
		return new UserFieldServiceProvider();
	}

	public static IUsageServiceProvider usageService() {
		return new UsageServiceProvider();
	}

	/**
	 * Returns a provider whose constructor creates an AssignmentGroupMapDAOJdbc.
	 */
	public static IAssignmentGroupMapServiceProvider assignmentGroupMapService() {
		return new AssignmentGroupMapServiceProvider();
	}

	public static IAssignmentQuestionGroupMapServiceProvider assignmentQuestionGroupMapService() {
		return new AssignmentQuestionGroupMapServiceProvider();
	}

	public static IAssignmentQuestionGroupServiceProvider assignmentQuestionGroupService() {
		return new AssignmentQuestionGroupServiceProvider();
	}

	/**
	 * Like the other no-argument factories, this returns a new instance on each call. It is typed
	 * by its interface, so callers depend only on IProfileImporterServiceProvider.
	 */
	public static IProfileImporterServiceProvider profileImporterService() {
		return new ProfileImporterServiceProvider();
	}

}
