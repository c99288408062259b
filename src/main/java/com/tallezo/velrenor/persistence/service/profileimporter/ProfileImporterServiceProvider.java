/*
 * Searches the configured LDAP directory for user entries that match a profile. findByProfile
 * first turns the profile's filled attribute properties into search criteria. It then queries each
 * configured container in turn, each with its own bound context, scope, base and filter, and turns
 * every hit into a new UserActionForm added to one set. The class has no DAO: dao() returns null
 * and setDAO discards its argument.
 */
package com.tallezo.velrenor.persistence.service.profileimporter;

import com.tallezo.velrenor.ldap.Container;
import com.tallezo.velrenor.ldap.TaAttributeCollection;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.ldap.TaLdapProperties;
import com.tallezo.velrenor.persistence.dao.GenericDAO;
import com.tallezo.velrenor.persistence.service.base.BaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.useradmin.struts.actionform.UserActionForm;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Searches the directory containers of the LDAP configuration; it keeps no data of its own, so it
 * has no DAO.
 */
public class ProfileImporterServiceProvider extends BaseServiceProvider implements IProfileImporterServiceProvider {

    public ProfileImporterServiceProvider() {
        super(null);
    }

    @Override
    protected GenericDAO dao() {
        return null;
    }

    @Override
    protected void setDAO(GenericDAO dao) {
    }

    /**
     * The directory entries, in every container, whose attributes equal the profile's non-empty
     * attributes (uid, names, email, student id), as profiles filled from the entries.
     */
    @Override
    public Set<UserActionForm> findByProfile(UserActionForm profile) throws ServiceProviderException {
        Set<UserActionForm> found = new HashSet<UserActionForm>();
        try {
            TaAttributeCollection criteria = new TaAttributeCollection();
            for (String name : TaLdapProperties.TaAttributeNames) {
                // "studentID" is no bean property name (getStudentID gives "StudentID")
                Object value = PropertyUtils.isReadable(profile, name)
                        ? PropertyUtils.getSimpleProperty(profile, name) : null;
                // Null and empty values are left out, so only the properties the profile fills
                // narrow the search; unreadable names were already turned into null above.
                if (value != null && value.toString().length() > 0) {
                    criteria.put(name, value.toString());
                }
            }
            for (Container container : TaLdapManager.getInstance().getTaLdapProperties().getContainers()) {
                // Each container gets its own context, which the finally block closes even when
                // the search or the conversion throws.
                DirContext ctx = container.bindSearchUser();
                try {
                    SearchControls controls = new SearchControls();
                    controls.setSearchScope(container.getSearchScope());
                    controls.setReturningAttributes(container.getRequiredLdapAttributes());
                    NamingEnumeration<SearchResult> results = ctx.search(container.getBase(),
                            container.createFilter(criteria), controls);
                    while (results.hasMore()) {
                        UserActionForm entry = new UserActionForm();
                        // A new form is made for each hit; because results go into a HashSet, hits
                        // that UserActionForm's equals treats as equal appear once.
                        container.getTaAttributes(results.next().getAttributes()).setProperties(entry);
                        found.add(entry);
                    }
                } finally {
                    ctx.close();
                }
            }
        } catch (Exception e) {
            // An exception from reading properties, binding or searching aborts the whole call, so
            // hits already gathered from earlier containers are discarded.
            logger.error(e);
            throw new ServiceProviderException(e);
        }
        return found;
    }
}
