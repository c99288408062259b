/*
 * Builds a multipart question out of existing questions through a series of web form steps, and
 * saves it through the inherited exit(). run() picks the step from the request. With no action,
 * next() lists the user's question groups. "Continue" makes display() list the chosen group's
 * questions with checkboxes and weights. "Finish" makes accept() copy each checked question into
 * "part.N.key" entries of the shared fields map. When an existing question id is present, init()
 * loads it into qu, and edit() and acceptEdit() work on its current parts instead. Both accept
 * paths join the weights into a comma list, set numbering and then save.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.session.Context;

import gateway.Topic;
import gateway.UserFriendlyException;
import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.MultipartQuestion;
import gateway.question.Question;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * edit the question information for MultipartQuestion.
 */
public class AddMultipartQuestion extends AddQuestionModule {

  /**
   * Page template for the group selection step, which next() fills through the topicList
   * attribute.
   */
  private static final File DISPLAY = new File(DBEDIT, "addMultipart.html");
  private static final File SHOW_QUESTION = new File(DBEDIT, "addMultipartShowQu.html");

  /**
   * Stays -1 until a group is chosen; init() reads it from the request, and display() sends the
   * user back to next() when it is not positive.
   */
  private int selectedTopic = -1;

  /**
   * Set by init() only when id is positive; edit(), acceptEdit() and showPart() read their parts
   * from it.
   */
  private MultipartQuestion qu;
  private Topic selTop;//for export from multipart

  /////////////
  // CONTENT //
  /////////////

  private static final File DISPLAY2 = new File(DBEDIT, "addMultipart2.html");

  //////////
  // CODE //
  //////////

  /**
   * complete the definition of the question
   */
  protected void acceptEdit() {

    // Parts are rebuilt into newFields, so fields keeps its old contents if a check below fails
    // and the page is shown again.
    boolean deleteOnCompletion = cgi.containsKey("deleteOnCompletion");
    String question = cgi.getProperty("question", "");

    Fields newFields = new Fields();

    // Copy OTHER fields, but not prompt or parts.
    for(Enumeration keys = fields.keys(); keys.hasMoreElements();){
      String key = keys.nextElement().toString();
      if (!key.startsWith("part.")){
  newFields.put(key, fields.get(key));
      }
    }

    newFields.put("mode", "Multipart");
    newFields.put("question", question.length() > 0 ? prepareToAccept(question) : "");

    // Find each part of the multipart question
    StringBuffer weighting = new StringBuffer();
    int index = 0;
    // edit() names the checkboxes select.1 to select.n, so checkbox i maps to getPart(i-1). index
    // counts only checked parts: with parts 1 and 3 checked, they are saved as part.1 and part.2.
    for(int i=1; i<=qu.size(); ++i){
      if (cgi.containsKey("select." + i)){
  ++index;
  Question q = qu.getPart(i-1);

  // A part that cannot initialize stops the whole save with its own incomplete message.
  if (!q.initialize(null))
    throw new UserFriendlyException(q.getIncompleteMsg());

  // process part
  Fields part = new Fields(q);
  for(Enumeration keys = part.keys(); keys.hasMoreElements();){
    String key = (String)keys.nextElement();
    String value = part.getProperty(key);
    // Each property of the part is stored under "part.<index>.<key>", which is the layout the
    // multipart question is rebuilt from.
    newFields.put("part." + index + "." + key, value);
  }
  try{
    // Each part adds ",n", so weights 2 and 3 give ",2,3", and the leading comma is cut off later.
    // An empty or non-integer weight shows a message and redisplays the parts list instead of
    // saving.
    weighting.append(",");
    weighting.append(Integer.parseInt(cgi.getProperty("weight." + i, "")));
  }
  catch (NumberFormatException nfe){
    nfe.printStackTrace();
    popup(MessageUtils.getMessage("AddMultipartQuestion.Error.MustGiveWholeWeightings")); //$NON-NLS-1$
    edit();
                return;
  }
      }
    }

    // Delete from List?
    if (deleteOnCompletion){
      // Indexes are visited from highest to lowest so that removing one does not shift the indexes
      // still to be tested.
      for (int i=selTop.size()-1; i>=0; --i)
  if (cgi.containsKey("select." + i))
    selTop.remove(i);
    }

    // no questions?
    if (index == 0){
      popup(MessageUtils.getMessage("AddMultipartQuestion.Error.MustSelectQuestions")); //$NON-NLS-1$
      edit();
      return;
    }

    // finish information
    newFields.put("weighting", weighting.toString().substring(1));
    // Numbering falls back to "alpha" when the form sends none.
    newFields.put("numbering", cgi.getProperty("numbering", "alpha"));

    // and save...
    fields = newFields;
    // super.accept() marks the form as submitted before exit() saves the question and forwards the
    // request.
    try {
      super.accept();
      exit();
    }
    catch (InitException initException){
      die(MessageUtils.getMessage("AddMultipartQuestion.Error.InitializingQuestion") + initException.getMessage()); //$NON-NLS-1$
    }
  }

  /**
   * complete the definition of the question
   */
  protected void accept() {
    // Unlike acceptEdit(), this path changes fields in place, so a failed attempt can leave part
    // entries behind.
    boolean deleteOnCompletion = cgi.containsKey("deleteOnCompletion");
    String question = cgi.getProperty("question", "");

    // Keep OTHER fields, but drop parts left from an earlier attempt
    List<String> staleParts = new ArrayList<String>();
    // Keys are gathered first and removed afterwards, so nothing is removed while fields is being
    // enumerated.
    for (Enumeration keys = fields.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement().toString();
      if (key.startsWith("part."))
        staleParts.add(key);
    }
    for (String key : staleParts)
      fields.remove(key);

    fields.put("mode", "Multipart");
    fields.put("question", question.length() > 0 ? prepareToAccept(question) : "");

    // Initialize parts
    int index = 0;
    StringBuffer weighting = new StringBuffer();
    List<QuestionHeaderDTO> questions = new ArrayList<QuestionHeaderDTO>();
    // If the group search fails, die() is called and the list stays empty.
    try {
      questions = getQuestions();
    } catch (Exception ex) {
      die(ex.getLocalizedMessage());
    }

    for (Iterator it = questions.iterator(); it.hasNext();) {
      QuestionHeaderDTO header = (QuestionHeaderDTO) it.next();
      QuestionDTO qu;
      // A header whose current revision cannot be loaded is skipped rather than stopping the save.
      try {
        qu = header.getCurrentRevision();
      } catch (ServiceProviderException spe) {
        qu = null;
      }

      if (qu == null)
        continue;

      // display() names checkboxes and weight fields by question id, so a question is used only if
      // its id was checked.
      if (cgi.containsKey("select." + qu.getId())) {
        Question q = null;
        try {
          q = Question.getQuestion(qu);
        } catch (Exception ex) {
          die(MessageUtils.getMessage("AddMultipartQuestion.Error.WhileInitializingQuestion", new Object[]{Long.valueOf(qu.getId())})); //$NON-NLS-1$
        }

        if (!q.initialize(null))
          throw new UserFriendlyException(q.getIncompleteMsg());

        ++index;

        // process part
        Fields part = new Fields(q);
        for (Enumeration keys = part.keys(); keys.hasMoreElements();) {
          String key = (String) keys.nextElement();
          String value = part.getProperty(key);
          fields.put("part." + index + "." + key, value);
        }

        try {
          weighting.append(",");
          // A bad weight names the offending part and sends the user back to the group list, not
          // to the question list.
          weighting.append(Integer.parseInt(cgi.getProperty("weight." + qu.getId(), "")));
        } catch (NumberFormatException nfe) {
          nfe.printStackTrace();
          popup(MessageUtils.getMessage("AddMultipartQuestion.Error.PartNeedsWholeWeighting", new Object[]{getName(q)})); //$NON-NLS-1$
          next();
          return;
        }
      }
    }

    // Delete from List?
    if (deleteOnCompletion) {
      for (int i = selTop.size() - 1; i >= 0; --i)
        if (cgi.containsKey("select." + i))
          selTop.remove(i);
    }

    // no questions?
    if (index == 0) {
      popup(MessageUtils.getMessage("AddMultipartQuestion.Error.MustSelectQuestions")); //$NON-NLS-1$
      next();
      return;
    }

    // finish information
    fields.put("weighting", weighting.toString().substring(1));
    fields.put("numbering", cgi.getProperty("numbering", "alpha"));

    // and save...
    try {
      super.accept();
      exit();
    } catch (InitException initException) {
      die(MessageUtils.getMessage("AddMultipartQuestion.Error.InitializingQuestion") + initException.getMessage()); //$NON-NLS-1$
    }
  }

  // Retrieves the questions of the selected group for display and accept
  private List<QuestionHeaderDTO> getQuestions() throws ServiceProviderException{
    // Searches the group in selectedTopic for questions that are private and not deleted, limited
    // to the ids returned by getClassAncestorIds for the session's class.
    QuestionGroupDTO group = ServiceFactory.questionGroupService().getGroup(selectedTopic);
    Context ctx = Context.getContext(getHttpServletRequest().getSession());
    // Get question headers
    QuestionSearcher searcher = new QuestionSearcher();
    searcher.setQuestionGroup(group);
    searcher.setClassId(SystemConf.getClassAncestorIds(ctx.getClassDTO()));
    searcher.setPrivacy(Constants.PRIVACY_LEVEL.PRIVATE);
    searcher.setDeleted(false);
    return ServiceFactory.questionHeaderService().searchQuestions(searcher, null);
  }
  
  /**
   * Writes one table row: a select.<id> checkbox, a link that shows the question, and a
   * weight.<id> field with plus and minus buttons. In edit mode the box starts checked and the
   * link asks for part id-1, because edit() passes 1-based positions. Otherwise the link asks for
   * the question with that id.
   */
  private void writeQuestion(StringBuffer sb, long id, String name, int weight,
    boolean edit){
    sb.append("<tr>\n");
    sb.append("<td>");
    sb.append("<input type=checkbox name=\"select.");
    sb.append(id);
    sb.append("\" onClick=\"clicksel(");
    sb.append(id);
    sb.append(")\"");
    if (edit)
      sb.append(" checked>");
    else
      sb.append(">");
    sb.append("</td>\n");
    sb.append("<td>");
    if(!edit){
      sb.append("<a target=mpdisp href=modules/dbEdit.AddMultipartQuestion?");
      sb.append("showQuestion&");
      sb.append("question=");
      sb.append(id);
    }
    else{
      sb.append("<a target=mpdisp href=modules/dbEdit.AddMultipartQuestion?");
      sb.append("showPart&");
      sb.append("part=");
      sb.append(id - 1);
    }
    sb.append(" onClick=\"openDisp()\">");
    // Names are escaped because they are placed inside the HTML without other encoding.
    sb.append(escapeHtml(name));
    sb.append("</a>");

    sb.append("</td>\n");
    sb.append("<td>");
      sb.append("<input type=textfield name=\"weight.");
      sb.append(id);
      sb.append("\" value=\"");
      sb.append(weight);
      sb.append("\" size=2 maxlength=2>");
      sb.append(" <input type=button value=\" + \" onClick=\"incr(");
      sb.append(id);
      sb.append(")\"> ");
      sb.append("<input type=button value=\" - \" onClick=\"decr(");
      sb.append(id);
      sb.append(")\">");
    sb.append("</td>\n");
    sb.append("</tr>\n");
  }

  /**
   * display the questions you can select from.
   */
  private void edit() {

    StringBuffer sb = new StringBuffer();

    // These attributes let the page show the question text and numbering that are already saved.
    cgi.setAttribute("question", fields.getProperty("question",""));
    cgi.setAttribute("numbering", fields.getProperty("numbering",""));

    //Check for this case if a user comes to step 2 via bookmark.
    if(qu == null){
      // When no question was loaded, the group list is shown instead of the parts page.
      next();
      return;
    }
    sb.append("<table align=center>\n");

    for (int i=0; i<qu.size(); ++i) {
      Question q = qu.getPart(i);
      // Parts are passed with 1-based ids, and the weights come from the loaded question, so
      // acceptEdit() can match select.i and weight.i to getPart(i-1).
      writeQuestion(sb, i+1, q.getDescription(), qu.getWeighting(i), true);
    }

    sb.append("</table>\n\n");

    cgi.put("partsList", sb.toString());
    hide("selectedTopic");
    fr.setContent(DISPLAY2);
    fr.addScript("modules/mathEditor/mathEdit.js");
    // The button posts FinishEdit, which run() sends to acceptEdit().
    fr.addButton("finish", MessageUtils.getMessage("AddMultipartQuestion.Button.FinishEdit.Label"), "doAction('FinishEdit')", //$NON-NLS-1$ //$NON-NLS-2$
                 MessageUtils.getMessage("AddMultipartQuestion.Button.FinishEdit.Comment")); //$NON-NLS-1$ 
    fr.manage();
  }


  /*
   * display the questions you can select from.
   */
  private void display() {
    StringBuffer sb = new StringBuffer();

    cgi.setAttribute("question", fields.getProperty("question",""));

    // Check to make sure a topic was selected from list.
    // If not, return user to topic selection screen.
    if (selectedTopic <= 0){
      next();
      return;
    }
    sb.append("<table align=center>\n");

    List<QuestionHeaderDTO> questions = new ArrayList<QuestionHeaderDTO>();
    try{
    // List the questions matching our searching criteria.
    questions = getQuestions();

      // Each revision is shown under its own id, and accept() later matches that same id.
      for (QuestionHeaderDTO header : questions) {
        QuestionDTO question = header.getCurrentRevision();

        /*
         * adaptive questions are not multipartable
         */
        if (question.getId() == this.id || question.getMode().contains("Adaptive")) {
          continue;
        }

        // Every listed question starts with a weight of 1.
        writeQuestion(sb, question.getId(), question.getName(), 1, false);

      }
    }
    catch(Exception ex){
      die(ex.getLocalizedMessage());
    }

    sb.append("</table>\n\n");

    cgi.put("partsList", sb.toString());
    hide("selectedTopic");
    fr.setContent(DISPLAY2);
    fr.addScript("modules/mathEditor/mathEdit.js");
      // The button posts "Finish", which equals OK_BUTTON, so run() sends it to accept().
      fr.addButton("finish", MessageUtils.getMessage("AddMultipartQuestion.Button.CompleteQuestion.Label"), "doAction('Finish')", //$NON-NLS-1$ //$NON-NLS-2$
                   MessageUtils.getMessage("AddMultipartQuestion.Button.CompleteQuestion.Comment")); //$NON-NLS-1$
    fr.manage();
  }

  private void export() {
    // Export to new topic

    // Load topic with current question
    try{
      // selTop is loaded under the "topic" key with a localized title before control moves on.
      selTop.init("topic", MessageUtils.getMessage("AddMultipartQuestion.ExportFromMultipart")); //$NON-NLS-1$
    }
    catch(IOException e){
      die(e.getLocalizedMessage());
      return;
    }

    // Go to import module
    fields.clear();
    cgi.put("expandTopic", expandIndex + "");
    run(Upload.class);
  }

  /**
   * grab the information of the specific question being edited.
   */
  public void init() {
    // super.init() loads fields from the session and sets id. A positive id means fields holds an
    // existing multipart question, which is turned into qu here.
    super.init();

    if (id > 0){
      // Grab the question information
      try{
  qu = (MultipartQuestion)fields.toQuestion(new Fields());
      }
      catch(InitException ex){
  die(MessageUtils.getMessage("AddMultipartQuestion.Error.LoadingQuestionForEdit") + ex.getMessage());//$NON-NLS-1$
      }
    }

    // A selectedTopic value that is not numeric makes parseInt throw.
    selectedTopic = Integer.parseInt(cgi.getProperty("selectedTopic", "-1"));

  }

  /**
   * catchall to display the page to allow selection of a topic
   */
  private void next() {

    List<QuestionGroupDTO> publicGroups = null;
    List<QuestionGroupDTO> privateGroups = null;

    try {
      IQuestionGroupServiceProvider questionGroupService = ServiceFactory.questionGroupService();
      ClassDTO creator = Context.getContext(getHttpServletRequest().getSession()).getClassDTO();
      // Groups are looked up for the class held in the session context, and a lookup failure ends
      // in die().
      privateGroups = questionGroupService.findGroups(creator);
    } catch(Exception ex){
      die(MessageUtils.getMessage("AddMultipartQuestion.Error.CannotLoadQuestionGroups"));//$NON-NLS-1$
    }

    StringBuffer sb = new StringBuffer();
    sb.append("<table align=center>\n");
    sb.append(buildGroupList(privateGroups));
    sb.append("</table>\n\n");

    cgi.put("topicList", sb.toString());
    fr.setContent(DISPLAY);
    fr.addButton("next", MessageUtils.getMessage("AddMultipartQuestion.Button.Next.Label"), "doAction('Continue')", //$NON-NLS-1$ //$NON-NLS-2$
                 MessageUtils.getMessage("AddMultipartQuestion.Button.Next.Comment")); //$NON-NLS-1$
    fr.manage();

  }

  /**
   * create a list to display in the question group select box by checking all the questions offered in each question group.
   */
  private String buildGroupList(List<QuestionGroupDTO> list) {

    StringBuffer sb = new StringBuffer();

    for (QuestionGroupDTO groupDTO : list) {
      int count = groupDTO.getCount();

      // Groups with no questions are left out, so every radio button leads to a group that has
      // something to choose.
      if(count == 0)
        continue;

      sb.append("<tr>\n");
      sb.append("<td><input type=radio name=selectedTopic value=");
      sb.append(groupDTO.getId());
      sb.append("></td>\n");
      sb.append("<td nowrap>");
      // Each row shows the escaped group name followed by its question count, for example "Algebra
      // (12)".
      sb.append(escapeHtml(groupDTO.getName())).append(" (").append(count).append(")");
      sb.append("</td>\n");
      sb.append("</tr>\n");
    }
    return sb.toString();
  }

  // Encodes plain text for inclusion in HTML content
  public static String escapeHtml(String s) {
    // A null string is returned as it is rather than turned into an empty one.
    if (s == null)
      return s;
    // Escapes the five HTML-special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Runs the specific JSP page based upon what was selected (Cancel, Finish, Next, etc.)
   */
  public void run() {
    // Nothing is rendered unless isTestLoaded() is true.
    if (!isTestLoaded())
      return;

    // The order of checks matters. The buttons come first, then the showQuestion and showPart link
    // parameters. After that, a positive id forces edit(), so an existing question never reaches
    // display(). Any other request shows the group list.
    String action = cgi.getProperty("actionID", "");

    if (action.equals(CANCEL_BUTTON)) {
      back();
    }
    else if (action.equals("FinishEdit")) {
      acceptEdit();
    }
    else if (action.equals(OK_BUTTON)) {
      accept();
    }
    else if (action.equals("Export parts to new topic")) {
      export();
    }else if (cgi.containsKey("showQuestion")){
      showQuestion();
    }else if (cgi.containsKey("showPart")){
      showPart();
    }else if (id > 0) {
      edit();
    }
    else if (action.equals("Continue")) {
      display();
    }
    else
      next();
  }

  // Forwards to the question display page for the selected question
  private void showQuestion(){
    // The question parameter must be present and numeric, or parseInt throws before the forward is
    // tried.
    int id = Integer.parseInt(cgi.getProperty("question"));
    try {
      String path = "/contentmanager/DisplayQuestion.do?actionID=display&viewOnly=true&questionId=" + id;
      cgi.getRequestDispatcher(path).forward(getHttpServletRequest(), getHttpServletResponse());
    } 
    catch(Exception e){
      die(e.getLocalizedMessage());
    }
  }

  // Forwards to the question display page for a part of the question being edited
  private void showPart(){
    // The part index both picks the part from qu, which the display page reads from the
    // questionPart request attribute, and fills the questionId parameter of the forward URL.
    int id = Integer.parseInt(cgi.getProperty("part"));
    try{
      Question q = qu.getPart(id);
      getHttpServletRequest().setAttribute("questionPart", q);
      String path = "/contentmanager/DisplayQuestion.do?actionID=display&viewOnly=true&questionId=" + id;
      cgi.getRequestDispatcher(path).forward(getHttpServletRequest(), getHttpServletResponse());
    }
    catch(Exception e){
      die(e.getLocalizedMessage());
    }
  }
}
