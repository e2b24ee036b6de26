package dorrito.apph.gui.tabs;

import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.DefaultComponents;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.manager.ConnectionManager;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TransientAnalyzerTab extends Tab {

	private final static Font TINY_FONT = new Font("null", 0, 12);
	/**
	 * This is static, so the flag is shared by every instance. While it is true, clicks on the
	 * reference button are ignored.
	 */
	private static boolean running = false;

	public enum TriggerType2 {
		POSITIVE(Lang.get(Lang.Str.TRAN_TRIGGTYPE_POS), "POS"),
		NEGATIVE(Lang.get(Lang.Str.TRAN_TRIGGTYPE_NEG), "NEG");

		/**
		 * The map is keyed by the display label from toString, not by the command string.
		 */
		private static Map<String, TriggerType2> TriggerTypeByString = new HashMap<String, TriggerType2>();

		static {
			for (TriggerType2 t : TriggerType2.values()) {
				TriggerTypeByString.put(t.toString(), t);
			}
		}

		/**
		 * Returns null for text that matches no label.
		 */
		public static TriggerType2 getTriggerTypeByString(String cmd) {
			return TriggerTypeByString.get(cmd);
		}
		
		String label;
		String cmd;

		TriggerType2(String label, String cmd) {
			this.label = label;
			this.cmd = cmd;
		}

		public String getCommand() {
			return this.cmd;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private Marker3 triggerSingle;
	private Marker3 triggerWindow;
	private Marker3 markerNarrowBandWide;
	private JCheckBox triggerTypeCheckBox;

	private APComboBox<WideBandRange2> wideBandFrequencyRange3AComboBox;
	private APComboBox<WideBandRange2> wideBandFrequencyRange4AComboBox;
	private APComboBox<NarrowBandSpan> narrBandSpanComboBox;
	private APComboBox<String> narrBandVideoBWComboBox;

	private JPanel transientConfigPanel;
	private JPanel trigConfigPanel;

	private JLabel[] triggerUnitLabels;

	// Form fields
	private JTextField narrBandPhaseOffsetTextField;
	private JTextField narrBandFreqCenterTextField;
	private JLabel invalidNarrowCenterLabel;
	private boolean blockNBFreqSpanUpdate = false;

	// use to lock out of updates when we are modifying the wideband range
	// or prevent a recursing loop of changes 
	private boolean blockNarrowBandCenterFreqUpdates = false;

	private void updateFrequencySpan() {
		// This is set while the span list is being rebuilt, so intermediate selections are not
		// applied.
		if (blockNBFreqSpanUpdate) {
			return;
		}

		// The span is stored in Hz on the filter's span field and passed to the marker in MHz.
		TransientManager.nbFreqSpanFilter = (NarrowBandSpan) narrBandSpanComboBox.getSelectedItem();	
		TransientManager.nbFreqSpan = TransientManager.nbFreqSpanFilter.span;		
		markerNarrowBandWide.setRange(true,TransientManager.nbFreqSpan/1e6, null, null);

		// fire the time resolution to refresh the graphs
		for (ActionListener a : getTimeResolutionComboBox().getActionListeners()) {
			a.actionPerformed(new ActionEvent(TransientAnalyzerTab.this,ActionEvent.ACTION_PERFORMED, null));
		}

		getNBFreqChartPanel().restoreAutoBounds();
		getNBFreqChartPanel_copy().restoreAutoBounds();
	}

	private APComboBox<NarrowBandSpan> getNarrBandFreqSpanComboBox() {
		if (narrBandSpanComboBox == null) {
			narrBandSpanComboBox = new APComboBox<>();
			this.refreshNBFreqSpanComboBox();
			narrBandSpanComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateFrequencySpan();
				}
			});
			// The list is filled before the listener is added. This explicit call applies the
			// initial selection once.
			this.updateFrequencySpan();
		}
		return narrBandSpanComboBox;
	}

	// the phase reference is the narrowband center frequency plus the offset entered in the text field
	private void updatePhaseReferenceValueFromTextFields() {
		// Empty or non-numeric offset text counts as 0. The reference then equals the narrowband
		// center.
		double getby = Helper.str2Double(getNarrBandPhaseOffsetTextField().getText(),0.0);
		TransientManager.nbPhaseRef = TransientManager.nbFreqCenter + getby;
	}

	private JTextField getNarrBandPhaseOffsetTextField() {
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
			// Brings the phase reference in line with the initial "0" text, since the listener
			// only reacts to later edits.
			this.updatePhaseReferenceValueFromTextFields();
		}

		return narrBandPhaseOffsetTextField;
	}

	private JLabel getInvalidNarrowCenterLabel() {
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
			// The map turns the displayed text back into the enum. The list keeps the display
			// order, which the HashMap does not.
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
					// The map holds exactly the added labels, so any selected item maps to its
					// enum.
					TransientManager.videoBw = rangeMap.get(narrBandVideoBWComboBox.getSelectedItem());
				}
			});

			// Selecting the first entry runs the listener, so TransientManager.videoBw starts at
			// NONE.
			narrBandVideoBWComboBox.setSelectedIndex(0);
		}
		return narrBandVideoBWComboBox;
	}

	private JTextField getNarrBandFreqCenterTextField() {
		if (narrBandFreqCenterTextField == null) {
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

			// The field holds MHz while TransientManager.nbFreqCenter holds Hz. For example, "110"
			// becomes 1.1e8. Text that does not parse falls back to the current center, converted
			// back to MHz, so the stored value stays the same.
			TransientManager.nbFreqCenter = 1e6*Helper.str2Double(narrBandFreqCenterTextField.getText(), (TransientManager.nbFreqCenter)/1e6);
			
			// The phase reference depends on the center, so it is recomputed after every center
			// change.
			updatePhaseReferenceValueFromTextFields();

			// An out-of-range center is still stored and drawn. It is only marked with the warning
			// color and tooltip.
			if (TransientManager.nbInRange()) {
				getNarrBandFreqCenterTextField().setBackground(DefaultComponents.getDefaultTextFieldBackground());
				getNarrBandFreqCenterTextField().setToolTipText(null);
			} else {
				getNarrBandFreqCenterTextField().setBackground(Const.ENABLE_STOP_COLOR);
				getNarrBandFreqCenterTextField().setToolTipText(Lang.get(Lang.Str.TRAN_NB_FREQWARN_EXT));
				
			}
			// set the narrowband range around the center frequency
			setFixNBFreqRange(TransientManager.nbFreqCenter/1e6-TransientManager.nbFreqSpan/1e6/2, TransientManager.nbFreqCenter/1e6+TransientManager.nbFreqSpan/1e6/2);
			getNBFreqChartPanel().setMarker3YShift(TransientManager.nbFreqCenter/1e6);
			getNBFreqChartPanel_copy().setMarker3YShift(TransientManager.nbFreqSpan/1e6);
			markerNarrowBandWide.setY(TransientManager.nbFreqCenter/1e6);

			refreshChartPanels();
		} finally {
			// return it to unblocked
			blockNarrowBandCenterFreqUpdates = false;
		}

		
	}

	private JLabel[] getTriggerUnitLabels() {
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
		if (transientConfigPanel == null) {
			transientConfigPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));

			// Main configuration panels
			transientConfigPanel.add(getGeneralConfigPanel(), "pushx, growx, wrap");

			transientConfigPanel.add(getWBConfigPanel(), "pushx, growx, wrap");
			transientConfigPanel.add(getNBConfigPanel(), "pushx, growx, wrap");
			transientConfigPanel.add(getTrigConfigPanel(), "pushx, growx, wrap");

			transientConfigPanel.add(getStartButton(),"spanx, pushx,  w 270!, h 40!, right, wrap");

			// This empty label takes up the spare space so the panels above stay at the top.
			transientConfigPanel.add(new JLabel() ,"push, grow, wrap");


		}

		return transientConfigPanel;
	}

	private JToggleButton extRefToggleButton;

	/**
	 * Detection runs on a separate thread, so the caller does not wait for the device exchange.
	 */
	public void detectReference() { 
		(new Thread(checkReferenceThread)).start();
	}


	public void updateExtRefButton(){
		// The button mirrors the device's stored reference state, not the button's own selection.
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
			// This only sets the initial state. The action listener runs on user clicks, not on
			// this call.
			triggerTypeCheckBox.setSelected(true);
			triggerTypeCheckBox.setForeground(triggerSingle.getColor());
		}
		return triggerTypeCheckBox;
	}

	private JToggleButton getExtRefToggleButton() {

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

					if (running) {
						return;
					}

					// Selecting starts detection. Deselecting switches both the FPGA and the
					// boards back to the internal reference.
					if (extRefToggleButton.isSelected()) {
						TransientAnalyzerTab.this.detectReference();
					} else {

						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
								SCPI.CMD_FPGA_REF_STAT.addParameter("INT"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH,
								SCPI.CMD_IS_REF_STAT.addParameter("INT"));

						// The local device state is cleared so updateExtRefButton shows the off
						// state later.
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
				// Each listener has its own flag. It only stops this listener from re-entering
				// itself while the selection is being applied.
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
						// When the narrowband update is already running, it owns the center
						// frequency. Pushing a new value back from here would start a second round
						// of changes.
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
					// Being above highMHz or below lowMHz triggers the clamp, but the center is
					// set to setHigh or setLow. Those may differ from the bounds, so the clamped
					// center is not always the edge itself.
					if (TransientManager.nbFreqCenter > TransientManager.wbRange.highMHz*1e6 ) TransientManager.nbFreqCenter = TransientManager.wbRange.setHigh*1e6; 
					if (TransientManager.nbFreqCenter < TransientManager.wbRange.lowMHz*1e6) TransientManager.nbFreqCenter = TransientManager.wbRange.setLow*1e6;
					// updates the ui
					String newVal =  String.format("%.6f",TransientManager.nbFreqCenter/1e6); 
					// setText fires the document listener, which runs updateNBTargetFrequency.
					// Skipping an unchanged value avoids that extra pass.
					if (!getNarrBandFreqCenterTextField().getText().equals(newVal))
						getNarrBandFreqCenterTextField().setText(newVal);

				} 
			});
			// Selecting an item fires the listener above. That sets TransientManager.wbRange and
			// the chart range when the box is first built. The narrowband field may be created
			// here as a side effect.
			wideBandFrequencyRange3AComboBox.setSelectedIndex(1);
		}
		return wideBandFrequencyRange3AComboBox;

	}

	private APComboBox<WideBandRange2> getWideBandFrequencyRangeComboBox_4A() {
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
						// The list is filled by refreshWidebandFrequencyRange4A and may be empty
						// or cleared. With no selection, the current wideband range stays as it
						// is.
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
					// The clamp works the same way as in the 3A box: out of bounds moves the
					// center to setHigh or setLow.
					if (TransientManager.nbFreqCenter > TransientManager.wbRange.highMHz*1e6 ) TransientManager.nbFreqCenter = TransientManager.wbRange.setHigh*1e6; 
					if (TransientManager.nbFreqCenter < TransientManager.wbRange.lowMHz*1e6) TransientManager.nbFreqCenter = TransientManager.wbRange.setLow*1e6;
					// updates the ui
					String newVal =  String.format("%.6f",TransientManager.nbFreqCenter/1e6); 
					// Skipped when equal, so the narrowband document listener does not run again
					// for the same text.
					if (!getNarrBandFreqCenterTextField().getText().equals(newVal)) getNarrBandFreqCenterTextField().setText(newVal);

				} 
			});
			// Fires the listener so the second entry becomes the active wideband range on
			// creation.
			wideBandFrequencyRange4AComboBox.setSelectedIndex(1);
		}
		return wideBandFrequencyRange4AComboBox;

	}
}
