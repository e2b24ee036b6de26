package dorrito.apph.gui.tabs;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.Tab;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A tab for the transient analyzer, showing the wide band frequency,
 * narrow band frequency/power/phase and constellation charts.
 */
public class TransientAnalyzerTab extends Tab {
	
	/** The flag to block axis change listeners while syncing ranges. */
	private static boolean blockTimeAxisSync = false;

	/** The chart for wide band frequency tab. */
	private JFreeChart wbFreqChart;
	
	/** The chart for narrow band frequency tab.*/
	private JFreeChart nbFreqChart;
	
	/** The chart for narrow band power tab.*/
	private JFreeChart nbPowerChart;
	
	/** The chart for narrow band phase tab.*/
	private JFreeChart nbPhaseChart;
	
	/** The chart for constellation tab.*/
	private JFreeChart constellChart;
	
	private XYSeriesCollection constellDataset;
	
	private JFreeChart nbFreqChart_copy;
	
	/**
	 * Core: Set fixed values for the nbFreq axis range
	 * @param lowerBound the lower bound of the frequency range
	 * @param upperBound the upper bound of the frequency range
	 */
	protected void setFixNBFreqRange(double lowerBound, double upperBound) {
		// The fixed ranges are applied only when setZoomDomain reports false, so a domain the user
		// has zoomed is left as it is.
		if (!setZoomDomain(getNBFreqChartPanel())) {
			if (TransientManager.autoNbFreqRangeYAxis) {
				getNBFreqChart().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.10);
				// The copy chart gets the same range settings so both narrow band frequency views
				// always match.
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setAutoRange(true);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setLowerMargin(0.10);
				getNBFreqChart_copy().getXYPlot().getRangeAxis().setUpperMargin(0.10);
			} else {
				// The axis shows the offset from the center, so the range is centered on zero
				Range range = new Range(-(upperBound-lowerBound)/2, (upperBound-lowerBound)/2);
				// The margins are cleared so the fixed range is shown exactly, without the 10
				// percent padding used in auto mode.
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
				// The time axis starts at minus the trigger offset, so time zero falls on the
				// trigger. With a span of 10 and an offset of 2, the axis runs from -2 to 8.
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
		// Creates the dataset lazily with one empty series, so the chart always has a series 0 for
		// the renderer settings.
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
		// This assumes getConstellDataset has already created the collection. Calling it earlier
		// throws a NullPointerException.
		constellDataset.removeAllSeries();
		constellDataset.addSeries(series);
	}
	
	/**
	 * Sync the time axis ranges for all transient plots so the x-axis stays consistent.
	 *
	 * @param range the updated time axis range
	 */
	protected void syncTimeAxisRanges(Range range) {
		// Setting each domain axis fires its change listener, which calls back into this method.
		// Without this guard the four charts would keep re-syncing each other in an endless loop.
		if (blockTimeAxisSync) {
			return;
		}
		// The flag is reset in finally so an exception while setting a range cannot leave the sync
		// blocked for good. The flag is static, so it is shared by every instance of this tab.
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
		if (wbFreqChart == null) {
			wbFreqChart = ChartFactory.createXYLineChart(null, null, String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_FREQ), Lang.get(Lang.Str.UNIT_HZ)), getWBFreqDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(wbFreqChart, true);
		((NumberAxis)wbFreqChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		wbFreqChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		// Synch the time axes of all plots.
		getWBFreqChart().getXYPlot().getDomainAxis().addChangeListener(new AxisChangeListener() {
			@Override
			public void axisChanged(AxisChangeEvent event) {
				// Every time-axis change, including one made by this sync, passes its current
				// range to the other charts, so zooming one plot moves all of them.
				syncTimeAxisRanges(getWBFreqChart().getXYPlot().getDomainAxis().getRange());
			}
		});
		((NumberAxis)getWBFreqChart().getXYPlot().getDomainAxis()).setNumberFormatOverride(TIME_AXIS_FORMAT);
		
		// The format of Y
		final NumberAxis xAxis = (NumberAxis) wbFreqChart.getXYPlot().getRangeAxis();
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
				int sigBits = getSignificantBitsFromAxisRange(xAxis.getRange());
				// The axis values are in MHz, so the prefix exponent is 6 minus the shift. A range
				// of 0.001 to 0.004 gives a shift of 3 and prefix exponent 3, so the value 0.002
				// is shown as 2 with the kilo prefix.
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
				double lowerAbs = Math.abs(range.getLowerBound());
				double upperAbs = Math.abs(range.getUpperBound());
				// Takes the decade of each bound's magnitude, rounded down to a multiple of three,
				// and negates the larger one. For a range of 1.5e6 to 2.5e6 both give 6, so the
				// result is -6 and labels are scaled by 1e-6. A bound of exactly zero gives log10
				// of zero, which is negative infinity, so the other bound decides the result.
				return (int) - (Math.max((3 * Math.floor(Math.log10(lowerAbs) / 3.0)), (3 * Math.floor(Math.log10(upperAbs) / 3.0))));
			}

			@Override
			public Number parse(String source, ParsePosition parsePosition) {
				// Parsing is not supported. These formatters are used only to render axis labels.
				return null;
			}
		};
		((NumberAxis)wbFreqChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(formatter);

		}
		return wbFreqChart;
	}

	private JFreeChart getNBFreqChart() {
		if (nbFreqChart == null) {
			nbFreqChart = ChartFactory.createXYLineChart(null, null,
					String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_FREQ), Lang.get(Lang.Str.UNIT_HZ)), getNBFreqDataset(), PlotOrientation.VERTICAL,
					false, false, false);
			ConfigManager.colorizeChart(nbFreqChart, true);
			((NumberAxis)nbFreqChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			nbFreqChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

			// This passes center and span converted from Hz to MHz. The method only uses their
			// difference, so the axis becomes plus or minus half the span around zero. This call
			// builds the copy chart first, because setFixNBFreqRange also configures the copy.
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
						DecimalFormat format = new DecimalFormat("0.###");
						// A range with both bounds at the center picks the shift from the center
						// alone. The center is used in Hz here, so the prefix exponent is just the
						// negated shift, unlike the MHz offsets in the other branch.
						int sigBits = getSignificantBitsFromAxisRange(new Range(TransientManager.nbFreqCenter, TransientManager.nbFreqCenter));
						return String.format("%s%s", format.format(TransientManager.nbFreqCenter * Math.pow(10, sigBits)),
								UnitConverter.getPrefix(-sigBits));
					} else {
						// The explicit plus sign marks nonzero labels as offsets from the center.
						// The negative subpattern only supplies the minus sign, so negative labels
						// keep the same digits as the positive pattern.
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
						// The copy chart uses the same labelling as the main narrow band chart, so
						// any change to one formatter has to be repeated in the other.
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
			nbPowerChart = ChartFactory.createXYLineChart(null, null, String.format("%s [%s]", Lang.get(Lang.Str.TRAN_PLOT_YLABEL_POW), Lang.get(Lang.Str.UNIT_DB)), getNBPowerDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(nbPowerChart, true);
		((NumberAxis)nbPowerChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		nbPowerChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		// Sets the default power window in dB. It is applied only when power auto-ranging is off.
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
			updateConstellDataset();
			constellChart = ChartFactory.createXYLineChart(null,
					String.format("%s", Lang.get(Lang.Str.TRAN_CONSTALL_XLABEL)),
					String.format("%s", Lang.get(Lang.Str.TRAN_CONSTALL_YLABEL)),
					getConstellDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(constellChart, true);
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)
				constellChart.getXYPlot().getRenderer();
		// Each constellation sample is drawn as a filled 4-pixel dot with no connecting lines.
		renderer.setSeriesLinesVisible(0, false);

		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setSeriesShape(0, new Ellipse2D.Double(-2.0, -2.0, 4.0, 4.0));

		
		((NumberAxis)constellChart.getXYPlot().getDomainAxis()).setRange(-1.1, 1.1);
		((NumberAxis)constellChart.getXYPlot().getRangeAxis()).setRange(-1.1, 1.1);
		// The fixed-range call also stores -1.1 to 1.1 as the default auto range on the vertical
		// axis, so resetting the zoom returns to that window. The horizontal axis gets only a
		// plain setRange.
		setFixConstellRange(-1.1, 1.1);
		}
		return constellChart;
	}
}
