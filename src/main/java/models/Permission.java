package models;

/**
 * Rights a role can grant to the users of the web interface.
 */
public enum Permission implements be.objectify.deadbolt.core.models.Permission {
  VIEW_HISTORY,
  VIEW_REPORTS,
  MANAGE_ROLES,
  MANAGE_ACCESS_TOKENS,
  VIEW_ACCESS_TOKENS,
  MANAGE_REBEL_USERS;

  @Override
  public String getValue() {
    return name();
  }
}
