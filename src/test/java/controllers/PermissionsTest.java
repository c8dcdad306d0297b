/*
 * Exercises role management and permission checks through routed requests. One test takes a role
 * through creation, rename, adding and removing a permission, and deletion, reading the stored
 * role back after each step and counting the logged events. The other signs in a user whose role
 * holds only VIEW_HISTORY and checks that each listed call is refused, both as a browser redirect
 * and as an Ajax 403, while a call with no session is sent to the login page.
 */
package controllers;

import static controllers.GroupsTest.events;
import static org.junit.Assert.*;
import static play.test.Helpers.*;

import java.util.Arrays;

import models.EventType;
import models.LicenseServerUser;
import models.Permission;
import models.Role;

import org.junit.Test;

import play.mvc.Result;
import play.test.FakeRequest;
import support.AppTest;

public class PermissionsTest extends AppTest {

  @Test
  public void roleIsCreatedEditedToggledAndDeleted() {
    // A successful create redirects back to the role list; an empty name is answered with 400
    // instead.
    assertEquals("/permissions", header(LOCATION, post("/permissions", "name", "Auditor", "permissions", "VIEW_HISTORY")));
    Role role = Role.findByName("Auditor");
    assertEquals(Arrays.asList(Permission.VIEW_HISTORY), role.getPermissions());
    assertTrue(contentAsString(route(asAdmin(GET, "/permissions"))).contains("Auditor"));
    assertEquals(BAD_REQUEST, status(post("/permissions", "name", "")));

    String id = role.getId().toString();
    // The update endpoint answers with the role as JSON rather than a redirect.
    assertTrue(contentAsString(post("/permissions/" + id + "/update", "name", "Reader", "description", "reads")).contains("\"name\":\"Reader\""));
    // toAdd "true" appends the permission and "false" removes it; the expected lists show that
    // insertion order is kept, VIEW_HISTORY before MANAGE_ROLES.
    post("/permissions/permission", "id", id, "permission", "MANAGE_ROLES", "toAdd", "true");
    role = Role.find.byId(role.getId());
    assertEquals("reads", role.getDescription());
    assertEquals(Arrays.asList(Permission.VIEW_HISTORY, Permission.MANAGE_ROLES), role.getPermissions());
    post("/permissions/permission", "id", id, "permission", "VIEW_HISTORY", "toAdd", "false");
    assertEquals(Arrays.asList(Permission.MANAGE_ROLES), Role.find.byId(role.getId()).getPermissions());

    post("/permissions/" + id + "/delete");
    assertNull(Role.findByName("Reader"));
    // Rename and permission toggles log no creation or removal event, so each count is exactly
    // one.
    assertEquals(1, events(EventType.ROLE_CREATION));
    assertEquals(1, events(EventType.ROLE_REMOVAL));
  }

  @Test
  public void userWithoutPermissionIsRefused() {
    Role viewer = new Role("Viewer", Arrays.asList(Permission.VIEW_HISTORY));
    viewer.save();
    new LicenseServerUser("viewer@test.example", "pw", viewer).save();
    // The VIEW_HISTORY permission is enough for the events page, which shows the user can log in
    // and is refused below only for lack of permission.
    assertEquals(OK, status(route(fakeRequest(GET, "/events").withSession("email", "viewer@test.example"))));
    String[] refused = { "GET /groups", "POST /groups", "POST /groups/1/delete", "GET /users", "POST /users/1/block",
        "GET /permissions", "POST /permissions/1/delete", "GET /charts/time-saved" };
    for (String call : refused) {
      // Each entry is a method and a path separated by one space.
      String[] parts = call.split(" ");
      FakeRequest request = fakeRequest(parts[0], parts[1]).withSession("email", "viewer@test.example");
      Result result = route(request);
      // A page request is redirected to "/" with a flash error mentioning permission; the same
      // request marked with X-Requested-With: XMLHttpRequest gets a bare 403 instead.
      assertEquals(call, "/", header(LOCATION, result));
      assertTrue(call, flash(result).get("error").contains("permission"));
      assertEquals(call, FORBIDDEN, status(route(request.withHeader("X-Requested-With", "XMLHttpRequest"))));
    }
    assertEquals("/login", header(LOCATION, route(fakeRequest(GET, "/permissions"))));
    // The refused deletes left role 1 and token 1 in place.
    assertNotNull(Role.find.byId(1L));
    assertNotNull(models.AccessToken.findById(1L));
  }
}
