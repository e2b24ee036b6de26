/*
 * Builds the Swing tab that configures and displays a VCO or VCXO characterization sweep over tune
 * voltage. Widgets in the configuration column write their settings straight into static fields of
 * VCOATEManager. Supply and tune voltages are also sent to the connected device through
 * ConnectionManager in refreshSupply. Measured curves arrive through setTraceData, which keeps
 * only the enabled ones, derives linearity, average Kv and pull range, then fills six JFreeChart
 * datasets and the results text. All six chart panels share one draggable marker; moving it
 * repaints every plot and reads each curve at the marker voltage by linear interpolation.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Const;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker3;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.gui.component.APSliderUI;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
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
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Components are built lazily: each getter creates its widget, chart or dataset on first call,
 * caches it in a field and returns the cached object afterwards. Many getters call refresh methods
 * that call other getters, sometimes including the getter still running. This ends only because
 * every getter assigns its field before making such calls, so keep that order when editing a
 * getter.
 */
public class VCOATECharacterizationTab extends Tab {

	private static final long serialVersionUID = -6838632710908341474L;

	/**
	 * Configuration column on the left of the tab, created by getConfigPanel; it is also the
	 * container that refreshEnableState passes to enableAllRec.
	 */
	private JPanel timeDomainConfigPanel;

	private JPanel resultsPanel;

	/**
	 * Titled wrappers around the six chart panels; refreshMeasurementPanels hides the wrapper of
	 * each measurement that is not selected.
	 */
	private JPanel fVsTPanel;
	private JPanel pVsTunePanel;
	private JPanel pushingPanel;
	private JPanel ssbPanel;
	private JPanel iVsTunePanel;
	private JPanel KvcoVsTunePanel;

	/**
	 * Charts created once by their getters; refreshPlotAxis later swaps in new range axes, so hold
	 * references to the chart rather than to one of its axes.
	 */
	private JFreeChart fVsTuneChart;
	private JFreeChart pVsTuneChart;
	private JFreeChart pushingChart;
	private JFreeChart ssbChart;
	private JFreeChart iVsTChart;
	private JFreeChart kvcoVsTuneChart;

	/**
	 * supply1Slider, voltage1Slider and voltage2Slider drive the Supply 1, Supply 2 and second
	 * tune rows respectively. The matching spinners and toggle buttons follow the same naming, so
	 * voltage1 fields belong to Supply 2.
	 */
	private JSlider supply1Slider;
	private JSlider voltage1Slider;
	private JSlider voltage2Slider;
	private JLabel tuneRangeLabel;
	private JLabel dutTuneRangeLabel;
	/**
	 * Indexed per row: getMaxCurrentLabel uses 0 for Supply 1, 2 for Supply 2, 1 for the VCO tune
	 * range, 3 for the second tune and 4 for the DUT tune; getTagLabels fixes the tag slots.
	 */
	private JLabel[] maxCurrentLabel, tagLabel;
	private APRangeSlider tuneRangeSlider;
	private APRangeSlider dutTuneRangeSlider;
	private JCheckBox[] enableCheckBoxes;

	/**
	 * Each collection holds fixed series added by the chart getters. refreshPlots replaces series
	 * contents in place rather than adding series, so series indices stay stable for renderers and
	 * the legend.
	 */
	private XYSeriesCollection wideFvsTDataset;
	private XYSeriesCollection iVsTuneDataset;
	private XYSeriesCollection kvcoVsTDataset;
	private XYSeriesCollection pVsTDataset;
	private XYSeriesCollection pushingDataset;
	private XYSeriesCollection ssbDataset;
	private JSpinner tunePointsSpinner;
	private JSpinner supply1Spinner;
	private JSpinner voltage1Spinner;
	private JSpinner voltage2Spinner;
	private JToggleButton vcoSupply1Button;
	private JToggleButton voltage1Button;
	private JToggleButton voltage2Button;
	private JComboBox<String> tuneSelectionComboBox;
	private MarkerChartPanel ssbChartPanel;
	private PrintableVCOPlotPanel vcoPlotPanel;
	private JComboBox<VCOUnit> unitComboBox;
	private JTextField nominalFreqTextField;
	private JPanel nominalPanel;
	private JPanel altPanel;
	
	/**
	 * Each trace is a [2][n] array: row 0 holds tune voltages in ascending order and row 1 the
	 * measured value at that voltage. A null trace means the measurement was disabled or has not
	 * been taken. regression and kvAvg are derived in refreshCalculations from the frequency and
	 * Kv traces.
	 */
	private double[][]	fvtData, kvtData, pvtData, ivtData, pusData,
						ssbData1, ssbData2, ssbData3, ssbData4, regression,
						kvAvg;
	/**
	 * Plot info from the last setTraceData call, handed to setSeries with every trace.
	 */
	private PlotInfo 	piData;

	/**
	 * Device type picked in the configuration column; toString gives the combo box text and
	 * getSCPI a separate command string, which are equal for both constants here.
	 */
	public enum DUTType {
		VCO("VCO", "VCO"),
		VCXO("VCXO", "VCXO");

		private String name = "";
		private String scpi = "";

		DUTType(String name, String scpi) {
			this.name = name;
			this.scpi = scpi;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getSCPI() {
			return scpi;
		}
	}

	/**
	 * Frequency unit choice: MHZ plots traces as stored, PPM makes convertUnit rescale them
	 * against VCOATEManager.fNominal.
	 */
	public enum VCOUnit {
		MHZ("Absolute [MHz]"),
		PPM("Relative [ppm]");

		private String name = "";

		VCOUnit(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Number of tune points in the current traces; setTraceData sets it, and refreshCalculations
	 * and refreshPlots both take it as the count of valid columns.
	 */
	private int 		nData=0;
	private JTextArea 	markerTextArea;
	private JButton spotConfigButton;
	/**
	 * Components of the phase-noise offset rows: per offset one caption, one text field holding
	 * the offset in kHz, and two tag labels.
	 */
	private JLabel[] offsetLabels;
	private JTextField[] offsetTextField;
	private JLabel[] offsetTagLabels;
	/**
	 * All sixteen components of the four offset rows, collected so the spot configuration button
	 * can show or hide them together.
	 */
	private List<Component> offsetSubPanelSet;
	private JComboBox<DUTType> dutTypeComboBox;

	/**
	 * Constructor, calls the GUI Adaption method.
	 * 
	 * @param gui
	 *            the Gui reference
	 */
	public VCOATECharacterizationTab(Gui gui) {
		// Field initializers such as dragMarker and emptyMarker run right after this call returns,
		// so the marker exists when the listener is attached below.
		super(gui);
				
		// Every plot shares dragMarker, so one listener repaints all of them and refreshes the
		// marker readout whenever its x value changes.
		dragMarker.addXValueListener(new Marker3.IListeners(){
			@Override
			public void valueChanged(double val) {
				repaintAllPlots();
			}});
		
		// adaptGUI must run before alignPlots: it creates the chart panels whose fields
		// refreshPlotAxis dereferences, and those fields are still null until then.
		adaptGUI();
		alignPlots();
		VCOATEManager.setVCOTab(this);
		// Applies a 3-point blue stroke to the main series of each single-trace chart, half-width
		// grey to helper series, and per-offset colours on the phase-noise chart.
		setPlotLineWidth(3f, Color.blue);
	}

	/**
	 * Gives all six plots the same fixed 60-pixel space left of the plot area for the range axis,
	 * so the data areas line up across the grid whatever the tick label width; top, bottom and
	 * right are zero.
	 */
	private void alignPlots(){
		AxisSpace axisSpace = new AxisSpace();
		axisSpace.setTop(0.0D);
		axisSpace.setLeft(60.0D);
		axisSpace.setBottom(0.0D);
		axisSpace.setRight(0.0D);
		getPvsTuneChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);
		getFvsTuneChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);
		getPushingChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);
		getSSBChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);
		getIVsTuneChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);
		getKvcoVsTuneChart().getXYPlot().setFixedRangeAxisSpace(axisSpace);

		// Installs the unit-dependent axes and marker units for the current
		// VCOATEManager.unitType.
		refreshPlotAxis();
	}

	/* Printable panel holding all VCO plots */
	private class PrintableVCOPlotPanel extends JPanel implements PrintingChartPanel, Printable{

		private static final long serialVersionUID = -2230618115894348336L;

		@Override
		public boolean printOutChart() {
			// Opens the platform print dialog; when the user confirms, the job prints page 0
			// through print(Graphics, PageFormat, int), and a PrinterException is shown in a
			// message dialog.
			PrinterJob job=PrinterJob.getPrinterJob();

			PageFormat pf=new PageFormat();
			pf.setOrientation(PageFormat.PORTRAIT);

			job.setPrintable(this, pf);
			boolean ok=job.printDialog();
			if(ok){
				try{
					job.print();
				}catch(PrinterException e){
					JOptionPane.showMessageDialog(this, e);
				}
			}
			return false;
		}

		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			// Printing uses a fixed zoom of 2.5.
			return this.print(g, pf, pageIndex, 2.5);
		}

		/**
		 * Lays the panel out at zoom times the printable area, then scales drawing down by the
		 * same factor so the whole layout fits on the page. For a printable area 468 points wide
		 * and zoom 2.5, the panel is resized to 1170 pixels wide and painted at scale 0.4. Only
		 * page index 0 exists.
		 */
		public int print(Graphics g, PageFormat pf, int pageIndex, double zoom) {
			if (pageIndex != 0)
				return Printable.NO_SUCH_PAGE;
			Graphics2D g2 = (Graphics2D) g;

			double x	= pf.getImageableX();
			double y	= pf.getImageableY();
			double w	= pf.getImageableWidth()*zoom;
			double h	= pf.getImageableHeight()*zoom;

			// The on-screen size is saved so it can be restored after painting; without the
			// restore and revalidate the tab would keep the enlarged print layout.
			Dimension beforeSize = this.getSize();
			this.setSize((int) w , (int)h);

			// Translation comes before scaling, so the imageable origin is applied in page units
			// rather than in scaled units.
			g2.translate(x, y);
			g2.scale(1/zoom, 1/zoom);

			this.paintAll(g2);
			this.setSize(beforeSize);
			this.revalidate();

			return Printable.PAGE_EXISTS;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public void setTitle(String title) {}
	}

	/**
	 * Rebuilds the tab layout: configuration column at the top left, results panel below it, and
	 * the plot panel spanning all rows on the right and taking the extra width. removeAll first
	 * clears anything added earlier, so a repeated call doesn't duplicate components.
	 */
	private void adaptGUI() {
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));

		add(getConfigPanel(), "grow");
		
		vcoPlotPanel = new PrintableVCOPlotPanel();
		vcoPlotPanel.setLayout(new MigLayout("insets 0", "", ""));
		add(vcoPlotPanel, "spany, pushx, grow, wrap");
		

		add(getResultsPanel(), "grow");

		// Fills a three-row, two-column grid with each cell half the width and height: frequency
		// and Kv, current and power, pushing and phase noise.
		vcoPlotPanel.add(getFvsTunePlotPanel(), "w 50%, h 50%");
		vcoPlotPanel.add(getKvcoVsTunePlotPanel(), "w 50%, h 50%, wrap");
		vcoPlotPanel.add(getIVsTunePlotPanel(), "w 50%, h 50%");
		vcoPlotPanel.add(getPvsTunePlotPanel(), "w 50%, h 50%, wrap");
		vcoPlotPanel.add(getPushingPlotPanel(), "w 50%, h 50%");
		vcoPlotPanel.add(getSSBPlotPanel(), "w 50%, h 50%, wrap");
	}

	/**
	 * Builds the phase-noise chart panel. Its save action exports the whole four-series
	 * phase-noise dataset, with tune voltage in volts and values in dBc/Hz, in any of the four
	 * listed formats.
	 */
	private JPanel getSSBPlotPanel() {
		if (ssbPanel == null) {
			ssbPanel = new JPanel(new MigLayout("", "", ""));
			ssbPanel.setBorder(BorderFactory.createTitledBorder(null,
					"SSB Phase Noise at Offsets", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));
			
			ssbChartPanel = new MarkerChartPanel(getSSBChart()) {
				private static final long serialVersionUID = -730909150127472701L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"SSB Phase Noise"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.dBc_p_Hz};
					Helper.userSavePlotToFile(ssbChartPanel, getSSBDataset(), 
							name[0], name, xUnit, yUnit, "mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			};
			ssbChartPanel.setMarkerDraggable(true);
			// Shares dragMarker with the other plots, so dragging here moves the marker
			// everywhere; marker values go to the results panel instead of a window on the chart.
			ssbChartPanel.setMarkers3(Arrays.asList(dragMarker, emptyMarker), ISample.eUnit.V, ISample.eUnit.dBc_p_Hz);
			ssbChartPanel.setShowMarkerWindow(false);

			ssbPanel.add(ssbChartPanel, "growx, pushx, spanx");
		}
		return ssbPanel;
	}

	/**
	 * Builds the configuration column row by row: DUT type and unit, the nominal frequency row,
	 * both supply rows, the DUT tune row, the VCO tune row with the second tune voltage, the tune
	 * point count, the measurement check boxes, the hidden offset rows and finally the start
	 * button. hidemode 3 makes hidden rows take no space, which enterPanel relies on when it swaps
	 * the DUT tune and VCO tune rows.
	 */
	private JPanel getConfigPanel() {
		if (timeDomainConfigPanel == null) {
			timeDomainConfigPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", ""));
			timeDomainConfigPanel.setBorder(BorderFactory.createTitledBorder(
					null, "Configuration",
					TitledBorder.LEFT, TitledBorder.TOP,
					new Font("null", Font.BOLD, 12), Color.BLUE));
			timeDomainConfigPanel.add(new JLabel("DUT Type"), "");
			timeDomainConfigPanel.add(getDUTTypeComboBox(), "wrap");
			timeDomainConfigPanel.add(new JLabel("Unit"), "");
			timeDomainConfigPanel.add(getUnitComboBox(), "");
			// Nominal frequency row; the unit combo box shows it only for ppm units, the case
			// where convertUnit needs fNominal.
			nominalPanel = new JPanel(new MigLayout("insets 0", "", ""));
			nominalPanel.add(new JLabel("<html>f<sub>Nom.</sub></html>"), "right");
			nominalPanel.add(getNominalFreqTextField(), "pushx, growx");
			nominalPanel.add(new JLabel("MHz"), "");
			nominalPanel.setVisible(false);
			timeDomainConfigPanel.add(nominalPanel, "span, growx, wrap");
			
			// Shown whenever the nominal row is hidden, as the unit combo box sets it.
			altPanel = new JPanel(new MigLayout("insets 0", "", ""));
			timeDomainConfigPanel.add(altPanel, "wrap");

			// Each supply row spans two grid rows with slider, spinner, unit and ON/OFF button,
			// and the small max-current hint sits right-aligned beneath the tag label.
			timeDomainConfigPanel.add(getTagLabels()[0],"");
			timeDomainConfigPanel.add(getVCOSupply1Slider(), "growx, spany 2");
			timeDomainConfigPanel.add(getVCOSupply1Spinner(),"w 60!, growx, spany 2");
			timeDomainConfigPanel.add(new JLabel("V"),"w 20!, spany 2");
			timeDomainConfigPanel.add(getVCOSupply1Button(),"w 65!, spany 2, wrap");
			timeDomainConfigPanel.add(getMaxCurrentLabel()[0], "right, top, h 20!, wrap");

			timeDomainConfigPanel.add(getTagLabels()[1],"");
			timeDomainConfigPanel.add(getVCOSupply2Slider(), "growx, spany 2");
			timeDomainConfigPanel.add(getVCOSupply2Spinner(),"w 60!, growx, spany 2");
			timeDomainConfigPanel.add(new JLabel("V"),"w 20!, spany 2");
			timeDomainConfigPanel.add(getVCOSupply2Button(),"w 65!, spany 2, wrap");
			timeDomainConfigPanel.add(getMaxCurrentLabel()[2], "right, top, h 20!, wrap");
			
			//Add Stuff for Dut Tune
			timeDomainConfigPanel.add(getTagLabels()[4],"");
			// The DUT tune row and the VCO tune rows below exclude each other; enterPanel shows
			// one set depending on whether the device has DUT tune.
			timeDomainConfigPanel.add(getDutTuneRangeSlider(), "w 250!, spany 2, spanx 2");
			timeDomainConfigPanel.add(getDutTuneRangeLabel(), "spanx, spany 2,wrap");
			timeDomainConfigPanel.add(getMaxCurrentLabel()[4], "right, top, h 20!, wrap");
			
			//add DropDown box to select which VCO Tune to Use
			timeDomainConfigPanel.add(getTuneSelectionComboBox(), "");
			timeDomainConfigPanel.add(getVCOTuneRangeSlider(), "w 200!, growx, spany 2");
			timeDomainConfigPanel.add(getVCOTuneRangeLabel(), "spanx, spany 2,wrap");
			timeDomainConfigPanel.add(getMaxCurrentLabel()[1], "right, top, h 20!, wrap");
			timeDomainConfigPanel.add(getTagLabels()[3],"");
			timeDomainConfigPanel.add(getVoltage2Slider(), "w 200!, growx, spany 2");
			timeDomainConfigPanel.add(getVoltage2Spinner(),"w 60!, growx, spany 2");
			timeDomainConfigPanel.add(getTagLabels()[5],"w 20!, spany 2");
			timeDomainConfigPanel.add(getVoltage2Button(),"w 65!, spany 2,wrap");
			timeDomainConfigPanel.add(getMaxCurrentLabel()[3], "right, top, h 20!, wrap");

			// Number of tune points, written to VCOATEManager.nTune.
			timeDomainConfigPanel.add(new JLabel("Tune points"), "");
			timeDomainConfigPanel.add(getTunePointsSpinner(),"spanx, w 60!, right, wrap");
			
			// Six measurement check boxes laid out two per row; the last row also carries the
			// button that shows or hides the offset rows.
			timeDomainConfigPanel.add(new JLabel("Select"), "h 20!, gaptop 10");
			timeDomainConfigPanel.add(getEnableCheckBoxes()[0], String.format("h 30!, pushx, growx"));
			timeDomainConfigPanel.add(getEnableCheckBoxes()[1], String.format("h 30!, pushx, growx, spanx, wrap"));

			timeDomainConfigPanel.add(new JLabel(""), "h 20!");
			timeDomainConfigPanel.add(getEnableCheckBoxes()[2], String.format("h 30!, pushx, growx"));
			timeDomainConfigPanel.add(getEnableCheckBoxes()[3], String.format("h 30!, pushx, growx, spanx, wrap"));

			timeDomainConfigPanel.add(new JLabel(""), "h 20!");
			timeDomainConfigPanel.add(getEnableCheckBoxes()[4], String.format("h 30!, pushx, growx"));
			timeDomainConfigPanel.add(getEnableCheckBoxes()[5], String.format("h 30!, pushx, growx, spanx, split 2"));
			timeDomainConfigPanel.add(getSpotConfigButton(), String.format("h 25!, pushx, wrap"));
			
			offsetSubPanelSet = new ArrayList<Component>();
			
			// Adds four offset rows, each a blank tag label, the offset caption, its text field
			// and a kHz tag, using tag label slots 2i and 2i+1.
			for (int i = 0; i < 4; i++) {
				timeDomainConfigPanel.add(getOffsetTagLabels()[i*2], "h 20!");
				timeDomainConfigPanel.add(getOffsetLabels()[i], "growx, h 20!");
				timeDomainConfigPanel.add(getOffsetTextFields()[i], "growx");
				timeDomainConfigPanel.add(getOffsetTagLabels()[i*2+1], "spanx, wrap");	
				List<JComponent> temp = Arrays.asList(getOffsetTagLabels()[i*2],
						getOffsetLabels()[i], getOffsetTextFields()[i], getOffsetTagLabels()[i*2+1]);
				offsetSubPanelSet.addAll(temp);
			}
			
			// Offset rows start hidden; only the spot configuration button reveals them.
			for (Component c : offsetSubPanelSet) {
				c.setVisible(false);
			}


			//disable conn schematic button
			getConnectivitySchematicButton().setEnabled(false);

			//enable default settings
			refreshMeasurementPanels();

			// By this point refreshMeasurementPanels has already coloured the start button through
			// refreshEnableState.
			timeDomainConfigPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");

			// Empty filler that absorbs leftover vertical space so the rows stay packed at the
			// top.
			timeDomainConfigPanel.add(new JLabel(), "push, grow, wrap");
		}
		return timeDomainConfigPanel;
	}
	
	/**
	 * Eight tag labels for the four offset rows: even slots are blank leading labels, odd slots
	 * carry the kHz unit.
	 */
	private JLabel[] getOffsetTagLabels(){
		if (offsetTagLabels == null){
			this.offsetTagLabels = new JLabel[]{new JLabel(),new JLabel("kHz"),new JLabel(),new JLabel("kHz"),
					new JLabel(),new JLabel("kHz"),new JLabel(),new JLabel("kHz")};
		}
		return offsetTagLabels;
	}
	
	
	
	/**
	 * Right-aligned captions for the four offset rows.
	 */
	private JLabel[] getOffsetLabels() {
		if (offsetLabels == null) {
			offsetLabels = new JLabel[] { new JLabel("Offset Frequency 1"),
					new JLabel("Offset Frequency 2"),
					new JLabel("Offset Frequency 3"),
					new JLabel("Offset Frequency 4") };
			for (int i = 0; i < offsetLabels.length; i++) {
				offsetLabels[i].setHorizontalAlignment(SwingConstants.RIGHT);
			}
		}
		return offsetLabels;
	}
	
	/**
	 * Creates the four offset fields with defaults of 10, 100 and 1000 kHz and an empty fourth
	 * field. Each field mirrors its text into VCOATEManager.pnOffsetKHz on every insert or
	 * removal, so typing takes effect without Enter.
	 */
	private JTextField[] getOffsetTextFields() {
		if (offsetTextField == null) {
			offsetTextField = new JTextField[] { new JTextField("10"),
					new JTextField("100"), new JTextField("1000"), new JTextField()};

			for (int i = 0; i < offsetTextField.length; i++) {
				offsetTextField[i].setHorizontalAlignment(SwingConstants.RIGHT);
				// INDEX is captured by the listener so each field updates only its own slot of
				// pnOffsetKHz.
				final int INDEX = i;
				offsetTextField[i].getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void changedUpdate(DocumentEvent e) {
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						update();
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						update();
					}
					
					// Text that str2Double cannot read is given the fallback -1.0; since only
					// positive offsets are displayed, such an offset drops out of the results text
					// and the phase-noise legend.
					private void update(){
						VCOATEManager.pnOffsetKHz[INDEX] = 
								Helper.str2Double(offsetTextField[INDEX].getText(), -1.0);
						refreshResultsPanel();
					}
				});
				// Seeds pnOffsetKHz from the default texts at creation, because the document
				// listeners fire only on later edits.
				VCOATEManager.pnOffsetKHz[i] = Helper.str2Double(offsetTextField[i].getText(), -1.0);
			}
			// Called once after all four slots are set, so the results text and legend reflect the
			// defaults.
			refreshResultsPanel();
		}
		return offsetTextField;
	}
	
	/**
	 * Small '...' button that toggles the offset rows.
	 */
	private JButton getSpotConfigButton(){
		if (spotConfigButton == null){
			spotConfigButton = new JButton("...");
			spotConfigButton.setFocusable(false);
			spotConfigButton.addActionListener(new ActionListener() {
                   @Override
                   public void actionPerformed(ActionEvent e) {
                       if (offsetSubPanelSet == null || offsetSubPanelSet.isEmpty()) {
                           return;
                       }
                       // The first component's visibility stands for the whole group, so all
                       // sixteen components flip together; a null or empty group is left alone.
                       boolean setTo = !offsetSubPanelSet.get(0).isVisible();
                       for (Component c : offsetSubPanelSet) {
                           c.setVisible(setTo);
                       }
                   }
               });
		}
		return spotConfigButton;
	}
	
	/**
	 * Holds only the marker readout text area, fixed at 300 pixels wide and growing in height.
	 */
	private JPanel getResultsPanel(){
		if (resultsPanel == null) {
			resultsPanel = new JPanel(new MigLayout("insets 10, hidemode 2", "", ""));
			resultsPanel.setBorder(BorderFactory.createTitledBorder(null,
					"Results", TitledBorder.LEFT, TitledBorder.TOP,
					new Font("null", Font.BOLD, 12), Color.BLUE));

			JLabel label = new JLabel();
			String str = "";
			
			label.setText(str);
			resultsPanel.add(getMarkerTextArea(), "right, w 300!, growy, push");
		}
		return resultsPanel;
	}
	
	/**
	 * Rebuilds the readout text at the current dragMarker x. Each enabled measurement gets one
	 * line with its trace interpolated at that tune voltage, or '-' when no trace is stored. The
	 * linearity, pull range and average Kv lines always appear. Afterwards the phase-noise chart
	 * shows a legend entry only for offsets that are enabled and positive.
	 */
	private void refreshResultsPanel(){
		String jitterStr = "";
		double x = dragMarker.getX();
		jitterStr += String.format("Marker Values\n");
		// Frequency values are multiplied by 1e6 before freq2Str, so stored values are in MHz:
		// 100.5 becomes 100500000.
		if (VCOATEManager.enableCharacteristics)
			jitterStr += String.format("   FV Characteristics \t%s\n",	
				fvtData == null ?  "-" : UnitConverter.freq2Str(getValueFromArray(fvtData,x)*1e6));
		if (VCOATEManager.enableKvco)
			jitterStr += String.format("   Kv                 \t%s\n", 
				kvtData == null ?  "-" : UnitConverter.val2Str(getValueFromArray(kvtData,x)*1e6, 4, "Hz/V"));
		// Current is divided by 1e3 before curr2Str, so stored values are in mA: 25 becomes 0.025.
		if (VCOATEManager.enableCurrent)
			jitterStr += String.format("   Supply Current     \t%s\n", 
				ivtData == null ?  "-" : UnitConverter.curr2Str(getValueFromArray(ivtData,x)/1e3, 3));
		// Power is shown as stored, in dBm.
		if (VCOATEManager.enablePower)
			jitterStr += String.format("   Output Power              \t%s\n", 
				pvtData == null ?  "-" : UnitConverter.val2Str(getValueFromArray(pvtData,x), 3, "dBm"));
		if (VCOATEManager.enablePushing)
			jitterStr += String.format("   Supply Pushing            \t%s\n", 
				pusData == null ?  "-" : UnitConverter.val2Str(getValueFromArray(pusData,x)*1e6, 4, "Hz/V"));
		// A phase-noise line appears only for a positive offset; the caption converts the offset
		// from kHz to Hz, so 10 becomes 10000.
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[0]>0){
			jitterStr += String.format("   PN 1: %s  \t%s\n", 
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[0]*1e3, 4, "Hz"), 
				ssbData1 == null ?  "-" : UnitConverter.val2Str(getValueFromArray(ssbData1,x), 4, "dBc/Hz"));
		}
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[1]>0){
			jitterStr += String.format("   PN 2: %s  \t%s\n",
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[1]*1e3, 4, "Hz"), 
					ssbData2 == null ?  "-" : UnitConverter.val2Str(getValueFromArray(ssbData2,x), 4, "dBc/Hz"));
		}
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[2]>0){
			jitterStr += String.format("   PN 3: %s  \t%s\n", 
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[2]*1e3, 4, "Hz"), 
					ssbData3 == null ?  "-" : UnitConverter.val2Str(getValueFromArray(ssbData3,x), 4, "dBc/Hz"));
		}
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[3]>0){
			jitterStr += String.format("   PN 4: %s  \t%s\n", 
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[3]*1e3, 4, "Hz"), 
					ssbData4 == null ?  "-" : UnitConverter.val2Str(getValueFromArray(ssbData4,x), 4, "dBc/Hz"));
		}
		jitterStr += String.format("\n");
		// These three figures come from VCOATEManager and are written by refreshCalculations;
		// pullRange and KvBar are scaled by 1e6 like the traces.
		jitterStr += String.format("Linearity          \t%s\n", String.format("%.1f%%", VCOATEManager.linearityPercentage));
		jitterStr += String.format("Pull Range         \t%s\n", UnitConverter.val2Str(VCOATEManager.pullRange*1e6, 5, "Hz"));
		jitterStr += String.format("Average Kv         \t%s\n", UnitConverter.val2Str(VCOATEManager.KvBar*1e6, 4, "Hz/V"));

		getMarkerTextArea().setText(jitterStr);
		
		// Series indices 0 to 3 match offsets 1 to 4; hiding a legend entry leaves the series
		// itself on the plot.
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(0, VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[0]>0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(1, VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[1]>0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(2, VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[2]>0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(3, VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[3]>0);
	}
	
	/**
	 * Reads a trace at voltage x by linear interpolation between neighbouring points, clamping to
	 * the first or last value outside the measured span; row 0 must be ascending. Example:
	 * voltages 0, 1, 2 with values 10, 12, 16 and x = 1.5 stop the scan at index 2 and give 12 + 4
	 * * 0.5 / 1 = 14. A null trace yields 0.
	 */
	private double getValueFromArray(double[][] data, double x){
		if (data == null) return 0;
		double value = 0;
		int n = data[0].length;
		// Below the first voltage the first value is returned unchanged, above the last voltage
		// the last value.
		if (data[0][0] > x) return data[1][0];
		if (data[0][n-1] < x) return data[1][n-1];
		// For traces with at least two points the scan stops by the last index, since x is no
		// larger than the last voltage here.
		int index = 1;
		while(data[0][index]<x) index++;
		// Interpolates between points index-1 and index, which bracket x.
		value = data[1][index-1] + (data[1][index] - data[1][index-1])*(x-data[0][index-1])/
					(data[0][index] - data[0][index-1]);
		return value;
	}
	
	/**
	 * Read-only, transparent text area used as the results readout.
	 */
	private JTextArea getMarkerTextArea(){
		if (markerTextArea == null){
			markerTextArea = new JTextArea();
			markerTextArea.setOpaque(false);
			markerTextArea.setText("");
			markerTextArea.setEditable(false);
			markerTextArea.setMargin(new Insets(0,20,0,20));
			
			Font textFont = new Font(null, Font.PLAIN, 14);
			markerTextArea.setFont(textFont);
			// The field is assigned above before refreshResultsPanel runs, since that method calls
			// back into this getter; reversing the two would recurse without end.
			refreshResultsPanel();
		}
		return markerTextArea;
	}
	
	/**
	 * Nominal frequency input in MHz; FrequencyOnlyDocumentFilter limits what can be typed.
	 */
	private JTextField getNominalFreqTextField() {
		if (nominalFreqTextField == null) {
			nominalFreqTextField = new JTextField();
			((AbstractDocument) nominalFreqTextField.getDocument())
				.setDocumentFilter(new FrequencyOnlyDocumentFilter());
			// The value commits only on Enter. It is stored in Hz, with text that parseDouble
			// cannot read falling back to 100 MHz, and refreshPlots redraws the traces so ppm
			// values use the new reference.
			nominalFreqTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.fNominal = 1e6*Helper.parseDouble(
							nominalFreqTextField.getText(), 100.0);
					refreshPlots();
				}
			});
			nominalFreqTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return nominalFreqTextField;
	}
	
	private JComboBox<String> getTuneSelectionComboBox(){
		
		if (this.tuneSelectionComboBox == null) {
			tuneSelectionComboBox = new JComboBox<String>(new String[]{"Tune 1","Tune 2"});
			tuneSelectionComboBox.setFont(tuneSelectionComboBox.getFont().deriveFont(Font.BOLD));
			
			tuneSelectionComboBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					// Index 0 makes board A the tune channel and any other index board B; labels
					// and device commands are then refreshed so the second tune voltage moves to
					// the other board.
					VCOATEManager.tuneChannel = tuneSelectionComboBox.getSelectedIndex() == 0
							? ConnectionManager.Board.A : ConnectionManager.Board.B;
					refreshLabels();
					refreshSupply();
				}
				
			});
		}
		return this.tuneSelectionComboBox;
	}
	
	/**
	 * Tag labels by slot: 0 Supply 1, 1 Supply 2, 2 Tune 1, 3 Tune 2, 4 DUT Tune, 5 the volt unit
	 * of the second tune row; refreshLabels sets their initial fonts and text.
	 */
	private JLabel[] getTagLabels(){
		if (tagLabel == null){
			tagLabel = new JLabel[6];
			tagLabel[0] = new JLabel("Supply 1");
			tagLabel[1] = new JLabel("Supply 2");
			tagLabel[2] = new JLabel("Tune 1");
			tagLabel[3] = new JLabel("Tune 2");
			tagLabel[4] = new JLabel("DUT Tune");
			tagLabel[5] = new JLabel("V");
			refreshLabels();
		}
		return tagLabel;
	}
	
	/**
	 * Fonts taken from a default JLabel, used to mark the supply whose board is
	 * VCOATEManager.pushingChannel.
	 */
	private final static Font plainFont = new JLabel().getFont();
	private final static Font boldFont	= plainFont.deriveFont(Font.BOLD);
	
	/**
	 * Bold marks the supply label whose board matches pushingChannel. The second tune row drives
	 * the board not chosen for tuning, so its tag reads Tune 2 when board A tunes and Tune 1 when
	 * board B does.
	 */
	protected void refreshLabels(){
		boolean boardA = VCOATEManager.pushingChannel == ConnectionManager.Board.A;
		getTagLabels()[0].setFont(boardA ? boldFont : plainFont);
		getTagLabels()[1].setFont(!boardA ? boldFont : plainFont);
		
		boolean tuneBoardA = VCOATEManager.tuneChannel == ConnectionManager.Board.A;
		getTagLabels()[3].setText(tuneBoardA ? "Tune 2" : "Tune 1");
	}
	
	/**
	 * Small dark-red hints giving the current limit for each row: 500 mA for the supplies, 10 mA
	 * for the tune outputs.
	 */
	private JLabel[] getMaxCurrentLabel(){
		if (maxCurrentLabel == null){
			maxCurrentLabel = new JLabel[5];
			
			maxCurrentLabel[0] = new JLabel("max 500mA");
			maxCurrentLabel[0].setFont(maxCurrentLabel[0].getFont().deriveFont(8f));
			maxCurrentLabel[0].setForeground(new Color(0.5f,0,0));
			
			maxCurrentLabel[1] = new JLabel("max 10mA");
			maxCurrentLabel[1].setFont(maxCurrentLabel[1].getFont().deriveFont(8f));
			maxCurrentLabel[1].setForeground(new Color(0.5f,0,0));
			
			maxCurrentLabel[2] = new JLabel("max 500mA");
			maxCurrentLabel[2].setFont(maxCurrentLabel[2].getFont().deriveFont(8f));
			maxCurrentLabel[2].setForeground(new Color(0.5f,0,0));
			
			maxCurrentLabel[3] = new JLabel("max 10mA");
			maxCurrentLabel[3].setFont(maxCurrentLabel[3].getFont().deriveFont(8f));
			maxCurrentLabel[3].setForeground(new Color(0.5f,0,0));
			
			maxCurrentLabel[4] = new JLabel("max 10mA");
			maxCurrentLabel[4].setFont(maxCurrentLabel[3].getFont().deriveFont(8f));
			maxCurrentLabel[4].setForeground(new Color(0.5f,0,0));
		}
		return maxCurrentLabel;
	}
	/**
	 * ON/OFF toggle for Supply 1; its state is also stored in VCOATEManager.supplyOn, which
	 * refreshEnableState uses to decide whether current and pushing measurements are ready to
	 * start.
	 */
	public JToggleButton getVCOSupply1Button(){
		if (vcoSupply1Button == null){
			
			vcoSupply1Button = new JToggleButton("OFF");
			vcoSupply1Button.setFocusPainted(false);
			vcoSupply1Button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					vcoSupply1Button.setText(vcoSupply1Button.isSelected() ? "ON" : "OFF");
					
					VCOATEManager.supplyOn = vcoSupply1Button.isSelected();
					refreshSupply();
				}
			});
		}
		return vcoSupply1Button;
	}
	
	/**
	 * ON/OFF toggle for Supply 2; refreshSupply reads its state directly, and it is not stored in
	 * VCOATEManager.
	 */
	public JToggleButton getVCOSupply2Button(){
		if (voltage1Button == null){
			
			voltage1Button = new JToggleButton("OFF");
			voltage1Button.setFocusPainted(false);
			voltage1Button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					voltage1Button.setText(voltage1Button.isSelected() ? "ON" : "OFF");
					refreshSupply();
				}
			});
		}
		return voltage1Button;
	}
	
	/**
	 * ON/OFF toggle for the second tune voltage; while it is off, refreshSupply sends 0 V for that
	 * output.
	 */
	public JToggleButton getVoltage2Button(){
		if (voltage2Button == null){
			
			voltage2Button = new JToggleButton("OFF");
			voltage2Button.setFocusPainted(false);
			voltage2Button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					voltage2Button.setText(voltage2Button.isSelected() ? "ON" : "OFF");
					refreshSupply();
				}
			});
		}
		return voltage2Button;
	}
	
	/**
	 * Set while a spinner moves its slider, so the slider listener doesn't copy the coarse slider
	 * value back into the spinner. Because the flag is static, every instance and every row shares
	 * it.
	 */
	private static boolean blockSupplyUpdateFine=false;
	/**
	 * Sliders move in 0.5 V steps, spinners in 0.02 V steps.
	 */
	private static final double 
					SUPPLY_RESOLUTION_COARSE= 0.5,
					SUPPLY_RESOLUTION_FINE	= 0.02;
	
	/**
	 * Fine Supply 1 entry from 0 to 15 V. A change rounds to the nearest 0.5 V for the slider
	 * only: typing 3.27 gives round(6.54) = 7 steps, 3.5 V, so the slider moves to 3.5 while the
	 * spinner keeps 3.27, and refreshSupply sends the spinner's 3.27.
	 */
	protected JSpinner getVCOSupply1Spinner(){
		if (supply1Spinner == null) {
			SpinnerModel model = new SpinnerNumberModel(0.0, 0.0, 15.0, SUPPLY_RESOLUTION_FINE);
			supply1Spinner = new JSpinner(model);
			supply1Spinner.setEditor(new JSpinner.NumberEditor(supply1Spinner, "#0.00"));
			supply1Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					double val = (Double)supply1Spinner.getValue();
					val = Math.round(val/SUPPLY_RESOLUTION_COARSE) * SUPPLY_RESOLUTION_COARSE;
					// Moves the slider only when the coarse value differs, which avoids a
					// redundant change event.
					if (val != getVCOSupply1SliderValue()){
						// The slider listener still runs and stores the coarse value in
						// VCOATEManager.supply1; only the write back to the spinner is suppressed.
						blockSupplyUpdateFine=true;
						setVCOSupply1SliderValue(val);
						blockSupplyUpdateFine=false;
					}
					refreshSupply();
				}
			});
		}
		return supply1Spinner;
	}
	
	/**
	 * Same fine and coarse pairing as Supply 1, for Supply 2; the slider listener stores
	 * VCOATEManager.supply2.
	 */
	protected JSpinner getVCOSupply2Spinner(){
		if (voltage1Spinner == null) {
			SpinnerModel model = new SpinnerNumberModel(0.0, 0.0, 15.0, SUPPLY_RESOLUTION_FINE);
			voltage1Spinner = new JSpinner(model);
			voltage1Spinner.setEditor(new JSpinner.NumberEditor(voltage1Spinner, "#0.00"));
			voltage1Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					double val = (Double)voltage1Spinner.getValue();
					val = Math.round(val/SUPPLY_RESOLUTION_COARSE) * SUPPLY_RESOLUTION_COARSE;
					if (val != getVoltage1SliderValue()){
						blockSupplyUpdateFine=true;
						setVoltage1SliderValue(val);
						blockSupplyUpdateFine=false;
					}
					refreshSupply();
				}
			});
		}
		return voltage1Spinner;
	}
	
	/**
	 * Fine entry for the second tune voltage. Unlike the supply spinners, it stores the rounded
	 * 0.5 V value in VCOATEManager.tune2 itself.
	 */
	protected JSpinner getVoltage2Spinner(){
		if (voltage2Spinner == null) {
			SpinnerModel model = new SpinnerNumberModel(0.0, 0.0, 15.0, SUPPLY_RESOLUTION_FINE);
			voltage2Spinner = new JSpinner(model);
			voltage2Spinner.setEditor(new JSpinner.NumberEditor(voltage2Spinner, "#0.00"));
			voltage2Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					double val = (Double)voltage2Spinner.getValue();
					val = Math.round(val/SUPPLY_RESOLUTION_COARSE)*SUPPLY_RESOLUTION_COARSE;
					VCOATEManager.tune2 = val;
					if (val != getVoltage2SliderValue()){
						blockSupplyUpdateFine=true;
						setVoltage2SliderValue(val);
						blockSupplyUpdateFine=false;
					}
					refreshSupply();
				}
			});
		}
		return voltage2Spinner;
	}
	
	/**
	 * Slider positions count 0.5 V steps: position 7 reads as 3.5 V.
	 */
	private double getVCOSupply1SliderValue(){
		return getVCOSupply1Slider().getValue()*SUPPLY_RESOLUTION_COARSE;
	}
	
	/**
	 * Adds 0.5 before truncating, so 3.5 V maps to position 7 even if the division lands just
	 * below 7.0.
	 */
	private void setVCOSupply1SliderValue(double value){
		getVCOSupply1Slider().setValue((int)(value/SUPPLY_RESOLUTION_COARSE + 0.5));
	}
	
	private double getVoltage1SliderValue(){
		return getVCOSupply2Slider().getValue()*SUPPLY_RESOLUTION_COARSE;
	}
	
	private void setVoltage1SliderValue(double value){
		getVCOSupply2Slider().setValue((int)(value/SUPPLY_RESOLUTION_COARSE + 0.5));
	}
	
	private double getVoltage2SliderValue(){
		return getVoltage2Slider().getValue()*SUPPLY_RESOLUTION_COARSE;
	}
	
	private void setVoltage2SliderValue(double value){
		getVoltage2Slider().setValue((int)(value/SUPPLY_RESOLUTION_COARSE + 0.5));
	}
	
	/**
	 * Sets the default of 10 tune points in VCOATEManager before building the spinner, so the
	 * manager and the spinner agree from the start; values range from 1 to 1000.
	 */
	private JSpinner getTunePointsSpinner(){
		if (tunePointsSpinner==null){
			VCOATEManager.nTune = 10;
			tunePointsSpinner = new JSpinner(new SpinnerNumberModel(VCOATEManager.nTune, 1, 1000, 1));
			// Commits on every valid keystroke, so the change listener updates nTune without
			// waiting for Enter or focus loss.
			DefaultFormatter formatter = (DefaultFormatter) ((JFormattedTextField) tunePointsSpinner.getEditor().getComponent(0)).getFormatter();
			formatter.setCommitsOnValidEdit(true);
			tunePointsSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					VCOATEManager.nTune = ((SpinnerNumberModel)tunePointsSpinner.getModel()).getNumber().intValue();
				}});
		}
		return tunePointsSpinner;
	}
	
	/**
	 * Check boxes in the order refreshMeasurementPanels reads them: frequency, Kvco, supply
	 * current, power, pushing, phase noise; all start selected.
	 */
	private JCheckBox[] getEnableCheckBoxes(){
		if (enableCheckBoxes == null){
			enableCheckBoxes = new JCheckBox[]{
					new JCheckBox("Frequency"),
					new JCheckBox("Kvco"),
					new JCheckBox("Supply Current (Supply 1)"),
					
					new JCheckBox("Power"),
					new JCheckBox("Pushing (Supply 1)"),
					new JCheckBox("Phase Noise"),
			};
			
			ActionListener al = new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					refreshMeasurementPanels();
				}};
				
			// setSelected fires no action events, so the listeners don't run here; the explicit
			// refreshMeasurementPanels below pushes the all-selected state to VCOATEManager and
			// the plot panels.
			for (JCheckBox cb : enableCheckBoxes){
				cb.addActionListener(al);
				cb.setSelected(true);
			}
			
			refreshMeasurementPanels();
		}
		return enableCheckBoxes;
	}
	
	/**
	 * Copies each check box into its VCOATEManager enable flag and shows only the matching plot
	 * panels. It is also called during construction, which is what first creates all six chart
	 * panels before adaptGUI places them. The same flags filter incoming traces in setTraceData
	 * and lines in the readout.
	 */
	protected void refreshMeasurementPanels(){
		VCOATEManager.enableCharacteristics 	= getEnableCheckBoxes()[0].isSelected();
		VCOATEManager.enableKvco 				= getEnableCheckBoxes()[1].isSelected();
		VCOATEManager.enableCurrent 			= getEnableCheckBoxes()[2].isSelected();
		VCOATEManager.enablePower 				= getEnableCheckBoxes()[3].isSelected();
		VCOATEManager.enablePushing 			= getEnableCheckBoxes()[4].isSelected();
		VCOATEManager.enablePhasenoise 			= getEnableCheckBoxes()[5].isSelected();

		getFvsTunePlotPanel().setVisible(VCOATEManager.enableCharacteristics);
		getKvcoVsTunePlotPanel().setVisible(VCOATEManager.enableKvco);
		getIVsTunePlotPanel().setVisible(VCOATEManager.enableCurrent);
		getPvsTunePlotPanel().setVisible(VCOATEManager.enablePower);
		getPushingPlotPanel().setVisible(VCOATEManager.enablePushing);
		getSSBPlotPanel().setVisible(VCOATEManager.enablePhasenoise);
		
		refreshEnableState();
	}
	
	/**
	 * Shows the DUT tune range; the slider listener replaces the text with the chosen limits.
	 */
	private JLabel getDutTuneRangeLabel() {
		if (dutTuneRangeLabel == null) {
			dutTuneRangeLabel = new JLabel("-5.0V..5.0V");
		}
		return dutTuneRangeLabel;
	}
	
	
	private JLabel getVCOTuneRangeLabel(){
		if (tuneRangeLabel == null) {
			tuneRangeLabel = new JLabel("-5.0V..5.0V");
		}
		return tuneRangeLabel;
	}
	
	/**
	 * Range slider for the DUT tune voltage with points every 0.5 V from -5 to 20 V. Its listener
	 * writes the chosen limits to VCOATEManager.dutTuneMin and dutTuneMax, which
	 * refreshCalculations uses as the span for linearity. enterPanel later passes it the device's
	 * limits.
	 */
	private APRangeSlider getDutTuneRangeSlider() {
		if (dutTuneRangeSlider == null) {
			dutTuneRangeSlider = new APRangeSlider();
			dutTuneRangeSlider.setOpaque(false);
			dutTuneRangeSlider.setSliderSize(2f);
			dutTuneRangeSlider.clearPoints();
			// v % 5 == 0 holds for -5, 0, 5, 10, 15 and 20, so only those points get a text label.
			for (double v = -5.0; v <= 20.0; v+=0.5){
				dutTuneRangeSlider.addNewPoint(v, v%5==0 ? String.format("%.0fV", v) : "");
			}
			dutTuneRangeSlider.sortPoints();
			dutTuneRangeSlider.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					double v1 = dutTuneRangeSlider.getLowerValueDouble();
					double v2 = dutTuneRangeSlider.getUpperValueDouble();
					getDutTuneRangeLabel().setText(String.format("%.1fV to %.1fV", v1,v2));
					VCOATEManager.dutTuneMin = v1;
					VCOATEManager.dutTuneMax = v2;
				}});
			dutTuneRangeSlider.setMajorTickSpacing(2);
			dutTuneRangeSlider.setMinorTickSpacing(1); 
			dutTuneRangeSlider.setPaintLabels(true);
			dutTuneRangeSlider.setPaintTicks(true);
			// Initial range 0 to 3 V, set after the listener is attached.
			dutTuneRangeSlider.setLowerValueDouble(0);
			dutTuneRangeSlider.setUpperValueDouble(3);
		}
		return dutTuneRangeSlider;
	}
	
	/**
	 * Range slider for the VCO tune voltage, 0 to 15 V in 0.5 V steps. Its listener stores the
	 * chosen limits in VCOATEManager.dutTuneMin and dutTuneMax, the limits refreshCalculations
	 * uses.
	 */
	private APRangeSlider getVCOTuneRangeSlider(){
		if (tuneRangeSlider == null){
			tuneRangeSlider = new APRangeSlider();
			tuneRangeSlider.setSliderSize(2f);
			tuneRangeSlider.clearPoints();
			for (double v = 0; v <= 15.0; v+=0.5){
				tuneRangeSlider.addNewPoint(v, v%5==0 ? String.format("%.0fV", v) : "");
			}
			tuneRangeSlider.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					double v1 = tuneRangeSlider.getLowerValueDouble();
					double v2 = tuneRangeSlider.getUpperValueDouble();
					getVCOTuneRangeLabel().setText(String.format("%.1fV to %.1fV", v1,v2));
					VCOATEManager.dutTuneMin = v1;
					VCOATEManager.dutTuneMax = v2;
				}});
			tuneRangeSlider.setLowerValueDouble(0);
			tuneRangeSlider.setUpperValueDouble(3);
			tuneRangeSlider.setOpaque(false);
			
			// Set after the slider is moved, so the stored limits start at 0..3 V like the
			// slider.
			VCOATEManager.dutTuneMin = 0;
			VCOATEManager.dutTuneMax = 3;
		}
		return tuneRangeSlider;
	}
	/**
	 * Unit selector. Switching it toggles the nominal row, refills the nominal field from
	 * fNominal, rebuilds axes and marker units, and redraws all traces in the new unit.
	 */
	private JComboBox<VCOUnit> getUnitComboBox() {
		if (unitComboBox == null) {
			unitComboBox = new JComboBox<VCOUnit>(VCOUnit.values());
			unitComboBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.unitType = (VCOUnit) unitComboBox.getSelectedItem();
					nominalPanel.setVisible(VCOATEManager.unitType == VCOUnit.PPM);
					altPanel.setVisible(!nominalPanel.isVisible());
					// Shown in MHz with three decimals: an fNominal of 100e6 Hz appears as
					// 100.000.
					nominalFreqTextField.setText(String.format("%.3f", VCOATEManager.fNominal/1e6));
					refreshPlotAxis();
					refreshPlots();
				}});
			unitComboBox.setFocusable(false);
		}
		return unitComboBox;
	}
	
	/**
	 * Stores the chosen DUT type in VCOATEManager.dutType; nothing else on this tab reacts to it.
	 */
	private JComboBox<DUTType> getDUTTypeComboBox() {
		if (dutTypeComboBox == null) {
			dutTypeComboBox = new JComboBox<DUTType>(DUTType.values());
			dutTypeComboBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.dutType = (DUTType) dutTypeComboBox
							.getSelectedItem();
				}
			});
			dutTypeComboBox.setFocusable(false);
		}
		return dutTypeComboBox;
	}
	
	/**
	 * Replaces the range axes of the frequency, Kv and pushing charts with new axes labelled for
	 * the current unit, and changes marker units so marker values read in that unit. In ppm mode
	 * auto-ranging never zooms tighter than a 1 ppm span, in MHz mode 0.1. The current, power and
	 * phase-noise charts are left as they are.
	 */
	protected void refreshPlotAxis(){
		NumberAxis range = new NumberAxis();
		range.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM){
			range.setLabel("Frequency Deviation (Pull) [ppm]");
			range.setAutoRangeMinimumSize(1);
		}else if (VCOATEManager.unitType == VCOUnit.MHZ){
			range.setLabel("Frequency [MHz]");
			range.setAutoRangeMinimumSize(0.1);
		}
		getFvsTuneChart().getXYPlot().setRangeAxis(range);
		// The final MHz branch covers any other unit value.
		ISample.eUnit markerUnit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.MHz
				: VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm : ISample.eUnit.MHz;
		fvsTuneChartPanel.setMarkers3(Arrays.asList(dragMarker, emptyMarker), ISample.eUnit.V, markerUnit);
		
		 range = new NumberAxis();
		range.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM){
			range.setLabel("Kvco [ppm/V]");
			range.setAutoRangeMinimumSize(1);
		}else if (VCOATEManager.unitType == VCOUnit.MHZ){
			range.setLabel("Kvco [MHz/V]");
			range.setAutoRangeMinimumSize(0.1);
		}
		getKvcoVsTuneChart().getXYPlot().setRangeAxis(range);
		markerUnit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.MHz_p_V
				: VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm_p_V : ISample.eUnit.MHz_p_V;
		kvsTuneChartPanel.setMarkers3(Arrays.asList(dragMarker, emptyMarker), ISample.eUnit.V, markerUnit);

		
		
		range = new NumberAxis();
		range.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM){
			range.setLabel("Pushing [ppm/V]");
			range.setAutoRangeMinimumSize(1);
		}else if (VCOATEManager.unitType == VCOUnit.MHZ){
			range.setLabel("Pushing [MHz/V]");
			range.setAutoRangeMinimumSize(0.1);
		}
		getPushingChart().getXYPlot().setRangeAxis(range);
		// Pushing markers use MHz/V in MHz mode, like the Kv plot.
		markerUnit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.MHz_p_V
				: VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm_p_V : ISample.eUnit.MHz_p_V;
		pushingChartPanel.setMarkers3(Arrays.asList(dragMarker, emptyMarker), ISample.eUnit.V, markerUnit);
	}

	/**
	 * Supply 1 slider over integer positions 0 to 30, that is 0 to 15 V with fact = 2 positions
	 * per volt. It resets VCOATEManager.supply1 to 0 to match its start position.
	 */
	private JSlider getVCOSupply1Slider() {
		if (supply1Slider == null) {
			double min = 0;
			double max = 15.0;
			double val = 0;
			int fact = Math.round(2);
			supply1Slider = new JSlider((int)(min*fact+0.5), (int)(max*fact+0.5), (int)(val*fact+0.5));
			VCOATEManager.supply1 = 0;
			supply1Slider.setUI(new APSliderUI(supply1Slider));
			supply1Slider.setMajorTickSpacing(2);
			supply1Slider.setMinorTickSpacing(1); 
			supply1Slider.setPaintLabels(true);
			supply1Slider.setPaintTicks(true);
			supply1Slider.setFocusable(false);
			supply1Slider.setOpaque(false);
			// refreshSupplyLabelTable reaches all three sliders through their getters, so creating
			// this slider also creates the Supply 2 and second tune sliders; this works because
			// supply1Slider is assigned above.
			refreshSupplyLabelTable();
			supply1Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					// Stores the coarse slider voltage, copies it into the spinner unless the
					// spinner caused the move, then resends the supplies.
					double v = getVCOSupply1SliderValue();
					VCOATEManager.supply1 = v;
					if (!blockSupplyUpdateFine)
						getVCOSupply1Spinner().setValue(v);
					refreshSupply();
				}
			});
		}
		return supply1Slider;
	}
	
	/**
	 * Built like the Supply 1 slider but for Supply 2, storing into VCOATEManager.supply2; unlike
	 * Supply 1 it leaves the stored value unchanged at creation.
	 */
	private JSlider getVCOSupply2Slider() {
		if (voltage1Slider == null) {
			double min = 0;
			double max = 15.0;
			double val = 0;
			int fact = Math.round(2);
			voltage1Slider = new JSlider((int)(min*fact+0.5), (int)(max*fact+0.5), (int)(val*fact+0.5));
			voltage1Slider.setUI(new APSliderUI(voltage1Slider));
			voltage1Slider.setMajorTickSpacing(2);
			voltage1Slider.setMinorTickSpacing(1); 
			voltage1Slider.setPaintLabels(true);
			voltage1Slider.setPaintTicks(true);
			voltage1Slider.setFocusable(false);
			voltage1Slider.setOpaque(false);
			refreshSupplyLabelTable();
			voltage1Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					double v = getVoltage1SliderValue();
					VCOATEManager.supply2 = v;
					if (!blockSupplyUpdateFine)
						getVCOSupply2Spinner().setValue(v);
					refreshSupply();
				}
			});
		}
		return voltage1Slider;
	}
	
	/**
	 * Built like the supply sliders but for the second tune voltage, storing into
	 * VCOATEManager.tune2.
	 */
	private JSlider getVoltage2Slider() {
		if (voltage2Slider == null) {
			double min = 0;
			double max = 15.0;
			double val = 0;
			int fact = Math.round(2);
			voltage2Slider = new JSlider((int)(min*fact+0.5), (int)(max*fact+0.5), (int)(val*fact+0.5));
			voltage2Slider.setUI(new APSliderUI(voltage2Slider));
			voltage2Slider.setMajorTickSpacing(2);
			voltage2Slider.setMinorTickSpacing(1); 
			voltage2Slider.setPaintLabels(true);
			voltage2Slider.setPaintTicks(true);
			voltage2Slider.setFocusable(false);
			voltage2Slider.setOpaque(false);
			refreshSupplyLabelTable();
			voltage2Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					double v = getVoltage2SliderValue();
					VCOATEManager.tune2 = v;
					if (!blockSupplyUpdateFine)
						getVoltage2Spinner().setValue(v);
					refreshSupply();
				}
			});
		}
		return voltage2Slider;
	}
	
	/**
	 * Sends the supply and second tune settings to the device. Nothing is sent when the device
	 * lacks the supply option or no connection is open. Voltages come from the fine spinners and
	 * are formatted with two decimals.
	 */
	@Override
	public void refreshSupply(){
		if (!ConnectionManager.getCurrentDevice().hasSupplyOption())
			return;
		
		boolean connected = ConnectionManager.isConnected();
		
		if (connected)
		{
			boolean sup1Act = getVCOSupply1Button().isSelected();
			boolean sup2Act = getVCOSupply2Button().isSelected();
			boolean tune2Act = getVoltage2Button().isSelected();
			
			double sup1 = ((SpinnerNumberModel)getVCOSupply1Spinner().getModel()).getNumber().doubleValue();
			double sup2 = ((SpinnerNumberModel)getVCOSupply2Spinner().getModel()).getNumber().doubleValue();
			double tune2 = tune2Act ? ((SpinnerNumberModel)getVoltage2Spinner().getModel()).getNumber().doubleValue() : 0; // only if enabled
			
			// When isAPPH20GFamily() is true, board-independent supply commands are used and the
			// other tune board is switched to EXTO mode before its tune voltage is set; otherwise
			// Supply 1 is addressed on board A and Supply 2 on board B.
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.ENABLE_SUPP1, sup1Act ? "ON" : "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.VSUPP1, String.format("%.2f", sup1));
				
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.ENABLE_SUPP2, sup2Act ? "ON" : "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.VSUPP2, String.format("%.2f", sup2));
				
				// The second tune voltage goes to the board that other() returns for the selected
				// tune channel, leaving the selected board for the sweep.
				ConnectionManager.sendCommand(VCOATEManager.tuneChannel.other(), ConnectionManager.Cmd.MODE, "EXTO");
				ConnectionManager.sendCommand(VCOATEManager.tuneChannel.other(), ConnectionManager.Cmd.VTUNE_EXT,
						String.format("%.2f", tune2));
			}else{
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.ENABLE_SUPP, sup1Act ? "ON" : "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VSUPP, String.format("%.2f", sup1));
				
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.ENABLE_SUPP, sup2Act ? "ON" : "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VSUPP, String.format("%.2f", sup2));
				
				ConnectionManager.sendCommand(VCOATEManager.tuneChannel.other(), ConnectionManager.Cmd.VTUNE,
						String.format("%.2f", tune2));
			}
			// Recolours the start button, since supply state decides whether current and pushing
			// measurements show as ready.
			refreshEnableState();
		}
	}
	
	/**
	 * Labels every tenth slider position, which with 0.5 V steps means every 5 V: positions 0, 10,
	 * 20 and 30 read 0V, 5V, 10V and 15V.
	 */
	private void refreshSupplyLabelTable(){
		int fact = 10;
		Font labelFont = new Font(null, Font.PLAIN, 8);
		Hashtable<Integer,JLabel> t1 = new Hashtable<Integer,JLabel>();
		for (int i = getVCOSupply1Slider().getMinimum(); i <= getVCOSupply1Slider().getMaximum(); i++){
			if (i%fact==0){
				JLabel lab = new JLabel(String.format("%.0fV", i*SUPPLY_RESOLUTION_COARSE));
				lab.setFont(labelFont);
				t1.put(i, lab);
			}
		}
		getVCOSupply1Slider().setLabelTable(t1);
		
		Hashtable<Integer,JLabel> t2 = new Hashtable<Integer,JLabel>();
		for (int i = getVCOSupply2Slider().getMinimum(); i <= getVCOSupply2Slider().getMaximum(); i++){
			if (i%fact==0){
				JLabel lab = new JLabel(String.format("%.0fV", i*SUPPLY_RESOLUTION_COARSE));
				lab.setFont(labelFont);
				t2.put(i, lab);
			}
		}
		getVCOSupply2Slider().setLabelTable(t2);
		
		Hashtable<Integer,JLabel> t3 = new Hashtable<Integer,JLabel>();
		for (int i = getVoltage2Slider().getMinimum(); i <= getVoltage2Slider().getMaximum(); i++){
			if (i%fact==0){
				JLabel lab = new JLabel(String.format("%.0fV", i*SUPPLY_RESOLUTION_COARSE));
				lab.setFont(labelFont);
				t3.put(i, lab);
			}
		}
		getVoltage2Slider().setLabelTable(t3);
	}
	
	/**
	 * Chart panels created inside the plot panel getters; repaintAllPlots and refreshPlotAxis
	 * assume they already exist.
	 */
	MarkerChartPanel 	fvsTuneChartPanel 	= null;
	MarkerChartPanel 	ivsTuneChartPanel 	= null;
	MarkerChartPanel 	kvsTuneChartPanel 	= null;
	MarkerChartPanel 	pvsTuneChartPanel 	= null;
	MarkerChartPanel 	pushingChartPanel 	= null;
	/**
	 * The one marker shared by all six chart panels, so dragging it on any plot moves it on every
	 * plot. It snaps to the curve and draws its line and value, and changes to its x trigger
	 * repaintAllPlots through the listener added in the constructor.
	 */
	private final Marker3 dragMarker = new Marker3(0, 0.5, new Color(0f, 0.6f, 0.2f, 1), Marker3.Orientation.VERTICAL,
			null, 0, new BasicStroke(1.f)).setSnapValueToCurve(true).setDrawLines(true).setDrawValue(true).setShowMarker(true);
	/**
	 * Second marker, never shown, passed together with dragMarker in every setMarkers3 call.
	 */
	private final Marker3 emptyMarker = new Marker3(-3, -1, Color.green, Marker3.Orientation.VERTICAL,
			null, 0, new BasicStroke(1.f)).setShowMarker(false);
	
	/**
	 * Frequency-versus-tune panel; its save action exports the frequency dataset with values
	 * labelled in Hz against volts.
	 */
	private JPanel getFvsTunePlotPanel() {
		if (fVsTPanel == null) {
			fVsTPanel = new JPanel(new MigLayout("", "", ""));
			fVsTPanel.setBorder(BorderFactory.createTitledBorder(null,
					"FV Characteristic", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			fvsTuneChartPanel = new MarkerChartPanel(getFvsTuneChart()) {
				private static final long serialVersionUID = -668324437443168660L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"FV vs time"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.Hz};//for fv characteristics
					Helper.userSavePlotToFile(fvsTuneChartPanel,
							getFvsTuneDataset(), name[0], name, xUnit, yUnit,
							"mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			};
			
			fvsTuneChartPanel.setMarkerDraggable(true);
			List<Marker3> list = Arrays.asList(dragMarker, emptyMarker);
			fvsTuneChartPanel.setMarkers3(list, ISample.eUnit.V, ISample.eUnit.MHz);//default VCO_CHARACTERISTICS unit
			fvsTuneChartPanel.setShowMarkerWindow(false);
			fVsTPanel.add(fvsTuneChartPanel, "growx, pushx, spanx");
		}
		return fVsTPanel;
	}
	
	/**
	 * Repaints every chart panel and refreshes the readout; all panels must already exist, which
	 * construction ensures.
	 */
	protected void repaintAllPlots(){
		fvsTuneChartPanel.repaint();
		kvsTuneChartPanel.repaint();
		ivsTuneChartPanel.repaint();
		pvsTuneChartPanel.repaint();
		pushingChartPanel.repaint();
		ssbChartPanel.repaint();
		refreshResultsPanel();
	}
	
	/**
	 * Supply current panel; markers read in mA, and the save action exports the current dataset
	 * labelled in amperes.
	 */
	private JPanel getIVsTunePlotPanel() {
		if (iVsTunePanel == null) {
			iVsTunePanel = new JPanel(new MigLayout("", "", ""));
			iVsTunePanel.setBorder(BorderFactory.createTitledBorder(null,
					"Supply Current", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			ivsTuneChartPanel = new MarkerChartPanel(getIVsTuneChart()) {
				private static final long serialVersionUID = -3316396677704621094L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"current vs time"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.A};
					Helper.userSavePlotToFile(ivsTuneChartPanel,
							getIVsTuneDataset(), name[0], name, xUnit, yUnit,
							"mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			}; 
			ivsTuneChartPanel.setMarkerDraggable(true);
			List<Marker3> list = Arrays.asList(dragMarker, emptyMarker);
			ivsTuneChartPanel.setMarkers3(list, ISample.eUnit.V, ISample.eUnit.mA);
			ivsTuneChartPanel.setShowMarkerWindow(false);
			iVsTunePanel.add(ivsTuneChartPanel, "growx, pushx, spanx");
		}
		return iVsTunePanel;
	}

	/**
	 * Kv panel; markers start in MHz/V, and refreshPlotAxis switches them to ppm/V in ppm mode.
	 */
	private JPanel getKvcoVsTunePlotPanel() {
		if (KvcoVsTunePanel == null) {
			KvcoVsTunePanel = new JPanel(new MigLayout("", "", ""));
			KvcoVsTunePanel.setBorder(BorderFactory.createTitledBorder(null,
					"Kv", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			kvsTuneChartPanel = new MarkerChartPanel(getKvcoVsTuneChart()) {
				private static final long serialVersionUID = -4380836137586258657L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"Kv vs time"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.Hz_p_V};
					Helper.userSavePlotToFile(kvsTuneChartPanel,
							getKvcoVsTuneDataset(), name[0], name, xUnit,yUnit,
							"mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			};
			kvsTuneChartPanel.setMarkerDraggable(true);
			List<Marker3> list = Arrays.asList(dragMarker, emptyMarker);
			kvsTuneChartPanel.setMarkers3(list, ISample.eUnit.V, ISample.eUnit.MHz_p_V);
			kvsTuneChartPanel.setShowMarkerWindow(false);
			KvcoVsTunePanel.add(kvsTuneChartPanel, "growx, pushx, spanx");
		}
		return KvcoVsTunePanel;
	}
	
	/**
	 * Output power panel with markers in dBm.
	 */
	private JPanel getPvsTunePlotPanel() {
		if (pVsTunePanel == null) {
			pVsTunePanel = new JPanel(new MigLayout("", "", ""));
			pVsTunePanel.setBorder(BorderFactory.createTitledBorder(null,
					"Power", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			pvsTuneChartPanel = new MarkerChartPanel(getPvsTuneChart()) {
				private static final long serialVersionUID = -730909150127472701L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"power vs time"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.dBm};
					Helper.userSavePlotToFile(pvsTuneChartPanel,
							getPvsTuneDataset(), name[0], name, xUnit, yUnit,
							"mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			};
			pvsTuneChartPanel.setMarkerDraggable(true);
			List<Marker3> list = Arrays.asList(dragMarker, emptyMarker);
			pvsTuneChartPanel.setMarkers3(list, ISample.eUnit.V, ISample.eUnit.dBm);
			pvsTuneChartPanel.setShowMarkerWindow(false);

			pVsTunePanel.add(pvsTuneChartPanel, "growx, pushx, spanx");
		}
		return pVsTunePanel;
	}
	
	/**
	 * Pushing panel; like Kv, its marker unit follows the unit selector through refreshPlotAxis.
	 */
	private JPanel getPushingPlotPanel() {
		if (pushingPanel == null) {
			pushingPanel = new JPanel(new MigLayout("", "", ""));
			pushingPanel.setBorder(BorderFactory.createTitledBorder(null,
					"Pushing", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			pushingChartPanel = new MarkerChartPanel(getPushingChart()) {
				private static final long serialVersionUID = 416176177042976831L;

				@Override
				public void doSaveAs() throws IOException {
					String[] name = {"pushing"};
					ISample.eUnit[] xUnit = {ISample.eUnit.V};
					ISample.eUnit[] yUnit = {ISample.eUnit.Hz_p_V};
					Helper.userSavePlotToFile(pushingChartPanel,
							getPushingDataset(), name[0], name, xUnit, yUnit, 
							"mat,csv,xls,png",
							"Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				}
			};
			pushingChartPanel.setMarkerDraggable(true);
			List<Marker3> list = Arrays.asList(dragMarker, emptyMarker);
			pushingChartPanel.setMarkers3(list, ISample.eUnit.V, ISample.eUnit.MHz_p_V);//default VCO_CHARACTERISTICS units
			pushingChartPanel.setShowMarkerWindow(false);

			pushingPanel.add(pushingChartPanel, "growx, pushx, spanx");
		}
		return pushingPanel;
	}

	/**
	 * Frequency chart with series 0 for the measured curve and series 1 for the least-squares
	 * line; refreshPlots and setPlotLineWidth rely on that order. The default axes are replaced by
	 * labelled ones that don't force zero into the range, so a narrow band around a high frequency
	 * fills the plot.
	 */
	private JFreeChart getFvsTuneChart() {
		if (fVsTuneChart == null) {
			getFvsTuneDataset().addSeries(new XYSeries("fvst series"));
			getFvsTuneDataset().addSeries(new XYSeries("regression"));

			fVsTuneChart = ChartFactory.createXYLineChart(
					null, "",
					"", getFvsTuneDataset(),
					PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(fVsTuneChart);
			((NumberAxis) fVsTuneChart.getXYPlot().getRangeAxis())
					.setAutoRangeIncludesZero(false);
			ConfigManager.colorizeChart(fVsTuneChart);
			NumberAxis range = new NumberAxis("Frequency [MHz]");
			range.setAutoRangeIncludesZero(false);
			fVsTuneChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			fVsTuneChart.getXYPlot().setDomainAxis(domain);
		}
		return fVsTuneChart;
	}
	
	/**
	 * Current chart; when auto-ranging, its range axis spans at least 100.
	 */
	private JFreeChart getIVsTuneChart() {
		if (iVsTChart == null) {
			getIVsTuneDataset().addSeries(new XYSeries("ivst series"));
			iVsTChart = ChartFactory.createXYLineChart(
					null, "Tune Voltage [V]",
					"Supply Current [mA]", getIVsTuneDataset(),
					PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(iVsTChart);
			((NumberAxis) iVsTChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			ConfigManager.colorizeChart(iVsTChart);
			NumberAxis range = new NumberAxis("Supply Current [mA]");
			range.setAutoRangeMinimumSize(100);
			range.setAutoRangeIncludesZero(false);
			iVsTChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			iVsTChart.getXYPlot().setDomainAxis(domain);
		}
		return iVsTChart;
	}
	
	/**
	 * Kv chart with series 0 for the measured Kv and series 1 for the flat average line built by
	 * refreshCalculations.
	 */
	private JFreeChart getKvcoVsTuneChart() {
		if (kvcoVsTuneChart == null) {
			getKvcoVsTuneDataset().addSeries(new XYSeries("kvst series"));
			getKvcoVsTuneDataset().addSeries(new XYSeries("KV average"));
			kvcoVsTuneChart = ChartFactory.createXYLineChart(null,"Tune Voltage [V]", 
					"Kvco [MHz/V]", getKvcoVsTuneDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(kvcoVsTuneChart);
			((NumberAxis)kvcoVsTuneChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			ConfigManager.colorizeChart(kvcoVsTuneChart);
			NumberAxis range = new NumberAxis("Kvco [MHz/V]");
			range.setAutoRangeIncludesZero(false);
			kvcoVsTuneChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			kvcoVsTuneChart.getXYPlot().setDomainAxis(domain);
		}
		return kvcoVsTuneChart;
	}

	/**
	 * Power chart; auto-ranging spans at least 2 dB.
	 */
	private JFreeChart getPvsTuneChart() {
		if (pVsTuneChart == null) {
			getPvsTuneDataset().addSeries(new XYSeries("pvst series"));

			pVsTuneChart = ChartFactory.createXYLineChart(null,
					"Tune Voltage [V]", "Power [dBm]", getPvsTuneDataset(),
					PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(pVsTuneChart);
			((NumberAxis) pVsTuneChart.getXYPlot().getRangeAxis())
					.setAutoRangeIncludesZero(false);
			ConfigManager.colorizeChart(pVsTuneChart);
			NumberAxis range = new NumberAxis("Power [dBm]");
			range.setAutoRangeMinimumSize(2);
			range.setAutoRangeIncludesZero(false);
			pVsTuneChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			pVsTuneChart.getXYPlot().setDomainAxis(domain);
		}
		return pVsTuneChart;
	}
	
	/**
	 * Pushing chart with a single series.
	 */
	private JFreeChart getPushingChart() {
		if (pushingChart == null) {
			getPushingDataset().addSeries(new XYSeries("pushing chart"));
			pushingChart = ChartFactory.createXYLineChart(null, 
					"Tune Voltage [V]", "Pushing [MHz/V]", getPushingDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(pushingChart);
			((NumberAxis)pushingChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			ConfigManager.colorizeChart(pushingChart);
			NumberAxis range = new NumberAxis("Pushing [MHz/V]");
			range.setAutoRangeIncludesZero(false);
			pushingChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			pushingChart.getXYPlot().setDomainAxis(domain);
		}
		return pushingChart;
	}
	
	/**
	 * Phase-noise chart with four series, one per offset, and the only chart created with a
	 * legend, whose text comes from the generator installed in setPlotLineWidth. Auto-ranging
	 * spans at least 5 dB.
	 */
	private JFreeChart getSSBChart() {
		if (ssbChart == null) {
			for (int i=0; i < 4; i++){
				getSSBDataset().addSeries(new XYSeries(String.format("ssb chart %d", i)));
			}

			ssbChart = ChartFactory.createXYLineChart(null, 
					"Tune Voltage [V]", "SSB PhN [dBc/Hz]", getSSBDataset(), PlotOrientation.VERTICAL, true, false, false);
			ConfigManager.colorizeChart(ssbChart);
			ssbChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			ConfigManager.colorizeChart(ssbChart);
			NumberAxis range = new NumberAxis("SSB PhN [dBc/Hz]");
			range.setAutoRangeMinimumSize(5);
			range.setAutoRangeIncludesZero(false);
			ssbChart.getXYPlot().setRangeAxis(range);
			NumberAxis domain = new NumberAxis("Tune Voltage [V]");
			domain.setAutoRangeIncludesZero(false);
			ssbChart.getXYPlot().setDomainAxis(domain);
		}
		return ssbChart;
	}

	/**
	 * Dataset holders created on demand; the chart getters add their series to them.
	 */
	private XYSeriesCollection getFvsTuneDataset() {
		if (wideFvsTDataset == null) {
			wideFvsTDataset = new XYSeriesCollection();
		}
		return wideFvsTDataset;
	}
	
	private XYSeriesCollection getIVsTuneDataset() {
		if (iVsTuneDataset == null) {
			iVsTuneDataset = new XYSeriesCollection();
		}
		return iVsTuneDataset;
	}
	
	private XYSeriesCollection getKvcoVsTuneDataset() {
		if (kvcoVsTDataset == null) {
			kvcoVsTDataset = new XYSeriesCollection();
		}
		return kvcoVsTDataset;
	}
	
	private XYSeriesCollection getPvsTuneDataset() {
		if (pVsTDataset == null) {
			pVsTDataset = new XYSeriesCollection();
		}
		return pVsTDataset;
	}
	
	private XYSeriesCollection getPushingDataset() {
		if (pushingDataset == null) {
			pushingDataset = new XYSeriesCollection();
		}
		return pushingDataset;
	}
	
	private XYSeriesCollection getSSBDataset() {
		if (ssbDataset == null) {
			ssbDataset = new XYSeriesCollection();
		}
		return ssbDataset;
	}

	/**
	 * Reference measurements are not used by this tab.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
	}
	
	/**
	 * Sets the specific data of a measurement as a XYSeries to the given
	 * XYSeries set.
	 * 
	 * @param s
	 *            XYSeries to be filled.
	 * @param data
	 *            source data.
	 * @param n
	 *            number of data points.
	 */
	private void setSeries(XYSeries s, double[][] data, int n, PlotInfo pi) {
		// Replaces the series contents with the first n columns of data. Points are added without
		// notification and one change event is fired at the end, so the chart redraws once. A null
		// trace or an n below 1 leaves the series empty.
		s.clear();
		if (data != null) {
			for (int i = 0; i < n; i++) {
				s.add((data[0][i]),
						data[1][i], false);
			}
			s.fireSeriesChanged();
		}
	}
	
	/**
	 * Styles every chart: series 0 gets the given width and colour, and series 1 (regression or Kv
	 * average, where present) half the width in translucent grey. The four phase-noise series get
	 * red, blue, green and gray at full width.
	 */
	private void setPlotLineWidth(float width, Color col){
        BasicStroke s = new BasicStroke(width, 
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BasicStroke s2 = new BasicStroke(width/2, 
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        XYLineAndShapeRenderer[] rendererSet = new XYLineAndShapeRenderer[]{
				(XYLineAndShapeRenderer) getFvsTuneChart().getXYPlot().getRenderer(),
				(XYLineAndShapeRenderer) getKvcoVsTuneChart().getXYPlot().getRenderer(),
				(XYLineAndShapeRenderer) getIVsTuneChart().getXYPlot().getRenderer(),
				(XYLineAndShapeRenderer) getPvsTuneChart().getXYPlot().getRenderer(),
				(XYLineAndShapeRenderer) getPushingChart().getXYPlot().getRenderer(),
				(XYLineAndShapeRenderer) getSSBChart().getXYPlot().getRenderer()
		};
		// Legend entries of the phase-noise chart show each series' offset in Hz, read live from
		// pnOffsetKHz: an offset of 10 kHz gives val2Str(10000, 4, "Hz").
		rendererSet[5].setLegendItemLabelGenerator(new StandardXYSeriesLabelGenerator() {
	        private static final long serialVersionUID = 0L;
	        public String generateLabel(XYDataset dataset, int series) {
				return UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[series]*1e3, 4, "Hz"); 
	        }
	    });
        // Modify the line width/color by the renderer obtained from the chart
        Color[] cols = new Color[]{Color.red,Color.blue,Color.green,Color.gray};
        for (XYLineAndShapeRenderer r : rendererSet) {
        	// rendererSet[5] is the phase-noise renderer, matched by identity.
        	boolean ssb = r == rendererSet[5];
        	if (ssb){
				for (int i = 0; i < 4; i++) {
					r.setSeriesStroke(i, s);
					r.setSeriesPaint(i, cols[i]);
				}
        	}else{
	            r.setSeriesStroke(0, s);
	            r.setSeriesPaint(0, col);
	            r.setSeriesStroke(1, s2);
	            r.setSeriesPaint(1, new Color(0.5f,0.5f,0.5f,0.5f));
        	}
		}
    }

	/**
	 * Colours the start button and updates the enabled state of the configuration inputs. While
	 * the button reads Measure, it shows the waiting colour when current or pushing is selected
	 * but Supply 1 is off or at 0 V or below, and the ready colour otherwise; any other text gets
	 * the stop colour.
	 */
	@Override
	public void refreshEnableState() {
		if ("Measure".equals(getStartButton().getText())){
			boolean waiting = (VCOATEManager.enableCurrent || VCOATEManager.enablePushing) && 
							(!VCOATEManager.supplyOn || VCOATEManager.supply1 <= 0);
			if (waiting)
				getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
			else
				getStartButton().setBackground(Const.ENABLE_COLOR);
		}
		else			
			getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
		// enableAllRec walks the configuration panel with the start button in the ignore set and
		// the schematic button in the disable set.
		Set<Component> disableList = new HashSet<Component>();
		Set<Component> ignoreList = new HashSet<Component>();
		ignoreList.add(getStartButton());
		disableList.add(getConnectivitySchematicButton());
		enableAllRec(getConfigPanel(), p.enableGui, disableList, null, ignoreList);
		
		refreshVisibilityState();
	}
	
	/**
	 * Prepares the tab for the current device each time it is shown. It hands the device's DUT
	 * tune limits to the slider, reads supply state back when the firmware allows it, and shows
	 * either the DUT tune row or the VCO tune rows.
	 */
	public void enterPanel() {
		Log.d("enterPanel");
		APDevice dev = ConnectionManager.getCurrentDevice();
		boolean hasDutTune = dev.hasDutTune();
	    ConfigManager.stableFrequency = true;
	    
	    double dutTuneMin = dev.getDutTuneMin();
	    double dutTuneMax = dev.getDutTuneMax();
	    getDutTuneRangeSlider().enableRangeExclusively(dutTuneMin, dutTuneMax);
	    // Stored limits are intersected with the device range: a device range of 0 to 5 V and
	    // stored limits of -5 to 3 V give 0 to 3 V.
	    VCOATEManager.dutTuneMin = Math.max(dutTuneMin, VCOATEManager.dutTuneMin);
	    VCOATEManager.dutTuneMax = Math.min(dutTuneMax, VCOATEManager.dutTuneMax);
	    getDutTuneRangeSlider().setLowerValueDouble(VCOATEManager.dutTuneMin);
	    getDutTuneRangeSlider().setUpperValueDouble(VCOATEManager.dutTuneMax);
		
		if (dev.hasSupplyOption()){
			boolean supply2Act = false;
			
			// Supply values are read back only from that device family at or above the listed
			// firmware; otherwise the last values stored in VCOATEManager are shown. Unreadable
			// replies count as 0, so they read as off.
			if (dev.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(dev.getFWVersion(), "0.4.28b2")){
				VCOATEManager.supply1 = Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.SUPPLY_VOLT, "1"), 0);
				VCOATEManager.supply2 = Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.SUPPLY_VOLT, "2"), 0);
				VCOATEManager.supplyOn = 
					Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.SUPPLY_STAT, "1"), 0) == 1;
				supply2Act = Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.SUPPLY_STAT, "2"), 0) == 1;
			}
			// Button text is set here because setSelected doesn't fire the action listener that
			// normally updates it.
			getVCOSupply1Button().setSelected(VCOATEManager.supplyOn);
			vcoSupply1Button.setText(vcoSupply1Button.isSelected() ? "ON" : "OFF");
			getVCOSupply2Button().setSelected(supply2Act);
			voltage1Button.setText(voltage1Button.isSelected() ? "ON" : "OFF");

			// When the value changes, setting the spinners triggers their change listeners, which
			// move the sliders and call refreshSupply.
			getVCOSupply1Spinner().setValue(VCOATEManager.supply1);
			getVCOSupply2Spinner().setValue(VCOATEManager.supply2);
		}
		// With DUT tune, the single DUT range row is shown and the tune selection, VCO range and
		// second tune rows are hidden; without it, the reverse. hidemode 3 on the configuration
		// panel collapses whichever set is hidden.
		getTagLabels()[4].setVisible(hasDutTune);
	    getDutTuneRangeLabel().setVisible(hasDutTune);
	    getDutTuneRangeSlider().setVisible(hasDutTune);
	    getMaxCurrentLabel()[4].setVisible(hasDutTune);

	    getTuneSelectionComboBox().setVisible(!hasDutTune);
	    getVCOTuneRangeSlider().setVisible(!hasDutTune);
	    getVCOTuneRangeLabel().setVisible(!hasDutTune);
	    getMaxCurrentLabel()[1].setVisible(!hasDutTune);
	    getTagLabels()[3].setVisible(!hasDutTune);
	    getVoltage2Slider().setVisible(!hasDutTune);
	    getVoltage2Spinner().setVisible(!hasDutTune);
	    getVoltage2Button().setVisible(!hasDutTune);
	    getMaxCurrentLabel()[3].setVisible(!hasDutTune);
	    getTagLabels()[5].setVisible(!hasDutTune);

		refreshEnableState();
		Log.d("enterPanel finished");
	}

	@Override
	public void refreshButtonText(boolean sendCommands) {
	}

	@Override
	public void updateReferenceSelection() {
	}
	
	/**
	 * The printable plot panel handed to callers that print the tab.
	 */
	public PrintingChartPanel getPrintingChartPanel(){
		return vcoPlotPanel;
	}

	/**
	 * Exports the main series of each chart plus all four phase-noise series, in the format picked
	 * by the file's extension; the regression and Kv average lines are left out. PNG saves a
	 * screenshot of the plot panel instead of data. If no file is chosen nothing is written, and
	 * save errors are only logged.
	 */
	@Override
	public void userSavePlotToFile() {		
		XYSeriesCollection set = new XYSeriesCollection();
		set.addSeries(getFvsTuneDataset().getSeries(0));
		set.addSeries(getKvcoVsTuneDataset().getSeries(0));
		set.addSeries(getIVsTuneDataset().getSeries(0));
		set.addSeries(getPvsTuneDataset().getSeries(0));
		set.addSeries(getPushingDataset().getSeries(0));
		set.addSeries(getSSBDataset().getSeries(0));
		set.addSeries(getSSBDataset().getSeries(1));
		set.addSeries(getSSBDataset().getSeries(2));
		set.addSeries(getSSBDataset().getSeries(3));
		
		String[] names = {"Frequency vs Tune", "Kvco vs Tune", "Current vs Tune", "Power vs Tune", "Pushing vs Tune", "SSB Phase Noise vs Tune (offset 1)",
				"SSB Phase Noise vs Tune (offset 2)","SSB Phase Noise vs Tune (offset 3)","SSB Phase Noise vs Tune (offset 4)"};
		ISample.eUnit[] xUnit = {ISample.eUnit.V, ISample.eUnit.V, ISample.eUnit.V, ISample.eUnit.V, ISample.eUnit.V, ISample.eUnit.V};
		ISample.eUnit[] yUnit = {ISample.eUnit.Hz, ISample.eUnit.Hz_p_V, ISample.eUnit.A, ISample.eUnit.dBm, ISample.eUnit.Hz_p_V, ISample.eUnit.dBc_p_Hz};
		
		File file = Helper.getPlotSaveFile("mat,csv,xls,png", "Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics");
		if (file == null) {
			return;
		}

		try {
			String fileName = file.getAbsolutePath();
			if (fileName.endsWith("mat")) {
					
				fileName = Helper.saveSpectrumPlot_mat(file, set, "VCO Characterization", names, xUnit, yUnit, PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
			} else if (fileName.endsWith("csv")) {
				fileName = Helper.saveSpectrumPlot_csv(file, set, ",", "VCO Characterization", names, xUnit, yUnit, PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
			} else if (fileName.endsWith("xls")) {
				fileName = Helper.saveSpectrumPlot_xls(file, set, "VCO Characterization", names, xUnit, yUnit, PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
			} else if (fileName.endsWith("png")) {
				fileName = Helper.savePanelScreenshot_png(file, vcoPlotPanel);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/**
	 * Entry point for new results. Traces of measurements not enabled right now are set to null,
	 * so plots and readout skip them. Frequency data triggers the linearity, Kv and pull
	 * calculations; without it the derived lines are cleared.
	 */
	public void setTraceData(int n, double[][] fvt, double[][] kvt,
			double[][] pvt, double[][] ivt, double[][] pushing, double[][] ssb1, 
			double[][] ssb2, double[][] ssb3, double[][] ssb4, PlotInfo pi) {
		
		this.fvtData 		= VCOATEManager.enableCharacteristics 	? fvt 		: null;
		this.kvtData 		= VCOATEManager.enableKvco 				? kvt 		: null;
		this.pvtData 		= VCOATEManager.enablePower 			? pvt 		: null;
		this.ivtData 		= VCOATEManager.enableCurrent 			? ivt 		: null;
		this.pusData 		= VCOATEManager.enablePushing 			? pushing 	: null;
		this.ssbData1 		= VCOATEManager.enablePhasenoise 		? ssb1 		: null;
		this.ssbData2 		= VCOATEManager.enablePhasenoise 		? ssb2 		: null;
		this.ssbData3 		= VCOATEManager.enablePhasenoise 		? ssb3 		: null;
		this.ssbData4 		= VCOATEManager.enablePhasenoise 		? ssb4 		: null;
		this.piData = pi;
		nData = n;
		// refreshCalculations must run before refreshPlots, which draws regression and kvAvg, and
		// before refreshResultsPanel, which prints the derived figures.
		if (this.fvtData != null)
			refreshCalculations();
		else
			regression = kvAvg = null;
		refreshPlots();
		refreshResultsPanel();
	}
	
	/**
	 * Derives the readout figures from the first nData points of fvtData. A least-squares line of
	 * frequency against tune voltage gives linearity: the largest deviation from the line over the
	 * line's frequency span between dutTuneMin and dutTuneMax. Example: voltages 0, 1, 2 with 100,
	 * 101, 103 MHz give slope 1.5 and intercept 99.833; the largest deviation is 0.333, and limits
	 * of 0 to 2 V give a span of 3, so linearity is 11.1%. Pull range, the last minus the first
	 * frequency as an absolute value, is 3.
	 */
	private void refreshCalculations(){
		// LINEARITY
		double[] x = fvtData[0];
		double[] y = fvtData[1];
		double sumx = 0, sumy = 0;
		for (int i=0; i < nData; i++){
			sumx += x[i];
			sumy += y[i];
		}
		// Means of voltage and frequency, the centre point of the fitted line.
		double xbar = sumx/nData;
		double ybar = sumy/nData;
		double xxbar = 0, xybar = 0;
		for (int i=0; i < nData; i++){
			xxbar += (x[i] - xbar) * (x[i] - xbar);
			xybar += (x[i] - xbar) * (y[i] - ybar);
		}
		// Slope is the summed cross deviations over the summed squared voltage deviations; the
		// line passes through the mean point.
		double slope = xybar/xxbar;
		double intercept = ybar - slope * xbar;
		double maxDev = 0;
		double fMin = intercept + slope*VCOATEManager.dutTuneMin;
		double fMax = intercept + slope*VCOATEManager.dutTuneMax;
		// regression holds the fitted frequency at each measured voltage so refreshPlots can draw
		// the line.
		regression = new double[2][nData];
		for (int i=0; i < nData; i++){
			regression[0][i] = x[i];
			regression[1][i] = intercept + regression[0][i] * slope;
			if (Math.abs(y[i] - regression[1][i]) > maxDev)
				maxDev = Math.abs(y[i] - regression[1][i]);
		}
		// The span uses the fitted line at the stored tune limits, not the measured end points.
		double fRange = Math.abs(fMax - fMin);
		VCOATEManager.linearityPercentage = maxDev/fRange*100;
		
		// AVERAGE KV
		VCOATEManager.KvBar = 0;
		// KvBar is zeroed just above, so a run without Kv data reports 0.
		if (VCOATEManager.enableKvco && nData > 1){
			// The Kv array holds nData-1 points, one per step between tune points, so the loop and
			// the divisor stop one short. With nData of 1 the average stays 0.
			for (int i = 0; i < nData - 1; i++) {
				VCOATEManager.KvBar += kvtData[1][i];
			}
			VCOATEManager.KvBar /= nData - 1;
		}
		// Flat line at KvBar from the first voltage to voltage nData-2, two points for
		// refreshPlots; with a single tune point no line is built.
		kvAvg = nData > 1 ? new double[][]{{x[0],x[nData-2]},{VCOATEManager.KvBar, VCOATEManager.KvBar}} : null;
		
		//PULL RANGE
		VCOATEManager.pullRange = Math.abs(fvtData[1][nData-1] - fvtData[1][0]);
	}
	
	/**
	 * Refills every dataset from the stored traces. Frequency, regression, Kv, Kv average and
	 * pushing pass through convertUnit, so they follow the unit selector; current, power and phase
	 * noise are plotted as stored. Kv uses nData-1 points and the Kv average always two.
	 */
	private void refreshPlots(){
		setSeries(getFvsTuneDataset().getSeries(0),convertUnit(fvtData, false),nData,piData);
		setSeries(getFvsTuneDataset().getSeries(1),convertUnit(regression, false),nData,piData);
		
		setSeries(getKvcoVsTuneDataset().getSeries(0),convertUnit(kvtData, true),nData-1,piData);
		setSeries(getKvcoVsTuneDataset().getSeries(1),convertUnit(kvAvg, true),2,piData);
		
		setSeries(getIVsTuneDataset().getSeries(0),ivtData,nData,piData);	
		setSeries(getPvsTuneDataset().getSeries(0),pvtData,nData,piData);
		setSeries(getPushingDataset().getSeries(0),convertUnit(pusData, true),nData,piData);	
		
		setSeries(getSSBDataset().getSeries(0),ssbData1,nData, piData);		
		setSeries(getSSBDataset().getSeries(1),ssbData2,nData, piData);		
		setSeries(getSSBDataset().getSeries(2),ssbData3,nData, piData);		
		setSeries(getSSBDataset().getSeries(3),ssbData4,nData, piData);		
	}
	
	/**
	 * Returns the trace unchanged in MHz mode. In ppm mode it returns a new array with the
	 * voltages copied and the values turned into parts per million of fNominal. Example with
	 * fNominal 100e6 Hz: 100.001 MHz becomes (100001000 - 100000000) / 100e6 * 1e6 = 10 ppm, and a
	 * relative Kv of 0.5 MHz/V becomes 5000 ppm/V.
	 */
	private double[][] convertUnit(double[][] data, boolean relative){
		if (data == null)
			return null;
		if (VCOATEManager.unitType == VCOUnit.MHZ)
			return data;
		else if (VCOATEManager.unitType == VCOUnit.PPM){
			double[][] outData = new double[2][data[0].length];
			// Relative traces such as Kv and pushing subtract nothing; absolute frequency traces
			// subtract fNominal in Hz, because values are multiplied by 1e6 from MHz before the
			// subtraction.
			double f = relative ? 0 : VCOATEManager.fNominal;
			for (int i = 0; i < data[0].length; i++){
				outData[0][i] = data[0][i];
				outData[1][i] = (1e6*data[1][i] - f) / VCOATEManager.fNominal * 1e6;
			}
			return outData;
		}
		return data;
	}
}
