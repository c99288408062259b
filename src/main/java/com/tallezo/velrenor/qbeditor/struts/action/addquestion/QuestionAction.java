package com.tallezo.velrenor.qbeditor.struts.action.addquestion;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import gateway.question.Fields;
import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * A superclass for Actions that modify questions.  This contains just one method,
 * getFields, which accesses uids from the request object and returns the appropriate
 * Fields.
 * 
 */

public abstract class QuestionAction extends Action {

    /**
     * Gets the question Fields from a question uid.  The uid is the user-visible
     * version of the question, as opposed to primary key, which is the internal
     * version.
     * 
     * @param request
     * @return
     */
    protected Fields getFields(HttpServletRequest request) {

        // The uid is the question's public UUID, not its database id.
        String uidString = request.getParameter("uid");
        UUID questionUid = null;
        // Null, empty and unparsable values all leave questionUid null, which callers treat as "no
        // existing question".
        if ((uidString != null) && (!uidString.isEmpty())) {
            try {
                questionUid = UUID.fromString(uidString);
            }
            catch (Exception e) {
                // an invalid uid is treated as no uid
            }
        }

        if (questionUid != null) {

            return getQuestionFields(questionUid);
        }
        return null;

    }

    /**
     * Loads the current revision for the uid. A ServiceProviderException, UnknownModeException or
     * InitException is rethrown as an IllegalStateException.
     */
    private Fields getQuestionFields(UUID uid) {
        Question qu = null;

        //gets question DTO from the persistence services
        QuestionDTO qdto = null;
        try {
            qdto = ServiceFactory.questionService().getCurrentRevision(uid);
            qu = Question.getQuestion(qdto);
        }
        catch (ServiceProviderException e1) {
            throw new IllegalStateException("Could not load question " + uid, e1);
        }
        catch (UnknownModeException e) {
            throw new IllegalStateException("Could not load question " + uid, e);
        }
        catch (InitException e) {
            throw new IllegalStateException("Could not load question " + uid, e);
        }

        // Both are needed: either lookup may yield null.
        if ((qdto != null) && (qu != null)) {
            qu.initialize(null);
            Fields fields = new Fields(qu);
            //fields need original question id so that we can replace the dto in the db
            fields.setProperty("id", new Long(qdto.getId()).toString());
            return fields;
        }
        else {
            return null;
        }
    }
}
