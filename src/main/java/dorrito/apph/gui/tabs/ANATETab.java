/*
 * Fits the shared Tab layout to the AN ATE measurement type. The constructor hides the schematic,
 * locking, reference and advanced-settings controls and removes the time, statistics and frequency
 * plot tabs. It leaves the measurement selector with a single cross correlation entry.
 * refreshPanel later swaps in a single/cross correlation pair chosen from the stored config, and
 * setRefMeasurement selects an entry by its description text. enterPanel writes a fixed frequency
 * into the shared config before repainting the affected controls, and refreshEnableState decides
 * which setup controls stay usable.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.conn.APDevice;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class ANATETab extends Tab
{
  private static final long serialVersionUID = 1L;
  
  public ANATETab(Gui gui, File propertyFile)
  {
    super(gui, propertyFile, APDevice.MeasurementType.AN_ATE_MEASUREMENT);
    // Runs after the base constructor because it edits and removes components that the base class
    // has already built.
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
    
    // The old index is read before setModel, because the new model brings its own selection. It is
    // restored only if it fits the new item count: with this one-entry model, an old index of 1 is
    // dropped and the first entry stays selected.
    int oldIndex = getMeasurementSelectionComboBox().getSelectedIndex();
    getMeasurementSelectionComboBox().setModel(model);
    if(oldIndex >= 0 && oldIndex < getMeasurementSelectionComboBox().getItemCount())
      getMeasurementSelectionComboBox().setSelectedIndex(oldIndex);
    
    getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
  }
  
  public void refreshPanel()
  {
    // Read from the shared config rather than from the combo box, because the model is replaced
    // just below.
    RefMeas refMeas = ConfigManager.getConfig().bn.adv.refMeas;
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    model.addElement(RefMeas.SINGLE.getDesc());
    model.addElement(RefMeas.XCORR.getDesc());
    getMeasurementSelectionComboBox().setModel(model);
    // All four single variants map to entry 0 (SINGLE). Anything else, including XCORR or a null
    // value, selects entry 1.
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
    // SINGLE_A and SINGLE_B have no entry of their own, so they are folded onto SINGLE before the
    // lookup.
    if(refMeas == RefMeas.SINGLE_A || 
       refMeas == RefMeas.SINGLE_B)
      refMeas = RefMeas.SINGLE;
    
    // Entries are matched by description text. If none matches, for example SINGLE while only the
    // cross correlation entry exists, the selection is left unchanged.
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
    // The config values are written before the refresh calls so that the repainted controls show
    // the fixed frequency of 100e6.
    ConfigManager.stableFrequency = true;
    ConfigManager.getConfig().frequency = 100e6;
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
  
  @Override
  public void refreshEnableState()
  {
    Set<Component> enabledComponentsTmpFixed = new HashSet<>();
    Set<Component> disabledComponentsTmpFixed = new HashSet<>();
    Set<Component> hiddenComponentsTmpFixed = new HashSet<>();
    
    // The whole GUI is refreshed from the config first, so the enable pass below works on current
    // values. The hidden set stays empty.
    ConfigManager.refreshGui(Config.GuiUpdate.ALL);
    
    // These three controls are always placed in the enabled set, so starting a measurement stays
    // possible even when the setup panel is disabled.
    enabledComponentsTmpFixed.add(getStartButton());
    enabledComponentsTmpFixed.add(getContinuousMeasurementCheckBox());
    enabledComponentsTmpFixed.add(getAutoImportCheckBox());
    
    if(!p.enableGui)
    {
      enableAllRec(getSetupPanel(), false, null, null, enabledComponentsTmpFixed); //disable all settings
    }else{
      // When the GUI is enabled, the advanced-settings button is still held disabled.
      disabledComponentsTmpFixed.add(getAdvancedMeasurementSettingsButton());
      enableAllRec(getSetupPanel(), true, hiddenComponentsTmpFixed, disabledComponentsTmpFixed, enabledComponentsTmpFixed);
    }
    
   
    // Visibility is applied last, after the enable pass has finished.
    refreshVisibilityState();
  }
}
