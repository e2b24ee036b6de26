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
import dorrito.cm.device.APDevice.MeasurementType;
import dorrito.cm.manager.ConnectionManager.Board;
import java.awt.Color;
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

public class TransientAnalyzerTab extends Tab {
	
	private static final long serialVersionUID = -6838632710908341474L;

	private static final Font TINY_FONT = new Font("null", 0, 12);

	private final static Map<String, Integer> 	timeResolutionTToDivMap  		= new HashMap<String, Integer>();
	private final static List<String> 			timeResolutionTToDivlist 		= new ArrayList<String>();
	private final static int 					timeSamplingAdjustment			= 8;
	/**
	 * Axis tick formatter for time axes: picks hours down to femtoseconds from the value's
	 * magnitude.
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
		
		private String getString(double num) {
			
			// Thresholds use the magnitude so negative times get the same unit as positive ones
			// and keep their sign in the output.
			double f = Math.abs(num);
			String str = "0s";
			
			// Exact zero is shown as "0s" without going through the language table.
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

		// Parsing is not supported; this format is only for rendering axis labels.
		@Override
		public Number parse(String paramString, ParsePosition paramParsePosition) {
			return null;
		}
	};

	private static final int 	POINTS_PER_DECADE 		= 200;
	
	/**
	 * These flags are static, so they are shared by every instance of this tab.
	 */
	private static boolean 		blockMarkerUpdate 		= false;
	private static boolean 		locked 					= false;
	private static boolean 		running 				= false;
	private static boolean 		blockTimeResolutionUpdates = false;
	private static boolean 		blockTimeAxisSync 		= false;


	private final  JLabel[]  channelSelLabel =
		{new JLabel(Lang.get(Str.TRAN_ENABLE_WBF)),
		new JLabel (Lang.get(Str.TRAN_ENABLE_NBF)),
		new JLabel (Lang.get(Str.TRAN_ENABLE_NBPOW)),
		new JLabel(Lang.get(Str.TRAN_ENABLE_NBPHAS))};	
			
	/**
	 * Pairs of channels that can be shown together; each entry's text joins two localized channel
	 * names with " + ".
	 */
	private final  ChanSel[] channelSel =  
		{ChanSel.WB_FREQ_NB_FREQ, 
		ChanSel.WB_FREQ_NB_POW,
		ChanSel.NB_FREQ_NB_POW};
		

	private boolean updateConstellData = false;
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
	
	private Marker3 triggerSingle;
	private Marker3 triggerWindow;

	private Marker3 markerBurstMode1;
	private Marker3 markerBurstMode2;
	
	private Marker3 marker1Wide;
	private Marker3 marker2Wide;
	private Marker3 marker1Narrow;
	private Marker3 marker2Narrow;
	private Marker3 triggerExternal;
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
	
	private XYSeriesCollection nbBurstPNDataset;
	
	private MarkerChartPanel nbFreqChartPanel_copy;
	private JPanel nbFreqPlotPanel_copy; 
	private JCheckBox nbFreqAutoRangeCheckBox_copy; 

	private XYSeriesCollection nbFreqDataset_copy;
	private JFreeChart nbFreqChart_copy;
	
	private ArrayList<Spur2> spur2List;

	private JCheckBox nbAutoPhaseCorrectionCheckBox;
	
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
	
	public enum TriggerType2{
		
		POSITIVE (Lang.get(Str.TRAN_TRIGGTYPE_POS), "POS"),
		NEGATIVE (Lang.get(Str.TRAN_TRIGGTYPE_NEG), "NEG");
					
		private static Map<String, TriggerType2> TriggerTypeByString;
		
		static{
			TriggerTypeByString = new HashMap<String, TriggerType2>();
			for(TriggerType2 p : values()){
				// Keyed by the localized label, so lookups must use the text returned by toString,
				// not the command string.
				TriggerTypeByString.put(p.toString(),p);
			}
		}
		
		public static TriggerType2 getTriggerTypeByString(String key){
			return TriggerTypeByString.get(key);
		}

		String label;
		String cmd;
		
		private TriggerType2(String str, String cmd){
			this.label = str;
			this.cmd   = cmd;
		}

		/**
		 * Short token sent to the device; toString gives the localized label instead.
		 */
		public String getCommand() {
			return cmd;
		}
		
		public String toString(){
			return label;
		}
	}
	
	/**
	 * Markers are created before the GUI is adapted and the plots aligned, and the tab registers
	 * itself with TransientManager only once it is fully built.
	 */
	public TransientAnalyzerTab(Gui gui, File profile) {
		
		super(gui, profile, MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT);
		createMarkers();
		adaptGUI();
		alignPlots();
		
		TransientManager.setTransientTab(this);
		
	}

	@Override 
	public final void refreshConfig(Config prof, GuiUpdate update){
		
		TranConfig ta = prof.ta;
		
		if(update == GuiUpdate.ALL){
			ta.timeSpan 					= TimeSpan.				 fromIndex(getTimeSpanComboBox().getSelectedIndex());
			ta.timeResolution 				= TimeResolution.		 fromIndex(getTimeResolutionComboBox().getSelectedIndex());
			ta.videoBandwidth 				= TransientManager.videoBw;
			ta.channelSelection				= (ChanSel) getChannelSelectionComboBox().getSelectedItem();
			ta.wideBandFrequencyRange 		= TransientManager.wbRange;
			// parseDouble throws NumberFormatException if the text field holds anything that is
			// not a number, which aborts the copy before the config is saved.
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
	
	@Override
	public final void refreshGui(Config prof, GuiUpdate update){
		
		TranConfig ta = prof.ta;
		
		if(update == GuiUpdate.ALL){
			getTimeSpanComboBox()					.setSelectedIndex(ta.timeSpan.getIndex());
			getTimeResolutionComboBox()				.setSelectedIndex(ta.timeResolution.getIndex());
			
			APComboBox<String> videoBwCombo			= getNarrBandVideoBWComboBox(); 
			// Combo entries are matched by description text rather than index, so a saved value
			// with no matching entry leaves the current selection unchanged.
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
			
			// Only the 4A range box is restored from the config; the 3A box is not touched here.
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
			
			APComboBox<TriggerSource2> trigSrcCombo = getTriggerSourceComboBox();
			for(int i = 0 ; i < trigSrcCombo.getItemCount(); i ++)
				if(trigSrcCombo.getItemAt(i).equals(ta.triggerSource)){
					trigSrcCombo.setSelectedIndex(i);
					break;
				}
			
			APComboBox<String> trigRepCombo = getRepeatingMeasurementComboBox();
			for(int i = 0 ; i < trigRepCombo.getItemCount(); i ++)
				if(trigRepCombo.getItemAt(i).equals(ta.triggerRepeat.toString())){
					trigRepCombo.setSelectedIndex(i);
					break;
				}
			
			APComboBox<TriggerType2> trigTypeCombo = getTriggerTypeComboBox();
			for(int i = 0 ; i < trigTypeCombo.getItemCount(); i ++)
				if(trigTypeCombo.getItemAt(i).equals(ta.triggerType)){
					trigTypeCombo.setSelectedIndex(i);
					break;
				}
			
			getTriggerLevel1TextField()					.setText(String.valueOf(ta.triggerLevel));
			getHysteresisTextField()						.setText(String.valueOf(ta.triggerHysteresis));
			getWBFreqAutoRangeCheckBox()							.setSelected(ta.wbFrequencyAutoRangeEnabled);
			getNBFreqAutoRangeCheckBox()							.setSelected(ta.nbFrequencyAutoRangeEnabled);
			getNBPowerAutoRangeCheckBox()							.setSelected(ta.nbPowerAutoRangeEnabled);
			getNBPhaseAutoRangeCheckBox()							.setSelected(ta.nbPhaseAutoRangeEnabled);
			getNBPhaseUnwrapCheckBox()							.setSelected(ta.nbPhaseUnwrappingEnabled);
					
		
		}
		
	}

	private static JLabel getTinyLabel(String no){
		
		JLabel ret = new JLabel(no);
		ret.setFont(TINY_FONT);
		return ret;
		
	}
		
	/**
	 * Returns {x values, y values} with x divided by multiplier, e.g. multiplier 1E-3 turns 0.002
	 * into 2. A null series gives null, an empty one two zero-length rows.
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

		@Override
		public void run(){
			
			// The static running flag makes a second call a no-op while a check is in progress.
			// The test and set are two separate steps, so two threads entering together can both
			// pass.
			if(running == true){
				return;
			}
			
			running = true;

			getStartButton().setEnabled(false);
			getStartButton().setForeground(Color.gray);
			getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_CHECK));
			getExtRefToggleButton().setBackground(Const.ENABLE_WAIT_COLOR);

			locked = false;
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_REF_STAT.addParameter("EXT"));
			
			// The FPGA gets up to 5 polls 300 ms apart, about 1.5 s, to report lock before the IS
			// board is tried at all.
			for(int retry = 0; retry< 5; retry++){
				
				if(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FPGA_REF_LOCKED).asBoolean(false)){
					locked = true;
					break;
				}
				
				ThreadManager.sleepMs(300);
				
			}
			
			if(locked){
				
				ConnectionHandler.sendCommand(Board.B, SCPI.CMD_IS_REF_STAT.addParameter("EXT"));
				
				// The flag is cleared so that it ends true only if the IS board also locks; a
				// locked FPGA alone counts as failure.
				locked = false;
				
				// The IS board gets up to 20 polls 300 ms apart, about 6 s; if it never locks,
				// both FPGA and IS boards are put back on the internal reference below.
				for(int retry = 0; retry< 20; retry++){
					

					if(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_IS_REF_LOCKED).asBoolean(false)){
						locked = true;
						break;
					}
					
					ThreadManager.sleepMs(300);

				}
				
			}
			
			if(locked){
				
				getExtRefToggleButton().setSelected(true);
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_LOCKED));
				getExtRefToggleButton().setBackground(Const.ENABLE_COLOR);
				ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(true);

			} else {
				
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_NOTLOCKED));
				getExtRefToggleButton().setBackground(Const.ENABLE_STOP_COLOR);
				// Leaves the not-locked text visible for 1.5 s before the button drops back to
				// off, so this runnable blocks its thread for at least that long on failure.
				ThreadManager.sleepMs(1500);
				
				getExtRefToggleButton().setText(Lang.get(Str.TRAN_REFDET_OFF));
				getExtRefToggleButton().setSelected(false);
				getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_REF_STAT.addParameter("INT"));
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_IS_REF_STAT.addParameter("INT"));
				ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(false);

			}
			
			// The start button is re-enabled on both outcomes; it stays disabled only while the
			// reference check runs.
			getStartButton().setForeground(Color.darkGray);
			getStartButton().setEnabled(true);
			
			running = false;
			
		}
		
	};
	
}
