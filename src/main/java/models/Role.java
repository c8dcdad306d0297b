package models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;

import play.data.validation.Constraints;
import play.db.ebean.Model;

/**
 * A named set of permissions given to users of the web interface.
 */
@Entity
public class Role extends KeyedEntity implements be.objectify.deadbolt.core.models.Role {

  @Constraints.Required
  public String name;

  public String description;

  /**
   * The permission names, comma separated. getPermissions and setPermissions convert it.
   */
  @JsonIgnore
  @Column(length = 1000)
  public String permissionNames;

  public static Model.Finder<Long, Role> find = new Model.Finder(Long.class, Role.class);

  public Role() {
  }

  public Role(String name, List<Permission> permissions) {
    setName(name);
    setPermissions(permissions);
  }

  public static Role findByName(String name) {
    return find.where().eq("name", name).findUnique();
  }

  /**
   * The role name for log lines, "none" without a role.
   */
  public static String toStringShort(Role role) {
    return role == null ? "none" : role.getName();
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPermissionNames() {
    return permissionNames;
  }

  public void setPermissionNames(String permissionNames) {
    this.permissionNames = permissionNames;
  }

  /**
   * A new list on every call: changes reach the role only through setPermissions. Names that are
   * no longer permissions are skipped.
   */
  public List<Permission> getPermissions() {
    List<Permission> permissions = new ArrayList<Permission>();
    for (String value : StringUtils.split(StringUtils.defaultString(permissionNames), ",")) {
      for (Permission permission : Permission.values()) {
        if (permission.name().equals(value)) {
          permissions.add(permission);
        }
      }
    }
    return permissions;
  }

  public void setPermissions(List<Permission> permissions) {
    setPermissionNames(permissions == null ? null : StringUtils.join(permissions, ","));
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", getId())
      .append("name", getName())
      .append("permissions", getPermissionNames())
      .toString();
  }
}
