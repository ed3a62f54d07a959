/*
 * STAND-IN (stubs/): the data server and its PLCs, a device that cannot be had here.
 * Run as `java stubs/DataServer.java PORT [fw400]`; tests start it on a free port.
 * PLC 1 and 2, 64 KiB of memory each, big-endian, starting at zero; requests without "@PP" go to
 * PLC 1. It decodes every EPNP command that ElementEPNP.GetEPNP builds and reads and writes that
 * memory. Frame: text, two hex digits of the sum of its characters mod 256, "\r". Answer to a
 * read: the request's text and the value; to a write: the request's text; an error: "!" and the
 * code (0x07 no such PLC, 0x13 outside memory, 0x82 unknown command).
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DataServer extends Thread
{
	// pamet PLC 1 a 2 (index 0 se nepouziva)
	final byte[][]		pamet	= new byte[3][65536];
	final boolean		fw400;
	final ServerSocket	serverSocket;

	public DataServer(int port, boolean fw400) throws IOException
	{
		this.fw400		= fw400;
		serverSocket	= new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException
	{
		DataServer server = new DataServer(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("fw400"));
		System.out.println("DataServer na portu " + server.serverSocket.getLocalPort() + (server.fw400 ? " (fw400)" : ""));
		server.run();
	}

	@Override
	public void run()
	{
		try
		{
			while(true)
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> Obsluz(socket)).start();
			}
		}
		catch(IOException e)
		{
			// server zavren
		}
	}

	static String Soucet(String text)
	{
		int soucet = 0;
		for(int i = 0; i < text.length(); i++)
			soucet += text.charAt(i);
		return String.format("%02X", soucet & 0xFF);
	}

	private void Obsluz(Socket socket)
	{
		try(socket)
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			StringBuilder ramec = new StringBuilder();
			int znak;
			while((znak = in.read()) != -1)
			{
				if(znak != '\r')
				{
					ramec.append((char)znak);
					continue;
				}
				String text = ramec.substring(0, Math.max(0, ramec.length() - 2));
				boolean soucetOK = ramec.toString().equals(text + Soucet(text));
				ramec.setLength(0);
				// ramec s chybnym souctem zustane bez odpovedi
				if(!soucetOK)
					continue;
				String odpoved;
				try
				{
					odpoved = Odpoved(text);
				}
				catch(RuntimeException e)
				{
					odpoved = "!82";
				}
				socket.getOutputStream().write((odpoved + Soucet(odpoved) + "\r").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		catch(IOException e)
		{
			// klient odpojen
		}
	}

	private static int Hex(String text, int od, int delka)
	{
		return (int)Long.parseLong(text.substring(od, od + delka), 16);
	}

	synchronized String Odpoved(String text)
	{
		int hvezda	= text.indexOf('*');
		int plc		= text.startsWith("@") ? Hex(text, 1, hvezda - 1) : 1;
		if(plc != 1 && plc != 2)
			return "!07";
		String arg	= text.substring(hvezda + 3);
		int kod		= Hex(text, hvezda + 1, 2);
		boolean zapis = (kod & 1) == 1;

		// adresa, delka v bytech, maska (bitove prikazy) a data zapisu
		int adresa, delka = 1, maska = 0, bitAdresa = -1;
		String data;
		if(fw400 && (kod == 0x2E || kod == 0x2F))
		{
			// adresa, ctrl: 0x41 byte, 0x81 word, 0xC1 long, jinak index bitu a 0x8 = zapis 1
			adresa		= Hex(arg, 0, 8);
			int ctrl	= Hex(arg, 8, 2);
			data		= arg.substring(10);
			if(ctrl == 0x41 || ctrl == 0x81 || ctrl == 0xC1)
				delka = 1 << (ctrl >> 6) - 1;
			else
			{
				bitAdresa	= ctrl & 7;
				data		= (ctrl & 8) != 0 ? "1" : "0";
			}
		}
		else
		{
			switch(kod)
			{
				case 0x40: case 0x41: case 0x44: case 0x45: case 0x48: case 0x49:
					adresa	= Hex(arg, 0, 4);
					delka	= 1 << (kod - 0x40) / 4;
					data	= arg.substring(4);
					break;
				case 0x2C: case 0x2D: case 0x2E: case 0x2F: case 0x30: case 0x31:
					// pocet (vzdy 01), adresa na 8 cislic
					adresa	= Hex(arg, 2, 8);
					delka	= 1 << (kod - 0x2C) / 2;
					data	= arg.substring(10);
					break;
				case 0x16: case 0x17:
					adresa	= 0x80 + 2 * Hex(arg, 2, 2);
					delka	= 2;
					data	= arg.substring(4);
					break;
				case 0x1A: case 0x1B:
					adresa	= 0x600 + 4 * Hex(arg, 2, 2);
					delka	= 4;
					data	= arg.substring(4);
					break;
				case 0x18: case 0x19:
					adresa		= 0x200;
					bitAdresa	= Hex(arg, 2, 2) + 0x40;
					data		= arg.substring(4);
					break;
				case 0x50: case 0x51:
					adresa		= 0x200;
					bitAdresa	= Hex(arg, 0, 4);
					data		= arg.substring(4);
					break;
				case 0x2A: case 0x2B:
					// adresa na 4 cislice, maska, u zapisu data
					adresa	= Hex(arg, 0, 4);
					maska	= Hex(arg, 4, 2);
					data	= arg.substring(6);
					break;
				case 0x33:
					adresa	= Hex(arg, 0, 8);
					maska	= Hex(arg, 8, 2);
					data	= arg.substring(10);
					break;
				default:
					return "!82";
			}
		}
		// bitova adresa: byte od adresy, bit v nem; odpoved 00/01
		if(bitAdresa >= 0)
		{
			maska	= 1 << (bitAdresa % 8);
			adresa	= adresa + bitAdresa / 8;
		}
		if(adresa < 0 || adresa + delka > 65536)
			return "!13";

		byte[] m = pamet[plc];
		if(maska != 0)
		{
			if(zapis)
			{
				if(Long.parseLong(data, 16) != 0)
					m[adresa] |= maska;
				else
					m[adresa] &= ~maska;
				return text;
			}
			int hodnota = m[adresa] & maska;
			return text + String.format("%02X", bitAdresa < 0 ? hodnota : (hodnota != 0 ? 1 : 0));
		}
		if(zapis)
		{
			long hodnota = Long.parseLong(data, 16);
			for(int i = delka - 1; i >= 0; i--, hodnota >>= 8)
				m[adresa + i] = (byte)hodnota;
			return text;
		}
		long hodnota = 0;
		for(int i = 0; i < delka; i++)
			hodnota = (hodnota << 8) | (m[adresa + i] & 0xFF);
		return text + String.format("%0" + 2 * delka + "X", hodnota);
	}
}
