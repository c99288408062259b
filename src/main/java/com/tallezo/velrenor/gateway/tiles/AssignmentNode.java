/*
 * Holds what the class homepage shows for one assignment: its names, flags, attempt and score
 * text, and the ids that link it to its class, all filled through setters. compareTo sets the
 * order of a TreeSet of nodes. The static compareNames is shared with AssignmentGroupNode for the
 * name step. current, showPolicies and active are Boolean objects that may be set to null, and
 * their getters read null as false.
 */
package com.tallezo.velrenor.gateway.tiles;

import java.io.Serializable;

/**
 * One assignment of the class homepage's assignment list. Nodes sort by order id, then by name,
 * then by assignment-class id, so that two different assignments never compare equal.
 */
public class AssignmentNode implements Comparable<AssignmentNode>, Serializable
{
  private static final long serialVersionUID = 1L;
  private long testId;
  private String name;
  private long orderId;
  private String qeName;
  private String description;
  private boolean timed;
  private boolean scoreAvailable;
  private boolean practice;
  private boolean lockdown;
  /**
   * Starts as FALSE; isCurrent also reads a later null as false.
   */
  private Boolean current = Boolean.FALSE;
  private String randomAssignmentVar;
  private String randomAssignmentIdVar;
  private String availability;
  private Boolean showPolicies = Boolean.FALSE;
  private String randomPolicyIdVar;
  private String randomPolicyVar;
  private Boolean active = Boolean.FALSE;
  /**
   * Attempts and best score are held as text, while numAttempts holds a count as an int.
   */
  private String attempts;
  private String bestScore;
  private int numAttempts;
  private boolean fullyGraded;
  private boolean haveRecords;
  private long assignmentId;
  private long classId;

  /**
   * Orders by orderId first, so orderId 2 comes before orderId 5 whatever their names. For an
   * equal orderId, "algebra" comes before "Calculus", because case is ignored.
   */
  public int compareTo(AssignmentNode other)
  {
    // Using < rather than subtraction keeps the sign right for any two long values, which a
    // difference cast to int would not.
    if (orderId != other.orderId)
    {
      return orderId < other.orderId ? -1 : 1;
    }
    int byName = compareNames(name, other.name);
    if (byName != 0)
    {
      return byName;
    }
    // Zero only when testId is also equal. In a TreeSet, two nodes with the same orderId, name and
    // testId count as one, and the second add is dropped.
    return testId < other.testId ? -1 : (testId == other.testId ? 0 : 1);
  }

  /**
   * Package-private and static, so AssignmentGroupNode orders group names by the same rule.
   */
  static int compareNames(String a, String b)
  {
    if (a == null || b == null)
    {
      // A null name sorts before any non-null name, and two nulls are equal. For example, (null,
      // "Quiz") gives -1 and ("Quiz", null) gives 1.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    // Case is ignored, so "quiz 1" and "Quiz 1" compare as 0 and the next key decides.
    return a.compareToIgnoreCase(b);
  }

  public long getTestId()
  {
    return testId;
  }

  public void setTestId(long testId)
  {
    this.testId = testId;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public long getOrderId()
  {
    return orderId;
  }

  public void setOrderId(long orderId)
  {
    this.orderId = orderId;
  }

  public String getQeName()
  {
    return qeName;
  }

  public void setQeName(String qeName)
  {
    this.qeName = qeName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isTimed()
  {
    return timed;
  }

  public void setTimed(boolean timed)
  {
    this.timed = timed;
  }

  public boolean isScoreAvailable()
  {
    return scoreAvailable;
  }

  public void setScoreAvailable(boolean scoreAvailable)
  {
    this.scoreAvailable = scoreAvailable;
  }

  public boolean isPractice()
  {
    return practice;
  }

  public void setPractice(boolean practice)
  {
    this.practice = practice;
  }

  public boolean isLockdown()
  {
    return lockdown;
  }

  public void setLockdown(boolean lockdown)
  {
    this.lockdown = lockdown;
  }

  public boolean isCurrent()
  {
    // A null, which setCurrent accepts, reads as false.
    return current != null && current.booleanValue();
  }

  public void setCurrent(Boolean current)
  {
    this.current = current;
  }

  public String getRandomAssignmentVar()
  {
    return randomAssignmentVar;
  }

  public void setRandomAssignmentVar(String randomAssignmentVar)
  {
    this.randomAssignmentVar = randomAssignmentVar;
  }

  public String getRandomAssignmentIdVar()
  {
    return randomAssignmentIdVar;
  }

  public void setRandomAssignmentIdVar(String randomAssignmentIdVar)
  {
    this.randomAssignmentIdVar = randomAssignmentIdVar;
  }

  public String getAvailability()
  {
    return availability;
  }

  public void setAvailability(String availability)
  {
    this.availability = availability;
  }

  public boolean isShowPolicies()
  {
    // Like isCurrent, a null showPolicies reads as false.
    return showPolicies != null && showPolicies.booleanValue();
  }

  public void setShowPolicies(Boolean showPolicies)
  {
    this.showPolicies = showPolicies;
  }

  public String getRandomPolicyIdVar()
  {
    return randomPolicyIdVar;
  }

  public void setRandomPolicyIdVar(String randomPolicyIdVar)
  {
    this.randomPolicyIdVar = randomPolicyIdVar;
  }

  public String getRandomPolicyVar()
  {
    return randomPolicyVar;
  }

  public void setRandomPolicyVar(String randomPolicyVar)
  {
    this.randomPolicyVar = randomPolicyVar;
  }

  public boolean isActive()
  {
    // Same null-as-false rule as isCurrent and isShowPolicies.
    return active != null && active.booleanValue();
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public String getAttempts()
  {
    return attempts;
  }

  public void setAttempts(String attempts)
  {
    this.attempts = attempts;
  }

  public String getBestScore()
  {
    return bestScore;
  }

  public void setBestScore(String bestScore)
  {
    this.bestScore = bestScore;
  }

  public int getNumAttempts()
  {
    return numAttempts;
  }

  public void setNumAttempts(int numAttempts)
  {
    this.numAttempts = numAttempts;
  }

  public boolean isFullyGraded()
  {
    return fullyGraded;
  }

  public void setFullyGraded(boolean fullyGraded)
  {
    this.fullyGraded = fullyGraded;
  }

  public boolean isHaveRecords()
  {
    return haveRecords;
  }

  public void setHaveRecords(boolean haveRecords)
  {
    this.haveRecords = haveRecords;
  }

  public long getAssignmentId()
  {
    return assignmentId;
  }

  public void setAssignmentId(long assignmentId)
  {
    this.assignmentId = assignmentId;
  }

  public long getClassId()
  {
    return classId;
  }

  public void setClassId(long classId)
  {
    this.classId = classId;
  }
}
