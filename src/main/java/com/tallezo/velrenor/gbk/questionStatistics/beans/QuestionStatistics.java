/*
 * Adds to the inherited statistics the values that one row of the page needs: text, the fields i
 * and j, a choice breakdown, an essay flag, a reference and three answer tallies. It is a bean
 * with no checks, so no code here ties the correct, incorrect and partial tallies to the inherited
 * count.
 */
package com.tallezo.velrenor.gbk.questionStatistics.beans;

import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.ISItemRef;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionResponseItem;

/**
 * One question of the item statistics page (and of the REST question statistics): its description,
 * topic and question numbers, statistics and answer counts.
 */
public class QuestionStatistics extends ISDataBean
{
  private String description;
  private long i;
  private long j;
  /**
   * The choice breakdown, built from QuestionResponsePair entries with a precomputed max; like
   * every reference field here it stays null until set.
   */
  private QuestionResponseItem irItem;
  private boolean essay;
  private ISItemRef itemRef;
  /**
   * Three separate tallies, each starting at 0 and changed only through its own setter.
   */
  private int correct;
  private int incorrect;
  private int partial;

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public long getI()
  {
    return i;
  }

  public void setI(long i)
  {
    this.i = i;
  }

  public long getJ()
  {
    return j;
  }

  public void setJ(long j)
  {
    this.j = j;
  }

  public QuestionResponseItem getIrItem()
  {
    return irItem;
  }

  public void setIrItem(QuestionResponseItem irItem)
  {
    this.irItem = irItem;
  }

  public boolean isEssay()
  {
    return essay;
  }

  public void setEssay(boolean essay)
  {
    this.essay = essay;
  }

  public ISItemRef getItemRef()
  {
    return itemRef;
  }

  public void setItemRef(ISItemRef itemRef)
  {
    this.itemRef = itemRef;
  }

  public int getCorrect()
  {
    return correct;
  }

  public void setCorrect(int correct)
  {
    this.correct = correct;
  }

  public int getIncorrect()
  {
    return incorrect;
  }

  public void setIncorrect(int incorrect)
  {
    this.incorrect = incorrect;
  }

  public int getPartial()
  {
    return partial;
  }

  public void setPartial(int partial)
  {
    this.partial = partial;
  }
}
