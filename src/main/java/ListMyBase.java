/*
 * Loads one screen from an INI file and places its elements on a panel. loadFileINI reads the
 * properties in UTF-8 and sizes the screen from the screen key. It loads an optional background
 * from the INI's folder, then creates a PrvekDialog or PrvekHodnota for each prvekN key in turn
 * and lets each read its own parameters. On failure it leaves a message in errString and returns
 * false; addMyBasesToPanel then adds nothing, because poleprvku is still empty.
 */
import java.awt.Container;
import java.awt.Image;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Prvky jedne obrazovky, nactene z INI souboru.
 */
public class ListMyBase
{
	VisXPort		visXPort;
	/**
	 * Starts empty and is replaced only at the end of a successful load, so a failed load leaves
	 * no half-built screen.
	 */
	MyBase[]		poleprvku	= new MyBase[0];
	// velikost obrazovky
	DataPlacement	dataPlacement;
	// pozadi, null = zadne
	Image			background;
	String			errString	= "";

	public ListMyBase(VisXPort vis)
	{
		visXPort = vis;
	}

	static Properties NactiINI(String soubor) throws IOException
	{
		Properties properties = new Properties();
		// The Reader is opened in UTF-8, so non-ASCII values keep their characters, and
		// try-with-resources closes the file even when load throws.
		try(FileReader reader = new FileReader(soubor, StandardCharsets.UTF_8))
		{
			properties.load(reader);
		}
		return properties;
	}

	public boolean loadFileINI(String strFileINI)
	{
		try
		{
			Properties properties = NactiINI(strFileINI);
			String screen = properties.getProperty("screen");
			if(screen == null)
			{
				errString = "Soubor " + strFileINI + " nemá klíč screen.";
				return false;
			}
			// soubory jsou vuci adresari INI
			File adresar = new File(strFileINI).getAbsoluteFile().getParentFile();
			ParamParser pp = new ParamParser(screen);
			// A missing width or height gives 0.
			dataPlacement = new DataPlacement(0, 0, pp.getValue("width", 0), pp.getValue("height", 0));
			if(pp.isParamExists("background"))
				background = ImageIO.read(new File(adresar, pp.getString("background")));

			// prvek0, prvek1, ... az do prvni mezery
			ArrayList<MyBase> prvky = new ArrayList<MyBase>();
			// With prvek0, prvek1 and prvek3 present, the loop stops at the missing prvek2 and
			// never reads prvek3.
			for(int i = 0; properties.getProperty("prvek" + i) != null; i++)
			{
				String klic = "prvek" + i;
				MyBase prvek;
				// Any type other than dialog, including a missing one, makes a value element.
				if(new ParamParser(properties.getProperty(klic)).getString("type").equals("dialog"))
					prvek = new PrvekDialog(visXPort, adresar);
				else
					prvek = new PrvekHodnota(visXPort);
				prvek.LoadParameters(properties, klic);
				prvky.add(prvek);
			}
			// Passing the empty array makes toArray allocate a new array of the right length.
			poleprvku = prvky.toArray(poleprvku);
			return true;
		}
		catch(IOException | RuntimeException e)
		{
			// RuntimeException is caught as well, so a non-numeric parameter
			// (NumberFormatException from ParamParser) becomes this message instead of escaping.
			errString = "Soubor " + strFileINI + " nelze načíst: " + e.getMessage();
			return false;
		}
	}

	public void addMyBasesToPanel(Container panel, boolean aktivni)
	{
		for(MyBase prvek : poleprvku)
		{
			// Bounds come from each element's own x y w h, and every element is disabled when
			// aktivni is false.
			prvek.komponenta.setBounds(prvek.dataPlacement);
			prvek.komponenta.setEnabled(aktivni);
			panel.add(prvek.komponenta);
		}
	}
}
