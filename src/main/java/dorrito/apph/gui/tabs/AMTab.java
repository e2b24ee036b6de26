/*
 * Sets up the shared Tab for AN_ATE_MEASUREMENT: the signal and reference panels are hidden and
 * the measurement selection combo box lists only a single-measurement entry and a
 * cross-correlation entry. The constructor picks the entries by device family, while refreshPanel
 * picks them by whether board A's reference hardware is external. setRefMeasurement selects
 * entries by matching description text.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

import java.io.File;

import javax.swing.DefaultComboBoxModel;

public class AMTab extends Tab
{
	private static final long serialVersionUID = 1L;

	public AMTab(Gui _p, File propertyFile)
	{
		super(_p, propertyFile, APDevice.MeasurementType.AN_ATE_MEASUREMENT);
		adaptGui();
	}

	private void adaptGui()
	{
		signalPanel.setVisible(false);
		getReferencePanel().setVisible(false);
		
		final DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		// The old index is read before setModel replaces the list and is reapplied only if still
		// in range; for example, index 1 is dropped when the new model holds XCORR alone.
		final int index = getMeasurementSelectionComboBox().getSelectedIndex();
		getMeasurementSelectionComboBox().setModel(dutModel);
		if(index >= 0 && index < getMeasurementSelectionComboBox().getItemCount())
			getMeasurementSelectionComboBox().setSelectedIndex(index);
	}

	public void refreshPanel()
	{
		final DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		if(ConnectionManager.getCurrentDevice().getReference(Board.A).hardware.isExternal())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);
	}

	@Override
	public void setRefMeasurement(RefMeas refMeas)
	{
		// SINGLE_A and SINGLE_B fall back to SINGLE because only its description is listed; a
		// value with no matching entry leaves the selection unchanged.
		if(refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			refMeas = RefMeas.SINGLE;
		for(int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); i++)
			if(getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc()))
			{
				if(getMeasurementSelectionComboBox().getSelectedIndex() != i)
					getMeasurementSelectionComboBox().setSelectedIndex(i);
				break;
			}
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
