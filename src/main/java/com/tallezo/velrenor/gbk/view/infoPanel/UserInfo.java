/*
 * A serializable bean for one user and four assignment tallies, filled by setters and read by
 * getters, with no checks and no derived values.
 */
package com.tallezo.velrenor.gbk.view.infoPanel;

import java.io.Serializable;

/**
 * A student in the gradebook's info panel: who it is and how many assignments it completed,
 * has in progress, has waiting for grading, and passed.
 */
public class UserInfo implements Serializable
{
  /**
   * Fixed so that stored or session-replicated instances stay readable as long as the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * A numeric key kept apart from the string uid; the two are set independently and nothing here
   * checks that they agree.
   */
  private long id;
  private String uid;
  private String givenName;
  private String mi;
  private String sn;
  private String email;
  private String studentID;
  /**
   * The four tallies are independent ints that start at 0; no code here keeps them consistent with
   * one another, for example passed not exceeding completed.
   */
  private int completed;
  private int active;
  private int reviewed;
  private int passed;

  public long getId()
  {
    return id;
  }

  public void setId(long id)
  {
    this.id = id;
  }

  public String getUid()
  {
    return uid;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  public String getGivenName()
  {
    return givenName;
  }

  public void setGivenName(String givenName)
  {
    this.givenName = givenName;
  }

  public String getMi()
  {
    return mi;
  }

  public void setMi(String mi)
  {
    this.mi = mi;
  }

  public String getSn()
  {
    return sn;
  }

  public void setSn(String sn)
  {
    this.sn = sn;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getStudentID()
  {
    return studentID;
  }

  public void setStudentID(String studentID)
  {
    this.studentID = studentID;
  }

  public int getCompleted()
  {
    return completed;
  }

  public void setCompleted(int completed)
  {
    this.completed = completed;
  }

  public int getActive()
  {
    return active;
  }

  public void setActive(int active)
  {
    this.active = active;
  }

  public int getReviewed()
  {
    return reviewed;
  }

  public void setReviewed(int reviewed)
  {
    this.reviewed = reviewed;
  }

  public int getPassed()
  {
    return passed;
  }

  public void setPassed(int passed)
  {
    this.passed = passed;
  }
}
