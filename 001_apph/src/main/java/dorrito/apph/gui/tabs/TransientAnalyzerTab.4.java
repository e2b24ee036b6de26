package dorrito.apph.gui.tabs;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.threadmanager.Helper;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class TransientAnalyzerTab extends Tab {

    public enum ChanSel {
        WB_FREQ_NB_FREQ(Lang.get(Lang.Str.TRAN_CHAN_SEL_WBF) + " + " + Lang.get(Lang.Str.TRAN_CHAN_SEL_NBF)),
        WB_FREQ_NB_POW(Lang.get(Lang.Str.TRAN_CHAN_SEL_WBF) + " + " + Lang.get(Lang.Str.TRAN_CHAN_SEL_NBPW)),
        NB_FREQ_NB_POW(Lang.get(Lang.Str.TRAN_CHAN_SEL_NBF) + " + " + Lang.get(Lang.Str.TRAN_CHAN_SEL_NBPW));
        String text;

        ChanSel(String text) {
            this.text = text;
        }

        public String toString() {
            return this.text;
        }
    }


    public enum TriggerRepeat {
        SINGLE, CONTINUOUS
    }
    public enum TriggerType2 {
        POSITIVE(Lang.get(Lang.Str.TRAN_TRIGGTYPE_POS), "POS"),
        NEGATIVE(Lang.get(Lang.Str.TRAN_TRIGGTYPE_NEG), "NEG");

        /**
         * This is keyed by toString(), which returns the translated label and not the command.
         * Lookups therefore only match the text in the current language, and two labels with equal
         * text would overwrite each other.
         */
        private static Map<String, TriggerType2> TriggerTypeByString = new HashMap<>();

        static {
            for (TriggerType2 triggerType : TriggerType2.values()) {
                TriggerTypeByString.put(triggerType.toString(), triggerType);
            }
        }
        String label;
        String cmd;

        TriggerType2(String label, String cmd) {
            this.label = label;
            this.cmd = cmd;
        }

        public static TriggerType2 getTriggerTypeByString(String label) {
            return TriggerTypeByString.get(label);
        }

        public String getCommand() {
            return this.cmd;
        }

        public String toString() {
            return this.label;
        }
    }


    private JPanel fvsTPanel;
    private JPanel triggerConfigPanel;
    private JPanel triggerLevel1Panel;
    private JPanel triggerLevel2Panel;
    private JPanel hysteresisPanel;
    private APComboBox<String> repeatingMeasurementComboBox;
    private APComboBox<TriggerType2> triggerTypeComboBox;
    private APComboBox<TriggerSource2> triggerSourceComboBox;
    private JTextField hysteresisTextField;
    private JTextField triggerLevel1TextField;
    private JTextField triggerLevel2TextField;
    private Marker3 triggerSingle;  // Marker for a single-level trigger
    private Marker3 triggerWindow;  // Marker for a window trigger between two levels
    private Marker3 triggerExternal; // Marker for the external trigger
    private JTextField triggerOffsetTextField;
    private JPanel triggerOffsetPanel;


    private APComboBox<TriggerType2> getTriggerTypeComboBox() {
        if (this.triggerTypeComboBox == null) {
            triggerTypeComboBox = new APComboBox<>();
            for (TriggerType2 triggerType : TriggerType2.values()) {
                triggerTypeComboBox.addItem(triggerType, true);
            }
            triggerTypeComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.triggerType = (TriggerType2) triggerTypeComboBox.getSelectedItem();
                    refreshTriggerVisibility();
                    refreshChartPanels();
                }
            });
            // Selecting index 1 then 0 makes sure the listener fires at least once during
            // construction, since a combo box does not notify when the selection does not change.
            // This seeds TransientManager.triggerType and runs the first visibility refresh. If it
            // is reduced to a single setSelectedIndex(0), the manager value stays unset until the
            // user picks an item.
            triggerTypeComboBox.setSelectedIndex(1);
            triggerTypeComboBox.setSelectedIndex(0);
        }
        return this.triggerTypeComboBox;
    }

    private void refreshTriggerVisibility() {
        // Three flags drive every visibility rule below. The level fields are hidden for EXTERNAL,
        // Level 2 is shown only for a window trigger, and hysteresis only for a single-level
        // trigger.
        boolean triggerSourceNonZero = !(TransientManager.triggerSource == TriggerSource2.NO_TRIGGER);
        boolean videoOutput = TransientManager.triggerSource == TriggerSource2.EXTERNAL;
        // Both enum constants are listed, so this flag is currently true for every TriggerType2
        // value. The window branches only become reachable if another constant is added.
        boolean singleTrigger = TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE;
        this.getTriggerLabels()[2].setVisible(triggerSourceNonZero);
        this.getTriggerTypeComboBox().setVisible(triggerSourceNonZero);
        this.getTriggerLabels()[3].setVisible(triggerSourceNonZero);
        this.getTriggerOffsetTextField().setVisible(triggerSourceNonZero);
        this.getTriggerUnitLabels()[0].setVisible(triggerSourceNonZero);
        this.getTriggerLabels()[4].setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLevel1TextField().setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerUnitLabels()[1].setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLabels()[5].setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerLevel2TextField().setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerUnitLabels()[2].setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getTriggerLabels()[6].setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.getHysteresisTextField().setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.getTriggerUnitLabels()[3].setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);

        // Items 2 and 3 are disabled for an external source. setEnabled takes item indices of
        // APComboBox, not the enum ordinals of the two values added above.
        this.getTriggerTypeComboBox().setEnabled(2, !videoOutput);
        this.getTriggerTypeComboBox().setEnabled(3, !videoOutput);

        this.getTriggerOffsetPanel().setVisible(triggerSourceNonZero);
        this.getTriggerLevel1Panel().setVisible(triggerSourceNonZero && !videoOutput);
        this.getTriggerLevel2Panel().setVisible(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.getHysteresisPanel().setVisible(triggerSourceNonZero && singleTrigger && !videoOutput);

        // The three markers are mutually exclusive: at most one is shown, chosen by the same flags
        // as the panels.
        this.triggerSingle.setShowMarker(triggerSourceNonZero && singleTrigger && !videoOutput);
        this.triggerWindow.setShowMarker(triggerSourceNonZero && !singleTrigger && !videoOutput);
        this.triggerExternal.setShowMarker(triggerSourceNonZero && videoOutput);

        // Take the trigger levels from the marker of the current trigger type (window/single)
        if (triggerSourceNonZero && !singleTrigger) {
            TransientManager.triggerLevel1 = this.triggerWindow.getY() - this.triggerWindow.getRange() / 2;
            TransientManager.triggerLevel2 = this.triggerWindow.getY() + this.triggerWindow.getRange() / 2;
            // Writing the text fields fires their document listeners, which parse the text back
            // and set the marker again. The six-decimal formatting keeps that round trip stable.
            this.getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
            this.getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
        }
        // In single-level mode only Level 1 is written back. triggerLevel2 keeps whatever value it
        // had before.
        if (triggerSourceNonZero && singleTrigger) {
            TransientManager.triggerLevel1 = this.triggerSingle.getY();
            this.getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
        }
    }

    // Method to fire a charts update
    public void refreshChartPanels() {
        // Each chart panel is null-checked because this method runs from listeners that can fire
        // while the tab is still being built, for example the combo box seeding in
        // getTriggerTypeComboBox.
        if (this.getWBFreqChartPanel() != null)
            this.getWBFreqChartPanel().repaint();
        if (this.getNBFreqChartPanel() != null)
            this.getNBFreqChartPanel().repaint();
        if (this.getNBPowerChartPanel() != null)
            this.getNBPowerChartPanel().repaint();
        if (this.getNBPhaseChartPanel() != null)
            this.getNBPhaseChartPanel().repaint();
        if (this.getNBFreqChartPanel_copy() != null)
            this.getNBFreqChartPanel_copy().repaint();
    }

    private JPanel getTriggerConfigPanel() {
        if (this.triggerConfigPanel == null) {
            // hidemode 1 lets the hidden sub-panels take no room, so the visible rows close up
            // when the trigger mode changes.
            this.triggerConfigPanel = new JPanel(new MigLayout("insets 0 30 0 0, hidemode 1"));
            triggerConfigPanel.add(this.getTriggerOffsetPanel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getTriggerLevel1Panel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getTriggerLevel2Panel(), "pushx, growx, wrap");
            triggerConfigPanel.add(this.getHysteresisPanel(), "pushx, growx, wrap");
        }
        return this.triggerConfigPanel;
    }

    private JPanel getTriggerOffsetPanel() {
        if (this.triggerOffsetPanel == null) {
            this.triggerOffsetPanel = new JPanel(new MigLayout("insets 0"));
            triggerOffsetPanel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_OFFSET)), "pushx");
            triggerOffsetPanel.add(this.getTriggerOffsetTextField(), "w 118!, growx");
            triggerOffsetPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_MILLISECOND)), "w 30!, wrap");
        }
        return this.triggerOffsetPanel;
    }




    private JPanel getTriggerLevel1Panel() {
        if (this.triggerLevel1Panel == null) {
            this.triggerLevel1Panel = new JPanel(new MigLayout("insets 0"));
            triggerLevel1Panel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_L1)), "pushx");
            triggerLevel1Panel.add(this.getTriggerLevel1TextField(), "w 118!, growx");
            triggerLevel1Panel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");
        }
        return this.triggerLevel1Panel;
    }

    private JPanel getTriggerLevel2Panel() {
        if (this.triggerLevel2Panel == null) {
            this.triggerLevel2Panel = new JPanel(new MigLayout("insets 0"));
            triggerLevel2Panel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_L2)), "pushx");
            triggerLevel2Panel.add(this.getTriggerLevel2TextField(), "w 118!, growx");
            triggerLevel2Panel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");
        }
        return this.triggerLevel2Panel;
    }

    private JPanel getHysteresisPanel() {
        if (this.hysteresisPanel == null) {
            this.hysteresisPanel = new JPanel(new MigLayout("insets 0"));
            hysteresisPanel.add(new JLabel(Lang.get(Lang.Str.TRAN_TRIGG_SOUR_HYST)), "pushx");
            hysteresisPanel.add(this.getHysteresisTextField(), "w 118!, growx");
            hysteresisPanel.add(new JLabel(Lang.get(Lang.Str.UNIT_MHZ)), "w 30!, wrap");

        }
        return this.hysteresisPanel;
    }

    private JTextField getTriggerLevel1TextField() {
        if (this.triggerLevel1TextField == null) {
            this.triggerLevel1TextField = new JTextField("1000");
            this.triggerLevel1TextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerLevel1TextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                // A DocumentListener fires on every keystroke, so partial input such as "-" or an
                // empty field falls back to 1000.0 through str2Double until the text parses.
                private void update() {
                    if (TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE) {
                        // In single-level mode the marker's Y is the level itself.
                        TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1000.0);
                        triggerSingle.setY(TransientManager.triggerLevel1, false);
                    } else {
                        TransientManager.triggerLevel1 = Helper.str2Double(getTriggerLevel1TextField().getText(), 1000.0);
                        TransientManager.triggerLevel2 = Helper.str2Double(getTriggerLevel2TextField().getText(), 1000.0);
                        // In window mode the marker is centred between the two levels, with a
                        // range equal to their difference. For example, 1000 and 1300 give Y =
                        // 1150 and range 300. If Level 2 is below Level 1, the range is negative.
                        triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2,false);
                        triggerWindow.setRange(true,TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null, null,false);
                    }
                    // Update charts
                    refreshChartPanels();
                }
            });
            // This seeds the manager from the initial text "1000" at creation, because no document
            // event fires for the constructor text.
            TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1000.0);
        }
        return this.triggerLevel1TextField;
    }

    private JTextField getTriggerOffsetTextField() {
        if (this.triggerOffsetTextField == null) {
            this.triggerOffsetTextField = new JTextField("0");
            // The offset field starts disabled, so only programmatic setText triggers its
            // listener. Users cannot edit it until something enables it.
            this.triggerOffsetTextField.setEnabled(false);
            this.triggerOffsetTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerOffsetTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // The field is shown in milliseconds (see the unit label) while the manager
                    // holds seconds. For example, 5 in the field becomes 0.005.
                    TransientManager.setTriggerOffset(Helper.str2Double(triggerOffsetTextField.getText(), 0.0) * 1e-3);
                    // Only the marker that matches the current source and type is moved. The other
                    // markers keep their old X values.
                    if (TransientManager.triggerSource == TriggerSource2.EXTERNAL){
                        triggerExternal.setX(TransientManager.triggerOffset,false);
                    }
                    else if (TransientManager.triggerType == TriggerType2.NEGATIVE || TransientManager.triggerType == TriggerType2.POSITIVE) {

                        triggerSingle.setX(TransientManager.triggerOffset,false);
                    } else {
                        triggerWindow.setX( TransientManager.triggerOffset,false);
                    }

                }
            });
            // This seeds the manager with offset 0, matching the initial text "0", since setting
            // constructor text fires no event.
            TransientManager.setTriggerOffset(0.0);
        }
        return this.triggerOffsetTextField;
    }

    private JTextField getTriggerLevel2TextField() {
        if (this.triggerLevel2TextField == null) {
            this.triggerLevel2TextField = new JTextField("1300");
            this.triggerLevel2TextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.triggerLevel2TextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    TransientManager.triggerLevel1 = Helper.str2Double(getTriggerLevel1TextField().getText(), 1000.0);
                    // The fallback here is 1000.0, but the seeding default after the listener is
                    // 1300.0. An unparsable Level 2 while typing therefore becomes 1000, not 1300.
                    TransientManager.triggerLevel2 = Helper.str2Double(getTriggerLevel2TextField().getText(), 1000.0);
                    // This updates the window marker even in single-level mode, because this
                    // listener does not check the trigger type.
                    triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2.0, false);
                    triggerWindow.setRange( true,TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null, null,false);
                    // Update charts
                    refreshChartPanels();
                }
            });
            // This seeds triggerLevel2 from the initial text "1300" at creation.
            TransientManager.triggerLevel2 = Helper.str2Double(triggerLevel2TextField.getText(), 1300.0);
        }
        return this.triggerLevel2TextField;
    }

    private JTextField getHysteresisTextField() {
        if (this.hysteresisTextField == null) {
            // The manager keeps hysteresis in Hz while the field shows MHz. For example, 50000 Hz
            // is displayed as 0.050000.
            this.hysteresisTextField = new JTextField(String.format("%.6f", TransientManager.triggerHysteresis / 1e6));
            this.hysteresisTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            this.hysteresisTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    this.update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    this.update();
                }

                private void update() {
                    // On unparsable text the previous value is kept, because the fallback is the
                    // current setting converted to MHz and then multiplied back. The marker range
                    // is set in MHz, so 0.05 in the field gives a range of 0.05.
                    TransientManager.triggerHysteresis = Helper.str2Double(hysteresisTextField.getText(), TransientManager.triggerHysteresis / 1e6) * 1e6;
                    triggerSingle.setRange(true, TransientManager.triggerHysteresis / 1e6, null, null,false);
                    // Update charts
                    refreshChartPanels();
                }
            });

        }
        return this.hysteresisTextField;
    }



    private APComboBox<TriggerSource2> getTriggerSourceComboBox() {
        if (this.triggerSourceComboBox == null) {
            this.triggerSourceComboBox = new APComboBox<>();
            for (TriggerSource2 triggerSource : TriggerSource2.values()) {
                triggerSourceComboBox.addItem(triggerSource, true);
            }
            triggerSourceComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TransientManager.triggerSource = (TriggerSource2) triggerSourceComboBox.getSelectedItem();

                    // The config panel and type controls hide when NO_TRIGGER is selected.
                    // refreshTriggerVisibility then sets visibility for each individual field.
                    getTriggerConfigPanel().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
                    getTriggerTypeComboBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
                    getTriggerTypeCheckBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);

                    // Update panels according to selected trigger settings and update chart ann.
                    refreshTriggerVisibility();
                    refreshChartPanels();
                }
            });
            // Same index 1 then 0 step as the trigger type box: it forces the listener to run so
            // TransientManager.triggerSource is set and the panels are shown or hidden before
            // first display. Index 0 must be the default source.
            triggerSourceComboBox.setSelectedIndex(1);
            triggerSourceComboBox.setSelectedIndex(0);
        }
        return this.triggerSourceComboBox;
    }




    private APComboBox<String> getRepeatingMeasurementComboBox() {
        if (this.repeatingMeasurementComboBox == null) {

            final Map<String, TriggerRepeat> spanMap = new HashMap<>();
            List<String> spanList = new ArrayList<>();

            String repeat0 = Lang.get(Lang.Str.TRAN_TRIGG_SINGLE);
            spanMap.put(repeat0, TriggerRepeat.SINGLE);
            spanList.add(repeat0);

            String repeat1 = Lang.get(Lang.Str.TRAN_TRIGG_CONTINUOUS);
            spanMap.put(repeat1, TriggerRepeat.CONTINUOUS);
            spanList.add(repeat1);

            this.repeatingMeasurementComboBox = new APComboBox<>();
            for (String s : spanList) {
                this.repeatingMeasurementComboBox.addItem(s, true);
            }
            this.repeatingMeasurementComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The map is keyed by the translated label text, so two Lang entries with the
                    // same text would collapse into one key. A selection missing from the map
                    // stores null.
                    TransientManager.triggerRepeating = spanMap.get(repeatingMeasurementComboBox.getSelectedItem());
                }
            });
            // Index 1 is the second entry added, so the default is CONTINUOUS. Selecting it also
            // fires the listener, which sets TransientManager.triggerRepeating.
            this.repeatingMeasurementComboBox.setSelectedIndex(1);
        }
        return this.repeatingMeasurementComboBox;
    }

    private JPanel getFvsTPlotPanel() {
        if (this.fvsTPanel == null) {
            this.fvsTPanel = new JPanel(new MigLayout("insets 0, gap 2", "", ""));
            fvsTPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.TRAN_BORDER_PLOTS),
                    TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

            // Four equally sized plots sit in a 2×2 grid. The wrap on the second and fourth
            // entries ends each row.
            fvsTPanel.add(this.getWBFreqPlotPanel(), "w 50%, h 50%, grow");
            fvsTPanel.add(this.getNBFreqPlotPanel(), "w 50%, h 50%, grow, wrap");
            fvsTPanel.add(this.getNBPowerPlotPanel(), "w 50%, h 50%, grow");
            fvsTPanel.add(this.getNBPhasePlotPanel(), "w 50%, h 50%, grow, wrap");

        }
        return this.fvsTPanel;
    }

    private void refreshChannelSelection() {

        JComboBox<ChanSel> channelSelectionComboBox = this.getChannelSelectionComboBox();
        // This would throw a NullPointerException if nothing is selected, because switching on a
        // null enum fails.
        switch ((ChanSel) channelSelectionComboBox.getSelectedItem()) {
            case NB_FREQ_NB_POW:
                TransientManager.enableWbFreq = false;
                TransientManager.enableNbFreq = true;
                TransientManager.enableNbPower = true;
                TransientManager.enableNbPhase = true;
                break;
            // The enable flags do not follow the enum names alone. NB phase is enabled together
            // with NB frequency, and NB power is off whenever WB frequency is paired with NB
            // frequency.
            case WB_FREQ_NB_FREQ:
                TransientManager.enableWbFreq = true;
                TransientManager.enableNbFreq = true;
                TransientManager.enableNbPower = false;
                TransientManager.enableNbPhase = true;
                break;
            case WB_FREQ_NB_POW:
                TransientManager.enableWbFreq = true;
                TransientManager.enableNbFreq = false;
                TransientManager.enableNbPower = true;
                TransientManager.enableNbPhase = false;
                break;
            default:
                TransientManager.enableWbFreq = false;
                TransientManager.enableNbFreq = false;
                TransientManager.enableNbPower = false;
                TransientManager.enableNbPhase = false;
        }
        this.getWBFreqChartPanel().setVisible(TransientManager.enableWbFreq);
        this.getNBFreqChartPanel().setVisible(TransientManager.enableNbFreq);
        this.getNBPowerChartPanel().setVisible(TransientManager.enableNbPower);
        // The phase chart is additionally hidden in burst mode, whatever the channel selection.
        this.getNBPhaseChartPanel().setVisible(TransientManager.enableNbPhase && !TransientManager.burstMode);
    }

    private JLabel[] getChannelSelectionLabel() {
        return channelSelLabel;
    }
}
