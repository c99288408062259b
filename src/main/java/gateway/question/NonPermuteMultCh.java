package gateway.question;

import gateway.question.random.RandomizationVariables;

/** A multiple-choice question that shows its choices in the order written (also True False). */
class NonPermuteMultCh extends MultChQuestion {
    private static final long serialVersionUID = 1L;

    NonPermuteMultCh() {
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
