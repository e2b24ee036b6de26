/*
 * Wraps the characterization tab's offset panel in a modal, always-on-top dialog with an OK
 * button. showDialog sets a ThreadManager flag that blocks periodic measurements, shows the
 * dialog, and after it closes reads the averaging and correlation counts from the tab. It then
 * sends those counts, stores them in the tab's config, refreshes two config GUI parts and clears
 * the flag. The settings are applied however the dialog was closed; only the return value tells OK
 * apart from a close by Escape.
 */
package dorrito.apph.gui.dialog;

import static dorrito.apph.config.Config.GuiUpdate.CONFIG_BUTTON;
import static dorrito.apph.config.Config.GuiUpdate.CONFIG_BUTTON_UPDATE;
import static dorrito.apph.config.language.Lang.Str.DIALOG_BUTTON_OK;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

public class VCOOffsetDialog extends JDialog {

	private static final long serialVersionUID = 2787135699278875220L;
	
	private final VCOCharacterizationTab tab;
	
	/**
	 * Return codes of showDialog: selected starts at NONE and becomes OK only through the OK
	 * button or Enter.
	 */
	public static final int NONE = -1, OK = 1;
	private int selected = -1;
	
	public VCOOffsetDialog(VCOCharacterizationTab tab) {
		super(Gui.gui, Lang.get(Lang.Str.DIALOG_CORR_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		this.tab = tab;
		initDialog();
	}
	
	public final void initDialog()
	{
		setLayout(new MigLayout("insets 10", "", ""));
		// The panel belongs to the tab, and adding it here moves it out of any container it was in
		// before, since a Swing component has only one parent.
		add(tab.getOffsetPanel(), "wrap");
		JButton okBut = new GradientButton(Lang.get(DIALOG_BUTTON_OK));
		okBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selected = OK;
				setVisible(false);
			}
		});
		add(okBut, "spanx, right");
		this.setAlwaysOnTop(true);
		this.setModal(true);
		// pack sizes the dialog to the panel's preferred size before resizing is turned off.
		pack();
		this.setResizable(false);
		this.setLocationRelativeTo(Gui.gui);
	}
	
	protected final KeyListener listener = new KeyAdapter()
	{
		// Enter does the same as OK: it records OK and hides the dialog, which lets showDialog
		// continue.
		public void keyPressed(final KeyEvent e)
		{
			if(e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				selected = OK;
				setVisible(false);
			}
		}
	};
	
	private void installEnterKey()
	{
	}
	
	private void uninstallEnterKey()
	{
	}
	
	public int showDialog()
	{
		// Measurements stay blocked while the dialog is open and while the new settings are sent
		// and stored.
		ThreadManager.periodicMeasurementsBlocked = true;
		installEnterKey();
		// Because the dialog is modal, this call blocks until it is hidden.
		this.setVisible(true);
		uninstallEnterKey();
		int navg = tab.getUserNAvg();
		int ncorr = tab.getUserNCorr();
		// Note that the send call takes ncorr first and navg second, the reverse of the order in
		// which they are read.
		tab.sendUserCorrelationSettings(ncorr, navg);
		tab.setConfigNCorr(ncorr);
		tab.setConfigNAvg(navg);
		ConfigManager.refreshGui(CONFIG_BUTTON);
		ConfigManager.refreshGui(CONFIG_BUTTON_UPDATE);
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}
	
}
