/*
 * Declares the service that puts questions into assignment question groups, besides the inherited
 * common operations.
 */
package com.tallezo.velrenor.persistence.service.assignmentquestiongroupmap;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AssignmentQuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

/**
 * Puts questions into the question groups of assignments.
 */
public interface IAssignmentQuestionGroupMapServiceProvider extends IBaseServiceProvider {
    /**
     * Takes the question and the group as DTOs; the implementation passes on only their ids.
     */
    void addQuestionToGroup(QuestionDTO question, AssignmentQuestionGroupDTO group) throws ServiceProviderException;
}
