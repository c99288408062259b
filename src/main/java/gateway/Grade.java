package gateway;

import com.tallezo.velrenor.application.MessageUtils;

import java.util.Properties;

/**
 * The grade of a test: the weighted score against the points available, and how many questions
 * still wait for a grade (e.g. essays to be graded by hand).
 */
public class Grade {

    private final int ungraded;
    private final double score;
    private final double total;

    public Grade(int ungraded, double score, double total) {
        this.ungraded = ungraded;
        this.score = score;
        this.total = total;
    }

    /** The grade of an answer sheet from its questions' grades and weightings. */
    public static Grade getGrade(AnswerSheet sheet) {
        int ungraded = 0;
        for (int k = 0; k < sheet.getSize(); k++)
            if (sheet.getAnswerSheetItemDTO(k).getGrade() == null)
                ungraded++;
        return new Grade(ungraded, sheet.getTotalScore(), sheet.getTotalAvailable());
    }

    /** The grade kept with a test record (see writeTo); none kept gives 0 of 0. */
    public static Grade getGrade(Properties p) {
        if (p == null)
            return new Grade(0, 0, 0);
        return new Grade(Integer.parseInt(p.getProperty("ungraded", "0")), Double.parseDouble(p.getProperty("score", "0")),
                Double.parseDouble(p.getProperty("total", "0")));
    }

    public void writeTo(Properties p) {
        p.setProperty("ungraded", String.valueOf(ungraded));
        p.setProperty("score", String.valueOf(score));
        p.setProperty("total", String.valueOf(total));
    }

    public double score() {
        return score;
    }

    public double getTotal() {
        return total;
    }

    /** The result as HTML, e.g. "Your grade: 7.5 out of 10 (75%)". */
    public String report() {
        long percent = total > 0 ? Math.round(100 * score / total) : 0;
        StringBuilder sb = new StringBuilder("<p>");
        sb.append(MessageUtils.getMessage("Grade.Report", new Object[] {format(score), format(total), percent}));
        if (ungraded > 0)
            sb.append("<br>").append(MessageUtils.getMessage("Grade.Report.Ungraded", new Object[] {ungraded}));
        return sb.append("</p>").toString();
    }

    private static String format(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    @Override
    public String toString() {
        return format(score) + "/" + format(total);
    }
}
