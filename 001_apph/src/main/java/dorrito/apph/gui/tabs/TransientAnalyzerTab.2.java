package dorrito.apph.gui.tabs;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.marker.MarkerListener;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.MarkerChartPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;

public class TransientAnalyzerTab extends Tab {
	
	/**
	 * Static, so the guard is shared by every instance of this tab. It is only true for the span
	 * of a single setX call inside a narrow-marker listener.
	 */
	private static boolean 				blockMarkerUpdate 	= false;
	
	private boolean 					updateConstellData 	= false;
	private JPanel 						timeplotPanel;
	private JFreeChart					constellChart;
	private Marker3 					triggerSingle, triggerWindow, markerBurstMode1, markerBurstMode2, marker1Wide, marker2Wide, marker1Narrow, marker2Narrow, triggerExternal, markerNarrowBandWide;
	private JPanel 						burstPanel;
	private JPanel						constellPanel;
	private JTabbedPane 				transientPlotTabs;

	private JPanel 						generalConfigPanel;
	private JPanel 						wbConfigPanel;
	private JPanel 						nbConfigPanel;

	private JLabel[] triggerLabels;

	private boolean blockNarrowBandCenterFreqUpdates = false;
	
	/*
	 * Give all time plots the same fixed range axis space so their x axes line up.
	 */
	private void alignPlots() {
		// The left and right widths are fixed so the data areas of all four charts begin and end
		// at the same pixel. Changing one chart's axis labels then cannot shift only that chart.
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
	 * Clears the tab and builds it again from the cached panel, so calling this again does not
	 * duplicate components.
	 */
	private void adaptGUI() {
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));
		add(getTransientPanel(), "grow, push");
		refreshChannelSelection();
	}

	private void createMarkers() {
		
		Color color1 = new Color(0.8f, 0.2f, 0.8f, 1f);
		Color color2 = new Color(0.0f, 0.0f, 1.0f, 1f);
		Color color3 = new Color(0.0f, 0.6f, 0.2f, 1f);
		
		BasicStroke stroke1 = new BasicStroke(1.0f);
		BasicStroke stroke2 = new BasicStroke(1.3f);

		marker1Wide 	= new Marker3(0.01, 0.0, color1, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker1Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Wide 	= new Marker3(0.02, 0.0, color2, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker2Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		
		marker1Narrow	= new Marker3(0.01, 0.0, color1, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker1Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Narrow 	= new Marker3(0.02, 0.0, color2, Marker3.Orientation.VERTICAL, null, 0.0, stroke1).setSnapValueToCurve(true);
		marker2Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		
		// Only moves on narrow to wide are guarded. The flag is set while the wide marker is
		// moved, so its echo back to marker1Narrow returns here without moving the wide marker
		// again, which ends the loop after one round trip.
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
		// This listener has no guard and always forwards to the narrow marker. The narrow marker's
		// listener breaks the cycle, so removing the check there would recurse between the two
		// markers.
		marker1Wide.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				marker1Narrow.setX(value);
			}
		});
		// Same one-pass guard as the first marker pair, sharing the same static flag.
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
		
		// The marker works in the units TransientManager.triggerHysteresis uses divided by 1e6.
		// For example, a stored hysteresis of 2500 shows as a range of 0.0025. The range listener
		// multiplies by 1e6 to store it back.
		triggerSingle 	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.NONE, Color.blue, TransientManager.triggerHysteresis / 1000000, stroke2);
		triggerSingle.setDrawLines(true).setDrawValue(true).setDependOnTriggerOffset(true);
		triggerSingle.setRange(true, TransientManager.triggerHysteresis / 1000000, Marker3.Orientation.VERTICAL, Color.blue);
		triggerSingle.addRangeListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {								
				TransientManager.triggerHysteresis = value * 1000000;
				getHysteresisTextField().setText(String.format("%.6f", value));
			}
		});
		triggerSingle.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				// Offsets from both trigger markers are passed on to triggerExternal. That keeps
				// the offset the same whichever trigger style is shown. The field shows the marker
				// x value times 1000, so 0.0125 appears as 12.5.
				TransientManager.setTriggerOffset(value);
				triggerExternal.setX(value);
				DecimalFormat f = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(f.format(value * 1000.0));
			}
		});
		triggerSingle.addYValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.triggerLevel1 = value;
				getTriggerLevel1TextField().setText(String.format("%.6f", value));
				refreshChartPanels();
			}
		});
		
		// The window marker's y value is the middle of the band and its range is the full band
		// width. Level 1 is y - range/2 and level 2 is y + range/2. For example, y = 1000 with
		// range 100 gives levels 950 and 1050.
		triggerWindow 	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.NONE, Color.blue, 1000000000, stroke2);
		triggerWindow.setRange(true, 100.0, Marker3.Orientation.VERTICAL, Color.blue);
		triggerWindow.setDrawLines(false).setDrawValue(false).setDependOnTriggerOffset(true);
		triggerWindow.addRangeListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				// Both levels are rebuilt from the current y and range, so they stay symmetric
				// about the marker whichever of the two changed.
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
		triggerWindow.addYValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {							
				TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange()/2;
				TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange()/2;
				getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
				getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
				// Only the y value is copied to the external marker. The false argument is passed
				// as given to Marker3.setY.
				triggerExternal.setY(value, false);
			}
		});
		
		triggerExternal	= new Marker3(0.0, 1000.0, color3, Marker3.Orientation.VERTICAL, null, 0.0, stroke2);
		triggerExternal.setDrawLines(true).setDrawValue(false).setShowMarker(false).setRange(false, 0.0, Marker3.Orientation.VERTICAL, null);
		// This listener does not write back to the other trigger markers. So setX calls from their
		// listeners end here and do not loop.
		triggerExternal.addXValueListener(new MarkerListener() {
			@Override
			public void valueChanged(double value) {
				TransientManager.setTriggerOffset(value);
				DecimalFormat f = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(f.format(value * 1000.0));
			}
		});

		// The marker y value is nbFreqCenter in MHz and its band is nbFreqSpan in MHz. For
		// example, nbFreqCenter = 2.4e9 puts the marker at 2400.
		markerNarrowBandWide	= new Marker3(0, TransientManager.nbFreqCenter / 1e6, new Color(0.0f, 0.5f, 0.5f, .4f), Marker3.Orientation.HORIZONTAL, new Color(0.5f, 0.7f, 1.0f, 0.01f), TransientManager.nbFreqSpan / 1e6, stroke2);
		markerNarrowBandWide.setDrawLines(true).setDrawValue(false).setShowMarker(true);
		markerNarrowBandWide.addYValueListener( new MarkerListener() {

			@Override
			public void valueChanged(double value) {
				// Set to true while the center frequency is being pushed into the marker from
				// elsewhere. This stops that write from being echoed back into TransientManager
				// and the text field.
				if( blockNarrowBandCenterFreqUpdates )
					return;
				// update transient manager
				TransientManager.nbFreqCenter	= value * 1e6;
				// update output
				getNarrBandFreqCenterTextField().setText(String.format("%.6f", TransientManager.nbFreqCenter / 1e6));
				updateNBTargetFrequency();
			}
		} );
		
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
		final double m1	= markerBurstMode1.getX();
		final double m2	= markerBurstMode2.getX();
		
		// The gate is kept ordered as min then max whichever marker is to the right. So the
		// markers may cross freely.
		TransientManager.burstGateMin	= Math.min(m1, m2);
		TransientManager.burstGateMax	= Math.max(m1, m2);
		
		// All but the last entry of burstList are dropped, so the burst plot starts again from the
		// newest burst under the new gate. An empty list, or one with a single entry, is left as
		// it is.
		while( TransientManager.burstList.size() > 1 )
			TransientManager.burstList.remove(0);
		
		updateBurstPlot();
	}
	
	/**
	 * All panel getters create their panel on the first call and return the cached instance after
	 * that.
	 */
	private JPanel getTransientPanel() {
		if(timeplotPanel == null) {
			timeplotPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));
			timeplotPanel.add(getTransientConfigPanel(), "w 318!, spany, grow, pushy");
			timeplotPanel.add(getTransientPlotTabbedPane(), "push, grow, wrap");
		}
		return timeplotPanel;
	}
	
	private JTabbedPane getTransientPlotTabbedPane() {
		if(transientPlotTabs == null) {
					
			JPanel fvsT  = getFvsTPlotPanel();
			JPanel burst = getBurstPlotPanel();
			JPanel burst2= getConstellPanel();
			
			transientPlotTabs = new JTabbedPane();
			transientPlotTabs.setTabPlacement(JTabbedPane.TOP);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_TRAN), fvsT);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_BURST), burst);
			transientPlotTabs.add(Lang.get(Lang.Str.TRAN_SUBTAB_CONSTALL), burst2);
			transientPlotTabs.setFocusable(false);
			
			transientPlotTabs.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Burst mode flag
					TransientManager.burstMode = transientPlotTabs.getSelectedIndex() == 1;
					
					// Equal x values mean the gate has no width. For example, both markers are
					// still at their starting value of 0. In that case the gate is reset to cover
					// one wideband time span starting at the trigger offset. The setX calls
					// trigger refreshBurstGatingFromMarkers.
					if( markerBurstMode1.getX() == markerBurstMode2.getX() ) {
						markerBurstMode1.setX(TransientManager.triggerOffset);
						markerBurstMode2.setX(TransientManager.triggerOffset + TransientManager.wbTimeSpan);
					}

					// Update constellation diagram
					if( getTransientPlotTabbedPane().getSelectedComponent() == constellPanel && updateConstellData ) {
						updateConstellDataset();
						updateConstellData	= false;
					}
					
					// Time domain marker (requires burst mode flag)
					markerBurstMode1.setShowMarker(TransientManager.burstMode);
					markerBurstMode2.setShowMarker(TransientManager.burstMode);
					getNBFreqChartPanel_copy().repaint();
					
					// Update buttons (requires burst mode flag)
					refreshChannelSelection();
					
					fixTransientDivider();
				}
			});
		}
		return transientPlotTabs;
	}
	
	@Override
	protected void updateMeasurementMode(boolean sweepUnlocked) {
		
	}

	/*
	 * Create burst plot panel
	 */
	private JPanel getBurstPlotPanel() {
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
					// Height and width are passed swapped into Dimension(width, height). For a
					// panel that is 600 wide and 400 tall, this gives a preferred size of 400 x
					// 600.
					return new Dimension(TransientAnalyzerTab.this.constellPanel.getHeight(), TransientAnalyzerTab.this.constellPanel.getWidth());
				}
			}, "");
		}
		return constellPanel;
	}
	
	public JPanel getGeneralConfigPanel() {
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
			nbConfigPanel.add(getAutoPhaseCorrButton(), "skip, spanx, w 151!, wrap");
		}
		return nbConfigPanel;
	}
	
	private JLabel[] getTriggerLabels() {
		if(triggerLabels == null) {
			// Index 0 holds the section title. Entries 1 to 6 are indented with three spaces as
			// sub-items in this order: repeat, type, offset, level 1, level 2 and hysteresis.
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
}
