/*
 * Runs the program end to end against DataServer on a free loopback port. It checks screen
 * loading, reading and formatting values, refresh timing, error messages, writes, indirect blocks,
 * subscreens, fw400 commands and connection checking. Most tests start DataServer and a VisXPort
 * with 50 ms refreshes, open an INI screen as a dialog would, and poll with cekej until the field
 * text or the server memory reaches the expected value, failing after five seconds. After each
 * test the queue thread is interrupted, the frame disposed and the server socket closed.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs through the program's own joins, with the example INI files and the data server
 * stand-in on a free port.
 */
public class VisXPortTest
{
	DataServer	server;
	VisXPort	vis;

	void spust(String volby) throws Exception
	{
		// String.format follows the default locale, so ROOT keeps '.' as the decimal separator
		// that texts such as 123.4 expect.
		Locale.setDefault(Locale.ROOT);
		// Port 0 lets the system choose a free port, and fw400 switches the server's command
		// decoding to match the client.
		server = new DataServer(0, volby.contains("fw400"));
		server.start();
		pripoj(server.serverSocket.getLocalPort(), volby);
	}

	void pripoj(int port, String volby)
	{
		// volby comes last, so a refreshLOW in it replaces the 50 here, because ParamParser keeps
		// the later duplicate.
		vis = new VisXPort("host=localhost port=" + port + " refreshHI=50 refreshLOW=50 " + volby);
	}

	@After
	public void konec() throws Exception
	{
		if(vis != null)
		{
			// The interrupt ends Queue.run through the InterruptedException thrown by its sleep.
			vis.queue.interrupt();
			vis.dispose();
		}
		if(server != null)
			server.serverSocket.close();
	}

	ListMyBase otevri(String ini)
	{
		ListMyBase list = new ListMyBase(vis);
		assertTrue(list.errString, list.loadFileINI(ini));
		// jako DialogPack.windowOpened
		vis.listArrayMyBase.addList(list);
		// Zeroing the request times makes the next queue pass read both priorities at once.
		vis.queue.ForceNextTimeUpdateData();
		return list;
	}

	static void cekej(String co, BooleanSupplier podminka) throws InterruptedException
	{
		// Checks the condition every 20 ms and fails with the description once 5 s have passed.
		for(long konec = System.currentTimeMillis() + 5000; !podminka.getAsBoolean(); Thread.sleep(20))
			assertTrue("ceka se na: " + co, System.currentTimeMillis() < konec);
	}

	static PrvekHodnota hodnota(ListMyBase list, int i)
	{
		return (PrvekHodnota)list.poleprvku[i];
	}

	static void ukazuje(ListMyBase list, int i, String text) throws InterruptedException
	{
		cekej("prvek" + i + " = " + text + ", ukazuje " + hodnota(list, i).pole.getText(), () -> hodnota(list, i).pole.getText().equals(text));
	}

	void dej(int plc, int adresa, long hodnota, int delka)
	{
		// Stores big-endian, lowest byte at the highest address: dej(1, 0x100, 1234, 2) puts 0x04
		// at 0x100 and 0xD2 at 0x101.
		for(int i = delka - 1; i >= 0; i--, hodnota >>= 8)
			server.pamet[plc][adresa + i] = (byte)hodnota;
	}

	long pamet(int plc, int adresa, int delka)
	{
		long hodnota = 0;
		for(int i = 0; i < delka; i++)
			hodnota = (hodnota << 8) | (server.pamet[plc][adresa + i] & 0xFF);
		return hodnota;
	}

	static void zadej(ListMyBase list, int i, String text)
	{
		hodnota(list, i).pole.setText(text);
		hodnota(list, i).pole.postActionEvent();
	}

	static DialogPack otevrenyDialog() throws InterruptedException
	{
		// A one-slot array lets the lambda hand back the last showing DialogPack in the window
		// list.
		DialogPack[] nalezeny = new DialogPack[1];
		cekej("otevreny dialog", () -> {
			for(Window okno : Window.getWindows())
				if(okno instanceof DialogPack && okno.isShowing())
					nalezeny[0] = (DialogPack)okno;
			return nalezeny[0] != null;
		});
		return nalezeny[0];
	}

	@Test
	public void startUkazeHlavniObrazovku() throws Exception
	{
		spust("");
		DialogPack dialog = new DialogPack(vis, vis, "VisXPort", "ini/visxport.ini");
		Component[] prvky = dialog.dialogPanel.getComponents();
		assertEquals(10, prvky.length);
		assertEquals(new java.awt.Rectangle(200, 10, 200, 24), prvky[0].getBounds());
		assertEquals(new java.awt.Rectangle(10, 280, 120, 24), prvky[9].getBounds());
		assertEquals("Detail", ((JButton)prvky[9]).getText());
		assertEquals(new java.awt.Dimension(435, 410), dialog.getSize());
		assertNotNull(dialog.listMyBase.background);
	}

	@Test
	public void cteniPrevadiHodnotyPodleFormatu() throws Exception
	{
		spust("");
		dej(1, 0x10, 0x04, 1);
		dej(1, 0x11, 200, 1);
		dej(1, 0x100, 1234, 2);
		dej(1, 0x104, -100000, 4);
		dej(1, 0x108, Float.floatToIntBits(2.5f), 4);
		dej(1, 0x10C, 0x1234, 2);
		dej(1, 0x10E, 2982, 2);
		ListMyBase list = otevri("ini/visxport.ini");
		// Expected texts in element order; 1234 at 0x100 must appear as 123.4.
		String[] texty = { "1", "200", "123.4", "-100000", "2.50", "3", "25.0" };
		for(int i = 0; i < texty.length; i++)
			ukazuje(list, i, texty[i]);
		// zmena v PLC se projevi
		dej(1, 0x100, 1000, 2);
		// The value 1000 written later must appear as 100.0.
		ukazuje(list, 2, "100.0");
		assertEquals(2, hodnota(list, 2).poleDataMem.get(0).getCelkovaDelkaVBajtech());
	}

	@Test
	public void cteniLOWCekaRefreshLOW() throws Exception
	{
		// refreshLOW=100000 overrides 50, so LOW items are read once and then not again during the
		// test.
		spust("refreshLOW=100000");
		ListMyBase list = otevri("ini/visxport.ini");
		ukazuje(list, 1, "0");
		dej(1, 0x11, 7, 1);
		dej(1, 0x100, 1000, 2);
		// HI se obnovuje, LOW az po refreshLOW nebo ForceNextTimeUpdateData
		ukazuje(list, 2, "100.0");
		// Element 1 still shows 0 although the server now holds 7.
		assertEquals("0", hodnota(list, 1).pole.getText());
		vis.queue.ForceNextTimeUpdateData();
		ukazuje(list, 1, "7");
	}

	@Test
	public void chybyCteniMajiZpravuAListVDialogu() throws Exception
	{
		spust("");
		ListMyBase list = otevri("ini/detail.ini");
		ukazuje(list, 5, "???");
		ukazuje(list, 6, "???");
		// Element 5 gets code 0x07 (no such PLC) and element 6 gets 0x13 (outside memory); the
		// request text comes before the message.
		assertTrue(hodnota(list, 5).zobrazenyDataMem.getDataERROR(0).endsWith("[chyba 0x07](automat s danou adresou neodpovídá)"));
		String chyba = "@01*2E0100010000 [chyba 0x13](chyba adresy proměnné - mimo paměť automatu)";
		assertEquals(chyba, hodnota(list, 6).zobrazenyDataMem.getDataERROR(0));

		// dvojklik ukaze hlaseni v panelu DialogPack
		PrvekHodnota prvek = hodnota(list, 6);
		// The click is dispatched on the event thread with a click count of 2, which calls
		// ZobrazChyby.
		SwingUtilities.invokeLater(() -> prvek.pole.dispatchEvent(new MouseEvent(prvek.pole, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
		DialogPack dialog = otevrenyDialog();
		String texty = "";
		for(Component c : ((java.awt.Container)dialog.getComponent(0)).getComponents())
			texty += ((Label)c).getText() + "|";
		SwingUtilities.invokeAndWait(dialog::dispose);
		// The dialog holds one Label per message, with the channel prefix in front.
		assertEquals("(kanal 0)" + chyba + "|", texty);
	}

	// word prvku 2 prikladu skonci s chybou
	void chybaPrvku(int port, String zprava) throws Exception
	{
		pripoj(port, "");
		ListMyBase list = otevri("ini/visxport.ini");
		cekej(zprava, () -> hodnota(list, 2).zobrazenyDataMem != null);
		assertTrue(hodnota(list, 2).zobrazenyDataMem.getDataERROR(0).endsWith(zprava));
	}

	@Test
	public void bezServeruChyba0xFF() throws Exception
	{
		// Closing a just-bound port leaves one where connecting most likely fails.
		ServerSocket volny = new ServerSocket(0);
		volny.close();
		chybaPrvku(volny.getLocalPort(), "[chyba 0xFF](JAVA:zdroj dat neodpovídá)");
	}

	@Test
	public void chybnyKontrolniSoucetChyba0xFE() throws Exception
	{
		// server, ktery odpovida s chybnym souctem
		ServerSocket spatny = new ServerSocket(0);
		new Thread(() -> {
			try(java.net.Socket s = spatny.accept())
			{
				// Every byte received triggers the same fixed reply, whose last two characters do
				// not match the sum Soucet computes.
				while(s.getInputStream().read() != -1)
					s.getOutputStream().write("@01*44010012340\r".getBytes());
			}
			catch(Exception e)
			{
			}
		}).start();
		// Sets up element 2's error check with a port whose answers fail the checksum.
		chybaPrvku(spatny.getLocalPort(), "[chyba 0xFE](JAVA:chybné heslo komunikace)");
		spatny.close();
	}

	@Test
	public void zapisDoPlcABitsubsetZachovaOstatniBity() throws Exception
	{
		spust("");
		dej(1, 0x10C, 0x1234, 2);
		ListMyBase list = otevri("ini/visxport.ini");
		ukazuje(list, 5, "3");
		zadej(list, 2, "22.2");
		zadej(list, 5, "7");
		// Writing 7 into element 5 changes only bits 4 to 6 of 0x1234 (3 becomes 7, giving
		// 0x1274), while 22.2 for element 2 is stored as 222.
		cekej("zapis do PLC", () -> pamet(1, 0x100, 2) == 222 && pamet(1, 0x10C, 2) == 0x1274);
		ukazuje(list, 2, "22.2");
		// The write list is empty because Queue.Vyber clears it after taking the writes.
		assertTrue(hodnota(list, 2).poleDataMemW.isEmpty());
		// text, ktery neni cislo, nic nezapise
		zadej(list, 1, "abc");
		// A fixed wait, since nothing should change: the byte at 0x11 must stay 0.
		Thread.sleep(300);
		assertEquals(0, pamet(1, 0x11, 1));
	}

	@Test
	public void RealNaBinOdmitneHodnotyMimoMeze()
	{
		DataMemFormat bajt = new DataMemFormat(new MyBase(null));
		// The default is an unsigned byte, 0 to 255: 256 and -1 fail and 255 passes.
		assertFalse(bajt.RealNaBin(256, 0));
		assertEquals("Překročeny meze pro použitý typ:\n min(0), max(255)", bajt.errormsg);
		assertTrue(bajt.RealNaBin(255, 0));
		assertFalse(bajt.RealNaBin(-1, 0));

		DataMemFormat word = new DataMemFormat(new MyBase(null));
		word.typelen	= 16;
		word.signed		= true;
		// Signed 16 bits allows -32768 to 32767 (Tool.MinSigned and MaxSigned), and -1 is stored
		// as 0xFFFF.
		assertFalse(word.RealNaBin(32768, 0));
		assertFalse(word.RealNaBin(-32769, 0));
		assertTrue(word.RealNaBin(-1, 0));
		assertEquals(0xFFFF, word.getBin());

		// hex_deditrich zapise zobrazene cislice jako hex
		DataMemFormat hex = new DataMemFormat(new MyBase(null));
		hex.isHexDeDitrich = true;
		// The displayed digits 25 are written as the hex value 0x25.
		assertTrue(hex.RealNaBin(25, 0));
		assertEquals(0x25, hex.getBin());
	}

	@Test
	public void podobrazovkaSeCteJenKdyzJeOtevrena() throws Exception
	{
		spust("");
		dej(2, 0x100, 4321, 2);
		ListMyBase list = otevri("ini/visxport.ini");
		// The click runs on the event thread; the subscreen's list makes the count 2 while it is
		// open, and disposing it drops the count back to 1 with the main list first.
		SwingUtilities.invokeLater(((PrvekDialog)list.poleprvku[9]).tlacitko::doClick);
		DialogPack detail = otevrenyDialog();
		cekej("detail v seznamu", () -> vis.listArrayMyBase.array.size() == 2);
		// The subscreen reads PLC 2 at 0x100.
		ukazuje(detail.listMyBase, 0, "4321");
		SwingUtilities.invokeAndWait(detail::dispose);
		cekej("detail odebran", () -> vis.listArrayMyBase.array.size() == 1);
		assertSame(list, vis.listArrayMyBase.array.get(0));
	}

	@Test
	public void nenactenyIniUkazeErrString() throws Exception
	{
		spust("");
		DialogPack chybi = new DialogPack(vis, vis, "x", "ini/neni.ini");
		assertTrue(chybi.listMyBase.errString.startsWith("Soubor ini/neni.ini nelze načíst"));
		// A load failure is shown as the dialog's first component.
		assertEquals(chybi.listMyBase.errString, ((Label)chybi.getComponent(0)).getText());

		File bezScreen = File.createTempFile("bezscreen", ".ini");
		bezScreen.deleteOnExit();
		try(FileWriter w = new FileWriter(bezScreen))
		{
			// An INI file that has elements but no screen key must fail.
			w.write("prvek0 = type=hodnota x=1 y=1 w=10 h=10\n");
		}
		ListMyBase list = new ListMyBase(vis);
		assertFalse(list.loadFileINI(bezScreen.getPath()));
		assertTrue(list.errString.endsWith("nemá klíč screen."));
	}

	@Test
	public void neprimyBlokSledujeUkazatel() throws Exception
	{
		spust("");
		// The pointer at 0x110 holds 0x300, and the blocks at 0x300 and 0x400 hold 1 to 4 and 5 to
		// 8, one word each.
		dej(1, 0x110, 0x300, 2);
		for(int i = 0; i < 4; i++)
		{
			dej(1, 0x300 + 2 * i, i + 1, 2);
			dej(1, 0x400 + 2 * i, i + 5, 2);
		}
		ListMyBase list = otevri("ini/visxport.ini");
		ukazuje(list, 8, "1 2 3 4");
		// Changing the pointer must switch the display to the other block.
		dej(1, 0x110, 0x400, 2);
		ukazuje(list, 8, "5 6 7 8");
		// zapis do bloku
		zadej(list, 8, "9 9 9 9");
		// The last word of the block at 0x400 receives 9 once the write is sent.
		cekej("zapis bloku", () -> pamet(1, 0x406, 2) == 9);
	}

	@Test
	public void fw400CteAZapisuje() throws Exception
	{
		spust("fw400");
		// IsFw400 is static and is set by the VisXPort constructor from the fw400 option.
		assertTrue(ElementEPNP.IsFw400);
		dej(1, 0x10, 0x04, 1);
		dej(1, 0x11, 17, 1);
		dej(1, 0x100, 555, 2);
		ListMyBase list = otevri("ini/visxport.ini");
		ukazuje(list, 0, "1");
		ukazuje(list, 1, "17");
		ukazuje(list, 2, "55.5");
		zadej(list, 0, "0");
		zadej(list, 1, "99");
		zadej(list, 2, "1.1");
		// A value typed as 1.1 is stored as 11.
		cekej("zapis fw400", () -> pamet(1, 0x10, 1) == 0 && pamet(1, 0x11, 1) == 99 && pamet(1, 0x100, 2) == 11);
	}

	@Test
	public void spojeniSeKontrolujeJenSAktivnimiPolozkami() throws Exception
	{
		spust("");
		TcpIp.MySock sock = vis.getSock();
		// With no screen open, the queue sets connectionNoCheck instead of connecting, so no
		// socket appears.
		cekej("bez kontroly", () -> sock.connectionNoCheck);
		Thread.sleep(200);
		assertNull(sock.socket);
		otevri("ini/visxport.ini");
		// Opening a screen with active items must lead to a connection.
		cekej("spojeni", () -> sock.socket != null);
		vis.listArrayMyBase.removeAll();
		cekej("opet bez kontroly", () -> sock.connectionNoCheck);
	}
}
