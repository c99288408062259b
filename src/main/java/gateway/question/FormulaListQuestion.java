/*
 * Builds the parser for a comma-separated list of formulas and gives the entry box its hint text;
 * a null entry is refused before any parsing.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import parser.MultiNTuple;
import parser.Parser;

/** A question answered by a list of formulas separated by ',', e.g. 0,1, in any order. */
class FormulaListQuestion extends AbstractFormulaQuestion {
    private static final long serialVersionUID = 1L;

    FormulaListQuestion() {
        super();
    }

    String entryBoxText() {
        return MessageUtils.getMessage("FormulaListQuestion.QuestionAcceptsList");
    }

    Parser getParser(String x, int role) {
        if (x == null) {
            throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NoSymbolsInFormula"));
        }
        // Only text read in the FOR_CORRECT_ANSWER role gets USE_PLUS_OR_MINUS_OPERATOR; any other
        // role is parsed in DEFAULT_MODE.
        return new MultiNTuple(x, role == FOR_CORRECT_ANSWER ? Parser.USE_PLUS_OR_MINUS_OPERATOR : Parser.DEFAULT_MODE);
    }
}
