import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Spojeni s datovym serverem. Ramec je EPNP text, dve hex cislice souctu jeho znaku mod 256 a
 * "\r"; odpoved ma stejny ramec.
 */
public class TcpIp
{
	MySock		sock;

	public TcpIp(String host, int port)
	{
		sock = new MySock(host, port);
	}

	static String Soucet(String text)
	{
		int soucet = 0;
		for(int i = 0; i < text.length(); i++)
			soucet += text.charAt(i);
		return String.format("%02X", soucet & 0xFF);
	}

	// posle pozadavek elementu a preda mu odpoved
	public void Send(ElementEPNP element)
	{
		String epnp		= element.GetEPNP(ElementEPNP.EPNPPART.epnpAll);
		String odpoved	= sock.Dotaz(epnp + Soucet(epnp) + "\r");
		if(odpoved == null)
		{
			element.setUnvalid(null, false, false);
			return;
		}
		String text = odpoved.substring(0, Math.max(0, odpoved.length() - 2));
		if(!odpoved.equals(text + Soucet(text)))
			element.setUnvalid(null, true, false);
		else if(text.startsWith("!"))
			element.setUnvalid(text, false, true);
		else
			element.setValid(text);
	}

	static class MySock
	{
		// zadne aktivni polozky, spojeni se nekontroluje
		boolean			connectionNoCheck	= false;
		String			host;
		int				port;
		Socket			socket;
		InputStream		in;
		long			posledniPokus		= 0;

		MySock(String host, int port)
		{
			this.host	= host;
			this.port	= port;
		}

		// navaze spojeni, pokud neni; nejvyse jeden pokus za sekundu
		synchronized void Pripoj()
		{
			if(socket != null || System.currentTimeMillis() - posledniPokus < 1000)
				return;
			posledniPokus = System.currentTimeMillis();
			try
			{
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), 1000);
				s.setSoTimeout(1000);
				in		= new BufferedInputStream(s.getInputStream());
				socket	= s;
				VisXPort.PrintTM("Spojeni navazano " + host + ":" + port);
			}
			catch(IOException e)
			{
				VisXPort.PrintERROR("spojeni " + host + ":" + port + ": " + e.getMessage());
			}
		}

		// vrati odpoved bez "\r", null = bez spojeni nebo bez odpovedi do sekundy
		synchronized String Dotaz(String ramec)
		{
			if(socket == null)
				return null;
			try
			{
				socket.getOutputStream().write(ramec.getBytes(StandardCharsets.ISO_8859_1));
				StringBuilder odpoved = new StringBuilder();
				int znak;
				while((znak = in.read()) != '\r')
				{
					if(znak == -1)
						throw new IOException("spojeni ukonceno");
					odpoved.append((char)znak);
				}
				return odpoved.toString();
			}
			catch(IOException e)
			{
				VisXPort.PrintERROR("bez odpovedi " + host + ":" + port + ": " + e.getMessage());
				try
				{
					socket.close();
				}
				catch(IOException e2)
				{
				}
				socket = null;
				return null;
			}
		}
	}
}
