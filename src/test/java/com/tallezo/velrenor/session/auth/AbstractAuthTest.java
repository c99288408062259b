/*
 * Checks how the login field setting maps to a user property and that blank credentials are
 * refused.
 */
package com.tallezo.velrenor.session.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AbstractAuthTest
{
  @Test
  public void loginFieldNamesTheUserProperty()
  {
    DBAuth auth = new DBAuth();
    auth.setLoginField("STUDENTID");
    // An upper-case value still maps to studentID, while an unknown value or null falls back to
    // uid.
    assertEquals("studentID", auth.lookupLoginPropertyName());
    auth.setLoginField("email");
    assertEquals("email", auth.lookupLoginPropertyName());
    auth.setLoginField("something else");
    assertEquals("uid", auth.lookupLoginPropertyName());
    auth.setLoginField(null);
    assertEquals(AbstractAuth.LoginField.UID.toString(), auth.lookupLoginPropertyName());
  }

  @Test(expected = InvalidCredentialsException.class)
  public void emptyLoginIsRefused() throws Exception
  {
    // A login made only of spaces counts as empty.
    new DBAuth().authenticate("  ", "secret");
  }

  @Test(expected = InvalidCredentialsException.class)
  public void emptyPasswordIsRefused() throws Exception
  {
    new DBAuth().authenticate("admin", "");
  }
}
