/*
 * Persists a rate, a level and a count against a parent Medicine under the Realm class name
 * "MedicineUsageReport". It declares no primary key, so Realm does not stop several rows from
 * sharing the same values. Its fields are exposed only through the realmGet$/realmSet$ interface
 * methods.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.app_clinic3_RateRecordRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "MedicineUsageReport")
public class RateRecord extends RealmObject
		implements app_clinic3_RateRecordRealmProxyInterface
{

	/**
	 * Link to the Medicine these figures belong to; it may be null.
	 */
	public Medicine parent;

	public double rate;

	public int level;

	public int count;

	/**
	 * Context is injected only for a Realm proxy instance; no field is given a default here.
	 */
	public RateRecord ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();
	}

	@Override
	public void realmSet$parent (Medicine medicine)
	{
		this.parent = medicine;
	}

	@Override
	public Medicine realmGet$parent ()
	{
		return this.parent;
	}

	@Override
	public void realmSet$rate (double rate)
	{
		this.rate = rate;
	}

	@Override
	public double realmGet$rate ()
	{
		return this.rate;
	}

	@Override
	public void realmSet$level (int level)
	{
		this.level = level;
	}

	@Override
	public int realmGet$level ()
	{
		return this.level;
	}

	@Override
	public void realmSet$count (int count)
	{
		this.count = count;
	}

	@Override
	public int realmGet$count ()
	{
		return this.count;
	}
}
