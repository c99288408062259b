/*
 * Combines several sub-questions into one question whose parts are graded, posed and commented on
 * one by one and then joined. Parts are loaded either from XML (readElementsFrom) or from dotted
 * field paths (init), and both stage them in tmpQus. isComplete(boolean) then copies the staged
 * parts into qus and parses the weights, so the methods that read qus need it to have run first.
 * Each per-part call splits the Version with MultipartVersion and the Response with
 * MultipartResponse by the same zero-based index, and grade joins the part grades as a weighted
 * mean. writeElementsTo and writeFieldsTo write the parts back in the same forms the loaders read.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Part;
import gateway.question.xml.question.Ques;
import gateway.response.MultipartResponse;
import gateway.response.Response;
import gateway.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MultipartQuestion extends Question {

	private static final long serialVersionUID = 1L;
	/**
	 * Parts in display order, rebuilt from tmpQus on each isComplete(boolean) call; index i here
	 * matches index i in MultipartResponse and MultipartVersion.
	 */
	protected Question [] qus;
	/**
	 * Staging area for parts, indexed by part number minus one. An entry is a Question once its
	 * mode is known, a Hashtable of pending field settings when fields came before the mode, or
	 * null for a part not yet seen.
	 */
	private Vector tmpQus = new Vector ();
	/**
	 * Raw weighting text, parsed by setTotalWeight only when isComplete(true) runs.
	 */
	private String tmpW = null;
	/**
	 * Per-part weights; the array can be shorter or longer than qus, and getWeighting reads
	 * missing entries as 0.
	 */
	protected int [] weighting;
	protected int totalWeight;
	protected String question;
	/**
	 * Kept so that isComplete(boolean) can hand it to parts, which are only gathered into qus
	 * after setEnvironment has run.
	 */
	private Properties environmentTable;
	private int numbering = LOWER_ALPHA;

	/**
	 * Numbering styles read by getIndex and written out by name in writeElementsTo and
	 * writeFieldsTo.
	 */
	private static final int NONE = 0;
	private static final int ARABIC = 1;
	private static final int LOWER_ALPHA = 2;
	private static final int UPPER_ALPHA = 3;
	private static final int UPPER_ROMAN = 4;
	private static final int LOWER_ROMAN = 5;

	/**
	 * Does this question use an algorithm to dynamically generate
	 * the question every time it is viewed?
	 * @return boolean
	 */
	public boolean isAlgorithmic () {
		// True as soon as one part is algorithmic; false when qus has not been built yet.
		if (qus != null) {
			for (int i = 0; i < qus.length; i++) {
				if (qus [i].isAlgorithmic ()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	

	/** If the syntax of the response in one of the sub-responses is impecable,
     *  given the associated version, return null; otherwise,
	 *  return a brief message explaining the error.
	 */
    
    public String getFormatErrors (Response response, Version version) {
        
        // Each part is checked against its own version, and its message is prefixed by its label,
        // e.g. "(a): msg (c): msg ". The result is null only when no part reports an error.
        MultipartResponse mpr = (MultipartResponse) response;
        MultipartVersion multiv = new MultipartVersion (version);
        StringBuffer sb = new StringBuffer ();
        
        if (qus != null) {
            String f;
            for (int i = 0; i < qus.length; i++) {
                if ((f = qus [i].getFormatErrors ((Response) mpr.getValue (i), 
                                                  multiv.getVersion (i))) != null)
                    sb.append (getIndex (i)).append (": ").append (f).append (" ");
            }
        }
        
        if (sb.length () == 0)
            return null;
        else
            return sb.toString ();
    }
    

	/**
	 * In HTML, offer an assessment, showing comments and feedback for all correct 
	 * and incorrect responses, associated with this question and this part.
	 */
    

	public String commentOnResponseInHtml (Response response, 
										   double grade, 
										   Version version, 
                                           Assignment.FeedbackPolicy fbPolicy) {
	    return commentOnResponseInHtml (response, grade, version, fbPolicy, null);
	}

	public String commentOnResponseInHtml (Response response, 
			   double grade, 
			   Version version, 
			   Assignment.FeedbackPolicy fbPolicy,
			   String questionId) {

	    Assignment.FeedbackPolicy.FEEDBACK_TYPE cmtPolicy;

        try {

        	StringBuffer sb = new StringBuffer ();
        	Response responseToThisPart;
        	Version thisVers;
        	double g;
        	MultipartResponse mpp = (MultipartResponse) response;
        	MultipartVersion multiv = new MultipartVersion (version);
        	boolean errFlag = false;
        	StringBuffer errmsg = new StringBuffer();

    		// A missing policy is treated as ALWAYS, so the overall comment is then shown whatever
    		// the grade.
    		if (fbPolicy == null) 
    			cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
    		else 
    			cmtPolicy = fbPolicy.getCommentPolicy();

            sb.append ("<table cellpadding=10>\n");
          
            if (question != null) {
                sb.append ("<tr>\n<td colspan=2>\n");
                sb.append (randomizeText (question, version));
                sb.append ("</td>\n</tr>\n\n");
            }

    		// See if we have any hints for this question
    		sb.append ("<TR><TD colspan=2>");
    		// Hints belong to the whole question, so they go in one row above all the parts.
    		sb.append (getRefdHintsAsHtml (response));
    		sb.append ("</TD></TR>");
            
            for (int i = 0; i < qus.length; i++) {
            	
                // With no response, every part receives a null response and is commented on as
                // unanswered.
                responseToThisPart = mpp == null 
                        ? null
                        : (Response) mpp.getValue (i);

                // If a part's version cannot be extracted, the part falls back to its default
                // version; errFlag makes sure the warning text is appended only once however many
                // parts fail.
                try {
                	thisVers = multiv.getVersion (i);
                }
                catch (Exception e) {
                	if (!errFlag)
                		errmsg.append (MessageUtils.getMessage( "MultipartQuestion.CannotRegenerateQuestion"));
                
                	thisVers = qus [i].getVersion (); // use default version...
                	errFlag = true;
                }
              
                // Each part is graded again here because its own comment needs its own grade, not
                // the overall one passed in.
                g = qus [i].grade (responseToThisPart, thisVers);
                sb.append ("<tr>\n<td valign=top>\n");
                sb.append ("<b>");
                sb.append (getIndex (i));
                sb.append ("</b>");
                sb.append ("</td>\n<td>");
                // Sub-ids are the zero-based part index, with "_" and questionId appended when one
                // is given: part 2 with questionId "7" gets "2_7", and without one it gets "2".
                sb.append (qus [i].commentOnResponseInHtml (responseToThisPart, 
                                                            g, 
                                                            thisVers,
                                                            fbPolicy,
                                                            (questionId == null ? String.valueOf(i) : 
                                                            								String.valueOf(i)+"_"+questionId)));
                sb.append ("</td>\n</tr>\n");
            }

            // Sets the inherited passingScore as a side effect; with no response it is 1.0, so
            // e.g. an overall grade of 0.5 takes the incorrect-response branch below.
            passingScore = (response == null)
            			? 1.0
            			: response.getPassingScore();
			// The overall comment appears under ALWAYS, or under the policy that matches the
			// outcome; any other policy leaves it out.
			if (grade >= passingScore) {
				switch (cmtPolicy) {
                case ALWAYS:					
				case CORRECT_RESPONSE:
					if (comment != null) {
						sb.append ("<tr>\n<td colspan=2>\n<b>")
								.append(MessageUtils.getMessage("MultipartQuestion.Comments"))
								.append("</b>\n<p>\n");
						sb.append (randomizeText (comment, version));
						sb.append ("</td>\n</tr>\n\n");
					}
					break;
                default:
	                break;
				}

			} else {
				switch (cmtPolicy) {
                case ALWAYS:					
				case INCORRECT_RESPONSE:
					if (comment != null) {
						sb.append ("<tr>\n<td colspan=2>\n<b>")
						.append(MessageUtils.getMessage("MultipartQuestion.Comments"))
						.append("</b>\n<p>\n");
						sb.append (randomizeText (comment, version));
						sb.append ("</td>\n</tr>\n\n");
					}
					break;
                default:
	                break;
				}
            }	
            
    		// The regeneration warning is placed after the parts and the comment so it ends the
    		// table.
    		if (errFlag) {
    			sb.append ("<TR><TD COLSPAN=3>");
    			sb.append("<font color=red><i>" + errmsg + "</font>");
    			sb.append ("</TD></TR>");
    		}  
            
            sb.append ("</table>\n\n");
            
           

            return sb.toString ();

        }
        catch (Exception e) {

        	// Any exception while building the HTML is turned into a randomization error report
        	// instead of being thrown to the caller.
        	return reportRandomizationError(MessageUtils.getMessage( "MultipartQuestion.CommentError"),
        			"", e);
        }

	}


    // Handle question numbering

    protected String getIndex (int i) {
        // Takes a zero-based index: ARABIC turns i=0 into "(1)", LOWER_ALPHA turns i=2 into "(c)",
        // and UPPER_ROMAN turns i=3 into getRoman(4) = "iv", shown as "(IV)".
        switch (numbering) {
        case NONE: return "";
        case ARABIC: return "(" + (i + 1) + ")";
        case LOWER_ALPHA: return "(" + ((char) ((int) 'a' + i)) + ")";
        case UPPER_ALPHA: return "(" + ((char) ((int) 'A' + i)) + ")";
        case UPPER_ROMAN: return "(" + getRoman (i + 1).toUpperCase () + ")";
        case LOWER_ROMAN: return "(" + getRoman (i + 1).toLowerCase () + ")";
        };
        return "";
    }

    public Question getPart (int i) {
        return qus [i];
    }

    // Question method
    // Tell Gateway we warrant a MultipartResponse

    public String getResponseType () {
        return MultipartResponse.getType ();
    }

    // Get a lower-case roman number as a String

    private final static String [] ROMAN_NUMERALS = {
        "",
        "i",
        "ii",
        "iii",
        "iv",
        "v",
        "vi",
        "vii",
        "viii",
        "ix"
    };
        
    /**
     * Writes one "x" per ten and then the ones digit from the table: 14 gives "x" + "iv" = "xiv",
     * and 0 gives "".
     */
    private String getRoman (int i) {
        
        StringBuffer sb = new StringBuffer ();
        int tens = i / 10;
        int ones = i % 10;
        
        for (int k = 0; k < tens; k++) {
            sb.append ("x");
        }
        sb.append (ROMAN_NUMERALS [ones]);
        return sb.toString ();
    }

	/**
	 * Drops the leading "part" and part-number elements, so ["part","2","mode"] becomes ["mode"];
	 * fields must hold at least two elements.
	 */
	private String [] getSubfields (String [] fields) {
		String [] subfields = new String [fields.length - 2];
		for (int k = 0; k < subfields.length; k++) {
			subfields [k] = fields [k + 2];
		}
		return subfields;
	}


  /**
   * "*" stands for the version when no parts have been built; otherwise the version string comes
   * from MultipartVersion built from the parts and vars.
   */
  String getLocalVersion (RandomizationVariables vars)
  {
    if (qus == null)  { return "*"; }

		MultipartVersion mp = new MultipartVersion (qus, vars);
		return mp.toString ();
  }


	/**
	 * Any index beyond the listed weights counts as 0, so that part adds nothing to grade and is
	 * not counted as credited in isComplete(boolean).
	 */
	public int getWeighting (int i) {
		if (weighting != null && i < weighting.length)
			return weighting [i];
		else
			return 0;
	}
	

	
	public int getTotalWeight () {
		return totalWeight;
	}
	

    // Question method
    
public double grade (Response response, Version version) {

	double score;

    // With no parts, the grade is 1/totalWeight, or 1.0 when totalWeight is not positive.
    if (qus.length == 0) {
        // No parts to grade.
        return totalWeight > 0 ? 1.0 / (double) totalWeight : 1.0;
    }
    else if (response == null) {
        return 0.0;
    }
    score = 0;
    MultipartResponse mpr = (MultipartResponse) response;
    MultipartVersion multiv = new MultipartVersion (version);

    // Weighted sum: with weights 2,1 (total 3) and part grades 1.0 and 0.0, the score is (2*1.0 +
    // 1*0.0)/3 ≈ 0.667.
    for (int i = 0; i < qus.length; i++) {
        score += getWeighting (i) * 
                 qus [i].grade ((Response) mpr.getValue (i), 
                                multiv.getVersion (i));  
    }

    // A total of 0, for example when every weight is 0, gives 0.0 rather than a division by zero.
    if (totalWeight > 0) {
        return score /  (double) totalWeight;
    }
    else {
        return 0.0;
    }
  }
    
	public void readElementsFrom (Ques ques) throws InitException {
		Part part;
		Question qu;
		
		// Only stages data: the weighting text goes into tmpW and the parts into tmpQus, and qus
		// stays unchanged until isComplete(boolean) runs.
		super.readElementsFrom (ques);
		question = trimEmptifyNull (ques.text);
		tmpW = trimNullifyEmpty (ques.weighting);
		
        String nmbrng = trimNullifyEmpty (ques.numbering);
        // Matching depends on case. Any spelling of "roman" other than exactly lowercase, e.g.
        // "ROMAN", gives UPPER_ROMAN. Any spelling of "alpha" other than exactly "Alpha", e.g.
        // "ALPHA", gives LOWER_ALPHA. "arabic" and "none" ignore case. A missing value keeps the
        // current style.
        if (nmbrng != null) {
            if (nmbrng.equalsIgnoreCase ("Roman") && !nmbrng.equals ("roman"))
                numbering = UPPER_ROMAN;
            else if (nmbrng.equalsIgnoreCase ("roman"))
                numbering = LOWER_ROMAN;
            else if (nmbrng.equalsIgnoreCase ("alpha") && !nmbrng.equals ("Alpha"))
                numbering = LOWER_ALPHA;
            else if (nmbrng.equalsIgnoreCase ("Alpha"))
                numbering = UPPER_ALPHA;
            else if (nmbrng.equalsIgnoreCase ("arabic"))
                numbering = ARABIC;
            else if (nmbrng.equalsIgnoreCase ("none"))
                numbering = NONE;
            else {
                throw new RuntimeException 
                    (MessageUtils.getMessage("MultipartQuestion.UnknownNumberingStyle") + " " +
                     nmbrng);
            }
        }
		
		int n;
		// Each part's mode picks its Question subclass, and the parent is set before the part
		// reads its own elements. A new vector replaces any parts staged earlier.
		if (ques.parts != null && (n = ques.parts.size ()) > 0) {
			tmpQus = new Vector ();
			tmpQus.setSize (n);
			for (int i = 0; i < n; i++) {
				part = ques.parts.get (i);
				qu = Question.getQuestion (part.mode);
				qu.setParent (this);
				qu.readElementsFrom (part);
				tmpQus.setElementAt (qu, i);
			}
		}
	}
	
	/**
	 * Handles one dotted field path at a time. "part.N.rest" is routed to part N, which is
	 * 1-based, and any other key sets this question's own fields or goes to the superclass.
	 */
	public void init (String [] fields, String value) throws InitException {

		if (fields [0].equals ("part")) {
			int i = Integer.parseInt (fields [1]);
			// creates any parts below i that are missing
			if (i > tmpQus.size ()) {
				// Growing the vector leaves null gaps for parts below N that have not been seen
				// yet.
				tmpQus.setSize (i);
			}
			i--; // part numbers are 1-based, the vector is 0-based
			Object element = tmpQus.elementAt (i);
			if (element instanceof Question) {
				// should be leading to a leaf node
				((Question) element).init (getSubfields (fields), value);
			} else {
				// if a "mode" comes first the hashtable has nowhere to dump itself
				// must put "mode" in when it comes first
				if (fields [2].equals ("mode")) {
					// The mode creates the part's Question, and any settings that arrived earlier
					// are then replayed into it in the Hashtable's enumeration order, which need
					// not be the order they arrived in.
					Question qu = Question.getQuestion (value);
					tmpQus.setElementAt (qu, i);
					qu.setParent (this);
					// if there is an existing hashtable for this part create entries
					if (element != null) {
						Hashtable table = (Hashtable) element;
						Enumeration e = table.keys ();
						String [] key;
						String innerValue;
						while (e.hasMoreElements ()) {
							key = (String []) e.nextElement ();
							innerValue = (String) table.get (key);
							qu.init (key, innerValue);
						}
					}
				} else {
					Hashtable table = (Hashtable) element;
					if (table == null) {
						// happens when mode is missing but there is contents!
						tmpQus.setElementAt (table = new Hashtable (), i);
					}
					// With no mode yet, the setting is kept under its remaining path (e.g.
					// ["text"] for "part.1.text") until a mode entry creates the part.
					table.put (getSubfields (fields), value);
				}
			}
		} else if (fields [0].equals ("weighting")) {
			tmpW = value;
		} else if (fields [0].equals ("question")) {
			question = value;
        } else if (fields [0].equals ("numbering")) {
            // Unlike readElementsFrom, only these exact spellings are accepted here, so "ROMAN"
            // throws.
            if (value.equals ("Roman"))
                numbering = UPPER_ROMAN;
            else if (value.equals ("roman"))
                numbering = LOWER_ROMAN;
            else if (value.equals ("alpha"))
                numbering = LOWER_ALPHA;
            else if (value.equals ("Alpha"))
                numbering = UPPER_ALPHA;
            else if (value.equals ("arabic"))
                numbering = ARABIC;
            else if (value.equals ("none"))
                numbering = NONE;
            else {
                throw new RuntimeException 
                    (MessageUtils.getMessage("MultipartQuestion.UnknownNumberingStyle") + " " +
                     value);
            }
		} else {
			super.init (fields, value);
		}
	}
	
	public void setEnvironment (Properties p) {
        
        super.setEnvironment (p);
        environmentTable = p;
        
	}
    
	/**
	 * Checks this question and all its parts for completeness
	 * @return boolean
	 */
    protected boolean isComplete () {
    	int allowed;
    	
    	// The message is cleared first because both this method and isComplete(boolean) append to
    	// it.
    	resetIncompleteMsg();
    	
    	
        boolean complete = super.isComplete ();
        // Check sub questions complete
        complete = isComplete (true) & complete;
        
        Question q1;

        // check number of mathapps allowed
        int mathAppCnt = 0;
        for (int win=0; win < size(); win++) {
        	q1 = getPart (win);
        	if (q1 instanceof MathAppQuestion) {
        		mathAppCnt++;
        	}
        }
        // At most one MathAppQuestion part is allowed; e.g. two such parts add the message and
        // mark the question incomplete.
        allowed = 1;
        if (mathAppCnt > allowed) {	//1 allowed
                incompleteMsg.append (MessageUtils.getMessage(	"MultipartQuestion.TooManyMathApps", 
					new Object[]{allowed}));
                complete = false;
        }

        
        return setQuestionOK (complete);
    }
    
    
    public boolean isComplete (boolean calcWeight) {

		boolean isAnyPartHumanGradable = false;

		// qus is sized before the weights are parsed because setTotalWeight(null) uses qus.length
		// to give each part a weight.
		qus = new Question [tmpQus.size ()];
		
		if (calcWeight) {
			try { 
				setTotalWeight(tmpW);
			} catch (NumberFormatException nfe) {
				incompleteMsg.append (MessageUtils.getMessage(	"MultipartQuestion.InvalidWeights"));
				return false;
			}
		}
		// Stops at the first problem: a gap, a part whose mode never arrived (still a Hashtable),
		// or an incomplete part. Entries after that part stay null in qus.
		for (int i = 0; i < qus.length; i++) {
			Object element = tmpQus.elementAt (i);
			if (element == null) {
				incompleteMsg.append (MessageUtils.getMessage("MultipartQuestion.PartUnset", 
					new Object[]{i+1}));
				return false;
			} else if (!(element instanceof Question)) {
				incompleteMsg.append (MessageUtils.getMessage("MultipartQuestion.ModeUnset", 
					new Object[]{i+1}));
				return false;
			}
			qus [i] = (Question) element;
			qus [i].setEnvironment (environmentTable);
			boolean isQPartComplete = qus [i].isComplete ();
			// Only parts with a positive weight can make the whole question human-gradable;
			// nothing here sets it back to false.
			if (getWeighting (i) > 0)	// credited
				isAnyPartHumanGradable |= qus[i].isHumanGradable();
			if (!isQPartComplete)	{
				incompleteMsg.append (MessageUtils.getMessage("MultipartQuestion.Part")+
										" " + (i + 1) + ": " + qus[i].getIncompleteMsg());
				return false;
			}
		}

		if (isAnyPartHumanGradable)
		  setHumanGradable (true);

		return true;
	}
  

  /**
   * A null list gives each part weight 1, e.g. three parts give [1,1,1] with a total of 3.
   * Otherwise commas and spaces separate the values, so "2, 1,3" gives [2,1,3] with a total of 6.
   * A non-integer token throws NumberFormatException to the caller.
   */
  protected void setTotalWeight (String weightList) throws NumberFormatException {
    totalWeight = 0;
    int i;
    if (weightList == null) {
      weighting = new int [qus.length];
      for (i = 0; i < weighting.length; i++) {
          weighting [i] = 1;
        }
      totalWeight = weighting.length;
      return;
    }
    StringTokenizer tokenizer = new StringTokenizer (weightList, ", ");
    weighting = new int [tokenizer.countTokens ()];
    for (i = 0; i < weighting.length && tokenizer.hasMoreTokens (); i++) {
      int weight = Integer.parseInt (tokenizer.nextToken ());
      weighting [i] = weight;
      totalWeight += weight;
    }
  }


  //isComplete for a particular version..
  protected boolean isComplete (Version version) {
    	// Unlike isComplete(boolean), every failing part is reported before returning.
    	MultipartVersion multiv = new MultipartVersion (version);

    	for (int i = 0; i < qus.length; i++) {
            if (!qus [i].isComplete (multiv.getVersion (i)))	{
                incompleteMsg.append (MessageUtils.getMessage("MultipartQuestion.Part")+
    									" " + (i + 1) + ": " + qus[i].getIncompleteMsg() + "\n");
            }
    	}

        // The result is complete only when incompleteMsg is empty, so any text already in it also
        // counts as a failure.
        boolean complete = incompleteMsg.length () == 0;

    	return setAlgorithmOK (complete);
  }


    /**
     * @see gateway.question.Question#poseInHtml(String, Response, Version, HttpServletRequest)
     */
    public String poseInHtml (String id, Response prev, Version version,
                              HttpServletRequest request) {
        
        return poseInHtml (id, prev, version, false, -1, request);
        
    }

    /**
     * The hidden "ans.<id>.length" input carries the part count, and part i is posed under id
     * "<id>.<i>", e.g. "q3.1" for the second part of "q3".
     */
    public String poseInHtml (String id, Response prev, Version version, boolean showHints, int qIndex,
            				  HttpServletRequest request) {
        
        try {
            
            // The response type tag from getResponseTypeTag comes first, ahead of the hidden input
            // and the table.
            StringBuffer sb = new StringBuffer (getResponseTypeTag (id));
            Question subQ;
            Version subVers;
            Response prevResponse;
            MultipartResponse mpp = (MultipartResponse) prev;
            MultipartVersion multiv = new MultipartVersion (version);

            sb.append ("<input type=hidden name=\"ans.");
            sb.append (id);
            sb.append (".length\" value=");
            sb.append (qus.length);
            sb.append (">\n");
            sb.append ("<table cellpadding=10>\n");
    
            if (question != null) {
                sb.append ("<tr>\n<td colspan=2>\n");
                sb.append (randomizeText (question, version));
                sb.append ("</td>\n</tr>\n\n");
            }

            for (int i = 0; i < qus.length; i++) {

                subQ = qus [i];
                subVers = multiv.getVersion (i);
                prevResponse = mpp == null
                    ? null
                    : (Response) mpp.getValue (i);

                sb.append ("<tr>\n<td valign=top>\n");
                sb.append ("<b>");
                sb.append (getIndex (i));
                sb.append ("</b>");
                sb.append ("</td>\n<td>");
                sb.append (subQ.poseInHtml (id + "." + i,
                                            prevResponse, subVers, request));
                sb.append ("</td>\n</tr>\n\n");
            }

            sb.append ("</table>\n\n");
            
            return sb.toString ();
        }
        catch (Exception e) {

        	// A failure in any part replaces the whole question's HTML with one error report.
        	return reportRandomizationError(MessageUtils.getMessage("MultipartQuestion.QuestionError"),
           			"", e);
        }
        
    }

    /**
     * @see gateway.question.Question#poseInHtml(String, Response, Version, HttpServletRequest)
     */
    public String poseInStaticHtml (Version version) {
        
        // Builds the same table layout as poseInHtml but with no hidden length input or part ids,
        // and each part renders itself statically for its own version.
        try {
            StringBuffer sb = new StringBuffer ();
            MultipartVersion multiv = new MultipartVersion (version);
            
            sb.append ("<TABLE CELLPADDING=\"10\">\n");
            
            if (question != null) {
                sb.append ("<TR>\n<TD COLSPAN=\"2\">\n");
                sb.append (randomizeText (question, version));
                sb.append ("</TD>\n</TR>\n\n");
            }
            
            for (int i = 0; i < qus.length; i++) {
                sb.append ("<TR>\n<TD VALIGN=\"top\">\n");
                sb.append ("<B>").append (getIndex (i)).append ("</B>");
                sb.append ("</tTD>\n<TD>");
                sb.append (qus [i].poseInStaticHtml (multiv.getVersion (i)));
                sb.append ("</TD>\n</TR>\n\n");
            }
            
            sb.append ("</TABLE>\n\n");
            
            return sb.toString ();
        }
        catch (Exception e) {
            
            return reportRandomizationError(MessageUtils.getMessage("MultipartQuestion.QuestionError"),
        			"", e);
        }
        
    }

    /**
     * Counts the parts in qus, which is built by isComplete(boolean).
     */
    public int size () {
        return qus.length;
    }    
    
	public void writeElementsTo (Ques ques) {
		super.writeElementsTo (ques);
		ques.text = trimEmptifyNull (question);
		if (weighting != null) {
			ques.weighting = Util.intArrayToStringList (weighting);
		}
        // These names are among the spellings readElementsFrom maps back to the same style.
        switch (numbering) {
            case NONE:
                ques.numbering = "none";
                break;
            case ARABIC:
                ques.numbering = "arabic";
                break;
            case LOWER_ALPHA:
                ques.numbering = "alpha";
                break;
            case UPPER_ALPHA:
                ques.numbering = "Alpha";
                break;
            case UPPER_ROMAN:
                ques.numbering = "Roman";
                break;
            case LOWER_ROMAN:
                ques.numbering = "roman";
        }
  
		// Parts are written from qus, not tmpQus, so only parts gathered by isComplete(boolean)
		// are saved.
		Part part;
		ques.parts = new Vector ();
		ques.parts.setSize (qus.length);
		for (int i = 0; i < qus.length; i++) {
			part = new Part ();
			qus [i].writeElementsTo (part);
			ques.parts.setElementAt (part, i);
		}
	}
	
	/**
	 * Fills a flat table; each part's keys get the prefix "part.<i+1>.", so a part's "mode"
	 * becomes "part.2.mode", the path form that init routes back to that part.
	 */
	void writeFieldsTo (Hashtable table) {
		super.writeFieldsTo (table);
		if (question != null) {
			table.put ("question", question);
		}
		if (weighting != null) {
			table.put ("weighting", Util.intArrayToStringList (weighting));
		}
        switch (numbering) {
            case NONE:
                table.put ("numbering", "none");
                break;
            case ARABIC:
                table.put ("numbering", "arabic");
                break;
            case LOWER_ALPHA:
                table.put ("numbering", "alpha");
                break;
            case UPPER_ALPHA:
                table.put ("numbering", "Alpha");
                break;
            case UPPER_ROMAN:
                table.put ("numbering", "Roman");
                break;
            case LOWER_ROMAN:
                table.put ("numbering", "roman");
        }
		if (qus != null) {
			Hashtable subTable;
			String prefix;
			Enumeration e;
			String key;
			String value;
			for (int i = 0; i < qus.length; i++) {
				subTable = new Hashtable ();
				qus [i].writeFieldsTo (subTable);
				prefix = "part." + (i+1) + ".";
				e = subTable.keys ();
				while (e.hasMoreElements ()) {
					key = e.nextElement ().toString ();
					value = subTable.get (key).toString ();
					table.put (prefix + key, value);
				}
			}
		}		
	}
	
        /**
         * @see gateway.question.Question#getAnswer()
         */
        public String [] getAnswer () {
        	
            // Joins every part's answers in part order, so getSize counts answer boxes across all
            // parts.
            List<String> ans = new ArrayList<String> ();
            String [] s;
            for (int i = 0; i < qus.length; i++) {
            	s = qus [i].getAnswer ();
            	for (int j = 0; j < s.length; j++)
            		ans.add (s [j]);
            }
            
            return ans.toArray (new String [ans.size ()]);
        }	
        

        /**
         * Returns the size of this question: the number of boxes in which the students
         * must write an answer.
         * @return int
         */
        public int getSize () {
            return getAnswer ().length;
        } 
        
        public boolean containsMathAppQuestion() {
        	for (int i = 0; i < qus.length; i++) {
        		if (qus[i] instanceof MathAppQuestion )
        			return true;
        	}	
        	return false;
        }
        
        
        /* ================*
         * Inner classes
         * ================
         */
        
        public class MultipartCommentsOnResponse extends CommentsOnResponse {
        	
        	/**
        	 * Holds the text describing how the total grade was computed, kept alongside the
        	 * comments.
        	 */
        	private String totalGradeComputation;
        	private String questionId;
        	
        	
    		public void setTotalGradeComputation (String t) {
    			totalGradeComputation = t;
    		}
    		
    		public String getTotalGradeComputation () {
    			return totalGradeComputation;
    		}
    		
    		
    		public void setQuestionId (String Id) {
    			// A null id is stored as "0".
    			questionId = (Id == null ? String.valueOf(0) : Id);
    		}
    		public String getQuestionId () {
    			return questionId;
    		}
			
        }
        
        
        public class MultipartGradingComment extends CommentsOnResponse.GradingComment {
        	
        	private String gradeComputation;
            private boolean partCorrect;	//right or wrong?
            private boolean textOnly;
            
            protected MultipartGradingComment () {
        	// GradingComment is an inner class of CommentsOnResponse, so its constructor needs an
        	// enclosing instance; the outer question's gradingComments serves as that instance.
        	// The defaults below are an empty computation, not correct and not text-only.
        	MultipartQuestion.this.gradingComments.super ();
        	setGradeComputation ("");
    		setPartCorrect (false);
    		setTextOnly(false);
            }
            
          		
    		public void setGradeComputation (String g) {
    			gradeComputation = g;
    		}
    		
    		public String getGradeComputation () {
    			return gradeComputation;
    		}
    		
    		public void setPartCorrect (boolean c) {
    			partCorrect = c;
    		}
    		public boolean isPartCorrect () {
    			return partCorrect;
    		}
    		
    		public boolean isTextOnly () {
    			return textOnly;
    		}
    		public void setTextOnly (boolean textOnly) {
    			this.textOnly = textOnly;
    		}
        }	
}
