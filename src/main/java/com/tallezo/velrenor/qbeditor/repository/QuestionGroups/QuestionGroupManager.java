package com.tallezo.velrenor.qbeditor.repository.QuestionGroups;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.questiongroup.IQuestionGroupServiceProvider;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

/**
 * Changes to the question groups of one class.
 */
public class QuestionGroupManager {

    private final ClassDTO cls;

    public QuestionGroupManager(ClassDTO cls) throws Exception {
        if (cls == null) {
            throw new IllegalArgumentException("No class");
        }
        this.cls = cls;
    }

    /**
     * Deletes the group with its subgroups; their questions stay in the class.
     */
    public void deleteGroup(QuestionGroupDTO group) throws Exception {
        IQuestionGroupServiceProvider service = ServiceFactory.questionGroupService();
        for (QuestionGroupDTO child : service.findGroupsByParent(group)) {
            deleteGroup(child);
        }
        service.deleteGroupById(group.getId(), cls.getId());
    }
}
