/*
 * Persists a single name string with a unique id under the Realm class name "MedicineComposition",
 * accessed through realmGet$/realmSet$ so a Realm proxy can intercept reads and writes.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_NameRecordRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "MedicineComposition")
public class NameRecord extends RealmObject
		implements app_clinic3_NameRecordRealmProxyInterface
{

	/**
	 * Primary key, so two records cannot share an id in a Realm.
	 */
	@PrimaryKey
	public long id;

	public String name;

	public NameRecord ()
	{
		// The initializer runs only when the runtime instance also implements RealmObjectProxy.
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();
	}

	public String getName ()
	{
		return realmGet$name();
	}

	public void setName (String name)
	{
		realmSet$name(name);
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
	public void realmSet$name (String name)
	{
		this.name = name;
	}

	@Override
	public String realmGet$name ()
	{
		return this.name;
	}
}
