package com.tallezo.velrenor.gbk.questionDetails.gradeLine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of the question details table: the answers of one student, or to one question.
 */
public class QuestionLine implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<QuestionDetail> questionDetails = new ArrayList<QuestionDetail>();

  public List<QuestionDetail> getQuestionDetails()
  {
    return questionDetails;
  }
}
