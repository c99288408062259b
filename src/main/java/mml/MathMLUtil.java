package mml;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLParagraphModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.util.WmiMathTools;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Used to convert MML to text.</p>
 */
public class MathMLUtil
{
    private static final String ONE_LETTER_PATTERN = "ONELETTER";
    
    /**
     * The log object
     */
    protected static final Log log = LogFactory.getLog(MathMLUtil.class);
    
    public static final String DEFAULT_TOOLBAR_DEF             = "EqeDefaultToolbar.xml";
    public static final String BASIC_MATH_QUESTION_TOOLBAR_DEF = "EqeBasicMathQuestionToolbar.xml";
    public static final String MATH_QUESTION_TOOLBAR_DEF       = "EqeMathQuestionToolbar.xml";
    public static final String MAPLE_QUESTION_TOOLBAR_DEF      = "EqeMapleQuestionToolbar.xml";
    public static final String MAPLE_SYNTAX_QUESTION_TOOLBAR_DEF      = "EqeMapleSyntaxQuestionToolbar.xml";
    public static final String CHEM_QUESTION_TOOLBAR_DEF       = "EqeChemQuestionToolbar.xml";

    public static final String CHEM_GREEK_PALETTE_DEF          = "EqeChemGreekPalette.xml";
  
    // Matches a back-quoted Maple operator used in prefix form, e.g. `+`(
    private static final Pattern prefix = Pattern.compile("`[\\+\\*\\-/^]`\\(");

    /** 
     * Matches anything not part of a word.
     */
    private static final Pattern nonAlphaNumeric = Pattern.compile("\\W");
    private static final Pattern mspacedPattern = Pattern.compile("(Typesetting:-mspace\\(.+?\\),*)");
    
    /**
     * <p>Converts MathML to Maple's 1D notation. Prefix notation is <em>not</em> parsed.</p>
     * 
     * @param mml
     * @return the Maple 1D string
     * @throws MMLParsingException
     */
    public static String mmlTo1D(String mml) throws MMLParsingException
    {
        return mmlTo1D(mml, false);
    }

    /**
     * Converts MathML to Maple's 1D notation.
     * @param mml
     * @param filterPrefix whether prefix operator calls are rewritten into infix notation
     * @return the Maple 1D string
     * @throws MMLParsingException
     */
    public static String mmlTo1D(String mml, boolean filterPrefix) throws MMLParsingException
    {
        String typeMK = mmlToTypeMK(mml); // Convert MathML to TypeMK
        String oneD = typeMKTo1D(typeMK); // Convert TypeMK to 1D
        
        if (filterPrefix) {
            try {
                // TODO: Check if parsing for prefix is slow. Do it only if needed.
                oneD = parseForPrefix(oneD);
            } catch (Exception e) {
                log.error(String.format("An error occured parsing the 1D expression '%s' for prefix notation.", oneD));
                oneD = typeMKTo1D(typeMK, false);
            }
        }
        return oneD;
    }

    /**
     * Converts MathML into typeMK
     * @param mml String to be converted
     * @return the converted string in TypeMK
     * @throws MMLParsingException thrown when the input string is malformatted
     */
    private static String mmlToTypeMK(String mml) throws MMLParsingException
    {
        if (!mml.startsWith("<math")) {
            throw new MMLParsingException(MessageUtils.getMessage("MathMLUtil.Error.MathMLOpeningInvalid"));
        }
        String typeMK = "";
        try {
            // Convert MathML to maple syntax typesetting module
            typeMK = WmiMathTools.convertMathMLToTypeMK(mml);
        } catch (Exception e) {
            throw new MMLParsingException(e);
        }
        return typeMK;
    }
    
    /**
     * Converts TypeMK to 1D
     * @param typeMK to be converted
     * @return the converted string in 1D
     * @throws MMLParsingException
     */
    private static String typeMKTo1D(String typeMK) throws MMLParsingException
    {
        return typeMKTo1D(typeMK, true);
    }
    
    /**
     * Converts TypeMK to 1D
     * @param typeMK to be converted
     * @param allowPrefix when false, the parse runs with _EnvInProcOrModule set and only the second operand is returned
     * @return the converted string in 1D
     * @throws MMLParsingException
     */
    private static String typeMKTo1D(String typeMK, boolean allowPrefix) throws MMLParsingException
    {
        String mapleResponse = "";
        // Remove all the mspace calls from the TypeMK string.
        Matcher m = mspacedPattern.matcher(typeMK);
        String TypeMK = m.replaceAll("");

        try {
            // Convert maple syntax into 1D expression
            String toMaple;
            if (allowPrefix) { 
                toMaple = String.format("op(2..-1, Typesetting:-Parse(%s))", TypeMK);
            } else { 
                toMaple = String.format("_EnvInProcOrModule:=true: op(2, Typesetting:-Parse(%s))", TypeMK);
            }
            mapleResponse = new MapleCall().execute(toMaple);
        } catch (IOException e) {
            throw new MMLParsingException(e);
        } catch (MapleSyntaxException e) {
            throw new MMLParsingException(e);
        }
        return mapleResponse;
    }

    /**
     * Wraps the expression in parentheses if it contains any non-word character.
     * @param expr
     * @return the expression, parenthesized if needed
     */
    private static String addParenthesis(String expr)
    {
        Matcher m = nonAlphaNumeric.matcher(expr);
        if (m.find()) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            sb.append(expr);
            sb.append(")");
            return sb.toString();
        }

        return expr;
    }

    /**
     * Parses Maple 1D text for prefix notation. If it finds prefix, it changes it to 1D notation.
     * TODO: Profile this. More specifically looks if the code runs fast when dealing with more complicated expressions
     * 
     * @param expr the string in the 1D to be parsed
     * @return the parsed 1D maple string if there is prefix notation, otherwise return the same string (TODO: Should
     * it return the same string? We probably don't need to do a string compare afterwards)
     * @throws Exception If there was an error in parsing the line, the exception is thrown back
     */
    private static String parseForPrefix(String expr) throws Exception
    {
        String tmp = expr;
        Matcher m = prefix.matcher(tmp); // Match the tmp string with the prefix operator pattern
        if (!m.find()) {
            // No prefix found, no need to parse for prefix
            return expr;
        }

        // Starts searching after the prefix operator

        int length = expr.length();
        int clp = 1; // depth of open parentheses
        int clb = 0; // depth of open braces and brackets
        int comma = 0; // position of the top-level argument separator
        
        String q = ""; // the quote character currently open, if any
        
        int i;
        for (i = m.end(); i < length; i++) { // Loops through the entire 1D string from the point the prefix operator ends
            String sub = tmp.substring(i, i + 1); // Current character
            if (q.equals(sub) && !tmp.substring(i - 1, i).equals("\\")) { // Closing an unescaped quote
                q = "";
            }
            else if (q.equals("")) { // If q is empty
                if (sub.equals("\"") || sub.equals("`") || sub.equals("'")) { // Match the sub for either a quotation mark
                    q = sub;
                }
                else if (sub.equals("(")) { // Sub holds an opening parentheses
                    clp++;
                }
                else if (sub.equals(")")) { // Sub holds a closing parentheses.
                    clp--;
                    if (clp == 0){
                        break; // If after, the clp = 0, break out of the for loop
                    }
                }
                else if (sub.equals("{") || sub.equals("[")) { // Sub holds a beginning brace or bracket
                    clb++; // Increment clb
                }
                else if (sub.equals("}") || sub.equals("]")) { // Sub holds an ending brace or bracket
                    clb--; // Decrement clb
                }
                else if (sub.equals(",") && clb == 0 && clp == 1) {
                    // This is a reference to a position to where the next comma is
                    comma = i;
                }
            }
        }
        
        
        // Only rewrite when the closing parenthesis of the prefix call was found (i < length).
        tmp.substring(1,1);
        if (i < length) {
            if (comma > 0) { // If a comma was found in the above for loop
                StringBuffer sb = new StringBuffer();
                sb.append(tmp.substring(0, m.start())); // Everything before the prefix operator
                sb.append("(");
                sb.append(addParenthesis(parseForPrefix(tmp.substring(m.end(), comma)))); // Grabs the substring from after the prefix until the ","
                sb.append(tmp.substring(m.start() + 1, m.start() + 2)); // Add the operator sign to the buffer
                sb.append(addParenthesis(parseForPrefix(tmp.substring(comma + 1, i))));
                sb.append(parseForPrefix(tmp.substring(i, length)));
                return sb.toString();
            }

            if (tmp.substring(m.start() + 1, m.start() + 2).equals("/")) {
                StringBuffer sb = new StringBuffer();
                sb.append(tmp.substring(0, m.start()));
                sb.append("1");
                sb.append(tmp.substring(m.start() + 1, m.start() + 2));
                sb.append(addParenthesis(parseForPrefix(tmp.substring(m.end(), i))));
                sb.append(parseForPrefix(tmp.substring(i + 1, length)));
                return sb.toString();
            }
            else {

                StringBuffer sb = new StringBuffer();
                sb.append(tmp.substring(0, m.start()));
                sb.append(tmp.substring(m.start() + 1, m.start() + 2));
                sb.append(addParenthesis(parseForPrefix(tmp.substring(m.end(), i))));
                sb.append(parseForPrefix(tmp.substring(i + 1, length)));
                return sb.toString();
            }
        }

        return expr;
    }
    
    /**
     * Translates content math into presentation math. 
     * @param mathml content MathML to be converted.
     * @return the equation in presentation MathML, filtered
     */
    public static String convertMathMLFromContentToPresentation(String mathml){
        return convertMathMLFromContentToPresentation(mathml,true);
    }
    
    /**
     * Translates content math into presentation math. 
     * @param mathml content MathML to be converted.
     * @param filterMathMl toggle to turn filtering on/off
     * @return the equation in presentation MathML
     */
    public static String convertMathMLFromContentToPresentation(String mathml, boolean filterMathMl){
        WmiMathDocumentView docView = null;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        String result = "";
        if (WmiModelLock.writeLock(docModel, true)) {
            try {
            WmiMathMLImportParser parser = new WmiMathMLImportParser();
            parser.parse(new StringReader(mathml), docModel, 0);
            WmiMathMLParagraphModel paragraph = (WmiMathMLParagraphModel)docModel.getChild(0);
            if (paragraph != null) {
                WmiModel child = paragraph.getChild(0);
                if (child instanceof WmiMathWrapperModel) {
                    WmiMathWrapperModel wrapper = (WmiMathWrapperModel)child;
                    docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());
                    StringWriter writer = new StringWriter();
                    WmiMathMLPresentationFormatter formatter = new WmiMathMLPresentationFormatter(docView, true);
                    formatter.format(writer, wrapper);
                        writer.flush();
                        result = writer.toString();
                        // Use double quotes in the generated markup.
                        result = result.replace("'","\"");
                    writer.close();
                }
        }
            } catch (Exception e) {
               e.printStackTrace();
            } finally {
            WmiModelLock.writeUnlock(docModel);
                if (docView != null) {
                    docView.release();
                }
            WmiCaret.cancelTimer();
        }
        }
        if (filterMathMl){
            return filterMathMl(result);
        }
        return result;
    }
    
    /**
     * Translates mathml into another mathml that browsers can render nicely. 
     * Mainly, take <mstyle displayStyle="false">[content]</mstyle> from the equation eidtor,
     * and make it looks nicer. Returns the input unchanged when MathJax is disabled.
     * 
     * @param mml presentation MathML to be converted.
     * @return the filtered presentation MathML
     */
    public static String filterMathMl(String mml) {
        
        if(!VelreNorSystemConfiguration.isENABLE_MATHJAX()) {
        		return mml;
        }
        
        String result = mml;
        // check if from equation editor
        if (result.contains("veryverythinmathspace") ){
            result = filterEquationEditorMathML(result);
        }
        
        // TODO: add heuristics to make sure the size patterns are within mstyle and mo tags only?
        // If missing ptsuffix add it.  
        result = result.replaceAll("(mathsize|superscriptshift|subscriptshift|width|height|depth)=(['\"])([0-9]{1,}|[0-9]{1,}\\.[0-9]{1,})(['\"])", "$1=$2$3pt$4");
        result = result.replaceAll("&(amp;)?(Left|Right)BracketingBar;","|");
        result = result.replaceAll("<semantics[^>]*>([\\S\\s]*?)</semantics>","$1");     
        result = result.replaceAll("<annotation[^>]*>([\\S\\s]*?)</annotation>","");
        result = result.replaceAll("&[\\s]*([0-9]*)[\\s]*;","$1");     
        result = result.replaceAll("&amp;[\\s]*([0-9]*)[\\s]*;","$1");
        Pattern mspacePattern = Pattern.compile("mspace[^>]*></math>");
        Matcher mspaceMatcher = mspacePattern.matcher(result);
       if(!mspaceMatcher.find()){
        // if there is not a space at the end of a math equation, add one.
        result = result.replace("</math>", "<mspace width=\"3pt\"/></math>");
        }
        // remove double encoding (for angle brackets)
        result = result.replaceAll("&amp;lt;", "&lt;");
        result = result.replaceAll("&amp;gt;", "&gt;");
        
        // Remove any unwanted characters used in the markup/view to within an entity
        result = result.replaceAll("&([a-z]*?)[ \n];", "&$1;");
        
        // Normalize differential d, exponential e, imaginary i and invisible times into <mo> entity form.
        result  = result.replaceAll("<(mo|mi)[^>]*>(&DifferentialD;|&differentiald;|&#x2146;|\u2146)</(mo|mi)>","<mo>&#x26;DifferentialD;</mo>");
        result  = result.replaceAll("<(mo|mi)[^>]*>(&ExponentialE;|&exponentiale;|&#x2147;|\u2147)</(mo|mi)>","<mo>&#x26;ExponentialE;</mo>");
        result  = result.replaceAll("<(mo|mi)[^>]*>(&ImaginaryI;|&imaginaryi;|&#x2148;|\u2148)</(mo|mi)>","<mo>&#x26;ImaginaryI;</mo>");
        result  = result.replaceAll("<(mo|mi)[^>]*>(&InvisibleTimes;|&#x2062;|\u2062)</(mo|mi)>","<mo>&#x26;InvisibleTimes;</mo>");
        // remove all single quotes inside <> 
        boolean quotesMayRemain = true;
        // Each pass replaces only one quote per tag, so run it until all are replaced.
        while(quotesMayRemain){
            String replaced = result.replaceAll("<([^>]*)'([^>]*)>", "<$1\"$2>");
            quotesMayRemain = !replaced.equals(result);
            result = replaced;
        }

        return result;
    }
    /**
     * Filters the equation editor's output into a form that MathJax can process.
     * @param mml
     * @return the filtered MathML
     */
    private static String filterEquationEditorMathML(String mml){
        String result = mml;

        // Remove all <mstyle> entries.  
        result = result.replaceAll("<mstyle[^>]*>([\\S\\s]*?)</mstyle>","$1");     

        // Replace <mi mathvariant="normal"> with <mn>.  
        result = result.replaceAll("<mi mathvariant=['\"]normal['\"]>([\\S\\s]*?)</mi>","<mn>$1</mn>");
        
        // Replace <mi> tags with their italic equivalent.  
        result = result.replaceAll("<mi([^>]*)>","<mi $1 mathvariant=\"italic\" >");
        
        // Strip all attributes from <mo> tags.
        result = result.replaceAll("<mo [^>]*?>", "<mo>"); // the '?' means lazy matching.
        
        // Replace elements holding only a space with a 5px <mspace> tag.
        result = result.replaceAll("<[^>]*>(&#32;|&nbsp;| )</[^>]*>","<mspace width=\"5px\" />");
        return result;
    }

    
    /**
     * Converts .m file to MathML
     * @param dotM .m file
     * @return the converted string in mathML
     * @throws WmiInvalidModelInitializationException 
     * @throws WmiNoWriteAccessException 
     * @throws WmiNoReadAccessException 
     * @throws IOException 
     */
    public static String convertDotMToMathML(String dotM) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException 
    {
        String result = "";
        WmiMathDocumentView docView = null;
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(docModel);
        WmiMathOperatorModel.disableStretchyOps = false;
        if (WmiModelLock.writeLock(wrapper, true)) {
            try {
                wrapper.createMathChildren(dotM);
                docView = new WmiMathDocumentView(docModel, new WmiIndexedViewFactory());
                StringWriter writer = new StringWriter();
                WmiMathMLPresentationFormatter formatter = new WmiMathMLPresentationFormatter(docView, true);
                formatter.format(writer, wrapper);
                writer.flush();
                result = writer.toString();
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof IOException) throw (IOException) e;
                if (e instanceof WmiNoReadAccessException) throw (WmiNoReadAccessException) e;
                if (e instanceof WmiNoWriteAccessException) throw (WmiNoWriteAccessException) e;
                if (e instanceof WmiInvalidModelInitializationException) throw (WmiInvalidModelInitializationException) e;
                throw new IOException(e.toString(), e);
            } finally {
                WmiModelLock.writeUnlock(wrapper);
                if (docView != null) {
                    docView.release();
                }
                WmiCaret.cancelTimer();
            }
        }
        return filterMathMl(result);
    }



    /**
     * Converts legacy Toolbars into the new Palette/Toolbar XML format. 
     * 
     * @param palette - the legacy toolbar markup.
     *  
     * @return the translated XML representation. Returns blank if any errors. 
     */
    @SuppressWarnings("nls")
    public static String convertLegacyPalette(String palette)
    {
        System.out.println("ORIGINAL PALETTE:\n" + palette);
        palette = palette.replaceAll("(?s)^(\\s)*", ""); // delete leading white space
        palette = palette.replaceAll("<sep(\\s)*/>", "");
        palette = palette.replaceAll("<sub[^>]*>", "<subtoolbar>");
        palette = palette.replaceAll("</sub>", "</subtoolbar>");
        palette = palette.replaceAll("(?s)\\s", "").trim(); // remove all remaining white space
        System.out.println("MODIFIED PALETTE:\n" + palette);

        String[] tokensArray = palette.split("[<>]");
        
        boolean inTB = false;
        boolean inSUB = false;
        boolean inSUBBTN = false;
        boolean inBTN = false;
        boolean isError = false;
        StringBuffer newPalette = new StringBuffer();

        // Trim the token arrays so no trailing and leading whitespace
        ArrayList<String> tokens = new ArrayList<String>();
        for (String token : tokensArray) {
            token = token.trim();
            if (!"".equals(token)) { // need this for end <tb> tag
                tokens.add(token);
            }
        }

        int index = 0;
        
        for (String token : tokens) {
            if (!(inTB || inSUB || inBTN) && "".equals(token)) {
                continue;
            }
            
            if ("tb".equals(token)) {
                newPalette.append("<?xml version=\"1.0\" ?><toolbar>");
                inTB = true;
            }
            else if ("/tb".equals(token)) {
                if (inSUB || inBTN) {
                    isError = true;
                    break;
                }
                
                newPalette.append("</toolbar>");
                inTB = false;
            }
            else if ("subtoolbar".equals(token)) {
                if (!inTB) {
                    isError = true;
                    break;
                }
                inSUB = inTB;
            }
            else if ("/subtoolbar".equals(token)) {
                if (!inSUB) {
                    isError = true;
                    break;
                }
                newPalette.append("</subtoolbar>");
                inSUB = false;
            }
            else if ("btn".equals(token)) {
                if (!(inSUB || inTB)) {
                    isError = true;
                    break;
                }
                
                if (!inSUB && index + 3 < tokens.size() && "subtoolbar".equals(tokens.get(index + 3))) {
                     inSUBBTN = true;
                }
                else {
                    inBTN = true;
                }
            }
            else if ("/btn".equals(token)) {
                if (!(inBTN || inSUBBTN)) {
                    isError = true;
                    break;
                }
                inBTN    = false;
                inSUBBTN = false;
            }
            else {
                if (inSUBBTN) {
                    if (token.length() == 1) {
                        newPalette.append("<subtoolbar><name>").append(token).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(ONE_LETTER_PATTERN, token)).append("]]>")
                            .append("</label>");
                    }
                    else if (!token.toUpperCase().equals(token)) {
                        newPalette.append("<subtoolbar><name>").append(token).append("</name>");
                    }
                    else {
                        newPalette.append("<subtoolbar><name>").append(token).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(token)).append("]]>")
                            .append("</label>");
                    }
                }
                else if (inBTN) {
                    if (token.length() == 1) {
                        newPalette.append("<mathButton><name>").append(token).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(ONE_LETTER_PATTERN, token)).append("]]>")
                            .append("</label></mathButton>");
                    }
                    else if (!token.toUpperCase().equals(token)) {
                        newPalette.append("<mathButton><name>").append(token).append("</name></mathButton>");
                    }
                    else {
                        newPalette.append("<mathButton><name>").append(token).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(token)).append("]]>")
                            .append("</label></mathButton>");
                    }
                }
                else {
                    isError = true;
                    break;
                }
            }
            index++;
        }

        return isError ? "" : newPalette.toString();
    }
    
    /**
     * Converts old complex palettes into a lighter bean palette. This lighter bean palette will 
     * have the same entity text etc., but the structure will be much smaller. 
     * 
     * @param palette - the standard palette. 
     * @return - XML representation of this reduced palette. Returns blank if error. 
     */
    @SuppressWarnings("nls")
    public static String convertComplexLegacyPalette(String palette)
    {
        String clearAndHelpBtns = "<spacerButton/><actionButton action=\"clear\" important=\"true\"> <imageLocation> modules/eqeToolbars/Clear.png </imageLocation> </actionButton><actionButton action=\"help\" important=\"true\"><label><![CDATA[  Help  ]]></label></actionButton>";
        // All the legacy TB buttons that we're going to discard
        String[] toSkip = new String[] {"CUT", "COPY", "PASTE", "UNDO", "BIGGER", "SMALLER", "HELP", "TOOLBOX"};
        
        System.out.println("ORIGINAL PALETTE:\n" + palette);
        palette = palette.replaceAll("(?s)^(\\s)*", ""); // delete leading white space
        palette = palette.replaceAll("<sep(\\s)*/>", "");
        palette = palette.replaceAll("<sub[^>]*>", "<subtoolbar>");
        palette = palette.replaceAll("</sub>", "</subtoolbar>");
        palette = palette.replaceAll("(?s)\\s", "").trim(); // remove all remaining white space
        if (!palette.startsWith("<tb>")) {
            palette = "<tb>" + palette;
        }
        if (!palette.endsWith("</tb>")) {
            palette = palette + "</tb>";
        }
        
        System.out.println("MODIFIED PALETTE:\n" + palette);

        String[] tokensArray = palette.split("[<>]");
        
        boolean inTB = false;
        int inSUB = 0; // Depth of open sub-toolbars.
        int ignoreSUB = 0; // Number of open sub-toolbar levels being ignored.
        int entityCount = 0;
        boolean inSUBBTN = false;
        boolean inBTN = false;
        boolean isError = false;
        boolean isToolbarTagClosed = false;
        StringBuffer newPalette = new StringBuffer();

        // Trim the token arrays so no trailing and leading whitespace
        ArrayList<String> tokens = new ArrayList<String>();
        for (String token : tokensArray) {
            token = token.trim();
            if (!"".equals(token)) { // need this for end <tb> tag
                tokens.add(token);
            }
        }

        // Each token is either a tag name (btn, /btn, subtoolbar, /subtoolbar, tb, /tb) or a button's content
        
        int index = 0;
        for (String token : tokens) {
            if (!(inTB || inSUB > 0 || inBTN) && "".equals(token)) {
                continue;
            }
            
            if ("tb".equals(token)) {
                newPalette.append("<?xml version=\"1.0\" ?><toolbar>");
                inTB = true;
            }
            else if ("/tb".equals(token)) {
                if (inSUB > 0 || inBTN) {
                    isError = true;
                    break;
                }
                
                // Add the clear and help button.
                newPalette.append(clearAndHelpBtns);
                
                newPalette.append("</toolbar>");
                isToolbarTagClosed = true;
                inTB = false;
            }
            else if ("subtoolbar".equals(token)) {
                if (!inTB) {
                    isError = true;
                    break;
                }
                inSUB = inTB?inSUB+1:inSUB; // mimic inSUB = inTB
            }
            else if ("/subtoolbar".equals(token)) {
                if (inSUB == 0) {
                    isError = true;
                    break;
                }
                
                if (ignoreSUB == 0) {
                    newPalette.append("</subtoolbar>");
                }
                else {
                    ignoreSUB--;
                }
                
                inSUB--;
            }
            else if ("btn".equals(token)) {
                if (!(inSUB > 0 || inTB)) {
                    isError = true;
                    break;
                }
                
                if (index + 3 < tokens.size() && "subtoolbar".equals(tokens.get(index + 3))) {
                     inSUBBTN = true;
                }
                else {
                    inBTN = true;
                }
            }
            else if ("/btn".equals(token)) {
                if (!(inBTN || inSUBBTN)) {
                    isError = true;
                    break;
                }
                inBTN    = false;
                inSUBBTN = false;
            }
            else {
                if (inSUBBTN) {
                    if (ignoreSUB == 0 && (token.length() == 1 || token.matches("&.*;"))) { // a single character or an entity reference
                        newPalette.append("<subtoolbar><name>").append("Entity" + (entityCount++)).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(ONE_LETTER_PATTERN, token)).append("]]>")
                            .append("</label>");
                    }
                    else if (ignoreSUB == 0 && !token.toUpperCase().equals(token)) {
                        newPalette.append("<subtoolbar><name>").append(token).append("</name>");
                    }
                    else { // ignored level or an upper case palette name
                        for (String skipToken : toSkip) {
                            if (skipToken.equals(token)) {
                                ignoreSUB++;
                                break;
                            }
                        }
                        if (ignoreSUB == 0) {
                            newPalette.append("<subtoolbar><name>").append("Entity" + (entityCount++)).append("</name>")
                                .append("<label><![CDATA[").append(MessageUtils.getPalette(token)).append("]]>")
                                .append("</label>");
                        }
                        else {
                            // will skip the entire set
                        }
                    }
                }
                else if (inBTN) {
                    if (ignoreSUB == 0 && (token.length() == 1 || token.matches("&.*;"))) {
                        newPalette.append("<mathButton><name>").append("Entity" + (entityCount++)).append("</name>")
                            .append("<label><![CDATA[").append(MessageUtils.getPalette(ONE_LETTER_PATTERN, token)).append("]]>")
                            .append("</label></mathButton>");
                    }
                    else if (ignoreSUB == 0 && !token.toUpperCase().equals(token)) {
                        newPalette.append("<mathButton><name>").append(token).append("</name></mathButton>");
                    }
                    else if (ignoreSUB == 0) { // && token.toUpperCase().equals(token)
                        boolean doSkip = false;
                        for (String skipToken : toSkip) {
                            if (skipToken.equals(token)) {
                                doSkip = true;
                                break;
                            }
                        }
                        if (!doSkip) {
                            newPalette.append("<mathButton><name>").append("Entity" + (entityCount++)).append("</name>")
                                .append("<label><![CDATA[").append(MessageUtils.getPalette(token)).append("]]>")
                                .append("</label></mathButton>");
                        }
                        else {
                            // will skip the button
                        }
                    }
                    else {
                        // will skip the button
                    }
                }
                else {
                    isError = true;
                    break;
                }
            }
            index++;
        }

        if (!isToolbarTagClosed && !isError) { // add ending toolbar tag
            newPalette.append(clearAndHelpBtns).append("</toolbar>");
        }
        
        return isError ? "" : newPalette.toString();
    }
    
    
    /**
     * Prints the conversion of a sample legacy palette by convertComplexLegacyPalette.
     * 
     * @param args - unused
     */
    @SuppressWarnings("nls")
    public static void main(String[] args) {
        
        String p = "<tb>" + 
"	<btn>LAYOUTPALETTE</btn>" + 
"	<sub cols=3>" + 
"		<btn>LAYOUTPALETTE</btn>" + 
"		<sub cols=3>" + 
"			<btn>SUP</btn>" + 
"			<btn>SUB</btn>" + 
"			<btn>SUBSUP</btn>" + 
"			<btn>OVER</btn>" + 
"			<btn>UNDER</btn>" + 
"			<btn>UNDEROVER</btn>" + 
"			<btn>FRAC</btn>" + 
"			<btn>SQRT</btn>" + 
"			<btn>ROOT</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>ACCENTPALETTE</btn>" + 
"		<sub cols=2>" + 
"			<btn>BAR</btn>" + 
"			<btn>RAY</btn>" + 
"			<btn>VEC</btn>" + 
"			<btn>LINE</btn>" + 
"			<btn>CUB</btn>" + 
"			<btn>PRIME</btn>" + 
"			<btn>DOT</btn>" + 
"			<btn>DDOT</btn>" + 
"			<btn>TILDE</btn>" + 
"			<btn>HAT</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>FENCEPALETTE</btn>" + 
"		<sub cols=2>" + 
"			<btn>PARENS</btn>" + 
"			<btn>BRACKETS</btn>" + 
"			<btn>BRACES</btn>" + 
"			<btn>ANGLES</btn>" + 
"			<btn>ABSBARS</btn>" + 
"			<btn>CEILS</btn>" + 
"			<btn>FLOORS</btn>" + 
"			<btn>NORMBARS</btn>" + 
"			<btn>OPENBRACKETS</btn>" + 
"		</sub>" + 
"	</sub>" + 
"" + 
"	<btn>CALCPALETTE</btn>" + 
"	<sub cols=3>" + 
"		<btn>CALCPALETTE</btn>" + 
"		<sub cols=3>" + 
"			<btn>LIMIT</btn>" + 
"			<btn>DDX</btn>" + 
"			<btn>DELDELX</btn>" + 
"			<btn>INDEFINT</btn>" + 
"			<btn>DEFINT</btn>" + 
"			<btn>SUM</btn>" + 
"			<btn>LOWSUM</btn>" + 
"			<btn>PROD</btn>" + 
"			<btn>LOWPROD</btn>" + 
"			<btn>DIV</btn>" + 
"			<btn>GRAD</btn>" + 
"			<btn>CURL</btn>" + 
"			<btn>conint</btn>" + 
"			<btn>DifferentialD</btn>" + 
"			<btn>part</btn>" + 
"			<btn>infin</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>TRIGPALETTE</btn>" + 
"		<sub cols=3>" + 
"			<btn>SIN</btn>" + 
"			<btn>COS</btn>" + 
"			<btn>TAN</btn>" + 
"			<btn>SEC</btn>" + 
"			<btn>CSC</btn>" + 
"			<btn>COT</btn>" + 
"			<btn>ARCSIN</btn>" + 
"			<btn>ARCCOS</btn>" + 
"			<btn>ARCTAN</btn>" + 
"			<btn>ang</btn>" + 
"			<btn>angmsd</btn>" + 
"			<btn>angsph</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>MATRIXPALETTE</btn>" + 
"		<sub cols=5>" + 
"			<btn>MATRIX1X2</btn>" + 
"			<btn>MATRIX2X1</btn>" + 
"			<btn>MATRIX2X2</btn>" + 
"			<btn>MATRIX3X3</btn>" + 
"			<btn>MATRIXNXM</btn>" + 
"		</sub>" + 
"	</sub>" + 
"" + 
"	<btn>OPERATORPALETTE</btn>" + 
"	<sub cols=4>" + 
"		<btn>OPERATORPALETTE</btn>" + 
"		<sub cols=2>" + 
"			<btn>OPERATORPALETTE</btn>" + 
"			<sub cols=4>" + 
"				<btn>plus</btn>" + 
"				<btn>minus</btn>" + 
"				<btn>times</btn>" + 
"				<btn>divide</btn>" + 
"				<btn>sdot</btn>" + 
"				<btn>plusmn</btn>" + 
"				<btn>oplus</btn>" + 
"				<btn>otimes</btn>" + 
"				<btn>par</btn>" + 
"				<btn>npar</btn>" + 
"				<btn>compfn</btn>" + 
"				<btn>perp</btn>" + 
"			</sub>" + 
"			" + 
"			<btn>EXOPPALETTE</btn>" + 
"			<sub cols=4>" + 
"				<btn>prop</btn>" + 
"				<btn>nmid</btn>" + 
"				<btn>wreath</btn>" + 
"				<btn>fork</btn>" + 
"				<btn>mumap</btn>" + 
"				<btn>plusdo</btn>" + 
"				<btn>flat</btn>" + 
"				<btn>natur</btn>" + 
"				<btn>sharp</btn>" + 
"			</sub>" + 
"		</sub>" + 
"		" + 
"		<btn>ARROWPALETTE</btn>" + 
"		<sub cols=1>" + 
"			<btn>ARROWPALETTE</btn>" + 
"			<sub cols=3>" + 
"				<btn>rarr</btn>" + 
"				<btn>larr</btn>" + 
"				<btn>rArr</btn>" + 
"				<btn>lArr</btn>" + 
"				<btn>uarr</btn>" + 
"				<btn>darr</btn>" + 
"				<btn>harr</btn>" + 
"				<btn>hArr</btn>" + 
"				<btn>varr</btn>" + 
"				<btn>searr</btn>" + 
"				<btn>swarr</btn>" + 
"				<btn>nwarr</btn>" + 
"				<btn>nearr</btn>" + 
"				<btn>rarrhk</btn>" + 
"				<btn>larrhk</btn>" + 
"				<btn>map</btn>" + 
"				<btn>rharu</btn>" + 
"				<btn>lharu</btn>" + 
"				<btn>harrw</btn>" + 
"				<btn>zigrarr</btn>" + 
"				<btn>nlArr</btn>" + 
"				<btn>nhArr</btn>" + 
"				<btn>nrArr</btn>" + 
"				<btn>uArr</btn>" + 
"				<btn>dArr</btn>" + 
"				<btn>vArr</btn>" + 
"			</sub>" + 
"		</sub>" + 
"		" + 
"		<btn>RELATIONPALETTE</btn>" + 
"		<sub cols=3>" + 
"			<btn>RELATIONPALETTE</btn>" + 
"			<sub cols=4>" + 
"				<btn>lt</btn>" + 
"				<btn>gt</btn>" + 
"				<btn>le</btn>" + 
"				<btn>ge</btn>" + 
"				<btn>nlt</btn>" + 
"				<btn>ngt</btn>" + 
"				<btn>nle</btn>" + 
"				<btn>nge</btn>" + 
"				<btn>lne</btn>" + 
"				<btn>gne</btn>" + 
"				<btn>equals</btn>" + 
"				<btn>equiv</btn>" + 
"				<btn>cong</btn>" + 
"				<btn>ap</btn>" + 
"				<btn>sim</btn>" + 
"				<btn>ne</btn>" + 
"				<btn>nequiv</btn>" + 
"				<btn>ncong</btn>" + 
"				<btn>nap</btn>" + 
"				<btn>nsim</btn>" + 
"			</sub>" + 
"			" + 
"			<btn>EXRELPALETTE</btn>" + 
"			<sub cols=4>" + 
"				<btn>nlE</btn>" + 
"				<btn>ngE</btn>" + 
"				<btn>ltdot</btn>" + 
"				<btn>gtdot</btn>" + 
"				<btn>Lt</btn>" + 
"				<btn>Gt</btn>" + 
"				<btn>Ll</btn>" + 
"				<btn>Gg</btn>" + 
"				<btn>pr</btn>" + 
"				<btn>sc</btn>" + 
"				<btn>npr</btn>" + 
"				<btn>nsc</btn>" + 
"				<btn>npre</btn>" + 
"				<btn>nsce</btn>" + 
"				<btn>PrecedesEqual</btn>" + 
"				<btn>sccue</btn>" + 
"			</sub>" + 
"			" + 
"			<btn>EQUIVPALETTE</btn>" + 
"			<sub cols=2>" + 
"				<btn>simeq</btn>" + 
"				<btn>nsimeq</btn>" + 
"				<btn>simne</btn>" + 
"				<btn>asymp</btn>" + 
"				<btn>NotCupCap</btn>" + 
"				<btn>cire</btn>" + 
"				<btn>wedgeq</btn>" + 
"				<btn>veeeq</btn>" + 
"				<btn>trie</btn>" + 
"				<btn>equest</btn>" + 
"			</sub>" + 
"		</sub>" + 
"		" + 
"		<btn>SETTHEORYPALETTE</btn>" + 
"		<sub cols=2>" + 
"			<btn>SETTHEORYPALETTE</btn>" + 
"			<sub cols=4>" + 
"				<btn>cup</btn>" + 
"				<btn>cap</btn>" + 
"				<btn>sub</btn>" + 
"				<btn>sube</btn>" + 
"				<btn>nsub</btn>" + 
"				<btn>nsube</btn>" + 
"				<btn>isin</btn>" + 
"				<btn>notin</btn>" + 
"				<btn>nsupe</btn>" + 
"				<btn>nsup</btn>" + 
"				<btn>setmn</btn>" + 
"				<btn>ssetmn</btn>" + 
"				<btn>empty</btn>" + 
"				<btn>Zopf</btn>" + 
"				<btn>Ropf</btn>" + 
"				<btn>Copf</btn>" + 
"			</sub>" + 
"			" + 
"			<btn>LOGICPALETTE</btn>" + 
"			<sub cols=3>" + 
"				<btn>forall</btn>" + 
"				<btn>Exists</btn>" + 
"				<btn>nexists</btn>" + 
"				<btn>not</btn>" + 
"				<btn>or</btn>" + 
"				<btn>and</btn>" + 
"			</sub>" + 
"		</sub>" + 
"	</sub>" + 
"" + 
"	<btn>SYMBOLPALETTE</btn>" + 
"	<sub cols=3>" + 
"		<btn>LCGREEKPALETTE</btn>" + 
"		<sub cols=4>" + 
"			<btn>alpha</btn>" + 
"			<btn>beta</btn>" + 
"			<btn>gamma</btn>" + 
"			<btn>delta</btn>" + 
"			<btn>varepsilon</btn>" + 
"			<btn>zeta</btn>" + 
"			<btn>eta</btn>" + 
"			<btn>theta</btn>" + 
"			<btn>iota</btn>" + 
"			<btn>kappa</btn>" + 
"			<btn>lambda</btn>" + 
"			<btn>mu</btn>" + 
"			<btn>nu</btn>" + 
"			<btn>xi</btn>" + 
"			<btn>omicron</btn>" + 
"			<btn>pi</btn>" + 
"			<btn>rho</btn>" + 
"			<btn>sigma</btn>" + 
"			<btn>tau</btn>" + 
"			<btn>upsilon</btn>" + 
"			<btn>phi</btn>" + 
"			<btn>chi</btn>" + 
"			<btn>psi</btn>" + 
"			<btn>omega</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>UCGREEKPALETTE</btn>" + 
"		<sub cols=4>" + 
"			<btn>Gamma</btn>" + 
"			<btn>Delta</btn>" + 
"			<btn>Theta</btn>" + 
"			<btn>Lambda</btn>" + 
"			<btn>Xi</btn>" + 
"			<btn>Pi</btn>" + 
"			<btn>amalg</btn>" + 
"			<btn>Sigma</btn>" + 
"			<btn>Upsilon</btn>" + 
"			<btn>Phi</btn>" + 
"			<btn>Psi</btn>" + 
"			<btn>Omega</btn>" + 
"		</sub>" + 
"		" + 
"		<btn>VARIANTPALETTE</btn>" + 
"		<sub cols=4>" + 
"			<btn>infin</btn>" + 
"			<btn>reals</btn>" + 
"			<btn>rationals</btn>" + 
"			<btn>integers</btn>" + 
"			<btn>imath</btn>" + 
"			<btn>jmath</btn>" + 
"			<btn>epsiv</btn>" + 
"			<btn>sigmav</btn>" + 
"			<btn>thetav</btn>" + 
"			<btn>phiv</btn>" + 
"			<btn>piv</btn>" + 
"			<btn>gammad</btn>" + 
"			<btn>kappav</btn>" + 
"			<btn>rhov</btn>" + 
"			<btn>plankv</btn>" + 
"			<btn>image</btn>" + 
"			<btn>real</btn>" + 
"			<btn>ell</btn>" + 
"			<btn>weierp</btn>" + 
"			<btn>aleph</btn>" + 
"		</sub>" + 
"	</sub>" + 
"" + 
"	<sep />" + 
"" + 
"	<btn>TOOLBOX</btn>" + 
"	<sub cols=3>" + 
"		<btn>CUT</btn>" + 
"		<btn>COPY</btn>" + 
"		<btn>PASTE</btn>" + 
"		<btn>UNDO</btn>" + 
"		<btn>BIGGER</btn>" + 
"		<btn>SMALLER</btn>" + 
"	</sub>" + 
"	<btn>HELP</btn>" + 
"</tb>";
        
		p = "<tb>"
		+ "  <btn>SUBSUP</btn>"
		+ "      <sub cols=4>"
		+ "        <btn>FRAC</btn>"
		+ "        <btn>SUB</btn>	<btn>SUP</btn>	<btn>SUBSUP</btn>	<btn>UNDER</btn>	<btn>OVER</btn>  	<btn>UNDEROVER</btn>      </sub>"
		+ "      <btn>ARROWPALETTE</btn>"
		+ "      <sub cols=3>"
		+ "        <btn>rarr</btn>"
		+ "        <btn>larr</btn>"
		+ "        <btn>harr</btn>"
		+ "        <btn>&#x2194;</btn>"
		+ "        <btn>rharu</btn>"
		+ "        <btn>lharu</btn>"
		+ "      </sub>	"
		+ "	<sep/>"
		+ "    <btn>CUT</btn>"
		+ "    <btn>COPY</btn>"
		+ "    <btn>PASTE</btn>"
		+ "    <btn>UNDO</btn>"
		+ "    <btn>BIGGER</btn>"
		+ "    <btn>SMALLER</btn>"
		+ "  <sep/>"
		+ "    <btn>HELP</btn>  </tb>";
        
        p = "<tb>"
        + "  <btn>SUBSUP</btn>"
        + "      <sub cols=2>"
        + "        <btn>FRAC</btn>"
		+ "        <btn>SUB</btn>	<btn>SUP</btn>	<btn>SUBSUP</btn>	<btn>UNDER</btn>	<btn>OVER</btn>  	<btn>UNDEROVER</btn>      </sub>"
        + "  <sep/>"
        + "  <btn>LCGREEKPALETTE</btn>"
        + "      <sub cols=3>"
        + "        <btn>alpha</btn>"
        + "        <btn>beta</btn>"
        + "        <btn>gamma</btn>"
        + "        <btn>delta</btn>"
        + "        <btn>lambda</btn>"
        + "        <btn>mu</btn>"
        + "        <btn>nu</btn>"
        + "        <btn>pi</btn>"
        + "        <btn>psi</btn>"
        + "        <btn>sigma</btn>"
        + "        <btn>Delta</btn>"
        + "        <btn>Sum</btn>"
        + "        <btn>infin</btn>"
        + "      </sub>"
		+ "  <sep/>"
        + "  <btn>OPERATORPALETTE</btn>"
        + "      <sub cols=1>"
        + "        <btn>times</btn>"
        + "        <btn>divide</btn>"
        + "        <btn>middot</btn>"
        + "      </sub>"
		+ "  <sep/>"
        + "  <btn>ARROWPALETTE</btn>"
        + "      <sub cols=2>"
        + "        <btn>rarr</btn>"
        + "        <btn>larr</btn>"
        + "        <btn>&#x2194;</btn>"
        + "        <btn>rharu</btn>"
        + "        <btn>lharu</btn>"
        + "      </sub><sep/>"
		+ "    <btn>TOOLBOX</btn>"
		+ "     <sub cols=2>"
		+ "    \t<btn>&#x24;</btn>"
		+ "    \t<btn>CUT</btn>"
		+ "    \t<btn>COPY</btn>"
		+ "    \t<btn>PASTE</btn>"
		+ "    \t<btn>UNDO</btn>"
		+ "    \t<btn>BIGGER</btn>"
		+ "    \t<btn>SMALLER</btn>"
		+ "     </sub>"
		+ "	   <sep/>"
		+ "    <btn>HELP</btn>"
        + "  </tb>";
        
        System.out.println(convertComplexLegacyPalette(p));
        
        
    }
    
    
    
    /**
     * Filters the mathml inside the content provided
     * @param value
     * @return the content with each math element filtered
     */
    public static String filterHtml(String value){
        String output = value;
        Pattern pattern = Pattern.compile("<math.*?>[\\S\\s]*?</math>");
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            String match = matcher.group();
            output=output.replace(match, MathMLUtil.filterMathMl(match));
        }
        return output;
    }
}
