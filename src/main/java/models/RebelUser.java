/*
 * Persists a user record (email, active flag, creation and deletion times, rename target and its
 * client list) and gives static lookups, blocking and unblocking over it. Finder queries read
 * users; block saves the bean after clearing the active flag. unBlock first loads the access token
 * tied to the user's active seat reservation, checks license-wide and per-token free seats, then
 * reactivates the row with a direct SQL update. The remaining methods send every field read and
 * write through the Ebean intercept, so loading and change tracking work. They also expose the
 * fields by index in a fixed order shared by several methods.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.avaje.ebean.RawSql;
import com.avaje.ebean.RawSqlBuilder;
import com.avaje.ebean.annotation.Transactional;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanList;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

import org.apache.commons.lang.builder.ToStringBuilder;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;
import play.libs.F;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RebelUser extends KeyedEntity implements EntityBean {
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public String email;
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public boolean isActive;
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public Date     createdAt;
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public Date deletedAt;
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public String renamedTo;

	/**
	 * Joined through the rebel_user_id column, which may not be null, and kept out of JSON output
	 * so serializing a user does not pull in its clients.
	 */
	@JsonIgnore
	@OneToMany
			@JoinColumn(name = "rebel_user_id", nullable = false)
	@PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
	public List<RebelClient> rebelClients;

	/**
	 * Single shared Finder keyed by Long ids; every static query below starts from it.
	 */
	private static Model.Finder<Long, RebelUser> find = new Model.Finder<Long, RebelUser>(Long.class, RebelUser.class);

	/**
	 * Returns users sorted by created_at ascending, with no filter, so blocked users are included.
	 */
	public static List<RebelUser> findAll() {
		return find.where()
				.setOrderBy("created_at")
				.findList();
	}

	/**
	 * Defaults to active users only, so a blocked user's email resolves to null here.
	 */
	public static RebelUser findByEmail(String email) {
		return findByEmail(email, true);
	}

	/**
	 * With onlyActiveUsers false, a match is returned whatever its is_active value; findUnique
	 * yields null when nothing matches.
	 */
	public static RebelUser findByEmail(String email, boolean onlyActiveUsers) {
		ExpressionList<RebelUser> el = find.setMaxRows(1).where().eq("email", email);

		if (onlyActiveUsers)
			el = el.eq("is_active", true);

		return el.findUnique();
	}

	/**
	 * Looks up by primary key and returns null when no row has that id.
	 */
	public static RebelUser get(Long rebelUserId) {
		return find.where().idEq(rebelUserId).findUnique();
	}

	/**
	 * Runs in one transaction: marks the user inactive, stamps deletedAt with the current time and
	 * saves through the bean. renamedTo is left as it was, unlike unBlock, which clears it.
	 */
	@Transactional
	public static RebelUser block(Long rebeluserID){
		RebelUser ru = get(rebeluserID);
		ru.setIsActive(false);
		ru.setDeletedAt(new Date());
		ru.save();
		return ru;
	}

	/**
	 * Reactivates a user only if a seat is still free, checked against both the license type and
	 * the token.
	 */
	@Transactional
	public static void unBlock(Long rebeluserID) throws NoFreeSeatLicenseException, NoFreeSeatTokenException{
		// Finds the access token behind the user's active seat reservation; findUnique then
		// expects at most one such row.
		String sql = "Select at.id, at.max_users, at.license_type from access_token at JOIN seat_reservation sr ON sr.access_token_id = at.id JOIN rebel_user ru ON ru.id = sr.rebel_user_id WHERE sr.is_active = true AND ru.id = :rebelUserId";
		// Maps the aliased SQL columns onto AccessToken properties id, maxUsers and licenseType so
		// the raw row can fill a token bean.
		RawSql rawSql = RawSqlBuilder.parse(sql).columnMapping("at.id", "id").columnMapping("at.max_users","maxUsers").columnMapping("at.license_type", "licenseType").create();
		Query<AccessToken> query = Ebean.find(AccessToken.class).setParameter("rebelUserId", rebeluserID);
		query.setRawSql(rawSql);
		AccessToken token = query.findUnique();

		// The license check runs first, so when both counts are 0 the caller gets
		// NoFreeSeatLicenseException, not the token one. A count of 1 on both passes.
		LicenseType licenseType = LicenseType.fromCode(token.licenseType);
		if (License.getFreeSeatsCount(licenseType)<=0)
			throw new NoFreeSeatLicenseException();
		if (token.countUnusedSeats()<=0)
			throw new NoFreeSeatTokenException();

		// Written straight to the table rather than through a bean. No RebelUser instance is
		// loaded or marked dirty, and deleted_at and renamed_to are cleared together with
		// reactivation.
		String s = "UPDATE rebel_user SET is_active = true, deleted_at = null, renamed_to = null WHERE id = :rebelUserId";
		Ebean.createSqlUpdate(s).setParameter("rebelUserId",rebeluserID).execute();



	}

	/**
	 * Any non-null renamedTo counts, including an empty string.
	 */
	public boolean isRenamed(){
		return this.getRenamedTo() != null;
	}

	/**
	 * Prints only whether the user is renamed, not the target, and leaves out rebelClients, so
	 * logging does not touch the client list.
	 */
	public String toString() {
		return new ToStringBuilder(this)
				.append("id", this.getId())
				.append("email", this.getEmail())
				.append("isActive", this.getIsActive())
				.append("isRenamed", this.isRenamed())
				.append("createdAt", this.getCreatedAt())
				.append("deletedAt", this.getDeletedAt())
				.toString();
	}

	/**
	 * Each public accessor below delegates to its _ebean_get_/_ebean_set_ pair, so reads trigger
	 * the intercept's preGetter and writes are reported as property changes.
	 */
	@PropertiesEnhancer.GeneratedAccessor public     String getEmail() { return _ebean_get_email(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setEmail(String s) { _ebean_set_email(s); }

	@PropertiesEnhancer.GeneratedAccessor public     boolean getIsActive() { return _ebean_get_isActive(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setIsActive(boolean z) { _ebean_set_isActive(z); }

	@PropertiesEnhancer.GeneratedAccessor public     Date getCreatedAt() { return _ebean_get_createdAt(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setCreatedAt(Date date) { _ebean_set_createdAt(date); }

	@PropertiesEnhancer.GeneratedAccessor public     Date getDeletedAt() { return _ebean_get_deletedAt(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setDeletedAt(Date date) { _ebean_set_deletedAt(date); }

	@PropertiesEnhancer.GeneratedAccessor public     String getRenamedTo() { return _ebean_get_renamedTo(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setRenamedTo(String s) { _ebean_set_renamedTo(s); }

	@PropertiesEnhancer.GeneratedAccessor public     List<RebelClient> getRebelClients() { return _ebean_get_rebelClients(); }

	@PropertiesEnhancer.GeneratedAccessor public     void setRebelClients(List<RebelClient> list) { _ebean_set_rebelClients(list); }


// GENERATED
    private static String _EBEAN_MARKER = "models.RebelUser";
    /**
     * Returns the class name held in the marker field.
     */
    public String _ebean_getMarker() { return _EBEAN_MARKER; }

    /**
     * The plain get/set pairs notify the intercept; the _getni_/_setni_ variants read or assign
     * the field directly without it.
     */
    protected String _ebean_get_email() { _ebean_intercept.preGetter("email"); return email; }
    protected void _ebean_set_email(String newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"email",_ebean_get_email(),newValue); email = newValue;_ebean_intercept.postSetter(evt);  }
    protected String _ebean_getni_email() { return email; }
    protected void _ebean_setni_email(String _newValue) { email = _newValue; }
    protected boolean _ebean_get_isActive() { _ebean_intercept.preGetter("isActive"); return isActive; }
    protected void _ebean_set_isActive(boolean newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"isActive",_ebean_get_isActive(),newValue); isActive = newValue;_ebean_intercept.postSetter(evt);  }
    protected boolean _ebean_getni_isActive() { return isActive; }
    protected void _ebean_setni_isActive(boolean _newValue) { isActive = _newValue; }
    protected Date _ebean_get_createdAt() { _ebean_intercept.preGetter("createdAt"); return createdAt; }
    protected void _ebean_set_createdAt(Date newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"createdAt",_ebean_get_createdAt(),newValue); createdAt = newValue;_ebean_intercept.postSetter(evt);  }
    protected Date _ebean_getni_createdAt() { return createdAt; }
    protected void _ebean_setni_createdAt(Date _newValue) { createdAt = _newValue; }
    protected Date _ebean_get_deletedAt() { _ebean_intercept.preGetter("deletedAt"); return deletedAt; }
    protected void _ebean_set_deletedAt(Date newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"deletedAt",_ebean_get_deletedAt(),newValue); deletedAt = newValue;_ebean_intercept.postSetter(evt);  }
    protected Date _ebean_getni_deletedAt() { return deletedAt; }
    protected void _ebean_setni_deletedAt(Date _newValue) { deletedAt = _newValue; }
    protected String _ebean_get_renamedTo() { _ebean_intercept.preGetter("renamedTo"); return renamedTo; }
    protected void _ebean_set_renamedTo(String newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"renamedTo",_ebean_get_renamedTo(),newValue); renamedTo = newValue;_ebean_intercept.postSetter(evt);  }
    protected String _ebean_getni_renamedTo() { return renamedTo; }
    protected void _ebean_setni_renamedTo(String _newValue) { renamedTo = _newValue; }
    /**
     * Never returns null: a missing list is replaced by an empty BeanList, which is stored in the
     * field before it is returned.
     */
    protected List _ebean_get_rebelClients() { _ebean_intercept.preGetter("rebelClients"); if (this.rebelClients==null){ rebelClients = new BeanList<RebelClient>();} return (List)rebelClients; }
    /**
     * Uses preSetterMany because this is a collection property; the old value comes from the
     * intercepted getter and so is never null.
     */
    protected void _ebean_set_rebelClients(List newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false,"rebelClients",_ebean_get_rebelClients(),newValue); rebelClients = newValue;_ebean_intercept.postSetter(evt);  }
    protected List _ebean_getni_rebelClients() { return rebelClients; }
    protected void _ebean_setni_rebelClients(List _newValue) { rebelClients = _newValue; }



    /**
     * Builds a new instance with the same id and field values; the rebelClients list is the same
     * object, not a copy.
     */
    public Object _ebean_createCopy(){
        RebelUser p = new RebelUser();
        p._ebean_setni_id(_ebean_getni_id());
        p.email = email;
        p.isActive= isActive;
        p.createdAt = createdAt;
        p.deletedAt = deletedAt;
        p.renamedTo = renamedTo;
        p.rebelClients = rebelClients;
        return p;
    }

    /**
     * Index order is 0 _idGetSet, 1 id, 2 email up to 7 rebelClients and must match
     * _ebean_getFieldNames; an index outside 0–7 throws.
     */
    public Object _ebean_getField(int n, Object o) {
        RebelUser _e = (RebelUser)o;
        switch (n) {
          case 0: return _e._ebean_getni__idGetSet();
          case 1: return _e._ebean_getni_id();
          case 2: return _e.email;
          case 3: return _e.isActive;
          case 4: return _e.createdAt;
          case 5: return _e.deletedAt;
          case 6: return _e.renamedTo;
          case 7: return _e.rebelClients;
        }
        throw new RuntimeException("Invalid index "+n);
    }
    /**
     * Same indices as _ebean_getField, but each read goes through the intercepting getter, so
     * index 7 on a null list yields an empty BeanList.
     */
    public Object _ebean_getFieldIntercept(int n, Object o) {
        RebelUser _e = (RebelUser)o;
        switch (n) {
          case 0: return _e._ebean_get__idGetSet();
          case 1: return _e._ebean_get_id();
          case 2: return _e._ebean_get_email();
          case 3: return _e._ebean_get_isActive();
          case 4: return _e._ebean_get_createdAt();
          case 5: return _e._ebean_get_deletedAt();
          case 6: return _e._ebean_get_renamedTo();
          case 7: return _e._ebean_get_rebelClients();
        }
        throw new RuntimeException("Invalid index "+n);
    }
    /**
     * Assigns fields directly with a cast per index; index 3 unboxes a Boolean into the primitive
     * field.
     */
    public void _ebean_setField(int n, Object o, Object v) {
        RebelUser _e = (RebelUser)o;
        switch (n) {
          case 0: _e._ebean_setni__idGetSet((F.Tuple)v); return;
          case 1: _e._ebean_setni_id((Long)v); return;
          case 2: _e.email = (String)v; return;
          case 3: _e.isActive = (Boolean)v; return;
          case 4: _e.createdAt = (Date)v; return;
          case 5: _e.deletedAt = (Date)v; return;
          case 6: _e.renamedTo = (String)v; return;
          case 7: _e.rebelClients = (List)v; return;
        }
        throw new RuntimeException("Invalid index "+n);
    }
    /**
     * Intercepting counterpart of _ebean_setField, so each assignment is reported as a property
     * change.
     */
    public void _ebean_setFieldIntercept(int n, Object o, Object v) {
        RebelUser _e = (RebelUser)o;
        switch (n) {
          case 0: _e._ebean_set__idGetSet((F.Tuple)v); return;
          case 1: _e._ebean_set_id((Long)v); return;
          case 2: _e._ebean_set_email((String)v); return;
          case 3: _e._ebean_set_isActive((Boolean)v); return;
          case 4: _e._ebean_set_createdAt((Date)v); return;
          case 5: _e._ebean_set_deletedAt((Date)v); return;
          case 6: _e._ebean_set_renamedTo((String)v); return;
          case 7: _e._ebean_set_rebelClients((List)v); return;
        }
        throw new RuntimeException("Invalid index "+n);
    }

    /**
     * Does nothing; none of the fields indexed here is handled as embedded in this class.
     */
    public void _ebean_setEmbeddedLoaded() {
        
    }
    /**
     * Position in this array is the index the four switch methods above use.
     */
    public String[] _ebean_getFieldNames() {
        return new String[] { "_idGetSet", "id", "email", "isActive", "createdAt", "deletedAt", "renamedTo", "rebelClients" };
    }
    /**
     * Always false, as nothing embedded is tracked here.
     */
    public boolean _ebean_isEmbeddedNewOrDirty() {
        return false;
    }
    /**
     * Plain no-argument construction with fields at Java defaults.
     */
    public Object _ebean_newInstance() {
        return new RebelUser();
    }

}
