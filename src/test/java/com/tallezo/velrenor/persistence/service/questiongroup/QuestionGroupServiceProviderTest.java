/*
 * Checks the question group service and the header searches that use groups. Groups saved through
 * the group helper form a parent-child tree owned by a class. They are looked up by uid, id, name
 * and path, and are deleted only when the owning class asks. The second test files a question in a
 * group, searches for it by group and by privacy, and counts the questions inside and outside
 * groups before and after removing it.
 */
package com.tallezo.velrenor.persistence.service.questiongroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.ServiceTestData;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.persistence.service.questionheader.IQuestionHeaderServiceProvider;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

import java.util.Collections;

import org.junit.Test;

/**
 * Question groups (a tree owned by a class) and the question headers filed in them.
 */
public class QuestionGroupServiceProviderTest {

    /**
     * Saves a group owned by the class. A null parent makes it a top group.
     */
    private static QuestionGroupDTO group(ClassDTO cls, String name, Long parentId) throws Exception {
        QuestionGroupDTO group = new QuestionGroupDTO();
        group.setName(name);
        group.setCreator(cls);
        group.setParentId(parentId);
        ServiceFactory.questionGroupService().saveGroup(group);
        return group;
    }

    @Test
    public void groupsFormATreeThatIsDeletedWhole() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        IQuestionGroupServiceProvider service = ServiceFactory.questionGroupService();
        QuestionGroupDTO top = group(cls, "top", null);
        QuestionGroupDTO child = group(cls, "child", top.getId());

        QuestionGroupDTO found = service.getGroup(child.getUid());
        assertEquals(top.getId(), found.getParent().getId());
        assertEquals(cls.getName(), found.getCreator().getName());
        // The top group has exactly one child, the group saved just above.
        assertEquals(1, service.getChildrenCountByParentId(top.getId()));
        // getGroupPath returns, for each group id, the ids from the top down to that group, so the
        // child's path is the top id followed by the child id.
        assertArrayEquals(new long[]{top.getId(), child.getId()},
                service.getGroupPath(Collections.singleton(child.getId())).get(0).getPath());
        assertEquals(child.getId(), service.getGroupByNameAndParent("child", top.getId(), cls.getCid()).getId());

        // Deleting with another class's id leaves the tree in place, so the child is still found.
        // With the owning class the child goes too, so the deletion takes the whole subtree.
        service.deleteGroupById(top.getId(), ServiceTestData.newClass().getCid());
        assertNotNull(service.getGroup(child.getId()));
        service.deleteGroupById(top.getId(), cls.getCid());
        assertNull(service.getGroup(child.getId()));
    }

    @Test
    public void searchFindsTheQuestionsOfAGroupAtTheirPrivacy() throws Exception {
        ClassDTO cls = ServiceTestData.newClass();
        QuestionDTO question = ServiceTestData.newQuestion(cls);
        QuestionGroupDTO group = group(cls, "bank", null);
        ServiceFactory.questionGroupMapService().addQuestionToGroup(question, group);
        // The group's count reflects the one question mapped into it.
        assertEquals(1, ServiceFactory.questionGroupService().getGroup(group.getId()).getCount());

        IQuestionHeaderServiceProvider headers = ServiceFactory.questionHeaderService();
        QuestionSearcher searcher = new QuestionSearcher();
        searcher.setQuestionGroup(group);
        // With no privacy set, searching by group finds the question's header, whose current
        // revision is the question itself. The second argument is null.
        assertEquals(question.getId(), headers.searchQuestions(searcher, null).get(0).getCurrentRevision().getId());
        searcher.setPrivacy(PRIVACY_LEVEL.PUBLIC);
        // The question's header is private, as newQuestion leaves it, so a search restricted to
        // public counts 0.
        assertEquals(0, headers.countSearchQuestions(searcher).intValue());

        Long[] classIds = {cls.getCid()};
        assertEquals(1, headers.countQuestionsByClassIds(classIds, PRIVACY_LEVEL.PRIVATE, false));
        // While the question is mapped, it is in a group, so the not-in-groups count is 0. After
        // removal the same count is 1.
        assertEquals(0, headers.countQuestionNotInGroups(classIds, PRIVACY_LEVEL.PRIVATE, false));
        ServiceFactory.questionGroupMapService().removeQuestionFromGroup(question, group);
        assertEquals(1, headers.countQuestionNotInGroups(classIds, PRIVACY_LEVEL.PRIVATE, false));
    }
}
