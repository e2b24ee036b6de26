package dorrito.apph.gui.tabs;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

public class TransientAnalyzerTab extends Tab {

    private static final Map<String, Integer> timeResolutionTToDivMap = new HashMap<>();
    private static final List<String> timeResolutionTToDivlist = new ArrayList<>();
    private static boolean blockTimeResolutionUpdates = false;

    private APComboBox<String> timeSpanComboBox;
    private APComboBox<String> wideBandSpanSamplingRateComboBox;

    private boolean blockNBFreqSpanUpdate = false;

    private JLabel wideBandTimeResolutionLabel;
    private JLabel wideBandTimeSpanLabel;

    private JCheckBox nbFreqAutoRangeCheckBox_copy;
    private JCheckBox nbPowerAutoRangeCheckBox;
    private JCheckBox nbPhaseAutoRangeCheckBox;
    private JCheckBox nbPhaseUnwrapCheckBox;
    private JCheckBox nbFreqAutoRangeCheckBox;

    private JCheckBox getNBFreqAutoRangeCheckBox_copy() {
        if (nbFreqAutoRangeCheckBox_copy == null) {
            nbFreqAutoRangeCheckBox_copy = new JCheckBox(Lang.get(Str.TRAN_PLOT_AUTORANGE));
            nbFreqAutoRangeCheckBox_copy.setFocusPainted(false);
            nbFreqAutoRangeCheckBox_copy.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // This is a second auto-range box for the same setting, and the original box
                    // is kept in sync with it.
                    TransientManager.autoNbFreqRangeYAxis =
                        nbFreqAutoRangeCheckBox_copy.isSelected();
                    nbFreqAutoRangeCheckBox.setSelected(TransientManager.autoNbFreqRangeYAxis);
                    // The fixed range is center ± span/2 in MHz. A 100e6 Hz center with a 50e6 Hz
                    // span gives 75 to 125.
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
                    // A fixed power range of -15 to 1 is used whenever auto-range is off.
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
                TransientManager.enableNarrowBandAutoUnwrapping =
                    nbPhaseUnwrapCheckBox.isSelected();
            });
        }
        return nbPhaseUnwrapCheckBox;
    }

    private APComboBox<String> getTimeSpanComboBox() {
        if (timeSpanComboBox == null) {
            final Map<String, Double> strToSpanMap = new HashMap<>();
            final List<String> spanStrList = new ArrayList<>();
            // Produces 1-2-5 steps from 10 µs upward, plus 30 s and 60 s. Entry index 6 is the 1
            // ms span.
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
                    TransientManager.wbTimeSpan =
                        strToSpanMap.get(timeSpanComboBox.getSelectedItem());
                    ActionListener[] actionListeners =
                        getTimeResolutionComboBox().getActionListeners();
                    // Update the time resolution to make sure the new selected span is realizable
                    for (ActionListener listener : actionListeners)
                        listener.actionPerformed(e);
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
            // Setting the index fires the listener, which also writes wbTimeSpan and reconciles
            // the resolution.
            timeSpanComboBox.setSelectedIndex(6);
        }
        return timeSpanComboBox;
    }

    private void addTimeSpanToMap(double span, Map<String, Double> map,
                                  List<String> list) {
        // The displayed string is the map key, so two spans that format identically share one
        // entry.
        String spanStr = String.format("%s", getTimeSpanString(span));
        map.put(spanStr, span);
        list.add(spanStr);
    }

    private String getTimeSpanString(double spanInSec) {
        String str;
        // Spans of 1000 s and longer are shown in hours: 3600 s shows as "1.0" hours, and 60 s
        // shows as "1.0" minutes.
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

    /**
     * The selection is restored by index, not by span. The first entry is SPAN_80M only on devices
     * with FPGA 2A or higher, so the same index can name a different span after a device change.
     */
    private void refreshNBFreqSpanComboBox() {
        // Held true while the items are rebuilt, and cleared in finally, so an exception cannot
        // leave updates blocked.
        blockNBFreqSpanUpdate = true;
        int id = this.getNarrBandFreqSpanComboBox().getSelectedIndex();

        try {
            this.getNarrBandFreqSpanComboBox().removeAllItems();
            if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) {
                this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_80M);
            }
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_50M);
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_1M25);
            this.getNarrBandFreqSpanComboBox().addItem(NarrowBandSpan.SPAN_0M2);
        } finally {
            blockNBFreqSpanUpdate = false;
            if (id == -1)
                id = this.getNarrBandFreqSpanComboBox().getSelectedIndex();
            this.getNarrBandFreqSpanComboBox().setSelectedIndex(id);
            updateFrequencySpan();
        }
    }

    /**
     * Rebuilds the divider table from the current device's base sampling rate. The order is 4, 8,
     * 16, 32, 64, then 125, 250, 625 times each power of ten up to 6250000, and finally 12500000.
     * Index 6 is divider 250.
     */
    private void refreshTimeResolutionComboBox() {
        // The flag is static, so it is shared by every instance of this tab. While it is set, the
        // resolution listener ignores the events fired by removeAllItems and addItem.
        blockTimeResolutionUpdates = true;
        // The previous divider is remembered by value, because the strings change when the
        // sampling rate changes. It defaults to 250, the index 6 entry.
        int lastDiv = timeResolutionTToDivMap.getOrDefault(getTimeResolutionComboBox().getSelectedItem(), 250);
        try {
            timeResolutionTToDivlist.clear();
            timeResolutionTToDivMap.clear();

            double baseSamplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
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

            // Integer arithmetic: 1000*i/8 gives 125, 1250, 12500 and so on, with no truncation
            // for these i.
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
            // The selection is restored only when the old divider still has an entry. Two dividers
            // that format to the same string share one map key.
            for (Object o : timeResolutionTToDivMap.keySet()) {
                if (timeResolutionTToDivMap.get(o) == lastDiv) {
                    getTimeResolutionComboBox().setSelectedItem(o);
                    break;
                }
            }
        }
    }

    /**
     * Built lazily. The table is filled before the listener is attached, so filling it fires no
     * updates. The default selection at index 6 is divider 250.
     */
    private APComboBox<String> getTimeResolutionComboBox() {
        if (wideBandSpanSamplingRateComboBox == null) {
            wideBandSpanSamplingRateComboBox = new APComboBox<String>();

            // Create time resolution string list
            refreshTimeResolutionComboBox();

            wideBandSpanSamplingRateComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (blockTimeResolutionUpdates)
                        return;

                    // Only allow times that can be done with the narrow band filter
                    if (TransientManager.enableNb) {
                        // Narrow-band filters need a minimum divider: SPAN_1M25 disables entries
                        // below index 3 (divider 32), and SPAN_0M2 disables entries below index 7
                        // (divider 625).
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
                    TransientManager.wbTimeDiv = timeResolutionTToDivMap.get(divString);
                    // Store the chosen divider first, because fixTransientDivider reads it from
                    // TransientManager.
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

        // Runs after the capture-size checks, so the narrow-band minimum takes priority over the
        // upper sample limit.
        while (newDiv < minDiv) {
            divStr = findNextLargerDiv(newDiv, divStr, timeResolutionTToDivlist, timeResolutionTToDivMap);
            newDiv = timeResolutionTToDivMap.get(divStr);
        }

        if (newDiv != div) {
            getTimeResolutionComboBox().setSelectedItem(divStr);
            div = timeResolutionTToDivMap.get(wideBandSpanSamplingRateComboBox.getSelectedItem());
        }

        // In burst mode the divider is recomputed from the span alone and replaces the value found
        // above. The threshold equals span * baseRate / 524288, and the smallest listed divider
        // strictly above it is taken.
        if (TransientManager.burstMode) {
            String burstDivStr = findNextLargerDiv((int) (TransientManager.wbTimeSpan / 262144.0
                    / (2.0 / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())), divStr,
                    timeResolutionTToDivlist, timeResolutionTToDivMap);
            div = timeResolutionTToDivMap.get(burstDivStr);
        }

        TransientManager.wbTimeDiv = div;

        // Selects by value rather than by string, because the burst branch may choose a divider
        // that is not the current entry.
        for (String key : timeResolutionTToDivMap.keySet()) {
            if (timeResolutionTToDivMap.get(key) == div) {
                getTimeResolutionComboBox().setSelectedItem(key);
                break;
            }
        }
    }

    /**
     * Returns oldKey unchanged when no larger divider exists, so the result never leaves the
     * table.
     */
    private String findNextLargerDiv(double oldDiv, String oldKey, List<String> keys,
                                     Map<String, Integer> divTable) {
        String newkey = oldKey;
        double newDiv = Double.MAX_VALUE; // Find the smallest larger divider
        for (String key : keys) {
            double compDiv = (double) divTable.get(key);
            if (compDiv > oldDiv && compDiv < newDiv) {
                newDiv = compDiv;
                newkey = key;
            }
        }
        return newkey;
    }

    /**
     * Returns oldKey unchanged when no smaller divider exists.
     */
    private String findNextSmallerDiv(double oldDiv, String oldKey, List<String> keys,
                                      Map<String, Integer> divTable) {
        String newkey = oldKey;
        double newDiv = 0.0; // Find the largest smaller divider
        for (String key : keys) {
            double compDiv = (double) divTable.get(key);
            if (compDiv < oldDiv && compDiv > newDiv) {
                newDiv = compDiv;
                newkey = key;
            }
        }
        return newkey;
    }

    private void addDividerToMap(int div, double baseSamplingRate,
                                 Map<String, Integer> map, List<String> list) {
        double timeRes = div / baseSamplingRate;
        String str = String.format("%s", getTimeResolutionString(timeRes));
        map.put(str, div);
        list.add(str);
    }

    private String getTimeResolutionString(double resInSec) {
        String str;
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
        if (wideBandTimeSpanLabel == null) {
            wideBandTimeSpanLabel = new JLabel(Lang.get(Str.TRAN_GENERAL_SPAN));
            wideBandTimeSpanLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return wideBandTimeSpanLabel;
    }

    private JLabel getWBTimeResolutionLabel() {
        if (wideBandTimeResolutionLabel == null) {
            wideBandTimeResolutionLabel = new JLabel(Lang.get(Str.TRAN_GENERAL_RESOLUTION));
        }
        return wideBandTimeResolutionLabel;
    }

    protected void setFixWBFreqRange(double min, double max) {
        // While the chart is zoomed, the axes are left alone.
        if (setZoomDomain(getWBFreqChartPanel()))
            return;

        if (TransientManager.autoWbFreqRangeYAxis) {
            getWBFreqChart().getXYPlot().getRangeAxis().setAutoRange(true);
            // Auto-range keeps a 10% margin. The fixed branch removes the margin so that min and
            // max are exact, and sets the default auto range so a reset also returns to them.
            getWBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.1);
            getWBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.1);
        } else {
            Range range = new Range(min, max);
            getWBFreqChart().getXYPlot().getRangeAxis().setLowerMargin(0.0);
            getWBFreqChart().getXYPlot().getRangeAxis().setUpperMargin(0.0);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis())
                    .setDefaultAutoRange(range);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis())
                    .setAutoRange(false);
            ((NumberAxis) getWBFreqChart().getXYPlot().getRangeAxis()).setRange(range);
        }

        // The time axis starts at the negative trigger offset. A 1 ms span with a 0.2 ms offset
        // shows -0.2 ms to 0.8 ms.
        double startTime = -TransientManager.triggerOffset;
        double stopTime = TransientManager.wbTimeSpan - TransientManager.triggerOffset;
        getWBFreqChart().getXYPlot().getDomainAxis().setRange(startTime, stopTime);
    }
}
