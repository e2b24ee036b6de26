package dorrito.apph.gui.tabs;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.threadmanager.Helper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.axis.ValueAxis;

public class TransientAnalyzerTab extends Tab {
	
    /**
     * Order of the entries in the channel selection combo box. Index 0 is the initial selection.
     */
    private final ChanSel[] channelSel = new ChanSel[] {ChanSel.WB_FREQ_NB_FREQ, ChanSel.WB_FREQ_NB_POW, ChanSel.NB_FREQ_NB_POW};
    
    private JTextField triggerLevel1TextField, triggerLevel2TextField;
    
    private Marker3 triggerSingle, triggerWindow;
    private Marker3 markerBurstMode1, markerBurstMode2;
    private Marker3 marker1Wide, marker2Wide, marker1Narrow, marker2Narrow;
    private Marker3 triggerExternal;
    private Marker3 markerNarrowBandWide;
    
    private JCheckBox wbFreqAutoRangeCheckBox, nbFreqAutoRangeCheckBox;
    private JPanel wbFreqPlotPanel, nbFreqPlotPanel, nbPowerPlotPanel, nbPhasePlotPanel;
    private JComboBox<ChanSel> channelSelectionComboBox;
    private MarkerChartPanel wbFreqChartPanel, nbFreqChartPanel, nbPowerChartPanel, nbPhaseChartPanel;
    
    private MarkerChartPanel nbFreqChartPanel_copy;
    private JPanel nbFreqPlotPanel_copy;
    private JCheckBox nbFreqAutoRangeCheckBox_copy;
    private JCheckBox nbAutoPhaseCorrectionCheckBox;
   
    /**
     * Each entry names the pair of plots shown together. The text is built once from Lang when the
     * enum class loads, so a later language change does not update these labels.
     */
    public enum ChanSel {
        WB_FREQ_NB_FREQ(Lang.get(Lang.Str.TRAN_CHAN_SEL_WBF)+" + "+Lang.get(Lang.Str.TRAN_CHAN_SEL_NBF)), 
        WB_FREQ_NB_POW(Lang.get(Lang.Str.TRAN_CHAN_SEL_WBF)+" + "+Lang.get(Lang.Str.TRAN_CHAN_SEL_NBPW)), 
        NB_FREQ_NB_POW(Lang.get(Lang.Str.TRAN_CHAN_SEL_NBF)+" + "+Lang.get(Lang.Str.TRAN_CHAN_SEL_NBPW));
    	
    	String text;
    	ChanSel(String text) { this.text = text; }
    	@Override
    	public String toString() { return this.text; }
    	
    }


    /**
     * Lazily creates the channel selection combo box once and returns the same instance
     * afterwards. The entries come from channelSel in their declared order.
     */
    private JComboBox<ChanSel> getChannelSelectionComboBox() {


        if (channelSelectionComboBox == null) {
        	channelSelectionComboBox = new JComboBox<ChanSel>(channelSel);
        	channelSelectionComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
	                refreshChannelSelection();
				}
        	});
            // Selecting index 0 here fires the listener just added, so refreshChannelSelection
            // runs once while the combo box is built. It runs on the first call to this getter.
            channelSelectionComboBox.setSelectedIndex(0);
        }
        return channelSelectionComboBox;
    }


    private MarkerChartPanel getWBFreqChartPanel() {
        if (wbFreqChartPanel == null) {
            // Overrides make autorange return to the configured wide-band limits instead of
            // fitting the data. They also route save-as to userSavePlotToFile.
            wbFreqChartPanel = new MarkerChartPanel(getWBFreqChart()) {
                
                private static final long serialVersionUID = -1841381239680283636L;
                
                @Override
                public void restoreAutoBounds() {
                        setFixWBFreqRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);
                }

                // Shifts the time axis so that the marker sits at the given fraction of the visible width
                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        ValueAxis domainData = getWBFreqChart().getXYPlot().getDomainAxis();
                        // Only the width is taken from the current axis. The lower bound is
                        // subtracted out and does not carry into the new range.
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
                        // The new range keeps the current width and places time zero at fraction
                        // newMarkX of it. For example, width 1000 with newMarkX 0.25 gives -250 to
                        // 750, so zero sits a quarter of the way in. The old lower bound only
                        // serves to measure the width; the axis is not panned from where it was.
                        getWBFreqChart().getXYPlot().getDomainAxis().setRange(-newMarkX * currXWidth, (1 - newMarkX) * currXWidth);
                }

                @Override
                public void doSaveAs() throws IOException {
                    userSavePlotToFile();
                }
            };
            // Initial view: 0 to 1000 on the time axis, with the frequency axis set to the
            // configured wide-band limits. restoreAutoBounds returns the frequency axis to those
            // same limits.
            wbFreqChartPanel.getChart().getXYPlot().getDomainAxis().setRange(0, 1000);
            wbFreqChartPanel.getChart().getXYPlot().getRangeAxis().setRange(TransientManager.wbRange.lowMHz, TransientManager.wbRange.highMHz);
            // The large maximum and small minimum draw sizes let the chart render at the panel's
            // real size instead of being scaled from a fixed buffer.
            wbFreqChartPanel.setMaximumDrawHeight(10000);
            wbFreqChartPanel.setMaximumDrawWidth(10000);
            wbFreqChartPanel.setMinimumDrawWidth(10);
            wbFreqChartPanel.setMinimumDrawHeight(10);
            // Arrays.asList takes the marker references as they are when this getter first runs. A
            // marker field assigned later does not appear in this list.
            List<Marker3>list = Arrays.asList(triggerSingle, triggerWindow, marker1Wide, marker2Wide, triggerExternal, markerNarrowBandWide);
            // Marker positions are given in seconds on the time axis and MHz on the value axis,
            // matching the domain and range units of the chart.
            wbFreqChartPanel.setMarkers3(list, ISample.eUnit.s, ISample.eUnit.MHz);
            wbFreqChartPanel.setMouseWheelEnabled(true);
            wbFreqChartPanel.setMarkerDraggable(true);
            wbFreqChartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Each mouse release re-reads both trigger text fields into TransientManager,
                    // so the stored levels follow whatever the fields hold at that moment. The
                    // 1000 is passed to Helper.str2Double with each field's text.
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
                        // TransientManager stores center and span in Hz, while the axis is in MHz,
                        // so both are divided by 1e6 and the span is halved around the center. For
                        // example, a center of 100e6 and a span of 2e6 give 99 to 101 MHz.
                        setFixNBFreqRange((TransientManager.nbFreqCenter/1e6 - TransientManager.nbFreqSpan/1e6/2), (TransientManager.nbFreqCenter/1e6 + TransientManager.nbFreqSpan/1e6/2));
                }

                @Override
                public void restoreBoundsOnMarkerMove(double newMarkX) {
                        // The width is read from the narrow-band frequency chart's axis. The range
                        // computed from it is then written to the axis on the following line.
                        ValueAxis domainData = getNBFreqChart().getXYPlot().getDomainAxis();
                        double currXPos = domainData.getLowerBound();
                        double currXWidth = domainData.getUpperBound() - currXPos;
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
            // Markers on this chart are offset by the center frequency in MHz, which matches the
            // centered axis set in restoreAutoBounds.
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
        if (nbFreqChartPanel_copy == null) {
            // This chart has no marker-move override, so marker moves use MarkerChartPanel's own
            // behavior. Its marker list also includes the two burst mode markers, which the main
            // narrow-band chart does not carry.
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
                        // Autorange on the power chart always restores the fixed span -15 to +1.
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
            // The power and phase charts carry only the two narrow markers and the external
            // trigger, with no single or window trigger markers.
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
                        // Autorange on the phase chart always restores the full -180 to +180
                        // degree circle.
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
            // The phase axis starts at the full circle, the same range restoreAutoBounds returns
            // to.
            nbPhaseChartPanel.getChart().getXYPlot().getRangeAxis().setRange(-180, 180);
        }
        return nbPhaseChartPanel;
    }

    
    private JPanel getWBFreqPlotPanel() {
        if (wbFreqPlotPanel == null) {
        	wbFreqPlotPanel = new JPanel(new MigLayout("insets 0, gap 0", "", ""));

            wbFreqPlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            // Labels are taken by fixed index: 0 for wide-band frequency, 1 for narrow-band
            // frequency, 2 for power and 3 for phase. getChannelSelectionLabel must return at
            // least four entries.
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
        	// With hidemode 3, hidden components take no space, so the layout closes up when parts
        	// of this panel are hidden.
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
        	nbPhasePlotPanel = new JPanel(new MigLayout("insets 0, gap 0, hidemode 3", "", ""));

            nbPhasePlotPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            // The phase header holds three components in its first row. The chart spans every
            // column so it fills the full width beneath them.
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
    		// This only stores the flag in TransientManager. Whatever reads enableAutoPhaseCorr
    		// applies it.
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
                    // The flag is stored first, then the fixed wide-band range is applied.
                    // setFixWBFreqRange is called the same way whether the box was checked or
                    // cleared.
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
                    TransientManager.autoNbFreqRangeYAxis = nbFreqAutoRangeCheckBox.isSelected();
                    // Mirrors the state into the copy panel's checkbox so both views show the same
                    // autorange setting. setSelected does not fire that checkbox's ActionListener.
                    nbFreqAutoRangeCheckBox_copy.setSelected(TransientManager.autoNbFreqRangeYAxis);
                    // Same Hz-to-MHz centered range as the chart's restoreAutoBounds.
                    setFixNBFreqRange((TransientManager.nbFreqCenter/1e6 - TransientManager.nbFreqSpan/1e6/2), (TransientManager.nbFreqCenter/1e6 + TransientManager.nbFreqSpan/1e6/2));
                }
            });
        }
        return nbFreqAutoRangeCheckBox;
    }

}
