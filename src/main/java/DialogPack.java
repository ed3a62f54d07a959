import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;

// Dialog ktery funguje, jako Panel
public class DialogPack extends Dialog implements ActionListener, WindowListener {
    JButton buttonCancel;   // Tlacitko zrusit
    VisXPort visXPort;      // Automaticky se vzdy predava (pouzivaji se jeho metody)
    DialogPanel dialogPanel;
    ListMyBase listMyBase;  // Automaticky se vytvari, pripadne podle strFileINI

public class DialogPanel extends Panel { // nova trida, aby bylo mozne prepsat metodu paint
        @Override
        public void paint(Graphics g) {
        // The background is drawn before super.paint so the child components placed by
        // addMyBasesToPanel paint over it.
        g.drawImage(listMyBase.background, 0, 0, this);
        super.paint(g);
    }
}

    /**
     * Modal dialog. If the INI file loads, it is sized to the placement plus 15 wide and 100 high
     * for the button. Otherwise a 600x150 dialog shows errString. Both paths add the close button
     * and the window listener.
     */
    public DialogPack(Frame vlastnik, VisXPort vis, String titulek, String strFileINI) {
        super(vlastnik, titulek, true);
        visXPort = vis;
        listMyBase = new ListMyBase(visXPort);   // initialize
        if ( listMyBase.loadFileINI(strFileINI) ) {
            setLayout(new FlowLayout(FlowLayout.CENTER));
            Dimension size = new Dimension(listMyBase.dataPlacement.getDimension()); // je treba volat konstruktor, jinak
            // se uchova pouze odkaz
            size.height += 100;  // button Close, aby bylo videt
            size.width += 15;
            setSize(size);
            dialogPanel = new DialogPanel();
            dialogPanel.setLayout(null); // rozhodne se bude pouzivat absolutni pozicovani
            dialogPanel.setSize(listMyBase.dataPlacement.getDimension());
            listMyBase.addMyBasesToPanel(dialogPanel,true);
            add(dialogPanel);
        } else {
            // Two rows: the error label on top, the close button below.
            setLayout(new GridLayout(2, 1));
            Dimension size = new Dimension(600, 150);  // chybova hlaska, aby bylo videt
            setSize(size);
            Label label = new Label(listMyBase.errString);
            add(label);
        }
        buttonCancel = new JButton("<html>&nbsp<br>&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp Odejít &nbsp&nbsp&nbsp&nbsp&nbsp&nbsp<br>&nbsp</html>");
        buttonCancel.setMinimumSize(new Dimension(100, 50));
        add(buttonCancel);
        buttonCancel.addActionListener(this);
        addWindowListener(this);
    }

    // obdoba Dialogu pro zobrazeni Panelu
    public DialogPack(Frame vlastnik,VisXPort vis, String titulek, Panel panel,Dimension size) {
        super(vlastnik, titulek, true);
        visXPort = vis;
        listMyBase = new ListMyBase(visXPort);
        setLayout(new BorderLayout());
        // The caller's Dimension is changed in place: it grows by 70 high and 15 wide, and the
        // caller's object keeps the change.
        size.height += 70;
        size.width += 15;
        setSize(size);
        add(panel,BorderLayout.CENTER);
        buttonCancel = new JButton("Zavřít dialog");
        buttonCancel.setSize(new Dimension(50, 28));
        add(buttonCancel,BorderLayout.SOUTH);
        buttonCancel.addActionListener(this);
        addWindowListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // dispose fires windowClosed, which takes listMyBase out of the polled lists; only hiding
        // the dialog would leave it polled.
        this.dispose();
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // odebrat ze seznamu, ktere se obsluhuji
        visXPort.listArrayMyBase.removeList(listMyBase);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        this.dispose();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    /**
     * listMyBase is registered only once the window is open, and windowClosed removes it again, so
     * its items are polled only while the dialog exists.
     */
    @Override
    public void windowOpened(WindowEvent e) {
        // pridat do seznamu, ktere se obsluhuji
        visXPort.listArrayMyBase.addList(listMyBase);
        visXPort.queue.ForceNextTimeUpdateData();  // Force update data
    }
}
