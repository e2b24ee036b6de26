/*
 * Swing panel that shows the detected signal's frequency and power. It lets the user pick a
 * frequency search range or manual entry, and switch between CW, pulsed and downconversion
 * waveforms, each with its own pulse (PRF, duty cycle) or LO/IF rows. Components are built lazily
 * by their getters; the constructor triggers them, lays them out and hides rows through
 * refreshVisibility, which also rebuilds the waveform and range combo boxes when the offered
 * options change. Measured data arrive as a SignalInformation set by setSignalMessage and drawn by
 * updateSignalMessage. User edits flow through document filters and listeners into ConfigManager's
 * config, currentMessage and, for range and pulse changes, SCPI commands sent via
 * ConnectionHandler. The flags blockFrequencyUpdate, blockWaveformListener and blockRangeUpdate
 * mark changes made by the code itself, so listeners do not feed them back.
 */
package dorrito.apph.gui.signalfeedback;

import dorrito.apph.config.Config;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.DefaultComponents;
import dorrito.apph.gui.component.button.GradientToggleButton;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class SignalPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Waveform choices for the waveform combo box; the combo box displays desc through toString,
	 * and refreshWaveformCombobox decides which of the three are listed.
	 */
	public static enum Waveform
	{
		CW("CW"),
		PULSE("Pulsed"),
		DOWNCONVERSION("Downconversion");
		
		public String desc;
		
		private Waveform(String desc) {
			this.desc = desc;
		}
		
		public String toString()
		{
			return desc;
		}
	}
	
	/**
	 * Frequency search ranges for the range combo box. MANUAL and AUTO span the whole band; the
	 * others are sub-bands whose limits are stored widened by 1% on each side, so neighbouring
	 * bands overlap.
	 */
	public static enum FrequencyRange
	{
		MANUAL("Manual", 0, 44e9),
		AUTO("Auto", 0, 44e9),
		RANGE_0M_100M("<0.1 GHz", 0, 100e6),
		RANGE_100M_200M("0.1 - 0.2 GHz", 100e6, 200e6),
		RANGE_200M_500M("0.2 - 0.5 GHz", 200e6, 500e6),
		RANGE_500M_1G("0.5 - 1 GHz", 500e6, 1e9),
		RANGE_1G_2G("1 - 2 GHz", 1e9, 2e9),
		RANGE_2G_4G("2 - 4 GHz", 2e9, 4e9),
		RANGE_4G_6G("4 - 6 GHz", 4e9, 6e9),
		RANGE_6G_9G("6 - 9 GHz", 6e9, 9e9),
		RANGE_9G_12G("9 - 12 GHz", 9e9, 12e9),
		RANGE_12G_15G("12 - 15 GHz", 12e9, 15e9),
		RANGE_15G_20G("15 - 20 GHz", 15e9, 20e9),
		RANGE_20G_25G("20 - 25 GHz", 20e9, 25e9),
		RANGE_25G_30G("25 - 30 GHz", 25e9, 30e9),
		RANGE_30G_35G("30 - 35 GHz", 30e9, 35e9),
		RANGE_35G_45G(">35 GHz", 35e9, 45e9);
		
		
		
		
		public String desc;
		public double fMin;
		public double fMax;
		
		/**
		 * Lookup from display text to constant, filled in the static block below once all
		 * constants exist; an enum constructor cannot write this non-constant static field.
		 */
		private static Map<String, FrequencyRange> RangeByString;
		
		/**
		 * Widens the limits by 1%: for RANGE_1G_2G, fMin = 1e9 * 0.99 = 0.99e9 and fMax = 2e9 *
		 * 1.01 = 2.02e9, which overlaps RANGE_2G_4G, whose fMin is 1.98e9.
		 */
		private FrequencyRange(String desc, double fMin_Hz, double fMax_Hz)
		{
			this.desc = desc;
			this.fMin = (fMin_Hz * 0.99);
			this.fMax = (fMax_Hz * 1.01);
		}

		/**
		 * Looks up a constant by its display text, for example "1 - 2 GHz" gives RANGE_1G_2G; text
		 * that matches no desc, including an enum constant's name, gives null.
		 */
		public static FrequencyRange getFrequencyRangeByString(String pulseTrainSource) {
			return RangeByString.get(pulseTrainSource);
		}
		
		public String toString()
		{
			return desc;
		}

		static {
			RangeByString = new HashMap<String, FrequencyRange>();
			for (FrequencyRange kv : FrequencyRange.values()) {
				RangeByString.put(kv.desc, kv);
			}
		}

    	/**
    	 * Formats the widened limits in Hz with nine decimals in the default locale, for example
    	 * RANGE_0M_100M gives "0.000000000, 101000000.000000000".
    	 */
    	public String getFullPrecisionRanges()
    	{
    		return String.format("%.9f, %.9f", fMin, fMax);
    	}
	}
	
	
	/**
	 * Border colour for read-only fields; also applied to the frequency and pulse fields while
	 * automatic search is on.
	 */
	private static final Color BORDER_COLOR_DISABLED = DefaultComponents.getDefaultLabelBackground();
	
	private final String warningIconUrl = "resources/images/icons/warning.png";
	
	/**
	 * Last signal state drawn by updateSignalMessage. It is replaced by setSignalMessage and
	 * partly written back by the frequency, PRF and duty-cycle editors, and starts as the
	 * INVALID_WAITING_FOR_SIGNAL message.
	 */
	private SignalInformation currentMessage = SignalInformation.createMessage(SignalInformation.Message.INVALID_WAITING_FOR_SIGNAL);
	/**
	 * pulsedVisible adds PULSE to the waveform list, and the three show flags decide which
	 * FrequencyRange entries updateModeVisibility lists. downconversionEnabled is true while the
	 * DOWNCONVERSION waveform is active; it shows the LO/IF rows and raises the frequency limit.
	 */
	private boolean pulsedVisible = false;
	private boolean showAutoMode = true;
	private boolean showRangesMode = false;
	private boolean showManualMode = true;
	private boolean downconversionEnabled = false;
	
	private JLabel loTagLabel;
	private JLabel ifTagLabel;
	private JLabel loUnitLabel;
	private JLabel ifUnitLabel;
	private JTextField loFrequencyTextField;
	private JTextField ifFrequencyTextField;
	private JLabel noPulseLabel; 
	private JComboBox<Waveform> waveformCombobox;
	private JLabel warningLabel;
	private JLabel nowarningLabel;
	
	/**
	 * True while this class writes the frequency field itself, so the field's filter skips
	 * updateSignal and does not re-enter updateSignalMessage.
	 */
	private boolean blockFrequencyUpdate;
	/**
	 * Static, so shared by every SignalPanel. It is set while the waveform list is rebuilt or the
	 * item listener runs, so selection changes made by code do not re-run the listener's mode
	 * switching.
	 */
	private static boolean blockWaveformListener = false;
	/**
	 * Whether DOWNCONVERSION is offered in the waveform combo box; changed through
	 * setShowDownconversionOption.
	 */
	private boolean showDownconversionOption = false;
	
	
    /**
     * The three flags are stored before configureLookAndFeel, because that call creates the range
     * combo box, whose first updateModeVisibility reads them.
     */
    public SignalPanel(boolean showAutoMode, boolean showRangesMode, boolean showManualMode) 
    {
        // hidemode 3 makes hidden components take no space, so the pulse and LO/IF rows collapse
        // when refreshVisibility hides them.
        super(new MigLayout("insets 5, gap 0, hidemode 3"));
        
        this.showAutoMode = showAutoMode;
        this.showManualMode = showManualMode;
        this.showRangesMode = showRangesMode;
        
        setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SIGNALDETECT_TITLE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
        // Besides styling, this creates every component through its getter. Some getters have side
        // effects: the auto toggle turns automatic search on and writes that to the config, and
        // the signal label draws currentMessage for the first time.
        configureLookAndFeel();
        
        // Rows built here: the range selector, frequency and unit, then the warning icon or the
        // blank label that takes its place; the waveform selector or noPulseLabel, power and unit;
        // then the PRF, duty cycle, LO and IF rows, each made of a tag, a field and a unit.
        add(getRangeButton(), String.format("top, w %d!, h %d!, gapright 2", WIDTH_BUTTON, HEIGHT_FREQUENCY));
        add(getFrequencyTextField(), String.format("top, pushx, right, w 200!, aligny baseline", HEIGHT_FREQUENCY));
        add(getFrequencyUnitLabel(), String.format("top, w 50!, aligny baseline, gapleft 5", HEIGHT_FREQUENCY));
        add(getWarningLabel(), String.format("top, w 20!, aligny baseline, gapleft 5, wrap", HEIGHT_FREQUENCY));
        add(getNoWarningLabel(), String.format("top, w 20!, aligny baseline, gapleft 5, wrap", HEIGHT_FREQUENCY));
        // noPulseLabel and the waveform combo box have the same fixed size, and refreshVisibility
        // shows exactly one of them, so the power field keeps its column either way.
        add(getNoPulseLabel(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, HEIGHT_FREQUENCY) );
        add(getWaveformCombobox(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, HEIGHT_FREQUENCY));
        add(getPowerTextField(), String.format("top, right, w 200!, aligny baseline", HEIGHT_FREQUENCY));
        add(getPowerUnitLabel(), String.format("top, aligny baseline, gapleft 5, wrap", HEIGHT_FREQUENCY));
        
        add(getPulsePRFTagLabel(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, 30));
        add(getPulsePRFTextField(), String.format("top, right, w 200!, h %d!, aligny baseline", 30));
        add(getPulsePRFUnitLabel(), String.format("top, h %d!, aligny baseline, gapleft 5, wrap", 30 ));
        add(getPulseDCTagLabel(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, 30));
        add(getPulseDCTextField(), String.format("top, right, w 200!, h %d!, aligny baseline", 30));
        add(getPulseDCUnitLabel(), String.format("top, h %d!, aligny baseline, gapleft 5, wrap", 30 ));
        
        add(getLoTagLabel(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, 30));
        add(getLoFrequencyTextField(), String.format("top, right, w 200!, h %d!, aligny baseline", 30));
        add(getLoUnitLabel(), String.format("top, h %d!, aligny baseline, gapleft 5, wrap", 30 ));
        
        add(getIfTagLabel(), String.format("top, w %d!, h %d!", WIDTH_BUTTON, 30));
        add(getIfFrequencyTextField(), String.format("top, right, w 200!, h %d!, aligny baseline", 30));
        add(getIfUnitLabel(), String.format("top, h %d!, aligny baseline, gapleft 5, wrap", 30 ));
        
        // hide components 
        refreshVisibility();
        
        // setEnableDownconversion returns at once when the flag already matches, so the flag is
        // set true first to force the false call through. That writes false to
        // LOManager.enableDownconversionMode and runs refreshVisibility, hiding the LO/IF rows.
        downconversionEnabled = true;
        setEnableDownconversion(false);
    }    
    

    private JLabel getLoUnitLabel() {
    	if(loUnitLabel == null ) {
    		loUnitLabel = new JLabel("MHz");
    	}
		return loUnitLabel;
	}


	private JLabel getIfUnitLabel() {
    	if(ifUnitLabel == null ) {
    		ifUnitLabel = new JLabel("MHz");
    	}
		return ifUnitLabel;
	}


	/**
	 * Display-only LO field without a filter; updateDownconversionFrequencies overwrites the
	 * initial text with whole MHz values.
	 */
	private JTextField getLoFrequencyTextField() {
    	if(loFrequencyTextField == null ) {
    		loFrequencyTextField = new JTextField("12800");
    		loFrequencyTextField.setBorder(BorderFactory.createLineBorder(BORDER_COLOR_DISABLED));
    	}
		return loFrequencyTextField;
	}


	private JTextField getIfFrequencyTextField() {
    	if(ifFrequencyTextField == null ) {
    		ifFrequencyTextField = new JTextField("1200");
    		ifFrequencyTextField.setBorder(BorderFactory.createLineBorder(BORDER_COLOR_DISABLED));
    	}
		return ifFrequencyTextField;
	}


	private JLabel getLoTagLabel() {
    	if(loTagLabel == null ) {
    		loTagLabel = new JLabel("LO Frequency");
    	}
		return loTagLabel;
	}


	private JLabel getIfTagLabel() {
    	if(ifTagLabel == null ) {
    		ifTagLabel = new JLabel("IF Frequency");
    	}
		return ifTagLabel;
	}


	/**
	 * Empty label shown in place of the waveform combo box when no waveform choice is offered.
	 */
	private JLabel getNoPulseLabel() {
    	if(noPulseLabel == null ) {
    		noPulseLabel = new JLabel();
    		noPulseLabel.setVisible(false);
    	}
		return noPulseLabel;
	}
	
    
    /**
     * Lazily builds the waveform selector; its item listener switches the pulse and downconversion
     * modes when an entry is picked.
     */
    private JComboBox<Waveform> getWaveformCombobox() 
    {
    	if(waveformCombobox == null ) {
    		waveformCombobox = new JComboBox<Waveform>();
    		waveformCombobox.setMaximumRowCount(20);
    		waveformCombobox.setFocusable(false);
    		waveformCombobox.setFont(waveformCombobox.getFont().deriveFont(20f));
    		waveformCombobox.addItemListener(new ItemListener() {
				// Waveform applied by the last completed run of this listener; starts as CW, the
				// combo box's fallback selection.
				private Waveform previous = Waveform.CW;
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Skips changes made while the list is rebuilt or while this listener is
					// already running.
					if(blockWaveformListener)
						return;
					
					try
					{
						blockWaveformListener = true;
						// A selection change fires a DESELECTED and a SELECTED event, and both see
						// the new item through getSelectedItem; after the first one updates
						// previous, the second returns here. The toggle check lets a repeated
						// selection through when the pulsed button no longer matches it. The
						// return still runs the finally block.
						if(waveformCombobox.getSelectedItem() == previous && getPulsedToggleButton().isSelected() == (previous == Waveform.PULSE))
							return;
						Waveform waveform = (Waveform) waveformCombobox.getSelectedItem();
						boolean isPulsed = waveform == Waveform.PULSE ? true : false;
						// PULSE shows the pulse rows and enables pulse mode, which may send device
						// commands; any other choice hides the rows and disables pulse mode.
						setShowPulsedComponents(isPulsed);
						setEnablePulsed(isPulsed);
						
						boolean isDownconversion = waveform == Waveform.DOWNCONVERSION ? true : false;
						// DOWNCONVERSION turns that mode on; CW or PULSE turns it off, hiding the
						// LO/IF rows again.
						setEnableDownconversion(isDownconversion);
						
						previous = waveform;
					}
					finally
					{
						blockWaveformListener = false;
					}
				}
			});
    	}
		return waveformCombobox;
	}
    
    
    /**
     * Warning icon next to the frequency, hidden until a message with a tooltip header and
     * showWarning arrives. ImageIcon reads the icon from a file path relative to the working
     * directory, and updateSignalMessage replaces the tooltip.
     */
    public JLabel getWarningLabel() {
    	if(warningLabel ==  null ) {
    		warningLabel = new JLabel();
    		warningLabel.setVisible(false);
    		
			ImageIcon warningIcon = new ImageIcon(warningIconUrl);
			warningLabel.setIcon(warningIcon);
			warningLabel.setToolTipText("<html><p style='font-size:12pt;color:#FF0033;'>hi there</p><p> asdf</p></html>");
    	}
    	return warningLabel;
    }
    
    
    /**
     * Blank label that holds the warning icon's place; updateSignalMessage keeps exactly one of
     * the two visible.
     */
    public JLabel getNoWarningLabel() {
    	if(nowarningLabel ==  null ) {
    		nowarningLabel = new JLabel();
    		nowarningLabel.setVisible(true);
    	}
    	return nowarningLabel;
    }
    
    
    /**
     * Shows or hides the six pulse-row components directly, without the pulsedVisible check that
     * refreshVisibility applies.
     */
    public void setShowPulsedComponents(boolean show) {
		getPulseDCTagLabel().setVisible(show);
		getPulseDCTextField().setVisible(show);
		getPulseDCUnitLabel().setVisible(show);
		getPulsePRFTagLabel().setVisible(show);
		getPulsePRFTextField().setVisible(show);
		getPulsePRFUnitLabel().setVisible(show);
    }
    
    
    
    public void setShowMessageComponents(boolean show) {
    	getSignalInformationLabel().setVisible(show);
    	getEmptyLabel().setVisible(show);
    }
    
    
    /**
     * Stores the message without redrawing; call updateSignalMessage afterwards. Null becomes the
     * EMPTY message, so drawing never dereferences null.
     */
    public void setSignalMessage(SignalInformation message) {
    	if(message == null) {
    		currentMessage = SignalInformation.createMessage(SignalInformation.Message.EMPTY);
    	}
    	else {
    		this.currentMessage = message;
    	}
    }
    
    
    public SignalInformation getSignalInformation() {
    	return this.currentMessage;
    }
    
    
    /**
     * Draws currentMessage into the label, tooltips, frequency, power, pulse and LO/IF fields. The
     * earlier blockFrequencyUpdate value is restored instead of cleared, because this method is
     * also reached from the frequency field's own updateSignal.
     */
    public void updateSignalMessage() {
    	boolean previous = this.blockFrequencyUpdate;
    	this.blockFrequencyUpdate = true;
    	try {
	    	getSignalInformationLabel().setForeground(currentMessage.messageColor);
			getSignalInformationLabel().setText(currentMessage.message);
			
			// No tooltip header means no tooltips and no warning icon. Otherwise both tooltips get
			// the same HTML, and the icon appears only when showWarning is set, with the blank
			// label shown otherwise.
			if(currentMessage.tooltipHeader == null ) {
				getSignalInformationLabel().setToolTipText(null);
				getWarningLabel().setToolTipText(null);
				getWarningLabel().setVisible(false);
				getNoWarningLabel().setVisible(true);
			}
			else
			{
				getSignalInformationLabel().setToolTipText(getTooltipText());
				
				getWarningLabel().setVisible(currentMessage.showWarning);
				getWarningLabel().setToolTipText(getTooltipText());
				getNoWarningLabel().setVisible(currentMessage.showWarning ? false : true);
				
			}
			
			// The frequency field is overwritten only while a search range is active; in MANUAL it
			// keeps what the user typed.
			boolean isAutoFrequencyEnabled = isAutoFrequencyEnabled();
			if(isAutoFrequencyEnabled) {
				// NaN or negative clears the field. Otherwise Hz become MHz with six decimals
				// under Locale.ROOT, so the separator is the dot the field's filter expects; 2.4e9
				// Hz is written "2400.000000". The text still passes through the filter, so a
				// value it rejects, such as one below 0.5 MHz, leaves the previous text in place.
				if(Double.isNaN(currentMessage.signalFrequency) || currentMessage.signalFrequency < 0) {
					getFrequencyTextField().setText("");
				}
				else {
					getFrequencyTextField().setText(String.format(Locale.ROOT, "%.6f", currentMessage.signalFrequency / 1e6));
				}
			}
			
			// Power is shown only from -25 to +25 inclusive, with sign and two decimals, so 3.456
			// becomes "+3.46"; NaN or anything outside that window leaves the field blank.
			if(Double.isNaN(currentMessage.signalPower)) {
				getPowerTextField().setText("");
			}
			else {
				if(currentMessage.signalPower < -25) {
					getPowerTextField().setText("");
				}
				else if(currentMessage.signalPower > 25) {
					getPowerTextField().setText("");
				}
				else {
					getPowerTextField().setText(String.format("%+.2f", currentMessage.signalPower));
				}
			}
			
			// Measured pulse values replace the PRF and duty-cycle fields only in search mode; in
			// MANUAL they keep the user's entries.
			if(isAutoFrequencyEnabled) {
				forceUpdatePulsedMessage();
			}
			
			// LO and IF follow the frequency just written, but only while downconversion is
			// active.
			if (downconversionEnabled) {
				updateDownconversionFrequencies();
			}
    	}
    	finally
    	{
    		this.blockFrequencyUpdate = previous;
    	}
    }
    
    
    /**
     * Static, so shared by all panels. tryAcquire makes a concurrent or nested call skip the
     * update instead of waiting for the one in progress.
     */
    private static final Semaphore dcmUpdateSemaphore = new Semaphore(1);
    /**
     * Recomputes LO and IF from the frequency field through readSignalFrequency, which calls
     * LOManager.downconversionCalculateParameters while downconversion is on. It then shows
     * LOManager's results in whole MHz, so 12.8e9 Hz appears as "12800".
     */
    private void updateDownconversionFrequencies() {
    	if(dcmUpdateSemaphore.tryAcquire()) {
    		try {
    			// recalculates the LO / IF parameters
    			readSignalFrequency();
    			getLoFrequencyTextField().setText(String.format("%.0f", LOManager.downconversionFrequencyLO / 1e6));
    	    	getIfFrequencyTextField().setText(String.format("%.0f", LOManager.downconversionFrequencyMeasurement / 1e6));
    		}
    		finally
    		{
    			dcmUpdateSemaphore.release();
    		}
    	}
	}
    
    
    /**
     * Shows PRF in kHz with three decimals, and the duty cycle capped at 1.0 as a percentage with
     * two decimals: 2500 Hz and 0.25 give "2.500" and "25.00". A non-pulsed signal clears both
     * fields. Each setText fires the fields' document listeners, which write the values back into
     * the config; a cleared field keeps the stored config value because parsing falls back to it.
     */
    public void forceUpdatePulsedMessage() {
    	if(currentMessage.signalPulsed) {
			double dc = Math.min(1.0, currentMessage.signalPulseDC);
			getPulsePRFTextField().setText(String.format("%.3f", currentMessage.signalPulsePRF / 1000.0));
			getPulseDCTextField().setText(String.format("%.2f", dc * 100));
		}
		else {
			getPulsePRFTextField().setText("");
			getPulseDCTextField().setText("");
		}	
    }

    /**
     * Each of these setters stores a flag and re-runs refreshVisibility, which rebuilds the range
     * list only when the flags differ from those last applied.
     */
    public void setShowRange(boolean show) {
    	showRangesMode = show;
    	refreshVisibility();
    }
    
    public void setShowManual(boolean show) {
    	showManualMode = show;
    	refreshVisibility();
    }
    
    public void setShowAuto(boolean show) {
    	showAutoMode = show;
    	refreshVisibility();
    }
    
    /**
     * Hiding the pulse option first turns pulse mode off through setEnablePulsed, which updates
     * the config and, when connected, the device; showing it does not turn pulse mode on.
     */
    public void setShowPulsed(boolean show) {
    	pulsedVisible = show;
    	// if pulsed is hidden, disable pulsed mode
    	if(!pulsedVisible) {
    		setEnablePulsed(false);
    	}
    	refreshVisibility();
    }
    
    
    /**
     * Recomputes every mode-dependent visibility from the current flags. The waveform list is
     * rebuilt first so its entries match the options before they are shown; the range list is
     * refreshed last.
     */
    private void refreshVisibility() {
    	
    	boolean isPulsed = getPulsedToggleButton().isSelected();

    	boolean showPulsed = pulsedVisible;
    	boolean showDownconversion = downconversionEnabled;
    	boolean showDownconversionOption = this.showDownconversionOption;
    	// The waveform selector appears when at least one waveform besides CW is offered;
    	// otherwise noPulseLabel takes its place.
    	boolean showWaveform = showPulsed || showDownconversionOption;
    	refreshWaveformCombobox();

    	getPulsedToggleButton().setVisible(showPulsed);
    	getWaveformCombobox().setVisible(showWaveform);
    	getNoPulseLabel().setVisible(!showWaveform);
    	// Pulse rows need both the option shown and the pulsed toggle selected.
    	getPulsePRFTagLabel().setVisible(showPulsed && isPulsed);
    	getPulsePRFTextField().setVisible(showPulsed && isPulsed);
    	getPulsePRFUnitLabel().setVisible(showPulsed && isPulsed);
    	getPulseDCTagLabel().setVisible(showPulsed && isPulsed);
    	getPulseDCTextField().setVisible(showPulsed && isPulsed);
    	getPulseDCUnitLabel().setVisible(showPulsed && isPulsed);
    	
    	// LO/IF rows need both the option offered and downconversion active.
    	getLoTagLabel().setVisible(showDownconversionOption && showDownconversion);
    	getLoFrequencyTextField().setVisible(showDownconversionOption && showDownconversion);
    	getLoUnitLabel().setVisible(showDownconversionOption && showDownconversion);
    	getIfTagLabel().setVisible(showDownconversionOption && showDownconversion);
    	getIfFrequencyTextField().setVisible(showDownconversionOption && showDownconversion);
    	getIfUnitLabel().setVisible(showDownconversionOption && showDownconversion);
    	
    	updateModeVisibility();
    }
    
    
    /**
     * Rebuilds the waveform entries as CW, then PULSE if pulsedVisible, then DOWNCONVERSION if
     * that option is shown, but only when the present entries disagree with those flags.
     */
    private void refreshWaveformCombobox() {
    	// check current content waveform combobox
    	int waveformCount = getWaveformCombobox().getItemCount();
    	boolean isPulstedVisible = false;
    	boolean isDownconversionOptionVisible = false;
    	for(int i = 0; i < waveformCount; i++) {
    		Waveform waveform = getWaveformCombobox().getItemAt(i);
    		
    		if(waveform == Waveform.PULSE) {
    			isPulstedVisible = true;
    		}
    		if(waveform == Waveform.DOWNCONVERSION) {
    			isDownconversionOptionVisible = true;
    		}
    	}
    	
    	// only update if the available waveform options changed
    	boolean update = false;

    	if(this.showDownconversionOption != isDownconversionOptionVisible) {
    		update = true;
    	}
    	
    	if(pulsedVisible != isPulstedVisible) {
    		update = true;
    	}

		if (update) {
			try {
				// Blocked so removeAllItems, addItem and setSelectedItem do not run the item
				// listener's mode switching; turning pulse mode off when its entry disappears is
				// left to setShowPulsed.
				blockWaveformListener = true;
				// remember current selection
				Waveform selectedWaveform = (Waveform) getWaveformCombobox().getSelectedItem();
				// Keeps the old selection unless its entry is being removed or nothing was
				// selected, as on the first build when the list is empty; in those cases CW is
				// chosen. For example, [CW, PULSE] with PULSE selected and pulsedVisible now false
				// becomes [CW] with CW selected.
				if (selectedWaveform == Waveform.PULSE && !pulsedVisible) {
					selectedWaveform = Waveform.CW;
				}
				if (selectedWaveform == Waveform.DOWNCONVERSION && !this.showDownconversionOption) {
					selectedWaveform = Waveform.CW;
				}
				if (selectedWaveform == null) {
					selectedWaveform = Waveform.CW;
				}

				// update combobox content
				getWaveformCombobox().removeAllItems();
				getWaveformCombobox().addItem(Waveform.CW);
				if (pulsedVisible) {
					getWaveformCombobox().addItem(Waveform.PULSE);
				}
				if (this.showDownconversionOption) {
					getWaveformCombobox().addItem(Waveform.DOWNCONVERSION);
				}

				// set previous configuration
				getWaveformCombobox().setSelectedItem(selectedWaveform);
			} finally {
				blockWaveformListener = false;
			}
		}
    }
    
    
    /**
     * Flags last applied to the range list; updateModeVisibility compares against them and
     * rebuilds only on a change. All start false, so the first call rebuilds unless every input is
     * still false.
     */
    private boolean currentShowAuto = false;
    private boolean currentShowRange = false;
    private boolean currentShowManual = false;
    private boolean currentShowPulsed = false;
    /**
     * Rebuilds the range entries and restores a selection: AUTO only when auto is shown and pulse
     * mode is off, then every sub-band if ranges are shown, then MANUAL.
     */
    private void updateModeVisibility() 
    {    	
    	// check if there are some changes
    	boolean isPulsed = getPulsedToggleButton().isSelected();
    	if(currentShowAuto != showAutoMode || currentShowRange != showRangesMode || currentShowManual != showManualMode || currentShowPulsed != isPulsed) {
    		// collect current selected item
			DefaultComboBoxModel<FrequencyRange> model = (DefaultComboBoxModel<FrequencyRange>)getRangeButton().getModel();
    		FrequencyRange current = (FrequencyRange)model.getSelectedItem();
    		
    		List<FrequencyRange> selected = new ArrayList<FrequencyRange>();
    		if(showAutoMode && !isPulsed) {
    			selected.add(FrequencyRange.AUTO);
    		}
    		if(showRangesMode) {
    			selected.add(FrequencyRange.RANGE_0M_100M);
    			selected.add(FrequencyRange.RANGE_100M_200M);
    			selected.add(FrequencyRange.RANGE_200M_500M);
    			selected.add(FrequencyRange.RANGE_500M_1G);
    			selected.add(FrequencyRange.RANGE_1G_2G);
    			selected.add(FrequencyRange.RANGE_2G_4G);
    			selected.add(FrequencyRange.RANGE_4G_6G);
    			selected.add(FrequencyRange.RANGE_6G_9G);
    			selected.add(FrequencyRange.RANGE_9G_12G);
    			selected.add(FrequencyRange.RANGE_12G_15G);
    			selected.add(FrequencyRange.RANGE_15G_20G);
    			selected.add(FrequencyRange.RANGE_20G_25G);
    			selected.add(FrequencyRange.RANGE_25G_30G);
    			selected.add(FrequencyRange.RANGE_30G_35G);
    			selected.add(FrequencyRange.RANGE_35G_45G);
    		}
    		if(showManualMode) {
    			selected.add(FrequencyRange.MANUAL);
    		}
    		
    		// refresh content
    		blockRangeUpdate = true;
    		// The range listener is blocked while entries are removed and re-added, so these
    		// changes are neither saved to the config nor sent to the device.
    		model.removeAllElements();
			for(FrequencyRange mode : selected) {
				model.addElement(mode);
			}
			getRangeButton().setModel(model);
			// Cleared before the reselection below, so a selection change there can reach the
			// range listener, which saves it and may send it to the device.
			blockRangeUpdate = false;
			
			// update item content including prior selection
			if(selected.contains(current)) {
				model.setSelectedItem(current);
			}
			else {
				// The earlier choice is no longer listed: MANUAL is preferred, and AUTO is picked
				// only when the pulse option is visible. Otherwise the model keeps whatever
				// selection it ended with after the entries were added.
				if(showManualMode) {
					model.setSelectedItem(FrequencyRange.MANUAL);
				}
				else {
					if(showAutoMode) {
						if(pulsedVisible) {
							model.setSelectedItem(FrequencyRange.AUTO);
						}
					}
				}
			}
			
			// update current values
			currentShowAuto = showAutoMode;
	    	currentShowRange = showRangesMode;
	    	currentShowManual = showManualMode;
	    	currentShowPulsed = isPulsed;
	    }
	}
	
	
	/**
	 * Applies colours, fonts, alignment, margins and editability. Calling the getters here also
	 * creates each component, so this must run before the constructor adds them.
	 */
	private void configureLookAndFeel()
	{
		getFrequencyTextField().setForeground(Color.darkGray);
		getFrequencyUnitLabel().setForeground(Color.darkGray);
		getPowerTextField().setForeground(Color.darkGray);
		getPowerUnitLabel().setForeground(Color.darkGray);
		getAutoFrequencyToggleButton().setForeground(Color.darkGray);
		getPulsedToggleButton().setForeground(Color.darkGray);
		getPulsePRFTagLabel().setForeground(Color.darkGray);
		getPulsePRFUnitLabel().setForeground(Color.darkGray);
		getPulseDCTagLabel().setForeground(Color.darkGray);
		getPulseDCUnitLabel().setForeground(Color.darkGray);
		getLoTagLabel().setForeground(Color.darkGray);
		getLoFrequencyTextField().setForeground(Color.darkGray);
		getLoUnitLabel().setForeground(Color.darkGray);
		getIfTagLabel().setForeground(Color.darkGray);
		getIfFrequencyTextField().setForeground(Color.darkGray);
		getIfUnitLabel().setForeground(Color.darkGray);
		
		getFrequencyTextField().setFont(getFrequencyTextField().getFont().deriveFont(24f).deriveFont(Font.BOLD));
		getFrequencyUnitLabel().setFont(getFrequencyUnitLabel().getFont().deriveFont(24f));
		getPowerTextField().setFont(getPowerTextField().getFont().deriveFont(24f).deriveFont(Font.BOLD));
		getPowerUnitLabel().setFont(getPowerUnitLabel().getFont().deriveFont(24f));
		getAutoFrequencyToggleButton().setFont(getAutoFrequencyToggleButton().getFont().deriveFont(18f));
		getSignalInformationLabel().setFont(getSignalInformationLabel().getFont().deriveFont(24f).deriveFont(Font.BOLD));
		getPulsePRFTextField().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getPulseDCTextField().setFont(getPulseDCTextField().getFont().deriveFont(21f));
		getPulsedToggleButton().setFont(getPulsedToggleButton().getFont().deriveFont(18f).deriveFont(Font.PLAIN));
		getPulsePRFTagLabel().setFont(getPulsePRFTagLabel().getFont().deriveFont(21f));
		getPulsePRFUnitLabel().setFont(getPulsePRFUnitLabel().getFont().deriveFont(21f));
		getPulseDCTagLabel().setFont(getPulseDCTagLabel().getFont().deriveFont(21f));
		getPulseDCUnitLabel().setFont(getPulseDCUnitLabel().getFont().deriveFont(21f));
		getLoTagLabel().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getLoFrequencyTextField().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getLoUnitLabel().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getIfTagLabel().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getIfFrequencyTextField().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		getIfUnitLabel().setFont(getPulsePRFTextField().getFont().deriveFont(21f));
		
		getFrequencyTextField().setHorizontalAlignment(JTextField.RIGHT);
		getPowerTextField().setHorizontalAlignment(JTextField.RIGHT);
		getPulsePRFTextField().setHorizontalAlignment(JTextField.RIGHT);
		getPulseDCTextField().setHorizontalAlignment(JTextField.RIGHT);
		getSignalInformationLabel().setHorizontalAlignment(JLabel.LEFT);
		getLoTagLabel().setHorizontalAlignment(JTextField.RIGHT);
		getLoFrequencyTextField().setHorizontalAlignment(JTextField.RIGHT);
		getIfTagLabel().setHorizontalAlignment(JTextField.RIGHT);
		getIfFrequencyTextField().setHorizontalAlignment(JTextField.RIGHT);
		
		getFrequencyTextField().setMargin(new Insets(4, 4, 4, 4));
		getPowerTextField().setMargin(new Insets(4, 4, 4, 4));
		getPulsePRFTextField().setMargin(new Insets(4, 4, 4, 4));
		getPulseDCTextField().setMargin(new Insets(4, 4, 4, 4));
		getLoFrequencyTextField().setMargin(new Insets(4, 4, 4, 4));
		getIfFrequencyTextField().setMargin(new Insets(4, 4, 4, 4));
		
		// Power, LO and IF stay display-only. setEnableAutoFrequency later toggles the pulse
		// fields and the frequency field between editable and read-only.
		getPowerTextField().setEditable(false);
		getPulsePRFTextField().setEditable(false);
		getPulseDCTextField().setEditable(false);
		getLoFrequencyTextField().setEditable(false);
		getIfFrequencyTextField().setEditable(false);
		
		getAutoFrequencyToggleButton().setFocusable(false);
		getPulsedToggleButton().setFocusable(false);
	}
	
	
	/**
	 * Fixed MigLayout sizes in pixels: the height of the first rows and the width of the left
	 * column of selectors and tags.
	 */
	private static final int HEIGHT_FREQUENCY = 40;
	private static final int WIDTH_BUTTON = 160;
	
	private JToggleButton autoFrequencyToggleButton = null;
	
	/**
	 * Lazily builds the search on/off toggle. setEnableAutoFrequency runs after the field is
	 * assigned, so its own call to this getter returns the new button instead of building another.
	 */
	private JToggleButton getAutoFrequencyToggleButton() 
	{
		if (autoFrequencyToggleButton == null)
		{
			autoFrequencyToggleButton = new GradientToggleButton();
			setEnableAutoFrequency(true);
			
			autoFrequencyToggleButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean isSelected = autoFrequencyToggleButton.isSelected();
					setEnableAutoFrequency(isSelected);
				}
			});
		}

		return autoFrequencyToggleButton;
	}
	
	
	/**
	 * Switches between automatic search and manual frequency entry, keeping the toggle, range
	 * selector, field editability and config in step.
	 */
	public void setEnableAutoFrequency(boolean enableAuto)
	{
		getAutoFrequencyToggleButton().setSelected(enableAuto);
		getAutoFrequencyToggleButton().setBackground(enableAuto ? Const.ENABLE_COLOR : Const.ENABLE_STOP_COLOR);
		autoFrequencyToggleButton.setText(String.format("<html>%s<br />%s</html>", 
				Lang.get(Lang.Str.SIGNALDETECT_SEARCH),
				enableAuto ? Lang.get(Lang.Str.SIGNALDETECT_ON) : Lang.get(Lang.Str.SIGNALDETECT_OFF)));
		
		getRangeButton().setBackground(enableAuto ? Const.ENABLE_COLOR : Const.ENABLE_STOP_COLOR);
		
		// Turning search on while MANUAL is selected restores the range saved in the config;
		// turning it off selects MANUAL. Each setSelectedItem fires the range listener, which
		// calls back into this method for the new selection.
		if(enableAuto && getRangeButton().getSelectedItem() == FrequencyRange.MANUAL) {
			getRangeButton().setSelectedItem(ConfigManager.getConfig().getSigDetConfig().freqRg);
		}
		else if(!enableAuto & getRangeButton().getSelectedItem() != FrequencyRange.MANUAL) {
			getRangeButton().setSelectedItem(FrequencyRange.MANUAL);
		}
		
		// The frequency and pulse fields are editable only in manual mode; their borders switch
		// between the plain read-only line and the default text-field border to match.
		getFrequencyTextField().setEditable(!enableAuto);
		if(enableAuto) {
			getFrequencyTextField().setBorder(BorderFactory.createLineBorder(BORDER_COLOR_DISABLED));
			getPulseDCTextField().setBorder(BorderFactory.createLineBorder(BORDER_COLOR_DISABLED));
			getPulsePRFTextField().setBorder(BorderFactory.createLineBorder(BORDER_COLOR_DISABLED));
		}
		else {
			getFrequencyTextField().setBorder(DefaultComponents.getDefaultTextFieldBorder());
			getPulseDCTextField().setBorder(DefaultComponents.getDefaultTextFieldBorder());
			getPulsePRFTextField().setBorder(DefaultComponents.getDefaultTextFieldBorder());
		}
		getPulsePRFTextField().setEditable(!enableAuto);
		getPulseDCTextField().setEditable(!enableAuto);
		
		// update config
		ConfigManager.setAutoFreqStatus(enableAuto);
	}
	
	
    private JTextField powerTextField = null;
    
    /**
     * Display-only power readout, filled by updateSignalMessage.
     */
    private JTextField getPowerTextField() 
    {
		if (powerTextField == null)
		{
			powerTextField = new JTextField("-");
			Border textborder = BorderFactory.createLineBorder(BORDER_COLOR_DISABLED);
			powerTextField.setBorder(textborder);
			
			powerTextField.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					powerTextField.setBackground(powerTextField.isEnabled() ? Color.pink : Color.green);
				}
			});
		}

		return powerTextField;
	}
    
	private JTextField frequencyTextField = null;
	
	/**
	 * This method initializes "Frequency" field
	 * 
	 * @return javax.swing.JTextField	
	 */
	private JTextField getFrequencyTextField() 
	{
		if (frequencyTextField == null)
		{
			// The initial "-" is set before the filter is installed, so it skips validation;
			// readSignalFrequency reads it as 0.
			frequencyTextField = new JTextField("-");
			AbstractDocument doc = (AbstractDocument) frequencyTextField.getDocument();
			// Each edit is first applied to a copy of the whole text and let through only if that
			// copy validates; rejected edits are dropped silently. Accepted edits then push the
			// new frequency into currentMessage and the config.
			doc.setDocumentFilter(new DocumentFilter()
			{
				@Override
				public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.insert(offset, text);	    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
				        
					super.insertString(fb, offset, text, attrs);
					updateSignal();
				}
				
				@Override
				public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.replace(offset, offset + length, text);			    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
					
					super.replace(fb, offset, length, text, attrs);
					updateSignal();
				}

				// Text is in MHz. Empty text or "na" in any case passes; otherwise it needs up to
				// six integer digits and six decimals and a value from 0.5 MHz to the limit. The
				// limit is 42 GHz, or the connected device's maximum, or 1 THz while
				// downconversion is on. "2400.5" is 2.4005e9 Hz and passes; "0.4" is 4e5 Hz and
				// fails.
				public boolean containsOnlyNumbers(String text) {
					if("".equals(text)) {
						return true;
					}
					if(text.isEmpty() || text.equalsIgnoreCase("na")) {
						return true;
					}
					else {
						String regex = "\\d{0,6}(\\.\\d{0,6})?";
						
						Pattern p = Pattern.compile(regex);  
				        Matcher m = p.matcher(text);  

				        if(!m.matches()) {
				        	return false;
				        }
				        else {
			                double frequencyEntry = Double.parseDouble(text) * 1E6;
			                
			                double maxFrequency_Hz = 4.2e10; // 42 GHz
			                if(ConnectionHandler.isConnected()) {
			                	maxFrequency_Hz = ConnectionHandler.getMaxPNDutFrequency();
			                }
			                
			                if(downconversionEnabled) {
			                	maxFrequency_Hz = 1e12; // 1 THz
			                }
			                		                
			                if(frequencyEntry < 0.5e6 || frequencyEntry > maxFrequency_Hz  ) {
			                    return false;
			                }
			                
			                return true;
				        }
					}
				}

				// Runs after the edit is applied, so readSignalFrequency sees the new text, and is
				// skipped while the panel writes the field itself. The Hz value goes to
				// currentMessage and the config, then the panel redraws, which does not rewrite
				// the field in manual mode.
				private void updateSignal() {
					if(blockFrequencyUpdate) {
						return;
					}
					double desiredFrequency = readSignalFrequency();
					currentMessage.signalFrequency = desiredFrequency;
					ConfigManager.getConfig().frequency = desiredFrequency;
					updateSignalMessage();
				}
				
			});
		}

		return frequencyTextField;
	}
	
	
	private JLabel powerUnitLabel = null;
	
	/**
	 * This method initializes "Power Unit" field
	 * 
	 * @return javax.swing.JLabel	
	 */
	private JLabel getPowerUnitLabel() 
	{
		if(powerUnitLabel == null)
		{
			powerUnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_DBM));
		}
		return powerUnitLabel;
	}
	
	private JLabel frequencyUnitLabel = null;
	
	/**
	 * This method initializes "Frequency" Unit field
	 * 
	 * @return javax.swing.JLabel	
	 */
	private JLabel getFrequencyUnitLabel() 
	{
		 if(frequencyUnitLabel == null)
		 {
			 frequencyUnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_MHZ));
		 }
		 
		 return frequencyUnitLabel;
	}
	
    private JComboBox<FrequencyRange> rangeButton;
    private boolean blockRangeUpdate = false;
	
	/**
	 * Lazily builds the range selector with every FrequencyRange and AUTO selected;
	 * updateModeVisibility then trims the list to the modes shown.
	 */
	private JComboBox<FrequencyRange> getRangeButton() 
	{
		if (rangeButton == null)
		{
			rangeButton = new JComboBox<FrequencyRange>(FrequencyRange.values());
			rangeButton.setSelectedItem(FrequencyRange.AUTO);
			rangeButton.setMaximumRowCount(20);
			rangeButton.setFocusable(false);
			rangeButton.setFont(rangeButton.getFont().deriveFont(20f));
			rangeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					// Ignored while updateModeVisibility rebuilds the entries.
					if(blockRangeUpdate) {
						return;
					}
					
					FrequencyRange range = (FrequencyRange)getRangeButton().getSelectedItem();
					// Each choice is saved as the config's range, which setEnableAutoFrequency
					// restores when search is turned back on.
					ConfigManager.getConfig().getSigDetConfig().freqRg = range;
					
					if(range == FrequencyRange.MANUAL) 
					{
						setEnableAutoFrequency(false);

					}
					else
					{
						// The frequency field becomes read-only in the next call, so keyboard
						// focus is taken off it first.
						if (SignalPanel.this.getFrequencyTextField().hasFocus())
						{
							KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
							manager.clearGlobalFocusOwner();
						}
						setEnableAutoFrequency(true);
						
						// Sends the widened limits in Hz as "fMin,fMax", with each number in
						// Double.toString form such as 9.9E8 for 0.99e9. AUTO sends its full-band
						// limits the same way.
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ_RANGE.addParameter(String.format("%s,%s", range.fMin, range.fMax)));
					}
				}
			});
			
			updateModeVisibility();
		}

		return rangeButton;
	}
	
	private JToggleButton pulsedToggleButton;
	
	/**
	 * Lazily builds the pulse toggle. setEnablePulsed(false) runs after the field is assigned, so
	 * its calls to this getter and to refreshVisibility find the button. If the config had pulse
	 * mode on, that call also writes false to the config, and to the device when connected.
	 */
	private JToggleButton getPulsedToggleButton() 
	{
		
		if (pulsedToggleButton == null)
		{
			pulsedToggleButton = new GradientToggleButton(String.format("<html>%s</html>", Lang.get(Lang.Str.SIGNALDETECT_PULSED)));
			
			setEnablePulsed(false);
			
			pulsedToggleButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean isSelected = pulsedToggleButton.isSelected();
					setEnablePulsed(isSelected);
				}
			});
		}
		return pulsedToggleButton;
	}
	

	/**
	 * Turns pulse mode on or off: the UI is updated first, then the config and the device only
	 * when the config value actually changes.
	 */
	private void setEnablePulsed(boolean enablePulsed)
	{
		// if pulsed: disable low-noise option
		if(enablePulsed) {
			// When board A uses the low-noise internal reference, the dialog is shown, the
			// reference mode is then set to NORM and the GUI's config buttons are refreshed.
			if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE) {
				JOptionPane.showConfirmDialog(Gui.gui, "Low noise internal references are currently activated. Deactivating to enable pulse mode."
						, "Deactivate low noise option"
						, JOptionPane.YES_NO_OPTION);
				
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REF_MODE.addParameter("NORM") );
				ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
			}
		}
		
		getPulsedToggleButton().setSelected(enablePulsed);
		getPulsedToggleButton().setBackground(enablePulsed ? Const.ENABLE_COLOR : Const.ENABLE_STOP_COLOR);
		getPulsedToggleButton().setText(String.format("<html>%s<br />%s</html>", Lang.get(Lang.Str.SIGNALDETECT_PULSED),
				enablePulsed ? Lang.get(Lang.Str.SIGNALDETECT_ON) : Lang.get(Lang.Str.SIGNALDETECT_OFF)));
		
		// The pulsed state is also an input of the range list, so this refresh drops AUTO from it
		// while pulse mode is on.
		refreshVisibility();
		
		// Returning when the config already holds this value avoids resending the same commands,
		// for example on the first setEnablePulsed(false) when the config is already off.
		if(ConfigManager.getConfig().getSigDetConfig().plsEn == enablePulsed) {
			return;
		}
		
		ConfigManager.getConfig().getSigDetConfig().plsEn = enablePulsed;
		
		// check if connected and save to device
		if(ConnectionHandler.isConnected()) {
			// The command depends on the measurement type: PN and APN use the PN pulse command,
			// AN_ATE the AN one, and turning pulse off in PN also sets the ATE mode to INTN. Other
			// types change only the config.
			if(ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter(enablePulsed ? "ON" : "OFF"));
				
				if(!enablePulsed) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("INTN"));
				}
			}
			else if(ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.AN_ATE_MEASUREMENT) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_AN_PULSE_ENABLE.addParameter(enablePulsed ? "ON" : "OFF"));
			}
			else if(ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.APN_MEASUREMENT) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter(enablePulsed ? "ON" : "OFF"));
			}
		}
	}
	
	
	private JTextField pulseRateTextField = null;
    
    /**
     * Lazily builds the pulse repetition rate field, whose text is in kHz.
     */
    private JTextField getPulsePRFTextField() 
    {
		if (pulseRateTextField == null)
		{
			pulseRateTextField = new JTextField("");
			AbstractDocument doc = (AbstractDocument) pulseRateTextField.getDocument();
			doc.setDocumentFilter(new DocumentFilter()
			{
				@Override
				public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.insert(offset, text);	    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
					        
					super.insertString(fb, offset, text, attrs);
				}
				
				@Override
				public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.replace(offset, offset + length, text);
				    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
					
					super.replace(fb, offset, length, text, attrs);
				}

				// Accepts up to eight integer digits and six decimals; the empty string also
				// matches, so the field can be cleared.
				public boolean containsOnlyNumbers(String text) {
					String regex = "\\d{0,8}(\\.\\d{0,6})?";
					
					Pattern p = Pattern.compile(regex);  
			        Matcher m = p.matcher(text);
			        
			        if(!m.matches()) {
			        	return false;
			        }
			        else {
			        	return true;
			        }
				}
			});
			pulseRateTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { update(); }
				@Override public void removeUpdate(DocumentEvent e) { update(); }
				@Override public void changedUpdate(DocumentEvent e) { update(); }
				
				// Runs on every document change, including both the remove and the insert of a
				// setText. The text is parsed as kHz, with the stored rate in kHz as fallback, so
				// an empty or unparsable field leaves the config unchanged; "2.5" stores 2500 Hz
				// in the config and in currentMessage.
				private void update() {
					Config config = ConfigManager.getConfig();
					double FREQ_KHZ = Helper.parseDouble(getPulsePRFTextField().getText(), 
							config.getSigDetConfig().plsRt / 1e3); // retrieve default always in KHz
					config.getSigDetConfig().plsRt = FREQ_KHZ * 1e3;
					
					currentMessage.signalPulsePRF = config.getSigDetConfig().plsRt;
				}
			});
		}

		return pulseRateTextField;
	}
    
    
	private JTextField pulseDutyCycleTextField = null;
	
	private JTextField getPulseDCTextField() 
	{
		if (pulseDutyCycleTextField == null)
		{
			pulseDutyCycleTextField = new JTextField("");
			AbstractDocument doc = (AbstractDocument) pulseDutyCycleTextField.getDocument();
			doc.setDocumentFilter(new DocumentFilter()
			{
				@Override
				public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.insert(offset, text);	    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
					        
					super.insertString(fb, offset, text, attrs);
				}
				
				@Override
				public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException 
				{
					StringBuilder sb = new StringBuilder();
				    sb.append(fb.getDocument().getText(0, fb.getDocument().getLength()));
				    sb.replace(offset, offset + length, text);
				    
				    if(!containsOnlyNumbers(sb.toString())) {
				        return;
				    }
					
					super.replace(fb, offset, length, text, attrs);
				}

				// Duty cycle in percent: at most two integer digits and nine decimals, so 0 up to
				// 99.999999999 can be typed; the empty string also matches.
				public boolean containsOnlyNumbers(String text) {
					String regex = "\\d{0,2}(\\.\\d{0,9})?";
					
					Pattern p = Pattern.compile(regex);  
			        Matcher m = p.matcher(text);
			        
			        if(!m.matches()) {
			        	return false;
			        }
			        else {
			        	return true;
			        }
				}
			});
			pulseDutyCycleTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { update(); }
				@Override public void removeUpdate(DocumentEvent e) { update(); }
				@Override public void changedUpdate(DocumentEvent e) { update(); }
				
				// Parses the percentage, with the stored fraction times 100 as fallback, and
				// stores it as a fraction: "25" becomes 0.25 in the config and in currentMessage.
				private void update() {
					Config config = ConfigManager.getConfig();
					double percentage = Helper.parseDouble(getPulseDCTextField().getText(), 
							config.getSigDetConfig().dc * 100); // retrieve default always in percentage
					config.getSigDetConfig().dc = (percentage / 100);
					currentMessage.signalPulseDC = config.getSigDetConfig().dc;
				}
			});
		}

		return pulseDutyCycleTextField;
	}
	
	
	private JLabel pulsePRFTagLabel = null;
    
    private JLabel getPulsePRFTagLabel() 
    {
		if (pulsePRFTagLabel == null)
		{
			pulsePRFTagLabel = new JLabel(Lang.get(Lang.Str.SIGNALDETECT_PRF));
			pulsePRFTagLabel.setHorizontalAlignment(JLabel.RIGHT);
		}
		return pulsePRFTagLabel;
	}
    
    private JLabel pulsePRFUnitLabel = null;
    
    private JLabel getPulsePRFUnitLabel() 
    {
		if (pulsePRFUnitLabel == null)
		{
			pulsePRFUnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_KHZ));
		}
		return pulsePRFUnitLabel;
	}
    
    private JLabel pulseDCTagLabel = null;
    
    private JLabel getPulseDCTagLabel() 
    {
		if (pulseDCTagLabel == null)
		{
			pulseDCTagLabel = new JLabel(String.format("%s", "Duty Cycle"));
			pulseDCTagLabel.setHorizontalAlignment(JLabel.RIGHT);
		}
		return pulseDCTagLabel;
	}
    
    private JLabel pulseDCUnitLabel = null;
    
    private JLabel getPulseDCUnitLabel() 
    {
		if (pulseDCUnitLabel == null)
		{
			pulseDCUnitLabel = new JLabel( "%");
		}
		return pulseDCUnitLabel;
	}
    
    /**
     * Label shown and hidden together with the signal information label by
     * setShowMessageComponents.
     */
    private JLabel emptyLabel;
    private JLabel getEmptyLabel() {
    	if(emptyLabel == null) {
    		emptyLabel = new JLabel();
    	}
    	return emptyLabel;
    }
    
    private JLabel sigInfLabel = null;
    
    /**
     * Lazily builds the message label, whose tooltip appears 15 pixels below the pointer. Its
     * first creation also configures tooltips and draws currentMessage, which is why sigInfLabel
     * is assigned before configureToolTip.
     */
    private JLabel getSignalInformationLabel() 
    {
		if (sigInfLabel == null)
		{
			sigInfLabel = new JLabel() {
				private static final long serialVersionUID = 1L;

				public Point getToolTipLocation(MouseEvent event) {
		            Point point = event.getPoint();
		            point.y += 15;
		            return point;
		        }
		    };
		    
		    configureToolTip();
		}

		return sigInfLabel;
	}
    
    
    /**
     * UIManager defaults and the shared ToolTipManager are global, so every tooltip in the
     * application takes this grey bordered style and appears without delay.
     */
    private void configureToolTip() 
	{
		Border border = BorderFactory.createCompoundBorder(
		  BorderFactory.createLineBorder(Color.gray),
		  BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		UIManager.put("ToolTip.background", new ColorUIResource(new Color(0.95f, 0.95f, 0.95f)));
		UIManager.put("ToolTip.font", new FontUIResource(new Font("Arial", Font.PLAIN, 12)));
		UIManager.put("ToolTip.border", new BorderUIResource( border ) );
		ToolTipManager.sharedInstance().setInitialDelay(0);
		
		updateSignalMessage();
	}
	
	
	/**
	 * Builds HTML with the header in its colour. When there is a body, the header div is closed
	 * and a second div opens in the body colour; the final closing div ends whichever is open.
	 * With a body the result holds two coloured divs, without one a single header div.
	 */
	private String getTooltipText()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<html>");
		
		buffer.append("<div style='color:" + Helper.toHexString(currentMessage.tooltipHeaderColor) + ";'>");
		
		buffer.append(currentMessage.tooltipHeader);
		if(currentMessage.tooltipBody != null)
		{
			buffer.append("</div>");
			buffer.append("<div style='color:" + Helper.toHexString(currentMessage.tooltipBodyColor) + ";'>");
			buffer.append(currentMessage.tooltipBody);
		}
			
		
		buffer.append("</div>");
		buffer.append("</html>");
		
		return buffer.toString();
	}
	

	/*
	 * Methods to provide simplified access
	 */
	
	/**
	 * @return true if Manual is not selected
	 */
	public boolean isAutoFrequencyEnabled() {
		// True for AUTO and every sub-band, false only for MANUAL; no selection at all also counts
		// as enabled.
		DefaultComboBoxModel<?> model = (DefaultComboBoxModel<?>)getRangeButton().getModel();
		FrequencyRange selectedItem = (FrequencyRange) model.getSelectedItem();
		return selectedItem != FrequencyRange.MANUAL;
	}
	
	
	/**
	 * Returns the field's MHz value in Hz, so "2400" gives 2.4e9 and the initial "-" gives 0.
	 * While downconversion is on, it also recomputes LOManager's parameters, which
	 * updateDownconversionFrequencies relies on.
	 */
	public double readSignalFrequency() 
	{
		if("-".equals(getFrequencyTextField().getText())) {
			return 0;
		}
		
		// The field is in MHz. If it cannot be parsed, the fallback is
		// currentMessage.signalFrequency converted to MHz before the result is multiplied by 1e6.
		double freqHz = Helper.parseDouble(getFrequencyTextField().getText(), currentMessage.signalFrequency / 1E6) * 1E6;
		
		// update calculated parameters if in downconversion mode
		if (downconversionEnabled) {
			LOManager.downconversionCalculateParameters(freqHz);
		}
		
		return freqHz;
	}
	
	
	/**
	 * Applies the measured pulse state to the toggle only when the pulse option is shown;
	 * setEnablePulsed then refreshes visibility and may send commands.
	 */
	public void updatePulseConfiguration() {
		// update gui storage setPulsed triggers refresh Visibility
		if(pulsedVisible) {
			setEnablePulsed(currentMessage.signalPulsed);
		}
	}

	
	public FrequencyRange getFrequencyRange()
	{
		return (FrequencyRange) getRangeButton().getSelectedItem();
	}

	/**
	 * Selecting the range also fires the range listener, which saves it and may send it to the
	 * device; the explicit calls then make search mode match the range and rebuild the list only
	 * if the show flags changed.
	 */
	public void setFrequencyRange(FrequencyRange range) {
		getRangeButton().setSelectedItem(range);
		setEnableAutoFrequency(range == FrequencyRange.MANUAL ? false : true);
		updateModeVisibility();
	}


	/**
	 * Acts only on a change: stores the flag, mirrors it into LOManager's static
	 * enableDownconversionMode, and refreshes the rows.
	 */
	private void setEnableDownconversion(boolean enable) {
		if(enable == downconversionEnabled) {
			return;
		}
		
		downconversionEnabled = enable;
		LOManager.enableDownconversionMode = enable;
		refreshVisibility();
	}


	/**
	 * Before the option is hidden while shown, CW is selected with the listener unblocked, so
	 * downconversion is switched off; refreshVisibility then removes the DOWNCONVERSION entry with
	 * the listener blocked.
	 */
	public void setShowDownconversionOption(
			boolean show) {
		
		if(!show && this.showDownconversionOption) {
			getWaveformCombobox().setSelectedItem(Waveform.CW);
		}
		
		this.showDownconversionOption = show;
		refreshVisibility();
	}
}
