package gateway.question.grader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import parser.Parser;

/**
 * Grades a sketched graph. The answer is a formula in x; the response is the sketch as points
 * "x,y x,y ...". The grade is the share of points that lie within a tenth of the vertical axis
 * range of the graph of the answer. The setting "axes" ("xmin,xmax ymin,ymax", default
 * "-10,10 -10,10") gives the ranges.
 */
public class Sketching extends Grader {
    private static final long serialVersionUID = 1L;

    private static final int SAMPLES = 21;

    private double xmin = -10, xmax = 10, ymin = -10, ymax = 10;

    public Sketching() {
    }

    public void init(String name, String value) {
        if (name.equals("axes") && value != null) {
            double[] r = numbers(value);
            if (r.length == 4 && r[0] < r[1] && r[2] < r[3]) {
                xmin = r[0];
                xmax = r[1];
                ymin = r[2];
                ymax = r[3];
            }
        }
    }

    private static double[] numbers(String s) {
        StringTokenizer stz = new StringTokenizer(s, ", \t\n");
        List<Double> l = new ArrayList<Double>();
        while (stz.hasMoreTokens()) {
            try {
                l.add(Double.valueOf(stz.nextToken()));
            } catch (NumberFormatException e) {
                return new double[0];
            }
        }
        double[] r = new double[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    public double grade(String answer, String response) {
        double[] pts = response == null ? new double[0] : numbers(response);
        if (pts.length < 2 || pts.length % 2 != 0) {
            return 0.0;
        }
        Parser f;
        try {
            f = new Parser(answer);
        } catch (RuntimeException e) {
            return 0.0;
        }
        double tol = (ymax - ymin) / 10;
        int hits = 0;
        for (int i = 0; i < pts.length; i += 2) {
            try {
                if (Math.abs(f.eval(pts[i]) - pts[i + 1]) <= tol) {
                    hits++;
                }
            } catch (RuntimeException e) {
                // undefined there: not a hit
            }
        }
        return hits / (pts.length / 2.0);
    }

    public String generateResponseMatchingAnswer(String answer) {
        StringBuffer sb = new StringBuffer();
        Parser f = new Parser(answer);
        for (int i = 0; i < SAMPLES; i++) {
            double x = xmin + (xmax - xmin) * i / (SAMPLES - 1);
            try {
                double y = f.eval(x);
                if (!Double.isNaN(y) && !Double.isInfinite(y)) {
                    sb.append(sb.length() > 0 ? " " : "").append(x).append(',').append(y);
                }
            } catch (RuntimeException e) {
                // left out where undefined
            }
        }
        return sb.toString();
    }
}
