/*
 * Holds one user's account record: names, contact details, password, status flags, and links to a
 * system role, user field values and an author record. Equality and hashing go by uid alone, while
 * natural ordering goes by the last-name sort key built from this object. Display names are
 * rebuilt from given name, middle initial and surname on every call through the inner Name class.
 * Most string setters trim their input. Setting the id or the field values copies the id into each
 * held field value, and getCreateAuthorUid calls the profile and author services to find or create
 * an author uid.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.author.IAuthorServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import com.tallezo.velrenor.utilities.users.GivenNameSortKey;
import com.tallezo.velrenor.utilities.users.IUserInfo;
import com.tallezo.velrenor.utilities.users.LastNameSortKey;
import com.tallezo.velrenor.utilities.users.MiSortKey;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserDTO extends BaseDTO implements Cloneable, Comparable<UserDTO>, IUserInfo {

	private static final long serialVersionUID = 1L;
	private long id;
	private String givenName;	// given (first) name
	private String sn;	// surname
	private String cn;	// common name
	private String email;	// email address
	private String userPassword;
	private Date created;
	private Date lastLogin;
	private String uid;
	private String mi;  // middle initial
	private String studentID;
	private String challenge;
	private String response;
	private Short disabled;
	/**
	 * isValidated treats this as true only when it is non-null and nonzero; the boolean setter
	 * stores 1 or 0.
	 */
	private Short validated;
	/**
	 * Filled in by getCreateAuthorUid once found or created, after which that method returns it
	 * without calling any service.
	 */
	private UUID authorUid;
	
	/**
	 * Inner class Name
	 */
	  public class Name implements Comparable<Name>, Serializable {
		
		private static final long serialVersionUID = 1L;
		public static final int FIRST_NAME_FIRST = 0;
		public static final int LAST_NAME_FIRST = 1;

		private String firstName;
		private String MI;
		private String lastName;

		/**
		 * Null parts become empty strings, so the three fields are never null; compareTo, equals
		 * and getFullName rely on that.
		 */
		Name(String first, String mi, String last) {
			this.firstName = (first == null) ? "" : first;
			this.MI = (mi == null) ? "" : mi;
			this.lastName = (last == null) ? "" : last;
		}


		/**
		 * Orders by last name, then first name, then middle initial, ignoring case: "lee"/"ann"
		 * against "Lee"/"Bob" ties on last name, and "ann" sorts before "Bob", so the result is
		 * negative.
		 */
		public int compareTo(Name n) throws ClassCastException {
			int c;
			if ((c = this.lastName.compareToIgnoreCase(n.lastName)) != 0) {
				return c;
			} else if ((c = this.firstName.compareToIgnoreCase(n.firstName)) != 0) {
				return c;
			} else {
				return this.MI.compareToIgnoreCase(n.MI);
			}
		}


		/**
		 * Unlike compareTo, this matches case exactly, so "Lee" and "LEE" compare as 0 but are not
		 * equal here.
		 */
		public boolean equals(Object ob) {
			if (ob instanceof Name) {
				Name n = (Name) ob;
				if (n.firstName.equals(this.firstName)
						&& n.MI.equals(this.MI)
						&& n.lastName.equals(this.lastName)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}


		/**
		 * For "Ann", "B", "Lee" this gives "Ann B. Lee" or "Lee, Ann B."; with an empty initial it
		 * gives "Ann Lee" or "Lee, Ann".
		 */
		public String getFullName(int style) {
			StringBuffer sb = new StringBuffer();
			switch (style) {
			case FIRST_NAME_FIRST:
				sb.append(this.firstName);
				sb.append(" ");
				if (this.MI.length() > 0) {
					sb.append(MI).append(". ");
				}
				sb.append(this.lastName);
				break;
			case LAST_NAME_FIRST:
			// Any style other than FIRST_NAME_FIRST falls through to here.
			default:
				sb.append(this.lastName);
				sb.append(", ");
				sb.append(this.firstName);
				if (this.MI.length() > 0) {
					sb.append(" ").append(MI).append(".");
				}
				break;
			}
			return sb.toString();
		}


		public String toString() {
			return getFullName();
		}


		String getFullName() {
			return getFullName(FIRST_NAME_FIRST);
		}
	}

	  /**
	   * Map comparator values to a valid compareTo() format
	   */
	  public int compareTo(UserDTO o) {
	    UserDTO udto = o;
	    // Sorting depends only on the last-name sort key, which is built from this user; the uid
	    // plays no part.
	    return getLastNameSortKey().compareTo(udto.getLastNameSortKey());
	  }

	  /**
	   *  A smarter implementation of equals:
      It is possible that two different object instances have the same uid.
      In that case, they are indeed the same user.  Two different users may not have
      the same uid.
	   */
	  public boolean equals( Object o )
	  {
	    if( this == o )
	    {
	      return true;
	    }
	    else if( o == null || !(o instanceof UserDTO) )
	    {
	      return false;
	    }
	    else
	    {
	      UserDTO user = (UserDTO)o;
	      // Two users with null uids count as equal, as do two with equal uids; if only one uid is
	      // null, the check fails on that side and the result is false.
	      if( ( getUid() == null && user.getUid() != null ) || ( getUid() != null && ! getUid().equals( user.getUid() ) ) )
	      {
	        return false;
	      }
	      return true;
	    }
	  }

	  @XmlTransient
	  public RolePrivilegesDTO getSystemRole() {
		  // Passes the held role through the inherited getObject and stores what comes back, so
		  // later reads use that instance.
		  systemRole = (RolePrivilegesDTO) getObject(systemRole);
	    return systemRole;
	  }
	  public long getSystemRoleId()
	  {
	    // Reads the id straight from the field, without going through getObject.
	    return systemRole.getId();
	  }
	  public void setSystemRole( RolePrivilegesDTO systemRole )
	  {
	    // A null argument is replaced by a new empty role, so systemRole stays non-null for the id
	    // accessors and for isAnonymous.
	    this.systemRole = ( systemRole == null ? new RolePrivilegesDTO() : systemRole );
	  }
	  public void setSystemRoleId( long systemRoleId )
	  {
	    // Changes only the id on the role instance already held; no new role object is created.
	    systemRole.setObjectId( systemRoleId );
	  }
	 
		public String getChallenge() {
			return challenge;
		}
		public String getCn() {
			return cn;
		}
		public Short getDeleted() {
			return deleted;
		}
		public Short getDisabled() {
			return disabled;
		}
		/**
		 * safe implementation of the user's "Display Name"
		 * @see com.tallezo.velrenor.utilities.users.IUserInfo#getDisplayName()
		 */
		public String getDisplayName() {
			return getFullName(Name.FIRST_NAME_FIRST);
		}
		public String getEmail() {
			return email;
		}
		/**
		 * returns user's "Fullname" as first MI. last
		 */
		public String getFullName() 
		{
			return getFullName(Name.FIRST_NAME_FIRST);
		}
		/**
		 * returns "Fullname" in specified order
		 */
		public String getFullName(int style) {
			// Builds a new Name from the current fields on each call, so changes made through the
			// setters show up at once; the name field just keeps the last one built.
			name = new Name(givenName, mi, sn);
			return name.getFullName(style);
		}
		public String getGivenName() {
			return givenName;
		}
		public Comparable<GivenNameSortKey> getGivenNameSortKey()
		{
		  return new GivenNameSortKey( this );
		}
		public long getId() {
			return id;
		}
		public Date getLastLogin() {
			return lastLogin;
		}
		public LastNameSortKey getLastNameSortKey()
		{
		  return new LastNameSortKey( this );
		}
		public String getMi() {
			return (mi == null) ? "" : mi;
		}
		@XmlTransient
		public MiSortKey getMiSortKey()
		{
		  return new MiSortKey( this );
		}
		public String getResponse() {
			return response;
		}
		public String getSn() {
			return sn;
		}
		public String getStudentID() {
			return studentID;
		}
		public String getUid() {
			return uid;
		}
		@XmlTransient
		public String getUserPassword() {
			return userPassword;
		}
		public Short getValidated() {
			return validated;
		}
		public int hashCode() {
		  // Agrees with equals: a null uid hashes like an empty string, and equal uids give equal
		  // hashes.
		  return (getUid() == null ? "".hashCode() : getUid().hashCode() );
		}
		@JsonIgnore
		public boolean isValidated()
		{
		  if ( getValidated() != null && getValidated().shortValue() != 0 ) return true;
		  return false;
		}
		public void setChallenge(String challenge) {
			this.challenge = trimIfNotNull(challenge);
		}
		public void setCn(String cn) {
			this.cn = trimIfNotNull(cn);
		}
		public void setDeleted(Short deleted) {
			this.deleted = deleted;
		}
		public void setDisabled(Short disabled) {
			this.disabled = disabled;
		}
		public void setEmail(String email) {
			this.email = trimIfNotNull(email);
		}
		public void setGivenName(String givenName) {
			this.givenName = trimIfNotNull(givenName);
		}
		public void setId(long id) {
			// The id is copied into the field values only when it actually changes.
			if ( id != this.id ) {
				this.id = id;
				this.setUserFieldValueUserIds();
			}
		}
		private void setUserFieldValueUserIds() {
			// Does nothing while no field values are set; setUserFieldValues calls this again once
			// values arrive.
			if ( userFieldValues != null ) {
				for ( UserFieldValueDTO curValue : userFieldValues ) {
					curValue.setUserId( this.getId() );
				}
				return;
			}
		}
		public void setLastLogin(Date lastLogin) {
			this.lastLogin = lastLogin;
		}
		public void setMi(String mi) {
			// Null becomes "" and the value is trimmed, so " b " is stored as "b"; anything longer
			// than one character after trimming, such as "Jo", throws.
			mi = (mi == null) ? "" : mi.trim();
			if ( mi != null && mi.trim().length() <= 1 )
			{
				this.mi = mi.trim();
				
				return;
			}

			throw new InvalidParameterException( "The value for mi must be null or exactly length of zero or one" );
		}
		public void setResponse(String response) {
			this.response = trimIfNotNull(response);
		}
		public void setSn(String sn) {
			this.sn = trimIfNotNull(sn);
		}
		public void setStudentID(String studentID) {
			this.studentID = trimIfNotNull(studentID);
		}
		public void setUid(String uid) {
			this.uid = trimIfNotNull(uid);
		}
		public void setUserPassword(String userPassword) {
			this.userPassword = userPassword; //don't trim passwords
		}
		@JsonIgnore
		public void setValidated(boolean validated)
		{
			// Maps true to 1 and false to 0 through the Short setter.
			setValidated( validated ? (short)1 : (short)0 );
		}
		@JsonIgnore
		public void setValidated(Short validated) {
			this.validated = validated;
		}
		public boolean validPassword(String password) {
			return constantTimeEquals(password, getUserPassword());
		}
		private static boolean constantTimeEquals(String given, String stored) {
			// Rejects a null stored password or a length mismatch before the loop runs.
			int givenLength = given.length();
			if (stored == null || stored.length() != givenLength) {
				return false;
			}
			int diff = 0;
			for (int i = 0; i < givenLength; i++) {
				// Each character pair is XORed and the result ORed into diff, so the loop always
				// runs the full length, whichever position differs. For "abc" against "abd", 'c'
				// XOR 'd' leaves diff nonzero and the result is false.
				diff |= given.charAt(i) ^ stored.charAt(i);
			}
			return diff == 0;
		}

		public UUID getAuthorUid() {
			return authorUid;
		}
		public void setAuthorUid(UUID authorUid) {
			this.authorUid = authorUid;
		}
		@XmlTransient
		public synchronized UUID getCreateAuthorUid() throws ServiceProviderException {
			// Synchronized so that concurrent callers on the same object do not both create an
			// author; once authorUid is set, no service is called.
			if( authorUid == null ){
				IProfileServiceProvider service = ServiceFactory.profileService();
				UserDTO checkProfile = service.findProfileById(getId());
				// Adopts the author uid already stored on the saved profile for this id.
				if( checkProfile.getAuthorUid() != null ){
					setAuthorUid(checkProfile.getAuthorUid());
				}else{
					// New User Profiles must have the author table updated with the user's profile name
					AuthorDTO newAuthor = new AuthorDTO();
					newAuthor.setDisplayName(getDisplayName());
					newAuthor.setInstanceUid(VelreNorSystemConfiguration.getCreateInstanceUid()); // create on this instance
					// setup Creator.
					newAuthor.setUid(UUID.randomUUID());
					// The new author is recorded as its own creator through its random uid.
					newAuthor.setCreatedBy(newAuthor.getUid());
					IAuthorServiceProvider authorService = ServiceFactory.authorService();
					// The author is saved before the profile, so the profile saved below points at
					// an author record that already exists.
					authorService.save(newAuthor);
					authorUid = newAuthor.getUid();
					//re-save user profile
					IProfileServiceProvider profileService = ServiceFactory.profileService();
					// Saves this object so the stored profile carries the new author uid.
					profileService.save(this);
				}
			}
			return authorUid;
		}//getCreateAuthorUid

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}
		
		/**
		 * @return the User Field Values associated with this user
		 */
		@XmlTransient
		public Collection<UserFieldValueDTO> getUserFieldValues() {
			return userFieldValues;
		}

		/**
		 * @param values the User Field Values associated with this user
		 */
		public void setUserFieldValues(Collection<UserFieldValueDTO> values) {
			this.userFieldValues = values;
			// Ids are copied only when this user already has a positive id; otherwise setId copies
			// them later.
			if ( this.id > 0 ) {
				this.setUserFieldValueUserIds();
			}
		}
		
		public boolean isAnonymous() {
			// Anonymous when the id is zero or negative, when the flag is set, or when the system
			// role id equals the configured anonymous role id.
			if( !(id > 0) || anonymous || 
					(getSystemRole().getId() == VelreNorSystemConfiguration.getANONYMOUS_ROLE())){
				return true;				
			}
			return false;
		}

		public void setAnonymous(boolean anonymous) {
			this.anonymous = anonymous;
		}

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public Long getSessionClassId() {
			return sessionClassId;
		}

		public void setSessionClassId(Long sessionClassId) {
			this.sessionClassId = sessionClassId;
		}
		private boolean anonymous = false;
		private Short deleted;
		/**
		 * Overwritten by each getFullName(int) call.
		 */
		private Name name = null;
		private Collection<UserFieldValueDTO> userFieldValues;
		private RolePrivilegesDTO systemRole = 
			new RolePrivilegesDTO();
		private String sessionId;
		private Long sessionClassId;

}
