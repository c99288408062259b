/*
 * Puts assignment, group and subject nodes into TreeSets and checks the order their compareTo
 * gives. It also checks that distinct nodes are not merged, since a TreeSet drops any element that
 * compares equal to one already in it.
 */
package com.tallezo.velrenor.gateway.tiles;

import static org.junit.Assert.assertEquals;

import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

public class NodeOrderTest
{
  private static AssignmentNode assignment(long testId, long orderId, String name)
  {
    AssignmentNode node = new AssignmentNode();
    node.setTestId(testId);
    node.setOrderId(orderId);
    node.setName(name);
    return node;
  }

  @Test
  public void assignmentsSortByOrderThenNameAndNoneIsLost()
  {
    TreeSet<AssignmentNode> set = new TreeSet<AssignmentNode>();
    set.add(assignment(1, 2, "Quiz"));
    set.add(assignment(2, 1, "quiz b"));
    set.add(assignment(3, 1, "Quiz A"));
    set.add(assignment(4, 1, "Quiz A"));
    List<Long> ids = new ArrayList<Long>();
    for (AssignmentNode node : set)
    {
      ids.add(node.getTestId());
    }
    // Order id 1 puts tests 2, 3 and 4 before test 1. Among them "Quiz A" precedes "quiz b". The
    // two identical "Quiz A" nodes both stay, 3 before 4, so only the test id separates them.
    assertEquals("[3, 4, 2, 1]", ids.toString());
  }

  @Test
  public void groupsSortByWeightAndKeepTheirChildrenSorted()
  {
    AssignmentGroupNode root = group(1, 0, "Root");
    root.addChild(7L, group(7, 5, "Late"));
    root.addChild(9L, group(9, 2, "Early"));
    TreeSet<AssignmentGroupNode> set = new TreeSet<AssignmentGroupNode>();
    set.add(root);
    set.add(group(2, 0, "Root"));
    // Two roots with the same weight and name but ids 1 and 2 both stay in the set.
    assertEquals(2, set.size());
    // "Early" (weight 2) comes first although it was added after "Late" (weight 5), while getChild
    // finds a node by the key given to addChild.
    assertEquals(9L, root.getChildren().first().getId());
    assertEquals(7L, root.getChild(7L).getId());
  }

  private static AssignmentGroupNode group(long id, long weight, String name)
  {
    AssignmentGroupNode node = new AssignmentGroupNode();
    node.setId(id);
    node.setWeight(weight);
    node.setName(name);
    return node;
  }

  @Test
  public void subjectsSortByNameAndSameNamesStay()
  {
    TreeSet<ClassSubjectNode> set = new TreeSet<ClassSubjectNode>();
    set.add(subject("Physics"));
    set.add(subject("algebra"));
    set.add(subject("Physics"));
    // The two Physics nodes differ only in their random uid, yet both stay.
    assertEquals(3, set.size());
    // "algebra" first shows that names are not compared by plain character codes, where 'P' (80)
    // would come before 'a' (97).
    assertEquals("algebra", set.first().getName());
  }

  private static ClassSubjectNode subject(String name)
  {
    SubjectDTO dto = new SubjectDTO();
    dto.setUid(UUID.randomUUID());
    ClassSubjectNode node = new ClassSubjectNode(dto, null);
    node.setName(name);
    return node;
  }
}
