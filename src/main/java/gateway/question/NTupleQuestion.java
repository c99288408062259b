package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import parser.MultiNTuple;
import parser.Parser;

/**
 * A question answered by an ordered tuple such as (0,1) (mode Ntuple), or by a list of tuples in
 * any order such as (0,1),(2,3) (mode Multi Ntuple).
 */
class NTupleQuestion extends AbstractFormulaQuestion {
    private static final long serialVersionUID = 1L;

    NTupleQuestion() {
        super();
    }

    String entryBoxText() {
        return MessageUtils.getMessage("NTupleQuestion.QuestionAcceptsTuples");
    }

    Parser getParser(String x, int role) {
        if (x == null) {
            throw new NumberFormatException(MessageUtils.getMessage("Parser.Error.NoSymbolsInFormula"));
        }
        String s = x.trim();
        if (!"Multi Ntuple".equals(getMode()) && !s.startsWith("(")) {
            s = "(" + s + ")";
        }
        return new MultiNTuple(s, role == FOR_CORRECT_ANSWER ? Parser.USE_PLUS_OR_MINUS_OPERATOR : Parser.DEFAULT_MODE);
    }
}
