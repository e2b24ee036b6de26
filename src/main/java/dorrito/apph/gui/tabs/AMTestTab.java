/*
 * Sets up a Tab for AN_ATE_MEASUREMENT that keeps the inherited measurement list and hides only
 * the connectivity schematic button. setRefMeasurement picks the combo entry whose text equals the
 * description, and the save actions pass straight to the plot panel.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

import java.io.File;

public class AMTestTab extends Tab
{
	private static final long serialVersionUID = 1L;

	public AMTestTab(Gui _p, File propertyFile)
	{
		super(_p, propertyFile, APDevice.MeasurementType.AN_ATE_MEASUREMENT);
		adaptGui();
	}

	private void adaptGui()
	{
		getConnectivitySchematicButton().setVisible(false);
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas)
	{
		// Side-specific single values show as the plain SINGLE entry; if no entry matches, nothing
		// changes.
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
