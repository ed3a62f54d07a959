/**
 * Jedna hodnota prvku: zobrazena hodnota, jeji platnost a posledni nactena surova data.
 */
public class REAL
{
	double		realvalue	= 0;
	boolean		valid		= false;
	boolean		done		= false;
	String		errmessage	= "";
	// bit 32 = 1, zatim nenacteno
	long		lastReadBIN	= 0x100000000L;
}
