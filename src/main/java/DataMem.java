/*
 * Describes one block of PLC memory as an array of repeated structures, and converts each
 * element's value between a double and a raw binary word. LoadParameters or IndirectPole set the
 * base pointer, the per-field formats and one REAL slot per element. The copy constructor clones
 * such a layout with fresh values. A transfer first calls ResetEPNP, then pulls elements with
 * IsNextElement and GetNextElementEPNP; each element carries its own address and type length, plus
 * the encoded data for values marked valid. Replies come back through ProcessData by element
 * index, and the reply for the last index hands the whole object to the parent.
 */
import java.util.Properties;

import javax.swing.JOptionPane;

public class DataMem extends DataBase
{
	/**
	 * Copied into every element; ResetEPNP clears stored values only when reading.
	 */
	enum DIRECTION
	{
		ReadData,
		WriteData
	}

	/**
	 * Chooses which refresh timestamp of the parent's queue ProcessData sets after the last
	 * element.
	 */
	enum PRIORITY
	{
		priorityHI,
		priorityLOW
	}

	// ukazatel na pozici v pameti PLC (napr.:db5.0)
	DataMemPointer		pointer;
	// format dat
	DataMemFormat[]		format;				// indexuje se od 0
	// pocet polozek ve strukture
	int					polozekStruktury;
	// pocet bytu pro cely zaznam (= soucet bytu pripadajicich na jednotlive polozky) na radek
	int					lenStruktury;
	// index elementu pro EPNP komunikaci
	int					indexElementEPNP;
	// data nactena/odesilana s plc
	REAL[]				poleREAL;	
	// priorita fronty
	PRIORITY			priority;
	// aktivni restart PLC
	boolean				resetevent;
	// zda neco prave bezi 
	boolean				channelInProcess;
	// posledni polozka ve fronte;
	boolean				lastInQueue;
	// styl reading
	int					styleREAD;
	
	/**
	 * Taken from the activeuser parameter in LoadParameters, 0 when absent.
	 */
	int					activeuser;
	// smer prenosu dat
	DIRECTION			direction;


	// 
	// konstruktory
	//
	public DataMem(MyBase myBaseParent)
	{
		// format and direction stay null until LoadParameters or IndirectPole fills them, so
		// methods that read format need one of those calls first.
		super(myBaseParent);
		
		polozekStruktury		= 0;
		lenStruktury			= 0;
		
		pointer					= new DataMemPointer();

		poleREAL				= null;
				
		indexElementEPNP		= 0;
		channelInProcess		= false;
		
		priority				= PRIORITY.priorityLOW;

		lastInQueue				= false;
		
		styleREAD				= 2;
	}

	public DataMem(DataMem dm, MyBase myBase)
	{
		// Everything below runs only when dm has a non-empty format; otherwise pointer, format and
		// poleREAL stay null. direction, activeuser and styleREAD are not taken from dm.
		super(myBase, dm.isloadedfromfile);
		
		// dedicnost z predka
		if(dm.format != null && dm.format.length != 0)
		{
			// nastaveni pocatecni stavy pro odesilani EPNP
			indexElementEPNP	= 0;
			channelInProcess	= false;
			lastInQueue			= false;
			
			// prededeni dat
			pointer				= new DataMemPointer(dm.pointer);
			polozekStruktury	= dm.polozekStruktury;
			lenStruktury		= dm.lenStruktury;
			priority			= dm.priority;
	
			// Only the length of dm's value array is taken; every slot starts as a fresh REAL.
			poleREAL			= new REAL[dm.poleREAL.length];
			for(int index = 0; index < dm.poleREAL.length; index++)
				poleREAL[index]= new REAL();
			
			// kopie formatu
			format				= new DataMemFormat[dm.format.length];
			// Each slot gets its own DataMemFormat copy, so slots that shared one object in dm
			// become independent here.
			for(int index = 0; index < dm.format.length; index++)
				format[index]	= new DataMemFormat(dm.format[index], myBase);
				
			resetevent = false;
	
			// Recomputes lenStruktury from the copied formats, replacing the value just copied.
			spoctiByteLen();
		}
	}

	/**
	 * Sums the byte width of the first structure's fields into lenStruktury; a bit field (typelen
	 * -1) counts as one byte. Example: byte, word and long give 1 + 2 + 4 = 7.
	 */
	private void spoctiByteLen()
	{	
		// analyza struktury
		lenStruktury = 0;
		for(int i = 0; i < polozekStruktury; i++)
		{
			if(format[i].typelen == -1)
				lenStruktury += 1;
			else
				lenStruktury += (format[i].typelen / 8);
		}
	}
	
	/**
	 * Builds a high-priority array of count single-field elements of typelen bits, starting at
	 * memadr on the given plc. With one field per structure every position maps to 0, so all
	 * format slots hold the same DataMemFormat object and changing it changes every element.
	 */
	public static DataMem IndirectPole(MyBase myBaseParent, int plc, int memadr, int count, int typelen)
	{
		DataMem datamem = new DataMem(myBaseParent);
		
		// naplneni identifikace pameti
		datamem.pointer.plc			= (byte)plc;
		datamem.pointer.memaddr		= memadr;
		
		// priority high
		datamem.priority			= PRIORITY.priorityHI;
		datamem.polozekStruktury	= 1;
		
		datamem.format				= new DataMemFormat[datamem.polozekStruktury * count];
		
		// napocet formatu
	    for (int index = 0; index < datamem.polozekStruktury; index++)
	    {
	    	datamem.format[index]			= new DataMemFormat(datamem.getParentBase());
	    	datamem.format[index].typelen	= (byte)typelen;
	    }

	    // dalsi struktury sdileji format prvni struktury
	    for(int index = datamem.polozekStruktury * 1; index < datamem.polozekStruktury * count; index++)
	    {
	    	int indexStr = datamem.getPoziceVeStrukture(index);
	    	datamem.format[index] = datamem.format[indexStr];
	    }
	
		datamem.poleREAL = new REAL[count * datamem.polozekStruktury];
		
		for(int index = 0; index < count * datamem.polozekStruktury; index++)
			datamem.poleREAL[index] = new REAL();
		
		datamem.spoctiByteLen();
		
		// chci natahovat data
		datamem.isloadedfromfile	= true;
		
		return datamem;
	}

	//
	// funkce/metody
	//
	public void LoadParameters(Properties properties, String klic)
	{
		// find data in INI file
		String param = properties.getProperty(klic + "_mem", "");
		// Without a klic_mem entry the method returns before touching any field, so
		// isloadedfromfile keeps its earlier value.
		if(param.isEmpty())
		{
			System.out.println("POZOR prvek nema urceni pameti.");
			return;
		}
		// bude natavena na true, prvek se bude natahovat
		this.isloadedfromfile = true;
		
		// parsuj
		ParamParser pp = new ParamParser(param);

		// pouzita queue
		String pr = pp.getString("priority");
		// Any priority value other than high, compared case-insensitively, falls back to low.
		if(pr.compareToIgnoreCase("high") == 0)
			priority = PRIORITY.priorityHI;
		else
			priority = PRIORITY.priorityLOW;
		
		// reset event
		if(pp.isParamExists("resetevent"))
			resetevent = true;
		else
			resetevent = false;

		// aktivniuser
		activeuser = pp.getValue("activeuser", 0);

		// nastaveni pointeru
		pointer.LoadParameters(properties, klic);
		
		// Nacteni c. polozek struktury
		polozekStruktury = DataMemFormat.getPolozekStruktury(properties, klic);
		
		// polozekStruktury is the number of consecutive keys klic_fmem0, klic_fmem1 and so on;
		// count is the count value in klic_fmem, 0 when missing. Both asserts check only when
		// assertions are enabled.
		assert(polozekStruktury>0);
		
		int count = DataMemFormat.getPocetStruktur(properties, klic);
		
		assert(count>0);
		
		// One format slot per element, fields times structures: 3 fields and count 2 give 6 slots.
		format = new DataMemFormat[polozekStruktury * count];
		
	    // Only the first structure's formats are read from the properties.
	    for (int index = 0; index < polozekStruktury; index++)
	    {
	    	format[index] = new DataMemFormat(getParentBase());
	    	format[index].LoadParameters(properties, klic, index);
	    }
	    
	    // pokud prekredi indexer, nastavi se pole pro vsechny nasledujici polozky
	    for(int index = polozekStruktury * 1; index < polozekStruktury * count; index++)
	    {
	    	// With 3 fields, slot 4 reuses the object in format[1].
	    	int indexStr = getPoziceVeStrukture(index);
	    	format[index] = format[indexStr];
	    }

		// nastav pole dat v promenne podle formatu
		poleREAL = new REAL[count * polozekStruktury];
		for(int index = 0; index < count * polozekStruktury; index++)
			poleREAL[index] = new REAL();

		spoctiByteLen();
	}

	/**
	 * Total element count, since format has one slot per element.
	 */
	public int getCelkovyPocetElementuEPNP()
	{
		return format.length;
	}
	
	public boolean IsNextElement()
	{
		if(getCelkovyPocetElementuEPNP() > indexElementEPNP)
			return true;
		return false;
	}
	
	/**
	 * Returns the element at indexElementEPNP and advances the index, or null when all have been
	 * returned. The index also advances when encoding fails and null is returned, so a null does
	 * not always mean the end; IsNextElement tells the two apart.
	 */
	public ElementEPNP GetNextElementEPNP()
	{
		ElementEPNP element = null;
		int celkovyPocetElementu = getCelkovyPocetElementuEPNP();
		
		if(celkovyPocetElementu > indexElementEPNP)
		{
			element = new ElementEPNP(this);
		
			element.index				= indexElementEPNP;															// nastav index
		
			element.direction			= direction;

			element.pointer				= GetPointerByIndex(indexElementEPNP);
			element.epnptypelen			= GetTypelenByIndex(indexElementEPNP);
			element.epnpbitmask			= GetBitmaskByIndex(indexElementEPNP);
		
			// data only write
			if(poleREAL[indexElementEPNP].valid)
			{
				DataMemFormat dmf = getFormatByIndex(indexElementEPNP);
				assert(dmf != null);
				// lastReadBIN lets bit-subset formats keep the bits outside the subset from the
				// last read.
				if(dmf.RealNaBin(poleREAL[indexElementEPNP].realvalue, poleREAL[indexElementEPNP].lastReadBIN) == true)
				{
					element.dataBIN		= dmf.getBin();
				}
				else
				{
					VisXPort.PrintERROR("error pri prevodu RealNaBin:" + dmf.errormsg);
					JOptionPane.showMessageDialog(null, dmf.errormsg);
					// parentDataMem is this object, so this clears its own channelInProcess flag.
					element.parentDataMem.channelInProcess = false;
					element = null;
				}
			}
			indexElementEPNP++;
		}
		
		return element;
	}

	/**
	 * Same PLC as the block, with the address moved by the element's byte offset.
	 */
	private DataMemPointer GetPointerByIndex(int index)
	{
		DataMemPointer pp = new DataMemPointer();
		pp.plc		= this.pointer.plc;
		pp.memaddr	= this.pointer.memaddr + GetBytesByIndex(index);
		
		return pp;
	}
	
	/**
	 * Byte offset of an element from the block start: whole preceding structures plus the fields
	 * before it in its own structure. Example with byte, word and long (7 bytes per structure):
	 * index 5 is structure 1, position 2, giving 7 + 1 + 2 = 10. A bit field adds 0 here, as -1 /
	 * 8 is 0 in integer division.
	 */
	private int GetBytesByIndex(int index)
	{
		// pocet struktur
		int pocetStruktur = index / getDelkaStruktury();
		// pozice ve strukture
		int poziceVeStrukture = index % getDelkaStruktury();
		
		int bytuZbytek = 0;
		int bytuStruktury = 0;
		for(int i = 0; i < getDelkaStruktury(); i++)
		{
			if(i == poziceVeStrukture)
				bytuZbytek = bytuStruktury;
			bytuStruktury += (this.format[i].typelen / 8);
		}
		return ((pocetStruktur * bytuStruktury) + bytuZbytek);
	}

	/**
	 * Type length and bitmask come from the first structure's slot for the element's position.
	 */
	private int GetTypelenByIndex(int index)
	{
		// pozice ve strukture
		int poziceVeStrukture = index % getDelkaStruktury();
		
		return this.format[poziceVeStrukture].typelen;
	}

	private int GetBitmaskByIndex(int index)
	{
		// pozice ve strukture
		int poziceVeStrukture = index % getDelkaStruktury();
		
		return this.format[poziceVeStrukture].bitmask;
	}
	
	/**
	 * Stores the reply for one element. A valid reply is decoded by the element's format; if
	 * decoding fails, the raw value is still kept but the slot is marked invalid. Either way done
	 * is set.
	 */
	public void ProcessData(int index, long dataBIN, boolean validData, String epnp)
	{
		if(validData)
		{
			// rozlouskni data
			DataMemFormat dmf = getFormatByIndex(index);
			if(dmf.BinNaReal(dataBIN))
			{
				poleREAL[index].realvalue	= dmf.getReal();
				poleREAL[index].valid		= true;
				poleREAL[index].done		= true;
			}
			else
			{
				poleREAL[index].valid		= false;
				poleREAL[index].done		= true;
				poleREAL[index].errmessage	= dmf.errormsg;
			}
			
			poleREAL[index].lastReadBIN		= dataBIN;
		}
		else
		{
			poleREAL[index].valid			= false;
			poleREAL[index].done			= true;
			// bit 32 = 1, chyba
			poleREAL[index].lastReadBIN		= 0x100000000L;
			poleREAL[index].errmessage		= epnp + String.format(" [chyba 0x%02X](%s)", dataBIN, getErrorMessageFromID(dataBIN));
		}
		
		// je z posledni polozky
		if((index + 1) == getCelkovyPocetElementuEPNP())
		{
			getParentBase().ProcessData(this);

			// Only a block flagged as last in the queue stamps the current time for its priority's
			// queue.
			if(lastInQueue == true)
			{
				// start refresh time
				if(priority == PRIORITY.priorityHI)
				{
					VisXPort.PrintTM("Nastavuji cas pro odpocitani REFRESH pauzy HI.");
					getParentBase().visXPort.queue.lastRequestHI = System.currentTimeMillis();
				}
				else if(priority == PRIORITY.priorityLOW)
				{
					VisXPort.PrintTM("Nastavuji cas pro odpocitani REFRESH pauzy LOW.");
					getParentBase().visXPort.queue.lastRequestLOW = System.currentTimeMillis();
				}
				else
				{
					assert(false);
				}
			}
		}
	}

	/**
	 * Maps an error code to a user text. The long is cast to int first, and codes not listed keep
	 * the default text.
	 */
	private String getErrorMessageFromID(long dataBIN)
	{
		String text	= "neznámé číslo chyby";

		switch((int)dataBIN)
		{
			case 0x01:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x02:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x03:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x04:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x05:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x06:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x07:
				text = "automat s danou adresou neodpovídá";
				break;
			case 0x08:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x10:
				text = "chyba při vyčítání informací o automatu";
				break;
			case 0x11:
				text = "chyba při vyčítání informací o automatu";
				break;
			case 0x12:
				text = "chyba při vyčítání informací o automatu";
				break;
			case 0x13:
				text = "chyba adresy proměnné - mimo paměť automatu";
				break;
			case 0x14:
				text = "chyba při vyčítání informací o automatu";
				break;
			case 0x27:
				text = "nestabilní komunikace s automatem";
				break;
			case 0x28:
				text = "chyba LOGIN - dostatečná práva přístupu";
				break;
			case 0x29:
				text = "chyba LOGIN - dostatečná práva přístupu";
				break;
			case 0x30:
				text = "na lince nejsou připojeny žádné automaty";
				break;
			case 0x31:
				text = "chyba na lince automatů - různé komunikační rychlosti";
				break;
			case 0x61:
				text = "datový přístup byl odepřen";
				break;
			case 0x80:
				text = "DataServer:nepřipojen k převodníku CA";
				break;
			case 0x82:
				text = "DataServer:příkaz zakázán - probíhá jiná operace";
				break;
			case 0x83:
				text = "DataServer:na příkaz nepřišla žádná odpověď";
				break;
			case 0x84:
				text = "DataServer:nezarovnaná adresa proměnné";
				break;

			case 0xFE:
				text = "JAVA:chybné heslo komunikace";
				break;

			case 0xFF:
				text = "JAVA:zdroj dat neodpovídá";
				break;
		}
		
		return text;
	}
	
	public DataMemFormat getFormatByIndex(int index)
	{
		// Checked only with assertions enabled; otherwise an index out of range throws from the
		// array access.
		assert(index < format.length);
				
		return this.format[index];
	}
	
	/**
	 * Field position for an element index: index 4 with 3 fields gives 1.
	 */
	private int getPoziceVeStrukture(int index)
	{
		// pozice ve strukture
		return index % getDelkaStruktury();
	}
	
	
	// 
	// gettry/settry
	//
	public boolean isDataValid()
	{
		// True only when every slot is valid; an empty array gives true.
		int len = poleREAL.length;
		for(int i = 0; i < len; i++)
			if(poleREAL[i].valid == false)
				return false;
		return true;
	}
	
	public void setDataREAL(int index, double real)
	{
		// Marking the slot valid makes GetNextElementEPNP encode and send this value.
		assert(index < poleREAL.length);
		poleREAL[index].realvalue	= real;
		poleREAL[index].valid		= true;	
	}
	public double getDataREAL(int index)
	{
		return poleREAL[index].realvalue;
	}
	
	public boolean getDataVALID(int i)
	{
		return poleREAL[i].valid;
	}
	
	public long getLastReadBIN(int i)
	{
		return poleREAL[i].lastReadBIN;
	}

	public void setLastReadBIN(int i, long val)
	{
		poleREAL[i].lastReadBIN = val;
	}
	
	/**
	 * Rewinds the element iterator; call before each transfer. For reads it also clears done and
	 * valid, so isDataValid stays false until new replies arrive; written values are kept, and
	 * with direction still null nothing is cleared.
	 */
	public void ResetEPNP()
	{
		indexElementEPNP = 0;
		
		if(direction == DIRECTION.ReadData)
			for(int i = 0; i < poleREAL.length; i++)
			{
				poleREAL[i].done	= false;
				poleREAL[i].valid	= false; 
			}
	}
	
	public String getDataERROR(int i)
	{
		return poleREAL[i].errmessage;
	}
	
	/**
	 * A separator is added before every slot once text is non-empty, valid or not, so valid slots
	 * leave empty strings between messages. Example: slots 0 and 2 invalid and slot 1 valid give
	 * "(kanal 0)a::(kanal 2)b", which splits into three parts with an empty middle one. With no
	 * invalid slot the result is one empty string.
	 */
	public String[] getErrMsgAll()
	{
		int		len		= poleREAL.length;
		String	text	= "";

		for(int i = 0; i < len; i++)
		{
			// seperator
			if(text.isEmpty() != true)
				text += ":";
			
			if(poleREAL[i].valid != true)
			{
				text += "(kanal " + Integer.toString(i) + ")" + poleREAL[i].errmessage;
			}
		}
		
		// explode by char ":"
		return text.split(":");
	}
	
	/**
	 * Number of structures: 6 slots / 3 fields = 2.
	 */
	public int getCount()
	{
		return format.length / polozekStruktury;
	}
	
	public int getDelkaStruktury()
	{
		return polozekStruktury; 
	}
	
	/**
	 * Bytes of the whole block, lenStruktury per structure times structures: 7 × 2 = 14.
	 */
	public int getCelkovaDelkaVBajtech()
	{
		return lenStruktury * getCount();
		
	}
}
