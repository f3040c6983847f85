package app.clinic3;

import io.realm.RealmObject;
import io.realm.j3_2;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "MedicineUsageReport")
public class RateRecord extends RealmObject
		implements j3_2
{

	/**
	 * Holds the parent medicine link together with the rate, level and count.
	 */
	public Medicine parent;

	public double rate;

	public int level;

	public int count;

	public RateRecord ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();
	}

	@Override
	public void N (Medicine medicine)
	{
		this.parent = medicine;
	}

	@Override
	public Medicine p0 ()
	{
		return this.parent;
	}

	@Override
	public void i7 (double rate)
	{
		this.rate = rate;
	}

	@Override
	public double s0 ()
	{
		return this.rate;
	}

	@Override
	public void p (int level)
	{
		this.level = level;
	}

	@Override
	public int q ()
	{
		return this.level;
	}

	@Override
	public void c9 (int count)
	{
		this.count = count;
	}

	@Override
	public int E5 ()
	{
		return this.count;
	}
}
