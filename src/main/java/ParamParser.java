/*
 * Splits a space-separated parameter string into a name-to-value map. A token without '=' is
 * stored as a flag with an empty value, and a repeated name keeps its last value.
 */
import java.util.HashMap;

/**
 * Rozebere retezec "jmeno=hodnota priznak ..." oddeleny mezerami.
 */
public class ParamParser
{
	private HashMap<String, String>	parametry	= new HashMap<String, String>();

	public ParamParser(String text)
	{
		// Only the first '=' splits a token, so a=b=c gives name a and value b=c; an empty text
		// yields a single empty-named entry.
		for(String cast : text.trim().split("\\s+"))
		{
			int rovnitko = cast.indexOf('=');
			if(rovnitko < 0)
				parametry.put(cast, "");
			else
				parametry.put(cast.substring(0, rovnitko), cast.substring(rovnitko + 1));
		}
	}

	// chybejici parametr = ""
	public String getString(String jmeno)
	{
		return parametry.getOrDefault(jmeno, "");
	}

	// cislo desitkove nebo 0x hex
	public int getValue(String jmeno, int vychozi)
	{
		String hodnota = getString(jmeno);
		// A flag written without '=' also has an empty value, so it returns the default as well.
		if(hodnota.isEmpty())
			return vychozi;
		// Hex is parsed as a long and then cast, so 0xFFFFFFFF gives -1; any other bad number
		// throws NumberFormatException.
		if(hodnota.startsWith("0x") || hodnota.startsWith("0X"))
			return (int)Long.parseLong(hodnota.substring(2), 16);
		return Integer.parseInt(hodnota);
	}

	public boolean isParamExists(String jmeno)
	{
		return parametry.containsKey(jmeno);
	}
}
