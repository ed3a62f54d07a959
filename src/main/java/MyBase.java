import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Prvek obrazovky: jeho misto, komponenta na panelu a pameti PLC, ktere obsluhuje fronta.
 */
public class MyBase
{
	VisXPort			visXPort;
	DataFormatPrint		dataFormatPrint;
	// misto na obrazovce
	DataPlacement		dataPlacement;
	// komponenta, kterou ListMyBase vlozi na panel
	JComponent			komponenta;

	// ctene pameti
	ArrayList<DataMem>	poleDataMem			= new ArrayList<DataMem>();
	ArrayList<DataMem>	poleDataMemControl	= new ArrayList<DataMem>();
	// zapisovane pameti, po odeslani se odeberou
	ArrayList<DataMem>	poleDataMemW		= new ArrayList<DataMem>();
	ArrayList<DataMem>	poleDataMemWControl	= new ArrayList<DataMem>();

	public MyBase(VisXPort vis)
	{
		visXPort		= vis;
		dataFormatPrint	= new DataFormatPrint(this);
	}

	// napr.: prvek0 = type=hodnota x=10 y=10 w=160 h=24
	public void LoadParameters(Properties properties, String klic)
	{
		ParamParser pp = new ParamParser(properties.getProperty(klic, ""));
		dataPlacement = new DataPlacement(pp.getValue("x", 0), pp.getValue("y", 0), pp.getValue("w", 0), pp.getValue("h", 0));
	}

	// volano po zpracovani posledniho elementu pameti
	public void ProcessData(DataMem dataMem)
	{
	}
}
