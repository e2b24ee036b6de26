/*
 * Abstract Swing panel that the measurement tabs build on. It lays out a signal panel, a setup
 * panel with offset slider, configuration buttons and start button, the plot configuration and six
 * plot sub-tabs, and creates most widgets lazily in their getters. Data flows both ways through
 * the global Config: refreshConfig copies widget values into it and refreshGui copies config and
 * device state back into widgets, both switching on a GuiUpdate kind and both skipped while the
 * static refreshing flag, shared by every tab instance, is set. Tab-specific config sections and
 * device commands are picked by instanceof checks on the concrete subclass. The start button keeps
 * its state in its label text, is reconciled by a 3 s timer and debounced by the static
 * toggleFlag, while printMessage keeps a status log trimmed to 40 lines and mirrors its last line
 * to ConfigManager.
 */
package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.Config.SupConfig;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.RangeSliderModule;
import dorrito.apph.gui.component.RangeSliderModule.RangeSliderListener;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.dialog.AdvancedMeasurementDialog;
import dorrito.apph.gui.dialog.ConnectivitySchematicDialog;
import dorrito.apph.gui.dialog.CorrelationDialog;
import dorrito.apph.gui.dialog.VoltagesDialog;
import dorrito.apph.gui.signalfeedback.SignalInformation;
import dorrito.apph.gui.signalfeedback.SignalInformation.Message;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.gui.tabs.TimeStabilityTab;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.config.Reference;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * <b>Die Klasse beschreibt einen beliebigen Tab im Reiter der Software.</b><br>
 * Ein Tab ist ein Panel, das eine eigene Funktionalität besitzt. Alle Tabs werden in einem JTabbedPane angezeigt,
 * worüber die Tabs angesteuert werden.<br><br>
 */
public abstract class Tab extends JPanel implements ActionListener{

    private static final long serialVersionUID = 1588777583459854043L;

  /**
   * Breite der linken Seiteninformationen (Frequenz, Leistung, Signalnachricht) des Tabs
   */
  public static final int SIGNAL_PANEL_WIDTH = 460;

  /**
   * Breite der mittleren Seiteninformationen (Mess-Button, Mess-Selektion) des Tabs
   */
  public static final int MEAS_PANEL_WIDTH = 500;

  /**
   * Owning main window; refreshEnableState reads its enableGui flag and the dialogs use it as
   * parent. It is assigned after the plot panel is created, so PlotPanel's constructor sees this
   * tab while p is still null.
   */
  protected Gui p;
  /**
   * Measurement type handed in by the subclass; it is only returned by getMeasurementType, while
   * the per-type config branches below test the concrete class with instanceof instead.
   */
  private final MeasurementType type;
  
  
  /**
   * Order matters: the plot panel must exist before initComponents, because the no-argument
   * getPlotPanel() only returns the field, and initComponents, getPlotTabbedPane and
   * refreshButtonText dereference it.
   */
  public Tab(Gui p,File importFile, MeasurementType type) {	  
	  // Bestimme Messtyp (Phasenrauschen, additive Messung..)
	  this.type = type;
	  // initialisiere Plotpanel
	  getPlotPanel(importFile);
	  this.p = p;
	  initComponents();
	  setFocusable(true);
  }  

  /**
   * Logarithmic offset-frequency range slider, created and filled with points by getOffsetSlider;
   * refreshOffsetRange writes its two thumbs to the per-type offFreqMin/offFreqMax.
   */
  private APRangeSlider offsetSlider; 

  /**
   * Übernimmt die Werte der Gui Elemente in die Konfiguration.<br><br>
   * refreshConfig ruft über den Parameter "update" spezielle Funktionen auf, die die entsprechenden Konfigurationswerte setzen.<br>
   *
   * @param newConfig zu schreibende Config
   * @param update Update-Art
   */
  public void refreshConfig(Config newConfig, GuiUpdate update) {
    // GUI-to-config direction. While any tab is inside refreshGui the static flag is set, so
    // widget changes caused by that refresh are not written back into the config, where they would
    // overwrite the values being shown.
    if (refreshing)
      return;

    switch (update) {
      // ALL takes everything: the two checkbox flags go straight to ConfigManager.getConfig()
      // rather than newConfig, the reference measurement is read from the combo box, frequency and
      // search range come from the signal panel, and the offset slider goes through
      // refreshOffsetRange, which may also send offset commands.
      case ALL:
        ConfigManager.getConfig().setAutoImportStatus(getAutoImportCheckBox().isSelected());
        ConfigManager.getConfig().setContMeas(getContinuousMeasurementCheckBox().isSelected());
        setCurrentReferenceMeasurement(getRefMeasurement());
        // The old frequency passed in is ignored; the result is whatever
        // signalPanel.readSignalFrequency returns.
        newConfig.frequency = getFrequencyFromTextField(newConfig.frequency);
        newConfig.getSigDetConfig().freqRg = signalPanel.getFrequencyRange();
        refreshOffsetRange(); // trigger offset slider refresh
        // Caches the connection's current device in ConfigManager so the config side refers to the
        // same device the GUI shows.
        ConfigManager.currentDevice = ConnectionHandler.getCurrentDevice();
        break;

      case AUTOFREQ:
        newConfig.setAutoFreq(signalPanel.isAutoFrequencyEnabled());
        break;

      case FREQUENCY:
        newConfig.frequency = getFrequencyFromTextField(newConfig.frequency);
        break;

      // EXT_REF copies both text fields into the external sensitivities unconditionally, whereas
      // REF_SENSITIVITY below writes only boards that are currently in external reference mode.
      case EXT_REF:
		  newConfig.getAdvMeasConfig().setExtSens(Board.A,Helper.str2Double(getSensitivityATextField().getText(), 1));
		  newConfig.getAdvMeasConfig().setExtSens(Board.B,Helper.str2Double(getSensitivityBTextField().getText(), 1));
		  break;

      case MEAS_SELECTION:
        setCurrentReferenceMeasurement(getRefMeasurement());
        break;

      case OFFSET_RANGE:
        refreshOffsetRange();
        break;

      // Boards on an internal reference keep their configured sensitivity. Example: board A
      // external, board B internal gives only the setSens call for Board.A.
      case REF_SENSITIVITY:
    	  if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			  newConfig.getAdvMeasConfig().setSens(Board.A,Helper.str2Double(getSensitivityATextField().getText(), 1));
    	    }
    	    if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal()) {
    	    	newConfig.getAdvMeasConfig().setSens(Board.B,Helper.str2Double(getSensitivityBTextField().getText(), 1));
    	    }
    	  break;

      default:
        break;
    }
  }

  /**
   * Static, so one flag guards all Tab instances at once. It is set for the duration of refreshGui
   * and checked by refreshConfig, refreshGui, refreshOffsetRange and the reference combo box
   * listener, breaking the loop between programmatic widget updates and config writes.
   */
  private static boolean refreshing = false;

  /**
   * Aktualisiert das Tab auf den aktuellen Wert des gleichnamigen Konfigurationsparameters.<br>
   * Diese Funktion darf nur vom Swing EventDispatchThread aufgerufen werden!<br><br>
   * refreshGui ruft über den Parameter "update" spezielle Funktionen auf, die eine entsprechende Gui-Aktualisierung durchführen.<br>
   *
   * @param config zu lesende Config
   * @param update Update-Art
   */
  public void refreshGui(Config config, GuiUpdate update) {
    // Returning early turns nested refreshGui calls, triggered by listeners of widgets updated
    // here, into no-ops instead of recursion.
    if (refreshing)
      return;

    try {
      // Set inside try so the finally block clears it even when an update throws; otherwise every
      // later refresh and config write would be skipped.
      refreshing = true;
  
      // ALL rebuilds every widget from config and device state; any other kind runs one case of
      // the switch below, followed by the shared signal-information and enable-state steps.
      if (update == GuiUpdate.ALL) {
        getContinuousMeasurementCheckBox().setSelected(ConfigManager.getConfig().getContMeasStatus());
        getAutoImportCheckBox().setSelected(ConfigManager.getConfig().getAutoImportStatus());
        setRefMeasurement(getCurrentReferenceMeasurement());
  
        // When auto frequency is off, the configured manual frequency is shown; NaN marks an auto
        // frequency whose beat is not valid yet, which the signal panel shows as unknown.
        double frequency = 0, power = 0;
  
        // Example: auto frequency on with ConfigManager.beatValid false gives NaN; auto frequency
        // on with a valid beat, or auto frequency off, shows config.frequency.
        if (config.isAutoFreqEnabled()) {
          if (!ConfigManager.beatValid && config.isAutoFreqEnabled()){
            frequency = Double.NaN;
          }else{
            frequency = config.frequency;
          }
        } else {
          frequency = config.frequency;
        }
  
        // Priority: pulse mode hides the power, then an analog board older than ANALOG20G_4A above
        // 27 GHz hides it, then a valid beat supplies ConfigManager.beatPower; if none applies,
        // power stays 0. Example: 30 GHz on an older board gives NaN even with a valid beat.
        if (config.getSigDetConfig().plsEn) { // don't show power for pulse measurements
          power = Double.NaN;
        } else if (ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_4A) && frequency > 27000000000.0) {
          power = Double.NaN;
        }else if(ConfigManager.beatValid){
          power = ConfigManager.beatPower;
        }
  
        signalPanel.getSignalInformation().setSignal(frequency, power);
        signalPanel.updateSignalMessage();
        // Recomputes start button enable and colour from ConfigManager.currentSignalMessage; only
        // PhNTab and AdditivePhNTab act on it.
        updateStartButtonEnable(config);
  
      // Spinners take the per-type nCor/nAvg; for tab types outside the five handled in
      // getConfigNCorr they show the fallback 1.
      getNCorrSpinner().setValue(getConfigNCorr());
      getNAvgSpinner().setValue(getConfigNAvg());
      
        // Thumbs take the stored offsets first; refreshOffsetRangeEnables may then move the upper
        // thumb down to the carrier-dependent maximum.
        getOffsetSlider().setLowerValueDouble(getOffsetMin());
        getOffsetSlider().setUpperValueDouble(getOffsetMax());
        refreshOffsetRangeEnables();
    
        // external mode, sensitivity changed by other module? -> no action
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal() && !String.format("%.2f", config.getAdvMeasConfig().getSens(Board.A)).equals(getSensitivityATextField().getText())) {
          getSensitivityATextField().setText(String.format("%.2f", config.getAdvMeasConfig().getSens(Board.A)));
         }
        // external mode, sensitivity changed by other module? -> no action
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal() && !String.format("%.2f", config.getAdvMeasConfig().getSens(Board.B)).equals(getSensitivityBTextField().getText())) {
            getSensitivityBTextField().setText(String.format("%.2f", config.getAdvMeasConfig().getSens(Board.B)));
          }
    
        adjustTuneSlidersForAnalogBoard();
    
        // Shows board A's reference mode. Because refreshing is true, the combo box listener
        // returns at once and sends no reference command, so updateReferenceSelection is called
        // directly here to update the panels.
        getSelectReferenceComboBox2().setSelectedItem(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A));
        updateReferenceSelection();
      } else {
    	// Fetched once for the PULSED cases and for the signal-information block after the switch.
    	Config.SigDetConfig cfgSd = config.getSigDetConfig();
        switch (update) {

          case AUTOFREQ:
            updateStartButtonEnable(config);
            break;

          case FREQUENCY:
            // FREQUENCY recomputes only the frequency, with the same NaN rule as ALL, and keeps
            // the power currently shown in the signal panel.
            double signalFrequency = 0, signalPower = signalPanel.getSignalInformation().signalPower;
            if (config.isAutoFreqEnabled() ) {
              signalFrequency = 0;
              if(!ConfigManager.beatValid && config.isAutoFreqEnabled()){
                signalFrequency = Double.NaN;
              }else{
                signalFrequency = config.frequency;
              }

            }else{
              signalFrequency = config.frequency;
            }
            signalPanel.getSignalInformation().setSignal(signalFrequency, signalPower);
            signalPanel.updateSignalMessage();
            // The offset caps depend on the carrier frequency, so a new frequency can change which
            // upper offset points are selectable.
            refreshOffsetRangeEnables(); // only for active offset slider
            updateStartButtonEnable(config);
            break;

          case PLOT:
            getPlotPanel().refreshAxes(); // trigger axe refresh in plots
            break;

          case REF_SENSITIVITY:
            if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal() &&
                !String.format("%.2f", config.getAdvMeasConfig().getSens(Board.A)).equals(getSensitivityATextField().getText())) {
              getSensitivityATextField().setText(String.format("%.2f", config.getAdvMeasConfig().getSens(Board.A)));
            }
            if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal() &&
                    !String.format("%.2f", config.getAdvMeasConfig().getSens(Board.B)).equals(getSensitivityBTextField().getText())) {
              getSensitivityBTextField().setText(String.format("%.2f", config.getAdvMeasConfig().getSens(Board.B)));
            }
            break;

          case REF_SELECTION:
            updateReferenceSelection();
            break;

          case REF_TUNERANGE:
            // Copies each board reference's external tune limits into its slider and into the plot
            // panel's advanced config ch1/ch2 ranges.
            setTuneSliderConfig(Board.A, ConnectionHandler.getCurrentDevice().getReference(Board.A));
            setTuneSliderConfig(Board.B, ConnectionHandler.getCurrentDevice().getReference(Board.B));
            break;

          // Besides the tune sliders, this writes the external sensitivities (getExtSens) with two
          // decimals, even when the fields already match.
          case EXT_REF:
        	APDevice d = ConnectionHandler.getCurrentDevice();
            setTuneSliderConfig(Board.A, d.getReference(Board.A));  
            setTuneSliderConfig(Board.B, d.getReference(Board.B));  
            getSensitivityATextField().setText(String.format("%.2f", config.getAdvMeasConfig().getExtSens(Board.A)));
            getSensitivityBTextField().setText(String.format("%.2f", config.getAdvMeasConfig().getExtSens(Board.B)));
            break;

          case OFFSET_RANGE:
            getOffsetSlider().setLowerValueDouble(getOffsetMin());
            getOffsetSlider().setUpperValueDouble(getOffsetMax());
            refreshOffsetRangeEnables();
            break;

          case MEAS_SELECTION:
            setRefMeasurement(getCurrentReferenceMeasurement());
            break;

          case FREQ_SEARCH_RANGE:
            signalPanel.setFrequencyRange(config.getSigDetConfig().freqRg);
            break;
            
          case BEAT_POWER:
            break;
            
          // After a device change, reference entries are enabled by its options and the
          // sensitivity fields of external boards are filled with three decimals, without the
          // compare used for REF_SENSITIVITY.
          case DEVICE:
        	  refreshReferenceComboBox();
              if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()){
	               getSensitivityATextField().setText(String.format("%.3f", config.getAdvMeasConfig().getSens(Board.A)));
              }
              if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal()){
	               getSensitivityBTextField().setText(String.format("%.3f", config.getAdvMeasConfig().getSens(Board.B)));
              }
              
              adjustTuneSlidersForAnalogBoard();
              break;

            case PLOT_TAB:
            	// The guard keeps the stored index below the number of sub-tabs; getPlotTabbedPane
            	// adds six, so indices 0 to 5 select Measurement through Status.
            	if (getPlotTabbedPane().getTabCount() > ConfigManager.selectedPlotPanel)
            		getPlotTabbedPane().setSelectedIndex(ConfigManager.selectedPlotPanel);

            break;
          // Both pulse cases copy enable flag, pulse rate and duty cycle into the signal
          // information; PULSED_FORCED differs only in calling forceUpdatePulsedMessage instead of
          // updateSignalMessage.
          case PULSED:
            signalPanel.getSignalInformation().setPulseParameters(cfgSd.plsEn, cfgSd.plsRt, cfgSd.dc);
            signalPanel.updateSignalMessage();
            signalPanel.updatePulseConfiguration();
            break;

          case PULSED_FORCED:
            signalPanel.getSignalInformation().setPulseParameters(cfgSd.plsEn, cfgSd.plsRt, cfgSd.dc);
            signalPanel.forceUpdatePulsedMessage();
            signalPanel.updatePulseConfiguration();
            break;
            
            case CONFIG_BUTTON:
            	// Spinners are written only where they disagree with config, then the start button
            	// is recoloured; CONFIG_BUTTON_UPDATE does the same sync but rebuilds the button
            	// texts instead.
            	if (getConfigNCorr() != getUserNCorr()) getNCorrSpinner().setValue(getConfigNCorr());
            	if (getConfigNAvg()  != getUserNAvg())  getNAvgSpinner().setValue(getConfigNAvg());
            	
				refreshMeasurementButtonColor();
            	break;
            	
            case START_BUTTON:
            	refreshMeasurementButtonColor();
				break;
            	
            case CONFIG_BUTTON_UPDATE: 
            	if (getConfigNCorr() != getUserNCorr()) getNCorrSpinner().setValue(getConfigNCorr());
            	if (getConfigNAvg()  != getUserNAvg())  getNAvgSpinner().setValue(getConfigNAvg());

            	refreshButtonText();
				break;          

            default:
              break;
          }     
          // signal information is refreshed only for measurement selection and beat power updates
          if (update == GuiUpdate.MEAS_SELECTION || update == GuiUpdate.BEAT_POWER) {
            // BEAT_POWER has an empty case because its work happens here: the frequency is taken
            // from what the signal panel already shows and the power is recomputed with the same
            // rules as ALL, except that it stays NaN when the beat is invalid.
            double freq = signalPanel.getSignalInformation().signalFrequency;
            double pow = Double.NaN; // invalid (NaN) value shows that beat power is unknown
            if (cfgSd.plsEn) { // don't show power for pulse measurements
              pow = Double.NaN;
            } else if (ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_4A) && freq > 27000000000.0) {
              pow = Double.NaN;
            }else{
          	if(ConfigManager.beatValid) {
          		pow = ConfigManager.beatPower;
          	}
            }
            
            signalPanel.getSignalInformation().setSignal(freq, pow);
            signalPanel.updateSignalMessage();
            updateStartButtonEnable(config);
            // Plot info is refreshed so its summary follows the new measurement selection or beat
            // power.
            getPlotPanel().refreshBasicInformation();
          }
        
      }
  
      // ----------- update of enable state --------------
      refreshEnableState();
    }finally{
      refreshing = false;
    }
  }

    /**
     * Selects the config section by concrete tab class; any tab type other than the five listed
     * reads the phase noise (pn) section. getOffsetMin mirrors this for the lower bound.
     */
    private double getOffsetMax(){
        if (this instanceof PhNTab) {
            return ConfigManager.getConfig().pn.off.offFreqMax;
        } else if (this instanceof AdditivePhNTab) {
            return ConfigManager.getConfig().apn.off.offFreqMax;
        } else if (this instanceof ANATETab) {
            return ConfigManager.getConfig().an.off.offFreqMax;
        } else if (this instanceof FNATETab) {
            return ConfigManager.getConfig().fn.off.offFreqMax;
        } else if (this instanceof FFTAnalyzerTab) {
            return ConfigManager.getConfig().bn.off.offFreqMax;
        }else{
            return ConfigManager.getConfig().pn.off.offFreqMax;
        }
    }

    /**
     * Same class dispatch as getOffsetMax, for the lower offset bound.
     */
    private double getOffsetMin(){
        if (this instanceof PhNTab) {
            return ConfigManager.getConfig().pn.off.offFreqMin;
        } else if (this instanceof AdditivePhNTab) {
            return ConfigManager.getConfig().apn.off.offFreqMin;
        } else if (this instanceof ANATETab) {
            return ConfigManager.getConfig().an.off.offFreqMin;
        } else if (this instanceof FNATETab) {
            return ConfigManager.getConfig().fn.off.offFreqMin;
        } else if (this instanceof FFTAnalyzerTab) {
            return ConfigManager.getConfig().bn.off.offFreqMin;
        }else{
            return ConfigManager.getConfig().pn.off.offFreqMin;
        }
    }

  /**
   * Aktualisiert den Start-Button in Abhängigkeit der aktuellen Signalnachricht.
   */
  private void updateStartButtonEnable(Config config) {
      // Only PhNTab and AdditivePhNTab change the button here; ANATE, FNATE and other tabs leave
      // it as it is, and the config argument is not read. For PhN, warnings still allow a
      // measurement and only EMPTY and the INVALID_* messages disable it;
      // refreshMeasurementButtonColor chooses the colour separately.
      if (this instanceof PhNTab) {
          refreshMeasurementButtonColor();
          Message currentMessage =  ConfigManager.currentSignalMessage;
          switch (currentMessage) {
              //Valid Message
              case VALID_SIGNAL_DETECTED:
                  enableStartButton();
                  break;
              //Warnings
              case WARNING_SIGNAL_POWER_LOW:
              case WARNING_SIGNAL_AN_LOW_POWER:
              case WARNING_SIGNAL_AN_POWER_OVERLOAD:
              case WARNING_SIGNAL_PULSE_LOW_DC:
              case WARNING_SIGNAL_PULSE_NO_DC:
              case WARNING_SIGNAL_PULSE_LOW_PRF:
              case WARNING_SIGNAL_PULSE_LOW:
                  enableStartButton();
                  break;
              //Invalid States
              case EMPTY:
              case INVALID_WAITING_FOR_SIGNAL:
              case INVALID_NO_SIGNAL:
              case INVALID_SIGNAL_PULSE_LOW_POWER:
                  disableStartButton();
                  break;
              default:
                  enableStartButton();
                  break;
          }
      } else if (this instanceof ANATETab) {
          // no start button update

      } else if (this instanceof FNATETab) {
          // no start button update

      } else if (this instanceof AdditivePhNTab) {
          refreshMeasurementButtonColor();

          // AdditivePhN ignores the signal message and follows only the global
          // ConfigManager.disableMeasurementButton flag.
          if(ConfigManager.disableMeasurementButton){
              getStartButton().setEnabled(false);
              getStartButton().setForeground(Color.gray);
              return;
          }else{
              getStartButton().setEnabled(true);
              getStartButton().setForeground(Color.darkGray);
              return;
          }
      }
  }

    /**
     * Enabled state and text colour change together: darkGray marks enabled, gray marks disabled,
     * the same pairing used in the AdditivePhN branch.
     */
    private void enableStartButton(){
        getStartButton().setEnabled(true);
        getStartButton().setForeground(Color.darkGray);
    }

    private void disableStartButton() {
        getStartButton().setEnabled(false);
        getStartButton().setForeground(Color.gray);
    }

    /**
     * The cast holds because the spinner model is built from int arguments, so SpinnerNumberModel
     * keeps Integer values.
     */
    public int getUserNCorr()
    {
    	return  (Integer) getNCorrSpinner().getValue();  
    }
    
    public int getUserNAvg()
    {
    	return (Integer) getNAvgSpinner().getValue(); 
    }

    private void adjustTuneSlidersForAnalogBoard() {
    }

  /**
   * Subclasses show the given reference measurement in their own widgets; refreshGui calls it with
   * the per-type value from config.
   */
  public abstract void setRefMeasurement(RefMeas refMeas);

  /**
   * Enables or greys out each reference entry by the device options. Index 3 is EXTERNAL in the
   * order getSelectReferenceComboBox2 adds the items, and it is always enabled, so a device
   * without an internal source ends on a selectable entry. Example: source present but no LN
   * option disables the low-noise entry and restores the previous index.
   */
  private void refreshReferenceComboBox() {
    boolean hasSource = ConnectionHandler.getCurrentDevice().hasInternalSource();
    boolean hasLN = ConnectionHandler.getCurrentDevice().hasOptionLN();
    boolean hasHS = ConnectionHandler.getCurrentDevice().hasHighSensitivityOption();
    // Without an internal source the selection is forced to index 3, otherwise the current
    // selection is restored after the enable loop.
    int storedIndex = hasSource ? getSelectReferenceComboBox2().getSelectedIndex() : 3;

    for (int i = 0; i < getSelectReferenceComboBox2().getItemCount(); i++) {
      if (getSelectReferenceComboBox2().getItemAt(i) == ReferenceMode.EXTERNAL) {
        getSelectReferenceComboBox2().setEnabled(i, true); // always available!
      } else if (getSelectReferenceComboBox2().getItemAt(i) == ReferenceMode.INTERNAL_LOWNOISE) {
        getSelectReferenceComboBox2().setEnabled(i, (hasSource && hasLN)); // only available with source and LN option
      } else if (getSelectReferenceComboBox2().getItemAt(i) == ReferenceMode.INTERNAL_HIGHSENS) {
        getSelectReferenceComboBox2().setEnabled(i, (hasSource && hasHS)); // only available with source and HS option
      }else if (getSelectReferenceComboBox2().getItemAt(i) == ReferenceMode.INTERNAL_STANDARD){
        getSelectReferenceComboBox2().setEnabled(i, (hasSource)); // only available with source

      }
    }
    // If this changes the selection, the combo listener fires; under refreshGui the refreshing
    // flag makes it return without sending a reference command.
    getSelectReferenceComboBox2().setSelectedIndex(storedIndex);
  }

  /**
   * Funktion liefert true, wenn als Referenzmessung Kreuzkorrelation (XCORR) oder SINGLE_B ausgewählt ist.
   * @return True bei Kreuzkorrelation
   */
  protected boolean isCrosscorrelationSelected() {
    // The answer comes from the text shown in the measurement selection combo, mapped back by
    // getRefMeasurement, not from the stored config value.
    return (getRefMeasurement() == RefMeas.XCORR || getRefMeasurement() == RefMeas.SINGLE_B);
  }

  /**
   * <b>Erzeugt und platziert Signalpanel, Setup-Panel, Plotkonfiguration und Plot-Reiter.</b><br><br>
   */
  private void initComponents() {
    // The show flags come from overridable hooks, and getShowRange checks the concrete class. The
    // pulsed display starts visible and refreshVisibilityState later hides it for unsupported tabs
    // or devices.
    signalPanel = new SignalPanel(getShowAuto(this), getShowRange(this), getShowManual(this));
    signalPanel.setShowPulsed(true);
    // getSetupPanel must run before refreshButtonText, because it creates the supply button that
    // refreshButtonText uses through the raw supplyButton field.
    JPanel setupPanel = getSetupPanel();
    JPanel plotConfigurationPanel = getPlotPanel().getPlotConfigurationPanel();
    JTabbedPane plotTabbedPane = getPlotTabbedPane();
    // Signal and setup panels get fixed widths (460 and 500 px), the plot configuration takes the
    // remaining width and ends the row, and the plot tabs span the next row and take the vertical
    // space; with hidemode 2, invisible components collapse to zero size.
    setLayout(new MigLayout("insets 0, hidemode 2"));
    add(signalPanel, String.format("w %d!, growy", SIGNAL_PANEL_WIDTH));
    add(setupPanel, String.format("w %d!, growy", MEAS_PANEL_WIDTH));
    add(plotConfigurationPanel, "grow, pushx, wrap");
    add(plotTabbedPane, "spanx, grow, pushy");
    refreshButtonText();
  }

  /**
   * Hooks for subclasses; these defaults do not use the Tab argument.
   */
  protected boolean getShowAuto(Tab tab) {
    return true;
  }

  protected boolean getShowManual(Tab tab) {
    return true;
  }

  /**
   * The range selector is shown for the listed types except ANATETab; FFTAnalyzerTab and any
   * unlisted tab get false.
   */
  protected boolean getShowRange(Tab tab) {
    if (this instanceof PhNTab) {
      return true;
    } else if (this instanceof AdditivePhNTab) {
      return true;
    } else if (this instanceof ANATETab) {
      return false;
    } else if (this instanceof FNATETab) {
      return true;
    } else if (this instanceof VCOCharacterizationTab) {
      return true;
    } else if (this instanceof TimeStabilityTab) {
      return true;
    }
    return false;
  }

  /**
   * Created once; the button only toggles the visibility of the configuration areas.
   */
  protected JButton getMinimizeButton() {
    if (minimizeButton == null) {
      minimizeButton = new GradientButton("_");
      minimizeButton.setFont(minimizeButton.getFont().deriveFont(15f).deriveFont(Font.BOLD));
      minimizeButton.setFocusPainted(false);
      minimizeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          toggleConfigMinimize();
        }
      });
    }
    return minimizeButton;
  }

  /**
   * Blendet Setup-Panel und Plotkonfiguration ein bzw. aus.
   */
  protected void toggleConfigMinimize() {
    // Only the setup panel and the plot configuration are hidden; the signal panel and the plot
    // tabs stay visible.
    showConfig = !showConfig;
    getSetupPanel().setVisible(showConfig);
    getPlotPanel().getPlotConfigurationPanel().setVisible(showConfig);
  }


  /* [ GUI Elements ] */
  private JCheckBox                continousMeasurementCheckBox;
  private JCheckBox                autoImportCheckBox;
  private JTextField               sensitivityATextField;
  private JTextField               sensitivityBTextField;
  private JButton                  startButton;
  private JButton                  advancedMeasurementSettingsButton;
  private JButton                  sensitivityAMeasureButton;
  private JButton                  sensitivityBMeasureButton;
  private JButton                  schematicButton;
  private JButton                  minimizeButton;
  /**
   * Package-private, unlike the other widgets, and read directly by refreshButtonText, which
   * therefore needs getSupplySettingsButton to have created it.
   */
  JButton                         supplyButton;
  /**
   * Holds RefMeas descriptions as strings; getRefMeasurement maps the selected text back to the
   * enum.
   */
  private APComboBox<String>       measurementSelectionComboBox;
  private JPanel                   lockingPanel;
  private JLabel[]                 referenceChannelRowLabels;
  private JLabel                   referenceSensitivityLabel;
  private JLabel                   referenceTunerangeLabel;
  private JPanel referencePanel;
  private JPanel measPanel;
  private JPanel statPanel;
  private JSeparator referenceLeftSeparator;
  private JSeparator referenceRightSeparator;
  private PlotPanel                plotPanel;
  private JTabbedPane              plotTabs;
  private JCheckBox                autoBWCheckBox;
  private JCheckBox                autoAttCheckBox;
  private JTextField               bwTextField;
  private APSlider                 attSlider;
  private JLabel                   attLabel;
  private JLabel                   bwUnitLabel;

  /* [ Other variable ] */
  private boolean enableMeasurementSelectionRefresh = true;

  /**
   * Handle of the on-screen keyboard process started by showVirtualKeyboard; null when none is
   * recorded.
   */
  private Process                  proc                = null;

  
  protected SignalPanel signalPanel;
  /**
   * Visibility of the configuration areas, flipped by toggleConfigMinimize; they start shown.
   */
  private boolean                  showConfig          = true;
  
  private JCheckBox spurDetectionCheckbox;
  private JButton corrButton;
  public static final int leftLabelWidth = 85;

private JSeparator referenceInternalLeftSeparator;
/**
 * Reference mode selector; refreshReferenceComboBox (index 3) and updateReferenceSelection (index
 * 2) rely on its item order.
 */
private APComboBox<ReferenceMode> selectReferenceComboBox2;
private JPanel channelAPanel;
private JPanel channelBPanel;
/**
 * Small tune and beat charts per channel; the matching XYSeries below are created only inside
 * these panels' getters.
 */
private ChartPanel refATuneChartPanel,refABeatChartPanel,refBTuneChartPanel,refBBeatChartPanel;
/**
 * Null until the matching chart panel getter runs, so setRefTuningTraces depends on
 * getReferenceAPanel and getReferenceBPanel having been built, which getReferencePanel does.
 */
private XYSeries refATuneSeries, refABeatSeries, refBTuneSeries, refBBeatSeries; 
private JSpinner nAvgSpinner;
private JSpinner nCorrSpinner;
/**
 * Tune-voltage range sliders for external references, one per channel; their ranges go to the
 * device reference and to the plot panel's advanced config.
 */
private RangeSliderModule tuneASlider2;
private RangeSliderModule tuneBSlider2;
/**
 * Static, so at most one offset refresh thread is pending across all tabs; further requests are
 * dropped until it finishes.
 */
private static boolean rangeQueued = false;
/**
 * Static switch that, while set, makes the measurement selection listener of every tab ignore all
 * item events.
 */
public static boolean blockReferenceUpdate = false;

  /**
   * Tracks whether the start button currently offers "Measure" (true) or "Stop" (false);
   * setStartButtonReady and setStartButtonBusy flip it, and the timer and toggleStartButtonStatus
   * read it.
   */
  protected boolean startButtonReady = true;
  /**
   * Startet einen Timer, um auf getStartButton()-Statusänderungen zu reagieren.<br>
   * @return Aktueller Start-stop-Button im Tab
   */
  public JButton getStartButton() {
    // Created once with the "Measure" label; this tab handles its clicks in actionPerformed.
    if (startButton == null) {
      startButton = new GradientButton(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
      startButton.setHorizontalTextPosition(SwingConstants.CENTER);
      startButton.setFocusable(false);
      startButton.setFont(new Font("null", Font.BOLD, 18));
      startButton.setForeground(Color.darkGray);
      startButton.setBackground(Const.ENABLE_COLOR);
      startButton.addActionListener(this);

      /*
       * Starte Timer, um auf selbst festgelegte Statusänderungen zu reagieren
       */
      new Timer(3000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Every 3 s, on the Swing thread, the label is brought back in line with
          // startButtonReady. For example, a ready flag with "Stop" or a warm-up text shown leads
          // to setStartButtonReady. Synchronizing on the button shares the lock with
          // toggleStartButtonStatus, so a toggle and a correction do not interleave.
          synchronized (startButton) {
            if (startButtonReady) {
              if (!isStartButtonReady())
                setStartButtonReady();
            } else {
              if (!isStartButtonMeasuring())
                setStartButtonBusy();
            }
          }
        }
      }).start();
    }

    return startButton;
  }
  
  /**
   * Testet, ob der Start-Button zum Stoppen einer laufenden Messung bereitsteht.
   * @return TRUE bei "Stop", FALSE sonst
   */
  protected boolean isStartButtonMeasuring() {
    // The state is carried by the localized label text, so any other label, such as the warm-up
    // percentage, makes both this check and isStartButtonReady false.
    if (Lang.get(Lang.Str.SETUP_BUTTON_STOP).equals(getStartButton().getText()))
      return true;
    else
      return false;
  }

  /**
   * Testet, ob der Start-Button zur Messung bereitsteht.
   * @return TRUE bei "Measure", FALSE sonst
   */
  protected boolean isStartButtonReady() {
    // Same text comparison as isStartButtonMeasuring; a warm-up label counts as neither ready nor
    // measuring.
    if (Lang.get(Lang.Str.SETUP_BUTTON_MEASURE).equals(getStartButton().getText()))
      return true;
    else
      return false;
  }

  /**
   * PhN tabs derive the colour from the signal message and the reference warm-up; other tabs only
   * re-apply ready or busy from the current label, so a label that is neither leaves the button
   * unchanged.
   */
  public void refreshMeasurementButtonColor(){
      if (this instanceof PhNTab) {
      if (isStartButtonMeasuring()) {
          setStartButtonBusy();
      } else {
      //ready
          boolean hasWarmupTime = ConnectionHandler.getCurrentDevice().isWaitingForLNReferenceWarmup();
          // The label is reset to "Measure" first and may then be replaced by the warm-up text
          // below.
          getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
          Message currentMessage =  ConfigManager.currentSignalMessage;
          switch (currentMessage) {
              //Valid Message
              case VALID_SIGNAL_DETECTED:
                  if(hasWarmupTime){
                      getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);

                      long remainingTime = ConnectionHandler.getRemainingWarmupTime().getSeconds();
                      // Progress from the remaining seconds. Example: with a quarter of
                      // Const.LN_WARMUP_TIME left, 100 - 25 = 75 is shown as "( 75%)"; the integer
                      // division truncates.
                      int ratio = 100 - (int) ((remainingTime * 100) / Const.LN_WARMUP_TIME);
                      getStartButton().setText(String.format("%s ( %d%%)",Lang.get(Lang.Str.SETUP_BUTTON_WARMUP), ratio));
                  }else{
                      getStartButton().setBackground(Const.ENABLE_COLOR);
                  }
                  break;
              case WARNING_SIGNAL_POWER_LOW:
              case WARNING_SIGNAL_AN_LOW_POWER:
              case WARNING_SIGNAL_AN_POWER_OVERLOAD:
              case WARNING_SIGNAL_PULSE_LOW_DC:
              case WARNING_SIGNAL_PULSE_NO_DC:
              case WARNING_SIGNAL_PULSE_LOW_PRF:
              case WARNING_SIGNAL_PULSE_LOW:
                  // Warnings keep the button usable (updateStartButtonEnable enables it) but mark
                  // it with the wait colour; invalid states get the stop colour and are disabled
                  // there.
                  getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
                  break;

              //Invalid States
              case EMPTY:
              case INVALID_WAITING_FOR_SIGNAL:
              case INVALID_NO_SIGNAL:
              case INVALID_SIGNAL_PULSE_LOW_POWER:
                  getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
                  break;
              default:
                  getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
                  break;
          }
      }
    }else{
      if (isStartButtonReady()) {
        setStartButtonReady();
      }
      if (isStartButtonMeasuring()) {
        setStartButtonBusy();
      }
    }
  }


  /**
   * Liefert CheckBox, ob Kontinuierliche Messung durchgeführt werden soll.
   * @return Check Box, Kontinuierliche Messung
   */
  protected JCheckBox getContinuousMeasurementCheckBox() {
    // Clicks go to actionPerformed, which writes the continuous-measurement flag to config.
    if (continousMeasurementCheckBox == null) {
      continousMeasurementCheckBox = new JCheckBox(Lang.get(Lang.Str.SETUP_CHECKBOX_CONTINUOUS));

      continousMeasurementCheckBox.setFocusPainted(false);
      continousMeasurementCheckBox.setOpaque(true);
      continousMeasurementCheckBox.addActionListener(this);
    }
    return continousMeasurementCheckBox;
  }

  /**
   * Liefert CheckBox "Autosave". Wenn diese ausgewählt ist, werden die Messdaten automatisch gespeichert.
   * @return Auto-Save-Checkbox
   */
  public JCheckBox getAutoImportCheckBox() {
    if (autoImportCheckBox == null) {
      autoImportCheckBox = new JCheckBox(Lang.get(Lang.Str.SETUP_CHECKBOX_SAVE));
      autoImportCheckBox.setFocusPainted(false);
      autoImportCheckBox.setOpaque(true);

      // A ChangeListener also fires on rollover and press changes and on the programmatic
      // setSelected in refreshGui; each time, the current selection is written to config again.
      autoImportCheckBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          ConfigManager.getConfig().setAutoImportStatus(autoImportCheckBox.isSelected());
        }
      });
    }
    return autoImportCheckBox;
  }

  /**
   * <b>Liefert Panel mit Buttons und Auswahlelementen für allgemeine Einstellungen.</b><br><br>
   *
   * @return Panel
   */
  protected JPanel getSetupPanel()
  {
    // Built once. Rows: offset slider; configuration buttons (advanced, correlation, supply,
    // schematic); an empty label that takes the vertical push; then the checkbox pair and the
    // start button at the bottom. With hidemode 1, hidden components collapse to zero size.
    if (measPanel == null) {     	
    	measPanel = new JPanel();
    	measPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SETUP_BORDERTTITLE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
    	measPanel.setLayout(new MigLayout("insets 5, hidemode 1", "", "align 50%"));

        measPanel.add(new JLabel(Lang.get(Lang.Str.SETUP_OFFSET)),"center");
        measPanel.add(getOffsetSlider(),"spanx, growx, wrap");
        
      measPanel.add(new JLabel(Lang.get(Lang.Str.SETUP_CONFIG)), "center");
      measPanel.add(getAdvancedMeasurementSettingsButton(), "w 100!, h 50!");
      measPanel.add(getCorrelationButton(),"w 75!, h 50!");
      measPanel.add(getSupplySettingsButton(),"growx, pushx, h 50!");
      measPanel.add(getConnectivitySchematicButton(),"h 50!, wrap");
      JLabel pushyLabel = new JLabel();
      measPanel.add(pushyLabel, "pushy, spanx, wrap");  

      
      /*
       * Fügt Elemente in einem Panel ein, damit immer alles auf derselben Höhe liegt.
       */
      JLabel spacingLabel = new JLabel("");
      measPanel.add(spacingLabel, "h 0!");
      
      // The two checkboxes are stacked in one cell at 20 px each, so together they match the 40 px
      // start button next to them.
      JPanel cautosave = new JPanel();
      cautosave.setLayout(new MigLayout("insets 0, gap 0", "", ""));
      cautosave.add(getContinuousMeasurementCheckBox(), "h 20!, wrap");
      cautosave.add(getAutoImportCheckBox(), "h 20!");
      measPanel.add(cautosave, "growx");
      
      measPanel.add(getStartButton(), "spanx, growx, h 40!, wrap");
    }

    return measPanel;
  }

  /**
   * <b>Liefert die Reiter mit Mess-, Zeitbereichs-, Daten-, Statistik-, Info- und Statuspanel.</b><br><br>
   * @return Panel
   */
  public JTabbedPane getPlotTabbedPane()
  {
    // The sub-tab order is fixed, and ConfigManager.selectedPlotPanel indexes it in the PLOT_TAB
    // refresh: 0 measurement, 1 time domain, 2 data, 3 statistics, 4 info, 5 status.
    if (plotTabs == null) {
      plotTabs = new JTabbedPane();
      plotTabs.setTabPlacement(JTabbedPane.TOP);
      plotTabs.setFocusable(false);
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_MEASUREMENT), getPlotPanel());
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_TIMEDOMAIN), getPlotPanel().getTimePanel());
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_DATA), getPlotPanel().getDataPanel());
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_STATISTICS), getPlotPanel().getStatisticsPanel());
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_INFO), getPlotPanel().getFreqPanel());
      plotTabs.add(Lang.get(Lang.Str.SUBTABS_STATUS), getStatPanel());
      // Switching sub-tab makes the plot panel refresh its renderer.
      plotTabs.addChangeListener(new ChangeListener() {
		
		@Override
		public void stateChanged(ChangeEvent e) {
			getPlotPanel().refreshRenderer();
		}
	});
    }

    return plotTabs;
  }

  /**
   * Erzeugt beim ersten Aufruf das PlotPanel und liefert es.
   * @param importFile zu importierende Datei
   */
  protected PlotPanel getPlotPanel(File importFile) {
    // Only the first call creates the panel, so importFile is used only then; the constructor
    // makes that call before anything else.
    if (plotPanel == null) {
      plotPanel = new PlotPanel(this,importFile);
    }
    return plotPanel;
  }
  
  /**
   * Returns the field without creating it; it is null until the constructor has run
   * getPlotPanel(File).
   */
  public PlotPanel getPlotPanel() {
    return plotPanel;
  }
  
  /**
   * <b>Setzt Tune- und Beat-Kurve der Referenz des angegebenen Kanals, sofern gültig.</b><br><br>
   *
   * @param c Messdatenkanal
   * @param tuneValid Tune-Daten gültig
   * @param tuneData Tune-Daten
   * @param beatValid Beat-Daten gültig
   * @param beatData Beat-Daten
   */
  public void setRefTuningTraces(Board c, boolean tuneValid, double[][] tuneData, boolean beatValid, double[][] beatData) {  
	  // An invalid flag leaves that trace as it was; a valid flag with null data clears the trace.
	  if (tuneValid) 	  setRefTuneTrace(c, tuneData);
	  if (beatValid)  	  setRefBeatTrace(c, beatData);
  }

  private void setRefBeatTrace(Board c, double[][] data) {
	  // A board containing Board.A selects channel A's series, otherwise channel B's. Points are
	  // added without notification, then a single fireSeriesChanged triggers one redraw. data[0]
	  // holds x and data[1] y; the count comes from data[0], so data[1] must be at least as long.
	  // Example: {{1,2},{5,6}} adds (1,5) and (2,6).
	  XYSeries s = c.contains(Board.A) ? this.refABeatSeries : this.refBBeatSeries;
	  s.clear();
	  if (data == null) return;
	  int n = data[0].length;
	  for (int i = 0; i<n; i++) s.add(data[0][i],data[1][i],false);
	  s.fireSeriesChanged();
  }
  
	private void setRefTuneTrace(Board c, double[][] data) {
		// Same scheme as setRefBeatTrace, for the tune series.
		XYSeries s = c.contains(Board.A) ? this.refATuneSeries : this.refBTuneSeries;
		s.clear();
		if (data == null)
			return;
		int n = data[0].length;
		for (int i = 0; i < n; i++)
			s.add(data[0][i], data[1][i], false);
		s.fireSeriesChanged();
	}

  private ChartPanel getRefABeatChartPanel() {
	    if (refABeatChartPanel == null) {
	    	// The series is created together with its chart, so it exists only once this getter
	    	// has run.
	    	refABeatSeries = new XYSeries("refABeat");
	    	
			// Erzeuge ein neues XY-Diagramm-Objekt
		    JFreeChart lineChart = ChartFactory.createXYLineChart(null, null, null, new XYSeriesCollection(refABeatSeries), 
		    		PlotOrientation.VERTICAL, false, false, false);
		    // Axes are hidden and the background is fully transparent (alpha 0), leaving only the
		    // bare trace; the three false flags of createXYLineChart turn off legend, tooltips and
		    // URLs.
		    lineChart.getXYPlot().getRangeAxis().setVisible(false);
		    lineChart.getXYPlot().getDomainAxis().setVisible(false);

		    lineChart.setBackgroundPaint(new Color(1,1,1,0));
		    
		    refABeatChartPanel = new ChartPanel(lineChart);
	    }
	    return refABeatChartPanel;
	  }
  
  private ChartPanel getRefATuneChartPanel() {
	    if (refATuneChartPanel == null) {
	    	refATuneSeries = new XYSeries("refATune");
	    	
			// Erzeuge ein neues XY-Diagramm-Objekt
		    JFreeChart lineChart = ChartFactory.createXYLineChart(null,null,null,new XYSeriesCollection(refATuneSeries),PlotOrientation.VERTICAL,
		            false,false,false);
		    
		    lineChart.getXYPlot().getRangeAxis().setVisible(false);
		    lineChart.getXYPlot().getDomainAxis().setVisible(false);

		    lineChart.setBackgroundPaint(new Color(1,1,1,0));
		    
		    refATuneChartPanel = new ChartPanel(lineChart);
	    }
	    return refATuneChartPanel;
	  }

  private ChartPanel getRefBBeatChartPanel() {
	    if (refBBeatChartPanel == null) {
	    	refBBeatSeries = new XYSeries("refBBeat");
	    	
			// Erzeuge ein neues XY-Diagramm-Objekt
		    JFreeChart lineChart = ChartFactory.createXYLineChart(null,null,null,new XYSeriesCollection(refBBeatSeries),
		    		PlotOrientation.VERTICAL,false,false,false);
		    
		    lineChart.getXYPlot().getRangeAxis().setVisible(false);
		    lineChart.getXYPlot().getDomainAxis().setVisible(false);

		    lineChart.setBackgroundPaint(new Color(1,1,1,0));
		    
		    
		    refBBeatChartPanel = new ChartPanel(lineChart);
	    }
	    return refBBeatChartPanel;
	  }
  
  private ChartPanel getRefBTuneChartPanel() {
	    if (refBTuneChartPanel == null) {
	    	refBTuneSeries = new XYSeries("refBTune");
	    	
			// Erzeuge ein neues XY-Diagramm-Objekt
		    JFreeChart lineChart = ChartFactory.createXYLineChart(null,null,null,new XYSeriesCollection(refBTuneSeries),
		    		PlotOrientation.VERTICAL,false,false,false);
		    
		    lineChart.getXYPlot().getRangeAxis().setVisible(false);
		    lineChart.getXYPlot().getDomainAxis().setVisible(false);

		    lineChart.setBackgroundPaint(new Color(1,1,1,0));
		    
		    
		    refBTuneChartPanel = new ChartPanel(lineChart);
	    }
	    return refBTuneChartPanel;
	  }
  
  
  /**
   * <b>Liefert Panel mit Buttons und Auswahlelementen für alles Channel A bezogene.</b><br><br>
   *
   * @return Panel
   */
  public JPanel getReferenceAPanel() {
	   // Channel A block: tune-voltage range slider, sensitivity field with Hz/V unit and a
	   // measure button, then the tune and beat charts side by side at 222 × 80 px;
	   // getReferenceBPanel builds the same for B.
	   if (channelAPanel == null) {
		    channelAPanel = new JPanel();
		    channelAPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SETUP_CHANNEL)+"A", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		    // With hidemode 3, invisible components are left out of the layout, so a hidden
		    // channel block takes no room.
		    channelAPanel.setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		    
		    channelAPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_TUNEVOLTAGE)),"right");
		    channelAPanel.add(getTuneASlider_new(),"growx, wrap");
		    channelAPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_SENSITIVITY)),"right");
		    channelAPanel.add(getSensitivityATextField(),"split 3, growx");
		    channelAPanel.add(new JLabel(String.format("%s/%s",  Lang.get(Lang.Str.UNIT_HZ),  Lang.get(Lang.Str.UNIT_VOLT))),"");
		    channelAPanel.add(getSensitivityAMeasureButton(),"w 85!, wrap");
		    channelAPanel.add(getRefATuneChartPanel(),"w 222!, h 80!, spanx, split 2");
		    channelAPanel.add(getRefABeatChartPanel(),"w 222!, h 80!, growx");
	   }
	      
	   return channelAPanel;
	   }
  
  /**
   * <b>Liefert Panel mit Buttons und Auswahlelementen für alles Channel B bezogene.</b><br><br>
   *
   * @return Panel
   */
  public JPanel getReferenceBPanel() {            
	    if (channelBPanel == null) {
	    channelBPanel = new JPanel();
	    channelBPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SETUP_CHANNEL)+"B", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
	    channelBPanel .setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
	    
	    channelBPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_TUNEVOLTAGE)),"right");
	    channelBPanel.add(getTuneBSlider_new(),"growx, wrap");
	    channelBPanel.add(new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_SENSITIVITY)),"right");
	    channelBPanel.add(getSensitivityBTextField(),"split 3, growx");
	    channelBPanel.add(new JLabel(String.format("%s/%s",  Lang.get(Lang.Str.UNIT_HZ),  Lang.get(Lang.Str.UNIT_VOLT))),"");
	    channelBPanel.add(getSensitivityBMeasureButton(),"w 85!, wrap");
	    channelBPanel.add(getRefBTuneChartPanel(),"w 222!, h 80!, spanx, split 2");
	    channelBPanel.add(getRefBBeatChartPanel(),"w 222!, h 80!, growx");
	    }
	    
	    return channelBPanel;
	  }
  
  
  /**
   * <b>Liefert Panel mit Referenzauswahl und den Panels der Kanäle A und B.</b><br><br>
   *
   * @return Panel
   */
  public JPanel getReferencePanel() {            
    // Combo box on top, channel A and B blocks below; showExternalReferencePanel decides which
    // blocks are visible.
    if (referencePanel == null) {
      referencePanel = new JPanel();
      referencePanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.DIALOG_REFERENCES_BORDER_REF), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
      referencePanel.setLayout(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
      
      referencePanel.add(getSelectReferenceComboBox2(),"spanx, pushx, growx, wrap");
      referencePanel.add(getReferenceAPanel(),"pushx, growx, wrap");
      referencePanel.add(getReferenceBPanel(),"pushx, growx, wrap");
    }
    
    return referencePanel;
  }

  
  /**
   * Gibt automatische Phasenregelung und Attenuation an
   * @return Panel
   */
  public JPanel getLockingPanel() {            
    // PLL bandwidth row (auto box, value, Hz label) and attenuation row (auto box, 0–31 dB slider,
    // value label).
    if (lockingPanel == null) {
      lockingPanel = new JPanel();
      lockingPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.DIALOG_REFERENCES_BORDER_LOCK), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
      lockingPanel.setLayout(new MigLayout("insets 0", "", "top, align 50%"));

      lockingPanel.add(getAutoBandwidthCheckBox(),"spanx 2");
      lockingPanel.add(getBandwidthTextField(),"right, w 50!");
      lockingPanel.add(getBandwidthUnitLabel(),"w 35!, wrap");
      
      lockingPanel.add(getAutoAttenuationCheckBox(),"w 190!");
      lockingPanel.add(getAttenuationSlider(),"spanx 2, pushx, growx");
      lockingPanel.add(getAttenuationLabels(),"w 35!, wrap");

    }    
    return lockingPanel;
  }
  
  private JLabel getBandwidthUnitLabel() {
    if (bwUnitLabel == null) {
    	bwUnitLabel = new JLabel("Hz");
    }
    return bwUnitLabel;
  }


  /**
   * Auswahl, ob Bandbreite des PLL-Regler automatisch berechnet werden soll
   * @return Checkbox
   */
  public JCheckBox getAutoBandwidthCheckBox() {
    if (autoBWCheckBox == null) {
      autoBWCheckBox = new JCheckBox(Lang.get(Lang.Str.DIALOG_REFERENCES_PLL));
      // Selected before the listener is attached and deselected after it, so the listener runs
      // once at creation and leaves the bandwidth field and its unit enabled with auto off.
      autoBWCheckBox.setSelected(true);
      autoBWCheckBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {         
          boolean selected = autoBWCheckBox.isSelected();
          getBandwidthTextField().setEnabled(!selected);
          getBandwidthUnitLabel().setEnabled(!selected);
        }
      });

      autoBWCheckBox.setSelected(false);
    }
    return autoBWCheckBox;
  }
  
  /**
   * Auswahl, ob Hardware-Dämpfungsglieder automatisch geregelt werden sollen
   * @return Checkbox
   */
  public JCheckBox getAutoAttenuationCheckBox() {
    if (autoAttCheckBox == null) {
    	autoAttCheckBox = new JCheckBox(Lang.get(Lang.Str.DIALOG_REFERENCES_ATT));
    	// Reverse of the bandwidth box: off, listener, then on, so the attenuation slider and its
    	// label start disabled with auto attenuation on.
    	autoAttCheckBox.setSelected(false);
    	autoAttCheckBox.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {         
          boolean selected = autoAttCheckBox.isSelected();
          getAttenuationLabels().setEnabled(!selected);
          getAttenuationSlider().setEnabled(!selected);
        }
      });

    	autoAttCheckBox.setSelected(true);
    }
    return autoAttCheckBox;
  }
  
  public JLabel getAttenuationLabels() {
    if (attLabel == null) {
        attLabel = new JLabel(String.format("%d%s", 0, Lang.get(Lang.Str.UNIT_DB)));
    }
    return attLabel;
  }
  
  public APSlider getAttenuationSlider() {
    if (attSlider == null) {
      // Keeps the label in step with the slider, rounded to whole dB.
      ChangeListener cl = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          getAttenuationLabels().setText(String.format("%.0f%s", getAttenuationSlider().getValueDouble(), Lang.get(Lang.Str.UNIT_DB)));       
        }
      };

      attSlider = new APSlider();

      attSlider.clearPoints();
      // 32 points from 0 to 31 dB; only 0, 10, 20 and 30 carry tick labels (i % 10 == 0).
      for (int i = 0; i <= 31; i++) {
    	  attSlider.addNewPoint(i, (i%10 == 0) ? String.format("%d", i) : null);
      }
      
      // Set to 1 before the listener is attached and to 0 after, so the listener fires once and
      // writes the label through the same format as later changes.
      attSlider.setValueDouble(1);
      attSlider.setMajorTickSpacing(5);
      attSlider.setMinorTickSpacing(1);
      attSlider.addChangeListener(cl);
      attSlider.setValueDouble(0);
    }
    return attSlider;
  }
 
  /**
   * Eingabefeld für PLL Bandbreite
   * @return Textfeld
   */
  public JTextField getBandwidthTextField() {
    if (bwTextField == null) {
      bwTextField = new JTextField();
      bwTextField.setHorizontalAlignment(JTextField.RIGHT);

      // Default bandwidth text, in Hz as the unit label shows.
      bwTextField.setText("1.0");
    }

    return bwTextField;
  }

  
  /**
   * <b>Liefert das Statuspanel mit der Statusausgabe.</b><br><br>
   *
   * @return Panel
   */
  protected JPanel getStatPanel()
  {
	  // Status area inside a scroll pane; printMessage keeps it scrolled to the end.
	  if (statPanel==null){
		  statPanel= new JPanel();
    	statPanel.setLayout(new MigLayout("insets 0", "", "top, align 50%"));
    	statPanel.add(new JScrollPane(getStatusArea()), "push, grow");

	  }
    return statPanel;
    }

  /**
   * <b>Liefert den Button zur Messung der Referenzsensitivität von Kanal A.</b><br><br>
   *
   * @return Button
   */
  protected JButton getSensitivityAMeasureButton()
  {
    if (sensitivityAMeasureButton == null) {
      // Clicks go to actionPerformed, which stores channel A's tune range before requesting the
      // sensitivity measurement.
      sensitivityAMeasureButton = new GradientButton(Lang.get(Lang.Str.DIALOG_REFERENCES_MEASSENSITIVITY));
      sensitivityAMeasureButton.setFocusPainted(false);
      sensitivityAMeasureButton.addActionListener(this);
    }

    return sensitivityAMeasureButton;
  }

  /**
   * <b>Liefert das Eingabefeld für die Referenzsensitivität von Kanal A.</b><br><br>
   *
   * @return Textfeld
   */
  public JTextField getSensitivityATextField()
  {
    if (sensitivityATextField == null) {
      // Default text shown before any config value; refreshGui and printMessage overwrite it for
      // external boards.
      sensitivityATextField = new JTextField("13.4");
      sensitivityATextField.setHorizontalAlignment(JTextField.RIGHT);
    }

    return sensitivityATextField;
  }
  
  private JTextArea statusTextArea;
  protected JTextArea getStatusArea() {
    if (statusTextArea == null) { 
    	// Read-only log; printMessage rewrites or appends its text and trims it to 40 lines.
    	statusTextArea = new JTextArea();    
    	statusTextArea.setEditable(false);
    	statusTextArea.setFont(new Font(null,Font.PLAIN, 14));
    	statusTextArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }
    
    return statusTextArea;
  }

  /**
   * <b>Liefert ComboBox, über die die Referenzmessung auswählbar ist.</b><br><br>
   * @return ComboBox
   */
  public JComboBox<String> getMeasurementSelectionComboBox()
  {
    if (measurementSelectionComboBox == null) {
      // Only three RefMeas values are offered, by their descriptions.
      measurementSelectionComboBox = new APComboBox<String>();
      measurementSelectionComboBox.addItem(RefMeas.SINGLE.getDesc());
      measurementSelectionComboBox.addItem(RefMeas.SINGLE_EQUALDUT.getDesc());
      measurementSelectionComboBox.addItem(RefMeas.XCORR.getDesc());

      measurementSelectionComboBox.setFont(measurementSelectionComboBox.getFont().deriveFont(15f).deriveFont(Font.PLAIN));     
      measurementSelectionComboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Re-entry guard: the refresh below can change this combo again, and item listeners fire
          // for both the deselected and the selected item; the static blockReferenceUpdate lets
          // other code mute the listener entirely.
          if (!enableMeasurementSelectionRefresh || blockReferenceUpdate) return;
          enableMeasurementSelectionRefresh = false;
          refreshMeasurementSelection();
          showExternalReferencePanel();
          enableMeasurementSelectionRefresh = true;
        }
      });

      // Selecting 0 and then 2 forces a change event, so the listener runs at creation and the
      // combo starts on cross-correlation.
      measurementSelectionComboBox.setSelectedIndex(0);
      measurementSelectionComboBox.setSelectedIndex(2);
    }

    return measurementSelectionComboBox;
  }
  
  public JCheckBox getSpurDetectionCheckBox(){
	  if(spurDetectionCheckbox==null){
		  spurDetectionCheckbox = new JCheckBox("Spur Detection");
		  spurDetectionCheckbox.setSelected(ConfigManager.getConfig().spurDetectMaster);
		  spurDetectionCheckbox.addItemListener(new ItemListener() {
		        public void itemStateChanged(ItemEvent e) {
		        	// Only debug builds let the box decide; otherwise the master flag is set to
		        	// true whatever the box shows.
		        	ConfigManager.getConfig().spurDetectMaster = APVersionControl.debugVersion ? spurDetectionCheckbox.isSelected() : true;		      
		        }
		      });
	  }
	  return spurDetectionCheckbox;
  }
  
  protected void showVirtualKeyboard() {
    // Starts a new on-screen keyboard process through cmd on each call, using the SystemRoot
    // directory, and replaces the previous handle in proc; a failed start is only logged.
    String winDir = System.getenv("SystemRoot");
    try {
      proc = Runtime.getRuntime().exec("cmd /c "+winDir+"\\system32\\osk.exe");
    } catch (IOException ex) {
      Log.exception(ex);
    }
  }
  
  protected void showVirtualKeyboard(boolean show) {
    if (show) { // Windows on-screen-keyboard
      // Starts a process only when no handle is stored; hiding destroys the stored process and
      // clears the handle, so a later show starts a fresh one.
      if (proc == null) {
        String winDir = System.getenv("SystemRoot");
        try {
          proc = Runtime.getRuntime().exec("cmd /c "+winDir+"\\system32\\osk.exe");
        } catch (IOException ex) {
          Log.exception(ex);
        }
      }
    }else {
      if (proc != null) {
        proc.destroy();
      }
      proc = null;
    }
  }
  
  /**
   * <b>Liefert Eingabefeld für die Anzahl der Korrelationen.</b><br><br>
   * @return Eingabefeld
   */
  public JSpinner getNCorrSpinner()
  {
    if (nCorrSpinner == null) {
	      // Range 1 to 100000 in steps of 1. SpinnerNumberModel throws IllegalArgumentException
	      // when the initial value lies outside this range, so the stored nCor must be within it
	      // at the first call.
	      nCorrSpinner = new JSpinner(new SpinnerNumberModel(getConfigNCorr(), 1, 100000, 1)); 
	      
	      DefaultFormatter format = (DefaultFormatter)((JFormattedTextField)nCorrSpinner.getEditor().getComponent(0)).getFormatter();
	      format.setCommitsOnValidEdit(true); // after each valid edit -> fire stateChanged
    }
    
    return nCorrSpinner;
  }
  
  /**
   * <b>Liefert Eingabefeld für die Anzahl der Mittelungen.</b><br><br>
   * @return Eingabefeld
   */
  public JSpinner getNAvgSpinner()
  {
    if (nAvgSpinner == null) {
    	// Same range rule, for nAvg.
    	nAvgSpinner = new JSpinner(new SpinnerNumberModel(getConfigNAvg(), 1, 100000, 1)); 
	      
	      DefaultFormatter format = (DefaultFormatter)((JFormattedTextField)nAvgSpinner.getEditor().getComponent(0)).getFormatter();
	      format.setCommitsOnValidEdit(true); // after each valid edit -> fire stateChanged
    }
    
    return nAvgSpinner;
  }
  
  /**
   * <b>Liefert den Button zur Öffnung des Dialogs für erweiterte Messeinstellungen.</b><br><br>
   *
   * @return Button
   */
  protected JButton getAdvancedMeasurementSettingsButton()
  {
    if (advancedMeasurementSettingsButton == null) {
      // Placeholder text; refreshButtonText replaces it with the reference source and the
      // measurement type.
      advancedMeasurementSettingsButton = new GradientButton(String.format("<html><br />1 %s</html>", Lang.get(Lang.Str.SETUP_CHANNEL)));
      advancedMeasurementSettingsButton.setFont(advancedMeasurementSettingsButton.getFont().deriveFont(11f));
      advancedMeasurementSettingsButton.setForeground(Color.DARK_GRAY);
      advancedMeasurementSettingsButton.setHorizontalAlignment(SwingConstants.LEFT);
      advancedMeasurementSettingsButton.setFocusable(false);
      advancedMeasurementSettingsButton.setMargin(new Insets(5, 5, 5, 5));
      advancedMeasurementSettingsButton.addActionListener(this);
    }
    
    return advancedMeasurementSettingsButton;
  }
  
  /**
   * <b>Liefert den Button zur Öffnung des Dialogs für die Spannungsversorgung.</b><br><br>
   *
   * @return Button
   */
  protected JButton getSupplySettingsButton()
  {
    if (supplyButton == null) {
      // Starts showing both supplies off, in the disabled colour; refreshButtonText later sets
      // text and colour from the device.
      supplyButton = new GradientButton(String.format("<html>%s 1: %s<br />%s 2: %s</html>", Lang.get(Lang.Str.SETUP_SUPPLY), Lang.get(Lang.Str.OFF), Lang.get(Lang.Str.SETUP_SUPPLY), Lang.get(Lang.Str.OFF)));
      supplyButton.setFont(supplyButton.getFont().deriveFont(11f));
      supplyButton.setBackground(Const.DISABLE_SUPPLY_COLOR);
      supplyButton.setForeground(Color.DARK_GRAY);
      supplyButton.setHorizontalAlignment(SwingConstants.LEFT);
      supplyButton.setMargin(new Insets(5, 5, 5, 5));
      supplyButton.addActionListener(this);
    }
    
    return supplyButton;
  }

  protected JButton getCorrelationButton()
  {
    if (corrButton == null) {
      // Shows correlations and averages from config; refreshButtonText rewrites the text after
      // changes.
      corrButton = new GradientButton(String.format("<html>%d %s<br />%d %s</html>",getConfigNCorr(),Lang.get(Lang.Str.CORR),getConfigNAvg(),Lang.get(Lang.Str.AVER)));
      corrButton.setFont(corrButton.getFont().deriveFont(11f));
      corrButton.setForeground(Color.DARK_GRAY);
      corrButton.setHorizontalAlignment(SwingConstants.LEFT);
      corrButton.setFocusable(false);
      corrButton.setMargin(new Insets(5, 5, 5, 5));
      corrButton.addActionListener(this);
    }
    
    return corrButton;
  }

  protected JButton getConnectivitySchematicButton() {
    if (schematicButton == null) {
    	// Opens the connectivity schematic dialog through actionPerformed.
    	schematicButton = new GradientButton("?");
        schematicButton.setFocusable(false);
        schematicButton.addActionListener(this);
    }
    
    return schematicButton;
  }

  /**
   * Finds the highest usable offset for device, tab and carrier, then enables upper points up to
   * it and disables the rest. Example: 10 MHz carrier, 100 MHz device maximum, PhN tab: below 130
   * MHz gives 50 MHz, below 60 MHz gives 20 MHz, below 23 MHz gives 10 MHz, below 12 MHz gives 5
   * MHz, and the 7 MHz step does not apply, so the result is 5 MHz.
   */
  public void refreshOffsetRangeEnables() {
    double absMax = ConnectionHandler.getCurrentDevice().getOffsetMax(); // platform max
    double curMax = ((this instanceof ANATETab) || (this instanceof FNATETab)) ? 40000000 : absMax; // AN-/FN-ATE 40 MHz
    // Read before the enable ranges change, to tell whether the upper thumb sat at the old top.
    double oldAbsMax = getOffsetSlider().getHighestEnabledUpperPoint();
    double curUpperValue = getOffsetSlider().getUpperValueDouble();
    
    // limit the maximum offset depending on the carrier frequency
    if(!(ConfigManager.getConfig().frequency <= 100000)){
    	// The caps go from high to low carrier and each later one is stricter, so the last
    	// matching line wins. A NaN frequency passes the outer test but none of these, leaving
    	// curMax at the device or ATE limit.
    	if(ConfigManager.getConfig().frequency < 130000000 && curMax > 60000000 ) curMax = 50000000;
        if(ConfigManager.getConfig().frequency < 60000000 && curMax > 20000000 ) curMax = 20000000;
        if(ConfigManager.getConfig().frequency < 23000000 && curMax > 10000000 ) curMax = 10000000;
        if(ConfigManager.getConfig().frequency < 12000000 && curMax > 5000000  ) curMax = 5000000 ;
        if(ConfigManager.getConfig().frequency < 7000000  && curMax > 2500000  ) curMax = 2000000  ;
        if(ConfigManager.getConfig().frequency < 2500000  && curMax > 1000000  ) curMax = 1000000  ;
        if(ConfigManager.getConfig().frequency < 1000000   && curMax > 100000    ) curMax = 100000    ;
    }else{
    	// Carriers at or below 100 kHz get 100 MHz instead of the device or ATE limit.
    	curMax = 100000000;
    }
    
    // The +1 keeps a point lying exactly at curMax inside the enabled range; everything above it,
    // up to 200 MHz, is disabled.
    getOffsetSlider().setEnablePointsInUpperRange(10,curMax  + 1  , true);
    getOffsetSlider().setEnablePointsInUpperRange(curMax  + 1  , 200000000, false);
    
    // The upper thumb follows the new top only if it was already at the old top. Example: at 100
    // MHz with a new curMax of 5 MHz it moves to 5 MHz; a value of 1 MHz below the old top stays
    // before snapping.
    if (curUpperValue >= oldAbsMax) getOffsetSlider().setUpperValueDouble(curMax);
    getOffsetSlider().snapSliders();
  }

  /**
   * <b>Liefert Slider für die Offsetfrequenz.</b><br><br>
   *
   * @return Eingabefeld
   */
  protected APRangeSlider getOffsetSlider() {
    // Points run from 0.01 Hz to 100 MHz (40 MHz for the two ATE tabs); everything above 100 kHz
    // starts disabled until refreshOffsetRangeEnables enables it.
    if (offsetSlider == null) {
      offsetSlider = new APRangeSlider();
      offsetSlider.setSliderSize(2f);

      offsetSlider.clearPoints();
      offsetSlider.addNewPoint(0.01, "0.01");
      offsetSlider.addNewPoint(0.1, "0.1");
      offsetSlider.addNewPoint(1, "1");
      offsetSlider.addNewPoint(10, "10");
      offsetSlider.addNewPoint(100, "100");
      offsetSlider.addNewPoint(1000, "1k");
      offsetSlider.addNewPoint(10000, "10k");
      offsetSlider.addNewPoint(100000, "100k");      
      offsetSlider.addNewPoint(1000000, "1M", false); // initial disabled
      offsetSlider.addNewPoint(2000000, "2M", false); // initial disabled
      offsetSlider.addNewPoint(5000000, "5M", false); // initial disabled
      offsetSlider.addNewPoint(10000000, "10M", false); // initial disabled
      offsetSlider.addNewPoint(20000000, "20M", false); // initial disabled
      if (this instanceof ANATETab || this instanceof FNATETab) {
        offsetSlider.addNewPoint(40000000, "40M", false); // initial disabled
      } else {
        offsetSlider.addNewPoint(50000000, "50M", false); // initial disabled
        offsetSlider.addNewPoint(100000000, "100M", false); // initial disabled
      }
      // The upper thumb starts at the highest enabled point, 100 kHz, and the lower thumb at 10
      // Hz.
      offsetSlider.setUpperValueDouble(offsetSlider.getHighestEnabledUpperPoint());     
      offsetSlider.setLowerValueDouble(10);
      
      // Offset config is updated only on mouse release, not while dragging, and always through a
      // background thread.
      offsetSlider.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
        	updateOffsetRangeThreaded();
        }
      });
    }

    return offsetSlider;
  }
  
  /**
   * Coalesces offset updates: while one thread is pending, further calls return. The thread waits
   * until any running measurement stops and then reads the slider as it is at that moment, so the
   * latest position is applied even if intermediate requests were dropped. refreshOffsetRange runs
   * on this thread, not on the Swing event thread.
   */
  protected void updateOffsetRangeThreaded(){
	if (rangeQueued) return;
	rangeQueued = true;
	
	new Thread(new Runnable() {
		
		@Override
		public void run() {
			try{
				ThreadManager.waitForMeasurementToStop();
				refreshOffsetRange();
			}catch(Exception e){
				Log.exception(e);
			}finally{
				// Cleared in finally, so a failed refresh does not block later requests.
				rangeQueued = false; // empty queue
			}
		}
		
	},"refreshOffsetRange").start();
  }

  /**
   * Identifies the channel by slider identity and writes its low and high values both to the
   * device reference's external tune limits and to the plot panel's ch1/ch2 tune range; any other
   * slider is ignored.
   */
  public void updateExternalTuneRange(RangeSliderModule slider){
	  APDevice device = ConnectionHandler.getCurrentDevice();
	  if (slider == getTuneASlider_new()) {
		  device.getReference(Board.A).setExternalTuneMin(slider.getValueLow());
		  device.getReference(Board.A).setExternalTuneMax(slider.getValueHigh());

		  plotPanel.getAdvMeasConfig().ch1.lTRg = slider.getValueLow(); 
		  plotPanel.getAdvMeasConfig().ch1.uTRg = slider.getValueHigh();
	  }else if (slider == getTuneBSlider_new()) {
		  device.getReference(Board.B).setExternalTuneMin(slider.getValueLow());
		  device.getReference(Board.B).setExternalTuneMax(slider.getValueHigh());

		  plotPanel.getAdvMeasConfig().ch2.lTRg = slider.getValueLow(); 
		  plotPanel.getAdvMeasConfig().ch2.uTRg = slider.getValueHigh();
	  }	  
  }
  
  protected RangeSliderModule getTuneASlider_new(){
		if (tuneASlider2 == null) {

			tuneASlider2 = new RangeSliderModule(0.0, 3, -5, 20, "V",0.5,0.01);
			tuneASlider2.addRangeSliderListener(new RangeSliderListener() {

				@Override
				public void rangeChanged(double newmin, double newmax) {
					Log.w("new value channel A: %.1fV to %.1fV", newmin, newmax);
					// upper tune limit must not be below 2.5 V
					if (newmax < 2.5) {
						// Example: dragging the upper thumb to 1.8 V resets it to 2.5 V and this
						// call stores nothing; only ranges whose upper value is at least 2.5 V
						// reach updateExternalTuneRange.
						tuneASlider2.setValueHigh(2.5);
						return;
					}
					updateExternalTuneRange(tuneASlider2);
				}
			});
		}
		return tuneASlider2;
	}
	
  protected RangeSliderModule getTuneBSlider_new(){
		if (tuneBSlider2 == null) {
			tuneBSlider2 = new RangeSliderModule(0.0, 3, -5, 20, "V",0.5,0.01);
			tuneBSlider2.addRangeSliderListener(new RangeSliderListener() {

				@Override
				public void rangeChanged(double newmin, double newmax) {
					Log.w("new value channel B: %.1fV to %.1fV", newmin, newmax);
					// upper tune limit must not be below 2.5 V
					if (newmax < 2.5) {
						tuneBSlider2.setValueHigh(2.5);
						return;
					}
					updateExternalTuneRange(tuneBSlider2);
				}
			});
		}
		return tuneBSlider2;
	}

  /**
   * Reverse of updateExternalTuneRange: the given reference's limits go into the slider and the
   * plot config of each board contained in channel. It uses the plotPanel field directly, so the
   * panel must already exist.
   */
  protected void setTuneSliderConfig(Board channel, Reference reference){
	  
	  Config.AdvMeasConfig cfgAdv = plotPanel.getAdvMeasConfig();
	  
	  if (channel.contains(Board.A)) {
		  getTuneASlider_new().setValueLow(reference.getExternalTuneMin());
		  getTuneASlider_new().setValueHigh(reference.getExternalTuneMax());
		  cfgAdv.ch1.lTRg = reference.getExternalTuneMin();
		  cfgAdv.ch1.uTRg = reference.getExternalTuneMax();
	  }
	  
	  if (channel.contains(Board.B)){
		  getTuneBSlider_new().setValueLow(reference.getExternalTuneMin());
		  getTuneBSlider_new().setValueHigh(reference.getExternalTuneMax());
		  cfgAdv.ch2.lTRg = reference.getExternalTuneMin();
		  cfgAdv.ch2.uTRg = reference.getExternalTuneMax();	  
	  }
  }
  
  /**
   * <b>Liefert ComboBox für die Referenzauswahl.</b><br><br>
   *
   * @return Eingabefeld
   */
  public APComboBox<ReferenceMode> getSelectReferenceComboBox2()
  {
    if (selectReferenceComboBox2 == null) {
      // The item order fixes the indices used elsewhere: 0 standard, 1 high sensitivity, 2 low
      // noise, 3 external.
      selectReferenceComboBox2 = new APComboBox<ReferenceMode>();
      selectReferenceComboBox2.setFont(selectReferenceComboBox2.getFont().deriveFont(15f).deriveFont(Font.PLAIN));
      selectReferenceComboBox2.addItem(ReferenceMode.INTERNAL_STANDARD);
      selectReferenceComboBox2.addItem(ReferenceMode.INTERNAL_HIGHSENS);
      selectReferenceComboBox2.addItem(ReferenceMode.INTERNAL_LOWNOISE);      
      selectReferenceComboBox2.addItem(ReferenceMode.EXTERNAL);
      // Selected at 3 before the listener is attached and at 0 after, so the combo starts on
      // internal standard; the listener returns unless a device is connected.
      selectReferenceComboBox2.setSelectedIndex(3);
      selectReferenceComboBox2.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Programmatic selections during refreshGui, and any change while disconnected, send
          // nothing to the device.
          if (refreshing || !ConnectionHandler.isConnected())
            return;
          
          // Panels and measurement selection are refreshed first; then the new mode is stored for
          // both boards and the matching reference mode command is sent. Low noise goes through
          // updateReferenceOscillatorMode instead of setReferenceMode.
          updateReferenceSelection();
          refreshMeasurementSelection();
          ReferenceMode rm = (ReferenceMode) selectReferenceComboBox2.getSelectedItem();
          if(rm == ReferenceMode.INTERNAL_STANDARD){
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.INTERNAL_STANDARD,Board.A);
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.INTERNAL_STANDARD,Board.B);
	          ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REF_MODE.addParameter("NORM"));
          }else if(rm == ReferenceMode.INTERNAL_HIGHSENS){
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.INTERNAL_HIGHSENS,Board.A);
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.INTERNAL_HIGHSENS,Board.B);
        	  ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REF_MODE.addParameter("HIGH"));
          }else if(rm == ReferenceMode.INTERNAL_LOWNOISE){
        	  ConnectionHandler.updateReferenceOscillatorMode("LN");
        	  ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REF_MODE.addParameter("LN"));
          }else if(rm == ReferenceMode.EXTERNAL){
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.EXTERNAL,Board.A);
        	  ConnectionHandler.getCurrentDevice().setReferenceMode(ReferenceMode.EXTERNAL,Board.B);
        	  ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REF_MODE.addParameter("EXT"));
          }
        }
      });

      selectReferenceComboBox2.setSelectedIndex(0);
    }

    return selectReferenceComboBox2;
  }
  
  /**
   * The channel A block is shown for an external reference, channel B only when cross-correlation
   * is also selected; invalidate marks the layout for recalculation.
   */
  public void showExternalReferencePanel() {
    boolean xcorrSelected = isCrosscorrelationSelected();
    boolean externalSelected = ((ReferenceMode) getSelectReferenceComboBox2().getSelectedItem()).isExternal();
    getReferenceAPanel().setVisible(externalSelected);
    getReferenceBPanel().setVisible(externalSelected && xcorrSelected);
    invalidate();
  }
  
  protected void updateReferenceSelection() {
	  // A null selection ends the update before showExternalReferencePanel casts it.
	  if (getSelectReferenceComboBox2().getSelectedItem() == null) return;
	  
	  Config.AdvMeasConfig advMeasOld = ConfigManager.getConfig().getAdvMeasConfig();
	  
    // While board A is external, both sensitivity fields show the stored values with three
    // decimals.
    if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
      getSensitivityATextField().setText(String.format("%.3f", advMeasOld.getSens(Board.A)));
      getSensitivityBTextField().setText(String.format("%.3f", advMeasOld.getSens(Board.B)));
    }

    boolean enableInt = (ReferenceMode) getSelectReferenceComboBox2().getSelectedItem() != ReferenceMode.EXTERNAL; // internal mode

    boolean enableLN = ConnectionHandler.getCurrentDevice().hasOptionLN();// low noise entry only with LN option

    // Index 2 is the low-noise entry; here only the LN option decides, without the internal-source
    // check used in refreshReferenceComboBox.
    getSelectReferenceComboBox2().setEnabled(2,enableLN);
    
    showExternalReferencePanel();
    invalidate();
    // The dialog is resized and the panels refreshed because the external blocks may have appeared
    // or disappeared.
    AdvancedMeasurementDialog.refreshSize();
         
    ConfigManager.refreshPanels();
  }
 
  /**
   * <b>Liefert eine vertikale Separatorlinie.</b><br><br>
   *
   * @return Separatorlinie
   */
  protected JSeparator getReferenceLeftSeparator()
  {
    if (referenceLeftSeparator == null) {
    	referenceLeftSeparator = new JSeparator(JSeparator.VERTICAL);
    }

    return referenceLeftSeparator;
  }

  protected JSeparator getReferenceInternalLeftSeparator()
  {
    if (referenceInternalLeftSeparator == null) {
    	referenceInternalLeftSeparator = new JSeparator(JSeparator.VERTICAL);
    }

    return referenceInternalLeftSeparator;
  }

  protected JSeparator getReferenceRightSeparator()
  {
    if (referenceRightSeparator == null) {
    	referenceRightSeparator = new JSeparator(JSeparator.VERTICAL);
    }

    return referenceRightSeparator;
  }
  
  /**
   * <b>Liefert das Text-Element für die Sensitivität.</b><br><br>
   *
   * @return Textlabel
   */
  protected JLabel getReferenceSensitivityLabel()
  {
    if (referenceSensitivityLabel == null) {
      referenceSensitivityLabel = new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_SENSITIVITY));
      referenceSensitivityLabel.setHorizontalAlignment(JLabel.RIGHT);
    }
    
    return referenceSensitivityLabel;
  }
  
  /**
   * <b>Liefert das Text-Element für den Tune-Bereich.</b><br><br>
   *
   * @return Textlabel
   */
  protected JLabel getReferenceTunerangeLabel()
  {
    if (referenceTunerangeLabel == null) {
      referenceTunerangeLabel = new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_TUNERANGE));
      referenceTunerangeLabel.setHorizontalAlignment(JLabel.RIGHT);
    }
    
    return referenceTunerangeLabel;
  }

  /**
   * <b>Liefert die Text-Elemente für die Zeilenbeschriftungen (leer, Kanal 1, Kanal 2, Modus).</b><br><br>
   *
   * @return Liste der Zeilen-Textlabels
   */
  protected JLabel[] getReferenceChannelRowLabels()
  {
    if (referenceChannelRowLabels == null) {
      // Index 2 is the channel 2 label, which refreshEnableState disables together with the B
      // sensitivity widgets when cross-correlation is off.
      referenceChannelRowLabels = new JLabel[4];
      // empty label intended
     referenceChannelRowLabels[0] = new JLabel();
      referenceChannelRowLabels[1] = new JLabel(Lang.get(Lang.Str.SETUP_CHANNEL) + " 1");
      referenceChannelRowLabels[2] = new JLabel(Lang.get(Lang.Str.SETUP_CHANNEL) + " 2");
      referenceChannelRowLabels[3] = new JLabel(Lang.get(Lang.Str.DIALOG_REFERENCES_MODE)); 
    }	
    return referenceChannelRowLabels;
  }
  
  /**
   * <b>Liefert den Button zur Messung der Referenzsensitivität von Kanal B.</b><br><br>
   *
   * @return Button
   */
  protected JButton getSensitivityBMeasureButton()
  {
    if (sensitivityBMeasureButton == null) {
      sensitivityBMeasureButton = new GradientButton(Lang.get(Lang.Str.DIALOG_REFERENCES_MEASSENSITIVITY));
      sensitivityBMeasureButton.setFocusPainted(false);
      sensitivityBMeasureButton.addActionListener(this);
    }
    
    return sensitivityBMeasureButton;
  }

 
  /**
   * <b>Liefert das Eingabefeld für die Referenzsensitivität von Kanal B.</b><br><br>
   *
   * @return Textfeld
   */
  public JTextField getSensitivityBTextField()
  {
    if (sensitivityBTextField == null) {
      sensitivityBTextField = new JTextField("13.4");
      sensitivityBTextField.setHorizontalAlignment(JTextField.RIGHT);
    }
    
    return sensitivityBTextField;
  }
  
  /**
   * <b>Setzt den Start-Button auf "Measure" und färbt ihn je nach Zustand ein.</b><br><br>
   */
  protected void setStartButtonReady()
  {
    // During the 300 ms toggle lockout neither this method nor setStartButtonBusy changes the
    // button, so timer ticks and refresh calls cannot undo a fresh toggle.
    if (toggleFlag) return;

    startButtonReady = true;
    Config config = ConfigManager.getConfig();
    
    // VCO ATE judges readiness by supply state; every other type by reference warm-up, frequency
    // stability and pulse parameters.
    boolean isVCOATE = (ConfigManager.getSelectedMeasurementType() == MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT);
    boolean isANATE = (ConfigManager.getSelectedMeasurementType() == MeasurementType.AN_ATE_MEASUREMENT);
    Config.SigDetConfig cfgSd = config.getSigDetConfig();
    boolean noPower = false, refErr = false;
    
    if (!isVCOATE) { // not VCO ATE
      // Warm-up or an unstable frequency outranks every pulse rule. Example, not VCO ATE: pulsed,
      // not AN ATE, beat not low, pulse rate 500 (below 1000) gives the wait colour; rate 5000
      // with duty cycle 0.5 gives the enable colour.
      refErr = (ConnectionHandler.getCurrentDevice().isWaitingForLNReferenceWarmup() || !ConfigManager.stableFrequency);
      if (refErr) getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
      else if (cfgSd.plsEn && isANATE & ConfigManager.pulsedBeatLow) getStartButton().setBackground(Const.ENABLE_WAIT_COLOR );
      else if (cfgSd.plsEn && !isANATE & ConfigManager.pulsedBeatLow) getStartButton().setBackground(Const.ENABLE_STOP_COLOR); // low beat
      else if (cfgSd.plsEn && !isANATE & (cfgSd.plsRt < 1000 || cfgSd.dc < 0.02)) getStartButton().setBackground(Const.ENABLE_WAIT_COLOR ); 
      else getStartButton().setBackground(Const.ENABLE_COLOR);
    }else { // VCO ATE ready state
      boolean enableCurrent = VCOATEManager.enableCurrent;
      boolean enablePushing = VCOATEManager.enablePushing;
      boolean supplyOn1 = VCOATEManager.supplyOn1;
      
      double supply1Voltage = VCOATEManager.supply1;
      // Wait colour when the current or pushing measurement is enabled but supply 1 is off or at 0
      // V or below.
      noPower = ((enableCurrent || enablePushing) && (!supplyOn1 || supply1Voltage <= 0)); // supply off?
      if (noPower) getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
      else getStartButton().setBackground(Const.ENABLE_COLOR);
    }
    // The label is always reset to "Measure"; the ready cases differ only in colour.
    getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
  }
  
  /**
   * <b>Setzt den Start-Button auf "Stop" und färbt ihn rot.</b><br><br>
   */
  protected void setStartButtonBusy()
  {
    if (toggleFlag) return;

    // Busy always means the stop colour and the "Stop" label.
    startButtonReady = false;
    getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
    getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_STOP));
  }
  
  /**
   * Static, so one lockout covers all tabs.
   */
  protected static boolean toggleFlag = false;
  /**
   * <b>Schaltet Status des Haupttasters im Tab um.</b><br><br>
   *
   */
  protected void toggleStartButtonStatus()
  {
    if (toggleFlag) return;

    // The visual state flips first, then the request matching the new state is queued: now ready
    // means the user pressed "Stop", so STOP is queued; now busy queues START_MEASUREMENT.
    synchronized (getStartButton()) {
      if (startButtonReady)
        setStartButtonBusy(); // startButton shows "Stop"
      else
        setStartButtonReady(); // show "Measure"
      
      if (startButtonReady) {
        ThreadManager.addMeasRequest(eMeasRequest.STOP);
      } else {
        ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
      }
      
      // Set after the setStartButton* calls because both return at once while it is true; the
      // thread clears it after 300 ms even if the sleep fails.
      toggleFlag = true;
      new Thread(new Runnable() {
        public void run() {
          try {
            ThreadManager.sleepMs(300); // wait some time before start button can toggle again
          } catch (Exception e) {
          }
          toggleFlag = false;
        }
      }, "waitForStartButton").start();
    }
  }

  /* [ ActionListener controller ] */
  
  public void actionPerformed(ActionEvent e) {
    // Sources are matched by identity against the lazily created widgets; the cast requires every
    // registered source to be a JComponent.
    JComponent source = (JComponent) e.getSource();
    
    if (source == getSupplySettingsButton()) {
      showUserSupplyDialog();
    } else if (source == getCorrelationButton()) {
      showUserCorrelationDialog();
    } else if (source == getAdvancedMeasurementSettingsButton()) {
       // A new dialog is opened each time, prefilled from config and from board A's reference
       // mode.
       Config config = ConfigManager.getConfig();
       AdvancedMeasurementDialog amd = new AdvancedMeasurementDialog(p,this,getConfigNCorr(),getConfigNAvg());
       Config.AdvMeasConfig am = config.getAdvMeasConfig();
       amd.setInitalValues(config.spurThreshold, am.bwPLL, am.autoPLL, am.att, am.autoAtt,ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A));          
       amd.showSettingsDialog(ConfigManager.getConfig()); 
     } else if (source == getConnectivitySchematicButton()) {
      new ConnectivitySchematicDialog(p).showDialog();
    } else if (source == getStartButton()) {
       toggleStartButtonStatus();
     } else if (source == getContinuousMeasurementCheckBox()) {
       ConfigManager.getConfig().setContMeas(getContinuousMeasurementCheckBox().isSelected());
     } else if (source == getSensitivityAMeasureButton()){
    	 // The channel's tune range is pushed to the device reference before the sensitivity
    	 // measurement request is queued.
    	 updateExternalTuneRange(getTuneASlider_new());
    	 ThreadManager.addMeasRequest(eMeasRequest.START_SENSITIVITYA);
     } else if (source == getSensitivityBMeasureButton()){
    	 updateExternalTuneRange(getTuneBSlider_new());
    	 ThreadManager.addMeasRequest(eMeasRequest.START_SENSITIVITYB);
     }
  }
  

  /* [ Dialogs ] */

  /**
   * <b>Zeigt den Dialog für die Spannungsversorgung.</b><br><br>
   */
	private void showUserSupplyDialog() {
		
	// doInBackground runs off the Swing thread. Periodic measurements are blocked while the dialog
	// is shown, and the previous flag value is restored after showDialog returns.
	class VoltagesDialogTask extends SwingWorker<Void, Void> {

		@Override
		protected Void doInBackground() throws Exception {
			boolean blocked = ThreadManager.periodicMeasurementsBlocked;			
			ThreadManager.periodicMeasurementsBlocked = true;
			VoltagesDialog vDialog = new VoltagesDialog();			
			Log.d("showUserSupplyDialog: inited");
            vDialog.showDialog(); 
            ThreadManager.periodicMeasurementsBlocked = blocked;
            return null;
		}
	}	
	new VoltagesDialogTask().execute();
  }

  /**
   * <b>Zeigt den Dialog für Korrelationen und Mittelungen.</b><br><br>
   */
  private void showUserCorrelationDialog() {
	  new CorrelationDialog(this).showDialog();
  }
  
  public void refreshMeasurementSelection() {
	  // Stores the combo's choice in the per-type config, then asks ConfigManager for a
	  // MEAS_SELECTION GUI refresh.
	  setCurrentReferenceMeasurement(getRefMeasurement());  
    ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
  }
  
  private RefMeas getCurrentReferenceMeasurement() {
    Config config = ConfigManager.getConfig();
    // Only PhN, AdditivePhN and FFT tabs have their own section; every other tab reads the phase
    // noise section.
    if (this instanceof PhNTab) {
      return config.pn.adv.refMeas;
    } else if (this instanceof AdditivePhNTab) {
      return config.apn.adv.refMeas;
    } else if (this instanceof FFTAnalyzerTab) {
      return config.bn.adv.refMeas;
    }else{
      return config.pn.adv.refMeas;
    }
  }

  private void setCurrentReferenceMeasurement(RefMeas m) {
    Config config = ConfigManager.getConfig();
    // Matching writes for PhN, AdditivePhN and FFT tabs; any other tab stores nothing, so its
    // selection lives only in the combo box.
    if (this instanceof PhNTab) {
      config.pn.adv.refMeas = m;
    }

    if (this instanceof AdditivePhNTab) {
      config.apn.adv.refMeas = m;
    } else if (this instanceof FFTAnalyzerTab) {
      config.bn.adv.refMeas = m;
    }

  }
  
  protected RefMeas getRefMeasurement(){
	  // Compares the combo text with every RefMeas description in turn; with no match the result
	  // is SINGLE.
	  for (RefMeas refMeas : RefMeas.values()) {
	    	if (getMeasurementSelectionComboBox().getSelectedItem().equals(refMeas.getDesc()))
	    		return refMeas;
	    }
	 return RefMeas.SINGLE;
  }

  /**
   * <b>Liest aktuellen Offsetslider aus und schreibt die Werte in die globale Config.</b><br>
   * Bei geänderten Werten wird der entsprechende Befehl an das Gerät gesendet.<br><br>
   */
  public void refreshOffsetRange() {
    // Returns during refreshGui, so programmatic thumb moves are not sent to the device.
    if (refreshing)
      return;
    
    double lowerValue = getOffsetSlider().getLowerValueDouble();
    double upperValue = getOffsetSlider().getUpperValueDouble();
    
    // The branch follows the measurement type selected in ConfigManager, not this tab's class. AN,
    // FN and the default branch send a command only for a bound that changed, formatted with two
    // decimals; APN and BB only store. Example: lower bound 10 → 100 with the upper unchanged
    // sends only the min command with "100.00".
    switch (ConfigManager.getSelectedMeasurementType()) {
      case AN_ATE_MEASUREMENT:
        if (ConfigManager.getConfig().an.off.offFreqMin != lowerValue) {
        	ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_AN_OFFSET_MIN.addParameter(String.format("%.2f", lowerValue)));
        }
        ConfigManager.getConfig().an.off.offFreqMin = lowerValue;
        
        if (ConfigManager.getConfig().an.off.offFreqMax != upperValue) {
        	ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_AN_OFFSET_MAX.addParameter(String.format("%.2f", upperValue)));
        }
        ConfigManager.getConfig().an.off.offFreqMax = upperValue;
        break;

      case APN_MEASUREMENT:
        ConfigManager.getConfig().apn.off.offFreqMin = lowerValue;
        ConfigManager.getConfig().apn.off.offFreqMax = upperValue;
        break;

      case BB_MEASUREMENT:
        ConfigManager.getConfig().bn.off.offFreqMin = lowerValue;
        ConfigManager.getConfig().bn.off.offFreqMax = upperValue;
        break;
      case FN_ATE_MEASUREMENT:
          if (ConfigManager.getConfig().fn.off.offFreqMin != lowerValue) {
          	ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_FN_OFFSET_MIN.addParameter(String.format("%.2f", lowerValue)));
          }
          ConfigManager.getConfig().fn.off.offFreqMin = lowerValue;
          
          if (ConfigManager.getConfig().fn.off.offFreqMax != upperValue) {
          	ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_FN_OFFSET_MAX.addParameter(String.format("%.2f", upperValue)));
          }
          ConfigManager.getConfig().fn.off.offFreqMax = upperValue;
          break;
      default:
        if (ConfigManager.getConfig().pn.off.offFreqMin != lowerValue) {
          ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_PN_OFFSET_MIN.addParameter(String.format("%.2f", lowerValue)));
        }
        ConfigManager.getConfig().pn.off.offFreqMin = lowerValue;
        if (ConfigManager.getConfig().pn.off.offFreqMax != upperValue) {
          ConnectionHandler.sendCommand(Board.NONE,SCPI.CMD_ATE_PN_OFFSET_MAX.addParameter(String.format("%.2f", upperValue)));
        }
        ConfigManager.getConfig().pn.off.offFreqMax = upperValue;
        break;
    }
    
    // Requests an OFFSET_RANGE GUI refresh so the slider shows the stored bounds.
    ConfigManager.refreshGui(Config.GuiUpdate.OFFSET_RANGE); // GUI aktualisieren
  }  

public void setStartMeasurement(boolean startMeas){
	// Sets the global beat-valid flag, which refreshGui uses for the shown frequency and beat
	// power, then switches the button.
	ConfigManager.beatValid = true;
	
	if (startMeas)
		setStartButtonBusy();
	else
		setStartButtonReady();
}
	/**
	 * The trace setters below pass their data unchanged to the plot panel.
	 */
	public void setTrace(double[][] aSpecLine, double[][] varianceData, boolean support, PlotInfo aSpecLineInfo, List<Spur2> detectedSpurs) {
		getPlotPanel().setTraceData(aSpecLine, varianceData, support, aSpecLineInfo, detectedSpurs);
	}

	public void setShadowTrace(double[][] aSpecLine, ISample.eUnit aUnit) {
		getPlotPanel().setShadowTraceData(aSpecLine, aUnit);
	}
	
	public void setSpecLine(List<double[]> aSpecLine, eUnit aUnit) {
		getPlotPanel().setSpecLine(aSpecLine,aUnit);
	}
	
	public void setVarianceTrace(double[][] aTrend, ISample.eUnit aUnit) {
		getPlotPanel().setVarianceTraceData(aTrend, aUnit);
	}
	
  public void setTimeTrace(double[][] dilTimeData, APAxes axes, double fStart, double fEnd, int fmDeviation, boolean pulses) {
		getPlotPanel().setTimeTrace(dilTimeData, axes, fStart, fEnd, fmDeviation, pulses);
	}

	public void setTimeMarker(Marker3 m3) {
		getPlotPanel().setTimeMarker(m3);
	}

	public void setFreqTrace(double[][] magData, double[][] phData, double[][] iqData, double fBegin, double fEnd) {
		getPlotPanel().setFreqTrace(magData, phData, iqData, fBegin, fEnd);
	}
  
  /**
   * <b>Hängt eine Rohnachricht an die Statusausgabe an.</b><br><br>
   */
  public void printRawMessage(String message){
    // Each raw message starts a new line with "> " and the view scrolls to the end; unlike
    // printMessage, no line limit is applied.
    getStatusArea().append("\n> " + message);
    getStatusArea().setCaretPosition(getStatusArea().getText().length());
  }

  /**
   * <b>Schreibt eine Statusnachricht in die Statusausgabe.</b><br><br>
   *
   * @param messageCode Nachrichtentyp
   * @param channel Kanal
   * @param message Nachricht
   * @param args zusätzliche Werte der Nachricht
   */
  public void printMessage(eStat messageCode, Board channel, String message, double... args){
	
    // Channel label: A gives "1", B gives "2", BOTH gives "1+2", anything else an empty string.
    String ch = (channel==Board.A) ? "1" : ((channel==Board.B) ? "2" : ((channel==Board.BOTH) ? "1+2" : ""));
    // Lines get a leading newline only when the log already has text, so the first line starts at
    // the top.
    String linePrefix = (getStatusArea().getText().isEmpty()) ? ("") : ("\n");

    String curLine = "";
    // replace overwrites the whole log with curLine, usually built from the current text by
    // addAfterLastStringOccurence; append adds curLine at the end. Cases that set neither leave
    // both the log and the ConfigManager status untouched.
    boolean replace = false, append = false;

    switch (messageCode) {
      case INVALID_SEND:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_INVALID_SEND);
        // De-duplication: a message already anywhere in the log is not added again; the empty
        // append that follows still passes an empty excerpt to ConfigManager.setStatus.
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case USB_INVALID_DATA:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_USB_INVALID_DATA);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case NO_REPLY:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_NO_REPLY);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case NO_IDN:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_NO_IDN);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case CON_FAILURE:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_CON_FAILURE);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case OLD_FW:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_OLD_FW);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;

      case ERR_ATE_DATA:
    	  append = true;
    	  curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ERR_ATE_DATA);
    	  if (getStatusArea().getText().contains(curLine.trim()))
    		  curLine = "";
    	  break;
          
      case CON_ESTABLISHED:
        // Replaces the whole log with this single line.
        replace = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_CON_ESTABLISHED);
        break;
		
      case READY:
        replace = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_READY);
        break;

      case DISCON_ESTABLISHED:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DISCON_ESTABLISHED);
        break;

      case DEVICE_TEST_SUCCESS:
        append = true;
        curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_SUCCESS);
        break;

      case DEVICE_TEST_ERROR:
        append = true;
        // Codes -1 to -4 in args[0] pick their own error text, any other value the fifth; a second
        // line with the sixth text always follows.
        Log.i("TST ERROR:"+args[0]);
        if (args[0] == -1.0) {
          curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR1);
        }else if (args[0] == -2.0) {
          curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR2);
        }else if (args[0] == -3.0) {
          curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR3);
        }else if (args[0] == -4.0) {
          curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR4);
        }else{
        	curLine = curLine + linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR5);
          	}
        curLine = curLine + "\n>         " + Lang.get(Lang.Str.CONSOLE_DEVICE_TEST_ERROR6);
        
        break;

      case NO_DUT:
	      // Signal-state cases set the global currentSignalMessage and copy its text into the
	      // signal panel without touching the log; updateStartButtonEnable and
	      // refreshMeasurementButtonColor then react to that message.
	      ConfigManager.currentSignalMessage = SignalInformation.Message.INVALID_NO_SIGNAL;
    	  SignalInformation.copyMessage(SignalInformation.createMessage(ConfigManager.currentSignalMessage),signalPanel.getSignalInformation());
    	  signalPanel.updateSignalMessage();    	  
	      break;

      case VALID_DUT:
	      ConfigManager.currentSignalMessage = SignalInformation.Message.VALID_SIGNAL_DETECTED;
	      SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.VALID_SIGNAL_DETECTED),signalPanel.getSignalInformation());
	      signalPanel.updateSignalMessage();
    	  break;

      case INVALID_DUT_POWER_OVERLOAD:
      	  ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_AN_POWER_OVERLOAD;
      	  SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_AN_POWER_OVERLOAD),signalPanel.getSignalInformation());
      	  signalPanel.updateSignalMessage();
		  break;

      case INVALID_DUT_POWER_LOW:
          ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_AN_LOW_POWER;
          SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_AN_LOW_POWER),signalPanel.getSignalInformation());
          signalPanel.updateSignalMessage();
        break;
      case LOW_POWER:
          ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_POWER_LOW;
          SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_POWER_LOW),signalPanel.getSignalInformation());
          signalPanel.updateSignalMessage();
        break;
      case LOW_PEAKPOWER:
          ConfigManager.currentSignalMessage = SignalInformation.Message.INVALID_SIGNAL_PULSE_LOW_POWER;
          SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.INVALID_SIGNAL_PULSE_LOW_POWER),signalPanel.getSignalInformation());
          signalPanel.updateSignalMessage();
        break;
      case LOW_PRF:
          ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW_PRF;
          SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW_PRF), signalPanel.getSignalInformation());
          signalPanel.updateSignalMessage();
        break;
      case LOW_DUTYCYCLE:
    	  ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW_DC;
    	  SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW_DC), signalPanel.getSignalInformation());
    	  signalPanel.updateSignalMessage();
        break;
      case LOW_PULSEWIDTH:
    	  ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW;
    	  SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_PULSE_LOW), signalPanel.getSignalInformation());
    	  signalPanel.updateSignalMessage();
        break;
      case HIGH_DUTYCYCLE:
    	  ConfigManager.currentSignalMessage = SignalInformation.Message.WARNING_SIGNAL_PULSE_NO_DC;
    	  SignalInformation.copyMessage(SignalInformation.createMessage(SignalInformation.Message.WARNING_SIGNAL_PULSE_NO_DC), signalPanel.getSignalInformation());
    	  signalPanel.updateSignalMessage();
        break;
      case NO_LOCK:
    	  append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_NO_LOCK);
        break;

      case START_MEASUREMENT_PROCESS:
        replace = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_START_MEASUREMENT_PROCESS);
        break;

      case DONE_MEASUREMENT_PROCESS:
      {
        double measTime = args[0];
        // A negative args[0] leaves out the total time.
        String measTimeText =  ( measTime < 0 ) ? ("") : (String.format(" (%s: %s)", Lang.get(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS_TIMETOTAL), Helper.getTimeStr_s(measTime)));
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS) + measTimeText;
        break;
      }

      case STOP_MEASUREMENT_PROCESS:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS);
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;
        
      case WARN_MEASUREMENT_PROCESS_SATURATED:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_WARN_MEASUREMENT_PROCESS_SATURATED);
        break;
        
      case STOP_MEASUREMENT_PROCESS_SATURATED:
        append = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS_SATURATED);
        break;
      case STOP_MEASUREMENT_PROCESS_POWER:
          append = true;
          curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS_POWER);
          break;

      case STOP_MEASUREMENT_PROCESS_TUNE:
          append = true;
          curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS_TUNE);
          break;
      case STOP_MEASUREMENT_PROCESS_FREQ:
          append = true;
          curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS_FREQ);
          break;
        
      case ERR_JUST_MEASURE:
        replace = true;
        curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ERR_JUST_MEASURE);      

        break;

      case START_DETECT_BEATFREQ:
        append = true;
        curLine = String.format("%s> CH%s: %s...", linePrefix, ch, Lang.get(Lang.Str.CONSOLE_DETECT_BEATFREQ));
        
        break;

      case DONE_DETECT_BEATFREQ:
        String beatFreqTime = String.format(" -> %s (%s)", Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0]));

        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_DETECT_BEATFREQ), "...", beatFreqTime, linePrefix);
        break;

      case ERR_DETECT_BEATFREQ:
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_DETECT_BEATFREQ), "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED) + " (CH" + ch + ")", linePrefix);
        break;

      case START_FDUT_SEARCH:
        append = true;
        curLine = String.format(((getStatusArea().getText().isEmpty()) ? "" : (""+linePrefix)) + "> " + Lang.get(Lang.Str.CONSOLE_FDUT_SEARCH));
        break;

      case DONE_FDUT_SEARCH: // args[0]: DUT Freq / args[1]: Time
        // args[1] below 0 gives an empty suffix, so the "..." is simply removed; args[0] of 0 or
        // less marks a failed search and uses the DONE_FDUT_SEARCH1 text as marker.
        String time = ( args[1] < 0 ) ? ("") : (String.format(" -> %s (%s)", Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[1])));
        replace = true;
        if (args[0] <= 0) {
        	curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_DONE_FDUT_SEARCH1), "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED), linePrefix);
        }else{ 
        	curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_FDUT_SEARCH), "...", time, linePrefix);
        }

        // The offset limits depend on the carrier frequency in config, which a finished search may
        // have changed.
        refreshOffsetRangeEnables();
     
        break;
        
      case STOP_FDUT_SEARCH:
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " +  Lang.get(Lang.Str.CONSOLE_FDUT_SEARCH), "...", " -> " +  Lang.get(Lang.Str.CONSOLE_STOPPED), linePrefix);
        refreshOffsetRangeEnables();
        break;
        
      case WARN_FDUT_SEARCH:
        append = true;
        curLine = String.format("> " +  Lang.get(Lang.Str.CONSOLE_WARN_FDUT_SEARCH));
        if (getStatusArea().getText().contains(curLine.trim()))
          curLine = "";
        break;
      case UNWARN_FDUT_SEARCH:
        replace = true;
        // replaceAll treats the localized warning text as a regular expression, so characters with
        // regex meaning in it are not matched literally.
        curLine = this.getStatusArea().getText().replaceAll(Lang.get(Lang.Str.CONSOLE_WARN_FDUT_SEARCH), "");
        break;

      case START_ADJUST_INATT:
        append = true;
        curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ADJUST_INATT));
        break;

      case DONE_ADJUST_INATT: // args[1]: Time
        time = ( args[1] < 0 ) ? ("") : (String.format(" -> %s (%s)", Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[1])));
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_ADJUST_INATT), "...", time, linePrefix);
        break;
        
      case ERR_ADJUST_INATT:
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " +  Lang.get(Lang.Str.CONSOLE_ERR_ADJUST_INATT), "...", " -> " +  Lang.get(Lang.Str.CONSOLE_FAILED), linePrefix);
        break;

      case START_ADJUST_LNA:
        append = true;
        curLine = String.format(linePrefix + "> " +  Lang.get(Lang.Str.CONSOLE_ADJUST_LNA));
        break;

      case DONE_ADJUST_LNA: // args[0]: Time
        time = ( args[0] < 0 ) ? ("") : (String.format(" -> %s (%s)", Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0])));
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_ADJUST_LNA), "...", time, linePrefix);
        break;

      case ERR_ADJUST_LNA:
        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " +  Lang.get(Lang.Str.CONSOLE_ADJUST_LNA), "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED), linePrefix);
        break;

      case START_DETECT_REF_SENS:
        append = true;
        curLine = String.format(linePrefix + "> REF%s: " +  Lang.get(Lang.Str.CONSOLE_DETECT_REF_SENS), ch);
        break;

      case DONE_DETECT_REF_SENS: // args[1]: sensitivity, args[2]: voltage
        String act = String.format(" -> %s (%s %s/%s) %s =%s %s", Lang.get(Lang.Str.CONSOLE_DONE), String.format("%.1f", args[1]),Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_VOLT) ,Lang.get(Lang.Str.CONSOLE_DONE_DETECT_REF_SENS), String.format("%.1f", args[2]), Lang.get(Lang.Str.UNIT_VOLT));

        replace = true;
        // args[1] is the sensitivity and args[2] the voltage; the sensitivity is also written,
        // with one decimal, into the field of each addressed board that is in external mode.
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), Lang.get(Lang.Str.CONSOLE_DETECT_REF_SENS), "...", act, linePrefix);
        
        //show the measured sensitivity value of the channel
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal() && channel.contains(Board.A)) {
        	getSensitivityATextField().setText(String.format("%.1f", args[1]));
        }
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal() && channel.contains(Board.B)) {
        	getSensitivityBTextField().setText(String.format("%.1f", args[1]));
        }
        break;
        
      case ERR_DETECT_REF_SENS:
        replace = true;
        // A failure also reports both values and writes args[1] into the fields the same way as a
        // success.
        act = String.format(" -> %s (%s %s/%s) %s =%s %s",  Lang.get(Lang.Str.CONSOLE_FAILED), String.format("%.1f", args[1]),Lang.get(Lang.Str.UNIT_HZ),  Lang.get(Lang.Str.UNIT_VOLT), Lang.get(Lang.Str.CONSOLE_ERR_DETECT_REF_SENS), String.format("%.1f", args[2]), Lang.get(Lang.Str.UNIT_VOLT));
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), Lang.get(Lang.Str.CONSOLE_DETECT_REF_SENS), "...", act, linePrefix);
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal() && channel.contains(Board.A)) {
        	getSensitivityATextField().setText(String.format("%.1f", args[1]));
        }
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B).isExternal() && channel.contains(Board.B)) {
        	getSensitivityBTextField().setText(String.format("%.1f", args[1]));
        }
        break;

       case DONE_DETECT_BEAT: // args[2]: Beat
         append = true;
         curLine = String.format(linePrefix + "> REF%s: %s: %s/rad", ch, Lang.get(Lang.Str.CONSOLE_DONE_DETECT_BEAT), Helper.getVoltageString(args[2]));
      break;

      case ERR_NO_OVERLAP:
         append = true;
         curLine = String.format(linePrefix + "> REF%s: %s", ch, Lang.get(Lang.Str.CONSOLE_ERR_NO_OVERLAP));
        break;

      case ERR_DETECT_BEAT:
     	 append = true;
        curLine = String.format(linePrefix + "> REF%s: %s", ch, Lang.get(Lang.Str.CONSOLE_ERR_DETECT_BEAT));
       break;

      case WARN_DETECT_BEAT:
          append = true;
          curLine = String.format(linePrefix + "> REF%s: %s", ch,  Lang.get(Lang.Str.CONSOLE_WARN_DETECT_BEAT));
          break;

      case DONE_DETECT_AM_PEAK:
        append = true;
          curLine = String.format(linePrefix + "> REF%s: %s: %.2f%s", ch, Lang.get(Lang.Str.CONSOLE_DONE_DETECT_AM_PEAK), args[2], Lang.get(Lang.Str.UNIT_DBM));
        break;  
        
      case ERR_DETECT_AM_PEAK:
        append = true;
          curLine = String.format(linePrefix + "> REF%s: %s", ch, Lang.get(Lang.Str.CONSOLE_ERR_DETECT_AM_PEAK));
        break;

      case ERR_LOCK_PROCESS:
        append = true;
          curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ERR_LOCK_PROCESS));
        break;

      case ERR_CALCULATE_LOOP:
        append = true;
          curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ERR_CALCULATE_LOOP) );
        break;

      case WARN_CHANGE_LOOPBW:
        append = true;
      	if (args[0] == -1){
      		curLine = String.format(linePrefix + "> REF%s: " + Lang.get(Lang.Str.CONSOLE_WARN_CHANGE_LOOPBW) , ch);
      	}else{
           	curLine = String.format(linePrefix + "> REF%s: " + Lang.get(Lang.Str.CONSOLE_WARN_CHANGE_LOOPBW) , ch);
      	} 
      	// args[0] is stored as the PLL bandwidth whenever the channel includes board A, whichever
      	// message branch ran.
      	if (channel.contains(Board.A)) ConfigManager.getConfig().getAdvMeasConfig().bwPLL = args[0];
        break;

      case START_LOCK_PLL:
        append = true;
          // Opens a "REFx: <lock text>..." line; in release builds DONE_LOCK_PLL or ERR_LOCK_PLL
          // completes it, debug builds append separate lines instead.
          curLine = String.format(linePrefix + "> REF%s: " +  Lang.get(Lang.Str.CONSOLE_LOCK_PLL) + "...", ch);
        break;

      case DONE_LOCK_PLL:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine = String.format(linePrefix + "> REF%s: %s -> %s (%s)", ch,  Lang.get(Lang.Str.CONSOLE_LOCK_PLL), Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0]));
    	}else {
	        replace = true;
	        // Example: a log ending "> REF1: <lock>..." becomes "> REF1: <lock> -> <done>
	        // (<time>)", because the text from the last lock marker through the following "..." is
	        // replaced.
	        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), Lang.get(Lang.Str.CONSOLE_LOCK_PLL), "...", String.format(" -> %s (%s)",  Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0])), linePrefix);
    	}
    	break;

      case ERR_LOCK_PLL:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine = String.format(linePrefix + "> REF%s: " +  Lang.get(Lang.Str.CONSOLE_LOCK_PLL) + " -> " + Lang.get(Lang.Str.CONSOLE_FAILED), ch);
    	}else {
    		replace = true;
    		curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_LOCK_PLL), "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED) + " (REF" + ch + ")", linePrefix);
    		curLine = curLine + "\n       " + Lang.get(Lang.Str.CONSOLE_ERR_LOCK_PLL);
    	}
        
        break;

      case START_LOCK_HELPER:
        append = true;
          curLine = String.format(linePrefix + "> REF%s: " +  Lang.get(Lang.Str.CONSOLE_LOCK_HELPER) + "...", ch);
      break;

      case DONE_LOCK_HELPER:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine = String.format(linePrefix + "> REF%s: %s... %s", ch, Lang.get(Lang.Str.CONSOLE_LOCK_HELPER), Lang.get(Lang.Str.CONSOLE_DONE));
    	}else {
	        replace = true;
	        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "Locking ", "...", String.format(" -> Done (%s)", Helper.getTimeStr_s(args[0])), linePrefix);
    	}
      break;

      case ERR_LOCK_HELPER:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine =  String.format(linePrefix + "> REF%s: %s ... %s. %s", ch, Lang.get(Lang.Str.CONSOLE_LOCK_HELPER), Lang.get(Lang.Str.CONSOLE_FAILED), Lang.get(Lang.Str.CONSOLE_ERR_LOCK_HELPER));
	    }else {
	        replace = true;
	        curLine =  addAfterLastStringOccurence(this.getStatusArea().getText(), Lang.get(Lang.Str.CONSOLE_LOCK_HELPER)+" ", "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED) + " (REF" + ch + ")", linePrefix);
	    }
      break;

      case START_LOCK_QUAD:
        append = true;
          curLine = String.format(linePrefix + "> REF%s: %s...", ch, Lang.get(Lang.Str.CONSOLE_START_LOCK_QUAD));
        break;

      case DONE_LOCK_QUAD:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine = String.format(linePrefix + "> REF%s: %s -> %s (%s)", ch, Lang.get(Lang.Str.CONSOLE_LOCK_QUAD), Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0]));
    	}else {
	        replace = true;
	        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " +  Lang.get(Lang.Str.CONSOLE_START_LOCK_QUAD), "...", String.format(" -> %s (%s)", Lang.get(Lang.Str.CONSOLE_DONE), Helper.getTimeStr_s(args[0])), linePrefix);
    	}
      break;

      case ERR_LOCK_QUAD:
    	if (APVersionControl.debugVersion)
    	{
	        append = true;
	        curLine = String.format(linePrefix + "> REF%s: %s -> %s", ch, Lang.get(Lang.Str.CONSOLE_LOCK_QUAD), Lang.get(Lang.Str.CONSOLE_FAILED));
    	}else {
    		replace = true;
    		curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_LOCK_QUAD), "...", " -> " + Lang.get(Lang.Str.CONSOLE_FAILED) + " (REF" + ch + ")", linePrefix);
    	}
      break;
      case INTERMEDIATE_MEASUREMENT:
    	  // Example: args {3, 10, _, _, 12, 40} replaces the text after the last "MEASURE "
    	  // marker, up to and including the next ")", with "(3/10, <time 12> / <time 40>)"; the
    	  // ")" is consumed, so the new part must end with one.
    	  String measTimePart = String.format("(%d/%d, %s / %s)", (int) args[0], (int) args[1], Helper.getTimeStr_s(args[4]), Helper.getTimeStr_s(args[5]));
    	  replace = true;
    	  curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_MEASURE) + " ", ")", measTimePart, linePrefix);
    	  break;
      case DONE_MEASUREMENT:
        // Same replacement, with correlation counts (args[0]/args[1]) and average counts
        // (args[2]/args[3]); the XCORR variant changes only the marker text.
        measTimePart = String.format("(C:%d/%d A:%d/%d, %s / %s)", (int) args[0], (int) args[1], (int) args[2], (int) args[3], Helper.getTimeStr_s(args[4]), Helper.getTimeStr_s(args[5]));

        replace = true;
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_MEASURE) + " ", ")", measTimePart, linePrefix);
      break;
      case DONE_MEASUREMENT_XCORR:
          measTimePart = String.format("(C:%d/%d A:%d/%d, %s / %s)", (int) args[0], (int) args[1], (int) args[2], (int) args[3], Helper.getTimeStr_s(args[4]), Helper.getTimeStr_s(args[5]));

          replace = true;
          curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_XCORRMEASURE) + " ", ")", measTimePart, linePrefix);
      break;
      case WARN_MEASUREMENT:
          String freqStr;

            // Example: args[1] = 3.5 falls into the below-4 branch and reports "1kHz-10kHz" (unit
            // texts from Lang); values below 2 both report ">100kHz", and 6 or more report
            // "<10Hz".
            if (args[1] < 1){
                freqStr = ">100" + Lang.get(Lang.Str.UNIT_KHZ);
            }else if (args[1] < 2){
                freqStr = ">100" + Lang.get(Lang.Str.UNIT_KHZ);
            }else if (args[1] < 3){
                freqStr = "10" + Lang.get(Lang.Str.UNIT_KHZ) + "-100" + Lang.get(Lang.Str.UNIT_KHZ);
            }else if (args[1] < 4){
                freqStr = "1" + Lang.get(Lang.Str.UNIT_KHZ) + "-10" + Lang.get(Lang.Str.UNIT_KHZ);
            }else if (args[1] < 5){
                freqStr = "100" + Lang.get(Lang.Str.UNIT_HZ) + "-1" + Lang.get(Lang.Str.UNIT_KHZ);
            }else if (args[1] < 6){
                freqStr = "10" + Lang.get(Lang.Str.UNIT_HZ) + "-100" + Lang.get(Lang.Str.UNIT_HZ);
            }else{
                freqStr = "<10" + Lang.get(Lang.Str.UNIT_HZ);
            }

          append = true;
          curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_WARN_MEASUREMENT), freqStr, linePrefix);

          break;
      case WARN_ATE_MEAS_POWER_LOW:
    	  append = true;
    	  curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_WARN_ATE_MEAS_POWER_LOW));
    	  
    	  break;
      case WARN_ATE_MEAS_POWER_OVERLOAD:
    	  append = true;
    	  curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_WARN_ATE_MEAS_POWER_OVERLOAD));
    	  
    	  break;

      case START_CONNECTION:
        append = true;
          curLine = String.format(linePrefix + "> %s. (%s)", Lang.get(Lang.Str.CONSOLE_START_CONNECTION), message);
        break;

      case DONE_CONNECTION:
        append = true;
          curLine = String.format(linePrefix + "> %s. (%s)", Lang.get(Lang.Str.CONSOLE_DONE_CONNECTION), message);
        break;


      case WARN_CONNECTION:
        append = true;
          curLine = String.format(linePrefix + "> %s.", Lang.get(Lang.Str.CONSOLE_WARN_CONNECTION), message);
        break;

      case ERR_CONNECTION:
        if (message != null && !message.equals("0.0.0.0")) { // don't report to user when no IP address is given
          showConnectionErrorDialog();
        }
        break;

      case DONE_SET_SUPPLY:
        append = true;
          curLine = String.format(linePrefix + "> %s: %s %.1fV.", ch, Lang.get(Lang.Str.CONSOLE_DONE_SET_SUPPLY) , args[0]);
      break;

      case DONE_SAVE:
        append = true;
       	// args[0] == 1 reports saved data; any other value reports a saved plot.
       	if (args[0] == 1)
       	{
       		curLine = String.format(linePrefix + "%s %s.", Lang.get(Lang.Str.CONSOLE_DONE_SAVE), message);
       	}else{
       		curLine = String.format(linePrefix + "%s %s.", Lang.get(Lang.Str.CONSOLE_DONE_SAVE_PLOT), message);
       	}
      break;

      case DONE_LOAD:
        append = true;
          curLine = String.format(linePrefix + "> %s %s.", message, Lang.get(Lang.Str.CONSOLE_DONE_LOAD));
      break;

      case ERR_FIRMWARE:
        append = true;
      	curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_ERR_FIRMWARE1) + "\n       - " + Lang.get(Lang.Str.CONSOLE_ERR_FIRMWARE2), APVersionControl.minFWRequired);
        break;

      case CLEAR: // no string, no message
        // An empty replace clears the whole log.
        replace = true;
        curLine = "";
        break;

      case WARN_TOOMANYPLOTS:
        replace = true;
        // If the warning is absent it is appended once; if present, only the text between it and
        // the next "." collapses to ".", so repeated warnings add no new line.
        curLine = addAfterLastStringOccurence(this.getStatusArea().getText(), "> " + Lang.get(Lang.Str.CONSOLE_WARN_TOOMANYPLOTS), ".", ".", linePrefix);
        break;

      case WARN_FPGA_RESET:
        append = true;
          curLine = linePrefix + "> "  + Lang.get(Lang.Str.CONSOLE_WARN_FPGA_RESET);
        break;
        
      case ADEV_EXPORT_SUCCESS:
        append = true;
          curLine = String.format(linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_DONE_EXPORT_ADEV), linePrefix);
        break;
        
      case VALUES_NOT_FINITE:
    	  replace = true;
    	  curLine = linePrefix + "> " + Lang.get(Lang.Str.CONSOLE_VALUES_NOT_FINITE);    	 
    	  break;
      default:
        break;
    }
    
    // string excerpt for a.) JTextArea and b.) showing to user
    String strExcerpt = curLine.trim(); // without prefix,postfix, line, etc.

    // For multi-line output only the last line goes to the status. Example: "\n> a\n> b" gives ">
    // b".
    if (curLine.contains("\n"))
      strExcerpt = curLine.substring(curLine.lastIndexOf("\n")).trim();

    // Overwrite getStatusArea().setText() or overwrite line (replace), append only
    if ( replace || append ) {
      if (replace) this.getStatusArea().setText(curLine); // replace
      if (append) this.getStatusArea().append(curLine); // append

      // The status excerpt is published only when the log was written; the signal-message cases
      // never reach it.
      ConfigManager.setStatus(strExcerpt);
    }
    
    // max 40 lines
    while (this.getStatusArea().getLineCount() > 40) {
      String temp = this.getStatusArea().getText();
      // Drops the oldest line on each pass; getLineCount is the number of newlines plus one, so a
      // 41-line log needs one pass.
      this.getStatusArea().setText(temp.substring(temp.indexOf('\n')+1));
    }
    
    this.getStatusArea().setCaretPosition(this.getStatusArea().getText().length());
  }
  
  private double getFrequencyFromTextField(double old) {
	  return signalPanel.readSignalFrequency();
  }
  
  
  /**
   * <b>Zeigt Fehlermeldung, wenn Verbindung nicht aufgebaut werden konnte.</b><br><br>
   */
  private void showConnectionErrorDialog() {
    // The device itself is formatted into the localized message through its toString.
    APDevice device = ConnectionHandler.getCurrentDevice();
    if (device == null || device.getIPAddressAsString().equals("0.0.0.0")) {
      return; // no error without device or without IP address
    }

    JOptionPane.showMessageDialog(this, String.format(Lang.get(Lang.Str.DIALOG_CONNECTION_FAIL), device), Lang.get(Lang.Str.DIALOG_CONNECTION_FAIL_TITLE), JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * <b>Fügt String an spezielle Stelle in String ein.</b><br>
   * Der Text zwischen dem letzten Vorkommen von marker1 und dem folgenden marker2 (inklusive) wird durch addString ersetzt.
   * Fehlt marker1, wird linePrefix + marker1 + addString angehängt; fehlt marker2, bleibt der String unverändert.
   * <br><br>
   */
  private String addAfterLastStringOccurence(String origString, String marker1, String marker2, String addString, String linePrefix) {
    // Example: origString "x> REF1: Lock...", marker1 "Lock", marker2 "...", addString " -> ok":
    // the start lands right after "Lock", "..." is found at offset 0, finalPosition is start + 3,
    // and the result is "x> REF1: Lock -> ok".
    int startPosition = origString.lastIndexOf(marker1);

    if (startPosition <0)
      return origString + linePrefix + marker1 + addString;
    
    startPosition += marker1.length();

    int finalPosition = startPosition;
    
    // With marker2 null, finalPosition equals startPosition and addString is inserted without
    // removing anything.
    if (marker2 != null) {
      finalPosition = origString.substring(startPosition).indexOf(marker2);
      
      if (finalPosition <0 ) {
        return origString;
      }
      
      finalPosition += startPosition + marker2.length();
    }
    
    // Positions outside the string return the input unchanged.
    if ( ( startPosition <= 0 || startPosition > origString.length() ) || ( finalPosition <=0 || finalPosition > origString.length() ) ) {
      return origString;
    }
    
    String outputString = origString.substring(0,startPosition) + addString + origString.substring(finalPosition, origString.length());
    
    return outputString;
  }

  /**
   * <b>Setzt rekursiv den Enabled-Zustand aller Komponenten eines Containers und seiner Subcontainer.</b><br><br>
   *
   * @param container zu bearbeitender Container
   * @param enabled Wert der übrigen Elemente
   * @param components Elemente, die deaktiviert werden
   * @param unlockedComponents Elemente, die aktiviert werden
   * @param exceptions Liste von Ausnahmen, diese werden NICHT gesetzt
   */
  protected void enableAllRec(Container container, boolean enabled, Set<Component> components, Set<Component> unlockedComponents, Set<Component> exceptions) {
    if (container == null)
      return;

    // Matched entries are removed from their set, so each listed component is handled once and the
    // caller's sets shrink. An exception keeps its state and its children are not visited; a
    // forced-disabled or forced-enabled container passes that state to its children as their
    // default.
    for (Component comp : container.getComponents()) {
      if (exceptions != null && exceptions.contains(comp)) { // exceptions remain unchanged
        exceptions.remove(comp);
        continue;
      }

      if (components != null && components.contains(comp)) {
        comp.setEnabled(false);
        components.remove(comp);
        if (comp instanceof Container) enableAllRec((Container) comp, false, components, unlockedComponents, exceptions);
      } else if (unlockedComponents != null && unlockedComponents.contains(comp)) {
        comp.setEnabled(true);
        unlockedComponents.remove(comp);
        if (comp instanceof Container) enableAllRec((Container) comp, true, components, unlockedComponents, exceptions);
      } else {
        comp.setEnabled(enabled);
        if (comp instanceof Container) enableAllRec((Container) comp, enabled, components, unlockedComponents, exceptions);
      }
    }
  }

  /**
   * <b>Stellt die Interaktivität aller Widgets in den Tab-Elementen ein.</b><br><br>
   */
  public void refreshEnableState() {
    // New sets on each call, because enableAllRec removes matched entries.
    Set<Component> unlockAll = new HashSet<Component>();
    Set<Component> unlockB = new HashSet<Component>();
    Set<Component> exceptions = new HashSet<Component>();
    
    // These three are never changed here; the start button's enabled state comes from
    // updateStartButtonEnable instead.
    exceptions.add(getStartButton());
    exceptions.add(getAutoImportCheckBox());
    exceptions.add(getContinuousMeasurementCheckBox());

    // With the GUI locked, only the offset slider, the two spinners and the schematic and
    // correlation buttons stay usable inside the setup and reference panels; everything else there
    // is disabled.
    if (!p.enableGui) { // only some elements stay enabled
      unlockAll.add(getOffsetSlider());
      unlockAll.add(getNCorrSpinner());
      unlockAll.add(getNAvgSpinner());
      unlockAll.add(getConnectivitySchematicButton());
      unlockAll.add(getCorrelationButton());
      enableAllRec(getSetupPanel(), false, null, unlockAll, exceptions);
      enableAllRec(getReferencePanel(), false, null, unlockAll, exceptions);
    } else { // GUI is enabled!
      // Without cross-correlation, channel B's sensitivity button and field and the channel 2
      // label are disabled, and everything else is enabled.
      if(!isCrosscorrelationSelected()){
        unlockB.add(getSensitivityBMeasureButton());
        unlockB.add(getSensitivityBTextField());
        unlockB.add(getReferenceChannelRowLabels()[2]);
      }

      enableAllRec(getSetupPanel(), true, unlockB, null, exceptions);
      enableAllRec(getReferencePanel(), true, unlockB, null, exceptions);
    }
    
    refreshVisibilityState();
  }

  protected void refreshVisibilityState() {
    boolean isPN = false;
    if (this instanceof PhNTab) {
      isPN = true;
    }
    if (this instanceof AdditivePhNTab) {
      isPN = true;
    }
    if (this instanceof ANATETab) {
      isPN = true;
    }
    // Pulsed settings are shown only for PhN, AdditivePhN and ANATE tabs, and only when the device
    // has the PULSE option.
    signalPanel.setShowPulsed((isPN && ConnectionHandler.getCurrentDevice().hasOptionPULSE()));
  }

  /* [ Config transfer functions ] */

  /**
   * <b>Speichert den Messbericht über das PlotPanel.</b><br><br>
   *
   * @param type Messtyp
   */
  public void userSaveReport(MeasurementType type) {
    getPlotPanel().userSaveReport(type,this);
  }
  
  /**
   * <b>Speichert den Graph in eine Datei.</b><br><br>
   */
  public abstract void userSavePlotToFile();
  
  /**
   * <b>Speichert ein Bild des Graphen in eine Datei.</b><br><br>
   */
  public abstract void userSavePlotToImage();

  /**
   * <b>Liest aktuellen Wert des Mittelungsfaktors aus der globalen Config im Tab.</b><br><br>
   * @return Average Value
   */
  public int getConfigNAvg() {
    // Same class dispatch as the offsets; other tab types get 1, which also becomes the spinner's
    // initial value.
    if (this instanceof PhNTab) {
        return ConfigManager.getConfig().pn.avg.nAvg;
    }else if (this instanceof AdditivePhNTab) {
        return ConfigManager.getConfig().apn.avg.nAvg;
    } else if (this instanceof ANATETab) {
      return ConfigManager.getConfig().an.avg.nAvg;
    } else if (this instanceof FNATETab) {
      return ConfigManager.getConfig().fn.avg.nAvg;
    } else if (this instanceof FFTAnalyzerTab) {
        return ConfigManager.getConfig().bn.avg.nAvg;
    }
    
    return 1; // dummy value
  }
  
  /**
   * <b>Setzt Wert des Mittelungsfaktors im Tab und in der globalen Config.</b><br><br>
   * @param nAvg Average Value
   */
  public void setConfigNAvg(int nAvg) {
	// The spinner is updated first, only when it differs, then the per-type config; tabs outside
	// the five types update only the spinner. setConfigNCorr follows the same order.
	if (nAvg != getUserNAvg()) getNAvgSpinner().setValue(nAvg);
	if (this instanceof PhNTab) {
        ConfigManager.getConfig().pn.avg.nAvg = nAvg;
    }else if (this instanceof AdditivePhNTab) {
        ConfigManager.getConfig().apn.avg.nAvg = nAvg;
    }else if (this instanceof ANATETab) {
      ConfigManager.getConfig().an.avg.nAvg = nAvg;
    } else if (this instanceof FNATETab) {
      ConfigManager.getConfig().fn.avg.nAvg = nAvg;
    } else if (this instanceof FFTAnalyzerTab) {
        ConfigManager.getConfig().bn.avg.nAvg = nAvg;
    }
  }
  
  /**
   * <b>Liest aktuellen Wert des Korrelationsfaktors aus der globalen Config im Tab.</b><br><br>
   * @return Correlation
   */
  public int getConfigNCorr() {
    if (this instanceof PhNTab) {
        return ConfigManager.getConfig().pn.avg.nCor;
    }else if (this instanceof AdditivePhNTab) {
        return ConfigManager.getConfig().apn.avg.nCor;
    }else if (this instanceof ANATETab) {
    	return ConfigManager.getConfig().an.avg.nCor;
    } else if (this instanceof FNATETab) {
    	return ConfigManager.getConfig().fn.avg.nCor;
    } else if (this instanceof FFTAnalyzerTab) {
        return ConfigManager.getConfig().bn.avg.nCor;
    }

    return 1; // dummy value
  }
  
  /**
   * <b>Setzt Wert des Korrelationsfaktors im Tab und in der globalen Config.</b><br><br>
   *
   * @param nCor Correlation Value
   */
  public void setConfigNCorr(int nCor) {
	if (nCor != getUserNCorr()) getNCorrSpinner().setValue(nCor);
	if (this instanceof PhNTab) {
        ConfigManager.getConfig().pn.avg.nCor = nCor;
    }else if (this instanceof AdditivePhNTab) {
        ConfigManager.getConfig().apn.avg.nCor = nCor;
    }else if (this instanceof ANATETab) {
    	ConfigManager.getConfig().an.avg.nCor = nCor;
    } else if (this instanceof FNATETab) {
    	ConfigManager.getConfig().fn.avg.nCor = nCor;
    } else if (this instanceof FFTAnalyzerTab) {
        ConfigManager.getConfig().bn.avg.nCor = nCor;
    }
  }

  public void refreshButtonText() {	  
    Config config = ConfigManager.getConfig();
    // Besides rebuilding the three button texts, this copies the device's supply and DUT-tune
    // state into the plot panel's SupConfig. It uses supplyButton directly, so
    // getSupplySettingsButton must have run first.
    SupConfig sup = getPlotPanel().getSupConfig();   
    APDevice device = ConnectionHandler.getCurrentDevice();

    // FFT and AdditivePhN tabs show no reference source; AdditivePhN shows the LO frequencies when
    // an LO source is on, otherwise the first line stays empty.
    boolean attBlock = (this instanceof FFTAnalyzerTab) || (this instanceof AdditivePhNTab);
    String inputStr = getSelectedReferenceString(config, device);
    boolean LOBlock = (this instanceof AdditivePhNTab) && (LOManager.sourceLO1Enable || LOManager.sourceLO2Enable);
    String LOStr = getLOString();
    RefMeas refMeas = getCurrentReferenceMeasurement();
    // Second line: XCORR gives the two-channel text, SINGLE_EQUALDUT the equal-DUT text, anything
    // else the single text.
    String typeStr = (refMeas == RefMeas.XCORR) ? (Lang.get(Lang.Str.SETUP_REFSELECT_TWOCHANNEL)) : ((refMeas == RefMeas.SINGLE_EQUALDUT) ? (Lang.get(Lang.Str.SETUP_REFSELECT_SINGLEEQUAL)) : (Lang.get(Lang.Str.SETUP_REFSELECT_SINGLE)));
    
    getAdvancedMeasurementSettingsButton().setText(String.format("<html>%s<br />%s</html>", attBlock ? (LOBlock ? LOStr : "") : inputStr, typeStr));
    
    getCorrelationButton().setText(String.format("<html>%d %s<br />%d %s</html>",getConfigNCorr(),Lang.get(Lang.Str.CORR),getConfigNAvg(),Lang.get(Lang.Str.AVER)));

    boolean sup1Enabled = device.isSupplyEnabled(Board.A);
    boolean sup2Enabled = device.isSupplyEnabled(Board.B);
    double sup1Current = device.getSupplyCurrent(Board.A);
    double sup2Current = device.getSupplyCurrent(Board.B);
    double sup1Voltage = device.getSupplyVoltage(Board.A);
    double sup2Voltage = device.getSupplyVoltage(Board.B);
    
    // Without DUT tune hardware the voltage shown and stored is 0.
    double supplyTuneVoltage = device.hasDutTune() ? device.getDutTuneVoltage() : 0;
    boolean dutTuneEnable = device.isDutTuneEnabled();
    
    // update configs
    sup.sup1.stat = sup1Enabled;
    sup.sup1.curr = sup1Current;
    sup.sup1.volt = sup1Voltage;
    sup.sup2.stat = sup2Enabled;
    sup.sup2.curr = sup2Current;
    sup.sup2.volt = sup2Voltage;
    sup.dut.stat = dutTuneEnable;
    sup.dut.volt = supplyTuneVoltage;
    
    // Current is converted from A to mA. Example: 5 V at 0.0123 A shows "5.00V / 12.3mA" (unit
    // texts from Lang); a disabled supply shows the OFF text.
    String sup1Str = String.format("%s 1: %s", Lang.get(Lang.Str.SETUP_SUPPLY),sup1Enabled ? (String.format("%.2f%s / %.1f%s", sup1Voltage,Lang.get(Lang.Str.UNIT_VOLT), sup1Current * 1000d, Lang.get(Lang.Str.UNIT_MILLIAMPERE))) : (Lang.get(Lang.Str.OFF)));
    String sup2Str = String.format("%s 2: %s", Lang.get(Lang.Str.SETUP_SUPPLY), sup2Enabled ? (String.format("%.2f%s / %.1f%s", sup2Voltage,Lang.get(Lang.Str.UNIT_VOLT), sup2Current * 1000d, Lang.get(Lang.Str.UNIT_MILLIAMPERE))) : (Lang.get(Lang.Str.OFF)));
    String dutStr = String.format("%s: %s", Lang.get(Lang.Str.SETUP_DUTTUNE), dutTuneEnable ? String.format("%.2f%s", supplyTuneVoltage, Lang.get(Lang.Str.UNIT_VOLT)) : Lang.get(Lang.Str.OFF));

    // update text
    if (device.hasDutTune()) {
      // Three lines with DUT tune use a 9 pt font; two lines keep 11 pt.
      supplyButton.setFont(supplyButton.getFont().deriveFont(9f));
      getSupplySettingsButton().setText(String.format("<html>%s<br />%s<br />%s</html>", dutStr, sup1Str, sup2Str));
    } else {
      supplyButton.setFont(supplyButton.getFont().deriveFont(11f));
      getSupplySettingsButton().setText(String.format("<html>%s<br />%s</html>", sup1Str, sup2Str));
    }
    
    // The disabled colour is used only when both supplies and the DUT tune are off.
    if (!sup1Enabled && !sup2Enabled && !dutTuneEnable)
      getSupplySettingsButton().setBackground(Const.DISABLE_SUPPLY_COLOR);
    else
      getSupplySettingsButton().setBackground(Const.ENABLE_COLOR);
  }
  
  private String getLOString() {
	// Example: both LOs on gives "LO: <f1> / <f2>", only LO2 gives "LO: <f2>", neither gives an
	// empty string.
	String result = "";
	
	if (LOManager.sourceLO1Enable || LOManager.sourceLO2Enable) {
		result += String.format("LO: ");
	}
	result += LOManager.sourceLO1Enable ? Helper.f2S(LOManager.sourceLO1Freq) : "";
	result += (LOManager.sourceLO1Enable && LOManager.sourceLO2Enable)? " / " : "";
	result += LOManager.sourceLO2Enable ? Helper.f2S(LOManager.sourceLO2Freq) : "";
	
	return result;
}

private String getSelectedReferenceString(Config config, APDevice device) {
    String inStr = "";
    
    // Newer sources distinguish standard, low-noise and otherwise high-sensitivity internal modes;
    // older devices only internal versus external. Only board A's mode is considered.
    if (device.hasAPPHIS2AOrNewerSource()) {
      if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal()) { // use internal generator
        if (device.getReferenceMode(Board.A) == ReferenceMode.INTERNAL_STANDARD) {
          inStr = Lang.get(Lang.Str.SETUP_REFSELECT_INTERNAL);
        } else if (device.getReferenceMode(Board.A) == ReferenceMode.INTERNAL_LOWNOISE) {
          inStr = Lang.get(Lang.Str.SETUP_REFSELECT_INTERNALLN);
        } else {
          inStr = Lang.get(Lang.Str.SETUP_REFSELECT_INTERNALHSENS);
        }
      } else {
          inStr = Lang.get(Lang.Str.SETUP_REFSELECT_EXTERNAL);
      }
    } else {
        inStr = ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal() ? (Lang.get(Lang.Str.SETUP_REFSELECT_INTERNAL)) : Lang.get(Lang.Str.SETUP_REFSELECT_EXTERNAL);
    }
    return inStr;
  }

  public void sendUserCorrelationSettings(int nCor, int nAvg) {
    // Sends only values that differ from config, so it must run before
    // setConfigNAvg/setConfigNCorr store the new ones, or nothing is sent. AdditivePhN and
    // unlisted tabs send nothing.
    if(this instanceof PhNTab){
      if(nAvg!=getConfigNAvg()){
    	  ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_PN_AVER.addParameter(String.format("%d", nAvg)));
      }
      if(nCor!=getConfigNCorr()){
    	  ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_PN_CORR.addParameter(String.format("%d", nCor)));
      }
    }else if(this instanceof ANATETab){
        if(nAvg!=getConfigNAvg()){
        	ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_AN_AVER.addParameter(String.format("%d", nAvg)));
        }
        if(nCor!=getConfigNCorr()){
        	ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_AN_CORR.addParameter(String.format("%d", nCor)));
        }
    }else if(this instanceof FNATETab){
	if(nAvg!=getConfigNAvg()){
	  	ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_FN_AVER.addParameter(String.format("%d", nAvg)));
	}
	if(nCor!=getConfigNCorr()){
	    ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_FN_CORR.addParameter(String.format("%d", nCor)));
	}}
    else if(this instanceof FFTAnalyzerTab){  
      if(nAvg!=getConfigNAvg()){
        ConnectionHandler.sendCommand(Board.NONE,  SCPI.CMD_ATE_BN_AVER.addParameter(String.format("%d", nAvg)));
      }
      if(nCor!=getConfigNCorr()){
        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_BN_CORR.addParameter(String.format("%d", nCor)));
      }
    }
    
  }
  
  public void loadPlotFromCSV(File importFile) {
		// A single-element array is passed to the loader along with the path. The data is plotted
		// as absolute phase noise, offset in Hz on a log axis against dBc/Hz on a linear axis,
		// with no variance data, spurs or support flag.
		double[] importAux = {0d};
		double[][] importData = Helper.loadPlotFromFile(importFile.getAbsolutePath(),importAux);
		APAxes imxp = new APAxes("Offset", "SSB Phase Noise", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null);
		setTrace(importData, null, false, new PlotInfo(PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,0d,1e7,0d,0d,1,1,imxp,0d,0d,0d,0d,0d,false,0d,0d,0d,"-","-","-","-"),null);	  
  }

  public MeasurementType getMeasurementType() {
	  return type;
  }
}
