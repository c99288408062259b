/*
 * Checks the item statistics helpers on hand-built result rows rather than database rows. Each row
 * is an Object array in the column order given above row(). ItemStatisticsUtil's maps are keyed by
 * item, and every lookup here goes through the fixed ITEM key. The four answers() rows give
 * per-item statistics, the right/wrong/partial counts and the choice counts. Separate rows test
 * the selection of attempts and the case of grades that never vary.
 */
package com.tallezo.velrenor.gbk.questionStatistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.IRDataBean;
import com.tallezo.velrenor.gbk.questionStatistics.ItemStatisticsUtil.ISItemRef;
import com.tallezo.velrenor.gbk.questionStatistics.beans.ISDataBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Item statistics on known responses: four students, one question, grades 1, 1, 0.5 and 0. */
public class ItemStatisticsUtilTest
{
  /**
   * Uses the assignment id 10 and the zeros that row() writes, so it matches every row built with
   * ref 0.
   */
  private static final ISItemRef ITEM = new ISItemRef(10L, 0, 0);

  /** [user, assignment, record, score, start, group, ref, grade, response, type] */
  private static Object[] row(long user, long record, double score, int ref, double grade, String response)
  {
    // Assignment 10, group 0 and the question type are the same in every row. The start column is
    // left null.
    return new Object[] { user, 10L, record, score, null, 0, ref, grade, response, "Non Permuting Multiple Choice" };
  }

  private static List<Object[]> answers()
  {
    // Grades 1, 1, 0.5 and 0 give an average of 2.5 / 4 = 0.625. Responses "0", "2", "2" and null
    // feed the choice counts. The fourth student's blank is null.
    return new ArrayList<Object[]>(Arrays.asList(row(1, 101, 90, 0, 1.0, "0"), row(2, 102, 80, 0, 1.0, "2"),
        row(3, 103, 50, 0, 0.5, "2"), row(4, 104, 30, 0, 0.0, null)));
  }

  @Test
  public void statisticsOfOneQuestion()
  {
    ISDataBean stats = ItemStatisticsUtil.computeItemStats(answers()).get(ITEM);
    assertEquals(4, stats.getCount());
    assertEquals(0.625, stats.getAverage(), 1e-9);
    // Expects 0.5, which matches the two of four rows graded 1.0.
    assertEquals(0.5, stats.getPValue(), 1e-9);
    assertEquals(1.0, stats.getDValue(), 1e-9);
    assertEquals(0.9798163, stats.getPBiserial(), 1e-6);
    assertEquals(1.2280176, stats.getRBiserial(), 1e-6);
  }

  @Test
  public void rightWrongAndPartialAnswers()
  {
    IRDataBean counts = ItemStatisticsUtil.computeItemResponseStats(answers()).get(ITEM);
    assertEquals(2, counts.getCorrect());
    assertEquals(1, counts.getIncorrect());
    assertEquals(1, counts.getPartial());
  }

  @Test
  public void choicesAreCountedAndBlanksLeftOut()
  {
    // Index i holds how many rows answered choice "i": one "0", no "1" and two "2". The null
    // response is not counted.
    assertArrayEquals(new Integer[] { 1, 0, 2 }, ItemStatisticsUtil.computeMCItemResponses(answers(), null).get(ITEM));
  }

  @Test
  public void onlyTheFirstAttemptOfEachUserCounts()
  {
    // User 1 has two records, 201 and 101, each with items 0 and 1. User 2 has one row.
    List<Object[]> rows = new ArrayList<Object[]>();
    rows.add(row(1, 201, 40, 0, 0.0, "1"));
    rows.add(row(1, 101, 90, 0, 1.0, "0"));
    rows.add(row(1, 201, 40, 1, 1.0, "1"));
    rows.add(row(1, 101, 90, 1, 0.0, "0"));
    rows.add(row(2, 102, 80, 0, 1.0, "2"));
    List<Object[]> kept = ItemStatisticsUtil.extractRelevantData(2, rows);
    // With argument 2, three rows remain, and the second of them comes from record 201, the record
    // user 1 appears with first. With argument 4, all five rows are kept.
    assertEquals(3, kept.size());
    assertEquals(201L, kept.get(1)[2]);
    assertEquals(5, ItemStatisticsUtil.extractRelevantData(4, rows).size());
  }

  @Test
  public void constantGradesHaveNoCorrelation()
  {
    // Both grades are 1.0, so the grade has no variance even though the scores differ.
    List<Object[]> rows = Arrays.asList(row(1, 101, 90, 0, 1.0, "0"), row(2, 102, 10, 0, 1.0, "0"));
    ISDataBean stats = ItemStatisticsUtil.computeItemStats(rows).get(ITEM);
    // The tolerance is 0.0, so the result must be exactly zero. A NaN would fail this assertion.
    assertEquals(0.0, stats.getPBiserial(), 0.0);
    assertEquals(0.0, stats.getRBiserial(), 0.0);
  }
}
