/*
 * Supplies a formula parser whose equality goes through equalsModC instead of Parser's own equals,
 * so grading compares an answer and a response up to an added constant.
 */
package gateway.question;

import com.tallezo.velrenor.application.MessageUtils;

import parser.Parser;

/** A formula question whose answer counts as correct up to an added constant (an antiderivative). */
class FormulaModCQuestion extends AbstractFormulaQuestion {
    private static final long serialVersionUID = 1L;

    FormulaModCQuestion() {
        super();
    }

    String entryBoxText() {
        return MessageUtils.getMessage("FormulaQuestion.QuestionAcceptsNumbersAndFormulas");
    }

    Parser getParser(String x, int role) {
        return new Parser(x, role == FOR_CORRECT_ANSWER ? Parser.USE_PLUS_OR_MINUS_OPERATOR : Parser.DEFAULT_MODE) {
            private static final long serialVersionUID = 1L;

            // Any object that is not a Parser, null included, is unequal without calling
            // equalsModC.
            public boolean equals(Object y) {
                return y instanceof Parser && equalsModC((Parser) y);
            }
        };
    }
}
