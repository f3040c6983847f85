package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;
import io.realm.n1_2;

import proxy.Initializable;

@io.realm.annotations.RealmClass(name = "AllergyMaster")
public class LevelEntry extends RealmObject
		implements n1_2
{

	@PrimaryKey
	public long id;

	public String text;

	public int level;

	public LevelEntry ()
	{
		if (this instanceof Initializable)
			((Initializable) this).initialize();

		// Level starts at 0 and is set after any initialization.
		p(0);
	}

	public String getText ()
	{
		return c4();
	}

	public int getLevel ()
	{
		return q();
	}

	public void setText (String text)
	{
		s6(text);
	}

	public void setLevel (int level)
	{
		p(level);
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
	public void s6 (String text)
	{
		this.text = text;
	}

	@Override
	public String c4 ()
	{
		return this.text;
	}

	@Override
	public void p (int level)
	{
		this.level = level;
	}

	@Override
	public int q ()
	{
		return level;
	}
}
