/*
 * Adds to GenericDAO subject lookups by UUID, class, question or question group, and writes that
 * link or unlink a question and a subject by their UUIDs. Among the writes, addClassToFirstSubject
 * alone takes a numeric class id.
 */
package com.tallezo.velrenor.persistence.dao;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.util.List;
import java.util.UUID;

public interface SubjectDAO extends GenericDAO {
    SubjectDTO getSubject(UUID uid) throws DAOException;

    List<SubjectDTO> findByClassId(long classId) throws DAOException;

    List<SubjectDTO> findByQuestionUid(UUID questionUid) throws DAOException;

    List<SubjectDTO> findByQuestionGroupUid(UUID groupUid) throws DAOException;

    void addQuestionToSubject(UUID questionUid, UUID subjectUid, UUID createdBy) throws DAOException;

    void removeQuestionFromSubject(UUID questionUid, UUID subjectUid) throws DAOException;

    void addClassToFirstSubject(long cid) throws DAOException;
}
