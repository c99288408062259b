package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import gateway.question.BrokenQuestion;
import gateway.question.MathAppQuestion;
import gateway.question.MultipartQuestion;
import gateway.question.Question;

import java.io.Serializable;
import java.util.UUID;

/**  A question reference class.  This is basically a wrapper intended
 * to turn a reference to a question from the database into a reference
 * to a parsed question.  The reference can also have an optional annotation.
 */

public class QuestionRef implements Serializable{

	private static final long serialVersionUID = 1L;

	/** Append the annotation above the problem */
	public static final int PUT_ANNOTATION_ABOVE = 0;
	/** Append the annotation below the problem */
	public static final int PUT_ANNOTATION_BELOW = 1;
	/** Append the annotation at the top of the assignment */
	public static final int PUT_ANNOTATION_HEAD = 2;
	/** Append the annotation at the bottom of the assignment */
	public static final int PUT_ANNOTATION_FOOT = 3;

    private static final int DEFAULT_TOPIC_NUMBER = 0;

    private long questionId;
    private UUID questionUid;
    private Long latestRevision;
    private String annotation;
    private int annotationPos;

    public QuestionRef(long questionId) {
    	this.questionId = questionId;
    	// Loads the question only to record its UID and latest revision. If it is missing or
    	// loading fails, both stay null rather than throwing, and getLatestRevision then falls
    	// back to questionId.
    	try {
    	    Question qu = Question.getQuestion(questionId);

    	    if (qu != null) {
        	    this.questionUid = qu.getUid();
        	    this.latestRevision = qu.getLatestRevisionId();
    	    }
    	    else {
    	        this.questionUid = null;
    	        this.latestRevision = null;
    	    }

    	} catch(Exception e) {
    	    e.printStackTrace();
                this.questionUid = null;
                this.latestRevision = null;
    	}
    }

    public QuestionRef(long questionId, UUID questionUid) {
    	this.questionId = questionId;
        if (questionUid == null) {
            throw new NullPointerException("Question UID cannot be null");
        }
        this.questionUid = questionUid;
        this.latestRevision = null; 
    }

    public QuestionRef(Question question) {
    	this.questionId = question.getDbId();
        if (question.getUid() == null) {
            throw new NullPointerException("Question UID cannot be null");
        }
        this.questionUid = question.getUid();
        this.latestRevision = question.getLatestRevisionId();
    }

    /**
     * Unlike the UID-only constructors, this one does not reject a null UID.
     */
    public QuestionRef(Question question, String annotation, int annotationPosition) {
    	this.questionId = question.getDbId();
        this.questionUid = question.getUid();
        this.latestRevision = question.getLatestRevisionId();
        setAnnotation(annotation, annotationPosition);
    }

    public QuestionRef(QuestionDTO questionDTO, String annotation, int annotationPosition) {
    	this.questionId = questionDTO.getId();
        this.questionUid = questionDTO.getUid();
        this.latestRevision = questionDTO.getLatestRevisionId();
        setAnnotation( annotation, annotationPosition );
    }

    /**
     * Copies only the id and revision; the UID and annotation are left unset.
     */
    QuestionRef( QuestionRef q ) {
        questionId = q.questionId;
        latestRevision = q.latestRevision;
    }

    public QuestionRef(long questionId, UUID questionUid, String annotation, int annotationPosition) {
    	this.questionId = questionId;
        this.questionUid = questionUid;
        this.latestRevision = null; 
    	setAnnotation(annotation, annotationPosition);
    }

    public QuestionRef cloneRef(){
       // Built through the (id, UID, annotation) constructor, so the copy has no cached revision and reports
       // questionId as its latest revision until refreshed.
       QuestionRef newRef =  new QuestionRef(questionId, questionUid, null, 0);
       newRef.setAnnotation(annotation, annotationPos);

       return newRef;
    }

    public boolean equals(Object ob){
       if (ob instanceof QuestionRef){
           QuestionRef qr = (QuestionRef) ob;
           // Equality uses only questionId; the UID, revision and annotation are ignored.
           if (questionId==qr.questionId)
               return true;
           else
               return false;
       }else{
           return false;
       }
    }

    public int hashCode(){
       return (int) (questionId ^ (questionId >>> 32));
    }


    protected void refresh() {
	// update questionId to the latest revision
	synchronized (this) {
	    try {
		Long revision =
		    ServiceFactory.questionService().getLatestRevisionById(this.questionId);

		this.latestRevision = revision;
		// After a refresh the reference points at the latest revision itself, not the first id. If
		// the lookup fails, both fields stay as they were.
		this.questionId = revision;
	    } catch (ServiceProviderException e) {
		e.printStackTrace();
	    }
	}
    }

    public String getAnnotation(){
    	return annotation;
    }

    public int getAnnotationPosition(){
    	return annotationPos;
    }


    public String getDescription(){
        Question q = getQuestion();

        StringBuffer sb = new StringBuffer();
        // A broken question's label is a warning, not its id.
        if (q instanceof BrokenQuestion)
                sb.append("</a><i>").append(MessageUtils.getMessage("QuestionRef.Warning.BrokenQuestion")).append("</i>");
        else
                sb.append("Qu. ").append(questionId);

        if (q == null)
                return sb.toString();
    	return q.getDescription(DEFAULT_TOPIC_NUMBER, sb.toString());
    }

    /**
     * Gets a fully instantiated / parsed Question instance, which is
     * loaded from the database.  Falls back to the "Broken" question
     * if the question cannot be loaded.
     *
     * @return a fully instantiated / parsed Question instance
     */

    public Question getQuestion(){
    	try{
    		return Question.getQuestion(questionId);
    	} catch (Exception e) {

            try {
                // Any load failure falls back to the shared "Broken" question. Only if that also
                // fails does the caller get an exception naming the id.
                return Question.getQuestion("Broken");
            } catch (Exception ex){
                String m =
                        MessageUtils.getMessage("QuestionRef.Error.UnableToLoadQuestion") + "<p>"   +
                        "The question came from the question bank \"" +
                        MessageUtils.getMessage( "QuestionRef.Error.MustResolveQuestionError" ) + "<p>" +
                        MessageUtils.getMessage( "QuestionRef.Error.SeekHelpOnQuestionError", new Object[]{ Long.valueOf( questionId ) } );

                throw new UserFriendlyException(m);
            }
    	}
    }

    /**
     * Returns the database reference for the question.
     *
     * @return the questionNumber specifying the question to extract from the database
     */
    public long getQuestionNumber(){
        return questionId;
    }

    public UUID getQuestionUid() {
        return questionUid;
    }

    public long getLatestRevision() {
	// Without a cached revision, the reference's own id stands for the latest revision.
	return (latestRevision == null) ? questionId : latestRevision;
    }

    /**
     * Returns the topic number that the question checks.
     *
     * @return the topic number
     */
    public int getTopicNumber(){
        return DEFAULT_TOPIC_NUMBER;
    }

    /**
     * Determines whether a question is valid, that is, if it initializes successfully.
     * @return true if the question is valid, false otherwise.
     */
    public boolean isValid(){
    	// Loads and parses the question again on every call.
    	return getQuestion().initialize();
    }


    /**
     * Places an annotation.  Passing a null or blank string will clear the annotation.
     *
     * @param x the annotation
     */
    public void setAnnotation(String x, int pos){
    	if (x==null || x.trim().length()==0){
    		annotation=null; // Store no annotation.
    	}else{
    		annotation = x;
    		annotationPos = pos;
    	}


    }

    /**
     * Returns a description of the question.
     */
    public String toString(){
        return getDescription();
    }

	public boolean containsMathAppQuestion() {
		Question q = getQuestion();
		// The initialize result is ignored, so the type test below runs even for a question that
		// fails to initialize.
		q.initialize();

		if ( q instanceof MathAppQuestion ) {
			return true;
		} else if ( q instanceof MultipartQuestion ) {
			MultipartQuestion mpQuestion = (MultipartQuestion) q;

			if ( mpQuestion.containsMathAppQuestion() == true ) {
				return true;
			}
		}

		return false;
	}

}
