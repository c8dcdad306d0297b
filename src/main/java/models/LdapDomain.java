package models;

import javax.persistence.Entity;

import play.data.validation.Constraints;
import play.db.ebean.Model;

/**
 * An LDAP directory whose users may log in to the web interface. Users are searched anonymously
 * under baseDn by their e-mail address, held in emailAttribute.
 */
@Entity
public class LdapDomain extends KeyedEntity {

  @Constraints.Required
  public String name;

  /**
   * Directory address, for example ldap://127.0.0.1:10389.
   */
  @Constraints.Required
  public String url;

  @Constraints.Required
  public String baseDn;

  public String emailAttribute = "mail";

  public static Model.Finder<Long, LdapDomain> find = new Model.Finder(Long.class, LdapDomain.class);

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getBaseDn() {
    return baseDn;
  }

  public void setBaseDn(String baseDn) {
    this.baseDn = baseDn;
  }

  public String getEmailAttribute() {
    return emailAttribute;
  }

  public void setEmailAttribute(String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }
}
