package com.tallezo.velrenor.persistence.service.roster;

import com.tallezo.velrenor.ldap.Searcher;
import com.tallezo.velrenor.ldap.TaAttributeCollection;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.csv.CSVUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Synchronizes with the local LDAP directory.
 *
 * Each user on the roster is looked up in the LDAP directory.
 *
 * The roster format read here is this:
 *
 * username                  MANDATORY     The username is used to locate the user in the LDAP directory.
 * role                      OPTIONAL      If provided, the specified role will be used as the user's role. If it is invalid it results
 *                                           in an error. If it is not specified, a default role is applied.
 */
public class VelreNorLdapRosterServiceProvider extends AbstractVelreNorRosterServiceProvider {
    /**
     * Logger.
     */
    protected static final Log log = LogFactory.getLog(VelreNorLdapRosterServiceProvider.class);

    /**
     * Default.
     */
    public VelreNorLdapRosterServiceProvider() {
        // Both constructors only defer to the base class; all roster behaviour of this provider
        // comes from the overridden hooks below.
        super();
    }

    @Override
    protected boolean updateProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids)
    throws ServiceProviderException {
        // Update, create and delete rows all get the same LDAP check, so the roster action does
        // not change what is verified here.
        return verifyProfile(rosterLine, lineNumber, userForm, rosterValidationBean);
    }

    @Override
    protected boolean createProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids)
    throws ServiceProviderException {
        return verifyProfile(rosterLine, lineNumber, userForm, rosterValidationBean);
    }

    @Override
    protected boolean deleteProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids)
    throws ServiceProviderException {
        return verifyProfile(rosterLine, lineNumber, userForm, rosterValidationBean);
    }

    /**
     * Performs all required verifications for processing.
     * @param rosterLine The line from the CSV file.
     * @param lineNumber Current line number in file.
     * @param userForm The UserForm.
     * @param rosterValidationBean The roster validation bean.
     * @return <code>TRUE</code> On success, <code>FALSE</code> otherwise.
     * @throws ServiceProviderException On error.
     */
    private boolean verifyProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean) throws ServiceProviderException {
        String line = CSVUtils.printLine(rosterLine);

        // The user must exist in the directory before the role is looked at; a miss rejects only
        // this line.
        if (!synch(rosterLine[lineReader.LOGIN_INDEX].trim(), userForm)) {
            rosterValidationBean.addInvalidProfile("UNKOWN_LDAP_USER", line, lineNumber);
            return false;
        }

        if (lineReader.ROLE_SET) {
            RolePrivilegesDTO r = getRole(rosterLine[lineReader.ROLE_INDEX].trim());
            if (r == null) {
                rosterValidationBean.addInvalidProfile("INVALID_ROLE_FIELD", line, lineNumber);
                return false;
            }

            if (!validRole(r)) {
                rosterValidationBean.addInvalidProfile("INSUFFICIENT_ROLE", line, lineNumber);
                return false;

            }

            userForm.setSystemRoleId(r.getId());
        }
        else {
            // With no role column every user gets role id 4; a role column that is present but
            // unrecognised is rejected above rather than falling back to this.
            userForm.setSystemRoleId(4L);
        }

        userForm.setValidated(true);
        // The uid comes from the roster login, not from the directory attributes copied in synch.
        userForm.setUid(rosterLine[lineReader.LOGIN_INDEX].trim());

        return true;
    }

    /**
     * Synchronizes the currently managed UserForm with its LDAP directory counterpart.
     *
     * @param username Username of the user to locate.
     * @param uaf The UserForm to associate the LDAP user with.
     * @return <code>TRUE</code> On success, <code>FALSE</code> otherwise (if it could not be located).
     * @throws ServiceProviderException On error.
     */
    private boolean synch(String username, UserEditActionForm uaf) throws ServiceProviderException {
        boolean located = false;

        Searcher searcher = null;

        try {
            searcher = new Searcher();

            Searcher.LocateHitInfo locateHitInfo = searcher.locate(username);

            // Set our found flag.
            located = (locateHitInfo != null);

            if (located) {
                TaAttributeCollection attributes = locateHitInfo.getTaAttributes();

                if (attributes == null) {
                    // Missing attributes abort the whole import by throwing, instead of flagging a
                    // single line.
                    PropertyUtils.setProperty(uaf, "uid", username);

                    String msg = String.format("Unable to import user '%s',  unable to retrieve user information from LDAP directory", username);
                    if (logger.isWarnEnabled()) {
                        logger.warn(msg);
                    }

                    // Not much point even continuing we're in deep trouble, it may mean our configuration is incorrect.
                    throw new ServiceProviderException(msg);
                }
                else {
                    // Set all LDAP properties regardless of whether they're already set or not.
                    attributes.setProperties(uaf);
                }
            }
        }
        catch (Exception ex) {
            // Every failure, including the exception thrown above, leaves as a
            // ServiceProviderException wrapping the cause.
            throw new ServiceProviderException(ex);
        }
        finally {
            if (searcher != null) {
                try {
                    // A failed close is only logged, so it cannot replace the result or an
                    // exception already on its way out.
                    searcher.close();
                }
                catch (Exception ex) {
                    log.warn(String.format("Error closing searcher: %s", ex.getMessage()));
                }
            }
        }

        return located;
    }

    /**
     * This provider does not process extra user fields so this implementation yields nothing.
     *
     * @return Always returns an empty list.
     */
    @Override
    protected List<UserFieldDTO> getAllUserFields() throws ServiceProviderException {
        // A fresh list each call, so callers may modify it.
        return new ArrayList<UserFieldDTO>();
    }
}
