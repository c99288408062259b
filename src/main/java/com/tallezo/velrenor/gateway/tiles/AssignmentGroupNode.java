package com.tallezo.velrenor.gateway.tiles;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An assignment group of the class homepage's tree view, with its assignments and sub-groups.
 * Groups sort by weight, then by name, then by id.
 */
public class AssignmentGroupNode implements Comparable<AssignmentGroupNode>, Serializable
{
  private static final long serialVersionUID = 1L;

  private long id;
  private String name;
  private String description;
  private long weight;
  private TreeSet<AssignmentNode> assignments;
  private Map<Long, AssignmentGroupNode> children = new TreeMap<Long, AssignmentGroupNode>();

  public int compareTo(AssignmentGroupNode other)
  {
    if (weight != other.weight)
    {
      return weight < other.weight ? -1 : 1;
    }
    int byName = AssignmentNode.compareNames(name, other.name);
    if (byName != 0)
    {
      return byName;
    }
    return id < other.id ? -1 : (id == other.id ? 0 : 1);
  }

  public boolean hasChild(Long groupId)
  {
    return children.containsKey(groupId);
  }

  public void addChild(Long groupId, AssignmentGroupNode child)
  {
    children.put(groupId, child);
  }

  public AssignmentGroupNode getChild(Long groupId)
  {
    return children.get(groupId);
  }

  /** The sub-groups in their sort order. */
  public SortedSet<AssignmentGroupNode> getChildren()
  {
    return new TreeSet<AssignmentGroupNode>(children.values());
  }

  public long getId()
  {
    return id;
  }

  public void setId(long id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public long getWeight()
  {
    return weight;
  }

  public void setWeight(long weight)
  {
    this.weight = weight;
  }

  /** The group's own assignments, or null when none is mapped to it. */
  public TreeSet<AssignmentNode> getAssignments()
  {
    return assignments;
  }

  public void setAssignments(TreeSet<AssignmentNode> assignments)
  {
    this.assignments = assignments;
  }
}
