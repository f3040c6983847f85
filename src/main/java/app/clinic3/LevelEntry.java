/*
 * Persists a text entry with an integer level under the Realm class name "AllergyMaster", keyed by
 * a unique id. Its getters and setters pass through the realmGet$/realmSet$ pairs so a Realm proxy
 * can intercept them. The constructor starts the level at 0.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_LevelEntryRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "AllergyMaster")
public class LevelEntry extends RealmObject
		implements app_clinic3_LevelEntryRealmProxyInterface
{

	@PrimaryKey
	public long id;

	public String text;

	public int level;

	/**
	 * Context is injected only for a Realm proxy instance; the level is then set through
	 * realmSet$level so a proxy records the default too.
	 */
	public LevelEntry ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();

		realmSet$level(0);
	}

	public String getText ()
	{
		return realmGet$text();
	}

	public int getLevel ()
	{
		return realmGet$level();
	}

	public void setText (String text)
	{
		realmSet$text(text);
	}

	public void setLevel (int level)
	{
		realmSet$level(level);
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
	public void realmSet$text (String text)
	{
		this.text = text;
	}

	@Override
	public String realmGet$text ()
	{
		return this.text;
	}

	@Override
	public void realmSet$level (int level)
	{
		this.level = level;
	}

	@Override
	public int realmGet$level ()
	{
		return level;
	}
}
