/**
 * Meze datovych typu podle delky v bitech (-1 = bit, tj. 1 bit).
 */
public class Tool
{
	// 2^bitu
	public static long Max(int typelen)
	{
		return 1L << (typelen == -1 ? 1 : typelen);
	}

	public static long MaxSigned(int typelen)
	{
		return Max(typelen) / 2 - 1;
	}

	public static long MinSigned(int typelen)
	{
		return -(Max(typelen) / 2);
	}
}
