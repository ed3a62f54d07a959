import java.math.BigInteger;
import java.util.Properties;

/**
 * Converts between the shown value (real) and the raw PLC value (bin) for one item type.
 */
public class DataMemFormat extends DataBase
{
	// datove typy
	//	BIT                         = 1 bit
	//	BYTE                        = 1 byte
	//	WORD                        = 2 byty
	//	LONG                        = 4 byty
	//	FLOAT (IEEE 754)            = 4 byty

	private double		real;
	/**
	 * bin holds the raw value as an unsigned number, up to 0xFFFFFFFF.
	 */
	private long		bin;				// long je 64bit, cely REAL je 32bit format

	// delka typu v bitech (-1 = bit, 8, 16, 32)
	byte				typelen;
	// aplikuj mask po nacteni
	int					bitmask;
	// znamenkovy typ
	boolean				signed;
	// pocet desetinnych mist
	byte				decimal;
	// offset pricitany po nacteni
	short				offset;				// pro temp micropel = -2732
	// float (IEEE 754)
	boolean				isFloat;
	// isBitsubset
	boolean				isBitsubset;
	// deditrich tepota
	boolean				isTempDeDitrich;
	// deditrich hex
	boolean				isHexDeDitrich;
	// bitsubsetAND
	int					bitsubsetAND;
	// bitsubsetPOSUN
	byte				bitsubsetPOSUN;
	
	// chyovy text
	String				errormsg;
		
	
	// 
	// konstruktory
	//
	public DataMemFormat(MyBase myBaseParent)
	{
		super(myBaseParent);
		
		// vychozi format: byte, bez desetinnych mist, bez znamenka, ne float
		decimal			= 0;
		offset			= 0;
		typelen			= 8;
		// -1 sets all bits, i.e. no masking.
		bitmask			= -1;
		signed			= false;
		isFloat			= false;
		isBitsubset		= false;
		bitsubsetAND	= -1;
		bitsubsetPOSUN	= 0;
		isTempDeDitrich	= false;
		isHexDeDitrich	= false;
	}
	
	/**
	 * Copies the settings only. real, bin and errormsg start empty.
	 */
	public DataMemFormat(DataMemFormat dmf, MyBase myBaseParent)
	{
		super(myBaseParent, dmf.isloadedfromfile);
		
		this.decimal		= dmf.decimal;
		this.offset			= dmf.offset;
		this.typelen		= dmf.typelen;
		this.bitmask		= dmf.bitmask;
		this.signed			= dmf.signed;
		this.isFloat		= dmf.isFloat;
		this.isBitsubset	= dmf.isBitsubset;
		this.bitsubsetAND	= dmf.bitsubsetAND;
		this.bitsubsetPOSUN	= dmf.bitsubsetPOSUN;
		this.isTempDeDitrich= dmf.isTempDeDitrich;
		this.isHexDeDitrich	= dmf.isHexDeDitrich;
	}

	//
	// funkce/metody
	//
	public static int getPolozekStruktury(Properties properties, String klic)
	{
		// Counts consecutive keys from 0, so a gap ends the count.
		int index = 0;
		while(properties.getProperty(klic + "_fmem" + String.valueOf(index)) != null)
			index++;
		 return index;
	}

	public static int getPocetStruktur(Properties properties, String klic)
	{
		String param;
		
		if((param = properties.getProperty(klic + "_fmem")) == null)
			return 0;
		
		// parsuj
		ParamParser pp = new ParamParser(param);
		
		return pp.getValue("count", 0);
	}
	
	/**
	 * An unknown or missing type leaves typelen as it was, 8 for a new object.
	 */
	public boolean LoadParameters(Properties properties, String klic, int index)
	{		
		// najdi konfiguraci formatu vybraneho datoveho typu
		// napr.: klic_fmem0 = type=byte dec=0 offset=0 unsigned
		String param;
		
		// pokud chybi i jeden format
		if((param = properties.getProperty(klic + "_fmem" + String.valueOf(index))) == null)
			return false;
		
		// parsuj
		ParamParser pp = new ParamParser(param);

		
		// napr. 1, nastaveno ze je desetine misto, jinak bude 0 (cele cislo)
		decimal = (byte)pp.getValue("dec", 0);
		
		// pokud je unsigned, prebij se true false
		signed = !pp.isParamExists("unsigned");

		// defaultne nula
		offset = 0;
					
		isFloat			= false;
		isBitsubset		= false;
		isTempDeDitrich	= false;
		isHexDeDitrich	= false;
		
		// types
		String stringtype = pp.getString("type");
		if(stringtype.compareTo("bit") == 0)
			typelen = -1;
		if(stringtype.compareTo("byte") == 0)
			typelen = 8;
		if(stringtype.compareTo("word") == 0)
			typelen = 16;
		if(stringtype.compareTo("long") == 0)
			typelen = 32;
		if(stringtype.compareTo("float") == 0)
		{
			isFloat = true;
			typelen	= 32;
		}
		
		// bitmask
		bitmask = pp.getValue("bitmask", -1);
		
		// offset
		offset = (short)pp.getValue("offset", 0);

		// nastaveni bitsubset
		bitsubsetAND = pp.getValue("bitsubsetAND", 0);
		if(bitsubsetAND > 0)
		{
			isBitsubset		= true;				// jedine zde se nastavuje isBitsubset
			bitsubsetPOSUN	= (byte)pp.getValue("bitsubsetPOSUN", 0);
		}

		// predef
		String predef = pp.getString("predef");
		// predef is applied last and overrides dec and offset. A raw 2982 reads as (2982 - 2732) /
		// 10 = 25.0.
		if(predef.compareTo("temp_micropel") == 0)
		{
			decimal = 1;
			offset = -2732;
		}
		if(predef.compareTo("temp_deditrich") == 0)
			isTempDeDitrich = true;
		if(predef.compareTo("hex_deditrich") == 0)
			isHexDeDitrich = true;

		return true;
	}
	
	public double getReal()
	{
		return real;
	}

	public long getBin()
	{
		return bin;
	}

	public boolean RealNaBin(double realvalue, long lastReadBIN)
	{
		// zobrazene cislice hex_deditrich se zapisuji jako hex (25 -> 0x25)
		if(isHexDeDitrich)
			realvalue = new BigInteger(String.valueOf((long)realvalue), 16).doubleValue();

		if(isFloat)// floaty
		{
			// prevod na float a zpetny prevod
			int	pom	= Float.floatToIntBits((float)realvalue);
			
			// A negative int bit pattern is turned into its unsigned form: pom = -1 gives
			// 0xFFFFFFFF. Floats get no range check.
			if(pom < 0)
			{
				bin = 0xFFFFFFFEL;
				bin += (pom + 2);
			}
			else
			{
				bin = pom;
			}

			return true;
		}
		else if(isBitsubset)
		{
			if(lastReadBIN == 0x100000000L)
			{
				assert(false);
				errormsg = "neplatna hodnota lastReadBIN";
				System.out.println("Chyba konverze čísla: " +errormsg);
				return false;
			}

			// realvalue zde predstavuje hodnotu daneho bitoveho podsubsetu,
			// ostatni bity se prevezmou z posledni nactene hodnoty
			
			bin  = ((long)realvalue << bitsubsetPOSUN) & bitsubsetAND;
			// With AND 0xF0, POSUN 4, value 5 and last reading 0x1234, the result is 0x50 + 0x1204
			// = 0x1254. Value bits beyond the mask are dropped.
			bin += lastReadBIN & ~bitsubsetAND;

			return true;		
		}
		else if(isTempDeDitrich)
		{
			realvalue = realvalue * 10;
			
			// Negative values are stored as 32768 + |value × 10|, e.g. -2.5 becomes 32793.
			if(realvalue < 0)
				realvalue = 32768 - realvalue;
		}
		else
		{
			// Vynasobeni realvalue s poctem desetinnych mist
			double rady = Math.pow(10, decimal);
			realvalue *= rady;
			
			// odecteni offsetu
			realvalue -= offset;
		}
		
		// osetreni pro presahnuti meze pro urcity datovy typ
    	// min,max pro signed/unsigned
    	double min, max;
    	
    	if(signed)
    	{
    		min = Tool.MinSigned(typelen);
    		max = Tool.MaxSigned(typelen);
    	}
    	else
    	{
    		min = 0;
    		max = Tool.Max(typelen) - 1;
    	}	
    	
    	if(realvalue < min || realvalue > max)
    	{
			String tmin = getParentBase().dataFormatPrint.RealNaText(min);
    		String tmax = getParentBase().dataFormatPrint.RealNaText(max);
    		
    		errormsg = String.format("Překročeny meze pro použitý typ:\n min(%s), max(%s)", tmin, tmax);
    		System.out.println("Chyba konverze čísla:" +errormsg);    
    		return false;
    	}
		
		double binmaxvalue = Tool.Max(typelen);
		
		if(realvalue < 0)
		{
			if(signed == false)
			{
				errormsg = "Nelze zadat záporné číslo do neznaménkového typu.";
				System.out.println("Chyba konverze čísla:" +errormsg);
				return false;
			}
			
			// Negative values are raised by Tool.Max(typelen). BinNaReal takes the same amount off
			// for signed readings at or above half of it.
			realvalue += binmaxvalue;
		}
		
		// Math.round rounds halves up, so 2.5 becomes 3.
		bin = Math.round(realvalue);
		
		// overit pri zapornych cisel BinMaxValue
		if(bin < 0 || bin > binmaxvalue)
		{
			errormsg = String.format("hodnota(%f),delka typu(%d)", realvalue, typelen);
			System.out.println("Interni chyba konverze čísla:" +errormsg);
			return false;
		}

		return true;
	}
	
	public boolean BinNaReal(long dataBIN)
	{
		if(isFloat)// floaty
		{
			// The value is taken from the low 32 bits as an IEEE 754 single.
			real = Float.intBitsToFloat((int)dataBIN);
		}
		else if(isBitsubset)
		{
			//pri isBitsubset se vraci hodnota bitSubsetANDu a provadi se posun
			dataBIN &= bitsubsetAND;
			// The mask goes first, then the shift: 0x1254 gives 0x50, then 5.
			dataBIN >>= bitsubsetPOSUN;
			real = dataBIN;
		}
		else if(isTempDeDitrich)
		{
			// hodnoty nad 32768 jsou zaporne
			real = dataBIN > 32768 ? 0 - dataBIN + 32768 : dataBIN;
			// Exactly 32768 still counts as positive, giving 3276.8.
			real = real / 10;
		}
		else
		{
			// odecitam nejvetsi cislo, kdyz je signed a v unsigned je vic jak pulka typu
			long maxvalue = 0;
			
			// pokud mam bity
			if(typelen == -1 && dataBIN == bitmask)
				dataBIN = 1;
			
			
			if(signed)
			{
				maxvalue = Tool.Max(typelen);
				
				if(dataBIN < (maxvalue / 2))
					maxvalue = 0;
			}
			       
			long znamenkovecislo = dataBIN - maxvalue;

			// pricitam offset, offset je v desitkove soustave
			znamenkovecislo = znamenkovecislo + offset;
						
			// delim desetinnym mistem
			real = znamenkovecislo / Math.pow(10, decimal);
		}
		
		// test jestli je pozadovano zobrazit cislo v hexadecimalni soustave
		if(isHexDeDitrich)
		{
			// The integer part is printed in hex and the digits are read back as decimal: 37
			// (0x25) shows as 25. Any digit A–F, or a negative value, gives 0.
			String temphex = String.format("%X", (long)real);
			// pokud hex zapis neni platne cislo, nastavi se 0
	        try
	        {
	            real = Double.parseDouble(temphex);
	        }
	        catch (NumberFormatException ex)
	        {
	            real = 0;
	        }
		}
		
		// Always true. No branch reports a failure.
		return true;
	}
}
