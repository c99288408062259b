/*
 * Reads a semicolon-separated set of formulas by rewriting it as a comma list for the same
 * MultiNTuple parser that comma-separated lists use.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import parser.MultiNTuple;
import parser.Parser;

/** A question answered by several formulas separated by ';', e.g. the roots 0;1, in any order. */
class MultiFormulaQuestion extends AbstractFormulaQuestion {
    private static final long serialVersionUID = 1L;

    MultiFormulaQuestion() {
        super();
    }

    String entryBoxText() {
        return MessageUtils.getMessage("MultiFormulaQuestion.QuestionAcceptsFormulas");
    }

    Parser getParser(String x, int role) {
        if (x == null) {
            throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NoSymbolsInFormula"));
        }
        // Every ';' becomes ',', so "0;1" is read as "0,1"; the answer role gets
        // USE_PLUS_OR_MINUS_OPERATOR and any other role DEFAULT_MODE.
        return new MultiNTuple(x.replace(';', ','),
                role == FOR_CORRECT_ANSWER ? Parser.USE_PLUS_OR_MINUS_OPERATOR : Parser.DEFAULT_MODE);
    }
}
