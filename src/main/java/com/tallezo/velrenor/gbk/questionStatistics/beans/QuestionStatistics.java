package com.tallezo.velrenor.gbk.questionStatistics.beans;

import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.ISItemRef;
import com.tallezo.velrenor.gbk.questionStatistics.view.QuestionResponseItem;

/**
 * One question of the item statistics page (and of the REST question statistics): its description,
 * topic and question numbers, statistics and answer counts.
 */
public class QuestionStatistics
{
  private String description;
  private long i;
  private long j;
  private QuestionResponseItem irItem;
  private boolean essay;
  private ISItemRef itemRef;
  private double average;
  private double dValue;
  private double pValue;
  private double rBiserial;
  private double pBiserial;
  private int count;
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

  public double getAverage()
  {
    return average;
  }

  public void setAverage(double average)
  {
    this.average = average;
  }

  public double getDValue()
  {
    return dValue;
  }

  public void setDValue(double dValue)
  {
    this.dValue = dValue;
  }

  public double getPValue()
  {
    return pValue;
  }

  public void setPValue(double pValue)
  {
    this.pValue = pValue;
  }

  public double getRBiserial()
  {
    return rBiserial;
  }

  public void setRBiserial(double rBiserial)
  {
    this.rBiserial = rBiserial;
  }

  public double getPBiserial()
  {
    return pBiserial;
  }

  public void setPBiserial(double pBiserial)
  {
    this.pBiserial = pBiserial;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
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
