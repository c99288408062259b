package com.tallezo.velrenor.session.auth.utilities.password;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

public class PasswordUtilsFactory
{
  private static IPasswordUtils plainPassword = new PlainPasswordUtilsImpl();
  private static IPasswordUtils md5Password = new MD5PasswordUtilsImpl();

  public static IPasswordUtils password()
  {
    String passwordBean = VelreNorSystemConfiguration.getProperty("PasswordBean");

    // We default to the plain password if no value can be found.
    if("MD5PasswordUtilsImpl".equals(passwordBean))
    {
      return md5Password;
    }
    else
    {
      return plainPassword;
    }
  }
}
