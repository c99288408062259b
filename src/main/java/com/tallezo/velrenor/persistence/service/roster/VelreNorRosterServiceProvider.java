package com.tallezo.velrenor.persistence.service.roster;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.ldap.TaLdapManager;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.roster.exception.ValidationFieldException;
import com.tallezo.velrenor.persistence.service.roster.support.RosterValidationBean;
import com.tallezo.velrenor.persistence.service.roster.utils.LineReader;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.pm.dto.UserFieldDTO;
import com.tallezo.velrenor.session.auth.utilities.password.IPasswordUtils;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;
import com.tallezo.velrenor.useradmin.struts.actionform.UserEditActionForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.csv.CSVUtils;

/**
 * Handles all roster related services for standard VelreNor rosters.
 */
public class VelreNorRosterServiceProvider extends AbstractVelreNorRosterServiceProvider {
    /**
     * Default.
     */
    public VelreNorRosterServiceProvider() {
        super();
    }

    @Override
    protected boolean updateProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids)
    throws ServiceProviderException {
        String line = CSVUtils.printLine(rosterLine);

        /**
         * Set email and student id to empty string so if they have not been
         * updated, we can still use them when verifying uniqueness with
         * the other already gathered fields. We use null for our email and
         * studentid checks because they may not be imported.
         */
        String email = "";
        String studentid = "";

        /**
         * Flags indicating whether we need to verify the email and student id.
         */
        boolean checkEmail = false;
        boolean checkStudentid = false;

        /**
         * Flag to indicate whether we need to update the profile.
         */
        boolean update = false;

        for (int i = 0; i < rosterLine.length; i++) {
            String value = parseForUpdate(rosterLine[i]);

            // A cell parsed to "IGNORE" leaves that field as it is; a null value still goes
            // through and clears the fields that accept it.
            if (value == null || !value.equals("IGNORE")) {

                /**
                 * Users on a roster can have the following fields set:
                 * - first
                 * - last
                 * - role
                 * - middle
                 * - email
                 * - studentid
                 * - password
                 * - extra
                 * - validate
                 */
                if (lineReader.FIRST_SET && i == lineReader.FIRST_INDEX) {
                    // The update flag only ever moves from false to true; once any column differs,
                    // the profile is marked for update.
                    update = (!userForm.getGivenName().equals(value)) ? true : update;
                    userForm.setGivenName(value);
                }
                if (lineReader.LAST_SET && i == lineReader.LAST_INDEX) {
                    update = (!userForm.getSn().equals(value)) ? true : update;
                    userForm.setSn(value);
                }
                if (lineReader.ROLE_SET && i == lineReader.ROLE_INDEX) {
                    // The role is looked up from the trimmed raw cell rather than the parsed
                    // value.
                    RolePrivilegesDTO r = getRole(rosterLine[lineReader.ROLE_INDEX].trim());
                    if (r == null) {
                        rosterValidationBean.addInvalidProfile("INVALID_ROLE_FIELD", line, lineNumber);
                        return false;
                    }
                    else if (!validRole(r)) {
                        rosterValidationBean.addInvalidProfile("INSUFFICIENT_ROLE", line, lineNumber);
                        return false;

                    }
                    update = (r.getId() != userForm.getSystemRoleId()) ? true : update;
                    userForm.setSystemRoleId(r.getId());
                }
                if (lineReader.MIDDLE_SET && i == lineReader.MIDDLE_INDEX) {
                    // A middle initial is at most one character; an empty value is accepted.
                    if (value != null && value.length() > 1) {
                        rosterValidationBean.addInvalidProfile("INVALID_INITIAL_FIELD", line, lineNumber);
                        return false;
                    }
                    else {
                        update = (!userForm.getMi().equals(value)) ? true : update;
                        userForm.setMi(value);
                    }
                }
                if (lineReader.EMAIL_SET && i == lineReader.EMAIL_INDEX) {
                    if (value != null) {
                        try {
                            new InternetAddress(value);
                            if (emails.contains(value)) {
                                rosterValidationBean.addInvalidProfile("DUPLICATE_EMAIL_FIELD", line, lineNumber);
                                return false;
                            }
                        }
                        catch (AddressException e) {
                            rosterValidationBean.addInvalidProfile("INVALID_EMAIL_FIELD", line, lineNumber);
                            return false;
                        }
                        update = (!value.equals(userForm.getEmail())) ? true : update;
                        // checkEmail takes the running update flag, so a change in an earlier
                        // column also sends an unchanged email through verifyUnique.
                        checkEmail = update;
                        email = value;
                        // An unchanged email is reserved in the roster set right away; a changed
                        // one is reserved and set on the form only once verifyUnique passes.
                        if (!update) {
                            emails.add(value);
                        }
                    }
                    else {
                        // A null email is recorded in the set as well and clears the form's email.
                        emails.add(value);
                        update = (userForm.getEmail() != value) ? true : update;
                        userForm.setEmail(value);
                    }
                }
                if (lineReader.STUDENT_ID_SET && i == lineReader.STUDENT_ID_INDEX) {
                    if (value != null) {
                        if (studentids.contains(value)) {
                            rosterValidationBean.addInvalidProfile("DUPLICATE_STUDENTID_FIELD", line, lineNumber);
                            return false;
                        }
                        update = (!value.equals(userForm.getStudentID())) ? true : update;
                        checkStudentid = update;
                        studentid = value;
                        if (!update) {
                            studentids.add(value);
                        }
                    }
                    else {
                        update = (userForm.getStudentID() != value) ? true : update;
                        userForm.setStudentID(value);
                        studentids.add(value);
                    }
                }
                if (lineReader.PASSWORD_SET && i == lineReader.PASSWORD_INDEX) {
                    // On update a password column must hold a value of at least
                    // defaultPasswordLength; unlike create, nothing is generated here.
                    if (value == null || value.length() < defaultPasswordLength) {
                        rosterValidationBean.addInvalidProfile("INVALID_PASSWORD_FIELD", line, lineNumber);
                        return false;
                    }
                    else {
                        String password;

                        try {
                            IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
                            password = passwordUtils.encryptPassword(value);
                        }
                        catch (Exception e) {
                            rosterValidationBean.addInvalidProfile("INVALID_PASSWORD_FIELD", line, lineNumber);
                            logger.error(String.format("An error occured encrypting the password for user with uid '%s'.", userForm.getUid()), e);
                            return false;
                        }
                        // The form's password is compared with and replaced by the encrypted
                        // value; create sets the plain value instead.
                        update = (!userForm.getUserPassword().equals(password)) ? true : update;
                        userForm.setUserPassword(password);
                        userForm.setUserPasswordConfirm(password);
                    }
                }

                //set extra fields to new values
                if(lineReader.getExtraFields().size() > 0) {
                    userForm.setExtraFields(parseExtraFields(lineReader, rosterLine));
                    update = true;
                }

                if (lineReader.VALIDATE_SET && i == lineReader.VALIDATE_INDEX) {
                    // Parsed with parseForCreate from the raw cell, so "IGNORE" handling does not
                    // apply to the value passed on.
                    String valid = parseForCreate(rosterLine[lineReader.VALIDATE_INDEX]);

                    try {
                        boolean validated = this.markAsValid(valid);
                        update = (userForm.isValidated() != validated) ? true : update;
                        userForm.setValidated(validated);
                    }
                    catch (Exception e) {
                        rosterValidationBean.addInvalidProfile("INVALID_VALIDATE_FIELD", line, lineNumber);
                        return false;
                    }
                }
            }
        }

        // Uniqueness is checked only after every column is read, so a changed email and student id
        // can be checked together in one query.
        if (!this.verifyUnique(email, studentid, checkEmail, checkStudentid, userForm, rosterValidationBean, line, lineNumber, emails, studentids)) {
            return false;
        }

        // Set only when every check passed; a rejected line returns before reaching this.
        userForm.setUpdate(update);

        return true;
    }

    /**
     * Determines the validated state of a profile based on the specified form field.
     * @param validField The form field value.
     * @return <code>FALSE</code> for "true" or "yes", <code>TRUE</code> for "false" or "no".
     * @throws ValidationFieldException Thrown if the specified field value is invalid.
     */
    private boolean markAsValid(String validField) throws ValidationFieldException {
        // If set to true, or yes mark as invalid.
        if ("true".equalsIgnoreCase(validField) || "yes".equalsIgnoreCase(validField)) {
            return false;
        }
        // If set to false, or no mark as valid.
        else if ("false".equalsIgnoreCase(validField) || "no".equalsIgnoreCase(validField)) {
            return true;
        }

        // Any other text, including null, is rejected here; for example "YES" gives false and "No"
        // gives true.
        throw new ValidationFieldException();
    }

    @Override
    protected boolean createProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids) throws ServiceProviderException {
        String line = CSVUtils.printLine(rosterLine);

        // Create needs both first and last name columns; without either, the line fails with
        // REQUIRED_FIELD_MISSING.
        userForm.setUid(rosterLine[lineReader.LOGIN_INDEX].trim());

        if (lineReader.FIRST_SET && lineReader.LAST_SET) {
            userForm.setGivenName(rosterLine[lineReader.FIRST_INDEX].trim());
            userForm.setSn(rosterLine[lineReader.LAST_INDEX].trim());

            /**
             * Set email and student id to empty string so if they are null,
             * we can use the distinction for verifying uniqueness with the
             * other already gathered fields.
             */
            String email = "";
            String studentid = "";

            /**
             * Flags indicating whether we need to verify the email and student id.
             */
            boolean checkEmail = false;
            boolean checkStudentid = false;

            if (lineReader.EMAIL_SET) {
                email = this.parseForCreate(rosterLine[lineReader.EMAIL_INDEX]);

                if (email != null) {
                    try {
                        new InternetAddress(email);
                        // verify, outside of other semantic rules, that the email address doesn't exist in the roster
                        if (emails.contains(email)) {
                            rosterValidationBean.addInvalidProfile("DUPLICATE_EMAIL_FIELD", line, lineNumber);
                            return false;
                        }
                    }
                    catch (AddressException e) {
                        rosterValidationBean.addInvalidProfile("INVALID_EMAIL_FIELD", line, lineNumber);
                        return false;
                    }

                    checkEmail = true;
                }
                else {
                    // A null email goes straight onto the form; a non-null one is set only after
                    // verifyUnique accepts it.
                    userForm.setEmail(email);
                }
            }
            if (lineReader.STUDENT_ID_SET) {
                studentid = this.parseForCreate(rosterLine[lineReader.STUDENT_ID_INDEX]);
                if (studentid != null) {
                    // An empty student id is rejected on create, while null leaves it unset.
                    if (studentid.length() == 0) {
                        rosterValidationBean.addInvalidProfile("INVALID_STUDENTID_FIELD", line, lineNumber);
                        return false;
                    }
                    // verify, outside of other semantic rules, that the studentid doesn't exist in the roster
                    else if (studentids.contains(studentid)) {
                        rosterValidationBean.addInvalidProfile("DUPLICATE_STUDENTID_FIELD", line, lineNumber);
                        return false;
                    }
                    checkStudentid = true;
                }
                else {
                    userForm.setStudentID(studentid);
                }
            }

            // Run before the role, initial and password checks, so a line rejected by those later
            // checks still keeps its email and student id reserved in the roster sets.
            if (!verifyUnique(email, studentid, checkEmail, checkStudentid, userForm, rosterValidationBean, line, lineNumber, emails, studentids)) {
                return false;
            }

            if (lineReader.ROLE_SET) {
                RolePrivilegesDTO r = getRole(rosterLine[lineReader.ROLE_INDEX].trim());
                if (r == null) {
                    rosterValidationBean.addInvalidProfile("INVALID_ROLE_FIELD", line, lineNumber);
                    return false;
                }
                else if (!validRole(r)) {
                    rosterValidationBean.addInvalidProfile("INSUFFICIENT_ROLE", line, lineNumber);
                    return false;

                }
                userForm.setSystemRoleId(r.getId());
            }
            if (lineReader.MIDDLE_SET) {
                String middle = this.parseForCreate(rosterLine[lineReader.MIDDLE_INDEX]);
                if (middle != null && middle.length() > 1) {
                    rosterValidationBean.addInvalidProfile("INVALID_INITIAL_FIELD", line, lineNumber);
                    return false;
                }
                userForm.setMi(middle);
            }
            if (lineReader.PASSWORD_SET) {
                String password = this.parseForCreate(rosterLine[lineReader.PASSWORD_INDEX]);
                if (password == null || password.length() == 0) {
                    // An empty or missing password is generated rather than rejected.
                    userForm.setUserPassword(password);
                    this.generatePassword(userForm);
                }
                else {
                    if (password.length() < defaultPasswordLength) {
                        rosterValidationBean.addInvalidProfile("INVALID_PASSWORD_FIELD", line, lineNumber);
                        return false;
                    }
                    userForm.setUserPassword(password);
                }
                // The confirmation always mirrors the stored password, whether read or generated.
                userForm.setUserPasswordConfirm(userForm.getUserPassword());
            }

            //set extra fields
            if(lineReader.getExtraFields().size() > 0) {
                userForm.setExtraFields(parseExtraFields(lineReader, rosterLine));
            }

            // Starts as validated when LDAP is on or validation is not required; a validate column
            // overrides this.
            boolean validated = TaLdapManager.isEnabled() || !VelreNorSystemConfiguration.isREQUIRE_USER_VALIDATION();
            if (lineReader.VALIDATE_SET) {
                String valid = this.parseForCreate(rosterLine[lineReader.VALIDATE_INDEX]);

                try {
                    validated = this.markAsValid(valid);
                }
                catch (Exception e) {
                    rosterValidationBean.addInvalidProfile("INVALID_VALIDATE_FIELD", line, lineNumber);
                    return false;
                }
            }
            userForm.setValidated(validated);

            // Set this here in case we don't have a password
            this.generatePassword(userForm);
            if (userForm.getUserPassword() == null) {
                // no password given and none generated: the profile could not be stored
                rosterValidationBean.addInvalidProfile("INVALID_PASSWORD_FIELD", line, lineNumber);
                return false;
            }
        }
        else {
            rosterValidationBean.addInvalidProfile("REQUIRED_FIELD_MISSING", line, lineNumber);
            return false;
        }

        return true;

    }

    /**
     * Collects the values of the extra fields from the roster line, keyed by header.
     */
    private Map<String, String> parseExtraFields(LineReader lineReader, String[] rosterLine) {
        // Values are taken raw and untrimmed; each index from the line reader must lie within the
        // line.
        HashMap<String, String> output = new HashMap<String, String>();

        for(Map.Entry<String, Integer> curEntry : lineReader.getExtraFields().entrySet()) {
            String header = curEntry.getKey();
            int index = curEntry.getValue();

            String value = rosterLine[index];
            output.put(header, value);
        }

        return output;
    }

    @Override
    protected boolean deleteProfile(String[] rosterLine, int lineNumber, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, Set<String> emails, Set<String> studentids)
    throws ServiceProviderException {
        // Deleting needs only the uid, so no other column is checked.
        userForm.setUid(this.parseForCreate(rosterLine[lineReader.LOGIN_INDEX]));
        return true;
    }

    /**
     * Verifies the uniqueness of the specified fields, using the information from the specified <code>UserEditActionForm</code>.
     *
     * @param email The email address.
     * @param studentid The student id.
     * @param checkEmail Whether we should verifiy the uniqueness of <code>email</code>.
     * @param checkStudentid Whether we should verifiy the uniqueness of <code>studentid</code>.
     * @param userForm The UserEditActionForm
     * @param rosterValidationBean The RosterValidationBean.
     * @param line The line in the roster where the profile is defined.
     * @param lineNumber The line number in the roster where the profile is defined.
     * @param emails The email address in use.
     * @param studentids The student id's in use.
     * @return <code>TRUE</code> If the fields are unique, <code>FALSE</code> otherwise.
     * @throws ServiceProviderException If the lookup of non unique profiles fails.
     */
    private boolean verifyUnique(String email, String studentid, boolean checkEmail, boolean checkStudentid, UserEditActionForm userForm, RosterValidationBean rosterValidationBean, String line, int lineNumber, Set<String> emails, Set<String> studentids) throws ServiceProviderException {
        /**
         * Check that neither email nor studentid are in use.
         */
        if (checkEmail && checkStudentid) {
            try {
                // With both changed, one lookup by uid, student id and email decides; any match
                // rejects the line without saying which field clashed.
                List<UserDTO> profiles = profileServiceProvider.findNonUniqueProfiles(userForm.getUid(), studentid, email);

                if (profiles != null && !profiles.isEmpty()) {
                    rosterValidationBean.addInvalidProfile("NON_UNIQUE_FIELDS", line, lineNumber);
                    return false;
                }
                else {
                    // The roster sets and the form change only once the lookup finds no clash.
                    studentids.add(studentid);
                    userForm.setStudentID(studentid);
                    emails.add(email);
                    userForm.setEmail(email);
                    return true;
                }
            }
            catch (Exception e) {
                throw new ServiceProviderException(e);
            }
        }
        else {
            /**
             * Check that email is not in use.
             */
            if (checkEmail) {
                if (this.emailInUse(email, userForm.getUid())) {
                    rosterValidationBean.addInvalidProfile("NON_UNIQUE_EMAIL_FIELD", line, lineNumber);
                    return false;
                }
                else {
                    emails.add(email);
                    userForm.setEmail(email);
                }
            }
            /**
             * Check that student id is not in use.
             */
            else {
                // With neither flag set nothing is checked and the line is accepted as is.
                if (checkStudentid) {
                    if (this.studentIDInUse(studentid, userForm.getUid())) {
                        rosterValidationBean.addInvalidProfile("NON_UNIQUE_STUDENTID_FIELD", line, lineNumber);
                        return false;
                    }
                    else {
                        studentids.add(studentid);
                        userForm.setStudentID(studentid);
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected List<UserFieldDTO> getAllUserFields() throws ServiceProviderException {
        // Unlike the LDAP provider, extra user fields come from the user field service.
        return ServiceFactory.userFieldService().getUserFields();
    }
}
