/**
 * Predek datovych trid: rodicovsky prvek a zda jsou data nactena ze souboru.
 */
public class DataBase
{
	// rodicovsky prvek
	private MyBase		parentBase;
	// data jsou urcena v INI, budou se natahovat
	boolean				isloadedfromfile;

	public DataBase(MyBase myBaseParent)
	{
		this(myBaseParent, false);
	}

	public DataBase(MyBase myBaseParent, boolean loaded)
	{
		parentBase			= myBaseParent;
		isloadedfromfile	= loaded;
	}

	public MyBase getParentBase()
	{
		return parentBase;
	}
}
