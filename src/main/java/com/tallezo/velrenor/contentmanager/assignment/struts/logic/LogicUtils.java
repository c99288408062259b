/*
 * Keeps the assignment editor's working state in the HTTP session under fixed attribute names, so
 * successive requests share it. getSessionTopics builds a flat, depth-ordered node list for the
 * form's question group by recursion and caches it with the group id until another group is asked
 * for or resetQuestionTree clears it. The open flags and the adaptive builder are created on first
 * use.
 */
package com.tallezo.velrenor.contentmanager.assignment.struts.logic;

import com.tallezo.velrenor.contentmanager.adaptive.AdaptiveAssignmentBuilder;
import com.tallezo.velrenor.contentmanager.assignment.bean.QuestionNode;
import com.tallezo.velrenor.contentmanager.assignment.bean.base.Node;
import com.tallezo.velrenor.contentmanager.assignment.struts.actionform.AssignmentEditForm;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import gateway.question.Information;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The state of the assignment editor kept in the session: the question tree of the chosen
 * question group, which assignment groups are open, the information search, and the adaptive
 * assignment builder.
 */
public class LogicUtils {

    private static final Log log = LogFactory.getLog(LogicUtils.class);

    /**
     * Session attribute names: the cached tree, the group id it was built for, the open flags and
     * the builder.
     */
    private static final String TOPICS = "questionTree";
    private static final String TOPICS_GROUP = "questionTreeGroupId";
    private static final String GROUPS = "sessionGroups";
    private static final String BUILDER = "assignmentBuilder";

    /**
     * The question tree of the form's question group: the group, its questions, then its
     * sub-groups (topics) with theirs. It is built once per group and kept in the session.
     */
    @SuppressWarnings("unchecked")
    public static List<Node> getSessionTopics(HttpServletRequest request, HttpSession session, AssignmentEditForm form) {
        List<Node> topics = (List<Node>) session.getAttribute(TOPICS);
        Long groupId = (Long) session.getAttribute(TOPICS_GROUP);
        // Reuse needs both attributes and a matching id; a tree cached for group 5 is rebuilt when
        // the form asks for group 7.
        if (topics != null && groupId != null && groupId.longValue() == form.getQuestionGroupId()) {
            return topics;
        }
        topics = new ArrayList<Node>();
        // -1 means no group chosen: an empty list is cached for it, so later requests with -1
        // return that same empty list.
        if (form.getQuestionGroupId() != -1L) {
            try {
                QuestionGroupDTO group = ServiceFactory.questionGroupService().getGroup(form.getQuestionGroupId());
                if (group != null) {
                    addTopic(topics, group, 0);
                }
            } catch (Exception e) {
                log.error("Cannot read question group " + form.getQuestionGroupId(), e);
                // The partial or empty list is returned without caching, so the next request tries
                // the read again; the error is logged, not rethrown.
                return topics;
            }
        }
        session.setAttribute(TOPICS, topics);
        session.setAttribute(TOPICS_GROUP, Long.valueOf(form.getQuestionGroupId()));
        return topics;
    }

    /** The group at the level, its questions one level below, then each of its sub-groups the same way. */
    private static void addTopic(List<Node> topics, QuestionGroupDTO group, int level) throws Exception {
        // Yields a depth-first, pre-order list: group G with questions q1, q2 and sub-group C
        // holding q3 gives G(0), q1(1), q2(1), C(1), q3(2).
        topics.add(new Node(group.getName(), level));
        QuestionSearcher searcher = new QuestionSearcher();
        searcher.setQuestionGroup(group);
        for (QuestionHeaderDTO header : ServiceFactory.questionHeaderService().searchQuestions(searcher, null)) {
            QuestionDTO question = header.getCurrentRevision();
            // Headers with no current revision are left out of the tree.
            if (question != null) {
                topics.add(new QuestionNode(header.getName(), level + 1, question.getUid(), new Information(question.getInfo())));
            }
        }
        for (QuestionGroupDTO child : ServiceFactory.questionGroupService().findGroupsByParent(group)) {
            addTopic(topics, child, level + 1);
        }
    }

    /** Whether each group of the assignment is open in the editor. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Boolean> getSessionGroups(HttpSession session, AssignmentEditForm form) {
        // The list is created empty once and stored, so callers change the session's flags by
        // changing the returned list.
        ArrayList<Boolean> groups = (ArrayList<Boolean>) session.getAttribute(GROUPS);
        if (groups == null) {
            groups = new ArrayList<Boolean>();
            session.setAttribute(GROUPS, groups);
        }
        return groups;
    }

    public static void resetQuestionTree(HttpSession session, AssignmentEditForm form) {
        // Clearing both keys makes the next getSessionTopics rebuild the tree from the service
        // even for the same group.
        session.removeAttribute(TOPICS);
        session.removeAttribute(TOPICS_GROUP);
    }

    public static void cleanupInformationSearch(HttpSession session) {
        session.removeAttribute("informationFields");
    }

    public static void cleanupInformationSearchHistory(HttpSession session) {
        session.removeAttribute("informationSearchHistory");
    }

    public static AdaptiveAssignmentBuilder getAssignmentBuilder(HttpSession session) {
        AdaptiveAssignmentBuilder builder = (AdaptiveAssignmentBuilder) session.getAttribute(BUILDER);
        // A new builder is returned but not stored; changes to it are lost unless
        // storeAssignmentBuilder is called.
        return builder != null ? builder : new AdaptiveAssignmentBuilder();
    }

    public static AdaptiveAssignmentBuilder getAssignmentBuilder(HttpServletRequest request) {
        HttpSession session = request.getSession();
        AdaptiveAssignmentBuilder builder = getAssignmentBuilder(session);
        // Storing each time makes a newly made builder the session's own, so later calls return
        // the same object.
        storeAssignmentBuilder(session, builder);
        return builder;
    }

    public static void storeAssignmentBuilder(HttpSession session, AdaptiveAssignmentBuilder builder) {
        session.setAttribute(BUILDER, builder);
    }
}
