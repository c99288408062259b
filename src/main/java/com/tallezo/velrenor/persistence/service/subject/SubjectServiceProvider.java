/*
 * Reads and writes subjects through a SubjectDAO. Every subject a lookup returns first gets its
 * names loaded by a separate SubjectNameDAOJdbc before it is handed back. Because name loading
 * runs inside the same try block, a failure there makes the whole lookup fail even after the
 * subject itself was found. Linking and unlinking pass only the UUIDs of the question and the
 * subject to the DAO, and saving uses the DAO's general save.
 */
package com.tallezo.velrenor.persistence.service.subject;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.SubjectDAO;
import com.tallezo.velrenor.persistence.dao.SubjectNameDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.SubjectDAOJdbc;
import com.tallezo.velrenor.persistence.dao.jdbc.SubjectNameDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;
import com.tallezo.velrenor.pm.dto.SubjectDTO;

import java.util.List;
import java.util.UUID;

/**
 * Implements ISubjectServiceProvider over SubjectDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class SubjectServiceProvider extends BaseServiceProvider implements ISubjectServiceProvider {

    /**
     * Set only by setDAO. It serves the subject queries; name lookups do not go through it.
     */
    SubjectDAO dao;

    public SubjectServiceProvider() {
        super(new SubjectDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        this.dao = (SubjectDAO) dao;
    }

    /**
     * The subject with its names, or null.
     */
    @Override
    public SubjectDTO getSubject(UUID uid) throws ServiceProviderException {
        try {
            // A null subject from the DAO is returned as null, because withNames skips it.
            return withNames(dao.getSubject(uid));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<SubjectDTO> findByClassId(long classId) throws ServiceProviderException {
        try {
            return withNames(dao.findByClassId(classId));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<SubjectDTO> findByQuestionUid(UUID questionUid) throws ServiceProviderException {
        try {
            return withNames(dao.findByQuestionUid(questionUid));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<SubjectDTO> findByQuestionGroupUid(UUID groupUid) throws ServiceProviderException {
        try {
            return withNames(dao.findByQuestionGroupUid(groupUid));
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void addQuestionToSubject(QuestionHeaderDTO question, SubjectDTO subject, UUID createdBy) throws ServiceProviderException {
        try {
            // Only getUid of each DTO is read, so a null question or subject throws
            // NullPointerException before the DAO is called.
            dao.addQuestionToSubject(question.getUid(), subject.getUid(), createdBy);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void removeQuestionFromSubject(QuestionHeaderDTO question, SubjectDTO subject) throws ServiceProviderException {
        try {
            dao.removeQuestionFromSubject(question.getUid(), subject.getUid());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void saveSubject(SubjectDTO subject) throws ServiceProviderException {
        try {
            dao.save(subject);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Fills in names in place and returns the same list. A list of three subjects, for example,
     * costs three name queries after the list query. A null list throws NullPointerException; null
     * elements are skipped.
     */
    private List<SubjectDTO> withNames(List<SubjectDTO> subjects) throws DAOException {
        for (SubjectDTO subject : subjects) {
            withNames(subject);
        }
        return subjects;
    }

    private SubjectDTO withNames(SubjectDTO subject) throws DAOException {
        if (subject != null) {
            // A new name DAO is built for each subject instead of reusing the injected dao.
            SubjectNameDAO names = new SubjectNameDAOJdbc();
            // Replaces any names already set on the DTO with those loaded from the DAO.
            subject.setNames(names.findBySubjectUid(subject.getUid()));
        }
        return subject;
    }
}
