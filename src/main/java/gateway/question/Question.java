package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.gateway.GatewayService;
import com.tallezo.velrenor.gateway.monitor.QuestionCache;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.persistence.service.questiongroupmap.IQuestionGroupMapServiceProvider;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.pm.Constants;
import com.tallezo.velrenor.pm.dto.AnswerSheetItemDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.HintDTO;
import com.tallezo.velrenor.pm.dto.HintPenaltyDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.qbeditor.beans.ImportBean;
import com.tallezo.velrenor.utilities.hints.HintBean;

import dbEdit.AddQuestion;

import gateway.AnswerSheet;
import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.random.Randomizer;
import gateway.question.xml.name.Name;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.hint.Hint;
import gateway.question.xml.uid.UID;
import gateway.response.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import server.cgi.CGI;

/**
 * Abstract base class for all question types.
 * 
 */
public abstract class Question implements Serializable, Cloneable {

    private static Log logger = LogFactory.getLog(Question.class);
    
    /**
     * Kept fixed, so serialized instances stay readable only while the fields remain compatible.
     */
    static final long serialVersionUID = 1L;

	public static final int NAME_AND_PAGEREF = 0;

	public static final int NAME = 1;

	/**
	 * An id starts with an ASCII letter followed by letters, digits or hyphens. "a-1" matches;
	 * "1a" and "a_b" do not.
	 */
	private static final Pattern ACCEPTABLE_ID_PATTERN = Pattern
            .compile("[a-zA-Z][\\-0-9a-zA-Z]*");

    public static final String GLOBAL_STYLE_ENV = "global.style";


	
	/** The name of the question as it should be output. */
	private String mode;

	/** An identifier that is unique within the context in which it appears. */
	private String chainId;

    /**
     * The question id, as assigned by the database. Zero of the question isn't
     * stored in the database.
     */
    private long dbId;

    private Long latestRevisionId;

	/**
	 * The id of the author of the question. Zero of the question isn't stored
	 * in the database.
	 */
	private long authId;

	/** The string representation of the algorithm. */
	private String algStr;

	/** The algorithm object that may be used for randomization. */
	private Randomizer rand;

	/**
	 * A comment from the author that will be output to the browser, but always
	 * in non-editable format.
	 */
	String comment;

	/**
	 * A name assigned by the author. This is more convenient for human
	 * identification purposes than the internal id.
	 */
    private String name;

	/**
	 * A short name assigned by the author. This is more convenient for human
	 * identification purposes than the internal id.
	 */
    private String shortName;

    private Constants.PRIVACY_LEVEL privacy;

    private boolean allowRepublish;

    private String description;

    private double difficulty;

    private String language;

    private UUID modifiedBy;
	
    protected UUID revision;
	
    private UUID school;

    private boolean attributeAuthor;

    /**
	 * the authorship uid of this question
	 */
	private UUID uid;
	
	private int numberOfAttempts = 1;
	/**
	 * -1 means "not yet set". The getters replace it with the total on first read.
	 */
	private int numberOfAttemptsLeft = -1;
    private int numberOfTryAnother = 0;
    private int numberOfTryAnotherLeft = -1;

	/** An optional, but commonly used field to identify the HTML editor */
	private String editing = "useHTML";

	/** An optional hint. This is output in a JavaScript fly-over. */
	private List<HintDTO> hints = new ArrayList<HintDTO>();

	/**
	 * An optional solution. This is output in a JavaScript fly-over, just like
	 * comments.
	 */
	private String solution;

    /**
     * For storing miscellaneous information.
     */
	private Information info;

    /**
     * Used for blank embeded questions where there is at least one tag without
     * an explicit description from a parent compound question. Subquestions
     * collect their descriptions in order and number their blanks.
     */
    private Question parent;

    /** A table of (String, String) key/values. */
    private Properties environmentTable;

    private boolean isHumanGradable = false;

    public void setHumanGradable(boolean isHumanGradable) {
        this.isHumanGradable = isHumanGradable;
    }
    /**
     * When we have one question belonging to several compound questions, there
     * can be at most one parent. This is because names are disambiguated based
     * on the compound question to which they belong, and so a member question
     * must belong to exactly one compound question. This indicates whether a
     * question is the part of a Blanks (DynamicInline, etc.) quiz but is not
     * part of any subquestions.
     */
    private boolean blank;

	/**
	 * The percent score required to pass a question. Question types with
	 * multiple parts override this as necessary.
	 * 
	 * TODO: This is suspect: 1. Is it even being used for anything?
	 * 2. Responses don't carry a passing score.
	 */
	protected double passingScore = 1.0;

	/**
	 * A message that explains why a question cannot be posed in its current
	 * form.
	 */
	protected StringBuffer incompleteMsg;

	protected boolean questionOK;
	protected boolean algorithmOK;
	
	/**
	 * This is not filled in until the grade() method is called.
	 */
	protected CommentsOnResponse gradingComments;
	
	/**
	 * isComplete and getIncompleteMsg rely on this buffer existing, so subclass constructors must
	 * reach this one.
	 */
	protected Question() {
		incompleteMsg = new StringBuffer();
	}
	
   /**
    * Object.clone is shallow, so the copy shares the hints list, incompleteMsg buffer, info,
    * randomizer and parent with the original.
    */
   @Override
    public Object clone() {
        try {
            return super.clone();
        } catch( CloneNotSupportedException e ){
            // Question implements Cloneable, so super.clone() does not throw here and null is not
            // returned.
            return null;
        }
    }
	
	/**
	 * Returns a 'canned' comment on the response. There should never be a
	 * reason to create an instance of this class purely for a OneShot upload,
	 * so whereas implementations of this class will use instance variables
	 * copiously, there is not need to recreate these instance variables for a
	 * OneShot upload.
	 * 
	 * As a convenience, if the response parameter is null, this produces a
     * header for the upload. The other parameters may be anything they are
     * needed for viewing the entire recognition output.
     *
     * @param r     The response.
     * @param grade The percentage grade for the response.
     * @param v     The version.
     * @param fbPolicy The feedback policy for the assignment.
     * @return  An string representation of the results.
     */
	public abstract String commentOnResponseInHtml(Response r, double grade,
																		   Version v, Assignment.FeedbackPolicy fbPolicy);
	/**
	   * Returns a 'canned' comment on the response. There should never be a
	   * reason to create an instance of this class purely for a OneShot upload,
	   * so whereas implementations of this class will use instance variables
	   * copiously, there is not need to recreate these instance variables for a
	   * OneShot upload.

	   * As a convenience, if the response parameter is null, this produces a
	 * header for the upload. The other parameters may be anything they are
	 * needed for viewing the entire recognition output.
	 * 
	 * @param r
	 *            The response.
	 * @param grade
	 *            The percentage grade for the response.
	 * @param v
	 *            The version.
	 * @param fbPolicy The feedback policy for the assignment.
	 * @return An string representation of the results.
	 */
	public String commentOnResponseInHtml(Response r, double grade, Version v, Assignment.FeedbackPolicy fbPolicy, String questionId) {
		 // The base ignores questionId and delegates.
		 return commentOnResponseInHtml(r, grade, v, fbPolicy);
		 
	}
	public boolean isHumanGradable() {
	    return isHumanGradable;
	}

    /**
     * Returns a copy of <var>s</var> with underscores, hyphens, and
     * non-initial whitespace converted to a single space and capital letters
     * separated from preceding non-whitespace by a single space; the first
     * letter of each word is converted to upper case.
     */
    private static String formatWhitespace(String s) {
        // Examples: "non-permuting_multiple choice" becomes "Non Permuting Multiple Choice", and
        // "MultChoice" becomes "Mult Choice". Capitals in a row are split too, so "NTuple" becomes
        // "N Tuple". A null s throws NullPointerException, and "" gives "".
        StringBuffer b = new StringBuffer(s.length());
        char[] c = s.toCharArray();
        boolean followingWhiteSpace = true;
        for (int i = 0; i < c.length; i++) {
            char ci = c[i];
            // Anything at or below a space counts as whitespace, including control characters.
            if (ci <= ' ' || ci == '-' || ci == '_') {
                followingWhiteSpace = true;
            } else { // A non-whitespace character.
                if (followingWhiteSpace) { // End of whitespace.
                    b.append(' ');
                    b.append(Character.toUpperCase(c[i]));
                } else if (ci >= 'A' && ci <= 'Z') {
                    b.append(' ');
                    b.append(ci);
                } else {
                    b.append(ci);
                }
                followingWhiteSpace = false;
            }
        }
        // The loop emits a space before the first word, and trim removes it.
        return b.toString().trim();
    }
    
    /**
     * Returns a representation of input format errors in the response.
     * The null implementation returns null.
     * @param r
     */
    public String getFormatErrors(Response r, Version v) {
    	// null means there are no format errors to show.
    	return null;
    }

    /**
     * Return a list of all of the hints for this question. Not
     * all hints in the list have necessarily been rendered
     * into the question, but they are all available to the
     * question's authors.
     *
     * @return  List of HintBeans for this question. Never null but may be empty.
     */
    public List<HintBean>  getHints(Version v) {
    	// Each hint's text is randomized for v. A hint whose copy or randomization fails is
    	// silently left out, so the list may be shorter than the stored hints.
    	List<HintBean> hintBeans = new ArrayList<HintBean>();
    	for (HintDTO dto : hints) {
    		try {
	    		HintBean bean = new HintBean();
	    		BeanUtils.copyProperties(bean, dto);
	    		bean.setHint(randomizeText(dto.getHint(), v));
	    		hintBeans.add(bean);
    		} catch (Exception e) {}
    	}
    	return hintBeans;
    }

	public String getMode() {
		return mode;
	}


    /*********************************************
     * Information
     *********************************************/

    /**
     * Returns an Information object for the question.  This function is
     * never allowed to return null.
     *
     * @return Information object
     */
    public Information getInformation() {
        // Created on first use, so callers never see null.
        if (info == null) {
            info = new Information();
        }
        
        return info;
    }

    /**
     * Determines whether or not an information field exists with the given
     * name and value.
     *
     *
     * @param name  The name of the field (case-sensitive)
     * @param value The value of the field (case-sensitive)
     *
     * @return  true if such an information field exists,
     *          false otherwise.
     */
    public boolean informationMatches(String name, String value) {
        InformationField  inf;

        // Both name and value match case-sensitively, and the first field matching both wins.
        for (int i = 0; i < getInformation().size(); i++) {
            inf = getInformation().getInformationField(i);
            if (inf.getName().equals(name)) {
                if (inf.getValue().equals(value))
                    return true;
            }
        }
        return false;
    }


	/**
	 * Returns a randomized string.
	 * 
	 * @param s
	 *            The string to randomize.
	 * @param v
	 *            The Version containing the random values for the constants.
	 * @return The randomized string.
	 */
	public static String randomizeText(String s, Version v)
			throws RandomizationException {
		// randomizeText passes style 0 and randomizeNumeric passes style 2 to
		// Randomizer.randomize.
		return randomize(s, v, 0);
	}

	/**
	 * Returns a randomized string in which 'numeric style' is applied.
	 * 
	 * @param s
	 *            The string to randomize.
	 * @param v
	 *            The Version containing the random values for the constants.
	 * @return The randomized string in which 'numeric style' is applied.
	 */
	public static String randomizeNumeric(String s, Version v)
			throws RandomizationException {
		return randomize(s, v, 2);
	}

	private static String randomize(String s, Version v, int style)
		throws RandomizationException {
		return Randomizer.randomize(s, v.getRandomization(), style);
	}
	

	public static String reportRandomizationError(String fieldName,
							       String fieldValue,
							       Exception e) {
	    // Builds HTML with a red italic message naming the field, then the exception message, then
	    // the unrandomized field value.
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append("\n\n<font color=red>\n<i>\n");
	    sb.append(MessageUtils.getMessage("Question.SyntaxErrorInField",
					      new Object[] {fieldName}))
		.append("\n");
	    sb.append("</i><br><xmp>    ");
	    sb.append(e.getMessage());
	    sb.append("</xmp>\n");
	    sb.append("</font>\n\n");
	    sb.append("<br><br>\n\n");
	    sb.append(fieldValue);
	    return sb.toString();
	}



    /**
     *  The following static methods are used for obtaining Question objects
     *  from the database and for creating Question objects.
     *
     */

    public static final Question getQuestion(long id) throws
            UnknownModeException, InitException, Exception {
        // Served through QuestionCache. storeQuestion purges an entry when a revision replaces it.
        return QuestionCache.getQuestion(id);
    }

    public static final Question getQuestion(QuestionDTO questionDTO) throws
        UnknownModeException, InitException, ServiceProviderException {
        // A null DTO means the question was not found, and it is reported as UnknownModeException.
        if (questionDTO == null) {
            throw
                new UnknownModeException(MessageUtils.getMessage(
                    "Question.QuestionNotFound"));
        }
        Question      qu = getQuestion(questionDTO.getMode());
        // load ends in initialize, so the returned question has already run isComplete.
        qu.load(questionDTO);
        return qu;
    }

    /**
     * Produces a question for the particular mode of the question.
     *
     * @param rawMode   The mode of the question to be created.
     * @throws UnknownModeException     If the mode is not recognized.
     */
    public static final Question getQuestion(String rawMode) throws UnknownModeException {
        Question qu = null;

        // Matching uses the normalized form, so "multiple_choice" and "Multiple Choice" pick the
        // same type.
        String mode = formatWhitespace(rawMode);
        
        if (mode.equals("Maple")) {
            qu = new MapleQuestion();
        } else if (mode.equals("Math App")
                || mode.equals("Math App")) {
            qu = new MathAppQuestion();
        } else if (mode.equals("Multiple Choice")) {
            qu = new MultChQuestion();
        } else if (mode.equals("Applet")) {
            qu = new AppletQuestion();
	} else if (mode.equals("Palette")) {
	    qu = new PaletteQuestion();
        } else if (mode.equals("Multipart Formula")) {
            qu = new RandomizedFormula();
        } else if (mode.equals("Matrix")) {
            qu = new Matrix();
        } else if (mode.equals("Non Permuting Multiple Choice")) {
            qu = new NonPermuteMultCh();
        } else if (mode.equals("True False")) {
            // Several modes share a class: True False and Non Permuting Multiple Choice, Matching
            // and Define Terms, Ntuple and Multi Ntuple, Multipart Formula and Randomized Formula.
            // The stored mode keeps them apart.
            qu = new NonPermuteMultCh();
        } else if (mode.equals("Multiple Selection")) {
            qu = new MultSelectQuestion();
        } else if (mode.equals("Non Permuting Multiple Selection")) {
            qu = new NonPermutMultSelect();
        } else if (mode.equals("Formula")) {
            qu = new FormulaQuestion();
        } else if (mode.equals("Restricted Formula")) {
            qu = new FormulaQuestion(2);
        } else if (mode.equals("Equation")) {
            qu = new EquationQuestion();
        } else if (mode.equals("Plain Number")) {
            qu = new PlainNumberQuestion();
        } else if (mode.equals("Formula Mod C")) {
            qu = new FormulaModCQuestion();
        } else if (mode.equals("Multi Formula")) {
            qu = new MultiFormulaQuestion();
        } else if (mode.equals("Ntuple")) {
            qu = new NTupleQuestion();
        } else if (mode.equals("Formula List")) {
            qu = new FormulaListQuestion();
        } else if (mode.equals("Dimensioned Number")) {
            qu = new DimensionedNumberQuestion(false);
        } else if (mode.equals("Dimensioned Formula")) {
            qu = new DimensionedNumberQuestion(true);
        } else if (mode.equals("Numeric")) {
            qu = new NumericQuestion();
        } else if (mode.equals("Clickable Image")) {
            qu = new ClickableImageQuestion();
        } else if (mode.equals("Matching")) {
            qu = new DefTermsQuestion();
        } else if (mode.equals("Complete Sentence") || mode.equals("Blanks")) {
            qu = new CompleteSentence();
        } else if (mode.equals("Inline") || mode.equals("New Blanks")) {
            qu = new Blanks();
        } else if (mode.equals("Adaptive Inline") ) {
            qu = new DynamicInline();
        } else if (mode.equals("List") || mode.equals("List Question")) {
            qu = new ListBasedPartialCreditQuestion();
        } else if (mode.equals("Short Phrase")) {
            qu = new ShortPhrase();
        } else if (mode.equals("Key Words")) {
            qu = new KeyWords();
        } else if (mode.equals("Essay")) {
            qu = new Essay();
        } else if (mode.equals("Multipart")) {
            qu = new MultipartQuestion();
        } else if (mode.equals("Sketch")) {
        	qu = new SketchingQuestion();
        } else if (mode.equals("Spreadsheet")) {
            qu = new SpreadsheetQuestion();
        } else if (mode.equals("Flash")) {
            qu = new FlashQuestion();
        } else if (mode.equals("Broken")) {
            qu = new BrokenQuestion();
        } else if (mode.equals("Html5sketch")) {
        	qu = new SketchQuestion();
        } else if (mode.equals("Html5uwinstruction")) {
            qu = new UWInstructionQuestion();
        } else if (mode.equals("Html5fbd")) {
            qu = new FBDQuestion();
        } else if (mode.equals("Multi Ntuple")) {
            qu = new NTupleQuestion();
        } else if (mode.equals("Define Terms")) {
            qu = new DefTermsQuestion();
        } else if (mode.equals("Randomized Formula")) {
            qu = new RandomizedFormula();
        } else {
            Class<?> cl = null;
            try {
                // Any other mode is tried as a class name as given (the normalized form splits it
                // at its capitals), and that name is kept as the mode. The class must extend
                // Question and have an accessible no-argument constructor. Every failure surfaces
                // as UnknownModeException with the mode as its message.
                cl = Class.forName(mode = rawMode.trim());
                if (!Question.class.isAssignableFrom(cl)) {
                    throw new UnknownModeException(mode);
                }
                qu = (Question)cl.newInstance();
            } catch (Exception e) {
                throw new UnknownModeException(mode);
            }
        }
        // mode holds the normalized string. toString returns it, and writeElementsTo and
        // writeFieldsTo write it out.
        qu.mode = mode;
        return qu;
    }



	
	/**
	 * This method is used to return a string form of the response type without
	 * the wrapping tags.
	 */
	protected abstract String getResponseType();

	/**
	 * This method is used to return the response type as a tag in a form that
	 * can be input to checkEntries, for example.
	 */
	final String getResponseTypeTag(String id) {
		// Emits a hidden input named ans.<id>.type carrying getResponseType(). For id "q1", the
		// name is "ans.q1.type".
		StringBuffer sb = new StringBuffer();

		sb.append("<input type=hidden name=\"ans.");
		sb.append(id);
		sb.append(".type\" value=\"");
		sb.append(getResponseType());
		sb.append("\">\n\n");

		return sb.toString();
	}

	/**
	 * Produces an HTML representation of the solution.
	 * 
	 * @param v
	 *            A random version of the question for which the solution is
	 *            output.
	 */
    public String getSolution(Version v) {
        // A randomization failure returns an error block containing the raw solution instead of
        // throwing.
        if (solution != null) {
            try {
                return randomizeText(solution, v);
            } catch (RandomizationException e) {
                return reportRandomizationError(
                			 MessageUtils.getMessage(
                					 "Question.SolutionError"),
						   solution, e);
            }
        } else {
            return null;
        }
    }

	/**
	 * Produces a version of the question.
	 * 
	 * @return A Version of the question.
	 */
	public final Version getVersion() {
		return getVersion(new RandomizationVariables());
	}

	/**
	 * Produces a version of the question for the environment.
	 * 
	 * @return A Version of the question..
	 */
	public Version getVersion(RandomizationVariables env) {
		RandomizationVariables vars;
		Version v = new Version();

		// Without a randomizer, the version uses env as it is.
		if (rand != null) {
			try {
                vars = rand.getCoefficients(env);
			} catch (RandomizationException e) {
				// A failed randomization does not throw. The version carries env unchanged plus
				// the error message.
				vars = env;
                v.setErrorMessage(e.getMessage());
			}
		} else {
			vars = env;
		}

        v.setRandomization(vars);
        v.setLocal(getLocalVersion(vars));
		return v;
	}

	/**
	 * For versioning.
     * @param rv
	 * @return A suffix created by the context of the question.
	 */
	String getLocalVersion(RandomizationVariables rv) {
		// "*" is the base suffix and ignores rv.
		return "*";
	}

	/**
	 * Grades the response. The response must be of the correct type.
	 * @param r
     * @param v
	 * @return returns a value from 0 to 1.
	 */
    public abstract double grade(Response r, Version v);

	/**
	 * Grades the response, taking into account the penalities
	 *
	 * @param i The answer sheet item where the response is to be graded.
	 * @param sheet The answer sheet containing item.
	 * @param r
     * @param v
	 * @return returns a value from 0 to 1.
	 */
    public double grade(int i, AnswerSheet sheet, Response r, Version v) throws GradingException {
        // Hint penalties for item i are summed and subtracted from the raw grade, clamped at 0.
        // Grade 0.8 with penalties 0.25 and 0.25 gives 0.3, and a single 1.0 penalty gives 0. The
        // sum is kept in a float.
        double grade = grade(r, v);
        
        float penalty = 0;
        for (HintPenaltyDTO hintPenalty : sheet.getHintPenalties(i)) {
            penalty+= hintPenalty.getPenalty();
        }
        
        grade -= penalty;
        if (grade < 0) {
            grade = 0;
        }
        return grade;
    }

	/**
	 * Reads the information in <var>ques</var> into this question.  The
	 * id-related information is not read; any problem with this would have
	 * been caught when ques was constructed from the XML.
	 */
    public void readElementsFrom(Ques ques) throws InitException {
		// uid, name and shortName are overwritten only when present in ques. chainId, comment and
		// editing are always overwritten, possibly with null.
		if (ques.uid != null) {
			uid = ques.uid.getVal();
		}

		chainId = ques.chainId;

		if (ques.name != null) {
			name = trimNullifyEmpty(ques.name.getText());
		}

		if (ques.shortName != null) {
			shortName = trimNullifyEmpty(ques.shortName);
		}

		comment = trimNullifyEmpty(ques.comment);
        editing = trimNullifyEmpty(ques.editing);

		// Hints are replaced only when ques has at least one. Order ids are the 1-based positions,
		// so the third hint gets 3.
		if (ques.hints != null && ques.hints.size() > 0) {
			int n = ques.hints.size();
			hints = new ArrayList<HintDTO>();
			for (int i = 0; i < n; i++) {
				Hint hint = ques.hints.get(i);
				HintDTO hintDTO = creatDefaultHint(i+1, "IMPORTED HINT");
				hintDTO.readElementsFrom(hint);
				hints.add(hintDTO);
			}
		}

		solution = trimNullifyEmpty(ques.solution);

		algStr = trimNullifyEmpty(ques.algorithm);

        // Blank info leaves the current Information in place.
        if (trimNullifyEmpty(ques.info) != null) {
            this.info = new Information(ques.info);
        }

        // The counters go through the String setters, which fall back to a default instead of
        // throwing on bad numbers.
        if (ques.numberOfAttempts != null) {
            setNumberOfAttempts(ques.numberOfAttempts.trim());
        }
        
        if (ques.numberOfAttemptsLeft != null) {
            setNumberOfAttemptsLeft(ques.numberOfAttemptsLeft.trim());
        }

        if (ques.numberOfTryAnother != null) {
            setNumberOfTryAnother(ques.numberOfTryAnother.trim());
        }
        
        if (ques.numberOfTryAnotherLeft != null) {
            setNumberOfTryAnotherLeft(ques.numberOfTryAnotherLeft.trim());
        }

        if (ques.privacy != null) {
            setPrivacy(ques.privacy.trim());
        }

        // A missing allowRepublish reads as false, while a missing or blank attributeAuthor
        // defaults to true below.
        this.allowRepublish = Boolean.parseBoolean(ques.allowRepublish);

        if (trimNullifyEmpty(ques.attributeAuthor) != null) {
            this.attributeAuthor = Boolean.parseBoolean(ques.attributeAuthor.trim());
        } else {
            this.attributeAuthor = true;
        }

		if (ques.modifiedBy != null) {
            this.modifiedBy = ques.modifiedBy.getVal();
		}
		
		if (ques.school != null) {
			this.school = ques.school.getVal();
		}

		this.description = trimNullifyEmpty(ques.description);

        if (ques.difficulty != null) {
            setDifficulty(ques.difficulty.trim());
        }

        // language is taken without trimming.
        this.language = ques.language;
    }

	/**
	 * Tofigure: This thing is way too long and is begging to be structured
	 * into a dispatch table
	 */
    public void init(String[] fields, String value) throws InitException {
        // Dispatches on the first path segment. Later segments matter only for hints, and tags not
        // listed here have no effect in this class.
        String tag = fields[0];

        if (tag.equals("comment")) {
            // A blank comment becomes null, but a non-blank one is stored untrimmed.
            comment = (value.trim().length()>0 ? value : null);
        }
        else if (tag.equals("id")) {
            chainId = value.trim();
        }
        else if (tag.equals("random") || tag.equals("algorithm")) {
            algStr = value;
        }
        else if (tag.equals("hint")) {
            // fields[1] is the 1-based hint number. A missing or non-numeric index throws before
            // the check below.
            int k = Integer.parseInt(fields[1]);

            if (k <= 0) {
                throw new IndexOutOfBoundsException(MessageUtils.getMessage(
                        "Question.NonpositiveHintIndex")+": "+k);
            }
            HintDTO hint = findHintByOrderId(k);
            // A hint first met through any of its sub-keys is created with placeholder values. The
            // list is then re-sorted by order id, so sub-keys may arrive in any order.
            if (hint == null) {
            	hint = creatDefaultHint(k, "IMPORTED HINT");
            	hints.add(hint);
            	Collections.sort(hints, new Comparator<HintDTO>() {
					public int compare(HintDTO o1, HintDTO o2) {
						return new Integer(o1.getOrderId()).compareTo(new Integer(o2.getOrderId()));
					}});
            }
            // Unknown sub-keys after the hint number are ignored.
            if (fields.length > 2) {
            	if (fields[2].equals("name")) {
            		hint.setName(value);
            	} else if (fields[2].equals("description")) {
            		hint.setDescription(value);
            	} else if (fields[2].equals("modified")) {
            		hint.setModifiedLong(Long.parseLong(value));
            	} else if (fields[2].equals("penalty")) {
            		hint.setPenalty(Double.parseDouble(value));
            	}
            } else {
            	hint.setHint(value);
            }
        }
        else if (tag.equals("solution")) {
            solution = value;
        }
        else if (tag.equals("name")) {
            name = value.trim();
            if (name.length() == 0)
                name = null;
        }
        else if (tag.equals("shortName")) {
            shortName = value.trim();
            if (shortName.length() == 0) {
                shortName = null;
            }
        } else if (tag.equals("info")) {
            info = new Information(value);
        } else if (tag.equals("editing")) {
            editing = value;
        } else if (tag.equals("uid")) {
        	setUid(UUID.fromString(value));
        } else if (tag.equals("numberOfAttempts")) {

            setNumberOfAttempts(value);
            
        } else if (tag.equals("numberOfAttemptsLeft")) {

            setNumberOfAttemptsLeft(value);
            
        } else if (tag.equals("numberOfTryAnother")) {

            setNumberOfTryAnother(value);
            
        } else if (tag.equals("numberOfTryAnotherLeft")) {

            setNumberOfTryAnotherLeft(value);
            
        } else if (tag.equals("privacy")) {
            if ( value != null ) {
                // Privacy and difficulty parse strictly here, so a bad number throws, unlike
                // setPrivacy(String) and setDifficulty(String).
                this.privacy = Constants.PRIVACY_LEVEL.getLevelById(Integer.parseInt(value));
            }
        } else if (tag.equals("allowRepublish")) {
            this.allowRepublish = Boolean.parseBoolean(value);
        } else if (tag.equals("description")) {

            this.description = value;

        } else if (tag.equals("difficulty")) {
            if (value != null) {
                difficulty = Double.valueOf(value);
            }
        } else if (tag.equals("language")) {

            this.language = value;

        } else if (tag.equals("modifiedBy")) {
            if (value != null) {
                this.modifiedBy = UUID.fromString(value);
		}
		
        } else if (tag.equals("school")) {
                if (value != null) {
                    this.school = UUID.fromString(value);
                }
        } else if (tag.equals("attributeAuthor")) {
            if (value != null) {
                // A null value keeps the default of true. Any present value other than "true",
                // ignoring case, gives false.
                this.attributeAuthor = Boolean.valueOf(value);
            } else {
                this.attributeAuthor = true;
            }
        } else if (tag.equals("mode")) {}
    }
    
    private HintDTO findHintByOrderId( int orderId ) {
        for (HintDTO hint : hints) {
            if (hint.getOrderId() == orderId) {
                return hint;
            }
        }
        return null;
    }


	/**
	 * Checks for completness. If the question is in a state that it should
	 * never be, it is probably a bug.
	 */
	protected boolean isComplete() {
        // A BrokenQuestion is always incomplete.
        if (!(this instanceof BrokenQuestion)) {
            
            int c = 0;
            for( HintDTO dto : hints ) {
                // Null entries in hints are reported with their 0-based position.
                if (dto == null) {
                    incompleteMsg.append(MessageUtils.getMessage(
                            "Question.MissingHint")).append(
                            " ").append(c).append("<br>");
                }
                c++;
            }

            // Build rands from algStr
            RandomizationVariables rv = new RandomizationVariables();
            
            // This is where the randomizer is built, and writeFieldsTo emits "algorithm" only once
            // it exists. Without algStr, any earlier randomizer stays.
            if (algStr != null) {
                rand = Randomizer.getInstance(algStr, rv);
            }
            
            if (info == null) {
                info = new Information();
            }
            
        } else {
            incompleteMsg.append(MessageUtils.getMessage(
                    "Question.InvalidQuestionReference"));
        }
        
        // Messages accumulate. initialize() clears them before calling this, but direct callers do
        // not.
        boolean complete = incompleteMsg.length() == 0;
        
        // The result is stored in questionOK, which initialize() reads.
        return setQuestionOK(complete);
    }
    
    /**
     * @return true if the question has been initialized correctly.
     */
    public boolean isQuestionOK() {
        return questionOK;
    }
    
    /**
     * @return the description string of the results of isComplete.
     * This will be an empty string if the question is OK
     */
    public String getIncompleteMsg() {
        return incompleteMsg.toString();
    }

    public void resetIncompleteMsg() {
        incompleteMsg.delete(0, incompleteMsg.length());
    }

	/** 
     * A necessary condition for a string to be usable as an answer id.
     *
     * @param s The Id String to check
     * @return true if this is a valid Id, false otherwise
     */
    private boolean isAcceptableID(String s) {
	// null counts as acceptable. Only a non-null string is checked against the pattern.
	if ((s != null) && (!ACCEPTABLE_ID_PATTERN.matcher(s).matches())) {
		return false;
	}

	return true;
    }

	/**
	 * Checks for completness. If the question is in a state that it should
	 * never be, it is probably a bug. Questions that override this should set
	 * algorithmOK in this version
	 */
	protected boolean isComplete(Version v) {
        // The base check always passes. Overrides must set algorithmOK themselves, for example
        // through setAlgorithmOK.
        return setAlgorithmOK(true);
	}

    /**
     * Clears earlier messages on each call, but reruns isComplete only while the question is not
     * OK. A question that passed once is not checked again.
     */
    public boolean initialize() {
        resetIncompleteMsg();
        if (!isQuestionOK()) {
            isComplete();
        }
        return isQuestionOK();
    }

    /**
     * calls initialize if not already done and, if the question is ok, calls
     * isComplete(Version).
     * 
     * @param v
     * @return true if question and algorithm have both successfully initialized
     */
    public boolean initialize(Version v) {
        initialize();
        // The algorithm check uses a fresh version when v is null. Once it passes, later calls
        // skip it.
        if (isQuestionOK() && !isAlgorithmOK()) {
            isComplete(v == null ? getVersion() : v);
        }
        if (isQuestionOK() && isAlgorithmOK()) {
            return true;
        } else {
            return false;
        }
    }	
	/**
	 * Sets the variable substitution table.
	 * 
	 * @param p
	 *            A table of environment variables that may be used in the
	 *            displayed question.
	 */
	public void setEnvironment(Properties p) {
		environmentTable = p;
	}

	/**
	 * Looks up a value in the environment table.
	 * 
	 * @param name
	 *            The name key for lookup.
	 * @param deflt
	 *            The default value to return when the name isn't found.
	 * @return The property for name if set, otherwise the default supplied.
	 */
	public String getEnv(String name, String deflt) {
		// Without an environment table, every lookup returns the default.
		if (environmentTable == null)
			return deflt;

		return environmentTable.getProperty(name, deflt);
	}

	/**
	 * Returns an HTML representation of the question for a specified version.
     * @param id
     * @param prevResponse
     * @param v
     * @param request The underlying HTTP request.  Can be used for internationalization support.
     * @return
     */
    public abstract String poseInHtml(String id, Response prevResponse, Version v, HttpServletRequest request);

	/**
	 * Returns an HTML representation of the question for a specified version.
     * @param id
     * @param prevResponse
     * @param v
     * @param showHints
     * @param showOneHint
     * @param hintsSeen
     * @param qIndex
     * @param allowPenalty
     * @param request The underlying HTTP request.  Can be used for internationalization support.
     * @return
     */
    public String poseInHtml(
            String id,
            Response prevResponse,
            Version v,
            boolean showHints,
            boolean showOneHint,
            int hintsSeen,
            int qIndex,
            boolean allowPenalty,
            HttpServletRequest request) {

		String s = poseInHtml(id, prevResponse, v, request);
		// Hint links come after the question HTML, separated by <BR>.
		if (showHints) {
	        s += "<BR>" +
                getHintsLinks(id, getHints(v),qIndex,allowPenalty,showOneHint,hintsSeen);
		}
		return s;
	}

    /**
     * Almost like poseInHtml, but with a solution optionally included.
     * @param id
     * @param prevResponse
     * @param v
     * @param request The underlying HTTP request.  Can be used for internationalization support.
     * @return
     * An HTML representation of the question in which the solution may also be
     * implimented, a method to implement the solution needs to be implemented
     * for item that support solutions
     */
    public String previewInHtml(String id, Response prevResponse, Version v, HttpServletRequest request) {
        // The base preview is identical to poseInHtml and adds no solution.
        return poseInHtml(id, prevResponse, v, request);
    }

    /**
     * Produces the HTML and JavaScript for the hint links of a question.
     * @param id  The identifier that is unique within this new context.
     * @param hints
     * @param showOneHint true to cause one hint to be shown at a time
     * @param qIndex 
     * @param penalize    
     * @param hintsSeen   
     * @return HTML representation of the hint links.
     */
    String getHintsLinks(
        String id,
        List<HintBean> hints,
        int qIndex, 
        boolean penalize, 
        boolean showOneHint, 
        int hintsSeen ) {
        
        // Renders nothing when there are no hints, or when every hint has been seen in
        // one-at-a-time mode.
        if (hints.size() == 0 || (hints.size() == hintsSeen && showOneHint)) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();

        boolean hintShown = false;

        // First, set up the JavaScript that objectifies the hint.
        sb.append("<SCRIPT LANGUAGE=\"JavaScript\">\n");
        // One-at-a-time display applies only when penalizing. "showing" is the 1-based number of
        // the visible row, starting after the seen hints. With 3 hints and hintsSeen 1, it starts
        // at 2, and a click hides row 2 and shows row 3.
        if (showOneHint && penalize) {
            sb.append("var showing = ").append(hintsSeen+1).append(";\n");
            sb.append("var total = ").append(hints.size()).append(";\n");
        }
        
        sb.append("function hint(id, asi) {\n");
        if (penalize) {
            // The penalized path needs a page form named edu_form with assignment_mode and testId
            // fields.
            sb.append("var mode = document.forms['edu_form'].assignment_mode.value;");
            sb.append("var testId = document.forms['edu_form'].testId.value;");
            sb.append("showHint(id, asi,  testId, mode);\n");
        } else {
            // Without penalties, the hint is requested with test id -1 and mode 'penalty'.
            sb.append("showHint(id, asi, -1, 'penalty');\n");
        }
        
        if (showOneHint && penalize) {
            sb.append("document.getElementById('hintDiv'+showing).style.display='none';\n");
            sb.append("showing++;\n");
            
            sb.append("if( showing <= total ) {\n");
            sb.append("document.getElementById('hintDiv'+showing).style.display='';\n");
            sb.append("}\n");
        }
        
        sb.append("}\n");
        sb.append("</SCRIPT>\n");

        // Now produce the HTML for the hints themselves.
        sb.append("<br/><table class='gradientTable'>");
        sb.append("<TR>");
        sb.append("<TH>").append(MessageUtils.getMessage("Question.Hint")).append("</TH>");
        sb.append("<TH>").append(MessageUtils.getMessage("Question.Penalty")).append("</TH>");
        sb.append("</TR>");

        // Row numbers start at 1 to match the 'hintDiv'+showing ids in the script. Only non-null
        // beans are counted, so the ids stay contiguous.
        int i = 1;
        for (HintBean bean : hints) {
            if (bean == null) {
                continue;
            }
            sb.append("<TR id=\"hintDiv"); 
            sb.append(i);
            sb.append("\"");
            if (showOneHint && penalize) {
                // Rows already seen, and every row after the first unseen one, start hidden. Only
                // one row is visible at first.
                if (i <= hintsSeen || hintShown) {
                    sb.append(" style=\"display:none;\"");
                } else {
                    hintShown = true;
                }
            }
            sb.append(">");
            sb.append("<TD>");
            // Must be ANSI C variable for preview
            String var = CGI.getUniqueVarName();
            sb.append("<SCRIPT LANGUAGE=\"JavaScript\">\n");
            sb.append(var).append(" = \"");
            // Without penalties the id is negated, so 42 is written as -42.
            sb.append(penalize ? bean.getId() : bean.getId() * -1);
            sb.append("\";\n");
            sb.append("</SCRIPT>\n");
            sb.append("<A HREF=\"javascript:hint(");
            sb.append(var);
            sb.append(","); 
            sb.append("'");             
            sb.append(id);        
            sb.append("');\" title=\"");
            // The description and name are escaped because they land in a quoted attribute and in
            // link text.
            sb.append(escapeHtml(bean.getDescription()));
            sb.append("\">");
            sb.append(escapeHtml(bean.getName())).append("</A>");
            sb.append("</TD>");
            sb.append("<TD>");
            sb.append(bean.getPenalty().floatValue());
            sb.append("</TD>");
            sb.append("</TR>");
            i++;
        }
        sb.append("</TABLE>");
        return sb.toString();
    }

    /**
     * Returns <var>s</var> with the HTML special characters replaced by
     * character entities, so that it can be placed in element content or
     * in a quoted attribute value as plain text.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

	/**
	 * Return an HTML representation of the question where all versions and
	 * variants of the question are output.
	 * 
	 * @param v The version of the question to display. Only used when version
	 * 		sharing into subquestions is used.
	 */
    public abstract String poseInStaticHtml(Version v);

	/**
	 * Return the mode
	 */
	public String toString() {
		return mode;
	}

    /**
     * Returns a trimmed form of the string in which null and zero-lengths
     * get converted to null.
     *
     * @param s The string to trim.
     */
	public String trimNullifyEmpty(String s) {
		if (s == null || s.trim().length()==0) {
            return null;
        }
        return s.trim();
	}

    public String trimEmptifyNull(String s) {
        if (s == null) {
            return "";
        }
        return s.trim();

    }

    public void writeElementsTo(Ques ques) {
		if (getUid() != null) {
			ques.uid = new UID(getUid());
		}
		
		// Written in normalized form, so getQuestion(String) maps it back to the same type.
		ques.mode = formatWhitespace(mode);

		ques.chainId = chainId;

		if (trimNullifyEmpty(name) != null) {
			ques.name = new Name(trimNullifyEmpty(name));
		}

		if (trimNullifyEmpty(shortName) != null) {
			ques.shortName = shortName;
		}

		ques.comment = trimNullifyEmpty(comment);

		ques.editing = trimNullifyEmpty(editing);

		if (hints != null && hints.size() > 0) {
			// Sorts this question's own hint list in place by order id before writing.
			Collections.sort(hints,new Comparator<HintDTO>() {
				public int compare(HintDTO o1, HintDTO o2) {
					return new Integer(o1.getOrderId()).compareTo(new Integer(o2.getOrderId()));
				}});
			int n = hints.size();
			ques.hints = new Vector<Hint>();
			ques.hints.setSize(n);
			for (int i = 0; i < n; i++) {
				HintDTO hintDTO = hints.get(i);
				ques.hints.setElementAt(new Hint(hintDTO), i);
			}
		}

		ques.solution = trimNullifyEmpty(solution);

		ques.algorithm = trimNullifyEmpty(algStr);

        // Info is written one field per line, as two spaces, name=value; and a newline.
        if (getInformation().size() > 0) {
            StringBuffer sb = new StringBuffer();
            InformationField f;
            for (int i = 0; i < getInformation().size(); i++) {
                 f = getInformation().getInformationField(i);
                 sb.append("  ").append(f.getName()).append("=").
                     append(f.getValue()).append(";\n");
            }
            ques.info = sb.toString();
        }

        // These go through the getters, so a "left" count still at -1 is written as the total, and
        // the field is set to the total as a side effect.
        ques.numberOfAttempts = Integer.toString(getNumberOfAttempts());
        ques.numberOfAttemptsLeft = Integer.toString(getNumberOfAttemptsLeft());
        ques.numberOfTryAnother = Integer.toString(getNumberOfTryAnother());
        ques.numberOfTryAnotherLeft = Integer.toString(getNumberOfTryAnotherLeft());

        if (this.privacy != null) {
            ques.privacy = Integer.toString(this.privacy.id());
        }

        ques.allowRepublish = Boolean.toString(allowRepublish);

        ques.attributeAuthor = Boolean.toString(attributeAuthor);

        // modifiedIn takes the value of the message key SystemAdmin.version.value, not a field of
        // the question.
        ques.modifiedIn = MessageUtils.getMessage("SystemAdmin.version.value");

        if (this.modifiedBy != null) {
            ques.modifiedBy = new UID(this.modifiedBy);
        }
		
		if (this.school != null) {
			ques.school = new UID(this.school);
		}

        ques.description = trimNullifyEmpty(this.description);

        // Difficulty is always written, as "0.0" when unset.
        ques.difficulty = Double.toString(difficulty);

        ques.language = this.language;
    }

    /**
     * Keys match the tags init and fillQuestion read, so the table can be stored and reloaded.
     * Known keys become DTO fields, and the rest pass through questionFields back into init.
     */
    void writeFieldsTo(Hashtable t) {
        t.put("mode", formatWhitespace(mode));

        if (chainId != null)
            t.put("id", chainId);
        if (name != null) 
            t.put("name", name);
        if (shortName != null) 
            t.put("shortName", shortName);
        if (comment != null)
            t.put("comment", comment);
        if (editing != null && editing.length() > 0) {
            t.put("editing", editing);
        }

        int c = 0;
        for (HintDTO bean : hints) {
            int order = bean.getOrderId();
            // Hints are keyed by order id, not list position. A missing penalty is written as
            // "0.00" and a missing modified time as the current time.
            t.put("hint."+order, bean.getHint());
            t.put("hint."+order+".name", bean.getName() == null ? "" : bean.getName());
            t.put("hint."+order+".description", bean.getDescription() == null ? "" : bean.getDescription());
            t.put("hint."+order+".penalty", bean.getPenalty() == null ? "0.00" : bean.getPenalty().toString());
            t.put("hint."+order+".modified", "" +
                    (bean.getModified() == null ? System.currentTimeMillis() : bean.getModified().getTime()));
        }

        if (solution != null)
            t.put("solution", solution);
        // The algorithm comes from the built randomizer, not from algStr, so it is written only
        // once isComplete has built one.
        if (rand != null)
            t.put("algorithm", rand.toString());
        
        if (getUid() != null) {
        	t.put("uid", getUid().toString());
        }
        if (privacy != null) {
            t.put("privacy", String.valueOf(privacy.id()));
        }

        t.put("allowRepublish", String.valueOf(allowRepublish));

        if (description != null) {
            t.put("description", description);
        }

        t.put("difficulty", String.valueOf(difficulty));

        if (language != null) {
            t.put("language", language.toString());
        }

        t.put("modifiedIn", MessageUtils.getMessage("SystemAdmin.version.value"));

        if (modifiedBy != null) {
            t.put("modifiedBy", modifiedBy.toString());
        }
		
        if (school != null) {
            t.put("school", school.toString());
        }
        t.put("attributeAuthor", String.valueOf(attributeAuthor));

        t.put("numberOfAttempts", String.valueOf(getNumberOfAttempts()));

        t.put("numberOfAttemptsLeft", String.valueOf(getNumberOfAttemptsLeft()));

        t.put("numberOfTryAnother", String.valueOf(getNumberOfTryAnother()));

        t.put("numberOfTryAnotherLeft", String.valueOf(getNumberOfTryAnotherLeft()));
        

        if (getInformation().size() > 0) {
            StringBuffer sb = new StringBuffer();
            InformationField f;
            for (int i = 0; i < getInformation().size(); i++) {
                 f = getInformation().getInformationField(i);
                 sb.append("  ").append(f.getName()).append("=").
                     append(f.getValue()).append(";\n");
            }
            t.put("info", sb.toString());
        }
        
    }

    public String getDescription() {
        return getDescription(NAME_AND_PAGEREF, getMode());
    }

    /**
     * Returns a description of the question.
     *
     * @param style The style of description to use. The style may be one of the
     * following:
     *          NAME_AND_PAGEREF - The name and page reference is used.
     *          NAME - Only the name of the question is returned.
     * @param alternate The alternate value to use if none of the other
     * definitions applies.
     */
    public String getDescription(int style, String alternate) {
        // With name "Q1" and pageref "12", NAME_AND_PAGEREF gives "Q1 (12)". Either one alone is
        // returned as it is, and with neither, alternate is returned. Any other style, including
        // NAME, returns the name or alternate.
        switch( style ) {
            case NAME_AND_PAGEREF:
                String s = getInformation().getInformationField("pageref");
                if (name == null && s == null) {
                    return alternate;
                } else if (s == null) {
                    return name;
                } else if (name == null) {
                    return s;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append(name);
                    sb.append(" (").append(s).append(")");
                    return sb.toString();
                }
            default:
                return name == null ? alternate : name;
        }
    }
    public String getLanguage() {
        return language;
    }
    public double getDifficulty() {
        return difficulty;
    }

    /**
     * Used to indicate whether or not randomization will take place.
     *
     * @return  true if randomization will occur in creating versions
     *          of the question, false otherwise.
     */
	public boolean isAlgorithmic() {
		//FIXME: Shouldn't need to iterate? Parent should take care of it?
		for( Question q = this; q != null; q = q.parent ) {
			// Checks this question and every ancestor through parent. An ancestor with a non-empty
			// algorithm or any randomized variable makes the child algorithmic too.
			if ((q.algStr != null && q.algStr.length() > 0) ||
                    (q.rand != null && q.rand.getVars().hasMoreElements())) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isComment() {
		if (comment != null && !"".equals(comment)) {
			return true;
		}
		return false;
	}
	
	public boolean isHint() {
		return !hints.isEmpty();
	}
	
	public boolean isSolution() {
		if (solution != null && !"".equals(solution)) {
			return true;
		}
		return false;
	}
	
	public boolean isNamed() {
		if (name != null) {
			return true;
		}
		return false;
	}
	
	public String getID() {
		return chainId;
	}
	
	final void setParent(Question p) {
		parent = p;
		// blank is true only for a Blanks or DynamicInline parent, and a null parent clears it.
		blank = p instanceof Blanks || p instanceof DynamicInline;
	}
	
	final boolean isBlank() {
		return blank;
	}
	
    public String getRefdHintsAsHtml(Response resp) {
        if (resp == null) {
            return "";
        }
        String index = "0";

        List<HintPenaltyDTO> penalties = resp.getHintPenalties();

        if ( penalties.isEmpty() ) {
            return "";
        }

        // The first penalty's answer-sheet item supplies the question index, which is used as the
        // link id for every hint.
        AnswerSheetItemDTO asi = penalties.get(0).getAnswerSheetItemDTO();

        index = asi.getQuestionIndex() + "";
        
        StringBuffer sb = new StringBuffer();
        List<HintBean> hints = new ArrayList<HintBean>();
        
        for (HintPenaltyDTO hintPenalty : penalties) {
            HintBean bean = new HintBean();
            try {
                BeanUtils.copyProperties(bean, hintPenalty.getHintDTO());
                // The bean id becomes the penalty id, which getHintsLinks negates because penalize
                // is false.
                bean.setId(hintPenalty.getId());
                hints.add(bean);
            } catch (Exception e) {}
        }        
        // Rendered without penalties and without one-at-a-time hiding, so every used hint is
        // listed.
        sb.append(getHintsLinks(index, hints, 0,false,false,0));
        return sb.toString();
    }
	
    public String getAlgStr() {
        return algStr;
    }
    
    public void setAlgStr(String algStr) {
        if (algStr != null) {
        	if (this.algStr != null) {
        		// A new algorithm is placed before the existing one: "$b=2" added to "$a=1" gives
        		// "$b=2;$a=1". Null is ignored.
        		this.algStr = algStr + ";" + this.algStr;
        	} else {
        		this.algStr = algStr;
        	}
        }
    }
    
	/**
	 * Implement this method in questions to ensure that the answers used in the
	 * correct answers page match up.
	 * 
	 * @return An array of answers, in alphabetical order by answer description.
	 */
	public abstract String[] getAnswer();

	/**
	 * Implement this method in questions to ensure that the answers used in the
	 * correct answers page match up(for the answer page)
	 * 
	 * @return An Size, of the correct answers
	 */
	public abstract int getSize();

    /**
     * Same as the ClassDTO overload, but privacy, the deleted flag and the author come from the
     * import bean.
     */
    public static QuestionDTO saveToDB(long id, Properties t, ImportBean importBean) throws Exception {
        QuestionDTO question = new QuestionDTO();
        // A "privacy" property in t, if present, overrides this value during fillQuestion.
        question.setPrivacy( importBean.getPrivacy() );
        question.setDeleted( importBean.isDeleted() );
        
        storeQuestion(id, t, importBean.getAuthor(), question);
        
        return question;
    }

    public static QuestionDTO saveToDB(long id, Properties t, ClassDTO author) {
        QuestionDTO question = new QuestionDTO();
        
        storeQuestion(id, t, author, question);
        
        return question;
    }

    /**
     * Used for constructing a Question from already uploaded fields. May be used for testing
     * Question without the need to go through the entire save to db path.
     *
     * @param t The uploaded fields.
     * @return a question with the fields loaded into it.
     * @throws UnknownModeException
     * @throws InitException
     * @throws ServiceProviderException
     */
    public static Question constructQuestion(Properties t) throws UnknownModeException, InitException, ServiceProviderException {
        // Works without database access. t must contain "mode", because the question type is
        // chosen from it and getQuestion cannot normalize a null mode.
        QuestionDTO questionDTO = new QuestionDTO();
        fillQuestion(t, questionDTO, "");
        return Question.getQuestion(questionDTO);
    }

    /**
     * Copies the known keys of t into DTO properties and packs every other key into questionFields
     * as key=value@, the format load() reads back. Returns the "annotation" value, or the given
     * one if t has none.
     */
    private static String fillQuestion(Properties t, QuestionDTO question, String annotation) {
        StringBuffer questionFields = new StringBuffer();
        
        for( Map.Entry<Object, Object> entry : t.entrySet() ) {
            // String.valueOf turns each key and value into a string before any comparison.
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            
            if (key.equals("mode")) {
                question.setMode(value);
                
                String modeDescription = AddQuestion.getModeDescriptions().getProperty(value);
                question.setModeDescription(modeDescription == null ? value : modeDescription);
                
            } else if (key.equals("name")) {
                question.setName(value == null ? "" : value);
                
            } else if (key.equals("shortName")) {
                question.setShortName(value == null ? "" : value);
                
            } else if (key.equals("question")) {
                // Empty html5sketch and html5fbd placeholder divs, holding only whitespace or
                // &nbsp;, are removed from the stored text.
                question.setQuestionText(value.replaceAll(
                        "<div class=\"html5(sketch|fbd)\" style=\"\\{background:#eee; display:inline;\\}\">\\s*(&nbsp;)*</div>", ""));
                
            } else if (key.equals("algorithm")) {
                question.setAlgorithm(value);
                
            } else if (key.startsWith("hint.")) {
                // Hints are read separately below.
                
            } else if (key.equals("comment")) {
                question.setComment(value);
                
            } else if (key.equals("info")) {
                question.setInfo(value);
                
            } else if (key.equals("solution")) {
                question.setSolution(value);
                
            } else if (key.equals("privacy")) {
                if ( value != null ) {
                    question.setPrivacy(Constants.PRIVACY_LEVEL.getLevelById(Integer.parseInt(value)));
                }
                
            } else if (key.equals("annotation")) {
                annotation = value;

            } else if (key.equals("uid")) {
                if ( value != null ) {
                    question.setUid(UUID.fromString(value));
                }

            } else if (key.equals("description")) {
                question.setDescription(value); 
                
            } else if (key.equals("difficulty")) {
            	if (value != null) {
            		question.setDifficulty(Double.valueOf(value));
            	}
                
            } else if (key.equals("language")) {
                question.setLanguage(value);

            } else if (key.equals("modifiedBy")) {
                if ( value != null ) {
                    question.setModifiedBy(UUID.fromString(value));
                }
                
            } else if (key.equals("school")) {
                if ( value != null ) {
                    question.setSchool(UUID.fromString(value));
                }

            } else if (key.equals("attributeAuthor")) {
                if ( value != null ) {
                    question.setAttributeAuthor(Boolean.valueOf(value));
                } else {
                    question.setAttributeAuthor(true);
                }

            } else if (key.equals("allowRepublish")) {
                if ( value != null ) {
                    question.setAllowRepublish(Boolean.valueOf(value));
                } else {
                    question.setAllowRepublish(true);
                }

            } else {
                questionFields.append(key).append("=").append(value).append("@");
                
            }
        }

        List<HintDTO> tmpHints = new ArrayList<HintDTO>();
        String hint;
        // Hints are read from hint.1 upward and stop at the first missing number. With hint.1 and
        // hint.3, only hint.1 is kept. Order ids follow that numbering.
        for (int i = 1; (hint = t.getProperty("hint." + i)) != null; i++) {
            HintDTO dto = new HintDTO();
            dto.setHint(hint);
            dto.setName(t.getProperty("hint." + i + ".name", ""));
            dto.setDescription(t.getProperty("hint." + i + ".description", ""));
            // A missing penalty defaults to 0.00 and a missing modified time to 0. A non-numeric
            // value throws NumberFormatException out of this method.
            dto.setPenalty(Double.valueOf(t.getProperty("hint." + i + ".penalty", "0.00")));
            dto.setOrderId(i);
            dto.setModifiedLong(Long.valueOf(t.getProperty("hint." + i + ".modified", "0")));
            tmpHints.add(dto);
        }
        
        question.setHints(tmpHints);    
        question.setQuestionFields(questionFields.toString());
        question.setTags("");
        // A question without a name is named after its mode.
        question.setName(question.getName() == null ? question.getMode() : question.getName());
        
        return annotation;
    }


    protected boolean getLockdownRequired(ServletRequest request) {
        Object value = request.getAttribute("lockdownRequired");
        // Only the exact string "true" counts. The attribute is cast to String.
        if (value != null && ((String) value).equals("true")) {
            return true;
        }
        return false;

    }

    
    
    private static void storeQuestion(long id, Properties t, ClassDTO author, QuestionDTO question) {
        Date date = new Date();
        question.setCreated(date);
        question.setLastModified(date);

        String annotation = "";

        // fillQuestion returns the "annotation" property when t has one, otherwise the empty
        // string passed in.
        annotation = fillQuestion( t, question, annotation );
        
        try {
            IQuestionServiceProvider questions = ServiceFactory.questionService();
            IQuestionHeaderServiceProvider headerService = ServiceFactory.questionHeaderService();
            question.setAuthor(author);
            IQuestionServiceProvider questionService = ServiceFactory.questionService();
            QuestionHeaderDTO header;
            // When no id is given, the question is matched to an existing header for this author,
            // by its uid or by the uid it was cloned from. A match turns the save into a new
            // revision of that header's current revision.
            if (id <= 0) {
                header = headerService.getQuestionHeaderByUidOrClonedFrom( 
                        question.getUid(), author.getId() );
                if (header != null) {
                    // A header without a current revision gives no id to revise. The exception is
                    // caught below and only logged.
                    if (header.getCurrentRevision() == null){
                        throw new IllegalStateException("Question Header found, but no revisions found. Likely the question didn't get stored correctly");
                    }
                    id = header.getCurrentRevision().getId();
                    // The incoming question's folder references still use its own uid. They are
                    // remapped to the matched header's uid so they resolve after the save.
                    if (!question.getUid().equals(header.getUid())) {
                        question.updateUidFolderRefs(question.getUid(), header.getUid());
                    }
                }
            }
            // On the revision path, the new DTO takes the old revision's creation date and uid and
            // is always marked undeleted.
            if (id > 0) {
                IQuestionGroupMapServiceProvider questionGroupMapService = ServiceFactory.questionGroupMapService();
                QuestionDTO oldQuestion = questionService.getQuestion(id);
                QuestionDTO oldLatestRevision = oldQuestion.getLatestRevision();
                if (oldLatestRevision == null) {
                    oldLatestRevision = oldQuestion;
                }
                question.setDeleted(false);
                question.setCreated(oldQuestion.getCreated());
                question.setUid(oldQuestion.getUid());
    
                questions.saveQuestion(question );
                
                // Links the new row into the old question's revision chain. It must follow
                // saveQuestion, which stores the new question first.
                questionService.updateRevisions(oldQuestion, question);
                
                header = question.getQuestionHeader();
                // The header is read only after updateRevisions. A missing header ends the save
                // through the catch below.
                if (header == null) {
                    throw new ServiceProviderException("QuestionHeader not found");
                }
                
                questionGroupMapService.updateMapQuestionIds( question );
                headerService.save(header);

                // Drops the cached entry for the old id, so getQuestion(long) reloads from the
                // database instead of serving the previous revision.
                QuestionCache.purgeQuestion(id);
            } else {
                // On the new-question path, the header belongs to the author's class. An imported
                // uid is kept only as the header's cloned-from uid, and the question's own uid is
                // cleared before the header is created.
                header = new QuestionHeaderDTO();
                header.setClassId(author.getId());
                UUID importUid = question.getUid();
                if (question.getUid() != null) {
                    header.setClonedFromUid(question.getUid());
                    question.setUid(null);
                    
                }
                question.createQuestionHeader(header);
                // Folder references written against the imported uid are moved to the uid the new
                // header received.
                if (importUid != null) {
                    question.updateUidFolderRefs(importUid, header.getUid());
                }
                questions.saveQuestion(question);
            }
            // Hints can be tied to the question only after saveQuestion has run in either branch,
            // so this loop must stay after both.
            for (HintDTO dto : question.getHints()) {
                dto.setQuestionId(question.getId());
            }
            ServiceFactory.hintService().save(question.getHints());
        } catch (Exception e) {
            logger.error(
                MessageUtils.getMessage("Question.ErrorSavingQuestion"), e);
            throw new RuntimeException(
                MessageUtils.getMessage("Question.ErrorSavingQuestion"), e);
        }

    }

    private void loadHints(String hints) {
        if (hints == null || hints.trim().length() == 0) {
            return;
        }
        // These hints are ";;"-separated and numbered after the existing hints. With 2 hints
        // already, "a;;b" adds order ids 3 and 4.
        int start = this.hints.size() + 1;
        String[] hint = hints.split(";;");
        for (int i = 0; i < hint.length; i++) {
            this.hints.add(creatDefaultHint(i + start, hint[i]));
        }
    }
    
    /**
     * Placeholder hint with name and description "IMPORTED HINT", no penalty, and modified now.
     * init and readElementsFrom overwrite whatever the source supplies.
     */
    private HintDTO creatDefaultHint( int order, String hint ) {
        HintDTO dto = new HintDTO();
        dto.setOrderId(order);
        dto.setHint(hint);
        dto.setName("IMPORTED HINT");
        dto.setDescription("IMPORTED HINT");
        dto.setPenalty(0.0);
        dto.setModified(new Date());
        
        return dto;
    }

    /**
     * Loads a question's data from a DTO.
     *
     * @param question
     * @throws InitException when question once loaded is not ok
     */

    public void load(QuestionDTO question) throws InitException, ServiceProviderException {

        this.comment = question.getComment();
        this.algStr = question.getAlgorithm();
        this.solution = question.getSolution();
        this.name = question.getName();
        this.shortName = question.getShortName();
        this.info = new Information(question.getInfo());

        this.dbId = question.getId();
        this.latestRevisionId = question.getLatestRevisionId();
        this.authId = question.getAuthorId();
        setUid(question.getUid());
        this.privacy = question.getPrivacy();
        this.allowRepublish = question.getAllowRepublish();
        this.description = question.getDescription();
        this.difficulty = question.getDifficulty();
        this.language = question.getLanguage();
        this.modifiedBy = question.getModifiedBy();
        this.revision = question.getRevision();
        this.school = question.getSchool();
        this.attributeAuthor = question.isAttributeAuthor();
        // Hints from the DTO come first. loadHints then appends any hints kept in the
        // ";;"-separated string and numbers them after the existing ones.
        this.hints = question.getHints();
        
        loadHints(question.getHint());
        // The question text reaches init under the tag "question", like any other field. Base init
        // gives that tag no effect.
        String[] fields = {"question"};
        init(fields,question.getQuestionText());
        
        // questionFields holds the fields fillQuestion did not map to DTO properties, each written
        // as key=value followed by '@'. Keys are split on '.', so "hint.2.penalty=0.1" becomes
        // init({"hint","2","penalty"}, "0.1").
        StringTokenizer st = new StringTokenizer(question.getQuestionFields(), "@");
        
        String pending = st.hasMoreTokens() ? st.nextToken() : null;
        while(pending != null) {
            String token = pending;
            pending = st.hasMoreTokens() ? st.nextToken() : null;
            // A following fragment with no '=' belongs to this value, which held an '@'.
            while (pending != null && pending.indexOf("=") < 0) {
                token = token + "@" + pending;
                pending = st.hasMoreTokens() ? st.nextToken() : null;
            }
            // Splits on the first '=', so a value may itself contain '='. A first token with no
            // '=' makes substring throw.
            String key = token.substring(0,token.indexOf("="));
            String value = token.substring(token.indexOf("=")+1);
            StringTokenizer tk1 = new StringTokenizer(key,".",false);
            fields = new String[tk1.countTokens()];
            for(int k = 0; k< fields.length; k ++) {
                fields[k] = tk1.nextToken();
            }
            init(fields,value);
        }
        // All fields must be set before this call, because isComplete builds the randomizer from
        // algStr and checks the hints.
        initialize();
        
    }

    
    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public Long getLatestRevisionId() {
        return latestRevisionId;
    }
    
    public void setLatestRevisionId(Long latestRevision) {
        this.latestRevisionId = latestRevision;
    }
    
    public long getAuthId() {
        return authId;
    }

    /**
     * @return Question's Uid
     */
    public UUID getUid() {
        if ( this.uid != null ) {
            return uid;
        }
        return null;
    }

    /**
     * sets the Uid of the question
     * @param uid the Question's id
     */
    public void setUid(UUID uid) {
        if ( uid != null ) {
            this.uid = uid;
        } else {
            this.uid = null;
        }
    }

    public void setDifficulty( String value ) {
        try {
            // Unparsable or null input gives 0.0.
            difficulty = Double.parseDouble(value);
        } catch( NumberFormatException e ) {
            difficulty = 0.0d;            
        }
    }

    public void setPrivacy( String value ) {
        try {
            // A non-integer or null value leaves no privacy level.
            privacy = Constants.PRIVACY_LEVEL.getLevelById(Integer.parseInt(value));
        } catch( NumberFormatException e ) {
            privacy = null;
        }        
    }

     public int getNumberOfAttempts() {
        return numberOfAttempts;
    }
     
     public void setNumberOfAttempts(int attempts) {
        this.numberOfAttempts = attempts;
     }
     
     public void setNumberOfAttempts(String value) {
        try {
            this.numberOfAttempts = Integer.parseInt(value);
        } catch( NumberFormatException e ) {
            // Unparsable or null input gives one attempt.
            numberOfAttempts = 1;            
        }        
     }

    public void setNumberOfAttemptsLeft(String value) {
        try {
            this.numberOfAttemptsLeft = Integer.parseInt(value);
        } catch( NumberFormatException e ) {
            // Bad or null input gives 1, not -1, so the count does not fall back to the total.
            numberOfAttemptsLeft = 1;
        }
    }
     
     public void setNumberOfAttemptsLeft(int value) {
        this.numberOfAttemptsLeft = value;
     }
     
     public int decrementAttempts() {
        // Floors at 0: 3 becomes 2 and 0 stays 0. A count still at -1 also becomes 0, not the
        // total minus one.
        numberOfAttemptsLeft = 
            numberOfAttemptsLeft > 0 
                ? numberOfAttemptsLeft - 1 : 0; // never allow question to go negative to the client
        return numberOfAttemptsLeft;
     }
     
     public int getNumberOfAttemptsLeft() {
        if (numberOfAttemptsLeft == -1) {
            numberOfAttemptsLeft = numberOfAttempts;
        }
        return numberOfAttemptsLeft;    
     }

     public int getNumberOfTryAnother() {
        return numberOfTryAnother;
     }

    /**
     * Set the number of tries the user is allowed to get another version of the question
     * @param tryAnother can be from 0..n
     */
    public void setNumberOfTryAnother(int tryAnother) {
        this.numberOfTryAnother = tryAnother;
    }


    /**
     * A value from 0..n is expected for the numberOfTryAnother property
     * @param value
     */
    public void setNumberOfTryAnother(String value) {
        try {
            this.numberOfTryAnother = Integer.parseInt(value);
        } catch( NumberFormatException e ) {
            // Bad or null input gives 1 try, even though the field default is 0.
            this.numberOfTryAnother = 1;
        }
    }

    public void setNumberOfTryAnotherLeft(String value) {
        try {
            this.numberOfTryAnotherLeft = Integer.parseInt(value);
        } catch( NumberFormatException e ) {
            // Bad or null input gives 1, not -1, so the count does not fall back to the total.
            numberOfTryAnotherLeft = 1;
        }
    }

    public void setNumberOfTryAnotherLeft(int value) {
        this.numberOfTryAnotherLeft = value;
    }

    /**
     * Decriments the number of tries the user has to get another version of the question
     * @return numberOfTryAnotherLeft, 0 if invalid value
     */
    public int decrementTryAnother() {
        // Floors at 0 the same way decrementAttempts does. A count still at -1 becomes 0.
        numberOfTryAnotherLeft =
            numberOfTryAnotherLeft > 0
                ? numberOfTryAnotherLeft - 1 : 0; // never allow question to go negative to the client
        return numberOfTryAnotherLeft;
    }

    public int getNumberOfTryAnotherLeft() {
        if (numberOfTryAnotherLeft == -1) {
            numberOfTryAnotherLeft = numberOfTryAnother;
        }
        return numberOfTryAnotherLeft;
    }

         
   /**
     * Produces an HTML representation of the comment.
     * 
     * @param v
     *            The version of the question.
     * 
     * @return The comment, or an empty string if none is set.
     */
	public String getComment(Version v) {
		// Returns "" when there is no comment, whereas getSolution returns null.
		if (comment != null) {
			try {
				return randomizeText(comment, v);
			} catch (RandomizationException e) {
				return reportRandomizationError(
							MessageUtils.getMessage(
							"Question.SolutionError"),
							comment, e);
			}
		} else {
			return "";
        }
	}

	/**
	 * @param comment
	 *            The comment to set.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the name of the question, if it has been set.
	 */
    public String getName() {
        return name;
    }

    /**
     * Returns the short name of the question or if none set name.
     */
    public String getAvailableShortName() {
        // An empty short name also falls back to name, which may be null.
        if (getShortName() != null && getShortName().length() > 0) {
            return getShortName();
        } else {
            return getName();
        }
    }

    /**
	 * Returns the short name of the question, if it has been set.
	 */
    public String getShortName() {
        return shortName;
    }

    /**
	 * Sets the short name of the question.
	 */
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }


    /**
     * Easy way to call for help links
     * @param inputId
     * @param text title of the link
     * @param url the url that will do the work
     * @param hidden user must click to open the menu
     */
    protected static void addHelpLink(HttpServletRequest request, String inputId, String text, String url, boolean hidden) {
        // Links collect in the request attribute "helpLinks" as {text, absolute URL, CSS class,
        // inputId}.
        Object current = request.getAttribute("helpLinks");
        List<String[]> links;
        if ( current == null ) {
            links = new ArrayList<String[]>();
            request.setAttribute("helpLinks", links);
        } else {
            links = (List<String[]>)current;
        }
        String[] helpLink = {text, GatewayService.getServerURL() + url.toString(), hidden ? "helpLink" : "visibleLink", inputId};
        // Hidden links go to the end and visible ones to the front. Visible links therefore come
        // first, most recently added first.
        if ( hidden ) {
            links.add( helpLink );
        } else {
           links.add(0, helpLink);
        }
    }


    public boolean isAlgorithmOK() {
        return algorithmOK;
    }
    


    /**
     * Returns its argument so a caller can store and return the flag in one step.
     */
    public boolean setQuestionOK(boolean questionOK) {
        this.questionOK = questionOK;
        return questionOK;
    }
    
    public boolean setAlgorithmOK(boolean algorithmOK) {
        this.algorithmOK = algorithmOK;
        return algorithmOK;
    }

    public boolean isValid() {
        if (isQuestionOK() && isAlgorithmOK()) {
            return true;
        } else {
            return false;
        }
    }


}
