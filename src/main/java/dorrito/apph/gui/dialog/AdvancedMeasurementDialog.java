/*
 * Shows a modal dialog for advanced measurement settings (reference, LO outputs, spur detection,
 * per-band FFT sizes, PLL bandwidth and attenuation), mostly by placing controls borrowed from GUI
 * tabs. The constructor builds the layout through initDialog. A caller then seeds the controls
 * with setInitalValues and opens the dialog with showSettingsDialog, which blocks until Apply,
 * Cancel or a close hides it. While the dialog is open, a half-second timer mirrors the main GUI's
 * enable flag onto the controls, and moving an FFT-size slider recomputes the per-band correlation
 * counts by briefly swapping the shared ConfigManager.overwriteFFTSize array. LO edits go to the
 * device at once and are kept in working copies; Apply writes the remaining settings into Config,
 * commits the FFT sizes to overwriteFFTSize and copies the LO working values back.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Staging;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.component.frequencybutton.NumberButton2;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.gui.tabs.SpectrumMonitoringTab;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.conn.ConnectionManager.Board;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class AdvancedMeasurementDialog extends JDialog implements ActionListener 
{	
	private static final long serialVersionUID = 1L;

	/**
	 * Result codes returned by showSettingsDialog; NONE is also what Cancel sets.
	 */
	public static final int NONE 				= -1;
	public static final int OK 					= 1;
	
	/**
	 * Outcome of the last button press; it starts as NONE and only actionPerformed changes it, so
	 * closing without a button keeps its previous value.
	 */
	private int selected = NONE;
	
	/**
	 * Correlation and averaging counts passed to getMaxCorr whenever the per-band correlation
	 * labels are recomputed.
	 */
	public int nCorr = 1;
	public int nAvg = 1;

	private JButton resetButton;
	private JButton applyButton;
	
	private APSlider spurThreshSlider;
	
	private Timer updateTimer;
	/**
	 * Last enable state applied by refreshEnableStates, so that a change is applied only once per
	 * transition.
	 */
	private boolean enabledLastTime = true;

	/**
	 * Tab given to the constructor; its controls are the ones seeded, enabled and read back, while
	 * initDialog places the panels of the currently selected tab.
	 */
	private final Tab tab;

	private JPanel fftSizeConfigPanel;
	private JLabel[] correlationLabel;
	private APSlider[] fftSizeSlider;

	/**
	 * Stored settings of the two LO outputs, index 0 and 1.
	 */
	private final Config.LOConfig[] loConfig 	= { Config.LOConfig.LO_1_CONFIG, 
													Config.LOConfig.LO_2_CONFIG };
	
	/**
	 * Working copies of loConfig edited by the LO panel; filled from loConfig in initDialog and
	 * copied back only on Apply.
	 */
	private final Config.LOConfig[] tempConfig 	= { Config.LOConfig.LO_1_TEMP, 
													Config.LOConfig.LO_2_TEMP };

	/**
	 * Most recently constructed dialog, reached by the static refreshSize.
	 */
	private static AdvancedMeasurementDialog dialog;

	/**
	 * Nine frequency bands, lowest first; row i of the sampling panel, slider i and label i belong
	 * to band i, which maps to stage and overwriteFFTSize index 8 - i.
	 */
	final String[] RANGE_STRINGS = 
		{
				String.format("0.01%s-0.5%s", 	Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_HZ)),
				String.format("0.5%s-5%s", 		Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_HZ)),
				String.format("5%s-50%s", 		Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_HZ)),
				String.format("50%s-500%s", 	Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_HZ)),
				String.format("500%s-5%s", 		Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_KHZ)),
				String.format("5%s-50%s", 		Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_KHZ)),
				String.format("50%s-500%s", 	Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_KHZ)),
				String.format("500%s-5%s", 		Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_MHZ)),
				String.format("5%s-100%s", 		Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_MHZ)),
		};
	
	/** Blackman-Harris window factor used to compute the RBW. */
	private static final double BLACKMAN_HARRIS_WINDOW_FACTOR = 2.0044;
	
	/**
	 * Stores the counts and tab, registers this instance for refreshSize and builds the whole
	 * layout; nothing is shown until showSettingsDialog.
	 */
	public AdvancedMeasurementDialog(Gui parent, Tab tab, int nCorr, int nAvg) 
	{
		super(parent, Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		
		this.nCorr = nCorr;
		this.nAvg = nAvg;
		this.tab = tab;
		
		// Must come before initDialog, because initDialog calls refreshSize, which works on this
		// static reference.
		dialog = this;
		
		initDialog(parent);
	}
	
	/**
	 * Internal reference modes select themselves in the reference combo box, and any other mode
	 * selects EXTERNAL. The PLL bandwidth is shown with one decimal, so 2.25 becomes "2.3".
	 */
	public void setInitalValues(double spurThreshold, double pllBW, boolean autoBW, double att, boolean highSens, ReferenceMode refMode) 
	{
		// Labels are computed from the current slider positions before the other controls are
		// touched.
		refreshCorrelationLabels();
		getSpurDetectorThresholdSlider().setValueDouble(spurThreshold);
		
		tab.getBandwidthTextField().setText(String.format("%.1f", pllBW));
		tab.getAutoBandwidthCheckBox().setSelected(autoBW);
		
		tab.getAttenuationSlider().setValueDouble(att);
		tab.getAutoAttenuationCheckBox().setSelected(!highSens);
		// The later call decides: the auto-attenuation box ends up equal to highSens.
		tab.getAutoAttenuationCheckBox().setSelected(highSens);
		if (refMode.isInternal()) {
			if (refMode == ReferenceMode.INTERNAL_STANDARD) 
				tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_STANDARD);
			if (refMode == ReferenceMode.INTERNAL_HIGHSENS) 
				tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_HIGHSENS);
			if (refMode == ReferenceMode.INTERNAL_LOWNOISE) 
				tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_LOWNOISE);
		} else { 
			tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.EXTERNAL);
		}
	}
	
	public void initDialog(Gui parent) 
	{	
		// hidemode 3 lets invisible components take no space and no gaps.
		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		
		// main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		
		JScrollPane scrollPane = new JScrollPane(mainPanel, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Sets a 16-pixel step per arrow click or wheel notch.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		
		// This local shadows the field, so the panels placed here come from the tab selected in
		// the GUI right now.
		Tab tab = Gui.gui.getSelectedTab();
		
		final boolean addPhN = (tab instanceof AdditivePhNTab);
		final boolean isFFT = (tab instanceof FFTAnalyzerTab);
		final boolean isPhN = (tab instanceof PhNTab);
		final boolean isNate = (tab instanceof ANATETab) ||
								(tab instanceof FNATETab);
		final boolean isSpectrumMonitoring = (tab instanceof SpectrumMonitoringTab);

		// Each session starts with working LO copies equal to the stored values, so cancelled
		// edits do not reach loConfig.
		for (int i = 0; i < 2; i++) {
			tempConfig[i].setActive(loConfig[i].isAcitve());
			tempConfig[i].setFreqValue(loConfig[i].getFreqValue());
			tempConfig[i].setPowerValue(loConfig[i].getPowerValue());
		}
		
		// measurement type
		{
			JPanel p = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			p.setBorder(BorderFactory.createTitledBorder(null, 
					Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BORDER_CONFIG), 
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			// Adding a tab's component here removes it from its previous container, since a Swing
			// component has only one parent; the same holds for the reference, spur and locking
			// panels.
			p.add(tab.getMeasurementSelectionComboBox(), "pushx,  growx, wrap");
			mainPanel.add(p, "growx, pushx, wrap");
			
		}
		
		// reference source
		if (!addPhN)
			mainPanel.add(tab.getReferencePanel(), "growx, pushx, wrap");
		
		// The LO panel appears only for the additive phase-noise tab on devices that report the LO
		// option.
		if (ConnectionHandler.getCurrentDevice().hasOptionLO()) {
			if (addPhN) {
				JPanel p = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
				p.setBorder(BorderFactory.createTitledBorder(null, 
						Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BORDER_LO_CONFIG), 
						TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
				p.add(getLOConfigPanel());
				mainPanel.add(p, "growx, pushx, wrap");
			}
		}
		
		if (APVersionControl.debugVersion) {
			JPanel p = new JPanel(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			p.setBorder(BorderFactory.createTitledBorder(null, 
					Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BORDER_SPUR), 
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			p.add(tab.getSpurDetectionCheckBox(), "pushx,  growx, wrap");
			mainPanel.add(p, "growx, pushx, wrap");
			
			// The checkbox is seeded from the stored master spur-detection flag.
			tab.getSpurDetectionCheckBox().setSelected(ConfigManager.getConfig().spurDetectMaster);
		}
		
		// FFT config
		if (isPhN || isNate || isSpectrumMonitoring || isFFT || addPhN) {
			mainPanel.add(getFFTSizeConfigPanel(), "growx, pushx, wrap");
		}

		if (APVersionControl.debugVersion) {
			mainPanel.add(tab.getLockingPanel(), "growx, pushx, wrap");
		}
		
		// add buttons on bottom
		JPanel wrapper = new JPanel( new MigLayout("insets 0", "", "") );
		wrapper.add(scrollPane, "grow, push, wrap");
		wrapper.add(getButtonPanel(), "spanx, right");
		add(wrapper, "grow, push");
		
		// Packs once all panels exist, so the size fits the content, with the height capped by
		// refreshSize.
		refreshSize();

		setResizable(false);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setModal(true);
		setLocationRelativeTo(parent);
		// Seeding with the opposite value defeats the early return in refreshEnableStates, so the
		// first call always applies the state.
		enabledLastTime = !parent.enableGui;
		refreshEnableStates(parent.enableGui);
		
		// Polls the parent's enable flag every 500 ms; showSettingsDialog starts and stops it, and
		// ticks without a change do nothing.
		this.updateTimer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				refreshEnableStates(parent.enableGui);
				invalidate();
			}
		});
	}

	/**
	 * Packs the latest dialog and caps its height at 900 pixels; when capped, the width grows by
	 * 20 pixels to leave room for the vertical scroll bar the scroll pane then shows. Example: a
	 * packed 600x1100 dialog becomes 620x900.
	 */
	public static void refreshSize() {
		if (dialog != null) 
		{
			dialog.pack();
			if (dialog.getHeight() > 900) {
				dialog.setSize(dialog.getWidth() + 20, 900);
			}
		}
	}
	
	/**
	 * Applies the state only when it differs from the last applied one. Outside debug versions,
	 * every transition clears and disables the auto-bandwidth box regardless of the flag.
	 */
	private void refreshEnableStates(boolean enabled) {
		if (enabledLastTime == enabled) return;
		enabledLastTime = enabled;
		
		if (APVersionControl.debugVersion) {
			tab.getAutoBandwidthCheckBox().setEnabled(enabled);
		} else {
			tab.getAutoBandwidthCheckBox().setSelected(false);
			tab.getAutoBandwidthCheckBox().setEnabled(false);
		}
		tab.getAutoAttenuationCheckBox().setEnabled(enabled);
		
		tab.getAttenuationSlider().setEnabled(enabled);
		tab.getAttenuationLabels().setEnabled(enabled);
		tab.getBandwidthTextField().setEnabled(enabled);
		resetButton.setEnabled(enabled);
		applyButton.setEnabled(enabled);
		getSpurDetectorThresholdSlider().setEnabled(enabled);
	}

	/**
	 * Builds the sampling panel once: a header row, then one row per band with the band text, its
	 * FFT-size slider and its correlation-count label.
	 */
	public JPanel getFFTSizeConfigPanel() {
		if (fftSizeConfigPanel == null) {
			fftSizeConfigPanel = new JPanel();
			fftSizeConfigPanel.setBorder(BorderFactory.createTitledBorder(null, 
					Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BORDER_SAMPLING), 
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			fftSizeConfigPanel.setLayout(new MigLayout("insets 3", "", "top, align 50%"));
			
			fftSizeConfigPanel.add(new JLabel(""), "");
			fftSizeConfigPanel.add(new JLabel( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BANDWIDTH ) ), "growx, pushx");
			fftSizeConfigPanel.add(new JLabel( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_CORR ) ), "w 55!, wrap");
			
			for (int i = 0; i < RANGE_STRINGS.length; i++) {
				fftSizeConfigPanel.add(new JLabel(RANGE_STRINGS[i]), "");
				fftSizeConfigPanel.add(getFFTSizeSlider()[i], "growx, pushx");
				fftSizeConfigPanel.add(getCorrelationLabel()[i], "w 55!, wrap");
			}
		}
		
		return fftSizeConfigPanel;
	}
	
	/**
	 * Creates one slider per band on first use. Each slider offers factors 1, 2, 4 and 8 (k from 1
	 * to 4 gives 1 << (k - 1)), labelled with the resolution bandwidth of stage length - 1 - i at
	 * that factor times 512; for slider 0 that is stage 8.
	 */
	private APSlider[] getFFTSizeSlider() {
		if (fftSizeSlider == null) {
			fftSizeSlider = new APSlider[RANGE_STRINGS.length];
			
			final ChangeListener sizeChangeListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent event) {
					refreshCorrelationLabels();
				}
			};
			
			final APDevice device = ConnectionHandler.getCurrentDevice();
			
			for (int i = 0; i < fftSizeSlider.length; i++) {
				fftSizeSlider[i] = new APSlider();
				fftSizeSlider[i].setFont( fftSizeSlider[i].getFont().deriveFont( 9f ) );
				fftSizeSlider[i].clearPoints();
				for (int k = 1; k<=4; k++) {
					final int v = 1 << (k-1);
					fftSizeSlider[i].addNewPoint(v, 
							String.format("%s", 
							Helper.f2S(getRBWFromStage(device, fftSizeSlider.length - 1 - i, v*512)) ));
				}
				fftSizeSlider[i].setValueDouble(1);
				fftSizeSlider[i].setMajorTickSpacing(1);
			}
			
			for (int i = 0; i < fftSizeSlider.length; i++) {
				// Placeholder set before the listener is attached, so only the final assignment
				// below runs with the listener in place.
				fftSizeSlider[i].setValueDouble(4);
				fftSizeSlider[i].addChangeListener( sizeChangeListener );
				// Stored sizes are in samples, and integer division turns them into factors: 2048
				// / 512 = 4. Slider i reads index 8 - i.
				fftSizeSlider[i].setValueDouble( ConfigManager.overwriteFFTSize[8-i] / 512 );
			}
		}
		return fftSizeSlider;
	}

	/**
	 * RBW = fS / (2 * nFFT) * 2.0044. Example: fS = 1,000,000 S/s and nFFT = 512 give bins of 1e6
	 * / 1024 = 976.5625 Hz, times 2.0044 ≈ 1957.4 Hz. The log prints 2 * nFFT as the FFT length.
	 */
	private double getRBWFromStage(APDevice device, int s, int nFFT) {
		final double fS = device.getStageSamplingRate(s);
		final double rbw = (fS / (nFFT*2)) * BLACKMAN_HARRIS_WINDOW_FACTOR;
		Log.d("stage %d, nFFT: %d -> fS = %.0fS/s -> RBW = %s", 
				s, nFFT * 2, fS, Helper.f2S(rbw));
		return rbw;
	}

	/**
	 * Slider value truncated to an int: 1, 2, 4 or 8 for the defined points.
	 */
	protected int getFFTSizeFactor(int i) {
		return (int) getFFTSizeSlider()[i].getValueDouble();
	}
	
	/**
	 * FFT size in samples: factor 1 gives 512 and factor 8 gives 4096.
	 */
	protected int getFFTSize(int i) {
		return getFFTSizeFactor(i) * 512;
	}
	
	/**
	 * Created once, one label per band, right-aligned and showing "4" until
	 * refreshCorrelationLabels replaces the text.
	 */
	private JLabel[] getCorrelationLabel() {
		if (correlationLabel == null) {
			correlationLabel = new JLabel[RANGE_STRINGS.length];
			for (int i = 0; i < correlationLabel.length; i++) {
				correlationLabel[i] = new JLabel("4");
				correlationLabel[i].setHorizontalAlignment(JLabel.RIGHT);
			}
		}
		return correlationLabel;
	}
	
	/**
	 * Created once with points from 1x to 4x in half steps; setInitalValues and resetValues set
	 * values on this scale, and saveToConfiguration stores the value as config.spurThreshold.
	 */
	private APSlider getSpurDetectorThresholdSlider() {
		if (spurThreshSlider == null) {
			spurThreshSlider = new APSlider(0, 7);
			spurThreshSlider.clearPoints();
			spurThreshSlider.addNewPoint(1, "1x");
			spurThreshSlider.addNewPoint(1.5, "1.5x");
			spurThreshSlider.addNewPoint(2, "2x");
			spurThreshSlider.addNewPoint(2.5, "2.5x");
			spurThreshSlider.addNewPoint(3, "3x");
			spurThreshSlider.addNewPoint(3.5, "3.5x");
			spurThreshSlider.addNewPoint(4, "4x");
		}
		return spurThreshSlider;
	}
	
	/**
	 * Values below 1 get one decimal in Hz (0.5 gives "0.5"), values below 100 are rounded to
	 * whole Hz (42.6 gives "43"), and larger ones are given in kHz with one decimal (2500 gives
	 * "2.5", 500 gives "0.5").
	 */
	protected String getFreqStr(double f) {
		if (f < 1) {
			return String.format("%.1f%s", f, Lang.get(Lang.Str.UNIT_HZ));
		}
		if (f < 100) {
			return String.format("%.0f%s", f, Lang.get(Lang.Str.UNIT_HZ));
		}
		return String.format("%.1f%s", f/1e3, Lang.get(Lang.Str.UNIT_KHZ));
	}

	/**
	 * Recomputes the per-band maximum correlation counts for the current slider positions without
	 * committing the sizes.
	 */
	private void refreshCorrelationLabels() 
	{
		// workaround for FFT-size calc..
		final int[] original = Arrays.copyOf(ConfigManager.overwriteFFTSize, ConfigManager.overwriteFFTSize.length);
		// Index 8 - i assumes the array has exactly nine entries, one per band, matching the
		// sliders.
		for (int i = 0; i < ConfigManager.overwriteFFTSize.length; i++) { ConfigManager.overwriteFFTSize[8-i] = getFFTSize(i); }
		
		// Factors 1 to 8 in band order, lowest band first.
		final int [] fftSize = new int[] { getFFTSizeFactor(0), 
								getFFTSizeFactor(1), 
								getFFTSizeFactor(2), 
								getFFTSizeFactor(3),
								getFFTSizeFactor(4), 
								getFFTSizeFactor(5), 
								getFFTSizeFactor(6),
								getFFTSizeFactor(7), 
								getFFTSizeFactor(8), };
		
		// save to config, but do not apply
		ConfigManager.getConfig().getAdvMeasConfig().sampRes = fftSize;
		
		// The preview sizes sit in overwriteFFTSize only around this call and are restored from
		// the copy afterwards.
		final int[] maxCorr = getMaxCorr(fftSize, nCorr, nAvg);
		for (int i = 0; i < RANGE_STRINGS.length; i++) {
			// A label stays blank when the result has no entry for its band or the count is zero
			// or negative.
			getCorrelationLabel()[i].setText(maxCorr.length > i && maxCorr[i] > 0 ? String.format("%d", maxCorr[i]) : "");
		}
		
		// reset
		for (int i = 0; i < ConfigManager.overwriteFFTSize.length; i++) { ConfigManager.overwriteFFTSize[i] = original[i]; }
	}

	/**
	 * Builds the staging for the configured minimum offset and the given counts, then reverses its
	 * nCorr array so index 0 matches band 0: {a0, …, a8} becomes {a8, …, a0}.
	 */
	public static int[] getMaxCorr(int[] fftSizes, int nCorr, int nAvg) {
		final Staging staging = Measurement.getStaging(ConfigManager.getConfig().getOffsetMin(), nCorr, nAvg, false);
		final int[] temp = new int[staging.nCorr.length];
		for (int k = 0; k < temp.length; k++) {
			temp[k] = staging.nCorr[ temp.length-1-k ];
		}
		return temp;
	}

	/**
	 * Creates the buttons in Reset, Apply, Cancel order and routes them to actionPerformed by
	 * command string; the reset and apply fields are kept so refreshEnableStates can toggle them.
	 */
	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		resetButton = new GradientButton( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_RESET) );
		JButton cancelButton = new GradientButton( Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL) );
		applyButton = new GradientButton( Lang.get(Lang.Str.DIALOG_BUTTON_APPLY) );

		buttonPanel.add(resetButton);
		buttonPanel.add(applyButton);
		buttonPanel.add(cancelButton);

		resetButton.setActionCommand("reset");
		applyButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		
		resetButton.addActionListener(this);
		applyButton.addActionListener(this);
		resetButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		return buttonPanel;
	}

	/**
	 * Blocks periodic measurements and stops running ones, then shows the modal dialog; setVisible
	 * returns only after the dialog is hidden. On OK, the settings are saved and the LO working
	 * copies become the stored values.
	 */
	public int showSettingsDialog(Config config) {
		
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.stopAllMeasurements();
		
		updateTimer.start();
		
		setVisible(true);

		// The LO panel listeners already sent on/off and frequency changes to the device; this
		// step only makes them the stored configuration.
		if (selected == OK) {
			saveToConfiguration(config);
			for (int i = 0; i < 2; i++) {
				loConfig[i].setActive(tempConfig[i].isAcitve());
				loConfig[i].setFreqValue(tempConfig[i].getFreqValue());
				loConfig[i].setPowerValue(tempConfig[i].getPowerValue());
			}
		}
		
		ThreadManager.periodicMeasurementsBlocked = false;
		
		updateTimer.stop();
		
		return selected;
	}

	/**
	 * Calls ConfigManager.refreshConfig for the external reference, sends the external-reference
	 * sensitivities of boards A and B with two decimals, commits the slider FFT sizes (band i into
	 * index 8 - i), and stores the threshold, PLL bandwidth, attenuation and their auto flags.
	 */
	private void saveToConfiguration(Config config) {
		ConfigManager.refreshConfig(Config.GuiUpdate.EXT_REF);
		
		Log.d("saveToConfiguration");
		
		// External Reference Sensitivity
		
		// EXT_REF1_SENS
		ConnectionHandler.sendCommand(Board.NONE, 
				SCPI.CMD_EXT_REF1_SENS.addParameter(String.format("%.2f", config.getAdvMeasConfig().getExtSens(Board.A))) );
		
		// EXT_REF2_SENS
		ConnectionHandler.sendCommand(Board.NONE, 
				SCPI.CMD_EXT_REF2_SENS.addParameter(String.format("%.2f", config.getAdvMeasConfig().getExtSens(Board.B))) );
		
		final StringBuffer sb = new StringBuffer(); sb.append("new config:\n");
		
		// update sampling sizes
		for (int i = 0; i < RANGE_STRINGS.length; i++) { 
			final int fft = getFFTSize(i);
			ConfigManager.overwriteFFTSize[8-i] = fft; 
			// For band 0 at factor 2, the line reads "  8 -> <band text>: FFT_1024".
			sb.append(String.format("  %d -> %s: FFT_%d\n", (8-i), RANGE_STRINGS[i], ConfigManager.overwriteFFTSize[8-i]));
		}
		Log.d(sb.toString());
		
		// save values
		config.spurThreshold = getSpurDetectorThresholdSlider().getValueDouble();
		
		config.getAdvMeasConfig().bwPLL = getBandwidth();
		config.getAdvMeasConfig().autoPLL = tab.getAutoBandwidthCheckBox().isSelected();
		
		config.getAdvMeasConfig().att = tab.getAttenuationSlider().getValueDouble();
		config.getAdvMeasConfig().autoAtt = tab.getAutoAttenuationCheckBox().isSelected();
	}

	/**
	 * Parses the PLL bandwidth text; anything unparsable, such as an empty field or "abc", yields
	 * 1.0.
	 */
	private double getBandwidth() {
		final String str = tab.getBandwidthTextField().getText();
		try {
			return Double.parseDouble(str);
		} catch (Exception e) {
			return 1.0;
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		final String com = ev.getActionCommand();
		if (com.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
		} 
		else if (com.equalsIgnoreCase("cancel")) {
			selected = NONE;
			setVisible(false);
		} 
		else if(com.equalsIgnoreCase("reset")) {
			resetValues();
		} 
	}
	
	/**
	 * Defaults are threshold 1x, PLL bandwidth 1 (shown as "1.0"), auto bandwidth on, attenuation
	 * 0, high sensitivity and the internal standard reference. The FFT sliders and LO settings
	 * keep their values.
	 */
	private void resetValues() {
		setInitalValues(1.0, 1, true, 0,  true, ReferenceMode.INTERNAL_STANDARD);
	}

	/**
	 * Builds a new two-row panel, one row per LO: an on/off toggle, a frequency field bounded by
	 * the stored limits, and a power text fixed at build time. Changes are stored in tempConfig,
	 * sent to the device at once and mirrored into LOManager.
	 */
	protected JPanel getLOConfigPanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("", "[]15[]15[]", ""));
	
		JButton lo1ActiveButton = new GradientButton( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_LO_1_OFF) );
		// setLOButton replaces the initial text with the one matching tempConfig.
		setLOButton(lo1ActiveButton, 0);
		
		lo1ActiveButton.setHorizontalAlignment(JButton.LEFT);

		JButton lo2ActiveButton = new GradientButton();
		setLOButton(lo2ActiveButton, 1);
		lo2ActiveButton.setHorizontalAlignment(JButton.LEFT);
		
		final NumberButton2 lo1FreqButton = 
				new NumberButton2( loConfig[0].getFreqValue(), 
				loConfig[0].getFreqMin(), 
				loConfig[0].getFreqMax(), 
				ISample.eUnit.Hz, 
				false, false, true);

		final NumberButton2 lo2FreqButton = 
				new NumberButton2( loConfig[1].getFreqValue(), 
				loConfig[1].getFreqMin(), 
				loConfig[1].getFreqMax(), 
				ISample.eUnit.Hz, 
				false, false, true);	
		
		lo1FreqButton.setFocusable(false);
		lo2FreqButton.setFocusable(false);
		
		JLabel lo1PowerLabel = new JLabel( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_TEXT_POWER_LEVEL) +
				" ~ " + String.valueOf( loConfig[0].getPowerValue()) + ISample.eUnit.dBm.toEnumString() );
		JLabel lo2PowerLabel = new JLabel(Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_TEXT_POWER_LEVEL) + 
				" ~ " + String.valueOf( loConfig[1].getPowerValue()) + ISample.eUnit.dBm.toEnumString() );
		
		panel.add(lo1ActiveButton, "w " + String.format("%d!", 105));
		panel.add(lo1FreqButton, "growx, w " + String.format("%d!", 150));
		panel.add(lo1PowerLabel, "pushx, wrap");
		
		panel.add(lo2ActiveButton, "w " + String.format("%d!", 105));
		panel.add(lo2FreqButton, "growx, w " + String.format("%d!", 150));
		panel.add(lo2PowerLabel, "pushx, wrap");
	
		lo1ActiveButton.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// The new state is the inverse of the button's selected flag, which setLOButton
				// keeps equal to the working copy's active flag.
				final boolean isActive = ! lo1ActiveButton.isSelected();
				tempConfig[0].setActive( isActive );
				lo1ActiveButton.setSelected( isActive );
				setLOButton(lo1ActiveButton, 0);
				
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO1_ENABLE.addParameter( isActive ? "ON" : "OFF" ));
				
				LOManager.sourceLO1Enable = isActive;
			}
		});
		
		lo2ActiveButton.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent arg0) {
				final boolean isActive = ! lo2ActiveButton.isSelected();
				tempConfig[1].setActive( isActive );
				lo2ActiveButton.setSelected( isActive );
				setLOButton(lo2ActiveButton, 1);

				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO2_ENABLE.addParameter( isActive ? "ON" : "OFF" ));
				
				LOManager.sourceLO2Enable = isActive;
			}
		});
		
		lo1FreqButton.addValueListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Each value change is sent to the device immediately as an LO frequency command.
				tempConfig[0].setFreqValue( lo1FreqButton.getValue() );				

				ConnectionHandler.sendCommand(Board.NONE, 
						SCPI.CMD_LO1_FREQ.addParameter( String.valueOf( tempConfig[0].getFreqValue() ) ) );
				
				LOManager.sourceLO1Freq = lo1FreqButton.getValue();
			}
		});

		lo2FreqButton.addValueListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				tempConfig[1].setFreqValue( lo2FreqButton.getValue() );
				
				ConnectionHandler.sendCommand(Board.NONE, 
						SCPI.CMD_LO2_FREQ.addParameter( String.valueOf( tempConfig[1].getFreqValue() ) ) );

				LOManager.sourceLO2Freq = lo2FreqButton.getValue();
			}
		});
		
		return panel;
	}

	/**
	 * Sets the colour, selected flag and text of the button for LO index i (0 or 1) from the
	 * working copy's active flag.
	 */
	private void setLOButton(JButton button, int i) {
		if (tempConfig[i].isAcitve()) {
			button.setBackground( Const.ENABLE_COLOR );
			button.setSelected(true);
			switch (i) {
			case 0:	button.setText( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_LO_1_ON)); break;
			case 1: button.setText( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_LO_2_ON)); break;
			}
		} else {
			button.setBackground( Const.ENABLE_STOP_COLOR );
			button.setSelected(false);
			switch (i) {
			case 0:	button.setText( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_LO_1_OFF)); break;
			case 1: button.setText( Lang.get(Lang.Str.DIALOG_ADVMEASUREMENT_BUTTON_LO_2_OFF)); break;
			}
		}
	}
}
