package com.tallezo.velrenor.gateway.tiles;

import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A subject of the system homepage's class list, with the classes filed under it and its
 * sub-subjects. Nodes sort by name, then by subject uid.
 */
public class ClassSubjectNode implements Comparable<ClassSubjectNode>, Serializable
{
  private static final long serialVersionUID = 1L;

  private SubjectDTO subject;
  private List<ClassDTO> classes = new ArrayList<ClassDTO>();
  private String name;
  private SortedSet<ClassSubjectNode> children = new TreeSet<ClassSubjectNode>();

  /** A parent subject added only for its sub-subjects comes with a null class, which is left out. */
  public ClassSubjectNode(SubjectDTO subject, List<ClassDTO> classes)
  {
    this.subject = subject;
    if (classes != null)
    {
      for (ClassDTO cls : classes)
      {
        if (cls != null)
        {
          this.classes.add(cls);
        }
      }
    }
  }

  public int compareTo(ClassSubjectNode other)
  {
    int byName = AssignmentNode.compareNames(name, other.name);
    if (byName != 0)
    {
      return byName;
    }
    String uid = subject.getUid() == null ? "" : subject.getUid().toString();
    String otherUid = other.subject.getUid() == null ? "" : other.subject.getUid().toString();
    return uid.compareTo(otherUid);
  }

  public SubjectDTO getSubject()
  {
    return subject;
  }

  public List<ClassDTO> getClasses()
  {
    return classes;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public SortedSet<ClassSubjectNode> getChildren()
  {
    return children;
  }

  public void setChildren(SortedSet<ClassSubjectNode> children)
  {
    this.children = children;
  }
}
