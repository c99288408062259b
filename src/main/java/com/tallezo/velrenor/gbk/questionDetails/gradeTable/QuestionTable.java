package com.tallezo.velrenor.gbk.questionDetails.gradeTable;

import com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionLine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The question details table kept in the session (questionTable): its lines by student (the
 * user-by-user view) and by question position. The two getQuestionLine overloads are the two
 * views: an Integer is a user id, an int a position.
 */
public class QuestionTable implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<Integer, QuestionLine> linesByUser = new LinkedHashMap<Integer, QuestionLine>();
  private final Map<Integer, QuestionLine> linesByPosition = new LinkedHashMap<Integer, QuestionLine>();

  public QuestionLine getQuestionLine(Integer userId)
  {
    return linesByUser.get(userId);
  }

  public QuestionLine getQuestionLine(int position)
  {
    return linesByPosition.get(Integer.valueOf(position));
  }
}
