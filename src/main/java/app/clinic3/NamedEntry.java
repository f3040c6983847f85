/*
 * Persists a labelled entry with a unique id under the Realm class name "MedicineForm". Its
 * getters and setters, including getId, route through the realmGet$/realmSet$ pairs so a Realm
 * proxy can intercept them.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_NamedEntryRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "MedicineForm")
public class NamedEntry extends RealmObject
		implements app_clinic3_NamedEntryRealmProxyInterface
{

	@PrimaryKey
	public long id;

	public String label;

	/**
	 * Context is injected only when the instance is a Realm proxy; a plain new instance skips it.
	 */
	public NamedEntry ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();
	}

	public String getLabel ()
	{
		return realmGet$label();
	}

	public void setLabel (String label)
	{
		realmSet$label(label);
	}

	@Override
	public void realmSet$id (long id)
	{
		this.id = id;
	}

	@Override
	public long realmGet$id ()
	{
		return this.id;
	}

	@Override
	public void realmSet$label (String label)
	{
		this.label = label;
	}

	@Override
	public String realmGet$label ()
	{
		return this.label;
	}

	/**
	 * Reads the id through the accessor, so a managed proxy returns its stored key.
	 */
	public long getId ()
	{
		return realmGet$id();
	}
}
