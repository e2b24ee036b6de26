/*
 * Modal dialog for setting the two supply outputs (on/off plus voltage) and, on devices that have
 * it, the DUT tune voltage of the current device; every change is sent at once as device commands
 * and mirrored into the APDevice object. Each supply has a coarse slider and a fine spinner that
 * write the same voltage field, and static block flags stop the code that syncs one control from
 * the other from resending or re-rounding. showDialog loads the device state into the controls,
 * blocks periodic measurements, and starts a 500 ms timer that polls supply currents. The timer
 * keeps running until the modal setVisible call returns and clears the showing flag. Reset
 * switches everything off at 0 V and sends that state.
 */
package dorrito.apph.gui.dialog;

import static dorrito.apph.config.manager.ConfigManager.refreshGui;
import static dorrito.apph.conn.SCPI.*;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.APSliderUI;
import dorrito.apph.gui.component.VoltageSliderPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager.Board;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog itself is the listener for the Reset and Close buttons, dispatching on their action
 * commands.
 */
public class SupplyDialog extends JDialog implements ActionListener {
	
	/**
	 * Result of showDialog when a dialog is already showing, or when it was closed without the
	 * Close button (for example with Escape).
	 */
	public static final int NONE = -1;

	/**
	 * Result of showDialog once the Close button has been pressed.
	 */
	public static final int OK = 1;

	private static final long serialVersionUID = 2787135699278875220L;

	/**
	 * Volts per slider step; the sliders work in integer steps of this size, so slider value 7
	 * means 3.5 V.
	 */
	private static final double SUPPLY_RESOLUTION_COARSE = 0.5;// 0.5V
	/**
	 * Spinner step in volts, so the spinners can set values the sliders can only approximate.
	 */
	private static final double SUPPLY_RESOLUTION_FINE = 0.02; // 20mV

	/**
	 * Set while code writes into the sliders so their listeners skip the update; without it,
	 * syncing 3.14 V from a spinner would move the slider to 6, and the listener would overwrite
	 * the voltage with 3.0 V and resend it.
	 */
	private static boolean blockSupplySliderUpdate = false;
	/**
	 * Set while code writes into the spinners so their listeners don't sync the sliders again or
	 * send the config a second time.
	 */
	private static boolean blockSupplySpinnerUpdate = false;
	
	/**
	 * Static, so it is shared by all instances: it stops a second showDialog from running while
	 * one is open, and it tells the polling timer when to stop.
	 */
	private static boolean showing = false;

	// Return Values
	private int selected = NONE;

	// DIALOG COMPONENTS
	private JPanel dutTunePanel;
	/**
	 * DUT tune components, added only when the device reports DUT tune support.
	 */
	private JToggleButton dutTuneButton;
	private VoltageSliderPanel dutTuneSliderPanel;
	private JPanel supplyPanel;
	private JSlider supply1Slider;
	private JSlider supply2Slider;
	private JToggleButton supply1Button;
	private JToggleButton supply2Button;
	private JSpinner supply1Spinner;
	private JSpinner supply2Spinner;
	private JLabel supply1CurrentLabel;
	private JLabel supply2CurrentLabel;

	// Supply 1 Information
	private boolean supply1Enable;
	/**
	 * Voltage in volts sent for supply 1 (Board.A); it is written by both its slider and its
	 * spinner.
	 */
	private double supply1Voltage;

	// Supply 2 Information
	private boolean supply2Enable;
	/**
	 * Voltage in volts sent for supply 2 (Board.B).
	 */
	private double supply2Voltage;

	// Dut Tune Information
	private boolean dutTuneEnable;
	/**
	 * DUT tune voltage in volts, loaded from the device in showDialog and zeroed by reset.
	 */
	private double dutTuneVoltage;
	/**
	 * Set by resetValues while it moves the DUT tune slider, so the listener doesn't send a
	 * half-reset state.
	 */
	private boolean blockDutTuneUpdate = false;

	/**
	 * The owner is the main Gui window and the dialog is modal, so showDialog blocks in setVisible
	 * until it is closed; Escape also closes it.
	 */
	public SupplyDialog() {
		super(Gui.gui,Lang.get(Lang.Str.DIALOG_SUPPLY_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		initDialog();
	}

	/**
	 * Builds the three sections top to bottom, then packs before centring on the main window so
	 * the final size is used for placement.
	 */
	public final void initDialog() {
		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		this.add(getSupplyPanel(),"wrap");
		this.add(getDutTunePanel(), "pushx, growx,wrap");
		this.add(getButtonPanel(), "spanx, right");
		setAlwaysOnTop(true);
		setModal(true);
		pack();
		setResizable(false);
		setLocationRelativeTo(Gui.gui);
	}
	//==========================================================================
	// SUPPLY Components
	//========================================================================== 
	public JPanel getSupplyPanel() {
		// Lazily built; each supply row puts the slider, spinner, unit label and current label
		// into one split cell, followed by the on/off button.
		if(supplyPanel == null){
			supplyPanel = new JPanel();
			supplyPanel.setBorder(BorderFactory.createTitledBorder(null,Lang.get(Lang.Str.DIALOG_SUPPLY_BORDER_SUPPLY),TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			supplyPanel.setLayout(new MigLayout("insets 0", "", "top, align 50%"));
			supplyPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_SUPPLY_LABEL_SUPPLY)+" 1 "), "w 130!, right");
			// A single vertical separator spans both supply rows.
			supplyPanel.add(new JSeparator(SwingConstants.VERTICAL), "spany 2, growy, w 2!");
			supplyPanel.add(getSupply1Slider(),"w 500!, split 4, growx" );
			supplyPanel.add(getSupply1Spinner(), "w 85!, growx");
			supplyPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_VOLT)), "w 20!");
			supplyPanel.add(getSupply1CurrentLabel(), "w 60!");
			supplyPanel.add(getSupply1Button(), "w 70!,wrap");
			supplyPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_SUPPLY_LABEL_SUPPLY)+" 2 "), "w 130!, right");
			supplyPanel.add(getSupply2Slider(),"w 500!, split 4, growx" );
			supplyPanel.add(getSupply2Spinner(), "w 85!, growx");
			supplyPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_VOLT)), "w 20!");
			supplyPanel.add(getSupply2CurrentLabel(), "w 60!");
			supplyPanel.add(getSupply2Button(), "w 70!, wrap");
		}
		return supplyPanel;
	} 
	

	public JToggleButton getSupply1Button() {
		if (supply1Button == null) {
			supply1Button = new JToggleButton("OFF");
			supply1Button.setFocusPainted(false);
			supply1Button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Both supplies are sent on every toggle, not only the one that changed.
					supply1Enable = supply1Button.isSelected();
					supply1Button.setText(supply1Enable ? "ON" : "OFF");
					sendSupplyConfigToDevice();
				}
			});
		}
		return supply1Button;
	}
	
	public JToggleButton getSupply2Button() {
		if (supply2Button == null) {
			supply2Button = new JToggleButton("OFF");
			supply2Button.setFocusPainted(false);
			supply2Button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					supply2Enable = supply2Button.isSelected();
					supply2Button.setText(supply2Enable ? "ON" : "OFF");
					sendSupplyConfigToDevice();
				}
			});
		}
		return supply2Button;
	}

	/**
	 * Writes the field values into the spinners with the spinner flag set, so their listeners
	 * don't fire back into the sliders or the device.
	 */
	private void updateSupplySpinners() {
		blockSupplySpinnerUpdate = true;
		getSupply1Spinner().setValue(supply1Voltage);
		getSupply2Spinner().setValue(supply2Voltage);
		blockSupplySpinnerUpdate = false;
	}

	private void updateSupplySliders() {
		blockSupplySliderUpdate = true;
		// Rounds to the nearest coarse step: 3.14 V / 0.5 = 6.28, so the slider shows 6 (3.0 V)
		// while the field keeps 3.14 V.
		double supply1Value = Math.round(supply1Voltage / SUPPLY_RESOLUTION_COARSE);
		getSupply1Slider().setValue((int)supply1Value);
		
		double supply2Value = Math.round(supply2Voltage / SUPPLY_RESOLUTION_COARSE);
		getSupply2Slider().setValue((int)supply2Value);
		blockSupplySliderUpdate = false;
	}

	protected JSlider getSupply1Slider() {
		if (supply1Slider == null) {
			// The slider range comes from the current device's supply limits, so a device must be
			// connected before the dialog is built.
			APDevice device = ConnectionHandler.getCurrentDevice();
			double min = device.getSupplyVoltageMin();
			double max = device.getSupplyVoltageMax();
			// The slider can only handle integers -> use a conversion to
			// convert a float into a int
			int nSteps = (int)Math.round(1/SUPPLY_RESOLUTION_COARSE);
			// Converts volts to slider steps with +0.5 rounding; for example a 0 to 12 V range
			// gives a slider from 0 to 24, starting at 0.
			supply1Slider = new JSlider((int)(min * nSteps + 0.5),(int)(max * nSteps + 0.5), (int)(0 * nSteps + 0.5));
			supply1Slider.setUI(new APSliderUI(supply1Slider));
			// In slider steps: a major tick every 1 V and a minor tick every 0.5 V.
			supply1Slider.setMajorTickSpacing(2);
			supply1Slider.setMinorTickSpacing(1);
			supply1Slider.setPaintLabels(true);
			supply1Slider.setPaintTicks(true);
			supply1Slider.setFocusable(false);
			refreshSupplyLabelTable(supply1Slider);
			supply1Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySliderUpdate) {
						// Converts slider steps back to volts, such as 7 * 0.5 = 3.5 V, then syncs
						// the spinner under its flag and sends the config.
						supply1Voltage = supply1Slider.getValue() * SUPPLY_RESOLUTION_COARSE;
						updateSupplySpinners();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply1Slider;
	}
	
	protected JSpinner getSupply1Spinner() {
		if (supply1Spinner == null) {
			APDevice device = ConnectionHandler.getCurrentDevice();
			double min = device.getSupplyVoltageMin();
			double max = device.getSupplyVoltageMax();
			// Double start, bounds and step make the model hold Doubles, which is why the
			// listener's cast works; it starts at 0 V and moves 0.02 V per step.
			final SpinnerNumberModel model = new SpinnerNumberModel(0.0, min, max, SUPPLY_RESOLUTION_FINE);
			supply1Spinner = new JSpinner(model);
			supply1Spinner.setEditor(new JSpinner.NumberEditor(supply1Spinner, "#0.00"));
			supply1Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySpinnerUpdate) {
						// The spinner keeps full precision; the slider is then snapped to the
						// nearest 0.5 V step under its flag, so this value is not rounded.
						supply1Voltage = (Double) model.getValue();
						updateSupplySliders();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply1Spinner;
	}
	
	protected JSlider getSupply2Slider() {
		if (supply2Slider == null) {
			APDevice device = ConnectionHandler.getCurrentDevice();
			double min = device.getSupplyVoltageMin();
			double max = device.getSupplyVoltageMax();
			// The slider can only handle integers -> use a conversion to
			// convert a float into a int
			int nSteps = (int)Math.round(1/SUPPLY_RESOLUTION_COARSE);
			// Same volts-to-steps conversion and listener logic as supply 1, writing
			// supply2Voltage instead.
			supply2Slider = new JSlider((int)(min * nSteps + 0.5),(int)(max * nSteps + 0.5), (int)(0 * nSteps + 0.5));
			supply2Slider.setUI(new APSliderUI(supply2Slider));
			supply2Slider.setMajorTickSpacing(2);
			supply2Slider.setMinorTickSpacing(1);
			supply2Slider.setPaintLabels(true);
			supply2Slider.setPaintTicks(true);
			supply2Slider.setFocusable(false);
			refreshSupplyLabelTable(supply2Slider);
			supply2Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySliderUpdate) {
						supply2Voltage = supply2Slider.getValue() * SUPPLY_RESOLUTION_COARSE;
						updateSupplySpinners();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply2Slider;
	}
	
	protected JSpinner getSupply2Spinner() {
		if (supply2Spinner == null) {
			APDevice device = ConnectionHandler.getCurrentDevice();
			double min = device.getSupplyVoltageMin();
			double max = device.getSupplyVoltageMax();
			// Same model and range rules as the supply 1 spinner.
			final SpinnerNumberModel model = new SpinnerNumberModel(0.0, min, max, SUPPLY_RESOLUTION_FINE);
			supply2Spinner = new JSpinner(model);
			supply2Spinner.setEditor(new JSpinner.NumberEditor(supply2Spinner, "#0.00"));
			supply2Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySpinnerUpdate) {
						supply2Voltage = (Double) model.getValue();
						updateSupplySliders();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply2Spinner;
	}
	
	/**
	 * Sends the enable and voltage for both supplies, with voltages at six decimals, then mirrors
	 * the same state into the device object (Board.A for supply 1, Board.B for supply 2) and
	 * refreshes the main window's config button.
	 */
	private void sendSupplyConfigToDevice() {
		ConnectionHandler.sendCommand(Board.NONE, CMD_SUPP1_ENABLE.addParameter(supply1Enable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE, CMD_SUPP1_VOLT.addParameter(String.format("%.6f", supply1Voltage)));
		ConnectionHandler.sendCommand(Board.NONE, CMD_SUPP2_ENABLE.addParameter(supply2Enable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE, CMD_SUPP2_VOLT.addParameter(String.format("%.6f", supply2Voltage)));
		APDevice device = ConnectionHandler.getCurrentDevice();
		device.setSupply(Board.A, supply1Enable,supply1Voltage);
		device.setSupply(Board.B, supply2Enable,supply2Voltage);
		refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
	}
	
	/**
	 * Reads both supply currents in amperes and shows them in milliamperes; firmware older than
	 * the reference version is not queried and reports 0.
	 */
	private void updateSupplyCurrentFromDevice() {
		APDevice device = ConnectionHandler.getCurrentDevice();
		// Check firmware Version
		String firmware = device.getFirmwareVersion();
		String refVersion = "0.4.93";
		boolean firmwareNewerOrEqual = APVersionControl.isFirmwareNewerOrEqual(firmware, refVersion);
		double supply1Current = firmwareNewerOrEqual ? ConnectionHandler.sendQuery(Board.NONE, QRY_SUPPLY_CURRENT.addParameter("1")).asDouble(0) : 0;
		double supply2Current = firmwareNewerOrEqual ? ConnectionHandler.sendQuery(Board.NONE, QRY_SUPPLY_CURRENT.addParameter("2")).asDouble(0) : 0;
		device.setSupplyCurrent(Board.A, supply1Current);
		device.setSupplyCurrent(Board.B, supply2Current);
		// A disabled supply always shows 0 mA whatever was measured; for an enabled one 0.042 A
		// becomes "42 mA".
		getSupply1CurrentLabel().setText(String.format("%.0f %s", (supply1Enable ?device.getSupplyCurrent(Board.A)*1000 : 0),Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
		getSupply2CurrentLabel().setText(String.format("%.0f %s", (supply2Enable ?device.getSupplyCurrent(Board.B)*1000 : 0),Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
	}
	
	/**
	 * Builds tick labels only on even slider steps, which are whole volts: step 6 becomes "3V",
	 * and odd half-volt steps get no label.
	 */
	private void refreshSupplyLabelTable(JSlider slider) {
		Font stdFont = new Font(null,Font.PLAIN, 8);
		@SuppressWarnings("unchecked")
		Hashtable<Integer, JLabel> supplyLabelTable = new Hashtable<>();
		for (int i = slider.getMinimum(); i <= slider.getMaximum(); i++) {
			if(i % 2 == 0){
				JLabel label = new JLabel(String.format("%.0f%s", i * SUPPLY_RESOLUTION_COARSE, Lang.get(Lang.Str.UNIT_VOLT)));
				label.setFont(stdFont);
				supplyLabelTable.put(i, label);
			}
		}
		slider.setLabelTable(supplyLabelTable);
	}
	
	public JLabel getSupply1CurrentLabel() {
		if(supply1CurrentLabel == null){
			// Shows a dash until the first timer tick writes a measured value.
			supply1CurrentLabel = new JLabel("- "+Lang.get(Lang.Str.UNIT_MILLIAMPERE));
			supply1CurrentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return supply1CurrentLabel;
	}
	
	public JLabel getSupply2CurrentLabel() {
		if(supply2CurrentLabel == null){
			supply2CurrentLabel = new JLabel("- "+Lang.get(Lang.Str.UNIT_MILLIAMPERE));
			supply2CurrentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return supply2CurrentLabel;
	}
	//==========================================================================
	// DUT TUNE Components
	//========================================================================== 
	public JPanel getDutTunePanel() {
		if(dutTunePanel == null){
			dutTunePanel = new JPanel();
			dutTunePanel.setBorder(BorderFactory.createTitledBorder(null,Lang.get(Lang.Str.DIALOG_SUPPLY_BORDER_CONTROL),TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			dutTunePanel.setLayout(new MigLayout("insets 0", "", ""));
			// Without DUT tune support the panel stays empty apart from its titled border.
			if (ConnectionHandler.getCurrentDevice().hasDutTune()) {
				dutTunePanel.add(new JLabel(Lang.get(Lang.Str.SETUP_DUTTUNE)+" "), "w 130!, right");
				dutTunePanel.add(new JSeparator(SwingConstants.VERTICAL), "spany 3, growy, w 2!");
				// The slider panel width matches the slider, spinner and unit widths of the supply
				// rows, and the empty label fills the current column, so the buttons line up.
				dutTunePanel.add(getDutTuneSliderPanel(),"w 605!"); // = 500+85+20
				dutTunePanel.add(new JLabel(), "w 60!");
				dutTunePanel.add(getDutTuneButton(), "w 70!, wrap");	
			}
		}
		return dutTunePanel;
	}
	
	private JToggleButton getDutTuneButton() {
		if(dutTuneButton == null){
			// Starts from the current field value; showDialog sets the real state afterwards.
			dutTuneButton = new JToggleButton(dutTuneEnable ? "ON" : "OFF");
			dutTuneButton.setSelected(dutTuneEnable);
			dutTuneButton.setFocusPainted(false);
			dutTuneButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!blockDutTuneUpdate){
						dutTuneEnable = dutTuneButton.isSelected();
						dutTuneButton.setText(dutTuneEnable ? "ON" : "OFF");
						sendDutTuneConfigToDevice();
					}
					
				}
			});	
		}
		return dutTuneButton;
	}
	
	private VoltageSliderPanel getDutTuneSliderPanel() {
		if(dutTuneSliderPanel == null){
			// The panel is built with fixed scale arguments, then enableRangeExclusively is given
			// the device's own DUT tune limits.
			dutTuneSliderPanel = new VoltageSliderPanel(-5, 20, 0.5, 0.02);
			dutTuneSliderPanel.setMajorTickSpacing(1);
			dutTuneSliderPanel.setMinorTickSpacing(0.5);
			dutTuneSliderPanel.setLabelSpacing(5);
			APDevice device = ConnectionHandler.getCurrentDevice();
			double min = device.getDutTuneMin();
			double max = device.getDutTuneMax();
			dutTuneSliderPanel.enableRangeExclusively(min, max);
			// This initial value is set before the listener is attached, so it is not sent to the
			// device.
			dutTuneSliderPanel.setValue(dutTuneVoltage);
			dutTuneSliderPanel.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					if(!blockDutTuneUpdate){
						dutTuneVoltage = dutTuneSliderPanel.getValue();
						sendDutTuneConfigToDevice();	
					}
				}
			});
		}
		return dutTuneSliderPanel;
	}
	
	/**
	 * Sends the enable before the voltage, mirrors both into the device object and refreshes the
	 * config button.
	 */
	private void sendDutTuneConfigToDevice() {
		ConnectionHandler.sendCommand(Board.NONE, CMD_DUT_TUNE_ENABLE.addParameter(dutTuneEnable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE, CMD_DUT_TUNE_VOLT.addParameter(String.format("%.6f", dutTuneVoltage)));
		ConnectionHandler.getCurrentDevice().setDutTune(dutTuneEnable, dutTuneVoltage);
		refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
	}

	//==========================================================================
	// BUTTON PANEL
	//========================================================================== 
	private JPanel getButtonPanel() {
		// Built fresh on each call and only used by initDialog; both buttons route to
		// actionPerformed through their action commands.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		JButton resetButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_RESET));
		JButton closeButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CLOSE));

		buttonPanel.add(resetButton);
		buttonPanel.add(closeButton);

		resetButton.setActionCommand("reset");
		closeButton.setActionCommand("close");

		resetButton.addActionListener(this);
		closeButton.addActionListener(this);

		return buttonPanel;
	}

	public int showDialog() {
		// Measurements are blocked and stopped before the showing check, and the timer repeats
		// this each tick while the dialog is open.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.stopAllMeasurements();
		// Only one dialog may run showDialog at a time; a nested call returns NONE at once.
		if(showing) return NONE;
		showing = true;
		APDevice device = ConnectionHandler.getCurrentDevice();
		ConnectionHandler.sendCommand(Board.NONE,CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		// Devices without DUT tune start the controls at 0 V and off.
		dutTuneVoltage = device.hasDutTune() ? device.getDutTuneVoltage() : 0;
		dutTuneEnable = device.hasDutTune() ? device.isDutTuneEnabled() : false;
		getDutTuneSliderPanel().setValue(dutTuneVoltage);
		getDutTuneButton().setSelected(dutTuneEnable);
		getDutTuneButton().setText(dutTuneEnable ? "ON" : "OFF");
		supply1Enable = device.isSupplyEnabled(Board.A);
		supply1Voltage = device.getSupplyVoltage(Board.A);
		getSupply1Button().setSelected(supply1Enable);
		getSupply1Button().setText(supply1Enable ? "ON" : "OFF");
		supply2Enable = device.isSupplyEnabled(Board.B);
		supply2Voltage = device.getSupplyVoltage(Board.B);
		getSupply2Button().setSelected(supply2Enable);
		getSupply2Button().setText(supply2Enable ? "ON" : "OFF");
		// Both sync helpers run under their block flags, so loading the device state into the
		// controls sends nothing.
		updateSupplySliders();
		updateSupplySpinners();
		// Swing timer, so its ticks run on the event thread along with the dialog's listeners.
		final Timer timer = new Timer(500, null);
		timer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThreadManager.periodicMeasurementsBlocked = true;
				ThreadManager.stopAllMeasurements();
				// The first tick after the dialog closes stops the timer, refreshes the config
				// button and lifts the measurement block, then still polls the currents once more
				// below.
				if(!showing){
					timer.stop();
					refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
					ThreadManager.periodicMeasurementsBlocked = false;
				}
				updateSupplyCurrentFromDevice();
				// Re-lays out the dialog after the current labels get new text.
				pack();
			}

		});
		timer.start();
		refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
		// Blocks here until the dialog is hidden by Close or Escape; clearing showing afterwards
		// lets the timer shut itself down.
		setVisible(true);
		showing = false;
		// OK only if Close was pressed; otherwise whatever selected held before.
		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		// Commands are matched without regard to case; any other command is ignored.
		if (command.equalsIgnoreCase("close")) {
			selected = OK;
			setVisible(false);
		} else if (command.equalsIgnoreCase("reset"))
			resetValues();
	}

	/**
	 * Resets DUT tune, then both supplies, to off at 0 V; each group is sent once at the end
	 * instead of through the control listeners.
	 */
	private void resetValues() {
		dutTuneVoltage = 0;
		dutTuneEnable = false;
		getDutTuneButton().setSelected(dutTuneEnable);
		getDutTuneButton().setText(dutTuneEnable ? "ON" : "OFF");
		// The flag keeps the slider listener from sending while the value is moved; the state is
		// sent once by the call below.
		blockDutTuneUpdate = true;
		getDutTuneSliderPanel().setValue(dutTuneVoltage);
		blockDutTuneUpdate = false;
		sendDutTuneConfigToDevice();

		// The device object is switched off first, so the button state read back from it on the
		// next lines shows off.
		ConnectionHandler.getCurrentDevice().setSupply(Board.A,false,0);
		getSupply1Button().setSelected( ConnectionHandler.getCurrentDevice().isSupplyEnabled(Board.A));
		getSupply1Button().setText(
				ConnectionHandler.getCurrentDevice().isSupplyEnabled(Board.A) ? Lang.get(Lang.Str.ON) : Lang.get(Lang.Str.OFF));
		supply1Voltage = 0;
		supply1Enable = false;
		ConnectionHandler.getCurrentDevice().setSupply(Board.B,false,0);
		getSupply2Button().setSelected( ConnectionHandler.getCurrentDevice().isSupplyEnabled(Board.B));
		getSupply2Button().setText(
				ConnectionHandler.getCurrentDevice().isSupplyEnabled(Board.B) ? Lang.get(Lang.Str.ON) : Lang.get(Lang.Str.OFF));
		supply2Voltage = 0;
		supply2Enable = false;
		// Syncs sliders and spinners under their block flags, then sends both supplies' off state
		// in one call.
		updateSupplySliders();
		updateSupplySpinners();
		sendSupplyConfigToDevice();
		
	}
}
