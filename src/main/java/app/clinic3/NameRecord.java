package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.d3_2;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "MedicineComposition")
public class NameRecord extends RealmObject
		implements d3_2
{

	@PrimaryKey
	public long id;

	public String name;

	public NameRecord ()
	{
		// The initializer runs only when the runtime instance also implements Initializable.
		if (this instanceof Initializable)
			((Initializable) this).initialize();
	}

	public String getName ()
	{
		// Reads through the interface accessor rather than the field directly.
		return F4();
	}

	public void setName (String name)
	{
		b3(name);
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
	public void b3 (String name)
	{
		this.name = name;
	}

	@Override
	public String F4 ()
	{
		return this.name;
	}
}
