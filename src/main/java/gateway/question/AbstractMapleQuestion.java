/*
 * Holds the authored parts of a question graded through MapleCall: the question text, a grading
 * statement, an optional answer statement and a library name. These are read from a Ques element
 * or from field/value pairs and written back the same way. When no grading statement is given, a
 * default is built with $ANSWER and $RESPONSE placeholders. Before execution a statement is
 * randomized with a Version's variables and, if a library name is set, extended with a lib
 * argument and reparsed.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.server.router.MapleCall;
import com.tallezo.server.router.MapleSyntaxException;

import gateway.question.random.RandomizationException;
import gateway.question.random.RandomizationVariables;
import gateway.question.random.Randomizer;
import gateway.question.xml.question.Ques;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMapleQuestion extends MathDisplayQuestion {

    private static final Log logger = LogFactory.getLog(AbstractMapleQuestion.class);

    public final static String MAPLE_HEADER = "e := exp(1) : protect('e') : ";
    /**
     * These names appear as $-prefixed placeholders in the default grading statement.
     */
    public final static String MAPLE_RESPONSE_NAME = "RESPONSE";
    public final static String MAPLE_ANSWER_NAME = "ANSWER";

    protected String question;
    protected String gradingStatement;
    protected String maple_answer;
    protected String libname;
    
    public void readElementsFrom( Ques ques ) throws InitException {
        super.readElementsFrom(ques);
        question =      trimEmptifyNull(ques.text);
        if ( trimNullifyEmpty(ques.maple) != null ) {
            gradingStatement = ques.maple.trim();
        } else {  // set a default
            // The default reads evalb(($ANSWER)-($RESPONSE)=0); in full.
            gradingStatement = "evalb(($"+MAPLE_ANSWER_NAME+")-($"+MAPLE_RESPONSE_NAME+")=0);";
        }
        maple_answer =  trimNullifyEmpty(ques.mapleAnswer);
        libname =       trimNullifyEmpty(ques.libname);
    }


    /**
     * Unlike readElementsFrom, the "maple" value is stored untrimmed and gets no default. An empty
     * maple_answer becomes null, and libname is trimmed.
     */
    public void init( String[] fields, String value ) throws InitException {
        if ( fields[0].equals("question") ) {
            question = value;
        } else if ( fields[0].equals("maple") ) {
            gradingStatement = value;
        } else if ( fields[0].equals("maple_answer") ) {
            maple_answer = (value.length() == 0) ? null : value;
        } else if ( fields[0].equals("libname") ) {
            libname = value.trim();
        } else {
            super.init( fields, value );
        }
    }


    protected boolean isComplete() {
        resetIncompleteMsg();
        if ( question == null ) {
            if ( isBlank() )
                question = MessageUtils.getMessage("MapleQuestion.Unset");
            else {
                incompleteMsg.append(MessageUtils.getMessage("MapleQuestion.QuestionFieldUnset")).append("<BR>");
            }
        }
        // The superclass's return value is not used; completeness depends only on whether
        // anything, including superclass messages, was appended to incompleteMsg.
        super.isComplete();
        boolean complete = ( incompleteMsg.length() == 0 );
        return setQuestionOK(complete);
    }


    public void writeElementsTo( Ques ques ) {
        super.writeElementsTo(ques);
        ques.text =         trimEmptifyNull(question);
        ques.maple =        gradingStatement;
        ques.mapleAnswer =  trimNullifyEmpty(maple_answer);
        ques.libname =      trimNullifyEmpty(libname);
    }


    void writeFieldsTo( Hashtable t ) {
        t.put("question", question);
        // Optional fields that are null are left out of the table.
        if ( gradingStatement != null ) {
            t.put("maple", gradingStatement);
        }
        if ( maple_answer != null ) {
            t.put("maple_answer", maple_answer);
        }
        if ( libname != null ) {
            t.put("libname", libname);
        }
        super.writeFieldsTo(t);
    }


    protected String prepareMapleStatement( String expression, Version v ) throws RandomizationException, MapleStatementParser.InvalidMapleStatement {
        RandomizationVariables vars = v.getRandomization();
        String maple = Randomizer.randomize(expression, vars, 2);
        // For example, "f(x);" with libname "mylib" becomes "f(x),lib=mylib", and that text is
        // then rewritten by MapleStatementParser.
        if ( libname != null && libname.length() > 0 ) {
            // drop the trailing semicolon and pass the library as an extra argument
            maple = (maple.endsWith(";")) ? maple.substring(0,maple.length()-1) : maple;
            maple = maple + ",lib=" + libname;
            maple = (new MapleStatementParser()).parseStatement(new String[]{maple});
        }
        if (logger.isDebugEnabled()) {
            logger.debug(maple);
        }
        return maple;
    }


    protected String evaluateMaple( String maple, Version v ) throws RandomizationException, MapleSyntaxException, MapleStatementParser.InvalidMapleStatement, IOException {

        // Randomization and library handling happen first, then a new MapleCall executes the
        // prepared text and its result is returned as is.
        String expression = prepareMapleStatement(maple, v);

        MapleCall mc = new MapleCall();
        return mc.execute(expression);
    }

}
