/*
 * Serves the role administration pages: it lists roles by name, shows and saves a creation form,
 * deletes roles, and makes two partial updates that change either the name and description or a
 * single permission. Each change is persisted through Role.save or delete. Creation and deletion
 * also add an Event that names the current user.
 */
package controllers;

import com.google.common.collect.Lists;
import com.talnolio.ls.security.Restrict;

import java.util.List;
import java.util.Map;

import models.Event;
import models.EventType;
import models.Permission;
import models.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.libs.Json;
import play.mvc.Result;

import views.html.permissions.create;
import views.html.permissions.index;

/**
 * Every action in this controller needs the MANAGE_ROLES permission.
 */
@Restrict( Permission.MANAGE_ROLES )
public class Permissions extends BaseController {
	private static final Logger log = LoggerFactory.getLogger(Permissions.class);

	public static Result index() {
		List<Role> roles = Role.find.order("name").findList();
		return ok(index.render(roles));
	}

	public static Result create() {
		return ok(create.render(Form.form(Role.class)));
	}

	public static Result delete(Long id) {
		Role role = Role.find.byId(id);
		if (role == null) {
			flash("error", "Role does not exist.");
		} else {
			// The removal event and log line are written while the role still exists, before it is
			// deleted.
			Event.add(EventType.ROLE_REMOVAL, getCurrentUser(), role);
			log.info("{} was deleted.", role.toString());
			role.delete();
			flash("success", "Role removed.");
		}
		return redirect(controllers.routes.Permissions.index());
	}

	public static Result save() {
		Form<Role> form = Form.form(Role.class).bindFromRequest();
		if (form.hasErrors()) {
			return badRequest(create.render(form));
		}
		// Permissions are not part of the bound Role form, so they are read from the raw body,
		// where each selected value arrives under the "permissions" key; if the key is absent, the
		// role is saved with an empty list.
		Map<String, String[]> data = request().body().asFormUrlEncoded();
		List<Permission> permissions = Lists.newArrayList();
		if (data.containsKey("permissions")) {
			for (String value : data.get("permissions")) {
				// Each submitted value must match the name of a Permission constant.
				permissions.add(Permission.valueOf(value));
			}
		}
		Role role = form.get();
		role.setPermissions(permissions);
		role.save();
		Event.add(EventType.ROLE_CREATION, getCurrentUser(), role);
		log.info("{} was created.", role.toString());
		return redirect(controllers.routes.Permissions.index());
	}

	public static Result ajaxUpdate(Long id) {
		Role role = Role.find.byId(id);
		if (role == null) {
			flash("error", "Role does not exist.");
			return redirect(controllers.routes.Permissions.index());
		}
		Form<Role> form = Form.form(Role.class).bindFromRequest();
		if (form.hasErrors()) {
			return badRequest(form.errorsAsJson());
		}
		// Permissions are left alone here; they are changed separately in updatePermission.
		Role formRole = form.get();
		role.setName(formRole.name);
		role.setDescription(formRole.getDescription());
		role.save();
		return ok(Json.toJson(role));
	}

	public static Result updatePermission() {
		// Expects the fields id, permission and toAdd, and reads only the first value of each.
		Map<String, String []> data = request().body().asFormUrlEncoded();
		Long id = Long.parseLong(data.get("id")[0]);
		Role role = Role.find.byId(id);
		if (role == null) {
			flash("error", "Role does not exist.");
			return redirect(controllers.routes.Permissions.index());
		}
		String permission = data.get("permission")[0];
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
		// removes the permission.
		Boolean toAdd = Boolean.parseBoolean(data.get("toAdd")[0]);
		List<Permission> permissions = role.getPermissions();
		if (toAdd) {
			permissions.add(Permission.valueOf(permission));
		} else {
			permissions.remove(Permission.valueOf(permission));
		}
		role.setPermissions(permissions);
		role.save();
		return ok();
	}
}
