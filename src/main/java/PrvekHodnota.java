/*
 * Shows the values read for one screen element in a text field and sends what the user types back
 * as writes. The queue thread calls ProcessData, which formats every value and passes the text to
 * the event thread through invokeLater. Zobraz skips the update while the user is editing. Enter
 * builds a write copy of the last shown memory and adds it to the write list that matches where
 * that memory came from. With an _indirect key, the element's own value is an address, and a block
 * of indirectCount values read at that address replaces the control list.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Prvek hodnota: zobrazuje hodnoty sve pameti, Enter je zapise, dvojklik ukaze chyby.
 */
public class PrvekHodnota extends MyBase implements ActionListener
{
	JTextField		pole		= new JTextField();
	// neprimy blok: pocet a typ hodnot, adresu dava vlastni hodnota prvku
	int				indirectCount;
	int				indirectTypelen;
	// naposledy zobrazena pamet a text
	DataMem			zobrazenyDataMem;
	/**
	 * Holds the text last put into the field by Zobraz or taken by Enter; when the field's text
	 * differs from it, the user is editing.
	 */
	String			zobrazeno	= "";

	public PrvekHodnota(VisXPort vis)
	{
		super(vis);
		komponenta = pole;
		pole.addActionListener(this);
		// A click count of 2 opens the error list; single clicks do nothing.
		pole.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
					ZobrazChyby();
			}
		});
	}

	@Override
	public void LoadParameters(Properties properties, String klic)
	{
		super.LoadParameters(properties, klic);
		DataMem dataMem = new DataMem(this);
		dataMem.LoadParameters(properties, klic);
		// The memory is kept only if its loading set isloadedfromfile, so an element without that
		// setting reads nothing of its own.
		if(dataMem.isloadedfromfile)
			poleDataMem.add(dataMem);

		// napr.: klic_indirect = count=4 type=word
		String indirect = properties.getProperty(klic + "_indirect");
		if(indirect != null)
		{
			indirectCount = new ParamParser(indirect).getValue("count", 0);
			// typ jako v _fmemN
			Properties typ = new Properties();
			// The _indirect text goes under a temporary _fmem0 key so that DataMemFormat parses
			// the type the same way; only typelen is kept.
			typ.setProperty(klic + "_fmem0", indirect);
			DataMemFormat format = new DataMemFormat(this);
			format.LoadParameters(typ, klic, 0);
			indirectTypelen = format.typelen;
		}
	}

	@Override
	public void ProcessData(DataMem dataMem)
	{
		// Results of writes are never displayed.
		if(dataMem.direction == DataMem.DIRECTION.WriteData)
			return;

		// vlastni hodnota neprimeho prvku je adresa bloku
		if(indirectCount > 0 && poleDataMem.contains(dataMem) && dataMem.isDataValid())
		{
			// The control list is rebuilt on every valid read of the pointer, so a changed
			// address, such as 0x300 to 0x400, is followed from the next cycle on.
			poleDataMemControl.clear();
			// The first value, truncated to int, is the block address, and the block uses the
			// pointer's PLC.
			poleDataMemControl.add(DataMem.IndirectPole(this, dataMem.pointer.plc, (int)dataMem.getDataREAL(0), indirectCount, indirectTypelen));
			return;
		}

		// Written on the queue thread and read on the event thread by actionPerformed and
		// ZobrazChyby.
		zobrazenyDataMem = dataMem;
		String text = "";
		for(int i = 0; i < dataMem.poleREAL.length; i++)
		{
			if(i > 0)
				text += " ";
			// Values are joined by single spaces, the same form that actionPerformed splits again;
			// an invalid value shows ???.
			text += dataMem.getDataVALID(i) ? dataFormatPrint.RealNaText(dataMem.getDataREAL(i)) : "???";
		}
		String novyText = text;
		boolean platne = dataMem.isDataValid();
		// The Swing field is touched only on the event thread, through the effectively final
		// copies.
		SwingUtilities.invokeLater(() -> Zobraz(novyText, platne));
	}

	// nezobrazuje, pokud uzivatel prave pise
	private void Zobraz(String text, boolean platne)
	{
		// The focus check drops only updates that arrive during editing; once the text equals
		// zobrazeno again, updates resume.
		if(pole.isFocusOwner() && !pole.getText().equals(zobrazeno))
			return;
		zobrazeno = text;
		// stejny text se neprepisuje, aby zustal oznaceny
		if(!pole.getText().equals(text))
			pole.setText(text);
		// A single invalid value turns the whole field pink.
		pole.setBackground(platne ? Color.WHITE : Color.PINK);
	}

	// Enter: zapis zadanych hodnot (oddelenych mezerou)
	@Override
	public void actionPerformed(ActionEvent e)
	{
		DataMem cteny = zobrazenyDataMem;
		// Taking the typed text as displayed lets the next Zobraz overwrite it even while the
		// field keeps focus.
		zobrazeno = pole.getText();
		String[] texty = zobrazeno.trim().split("\\s+");
		// The count must match: typing "1 2" for a four-value block writes nothing.
		if(cteny == null || texty.length != cteny.poleREAL.length)
			return;

		// The copy is queued only after every value parses, so a bad token anywhere leaves nothing
		// written.
		DataMem zapis = new DataMem(cteny, this);
		try
		{
			for(int i = 0; i < texty.length; i++)
			{
				zapis.setDataREAL(i, Double.parseDouble(texty[i].replace(',', '.')));
				// bitsubset zachova ostatni bity
				zapis.setLastReadBIN(i, cteny.getLastReadBIN(i));
			}
		}
		catch(NumberFormatException ex)
		{
			// neni cislo, nic se nezapise
			return;
		}
		// Own memory goes to poleDataMemW, and an indirect block goes to poleDataMemWControl. The
		// lock is the same one Queue.Vyber takes when it drains and clears the list.
		ArrayList<DataMem> seznam = poleDataMem.contains(cteny) ? poleDataMemW : poleDataMemWControl;
		synchronized(seznam)
		{
			seznam.add(zapis);
		}
	}

	// dvojklik: seznam chybovych hlaseni
	private void ZobrazChyby()
	{
		if(zobrazenyDataMem == null)
			return;
		String[] chyby = zobrazenyDataMem.getErrMsgAll();
		// There is one row per message, and the dialog is 25 px high per message, so two messages
		// give 520 x 50.
		Panel panel = new Panel(new GridLayout(chyby.length, 1));
		for(String chyba : chyby)
			panel.add(new Label(chyba));
		new DialogPack(visXPort, visXPort, "Chyby prvku", panel, new Dimension(520, 25 * chyby.length)).setVisible(true);
	}
}
