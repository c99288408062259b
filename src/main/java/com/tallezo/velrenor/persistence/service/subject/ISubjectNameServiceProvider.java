/*
 * Service contract that lists the name records of one subject, identified by its UUID, and reports
 * failure as ServiceProviderException.
 */
package com.tallezo.velrenor.persistence.service.subject;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.SubjectNameDTO;

import java.util.List;
import java.util.UUID;

/**
 * The names of subjects, one for each language.
 */
public interface ISubjectNameServiceProvider extends IBaseServiceProvider {
    List<SubjectNameDTO> findBySubjectUid(UUID subjectUid) throws ServiceProviderException;
}
