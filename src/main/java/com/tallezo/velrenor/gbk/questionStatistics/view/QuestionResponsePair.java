package com.tallezo.velrenor.gbk.questionStatistics.view;

/**
 * One choice of a question with the number of students who chose it.
 */
public class QuestionResponsePair
{
  private final Integer count;
  private final String html;

  public QuestionResponsePair(Integer count, String html)
  {
    this.count = count;
    this.html = html;
  }

  public Integer getCount()
  {
    return count;
  }

  public String getHtml()
  {
    return html;
  }
}
