/*
 * Persists a queued job (Realm class "RestorePatientDocumentJobQueue") with enabled and confirmed
 * flags, an integer priority and a linked Document. The constructor sets the flags to false and
 * the priority to 0 through the realmSet$ methods, so a Realm proxy records the defaults. The
 * public setters and getSchedule route through the same realmGet$/realmSet$ pairs.
 */
package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.app_clinic3_ReminderRealmProxyInterface;

import io.realm.internal.RealmObjectProxy;

@io.realm.annotations.RealmClass(name = "RestorePatientDocumentJobQueue")
public class Reminder extends RealmObject
		implements app_clinic3_ReminderRealmProxyInterface
{

	@PrimaryKey
	public long id;

	public boolean enabled;

	public boolean confirmed;

	public int priority;

	/**
	 * Link to the Document this job refers to; getSchedule returns null until setSchedule is
	 * called.
	 */
	public Document schedule;

	public Reminder ()
	{
		if (this instanceof RealmObjectProxy)
			((RealmObjectProxy) this).realm$injectObjectContext();

		// Defaults go through the realmSet$ methods, not direct field writes, so a managed proxy
		// stores them as well.
		realmSet$enabled(false);
		realmSet$confirmed(false);
		realmSet$priority(0);
	}

	public Document getSchedule ()
	{
		return realmGet$schedule();
	}

	public void setEnabled (boolean enabled)
	{
		realmSet$enabled(enabled);
	}

	public void setSchedule (Document schedule)
	{
		realmSet$schedule(schedule);
	}

	public void setPriority (int priority)
	{
		realmSet$priority(priority);
	}

	public void setConfirmed (boolean confirmed)
	{
		realmSet$confirmed(confirmed);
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
	public boolean realmGet$confirmed ()
	{
		return confirmed;
	}

	@Override
	public void realmSet$enabled (boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean realmGet$enabled ()
	{
		return enabled;
	}

	@Override
	public void realmSet$priority (int priority)
	{
		this.priority = priority;
	}

	@Override
	public int realmGet$priority ()
	{
		return priority;
	}

	@Override
	public void realmSet$confirmed (boolean confirmed)
	{
		this.confirmed = confirmed;
	}

	@Override
	public void realmSet$schedule (Document schedule)
	{
		this.schedule = schedule;
	}

	@Override
	public Document realmGet$schedule ()
	{
		return schedule;
	}
}
