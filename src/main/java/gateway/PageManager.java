package gateway;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

import gateway.question.Fields;
import gateway.question.Question;
import gateway.question.Version;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class takes an AnswerSheet and manages it over multiple HTML pages.
 * Two different styles of page description are supported, as indicated by the constants
 * SHORT and STANDARD_STYLE.  The STANDARD_STYLE description also includes the total
 * number of questions.
 *
 * The degree to which the questions are cramped together on a page is determined by
 * the value quPerPage, which is supplied by the assignment.
 *
 */
public class PageManager{

    /**
     * SHORT gives "Question(s) a to b"; LONG (STANDARD_STYLE) adds "of <total>". Any other value
     * is treated as SHORT by getPageDescription.
     */
    public static final int SHORT = 0;
    public static final int LONG = 1;
    /** A flag indicating standard style */
    public static final int STANDARD_STYLE = LONG;

    /**
     * Page p covers sheet indices [p*quPerPage, min((p+1)*quPerPage, size)). With 5 per page and
     * 62 questions, page 1 is 5..9 and the last page, 12, is 60..61.
     */
    private AnswerSheet sheet;
    private QuestionGroupDTO assignmentGroup;
    /**
     * Must be positive: lastPage divides by it, and every page range is a multiple of it.
     */
    private int quPerPage;
    private boolean showHints = false;
    private boolean showOneHint = true;
    private HttpServletRequest request;
    /**
     * Set once the group lookup has run, even if it found nothing, so a missing or failed group is
     * not looked up again.
     */
    private boolean assignmentGroupFetched = false;

    /**
     * The standard means to generate a PageManager.
     *
     * @param sheet The answer sheet a page is being generated for
     * @param style Not used
     * @param request The current request
     */

    public final static PageManager getPageManager( AnswerSheet sheet, int style, HttpServletRequest request ){
        // The style argument is ignored; callers pass the style to getPageDescription instead.
        return new PageManager(sheet, request);
    }


    PageManager( AnswerSheet sh, HttpServletRequest request ){
        Assignment asgn = sh.getAssignment();
        this.sheet = sh;
        this.quPerPage = asgn.getQuPerPage();
        this.showHints = asgn.isHintsShown();
        this.showOneHint = asgn.isShowOneHint();
        this.request = request;
    }

    /**
     * Generates The HTML to be inserted in place of %HEADER% on the header line
     * of an assignment page.
     *
     * @param page The number of the page (pages start from 0) to make a header for
     * @return The HTML to be inserted in place of %HEADER%
     */
    public String getHeader(int page){
        // The assignment header text comes first. HEAD annotations of this page's questions follow
        // in question order, each after a paragraph break.
        StringBuffer sb = new StringBuffer(sheet.getAssignment().getHeaderText());
        int start = startIndex(page);
        int stop = stopIndex(page);
        for (int i=start;i<stop;i++){
            if (sheet.getAnnotation(i) != null && sheet.getAnnotationPosition(i) == QuestionRef.PUT_ANNOTATION_HEAD)
                sb.append("<P>\n").append(sheet.getAnnotation(i));
        }

        return sb.toString();
    }

    /**
     * Generates The HTML to be inserted in place of %FOOTER% on the footer line
     * of an assignment page.
     *
     * @param page The number of the page (pages start from 0) to make a footer for
     * @return The HTML to be inserted in place of %FOOTER%
     */
    public String getFooter(int page){
        StringBuffer sb = new StringBuffer();
        int start = startIndex(page);
        int stop = stopIndex(page);
        for (int i=start;i<stop;i++){
            // Only questions on this page contribute, so a FOOT annotation shows only on the page
            // holding its question.
            if (sheet.getAnnotation(i) != null && sheet.getAnnotationPosition(i) == QuestionRef.PUT_ANNOTATION_FOOT)
                sb.append("<P>\n").append(sheet.getAnnotation(i));
        }

        return sb.toString();
    }

    /**
     * Generates the short one line descriptor of the page.  For
     * example, an assignment that contained five questions per page would
     * generate a line of the form Questions 6 through 10 of 62 for the
     * second page (indices start at zero).
     *
     * @param page The page number to generate the description for
     * @param style The style (contained as a flag using the PageManager constants)
     * @return The description, as pure HTML
     */
    public String getPageDescription(int page, int style){
        String descit;
        if (style == STANDARD_STYLE){
            descit = "";

            int stop = stopIndex(page);
            int start = startIndex(page);
            // The count of questions on the page picks the message form. Display numbers are
            // 1-based: start+1 is the first, and the exclusive 0-based stop equals the 1-based
            // last. Start 5 and stop 10 read "6 through 10". A page with no questions falls to the
            // default form.
            switch (stop-start){
                case 1:
                    descit += MessageUtils.getMessage("PageManager.QuestionOf.Label",
                                                      new Object[]{ Integer.valueOf(start+1),
                                                                    Integer.valueOf(sheet.getSize()) });
                    break;
                case 2:
                    descit += MessageUtils.getMessage("PageManager.QuestionsOf.LabelA",
                                                      new Object[]{ Integer.valueOf(start+1),
                                                                    Integer.valueOf(start+2),
                                                                    Integer.valueOf(sheet.getSize()) });
                    break;
                default:
                    descit += MessageUtils.getMessage("PageManager.QuestionsOf.LabelB",
                                                      new Object[]{ Integer.valueOf(start+1),
                                                                    Integer.valueOf(stop),
                                                                    Integer.valueOf(sheet.getSize()) });
                    break;
            }
        } else{

            int stop = stopIndex(page);
            int start = startIndex(page);
            switch (stop-start){
            case 1:
                descit = MessageUtils.getMessage("PageManager.Question.Label",
                                                 new Object[]{ Integer.valueOf(start+1) });
                break;
            case 2:
                descit = MessageUtils.getMessage("PageManager.Questions.LabelA",
                                                 new Object[]{ Integer.valueOf(start+1),
                                                               Integer.valueOf(start+2) });
                break;
            default:
                descit = MessageUtils.getMessage("PageManager.Questions.LabelB",
                                                 new Object[]{ Integer.valueOf(start+1),
                                                               Integer.valueOf(stop) });
                break;
            }
        }
        return descit;
    }

    /**
     * Returns a list of the questions on this page.
     *
     * @param page The page number to list the questions for
     * @return The indices of the questions on the page
     */
    public Enumeration<Integer> getQuestionNumbers(final int page){

        // The bounds are fixed when the enumeration is created, so later changes to the sheet size
        // are not seen.
        return new Enumeration<Integer>(){
            int start = page*quPerPage;
            int stop = ((page+1)*quPerPage < sheet.getSize() ? (page+1)*quPerPage : sheet.getSize());
            int pos = start;

            public boolean hasMoreElements(){
                if ( pos < stop)
                    return true;
                else
                    return false;
            }

            // There is no bound check here; callers must test hasMoreElements before each call.
            public Integer nextElement() {
                return new Integer( pos++ );
            }

        };
    }

    /**
     * Generates the descriptor for this page.  For example,
     * Question 6.
     *
     * @param page The page number to generate the description for
     *  @return The question number description, as pure HTML
     */
    public String[] getQuestionTags(int page){

        int start = startIndex(page);
        int n = (stopIndex(page) - start);
        // From here k is the 1-based number shown to the student; k-1 turns it back into the sheet
        // index.
        start++;

        String[] tags = new String[n];
            for (int i=0; i < tags.length; i++){
                int k = i + start;
               int w = sheet.getWeighting(k-1);
               boolean wrong = sheet.getAnswerSheetItemDTO(k-1).isWrong();
               tags[i] =  String.format(
                            "<h3>%s %d</h3>" +
                            "<p class='points'>%d %s</p> %s",
                            MessageUtils.getMessage("PageManager.Question"),
                            k,
                            w,
                            (w>1) ? MessageUtils.getMessage("PageManager.Points") : MessageUtils.getMessage("PageManager.Point"),
                            (wrong) ? "" : "<img src='" + GatewayService.getServerURL() + "modules/skin/images/grading/correct_small.png'" + ">"
                        );
            }

        return tags;
    }


    /**
     * Generates the HTML for an assignment page.
     *
     * @param page The page number to generate the question for
     * @return The HTML to be inserted into TEMPLATE where the question goes.
     */
    public String[] getQuestions(int page, boolean regenerateVersion){

        int start = startIndex(page);
        int n = (stopIndex(page) - start);

        String[] qus = new String[n];
        for (int i=0; i < qus.length; i++){
            int k = i + start;
            StringBuffer sb = new StringBuffer();

            // generate question text.  If there is any problem initializing the question,
            // its incomplete message is displayed instead.

            Question q = sheet.getQuestion(k);
            // The version is fetched, and regenerated if asked, before initialize, so the question
            // is set up with the version it will be posed with.
            Version vers = sheet.getVersion(k, regenerateVersion);

            // A question that fails to initialize shows only its incomplete message. Its
            // annotation is dropped and its response is not cleared.
            if (!q.initialize(vers)){
                sb.append(q.getIncompleteMsg());
            } else{
            	if ( regenerateVersion ) {
                	// The response is cleared before getResponse below, so a regenerated version
                	// is posed empty rather than with the answer to the old one.
                	sheet.clearResponse(k);
            	}

                String annotation = sheet.getAnnotation(k);
                int pos = sheet.getAnnotationPosition(k);

                if (annotation != null && pos == QuestionRef.PUT_ANNOTATION_ABOVE)
                    sb.append(annotation).append("<P>\n");
                sb.append("<DIV CLASS=\"questionstyle\">");
                // The sheet index, as a string, names the question's fields, so names stay unique
                // across the page. The number of hint penalties already taken is passed so hint
                // display can reflect them.
                sb.append(q.poseInHtml(k+"", sheet.getResponse(k), vers, showHints, showOneHint, sheet.getHintPenalties(k).size(), k, true, request));
                sb.append("</DIV>");
                if (annotation != null && pos == QuestionRef.PUT_ANNOTATION_BELOW)
                    sb.append("<BR><BR>\n").append(annotation);
            }

            qus[i] = sb.toString();
        }

        return qus;
    }


    /**
     * Returns a string to be put in the CSS / <head> portion of the
     * template.
     *
     */
    public String getCSS(int page){

    	StringBuffer sb = new StringBuffer();
        int start = startIndex(page);
        int stop = stopIndex(page);

        for (int i = start; i < stop; i++){
            Question q = sheet.getQuestion(i);
            // Each question's global.style is added in page order, and questions without one add
            // nothing.
            sb.append(q.getEnv("global.style", ""));
        }

        return sb.toString();

    }

    /**
     * @return Returns the title of the assignment.
     */
    public String getTitle(int page){
        // The page number is not used; every page has the assignment name.
        return sheet.getAssignment().getName();
    }

    public String getShortTitle(){
    	return sheet.getAssignment().getAvailableShortName();
    }


    public int lastPage(){
        // Zero-based index of the last page: 62 questions at 5 per page give 61/5 = 12. An empty
        // sheet gives 0, because integer division truncates -1/5 to 0.
        return (sheet.getSize() -1) / quPerPage;
    }

    private int startIndex(int page){
        return page*quPerPage;
    }

    private int stopIndex(int page){
        int stop = (page+1)*quPerPage;
        // Clamped so the last page may hold fewer than quPerPage questions.
        return (stop < sheet.getSize() ? stop:sheet.getSize());
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
    *  Returns whether the given page contains a response area question.
    * @param page
    * @return
    */
    public boolean pageContainsResponseArea( int page ) {
       int start = startIndex(page);
       int n = (stopIndex(page) - start);

       for (int i=0; i < n; i++){
           int k = i + start;
           Question curQuestion = sheet.getQuestion(k);
           if ( questionContainsResponseArea( curQuestion ) == true ) {
               return true;
           }
       }
       return false;
   }

    /**
    *  Returns whether the given question contains a response area.
    * @param question
    * @return
    */
   private static boolean questionContainsResponseArea( Question question ) {
       // Only inline questions are inspected field by field; every other mode counts as having a
       // response area.
       if ( question.getMode().equalsIgnoreCase( "inline" ) ) {
           return inlineQuestionContainsResponseArea( question );
       } else {
           // Non-inline questions are treated as containing response areas.
           return true;
       }
   }

   /**
    *  Returns whether the given inline question contains a response area.
    * @param question
    * @return
    */
   private static boolean inlineQuestionContainsResponseArea( Question question ) {
       Fields fields = new Fields( question );
       for ( Map.Entry<Object, Object> curEntry : fields.entrySet() ) {
           // Keys of the form part.<n>.mode give each part's mode. A part counts as a response
           // area unless its mode is Html5uwinstruction, compared without case.
           String[] tokens = ((String)curEntry.getKey()).split( "\\." );
           if ( tokens[0].equals( "part" ) && tokens[2].equals( "mode" ) ) {
               String mode = (String) curEntry.getValue();
               if ( mode.equalsIgnoreCase( "Html5uwinstruction" ) == false ) {
                   return true;
               }
           }
       }

       return false;
   }

   private QuestionGroupDTO getAssignmentGroup() {
       if ( ( assignmentGroup == null ) && ( assignmentGroupFetched == false ) ) {
           Long groupId = 0L;
           // A gid on the request wins and is saved in the session, so later requests without gid
           // reuse it. A gid that is not a number throws here before the fetched flag is set.
           String groupIdString = request.getParameter( "gid" );
           if ( groupIdString != null && groupIdString.length() > 0 ) {
               groupId = Long.parseLong( groupIdString );
               request.getSession().setAttribute( "groupId", groupId );
           } else if ( request.getSession().getAttribute( "groupId" ) != null ) {
               groupId = (Long) request.getSession().getAttribute( "groupId" );
           }
           // Zero, meaning no gid anywhere, or a negative id means no group, and null is returned.
           if ( groupId > 0 ) {
               IQuestionGroupServiceProvider service = ServiceFactory.questionGroupService();
               try {
                   assignmentGroup = service.getGroup( groupId );
               } catch ( ServiceProviderException e ) {
                   // A lookup failure is logged and treated as no group. Because of the flag it is
                   // not retried for this PageManager.
                   assignmentGroup = null;
                   e.printStackTrace();
               }
           }
           assignmentGroupFetched = true;
       }
       return assignmentGroup;
   }

   public String getGroupShortName(){
   	if (getAssignmentGroup() != null){
       // Blank when no group can be found.
       return getAssignmentGroup().getAvailableShortName();
   	}else
   		return "";
   }

   public long getGroupId() {
       if ( getAssignmentGroup() != null ) {
           return getAssignmentGroup().getId();
       } else {
           // 0 is returned when no group can be found, matching the no-group id used in
           // getAssignmentGroup.
           return 0L;
       }
   }

   public int getQuPerPage() {
       return quPerPage;
   }


	   /**
	   *  Returns whether the given page contains a question with an algorithm.
	   * @param page
	   * @return
	   */
	   public boolean pageContainsAlgorithm( int page ) {
	      int start = startIndex(page);
	      int n = (stopIndex(page) - start);

	      for (int i=0; i < n; i++){
	          int k = i + start;
	          Question curQuestion = sheet.getQuestion(k);
	          if ( questionContainsAlgorithm( curQuestion ) == true ) {
	              return true;
	          }
	      }
	      return false;
	  }

	   /**
	    * Check to see if this question contains algorithm
	    * @param curQuestion - Question to be checked
	    * @return True if the question contains algorithm
	    */
	   private boolean questionContainsAlgorithm( Question curQuestion ) {
		   String algorithm = curQuestion.getAlgStr(); 
		   // An algorithm of only whitespace counts as none.
		   if(algorithm != null && algorithm.trim().length() > 0){
			   return true;
		   }else{
			   return false;
		   }
	   }

}
