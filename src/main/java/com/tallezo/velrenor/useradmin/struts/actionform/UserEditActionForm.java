package com.tallezo.velrenor.useradmin.struts.actionform;

import java.util.Map;

/**
 * A user profile being created or edited, on the user pages or from a roster line: the user,
 * the password twice, the system role, the values of the extra profile fields, and how the page
 * shows it.
 */
public class UserEditActionForm extends UserActionForm {

	private static final long serialVersionUID = 1L;

	private String userPassword;
	private String userPasswordConfirm;
	private long systemRoleId;
	private boolean validated;
	private boolean requireValidation;
	private Map<String, String> extraFields;
	/** Whether a roster line changes an existing profile. */
	private boolean update;
	private String mode;
	private String referer;
	/** Names of the properties the page shows read-only, separated by commas. */
	private String readOnlyFields;

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPasswordConfirm() {
		return userPasswordConfirm;
	}

	public void setUserPasswordConfirm(String userPasswordConfirm) {
		this.userPasswordConfirm = userPasswordConfirm;
	}

	public long getSystemRoleId() {
		return systemRoleId;
	}

	public void setSystemRoleId(long systemRoleId) {
		this.systemRoleId = systemRoleId;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isRequireValidation() {
		return requireValidation;
	}

	public void setRequireValidation(boolean requireValidation) {
		this.requireValidation = requireValidation;
	}

	public Map<String, String> getExtraFields() {
		return extraFields;
	}

	public void setExtraFields(Map<String, String> extraFields) {
		this.extraFields = extraFields;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getReadOnlyFields() {
		return readOnlyFields;
	}

	public void setReadOnlyFields(String readOnlyFields) {
		this.readOnlyFields = readOnlyFields;
	}
}
