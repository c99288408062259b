package com.tallezo.velrenor.session.auth;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What DBAuth and LDAPAuth share: the login field and its case rule, and the checks of the
 * values they are given.
 */
public abstract class AbstractAuth
{
  /** The UserDTO property a user logs in with; toString() gives the property name. */
  public enum LoginField
  {
    UID("uid"), EMAIL("email"), STUDENT_ID("studentID");

    private final String propertyName;

    private LoginField(String propertyName)
    {
      this.propertyName = propertyName;
    }

    @Override
    public String toString()
    {
      return propertyName;
    }
  }

  protected Log logger = LogFactory.getLog(getClass());

  private boolean loginCaseSensitive = false;
  private LoginField loginField = LoginField.UID;

  public boolean isLoginCaseSensitive()
  {
    return loginCaseSensitive;
  }

  public void setLoginCaseSensitive(boolean loginCaseSensitive)
  {
    this.loginCaseSensitive = loginCaseSensitive;
  }

  /** Takes the configured name (uid, email or studentID, any case); anything else means uid. */
  public void setLoginField(String name)
  {
    loginField = LoginField.UID;
    if (name != null)
    {
      for (LoginField field : LoginField.values())
      {
        if (field.toString().equalsIgnoreCase(name.trim()) || field.name().equalsIgnoreCase(name.trim()))
        {
          loginField = field;
        }
      }
    }
  }

  public String lookupLoginPropertyName()
  {
    return loginField.toString();
  }

  protected void verifyAuthenticationAttributes(String uid, String password, String where) throws InvalidCredentialsException
  {
    if (isBlank(uid) || password == null || password.length() == 0)
    {
      logger.info("Empty login or password in " + where);
      throw new InvalidCredentialsException();
    }
  }

  protected void verifyResetPassword(String uid, String password, String where)
  {
    if (isBlank(uid) || password == null || password.length() == 0)
    {
      String errorMessage = "Empty login or password in " + where;
      logger.error(errorMessage);
      throw new IllegalArgumentException(errorMessage);
    }
  }

  private static boolean isBlank(String value)
  {
    return value == null || value.trim().length() == 0;
  }
}
