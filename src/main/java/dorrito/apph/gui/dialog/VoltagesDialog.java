/*
 * Runs a modal dialog that sets two supply voltages and a DUT tune voltage on the current device.
 * Each supply has a slider with 0.5 V steps and a spinner with 0.02 V steps, which share one
 * voltage field per supply. Static flags stop the pair from echoing updates into each other. Every
 * user change sends the whole supply or DUT tune state as SCPI commands and stores it in the
 * device object. showDialog blocks periodic measurements, fills the controls from the device in a
 * worker, and polls supply currents every 500 ms until the modal dialog closes.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class VoltagesDialog extends JDialog implements ActionListener {

	private static final long	serialVersionUID			= 2787135699278875220L;
	/**
	 * Return codes of showDialog; only the close action sets selected to OK, so the value stays
	 * NONE until it runs.
	 */
	public static final int		NONE						= -1;
	public static final int		OK							= 1;
	private int					selected					= NONE;

	/**
	 * The slider's integer value counts coarse steps, so volts = value × 0.5; for example, slider
	 * value 7 means 3.5 V. The spinner moves in fine steps of 0.02 V.
	 */
	private static final double	SUPPLY_RESOLUTION_COARSE	= 0.5;
	private static final double	SUPPLY_RESOLUTION_FINE		= 0.02;

	/**
	 * These flags are static and shared by every instance. The two block flags are raised while
	 * code writes values into the controls, so their listeners do not send commands or update the
	 * other control. showing is read by the polling worker to detect that the dialog has closed.
	 */
	private static boolean		blockSupplySliderUpdate		= false;
	private static boolean		blockSupplySpinnerUpdate	= false;
	private static boolean		showing						= false;

	private JPanel				dutTunePanel;
	private JToggleButton		dutTuneButton;
	private VoltageSliderPanel	dutTuneSliderPanel;
	private JPanel				supplyPanel;
	private JSlider				supply1Slider;
	private JSlider				supply2Slider;
	private JToggleButton		supply1Button;
	private JToggleButton		supply2Button;
	private JSpinner			supply1Spinner;
	private JSpinner			supply2Spinner;

	private JLabel				supply1CurrentLabel;
	private JLabel				supply2CurrentLabel;
	/**
	 * The dialog's own copy of each supply's state. sendSupplyConfigToDevice always sends all four
	 * values, not only the one that changed.
	 */
	private boolean				supply1Enable;
	private boolean				supply2Enable;
	private double				supply1Voltage;
	private double				supply2Voltage;

	private boolean				dutTuneEnable;
	private double				dutTuneVoltage;
	private boolean				blockDutTuneUpdate			= false;

	/**
	 * Every control is built here. Slider and spinner bounds are read from
	 * ConnectionHandler.getCurrentDevice(), so a current device must exist before construction.
	 */
	public VoltagesDialog() {
		super(Gui.gui, Lang.get(Lang.Str.DIALOG_SUPPLY_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		initDialog();
	}

	public final void initDialog() {

		// hidemode 3 makes hidden components take no space. pack runs before setLocationRelativeTo
		// so the window is centred at its final size.
		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));

		add(getSupplyPanel(), "wrap");
		add(getDutTunePanel(), "pushx, growx, wrap");
		add(getButtonPanel(), "spanx, right");
		setAlwaysOnTop(true);
		setModal(true);
		pack();
		setResizable(false);
		setLocationRelativeTo(Gui.gui);
	}

	public JPanel getSupplyPanel() {
		if (supplyPanel == null) {
			supplyPanel = new JPanel();

			supplyPanel.setBorder(BorderFactory.createTitledBorder(null,
					Lang.get(Lang.Str.DIALOG_SUPPLY_BORDER_SUPPLY), TitledBorder.LEFT, TitledBorder.TOP, new Font(
					"null", Font.BOLD, 12), Color.BLUE));
			supplyPanel.setLayout(new MigLayout("insets 0", "", "top, align 50%"));

			supplyPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_SUPPLY_LABEL_SUPPLY) + " 1 "), "w 100!, right");
			// split 4 puts slider, spinner, unit label and current label into one cell of each
			// row, and the separator spans both supply rows.
			supplyPanel.add(new JSeparator(SwingConstants.VERTICAL), "spany 2, growy, w 2!");
			supplyPanel.add(getSupply1Slider(), "w 500!, split 4, growx");
			supplyPanel.add(getSupply1Spinner(), "w 85!, growx");
			supplyPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_VOLT)), "w 20!");
			supplyPanel.add(getSupply1CurrentLabel(), "w 60!");
			supplyPanel.add(getSupply1Button(), "w 70!, wrap");

			supplyPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_SUPPLY_LABEL_SUPPLY) + " 2 "), "w 100!, right");
			supplyPanel.add(getSupply2Slider(), "w 500!, split 4, growx");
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
			// setSelected called from code does not fire this listener. Only a user click updates
			// supply1Enable and resends the supply state.
			supply1Button.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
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

	private void updateSupplySpinners() {
		// Without the flag, each setValue would run the spinner listener, which would round and
		// rewrite the sliders and send commands again.
		blockSupplySpinnerUpdate = true;
		getSupply1Spinner().setValue(supply1Voltage);
		getSupply2Spinner().setValue(supply2Voltage);
		blockSupplySpinnerUpdate = false;
	}

	private void updateSupplySliders() {
		blockSupplySliderUpdate = true;
		// Rounds to the nearest coarse step. For example, 3.26 V gives 6.52, which rounds to 7, so
		// the slider shows 3.5 V while supply1Voltage keeps 3.26. The slider model clamps values
		// outside its range.
		double scaled = Math.round(supply1Voltage / SUPPLY_RESOLUTION_COARSE);
		getSupply1Slider().setValue((int) scaled);
		scaled = Math.round(supply2Voltage / SUPPLY_RESOLUTION_COARSE);
		getSupply2Slider().setValue((int) scaled);
		blockSupplySliderUpdate = false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSlider getSupply1Slider() {
		if (supply1Slider == null) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			double min = currentDevice.getSupplyVoltageMin();
			double max = currentDevice.getSupplyVoltageMax();
			// scale is 2 slider units per volt. A device range of 0 to 12 V gives a slider from 0
			// to 24, a major tick every 1 V and a minor tick every 0.5 V. The starting value is 0,
			// so the device range must contain 0 V.
			int scale = (int) Math.round(1.0 / SUPPLY_RESOLUTION_COARSE);
			supply1Slider = new JSlider((int) (min * scale + 0.5), (int) (max * scale + 0.5),
					(int) (0.0 * scale + 0.5));

			supply1Slider.setUI(new APSliderUI(supply1Slider));
			supply1Slider.setMajorTickSpacing(scale);
			supply1Slider.setMinorTickSpacing(scale / 2);
			supply1Slider.setPaintLabels(true);
			supply1Slider.setPaintTicks(true);
			supply1Slider.setFocusable(false);
			refreshSupplyLabelTable(supply1Slider);

			supply1Slider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySliderUpdate) {
						// Converting back from slider units drops any finer value typed into the
						// spinner; for example, 3.26 V becomes 3.5 V once the slider moves.
						supply1Voltage = supply1Slider.getValue() * SUPPLY_RESOLUTION_COARSE;
						updateSupplySpinners();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply1Slider;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSpinner getSupply1Spinner() {
		if (supply1Spinner == null) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			double min = currentDevice.getSupplyVoltageMin();
			double max = currentDevice.getSupplyVoltageMax();

			// The model starts at 0.0, which must lie within min..max. Because it is built from
			// doubles, getValue returns a Double, which the listener casts directly.
			final SpinnerNumberModel model = new SpinnerNumberModel(0.0, min, max, SUPPLY_RESOLUTION_FINE);
			supply1Spinner = new JSpinner(model);
			supply1Spinner.setEditor(new JSpinner.NumberEditor(supply1Spinner, "#0.00"));
			supply1Spinner.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					if (!blockSupplySpinnerUpdate) {
						supply1Voltage = (Double) model.getValue();
						updateSupplySliders();
						sendSupplyConfigToDevice();
					}
				}
			});
		}
		return supply1Spinner;
	}

	/**
	 * Same as supply 1. The block flags are shared, so either slider's listener refreshes both
	 * spinners together.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSlider getSupply2Slider() {
		if (supply2Slider == null) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			double min = currentDevice.getSupplyVoltageMin();
			double max = currentDevice.getSupplyVoltageMax();
			int scale = (int) Math.round(1.0 / SUPPLY_RESOLUTION_COARSE);
			supply2Slider = new JSlider((int) (min * scale + 0.5), (int) (max * scale + 0.5),
					(int) (0.0 * scale + 0.5));
			supply2Slider.setUI(new APSliderUI(supply2Slider));
			supply2Slider.setMajorTickSpacing(scale);
			supply2Slider.setMinorTickSpacing(scale / 2);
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSpinner getSupply2Spinner() {
		if (supply2Spinner == null) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			double min = currentDevice.getSupplyVoltageMin();
			double max = currentDevice.getSupplyVoltageMax();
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

	private void sendSupplyConfigToDevice() {
		// The order of sending is enable 1, volt 1, enable 2, volt 2. Voltages are formatted to
		// six decimals, so 3.5 becomes "3.500000".
		ConnectionHandler
				.sendCommand(Board.NONE, SCPI.CMD_SUPP1_ENABLE.addParameter(supply1Enable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_SUPP1_VOLT.addParameter(String.format("%.6f", supply1Voltage)));
		ConnectionHandler
				.sendCommand(Board.NONE, SCPI.CMD_SUPP2_ENABLE.addParameter(supply2Enable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_SUPP2_VOLT.addParameter(String.format("%.6f", supply2Voltage)));

		APDevice currentDevice = ConnectionHandler.getCurrentDevice();
		// Supply 1 is stored under Board.A and supply 2 under Board.B.
		currentDevice.setSupply(Board.A, supply1Enable, supply1Voltage);
		currentDevice.setSupply(Board.B, supply2Enable, supply2Voltage);

		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
	}

	private void updateSupplyCurrentFromDevice() {
		APDevice currentDevice = ConnectionHandler.getCurrentDevice();
		// Older firmware cannot report supply current, so both currents fall back to 0 and no
		// query is sent.
		boolean supportsSupplyCurrent = APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFirmwareVersion(),
				"0.4.93");

		double supply1Current = supportsSupplyCurrent ? ConnectionHandler.sendQuery(Board.NONE,
				SCPI.QRY_SUPPLY_CURRENT.addParameter("1")).asDouble(0) : 0;

		double supply2Current = supportsSupplyCurrent ? ConnectionHandler.sendQuery(Board.NONE,
				SCPI.QRY_SUPPLY_CURRENT.addParameter("2")).asDouble(0) : 0;

		// The measured current is stored even for a disabled supply. Only the label shows 0 in
		// that case.
		currentDevice.setSupplyCurrent(Board.A, supply1Current);
		currentDevice.setSupplyCurrent(Board.B, supply2Current);

		// called on the timer's worker thread: the labels are set and the dialog packed on the event thread
		SwingUtilities.invokeLater(() -> {
		// Converts amperes to whole milliamperes; for example, 0.0234 A is shown as "23 mA". pack
		// is needed because the label text can change width.
		getSupply1CurrentLabel().setText(
				String.format("%.0f %s",
						supply1Enable ? currentDevice.getSupplyCurrent(Board.A) * 1000 : 0,
						Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
		getSupply2CurrentLabel().setText(
				String.format("%.0f %s",
						supply2Enable ? currentDevice.getSupplyCurrent(Board.B) * 1000 : 0,
						Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
		pack();
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void refreshSupplyLabelTable(JSlider slider) {
		Font font = new Font(null, Font.PLAIN, 8);
		Hashtable labelTable = new Hashtable();
		// Only even slider units get a label, which means whole volts. A slider from 0 to 24 gets
		// 13 labels, 0V to 12V. Since -4 % 2 == 0, negative whole volts are labelled too.
		for (int i = slider.getMinimum(); i <= slider.getMaximum(); ++i) {
			if (i % 2 == 0) {
				JLabel label = new JLabel(String.format("%.0f%s", i * SUPPLY_RESOLUTION_COARSE,
						Lang.get(Lang.Str.UNIT_VOLT)));
				label.setFont(font);
				labelTable.put(i, label);
			}
		}
		slider.setLabelTable(labelTable);
	}

	public JLabel getSupply1CurrentLabel() {
		if (supply1CurrentLabel == null) {
			// The dash is a placeholder until the first poll writes a real value.
			supply1CurrentLabel = new JLabel("- " + Lang.get(Lang.Str.UNIT_MILLIAMPERE));
			supply1CurrentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return supply1CurrentLabel;
	}

	public JLabel getSupply2CurrentLabel() {
		if (supply2CurrentLabel == null) {
			supply2CurrentLabel = new JLabel("- " + Lang.get(Lang.Str.UNIT_MILLIAMPERE));
			supply2CurrentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return supply2CurrentLabel;
	}

	public JPanel getDutTunePanel() {
		if (dutTunePanel == null) {
			dutTunePanel = new JPanel();
			dutTunePanel.setBorder(BorderFactory.createTitledBorder(null,
					Lang.get(Lang.Str.DIALOG_SUPPLY_BORDER_CONTROL), TitledBorder.LEFT, TitledBorder.TOP, new Font(
							"null", Font.BOLD, 12), Color.BLUE));
			dutTunePanel.setLayout(new MigLayout("insets 0", "", ""));
			// A device without DUT tune leaves this panel empty apart from its titled border.
			if (ConnectionHandler.getCurrentDevice().hasDutTune()) {
				dutTunePanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_SUPPLY_LABEL_DUT) + " "), "w 100!, right");
				dutTunePanel.add(new JSeparator(SwingConstants.VERTICAL), "spany 3, growy, w 2!");

				// 605 = slider 500 + spinner 85 + unit label 20, and the empty 60-wide label
				// matches the current-label column. This way the DUT row lines up with the supply
				// rows.
				dutTunePanel.add(getDutTuneSliderPanel(), "w 605!");
				dutTunePanel.add(new JLabel(), "w 60!");
				dutTunePanel.add(getDutTuneButton(), "w 70!, wrap");
			}
		}
		return dutTunePanel;
	}

	private JToggleButton getDutTuneButton() {
		if (dutTuneButton == null) {
			// At first build dutTuneEnable is normally still false. The loading worker and
			// resetValues set the real state afterwards.
			dutTuneButton = new JToggleButton(dutTuneEnable ? "ON" : "OFF");
			dutTuneButton.setSelected(dutTuneEnable);
			dutTuneButton.setFocusPainted(false);
			dutTuneButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!blockDutTuneUpdate) {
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
		if (dutTuneSliderPanel == null) {
			dutTuneSliderPanel = new VoltageSliderPanel(-5.0, 20.0, 0.5, 0.02);
			dutTuneSliderPanel.setMajorTickSpacing(1.0);
			dutTuneSliderPanel.setMinorTickSpacing(0.5);
			dutTuneSliderPanel.setLabelSpacing(5.0);
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			double min = currentDevice.getDutTuneMin();
			double max = currentDevice.getDutTuneMax();
			// The slider covers -5 V to 20 V, and the device's DUT tune min/max are passed on to
			// enableRangeExclusively.
			dutTuneSliderPanel.enableRangeExclusively(min, max);
			dutTuneSliderPanel.setValue(dutTuneVoltage);
			dutTuneSliderPanel.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// resetValues raises blockDutTuneUpdate around its own setValue, so it sends
					// the DUT state once itself instead of through this listener.
					if (!blockDutTuneUpdate) {
						dutTuneVoltage = dutTuneSliderPanel.getValue();
						sendDutTuneConfigToDevice();
					}
				}
			});
		}
		return dutTuneSliderPanel;
	}

	private void sendDutTuneConfigToDevice() {
		// Sends enable first, then the voltage with six decimals, then stores both in the device.
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DUT_TUNE_ENABLE.addParameter(dutTuneEnable ? "ON" : "OFF"));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DUT_TUNE_VOLT.addParameter(String.format("%.6f", dutTuneVoltage)));

		ConnectionHandler.getCurrentDevice().setDutTune(dutTuneEnable, dutTuneVoltage);

		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
	}

	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		JButton reset = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_RESET));
		JButton close = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CLOSE));

		buttonPanel.add(reset);
		buttonPanel.add(close);

		// Both buttons report to this dialog's actionPerformed, which tells them apart by action
		// command.
		reset.setActionCommand("reset");
		close.setActionCommand("close");

		reset.addActionListener(this);
		close.addActionListener(this);

		return buttonPanel;

	}

	public int showDialog() {
		// Measurements are blocked and stopped before the showing check. A call made while another
		// dialog is open returns NONE without building a second loading task or timer.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.stopAllMeasurements();

		if (showing)
			return NONE;

		showing = true;

		SupplyVoltageDUTTuneTask task = new SupplyVoltageDUTTuneTask();
		// Loads the controls asynchronously, so the dialog may appear briefly with default values
		// before done() fills them.
		task.execute();

		// polls the supply currents while the dialog is open
		final Timer t = new Timer(500, null);
		// The timer fires on the event thread, and each tick starts a new SwingWorker so that the
		// device query runs off the event thread.
		t.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				UpdateSupplyCurrentTask task = new UpdateSupplyCurrentTask();
				task.execute();
			}

			class UpdateSupplyCurrentTask extends SwingWorker<Void, Void> {

				/**
				 * Runs on a worker thread every 500 ms. Once the static showing flag is false, it
				 * stops the timer and unblocks periodic measurements, but it still reads the
				 * currents and has them shown and packed once more in this final pass.
				 */
				@Override
				protected Void doInBackground() throws Exception {

					// Repeating this on every tick halts any measurement started elsewhere while
					// the dialog is open.
					ThreadManager.periodicMeasurementsBlocked = true;
					ThreadManager.stopAllMeasurements();

					if (!showing) {
						t.stop();
						ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
						ThreadManager.periodicMeasurementsBlocked = false;
					}

					updateSupplyCurrentFromDevice();
					return null;
				}
			}
		});

		t.start();
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);

		// The dialog is modal, so this call blocks until it is hidden. The timer keeps running
		// during that time, and it stops itself on the first tick after showing becomes false.
		setVisible(true);
		showing = false;

		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// Hiding the dialog releases the blocked setVisible(true) in showDialog, which then
		// returns OK.
		if (cmd.equalsIgnoreCase("close")) {
			selected = OK;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("reset")) {
			resetValues();
		}
	}

	private void resetValues() {
		dutTuneVoltage = 0.0;
		dutTuneEnable = false;

		// setSelected does not fire the button's action listener, so the text must be set by hand
		// here.
		getDutTuneButton().setSelected(dutTuneEnable);
		getDutTuneButton().setText(dutTuneEnable ? "ON" : "OFF");
		blockDutTuneUpdate = true;
		getDutTuneSliderPanel().setValue(dutTuneVoltage);
		blockDutTuneUpdate = false;
		sendDutTuneConfigToDevice();

		APDevice currentDevice = ConnectionHandler.getCurrentDevice();
		// The device state is cleared first and the buttons are then read back from it, so they
		// show OFF.
		ConnectionHandler.getCurrentDevice().setSupply(Board.A, false, 0.0);
		getSupply1Button().setSelected(currentDevice.isSupplyEnabled(Board.A));
		getSupply1Button().setText(currentDevice.isSupplyEnabled(Board.A) ? "ON" : "OFF");
		supply1Voltage = 0.0;
		supply1Enable = false;

		currentDevice.setSupply(Board.B, false, 0.0);
		getSupply2Button().setSelected(currentDevice.isSupplyEnabled(Board.B));
		getSupply2Button().setText(currentDevice.isSupplyEnabled(Board.B) ? "ON" : "OFF");
		supply2Voltage = 0.0;
		supply2Enable = false;

		// Both controls are refreshed under their block flags, so no listener sends anything. A
		// single sendSupplyConfigToDevice then sends OFF and "0.000000" for both supplies.
		updateSupplySliders();

		updateSupplySpinners();

		sendSupplyConfigToDevice();

	}

	/**
	 * Fills the controls from the device's stored state when the dialog opens. It selects analog
	 * board A first, then fills the controls on the event thread. Devices without DUT tune get
	 * 0 V and disabled.
	 */
	private class SupplyVoltageDUTTuneTask extends SwingWorker<Void, Void> {

		@Override
		protected Void doInBackground() throws Exception {
			// Runs on a worker thread, so the command is sent off the event thread before done()
			// touches any components.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
			return null;
		}

		@Override
		protected void done() {
			// done() runs on the event thread after doInBackground finishes.
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();

			dutTuneVoltage = currentDevice.hasDutTune() ? currentDevice.getDutTuneVoltage() : 0;
			dutTuneEnable = currentDevice.hasDutTune() ? currentDevice.isDutTuneEnabled() : false;
			getDutTuneSliderPanel().setValue(dutTuneVoltage);
			getDutTuneButton().setSelected(dutTuneEnable);
			getDutTuneButton().setText(dutTuneEnable ? "ON" : "OFF");

			supply1Enable = currentDevice.isSupplyEnabled(Board.A);
			supply1Voltage = currentDevice.getSupplyVoltage(Board.A);
			getSupply1Button().setSelected(supply1Enable);
			getSupply1Button().setText(supply1Enable ? "ON" : "OFF");

			supply2Enable = currentDevice.isSupplyEnabled(Board.B);
			supply2Voltage = currentDevice.getSupplyVoltage(Board.B);
			getSupply2Button().setSelected(supply2Enable);
			getSupply2Button().setText(supply2Enable ? "ON" : "OFF");

			// The supply controls are refreshed under their block flags, so loading the stored
			// state sends no supply commands.
			updateSupplySliders();
			updateSupplySpinners();
		}

	}

}
