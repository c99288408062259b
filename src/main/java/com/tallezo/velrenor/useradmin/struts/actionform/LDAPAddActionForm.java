package com.tallezo.velrenor.useradmin.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * The search of the directory for users to import: the user property searched and its value, and
 * the logins chosen from the result.
 */
public class LDAPAddActionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchField = "uid";
	private String searchString;
	private String[] selectedUids = new String[0];

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String[] getSelectedUids() {
		return selectedUids;
	}

	public void setSelectedUids(String[] selectedUids) {
		this.selectedUids = selectedUids;
	}
}
