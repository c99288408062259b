package gateway.question;

/** A number answer without units, graded with the tolerance of a dimensioned number. */
class PlainNumberQuestion extends DimensionedNumberQuestion {
    private static final long serialVersionUID = 1L;

    PlainNumberQuestion() {
        super(false);
    }
}
