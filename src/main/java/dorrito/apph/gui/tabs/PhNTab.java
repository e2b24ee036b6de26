/*
 * Tab for the PN measurement type whose selector entries depend on board A's reference mode.
 * refreshPanel rebuilds the list from that mode and reapplies the previous choice through
 * setRefMeasurement, which matches entries by description. Plot saving and printing are passed
 * straight to the plot panel.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.io.File;

import javax.swing.DefaultComboBoxModel;

public class PhNTab extends Tab
{
  private static final long serialVersionUID = 1L;
  
  public PhNTab(Gui gui, File propertyFile)
  {
    super(gui, propertyFile, APDevice.MeasurementType.PN_MEASUREMENT);
  }
  
  @Override
  public void setRefMeasurement(RefMeas refMeas)
  {
    // SINGLE_A and SINGLE_B are looked up as SINGLE, because the list holds no separate entries
    // for them.
    if(refMeas == RefMeas.SINGLE_A || 
       refMeas == RefMeas.SINGLE_B)
      refMeas = RefMeas.SINGLE;
    
    for(int i=0; i<getMeasurementSelectionComboBox().getItemCount(); i++)
    {
      if(!getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) 
        continue;
      
      if(getMeasurementSelectionComboBox().getSelectedIndex() != i)
        getMeasurementSelectionComboBox().setSelectedIndex(i);
      break;
    }
  }
  
  public void refreshPanel()
  {
    // The old choice is read before the model is replaced, because replacing it changes the
    // selection.
    RefMeas oldRefMeas = getRefMeasurement();
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    // In internal mode only cross correlation is offered. External mode adds SINGLE,
    // SINGLE_EQUALDUT and XCORR. If neither mode holds, the model stays empty and nothing is
    // selected.
    if(ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isInternal())
      model.addElement(RefMeas.XCORR.getDesc());
    
    if(ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal())
    {
      model.addElement(RefMeas.SINGLE.getDesc());
      model.addElement(RefMeas.SINGLE_EQUALDUT.getDesc());
      model.addElement(RefMeas.XCORR.getDesc());
    }
    
    getMeasurementSelectionComboBox().setModel(model);
    // If the old choice is missing from the new list, for example SINGLE after switching to
    // internal mode, the model's default first entry stays selected.
    setRefMeasurement(oldRefMeas);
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

  public void enterPanel()
  {
    // Only the config button is refreshed; unlike the other tabs, the frequency is left untouched.
    ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
  }
  
  public void importSelectedADEV()
  {
  }
}
