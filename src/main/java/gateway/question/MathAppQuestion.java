/*
 * Poses a question whose answer is given in an interactive math-app worksheet shown in an iframe,
 * then grades and comments on the response the worksheet returns. Settings come from init tags or
 * a Ques XML element and are written back by writeElementsTo and writeFieldsTo. Each pose path
 * makes a worksheet key and calls buildMathAppPage, which checks the math-app connection, uploads
 * or resolves the worksheet into worksheetForDisplay and emits hidden fields plus an iframe. A
 * previous response's data restores the worksheet; without it a fresh one starts with init
 * parameters. commentOnResponseInHtml and buildImageTag render the returned image for feedback.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.session.Context;
import com.tallezo.server.router.MapleCall;
import com.tallezo.util.Base64Encoder;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.response.MathAppResponse;
import gateway.response.Response;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MathAppQuestion extends AbstractMapleQuestion implements InlineQuestion, QuestionEngineInterface {
	
	private static final Log logger = LogFactory.getLog(MathAppQuestion.class);
	
	private static final long serialVersionUID = 1L;
	/**
	 * Absolute path under SystemConf.HOME, built with the platform file separator so it resolves
	 * on any host filesystem.
	 */
	public final static String MISSING_IMAGE = SystemConf.HOME + File.separator + "html" + File.separator + "modules" + File.separator+ "velreNor" + File.separator + "plotserver" + File.separator + "missing_math_app_image.png";
	/**
	 * Session attribute holding the key of the last preview worksheet, so previewInHtml can close
	 * it before a new preview replaces it.
	 */
	private static final String SESSION_PREVIEW_WPKEY = "preview.wpkey";
	private static final int IFRAME_WIDTH = 600;//needs to be set with style elsewhere
	private static final int IFRAME_HEIGHT = 800;//needs to be set with style elsewhere
	public final static String WP_KEY = "wp_key";
	/**
	 * regenerateWPKEY keeps everything before the last occurrence of this separator and appends a
	 * fresh timestamp after it.
	 */
	public final static String WP_KEY_SEPARATOR = "__";
	public final static String MAPLENET_GRADE_TYPE_STRING = "maplenet_grade";
	public final static String TA_GRADE_TYPE_STRING = "ta_grade";
	public final static int MAPLENET_GRADE_TYPE = 0;
	public final static int TA_GRADE_TYPE = 1;
	public final static String WORKSHEET_URL_TYPE_STRING = "worksheet_url";
	public final static String WORKSHEET_FILE_TYPE_STRING = "worksheet_file";
	public final static int WORKSHEET_URL_TYPE = 0;
	public final static int WORKSHEET_FILE_TYPE = 1;
	
	/**
	 * URL actually loaded in the iframe; set only by uploadWorksheet, so it stays unset until a
	 * page has been built.
	 */
	private String worksheetForDisplay;
	private int worksheetType;
	private String worksheetFile;
	private String worksheet;
	private int gradeType;
	/**
	 * Raw semicolon-separated text, kept so it can be written back unchanged; initParamsMap holds
	 * the parsed form.
	 */
	private String initParams;
	/**
	 * Also receives the encoded grading procedure under mw_grading_code when newWorksheet runs for
	 * a TA-graded question, so that entry persists on this instance.
	 */
	private Hashtable<String, String> initParamsMap;
	
	
	/**********************************************
	 * Initialization
	 **********************************************/

	public void init(String[] fields, String value) throws InitException {
		// The first field names the setting; any tag not matched here is passed to the superclass.
		String tag = fields[0];
		if (tag.equals("worksheet")) {
			this.worksheet = value;
		}
		else if (tag.equals("worksheetFile")) {
			this.worksheetFile = value;
		}
		else if (tag.equals("worksheetType")) {
			// Any value other than worksheet_url, compared case-insensitively, selects the file
			// type.
			if (value.equalsIgnoreCase(WORKSHEET_URL_TYPE_STRING))
				this.worksheetType = WORKSHEET_URL_TYPE;
			else
				this.worksheetType = WORKSHEET_FILE_TYPE;
		}
		else if (tag.equals("gradeType")) {
			// Any value other than ta_grade selects Maple grading.
			if (value.equalsIgnoreCase(TA_GRADE_TYPE_STRING))
				this.gradeType = TA_GRADE_TYPE;
			else this.gradeType = MAPLENET_GRADE_TYPE;
		} else if (tag.equals("initParams")) {		
			this.initParams = value;
			parseInitParams(value);
		} else super.init(fields, value);
	}
	
	/**
	 * Splits on semicolons, then on the first '=' only: "a=1;b=x=2" gives a to 1 and b to x=2. A
	 * token without '=' makes substring throw and is dropped by the empty catch. Line breaks are
	 * removed first so multi-line text parses the same way. A later duplicate key overwrites an
	 * earlier one.
	 */
	public void parseInitParams(String params){
		String tmp = params.trim().replace("\r","").replace("\n", "");
		this.initParamsMap = new Hashtable<String,String>();
		StringTokenizer st = new StringTokenizer(tmp,";");
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			try{
				String key = token.substring(0,token.indexOf('='));
				String value = token.substring(token.indexOf('=')+1, token.length());
				this.initParamsMap.put(key, value);
			}catch(Exception e){
			}
	    }
	}
	
	//This function uploads the worksheet whether it is supplied as a URL or file
	//The worksheet is then given the correct url to point at the math app worksheet
	private boolean uploadWorksheet(){
		if (worksheetType == WORKSHEET_FILE_TYPE) {
			// Example: worksheetFile "ctx/web/classes/m/ws.mw" with context name ctx gives
			// classDirAndFile "classes/m/ws.mw". The remaining path must contain a slash for the
			// substrings below.
			String classDirAndFile = this.worksheetFile.replace(GatewayService.getContextName()+ "/web/", "");
			// The instance uid prefixes the remote directory, giving "<uid>/classes/m".
			// getInstanceUid returns "Unknown" if the lookup fails.
			String classdir = getInstanceUid() + "/" + classDirAndFile.substring(0,classDirAndFile.lastIndexOf("/"));
			String mw = classDirAndFile.substring(classDirAndFile.lastIndexOf("/")+1, classDirAndFile.length());
			if(this.revision != null){
				// With revision 3 the file becomes ws_3.mw. Every ".mw" in the name is replaced,
				// not only the extension.
				mw = mw.replace(".mw", "_" + this.revision + ".mw");
			}
			// A negative result means the upload failed; a message is queued and
			// worksheetForDisplay keeps its earlier value.
			int er = MapleCall.uploadWorksheet(GatewayService.getServerURL().toString() + "web/" + classDirAndFile, classdir, mw);
			if(er<0){
				this.incompleteMsg.append(MessageUtils.getMessage("MathAppQuestion.NoConnection")).append("<BR>");
				return false;
			}
			// Display URL is the math-app base URL plus the same directory and revised file name
			// used for the upload.
			this.worksheetForDisplay = MapleCall.getMathAppURL().toString() + "/" + classdir + "/" + mw;
		}else {
			this.worksheetForDisplay = this.worksheet;
		} 	
		// A URL-type question with a blank worksheet URL also fails here, which buildMathAppPage
		// reports as no worksheet provided.
		if (this.worksheetForDisplay == null || this.worksheetForDisplay.trim().length()==0)
		{
				return false;
		}
		return true;
	}
	
	private String getInstanceUid()
	{
		 try {
			 return VelreNorSystemConfiguration.getCreateInstanceUid().toString();
		 } catch(ServiceProviderException spe) {
			 spe.printStackTrace();
			 return "Unknown";
		 }   
	}

	/**********************************************
	 * Completeness checks
	 **********************************************/

	protected boolean isComplete() {
		// The superclass verdict is captured first and ANDed with the message check below, so
		// either side can mark the question incomplete.
		boolean complete = super.isComplete();
		this.resetIncompleteMsg();
		if ((this.worksheetType == WORKSHEET_URL_TYPE && this.worksheet == null)||
				(this.worksheetType == WORKSHEET_FILE_TYPE && this.worksheetFile == null)) {
			this.incompleteMsg.append(MessageUtils.getMessage("MathAppQuestion.NoWorksheetProvided")).append("<BR>");			
		}
		
		if(this.gradeType==TA_GRADE_TYPE && (this.gradingStatement == null || this.gradingStatement.trim().length()==0)){
			this.incompleteMsg.append(MessageUtils.getMessage("MapleQuestion.GradingStatementUnset")).append("<BR>");
		}
		// A live connection check runs on every completeness test, so an unreachable math-app
		// server makes the question incomplete.
		MapleCall mc = new MapleCall();
		if(!mc.verifyMathAppConnection()){
			this.incompleteMsg.append(MessageUtils.getMessage("MathAppQuestion.NoConnection")).append("<BR>");
		}
		
		complete = complete && this.incompleteMsg.length() == 0;

		return setQuestionOK(complete);
	}

	/**********************************************
	 * I/O with XML
	 **********************************************/

	public void readElementsFrom(Ques ques) throws InitException {
		super.readElementsFrom(ques);

		this.worksheet = trimNullifyEmpty(ques.worksheet);
		this.worksheetFile = trimNullifyEmpty(ques.worksheetFile);
		// The raw string is kept and initParamsMap is built from it.
		this.initParams = trimEmptifyNull(ques.initParams);
		// initParams is never null here because trimEmptifyNull returns an empty string, which
		// parses to an empty map.
		parseInitParams(this.initParams);
		//grade type
		String grTyp = trimNullifyEmpty(ques.gradeType);
	    // A missing or unrecognised grade type falls back to Maple grading.
	    if (grTyp == null || !(grTyp.equalsIgnoreCase(MAPLENET_GRADE_TYPE_STRING) ||
		    grTyp.equalsIgnoreCase(TA_GRADE_TYPE_STRING))){
	    	grTyp = MAPLENET_GRADE_TYPE_STRING;
	    }
	    if (grTyp.equalsIgnoreCase(TA_GRADE_TYPE_STRING)) {
	    	this.gradeType = TA_GRADE_TYPE;
	    }
	    else {
	    	this.gradeType = MAPLENET_GRADE_TYPE;
	    }
		//worksheet type (and maybe location)
		String mwTyp = trimNullifyEmpty(ques.worksheetType);
		// A missing or unrecognised worksheet type falls back to the file type, matching init.
		if (mwTyp == null || !(mwTyp.equalsIgnoreCase(WORKSHEET_FILE_TYPE_STRING) || 
			mwTyp.equalsIgnoreCase(WORKSHEET_URL_TYPE_STRING))){
				mwTyp = WORKSHEET_FILE_TYPE_STRING;
		}
		if (mwTyp.equalsIgnoreCase(WORKSHEET_URL_TYPE_STRING)) {
			this.worksheetType = WORKSHEET_URL_TYPE;
		}
		else {
			this.worksheetType = WORKSHEET_FILE_TYPE;
		}
		
	}

	public void writeElementsTo(Ques ques) {
		super.writeElementsTo(ques);

		ques.worksheet = trimNullifyEmpty(this.worksheet);
		ques.worksheetFile = trimNullifyEmpty(this.worksheetFile);
		// An empty parameter string is written as null, so a round trip through readElementsFrom
		// turns it back into an empty string.
		ques.initParams = trimNullifyEmpty(this.initParams);
		switch (this.gradeType) {
			case TA_GRADE_TYPE:
				ques.gradeType = TA_GRADE_TYPE_STRING;
				break;
			default:
				ques.gradeType = MAPLENET_GRADE_TYPE_STRING;
		}
		switch (this.worksheetType) {
			case WORKSHEET_URL_TYPE:
				ques.worksheetType = WORKSHEET_URL_TYPE_STRING;
				break;
			default:
				ques.worksheetType = WORKSHEET_FILE_TYPE_STRING;
		}
	}

    void writeFieldsTo(Hashtable t) {
		// Null text fields are left out of the table, while both type fields are always written as
		// their string forms.
		if (this.worksheet != null) t.put("worksheet", this.worksheet);
		if (this.worksheetFile != null) t.put("worksheetFile", this.worksheetFile);
		if (this.initParams != null) t.put("initParams", this.initParams);
		//grade type
		switch (this.gradeType) {
			case TA_GRADE_TYPE:
				t.put("gradeType", TA_GRADE_TYPE_STRING);
				break;
			default:
				t.put("gradeType", MAPLENET_GRADE_TYPE_STRING);
		}
		//worksheet type (and maybe location)
		switch (this.worksheetType) {
			case WORKSHEET_URL_TYPE:
				t.put("worksheetType", WORKSHEET_URL_TYPE_STRING);
				break;
			default:
				t.put("worksheetType", WORKSHEET_FILE_TYPE_STRING);
		}
        super.writeFieldsTo(t);
    }

	/**********************************************
	 * Core Grading functions
	 **********************************************/
	public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
		// Casting null is legal, so a null response reaches the checks below without an exception.
		MathAppResponse resp = (MathAppResponse)r;
		StringBuffer sb = new StringBuffer();
		if(r!=null && resp.getErrorMsg()!=null){
			sb.append("<SPAN class='errorStyle1'>");
			sb.append(resp.getErrorMsg());
			sb.append("</SPAN>");
		}
		// Without a response the passing score is 1.0, so a grade of 0.8 then renders as
		// incorrect.
		this.passingScore = (r == null) ? 1.0 : r.getPassingScore();
		sb.append((grade >= passingScore) ?
			"<div><img src=\"modules/skin/images/grading/correct.png\">" +
			"<br><b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label") +
			"</font></b></div>" :
			"<div><img src=\"modules/skin/images/grading/incorrect.png\">" +
			"<br><b><font color='#CC0000'>" + MessageUtils.getMessage("Button.Incorrect.Label") +
			"</font></b></div>");
		if (this.question != null && this.question.trim().length() > 0) {
			sb.append(this.question);
			sb.append("\n<br/>");
		}
		sb.append(buildImageTag(resp, v));
		
        Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;
        // A missing feedback policy means the comment is always shown.
        if (fbPolicy == null)
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        else
            cmtPolicy = fbPolicy.getCommentPolicy();

		if (grade >= this.passingScore) {
			// ALWAYS and CORRECT_RESPONSE fall through into the comment block, and then into
			// NEVER, which adds nothing.
			switch(cmtPolicy) {
			case ALWAYS:
			case CORRECT_RESPONSE:
				sb.append("<div><B>").append(MessageUtils.getMessage("MapleQuestion.Comment")).append("</B></DIV>");
				if (this.comment != null) {
					try {
					     sb.append(randomizeText(this.comment, v));
					} catch(RandomizationException e) {
						e.printStackTrace();
						// The HTML built so far is passed along so the error output can include
						// it.
						return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"),
								sb.toString(), e);
					}
				} else {
					sb.append(MessageUtils.getMessage("MapleQuestion.NoFeedbackWarning"));
				}
			case NEVER:
                // do nothing
			};
		} else {
			// Mirrors the correct branch, but INCORRECT_RESPONSE is the case that shows the
			// comment here.
			switch(cmtPolicy) {
			case ALWAYS:
			case INCORRECT_RESPONSE:
				sb.append("<div><B>").append(MessageUtils.getMessage("MapleQuestion.Comment")).append("</B></DIV>");
				if (this.comment != null) {
					try {
					     sb.append(randomizeText(this.comment, v));
					} catch(RandomizationException e) {
						e.printStackTrace();
						return reportRandomizationError(MessageUtils.getMessage("MapleQuestion.CommentError"),
								sb.toString(), e);
					}
				} else {
					sb.append(MessageUtils.getMessage("MapleQuestion.NoFeedbackWarning"));
				}
			case NEVER:
                // do nothing
			};
		}
		try {
	    	   // The whole assembled HTML is randomized once more for this version. A failure
	    	   // returns an error built from the question text instead.
	    	   return randomizeText(sb.toString(), v);
		} catch(Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MathAppQuestion.QuestionError"),
				this.question, e);
		} 	
	}
	/**
	 * Renders the submitted image plus hidden worksheet data. Without a response it shows only the
	 * no-response label.
	 */
	private String buildImageTag(MathAppResponse r, Version v){
		StringBuffer sb = new StringBuffer();
		
		if(r == null){
			sb.append("<div>");
			sb.append(MessageUtils.getMessage("MathAppQuestion.NoResponse.Label"));
			sb.append("</div>");
			return sb.toString();
		}
		String answerImageURL = r.getImage();
		// A fresh key is derived from the response's key so repeated renders of the same response
		// get distinct frame ids.
		String wpkey = regenerateWPKEY(r.getWpKey());
		String frameId = "mw_frame." + wpkey;
		// Keep-alive responses get a plain image; otherwise the image and a link call showStatic
		// with the key to open a static view.
		if(r.isKeepAlive()){
			sb.append("<DIV id='").append(escapeAttribute(frameId)).append("-img'>");
			sb.append("<img src=\"").append(escapeAttribute(answerImageURL)).append("\"/>");
			sb.append("</DIV>");
		}else{
			sb.append("<DIV id='").append(escapeAttribute(frameId)).append("-img'>");
			sb.append("<img onclick=\"showStatic('").append(escapeScriptString(wpkey)).append("')\" src=\"").append(escapeAttribute(answerImageURL)).append("\"/>");
			sb.append("<br/><a href=\"javascript:showStatic('").append(escapeScriptString(wpkey)).append("')\">").append(MessageUtils.getMessage("MathAppQuestion.ShowStatic.Label")).append("</a><br/>");
			sb.append("</DIV>");
		}
		//store the mw data
		hideField(sb, "ans." + wpkey + ".mw", r.getWorksheet());
		hideField(sb, "ans." + wpkey + "." + WP_KEY, wpkey);
		hideField(sb, "taserver", GatewayService.getServerURL());
		// The key is passed as the id, so the restored frame is named mw_frame.<key>, matching the
		// -img div above. Static mode is forced because this is review only.
		restoreWorksheet(sb, wpkey, wpkey, r, true);
		
		return sb.toString();
	}
	
	public String getResponseType() {
		return MathAppResponse.getType();
	}
	

	/**
	 * A missing response or a response with no grade scores 0.0; otherwise the worksheet's own
	 * grade is returned unchanged.
	 */
	public double grade(Response r, Version v) {
		MathAppResponse resp = (MathAppResponse)r;
		Double grade = null;
		if(resp != null){
			grade = resp.getGrade();
		}
		
		return (grade == null) ? 0.0 : grade.doubleValue();
	}

	/**********************************************
	 * Functions called by Presenter
	 **********************************************/
	
	public String hideInlineHtml(String id, Response prev, Version v, 
			HttpServletRequest request) throws RandomizationException {
		StringBuffer target = new StringBuffer();
		String name = "ans." + id + ".0";
		// prev must not be null, since its first value is read directly.
		String value = (String) prev.getValue(0);
		target.append(getResponseTypeTag(id));
		// The response is always reported as one value, stored under ans.<id>.0.
		target.append("<input type=\"hidden\" name=\"ans." + id + ".length\" ");
		target.append("value=\"").append(1).append("\">");
		target.append("<input type=\"hidden\" ");
		target.append("name=\"").append(name).append("\" ");
		target.append("value=\"").append(escapeAttribute(value)).append("\">\n");
		return target.toString();
	}
		
	public String previewInHtml(String id, Response prevResponse, Version v, HttpServletRequest request){
		// The preview gets its own key, which is saved in the session below once the page is
		// built.
		String wpkey = createUniqueWPKEY(request);
		String name = "ans." + id;
		String wpkey1 = name + ".wp_key";
		String mw = name + ".mw";
		StringBuffer sb = new StringBuffer();
		if (this.question != null && this.question.trim().length() > 0) {
			sb.append(this.question);
			sb.append("\n<br/>");
		}
		hideField(sb, "previewWorksheet", "");
		hideField(sb, "wpkey", "");
		// doClose passes the names of the hidden key and worksheet fields that buildMathAppPage
		// writes for this id.
		sb.append("<script>function doClose() {closePreviewWorksheet('")
			.append(wpkey1).append("','").append(mw).append("');}</script>"); 
		sb.append(buildMathAppPage(id, prevResponse, v, request, false, wpkey));	
		//close the old preview worksheet
		String prevWpKey = (String)request.getSession().getAttribute(SESSION_PREVIEW_WPKEY);
		// The earlier preview worksheet is closed only after the new page is built, and its key is
		// then replaced, so at most one preview key is tracked per session.
		if(prevWpKey != null){
			Context ctx = Context.getContext(request.getSession());
			ctx.closeMathAppWorksheet(prevWpKey);
		}
		
		request.getSession().setAttribute(SESSION_PREVIEW_WPKEY, wpkey);
		
		try {
          return randomizeText(sb.toString(), v);
		} catch(Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MathAppQuestion.QuestionError"),
					this.question, e);
		}	
	}	
	
	public final String poseInlineHtml(String id, Response prevResponse,
			Version v, HttpServletRequest request, boolean disable)
			throws RandomizationException {
		// disable is not used; the worksheet is always posed in interactive mode.
		String wpkey = createUniqueWPKEY(request);
		return buildMathAppPage(id, prevResponse, v, request, false, wpkey);
	}
	
	public final String poseInlineHtmlForQE(String id, Response prevResponse,
			Version v, HttpServletRequest request, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer,
			boolean renderQuestionText) throws RandomizationException {
		// The extra feedback and display flags are ignored; this delegates straight to
		// poseInlineHtml.
		return poseInlineHtml(id, prevResponse, v, request, disable);
	}
	
	public String poseInHtml(String id, Response prevResponse, Version v,
			HttpServletRequest request) {
		try {
			StringBuffer sb = new StringBuffer();
			if (this.question != null && this.question.trim().length() > 0) {
				// The question text is randomized for this version before the interactive
				// worksheet is appended.
				sb.append(randomizeText(this.question, v));
				sb.append("\n<br/>");
			}
			sb.append(poseInHtml(id, prevResponse, v, request, false));
			return sb.toString();
		} catch(Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("MathAppQuestion.QuestionError"),
					this.question, e);
		}
	}
	public String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request, boolean staticMode){
		String wpkey = createUniqueWPKEY(request);
		return buildMathAppPage(id, prevResponse, v, request, staticMode, wpkey);
	}
	
	/**
	 * Returns a message instead of markup when the server is unreachable or no worksheet URL
	 * results. Otherwise the key is registered against the displayed worksheet in the session
	 * context.
	 */
	public String buildMathAppPage(String id,
			Response prevResponse, Version v, HttpServletRequest request, boolean staticMode, String wpkey){
		MapleCall mapleCall = new MapleCall();
		if(!mapleCall.verifyMathAppConnection()){
			return MessageUtils.getMessage("MathAppQuestion.NoConnection");
		}
		if (!uploadWorksheet()){
			return MessageUtils.getMessage("MathAppQuestion.NoWorksheetProvided");
		} 	
		Context.getContext(request.getSession()).registerMathAppKey(this.worksheetForDisplay, wpkey);
		MathAppResponse resp = (MathAppResponse) prevResponse;
		String data = (resp == null) ? null : resp.getData();
		// Restore applies only when the previous response carries non-blank data. In that case the
		// response's own worksheet is loaded instead of the question's.
		boolean restore = !(data == null || data.trim().length()==0);
		String mw = (restore)?resp.getWorksheet():this.worksheetForDisplay;
		StringBuffer sb = new StringBuffer();
		sb.append(getResponseTypeTag(id));
		hideField(sb, "taserver", GatewayService.getServerURL());
		//store state of XML stuff here
		String name = "ans." + id;
		// These hidden field names are the ones previewInHtml's doClose refers to, so renaming
		// them needs matching changes there.
		hideField(sb, name + ".wp_key", wpkey);
		hideField(sb, name + ".mw", mw);
		if (data != null && data.trim().length() > 0){ //data found from previous attempt
			restoreWorksheet(sb, id, wpkey, resp, staticMode);
			// The second argument to submitToIframe is true only on the restore path.
			sb.append("<script>submitToIframe('").append(id).append("', true, false);</script>");
		}else{//no previous response
			newWorksheet(sb, id, mw, wpkey, v, staticMode);
			sb.append("<script>submitToIframe('").append(id).append("', false, false);</script>");
		}
		return sb.toString();
	}
	
	/**
	 * Emits markup to reload saved worksheet state. The leading closing div ends a block opened
	 * outside this method before a new questionstyle div is opened.
	 */
	private void restoreWorksheet(StringBuffer sb, String id, String wpkey, MathAppResponse r, boolean staticMode){
		String frameId = "mw_frame." + id;
		
		sb.append("\r\n").append("</div>");
		sb.append("<script src=\"").append(GatewayService.getServerURL()).append("modules/contentmanager/questions/mathApp.js\"></script>");
		hideField(sb,"iframeIds", frameId);
		sb.append("<div class=\"questionstyle\">");
		//store the data that is going to restore the state
		hideField(sb, "ans." + id + ".mw_data", r.getData());
		// Static mode marks the frame for result review. Otherwise loaded.<frame> starts at 0 for
		// an interactive revisit.
		if(staticMode){ //creating static frame for reviewing results
			hideField(sb,"ans." + id + ".mode", "static");
		}else{//restoring state when coming back to app
			hideField(sb,"loaded." + frameId, "0");
		}
		//hidden frame that we will use to actually talk with the worksheet
		sb.append("<iframe frameBorder=\"0");
		sb.append("\" height=\"");
		sb.append("\" width=\"");
		sb.append("\" id=\"").append(escapeAttribute(frameId));
		sb.append("\" name=\"").append(escapeAttribute(frameId));
		sb.append("\" src=''></iframe>");
		
		if(logger.isDebugEnabled()){
			logger.debug("creating frame for reloading worksheet.  static indicates that this was used for viewing results and not revisiting a question");
			logger.debug("wpKey: " + wpkey); 
			logger.debug("mwData: " + (r.getData()==null?"NULL":r.getData())); 
			logger.debug("static: " + staticMode);
		}
	}
	
	/**
	 * Like restoreWorksheet, but sends init parameters instead of saved data. For TA grading it
	 * first adds the grading code, which must be in the map before toMaplenetParameterString runs.
	 */
	private void newWorksheet(StringBuffer sb, String id, String mwSrc, String wpkey, Version v, boolean staticMode){
		String frameId = "mw_frame." + id;
		
		sb.append("\r\n").append("</div>");
		sb.append("<script src=\"").append(GatewayService.getServerURL()).append("modules/contentmanager/questions/mathApp.js\"></script>");
		hideField(sb,"iframeIds",frameId);
		sb.append("<div class=\"questionstyle\">");
		if(this.gradeType==TA_GRADE_TYPE){
			try {
				// Wraps the randomized grading statement in a Maple procedure, e.g. x>0 becomes
				// "proc() x>0 end proc:", before Base64 encoding.
				String proc = "proc() " + this.randomizeText(this.gradingStatement, v) + " end proc:";
				StringBuffer procBuffer = new StringBuffer();
				Base64Encoder.encode(proc, procBuffer);
				//set the encoded grading procedure..
				if (this.initParamsMap == null) this.initParamsMap = new Hashtable<String,String>();
				this.initParamsMap.put("mw_grading_code", procBuffer.toString());
			} catch (Exception e) {
				// If randomizing or encoding fails, the parameters are sent without grading code
				// and only a log entry records it.
				logger.error("Could not set the grading code for the worksheet", e);
			}
		}
		hideField(sb, "ans." + id + ".mw_specific_params", toMaplenetParameterString(v));
		if(staticMode){ //creating static frame for reviewing results
			hideField(sb,"ans." + id + ".mode", "static");
		}else{
			hideField(sb,"loaded." + frameId, "0");
		}
		
		//hidden frame that we will use to actually talk with the worksheet
		sb.append("<iframe frameBorder=\"0");
		sb.append("\" height=\"");
		sb.append("\" width=\"");
		sb.append("\" id=\"").append(frameId);
		sb.append("\" name=\"").append(frameId);
		sb.append("\" src=''></iframe>");
		
		if(logger.isDebugEnabled()){
			logger.debug("initing worksheet");
			logger.debug("wpKey: " + wpkey);
			logger.debug("mwSrc: " + mwSrc);
		}
		
		}
	/**
	 * Builds a JSON-like object of init parameters, each value randomized for the given version. A
	 * null or empty map yields "{}".
	 */
	private String toMaplenetParameterString(Version ver){
		
		StringBuffer b= new StringBuffer();
		b.append("{");
		if(this.initParamsMap != null && !this.initParamsMap.isEmpty()){
			// Hashtable enumeration order is unspecified, so entry order in the output may differ
			// from the order written in initParams. A comma is added before every entry but the
			// first, giving output like {"a":"1","b":"x=2"}.
			Enumeration<String> e = this.initParamsMap.keys();
			while(e.hasMoreElements()){
				try {
					String v = e.nextElement();
					String val = randomizeText(this.initParamsMap.get(v),ver);
					if(b.length() > 1){
						b.append(",");
					}
					b.append("\"").append(v).append("\":\"").append(val).append("\"");
				} catch (Exception e1) {
					logger.error("Could not randomize a worksheet init parameter", e1);
				}
			}
		}
		b.append("}");
		return b.toString();
	}

	
    public String poseInStaticHtml(Version v) {
        // Static posing is not supported for this type, so only an explanatory message is
        // returned.
        return MessageUtils.getMessage("MathAppQuestion.WrongAssignmentPolicy");
    }

	public final String poseStaticInlineHtml(Version v) throws RandomizationException {
        // A fixed blank line stands in for the worksheet in static inline output.
        return "__________";
    }
    
    public Version getVersion(RandomizationVariables env) {
    	return super.getVersion(env);
    }

	
	/**********************************************
	 * Utilities
	 **********************************************/
	private String createUniqueWPKEY(HttpServletRequest request){
		// Without a request the key comes from the clock alone: digits "1234567890123" become
		// "56789012", dropping the first four digits and the last one.
		if(request == null){//generating a key to be used for the static version
			String wpkey = "";
			synchronized(getInstanceUid()){
				wpkey += System.currentTimeMillis();
			}
			return wpkey.substring(4, wpkey.length() - 1);
		}
	
		Context context = Context.getContext(request.getSession());
		// With a request, the session context makes the key from the current worksheetForDisplay.
		return context.generateMathAppKey(this.worksheetForDisplay);
	}
	
	/**
	 * Example: "abc__111" becomes "abc__" plus the current time in milliseconds. A non-blank key
	 * must contain the separator, and a blank or null key gets a fresh clock-based key.
	 */
	private String regenerateWPKEY(String oldKey){
		if(oldKey != null && oldKey.trim().length()>0){
			String newKey = oldKey.substring(0, oldKey.lastIndexOf(WP_KEY_SEPARATOR));
			newKey += WP_KEY_SEPARATOR + System.currentTimeMillis();
			return newKey;
		}else{
			return createUniqueWPKEY(null);
		}
	}
	
	public String[] getAnswer() {
		// No fixed answer exists; the grade comes from the worksheet response.
		return null;
	}

	public int getSize() {
		return 0;
	}


	public String getAnswerForFeedback(Response r, Version v) throws RandomizationException {
		return MessageUtils.getMessage("MathAppQuestion.NoInlineFeedback");
	}
	
	public String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException {
		return getAnswerForFeedback(r, v);
	}

	public String getResponseForFeedback(Response r, Version v) throws RandomizationException {
		return buildImageTag((MathAppResponse)r, v);
	}
	
	public String getResponseForFeedback(Response r, Version v, String questionId, int attempt) throws RandomizationException {
		return getResponseForFeedback(r, v);
	}

	public int getNumberOfAttempts(int attemptNumberFromPolicy) {
		// The attempt count from the assignment policy is used unchanged.
		return attemptNumberFromPolicy;
	}

	public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
		// No correct answer is shown, so this returns an empty string.
		return "";
	}
	
	public int getWorksheetType(){
		return this.worksheetType;
	}

    /**
     * The value is single-quoted, and escapeAttribute encodes both quote kinds, so no value can
     * end the attribute early.
     */
    private void hideField(StringBuffer sb, String name, Object value) {
        sb.append("<input type=hidden name=\"");
        sb.append(escapeAttribute(name));
        sb.append("\" id=\"");
        sb.append(escapeAttribute(name));
        sb.append("\" value='");
        sb.append(escapeAttribute(value));
        sb.append("'/>\n");
    }

    private static String escapeAttribute(Object value) {
        // A null value is written as the text "null". Example: a<b"c becomes a&lt;b&quot;c.
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeScriptString(String value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
