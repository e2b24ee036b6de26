/*
 * Fits the shared Tab to the FN ATE measurement type, with the same reduced layout and single
 * cross correlation entry as the AN ATE tab. On entry it also shows or hides the downconversion
 * option in the signal panel, depending on whether the connected device reports the LO option.
 * refreshPanel and setRefMeasurement keep the measurement selector in step with the config.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.io.File;

import javax.swing.DefaultComboBoxModel;

public class FNATETab extends Tab
{
  private static final long serialVersionUID = 1L;
  
  public FNATETab(Gui gui, File propertyFile)
  {
    super(gui, propertyFile, APDevice.MeasurementType.FN_ATE_MEASUREMENT);
    adaptGui();
  }
  
  /**
   * Initialize the panel (sub-gui elements)
   */
  private void adaptGui()
  {
    getConnectivitySchematicButton().setVisible(false);
    getPlotTabbedPane().remove(getPlotPanel().getTimePanel());
    getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
    getLockingPanel().setVisible(false);
    getReferencePanel().setVisible(false);
    getAdvancedMeasurementSettingsButton().setVisible(false);
    
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    
    //Adding the cross correlation refMeas in every case
    model.addElement(RefMeas.XCORR.getDesc());
    
    // The previous index is kept only if it fits the one-entry model; otherwise the model's
    // default first entry stays selected.
    int oldIndex = getMeasurementSelectionComboBox().getSelectedIndex();
    getMeasurementSelectionComboBox().setModel(model);
    if(oldIndex >= 0 && oldIndex < getMeasurementSelectionComboBox().getItemCount())
      getMeasurementSelectionComboBox().setSelectedIndex(oldIndex);
    
    getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
  }
  
  /**
   * Asks the currently connected device whether it has the LO option and passes the answer to the
   * signal panel.
   */
  private void checkForLOOption()
  {
    signalPanel.setShowDownconversionOption(ConnectionManager.get().getDevice().hasOptionLO());
  }
  
  public void refreshPanel()
  {
    RefMeas refMeas = ConfigManager.getConfig().bn.adv.refMeas;
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    model.addElement(RefMeas.SINGLE.getDesc());
    model.addElement(RefMeas.XCORR.getDesc());
    getMeasurementSelectionComboBox().setModel(model);
    // Any single variant selects entry 0. XCORR, any other value, or null selects entry 1.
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
    // SINGLE_A and SINGLE_B have no entries of their own, so they are matched as SINGLE.
    if(refMeas == RefMeas.SINGLE_A || 
       refMeas == RefMeas.SINGLE_B)
      refMeas = RefMeas.SINGLE;
    
    // Looks up the entry by description. If there is no match, the current selection is kept.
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
    ConfigManager.getConfig().frequency = 100e6;
    // Checked on each entry to the tab, before the refreshes, so the option matches the device
    // connected at that moment.
    checkForLOOption();
    ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
    ConfigManager.refreshGui(Config.GuiUpdate.FREQ_SEARCH_RANGE);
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
