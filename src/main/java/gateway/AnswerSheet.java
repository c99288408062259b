package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.monitor.QuestionCache;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemGradeDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;
import com.tallezo.velrenor.pm.dto.TestRecordDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.qbeditor.mathml.RenderedInfo;
import com.tallezo.velrenor.ws.util.WsUtils;

import gateway.question.GradingException;
import gateway.question.Question;
import gateway.question.Version;
import gateway.question.random.RandomizationVariables;
import gateway.response.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import server.Server;

/**
 * The class for a student answer sheet.  This is what links assignments to students.
 */
public class AnswerSheet
    implements Cloneable, Serializable
{
    /**
     * Defines a unique identifier for the serialization of instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An instance of a logger. Used to write out debugging information.
     */
    private static final Logger logger = Logger.getLogger( AnswerSheet.class );

    /*
     * An unset integer value.
     */
    public static final int UNSET = -1;

    /*
     * The location of the test bank.
     */
    public static final String DEFAULT_TB_LOCATION = "db";

    /**
     * The TestRecordDTO object.
     */
    private TestRecordDTO trDTO;

    /**
     * The Assignment object.
     */
    private Assignment asgn;

    /**
     * The Student object.
     */
    private Student owner;

    /**
    * The ClassConf object.
    */
    private ClassConf cc;

    /**
     * Stores a local cache of questions.
     */
    private Map<Long, Question> localCache = new HashMap<Long, Question>();

    /**
     * Returns if the assignment questions should be allocated immediately (immediate
     * presentation of an assignment).  Mastery, tutorial and adaptive assignments
     * return false for this.
     */
    protected static boolean isImmediateAllocate( Assignment a ) {
        if ( a.getMode() == Assignment.Mode.MASTERY || a.getMode() == Assignment.Mode.TUTORIAL || a.isAdaptive())
            return false;

        return true;
    }

    /**
     * Create a AnswerSheet for an Assignment. If a student is not present, then it is merely
     * used as a template. This creates a 'fresh' answer sheet for an assignment.
     */
    public AnswerSheet( Assignment theAssignment, Student student, Student.TestRecord tr )
    {
        // Without an assignment the sheet is left with every field null.
        if ( theAssignment == null )
        {
            logger.error( "Attempt to create a new answersheet failed: missing assignment reference in class " +
                          student.getActiveClass().getClassName() );
            return;
        }

        if ( logger.isDebugEnabled() )
        {
            // A failure while building the debug message is logged and never stops construction.
            try
            {
                String asgn_name = theAssignment.getName();
                String class_name = theAssignment.getClassConf().getClassName();

                logger.debug( "creating new answersheet using assignment " +
                              asgn_name + " from class " + class_name );
            }
            catch( Exception e )
            {
                logger.debug( e );
            }
        }

        asgn = theAssignment;

        cc = theAssignment.getClassConf();

        // A null student gives a placeholder student bound to the assignment's class, so the sheet
        // can serve as a template.
        if ( student == null )
            student = new Student( null, cc );

        owner = student;

        if ( tr == null )
        {
            tr = student.new TestRecord(theAssignment, null);
        }


        // The sheet works on the test record's own DTO, so items added here become the record's
        // items.
        trDTO = tr.trDTO;

    }


    /**
     * Picks m distinct indices from 0..n-1 in random order, so m must not exceed n. An m of 0
     * gives an empty array.
     */
    public static int [] getSelection ( int m, int n ) {
        boolean [] isSelected = new boolean [n];
        int [] selection = new int[m];

        for ( int i = 0; i < m; ++i ) {
            // k is drawn from the n-i indices still free, and the walk below stops on the (k+1)th
            // free one. For n=5 with only index 1 taken and k=1, j passes 0 (k becomes 0), skips
            // 1, and stops at 2.
            int k = (int) (Math.random()*(n-i));
            int j = -1;
            while ( k >= 0 ) {
                ++j;
                if ( !isSelected[j] )
                    --k;
            }

            selection[i] = j;
            isSelected[j] = true;
        }

        return selection;
    }


    /**
     * Returns the AnswerSheet question item at the specified list position.
     *
     * @param  k int index into the answer sheet
     * @return ansDTO
     *
     */
    public AnswerSheetItemDTO getAnswerSheetItemDTO( int k )
    {
        return trDTO.getAnswerSheetItems().get( k );
    }

    /**
     * Add an answer sheet item to the answer sheet item list.
     *
     * @param  i int index into the assignment question groups
     *
     */
    public synchronized void addQuestionGroup( int i ) throws IOException
    {
        QuestionGroup qgp = asgn.getQuestionGroup( i );
        // Must run before the new item is added, since selection looks at the items already on the
        // sheet.
        int quIndex = selectNextQuestion( i );

        // Create a new answer sheet item bean
        AnswerSheetItemDTO ansDTO =  new AnswerSheetItemDTO();
        ansDTO.setTestRecord( trDTO );
        ansDTO.setQuestionGroup( i );
        ansDTO.setQuestionRef( quIndex );

        QuestionRef qref = qgp.get(quIndex);

        // Specify storage location
        ansDTO.setTbLoc( DEFAULT_TB_LOCATION );

        // Specify topic and question
        ansDTO.setTopic( qref.getTopicNumber() );
        ansDTO.setQuestion( qref.getQuestionNumber() );

        // Set the weighting for this question
        ansDTO.setWeighting( qgp.getWeighting() );

        // Store
        List<AnswerSheetItemDTO> items = trDTO.getAnswerSheetItems();

        // The question index equals the item's position in the list because it is read just before
        // the add. The method is synchronized so two adders cannot take the same index.
        ansDTO.setQuestionIndex( items.size() );

        items.add( ansDTO );
    }

    /**
     * Add an answer sheet item for a question group of an adaptive assignment branch.
     *
     * @param  branch       index of the assignment branch
     * @param  branchIndex  index of the question group within the branch
     * @param  action       the branch action
     *
     */
    public synchronized void addQuestionGroup( int branch, int branchIndex, int action ) throws IOException
    {
        // Only valid on adaptive assignments. Any other assignment type throws ClassCastException
        // here.
        AssignmentBranch asgnBranch = ((AdaptiveAssignment) (Object) asgn).getBranch( branch );
        QuestionGroup qgp = asgnBranch.getQuestionGroup( branchIndex );

        int groupIndex = qgp.getOrderId();

        // Selection draws from asgn.getQuestionGroup(groupIndex), while the result indexes qgp
        // below. The group's order id therefore has to be its position among the assignment's
        // question groups.
        int quIndex = selectNextQuestion( groupIndex );

        // Create a new answer sheet item bean
        AnswerSheetItemDTO ansDTO =  new AnswerSheetItemDTO();
        ansDTO.setTestRecord( trDTO );
        ansDTO.setQuestionGroup( groupIndex );
        ansDTO.setQuestionRef( quIndex );

        ansDTO.setBranch( branch );
        ansDTO.setBranchIndex( branchIndex );
        ansDTO.setAction( action );

        QuestionRef qref = qgp.get(quIndex);

        // Specify storage location
        ansDTO.setTbLoc( DEFAULT_TB_LOCATION );

        // Specify topic and question
        ansDTO.setTopic( qref.getTopicNumber() );
        ansDTO.setQuestion( qref.getQuestionNumber() );

        // Set the weighting for this question group
        ansDTO.setWeighting( qgp.getWeighting() );

        //Set the weighting between branches
        ansDTO.setBranchWeight( asgnBranch.getWeight() );

        //Set the question difficulty
        ansDTO.setDifficulty( qref.getQuestion().getDifficulty() );

        // Store
        List<AnswerSheetItemDTO> items = trDTO.getAnswerSheetItems();

        ansDTO.setQuestionIndex( items.size() );

        items.add( ansDTO );
    }






    /**
     * Picks a random question from the group while steering away from questions already on the
     * sheet. A question never matched is accepted at once. One last matched at item index L is
     * accepted only after the acceptance line has risen to L, so older repeats are tolerated
     * before recent ones.
     */
    private int selectNextQuestion( int qgpIndex ) throws IOException
    {
        final int MIN_TRIES = 5;
        int size = getSize();

        QuestionGroup qgp = asgn.getQuestionGroup( qgpIndex );
        int qgpSize = qgp.size();

        // The first MIN_TRIES attempts (acceptLine -5 to -1) accept only unmatched questions. Each
        // later attempt also admits items used at or before acceptLine. With 3 items on the sheet
        // that gives 8 attempts in all.
        for ( int acceptLine = -MIN_TRIES; acceptLine < size; ++acceptLine )
        {
            int selectedQu = (int) (Math.random()*qgpSize);
            // Starting at -MIN_TRIES makes an unmatched question pass the test below on every
            // attempt.
            int lastUseIndex = -MIN_TRIES;

            // Scans backward so the first match is the latest use. Matching goes through
            // QuestionRef.equals against a ref built from the item's stored question id.
            for( int i = size-1; i >= 0; --i )
                if ( qgp.get( selectedQu ).equals( getQuestionRef( i ) ) )
                {
                    lastUseIndex = i;
                    break;
                }

            if ( lastUseIndex <= acceptLine )
                return selectedQu;
        }

        // Every attempt hit a repeat that was too recent, so any question in the group is taken.
        return (int) (Math.random()*qgpSize);
    }

    /**
     * Returns the Assignment object.
     *
     * @return asgn
     *
     */
    public Assignment getAssignment()
    {
        return asgn;
    }

    /**
     * Returns the Student object.
     *
     * @return owner
     *
     */
    public Student getStudent()
    {
        return owner;
    }

    /**
     * Returns the comment associated with the question.
     *
     * @param  k int index into the answer sheet
     * @return getAnswerSheetItemDTO
     *
     */
    public String getComment( int k )
    {
        return getAnswerSheetItemDTO( k ).getComment();
    }

    /**
     * Returns the grade history associated with the question.
     *
     * @param  k int index into the answer sheet
     * @return the list of grades
     *
     */
    public List<AnswerSheetItemGradeDTO> getGradeHistory( int k )
    {
        return getAnswerSheetItemDTO( k ).getAnswerSheetItemGrades();
    }

    /**
     * Saves the current state of this answer sheet item.
     *
     * @param position The index of the answer sheet item
     *
     */
    public void saveItem(int position)
    {
        // The record, the item, its grades and its hint penalties are saved in one transaction and
        // rolled back together.
        ServiceFactory.beginTransaction();

        try
        {
            // Get the answer sheet item dto
            AnswerSheetItemDTO answerSheetItemDTO = getAnswerSheetItemDTO(position);

            // A null item still commits, with nothing saved.
            if (answerSheetItemDTO != null)
            {
                ServiceFactory.testRecordService().save(trDTO);
                ServiceFactory.answerSheetItemService().save(answerSheetItemDTO);

                // Get the grade
                List<AnswerSheetItemGradeDTO> answerSheetItemGradeList =
                    answerSheetItemDTO.getAnswerSheetItemGrades();

                if (answerSheetItemGradeList != null &&
                    !answerSheetItemGradeList.isEmpty())
                {
                    ServiceFactory.answerSheetItemGradeService().save(answerSheetItemGradeList);
                }

                // Get the hint penalties
                List<HintPenaltyDTO> hintPenaltyList =
                    answerSheetItemDTO.getHintPenalties();

                if (hintPenaltyList != null && !hintPenaltyList.isEmpty())
                {
                    ServiceFactory.hintPenaltyService().save(hintPenaltyList);
                }
            }

            // The grade is pushed to the web service only after the commit succeeds.
            ServiceFactory.commitTransaction();

            // Pluck the updated grade and push it to the web service
            WsUtils.pushGrade(cc, owner, owner.getTestRecordByAssignmentClassId( asgn.getAssignmentClassId() ) );
        }
        catch (ServiceProviderException e)
        {
            ServiceFactory.rollbackTransaction();
            e.printStackTrace();
            // Callers get a localized message instead of the service error.
            throw new UserFriendlyException( MessageUtils.getMessage( "Student.Error.SavingTestResults" ) );
        }

    }

    /**
     * Add a new grade to the answer sheet items grades.
     *
     * @param  k int index into the answer sheet
     *
     */
    public void updateGradeHistory( int k, Double grade, String comment, UserDTO user )
    {
        // Create a new grade
        AnswerSheetItemGradeDTO asiGrade = new AnswerSheetItemGradeDTO();
        asiGrade.setComment(comment);
        asiGrade.setGrade(grade);
        // A grade entry always carries a user; a null user becomes an empty UserDTO. This only
        // adds to the history. The current grade is set by setGrade, and nothing is saved until
        // saveItem.
        if (user == null) user = new UserDTO();
        asiGrade.setUserDTO(user);
        asiGrade.setModified( new Date() );

        getAnswerSheetItemDTO( k ).addAnswerSheetItemGrade(asiGrade);
    }

    /**
     * Returns the hint penalties associated with the question.
     *
     * @param  k int index into the answer sheet
     * @return getAnswerSheetItemDTO
     *
     */
    public List<HintPenaltyDTO> getHintPenalties( int k )
    {
        return getAnswerSheetItemDTO( k ).getHintPenalties();
    }

    /**
     * Add a new hint penalty to the answer sheet item and persist it.
     *
     * @param  k int index into the answer sheet
     *
     */
    public void addHintPenalty( int k, HintDTO hintDTO  )
    {
        HintPenaltyDTO penalty = new HintPenaltyDTO();
        penalty.setHintDTO(hintDTO);
        penalty.setModified( new Date() );

        // Add the hint penalty to the collection
        getAnswerSheetItemDTO( k ).addHintPenalty( penalty );

        // Persist the new hint penalty
        try
        {
            // The penalty is saved at once, outside any transaction. A failure is only printed.
            // The penalty stays in the item's list, where saveItem saves it along with the others.
            ServiceFactory.hintPenaltyService().save(penalty);
        }
        catch (ServiceProviderException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Check if the given hint has a penalty recorded for this answer.
     *
     * @param  k int index into the answer sheet
     *
     */
    public boolean isHintReferenced( int k, long hintId  )
    {
        Iterator iterator = getHintPenalties( k ).iterator();
        HintPenaltyDTO dto = null;
        boolean result = false;

        // Iterate across the set of hints
        while (iterator.hasNext())
        {
            dto = (HintPenaltyDTO)iterator.next();

            if (dto.getHintId() == hintId)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Check if a hint was seen for this particular answer.
     *
     * @param  k int index into the answer sheet
     *
     */
    public boolean isHintSeen( int k  )
    {
        // Any recorded penalty counts as a seen hint.
        return !getHintPenalties( k ).isEmpty();
    }

    /**
     * Sets the comment on a question.
     *
     * @param  k    index of the question to be commented on
     * @param  s    text of the comment
     *
     */
    public void setComment( int k, String s )
    {
        getAnswerSheetItemDTO( k ).setComment( s );
    }

    /**
     * Gets the feedback policy for this answer sheet.
     *
     * @return   feedback policy
     *
     */
    public Assignment.FeedbackPolicy getFeedbackPolicy()
    {
        if ( asgn == null )
            return null;

        return asgn.getFeedbackPolicy();
    }

    /**
     * Gets the grade on a question.
     *
     * @param  k    index of the question
     * @return      the grade, or 0 if none is set
     *
     */
    public double getGrade( int k )
    {
        Double grade = getAnswerSheetItemDTO( k ).getGrade();
        // An item without a grade counts as 0 here and in every total built from this method.
        return grade == null?0:grade.doubleValue();
    }

    /**
     * Returns the aggregate weighted score across all questions
     * on the answer sheet.
     *
     * @return   double score
     *
     */
    public double getTotalScore()
    {
        // Each grade is scaled by its item's weighting. Grades 0.5 and 1 with weightings 2 and 3
        // give 0.5*2 + 1*3 = 4, against a getTotalAvailable of 5.
        int size = getSize();
        double score = 0;

        for ( int k = 0; k < size; ++k )
        {
            Double x = getGrade( k );
            double s = x == null?0:x.doubleValue();

            score += s*getWeighting( k );
        }

        return score;
    }

    /**
     * Returns the aggregate non-weighted score across all questions
     * on the answer sheet.
     *
     * @return   double score
     *
     */
    public double getTotalNonWeightedScore()
    {
        int size = getSize();
        double score = 0;

        for ( int k = 0; k < size; ++k )
        {
            Double x = getGrade( k );
            double s = x == null?0:x.doubleValue();

            score += s;
        }

        return score;
    }

    /**
     * Returns the total available score across all questions
     * on the answer sheet.
     *
     * @return   total weighting
     *
     */
    public int getTotalAvailable()
    {
        int size = getSize();
        int total = 0;

        for ( int k = 0; k < size; ++k )
            total += getWeighting( k );

        return total;
    }

    /**
     * Returns true if any questions on the answer sheet
     * can be graded by another human; false otherwise.
     * Note: This method does not take into consideration randomization in
     * the questions.
     *
     * @return   whether any question is human gradable
     *
     */
    public boolean isHumanGradable()
    {
        int size = getSize();
        boolean x = false;

        // Loads every question on the sheet. An item that fails to load is judged through the
        // "Broken" placeholder.
        for ( int k = 0; k < size; ++k )
            x |= getQuestion( k ).isHumanGradable();

        return x;
    }

    /**
     * Sets the grade on a question.
     *
     * @param  i    index for the question
     * @param  x    grade to be set on the question
     *
     */
    public void setGrade( int i, Double x )
    {
        getAnswerSheetItemDTO(i).setGrade( x );
    }

    /**
     * Returns the kth question of the answer sheet, using the local cache where possible.
     * If the question cannot be loaded, a broken question is returned.
     *
     * @param  k    index of the question sought
     * @return      the question
     *
     */
    public Question getQuestion( int k )
    {
        Question q;
        try
        {
            // Every successful call also writes the question's mode onto the item as its question
            // type.
            AnswerSheetItemDTO ansDTO = getAnswerSheetItemDTO(k);
            q = localCache.get(ansDTO.getQuestion());
            if (q == null)
            {
                q = QuestionCache.getQuestion(ansDTO.getQuestion());
                // The cache is filled under getDbId, so later lookups hit only when that equals
                // the item's stored question id.
                localCache.put(q.getDbId(), q);
            }
            // Add the question type
            ansDTO.setQuestionType(q.getMode());
        }
        catch (Exception e)
        {
            // Any load failure yields the "Broken" question instead of an exception, so rendering
            // callers always get a question back.
            logger.error(e);
            q = Question.getQuestion("Broken");
        }

        return q;
    }

    /**
     * Returns the question plus the instructor's annotated response and feedback (possibly)
     * in HTML.
     * @param  i    index of the question sought
     * @return      the question in HTML and possibly other stuff!
     */
    public String getAnnotatedResponseInHTML( int i, boolean viewGradebook) {
        Question qu = getQuestion( i );
        Response
            // checked response that students see
            resp = getResponse( i ),
            // response that instructor can annotate
            annotatedResponse = getAnnotatedResponse( i );

        String quInHtml ;
        Version v;
        double grade;
        Assignment.FeedbackPolicy fbPolicy;

        // Without an annotated response there is nothing to show, and the result is an empty
        // string.
        if (annotatedResponse != null) {
            v = getVersion( i );
            grade = getGrade( i );
            if (viewGradebook) {
                // Gradebook views show all feedback regardless of the assignment's policy.
                fbPolicy = new Assignment.FeedbackPolicy ( true,
                Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS,
                Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS,
                Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS );
            } else {
                fbPolicy = getFeedbackPolicy();
            }

            // A version the question cannot initialize from is shown as the question's incomplete
            // message.
            if ( ! qu.initialize( v ) ) {
                quInHtml = qu.getIncompleteMsg();
            } else {

                // Pass the hint penalties to the response so that it can include an explanation.
                if (resp != null)
                {
                    resp.setHintPenalties(getHintPenalties(i));
                }

                quInHtml = qu.commentOnResponseInHtml(annotatedResponse, grade, v ,fbPolicy);
                RenderedInfo ri = MathRenderer.parse(quInHtml, 0);
                quInHtml = ri.getQuestion();
            }
        } else {
            quInHtml = "";
        }

        return quInHtml;
    }

    /**
     * Returns the question plus the student's response and feedback (possibly)
     * in HTML.
     * @param  i    index of the question sought
     * @return      the question in HTML and possibly other stuff!
     */
    public String getQuestionInHTML( int i, boolean viewGradebook) {
        Question qu = getQuestion( i );
        Response resp = getResponse( i ); // checked response that students see
        String quInHtml ;
        Version v;
        double grade;
        Assignment.FeedbackPolicy fbPolicy;

        v = getVersion( i );
        grade = getGrade( i );
        if (viewGradebook) {
            fbPolicy = new Assignment.FeedbackPolicy ( true, Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS,
            Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS, Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS );
        } else {
            fbPolicy = getFeedbackPolicy();
        }

        if ( ! qu.initialize( v ) ) {
            quInHtml = qu.getIncompleteMsg();
        } else {

            // Pass the hint penalties to the response so that it can include an explanation.
            if (resp != null)
            {
                resp.setHintPenalties(getHintPenalties(i));
            }

            quInHtml = qu.commentOnResponseInHtml(resp, grade, v, fbPolicy, String.valueOf(i));
            RenderedInfo ri = MathRenderer.parse(quInHtml, 0);
            quInHtml = ri.getQuestion();
        }

        return quInHtml;
    }

    /**
     * Returns a QuestionRef for the question of the ith answer sheet item.
     *
     * @param  i    index of the question sought
     * @return      the question reference
     *
     */
    private QuestionRef getQuestionRef( int i ) throws IOException
    {
        return new QuestionRef(
            getAnswerSheetItemDTO(i).getQuestion() );
    }

    /**
     * Returns the original question reference (referenced by an assignment definition)
     * related to the kth question of the answer sheet.
     *
     * @param  k    index of the question sought
     * @return      the question reference, or null
     *
     */
    private QuestionRef getOrigQuestionRef( int k )
    {
        try
        {
            int i = getAnswerSheetItemDTO(k).getQuestionGroup();
            int j = getAnswerSheetItemDTO(k).getQuestionRef();

            // Out-of-range group or reference indexes give null. This comes either from this check
            // or from the caught IndexOutOfBoundsException, for instance when j equals the group
            // size.
            if (asgn == null || i >= asgn.size() || j > asgn.getQuestionGroup( i ).size() )
                return null;

            return asgn.getQuestionGroup( i ).get( j );
        }
        catch( IndexOutOfBoundsException e )
        {
            return null;
        }
    }

    /**
     * Returns the annotation associated with this question or null if none was given or
     * it cannot be retrieved.
     * Annotations are HTML to be displayed before the question (semantically, they can be
     * anything, though, as long as the question is the LAST item on the form and any necessary
     * opening and closing syntax is in place.
     *
     * @param  k    index of the question sought
     * @return      the annotation
     *
     */
    public String getAnnotation( int k )
    {
        QuestionRef qr = getOrigQuestionRef( k );
        return qr == null?null:qr.getAnnotation();
    }

    /**
     * Returns the annotation position associated with the given index, or 0 if the
     * question reference cannot be retrieved.
     *
     * @param  k    index of the question sought
     * @return      the annotation position
     *
     */
    public int getAnnotationPosition( int k )
    {
        QuestionRef qr = getOrigQuestionRef( k );
        return qr == null?0:qr.getAnnotationPosition();
    }

    /**
     * Returns the index of the question group from which the kth question was generated.
     *
     * @param  k    index of the question sought
     * @return      the question group index
     *
     */
    public int getQuestionGroup( int k )
    {
        return getAnswerSheetItemDTO(k).getQuestionGroup();
    }

    /**
     * Returns the index of the question reference from which the kth question was generated.
     *
     * @param  k    index of the question sought
     * @return      the question reference index
     *
     */
    public int getQuestionRefIndex( int k )
    {
        return getAnswerSheetItemDTO(k).getQuestionRef();
    }

    /**
     * Returns the index of the question branch from which the kth question was generated.
     *
     * @param  k    index of the question sought
     * @return      the branch index
     *
     */
    public int getBranch( int k )
    {
        return getAnswerSheetItemDTO(k).getBranch();
    }

    /**
     * Returns the index of the question branch group from which the kth question was generated.
     *
     * @param  k    index of the question sought
     * @return      the branch group index
     *
     */
    public int getBranchIndex( int k )
    {
        return getAnswerSheetItemDTO(k).getBranchIndex();
    }

    /**
     * Returns the question branch group action from which the kth question was generated.
     *
     * @param  k    index of the question sought
     * @return      the action
     *
     */
    public int getAction( int k )
    {
        return getAnswerSheetItemDTO(k).getAction();
    }

    /**
     * Returns the student's response to the kth question of the answer sheet.
     *
     * @param  k    index of the question sought
     * @return      the response to question k
     *
     */
    public Response getResponse( int k ) throws ArrayIndexOutOfBoundsException
    {
        return Response.getResponse(
            getAnswerSheetItemDTO(k).getSerializedResponse() );
    }

    /**
     * Returns instructor's annotated response to the kth question of the answer sheet.
     *
     * @param  k    index of the given question
     * @return      the annotated response
     *
     */
    public Response getAnnotatedResponse( int k )  throws ArrayIndexOutOfBoundsException
    {
        return Response.getResponse(
            getAnswerSheetItemDTO(k).getSerializedAnnotatedResponse() );
    }

    /**
     * Stores instructor's annotated response into the ith item of the answer sheet.
     *
     * @param  i                  index of the given question
     * @param  annotatedResponse  the response
     *
     */
    public void setAnnotatedResponse( int i, Response annotatedResponse )
    {
        AnswerSheetItemDTO ansDTO =
            getAnswerSheetItemDTO( i );

        // A null annotation leaves the existing one in place.
        if ( annotatedResponse != null )
            ansDTO.setSerializedAnnotatedResponse( annotatedResponse.toString() );

    }

    /**
     * Stores the response to question i and computes the grade.
     *
     * @param  i    the index of the question
     * @param  resp the response
     *
     */
    public void setResponse( int i, Response resp )
    {
        // Resubmitting an identical response returns without regrading or touching the record.
        Response previousResponse = getResponse( i );

        if ( resp != null )
            if ( resp.equals( previousResponse ) )
                return;

        // Without a new response, regrade the stored one
        if ( resp == null )
            resp = getResponse( i );

        AnswerSheetItemDTO ansDTO =
            getAnswerSheetItemDTO(i);

        if ( resp != null )
        {
            Version v = getVersion( i );
            Question qu = getQuestion( i );

            // NOTE: this algorithm relies on the randomization variables, which
            // must be set and living in Version.  So, the next line is needed!
            qu.initialize();

            // The response is stored before grading because grade is handed this sheet.
            ansDTO.setSerializedResponse( resp.toString() );
            ansDTO.setSearchableResponseString( resp.getValues() );

            // A GradingException leaves the grade at 0 and keeps its message on the item.
            Double grade = new Double( 0 );

            try
            {
                grade = new Double ( qu.grade( i, this, resp, v ) );
            }
            catch ( GradingException ge )
            {
                ansDTO.setGradeError( ge.getLocalizedMessage() );
            }

            // The item grade is set first because the record score below is recomputed from all
            // items. It is unweighted for mastery assignments and weighted otherwise.
            ansDTO.setGrade( grade );

            // Store the grade and the date in the TestRecord
            if ( asgn.getMode() == Assignment.Mode.MASTERY )
                trDTO.setScore( getTotalNonWeightedScore() );
            else
                trDTO.setScore( getTotalScore() );

            // Log out the record to the test history log
            try
            {
                // The logged score is the plain sum of grades whatever the mode. A logging failure
                // is printed and does not stop the update.
                int size = getSize();
                double score = 0;

                for ( int k = 0; k < size; ++k )
                    score += getGrade( k );

                TestLogger.log( asgn.getClassConf().getClassName(), asgn.getName(),
                    owner, score,
                    "In progress" );
            }
            catch ( Exception e )
            {
                Server.err.println( "Unable to log test result:" );
                e.printStackTrace();
            }

            // Store the temporal location of the action
            trDTO.setLastAction( new Date() );
            // Last action and last question worked change only when there was a response to grade.
            trDTO.setLastQuestionWorked( i );
        }
    }

    /**
     * Sets the overall score on the test.
     *
     * @param score The score achieved on the test
     *
     */
    public void setTestScore( double score )
    {
        trDTO.setScore( score );
    }

    /**
     * Gets the overall score on the test.
     *
     * @return The score achieved on the test
     *
     */
    public double getTestScore()
    {
        return trDTO.getScore();
    }

    /**
     * Returns the number of questions on the answer sheet.
     *
     * @return   number of answer sheet items
     *
     */
    public int getSize()
    {
        return trDTO.getAnswerSheetItems().size();
    }

    /**
     * Returns the Version of the question at the kth position of the answer sheet
     *
     * @param  k    of the question whose version is sought
     * @return      the version of the question
     *
     */
    public Version getVersion( int k )
    {
        return getVersion( k, false );
    }

    /**
     * Returns the Version of the question at the kth position of the answer sheet
     *
     * @param  k    of the question whose version is sought
     * @return      the version of the question
     *
     */
    public Version getVersion( int k, boolean regenerateVersion )
    {
        Version v = generateVersion( k, regenerateVersion );

        // Replace the response fields in this version
        try
        {
            // Works on a clone so the response and grade values added below stay out of the
            // version object generateVersion returned.
            v = (Version)v.clone();
            RandomizationVariables rand = v.getRandomization();

            int size = getSize();

            // Every question with an ID exposes response.<id> and grade.<id>, so one question can
            // use another's answer. An unanswered question gets an empty response.
            for ( int i = 0; i < size; ++i )
            {
                Response resp = getResponse( i );
                Double gr = getGrade( i );
                String id = getQuestion( i ).getID();

                if ( id != null )
                {
                    if ( resp == null )
                        rand.setValue( "response." + id, "" );
                    else
                        storeResponseToQuestionEnvironment( rand, resp, "response." + id );

                    // Did we get a grade?  If not, insert -1.
                    if ( gr == null )
                        rand.setValue( "grade." + id, "-1" );
                    else // We got a grade.  Insert it.
                        rand.setValue( "grade." + id, gr.toString() );

                    // Only the question at k also sees its own response under the plain name
                    // "response".
                    if ( i == k && resp != null )
                    {
                        storeResponseToQuestionEnvironment( rand, resp, "response" );
                    }

                }
            }

            return v;
        }
        catch( CloneNotSupportedException e )
        {
        }

        // If cloning is unsupported, the version comes back without any response or grade values.
        return v;
    }

    /**
     * Returns the version of the question at position k.  If necessary, the question
     * is regenerated.
     *
     * @param  k    index of the question
     * @return      the version
     *
     */
    public Version generateVersion( int k )
    {
        return generateVersion( k, false );
    }

    /**
     * Returns the version of the question at position k.  If necessary, the question
     * is regenerated.
     *
     * @param  k    index of the question
     * @param  regenerateVersion  indicates whether to force the version to be regenerated
     * @return      the version
     *
     */
    public Version generateVersion( int k, boolean regenerateVersion )
    {
        Version v;

        AnswerSheetItemDTO ansDTO =
            getAnswerSheetItemDTO(k);

        String serializedVersion = ansDTO.getSerializedVersion();


        // The first call creates the version and stores it serialized, so later calls rebuild the
        // same randomized values. regenerateVersion replaces them. The stored form is persisted
        // only when the item is saved.
        if ( regenerateVersion || serializedVersion == null )
        {
            Question q = getQuestion( k );
            v = q.getVersion();

            q.initialize( v );

            ansDTO.setSerializedVersion( v.toString() );
        }
        else
        {
            v = new Version( serializedVersion );
        }

        return v;
    }

    /**
     * This method extracts nested variables from the response and places the
     * value of EACH response INTO the set as a unique variable.  Thus,
     * <p>
     * a = Response( 7, Response( 8, 9 ), 5 )
     * <p>
     * produces the variables <p>
     * a.1 = 7 <p>
     * a.2.1 = 8 <p>
     * a.2.2 = 9 <p>
     * a.3 = 5 <p>
     * and, for a response of size one, a is set to its single value.
     */
    private void storeResponseToQuestionEnvironment( RandomizationVariables rand, Response resp, String base )
    {
        // A single-value response is stored both under the base name and as base.1. A response of
        // 7 under "response" sets response = 7 and response.1 = 7.
        if ( resp.getSize() == 1 )
            rand.setValue( base, resp.getValue( 0 ) );

        // Store each value, recursing into nested responses
        for ( int i = 0; i < resp.getSize(); ++i )
        {
            Object x = resp.getValue( i );

            if ( x instanceof Response )
            {
                // Nested positions are numbered from 1 and joined with dots, to any depth.
                storeResponseToQuestionEnvironment( rand, (Response)x, base + "." + (i+1) );
            }
            else
            {
                rand.setValue( base + "." + (i+1), x );
            }
        }
    }

    /**
     * The weighting of the question at position k.
     *
     * @param  k    index of the question
     * @return      the weighting
     *
     */
    public int getWeighting( int k )
    {
        return getAnswerSheetItemDTO( k ).getWeighting();
    }

    /* Property Accessors */

    public int getGradeType()
    {
        return trDTO.getGradeType();
    }

    public boolean isPassFail()
    {
        return trDTO.isPassFail();
    }

    public int getPassingScore()
    {
        return trDTO.getPassingScore();
    }

    public boolean isActive()
    {
        return trDTO.isActive();
    }

    public void setActive( boolean active )
    {
        trDTO.setActive( active );
    }

    public int getLastQuestionWorked()
    {
        return trDTO.getLastQuestionWorked();
    }

    public void clearResponse( int k )
    {
        // Only the response is cleared; the grade and version stay.
        getAnswerSheetItemDTO(k).setSerializedResponse(null);
    }
}
