/*
 * Maps each class privilege to one boolean flag of a RolePrivilegesDTO: hasPrivilege switches on
 * the constant and reads the matching getter, answering false for a null role.
 */
package com.tallezo.velrenor.roleprivileges;

import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

/**
 * What a role may do in a class; each privilege is one flag of the role.
 */
public enum ClassPrivilege implements Privilege {

	VIEW_CLASS_USER,
	CREATE_CLASS_USER,
	DELETE_CLASS_USER,
	VIEW_QUESTION,
	EDIT_QUESTION,
	CREATE_QUESTION,
	VIEW_ASSIGNMENT,
	EDIT_ASSIGNMENT,
	CREATE_ASSIGNMENT,
	VIEW_EXTERNAL_ASSIGNMENT,
	CREATE_EXTERNAL_ASSIGNMENT,
	VIEW_RUBRIC_TABLE,
	EDIT_RUBRIC_TABLE,
	CREATE_RUBRIC_TABLE,
	DELETE_RUBRIC_TABLE,
	VIEW_COURSE_MODULE,
	EDIT_COURSE_MODULE,
	CREATE_COURSE_MODULE,
	DELETE_COURSE_MODULE,
	FORCE_GRADE_ASSIGNMENT,
	VIEW_GRADEBOOK,
	VIEW_GRADE_REPORT,
	VIEW_PROCTOR_TOOLS;

	/**
	 * The result is that one flag only; privileges do not imply each other, so a role with
	 * EDIT_QUESTION but not VIEW_QUESTION fails a VIEW_QUESTION check.
	 */
	public boolean hasPrivilege(RolePrivilegesDTO role) {
		if (role == null) {
			return false;
		}
		// Each constant needs its own case: one added without a case reaches default and is never
		// granted.
		switch (this) {
		case VIEW_CLASS_USER:
			return role.isViewClassUser();
		case CREATE_CLASS_USER:
			return role.isCreateClassUser();
		case DELETE_CLASS_USER:
			return role.isDeleteClassUser();
		case VIEW_QUESTION:
			return role.isViewQuestion();
		case EDIT_QUESTION:
			return role.isEditQuestion();
		case CREATE_QUESTION:
			return role.isCreateQuestion();
		case VIEW_ASSIGNMENT:
			return role.isViewAssignment();
		case EDIT_ASSIGNMENT:
			return role.isEditAssignment();
		case CREATE_ASSIGNMENT:
			return role.isCreateAssignment();
		case VIEW_EXTERNAL_ASSIGNMENT:
			return role.isViewExternalAssignment();
		case CREATE_EXTERNAL_ASSIGNMENT:
			return role.isCreateExternalAssignment();
		case VIEW_RUBRIC_TABLE:
			return role.isViewRubricTable();
		case EDIT_RUBRIC_TABLE:
			return role.isEditRubricTable();
		case CREATE_RUBRIC_TABLE:
			return role.isCreateRubricTable();
		case DELETE_RUBRIC_TABLE:
			return role.isDeleteRubricTable();
		case VIEW_COURSE_MODULE:
			return role.isViewCourseModule();
		case EDIT_COURSE_MODULE:
			return role.isEditCourseModule();
		case CREATE_COURSE_MODULE:
			return role.isCreateCourseModule();
		case DELETE_COURSE_MODULE:
			return role.isDeleteCourseModule();
		case FORCE_GRADE_ASSIGNMENT:
			return role.isForceGradeAssignment();
		// These two read the class gradebook flags; ProfilePrivilege has constants of the same
		// names that read the profile flags instead.
		case VIEW_GRADEBOOK:
			return role.isViewGradebook();
		case VIEW_GRADE_REPORT:
			return role.isViewGradeReport();
		case VIEW_PROCTOR_TOOLS:
			return role.isViewProctorTools();
		default:
			return false;
		}
	}
}
