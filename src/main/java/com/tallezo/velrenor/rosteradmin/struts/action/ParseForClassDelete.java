package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.rosteradmin.struts.actionform.RosterUploadActionForm;
import com.tallezo.velrenor.session.Context;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Removes the users named in a roster from the current class (classmanager/RosterDelete.do);
 * their profiles stay. Only users holding DELETE_CLASS_USER may run it, and only in a class.
 */
public class ParseForClassDelete extends ParseForClass {

    @Override
    protected ActionForward initialize(RosterUploadActionForm actionForm, HttpServletRequest request, ActionMessages actionMessages,
            ActionMapping mapping) {
        Context ctx = Context.getContext(request);
        if (ctx.notAuthorized(ClassPrivilege.DELETE_CLASS_USER)) {
            return mapping.findForward("authorizationError");
        }
        if (ctx.getClassDTO() == null) {
            actionMessages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("class.none.msg"));
            saveErrors(request, actionMessages);
            return mapping.findForward("upload");
        }
        return null;
    }

    @Override
    protected void apply(Context ctx, IRosterServiceProvider provider, RosterValidationBean bean) throws ServiceProviderException {
        provider.unregister(bean, Long.valueOf(ctx.getCid()));
    }

    @Override
    public boolean isForDelete() {
        return true;
    }
}
