/*
 * Models a question whose inline parts are split by "<section.N>" tags into numbered sections of
 * literal text and zero-based part indices. The sections are filled either from a parsed Ques
 * object by readElementsFrom or from name/value pairs by init. isComplete then checks the parts
 * and recounts the question and guided solution sections. Those counters size the per-section
 * attempt and correctness arrays that poseInHtml and poseGuidedSolutionInHtml build from a
 * DynamicResponse and pass to createQuestionTable. createQuestionTable picks a question-engine
 * layout, a guided-solution layout or a plain adaptive table, and each writes hidden form fields
 * such as index, studentAttempts and correct. grade averages part grades within each section,
 * applies the section's weight and attempt penalty, and divides by the total correct weight;
 * commentOnResponse spells out the same arithmetic as feedback rendered through a JSP.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.qbeditor.beans.DynamicSection;
import com.tallezo.velrenor.utilities.web.filter.UTF8Filter;

import gateway.Assignment;
import gateway.question.random.RandomizationException;
import gateway.question.xml.question.Ques;
import gateway.question.xml.question.section.Section;
import gateway.response.DynamicResponse;
import gateway.response.Response;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import server.cgi.Cookie;

import util.ResponseInHtmlWrapper;

/**
 * A multipart question whose inline parts are grouped into sections that are
 * answered one after another, optionally followed by guided solution
 * sections.
 */

public class DynamicInline extends MultipartQuestion implements QuestionEngineInterface
{

    private static final long serialVersionUID = 1L;

    /**
     * Opening markup for highlighted correct text; CLOSE_CORR closes the same three tags in
     * reverse order, so the two must be changed together.
     */
    static final String HILITE_CORR = "<span style=\"background-color: #ccffcc\"><tt><b>";

    static final String CLOSE_CORR = "</b></tt></span>";

    /**
     * The incorrect highlight pads the text with two non-breaking spaces on each side;
     * CLOSE_INCORR carries the matching trailing padding and closes the four tags that are opened
     * here.
     */
    static final String HILITE_INCORR = "<span style=\"color: red; background-color: yellow\"><tt><b><u>" //$NON-NLS-2$ //$NON-NLS-3$
            + "&nbsp;&nbsp;";

    static final String CLOSE_INCORR = "&nbsp;&nbsp;</u></b></tt></span>";

    /**
     * Matches a section tag such as "<section.3>". The readers below take the id by substring
     * offsets instead of group 1, so the literal "<section." prefix (9 characters) must stay in
     * step with those offsets.
     */
    private static final Pattern sectionPattern = Pattern
            .compile("<section\\.(\\d+)>");

    /**
     * Keyed by section id, so values() walks sections in ascending id order. Every loop in this
     * class depends on that order: isComplete decides which sections are guided solutions by it,
     * and the renderers index the attempt and correctness arrays by position in it. Ids taken from
     * tags are one-based, which getSection relies on.
     */
    private Map<Integer, DynamicSection> sections = new TreeMap<Integer, DynamicSection>();

    /**
     * The raw question text as last read, section tags included; writeElementsTo and writeFieldsTo
     * write it back unchanged.
     */
    String quText = "";

    /**
     * Set only by isComplete: the number of sections before the first solution section, text-only
     * sections included. The renderers use it as the boundary between question and solution
     * positions.
     */
    private int numOfQuestionSections = 0;

    /**
     * Set only by isComplete: every section from the first solution section on, text-only sections
     * included.
     */
    private int numOfGuidedSolutionSections = 0;

    /**
     * Question sections that are not text-only. The part header, footer and separator rows are
     * emitted only when this is at least two, so a single active section renders without part
     * chrome.
     */
    private int numOfActiveQuestionSections = 0;

    /**
     * Guided solution sections that are not text-only; it reaches the page only as the hidden
     * field solutionActiveTotal.
     */
    private int numOfActiveGuidedSolutionSections = 0;

    /**
     * A wrapper class for iterating through the "question" parameter. Returns
     * either Strings or Integers. The Integer returned is the index of the form
     * blank that follows it in the original string. For example, if the
     * original string is "This is <2> and <3> and" then the elements returned
     * will be "This is ", <1>, " and ", <2>, " and"
     */

    public static class QuestionTextIterator implements Iterator
    {

        /**
         * Group 1 is the one-based blank number written inside the angle brackets.
         */
        private static final Pattern PATT = Pattern.compile("<(\\d+)>", Pattern.DOTALL);

        /**
         * One matcher is reused for the whole string; find(pos) resets it and searches from pos,
         * so pos alone holds the iterator's progress.
         */
        private Matcher mtch;

        private String text;

        /**
         * Offset of the first character not yet returned. An empty string gives no elements at
         * all, because hasNext is false from the start.
         */
        private int pos = 0;

        public QuestionTextIterator(String s)
        {
            text = s;
            mtch = PATT.matcher(text);
        }

        @Override
        public void remove()
        {
            // Elements are slices of an immutable string, so removal has no meaning here.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext()
        {

            if (pos < text.length())
            {
                return true;
            } else
            {
                return false;
            }
        }

        /**
         * Returns either the text up to the next blank or the blank itself. For "a<2>b" the calls
         * return "a" (pos becomes 1), then Integer 1 (pos becomes 4), then "b" (pos becomes 5, and
         * hasNext turns false).
         */
        @Override
        public Object next()
        {
            if (pos >= text.length())
            {
                throw new NoSuchElementException();
            }
            if (mtch.find(pos))
            {
                // A match at the current position is a blank; a match further on means there is
                // plain text to return first, and the blank comes on the next call.
                if (mtch.start() == pos)
                {
                    pos = mtch.end();
                    // Converts the one-based number to a zero-based part index. "<0>" gives -1,
                    // which isComplete reports as an invalid field; a number too large for an int
                    // makes parseInt throw NumberFormatException.
                    int i = Integer.parseInt(mtch.group(1)) - 1;
                    return new Integer(i);
                } else
                {
                    String s = text.substring(pos, mtch.start());
                    pos = mtch.start();
                    return s;
                }
            } else
            {
                // No blank remains, so the rest of the text is returned in one piece and the
                // iterator is exhausted.
                String s = text.substring(pos, text.length());
                pos = text.length();
                return s;
            }
        }

    }

    /**
     * The argument is a zero-based position, mapped to the one-based key. If the ids have a gap,
     * the lookup returns null, for example getSection(1) when only sections 1 and 3 exist.
     */
    public DynamicSection getSection(int id)
    {
        return sections.get(id + 1);
    }

    /**
     * Reads counters that only isComplete sets; before isComplete has run, this returns 0 and the
     * render methods build zero-length arrays.
     */
    public int getNumOfSections()
    {
        return numOfQuestionSections + numOfGuidedSolutionSections;
    }

    public int getNumOfQuestionSections()
    {
        return numOfQuestionSections;
    }

    public int getNumOfGuidedSolutionSections()
    {
        return numOfGuidedSolutionSections;
    }

    /**
     * One above the largest key, or 1 when the map is empty. Keys are not assumed to be dense, so
     * sections 1 and 3 give 4.
     */
    private int nextSectionId()
    {
        int max = 0;
        for (Integer key : sections.keySet())
        {
            if (key > max) max = key;
        }
        return max + 1;
    }

    /**
     * Reads the Ques object and initializes the fields of this question.
     */
    @Override
    public void readElementsFrom(Ques t) throws InitException
    {
        // The superclass reads its own elements first; the section placeholders refer to parts it
        // holds.
        super.readElementsFrom(t);

        String qText = trimEmptifyNull(t.text);
        // Only a non-null result from trimEmptifyNull is split into sections. Otherwise quText
        // keeps its previous value and only the Section list below configures sections.
        if (qText != null)
        {
            int pos = 0;
            Matcher matcher = sectionPattern.matcher(qText);
            // The text before each tag belongs to the section the tag names. For
            // "A<1>B<section.1>C<section.2>", section 1 gets "A", 0, "B" and section 2 gets "C". A
            // tag that repeats an id appends to the section already created.
            while (matcher.find())
            {
                String txt = qText.substring(pos, matcher.start());
                // The digits start 9 characters after the match, just past "<section.", and end
                // before the closing ">". An id beyond the int range throws NumberFormatException
                // out of this method.
                int id = Integer.valueOf(qText.substring(matcher.start() + 9,
                        matcher.end() - 1));
                DynamicSection section = sections.get(id);
                if (section == null)
                {
                    section = new DynamicSection(id);
                    sections.put(id, section);
                }
                // Each slice is split into text pieces and zero-based part indices, which are
                // added to the section in reading order.
                QuestionTextIterator it = new QuestionTextIterator(txt);
                while (it.hasNext())
                {
                    section.addQuestion(it.next());
                }
                // Moves past the tag so the next slice begins right after it.
                pos = matcher.end();
            }
            if (pos < qText.length())
            {
                // Trailing text after the last tag goes into a new section numbered one above the
                // highest id so far. With sections 1 and 3, it becomes section 4.
                int id = nextSectionId();
                DynamicSection section = new DynamicSection(id);
                sections.put(id, section);
                QuestionTextIterator it = new QuestionTextIterator(qText
                        .substring(pos));
                while (it.hasNext())
                {
                    section.addQuestion(it.next());
                }
            }
            // The text is kept whole, tags included, so that writeElementsTo can reproduce it
            // exactly.
            this.quText = qText;
        }

        if (t.sections != null)
        {
            // The Section list is applied by position: element i configures the section with id
            // i+1, and creates it if the text named no such section. Settings therefore follow
            // list order, not the order of tags in the text.
            for (int i = 0; i < t.sections.size(); i++)
            {
                DynamicSection section = sections.get(i + 1);
                if (section == null)
                {
                    section = new DynamicSection(i + 1);
                    sections.put(i + 1, section);
                }
                section.readElementsFrom(t.sections.get(i));
            }
        }
    }

    /**
     * Initializes Question object with parameters read from input file.
     *
     * @param fields
     *            the name as it appears in the Ques tag, split into its
     *            parts
     * @param value
     *            the value as it appears in the Ques tag
     */
    @Override
    public void init(String[] fields, String value) throws InitException
    {
        // The "question" key is split into sections exactly as readElementsFrom does, except that
        // the value is used as given, without trimming.
        if (fields[0].equals("question"))
        { //$NON-NLS-1$
            int pos = 0;
            Matcher matcher = sectionPattern.matcher(value);
            while (matcher.find())
            {
                String txt = value.substring(pos, matcher.start());
                int id = Integer.valueOf(value.substring(matcher.start() + 9,
                        matcher.end() - 1));
                DynamicSection section = sections.get(id);
                if (section == null)
                {
                    section = new DynamicSection(id);
                    sections.put(id, section);
                }
                QuestionTextIterator it = new QuestionTextIterator(txt);
                while (it.hasNext())
                {
                    section.addQuestion(it.next());
                }
                pos = matcher.end();
            }
            if (pos < value.length())
            {
                // Trailing text after the last tag starts a new section one above the highest id,
                // as in readElementsFrom.
                int id = nextSectionId();
                DynamicSection section = new DynamicSection(id);
                sections.put(id, section);
                QuestionTextIterator it = new QuestionTextIterator(value
                        .substring(pos));
                while (it.hasNext())
                {
                    section.addQuestion(it.next());
                }
            }
            this.quText = value;
        } else if (fields[0].equals("section"))
        { //$NON-NLS-1$
            // Keys look like "section.<id>.<setting>", so fields must have at least three entries
            // or an ArrayIndexOutOfBoundsException is thrown. The id is used as the map key
            // unchanged, so "section.2.attempts" configures the section tagged "<section.2>".
            int id = Integer.valueOf(fields[1]);
            DynamicSection section = sections.get(id);
            // The section is created even when the setting name is not recognised, so an unknown
            // setting still adds an empty section with that id.
            if (section == null)
            {
                section = new DynamicSection(id);
                sections.put(id, section);
            }
            if (fields[2].equals("attempts"))
            {
                // Integer.valueOf and Double.valueOf throw NumberFormatException on malformed
                // values; the Boolean settings below never fail and read anything but "true"
                // (ignoring case) as false.
                section.setAttempts(Integer.valueOf(value));
            } else if (fields[2].equals("penalty"))
            {
                section.setPenalty(Double.valueOf(value));
            } else if (fields[2].equals("passingScore"))
            {
                section.setPassingScore(Double.valueOf(value));
            } else if (fields[2].equals("correctWeight"))
            {
                section.setCorrectWeight(Double.valueOf(value));
            } else if (fields[2].equals("correctDisplay"))
            {
                section.setCorrectDisplay(Boolean.valueOf(value));
            } else if (fields[2].equals("correctShowAnswer"))
            {
                section.setCorrectShowAnswer(Boolean.valueOf(value));
            } else if (fields[2].equals("correctExit"))
            {
                section.setCorrectExit(Boolean.valueOf(value));
            } else if (fields[2].equals("incorrectWeight"))
            {
                section.setIncorrectWeight(Double.valueOf(value));
            } else if (fields[2].equals("incorrectDisplay"))
            {
                section.setIncorrectDisplay(Boolean.valueOf(value));
            } else if (fields[2].equals("incorrectShowAnswer"))
            {
                section.setIncorrectShowAnswer(Boolean.valueOf(value));
            } else if (fields[2].equals("incorrectExit"))
            {
                section.setIncorrectExit(Boolean.valueOf(value));
            } else if (fields[2].equals("allowSkip"))
            {
                section.setAllowSkip(Boolean.valueOf(value));
            } else if (fields[2].equals("solutionSection"))
            {
                section.setSolutionSection(Boolean.valueOf(value));
            }
        } else
        {
            // Every key other than "question" and "section" is handled by the superclass.
            super.init(fields, value);
        }
    }

    /**
     * Returns the Response type for this question, which is the
     * DynamicResponse type.
     */
    @Override
    public String getResponseType()
    {
        return DynamicResponse.getType();
    }

    /**
     * Verifies that this MultipartQuestion has all its fields in a consistent
     * state.
     */
    @Override
    protected boolean isComplete()
    {
        // The message buffer is cleared first so that each call reports only the problems it finds
        // itself.
        resetIncompleteMsg();
        boolean complete = super.isComplete();
        boolean solutionSectionFound = false;

        // Each part must be an InlineQuestion, because the renderers and feedback code cast every
        // part to that type. A failing part is reported with its one-based number.
        for (int i = 0; i < size(); i++)
        {
            if (!(getPart(i) instanceof InlineQuestion))
            {
                incompleteMsg.append(MessageUtils.getMessage("Blanks.FieldIsNotAnInlineQuestionType",
                        new Object[] {Integer.valueOf(i + 1)})) //$NON-NLS-1$
                .append("<BR>"); //$NON-NLS-1$
                complete = false;
            }
        }

        // The counters are rebuilt from zero on each call, so repeated calls do not pile up
        // counts.
        numOfQuestionSections = 0;
        numOfGuidedSolutionSections = 0;
        numOfActiveQuestionSections = 0;
        numOfActiveGuidedSolutionSections = 0;

        for (DynamicSection section : sections.values())
        {
            List<Object> question = section.getQuestions();
            for (int i = 0; i < question.size(); i++)
            {
                Object x = question.get(i);
                // Only placeholders are checked here; literal text needs no validation.
                if (x instanceof Integer)
                {
                    int k = ((Integer) x).intValue();
                    // A placeholder outside the parts makes the question incomplete. The message
                    // reports it one-based.
                    if (k >= size() || k < 0)
                    {
                        incompleteMsg.append(MessageUtils.getMessage("Blanks.InvalidFieldNumber",
                                new Object[] {
                                Integer
                                .valueOf(k + 1),
                                Integer
                                .valueOf(size())
                        })) //$NON-NLS-1$
                        .append("<BR>"); //$NON-NLS-1$
                        complete = false;
                    }
                }
            }

            // Once a solution section has been seen, every later section counts as a guided
            // solution even if its own flag is false. For flags [false, true, false] this gives
            // one question section and two guided solution sections. Text-only sections are
            // counted but never as active.
            if (!section.isSolutionSection() && !solutionSectionFound)
            {
                numOfQuestionSections++;

                if (!section.isTextOnly())
                {
                    numOfActiveQuestionSections++;
                }
            } else
            {
                solutionSectionFound = true;
                numOfGuidedSolutionSections++;

                if (!section.isTextOnly())
                {
                    numOfActiveGuidedSolutionSections++;
                }
            }
            // Writes the decision back, so the third section in that example is afterwards flagged
            // as a solution section too.
            section.setSolutionSection(solutionSectionFound);
        }

        // The outcome is passed through setQuestionOK, and its return value is what the caller
        // gets.
        return setQuestionOK(complete);
    }

    @Override
    public void writeElementsTo(Ques t)
    {
        super.writeElementsTo(t);
        if (sections != null)
        {
            // The raw text is written back with its section tags, so that reading it again
            // rebuilds the same sections.
            t.text = trimEmptifyNull(quText);
        }
        if (sections != null && sections.values().size() > 0)
        {
            // The vector is sized to the number of sections and each one is placed at id - 1, the
            // same position readElementsFrom reads it back from. This expects ids 1 to n; an id
            // above n makes setElementAt throw ArrayIndexOutOfBoundsException.
            t.sections = new Vector<Section>();
            t.sections.setSize(sections.values().size());
            for(DynamicSection dynsect : sections.values())
            {
                int id = dynsect.getId();
                Section section = new Section(dynsect);
                t.sections.setElementAt(section, id - 1);
            }
        }
    }

    @Override
    void writeFieldsTo(Hashtable t)
    {
        // Each section adds its own fields first, and then the raw text is stored under
        // "question", the key that init splits into sections.
        super.writeFieldsTo(t);
        for (DynamicSection section : sections.values())
        {
            section.writeFieldsTo(t);
        }
        if (sections != null)
        {
            t.put("question", quText);
        }
    }

    /**
     * Returns null if no format errors were detected in the response. If format
     * errors were detected, returns a String describing the problem.
     *
     * @see gateway.question.Question#getFormatErrors(Response, Version)
     */
    @Override
    public String getFormatErrors(Response r, Version v)
    {
        // The response must be a DynamicResponse, or the cast throws ClassCastException.
        DynamicResponse mpr = (DynamicResponse) r;

        boolean allAnswered = true;

        // If a response to any section is missing, return an appropriate
        // message, unless an answered section exits the question.

        for (DynamicSection section : sections.values())
        {
            // Text-only sections have no blanks, so they never count as unanswered.
            if (section.isTextOnly())
            {
                continue;
            }

            boolean answered = false;
            boolean correct = false;
            // A section counts as answered when any part in its inclusive start-to-end range has a
            // value.
            for (int i = section.getStart(); i <= section.getEnd(); i++)
            {
                answered = answered || mpr.getValue(i) != null;
            }

            allAnswered = allAnswered && answered;

            // Correctness is only worked out for answered sections, because correct uses the
            // section's passing score over the same range.
            correct = answered ? correct(mpr, v, section) : false;

            // An answered section whose exit flag matches its outcome ends the check at once. For
            // example, if section 1 is answered correctly and has correctExit set, the response
            // passes even though section 2 is empty.
            if ((answered && ((correct && section.isCorrectExit()) || (!correct && section
                            .isIncorrectExit())))) return null; // section
                                // exits the question
        }

        // Without an exit, the response passes only when every section that is not text-only was
        // answered, solution sections included.
        if (allAnswered)
        {
            return null;
        } else
        {
            return MessageUtils.getMessage("Blanks.Incomplete.msg");
        }
    }

    /**
     * Simply shows the problem, without an editing form and without checking
     * answer
     */
    @Override
    public String poseInStaticHtml(Version v)
    {
        // Every section is rendered, solution sections included, with no form controls. Any
        // exception, whether from randomization, a cast or a part index, is turned into a
        // randomization error report.
        try
        {
            StringBuffer sb = new StringBuffer();
            // Each part k is given its own version through getVersion(k), so that a blank is
            // rendered with the values its part was generated with.
            MultipartVersion multiv = new MultipartVersion(v);

            for (DynamicSection section : sections.values())
            {
                List<Object> question = section.getQuestions();
                for (int i = 0; i < question.size(); i++)
                {
                    Object x = question.get(i);
                    if (x instanceof String)
                    {
                        sb.append(randomizeText((String) x, v));
                    } else if (x instanceof Integer)
                    {
                        int k = ((Integer) x).intValue();
                        InlineQuestion q = (InlineQuestion) getPart(k);
                        sb.append(q.poseStaticInlineHtml(multiv.getVersion(k)));
                    }
                }
            }
            return sb.toString();
        } catch (Exception e)
        {
            return reportRandomizationError(MessageUtils
                    .getMessage("Blanks.Question"), "", e);
        }
    }

    /**
     * Generates HTML displaying the guided solution sections of this problem.
     */

    public String poseGuidedSolutionInHtml(String id, Response prev, Version v,
            boolean showHints, int qIndex, HttpServletRequest request,
            int currentIndex)
    {
        // Both arrays are indexed by a section's position among all sections in id order. Question
        // and text-only sections keep 0 and false here, because only guided solution sections are
        // filled in below.
        DynamicResponse mpp = (DynamicResponse) prev;

        int[] studentAttempts = new int[getNumOfSections()];
        for (int i = 0; i < studentAttempts.length; i++)
        {
            studentAttempts[i] = 0;
        }

        boolean[] correct = new boolean[getNumOfSections()];
        for (int i = 0; i < correct.length; i++)
        {
            correct[i] = false;
        }

        // Starts at -1 and is raised before any skip, so it always equals the position of the
        // current section.
        int index = -1;
        if (prev != null)
        {
            for (DynamicSection section : sections.values())
            {
                index++;

                if (section.isTextOnly() || !section.isSolutionSection())
                {
                    continue;
                }

                boolean answered = false;
                for (int i = section.getStart(); i <= section.getEnd(); i++)
                {
                    if (mpp.getValue(i) != null)
                    {
                        answered = true;
                        break;
                    }
                }

                if (answered)
                {
                    // The attempt count is taken from the stored responses of the section's first
                    // part.
                    int attempts = mpp.getNumberOfResponses(section.getStart());
                    // For the section at position qIndex, one attempt is taken off the stored
                    // count.
                    if (qIndex == index)
                    {
                        attempts--;
                    }
                    studentAttempts[index] = attempts;
                    correct[index] = correct(prev, v, section);
                }
            }
        }

        StringBuffer sb = new StringBuffer();

        // Reads the "gsUseMathEditor" cookie (default "false") and publishes it as the request
        // attribute "useMathEditor" for the rendering that follows; request must not be null.
        String use2dEditor = Cookie.getCookieValue(request.getCookies(),
                "gsUseMathEditor", "false");
        request.setAttribute("useMathEditor", use2dEditor);

        // "showSolution" contains "Solution", so createQuestionTable takes one of its
        // guided-solution branches.
        sb.append(createQuestionTable(id, prev, v, showHints, qIndex, false,
                request, currentIndex, studentAttempts, correct,
                "showSolution"));

        return sb.toString();
    }

    /**
     * Generates HTML displaying the problem and its current answer.
     */
    @Override
    public String poseInHtml(String id, Response prev, Version v,
            boolean showHints, int qIndex, HttpServletRequest request)
    {
        // The same preparation as in poseGuidedSolutionInHtml, except that here only question
        // sections are filled in and guided solution sections are skipped.
        DynamicResponse mpp = (DynamicResponse) prev;

        int[] studentAttempts = new int[getNumOfSections()];
        for (int i = 0; i < studentAttempts.length; i++)
        {
            studentAttempts[i] = 0;
        }

        boolean[] correct = new boolean[getNumOfSections()];
        for (int i = 0; i < correct.length; i++)
        {
            correct[i] = false;
        }

        int index = -1;

        boolean fromQE = request.getSession().getAttribute(
                "wsQuestionEngine") != null;
        boolean tryAnother = request.getAttribute("tryAnotherVersion") != null;

        // On "tryAnotherVersion" the previous response is dropped, so every count stays 0 and the
        // current section index is reset to 0 below.
        if (tryAnother)
        {
            prev = null;
        }

        if (prev != null)
        {
            for (DynamicSection section : sections.values())
            {
                index++;

                if (section.isTextOnly() || section.isSolutionSection())
                {
                    continue;
                }

                boolean answered = false;
                for (int i = section.getStart(); i <= section.getEnd(); i++)
                {
                    if (mpp.getValue(i) != null)
                    {
                        answered = true;
                        break;
                    }
                }

                if (answered)
                {
                    int attempts = mpp.getNumberOfResponses(section.getStart());
                    // Unlike the guided-solution path, the stored count is used here unchanged.
                    studentAttempts[index] = attempts;
                    correct[index] = correct(prev, v, section);
                }
            }
        }

        StringBuffer sb = new StringBuffer();

        sb.append("<script src=\"modules/scripts/ajax.js\"></script>");

        String use2dEditor = Cookie
                .getCookieValue(request.getCookies(), "useMathEditor", "false");
        boolean is2dEnabled = Boolean.parseBoolean(use2dEditor);
        // These hidden inputs go before the table. Each name is also used as the element id, and
        // each value is escaped by hideField.
        hideField(sb, "useMathEditor", is2dEnabled);

        hideField(sb, "dynamicId", id);
        hideField(sb, "indexId", this.getDbId());
        // qus.length is the total number of parts in the question.
        hideField(sb, "ans." + id + ".length", qus.length);
        hideField(sb, "showHints", showHints);
        sb.append(getResponseTypeTag(id));

        sb.append("<div id=\"dynamicQuestion");
        sb.append(id);
        sb.append("\">");
        int currentIndex;
        // The current section position comes from the "index" parameter that the table writes as a
        // hidden field. If it is missing or malformed, or after "try another", rendering starts at
        // 0.
        String i = request.getParameter("index");
        try
        {
            currentIndex = i == null || tryAnother ? 0 : Integer.parseInt(i);
        } catch (Exception e)
        {
            currentIndex = 0;
        }
        // The ten-argument overload passes "Verify", which has no "Solution" in it, so the
        // question branch is taken.
        sb.append(createQuestionTable(id, prev, v, showHints, qIndex, false,
                request, currentIndex, studentAttempts, correct));
        sb.append("</div>");

        // The button that loads the guided solution is offered only when guided solution sections
        // exist and the session has no "wsQuestionEngine" attribute.
        if (numOfGuidedSolutionSections > 0)
        {
            sb.append("<div id=\"guidedSolution\" style=\"text-align:center;\">");
            if (request.getSession()
                    .getAttribute("wsQuestionEngine") == null)
            {
                sb
                        .append("<hr style=\"margin: 2em auto;width: 70%;\">")
                        .append("<input type=\"button\" class=\"button\" "
                                        + "onclick=\"javascript:getGuidedSolution(false, false)\"; value=\"")
                        .append(
                                MessageUtils.getMessage("Blanks.SolutionSection")) //$NON-NLS-1$
                        .append("\" title=\"")
                        .append(
                                MessageUtils
                                        .getMessage("Blanks.SolutionSecioin.show.msg") //$NON-NLS-1$
                                        + "\" />\n");
            }
            sb.append("</div>");
        }

        // The skipSection script is appended last, after all section markup.
        sb.append(generateJavaScriptForAjax(id, sb.toString(), request));

        return sb.toString();

    }

    /**
     * Not used by this question type; always returns an empty string.
     */
    public String poseInHtml(String id, Response prev, Version v,
            boolean disabled, boolean showHints, int qIndex,
            HttpServletRequest request)
    {
        return "";
    }

    public String createQuestionTable(String id, Response prev, Version v,
            boolean showHints, int qIndex, boolean disabled,
            HttpServletRequest request, int currentIndex,
            int[] studentAttempts, boolean[] correct)
    {
        // Passes "Verify" as the status, which routes to the question layouts.
        return createQuestionTable(id, prev, v, showHints, qIndex, disabled,
                request, currentIndex, studentAttempts, correct,
                "Verify");
    }

    public String createQuestionTableForQE(String id, Response prev, Version v,
            boolean showHints, int qIndex, boolean disabled,
            HttpServletRequest request, int currentIndex,
            int[] studentAttempts, boolean[] correct, String questionStatus)
    {
        // Renders the question sections for a question-engine session as collapsible parts:
        // sections already done are passive, the current one is active, and later ones are shown
        // only as disabled headers. Any exception is printed and turned into an error report.
        try
        {
            StringBuffer sb = new StringBuffer();
            DynamicResponse resp = (DynamicResponse) prev;
            MultipartVersion multiv = new MultipartVersion(v);
            // "question_moveon" gives up the current section, while "question_move_to_end" (a
            // parameter or an attribute) makes every remaining reached section passive.
            boolean moveOn = "true".equals(request.getParameter("question_moveon")); 
            boolean moveToEnd = "true".equals(request.getParameter("question_move_to_end")) ||
                    "true".equals(request.getAttribute("question_move_to_end"));
            
            // Read here, but the QE rendering below decides its indicators from the graded
            // response instead.
            String notDisplayIndicators = request.getAttribute(
                    "notDisplayIndicators") != null ? (String) request.getAttribute(
                    "notDisplayIndicators") : "";

            boolean useMathML = false;

            int index = 0; // index into studentAttempts and correct
            int sectionIndex = 0; // index of the section being rendered
            int activeIndex = 0; // active section index for display
            boolean questionFinished = false;
            boolean questionCorrect = true;
            boolean firstSection = true;

            sb.append("<TABLE class='dmp' id='dmpTable'>");

            // isComplete makes every section after the first solution section a solution section
            // too, so stopping at the first one covers all question sections.
            for (DynamicSection section : sections.values())
            {
                if (section.isSolutionSection())
                {
                    break;
                }

                boolean sectionOpen = true; // open/close section for display

                /**
                 * The attempts available for this section.
                 */
                int attemptsAvailable = getNumberOfAttempts(section,
                        super.getNumberOfAttempts());

                /**
                 * Future sections are shown as disabled headers
                 */
                if (sectionIndex > currentIndex)
                {
                    if (!section.isTextOnly())
                    {
                        questionCorrect = false;
                        activeIndex++;
                        addDMPHeader(sb, activeIndex, attemptsAvailable, true,
                                true, false, false);
                        addDMPSeparator(sb);
                    }
                    continue;
                }

                /**
                 * Are we on the last stored section of the question?
                 */
                boolean lastSection = index == numOfQuestionSections - 1;

                /**
                 * How many attempts does the student have left for this
                 * section?
                 */
                int attemptsTaken = studentAttempts[index];
                // For example, with 3 attempts available and 3 taken, hasAttemptsLeft is false and
                // the section is passive.
                boolean hasAttemptsLeft = attemptsTaken < attemptsAvailable;

                // A section is passive when it has no attempts left, lies before the current
                // position, or is the current section and is either correct or being moved on
                // from.
                boolean passiveSection = !hasAttemptsLeft
                        || index < currentIndex
                        || (index == currentIndex && (correct[index] || moveOn));

                // When moving to the end, the remaining sections become
                // passive and their attempts are used up.
                if (!passiveSection && (moveToEnd)) {
                    passiveSection = true;
                    if (resp != null)
                    {
                        resp.upgradeAttempts(section.getStart(), section
                                .getEnd());
                    }
                }

                // moving on applies only to the current section
                if (index == currentIndex)
                {
                    moveOn = false;
                }

                /**
                 * The questions in this section.
                 */
                List<Object> questions = section.getQuestions();

                // A text-only section renders as one row of randomized text, and any placeholders
                // in it are ignored.
                if (section.isTextOnly())
                {
                    sb.append("<TR>");
                    sb.append("<TD colspan='4'>");
                    for (int i = 0; i < questions.size(); i++)
                    {
                        Object x = questions.get(i);
                        if (x instanceof String)
                        {
                            sb.append(randomizeText((String) x, v));
                        }
                    }
                    sb.append("</TD>");
                    sb.append("</TR>");

                    // If the current position points at a text-only section, it is moved past it,
                    // so a text-only section never becomes the working section. If it is the last
                    // tracked section, the question is finished.
                    if (!lastSection)
                    {
                        if (index == currentIndex)
                        {
                            currentIndex++;
                        }
                        sectionIndex++;
                        index++;
                        continue;
                    } else
                    {
                        questionFinished = true;
                        break;
                    }
                }

                // Numbers only the sections that are not text-only, from 1. The number is used in
                // the ids "p", "a", "f" and "i", and in the "Part N" labels.
                activeIndex++;

                questionCorrect = questionCorrect && correct[index];

                {
                    // The open state comes back through the hidden input "iN" that addDMPHeader
                    // writes. Any value except "false", including a missing one, keeps the part
                    // open.
                    String s = request.getParameter("i" + activeIndex);
                    sectionOpen = !("false".equals(s));
                }

                // The header shows the attempts still left, for example 3 available minus 1 taken
                // shows 2.
                addDMPHeader(sb, activeIndex, attemptsAvailable
                        - attemptsTaken, !passiveSection, false, sectionOpen,
                        correct[index]);

                // The part table gets its class and id only when there are at least two active
                // sections, matching when the header and footer are drawn.
                sb
                        .append("<TR><TD colspan='4'><TABLE")
                        .append(
                                numOfActiveQuestionSections > 1 ? " class='dmpPartTable' id='dmpPartTable"
                                        + activeIndex + "'"
                                        : "").append(">");

                // Published for the part renderers called below; each section overwrites the
                // values left by the one before.
                request.setAttribute("attempts", attemptsAvailable);
                request.setAttribute("attemptsLeft", attemptsAvailable
                        - attemptsTaken);

                sb.append("<TR id='p" + activeIndex + "'") //$NON-NLS-1$
                        .append(sectionOpen ? "" : " class='hidden'")
                        .append(">");

                boolean sectionIsCorrect = correct[index];

                questionFinished = lastSection && passiveSection;

                // An active section is always shown. A passive one is shown only if its display
                // flag for the outcome it reached is set.
                boolean showSection = !passiveSection
                        || (sectionIsCorrect ? section.isCorrectDisplay()
                                : section.isIncorrectDisplay());

                sb.append("<TD class='dmpPart' id='dmpPartCell" + activeIndex + "'>");
                int pos = 0;
                for (int i = 0; i < questions.size(); i++)
                {
                    Object x = questions.get(i);
                    if (x instanceof String)
                    {
                        sb.append(!showSection ? "&nbsp;" : randomizeText(
                                (String) x, v));
                    } else if (x instanceof Integer)
                    {
                        int k = ((Integer) x).intValue();
                        InlineQuestion question = (InlineQuestion) getPart(k);
                        Version questionVersion = multiv.getVersion(k);

                        Response attemptResponse = (resp == null) ? null : resp
                                .getAttempt(k);

                        if (question instanceof MathDisplayQuestion)
                        {
                            MathDisplayQuestion mdq = (MathDisplayQuestion) question;
                            useMathML = (useMathML || mdq.useMathML(request))
                                    && !passiveSection;
                        }

                        String nextId = id + "." + k;
                        String attemptId = "ans." + nextId + ".attempts";

                        // One hidden input is written per earlier attempt, numbered from 0. This
                        // expects the part to hold at least attemptsTaken stored responses, a
                        // count taken from the section's first part.
                        if (resp != null)
                        {
                            List<Response> responses = resp.getResponses(k);
                            for (int j = 0; j < attemptsTaken; j++)
                            {
                                hideField(sb, attemptId + "." + j, responses
                                        .get(j));
                            }
                            hideField(sb, attemptId, attemptsTaken);
                        } else
                        {
                            hideField(sb, attemptId, 0);
                        }
                        hideField(sb, attemptId + ".type", question
                                .getResponseType());

                        // For a hidden section, only the current attempt is carried in a hidden
                        // input, so it is posted back without being displayed.
                        if (!showSection)
                        {
                            hideField(sb, attemptId + ".response", attemptResponse);
                        } else
                        {
                            String questionName = "ans." + nextId + "." + 0;
                            // Result icons are shown for passive sections, and for active ones
                            // once an attempt exists and a graded response is attached.
                            boolean showIndicators = passiveSection || // show
                                                        // these icons for
                                                        // inactive sections
                                    (attemptsTaken > 0 && // can show for active
                                                        // sections if section
                                                        // not skipped
                                    (resp != null && // can show for active
                                                        // section if there is
                                                        // a graded response
                                    resp.getGradedResponse() != null));
                            // Parts other than Html5Question parts need more for an active
                            // section: the graded response must have seen this exact attempt.
                            if (!(question instanceof Html5Question))
                            {
                                // the attemptSeenBefore method of the graded
                                // response tells whether the student has just
                                // submitted this attempt
                                showIndicators = showIndicators
                                        && (passiveSection
                                                || (resp != null
                                                        && resp
                                                                .getGradedResponse() != null && ((DynamicResponse) resp
                                                        .getGradedResponse())
                                                        .attemptSeenBefore(k,
                                                                resp
                                                                        .getAttempt(k))));
                            }

                            Response sectionPartResponse = null;

                            // An active section shows the current attempt with the matching graded
                            // value attached; a passive one shows the stored value for the part.
                            if (!passiveSection)
                            {
                                sectionPartResponse = attemptResponse;
                                if (sectionPartResponse != null
                                        && resp.getGradedResponse() != null)
                                {
                                    sectionPartResponse
                                            .setGradedResponse((Response) resp
                                                    .getGradedResponse()
                                                    .getValue(k));
                                }
                            } else
                            {
                                if (resp != null)
                                {
                                    sectionPartResponse = (Response) resp
                                            .getValue(k);
                                }
                            }

                            // This assigns the inherited passingScore field, not a local, so after
                            // rendering it holds the value of the last part drawn. A part with no
                            // response is held to 1.0.
                            passingScore = sectionPartResponse == null ? 1.0
                                    : sectionPartResponse.getPassingScore();
                            boolean sectionPartIsCorrect = (((Question) question)
                                    .grade(sectionPartResponse, questionVersion) >= passingScore);
                            // The correct answer is revealed only for passive parts that are
                            // wrong, and only when the request attribute
                            // "showCorrectAnswerForGrading" is "true".
                            boolean showAnswer = passiveSection
                                    && !sectionPartIsCorrect
                                    && "true".equals(request
                                            .getAttribute("showCorrectAnswerForGrading"));

                            sb
                                    .append(((QuestionEngineInterface) question)
                                            .poseInlineHtmlForQE(
                                                    nextId,
                                                    sectionPartResponse,
                                                    questionVersion,
                                                    request,
                                                    passiveSection,
                                                    sectionPartIsCorrect,
                                                    showIndicators, // display
                                                        // an
                                                        // indicator
                                                        // of
                                                        // correct/incorrect
                                                        // choice
                                                        // if
                                                        // showing
                                                        // results
                                                    // already
                                                    showAnswer, // display the
                                                           // correct
                                                           // answer
                                                           // for
                                                           // questions
                                                           // where
                                                           // the
                                                           // answer
                                                           // is
                                                           // shown
                                                   false // do not render
                                                        // the question text
                                    ));
                        }
                        pos++;
                    }
                }
                sb.append("</TD>");
                sb.append("</TR>");
                sb.append("</TABLE>");
                sb.append("</TD>");
                sb.append("</TR>");
                // A passive section's footer shows 0 attempts left, whatever count remains.
                addDMPFooter(sb, activeIndex,
                        passiveSection ? 0 : attemptsAvailable - attemptsTaken,
                        !passiveSection, sectionOpen);

                addDMPSeparator(sb);

                // A passive section moves index on; if it was the current section, currentIndex
                // moves too, so the next section is drawn as active in the same pass. For example,
                // with currentIndex 0 and section 0 correct, both become 1 and section 1 is not
                // drawn as a future header.
                if (passiveSection)
                {
                    index++;
                    if (sectionIndex == currentIndex)
                    {
                        currentIndex++;
                    }
                }
                sectionIndex++;

                firstSection = false;
            }
            sb.append("</TABLE>");

            // Ends as the position of the working section, or as the number of passive sections if
            // none is working; it is read back as the "index" parameter.
            hideField(sb, "index", index);
            hideField(sb, "firstQuestionIndex", 0);
            hideField(sb, "questionChecked", "true");

            // A question also counts as finished when every section it reached was correct.
            questionFinished = questionFinished || questionCorrect;
            request.setAttribute("questionFinished", Boolean
                    .valueOf(questionFinished));
            request.setAttribute("questionCorrect", Boolean
                    .valueOf(questionCorrect));
            // With several active sections, each part's footer carries its own buttons.
            if (numOfActiveQuestionSections > 1)
            {
                request.setAttribute("suppressTopButtons", Boolean.TRUE);
            }

            // One hidden input per question section, all sharing the name "studentAttempts", in
            // position order, so they are posted as a multi-valued parameter in that order; the
            // "correct" fields below follow the same rule.
            for (int i = 0; i < numOfQuestionSections; i++)
            {
                hideField(sb, "studentAttempts", studentAttempts[i]);
            }

            for (int i = 0; i < numOfQuestionSections; i++)
            {
                hideField(sb, "correct", Boolean.valueOf(correct[i]));
            }

            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return reportRandomizationError(MessageUtils
                    .getMessage("Blanks.Question"), "", e);
        }
    }

    private void addDMPSeparator(StringBuffer sb)
    {
        // With fewer than two active sections, no separator is drawn, matching the header and
        // footer.
        if (this.numOfActiveQuestionSections < 2) return;
        sb.append("<TR class='dmpPartSeparator'>").append("<TD>")
                .append("&nbsp;").append("</TD>").append("</TR>");
    }

    private void addDMPHeader(StringBuffer sb, int sectionNumber,
            int attemptsLeft, boolean active, boolean disabled, boolean open,
            boolean correct)
    {
        // Draws a part's header row: a toggle image, the "Part N" label, and either the attempts
        // left or a correct/incorrect mark.
        if (this.numOfActiveQuestionSections < 2) return;

        sb
                .append("<TR>")
                .append(
                        "<TD class='dmpPartHeaderLeft'><div class='dmpToggleDiv'>");
        // The open image is used only for an open part that is enabled; a disabled part always
        // shows the greyed closed image.
        sb.append("<img class='dmpToggleImg' src='modules/skin/images/webservice/").append(
                (open && !disabled) ? "open_question_part.png"
                        : (disabled ? "closed_question_part_disabled.png"
                                : "closed_question_part.png")).append("'");
        if (!disabled)
        {
            // Only enabled headers get a clickable toggle and the hidden "iN" input, whose value
            // createQuestionTableForQE reads back as the open state.
            sb.append(" id='" + sectionNumber + "' onclick='toggleSection(this);'/>");
            sb.append("<input type='hidden'")
                    .append(" id='i" + sectionNumber + "'")
                    .append(" name='i" + sectionNumber + "'")
                    .append(" value='" + open + "'>");
        } else
        {
            sb.append("/>");
        }

        sb.append("</div>");

        // An inactive header shows a greyed label and the outcome image chosen by the correct
        // argument.
        if (!active)
        {
            sb.append(
                    "<span class='dmpPartHeaderGrey'>Part " + sectionNumber
                            + "</span>").append("</TD>");
            sb.append("<TD colspan='2' class='dmpPartHeaderCenter'>&nbsp;</TD>").append(
                    "<TD class='dmpPartHeaderRight'>").append(
                    "<img src='modules/skin/images/grading/" + (correct ? "correct.png" : "incorrect.png")
                            + "' class='dmpPartHeaderIndicator'/>")
                    .append("</TD>");

        } else
        {
            // Disabled headers, used for sections not yet reached, show a grey label and count;
            // enabled ones show them in black.
            sb.append(
                    "<span class='"
                            + (disabled ? "dmpPartHeaderGrey"
                                    : "dmpPartHeaderBlack") + "'>Part "
                            + sectionNumber + ":</span>").append("</TD>");

            sb
                    .append("<TD colspan='2' class='dmpPartHeaderCenter'>")
                    .append(
                            "<span class='"
                                    + (disabled ? "dmpPartHeaderGrey'>"
                                            : "dmpPartHeaderBlack'>")
                                    + attemptsLeft + "</span>")
                    .append(
                            "<span class='"
                                    + (disabled ? "dmpPartGrey" : "dmpPartBlack")
                                    + "'> attempt" + (attemptsLeft == 1 ? ""
                                            : "s") + " left</span>");

            // The confirmation text for moving to the next part is placed only in enabled active
            // headers.
            if (!disabled)
            {
                sb
                        .append("<div id='nextconfirm' class='mdialog'>")
                        .append(
                                "<p class='strong'>Are you sure you want to move to next part?</p>")
                        .append(
                                "<p class='strong'>By doing so you will be scored on the answer you have entered and will give up all your attempts for this part.</p>")
                        .append("</div>");
            }
            sb.append("</TD>").append(
                    "<TD class='dmpPartHeaderRight'>&nbsp;</TD>");
        }
        sb.append("</TR>");

    }

    private void addDMPFooter(StringBuffer sb, int sectionNumber,
            int attemptsLeft, boolean active, boolean open)
    {
        if (this.numOfActiveQuestionSections < 2) return;

        // The arrow row "aN" and the footer row "fN" both carry the hidden class while the part is
        // collapsed, so the toggle can show and hide them together with the part row "pN".
        sb.append("<TR id='a" + sectionNumber + "'").append(
                open ? "" : " class='hidden'").append(
                        ">" +
                        "<TD class='dmpPartFooterArrowCell'><div class='dmpPartFooterArrow'></div>" + "</TD>" +
                        "<TD colspan='3'></TD>" +
                        "</TR>");

        sb.append("<TR id='f" + sectionNumber + "'").append(
                open ? "" : " class='hidden'").append(
                ">");

        // Only an active part gets the "Check my work" and "Next Part" links, with the ids ckmywk
        // and nextSection.
        if (active)
        {
            sb.append("<TD colspan='2' class='dmpPartFooterLeft'>").append(
                            "<span class='dmpPartHeaderBlack'>" +
                                    attemptsLeft +
                                    "</span>" + "<span class='dmpPartGrey'> attempt" +
                                    (attemptsLeft == 1 ? "" : "s") +
                                    " left for part " +
                                    sectionNumber + "</span>")
                    .append("</TD>");

            sb.append("<TD colspan='2'class='dmpPartFooterRight'>").append(
                            "<a class='dmp_button blue dmp_left_button' id='ckmywk' href='#'>Check my work</a>")
                    .append("<a class='dmp_button dmp_right_button' id='nextSection' href='#'>Next Part</a>")
                    .append("</TD>");
        } else
        {
            sb.append("<TD colspan='2' class='dmpPartFooterLeft dmpNoBorder'>").append(
                            "<span class='dmpPartHeaderBlack'>" +
                                    attemptsLeft + "</span>" +
                                    "<span class='dmpPartGrey'> attempt" +
                                    (attemptsLeft == 1 ? "" : "s") +
                                    " left for part " + sectionNumber + "</span>")
                    .append("</TD>");
            sb.append("<TD colspan='2' class='dmpPartFooterRight'>&nbsp;").append("</TD>");
        }

        sb.append("</TR>");
    }

    public String createQuestionTableForQESolution(String id, Response prev,
            Version v, boolean showHints, int qIndex, boolean disabled,
            HttpServletRequest request, int currentIndex,
            int[] studentAttempts, boolean[] correct, String questionStatus)
    {
        try
        {
            // Renders the guided solution sections for a question-engine session. Passed sections
            // and the single working section are drawn, and nothing after the working section is
            // shown.
            StringBuffer sb = new StringBuffer();
            DynamicResponse resp = (DynamicResponse) prev;
            MultipartVersion multiv = new MultipartVersion(v);
            boolean moveon_request = "true".equals(request
                    .getParameter("moveon"));
            String notDisplayIndicators = request.getAttribute(
                    "notDisplayIndicators") != null ? (String) request.getAttribute(
                    "notDisplayIndicators") : "";

            boolean useMathML = false;

            // Raised for every question section before any solution section is drawn, so it
            // matches the section's position in studentAttempts and correct.
            int index = 0; // genuine index
            int activeIndex = 0;
            boolean solutionFinished = false;
            boolean firstSection = true;

            sb
                    .append("<TABLE>")
                    .append(
                            "<TR><TD colspan=\"2\"><h3 class=\"inline\">")
                    .append(
                            MessageUtils.getMessage("Blanks.SolutionSection")) //$NON-NLS-1$

                    .append(
                            "</h3><span class=\"italic gray small\">(0 points)<span></TD></TR>");

            for (DynamicSection section : sections.values())
            {
                if (!section.isSolutionSection())
                {
                    index++;
                    continue;
                }

                boolean lastSection = index == getNumOfSections() - 1;

                // The "moveon" parameter ends the current solution section; sections before
                // currentIndex are already passive.
                boolean passiveSection = index < currentIndex
                        || (index == currentIndex && (correct[index] || moveon_request));

                /**
                 * The questions in this section.
                 */
                List<Object> questions = section.getQuestions();

                if (section.isTextOnly())
                {
                    sb.append("<TR>");
                    sb.append("<TD colspan=\"2\">");
                    for (int i = 0; i < questions.size(); i++)
                    {
                        Object x = questions.get(i);
                        if (x instanceof String)
                        {
                            sb.append(randomizeText((String) x, v));
                        }
                    }
                    sb.append("</TD>");
                    sb.append("</TR>");

                    // As in the question layout, a text-only section at the current position moves
                    // that position on, so it never becomes the working section.
                    if (!lastSection)
                    {
                        if (index == currentIndex)
                        {
                            currentIndex++;
                        }
                        index++;
                        continue;
                    } else
                    {
                        solutionFinished = true;
                        break;
                    }
                }

                // The rule is drawn only between drawn sections; firstSection is cleared after the
                // first non-text solution section, so text-only ones before it do not count.
                if (!firstSection)// only add line for the sections other than
                                    // the first solution section.
                {
                    sb.append("<TR>");
                    sb.append("<TD colspan=\"2\">");
                    sb.append("<HR/>");
                    sb.append("</TD>");
                    sb.append("</TR>");
                }

                activeIndex++;
                sb.append("<TR>");

                // Taken from the section itself; normalizeGuidedSolutionSections sets it to
                // Integer.MAX_VALUE, so such sections never run out of attempts.
                int attemptsAvailable = section.getAttempts();
                int attemptsTaken = studentAttempts[index];
                boolean hasAttemptsLeft = attemptsTaken < attemptsAvailable;

                boolean sectionIsCorrect = correct[index];

                solutionFinished = lastSection && passiveSection;

                boolean showSection = !passiveSection
                        || (sectionIsCorrect ? section.isCorrectDisplay()
                                : section.isIncorrectDisplay());

                sb.append("<TD>");
                int pos = 0;
                for (int i = 0; i < questions.size(); i++)
                {
                    Object x = questions.get(i);
                    if (x instanceof String)
                    {
                        sb.append(!showSection ? "&nbsp;" : randomizeText(
                                (String) x, v));
                    } else if (x instanceof Integer)
                    {
                        int k = ((Integer) x).intValue();
                        InlineQuestion question = (InlineQuestion) getPart(k);
                        Version questionVersion = multiv.getVersion(k);

                        Response attemptResponse = (resp == null) ? null : resp
                                .getAttempt(k);

                        if (question instanceof MathDisplayQuestion)
                        {
                            MathDisplayQuestion mdq = (MathDisplayQuestion) question;
                            useMathML = (useMathML || mdq.useMathML(request))
                                    && !passiveSection;
                        }

                        String nextId = id + "." + k;
                        String attemptId = "ans." + nextId + ".attempts";

                        if (resp != null)
                        {
                            List<Response> responses = resp.getResponses(k);
                            for (int j = 0; j < attemptsTaken; j++)
                            {
                                hideField(sb, attemptId + "." + j, responses
                                        .get(j));
                            }
                            hideField(sb, attemptId, attemptsTaken);
                        } else
                        {
                            hideField(sb, attemptId, 0);
                        }
                        hideField(sb, attemptId + ".type", question
                                .getResponseType());

                        if (!showSection)
                        {
                            hideField(sb, attemptId + ".response", attemptResponse);
                        } else
                        {
                            String questionName = "ans." + nextId + "." + 0;
                            // Icons are shown for passive sections, or once attempted when the
                            // attempts are used up or the part's answer name is not listed in
                            // notDisplayIndicators; an attempt the response has seen before always
                            // shows them.
                            boolean showIndicators = passiveSection
                                    || (attemptsTaken > 0 && (!hasAttemptsLeft || !notDisplayIndicators.contains(questionName)));
                            // the attemptSeenBefore method of the response
                            // tells whether this attempt has been seen before
                            if (attemptsTaken > 0 && resp != null
                                    && resp.attemptSeenBefore(k))
                            {
                                showIndicators = true;
                            }

                            // pos counts the placeholders seen so far in this section, so this
                            // takes the section's parts to be consecutive from getStart. Each part
                            // is graded on its own range of one.
                            int sectionPartStartIndex = section.getStart()
                                    + (pos);
                            int sectionPartEndIndex = sectionPartStartIndex;

                            Response sectionPartResponse = resp == null ? null
                                    : (Response) resp.getValue(k);
                            passingScore = sectionPartResponse == null ? 1.0
                                    : sectionPartResponse.getPassingScore();
                            boolean sectionPartIsCorrect = correct(prev, v,
                                    sectionPartStartIndex, sectionPartEndIndex,
                                    passingScore);

                            sb
                                    .append(((QuestionEngineInterface) question)
                                            .poseInlineHtmlForQE(
                                                    nextId,
                                                    !passiveSection ? attemptResponse
                                                            : sectionPartResponse,
                                                    questionVersion,
                                                    request,
                                                    passiveSection,
                                                    sectionPartIsCorrect,
                                                    showIndicators, // display
                                                    // an
                                                    // indicator
                                                    // of
                                                    // correct/incorrect
                                                    // choice
                                                    // if
                                                    // showing
                                                    // results
                                                    // already
                                                    passiveSection, // display
                                                            // the
                                                            // correct
                                                            // answer
                                                            // for
                                                            // questions
                                                            // where
                                                            // the
                                                            // answer
                                                            // is
                                                            // shown
                                                    false // do not render
                                                            // the question text
                                    ));
                        }
                        pos++;
                    }
                }
                sb.append("</TD>");
                sb.append("</TR>");

                // Only the first section that is not passive is drawn as the working section, and
                // the loop stops there.
                if (!passiveSection)
                {
                    break;
                }

                index++;

                if (section.isSolutionSection())
                {
                    firstSection = false;
                }
            }
            sb.append("</TABLE>");

            // The position of the first solution section, equal to the number of question
            // sections; the arrays below are written from that position on.
            hideField(sb, "firstSolutionIndex", numOfQuestionSections);
            hideField(sb, "solutionChecked", "true");
            hideField(sb, "solutionIndex", index);
            hideField(sb, "solutionActiveIndex", activeIndex);
            hideField(sb, "solutionActiveTotal", numOfActiveGuidedSolutionSections);
            hideField(sb, "solutionFinished", Boolean.valueOf(solutionFinished));

            for (int i = numOfQuestionSections; i < studentAttempts.length; i++)
            {
                hideField(sb, "studentAttempts", studentAttempts[i]);
            }

            for (int i = numOfQuestionSections; i < correct.length; i++)
            {
                hideField(sb, "correct", correct[i]);
            }

            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return reportRandomizationError(MessageUtils
                    .getMessage("Blanks.Question"), "", e);
        }
    }

    public String createQuestionTable(String id, Response prev, Version v,
            boolean showHints, int qIndex, boolean disabled,
            HttpServletRequest request, int currentIndex,
            int[] studentAttempts, boolean[] correct, String questionStatus)
    {
        // Sessions with "wsQuestionEngine" go to one of the two QE layouts, chosen by whether the
        // status contains "Solution"; other sessions fall through to the adaptive table below.
        boolean fromQE = request.getSession().getAttribute(
                "wsQuestionEngine") != null;

        if (questionStatus.contains("Solution"))
        {
            if (fromQE)
            {
                return createQuestionTableForQESolution(id, prev, v, showHints,
                        qIndex, disabled, request, currentIndex,
                        studentAttempts, correct, questionStatus);
            }
        } else
        {
            if (fromQE)
            {
                return createQuestionTableForQE(id, prev, v, showHints, qIndex,
                        disabled, request, currentIndex, studentAttempts,
                        correct, questionStatus);
            }
        }
        try
        {
            StringBuffer sb = new StringBuffer();
            DynamicResponse resp = (DynamicResponse) prev;
            MultipartVersion multiv = new MultipartVersion(v);
            boolean moveon_request = false;
            if (request.getParameter("moveon") != null) { //$NON-NLS-1$
                // moveon_request is set only for the exact value "true".
                if (request.getParameter("moveon").toString().equals("true")) { // form //$NON-NLS-1$ //$NON-NLS-2$
                                                        // submitted
                    moveon_request = true;
                }
            }

            String notDisplayIndicators = null;
            if (fromQE)
            {
                notDisplayIndicators = request
                        .getAttribute("notDisplayIndicators") != null ? request
                        .getAttribute("notDisplayIndicators")
                        .toString()
                        : null;
            }

            boolean useMathML = false;

            // Position among all sections; in solution mode, question sections are skipped but
            // still counted so that array lookups stay aligned.
            int index = 0; // genuine index
            int skipAttempts = 0;
            sb.append("<TABLE"); //$NON-NLS-1$
            if (fromQE)
            {
                sb.append(">"); //$NON-NLS-1$
            } else
            {
                sb.append(" class=\"adaptive\" cellspacing=\"0\" cellpadding=\"0\">"); //$NON-NLS-1$
            }
            if (questionStatus.contains("Solution"))
            {
                sb
                        .append(
                                "<TR><TD colspan=\"2\"><h3 class=\"inline\">")
                        .append(
                                MessageUtils.getMessage("Blanks.SolutionSection")) //$NON-NLS-1$
                        .append(
                                "</h3><span class=\"italic gray small\">(0 points)<span></TD></TR>"); //$NON-NLS-1$
            }

            sectionLoop: for (DynamicSection section : sections.values())
            {
                // lastSection means the final solution section in solution mode, or the final
                // question section otherwise.
                boolean lastSection = index == (questionStatus
                        .contains("Solution") ? (getNumOfSections() - 1)
                        : (numOfQuestionSections - 1));

                // Question mode stops at the first solution section, and solution mode passes over
                // question sections while counting them.
                if (!questionStatus.contains("Solution")
                        && section.isSolutionSection()) break;

                if (questionStatus.contains("Solution")
                        && !section.isSolutionSection())
                {
                    index++;
                    continue sectionLoop;
                }

                // Only solution sections move on: on request when the section is current, or
                // automatically once the current position has passed it.
                boolean moveon = (moveon_request && section.isSolutionSection() && currentIndex == index)
                        || (section.isSolutionSection() && currentIndex > index);

                sb.append("<TR>");
                /**
                 * The questions in this section.
                 */
                List<Object> question = section.getQuestions();

                // A text-only section writes its text and then advances both the current position
                // and the index, so it never becomes the working section.
                if (section.isTextOnly())
                {
                    for (int i = 0; i < question.size(); i++)
                    {
                        Object x = question.get(i);
                        if (x instanceof String)
                        {
                            sb.append(randomizeText((String) x, v));
                        }
                    }

                    if (!lastSection)
                    {
                        currentIndex++;
                        index++;
                        continue sectionLoop;
                    } else
                    {
                        break;
                    }
                }

                /**
                 * The attempts for each section.
                 */
                int attempts = (fromQE && !questionStatus
                        .contains("Solution")) ? getNumberOfAttempts()
                        : // for
                            // question
                            // part,
                            // we
                            // use
                            // the
                            // question
                            // set
                            // attempt
                          section.getAttempts(); // for guide solution part,
                                                    // we use section attempts

                /**
                 * How many attempts that the student has tried for the section.
                 */

                int attemptsTried = (fromQE && !questionStatus
                        .contains("Solution")) ? (attempts - getNumberOfAttemptsLeft())
                        : // for
                            // QE
                            // we
                            // use
                            // the
                            // question
                            // set
                            // attempt
                          (studentAttempts[index]); // for guide solution
                                // part, we use
                                // section attempts

                boolean questionFinished = index >= numOfQuestionSections
                        || (index == numOfQuestionSections - 1 && attemptsTried >= attempts)
                        || (index == numOfQuestionSections - 1 && correct[index])
                        || (section.isCorrectExit() && correct[index])
                        || (section.isIncorrectExit() && !correct[index] && attemptsTried >= attempts);

                boolean solutionFinished = index == getNumOfSections() - 1
                        && (attemptsTried >= attempts || correct[index]);

                boolean finished = questionStatus.contains("Solution") ? solutionFinished
                        : questionFinished;

                // True if this is the last section, or if no attempt has
                // been made on the next section yet.
                boolean cond = index == getNumOfSections() - 1 ||
                               index < getNumOfSections() - 1
                               && studentAttempts[index + 1] == 0;

                // The section is the last one shown when it is finished, or when it is wrong, has
                // attempts left, the next section is untried and the section is not being moved on
                // from. For example, a wrong section 0 with 1 of 3 attempts used and no attempt on
                // section 1 is the working section.
                boolean lastSectionToShow = finished ||
                                  !correct[index] &&
                                  attemptsTried < attempts &&
                                  cond && !moveon;

                boolean workingSection = lastSectionToShow && !finished;

                // A "solutionSectionStep" past the last solution section marks it finished. A
                // non-numeric value makes parseInt throw, and the catch below turns that into an
                // error report.
                if (fromQE
                        && section.isSolutionSection()
                        && index == getNumOfSections() - 1)
                {
                    String solutionSectionStep = request
                            .getParameter("solutionSectionStep");
                    if (solutionSectionStep != null
                            && Integer.parseInt(solutionSectionStep) > index)
                    {
                        finished = true;
                        lastSectionToShow = true;
                        workingSection = false;
                    }
                }

                int numAtt = studentAttempts[index];

                // Whether the section's text and its answers are revealed follows its correct or
                // incorrect settings, according to the outcome it reached.
                boolean display = correct[index] ? section.isCorrectDisplay()
                        : section.isIncorrectDisplay();

                boolean showAnswer = correct[index] ? section
                        .isCorrectShowAnswer() : section
                        .isIncorrectShowAnswer();

                // Only finished sections can be hidden; the working section always shows.
                boolean hide = !workingSection && !display;

                if (!fromQE)
                {
                    sb.append("<TD valign='top'>"); //$NON-NLS-1$
                    // The status icon cell stays blank for the last section shown, for an untried
                    // section and for a hidden one.
                    if (lastSectionToShow || // this is the last section
                                              // shown - do not show icon.
                            studentAttempts[index] <= 0 || // this section has
                                                            // not been attempted
                                                            // yet
                            hide) // we are not showing the message for this
                                    // section
                    {
                        sb.append("&nbsp;");//$NON-NLS-1$
                    } else if (correct[index])
                    {
                        sb
                                .append("<img src=\"modules/skin/images/grading/correct.png\">");//$NON-NLS-1$ //$NON-NLS-2$
                    } else
                    {
                        sb.append("<img src=\"modules/skin/images/grading/incorrect.png\">");//$NON-NLS-1$ //$NON-NLS-2$
                    }
                    sb.append("</TD>"); //$NON-NLS-1$
                }
                sb.append("<TD>"); //$NON-NLS-1$
                int pos = 0;
                for (int i = 0; i < question.size(); i++)
                {
                    Object x = question.get(i);
                    if (x instanceof String)
                    {
                        sb.append(hide ? "&nbsp;" : randomizeText((String) x, v)); //$NON-NLS-1$
                    } else if (x instanceof Integer)
                    {
                        int k = ((Integer) x).intValue();
                        Question q = getPart(k);
                        InlineQuestion inQ = (InlineQuestion) q;
                        Version subV = multiv.getVersion(k);
                        Response attempt = (resp == null) ? null : resp
                                .getAttempt(k);

                        if (inQ instanceof MathDisplayQuestion)
                        {
                            MathDisplayQuestion mdq = (MathDisplayQuestion) inQ;
                            useMathML = (useMathML || mdq.useMathML(request))
                                    && lastSectionToShow;
                        }

                        String nextId = id + "." + k; //$NON-NLS-1$

                        // Passed to skipSection, which writes it into every part's attempts field,
                        // leaving one attempt; with 3 section attempts it is 2.
                        skipAttempts = section.getAttempts() - 1;

                        String attemptId = "ans." + nextId + ".attempts"; //$NON-NLS-1$ //$NON-NLS-2$
                        if (resp != null)
                        {
                            List<Response> responses = resp.getResponses(k);
                            for (int j = 0; j < numAtt; j++)
                            {
                                hideField(sb, attemptId + "." + j, responses //$NON-NLS-1$
                                        .get(j));
                            }
                            hideField(sb, attemptId, numAtt);
                        } else
                        {
                            hideField(sb, attemptId, 0);
                        }
                        hideField(sb, attemptId + ".type", inQ.getResponseType()); //$NON-NLS-1$

                        if (hide)
                        {
                            hideField(sb, attemptId + ".response", attempt); //$NON-NLS-1$
                        } else
                        {
                            String questionName = "ans." + nextId + "." + 0; //$NON-NLS-1$
                            // Indicators are always shown when no notDisplayIndicators list was
                            // read, which is the case outside question-engine sessions.
                            boolean showIndicators = attemptsTried >= attempts
                                    || notDisplayIndicators == null
                                    || !notDisplayIndicators
                                            .contains(questionName);
                            if (fromQE && attemptsTried > 0 && resp != null
                                    && resp.attemptSeenBefore(k))
                            {
                                showIndicators = true;
                            }
                            // A part that has been tried is graded alone over its own range; an
                            // untried part is rendered plain below.
                            if (attemptsTried > 0
                                    && (showIndicators || !fromQE))
                            {
                                int start = section.getStart() + (pos);
                                int end = start;
                                Response realResp = resp == null ? null
                                        : (Response) resp.getValue(k);
                                passingScore = realResp == null ? 1.0
                                        : realResp.getPassingScore();
                                boolean c = correct(prev, v, start, end,
                                        passingScore);

                                if (fromQE)
                                {
                                    boolean renderQuestionText = false;
                                    boolean showQEAnswer = !workingSection
                                            && (questionStatus
                                                    .contains("Solution") || (request
                                                    .getAttribute("showCorrectAnswerForGrading") != null && request
                                                    .getAttribute(
                                                            "showCorrectAnswerForGrading")
                                                    .equals("true")));
                                    sb
                                            .append(((QuestionEngineInterface) inQ)
                                                    .poseInlineHtmlForQE(
                                                            nextId,
                                                            workingSection ? attempt
                                                                    : realResp,
                                                            subV,
                                                            request,
                                                            !lastSectionToShow
                                                                    || finished,
                                                            c,
                                                            showIndicators,
                                                            showQEAnswer,
                                                            renderQuestionText));
                                } else
                                {
                                    // The blank is disabled unless this section is the last one
                                    // shown and is not finished.
                                    sb.append(inQ // not for QE
                                            .poseInlineHtml(
                                                    nextId,
                                                    attempt,
                                                    subV,
                                                    request,
                                                    !lastSectionToShow
                                                            || finished));

                                    // A correct icon marks finished sections, while an incorrect
                                    // icon appears during work only where the section shows
                                    // answers.
                                    if (!workingSection && c)
                                    {
                                        sb
                                                .append("&nbsp;&nbsp;<img name=\"" + questionName + "\" src=\"modules/skin/images/grading/correct_small.png\">");//$NON-NLS-1$
                                    } else if (workingSection && !c
                                            && showAnswer)
                                    {
                                        sb
                                                .append("&nbsp;&nbsp;<img name=\"" + questionName + "\" src=\"modules/skin/images/grading/incorrect_small.png\">");//$NON-NLS-1$

                                    }
                                    // show the correct answer once the
                                    // section is no longer being worked on
                                    if (!workingSection && showAnswer)
                                    {
                                        sb.append("<br/>"); // put the
                                                            // answer in a
                                                            // separate
                                                            // line
                                        sb
                                                .append("<span style=\"background-color: #ccffcc\"><tt><b>");
                                        sb
                                                .append(
                                                        MessageUtils
                                                                .getMessage("Blanks.CorrectResponse"))
                                                .append(": ")
                                                .append(
                                                        inQ.getAnswerForFeedback(
                                                                realResp,
                                                                subV));
                                        sb.append("</b></tt></span>");
                                    }
                                }
                            } // show correct/incorrect icons
                            else
                            { // do not show correct/incorrect icons
                                sb
                                        .append(inQ.poseInlineHtml(nextId,
                                                attempt, subV, request, false));
                            }
                        }
                        pos++;
                    }
                }

                // The working section gets its controls and ends the loop, so later sections are
                // not rendered.
                if (workingSection)
                {
                    sb.append("</TD>"); //$NON-NLS-1$
                    sb.append("</TR>"); //$NON-NLS-1$

                    if (!fromQE)
                    {
                        sb.append("<TR>"); //$NON-NLS-1$
                        sb.append("<TD colspan=\"2\">");
                        sb.append("<table width='100%'>");
                        sb.append("<tr>");
                        sb.append("<td style='text-align: left;'>");
                        // A skip button needs allowSkip and more than one attempt left; with 3
                        // attempts and 2 taken, none is offered.
                        if (section.isAllowSkip()
                                && (attempts - studentAttempts[index] > 1)) {//not allow skip for last attempt
                            sb
                                    .append("<input type=\"button\" class=\"btn btn-danger\" onclick=\"javascript:skipSection(");
                            sb.append(index);
                            sb.append(",");
                            sb.append(skipAttempts);
                            sb
                                    .append(");\" title=\"")
                                    .append(
                                            MessageUtils
                                                    .getMessage("Blanks.Skip.msg")) //$NON-NLS-1$
                                    .append(
                                            "\" value=\"")
                                    .append(
                                            MessageUtils
                                                    .getMessage("Blanks.Skip")) //$NON-NLS-1$
                                    .append("\"/>\n");
                        } else
                        {
                            sb.append("&nbsp;");
                        }

                        sb.append("</td>");
                        sb.append("<td style='width:150px; text-align: center;'><strong>");

                        // Shows the attempt about to be made, for example "2" of "3" after one
                        // attempt.
                        if (!section.isSolutionSection()) {
                            sb
                                    .append(
                                            MessageUtils
                                                    .getMessage(
                                                            "Blanks.Attempt",
                                                            new Object[] {
                                            Integer
                                                    .valueOf(studentAttempts[index] + 1),
                                            Integer
                                                    .valueOf(section.getAttempts())
                                    })); //$NON-NLS-1$
                        }

                        sb.append("</strong>");

                        if (studentAttempts[index] > 0)
                        {
                            if (correct[index])
                            {
                                sb
                                        .append("<img src=\"modules/skin/images/grading/correct_small.png\">");
                            } else
                            {
                                sb
                                        .append("<img src=\"modules/skin/images/grading/incorrect_small.png\">");
                            }
                        }

                        sb.append("</td>");

                        if (questionStatus
                                .contains("Solution"))
                        {
                            // Solution mode offers Verify, plus "move on" unless this is the final
                            // section.
                            sb.append(this.appendButton("verifySolution",
                                    useMathML));

                            if (index < getNumOfSections() - 1) // it is not the
                                                                // last section
                            {
                                sb.append(appendButton("moveOntoNext", useMathML));//$NON-NLS-1$
                            }
                        } else
                        {
                            sb.append(appendButton("verifyQues", useMathML));//$NON-NLS-1$
                        }

                        sb.append("</tr>");
                        sb.append("</table>");
                        sb.append("</TD>");
                        sb.append("</TR>");
                        break;
                    }

                    if (!questionStatus.contains("Solution")
                            && index < numOfQuestionSections - 1)
                    {
                        sb.append(appendButton("verifyQues", useMathML));//$NON-NLS-1$
                    }
                    break;
                } else if (lastSectionToShow)
                {
                    sb.append("</TD>");
                    sb.append("</TR>");
                    break;
                } else
                {
                    // A passed section is closed, followed by a rule unless it is the last
                    // section, and the loop goes on to the next one.
                    sb.append("</TD>");
                    sb.append("</TR>");

                    if (index < getNumOfSections() -  1) {
                        sb.append("<TR>");
                        sb.append("<TD colspan=\"2\">");
                        sb.append("<HR/>");
                        sb.append("</TD>");
                        sb.append("</TR>");
                    }

                    index++;
                    continue sectionLoop;
                }

            }
            sb.append("</TABLE>"); //$NON-NLS-1$

            // The hidden fields differ by mode, so that each posting carries only its own half of
            // the arrays.
            if (!questionStatus.contains("Solution"))
            {
                hideField(sb, "index", index); //$NON-NLS-1$
                for (int i = 0; i < numOfQuestionSections; i++)
                {
                    hideField(sb, "studentAttempts", studentAttempts[i]); //$NON-NLS-1$
                }
                for (int i = 0; i < numOfQuestionSections; i++)
                {
                    hideField(sb, "correct", Boolean.valueOf(correct[i])); //$NON-NLS-1$
                }
                hideField(sb, "questionStatus", questionStatus); //$NON-NLS-1$
            } else
            {
                hideField(sb, "firstSolutionIndex", numOfQuestionSections); //$NON-NLS-1$
                hideField(sb, "solutionChecked", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                hideField(sb, "solutionIndex", index); //$NON-NLS-1$

                for (int i = numOfQuestionSections; i < studentAttempts.length; i++)
                {
                    hideField(sb, "studentAttempts", studentAttempts[i]); //$NON-NLS-1$
                }

                for (int i = numOfQuestionSections; i < correct.length; i++)
                {
                    hideField(sb, "correct", correct[i]); //$NON-NLS-1$
                }
            }

            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return reportRandomizationError(MessageUtils
                    .getMessage("Blanks.Question"), "", e);
        }
    }

    private String appendButton(String funcName, boolean useMathML)
    {
        // Builds a cell holding a button that calls the named script function with (false,
        // useMathML). Only "verifyQues", "verifySolution" and "moveOntoNext" get a title and a
        // label.
        StringBuffer sb = new StringBuffer();
        sb.append("<td>");
        sb.append("<input type=\"button\" class=\"btn btn-primary\" "
                        + "onclick=\"javascript:")
                .append(funcName).append("(");

        sb.append("false,");
        sb.append(useMathML);

        sb.append(");\" title=\"");
        if (funcName.equals("verifyQues") || funcName.equals("verifySolution")) {
            sb.append(MessageUtils.getMessage("Blanks.Verify.msg")) //$NON-NLS-1$
                    .append("\" value=\"")
                    .append(MessageUtils.getMessage("Blanks.Verify")) //$NON-NLS-1$
                    .append("\"/>\n");
        } else if (funcName.equals("moveOntoNext")) {
            sb
                    .append(
                            MessageUtils
                                    .getMessage("Blanks.SolutionSecioin.Moveon.msg")) //$NON-NLS-1$
                    .append("\" value=\"")
                    .append(
                            MessageUtils
                                    .getMessage("Blanks.SolutionSecioin.Moveon")) //$NON-NLS-1$
                    .append("\"/>\n");
        }
        sb.append("</td>");
        return sb.toString();
    }

    public boolean correct(Response r, Version v, DynamicSection section)
    {
        // A section is correct when its grade over its inclusive part range reaches the section's
        // passing score.
        int start = section.getStart();
        int end = section.getEnd();
        double passingScore = section.getPassingScore();

        return correct(r, v, start, end, passingScore);
    }

    public boolean correct(Response r, Version v, int start, int end,
            double passingScore)
    {
        // A null response or a start below zero counts as not correct, without grading.
        if (r == null || start < 0 || end > qus.length) return false;
        double g = 0.0;
        DynamicResponse mpr = (DynamicResponse) r;
        MultipartVersion multiv = new MultipartVersion(v);
        boolean correct = true;

        if (grade(r, v, start, end) >= passingScore)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the number of points scored (possibly 0) by the student on this
     * response.
     */
    @Override
    public double grade(Response r, Version v)
    {

        // A missing response scores 0.0. A null version skips every section, so the result is also
        // 0.0.
        if (r == null) return 0.0;

        double grade = 0.0;
        DynamicResponse mpr = (DynamicResponse) r;

        if (v != null)
        {

            for (DynamicSection section : sections.values())
            {
                // Text-only and guided solution sections never add to the score.
                if (section.isTextOnly()) continue;
                if (section.isSolutionSection()) continue;

                boolean answered = false;
                for (int i = section.getStart(); i <= section.getEnd(); i++)
                {
                    answered = answered || mpr.getValue(i) != null;
                }

                // The first response carries no penalty: 3 stored responses give 2 penalised
                // attempts, and none give 0.
                int attempts = mpr.getNumberOfResponses(section.getStart()) <= 0 ? 0
                        : mpr.getNumberOfResponses(section.getStart()) - 1;

                if (answered)
                {
                    double g = grade(mpr, v, section.getStart(), section.getEnd());

                    double tmpG = 0.0;
                    double weight = 0.0;

                    // The weight depends on whether the section's averaged grade reaches its
                    // passing score.
                    if (g >= section.getPassingScore())
                    {
                        weight = section.getCorrectWeight();
                    } else
                    {
                        weight = section.getIncorrectWeight();
                    }

                    // For example, grade 0.8 with weight 1, penalty 0.1 and 2 penalised attempts
                    // gives 0.6; a negative result is raised to 0.
                    double penalty = attempts * section.getPenalty();

                    tmpG = g * weight - penalty;
                    grade += (tmpG < 0.0 ? 0.0 : tmpG);

                }
            }
        }

        // The weighted sections are a share of the question: the total is divided by the most they
        // can score, the sum of their correct weights, so one of two sections of weight 1 answered
        // right scores 0.5. It is rounded to two decimals with DecimalFormat's default HALF_EVEN
        // mode, so 0.125 becomes 0.12.
        DecimalFormat df1 = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        double total = getTotalSectionWeight();

        // Locale.US makes the formatted text use "." as its decimal separator, which the Double
        // parse needs. A total of 0 gives 0.0.
        return new Double(df1.format(total > 0 ? grade / total : 0.0)).doubleValue();
    }

    /** The sum of the correct weights of the sections that grade() scores. */
    private double getTotalSectionWeight()
    {
        // Only sections that grade() scores are summed, so if none exist the total is 0 and grade
        // returns 0.0.
        double total = 0.0;
        for (DynamicSection section : sections.values())
        {
            if (!section.isTextOnly() && !section.isSolutionSection()) total += section.getCorrectWeight();
        }
        return total;
    }

    public double grade(Response r, Version v, int start, int end)
    {
        // A null response or a start below zero gives 0.0.
        if (r == null || start < 0 || end > qus.length) return 0.0;

        double g = 0.0;
        DynamicResponse mpr = (DynamicResponse) r;
        MultipartVersion multiv = new MultipartVersion(v);

        // Unanswered parts add nothing, but their weight still counts in the divisor. For weights
        // 1 and 2 with grades 1.0 and 0.5, the result is (1 + 1) / 3, about 0.67.
        for (int i = start; i <= end; i++)
        {
            g += (mpr.getValue(i) == null ? 0.0 : getWeighting(i)
                    * qus[i].grade((Response) mpr.getValue(i), multiv
                            .getVersion(i)));
        }

        int weight = getQuestionWeight(start, end);

        // A range whose weights add up to 0 scores 0.0 instead of dividing by zero.
        return (weight > 0 ? g / weight : 0.0);
    }

    private int getQuestionWeight(int start, int end)
    {
        // Sums the integer part weightings over the inclusive range; grade divides by this sum,
        // and the feedback prints it as the denominator.
        int weight = 0;

        for (int i = start; i <= end; i++)
        {
            weight += getWeighting(i);
        }

        return weight;
    }

    private Set<String> parseTextForAnswers(String id, String text)
    {
        Set<String> list = new HashSet<String>();
        Pattern ANS = Pattern.compile("\"ans\\." + id + ".*?\"");
        Matcher match = ANS.matcher(text);
        while (match.find())
        {
            int start = match.start();
            int end = match.end();

            list.add(text.substring(start + 1, end - 1));
        }
        return list;
    }

    /**
     * Returns a string of HTML that comments on the value of a response
     */
    @Override
    public String commentOnResponseInHtml(Response quesResponse, double grade,
            Version v, Assignment.FeedbackPolicy fbPolicy, String questionId)
    {
        // The request and response come from the current web context. The feedback is built into a
        // request attribute, and the JSP's output is captured through the wrapper.
        HttpServletRequest request = UTF8Filter.webContext()
                .getHttpServletRequest();

        commentOnResponse(quesResponse, grade, v, fbPolicy, questionId, request);

        ResponseInHtmlWrapper html = new ResponseInHtmlWrapper(UTF8Filter
                .webContext().getHttpServletResponse());
        try
        {
            request
                    .getRequestDispatcher(
                            "/WEB-INF/jsp/contentmanager/question/dynamic/dynamicCommentsOnResponse.jsp")
                    .include(request, html);
        } catch (ServletException e)
        {
            // Both servlet and I/O failures while including the page return the same localized
            // error text.
            return MessageUtils.getMessage("Question.ErrorCommentOnResponse");
        } catch (IOException io)
        {
            return MessageUtils.getMessage("Question.ErrorCommentOnResponse");
        }

        return html.getOutput();
    }

    @Override
    public String commentOnResponseInHtml(Response r, double grade, Version v,
            Assignment.FeedbackPolicy fbPolicy)
    {
        // No question id is given, so the comments object has none either.
        return commentOnResponseInHtml(r, grade, v, fbPolicy, null);
    }

    private void commentOnResponse(Response r, double grade, Version v,
            Assignment.FeedbackPolicy fbPolicy, String questionId,
            HttpServletRequest request)
    {
        // A new comments object replaces the inherited gradingComments on each call, so nothing
        // from an earlier call is kept.
        gradingComments = new MultipartCommentsOnResponse();
        ((MultipartCommentsOnResponse) gradingComments)
                .setQuestionId(questionId);

        // Unlike grade, this format uses the default locale's decimal separator.
        DecimalFormat df1 = new DecimalFormat("0.00");

        StringBuffer gradeExpl2 = new StringBuffer(); // informative text for
                                                        // output
        StringBuffer gradeExpl3 = new StringBuffer(); // informative text for
                                                        // output, but with
                                                        // results computed

        DynamicResponse mpp = (DynamicResponse) r;
        MultipartVersion multiv = new MultipartVersion(v);

        // Set for the included page and the part renderers while feedback is built.
        request.setAttribute("ScaleDownHtml5SketchBoard", "true");

        for (DynamicSection section : sections.values())
        {
            // guided solution sections are not included in the feedback
            if (section.isSolutionSection()) continue;

            // Each section builds its own response text, answer text and grade formula, and
            // becomes one grading comment.
            StringBuffer responseText = new StringBuffer();
            StringBuffer answerText = new StringBuffer();
            StringBuffer sectionExpl = new StringBuffer();

            MultipartGradingComment gradingComment = new MultipartGradingComment();

            /**
             * The questions in this section.
             */
            List<Object> question = section.getQuestions();

            if (section.isTextOnly())
            {
                for (int i = 0; i < question.size(); i++)
                {
                    Object x = question.get(i);
                    if (x instanceof String)
                    {
                        try
                        {
                            // Randomized text goes into both the response view and the answer
                            // view.
                            String txt = randomizeText((String) x, v);
                            responseText.append(txt);
                            answerText.append(txt);
                        } catch (RandomizationException e)
                        {
                            e.printStackTrace();
                            String err = reportRandomizationError(MessageUtils
                                    .getMessage("Blanks.Question"), "", e);
                            responseText.append(err);
                            answerText.append(err);
                        }
                    }
                }

                // A text-only section whose text is only tags, &nbsp; or whitespace is left out of
                // the feedback.
                if (answerText.toString().replaceAll("(<[^>]*>)|(&nbsp;)|[\\t\\n\\r]",
                                "").trim().length() == 0)
                {
                    continue;
                }

                gradingComment.setAnswerHtml(answerText.toString());
                gradingComment.setResponseHtml(responseText.toString());
                gradingComment.setTextOnly(true);
                ((MultipartCommentsOnResponse) gradingComments)
                        .addGradingComment(gradingComment);
                continue;
            }

            // With no response, the section stays unanswered and only its grading comment is
            // added.
            boolean answered = false;
            if (mpp != null)
            {
                for (int i = section.getStart(); i <= section.getEnd(); i++)
                {
                    answered = answered || mpp.getValue(i) != null;
                }
            }

            double passingScore = section.getPassingScore();
            // The attempt count comes from the responses stored for the section's first part.
            int attempts = mpp == null ? 0 : mpp.getResponses(section.getStart()).size();
            double sectionGrade = grade(r, v, section.getStart(), section.getEnd());

            boolean sectionCorrect = sectionGrade >= passingScore;
            double sectionPenalty = (attempts - 1) * section.getPenalty();
            double sectionWeight = sectionCorrect ? section.getCorrectWeight()
                    : section.getIncorrectWeight();

            // Passing is judged by the section's averaged grade against its passing score, the
            // same test grade() uses.
            gradingComment.setPartCorrect(sectionCorrect);

            // Text and parts are written only for answered sections.
            for (int i = 0; answered && i < question.size(); i++)
            {
                Object thing = question.get(i);
                try
                {
                    if (thing instanceof String)
                    {
                        String s = randomizeText((String) thing, v);
                        responseText.append(s);
                        answerText.append(s);
                    } else
                    {
                        int k = ((Integer) thing).intValue();
                        Question q = getPart(k);
                        InlineQuestion inlQu = (InlineQuestion) q;
                        // html5 parts show a narrower response
                        if (inlQu instanceof Html5Question)
                        {
                            request.setAttribute("narrowerResponse", "true");
                        }
                        Response realResp = mpp == null ? null : (Response) mpp.getValue(k);
                        Version thisVers = multiv.getVersion(k);

                        // add to the web page the text of the answer to the
                        // current section
                        answerText.append(inlQu.getAnswerForFeedback(realResp, thisVers, questionId));

                        // add the response part to the web page, and construct
                        // the grade explanation
                        for (int c = 0; c < attempts; c++)
                        {
                            Response thisResp = mpp == null ? null : mpp
                                    .getResponses(k).get(c);
                            passingScore = thisResp == null ? 1.0 : thisResp.getPassingScore();

                            double g = q.grade(thisResp, thisVers);

                            if (c < attempts - 1)
                            {
                                responseText.append("<div class=\"attempt\">");
                            }
                            // A part with weighting 0 is always marked correct.
                            if (g >= passingScore || getWeighting(k) == 0)
                            {
                                responseText
                                        .append("<img src=\"modules/skin/images/grading/correct_small.png\" class=\"fl\">");
                            } else
                            {
                                responseText
                                        .append("<img src=\"modules/skin/images/grading/incorrect_small.png\" class=\"fl\">");
                            }

                            responseText.append(inlQu.getResponseForFeedback(thisResp, thisVers, questionId, c));
                            if (c < attempts - 1)
                            {
                                responseText.append("</div>");
                            }

                            // check if the question is a multichoice question,
                            // and add feedback associated with
                            // the student's answer for the multichoice
                            if (q instanceof MultChQuestion
                                    && (fbPolicy == null || fbPolicy
                                            .getCommentPolicy() == Assignment.FeedbackPolicy.FEEDBACK_TYPE.CORRECT_RESPONSE))
                            {
                                MultChQuestion tmp = (MultChQuestion) q;
                                if (tmp.comments != null)
                                {
                                    responseText
                                            .append(
                                                    "<br>" +
                                                            MessageUtils
                                                                    .getMessage("Blanks.Comment"))
                                            .append(" ")
                                            .append(
                                                    tmp
                                                            .getComment(
                                                                    thisResp,
                                                                    thisVers
                                                                            .getLocal()));
                                }
                            }

                            // Each attempt adds a term "grade × weight / total weight", and the
                            // leading " + " is cut off later. For two parts of weight 1 graded 1.0
                            // and 0.5, it reads "1.0×1/2 + 0.5×1/2 = 0.75".
                            sectionExpl.append(" + ");
                            sectionExpl.append(g + "&times;" + getWeighting(k) + "/" + getQuestionWeight(section.getStart(), section.getEnd()));
                        }
                    }
                } catch (RandomizationException e)
                {
                    // A randomization failure records the error on this section and stops writing
                    // its remaining pieces.
                    gradingComment
                            .setErrorMsg(reportRandomizationError(
                                    MessageUtils.getMessage("Blanks.Feedback"),
                                    "", e));
                    break;
                }
            }
            gradingComment.setAnswerHtml(answerText.toString());
            gradingComment.setResponseHtml(responseText.toString());

            if (answered)
            {
                sectionExpl.append(" = ");
                sectionExpl.append(df1.format(sectionGrade));

                if (gradeExpl2.length() > 0)
                {
                    gradeExpl2.append(" + ");
                }

                // The formula string shows the averaged grade times the applied weight, with an
                // incorrect weight in red and the penalty term only when the penalty is above 0.
                gradeExpl2.append(df1.format(sectionGrade) + "&times;");

                if (sectionCorrect)
                {
                    gradeExpl2.append(section.getCorrectWeight());
                } else
                {
                    gradeExpl2
                            .append("<span style=\"color:red;\">" +
                                    section.getIncorrectWeight() +
                                    "</span>");
                }
                double penalty = section.getPenalty();

                if (penalty > 0)
                {
                    gradeExpl2.append(" - (" + (attempts - 1) + "&times;" + penalty + ")");
                }

                if (gradeExpl3.length() > 0)
                {
                    gradeExpl3.append(" + ");
                }
                // The computed term is clamped at 0 exactly as in grade, so the formula and the
                // results agree.
                double g1 = sectionGrade * sectionWeight - sectionPenalty;
                g1 = g1 > 0 ? g1 : 0;

                gradeExpl3.append(df1.format(g1));
            }

            // Cuts the leading " + " (three characters) from the per-part formula when there is
            // one.
            gradingComment
                    .setGradeComputation(sectionExpl.length() > 3 ? sectionExpl
                                    .substring(3) : sectionExpl.toString());
            ((MultipartCommentsOnResponse) gradingComments)
                    .addGradingComment(gradingComment);
        }

        // The total reads "formula = results", or "0" when no section was answered; both are
        // divided by the sum of the correct weights where it is not 1, as grade divides.
        if (gradeExpl2.length() > 0)
        {
            // For a total weight of 2, this reads "(f1 + f2) / 2.00 = (r1 + r2) / 2.00"; with a
            // total of 1, no brackets or divisor appear.
            double total = getTotalSectionWeight();
            String share = total != 1.0 ? ") / " + df1.format(total) : "";
            String open = share.length() > 0 ? "(" : "";
            ((MultipartCommentsOnResponse) gradingComments).setTotalGradeComputation(open + gradeExpl2
                    + share + " = " + open + gradeExpl3 + share);
        } else
        {
            ((MultipartCommentsOnResponse) gradingComments).setTotalGradeComputation("0");
        }

        // Without a feedback policy, the answer and comment policies are left as the new comments
        // object has them.
        if (fbPolicy != null)
        {
            gradingComments.setAnsPolicy(fbPolicy.getAnswerPolicy());
            gradingComments.setCmtPolicy(fbPolicy.getCommentPolicy());
        }

        try
        {
            // The question-level comment is randomized with the same version as the parts.
            gradingComments.setComment(randomizeText(comment, v));
        } catch (RandomizationException e)
        {
            gradingComments.setComment(reportRandomizationError(MessageUtils
                    .getMessage("Blanks.Feedback"), "", e));
        }

        gradingComments.setHintsHtml(getRefdHintsAsHtml(r));
        // The inherited passingScore is reset from the response, 1.0 when there is none, and the
        // overall grade is compared with it.
        this.passingScore = r == null ? 1.0 : r.getPassingScore();
        gradingComments.setCorrect(grade(r, v) >= this.passingScore);
        
        // Stored under "commentsOnResponse" before commentOnResponseInHtml includes the feedback
        // page.
        request.setAttribute("commentsOnResponse", gradingComments);
    }

    // marks the sections from numOfQuestionSections on as guided solution
    // sections and resets their grading settings
    public void normalizeGuidedSolutionSections(int numOfQuestionSections)
    {
        // Uses getNumOfSections, so isComplete must have run first. getSection maps each position
        // to id position + 1, so the ids must run from 1 with no gap, or the lookup returns null
        // and the setters throw NullPointerException.
        int count = getNumOfSections();
        for (int index = 0; index < count; index++)
        {
            DynamicSection section = getSection(index);

            // Sections from the given count on become solution sections with unlimited attempts.
            // Every section gets a passing score of 1.0 and an incorrect weight of 1.0, and the
            // counters stay as they are until isComplete runs again.
            if (index >= numOfQuestionSections)
            {
                section.setSolutionSection(true);
                section.setPassingScore(1.0);
                section.setIncorrectWeight(1.0);
                section.setAttempts(Integer.MAX_VALUE);
            } else
            {
                section.setSolutionSection(false);
                section.setPassingScore(1.0);
                section.setIncorrectWeight(1.0);
            }
        }
    }

    /**
     * Returns the number of attempts given by the policy unchanged.
     *
     * @param attemptNumberFromPolicy
     *            the number of attempts allowed by the policy
     */
    @Override
    public int getNumberOfAttempts(int attemptNumberFromPolicy)
    {
        return attemptNumberFromPolicy;
    }

    public int getNumberOfAttempts(DynamicSection section, int attemptNumberFromPolicy)
    {
        int attempts = attemptNumberFromPolicy;

        // Text-only and solution sections are not limited by their parts.
        if (section.isTextOnly() || section.isSolutionSection())
        {
            return attempts;
        }
        /**
         * The questions in this section.
         */
        List<Object> InlineQuestions = section.getQuestions();

        // Only parts that implement QuestionEngineInterface can lower the limit. For a policy of 5
        // with parts allowing 3 and 4, the result is 3.
        for (int i = 0; i < InlineQuestions.size(); i++)
        {
            Object x = InlineQuestions.get(i);
            if (x instanceof String)
            {
                // text only, nothing to do

            } else
            {
                if (x instanceof Integer)
                {
                    int k = ((Integer) x).intValue();
                    Question q = getPart(k);
                    if (q instanceof QuestionEngineInterface)
                    {
                        int qAttempts = ((QuestionEngineInterface) q).getNumberOfAttempts(attemptNumberFromPolicy);
                        if (attempts > qAttempts)
                        {
                            attempts = qAttempts;
                        }
                    }
                }
            }
        }
        // A part that allows 0 or fewer attempts still leaves the section with 1.
        return attempts >= 1 ? attempts : 1;
    }

    @Override
    public String poseInlineHtmlForQE(String id, Response prev, Version v,
            HttpServletRequest request, boolean disable, boolean correct,
            boolean showIndicators, boolean showAnswer,
            boolean renderQuestionText) throws RandomizationException
    {
        // The full question is rendered as one inline block. The display flags are ignored and
        // qIndex is -1, so no section gets the adjustment tied to qIndex.
        return poseInHtml(id, prev, v, false, -1, request);
    }

    public String showCorrectAnswer(Response r, Version v)
            throws RandomizationException
    {
        return "";
    }

    private String generateJavaScriptForAjax(String id, String text,
            HttpServletRequest request)
    {
        // Builds skipSection(_sec, _val). After a confirmation, it writes _val into the attempts
        // field of every part in the matching section, then calls verifyQues(true, useMathML).
        StringBuilder sb = new StringBuilder();
        sb.append("<script>");
        sb.append("function skipSection(_sec, _val) { ");
        sb
                .append(
                        "if (!showConfirm('")
                .append(MessageUtils.getMessage("Blanks.Skip.warning"))
                .append("')) {return;}");

        // True if any part in any section asks for MathML in this request; the one flag is used by
        // the single verifyQues call.
        boolean useMathML = false;

        // _sec is the position among all sections in id order, text-only and solution sections
        // included. Text-only sections get no branch.
        int index = 0;
        for (DynamicSection section : sections.values())
        {
            List<Object> question = section.getQuestions();
            if (section.isTextOnly())
            {
                index++;
                continue;
            }

            // _sec is matched against the same position count that createQuestionTable passes as
            // index, so the branch numbers line up with the skip buttons.
            sb.append("if( _sec == ");
            sb.append(index);
            sb.append(" ) { ");
            for (int i = 0; i < question.size(); i++)
            {
                Object x = question.get(i);
                if (x instanceof Integer)
                {
                    int k = ((Integer) x).intValue();
                    Question q = getPart(k);
                    InlineQuestion inQ = (InlineQuestion) q;
                    if (inQ instanceof MathDisplayQuestion)
                    {
                        MathDisplayQuestion mdq = (MathDisplayQuestion) inQ;
                        useMathML = (useMathML || mdq.useMathML(request));
                    }
                    String nextId = id + "." + k;
                    String attemptId = "ans." + nextId + ".attempts";
                    sb.append("document.getElementById(\"" + attemptId + "\").value=_val;");
                }
            }
            sb.append("}");
            index++;
        }
        sb.append("verifyQues(true,");
        sb.append(useMathML);
        sb.append(");");
        sb.append("}");

        sb.append("</script>");
        return sb.toString();
    }

    private void hideField(StringBuffer sb, String name, Object value)
    {
        // The name is written as given, both as the name and as the id, and only the value is
        // escaped.
        sb.append("<input type=hidden name=\"" + name + "\" " + "id=\""
                + name + "\" value=\"" + escapeAttribute(value) + "\"/>\n");
    }

    // escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(Object value)
    {
        // String.valueOf turns a null value into the text "null".
        String s = String.valueOf(value);
        // "&" is replaced first so the entities added afterwards are not escaped again. For
        // example, a"<b becomes a&quot;&lt;b.
        return s.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

}
