import java.util.ArrayList;

/**
 * Fronta: vlakno, ktere obsluhuje prvky vsech otevrenych obrazovek. Nejdrive zapisy, potom cteni
 * HI kazdych refreshHI ms a LOW kazdych refreshLOW ms.
 */
public class Queue extends Thread
{
	VisXPort		visXPort;
	int				refreshHI;
	int				refreshLOW;
	// konec posledniho cteni, nastavuje DataMem.ProcessData
	long			lastRequestHI	= 0;
	long			lastRequestLOW	= 0;

	public Queue(VisXPort vis, int refreshHI, int refreshLOW)
	{
		visXPort		= vis;
		this.refreshHI	= refreshHI;
		this.refreshLOW	= refreshLOW;
		setDaemon(true);
	}

	// dalsi cteni probehne hned
	public void ForceNextTimeUpdateData()
	{
		lastRequestHI	= 0;
		lastRequestLOW	= 0;
	}

	@Override
	public void run()
	{
		try
		{
			while(true)
			{
				// bez aktivnich polozek se spojeni nekontroluje
				TcpIp.MySock sock = visXPort.getSock();
				if(!sock.connectionNoCheck)
				{
					if(visXPort.listArrayMyBase.checkHasSomeActiveDataItem())
						sock.Pripoj();
					else
						sock.connectionNoCheck = true;
				}

				if(Obsluz(null))
					ForceNextTimeUpdateData();
				if(System.currentTimeMillis() - lastRequestHI >= refreshHI && !Obsluz(DataMem.PRIORITY.priorityHI))
					lastRequestHI = System.currentTimeMillis();
				if(System.currentTimeMillis() - lastRequestLOW >= refreshLOW && !Obsluz(DataMem.PRIORITY.priorityLOW))
					lastRequestLOW = System.currentTimeMillis();
				sleep(10);
			}
		}
		catch(InterruptedException e)
		{
			// konec fronty
		}
	}

	// priorita null = zapisy, jinak cteni te priority; vraci, zda bylo co poslat
	private boolean Obsluz(DataMem.PRIORITY priorita)
	{
		ArrayList<DataMem> fronta = new ArrayList<DataMem>();
		ListArrayMyBase seznam = visXPort.listArrayMyBase;
		seznam.resetPosition();
		MyBase prvek;
		while((prvek = seznam.getNextPrvek()) != null)
		{
			if(priorita == null)
			{
				Vyber(fronta, prvek.poleDataMemW, null);
				Vyber(fronta, prvek.poleDataMemWControl, null);
			}
			else
			{
				Vyber(fronta, prvek.poleDataMem, priorita);
				Vyber(fronta, prvek.poleDataMemControl, priorita);
			}
		}

		for(int i = 0; i < fronta.size(); i++)
		{
			DataMem dataMem = fronta.get(i);
			dataMem.direction	= priorita == null ? DataMem.DIRECTION.WriteData : DataMem.DIRECTION.ReadData;
			dataMem.lastInQueue	= priorita != null && i == fronta.size() - 1;
			dataMem.ResetEPNP();
			// DataMem ho shodi, kdyz selze prevod
			dataMem.channelInProcess = true;
			while(dataMem.channelInProcess && dataMem.IsNextElement())
			{
				ElementEPNP element = dataMem.GetNextElementEPNP();
				if(element != null)
					visXPort.tcpIp.Send(element);
			}
			dataMem.channelInProcess = false;
		}
		return !fronta.isEmpty();
	}

	// zapisy se ze seznamu odeberou
	private void Vyber(ArrayList<DataMem> fronta, ArrayList<DataMem> seznam, DataMem.PRIORITY priorita)
	{
		synchronized(seznam)
		{
			for(DataMem dataMem : seznam)
				if(dataMem.isloadedfromfile && dataMem.polozekStruktury > 0 && (priorita == null || dataMem.priority == priorita))
					fronta.add(dataMem);
			if(priorita == null)
				seznam.clear();
		}
	}
}
