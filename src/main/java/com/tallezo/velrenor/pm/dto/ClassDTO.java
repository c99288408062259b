/*
 * Holds a class in a hierarchy, with references to a parent class, an instructor and a default
 * role; each reference keeps only a key until its getter runs it through BaseDTO.getObject.
 * Identity is the cid: equals compares cids alone, and getId and setId read and write the same
 * field. compareTo sorts by weight, then name, then id. Some getters have effects beyond returning
 * a field: getUid creates and saves a random UUID for a saved class, getLastmodified stamps the
 * current time when none is set, and system configuration flags can override the stored display
 * mode and anonymous access. JAXB annotations mark the type as an XML root and keep the object
 * references and the cid out of the binding.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.classes.IClassesServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * <b>APPLICATION:</b> VelreNor Persistence Module 
 * <p>
 * <b>DESCRIPTION:</b><br>
 * Class hierarchy object; a class may have a parent class.
 * <p>
 *
 */
@XmlRootElement
public class ClassDTO extends BaseDTO implements Comparable<ClassDTO>, Cloneable
{
	/**
	 * The ordinal of a constant is what the int assignmentDisplayMode field stores: TableView is 0
	 * and TreeView is 1.
	 */
	public static enum AssignmentDisplayMode {

		TableView, TreeView;
		
		/**
		 * Turns a stored ordinal into display text: 1 gives the tree message and 0 the table
		 * message. An ordinal outside 0..1 throws ArrayIndexOutOfBoundsException from
		 * values()[ordinal] before the switch is reached.
		 */
		public static String getMessage(int ordinal) {
			final AssignmentDisplayMode view = AssignmentDisplayMode.values()[ordinal];
			
			String s;
			switch (view) {
				case TreeView:
					s = MessageUtils.getMessage("ClassAdmin.assignmentDisplayMode.tree");
					break;
				
				case TableView:
				default:
					s = MessageUtils.getMessage("ClassAdmin.assignmentDisplayMode.table");
					break;
			}
			
			return s;
		}
	}
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty user, so getInstructorId and setInstructorId never meet null;
	 * setInstructor replaces a null argument in the same way.
	 */
	private UserDTO instructor = new UserDTO();
	
	/**
	 * Null means the class has no parent; getParentId then returns null and getParentName falls
	 * back to parentName.
	 */
	private ClassDTO parent = null;

	private long cid;

	private String courseId;
	
	private String name;

	private String shortName;
	
	private String dirName; 
	
	private String school;
	
	private boolean deleted;
	
	private boolean featured;
	
	private String description;
	
	private String descriptionUrlText;
	
	private String descriptionUrl;
	
	private String detailsHtml; 
	
	private boolean registrationLocked;
	
	private boolean visible;
	
    private Date creationDate;
    
    private Date lastmodified;
    
    private UUID uid;
    
    private UUID originalInstance;

    private long weight;
	
    /**
     * Used only while parent is null; see setParentName and getParentName.
     */
    private String parentName = null;

    private int assignmentDisplayMode;

    private boolean anonymousAccess;
    
    private boolean allowDrop = false;
    
    /**
     * Starts as an empty role so getDefaultRoleId and setDefaultRoleId(long) can call it at once.
     */
    private RolePrivilegesDTO defaultRole = new RolePrivilegesDTO();
    
	/**
	 * Clone this object
     * 
     * @see java.lang.Object#clone()
     * 
     */
    public Object clone() throws CloneNotSupportedException
    {
        return (ClassDTO)super.clone();
    }
	
	/**
	 * Trace: a null argument gives -1, and equal cids give 0 before any other field is read.
	 * Weights 3 and 5 give a negative result. With equal weights, names "Alpha" and "Beta" compare
	 * by String order. With a name missing on either side, the result is the id difference cast to
	 * int, so ids 7 and 4 give 3.
	 */
	public int compareTo(ClassDTO cdto)
	{
	    // Order first by weight, then by name
	    
	    if (cdto == null)
	        return -1;
	    
	    if (this.cid == cdto.cid)
	        return 0;
	    
	    if ((cdto.getWeight() != null && this.weight != cdto.getWeight().longValue())) {
	        return getWeight().compareTo(cdto.getWeight());
	    }

	    if (this.name != null && cdto.name != null) {
	        return this.name.compareTo(cdto.name);
	    }

		return (int) (this.getId() - cdto.getId());
	}


	/**
	 * Two ClassDTO objects are equal whenever their cids match, including two unsaved objects that
	 * both hold cid 0.
	 */
	public boolean equals(Object that)
	{
		if(this == that){
			return true;
		}
		
		if(!(that instanceof ClassDTO)){
			return false;
		}
		
		ClassDTO thatDTO = (ClassDTO)that;
		
		if (this.getCid() == thatDTO.getCid()){
		    return true;
		}
		
		return false;
	}
	

	/**
	 * Kept out of JAXB binding; the cid is reachable only through the id accessors, which share
	 * this field.
	 */
	@XmlTransient
	public long getCid()
    {
        return this.cid;
    }

	public String getCourseId()
    {    
		return this.courseId;
    }


	public Date getCreationDate()
    {
        return this.creationDate;
    }


	public String getDescriptionUrl()
    {
		return this.descriptionUrl;
    }


	public String getDirName()
	{
		return this.dirName;
	}


	public long getId()
    {
        return this.getCid();
    }

	@XmlTransient
	public UserDTO getInstructor()
    {
	    // Reassigned to whatever BaseDTO.getObject returns, so later calls and getInstructorId
	    // both see that object.
	    this.instructor = (UserDTO)BaseDTO.getObject(this.instructor);
	    
        return this.instructor;
    }
    
    
	public long getInstructorId()
    {
        return this.instructor.getId();
    }
    
	@XmlElement(name="name")
	public String getName()
	{
		return this.name;
	}


	@XmlTransient
	public ClassDTO getParent()
	{
	    this.parent = (ClassDTO)BaseDTO.getObject(this.parent);
		return this.parent;
	}
	
	
	public Long getParentId()
	{
	    // Reads the id from the held parent as it stands, without passing it through
	    // BaseDTO.getObject.
	    return this.parent == null ? null : Long.valueOf(this.parent.getId());
	}
	
	public String getParentName()
	{
	  // getParent() refreshes the parent field first, so the next line reads the object it just
	  // stored.
	  if (this.getParent() != null)
	    return this.parent.getName();
	  else
	    return this.parentName;
	}


	public String getSchool()
	{	
		return this.school;
	}

	
	public boolean isDeleted()
	{
		return this.deleted;
	}

	
	public boolean isFeatured()
	{
		return this.featured;
	}


	public boolean isRegistrationLocked()
    {
        return registrationLocked;
    }


	public boolean isVisible()
    {
        return visible;
    }


	public void setCid(long cid)
    {
        this.cid = cid;
    }


	public void setCourseId(String courseId)
    {
		this.courseId = courseId;
    }


	public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }


	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}


	public void setDescriptionUrl(String descriptionUrl)
    {
		this.descriptionUrl = descriptionUrl;
    }


	public void setDirName(String dirName)
	{
		this.dirName = dirName;
	}


	public void setFeatured(boolean featured)
	{
		this.featured = featured;
	}

	
	public void setId(long id)
    {
        this.setCid(id);
    }


	public void setInstructor(UserDTO instructor)
	{
		//fall back to an empty user
		this.instructor = (instructor == null) ? new UserDTO() : instructor;
	}
    
    
	public void setInstructorId(long instructorId)
    {
        //set only the key on the referenced user
        this.instructor.setObjectId(instructorId);
    }


	public void setName(String name)
	{
		this.name = name;
	}
	

	public void setParent(ClassDTO parent)
	{
		this.parent = parent;
	}

	
	/**
	 * Both null and 0 clear the parent. Any other value, for example 12, replaces the current
	 * parent with a new ClassDTO that holds only that key.
	 */
	public void setParentId(Long parentId)
	{
	    //set only the key on a new parent object
	    if(parentId != null && parentId.longValue() != 0){
	        this.parent = new ClassDTO();
	        this.parent.setObjectId(parentId);
	    }
	    else{
	        this.parent = null;
	    }
	}
	
	public void setParentName(String parentName)
	{
	  // Has no effect while a parent is set: after setParentId(12L), setParentName("X") is ignored
	  // and getParentName returns the parent's own name.
	  if (this.parent == null)
	    this.parentName = parentName;
	}


	public void setRegistrationLocked(boolean locked)
    {
	    this.registrationLocked = locked;
    }


	public void setSchool(String school)
	{
		this.school = school;
	}

	
	public void setVisible(boolean visible)
    {
        this.visible = visible;
    }


	public Date getLastmodified() {
	    // if there's no modified date, set it to now
	    if (this.lastmodified == null) {
	        // Stamped on the first read and kept, so later reads return that same instant until
	        // setLastmodified changes it.
	        this.lastmodified = new Date();
	    }
		return this.lastmodified;
	}


	public void setLastmodified(Date lastmodified) {
		this.lastmodified = lastmodified;
	}
	
	
	public void setUid(UUID uid)
	{
	    this.uid = uid;
	}
	
	
	/**
	 * Only a saved class (cid > 0) with no uid gets one; an unsaved class returns null. The new
	 * UUID is stored in the field before saveUid runs, so if the save throws, later calls return
	 * that value without trying to save again.
	 */
	public UUID getUid() throws ServiceProviderException
	{
	    if (this.uid == null && this.cid > 0) {
	        this.uid = UUID.randomUUID();
	        
	        // Persist the new uid right away
	        IClassesServiceProvider service = ServiceFactory.classesService();
	        service.saveUid(this.cid, this.uid);
	    }
	    
	    return this.uid;
	}
	
	
	public UUID getOriginalInstance() {
		return this.originalInstance;
	}


	public void setOriginalInstance(UUID originalInstance) {
		this.originalInstance = originalInstance;
	}


	public String getDescriptionUrlText() {
		return this.descriptionUrlText;
	}


	public void setDescriptionUrlText(String descriptionUrlText) {
		this.descriptionUrlText = descriptionUrlText;
	}

	
	public String getDetailsHtml()
    {
        return this.detailsHtml;
    }


	public void setDetailsHtml(String detailsHtml)
    {
        this.detailsHtml = detailsHtml;
    }


	public int getAssignmentDisplayMode() {
		// The configuration flag forces TreeView (ordinal 1) whatever value was stored.
		if (VelreNorSystemConfiguration.isOPENUW()) {
			return AssignmentDisplayMode.TreeView.ordinal();
		}
		
		return this.assignmentDisplayMode;
	}


	public void setAssignmentDisplayMode(int adm) {
		this.assignmentDisplayMode = adm;
	}


	public boolean isAnonymousAccess()
    {
	    // True only when the system-wide flag and this class's own setting are both on.
	    if (VelreNorSystemConfiguration.isALLOW_ANONYMOUS_HOMEPAGE() && anonymousAccess) {
	    	return true;
	    }
	    
	    return false;
    }


	public void setAnonymousAccess(boolean anonymousAccess)
    {
        this.anonymousAccess = anonymousAccess;
    }


	@XmlTransient
	public RolePrivilegesDTO getDefaultRole() {
		this.defaultRole = (RolePrivilegesDTO)BaseDTO.getObject(this.defaultRole);
		
		return this.defaultRole;
	}
	
	public long getDefaultRoleId() {
		return this.defaultRole.getId();
	}


	/**
	 * Jackson ignores this object overload; a null argument is replaced with an empty role, as
	 * setInstructor does for the instructor.
	 */
	@JsonIgnore
	public void setDefaultRoleId(RolePrivilegesDTO defaultRole) {
		this.defaultRole = (defaultRole == null) ? new RolePrivilegesDTO() : defaultRole;
	}
	
	/**
	 * Sets only the key on the role object currently held.
	 */
	public void setDefaultRoleId(long defaultRoleId) {
		this.defaultRole.setObjectId(defaultRoleId);
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	public String getAvailableShortName() {
		// A null or empty short name falls back to the full name; a short name of only spaces is
		// still returned.
		if (this.getShortName() != null && this.getShortName().length() > 0) {
			return this.getShortName();
		}
		
		return getName();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getAvailableDescription() {
		// A description of only whitespace counts as missing, so "   " gives detailsHtml instead.
		if (this.description != null && this.description.trim().length() > 0) {
			return this.description;
		}
		
		return getDetailsHtml();
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Long getWeight() {
		return weight;
	}

	public void setWeight(long weight) {
		this.weight = weight;
	}

	public boolean isAllowDrop() {
		return allowDrop;
	}

	public void setAllowDrop(boolean allowDrop) {
		this.allowDrop = allowDrop;
	}
	
	
}
