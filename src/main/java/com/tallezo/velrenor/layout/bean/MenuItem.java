/*
 * Holds one menu entry and its nested entries as a tree. Each constructor sets the label with a
 * different subset of url, actionLink and disabled, leaving the rest null or false. finalText and
 * styleClass can only be set afterwards, and sub-entries are kept in insertion order.
 */
package com.tallezo.velrenor.layout.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a menu: a label (a message key, or the text itself when finalText is set), an
 * optional URL relative to the application, an optional JavaScript action, and sub-entries.
 */
public class MenuItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String label;
  private String url;
  private String actionLink;
  private boolean disabled;
  private boolean finalText;
  private String styleClass;
  /**
   * Starts empty so every item, however it was built, can take sub-entries without a null check.
   */
  private List<MenuItem> subItems = new ArrayList<MenuItem>();

  public MenuItem(String label)
  {
    this.label = label;
  }

  public MenuItem(String label, String url)
  {
    this.label = label;
    this.url = url;
  }

  public MenuItem(String label, boolean disabled)
  {
    this.label = label;
    this.disabled = disabled;
  }

  public MenuItem(String label, String url, String actionLink, boolean disabled)
  {
    this.label = label;
    this.url = url;
    this.actionLink = actionLink;
    this.disabled = disabled;
  }

  public void addSubItem(MenuItem item)
  {
    subItems.add(item);
  }

  /**
   * Appends the given items after any already added, in list order; the same item may be added
   * twice.
   */
  public void addSubItems(List<MenuItem> items)
  {
    subItems.addAll(items);
  }

  public String getLabel()
  {
    return label;
  }

  public String getUrl()
  {
    return url;
  }

  public String getActionLink()
  {
    return actionLink;
  }

  public boolean isDisabled()
  {
    return disabled;
  }

  public void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }

  public boolean isFinalText()
  {
    return finalText;
  }

  public void setFinalText(boolean finalText)
  {
    this.finalText = finalText;
  }

  public String getStyleClass()
  {
    return styleClass;
  }

  public void setStyleClass(String styleClass)
  {
    this.styleClass = styleClass;
  }

  /**
   * Returns the live list, so changes made through it change this item's sub-entries.
   */
  public List<MenuItem> getSubItems()
  {
    return subItems;
  }
}
