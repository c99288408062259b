/*
 * Authenticates logins against a directory server and mirrors each successful result into a local
 * profile. Directory attributes are copied onto an existing profile, or onto a new one when
 * self-registration is allowed. This implementation offers no password reset, password-change
 * notification, anonymous login or cookie login.
 */
package com.tallezo.velrenor.session.auth;

import com.tallezo.velrenor.application.MessageUtils;
import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;
import com.tallezo.velrenor.ldap.Authenticator;
import com.tallezo.velrenor.ldap.TaAttributeCollection;
import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.profiles.IProfileServiceProvider;
import com.tallezo.velrenor.pm.dto.UserDTO;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPAuth extends AbstractAuth implements SecurityService
{
	private static Log log = LogFactory.getLog(LDAPAuth.class);

	public LDAPAuth()
	{
	}

	public void initialize()
	{
	  setLoginCaseSensitive(false);
		setLoginField(VelreNorSystemConfiguration.getProperty("AuthenticationBean-LoginField"));
	}

	public UserDTO authenticate(String login, String userPassword) throws Exception
	{
		try
		{
			TaAttributeCollection taAttributes = null;
			// The authenticator is closed in the finally block even when authentication throws,
			// and before any profile work starts.
			Authenticator authenticator = new Authenticator();
			try
			{
				taAttributes = authenticator.Authenticate(login, userPassword);
			}
			finally
			{
				authenticator.close();
			}

			// A null attribute set means the directory rejected the credentials.
			if(taAttributes == null)
				throw new InvalidCredentialsException();

			IProfileServiceProvider profileServiceProvider = ServiceFactory.profileService();
			// The profile is found by the directory's uid attribute, not by the login as typed.
			UserDTO user = profileServiceProvider.findProfileByLogin(taAttributes.get("uid"));

			if(user == null)
			{
				if(VelreNorSystemConfiguration.isALLOW_SELF_REGISTRATION())
				{
					user = new UserDTO();
					presynchronize(user, taAttributes);
					// A new profile gets the configured default role after the directory
					// attributes are copied in.
					user.setSystemRoleId(VelreNorSystemConfiguration.getDEFAULT_ROLE().getId());
					profileServiceProvider.createProfile(user);
				}
				else
				{
				  throw new LDAPRegisterDisabledException();
				}
			}
			else
			{
				presynchronize(user, taAttributes);
				// An existing profile is refreshed from the directory on every successful login.
				profileServiceProvider.updateProfile(user);
			}

			return user;
		}
		catch(InvalidCredentialsException ex)
		{
			log.info(String.format("LDAP login failed, invalid credentials. Username = '%s'", login));
			throw new InvalidCredentialsException(ex);
		}
		catch(LDAPRegisterDisabledException ex)
		{
			log.error(String.format("Cannot create LDAP user.  Self Registration is disable."));
			throw ex;
		}
		catch(Exception ex)
		{
			log.error("Exception during login", ex);
			throw new DirectoryServicesException(ex);
		}
	}

	/**
	 * Copies the directory attributes onto the profile and wraps any failure, so authenticate's
	 * general handler reports it as a directory error.
	 */
	private void presynchronize(UserDTO user, TaAttributeCollection taAttributes) throws DatabaseSynchronizationException
	{
		try
		{
			taAttributes.setProperties(user);
		}
		catch(Exception ex)
		{
			throw new DatabaseSynchronizationException(ex);
		}
	}

  public boolean synchronize(Object object) throws Exception
  {
    return true;
  }

  public boolean isPasswordResetPermitted()
  {
    return false;
  }

  /**
   * Always throws, matching isPasswordResetPermitted returning false.
   */
  public boolean resetProfilePassword(String uid, String password) throws Exception
  {
    String errorMessage = MessageUtils.getMessage("ERROR_GENERAL_FUNCTION_NOT_SUPPORTED", new Object[] { new StringBuilder(this.getClass().getName()).append(".generateUserPassword()").toString() });
    log.error(errorMessage);

    throw new Exception(errorMessage);
  }

  public Set<String> lookupSynchronizedPropertyNames()
  {
    return new HashSet<String>();
  }

  public void notifyOfPasswordChange(String uid, String password) throws Exception
  {
    String errorMessage = MessageUtils.getMessage("ERROR_GENERAL_FUNCTION_NOT_SUPPORTED", new Object[] { new StringBuilder(this.getClass().getName()).append(".generateUserPassword()").toString() });
    log.error(errorMessage);

    throw new Exception(errorMessage);
  }

  /**
   * Returns null because there is no anonymous login here; authenticate(HttpServletRequest)
   * likewise offers no cookie login.
   */
  public UserDTO authenticate()
  {
    return null;
  }

  @Override
  public UserDTO authenticate(HttpServletRequest request)
  {
    return null;
  }
}
