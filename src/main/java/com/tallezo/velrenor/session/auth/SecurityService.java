package com.tallezo.velrenor.session.auth;

import com.tallezo.velrenor.pm.dto.UserDTO;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates users and keeps their profiles in step with the directory that holds them.
 * Implemented by DBAuth and LDAPAuth; SecurityServiceFactory picks one from the system
 * property AuthenticationBean.
 */
public interface SecurityService
{
  public void initialize();

  /** The user for this login and password; throws when they are refused. */
  public UserDTO authenticate(String login, String password) throws Exception;

  /** The anonymous user. */
  public UserDTO authenticate();

  /** The user that the request's login cookies name, or null. */
  public UserDTO authenticate(HttpServletRequest request) throws Exception;

  public boolean isPasswordResetPermitted();

  public boolean resetProfilePassword(String uid, String password) throws Exception;

  public boolean synchronize(Object object) throws Exception;

  public Set<String> lookupSynchronizedPropertyNames();

  /** The UserDTO property that users log in with. */
  public String lookupLoginPropertyName();

  public boolean isLoginCaseSensitive();
}
