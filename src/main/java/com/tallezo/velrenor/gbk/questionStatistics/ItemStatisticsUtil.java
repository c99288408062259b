package com.tallezo.velrenor.gbk.questionStatistics;

import com.tallezo.velrenor.gbk.questionStatistics.beans.ISDataBean;

import gateway.Assignment;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Item statistics of the gradebook. The rows come from GbkDAOJdbc's question statistics queries:
 * [user id, assignment id, test record id, test record score, start, question group, question
 * ref, item grade (0 to 1)] and, for the response queries, [..., searchable response, question
 * type]. They are sorted by assignment, group, ref and user, then by one of the ITEM_STATS_QUERY_ORDER
 * clauses.
 */
public class ItemStatisticsUtil
{
  /** Parts of the names of the question types whose choices are counted one by one. */
  public static final String NON_PERMUTE = "Non Permuting";
  public static final String TRUE_FALSE = "True False";

  /** Appended to "ORDER BY a.id, group, ref, u.id": which attempt of a user comes first. */
  public static final String ITEM_STATS_QUERY_ORDER_EARLIEST = ", t.start ASC ";
  public static final String ITEM_STATS_QUERY_ORDER_LATEST = ", t.start DESC ";
  public static final String ITEM_STATS_QUERY_ORDER_SCORE = ", t.score DESC, t.start DESC ";

  /** The share of the attempts, by score, in each of the upper and lower groups of the discrimination index. */
  private static final double DISCRIMINATION_GROUP = 0.27;

  private static final int USER = 0, ASSIGNMENT = 1, RECORD = 2, SCORE = 3, GROUP = 5, REF = 6, GRADE = 7, RESPONSE = 8;

  /** One question of one assignment: the assignment id, the group index and the index in the group. */
  public static class ISItemRef
  {
    private final long asgnId;
    private final int group;
    private final int ref;

    public ISItemRef(long asgnId, int group, int ref)
    {
      this.asgnId = asgnId;
      this.group = group;
      this.ref = ref;
    }

    public long getAsgnId()
    {
      return asgnId;
    }

    public int getGroup()
    {
      return group;
    }

    public int getRef()
    {
      return ref;
    }

    @Override
    public boolean equals(Object other)
    {
      if (!(other instanceof ISItemRef))
      {
        return false;
      }
      ISItemRef that = (ISItemRef) other;
      return asgnId == that.asgnId && group == that.group && ref == that.ref;
    }

    @Override
    public int hashCode()
    {
      return (int) (asgnId ^ (asgnId >>> 32)) * 961 + group * 31 + ref;
    }

    @Override
    public String toString()
    {
      return asgnId + ":" + group + ":" + ref;
    }
  }

  /** How many answers to one question were right (grade 1 or more), wrong (0 or less) and partly right. */
  public static class IRDataBean
  {
    private int correct;
    private int incorrect;
    private int partial;

    public int getCorrect()
    {
      return correct;
    }

    public int getIncorrect()
    {
      return incorrect;
    }

    public int getPartial()
    {
      return partial;
    }

    void add(double grade)
    {
      if (grade >= 1.0)
      {
        correct++;
      }
      else if (grade <= 0.0)
      {
        incorrect++;
      }
      else
      {
        partial++;
      }
    }
  }

  /**
   * Result types 1 (best), 2 (latest) and 3 (earliest) keep, for each user and assignment, only
   * the attempt that the query's order puts first; other types keep every row.
   */
  public static List<Object[]> extractRelevantData(int resultType, List<Object[]> rows)
  {
    if (rows == null)
    {
      return new ArrayList<Object[]>();
    }
    if (resultType < 1 || resultType > 3)
    {
      return rows;
    }
    Map<String, Long> chosen = new HashMap<String, Long>();
    List<Object[]> output = new ArrayList<Object[]>();
    for (Object[] row : rows)
    {
      String key = asLong(row[USER]) + ":" + asLong(row[ASSIGNMENT]);
      Long record = Long.valueOf(asLong(row[RECORD]));
      if (!chosen.containsKey(key))
      {
        chosen.put(key, record);
      }
      if (chosen.get(key).equals(record))
      {
        output.add(row);
      }
    }
    return output;
  }

  /**
   * For each question: the number of answers, the mean grade, the p-value (the share answered
   * right), the discrimination index (the share right in the upper 27% of the attempts by score
   * less that in the lower 27%), and the point-biserial and biserial correlations of the grade with
   * the attempt's score.
   */
  public static Map<ISItemRef, ISDataBean> computeItemStats(List<Object[]> rows)
  {
    Map<ISItemRef, ISDataBean> output = new LinkedHashMap<ISItemRef, ISDataBean>();
    for (Map.Entry<ISItemRef, List<Object[]>> item : byItem(rows).entrySet())
    {
      List<Object[]> answers = item.getValue();
      int n = answers.size();
      double[] grades = new double[n];
      double[] scores = new double[n];
      int right = 0;
      for (int i = 0; i < n; i++)
      {
        grades[i] = asDouble(answers.get(i)[GRADE]);
        scores[i] = asDouble(answers.get(i)[SCORE]);
        if (grades[i] >= 1.0)
        {
          right++;
        }
      }
      double p = (double) right / n;
      double pointBiserial = correlation(grades, scores);
      ISDataBean bean = new ISDataBean();
      bean.setCount(n);
      bean.setAverage(mean(grades));
      bean.setPValue(p);
      bean.setDValue(discrimination(answers));
      bean.setPBiserial(pointBiserial);
      bean.setRBiserial(biserial(pointBiserial, p));
      output.put(item.getKey(), bean);
    }
    return output;
  }

  public static Map<ISItemRef, IRDataBean> computeItemResponseStats(List<Object[]> rows)
  {
    Map<ISItemRef, IRDataBean> output = new LinkedHashMap<ISItemRef, IRDataBean>();
    for (Map.Entry<ISItemRef, List<Object[]>> item : byItem(rows).entrySet())
    {
      IRDataBean bean = new IRDataBean();
      for (Object[] row : item.getValue())
      {
        bean.add(asDouble(row[GRADE]));
      }
      output.put(item.getKey(), bean);
    }
    return output;
  }

  /**
   * For each multiple-choice or true/false question: how many chose each choice. The response is
   * the index of the chosen choice; one left blank is not counted. There are as many counts as the
   * question has choices (as the highest index chosen when the class does not know the question).
   */
  public static Map<ISItemRef, Integer[]> computeMCItemResponses(List<Object[]> rows, ClassConf cc)
  {
    Map<ISItemRef, Integer[]> output = new LinkedHashMap<ISItemRef, Integer[]>();
    for (Map.Entry<ISItemRef, List<Object[]>> item : byItem(rows).entrySet())
    {
      List<Integer> chosen = new ArrayList<Integer>();
      int size = choiceCount(cc, item.getKey());
      for (Object[] row : item.getValue())
      {
        Integer choice = choiceOf(row.length > RESPONSE ? row[RESPONSE] : null);
        if (choice != null)
        {
          chosen.add(choice);
          size = Math.max(size, choice.intValue() + 1);
        }
      }
      Integer[] counts = new Integer[size];
      Arrays.fill(counts, Integer.valueOf(0));
      for (Integer choice : chosen)
      {
        counts[choice.intValue()] = Integer.valueOf(counts[choice.intValue()].intValue() + 1);
      }
      output.put(item.getKey(), counts);
    }
    return output;
  }

  private static int choiceCount(ClassConf cc, ISItemRef ref)
  {
    if (cc == null)
    {
      return 0;
    }
    try
    {
      for (Assignment asgn : cc.getAssignments())
      {
        if (asgn.getAssignmentDTO().getId() == ref.getAsgnId())
        {
          return asgn.getQuestionGroup(ref.getGroup()).get(ref.getRef()).getQuestion().getAnswer().length;
        }
      }
    }
    catch (Exception e)
    {
      // the question cannot be read: count only what was chosen
    }
    return 0;
  }

  private static Integer choiceOf(Object response)
  {
    if (response == null)
    {
      return null;
    }
    String text = response.toString().trim();
    int comma = text.indexOf(',');
    if (comma >= 0)
    {
      text = text.substring(0, comma).trim();
    }
    if (!text.matches("[0-9]+"))
    {
      return null;
    }
    return Integer.valueOf(text);
  }

  private static Map<ISItemRef, List<Object[]>> byItem(List<Object[]> rows)
  {
    Map<ISItemRef, List<Object[]>> items = new LinkedHashMap<ISItemRef, List<Object[]>>();
    if (rows != null)
    {
      for (Object[] row : rows)
      {
        ISItemRef ref = new ISItemRef(asLong(row[ASSIGNMENT]), (int) asLong(row[GROUP]), (int) asLong(row[REF]));
        List<Object[]> answers = items.get(ref);
        if (answers == null)
        {
          answers = new ArrayList<Object[]>();
          items.put(ref, answers);
        }
        answers.add(row);
      }
    }
    return items;
  }

  private static double discrimination(List<Object[]> answers)
  {
    List<Object[]> sorted = new ArrayList<Object[]>(answers);
    Collections.sort(sorted, new Comparator<Object[]>()
    {
      public int compare(Object[] a, Object[] b)
      {
        return Double.compare(asDouble(b[SCORE]), asDouble(a[SCORE]));
      }
    });
    int groupSize = Math.max(1, (int) Math.round(sorted.size() * DISCRIMINATION_GROUP));
    if (groupSize * 2 > sorted.size())
    {
      groupSize = sorted.size() / 2;
    }
    if (groupSize == 0)
    {
      return 0.0;
    }
    int upper = 0;
    int lower = 0;
    for (int i = 0; i < groupSize; i++)
    {
      upper += asDouble(sorted.get(i)[GRADE]) >= 1.0 ? 1 : 0;
      lower += asDouble(sorted.get(sorted.size() - 1 - i)[GRADE]) >= 1.0 ? 1 : 0;
    }
    return (double) (upper - lower) / groupSize;
  }

  private static double mean(double[] values)
  {
    double sum = 0;
    for (double value : values)
    {
      sum += value;
    }
    return values.length == 0 ? 0.0 : sum / values.length;
  }

  /** Pearson's correlation; 0 when either side does not vary. */
  private static double correlation(double[] x, double[] y)
  {
    double mx = mean(x);
    double my = mean(y);
    double sxy = 0, sxx = 0, syy = 0;
    for (int i = 0; i < x.length; i++)
    {
      sxy += (x[i] - mx) * (y[i] - my);
      sxx += (x[i] - mx) * (x[i] - mx);
      syy += (y[i] - my) * (y[i] - my);
    }
    if (sxx == 0 || syy == 0)
    {
      return 0.0;
    }
    return sxy / Math.sqrt(sxx * syy);
  }

  /** The biserial correlation from the point-biserial one: r_pb * sqrt(p q) / (the normal density at the p quantile). */
  private static double biserial(double pointBiserial, double p)
  {
    if (p <= 0.0 || p >= 1.0)
    {
      return 0.0;
    }
    double z = inverseNormal(p);
    double ordinate = Math.exp(-z * z / 2) / Math.sqrt(2 * Math.PI);
    return pointBiserial * Math.sqrt(p * (1 - p)) / ordinate;
  }

  /** The standard normal quantile (Acklam's rational approximation, relative error about 1e-9). */
  private static double inverseNormal(double p)
  {
    double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
    double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01 };
    double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
    double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00 };
    double low = 0.02425;
    if (p < low)
    {
      double q = Math.sqrt(-2 * Math.log(p));
      return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
    }
    if (p > 1 - low)
    {
      double q = Math.sqrt(-2 * Math.log(1 - p));
      return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
    }
    double q = p - 0.5;
    double r = q * q;
    return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
  }

  private static long asLong(Object value)
  {
    return value == null ? 0L : ((Number) value).longValue();
  }

  private static double asDouble(Object value)
  {
    return value == null ? 0.0 : ((Number) value).doubleValue();
  }
}
