package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.answer.Answer;
import gateway.question.xml.question.choice.Choice;
import gateway.question.xml.question.choice.ChoiceComment;
import gateway.question.xml.question.display.Display;
import gateway.response.Response;
import gateway.response.StringResponse;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Descriptor for a Multiple-Choice question.
 */

class MultChQuestion extends Question implements InlineQuestion, QuestionEngineInterface
{
private static final long serialVersionUID = 1L;

	/**
	 * Choice texts in original (unpermuted) order.
	 */
	Vector<String> choices = new Vector<String>();
    
    String question;            // Question text

    /**
     * 0-based index of the correct choice. It is -1 until isComplete sets it.
     */
    private int answerIndex = -1;


    /**
     * 1-based choice number, or an expression that evaluates to one.
     */
    String answer;              // May be non-numeric to accommodate algorithmic questions

    /**
     * Per-choice comments, parallel to choices in original order.
     */
    Vector<String> comments;    // Displayed when incorrect

    //  Indices in choices that SHOULD NOT be included in permuted versions
    List<Integer> fixed = new ArrayList<Integer>();

    Boolean vertical;           // field indicating whether or not choices are to be posed in vertical
                                // format -- this value may be one of {null, true, false}, where null
                                // means inherit from the parent, true means vertical and false mean
                                // horizontal

    /**
     * Returns the ith choice 
     */
    private String choice(int i)
    {
        return choices.elementAt(i);
    }

    public String commentOnResponseInHtml(Response r, double grade, Version v, 
						 Assignment.FeedbackPolicy fbPolicy)
    {
      StringBuffer s = new StringBuffer();

      // Without a feedback policy, always show the answer and
      // the comment.

      Assignment.FeedbackPolicy.FEEDBACK_TYPE ansPolicy,cmtPolicy;
      if (fbPolicy == null) {
	  ansPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
	  cmtPolicy = Assignment.FeedbackPolicy.FEEDBACK_TYPE.ALWAYS;
      } else {
	  ansPolicy = fbPolicy.getAnswerPolicy();
	  cmtPolicy = fbPolicy.getCommentPolicy();
      }


      String response = getResponse(r, v.getLocal());
      // The passing score is stored in the field for this call. Without a response, a grade of 1
      // is needed to count as correct.
      passingScore = (r == null)? 1: r.getPassingScore();

      s.append("<table><tr><td width=20></td>");

      // Content
      s.append("<td>");
      s.append(question);
      s.append("</td>");
        
      // Indicate correctness
      s.append("<td width=20></td>");
      s.append("<td>");
      s.append((grade >= passingScore)
	      ? "<div align='center'><img src=\"modules/skin/images/grading/correct.png\"><br>"
	      + "<b><font color='#006600'>" + MessageUtils.getMessage("Button.Correct.Label")	+ "</font></b></div>"
	      : "<div align='center'><img src=\"modules/skin/images/grading/incorrect.png\"><br>"
	      + "<b><font color='#CC0000'>" + MessageUtils.getMessage("Button.Incorrect.Label") + "</font></b></div>");
      s.append("</td>");
      s.append("</tr></table>\n");

      // Add hints, if any
      s.append(getRefdHintsAsHtml(r));
		 
      s.append("<table>");

      // Display the response
      s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.YourAnswer")).append("</b></td>");
      s.append("<td>");
      s.append(response);
      s.append("</td></tr>\n");
	
      // Depending on feedback policy and grade, include answer
      // display option.
      if (grade >= passingScore) {
        // There is no default case, so any other answer policy adds no answer row. ALWAYS falls
        // through to share the CORRECT_RESPONSE output.
        switch(ansPolicy) {
	case ALWAYS :
	case CORRECT_RESPONSE :
          s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.CorrectAnswer")).append("</b></td>");
		   s.append("<td>");
		   s.append(getAnswer(v));
		   s.append("</td></tr>\n");
        }
	// And include author's comments, whether for overall
        // attempt or for a specific response make sure to
        // include recent correct comments.
        switch(cmtPolicy) {
        case ALWAYS:
        case CORRECT_RESPONSE:
	   if (comments != null) {
	       s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.Comment")).append("</b></td>");
	       s.append("<td>");
	       s.append(getComment(r, v.getLocal()));
	       s.append("</td></tr>\n");
	   } else if (comment != null) {
	       s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.Comment")).append("</b></td>");
	       s.append("<td>");
	       s.append(comment);
	       s.append("</td></tr>\n");
	   }
        }
      } else {
	switch(ansPolicy) {
	case ALWAYS:
	case INCORRECT_RESPONSE:
            s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.CorrectAnswer")).append("</b></td>");
            s.append("<td>");
            s.append(getAnswer(v));
	    s.append("</td></tr>\n");
        }

        // Include author's comments, whether for overall
        // attempt or for a specific response, matching
        // comments for the current wrong response
        switch(cmtPolicy) {
        case ALWAYS:
        case INCORRECT_RESPONSE:
	   // getResponse returns "" when no choice was made. In that case only the overall comment can
	   // show, not a per-choice comment.
	   if ((response.length() > 0) && (comments != null)) {
	       s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.Comment")).append("</b></td>");
	       s.append("<td>");
	       s.append(getComment(r, v.getLocal()));
	       s.append("</td></tr>\n");
	   } else if (comment != null) {
	       s.append("<tr><td valign=top><b>").append(MessageUtils.getMessage("MultChQuestion.Comment")).append("</b></td>");
	       s.append("<td>");
	       s.append(comment);
	       s.append("</td></tr>\n");
	   }
        }
      }
      // Show tables
      s.append("</table>\n");

      try {
	  // Randomization runs once over the whole table, so variables inside the question, choices
	  // and comments are all substituted. On failure the unrandomized HTML is passed to the error
	  // report.
	  return randomizeText(s.toString(), v);
      } catch (Exception e) {
	  return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.CommentError"),s.toString(),e);
      }

    }
	
    /**
    * Returns the text of the correct choice
    */
    String getAnswer(Version v)
    {
        int k = getAnswerIndex(v);
        if(k >= 0 && k<choices.size())
			return choice(k);
		else
			return MessageUtils.getMessage("MultChQuestion.AnswerIndexOutOfRangeAlgorithmError");
    }

    private int getAnswerIndex(Version v)
    {
	// isComplete caches a 0-based index here for non-algorithmic questions. Until then, or for
	// algorithmic questions, the stored answer text is evaluated per version.
	if(answerIndex>=0)	return answerIndex; // transient index may have been set during isComplete

    	// here only for isAlgorithmic == true
		int a = -1;
	
		try
		{
			// The answer text is 1-based and may evaluate to a double. For example, "3" or "3.0"
			// becomes index 2, and a fractional value is truncated. A failed evaluation leaves -1,
			// so grade gives 0 and getAnswer shows the out-of-range message.
			a = (int)Double.parseDouble(randomizeNumeric(answer, v))-1;
		}
		catch(RandomizationException e)
		{
		    // An 'undefined expression' error from randomizeNumeric
		    // is OK, errors are shown to the author via the failure
		    // of isComplete()
		}

        return a;
    }

    /**
     * Returns the author's comment for the chosen option
     */
    public String getComment(Response r, String version)
    {
        int[] perm = getPermutation(version);
        int v = getValue(r);

		// Comments are stored in original choice order, so they are indexed by perm[v], not by the
		// displayed position. This relies on isComplete having padded comments up to the number of
		// choices.
		return (v >= 0) ? comments.elementAt(perm[v]) : "";
    }

    /**
     * Returns an error message if the question was not answered, otherwise null
     */
    public String getFormatErrors(Response r, Version v){
		if(getValue(r) < 0) return MessageUtils.getMessage("MultChQuestion.QuestionNotAnswered");
		else return null;
    }
	
    /**
     * Returns the appropriate permutation, given the "local" seed
     */
    int[] getPermutation(String version)
    {
        // Decodes a local version string into perm, where perm[displayed position] = original
        // choice index. Fixed positions map to themselves. Every other position takes the next
        // token that is not itself a fixed index, so the non-fixed choices keep their random order
        // among the free positions. For example, with 4 choices, fixed [1] and version "3.1.0.2.",
        // the result is {3,1,0,2}. The version must hold enough usable tokens, or nextToken
        // throws.
        int size = choices.size();
        int[] perm = new int[size];
		StringTokenizer st = new StringTokenizer(version, ".");
		int i=0;
		int val;
		
        while( i < size )
        {
        	if (fixed == null || !fixed.contains(i))
        	{
                // Tokens that name a fixed index are skipped, because that choice already sits at
                // its own position.
                val = Integer.parseInt(st.nextToken());
                while (fixed.contains(val)) {
                    val = Integer.parseInt(st.nextToken());
                }
                perm[i] = val;
        	}
        	else perm[i] = i;
        	i++;
        }
        return perm;
    }

    /**
     * Returns the text of the choice the student picked
     */
    String getResponse(Response r, String version)
    {
        int[] perm = getPermutation(version);
        int v = getValue(r);
        return (v >= 0) ? choice(perm[v]) : "";
    }

    /**
     * Return the InputType used by this question's response
     */
    public String getResponseType()
    {
      return StringResponse.getType();
    }
    
    /**
     * Returns the index of the chosen option, or -1 if there is none
     */
    private int getValue(Response r)
    {
		try
		{
			if(r == null) return -1;
			return Integer.parseInt((String)r.getValue(0));
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
    }


    /**
     * Assigns a random permutation.  
     */
    String getLocalVersion(RandomizationVariables vars)
    {
		// Builds a random permutation of 0..size-1 and encodes it as dot-terminated text. Slots
		// hold value+1 so that 0 can mark an empty slot. Each round picks one of the size-i
		// still-empty slots at random and puts i+1 there. For example, size 3 might yield perm
		// {3,1,2}, which is stored as "2.0.1.". Fixed indices are permuted here like any other;
		// getPermutation skips them when decoding.
		int size = choices.size();
		int[] perm = new int[size];
		int offset,j,i;
		String p="";
		i=0;
		while( i < size )
		{
			offset = (int)(Math.random()*(size-i));
			j=0;
			while( (perm[j] != 0) || (--offset >= 0) )
				j++;
			perm[j] = i+1;
			i++;
		}
		i=0;
		while( i < size )
		{
			// The stored values are 1-based, so 1 is subtracted to write 0-based tokens, each
			// followed by a dot.
			p = p + (perm[i++]-1) + ".";
		}
		
		return p;
    }

    /**
     * Determines the grade for this question in the given version.
     */
    public double grade(Response r, Version ver)
    {
        int[] perm = getPermutation(ver.getLocal());
        int v = getValue(r);

		// The submitted value is a displayed position, so it is mapped through perm before being
		// compared with the original answer index. No response (-1) always grades 0.
		return (v >= 0 && perm[v] == getAnswerIndex(ver)) ? 1 : 0;
    }
    


    //==================================================================
    // Initialization, validation and XML stuff
    //==================================================================

    /**
     * Initializes this question from the given XML Ques struct instance.
     */
    public void readElementsFrom(Ques ques) throws InitException
    {
        super.readElementsFrom(ques);

		question = trimEmptifyNull(ques.text);

        if (ques.answer != null)
        {
            answer = trimNullifyEmpty(ques.answer.getRegularAnswer());
        }

		if(ques.display != null)
		{
			String disp = trimNullifyEmpty(ques.display.getText());
			// A display element with blank text means horizontal. With no display element at all,
			// vertical stays null, and rendering then treats it as vertical.
			if(disp != null)
                vertical = (disp.equalsIgnoreCase("vertical")
							? Boolean.TRUE : Boolean.FALSE);
	    else vertical = Boolean.FALSE;
		}

		int n;
        if (ques.choices != null && (n = ques.choices.size()) > 0)
        {
            choices.setSize(n);
            for (int i = 0; i < ques.choices.size(); i++)
            {
                choices.setElementAt(ques.choices.get(i).getText(), i);
            }
        }

        if (ques.comments != null && (n = ques.comments.size()) > 0)
        {
            if (comments == null) comments = new Vector<String>();
            comments.setSize(n);
            for (int i = 0; i < ques.comments.size(); i++)
            {
                comments.setElementAt(ques.comments.get(i).getText(), i);
            }
        }
        
        /* Read in list of fixed choices that should be excluded
         * from permutations; expected value is a comma-delimited list of
         * integer indices into choices[]
         */
        if (trimNullifyEmpty(ques.fixed) != null)
        {
            if (fixed == null) fixed = new ArrayList<Integer>();
            StringTokenizer st  = new StringTokenizer(ques.fixed.trim(), ",");
            
            try
            {
                int i;
                while (st.hasMoreTokens())
                {
                    i = Integer.parseInt(st.nextToken());
                    fixed.add(i);
                }
            }
	    catch(Exception e)
	    {
                throw new InitException(e.getMessage());
            }
        }
    }

    /**
     * Initializes named field to the given value, called whenever a key
     * is set.
     */
    public void init(String[] fields, String value)
    throws InitException
    {
        String tag = fields[0];
        int i;

        if (tag.equals("choice"))
        {
            // Keys are 1-based, as in choice.3. The vector grows with null slots as needed, and
            // --i converts to the 0-based slot. Unfilled gaps stay null and are reported by
            // isComplete. An index of 0 targets slot -1 and throws.
            i = Integer.parseInt(fields[1]);
            if (i > choices.size()) choices.setSize(i);
            choices.setElementAt(value, --i);
        }

        else if (tag.equals("question"))
        {
            question = value;
        }

        else if (tag.equals("answer"))
        {
            answer = value.trim();
        }

        else if (tag.equals("comment") && fields.length == 2)
        {
            // Only two-part keys such as comment.2 reach this branch. A bare comment tag falls
            // through to super.init.
            if (comments == null) comments = new Vector<String>();
            i = Integer.parseInt(fields[1]);
            if (i > comments.size()) comments.setSize(i);
            comments.setElementAt(value, --i);
        }

        else if (tag.equals("fixed"))
        {
            // Indices are appended, so repeated fixed keys accumulate. They are 0-based positions
            // in choices, unlike the 1-based choice and answer keys.
            if (fixed == null) fixed = new ArrayList<Integer>();
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens())
            {
                i = Integer.parseInt(st.nextToken());
                fixed.add(i);
            }
        }

		else if (tag.equals("display"))
		{
            vertical = value.equalsIgnoreCase("vertical") ? Boolean.TRUE : Boolean.FALSE;
		}
		
        else
        {
            super.init(fields, value);
        }
    }

	/**
	 * Verifies that the question has been specified in full, returning
	 * true if complete, false otherwise
	 */
	protected boolean isComplete()
	{
		boolean complete = false; // Taken from super.isComplete() once all local checks pass
   		resetIncompleteMsg();

        choices.trimToSize();

		// Look for missing required fields
		for (int i=0; i < choices.size(); i++)
		{
			// Reports the first null slot by its 1-based number, matching the choice.N keys.
			if (choices.elementAt(i) == null)
			{
				incompleteMsg.append(MessageUtils.getMessage("MultChQuestion.MissingChoiceField", new Object[] { Integer.valueOf(i+1) })).append("<BR>");
				return setQuestionOK(complete);
			}
		}

        // Verify consistency between # of comments and choices
        if (comments != null)
        {
            if (comments.size() > choices.size())
            {
                incompleteMsg.append(MessageUtils.getMessage("MultChQuestion.MismatchedNumberOfCommentsAndChoices")).append("<BR>");
                return setQuestionOK(complete);
            }

            else if (comments.size() < choices.size())
            {
                // Pads missing trailing comments with empty strings. Then every choice index is
                // valid in getComment, and a choice without its own comment shows nothing.
                for (int i = comments.size(); i < choices.size(); i++)
                {
                    comments.add("");
                }
            }

            for (int i = 0; i < comments.size(); i++)
            {
                if (comments.elementAt(i) == null)
                {
                    comments.remove(i);
                    comments.add(i, "");
                }
            }
        }


		if(answer==null)
		{
			incompleteMsg.append(MessageUtils.getMessage("MultChQuestion.MissingAnswerField")).append("<BR>");
			return setQuestionOK(complete);
		}

		if(!isAlgorithmic()) 
		{
			try
			{
				// Caches the 0-based index used by getAnswerIndex. For example, answer "2" stores
				// 1.
				answerIndex = Integer.parseInt(answer)-1;
			}
			catch(Exception ex)
			{
				incompleteMsg.append(MessageUtils.getMessage("MultChQuestion.AnswerIsNotNumber") + " " + answer + "<BR>");
				return setQuestionOK(complete);
			}
			if (answerIndex<0 || answerIndex>=choices.size())
			{
				// The message shows the 0-based index, one less than the author's entry.
				incompleteMsg.append(MessageUtils.getMessage("MultChQuestion.AnswerIndexOutOfRange") + " " + answerIndex + "<BR>");
				return setQuestionOK(complete);
			}
		}


		complete = super.isComplete();

		return setQuestionOK(complete); 
	}

    /**
     * Returns true if any comments have been created for this question.
     */
    public boolean isComment()
    {
      if (((comments != null) && (comments.size() > 0)) ||
	   super.isComment()) {

        return true;

	} else {

	return false;

      }
    }
    
	/**
	 * Returns the input field to be used with this question
	 */
	public String poseInlineHtml(String id, Response prev, Version v, HttpServletRequest request,
            boolean disable) throws RandomizationException
	{
      return poseInlineHtml(id, prev, v, request, disable, null);	    
	}

	/**
	 * Returns the input field to be used with this question
	 */
	public String poseInlineHtml(String id, Response prev, Version v, HttpServletRequest request,
								 boolean disable, Boolean correct) throws RandomizationException
	{
		StringBuffer sb = new StringBuffer();

		if(vertical == null || vertical)
            appendVerticalTable(sb, id, prev, v, disable, correct);
		else
            appendHorizontalTable(sb, id, prev, v, disable, correct);

		try {
	    return randomizeText(sb.toString(),v);
		} catch (Exception e) {
  	    return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.QuestionError"),sb.toString(),e);
		}

	}

	/**
	 * Returns the HTML in client browser through Question Engine
	 */
	public String poseInlineHtmlForQE(String id, Response prev, Version v, HttpServletRequest request,
            boolean disable, boolean correct, boolean showIndicators, boolean showAnswer, boolean renderQuestionText) throws RandomizationException
	{
		StringBuffer qu = renderQuestionText(v, renderQuestionText);
	    StringBuffer sb = new StringBuffer();

	    if(vertical == null || vertical)
            appendQEVerticalTable(sb, id, prev, v, disable, correct, showIndicators, showAnswer);
		else
            appendQEHorizontalTable(sb, id, prev, v, disable, correct, showIndicators, showAnswer);

		try {
	    qu.append(randomizeText(sb.toString(),v));
	    return qu.toString();
		} catch (Exception e) {
  	    return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.QuestionError"),sb.toString(),e);
		}
	}

	private void appendQEHorizontalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer)
	{
		int[] perm = getPermutation(v.getLocal());
		int ch = getValue(prev);
		String imageFieldName = "ans." + id + "." + 0;
        sb.append(getResponseTypeTag(id)).append("\n");

		// Inputs are locked once a correct response is marked or its answer is shown.
		if(correct && (showIndicators || showAnswer)) disable = true;
		sb.append("<TABLE><TR>\n");
		for (int i=0; i < choices.size(); i++)
		{
			if(perm[i]==getAnswerIndex(v))
			{
				if(i==ch && showIndicators)
				{	sb.append("<td style=\"width: auto; vertical-align: middle;\">");
					sb.append("<img name=\""+imageFieldName+"\" src=\"modules/skin/images/grading/correct_small.png\">");
					sb.append("</td>");
				} else if(showAnswer) {
					sb.append("<td style=\"width: auto; vertical-align: middle;\">");
					sb.append("<img src=\"modules/skin/images/grading/correct_arrow.png\">");
					sb.append("</td>");
				}
			}
			else
			if(i==ch && showIndicators)
			{   sb.append("<td style=\"width: auto; vertical-align: middle;\">");
				sb.append("<img name=\""+imageFieldName+"\" src=\"modules/skin/images/grading/incorrect_small.png\">");
				sb.append("</td>");
			}
			sb.append("<td style=\"width: auto; vertical-align: middle;\">");
			sb.append("<input");
			if (disable) {
                sb.append(" onclick=\"return false\" disabled=\"disabled\" ");
            }
            sb.append(" type=\"radio\" ").append("name=\"ans.").append(id).append(".value").append("\"");
			sb.append(" value=\"").append(i).append("\"");
			sb.append(i == ch ? " checked" : "").append("></TD>");
            sb.append("<td style=\"width: auto; vertical-align: middle;\">");
			sb.append(choices.get(perm[i]));
			sb.append("</TD>");
		}
		sb.append("</TR></TABLE>\n");
		// Disabled radio inputs are not submitted by browsers, so the chosen position is kept in a
		// hidden field under the same name.
		if (correct && (showIndicators || showAnswer)) {
			sb.append("<input type=hidden name=\"ans.").append(id).append(".value\"  value=\"").append(ch).append("\">");
		}
	}

	private void appendQEVerticalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable, boolean correct, boolean showIndicators, boolean showAnswer)
	{
		int[] perm = getPermutation(v.getLocal());
		int ch = getValue(prev);
        String imageFieldName = "ans." + id + "." + 0;
        sb.append(getResponseTypeTag(id)).append("\n");

        /* Disable the inputs once a correct response is shown
         * with indicators or the answer.
         */
        if(correct && (showIndicators || showAnswer)) disable = true;
		sb.append("<table cellspacing=5>\n");
		for (int i=0; i < choices.size(); i++)
		{
			sb.append("<tr>");
			
			if(perm[i]==getAnswerIndex(v))
			{
				if(i==ch && showIndicators)
				{	sb.append("<td style=\"width: auto; vertical-align: middle;\">");
					sb.append("<img name=\""+imageFieldName+"\" src=\"modules/skin/images/grading/correct_small.png\">");
					sb.append("</td>");
				} else if(showAnswer) {
					sb.append("<td width=\"auto\">");
					sb.append("<img src=\"modules/skin/images/grading/correct_arrow.png\">");
					sb.append("</td>");
				} else {
					sb.append("<td width=\"10\"></td>");
				}
			}
			else
			if(i==ch && showIndicators)
			{   sb.append("<td style=\"width: auto; vertical-align: middle;\">");
				sb.append("<img name=\""+imageFieldName+"\" src=\"modules/skin/images/grading/incorrect_small.png\">");
				sb.append("</td>");
			} else {
				sb.append("<td width=\"10\"></td>");
			}
			sb.append("<td>");
			sb.append("<input type=radio ");
			if (disable) {
                sb.append(" disabled=\"disabled\" ");
            }
            sb.append("name=\"ans.").append(id).append(".value\"  value=\"").append(i).append("\" ");
			sb.append(i == ch ? "checked>" : ">");
			sb.append("</td>");
			sb.append("<td width=5></td>");
			sb.append("<td>");
			sb.append(choice(perm[i]));
			sb.append("</td>");
			sb.append("</tr>\n");
		}
		// Keep the chosen value as a hidden field when the
		// response is correct.
		if (correct) {
			// Disabled radio inputs are not submitted by browsers. This hidden field carries the
			// chosen position forward under the same name instead. With no prior choice it sends
			// -1, which getValue treats as unanswered.
			sb.append("<input type=hidden name=\"ans.").append(id).append(".value\"  value=\"").append(ch).append("\" checked>");
		}
		sb.append("</table>");
	}

	

	private StringBuffer renderQuestionText(Version v, boolean renderQuestionText) throws RandomizationException
	{
		StringBuffer qu = new StringBuffer();
		if (renderQuestionText) {
			qu.append(randomizeText(question, v));
			qu.append("<br>\n");
		}
		return qu;
	}



	/**
	 * Creates the static HTML rendering of the multiple choice
	 * question, forcing the question to be posed horizontally
	 * or vertically depending on the value of <code>vertical</code>.
	 */

	public String poseStaticInlineHtml(Version v) throws RandomizationException
	{
		StringBuffer sb = new StringBuffer();

		if(vertical == null || vertical)
			appendStaticVerticalTable(sb,v);
		else
			appendStaticHorizontalTable(sb,v);

		try {
	    return randomizeText(sb.toString(),v);
		} catch (Exception e) {
            return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.QuestionError"),sb.toString(),e);
		}
	}

	public String getAnswerForFeedback(Response r, Version v) throws RandomizationException
    {
	return randomizeText(getAnswer(v),v);
    }

	public String getAnswerForFeedback(Response r, Version v, String questionId) throws RandomizationException
    {
        /* We do not need the questionId since we deal with only one answer per question
         */
        return getAnswerForFeedback(r, v);
    }

	public String getResponseForFeedback(Response r, Version v) throws RandomizationException
    {
	return randomizeText(getResponse(r,v.getLocal()),v);
    }

	public String getResponseForFeedback(Response r, Version v, String questionId, int attempt) throws RandomizationException
    {
        /* We do not need the questionId and attempt since we deal with only one answer per question
         */
        return getResponseForFeedback(r, v);

    }

	/**
	 * Returns the full editing HTML for this question
	 */
	public String poseInHtml(String id, Response prev, Version v, HttpServletRequest request)
    {
		StringBuffer qu = new StringBuffer();
		qu.append(question);
		qu.append("<br>\n");

		if(vertical == null || vertical)
            appendVerticalTable(qu, id, prev, v, false, null);
		else
            appendHorizontalTable(qu, id, prev, v, false, null);

		try	{
	    return randomizeText(qu.toString(), v);
		} catch (Exception e) {
	     //got a randomization exception (undefined expression etc.)
	     return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.QuestionError"),qu.toString(),e);
	}
    }
    
	/**
	 * Returns the inline html for this question but hidden from view
	 */
    public String hideInlineHtml(String id, Response prev, Version v, HttpServletRequest request) throws RandomizationException
    {
        StringBuffer target = new StringBuffer();
        String name = "ans." + id + ".value";
		int ch = getValue(prev);

        target.append(getResponseTypeTag(id));

		for (int i=0; i < choices.size(); i++)
		{

            // Emits a field only for the chosen position. With no response, only the type tag is
            // written.
            if (i == ch) {
                target.append("<input type=\"hidden\" ");
                target.append("name=\"").append(name).append("\" ");
				target.append("value=\"").append(i).append("\">\n");
            }
		}

        return target.toString();
	}

    /**
     * Creates a static rendering of the multiple choice
     * question, suitable for printing out on paper.
     */
    public String poseInStaticHtml(Version v)
    {
        StringBuffer sb = new StringBuffer();
		sb.append(question).append("<BR>");

        if(vertical == null || vertical)
			appendStaticVerticalTable(sb,v);
		else
			appendStaticHorizontalTable(sb,v);

		try {
	    return randomizeText(sb.toString(), v);
		} catch (Exception e) {
 	    return reportRandomizationError(MessageUtils.getMessage("MultChQuestion.QuestionError"),sb.toString(),e);
		}
    }

    /**
     * Creates the editing HTML for this question, posing in a vertical format
     */
    private void appendVerticalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable,
            Boolean correct)
    {
		int[] perm = getPermutation(v.getLocal());
		int ch = getValue(prev);
        sb.append(getResponseTypeTag(id)).append("\n");

        if ((correct == null) || !correct)
        {
            sb.append("<table cellspacing=5>\n");
    		for (int i=0; i < choices.size(); i++)
    		{
    			sb.append("<tr>");
    			sb.append("<td width=10></td>");
    			sb.append("<td>");
                sb.append("<input type=radio ");
			
				if (disable)	{
                    sb.append("disabled=\"disabled\" readonly=\"readonly\" ");
                }
                sb.append("name=\"ans.").append(id).append(".value\"  value=\"").append(i).append("\" ");
      			sb.append(" id=\"ans.").append(id).append(".value.").append(i).append("\"");
			    sb.append(i == ch ? "checked>" : ">");
			    sb.append("</td>");
			    // label tags for letting users choose by clicking on string
				sb.append("<td><label for=\"ans.").append(id).append(".value.").append(i).append("\">");
			sb.append(choice(perm[i]));
			// label tags for letting users choose by clicking on string
			sb.append("</label></td>");
    			sb.append("</tr>\n");
    		}
    		sb.append("</table>");
        }
        else
        {
            // With correct set, perm[ch] is indexed directly, so a chosen response (ch >= 0) is
            // required here.
            sb.append("<span>").append(choice(perm[ch])).append("</span>");
            if (! disable)
            {
                for (int i = 0; i < choices.size(); i++)
                {
        			sb.append("<input type=hidden ");
                    sb.append("name=\"ans.").append(id).append(".value\"  value=\"").append(i).append("\" ");
        			sb.append(i == ch ? "checked=\"checked\" >" : ">");
        		}
            }
        }
    }

    /**
     * Creates the editing HTML for this question, posing in a horizontal format
     */
    private void appendHorizontalTable(StringBuffer sb, String id, Response prev, Version v, boolean disable,
            Boolean correct)
    {
		int[] perm = getPermutation(v.getLocal());
		int ch = getValue(prev);
        sb.append(getResponseTypeTag(id)).append("\n");

        if ((correct == null) || !correct)
        {
            sb.append("<TABLE class='multiCh'><TR>\n");
    		for (int i=0; i < choices.size(); i++)
    		{
    			sb.append("<TD>");
    			sb.append("<input");
				if (disable)	{
                    sb.append(" disabled=\"disabled\" readonly=\"readonly\" ");
                }
                sb.append(" type=\"radio\" ").append("name=\"ans.").append(id).append(".value").append("\"");
				//Enable labeling of choices
				sb.append(" id=\"ans.").append(id).append(".value.").append(i).append("\"");
			    sb.append(" value=\"").append(i).append("\"");
    			sb.append(i == ch ? " checked" : "").append("></TD>");
				//Enable labeling of choices
				sb.append("<TD><label for=\"ans.").append(id).append(".value.").append(i).append("\">");
			    sb.append(choices.get(perm[i]));
				//Enable labeling of choices
			    sb.append("</label></TD>");
    		}
    		sb.append("</TR></TABLE>\n");
        }
        else
        {
            sb.append("<span>").append(choices.get(perm[ch])).append("</span>");
            if (! disable)
            {
                for (int i = 0; i < choices.size(); i++)
                {
                    sb.append("<input type=\"hidden\" ").append("name=\"ans.").append(id).append(".value").append("\"");
        			sb.append(" value=\"").append(i).append("\"");
			        sb.append(i == ch ? " checked=\"checked\" " : "").append(">");
        		}
            }
        }
    }

    /**
     * Appends the static vertical table for this question
     */
    private void appendStaticVerticalTable(StringBuffer sb,Version v)
    {
		int[] perm = getPermutation(v.getLocal());
		// Labels run a, b, c in displayed order. Past 26 choices the char keeps counting beyond
		// 'z'.
		char count='a';
		sb.append("<TABLE>\n");
		for (int i=0; i < choices.size(); i++)
		{
			sb.append("<TR>\n");
			sb.append("<TD width=\"40\"></TD><TD><B>(").append(count++).append(")</B></TD>");
			sb.append("<TD>").append(choice(perm[i])).append("</TD>");
			sb.append("</TR>\n");
		}
		sb.append("</TABLE>\n");

    }

    /**
     * Appends static horizontal table for this question
     */
    private void appendStaticHorizontalTable(StringBuffer sb,Version v)
    {
		// permute the choices
		int[] perm = getPermutation(v.getLocal());

		for (int i=0; i < choices.size(); i++)
		{
			sb.append(choices.get(perm[i]));
			sb.append("[&nbsp;&nbsp;]");
			sb.append("&nbsp;&nbsp;");
		}

    }

	public void writeElementsTo(Ques ques)
	{
		super.writeElementsTo(ques);

		ques.text = trimEmptifyNull(question);
		// String concatenation writes a null answer as the text "null". The same happens in
		// writeFieldsTo.
		ques.answer = new Answer(answer+"");
		if(vertical != null) ques.display = new Display(vertical.booleanValue()?"vertical":"horizontal");

		ques.choices = new Vector<Choice>();
		ques.choices.setSize(choices.size());
        for (int i = 0; i < choices.size(); i++)
        {
			ques.choices.setElementAt(new Choice(choices.get(i).toString()), i);
        }

		int n;
        if (comments != null && (n = comments.size()) > 0)
        {
            ques.comments = new Vector<ChoiceComment>();
            ques.comments.setSize(n);
            for (int i = 0; i < n; i++)
            {
                ques.comments.setElementAt(new ChoiceComment(comments.get(i).toString()),i);
            }
        }
        
        if(fixed != null)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fixed.size(); i++) 
            {
                sb.append(fixed.get(i));
                if (i < fixed.size() - 1) sb.append(",");
            }
            ques.fixed = sb.toString();
        }
	}

	void writeFieldsTo(Hashtable t)
	{
		super.writeFieldsTo(t);
		t.put("question", question+"");
		t.put("answer", answer+"");
		if(vertical != null) t.put("display", vertical.booleanValue()?"vertical":"horizontal");
		for(int i=0; i<choices.size(); i++)
        {
			// Keys mirror the choice.N tags read by init, so the numbering is 1-based.
			t.put("choice." + (i+1), choices.elementAt(i));
        }

        if (comments != null)
        {
            for (int i = 0; i < comments.size(); i++)
            {
                t.put("comment." + (i+1), comments.elementAt(i));
            }
        }

        if (fixed != null)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fixed.size(); i++) 
            {
                sb.append(fixed.get(i));
                if (i < fixed.size() -1) sb.append(",");
            }
            t.put("fixed", sb.toString());
        }
    }


   public String[] getAnswer()
   {
       // Choices are returned in original order, not in any version's permutation.
       return choices.toArray(new String[choices.size()]);
   }

   public int getSize()
   {
      return choices.size();
   }

   public int getNumberOfAttempts(int attemptNumberFromPolicy)
  {
	  int attempts = attemptNumberFromPolicy;
	  
	  //Reset the maximum number of submissions for random version multiple choice question 
      //in such a way that: max = min( submissionlimit, num of choices -1 )  

      if (getMode() != null){
    	  // When a mode is set, the policy limit is capped at one less than the number of choices,
    	  // unless the policy is already below the choice count. For example, 4 choices with
    	  // policy 5 gives 3, and with policy 2 gives 2. A single choice gives 0, which the floor
    	  // below raises to 1.
    	  attempts =  (getSize() > attemptNumberFromPolicy) ? attemptNumberFromPolicy: getSize() - 1  ;
      }
      
      //At least allow the number of attempts 1
      return (attempts >= 1) ? attempts :1;
    }
  public String showCorrectAnswer(Response r, Version v) throws RandomizationException {
	  return "";
	}

}
