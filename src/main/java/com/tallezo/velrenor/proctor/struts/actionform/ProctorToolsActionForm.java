/*
 * Backs the proctor tools' search and permission requests, extending the user search form with a
 * roster upload, a target assignment and a permission choice. The permission is held as an
 * AUTHORIZATION_TYPE ordinal so it can bind to a plain request parameter, and the enum overload
 * converts to that ordinal. ProctorPermissionAction reads asgn_id, permissionMode and the
 * inherited selectedItems from it.
 */
package com.tallezo.velrenor.proctor.struts.actionform;

import com.tallezo.velrenor.useradmin.struts.actionform.UserSearchActionForm;

import gateway.StudentGateway;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * The proctor tools' search form, and one listed student permission (assignment, permission,
 * end time and time limit) in the result list.
 */
public class ProctorToolsActionForm extends UserSearchActionForm
{
  private static final long serialVersionUID = 1L;

  private FormFile roster;
  /**
   * -1 means "no assignment chosen". The setter also maps null to -1, so getAsgn_id() stays
   * non-null after construction, reset or any setter call.
   */
  private Long asgn_id = Long.valueOf(-1L);
  /**
   * Defaults to the ordinal of ALLOW_UNSET rather than 0, so the default does not depend on where
   * ALLOW_UNSET sits in the enum.
   */
  private int permissionMode = StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET.ordinal();
  /**
   * -1 stands for "no end time". reset leaves this field and timeLimit as they are.
   */
  private long endTime = -1L;
  private Integer timeLimit;

  /**
   * Struts calls reset before it fills the form from a request. This restores the roster, the
   * assignment and the permission to their defaults, so values from an earlier request are not
   * carried over.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
    super.reset(mapping, request);
    roster = null;
    asgn_id = Long.valueOf(-1L);
    permissionMode = StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET.ordinal();
  }

  public FormFile getRoster()
  {
    return roster;
  }

  public void setRoster(FormFile roster)
  {
    this.roster = roster;
  }

  public Long getAsgn_id()
  {
    return asgn_id;
  }

  public void setAsgn_id(Long asgn_id)
  {
    // Mapping null to -1 lets callers call longValue() on the result without a null check.
    this.asgn_id = asgn_id == null ? Long.valueOf(-1L) : asgn_id;
  }

  /** The ordinal of the permission (StudentGateway.AUTHORIZATION_TYPE). */
  public int getPermissionMode()
  {
    return permissionMode;
  }

  /** The form's request property (an ordinal). */
  public void setPermissionMode(int permissionMode)
  {
    this.permissionMode = permissionMode;
  }

  /**
   * Lets code set the permission from the enum. For example, ALLOW_UNSET is stored as its ordinal,
   * and null is stored as ALLOW_UNSET's ordinal.
   */
  public void setPermissionMode(StudentGateway.AUTHORIZATION_TYPE permission)
  {
    this.permissionMode = permission == null ? StudentGateway.AUTHORIZATION_TYPE.ALLOW_UNSET.ordinal() : permission.ordinal();
  }

  public long getEndTime()
  {
    return endTime;
  }

  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }

  public Integer getTimeLimit()
  {
    return timeLimit;
  }

  public void setTimeLimit(Integer timeLimit)
  {
    this.timeLimit = timeLimit;
  }
}
