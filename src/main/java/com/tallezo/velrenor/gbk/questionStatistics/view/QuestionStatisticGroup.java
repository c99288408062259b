/*
 * A mutable group bean: the caller sets description and position, and addItem collects questions
 * in the order it is called.
 */
package com.tallezo.velrenor.gbk.questionStatistics.view;

import com.tallezo.velrenor.gbk.questionStatistics.beans.QuestionStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * A question group of the item statistics page with its questions.
 */
public class QuestionStatisticGroup
{
  private String description;
  private int position;

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  /**
   * Created with the object, so addItem never meets null; getItems returns this same list, so
   * changes made through it change the group.
   */
  private List<QuestionStatistics> items = new ArrayList<QuestionStatistics>();

  public void addItem(QuestionStatistics item)
  {
    items.add(item);
  }

  public List<QuestionStatistics> getItems()
  {
    return items;
  }
}
