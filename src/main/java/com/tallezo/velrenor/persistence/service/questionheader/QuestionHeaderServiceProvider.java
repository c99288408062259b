/*
 * Carries out the question header service by forwarding every call, with its arguments unchanged,
 * to a QuestionHeaderDAO held in the dao field, which only setDAO assigns here. Unlike the group
 * service, the PRIVACY_LEVEL enum, the QuestionSearcher, the pager and the group DTO all reach the
 * DAO as they are, so null handling and paging rules live there. DAOException is wrapped in
 * ServiceProviderException, and no other exception is caught.
 */
package com.tallezo.velrenor.persistence.service.questionheader;

import com.tallezo.velrenor.dao.manager.exception.DAOException;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.dao.QuestionHeaderDAO;
import com.tallezo.velrenor.persistence.dao.jdbc.QuestionHeaderDAOJdbc;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.QuestionSearcher;
import com.tallezo.velrenor.pm.Constants.PRIVACY_LEVEL;
import com.tallezo.velrenor.pm.QuestionSorterPager;
import com.tallezo.velrenor.pm.dto.QuestionGroupDTO;
import com.tallezo.velrenor.pm.dto.QuestionHeaderDTO;

import java.util.List;
import java.util.UUID;

/**
 * Implements IQuestionHeaderServiceProvider over QuestionHeaderDAOJdbc; DAO failures are rethrown as
 * ServiceProviderException.
 */
public class QuestionHeaderServiceProvider extends BaseServiceProvider implements IQuestionHeaderServiceProvider {

    QuestionHeaderDAO dao;

    public QuestionHeaderServiceProvider() {
        super(new QuestionHeaderDAOJdbc());
    }

    @Override
    protected GenericDAO dao() {
        return dao;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
        // The cast throws ClassCastException for any DAO that is not a QuestionHeaderDAO.
        this.dao = (QuestionHeaderDAO) dao;
    }

    @Override
    public QuestionHeaderDTO getQuestionHeader(UUID uid) throws ServiceProviderException {
        try {
            // The DAO's result is returned as is, with no parent or group data added.
            return dao.getQuestionHeader(uid);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The class's header with this uid, or else the one cloned from it.
     */
    @Override
    public QuestionHeaderDTO getQuestionHeaderByUidOrClonedFrom(UUID uid, long classId) throws ServiceProviderException {
        try {
            // uid and classId both go through untouched, so nothing here checks them for null.
            return dao.getQuestionHeaderByUidOrClonedFrom(uid, classId);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The headers of the classes' questions visible at the privacy, deleted or not.
     */
    @Override
    public List<QuestionHeaderDTO> getQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted, QuestionSorterPager pager) throws ServiceProviderException {
        try {
            // The pager is forwarded untouched; to get a page and its total, call
            // countQuestionsByClassIds with the same classIds, privacy and deleted.
            return dao.getQuestionsByClassIds(classIds, privacy, deleted, pager);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int countQuestionsByClassIds(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException {
        try {
            return dao.countQuestionsByClassIds(classIds, privacy, deleted);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * As getQuestionsByClassIds, for the questions in no group.
     */
    @Override
    public List<QuestionHeaderDTO> getQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted, QuestionSorterPager pager) throws ServiceProviderException {
        try {
            // Pair this with countQuestionNotInGroups, using the same classIds, privacy and
            // deleted, to get the total behind a page.
            return dao.getQuestionNotInGroups(classIds, privacy, deleted, pager);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public int countQuestionNotInGroups(Long[] classIds, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException {
        try {
            return dao.countQuestionNotInGroups(classIds, privacy, deleted);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    /**
     * The headers of the questions the searcher selects, ordered and paged by the pager (by name when
     * it is null).
     */
    @Override
    public List<QuestionHeaderDTO> searchQuestions(QuestionSearcher searcher, QuestionSorterPager pager) throws ServiceProviderException {
        try {
            // The searcher goes to the DAO unread, so this method applies no defaults or checks to
            // its fields.
            return dao.searchQuestions(searcher, pager);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public Integer countSearchQuestions(QuestionSearcher searcher) throws ServiceProviderException {
        try {
            // There is no pager argument, so nothing here limits the count to one page.
            return dao.countSearchQuestions(searcher);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }

    @Override
    public List<String> getInfoFieldsByQuestionGroup(QuestionGroupDTO group, PRIVACY_LEVEL privacy, boolean deleted) throws ServiceProviderException {
        try {
            // The whole group DTO is passed rather than its id, so the DAO chooses which of its
            // fields to read.
            return dao.getInfoFieldsByQuestionGroup(group, privacy, deleted);
        } catch (DAOException e) {
            throw new ServiceProviderException(e);
        }
    }
}
