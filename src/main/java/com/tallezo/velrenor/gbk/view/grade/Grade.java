package com.tallezo.velrenor.gbk.view.grade;

import java.io.Serializable;

/**
 * A grade as the gradebook shows it: the points earned out of the points available.
 */
public class Grade implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int type;
  private final float score;
  private final Double total;

  public Grade(int type, float score, Double total)
  {
    this.type = type;
    this.score = score;
    this.total = total;
  }

  public int getType()
  {
    return type;
  }

  public float getScore()
  {
    return score;
  }

  public Double getTotal()
  {
    return total;
  }

  @Override
  public String toString()
  {
    return total == null ? String.valueOf(score) : score + " / " + total;
  }
}
