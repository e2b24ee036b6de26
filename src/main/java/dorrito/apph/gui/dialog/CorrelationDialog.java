/*
 * Shows a modal dialog holding a tab's two correlation spinners, then pushes the spinner values
 * back through the tab once it closes. The constructor lays out the labels, the spinners and an OK
 * button. showDialog blocks periodic measurements and hooks Enter onto the spinner text fields. It
 * then waits in setVisible until the dialog is hidden, sends and stores the values, refreshes two
 * config buttons and unblocks measurements.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner.DefaultEditor;

import net.miginfocom.swing.MigLayout;

public class CorrelationDialog extends JDialog {
	
	private static final long serialVersionUID = 2787135699278875220L;
	
	private final Tab tab;
	
	public static final int NONE = -1;
	public static final int OK = 1;
	
	/**
	 * Starts as NONE; only the OK button or the Enter key sets it to OK.
	 */
	private int selected = NONE;
	
    /**
     * One shared instance, so uninstallEnterKey removes exactly the listener that installEnterKey
     * added; Enter acts like the OK button.
     */
    protected final KeyListener listener = new KeyAdapter() {

        @Override
        public void keyPressed(KeyEvent e) {
        	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                //apply changes
                selected = OK;
                CorrelationDialog.this.setVisible(false);
            }
        }
    };
	
	public CorrelationDialog(Tab tab) {
		super(Gui.gui, Lang.get(Str.DIALOG_CORR_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		this.tab = tab;
		initDialog();
	}
	
	public final void initDialog() {
		setLayout(new MigLayout("insets 10", "", ""));
		
		add(new JLabel(Lang.get(Str.DIALOG_CORR_NCORR)), "right");
		// The spinners come from the tab, so their values are the tab's own state, which
		// showDialog reads back afterwards.
		add(tab.getNCorrSpinner(), "w 75!, wrap");
		add(new JLabel(Lang.get(Str.DIALOG_CORR_NAVER)), "right");
		add(tab.getNAvgSpinner(), "w 75!, wrap");
		
		JButton okButton = new GradientButton(Lang.get(Str.DIALOG_BUTTON_OK));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				//apply changes
				selected = OK;
				CorrelationDialog.this.setVisible(false);
			}
		});
		add(okButton, "spanx, right");
		
		setAlwaysOnTop(true);
		setModal(true);
        pack();
		setResizable(false);
		setLocationRelativeTo(Gui.gui);
	}
	
    /**
     * Both spinners must use a DefaultEditor, otherwise the cast throws ClassCastException.
     */
    private void installEnterKey() {
        ((DefaultEditor) tab.getNCorrSpinner().getEditor()).getTextField().addKeyListener(listener);
        ((DefaultEditor) tab.getNAvgSpinner().getEditor()).getTextField().addKeyListener(listener);
    }

    private void uninstallEnterKey() {
        ((DefaultEditor) tab.getNCorrSpinner().getEditor()).getTextField().removeKeyListener(listener);
        ((DefaultEditor) tab.getNAvgSpinner().getEditor()).getTextField().removeKeyListener(listener);
    }
	
	public int showDialog() {
		
		ThreadManager.periodicMeasurementsBlocked = true;
		installEnterKey();
		// Blocks here because the dialog is modal, and returns once the dialog is hidden.
		setVisible(true);
		uninstallEnterKey();
		// These steps run whichever way the dialog closed, so the spinner values are sent and
		// stored even without OK; the return value only reports whether OK was used.
		int userNAvg = tab.getUserNAvg();
		int userNCorr = tab.getUserNCorr();
		tab.sendUserCorrelationSettings(userNCorr, userNAvg);
		tab.setConfigNCorr(userNCorr);
		tab.setConfigNAvg(userNAvg);
		//update both correlation button and correlation update button
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}

}
