/*
 * Renders HTML5 widget questions. The inline methods and the feedback methods build markup in a
 * StringBuffer: an optional style block, hidden answer fields and the widget that the subclass
 * appends through getManipulatedHtml. As each widget is rendered, addLibToRequest gathers the
 * script and stylesheet paths into two Set attributes on the current request. attachLibToSource
 * later turns those sets into link and script tags, so it only has something to emit after at
 * least one render in the same request. The question text, answer and grading code are loaded
 * through init or readElementsFrom and saved by writeElementsTo and writeFieldsTo. Grading is left
 * to the subclass's performGrading.
 */
package gateway.question;

import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;
import com.tallezo.server.router.MapleSyntaxException;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Html5Question extends Question implements InlineQuestion, QuestionEngineInterface {
    private static final long serialVersionUID = 1L;
    protected final static Log logger = LogFactory.getLog(Html5Question.class);
    protected final String RESPONSE_NAME = "RESPONSE";
    protected final String ANSWER_NAME = "ANSWER";
    private static final int UNSET_TYPE = -1;
    /**
     * Starts at UNSET_TYPE, which is -1, and getGradingType returns it unchanged.
     */
    private int gradingType = UNSET_TYPE; //Don't know its type by default
    
    public static final String HTML5_JAVASCRIPT = "html5Javascript";
    public static final String HTML5_CSS = "html5Css";
    /**
     * Both paths begin with the context name, so links built from them point inside the deployed
     * web application.
     */
    protected final String JS_PATH = GatewayService.getContextName() + "/modules/scripts/html5/";
    protected final String CSS_PATH = GatewayService.getContextName() + "/modules/skin/css/html5/";
    protected String answer = "";
    // the question's text, posed above the widget
    protected String question = "";
    // if this is a computer-verified question, we need
    // to supply the grading code
    protected String gradingCode = "";
   

    @Override
    public int getNumberOfAttempts(int attemptNumberFromPolicy) {
        // The attempt limit set by the policy is used unchanged.
        return attemptNumberFromPolicy;
    }

    /**
     * Order of output: the randomized question text and a line break (only when renderQuestionText
     * is set), the inline style block, the response-type tag, two hidden inputs that declare a
     * one-element answer list named ans.<id>, and the widget drawn from the trimmed previous
     * response with no suffix.
     */
    public String poseInlineHtmlForQE(String id, Response prev, Version v, HttpServletRequest request, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText) throws RandomizationException {
        StringBuffer sb = new StringBuffer(renderQuestionText ? randomizeText(question, v) + "<br>\n" : "");
        if(!"".equals(getInlineCss())){
            sb.append("<style type=\"text/css\">").append(getInlineCss()).append("</style>");
        }
        sb.append(getResponseTypeTag(id));
        sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans.").append(id).append(".0\" VALUE=\"").append("\">");
        sb.append("<INPUT TYPE=\"hidden\"  NAME=\"ans.").append(id).append(".length\" VALUE=\"1\">");
        getManipulatedHtml(sb, getResponse(prev), id, null, disable, correct, showAnswer, showIndicators);
        // For an AJAX request that carries html5LibLoaded, that value lists the libraries the page
        // already holds, so this mode's scripts may be skipped. For a full page load, null is
        // passed and the scripts are always registered.
        addLibToRequest(request, isAjax(request) && request.getParameter("html5LibLoaded") != null? request.getParameter("html5LibLoaded") : null);
        return sb.toString();
    }
    
    private boolean isAjax(HttpServletRequest request){
        // Callers based on XMLHttpRequest commonly send this header value; a request without it
        // counts as a full page load.
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }

    public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
        return getAnswerForFeedback(r, v);
    }
    
    /**
     * Appends the css and js links collected in the request to the given buffer.
     * @param sb
     * @param request
     */
    public static void attachLibToSource(StringBuffer sb, HttpServletRequest request){
        // A null buffer, or a request with neither attribute set, leaves the output unchanged.
        if(sb == null){
            return;
        }
        Object jsLibs = request.getAttribute(HTML5_JAVASCRIPT);
        Object cssLibs = request.getAttribute(HTML5_CSS);
        if(jsLibs == null && cssLibs == null){
            return;
        }
        // attach css links
        if(cssLibs != null){
            // Stylesheet links are written before the script tags. If an attribute holds something
            // other than a Set, tags of that kind are left out without an error.
            try{
                @SuppressWarnings("unchecked")
                Set<String> ss = (Set<String>)cssLibs;
                for(String str : ss){
                    sb.append("<link href=\"").append(str).append("\" type=\"text/css\" rel=\"stylesheet\"></link>");
                }
            }catch(ClassCastException ex){
                
            }                    
        }
        // attach js links
        if(jsLibs != null){
            try{
                @SuppressWarnings("unchecked")
                Set<String> s = (Set<String>)jsLibs;
                for(String str : s){
                    sb.append("<script src=\"").append(str).append("\"></script>");
                }
            }catch(ClassCastException ex){
            }
        }  
        
    }
    
    public void addLibToRequest(HttpServletRequest request){
        addLibToRequest(request, null);
    }
    /**
     * Add css and js links to the request. The css is always added, while the js is added
     * only if this question's library is not listed in libLoaded.
     * @param request
     * @param libLoaded the libraries already loaded, or null
     */
    public void addLibToRequest(HttpServletRequest request, String libLoaded) {
        // The first five characters ("Html5") are cut from getMode(). For a mode "Html5Graph", the
        // check looks for "Graph" in libLoaded. A mode shorter than five characters throws
        // StringIndexOutOfBoundsException.
        if(libLoaded == null || libLoaded.indexOf(getMode().substring("Html5".length())) == -1){
            Object o = request.getAttribute(HTML5_JAVASCRIPT);
            boolean loadBase = libLoaded == null || libLoaded.length() == 0; // nothing loaded yet, so the base scripts are needed too
            if(o == null){
                // The first question rendered in a request stores its own returned set as the
                // shared attribute, and later questions addAll into it. The set returned by
                // getQuestionJs must therefore accept additions.
                request.setAttribute(HTML5_JAVASCRIPT, getQuestionJs(loadBase));
            }else{
                try{
                    @SuppressWarnings("unchecked")
                    Set<String> s = (Set<String>)o;
                    s.addAll(getQuestionJs(loadBase));
                }catch(ClassCastException ex){

                }
            }
        }
            
        // Stylesheets are registered on every call, whatever libLoaded holds.
        Object b = request.getAttribute(HTML5_CSS);
        if(b == null){
            request.setAttribute(HTML5_CSS, getQuestionCss());
        }else{
            try{
                @SuppressWarnings("unchecked")
                Set<String> s = (Set<String>)b;
                s.addAll(getQuestionCss());
            }catch(ClassCastException ex){
            }
            
        }
    }

    @Override
    public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
        return "";
    }

    @Override
    public String poseInlineHtml(String id, Response prev, Version v,HttpServletRequest request, boolean disable ) {
        
        // Unlike poseInlineHtmlForQE, this never prints the question text, places the style block
        // after the hidden inputs, and uses the five-argument widget renderer.
        StringBuffer sb = new StringBuffer();
        sb.append(getResponseTypeTag(id));
        sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans.").append(id).append(".0\" VALUE=\"").append("\">");
        sb.append("<INPUT TYPE=\"hidden\"  NAME=\"ans.").append(id).append(".length\" VALUE=\"1\">");
        if(!"".equals(getInlineCss())){
            sb.append("<style type=\"text/css\">").append(getInlineCss()).append("</style>");
        }
        getManipulatedHtml(sb, getResponse(prev), id, null, disable);
        addLibToRequest(request, isAjax(request) && request.getParameter("html5LibLoaded") != null? request.getParameter("html5LibLoaded") : null);
        return sb.toString();
    }

    public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
        try {
            // A randomization failure in the question text returns an error report instead of
            // throwing.
            return randomizeText(question, v) + "<br>\n" + poseInlineHtml(id, prevResponse, v, request, false);
        } catch (RandomizationException e) {
            return reportRandomizationError("question", question, e);
        }
    }

    public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request) throws RandomizationException {
        return null;
    }

    public String poseStaticInlineHtml(Version v) throws RandomizationException {
        // doesn't do anything, as we override poseInlineHtml.
        return null;
    }
    
    public String poseInStaticHtml(Version v)  {
        // doesn't do anything, as we override poseInlineHtml
        return null;
    }

    public String getAnswerForFeedback(Response r, Version v) throws RandomizationException {
        return getAnswerForFeedback(r, v, null);
    }


    public String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException {
        // The stored answer is always shown, whatever is in r. The attempt is fixed at 0.
        return getResponseInHtml(answer, v, true, questionId, 0);
    }
    
    public String getResponseForFeedback(Response r, Version v) throws RandomizationException {
        return getResponseForFeedback(r, v, null, 0);
    }

    
    public String getResponseForFeedback(Response r, Version v, String questionId, int attempt) throws RandomizationException {
        return getResponseInHtml(getResponse(r), v, false, questionId, attempt);
    }
    
    private String getResponseInHtml(String response, Version v, boolean isAnswer, String questionId, int attempt) throws RandomizationException{
        StringBuffer sb = new StringBuffer();
        if(!"".equals(getInlineCss())){
            sb.append("<style type=\"text/css\">").append(getInlineCss()).append("</style>");
        }
        if(isAnswer){ // feedback answer
            // The current Unix time in seconds is appended to the suffix. With questionId "7" the
            // suffix reads "_fd7" followed by those digits, so answer widgets rendered in
            // different seconds get different ids.
            String suffix = questionId == null ? "_fd" : "_fd" + questionId;
            getManipulatedHtml(sb, response, null, suffix + (int)(System.currentTimeMillis()/1000), true);
        }else{ // for getResponseForFeedback
            // Examples: questionId "7" and attempt 2 give "_q7_a2"; questionId null and attempt 0
            // give "_".
            String suffix = questionId == null ? "_" : "_q" + questionId;
            suffix +=  (attempt == 0 ? "" : "_a" + attempt);
            getManipulatedHtml(sb, response, null, suffix, true);
        }
        // These feedback methods receive no request, so the current one is taken from the
        // UTF8Filter web context to register the libraries.
        HttpServletRequest request = UTF8Filter.webContext().getHttpServletRequest();
        addLibToRequest(request, isAjax(request) && request.getParameter("html5LibLoaded") != null? request.getParameter("html5LibLoaded") : null);
        return sb.toString();
    }
    
    public String getResponseType() {
        return StringListResponse.getType();
    }

    protected String getResponse(Response r) {
        String res = null;
        if (r != null) {
            // Any non-null response must be a StringListResponse, or the cast throws
            // ClassCastException. Only its first value is read and trimmed; a null response yields
            // "".
            StringListResponse resp = (StringListResponse) r;
            res = ((String) resp.getValue(0)).trim();
        }
        return res != null ? res : "";
    }

    public double grade(Response r, Version v) {
        // can't grade
        if (r == null) {
            return 0.0;
        }
        try {
            return performGrading(r, v);
        }catch (Exception e) {
            if(logger.isErrorEnabled()){
                logger.error(e);
            }
            return 0.0;
        }
    }

    /**
     * Returns the score for a non-null response. Checked exceptions may be thrown here because
     * grade turns them into 0.
     */
    protected abstract double performGrading(Response r, Version v) throws RandomizationException, IOException, MapleSyntaxException;

    public String[] getAnswer() {
        return null;
    }

    public int getSize() {
        return 0;
    }

    public int getGradingType() {
        return gradingType;
    }

    
    @Override
    public void writeElementsTo(Ques ques) {
        // The subclass's question text, answer and grading code are written after the superclass's
        // elements.
        super.writeElementsTo(ques);
        ques.text = trimEmptifyNull(question);
        ques.answer = new Answer(trimEmptifyNull(answer));
        ques.gradingCode = trimEmptifyNull(gradingCode);
    }

    @Override
    public void writeFieldsTo(Hashtable t) {
        super.writeFieldsTo(t);
        t.put("question", question);
        t.put("answer", answer);
        t.put("gradingCode", gradingCode);
    }


    /**
     * Only fields[0] is examined. The answer and the grading code are trimmed before being stored.
     */
    @Override
    public void init(String fields[], String value) throws InitException {
        String field = fields[0];
        // The question text is stored as given, without trimming. Field names not listed here go
        // to the superclass.
        if (field.equals("question")) {
            question = value;
        } else if (field.equals("answer")) {
            answer = value.trim();
        } else if (field.equals("gradingCode")) {
            gradingCode = value.trim();
        }
        else {
            super.init(fields, value);
        }
    }

    @Override
    public void readElementsFrom(Ques ques) throws InitException {
        super.readElementsFrom(ques);
        question = trimEmptifyNull(ques.text);
        // With no answer element, the answer keeps its previous value, by default "".
        if (ques.answer != null) {
            answer = trimEmptifyNull(ques.answer.getRegularAnswer());
        }
        gradingCode = trimEmptifyNull(ques.gradingCode);
    }
    
    public abstract Set<String> getQuestionCss();
    
    public abstract String getInlineCss();
    
    /**
     * Appends the widget for the given response to sb. Feedback rendering passes a null id and a
     * suffix that makes the markup distinct.
     */
    public abstract void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable);
    
    public abstract void getManipulatedHtml(StringBuffer sb, String response, String id, String suffix, boolean disable,boolean correct, boolean showAnswer, boolean showIndicators);

    public abstract String getInlineHtml();
    
    /**
     * loadBase is true when the page has no libraries yet, so the set should then include the
     * shared base scripts as well.
     */
    public abstract Set<String> getQuestionJs(boolean loadBase);

}
