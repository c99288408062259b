package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.assignmentpermission.IAssignmentPermissionServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.testrecord.ITestRecordServiceProvider;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;
import com.tallezo.velrenor.pm.dto.AssignmentClassDTO;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;
import com.tallezo.velrenor.pm.dto.StudentAssignmentPermissionsDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.usertype.GradeProperties;
import com.tallezo.velrenor.pm.usertype.GradePropertiesConverter;
import com.tallezo.velrenor.ws.util.WsUtils;

import gateway.Gateway.AUTHORIZATION_TYPE;
import gateway.question.Question;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Student
 * This class manages information about a student
 * and provides a container for his etest record/answers for
 * a particular assignment
 * 
 */
public class Student implements Serializable{

	private static final long serialVersionUID = 1L;
	protected static Log logger = LogFactory.getLog(Student.class);
	private UserDTO userDTO;
	private AnswerSheet current;
	private ClassConf cc;
	private TestRecord activeTest;
	
	public Student(UserDTO user, ClassConf cc){
		this.cc=cc;
		this.userDTO = user;
	}
	public ClassConf getActiveClass(){return cc;}
	public String toString(){  return getLogin() + ": " +cc.getClassName();  }

	public String getLogin(){return userDTO.getUid();}
	public String getFirstName(){return userDTO.getGivenName();}
	public String getMI(){ return userDTO.getMi();}
	public String getLastName(){return userDTO.getSn();}
	public String getFullName(){ return retrieveFullName(0); }
	public String retrieveFullName(int style){ return userDTO.getFullName(style); }
	public String getSID(){return userDTO.getStudentID();}
	public String getEmail(){
		String email = userDTO.getEmail();
		return email == null ? "" : email;
	}
	
	public boolean isAllowed(AUTHORIZATION_TYPE requiredPermission, Assignment asgn){
		StudentAssignmentPermissionsDTO permDTO = null;
		try {
			permDTO = ServiceFactory.assignmentPermissionService().findByStudentAndAssignment(userDTO.getId(),
					asgn.getContentId(), asgn.getAssignmentClass().getClassId());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		// A missing permission record denies every action. A lookup that throws is only printed,
		// so it is treated the same as a missing record.
		if(permDTO == null) {
			return false;
		}

		if(logger.isDebugEnabled()){
			AUTHORIZATION_TYPE perm = permDTO.getActionAllowed();
			logger.debug("Permission on " + asgn.getName() + " : " + perm.toString());
		}
		// The log line above is built only when debug is enabled, so the permission name is only
		// read then.
		return permDTO.isActionAllowed(requiredPermission);
	}
	
	/**
	 * A test id that matches no active test for this student denies the action without asking the
	 * permission service.
	 */
	public boolean isAllowed(AUTHORIZATION_TYPE action, long testId){
		ActiveTestRecord active = getActive(testId);
		if(active == null){
			return false;
		}else{
			return isAllowed(action, active.getAnswerSheet().getAssignment());
		}
	}

	public void setAllow(AUTHORIZATION_TYPE authorization, Assignment asgn, UserDTO authorizingUser){

		IAssignmentPermissionServiceProvider permissionsService = ServiceFactory.assignmentPermissionService();

		StudentAssignmentPermissionsDTO permDTO = null;
		try {
			permDTO = permissionsService.findByStudentAndAssignment(userDTO.getId(), asgn.getContentId(),
					asgn.getAssignmentClass().getClassId());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		// With no stored record, ALLOW_UNSET writes nothing. Any other authorization creates a
		// fresh record to fill in below.
		if(permDTO == null && authorization != AUTHORIZATION_TYPE.ALLOW_UNSET){
			permDTO = new StudentAssignmentPermissionsDTO();
		}else if(permDTO != null && authorization == AUTHORIZATION_TYPE.ALLOW_NOTHING && authorizingUser == null){
			try {
				permissionsService.delete(permDTO);
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
		}
		if(permDTO != null){
			permDTO.setActionAllowed(authorization);
			permDTO.setAssignmentDTO(asgn.getAssignmentDTO());
			permDTO.setUserDTO(userDTO);
			// Without an authorizing user, an existing record keeps whichever authorizing user it
			// already had.
			if(authorizingUser != null){
				permDTO.setAuthorizingUserDTO(authorizingUser);
			}
			permDTO.setPermissionDate(new Date());
			permDTO.setClassDTO(asgn.getClassDTO());
			try {
				permissionsService.save(permDTO);
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAllow(AUTHORIZATION_TYPE authorization, long endDate, Integer extraTime, boolean reopen, Assignment asgn, UserDTO authorizingUser){

		IAssignmentPermissionServiceProvider permissionsService = ServiceFactory.assignmentPermissionService();

		StudentAssignmentPermissionsDTO permDTO = null;
		try {
			permDTO = permissionsService.findByStudentAndAssignment(userDTO.getId(), asgn.getContentId(),
					asgn.getAssignmentClass().getClassId());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		Integer timeLimit;
		// -1 means unlimited, so either side being -1 makes the combined limit unlimited.
		// Otherwise the extra minutes are added: a 60 minute limit with 15 extra gives 75.
		// Unboxing a null extraTime here throws NullPointerException.
		if(asgn.getTimeLimit() == -1 || extraTime == -1){
			timeLimit = -1;
		}else{
			timeLimit = asgn.getTimeLimit() + extraTime;
		}
		if(authorization == AUTHORIZATION_TYPE.ALLOW_NOTHING && authorizingUser == null){
			if(permDTO != null){
				try {
					permissionsService.delete(permDTO);
				} catch (ServiceProviderException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Granting a new test while a test is still active (or has just been reopened) turns
			// into a re-entry grant. The student resumes that record instead of starting another.
			if(authorization == AUTHORIZATION_TYPE.ALLOW_NEW_TEST || authorization == AUTHORIZATION_TYPE.ALLOW_START_AND_GRADE){
				ActiveTestRecord active = getActive(asgn.getAssignmentClassId());
				// Reopening happens only when nothing is active. The latest record for the
				// assignment content is made active again and marked not fully graded, so it can
				// be resumed and regraded.
				if(active == null && reopen){
					// demote last test
					// Grab the latest test and mark it as not fully graded
					TestRecordDTO lastActive = null;
					try {
						lastActive = getLastActive(asgn.getAssignmentContentId());
					} catch (ServiceProviderException e1) {
						e1.printStackTrace();
					}
					if(lastActive != null){
						lastActive.setFullyGraded(false);
						lastActive.setActive(true);
						
						try {
							ServiceFactory.testRecordService().save(lastActive);
						} catch (ServiceProviderException e) {
							e.printStackTrace();
						}
						active = new ActiveTestRecord(lastActive);
					}
				}
				if(active != null){
					// -1 for both endDate and extraTime leaves the stored expiry untouched.
					if(endDate != -1 || extraTime != -1){
						// Use the earlier of the end date and the extended expiry
						long expiry = endDate;
						long extraTimeExpiry = -1;
						if(extraTime != -1 && active.getExpiry() != null){
							long ONE_MINUTE_IN_MILLIS = 60000;
							// Extra minutes count from now if the test has already run out, and
							// from the current expiry otherwise. Ten extra minutes on a test that
							// expired an hour ago gives now plus 600000 ms. A test with no expiry
							// has no time limit, and extra minutes leave it so.
							if(active.getExpiry().before(new Date())){
								// extraTime is unboxed to int and multiplied by a long, so the
								// product is computed in long arithmetic.
								extraTimeExpiry = new Date().getTime() + (extraTime*ONE_MINUTE_IN_MILLIS);
							}else{
								extraTimeExpiry = active.getExpiry().getTime() + (extraTime*ONE_MINUTE_IN_MILLIS);
							}
						}
						// The earlier of endDate and the extended expiry wins. When endDate is -1,
						// the extended expiry is used alone.
						if(extraTimeExpiry != -1 && (extraTimeExpiry < expiry || expiry == -1)){
							expiry = extraTimeExpiry;
						}
						if(expiry != -1){
							active.setExpiry(new Date(expiry));
						}
						try {
							ServiceFactory.testRecordService().save(active.trDTO);
						} catch (ServiceProviderException e) {
							e.printStackTrace();
						}
					}
					if(authorization == AUTHORIZATION_TYPE.ALLOW_NEW_TEST){
						authorization = AUTHORIZATION_TYPE.ALLOW_RE_ENTRY;
					}else{
						authorization = AUTHORIZATION_TYPE.ALLOW_RE_ENTRY_AND_GRADE;										
					}
				}
			}
			if(permDTO == null){
				permDTO = new StudentAssignmentPermissionsDTO();
			}
			permDTO.setActionAllowed(authorization);
			permDTO.setEndTime(new Date(endDate));
			permDTO.setTimeLimit(timeLimit);
			permDTO.setAssignmentDTO(asgn.getAssignmentDTO());
			permDTO.setUserDTO(userDTO);
			permDTO.setAuthorizingUserDTO(authorizingUser);
			permDTO.setPermissionDate(new Date());
			permDTO.setClassDTO(asgn.getClassDTO());
			try {
				permissionsService.save(permDTO);
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setAllow(AUTHORIZATION_TYPE action, UserDTO authorizingUser, long testId){
		ActiveTestRecord active = getActive(testId);
		if(active == null){
			return;
		}
		setAllow(action, active.getAnswerSheet().getAssignment(), authorizingUser);
	}

	public TestRecord[] getTests(){
		ITestRecordServiceProvider trService = ServiceFactory.testRecordService();
		List<TestRecordDTO> dtoList = new ArrayList<TestRecordDTO>();
		try {
			dtoList = trService.getInactiveByUser(userDTO.getId(), getActiveClass().getClassDTO().getCid());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		List<TestRecord> trList = new ArrayList<TestRecord>(dtoList.size());
		for(TestRecordDTO trDTO:dtoList){
			trList.add(new TestRecord(trDTO));
		}
		return trList.toArray(new TestRecord[trList.size()]);
	}

	/** retrieves all test records for student for this assignment */
	public TestRecord [] getTests(Assignment asgn){
		ITestRecordServiceProvider trService = ServiceFactory.testRecordService();
		List<TestRecordDTO> dtoList = new ArrayList<TestRecordDTO>();
		try {
			dtoList = trService.getInactiveForUserByAssignment(userDTO.getId(), 
					asgn.getAssignmentDTO().getId(), getActiveClass().getClassDTO().getCid());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		List<TestRecord> trList = new ArrayList<TestRecord>(dtoList.size());
		for(TestRecordDTO trDTO:dtoList){
			trList.add(new TestRecord(trDTO));
		}
		return trList.toArray(new TestRecord[trList.size()]);
	}

	/**
	 * 
	 * @return the MathTA database id for this student.
	 */
	public long getId(){
		return this.userDTO.getId();
	}

	/**
	 * 
	 * @param id the test record id with which to load the test record
	 * @return the test record
	 */
	public TestRecord getTestRecordById(long id){
		// The cached active test is reused only when its id matches. Otherwise the record is
		// loaded again from the service.
		TestRecord tr = 
			(activeTest != null && activeTest.getId() == id)?activeTest:null; 
		
		if(tr == null){
			TestRecordDTO trDTO = null;
			try {
				trDTO = ServiceFactory.testRecordService().findByID(id);
			} catch (ServiceProviderException e) {
				e.printStackTrace();
				return null;
			}
			// Records flagged active come back as ActiveTestRecord, so callers can reach expiry
			// and re-entry behaviour.
			if(trDTO.isActive()){
				tr = new ActiveTestRecord(trDTO);
			}else{
				tr = new TestRecord(trDTO);
			}
		}
		return tr;
	}
	
	/**
	 * Gets the student's active TestRecord for the assignment_class, or null if no active one exists.
	 * 
	 * To test for the existence of a TestRecord AND it must be fresh then
	 *   active = getActive(assign)
	 *   if(active != null && !active->isExpired()) { ... }
	 */
	public ActiveTestRecord getActive(long assignmentClassId){
		return getActive(assignmentClassId, false);
	}
	
	public ActiveTestRecord getActive(long assignmentClassId, boolean loadFromDatabase){
		// Only one test is cached per student. It is reloaded when asked to, when nothing is
		// cached, when the cached one is a finished record (getTests caches each one it builds), or
		// when it belongs to a different assignment class.
		if(loadFromDatabase || !(activeTest instanceof ActiveTestRecord) || activeTest.getAssignmentClassId() != assignmentClassId){
			TestRecordDTO record = null;
			try {
				AssignmentClassDTO act = ServiceFactory.assignmentClassService().findByID(assignmentClassId);
				// No assignment of that id (testId -1 when a module is opened outside a test): no active record.
				if (act != null)
					record = ServiceFactory.testRecordService().getActiveForUserByAssignment(userDTO.getId(), act.getAssignmentId(), act.getClassId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			if(logger.isDebugEnabled()){
				logger.debug("# active records ["+userDTO.getUid()+","+cc.getClassName()+"] = 1");
			}
			if(record != null){
				activeTest = new ActiveTestRecord(record);
			}else{
				activeTest = null;
			}		
		}
		if(activeTest != null){
			return (ActiveTestRecord)activeTest;
		}
		return null;
	}
	
	/**
	 * Get last active TestRecordDTO for assignment, if one exists.
	 * 
	 * @param assignmentId assignment id
	 * @return last TestRecordDTO or null.
	 */
	public TestRecordDTO getLastActive(long assignmentId) throws ServiceProviderException{
		// The argument is compared with the assignment content id, not the assignment class id.
		// The cached record wins over the database only for the same content.
		if(activeTest != null && activeTest.getAssignment() != null && activeTest.getAssignment().getAssignmentContentId() == assignmentId ){
			return activeTest.getTestRecordDTO();
		}
			
		return ServiceFactory.testRecordService().getLatestForUserByAssignment(userDTO.getId(), assignmentId, cc.getClassId());
	}
	
	/**
	 * Delete active test if one exists for an assignment
	 * @param assignmentClassId
	 * @return true if cleanup was successful
	 */
	public boolean deleteActive(long assignmentClassId){
		// Returns true when there is nothing active to delete. False means the deletion was rolled
		// back.
		TestRecord testRecord = getActive(assignmentClassId);
		if (testRecord != null && testRecord.getTestRecordDTO() != null)
		{
			if(testRecord.isActive()){
				// Grades are deleted first, then answer sheet items, then the record, all in one
				// transaction. Any exception rolls back all three.
				ServiceFactory.beginTransaction();
				long id = testRecord.getId();
				
				if(logger.isDebugEnabled()){
					logger.debug("deleting active testrecord for user, assignment, testrecordid"+userDTO.getUid()+","+cc.getClassName()+","+id);
				}
				try {
					ServiceFactory.answerSheetItemGradeService().deleteByTestRecord(id);
					ServiceFactory.answerSheetItemService().deleteByTestRecord(id);
					ServiceFactory.testRecordService().delete(testRecord.getTestRecordDTO());
					ServiceFactory.commitTransaction();
				} catch (Exception e) {
					ServiceFactory.rollbackTransaction();
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the active test record for the assignment class, reloaded
	 * from the database, or creates a new ActiveTestRecord if none exists.
	 */
	public ActiveTestRecord getNewActive(long assignmentClassId, Assignment asgn, String externalData){
		// The reload and the possible creation run under this Student's monitor. Two threads on
		// the same Student cannot interleave them.
		synchronized(this){
			ActiveTestRecord atr = getActive(assignmentClassId, true);
			if(atr == null){
				// The new record is not saved here. It exists only in memory and as the cached
				// active test until it is saved.
				atr = new ActiveTestRecord(asgn, externalData);
			}
			return atr;
		}
	}
	
	public TestRecord getTestRecordByAssignmentClassId(long assignmentClassId){
		if(activeTest != null && activeTest.getAssignmentClassId() == assignmentClassId)
			return activeTest;
		
		TestRecordDTO record = null;
		try {
			AssignmentClassDTO act = ServiceFactory.assignmentClassService().findByID(assignmentClassId);
			record = act == null ? null : getLastActive(act.getAssignmentId());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		if(record != null){
			return new TestRecord(record);
		}
		return null;
	}

	public AnswerSheet getCurrent(){
		return current;
	}

	public void setCurrent(AnswerSheet sheet){
		this.current = sheet;
	}
	
	public Date getLastTest(){
		ITestRecordServiceProvider trService = ServiceFactory.testRecordService();
		TestRecordDTO trDTO = null;
		try {
			trDTO = trService.getMostRecentlyStartedByStudent(userDTO.getId());
			return trDTO == null ? null : trDTO.getStart();
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}
		return null;
	}
	public boolean exists(){
		return true;
	}

	/**
	 * Every constructor stores the new record in the enclosing Student's activeTest. Building any
	 * TestRecord replaces the cached one.
	 */
	public class TestRecord implements Cloneable, Serializable {
		private static final long serialVersionUID = 1L;

		// Indicates the DTO served by this proxy object
		protected TestRecordDTO trDTO;

		private AnswerSheet sheet;
		private Assignment asgn;
		private Grade grade;

		/**
		 * List of QuestionIDs stored in the Question Index
		 * for keeping a track of answers submitted
		 */
		private ArrayList<String> questionIDList=new ArrayList<String>();

		/**
		 * Builds a fresh attempt. The record starts inactive, and ActiveTestRecord switches it on.
		 * The last attempt is looked up first so scramble mode 1 can copy its question order.
		 */
		public TestRecord(Assignment asgn, String externalData){
			TestRecordDTO lastActive = null;
			try {
				lastActive = getLastActive(asgn.getAssignmentContentId());
			} catch (ServiceProviderException e1) {
				e1.printStackTrace();
			}
			this.asgn = asgn;
			activeTest = this;
			
			AssignmentDTO asgnDTO = asgn.getAssignmentDTO();
			ClassDTO classDTO = cc.getClassDTO();
			TestRecordDTO trDTO = new TestRecordDTO();
			trDTO.setStart(new Date());
			trDTO.setMode(asgn.getMode().getModeOrdinal());
			trDTO.setActive(false);
			trDTO.setUser(userDTO);
			trDTO.setClassDTO(classDTO);
			trDTO.setAssignment(asgnDTO);
			trDTO.setGradeType(asgn.getGradeType());
			trDTO.setPassFail(asgn.isPassFail());
			trDTO.setPassingScore(asgn.getPassingScore());
			trDTO.setExternalData(externalData);

			final boolean allocate = AnswerSheet.isImmediateAllocate(asgn);

			asgn.refreshContent();

			// The sheet size is the sum of the questions each group selects: groups selecting 2
			// and 3 give 5 items. Without immediate allocation the size stays 0 and the item list
			// is empty.
			int size = 0;
			if(allocate)
				for(int i=0; i<asgn.size();i++)
					size += asgn.getQuestionGroup(i).getSelect();

			AnswerSheetItemDTO[] ans_items = new AnswerSheetItemDTO[size]; 

			if(allocate){

				int[] perm;
				// scramble mode 1 keeps the question order of the last test
				if(asgn.getScramble() == 1 && lastActive != null && lastActive.getAnswerSheetItems().size() > 0){
					perm = new int[size];
					int i = 0;
					for(AnswerSheetItemDTO item : lastActive.getAnswerSheetItems()){
						perm[i++] = item.getQuestionIndex();
					}
				}else if(asgn.getScramble() == 0){
					perm = new int[size];
					for(int i=0; i<size; i++){
						perm[i]=i;
					}
				}else
					perm = AnswerSheet.getSelection(size,size);

				int k=0;
				for(int i=0; i<asgn.size(); i++){
					try{
						QuestionGroup qgp = asgn.getQuestionGroup(i);
						int [] selection = AnswerSheet.getSelection(qgp.getSelect(), qgp.size());
						// Instruction modules keep the chosen questions in their group order. Only
						// which questions are picked is random.
						if(asgn.getMode() == Assignment.Mode.INSTRUCTION_MODULE)
							Arrays.sort(selection);
						for(int j = 0;j<selection.length;j++){

							AnswerSheetItemDTO ansDTO = new AnswerSheetItemDTO();
							// Item k is stored at slot perm[k], so the array ends up ordered by
							// display position. With perm {2,0,1}, the first item picked goes to
							// slot 2.
							ans_items[perm[k]] = ansDTO;
							ansDTO.setTestRecord(trDTO);
							
							QuestionRef qref = qgp.get(selection[j]);
							
							ansDTO.setTbLoc("db");
							ansDTO.setTopic(qref.getTopicNumber());
							ansDTO.setQuestion(qref.getLatestRevision());
							ansDTO.setQuestionIndex(perm[k]);
							ansDTO.setQuestionGroup(i);
							ansDTO.setQuestionRef(selection[j]);
							ansDTO.setWeighting(qgp.getWeighting());
							
							k++;
						}
					}catch(Exception e){
						// Any failure while reading a group's content surfaces as
						// BrokenAssignmentContentException.
						throw new BrokenAssignmentContentException(e);
					}
				}
			}
			List<AnswerSheetItemDTO> asi_list = new ArrayList<AnswerSheetItemDTO>(Arrays.asList(ans_items));
			trDTO.setAnswerSheetItems(asi_list);
			this.trDTO = trDTO;
		}

		/**
		 * Starts a new attempt from an existing one. The record is copied from its stored state
		 * with a new start time, zero duration and not fully graded.
		 */
		TestRecord(TestRecord tr, Date newStart){
			TestRecordDTO trdto = tr.trDTO;
			ClassDTO classDTO = trdto.getClassDTO();
			AssignmentDTO asgnDTO = trdto.getAssignment();
			activeTest = this;
			trDTO = clone(trdto);
			trDTO.setAssignment(asgnDTO);
			trDTO.setClassDTO(classDTO);
			trDTO.setStart(newStart == null ? new Date() : newStart);
			trDTO.setLastAction(newStart == null ? new Date() : newStart);
			trDTO.setFullyGraded(false);
			trDTO.setDuration(0);
			asgn = SystemConf.getClassConf(classDTO).getAssignment(asgnDTO);
			if(asgn.isTargeted() || asgn.isReuseAlgorithmicVariables()){
				// TODO: Go through the QuestionGroups and figure out what the start up lastQuestionWorked would be.
				trDTO.setLastQuestionWorked(0);
			}
			List<AnswerSheetItemDTO> asiDTOs = trdto.getAnswerSheetItems();
			int size = asiDTOs.size();
			int[] perm;
			// Only scramble mode 2 reshuffles a new attempt. Every other mode keeps the previous
			// order.
			switch(asgn.getScramble()){
			case 2:
				perm = AnswerSheet.getSelection(size,size);
				break;
			default:
				perm = new int[size];
				for(int i=0; i<size; i++) 
					perm[i]=i;
				break;
			}						  

			List<AnswerSheetItemDTO> newDTOList = new ArrayList<AnswerSheetItemDTO>();
			for (int i=0; i<size; i++) {
				// If it is necessary to reset, then resetting at the beginning should guarantee flow-down is consistent.
				int index = perm[i];
				AnswerSheetItemDTO ansDTO = trDTO.getAnswerSheetItems().get(index); // These should be sorted by perm order from the DB to start 
				// Items are renumbered to their new position, so question indexes always run
				// 0..size-1 in list order.
				ansDTO.setQuestionIndex(i);
				newDTOList.add(ansDTO);
				if(asgn.isTargeted()){
					boolean resetIfWrong = true;
					try {
						Question q = Question.getQuestion(ansDTO.getQuestion());
						// An essay still waiting for hand grading keeps its answer on a targeted
						// retake. It is left alone even though its grade is not 1.0.
						if("Essay".equals(q.getMode()) && !trdto.isFullyGraded()){
							resetIfWrong = false; // It is a pending essay question and should not be reseted.
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On a targeted retake, only answers below full credit are cleared and marked
					// wrong. Fully correct answers carry over.
					if (ansDTO.getGrade().doubleValue() != 1.0D && resetIfWrong) {
						QuestionGroup qgp = asgn.getQuestionGroup(ansDTO.getQuestionGroup());
						// The question needs to be reset, but first grab a new question version.
						if(asgn.getScramble() == 2 && qgp.size() > 1){
							// Switch question
							int[] ref = AnswerSheet.getSelection(1, qgp.size());
							// Its possible that this new question could be the same as the previous question
							// Not likely with a good test author, but possible.
							QuestionRef qref = qgp.get(ref[0]);
							if(!qref.isValid()){
								throw new BrokenAssignmentContentException(
										MessageUtils.getMessage("Student.Error.BrokenAssignmentQuestion", new Object[] { asgn.getName(), asgn.getContent().getUid(), getAssignmentClassName() }));
							}
							
							
							ansDTO.setTbLoc("db");
							ansDTO.setTopic(qref.getTopicNumber());
							ansDTO.setQuestion(qref.getLatestRevision());
							ansDTO.setQuestionRef(ref[0]);
							ansDTO.setWeighting(qgp.getWeighting());
						}
						ansDTO.setGrade(null);
						ansDTO.setGradeError(null);
						ansDTO.setSearchableResponseString(null);
						ansDTO.setSerializedResponse(null);
						ansDTO.setComment(null);
						ansDTO.setWrong(true);
						// Keeping the serialized version makes the retake use the same algorithmic
						// variables.
						if(!asgn.isReuseAlgorithmicVariables()){
							ansDTO.setSerializedVersion(null);
						}
					}else{
						ansDTO.setWrong(false);
					}
				}else{
					// A retake that is not targeted clears every answer.
					ansDTO.setGrade(null);
					ansDTO.setGradeError(null);
					ansDTO.setSearchableResponseString(null);
					ansDTO.setSerializedResponse(null);
					if(!asgn.isReuseAlgorithmicVariables()){
						ansDTO.setSerializedVersion(null);
					}
					ansDTO.setComment(null);
				}
			}
			trDTO.setAnswerSheetItems(newDTOList);
			sheet = new AnswerSheet(asgn, Student.this, this);
		}

		TestRecord(TestRecordDTO trdto){
			activeTest = this;
			try {
				trDTO = ServiceFactory.testRecordService().findByID(trdto.getId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			asgn = Student.this.cc.getAssignment(trdto.getAssignment());
			sheet = new AnswerSheet(asgn, Student.this, this);
		}
		
		/**
		 * The source is reloaded from the service before copying. The copy carries neither the id
		 * nor the external data, and its items point at the copy instead of the source.
		 */
		private TestRecordDTO clone(TestRecordDTO trdto){
			try {
				trdto = ServiceFactory.testRecordService().findByID(trdto.getId());
			} catch (ServiceProviderException e) {
				e.printStackTrace();
			}
			TestRecordDTO trDTO = new TestRecordDTO();
			trDTO.setActive(trdto.isActive());
			trDTO.setAssignment(trdto.getAssignment());
			trDTO.setDuration(trdto.getDuration());
			trDTO.setEdited(trdto.getEdited());
			trDTO.setExpiry(trdto.getExpiry());
			trDTO.setFullyGraded(trdto.isFullyGraded());
			if(trdto.getGradeProperties() != null){
				trDTO.setGradeProperties(trdto.getGradeProperties());
			}
			trDTO.setGradeType(trdto.getGradeType());
			trDTO.setLastAction(trdto.getLastAction());
			trDTO.setLastQuestionWorked(trdto.getLastQuestionWorked());
			trDTO.setMode(trdto.getMode());
			trDTO.setPassFail(trdto.isPassFail());
			trDTO.setPassingScore(trdto.getPassingScore());
			trDTO.setProctor(trdto.getProctor());
			trDTO.setRemoteAddress(trdto.getRemoteAddress());
			trDTO.setScore(trdto.getScore());
			trDTO.setStart(trdto.getStart());
			trDTO.setUser(trdto.getUser());
			trDTO.setClassDTO(trdto.getClassDTO());
			
			List<AnswerSheetItemDTO> items = new ArrayList<AnswerSheetItemDTO>();
			for(AnswerSheetItemDTO ansDTO:trdto.getAnswerSheetItems()){
				AnswerSheetItemDTO tgt = new AnswerSheetItemDTO();
				tgt.setQuestionIndex(ansDTO.getQuestionIndex());
				tgt.setQuestion(ansDTO.getQuestion());
				tgt.setQuestionGroup(ansDTO.getQuestionGroup());
				tgt.setQuestionRef(ansDTO.getQuestionRef());
				tgt.setQuestionType(ansDTO.getQuestionType());
				tgt.setSerializedVersion(ansDTO.getSerializedVersion());
				tgt.setTbLoc(ansDTO.getTbLoc());
				tgt.setTestRecord(trDTO);
				tgt.setTopic(ansDTO.getTopic());
				tgt.setWeighting(ansDTO.getWeighting());
				tgt.setGrade(ansDTO.getGrade());
				tgt.setGradeError(ansDTO .getGradeError());
				tgt.setSearchableResponseString(ansDTO.getSearchableResponseString());
				tgt.setSerializedResponse(ansDTO.getSerializedResponse());
				tgt.setComment(ansDTO.getComment());
				tgt.setWrong(ansDTO.isWrong());
				items.add(tgt);
			}
			trDTO.setAnswerSheetItems(items);
			return trDTO;
		}
		
		
		public void save(){
			try {
				// Don't save practice etests if and only if they are not adaptive
				if(!asgn.isAdaptive() && (asgn.getMode() == Assignment.Mode.PRACTICE || asgn.getMode() == Assignment.Mode.TUTORIAL)){
					return;
				}
				
				ServiceFactory.beginTransaction();
				
				TestRecordDTO testRecordDTO = getTestRecordDTO();
				List<AnswerSheetItemDTO> answerSheetItemList = testRecordDTO.getAnswerSheetItems();

				//save TestRecord DTO
				ServiceFactory.testRecordService().save(testRecordDTO);
				
				// The record is saved before its items. Grade history is written only for finished
				// tests. Hint penalties are written on every save.
				if(answerSheetItemList != null && !answerSheetItemList.isEmpty()){
					ServiceFactory.answerSheetItemService().save(answerSheetItemList);

					for(AnswerSheetItemDTO answerSheetItemDTO : answerSheetItemList){
						// save answer sheet item grade DTOs, only once the test is no longer active
						if(!isActive()){
							List<AnswerSheetItemGradeDTO> answerSheetItemGradeList = answerSheetItemDTO.getAnswerSheetItemGrades();
							if(answerSheetItemGradeList != null && !answerSheetItemGradeList.isEmpty()){
								ServiceFactory.answerSheetItemGradeService().save(answerSheetItemGradeList);
							}
						}

						// save Hint Penalty DTOs
						List<HintPenaltyDTO> hintPenalties = answerSheetItemDTO.getHintPenalties();
						if(hintPenalties != null && !hintPenalties.isEmpty()){
							ServiceFactory.hintPenaltyService().save(hintPenalties);
						}

					}
				}
				ServiceFactory.commitTransaction();
				
				// push the grade data
				WsUtils.pushGrade(getActiveClass(), getActiveClass().getStudent(getLogin()), this); 
			} catch (ServiceProviderException e) {
				ServiceFactory.rollbackTransaction();
				e.printStackTrace();
				throw new UserFriendlyException(
						MessageUtils.getMessage("Student.Error.SavingTestResults"));
			}
		}

		public boolean isActive(){
			return trDTO.isActive();
		}
		
		/**
		 * Add the question id to the Question ID list
		 * @param qIndex
		 * @param id
		 */
		public void setQuestionIndex(int qIndex, String id){
			// Inserting at qIndex shifts later ids up by one. qIndex must lie between 0 and the
			// current list size, or IndexOutOfBoundsException is thrown.
			questionIDList.add(qIndex,id);
		}
		
		/**
		 * Returns the question index at which the given id is found in
		 * the List. If not found, -1 will be returned
		 * @param id
		 * @return int
		 */
		public int getQuestionIndex(String id){
			return questionIDList.indexOf(id);
		}

		public long getId(){
			return trDTO.getId();
		}

		public String getLogin(){
			return Student.this.getLogin();
		}
		
		public Student getStudent(){
			return Student.this;
		}

		public String getFirstName(){
			return Student.this.getFirstName();
		}

		public String getMI(){
			return Student.this.getMI();
		}

		public String getLastName(){
			return Student.this.getLastName();
		}

		public String getSID(){
			return Student.this.getSID();
		}

		public String getAssignmentClassName(){ return getAnswerSheet().getAssignment().getName(); }
		public String getAssignmentContentName(){ return trDTO.getAssignment().getName(); }

		public long getAssignmentClassId(){
			return getAnswerSheet().getAssignment().getAssignmentClassId();
		}

		public long getAssignmentContentId(){
			return getAnswerSheet().getAssignment().getAssignmentContentId();
		}


		public AnswerSheet getAnswerSheet(){
			if(sheet == null){
				sheet = new AnswerSheet(asgn, Student.this, this);
			}
			return sheet;
		}
		public  Grade getGrade(){
			if(grade == null) grade= Grade.getGrade(getGradingProperties());
			return grade;
		}

		public Double getScore(){ return trDTO.getScore();}

		public Assignment getAssignment(){return asgn;}

		public Assignment.Mode getMode(){
			return Assignment.getMode(trDTO.getMode());
		}

		public void setMode(Assignment.Mode mode){
			trDTO.setMode(mode.getModeOrdinal());
		}

		public Date getStart(){
			return trDTO.getStart();
		}
		
		public void setStart(Date start){
			trDTO.setStart(start);
		}

		public Date getLastAction(){
			return trDTO.getLastAction();
		}

		public long getDuration(){
			return trDTO.getDuration();
		}

		public Date getEdited(){
			return trDTO.getEdited();
		}

		public InetAddress getRemote() throws UnknownHostException{
			return InetAddress.getByName(trDTO.getRemoteAddress());
		}
		
		public String getExternalData(){
			return trDTO.getExternalData();
		}

		public boolean isFullyGraded(){
			return trDTO.isFullyGraded();
		}

		void setEdited(Date d){
			trDTO.setEdited(d);
		}

		public void setFullyGraded(boolean x){
			trDTO.setFullyGraded(x);
		}

		void setActive(boolean x){
			trDTO.setActive(x);
		}

		void setRemote(InetAddress s){
			trDTO.setRemoteAddress(s.getHostAddress());
		}

		void grade(){
			grade(false, trDTO.getUser());
		}
		public void grade(boolean forced, UserDTO udto){
			// Reads the sheet field directly, so the answer sheet must already be built before
			// grading.
			grade = Grade.getGrade(sheet);

			UserDTO userDTO = udto;
			String msg;
			if(forced){
				msg = MessageUtils.getMessage("student.grade.force.msg");
			}else{
				msg = MessageUtils.getMessage("student.grade.initial.msg");
			}
			boolean fullyGraded = true;
			for (int i=0; i<sheet.getSize();i++) {
				sheet.getVersion(i); // These two lines force the ensemble version to be loaded, which is a parameter to getGrade.
				sheet.updateGradeHistory(i, sheet.getGrade(i), msg, userDTO); 
				// Any question that needs a human grader leaves the whole test not fully graded.
				if(sheet.getQuestion(i).isHumanGradable()){ // This means that a question that has already been hand-graded can have it's essay overwritten
					// at a later time. Not ideal, but it isn't possible to respond and then re-enter. To change this, check if
					// the last AnswerSheetItemGradeDTO was by the autograder or a professor and only count entries by autograder.
					// That would be at the question level, not the assignment level.
					fullyGraded = false;
				}
			}
			setFullyGraded(fullyGraded);

			Properties p = new Properties();
			grade.writeTo(p); 
			setGradeProperties(p);
			setScore(grade.score());
			// A duration of 0 means not yet recorded, so a regrade keeps the first duration.
			if(trDTO.getDuration() == 0 ) setDuration(System.currentTimeMillis());
			save();
		}


		public void setDuration(long time){
			// Duration is in milliseconds since the start. A test started at 10:00:00 and graded
			// at 10:25:00 stores 1500000.
			trDTO.setDuration(new Timestamp(time).getTime()-getStart().getTime());
		}

		TestRecordDTO getTestRecordDTO(){
			return trDTO;
		}

		private Properties getGradingProperties(){
			GradeProperties gp = trDTO.getGradeProperties();
			try {
				return GradePropertiesConverter.getProperties(gp);
			} catch (IOException e) {
				if(logger.isErrorEnabled()){
					logger.error("Error reading grade properties...");
					logger.error(e);
				}
				throw new RuntimeException(MessageUtils.getMessage("Student.Error.ReadingGradeProperties"));
			}
		}

		public void setGradeProperties(Properties p){
			try {
				GradeProperties gp = GradePropertiesConverter.getGradeProperties(p);
				trDTO.setGradeProperties(gp);
			} catch (IOException e) {
				if(logger.isErrorEnabled()){
					logger.error("Error writing grade properties...");
					logger.error(e);
				}
				throw new RuntimeException(MessageUtils.getMessage("Student.Error.WritingGradeProperties"));
			}
		}
		
		public void setScore(Double score){
			trDTO.setScore(score);
		}

		public long record(){
			save();
			return trDTO.getId();
		}

		public int getLastQuestionWorked(){
			return trDTO.getLastQuestionWorked();
		}
	}

	/**
	 * Class ActiveTestRecord
	 * This class manages information and actions necessary for
	 * a student taking an active/in-progress test
	 */
	public class ActiveTestRecord extends TestRecord{

		private static final long serialVersionUID = 1L;

		protected ActiveTestRecord(Assignment asgn, String externalData){
			super(asgn, externalData);
			trDTO.setActive(true);
			trDTO.setLastAction(new Date());
			// if the assignment has a time limit associated with it,
			// initialize the ActiveTestRecord expiry time to the time limit
			if(asgn.isTimeLimited()){
				// The expiry is the limit in minutes after creation: a 30 minute limit gives now
				// plus 1800000 ms.
				trDTO.setExpiry(new Date((System.currentTimeMillis() + (1000 * 60 * asgn.getTimeLimit()))));
			}
		}

		public ActiveTestRecord(TestRecord tr, Date newStart) {
			super(tr, new Date());
			trDTO.setActive(true);
			// this is NOT the first attempt, so reset the expiry time
			// if the assignment has a time limit
			Assignment asgn = this.getAnswerSheet().getAssignment();
			if(asgn.isTimeLimited()){
				Date expiry = new Date((System.currentTimeMillis() + (1000 * 60 * asgn.getTimeLimit())));
				trDTO.setExpiry(expiry);
			}
		}
		
		public ActiveTestRecord(TestRecordDTO trDTO){
			super(trDTO);
			trDTO.setActive(true);
		}
			
		public long record(){
			try{
				// The record is flagged inactive before saving, so the save also writes grade
				// history. If the save fails, the flag is set back to active.
				trDTO.setActive(false);
				return super.record();
			}catch(RuntimeException e){
				trDTO.setActive(true);
				throw new RuntimeException(MessageUtils.getMessage("Student.Error.RecordingTestResults"), e);
			}
		}


		public Date getLastAction(){
			return trDTO.getLastAction();
		}

		/** Time at which the test expires, or
		 * null if the student has unlimited time. */
		public Timestamp getExpiry(){
			// A null expiry means unlimited time. Otherwise a new Timestamp is returned each call.
			if(trDTO.getExpiry() == null){
				return null;
			}else{
				return new Timestamp(trDTO.getExpiry().getTime());
			}
		}
		
		public void setExpiry(Date d){
			trDTO.setExpiry(d);
		}

		/** Current time is after the time the test expires. */
		public boolean isExpired(){
			Date expiry = getExpiry();
			// A test with no expiry never expires.
			if(expiry != null && expiry.before(new Date())){
				return true;
			}else{
				return false;
			}
		}

		public void setEdited(Date d){
			super.setEdited(d);
		}

		public void setFullyGraded() {
			super.setFullyGraded(true);
		}

		public void setRemote(InetAddress s){
			super.setRemote(s);
		}

		public void grade(){
			super.grade();
		}
	}

	/**
	 * Only the cached test is saved. A student with no cached test saves nothing.
	 */
	public void save() {
		if (activeTest != null) {
			activeTest.save();
		}
	}
}
