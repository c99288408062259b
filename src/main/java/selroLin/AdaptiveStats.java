package selroLin;

import gateway.AdaptiveAssignment;
import gateway.AnswerSheet;
import gateway.AssignmentBranch;
import gateway.question.Question;
import gateway.response.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for adaptive test statistics. It replays an answer sheet into counters, per-branch
 * StatsBeans and IRT response lists, and subclasses decide which question comes next.
 */
public abstract class AdaptiveStats {

    public static final int UNSET = -1;             // indicates unassigned integer values

    public static final int NO_CHANGE = 0;          // action type indicating no change in difficulty is required
    public static final int INCREASE_DIFFICULTY = 1; // action type indicating an increase in dificulty is required
    public static final int DECREASE_DIFFICULTY = 2; // action type indicating a decrease in dificulty is required
    public static final int GRADE = 3;              // action type indicating that the test is complete, and should be graded
    AdaptiveAssignment assignment;
    AnswerSheet sheet;

    int questionsSeen;
    int questionsCorrect;
    int questionsIncorrect;
    int plusMinus = 0;
    int streak = 0;
    int nonconsecutiveCorrect;
    int nonconsecutiveIncorrect;
    /**
     * Running sums over counted answers. A grade of 0.5 in a branch of weight 2 adds 1.0 to
     * totalScore and 2.0 to totalWeight.
     */
    Double totalScore = 0.0;
    Double totalWeight = 0.0;
    boolean lastCorrect = false;

    List<Integer> responses = new ArrayList<Integer>();
    List<IRTParameters> responseParams = new ArrayList<IRTParameters>();
    List<StatsBean> branchStats = new ArrayList<StatsBean>();

    Position lastPosition = null;  // The position of the last question which was seen
    Position currentPosition = null; // The position of the current question
    Position nextPosition = null; // The position of the next question, if available
    double theta = 0;               // The estimated 'location' of the student
    double stdError = 0;            // The standard error, in theta
    boolean refresh = false;


    /* *
     * Constructor for an AdaptiveStats object
     * @param sheet - The answersheet being graded or populated
     * @param refresh - Indicates whether the last item should be ignored
     */
    public AdaptiveStats(AnswerSheet sheet, boolean refresh) {
        super();
        this.sheet = sheet;
        // Throws ClassCastException unless the sheet's assignment is an AdaptiveAssignment.
        this.assignment = (AdaptiveAssignment) sheet.getAssignment();
        this.refresh = refresh;
        // Totals must be zeroed before build() adds to them.
        resetTotals();
        // build() can be overridden. An override runs here, before the subclass's field
        // initializers and constructor body.
        build();
    }

    /* *
     * Sets the refresh value, which controls whether the last question should be ignored in the statistics, treating it as though it has not been taken
     */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Resets all totals and current stats
     */
    void resetTotals() {
        // Leaves lastCorrect, responses, responseParams and branchStats alone. Calling build()
        // again after this appends to those lists a second time.
        questionsCorrect = 0;
        questionsIncorrect = 0;
        questionsSeen = 0;
        currentPosition = null;
        lastPosition = null;
        plusMinus = 0;
        totalScore = 0.0;
        totalWeight = 0.0;
        resetCurrent();
    }

    /**
     * Resets current state ( streaks & nonconsecutive stats )
     */
    void resetCurrent() {
        // Streak and nonconsecutive counts cover only answers since the last difficulty change.
        streak = 0;
        // nonconsecutive correct/incorrect are set to current as well
        nonconsecutiveCorrect = 0;
        nonconsecutiveIncorrect = 0;
    }

    /**
     * Sets all values to their 'correct' values from an iteration over every question taken in the test so far
     */
    void build() {

        int pos;

        // One StatsBean per branch, in branch order, so a position's branch index selects its
        // bean.
        for (int i = 0; i < assignment.getBranches().size(); i++) {
            AssignmentBranch branch = assignment.getBranch(i);
            branchStats.add(new StatsBean(branch, true));
        }

        for (pos = 0; pos < sheet.getSize(); pos++) {
            // With refresh on, the final sheet entry is skipped as if it had not been answered.
            if (refresh && (pos == sheet.getSize() - 1)) {
                continue;
            }

            Position position = new Position(sheet, pos);
            // Must run before the grading below, which reads currentPosition for this entry.
            updatePosition(position);

            Response resp = sheet.getResponse(pos);
            Double grade = sheet.getGrade(pos);
            double branchWeight = assignment.getBranch(position.getBranchIndex()).getWeight();
            // Unboxing a null grade throws NullPointerException, so every counted entry needs a
            // grade.
            totalScore += grade * branchWeight;
            totalWeight += branchWeight;
            // Without a response the pass mark is 1.0, so only a full grade counts as correct.
            Double passingScore = (resp == null) ? 1.0 : resp.getPassingScore();
            int lastAction = sheet.getAction(pos);

            // A difficulty change stored with this entry clears the counters before this answer is
            // counted, so the answer starts the new level's run.
            if ((lastAction == INCREASE_DIFFICULTY) || (lastAction == DECREASE_DIFFICULTY)) {
                resetCurrent();
            }

            lastCorrect = grade >= passingScore;
            questionsSeen++;

            if (lastCorrect) {
                questionsCorrect++;
                nonconsecutiveCorrect++;
                plusMinus++;
                // Positive streak is a run of correct answers and negative a run of incorrect
                // ones. A sign change restarts at 1 or -1, so +3 followed by a wrong answer gives
                // -1.
                streak = (streak < 0) ? 1 : streak + 1;
            } else {
                questionsIncorrect++;
                nonconsecutiveIncorrect++;
                plusMinus--;
                streak = (streak > 0) ? -1 : streak - 1;
            }
            StatsBean branchBean = branchStats.get(currentPosition.getBranchIndex());
            branchBean.addGrade(currentPosition, lastCorrect);

            Question qu = sheet.getQuestion(pos);
            // Only the question's difficulty is passed to the IRT parameters.
            responseParams.add(new IRTParameters(qu.getDifficulty()));
            // responses and responseParams grow together and stay index-aligned.
            responses.add(lastCorrect ? 1 : 0);
        }

    }

    ///////////////////
    // //
    // // Calculate theta
    // //
    ///////////////////

    private static Double getPercentage(IRTParameters params, Double theta) {
        // Three-parameter logistic: c + (1 - c) / (1 + exp(-a(theta - b))), with a, b, c from
        // getAi, getBi, getCi. At theta = b with c = 0 this gives 0.5.
        Double numer = 1.0 - params.getCi();
        Double denom = 1.0 + Math.exp(-params.getAi() * (theta - params.getBi()));
        return params.getCi() + (numer / denom);
    }

    /**
     * Item information a^2(p - c)^2 q / ((1 - c)^2 p). With c = 0 and p = 0.5 it is a^2 * 0.25. The
     * denominator is zero when c = 1.
     */
    protected Double getFisherInfo(IRTParameters params, Double theta) {
        Double p = getPercentage(params, theta);
        Double q = 1 - p;
        Double numer = (params.getAi() * params.getAi() * (p - params.getCi()) * (p - params.getCi()) * q);
        Double denom = ((1 - params.getCi()) * (1 - params.getCi()) * p);
        return numer / denom;
    }

    /**
     * Calculate the new theta value based on grading results
     * @param responses
     * @param responseParams
     * @param theta
     * @return
     */
    public static Double getNewTheta(List<Integer> responses, List<IRTParameters> responseParams, double theta) {
        // Newton-style step: adj = sum a(u - P) / sum a^2 P Q, repeated from theta + adj until
        // |adj| <= 0.009. For one correct item with a = 1, b = 0, c = 0 at theta 0: P = 0.5, n =
        // 0.5, d = 0.25, so adj = 2.0.
        double numer = 0;
        double denom = 0;
        double newTheta = 0;
        for (int i = 0; i < responses.size(); i++) {
            int grade = responses.get(i);
            IRTParameters params = responseParams.get(i);
            double P = getPercentage(params, theta);
            double Q = 1 - P;
            double n = params.getAi() * (grade - P);
            double d = params.getAi() * params.getAi() * P * Q;

            System.out.println(String.format("%f %f %f %f", P, Q, n, d));
            numer += n;
            denom += d;
        }
        // With no responses, or no information, adj is 0 and theta is returned unchanged.
        double adj = (denom == 0) ? 0 : numer / denom;
        System.out.println(String.format("%f %f %f %f %f", numer, denom, theta, adj, theta + adj));
        if (Math.abs(adj) > 0.009) {
            return getNewTheta(responses, responseParams, theta + adj);
        }
        return theta + adj;
    }

    /**
     * The standard error of theta: one over the square root of the sum of a^2 P Q over all items
     * at theta.
     */
    public static Double getStdError(List<IRTParameters> responseParams, double theta) {
        double total = 0;
        for (int i = 0; i < responseParams.size(); i++) {
            IRTParameters params = responseParams.get(i);
            double P = getPercentage(params, theta);
            double Q = 1 - P;
            total = total + params.getAi() * params.getAi() * P * Q;
        }
        return 1 / Math.sqrt(total);
    }

    public List<StatsBean> getBranchStats() {
        return branchStats;
    }

    /**
     * Update positional information for the current test. The previous 'current' position is saved as 'last', pos is set as the new current position.
     */
    void updatePosition(Position pos) {
        lastPosition = currentPosition;
        currentPosition = pos;
    }

    /**
     * Abstract method to generate a 'next' question in a test.  Once generated, the next question will be contained in nextPosition
     */
    protected abstract void generateNextQuestion();

    /* *
     * @return The position of the next question, (generated if unavailable)
     */
    public Position getNextQuestion() {
        // null means both "not generated yet" and "no next question", so once a test is over every
        // call runs generateNextQuestion again.
        if (nextPosition == null) {
            generateNextQuestion();
        }
        return nextPosition;
    }

    /* *
     * Returns a string which is the pre-formated table used to display information about the current test
     */
    public String getChart() {

        StringBuilder chart = new StringBuilder();

        // Header row: one cell per sheet entry. An active test adds a cell for the next question
        // and blank cells up to getNumQuestions.
        chart.append("<TABLE class=\"adaptiveProgressTable\" align=center>");
        chart.append("<TR>");

        int pos;
        for (pos = 0; pos < sheet.getSize(); pos++) {
            chart.append("<TH class=\"\">");
            chart.append(pos + 1);
            chart.append("</TH>");
        }

        if (sheet.isActive()) {
            chart.append("<TH class=\"\">").append(sheet.getSize() + 1).append("</TH>");
            // With 3 entries and 10 questions this adds 6 headers, numbered 5 to 10. A value of
            // zero or less adds none.
            int add = getNumQuestions() - sheet.getSize() - 1;
            for (int i = 0; i < add; i++) {
                chart.append("<TH  class=\"\">").append(pos + 2 + i).append("</TH>");
            }
        }

        chart.append("</TR>\r\n");

        // Rows run from the last branch down to the first, so the highest branch index is drawn at
        // the top. buildRow gets a 1-based index.
        for (int i = assignment.getBranches().size(); i > 0; i--) {
            buildRow(i, assignment.getBranch(i - 1), chart);
            chart.append("\r\n");
        }

        chart.append("</TABLE>");

        return chart.toString();
    }

    /**
     * Builds a string which is used to draw a table with all questions in the test, for point of completion displays for the test
     * @param branchIndex - The position of the current 'branch' in the assignment being described
     * @param branch - The branch for which a row is being generated
     * @param sb - The string builder to which the row should be built
     */
    private void buildRow(int branchIndex, AssignmentBranch branch, StringBuilder sb) {

        sb.append("<TR>");
        for (int pos = 0; pos < sheet.getSize(); pos++) {
            if (refresh && (pos == sheet.getSize() - 1)) {
                sb.append("<TD class=\"adaptiveProgressTD\">&nbsp;</TD>");
                continue;
            }

            Position position = new Position(sheet, pos);

            Response resp = sheet.getResponse(pos);
            Double grade = sheet.getGrade(pos);
            Double passingScore = (resp == null) ? 1.0 : resp.getPassingScore();

            boolean correct = grade >= passingScore;

            sb.append("<TD class=\"adaptiveProgressTD");
            // branchIndex is 1-based here, while positions carry 0-based indices.
            if ((branchIndex - 1) == position.getBranchIndex()) {
                if (correct) {
                    sb.append(" correct\">");
                } else {
                    sb.append(" incorrect\">");
                }
            } else {
                sb.append("\">");
                sb.append("&nbsp;");
            }
            sb.append("</TD>");
        }

        if (sheet.isActive()) {
            sb.append("<TD class=\"adaptiveProgressTD");
            // May generate the next question as a side effect. A null result highlights branch 0.
            Position next = getNextQuestion();
            int currBranch = (next == null) ? 0 : next.getBranchIndex();
            if ((branchIndex - 1) == currBranch) {
                sb.append(" current");
            }
            sb.append("\">&nbsp;</TD>");

            int add = getNumQuestions() - sheet.getSize() - 1;
            for (int i = 0; i < add; i++) {
                sb.append("<TD class=\"adaptiveProgressTD\">&nbsp;</TD>");
            }
        }
        sb.append("</TR>");
    }

    /* *
     * Returns the max number of questions the test can display (ONLY for creating tables for graphing display)
     */
    abstract int getNumQuestions();

    ///////////////////
    // //
    // //// Getters/Setters
    // //
    ///////////////////

    public int getQuestionsSeen() {
        return questionsSeen;
    }

    public void setQuestionsSeen(int questionsSeen) {
        this.questionsSeen = questionsSeen;
    }

    public int getQuestionsCorrect() {
        return questionsCorrect;
    }

    public void setQuestionsCorrect(int questionsCorrect) {
        this.questionsCorrect = questionsCorrect;
    }

    public int getQuestionsIncorrect() {
        return questionsIncorrect;
    }

    public void setQuestionsIncorrect(int questionsIncorrect) {
        this.questionsIncorrect = questionsIncorrect;
    }

    public int getPlusMinus() {
        return plusMinus;
    }

    public void setPlusMinus(int plusMinus) {
        this.plusMinus = plusMinus;
    }

    public int getStreak() {
        return streak;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    public int getNonconsecutiveCorrect() {
        return nonconsecutiveCorrect;
    }

    public void setNonconsecutiveCorrect(int nonconsecutiveCorrect) {
        this.nonconsecutiveCorrect = nonconsecutiveCorrect;
    }

    public int getNonconsecutiveIncorrect() {
        return nonconsecutiveIncorrect;
    }

    public void setNonconsecutiveIncorrect(int nonconsecutiveIncorrect) {
        this.nonconsecutiveIncorrect = nonconsecutiveIncorrect;
    }

    public Double getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(Double totalScore) {
        this.totalScore = totalScore;
    }


    public Double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(Double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public boolean isLastCorrect() {
        return lastCorrect;
    }

    public void setLastCorrect(boolean lastCorrect) {
        this.lastCorrect = lastCorrect;
    }

    public Position getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(Position lastPosition) {
        this.lastPosition = lastPosition;
    }

    public Position getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(Position currentPosition) {
        this.currentPosition = currentPosition;
    }

}
