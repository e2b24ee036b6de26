/*
 * Fits the shared Tab to baseband measurements and adds a certificate run. The constructor hides
 * the signal, schematic, locking and reference controls and removes the statistics and frequency
 * plot tabs. It also appends a certificate button that is visible only in debug builds. Pressing
 * that button clears the plots, sets a marker, the x range and a spec line, then starts a
 * background thread. The thread runs a single-reference measurement and then a 40-sweep cross
 * correlation, importing each trace, and saves the plot as a PNG under the current device's
 * calibration location. refreshPanel, setRefMeasurement and enterPanel keep the selector and
 * frequency in step with the config.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.DebugManager;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;

public class FFTAnalyzerTab extends Tab
{
  private static final long serialVersionUID = 1L;
  /**
   * Created lazily by getCertificateMeasurementButton and null until that getter is first called.
   */
  private JButton certificateButton;
  
  public FFTAnalyzerTab(Gui gui, File propertyFile)
  {
    super(gui, propertyFile, APDevice.MeasurementType.BB_MEASUREMENT);
    adaptGui();
  }
  
  /**
   * Initialize the panel (sub-gui elements)
   */
  private void adaptGui()
  {
    signalPanel.setVisible(false);
    getConnectivitySchematicButton().setVisible(false);
    getLockingPanel().setVisible(false); //hide Lock panel
    getReferencePanel().setVisible(false);
    
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    
    //Adding the cross correlation refMeas in every case
    model.addElement(RefMeas.XCORR.getDesc());
    
    // The old index is captured before the model swap and restored only if it still fits; with one
    // entry, only index 0 survives.
    int oldIndex = getMeasurementSelectionComboBox().getSelectedIndex();
    getMeasurementSelectionComboBox().setModel(model);
    if(oldIndex >= 0 && oldIndex < getMeasurementSelectionComboBox().getItemCount())
      getMeasurementSelectionComboBox().setSelectedIndex(oldIndex);
    
    //Remove the statistics and frequency panel
    getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
    getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
    
    
    // Added through the getter; both calls in this method get the same lazily created button.
    getSetupPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
    getCertificateMeasurementButton().setVisible(APVersionControl.debugVersion);
  }
  
  private JButton getCertificateMeasurementButton()
  {
    if(certificateButton == null)
    {
      certificateButton = new GradientButton("Measure for Certificate");
      // Registered with the debug manager so its visibility can be switched outside this class, in
      // addition to the debugVersion check in adaptGui.
      DebugManager.addToVisibilityList(certificateButton);
      certificateButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent arg0)
        {
          startCertificateMeasurement();
        }
      });
    }
    return certificateButton;
  }
  
  /**
   * This method is for the calibration data management.
   * It performs a single reference and a cross correlation measurement and saves the resulting plot for the calibration certificate.
   */
  protected void startCertificateMeasurement()
  {
    // Returns at once while a measurement is running, so pressing the button mid-run does nothing.
    if(ThreadManager.isMeasurementRunning()) return;
    
    ConfigManager.clearPlots();
    // Exactly one marker is placed, at an offset of 10e3 in nV/√Hz.
    ConfigManager.setPlotMarkers(Arrays.asList(new Marker[]{new Marker(10e3, 0.0, ISample.eUnit.nV_p_sqrt_Hz, true)}));
    ConfigManager.getConfig().bn.mnPl.wMark.vis = true;
    // The x axis is pinned to 1000 to 1e8 with autorange off, and then the plot is refreshed so
    // the chart picks up these values.
    ConfigManager.getConfig().bn.mnPl.chart.x.rgMin = 1000.0;
    ConfigManager.getConfig().bn.mnPl.chart.x.rgMax = 100000000.0;
    ConfigManager.getConfig().bn.mnPl.chart.x.autoRg = false;
    ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
    // The spec line is flat at −154, running from 100e3 to 1e12.
    ConfigManager.setPlotSpecLine(Arrays.asList(new double[][]{new double[] {100e3, -154.0}, new double[] {1e12, -154.0}}));
    
    // The steps run on their own thread because they sleep and poll, which would otherwise block
    // the caller.
    new Thread(new Runnable()
    {
      public void run()
      {
        //Single Reference Measurement
        prepareCertificateMeasurement(10.0, 100e6, RefMeas.SINGLE, 1);
        ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
        // Waits one second after the start request before polling, so the loop below does not see
        // "not running" before the measurement has begun.
        ThreadManager.sleepMs(1000);
        while(ThreadManager.isMeasurementRunning()) ThreadManager.sleepMs(300);
        // Each finished trace is imported, so the single and cross correlation results end up side
        // by side in the plot.
        ConfigManager.importTraceToPlots();
        
        //40 times Cross Correlation
        prepareCertificateMeasurement(10.0, 100e6, RefMeas.XCORR, 40);
        // This second run uses the same offset range but 40 correlation averages.
        ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
        ThreadManager.sleepMs(1000);
        while(ThreadManager.isMeasurementRunning()) ThreadManager.sleepMs(300);
        ConfigManager.importTraceToPlots();
        ConfigManager.selectFirstTrace();
        
        //Save plot to file (its folder is created on the first certificate)
        File pngFile = new File(FileManagerPrevious.getCalibrationLocation(ConnectionHandler.getCurrentDevice(), "genericCalCertificate/plot_baseband.png"));
        // Creates the folder chain on the first save; later saves reuse it.
        pngFile.getParentFile().mkdirs();
        ConfigManager.savePlotToPNG(pngFile.getPath(), PlotPanel.AspectRatio.ORIGINAL);
      }
    }, "temporaryCertificateBBMeasurementThread").start();

  }
  
  /**
   * Pulls the GUI into the config, writes the offset range and the correlation count, and pushes
   * the config back to the GUI. After a one-second pause it pulls the GUI into the config again,
   * so both agree before the reference mode is selected in the combo box. Each certificate step
   * calls this before its start request.
   */
  private void prepareCertificateMeasurement(double minOffset, double maxOffset, RefMeas refMeas, int numberOfSweeps)
  {
    ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
    
    Config cfg = ConfigManager.getConfig();
    
    cfg.bn.off.offFreqMax = maxOffset;
    cfg.bn.off.offFreqMin = minOffset;
    cfg.bn.avg.nCor = numberOfSweeps;
    
    ConfigManager.refreshGui(Config.GuiUpdate.ALL);
    ThreadManager.sleepMs(1000);
    ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
    
    setRefMeasurement(refMeas);
  }
  
  
  public void refreshPanel()
  {
    RefMeas refMeas = ConfigManager.getConfig().bn.adv.refMeas;
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    model.addElement(RefMeas.SINGLE.getDesc());
    model.addElement(RefMeas.XCORR.getDesc());
    getMeasurementSelectionComboBox().setModel(model);
    // The four single variants select entry 0; anything else, including null, selects entry 1.
    if(refMeas == RefMeas.SINGLE ||
       refMeas == RefMeas.SINGLE_A||
       refMeas == RefMeas.SINGLE_B||
       refMeas == RefMeas.SINGLE_EQUALDUT)
      getMeasurementSelectionComboBox().setSelectedIndex(0);
    else
      getMeasurementSelectionComboBox().setSelectedIndex(1);
  }
  
  @Override
  public void setRefMeasurement(RefMeas refMeas)
  {
    // SINGLE_A and SINGLE_B are folded onto SINGLE, because the selector has no separate entries
    // for them.
    if(refMeas == RefMeas.SINGLE_A || 
       refMeas == RefMeas.SINGLE_B)
      refMeas = RefMeas.SINGLE;
    
    // The search matches by description text and stops at the first hit. If nothing matches, the
    // selection is left as it was.
    for(int i=0; i<getMeasurementSelectionComboBox().getItemCount(); i++)
    {
      if(!getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) 
        continue;
      
      if(getMeasurementSelectionComboBox().getSelectedIndex() != i)
        getMeasurementSelectionComboBox().setSelectedIndex(i);
      break;
    }
  }

  public void enterPanel()
  {
    ConfigManager.stableFrequency = true;
    ConfigManager.getConfig().frequency = 500e6; //arbit Frequenz
    ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
    // Unlike the ATE tabs, the frequency search range is not refreshed here.
    ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
  }

  public PrintingChartPanel getPrintingChartPanel()
  {
    return getPlotPanel().getChartPanel();
  }
  
  @Override
  public void userSavePlotToFile()
  {
    getPlotPanel().userSavePlotToFile();
  }
  
  @Override
  public void userSavePlotToImage()
  {
    getPlotPanel().userSavePlotToImage();
  }

  
}
