import java.awt.Frame;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Program: spojeni s datovym serverem, fronta a hlavni obrazovka z INI souboru.
 */
public class VisXPort extends Frame
{
	TcpIp				tcpIp;
	ListArrayMyBase		listArrayMyBase;
	Queue				queue;

	// napr.: visxport = host=localhost port=7000 refreshHI=500 refreshLOW=2000 fw400
	public VisXPort(String parametry)
	{
		ParamParser pp = new ParamParser(parametry);
		ElementEPNP.IsFw400	= pp.isParamExists("fw400");
		tcpIp				= new TcpIp(pp.getString("host"), pp.getValue("port", 7000));
		listArrayMyBase		= new ListArrayMyBase(this);
		queue				= new Queue(this, pp.getValue("refreshHI", 500), pp.getValue("refreshLOW", 2000));
		queue.start();
	}

	public static void main(String[] args)
	{
		String soubor = args.length > 0 ? args[0] : "ini/visxport.ini";
		Properties properties = new Properties();
		try
		{
			properties = ListMyBase.NactiINI(soubor);
		}
		catch(IOException e)
		{
			// hlavni obrazovka ukaze chybu
			PrintERROR("nelze nacist " + soubor + ": " + e.getMessage());
		}
		VisXPort visXPort = new VisXPort(properties.getProperty("visxport", ""));
		// hlavni obrazovka je modalni, konci tlacitkem Odejit
		new DialogPack(visXPort, visXPort, "VisXPort " + soubor, soubor).setVisible(true);
		System.exit(0);
	}

	public TcpIp.MySock getSock()
	{
		return tcpIp.sock;
	}

	public static void PrintERROR(String text)
	{
		System.err.println("CHYBA: " + text);
	}

	// radek s casem
	public static void PrintTM(String text)
	{
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
	}
}
