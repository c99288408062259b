/*
 * Runs MenuController directly on an empty Tiles context and reads the menu list it leaves in the
 * "menu" attribute. Two reflection proxies stand in for the servlet session and request: the
 * request always returns the session, and the session stores attributes in the sessionAttributes
 * map. A test puts a Context for a user with a given system role into that map, so the controller
 * builds the menu that role allows. Each menu item is reduced to its label followed by its number
 * of sub-items.
 */
package com.tallezo.velrenor.layout.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallezo.velrenor.layout.bean.MenuItem;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;
import com.tallezo.velrenor.pm.dto.UserDTO;
import com.tallezo.velrenor.session.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.junit.Before;
import org.junit.Test;

/** The system menus (no class chosen) that a user's system role allows (system properties from velrenor.jdbc.url). */
public class MenuControllerTest
{
  /**
   * Backs the proxy session. JUnit 4 creates a new test instance for each test, so every test
   * starts with an empty map.
   */
  private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();

  private final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
      new InvocationHandler()
      {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
          if (method.getName().equals("getAttribute"))
          {
            return sessionAttributes.get(args[0]);
          }
          if (method.getName().equals("setAttribute"))
          {
            sessionAttributes.put((String) args[0], args[1]);
          }
          // getAttribute and setAttribute work on the map, and getId returns "session1". Every
          // other method returns null, so a call to one with a primitive return type would throw a
          // NullPointerException.
          return method.getName().equals("getId") ? "session1" : null;
        }
      });

  private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { HttpServletRequest.class }, new InvocationHandler()
      {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
          // Every getSession overload returns the same proxy session, so the controller sees the
          // Context stored by menuFor.
          if (method.getName().equals("getSession"))
          {
            return session;
          }
          if (method.getName().equals("getLocale"))
          {
            return Locale.US;
          }
          return method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null;
        }
      });

  @Before
  public void readSystemProperties()
  {
    // Runs before each test, because the Context and MenuController read the system properties.
    TestDatabase.use();
  }

  @SuppressWarnings("unchecked")
  private List<String> menuFor(RolePrivilegesDTO role) throws Exception
  {
    UserDTO user = new UserDTO();
    user.setId(7L);
    user.setUid("someone");
    user.setSystemRole(role);
    // The Context must be stored under "context" before execute runs. Without it, the controller
    // leaves no menu, as noContextNoMenu shows.
    sessionAttributes.put("context", new Context(user, request));
    ComponentContext tile = new ComponentContext();
    new MenuController().execute(tile, request, null, null);
    List<String> labels = new ArrayList<String>();
    for (MenuItem item : (List<MenuItem>) tile.getAttribute("menu"))
    {
      // Each entry is the label followed by the sub-item count. For example,
      // "MenuItem.system.classmanager1" is the class manager menu with one item.
      labels.add(item.getLabel() + item.getSubItems().size());
    }
    return labels;
  }

  private static RolePrivilegesDTO role(int type)
  {
    RolePrivilegesDTO role = new RolePrivilegesDTO();
    // The id is the type plus one, so role(2) has id 3.
    role.setId(type + 1);
    role.setRoleType(type);
    return role;
  }

  @Test
  public void studentGetsOnlySelfRegistration() throws Exception
  {
    assertEquals("[MenuItem.system.classmanager1]", menuFor(role(2)).toString());
  }

  @Test
  public void userAndClassPrivilegesAddTheirMenus() throws Exception
  {
    RolePrivilegesDTO admin = role(0);
    admin.setViewUser(true);
    admin.setViewClass(true);
    admin.setCreateClass(true);
    // With the user and class privileges, the class manager menu grows to 3 items and the user
    // manager menu appears with 1.
    assertEquals("[MenuItem.system.classmanager3, MenuItem.system.usermanager1]", menuFor(admin).toString());
  }

  @Test
  public void noContextNoMenu() throws Exception
  {
    ComponentContext tile = new ComponentContext();
    new MenuController().execute(tile, request, null, null);
    assertNull(tile.getAttribute("menu"));
  }
}
