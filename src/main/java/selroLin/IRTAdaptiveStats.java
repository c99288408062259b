/*
 * Describes an item-response adaptive test as text for a Maple call. buildParameters puts every
 * question of every branch and group into the available map, removes those on the answer sheet,
 * and writes the rest as parameter and position lists, plus the seen scores and parameters. The
 * static strings define the procedures, and a statement that picks the available position with the
 * most information.
 */
package selroLin;

import gateway.AdaptiveAssignment;
import gateway.AnswerSheet;
import gateway.AssignmentBranch;
import gateway.QuestionGroup;
import gateway.QuestionRef;
import gateway.response.Response;

import java.util.HashMap;
import java.util.Map;

public class IRTAdaptiveStats extends AdaptiveStats {

    /**
     * P is the three-parameter logistic curve of getPercentage, with params[1] as a, params[2] as
     * b and params[3] as c; Info matches getFisherInfo.
     */
    public static final String P = "P:=(params,theta)->params[3]+(1-params[3])/(1+exp(-params[1]*(theta-params[2]))):";
    public static final String FISHER_INFO_PROC = "Info:=(params,theta)->params[1]^2*(P(params,theta)-params[3])^2*(1-P(params,theta))/((1-params[3])^2*P(params,theta)):";
    /**
     * Unlike getNewTheta, this takes a single Newton step rather than repeating until the change
     * falls below a tolerance.
     */
    public static final String NEW_THETA_PROC = "newTheta:=proc(responses, responseParams, theta) theta+add(responseParams[i][1]*(responses[i]-P(responseParams[i],theta)),i=1..nops(responses))/add(responseParams[i][1]^2*P(responseParams[i],theta)*(1-P(responseParams[i],theta)),i=1..nops(responses));end:";
    public static final String STD_ERROR_PROC = "SE:=(responseParams, theta)->1/sqrt(add(responseParams[i][1]^2*P(responseParams[i],theta)*(1-P(responseParams[i],theta)),i=1..nops(responses))):";

    public static final String FISHER_LIST = "fisherList:=map(Info,parameters,theta):";
    public static final String NEW_THETA = "newTheta:=newTheta(responses, responseParams, theta):";
    public static final String SE = "se:=SE(responseParams, theta):";

    /**
     * Relies on parameters and positions being written in the same order, so idx found in
     * fisherList indexes the matching position.
     */
    public static final String NEW_POSITION = "member(max(fisherList), fisherList, 'idx'):pos:=positions[idx]:";

    public static final String RESULT = "[newTheta, se, pos];";

    /**
     * Picks a sign with even odds, then scales Math.random(), so the result lies above -range and
     * below range; with range 2 it may give -1.4 or 0.7.
     */
    public static Double getRandom(int range) {
        Double r = (Math.random() > .5) ? -1.0 : 1.0;
        return Math.random() * range * r;
    }

    private int size;

    /**
     * Available questions (key) and parameters for those questions (value)
     */
    Map<Position, IRTParameters> available = new HashMap<Position, IRTParameters>();

    StringBuilder seenScores = new StringBuilder();
    StringBuilder seenParams = new StringBuilder();

    StringBuilder availParams = new StringBuilder();
    StringBuilder availPositions = new StringBuilder();

    /**
     * Hides the currentPosition of AdaptiveStats, so code in this class reads this field, not the
     * one set by updatePosition.
     */
    Position currentPosition = null;

    /**
     * Constructor for an IRTAdaptiveStats object
     *
     * @param sheet   - The student's answer sheet data
     * @param refresh - If true, the last question seen will not be taken into
     *                account in calculations
     */
    public IRTAdaptiveStats(AnswerSheet sheet, boolean refresh) {
        super(sheet, refresh);
        this.sheet = sheet;
        this.assignment = (AdaptiveAssignment) sheet.getAssignment();
        this.size = sheet.getSize();
        reset();
        build();
    }

    @Override
    protected int getNumQuestions() {
        // The progress chart pads its columns up to this fixed count.
        return 10;
    }

    /**
     * Clears the available questions
     */
    void reset() {
        available.clear();
    }

    /**
     * nextPosition therefore stays null, so getNextQuestion returns null and buildRow marks branch
     * 0 as current.
     */
    @Override
    public void generateNextQuestion() {
        // Do nothing in this case, as the next will always be dynamic in its
        // calculations
    }

    void buildParameters() {
        synchronized (available) {
            availParams = new StringBuilder("parameters:=[");
            availPositions = new StringBuilder("positions:=[");
            seenScores = new StringBuilder("responses:=[");
            seenParams = new StringBuilder("responseParams:=[");

            // 1. Build parameters list
            int branchIndex = 0;
            // Runs across branches and groups, numbering every question once in assignment order;
            // with two groups of three, the second group starts at 3.
            int asgnIndex = 0;
            for (AssignmentBranch branch : assignment.getBranches()) {
                int groupIndex = 0;
                for (QuestionGroup group : branch.getGroups()) {
                    int quIndex = 0;
                    for (QuestionRef ref : group.getQuestions()) {
                        Position pos = new Position(branchIndex, groupIndex, quIndex, asgnIndex);
                        IRTParameters params = new IRTParameters(ref.getQuestion().getDifficulty());
                        available.put(pos, params);
                        availParams.append(params).append(",");
                        availPositions.append(pos).append(",");
                        quIndex++;
                        asgnIndex++;
                    }
                    groupIndex++;
                }
                branchIndex++;
            }

            // 2. Build stats
            for (int i = 0; i < size; i++) {
                Double grade = sheet.getGrade(i);
                Response resp = sheet.getResponse(i);
                Double passingScore = (resp == null) ? 1.0 : resp.getPassingScore();
                Position pos = new Position(sheet, i);
                // Drops the entry whose Position equals the one built from the sheet, leaving only
                // unanswered questions in available.
                available.remove(pos);
                IRTParameters params = new IRTParameters(sheet.getQuestion(i).getDifficulty());

                // A missing response uses a passing score of 1.0; a grade of 0.8 against a passing
                // score of 0.5 writes 1.
                seenScores.append((grade >= passingScore) ? "1," : "0,");
                seenParams.append(params).append(",");
            }

            // Discards the lists from step 1 and rebuilds them from what remains, in one pass over
            // the map so both lists share one order.
            availParams = new StringBuilder("parameters:=[");
            availPositions = new StringBuilder("positions:=[");
            for (Map.Entry<Position, IRTParameters> entry : available.entrySet()) {
                Position pos = entry.getKey();
                IRTParameters param = entry.getValue();
                availParams.append(param).append(",");
                availPositions.append(pos).append(",");
            }

            // remove the trailing comma
            if (!available.isEmpty()) {
                // Guarded because an empty map leaves only the opening bracket, which must stay.
                availParams.deleteCharAt(availParams.length() - 1);
                availPositions.deleteCharAt(availPositions.length() - 1);
            }

            availParams.append("]:");
            availPositions.append("]:");

            // With two seen questions, passed then failed, seenScores ends as responses:=[1,0]:.
            if (size > 0) {
                seenScores.deleteCharAt(seenScores.length() - 1);
                seenParams.deleteCharAt(seenParams.length() - 1);
            }
            seenScores.append("]:");
            seenParams.append("]:");
        }
    }

    @Override
    void build() {
        buildParameters();
    }

    Position getNextPosition(Double theta) {
        Double value = 0.0;
        Position nextPosition = null;

        return nextPosition;
    }
}
