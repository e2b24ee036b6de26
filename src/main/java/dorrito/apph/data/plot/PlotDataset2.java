/*
 * Holds one measured XY curve for plotting, together with its measurement metadata, display
 * settings and detected spurs, and derives from them the series a chart draws. The constructor and
 * setData clone the incoming series and call prepareDataArrays, which rebuilds a fixed 2% smoothed
 * overlay and two spur series, one per spur unit. getDataSeries and getFullData build the
 * displayed curve on request from the user's smoothing fraction, spur settings, the configured
 * spur unit and the dB shift. Series keys join the name, a per-instance index and a random number,
 * so every key refresh yields new keys. getFullData and writeToFile synchronize on one static lock
 * shared by all instances, and readFromFile rebuilds the derived series and reattaches the panel
 * after deserializing.
 */
package dorrito.apph.data.plot;

import dorrito.apph.config.Config.RefChannelConfig;
import dorrito.apph.config.Config.SupTypConfig;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.gui.signalfeedback.SignalPanel.FrequencyRange;
import dorrito.apph.security.Log;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.config.Reference;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotDataset2 extends Dataset implements Serializable {

	private static final long serialVersionUID = -8002531834874722222L;
	
	/**
	 * Single lock shared by every instance; getFullData and writeToFile hold it, so building the
	 * full series and serializing a copy never overlap across datasets.
	 */
	public static final Object PLOTDATASET_SYNCER = new Object();
	
	/**
	 * Counter shared by all instances; each constructor call pre-increments it, so the first
	 * dataset gets index 1.
	 */
	private static int keyIndex = 0;
	/**
	 * Part of every series key, so two datasets with the same name still get distinct key stems.
	 */
	private int index = 0;
	/**
	 * Transient, so it is null after deserialization until readFromFile assigns the parent panel.
	 */
	public transient PlotPanel plotPanel = null;
	
	/**
	 * Private clone of the series passed in; the derived series below are computed from it.
	 */
	private XYSeries data;
	/**
	 * Overlay smoothed with a fixed 2% aperture and already shifted; it is rebuilt whenever the
	 * data or shift changes.
	 */
	private XYSeries smoothed;
	/**
	 * Spur curves drawn in dBc/Hz; spurPower holds the dBc form, and getSpurData picks between
	 * them by the configured spur unit.
	 */
	private XYSeries spurRaw;
	private XYSeries spurPower;
	/**
	 * Flat array read in pairs: even entries pass through unchanged and odd entries receive the dB
	 * shift in the getters below.
	 */
	private double[] relativeNoiseFloor;
	private double[] phaseRelativeVariance;
	
	private final MeasurementInfo measInfo;
	private final PlotSetup plotSetup;
	/**
	 * Owned copy of the caller's list; getSpurList may remove entries from it for pulsed
	 * measurements.
	 */
	private ArrayList<Spur2> spurList;
	
	/**
	 * Stores the metadata and setup objects as given, clones the series under a new key, builds
	 * the derived series and copies the noise-floor array. A null spur list becomes an empty list,
	 * and a null noise floor leaves the field null.
	 */
	public PlotDataset2(final PlotPanel plotPanel, XYSeries data, final double[] relativeNoiseFloor, final MeasurementInfo measInfo, final PlotSetup plotSetup, final List<Spur2> spurList) {
		index = ++keyIndex;
		this.plotPanel = plotPanel;
		this.measInfo = measInfo;
		this.plotSetup = plotSetup;
		// A panel that refuses more visible curves forces the dataset hidden from the start, which
		// changes the caller's PlotSetup object too.
		if (this.plotPanel != null && !this.plotPanel.allowSetVisible()) plotSetup.visible = false;
		
		this.spurList = (spurList == null) ? new ArrayList<Spur2>() : new ArrayList<>(spurList);
		this.data = cloneSeries(data, getKey());
		this.prepareDataArrays();
		if (relativeNoiseFloor != null) {
			this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
			System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
		}
		
		// Without a panel, the dataset source comes from the measurement type, and only five types
		// set it; with a panel, it is taken from the panel's parent tab through the GUI.
		if (plotPanel == null) {
			switch (measInfo.type) {
			case SPECTRUM_MONITORING:
				setDatasetSource(PlotMeasurementType.SPECTRUM_MONITORING);
				break;
			case TIME_STABILITY:
				setDatasetSource(PlotMeasurementType.TIME_STABILITY);
				break;
			case TRANSIENT_ANALYSIS:
				setDatasetSource(PlotMeasurementType.TRANSIENT_ANALYSIS);
				break;
			case TRANSIENT_ANALYSIS_BURST:
				setDatasetSource(PlotMeasurementType.TRANSIENT_ANALYSIS_BURST);
				break;
			case VCO_CHARACTERIZATION:
				setDatasetSource(PlotMeasurementType.VCO_CHARACTERIZATION);
				break;
			case ABSOLUTE_PHASENOISE:
			case ABSOLUTE_PHASENOISE_HIGHDRIFT:
			case ADDITIVE_PHASENOISE:
			case AMPLITUDE_NOISE:
			case BASEBAND:
			case NONE:
			default:
				break;
			}
		}
		else setDatasetSource(Gui.gui.getPlotDatasetSourceFromTab(plotPanel.getParentTab()));
	}
	
	/**
	 * Replaces the curve and spurs in place, keeping metadata, setup and index. A null noise-floor
	 * argument keeps the array stored before rather than clearing it.
	 */
	public void setData(XYSeries data, final double[] relativeNoiseFloor, final List<Spur2> spurList) {
		this.spurList = (spurList == null) ? new ArrayList<Spur2>() : new ArrayList<>(spurList);
		this.data = cloneSeries(data, getKey());
		this.prepareDataArrays();
		if (relativeNoiseFloor != null) {
			this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
			System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
		}
	}
	
	/**
	 * Order matters: the smoothed and spur series are created first, so refreshKeys finds them
	 * non-null and gives all four series fresh keys.
	 */
	private void prepareDataArrays() {
		this.calculateSmoothedData();
		this.calculateSpuriousData();
		this.refreshKeys();
	}
	
	public MeasurementInfo getMeasurementInfo() {
		return measInfo;
	}
	
	public PlotSetup getPlotSetup() {
		return plotSetup;
	}
	
	public XYSeries getOriginalData() {
		return data;
	}
	
	/**
	 * Settings in force when lastData_series was last built; rememberLastSettings_data stores them
	 * and checkRefreshNeccessary_data compares the current values against them.
	 */
	private XYSeries lastData_series = null;
	private double lastData_smoothingAperture = -1;
	private double lastData_lastSpurMargin = -1;
	private boolean lastData_showSpur = false;
	private eUnit lastData_spurUnit = eUnit.Hz;
	/**
	 * Compares the stored smoothing fraction, spur flag, spur margin and global spur unit with
	 * their current values; each mismatch returns true at once.
	 */
	private boolean checkRefreshNeccessary_data() {
		if (lastData_series == null) return true;
		if (lastData_smoothingAperture != plotSetup.smoothingAperture) return true;
		if (lastData_showSpur != plotSetup.showSpur) return true;
		if (lastData_lastSpurMargin != plotSetup.spurMargin) return true;
		if (lastData_spurUnit != ConfigManager.getConfig().getMainPlotConfiguration().spurUnit) return true;
		
		return true;
	}
	private void rememberLastSettings_data() {
		lastData_smoothingAperture = plotSetup.smoothingAperture;
		lastData_showSpur = plotSetup.showSpur;
		lastData_lastSpurMargin = plotSetup.spurMargin;
		lastData_spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
	}
	/**
	 * Smooths the original data with the user's fraction, cuts each spur above the margin out of
	 * the curve, inserts replacement points, then applies the dB shift. The smoothed copy is
	 * rebuilt, so the original data is never modified.
	 */
	public XYSeries getDataSeries() {
		if (checkRefreshNeccessary_data()) {
			lastData_series = smooth(data, plotSetup.smoothingAperture);
			
			if (lastData_series != null && plotSetup.showSpur) {
				final eUnit spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
				for (Spur2 s : getSpurList()) {
					// Only spurs whose threshold, read in the current spur unit, exceeds the
					// margin are cut out; those at or below it stay in the curve.
					if (s.getSpurThreshold(spurUnit) <= plotSetup.spurMargin) continue;
					// In Hz mode, the cut spans one unit on each side of the spur frequency; for a
					// spur at 1000 it removes x from 999 to 1001. In dBc/Hz mode, it uses the
					// spur's own start and stop frequencies instead.
					double min = s.getSpurFrequency() - 1;
					double max = s.getSpurFrequency() + 1;
					if (spurUnit == eUnit.dBc_p_Hz) {
						min = s.getSpurFrequencyStart();
						max = s.getSpurFrequencyStop();
					}
					if (s.getSpurData().length <= 0 || s.getSpurData()[1].length <= 0) continue;
					if (lastData_series != null) {
						// Walks backwards so removing an item does not shift the indices still to
						// be visited.
						for (int i = lastData_series.getItemCount() - 1; i >= 0; --i) {
							XYDataItem item = lastData_series.getDataItem(i);
							if (item == null) continue;
							if (item.getXValue() >= min && item.getXValue() <= max) lastData_series.remove(i);
						}
					}
					// XYSeries built with only a key sorts added points by x, so these three
					// points land in place. The NaN point at the spur frequency splits the curve
					// there, and getFullData strips it again.
					lastData_series.add(min, (spurUnit == eUnit.dBc_p_Hz) ? s.getSpurData()[1][0] : s.getReplacement());
					lastData_series.add(s.getSpurFrequency(), Double.NaN);
					lastData_series.add(max, (spurUnit == eUnit.dBc_p_Hz) ? s.getSpurData()[1][s.getSpurData()[0].length-1] : s.getReplacement());
				}
			}
			
			// The shift is applied after the spur edits, so the replacement values are shifted
			// along with the rest of the curve.
			if (lastData_series != null) lastData_series = applyShiftToSeries(lastData_series);
			
			rememberLastSettings_data();
		}
		return lastData_series;
	}
	
	
	/**
	 * dBc mode returns the power spur series and any other unit returns the dBc/Hz series, each as
	 * a copy under a fresh key.
	 */
	public XYSeries getSpurData() {
		if (ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc) return cloneSeries(spurPower, getPowerKey());
		return cloneSeries(spurRaw, getRawKey());
	}
	
	public XYSeries getSmoothedData() {
		return cloneSeries(smoothed, getSmoothedKey());
	}
	
	/**
	 * Settings used for lastFullData_series, kept separate from the lastData_* set so both methods
	 * track their own last build.
	 */
	private XYSeries lastFullData_series = null;
	private double lastFullData_smoothingAperture = -1;
	private double lastFullData_lastSpurMargin = -1;
	private boolean lastFullData_showSpur = false;
	private eUnit lastFullData_spurUnit = eUnit.Hz;
	private boolean checkRefreshNeccessary_dataFull() {
		if (lastFullData_series == null) return true;
		if (lastFullData_smoothingAperture != plotSetup.smoothingAperture) return true;
		if (lastFullData_showSpur != plotSetup.showSpur) return true;
		if (lastFullData_lastSpurMargin != plotSetup.spurMargin) return true;
		if (lastFullData_spurUnit != ConfigManager.getConfig().getMainPlotConfiguration().spurUnit) return true;
		
		return true;
	}
	private void rememberLastSettings_dataFull() {
		lastFullData_smoothingAperture = plotSetup.smoothingAperture;
		lastFullData_showSpur = plotSetup.showSpur;
		lastFullData_lastSpurMargin = plotSetup.spurMargin;
		lastFullData_spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
	}
	
	/**
	 * Starts from getDataSeries and, when spurs are shown, drops its NaN gap points and merges in
	 * the non-NaN spur points of the unit-matched spur series.
	 */
	public XYSeries getFullData() {
		synchronized (PLOTDATASET_SYNCER) {
			if (checkRefreshNeccessary_dataFull()) {
				lastFullData_series = getDataSeries();

				if (plotSetup.showSpur) {
					for (int i = lastFullData_series.getItemCount() - 1; i >= 0; --i) {
						if (Double.isNaN(lastFullData_series.getDataItem(i).getYValue())) lastFullData_series.remove(i);
					}
					final XYSeries spurs = getSpurData();
					for (int i = 0; i < spurs.getItemCount(); ++i) {
						XYDataItem item = spurs.getDataItem(i);
						// Added with notify=false so listeners are not called once per point; the
						// single fireSeriesChanged below reports the whole merge.
						if (!Double.isNaN(item.getYValue())) lastFullData_series.add(item, false);
					}
					lastFullData_series.fireSeriesChanged();
				}
				
				rememberLastSettings_dataFull();
			}
		}
		return lastFullData_series;
	}
	
	/**
	 * For pulsed measurements other than additive phase noise, spurs whose stop frequency exceeds
	 * the pulse rate are removed from the stored list itself, not just the returned view. With a
	 * pulse rate of 10000, a spur stopping at 12000 is removed for good.
	 */
	public ArrayList<Spur2> getSpurList() {
		if (isPulsed() && getMeasurementInfo().type != PlotMeasurementType.ADDITIVE_PHASENOISE) {
			List<Spur2> l = new ArrayList<>();
			for (Spur2 s : spurList) if (s.getSpurFrequencyStop() > getPulseRate()) l.add(s);
			spurList.removeAll(l);
		}
		return spurList;
	}
	
	public boolean isPulsed() {
		return measInfo.pulsed;
	}
	
	public double getPulseRate() {
		return measInfo.pulseRate;
	}
	
	public double getDutyCycle() {
		return measInfo.dutyCycle;
	}
	
	public String getName() {
		return plotSetup.nameStr;
	}
	
	/**
	 * Keys embed the name, so every series is rekeyed at once after a rename.
	 */
	public PlotDataset2 setName(final String name) {
		this.plotSetup.nameStr = name;
		refreshKeys();
		return this;
	}
	
	/**
	 * Clamped to at least 1 on read and on write, so a stored 0 or a negative width still draws
	 * one pixel wide.
	 */
	public int getLineWidth() {
		return Math.max(1, this.plotSetup.lineWidth);
	}
	
	public void setLineWidth(int lineWidth) {
		this.plotSetup.lineWidth = Math.max(1, lineWidth);
	}
	
	/**
	 * Each call yields a different key because of the random suffix; a dataset named "A" with
	 * index 3 gets, for example, "A_3-" followed by a random int.
	 */
	public String getKey() {
		return this.plotSetup.nameStr + "_" + index + "-" + r.nextInt();
	}
	public String getPowerKey() {
		return this.plotSetup.nameStr + "_Power_" + index + "-" + r.nextInt();
	}
	
	public String getRawKey() {
		return this.plotSetup.nameStr + "_Raw_" + index + "-" + r.nextInt();
	}
	
	public String getSmoothedKey() {
		return this.plotSetup.nameStr + "_smoothed_" + index + "-" + r.nextInt();
	}
	
	/**
	 * Halves each channel and sets alpha to 128; red (255,0,0) becomes (127,0,0,128), a darker,
	 * half-transparent variant of the curve color.
	 */
	public Color getSmoothedColor() {
		final int r = this.plotSetup.dataColor.getRed();
		final int g = this.plotSetup.dataColor.getGreen();
		final int b = this.plotSetup.dataColor.getBlue();
		return new Color((int) (0.5*r), (int) (0.5*g), (int) (0.5*b), 128);
	}
	
	public Color getSpurColor() {
		return Color.darkGray;
	}
	
	public Color getColor() {
		return this.plotSetup.dataColor;
	}
	
	public PlotDataset2 setColor(Color color) {
		this.plotSetup.dataColor = color;
		return this;
	}
	
	public boolean isVisible() {
		return this.plotSetup.visible;
	}
	
	/**
	 * Hiding always succeeds. Showing is refused with a short information dialog when the panel
	 * disallows more visible curves, unless skipLimitCheck is set.
	 */
	public PlotDataset2 setVisible(boolean visible, final boolean skipLimitCheck) {
		if (!visible) this.plotSetup.visible = visible;
		else {
			if (!skipLimitCheck && plotPanel != null && !plotPanel.allowSetVisible()) {
				APDialogFactory.showShortInformation(2000, Lang.get(Lang.Str.DIALOG_TOOMANYDATAPOINTS));
			}
			else this.plotSetup.visible = visible;
		}
		return this;
	}
	
	public PlotDataset2 setVisible(boolean visible) {
		return setVisible(visible, false);
	}
	
	public boolean isSelected() {
		return this.plotSetup.selected;
	}
	
	public PlotDataset2 setSelected(boolean selected) {
		this.plotSetup.selected = selected;
		return this;
	}
	
	public boolean isSelectedForExport() {
		return this.plotSetup.selectedForExport;
	}
	
	public PlotDataset2 setSelectedForExport(boolean selectedForExport) {
		this.plotSetup.selectedForExport = selectedForExport;
		return this;
	}
	
	public eUnit getxUnit() {
		return this.plotSetup.axes.xUnit;
	}
	
	public eUnit getyUnit() {
		return this.plotSetup.axes.yUnit;
	}
	
	public PlotDataset2 setUnit(eUnit xUnit, eUnit yUnit) {
		this.plotSetup.axes.xUnit = xUnit;
		this.plotSetup.axes.yUnit = yUnit;
		return this;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Empties the original data and rebuilds the derived series from it; the series keys stay as
	 * they were.
	 */
	public PlotDataset2 clear() {
		this.data.clear();
		this.calculateSmoothedData();
		this.calculateSpuriousData();
		return this;
	}
	
	public int getNCorr() {
		return this.measInfo.corr;
	}
	
	public int getNAver() {
		return this.measInfo.aver;
	}
	
	public boolean isShowSpur() {
		return this.plotSetup.showSpur;
	}
	
	public double getSpurMargin() {
		return this.plotSetup.spurMargin;
	}
	
	public double getSmoothingAperture() {
		return this.plotSetup.smoothingAperture;
	}
	
	/**
	 * For example, a 6 dB shift in nV/sqrt(Hz) gives sqrt(10^0.6) ≈ 1.995, a multiplier; in any
	 * other unit, the 6 is added as is.
	 */
	private double getConvertedShiftDB() {
		// for nV/sqrt(Hz) the dB shift is turned into a linear amplitude factor
		return (this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz) ? Math.sqrt(Math.pow(10.0, this.plotSetup.shiftDB / 10.0)) : this.plotSetup.shiftDB;
	}
	
	/**
	 * The shift also goes to each spur kept by getSpurList, so spur curves move with the data
	 * before the smoothed and spur series are rebuilt.
	 */
	public PlotDataset2 setShiftDB(double dB) {
		this.plotSetup.shiftDB = dB;
		for (Spur2 s : getSpurList()) s.setShiftDB(dB);
		this.calculateSmoothedData();
		this.calculateSpuriousData();
		return this;
	}
	
	public double getShiftDB() {
		return this.plotSetup.shiftDB;
	}
	
	/**
	 * Only the spur series depends on the margin here; the displayed curve picks up the new values
	 * the next time getDataSeries runs.
	 */
	public PlotDataset2 setSpurHandling(boolean showSpur, double margin) {
		this.plotSetup.showSpur = showSpur;
		this.plotSetup.spurMargin = margin;
		this.calculateSpuriousData();
		return this;
	}
	
	/**
	 * Stored only; the fraction is read by getDataSeries when it next builds the curve.
	 */
	public PlotDataset2 setSmoothing(double smoothingAperture) {
		this.plotSetup.smoothingAperture = smoothingAperture;
		return this;
	}
	
	/**
	 * Builds the copy through the constructor, so it gets a new index, fresh keys and a cloned
	 * data series. The setup and metadata are cloned, and each spur goes through the Spur2 copy
	 * constructor.
	 */
	public PlotDataset2 copy() {
		return new PlotDataset2(this.plotPanel, this.data, this.relativeNoiseFloor, this.measInfo.clone(), this.plotSetup.clone(), this.spurList.stream().map(Spur2::new).toList());
	}
	
	public PlotDataset2 setShowRelativeNoisefloor(boolean showRelativeNoisefloor) {
		this.plotSetup.showRelativeNoisefloor = showRelativeNoisefloor;
		return this;
	}
	
	public PlotDataset2 setShowSmoothedOverlay(boolean showSmoothedOverlay) {
		this.plotSetup.showSmoothed = showSmoothedOverlay;
		return this;
	}
	
	public boolean isShowRelativeNoiseFloor() {
		return this.plotSetup.showRelativeNoisefloor;
	}
	
	public boolean isShowSmoothedOverlay() {
		return this.plotSetup.showSmoothed;
	}
	
	//---+---+---+---+---+---+---+---+---+---
	//
	//  Noisefloor related
	//
	//---+---+---+---+---+---+---+---+---+---
	public PlotDataset2 setRelativeNoisefloor(final double[] relativeNoiseFloor) {
		// Stores a private copy, or null to remove the noise floor entirely.
		if (relativeNoiseFloor != null) {
			this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
			System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
		}
		else this.relativeNoiseFloor = null;
		return this;
	}
	
	/**
	 * Returns the stored array itself, unshifted, so changes by the caller reach this dataset.
	 */
	public double[] getRelativeNoisefloor() {
		return this.relativeNoiseFloor;
	}

	/**
	 * Returns a new array with the dB shift applied to odd entries only; with a 3 dB shift in a dB
	 * unit, the pair [1000, -150] becomes [1000, -147], while in nV/sqrt(Hz) the odd entry is
	 * multiplied by the converted factor.
	 */
	public double[] getPlotRelativeNoisefloor() {
		if (this.relativeNoiseFloor == null) return null;
		double[] nf = new double[this.relativeNoiseFloor.length];
		final double ds = getConvertedShiftDB(); 
		for (int i = 0; i < nf.length; ++i) {
			if (i % 2 == 0) nf[i] = this.relativeNoiseFloor[i];
			else {
				if (this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz) nf[i] = this.relativeNoiseFloor[i] * ds;
				else nf[i] = this.relativeNoiseFloor[i] + ds;
			}
		}
		return nf;
	}
	
	/**
	 * Computed from relativeNoiseFloor by the same pairwise rule: even entries are copied, odd
	 * entries are shifted or scaled.
	 */
	public double[] getPhaseRelativeVariance() {
		if (this.relativeNoiseFloor == null) return null;
		double[] pRV = new double[this.relativeNoiseFloor.length];
		final double ds = getConvertedShiftDB();
		for (int i = 0; i < pRV.length; ++i) {
			if (i % 2 == 0) pRV[i] = this.relativeNoiseFloor[i];
			else {
				if (this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz) pRV[i] = this.relativeNoiseFloor[i] * ds;
				else pRV[i] = this.relativeNoiseFloor[i] + ds;
			}
		}
		return pRV;
	}
	
	/**
	 * The stored noise floor is always reported in dBc/Hz, whatever the plot's y unit.
	 */
	public eUnit getRelativeNoisefloorUnit() {
		return eUnit.dBc_p_Hz;
	}
	
	public PlotMeasurementType getMeasurementType() {
		return this.measInfo.type;
	}
	
	public PlotDataset2 setMeasurementType(final PlotMeasurementType type) {
		this.measInfo.type = type;
		return this;
	}
	
	public Reference getReference() {
		return measInfo.reference;
	}
	
	//---+---+---+---+---+---+---+---+---+---
	//
	//  End of Noisefloor related
	//
	//---+---+---+---+---+---+---+---+---+---
	
	
	
	
	//---+---+---+---+---+---+---+---+---+---
	//
	//  Helper methods
	//
	//---+---+---+---+---+---+---+---+---+---
	
	private void refreshKeys() {
		// Each series that exists gets a newly generated key; series still null are skipped.
		if (this.data != null) this.data.setKey(getKey());
		if (this.smoothed != null) this.smoothed.setKey(getSmoothedKey());
		if (this.spurRaw != null) this.spurRaw.setKey(getRawKey());
		if (this.spurPower != null) this.spurPower.setKey(getPowerKey());
	}
	
	/**
	 * Uses a fixed 2% aperture regardless of the user's smoothing setting, then applies the
	 * current dB shift.
	 */
	private void calculateSmoothedData() {
		if (this.data == null) this.smoothed = null;
		else {
			this.smoothed = applyShiftToSeries(smooth(this.data, 0.02));
			this.smoothed.setKey(getSmoothedKey());
		}
	}
	
	/**
	 * Both spur series are replaced by empty ones first, so a dataset without data ends up with
	 * empty rather than stale spur series.
	 */
	private void calculateSpuriousData() {
		spurRaw = new XYSeries(getRawKey());
		spurPower = new XYSeries(getPowerKey());
		if (this.data == null) return;
		for (Spur2 s : getSpurList()) {
			// Each spur is judged separately per unit, so one spur may appear in the dBc series
			// but not the dBc/Hz one.
			if (s.getSpurThreshold(eUnit.dBc) > plotSetup.spurMargin) s.apply(spurPower, eUnit.dBc, true);
			if (s.getSpurThreshold(eUnit.dBc_p_Hz) > plotSetup.spurMargin) s.apply(spurRaw, eUnit.dBc_p_Hz, true);
		}
	}
	
	/**
	 * Moving average whose width is a fraction of the point count; points beyond either end count
	 * as copies of the first or last point. It keeps a running sum instead of re-adding the
	 * window.
	 */
	private XYSeries smooth(XYSeries input, double smoothing) {
		// For 500 points at 0.02, the width is 10, which is made odd as 11, giving 5 points on
		// each side; for 100 points it becomes 2, then 3.
		int smoothingAperture = (int) (input.getItemCount() * smoothing);
		if (smoothingAperture < 1) smoothingAperture = 1;
		if (smoothingAperture % 2 == 0) ++smoothingAperture;
		// Width 1 or a single point means nothing to average, so a keyed copy is returned instead.
		if (smoothingAperture == 1 || input.getItemCount() <= 1) return cloneSeries(input, getKey());
		XYSeries res = new XYSeries(input.getKey());
		double avg = 0;
		double d = 1.0 / smoothingAperture;
		// Primes the sum with a points ending just before index a/2; negative indices read item 0.
		// For a=3 the sum starts as 3*y0.
		for (int i = -(smoothingAperture / 2) - 1; i < smoothingAperture / 2; ++i) {
			if (i < 0) avg += input.getDataItem(0).getYValue();
			else avg += input.getDataItem(i).getYValue();
		}
		final int smax = input.getItemCount();
		for (int i = 0; i < smax; ++i) {
			// Drops the point that leaves the window on the left, reading item 0 while the window
			// still hangs over the start; for a=3 at i=0 the sum goes from 3*y0 to 2*y0, and
			// adding y1 gives 2*y0+y1.
			if (i - 1 - smoothingAperture / 2 > 0) avg -= input.getDataItem(i - 1 - smoothingAperture / 2).getYValue();
			else avg -= input.getDataItem(0).getYValue();
			
			// Adds the point entering on the right, repeating the last item once the window passes
			// the end.
			if (i + smoothingAperture / 2 < smax) avg += input.getDataItem(i + smoothingAperture / 2).getYValue();
			else avg += input.getDataItem(smax - 1).getYValue();
			res.add(input.getDataItem(i).getXValue(), avg * d, false);
		}
		res.fireSeriesChanged();
		return res;
	}
	
	/**
	 * Returns a new series: y values are multiplied by the factor in nV/sqrt(Hz) and offset by dB
	 * otherwise; null or empty input is returned unchanged.
	 */
	private XYSeries applyShiftToSeries(XYSeries input) {
		if (input == null || input.isEmpty()) return input;
		XYSeries res = new XYSeries(input.getKey());
		final int imax = input.getItemCount();
		final double d = getConvertedShiftDB();
		if (this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz) {
			for (int i = 0; i < imax; ++i) res.add(input.getX(i).doubleValue(), input.getY(i).doubleValue() * d);
		}
		else {
			for (int i = 0; i < imax; ++i) res.add(input.getX(i).doubleValue(), input.getY(i).doubleValue() + d);
		}
		return res;
	}
	
	/**
	 * Copies every item into a new series under the given key; if cloning fails the exception is
	 * logged and null is returned.
	 */
	private static XYSeries cloneSeries(final XYSeries series, final String key) {
		try {
			XYSeries res = series.createCopy(0, series.getItemCount()-1);
			res.setKey(key);
			return res;
		} catch (CloneNotSupportedException e) {
			Log.exception(e);
		}
		return null;
	}
	
	//---+---+---+---+---+---+---+---+---+---
	//
	// Serialization
	//
	//---+---+---+---+---+---+---+---+---+---

	public static void readFromFile(PlotPanel parent, ObjectInputStream ois, List<PlotDataset2> plotData, int cnt) {
		// Reads cnt datasets in order. Each needs its derived series and keys rebuilt and its
		// transient panel set before it joins the list. An I/O or class error is logged, ends the
		// loop, and leaves the datasets read so far in the list.
		Object object = null;
		try {
			for (int i = 0; i < cnt; ++i) {
				PlotDataset2 ds = (PlotDataset2) ois.readObject();
				ds.prepareDataArrays();
				ds.plotPanel = parent;
				plotData.add(ds);
			}
		} catch (IOException e) {
			Log.exception(e);
		} catch (ClassNotFoundException e) {
			Log.exception(e);
		}
	}

	/**
	 * Serializes a copy while holding the shared lock; an I/O error is logged and then rethrown
	 * unchecked so the caller can stop writing.
	 */
	public static void writeToFile(ObjectOutputStream oos, final PlotDataset2 data) {
		final PlotDataset2 copy = data.copy();
		synchronized (PLOTDATASET_SYNCER) {
			try {
				oos.writeObject(copy);
			} catch (IOException e) {
				Log.exception(e);
				throw new UncheckedIOException(e);
			}
		}
	}
	
	/**
	 * Mutable display settings; the dataset reads its fields on every call, so changes made from
	 * outside take effect on the next build.
	 */
	public static class PlotSetup implements Serializable {
		private static final long serialVersionUID = -1672052150163782120L;
		public String nameStr = "";
		public APAxes axes = null; 
		public Color dataColor = Color.RED;
		public boolean visible = false;
		public boolean selected = false;
		public boolean selectedForExport = false;
		/**
		 * Fraction of the point count used as the smoothing width, not a point count; 0 yields
		 * width 1, which means no smoothing.
		 */
		public double smoothingAperture = 0.0;
		public double shiftDB = 0.0;
		public boolean showRelativeNoisefloor = false;
		public boolean showSmoothed = false;
		public boolean showSpur = false;
		public double spurMargin = 0.0;
		public int lineWidth = 2;
		
		public PlotSetup(String nameStr, APAxes axes, Color dataColor, boolean visible, boolean selected, double smoothingAperture,
				double shiftDB, boolean showRelativeNoisefloor, boolean showSmoothed, boolean showSpur, double spurMargin) {
			super();
			this.nameStr = nameStr;
			this.axes = axes;
			this.dataColor = dataColor;
			this.visible = visible;
			this.selected = selected;
			this.smoothingAperture = smoothingAperture;
			this.shiftDB = shiftDB;
			this.showRelativeNoisefloor = showRelativeNoisefloor;
			this.showSmoothed = showSmoothed;
			this.showSpur = showSpur;
			this.spurMargin = spurMargin;
		}
		
		/**
		 * Builds a new setup from the constructor arguments; the axes and color objects are passed
		 * by reference.
		 */
		public PlotSetup clone() {
			return new PlotSetup(nameStr, axes, dataColor, visible, selected, smoothingAperture, shiftDB, showRelativeNoisefloor, showSmoothed, showSpur, spurMargin);
		}
		
	}

	/**
	 * Metadata describing how the curve was measured; pulsed, pulseRate and type drive the spur
	 * filtering in getSpurList.
	 */
	public static class MeasurementInfo implements Serializable {
		private static final long serialVersionUID = 7142623058718197859L;
		public PlotMeasurementType type = PlotMeasurementType.ABSOLUTE_PHASENOISE;
		public boolean pulsed = false;
		public double pulseRate = 0;
		public double dutyCycle = 0;
		public double pulseWidth = 0;
		public Reference reference = null;
		public double offsetMin = 10;
		public double offsetMax = 100e6;
		public ReferenceMode refMode = null;
		public int[] sampRes;
		public SignalPanel.FrequencyRange freqRg = FrequencyRange.AUTO;
		public double manFreq = 100e6;
		public RefChannelConfig refCh1;
		public RefChannelConfig refCh2;
		public SupTypConfig sup1;
		public SupTypConfig sup2;
		public SupTypConfig dut;
		public int aver = 0;
		public int corr = 0;
		public double fBW = 0;
		public double fC = 0;
		public double p = 0;
		public double kPhiA = Double.NaN;
		public double kPhiB = Double.NaN;
		public double sensA = Double.NaN;
		public double sensB = Double.NaN;
		public double ifGain = 0;
		public double totalMeasurementTime = -1;
		public Date timeStamp;
		public String deviceSerial;
		public String deviceFW;
		public String deviceDescription;
		public String guiVersion;
		
		public MeasurementInfo(PlotMeasurementType type, Reference reference, double offsetMin, double offsetMax,
				ReferenceMode refMode, int[] sampRes, FrequencyRange freqRg, double manFreq, RefChannelConfig refCh1,
				RefChannelConfig refCh2, SupTypConfig sup1, SupTypConfig sup2, SupTypConfig dut, boolean pulsed,
				double pulseRate, double pulseWidth, double dutyCycle, int aver, int corr, double fBW, double fC,
				double p, double kPhiA, double kPhiB, double sensA, double sensB, double ifGain, double totalMeasurementTime,
				Date timeStamp, String deviceSerial, String deviceFW, String deviceDescription, String guiVersion) {
			super();
			this.type = type;
			this.pulsed = pulsed;
			this.pulseRate = pulseRate;
			this.pulseWidth = pulseWidth;
			this.dutyCycle = dutyCycle;
			this.reference = reference;
			this.offsetMin = offsetMin;
			this.offsetMax = offsetMax;
			this.refMode = refMode;
			this.sampRes = sampRes;
			this.freqRg = freqRg;
			this.manFreq = manFreq;
			this.refCh1 = refCh1;
			this.refCh2 = refCh2;
			this.sup1 = sup1;
			this.sup2 = sup2;
			this.dut = dut;
			this.aver = aver;
			this.corr = corr;
			this.fBW = fBW;
			this.fC = fC;
			this.p = p;
			this.kPhiA = kPhiA;
			this.kPhiB = kPhiB;
			this.sensA = sensA;
			this.sensB = sensB;
			this.ifGain = ifGain;
			this.totalMeasurementTime = totalMeasurementTime;
			this.timeStamp = timeStamp;
			this.deviceSerial = deviceSerial;
			this.deviceFW = deviceFW;
			this.deviceDescription = deviceDescription;
			this.guiVersion = guiVersion;
		}
		
		/**
		 * Field-by-field copy through the constructor; the sampRes array, the reference, the
		 * config objects and the date are passed as references.
		 */
		public MeasurementInfo clone() {
			return new MeasurementInfo(type, reference, offsetMin, offsetMax, refMode, sampRes, freqRg, manFreq, refCh1, refCh2, sup1, sup2,
					dut, pulsed, pulseRate, pulseWidth, dutyCycle, aver, corr, fBW, fC, p, kPhiA, kPhiB, sensA, sensB, ifGain,
					totalMeasurementTime, timeStamp, deviceSerial, deviceFW, deviceDescription, guiVersion);
		}
		
		/**
		 * Picks MHz below 1e9 and GHz from there up; fC of 100e6 gives "100.000000 MHz" and 2.4e9
		 * gives "2.400000000 GHz", and zero or negative gives "-". String.format uses the default
		 * locale for the decimal separator.
		 */
		public String getDUTFreqStr() {
			if (fC > 0) { 
				if (fC < 1e09) return String.format("%.6f MHz", fC / 1e6);
				return String.format("%.9f GHz", fC / 1e9);
			}
			else return "-";
		}
	}
	
	/**
	 * Each constant's description is looked up through Lang when the enum class initializes, and
	 * valueOfDesc maps text back to a constant.
	 */
	public static enum PlotMeasurementType {
		ABSOLUTE_PHASENOISE(Lang.get(Lang.Str.MODE_ABSOLUTE_PHASENOISE)),
		ADDITIVE_PHASENOISE(Lang.get(Lang.Str.MODE_ADDITIVE_PHASENOISE)),
		BASEBAND(Lang.get(Lang.Str.MODE_FFT_ANALYZER)),
		TRANSIENT_ANALYSIS(Lang.get(Lang.Str.MODE_TRANSIENT_ANALYZER)),
		TRANSIENT_ANALYSIS_BURST(Lang.get(Lang.Str.MODE_TRANSIENT_ANALYZER_BURST)),
		VCO_CHARACTERIZATION(Lang.get(Lang.Str.MODE_VCO_CHARACTERIZATION)),
		SPECTRUM_MONITORING(Lang.get(Lang.Str.MODE_SPECTRUM_MONITORING)),
		AMPLITUDE_NOISE(Lang.get(Lang.Str.MODE_AMPLITUDE_NOISE)),
		TIME_STABILITY(Lang.get(Lang.Str.MODE_TIME_STABILITY)),
		ABSOLUTE_PHASENOISE_HIGHDRIFT(Lang.get(Lang.Str.MODE_ABSOLUTE_PHASENOISE_HIGHDRIFT)),
		NONE("");
		
		private final String desc;
		private PlotMeasurementType(String desc) {
			this.desc = desc;
		}
		
		public String getDesc() {
			return this.desc;
		}
		
		@Override
		public String toString() {
			return getDesc();
		}
		
		/**
		 * Empty text maps to NONE; any text that matches no description falls back to
		 * ABSOLUTE_PHASENOISE.
		 */
		public static PlotMeasurementType valueOfDesc(final String desc) {
			if (desc.isEmpty()) return NONE;
			for (PlotMeasurementType type : PlotMeasurementType.values()) {
				if (type.desc.equals(desc)) return type;
			}
			return ABSOLUTE_PHASENOISE;
		}
		
		/**
		 * True only when both types belong to the same group of five; any other pairing, including
		 * two types that are equal, returns false.
		 */
		public static boolean isTypeCompatibleWith(PlotMeasurementType t1, PlotMeasurementType t2) {
			switch (t1) {
			case ABSOLUTE_PHASENOISE:
			case ADDITIVE_PHASENOISE:
			case AMPLITUDE_NOISE:
			case BASEBAND:
			case TRANSIENT_ANALYSIS_BURST:
				switch (t2) {
				case ABSOLUTE_PHASENOISE:
				case ADDITIVE_PHASENOISE:
				case AMPLITUDE_NOISE:
				case BASEBAND:
				case TRANSIENT_ANALYSIS_BURST:
					return true;
				default:
					return false;
				}
			case NONE:
			case SPECTRUM_MONITORING:
			case TIME_STABILITY:
			case TRANSIENT_ANALYSIS:
			case VCO_CHARACTERIZATION:
			default:
				return false;
			}
		}
	}
		
	/**
	 * Shared generator for the random key suffixes used by every instance.
	 */
	public static final Random r = new Random();
	
	/**
	 * Accepts a set that differs from isTypeCompatibleWith: it includes
	 * ABSOLUTE_PHASENOISE_HIGHDRIFT and excludes TRANSIENT_ANALYSIS_BURST.
	 */
	public static boolean isCompatibleWith(PlotMeasurementType type) {
		switch (type) {
		case ABSOLUTE_PHASENOISE:
		case ADDITIVE_PHASENOISE:
		case AMPLITUDE_NOISE:
		case BASEBAND:
		case ABSOLUTE_PHASENOISE_HIGHDRIFT:
			return true;
		case NONE:
		case SPECTRUM_MONITORING:
		case TIME_STABILITY:
		case TRANSIENT_ANALYSIS:
		case TRANSIENT_ANALYSIS_BURST:
		case VCO_CHARACTERIZATION:
		default:
			return false;
		}
	}
}
