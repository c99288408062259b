/*
 * Expands HTML templates: manage reads a file or reader one character at a time, copying plain
 * text into an output buffer while collecting the text between "<!--" and "-->" for
 * parseInstructions, which runs commands such as if/elif/else/fi, print, include and hidden.
 * Request variables live in cgi, and hide moves them into the hidden map, which the "hidden"
 * command later writes out as hidden input fields together with the queued popup alerts. MathML
 * and applet blocks are buffered separately and replaced by rendered output when their closing tag
 * arrives. The printStreamOn flag and the condition state (cstate, cstack) are instance fields
 * shared by nested manage calls, so an included file or an expanded print value sees, and can
 * change, the conditional state of the template that contains it.
 */
package server.cgi;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.qbeditor.mathml.MathRenderer;
import com.tallezo.velrenor.session.SessionManager;
import com.tallezo.velrenor.utilities.web.UTF8Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import mml.GraphicRenderer;
import mml.MathMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.Server;

public class CGI {

    /**
     * Used only by debug(Object), to return early when debug logging is off.
     */
    protected static Log log = LogFactory.getLog(CGI.class);

    /**
     * Holds the request variables; a value is either a String or, for a name given more than once,
     * a Vector of Strings, and it also gives access to the servlet request and response.
     */
    public CGIProperties cgi;

    protected StringBuffer html_out = new StringBuffer();

    /**
     * Messages queued by popup(); the "hidden" command pops them, so the last message queued is
     * the first alert emitted.
     */
    Stack<String> popupStack = new Stack<String>();

    /**
     * Fetched lazily by renderMathMl and dropped at the end of every manage(BufferedReader) pass,
     * so the next pass fetches the instance again.
     */
    private GraphicRenderer mathRenderer;

    /**
     * Maps the key given to the "includefrom" command to the file whose expanded output is
     * inserted.
     */
    private Hashtable<String, File> includeFromTable = new Hashtable<String, File>();

    /**
     * While false, template text is not copied and only the if/elif/else/fi/on/off commands are
     * still acted on; those commands are the only ones that change it.
     */
    private boolean printStreamOn = true;

    /**
     * Toggled together with replaceApplets by the "mathmlon" and "mathmloff" commands.
     */
    private boolean renderMathML = true;

    private boolean replaceApplets = true;

    /**
     * Hidden variables by name; a single value is stored as a one-element array, so
     * getHiddenProperty can tell single values from lists.
     */
    private HashMap<String, String[]> hidden = new HashMap<String, String[]>();

    /**
     * This is the current ConditionState for the file being processed. On each
     * nested "if" token the previous cstate is pushed into cstack and the new
     * state is assigned to cstate.
     */
    private ConditionState cstate;

    /**
     * Holds the ConditionState of each enclosing "if" while a nested one is active; it is a raw
     * Stack, so pops are cast back to ConditionState.
     */
    private Stack cstack = new Stack();

    /**
     * The characters of the last name handed out by getUniqueVarName().
     */
    private static char[] uniqueVarNameArr = new char[3];

    /**
     * Most methods dereference cgi, so it must be assigned before the object is used.
     */
    CGI() {
    }

    /**
     * Builds an HTML table of every cgi variable; a Vector value gets one row per element, so a
     * name sent twice appears in two rows, and both names and values are HTML-escaped.
     */
    public StringBuffer debug() {
        StringBuffer sb = new StringBuffer();

        String variable, value;
        Enumeration e = cgi.keys(), values;

        sb.append("<p><hr><p><center>");
        sb.append("<table border=\"2\" cellpadding=\"3\">\n");
        sb.append("<tr align=\"center\"><th>Variable</th><th>Value</th></tr>");

        while (e.hasMoreElements()) {
            variable = (String) e.nextElement();
            Object val = cgi.get(variable);

            if (val instanceof Vector) {
                values = ((Vector<String>) val).elements();
                while (values.hasMoreElements()) {
                    value = (String) values.nextElement();
                    sb.append("<tr align=\"center\"><td>" + escapeHTML(variable)
                        + "</td><td>" + escapeHTML(String.valueOf(value)) + "</td></tr>\n");
                }
            }
            else {
                sb.append("<tr align=\"center\"><td>" + escapeHTML(variable) + "</td><td>"
                    + escapeHTML(String.valueOf(val)) + "</td></tr>\n");
            }
        }

        sb.append("</table>\n");
        sb.append("</center><p><hr><p>");
        return sb;
    }

    /**
     * Takes the caller's location from a fresh stack trace: the first "at " belongs to this
     * method's own frame, so the second search finds the caller's frame and the +3 skips "at ".
     * For a trace ending "at CGI.debug(...)\n\tat Foo.bar(Foo.java:12)\n" the line printed starts
     * "Foo.bar(Foo.java:12)>> ".
     */
    public static void debug(Object obj) {
        if(!log.isDebugEnabled()) {
            return;
        }
        StringWriter strw = new StringWriter();
        new Throwable().printStackTrace(new PrintWriter(strw));

        String message = strw.toString();
        int i = message.indexOf("at ");
        i = message.indexOf("at ", i + 1) + 3;
        int j = message.indexOf("\n", i);
        Server.debug.println(message.substring(i, j) + ">> " + obj.toString());
    }

    /**
     * Writes the exception's stack trace, wrapped in a pre element, to the response; if the writer
     * cannot be obtained, that failure's trace goes to standard error instead.
     */
    public void errorMessage(Exception e) {
        try {
            PrintWriter out = cgi.getResponse().getWriter();

            out.print("<pre>");
            e.printStackTrace(out);
            out.println("</pre>");
        } catch (IOException iox) {
            iox.printStackTrace();
        }
    }

    /**
     * Gets a name/value String pair representing hidden information in
     * appropriate format for appending to the end of a query String that is
     * going to be passed to a new session.
     *
     * @return String It is of the form "name1=value1&name2=value2&..."
     */
    public String getHiddenDataAsQueryString() {
        // Each value is written as "name=value&", so a non-empty result ends with '&'; for {a: [1,
        // 2]} the result is "a=1&a=2&". Entries follow HashMap order, and a null value gives
        // "name=" because urlEscape maps null to "".
        StringBuffer query = new StringBuffer();
        for (Map.Entry<String, String[]> entry : hidden.entrySet()) {
            for (String s : entry.getValue()) {
                query.append(urlEscape(entry.getKey()));
                query.append('=');
                query.append(urlEscape(s));
                query.append('&');
            }
        }
        return query.toString();
    }

    /**
     * Retrieve the hidden property for a single value hidden variable.
     *
     * @param name The desired hidden variable name.
     * @return The hidden property, or null if the property does not exist.
     */
    public String getHiddenProperty(String name) {
        String[] vals = hidden.get(name);
        // A name holding several values yields null, the same as a name that was never hidden.
        if (vals != null && vals.length == 1) {
            return vals[0];
        }
        return null;
    }

    public Map<String, String[]> getHiddenMap() {
        // A read-only view, not a copy, so later hide and unhide calls show through it.
        return Collections.unmodifiableMap(hidden);
    }

    /**
     * Removes variable with name = variable from cgi properties and puts
     * it in the hidden properties. It will be written out later by the
     * "hidden" instruction.
     */
    public void hide(String variable) {
        // cgi.remove returns the removed value; when the name is absent, null is hidden as a
        // one-element array, which doHide skips but the query string writes as "name=".
        hideObject(variable, cgi.remove(variable));
    }

    public void hide(String variable, boolean remove) {
        if (remove) {
            hideObject(variable, cgi.remove(variable));
        } else {
            // Copies the value into hidden while leaving it visible in cgi as well.
            hideObject(variable, cgi.get(variable));
        }
    }

    private void hideObject(String variable, Object val) {
        // A Vector becomes a String[] through toArray; any other value is cast to String, so a
        // non-String value raises ClassCastException.
        if (val instanceof Vector) {
            hideIt(variable, ((Vector<?>) val).toArray(new String[0]));
        } else {
            hideIt(variable, (String) val);
        }
    }

    /**
     * Removes variable with name = variable from the hidden properties.
     * It will no longer be written out.
     */
    public void unhide(String variable) {
        hidden.remove(variable);
    }

    public void hide(String variable, String value) {
        // Defaults to removing the cgi entry, so the hidden value replaces the request value
        // rather than duplicating it.
        hide(variable, value, true);
    }

    public void hide(String variable, String value, boolean remove) {
        hideIt(variable, value);
        if (remove) {
            cgi.remove(variable);
        }
    }

    public void hide(String variable, String[] values) {
        // Leaves cgi untouched and stores the caller's array itself, so later changes to that
        // array alter the hidden output.
        hideIt(variable, values);
    }

    private void hideIt(String variable, String value) {
        hidden.put(variable, new String[] { value });
    }

    private void hideIt(String variable, String[] values) {
        hidden.put(variable, values);
    }

    public void hide(String[] variables) {
        int i = 0;
        // Each name is hidden with removal from cgi, in array order.
        while (i < variables.length) {
            hide(variables[i++]);
        }
    }

    /**
     * Assigns a File to a Hashtable key. It can then be included using the
     * CGI.include command as follows: "<!-- includefrom key_name -->".
     */
    public void includeFromKey(String key, File f) {
        includeFromTable.put(key, f);
    }

    // This reads in variable, value pairs and puts them in a Map.
    public static Map<String, String> load(Reader r) throws IOException {
        // pair[0] is the name and pair[1] the value; when a name repeats, the last pair read wins.
        Map<String, String> h = new HashMap<String, String>();
        String[] pair;
        CGIReader fr = new CGIReader(r);

        while ((pair = fr.readPair()) != null) {
            h.put(pair[0], pair[1]);
        }

        fr.close();
        return h;
    }

    /**
     * Produces a script block calling alert; CR, LF and double quotes are backslash-escaped so the
     * message stays one JavaScript string literal, for example the message He said "hi" followed
     * by a newline becomes alert("He said \"hi\"\n").
     */
    private StringBuffer makePopup(String messg) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < messg.length(); i++) {
            char c = messg.charAt(i);
            switch (c) {
            case '\r':
                sb.append("\\r");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '"':
                sb.append( '\\' );
                sb.append( c );
                break;
            default:
                sb.append(c);
                break;
            }
        }

        StringBuffer popup = new StringBuffer("\n<script language=JavaScript>\n<!--\n\n");
        popup.append("\talert(\"").append(sb).append("\");\n");
        popup.append("\n//-->\n</script>\n");

        return popup;
    }

    /**
     * Counts like an odometer whose lowest digit is the first character: the initial three NUL
     * characters all reset to 'a', so the first call returns "aaa", the next "baa", and after
     * "zaa" comes "aba". After "zzz" every position resets and "aaa" comes back, so names repeat
     * every 26*26*26 = 17576 calls; synchronization guards the shared static array.
     */
    public static synchronized String getUniqueVarName() {
        for (int i = 0; i < uniqueVarNameArr.length; i++) {
            char c = uniqueVarNameArr[i];
            if (c >= 'a' && c < 'z') {
                uniqueVarNameArr[i]++;
                break;
            }
            uniqueVarNameArr[i] = 'a';
        }

        return new String(uniqueVarNameArr);
    }

    /*
     * This method takes all the client set variables and values and
     * returns a query String of all such variables and values. All this
     * information is escaped and separated by a '&'.
     */
    public String storeEnvironmentAsQueryString() {
        // Unlike getHiddenDataAsQueryString, '&' is placed only between entries and between the
        // values of one Vector, so {a: "1", b: [x, y]} gives "a=1&b=x&b=y" with no trailing '&',
        // ordered by cgi's key enumeration.
        Object value;
        Enumeration e, f;
        StringBuffer query = new StringBuffer();
        String varName;

        e = cgi.keys();
        while (e.hasMoreElements()) {
            varName = (String) e.nextElement();
            value = cgi.get( varName );

            if (value instanceof String) {
                String string = (String) value;
                query.append( urlEscape( varName ) );
                query.append( '=' );
                query.append( urlEscape( string ) );
            }
            else if (value instanceof Vector) {
                Vector list = (Vector) value;

                f = list.elements();
                while (f.hasMoreElements()) {
                    query.append( urlEscape( varName ) );
                    query.append( '=' );
                    query.append( urlEscape( (String) f.nextElement() ) );

                    // Separate all name/value entries by '&'
                    // unless at end of query String.
                    if (f.hasMoreElements()) {
                        query.append( '&' );
                    }
                }
            }
            else {
                query.append( urlEscape( varName ) );
                query.append( '=' );
                // Any value that is neither a String nor a Vector is written through its
                // toString().
                query.append( urlEscape(value.toString()) );
            }

            // Separate all name/value entries by '&'
            // unless at end of query String.
            if (e.hasMoreElements()) {
                query.append( '&' );
            }
        }

        return query.toString();
    }

    /*
     * This method reads an HTML file and interprets the Java commands between
     * "<!--" & "-->" pairs. Main input is "File f".
     */
    public StringBuffer manage(File f) {
        BufferedReader in = null;
        // This local buffer shadows the field of the same name, so every call returns its own new
        // buffer.
        StringBuffer html_out = new StringBuffer();
        try {
            in = new BufferedReader(new FileReader(f));
            this.manage(in, html_out);
        } catch (IOException e) {
            // A read failure does not propagate: the output produced so far is returned with an
            // error heading, the file path and the exception message appended.
            html_out.append("<h1>Error</h1>");
            html_out.append(MessageUtils.getMessage("Server.CGI.ErrorHandlingFile"));
            html_out.append(f.getPath());
            html_out.append("<br>");
            html_out.append(e.getMessage());
            html_out.append("</body>");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return html_out;
    }

    /**
     * This method reads an HTML file and interprets the Java commands between
     * "<!--" and "-->" pairs. Main input is "BufferedReader in". This
     * method fills the StringBuffer with HTML.
     *
     * @throws IOException if any I/O error occurs or a malformed expression is read.
     */
    private void manage(BufferedReader in, StringBuffer html_out) throws IOException {
        // lineno counts the lines of this reader only and is used solely in the error message;
        // each nested manage call keeps its own count.
        int c, lineno = 1;
        boolean inOutputMode = true;
        StringBuffer instructions = new StringBuffer();
        StringBuffer mathbuffer      = new StringBuffer();
        StringBuffer appletbuffer    = new StringBuffer();
        // Output goes to whichever buffer is active: html_out normally, or mathbuffer or
        // appletbuffer between their opening and closing tags.
        StringBuffer activeBuffer    = html_out;
        char[]       buff            = new char[8];

        try {
            while ((c = in.read()) != -1) {
                if (inOutputMode) {
                    switch (c) {
                    case '<':
                        // The '<' has already been consumed, so up to 8 following characters are
                        // peeked and then rewound; numRead is smaller near the end of input, or -1
                        // at its end, and startsWith then fails.
                        in.mark(8);
                        int numRead = in.read(buff, 0, 8);
                        in.reset();
                        if (startsWith(buff, "!--", numRead)) {
                            // Skips "!--"; characters are collected into instructions until "-->"
                            // is seen.
                            in.skip(3);
                            inOutputMode = false;
                            instructions.setLength(0);
                        } else if (startsWith(buff, "math>", numRead)) {
                            activeBuffer = mathbuffer;
                            mathbuffer.setLength(0);
                            if (printStreamOn) {
                                mathbuffer.append("<math>");
                            }
                            // Skips "math>"; for "math " the attributes that follow are copied
                            // into mathbuffer as ordinary characters until the closing '>'.
                            in.skip(5);
                        } else if (startsWith(buff, "math ", numRead)) {
                            activeBuffer = mathbuffer;
                            mathbuffer.setLength(0);
                            if (printStreamOn) {
                                mathbuffer.append("<math ");
                            }
                            in.skip(5);
                        } else if (startsWith(buff, "/math>", numRead)) {
                            // Output switches back to html_out before the finished block is
                            // rendered into it.
                            activeBuffer = html_out;
                            if (printStreamOn) {
                                mathbuffer.append("</math>");
                            }
                            in.skip(6);
                            if (printStreamOn) {
                                // The MathML is emitted raw when rendering is off, filtered by
                                // MathMLUtil when the system configuration flag is on, and
                                // otherwise replaced by renderMathMl's output.
                                if (!renderMathML) {
                                    html_out.append(mathbuffer.toString());
                                } else {
                                    if(VelreNorSystemConfiguration.isENABLE_MATHJAX()) {
                                        html_out.append(MathMLUtil.filterMathMl(mathbuffer.toString()));
                                    } else {
                                        html_out.append(renderMathMl(mathbuffer.toString()));
                                    }
                                }
                            }
                        } else if (startsWithIgnoreCase(buff, "applet", numRead)) {
                            activeBuffer = appletbuffer;
                            appletbuffer.setLength(0);
                            if (printStreamOn) {
                                appletbuffer.append("<applet");
                            }
                            in.skip(6);
                        } else if (startsWithIgnoreCase(buff, "/applet>", numRead)) {
                            activeBuffer = html_out;
                            if (printStreamOn) {
                                appletbuffer.append("</applet>");
                            }
                            in.skip(8);
                            if (printStreamOn) {
                                if (!replaceApplets) {
                                    // Line breaks are stripped from the applet markup before it is
                                    // emitted, with or without replacement.
                                    html_out.append(appletbuffer.toString().replace("\r", "").replace("\n", ""));
                                } else {
                                    html_out.append(replaceApplets(appletbuffer.toString().replace("\r", "").replace("\n", "")));
                                }
                            }
                        } else {
                            if (printStreamOn) {
                                activeBuffer.append((char) c);
                            }
                        }
                        break;
                    case '\n':
                        lineno++;
                        if (printStreamOn) {
                            activeBuffer.append((char) c);
                        }
                        break;
                    case '\r':
                        lineno++;
                        if (printStreamOn) {
                            activeBuffer.append((char) c);
                        }
                        // A CR followed by LF counts as one line; the LF is consumed here and
                        // appended so that both characters are kept.
                        in.mark(1);
                        if (in.read() != '\n') {
                            in.reset();
                        } else {
                            if (printStreamOn) {
                                activeBuffer.append('\n');
                            }
                        }
                        break;
                    default:
                        if (printStreamOn) {
                            activeBuffer.append((char) c);
                        }
                        break;
                    }
                } else {
                    // Exactly two characters are read after a '-', because the non-short-circuit
                    // '&' evaluates both sides; on a mismatch, reset returns to just after the
                    // first '-', so "a-b" keeps the 'b' for scanning.
                    if (c == '-') {
                        in.mark(2);
                        c = in.read();
                        if ((c == '-') & (in.read() == '>')) {
                            inOutputMode = true;
                            // The commands write into activeBuffer, so an instruction inside a
                            // math or applet block adds to that block rather than to html_out.
                            parseInstructions(instructions.toString(), activeBuffer);
                        } else {
                            instructions.append('-');
                            in.reset();
                        }
                    } else {
                        instructions.append((char) c);
                    }
                }
            }

            // Release the math renderer
            if (mathRenderer != null) {
                // Nested manage calls made by print, escape and include also reach this line, so
                // the renderer is dropped after an inner pass as well.
                mathRenderer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a malformed command reported by the tokenizer, is rethrown
            // as an IOException whose message names the current line number followed by the
            // original message.
            throw new IOException(MessageUtils.getMessage("Server.CGI.ErrorInLine", new Object[]{lineno}) + e.getMessage());
        }
    }

    private String replaceApplets(String input) {

        return MathRenderer.replaceLabelledImageApplets(input);
    }

    /**
     * Compares the first n characters exactly; it returns false when fewer than n characters were
     * read, which includes numRead of -1 at end of input.
     */
    private static boolean startsWith(char[] buff, String startSegment, int len) {
        int n = startSegment.length();
        if (n > len) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (buff[i] != startSegment.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the first segment-length characters of buff case-insensitively without consulting
     * len; any exception, such as a segment longer than buff, yields false.
     */
    private static boolean startsWithIgnoreCase(char[] buff, String startSegment, int len) {
        try {
            return String.valueOf(buff, 0, startSegment.length()).equalsIgnoreCase(startSegment);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This method calls the mml GraphicRenderer on a String of MathML and
     * returns the HTML that displays it.
     */
    private String renderMathMl(String s) {
        // The renderer is obtained on first use; any Throwable, including errors raised while
        // loading it, produces placeholder markup instead of failing the page.
        if (mathRenderer == null) {
            try {
                mathRenderer = GraphicRenderer.getInstance();
            } catch (Throwable t) {
                return "<img src=\"modules/mml/images/brokenMML.gif\">&nbsp;[Broken math renderer]";
            }
        }

        try {
            return mathRenderer.render(s);
        } catch (Exception e) {
            // A failure to render one expression only replaces that expression, with a different
            // label from a missing renderer.
            return "<img src=\"modules/mml/images/brokenMML.gif\">&nbsp;[Broken math tag]";
        }
    }

    // This method parses the command line stored in instructions and
    // calls the appropriate method with the appropriate arguments.
    private void parseInstructions(String instructions, StringBuffer html_out) throws IOException {

        Reader in = new StringReader(instructions);
        // The tokenizer reads from the same StringReader that the comment case below drains
        // directly.
        CGIStreamTokenizer t = new CGIStreamTokenizer(in, this);

        // -1 is end of input
        while (t.nextToken() != -1) {
            String s = t.sval;

            // '%' marks a plain comment, -3 a command word
            if ((t.ttype == 37) && printStreamOn) {
                html_out.append("<!--");
                int c;
                while ((c = in.read()) != -1) {
                    html_out.append((char) c);
                }
                html_out.append("-->");
                break;
            } else if (t.ttype == -3) {

                if (s.equals("if")) {
                    boolean value = t.conditionValue();

                    // Add or hide things depending on the value.
                    if (this.cstate == null) {
                        // The outermost "if" starts a fresh state; a nested one saves the current
                        // state on cstack and builds a child from it, so inner blocks can take the
                        // enclosing block's state into account.
                        this.cstate = new ConditionState(this);
                    } else {
                        cstack.push(cstate);
                        this.cstate = new ConditionState(this, cstate);
                    }
                    this.cstate.setIfState(value);
                    // Conditional commands are handled even while printing is off, which keeps
                    // nested if/fi pairs balanced inside a suppressed branch.
                    this.printStreamOn = this.cstate.getState();
                } else if (s.equals("elif")) {
                    boolean value = t.conditionValue();

                    // cstate is null here after "on" or "off" has cleared it; the enclosing state
                    // is then taken back from cstack, and with an empty stack the elif is an
                    // error.
                    if (this.cstate == null) {
                        if (this.cstack.isEmpty()) {
                            throw new IOException(MessageUtils.getMessage("Server.CGI.Error.CalledElifWithoutIf"));
                        }
                        this.cstate = (ConditionState) cstack.pop();
                    }

                    this.cstate.setElifState(value);
                    this.printStreamOn = this.cstate.getState();
                } else if (s.equals("else")) {
                    if (this.cstate == null) {
                        if (this.cstack.isEmpty()) {
                            throw new IOException(MessageUtils.getMessage("Server.CGI.Error.CalledElseWithoutIf"));
                        }
                        this.cstate = (ConditionState) cstack.pop();
                    }

                    this.cstate.setElseState();
                    this.printStreamOn = this.cstate.getState();
                } else if (s.equals("fi")) {
                    if (this.cstate == null)
                        throw new IOException(MessageUtils.getMessage("Server.CGI.Error.CalledFiWithoutIf"));
                    this.cstate.setFiState();
                    this.printStreamOn = this.cstate.getState();

                    // Closing a block restores the enclosing state, or clears cstate when the
                    // outermost block ends.
                    if (this.cstack.isEmpty()) {
                        this.cstate = null;
                    } else {
                        this.cstate = (ConditionState) cstack.pop();
                    }
                } else if (s.equals("on")) {
                    // Printing is switched on only when no condition is active or the current
                    // branch is printing, and the current condition is dropped while cstack is
                    // kept.
                    if ((this.cstate == null) || (this.cstate.getState())) {
                        this.printStreamOn = true;
                    }
                    this.cstate = null;
                } else if (s.equals("off")) {
                    if ((this.cstate == null) || (this.cstate.getState()))
                        this.printStreamOn = false;
                    this.cstate = null;
                } else if (this.printStreamOn) {
                    if (s.equals("print")) {
                        String key = t.getArg();
                        // The value comes from cgi, falling back to a single-valued hidden
                        // property and then to "".
                        String deflt = getHiddenProperty(key) != null ? getHiddenProperty(key) : "";
                        String value = cgi.getProperty(key, deflt);
                        // A value equal to the request parameter of the same name is shown as
                        // escaped text; for ?name=<b> the output is "&lt;b&gt;". Any other value
                        // is expanded through manage, so it may hold template commands.
                        if (isRequestValue(key, value)) {
                            html_out.append(escapeHTML(value));
                        } else {
                            this.manage(new LineNumberReader(new StringReader(value)), html_out);
                        }
                    } else if (s.equals("printmessagejsp")) {
                        // The argument is the message key followed by
                        // comma-separated names of the values to fill in.
                        String[] params = t.getArg().split(",");
                        // For the argument "Msg.Hello, user" the trimmed parts are "Msg.Hello",
                        // the message key, and "user", the name of a variable whose value fills
                        // the first placeholder.
                        trim( params );
                        String keyName = params[0];

                        String keyValue = new String();

                        int numAttributes = params.length - 1;

                        if (numAttributes != 0) {
                            // Have some attributes.

                            String[] attributeNames = new String[numAttributes];
                            System.arraycopy( params, 1, attributeNames, 0, numAttributes );

                            // Have attribute names. Need to convert.
                            String[] attributeValues = new String[numAttributes];
                            attributeValues = getAttributes( attributeNames );

                            // Fix up attribute values by being sure internal quotes are escaped.
                            for ( int i = 0; i < attributeValues.length; i++ ) {
                                // Request values are HTML-escaped first, and then every value has
                                // its double quotes backslash-escaped.
                                if (isRequestValue(attributeNames[i], attributeValues[i])) {
                                    attributeValues[i] = escapeHTML(attributeValues[i]);
                                }
                                attributeValues[i] = attributeValues[i].replaceAll( "\"", "\\\\\"" );
                            }

                            keyValue = MessageUtils.getMessage(keyName, attributeValues);
                        } else {
                            // Have no attributes.

                            keyValue = MessageUtils.getMessage(keyName);
                        }

                        // Just append
                        html_out.append(keyValue);
                    } else if (s.equals("escape")) {
                        // The named property is URL-escaped, with "" when it is absent, and the
                        // result is passed through manage like a print value.
                        this.manage(
                                new LineNumberReader(new StringReader(urlEscape(cgi.getProperty(t.getArg(), "")))),
                                html_out);
                    } else if (s.equals("include")) {
                        // Inserts the expanded output of the named file, including manage's error
                        // markup when the file cannot be read.
                        html_out.append(this.manage(new File(t.getArg())));
                    } else if (s.equals("includefrom")) {
                        // The key must have been registered with includeFromKey; the mapped file
                        // is expanded like an include.
                        File f = includeFromTable.get(t.getArg());
                        html_out.append(this.manage(f));
                    } else if (s.equals("mathmlon")) {
                        renderMathML  = true;
                        replaceApplets = true;
                    } else if (s.equals("mathmloff")) {
                        renderMathML  = false;
                        replaceApplets = false;
                    } else if (s.equals("hidden")) {
                        if (this.hidden.size() > 0) {
                            // Writes every hidden variable as an input field, then empties
                            // popupStack into alert scripts, newest message first.
                            this.doHide(this.hidden, html_out);
                        }

                        // Also handle popups...
                        while (!popupStack.empty()) {
                            html_out.append(this.makePopup(popupStack.pop()));
                        }
                    } else {
                        t.error();
                    }
                }
            }
        }
    }

    /*
     * This method actually writes the hidden properties to the file as hidden.
     */

    private void doHide(Map<String, String[]> hidden, StringBuffer sb) {
        // Skips null values; for {q: ["a\"b"]} the output is <input type="hidden" name="q"
        // value="a&quot;b">.
        for (Map.Entry<String, String[]> entry : hidden.entrySet()) {
            for (String s : entry.getValue()) {
                if (s != null) {
                    sb.append("<input type=\"hidden\" name=\"");
                    sb.append(escapeHTML(String.valueOf(entry.getKey())));
                    sb.append("\" value=\"");
                    sb.append(escapeHTML(s));
                    sb.append("\">");
                }
            }
        }
    }

    /*
     * This method adds a message to the popup stack.
     */

    public void popup(String messg) {
        this.popupStack.push(messg);
    }

    public static String quoteEscape(String s) {
        // A plain quote in the pattern and replacement makes the regular expression here a literal
        // replacement.
        return s.replaceAll("\"", "&quot;");
    }

    public static String singleQuoteEscape(String s) {
        StringBuffer sb = new StringBuffer();
        // Returns s itself when it holds no apostrophe; otherwise each one is backslash-escaped,
        // so "it's" becomes "it\'s".
        if (s.indexOf("'") != -1) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (c == '\'') {
                    sb.append("\\'");
                } else {
                    sb.append(c);
                }
            }

            return sb.toString();
        }

        return s;
    }

    /**
     * A value as the request sent it is shown as text; the values that the modules put may hold
     * markup and instructions.
     */
    private boolean isRequestValue(String key, String value) {
        // False when there is no request, or when the value differs from the parameter sent, as
        // after a module changed it; such a value is treated as markup.
        return cgi.getRequest() != null && value.equals(cgi.getRequest().getParameter(key));
    }

    public static String unescapeHTML(String text) {
        String html = "";
        html = text.replace("&lt;", "<");
        html = html.replace("&gt;", ">");
        html = html.replace("&quot;", "\"");
        // "&amp;" is replaced last so that its output is not decoded again: "&amp;lt;" becomes
        // "&lt;", not "<".
        html = html.replace("&amp;", "&");
        return html;
    }

    public static String escapeHTML(String text) {
        String html = "";
        // '&' is replaced first so that the entities added by the later replacements are not
        // escaped again: "a<b" becomes "a&lt;b"; single quotes are left as they are.
        html = text.replace("&", "&amp;");
        html = html.replace("<", "&lt;");
        html = html.replace(">", "&gt;");
        html = html.replace("\"", "&quot;");

        return html;
    }

    /**
     * This function escapes the HTML special characters &, < and > (keeping
     * <br> and <p> tags) and turns line breaks into <br> or <p> tags.
     *
     * @param text text to be reformatted to html text.
     * @return reformatted html text.
     */
    public static String textToHTML(String text) {
        int c;
        // A line break is held pending instead of written: one line break becomes "<br>" only
        // before the next visible character, two in a row become "<p>" and a newline, so "a\nb"
        // gives "a<br>b", "a\n\nb" gives "a<p>\nb", and a trailing single line break is dropped.
        boolean gotNewLine = false;
        StringWriter out = new StringWriter();
        BufferedReader in = new BufferedReader(new StringReader(text));
        char[] buff = new char[3];

        try {
            while ((c = in.read()) != -1) {
                switch (c) {
                case '&':
                    if (gotNewLine) {
                        out.write("<br>");
                    }
                    out.write("&amp;");
                    gotNewLine = false;
                    break;
                case '<':
                    in.mark(3);
                    int numRead = in.read(buff, 0, 3);
                    in.reset();
                    // An existing "<br>" or "<p>" tag is copied as it is and clears any pending
                    // line break, so no extra "<br>" is added before it.
                    if (startsWith(buff, "br>", numRead)) {
                        in.skip(3);
                        out.write("<br>");
                        gotNewLine = false;
                    } else if (startsWith(buff, "p>", numRead)) {
                        in.skip(2);
                        out.write("<p>");
                        gotNewLine = false;
                    } else {
                        if (gotNewLine) {
                            out.write("<br>");
                        }
                        out.write("&lt;");
                        gotNewLine = false;
                    }
                    break;
                case '>':
                    if (gotNewLine) {
                        out.write("<br>");
                    }
                    out.write("&gt;");
                    gotNewLine = false;
                    break;
                case '\n':
                    if (gotNewLine) {
                        out.write("<p>\n");
                        gotNewLine = false;
                    } else {
                        gotNewLine = true;
                    }
                    break;
                case '\r':
                    if (gotNewLine) {
                        out.write("<p>\n");
                        gotNewLine = false;
                    } else {
                        gotNewLine = true;
                    }
                    // A CR followed by LF is treated as a single line break.
                    in.mark(1);
                    if (in.read() != '\n') {
                        in.reset();
                    }
                    break;
                default:
                    if (gotNewLine) {
                        out.write("<br>");
                    }
                    out.write(c);
                    gotNewLine = false;
                    break;
                }
            }
        } catch (IOException e) {
            // The error is returned as the text in place of the converted text.
            return "IOException in server.cgi.CGI.textToHTML()";
        }

        return out.toString();
    }

    private String unescape(String s) throws CgiFormatException {
        return UTF8Encoder.unescape(s, true);
    }

    /*
     * URL-escapes s; null gives an empty string.
     */
    public static String urlEscape(String s) {
        if (s == null) {
            return "";
        }
        else {
            return UTF8Encoder.escape(s, false);
        }
    }

    /**
     * Determines if the session has a blackboard context.
     */
    public boolean isBBSession() {
        return SessionManager.isBBSession(cgi.getRequest());
    }

    public boolean isVistaSession() {
        return SessionManager.isVistaSession(cgi.getRequest().getSession( false ));
    }

    public String getVistaGradeType() {
        return SessionManager.getVistaGradeType(cgi.getRequest().getSession( false ));
    }

    /**
     * Trims each element in place; null entries are left as they are.
     */
    public void trim(String[] strings) {
        int length = strings.length;

        for (int i = 0; i < length; i++) {
            if (strings[i] != null) {
                strings[i] = strings[i].trim();
            }
        }
    }

    /**
     * Looks each name up the same way as the print command: the cgi property, then a single-valued
     * hidden property, then "", keeping the order of the names.
     */
    public String[] getAttributes(String[] attrNames) {
        int length = attrNames.length;
        String[] attrVals = new String[length];
        int i = 0;
        String name;

        while (i < length) {
            name = attrNames[i];
            String deflt = getHiddenProperty(name) != null ? getHiddenProperty(name) : "";
            attrVals[i] = cgi.getProperty(name, deflt);
            i++;
        }

        return attrVals;
    }

}
