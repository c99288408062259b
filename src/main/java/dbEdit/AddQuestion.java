/*
 * Drives the question editor pages. init reads the request and session to start, reload or resume
 * a Fields map describing the question being written. run then matches the actionID request
 * property against fixed button strings and calls one handler. Each sub-editor (comment,
 * algorithm, info fields, hints, solution) renders its HTML template through the StdFrame; its
 * save action writes the edited text back into fields and returns to display, which draws the main
 * page from fields. Fields is kept in the session under "fields", so an unfinished question
 * carries across requests, and run relies on init having set id, questionDefinition and fields.
 * Choosing Next hands control to a type-specific editor class.
 */
package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.qbeditor.hints.struts.HintUtility;
import com.tallezo.velrenor.qbeditor.hints.struts.actionform.HintActionForm;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

import gateway.question.Fields;
import gateway.question.Information;
import gateway.question.InformationField;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.random.Randomizer;
import gateway.util.UserAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import server.cgi.JavaCGI;

import skin.StdFrame;

public class AddQuestion extends DbEdit
{
	/**
	 * HTML templates under the DBEDIT directory from DbEdit; display and the sub-editor methods
	 * pass them to fr.setContent as the page body.
	 */
	static final File ADD_QUESTION = new File(DBEDIT, "addQuestion.html");
	static final File SOURCE_EDITOR = new File(DBEDIT, "sourceEditor.html");
	static final File COMMENT_EDITOR = new File(DBEDIT, "commentEditor.html");
	static final File ALGORITHM_EDITOR = new File(DBEDIT, "algorithmEditor.html");
	static final File INFO_FIELDS_EDITOR = new File(DBEDIT, "infoEditor.html");
	static final File HINT_EDITOR = new File(DBEDIT, "hintEditor.html");
	static final File SOLUTION_EDITOR = new File(DBEDIT, "solutionEditor.html");

	static final String USE_HTML_KEY = "use HTML";

	static final String ALGORITHM_EDITOR_SCRIPTS = "modules/dbEdit/algoedit.js";


	/**
	 * Message-bundle keys for the one-line descriptions shown beside each question mode; several
	 * mode names share one key, as getModeDescriptions shows.
	 */
	static final String MULTIPLE_CHOICE_KEY = "AddQuestion.Description.MultipleChoice";
	static final String MULTIPLE_SELECTION_KEY = "AddQuestion.Description.MultipleSelection";
	static final String TRUE_FALSE_KEY = "AddQuestion.Description.TrueFalse";
	static final String MAPLE_KEY = "AddQuestion.Description.MapleGraded";
	static final String MATHAPP_KEY = "AddQuestion.Description.MathApp";
	static final String FORMULA_KEY = "AddQuestion.Description.MathematicalFormula";
	static final String PALETTE_KEY = "AddQuestion.Description.PaletteBased";
	static final String NUMERIC_KEY = "AddQuestion.Description.Numeric";
	static final String CLICKABLE_IMAGE_KEY = "AddQuestion.Description.ClickableImagemap";
	static final String INLINE_KEY = "AddQuestion.Description.QuestionDesigner";
	static final String DYNAMIC_INLINE_KEY = "AddQuestion.Description.DynamicQuestionDesigner";
	static final String FILL_BLANKS_KEY = "AddQuestion.Description.Blanks";
	static final String MATCHING_KEY = "AddQuestion.Description.Matching";
	static final String ESSAY_KEY = "AddQuestion.Description.Essay";
	static final String MULTIPART_KEY = "AddQuestion.Description.Multipart";
	static final String DYNAMIC_MULTIPART_KEY = "AddQuestion.Description.Dynamic";
	static final String SEPARATOR = "---------------";

	static final String FLAG_RETURN_FROM_ADDING_QUESTION = "returningFromCancelledAdd";
	/**
	 * run compares the posted actionID with these strings, and the page buttons built in display
	 * post them through doAction.
	 */
	static final String NEXT_BUTTON = "Next";
	static final String CANCEL_BUTTON = "Cancel";

	/**
	 * Id of the question being edited; it stays 0 for a new question, and the code tests id > 0 to
	 * tell an edit of a stored question from a new one.
	 */
	long id;
	/**
	 * Serialized question taken from the request; when it is non-empty the question counts as
	 * being edited even with id 0, which is why several checks test it together with id.
	 */
	String questionDefinition;
	/**
	 * Question loaded in init's edit branch and used there only to build fields.
	 */
	Question qu;
	/**
	 * Property map of the question being built, shared by every editor in this class and kept
	 * between requests in the session attribute "fields".
	 */
	Fields fields;


	/**
	 * Builds the ordered choices for display's mode drop-down as {mode value, localized
	 * description} pairs. The Math App entry depends on the system configuration flag, and
	 * Multipart depends on includeMultipart. display passes false when the session is flagged as a
	 * web-service question engine call, so Multipart is hidden there.
	 */
	public static List<String[]> getModesAndDescriptions(boolean includeMultipart)
	{
		ArrayList<String[]> listOfModeDescriptions = new ArrayList<String[]>();

		listOfModeDescriptions.add(new String[]
			{"Inline", MessageUtils.getMessage(INLINE_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Adaptive Inline", MessageUtils.getMessage(DYNAMIC_INLINE_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Clickable Image", MessageUtils.getMessage(CLICKABLE_IMAGE_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Essay", MessageUtils.getMessage(ESSAY_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Blanks", MessageUtils.getMessage(FILL_BLANKS_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Maple", MessageUtils.getMessage(MAPLE_KEY)});
		if (VelreNorSystemConfiguration.isENABLE_MATHAPP_QUESTION())
			listOfModeDescriptions.add(new String[]
				{"Math App", MessageUtils.getMessage(MATHAPP_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Matching", MessageUtils.getMessage(MATCHING_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Formula", MessageUtils.getMessage(FORMULA_KEY)});
		if (includeMultipart)
			listOfModeDescriptions.add(new String[]
				{"Multipart", MessageUtils.getMessage(MULTIPART_KEY)});						
		listOfModeDescriptions.add(new String[]
			{"Multiple Choice", MessageUtils.getMessage(MULTIPLE_CHOICE_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Multiple Selection", MessageUtils.getMessage(MULTIPLE_SELECTION_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Numeric", MessageUtils.getMessage(NUMERIC_KEY)});
		listOfModeDescriptions.add(new String[]
			{"Palette", MessageUtils.getMessage(PALETTE_KEY)});
		listOfModeDescriptions.add(new String[]
			{"True False", MessageUtils.getMessage(TRUE_FALSE_KEY)});

		return listOfModeDescriptions;
	}

	boolean doRedirect = false;

	/**
	 * Maps every known mode name to the description of its question family. This includes variants
	 * such as Non Permuting Multiple Choice, Plain Number or Define Terms, which the drop-down
	 * does not offer. display looks up an existing question's description here; lowercase
	 * "formula" is a separate entry because Properties lookups are case-sensitive.
	 */
	public static Properties getModeDescriptions()
	{
		Properties modeDescriptions = new Properties();
		modeDescriptions.put( "Multiple Choice", MessageUtils.getMessage( MULTIPLE_CHOICE_KEY ) );
		modeDescriptions.put( "Multiple Selection", MessageUtils.getMessage( MULTIPLE_SELECTION_KEY ) );
		modeDescriptions.put( "Non Permuting Multiple Choice", MessageUtils.getMessage( MULTIPLE_CHOICE_KEY ) );
		modeDescriptions.put( "Non Permuting Multiple Selection", MessageUtils.getMessage( MULTIPLE_SELECTION_KEY ) );
		modeDescriptions.put( "True False", MessageUtils.getMessage( TRUE_FALSE_KEY ) );
		modeDescriptions.put( "Maple", MessageUtils.getMessage( MAPLE_KEY ) );
		if (VelreNorSystemConfiguration.isENABLE_MATHAPP_QUESTION())
			modeDescriptions.put( "Math App", MessageUtils.getMessage( MATHAPP_KEY ) );
		modeDescriptions.put( "Palette", MessageUtils.getMessage( PALETTE_KEY ) );
		modeDescriptions.put( "Formula", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Restricted Formula", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Equation", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Plain Number", MessageUtils.getMessage( NUMERIC_KEY ) );
		modeDescriptions.put( "Dimensioned Formula", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Dimensioned Number", MessageUtils.getMessage( NUMERIC_KEY ) );
		modeDescriptions.put( "Numeric", MessageUtils.getMessage( NUMERIC_KEY ) );
		modeDescriptions.put( "Formula Mod C", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Multi Formula", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Ntuple", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Formula List", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Clickable Image", MessageUtils.getMessage( CLICKABLE_IMAGE_KEY ) );
		modeDescriptions.put( "Matching", MessageUtils.getMessage( MATCHING_KEY ) );
		modeDescriptions.put( "Complete Sentence", MessageUtils.getMessage( FILL_BLANKS_KEY ) );
		modeDescriptions.put( "Blanks", MessageUtils.getMessage( FILL_BLANKS_KEY ) );
		modeDescriptions.put( "Multi Ntuple", MessageUtils.getMessage( FORMULA_KEY ) );
		modeDescriptions.put( "Define Terms", MessageUtils.getMessage( MATCHING_KEY ) );
		modeDescriptions.put( "Essay", MessageUtils.getMessage( ESSAY_KEY ) );
		modeDescriptions.put( "Inline", MessageUtils.getMessage( INLINE_KEY ) );
		modeDescriptions.put( "Adaptive Inline", MessageUtils.getMessage( DYNAMIC_INLINE_KEY ) );
		modeDescriptions.put( "Multipart", MessageUtils.getMessage( MULTIPART_KEY ) );
		modeDescriptions.put( "formula", MessageUtils.getMessage( FORMULA_KEY ) );
		return modeDescriptions;
	}


	/**
	 * Checks the view privilege and requires a class in the session context. The open parameter
	 * then decides among three paths: start a new question, load one for editing, or resume the
	 * question already held in the session.
	 */
	public void init()
	{
		super.init();
		verifyAuthorization( ClassPrivilege.VIEW_QUESTION );
		if (Context.getContext(getSession()).getClassDTO() == null)
			die(MessageUtils.getMessage( "AddQuestion.Error.ClassActionOnly" ) +
					MessageUtils.getMessage("AddQuestion.ReturnHome.Part1") +
					" <a href=\"" + GatewayService.getServerURL() + "Homepage.do\">" +
					MessageUtils.getMessage("AddQuestion.ReturnHome.Part2") + "</a> " +
					MessageUtils.getMessage("AddQuestion.ReturnHome.Part3"));


		// MathML_map is created empty on first use, so MML_ID_ then starts at 0; otherwise MML_ID_
		// is set to the map's current size.
		@SuppressWarnings("unchecked")
		Map <String, String> m = (Map<String, String> )getSession().getAttribute("MathML_map");
		if (m==null)
		{
			m = new HashMap<String, String>();
			getSession().setAttribute("MathML_map", m);
		}
		int i=m.size();
		getSession().setAttribute("MML_ID_", i);			
		
		String open = cgi.getProperty("open", "");
		getSession().removeAttribute("hold.properties");
		fields = (Fields)getSession().getAttribute("fields");
		// An empty open value or "new" starts over: a fresh Fields replaces the session copy, and
		// the MathML and dynamic-section session state is dropped so nothing from an earlier
		// question carries into the new one.
		if ( open.equals("new") || open.length() == 0)
		{
			fields = new Fields();
			getSession().setAttribute("fields", fields);
			getSession().removeAttribute("MML_ID_");
			getSession().removeAttribute("MathML_map");
			getSession().removeAttribute("dynamic.section.map");

			fr.addCrumb("question.new");
		}
		else if (open.equals("edit"))
		{
			// For "edit", the question comes from the serialized questionDefinition when one is
			// posted, otherwise from the store by the id parameter; a missing or unparsable id
			// reaches die with the exception's message.
			questionDefinition = cgi.getProperty("questionDefinition");

			if (questionDefinition == null || "".equals(questionDefinition))
			{
				try
				{
					id = Long.parseLong(cgi.getProperty("id"));
					qu = Question.getQuestion(id);

				}
				catch (Exception e)
				{
					die(e.getLocalizedMessage());
				}
			} 
			else
			{
				try
				{
					qu = DisplayQuestionAction.deserializeQuestion(questionDefinition, getHttpServletRequest(), true);
				}
				catch (Exception e)
				{
					die(e.getLocalizedMessage());
				}
				// The definition is put in a hidden form field for the next request and set as a
				// request attribute for pages forwarded to in this one.
				hide("questionDefinition", questionDefinition);
				getHttpServletRequest().setAttribute("questionDefinition", questionDefinition);
			}
			// fields is rebuilt from the initialized question, replacing whatever the session
			// held.
			qu.initialize(null);
			fields =  new Fields(qu);
			getSession().setAttribute("fields", fields);
			fr.addCrumb("question.edit");
			// In the questionDefinition path id is never parsed, so questionID is 0 there.
			cgi.put("questionID", id);
		}
		else
		{
			// Any other open value continues an edit in progress. fields comes from the session as
			// it is, and the id parameter must parse as a long or the request dies.
			questionDefinition = cgi.getProperty("questionDefinition");
			if (questionDefinition != null && !"".equals(questionDefinition))
			{
				hide("questionDefinition", questionDefinition);
				getHttpServletRequest().setAttribute("questionDefinition", questionDefinition);
			}
			try
			{
			    id = Long.parseLong(cgi.getProperty("id"));
			}
			catch (Exception e)
			{
				die(MessageUtils.getMessage("AddQuestion.Error.LoadingQuestion"));
			}
			// A non-positive id with no definition is still a new question, and only the
			// breadcrumb differs: id=0 gives question.new, while id=42 gives question.edit and
			// sets questionID.
			if (id <= 0 && (questionDefinition == null || "".equals(questionDefinition)) )
				fr.addCrumb("question.new");
			else
			{
				fr.addCrumb("question.edit");
				cgi.put("questionID", id);
			}
		}
		fr.setModuleTitle(MessageUtils.getMessage("Display.ModuleTitle.QuestionEditor"));

		// The posted mode and name override fields on every request, before run dispatches any
		// action.
		addToFieldsIfNotEmpty("mode");
		addToFieldsIfNotEmpty("name");
		hide("mode");
		hide("modeDescription");
		// id goes back into a hidden field so that the next request's init can parse it in the
		// continuing branch.
		hide("id", ""+id);
	}

	/**
	 * Copies one request property into fields after trimming. A blank value removes the key, and
	 * an absent property leaves fields unchanged. For example, name "  Q1 " stores "Q1", and name
	 * "   " removes name.
	 */
	private void addToFieldsIfNotEmpty(String s)
	{
		String x = cgi.getProperty(s);
		if (x != null)
		{
			x = x.trim();
			if (x.length() == 0)
				fields.remove(s);
			else fields.put(s, x);
		}
	}

	/**
	 * Handles one request. It makes a new StdFrame, checks the edit privilege and compares
	 * actionID with exact button strings; an empty or unknown action falls back to display. An
	 * InitException from any handler ends in die.
	 */
	public void run()
	{
		fr = new StdFrame(this);
		verifyAuthorization( ClassPrivilege.EDIT_QUESTION );

		getHttpServletRequest().getSession().removeAttribute("adaptiveQuestion");
		String action = cgi.getProperty("actionID", "");
		String qType = "";
		// When an action is posted, the session's qType entry is cleared.
		if (null != action && action.trim().length() != 0) {
			qType = cgi.getProperty("qType", "");
			getSession().removeAttribute("qType");
		}
		try {
			// "Edit algorithm" fills the editor from the value saved in fields, while "Refresh
			// algorithm" re-parses the text just posted and "Change algorithm" checks it and saves
			// it. Next, or an "add question" parameter, clears questionModels and sro_id before
			// add.
			if (action.equals("Cancel"))
				back();
			else if (action.equals("Comment on a wrong answer"))
				comment();
			else if (action.equals("Add comment"))
				addComment();
			else if (action.equals("Edit algorithm"))
				refreshAlgorithm(fields.getProperty("algorithm", ""));
			else if (action.equals("Refresh algorithm"))
				refreshAlgorithm(cgi.getProperty("algorithm"));
			else if (action.equals("Change algorithm"))
				changeAlgorithm(cgi.getProperty("algorithm"));
			else if (action.equals("browse"))
				browseResources();
			else if (action.equals("Edit info fields"))
				editInfoFields();
			else if (action.equals("More info fields"))
				moreInfoFields(4);
			else if (action.equals("Change info fields"))
				changeInfoFields();
			else if (action.equals("Provide hints"))
				editHint();
			else if (action.equals("Add hint"))
				addHint();
			else if (action.equals("Move Hint"))
				moveHint();
			else if (action.equals("Delete hint"))
				removeHint();
			else if (action.equals("Provide a solution"))
				solution();
			else if (action.equals("Add solution"))
				addSolution();
			else if (action.equals("Edit source"))
				editSource();
			else if (action.equals(NEXT_BUTTON) || cgi.containsKey("add question"))
			{
				getSession().removeAttribute("questionModels");
				getSession().removeAttribute("sro_id");
				this.add();
			}

			else
				display();
		} catch (InitException e) {
			die("Error initializing question: " + e.getMessage());
		}
	}

	/**
	 * Sends the chosen mode to its editor class; the mode in fields was set from the form by init.
	 * A mode with no branch here, such as Essay or Numeric, gets a popup and the main page again.
	 * Clickable Image also needs a browser whose UserAgent reports LiveConnect, or it falls back
	 * the same way.
	 */
	private void add()
	{

		String mode = fields.getProperty("mode");

		hide("mode", mode);
		if (mode.equalsIgnoreCase("Math App"))
			mapleNetWorksheet();
		else if (mode.equalsIgnoreCase("Blanks"))
			fillBlanks();

		 else if (mode.equalsIgnoreCase("Clickable Image"))
		 {
			 UserAgent ua = new UserAgent(getHttpServletRequest().getHeader("USER-AGENT"));
			 if (!ua.isLiveConnectEnabled())
			 {

				 popup(MessageUtils.getMessage("AddQuestion.QuestionTypeUnavailable"));
				 display();
			 }
			 else
				 clickableImage();
		 }

		 else if (mode.equalsIgnoreCase("Multipart"))
		 {
				multipart();

		 }
		else
		{
			popup("You have selected a category heading, not a question type.\n" +
					"Please select a question type from the list.");
			display();
		}
	}

	/**
	 * Cancel goes back to the stored question's Display page when id is positive; otherwise it
	 * forwards to the question list.
	 */
	void back()
	{
		if (id > 0)
		{
			cgi.put("id", id + "");
			run(Display.class);
		}
		else
			JavaCGI.forward("/qbeditor/Questions.do", getHttpServletRequest(), getHttpServletResponse());
	}

	/** Opens the question's source in the question editor; a question not yet saved opens an empty source. */
	private void editSource()
	{
		String uid = "";
		try
		{
			if (id > 0)
				uid = Question.getQuestion(id).getUid().toString();
		}
		catch (Exception e)
		{
			// The return stops the forward from running after die.
			die(e.getLocalizedMessage());
			return;
		}
		JavaCGI.forward("/qbeditor/EditSource.do?uid=" + uid, getHttpServletRequest(), getHttpServletResponse());
	}

	private void clickableImage()
	{
		if (id > 0 || (questionDefinition != null && !"".equals(questionDefinition)) ) {
				AddClickableImage.prepareToEdit(cgi, fields);   //set up cgi for display information if we are editing 

		}
		run(AddClickableImage.class);
	}

	/**
	 * Renders the main editor page from fields. A new question gets a mode drop-down, and an
	 * existing one a fixed description. The algorithm is evaluated once into rv so the comment and
	 * solution previews show sample values. Hints become table rows with reorder, edit and delete
	 * controls.
	 */
	private void display()	{
		String mode = fields.getProperty("mode");
		String modeText;

		// A question is new when it has no positive id and no non-blank definition; only then can
		// its mode still be changed.
		if (id < 1 && (questionDefinition == null || questionDefinition.trim().length() == 0) ) {
			cgi.getProperty("modeDescription", "");
			// The mode posted earlier, if any, is preselected; for example, mode=Essay marks the
			// Essay option as selected.
			mode = cgi.getProperty("mode", null);

			StringBuffer buff = new StringBuffer();
			buff.append("<select name=\"mode\">");

			Object o = getHttpServletRequest().getSession().getAttribute("wsQuestionEngine");
			// wsQuestionEngine is a Boolean session flag; when it is absent it counts as false,
			// which keeps Multipart in the list.
			Boolean wsCall = (o == null ? false : (Boolean) o);
			List<String[]> modesAndDescriptions = getModesAndDescriptions(!wsCall);

			for (String[] curMode : modesAndDescriptions) {
				boolean selected = (mode != null && mode.equals(curMode[0]));
				buff.append(String.format("<option value='%s'%s>",
						curMode[0],
						selected ? "selected = 'selected'" : ""));
				buff.append(curMode[1]);
				buff.append("</option>");
			}
			buff.append("</select>");

			modeText = buff.toString();
			unhide("mode");
			unhide("modeDescription");
		}
		else {
			// An existing question's mode comes from fields, and its description from the full
			// mode map, which covers variant names the drop-down lacks.
			String modeDescription = AddQuestion.getModeDescriptions().getProperty(mode);
			modeText = modeDescription;
			hide("modeDescription", modeDescription);
		}

		// An algorithm that fails to parse or evaluate leaves an empty variable set rather than
		// failing the page, and randomize also returns the raw text if substitution throws.
		RandomizationVariables rv;
		try
		{
			String local = fields.getProperty("algorithm", "");
			Randomizer rand = Randomizer.getInstance(local, "");
			rv = rand.getCoefficients();
		}
		catch (Exception e)
		{
			rv = new RandomizationVariables();
		}
		hide("mode", mode);
		cgi.put("modeText", modeText);
		cgi.put("name", quoteEscape(fields.getProperty("name", "")));
		cgi.put("comment", randomize(fields.getProperty("comment", ""), rv));

		String algo = fields.getProperty("algorithm", "").trim();
		// Text starting with <VariableDef is shown as it stands inside <xmp> and flagged as
		// "diploma algorithm"; anything else is treated as name=value; pairs and drawn as a table.
		if (algo.startsWith("<VariableDef"))
		{
			algo = "<xmp>" + algo + "</xmp>";

			cgi.put("diploma algorithm", "true");
		}
		else algo = displayVarValuePairsHTML(algo);
		cgi.put("algorithm", algo);
		cgi.put("info fields", displayVarValuePairsHTML(fields.getProperty("info", "")));
		cgi.put("solution", randomize(fields.getProperty("solution", ""), rv));
		StringBuffer hintText = new StringBuffer();
		// Counts consecutive hints from hint.1 upward, stopping at the first missing index, so
		// positions must have no gaps. For example, with hint.1 and hint.2 present the loop stops
		// at 3 and hintSize becomes 2.
		int hintSize = 1;
		while(true) {
			if(fields.getProperty(("hint." + hintSize)) == null) {
				break;
			}
			hintSize++;
		}
		--hintSize;
		int i = 1;
		// Each hint row gets a select listing positions 1 to hintSize with its own position
		// selected. Changing it calls doMove(i, selectedIndex) in the page script, and the edit
		// and delete links pass i as well.
		while(true){
			if(fields.getProperty(("hint." + i)) == null) {
				break;
			}
			String name = fields.getProperty("hint." + i + ".name");
			String description = fields.getProperty("hint." + i + ".description");
			String penalty = fields.getProperty("hint." + i + ".penalty");
			hintText.append("<TR VALIGN=\"top\"><TD width=\"350\">");
			hintText.append("<TABLE width=\"100%\" style=\"border-collapse=collapse;\" cellspacing=0 cellpadding=0><TR>");
			hintText.append("<TD width=\"15\">");
			hintText.append("<SELECT onchange=\"doMove(" + i + ",this.selectedIndex)\">");
			for(int j = 1; j <= hintSize; j++) {
				hintText.append("<OPTION VALUE=\"");
				hintText.append(j);
				hintText.append("\"");
				if(j == i) {
					hintText.append(" SELECTED ");
				}
				hintText.append(">");
				hintText.append(j);
				hintText.append("</OPTION>");
			}
			hintText.append("</SELECT>");
			// The hint name and description are escaped for HTML; the penalty is written as
			// stored.
			hintText.append("</TD><TD title=\"" + escapeHtml(description) + "\">");
			hintText.append(escapeHtml(name));
			hintText.append("</TD><TD width=\"50\" align=\"center\"><B>");						
			hintText.append(MessageUtils.getMessage( "HintForm.penalty.label" ));
			hintText.append(": ");
			hintText.append("</B></TD>");
			hintText.append("</TD><TD width=\"25\" align=\"center\"><B>");						
			hintText.append(penalty);
			hintText.append("</B></TD>");
			hintText.append("</TR>");
			hintText.append("</TABLE>");
			hintText.append("</TD><TD>");
			hintText.append("<a class=\"questionLink\" href=\"javascript:editHint(" + i +");");
			hintText.append("\"/><img class=\"questionLink\" src=\"modules/dbEdit/repository/images/edit.gif\" title=\"" + MessageUtils.getMessage( "Common.Edit.Label" ) + "\" alt=\"" + MessageUtils.getMessage( "Common.Edit.Label" ) + "\"/></a>");
			hintText.append("</TD>");
			hintText.append("<TD>");
			hintText.append("<a class=\"questionLink\" href=\"javascript:deleteHint(" + i +");");
			hintText.append("\"/><img class=\"questionLink\" src=\"modules/dbEdit/repository/images/delete.gif\" title=\"" + MessageUtils.getMessage( "Common.Delete.Label" ) + "\" alt=\"" + MessageUtils.getMessage( "Common.Delete.Label" ) + "\"/></a>");
			hintText.append("</TD></tr>\n");
			i++;
		}

		cgi.put("hints",hintText.toString());
		// After the loop, i is one past the last hint, so orderid gives the page the next free
		// hint position; two stored hints give 3.
		cgi.put("orderid", i) ;

		cgi.put("id", id);
		// The useHTML box is checked when the editing property contains "useHTML" anywhere.
		if(fields.getProperty("editing", "").indexOf("useHTML") >= 0) {
			hide("useHTML", "checked");
		}

		fr.setContent(ADD_QUESTION);
		// The cancel button is left out for web-service engine sessions.
		if(cgi.getSession().getAttribute("wsQuestionEngine") == null) {
			fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelEdits.Label"), "doAction('" + CANCEL_BUTTON + "')", MessageUtils.getMessage("AddQuestion.Button.CancelEdits.Comment"));
		}
		fr.addButton("editsource", MessageUtils.getMessage("AddQuestion.Button.EditSource.Label"), "doAction('Edit source')", MessageUtils.getMessage("AddQuestion.Button.EditSource.Comment"));
		fr.addButton("next", MessageUtils.getMessage("AddQuestion.Button.Next.Label"), "doAction('" + NEXT_BUTTON + "')", MessageUtils.getMessage("AddQuestion.Button.Next.Comment"));
		fr.manage();
	}

	/**
	 * Replaces &, <, >, the double quote and the single quote with character entities, and returns
	 * null for null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); ++k)
		{
			char c = s.charAt(k);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Substitutes the variable values in rv into s through Randomizer.randomize; on any exception
	 * the input text is returned unchanged.
	 */
	private String randomize(String s, RandomizationVariables rv)
	{
		try
		{
			s = Randomizer.randomize(s, rv, 0);
		}
		catch (Exception e)
		{
			// ignore
		}
		return s;
	}

	/**
	 * For an existing or serialized question, prepareToEdit first loads fields into cgi and the
	 * session; then handling passes to AddCompleteSentence.
	 */
	private void fillBlanks() {
		
		if (id > 0 || (questionDefinition != null && !"".equals(questionDefinition))) 
		{
			AddCompleteSentence.prepareToEdit(cgi, fields, getSession());

		}
		run(AddCompleteSentence.class);
	}

	private void mapleNetWorksheet() {
		run(AddMathApp.class);
	}

  /**
   * cgi carries id as a string into AddMultipartQuestion, with "0" for a new question.
   */
  private void multipart()
	{
		cgi.put("id", id + "");
		run(AddMultipartQuestion.class);
	}

	/**
	 * Opens the wrong-answer comment editor with the stored comment passed through prepareToEdit;
	 * its save button posts "Add comment".
	 */
	private void comment()
	{
		cgi.put("commentText", prepareToEdit(fields.getProperty("comment", "")));
		fr.setContent(COMMENT_EDITOR);
		fr.addScript("modules/mathEditor/mathEdit.js");
		fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('cancel')",
			MessageUtils.getMessage("AddQuestion.CancelRollover"));
		fr.addButton("save", MessageUtils.getMessage("AddQuestion.Button.SaveRollover.Label"), "doAction('Add comment')",
			MessageUtils.getMessage("AddQuestion.SaveRollover"));
		fr.manage();
	}

	/**
	 * Saves the posted comment through prepareToAccept, or removes it when it is blank after
	 * trimming, then returns to the main page.
	 */
	private void addComment() throws InitException
	{
		String commentText = cgi.getProperty("commentText").trim();
		if (commentText.length() > 0)
			fields.put("comment", prepareToAccept(commentText, false));
		else fields.remove("comment");
		display();
	}

	private void browseResources()
	{
		// ResourceBrowser receives this class's name in the parent property.
		cgi.put("parent", getClass().getName());
		run(ResourceBrowser.class);
	}

	/**
	 * Passes the algorithm through the Randomizer to normalize it and preview its variables. On a
	 * parse or evaluation error the raw text is kept and the error message is shown in place of
	 * the table. In both cases the text is then laid out one statement per line for the editor.
	 */
	private void refreshAlgorithm(String algo)
	{
		// Unless retainMapleFields is true, the Maple fields are cleared.
		if (Boolean.valueOf(cgi.getProperty("retainMapleFields")) != Boolean.TRUE)
		{
			cgi.put("m1", "");
			cgi.put("m2", "");
		}
		try
		{
			Randomizer rand = Randomizer.getInstance(algo, "");
			algo = rand.toString();
			cgi.put("algorithm table", displayAlgorithmTable(algo));
		}
		catch (Exception e)
		{
			cgi.put("algorithm error", e.getMessage());
		}
		cgi.put("algorithm", displayAlgorithmText(algo));
		displayAlgorithmEditor();
	}

	/**
	 * The localized strings are emitted as JavaScript variables before algoedit.js is added, so
	 * that script can use them. The designer toggle shows Hide when the request's showDesigner is
	 * "true", and Show otherwise.
	 */
	private void displayAlgorithmEditor()
	{
		cgi.put("is maple enabled", "true");
		fr.setContent(ALGORITHM_EDITOR);
		StringBuffer vars = new StringBuffer();
		vars.append("var msgScriptAlgoEditConfirmDeleteAlgorithm = \"" + MessageUtils.getMessage("msg.Script.Algoedit.ConfirmDeleteAlgorithm"));
		vars.append("\";\nvar ScriptAlgoeditVariableNameSyntaxLabel = \"" + MessageUtils.getMessage("Script.Algoedit.VariableNameSyntax.Label"));
		vars.append("\";\nvar ScriptAlgoeditEnterVariableNameLabel = \"" + MessageUtils.getMessage("Script.Algoedit.EnterVariableName.Label"));
		vars.append("\";\nvar ScriptAlgoeditEnterVariableExpressionLabel = \"" + MessageUtils.getMessage("Script.Algoedit.EnterVariableExpression.Label"));
		vars.append("\";");
		fr.addInlineScript(vars.toString());
		fr.addScript(ALGORITHM_EDITOR_SCRIPTS);
		fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('cancel')",
			MessageUtils.getMessage("AddQuestion.CancelRollover"));
		fr.addButton("clear", MessageUtils.getMessage("AddQuestion.Button.ClearAlgorithm.Label"), "window.clear()",
			MessageUtils.getMessage("AddQuestion.Button.ClearAlgorithm.Comment"));
		if(!cgi.getProperty("showDesigner", "").equals("true")) {
			fr.addButton("showdesigner", MessageUtils.getMessage("AddQuestion.Button.ShowDesigner.Label"), "showDesigner(true)",
					MessageUtils.getMessage("AddQuestion.Button.ShowDesigner.Comment"));
		}
		else {
			fr.addButton("hidedesigner", MessageUtils.getMessage("AddQuestion.Button.HideDesigner.Label"), "showDesigner(false)",
					MessageUtils.getMessage("AddQuestion.Button.HideDesigner.Comment"));
		}
		fr.addButton("refresh", MessageUtils.getMessage("AddQuestion.Button.RefreshVariables.Label"), "doRefresh()",
			MessageUtils.getMessage("AddQuestion.Button.RefreshVariables.Comment"));
		fr.addButton("save", MessageUtils.getMessage("AddQuestion.Button.SaveAlgorithm.Label"), "doAction('Change algorithm')",
			MessageUtils.getMessage("AddQuestion.SaveRollover"));
		fr.manage();
	}

	/**
	 * Splits the text on semicolons and writes each non-blank statement on its own line ending in
	 * ';'; for example, "a=1;; b=2" becomes "a=1;\nb=2;\n".
	 */
	private String displayAlgorithmText(String algo)
	{
		StringBuffer sb = new StringBuffer();
		StringTokenizer stz = new StringTokenizer(algo, ";");
		while (stz.hasMoreTokens())
		{
			String t = stz.nextToken().trim();
			if (t.length() > 0)
				sb.append(t).append(";\n");
		}
		return sb.toString();
	}

	/**
	 * Builds one row per variable, holding the name and the literal ${name}. The whole table is
	 * then run through randomize with the evaluated values, so the second column shows each
	 * variable's sample value. Parse errors propagate to refreshAlgorithm, which reports them.
	 */
	private String displayAlgorithmTable(String algo) throws RandomizationException
	{
		StringBuffer sb = new StringBuffer();
		Randomizer rand = Randomizer.getInstance(algo, "");
		Enumeration e = rand.getVars();
		while (e.hasMoreElements())
		{
			String name = e.nextElement().toString();
			sb.append("<TR><TD ALIGN=\"CENTER\">").append(name).append("</TD>").append("<TD ALIGN=\"CENTER\">${").append(name).append("}</TD></TR\n>");
		}
		return Randomizer.randomize(sb.toString(), rand.getCoefficients(), 0);
	}

	/**
	 * Saves the algorithm only if it parses and evaluates; on failure the editor is shown again
	 * with the error, and fields keeps its old value. Text that is blank after trimming removes
	 * the algorithm.
	 */
	private void changeAlgorithm(String algo)
	{
		int len = algo.trim().length();
		if (len > 0)
		{
			try
			{
				Randomizer rand = Randomizer.getInstance(algo, "");
				rand.getCoefficients();
				fields.put("algorithm", algo);
				display();
			}
			catch (Exception e)
			{
				cgi.put("algorithm error", e.getMessage());
				displayAlgorithmEditor();
			}
		}
		else if (len == 0)
		{
			fields.remove("algorithm");
			display();
		}
	}

	/**
	 * Parses the stored info text into fields, using an empty set if the text is invalid. Each
	 * field becomes an editable row, followed by two blank rows for new entries. Rows are numbered
	 * 0, 1, 2 and so on to match the varN and valN names that changeInfoFields reads.
	 */
	private void editInfoFields()
	{
		Information info;
		try
		{
			info = new Information(fields.getProperty("info", ""));
		}
		catch (InitException e)
		{
			info = new Information();
		}
		StringBuffer sb = new StringBuffer();
		InformationField f;
		for (int i = 0; i < info.size(); ++i)
		{
			f = info.getInformationField(i);
			appendInfoRow(sb, f.getName(), f.getValue(), i);
		}
		for (int j = 0; j < 2; ++j)
			appendInfoRow(sb, "", "", info.size() + j);
		cgi.put("info fields", sb.toString());
		deliverInfoFields();
	}

	/**
	 * Rebuilds the rows from the posted var0/val0, var1/val1 pairs, stopping at the first missing
	 * varN, then adds extra blank rows. run asks for 4 more, and changeInfoFields asks for 0 to
	 * redisplay the form after an error.
	 */
	private void moreInfoFields(int extra)
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		String var;
		while ( (var = cgi.getProperty("var"  + i)) != null)
			appendInfoRow(sb, var, cgi.getProperty("val" + i), i++);
		for (int j = 0; j < extra; ++j)
			appendInfoRow(sb, "", "", i + j);
		cgi.put("info fields", sb.toString());
		deliverInfoFields();
	}

	private void deliverInfoFields() {
		fr.setContent(INFO_FIELDS_EDITOR);
		fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('cancel')",
			MessageUtils.getMessage("AddQuestion.CancelRollover"));
		fr.addButton("more", MessageUtils.getMessage("AddQuestion.Button.MoreInfoFields.Label"), "doAction('More info fields')",
			MessageUtils.getMessage("AddQuestion.Button.MoreInfoFields.Comment"));
		fr.addButton("save", MessageUtils.getMessage("AddQuestion.Button.SaveInfoFields.Label"), "doAction('Change info fields')",
			MessageUtils.getMessage("AddQuestion.SaveRollover"));
		fr.manage();
	}

	/**
	 * Writes the posted pairs into info as "name=value;" lines. Each pair is built into an
	 * InformationField and then discarded, so an exception from its constructor sends the form
	 * back with that message and leaves info unchanged. Rows with a blank name are dropped:
	 * var0=x, val0=1 and an empty var1 give "x=1;" followed by a newline.
	 */
	private void changeInfoFields()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int i = 0;
			String var;
			while ( (var = cgi.getProperty("var"  + i)) != null)
			{
				var = var.trim();
				String val = cgi.getProperty("val" + i).trim();
				new InformationField(var, val);
				if (var.length() > 0)
					sb.append(var).append("=").append(val).append(";\n");
				++i;
			}
			fields.put("info", sb.toString());
			display();
		}
		catch (Exception e)
		{
			cgi.put("info fields error", e.getMessage());
			moreInfoFields(0);
		}
	}

	/**
	 * Shows the hint editor template; its save button posts "Add hint".
	 */
	private void deliverHints()	{
		fr.setContent(HINT_EDITOR);
		fr.addScript("modules/mathEditor/mathEdit.js");
		fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('cancel')",
						MessageUtils.getMessage("AddQuestion.CancelRollover"));
		fr.addButton("save", MessageUtils.getMessage("AddQuestion.Button.SaveHint.Label"), "doAction('Add hint')",
						MessageUtils.getMessage("AddQuestion.SaveRollover"));
		fr.manage();
	}

	/**
	 * With a numeric orderid parameter, loads that hint's text, name, penalty and description into
	 * cgi, and tells the page whether this is a web-service engine session. A missing or
	 * non-numeric orderid instead sets up a new hint at the first free position with penalty 0.0;
	 * with hints 1 and 2 stored, orderId becomes 3.
	 */
	private void editHint() {

		HttpServletRequest request = getHttpServletRequest();
		int orderid = 0;
		try {
			orderid = Integer.parseInt(request.getParameter("orderid"));
			cgi.put("hint",fields.getProperty("hint." + orderid));
			cgi.put("hintName",fields.getProperty("hint." + orderid + ".name"));
			cgi.put("penalty",fields.getProperty("hint." + orderid + ".penalty"));
			cgi.put("description",fields.getProperty("hint." + orderid + ".description"));
			cgi.put("orderId", orderid);
			
			if (request.getSession().getAttribute("wsQuestionEngine") != null) 
			{
				cgi.put("wsQuestionEngine", "true");
			} 
			else
			{
				cgi.put("wsQuestionEngine", "false");
			}				
			
		} 
		catch(Exception e) 
		{
			orderid = 1;
			while(true) 
			{
				if(fields.getProperty(("hint." + orderid)) == null)
					break;

				orderid++;
			}
			cgi.put("penalty","0.0");
			cgi.put("orderId", orderid);
		}
		deliverHints();
	}

	/**
	 * Moves one hint using slot 0 as scratch space; transferHintsInFields copies its third
	 * argument's slot into its second's. The moving hint is copied to 0, the hints in between
	 * shift one place toward the gap, then slot 0 is copied into moveTo and cleared. For example,
	 * with moveFrom=3 and moveTo=1: 3 goes to 0, 2 to 3, 1 to 2, then 0 to 1.
	 */
	private void moveHint() throws InitException {
		try {
			int moveTo = Integer.parseInt(cgi.getProperty( "moveTo", "-1" ) );
			int moveFrom = Integer.parseInt(cgi.getProperty("moveFrom", "-1"));

			int count = 1;
			while(fields.getProperty(("hint." + count)) != null) {
				count++;
			}

			// count is one past the last hint, so positions up to count pass this check; a larger
			// position redisplays the page unchanged.
			if(count < moveTo || count < moveFrom) {
				display();
				return;
			}

			if(moveFrom > moveTo) {
				HintUtility.transferHintsInFields(fields, 0, moveFrom);
				for(int i = moveFrom; i > moveTo; i--) {
					HintUtility.transferHintsInFields(fields, i, i - 1);
				}
			}
			else if(moveTo > moveFrom) {
				HintUtility.transferHintsInFields(fields, 0, moveFrom);
				for(int i = moveFrom; i < moveTo; i++) {
					HintUtility.transferHintsInFields(fields, i, i + 1);
				}
			}
			else {
				//no move, do nothing...
				display();
				return;
			}

			// transfer from 0 (cross reference) to the appropriate position
			HintUtility.transferHintsInFields(fields, moveTo, 0);
			// remove that hint from the spot 0 (to eliminate order id's that are already taken
			HintUtility.removeHintFromFields(fields, 0);
		} catch(Exception e) {
			//display again...
			display();
			return;
		}
		//ok, done... display
		display();
	}

	/**
	 * Checks the posted hint and, if it passes, writes it into fields at orderId through
	 * HintDTO.toProperties. A bad orderId goes back to editHint. A bad penalty, an empty hint
	 * after parseQuestionFromEditing and an empty name each set errMsg. Later checks overwrite the
	 * message, so a missing name is reported ahead of a missing hint or a bad penalty.
	 */
	private void addHint() throws InitException {
		HttpServletRequest request = getHttpServletRequest();
		HintActionForm hintForm = (HintActionForm) request.getAttribute("hintForm");
		String errMsg = null;
		HintDTO dto = new HintDTO();
		int orderId = 0;
		Double penalty = null;
		try {
			orderId = Integer.valueOf(cgi.getProperty("orderId", "0"));
		} catch(Exception nfe) {
			editHint();
			return;
		}
		try {
			penalty = Double.valueOf(cgi.getProperty("penalty", "0.0"));
		} catch(Exception nfe2) {
			errMsg = MessageUtils.getMessage( "ShowHints.HintPenalty.maskmsg" );
		}

		String hint = cgi.getProperty("hint", null);
	        hint = parseQuestionFromEditing(hint, false);
			
		if(hint == null || hint.trim().length() == 0) {
			errMsg = MessageUtils.getMessage( "HintForm.hint.maskmsg" );
		}

		String hintName = cgi.getProperty("hintName", null);
				
		if(hintName == null || hintName.trim().length() == 0) {
			errMsg = MessageUtils.getMessage( "HintForm.hintName.maskmsg" );
		}
		
	    String description = cgi.getProperty("description", null);
	    
		if(errMsg != null) {
			popup(errMsg);
			editHint();
			return;
		}

		dto.setHint(hint);
		dto.setName(hintName);
		dto.setDescription(description);
		dto.setPenalty(penalty);
		dto.setModified(new Date());
		dto.setOrderId(orderId);
		dto.toProperties(fields);
		display();								
	}

	/**
	 * Deletes the hint at orderid and closes the gap by shifting each later hint down one place,
	 * then removes the now-duplicate last slot. With hints 1 to 3 and orderid 2: hint 2 is
	 * removed, 3 is copied to 2, and slot 3 is removed. Any parse failure just redisplays the
	 * page.
	 */
	private void removeHint() throws InitException {
		HttpServletRequest request = getHttpServletRequest();
		int orderid = 0;
		try {
			orderid = Integer.parseInt(request.getParameter("orderid"));

			if(fields.getProperty(("hint." + orderid)) != null) {
				HintUtility.removeHintFromFields(fields, orderid);
			}

			int i = orderid + 1;
			while(true)	{
				if(fields.getProperty(("hint." + i)) == null)
					break;

				HintUtility.transferHintsInFields(fields, i - 1, i);
				i++;
			}
			HintUtility.removeHintFromFields(fields, i - 1);
		} catch(Exception e) {
			//Just redisplay
		}
		display();
	}

	/**
	 * Opens the solution editor with the stored solution passed through prepareToEdit; its save
	 * button posts "Add solution".
	 */
	private void solution() {
		cgi.put("solutionText", prepareToEdit(fields.getProperty("solution", "")));
		fr.setContent(SOLUTION_EDITOR);
		fr.addScript("modules/mathEditor/mathEdit.js");
		fr.addStyle("modules/skin/css/mathEditor.css");
		fr.addButton("cancel", MessageUtils.getMessage("AddQuestion.Button.CancelRollover.Label"), "doAction('cancel')",
			MessageUtils.getMessage("AddQuestion.CancelRollover"));
		fr.addButton("save", MessageUtils.getMessage("AddQuestion.Button.SaveSolution.Label"), "doAction('Add solution')",
			MessageUtils.getMessage("AddQuestion.SaveRollover"));
		fr.manage();
	}

	/**
	 * Works like addComment for the solution property: text that is blank after trimming removes
	 * it, and other text is stored through prepareToAccept.
	 */
	private void addSolution() throws InitException
	{
		String solution = cgi.getProperty("solutionText").trim();
		if (solution.length() == 0)
			fields.remove("solution");
		else fields.put("solution", prepareToAccept(solution, false));
		display();
	}

	/**
	 * Writes one table row of two inputs named var<i> and val<i>, the names moreInfoFields and
	 * changeInfoFields read back; the name box is 16 characters wide and the value box 48.
	 */
	private void appendInfoRow(StringBuffer sb, String var, String val, int i)
	{
		sb.append("<TR><TD>");
		appendTextEntryField(sb, 16, var, "var", i);
		sb.append("</TD><TD>");
		appendTextEntryField(sb, 48, val, "val", i);
		sb.append("</TD></TR>\n");
	}

	private void appendTextEntryField(StringBuffer sb, int size, String value, String prefix, int index)
	{
		// The value goes through quoteEscape before it is placed inside the quoted VALUE
		// attribute.
		sb.append("<INPUT TYPE=\"text\" SIZE=\"").append(size).append("\" VALUE=\"").append(quoteEscape(value)).append("\"");
		sb.append(" NAME=\"").append(prefix).append(index).append("\">\n");
	}


	/**
	 * Turns name=value; text into a read-only table, one character at a time. Each '=' closes the
	 * cell and opens an '=' cell and a value cell; each ';' ends the row; the next other character
	 * opens a new right-aligned row. "a=1;b=2;" gives two rows, a | = | 1 and b | = | 2. Blank
	 * input gives an empty string rather than an empty table.
	 */
	private String displayVarValuePairsHTML(String x)
	{
		x = x.trim();
		if (x.equals(""))
			return "";

		StringBuffer sb = new StringBuffer();
		char c;
		boolean newRow = true;

		sb.append("<TABLE>\n");
		for (int i = 0; i < x.length(); ++i)
		{
			c = x.charAt(i);
			switch(c)
			{
			case '=':
				sb.append("</TD><TD>").append("=").append("</TD><TD>");
				break;
			case ';':
				sb.append("</TD></TR>\n");
				newRow = true;
				break;
			default:
				if (newRow)
				{
					sb.append("<TR><TD ALIGN=\"right\">");
					newRow = false;
				}
				sb.append(escapeHtml(String.valueOf(c)));
			}
		}
		sb.append("</TABLE>\n");
		return sb.toString();
	}
}
