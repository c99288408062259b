/*
 * Holds the action that serves the page together with the list of classes to show.
 */
package com.tallezo.velrenor.classmanager.struts.action;

import com.tallezo.velrenor.pm.dto.ClassDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * What the self-registration list page shows: the classes open to the user.
 */
public class PageModel
{
  private final SelfRegistration action;
  private List<ClassDTO> classList = new ArrayList<ClassDTO>();

  public PageModel(SelfRegistration action)
  {
    this.action = action;
  }

  public SelfRegistration getAction()
  {
    return action;
  }

  public List<ClassDTO> getClassList()
  {
    return classList;
  }

  public void setClassList(List<ClassDTO> classList)
  {
    // A null list is replaced by an empty one, so getClassList never returns null.
    this.classList = classList == null ? new ArrayList<ClassDTO>() : classList;
  }
}
