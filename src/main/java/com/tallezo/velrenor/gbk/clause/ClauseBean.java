/*
 * Holds the filter values that gradebook queries take, set field by field or copied from a search
 * form by buildClauseBean. The four id arrays are never null: they start empty and every setter
 * turns null into an empty array. Activity is set only through setActivity, which fills active and
 * fullyGraded together; until it is called both stay null, which their getters read as any.
 */
package com.tallezo.velrenor.gbk.clause;

import com.tallezo.velrenor.gbk.struts.actionform.ViewSearchForm;

import java.util.Arrays;
import java.util.Date;

/**
 * The conditions of a gradebook query (GbkDAOJdbc): classes, assignments, external assignments,
 * roles of the users listed, test record state, dates, question and user filters.
 */
public class ClauseBean
{
  /** Activities (setActivity): finished records, records in progress, finished records still to grade. */
  public static final int INACTIVE = 0;
  public static final int ACTIVE = 1;
  public static final int REVIEW = 2;

  private Long[] classids = new Long[0];
  private Long[] assignmentids = new Long[0];
  private Long[] externalIds = new Long[0];
  private Long[] roles = new Long[0];
  private Boolean active;
  private Boolean fullyGraded;
  private Date startDate;
  private Date endDate;
  /**
   * Both question filters start at -1, so a new bean selects every group and every question until
   * they are set.
   */
  private int quGroup = -1;
  private int quRef = -1;
  private String uid;
  private long userFieldId;
  private String userFieldValue;
  /**
   * Starts at 1, the users that hold one of the roles, since getUserList treats every value but 2
   * that way.
   */
  private int userList = 1;
  private boolean userExactMatch;

  /** The conditions that a gradebook search form stands for. */
  public static ClauseBean buildClauseBean(ViewSearchForm form)
  {
    // Only the class id, assignments, roles, question filters, uid and user list come from the
    // form; dates, external ids, activity, the user field and exact matching keep their defaults,
    // so callers set them afterwards when they need them.
    ClauseBean bean = new ClauseBean();
    // The query is always limited to the form's single class.
    bean.setClassids(new Long[] { Long.valueOf(form.getClassId()) });
    bean.setAssignmentids(form.getAssignmentIds());
    bean.setRoles(form.getRoleIds());
    bean.setQuGroup(form.getQuGroup());
    bean.setQuRef(form.getQuRef());
    bean.setUid(form.getUid());
    bean.setUserList(form.getUserList());
    return bean;
  }

  public void setActivity(int activity)
  {
    // Any value other than ACTIVE and REVIEW, INACTIVE included, falls to the default: finished
    // records in any grading state. For example REVIEW gives active=false and fullyGraded=false.
    switch (activity)
    {
    case ACTIVE:
      active = Boolean.TRUE;
      // Clearing fullyGraded here matters when a bean is reused: a REVIEW call followed by ACTIVE
      // would otherwise keep the grading filter.
      fullyGraded = null;
      break;
    case REVIEW:
      active = Boolean.FALSE;
      fullyGraded = Boolean.FALSE;
      break;
    default:
      active = Boolean.FALSE;
      fullyGraded = null;
    }
  }

  private static Long[] orEmpty(Long[] ids)
  {
    // Turning null into an empty array lets callers loop over the id arrays without a null check.
    return ids == null ? new Long[0] : ids;
  }

  public Long[] getClassids()
  {
    // Returns the stored array itself, not a copy, so writing into it changes the bean's
    // conditions.
    return classids;
  }

  public void setClassids(Long[] classids)
  {
    this.classids = orEmpty(classids);
  }

  public Long[] getAssignmentids()
  {
    return assignmentids;
  }

  public void setAssignmentids(Long[] assignmentids)
  {
    this.assignmentids = orEmpty(assignmentids);
  }

  public Long[] getExternalIds()
  {
    return externalIds;
  }

  public void setExternalIds(Long[] externalIds)
  {
    this.externalIds = orEmpty(externalIds);
  }

  public Long[] getRoles()
  {
    return roles;
  }

  public void setRoles(Long[] roles)
  {
    this.roles = orEmpty(roles);
  }

  /** null: any */
  public Boolean getActive()
  {
    return active;
  }

  /** null: any */
  public Boolean getFullyGraded()
  {
    return fullyGraded;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }

  public Date getEndDate()
  {
    return endDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  /** below 0: every group */
  public int getQuGroup()
  {
    return quGroup;
  }

  public void setQuGroup(int quGroup)
  {
    this.quGroup = quGroup;
  }

  /** below 0: every question */
  public int getQuRef()
  {
    return quRef;
  }

  public void setQuRef(int quRef)
  {
    this.quRef = quRef;
  }

  public String getUid()
  {
    return uid;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  public long getUserFieldId()
  {
    return userFieldId;
  }

  public void setUserFieldId(long userFieldId)
  {
    this.userFieldId = userFieldId;
  }

  public String getUserFieldValue()
  {
    return userFieldValue;
  }

  public void setUserFieldValue(String userFieldValue)
  {
    this.userFieldValue = userFieldValue;
  }

  /** 2: the users that hold none of the roles; otherwise those that hold one. */
  public int getUserList()
  {
    return userList;
  }

  public void setUserList(int userList)
  {
    this.userList = userList;
  }

  public boolean isUserExactMatch()
  {
    return userExactMatch;
  }

  public void setUserExactMatch(boolean userExactMatch)
  {
    this.userExactMatch = userExactMatch;
  }

  @Override
  public String toString()
  {
    // Leaves out the dates, the user field and exact matching.
    return "ClauseBean[classes=" + Arrays.toString(classids) + ", assignments=" + Arrays.toString(assignmentids) + ", externals="
        + Arrays.toString(externalIds) + ", roles=" + Arrays.toString(roles) + ", active=" + active + ", fullyGraded=" + fullyGraded
        + ", group=" + quGroup + ", ref=" + quRef + ", uid=" + uid + ", userList=" + userList + "]";
  }
}
