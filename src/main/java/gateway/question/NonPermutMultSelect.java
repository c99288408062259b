package gateway.question;

import gateway.question.random.RandomizationVariables;

/** A multiple-selection question that shows its choices in the order written. */
class NonPermutMultSelect extends MultSelectQuestion {
    private static final long serialVersionUID = 1L;

    NonPermutMultSelect() {
        super();
    }

    /** The identity order, e.g. "0.1.2.". */
    String getLocalVersion(RandomizationVariables vars) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < choices.size(); i++) {
            sb.append(i).append('.');
        }
        return sb.toString();
    }
}
