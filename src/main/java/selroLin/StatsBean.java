package selroLin;

import gateway.AssignmentBranch;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What a student has done in one branch of an adaptive assignment: the answers given and which
 * question groups are still available. A recycling branch makes all its groups available again
 * once each was used; a scrambled branch hands out its groups in random order.
 */
public class StatsBean {
    private final AssignmentBranch branch;
    private final boolean[] used;
    private int correct;
    private int incorrect;
    private final Random random = new Random();

    /** With available false every group counts as used until recycled. */
    public StatsBean(AssignmentBranch branch, boolean available) {
        this.branch = branch;
        this.used = new boolean[branch.size()];
        if (!available) {
            java.util.Arrays.fill(used, true);
        }
    }

    /** Counts an answer to a question of the group at pos. */
    public void addGrade(Position pos, boolean isCorrect) {
        if (pos.getGroupIndex() >= 0 && pos.getGroupIndex() < used.length) {
            used[pos.getGroupIndex()] = true;
        }
        if (isCorrect) {
            correct++;
        } else {
            incorrect++;
        }
    }

    public int getCorrect() {
        return correct;
    }

    public int getIncorrect() {
        return incorrect;
    }

    /** The number of groups not yet used. */
    public int getNumAvail() {
        int n = 0;
        for (boolean u : used) {
            if (!u) {
                n++;
            }
        }
        return n;
    }

    /**
     * The index of the next group to use: the first unused one, or a random unused one in a
     * scrambled branch. When all were used a recycling branch starts over; otherwise the last
     * group is used again.
     */
    public int getNewQuestionGroup() {
        if (getNumAvail() == 0 && branch.isRecycle()) {
            java.util.Arrays.fill(used, false);
        }
        List<Integer> free = new ArrayList<Integer>();
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                free.add(i);
            }
        }
        if (free.isEmpty()) {
            return used.length - 1;
        }
        int g = branch.isScrambled() ? free.get(random.nextInt(free.size())) : free.get(0);
        used[g] = true;
        return g;
    }
}
