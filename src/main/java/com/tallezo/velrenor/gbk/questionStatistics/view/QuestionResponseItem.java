package com.tallezo.velrenor.gbk.questionStatistics.view;

import java.util.List;

/**
 * The choices of a multiple-choice question with their counts; max is the highest count (to
 * scale the bars).
 */
public class QuestionResponseItem
{
  private final List<QuestionResponsePair> pairs;
  private final Integer[] counts;
  private final String description;
  private final int max;

  public QuestionResponseItem(List<QuestionResponsePair> pairs, Integer[] counts, String description, int max)
  {
    this.pairs = pairs;
    this.counts = counts;
    this.description = description;
    this.max = max;
  }

  public List<QuestionResponsePair> getPairs()
  {
    return pairs;
  }

  public Integer[] getCounts()
  {
    return counts;
  }

  public String getDescription()
  {
    return description;
  }

  public int getMax()
  {
    return max;
  }
}
