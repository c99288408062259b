package com.tallezo.velrenor.persistence.service.roster;

import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.beans.UserAndRole;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.pm.dto.ClassDTO;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVStrategy;
import org.apache.struts.upload.FormFile;

/**
 * Defines the general interface for classes which act as roster service
 * providers.
 */
public interface IRosterServiceProvider
{
    /**
     * Sets the minimum field length of fields.
     */
    void setMinimumFieldLength(int minLength);

    /**
     * Indicates whether unique ids should be generated for the roster being
     * imported if registeredno or unique_id is not specified.
     * @return <code>true</code> if unique ids should be generated,
     * <code>false</code> otherwise.
     */
    boolean isGenerateUniqueIds();

    /**
     * Sets whether unique ids should be generated for the roster being imported
     * if registeredno or unique_id is not specified.
     * @param generateUniqueIds a flag indicating whether unique ids should be
     * generated.
     */
    void setGenerateUniqueIds(boolean generateUniqueIds);

    /**
     * Indicates whether passwords should be generated for the roster being
     * imported if no password is specified.
     * @return <code>true</code> if passwords should be generated,
     * <code>false</code> otherwise.
     */
    boolean isGeneratePasswords();

    /**
     * Sets whether passwords should be generated for the roster being imported
     * if no password is specified.
     * @param generatePasswords a flag indicating whether passwords should be
     * generated.
     */
    void setGeneratePasswords(boolean generatePasswords);

    /**
     * Sets whether a lookup should be performed on non updated profiles.
     * @param lookup a flag indicating whether a lookup should be performed for
     * non updated profiles.
     */
    void setLookupNonUpdatedProfiles(boolean lookup);

    /**
     * Generates a unique id based on the specified unique id.
     * @param baseUniqueId the base unique id to query against.
     * @param appendage an optional integer which should be appended to the
     * baseUniqueId if pre-existing unique ids need to be avoided. May be
     * <code>null</code>.
     * @return the unique id.
     * @throws ServiceProviderException
     */
    String generateUniqueId(String baseUniqueId, Integer appendage) throws ServiceProviderException;

    /**
     * Runs necessary registration/unregistration validations which can be performed once against the header of a roster.
     * @return The header validation code resulting from any detected errors (if any).
     */
    AbstractVelreNorRosterServiceProvider.VALIDATE_HEADER_CODES validateHeader() throws ServiceProviderException;

    /**
     * Validates the roster.
     * @param processProfiles flag to specify whether profiles should be processed or not.
     * @return A RosterValidationBean respresenting the result of the validation.
     * @throws ServiceProviderException Thrown if an error occurs during validation.
     */
    RosterValidationBean validate(boolean processProfiles) throws ServiceProviderException;

    /**
     * Saves the roster (DELETE|CREATE|UPDATE).
     * @param validationBean Contains the lists of User and Role FormBeans from validation.
     * @return Errors from the save.
     * @throws ServiceProviderException Thrown on error.
     */
    Set<UserAndRole> save(RosterValidationBean validationBean) throws ServiceProviderException;

    /**
     * Registers the profiles.
     * @param profiles The profiles from validation.
     * @param theClass The class to register the profiles against.
     * @return Any errors from registration.
     * @throws ServiceProviderException Thrown on error.
     */
    List<UserEditActionForm> register(Set<UserAndRole> profiles, ClassDTO theClass) throws ServiceProviderException;

    /**
     * Unregisters the profiles specified in the validation bean from the specified class.
     * @param validationBean The validation bean containing the profiles to unregister.
     * @param classId The class to unregister from.
     * @throws ServiceProviderException Thrown on error.
     */
    void unregister(RosterValidationBean validationBean, Long classId) throws ServiceProviderException;

    /**
     * Deletes the profiles specified in the validation bean.
     * @param validationBean The validation bean containing the profiles to delete.
     * @throws ServiceProviderException Thrown on error.
     */
    void delete(RosterValidationBean validationBean) throws ServiceProviderException;

    /**
     * Sets the maximum permissible role.
     * @param role The maximum role.
     */
    void setMaxRole(RolePrivilegesDTO role);

    /**
     * Sets whether the profiles should be registered in the currently active class.
     * @param register <code>TRUE</code> To register, <code>FALSE</code> otherwise.
     */
    void setRegisterInClass(boolean register);

    /**
     * Sets the CSV Stategy.
     * @param strategy The File's CSV Strategy.
     */
    void setStrategy(CSVStrategy strategy);

    /**
     * Sets the roster file.
     * @param rosterFile The rosterfile.
     */
    void setRosterFile(FormFile rosterFile) throws FileNotFoundException, IOException;
}
