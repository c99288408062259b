package com.tallezo.velrenor.rosteradmin.struts.action;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.IRosterServiceProvider;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.roleprivileges.ClassPrivilege;
import com.tallezo.velrenor.session.Context;

/**
 * Removes the users named in a roster from the current class (classmanager/RosterDelete.do);
 * their profiles stay. Only users holding DELETE_CLASS_USER may run it, and only in a class.
 */
public class ParseForClassDelete extends ParseForClass {

    @Override
    protected ClassPrivilege privilege() {
        return ClassPrivilege.DELETE_CLASS_USER;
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
