package dorrito.apph.gui.tabs;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TransientAnalyzerTab extends Tab {

	private boolean updateConstellData = false;
	private boolean is4A = true;

	private APComboBox<WideBandRange2> wideBandFrequencyRange4AComboBox;

	private void updateConstellDataset() {
		if (TransientManager.enableNbPower) {
			XYSeries ds = getConstellDataset().getSeries(0);
			ds.clear();
			for (int i = 0; i < getNBPhaseDataset().getSeries(0).getItemCount(); i++) {
				// Power in dB is turned into an amplitude with 10^(dB/20), and phase in degrees
				// into radians; the pair is plotted as I/Q. This requires the power and phase
				// series to be the same length.
				double a = Math.pow(10, nbPowerDataset.getSeries(0).getY(i).doubleValue() / 20);
				ds.add(a * Math.cos(nbPhaseDataset.getSeries(0).getY(i).doubleValue() * 2.0 * Math.PI / 360),
						a * Math.sin(nbPhaseDataset.getSeries(0).getY(i).doubleValue() * 2.0 * Math.PI / 360));
			}
			ds.fireSeriesChanged();
		}
	}

	private XYSeriesCollection wbFreqDataset;

	public void setWBFreqTrace(double[][] data, PlotInfo plotInfo) {
		XYSeries ds = getWBFreqDataset().getSeries(0);
		ds.clear();
		if (data != null) {
			for (int i = 0; i < data[0].length; i++) {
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
		wbFreqDataset.removeAllSeries();
		wbFreqDataset.addSeries(dataSet);
	}

	public void setNBFreqTrace(double[][] allData, PlotInfo plotInfo) {
		XYSeries ds = getNBFreqDataset().getSeries(0);
		ds.clear();
		if (allData != null) {
			boolean drawing = false;
			// Assumes a uniform x step taken from the first two samples; this needs at least two
			// points. The extra points 0.999 and 0.001 of a step away drop the line to -100 at
			// each NaN gap, so gaps show as vertical edges rather than a line bridging them.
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
		}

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
						// The copy uses -1000 rather than -100 as its gap floor.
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

			if (TransientManager.burstMode) {
				List<double[]> pairs = new ArrayList<>();
				for (int i = 0; i < allData[0].length; i++) {
					double[] pair = { allData[0][i], allData[1][i] };
					pairs.add(pair);
				}
				int size = pairs.size();
				// In burst mode, every full trace is appended to burstList and the burst plot is
				// rebuilt from the whole list.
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

	private XYSeriesCollection nbFreqDataset;

	public XYSeriesCollection getNBFreqDataset() {
		if (nbFreqDataset == null) {
			nbFreqDataset = new XYSeriesCollection(new XYSeries("narrowFvsT series"));
		}
		return nbFreqDataset;
	}

	private XYSeriesCollection nbFreqDataset_copy;

	private XYSeriesCollection getNBFreqDataset_copy() {
		if (nbFreqDataset_copy == null) {
			nbFreqDataset_copy = new XYSeriesCollection(new XYSeries("narrowFvsT series copy"));
		}
		return nbFreqDataset_copy;
	}

	private void updateBurstPlot() {
		cleanupList();
		double[][] result = null;
		int count = 0;
		for (double[][] allData : TransientManager.burstList) {
			allData = Helper.cutOff(allData, TransientManager.burstGateMin, TransientManager.burstGateMax);
			if (allData == null || allData.length != 2 || allData[0].length < 10)
				continue;
			allData[0] = Helper.addOffset(allData[0], -allData[0][0]);
			allData[1] = Helper.multiply(allData[1], 1e6);

			// NaN gaps are zeroed; their count gives the off part of the duty cycle
			double dutyCycle = 1d - Helper.replaceNANwithZero(allData[1], 3) * 1d / allData[1].length;
			// Correction for the share of samples that were gaps, in dB. Example: 25% NaN gives
			// dutyCycle 0.75 and an adjustment of -20*log10(0.75), about +2.5 dB. If every sample
			// was NaN, dutyCycle is 0 and the adjustment becomes infinite.
			double dutyCycleAdjustmentLog = -20 * Math.log10(dutyCycle);

			Log.d("   %d > DutyCycle: %.2f%% -> adjustment: %.1fdB", count + 1, dutyCycle * 100.,
					dutyCycleAdjustmentLog);

			if (allData != null && allData[0].length >= 5) {
				TransientManager.burstNFFT = allData[1].length;
				double[][] dataFFT = Helper.fft_real(allData, Measurement.WindowFunction.BLACKMAN_HARRIS);
				if (dataFFT == null)
					continue;
				double fs = ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / TransientManager.wbDiv;
				dataFFT = thinoutFreq(dataFFT, dataFFT[0][0], fs / 2, count, true, false);
				double S2 = Helper.S2;
				Log.d("   %d > fs = %.1fHz, S2 = %.10f, N=%d / nFFT=%d", count + 1, fs, S2, allData[0].length,
						TransientManager.burstNFFT);
				dataFFT = convertToPSD(dataFFT, fs, S2);
				// A new result array is started when the thinned-out frequency grid changes
				// length, so values on different grids are never averaged together.
				if (result == null || result[0].length != dataFFT[0].length) {
					result = new double[2][dataFFT[0].length];
					for (int i = 0; i < dataFFT[0].length; i++) {
						result[0][i] = dataFFT[0][i];
						// The PSD is divided by f squared before it is converted to dB, then the
						// duty-cycle correction is added.
						result[1][i] = 10 * Math.log10(dataFFT[1][i] / (dataFFT[0][i] * dataFFT[0][i]))
								+ dutyCycleAdjustmentLog;
					}
				} else {
					for (int i = 0; i < dataFFT[0].length; i++) {
						double sc = 10 * Math.log10(dataFFT[1][i] / (dataFFT[0][i] * dataFFT[0][i]))
								+ dutyCycleAdjustmentLog;
						// Running mean in dB: with count traces already averaged, the new one gets
						// weight 1/(count+1). Non-finite values, for example when f is 0 or the
						// PSD is 0, are left out of the average instead of overwriting it.
						if (Double.isFinite(sc))
							result[1][i] = (count * result[1][i] + sc) / (count + 1);
					}
				}
				count++;
			}
		}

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
		ConfigManager.setTrace(result, null, false, plotInfo, null);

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
		// Every trace in the list is compared on its length and its second x value. If any differ,
		// the settings have changed, and only the newest trace is kept.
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
		// Otherwise the list is capped at the newest 25 traces, which bounds how many traces the
		// burst average can use.
		while (TransientManager.burstList.size() > 25)
			TransientManager.burstList.remove(0);
	}

	private ArrayList<Spur2> spur2List;

	protected double[][] thinoutFreq(double[][] allData, double minFreq, double maxFreq, int id, boolean newSpurList,
			boolean removeSpurs) {
		if (allData == null || allData.length != 2 || allData[0] == null || allData[0].length == 0)
			return allData;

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
		maxFreq *= 1.05;

		// Decade bounds of the output grid. Example: 95 Hz to 1.05 MHz gives minExp 1 and maxExp
		// 7, so nDec is 6 and the grid has 200 points per decade. minFreq must be above 0, or
		// log10 gives -Infinity or NaN.
		int minExp = (int) Math.floor(Math.log10(minFreq));
		int maxExp = (int) Math.floor(Math.log10(maxFreq) + 1);
		double nDec = maxExp - minExp;
		if (nDec < 0) {
			Log.d("%fHz-%fHz -> %d-%d -> nDec = %f", minFreq, maxFreq, minExp, maxExp, nDec);
			return allData;
		}
		int nDecSteps = 200;
		// This is an upper bound only; k counts the points that actually fall inside [minFreq,
		// maxFreq], and the arrays are sized to k.
		int nSteps = (int) (nDec * nDecSteps + 1);
		double[] freqNew = new double[nSteps];
		int k = 0;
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
		// spur2List must already be set, either by an earlier call or by newSpurList == true;
		// otherwise this loop fails with a null reference.
		for (Spur2 spur : spur2List)
			replacementIndexSet.add(spur.originalIndex);

		long t1 = System.currentTimeMillis();
		for (int i = 0; i < nSteps; i++) {
			double freqNew2 = freq[i];

			double valueNew = 0;
			// The x values of allData and the output grid both increase, so the search index only
			// moves forward. It starts at 1 so that idxSpurs-1 is always valid. Points beyond the
			// last input sample are extrapolated from the last two samples.
			while (idxSpurs < allData[0].length - 1 && allData[0][idxSpurs] < freqNew2) {
				idxSpurs++;
			}
			double oldx1 = allData[0][idxSpurs - 1];
			double oldx2 = allData[0][idxSpurs];
			double oldy1 = allData[1][idxSpurs - 1];
			double oldy2 = allData[1][idxSpurs];
			// Linear interpolation between the two input samples around freqNew2. Duplicate x
			// values there would divide by zero.
			valueNew = oldy1 + (freqNew2 - oldx1) / (oldx2 - oldx1) * (oldy2 - oldy1);
			if (removeSpurs) {

				for (Spur2 spur : spur2List) {
					// The spur replacement applies only when the spur's original index is the
					// upper neighbour of the interpolation.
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
		if (data == null || data[0].length < 1)
			return data;

		int size = data[0].length;

		double[][] result = new double[2][size];
		// One-sided PSD scaling: the factor 2 folds in the negative frequencies, and s2 is the
		// window normalisation sum taken from Helper.
		double v = 2. / (fs * s2);
		for (int i = 0; i < size; i++) {
			result[0][i] = data[0][i];
			result[1][i] = v * data[1][i] * data[1][i];
		}
		return result;
	}

	private XYSeriesCollection nbBurstPNDataset;

	public XYSeriesCollection getNBBurstPNDataset() {
		if (nbBurstPNDataset == null) {
			nbBurstPNDataset = new XYSeriesCollection(new XYSeries("nbBurst series"));
		}
		return nbBurstPNDataset;
	}

	public void setNBBurstPNDataset(XYSeries dataSet) {
		nbBurstPNDataset.removeAllSeries();
		nbBurstPNDataset.addSeries(dataSet);
	}

	public void setNBFreqDataset(XYSeries dataSet) {
		nbFreqDataset.removeAllSeries();
		nbFreqDataset.addSeries(dataSet);
	}

	private XYSeriesCollection nbPowerDataset;

	public void setNBPowerTrace(double[][] allData, PlotInfo plotInfo) {
		XYSeries ds = getNBPowerDataset().getSeries(0);
		ds.clear();
		// Traces with fewer than 2 points leave the series cleared, because deltaX needs two
		// samples.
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

	private XYSeriesCollection nbPhaseDataset;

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
		XYSeries ds = getWBFreqDataset().getSeries(0);
		if (data != null) {
			// Points older than minX are dropped from the front, which keeps a sliding window.
			// This assumes the series is sorted by x.
			while (!ds.isEmpty() && ds.getX(0).doubleValue() < minX)
				ds.remove(0);
			for (int i = 0; i < data[0].length; i++) {
				ds.add(data[0][i], data[1][i], false);
			}
			ds.fireSeriesChanged();
		}

	}

	public void addNarrowBandTracePoints(double[][] data, double minX) {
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
		ConfigManager.stableFrequency = true;
		refreshMeasurementButtonColor();
		if (ConnectionHandler.isConnected()) {
			is4A = ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A);
			if (is4A)
				refreshWidebandFrequencyRange4A();
		}
		getWideBandFrequencyRangeComboBox_4A().setVisible(is4A);
		getWideBandFrequencyRangeComboBox_3A().setVisible(!is4A);

		boolean externalTrigger = ConnectionHandler.getCurrentDevice().hasExternalTrigger();
		getTriggerSourceComboBox().setEnabled(2, externalTrigger);

		refreshTimeResolutionComboBox();
		refreshNBFreqSpanComboBox();
		getNBFreqChartPanel().restoreAutoBounds();
		getNBFreqChartPanel_copy().restoreAutoBounds();
		refreshChannelSelection();
		getTransientPlotTabbedPane().setEnabledAt(1, ConnectionHandler.getCurrentDevice().hasOptionBURST());
	}

	private void refreshWidebandFrequencyRange4A() {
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

		wideBandFrequencyRange4AComboBox.removeAllItems();
		for (WideBandRange2 range : valueList)
			wideBandFrequencyRange4AComboBox.addItem(range, true);

		// Rebuilding the items can change nbFreqCenter through selection events, so the previous
		// center value is put back and shown in MHz.
		wideBandFrequencyRange4AComboBox.setSelectedItem(oldSelection);
		TransientManager.nbFreqCenter = oldVal;
		getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter / 1e6));
	}

	public PrintingChartPanel getPrintingChartPanel() {
		return getWBFreqChartPanel();
	}

}
