/*
 * Service contract for subjects: fetching one by UUID, listing those linked to a class, a question
 * or a question group, linking and unlinking a question, and saving a subject.
 */
package com.tallezo.velrenor.persistence.service.subject;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.util.List;
import java.util.UUID;

/**
 * Subjects (a tree) and the classes and questions filed under them.
 */
public interface ISubjectServiceProvider extends IBaseServiceProvider {
    SubjectDTO getSubject(UUID uid) throws ServiceProviderException;

    List<SubjectDTO> findByClassId(long classId) throws ServiceProviderException;

    List<SubjectDTO> findByQuestionUid(UUID questionUid) throws ServiceProviderException;

    List<SubjectDTO> findByQuestionGroupUid(UUID groupUid) throws ServiceProviderException;

    /**
     * createdBy is needed only when adding a link. Removing a link takes just the question and the
     * subject.
     */
    void addQuestionToSubject(QuestionHeaderDTO question, SubjectDTO subject, UUID createdBy) throws ServiceProviderException;

    void removeQuestionFromSubject(QuestionHeaderDTO question, SubjectDTO subject) throws ServiceProviderException;

    void saveSubject(SubjectDTO subject) throws ServiceProviderException;
}
