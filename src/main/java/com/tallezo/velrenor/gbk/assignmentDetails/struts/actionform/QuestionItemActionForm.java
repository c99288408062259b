package com.tallezo.velrenor.gbk.assignmentDetails.struts.actionform;

import gateway.response.Response;

import org.apache.struts.action.ActionForm;

/**
 * The regrade form of one answer-sheet item (UpdateGradeItem): which item (test record, position,
 * user, class), its new grade (0 to 1), the grader's note (text) and the comment shown to the
 * student; detailView tells which view of the question details sent it.
 */
public class QuestionItemActionForm extends ActionForm
{
  private static final long serialVersionUID = 1L;

  private int position;
  private long userId;
  private long classId;
  private Long trId;
  private Double grade;
  private String text;
  private String comment;
  private String detailView = "";
  private Response annotatedResponse;

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public long getUserId()
  {
    return userId;
  }

  public void setUserId(long userId)
  {
    this.userId = userId;
  }

  public long getClassId()
  {
    return classId;
  }

  public void setClassId(long classId)
  {
    this.classId = classId;
  }

  public Long getTrId()
  {
    return trId;
  }

  public void setTrId(Long trId)
  {
    this.trId = trId;
  }

  public Double getGrade()
  {
    return grade;
  }

  public void setGrade(Double grade)
  {
    this.grade = grade;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public String getDetailView()
  {
    return detailView;
  }

  public void setDetailView(String detailView)
  {
    this.detailView = detailView == null ? "" : detailView;
  }

  /** An annotated copy of the student's response, when the grader made one; not a request property. */
  public Response getAnnotatedResponse()
  {
    return annotatedResponse;
  }

  public void setAnnotatedResponse(Response annotatedResponse)
  {
    this.annotatedResponse = annotatedResponse;
  }
}
