/*
 * Collects the results of sorting user edit forms: sets of forms to create, update or keep, a set
 * of registered forms, and a map that groups failed input lines under their error text. It also
 * holds flags and a class id. Callers fill the sets through the add or set methods and record each
 * failure through addInvalidProfile. addInvalidProfile builds one RosterError per distinct error
 * text and adds a LineError to it for every failing line. The bean checks nothing itself: it only
 * stores this state and returns the live collections through its getters.
 */
package com.tallezo.velrenor.persistence.service.roster.support;

import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RosterValidationBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Every flag starts false and classId starts null. The bean stores these values but never
	 * reads them, so what they change depends on the caller.
	 */
	private boolean notifyUsers = false;
	
	private boolean delete = false;
	
	private boolean disable = false;
	
	private Long classId = null;
	
	private boolean allowCreate = false;
	private boolean allowUpdate = false;
	private boolean allowDelete = false;
	private boolean allowClassCreate = false;
	private boolean allowClassDelete = false;
	/**
	 * These are HashSets, so adding a form that equals one already present, by its equals and
	 * hashCode, leaves the set unchanged.
	 */
	private Set<UserEditActionForm> update = new HashSet<UserEditActionForm>();
	private Set<UserEditActionForm> create = new HashSet<UserEditActionForm>();
	private Set<UserEditActionForm> registered = new HashSet<UserEditActionForm>();
	/**
	 * Keyed by error text; each value gathers every line reported with that text. Unlike the other
	 * fields it has no private modifier, so classes in this package can reach it directly.
	 */
	Map<String, RosterError> invalid = new HashMap<String, RosterError>();
	private Set<UserEditActionForm> keep = new HashSet<UserEditActionForm>();

	public boolean isNotifyUsers() {
		return notifyUsers;
	}
	public void setNotifyUsers(boolean notifyUsers) {
		this.notifyUsers = notifyUsers;
	}
	public Long getClassId() {
		return classId;
	}
	public void setClassId(Long classId) {
		this.classId = classId;
	}
	/**
	 * Getters return the field itself, not a copy, so a caller that changes the returned set
	 * changes this bean.
	 */
	public Set<UserEditActionForm> getProfilesToCreate() {
		return create;
	}
	/**
	 * Setters replace the whole set, and later add calls go into the new one. After a null is set,
	 * the next add call throws NullPointerException.
	 */
	public void setProfilesToCreate(Set<UserEditActionForm> create) {
		this.create = create;
	}
	public Set<UserEditActionForm> getProfilesRegistered() {
		return registered;
	}
	public void setProfilesRegistered(Set<UserEditActionForm> registered) {
		this.registered = registered;
	}
	public Set<UserEditActionForm> getProfilesToUpdate() {
		return update;
	}
	public void setProfilesToUpdate(Set<UserEditActionForm> update) {
		this.update = update;
	}
	public Set<UserEditActionForm> getProfilesToKeep() {
		return keep;
	}
	public void setProfilesToKeep(Set<UserEditActionForm> keep) {
		this.keep = keep;
	}

	public void addProfileToUpdate(UserEditActionForm userDTO) {
		update.add(userDTO);
	}

	public void addProfileToCreate(UserEditActionForm userDTO) {
		create.add(userDTO);
	}

	public void addProfileToKeep(UserEditActionForm userDTO) {
		keep.add(userDTO);
	}
	
	public void setInvalidProfiles(Map<String, RosterError> invalid) {
		this.invalid = invalid;
	}

	public Map<String, RosterError> getInvalidProfiles() {
		return invalid;
	}
	
	/**
	 * Example: ("Bad email", "x,y", 3) finds no entry and stores a new RosterError with count 1
	 * and one line. A later ("Bad email", "z", 7) finds that entry and calls addLine, giving count
	 * 2 and two lines. The put then stores the same object again.
	 */
	public void addInvalidProfile(String error, String line, int num) {
		RosterError le = invalid.get(error);
		if (le != null) {
			le.addLine(line, num);
		} else {
			le = new RosterError(line, num);
		}
		invalid.put(error, le);
	}

	public boolean isProfilesToCreateEmpty() {
		return create.isEmpty();
	}

	
	public boolean isProfilesToUpdateEmpty() {
		return update.isEmpty();
	}

	
	public boolean isProfilesToKeepEmpty() {
		return keep.isEmpty();
	}
	
	public boolean isAllowCreate() {
		return allowCreate;
	}
	public void setAllowCreate(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}
	public boolean isAllowUpdate() {
		return allowUpdate;
	}
	public boolean isAllowDelete() {
		return allowDelete;
	}
	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}
	public void setAllowUpdate(boolean allowUpdate) {
		this.allowUpdate = allowUpdate;
	}
	public boolean isInvalidProfilesEmpty() {
		return invalid.isEmpty();
	}
	
	/**
	 * As a non-static inner class, each instance holds a reference to the bean that made it, and
	 * serializing it also serializes that bean. Its constructors are private, so only the
	 * enclosing bean can create instances.
	 */
	public class RosterError implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every addLine raises count by one, so count equals lines.size() until setCount or
		 * setLines replaces either value.
		 */
		private int count = 0;

		private List<LineError> lines = new ArrayList<LineError>();

		private RosterError() {
			super();
		}
		
		private RosterError(String line, int lineNumber) {
			super();
			addLine(line, lineNumber);
		}

		private void incrementCount() {
			count++;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public List<LineError> getLines() {
			return lines;
		}

		public void setLines(List<LineError> line) {
			this.lines = line;
		}

		private void addLine(String line, int lineNumber) {
			incrementCount();
			lines.add(new LineError(line, lineNumber));
		}
	}
	
	public class LineError implements Serializable {
		private static final long serialVersionUID = 1L;
		private String line;

		private int lineNumber;
		
		private LineError() {
			super();
		}

		private LineError(String line, int num) {
			super();
			setLine(line);
			setLineNumber(num);
		}
		
		public String getLine() {
			return line;
		}

		public void setLine(String line) {
			this.line = line;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public void setLineNumber(int lineNumber) {
			this.lineNumber = lineNumber;
		}
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}


	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public boolean isAllowClassCreate() {
		return allowClassCreate;
	}

	public void setAllowClassCreate(boolean allowClassCreate) {
		this.allowClassCreate = allowClassCreate;
	}

	public boolean isAllowClassDelete() {
		return allowClassDelete;
	}

	public void setAllowClassDelete(boolean allowClassDelete) {
		this.allowClassDelete = allowClassDelete;
	}
	
}
