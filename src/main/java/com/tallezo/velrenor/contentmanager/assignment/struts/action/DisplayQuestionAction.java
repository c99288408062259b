/*
 * Struts actions that render, grade and annotate assignment questions. The session flag
 * "wsQuestionEngine" chooses between two paths: a plain path that previews and grades a question,
 * and a question-engine path (the ws methods) that keeps versions, attempts, try-another counts
 * and given-up state on the form. Between requests a question travels on the form as
 * Java-serialized Fields encoded with server.Base64, and a student response travels the same way;
 * deserializeFromArray limits which classes those bytes may name. On the question-engine path the
 * request attributes "wsQuestion" and "wsQuestionResponse" cache the decoded question and
 * response, so helpers called later in the same request get the same objects and their counter
 * changes reach the final re-serialization. Question HTML is run through MathRenderer.parse before
 * it is put on the form or into a request attribute.
 */
package com.tallezo.velrenor.contentmanager.assignment.struts.action;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.DisplayQuestionForm;
import com.tallezo.velrenor.contentmanager.website.struts.action.WebSiteAction;
import com.tallezo.velrenor.gateway.Gateway;
import com.tallezo.velrenor.qbeditor.beans.DynamicSection;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;
import com.tallezo.velrenor.utilities.hints.HintBean;
import com.tallezo.velrenor.utilities.struts.ActionUtils;

import gateway.Assignment;
import gateway.QuestionRef;
import gateway.question.DynamicInline;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.QuestionEngineInterface;
import gateway.question.UnknownModeException;
import gateway.question.Version;
import gateway.question.random.RandomizationException;
import gateway.response.DynamicResponse;
import gateway.response.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

import server.Base64;
import server.cgi.Cookie;

public class DisplayQuestionAction extends WebSiteAction {

    private static Log log = LogFactory.getLog(DisplayQuestionAction.class);
    /**
     * Forward names looked up in the Struts mapping; each must be configured for this action,
     * otherwise findForward returns null.
     */
    private static final String FORWARD_DISPLAY_QUESTION = "displayQuestion";
    private static final String FORWARD_GRADE_QUESTION = "gradeQuestion";
    private static final String REQUEST_ATTRIBUTE_INFORMATION_LIST = "informationList";
    private static final String REQUEST_ATTRIBUTE_ANNOTATION_POSITIONS = "annotationPositions";
    /**
     * Request attribute through which a caller can hand in a Question. getQuestion tries it before
     * any stored id or definition, while wsGetQuestionForDisplay tries it only when the form has
     * no definition and a positive questionId.
     */
    public static final String REQUEST_ATTRIBUTE_QUESTION_PART = "questionPart";   

    /**
     * Request attribute caching the decoded or just-serialized Response. Once it is set,
     * deserializeResponse returns it and ignores the string passed in for the rest of the request.
     */
    private static final String WS_QUESTION_RESPONSE = "wsQuestionResponse";    

    /**
     * Closes the math-app worksheet keyed by the form's wpkey in the session Context, then
     * replaces the form content with a script that closes the browser window.
     */
    public ActionForward closePreviewWorksheet(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        // Used only by displayAnnotation below, which dereferences it, so an annotate value means
        // the session must hold an assignment.
        Assignment assignment = (Assignment) ActionUtils.getSession(request).getAttribute("assignment");
        Context context = Context.getContext(request.getSession());
        context.closeMathAppWorksheet(theForm.getWpkey());
        theForm.setContent("<script>window.onLoad=window.close();</script>");

        // Runs whenever the annotate value is not the empty string, and that includes null,
        // because "".equals(null) is false.
        if (!"".equals(theForm.getAnnotate())) {
            this.displayAnnotation(request, theForm, assignment);
        }

        return mapping.findForward(FORWARD_DISPLAY_QUESTION);
    }

    public ActionForward display(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // VIEW_QUESTION is required; without it the request goes to the authorizationError forward
        // and nothing else happens.
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_QUESTION)) {
            return mapping.findForward("authorizationError");
        }

        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        Assignment assignment = (Assignment) ActionUtils.getSession(request).getAttribute("assignment");

        // Annotation state is loaded before the question because displayAnnotation copies the
        // QuestionRef's question number into the form's questionId. getQuestion can then look the
        // question up by that id.
        if (!"".equals(theForm.getAnnotate())) {
            this.displayAnnotation(request, theForm, assignment);
        }

        this.displayQuestion(request, theForm);

        return mapping.findForward(FORWARD_DISPLAY_QUESTION);
    }

    /**
     * Redraws the question using the version already on the form. When the session has the
     * question-engine flag set, the form's owner value selects the ws view to delegate to; any
     * other owner falls through to the plain path below.
     */
    public ActionForward refresh(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {    
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_QUESTION)) {
            return mapping.findForward("authorizationError");
        }

        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        Boolean strip = (Boolean) ActionUtils.getSession(request).getAttribute("wsQuestionEngine");
        // A missing session flag counts as false. The ternary result is autoboxed back into the
        // Boolean variable.
        strip = (strip == null) ? false : strip.booleanValue();
        if ( strip ) {
            // The request needs to be processed by the question engine.
            if ( "wsDisplayForAssignment".equals(theForm.getOwner()) ) {
                // Tells wsDisplayForAssignment to take the response posted with this request
                // rather than the one stored on the form.
                request.setAttribute("refreshQuestionDisplay", "true");
                return this.wsDisplayForAssignment(mapping, theForm, request, response);
            } else if ( "wsDisplayForPreview".equals(theForm.getOwner()) ) {
                return this.wsDisplayForPreview(mapping, theForm, request, response);
            }
        }
        Assignment assignment = (Assignment) ActionUtils.getSession(request).getAttribute("assignment");

        if (!"".equals(theForm.getAnnotate())) {
            this.displayAnnotation(request, theForm, assignment);
        }

        // This lookup supplies only the information list and the algorithmic flag; getHtml looks
        // the question up again for rendering.
        Question question = this.getQuestionForDisplay(theForm, request);
        // Reuses the form's version so the same version is shown again; the version is written
        // back to the form in its toString form.
        Version version = new Version(theForm.getVersion());
        String quInHtml = this.getHtml(theForm, request, version);
        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        // fixUrls runs after math rendering, so URLs produced by MathRenderer are prefixed as
        // well.
        theForm.setContent(fixUrls(quInHtml, theForm));
        request.setAttribute(REQUEST_ATTRIBUTE_INFORMATION_LIST, question.getInformation().getInformationFields());
        theForm.setAlgorithmic(question.isAlgorithmic());
        theForm.setVersion(version.toString());

        return mapping.findForward(FORWARD_DISPLAY_QUESTION);
    }

    /**
     * Looks the question up again through getQuestionForDisplay and previews it as part "0" with
     * the request's first response. The caller's version decides which version is rendered.
     */
    private String getHtml(DisplayQuestionForm theForm, HttpServletRequest request, Version version) throws Exception {
        Question question = this.getQuestionForDisplay(theForm, request);
        String quInHtml = question.previewInHtml("0",
                                             Gateway.getResponse(request, 0), version, request);
    
        return quInHtml;
    }

    /**
     * Prefixes every double-quoted value that starts with / with the form's baseUrl. The class
     * [^"^>^<] excludes a quote, a caret and the angle brackets, and the lazy +? stops at the
     * first closing quote. Example: baseUrl /ctx turns src="/img/a.png" into src="/ctx/img/a.png".
     * A null or empty baseUrl leaves the HTML unchanged.
     */
    private String fixUrls(String quInHtml, DisplayQuestionForm theForm) {    
        String baseUrl = theForm.getBaseUrl();
    
        if (baseUrl != null && baseUrl.length() > 0) {
            return quInHtml.replaceAll("\"/([^\"^>^<]+?)\"", "\"" + baseUrl + "/$1\"");
        } else {
            return quInHtml;            
        }
    }

    /**
     * EDIT_QUESTION is required here, unlike the view actions. The form's annotation text and
     * position are set on the QuestionRef selected by groupId and questionRefId, and the question
     * is then redisplayed through the same steps as display.
     */
    public ActionForward annotate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.EDIT_QUESTION)) {
            return mapping.findForward("authorizationError");
        }

        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        Assignment assignment = (Assignment) ActionUtils.getSession(request).getAttribute("assignment");
        int groupId = theForm.getGroupId();
        int questionRefId = theForm.getQuestionRefId();
        // Same lookup as displayAnnotation: a question group by id, then the reference within it
        // by questionRefId.
        QuestionRef questionRef = assignment.getQuestionGroup(groupId).get(questionRefId);

        questionRef.setAnnotation(theForm.getAnnotation(), theForm.getPosition());
        this.displayAnnotation(request, theForm, assignment);
        this.displayQuestion(request, theForm);

        return mapping.findForward(FORWARD_DISPLAY_QUESTION);
    }    

    /**
     * Next is handled exactly like grade.
     */
    public ActionForward next(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return this.grade(mapping, form, request, response);
    }

    /**
     * Requires VIEW_QUESTION and forwards to the gradeQuestion view whose content gradeQuestion
     * fills.
     */
    public ActionForward grade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Context.getContext(request).notAuthorized(ClassPrivilege.VIEW_QUESTION)) {
            return mapping.findForward("authorizationError");
        }

        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        this.gradeQuestion(request, theForm);

        return mapping.findForward(FORWARD_GRADE_QUESTION);
    }


    /**
     * Unlike refresh, takes the version from question.getVersion() instead of from the form,
     * writes it to the form, and renders with it. A later grade request can then rebuild the same
     * version from the form.
     */
    private void displayQuestion(HttpServletRequest request, DisplayQuestionForm theForm) throws Exception {

        Question question = this.getQuestionForDisplay(theForm, request);
        theForm.setAlgorithmic(question.isAlgorithmic());
        Version version = question.getVersion();
        theForm.setVersion(version.toString());
        Response resp = null;
        if ( !(question instanceof DynamicInline) ) {
            resp = Gateway.getResponse(request, 0);
        }
        // getHtml performs its own lookup; the version obtained above is what ties that rendering
        // to the version recorded on the form.
        String quInHtml = this.getHtml(theForm, request, version);
        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        theForm.setContent(fixUrls(quInHtml, theForm));
        request.setAttribute(REQUEST_ATTRIBUTE_INFORMATION_LIST, question.getInformation().getInformationFields());
    }

    /**
     * Loads annotation state for the QuestionRef at groupId/questionRefId in the given assignment.
     * When the ref has no annotation, the form keeps whatever annotation and position it already
     * had. The position choices are always published.
     */
    private void displayAnnotation(HttpServletRequest request, DisplayQuestionForm theForm, Assignment assignment) {
        int groupId = theForm.getGroupId();
        int questionRefId = theForm.getQuestionRefId();
        QuestionRef questionRef = assignment.getQuestionGroup(groupId).get(questionRefId);

        // From here on questionId points at the ref's question; getQuestion prefers it to the
        // stored definition when it is positive.
        theForm.setQuestionId(questionRef.getQuestionNumber());

        if (questionRef.getAnnotation() != null) {
            theForm.setAnnotation(questionRef.getAnnotation());
            theForm.setPosition(questionRef.getAnnotationPosition());
        }

        this.setAnnotationPositions(theForm, request);
    }

    /**
     * Grades the posted response against the version held on the form, so the score refers to the
     * version that was displayed. The grade is also passed to commentOnResponseInHtml along with
     * the response and version to produce the feedback HTML.
     */
    private void gradeQuestion(HttpServletRequest request, DisplayQuestionForm theForm) throws Exception {
        Question question = this.getQuestionForDisplay(theForm, request);
        Response response = Gateway.getResponse(request, 0);
        Version version = new Version(theForm.getVersion());
        Double grade = question.grade(response, version);
        theForm.setGrade(grade);
        theForm.setVersion(version.toString());

        String feedback = question.commentOnResponseInHtml(response, grade.doubleValue(), version, null);
        feedback = MathRenderer.parse(feedback, 0).getQuestion();
        theForm.setFeedback(feedback);
    }

    /**
     * overriding this because now the selected question should be displayed
     */
    @Override
    public ActionForward selectFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // display re-checks VIEW_QUESTION after the inherited selection has run, so a user without
        // that privilege still gets the authorization forward.
        super.selectFile(mapping, form, request, response);
        return this.display(mapping, form, request, response);
    }

    //get Question
    private Question getQuestionForDisplay(DisplayQuestionForm theForm, HttpServletRequest request) throws Exception {
        // Same session flag test as refresh; the question-engine path has its own lookup and
        // request caching.
        Boolean strip = (Boolean) ActionUtils.getSession(request).getAttribute("wsQuestionEngine");
        strip = (strip == null) ? false : strip.booleanValue();
        if ( strip ) {
            // The request needs to be processed by the question engine.
            return this.wsGetQuestionForDisplay(theForm, request);
        }
        Question question = this.getQuestion(theForm, request);

        // initialize runs on every lookup, including when the question came from the questionPart
        // request attribute.
        question.initialize();

        // Only the first lookup fills in the definition. It is stored with the server part of
        // image URLs stripped, and deserializeQuestion puts that part back from the serverURL
        // request parameter.
        if ("".equals(theForm.getQuestionDefinition())) {
            String serialized = this.serializeQuestion(question, true);
            theForm.setQuestionDefinition(serialized);
        }

        // Fallback description from the message bundle, built with the question's ID and passed to
        // getDescription as the alternate text.
        String alternate = MessageUtils.getMessage("AssignmentEditorQuestions.AlternateQuestionDescription", 
                                                   new Object[] {question.getID()});
        theForm.setDescription(question.getDescription(0, alternate));

        return question;
    }


    /**
     * Sources in order: a Question in the questionPart request attribute, then
     * Question.getQuestion for a positive questionId, then the serialized definition on the form.
     * The definition is the last resort, so the form must carry one when neither of the others
     * applies.
     */
    private Question getQuestion(DisplayQuestionForm theForm, HttpServletRequest request) throws UnknownModeException, InitException, Exception{
        Question question = (Question)(request.getAttribute(REQUEST_ATTRIBUTE_QUESTION_PART));
        if (question == null) {
            long questionId = theForm.getQuestionId();
            if(questionId> 0){
                question = Question.getQuestion(questionId);
            }
        }
        if (question == null) {
            String serialized = theForm.getQuestionDefinition();
            question = deserializeQuestion(serialized, request, true);
        }
        return question;            
    }    

    /**
     * Java-serializes an object graph into a byte array; a non-Serializable object fails with an
     * IOException. The ObjectOutputStream is flushed before toByteArray so that buffered data is
     * in the copy, and closing the streams afterwards does not affect that copy.
     */
    public static byte[] serializeToArray(Object o) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeObject(o);
        out.flush();
        stream.flush();

        byte[] buffer = stream.toByteArray();
        out.close();
        stream.close();

        return buffer;
    }

    /**
     * Reads one object from bytes produced by serializeToArray. resolveClass is overridden so that
     * every class descriptor met in the stream is checked by name before it is loaded.
     */
    public static Object deserializeFromArray(byte[] buffer) throws IOException, ClassNotFoundException {
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        ObjectInputStream in = new ObjectInputStream(stream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceFirst("^\\[+L?", "");
                // One-character names, which is what primitive arrays reduce to, pass. Any other
                // name must start with one of the listed package prefixes, or the whole read fails
                // with InvalidClassException. Names that pass still go through the default class
                // resolution.
                if (name.length() > 1 && !name.startsWith("gateway.") && !name.startsWith("server.") && !name.startsWith("com.tallezo.")
                        && !name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("java.math.")) {
                    throw new InvalidClassException(desc.getName(), "Class not allowed");
                }
                return super.resolveClass(desc);
            }
        };
        Object o = null;
        // Only the first object is read, and any bytes after it are ignored. An empty buffer
        // already fails in the ObjectInputStream constructor because the stream header is missing.
        o = in.readObject();
        in.close();
        stream.close();

        return o;
    }

    /**
     * Turns a Base64 definition string back into a Question. A Question cached in the wsQuestion
     * request attribute takes precedence, and then the string is not decoded at all. Otherwise the
     * bytes must decode to a Fields object, whose image URLs get their server part back from the
     * serverURL parameter before a Question is built.
     */
    public static Question deserializeQuestion(String questionDefinition, HttpServletRequest request, boolean restoreServerURL) throws IOException, ClassNotFoundException, InitException {
        // Element 1 of the current thread's stack trace is the method making the call, so the log
        // line carries this method's name.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        Question question = (Question) request.getAttribute("wsQuestion");
        if ( question != null ) {
            myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" FAST END");
            return question;
        }
        byte[] bytes = Base64.decode(questionDefinition);
        // Anything other than a Fields object in the bytes fails here with a ClassCastException.
        Fields fields = (Fields) deserializeFromArray(bytes);
        fields = wsRestoreServerPartInImageURLs(fields, request.getParameter("serverURL"));
        myDebug("Old definition:\n"+questionDefinition);
        String questionMode = fields.getProperty("mode");
        // A definition whose mode property is exactly "Adaptive Inline" goes through
        // Question.constructQuestion. If that throws, the plain Fields conversion is used, so such
        // a definition still loads whenever toQuestion can handle it.
        if (questionMode != null && questionMode.equals("Adaptive Inline")) {
            try {
                question = Question.constructQuestion(fields);
            } catch (Exception e) {
                // fall back to the plain conversion of the fields
                question = fields.toQuestion(fields);
            }
        } else {
            question = fields.toQuestion(fields);
        }
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");
        return question;    
    }

    /**
     * Returns null for a null or blank string before the cache is checked, so an empty stored
     * response never yields a cached one. Otherwise the Response cached under wsQuestionResponse
     * is returned in place of the string. Only on a cache miss are the bytes decoded and the
     * result cached, so a second call in the same request returns the very same object.
     */
    public static Response deserializeResponse(String questionReponse, HttpServletRequest request) throws IOException, ClassNotFoundException, InitException {
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        if ( questionReponse!=null && !"".equals(questionReponse.trim()) ){
            Response response = (Response)request.getAttribute(WS_QUESTION_RESPONSE);
            if ( response != null) {
                myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" FAST END");
                return response;
            }
            byte[] bytes = Base64.decode(questionReponse);
            response = (Response) deserializeFromArray(bytes);
            request.setAttribute(WS_QUESTION_RESPONSE, response);
            myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");
            return response;
        }
        return null;    
    }    

	/**
	 * Rewrites every value of the Fields through entry.setValue and returns the same Fields
	 * object. In each quoted or attribute value that contains media=, everything from the opening
	 * delimiter up to and including media= is replaced by the marker EZTO/. Only the media name
	 * and the closing delimiter are kept. Example: src="/x?media=a.png&k=1" becomes
	 * src="EZTO/a.png".
	 */
	private static Fields wsStripServerPartFromImageURLs(Fields fields) 
	{
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");        
		Set entries = fields.entrySet();
		String val = "";
		myDebug("\n##########################################\n");		
		for( Iterator i=entries.iterator(); i.hasNext(); ){
            Map.Entry entry = (Map.Entry) i.next();
			// Every value is cast to String, so the Fields must hold only string values.
			val = (String) entry.getValue();
			myDebug("\nOrg entry "+entry.getKey()+":"+val);
			// Group 1 is the delimiter (a quote, an equals sign, or the start of the value). Group
			// 2 is the media name, ending before &, @, a quote or >. Group 3 is the closing quote,
			// an @, or the end of the value. Any query text between the name and the closing
			// delimiter is dropped.
			val = val.replaceAll("([\"'=]|\\A)[^\"'>]*media=([^\"'>@&]*)[^\"'>@]*([\"'@]|\\z)", "$1EZTO/$2$3");
			myDebug("\nNew entry"+entry.getKey()+":"+val);
			entry.setValue(val);
		}
		myDebug("\n##########################################\n");		
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");		
		return fields;
	}

	/**
	 * Does nothing when serverUrl is null or empty. Otherwise each EZTO/ marker, together with
	 * whatever precedes it back to the nearest quote, equals sign or value start, is replaced by
	 * serverUrl. Example with serverUrl /srv?media=: src="EZTO/a.png" becomes
	 * src="/srv?media=a.png". With a serverUrl ending in media=, this undoes the strip step.
	 */
	private static Fields wsRestoreServerPartInImageURLs(Fields fields, String serverUrl) 
	{
		if ( serverUrl == null || "".equals(serverUrl) ) {
			return fields;
		}
        myDebug("\n"+Thread.currentThread().getStackTrace()[1].getMethodName()+" START");        
		Set entries = fields.entrySet();
		String val = "";
		myDebug("\n##########################################\n");		
		for( Iterator i=entries.iterator(); i.hasNext(); ){
            Map.Entry entry = (Map.Entry) i.next();
			val = (String) entry.getValue();
			myDebug("\nOrg entry "+entry.getKey()+":"+val);
			// Group 2 is matched but left out of the replacement, which is how the text before the
			// marker is dropped.
			val = val.replaceAll("([\"'=]|\\A)([^\"'>]*)EZTO/", "$1"+serverUrl);
			myDebug("\nNew entry"+entry.getKey()+":"+val);
			entry.setValue(val);
		}
		myDebug("\n##########################################\n");		
        myDebug("\n"+Thread.currentThread().getStackTrace()[1].getMethodName()+" END");		
		return fields;
	}	
	
    /**
     * Builds a new Fields from the question and encodes it. The Base64 result is the string the
     * forms carry as questionDefinition and deserializeQuestion reads back.
     */
    public static String serializeQuestion(Question question, boolean stripServerURL) throws IOException {
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        Fields fields = new Fields(question);
        String s = Base64.encode(DisplayQuestionAction.serializeToArray((stripServerURL)?wsStripServerPartFromImageURLs(fields):fields)); 
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");        
        return s;  
    }
    
    /**
     * With stripServerURL, the values of the passed Fields are rewritten through entry.setValue
     * before encoding.
     */
    public static String serializeQuestion(Fields fields, boolean stripServerURL) throws IOException {
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        String s = Base64.encode(DisplayQuestionAction.serializeToArray((stripServerURL)?wsStripServerPartFromImageURLs(fields):fields)); 
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");        
        return s;  
    }    

    /**
     * Caches the response in the request before encoding it. Any later deserializeResponse in the
     * same request then returns this object rather than decoding an older string still on the
     * form.
     */
    public static String serializeResponse(Response response, HttpServletRequest request) throws IOException {
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        request.setAttribute(WS_QUESTION_RESPONSE, response);
        String s = Base64.encode(DisplayQuestionAction.serializeToArray(response)); 
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");        
        return s;    
    }    

    /**
     * Option values 0 to 3 are the position codes, listed in the order of their label keys: above
     * the question, below it, in the header, in the footer. The labels come from the message
     * bundle.
     */
    private void setAnnotationPositions(DisplayQuestionForm theForm, HttpServletRequest request) {
        ArrayList<LabelValueBean> annotationPositions = new ArrayList<LabelValueBean>();

        annotationPositions.add(new LabelValueBean(MessageUtils.getMessage("DisplayQuestion.Annotate.AboveQuestion.Option"), "0"));
        annotationPositions.add(new LabelValueBean(MessageUtils.getMessage("DisplayQuestion.Annotate.BelowQuestion.Option"), "1"));
        annotationPositions.add(new LabelValueBean(MessageUtils.getMessage("DisplayQuestion.Annotate.InTheHeader.Option"), "2"));
        annotationPositions.add(new LabelValueBean(MessageUtils.getMessage("DisplayQuestion.Annotate.InTheFooter.Option"), "3"));

        request.setAttribute(REQUEST_ATTRIBUTE_ANNOTATION_POSITIONS, annotationPositions);
    }

    /**
     * Renders a question for an assignment on the question-engine path and keeps its attempt
     * bookkeeping on the form. An empty form version starts a fresh version with counts set up
     * from the form. A set version restores the counts from the question and chooses a response;
     * when no attempts remain, that response is graded and the graded view is returned early.
     * Otherwise the question is shown ungraded and its definition re-serialized, so that counter
     * changes travel with the form.
     */
    public ActionForward wsDisplayForAssignment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        // Recorded so that refresh can route back to this method.
        theForm.setOwner("wsDisplayForAssignment");
        Question question = this.getQuestionForDisplay(theForm, request);
        Response questionResponse = null;
        // wsGetQuestionInHTML casts to QuestionEngineInterface, so only those questions are posed;
        // any other type gets a fixed message as its content.
        if (question instanceof QuestionEngineInterface) { 
            Version version;
            // Start of a new assignment attempt. A question graded below 1.0 has its version
            // cleared, so the branch below takes question.getVersion(). A fully correct question
            // keeps its version with no attempts or try-another left, so it stays finished.
            // Example: grade 0.6 leads to a new version. The flag is cleared in both cases, so
            // this runs only once.
            if ( theForm.isNewAssignmentAttempt() ) {
                if ( theForm.getGrade()<1.0 ) {
                     theForm.setVersion("");
                } else {
                    question.setNumberOfAttemptsLeft(0);
                    question.setNumberOfTryAnotherLeft(0);
                }
                theForm.setNewAssignmentAttempt(false);
            }
            if ( "".equals(theForm.getVersion()) ) {
                version = question.getVersion();  //This is the main case for Assignment.
                // A grade of -1 marks that nothing has been graded for this version yet.
                theForm.setGrade(-1.0);
                int attempts = theForm.getAttempts();
                if ( question instanceof QuestionEngineInterface ) {
                    // The engine's getNumberOfAttempts receives the form's attempts value and
                    // returns the count actually used. The total and the remaining attempts start
                    // out equal.
                    attempts = ((QuestionEngineInterface)question).getNumberOfAttempts(theForm.getAttempts());
                }
                question.setNumberOfAttempts(attempts);
                question.setNumberOfAttemptsLeft(attempts);
                theForm.setAttemptsLeft(attempts);
                theForm.setAttempts(attempts);
                // tryAnotherVersion is set by wsRefreshForAssignment after it decrements. In that
                // case the remaining try-another count already on the question is kept instead of
                // being reset to the full allowance. Non-algorithmic questions are given zero
                // try-another.
                if (request.getAttribute("tryAnotherVersion") == null) {
                    int tryAnother = theForm.getTryAnother();
                    if ( !question.isAlgorithmic() ) {
                        tryAnother = 0;
                    }
                    question.setNumberOfTryAnother(tryAnother);
                    question.setNumberOfTryAnotherLeft(tryAnother);
                    theForm.setTryAnotherLeft(tryAnother);                
                } else {
                    theForm.setTryAnotherLeft(question.getNumberOfTryAnotherLeft());
                }
            } else {
                // A version is already set: keep it and restore the attempt state.
                version = new Version(theForm.getVersion());
                theForm.setAttempts(question.getNumberOfAttempts());
                theForm.setAttemptsLeft(question.getNumberOfAttemptsLeft());
                theForm.setTryAnother(question.getNumberOfTryAnother());
                theForm.setTryAnotherLeft(question.getNumberOfTryAnotherLeft());
                // Passed as a request attribute because wsGetQuestionInHTML reads the indicator
                // exclusions from there.
                request.setAttribute("notDisplayIndicators", theForm.getNotDisplayIndicators());
                // The response stored on the form is used unless refresh asked for the posted one;
                // in that case Gateway supplies it from the request below.
                if ( !"".equals(theForm.getQuestionResponse()) && request.getAttribute("refreshQuestionDisplay") == null ) 
                {
                    questionResponse = deserializeResponse(theForm.getQuestionResponse(), request);
                    if ( questionResponse instanceof DynamicResponse ) {
                        // For a DynamicResponse, an index parameter names one Lab section, and
                        // attempts recorded in the currently posted response for that section's
                        // range are transferred into the stored response. No index, or -1, leaves
                        // the stored response as it is. The question must then be a DynamicInline
                        // for the cast.
                        String i = request.getParameter("index");
                        int index = (i==null)? -1 : Integer.parseInt(i);
                        if ( index != -1 ) {  //Refresh a section of a Lab.
                            DynamicSection section = ((DynamicInline)question).getSection(index);
                            Response currResp = Gateway.getResponse(request, 0);
                            if ( currResp != null ) {
                                ((DynamicResponse)questionResponse).transferAttempts((DynamicResponse)currResp, section.getStart(), section.getEnd()); 
                            }                        
                        }
                    } else {
                        questionResponse = deserializeResponse(theForm.getQuestionResponse(), request);
                    }
                } else {
                    questionResponse = Gateway.getResponse(request, 0);
                }
                // No attempts left is the graded end state. The response is graded, re-serialized
                // and rendered with its grade. DynamicInline questions also get the guided
                // solution for all of their question sections, under
                // dynamicQuestionGuidedSolution.
                if ( theForm.getAttemptsLeft() == 0 ) 
                {
                    theForm.setGrade(question.grade(questionResponse, version));
                    theForm.setQuestionResponse(serializeResponse(questionResponse, request));
                    String quInHtml = wsGetQuestionInHTML(request, question, version, questionResponse, theForm.getGrade());
                    quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
                    theForm.setContent(quInHtml);
                    if (question instanceof DynamicInline){
                        quInHtml = ((DynamicInline)question).poseGuidedSolutionInHtml("0", questionResponse, version, false, -1, request, ((DynamicInline)question).getNumOfQuestionSections());
                        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
                        request.setAttribute("dynamicQuestionGuidedSolution", quInHtml); 
                    }        
                    theForm.setQuestionDefinition(serializeQuestion(question, false));
                    request.setAttribute("actionStage", "grade");
                    myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");        
                    return mapping.findForward("wsDisplayForAssignment");
                }
            }
            if (theForm.getQuestionResponse() != null && !"".equals(theForm.getQuestionResponse())) {
                Response r = deserializeResponse(theForm.getQuestionResponse(), request);
                if ( r.getGradedResponse() != null ) {
                    System.out.println("YES!!!");
                }                
            }
            // Posed with grade 0.0, so the passed flag computed in wsGetQuestionInHTML is false
            // unless the passing score is 0 or below.
            String quInHtml = wsGetQuestionInHTML(request, question, version, questionResponse, 0.0);
            if (question instanceof DynamicInline){
                // Posing a DynamicInline question can leave its own counts in the attempts and
                // attemptsLeft request attributes. Those take precedence over the question's
                // fields, which is why they are read only after wsGetQuestionInHTML.
                Integer attempts = (Integer)request.getAttribute("attempts");
                Integer attemptsLeft = (Integer)request.getAttribute("attemptsLeft");
                theForm.setAttempts((attempts==null)? question.getNumberOfAttempts() : attempts.intValue());
                theForm.setAttemptsLeft((attemptsLeft==null)? question.getNumberOfAttemptsLeft() : attemptsLeft.intValue());
            }
            quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
            theForm.setContent(quInHtml);

            request.setAttribute(REQUEST_ATTRIBUTE_INFORMATION_LIST, question.getInformation().getInformationFields());
            theForm.setAlgorithmic(question.isAlgorithmic());
            theForm.setVersion(version.toString());
            // Re-serialized without stripping, so the attempt and try-another counts set above
            // travel with the form.
            theForm.setQuestionDefinition(serializeQuestion(question, false));
            request.getSession().removeAttribute("solutionChecked");
            // Mode 2 marks the assignment display; the preview actions set 1, and
            // wsChangeEntryMethodForAssignment and wsGenerateQuestionState branch on these values.
            theForm.setWsQuestionMode(Integer.toString(2));
        }
        else {
            theForm.setContent("This question type is not currently supported!");
        }
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");        
        return mapping.findForward("wsDisplayForAssignment");        
    }

    private String wsGetQuestionInHTML(HttpServletRequest request, Question question, Version version, Response questionResponse, double grade) throws RandomizationException{
        // Grading-view default: a DynamicInline question with more than one question section asks
        // for correct answers to be shown. The question is then posed without forced indicators.
        if ((question instanceof DynamicInline) && ((DynamicInline)question).getNumOfQuestionSections() > 1){
            request.setAttribute("showCorrectAnswerForGrading", "true");
        }
        
        return wsGetQuestionInHTML(request, question, version, questionResponse, grade, false);
    }
    
    // Poses the question content through the question engine interface.
    private String wsGetQuestionInHTML(HttpServletRequest request, Question question, Version version, Response questionResponse, double grade, boolean showIndicators) throws RandomizationException{
        // With no response, the passing score defaults to 1.0, so a grade below 1.0 is then never
        // reported as passed.
        double passingScore = (questionResponse==null)? 1.0 : questionResponse.getPassingScore();
        // The name of the first answer part, matched against notDisplayIndicators with contains,
        // so any listed entry that contains this text, such as ans.0.0.1, also suppresses the
        // indicators.
        String questionName = "ans.0.0";   
        String notDisplayIndicators = (request.getAttribute("notDisplayIndicators") != null) ? request.getAttribute("notDisplayIndicators").toString() : null;
        int attempts = question.getNumberOfAttempts();
        // Example: 3 attempts with 1 left gives attemptsTried 2.
        int attemptsTried = attempts-question.getNumberOfAttemptsLeft();  // TODO: do we want -1 here?        
        boolean showQEAnswer = (request.getAttribute("showCorrectAnswerForGrading") != null && request.getAttribute("showCorrectAnswerForGrading").equals("true"))? true : false;
        
        // Indicators switch on only when at least one attempt has been used, the response is its
        // own graded response (the grade actions arrange this with setGradedResponse), and ans.0.0
        // is not excluded. A caller passing true skips this test.
        if ( !showIndicators && (attemptsTried > 0) && (questionResponse!=null && questionResponse.getGradedResponse()!=null && questionResponse.equals(questionResponse.getGradedResponse()) && (notDisplayIndicators==null || (!notDisplayIndicators.contains(questionName)))) ){
            showIndicators = true;
        }
        boolean renderQuestionText = true;
        // A supportJava cookie reading false, in any letter case, requests one-dimensional display
        // through force1dDisplay. A missing cookie reads as unknown and changes nothing.
        String supportJava = Cookie.getCookieValue(request.getCookies(), "supportJava", "unknown").toLowerCase();
        if ( supportJava.equals("false") ) {
            request.setAttribute("force1dDisplay", "true");
        }        

        // The flags after the request are, in order: no attempts left, grade at or above
        // passingScore, indicators, correct-answer display, and question text, which is always
        // rendered here. Example: grade 0.8 against a passing score of 1.0 gives false for the
        // second flag.
        String quHtml = ((QuestionEngineInterface)question).poseInlineHtmlForQE("0", questionResponse, version, request, 
        question.getNumberOfAttemptsLeft() < 1, grade >= passingScore, showIndicators, showQEAnswer, renderQuestionText);
        
        return quHtml;
    }
    
    /**
     * Grades the posted response, updates the attempt and finish state on the form, stores the
     * question and response for the next request, and renders the graded view. Marking the
     * response as its own graded response first is what lets wsGetQuestionInHTML show indicators.
     */
    public ActionForward wsGradeForAssignment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");  
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;        
        Question question = this.getQuestionForDisplay(theForm, request);
        theForm.setOwner("wsDisplayForAssignment");
        Response questionResponse = Gateway.getResponse(request, 0);
        questionResponse.setGradedResponse(questionResponse);
        Version version = new Version(theForm.getVersion());
        if (question instanceof QuestionEngineInterface){
            if (question instanceof DynamicInline){
                // For a DynamicInline question, an index parameter grades one Lab section, and
                // upgradeAttempts is applied to that section's range before grading. The cast
                // assumes such questions post a DynamicResponse.
                String i = request.getParameter("index");
                int index = (i==null)? -1 : Integer.parseInt(i);
                if ( index != -1 ) {  //Grade a section of a Lab.
                    DynamicSection section = ((DynamicInline)question).getSection(index);                    
                    ((DynamicResponse)questionResponse).upgradeAttempts(section.getStart(), section.getEnd());
                }
            }            
            double grade = question.grade(questionResponse, version);
            // A non-DynamicInline question finishes on a full score; otherwise one attempt is used
            // up. Example: 1 attempt left and grade 0.5 gives 0 left, finished but not correct.
            // DynamicInline questions take these values from the request after rendering instead.
            if ( !(question instanceof DynamicInline) ) {
                if ( grade >=1.0 ) {
                    theForm.setQuestionFinished(true);
                    theForm.setQuestionCorrect(true);
                    question.setNumberOfAttemptsLeft(0);
                    question.setNumberOfTryAnotherLeft(0);
                    theForm.setAttemptsLeft(0);
                    theForm.setTryAnotherLeft(0); 
                } else {
                    question.decrementAttempts(); 
                    theForm.setAttemptsLeft(question.getNumberOfAttemptsLeft());
                    theForm.setAttempts(question.getNumberOfAttempts());
                    theForm.setQuestionFinished(((question.getNumberOfAttemptsLeft()<1)? true : false)); 
                    theForm.setQuestionCorrect(false);               
                }
            }            
           
            // This serialization captures the counts set above. The DynamicInline branch below can
            // change them again, which is why the definition is serialized a second time before
            // returning.
            theForm.setQuestionDefinition(serializeQuestion(question, false));            
            theForm.setGrade(grade);
            theForm.setQuestionResponse(serializeResponse(questionResponse, request));

            theForm.setActionID("wsDisplayForAssignment");

            theForm.setNotDisplayIndicators(""); // List of child elements to not display the indicators including the parent element.           
            // Cleared so that, right after grading, indicators may show for every part.
            request.setAttribute("notDisplayIndicators", "");
            String quInHtml = wsGetQuestionInHTML(request, question, version, questionResponse, grade);
            quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
            theForm.setContent(quInHtml);
            if (question instanceof DynamicInline){
                // Finished and correct come from request attributes left by posing the question;
                // absent attributes count as false. A finished DynamicInline question has no
                // attempts left, and a correctly finished one also loses its try-another.
                Boolean questionFinished = (Boolean)request.getAttribute("questionFinished");
                questionFinished = (questionFinished==null)? false : questionFinished.booleanValue();
                Boolean questionCorrect = (Boolean)request.getAttribute("questionCorrect");
                questionCorrect = (questionCorrect==null)? false : questionCorrect.booleanValue();
                theForm.setQuestionFinished(questionFinished);
                theForm.setQuestionCorrect(questionCorrect);
                if ( questionFinished ) {
                    question.setNumberOfAttemptsLeft(0);
                    theForm.setAttemptsLeft(0);
                    if (questionCorrect) {                        
                        question.setNumberOfTryAnotherLeft(0);
                        theForm.setTryAnotherLeft(0);
                    }
                } else {
                    Integer attempts = (Integer)request.getAttribute("attempts");
                    Integer attemptsLeft = (Integer)request.getAttribute("attemptsLeft");
                    theForm.setAttempts((attempts==null)? question.getNumberOfAttempts() : attempts.intValue());
                    theForm.setAttemptsLeft((attemptsLeft==null)? question.getNumberOfAttemptsLeft() : attemptsLeft.intValue());
                }            
                // The guided solution covers all question sections and goes to the request,
                // separate from the main content.
                quInHtml = ((DynamicInline)question).poseGuidedSolutionInHtml("0", questionResponse, version, false, -1, request, ((DynamicInline)question).getNumOfQuestionSections());
                quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
                request.setAttribute("dynamicQuestionGuidedSolution", quInHtml);            
            } 
            theForm.setQuestionDefinition(serializeQuestion(question, false));
            request.setAttribute("actionStage", "grade");
            myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");            
        } else {
            theForm.setContent("This question type is not currently supported!");
        }    
        // The unsupported-type branch also forwards to the grading view, with only the message as
        // its content.
        return mapping.findForward("wsGradeForAssignment");        
    } 

    public ActionForward wsGetGuidedSolution(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Shows the guided solution of a DynamicInline question. Asking for it ends the attempt:
        // no attempts remain, a grade below 1.0 marks the question as given up, and the definition
        // is re-serialized so this persists. The question is cast to DynamicInline without a
        // check, so only those questions may reach this action.
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;

        Question question = this.getQuestionForDisplay(theForm, request);
        question.setNumberOfAttemptsLeft(0);
        theForm.setAttemptsLeft(0);
        if ( theForm.getGrade() < 1.0 ) {
            theForm.setQuestionGivenUp(true); //Lab question given up.
        }
        theForm.setQuestionDefinition(this.serializeQuestion(question, false));
        Version version = new Version(theForm.getVersion());
        Response questionResponse = null;
        int qIndex = -1;
        // changeEntryMode=true re-renders from the posted response at the section named by
        // solutionIndex, which must then be a parseable integer. Otherwise the stored response is
        // preferred, and the definition is also exposed as a request attribute.
        if (request.getParameter("changeEntryMode") != null && request.getParameter("changeEntryMode").equalsIgnoreCase("true")) {
            questionResponse = Gateway.getResponse(request, 0);
            qIndex = Integer.parseInt(request.getParameter("solutionIndex"));
        } else {
            if (!"".equals(theForm.getQuestionResponse())) {
                questionResponse = deserializeResponse(theForm.getQuestionResponse(), request);                    
            } else {
                questionResponse = Gateway.getResponse(request, 0);
            }

            request.setAttribute("questionDefinition", theForm.getQuestionDefinition());
        }

        String supportJava = Cookie.getCookieValue(request.getCookies(), "supportJava", "unknown").toLowerCase();
        if ( supportJava.equals("false") ) {
            request.setAttribute("force1dDisplay", "true");
        }
        
        // The last argument is qIndex when it is positive, otherwise the number of question
        // sections. Example: solutionIndex 2 passes 2 in both places, while the default -1 passes
        // -1 and getNumOfQuestionSections().
        String quInHtml = ((DynamicInline)question).poseGuidedSolutionInHtml("0", questionResponse, version, false, qIndex, request, (qIndex>0)? qIndex : ((DynamicInline)question).getNumOfQuestionSections());
        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        request.setAttribute("dynamicQuestionOutput", quInHtml);

        return mapping.findForward("wsGetQuestionGuidedSolution");    
    }

    public ActionForward wsGetSolutionForAssignments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same give-up bookkeeping as wsGetGuidedSolution; then the question's comment for the
        // form's version becomes the solution attribute.
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;

        Question question = this.getQuestionForDisplay(theForm, request);
        question.setNumberOfAttemptsLeft(0);
        theForm.setAttemptsLeft(0);
        if ( theForm.getGrade() < 1.0 ) {
            theForm.setQuestionGivenUp(true); //Lab question given up.
        }
        theForm.setQuestionDefinition(this.serializeQuestion(question, false));
        Version version = new Version(theForm.getVersion());
        request.setAttribute("solution", MathRenderer.parse(question.getComment(version), 0).getQuestion());
        return mapping.findForward("wsGetQuestionSolution");
    }

    public ActionForward wsGetHintsForAssignments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Only the first hint for the form's version is rendered, so the question must have at
        // least one hint for that version.
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;

        Question question = this.getQuestionForDisplay(theForm, request);
   
        Version version = new Version(theForm.getVersion());
        request.setAttribute("hint", MathRenderer.parse(question.getHints(version).get(0).getHint(), 0).getQuestion());
        return mapping.findForward("wsGetQuestionHints");
    }    

    public ActionForward wsRefreshForAssignment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Try another version. One try-another is used up, the version and stored response are
        // cleared so wsDisplayForAssignment takes its fresh-version branch, and tryAnotherVersion
        // makes that branch keep the decremented count. Because getQuestionForDisplay caches the
        // question in the request, the delegated call sees the same object with the decrement
        // already applied.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");         
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;

        Question question = this.getQuestionForDisplay(theForm, request);

        request.setAttribute("tryAnotherVersion", "true");
        question.decrementTryAnother();
        theForm.setVersion("");
        theForm.setQuestionResponse("");
        theForm.setAttempts(question.getNumberOfAttempts());
        // Remaining attempts are reset to the full count for the new version;
        // wsDisplayForAssignment then sets both counts again.
        theForm.setAttemptsLeft(question.getNumberOfAttempts());
        theForm.setNotDisplayIndicators(""); // List of child elements to not display the indicators including the parent element.
        theForm.setWsQuestionMode(Integer.toString(2));
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");         
        return this.wsDisplayForAssignment(mapping, form, request, response);
    }

    //****************************The same for Preview********************************************************
    public ActionForward wsDisplayForPreview(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Preview display. It keeps the form's version if one is set, otherwise takes the
        // question's, poses the question with the posted response and a zero grade, and records
        // mode 1. It forwards to the same view as the assignment display.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START"); 
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        theForm.setOwner("wsDisplayForPreview");
        Question question = this.getQuestionForDisplay(theForm, request);

        Version version;

        if ( !"".equals(theForm.getVersion()) ) {
            version = new Version(theForm.getVersion());
        } else {
            version = question.getVersion();
        }
        request.setAttribute("notDisplayIndicators", theForm.getNotDisplayIndicators());
        String quInHtml = wsGetQuestionInHTML(request, question, version, Gateway.getResponse(request, 0), 0.0);
        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        theForm.setContent(quInHtml);
        request.setAttribute(REQUEST_ATTRIBUTE_INFORMATION_LIST, question.getInformation().getInformationFields());
        theForm.setAlgorithmic(question.isAlgorithmic());
        theForm.setVersion(version.toString());

        theForm.setQuestionDefinition(this.serializeQuestion(question, false));
        if ( question instanceof DynamicInline ) {
            DynamicInline qu = (DynamicInline)question;
            // The guided-solution count is the number of sections that are not question sections;
            // for example, 5 sections with 3 question sections gives 2.
            theForm.setGuidedSolution(qu.getNumOfSections()-qu.getNumOfQuestionSections());
        }
        theForm.setHasHint(question.isHint());
        theForm.setHasSolution(question.isComment());
        theForm.setWsQuestionMode(Integer.toString(1));
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");         
        return mapping.findForward("wsDisplayForAssignment");        
    }

    public ActionForward wsGradeForPreview(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Grades like wsGradeForAssignment, except that after grading a non-DynamicInline question
        // its remaining attempts are forced to 0 whatever the score, so a preview grade is final
        // for those questions.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");         
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;

        Question question = this.getQuestionForDisplay(theForm, request);
        Response questionResponse = Gateway.getResponse(request, 0);
        // Marking the response as its own graded response enables the indicators when the question
        // is posed below.
        questionResponse.setGradedResponse(questionResponse);
        Version version = new Version(theForm.getVersion());
        if ( question instanceof DynamicInline ){
            String i = request.getParameter("index");
            int index = (i==null)? -1 : Integer.parseInt(i);
            if ( index != -1 ) {  //Grade a section of a Lab.
                DynamicSection section = ((DynamicInline)question).getSection(index);                    
                ((DynamicResponse)questionResponse).upgradeAttempts(section.getStart(), section.getEnd());
            }
        }    
        Double grade = question.grade(questionResponse, version);
        if ( !(question instanceof DynamicInline) ) {
            if ( grade >=1.0 ) {
                theForm.setQuestionFinished(true);
                theForm.setQuestionCorrect(true);
                question.setNumberOfAttemptsLeft(0);
                question.setNumberOfTryAnotherLeft(0);
                theForm.setAttemptsLeft(0);
                theForm.setTryAnotherLeft(0); 
            } else {
                question.decrementAttempts(); 
                theForm.setAttemptsLeft(question.getNumberOfAttemptsLeft());
                theForm.setAttempts(question.getNumberOfAttempts());
                theForm.setQuestionFinished(((question.getNumberOfAttemptsLeft()<1)? true : false)); 
                theForm.setQuestionCorrect(false);               
            }
        }    
        theForm.setGrade(grade);
        theForm.setVersion(version.toString());
        // Serializing the response also caches it in the request.
        theForm.setQuestionResponse(serializeResponse(questionResponse, request));        
        theForm.setNotDisplayIndicators(""); // List of child elements to not display the indicators including the parent element.
        request.setAttribute("notDisplayIndicators", "");
        String quInHtml = wsGetQuestionInHTML(request, question, version, questionResponse, grade.doubleValue());
        if (question instanceof DynamicInline){
            Boolean questionFinished = (Boolean)request.getAttribute("questionFinished");
            questionFinished = (questionFinished==null)? false : questionFinished.booleanValue();
            Boolean questionCorrect = (Boolean)request.getAttribute("questionCorrect");
            questionCorrect = (questionCorrect==null)? false : questionCorrect.booleanValue();
            theForm.setQuestionFinished(questionFinished);
            theForm.setQuestionCorrect(questionCorrect);
            Integer attempts = (Integer)request.getAttribute("attempts");
            Integer attemptsLeft = (Integer)request.getAttribute("attemptsLeft");
            theForm.setAttempts((attempts==null)? question.getNumberOfAttempts() : attempts.intValue());
            theForm.setAttemptsLeft((attemptsLeft==null)? question.getNumberOfAttemptsLeft() : attemptsLeft.intValue());
        } else {
            question.setNumberOfAttemptsLeft(0);
            theForm.setAttemptsLeft(0);            
        }    

        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        theForm.setContent(quInHtml);
        if (question instanceof DynamicInline){
            quInHtml = ((DynamicInline)question).poseGuidedSolutionInHtml("0", questionResponse, version, false, -1, request, ((DynamicInline)question).getNumOfQuestionSections());
            quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion(); 
            request.setAttribute("dynamicQuestionGuidedSolution", quInHtml);
        }
        // Mode 1 keeps later entry-method changes routed to the preview display.
        theForm.setWsQuestionMode(Integer.toString(1));
        request.setAttribute("actionStage", "grade");
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");         
        return mapping.findForward("wsGradeForAssignment");        
    }

    public ActionForward wsRefreshForPreview(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Shows another version in preview. Attempts are reset to the form's attempts value and no
        // response is passed, so the passing score defaults to 1.0 and the question is shown
        // ungraded without indicators.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START"); 
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        Question question = this.getQuestionForDisplay(theForm, request);

        request.setAttribute("tryAnotherVersion", "true");
        theForm.setQuestionResponse("");
        question.setNumberOfAttempts(theForm.getAttempts());
        question.setNumberOfAttemptsLeft(theForm.getAttempts());
        theForm.setAttemptsLeft(theForm.getAttempts());
        theForm.setNotDisplayIndicators(""); // List of child elements to not display the indicators including the parent element.
        Version version = question.getVersion();
        String quInHtml = wsGetQuestionInHTML(request, question, version, null, 0.0);
        quInHtml = MathRenderer.parse(quInHtml, 0).getQuestion();
        theForm.setContent(quInHtml);
        theForm.setAlgorithmic(question.isAlgorithmic());
        theForm.setVersion(version.toString());
        theForm.setWsQuestionMode(Integer.toString(1));
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END"); 
        return mapping.findForward("wsDisplayForAssignment");
    }

    public ActionForward wsDisplayGradeAndAnswer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the graded feedback view under request policies. When the form has a version, the
        // stored response is used, or the posted one if none is stored. With no version, both the
        // version and the response come fresh from the question and the request. After grading, no
        // attempts are left.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START"); 
        DisplayQuestionForm theForm = (DisplayQuestionForm) form;
        Question question = this.getQuestionForDisplay(theForm, request);
        Response questionResponse = null;
        Version version;
        if (!"".equals(theForm.getVersion())) {
            version = new Version(theForm.getVersion());
            if (!"".equals(theForm.getQuestionResponse())) {
                questionResponse = deserializeResponse(theForm.getQuestionResponse(), request);
            } else {
                questionResponse = Gateway.getResponse(request, 0);
            }
        } else {
            version = question.getVersion();
            questionResponse = Gateway.getResponse(request, 0);
        }
        Double grade = question.grade(questionResponse, version);
        theForm.setGrade(grade);
        theForm.setVersion(version.toString());
        question.setNumberOfAttemptsLeft(0);
        String policySolution = request.getParameter("policySolution");
        String policyFeedback = request.getParameter("policyFeedback");
        String policyShowIndicators = request.getParameter("policyShowIndicators");
        // policyShowIndicators hides indicators only when it is exactly no. A policySolution other
        // than no, including an absent one, shows correct answers and forces indicators on, which
        // overrides a no for indicators. Example: policySolution absent with
        // policyShowIndicators=no still shows indicators.
        boolean showIndicators = !"no".equals(policyShowIndicators);
        if ( !"no".equals(policySolution) ) {
            request.setAttribute("showCorrectAnswerForGrading", "true");
            showIndicators = true;
        }            
        // The wsQuestionMode parameter must be present and numeric here; mode 4 sets
        // question_move_to_end.
        if ( 4 == Integer.parseInt(request.getParameter("wsQuestionMode")) )
        {
            request.setAttribute("question_move_to_end", "true");
        } 
        
        String feedback = wsGetQuestionInHTML(request, question, version, questionResponse, grade.doubleValue(), showIndicators);
        // The comment is appended unless policyFeedback is no, and only when it is not empty. It
        // is added before MathRenderer runs, so its math is rendered together with the rest.
        if ( !"no".equals(policyFeedback) ) {
            String comment = question.getComment(version);
            if ( !"".equals(comment) ) {
                feedback += "<p>&nbsp;</p><p style='font-weight:bold;padding-left:3px;'>Comment:</p><p>&nbsp;</p><div style='padding-left:3px'>" +
				comment + "</div>";
            }
        }
        feedback = MathRenderer.parse(feedback, 0).getQuestion();
        theForm.setFeedback(feedback);
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END"); 
        return mapping.findForward("wsDisplayQuestionGrade");
    }

    
    public ActionForward wsChangeEntryMethodForAssignment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Routes on the form's mode: "1" goes to the preview display, anything else to the
        // assignment display. The mode must not be null.
        DisplayQuestionForm theForm = (DisplayQuestionForm) form;        
        if ( theForm.getWsQuestionMode().equals(String.valueOf(1)) ) {
            return this.wsDisplayForPreview(mapping, form, request, response);
        }
        return this.wsDisplayForAssignment(mapping, form, request, response);
    }    
    

    public ActionForward wsGetQuestionState(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Puts the state string from wsGenerateQuestionState into the stringResponse request
        // attribute for the view.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START"); 
        String stringResponse = wsGenerateQuestionState(form, request);
        request.setAttribute("stringResponse", stringResponse);
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END"); 
        return mapping.findForward("wsGetQuestionState");        
    }

    private String wsGenerateQuestionState(ActionForm form, HttpServletRequest request) throws Exception, IOException {
        // Builds a JSON-shaped string of the question state for the session's wsQuestionMode, an
        // Integer that must be present. Values are placed between quotes exactly as they are, with
        // no escaping.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START"); 
        DisplayQuestionForm theForm = (DisplayQuestionForm)form;
        
        Question question = this.getQuestionForDisplay(theForm, request);

        Response questionResponse = null;
        Version version = new Version(theForm.getVersion());
        int wsQuestionMode = (Integer)ActionUtils.getSession(request).getAttribute("wsQuestionMode");
        String stringResponse = "";
        Response gradedResponse = null;
        // Re-serialize the definition with the server part stripped from image URLs.
        theForm.setQuestionDefinition(serializeQuestion(deserializeQuestion(theForm.getQuestionDefinition(),request,false), true));
        // The graded response inside the stored response is kept so it can be reattached after
        // regrading in mode 2.
        if(theForm.getQuestionResponse() != null && !"".equals(theForm.getQuestionResponse())){
            Response r = deserializeResponse(theForm.getQuestionResponse(), request);
            if ( r.getGradedResponse() != null ) {
                gradedResponse = r.getGradedResponse();
            }                
        }        
        switch ( wsQuestionMode ) 
        {
            // Modes 0 and 1 report only the definition and the solution step.
            case 0:
            case 1:
                stringResponse = "{\"questionDefinition\":\"" + theForm.getQuestionDefinition()+"\", \"solutionSectionStep\":\"" + theForm.getSolutionSectionStep() + "\"}";    
                break;
            case 2:
                String i = request.getParameter("index");
                // The index defaults to 0 here, unlike the -1 used by the display and grade
                // actions, and it is echoed in the result.
                int index = (i==null)? 0 : Integer.parseInt(i);              
                // Regrades only while attempts remain; with none left, the stored response and the
                // grade already on the form are reported unchanged. A section index, when given,
                // upgrades that section's attempts first.
                if ( question.getNumberOfAttemptsLeft()>0 ) 
                {
                    questionResponse = Gateway.getResponse(request, 0);
                    if (question instanceof DynamicInline && questionResponse !=null && i != null)
                    {                        
                            DynamicSection section = ((DynamicInline)question).getSection(index);
                            ((DynamicResponse)questionResponse).upgradeAttempts(section.getStart(), section.getEnd());
                    }                   
                    theForm.setGrade(question.grade(questionResponse, version));
                    questionResponse.setGradedResponse(gradedResponse);
                    theForm.setQuestionResponse(serializeResponse(Gateway.getResponse(request, 0), request));
                }
                stringResponse = "{\"version\":\""+theForm.getVersion()+"\", \"questionDefinition\":\"" + theForm.getQuestionDefinition()+
                                 "\", \"questionResponse\":\"" + theForm.getQuestionResponse()+
                                 "\", \"questionScore\":\"" + theForm.getGrade()+ 
                                 "\", \"notDisplayIndicators\":\"" +theForm.getNotDisplayIndicators()+
                                 "\", \"assignmentAttemptNumber\":\"" +theForm.getAssignmentAttemptNumber()+
                                 "\", \"questionGivenUp\":\"" +theForm.isQuestionGivenUp() +
                                 "\", \"solutionSectionStep\":\"" + theForm.getSolutionSectionStep() +
                                 "\", \"index\":\"" + index +"\"}";
                break;
            // Modes 3 and 4 regrade the stored response. With no stored response,
            // deserializeResponse yields null and null is passed to grade.
            case 3:
            case 4:
                questionResponse = deserializeResponse(theForm.getQuestionResponse(), request);
                theForm.setGrade(question.grade(questionResponse, version));                
                stringResponse = "{\"version\":\""+theForm.getVersion()+"\", \"questionDefinition\":\"" + theForm.getQuestionDefinition()+
                                 "\", \"questionResponse\":\"" + theForm.getQuestionResponse()+
                                 "\", \"assignmentAttemptNumber\":\"" +theForm.getAssignmentAttemptNumber()+
                                 "\", \"questionGivenUp\":\"" +theForm.isQuestionGivenUp() +
                                 "\", \"questionScore\":\"" + theForm.getGrade() +"\"}";
                break;
            // Any other mode returns an empty string.
            default:
                break;
        }

        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");
        return stringResponse;        
    }

    private Question wsGetQuestionForDisplay(DisplayQuestionForm theForm, HttpServletRequest request) throws Exception 
    {
        // Question-engine lookup, cached in the wsQuestion request attribute so that repeated
        // calls in one request return one object. A stored definition takes precedence over
        // questionId. With only a positive id, the questionPart attribute is tried before
        // Question.getQuestion. The form must supply one of them, because the description step
        // below dereferences the question.
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" START");
        Question question = (Question) request.getAttribute("wsQuestion");
        
        if ( question != null ) {
            myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" FAST END");
            return question;
        }
            
        long questionId = theForm.getQuestionId();

        if ( !"".equals(theForm.getQuestionDefinition(request)) ) {
            question = deserializeQuestion(theForm.getQuestionDefinition(), request, true);
        } else if( questionId> 0 ){
            if ( (question=(Question)(request.getAttribute(REQUEST_ATTRIBUTE_QUESTION_PART))) == null ) {
                question = Question.getQuestion(questionId);
            }
        }
        if ( question != null ) {
            question.initialize();
        }
        // The question's mode string serves as the alternate description text.
        String alternate = question.getMode();
        theForm.setDescription(question.getDescription(0, alternate));

        if ("".equals(theForm.getQuestionDefinition())) {
            // Stored without stripping, unlike the definition on the plain path.
            theForm.setQuestionDefinition(this.serializeQuestion(question, false));
        }

        if ( question instanceof DynamicInline ) {
            DynamicInline qu = (DynamicInline)question;
            theForm.setGuidedSolution(qu.getNumOfSections()-qu.getNumOfQuestionSections());
        }
        theForm.setHasHint(question.isHint());
        theForm.setHasSolution(question.isComment());
        // Cached last, after the form has been filled in; deserializeQuestion also returns this
        // cached question.
        request.setAttribute("wsQuestion", question);
        myDebug(Thread.currentThread().getStackTrace()[1].getMethodName()+" END");
        return question;

    }
    
    /**
     * Debug logging helper. Callers build the message, including the stack-trace lookup for the
     * method name, before calling it, even when debug logging is off.
     */
    private static void myDebug(String string) {
        log.debug(string);
    }    
}
