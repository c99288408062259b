/*
 * Authenticates users against profiles stored through the profile service. It supports login with
 * a login and password, login with a uid/token cookie pair, and an anonymous user. Password and
 * cookie logins both go through getValidUser, which rejects unknown, disabled and deleted
 * accounts. Each then compares a value produced by the configured password utility using matches.
 * A password reset writes the encrypted new password back to the profile, which also changes one
 * of the inputs to the cookie token.
 */
package com.tallezo.velrenor.session.auth;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.persistence.service.systemproperty.SystemConstants;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.auth.utilities.password.IPasswordUtils;
import com.tallezo.velrenor.session.auth.utilities.password.PasswordUtilsFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class DBAuth extends AbstractAuth implements SecurityService
{
  public UserDTO authenticate(String uid, String userPassword) throws Exception
  {

    // Argument checks run before any profile lookup, so bad input fails without touching the
    // database.
    verifyAuthenticationAttributes(uid, userPassword, new StringBuilder(this.getClass().getName()).append(".authenticate(String uid, String password)").toString());

    UserDTO user = getValidUser(uid);

    // Validate that the user has a password
    if (user.getUserPassword() == null || user.getUserPassword().trim().length() == 0)
    {
      // A blank or whitespace-only stored password can never authenticate, so it is reported as an
      // error rather than as invalid credentials.
      String errorMessage = MessageUtils.getMessage("DBAuth.UserHasNoPasswordInDatabase", new Object[] { uid });
      logger.error(errorMessage);
      throw new RuntimeException(errorMessage);
    }
    else
    {
      // Get the password utility
      IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
      // The supplied password is encrypted with the currently configured utility and compared to
      // the stored value, so a match is only possible when the stored value came from that same
      // utility.
      boolean authenticationStatus = matches(user.getUserPassword(), passwordUtils.encryptPassword(userPassword));
      if (!authenticationStatus)
      {
        throw new InvalidCredentialsException();
      }
    }

    return user;
  }

  /**
   * Loads the profile by login and throws unless it exists and is neither disabled nor deleted;
   * when both flags are set, the disabled exception wins. Every exception is logged here and
   * rethrown unchanged, so callers still see the specific exception types.
   */
  private UserDTO getValidUser(String uid) throws Exception
  {
    try
    {
      // Check if the user exists in the database
      IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
      UserDTO user = profileServiceProvider.findProfileByLogin(uid);
      if (user == null)
      {
        throw new InvalidCredentialsException();
      }

      // Verify that the account isn't disabled
      if (user.getDisabled() != 0 || user.getDeleted() != 0)
      {
        logger.info(MessageUtils.getMessage("INFO_ACCOUNT_ATHENTICATION_DISABLED", new Object[] { uid }));

        if (user.getDisabled() != 0)
        {
          throw new AccountDisabledException();
        }
        else
        {
          throw new AccountDeletedException();
        }
      }

      return user;
    }
    catch (Exception e)
    {
      logger.error(e);
      throw e;
    }
  }

  public boolean isPasswordResetPermitted()
  {
    return true;
  }

  /**
   * Returns false when no profile has this login. Otherwise it stores the newly encrypted
   * password, which is also an input to the cookie token computed in authenticateWithToken.
   */
  public boolean resetProfilePassword(String uid, String password) throws Exception
  {
    verifyResetPassword(uid, password, new StringBuilder(this.getClass().getName()).append(".resetPassword(String uid, String password)").toString());

    IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
    UserDTO userDTO = profileServiceProvider.findProfileByLogin(uid);
    if (userDTO == null)
    {
      return false;
    }

    IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
    userDTO.setUserPassword(passwordUtils.encryptPassword(password));
    profileServiceProvider.updateProfile(userDTO);

    return true;
  }

  public boolean synchronize(Object object) throws Exception
  {
    return false;
  }

  public Set<String> lookupSynchronizedPropertyNames()
  {
    return new HashSet<String>();
  }

  public void initialize()
  {
    // Logins are matched case-insensitively, and the login field name comes from configuration;
    // the factory calls this every time it hands out the service.
    setLoginCaseSensitive(false);
    setLoginField(VelreNorSystemConfiguration.getProperty("AuthenticationBean-LoginField"));
  }

  /**
   * Builds a fresh anonymous user with id 0 and no database lookup. The system role is only set
   * when the configured anonymous role differs from the unset marker; otherwise it keeps the DTO
   * default.
   */
  public UserDTO authenticate()
  {
    UserDTO output = new UserDTO();
    output.setId(0L);
    output.setUid("anonymous");
    output.setGivenName("Anonymous");
    output.setSn("User");
    output.setEmail("none@none.com");
    output.setCn("Anonymous User");
    output.setValidated(true);
    output.setAnonymous(true);
    if (VelreNorSystemConfiguration.getANONYMOUS_ROLE() != SystemConstants.UNSET_ANONYMOUS_ROLE_ID)
    {
      output.setSystemRoleId(VelreNorSystemConfiguration.getANONYMOUS_ROLE());
    }
    return output;
  }

  /**
   * Returns the value of the first cookie whose name matches exactly, or null when the request has
   * no cookies or none matches.
   */
  protected String getCookieValue(HttpServletRequest request, String name)
  {
    String uid = null;
    Cookie cookies[] = request.getCookies();

    if (cookies != null)
    {
      for (Cookie curCookie : cookies)
      {
        if (curCookie.getName().equals(name))
        {
          uid = curCookie.getValue();

          break;
        }
      }
    }

    return uid;
  }

  public UserDTO authenticate(HttpServletRequest request) throws Exception
  {
    String uid = getCookieValue(request, "uid");
    String token = getCookieValue(request, "token");

    UserDTO user = null;

    // Both cookies must be present and non-empty; otherwise null is returned with no lookup,
    // meaning no cookie login.
    if (uid != null && token != null && uid.length() > 0 && token.length() > 0)
    {
      user = authenticateWithToken(uid, token);
    }

    return user;
  }

  /**
   * Unknown, disabled or deleted users make getValidUser throw, while a token mismatch returns
   * null.
   */
  private UserDTO authenticateWithToken(String uid, String cookieToken) throws Exception
  {
    UserDTO user = getValidUser(uid);

    IPasswordUtils passwordUtils = PasswordUtilsFactory.password();
    // The expected token is recomputed on each request from the profile's id, creation date and
    // stored password.
    String userToken = passwordUtils.encryptToken(user.getId(), user.getCreated(), user.getUserPassword());

    if (matches(userToken, cookieToken))
    {
      return user;
    }
    else
    {
      return null;
    }
  }

  /**
   * A null on either side never matches. Otherwise both strings are compared as UTF-8 bytes with
   * MessageDigest.isEqual.
   */
  private static boolean matches(String expected, String actual) throws UnsupportedEncodingException
  {
    if (expected == null || actual == null)
    {
      return false;
    }
    return MessageDigest.isEqual(expected.getBytes("UTF-8"), actual.getBytes("UTF-8"));
  }

}
