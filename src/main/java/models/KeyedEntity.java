package models;

import com.avaje.ebean.bean.EntityBean;

import java.beans.PropertyChangeEvent;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import play.db.ebean.Model;
import play.libs.F;

/**
 * Base of every entity: a Long id on top of Play's Model.
 *
 * This class is kept in its Ebean-enhanced form, because AccessToken, License and RebelUser are
 * enhanced by hand and call the id accessors below. Field index 0 is Model's _idGetSet and 1 is
 * id, in every subclass. Copies and new instances come from the concrete entity classes.
 */
@MappedSuperclass
public abstract class KeyedEntity extends Model implements EntityBean {

  @Id
  public Long id;

  private static String _EBEAN_MARKER = "models.KeyedEntity";

  public Long getId() {
    return _ebean_get_id();
  }

  public void setId(Long id) {
    _ebean_set_id(id);
  }

  public String _ebean_getMarker() {
    return _EBEAN_MARKER;
  }

  /**
   * The id is always loaded, so reading it never triggers a lazy load.
   */
  protected Long _ebean_get_id() {
    return this.id;
  }

  protected void _ebean_set_id(Long val) {
    PropertyChangeEvent _ebean_chg = _ebean_intercept.preSetter(false, "id", _ebean_get_id(), val);
    this.id = val;
    _ebean_intercept.postSetter(_ebean_chg);
  }

  protected Long _ebean_getni_id() {
    return this.id;
  }

  protected void _ebean_setni_id(Long val) {
    this.id = val;
  }

  public Object _ebean_getField(int _ebean_fieldIndex, Object _ebean_bean) {
    KeyedEntity _ebean_newObj = (KeyedEntity) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        return _ebean_newObj._ebean_getni__idGetSet();
      case 1:
        return _ebean_newObj.id;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  public Object _ebean_getFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean) {
    KeyedEntity _ebean_newObj = (KeyedEntity) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        return _ebean_newObj._ebean_get__idGetSet();
      case 1:
        return _ebean_newObj._ebean_get_id();
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  public void _ebean_setField(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
    KeyedEntity _ebean_newObj = (KeyedEntity) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        _ebean_newObj._ebean_setni__idGetSet((F.Tuple) _ebean_value);
        return;
      case 1:
        _ebean_newObj.id = (Long) _ebean_value;
        return;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  public void _ebean_setFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
    KeyedEntity _ebean_newObj = (KeyedEntity) _ebean_bean;
    switch (_ebean_fieldIndex) {
      case 0:
        _ebean_newObj._ebean_set__idGetSet((F.Tuple) _ebean_value);
        return;
      case 1:
        _ebean_newObj._ebean_set_id((Long) _ebean_value);
        return;
    }
    throw new RuntimeException("Invalid index " + _ebean_fieldIndex);
  }

  public String[] _ebean_getFieldNames() {
    return new String[]{ "_idGetSet", "id" };
  }

  /**
   * The id once known, or a private object for a bean without one. Cached, so the hash code of a
   * bean does not change when it gets its id on insert.
   */
  private Object _ebean_getIdentity() {
    synchronized (this) {
      if (_ebean_identity != null) {
        return _ebean_identity;
      }
      Object id = _ebean_getField(1, this);
      _ebean_identity = id != null ? id : new Object();
      return _ebean_identity;
    }
  }

  /**
   * Beans of the same class are equal when their ids are.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!getClass().equals(obj.getClass())) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    return _ebean_getIdentity().equals(((KeyedEntity) obj)._ebean_getIdentity());
  }

  @Override
  public int hashCode() {
    return _ebean_getIdentity().hashCode();
  }

  public void _ebean_setEmbeddedLoaded() {
  }

  public boolean _ebean_isEmbeddedNewOrDirty() {
    return false;
  }
}
