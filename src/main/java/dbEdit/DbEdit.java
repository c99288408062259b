package dbEdit;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.qbeditor.mathml.RenderedInfo;

import gateway.Gateway;
import gateway.Testbank;
import gateway.question.Question;
import gateway.question.util.FCKEditorUtility;
import gateway.util.UserAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import skin.Frame;
import skin.StdFrame;

public abstract class DbEdit extends Gateway {

	// map for english replacements for html
	static final String[][] HTML_TAGS = {
	    {"<p>", "\n\n"},
        {"<br>", "\n"},
        {"&lt;", "<"},
        {"&gt;", ">"},
        {"&amp;", "&"}
    };

	public static final File DBEDIT = new File(SystemConf.MODULES, "dbEdit");
	protected static final File QBE_ERROR =  new File(DBEDIT, "qbeError.html");
	protected static final File SAVING_TESTBANK = new File(DBEDIT, "qbInstall.html");

	public static final String QUESTION_BANK = "question.bank";				// must be String constant form jsp
	public static final String QUESTION_BANK_NAME = "question.bank.name";
 	public static final String FIELDS = "fields";
 	protected static final String HOLD_PROPERTIES = "hold.properties";

 	public static final String QUESTION_BANK_MONITOR = "question.bank.monitor";

 	public static final String QUESTION_BANK_VALIDATE = "QBValidateActionForm";
 	public static final String QUESTION_BANK_INSTALL = "QBInstallActionForm";
 	public static final String INLINE_QUESTION_POPUP = "InlineForm";


	protected LocalTest theTest;

	    private static Pattern SCRIPT_PATTERN =
	        Pattern.compile("((<)script.*?(>)).*?((<)/script(>))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    Frame fr;

	/** 'unpolites' text coming out of html text box */
	private static String htmlToText(String htmlString) {

		StringBuffer buff = new StringBuffer();

		for (int i = 0; i < htmlString.length(); i++) {

			for (int j = 0; j < HTML_TAGS.length; j++) {

				if (htmlString.substring(i).startsWith(HTML_TAGS[j][0])) {

					buff.append(HTML_TAGS[j][1]);

					i += HTML_TAGS[j][0].length() - 1;

					break;

				} else if (j == HTML_TAGS.length - 1) {

					buff.append(htmlString.charAt(i));

				}
			}
		}

		return buff.toString();
	}

	/**
     * Allows the  text written within the TextBox to be displayed
     * in HTML or plain english.
     *
     */
   	 String htmlToTextBox(String htmlString) {
	    	return (cgi.getProperty("useHTML", "").equals("checked"))
				? htmlString
				: htmlToText(htmlString);
   	}


	@Override
	public void init() {

		super.init();

		fr = new StdFrame(this);

		// pick up the question bank held in the session, if any
		if (theTest == null) {
			Object sessionValue;

			boolean isQBinSession = (sessionValue = getSession().getAttribute(QUESTION_BANK)) != null;
			if (!isQBinSession) {
				return;
			}
			theTest = (LocalTest) sessionValue;

		}

		cgi.put("context_QBE", "true");
	}




	/** Returns the description of question q */
	public static String getName(Question q) {
		return q.getDescription(1, q.getMode());
	}


	protected String getTopicName(int j) {
		String name = theTest.topic(j).getTopicDescription();
		// Untitled topics fall back to a 1-based label, so a null description at index 0 shows the
		// message followed by 1.
		return (name==null)? MessageUtils.getMessage("AbsorbTopic.Topic")+(j+1):name;
	}

	protected boolean isTestLoaded(){
		return true;
	}

    /**
	* Prepare a question string for the editor.
	* Script tags are escaped; when MathJax is enabled the MathML
	* is rendered and its map is kept in the session.
	*/
	String parseQuestionForEditing(String s)
	{

	    if(s == null ) s = "";
	    if (!VelreNorSystemConfiguration.isENABLE_MATHJAX()) {
            return " "+ escapeScriptTags(s) ;

        }
	    Map<String, String> m = (Map<String, String>) getSession().getAttribute("MathML_map");
		RenderedInfo parsed = MathRenderer.parse(escapeScriptTags(s), m != null ? m.size():0);
        if (m == null) {
            m = parsed.getMap();
        } else {
            m.putAll(parsed.getMap());
        }

		getSession().setAttribute("MathML_map", new HashMap<>(m));
		int i = m.size();
        getSession().setAttribute("MML_ID_", i);

        return " "+parsed.getQuestion();

	}

	/**
	* This is a convenience method for calling
	* parseQuestionFromEditing(s, true).
	*/
	String parseQuestionFromEditing(String s)
	{
		return parseQuestionFromEditing(s, true);
	}

	/**
	* Parse a question string coming back from the editor.
	*
	* @param removeConstants currently not used.
	*/
	String parseQuestionFromEditing(String s, boolean removeConstants)
	{
	    return FCKEditorUtility.parseStringFromFCK(s);
	}

	private String escapeScriptTags(String s) {
	String newString = s;
			     Matcher script = SCRIPT_PATTERN.matcher(newString);
			     while (script.find()) {
			             //start with a full match (match of the whole string)
		             String full = script.group();
		             //start tag
		             String open = script.group(1);
		             String newOpen = open;
		             //start '<'
		             newOpen = newOpen.replaceAll(script.group(2), "&amp;lt;");
		             //start '>'
		             newOpen = newOpen.replaceAll(script.group(3), "&amp;gt;");
		             //close tag
		             String close = script.group(4);
		             String newClose = close;
		             //'<'
		             newClose = newClose.replaceAll(script.group(5), "&amp;lt;");
		             //'>'
		             newClose = newClose.replaceAll(script.group(6), "&amp;gt;");

		             String newFull = full.replace(open, newOpen);
		             newFull = newFull.replace(close, newClose);
		             //replace full in string
		             newString = newString.replace(full, newFull);
			     }

			     return newString;
   }



 @Override
	protected void die(String message) {
		cgi.setProperty("error message", message);
		fr.setContent(QBE_ERROR);
		fr.manage();
	}

 	void put(String key, String defaultValue) {
		cgi.put(key, defaultValue);
	}



    void createNewTest(Testbank tb) {
        createNewTest();
        theTest.setTestbank(tb);
        getSession().setAttribute(QUESTION_BANK_NAME, tb.getTestbankName());
    }

    void createNewTest() {
        getSession().removeAttribute(QUESTION_BANK);

        theTest = new LocalTest();
        theTest.setOwner(getClassConf());
        getSession().setAttribute(QUESTION_BANK, theTest);
        getSession().setAttribute(QUESTION_BANK_NAME, "&nbsp;");

    }

    /**
	* Prepare a potential question for acceptance by the server.
	* Should be equivalent to calling
	* prepareToAccept(s, true).
	* @param s A question string entered in by the user.
	*/
 	String prepareToAccept(String s) {
	        return prepareToAccept(s, true);
	}

	/**
	* Prepare a potential question for acceptance by the server.
	*
	* @param s The String containing the question to be prepared.
	* @param removeConstants passed on to parseQuestionFromEditing.
	*/
 	String prepareToAccept(String s, boolean removeConstants) {
		new UserAgent(getHttpServletRequest().getHeader("USER-AGENT"));
		String retVal = parseQuestionFromEditing(s, removeConstants);

		return retVal;

 	}

 	/**
	 * Change string to be able to be writen to a text box
	 */
	String prepareToEdit(String ques) {
		String question;
		UserAgent ua = new UserAgent(getHttpServletRequest().getHeader("USER-AGENT"));

		if(ques == null) {
			question = "";
		}else {
			question = ques;
		}


		if(!ua.isCKEditorEnabled()){

			cgi.put("browser", "SAFARI");

			fr.addButton(
				"equationeditor", 
				"Equation Editor", 
				"runMathEditor()", 
				"Use the symbolic equation editor"
				);

			question = escapeForTextField( question );
		}
		else {
			question = parseQuestionForEditing(question);
		}
		
		return question;
	}
	public static String escapeForTextField(String s) {

		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			
			switch (c) {
				case '"':
					sb.append("&quot;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				default:
	 				sb.append(c);
			}
		}
		
		return sb.toString();
	}

}
