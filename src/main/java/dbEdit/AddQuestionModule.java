package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.session.Context;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;

import java.io.IOException;

import server.cgi.JavaCGI;

import skin.StdFrame;

/**
 * Shared base for the question editor modules. The question being built is kept in the session
 * attribute "fields" between requests.
 */
public abstract class AddQuestionModule extends DbEdit {
  /**
   * actionID values compared by subclasses.
   */
  final static String OK_BUTTON = "Finish";
  final static String CANCEL_BUTTON = "Back";

  int expandIndex, position;
  /**
   * 0 means a new question.
   */
  long id;
  String name;
  Fields fields;

  /**
   * grab any held information and store it into the controller
   */
  public void init() {
    super.init();

    // set the default standard framework
    this.fr = new StdFrame(this);

    // grab the forms fields
    fields = (Fields) getSession().getAttribute("fields");

    // check to see if id exists. is sent by qbEditor. If not, then the question is being mode = New Question
    String idString = holdProperty("id");

    // A missing or empty id gives 0. A non-numeric id throws NumberFormatException.
    id = idString != null && idString.length() > 0 ? Long.parseLong(idString):0;

    //move the id the the controller
    this.hide("id");
    cgi.put("id", id + "");

    String questionDefinition = cgi.getProperty("questionDefinition");
    // Counts as a new question only when there is neither an id nor a questionDefinition.
    if (id <= 0 && (questionDefinition == null || "".equals(questionDefinition))) {
      fr.addCrumb("question.new");
    }
    else {
      this.hide("questionDefinition", questionDefinition);
      fr.addCrumb("question.edit");
      cgi.put("questionID", id);
    }

    fr.setModuleTitle(MessageUtils.getMessage("Display.ModuleTitle.QuestionEditor")); //$NON-NLS-1$
    // Reset on every request; disableResubmit() sets it to "true" once a subclass accepts.
    this.hide("isSubmitted", "false");
  }



  /**
   * exit out of editing question definition if user has pushed back button
   */
  void back() {
    cgi.put("id", id + "");

    if (name != null)
      cgi.put("name", quoteEscape(name));

    cgi.remove("Back");

    run(AddQuestion.class);

  }

  /*
   * finish creating the definition of the question
   */
  void exit() throws InitException {

    // When this session attribute is set, the question is serialized into the request and shown
    // without being saved to the database.
    if(cgi.getSession().getAttribute("wsQuestionEngine") != null){

      try {
        getHttpServletRequest().setAttribute("questionDefinition", DisplayQuestionAction.serializeQuestion(fields, false));
      } catch (IOException e) {
        e.printStackTrace();
        this.log.error(e);
      }
      JavaCGI.forward("/modules/dbEdit.Display", getHttpServletRequest(), getHttpServletResponse());
      return;
    }

  	Context context = Context.getContext(getHttpServletRequest().getSession());
    ClassDTO author = context.getClassDTO();

    if (context.getUser() != null) {
    	try {
			fields.put("modifiedBy", context.getUser().getCreateAuthorUid().toString());
	    	fields.put("school", VelreNorSystemConfiguration.getCreateTopSchoolUid().toString());
		} catch (ServiceProviderException e) {
			e.printStackTrace();
		}

    	fields.put("attributeAuthor",Boolean.toString(true));

    }

    QuestionDTO question = null;
    try {
      question = Question.saveToDB(this.id, this.fields, author);
	} catch (Exception e) {
		log.error(e);
		throw new RuntimeException(e);
	}
    getSession().setAttribute("newQuestionDTO", question);
    // switch to Display question upon completion
    if (this.id > 0){

      getHttpServletRequest().setAttribute("id", question.getId());

      getHttpServletRequest().setAttribute("questionID", question.getId());
      JavaCGI.forward("/modules/dbEdit.Display", getHttpServletRequest(), getHttpServletResponse());
    }
    else {
      getSession().removeAttribute("annotate");
      getSession().setAttribute("fields", this.fields);  // still used by qbeditor/FinishQuestion.do
      getSession().setAttribute("id", question.getId());
      getHttpServletRequest().setAttribute("questionID", question.getId());
      JavaCGI.forward("/qbeditor/FinishQuestion.do", getHttpServletRequest(), getHttpServletResponse());
    }
  }


  /**
   * Subclasses call this through super.accept() before exit().
   */
  protected void accept(){
    disableResubmit();
  }

  protected void disableResubmit(){
    this.hide("isSubmitted", "true");
  }

  /**
   * hang on to the field properties just incase it doesn't get grabbed before the next java page loads
   */
  String  holdProperty(String key) {
    // A value in the request wins and is remembered in the session. A missing value is restored
    // from the session and copied into cgi, so an id sent once survives later requests.
    Fields h = (Fields)getSession().getAttribute("hold.properties");
    if (h == null)
      getSession().setAttribute("hold.properties", h=new Fields());

    String val = cgi.getProperty(key);
    if (val == null) {
      val = h.getProperty(key);
      if (val != null)
        cgi.put(key, val);

      return val;
    }

    h.put(key, val);

    return val;
  }

  String holdProperty(String key, String defaultValue) {
    Fields h = (Fields)getSession().getAttribute("hold.properties");
    if (h == null)
      getSession().setAttribute("hold.properties", h=new Fields());

    String val = cgi.getProperty(key);
    if (val == null) {
      val = h.getProperty(key);
      if (val == null) {
        // The default is stored in both the session and cgi, so later calls see it as a held
        // value.
        h.put(key, val=defaultValue);
        cgi.put(key, val);
      }
      else {
        cgi.put(key, val);
      }
      return val;
    }

    h.put(key, val);

    return val;
  }

  /**
   * make sure to fix symbols and characters
   */
  protected String parseQuestionText(){
    return prepareToEdit(fields.getProperty("question"));
  }

}
