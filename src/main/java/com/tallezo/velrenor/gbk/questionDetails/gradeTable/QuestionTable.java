package com.tallezo.velrenor.gbk.questionDetails.gradeTable;

import com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionDetail;
import com.tallezo.velrenor.gbk.questionDetails.gradeLine.QuestionLine;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The question details table kept in the session (questionTable): its lines by student (the
 * user-by-user view) and by question position. The two getQuestionLine overloads are the two
 * views: an Integer is a user id, an int a position. It is built from the rows of the question
 * details query (GbkDAO.getQuestionDetails: question, test record, position, grade, weighting,
 * searchable response, ..., comment, start, duration, active, ..., user id, ..., assignment id).
 */
public class QuestionTable implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<Integer, QuestionLine> linesByUser = new LinkedHashMap<Integer, QuestionLine>();
  private final Map<Integer, QuestionLine> linesByPosition = new LinkedHashMap<Integer, QuestionLine>();

  public QuestionTable(List<Object[]> rows)
  {
    for (Object[] row : rows)
    {
      QuestionDetail detail = new QuestionDetail();
      detail.setTrId(((Number) row[1]).intValue());
      detail.setPosition(((Number) row[2]).intValue());
      detail.setGrade(row[3] == null ? null : Float.valueOf(((Number) row[3]).floatValue()));
      detail.setSearchableResponse((String) row[5]);
      detail.setComment((String) row[8]);
      detail.setStart((Date) row[9]);
      detail.setActive(Boolean.TRUE.equals(row[11]));
      detail.setUserId(Integer.valueOf(((Number) row[15]).intValue()));
      detail.setAssignmentId(Integer.valueOf(((Number) row[22]).intValue()));
      line(linesByUser, detail.getUserId()).getQuestionDetails().add(detail);
      line(linesByPosition, Integer.valueOf(detail.getPosition())).getQuestionDetails().add(detail);
    }
  }

  private static QuestionLine line(Map<Integer, QuestionLine> lines, Integer key)
  {
    if (!lines.containsKey(key))
    {
      lines.put(key, new QuestionLine());
    }
    return lines.get(key);
  }

  /** The lines of the user-by-user view. */
  public Collection<QuestionLine> getUserLines()
  {
    return linesByUser.values();
  }

  public QuestionLine getQuestionLine(Integer userId)
  {
    return linesByUser.get(userId);
  }

  public QuestionLine getQuestionLine(int position)
  {
    return linesByPosition.get(Integer.valueOf(position));
  }
}
