/*
 * Holds what a Struts multipart post binds for one roster upload, and reset() runs before each
 * binding, so any field the request leaves out ends as null or false.
 */
package com.tallezo.velrenor.rosteradmin.struts.actionform;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * A roster upload: the CSV file and the choices that go with it. confirmed is set by the second
 * step, which applies the roster checked in the first.
 */
public class RosterUploadActionForm extends ActionForm
{
  private static final long serialVersionUID = 1L;

  private FormFile rosterFile;
  private boolean generateUniqueIds;
  private boolean generatePasswords;
  private boolean notifyUsers;
  private boolean confirmed;

  /**
   * An unticked checkbox sends no parameter, so clearing every flag here is what lets it read as
   * false; if the form is kept between requests, a flag would otherwise keep its earlier true
   * value, including confirmed.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
    rosterFile = null;
    generateUniqueIds = false;
    generatePasswords = false;
    notifyUsers = false;
    confirmed = false;
  }

  public FormFile getRosterFile()
  {
    return rosterFile;
  }

  public void setRosterFile(FormFile rosterFile)
  {
    this.rosterFile = rosterFile;
  }

  public boolean isGenerateUniqueIds()
  {
    return generateUniqueIds;
  }

  public void setGenerateUniqueIds(boolean generateUniqueIds)
  {
    this.generateUniqueIds = generateUniqueIds;
  }

  public boolean isGeneratePasswords()
  {
    return generatePasswords;
  }

  public void setGeneratePasswords(boolean generatePasswords)
  {
    this.generatePasswords = generatePasswords;
  }

  public boolean isNotifyUsers()
  {
    return notifyUsers;
  }

  public void setNotifyUsers(boolean notifyUsers)
  {
    this.notifyUsers = notifyUsers;
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }

  public void setConfirmed(boolean confirmed)
  {
    this.confirmed = confirmed;
  }
}
