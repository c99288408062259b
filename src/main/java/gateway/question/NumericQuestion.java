/*
 * Stores, renders and grades a question whose answer is a number with optional units. Settings
 * come either from a parsed XML Ques through readElementsFrom or from dotted key/value pairs
 * through init, and are written back through writeElementsTo and writeFieldsTo. isComplete must
 * run before posing or grading, because it builds the units table and help text from allUnits and
 * settles how the number-format options combine. When grading, getNumberForStudent cleans the
 * student's number and getAnswerParser turns the instructor's answer into a DimensionedParser for
 * the grading type. The two values are then compared as real intervals, and temperature units take
 * a separate conversion path. The pose methods emit fields named ans.<id>.0 and ans.<id>.1, which
 * come back as the two-element StringListResponse read by getResponse.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.SignificantDouble;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.unitsTable.UnitsTable;
import gateway.response.Response;
import gateway.response.StringListResponse;

import ia_math.IAException;
import ia_math.IAMath;
import ia_math.RealInterval;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import parser.DimensionedParser;
import parser.Parser;

import server.Server;

/**
 * Numeric question with units
 */
public class NumericQuestion extends Question implements InlineQuestion,
        QuestionEngineInterface {

    private static final long serialVersionUID = 1L;

    // long formatting
    private static final DecimalFormat LONG_FORMAT = new DecimalFormat("#,###.######");
    /**
     * Same six-fraction-digit pattern without grouping, used by numfmt when thousands separators
     * are not accepted, so feedback never shows a form the student may not type.
     */
    private static final DecimalFormat PLAIN_LONG_FORMAT = new DecimalFormat("#.######");
    // scientific formatting
    private static final DecimalFormat SCI_FORMAT = new DecimalFormat("0.######E0");
    // maximum value for displaying full number
    private static final double MAX_LONG_FORMAT = 1.0E9;
    // minimal value for displaying full number
    private static final double MIN_LONG_FORMAT = 1.0E-3;
    
    /**
     * Score given when the value matches but the count of significant digits does not;
     * commentOnResponseInHtml compares the grade to this exact value to decide whether to add the
     * significant-digits note.
     */
    private static final double BAD_SIG_FIG_PARTIAL_CREDIT = 0.5;
    
    // XML values for grading options.
    public static final String EXACT_SIGD_STR = "exact_sigd"; //Grade the number of significant digits in the student's answer
    /**
     * These strings are matched exactly, with no case folding, by readElementsFrom and init;
     * writeElementsTo and writeFieldsTo write the same literals, so the two sides must stay in
     * step.
     */
    public static final String EXACT_VALUE_STR = "exact_value";
    public static final String TOLER_SIGD_STR = "toler_sigd";
    public static final String TOLER_PERC_STR = "toler_perc";
    public static final String TOLER_ABS_STR = "toler_abs";

    /**
     * Marks that no grading type was given; isComplete reports it, and the writers fall to their
     * default branch and save it as exact_value.
     */
    private static final int UNSET_TYPE = -1;

    // grading type
    public static final int EXACT_SIGD = 0; //Grade the number of significant digits in the student's answer
    public static final int EXACT_VALUE = 1; //Grade students answer as double
    public static final int TOLER_ABS = 2; //Grade answer within absolute tolerance 
    public static final int TOLER_PERC = 3; //Grade answer within percent tolerance 
    /**
     * In getAnswerParser the tolerance is errStr times the place value of the last required digit,
     * as computed by getLSU.
     */
    public static final int TOLER_SIGD = 4; //Grade an answer significant digits that also is within tolerance

    public static final int NEG_STYLE_MINUS    = 0;        // negative numbers have minus signs
    public static final int NEG_STYLE_PAREN    = 1;        // negative numbers are in parentheses
    public static final int NEG_STYLE_BOTH     = 2;        // negative numbers can be shown either w/minus or parentheses

    /**
     * Question text that may hold randomization markup; it goes through randomizeText for each
     * version before it is shown.
     */
    private String question;

    /**
     * Instructor's answer; num may hold an expression or randomization markup that getAnswerParser
     * and getAnswerForFeedback resolve per version.
     */
    private NumberWithUnits answer = new NumberWithUnits();

    /**
     * Name of a custom units table, looked up in allUnits as "numeric." plus this name; null means
     * no custom table.
     */
    private String units;
    
    /**
     * Help text for the named units table, filled in by isComplete from the ".help" entry.
     */
    private String help;
    /**
     * Rows of [name, definition] or [name, definition, extra] built by getUnitsTableFrom; every
     * DimensionedParser in this class receives it, and it may be null.
     */
    private String[][] unitsTable; // processed table
    /**
     * Flat map of "numeric.<name>" definitions and "numeric.<name>.help" texts gathered from XML,
     * init and setEnvironment; the writers rebuild tables from it.
     */
    private Properties allUnits = new Properties();

    /**
     * Key returned by Server.persist for unitsTable; appendUnitsHelpLink reuses it while
     * Server.restore still finds the stored table.
     */
    private String unitsTableSessionRef;
    
    private int gradingType = UNSET_TYPE;
    
    /**
     * Required number of significant digits in the two significant-digit grading types; the
     * default is 3.
     */
    private int digit = 3;
    /**
     * Tolerance kept as text so it can be randomized per version; TOLER_ABS uses it as an absolute
     * margin, and TOLER_SIGD uses it as a multiple of the last significant unit.
     */
    private String errStr = "1.0";
    
    /**
     * Percent tolerance text; getPerc parses or randomizes it and falls back to 5 when it cannot.
     */
    private String perc;
    /**
     * When false, the units field is replaced by a hidden field whose value is 1, so the response
     * still carries units that grade accepts.
     */
    private boolean showUnits = true;
    /**
     * Selects parser mode 16 in every DimensionedParser built here, and is passed to the units
     * help page.
     */
    private boolean appendUnits = false;
    
    /**
     * All four flags default to true; a numStyle setting replaces all four at once, turning off
     * every style it does not name.
     */
    private boolean acceptThousands  = true;        // accept thousands separators in number entries
    private boolean acceptScientific = true;        // accept scientific notation in number entries
    private boolean acceptDollars    = true;        // accept dollar signs in number entries
    private boolean acceptArithmetic = true;        // accept arithmetic in number entries
    
    /**
     * isComplete forces this to minus whenever arithmetic is accepted.
     */
    private int negStyle = NEG_STYLE_MINUS; // style to present negative numbers

    // construct empty object (reconstitution mechanism only)
    NumericQuestion() {
    }

    /**
     * Copies settings from the parsed XML question. Absent elements keep their defaults, while an
     * unknown grading type, a non-integer digit count or a custom unit with a blank name or
     * definition aborts with InitException.
     */
    @Override
    public void readElementsFrom(Ques input) throws InitException {
        super.readElementsFrom(input);

        this.question = this.trimEmptifyNull(input.text);

        // answer
        if (input.answer != null) {
            // The answer is split into its numeric and units components; missing units become ""
            // rather than null, so isComplete accepts a dimensionless answer.
            this.answer.num = this.trimNullifyEmpty(input.answer.getNumericComponent());
            String youknits = this.trimNullifyEmpty(input.answer.getUnitsComponent());
            this.answer.units = youknits == null ? "" : youknits;
        }

        // units
        this.units = this.trimNullifyEmpty(input.units);
        // appendUnits is read only when a units table is named; a missing attribute makes trim
        // throw inside the try, which is taken as false.
        if (this.units != null) {
            try {
                this.appendUnits = input.appendUnits.trim().equalsIgnoreCase("true");
            } catch (Exception ex) {
                this.appendUnits = false;
            }
        }
        // showUnits stays true unless the attribute reads "false" in any letter case.
        if (this.trimNullifyEmpty(input.showUnits) != null) {
            this.showUnits = !input.showUnits.trim().equalsIgnoreCase("false");
        }
        if (input.numeric != null) {
            // Each custom table is stored under "numeric.<name>" and its help under
            // "numeric.<name>.help", the same key scheme init and setEnvironment use, so
            // isComplete can find it by name.
            for (int i = 0; i < input.numeric.size(); i++) {
                UnitsTable ut = input.numeric.get(i);
                if (this.trimNullifyEmpty(ut.getName()) == null || this.trimNullifyEmpty(ut.getDef()) == null) {
                    throw new InitException("Empty name or definition in custom units");
                }
                this.allUnits.put("numeric." + ut.getName().trim(), ut.getDef().trim());
                if (this.trimNullifyEmpty(ut.getHelp()) != null) {
                    this.allUnits.put("numeric." + ut.getName().trim() + "." + "help", ut.getHelp().trim());
                }
            }
        }

        // grading
        String grad = this.trimNullifyEmpty(input.grading);
        // An absent grading element leaves UNSET_TYPE, which isComplete reports later; an
        // unrecognised value fails right away.
        if (grad != null) {
            if (grad.equals(EXACT_SIGD_STR)) {
                this.gradingType = EXACT_SIGD;
            } else if (grad.equals(EXACT_VALUE_STR)) {
                this.gradingType = EXACT_VALUE;
            } else if (grad.equals(TOLER_ABS_STR)) {
                this.gradingType = TOLER_ABS;
            } else if (grad.equals(TOLER_PERC_STR)) {
                this.gradingType = TOLER_PERC;
            } else if (grad.equals(TOLER_SIGD_STR)) {
                this.gradingType = TOLER_SIGD;
            } else {
                throw new InitException(MessageUtils.getMessage("NumericQuestion.UnknownGradingType") + " " + grad);
            }
        }

        // digit
        if (input.digit != null) {
            // A non-integer digit count is rethrown as InitException carrying the parser's
            // message.
            try {
                this.digit = Integer.parseInt(input.digit.trim());
            } catch (NumberFormatException nfe) {
                throw new InitException(nfe.getMessage());
            }
        }

        // err
        if (this.trimNullifyEmpty(input.err) != null) {
            this.errStr = input.err.trim();
        }

        // perc
        if (this.trimNullifyEmpty(input.perc) != null) {
            this.perc = input.perc.trim();
        }

        // negStyle
        if (this.trimNullifyEmpty(input.negStyle) != null) {
            // Any value other than "both" or "paren" falls back to the minus style.
            String s = input.negStyle.trim().toLowerCase();
            if (s.equals("both")) {
                this.negStyle = NEG_STYLE_BOTH;
            } else if (s.equals("paren")) {
                this.negStyle = NEG_STYLE_PAREN;
            } else {
                this.negStyle = NEG_STYLE_MINUS;
            }
        }

        // numStyle
        if (input.numStyle != null) {
            // The test is for substrings, so "thousands dollars" enables those two styles and
            // disables scientific notation and arithmetic; the space-joined string the writers
            // produce reads back the same way.
            String numsty = input.numStyle.trim();
            this.acceptThousands  = numsty.indexOf("thousands")>-1;
            this.acceptScientific = numsty.indexOf("scientific")>-1;
            this.acceptDollars    = numsty.indexOf("dollars")>-1;
            this.acceptArithmetic = numsty.indexOf("arithmetic")>-1;
        }
    }

    /**
     * Applies one setting whose key arrives split on dots, so "answer.num" comes as ["answer",
     * "num"] and "numeric.metric.help" as ["numeric", "metric", "help"]; keys it does not know go
     * to Question.init.
     */
    @Override
    public void init(String[] fields, String value) throws InitException {
        String var = fields[0];
        if (var.equals("question")) {
            this.question = value;
        } else if (var.equals("answer")) {
            // An answer key must name either num or units as its second part; anything else is
            // rejected.
            if (fields[1].equals("num")) {
                this.answer.num = value.trim();
            } else if (fields[1].equals("units")) {
                this.answer.units = value.trim();
            } else {
                throw new InitException(MessageUtils.getMessage("NumericQuestion.UnknownField") + " answer." + fields[1]);
            }
        } else if (var.equals("units")) {
            this.units = value.trim();
        } else if (var.equals("grading")) {
            if (value.equals(EXACT_SIGD_STR)) {
                this.gradingType = EXACT_SIGD;
            } else if (value.equals(EXACT_VALUE_STR)) {
                this.gradingType = EXACT_VALUE;
            } else if (value.equals(TOLER_ABS_STR)) {
                this.gradingType = TOLER_ABS;
            } else if (value.equals(TOLER_PERC_STR)) {
                this.gradingType = TOLER_PERC;
            } else if (value.equals(TOLER_SIGD_STR)) {
                this.gradingType = TOLER_SIGD;
            } else {
                throw new InitException(MessageUtils.getMessage("NumericQuestion.UnknownGradingType") + " " + value);
            }
        } else if (var.equals("digit")) {
            // A non-integer digit value here propagates the NumberFormatException from parseInt
            // rather than an InitException.
            this.digit = Integer.parseInt(value.trim());
        } else if (var.equals("err")) {
            this.errStr = value.trim();
        } else if (var.equals("perc")) {
            this.perc = value.trim();
        } else if (var.equals("showUnits")) {
            this.showUnits = !value.trim().equalsIgnoreCase("false");
        } else if (var.equals("appendUnits")) {
            this.appendUnits = value.trim().equalsIgnoreCase("true");
        } else if (var.equals("negStyle")) {
            String s = value.trim().toLowerCase();
            if (s.equals("both")) {
                this.negStyle = NEG_STYLE_BOTH;
            } else if (s.equals("paren")) {
                this.negStyle = NEG_STYLE_PAREN;
            } else {
                this.negStyle = NEG_STYLE_MINUS;
            }
        }
        else if (var.equals("numStyle")) {
            // Same substring test as readElementsFrom: each style not named in the value is turned
            // off.
            this.acceptThousands  = value.indexOf("thousands")>-1;
            this.acceptScientific = value.indexOf("scientific")>-1;
            this.acceptDollars    = value.indexOf("dollars")>-1;
            this.acceptArithmetic = value.indexOf("arithmetic")>-1;
        } else if (var.equals("numeric")) {
            // Rebuilds the flat allUnits key from the parts, so ["numeric", "metric", "help"] is
            // stored as "numeric.metric.help"; any other length uses only the first two parts.
            if (fields.length == 3 && fields[2].equals("help")) {
                this.allUnits.put(fields[0] + "." + fields[1] + "." + fields[2], value);
            } else {
                this.allUnits.put(fields[0] + "." + fields[1], value);
            }
        } else {
            // check for Question patterns before throwing exception
            super.init(fields, value);
        }
    }

    /**
     * Checks the question and fills derived state, so it must run after all settings and
     * setEnvironment. It returns the value stored by setQuestionOK.
     */
    @Override
    protected boolean isComplete() {
        // does all the Question tests and clears incompleteMsg
        resetIncompleteMsg();
        boolean complete = super.isComplete();

        // numeric units
        if (this.units != null) {
            // If the named table is not in allUnits, getProperty returns null and
            // getUnitsTableFrom passes that through, so the parsers receive no custom table.
            this.unitsTable = this.getUnitsTableFrom(
                this.allUnits.getProperty("numeric." + this.units, null));
            this.help = this.allUnits.getProperty(
                "numeric." + this.units + ".help", null);
            if (this.help != null) {
                this.help = this.help.trim();
            }
        }

        // Significant-digit grading counts digits in the typed number, so arithmetic is switched
        // off first; this must come before the next step.
        if (this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD) {
            this.acceptArithmetic = false;
        }

        // Because of the order above, a significant-digit question keeps a paren or both style,
        // while any question that accepts arithmetic is forced to the minus style.
        if (this.acceptArithmetic) {
            this.negStyle = NEG_STYLE_MINUS;
        }

        // question text
        if (this.question == null) {
            // A blank question gets placeholder text instead of an error, so it still counts as
            // complete.
            if (this.isBlank()) {
                this.question = MessageUtils.getMessage("NumericQuestion.Unset");
            } else {
                this.incompleteMsg.append(MessageUtils.getMessage("NumericQuestion.QuestionFieldUnset")).append("\n");
            }
        }

        // answer text
        if (this.answer.num == null || this.answer.units == null) {
            // Only null parts fail here; empty units are allowed, since readElementsFrom stores
            // missing units as "".
            this.incompleteMsg.append(MessageUtils.getMessage("NumericQuestion.AnswerFieldUnset")).append("\n");
        }

        // grading type
        if (this.gradingType == UNSET_TYPE) {
            this.incompleteMsg.append(MessageUtils.getMessage("NumericQuestion.GradingTypeUnset")).append("\n");
        }

        // set "ok" flag and return true if no errors were added above
        complete &= this.incompleteMsg.length() == 0;
        return this.setQuestionOK(complete);
    }

    /**
     * Checks one version by building the instructor's parser for it and recording any exception
     * message. incompleteMsg is not reset here, so messages left by isComplete() also make this
     * return false.
     */
    @Override
    protected boolean isComplete(Version v) {
        // checks to make sure the parser doesn't bomb
        // the parser does its own randomization

        // make sure the parser doesn't bomb
        try {
            getAnswerParser(v, this.answer);
        } catch (Exception ex) {
            this.incompleteMsg.append(ex.getMessage());
        }

        // set & return "ok" flag
        boolean complete = this.incompleteMsg.length() == 0;
        return this.setAlgorithmOK(complete);
    }

    /**
     * Parses a ';'-separated table such as "m=1; km=1000 m, kilometre" into [["m","1"],
     * ["km","1000 m","kilometre"]]. The text after the first comma is split off before the '=' is
     * searched, and blank segments are skipped. A line without '=' makes substring throw, which
     * logs the table and returns null for the whole table.
     */
    private String[][] getUnitsTableFrom(String table) {
        if (table == null) {
            return null;
        }
        StringTokenizer stz = new StringTokenizer(table, ";");
        Vector v = new Vector();
        while (stz.hasMoreTokens()) {
            String line = stz.nextToken().trim();
            if (line.length() > 0) {
                v.add(line);
            }
        }
        String utab[][] = new String[v.size()][];
        for (int i = 0; i < v.size(); i++) {
            String line = v.get(i).toString();
            try {
                int k = line.indexOf(",");
                if (k >= 0) {
                    utab[i] = new String[3];
                    utab[i][2] = line.substring(k + 1).trim();
                    line = line.substring(0, k);
                } else {
                    utab[i] = new String[2];
                }
                k = line.indexOf("=");
                utab[i][0] = line.substring(0, k).trim();
                utab[i][1] = line.substring(k + 1).trim();
            } catch (Exception ex) {
                Server.err.println(MessageUtils.getMessage("NumericQuestion.ErrorReadingLine", new Object[] {i}) + "\n" + table);
                return null;
            }
        }
        return utab;
    }

    /**
     * Writes the settings back into the XML shape readElementsFrom reads. Only the fields that
     * matter for the grading type are written; for example TOLER_PERC writes perc but not err or
     * digit.
     */
    @Override
    public void writeElementsTo(Ques ques) {
        super.writeElementsTo(ques);

        ques.text = this.trimEmptifyNull(this.question);

        // Two slots in a fixed order, number at index 0 and units at index 1, matching the
        // components readElementsFrom takes apart.
        Vector<Object> answerComponents = new Vector<Object>();
        answerComponents.setSize(2);
        answerComponents.setElementAt(this.answer.num, 0);
        answerComponents.setElementAt(this.answer.units, 1);

        ques.answer = new Answer("Numeric", answerComponents);

        ques.showUnits = this.showUnits ? "true" : "false";

        switch (this.gradingType) {
        case TOLER_SIGD:
            ques.grading = "toler_sigd";
            ques.digit = "" + this.digit;
            ques.err = "" + this.errStr;
            break;
        case TOLER_PERC:
            ques.grading = "toler_perc";
            ques.perc = "" + this.perc;
            break;
        case TOLER_ABS:
            ques.grading = "toler_abs";
            ques.err = "" + this.errStr;
            break;
        case EXACT_SIGD:
            ques.grading = "exact_sigd";
            ques.digit = "" + this.digit;
            break;
        // This default branch covers both EXACT_VALUE and UNSET_TYPE, so an unset question is
        // saved as exact_value.
        default:
            ques.grading = "exact_value";
            break;
        }

        // units and appendUnits are written only when a table is named, matching readElementsFrom,
        // which reads appendUnits only in that case.
        if (this.units != null) {
            ques.units = this.units;
            ques.appendUnits = this.appendUnits ? "true" : "false";
        }
        
        switch (negStyle)
        {
        case NEG_STYLE_PAREN:
            ques.negStyle = "paren";
            break;
        case NEG_STYLE_BOTH:
            ques.negStyle = "both";
            break;
        case NEG_STYLE_MINUS:
        default:
            ques.negStyle = "minus";
            break;
        }

        // custom units tables (name and definition) with their help texts
        if (this.allUnits != null && this.allUnits.size() > 0) {
            List<UnitsTable> unitsTables = new ArrayList<UnitsTable>();
            Map<String, String> unitsHelp = new HashMap<String, String>();
            Enumeration e = this.allUnits.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();
                String val = this.allUnits.get(key).toString();
                if (key.startsWith("numeric.")) {
                    key = key.substring(8);
                    if (!key.endsWith(".help")) {
                        unitsTables.add(new UnitsTable(key, val));
                    } else {
                        key = key.substring(0, key.lastIndexOf(".help"));
                        unitsHelp.put(key, val);
                    }
                }
            }
            for (UnitsTable ut : unitsTables) {
                ut.setHelp(unitsHelp.get(ut.getName()));
            }
            ques.numeric = new Vector<UnitsTable>(unitsTables);
        }
        // Joins the four style words with single spaces and leaves empty slots for disabled ones,
        // so only thousands and dollars gives "thousands  dollars ", which the substring test
        // reads back correctly.
        ques.numStyle = (this.acceptThousands  ? "thousands" : "")    + " " +
                        (this.acceptScientific ? "scientific" : "")   + " " +
                        (this.acceptDollars    ? "dollars" : "")      + " " +
                        (this.acceptArithmetic ? "arithmetic" : "");
    }

    /**
     * Writes the same flat keys init accepts, so a table written here can be replayed through
     * init; every allUnits entry is copied under its full key, and Question's fields are added
     * last.
     */
    @Override
    public void writeFieldsTo(Hashtable t) {
        t.put("question", this.question);
        t.put("answer.num", this.answer.num);
        t.put("answer.units", this.answer.units);
        t.put("showUnits", this.showUnits ? "true" : "false");

        switch (this.gradingType) {
        case TOLER_SIGD:
            t.put("grading", "toler_sigd");
            t.put("digit", "" + this.digit);
            t.put("err", "" + this.errStr);
            break;
        case TOLER_PERC:
            t.put("grading", "toler_perc");
            t.put("perc", this.perc);
            break;
        case TOLER_ABS:
            t.put("grading", "toler_abs");
            t.put("err", "" + this.errStr);
            break;
        case EXACT_SIGD:
            t.put("grading", "exact_sigd");
            t.put("digit", "" + this.digit);
            break;
        default:
            t.put("grading", "exact_value");
            break;
        }

        if (this.units != null) {
            t.put("units", this.units);
            t.put("appendUnits", this.appendUnits ? "true" : "false");
        }
        
        switch (negStyle)
        {
        case NEG_STYLE_PAREN:
            t.put("negStyle", "paren");
            break;
        case NEG_STYLE_BOTH:
            t.put("negStyle", "both");
            break;
        case NEG_STYLE_MINUS:
        default:
            t.put("negStyle", "minus");
            break;
        }

        Enumeration e = this.allUnits.keys();
        while (e.hasMoreElements()) {
            String name = e.nextElement().toString();
            t.put(name, this.allUnits.get(name));
        }
        
        t.put("numStyle", 
            (this.acceptThousands  ? "thousands" : "")    + " " +
            (this.acceptScientific ? "scientific" : "")   + " " +
            (this.acceptDollars    ? "dollars" : "")      + " " +
            (this.acceptArithmetic ? "arithmetic" : ""));

        super.writeFieldsTo(t);
    }

    @Override
    public String getResponseType() {
        // Responses always arrive as a StringListResponse holding the number at index 0 and the
        // units at index 1.
        return StringListResponse.getType();
    }

    /**
     * Unpacks a response into trimmed number and units strings. A null response gives two empty
     * strings, so callers can call length and trim without null checks.
     */
    private NumberWithUnits getResponse(Response r) {
        NumberWithUnits n = new NumberWithUnits();

        if (r == null) {
            n.num = "";
            n.units = "";
        } else {
            StringListResponse resp = (StringListResponse) r;
            n.num = ((String) resp.getValue(0)).trim();
            n.units = ((String) resp.getValue(1)).trim();
        }

        return n;
    }

    /**
     * Renders the editable inline fields. The hidden length field tells the response side to
     * expect two values. The help links are handed to addHelpLink with the request rather than
     * written into this markup.
     */
    @Override
    public final String poseInlineHtml(String id, Response prevResponse, Version v,
            HttpServletRequest request, boolean disable) throws RandomizationException {
        NumberWithUnits nwu = getResponse(prevResponse);
        StringBuffer sb = new StringBuffer();
        
        sb.append(this.getResponseTypeTag(id));
        
        sb.append("<INPUT TYPE=\"hidden\"  NAME=\"ans." + id + ".length\" VALUE=\"2\">");
        
        sb.append("<SPAN>");
        sb.append("<INPUT TYPE=\"text\" NAME=\"ans." + id + ".0\" ")
            .append(" placeholder=\"")
            .append(MessageUtils.getMessage("NumericQuestion.Number"))
            .append("\" ");

        if (disable) {
            sb.append(" readonly=\"readonly\" ");
        }

        // Earlier answers are written back HTML-escaped so quotes or angle brackets in them cannot
        // break out of the VALUE attribute.
        sb.append("VALUE=\"")
            .append(escapeHtml(nwu.num)).append("\" SIZE=\"8\">");

        appendNumberHelpLink(request, "ans." + id + ".0",
            MessageUtils.getMessage("NumericQuestion.Number.Help"),
            request.getSession().getAttribute("wsQuestionEngine") != null,
            true);

        if (this.showUnits) {
            sb.append(" <INPUT TYPE=\"text\" NAME=\"ans." + id + ".1\" ")
                .append(" placeholder=\"")
                .append(MessageUtils.getMessage("NumericQuestion.Units"))
                .append("\" ");

            if (disable) {
                sb.append(" readonly=\"readonly\" ");
            }

            sb.append("VALUE=\"").append(escapeHtml(nwu.units)).append("\" SIZE=\"12\">");
            appendUnitsHelpLink(request, "ans." + id + ".1",
                MessageUtils.getMessage("NumericQuestion.Units.Help"),
                request.getSession().getAttribute("wsQuestionEngine") != null,
                true);
        }
        else {
            // With units hidden, the submitted units are "1", which keeps grade from scoring the
            // response zero for empty units.
            sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ")
                .append("VALUE=\"1\" SIZE=\"12\">");
        }
        sb.append("</SPAN>");
        return sb.toString();
    }

    /**
     * Renders the field for the question engine. If the answer was correct and indicators or the
     * answer are shown, or if the field is disabled, the number appears as text. In that text case
     * a hidden input still submits the value unless the field is disabled. The units follow the
     * same pattern, but stay editable only when the answer is wrong and the field is enabled.
     */
    @Override
    public final String poseInlineHtmlForQE(String id, Response prevResponse, Version v,
            HttpServletRequest request, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText)
            throws RandomizationException {

        StringBuffer qu = renderQuestionText(v, renderQuestionText);
        
        NumberWithUnits nwu = getResponse(prevResponse);
        StringBuffer sb = new StringBuffer();
        sb.append(this.getResponseTypeTag(id));

        sb.append("<INPUT TYPE=\"hidden\"  NAME=\"ans." + id + ".length\" VALUE=\"2\">");
        
        sb.append("<SPAN>");
        // The indicator image is named after the number field, so it can be tied to that input.
        if(showIndicators){
        	String imageFieldName = "ans." + id + "." + 0;
        	if(correct){
        		sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/correct_small.png\">&nbsp;");
        	}else{
        		sb.append("&nbsp;<img class=\"questionErrorIndicator\" name=\"" + imageFieldName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">&nbsp;");
        	}
        }
        if((correct && (showIndicators || showAnswer)) || disable){
        	String valueToShow;
        	// An empty earlier number is shown as a disabled field styled as an error instead of
        	// as blank text.
        	if("".equals(nwu.num.trim())){
        		valueToShow = "<input type=\"text\" class=\"mpl_field error\" disabled=\"disabled\">";
        	}else if(!correct){
        		valueToShow = "<span class=\"mghIncorrectAnswer\">" + escapeHtml(nwu.num) + "</span>";
        	}else{
        		valueToShow = escapeHtml(nwu.num);
        	}
        	
        	sb.append(valueToShow);
        	if(!disable){
        		sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".0\" ");
        		sb.append("VALUE=\"")
        		.append(escapeHtml(nwu.num)).append("\" SIZE=\"8\">");
        	}
        }else{
        	sb.append("<INPUT TYPE=\"text\" NAME=\"ans." + id + ".0\" ");

        	if (disable) {
        		sb.append(" readonly=\"readonly\" ");
        	}

        	sb.append("VALUE=\"")
        	.append(escapeHtml(nwu.num)).append("\" SIZE=\"8\">");
        	
        	if (!disable) {
        		
        		appendNumberHelpLink(request, "ans." + id + ".0",
        				MessageUtils.getMessage("NumericQuestion.Number.Help"), true, true);
        	}
        }
        if (this.showUnits) {
        	if(!correct && !disable){
                sb.append(" <INPUT TYPE=\"text\" NAME=\"ans." + id + ".1\" ");

                if (disable) {
                    sb.append(" readonly=\"readonly\" ");
                }
                sb.append("VALUE=\"").append(escapeHtml(nwu.units)).append("\" SIZE=\"12\"")
                	.append(" placeholder=\"")
                    .append(MessageUtils.getMessage("NumericQuestion.Units"))
                    .append("\"")
                    .append(">");
                
                if (!disable) {
                    appendUnitsHelpLink(request, "ans." + id + ".1",
                        MessageUtils.getMessage("NumericQuestion.Units.Help"), true, true);
                }
        	}else{
            	String valueToShow;
            	if("".equals(nwu.units.trim())){
            		// With empty units, the error-styled field appears only if the number is empty
            		// too, so a dimensionless correct answer shows nothing extra.
            		valueToShow = "".equals(nwu.num.trim()) ? "&nbsp;&nbsp;<input type=\"text\" class=\"mpl_field error\" disabled=\"disabled\">" : "";
            	}else if(!correct){
            		valueToShow = "<span class=\"mghIncorrectAnswer\">&nbsp;" + escapeHtml(nwu.units) + "</span>";
            	}else{
            		valueToShow = escapeHtml(nwu.units);
            	}
                sb.append(valueToShow);
                
            	if(!disable){
            		sb.append(" <INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ");
                    sb.append("VALUE=\"")
                        .append(escapeHtml(nwu.units)).append("\" SIZE=\"12\"")
                    	.append(" placeholder=\"")
                        .append(MessageUtils.getMessage("NumericQuestion.Number"))
                        .append("\"")
                        .append(">");
            	}
        	}
        }else{
            // Hidden units default to "1" here as in the other renderers.
            sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ")
                .append("VALUE=\"1\" SIZE=\"12\">");
        }
        sb.append("</SPAN>");
        
        // The correct answer is shown without its tolerance, through showCorrectAnswer.
        if(showAnswer){
            sb.append(showCorrectAnswer(prevResponse, v));
        }
        // The rendered question text, if requested, comes before the fields in the returned
        // markup.
        qu.append(sb.toString());

        return qu.toString();

    }

	/**
	 * Returns the randomized question text followed by a line break, or an empty buffer when the
	 * flag is false, so callers can always append to it.
	 */
	private StringBuffer renderQuestionText(Version v,
			boolean renderQuestionText) throws RandomizationException {
		StringBuffer qu = new StringBuffer();
        if(renderQuestionText){
      	  qu.append(this.randomizeText(this.question, v));
            qu.append("<br>\n");
	
        }
		return qu;
	}

    /**
     * Carries the earlier response through hidden fields so it is resubmitted unchanged while the
     * question is not shown; hidden units use the same "1" value as the visible renderers.
     */
    public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request)
            throws RandomizationException {

        StringBuffer target = new StringBuffer();
        String name = "ans." + id + ".0";
        NumberWithUnits nwu = getResponse(prev);

        target.append(this.getResponseTypeTag(id));
        target.append("<input type=\"hidden\" name=\"ans." + id + ".length\" ");
        target.append("value=\"" + 2 + "\">");
        target.append("<input type=\"hidden\" ");
        target.append("name=\"" + name + "\" ");
        target.append("value=\"" + escapeHtml(nwu.num) + "\">\n");

        if (this.showUnits) {
            target.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ");
            target.append("VALUE=\"")
                .append(escapeHtml(nwu.units))
                .append("\"/>");
        }
        else {
            target.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ")
                .append("VALUE=\"1\"/>");
        }

        return target.toString();
    }
    
    /**
     * Full-page layout with the question text and a table of fields. Any exception here, including
     * a randomization failure, is turned into the error report in place of the markup.
     */
    @Override
    public String poseInHtml(String id, Response prevResponse, Version v,
            HttpServletRequest request) {
        NumberWithUnits nwu = getResponse(prevResponse);
        StringBuffer sb = new StringBuffer();
        try {
            sb.append(this.getResponseTypeTag(id));
            sb.append("<INPUT TYPE=\"hidden\"  NAME=\"ans." + id + ".length\" VALUE=\"2\">");
            sb.append(this.randomizeText(this.question, v));
            sb.append("<P>\n");
            sb.append("<TABLE>\n");
            sb.append("<TR>\n");
            sb.append("<TD>");
            sb.append("<INPUT TYPE=\"text\" NAME=\"ans." + id + ".0\" ");
            sb.append("VALUE=\"")
                .append(escapeHtml(nwu.num)).append("\" SIZE=\"8\"")
                .append(" placeholder=\"")
                .append(MessageUtils.getMessage("NumericQuestion.Number"))
                .append("\"")
                .append(">");
            sb.append("</TD>\n");
            sb.append("<TD>");
            if (this.showUnits) {
                sb.append("<INPUT TYPE=\"text\" NAME=\"ans." + id + ".1\" ").append("VALUE=\"")
                    .append(escapeHtml(nwu.units)).append("\" SIZE=\"12\"")
                    .append(" placeholder=\"")
                    .append(MessageUtils.getMessage("NumericQuestion.Units"))
                    .append("\"")
                    .append(">");
            } else {
                sb.append("<INPUT TYPE=\"hidden\" NAME=\"ans." + id + ".1\" ").append("VALUE=\"1\"")
                        .append(">");
            }
            sb.append("</TD>\n");
            sb.append("</TR>\n");
            appendNumberHelpLink(request, "ans." + id + ".0",
                MessageUtils.getMessage("NumericQuestion.Number.Help"),
                request.getSession().getAttribute("wsQuestionEngine") != null,
                false);
            if (this.showUnits) {
                appendUnitsHelpLink(request, "ans." + id + ".1",
                    MessageUtils.getMessage("NumericQuestion.Units.Help"),
                    request.getSession().getAttribute("wsQuestionEngine") != null,
                    false);
            }
            sb.append("</TABLE>\n");
            return sb.toString();
        } catch (Exception ex) {
            return this.reportRandomizationError(MessageUtils.getMessage("NumericQuestion.QuestionError"), this.question, ex);
        }
    }

    /**
     * The static form shows only the randomized question text, with no input fields.
     */
    @Override
    public String poseInStaticHtml(Version v) {
        try {
            return this.randomizeText(this.question, v);
        } catch (RandomizationException ex) {
            return this.reportRandomizationError(MessageUtils.getMessage("NumericQuestion.QuestionError"), this.question, ex);
        }
    }

    /**
     * The static inline form is a fixed blank line for the student to write on.
     */
    @Override
    public final String poseStaticInlineHtml(Version v) throws RandomizationException {
        return "____________";
    }

    /**
     * Returns null for a valid response, or an error string describing the
     * formatting problem.
     */
    @Override
    public String getFormatErrors(Response r, Version v) {

        // The significant-digit check below works on the raw typed text, before
        // getNumberForStudent removes commas or dollar signs.
        NumberWithUnits nwu = getResponse(r);

        // allow for empty response
        if (nwu.num.length() == 0) {
            // An empty number field returns this message, so an empty entry counts as a format
            // error.
            return MessageUtils.getMessage("NumericQuestion.EmptyResponseField");
        }

        // check sig. figs if they are involved
        if ((this.gradingType == TOLER_SIGD || this.gradingType == EXACT_SIGD)
                && getSigDig(nwu.num) != this.digit) {
            return MessageUtils.getMessage("NumericQuestion.IncorrectNumberOfSignificantDigits");
        } else {
            return null;
        }
    }

    /**
     * checks for number entry errors when the student is putting the response in.
     * Returns the error-corrected answer string if it is well-formed.
     */
    private String getNumberForStudent(String s) throws BadNumberException {
        // account for scientific notation written as *10^
        if (this.acceptScientific) {
            s = s.replaceAll("\\*\\s*10\\s*\\^", "E");
        }

        // create output string
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '$':                                   // dollar signs
                    if (!this.acceptDollars) {
                        throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SollarSignsNotAllowed"));
                    }
                    break;

                case 'e':                                   // scientific notation
                case 'E':
                    if (this.acceptScientific) {
                        sb.append("E");
                    } else {
                        throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.ScientificNotationNotAllowed"));
                    }
                    break;

                case ',':                                   // thousands separators
                    if (!this.acceptThousands) {
                        throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.ThousandsSeparatorsNotAllowed"));
                    }
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }
        s = sb.toString().trim();

        // handle negative formatting
        if (this.negStyle == NEG_STYLE_PAREN && s.startsWith("-")) {
            throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.InvalidNegativeNumber"));
        }
        if ((this.negStyle == NEG_STYLE_PAREN || this.negStyle == NEG_STYLE_BOTH) &&
                s.startsWith("(") && s.endsWith(")")) {
            s = "-" + s.substring(1, s.length() - 1);
        }

        // check for legal characters
        if (this.acceptArithmetic) {

            // With arithmetic allowed, the text is checked by evaluating it with no variables. It
            // must give a RealInterval, but the cleaned expression is returned, not its value, and
            // the caller's parsers evaluate it again.
            Object x = null;
            try {
                Parser p = new Parser(s);
                x = p.eval(new String[0], new double[0]);
            } catch (Exception ex) {
                throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SyntaxErrorInArithmetic") + " " + s);
            }
            if (x instanceof RealInterval) {
                return s;
            } else {
                throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SyntaxErrorInArithmetic") + " " + s);
            }
        } else {

            // Without arithmetic, the text must be a plain Java double literal, and the cleaned
            // string is returned unchanged.
            try {
                Double.parseDouble(s);
                return s;
            } catch (NumberFormatException nfe) {
                throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SyntaxErrorInNumber") + " " + s);
            }
        }
    }
    
    /**
     * Builds the number help URL from the current settings so the help page can describe what may
     * be typed. For example, the minus style with thousands and scientific gives
     * "negStyle=minus&thousands=true&scientific=true" after the path that fromQE selects.
     */
    private void appendNumberHelpLink(HttpServletRequest request, String inputId, String text, boolean fromQE, boolean hidden) {
        StringBuilder url = new StringBuilder();
        if (fromQE) {
            url.append("ws/launcher.do?wsActionID=getNumberHelp&wsQuestionEngine=true&");
        } else {
            url.append("modules/gateway.question.NumberHelp?");
        }

        // Any style other than minus or paren, which means both, is sent as "both".
        switch (this.negStyle) {
        case NEG_STYLE_MINUS:
            url.append("negStyle=minus");
            break;
        case NEG_STYLE_PAREN:
            url.append("negStyle=paren");
            break;
        default:
            url.append("negStyle=both");
            break;
        }

        if (this.acceptThousands) {
            url.append("&thousands=true");
        }
        if (this.acceptScientific) {
            url.append("&scientific=true");
        }
        if (this.acceptDollars) {
            url.append("&dollars=true");
        }
        if (this.acceptArithmetic) {
            url.append("&arithmetic=true");
        }

        addHelpLink(request, inputId, text, url.toString(), hidden);
    }

    /**
     * Builds the units help URL. The units table is persisted once and its reference reused while
     * it can still be restored, so the help page can show the custom units; without a table the
     * key stays empty. The question-engine URL ends with an extra '&' after the query.
     */
    private void appendUnitsHelpLink(HttpServletRequest request, String inputId, String text, boolean fromQE, boolean hidden) {
        StringBuilder url = new StringBuilder();
        String query = "key=";
        if (this.unitsTable != null) {
            if (Server.restore(this.unitsTableSessionRef, true) == null) {
                this.unitsTableSessionRef = Server.persist(this.unitsTable,
                        SystemConf.getTestPersist());
            }
            query += this.unitsTableSessionRef;
        }
        if (this.appendUnits) {
            query += "&appendUnits=true";
        }

        if (fromQE) {
            url.append("ws/launcher.do?wsActionID=getUnitsHelp&wsQuestionEngine=true&").append(query).append("&");
        } else {
            url.append("modules/gateway.question.UnitsHelp?").append(query);
        }
        
        addHelpLink(request, inputId, text, url.toString(), hidden);
    }

    /**
     * Normalizes a number entered by the instructor and returns its value.
     */
    private double getNumberForInstructor(String s) throws BadNumberException {
        // account for scientific notation written as *10^
        s = s.replaceAll("\\*\\s*10\\s*\\^", "E");

        // create output string
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '$': // dollar signs
                    break;

                case 'e': // scientific notation
                case 'E':
                    sb.append("E");
                    break;

                case ',': // thousands separators
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }
        s = sb.toString().trim();

        // handle negative formatting
        if ((this.negStyle == NEG_STYLE_PAREN || this.negStyle == NEG_STYLE_BOTH) &&
                s.startsWith("(") && s.endsWith(")")) {
            s = "-" + s.substring(1, s.length() - 1);
        }

        // check for legal characters
        Object x = null;
        try {
            Parser p = new Parser(s, 4);
            x = p.eval(new String[0], new double[0]);
        } catch (Exception ex) {
            throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SyntaxErrorInArithmetic") + " " + s);
        }
        if (x instanceof RealInterval) {
            return IAMath.midpoint((RealInterval) x).lo();
        }

        // Values that do not evaluate to a RealInterval are rejected; getAnswerParser catches this
        // and keeps the instructor's text as entered.
        throw new BadNumberException(MessageUtils.getMessage("NumericQuestion.SyntaxErrorInArithmetic") + " " + sb.toString());
    }

    /**
     * Scores a response as 1.0, the partial credit or 0.0. Empty fields, a bad number, unparsable
     * units or mismatched units give 0. Otherwise the answer interval, scaled by the response
     * units, must meet the student's number. Temperature answers go to gradeTranslatedUnits.
     */
    @Override
    public double grade(Response r, Version v) {
        // The answer is copied so gradeTranslatedUnits can rewrite num without changing the stored
        // answer.
        NumberWithUnits theAnswer = new NumberWithUnits();
        theAnswer.num = this.answer.num;
        theAnswer.units = this.answer.units;

        NumberWithUnits nwu = getResponse(r);

        // handle unanswered problems
        if (nwu.num == null || nwu.num.trim().length() == 0 || nwu.units.trim().length() == 0) {
            return 0.0;
        }

        // handle units-with-translations
        nwu.units = this.normalizeForParsing(nwu.units);
        // Only the instructor's units decide this branch, and only the exact spellings degC, degF
        // and K.
        if (theAnswer.units.equals("degC") || theAnswer.units.equals("degF")
                || theAnswer.units.equals("K")) {
            return gradeTranslatedUnits(r, v, nwu, theAnswer);
        }

        // turn number & units into parsable string
        String numericPart = nwu.num;
        String respStr;
        String unitRespStr;
        String unitAnsStr;
        try {
            numericPart = getNumberForStudent(nwu.num);
            // For number "2.5" and units "km" these become "(2.5) (km)" for the full response and
            // "(1) (km)" for its units alone.
            respStr = "(" + numericPart + ") (" + nwu.units + ")";
            unitRespStr = "(1) (" + nwu.units + ")";
            unitAnsStr = "(1) (" + theAnswer.units + ")";
        } catch (BadNumberException ex) {
            return 0.0;
        }

        // extract statistics for SigDig grading methods
        if (this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD) {
            // Counts the digits of the cleaned number, so commas and dollar signs removed earlier
            // do not affect the count.
            nwu.getStats(numericPart);
        }

        // create answer string
        DimensionedParser responseNumericParser;
        try {
            // mode 16 appends units
            int mode = this.appendUnits ? 16 : 0;
            // parsing the full response rejects malformed input
            new DimensionedParser(respStr, mode, this.unitsTable);
            responseNumericParser = new DimensionedParser(numericPart, mode, this.unitsTable);
        } catch (NumberFormatException nfe) {
            return 0.0;
        }
        DimensionedParser parser = (DimensionedParser) getAnswerParser(v, theAnswer);

        // grade the answer
        double score = 1.0;
        if ((this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD)
                && nwu.digit != this.digit) {
            score = BAD_SIG_FIG_PARTIAL_CREDIT;
        }

        // With a dimensionless answer the units comparison is skipped; otherwise unit parsers
        // built from "(1) (units)" on both sides must be equal, or the score is 0.
        if (!"".equals(theAnswer.units)) {
            int mode = this.appendUnits ? 16 : 0;
            DimensionedParser responseUnitParser = new DimensionedParser(unitRespStr, mode, this.unitsTable).convertToUnitParser();
            DimensionedParser ansUnitParser = new DimensionedParser(unitAnsStr, mode, this.unitsTable).convertToUnitParser();

            if (!ansUnitParser.equals(responseUnitParser)) {
                score = 0.0;
                return score;
            }
        }

        // handle units
        RealInterval responseCoefficient = (RealInterval) getUnitConversionCoefficient(nwu.units);
        RealInterval ansInterval = (RealInterval) getNumericValue(parser);
        RealInterval responseNumericInterval =
            (RealInterval) getNumericValue(responseNumericParser);
        ansInterval = IAMath.div(ansInterval, responseCoefficient);

        // handle significant digits with extra caution
        if (this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD) {
            // Only the answer bounds are rounded to the required digits here; the student's
            // interval is used as parsed.
            ansInterval = new RealInterval(new SignificantDouble(this.digit, ansInterval.lo()).getX(), new SignificantDouble(this.digit, ansInterval.hi()).getX());
        }
        // The intersection result is discarded; only an IAException thrown by it sets the score to
        // 0.
        try {
            IAMath.intersect(ansInterval, responseNumericInterval);
        } catch (IAException ex) {
            score = 0.0;
        }

        return score;
    }

    /**
     * Grades temperatures in degC, degF or K. A degC or degF answer is rewritten into the
     * student's units as an expression. A K answer is matched by converting the student's number
     * to kelvin. For example, a degC answer of 100 against a degF response becomes "(9/5)(100) +
     * 32", which is 212.
     */
    private double gradeTranslatedUnits(Response r, Version v, NumberWithUnits nwu,
            NumberWithUnits theAnswer) {

        double score = 1.0;

        // check the student's units
        if (!nwu.units.equals("degC") && !nwu.units.equals("degF") && !nwu.units.equals("K")) {
            return 0.0;
        }

        // get the student's number
        try {
            nwu.num = getNumberForStudent(nwu.num);
            // Statistics are taken before any conversion, so the digit count reflects what the
            // student typed.
            nwu.getStats(nwu.num);
        } catch (BadNumberException ex) {
            return 0.0;
        }

        // handle partial credit breaks
        if ((this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD)
                && nwu.digit != this.digit) {
            // Same partial credit as BAD_SIG_FIG_PARTIAL_CREDIT, so commentOnResponseInHtml's
            // equality test also matches here.
            score = 0.5;
        }

        // adjust the instructor's number to the student's units
        if (theAnswer.units.equals("degC")) {
            if (!nwu.units.equals("degC")) {
                if (nwu.units.equals("degF")) {
                    // convert degC->degF
                    theAnswer.num = "(9/5)(" + theAnswer.num + ") + 32";
                } else {
                    // convert degC->K
                    theAnswer.num = "(" + theAnswer.num + ") +273.15";
                }
            }
        } else if (theAnswer.units.equals("degF")) {
            if (!nwu.units.equals("degF")) {
                if (nwu.units.equals("degC")) {
                    // convert degF->degC
                    theAnswer.num = "(5/9)((" + theAnswer.num + ") - 32)";
                } else {
                    // convert degF->K
                    theAnswer.num = "(5/9)((" + theAnswer.num + ") - 32) +273.15";
                }
            }
        } else if (theAnswer.units.equals("K") && !nwu.units.equals("K")) {
            // For a kelvin answer, the student's value is converted instead; for example 32 degF
            // becomes "(5/9)((32) - 32) +273.15", which evaluates to 273.15.
            if (nwu.units.equals("degC")) {
                // convert degC->K
                nwu.num = "(" + nwu.num + ") +273.15";
            } else {
                // convert degF->K
                nwu.num = "(5/9)((" + nwu.num + ") - 32) +273.15";
            }

            Object x = null;
            Parser nParser = null;
            try {
                nParser = new Parser(nwu.num);
                x = nParser.eval(new String[0], new double[0]);
            } catch (Exception my_ex) {
                return 0.0;
            }
            if (x instanceof RealInterval) {
                // The converted value is stored as a plain decimal string so it passes through
                // getNumberForStudent again below.
                nwu.num = new Double(((RealInterval) x).lo()).toString();
            } else {
                return 0.0;
            }
        }

        // at this point, compare numbers (instructor & student are in the same units)
        nwu.units = theAnswer.units;
        String numericPart = nwu.num;
        String respStr;
        try {
            numericPart = getNumberForStudent(nwu.num);
            respStr = "(" + numericPart + ") (" + nwu.units + ")";
        } catch (BadNumberException ex) {
            return 0.0;
        }

        // create answer string
        DimensionedParser responseNumericParser;
        try {
            int mode = this.appendUnits ? 16 : 0;
            responseNumericParser = new DimensionedParser(numericPart, mode, this.unitsTable);
        } catch (NumberFormatException nfe) {
            return 0.0;
        }
        DimensionedParser parser = (DimensionedParser) getAnswerParser(v, theAnswer);

        // grade the answer
        double responseCoefficient = 1.0; // responseCoefficient =
                                            // 1.0: units are (already) identical
        RealInterval ansInterval = (RealInterval) getNumericValue(parser);
        RealInterval responseInterval = (RealInterval) getNumericValue(responseNumericParser);

        // adjust the numeric value for units
        if (this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD) {
            ansInterval = new RealInterval(new SignificantDouble(this.digit, ansInterval.lo()
                    / responseCoefficient).getX(), new SignificantDouble(this.digit, ansInterval
                    .hi()
                    / responseCoefficient).getX());

            // Unlike grade, both intervals are rounded to the required digits in the
            // significant-digit modes.
            responseInterval = new RealInterval(new SignificantDouble(this.digit, responseInterval
                    .lo()).getX(), new SignificantDouble(this.digit, responseInterval.hi()).getX());
        } else {
            ansInterval = new RealInterval(ansInterval.lo() / responseCoefficient, ansInterval.hi()
                    / responseCoefficient);
        }
        // As in grade, only an IAException thrown by the intersection makes the score 0.
        try {
            IAMath.intersect(ansInterval, responseInterval);
        } catch (IAException ex) {
            score = 0.0;
        }

        return score;

    }

    /**
     * Evaluates one unit of the given units with every free variable at 1.0, giving the scale
     * factor grade divides the answer interval by.
     */
    private Object getUnitConversionCoefficient(String units) {
        String r = "(1.0) (" + units + ")";
        int mode = this.appendUnits ? 16 : 0;
        DimensionedParser p = new DimensionedParser(r, mode, this.unitsTable);
        String vars[] = p.getVariables();
        int n = vars.length;
        double values[] = new double[n];
        for (int i = 0; i < vars.length; i++) {
            values[i] = 1.0;
        }
        return p.eval(vars, values);
    }

    /**
     * Evaluates a parser with every free variable set to 1.0 and returns the result, which the
     * callers cast to RealInterval.
     */
    private Object getNumericValue(DimensionedParser p) {
        String vars[] = p.getVariables();
        int n = vars.length;
        double values[] = new double[n];
        for (int i = 0; i < vars.length; i++) {
            values[i] = 1.0;
        }
        return p.eval(vars, values);
    }

    /**
     * Null or blank text becomes "1" so the parser strings stay well-formed, and a single trailing
     * period is dropped, so "m." becomes "m"; a lone "." is left as it is.
     */
    private String normalizeForParsing(String s) {
        if (s == null || (s = s.trim()).length() == 0) {
            return "1";
        } else if (s.endsWith(".") && s.length() > 1) { // strip a trailing period
            return s.substring(0, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities so earlier responses can go
     * inside attribute values and text; null is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c); break;
            }
        }
        return out.toString();
    }

    private void handleUnitsWithTranslations(NumberWithUnits nwu) {
        // handle problems w/units-with-translations
    }

   // Builds the parser for the instructor's answer
   private Parser getAnswerParser(Version v, NumberWithUnits theAnswer) {
        // Algorithmic questions randomize both the answer and the error margin for the version. If
        // the answer cannot be randomized its raw text is used, but an unreadable margin throws
        // NumberFormatException. With no grading case matched, for example UNSET_TYPE, the parser
        // returned is null.
        double err;
        NumberWithUnits nwu = new NumberWithUnits();
        if (this.isAlgorithmic()) {
            try {
                nwu.num = this.randomizeNumeric(theAnswer.num, v);
            } catch (RandomizationException ex) {
                nwu.num = theAnswer.num;
            }
            try {
                err = Double.parseDouble(this.randomizeNumeric(this.errStr, v));
            } catch (Exception ex) {
                throw new NumberFormatException(MessageUtils.getMessage("NumericQuestion.CannotUnderstandErrorMargin") + " " + this.errStr);
            }
        } else {
            err = Double.parseDouble(this.errStr);
            nwu.num = theAnswer.num;
        }

        // convert the instructor's number (e.g. 1*10^-9, thousands separators)
        // to a plain decimal value
        try {
            nwu.num = this.normalizeForParsing(nwu.num);
            // The number is stored as Double.toString of its value, so "1*10^-9" becomes "1.0E-9";
            // if it fails to evaluate, the normalized text is kept.
            nwu.num = getNumberForInstructor(nwu.num) + "";
        } catch (BadNumberException ex) {
			// keep the number as entered
        }

        nwu.units = this.normalizeForParsing(theAnswer.units);

        // handle units-with-translations
        this.handleUnitsWithTranslations(nwu);

        // create answer string; mode 16 appends units, mode 4 allows tolerances
        int mode = this.appendUnits ? 16 : 0;
        Parser parser = null;
        switch (this.gradingType) {
        case EXACT_VALUE: {
            String r = "(" + nwu.num + ") (" + nwu.units + ")";
            parser = new DimensionedParser(r, mode, this.unitsTable);
            break;
        }

        case EXACT_SIGD: {
            String s = "(" + nwu.num + ") (" + nwu.units + ")";
            parser = new DimensionedParser(s, mode, this.unitsTable);
            break;
        }

        case TOLER_ABS: {
            // For example, num 9.81, err 0.05 and units "m/s^2" give "(9.81 ? 0.05) (m/s^2)".
            String s = "(" + nwu.num + " ? " + err + ") (" + nwu.units + ")";
            parser = new DimensionedParser(s, mode | 4, this.unitsTable);
            break;
        }

        case TOLER_PERC: {
            // The percent becomes a factor of one plus or minus a fraction, so a perc of 5 appends
            // "(1 ? 0.05)" after the units.
            String s = "(" + nwu.num + ") (" + nwu.units + ") " +
                    "(1 ? " + (this.getPerc(v) / 100.0) + ")";
            parser = new DimensionedParser(s, mode | 4, this.unitsTable);
            break;
        }

        case TOLER_SIGD: {
            // The tolerance is err times the place value of the last required digit; with digit 3
            // and an exponent of 0 from getLSU, the unit is 0.01, so err 1.0 gives "(9.81 ?
            // 0.01)".
            String s = "(" + nwu.num + " ? " + (err * this.getLSU(this.digit, nwu.num)) +
                    ") (" + nwu.units + ")";
            parser = new DimensionedParser(s, mode | 4, this.unitsTable);
            break;
        }
        }

        return parser;
    }

    /**
     * Counts significant digits in typed text. Leading zeros are skipped until a nonzero digit,
     * zeros before a decimal point count only if a point follows, and counting stops at an
     * exponent. Other characters such as '-' or '(' are ignored. "1200" gives 2, "1200." gives 4,
     * "0.0120" gives 3 and "1.20E3" gives 3.
     */
    private static int getSigDig(String s) {
        boolean isAfterDecimalPoint = false; // logic breaks down if fractional digs then no-dec
                                                // point
        int trailingZeros = 0;
        int d = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('1' <= c && c <= '9') {
                d++;
                trailingZeros = 0;
            } else if (c == '0') {
                if (d != 0) {
                    d++;
                    if (!isAfterDecimalPoint) {
                        trailingZeros++;
                    }
                }
            } else if (c == '.') {
                isAfterDecimalPoint = true;
                trailingZeros = 0;
            } else if (c == 'e' || c == 'E') {
                break;
            }
        }
        return d - trailingZeros;
    }

    /**
     * Returns 10 to the power exp - k + 1, where exp is the truncated value of
     * SignificantDouble.log10(|x|), or 0 for zero. With exp 2 and k 3 this is 1, and with exp 0
     * and k 3 it is 0.01. val must parse as a double.
     */
    private double getLSU(int k, String val) {
        double x = Double.parseDouble(val);
        long exp = x == 0.0 ? 0 : (long) SignificantDouble.log10(Math.abs(x));
        return Math.pow(10.0, exp - k + 1);
    }

    /**
     * Builds the feedback: a correct or incorrect banner, hints, the student's answer, and then
     * the correct answer and comment as the answer and comment policies allow for the outcome. A
     * null policy shows everything. The passing score is taken from the response, or 1.0 when
     * there is none, and stored on the object.
     */
    @Override
    public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy) {
        NumberWithUnits nwu = getResponse(r);
        StringBuffer sb = new StringBuffer();

        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
        if (fbPolicy == null) {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        } else {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }
        this.passingScore = r == null ? 1.0 : r.getPassingScore();

        sb.append("\n\n<table>\n");
        sb.append("<tr>\n");
        sb.append("<td width=20></td>\n");
        try {
            sb.append("<td>").append(this.randomizeText(this.question, v)).append("</td>\n");
        } catch (Exception ex) {
            return this.reportRandomizationError(MessageUtils.getMessage("NumericQuestion.FeedbackError"), sb.toString(), ex);
        }

        sb.append("<td width=20></td>\n");
        sb.append("<td>");

        // grade is compared to the stored passingScore, so the outcome shown depends on the
        // response's own threshold.
        if (grade >= this.passingScore) {
            sb.append("<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>")
                .append(MessageUtils.getMessage("Button.Correct.Label"))
                .append("</font></b></div>");
        } else {
            sb.append("<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>")
                .append(MessageUtils.getMessage("Button.Incorrect.Label"))
                .append("</font></b></div>");
        }
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n\n");

        // inline hints after answer indicator and before main comment
        sb.append(this.getRefdHintsAsHtml(r));

        sb.append("<table>\n");
        sb.append("<tr valign=to>");
        sb.append("<td align=right><b>").append(MessageUtils.getMessage("NumericQuestion.YourAnswer")).append("</b></td>\n");
        sb.append("<td>");
        sb.append(escapeHtml(nwu.num));
        if (this.showUnits) {
            sb.append(" ").append(escapeHtml(nwu.units));
        }
        // The note is added only when the grade is exactly the partial credit, regardless of
        // whether that grade passes.
        if (grade == BAD_SIG_FIG_PARTIAL_CREDIT) {
            sb.append(" - ").append(MessageUtils.getMessage("NumericQuestion.IncorrectSignificantDigits"));
        }
        sb.append("</td>");
        sb.append("</tr>\n");

        if (grade >= this.passingScore) {
            switch (ansPolicy) {
            case ALWAYS:
            case CORRECT_RESPONSE:
                sb.append("<tr><td align=right><b>").append(MessageUtils.getMessage("NumericQuestion.CorrectAnswer")).append("</b></td>");
                sb.append("<td>");
                try {
                    // If the answer cannot be randomized or formatted, the raw answer text is
                    // shown instead.
                    sb.append(this.getAnswerForFeedback(r, v));
                } catch (Exception ex) {
                    sb.append(this.answer.num);
                }
                sb.append("</td></tr>\n");
                break;

            default:
                break;
            }
            switch (cmtPolicy) {
            case ALWAYS:
            case CORRECT_RESPONSE:
                if (this.comment != null) {
                    sb.append("<tr valign=top><td align=right><b>").append(MessageUtils.getMessage("NumericQuestion.Comment")).append("</b></td>");
                    sb.append("<td>");
                    try {
                        sb.append(this.randomizeText(this.comment, v));
                    } catch (Exception ex) {
                        // A failure to randomize the comment replaces the whole feedback with the
                        // error report.
                        return this.reportRandomizationError(MessageUtils.getMessage("NumericQuestion.FeedbackError"), sb.toString(), ex);
                    }
                    sb.append("</td></tr>\n");
                }
                break;

            default:
                break;
            }
        } else {
            switch (ansPolicy) {
            case ALWAYS:
            case INCORRECT_RESPONSE:
                sb.append("<tr><td align=right><b>").append(MessageUtils.getMessage("NumericQuestion.CorrectAnswer")).append("</b></td>");
                sb.append("<td>");
                try {
                    sb.append(this.getAnswerForFeedback(r, v));
                } catch (Exception ex) {
                    sb.append(this.answer.num);
                }
                sb.append("</td></tr>\n");
                break;

            default:
                break;
            }
            switch (cmtPolicy) {
            case ALWAYS:
            case INCORRECT_RESPONSE:
                if (this.comment != null) {
                    sb.append("<tr valign=top><td align=right><b>").append(MessageUtils.getMessage("NumericQuestion.Comment")).append("</b></td>");
                    sb.append("<td>");
                    try {
                        sb.append(this.randomizeText(this.comment, v));
                    } catch (Exception ex) {
                        return this.reportRandomizationError(MessageUtils.getMessage("NumericQuestion.FeedbackError"), sb.toString(), ex);
                    }
                    sb.append("</td></tr>\n");
                }
                break;

            default:
                break;
            }
        }
        sb.append("</table>\n\n");

        return sb.toString();
    }

    @Override
    public String getAnswerForFeedback(Response r, Version v)
            throws RandomizationException {
        // Randomizes the answer for the version, then formats it with its tolerance and required
        // digits.
        return this.format(this.randomizeNumeric(this.answer.num, v), this.answer.units, true, v);
    }
    
    /**
     * Same as above, but the caller decides whether the tolerance is shown; showCorrectAnswer
     * passes false.
     */
    public String getAnswerForFeedback(Response r, Version v, boolean showTolerance)
    throws RandomizationException {
        return this.format(this.randomizeNumeric(this.answer.num, v), 
            this.answer.units, showTolerance, v);
	}

    @Override
    public String getAnswerForFeedback(Response r, Version v,
            String questionId) throws RandomizationException {
        // The question id is ignored; the answer is the same for every id.
        return this.getAnswerForFeedback(r, v);
    }

    public String getResponseForFeedback(Response r, Version v)
            throws RandomizationException {
        // Shows the escaped number, and the units only when the units field is visible.
        NumberWithUnits nwu = getResponse(r);
        StringBuffer sb = new StringBuffer();
        sb.append(escapeHtml(nwu.num));
        if (this.showUnits) {
            sb.append(" ").append(escapeHtml(nwu.units));
        }
        return sb.toString();
    }

    @Override
    public String getResponseForFeedback(Response r, Version v,
            String questionId, int attempt) throws RandomizationException {
        return getResponseForFeedback(r, v);
    }

    /**
     * Formats an answer for display. A parsable number is rounded to the required digits or passed
     * through numfmt, while anything else, such as an expression, is shown as given. Absolute and
     * significant-digit tolerances come before the units, and a percent tolerance comes after
     * them.
     */
    private String format(String num, String units, boolean showTolerance, Version v) {

        // handle numbers
        String fmtNum;
        try {
            double x = Double.parseDouble(num);
            if (this.gradingType == EXACT_SIGD || this.gradingType == TOLER_SIGD) {
                SignificantDouble sgd = new SignificantDouble(this.digit, x);
                fmtNum = sgd.toString();
            } else {
                fmtNum = this.numfmt(x);
            }
        } catch (Exception ex) {
            fmtNum = num;
        }
        try {
            if (showTolerance && this.gradingType == TOLER_ABS) {
                double err = Double.parseDouble(this.randomizeNumeric(this.errStr, v));
                fmtNum += "&plusmn;" + this.numfmt(err);
            } else if (showTolerance && this.gradingType == TOLER_SIGD) {
                double err = Double.parseDouble(this.randomizeNumeric(this.errStr, v));
                // For example, digit 3, err 1.0 and num 9.81 give a tolerance of 0.01 when getLSU
                // returns exponent 0.
                fmtNum += "&plusmn;" + this.numfmt(err * (this.getLSU(this.digit, num)));
            }
        } catch (Exception ex) {
            // Anything broke in the rand section above, we not show the tolerance value.
        }

        // handle units
        if (this.showUnits) {
            // Empty units are shown as a bracketed no-units message rather than left blank.
            fmtNum += "&nbsp;" + (units.length() == 0 ? ("[" + MessageUtils.getMessage("NumericQuestion.NoUnits") + "]") : units);
        }

        // tolerance as percent, if appropriate
        if (showTolerance && this.gradingType == TOLER_PERC && this.getPerc(v) > 0.0) {
            fmtNum += "&nbsp;&plusmn;&nbsp;" + Double.toString(this.getPerc(v)) + "%";
        }

        // indicate the required number of significant digits
        if (showTolerance && (this.gradingType == TOLER_SIGD || this.gradingType == EXACT_SIGD)) {
            fmtNum += "&nbsp;[" + MessageUtils.getMessage("NumericQuestion.SignificantDigitsRequired", new Object[] {this.digit}) + "]";
        }

        return fmtNum;
    }

    /**
     * A question engine session can override the stored percent through the "eztotolerance"
     * request attribute. Otherwise perc is parsed directly, then randomized for the version, and 5
     * is kept if both fail with the caught exceptions.
     */
    private double getPerc(Version v) {
        //Override the stored percentage tolerance if it is set on the 
        //request by the question engine.
        HttpServletRequest request;
        if ((request = UTF8Filter.webContext().getHttpServletRequest()) != null
                && request.getSession().getAttribute("wsQuestionEngine") != null
                && request.getAttribute("eztotolerance") != null) {
                if (request.getAttribute("eztotolerance") != null) {
                    return Double.valueOf(request.getAttribute("eztotolerance").toString());
                }
        }
        // Try to get perc and if you can't, try randomizing it.
        double p = 5.0;
        try {
            p = Double.valueOf(this.perc);

        } catch (NumberFormatException ex) {
            try {
                p = Double.valueOf(this.randomizeNumeric(this.perc, v));
            } catch (RandomizationException ex1) {
                
                //Keep the default of 5

            } catch (NumberFormatException ex1) {
                
                //Its over, I can't understand the perc.  Set's its to 5 and have
                //done with it
                
            }
        }
        return p;
    }

    /**
     * Picks scientific, grouped or plain form by magnitude and the accepted styles, formats the
     * absolute value, and then applies the sign by negStyle. Both the minus and the both style use
     * a leading minus, so -0.0005 with scientific accepted prints as "-5E-4".
     */
    private String numfmt(double x) {
        double a = Math.abs(x);
        DecimalFormat fmt;
        if (this.acceptScientific && a != 0.0 && (a > MAX_LONG_FORMAT || a < MIN_LONG_FORMAT))
        {
            fmt = SCI_FORMAT;
        } 
        else if (this.acceptThousands)
        {
            fmt = LONG_FORMAT;
        }
        else
        {
            fmt = PLAIN_LONG_FORMAT;
        }
        String s;
        synchronized(fmt) //synchronize due to format affecting mutual state
        {
            s = fmt.format(a);
        }
        if (x < 0.0)
        {
            switch (this.negStyle)
            {
            case NEG_STYLE_PAREN:
                s = "(" + s + ")";
                break;
            case NEG_STYLE_MINUS:
            case NEG_STYLE_BOTH:
            default:
                s = "-" + s;
                break;
            }
        }
        
        return s;
    }
    
    /**
     * Copies only the "numeric." entries into allUnits; other keys are ignored. isComplete reads
     * these, so this must come first for a shared table to be used.
     */
    @Override
    public void setEnvironment(Properties p) {
        // Only units-tables get initialized in the environment.
        // Units tables begin with "numeric."
        if (p == null) {
            return; // No environment to set!!
        }
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
            String name = e.nextElement().toString();
            if (name.startsWith("numeric.")) {
                this.allUnits.put(name, p.get(name));
            }
        }
    }

    @Override
    public int getNumberOfAttempts(int attemptNumberFromPolicy) {
        // The policy's attempt count is passed through unchanged.
        return attemptNumberFromPolicy;
    }

    @Override
    public String[] getAnswer() {
        // A single element holding "num units" from NumberWithUnits.toString, so getSize returns
        // 1.
        String[] ans = {this.answer.toString()};

        return ans;
    }

    @Override
    public int getSize() {
        return this.getAnswer().length;
    }

    public String showCorrectAnswer(Response r, Version v)
    throws RandomizationException {
        // The label here is fixed English text rather than a message key, and the answer is shown
        // without tolerance.
        return "<span class=\"mghCorrectAnswer\">&nbsp;Correct answer:&nbsp;"
            + this.getAnswerForFeedback(r, v, false) + "</span>";
    }

    public int getGradingType() {
        return this.gradingType;
    }

    /**
     * Setting the type after isComplete does not redo the arithmetic and negStyle adjustments
     * isComplete made.
     */
    public void setGradingType(int gradingType) {
        this.gradingType = gradingType;
    }

    public String getPerc() {
        return this.perc;
    }

    public void setPerc(String perc) {
        this.perc = perc;
    }
    
    /**
     * Numeric answer + units
     *
     */
    static class NumberWithUnits implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Number text: the instructor's value or expression, or the student's typed entry.
         */
        String num;
        /**
         * Units text; for the instructor's answer, "" means dimensionless.
         */
        String units;
        
        /**
         * statistics for each response
         */
        int digit = -1;
        /**
         * Counts of significant digits before and after the decimal point; -1 until getStats runs.
         */
        int beforeDot = -1;
        int afterDot = -1;
        /**
         * Exponent value that follows e or E, or 0.0 when there is none.
         */
        double exp;

        /**
         * Counts digits with the same rules as getSigDig and also records before-point and
         * after-point counts and the exponent. "12.30E2" gives digit 4, beforeDot 2, afterDot 2
         * and exp 2.0. Text after E that is not a number makes parseDouble throw out of this
         * method.
         */
        public void getStats(String s) {
            this.digit = 0;
            this.beforeDot = 0;
            this.afterDot = 0;
            this.exp = 0.0;

            boolean isAfterDecimalPoint = false; // logic breaks down if fractional digs then no-dec point
            int trailingZeros = 0;
            int d = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ('1' <= c  && c <= '9') {
                    d++;
                    trailingZeros = 0;
                    
                    if (!isAfterDecimalPoint) {
                        beforeDot++;
                    }
                    else {
                        afterDot++;
                    }
                } else if (c == '0') {
                    if (d != 0) {
                        d++;
                        if (! isAfterDecimalPoint) {
                            trailingZeros++;
                            beforeDot++;
                        }
                        else {
                            afterDot++;
                        }
                    }
                } else if (c == '.') {
                    isAfterDecimalPoint = true;
                    trailingZeros = 0;
                } else if (c == 'e' || c == 'E') {
                    this.exp = Double.parseDouble(s.substring(i + 1));
                    break;
                }
            }
            this.digit = d - trailingZeros;
        }

        @Override
        public String toString() {
            // Joined with one space, so a dimensionless answer ends with a trailing space.
            return this.num + " " + this.units;
        }
    }

}
