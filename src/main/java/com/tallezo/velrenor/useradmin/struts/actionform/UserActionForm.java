/*
 * A Struts form bean holding one user's fields, which also defines how such beans order and
 * compare. compareTo adds the id as a last tie-break after the four names. equals and hashCode use
 * the login alone, compared with case. UserSearchAction fills these beans from UserDTOs into a
 * TreeSet, which relies on compareTo.
 */
package com.tallezo.velrenor.useradmin.struts.actionform;

import org.apache.struts.action.ActionForm;

/**
 * A user as the user pages list and search them, with the user's role in the class. Users sort by
 * surname, given name and middle initial, ignoring case, then by login; two forms with the same
 * login are equal.
 */
public class UserActionForm extends ActionForm implements Comparable<UserActionForm> {

	private static final long serialVersionUID = 1L;

	protected long id;
	protected String uid;
	protected String givenName;
	protected String sn;
	protected String cn;
	protected String mi;
	protected String email;
	protected String studentID;
	protected long roleId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getMi() {
		return mi;
	}

	public void setMi(String mi) {
		this.mi = mi;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public long getRoleId() {
		return roleId;
	}

	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}

	public int compareTo(UserActionForm other) {
		String[] mine = { sn, givenName, mi, uid };
		String[] theirs = { other.sn, other.givenName, other.mi, other.uid };
		for (int i = 0; i < mine.length; i++) {
			// Null parts compare as "", so a missing name sorts before any non-empty one.
			int c = (mine[i] == null ? "" : mine[i]).compareToIgnoreCase(theirs[i] == null ? "" : theirs[i]);
			if (c != 0) {
				return c;
			}
		}
		// Reached only when all four parts match ignoring case; the smaller id then comes first.
		// For example, "Lee" with id 7 and "LEE" with id 3, all else equal, puts id 3 first.
		return id < other.id ? -1 : (id == other.id ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Login equality is case-sensitive, unlike compareTo; a form with a null login equals only
		// itself.
		return uid != null && o instanceof UserActionForm && uid.equals(((UserActionForm) o).uid);
	}

	@Override
	public int hashCode() {
		// Matches equals: a null login falls back to the identity hash, and equal logins give
		// equal hashes.
		return uid == null ? System.identityHashCode(this) : uid.hashCode();
	}
}
