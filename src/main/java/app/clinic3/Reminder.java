package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.d5_2;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "RestorePatientDocumentJobQueue")
public class Reminder extends RealmObject
		implements d5_2
{

	@PrimaryKey
	public long id;

	public boolean enabled;

	public boolean confirmed;

	public int priority;

	public Document schedule;

	public Reminder ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();

		// Defaults are set after any initialization, so they overwrite what it may have set.
		c0(false);
		C8(false);
		A3(0);
	}

	public Document getSchedule ()
	{
		// The public getters and setters go through the interface accessors, never the fields.
		return H7();
	}

	public void setEnabled (boolean enabled)
	{
		c0(enabled);
	}

	public void setSchedule (Document schedule)
	{
		C4(schedule);
	}

	public void setPriority (int priority)
	{
		A3(priority);
	}

	public void setConfirmed (boolean confirmed)
	{
		C8(confirmed);
	}

	@Override
	public void a (long id)
	{
		this.id = id;
	}

	@Override
	public long b ()
	{
		return this.id;
	}

	@Override
	public boolean D8 ()
	{
		return confirmed;
	}

	@Override
	public void c0 (boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean H ()
	{
		return enabled;
	}

	@Override
	public void A3 (int priority)
	{
		this.priority = priority;
	}

	@Override
	public int J3 ()
	{
		return priority;
	}

	@Override
	public void C8 (boolean confirmed)
	{
		this.confirmed = confirmed;
	}

	@Override
	public void C4 (Document schedule)
	{
		this.schedule = schedule;
	}

	@Override
	public Document H7 ()
	{
		return schedule;
	}
}
