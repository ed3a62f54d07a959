import java.util.Properties;

/**
 * Ukazatel do pameti PLC: cislo PLC (-1 = bez "@PP") a adresa (-1 = zadna).
 */
public class DataMemPointer
{
	byte		plc		= -1;
	int			memaddr	= -1;

	public DataMemPointer()
	{
	}

	public DataMemPointer(DataMemPointer pointer)
	{
		plc		= pointer.plc;
		memaddr	= pointer.memaddr;
	}

	// napr.: klic_mem = plc=1 addr=0x100
	public void LoadParameters(Properties properties, String klic)
	{
		ParamParser pp = new ParamParser(properties.getProperty(klic + "_mem", ""));
		plc		= (byte)pp.getValue("plc", -1);
		memaddr	= pp.getValue("addr", -1);
	}
}
