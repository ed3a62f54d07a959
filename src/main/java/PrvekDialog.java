import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;

/**
 * Prvek dialog: tlacitko, ktere otevre DialogPack na jinem INI (file= vuci adresari tohoto INI).
 */
public class PrvekDialog extends MyBase implements ActionListener
{
	JButton		tlacitko	= new JButton();
	File		adresar;
	String		soubor;

	public PrvekDialog(VisXPort vis, File adresar)
	{
		super(vis);
		this.adresar	= adresar;
		komponenta		= tlacitko;
		tlacitko.addActionListener(this);
	}

	// napr.: prvek1 = type=dialog x=10 y=50 w=160 h=24 text=Detail file=detail.ini
	@Override
	public void LoadParameters(Properties properties, String klic)
	{
		super.LoadParameters(properties, klic);
		ParamParser pp = new ParamParser(properties.getProperty(klic, ""));
		tlacitko.setText(pp.getString("text"));
		soubor = new File(adresar, pp.getString("file")).getPath();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		new DialogPack(visXPort, visXPort, tlacitko.getText(), soubor).setVisible(true);
	}
}
