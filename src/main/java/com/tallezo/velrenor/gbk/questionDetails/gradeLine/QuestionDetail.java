/*
 * Holds one student's answer to one question for the question details view; QuestionTable fills it
 * from a query row and files the same object under both its user line and its position line.
 */
package com.tallezo.velrenor.gbk.questionDetails.gradeLine;

import com.tallezo.velrenor.gbk.view.grade.Grade;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import java.io.Serializable;
import java.util.Date;

/**
 * One answer of the question details view: a student's response to one question in one test
 * record, with its grade and comment.
 */
public class QuestionDetail implements Serializable
{
  /**
   * Instances live in the session inside QuestionTable, so any new field type should be
   * Serializable as well.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Null only until setTrId, which takes an int and boxes it.
   */
  private Integer trId;
  private Integer id;
  /**
   * QuestionTable's key for the user-by-user view, so it must be set before the detail is filed.
   */
  private Integer userId;
  private Integer assignmentId;
  private String response;
  private String searchableResponse;
  /**
   * QuestionTable never sets id, response, weightedGrade, end, attempts, duration, fullyGraded or
   * question; they stay null, 0 or false unless other code sets them.
   */
  private Grade weightedGrade;
  /**
   * The raw item grade; QuestionTable leaves it null when the row's grade is null, so readers must
   * allow for null.
   */
  private Float grade;
  /**
   * The key of the by-position lines; QuestionTable reads it from column 2.
   */
  private int position;
  private String comment;
  private Date start;
  private Date end;
  private int attempts;
  private long duration;
  /**
   * QuestionTable sets this true only when the row's value is Boolean.TRUE, so a null reads as
   * false.
   */
  private boolean active;
  private boolean fullyGraded;
  private QuestionDTO question;

  public Integer getTrId()
  {
    return trId;
  }

  public void setTrId(int trId)
  {
    this.trId = Integer.valueOf(trId);
  }

  public Integer getId()
  {
    return id;
  }

  public void setId(Integer id)
  {
    this.id = id;
  }

  public Integer getUserId()
  {
    return userId;
  }

  public void setUserId(Integer userId)
  {
    this.userId = userId;
  }

  public Integer getAssignmentId()
  {
    return assignmentId;
  }

  public void setAssignmentId(Integer assignmentId)
  {
    this.assignmentId = assignmentId;
  }

  public String getResponse()
  {
    return response;
  }

  public void setResponse(String response)
  {
    this.response = response;
  }

  public String getSearchableResponse()
  {
    return searchableResponse;
  }

  public void setSearchableResponse(String searchableResponse)
  {
    this.searchableResponse = searchableResponse;
  }

  public Grade getWeightedGrade()
  {
    return weightedGrade;
  }

  public void setWeightedGrade(Grade weightedGrade)
  {
    this.weightedGrade = weightedGrade;
  }

  public Float getGrade()
  {
    return grade;
  }

  public void setGrade(Float grade)
  {
    this.grade = grade;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public Date getStart()
  {
    return start;
  }

  public void setStart(Date start)
  {
    this.start = start;
  }

  public Date getEnd()
  {
    return end;
  }

  public void setEnd(Date end)
  {
    this.end = end;
  }

  public int getAttempts()
  {
    return attempts;
  }

  public void setAttempts(int attempts)
  {
    this.attempts = attempts;
  }

  public long getDuration()
  {
    return duration;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isFullyGraded()
  {
    return fullyGraded;
  }

  public void setFullyGraded(boolean fullyGraded)
  {
    this.fullyGraded = fullyGraded;
  }

  public QuestionDTO getQuestion()
  {
    return question;
  }

  public void setQuestion(QuestionDTO question)
  {
    this.question = question;
  }
}
