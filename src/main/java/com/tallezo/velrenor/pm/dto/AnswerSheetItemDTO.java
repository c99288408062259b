/*
 * Holds one answer sheet item: the response text, the grade and the question and branch positions,
 * with a reference to its test record. Grades and hint penalties are loaded lazily through
 * ServiceFactory services keyed on the item's id, but only once the id is positive. The add
 * methods append to those lists and set the child's back-reference to this item. compareTo orders
 * items by question index alone, and the test record travels as an object whose id the id
 * accessors read and write.
 */
package com.tallezo.velrenor.pm.dto;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.base.BaseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>APPLICATION:</b>
 * VelreNor Persistence Module
 * <p>
 * <b>DESCRIPTION:</b><br>
 *
 * Answer sheet item Data Transfer Object. Provides a very light weight object for 
 * communicating with the persistence manager.
 *
 */
public class AnswerSheetItemDTO extends BaseDTO implements Comparable<AnswerSheetItemDTO>
{
    private static final long serialVersionUID = 1L;
    
    public static final int UNSET = -1;
    
    /**
     * Starts as an empty record rather than null, so getTestRecordId and setTestRecordId can call
     * it at once; setTestRecord keeps that rule by replacing a null argument with a new record.
     */
    private TestRecordDTO testRecord = new TestRecordDTO();
    
	/**
	 * Null marks the grades as not yet loaded; getAnswerSheetItemGrades replaces it with the
	 * stored grades or an empty list.
	 */
	private List<AnswerSheetItemGradeDTO> answerSheetItemGrades = null;
    
	/**
	 * Starts empty, and getHintPenalties treats empty as not loaded.
	 */
	private List<HintPenaltyDTO> hintPenalties = new ArrayList<HintPenaltyDTO>();
	
	private long id;
	
	private String tbLoc;
	
	private int topic;
	
	private long question;
	
	private int questionIndex;
	
	private int questionGroup;
	
	private int questionRef;

    private int branch;
    
    private int branchIndex;

    private int action;

    private double branchWeight;

    private double difficulty;

    private String serializedResponse;
    
    private String serializedAnnotatedResponse;
    
	private String serializedVersion;

	private Double grade;
	
	private int weighting;
	
	private String questionType;
	
	private String comment;
    
	private String searchableResponseString;
	
	private boolean wrong;
	
	private String gradeError;
	
	/**
	 * Constructor
	 */
	public AnswerSheetItemDTO()
    {
		// A new item counts as wrong until a caller sets otherwise.
		this.setWrong(true);
    }
	
	/**
	 * Add an AnswerSheetItemGrade object 
	 * @param asiGrade
	 */
	public void addAnswerSheetItemGrade(AnswerSheetItemGradeDTO asiGrade)
	{
		// The item's grade follows the grade last added, so adding grades 0.5 and then 1.0 leaves
		// grade at 1.0.
		this.grade = asiGrade.getGrade();
		// Goes through the getter, so for a saved item whose grades are not yet in memory the
		// stored grades are loaded first and the new one is appended after them.
		this.getAnswerSheetItemGrades().add(asiGrade);
		asiGrade.setAnswerSheetItemDTO(this);
	}   	
	

	/** 
	 * Add a hintPenalty object
	 * @param penalty
	 */
	public void addHintPenalty(HintPenaltyDTO penalty)
	{
	    // Through the getter as well: a saved item with no penalties in memory loads the stored
	    // ones before this one is appended.
	    this.getHintPenalties().add(penalty);
	    penalty.setAnswerSheetItemDTO(this);
	}   	
	
	
	/**
	 * Ascending by questionIndex, so index 2 sorts before 5; two items with the same index compare
	 * as 0 whatever their other fields hold.
	 */
	public int compareTo(AnswerSheetItemDTO asidto)
	{
		return Integer.valueOf(this.questionIndex).compareTo(
			Integer.valueOf(asidto.getQuestionIndex()));
	}


	public List<HintPenaltyDTO> getHintPenalties()
    {
	    // An empty list counts as not loaded, so a saved item (id > 0) with no penalties queries
	    // the service on every call. A failed lookup is rethrown unchecked and the list stays as it was.
	    if(this.hintPenalties.isEmpty() &&
		  	this.id > 0){
		  	
	        try
            {
                // The loaded list replaces the field outright, and any later addHintPenalty
                // appends to that list.
                this.hintPenalties = ServiceFactory.hintPenaltyService().findByAnswerSheetItemId(this.id);
                // a loaded penalty is saved again with this item, as an added one is
                for (HintPenaltyDTO penalty : this.hintPenalties) {
                    penalty.setAnswerSheetItemDTO(this);
                }
            }
            catch (ServiceProviderException e)
            {
                throw new IllegalStateException("Cannot load the hint penalties of answer sheet item " + id, e);
            }
        }    
	    
        return this.hintPenalties;
    }


	public List<AnswerSheetItemGradeDTO> getAnswerSheetItemGrades()
    {
        // Loaded once for a saved item. An unsaved item (id <= 0) or a null result gets an
        // empty list that is kept, so the load is not retried. A failed lookup is rethrown unchecked.
        if (this.answerSheetItemGrades == null && this.id > 0) {

            try {
                this.answerSheetItemGrades = ServiceFactory.answerSheetItemGradeService().findByAnswerSheetItemId(this.id);
            }
            catch (ServiceProviderException e) {
                throw new IllegalStateException("Cannot load the grades of answer sheet item " + id, e);
            }
        }

        if (this.answerSheetItemGrades == null) {
        	this.answerSheetItemGrades = new ArrayList<AnswerSheetItemGradeDTO>();
        }

        return this.answerSheetItemGrades;
    }


	public String getComment()
	{
		return this.comment;
	}


	public Double getGrade()
	{
		return this.grade;
	}


	public long getId()
	{
		return this.id;
	}


	public long getQuestion()
	{
		return this.question;
	}


	public int getQuestionGroup()
	{
		return this.questionGroup;
	}


	public int getQuestionIndex()
	{
		return this.questionIndex;
	}


	public int getQuestionRef()
	{
		return this.questionRef;
	}


	public String getQuestionType()
	{
		return this.questionType;
	}


	public String getSearchableResponseString()
    {
	    return this.searchableResponseString;
    }


	public String getSerializedResponse()
	{
		return this.serializedResponse;
	}


	public String getSerializedVersion()
	{
		return this.serializedVersion;
	}


	public String getTbLoc()
	{
		return this.tbLoc;
	}


	public TestRecordDTO getTestRecord()
	{
		// The field is reassigned to whatever BaseDTO.getObject returns for it, so the returned
		// record and the held one stay the same object.
		this.testRecord = (TestRecordDTO)BaseDTO.getObject(this.testRecord);
		
		return this.testRecord;
	}
    

	public long getTestRecordId()
    {
        // Reads the id straight from the held record without passing it through BaseDTO.getObject
        // first.
        return this.testRecord.getId();
    }


	public int getTopic()
	{
		return this.topic;
	}

	public int getWeighting()
	{
		return this.weighting;
	}


	/**
	 * Accepts null, which makes the next getAnswerSheetItemGrades call on a saved item load the
	 * stored grades again.
	 */
	public void setAnswerSheetItemGrades(List<AnswerSheetItemGradeDTO> answerSheetItemGrades)
    {
        this.answerSheetItemGrades = answerSheetItemGrades;
    }


	public void setComment(String comment)
	{
		this.comment = comment;
	}


	public void setGrade(Double grade)
	{
		this.grade = grade;
	}

	
	public void setId(long id)
	{
		this.id = id;
	}


	public void setQuestion(long question)
	{
		this.question = question;
	}


	public void setQuestionGroup(int questionGroup)
	{
		this.questionGroup = questionGroup;
	}


	public void setQuestionIndex(int questionIndex)
	{
		this.questionIndex = questionIndex;
	}


	public void setQuestionRef(int questionRef)
	{
		this.questionRef = questionRef;
	}


	public void setQuestionType(String questionType)
	{
		this.questionType = questionType;
	}


	public void setSearchableResponseString(String searchableResponseString)
    {
	    this.searchableResponseString = searchableResponseString;
    }


	public void setSerializedResponse(String serializedResponse)
	{
		this.serializedResponse = serializedResponse;
	}
	
	public void setSerializedVersion(String serializedVersion)
	{
		this.serializedVersion = serializedVersion;
	}


	public void setTbLoc(String tbLoc)
	{
		this.tbLoc = tbLoc;
	}

	
	public void setTestRecord(TestRecordDTO testRecord)
	{
		//fall back to an empty record
		this.testRecord = (testRecord == null) ? new TestRecordDTO() : testRecord;
	}
	
	
	/**
	 * Changes the record object this item holds, which after setTestRecord(r) is r itself, so r's
	 * key changes too.
	 */
	public void setTestRecordId(long testRecordId)
	{
		//set only the key on the referenced record
		this.testRecord.setObjectId(testRecordId);
	}	

	public void setTopic(int topic)
	{
		this.topic = topic;
	}

	public void setWeighting(int weighting)
	{
		this.weighting = weighting;
	}

	public boolean isWrong() {
		return wrong;
	}

	public int getBranch() {
		return branch;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}

	public int getBranchIndex() {
		return branchIndex;
	}

	public void setWrong(boolean wrong) {
		this.wrong = wrong;
	}

	public void setBranchIndex(int branchIndex) {
		this.branchIndex = branchIndex;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public double getBranchWeight() {
		return branchWeight;
	}

	public void setBranchWeight(double branchWeight) {
		this.branchWeight = branchWeight;
	}

	public double getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(double difficulty) {
		this.difficulty = difficulty;
	}


	public String getGradeError() {
		return gradeError;
	}


	public void setGradeError(String gradeError) {
		this.gradeError = gradeError;
	}


	public String getSerializedAnnotatedResponse() {
		return serializedAnnotatedResponse;
	}


	public void setSerializedAnnotatedResponse(String serializedAnnotatedResponse) {
		this.serializedAnnotatedResponse = serializedAnnotatedResponse;
	}

}
