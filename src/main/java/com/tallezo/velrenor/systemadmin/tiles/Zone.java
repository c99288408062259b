package com.tallezo.velrenor.systemadmin.tiles;

/**
 * One time zone of the system settings page: its label and its id.
 */
public class Zone
{
  private final EditSystemProperties controller;
  private final String label;
  private final String id;

  public Zone(EditSystemProperties controller, String label, String id)
  {
    this.controller = controller;
    this.label = label;
    this.id = id;
  }

  public EditSystemProperties getController()
  {
    return controller;
  }

  public String getLabel()
  {
    return label;
  }

  public String getId()
  {
    return id;
  }
}
