package com.tallezo.velrenor.gbk.questionStatistics.view;

import com.tallezo.velrenor.pm.dto.AssignmentDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * An assignment of the item statistics page with its question groups; showModifiedWarning tells
 * that it changed after some students took it.
 */
public class QuestionStatisticAssignment
{
  private AssignmentDTO asgn;
  private boolean showModifiedWarning;

  public AssignmentDTO getAsgn()
  {
    return asgn;
  }

  public void setAsgn(AssignmentDTO asgn)
  {
    this.asgn = asgn;
  }

  public boolean isShowModifiedWarning()
  {
    return showModifiedWarning;
  }

  public void setShowModifiedWarning(boolean showModifiedWarning)
  {
    this.showModifiedWarning = showModifiedWarning;
  }

  private List<QuestionStatisticGroup> groups = new ArrayList<QuestionStatisticGroup>();

  public void addGroup(QuestionStatisticGroup group)
  {
    groups.add(group);
  }

  public List<QuestionStatisticGroup> getGroups()
  {
    return groups;
  }
}
