/*
 * Holds one measured trace for plotting, with an optional dBc/Hz companion trace, a spur list and
 * a shadow array, and builds new display series from them on demand. The display path is getData,
 * which picks the source trace and applies the scale factor, then smooth through getSmoothedData,
 * then getSpuriousData, which splices spur peaks into the smoothed curve. Spur display, margin and
 * smoothing start from the main plot configuration and can later be overridden through the
 * setters. Series keys combine the name with a per-instance index, so setName, setData and
 * setSpurData re-key the held series.
 */
package dorrito.apph.data;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.security.Log;
import dorrito.apph.config.Reference;
import dorrito.apph.config.Reference.ReferenceBoard;
import dorrito.apph.conn.ConnectionManager.Board;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Holds the data
 * - collection of samples - noise values over frequency
 * - used frequencies
 */
public class PlotDataset {

	/**
	 * Shared by every instance; each constructor call takes the next value, so two datasets with
	 * the same name still get distinct keys, such as "Meas_0" and "Meas_1".
	 */
	private static int keyIndex = 0;
	private int index = 0;

	private XYSeries data;

	/**
	 * the same as data but converted to dBc/Hz, used for the spur display.
	 */
	private XYSeries dBcpHzTrace;

	private String nameStr;
	private Color dataColor;
	private boolean visible;
	private boolean selected;

	private eUnit xUnit;
	private eUnit yUnit;
	private PlotInfo plotinfo;

	private final ArrayList<Spur> spurList = new ArrayList<Spur>();

	private boolean showSpur = false;
	/**
	 * A spur must exceed its rep() level by more than this to be drawn; at zero or below, the
	 * spur's dBc() value is compared instead of its unit-converted value.
	 */
	private double spurMargin = 0d;
	private double smoothingAperture = 0d;
	/**
	 * A dB offset, added to dB-based traces or turned into a linear factor for nV/sqrt(Hz) traces
	 * by getConvertedScaleFactor.
	 */
	private double scaleFactorDB = 0d;
	/**
	 * true if the shadow trace is to be shown.
	 */
	private boolean showShadowTrace = false;
	private double[] shadowData;
	private boolean isTrace = false;
	private PlotMeasurementType type = PlotMeasurementType.ABSOLUTE_PHASENOISE;

	private boolean pulsed = false;
	private double pulseRate = 0d;
	private double pulseWidth = 0d;
	private double dutyCycle = 0d;
	
	private final Reference reference;

	/**
	 * With no plot info, the field stays null and the units default to Hz over dBc/Hz; otherwise a
	 * clone is kept and the units come from its axes. Both given series are re-keyed in place to
	 * this instance's keys.
	 */
	public PlotDataset(String nameStr, PlotMeasurementType type, Reference reference,
			PlotInfo plotinfo, XYSeries data, XYSeries dBcpHzTrace, Color dataColor,
			boolean visible, boolean selected) {
		// the plot info is cloned, so changes outside do not affect this dataset.
		if (plotinfo == null) {
			// assume default.
			this.plotinfo = plotinfo;
			this.xUnit = eUnit.Hz;
			this.yUnit = eUnit.dBc_p_Hz;
		} else {
			this.plotinfo = plotinfo.createClone();
			this.xUnit = plotinfo.axes.xUnit;
			this.yUnit = plotinfo.axes.yUnit;
		}

		this.data = data;
		this.dBcpHzTrace = dBcpHzTrace;
		this.type = type;
		this.nameStr = nameStr;
		this.dataColor = dataColor;
		this.visible = visible;
		this.selected = selected;

		index = keyIndex++;
		if (this.data != null) {
			this.data.setKey(getKey());
		}
		if (this.dBcpHzTrace != null) {
			this.dBcpHzTrace.setKey(getDBCKey());
		}

		// These defaults come from the global main plot configuration; copy() overwrites them
		// afterwards with the source dataset's own settings.
		showSpur = ConfigManager.getConfig().getMainPlotConfiguration().showSpurs;
		spurMargin = ConfigManager.getConfig().getMainPlotConfiguration().spurMarg;
		smoothingAperture = ConfigManager.getConfig().getMainPlotConfiguration().smoothingApt;
		
		// fall back to the internal reference if none is given
		if (reference == null) {
			this.reference = new Reference(ReferenceBoard.INTERNAL_APPHIS_2B, Board.A);
		} else {
			this.reference = reference;
		}
	}

	public PlotInfo getPlotInfo() {
		return plotinfo;
	}

	public XYSeries getRawData() {
		// Returns a new series object under this dataset's key; unlike getData, no scale factor is
		// applied.
		return copySeries(data, getKey());
	}

	/**
	 * A null source gives an empty series under the given key. Items are added without
	 * notification, and one change event is fired at the end.
	 */
	private static XYSeries copySeries(XYSeries source, String key) {
		final XYSeries series = new XYSeries(key);
		if (source == null) {
			return series;
		}

		for (int i = 0;
		     i < source.getItemCount();
		     i++) {
			series.add(source.getDataItem(i), false);
		}

		series.fireSeriesChanged();
		return series;

	}

	/**
	 * Returns the temporary dataset converted to dBc/Hz. Spurs have not been replaced yet!
	 */
	public XYSeries getDBCPHZData() {
		final XYSeries series = new XYSeries(getDBCKey());
		if (dBcpHzTrace == null) {
			return series;
		}

		// The same offset or factor as in getData is applied, so this trace lines up with the
		// scaled main trace.
		final double convertedScaleFactor = getConvertedScaleFactor();

		for (int i = 0;
		     i < dBcpHzTrace.getItemCount();
		     i++) {
			final XYDataItem dataItem = dBcpHzTrace.getDataItem(i);
			if (yUnit == eUnit.nV_p_sqrt_Hz) {
				dataItem.setY(dataItem.getYValue() * convertedScaleFactor);
			} else {
				dataItem.setY(dataItem.getYValue() + convertedScaleFactor);
			}
			series.add(dataItem, false);
		}

		series.fireSeriesChanged();
		return series;
	}

	/**
	 * The dBc/Hz trace is used only when it exists, spurs are shown and the configured spur unit
	 * is dBc/Hz; otherwise the raw data is used. A scale of 20 dB adds 20 to each dB value, or
	 * multiplies each nV/sqrt(Hz) value by 10.
	 */
	public XYSeries getData() {
		final XYSeries series = new XYSeries(getKey());
		final XYSeries series1 = (dBcpHzTrace != null && ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc_p_Hz && isShowSpur()) ? dBcpHzTrace : data;
		if (series1 == null) {
			return series;
		}

		final double convertedScaleFactor = getConvertedScaleFactor();

		for (int i = 0;
		     i < series1.getItemCount();
		     i++) {
			final XYDataItem dataItem = series1.getDataItem(i);
			if (yUnit == eUnit.nV_p_sqrt_Hz) {
				dataItem.setY(dataItem.getYValue() * convertedScaleFactor);
			} else {
				dataItem.setY(dataItem.getYValue() + convertedScaleFactor);
			}
			series.add(dataItem, false);
		}

		series.fireSeriesChanged();
		return series;
	}

	/**
	 * Spurs are spliced in only when spurs are shown, the configured spur unit is dBc and the
	 * smoothed curve has points. Each spur must lie strictly between the lowest and highest
	 * frequency, beat its rep() level by more than spurMargin, and have a positive threshold and a
	 * non-zero rep().
	 */
	public XYSeries getSpuriousData() {
		final XYSeries smoothedData = getSmoothedData();
		final double miFreq = smoothedData.getMinX();
		final double maFreq = smoothedData.getMaxX();
		Log.d("  look at spurs: %b, %s, %b, %d", isShowSpur(), ConfigManager.getConfig().getMainPlotConfiguration().spurUnit, smoothedData.isEmpty(), spurList.size());
		if (isShowSpur() && ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc && !smoothedData.isEmpty()) {
			// j is not reset between spurs, so the scan only moves forward, and neighbours are
			// found correctly only when spurList is in rising frequency order. Because j is
			// incremented before the first test, j-1 is never below 0. Because the spur lies below
			// the maximum frequency, the scan stops on an existing point.
			int j = 0;
			smoothedData.getDataItem(0);
			for (final Spur spur : spurList) {
				if (!(spur.frequency > miFreq)) {
					continue;
				}
				if (!(spur.frequency < maFreq)) {
					continue;
				}
				if (!((spurMargin <= 0 ? spur.dBc() : spur.getValue(false, yUnit)) - spur.rep() > spurMargin && spur.threshold > 0 && spur.rep() != 0)) {
					continue;
				}
				// compare the spur frequency to the data frequency values.
				do {
					j++;
				}
				while (j < smoothedData.getItemCount() && smoothedData.getDataItem(j).getXValue() < spur.frequency);

				final XYDataItem lowItem = smoothedData.getDataItem(j);
				final double lowFreq = smoothedData.getDataItem(j - 1).getXValue();
				final double highFreq = lowItem.getXValue();
				final double lowVal = smoothedData.getDataItem(j - 1).getYValue();
				final double highVal = lowItem.getYValue();
				// linear interpolation between the neighbouring data points
				final double midVal = lowVal + ((spur.frequency - lowFreq) / (highFreq - lowFreq)) * (highVal - lowVal);

				// For example, neighbours at 100 Hz / -100 and 200 Hz / -110 with a spur at 150 Hz
				// give midVal -105. The three added points form a spike one x unit wide on each
				// side, rising from the interpolated floor to the spur value.
				smoothedData.add(spur.frequency - 1, midVal, false);
				smoothedData.add(spur.frequency, spur.getValue(false, yUnit), false);
				smoothedData.add(spur.frequency + 1, midVal, false);
			}
		}
		smoothedData.fireSeriesChanged();

		return smoothedData;
	}

	/**
	 * This repeats getSpuriousData, except that the threshold check is dropped and the peak uses
	 * the spur's plain dBc() value.
	 */
	public XYSeries getSpuriousDataUncorrected() {
		final XYSeries smoothedData = getSmoothedData();
		final double miFreq = smoothedData.getMinX();
		final double maFreq = smoothedData.getMaxX();
		if (isShowSpur() && ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc && !smoothedData.isEmpty()) {
			int j = 0;
			smoothedData.getDataItem(0);
			for (final Spur spur : spurList) {
				if (!(spur.frequency > miFreq)) {
					continue;
				}
				if (!(spur.frequency < maFreq)) {
					continue;
				}
				if (!((spurMargin <= 0 ? spur.dBc() : spur.getValue(false, yUnit)) - spur.rep() > spurMargin && spur.rep() != 0)) {
					continue;
				}
				// compare the spur frequency to the data frequency values.
				do {
					j++;
				}
				while (j < smoothedData.getItemCount() && smoothedData.getDataItem(j).getXValue() < spur.frequency);

				final XYDataItem lowItem = smoothedData.getDataItem(j);
				final double lowFreq = smoothedData.getDataItem(j - 1).getXValue();
				final double highFreq = lowItem.getXValue();
				final double lowVal = smoothedData.getDataItem(j - 1).getYValue();
				final double highVal = lowItem.getYValue();
				// linear interpolation between the neighbouring data points
				final double midVal = lowVal + ((spur.frequency - lowFreq) / (highFreq - lowFreq)) * (highVal - lowVal);

				// the uncorrected 'dBc' value of the spur is used.
				smoothedData.add(spur.frequency - 1, midVal, false);
				smoothedData.add(spur.frequency, spur.dBc(), false);
				smoothedData.add(spur.frequency + 1, midVal, false);
			}
		}

		smoothedData.fireSeriesChanged();
		return smoothedData;
	}

	public XYSeries getSmoothedData() {
		return getSmoothedData(getSmoothingAperture());
	}

	public XYSeries getSmoothedData(final double smoothingFactor) {
		return smooth(getData(), smoothingFactor);
	}

	public ArrayList<Spur> getSpurList() {
		return spurList;
	}

	/**
	 * Spurs are replaced by copies made with Spur's copy constructor, so later additions or
	 * removals in the given list do not reach this dataset. Unlike in the constructor, the plot
	 * info is stored as given rather than cloned. The series must not be null, since it is
	 * re-keyed at once.
	 */
	public void setData(XYSeries data, PlotInfo plotinfo, List<Spur> spurList) {
		this.spurList.clear();
		if (spurList != null) {
			for (final Spur spur : spurList) {
				this.spurList.add(new Spur(spur));
			}
		}

		this.plotinfo = plotinfo;
		this.data = data;
		this.data.setKey(getKey());
	}

	public void setPulsed(boolean pulsed, double pulseRate, double pulseWidth, double dutyCycle) {
		this.pulsed = pulsed;
		this.pulseRate = pulseRate;
		this.pulseWidth = pulseWidth;
		this.dutyCycle = dutyCycle;
	}

	public boolean isPulsed() {
		return pulsed;
	}
	
	public double getPulseRate() {
		return pulseRate;
	}
	public double getPulseWidth() {
		return pulseWidth;
	}
	public double getDutyCycle() {
		return dutyCycle;
	}

	/**
	 * Computes a centred moving average over an odd window of iaper points: the point count times
	 * the factor, at least 1, bumped to odd. For example, 100 points at 0.05 give 5, and at 0.04
	 * give 4, then 5. Points beyond either end are padded with the first or last y value, and x
	 * values are kept.
	 */
	private XYSeries smooth(XYSeries data, double smoothingFactor) {
		int iaper = (int) (data.getItemCount() * smoothingFactor);
		if (iaper < 1) {
			iaper = 1;
		}
		if (iaper % 2 == 0) {
			iaper++;
		}
		// A window of one, or a series of at most one point, would leave the curve unchanged, so
		// the input itself is returned.
		if (iaper == 1 || data.getItemCount() <= 1) {
			return data;
		}
		final XYSeries series = new XYSeries(data.getKey());

		double sum = 0;
		final double div = 1 / (double) iaper;

		// build up average value
		for (int i = -(iaper / 2) - 1; i < iaper / 2; i++) {
			if (i < 0) {
				sum += data.getDataItem(0).getYValue();
			} else {
				sum += data.getDataItem(i).getYValue();
			}
		}

		final int itemCount = data.getItemCount();
		for (int i = 0; i < itemCount; i++) {

			// Each step drops the value leaving the window and adds the one entering it. For iaper
			// 5 at i 0, the sum becomes 3·y0 + y1 + y2.
			if (i - iaper / 2 - 1 > 0) {
				// remove a value which no longer belongs to the surrounding.
				sum -= data.getDataItem(i - iaper / 2 - 1).getYValue();
			} else {
				// before the start, the first value is used.
				sum -= data.getDataItem(0).getYValue();
			}
			if (i + iaper / 2 < itemCount) {
				// add a new value which belongs to the surrounding.
				sum += data.getDataItem(i + iaper / 2).getYValue();
			} else {
				sum += data.getDataItem(itemCount - 1).getYValue();
			}
			series.add(data.getDataItem(i).getXValue(), sum * div, false);
		}
		series.fireSeriesChanged();
		return series;
	}

	public String getName() {
		return nameStr;
	}

	/**
	 * data must not be null here; both series are re-keyed so their keys follow the new name.
	 */
	public void setName(String name) {
		nameStr = name;
		data.setKey(getKey());
		if (dBcpHzTrace != null) {
			dBcpHzTrace.setKey(getDBCKey());
		}
	}

	public String getKey() {
		return nameStr + "_" + index;
	}

	public String getDBCKey() {
		return nameStr + "_dBcpHz_" + index;
	}

	public Color getColor() {
		return dataColor;
	}

	public void setColor(Color color) {
		dataColor = color;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	public eUnit getxUnit() {
		return xUnit;
	}

	public eUnit getyUnit() {
		return yUnit;
	}

	/**
	 * Also writes through to the held plot info's axes, so a plot info must be set.
	 */
	public void setUnit(eUnit xUnit, eUnit yUnit) {
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		plotinfo.axes.xUnit = xUnit;
		plotinfo.axes.yUnit = yUnit;

	}

	public Reference getReference() {
		return reference;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void clear() {
		data.clear();
		if (dBcpHzTrace != null) {
			dBcpHzTrace.clear();
		}
	}

	public int getNCorr() {
		return plotinfo.corr;
	}

	public int getNAver() {
		return plotinfo.aver;
	}

	public boolean isShowSpur() {
		return showSpur;
	}

	public double getSpurMargin() {
		return spurMargin;
	}

	public double getSmoothingAperture() {
		return smoothingAperture;
	}

	/**
	 * For nV/sqrt(Hz), the dB value becomes an amplitude ratio, sqrt(10^(dB/10)): 20 dB gives 10
	 * and 0 dB gives 1. Other units use the dB value directly as an offset, so 0 changes nothing
	 * in either case.
	 */
	private double getConvertedScaleFactor() {
		return yUnit == eUnit.nV_p_sqrt_Hz ? Math.sqrt(Math.pow(10, scaleFactorDB / 10.)) : scaleFactorDB;
	}

	public double getScaleFactor() {
		return scaleFactorDB;
	}

	public void setSpurHandling(boolean showSpur, double spurMargin) {
		this.showSpur = showSpur;
		this.spurMargin = spurMargin;
	}

	public void setSmoothing(double aperture) {
		smoothingAperture = aperture;
	}

	/**
	 * copy() calls this after setData, so the freshly copied spur objects receive the scale too.
	 */
	public void setScaleFactor(double scaleFactorDB) {
		this.scaleFactorDB = scaleFactorDB;
		// also apply to the spur objects.
		for (final Spur spur : getSpurList()) {
			spur.setScaleFactor(scaleFactorDB);
		}
	}

	/**
	 * The constructor receives the scaled getData() series, so setData then swaps in an unscaled
	 * raw copy, and the dBc/Hz trace is likewise replaced by an unscaled copy. setScaleFactor then
	 * restores the scale without applying it twice. The clone takes a new index and therefore
	 * different keys.
	 */
	public PlotDataset copy() {
		final PlotDataset clone = new PlotDataset(getName(), getMeasurementType(), reference, getPlotInfo(), getData(), getDBCPHZData(), getColor(), isVisible(), isSelected());
		// override the data copy with this raw copy.
		clone.setData(getRawData(), getPlotInfo() == null ? null : getPlotInfo().createClone(), getSpurList());
		// set the set spur data to copy exactly
		clone.setSpurData(copySeries(dBcpHzTrace, getDBCKey()));
		clone.setScaleFactor(getScaleFactor());
		clone.setSmoothing(getSmoothingAperture());
		clone.setSpurHandling(isShowSpur(), getSpurMargin());
		clone.setShowShadowTrace(isShowShadowTrace());
		return clone;
	}

	/**
	 * @param b
	 *            the showShadowTrace to set
	 */
	public PlotDataset setShowShadowTrace(boolean b) {
		showShadowTrace = b;
		return this;
	}

	/**
	 * @return the showShadowTrace
	 */
	public boolean isShowShadowTrace() {
		return showShadowTrace;
	}

	/**
	 * @param shtr
	 *            the shadowtrace to set
	 */
	public PlotDataset setShadowTrace(double[] shtr) {
		shadowData = shtr;
		return this;
	}

	/**
	 * @return the shadowtrace
	 */
	public double[] getShadowTrace() {
		return shadowData;
	}

	/**
	 * Returns a shadow trace respecting the scale factor. if nV/sqrt(Hz): use sqrt; dBc/Hz use direct
	 */
	public double[] getPlotShadowTrace() {
		// Returns a new array, shifted or multiplied as in getData, and leaves the held array
		// unchanged.
		if (shadowData == null) {
			return null;
		}
		final double data[] = new double[shadowData.length];
		final double convertedScaleFactor = getConvertedScaleFactor();
		for (int i = 0;
		     i < data.length;
		     i++) {
			if (yUnit == eUnit.nV_p_sqrt_Hz) {
				data[i] = shadowData[i] * convertedScaleFactor;
			} else {
				data[i] = shadowData[i] + convertedScaleFactor;
			}
		}
		return data;
	}

	public eUnit getShadowUnit() {
		// the shadowdata is always dBc/Hz!
		return eUnit.dBc_p_Hz;
	}

	/**
	 * @return the isTrace
	 */
	public boolean isTrace() {
		return isTrace;
	}

	/**
	 * @param b
	 *            the isTrace to set
	 */
	public void setIsTrace(boolean b) {
		isTrace = b;
	}

	/**
	 * @return the measurementType
	 */
	public PlotMeasurementType getMeasurementType() {
		return type;
	}

	/**
	 * @param measurementType
	 *            the measurementType to set
	 */
	public PlotDataset setMeasurementType(PlotMeasurementType measurementType) {
		type = measurementType;
		return this;
	}

	/** sets a new series for the dBc trace */
	public void setSpurData(XYSeries dBcpHzTrace) {
		this.dBcpHzTrace = dBcpHzTrace;
		if (dBcpHzTrace != null) {
			dBcpHzTrace.setKey(getDBCKey());
		}
	}
}
