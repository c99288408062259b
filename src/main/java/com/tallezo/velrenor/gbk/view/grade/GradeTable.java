package com.tallezo.velrenor.gbk.view.grade;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The grades of a gradebook view (gradebook/Class.do): a row for each user, a column for each
 * assignment, question group or question, ordered by its key. The gradebook's queries give the
 * chosen attempt (best, latest or earliest) of each user first, so each cell keeps the first
 * grade given.
 */
public class GradeTable implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<Object, String> columns = new TreeMap<Object, String>();
  private final Map<Object, Row> rows = new LinkedHashMap<Object, Row>();

  /**
   * Adds a grade of the user in the column, unless the cell has one. With a record, the row keeps
   * the grades of its user's first record alone.
   */
  public void add(Object user, String uid, String name, Object record, Object column, String label, Object grade)
  {
    Row row = rows.get(user);
    if (row == null)
    {
      row = new Row(uid, name, record);
      rows.put(user, row);
    }
    if (record != null && !record.equals(row.record))
    {
      return;
    }
    if (!columns.containsKey(column))
    {
      columns.put(column, label);
    }
    if (!row.grades.containsKey(column))
    {
      row.grades.put(column, grade);
    }
  }

  /** The columns' labels by key. */
  public Map<Object, String> getColumns()
  {
    return columns;
  }

  public Collection<Row> getRows()
  {
    return rows.values();
  }

  public static class Row implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String name;
    private final Object record;
    private final Map<Object, Object> grades = new LinkedHashMap<Object, Object>();

    Row(String uid, String name, Object record)
    {
      this.uid = uid;
      this.name = name;
      this.record = record;
    }

    public String getUid()
    {
      return uid;
    }

    public String getName()
    {
      return name;
    }

    /** The grades by column key. */
    public Map<Object, Object> getGrades()
    {
      return grades;
    }
  }
}
