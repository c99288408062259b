package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;

import gateway.question.grader.Grader;
import gateway.question.random.RandomizationException;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.util.Enumeration;
import java.util.Properties;

abstract class AbstractAppletQuestion extends Question
{
	private static final long serialVersionUID = 1L;
	// The default codebase comes from GatewayService.
    private String codebase;

    private String applet;
    private int width, height;
    private Properties parameters;
    private Properties graderParameters;
    private Grader theGrader;
    // The applet tag is used by default, unless usePlugin is enabled.
    private boolean usePlugin;
    private String archive;
    private String answer;

    /**
     * Constructor
     */
    protected AbstractAppletQuestion() {
    	codebase = GatewayService.getServerURL() + "modules/";
        width = height = -1;
        usePlugin = false;
        parameters = new Properties();
        graderParameters = new Properties();
    }
 
    /* (non-Javadoc)
     * @see gateway.question.Question#getResponseType()
     */
    @Override
    protected String getResponseType() {
        return StringListResponse.getType();
    }

    /**
     * Sets the answer text
     * @param s the answer text
     */
    void setAnswer(String s) {
        answer = s;
    }

    /* (non-Javadoc)
     * @see gateway.question.Question#getAnswer()
     */
    @Override
    public String[] getAnswer() {
        String ans[] = {answer};
        return ans;
    }

    /* (non-Javadoc)
     * @see gateway.question.Question#getSize()
     */
    @Override
    public int getSize() {
        return getAnswer().length;
    }

    /**
     * Sets the applet to use in the question
     * @param s the Java class name of the applet to run
     */
    void setApplet(String s) { applet = s; }

    /**
     * Gets the applet to use in the question
     * @return the Java class name of the Applet to run
     */
    String getApplet() { return applet; }

    /**
     * Sets the codebase to use for the applet
     * @param s the codebase to use
     */
    void setCodeBase(String s) { codebase = s; }

    /**
     * Gets the codebase to use for the applet
     * @return the codebase to use
     */
    String getCodeBase() { return codebase; }

    /**
     * Enables or disables java plugin usage.  java plugin usage
     * is disabled by default.
     * @param x true for enabling the java plugin
     */
    void setJavaPlugin(boolean x) { usePlugin = x; }

    /**
     * Returns true if java plugin usage is enabled
     */
    boolean isJavaPlugin() { return usePlugin; }

    /**
     * Sets the applet archive
     * @param s the applet archive's filename
     */
    void setArchive(String s) { archive = s; }

    /**
     * Gets the applet archive
     * @return the archive's filename
     */
    String getArchive() { return archive; }

    /**
     * Sets the width of the applet
     * @param w the applet's width
     */
    void setWidth(int w) { width = w; }

    /**
     * Gets the width of the applet
     * @return the width of the applet
     */
    int getWidth() { return width; }

    /**
     * Sets the height of the applet
     * @param h the height of the applet
     */
    void setHeight(int h) { height = h; }

    /**
     * Gets the height of the applet
     * @return the applet's height
     */
    int getHeight() {return height; }

    // Parses the width; -1 if the value is not a number
    void setWidth(String value) {
        try {
            this.width = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            this.width = -1;
        }
    }

    // Parses the height; -1 if the value is not a number
    void setHeight(String value) {
        try {
            this.height = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            this.height = -1;
        }
    }

    /**
     * Adds a parameter to the applet
     * @param name the name of the parameter (the param tag)
     * @param value the value of the parameter
     */
    void setAppletParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Gets an enumeration of the applet parameters
     * @return an enumeration of parameter names
     */
    Enumeration getAppletParameters() {
        return parameters.keys();
    }

    /**
     * Gets a parameter by name
     * @param name the name of the parameter
     * @return the value of the parameter, or null if no such parameter
     * exists
     */
    String getAppletParameter(String name) {
        return parameters.getProperty(name);
    }

    /**
     * Sets the grader used to interpret user input.
     * @param s The name of the class used to grade the question
     */
    void setGrader(String s) throws InitException {
        try {
            Class grCl = Class.forName(s);
            if (!Grader.class.isAssignableFrom(grCl)) {
                throw new InitException(MessageUtils.getMessage(
                												 "AbstractAppletQuestion.GraderClassMustExtendGrader",new Object[] { s}));
            }
            theGrader = (Grader)grCl.newInstance();
        } catch (ClassNotFoundException e) {
            throw new InitException(MessageUtils.getMessage("AbstractAppletQuestion.CannotLoadClass", 
            		new Object[] { s }));
        } catch (InstantiationException e) {
            throw new InitException(MessageUtils.getMessage("AbstractAppletQuestion.CannotInstantiateClass", 
            		new Object[] { s }));
        } catch (IllegalAccessException e) {
            throw new InitException(MessageUtils.getMessage("AbstractAppletQuestion.AccessDeniedToClass", 
            		new Object[] { s }));
        }
    }

    /**
     * Gets the grader used to interpret user input.
     * @return The class which will grade the question
     */
    Grader getGrader() { return theGrader; }

    /**
     * Sets grader parameters
     * @param name the name of the parameter
     * @param value the parameter's value
     */
    void setGraderParameter(String name, String value) {
        graderParameters.put(name, value);
    }

    /**
     * Gets an enumeration of parameter names
     * @return an Enumeration of parameter names
     */
    Enumeration getGraderParameters() {
        return graderParameters.keys();
    }

    /**
     * Gets a parameter by name
     * @param name the name of the parameter to get
     * @return the parameter's value, or null if no such parameter exists
     */
    String getGraderParameter(String name) {
        return graderParameters.getProperty(name);
    }

    /* (non-Javadoc)
     * @see gateway.question.Question#isComplete()
     */
    @Override
    protected boolean isComplete() {
        resetIncompleteMsg();
        // Make sure the general version is OK
        boolean complete = super.isComplete();

        // Add in a version-specific constraints
        if (answer == null) {
            incompleteMsg.append(MessageUtils.getMessage("AbstractAppletQuestion.MissingAnswerText"));
        } else if (theGrader == null) {
            incompleteMsg.append(MessageUtils.getMessage("AbstractAppletQuestion.MissingGraderClass"));
        } else if (applet == null) {
            incompleteMsg.append(MessageUtils.getMessage("AbstractAppletQuestion.MissingAppletClass"));
        } else if (width < 0 || height < 0) {
            incompleteMsg.append(MessageUtils.getMessage("AbstractAppletQuestion.AppletSizeNotSet"));
        } else {
            try {
                Enumeration e = graderParameters.keys();
                while (e.hasMoreElements()) {
                    String k = (String) e.nextElement();
                    String v = graderParameters.getProperty(k);
                    theGrader.init(k, v);
                }
            } catch (Exception e) {
                incompleteMsg.append(e.getMessage());
            }
        }

        // Main question specifics
        complete &= (incompleteMsg.length() == 0);

        // Set the overall question status
        return setQuestionOK(complete);
    }

    private String getValue(Response r) {
        return (r == null) ? "" :
            ((String) r.getValue(0));
    }

    // Encodes text for use inside a double-quoted HTML attribute value
    private static String escapeAttribute(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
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

    /* (non-Javadoc)
     * @see gateway.question.Question#grade(gateway.response.Response, gateway.question.Version)
     */
    @Override
    public double grade(Response r, Version v) {
        try {
            String answer = randomizeNumeric(this.answer, v);
            return theGrader.grade(answer, getValue(r));
        } catch (RandomizationException e) {
            return 0.0;
        }
    }

    /**
     * Renders the question applet
     * @param prev previous version of the student response
     * @param name the name of the applet on the page
     * @param params extra applet parameters, may be null
     * @return the HTML to render the applet
     */
    String renderQuestionApplet(Response prev, String name, Properties params) {
        return renderApplet(getValue(prev), name, false, params);
    }

    /**
     * Renders the question applet, but sets its state to locked
     * @param params extra applet parameters, may be null
     * @return the HTML to render the applet
     */
    String renderStaticQuestionApplet(Properties params) {
        return renderApplet(getValue(null), "", true, params);
    }

    /**
     * Renders the question applet
     * @param prev previous version of the student response
     * @param name the name of the applet on the page
     * @return the HTML to render the applet
     */
    String renderQuestionApplet(Response prev, String name) {
        return renderQuestionApplet(prev, name, null);
    }

    String renderFeedbackApplet(Response studentResp) {
        return renderApplet(getValue(studentResp), "", true, null);
    }

    String renderFeedbackApplet(Version v) {
        try {
            String answer = randomizeNumeric(this.answer, v);
            return renderApplet(theGrader.generateResponseMatchingAnswer(answer), "", true, null);
        } catch (RandomizationException e) {
            return reportRandomizationError(
                    MessageUtils.getMessage("AbstractAppletQuestion.Comment"), answer, e);
        }
    }

    private String renderApplet(String response, String name, boolean locked, Properties params) {
        if (usePlugin) {
            return renderPluginTag(response, name, locked, params);
        } else {
            return renderAppletTag(response, name, locked);
        }
    }

    private String renderPluginTag(String response, String id, boolean locked, Properties params) {
        String userAgent = (params == null) ? "" : params.getProperty("USER-AGENT", "");
        boolean useObjectTag = (userAgent.indexOf("MSIE") > -1) &&
                               (userAgent.indexOf("Windows") > -1);

        StringBuffer sb = new StringBuffer();

        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".type\" value=\"list\">\n");
        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" value=\"1\">\n");
        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".0\">\n");

        if (useObjectTag) {
            sb.append("<object\n");
            sb.append("  classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"\n");
            sb.append("  codebase=\"http://java.sun.com/products/plugin/autodl/jinstall-1_4-windows-i586.cab#Version=1,4,1,0\"\n");
            sb.append("  width=\"").append(width).append("\"\n");
            sb.append("  height=\"").append(height).append("\"\n");
            sb.append("  name=\"ans.").append(id).append(".0.sro\">\n");

            sb.append("    <param name=\"code\" value=\"");
            sb.append(applet);
            sb.append("\">\n");

            sb.append("    <param name=\"type\" value=\"application/x-java-applet;version=1.4.1\">\n");
            sb.append("    <param name=\"scriptable\" value=\"true\">\n");

            if (archive != null) {
                sb.append("    <param name=\"archive\" value=\"");
                sb.append(archive);
                sb.append("\">\n");
            }

            if (codebase != null) {
                sb.append("    <param name=\"codebase\" value=\"");
                sb.append(codebase);
                sb.append("\">\n");
            }

            sb.append("    <param name=\"response\" value=\"");
            sb.append(escapeAttribute(response));
            sb.append("\">\n");
            sb.append("    <param name=\"locked\" value=\"");
            sb.append(locked);
            sb.append("\">\n");

            for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
                String pname = (String) e.nextElement();
                String value = parameters.getProperty(pname);

                sb.append("    <param name=\"");
                sb.append(pname);
                sb.append("\" value=\"");
                sb.append(value);
                sb.append("\">\n");
            }
            if (params!=null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
            	String pname = (String) e.nextElement();
            	String value =params.getProperty(pname);
            	
            	sb.append("    <param name=\"");
            	sb.append(pname);
            	sb.append("\" value=\"");
            	sb.append(escapeAttribute(value));
            	sb.append("\">\n");
            	}}
            sb.append("</object>\n\n");

        } else {

            // Use the Plugin <EMBED> tag instead of the <OBJECT> tag.

            sb.append("<embed\n");
            sb.append("  type=\"application/x-java-applet;version=1.3\"\n");

            sb.append("  width=\"").append(width).append("\"\n");
            sb.append("  height=\"").append(height).append("\"\n");

            sb.append("  code=\"").append(applet).append("\"\n");

            if (archive != null) {
                sb.append("  archive=\"\"\n");

                String urlFetch = "Plugin";

                sb.append("  cache_option=\"").append(urlFetch).append("\"\n");

                sb.append("  cache_archive=\"").append(archive).append("\"\n");
            }

            sb.append("  pluginspage=\"http://java.sun.com/products/plugin/1.3/plugin-install.html\"\n");

            sb.append("  mayscript=\"true\"\n");

            if (codebase != null) {
                sb.append("  codebase=\"").append(codebase).append("\"\n");
            }

            sb.append("  name=\"ans.").append(id).append(".0.sro\"\n");
            sb.append("  response=\"").append(escapeAttribute(response)).append("\"\n");
            sb.append("  locked=\"").append(locked).append("\"\n");

            sb.append("  embedTagFlag=\"true\"\n");

            for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
                String pname = (String) e.nextElement();
                String value = parameters.getProperty(pname);

                sb.append("  ");
                sb.append(pname);
                sb.append("=\"");
                sb.append(value).append("\"\n");
            }

            if (params!=null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
            	String pname = (String) e.nextElement();
            	String value =params.getProperty(pname);
            	
            	sb.append("  ");
                sb.append(pname);
                sb.append("=\"");
                sb.append(escapeAttribute(value)).append("\"\n");
            	}}
            
            sb.append(">\n");
            sb.append("</embed>\n");
        }

        return sb.toString();
    }

    private String renderAppletTag(String response, String id, boolean locked) {
        StringBuffer sb = new StringBuffer();

        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".type\" value=\"list\">\n");
        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".length\" value=\"1\">\n");
        sb.append("<input type=\"hidden\" name=\"ans.").append(id).append(".0\">\n");

        sb.append("\n<applet mayscript code=\"").append(applet).append("\"");
        if (codebase != null) {
            sb.append(" codebase=\"").append(codebase).append("\"");
        }
        sb.append(" width=\"");
        sb.append(width);
        sb.append("\" height=\"");
        sb.append(height);
        if (archive != null) {
            sb.append("\" archive=\"");
            sb.append(archive);
        }
        sb.append("\" name=\"ans.").append(id).append(".0.sro\">\n");

        sb.append(" <param name=\"response\" value=\"").append(escapeAttribute(response)).append("\">\n");
        sb.append(" <param name=\"locked\" value=\"").append(locked ? "true" : "false").append("\">\n");

        for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
            String pname = (String) e.nextElement();
            String value = parameters.getProperty(pname);

            sb.append(" <param name=\"").append(pname).append("\" value=\"").append(value).append("\">\n");
        }

        sb.append("</applet>\n\n");

        return sb.toString();
    }
}
