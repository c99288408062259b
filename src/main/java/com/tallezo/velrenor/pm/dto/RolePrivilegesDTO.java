/*
 * Holds one role's identity, display text and a set of boolean privilege flags, and answers
 * whether the role is in use and whether it covers another role's privileges. When the role is a
 * system default, its name and description come from message keys chosen by id; otherwise they
 * come from the stored fields. The flags form three groups. Twenty-one administrative flags are
 * read by updateAdminPrivileges and hasSufficentAdminPrivileges, thirty-eight class flags are read
 * by hasSufficentClassPrivileges, and four profile flags are read by neither. Usage lookups go
 * through ServiceFactory services keyed by the role id, and equality and ordering also rest on the
 * id alone.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringEscapeUtils;

public class RolePrivilegesDTO extends BaseDTO implements Comparable<RolePrivilegesDTO>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Message keys for the display names of system default roles; getName picks one by id, and the
     * guest name uses the Role.UNSET key.
     */
    private static final String ADMINISTRATOR_MSG_KEY = "Role.ADMINISTRATOR";
    private static final String INSTRUCTOR_MSG_KEY = "Role.INSTRUCTOR";
    private static final String PROCTOR_MSG_KEY = "Role.PROCTOR";
    private static final String STUDENT_MSG_KEY = "Role.STUDENT";
    private static final String GUEST_MSG_KEY = "Role.UNSET";
    private static final String INSTRUCTOR_PLUS_MSG_KEY = "Role.INSTRUCTOR_PLUS";

    /**
     * Matching description keys, chosen by getDescription with the same id mapping as the name
     * keys, so both switches have to change together.
     */
    private static final String ADMINISTRATOR_DESC_KEY = "Role.ADMINISTRATOR.description";
    private static final String INSTRUCTOR_DESC_KEY = "Role.INSTRUCTOR.description";
    private static final String PROCTOR_DESC_KEY = "Role.PROCTOR.description";
    private static final String STUDENT_DESC_KEY = "Role.STUDENT.description";
    private static final String GUEST_DESC_KEY = "Role.UNSET.description";
    private static final String INSTRUCTOR_PLUS_DESC_KEY = "Role.INSTRUCTOR_PLUS.description";

    /**
     * Key of the role: used for every service lookup, for choosing the localized text of system
     * default roles, and as the only field read by equals and compareTo.
     */
    private long id;

    private String name;

    private String description;

    /**
     * Only read and written through its own accessors here; none of the privilege checks in this
     * class consults it.
     */
    private boolean extendClassPrivileges = false;

    /**
     * When true, getName and getDescription ignore the stored name and description and return
     * localized text picked by id.
     */
    private boolean systemDefault = false;

    /**
     * Role category: 0 is matched by isAdminRole, 1 by isFacultyRole and 2 by isStudentRole. The
     * default of -1 matches none of them, so hasSufficientPrivileges returns false for a role
     * whose type was never set.
     */
    private int roleType = -1;

    /**
     * Start of the twenty-one administrative flags, running through viewUsage; a flag added to
     * this group has to be added to updateAdminPrivileges and hasSufficentAdminPrivileges too, or
     * both will pass over it.
     */
    private boolean viewUser = false;

    private boolean editUser = false;

    private boolean createUser = false;

    private boolean deleteUser = false;

    private boolean viewClass = false;

    private boolean editClass = false;

    private boolean createClass = false;

    private boolean deleteClass = false;

    private boolean viewRole = false;

    private boolean editRole = false;

    private boolean createRole = false;

    private boolean deleteRole = false;

    private boolean viewSystemStatus = false;

    private boolean viewSystemSettings = false;

    private boolean editSystemSettings = false;

    private boolean viewUserFields = false;

    private boolean editUserFields = false;

    private boolean viewActiveUsers = false;

    private boolean editActiveUsers = false;

    private boolean viewLogUtility = false;

    private boolean viewUsage = false;

    /**
     * The four profile flags are neither merged by updateAdminPrivileges nor compared by either
     * sufficiency check.
     */
    private boolean viewProfile = false;

    private boolean editProfile = false;

    private boolean viewProfileGradebook = false;

    private boolean viewProfileGradeReports = false;

    /**
     * Start of the thirty-eight class flags, running through editProctorExtendTime, all compared
     * by hasSufficentClassPrivileges; updateAdminPrivileges leaves them untouched.
     */
    private boolean viewClassUser = false;

    private boolean editClassUser = false;

    private boolean createClassUser = false;

    private boolean deleteClassUser = false;

    private boolean viewQuestion = false;

    private boolean editQuestion = false;

    private boolean createQuestion = false;

    private boolean deleteQuestion = false;

    private boolean viewAssignment = false;

    private boolean editAssignment = false;

    private boolean createAssignment = false;

    private boolean deleteAssignment = false;

    private boolean forceGradeAssignment = false;

    private boolean viewRubricTable = false;

    private boolean editRubricTable = false;

    private boolean createRubricTable = false;

    private boolean deleteRubricTable = false;

    private boolean viewExternalAssignment = false;

    private boolean editExternalAssignment = false;

    private boolean createExternalAssignment = false;

    private boolean deleteExternalAssignment = false;

    private boolean viewCourseModule = false;

    private boolean editCourseModule = false;

    private boolean createCourseModule = false;

    private boolean deleteCourseModule = false;

    private boolean viewGradebook = false;

    private boolean editGradebook = false;

    private boolean forceGradeGradebook = false;

    private boolean viewGradeReport = false;

    private boolean editGradeReport = false;

    private boolean createGradeReport = false;

    private boolean deleteGradeReport = false;

    private boolean viewProctorTools = false;

    private boolean editProctorStartReenter = false;

    private boolean editProctorGrade = false;

    private boolean editProctorReopen = false;

    private boolean editProctorDeny = false;

    private boolean editProctorExtendTime = false;

    /**
     * The three role-type tests compare roleType with 0, 1 and 2, so at most one of them is true
     * for any value.
     */
    public boolean isAdminRole() {
	if (roleType == 0) {
	    return true;
	}
	return false;
    }

    public boolean isFacultyRole() {
	if (roleType == 1) {
	    return true;
	}
	return false;
    }

    public boolean isStudentRole() {
	if (roleType == 2) {
	    return true;
	}
	return false;
    }

    /**
     * Asks the profile service for users whose system role has this id. If the lookup throws, the
     * exception is dropped and the empty list created beforehand is returned, so a failure and a
     * role with no users both yield an empty list.
     */
    public List<UserDTO> getUsersWithSystemRole() {
	List<UserDTO> users = new ArrayList<UserDTO>();

	try {
	    users = ServiceFactory.profileService().findBySystemRole(getId());
	} catch (Exception e) {

	}
	return users;
    }

    /**
     * XmlTransient keeps this getter out of JAXB binding, so marshalling this object does not run
     * the class-role query; like the method above, it returns an empty list when the lookup
     * throws.
     */
    @XmlTransient
    public List<UserRolesInClassesDTO> getUserAndClassRoles() {
	List<UserRolesInClassesDTO> users = new ArrayList<UserRolesInClassesDTO>();

	try {
	    users = ServiceFactory.userRolesInClassesService().findByRole(getId());
	} catch (Exception e) {

	}
	return users;
    }

    /**
     * A role counts as in use when any user holds it as a system role, any user holds it in a
     * class, or any class uses it as its default role. The default-role lookup runs first. If any
     * lookup throws, the method reports true, so a role is never taken as unused on a failed query.
     */
    public boolean isInUse() {
	boolean inUse = false;

	try {
	    List<ClassDTO> defaults = ServiceFactory.classesService().findByDefaultRole(getId());

	    // Because || short-circuits, the class-role query runs only when no user holds the role as
	    // a system role, and the already fetched defaults list is checked last.
	    inUse = !ServiceFactory.profileService().findBySystemRole(getId()).isEmpty()
		    || !ServiceFactory.userRolesInClassesService().findByRole(getId()).isEmpty() || !defaults.isEmpty();
	} catch (Exception e) {
	    inUse = true;
	}
	return inUse;
    }

    public long getId() {
	return id;
    }

    /**
     * Escapes the display name for use inside a JavaScript string. Because it goes through
     * getName, a system default role yields its escaped localized name, and Commons Lang returns
     * null for a null name.
     */
    public String getEscapedName() {
	return StringEscapeUtils.escapeJavaScript(getName());
    }

    /**
     * The id is cast to int before the switch. Ids 1, 2, 3, 5 and 6 get their own keys, and every
     * other id, 4 included, falls to the student key. Example: a system default role with id 4 or
     * 9 shows the student name, while a non-default role with id 1 shows its stored name.
     */
    public String getName() {
	if (isSystemDefault()) {
	    // system default roles are identified by their id
	    switch ((int) getId()) {
	    case 1:
		return MessageUtils.getMessage(ADMINISTRATOR_MSG_KEY);
	    case 2:
		return MessageUtils.getMessage(INSTRUCTOR_MSG_KEY);
	    case 3:
		return MessageUtils.getMessage(PROCTOR_MSG_KEY);
	    case 5:
		return MessageUtils.getMessage(GUEST_MSG_KEY);
	    case 6:
		return MessageUtils.getMessage(INSTRUCTOR_PLUS_MSG_KEY);
	    default: {
		return MessageUtils.getMessage(STUDENT_MSG_KEY);
	    }
	    }
	}
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    /**
     * Uses the same id mapping as getName, so a system default role's description ignores the
     * description field; for a non-default role the stored value is returned as is, possibly null.
     */
    public String getDescription() {
	if (isSystemDefault()) {
	    switch ((int) getId()) {
	    case 1:
		return MessageUtils.getMessage(ADMINISTRATOR_DESC_KEY);
	    case 2:
		return MessageUtils.getMessage(INSTRUCTOR_DESC_KEY);
	    case 3:
		return MessageUtils.getMessage(PROCTOR_DESC_KEY);
	    case 5:
		return MessageUtils.getMessage(GUEST_DESC_KEY);
	    case 6:
		return MessageUtils.getMessage(INSTRUCTOR_PLUS_DESC_KEY);
	    default: {
		return MessageUtils.getMessage(STUDENT_DESC_KEY);
	    }
	    }
	}
	return description;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public boolean isExtendClassPrivileges() {
	return extendClassPrivileges;
    }

    public void setExtendClassPrivileges(boolean extendClassPrivileges) {
	this.extendClassPrivileges = extendClassPrivileges;
    }

    public int getRoleType() {
	return roleType;
    }

    public void setRoleType(int roleType) {
	this.roleType = roleType;
    }

    public boolean isViewUser() {
	return viewUser;
    }

    public void setViewUser(boolean viewUser) {
	this.viewUser = viewUser;
    }

    public boolean isEditUser() {
	return editUser;
    }

    public void setEditUser(boolean editUser) {
	this.editUser = editUser;
    }

    public boolean isCreateUser() {
	return createUser;
    }

    public void setCreateUser(boolean createUser) {
	this.createUser = createUser;
    }

    public boolean isDeleteUser() {
	return deleteUser;
    }

    public void setDeleteUser(boolean deleteUser) {
	this.deleteUser = deleteUser;
    }

    public boolean isViewClass() {
	return viewClass;
    }

    public void setViewClass(boolean viewClass) {
	this.viewClass = viewClass;
    }

    public boolean isEditClass() {
	return editClass;
    }

    public void setEditClass(boolean editClass) {
	this.editClass = editClass;
    }

    public boolean isCreateClass() {
	return createClass;
    }

    public void setCreateClass(boolean createClass) {
	this.createClass = createClass;
    }

    public boolean isDeleteClass() {
	return deleteClass;
    }

    public void setDeleteClass(boolean deleteClass) {
	this.deleteClass = deleteClass;
    }

    public boolean isViewRole() {
	return viewRole;
    }

    public void setViewRole(boolean viewRole) {
	this.viewRole = viewRole;
    }

    public boolean isEditRole() {
	return editRole;
    }

    public void setEditRole(boolean editRole) {
	this.editRole = editRole;
    }

    public boolean isCreateRole() {
	return createRole;
    }

    public void setCreateRole(boolean createRole) {
	this.createRole = createRole;
    }

    public boolean isDeleteRole() {
	return deleteRole;
    }

    public void setDeleteRole(boolean deleteRole) {
	this.deleteRole = deleteRole;
    }

    public boolean isViewSystemStatus() {
	return viewSystemStatus;
    }

    public void setViewSystemStatus(boolean viewSystemStatus) {
	this.viewSystemStatus = viewSystemStatus;
    }

    public boolean isViewSystemSettings() {
	return viewSystemSettings;
    }

    public void setViewSystemSettings(boolean viewSystemSettings) {
	this.viewSystemSettings = viewSystemSettings;
    }

    public boolean isEditSystemSettings() {
	return editSystemSettings;
    }

    public void setEditSystemSettings(boolean editSystemSettings) {
	this.editSystemSettings = editSystemSettings;
    }

    public boolean isViewUserFields() {
	return viewUserFields;
    }

    public void setViewUserFields(boolean viewUserFields) {
	this.viewUserFields = viewUserFields;
    }

    public boolean isEditUserFields() {
	return editUserFields;
    }

    public void setEditUserFields(boolean editUserFields) {
	this.editUserFields = editUserFields;
    }

    public boolean isViewActiveUsers() {
	return viewActiveUsers;
    }

    public void setViewActiveUsers(boolean viewActiveUsers) {
	this.viewActiveUsers = viewActiveUsers;
    }

    public boolean isEditActiveUsers() {
	return editActiveUsers;
    }

    public void setEditActiveUsers(boolean editActiveUsers) {
	this.editActiveUsers = editActiveUsers;
    }

    public boolean isViewLogUtility() {
	return viewLogUtility;
    }

    public void setViewLogUtility(boolean viewLogUtility) {
	this.viewLogUtility = viewLogUtility;
    }

    public boolean isViewUsage() {
	return viewUsage;
    }

    public void setViewUsage(boolean viewUsage) {
	this.viewUsage = viewUsage;
    }

    public boolean isViewProfile() {
	return viewProfile;
    }

    public void setViewProfile(boolean viewProfile) {
	this.viewProfile = viewProfile;
    }

    public boolean isEditProfile() {
	return editProfile;
    }

    public void setEditProfile(boolean editProfile) {
	this.editProfile = editProfile;
    }

    public boolean isViewProfileGradebook() {
	return viewProfileGradebook;
    }

    public void setViewProfileGradebook(boolean viewProfileGradebook) {
	this.viewProfileGradebook = viewProfileGradebook;
    }

    public boolean isViewProfileGradeReports() {
	return viewProfileGradeReports;
    }

    public void setViewProfileGradeReports(boolean viewProfileGradeReports) {
	this.viewProfileGradeReports = viewProfileGradeReports;
    }

    public boolean isViewClassUser() {
	return viewClassUser;
    }

    public void setViewClassUser(boolean viewClassUser) {
	this.viewClassUser = viewClassUser;
    }

    public boolean isEditClassUser() {
	return editClassUser;
    }

    public void setEditClassUser(boolean editClassUser) {
	this.editClassUser = editClassUser;
    }

    public boolean isCreateClassUser() {
	return createClassUser;
    }

    public void setCreateClassUser(boolean createClassUser) {
	this.createClassUser = createClassUser;
    }

    public boolean isDeleteClassUser() {
	return deleteClassUser;
    }

    public void setDeleteClassUser(boolean deleteClassUser) {
	this.deleteClassUser = deleteClassUser;
    }

    public boolean isViewQuestion() {
	return viewQuestion;
    }

    public void setViewQuestion(boolean viewQuestion) {
	this.viewQuestion = viewQuestion;
    }

    public boolean isEditQuestion() {
	return editQuestion;
    }

    public void setEditQuestion(boolean editQuestion) {
	this.editQuestion = editQuestion;
    }

    public boolean isCreateQuestion() {
	return createQuestion;
    }

    public void setCreateQuestion(boolean createQuestion) {
	this.createQuestion = createQuestion;
    }

    public boolean isDeleteQuestion() {
	return deleteQuestion;
    }

    public void setDeleteQuestion(boolean deleteQuestion) {
	this.deleteQuestion = deleteQuestion;
    }

    public boolean isViewAssignment() {
	return viewAssignment;
    }

    public void setViewAssignment(boolean viewAssignment) {
	this.viewAssignment = viewAssignment;
    }

    public boolean isEditAssignment() {
	return editAssignment;
    }

    public void setEditAssignment(boolean editAssignment) {
	this.editAssignment = editAssignment;
    }

    public boolean isCreateAssignment() {
	return createAssignment;
    }

    public void setCreateAssignment(boolean createAssignment) {
	this.createAssignment = createAssignment;
    }

    public boolean isDeleteAssignment() {
	return deleteAssignment;
    }

    public void setDeleteAssignment(boolean deleteAssignment) {
	this.deleteAssignment = deleteAssignment;
    }

    public boolean isForceGradeAssignment() {
	return forceGradeAssignment;
    }

    public void setForceGradeAssignment(boolean forceGradeAssignment) {
	this.forceGradeAssignment = forceGradeAssignment;
    }

    public boolean isViewRubricTable() {
	return viewRubricTable;
    }

    public void setViewRubricTable(boolean viewRubricTable) {
	this.viewRubricTable = viewRubricTable;
    }

    public boolean isEditRubricTable() {
	return editRubricTable;
    }

    public void setEditRubricTable(boolean editRubricTable) {
	this.editRubricTable = editRubricTable;
    }

    public boolean isCreateRubricTable() {
	return createRubricTable;
    }

    public void setCreateRubricTable(boolean createRubricTable) {
	this.createRubricTable = createRubricTable;
    }

    public boolean isDeleteRubricTable() {
	return deleteRubricTable;
    }

    public void setDeleteRubricTable(boolean deleteRubricTable) {
	this.deleteRubricTable = deleteRubricTable;
    }

    public boolean isViewExternalAssignment() {
	return viewExternalAssignment;
    }

    public void setViewExternalAssignment(boolean viewExternalAssignment) {
	this.viewExternalAssignment = viewExternalAssignment;
    }

    public boolean isEditExternalAssignment() {
	return editExternalAssignment;
    }

    public void setEditExternalAssignment(boolean editExternalAssignment) {
	this.editExternalAssignment = editExternalAssignment;
    }

    public boolean isCreateExternalAssignment() {
	return createExternalAssignment;
    }

    public void setCreateExternalAssignment(boolean createExternalAssignment) {
	this.createExternalAssignment = createExternalAssignment;
    }

    public boolean isDeleteExternalAssignment() {
	return deleteExternalAssignment;
    }

    public void setDeleteExternalAssignment(boolean deleteExternalAssignment) {
	this.deleteExternalAssignment = deleteExternalAssignment;
    }

    public boolean isViewCourseModule() {
	return viewCourseModule;
    }

    public void setViewCourseModule(boolean viewCourseModule) {
	this.viewCourseModule = viewCourseModule;
    }

    public boolean isEditCourseModule() {
	return editCourseModule;
    }

    public void setEditCourseModule(boolean editCourseModule) {
	this.editCourseModule = editCourseModule;
    }

    public boolean isCreateCourseModule() {
	return createCourseModule;
    }

    public void setCreateCourseModule(boolean createCourseModule) {
	this.createCourseModule = createCourseModule;
    }

    public boolean isDeleteCourseModule() {
	return deleteCourseModule;
    }

    public void setDeleteCourseModule(boolean deleteCourseModule) {
	this.deleteCourseModule = deleteCourseModule;
    }

    public boolean isViewGradebook() {
	return viewGradebook;
    }

    public void setViewGradebook(boolean viewGradebook) {
	this.viewGradebook = viewGradebook;
    }

    public boolean isEditGradebook() {
	return editGradebook;
    }

    public void setEditGradebook(boolean editGradebook) {
	this.editGradebook = editGradebook;
    }

    public boolean isForceGradeGradebook() {
	return forceGradeGradebook;
    }

    public void setForceGradeGradebook(boolean forceGradeGradebook) {
	this.forceGradeGradebook = forceGradeGradebook;
    }

    public boolean isViewGradeReport() {
	return viewGradeReport;
    }

    public void setViewGradeReport(boolean viewGradeReport) {
	this.viewGradeReport = viewGradeReport;
    }

    public boolean isEditGradeReport() {
	return editGradeReport;
    }

    public void setEditGradeReport(boolean editGradeReport) {
	this.editGradeReport = editGradeReport;
    }

    public boolean isCreateGradeReport() {
	return createGradeReport;
    }

    public void setCreateGradeReport(boolean createGradeReport) {
	this.createGradeReport = createGradeReport;
    }

    public boolean isDeleteGradeReport() {
	return deleteGradeReport;
    }

    public void setDeleteGradeReport(boolean deleteGradeReport) {
	this.deleteGradeReport = deleteGradeReport;
    }

    public boolean isViewProctorTools() {
	return viewProctorTools;
    }

    public void setViewProctorTools(boolean viewProctorTools) {
	this.viewProctorTools = viewProctorTools;
    }

    public boolean isEditProctorStartReenter() {
	return editProctorStartReenter;
    }

    public void setEditProctorStartReenter(boolean editProctorStartReenter) {
	this.editProctorStartReenter = editProctorStartReenter;
    }

    public boolean isEditProctorGrade() {
	return editProctorGrade;
    }

    public void setEditProctorGrade(boolean editProctorGrade) {
	this.editProctorGrade = editProctorGrade;
    }

    public boolean isEditProctorReopen() {
	return editProctorReopen;
    }

    public void setEditProctorReopen(boolean editProctorReopen) {
	this.editProctorReopen = editProctorReopen;
    }

    public boolean isEditProctorDeny() {
	return editProctorDeny;
    }

    public void setEditProctorDeny(boolean editProctorDeny) {
	this.editProctorDeny = editProctorDeny;
    }

    public boolean isEditProctorExtendTime() {
	return editProctorExtendTime;
    }

    public void setEditProctorExtendTime(boolean editProctorExtendTime) {
	this.editProctorExtendTime = editProctorExtendTime;
    }

    public void setId(long id) {
	this.id = id;
    }

    public boolean isSystemDefault() {
	return systemDefault;
    }

    public void setSystemDefault(boolean systemDefault) {
	this.systemDefault = systemDefault;
    }

    @Override
    public String toString() {
	return getName();
    }

    @Override
    public boolean equals(Object that) {
	if (this == that) {
	    return true;
	}
	if (!(that instanceof RolePrivilegesDTO)) {
	    return false;
	}
	RolePrivilegesDTO thatDTO = (RolePrivilegesDTO) that;
	if (this.getId() == thatDTO.getId()) {
	    return true;
	}
	return false;
    }

    /**
     * Merges the administrative flags of src into this role by logical OR, so a flag true on
     * either side ends true and none is ever cleared. Class and profile flags, id, name and role
     * type stay unchanged, and the result is always true. Example: viewUser false here and true in
     * src becomes true; deleteRole true here and false in src stays true.
     */
    public boolean updateAdminPrivileges(RolePrivilegesDTO src) {
	viewUser = viewUser || src.viewUser;
	editUser = editUser || src.editUser;
	createUser = createUser || src.createUser;
	deleteUser = deleteUser || src.deleteUser;
	viewClass = viewClass || src.viewClass;
	editClass = editClass || src.editClass;
	createClass = createClass || src.createClass;
	deleteClass = deleteClass || src.deleteClass;
	viewRole = viewRole || src.viewRole;
	editRole = editRole || src.editRole;
	createRole = createRole || src.createRole;
	deleteRole = deleteRole || src.deleteRole;
	viewSystemStatus = viewSystemStatus || src.viewSystemStatus;
	viewSystemSettings = viewSystemSettings || src.viewSystemSettings;
	editSystemSettings = editSystemSettings || src.editSystemSettings;
	viewUserFields = viewUserFields || src.viewUserFields;
	editUserFields = editUserFields || src.editUserFields;
	viewActiveUsers = viewActiveUsers || src.viewActiveUsers;
	editActiveUsers = editActiveUsers || src.editActiveUsers;
	viewLogUtility = viewLogUtility || src.viewLogUtility;
	viewUsage = viewUsage || src.viewUsage;

	return true;
    }

    /**
     * Returns false as soon as dto holds an administrative flag that this role lacks, and true
     * otherwise; flags this role holds beyond those of dto do not matter. Example: this role has
     * viewUser only and dto has viewUser and editUser, so the editUser term is true and the result
     * is false.
     */
    private boolean hasSufficentAdminPrivileges(RolePrivilegesDTO dto) {
	if ((!viewUser && dto.viewUser) || (!editUser && dto.editUser) || (!createUser && dto.createUser)
		|| (!deleteUser && dto.deleteUser) || (!viewClass && dto.viewClass) || (!editClass && dto.editClass)
		|| (!createClass && dto.createClass) || (!deleteClass && dto.deleteClass) || (!viewRole && dto.viewRole)
		|| (!editRole && dto.editRole) || (!createRole && dto.createRole) || (!deleteRole && dto.deleteRole)
		|| (!viewSystemStatus && dto.viewSystemStatus) || (!viewSystemSettings && dto.viewSystemSettings)
		|| (!editSystemSettings && dto.editSystemSettings) || (!viewUserFields && dto.viewUserFields)
		|| (!editUserFields && dto.editUserFields) || (!viewActiveUsers && dto.viewActiveUsers)
		|| (!editActiveUsers && dto.editActiveUsers) || (!viewLogUtility && dto.viewLogUtility)
		|| (!viewUsage && dto.viewUsage)) {
	    return false;
	}
	return true;
    }

    /**
     * Runs the same subset test over the thirty-eight class flags: the result is true only when
     * every class flag set on dto is also set here. A dto with no class flags set passes for any
     * role.
     */
    private boolean hasSufficentClassPrivileges(RolePrivilegesDTO dto) {
	if ((!viewClassUser && dto.viewClassUser) || (!editClassUser && dto.editClassUser)
		|| (!createClassUser && dto.createClassUser) || (!deleteClassUser && dto.deleteClassUser)
		|| (!viewQuestion && dto.viewQuestion) || (!editQuestion && dto.editQuestion)
		|| (!createQuestion && dto.createQuestion) || (!deleteQuestion && dto.deleteQuestion)
		|| (!viewAssignment && dto.viewAssignment) || (!editAssignment && dto.editAssignment)
		|| (!createAssignment && dto.createAssignment) || (!deleteAssignment && dto.deleteAssignment)
		|| (!forceGradeAssignment && dto.forceGradeAssignment) || (!viewRubricTable && dto.viewRubricTable)
		|| (!editRubricTable && dto.editRubricTable) || (!createRubricTable && dto.createRubricTable)
		|| (!deleteRubricTable && dto.deleteRubricTable) || (!viewExternalAssignment && dto.viewExternalAssignment)
		|| (!editExternalAssignment && dto.editExternalAssignment)
		|| (!createExternalAssignment && dto.createExternalAssignment)
		|| (!deleteExternalAssignment && dto.deleteExternalAssignment)
		|| (!viewCourseModule && dto.viewCourseModule) || (!editCourseModule && dto.editCourseModule)
		|| (!createCourseModule && dto.createCourseModule) || (!deleteCourseModule && dto.deleteCourseModule)
		|| (!viewGradebook && dto.viewGradebook) || (!editGradebook && dto.editGradebook)
		|| (!forceGradeGradebook && dto.forceGradeGradebook) || (!viewGradeReport && dto.viewGradeReport)
		|| (!editGradeReport && dto.editGradeReport) || (!createGradeReport && dto.createGradeReport)
		|| (!deleteGradeReport && dto.deleteGradeReport) || (!viewProctorTools && dto.viewProctorTools)
		|| (!editProctorStartReenter && dto.editProctorStartReenter) || (!editProctorGrade && dto.editProctorGrade)
		|| (!editProctorReopen && dto.editProctorReopen) || (!editProctorDeny && dto.editProctorDeny)
		|| (!editProctorExtendTime && dto.editProctorExtendTime)) {
	    return false;
	}
	return true;
    }

    /**
     * Decides whether this role covers dto, based on the role type of this role. An admin role
     * needs only the administrative subset check, so the class flags and role type of dto are not
     * consulted. A faculty role fails whenever dto is an admin role and otherwise needs both
     * subset checks. Every other type, including an unset -1, returns false even when dto has no
     * flags set.
     */
    public boolean hasSufficientPrivileges(RolePrivilegesDTO dto) {
	if (isAdminRole()) {
	    return hasSufficentAdminPrivileges(dto);

	} else if (isFacultyRole()) {
	    // The admin-role test on dto comes first, so for an admin dto neither subset check runs.
	    if (!dto.isAdminRole() && hasSufficentAdminPrivileges(dto) && hasSufficentClassPrivileges(dto)) {
		return true;
	    }
	    return false;
	} else { // any other role
	    return false;
	}

    }

    @Override
    public int compareTo(RolePrivilegesDTO dto) {
	return (int) (this.id - dto.id);
    }
}
