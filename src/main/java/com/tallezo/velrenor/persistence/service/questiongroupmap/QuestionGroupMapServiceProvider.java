/*
 * Carries out question-group filing by forwarding each call to a QuestionGroupMapDAO, held in the
 * dao field that only setDAO assigns here. Question and group DTOs are reduced to their ids, and
 * the question also to its uid, before the DAO call. DAOException is wrapped in
 * ServiceProviderException, while null arguments throw an unwrapped NullPointerException.
 */
package com.tallezo.velrenor.persistence.service.questiongroupmap;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.QuestionGroupMapDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.QuestionGroupMapDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;

/**
 * Implements IQuestionGroupMapServiceProvider over QuestionGroupMapDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class QuestionGroupMapServiceProvider extends BaseServiceProvider implements IQuestionGroupMapServiceProvider {

    QuestionGroupMapDAO dao;

    public QuestionGroupMapServiceProvider() {
        super(new QuestionGroupMapDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException for any DAO that is not a QuestionGroupMapDAO.
        this.dao = (QuestionGroupMapDAO) dao;
    }

    @Override
    public void addQuestionToGroup(QuestionDTO question, QuestionGroupDTO group) throws ServiceProviderException {
        try {
            // The question is sent as both its id and its uid together with the group id, so the
            // DTO must carry both values for the DAO to receive them.
            dao.addQuestionToGroup(question.getId(), question.getUid(), group.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void removeQuestionFromGroup(QuestionDTO question, QuestionGroupDTO group) throws ServiceProviderException {
        try {
            // Uses the same id, uid and group id triple as addQuestionToGroup, so a removal needs
            // the same values that were filed.
            dao.removeQuestionFromGroup(question.getId(), question.getUid(), group.getId());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public void removeQuestionFromAllGroups(Long questionId) throws ServiceProviderException {
        try {
            // Takes the bare id rather than a QuestionDTO, so the caller needs no loaded question;
            // the id goes through unchanged, null included.
            dao.removeQuestionFromAllGroups(questionId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * Points the question's group entries at this (new) revision.
     */
    @Override
    public void updateMapQuestionIds(QuestionDTO question) throws ServiceProviderException {
        try {
            dao.updateMapQuestionIds(question.getId(), question.getUid());
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
