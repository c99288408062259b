/*
 * Checks the role service against the roles seeded in the test database: lookups by id, by name
 * and by role type, then saving and deleting a new role.
 */
package com.tallezo.velrenor.persistence.service.roleprivileges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.session.TestDatabase;
import com.tallezo.velrenor.pm.dto.RolePrivilegesDTO;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The seeded roles, found by id, name (as LMS connections send it) and type.
 */
public class RolePrivilegesServiceProviderTest {

    @Before
    public void setUp() {
        TestDatabase.use();
    }

    @Test
    public void rolesAreFoundWithTheirPrivileges() throws Exception {
        IRolePrivilegesServiceProvider service = ServiceFactory.rolePrivilegesService();
        // Ids 1, 4 and 5 are seeded rows. Role 1 may view users, role 4 may not, and the name
        // GUEST maps to id 5.
        RolePrivilegesDTO admin = service.findById(1);
        assertTrue(admin.isViewUser());
        assertFalse(service.findById(4).isViewUser());
        assertEquals(5, service.findByName("GUEST").getId());
        // An unknown name gives null, not an exception.
        assertNull(service.findByName("no such role"));

        // Role type 2 matches two seeded roles, and the first one returned has id 4.
        List<RolePrivilegesDTO> students = service.findByRoleType(new int[]{2});
        assertEquals(2, students.size());
        assertEquals(4, students.get(0).getId());
    }

    @Test
    public void newRoleTakesTheNextId() throws Exception {
        IRolePrivilegesServiceProvider service = ServiceFactory.rolePrivilegesService();
        RolePrivilegesDTO role = new RolePrivilegesDTO();
        role.setName("Grader" + System.nanoTime());
        role.setRoleType(1);
        role.setViewGradebook(true);
        service.save(role);
        // The new role's id must be above 6, past the seeded ids. The name carries nanoTime, so it
        // is unique on every run.
        assertTrue(role.getId() > 6);
        assertTrue(service.findByName(role.getName()).isViewGradebook());
        // Deleted, so the extra role does not stay in the test database.
        service.delete(role);
    }
}
