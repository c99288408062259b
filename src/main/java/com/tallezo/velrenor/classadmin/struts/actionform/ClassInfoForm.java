package com.tallezo.velrenor.classadmin.struts.actionform;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.pm.dto.ClassDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form bean for creating and editing a class. SaveClass reads it and trims every text
 * field, so those fields must not be null when the form is saved.
 */
public class ClassInfoForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String mode;
	
	/**
	 * States whether the active instructor should be highlighted to allow the current admin to update
	 */
	private boolean editInstructor = false;
	
	/**
	 * reset sets these to "", except classShortName, which reset does not touch.
	 */
	private String courseId;
	private String className;
	private String classShortName;
	private String school;

	private String description;		
	private String descriptionUrl;
	private String descriptionUrlText;
	private String detailsHtml;
	
	/**
	 * Neither reset nor the form resets these booleans; they keep whatever value was last set.
	 */
	private boolean registrationLocked = false;
	private boolean featured = false;
	
	/**
	 * Display text for the featured flag
	 */
	private String featuredDescription = MessageUtils
			.getMessage("Default.False.Label"); 
	
	private boolean deleted = false;
	
	/**
	 * The unique id of the class
	 */
	private long classId;

	/**
	 * Used to track the list of existing sharedClasses on the form
	 */
	private List<ClassDTO> sharedClasses = new ArrayList<ClassDTO>();
	
	/**
	 * The reference to the parent class, could be root or sub class
	 */
	private ClassDTO parentDTO;
			
	/**
	 * The unique id of the instructor to associate with the class
	 */
	private String uid;
	
	/**
	 * Parent class id chosen by the user
	 * 
	 * -1, if new class with no parent
	 */
	private Long parent;
    
	/**
	 * reset sets this to "".
	 */
	private String parentName;
	
	private Date creationDate;
	/**
	 * indicates if anonymous users should be given access to class
	 */
	private boolean anonymousAccess = false;
	
	/**
	 * indicates if students are allowed to drop the class
	 */
	private boolean allowDrop = false;
	
	/**
	 * The default role to be assigned when users register for a class
	 */
	private long defaultRoleId;
	/**
	 * The name of the role corresponding to the default role id
	 */
	private String defaultRoleName;
	/**
	 * Whether the instructor of the class should be updated
	 */
	private boolean updateInstructor;	

    /**
     * Stored as an int code. ClassDTO.AssignmentDisplayMode turns it into display text.
     */
    private int assignmentDisplayMode;
    private long weight;
	/**
	 * Getter 
	 * 
	 * @return the creationDate
	 * 
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Setter 
	 * 
	 * @param creationDate the creationDate
	 * 
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping actmap, HttpServletRequest request) {
		// Only these fields are cleared. classId becomes -1; the booleans, parent, uid, role and
		// the other fields keep their current values.
		this.setCourseId("");
		this.setClassName("");
		this.setSchool("");
		this.setDescriptionUrl("");
		this.setClassId(-1);
		this.setParentName(""); 
		this.setDescriptionUrlText("");
		this.setDetailsHtml("");
		this.setDescription("");
	}
	
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	
	
	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;

	}

	
	public String getDescriptionUrl() {
		return descriptionUrl;
	}

	public void setDescriptionUrl(String descriptionUrl) {
		this.descriptionUrl = descriptionUrl;

	}
	
	public boolean isEditInstructor() {
		return editInstructor;
	}

	public void setEditInstructor(boolean editInstructor) {
		this.editInstructor = editInstructor;
	}
	
	public boolean isFeatured() {
		return featured;
	}

	/**
	 * Also refreshes featuredDescription so the label matches the flag. A later
	 * setFeaturedDescription call overrides the label until the next setFeatured.
	 */
	public void setFeatured(boolean featureClass) {
		this.featured = featureClass;
		featuredDescription = MessageUtils.getMessage(featureClass ? "Default.True.Label"
				: "Default.False.Label");   
	}

	public String getFeaturedDescription() {
		return featuredDescription;
	}

	public void setFeaturedDescription(String description) {
		this.featuredDescription = description;

	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public boolean isRegistrationLocked() {
		return registrationLocked;
	}

	public void setRegistrationLocked(boolean registrationLocked) {
		this.registrationLocked = registrationLocked;
	}
	
	/**
	 * Computed on each call instead of stored, so it cannot drift from the flag.
	 */
	public String getRegistrationLockedDescription() {
		return MessageUtils.getMessage(isRegistrationLocked() ? "Default.True.Label"
				: "Default.False.Label");
	}
	
	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
	
	/**
	 * Getter 
	 * 
	 * @return the sharedClasses
	 * 
	 */
	public List<ClassDTO> getSharedClasses() {
		// Returns the form's own list. Changes made through it change the form.
		return sharedClasses;
	}

	/**
	 * Setter 
	 * 
	 * @param sharedClasses the sharedClasses to set
	 * 
	 */
	public void setSharedClasses(List<ClassDTO> sharedClasses) {
		// Keeps the given reference. A null here replaces the empty default list.
		this.sharedClasses = sharedClasses;
	}
	
	/**
	 * Null unless set. SaveClass unboxes it when creating a class, and -1 means no parent.
	 */
	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public ClassDTO getParentDTO() {
		return parentDTO;
	}
	public void setParentDTO(ClassDTO parentDTO) {
		this.parentDTO = parentDTO;
	}
	
	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	
	public boolean isUpdateInstructor() {
		return updateInstructor;
	}

	public void setUpdateInstructor(boolean updateInstructor) {
		this.updateInstructor = updateInstructor;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleteClass) {
		this.deleted = deleteClass;
	}
	
	/**
	 * Getter 
	 * 
	 * @return the anonymousAccess
	 */
	public boolean isAnonymousAccess() {
		return anonymousAccess;
	}

	/**
	 * Setter 
	 * 
	 * @param anonymousAccess the anonymousAccess to set
	 */
	public void setAnonymousAccess(boolean anonymousAccess) {
		this.anonymousAccess = anonymousAccess;
	}
	
	public long getDefaultRoleId() {
		return defaultRoleId;
	}

	/**
	 * Getter 
	 * 
	 * @return the descriptionUrlText
	 * 
	 */
	public String getDescriptionUrlText() {
		return descriptionUrlText;
	}

	/**
	 * Setter 
	 * 
	 * @param defaultRoleId the id of the role to set as default for the class
	 * 
	 */
	public void setDefaultRoleId(long defaultRoleId) {
		this.defaultRoleId = defaultRoleId;
	}

	/**
	 * Setter 
	 * 
	 * @param descriptionUrlText the descriptionUrlText to set
	 * 
	 */
	public void setDescriptionUrlText(String descriptionUrlText) {
		this.descriptionUrlText = descriptionUrlText;
	}

	public String getDefaultRoleName() {
		return defaultRoleName;
	}
	
	public String getDetailsHtml() {
		return detailsHtml;
	}
	
	public void setDefaultRoleName(String defaultRoleName) {
		this.defaultRoleName = defaultRoleName;
	}
	
	public void setDetailsHtml(String detailsHtml) {
		this.detailsHtml = detailsHtml;
	}

	public int getAssignmentDisplayMode() {
		return assignmentDisplayMode;
	}

	public void setAssignmentDisplayMode(int assignmentDisplayMode) {
		this.assignmentDisplayMode = assignmentDisplayMode;
	}
	
	/**
	 * Delegates the code-to-text mapping to ClassDTO.
	 */
	public String getAssignmentDisplayModeMessage() {
		return ClassDTO.AssignmentDisplayMode.getMessage(assignmentDisplayMode);
	}
	
	public String getClassShortName() {
		return classShortName;
	}

	public void setClassShortName(String classShortName) {
		this.classShortName = classShortName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getWeight() {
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
