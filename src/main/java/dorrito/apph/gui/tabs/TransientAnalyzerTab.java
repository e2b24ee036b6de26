package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.Config.TranConfig;
import dorrito.apph.config.Config.TranConfig.NarrowBandFrequencySpan;
import dorrito.apph.config.Config.TranConfig.TimeResolution;
import dorrito.apph.config.Config.TranConfig.TimeSpan;
import dorrito.apph.config.ConfigHandler;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionManager.Board;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import dorrito.apph.data.marker.MarkerListener;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.text.DecimalFormat;
import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import net.miginfocom.swing.MigLayout;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import dorrito.apph.gui.component.DefaultComponents;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.conn.ConnectionManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.SwingConstants;
import dorrito.apph.data.ISample;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.UnitConverter;
import java.awt.geom.Ellipse2D;
import javax.swing.UIManager;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import java.util.HashSet;
import java.util.Set;
import static dorrito.apph.config.language.Lang.Str.*;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManager.FileExtension;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.plot.Dataset.DatasetList;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * A tab for the transient analyzer, showing the wide band frequency,
 * narrow band frequency/power/phase and constellation charts.
 */
public class TransientAnalyzerTab extends Tab {
	
	private static final long serialVersionUID = -6838632710908341474L;

	/**
	 * AWT maps a family name it cannot find to the Dialog logical font, so unless a font family is
	 * literally called "null" this is a plain 12 pt Dialog font; it is shared by every small
	 * caption in the configuration column.
	 */
	private static final Font TINY_FONT = new Font("null", Font.PLAIN, 12);

	/**
	 * Maps each time resolution label to its sample divider. Being static, it is shared by every
	 * instance of the tab; refreshTimeResolutionComboBox clears and refills it, and
	 * fixTransientDivider and the resolution listener look dividers up in it.
	 */
	private final static Map<String, Integer> 	timeResolutionTToDivMap  		= new HashMap<String, Integer>();
	/**
	 * Keeps the resolution labels in the order they were added, from the smallest divider to the
	 * largest, which is also the item order of the resolution combo box; findNextLargerDiv and
	 * findNextSmallerDiv walk this list.
	 */
	private final static List<String> 			timeResolutionTToDivlist 		= new ArrayList<String>();
	private final static int 					timeSamplingAdjustment			= 8;
	/**
	 * Tick label formatter for every time axis; values arrive in seconds and get a unit chosen by
	 * magnitude, using one decimal in the lower decade of each unit and none in the upper ones.
	 */
	private final static NumberFormat 	 		TIME_AXIS_FORMAT 				= new NumberFormat() {

		private static final long serialVersionUID = -7118131076545139447L;

		@Override
		public StringBuffer format(double num, StringBuffer arg1, FieldPosition arg2) {
			return arg1.append(getString(num));
		}
			
		@Override
		public StringBuffer format(long num, StringBuffer arg1, FieldPosition arg2) {
			return arg1.append(getString(num));
		}
		
		// The sign of num is kept while its magnitude picks the branch. Examples: 0.0025 is at
		// least 1E-3 but below 1E-2, so it prints 2.5 followed by the millisecond unit text; 0.025
		// prints 25 with that unit; 45 prints 45 with the second unit; 7200 prints 2.0 with the
		// hour unit. String.format uses the default locale, so the decimal separator can be a
		// comma.
		private String getString(double num) {
			
			double f = Math.abs(num);
			String str = "0s";
			
			if (f == 0)
				str = "0s";
			else if (f >= 3600)
				str = String.format("%.1f%s", num/3600.0, Lang.get(Str.UNIT_HOUR));
			else if (f >= 60)
				str = String.format("%.1f%s", num/60.0  , Lang.get(Str.UNIT_MINUTE));				
			else if (f >= 10)
				str = String.format("%.0f%s", num/1.0   , Lang.get(Str.UNIT_SECOND));
			else if (f >= 1)
				str = String.format("%.1f%s", num/1.0   , Lang.get(Str.UNIT_SECOND));
			else if (f >= 1E-2)
				str = String.format("%.0f%s", num*1E3   , Lang.get(Str.UNIT_MILLISECOND));
			else if (f >= 1E-3)
				str = String.format("%.1f%s", num*1000.0, Lang.get(Str.UNIT_MILLISECOND));
			else if (f >= 1E-5)
				str = String.format("%.0f%s", num*1E6   , Lang.get(Str.UNIT_MICROSECOND));
			else if (f >= 1E-6)
				str = String.format("%.1f%s", num*1E6   , Lang.get(Str.UNIT_MICROSECOND));
			else if (f >= 1E-8)
				str = String.format("%.0f%s", num*1E9   , Lang.get(Str.UNIT_NANOSECOND));
			else if (f >= 1E-9)
				str = String.format("%.1f%s", num*1E9   , Lang.get(Str.UNIT_NANOSECOND));
			else if (f >= 1E-11)
				str = String.format("%.0f%s", num*1E12  , Lang.get(Str.UNIT_PICOSECOND));
			else if (f >= 1E-12)
				str = String.format("%.1f%s", num*1E12  , Lang.get(Str.UNIT_PICOSECOND));
			else if (f >= 1E-14)
				str = String.format("%.0f%s", num*1E15  , Lang.get(Str.UNIT_FEMTOSECOND));
			else
				str = String.format("%.2f%s", num*1E15  , Lang.get(Str.UNIT_FEMTOSECOND));
			
			return str;
		}

		// Labels only ever get formatted, never parsed back, so parsing returns null.
		@Override
		public Number parse(String paramString, ParsePosition paramParsePosition) {
			return null;
		}
	};

	private static final int 	POINTS_PER_DECADE 		= 200;
	
	/**
	 * Static guard for the marker listeners: while a narrow band marker pushes its position to the
	 * matching wide band marker, the flag is set, so the echo that comes back to a narrow listener
	 * returns at once instead of bouncing between the two charts.
	 */
	private static boolean 		blockMarkerUpdate 		= false;
	/**
	 * Outcome of the reference check thread; it is reset before each lock poll, so after the check
	 * it is true only if both the FPGA and the board polls saw a lock.
	 */
	private static boolean 		locked 					= false;
	/**
	 * Set while a reference check runs; the runnable returns at once and the toggle button ignores
	 * clicks when it is set, so at most one check runs at a time across all instances.
	 */
	private static boolean 		running 				= false;
	/**
	 * Makes the resolution combo listener return while refreshTimeResolutionComboBox empties and
	 * refills the combo, so the partial item lists are never turned into a divider.
	 */
	private static boolean 		blockTimeResolutionUpdates = false;
	/**
	 * Stops syncTimeAxisRanges from re-entering itself, because setting each chart's domain axis
	 * fires that chart's axis change listener, which calls the sync again.
	 */
	private static boolean 		blockTimeAxisSync 		= false;


	/**
	 * Captions above the four time plots, in the order wide band frequency, narrow band frequency,
	 * narrow band power, narrow band phase; the plot panel getters pick them by those indices.
	 */
	private final  JLabel[]  channelSelLabel =
		{new JLabel(Lang.get(Str.TRAN_ENABLE_WBF)),
		new JLabel (Lang.get(Str.TRAN_ENABLE_NBF)),
		new JLabel (Lang.get(Str.TRAN_ENABLE_NBPOW)),
		new JLabel(Lang.get(Str.TRAN_ENABLE_NBPHAS))};	
			
	/**
	 * The three channel pairs offered in the channel selection combo; refreshChannelSelection
	 * turns the selected pair into the four plot enable flags.
	 */
	private final  ChanSel[] channelSel =  
		{ChanSel.WB_FREQ_NB_FREQ, 
		ChanSel.WB_FREQ_NB_POW,
		ChanSel.NB_FREQ_NB_POW};
		

	/**
	 * Set when a narrow band power or phase trace arrives and cleared once the constellation is
	 * rebuilt, so the rebuild waits until the constellation sub-tab is actually shown.
	 */
	private boolean updateConstellData = false;
	/**
	 * Chooses which wide band range combo is visible; it stays true until enterPanel finds a
	 * connected device and asks which analog board it has.
	 */
	private boolean is4A = true;

	private JPanel timeplotPanel;
	private JPanel transientConfigPanel;
	private JPanel fvsTPanel;
	private JPanel triggerConfigPanel;
	private JPanel triggerLevel1Panel;
	private JPanel triggerLevel2Panel;
	private JPanel hysteresisPanel;
	
	private JFreeChart 	wbFreqChart;
	private JFreeChart 	nbFreqChart;
	private JFreeChart 	nbPowerChart;
	private JFreeChart 	nbPhaseChart;
	private JFreeChart 	constellChart;
	
	private XYSeriesCollection wbFreqDataset;
	private XYSeriesCollection nbFreqDataset;
	private XYSeriesCollection nbPowerDataset;
	private XYSeriesCollection nbPhaseDataset;
	private XYSeriesCollection constellDataset;

	private APComboBox<String> timeSpanComboBox;
	private APComboBox<String> wideBandSpanSamplingRateComboBox;

	private APComboBox<String>	repeatingMeasurementComboBox;
	private APComboBox<TriggerType2> triggerTypeComboBox;
	private APComboBox<TriggerSource2> triggerSourceComboBox;

	private JTextField hysteresisTextField;
	private JTextField triggerLevel1TextField;
	private JTextField triggerLevel2TextField;
	private JCheckBox triggerTypeCheckBox;
	
	/**
	 * Single level trigger marker for positive and negative trigger types: its y is the trigger
	 * level and its range band is the hysteresis, both in MHz.
	 */
	private Marker3 triggerSingle;
	/**
	 * Window trigger marker: its y is the middle of the window and its range is the window height,
	 * so level 1 and level 2 are y minus and plus half the range.
	 */
	private Marker3 triggerWindow;

	/**
	 * The two vertical burst gate markers shown on the burst sub-tab; their x values, in either
	 * order, give the time window cut out of each stored burst trace.
	 */
	private Marker3 markerBurstMode1;
	private Marker3 markerBurstMode2;
	
	/**
	 * Two pairs of measurement time markers, one pair for the wide band chart and one for the
	 * narrow band charts, kept at equal x by listeners in createMarkers.
	 */
	private Marker3 marker1Wide;
	private Marker3 marker2Wide;
	private Marker3 marker1Narrow;
	private Marker3 marker2Narrow;
	/**
	 * Vertical trigger offset line used when the trigger source is external and no level applies.
	 */
	private Marker3 triggerExternal;
	/**
	 * Horizontal band on the wide band chart that shows the narrow band center frequency and span
	 * in MHz; dragging it moves the narrow band center.
	 */
	private Marker3 markerNarrowBandWide;
	
	private APComboBox<WideBandRange2> wideBandFrequencyRange3AComboBox;
	private APComboBox<WideBandRange2> wideBandFrequencyRange4AComboBox;
	private JTextField narrBandFreqCenterTextField;
	private APComboBox<String> narrBandVideoBWComboBox;
	
	private JLabel invalidNarrowCenterLabel;
	
	private APComboBox<NarrowBandSpan> narrBandSpanComboBox;
	
	private JPanel  burstPanel;
	private JPanel  constellPanel;
	
	private JTabbedPane 	transientPlotTabs;
	private JPanel      	generalConfigPanel;
	private JPanel      	wbConfigPanel;
	private JPanel      	nbConfigPanel;
	private JPanel      	trigConfigPanel;
	private JLabel[]    	triggerLabels;
	private JLabel[]    	triggerUnitLabels;

	private JTextField 	narrBandPhaseOffsetTextField;

	private boolean 	blockNBFreqSpanUpdate = false;
	private boolean 	blockNarrowBandCenterFreqUpdates = false;

	private JTextField 	triggerOffsetTextField;
	private JPanel      triggerOffsetPanel;
	
	private JToggleButton extRefToggleButton;
	private JLabel wideBandTimeResolutionLabel;
	private JLabel wideBandTimeSpanLabel;
	private JCheckBox wbFreqAutoRangeCheckBox;
	private JCheckBox nbFreqAutoRangeCheckBox;
	private JCheckBox nbPowerAutoRangeCheckBox;
	private JCheckBox nbPhaseAutoRangeCheckBox;
	private JCheckBox nbPhaseUnwrapCheckBox;
	
	private JPanel wbFreqPlotPanel;
	private JPanel nbFreqPlotPanel;
	private JPanel nbPowerPlotPanel;
	private JPanel nbPhasePlotPanel;
	
	private JComboBox<ChanSel> channelSelectionComboBox;
	
	private MarkerChartPanel wbFreqChartPanel;
	private MarkerChartPanel nbFreqChartPanel;
	private MarkerChartPanel nbPowerChartPanel;
	private MarkerChartPanel nbPhaseChartPanel;
	
	/**
	 * Holds the averaged burst phase noise spectrum that updateBurstPlot builds; its series is
	 * replaced on each update.
	 */
	private XYSeriesCollection nbBurstPNDataset;
	
	/**
	 * Second narrow band frequency chart for the burst sub-tab; it shows the same narrow band data
	 * as the main one and additionally carries the two burst gate markers.
	 */
	private MarkerChartPanel nbFreqChartPanel_copy;
	private JPanel nbFreqPlotPanel_copy; 
	private JCheckBox nbFreqAutoRangeCheckBox_copy; 

	private XYSeriesCollection nbFreqDataset_copy;
	private JFreeChart nbFreqChart_copy;
	
	/**
	 * Spur list built in thinoutFreq when asked for a new list; the same object is handed to
	 * SpurDetector and then read while interpolating.
	 */
	private ArrayList<Spur2> spur2List;

	private JCheckBox nbAutoPhaseCorrectionCheckBox;
	
	/**
	 * Channel pairs for the channel selection combo; the text is built once from the language
	 * table when the enum is loaded and is what the combo displays and refreshGui compares.
	 */
	public enum ChanSel {
		WB_FREQ_NB_FREQ(	Lang.get(Str.TRAN_CHAN_SEL_WBF)		+ " + " + Lang.get(Str.TRAN_CHAN_SEL_NBF  )),
		WB_FREQ_NB_POW( 	Lang.get(Str.TRAN_CHAN_SEL_WBF)		+ " + " + Lang.get(Str.TRAN_CHAN_SEL_NBPW )),
		NB_FREQ_NB_POW( 	Lang.get(Str.TRAN_CHAN_SEL_NBF)		+ " + " + Lang.get(Str.TRAN_CHAN_SEL_NBPW ));
		
		String text;
		
		private ChanSel(String str) {
			text = str;
		}

		@Override
		public String toString() {
			return text;
		}
		
	}
	
	/**
	 * Trigger slope offered in the trigger type combo; the label is the localized text shown to
	 * the user and the command is the short form sent for it.
	 */
	public enum TriggerType2{
		
		POSITIVE (Lang.get(Str.TRAN_TRIGGTYPE_POS), "POS"),
		NEGATIVE (Lang.get(Str.TRAN_TRIGGTYPE_NEG), "NEG");
					
		/**
		 * Keyed by the localized label returned by toString, so lookups must use the text as
		 * displayed.
		 */
		private static Map<String, TriggerType2> TriggerTypeByString;
		
		static{
			TriggerTypeByString = new HashMap<String, TriggerType2>();
			for(TriggerType2 p : values()){
				TriggerTypeByString.put(p.toString(),p);
			}
		}
		
		/**
		 * Returns null when no label matches the key.
		 */
		public static TriggerType2 getTriggerTypeByString(String key){
			return TriggerTypeByString.get(key);
		}

		String label;
		String cmd;
		
		private TriggerType2(String str, String cmd){
			this.label = str;
			this.cmd   = cmd;
		}

		public String getCommand() {
			return cmd;
		}
		
		public String toString(){
			return label;
		}
	}
	
	/**
	 * The order matters: createMarkers must run before adaptGUI, because building the panels calls
	 * chart and trigger getters that attach the markers, and alignPlots then needs the four time
	 * charts that adaptGUI has created. Finally the tab registers itself with TransientManager.
	 */
	public TransientAnalyzerTab(Gui gui, File profile) {
		
		super(gui, profile, MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT);
		createMarkers();
		adaptGUI();
		alignPlots();
		
		TransientManager.setTransientTab(this);
		
	}

	/**
	 * Copies the current controls and manager values into the transient section of the profile and
	 * saves it, but only for GuiUpdate.ALL. Double.parseDouble throws a NumberFormatException on
	 * text that is not a number, so a non-numeric center, phase offset or hysteresis field stops
	 * the method before saveConfig runs.
	 */
	@Override 
	public final void refreshConfig(Config prof, GuiUpdate update){
		
		TranConfig ta = prof.ta;
		
		if(update == GuiUpdate.ALL){
			// TimeSpan.fromIndex and TimeResolution.fromIndex are fed combo indices, so the stored
			// setting depends on the combo item order staying in step with the index numbering of
			// those enums.
			ta.timeSpan 					= TimeSpan.				 fromIndex(getTimeSpanComboBox().getSelectedIndex());
			ta.timeResolution 				= TimeResolution.		 fromIndex(getTimeResolutionComboBox().getSelectedIndex());
			ta.videoBandwidth 				= TransientManager.videoBw;
			ta.channelSelection				= (ChanSel) getChannelSelectionComboBox().getSelectedItem();
			ta.wideBandFrequencyRange 		= TransientManager.wbRange;
			ta.narrowBandCenterFrequency 	= Double							 		.parseDouble(getNarrBandFreqCenterTextField() 	.getText());
			ta.narrowBandFrequencySpan 		= NarrowBandFrequencySpan.		fromIndex(getNarrBandFreqSpanComboBox()			.getSelectedIndex());
			ta.narrowBandPhaseCorrection	= Double								.parseDouble(getNarrBandPhaseOffsetTextField()	.getText());
			ta.narrowBandAutoPhaseCorrection= TransientManager.enableAutoPhaseCorr;
			ta.triggerSource 				= TransientManager.triggerSource;
			ta.triggerRepeat 				= TransientManager.triggerRepeating;
			ta.triggerType 					= TransientManager.triggerType;
			ta.triggerLevel 				= TransientManager.triggerLevel1;
			ta.triggerHysteresis			= Double								.parseDouble(getHysteresisTextField()			.getText());
			ta.wbFrequencyAutoRangeEnabled 	= getWBFreqAutoRangeCheckBox()	 		.isSelected();
			ta.nbFrequencyAutoRangeEnabled 	= getNBFreqAutoRangeCheckBox()	 		.isSelected();
			ta.nbPowerAutoRangeEnabled 		= getNBPowerAutoRangeCheckBox()	 		.isSelected();
			ta.nbPhaseAutoRangeEnabled 		= getNBPhaseAutoRangeCheckBox()	 		.isSelected();
			ta.nbPhaseUnwrappingEnabled 	= getNBPhaseUnwrapCheckBox()	 		.isSelected();
			
			ConfigHandler.saveConfig(ta);			
		}
		
	}
	
	/**
	 * Pushes a saved profile into the controls for GuiUpdate.ALL. Setting combo selections and
	 * field texts runs their listeners, which write the values into TransientManager and move the
	 * markers, so this method mostly relies on those listeners rather than setting manager fields
	 * itself. A value that matches no combo item leaves that combo's selection unchanged.
	 */
	@Override
	public final void refreshGui(Config prof, GuiUpdate update){
		
		TranConfig ta = prof.ta;
		
		if(update == GuiUpdate.ALL){
			getTimeSpanComboBox()					.setSelectedIndex(ta.timeSpan.getIndex());
			getTimeResolutionComboBox()				.setSelectedIndex(ta.timeResolution.getIndex());
			
			// The video bandwidth combo holds description strings, so the stored enum is matched
			// by its desc text.
			APComboBox<String> videoBwCombo			= getNarrBandVideoBWComboBox(); 
			for(int i = 0 ; i < videoBwCombo.getItemCount(); i ++)
				if(videoBwCombo.getItemAt(i).equals(ta.videoBandwidth.desc)){
					videoBwCombo.setSelectedIndex(i);
					break;
				}
				
			JComboBox<ChanSel> chanCombo 			= getChannelSelectionComboBox();
			for(int i = 0; i < chanCombo.getItemCount(); i ++)
				if(Objects.equals(chanCombo.getItemAt(i).text, ta.channelSelection.text)){
					chanCombo.setSelectedIndex(i);
					break;
				}
			
			// Only the combo for the newer analog board is restored here; the other range combo
			// keeps its own selection.
			APComboBox<WideBandRange2> wbRange4A 		= getWideBandFrequencyRangeComboBox_4A();
			for(int i = 0; i < wbRange4A.getItemCount(); i ++)
				if(Objects.equals(wbRange4A.getItemAt(i).desc, ta.wideBandFrequencyRange.desc)){
					wbRange4A.setSelectedIndex(i);
					break;
				}
			
			
			getNarrBandFreqCenterTextField()			.setText(String.valueOf(ta.narrowBandCenterFrequency));
			getNarrBandFreqSpanComboBox()			.setSelectedIndex(ta.narrowBandFrequencySpan.getIndex());
			getNarrBandPhaseOffsetTextField()			.setText(String.valueOf(ta.narrowBandPhaseCorrection));
			getAutoPhaseCorrectionCheckBox()				.setSelected(ta.narrowBandAutoPhaseCorrection);
			// setSelected fires no ActionEvent, so the checkbox listener that normally copies the
			// flag into TransientManager does not run; this assignment does it instead.
			TransientManager.enableAutoPhaseCorr = ta.narrowBandAutoPhaseCorrection;
			
			APComboBox<TriggerSource2> trigSrcCombo = getTriggerSourceComboBox();
			for(int i = 0 ; i < trigSrcCombo.getItemCount(); i ++)
				if(trigSrcCombo.getItemAt(i).equals(ta.triggerSource)){
					trigSrcCombo.setSelectedIndex(i);
					break;
				}
			
			APComboBox<String> trigRepCombo = getRepeatingMeasurementComboBox();
			// The repeat combo lists localized strings, so the stored enum is turned into its
			// localized text before comparing.
			for(int i = 0 ; i < trigRepCombo.getItemCount(); i ++)
				if(trigRepCombo.getItemAt(i).equals(Lang.get(ta.triggerRepeat == TriggerRepeat.SINGLE ? Str.TRAN_TRIGG_SINGLE : Str.TRAN_TRIGG_CONTINUOUS))){
					trigRepCombo.setSelectedIndex(i);
					break;
				}
			
			APComboBox<TriggerType2> trigTypeCombo = getTriggerTypeComboBox();
			for(int i = 0 ; i < trigTypeCombo.getItemCount(); i ++)
				if(trigTypeCombo.getItemAt(i).equals(ta.triggerType)){
					trigTypeCombo.setSelectedIndex(i);
					break;
				}
			
			// setText replaces the document by a remove and an insert, so each field's listener
			// runs twice: once on empty text, where str2Double falls back to its default, then on
			// the new value.
			getTriggerLevel1TextField()					.setText(String.valueOf(ta.triggerLevel));
			getHysteresisTextField()						.setText(String.valueOf(ta.triggerHysteresis));
			getWBFreqAutoRangeCheckBox()							.setSelected(ta.wbFrequencyAutoRangeEnabled);
			getNBFreqAutoRangeCheckBox()							.setSelected(ta.nbFrequencyAutoRangeEnabled);
			getNBPowerAutoRangeCheckBox()							.setSelected(ta.nbPowerAutoRangeEnabled);
			getNBPhaseAutoRangeCheckBox()							.setSelected(ta.nbPhaseAutoRangeEnabled);
			getNBPhaseUnwrapCheckBox()							.setSelected(ta.nbPhaseUnwrappingEnabled);
					
		
		}
		
	}

	/**
	 * Builds a caption label with the shared small font.
	 */
	private static JLabel getTinyLabel(String no){
		
		JLabel ret = new JLabel(no);
		ret.setFont(TINY_FONT);
		return ret;
		
	}
		
	/**
	 * Splits a series into a two-row array of x values divided by multiplier and unchanged y
	 * values; a null series gives null. For example a point at x 0.002 with multiplier 1e-3
	 * becomes 2.0 in the first row.
	 */
	private static double[][] getDataFromSeries(XYSeries s, double multiplier){
		
		if(s == null) return null;
		
		double[][] ret = new double[2][s.getItemCount()];
		for(int i = 0; i < s.getItemCount(); i++){

			XYDataItem p = s.getDataItem(i);
			ret[0][i] = p.getXValue()/multiplier;
			ret[1][i] = p.getYValue();
			
		}
		
		return ret;

	}
	
	/*
	 * Tries to lock the FPGA and then the IS board to the external reference;
	 * falls back to the internal reference if either does not lock.
	 */
	Runnable checkReferenceThread = new Runnable(){

		// Runs on its own thread started by detectReference: switches the FPGA to the external
		// reference, polls for lock, then does the same for the board, and updates the toggle
		// button and the device flag with the result.
		@Override
		public void run(){
			
			// A check already in progress wins; a second start returns without touching the
			// hardware or the button.
			if(running == true){
				return;
			}
			
			running = true;

			// The start button stays disabled and greyed for the whole check, which can take
			// several seconds.
			getStartButton().setEnabled(false);
			getStartButton().setForeground(Color.gray);
			getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_CHECK));
			getExtRefToggleButton().setBackground(Const.ENABLE_WAIT_COLOR);

			// The board is only switched after the FPGA has locked, so the FPGA is tried first.
			locked = false;
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_REF_STAT.addParameter("EXT"));
			
			// Up to five polls 300 ms apart, about 1.5 s in total; asBoolean(false) counts a reply
			// that cannot be read as a boolean as not locked.
			for(int retry = 0; retry< 5; retry++){
				
				if(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FPGA_REF_LOCKED).asBoolean(false)){
					locked = true;
					break;
				}
				
				ThreadManager.sleepMs(300);
				
			}
			
			if(locked){
				
				// Only board B is switched to external here, while the fallback below switches
				// both boards back to internal.
				ConnectionHandler.sendCommand(Board.B, SCPI.CMD_IS_REF_STAT.addParameter("EXT"));
				
				// Reset so that the final result depends on the board poll alone.
				locked = false;
				
				// Up to twenty polls 300 ms apart, about 6 s, before giving up on the board lock.
				for(int retry = 0; retry< 20; retry++){
					

					if(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_IS_REF_LOCKED).asBoolean(false)){
						locked = true;
						break;
					}
					
					ThreadManager.sleepMs(300);

				}
				
			}
			
			// Both stages locked: the button stays selected, turns to the enabled colour and the
			// device records that the external 10 MHz reference is in use.
			if(locked){
				
				getExtRefToggleButton().setSelected(true);
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_LOCKED));
				getExtRefToggleButton().setBackground(Const.ENABLE_COLOR);
				ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(true);

			} else {
				
				// The not locked message stays visible for 1.5 s before the button returns to its
				// off state.
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_NOTLOCKED));
				getExtRefToggleButton().setBackground(Const.ENABLE_STOP_COLOR);
				ThreadManager.sleepMs(1500);
				
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_OFF));
				getExtRefToggleButton().setSelected(false);
				getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
				// Both the FPGA and both boards go back to the internal reference, so a half
				// switched state from a partial lock is undone.
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_REF_STAT.addParameter("INT"));
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_IS_REF_STAT.addParameter("INT"));
				ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(false);

			}
			
			// Re-enabled whatever the outcome, so the start button is never left disabled after a
			// check.
			getStartButton().setForeground(Color.darkGray);
			getStartButton().setEnabled(true);
			
			// Cleared last, after every button and device update, so a new check cannot start
			// while this one is still writing state.
			running = false;
			
		}
		
	};
	
	
	/*
	 * Give all time plots the same fixed range axis space so their x axes line up.
	 */
	private void alignPlots() {
		// A fixed 75 px on the left is reserved for the range axis of each time chart, so their
		// plot areas start at the same x no matter how wide the tick labels are; the burst copy
		// chart is not included.
		AxisSpace space = new AxisSpace();
		space.setTop(0.0);
		space.setLeft(75.0);
		space.setBottom(0.0);
		space.setRight(10.0);
		getWBFreqChart().getXYPlot().setFixedRangeAxisSpace(space);
		getNBFreqChart().getXYPlot().setFixedRangeAxisSpace(space);
		getNBPowerChart().getXYPlot().setFixedRangeAxisSpace(space);
		getNBPhaseChart().getXYPlot().setFixedRangeAxisSpace(space);
	}
	
	/**
	 * Replaces any existing content with the full transient panel, then applies the default
	 * channel selection so the plots of the unselected channels start hidden.
	 */
	private void adaptGUI() {
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));
		add(getTransientPanel(), "grow, push");
		refreshChannelSelection();
	}

	/**
	 * Creates every marker with its colours, strokes and listeners; the chart panel getters later
	 * attach them, so this must run before the panels are built.
	 */
	private void createMarkers() {
		
		Color color1 = new Color(0.8f, 0.2f, 0.8f, 1f);
		Color color2 = new Color(0.0f, 0.0f, 1.0f, 1f);
		Color color3 = new Color(0.0f, 0.6f, 0.2f, 1f);
		
		BasicStroke stroke1 = new BasicStroke(1.0f);
		BasicStroke stroke2 = new BasicStroke(1.3f);

		// The two pairs differ only in their first constructor argument, 0.01 against 0.02, and
		// their colours; both snap their value to the curve, draw lines and values, and hide the
		// marker handle.
		marker1Wide 	= new Marker3(0.01, 0.0, color1, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker1Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Wide 	= new Marker3(0.02, 0.0, color2, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker2Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		
		marker1Narrow	= new Marker3(0.01, 0.0, color1, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker1Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Narrow 	= new Marker3(0.02, 0.0, color2, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker2Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		
		// The narrow band listener copies its x to the wide band marker under blockMarkerUpdate;
		// the wide band listener copies back unguarded, and the flag set on the narrow side ends
		// that echo.
		marker1Narrow.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				if( blockMarkerUpdate )
					return;
				blockMarkerUpdate	= true;
				marker1Wide.setX(value);
				blockMarkerUpdate	= false;
			}
		});
		marker1Wide.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				marker1Narrow.setX(value);
			}
		});
		marker2Narrow.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				if( blockMarkerUpdate )
					return;
				blockMarkerUpdate	= true;
				marker2Wide.setX(value);
				blockMarkerUpdate	= false;
			}
		});
		marker2Wide.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				marker2Narrow.setX(value);
			}
		});
		
		// The range band is the hysteresis in MHz, built from the stored value in Hz; for example
		// a hysteresis of 50000 Hz gives a band of 0.05.
		triggerSingle 	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.NONE, Color.blue, TransientManager.triggerHysteresis / 1000000, stroke2);
		triggerSingle.setDrawLines(true).setDrawValue(true).setDependOnTriggerOffset(true);
		triggerSingle.setRange(true, TransientManager.triggerHysteresis / 1000000, Marker3.Orientation.VERTICAL, Color.blue);
		// Turns a dragged band size back into Hz for the manager and shows the MHz value with six
		// decimals, so a band of 0.05 stores 50000 and shows 0.050000.
		triggerSingle.addRangeListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {								
				TransientManager.triggerHysteresis = value * 1000000;
				getHysteresisTextField().setText(String.format("%.6f", value));
			}
		});
		// The x position is the trigger offset in seconds; the external line follows it and the
		// offset field shows milliseconds with up to six decimals, so 0.0025 s is shown as 2.5.
		triggerSingle.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.setTriggerOffset(value);
				triggerExternal.setX(value);
				DecimalFormat f = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(f.format(value * 1000.0));
			}
		});
		// The marker's y is the single trigger level; the charts are repainted so the other panels
		// show the new level too.
		triggerSingle.addYValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.triggerLevel1 = value;
				getTriggerLevel1TextField().setText(String.format("%.6f", value));
				refreshChartPanels();
			}
		});
		
		// Starts with a window 100 high centred on 1000, which gives levels 950 and 1050 until a
		// listener or field changes it.
		triggerWindow 	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.NONE, Color.blue, 1000000000, stroke2);
		triggerWindow.setRange(true, 100.0, Marker3.Orientation.VERTICAL, Color.blue);
		triggerWindow.setDrawLines(false).setDrawValue(false).setDependOnTriggerOffset(true);
		// Both levels are derived from the current centre and height: a centre of 1150 with a
		// height of 300 gives 1000 and 1300, matching the two field defaults.
		triggerWindow.addRangeListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange()/2;
				TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange()/2;
				getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
				getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
			}
		});
		triggerWindow.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.setTriggerOffset(value);
				triggerExternal.setX(value);
				DecimalFormat f = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(f.format(value * 1000.0));
			}
		});
		// Besides the levels, the external line gets the same y, so switching the source to
		// external shows it at the window centre.
		triggerWindow.addYValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {							
				TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange()/2;
				TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange()/2;
				getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
				getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
				triggerExternal.setY(value, false);
			}
		});
		
		// Vertical line without range and without value text; only its x matters, as the trigger
		// offset.
		triggerExternal	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.VERTICAL, null, 0.0, stroke2);
		triggerExternal.setDrawLines(true).setDrawValue(false).setShowMarker(false).setRange(false, 0.0, Marker3.Orientation.VERTICAL, null);
		// Dragging it updates the offset in the manager and the millisecond field, like the x
		// listeners of the two level markers.
		triggerExternal.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.setTriggerOffset(value);
				DecimalFormat f = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(f.format(value * 1000.0));
			}
		});

		// Placed at the narrow band center and sized to the span, both converted from Hz to MHz; a
		// center of 110e6 Hz and a span of 1.25e6 Hz give y 110 with a band height of 1.25.
		markerNarrowBandWide	= new Marker3(0, TransientManager.nbFreqCenter / 1e6, new Color(0.0f, 0.5f, 0.5f, .4f), Marker3.Orientation.HORIZONTAL, new Color(0.5f, 0.7f, 1.0f, 0.01f), TransientManager.nbFreqSpan / 1e6, stroke2);
		markerNarrowBandWide.setDrawLines(true).setDrawValue(false).setShowMarker(true);
		markerNarrowBandWide.addYValueListener( new MarkerListener() {

			@Override
			public void valueChanged(double value) {
				// Returns while updateNBTargetFrequency is running, because that method itself
				// moves this marker and would otherwise re-enter through this listener.
				if( blockNarrowBandCenterFreqUpdates )
					return;
				// update transient manager
				TransientManager.nbFreqCenter	= value * 1e6;
				// update output
				getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter / 1e6));
				// Setting the text above already runs the center field listener; this call also
				// covers the case where the formatted text equals the previous one.
				updateNBTargetFrequency();
			}
		} );
		
		// Both burst markers start at 0; the tab change listener spreads them over the current
		// time span when it finds their x values equal.
		markerBurstMode1= new Marker3(0, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null, 0.0, stroke2);
		markerBurstMode1.setDrawLines(true).setDrawValue(false).setShowMarker(false);
		markerBurstMode1.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				refreshBurstGatingFromMarkers();
			}
		});
		
		markerBurstMode2= new Marker3(0, 0, Color.RED, Marker3.Orientation.VERTICAL, null, 0.0, stroke2);
		markerBurstMode2.setDrawLines(true).setDrawValue(false).setShowMarker(false);
		markerBurstMode2.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				refreshBurstGatingFromMarkers();
			}
		});
	}
	
	/*
	 * This method will fetch burst gating times and propagate them to their dependencies.
	 */
	private void refreshBurstGatingFromMarkers() {
		// The gate is order independent, so either marker may be the left one. The stored traces
		// were averaged under the old gate, so all but the newest are dropped before the burst
		// spectrum is recomputed.
		final double m1	= markerBurstMode1.getX();
		final double m2	= markerBurstMode2.getX();
		
		TransientManager.burstGateMin	= Math.min(m1, m2);
		TransientManager.burstGateMax	= Math.max(m1, m2);
		
		while( TransientManager.burstList.size() > 1 )
			TransientManager.burstList.remove(0);
		
		updateBurstPlot();
	}
	
	private JPanel getTransientPanel() {
		// The configuration column has a fixed width of 318 px and spans all rows; the plot tabs
		// take the remaining space.
		if(timeplotPanel == null) {
			timeplotPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));
			timeplotPanel.add(getTransientConfigPanel(), "w 318!, spany, grow, pushy");
			timeplotPanel.add(getTransientPlotTabbedPane(), "push, grow, wrap");
		}
		return timeplotPanel;
	}
	
	/**
	 * Sub-tab order matters: index 1 is the burst tab, tested for burst mode, enabled only with
	 * the burst option in enterPanel, and index 2 is the constellation tab that the start button
	 * methods enable and disable.
	 */
	private JTabbedPane getTransientPlotTabbedPane() {
		if(transientPlotTabs == null) {
					
			JPanel fvsT  = getFvsTPlotPanel();
			JPanel burst = getBurstPlotPanel();
			JPanel constell= getConstellPanel();
			
			transientPlotTabs = new JTabbedPane();
			transientPlotTabs.setTabPlacement(JTabbedPane.TOP);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_TRAN), fvsT);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_BURST), burst);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_CONSTALL), constell);
			transientPlotTabs.setFocusable(false);
			
			transientPlotTabs.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Burst mode flag
					TransientManager.burstMode = transientPlotTabs.getSelectedIndex() == 1;
					
					// Equal x values mean the gate was never set, for example both markers still
					// at their initial 0, so they are spread from the trigger offset to the
					// trigger offset plus the time span.
					if( markerBurstMode1.getX() == markerBurstMode2.getX() ) {
						markerBurstMode1.setX(TransientManager.triggerOffset);
						markerBurstMode2.setX(TransientManager.triggerOffset + TransientManager.wbTimeSpan);
					}

					// Update constellation diagram
					if( getTransientPlotTabbedPane().getSelectedComponent() == constellPanel && updateConstellData ) {
						// The constellation is rebuilt only when its tab is shown and new power or
						// phase data arrived since the last rebuild.
						updateConstellDataset();
						updateConstellData	= false;
					}
					
					// Time domain marker (requires burst mode flag)
					markerBurstMode1.setShowMarker(TransientManager.burstMode);
					markerBurstMode2.setShowMarker(TransientManager.burstMode);
					// Only the burst copy chart carries the burst markers, so only it needs
					// repainting here.
					getNBFreqChartPanel_copy().repaint();
					
					// Update buttons (requires burst mode flag)
					refreshChannelSelection();
					
					// Burst mode changes how the divider is chosen, so the time divider is
					// re-evaluated on every sub-tab switch.
					fixTransientDivider();
				}
			});
		}
		return transientPlotTabs;
	}
	
	protected void updateMeasurementMode(boolean sweepUnlocked) {
		
	}

	/*
	 * Create burst plot panel
	 */
	private JPanel getBurstPlotPanel() {
		// The burst tab stacks the copy of the narrow band frequency plot and the plot
		// configuration panel of the base class's plot panel above that plot panel, which shows
		// the burst spectrum.
		if(burstPanel == null) {

			burstPanel	= new JPanel(new MigLayout("insets 0"));
			burstPanel.add(getNBFreqPlotPanel_copy(), "growx, pushx, h 200!");
			burstPanel.add(getPlotPanel().getPlotConfigurationPanel(), "h 200!, wrap");
			burstPanel.add(getPlotPanel(), "spanx, grow, push");
			
			getPlotPanel().getPlotConfigurationPanel().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			getPlotPanel().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		}
		return burstPanel;
	}

	private JPanel getConstellPanel() {
		// Axis limits of ±1.1 leave a small margin around the unit circle on which points of 0 dB
		// power lie; restoring auto bounds resets to those fixed limits instead of fitting the
		// data.
		if(constellPanel == null) {
			constellPanel = new JPanel(new MigLayout("insets 0"));
			constellPanel.add(new MarkerChartPanel(getConstellChart()) {
				private static final long serialVersionUID = 1L;
				@Override
				public void restoreAutoBounds() {
					((NumberAxis) constellChart.getXYPlot().getDomainAxis()).setRange(-1.1, 1.1);
					((NumberAxis) constellChart.getXYPlot().getRangeAxis()).setRange(-1.1, 1.1);
				}
				@Override
				public Dimension getPreferredSize() {
					return new Dimension(TransientAnalyzerTab.this.constellPanel.getHeight(), TransientAnalyzerTab.this.constellPanel.getWidth());
				}
			}, "");
		}
		return constellPanel;
	}
	
	public JPanel getGeneralConfigPanel() {
		// Every control in this column is fixed at 151 px wide, so captions of any length line up
		// on the left.
		if(generalConfigPanel == null) {
			generalConfigPanel = new JPanel(new MigLayout("insets 0, gapx 3"));
			generalConfigPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Str.TRAN_BORDER_GENERAL), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_DC)), "pushx");
			generalConfigPanel.add(getSupplySettingsButton(),"spanx, w 151!, wrap");
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_SPAN)), "pushx");
			generalConfigPanel.add(getTimeSpanComboBox(),"spanx, w 151!, wrap");
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_RESOLUTION)), "pushx");
			generalConfigPanel.add(getTimeResolutionComboBox(),"spanx, w 151!, wrap");
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_REF10)), "pushx");
			generalConfigPanel.add(getExtRefToggleButton(),"w 151!, wrap");
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_FILTER)), "pushx");
			generalConfigPanel.add(getNarrBandVideoBWComboBox(), "w 151!, wrap");
			generalConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_GENERAL_CHAN_SEL)), "pushx");
			generalConfigPanel.add(getChannelSelectionComboBox(), "w 151!, wrap");
		}
		return generalConfigPanel;
	}
	
	public JPanel getWBConfigPanel() {
		// Both range combos are added, but enterPanel shows only the one matching the analog
		// board; MigLayout hidemode 3 gives the hidden one no space.
		if(wbConfigPanel == null) {
			wbConfigPanel = new JPanel(new MigLayout("insets 0, gapx 3, hidemode 3"));
			wbConfigPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Str.TRAN_BORDER_WB), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			wbConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_WB_RANGE)), "pushx");
			wbConfigPanel.add(getWideBandFrequencyRangeComboBox_3A(), "spanx, w 151!, wrap");
			wbConfigPanel.add(getWideBandFrequencyRangeComboBox_4A(), "spanx, w 151!, wrap");
		}
		return wbConfigPanel;
	}
	
	public JPanel getNBConfigPanel() {
		// The center and phase offset fields are 118 px with a 30 px unit label, which together
		// with the gap matches the 151 px of the combo rows.
		if(nbConfigPanel == null) {
			nbConfigPanel  = new JPanel(new MigLayout("insets 0, gapx 3, hidemode 3"));
			nbConfigPanel.setBorder(BorderFactory.createTitledBorder(null, "Narrow Band", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			nbConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_NB_FREQ)), "pushx");
			nbConfigPanel.add(getNarrBandFreqCenterTextField(), "w 118!");
			nbConfigPanel.add(new JLabel(Lang.get(Str.UNIT_MHZ)), "w 30!, wrap");
			nbConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_NB_SPAN)), "pushx");
			nbConfigPanel.add(getNarrBandFreqSpanComboBox(), "spanx, w 151!, wrap");
			nbConfigPanel.add(getTinyLabel(Lang.get(Str.TRAN_NB_PHASECORR)), "pushx");
			nbConfigPanel.add(getNarrBandPhaseOffsetTextField(), "w 118!");
			nbConfigPanel.add(new JLabel(Lang.get(Str.UNIT_HZ)), "w 30!, wrap");
			nbConfigPanel.add(getAutoPhaseCorrectionCheckBox(), "skip, spanx, w 151!, wrap");
		}
		return nbConfigPanel;
	}
	
	private JLabel[] getTriggerLabels() {
		// Index meaning: 0 source, 1 repeat mode, 2 type, 3 offset, 4 level 1, 5 level 2, 6
		// hysteresis; refreshTriggerVisibility addresses the labels by these indices.
		if(triggerLabels == null) {
			triggerLabels = new JLabel[7];
			triggerLabels[0] = getTinyLabel(Lang.get(Str.TRAN_TRIGG_SOUR_TITLE));
			triggerLabels[1] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_REPEAT));
			triggerLabels[2] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_TYPE));
			triggerLabels[3] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_OFFSET));
			triggerLabels[4] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_L1));
			triggerLabels[5] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_L2));
			triggerLabels[6] = getTinyLabel("   " + Lang.get(Str.TRAN_TRIGG_SOUR_HYST));
		}
		return triggerLabels;
	}

	private void updateFrequencySpan() {
		// Returns while refreshNBFreqSpanComboBox rebuilds the item list, because the intermediate
		// selections would otherwise be applied.
		if (blockNBFreqSpanUpdate) {
			return;
		}

		// Reads the selected span into the manager and resizes the band marker on the wide band
		// chart to the span in MHz.
		TransientManager.nbFreqSpanFilter = (NarrowBandSpan) narrBandSpanComboBox.getSelectedItem();	
		TransientManager.nbFreqSpan = TransientManager.nbFreqSpanFilter.span;		
		markerNarrowBandWide.setRange(true,TransientManager.nbFreqSpan/1e6, null, null);

		// fire the time resolution to refresh the graphs
		for (ActionListener a : getTimeResolutionComboBox().getActionListeners()) {
			a.actionPerformed(new ActionEvent(TransientAnalyzerTab.this,ActionEvent.ACTION_PERFORMED, null));
		}

		// Resetting both narrow band frequency charts makes their axes use the new span
		// immediately.
		getNBFreqChartPanel().restoreAutoBounds();
		getNBFreqChartPanel_copy().restoreAutoBounds();
	}

	private APComboBox<NarrowBandSpan> getNarrBandFreqSpanComboBox() {
		// The field is assigned before refreshNBFreqSpanComboBox runs, because that method calls
		// this getter again and would recurse while the field is still null.
		if (narrBandSpanComboBox == null) {
			narrBandSpanComboBox = new APComboBox<>();
			this.refreshNBFreqSpanComboBox();
			narrBandSpanComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateFrequencySpan();
				}
			});
			this.updateFrequencySpan();
		}
		return narrBandSpanComboBox;
	}

	// the phase reference is the narrowband center frequency plus the offset entered in the text field
	private void updatePhaseReferenceValueFromTextFields() {
		// Text that is not a number counts as an offset of 0; with a center of 110e6 Hz and an
		// offset of 250 the reference becomes 110000250 Hz.
		double offset = Helper.str2Double(getNarrBandPhaseOffsetTextField().getText(),0.0);
		TransientManager.nbPhaseRef = TransientManager.nbFreqCenter + offset;
	}

	private JTextField getNarrBandPhaseOffsetTextField() {
		// Each change of the field recomputes the phase reference, so the manager always holds the
		// center plus the current offset, starting with an offset of 0.
		if (narrBandPhaseOffsetTextField == null) {
			narrBandPhaseOffsetTextField = new JTextField("0");

			narrBandPhaseOffsetTextField.setHorizontalAlignment(JTextField.RIGHT);

			narrBandPhaseOffsetTextField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					updatePhaseReferenceValueFromTextFields();
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					updatePhaseReferenceValueFromTextFields();
				}

				@Override
				public void changedUpdate(DocumentEvent arg0) {
					updatePhaseReferenceValueFromTextFields();
				}
			});
			this.updatePhaseReferenceValueFromTextFields();
		}

		return narrBandPhaseOffsetTextField;
	}

	private JLabel getInvalidNarrowCenterLabel() {
		// Starts as fully transparent white text, so it takes its place in layouts without being
		// visible.
		if (invalidNarrowCenterLabel == null) {
			invalidNarrowCenterLabel = new JLabel(Lang.get(Lang.Str.TRAN_NB_FREQWARN));
			invalidNarrowCenterLabel.setFont(TINY_FONT);
			// start out transparent
			invalidNarrowCenterLabel.setForeground(new Color(1f,1f,1f, 0));
			invalidNarrowCenterLabel.setForeground(new Color(1f,1f,1f, 0));
		}
		return invalidNarrowCenterLabel;
	}

	private APComboBox<String> getNarrBandVideoBWComboBox() {

		if (narrBandVideoBWComboBox == null) {
			// Maps each description shown in the combo to its bandwidth value; the list keeps the
			// display order NONE, 25 %, 10 %, 5 %.
			final Map<String, Helper.VideoBandwidth> rangeMap = new HashMap<>();
			List<String> rangeList = new ArrayList<>();
			rangeMap.put(Helper.VideoBandwidth.NONE.desc, Helper.VideoBandwidth.NONE);
			rangeList.add(Helper.VideoBandwidth.NONE.desc);
			rangeMap.put(Helper.VideoBandwidth.PERCENT_25.desc, Helper.VideoBandwidth.PERCENT_25);
			rangeList.add(Helper.VideoBandwidth.PERCENT_25.desc);
			rangeMap.put(Helper.VideoBandwidth.PERCENT_10.desc, Helper.VideoBandwidth.PERCENT_10);
			rangeList.add(Helper.VideoBandwidth.PERCENT_10.desc);
			rangeMap.put(Helper.VideoBandwidth.PERCENT_5.desc, Helper.VideoBandwidth.PERCENT_5);
			rangeList.add(Helper.VideoBandwidth.PERCENT_5.desc);

			narrBandVideoBWComboBox = new APComboBox<>();
			for (String s : rangeList) {
				narrBandVideoBWComboBox.addItem(s, true);
			}

			narrBandVideoBWComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TransientManager.videoBw = rangeMap.get(narrBandVideoBWComboBox.getSelectedItem());
				}
			});

			// Index 0 is NONE, so the manager starts without a video filter.
			narrBandVideoBWComboBox.setSelectedIndex(0);
		}
		return narrBandVideoBWComboBox;
	}

	private JTextField getNarrBandFreqCenterTextField() {
		if (narrBandFreqCenterTextField == null) {
			// Starts at 110 MHz; the document filter is attached before the listener so text that
			// the filter rejects never reaches updateNBTargetFrequency.
			narrBandFreqCenterTextField = new JTextField("110");

			narrBandFreqCenterTextField.setHorizontalAlignment(JTextField.RIGHT);

			((AbstractDocument) narrBandFreqCenterTextField.getDocument())
			.setDocumentFilter(new FrequencyOnlyDocumentFilter());
			narrBandFreqCenterTextField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent arg0) {
					updateNBTargetFrequency();
				}

				@Override
				public void removeUpdate(DocumentEvent arg0) {
					updateNBTargetFrequency();
				}

				@Override
				public void changedUpdate(DocumentEvent arg0) {
					updateNBTargetFrequency();
				}
			});
		}
		return narrBandFreqCenterTextField;
	}

	protected void updateNBTargetFrequency() {
		// guard against recursive updates triggered by the text field changes
		if (blockNarrowBandCenterFreqUpdates) return;
		blockNarrowBandCenterFreqUpdates = true;
		try {

			// The field is in MHz and the manager in Hz; text that is not a number keeps the
			// current center, for example 110e6 Hz stays 110e6 Hz.
			TransientManager.nbFreqCenter = 1e6*Helper.str2Double(narrBandFreqCenterTextField.getText(), (TransientManager.nbFreqCenter)/1e6);
			
			updatePhaseReferenceValueFromTextFields();

			// TransientManager.nbInRange decides whether the center is valid; when it is not, the
			// field turns to the stop colour and gets the warning as tooltip.
			if (TransientManager.nbInRange()) {
				getNarrBandFreqCenterTextField().setBackground(DefaultComponents.getDefaultTextFieldBackground());
				getNarrBandFreqCenterTextField().setToolTipText(null);
			} else {
				getNarrBandFreqCenterTextField().setBackground(Const.ENABLE_STOP_COLOR);
				getNarrBandFreqCenterTextField().setToolTipText(Lang.get(Lang.Str.TRAN_NB_FREQWARN_EXT));
				
			}
			// set the narrowband range around the center frequency
			setFixNBFreqRange(TransientManager.nbFreqCenter/1e6-TransientManager.nbFreqSpan/1e6/2, TransientManager.nbFreqCenter/1e6+TransientManager.nbFreqSpan/1e6/2);
			// The narrow band charts plot the offset from the center, so markers are shifted by
			// the center to show absolute values.
			getNBFreqChartPanel().setMarker3YShift(TransientManager.nbFreqCenter/1e6);
			getNBFreqChartPanel_copy().setMarker3YShift(TransientManager.nbFreqCenter/1e6);
			markerNarrowBandWide.setY(TransientManager.nbFreqCenter/1e6);

			refreshChartPanels();
		} finally {
			// return it to unblocked
			blockNarrowBandCenterFreqUpdates = false;
		}

		
	}

	private JLabel[] getTriggerUnitLabels() {
		// Index 0 is the millisecond unit for the offset row, and 1 to 3 are the MHz units for
		// level 1, level 2 and hysteresis.
		if (triggerUnitLabels == null) {
			triggerUnitLabels = new JLabel[6];
			triggerUnitLabels[0] = new JLabel(Lang.get(Lang.Str.UNIT_MILLISECOND));
			triggerUnitLabels[1] = new JLabel(Lang.get(Lang.Str.UNIT_MHZ));
			triggerUnitLabels[2] = new JLabel(Lang.get(Lang.Str.UNIT_MHZ));
			triggerUnitLabels[3] = new JLabel(Lang.get(Lang.Str.UNIT_MHZ));
		}
		return triggerUnitLabels;
	}

	public JPanel getTrigConfigPanel() {

		if (trigConfigPanel == null) {
			// Rows for source, repeat mode, type, level 1, level 2 and hysteresis;
			// refreshTriggerVisibility hides the rows that do not apply, and hidemode 3 closes
			// their space.
			trigConfigPanel = new JPanel(new MigLayout("insets 0, gapx 3, hidemode 3"));
			trigConfigPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.TRAN_BORDER_TRIGGER), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			trigConfigPanel.add(getTriggerLabels()[0], "pushx");
			trigConfigPanel.add(getTriggerSourceComboBox(), "spanx, w 151!, wrap");

			trigConfigPanel.add(getTriggerLabels()[1], "pushx");
			trigConfigPanel.add(getRepeatingMeasurementComboBox(), "spanx, w 151!, wrap");

			trigConfigPanel.add(getTriggerLabels()[2], "pushx");
			trigConfigPanel.add(getTriggerTypeComboBox(), "spanx, w 151!, wrap");

			trigConfigPanel.add(getTriggerLabels()[4], "pushx");
			trigConfigPanel.add(getTriggerLevel1TextField(), "w 118!");
			trigConfigPanel.add(getTriggerUnitLabels()[1], "w 30!, wrap");

			trigConfigPanel.add(getTriggerLabels()[5], "pushx");
			trigConfigPanel.add(getTriggerLevel2TextField(), "w 118!");
			trigConfigPanel.add(getTriggerUnitLabels()[2], "w 30!, wrap");

			trigConfigPanel.add(getTriggerLabels()[6], "pushx");
			trigConfigPanel.add(getHysteresisTextField(), "w 118!");
			trigConfigPanel.add(getTriggerUnitLabels()[3], "w 30!, wrap");

		}

		return trigConfigPanel;
	}

	private JPanel getTransientConfigPanel() {
		// Stacks the four config groups and the start button; the empty label at the end takes up
		// the remaining height so the groups stay at the top.
		if (transientConfigPanel == null) {
			transientConfigPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));

			// Main configuration panels
			transientConfigPanel.add(getGeneralConfigPanel(), "pushx, growx, wrap");

			transientConfigPanel.add(getWBConfigPanel(), "pushx, growx, wrap");
			transientConfigPanel.add(getNBConfigPanel(), "pushx, growx, wrap");
			transientConfigPanel.add(getTrigConfigPanel(), "pushx, growx, wrap");

			transientConfigPanel.add(getStartButton(),"spanx, pushx,  w 270!, h 40!, right, wrap");

			transientConfigPanel.add(new JLabel() ,"push, grow, wrap");


		}

		return transientConfigPanel;
	}

	/**
	 * Each call starts a new thread; the runnable itself returns at once if a check is already
	 * running.
	 */
	public void detectReference() { 
		(new Thread(checkReferenceThread)).start();
	}


	/**
	 * Sets the toggle button from the device's stored reference state without talking to the
	 * hardware, for example after another tab has changed it.
	 */
	public void updateExtRefButton(){
		if (ConnectionHandler.getCurrentDevice().isExternalReference10MEnabled()) {
			getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_LOCKED));
			getExtRefToggleButton().setSelected(true);
			getExtRefToggleButton().setBackground(Const.ENABLE_COLOR);

		} else {
			getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_OFF));
			getExtRefToggleButton().setSelected(false);
			getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
		}
	}

	private JCheckBox getTriggerTypeCheckBox() {
		// Shows the marker of the current trigger kind only while the checkbox is selected; it
		// starts selected and takes the single trigger marker's colour, so triggerSingle must
		// already exist.
		if (triggerTypeCheckBox == null) {
			triggerTypeCheckBox = new JCheckBox(Lang.get(Lang.Str.TRAN_TRIGG_TITLE));
			triggerTypeCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean selected = triggerTypeCheckBox.isSelected();
					// positive and negative triggers use a single level, anything else a window
					boolean singleLevel = TransientManager.triggerType == TriggerType2.NEGATIVE
							|| TransientManager.triggerType == TriggerType2.POSITIVE;
					triggerSingle.setShowMarker(selected && singleLevel);
					triggerWindow.setShowMarker(selected && !singleLevel);
					refreshChartPanels();
				}
			});
			triggerTypeCheckBox.setFocusPainted(false);
			triggerTypeCheckBox.setSelected(true);
			triggerTypeCheckBox.setForeground(triggerSingle.getColor());
		}
		return triggerTypeCheckBox;
	}

	private JToggleButton getExtRefToggleButton() {

		// The content area is not filled but the button is opaque, so the background colour set by
		// the reference check shows as the button colour.
		if (this.extRefToggleButton == null) {
			this.extRefToggleButton = new JToggleButton(Lang.get(Lang.Str.TRAN_REFDET_OFF));
			this.extRefToggleButton.setContentAreaFilled(false);
			this.extRefToggleButton.setOpaque(true);
			this.extRefToggleButton.setBorderPainted(true);
			this.extRefToggleButton.setBorder(BorderFactory
					.createLineBorder(Color.GRAY));
			this.extRefToggleButton.setBackground(Const.DEFAULT_BACKGROUND);

			this.extRefToggleButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// Clicks during a running check are ignored; the check itself sets the
					// selection state when it finishes.
					if (running) {
						return;
					}

					if (extRefToggleButton.isSelected()) {
						TransientAnalyzerTab.this.detectReference();
					} else {

						// Switching off needs no lock check: the FPGA and both boards are set
						// straight back to the internal reference.
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
								SCPI.CMD_FPGA_REF_STAT.addParameter("INT"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH,
								SCPI.CMD_IS_REF_STAT.addParameter("INT"));

						ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(false);

						// update the GUI state
						TransientAnalyzerTab.this.getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_OFF));
						TransientAnalyzerTab.this.getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
					}
				}
			});
			extRefToggleButton.setFocusable(false);
		}
		return this.extRefToggleButton;
	}


	private APComboBox<WideBandRange2> getWideBandFrequencyRangeComboBox_3A() {
		// Selectable ranges for the older analog board; the default index 1 is the 20 to 400 MHz
		// range.
		if (wideBandFrequencyRange3AComboBox == null) {
			List<WideBandRange2> rangeList = new ArrayList<>();

			rangeList.add(WideBandRange2.ALG3A_5M_100M);
			rangeList.add(WideBandRange2.ALG3A_20M_400M);
			rangeList.add(WideBandRange2.ALG3A_80M_1G6);
			rangeList.add(WideBandRange2.ALG3A_320M_3G);
			rangeList.add(WideBandRange2.ALG3A_1G3_26G);
			rangeList.add(WideBandRange2.ALG3A_5G2_40G);       

			wideBandFrequencyRange3AComboBox = new APComboBox<>();

			for (WideBandRange2 s : rangeList) {
				wideBandFrequencyRange3AComboBox.addItem(s, true);
			}

			wideBandFrequencyRange3AComboBox.addActionListener(new ActionListener() {
				// Per-listener re-entry guard, released in finally so an exception does not leave
				// it set.
				private boolean blockUpdates = false;

				// applies the selected wideband range and keeps the narrowband center inside it
				@Override
				public void actionPerformed(ActionEvent e) {
					if (blockUpdates) return;

					blockUpdates = true;	
					try {					
						TransientManager.wbRange = (WideBandRange2) wideBandFrequencyRange3AComboBox.getSelectedItem();       		 		        		
						// post the updated range
						setFixWBFreqRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);							
						// Skipped while a center frequency update is running, so this range change
						// does not rewrite the center text in the middle of that update.
						if (!blockNarrowBandCenterFreqUpdates) updateNarrBandFromWide();

					} finally {
						blockUpdates = false;
					}
				}

				/**
				 * Moves an out-of-range narrowband center frequency back into the
				 * wideband range and shows the new value in the text field.
				 */
				private void updateNarrBandFromWide() {
					// Clamps to setHigh or setLow rather than to the displayed bounds; with
					// ALG3A_20M_400M a center of 1000 MHz becomes 400 MHz and the field shows
					// 400.000000, while with ALG3A_320M_3G a center of 100 MHz becomes 2000 MHz.
					if (TransientManager.nbFreqCenter > TransientManager.wbRange.highMHz*1e6 ) TransientManager.nbFreqCenter = TransientManager.wbRange.setHigh*1e6; 
					if (TransientManager.nbFreqCenter < TransientManager.wbRange.lowMHz*1e6) TransientManager.nbFreqCenter = TransientManager.wbRange.setLow*1e6;
					// updates the ui
					String newVal =  String.format("%.6f",TransientManager.nbFreqCenter/1e6); 
					// The text is only replaced when it differs, so an unchanged center does not
					// run the field listener again.
					if (!getNarrBandFreqCenterTextField().getText().equals(newVal))
						getNarrBandFreqCenterTextField().setText(newVal);

				} 
			});
			wideBandFrequencyRange3AComboBox.setSelectedIndex(1);
		}
		return wideBandFrequencyRange3AComboBox;

	}

	private APComboBox<WideBandRange2> getWideBandFrequencyRangeComboBox_4A() {
		// Items are filled by refreshWidebandFrequencyRange4A, which enterPanel calls again once
		// the device type is known; the default index 1 is the 20 to 400 MHz range.
		if (wideBandFrequencyRange4AComboBox == null) {

			wideBandFrequencyRange4AComboBox = new APComboBox<>();

			refreshWidebandFrequencyRange4A();

			wideBandFrequencyRange4AComboBox.addActionListener(new ActionListener() {
				private boolean blockUpdates = false;

				// applies the selected wideband range and keeps the narrowband center inside it
				@Override
				public void actionPerformed(ActionEvent e) {
					if (blockUpdates) return;

					blockUpdates = true;	
					try {					
						// removeAllItems in refreshWidebandFrequencyRange4A can run this listener
						// with nothing selected, so a null selection is ignored.
						if (wideBandFrequencyRange4AComboBox.getSelectedItem() != null) {
							TransientManager.wbRange = (WideBandRange2) wideBandFrequencyRange4AComboBox.getSelectedItem();       		 		        		
							// post the updated range
							setFixWBFreqRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);							
							if (!blockNarrowBandCenterFreqUpdates) updateNarrBandFromWide();
						}
					} finally {
						blockUpdates = false;
					}
				}

				/**
				 * Moves an out-of-range narrowband center frequency back into the
				 * wideband range and shows the new value in the text field.
				 */
				private void updateNarrBandFromWide() {
					if (TransientManager.nbFreqCenter > TransientManager.wbRange.highMHz*1e6 ) TransientManager.nbFreqCenter = TransientManager.wbRange.setHigh*1e6; 
					if (TransientManager.nbFreqCenter < TransientManager.wbRange.lowMHz*1e6) TransientManager.nbFreqCenter = TransientManager.wbRange.setLow*1e6;
					// updates the ui
					String newVal =  String.format("%.6f",TransientManager.nbFreqCenter/1e6); 
					if (!getNarrBandFreqCenterTextField().getText().equals(newVal)) getNarrBandFreqCenterTextField().setText(newVal);

				} 
			});
			wideBandFrequencyRange4AComboBox.setSelectedIndex(1);
		}
		return wideBandFrequencyRange4AComboBox;

	}


    /**
     * Repeat mode of the trigger: one capture or repeated captures.
     */
    public enum TriggerRepeat {
        SINGLE, CONTINUOUS
    }


    private APComboBox<TriggerType2> getTriggerTypeComboBox() {
        // Selecting index 1 and then 0 runs the listener for both items and leaves the first type
        // in TransientManager, with the trigger rows and markers matching it.
        if (this.triggerTypeComboBox == null) {
            triggerTypeComboBox = new APComboBox<>();
            for (TriggerType2 triggerType : TriggerType2.values()) {
                triggerTypeComboBox.addItem(triggerType, true);
            }
            triggerTypeComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.triggerType = (TriggerType2) triggerTypeComboBox.getSelectedItem();
                    refreshTriggerVisibility();
                    refreshChartPanels();
                }
            });
            triggerTypeComboBox.setSelectedIndex(1);
            triggerTypeComboBox.setSelectedIndex(0);
        }
        return this.triggerTypeComboBox;
    }

    private void refreshTriggerVisibility() {
        // Three facts decide all visibility: whether any trigger source is set, whether it is the
        // external one, and whether the type is positive or negative (single level) rather than a
        // window type. No trigger hides everything but the source; external shows only the offset
        // and the external line; single level shows level 1 and hysteresis; window types show
        // level 1 and level 2.
        boolean triggerSourceNonZero = !(TransientManager.triggerSource == TriggerSource2.NO_TRIGGER);
        boolean videoOutput = TransientManager.triggerSource == TriggerSource2.EXTERNAL;
        boolean singleTrigger = TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE;
        this.getTriggerLabels()[2].setVisible(triggerSourceNonZero);
        this.getTriggerTypeComboBox().setVisible(triggerSourceNonZero);
        this.getTriggerLabels()[3].setVisible(triggerSourceNonZero);
        this.getTriggerOffsetTextField().setVisible(triggerSourceNonZero);
        this.getTriggerUnitLabels()[0].setVisible(triggerSourceNonZero);
        this.getTriggerLabels()[4].setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLevel1TextField().setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerUnitLabels()[1].setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLabels()[5].setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerLevel2TextField().setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerUnitLabels()[2].setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerLabels()[6].setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.getHysteresisTextField().setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.getTriggerUnitLabels()[3].setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);

        // Items 2 and 3 of the type combo are turned off for the external source.
        this.getTriggerTypeComboBox().setEnabled(2, !videoOutput);
        this.getTriggerTypeComboBox().setEnabled(3, !videoOutput);

        // The sub-panels of the separate trigger config panel follow the same rules as the rows
        // above.
        this.getTriggerOffsetPanel().setVisible(triggerSourceNonZero);
        this.getTriggerLevel1Panel().setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLevel2Panel().setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getHysteresisPanel().setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);

        // Only one marker kind is shown at a time: single level, window, or the external line.
        this.triggerSingle.setShowMarker(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.triggerWindow.setShowMarker(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.triggerExternal.setShowMarker(triggerSourceNonZero && videoOutput);

        // Take the trigger levels from the marker of the current trigger type (window/single)
        if (triggerSourceNonZero && !singleTrigger) {
            TransientManager.triggerLevel1 = this.triggerWindow.getY() - this.triggerWindow.getRange() / 2;
            TransientManager.triggerLevel2 = this.triggerWindow.getY() + this.triggerWindow.getRange() / 2;
            this.getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
            this.getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
        }
        // After a switch the manager takes its levels from the marker that just became visible, so
        // the stored levels match what the chart shows.
        if (triggerSourceNonZero && singleTrigger) {
            TransientManager.triggerLevel1 = this.triggerSingle.getY();
            this.getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
        }
    }

    // Method to fire a charts update
    public void refreshChartPanels() {
        // Each getter builds its panel on first use, so calling this can also create chart panels
        // that did not exist yet.
        if (this.getWBFreqChartPanel() != null)
            this.getWBFreqChartPanel().repaint();
        if (this.getNBFreqChartPanel() != null)
            this.getNBFreqChartPanel().repaint();
        if (this.getNBPowerChartPanel() != null)
            this.getNBPowerChartPanel().repaint();
        if (this.getNBPhaseChartPanel() != null)
            this.getNBPhaseChartPanel().repaint();
        if (this.getNBFreqChartPanel_copy() != null)
            this.getNBFreqChartPanel_copy().repaint();
    }

    private JPanel getTriggerConfigPanel() {
        if (this.triggerConfigPanel == null) {
            // A separate trigger panel indented 30 px on the left; the trigger source listener
            // shows or hides it as a whole.
            this.triggerConfigPanel = new JPanel(new MigLayout("insets 0 30 0 0, hidemode 1"));
            triggerConfigPanel.add(this.getTriggerOffsetPanel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getTriggerLevel1Panel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getTriggerLevel2Panel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getHysteresisPanel(), "pushx, growx, wrap");
        }
        return this.triggerConfigPanel;
    }

    private JPanel getTriggerOffsetPanel() {
        if (this.triggerOffsetPanel == null) {
            this.triggerOffsetPanel = new JPanel(new MigLayout("insets 0"));
            triggerOffsetPanel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_OFFSET)), "pushx");
            triggerOffsetPanel.add(this.getTriggerOffsetTextField(), "w 118!, growx");
            triggerOffsetPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_MILLISECOND)), "w 30!, wrap");
        }
        return this.triggerOffsetPanel;
    }




    /**
     * The level text field is shared with the trigger config panel; a Swing component has only one
     * parent, so whichever add runs last holds it.
     */
    private JPanel getTriggerLevel1Panel() {
        if (this.triggerLevel1Panel == null) {
            this.triggerLevel1Panel = new JPanel(new MigLayout("insets 0"));
            triggerLevel1Panel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_L1)), "pushx");
            triggerLevel1Panel.add(this.getTriggerLevel1TextField(), "w 118!, growx");
            triggerLevel1Panel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");
        }
        return this.triggerLevel1Panel;
    }

    private JPanel getTriggerLevel2Panel() {
        if (this.triggerLevel2Panel == null) {
            this.triggerLevel2Panel = new JPanel(new MigLayout("insets 0"));
            triggerLevel2Panel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_L2)), "pushx");
            triggerLevel2Panel.add(this.getTriggerLevel2TextField(), "w 118!, growx");
            triggerLevel2Panel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");
        }
        return this.triggerLevel2Panel;
    }

    private JPanel getHysteresisPanel() {
        if (this.hysteresisPanel == null) {
            this.hysteresisPanel = new JPanel(new MigLayout("insets 0"));
            hysteresisPanel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_HYST)), "pushx");
            hysteresisPanel.add(this.getHysteresisTextField(), "w 118!, growx");
            hysteresisPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");

        }
        return this.hysteresisPanel;
    }

    private JTextField getTriggerLevel1TextField() {
        // Starts at 1000 MHz. Text that is not a number falls back to 1000 here and in both
        // branches of update.
        if (this.triggerLevel1TextField == null) {
            this.triggerLevel1TextField = new JTextField("1000");
            this.triggerLevel1TextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerLevel1TextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // Single level types move the single marker; other types rebuild the window
                    // from both level fields, centre halfway and height level 2 minus level 1.
                    if (TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE) {
                        TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1000.0);
                        triggerSingle.setY(TransientManager.triggerLevel1, false);
                    } else {
                        TransientManager.triggerLevel1 = Helper.str2Double(getTriggerLevel1TextField().getText(), 1000.0);
                        TransientManager.triggerLevel2 = Helper.str2Double(getTriggerLevel2TextField().getText(), 1000.0);
                        triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2,false);
                        triggerWindow.setRange(true,TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null, null,false);
                    }
                    // Update charts
                    refreshChartPanels();
                }
            });
            // Seeds the manager with the initial text so the level is set before any edit.
            TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1000.0);
        }
        return this.triggerLevel1TextField;
    }

    private JTextField getTriggerOffsetTextField() {
        // Disabled, so the user cannot type here; the field only shows the offset set by dragging
        // a trigger marker or by refreshFromManager, and its listener passes it on to the right
        // marker.
        if (this.triggerOffsetTextField == null) {
            this.triggerOffsetTextField = new JTextField("0");
            this.triggerOffsetTextField.setEnabled(false);
            this.triggerOffsetTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerOffsetTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // The field shows milliseconds and the manager stores seconds: "2.5" becomes
                    // 0.0025 s, and text that is not a number becomes 0.
                    TransientManager.setTriggerOffset(Helper.str2Double(triggerOffsetTextField.getText(), 0.0) * 1e-3);
                    // The external source moves the external line; otherwise single level types
                    // move the single marker and window types the window marker.
                    if (TransientManager.triggerSource == TriggerSource2.EXTERNAL){
                        triggerExternal.setX(TransientManager.triggerOffset,false);
                    }
                    else if (TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE) {

                        triggerSingle.setX(TransientManager.triggerOffset,false);
                    } else {
                        triggerWindow.setX( TransientManager.triggerOffset,false);
                    }

                }
            });
            TransientManager.setTriggerOffset(0.0);
        }
        return this.triggerOffsetTextField;
    }

    private JTextField getTriggerLevel2TextField() {
        if (this.triggerLevel2TextField == null) {
            // Starts at 1300 MHz, so together with level 1 the default window spans 1000 to 1300
            // with its centre at 1150.
            this.triggerLevel2TextField = new JTextField("1300");
            this.triggerLevel2TextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerLevel2TextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // Level 1 is re-read too, so the window is always rebuilt from both current
                    // texts; 1000 and 1300 give a centre of 1150 and a height of 300.
                    TransientManager.triggerLevel1 = Helper.str2Double(getTriggerLevel1TextField().getText(), 1000.0);
                    TransientManager.triggerLevel2 = Helper.str2Double(getTriggerLevel2TextField().getText(), 1000.0);
                    triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2.0, false);
                    triggerWindow.setRange( true,TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null, null,false);
                    // Update charts
                    refreshChartPanels();
                }
            });
            // Falls back to 1300 here, while the listener falls back to 1000 for text that is not
            // a number.
            TransientManager.triggerLevel2 = Helper.str2Double(triggerLevel2TextField.getText(), 1300.0);
        }
        return this.triggerLevel2TextField;
    }

    private JTextField getHysteresisTextField() {
        if (this.hysteresisTextField == null) {
            // The field shows MHz with six decimals while the manager holds Hz.
            this.hysteresisTextField = new JTextField(String.format("%.6f", TransientManager.triggerHysteresis / 1e6));
            this.hysteresisTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.hysteresisTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // Text that is not a number keeps the current value; "0.05" stores 50000 Hz
                    // and makes the single marker's band 0.05 high.
                    TransientManager.triggerHysteresis = Helper.str2Double(hysteresisTextField.getText(), TransientManager.triggerHysteresis / 1e6) * 1e6;
                    triggerSingle.setRange(true, TransientManager.triggerHysteresis / 1e6, null, null,false);
                    // Update charts
                    refreshChartPanels();
                }
            });

        }
        return this.hysteresisTextField;
    }



    private APComboBox<TriggerSource2> getTriggerSourceComboBox() {
        // Selecting index 1 and then 0 runs the listener for both sources, so the trigger rows end
        // up matching the first source, which has no trigger.
        if (this.triggerSourceComboBox == null) {
            this.triggerSourceComboBox = new APComboBox<>();
            for (TriggerSource2 triggerSource : TriggerSource2.values()) {
                triggerSourceComboBox.addItem(triggerSource, true);
            }
            triggerSourceComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.triggerSource = (TriggerSource2) triggerSourceComboBox.getSelectedItem();

                    // Without a trigger source the indented trigger panel, the type combo and the
                    // type checkbox are all hidden before the finer row rules are applied.
                    getTriggerConfigPanel().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
                    getTriggerTypeComboBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
                    getTriggerTypeCheckBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);

                    // Update panels according to selected trigger settings and update chart ann.
                    refreshTriggerVisibility();
                    refreshChartPanels();
                }
            });
            triggerSourceComboBox.setSelectedIndex(1);
            triggerSourceComboBox.setSelectedIndex(0);
        }
        return this.triggerSourceComboBox;
    }




    private APComboBox<String> getRepeatingMeasurementComboBox() {
        // Maps each localized label to its repeat mode; the default index 1 is continuous.
        if (this.repeatingMeasurementComboBox == null) {

            final Map<String, TriggerRepeat> spanMap = new HashMap<>();
            List<String> spanList = new ArrayList<>();

            String repeat0 = Lang.get(Lang.Str.TRAN_TRIGG_SINGLE);
            spanMap.put(repeat0, TriggerRepeat.SINGLE);
            spanList.add(repeat0);

            String repeat1 = Lang.get(Lang.Str.TRAN_TRIGG_CONTINUOUS);
            spanMap.put(repeat1, TriggerRepeat.CONTINUOUS);
            spanList.add(repeat1);

            this.repeatingMeasurementComboBox = new APComboBox<>();
            for (String s : spanList) {
                this.repeatingMeasurementComboBox.addItem(s, true);
            }
            this.repeatingMeasurementComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.triggerRepeating = spanMap.get(repeatingMeasurementComboBox.getSelectedItem());
                }
            });
            this.repeatingMeasurementComboBox.setSelectedIndex(1);
        }
        return this.repeatingMeasurementComboBox;
    }

    private JPanel getFvsTPlotPanel() {
        // A 2 by 2 grid with each plot taking half the width and height: wide band and narrow band
        // frequency on top, narrow band power and phase below.
        if (this.fvsTPanel == null) {
            this.fvsTPanel = new JPanel(new MigLayout("insets 0, gap 2", "", ""));
            fvsTPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.TRAN_BORDER_PLOTS),
                    TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

            fvsTPanel.add(this.getWBFreqPlotPanel(), "w 50%, h 50%, grow");
            fvsTPanel.add(this.getNBFreqPlotPanel(), "w 50%, h 50%, grow, wrap");
            fvsTPanel.add(this.getNBPowerPlotPanel(), "w 50%, h 50%, grow");
            fvsTPanel.add(this.getNBPhasePlotPanel(), "w 50%, h 50%, grow, wrap");

        }
        return this.fvsTPanel;
    }

    private void refreshChannelSelection() {

        // Sets the four plot enable flags in TransientManager from the selected pair, then shows
        // only the enabled charts. Both pairs with narrow band frequency also enable the phase
        // plot, while the wide band plus power pair does not.
        JComboBox<ChanSel> channelSelectionComboBox = this.getChannelSelectionComboBox();
        switch ((ChanSel) channelSelectionComboBox.getSelectedItem()) {
            case NB_FREQ_NB_POW:
                TransientManager.enableWbFreq = false;
                TransientManager.enableNbFreq = true;
                TransientManager.enableNbPower = true;
                TransientManager.enableNbPhase = true;
                break;
            case WB_FREQ_NB_FREQ:
                TransientManager.enableWbFreq = true;
                TransientManager.enableNbFreq = true;
                TransientManager.enableNbPower = false;
                TransientManager.enableNbPhase = true;
                break;
            case WB_FREQ_NB_POW:
                TransientManager.enableWbFreq = true;
                TransientManager.enableNbFreq = false;
                TransientManager.enableNbPower = true;
                TransientManager.enableNbPhase = false;
                break;
            default:
                TransientManager.enableWbFreq = false;
                TransientManager.enableNbFreq = false;
                TransientManager.enableNbPower = false;
                TransientManager.enableNbPhase = false;
        }
        this.getWBFreqChartPanel().setVisible(TransientManager.enableWbFreq);
        this.getNBFreqChartPanel().setVisible(TransientManager.enableNbFreq);
        this.getNBPowerChartPanel().setVisible(TransientManager.enableNbPower);
        // The phase plot is also hidden in burst mode, whatever the channel pair.
        this.getNBPhaseChartPanel().setVisible(TransientManager.enableNbPhase && !TransientManager.burstMode);
    }

    private JLabel[] getChannelSelectionLabel() {
        return channelSelLabel;
    }


    private JComboBox<ChanSel> getChannelSelectionComboBox() {


        if (channelSelectionComboBox == null) {
        	// The listener is added before the initial selection so that selecting index 0 applies
        	// the first pair's flags.
        	channelSelectionComboBox = new JComboBox<ChanSel>(channelSel);
        	channelSelectionComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
	                refreshChannelSelection();
				}
        	});
            channelSelectionComboBox.setSelectedIndex(0);
        }
        return channelSelectionComboBox;
    }


    private MarkerChartPanel getWBFreqChartPanel() {
        // Wide band frequency chart panel; its y axis is in MHz and its overrides reset the axes
        // to the selected wide band range and save through the tab's export.
        if (wbFreqChartPanel == null) {
            wbFreqChartPanel = new MarkerChartPanel(getWBFreqChart()) {
                
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        setFixWBFreqRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);
                }

                // Shifts the time axis so that the marker sits at the given fraction of the visible width
                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        // Moves the time axis so its width is kept and zero sits at the given
                        // fraction: with a width of 10 ms and 0.2 the range becomes -2 ms to 8 ms.
                        ValueAxis domainData = getWBFreqChart().getXYPlot().getDomainAxis();
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
                        getWBFreqChart().getXYPlot().getDomainAxis().setRange(-newMarkX * currXWidth, (1 - newMarkX) * currXWidth);
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile();
                }
            };
            // Initial ranges until setFixWBFreqRange first runs: time 0 to 1000, frequency the
            // current wide band range.
            wbFreqChartPanel.getChart().getXYPlot().getDomainAxis().setRange(0, 1000);
            wbFreqChartPanel.getChart().getXYPlot().getRangeAxis().setRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);
            wbFreqChartPanel.setMaximumDrawHeight(10000);
            wbFreqChartPanel.setMaximumDrawWidth(10000);
            wbFreqChartPanel.setMinimumDrawWidth(10);
            wbFreqChartPanel.setMinimumDrawHeight(10);
            // Carries both trigger level markers, the wide band time markers, the external line
            // and the narrow band band marker.
            List<Marker3>list = Arrays.asList(triggerSingle, triggerWindow, marker1Wide, marker2Wide, triggerExternal, markerNarrowBandWide);
            wbFreqChartPanel.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            wbFreqChartPanel.setMouseWheelEnabled(true);
            wbFreqChartPanel.setMarkerDraggable(true);
            // After a drag the manager levels are re-read from the text fields, which the marker
            // listeners have updated; text that is not a number falls back to 1000.
            wbFreqChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    TransientManager.triggerLevel1 = Helper.str2Double(
                            triggerLevel1TextField.getText(), 1000);
                    TransientManager.triggerLevel2 = Helper.str2Double(
                            triggerLevel2TextField.getText(), 1000);
                }
            });
        }
        return wbFreqChartPanel;
    }
    
    private MarkerChartPanel getNBFreqChartPanel() {
        if (nbFreqChartPanel == null) {
            nbFreqChartPanel = new MarkerChartPanel(getNBFreqChart()) {
                
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        // Reset takes the range from the current center and span;
                        // setFixNBFreqRange then centres it on zero.
                        setFixNBFreqRange((TransientManager.nbFreqCenter/1e6 - TransientManager.nbFreqSpan/1e6/2), (TransientManager.nbFreqCenter/1e6 + TransientManager.nbFreqSpan/1e6/2));
                }

                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        ValueAxis domainData = getNBFreqChart().getXYPlot().getDomainAxis();
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
                        // The width is taken from this chart's time axis, and the shifted range is
                        // set on the narrow band phase chart's time axis.
                        getNBPhaseChart().getXYPlot().getDomainAxis().setRange(-newMarkX * currXWidth, (1 - newMarkX) * currXWidth);
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile();
                }
                
            };
            nbFreqChartPanel.setMaximumDrawHeight(10000);
            nbFreqChartPanel.setMaximumDrawWidth(10000);
            nbFreqChartPanel.setMinimumDrawWidth(10);
            nbFreqChartPanel.setMinimumDrawHeight(10);
            List<Marker3>list = Arrays.asList(triggerSingle, triggerWindow, marker1Narrow, marker2Narrow, triggerExternal);
            nbFreqChartPanel.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            // Markers are shifted by the center in MHz because this chart plots offsets from the
            // center.
            nbFreqChartPanel.setMarker3YShift(TransientManager.nbFreqCenter/1e6);
            nbFreqChartPanel.setMouseWheelEnabled(true);
            nbFreqChartPanel.setMarkerDraggable(true);
            nbFreqChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    TransientManager.triggerLevel1 = Helper.str2Double(
                            triggerLevel1TextField.getText(), 1000);
                    TransientManager.triggerLevel2 = Helper.str2Double(
                            triggerLevel2TextField.getText(), 1000);
                }
            });
        }
        return nbFreqChartPanel;
    }
    
    
    private MarkerChartPanel getNBFreqChartPanel_copy() {
        // Same setup as the narrow band frequency panel, plus the two burst gate markers and
        // without a marker move override.
        if (nbFreqChartPanel_copy == null) {
            nbFreqChartPanel_copy = new MarkerChartPanel(getNBFreqChart_copy()) {
                
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        setFixNBFreqRange((TransientManager.nbFreqCenter/1e6 - TransientManager.nbFreqSpan/1e6/2), (TransientManager.nbFreqCenter/1e6 + TransientManager.nbFreqSpan/1e6/2));
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile();
                }
            };
            nbFreqChartPanel_copy.setMaximumDrawHeight(10000);
            nbFreqChartPanel_copy.setMaximumDrawWidth(10000);
            nbFreqChartPanel_copy.setMinimumDrawWidth(10);
            nbFreqChartPanel_copy.setMinimumDrawHeight(10);
            List<Marker3>list = Arrays.asList(triggerSingle, triggerWindow, marker1Narrow, marker2Narrow, triggerExternal, markerBurstMode1, markerBurstMode2);
            nbFreqChartPanel_copy.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            nbFreqChartPanel_copy.setMarker3YShift(TransientManager.nbFreqCenter/1e6);
            nbFreqChartPanel_copy.setMouseWheelEnabled(true);
            nbFreqChartPanel_copy.setMarkerDraggable(true);
            nbFreqChartPanel_copy.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    TransientManager.triggerLevel1 = Helper.str2Double(
                            triggerLevel1TextField.getText(), 1000);
                    TransientManager.triggerLevel2 = Helper.str2Double(
                            triggerLevel2TextField.getText(), 1000);
                }
            });
        }
        return nbFreqChartPanel_copy;
    }
    
    
    
    private MarkerChartPanel getNBPowerChartPanel() {
        if (nbPowerChartPanel == null) {
            nbPowerChartPanel = new MarkerChartPanel(getNBPowerChart()) {
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        // Reset shows -15 dB to +1 dB.
                        setFixNBPowerRange(-15, +1);
                }

                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        ValueAxis domainData = getNBPowerChart().getXYPlot().getDomainAxis();
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
                        getNBPowerChart().getXYPlot().getDomainAxis().setRange(-newMarkX * currXWidth, (1 - newMarkX) * currXWidth);
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile(); 
                }
            };
            nbPowerChartPanel.setMaximumDrawHeight(10000);
            nbPowerChartPanel.setMaximumDrawWidth(10000);
            nbPowerChartPanel.setMinimumDrawWidth(10);
            nbPowerChartPanel.setMinimumDrawHeight(10);
            // Power and phase charts carry only the narrow band time markers and the external
            // line, no trigger level markers.
            List<Marker3>list = Arrays.asList(marker1Narrow, marker2Narrow, triggerExternal);
            nbPowerChartPanel.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            nbPowerChartPanel.setMarker3YShift(TransientManager.nbFreqCenter/1e6);
            nbPowerChartPanel.setMouseWheelEnabled(true);
            nbPowerChartPanel.setMarkerDraggable(true);
            nbPowerChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    TransientManager.triggerLevel1 = Helper.str2Double(
                            triggerLevel1TextField.getText(), 1000);
                    TransientManager.triggerLevel2 = Helper.str2Double(
                            triggerLevel2TextField.getText(), 1000);
                }
            });
        }
        return nbPowerChartPanel;
    }
    
    private MarkerChartPanel getNBPhaseChartPanel() {
        if (nbPhaseChartPanel == null) {
            nbPhaseChartPanel = new MarkerChartPanel(getNBPhaseChart()) {
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        // Reset shows -180 to +180 degrees.
                        setFixNBPhaseRange(-180, +180);
                }

                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        ValueAxis domainData = getNBPhaseChart().getXYPlot().getDomainAxis();
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
                        getNBPhaseChart().getXYPlot().getDomainAxis().setRange(-newMarkX * currXWidth, (1 - newMarkX) * currXWidth);
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile(); 
                }
            };
            nbPhaseChartPanel.setMaximumDrawHeight(10000);
            nbPhaseChartPanel.setMaximumDrawWidth(10000);
            nbPhaseChartPanel.setMinimumDrawWidth(10);
            nbPhaseChartPanel.setMinimumDrawHeight(10);
            List<Marker3>list = Arrays.asList(marker1Narrow, marker2Narrow, triggerExternal);
            nbPhaseChartPanel.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            nbPhaseChartPanel.setMarker3YShift(TransientManager.nbFreqCenter/1e6);
            nbPhaseChartPanel.setMouseWheelEnabled(true);
            nbPhaseChartPanel.setMarkerDraggable(true);
            nbPhaseChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    TransientManager.triggerLevel1 = Helper.str2Double(
                            triggerLevel1TextField.getText(), 1000);
                    TransientManager.triggerLevel2 = Helper.str2Double(
                            triggerLevel2TextField.getText(), 1000);
                }
            });
            // The phase axis is set to ±180 degrees right away.
            nbPhaseChartPanel.getChart().getXYPlot().getRangeAxis().setRange(-180, 180);
        }
        return nbPhaseChartPanel;
    }

    
    private JPanel getWBFreqPlotPanel() {
        if (wbFreqPlotPanel == null) {
        	// Caption and autorange checkbox share the first row via split 2; the chart fills the
        	// rest.
        	wbFreqPlotPanel = new JPanel(new MigLayout("insets 0, gap 0", "", ""));

            wbFreqPlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            wbFreqPlotPanel.add(getChannelSelectionLabel()[0], "gapleft 10, split 2, pushx, growx");
            wbFreqPlotPanel.add(getWBFreqAutoRangeCheckBox(), "wrap");
            wbFreqPlotPanel.add(getWBFreqChartPanel(), "push, grow");
        }
        return wbFreqPlotPanel;
    }

    
    private JPanel getNBFreqPlotPanel() {
        if (nbFreqPlotPanel == null) {
        	nbFreqPlotPanel = new JPanel(new MigLayout("insets 0, gap 0", "", ""));

            nbFreqPlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            nbFreqPlotPanel.add(getChannelSelectionLabel()[1], "gapleft 10, split 2, pushx, growx");
            nbFreqPlotPanel.add(getNBFreqAutoRangeCheckBox(), "wrap");
            nbFreqPlotPanel.add(getNBFreqChartPanel(), "push, grow");
        }
        return nbFreqPlotPanel;
    }
    
    private JPanel getNBFreqPlotPanel_copy() {
        if (nbFreqPlotPanel_copy == null) {
        	// hidemode 3 lets the burst panel collapse hidden parts of this plot.
        	nbFreqPlotPanel_copy = new JPanel(new MigLayout("insets 0, gap 0, hidemode 3", "", ""));

            nbFreqPlotPanel_copy.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            nbFreqPlotPanel_copy.add(new JLabel(Lang.get(Lang.Str.TRAN_LABEL_NBF)), "split 2, pushx, growx");
            nbFreqPlotPanel_copy.add(getNBFreqAutoRangeCheckBox_copy(), "wrap");
            nbFreqPlotPanel_copy.add(getNBFreqChartPanel_copy(), "spanx, push, grow, wrap");
        }
        return nbFreqPlotPanel_copy;
    }
    
    private JPanel getNBPowerPlotPanel() {
        if (nbPowerPlotPanel == null) {
        	nbPowerPlotPanel = new JPanel(new MigLayout("insets 0, gap 0", "", ""));

            nbPowerPlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            nbPowerPlotPanel.add(getChannelSelectionLabel()[2], "gapleft 10, split 2, pushx, growx");
            nbPowerPlotPanel.add(getNBPowerAutoRangeCheckBox(), "wrap");
            nbPowerPlotPanel.add(getNBPowerChartPanel(), "push, grow");

        }
        return nbPowerPlotPanel;
    }
    
    
    private JPanel getNBPhasePlotPanel() {
        if (nbPhasePlotPanel == null) {
        	// The phase caption row also carries the unwrap checkbox; hidemode 3 collapses the
        	// panel when refreshChannelSelection hides the chart.
        	nbPhasePlotPanel = new JPanel(new MigLayout("insets 0, gap 0, hidemode 3", "", ""));

            nbPhasePlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            nbPhasePlotPanel.add(getChannelSelectionLabel()[3], "gapleft 10, pushx");
            nbPhasePlotPanel.add(getNBPhaseUnwrapCheckBox());
            nbPhasePlotPanel.add(getNBPhaseAutoRangeCheckBox(), "wrap");
            nbPhasePlotPanel.add(getNBPhaseChartPanel(), "spanx, push, grow, wrap");

        }
        return nbPhasePlotPanel;
    }
    
    private JCheckBox getAutoPhaseCorrectionCheckBox() {
    	if (nbAutoPhaseCorrectionCheckBox == null) {
    		nbAutoPhaseCorrectionCheckBox = new JCheckBox(Lang.get(Lang.Str.TRAN_NB_AUTOM_PHASECORR));
    		nbAutoPhaseCorrectionCheckBox.setFocusPainted(false);
    		// The listener copies the state into TransientManager; refreshGui sets the manager
    		// flag itself because setSelected does not reach this listener.
    		nbAutoPhaseCorrectionCheckBox.addActionListener(e->{
    			TransientManager.enableAutoPhaseCorr=nbAutoPhaseCorrectionCheckBox.isSelected();
    		});
    	}
		return nbAutoPhaseCorrectionCheckBox;
    }
    
    private JCheckBox getWBFreqAutoRangeCheckBox() {
        if (wbFreqAutoRangeCheckBox == null) {
            wbFreqAutoRangeCheckBox = new JCheckBox(Lang.get(Lang.Str.TRAN_PLOT_AUTORANGE));
            wbFreqAutoRangeCheckBox.setFocusPainted(false);
            wbFreqAutoRangeCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Selecting autorange lets the y axis follow the data with 10 % margins;
                    // clearing it goes back to the selected wide band range.
                    TransientManager.autoWbFreqRangeYAxis = wbFreqAutoRangeCheckBox.isSelected();
                    setFixWBFreqRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);
                }
            });
        }
        return wbFreqAutoRangeCheckBox;
    }
    
    private JCheckBox getNBFreqAutoRangeCheckBox() {
        if (nbFreqAutoRangeCheckBox == null) {
            nbFreqAutoRangeCheckBox = new JCheckBox(Lang.get(Lang.Str.TRAN_PLOT_AUTORANGE));
            nbFreqAutoRangeCheckBox.setFocusPainted(false);
            nbFreqAutoRangeCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Mirrors the flag to the burst tab's copy checkbox; setSelected fires no
                    // ActionEvent, so the two checkboxes do not call each other endlessly.
                    TransientManager.autoNbFreqRangeYAxis = nbFreqAutoRangeCheckBox.isSelected();
                    nbFreqAutoRangeCheckBox_copy.setSelected(TransientManager.autoNbFreqRangeYAxis);
                    setFixNBFreqRange((TransientManager.nbFreqCenter/1e6 - TransientManager.nbFreqSpan/1e6/2), (TransientManager.nbFreqCenter/1e6 + TransientManager.nbFreqSpan/1e6/2));
                }
            });
        }
        return nbFreqAutoRangeCheckBox;
    }


    private JCheckBox getNBFreqAutoRangeCheckBox_copy() {
        if (nbFreqAutoRangeCheckBox_copy == null) {
            nbFreqAutoRangeCheckBox_copy = new JCheckBox(Lang.get(Str.TRAN_PLOT_AUTORANGE));
            nbFreqAutoRangeCheckBox_copy.setFocusPainted(false);
            nbFreqAutoRangeCheckBox_copy.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same as the main narrow band autorange checkbox, mirrored the other way.
                    TransientManager.autoNbFreqRangeYAxis =
                        nbFreqAutoRangeCheckBox_copy.isSelected();
                    nbFreqAutoRangeCheckBox.setSelected(TransientManager.autoNbFreqRangeYAxis);
                    setFixNBFreqRange((TransientManager.nbFreqCenter / 1e6) -
                                      (TransientManager.nbFreqSpan / 1e6) / 2.0,
                                      (TransientManager.nbFreqCenter / 1e6) +
                                      (TransientManager.nbFreqSpan / 1e6) / 2.0);
                }
            });
        }
        return nbFreqAutoRangeCheckBox_copy;
    }

    private JCheckBox getNBPowerAutoRangeCheckBox() {
        if (nbPowerAutoRangeCheckBox == null) {
            nbPowerAutoRangeCheckBox = new JCheckBox(Lang.get(Str.TRAN_PLOT_AUTORANGE));
            nbPowerAutoRangeCheckBox.setFocusPainted(false);
            nbPowerAutoRangeCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.autoNbPowerRangeYAxis =
                        nbPowerAutoRangeCheckBox.isSelected();
                    // Fixed mode shows -15 dB to +1 dB.
                    setFixNBPowerRange(-15.0, 1.0);
                }
            });
        }
        return nbPowerAutoRangeCheckBox;
    }

    private JCheckBox getNBPhaseAutoRangeCheckBox() {
        if (nbPhaseAutoRangeCheckBox == null) {
            nbPhaseAutoRangeCheckBox = new JCheckBox(Lang.get(Str.TRAN_PLOT_AUTORANGE));
            nbPhaseAutoRangeCheckBox.setFocusPainted(false);
            nbPhaseAutoRangeCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.autoNbPhaseRangeYAxis =
                        nbPhaseAutoRangeCheckBox.isSelected();
                    // Fixed mode shows -180 to +180 degrees.
                    setFixNBPhaseRange(-180.0, 180.0);
                }
            });
        }
        return nbPhaseAutoRangeCheckBox;
    }

    private JCheckBox getNBPhaseUnwrapCheckBox() {
        if (nbPhaseUnwrapCheckBox == null) {
            nbPhaseUnwrapCheckBox = new JCheckBox("Unwrap");
            nbPhaseUnwrapCheckBox.setFocusPainted(false);
            nbPhaseUnwrapCheckBox.addActionListener((event) -> {
                // Only sets the manager flag; the unwrapping itself is applied to incoming phase
                // data outside this tab.
                TransientManager.enableNarrowBandAutoUnwrapping =
                    nbPhaseUnwrapCheckBox.isSelected();
            });
        }
        return nbPhaseUnwrapCheckBox;
    }

    private APComboBox<String> getTimeSpanComboBox() {
        if (timeSpanComboBox == null) {
            // Maps each time span label to seconds; the list keeps display order.
            final Map<String, Double> strToSpanMap = new HashMap<>();
            final List<String> spanStrList = new ArrayList<>();
            // Adds each decade start from ten microseconds and, below ten seconds, its 2x and 5x
            // multiples, then 30 s and 60 s. Because exp grows by repeated multiplication, its
            // values are floating point products rather than exact decimals.
            for (double exp = 0.00001; exp <= 10.0; exp *= 10) {
                addTimeSpanToMap(exp, strToSpanMap, spanStrList);
                if (exp < 10.0)
                    addTimeSpanToMap(exp * 2.0, strToSpanMap, spanStrList);
                if (exp < 10.0)
                    addTimeSpanToMap(exp * 5.0, strToSpanMap, spanStrList);
            }
            addTimeSpanToMap(30.0, strToSpanMap, spanStrList);
            addTimeSpanToMap(60.0, strToSpanMap, spanStrList);


            timeSpanComboBox = new APComboBox<String>();
            for (String str : spanStrList)
                timeSpanComboBox.addItem(str, true);

            timeSpanComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Looks up the span in seconds for the selected label.
                    TransientManager.wbTimeSpan =
                        strToSpanMap.get(timeSpanComboBox.getSelectedItem());
                    // The new span may need a different divider, so the resolution listeners are
                    // replayed with the same event to re-run the divider rules.
                    ActionListener[] actionListeners =
                        getTimeResolutionComboBox().getActionListeners();
                    // Update the time resolution to make sure the new selected span is realizable
                    for (ActionListener listener : actionListeners)
                        listener.actionPerformed(e);
                    // All four time charts get new axes because their time range is the span
                    // shifted by the trigger offset.
                    setFixWBFreqRange(TransientManager.wbRange.lowMHz,
                                      TransientManager.wbRange.highMHz);
                    setFixNBFreqRange((TransientManager.nbFreqCenter / 1e6) -
                                      (TransientManager.nbFreqSpan / 1e6) / 2.0,
                                      (TransientManager.nbFreqCenter / 1e6) +
                                      (TransientManager.nbFreqSpan / 1e6) / 2.0);
                    setFixNBPowerRange(-15.0, 1.0);
                    setFixNBPhaseRange(-180.0, 180.0);
                }
            });
            // Index 6 is the seventh entry of the sequence, one millisecond.
            timeSpanComboBox.setSelectedIndex(6);
        }
        return timeSpanComboBox;
    }

    private void addTimeSpanToMap(double span, Map<String, Double> map,
                                  List<String> list) {
        // The same label string is the combo item and the map key, so labels must be unique for
        // the lookup in the listener to return the right span.
        String spanStr = String.format("%s", getTimeSpanString(span));
        map.put(spanStr, span);
        list.add(spanStr);
    }

    private String getTimeSpanString(double spanInSec) {
        String str;
        // From 1000 s upward the label is in hours with one decimal, so 1000 s shows as 0.3 h; 60
        // s shows as 1.0 min, 30 s as 30.0 s, 0.002 s as 2 ms and 5e-5 s as 50 µs.
        if (spanInSec >= 1000) {
            str = String.format("%.1f %s", spanInSec / 3600.0, Lang.get(Str.UNIT_HOUR));
        } else if (spanInSec >= 60) {
            str = String.format("%.1f %s", spanInSec / 60.0, Lang.get(Str.UNIT_MINUTE));
        } else if (spanInSec >= 1) {
            str = String.format("%.1f %s", spanInSec, Lang.get(Str.UNIT_SECOND));
        } else if (spanInSec >= 1e-3) {
            str = String.format("%.0f %s", spanInSec * 1e3, Lang.get(Str.UNIT_MILLISECOND));
        } else if (spanInSec >= 1e-6) {
            str = String.format("%.0f %s", spanInSec * 1e6, Lang.get(Str.UNIT_MICROSECOND));
        } else if (spanInSec >= 1e-9) {
            str = String.format("%.0f %s", spanInSec * 1e9, Lang.get(Str.UNIT_NANOSECOND));
        } else {
            str = String.format("%f %s", spanInSec, Lang.get(Str.UNIT_SECOND));
        }
        return str;
    }

    private void refreshNBFreqSpanComboBox() {
        // The flag stops updateFrequencySpan during the rebuild, and finally restores the old
        // index clamped to the new item count before applying the span once.
        blockNBFreqSpanUpdate = true;
        int id = this.getNarrBandFreqSpanComboBox().getSelectedIndex();

        try {
            this.getNarrBandFreqSpanComboBox().removeAllItems();
            // Devices with FPGA 2A or newer also get the 80 MHz span as the first item, so the
            // same index can mean a different span after reconnecting.
            if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) {
                this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_80M);
            }
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_50M);
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_1M25);
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_0M2);
        } finally {
            blockNBFreqSpanUpdate = false;
            // With no previous selection the index the combo has after filling is used; an index
            // past the end picks the last, narrowest span.
            if (id == -1)
                id = this.getNarrBandFreqSpanComboBox().getSelectedIndex();
            if (id >= this.getNarrBandFreqSpanComboBox().getItemCount())
                id = this.getNarrBandFreqSpanComboBox().getItemCount() - 1;
            this.getNarrBandFreqSpanComboBox().setSelectedIndex(id);
            updateFrequencySpan();
        }
    }

    private void refreshTimeResolutionComboBox() {
        // Remembers the divider of the current selection, default 250 if there is none, then
        // rebuilds labels from the device's base sampling rate and selects the label whose divider
        // matches.
        blockTimeResolutionUpdates = true;
        int lastDiv = timeResolutionTToDivMap.getOrDefault(getTimeResolutionComboBox().getSelectedItem(), 250);
        try {
            timeResolutionTToDivlist.clear();
            timeResolutionTToDivMap.clear();

            double baseSamplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
            // Divider order gives the combo indices: 0 to 4 are 4, 8, 16, 32 and 64, and index 6
            // is 250.
            addDividerToMap(4, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);
            addDividerToMap(8, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);
            addDividerToMap(16, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);
            addDividerToMap(32, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);
            addDividerToMap(64, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);

            // For i = 1, 10, 100, 1000 and 10000 the integer divisions give 125, 250, 625, then
            // 1250, 2500, 6250, up to 1250000, 2500000 and 6250000; 12500000 closes the list.
            for (int i = 1; i < (int) 1e5; i *= 10) {
                addDividerToMap(1000 * i / 8, baseSamplingRate,
                                timeResolutionTToDivMap, timeResolutionTToDivlist);
                addDividerToMap(2000 * i / 8, baseSamplingRate,
                                timeResolutionTToDivMap, timeResolutionTToDivlist);
                addDividerToMap(5000 * i / 8, baseSamplingRate,
                                timeResolutionTToDivMap, timeResolutionTToDivlist);
            }
            addDividerToMap((int) 12.5e6, baseSamplingRate, timeResolutionTToDivMap,
                            timeResolutionTToDivlist);

            getTimeResolutionComboBox().removeAllItems();
            for (String str : timeResolutionTToDivlist) {
                getTimeResolutionComboBox().addItem(str, true);
            }
        } finally {
            // Restore selection
            blockTimeResolutionUpdates = false;
            // Restores the previous choice by divider rather than by label, because the labels
            // change with the base sampling rate.
            for (Object o : timeResolutionTToDivMap.keySet()) {
                if (timeResolutionTToDivMap.get(o) == lastDiv) {
                    getTimeResolutionComboBox().setSelectedItem(o);
                    break;
                }
            }
        }
    }

    private APComboBox<String> getTimeResolutionComboBox() {
        // The field is assigned before refreshTimeResolutionComboBox runs, because that method
        // calls this getter and would otherwise recurse.
        if (wideBandSpanSamplingRateComboBox == null) {
            wideBandSpanSamplingRateComboBox = new APComboBox<String>();

            // Create time resolution string list
            refreshTimeResolutionComboBox();

            wideBandSpanSamplingRateComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Returns while the list is being rebuilt.
                    if (blockTimeResolutionUpdates)
                        return;

                    // Only allow times that can be done with the narrow band filter
                    if (TransientManager.enableNb) {
                        // The start indices match the divider minimums in fixTransientDivider:
                        // index 3 is divider 32 for the 1.25 MHz span and index 7 is divider 625
                        // for the 200 kHz span. Items below the start index are disabled and a
                        // selection below it moves up to it.
                        int startIndex = 0;
                        if (TransientManager.nbFreqSpanFilter == NarrowBandSpan.SPAN_1M25)
                            startIndex = 3;
                        if (TransientManager.nbFreqSpanFilter == NarrowBandSpan.SPAN_0M2)
                            startIndex = 7;

                        for (int i = 0; i < startIndex; i++)
                            wideBandSpanSamplingRateComboBox.setEnabled(i, false);
                        for (int i = startIndex;
                             i < wideBandSpanSamplingRateComboBox.getItemCount(); i++)
                            wideBandSpanSamplingRateComboBox.setEnabled(i, true);

                        if (wideBandSpanSamplingRateComboBox.getSelectedIndex() < startIndex)
                            wideBandSpanSamplingRateComboBox.setSelectedIndex(startIndex);
                    } else {
                        for (int i = 0; i < wideBandSpanSamplingRateComboBox.getItemCount(); i++) {
                            wideBandSpanSamplingRateComboBox.setEnabled(i, true);
                        }
                    }
                    String divString =
                        (String) wideBandSpanSamplingRateComboBox.getSelectedItem();
                    // The selected label becomes the divider used by fixTransientDivider.
                    TransientManager.wbTimeDiv = timeResolutionTToDivMap.get(divString);
                    fixTransientDivider();
                }

            });
            wideBandSpanSamplingRateComboBox.setSelectedIndex(6);
        }
        return wideBandSpanSamplingRateComboBox;
    }

    protected void fixTransientDivider() {
        // Minimum divider required by the selected narrow band filter
        int minDiv = 1;
        if (TransientManager.enableNb && TransientManager.nbFreqSpanFilter == NarrowBandSpan.SPAN_1M25)
            minDiv = 32;
        if (TransientManager.enableNb && TransientManager.nbFreqSpanFilter == NarrowBandSpan.SPAN_0M2)
            minDiv = 625;

        int div = TransientManager.wbTimeDiv;
        String divStr = (String) wideBandSpanSamplingRateComboBox.getSelectedItem();
        double newDiv = div;
        double span = TransientManager.wbTimeSpan;

        // Too few samples for the span: use a smaller divider
        while (span * ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / newDiv < 10.0) {
            divStr = findNextSmallerDiv(newDiv, divStr, timeResolutionTToDivlist, timeResolutionTToDivMap);
            newDiv = timeResolutionTToDivMap.get(divStr);
        }

        // Too many samples for the capture size: use a larger divider
        while (span * ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / newDiv > 2.097152E06) {
            divStr = findNextLargerDiv(newDiv, divStr, timeResolutionTToDivlist, timeResolutionTToDivMap);
            newDiv = timeResolutionTToDivMap.get(divStr);
        }

        while (newDiv < minDiv) {
            divStr = findNextLargerDiv(newDiv, divStr, timeResolutionTToDivlist, timeResolutionTToDivMap);
            newDiv = timeResolutionTToDivMap.get(divStr);
        }

        // Only a changed divider is written back to the combo, which runs its listener again.
        if (newDiv != div) {
            getTimeResolutionComboBox().setSelectedItem(divStr);
            div = timeResolutionTToDivMap.get(wideBandSpanSamplingRateComboBox.getSelectedItem());
        }

        // Burst mode overrides the result with the smallest divider above span times base rate
        // divided by 524288 (2 times 262144): with 10 ms at 100e6 that is about 1.9, cut to 1, so
        // divider 4 is picked.
        if (TransientManager.burstMode) {
            String burstDivStr = findNextLargerDiv((int) (TransientManager.wbTimeSpan / 262144.0
                    / (2.0 / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())), divStr,
                    timeResolutionTToDivlist, timeResolutionTToDivMap);
            div = timeResolutionTToDivMap.get(burstDivStr);
        }

        TransientManager.wbTimeDiv = div;

        // Selects the label of the final divider so the combo shows what is in use.
        for (String key : timeResolutionTToDivMap.keySet()) {
            if (timeResolutionTToDivMap.get(key) == div) {
                getTimeResolutionComboBox().setSelectedItem(key);
                break;
            }
        }
    }

    /**
     * Returns the key of the smallest divider strictly above oldDiv, or oldKey unchanged when no
     * divider is larger.
     */
    private String findNextLargerDiv(double oldDiv, String oldKey, List<String> keys,
                                     Map<String, Integer> divTable) {
        String newkey = oldKey;
        double newDiv = Double.MAX_VALUE; // Find the smallest larger divider
        for (String key : keys) {
            double compDiv = divTable.get(key);
            if (compDiv > oldDiv && compDiv < newDiv) {
                newDiv = compDiv;
                newkey = key;
            }
        }
        return newkey;
    }

    /**
     * Returns the key of the largest divider strictly below oldDiv, or oldKey unchanged when none
     * is smaller.
     */
    private String findNextSmallerDiv(double oldDiv, String oldKey, List<String> keys,
                                      Map<String, Integer> divTable) {
        String newkey = oldKey;
        double newDiv = 0.0; // Find the largest smaller divider
        for (String key : keys) {
            double compDiv = divTable.get(key);
            if (compDiv < oldDiv && compDiv > newDiv) {
                newDiv = compDiv;
                newkey = key;
            }
        }
        return newkey;
    }

    private void addDividerToMap(int div, double baseSamplingRate,
                                 Map<String, Integer> map, List<String> list) {
        // The resolution is the divider over the base sampling rate: at 100e6 a divider of 25000
        // gives 250 µs and a divider of 4 gives 40 ns.
        double timeRes = div / baseSamplingRate;
        String str = String.format("%s", getTimeResolutionString(timeRes));
        map.put(str, div);
        list.add(str);
    }

    private String getTimeResolutionString(double resInSec) {
        String str;
        // Whole units except between 1 and 10 s, where one decimal is shown; anything under a
        // microsecond is in nanoseconds.
        if (resInSec >= 10.0) {
            str = String.format("%.0f %s", resInSec, Lang.get(Str.UNIT_SECOND));
        } else if (resInSec >= 1.0) {
            str = String.format("%.1f %s", resInSec, Lang.get(Str.UNIT_SECOND));
        } else if (resInSec >= 1e-3) {
            str = String.format("%.0f %s", resInSec * 1e3, Lang.get(Str.UNIT_MILLISECOND));
        } else if (resInSec >= 1e-6) {
            str = String.format("%.0f %s", resInSec * 1e6, Lang.get(Str.UNIT_MICROSECOND));
        } else {
            str = String.format("%.0f %s", resInSec * 1e9, Lang.get(Str.UNIT_NANOSECOND));
        }
        return str;
    }

    private JLabel getWBTimeSpanLabel() {
        // Caption for the time span, right aligned; refreshEnableState lists it with the controls
        // it handles.
        if (wideBandTimeSpanLabel == null) {
            wideBandTimeSpanLabel = new JLabel(Lang.get(Str.TRAN_GENERAL_SPAN));
            wideBandTimeSpanLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return wideBandTimeSpanLabel;
    }

    private JLabel getWBTimeResolutionLabel() {
        // Caption for the time resolution; refreshEnableState lists it with the controls it
        // handles.
        if (wideBandTimeResolutionLabel == null) {
            wideBandTimeResolutionLabel = new JLabel(Lang.get(Str.TRAN_GENERAL_RESOLUTION));
        }
        return wideBandTimeResolutionLabel;
    }

    protected void setFixWBFreqRange(double min, double max) {
        // Returns without change while the user has zoomed and is dragging a marker, because
        // setZoomDomain has already moved the time axis.
        if (setZoomDomain(getWBFreqChartPanel()))
            return;

        if (TransientManager.autoWbFreqRangeYAxis) {
            // Auto range lets JFreeChart fit the y axis to the data with 10 % above and below.
            getWBFreqChart().getXYPlot().getRangeAxis().setAutoRange(true);
            getWBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.1);
            getWBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.1);
        } else {
            // The fixed range is also stored as the axis default auto range, which JFreeChart uses
            // when the dataset has no data.
            Range range = new Range(min, max);
            getWBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
            getWBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis())
                    .setDefaultAutoRange(range);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis())
                    .setAutoRange(false);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis()).setRange(range);
        }

        // The time axis runs from minus the trigger offset to the span minus the offset; with an
        // offset of 0.2 ms and a span of 1 ms it shows -0.2 ms to 0.8 ms.
        double startTime = -TransientManager.triggerOffset;
        double stopTime = TransientManager.wbTimeSpan - TransientManager.triggerOffset;
        getWBFreqChart().getXYPlot().getDomainAxis().setRange(startTime, stopTime);
    }
	
	/**
	 * Core: Set fixed values for the nbFreq axis range
	 * @param lowerBound the lower bound of the frequency range
	 * @param upperBound the upper bound of the frequency range
	 */
	protected void setFixNBFreqRange(double lowerBound, double upperBound) {
		// Applies to both narrow band frequency charts. In fixed mode only the width of the given
		// bounds is used: 109.375 to 110.625 becomes -0.625 to +0.625.
		if (!setZoomDomain(getNBFreqChartPanel())) {
			if (TransientManager.autoNbFreqRangeYAxis) {
				getNBFreqChart().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.10);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setUpperMargin(0.10);
			} else {
				// The axis shows the offset from the center, so the range is centered on zero
				Range range = new Range(-(upperBound-lowerBound)/2, (upperBound-lowerBound)/2);
				getNBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
				getNBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
				((NumberAxis)getNBFreqChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(range);
				((NumberAxis)getNBFreqChart().getXYPlot().getRangeAxis()).setAutoRange(false);
				((NumberAxis)getNBFreqChart().getXYPlot().getRangeAxis()).setRange(range);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setLowerMargin(0.0);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setUpperMargin(0.0);
				((NumberAxis)getNBFreqChart_copy().getXYPlot().getRangeAxis()).setDefaultAutoRange(range);
				((NumberAxis)getNBFreqChart_copy().getXYPlot().getRangeAxis()).setAutoRange(false);
				((NumberAxis)getNBFreqChart_copy().getXYPlot().getRangeAxis()).setRange(range);
			}
			
			double domainStart;
			double domainEnd;
				// Same time window as the wide band chart, shifted by the trigger offset.
				domainStart = -TransientManager.triggerOffset;
				domainEnd = TransientManager.wbTimeSpan - TransientManager.triggerOffset;
			getNBFreqChart().getXYPlot().getDomainAxis().setRange(domainStart, domainEnd);
			getNBFreqChart_copy().getXYPlot().getDomainAxis().setRange(domainStart, domainEnd);
		}
	}

	/**
	 * Core: Set fixed values for the nbPower axis range
	 * @param lowerBound the lower bound of the power range
	 * @param upperBound the upper bound of the power range
	 */
	protected void setFixNBPowerRange(double lowerBound, double upperBound) {
		// Power has no center shift, so the fixed range uses the bounds as given.
		if (!setZoomDomain(getNBPowerChartPanel())) {
			if (TransientManager.autoNbPowerRangeYAxis) {
				getNBPowerChart().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBPowerChart().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBPowerChart().getXYPlot().getRangeAxis().setUpperMargin(0.10);
			} else {
				Range range = new Range(lowerBound, upperBound);
				getNBPowerChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
				getNBPowerChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
				((NumberAxis)getNBPowerChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(range);
				((NumberAxis)getNBPowerChart().getXYPlot().getRangeAxis()).setAutoRange(false);
				((NumberAxis)getNBPowerChart().getXYPlot().getRangeAxis()).setRange(range);
			}
			double domainStart;
			double domainEnd;
			
				domainStart = -TransientManager.triggerOffset;
				domainEnd = TransientManager.wbTimeSpan - TransientManager.triggerOffset;
			getNBPowerChart().getXYPlot().getDomainAxis().setRange(domainStart, domainEnd);
			
		}
	}

	/**
	 * Core: Set fixed values for the nbPhase axis range
	 * @param lowerBound the lower bound of the phase range
	 * @param upperBound the upper bound of the phase range
	 */
	protected void setFixNBPhaseRange(double lowerBound, double upperBound) {
		if (!setZoomDomain(getNBPhaseChartPanel())) {
			// Auto mode also turns automatic tick selection back on, since fixed mode sets a 30
			// degree tick unit that would otherwise stay.
			if (TransientManager.autoNbPhaseRangeYAxis) {
				getNBPhaseChart().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBPhaseChart().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBPhaseChart().getXYPlot().getRangeAxis().setUpperMargin(0.10);
				((NumberAxis)getNBPhaseChart().getXYPlot().getRangeAxis()).setAutoTickUnitSelection(true);
			} else {
				Range range = new Range(lowerBound, upperBound);
				getNBPhaseChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
				getNBPhaseChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
				((NumberAxis)getNBPhaseChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(range);
				((NumberAxis)getNBPhaseChart().getXYPlot().getRangeAxis()).setAutoRange(false);
				((NumberAxis)getNBPhaseChart().getXYPlot().getRangeAxis()).setRange(range);
				((NumberAxis)getNBPhaseChart().getXYPlot().getRangeAxis()).setTickUnit(new NumberTickUnit(30.0));
			}
			double domainStart;
			double domainEnd;
				domainStart = -TransientManager.triggerOffset;
				domainEnd = TransientManager.wbTimeSpan - TransientManager.triggerOffset;
			getNBPhaseChart().getXYPlot().getDomainAxis().setRange(domainStart, domainEnd);
		}
	}
	
	/**
	 * Core: Set fixed values for the constellation axis range
	 * @param lowerBound the lower bound of the axis range
	 * @param upperBound the upper bound of the axis range
	 */
	protected void setFixConstellRange(double lowerBound, double upperBound) {
		// Only the range axis is set here; the domain axis is set in getConstellChart.
		Range range = new Range(lowerBound, upperBound);
		getConstellChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
		getConstellChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
		((NumberAxis)getConstellChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(range);
		((NumberAxis)getConstellChart().getXYPlot().getRangeAxis()).setAutoRange(false);
		((NumberAxis)getConstellChart().getXYPlot().getRangeAxis()).setRange(range);
	}
	

	/**
	 * Returns the dataset containing the datapoints for
	 * the constellation plot.
	 * @return The dataset to be plotted.
	 */
	public XYSeriesCollection getConstellDataset(){
		// Created on first use with one empty series, because updateConstellDataset reads series
		// 0.
		if (constellDataset == null) {
			constellDataset = new XYSeriesCollection(new XYSeries("constell series"));
		}
		return constellDataset;
	}
	
	/**
	 * Replaces the series of the constellation dataset.
	 * @param series The series obtained from the trace.
	 */
	public void setConstellDataset(XYSeries series) {
		// Uses the field directly, so getConstellDataset must have run first.
		constellDataset.removeAllSeries();
		constellDataset.addSeries(series);
	}
	
	/**
	 * Sync the time axis ranges for all transient plots so the x-axis stays consistent.
	 *
	 * @param range the updated time axis range
	 */
	protected void syncTimeAxisRanges(Range range) {
		// Copies one time range to the four time charts; the burst copy chart is not part of the
		// sync.
		if (blockTimeAxisSync) {
			return;
		}
		try {
			blockTimeAxisSync = true;
			getWBFreqChart().getXYPlot().getDomainAxis().setRange(range);
			getNBFreqChart().getXYPlot().getDomainAxis().setRange(range);
			getNBPowerChart().getXYPlot().getDomainAxis().setRange(range);
			getNBPhaseChart().getXYPlot().getDomainAxis().setRange(range);
		} finally {
			blockTimeAxisSync = false;
		}
	}

	private JFreeChart getWBFreqChart() {
		// The chart field is assigned before the calls below, because they call this getter again
		// and must get the chart rather than build another.
		if (wbFreqChart == null) {
			wbFreqChart = ChartFactory.createXYLineChart(null, null, String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_FREQ), Lang.get(Lang.Str.UNIT_HZ)), getWBFreqDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(wbFreqChart, true);
		((NumberAxis)wbFreqChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		wbFreqChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		// Synch the time axes of all plots.
		getWBFreqChart().getXYPlot().getDomainAxis().addChangeListener(new AxisChangeListener() {
			@Override
			public void axisChanged(AxisChangeEvent event) {
				// Any change to this chart's time axis, from zoom or code, is copied to the other
				// time charts.
				syncTimeAxisRanges(getWBFreqChart().getXYPlot().getDomainAxis().getRange());
			}
		});
		((NumberAxis)getWBFreqChart().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
		
		// The format of Y
		final NumberAxis xAxis = (NumberAxis) wbFreqChart.getXYPlot().getRangeAxis();
		// Tick labels on the frequency axis, whose values are in MHz, scaled to a metric prefix
		// chosen from the current axis range.
		NumberFormat formatter = new NumberFormat() {
			private static final long serialVersionUID = -7118131076545139447L;

			@Override
			public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
				return toAppendTo.append(getString(number));
			}

			@Override
			public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
				return toAppendTo.append(getString(number));
			}

			private String getString(double number) {
				// Freq display format
				DecimalFormat format = new DecimalFormat("0.###");
				// For an axis of 1300 to 26000 MHz the method returns -3, so 26000 is printed as
				// 26 with the prefix UnitConverter gives for exponent 9; for 20 to 400 it returns
				// 0 and the prefix is for exponent 6.
				int sigBits = getSignificantBitsFromAxisRange(xAxis.getRange());
				return String.format("%s%s", format.format(number * Math.pow(10, sigBits)),
						UnitConverter.getPrefix(6 - sigBits));
			}

			/**
			 * Determines how many significant bits need to be removed from the given axis range
			 * to make it in line with the metric system.
			 * @param range the axis range
			 * @return the negated power of ten, a multiple of three, of the larger bound
			 */
			private int getSignificantBitsFromAxisRange(Range range) {
				// Takes the larger of the two bounds' decade exponents, rounded down to a multiple
				// of three, and negates it. A bound of 0 has a logarithm of minus infinity and so
				// never wins the max.
				double lowerAbs = Math.abs(range.getLowerBound());
				double upperAbs = Math.abs(range.getUpperBound());
				return (int) - (Math.max((3 * Math.floor(Math.log10(lowerAbs) / 3.0)), (3 * Math.floor(Math.log10(upperAbs) / 3.0))));
			}

			@Override
			public Number parse(String source, ParsePosition parsePosition) {
				return null;
			}
		};
		((NumberAxis)wbFreqChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(formatter);

		}
		return wbFreqChart;
	}

	private JFreeChart getNBFreqChart() {
		if (nbFreqChart == null) {
			// Same structure as the wide band chart: the field is assigned first so the nested
			// calls in setFixNBFreqRange find it.
			nbFreqChart = ChartFactory.createXYLineChart(null, null,
					String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_FREQ), Lang.get(Lang.Str.UNIT_HZ)), getNBFreqDataset(), PlotOrientation.VERTICAL,
					false, false, false);
			ConfigManager.colorizeChart(nbFreqChart, true);
			((NumberAxis)nbFreqChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			nbFreqChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

			// Sets the initial axes from the manager's current center and span.
			setFixNBFreqRange((TransientManager.nbFreqCenter/1.0e6)-(TransientManager.nbFreqSpan/1.0e6)/2.0, (TransientManager.nbFreqCenter/1.0e6)+(TransientManager.nbFreqSpan/1.0e6)/2.0);
			
			// Synch the time axes of all plots.
			getNBFreqChart().getXYPlot().getDomainAxis().addChangeListener(new AxisChangeListener() {
				@Override
				public void axisChanged(AxisChangeEvent event) {
					syncTimeAxisRanges(getNBFreqChart().getXYPlot().getDomainAxis().getRange());
				}
			});
			((NumberAxis)getNBFreqChart().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
			// The format of Y
			final NumberAxis xAxis = (NumberAxis) nbFreqChart.getXYPlot().getRangeAxis();
			NumberFormat formatter = new NumberFormat() {
				private static final long serialVersionUID = -7118131076545139447L;

				@Override
				public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}

				@Override
				public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}

				private String getString(double number) {
					// Zero shows the center frequency, other labels the signed offset from it
					if(number == 0.0) {
						// The center is in Hz: 110e6 gives -6, so the label is 110 with the prefix
						// for exponent 6.
						DecimalFormat format = new DecimalFormat("0.###");
						int sigBits = getSignificantBitsFromAxisRange(new Range(TransientManager.nbFreqCenter, TransientManager.nbFreqCenter));
						return String.format("%s%s", format.format(TransientManager.nbFreqCenter * Math.pow(10, sigBits)),
								UnitConverter.getPrefix(-sigBits));
					} else {
						// Offsets are in MHz and get an explicit plus sign; on a ±0.625 axis the
						// method returns 3, so a tick at 0.25 prints +250 with the prefix for
						// exponent 3.
						DecimalFormat format = new DecimalFormat("+0.###;-#");
						int sigBits = getSignificantBitsFromAxisRange(xAxis.getRange());
						return String.format("%s%s", format.format(number * Math.pow(10, sigBits)),
								UnitConverter.getPrefix(6 - sigBits));
					}
				}

				/**
				 * Determines how many significant bits need to be removed from the given axis range
				 * to make it in line with the metric system.
				 * @param range the axis range
				 * @return the negated power of ten, a multiple of three, of the larger bound
				 */
				private int getSignificantBitsFromAxisRange(Range range) {
					double lowerAbs = Math.abs(range.getLowerBound());
					double upperAbs = Math.abs(range.getUpperBound());
					return (int) - (Math.max((3 * Math.floor(Math.log10(lowerAbs) / 3.0)), (3 * Math.floor(Math.log10(upperAbs) / 3.0))));
				}

				@Override
				public Number parse(String source, ParsePosition parsePosition) {
					return null;
				}
			};
			((NumberAxis)nbFreqChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(formatter);
		}
		return nbFreqChart;
	}

	private JFreeChart getNBFreqChart_copy() {
		if (nbFreqChart_copy == null) {
			// No y axis title and no time axis sync listener, unlike the main narrow band chart;
			// the tick formatting is the same.
			nbFreqChart_copy = ChartFactory.createXYLineChart(null, null, null, getNBFreqDataset_copy(), PlotOrientation.VERTICAL,
					false, false, false);
			ConfigManager.colorizeChart(nbFreqChart_copy, true);
			((NumberAxis)nbFreqChart_copy.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			nbFreqChart_copy.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

			setFixNBFreqRange((TransientManager.nbFreqCenter/1.0e6)-(TransientManager.nbFreqSpan/1.0e6)/2.0, (TransientManager.nbFreqCenter/1.0e6)+(TransientManager.nbFreqSpan/1.0e6)/2.0);
	
			((NumberAxis)getNBFreqChart_copy().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
			// The format of Y
			final NumberAxis xAxis = (NumberAxis) nbFreqChart_copy.getXYPlot().getRangeAxis();
			NumberFormat formatter = new NumberFormat() {
				private static final long serialVersionUID = -7118131076545139447L;
	
				@Override
				public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}
	
				@Override
				public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}
	
				private String getString(double number) {
					// Zero shows the center frequency, other labels the signed offset from it
					if(number == 0.0) {
						DecimalFormat format = new DecimalFormat("0.###");
						int sigBits = getSignificantBitsFromAxisRange(new Range(TransientManager.nbFreqCenter, TransientManager.nbFreqCenter));
						return String.format("%s%s", format.format(TransientManager.nbFreqCenter * Math.pow(10, sigBits)),
								UnitConverter.getPrefix(-sigBits));
					} else {
						DecimalFormat format = new DecimalFormat("+0.###;-#");
						int sigBits = getSignificantBitsFromAxisRange(xAxis.getRange());
						return String.format("%s%s", format.format(number * Math.pow(10, sigBits)),
								UnitConverter.getPrefix(6 - sigBits));
					}
				}
	
				/**
				 * Determines how many significant bits need to be removed from the given axis range
				 * to make it in line with the metric system.
				 * @param range the axis range
				 * @return the negated power of ten, a multiple of three, of the larger bound
				 */
				private int getSignificantBitsFromAxisRange(Range range) {
					double lowerAbs = Math.abs(range.getLowerBound());
					double upperAbs = Math.abs(range.getUpperBound());
					return (int) - (Math.max((3 * Math.floor(Math.log10(lowerAbs) / 3.0)), (3 * Math.floor(Math.log10(upperAbs) / 3.0))));
				}
	
				@Override
				public Number parse(String source, ParsePosition parsePosition) {
					return null;
				}
			};
			((NumberAxis)nbFreqChart_copy.getXYPlot().getRangeAxis()).setNumberFormatOverride(formatter);
		}
		return nbFreqChart_copy;
	}

	private JFreeChart getNBPowerChart() {
		if (nbPowerChart == null) {
			// Power values print as plain numbers with up to three decimals; the axis title
			// carries the dB unit.
			nbPowerChart = ChartFactory.createXYLineChart(null, null, String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_POW), Lang.get(Lang.Str.UNIT_DB)), getNBPowerDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(nbPowerChart, true);
		((NumberAxis)nbPowerChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		nbPowerChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		// The axis starts fixed at -15 dB to +1 dB.
		setFixNBPowerRange(-15, 1);

		// Synch the time axes of all plots.
		getNBPowerChart().getXYPlot().getDomainAxis().addChangeListener(new AxisChangeListener() {
			@Override
			public void axisChanged(AxisChangeEvent event) {
				syncTimeAxisRanges(getNBPowerChart().getXYPlot().getDomainAxis().getRange());
			}
		});
		
		((NumberAxis)getNBPowerChart().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
		
		// The format of Y
		NumberFormat formatter = new NumberFormat() {
			private static final long serialVersionUID = -7118131076545139447L;

			@Override
			public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
				return toAppendTo.append(getString(number));
			}

			@Override
			public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
				return toAppendTo.append(getString(number));
			}

			private String getString(double number) {
				// Power display format
				DecimalFormat format = new DecimalFormat("0.###");
				return format.format(number).toString();
			}

			@Override
			public Number parse(String source, ParsePosition parsePosition) {
				return null;
			}
		};
		((NumberAxis)nbPowerChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(formatter);
		}
		return nbPowerChart;
		
	}

	private JFreeChart getNBPhaseChart() {
		if (nbPhaseChart == null) {
			// The phase chart keeps the default number format on its y axis; only the time axis
			// gets the shared format.
			nbPhaseChart = ChartFactory.createXYLineChart(null, null,
					String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_PHASE), Lang.get(Lang.Str.UNIT_DEGREE)), getNBPhaseDataset(), PlotOrientation.VERTICAL,
					false, false, false);
			ConfigManager.colorizeChart(nbPhaseChart, true);
		((NumberAxis)nbPhaseChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		nbPhaseChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		setFixNBPhaseRange(-180, 180);
		
		// Synch the time axes of all plots.
		getNBPhaseChart().getXYPlot().getDomainAxis().addChangeListener(new AxisChangeListener() {
			@Override
			public void axisChanged(AxisChangeEvent event) {
				syncTimeAxisRanges(getNBPhaseChart().getXYPlot().getDomainAxis().getRange());
			}
		});
		((NumberAxis)getNBPhaseChart().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
		}
		return nbPhaseChart;
	}

	private JFreeChart getConstellChart() {
		if (constellChart == null) {
			// The dataset is filled from existing power and phase data before the chart is built,
			// so the first display is not empty.
			updateConstellDataset();
			constellChart = ChartFactory.createXYLineChart(null,
					String.format("%s", Lang.get(Lang.Str.TRAN_CONSTALL_XLABEL)),
					String.format("%s", Lang.get(Lang.Str.TRAN_CONSTALL_YLABEL)),
					getConstellDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(constellChart, true);
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)
				constellChart.getXYPlot().getRenderer();
		// Points only: no connecting lines, filled circles 4 px across centred on each point.
		renderer.setSeriesLinesVisible(0, false);

		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-2.0, -2.0, 4.0, 4.0));

		
		((NumberAxis)constellChart.getXYPlot().getDomainAxis()).setRange(-1.1, 1.1);
		((NumberAxis)constellChart.getXYPlot().getRangeAxis()).setRange(-1.1, 1.1);
		setFixConstellRange(-1.1, 1.1);
		}
		return constellChart;
	}

	private void updateConstellDataset() {
		// Each point pairs power and phase of the same index: the amplitude is 10 to the power of
		// dB over 20 and the phase turns from degrees to radians. The loop follows the phase
		// series length and reads the power series at the same indices.
		if (TransientManager.enableNbPower) {
			XYSeries ds = getConstellDataset().getSeries(0);
			ds.clear();
			for (int i = 0; i < getNBPhaseDataset().getSeries(0).getItemCount(); i++) {
				// -6.02 dB gives an amplitude of about 0.5, so a phase of 90 degrees is plotted
				// near (0, 0.5).
				double a = Math.pow(10, nbPowerDataset.getSeries(0).getY(i).doubleValue() / 20);
				ds.add(a * Math.cos(nbPhaseDataset.getSeries(0).getY(i).doubleValue() * 2.0 * Math.PI / 360),
						a * Math.sin(nbPhaseDataset.getSeries(0).getY(i).doubleValue() * 2.0 * Math.PI / 360));
			}
			ds.fireSeriesChanged();
		}
	}

	public void setWBFreqTrace(double[][] data, PlotInfo plotInfo) {
		// Replaces the wide band trace; row 0 is time and row 1 frequency, and null just leaves
		// the series empty.
		XYSeries ds = getWBFreqDataset().getSeries(0);
		ds.clear();
		if (data != null) {
			for (int i = 0; i < data[0].length; i++) {
				// Points are added without notification and one change event is fired after the
				// loop, so the chart redraws once per trace.
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
		}
	}

	public XYSeriesCollection getWBFreqDataset() {
		if (wbFreqDataset == null) {
			wbFreqDataset = new XYSeriesCollection(new XYSeries("wideFvsT series"));
		}
		return wbFreqDataset;
	}

	public void setWBFreqDataset(XYSeries dataSet) {
		// Uses the field directly, so getWBFreqDataset must have run first.
		wbFreqDataset.removeAllSeries();
		wbFreqDataset.addSeries(dataSet);
	}

	public void setNBFreqTrace(double[][] allData, PlotInfo plotInfo) {
		// Gaps marked by NaN frequencies are bracketed by extra points at -100 placed just before
		// the sample where the gap starts or ends, so the line drops at each gap edge.
		XYSeries ds = getNBFreqDataset().getSeries(0);
		ds.clear();
		if (allData != null) {
			boolean drawing = false;
			// The step comes from the first two x values, so a non-null trace needs at least two
			// samples.
			double deltaX = allData[0][1] - allData[0][0];
			for (int i = 0; i < allData[0].length; i++) {
				double x = allData[0][i];
				double y = allData[1][i];
				if (Double.isNaN(y)) {
					if (drawing) {
						// With a step of 1e-6 s, a gap starting at 5e-6 s adds a point at 4.001e-6
						// s with y -100 before the NaN sample.
						ds.add(x - deltaX * 0.999, -100, false);
						drawing = false;
					}
				} else {
					if (!drawing) {
						ds.add(x - deltaX * 0.001, -100, false);
						drawing = true;
					}
				}
				ds.add(x, y, false);
			}
			ds.fireSeriesChanged();
		}

		// The burst copy gets the same trace with gap points at -1000 instead of -100.
		ds = getNBFreqDataset_copy().getSeries(0);
		ds.clear();
		if (allData != null) {
			boolean drawing = false;
			double deltaX = allData[0][1] - allData[0][0];
			for (int i = 0; i < allData[0].length; i++) {
				double x = allData[0][i];
				double y = allData[1][i];
				if (Double.isNaN(y)) {
					if (drawing) {
						ds.add(x - deltaX * 0.999, -1000, false);
						drawing = false;
					}
				} else {
					if (!drawing) {
						ds.add(x - deltaX * 0.001, -1000, false);
						drawing = true;
					}
				}
				ds.add(x, y, false);
			}
			ds.fireSeriesChanged();

			// In burst mode a copy of each trace is stored for averaging; the copy means later
			// edits to allData cannot change stored traces.
			if (TransientManager.burstMode) {
				List<double[]> pairs = new ArrayList<>();
				for (int i = 0; i < allData[0].length; i++) {
					double[] pair = { allData[0][i], allData[1][i] };
					pairs.add(pair);
				}
				int size = pairs.size();
				// burstNFFT first holds the full trace length; updateBurstPlot later sets it to
				// the length of the gated part.
				TransientManager.burstNFFT = size;
				double[][] burstData = new double[2][size];
				for (int i = 0; i < size; i++) {
					burstData[0][i] = pairs.get(i)[0];
					burstData[1][i] = pairs.get(i)[1];
				}
				TransientManager.burstList.add(burstData);
				updateBurstPlot();
			}
		}
	}

	public XYSeriesCollection getNBFreqDataset() {
		if (nbFreqDataset == null) {
			nbFreqDataset = new XYSeriesCollection(new XYSeries("narrowFvsT series"));
		}
		return nbFreqDataset;
	}

	private XYSeriesCollection getNBFreqDataset_copy() {
		if (nbFreqDataset_copy == null) {
			nbFreqDataset_copy = new XYSeriesCollection(new XYSeries("narrowFvsT series copy"));
		}
		return nbFreqDataset_copy;
	}

	private void updateBurstPlot() {
		// Averages the stored burst traces into one phase noise spectrum: each trace is cut to the
		// burst gate, moved to start at zero, scaled by 1e6, corrected for its duty cycle,
		// transformed with a Blackman-Harris window, resampled onto a logarithmic frequency grid
		// and converted to density. The result goes to ConfigManager and to the burst dataset.
		cleanupList();
		double[][] result = null;
		int count = 0;
		for (double[][] allData : TransientManager.burstList) {
			// Parts of fewer than 10 samples after gating are skipped.
			allData = Helper.cutOff(allData, TransientManager.burstGateMin, TransientManager.burstGateMax);
			if (allData == null || allData.length != 2 || allData[0].length < 10)
				continue;
			// Shifting the x values to start at zero makes traces with different absolute times
			// comparable.
			allData[0] = Helper.addOffset(allData[0], -allData[0][0]);
			allData[1] = Helper.multiply(allData[1], 1e6);

			// NaN gaps are zeroed; their count gives the off part of the duty cycle
			double dutyCycle = 1d - Helper.replaceNANwithZero(allData[1], 3) * 1d / allData[1].length;
			// The correction adds back power lost in the gaps: 250 NaN samples out of 1000 give a
			// duty cycle of 0.75 and add about 2.5 dB.
			double dutyCycleAdjustmentLog = -20 * Math.log10(dutyCycle);

			Log.d("   %d > DutyCycle: %.2f%% -> adjustment: %.1fdB", count + 1, dutyCycle * 100.,
					dutyCycleAdjustmentLog);

			if (allData != null && allData[0].length >= 5) {
				TransientManager.burstNFFT = allData[1].length;
				double[][] dataFFT = Helper.fft_real(allData, Measurement.WindowFunction.BLACKMAN_HARRIS);
				if (dataFFT == null)
					continue;
				// The sample rate of the stored trace is the base sampling rate divided by wbDiv.
				double fs = ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / TransientManager.wbDiv;
				// Resamples from the first FFT frequency to half the sample rate, starting a new
				// spur list and not removing spurs.
				dataFFT = thinoutFreq(dataFFT, dataFFT[0][0], fs / 2, count, true, false);
				double S2 = Helper.S2;
				Log.d("   %d > fs = %.1fHz, S2 = %.10f, N=%d / nFFT=%d", count + 1, fs, S2, allData[0].length,
						TransientManager.burstNFFT);
				// S2 from Helper scales the density; convertToPSD uses it with the sample rate.
				dataFFT = convertToPSD(dataFFT, fs, S2);
				// The first usable trace, or one whose spectrum length differs from the running
				// result, starts the average afresh from that trace.
				if (result == null || result[0].length != dataFFT[0].length) {
					result = new double[2][dataFFT[0].length];
					for (int i = 0; i < dataFFT[0].length; i++) {
						result[0][i] = dataFFT[0][i];
						// Dividing the frequency density by f squared turns frequency fluctuation
						// into phase fluctuation, which is what the dBc/Hz axis shows; the duty
						// cycle correction is added in dB.
						result[1][i] = 10 * Math.log10(dataFFT[1][i] / (dataFFT[0][i] * dataFFT[0][i]))
								+ dutyCycleAdjustmentLog;
					}
				} else {
					for (int i = 0; i < dataFFT[0].length; i++) {
						double sc = 10 * Math.log10(dataFFT[1][i] / (dataFFT[0][i] * dataFFT[0][i]))
								+ dutyCycleAdjustmentLog;
						// Non-finite values, for example at a frequency of 0, leave the previous
						// average untouched.
						if (Double.isFinite(sc))
							result[1][i] = (count * result[1][i] + sc) / (count + 1);
					}
				}
				count++;
			}
		}

		// Device and version data go into the PlotInfo that is handed on with the spectrum.
		APDevice device = ConnectionHandler.getCurrentDevice();
		String macAdress = device.getSerial();
		String firmware = device.getFirmwareVersion();
		String modelName = device.getFullName();
		String version = APVersionControl.getVersionString();

		APAxes axes = new APAxes(Lang.get(Lang.Str.TRAN_PLOT_BURST_XLABEL), Lang.get(Lang.Str.TRAN_PLOT_BURST_YLABEL),
				ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

		PlotInfo plotInfo = new PlotInfo(PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS_BURST, 0.0,
				TransientManager.nbFreqCenter, 0.0, 0.0, count, 1, axes, 0., 0., 0., 0., TimeManager.getMeasurementTimeS(), false,
				0.0, 0.0, 0.0, macAdress, firmware, modelName, version);
		// Runs even when no trace qualified, so ConfigManager also receives a null result.
		ConfigManager.setTrace(result, null, false, plotInfo, null);

		// A new series replaces the old one in the burst dataset only when there is a result, so a
		// failed update keeps the last spectrum on screen.
		if (result != null) {
			XYSeries ds = new XYSeries("pn burst plot");
			for (int i = 0; i < result[0].length; i++) {
				ds.add(result[0][i], result[1][i]);
			}
			ds.fireSeriesChanged();
			getNBBurstPNDataset().removeAllSeries();
			getNBBurstPNDataset().addSeries(ds);
		}
	}

	private void cleanupList() {

		if (TransientManager.burstList.isEmpty() || TransientManager.burstList.size() < 2)
			return;
		boolean identical = true;
		double firstLength = TransientManager.burstList.get(0)[0].length;
		double firstStart = TransientManager.burstList.get(0)[0][1];
		for (double[][] data : TransientManager.burstList) {
			if (firstLength != data[0].length || firstStart != data[0][1]) {
				identical = false;
				break;
			}
		}
		if (!identical) {
			// unexpected different trace -> clear list
			while (TransientManager.burstList.size() > 1)
				TransientManager.burstList.remove(0);
			return;
		}
		while (TransientManager.burstList.size() > 25)
			TransientManager.burstList.remove(0);
	}

	/**
	 * Resamples a spectrum onto 200 log-spaced points per decade between minFreq and maxFreq, with
	 * 5 % margin, by linear interpolation; with removeSpurs the points at detected spur indices
	 * take the spur replacement value. Empty or malformed input is returned unchanged.
	 */
	protected double[][] thinoutFreq(double[][] allData, double minFreq, double maxFreq, int id, boolean newSpurList,
			boolean removeSpurs) {
		if (allData == null || allData.length != 2 || allData[0] == null || allData[0].length == 0)
			return allData;

		// The new list is passed to SpurDetector, and the loops below read this same object.
		if (newSpurList) {
			spur2List = new ArrayList<>();
			SpurDetector.setSpurList(spur2List);
		}
		long t0 = System.currentTimeMillis();
		if (removeSpurs) {

			SpurDetector.detectSpurs(allData, ISample.eUnit.dBc_p_Hz, false, 1, id);
		}

		// add safety margin
		minFreq *= 0.95;
		// Widens the upper bound by 5 % to match the 5 % below the lower bound.
		maxFreq *= 1.05;

		// For 100 Hz to 50e6 Hz the margined bounds 95 and 52.5e6 give exponents 1 and 8, so 7
		// decades and a buffer of 1401 points.
		int minExp = (int) Math.floor(Math.log10(minFreq));
		int maxExp = (int) Math.floor(Math.log10(maxFreq) + 1);
		double nDec = maxExp - minExp;
		if (nDec < 0) {
			Log.d("%fHz-%fHz -> %d-%d -> nDec = %f", minFreq, maxFreq, minExp, maxExp, nDec);
			return allData;
		}
		// Matches POINTS_PER_DECADE.
		int nDecSteps = 200;
		int nSteps = (int) (nDec * nDecSteps + 1);
		double[] freqNew = new double[nSteps];
		int k = 0;
		// Each decade contributes 200 candidates from 10 to the power of i upwards; only those
		// inside the margined bounds are kept and k counts them.
		for (int i = minExp; i <= maxExp; i++) {
			double start = Math.pow(10, i);
			for (double j = 0; j < nDecSteps; j++) {
				double freq = start * Math.pow(10, j / nDecSteps);
				if (freq >= minFreq && freq <= maxFreq)
					freqNew[k++] = freq;
			}
		}

		double[] freq = new double[k];
		double[][] newData = new double[2][k];
		System.arraycopy(freqNew, 0, freq, 0, k);
		nSteps = k;

		int nReplacementPoints = 50;
		int idxSpurs = 1;
		List<Integer> replacementIndices = new ArrayList<>();
		for (int i = 0; i < nReplacementPoints; i++) {
			if (i < allData[0].length) {
				replacementIndices.add(i);
			}
		}

		Set<Integer> replacementIndexSet = new HashSet<>();
		for (Spur2 spur : spur2List)
			replacementIndexSet.add(spur.originalIndex);

		long t1 = System.currentTimeMillis();
		for (int i = 0; i < nSteps; i++) {
			double freqNew2 = freq[i];

			double valueNew = 0;
			// Moves forward to the first old x at or past the new frequency, starting at 1 so
			// index minus one is always valid; past the last old point the last two points are
			// extrapolated.
			while (idxSpurs < allData[0].length - 1 && allData[0][idxSpurs] < freqNew2) {
				idxSpurs++;
			}
			double oldx1 = allData[0][idxSpurs - 1];
			double oldx2 = allData[0][idxSpurs];
			double oldy1 = allData[1][idxSpurs - 1];
			double oldy2 = allData[1][idxSpurs];
			// Between (100, -80) and (200, -90), a new frequency of 150 gets -85.
			valueNew = oldy1 + (freqNew2 - oldx1) / (oldx2 - oldx1) * (oldy2 - oldy1);
			if (removeSpurs) {

				for (Spur2 spur : spur2List) {
					if (spur.originalIndex == idxSpurs) {
						valueNew = spur.getReplacement();
						break;
					}
				}
			}

			newData[0][i] = freqNew2;
			newData[1][i] = valueNew;
		}

		t1 = System.currentTimeMillis();
		if (removeSpurs)
			SpurDetector.cleanUpSpurList(allData);
		return newData;
	}

	private double[][] convertToPSD(double[][] data, double fs, double s2) {
		// Turns FFT magnitudes into a one-sided density by squaring each value and scaling by 2
		// over sample rate times S2; with a sample rate of 1e6, S2 of 2 and a magnitude of 1000,
		// the density is 1. Frequencies are copied unchanged; null or empty data is returned as
		// is.
		if (data == null || data[0].length < 1)
			return data;

		int size = data[0].length;

		double[][] result = new double[2][size];
		double v = 2. / (fs * s2);
		for (int i = 0; i < size; i++) {
			result[0][i] = data[0][i];
			result[1][i] = v * data[1][i] * data[1][i];
		}
		return result;
	}

	public XYSeriesCollection getNBBurstPNDataset() {
		// Created on first use with one empty series; updateBurstPlot replaces it.
		if (nbBurstPNDataset == null) {
			nbBurstPNDataset = new XYSeriesCollection(new XYSeries("nbBurst series"));
		}
		return nbBurstPNDataset;
	}

	public void setNBBurstPNDataset(XYSeries dataSet) {
		// Uses the field directly, so getNBBurstPNDataset must have run first.
		nbBurstPNDataset.removeAllSeries();
		nbBurstPNDataset.addSeries(dataSet);
	}

	public void setNBFreqDataset(XYSeries dataSet) {
		// Uses the field directly, so getNBFreqDataset must have run first.
		nbFreqDataset.removeAllSeries();
		nbFreqDataset.addSeries(dataSet);
	}

	public void setNBPowerTrace(double[][] allData, PlotInfo plotInfo) {
		// Same NaN gap handling as the narrow band frequency trace, with points at -100; traces of
		// fewer than two samples only clear the chart.
		XYSeries ds = getNBPowerDataset().getSeries(0);
		ds.clear();
		if (allData == null || allData[0].length <= 1)
			return;

		boolean drawing = false;
		double deltaX = allData[0][1] - allData[0][0];
		for (int i = 0; i < allData[0].length; i++) {
			double x = allData[0][i];
			double y = allData[1][i];
			if (Double.isNaN(y)) {
				if (drawing) {
					ds.add(x - deltaX * 0.999, -100, false);
					drawing = false;
				}
			} else {
				if (!drawing) {
					ds.add(x - deltaX * 0.001, -100, false);
					drawing = true;
				}
			}
			ds.add(x, y, false);
		}
		ds.fireSeriesChanged();
		// New power data marks the constellation for rebuilding the next time its tab is shown.
		updateConstellData = true;
	}

	public XYSeriesCollection getNBPowerDataset() {
		if (nbPowerDataset == null) {
			nbPowerDataset = new XYSeriesCollection(new XYSeries("nbPower series"));
		}
		return nbPowerDataset;
	}

	public void setNBPowerDataset(XYSeries dataSet) {
		nbPowerDataset.removeAllSeries();
		nbPowerDataset.addSeries(dataSet);
	}

	public void setNBPhaseTrace(double[][] data) {
		// Replaces the phase trace; non-null data also marks the constellation for rebuilding.
		XYSeries ds = getNBPhaseDataset().getSeries(0);
		ds.clear();
		if (data != null) {
			for (int i = 0; i < data[0].length; i++) {
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
			updateConstellData = true;
		}
	}

	public XYSeriesCollection getNBPhaseDataset() {
		if (nbPhaseDataset == null) {
			nbPhaseDataset = new XYSeriesCollection(new XYSeries("nbPhase series"));
		}
		return nbPhaseDataset;
	}

	public void setNBPhaseDataset(XYSeries dataSet) {
		nbPhaseDataset.removeAllSeries();
		nbPhaseDataset.addSeries(dataSet);
	}

	public void addWideBandTracePoints(double[][] data, double minX) {
		// Rolling update: drops points older than minX from the front and appends the new ones.
		// XYSeries keeps its points sorted by x by default, so the oldest points are at the front.
		XYSeries ds = getWBFreqDataset().getSeries(0);
		if (data != null) {
			while (!ds.isEmpty() && ds.getX(0).doubleValue() < minX)
				ds.remove(0);
			for (int i = 0; i < data[0].length; i++) {
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
		}

	}

	public void addNarrowBandTracePoints(double[][] data, double minX) {
		// Same rolling update for both narrow band frequency charts, with the same data and
		// cut-off.
		XYSeries ds = getNBFreqDataset().getSeries(0);
		if (data != null) {
			while (!ds.isEmpty() && ds.getX(0).doubleValue() < minX)
				ds.remove(0);
			for (int i = 0; i < data[0].length; i++) {
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
		}

		ds = getNBFreqDataset_copy().getSeries(0);
		if (data != null) {
			while (!ds.isEmpty() && ds.getX(0).doubleValue() < minX)
				ds.remove(0);
			for (int i = 0; i < data[0].length; i++) {
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
		}
	}

	public void enterPanel() {
		// Runs when the tab is entered: adapts the controls to the connected device, namely which
		// wide band range combo shows, whether the external trigger is offered, the resolution and
		// span lists, the narrow band axes, the channel plots, and whether the burst tab can be
		// used.
		ConfigManager.stableFrequency = true;
		refreshMeasurementButtonColor();
		if (ConnectionHandler.isConnected()) {
			// The board type is only read when connected; otherwise the previous value of is4A is
			// kept.
			is4A = ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A);
			if (is4A)
				refreshWidebandFrequencyRange4A();
		}
		getWideBandFrequencyRangeComboBox_4A().setVisible(is4A);
		getWideBandFrequencyRangeComboBox_3A().setVisible(!is4A);

		boolean externalTrigger = ConnectionHandler.getCurrentDevice().hasExternalTrigger();
		// The combo index of EXTERNAL is its enum ordinal because the combo lists all sources in
		// declaration order.
		getTriggerSourceComboBox().setEnabled(TriggerSource2.EXTERNAL.ordinal(), externalTrigger);

		refreshTimeResolutionComboBox();
		refreshNBFreqSpanComboBox();
		getNBFreqChartPanel().restoreAutoBounds();
		getNBFreqChartPanel_copy().restoreAutoBounds();
		refreshChannelSelection();
		// The burst sub-tab at index 1 is usable only with the burst option.
		getTransientPlotTabbedPane().setEnabledAt(1, ConnectionHandler.getCurrentDevice().hasOptionBURST());
	}

	private void refreshWidebandFrequencyRange4A() {
		// Rebuilds the range list for the connected device, adding upper ranges by device name:
		// one device name adds a single range up to 7 GHz, another adds three ranges up to 26 GHz,
		// and all others add four up to 40 GHz.
		WideBandRange2 oldSelection = (WideBandRange2) getWideBandFrequencyRangeComboBox_4A().getSelectedItem();
		double oldVal = TransientManager.nbFreqCenter;
		APDevice dev = ConnectionHandler.getCurrentDevice();
		List<WideBandRange2> valueList = new ArrayList<>();
		valueList.add(WideBandRange2.ALG4A_5M_100M);
		valueList.add(WideBandRange2.ALG4A_20M_400M);
		valueList.add(WideBandRange2.ALG4A_80M_1800M);
		valueList.add(WideBandRange2.ALG4A_320M_3G);

		if (dev.getDeviceName() == APDevice.DeviceName.APPH6040) {

			valueList.add(WideBandRange2.ALG4A_500M_7G);
		} else if (dev.getDeviceName() == APDevice.DeviceName.APPH20G) {
			valueList.add(WideBandRange2.ALG4A_500M_15G);
			valueList.add(WideBandRange2.ALG4A_14G_21G);
			valueList.add(WideBandRange2.ALG4A_17G_26G);
		} else {
			valueList.add(WideBandRange2.ALG4A_500M_15G);
			valueList.add(WideBandRange2.ALG4A_14G_21G);
			valueList.add(WideBandRange2.ALG4A_17G_29G);
			valueList.add(WideBandRange2.ALG4A_27G_40G);
		}

		// Clearing and refilling runs the range combo listener, which can clamp the narrow band
		// center into a different range.
		wideBandFrequencyRange4AComboBox.removeAllItems();
		for (WideBandRange2 range : valueList)
			wideBandFrequencyRange4AComboBox.addItem(range, true);

		wideBandFrequencyRange4AComboBox.setSelectedItem(oldSelection);
		// Restores the center saved before the rebuild, undoing any clamping from the listener,
		// and shows it again in MHz.
		TransientManager.nbFreqCenter = oldVal;
		getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter / 1e6));
	}

	public PrintingChartPanel getPrintingChartPanel() {
		// The wide band frequency chart panel serves as this tab's printing panel.
		return getWBFreqChartPanel();
	}


	/**
	 * Narrow band spans offered in the span combo: the display text, the span value in Hz that
	 * updateFrequencySpan copies to the manager, and a video bandwidth. SPAN_50M carries 45e6 as
	 * its value.
	 */
	public enum NarrowBandSpan{
		SPAN_80M(String.format("80 %s",Lang.get(UNIT_MHZ)),80e6,VideoBandwidth.NONE),
		SPAN_50M(String.format("50 %s",Lang.get(UNIT_MHZ)),45e6,VideoBandwidth.NONE),
		SPAN_1M25(String.format("1.25 %s",Lang.get(UNIT_MHZ)),1.25e6,VideoBandwidth.PERCENT_12P5),
		SPAN_0M2(String.format("200 %s",Lang.get(UNIT_KHZ)),200e3,VideoBandwidth.PERCENT_1P25);
		public double span = 0.0;
		public VideoBandwidth filter = VideoBandwidth.NONE;
		private String desc = "";
		/**
		 * Keyed by the display text.
		 */
		private static Map<String,NarrowBandSpan> RangeByString = new HashMap<String,NarrowBandSpan>();
		static{
			for(NarrowBandSpan it : NarrowBandSpan.values())
				RangeByString.put(it.toString(), it);
		}
		public static NarrowBandSpan getRangeByString(String str){return RangeByString.get(str);}
		@Override public String toString() {return desc;}
		private NarrowBandSpan(String description, double channel,VideoBandwidth filter){this.span = channel;this.desc = description;this.filter = filter;}
	}
	/**
	 * Wide band ranges: presc, lowMHz and highMHz are the range in MHz used for the axis, desc is
	 * the combo text, and setLow and setHigh are the centers in MHz that updateNarrBandFromWide
	 * moves an out of range narrow band center to.
	 */
	public static enum WideBandRange2{ //(int presc, double lowMHz, double highMHz, String desc,double setLow,double setHigh) 


		PRESC1_5M_2G5(1, 5, 2500, String.format("0.05 - 2.5 %s", Lang.get(UNIT_GHZ)),5, 2500),
		PRESC1_5M_2G5_AMP(1, 5, 2500, String.format("0.05 - 2.5 %s - Amp", Lang.get(UNIT_GHZ)),5, 2500),
		PRESC2_500M_6G(2, 100, 6000, String.format("0.5 - 6 %s", Lang.get(UNIT_GHZ)),100, 6000),
		PRESC4_1G_12G(4, 200, 12000, String.format("1 - 12 %s", Lang.get(UNIT_GHZ)), 200, 12000),

		PRESC8_2G_24G(8, 500, 24000, String.format("2 - 24 %s", Lang.get(UNIT_GHZ)), 500, 24000),
		ALG2B_1M_50M(1, 1, 50,String.format("1 - 50 %s", Lang.get(UNIT_MHZ)) ,1, 50),
		ALG2B_5M_200M(1, 5, 200,String.format("5 - 200 %s", Lang.get(UNIT_MHZ)) , 5, 200),
		ALG2B_50M_2G4(1, 50, 2400, String.format("0.05 - 2.4 %s", Lang.get(UNIT_GHZ)), 50, 2000), 
		ALG2B_2G2_7G5(2, 2200, 7500,String.format("2.2 - 7.5 %s", Lang.get(UNIT_GHZ)), 2030, 7400),
		ALG2B_7G5_26G5(4, 7500, 26500,String.format("7.5 - 26.5 %s", Lang.get(UNIT_GHZ)), 7600, 26500),
		ALG3A_5M_100M(1, 5, 100,String.format("5 - 100 %s", Lang.get(UNIT_MHZ)) , 5, 100),
		ALG3A_20M_400M(1, 20, 400,String.format("20 - 400 %s", Lang.get(UNIT_MHZ)), 20, 400),
		ALG3A_80M_1G6(1, 80, 1600,String.format("80 - 1600 %s", Lang.get(UNIT_MHZ)), 80, 1600),
		ALG3A_320M_3G(1, 320, 3000, String.format("320 - 3000 %s", Lang.get(UNIT_MHZ)), 2000, 3000),
		ALG3A_1G3_26G(16, 1300, 26000, String.format("1.3 - 26 %s", Lang.get(UNIT_GHZ)), 10000, 26000), 
		ALG3A_5G2_40G(16, 5200, 40000, String.format("5.2 - 40 %s", Lang.get(UNIT_GHZ)), 10000, 40000), 					
		ALG4A_5M_100M(1, 5, 100,String.format("5 - 100 %s", Lang.get(UNIT_MHZ)) , 5, 100),
		ALG4A_20M_400M(1, 20, 400,String.format("20 - 400 %s", Lang.get(UNIT_MHZ)), 20, 400),
		ALG4A_80M_1800M(1, 80, 1800,String.format("80 - 1800 %s", Lang.get(UNIT_MHZ)), 80, 1800),
		ALG4A_320M_3G(1, 320, 3000, String.format("320 - 3000 %s", Lang.get(UNIT_MHZ)), 2000, 3000),
		ALG4A_500M_7G(16, 500, 7000,String.format("0.5 - 7 %s", Lang.get(UNIT_GHZ)), 10000, 7000),
		ALG4A_500M_15G(16, 500, 15000,String.format("0.5 - 15 %s", Lang.get(UNIT_GHZ)), 10000, 15000),
		ALG4A_14G_21G(16, 14000, 21000,String.format("14 - 21 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_17G_26G(16, 17000, 26000,String.format("17 - 26 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_17G_29G(16, 17000, 29000,String.format("17 - 29 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_27G_40G(16, 27000, 40500,String.format("27 - 40 %s", Lang.get(UNIT_GHZ)), 2000, 40000);


		public double lowMHz, highMHz,setLow,setHigh;
		public int presc;
		public String desc;
		/**
		 * Keyed by desc.
		 */
		private static Map<String,WideBandRange2> RangeByString = new HashMap<String,WideBandRange2>();
		static{
			for(WideBandRange2 it : WideBandRange2.values())
				RangeByString.put(it.toString(), it);
		}
		public static WideBandRange2 getRangeByString(String str){return RangeByString.get(str);}
		@Override public String toString() {return desc;}
		private WideBandRange2(int presc, double lowMHz, double highMHz, String desc, double setLow, double setHigh){
			this.lowMHz = lowMHz; 
			this.highMHz = highMHz; 
			this.presc = presc; 
			this.desc = desc;
			this.setLow = setLow;
			this.setHigh = setHigh;
		}
	}
	/**
	 * Trigger sources in combo order; enterPanel and refreshTriggerVisibility rely on NO_TRIGGER
	 * being the first and on EXTERNAL's ordinal being its combo index.
	 */
	public static enum TriggerSource2{
		NO_TRIGGER(Lang.get(TRAN_TRIGG_FREE)),
		WIDEBAND_F(Lang.get(TRAN_TRIGG_WB)),
		NARROWBAND_F(Lang.get(TRAN_TRIGG_NB)),
		EXTERNAL(Lang.get(TRAN_TRIGG_EXTERNAL));

		private static Map<String,TriggerSource2> TriggerSourceByString = new HashMap<String,TriggerSource2>();
		static{
			for(TriggerSource2 it : TriggerSource2.values())
				TriggerSourceByString.put(it.toString(), it);
		}
		public static TriggerSource2 getTriggerSourceByString(String str){return TriggerSourceByString.get(str);}
		String label;
		@Override public String toString() {return label;}
		private TriggerSource2(String label){ this.label = label;}
		/**
		 * True only for the wide band and narrow band frequency sources.
		 */
		public boolean isInternal(){return (this == WIDEBAND_F || this == NARROWBAND_F); }
	}
	/**
	 * Repeat mode with the same values as TriggerRepeat.
	 */
	public static enum TriggerRepeat2 {SINGLE,CONTINUOUS}



	/**
	 * Four trigger types, including IN and OUT, each with a localized label and a short command.
	 */
	public static enum TriggerType{
		POSITIVE(Lang.get(TRAN_TRIGGTYPE_POS),"POS"),
		NEGATIVE(Lang.get(TRAN_TRIGGTYPE_NEG),"NEG"),
		IN(Lang.get(TRAN_TRIGGTYPE_ENTER),"IN"),
		OUT(Lang.get(TRAN_TRIGGTYPE_EXIT),"OUT");

		String label; String cmd;
		@Override public String toString() {return label;}
		public String getCommand(){return cmd;}
		private TriggerType(String label, String cmd){this.label = label; this.cmd = cmd;}
	}
	/**
	 * Trigger sources with a single internal entry.
	 */
	public static enum TriggerSource{
		NO_TRIGGER(Lang.get(TRAN_TRIGG_FREE)),
		INTERNAL(Lang.get(TRAN_TRIGG_INTERNAL)),
		EXTERNAL(Lang.get(TRAN_TRIGG_EXTERNAL));
		String label;
		@Override public String toString() {return label;}
		private TriggerSource(String label){ this.label = label;}
	}
	/**
	 * Burst mode saves through the burst plot panel. Otherwise the four time traces are exported
	 * together with the transient dataset list from TransientManager; the frequency exports pass
	 * 1E6 where phase and power pass 1, and the narrow band export passes the center frequency
	 * where the others pass 0.
	 */
	@Override public void userSavePlotToFile() {
		if (TransientManager.burstMode) getPlotPanel().userSavePlotToFile();
		else {
			List dl = ExportManager.convertList(this.getWBFreqDataset().getSeries(0), new double[] {0, 1, 0, 1E6}, "WB Frequency", "Time", "WB Frequency", eUnit.s, eUnit.Hz, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS);
			dl.addAll(ExportManager.convertList(getNBFreqDataset().getSeries(0), new double[] {0, 1, TransientManager.nbFreqCenter, 1E6}, "NB Frequency", "Time", "NB Frequency", eUnit.s, eUnit.Hz, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));
			dl.addAll(ExportManager.convertList(getNBPhaseDataset().getSeries(0), new double[] {0, 1, 0, 1}, "NB Phase", "Time", "NB Phase", eUnit.s, eUnit.degree, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));
			dl.addAll(ExportManager.convertList(getNBPowerDataset().getSeries(0), new double[] {0, 1, 0, 1}, "NB Power", "Time", "NB Power", eUnit.s, eUnit.dB, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));

			DatasetList dl2 = new DatasetList(dl); dl2.setTranDataset(TransientManager.getTransientDatasetList());
			ExportManager.userSaveDataset(getFvsTPlotPanel(), dl2,true,"",PlotMeasurementType.TRANSIENT_ANALYSIS);
		}
	}
	/**
	 * Image export shows a not supported message.
	 */
	@Override public void userSavePlotToImage() {JOptionPane.showMessageDialog(Gui.gui,Lang.get(DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE));}
	/**
	 * Reference measurements have no effect on this tab.
	 */
	@Override public void setRefMeasurement(RefMeas meas) {}
	/**
	 * The button's state is read from its text: the triggered and waiting texts both count as
	 * measuring.
	 */
	@Override protected boolean isStartButtonMeasuring() {
		if(Lang.get(SETUP_BUTTON_TRIGGERED).equals(getStartButton().getText())) return true;
		if(Lang.get(SETUP_BUTTON_WAITINGTRIG).equals(getStartButton().getText())) return true;
		return false;
	}
	@Override protected boolean isStartButtonReady() {
		// Ready means the button shows the measure text.
		if(Lang.get(SETUP_BUTTON_MEASURE).equals(getStartButton().getText())) return true;
		return false;
	}
	@Override protected void setStartButtonReady() {
		// toggleFlag from the base class blocks every update of the button; otherwise the button
		// goes to the enabled colour and the constellation tab becomes usable again.
		if(toggleFlag) return;
		startButtonReady = true;
		getTransientPlotTabbedPane().setEnabledAt(2, true);
		getStartButton().setBackground(Const.ENABLE_COLOR);
		getStartButton().setText(Lang.get(SETUP_BUTTON_MEASURE));
	}
	@Override protected void setStartButtonBusy() {
		if(toggleFlag) return;
		startButtonReady = false;
		// A triggered capture disables the constellation tab while data arrives; waiting for a
		// trigger shows the stop colour and keeps the tab as it was.
		if(TransientManager.triggered){
			getTransientPlotTabbedPane().setEnabledAt(2, false);
			getStartButton().setBackground(Const.ENABLE_TRIGGER_COLOR);
			getStartButton().setText(Lang.get(SETUP_BUTTON_TRIGGERED));
		}
		else{
			getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
			getStartButton().setText(Lang.get(SETUP_BUTTON_WAITINGTRIG));
		}
	}
	@Override public void refreshEnableState(){
		// Collects components into three sets and hands them with p.enableGui to enableAllRec. In
		// burst mode the resolution and video bandwidth combos go into the manual set instead of
		// cd, and with an external trigger the level panels, hysteresis, type combo and type
		// checkbox also go into manual.
		Set<Component> cd = new HashSet<Component>();
		Set<Component> manual = new HashSet<Component>();
		Set<Component> a = new HashSet<Component>();

		a.add(getStartButton());

		a.add(getGeneralConfigPanel());
		a.add(getWBConfigPanel());
		a.add(getNBConfigPanel());
		if(!TransientManager.burstMode) cd.add(this.getTimeResolutionComboBox());
		if(!TransientManager.burstMode) cd.add(this.getNarrBandVideoBWComboBox());
		if(TransientManager.burstMode) manual.add(this.getTimeResolutionComboBox());
		if(TransientManager.burstMode) manual.add(this.getNarrBandVideoBWComboBox());
		a.add(this.getWBTimeSpanLabel());
		a.add(this.getWBTimeResolutionLabel());
		a.add(this.getTriggerTypeCheckBox());
		a.add(this.getTriggerTypeComboBox());

		a.add(this.getTriggerTypeCheckBox());
		a.add(this.getTriggerTypeComboBox());
		a.add(this.getHysteresisPanel());
		a.add(this.getTriggerLevel1Panel());
		a.add(this.getTriggerLevel2Panel());
		a.add(this.getTrigConfigPanel());
		a.add(this.getWBFreqAutoRangeCheckBox());
		a.add(this.getNBFreqAutoRangeCheckBox());
		a.add(this.getNBFreqAutoRangeCheckBox_copy());
		a.add(this.getNBPowerAutoRangeCheckBox());
		a.add(this.getNBPhaseAutoRangeCheckBox());
		a.add(this.getNBPhaseUnwrapCheckBox());
		a.add(this.getWideBandFrequencyRangeComboBox_3A());
		a.add(this.getWideBandFrequencyRangeComboBox_4A());
		a.add(this.getInvalidNarrowCenterLabel());
		a.add(this.getChannelSelectionLabel()[0]);
		a.add(this.getChannelSelectionLabel()[1]);
		a.add(this.getChannelSelectionLabel()[2]);
		a.add(this.getChannelSelectionLabel()[3]);
		a.add(this.getNarrBandFreqCenterTextField());
		a.add(this.getNarrBandFreqSpanComboBox());
		a.add(this.getNarrBandPhaseOffsetTextField());
		a.add(this.getTriggerSourceComboBox());
		boolean externalTrigger = (TransientManager.triggerSource == TriggerSource2.EXTERNAL);
		if(externalTrigger) manual.add(getTriggerLevel1Panel());
		if(externalTrigger) manual.add(getTriggerLevel2Panel());
		if(externalTrigger) manual.add(getHysteresisPanel());
		if(externalTrigger) manual.add(getTriggerTypeComboBox());
		if(externalTrigger) manual.add(getTriggerTypeCheckBox());
		// The configuration column gets the cd set while the plot panel gets null for it.
		enableAllRec(this.getTransientConfigPanel(), p.enableGui, manual,cd, a);
		enableAllRec(this.getFvsTPlotPanel(), p.enableGui, manual, null, a);
		// Visibility is refreshed after the enable states are set.
		refreshVisibilityState();
	}
	public String userLoadPlotFromFile(){
		// The file is loaded through ImportManager, and both a cancelled dialog and a loaded file
		// return null.
		File file = FileManager.userOpenFile(FileExtension.XML,FileExtension.APPH,FileExtension.CSV);
		if(file == null) return null;
		ImportManager.loadUserPlot(file);
		return null;
	}

	public void refreshFromManager() {
		// Writes the manager values into the fields. Each setText runs the field listeners, which
		// parse the values back into the manager and move the markers.
		getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter/1E6));
		getTriggerSourceComboBox().setSelectedItem(TransientManager.triggerSource);
		getTriggerTypeComboBox().setSelectedItem(TransientManager.triggerType);
		getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
		getHysteresisTextField().setText(String.format("%.6f", TransientManager.triggerHysteresis/1E6));
		// The trigger offset is stored in seconds and shown in milliseconds.
		getTriggerOffsetTextField().setText(String.format("%f", TransientManager.triggerOffset * 1e3));
	}
	public boolean isInZoom(MarkerChartPanel chartPanel){
		// Treats the chart as zoomed when its rounded time bounds differ from the rounded default
		// window of minus the offset to the span minus the offset. Rounding is to whole units of
		// the axis, which is in seconds.
		boolean res=false;
		ValueAxis xAxis = chartPanel.getChart().getXYPlot().getDomainAxis();
		double maxAxis =  Math.round(xAxis.getUpperBound());
		double minAxis =  Math.round(xAxis.getLowerBound());
		double maxAxisCmp = Math.round(TransientManager.wbTimeSpan - TransientManager.triggerOffset);
		double minAxisCmp = Math.round(-TransientManager.triggerOffset);
		if(maxAxis != maxAxisCmp || minAxis != minAxisCmp) res = true;
		return res;
	}
	public boolean setZoomDomain(MarkerChartPanel chartPanel) {
		// Active only while the chart is zoomed and a marker is dragged; then the time window is
		// clamped or shifted, and true tells the setFix...Range methods to leave the axes alone.
		boolean isZoom = isInZoom(chartPanel);
		boolean isDraggingMarker = chartPanel.isDraggingMarker();
		if(isZoom && isDraggingMarker){
			ValueAxis xAxis = chartPanel.getChart().getXYPlot().getDomainAxis();
			double minA =  xAxis.getLowerBound();
			double maxA =  xAxis.getUpperBound();
			double range = maxA - minA;

			// A window reaching past its own width or starting after zero is snapped to 0 to
			// width: a window of 1 to 5 becomes 0 to 4. One ending before zero or starting before
			// minus the width is snapped to minus the width to 0; otherwise it moves by the chart
			// value the panel returns.
			if(maxA > range || minA > 0) xAxis.setRange(0, range);

			else if(maxA < 0 || minA < -range) xAxis.setRange(-range, 0);
			else{

				double[] vals =  chartPanel.getChartVal();
				xAxis.setRange(xAxis.getLowerBound() - vals[0], xAxis.getUpperBound() - vals[0]);

			}

			return true;
		}
		else return false;
	}
	private JCheckBox getAutoPhaseCorrButton(){
		// Builds a new, separate auto phase correction checkbox on each call; unlike
		// getAutoPhaseCorrectionCheckBox it reacts to item events, which setSelected also fires.
		JCheckBox cb = new JCheckBox(Lang.get(TRAN_NB_AUTOM_PHASECORR));
		cb.addItemListener(new ItemListener(){
			@Override public void itemStateChanged(ItemEvent event) { TransientManager.enableAutoPhaseCorr =  event.getStateChange() == ItemEvent.SELECTED; }
		});
		return cb;
	}
	public void setPhaseCorrection(double res) {
		// Shows the value with three decimals; the field's document listener then recomputes the
		// phase reference from it.
		getNarrBandPhaseOffsetTextField().setText(String.format("%.3f", res));

	}
}
