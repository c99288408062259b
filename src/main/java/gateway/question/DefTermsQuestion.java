/*
 * Implements a matching question in which terms, each with one or more alternative definitions,
 * are shown in shuffled order beside a shuffled, numbered list of definitions, and the student
 * enters for each term the number of its definition. A Version, carried as a comma-separated
 * string, fixes the term order, the definition order and which definition of each term is shown.
 * getLocalVersion creates one, and pose, grade and commentOnResponseInHtml each decode it, so row
 * i of the response lines up with row i as displayed. Content is loaded from the XML model by
 * readElementsFrom or from key/value pairs by init, and written back by writeElementsTo and
 * writeFieldsTo. isComplete checks that no term or definition slot was left empty.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.format.Format;
import gateway.question.xml.question.matching.Def;
import gateway.question.xml.question.matching.Match;
import gateway.response.Response;
import gateway.response.StringListResponse;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the terms in authoring order; every randomized view refers back to them by index through a
 * Version.
 */
class DefTermsQuestion 
    extends Question 
{	
    private static final long serialVersionUID = 1L;
    /**
     * Default number of terms per row in the posed question, used when no valid column count is
     * configured.
     */
    private static final int DEF_TABLE_COLS = 3;
    
    // fields for question
    private Vector<Term> terms = new Vector<Term>();  
    /**
     * Question HTML emitted ahead of the grid of terms.
     */
    private String question = "";
    /**
     * Terms per row in pose; zero is replaced by 2 when posing.
     */
    private int numberOfColumns = DEF_TABLE_COLS;
    
    /**
     * Builds the graded feedback HTML: a result line, a per-term table of the student's choice
     * against the correct definition, referenced hints and the question comment, each filtered by
     * the answer and comment policies. The version must be the one the question was posed with,
     * since response row i is read against termPerm[i].
     */
    public String commentOnResponseInHtml(Response theResp, double grade, gateway.question.Version ver,  Assignment.FeedbackPolicy fbPolicy)
    {
        // Each entry is a 0-based position in the numbered definition list, or -1 for a blank or
        // unusable answer.
        int[] response = getResponses(theResp);
        Version v = new Version(ver.getLocal());
        String detailsTable;

        boolean allPartsWereCorrect = true;
        String rowContent = "";
        boolean showCorrect = false;
        
        Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy, cmtPolicy;
        // Without a policy, both the correct answers and the comment are shown.
        if (fbPolicy == null)
        {
            ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
            cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
        }
        else
        {
            ansPolicy = fbPolicy.getAnswerPolicy();
            cmtPolicy = fbPolicy.getCommentPolicy();
        }
        
    	String imgCorrect = "<img src=\"modules/skin/images/grading/correct_small.png\" height=\"20\" width=\"21\">";
    	String imgIncorrect = "<img src=\"modules/skin/images/grading/incorrect_small.png\" height=\"25\" width=\"22\">";
    	
        for (int i=0; i < v.size; ++i)
        {
            // Row i displays term termPerm[i].
            Term theTerm = terms.elementAt(v.termPerm[i]);
            String term = theTerm.value;            
            // The chosen number maps through defPerm to the term owning that definition, then
            // defSelect gives which of its definitions was shown; with defPerm [1,2,0] and
            // defSelect [0,1,0], a response index of 1 shows definition 0 of term 2.
            String resp = response[i] >=0 ? terms.elementAt(v.defPerm[response[i]]).defs.elementAt(v.defSelect[v.defPerm[response[i]]]) : MessageUtils.getMessage("DefTermsQuestion.Blank");
            // The expected answer is the displayed definition of this row's own term.
            String correct = theTerm.defs.elementAt(v.defSelect[v.termPerm[i]]);
            
            // Correct when the chosen definition belongs to the displayed term; with termPerm[0]=2
            // and defPerm[1]=2, entering 2 on the first row is correct.
            if (response[i] >= 0 && v.defPerm[response[i]] == v.termPerm[i])
            {
                /* Correct Response on the Detailed Table */
                /*----------------------------------------*/
                rowContent += "<tr>";   
                rowContent += "<td align=center valign=middle>" + term + "</td>";    			   
            	rowContent += "<td align=left>" + resp + "</td>";
            	// For correct rows the correct-choice cell is added only under ALWAYS or
            	// CORRECT_RESPONSE; showCorrect records that some row got it so the header adds
            	// that column.
            	switch (ansPolicy)
                {
                    case ALWAYS:
                    case CORRECT_RESPONSE:
                        rowContent += "<td align=\"left\">" + correct + "</td>";
                        showCorrect = true;
                        break;
                    default:
                        break;
                }
                rowContent += "<td align=center>" +imgCorrect + "</td>";
                rowContent += "</tr>";
            }
            else
            {
                /* Incorrect Response on the Detail Tables */
                /*-----------------------------------------*/
                
                allPartsWereCorrect = false;

                rowContent += "<tr>";
	            rowContent += "<td align=center valign=middle>" + term	+ "</td>";
	            rowContent += "<td align=left>" + resp  + "</td>";
                // For wrong or blank rows the correct choice is revealed only under ALWAYS or
                // INCORRECT_RESPONSE.
                switch (ansPolicy)
                {
                    case ALWAYS:
                    case INCORRECT_RESPONSE:    
                        rowContent += "<td align=\"left\">" + correct + "</td>";                        
                        showCorrect = true;
                        break;
                    default:
                        break;
                }
                rowContent += "<td align=center>" + imgIncorrect + "</td>";
                rowContent += "</tr>";
                
			}
        }        
        
        
        
        /*----------------------*/
        /* The first line below the question, indicating the result */        
        
        StringBuffer firstLine =  new StringBuffer();
        // This cell reports whether every row matched, independently of the pass mark below, which
        // compares the grade.
        if ( allPartsWereCorrect )
	    {
	        firstLine.append("<td>").append(MessageUtils.getMessage("DefTermsQuestion.AllItemsMatched")).append("</td>");
	       
	    }    
        else
        {
            firstLine.append("<td>").append(MessageUtils.getMessage("DefTermsQuestion.SeeTableBelowForErrors")).append("</td>");
        }       
        
 	    // With no response the pass mark is 1.0, so only a full grade counts as correct; the
 	    // inherited field is also read by the comment table below.
 	    passingScore = theResp == null? 1.0 : theResp.getPassingScore();
	    if (grade >= passingScore){
	    	firstLine.append("<td width=40></td><td>").
	          append("<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br><b><font color='#006600'>").
	          append(MessageUtils.getMessage("Button.Correct.Label")).
              append("</font></b></div>").append("</td></tr>");
	    }
	    else {
        	firstLine.append("<td width=40></td><td>").
		          append("<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br><b><font color='#CC0000'>").
		          append(MessageUtils.getMessage("Button.Incorrect.Label")).
                  append("</font></b></div>").append("</td></tr>");
        }	 
        /*----------------------*/
	   
        /*  The line below the first line */                
        
        /* Table for comment, if any */
        /*---------------------------*/
        String cmtTable = "";
        // When the comment policy withholds the comment, cmtTable still holds an opened and closed
        // empty table.
        if (comment != null) {            
            cmtTable = "<table width=\"100%\" border=\"0\">";
            // Which policy values release the comment depends on whether the grade reached the
            // pass mark.
            if (grade >= passingScore){
                switch (cmtPolicy)
                {
                    case ALWAYS:
                    case CORRECT_RESPONSE:
                        cmtTable += "<tr><th align=\"left\">" + MessageUtils.getMessage("DefTermsQuestion.Comment") + "</th></tr>";
                        cmtTable += "<tr><td align=\"left\">";
                        cmtTable += comment;
                        break;
                    default:
                        break;
                }
            }
            else{
                switch (cmtPolicy)
                {
                    case ALWAYS:
                    case INCORRECT_RESPONSE:
                        cmtTable += "<tr><th align=\"left\">" + MessageUtils.getMessage("DefTermsQuestion.Comment") + "</th></tr>";
                        cmtTable += "<tr><td align=\"left\">";
                        cmtTable += comment;
                        break;
                    default:
                        break;
                }
            }                
            cmtTable += "</td></tr></table>";            
        }
        
        
        
        /* Detailed Feedback Table */
        /*-------------------------*/
        String tableHeader = "<TR><TD><table cellpadding=4 border=1><tr>";
        tableHeader += "<th>" + MessageUtils.getMessage("DefTermsQuestion.Match") + "</th>";
        tableHeader += "<th>" + MessageUtils.getMessage("DefTermsQuestion.YourChoice") + "</th>";
        if ( showCorrect )
            tableHeader += "<th>" + MessageUtils.getMessage("DefTermsQuestion.CorrectChoice") + "</th>";
        tableHeader += "<th><img src=\"modules/skin/images/grading/correct_incorrect.gif\" height=\"22\" width=\"50\"></th>";
        tableHeader += "</tr>\n";               

        // The result line, header and rows open nested tables that the hints row and comment row
        // then close, so these three concatenations go together.
        detailsTable = "<table><tr>" + firstLine.toString() + tableHeader + rowContent + "</TABLE>";
        detailsTable += "<TABLE><TR><TD>"+getRefdHintsAsHtml(theResp)+"</TD></TR></TABLE></TD></TR>";
        detailsTable += "<TR><TD>"+cmtTable+"</td></tr></table>";

        // randomizeText applies the version to the finished HTML; any exception is turned into the
        // output of reportRandomizationError with the unrandomized text rather than thrown.
        try {
        	return randomizeText(detailsTable,ver);
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("DefTermsQuestion.Question"),detailsTable,e);
		}
    }

    /**
     * Responses arrive as a list of strings, one per displayed term row.
     */
    protected String getResponseType()
    {
        return StringListResponse.getType();
    }
    
    /**
     * Converts a response into one 0-based definition position per displayed row. Values are
     * 1-based, so "3" becomes 2; the "--" option value 0, non-numbers and numbers above the term
     * count all become -1. A null response yields all -1; a non-null one must be a
     * StringListResponse or the cast fails.
     */
    private int[] getResponses(Response r)
    {		
        int[] v = new int[terms.size()];

        if ( r != null)
        {
            StringListResponse slr = (StringListResponse)r;

            for (int i=0; i<v.length; ++i)
            {
                int k;
                try
                {
                    k = Integer.parseInt((String)slr.getValue(i)) - 1;
                }
                catch (NumberFormatException e)
                {
                    k = -1;
                }
                // With 4 terms, "5" gives k=4, which is out of range and so becomes -1.
                v[i] = (k >= 0 && k < v.length) ? k : -1;
            }
        }
        else
        {
            for (int i=0; i<v.length; )
                v[i++] = -1; 
        }                	
        
        return v;
    }
    
    /**
     * Creates a fresh random ordering for the current term count and returns its encoded form,
     * which the other methods decode with Version(String).
     */
    String getLocalVersion( RandomizationVariables vars )
    {
        return ( new Version( terms.size() ) ).toString();
    }
    
    /**
     * Fraction of rows whose chosen definition belongs to the displayed term, e.g. 3 of 4 matched
     * gives 0.75; blanks score nothing. The loop runs over the version's size while the divisor is
     * the current term count.
     */
    public double grade(Response resp, gateway.question.Version ver)
    {
        int[] response = getResponses(resp);
        Version v = new Version(ver.getLocal());
        int score = 0;
        for (int i=0; i < v.size; ++i)
            score += (response[i] >=0 && v.defPerm[response[i]] == v.termPerm[i]) ? 1 : 0;
        return (double)score/terms.size();
    }
    
    public void readElementsFrom(Ques ques) throws InitException
    {
        super.readElementsFrom(ques);
        question = trimEmptifyNull(ques.text);
        
        try
        {
            // Any failure here, whether a missing format, missing columns or a non-numeric value,
            // falls back to the default of 3.
            numberOfColumns = Integer.parseInt(trimNullifyEmpty(ques.format.getColumns()));            
        }
        catch (Exception e)
        {
            numberOfColumns = DEF_TABLE_COLS;
        }
        
        // When matchings is null the existing terms are kept; otherwise they are replaced in
        // order, one Term per Match, with each Def's text copied into the term's definition list.
        if (ques.matchings != null)
        {            
            terms = new Vector<Term>();
            terms.setSize(ques.matchings.size());
            
            for (int i=0; i < ques.matchings.size(); ++i)
            {
                Match match = ques.matchings.get(i);
                Term term = new Term();

                term.value = match.getTerm();
                term.correct = match.getCorrect();
                Vector<Def> matchDefs = match.getDefs(); 
                
                term.defs = new Vector<String>();
                term.defs.setSize(matchDefs.size());
                for (int j=0; j<matchDefs.size(); ++j)                   
                    term.defs.setElementAt(matchDefs.get(j).getText(), j);
                
                terms.setElementAt(term,i);
            }                
        }
    }

    /**
     * Applies one key given as fields: "question", "format" then "columns", or "term" with a
     * 1-based index followed by nothing (the term text), "correct", or "def" and a 1-based
     * definition index. Other tags go to the superclass. The key shapes match what writeFieldsTo
     * emits, such as term.2.def.3.
     */
    public void init(String[] fields, String value) throws InitException
    {
        String tag = fields[0];
        if (tag.equals("question"))
	    question = value;
        else if (tag.equals("format")) 
        {
        	// A non-integer column value throws NumberFormatException from parseInt, not
        	// InitException.
        	if ( fields.length > 1 && fields[1].equals("columns") )
        		numberOfColumns = Integer.parseInt(value);
        	else
        		 throw new InitException(MessageUtils.getMessage("DefTermsQuestion.UnknownFormattingOption"));        	
        }
        else if (tag.equals("term"))
        {
            // Terms may arrive in any order; the vector grows to the highest index seen, leaving
            // null placeholders that isComplete reports as a gap.
            int i = Integer.parseInt(fields[1]);
            if (i > terms.size())
                terms.setSize(i);
            Term theTerm;
            if ((theTerm = terms.elementAt(i-1)) == null)
                terms.setElementAt(theTerm = new Term(), i-1);
            // Giving the same term text twice throws, whereas correct and def entries are simply
            // overwritten.
            if (fields.length == 2)
		if (theTerm.value == null)
                    theTerm.value = value;
		else
		    throw new InitException(MessageUtils.getMessage("DefTermsQuestion.TermAlreadyDefined"));
            else if (fields.length == 3)
            {
                if (fields[2].equalsIgnoreCase("correct"))
                    theTerm.correct = value;
                else
                   throw new InitException(MessageUtils.getMessage("DefTermsQuestion.UnknownTermModifier") + fields[2]);
            }
            else if (fields[2].equals("def"))
            {
                int k = Integer.parseInt(fields[3]);
                // Definition slots are also 1-based and grow to the largest index; def.3 arriving
                // first creates three slots, two of them null until filled.
                if (theTerm.defs == null)
                {
                    theTerm.defs = new Vector<String>(k);
                    theTerm.defs.setSize(k);
                }
                else
                    if (theTerm.defs.size() < k)
                        theTerm.defs.setSize(k);
                theTerm.defs.setElementAt(value, k-1);
            }
            else
                throw new InitException(MessageUtils.getMessage("DefTermsQuestion.UnknownTermModifier") + fields[2]);
        }
        else
            super.init(fields, value);
    }
    

    /**
     * Checks that the term list has no null gaps and that every term has text and a gap-free
     * definition list, then defers to the superclass. The message buffer is reset first and the
     * loop returns at the first failing term, so the buffer is empty whenever a Term check begins,
     * which Term.isComplete relies on. An empty term list goes straight to the superclass.
     */
    protected boolean isComplete()
    {
        boolean complete = false;
        
        resetIncompleteMsg();
        
        for (Enumeration<Term> e = terms.elements(); e.hasMoreElements(); )
        {
            Term t = e.nextElement();
            if (t == null)
            {
                incompleteMsg.append(MessageUtils.getMessage("DefTermsQuestion.GapInTheSequence")).append("<BR>");
                return setQuestionOK(complete);
            }
            else
	    {
                if (!t.isComplete())
                    return setQuestionOK(complete);
            }
        }
        
        complete = super.isComplete();
        return setQuestionOK(complete);
    }

    /**
     * Builds the question HTML for one version: question text, a grid of terms in termPerm order
     * with numberOfColumns per row, then the numbered definitions in defPerm order. When active,
     * row i gets a select named ans.<id>.<i> whose values getResponses later reads back, plus a
     * hidden field holding the row count; otherwise each term gets a blank line.
     */
    private String pose(String id, Response prev, String version, boolean activeVersion)
    {
       
        Version v = new Version(version);
        String p = getResponseTypeTag(id) + question+"<p>\n";

	// Earlier answers preselect their option; a null prev gives all -1, so nothing is preselected.
	int responses[] = getResponses(prev); 
           
	if (activeVersion)
	    p += "<input type=hidden name=\"ans."+id+".length\" value=\""+v.size+"\">\n";
			      
        p += "<table cellpadding=0 cellspacing=2 border=0>\n";
        int i=0;
        while( i < v.size )
        {
            p += "<tr align=left valign=baseline>";              
            // Zero columns would never advance i and the outer loop would not end, so it is
            // replaced by 2; the change persists in the field.
            if (numberOfColumns == 0) numberOfColumns = 2;
              
            
	    // Both counters advance together, so 7 terms at 3 columns give rows of 3, 3 and 1.
	    for (int j=0; j < numberOfColumns && i < v.size; ++j, ++i)
	    {                                      
                if  (activeVersion)
	        {
                   String selection = "<select name=\"ans."+id+"."+i+"\">";
	           selection += "<option value=0>--</option>";                
	           for (int k=0; k<v.size; ++k)
	               selection += "<option value="+(k+1)+(responses[i]==k?" selected>":">")+(k+1)+"</option>";
                   selection += "</select>";		

		    p += "<td>" + selection + "</td>\n" +
		         "<td>" + terms.elementAt(v.termPerm[i]).value + "</td>" +
                         "<td width=20></td>\n";
                }
                else
                    p += "<td>____</td><td>" + terms.elementAt(v.termPerm[i]).value + "</td><td width=20></td>\n";
	    }          
        	p += "</tr>\n";
	}
        p += "</table>";
	
	p += "<p>";
	
        p += "<table>\n";
        // Position i shows the definition defSelect chose for term defPerm[i], labelled i+1, which
        // is the number a student enters.
        for (i=0; i < v.size; ++i)
        {
            Term theTerm = terms.elementAt(v.defPerm[i]);
            String def = theTerm.defs.elementAt(v.defSelect[v.defPerm[i]]);
	    p += "<tr valign=middle><td align=right>" + (i+1) + ".</td><td width=4></td><td align=left>" + def + "</td></tr>\n";
        }
        p += "</table>\n";        
        return p;        
    }
    
    /**
     * Renders the interactive form for the version and applies randomizeText, returning the error
     * report from reportRandomizationError if that fails.
     */
    public String poseInHtml(String id, Response prev, gateway.question.Version ver, HttpServletRequest request)
    {
    	String qu = pose(id, prev, ver.getLocal(),true);
		try {
			return randomizeText(qu,ver);
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("DefTermsQuestion.Question"),qu.toString(),e);
		}
    }

    /**
     * Same layout with id "0", no previous response and no inputs, for a non-interactive view.
     */
    public String poseInStaticHtml(gateway.question.Version ver)
    {
    	String s = pose("0",null,ver.getLocal(),false);
		try {
			return randomizeText(s,ver);
		} catch (Exception e) {
			return reportRandomizationError(MessageUtils.getMessage("DefTermsQuestion.Question"),s,e);
		}
    }
 
    /**
     * Counterpart of readElementsFrom: writes the text, a Matching format with the column count as
     * a string, and one Match per term in stored order. Every term and its definition list must be
     * non-null, as isComplete checks.
     */
    public void writeElementsTo(Ques ques)
    {
        super.writeElementsTo(ques);
        ques.text =  trimEmptifyNull(question);
        ques.format = new Format("Matching", numberOfColumns + "" );

        ques.matchings = new Vector<Match>();
        ques.matchings.setSize(terms.size());           

        for (int i=0; i < terms.size(); ++i) 
        {
            Term theTerm = terms.get(i);            
            
            Vector<String> theTermDefs = theTerm.defs; 
            Vector<Def> defs = new Vector<Def>();
            defs.setSize(theTermDefs.size());
            for (int j=0; j<theTermDefs.size(); ++j)                   
                defs.setElementAt(new Def(theTermDefs.get(j).toString()), j);                
            
            ques.matchings.setElementAt(new Match(theTerm.value, defs, theTerm.correct), i);
        }    
    }
         
    /**
     * Writes flat keys that init reads back: format.columns, question, term.N, term.N.correct and
     * term.N.def.M, with N and M 1-based. Hashtable rejects null values, so the question, each
     * term's text and each definition must be set; correct is written only when present.
     */
    void writeFieldsTo(Hashtable t)
    {
        super.writeFieldsTo(t);
        t.put("format.columns", numberOfColumns+"");
        t.put("question", question);

        for(int i=0; i < terms.size(); ) 
	{
            Term theTerm = terms.elementAt(i);
            // i is advanced here, after its element was read, so the first term is named term.1.
            String theTermName = "term."+(++i);
            t.put(theTermName, theTerm.value);                    
            if (theTerm.correct != null)
                t.put(theTermName+".correct",theTerm.correct);
            for(int j=0; j<theTerm.defs.size();) 
		{
                    String def = theTerm.defs.elementAt(j);
                    t.put(theTermName+".def."+(++j), def);
                }	    
	}
    }

    /**
     * Term texts in authoring order, not in any version's display order.
     */
    public String[] getAnswer()
    {
        String[] answer = new String[terms.size()];
        for (int i=0; i < answer.length; ++i)
            answer[i] = terms.elementAt(i).value;
        return answer;
    }

    public int getSize()
    {
        // Equals the number of terms.
        return getAnswer().length;
    }

    /**
     * One term: its text, its alternative definitions of which each version shows one, and an
     * optional correct string carried through reading and writing.
     */
    private class Term
        implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        String value;
        Vector<String> defs;
        String correct;

        /**
         * Appends to the enclosing question's incompleteMsg and judges completeness by that buffer
         * staying empty, so it must start empty. The scan for null definitions runs only after
         * text and definitions were found present, since defs may be null.
         */
        boolean isComplete()
        {
            if (value == null)
                incompleteMsg.append(MessageUtils.getMessage("DefTermsQuestion.EmptyValueForTerm")).append("<BR>");
	    if (defs == null)
                incompleteMsg.append(MessageUtils.getMessage("DefTermsQuestion.EmptyDefinitionForTerm")).append("<BR>");
            boolean complete = incompleteMsg.length() == 0;
	    if ( complete )
	    {
		for (Enumeration<String> e = defs.elements(); e.hasMoreElements(); )
		    if (e.nextElement() == null)            
			{
			    incompleteMsg.append(MessageUtils.getMessage("DefTermsQuestion.GapInSequence")).append("<BR>");
			    break;
			}
	    }		
            complete = incompleteMsg.length() == 0;
	    return complete;
        }
    }

    /**
     * One randomized presentation: termPerm[i] is the term shown in row i, defPerm[i] the term
     * whose definition is numbered i+1, and defSelect[t] which of term t's definitions is shown,
     * indexed by term rather than by position.
     */
    private class Version
        implements Serializable
    {
	
        private static final long serialVersionUID = 1L;
        
        int size;
        int[] termPerm;
        int[] defPerm;
        int[] defSelect;

        /**
         * Decodes the string built by toString as triples per position; "2,1,0,0,2,1,1,0,0," gives
         * size 3, termPerm [2,0,1], defPerm [1,2,0] and defSelect [0,1,0]. The trailing comma
         * yields no token, and tokens beyond a multiple of three are ignored.
         */
        Version(String encoding)
        {
            StringTokenizer stz = new StringTokenizer(encoding, ",");
            size = stz.countTokens()/3;
            termPerm = new int[size];
            defPerm = new int[size];
            defSelect = new int[size];
            for (int i=0; i < size; ++i)
            {
                termPerm[i] = Integer.parseInt(stz.nextToken());
                defPerm[i] = Integer.parseInt(stz.nextToken());
                defSelect[i] = Integer.parseInt(stz.nextToken());
            }
        }

        /**
         * Builds a random version for size terms from the outer terms list, which must hold at
         * least size terms, each with a non-null definition list.
         */
        Version(int size)
        {
            this.size = size;
            termPerm = new int[size];		
            defPerm = new int[size];
            defSelect = new int[size];
            // -1 marks a free slot for findEmptySlot.
            Arrays.fill( termPerm, -1 );
            Arrays.fill( defPerm, -1 );
            Arrays.fill( defSelect, -1 );

            // Place each index into a randomly chosen free slot of the term
            // and definition permutations, and pick one definition per term.
            for (int i=0; i < termPerm.length; ++i)
            {
		int k;
                // After i indices are placed, size-i slots remain free, so the random offset
                // always names an existing free slot; with size 3 and i 1, offset 0 or 1 picks the
                // first or second remaining slot.
                termPerm[findEmptySlot(termPerm, (int)(Math.random()*(size-i)))] = i;
		k = findEmptySlot(defPerm, (int)(Math.random()*(size-i)));
                defPerm[k] = i;
		// Chosen uniformly among term i's definitions and stored by term index.
		defSelect[i] = (int)(Math.random()*(terms.elementAt(i).defs.size()));
            }
        }	

        // Returns the position of the (k+1)-th unused slot (-1) in perm.
        private int findEmptySlot( int perm[], int k )
        {
            int i = 0;
            // Skips occupied slots and counts down on free ones; with perm [0,-1,-1] and k 1 it
            // passes index 0, counts index 1 and stops at index 2. k must be below the number of
            // free slots or the scan runs past the array.
            while ( perm[i] != -1 || --k >= 0 )
                ++i;
            return i;
        }

        /**
         * Writes each position as three comma-terminated numbers, the format Version(String)
         * reads.
         */
        public String toString()
        {
	    String p = "";
            for (int i=0; i < termPerm.length; ++i)
                p += (termPerm[i]+","+defPerm[i]+","+defSelect[i]+",");
            return p;
        }
    }
}
