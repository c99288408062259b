/*
 * Struts form bean that carries user-search criteria, extending the shared user form with match
 * mode, case and logic options, a page limit, role filters and selected result ids. The match mode
 * is held as a QUERY_MODE but crosses the form boundary as its ordinal, and the static matchMap
 * turns those ordinals into label message keys for the page. validate only normalises the
 * inherited text criteria, and reset restores only the match mode and page limit, so the other
 * search fields keep their values between requests.
 */
package com.tallezo.velrenor.useradmin.struts.actionform;

import com.tallezo.velrenor.dao.manager.DAOManagerConstants;
import com.tallezo.velrenor.dao.manager.DAOManagerConstants.QUERY_MODE;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class UserSearchActionForm extends UserActionForm {

	private static final long serialVersionUID = -3229790614720149702L;
	private String searchString = "";
	protected String dispatch = "basic";
	private DAOManagerConstants.QUERY_MODE matchMode = QUERY_MODE.START; // Default
	/**
	 * Shared by every instance and filled once in the static block; as a TreeMap it hands the
	 * labels out sorted by ordinal.
	 */
	private static final TreeMap<Integer, String> matchMap;
	private boolean matchCase = false;
	private long[] selectedItems;
	private String logic = "and";
	private int pageLimit = -1;
	private Long[] searchRoleIds;
	private boolean dropped = false;
	private long classid;
	private String[] columns = new String[0];

	static
	{
		matchMap = new TreeMap<Integer, String>();
		matchMap.put(QUERY_MODE.START.ordinal(), "UserAdmin.match.start.label");
		matchMap.put(QUERY_MODE.ANYWHERE.ordinal(), "UserAdmin.match.anywhere.label");
		matchMap.put(QUERY_MODE.EXACT.ordinal(), "UserAdmin.match.exact.label");
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * @return columns
	 */
	public String[] getColumns() {
		return columns;
	}

	/**
	 * @param columns
	 */
	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getDispatch() {
		return dispatch;
	}

	public void setDispatch(String dispatch) {
		this.dispatch = dispatch;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public boolean isMatchCase() {
		return matchCase;
	}

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public Map<Integer, String> getMatchMap()
	{
		return matchMap;
	}

	public QUERY_MODE getQueryMode()
	{
		return matchMode;
	}

	/**
	 * Returns the ordinal, the same key used in matchMap, so a select bound to this property lines
	 * up with the map's entries.
	 */
	public Integer getMatchMode() {
		return matchMode.ordinal();
	}

	/**
	 * The value must be a valid QUERY_MODE ordinal: the ordinal of EXACT maps back to EXACT, a
	 * number outside values() throws an index exception, and null fails on unboxing.
	 */
	public void setMatchMode(Integer matchmode)
	{
		matchMode = QUERY_MODE.values()[matchmode];
	}

	/**
	 * Gets the selectedItems attribute
	 * @return Returns the selectedItems.
	 */
	public long[] getSelectedItems() {
		return selectedItems;
	}

	/**
	 * Sets the selectedItems attribute
	 * @param selectedItems The selectedItems to set.
	 */
	public void setSelectedItems(long[] selectedItems) {
		this.selectedItems = selectedItems;
	}

	/**
	 * Trims each inherited criterion and turns blank ones into null, e.g. "  smith " becomes
	 * "smith" and "   " becomes null, so empty inputs drop out of the search; returning null
	 * reports no validation errors.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {


		if (uid != null) {
			uid = uid.trim().length() > 0 ? uid.trim() : null;
		}
		if (studentID != null) {
			studentID = studentID.trim().length() > 0 ? studentID.trim() : null;
		}
		if (givenName != null) {
			givenName = givenName.trim().length() > 0 ? givenName.trim() : null;
		}
		if (sn != null) {
			sn = sn.trim().length() > 0 ? sn.trim() : null;
		}
		if (email != null) {
			email = email.trim().length() > 0 ? email.trim() : null;
		}

		return null;
	}

	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// Runs the parent reset first, then reinstates the defaults this form owns.
		super.reset(mapping, request);
		matchMode = QUERY_MODE.START;
		setPageLimit(-1);
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}

	/**
	 * @return the searchRoleIds
	 */
	public Long[] getSearchRoleIds() {
		return searchRoleIds;
	}

	/**
	 * @param searchRoleIds the searchRoleIds to set
	 */
	public void setsearchRoleIds(Long[] searchRoleIds) {
		this.searchRoleIds = searchRoleIds;
	}

	/**
	 * Copies each role's id in list order; an empty list yields a zero-length array, and any
	 * earlier ids are replaced.
	 */
	public void setSearchRoleIds(List<RolePrivilegesDTO> roles) {
		searchRoleIds = new Long[roles.size()];
		int i = 0;
		for ( RolePrivilegesDTO dto : roles) {
			searchRoleIds[i++] = dto.getId();
		}
	}

	public long getClassid() {
		return classid;
	}

	public void setClassid(long classid) {
		this.classid = classid;
	}

	public boolean isDropped() {
		return dropped;
	}

	public void setDropped(boolean dropped) {
		this.dropped = dropped;
	}
}
