/*
 * Sets up the shared Tab for BB_MEASUREMENT: it hides the signal, connectivity, locking and
 * reference controls, disables the statistics plot tab and drops the frequency plot tab. It also
 * adds a debug-only button that runs a two-step certificate measurement. The button sets plot
 * options on the calling thread, then a worker thread runs a single and then a cross-correlation
 * measurement, polling ThreadManager between them, and saves both traces as one PNG. refreshPanel
 * rebuilds the measurement list from the stored refMeas, and enterPanel pins the carrier
 * frequency.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.DebugManager;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;

public class BBTab extends Tab
{
	private static final long serialVersionUID = 1L;
	/**
	 * Created lazily by getCertificateMeasurementButton and null until its first call.
	 */
	private APButton certificateButton;
	
	public BBTab(Gui _p, File propertyFile)
	{
		super(_p, propertyFile, APDevice.MeasurementType.BB_MEASUREMENT);
		adaptGui();
	}

	private void adaptGui()
	{
		signalPanel.setVisible(false);
		getConnectivitySchematicButton().setVisible(false);
		getLockingPanel().setVisible(false);
		getReferencePanel().setVisible(false);

		final DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		final int index = getMeasurementSelectionComboBox().getSelectedIndex();
		getMeasurementSelectionComboBox().setModel(dutModel);
		if(index >= 0 && index < getMeasurementSelectionComboBox().getItemCount())
			getMeasurementSelectionComboBox().setSelectedIndex(index);

		// The statistics tab is disabled and its title blanked but left in place, while the
		// frequency panel is removed outright.
		getPlotTabbedPane().setEnabledAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getStatisticsPanel()), false);
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getStatisticsPanel()), "");
		
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		
		// Visibility starts from the debug flag, and the button is also registered with
		// DebugManager's visibility list.
		getSetupPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
		getCertificateMeasurementButton().setVisible(APVersionControl.debugVersion);
	}
	
	private APButton getCertificateMeasurementButton()
	{
		// Lazy creation makes both calls in adaptGui return the same button with one listener.
		if(this.certificateButton == null)
		{
			this.certificateButton = new APButton("Measure for Certificate");
			DebugManager.addToVisibilityList(this.certificateButton);
			this.certificateButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					startCertificateMeasurement();
				}});
		}
		return this.certificateButton;
	}

	protected void startCertificateMeasurement()
	{
		// Returns silently while a measurement runs, so plots and markers are left untouched.
		if(ThreadManager.isMeasurementRunning())
			return;
		
		ConfigManager.clearPlots();
		// Sets a marker at 10000 in nV/√Hz and a fixed x range of 1000 to 50000000, with
		// auto-range off so the range is kept.
		ConfigManager.setPlotMarkers(Arrays.asList(new Marker(10000, 0, ISample.eUnit.nV_p_sqrt_Hz, true)));
		ConfigManager.getConfig().bn.mnPl.wMark.vis = true;
		ConfigManager.getConfig().bn.mnPl.chart.x.rgMin = 1000;
		ConfigManager.getConfig().bn.mnPl.chart.x.rgMax = 50000000;
		ConfigManager.getConfig().bn.mnPl.chart.x.autoRg = false;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
		// The spec line is flat at -154 from 100000 to 1E12.
		ConfigManager.setPlotSpecLine(Arrays.asList(
				new double[][] {{100000,-154},{1E12,-154}}));

		// Single measurement first, then cross-correlation; both traces are kept and saved as PNG
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Both passes use offsets 10 to 50000000; the single pass uses 1 correlation and
				// the cross-correlation pass uses 40.
				prepareCertificateMeasurement(10, 50000000, RefMeas.SINGLE, 1);
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
				// The one-second wait lets the start request take effect; polling at once could
				// find isMeasurementRunning still false and skip past the measurement.
				ThreadManager.sleepMs(1000);
				while(ThreadManager.isMeasurementRunning())
					ThreadManager.sleepMs(300);
				
				// Copies the finished single trace into the plots before the second run replaces
				// the live trace.
				ConfigManager.importTraceToPlots();
				prepareCertificateMeasurement(10, 50000000, RefMeas.XCORR, 40);
				
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
				ThreadManager.sleepMs(1000);
				while(ThreadManager.isMeasurementRunning())
					ThreadManager.sleepMs(300);
				
				ConfigManager.importTraceToPlots();
				ConfigManager.selectFirstTrace();
				// The first trace is selected before saving to
				// genericCalCertificate/plot_baseband.png in the device's calibration location at
				// its original aspect ratio.
				ConfigManager.savePlotToPNG(FileManagerPrevious.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_baseband.png"), PlotPanel.AspectRatio.ORIGINAL);
			}
		}, "temporaryCertificateBBMeasurementThread").start();
	}


	/**
	 * Pulls the GUI into the config so other edits survive, writes the offset range and
	 * correlation count, and pushes them back to the GUI. After a one-second wait it pulls again,
	 * then selects the reference entry.
	 */
	private void prepareCertificateMeasurement(double offMin, double offMax, RefMeas ref, int nCorr)
	{
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		Config c = ConfigManager.getConfig();
		c.bn.off.offFreqMax = offMax;
		c.bn.off.offFreqMin = offMin;
		c.bn.avg.nCor = nCorr;
		ConfigManager.refreshGui(Config.GuiUpdate.ALL);
		ThreadManager.sleepMs(1000);
		
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		setRefMeasurement(ref);
	}

	public void refreshPanel()
	{
		// refMeas is read before the model is replaced, because the index is chosen from it rather
		// than from the old selection.
		final RefMeas refMeas = ConfigManager.getConfig().bn.adv.refMeas;
		final DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			dutModel.addElement(RefMeas.SINGLE.getDesc());
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);
		// Every single variant, including SINGLE_EQUALDUT, maps to index 0; any other value
		// selects cross-correlation at the last index.
		if(refMeas == RefMeas.SINGLE || refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B || refMeas == RefMeas.SINGLE_EQUALDUT)
			getMeasurementSelectionComboBox().setSelectedIndex(0);
		else
			getMeasurementSelectionComboBox().setSelectedIndex(dutModel.getSize() - 1);
	}

	@Override
	public void setRefMeasurement(RefMeas refMeas)
	{
		// Maps to the plain SINGLE entry, which exists only on devices outside the APPH20G family;
		// otherwise nothing is selected.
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

	public void enterPanel()
	{
		// Fixes the frequency at 100E6, then refreshes the frequency view and the config button
		// view.
		ConfigManager.stableFrequency = true;
		Config c = ConfigManager.getConfig();
		c.frequency = 100E6;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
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
