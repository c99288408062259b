/*
 * A plain mutable holder for six numbers about one question, written through setters and read back
 * through getters; it computes nothing, so each value is whatever the caller last set, and unset
 * fields read as 0.0 or 0.
 */
package com.tallezo.velrenor.gbk.questionStatistics.beans;

/**
 * The item statistics of one question (see ItemStatisticsUtil.computeItemStats).
 */
public class ISDataBean
{
  private double average;
  private double dValue;
  private double pValue;
  private double rBiserial;
  private double pBiserial;
  /**
   * The only whole-number field here; the other five values are doubles.
   */
  private int count;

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
}
