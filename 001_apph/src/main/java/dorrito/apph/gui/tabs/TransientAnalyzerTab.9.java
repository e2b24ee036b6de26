package dorrito.apph.gui.tabs;

import static dorrito.apph.config.language.Lang.Str.*;

import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManager.FileExtension;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.plot.Dataset.DatasetList;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import org.jfree.chart.axis.ValueAxis;

@SuppressWarnings("serial")
public class TransientAnalyzerTab extends Tab{

	/**
	 * Each span maps to the video bandwidth filter that goes with it. Lookups by text use the
	 * localized label, so they only match in the language that was active when the class loaded.
	 */
	public enum NarrowBandSpan{
		SPAN_80M(String.format("80 %s",Lang.get(UNIT_MHZ)),80e6,VideoBandwidth.NONE),
		SPAN_50M(String.format("50 %s",Lang.get(UNIT_MHZ)),45e6,VideoBandwidth.NONE),
		SPAN_1M25(String.format("1.25 %s",Lang.get(UNIT_MHZ)),1.25e6,VideoBandwidth.PERCENT_12P5),
		SPAN_0M2(String.format("200 %s",Lang.get(UNIT_KHZ)),200e3,VideoBandwidth.PERCENT_1P25);
		public double span = 0.0;
		public VideoBandwidth filter = VideoBandwidth.NONE;
		private String desc = "";
		private static Map<String,NarrowBandSpan> RangeByString = new HashMap<String,NarrowBandSpan>();
		static{
			for(NarrowBandSpan it : NarrowBandSpan.values())
				RangeByString.put(it.toString(), it);
		}
		/**
		 * This returns null for any text that is not an exact current label.
		 */
		public static NarrowBandSpan getRangeByString(String str){return RangeByString.get(str);}
		@Override public String toString() {return desc;}
		/**
		 * The channel argument is stored as the span in Hz.
		 */
		private NarrowBandSpan(String description, double channel,VideoBandwidth filter){this.span = channel;this.desc = description;this.filter = filter;}
	}
	/**
	 * The low and high values are in MHz. setLow and setHigh are stored separately from the
	 * advertised lowMHz and highMHz and can differ from them.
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
		ALG4A_500M_7G(16, 500, 7000,String.format("0.5 - 15 %s", Lang.get(UNIT_GHZ)), 10000, 7000),
		ALG4A_500M_15G(16, 500, 15000,String.format("0.5 - 15 %s", Lang.get(UNIT_GHZ)), 10000, 15000),
		ALG4A_14G_21G(16, 14000, 21000,String.format("14 - 21 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_17G_26G(16, 17000, 26000,String.format("17 - 26 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_17G_29G(16, 17000, 29000,String.format("17 - 29 %s", Lang.get(UNIT_GHZ)), 2000, 40000),
		ALG4A_27G_40G(16, 27000, 40500,String.format("27 - 40 %s", Lang.get(UNIT_GHZ)), 2000, 40000);


		public double lowMHz, highMHz,setLow,setHigh;
		public int presc;
		public String desc;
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

	public static enum TriggerType2{
		POSITIVE(Lang.get(TRAN_TRIGGTYPE_POS),"POS"),
		NEGATIVE(Lang.get(TRAN_TRIGGTYPE_NEG),"NEG");

		private static Map<String,TriggerType2> TriggerTypeByString = new HashMap<String,TriggerType2>();
		static{
			for(TriggerType2 it : TriggerType2.values())
				TriggerTypeByString.put(it.toString(), it);
		}
		public static TriggerType2 getTriggerTypeByString(String str){return TriggerTypeByString.get(str);}
		String label; String cmd;
		@Override public String toString() {return label;}
		public String getCommand(){return cmd;}
		private TriggerType2(String label, String cmd){this.label = label; this.cmd = cmd;}
	}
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
		 * Only the wideband and narrowband frequency sources count as internal. NO_TRIGGER and
		 * EXTERNAL do not.
		 */
		public boolean isInternal(){return (this == WIDEBAND_F || this == NARROWBAND_F); }
	}
	public static enum TriggerRepeat2 {SINGLE,CONTINUOUS}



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
	public static enum TriggerSource{
		NO_TRIGGER(Lang.get(TRAN_TRIGG_FREE)),
		INTERNAL(Lang.get(TRAN_TRIGG_INTERNAL)),
		EXTERNAL(Lang.get(TRAN_TRIGG_EXTERNAL));
		String label;
		@Override public String toString() {return label;}
		private TriggerSource(String label){ this.label = label;}
	}
	public static enum TriggerRepeat {SINGLE,CONTINUOUS}
	public static enum ChanSel{
		WB_FREQ_NB_FREQ(Lang.get(TRAN_CHAN_SEL_WBF) +" + " + Lang.get(TRAN_CHAN_SEL_NBF)),
		WB_FREQ_NB_POW(Lang.get(TRAN_CHAN_SEL_WBF) +" + " + Lang.get(TRAN_CHAN_SEL_NBPW)),
		NB_FREQ_NB_POW(Lang.get(TRAN_CHAN_SEL_NBF) +" + " + Lang.get(TRAN_CHAN_SEL_NBPW));
		String text;
		private ChanSel(String text){this.text = text;}
		@Override public String toString(){return text;}
	}
	/**
	 * In burst mode the plot panel saves itself. Otherwise the four first series are exported
	 * together with the transient dataset list. Only the NB frequency export passes nbFreqCenter
	 * in its parameter array; the others pass 0 there.
	 */
	@Override public void userSavePlotToFile() {
		if (TransientManager.burstMode) getPlotPanel().userSavePlotToFile();
		else {
			// Only series 0 of each dataset is exported. Any further series are dropped.
			List dl = ExportManager.convertList(this.getWBFreqDataset().getSeries(0), new double[] {0, 1, 0, 1E6}, "WB Frequency", "Time", "WB Frequency", eUnit.s, eUnit.Hz, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS);
			dl.addAll(ExportManager.convertList(getNBFreqDataset().getSeries(0), new double[] {0, 1, TransientManager.nbFreqCenter, 1E6}, "NB Frequency", "Time", "NB Frequency", eUnit.s, eUnit.Hz, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));
			dl.addAll(ExportManager.convertList(getNBPhaseDataset().getSeries(0), new double[] {0, 1, 0, 1}, "NB Phase", "Time", "NB Phase", eUnit.s, eUnit.degree, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));
			dl.addAll(ExportManager.convertList(getNBPowerDataset().getSeries(0), new double[] {0, 1, 0, 1}, "NB Power", "Time", "NB Power", eUnit.s, eUnit.dB, eScale.LIN, eScale.LIN, PlotMeasurementType.TRANSIENT_ANALYSIS));

			// The transient dataset list has to be attached before saving so it is written along
			// with the converted traces.
			DatasetList dl2 = new DatasetList(dl); dl2.setTranDataset(TransientManager.getTransientDatasetList());
			ExportManager.userSaveDataset(getFvsTPlotPanel(), dl2,true,"",PlotMeasurementType.TRANSIENT_ANALYSIS);
		}
	}
	@Override public void userSavePlotToImage() {JOptionPane.showMessageDialog(Gui.gui,Lang.get(DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE));}
	@Override public void setRefMeasurement(RefMeas meas) {}
	/**
	 * The measuring state is read back from the localized button text. It must stay in step with
	 * the texts set in setStartButtonReady and setStartButtonBusy.
	 */
	@Override protected boolean isStartButtonMeasuring() {
		if(Lang.get(SETUP_BUTTON_TRIGGERED).equals(getStartButton().getText())) return true;
		if(Lang.get(SETUP_BUTTON_WAITINGTRIG).equals(getStartButton().getText())) return true;
		return false;
	}
	@Override protected boolean isStartButtonReady() {
		if(Lang.get(SETUP_BUTTON_MEASURE).equals(getStartButton().getText())) return true;
		return false;
	}
	@Override protected void setStartButtonReady() {
		// While toggleFlag is set, button updates are ignored entirely, including the
		// startButtonReady flag.
		if(toggleFlag) return;
		startButtonReady = true;
		// Plot tab index 2 is disabled only while a triggered acquisition runs, and it is
		// re-enabled here.
		getTransientPlotTabbedPane().setEnabledAt(2, true);
		getStartButton().setBackground(Const.ENABLE_COLOR);
		getStartButton().setText(Lang.get(SETUP_BUTTON_MEASURE));
	}
	@Override protected void setStartButtonBusy() {
		if(toggleFlag) return;
		startButtonReady = false;
		// The button shows "triggered" only after TransientManager.triggered is set. Before that
		// it shows "waiting for trigger" and leaves the tab state unchanged.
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
	/**
	 * Components go into three sets for enableAllRec: a, manual and cd. Burst mode moves the time
	 * resolution and video bandwidth combos from cd into manual.
	 */
	@Override public void refreshEnableState(){
		Set<JComponent> cd = new HashSet<JComponent>();
		Set<JComponent> manual = new HashSet<JComponent>();
		Set<JComponent> a = new HashSet<JComponent>();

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
		// With an external trigger, the level, hysteresis and trigger type controls are also put
		// into the manual set.
		boolean externalTrigger = (TransientManager.triggerSource == TriggerSource2.EXTERNAL);
		if(externalTrigger) manual.add(getTriggerLevel1Panel());
		if(externalTrigger) manual.add(getTriggerLevel2Panel());
		if(externalTrigger) manual.add(getHysteresisPanel());
		if(externalTrigger) manual.add(getTriggerTypeComboBox());
		if(externalTrigger) manual.add(getTriggerTypeCheckBox());
		// The plot panel gets null in place of the cd set, so the burst-mode split only affects
		// the config panel.
		enableAllRec(this.getTransientConfigPanel(), p.enableGui, manual,cd, a);
		enableAllRec(this.getFvsTPlotPanel(), p.enableGui, manual, null, a);
		// Visibility is refreshed after enabling so that hidden controls match the new enable
		// state.
		refreshVisibilityState();
	}
	/**
	 * This always returns null, whether the user cancels or a file is loaded. The import itself
	 * happens inside ImportManager.
	 */
	public String userLoadPlotFromFile(){
		File file = FileManager.userOpenFile(FileExtension.XML,FileExtension.APPH,FileExtension.CSV);
		if(file == null) return null;
		ImportManager.loadUserPlot(file);
		return null;
	}

	public void refreshFromManager() {
		// Values are stored in Hz and shown in MHz. For example, 2.4e9 Hz is shown as
		// "2400.000000".
		getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter/1E6));
		getTriggerSourceComboBox().setSelectedItem(TransientManager.triggerSource);
		getTriggerTypeComboBox().setSelectedItem(TransientManager.triggerType);
		getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1/1E6));
		getHysteresisTextField().setText(String.format("%.6f", TransientManager.triggerHysteresis/1E6));
		// The trigger offset is shown unscaled, in the same units as wbTimeSpan.
		getTriggerOffsetTextField().setText(String.format("%f", TransientManager.triggerOffset));
	}
	/**
	 * The full view runs from -triggerOffset to wbTimeSpan - triggerOffset. For example, a span of
	 * 100 with an offset of 20 gives -20..80. Any rounded bound that differs from this counts as
	 * zoomed.
	 */
	public boolean isInZoom(MarkerChartPanel chartPanel){
		boolean res=false;
		ValueAxis xAxis = chartPanel.getChart().getXYPlot().getDomainAxis();
		// Rounding to whole units keeps small floating-point drift in the axis bounds from
		// counting as a zoom.
		double maxAxis =  Math.round(xAxis.getUpperBound());
		double minAxis =  Math.round(xAxis.getLowerBound());
		double maxAxisCmp = Math.round(TransientManager.wbTimeSpan - TransientManager.triggerOffset);
		double minAxisCmp = Math.round(-TransientManager.triggerOffset);
		if(maxAxis != maxAxisCmp || minAxis != minAxisCmp) res = true;
		return res;
	}
	/**
	 * This only acts while zoomed and dragging a marker, and it returns true only then. The width
	 * of the visible window is always kept.
	 */
	public boolean setZoomDomain(MarkerChartPanel chartPanel) {
		boolean isZoom = isInZoom(chartPanel);
		boolean isDraggingMarker = chartPanel.isDraggingMarker();
		if(isZoom && isDraggingMarker){
			ValueAxis xAxis = chartPanel.getChart().getXYPlot().getDomainAxis();
			double minA =  xAxis.getLowerBound();
			double maxA =  xAxis.getUpperBound();
			double range = maxA - minA;

			// If the window has drifted past the positive side, it is snapped to [0, range].
			if(maxA > range || minA > 0) xAxis.setRange(0, range);

			else if(maxA < 0 || minA < -range) xAxis.setRange(-range, 0);
			else{

				// Otherwise the window is shifted left by the chart value at index 0, keeping its
				// width. For example, bounds -5..15 with vals[0] = 3 become -8..12.
				double[] vals =  chartPanel.getChartVal();
				xAxis.setRange(xAxis.getLowerBound() - vals[0], xAxis.getUpperBound() - vals[0]);

			}

			return true;
		}
		else return false;
	}
	/**
	 * Each call creates a new checkbox with its own listener. All of them write the shared
	 * TransientManager.enableAutoPhaseCorr flag.
	 */
	private JCheckBox getAutoPhaseCorrButton(){
		JCheckBox cb = new JCheckBox(Lang.get(TRAN_NB_AUTOM_PHASECORR));
		cb.addItemListener(new ItemListener(){
			@Override public void itemStateChanged(ItemEvent event) { TransientManager.enableAutoPhaseCorr =  event.getStateChange() == ItemEvent.SELECTED; }
		});
		return cb;
	}
	public void setPhaseCorrection(double res) {
		// The correction is shown with three decimals. The text field is the only thing updated
		// here.
		getNarrBandPhaseOffsetTextField().setText(String.format("%.3f", res));

	}
}
