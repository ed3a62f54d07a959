/**
 * Tisk hodnoty prvku s poctem desetinnych mist jeho prvniho formatu.
 */
public class DataFormatPrint
{
	MyBase		myBase;

	public DataFormatPrint(MyBase myBase)
	{
		this.myBase = myBase;
	}

	public String RealNaText(double real)
	{
		int decimal = 0;
		if(!myBase.poleDataMem.isEmpty() && myBase.poleDataMem.get(0).format.length > 0)
			decimal = myBase.poleDataMem.get(0).format[0].decimal;
		return String.format("%." + decimal + "f", real);
	}
}
