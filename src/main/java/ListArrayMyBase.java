/*
 * Keeps the element lists of the open windows and walks through all their elements in turn;
 * DialogPack adds its ListMyBase when its window opens and removes it when the window closes.
 * getNextPrvek moves a shared cursor, made of a list index and an element index, over every
 * element of every list, and resetPosition puts it back to the start. All methods synchronize on
 * this object, so list changes and cursor steps don't interleave, but any call to resetPosition,
 * including the one in checkHasSomeActiveDataItem, restarts every walk in progress. Adding or
 * removing a list re-enables the connection check on the socket when there is one.
 */
import java.util.ArrayList;

public class ListArrayMyBase {
    // Trida, ktera obsahuje vsechny listy
    ArrayList<ListMyBase> array;
    VisXPort visXPort;

    // current prvek
    int indexpole = 0;
    /**
     * indexpole selects the list, and indexitem the next element within it.
     */
    int indexitem = 0;

    // konstruktor
    public ListArrayMyBase(VisXPort vis) {
        array = new ArrayList<ListMyBase>(); // prazdne
        visXPort = vis;
    }

    public synchronized void addList(ListMyBase listMyBase) {
        array.add(listMyBase);
        TcpIp.MySock mso = visXPort.getSock();
        if (mso != null)
            mso.connectionNoCheck = false; // znovu povolit kontrolu spojeni
    }

    public synchronized void removeList(ListMyBase listMyBase) {
        for (int i = 0; i < array.size(); i++) {
            // Lists are matched by identity and only the first match is removed; the connection
            // check is re-enabled only if something was removed.
            if (array.get(i) == listMyBase) {
                array.remove(i);
                TcpIp.MySock mso = visXPort.getSock();
                if (mso != null)
                    mso.connectionNoCheck = false; // znovu povolit kontrolu spojeni
                return; // jeden item pouze jednou muze byt v aray
            }
        }
    }

    public synchronized void removeAll() {
        while (array.size() > 0) {
            array.remove(0);
        }
        TcpIp.MySock mso = visXPort.getSock();
        if (mso != null)
            mso.connectionNoCheck = false; // znovu povolit kontrolu spojeni
    }

    public synchronized void resetPosition() {
        indexpole = 0;
        indexitem = 0;
    }

    /**
     * e.g. lists holding 2 and 1 elements return a0, a1, then the recursion moves on to b0, then
     * null; empty lists are skipped the same way, and a null list ends the walk.
     */
    public synchronized MyBase getNextPrvek() {
        MyBase item = null;
        if (indexpole < array.size()) {
            ListMyBase list = array.get(indexpole);
            if (list != null) {
                if (indexitem < list.poleprvku.length) {
                    item = list.poleprvku[indexitem];
                    indexitem++;
                    return item;
                } else { // konec listu, tak zvysim index pole
                    indexitem = 0;
                    indexpole++;
                    item = getNextPrvek(); // Posunout na dalsi list rekurzi
                }
            }
        }
        return item;
    }

    /**
     * Resets the cursor and walks every element, returning true at the first DataMem in any of its
     * four arrays with a positive polozekStruktury; the cursor is left where the walk stopped.
     */
    public synchronized boolean checkHasSomeActiveDataItem() {  // zda ma nektery prvek aktivni polozky
        resetPosition();
        MyBase prvek;
        while ((prvek = getNextPrvek()) != null) {
            // Zjistit zda jsou nejake aktivni polozky
            ArrayList<DataMem> ar = prvek.poleDataMem;
            int n = ar.size();
            for (int i = 0; i < n; i++) {
                if (ar.get(i).polozekStruktury > 0)
                    return true;
            }
            ar = prvek.poleDataMemControl;
            n = ar.size();
            for (int i = 0; i < n; i++) {
                if (ar.get(i).polozekStruktury > 0)
                    return true;
            }
            ar = prvek.poleDataMemW;
            n = ar.size();
            for (int i = 0; i < n; i++) {
                if (ar.get(i).polozekStruktury > 0)
                    return true;
            }
            ar = prvek.poleDataMemWControl;
            n = ar.size();
            for (int i = 0; i < n; i++) {
                if (ar.get(i).polozekStruktury > 0)
                    return true;
            }
        }
        return false;
    }
}
