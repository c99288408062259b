/*
 * Hands out one of two shared authentication services: the directory one only when
 * AuthenticationBean equals LDAPSecurityServiceImpl, and the database one otherwise, including
 * when the property is unset. initialize runs on every call, so the login settings are re-read
 * each time.
 */
package com.tallezo.velrenor.session.auth;

import com.tallezo.velrenor.configuration.VelreNorSystemConfiguration;

public class SecurityServiceFactory
{
  private static SecurityService dbService = new DBAuth();
  private static SecurityService ldapService = new LDAPAuth();

  public static SecurityService service()
  {
    String authBean = VelreNorSystemConfiguration.getProperty("AuthenticationBean");

    if("LDAPSecurityServiceImpl".equals(authBean))
    {
      ldapService.initialize();
      return ldapService;
    }
    else
    {
      dbService.initialize();
      return dbService;
    }

  }
}
