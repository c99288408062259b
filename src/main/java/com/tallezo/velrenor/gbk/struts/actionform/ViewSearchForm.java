package com.tallezo.velrenor.gbk.struts.actionform;

import com.tallezo.velrenor.gateway.system.SystemConf;
import com.tallezo.velrenor.gbk.Constants;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.pm.dto.AssignmentDTO;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.session.Context;

import gateway.Assignment;
import gateway.ClassConf;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;

/**
 * The gradebook's search (form bean viewSearchForm, kept in the session): which class, which
 * assignments (the selected ones, or every one of the chosen mode), which attempt of each user
 * (resultType 1 best, 2 latest, 3 earliest; 4 their average on the class grades page), which
 * question, which users.
 */
public class ViewSearchForm extends ActionForm
{
  private static final long serialVersionUID = 1L;

  private long classId = -1L;
  private long[] asgnIds = new long[0];
  private int mode = -1;
  private int resultType = 1;
  private int quGroup = -1;
  private int quRef = -1;
  private String uid;
  private String userId;
  private Long[] roleIds = new Long[0];
  private int userList = 1;

  public ViewSearchForm()
  {
  }

  /** The current class, its students, every assignment, the best attempts and every question. */
  public void setDefault(HttpServletRequest request)
  {
    Context ctx = Context.getContext(request);
    classId = ctx == null ? -1L : ctx.getCid();
    asgnIds = new long[0];
    mode = -1;
    resultType = 1;
    quGroup = -1;
    quRef = -1;
    uid = null;
    userId = null;
    userList = 1;
    List<Long> ids = new ArrayList<Long>();
    try
    {
      for (RolePrivilegesDTO role : ServiceFactory.rolePrivilegesService().findByRoleType(new int[] { 2 }))
      {
        ids.add(Long.valueOf(role.getId()));
      }
    }
    catch (Exception e)
    {
      throw new IllegalStateException("The student roles could not be read", e);
    }
    roleIds = ids.toArray(new Long[0]);
  }

  /** The assignments searched, in the class's order. */
  public AssignmentDTO[] getAssignmentDTOSelection(ClassDTO classDTO)
  {
    return select(SystemConf.getClassConf(classDTO)).toArray(new AssignmentDTO[0]);
  }

  public Long[] getAssignmentIds()
  {
    List<Long> ids = new ArrayList<Long>();
    ClassConf cc = classId > 0 ? SystemConf.getClassConf(classId) : null;
    if (cc != null)
    {
      for (AssignmentDTO dto : select(cc))
      {
        ids.add(Long.valueOf(dto.getId()));
      }
    }
    return ids.toArray(new Long[0]);
  }

  private List<AssignmentDTO> select(ClassConf cc)
  {
    List<AssignmentDTO> output = new ArrayList<AssignmentDTO>();
    for (Assignment asgn : cc.getAssignments())
    {
      AssignmentDTO dto = asgn.getAssignmentDTO();
      boolean modeMatches = mode < 0 ? Constants.GRADEBOOK_MODE_LIST.contains(asgn.getMode()) : asgn.getMode().ordinal() == mode;
      if (modeMatches && isSelected(dto.getId()))
      {
        output.add(dto);
      }
    }
    return output;
  }

  private boolean isSelected(long id)
  {
    if (asgnIds == null || asgnIds.length == 0)
    {
      return true;
    }
    for (long selected : asgnIds)
    {
      if (selected == id)
      {
        return true;
      }
    }
    return false;
  }

  public long getClassId()
  {
    return classId;
  }

  public void setClassId(long classId)
  {
    this.classId = classId;
  }

  public long[] getAsgnIds()
  {
    return asgnIds;
  }

  public void setAsgnIds(long[] asgnIds)
  {
    this.asgnIds = asgnIds == null ? new long[0] : asgnIds;
  }

  /** The ordinal of an Assignment.Mode, or -1 for the gradebook's modes. */
  public int getMode()
  {
    return mode;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public int getResultType()
  {
    return resultType;
  }

  public void setResultType(int resultType)
  {
    this.resultType = resultType;
  }

  public int getQuGroup()
  {
    return quGroup;
  }

  public void setQuGroup(int quGroup)
  {
    this.quGroup = quGroup;
  }

  public int getQuRef()
  {
    return quRef;
  }

  public void setQuRef(int quRef)
  {
    this.quRef = quRef;
  }

  /** The start of the login, name or student id of the users searched. */
  public String getUid()
  {
    return uid;
  }

  public void setUid(String uid)
  {
    this.uid = uid;
  }

  /** The login of the user whose grades are shown. */
  public String getUserId()
  {
    return userId;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public Long[] getRoleIds()
  {
    return roleIds;
  }

  public void setRoleIds(Long[] roleIds)
  {
    this.roleIds = roleIds == null ? new Long[0] : roleIds;
  }

  public int getUserList()
  {
    return userList;
  }

  public void setUserList(int userList)
  {
    this.userList = userList;
  }
}
