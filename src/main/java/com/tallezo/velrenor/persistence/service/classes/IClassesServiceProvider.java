/*
 * Declares the class service: single-class lookups by id, UUID, name and course id, list queries,
 * a multi-filter search, and three ways to store, namely the UUID alone, the ClassDTO alone, or a
 * whole class definition with instructor setup.
 */
package com.tallezo.velrenor.persistence.service.classes;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import gateway.ClassConf;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Classes: lookups and saving.
 */
public interface IClassesServiceProvider extends IBaseServiceProvider {
    /**
     * Takes the numeric id directly, next to the inherited generic findByTheId.
     */
    ClassDTO findByID(long id) throws ServiceProviderException;

    ClassDTO findByUid(UUID uid) throws ServiceProviderException;

    ClassDTO findClassByName(String name) throws ServiceProviderException;

    ClassDTO findActiveByCourseId(String courseId) throws ServiceProviderException;

    List<ClassDTO> findClassesByInstructorId(long instructorId) throws ServiceProviderException;

    List<ClassDTO> findSelfRegister(String query) throws ServiceProviderException;

    List<ClassDTO> findByDefaultRole(long roleId) throws ServiceProviderException;

    List<ClassDTO> findByAnonymousAccess() throws ServiceProviderException;

    List<ClassDTO> findActiveWithoutRole(long userId, boolean isAnonymous) throws ServiceProviderException;

    List<ClassDTO> loadActive() throws ServiceProviderException;

    List<ClassDTO> loadAll() throws ServiceProviderException;

    List<ClassDTO> findDeleted() throws ServiceProviderException;

    /**
     * dateCriteria is a plain int whose meaning is left to the implementation; the provider passes
     * it on unchanged.
     */
    List<ClassDTO> classSearch(Map<String, Object> exact, Map<String, String> anywhere, Date dateModified, int dateCriteria, List<Long> exactInstructorIds) throws ServiceProviderException;

    void saveUid(long cid, UUID uid) throws ServiceProviderException;

    void persistClassDTO(ClassDTO classDTO) throws ServiceProviderException;

    /**
     * grantInstructor and externalRole control the optional instructor steps; externalRole only
     * matters when grantInstructor is true.
     */
    void persistClassDefinition(ClassConf cc, boolean grantInstructor, String externalRole) throws ServiceProviderException;
}
