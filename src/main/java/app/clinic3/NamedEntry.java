package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.f3_2;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "MedicineForm")
public class NamedEntry extends RealmObject
		implements f3_2
{

	@PrimaryKey
	public long id;

	public String label;

	public NamedEntry ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();
	}

	public String getLabel ()
	{
		// The getters and setters use the interface accessors instead of the fields.
		return L4();
	}

	public void setLabel (String label)
	{
		t5(label);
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
	public void t5 (String label)
	{
		this.label = label;
	}

	@Override
	public String L4 ()
	{
		return this.label;
	}

	public long getId ()
	{
		return b();
	}
}
