package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;
import com.tallezo.velrenor.pm.usertype.GradeProperties;
import java.io.Serializable;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * One attempt of a user at an assignment in a class.
 */
public class TestRecordDTO extends BaseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private boolean active;
	private boolean fullyGraded;
	private boolean passFail;
	private long duration;
	private Date edited;
	private Date expiry;
	private Date lastAction;
	private Date start;
	private double score;
	private int mode;
	private int gradeType;
	private int passingScore;
	private int lastQuestionWorked;
	private GradeProperties gradeProperties;
	private String remoteAddress;
	private String externalData;
	private AssignmentDTO assignment;
	private ClassDTO classDTO;
	private UserDTO user;
	private UserDTO proctor;
	private List<AnswerSheetItemDTO> answerSheetItems;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}







	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isFullyGraded() {
		return fullyGraded;
	}

	public void setFullyGraded(boolean fullyGraded) {
		this.fullyGraded = fullyGraded;
	}

	public boolean isPassFail() {
		return passFail;
	}

	public void setPassFail(boolean passFail) {
		this.passFail = passFail;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Date getEdited() {
		return edited;
	}

	public void setEdited(Date edited) {
		this.edited = edited;
	}

	public Date getExpiry() {
		return expiry;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

	public Date getLastAction() {
		return lastAction;
	}

	public void setLastAction(Date lastAction) {
		this.lastAction = lastAction;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getGradeType() {
		return gradeType;
	}

	public void setGradeType(int gradeType) {
		this.gradeType = gradeType;
	}

	public int getPassingScore() {
		return passingScore;
	}

	public void setPassingScore(int passingScore) {
		this.passingScore = passingScore;
	}

	public int getLastQuestionWorked() {
		return lastQuestionWorked;
	}

	public void setLastQuestionWorked(int lastQuestionWorked) {
		this.lastQuestionWorked = lastQuestionWorked;
	}



	public GradeProperties getGradeProperties() {
		return gradeProperties;
	}

	public void setGradeProperties(GradeProperties gradeProperties) {
		this.gradeProperties = gradeProperties;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getExternalData() {
		return externalData;
	}

	public void setExternalData(String externalData) {
		this.externalData = externalData;
	}

	public AssignmentDTO getAssignment() {
		assignment = (AssignmentDTO) BaseDTO.getObject(assignment);
		return assignment;
	}

	public void setAssignment(AssignmentDTO assignment) {
		this.assignment = assignment;
	}

	public ClassDTO getClassDTO() {
		classDTO = (ClassDTO) BaseDTO.getObject(classDTO);
		return classDTO;
	}

	public void setClassDTO(ClassDTO classDTO) {
		this.classDTO = classDTO;
	}

	public UserDTO getUser() {
		user = (UserDTO) BaseDTO.getObject(user);
		return user;
	}

	public void setUser(UserDTO user) {
		this.user = user;
	}

	public UserDTO getProctor() {
		proctor = (UserDTO) BaseDTO.getObject(proctor);
		return proctor;
	}

	public void setProctor(UserDTO proctor) {
		this.proctor = proctor;
	}

	/**
	 * Returns the answer-sheet items, loaded by the record's id the first time they are read.
	 */
	public List<AnswerSheetItemDTO> getAnswerSheetItems() {
		if (answerSheetItems == null) {
			try {
				answerSheetItems = id > 0 ? ServiceFactory.answerSheetItemService().findByTestRecord(id)
						: new ArrayList<AnswerSheetItemDTO>();
			} catch (ServiceProviderException e) {
				throw new IllegalStateException("Cannot load the answer sheet of test record " + id, e);
			}
		}
		return answerSheetItems;
	}

	public void setAnswerSheetItems(List<AnswerSheetItemDTO> answerSheetItems) {
		this.answerSheetItems = answerSheetItems;
	}

	/** The id of the assignment; 0 without one. */
	public long getAssignmentId() {
		return assignment == null ? 0 : assignment.getId();
	}

	/** Refers to the assignment by its id only; it is loaded when it is read. */
	public void setAssignmentId(long assignmentId) {
		assignment = new AssignmentDTO();
		assignment.setObjectId(assignmentId);
	}

	/** The id of the user; 0 without one. */
	public long getUserId() {
		return user == null ? 0 : user.getId();
	}

	/** Refers to the user by its id only; it is loaded when it is read. */
	public void setUserId(long userId) {
		user = new UserDTO();
		user.setObjectId(userId);
	}

	/** The id of the classDTO; 0 without one. */
	public long getClassId() {
		return classDTO == null ? 0 : classDTO.getId();
	}

	/** Refers to the classDTO by its id only; it is loaded when it is read. */
	public void setClassId(long classId) {
		classDTO = new ClassDTO();
		classDTO.setObjectId(classId);
	}

	/** The id of the proctor; 0 without one. */
	public long getProctorId() {
		return proctor == null ? 0 : proctor.getId();
	}

	/** Refers to the proctor by its id only; it is loaded when it is read. */
	public void setProctorId(long proctorId) {
		proctor = new UserDTO();
		proctor.setObjectId(proctorId);
	}
}
