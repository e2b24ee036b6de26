/*
 * Modal Swing dialog that edits one APChartPanel2's appearance and axis settings live. Each widget
 * pushes its change straight to the chart through a listener, so there is no apply step and
 * confirming only hides the window. The constructor reads the chart's current configuration and
 * builds three tabs (general, X axis, Y axis) through lazy getters that create each widget once
 * and cache it in a field. The axis widgets all route into updateAxisRanges, which re-reads every
 * axis widget and hands the whole set to setAxes; the font widgets route into updateFont in the
 * same way. Those two methods read fields filled by several getters, so the constructor has to
 * build every widget before any listener may fire.
 */
package dorrito.apph.gui.chartpanel;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.Gui;
import dorrito.apph.threadmanager.Helper;

import com.bric.swing.ColorPicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.axis.ValueAxis;

public class APPlotConfigDialog extends JDialog {

	private static final long serialVersionUID = -3231501091060267731L;
	/**
	 * The chart being edited. Every listener writes to it directly, and its config store also
	 * supplies the fallback values used when a typed number does not parse.
	 */
	private final APChartPanel2 chartPanel;
	private final JTabbedPane tabbedPane;
	private JPanel plotColorsPanel;
	private JTextField titleTextField;
	private JComboBox<String> legendNamingComboBox;
	private JComboBox<String> xTypeComboBox;
	private JComboBox<String> yTypeComboBox;
	private JComboBox<Font> fontComboBox;
	private JTextField xLabelTextField;
	private JTextField yLabelTextField;
	private JSpinner fontSizeSpinner;
	private JSpinner tickSizeSpinner;
	private JSpinner crosshairSizeSpinner;
	private JSpinner accessoriesSizeSpinner;
	private JCheckBox xAutoCheckBox, yAutoCheckBox;
	/**
	 * Indices 0 and 1 hold the X minimum and maximum, 2 and 3 the Y minimum and maximum.
	 * getRangeLimitTextFields creates the whole array at once, which is why the Y tab can index it
	 * directly after the X tab has fetched it.
	 */
	private JTextField[] rangeLimitTextField;
	/**
	 * Index 0 is the X tick step and index 1 the Y tick step; getDivTextFields creates both
	 * together.
	 */
	private JTextField[] divTextField;
	private JButton confirmButton;
	private JButton resetButton;
	private JButton globalSetButton;
	private JLabel plotBgColorLabel;
	private JLabel plotGridColorLabel;
	private JCheckBox showCrosshairCheckBox;
	
	/**
	 * Takes a snapshot of the chart's settings, seeds each widget with it, and lays the widgets
	 * out on the three tabs. Widget order matters: combo boxes and checkboxes set their initial
	 * selection before adding listeners, so nothing is written back to the chart while the dialog
	 * is being built.
	 */
	public APPlotConfigDialog(final JFrame parent, final APChartPanel2 chartPanel) {
		super(parent, Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_GENERAL), true);
		this.chartPanel = chartPanel;		

		// Axis labels are taken from the JFreeChart axes themselves, while the other values come
		// from the panel's config store by key.
		final ValueAxis rangeAxis = chartPanel.getChart().getXYPlot().getRangeAxis();
		final ValueAxis domainAxis = chartPanel.getChart().getXYPlot().getDomainAxis();
		final String title = chartPanel.getTitle();
		final boolean showTraceName = chartPanel.getConfigBool("showTraceName");
		final String xLabel = domainAxis.getLabel();
		final String yLabel = rangeAxis.getLabel();
		final float labelFontSize = chartPanel.getConfigFloat("labelFontSize");
		final float tickFontSize = chartPanel.getConfigFloat("tickFontSize");
		final float crosshairFontSize = chartPanel.getConfigFloat("crosshairFontSize");
		final float accessoriesFontSize = chartPanel.getConfigFloat("accessoriesFontSize");
		final boolean xLog = chartPanel.getConfigBool("xLog");
		final boolean yLog = chartPanel.getConfigBool("yLog");
		final boolean xAuto = chartPanel.getConfigBool("xAuto");
		final boolean yAuto = chartPanel.getConfigBool("yAuto");
		final double xMin = chartPanel.getConfigDouble("xMin");
		final double xMax = chartPanel.getConfigDouble("xMax");
		final double yMin = chartPanel.getConfigDouble("yMin");
		final double yMax = chartPanel.getConfigDouble("yMax");
		final double xDiv = chartPanel.getConfigDouble("xDiv");
		final double yDiv = chartPanel.getConfigDouble("yDiv");
		final String baseFont = chartPanel.getConfigFont(""
				+ "baseFont");
		final boolean showCrosshair = chartPanel.getConfigBool("showCrosshair");
		
		// Each row pairs a localized label with a widget fixed at 200 pixels wide, then wraps to
		// the next row.
		final JPanel panel1 = new JPanel(new MigLayout("insets 10"));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_SETTITLE)), "");
		panel1.add(getTitelTextFields(title), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LEGEND)), "");
		panel1.add(getLegendNamingComboBox(showTraceName), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR)), "");
		panel1.add(getPlotColorsPanel(), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_CROSSHAIR)), "");
		panel1.add(getShowCrosshairCheckBox(showCrosshair), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_FONT)), "");
		panel1.add(getFontComboBox(baseFont), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LABELFONTSIZE)), "");
		panel1.add(getLabelFontSizeSpinner(labelFontSize), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TICKFONTSIZE)), "");
		panel1.add(getTickFontSizeSpinner(tickFontSize), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_CROSSHAIRFONTSIZE)), "");
		panel1.add(getCrosshairFontSizeSpinner(crosshairFontSize), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_OVERLAYFONTSIZE)), "");
		panel1.add(getAccessoriesFontSizeSpinner(accessoriesFontSize), String.format("w %d!, wrap", 200));
		panel1.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_GLOBAL)), "");
		panel1.add(getGlobalSetButton(), "growx");
		
		final JPanel panel2 = new JPanel(new MigLayout("insets 10"));
		panel2.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LABEL)), "");
		panel2.add(getXLabelTextField(xLabel), String.format("w %d!, pushx, wrap", 200));
		panel2.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE)), "");
		panel2.add(getXTypeComboBox(xLog), String.format("w %d!, pushx, wrap", 200));
		panel2.add(getXAutoCheckBox(xAuto), "spanx, wrap");
		panel2.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_MIN)), "");
		// The X tab calls the array getters first. The Y tab below reads indices 2, 3 and 1
		// straight from the fields, which only works because these calls have already filled them.
		panel2.add(getRangeLimitTextFields(xMin, xMax, yMin, yMax)[0], String.format("w %d!, pushx, wrap", 200));
		panel2.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_MAX)), "");
		panel2.add(rangeLimitTextField[1], String.format("w %d!, pushx, wrap", 200));
		panel2.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_STEP)), "");
		panel2.add(getDivTextFields(xDiv, yDiv)[0], String.format("w %d!, pushx, wrap", 200));
		
		final JPanel panel3 = new JPanel(new MigLayout("insets 10"));
		panel3.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LABEL)), "");
		panel3.add(getYLabelTextField(yLabel), String.format("w %d!, pushx, wrap", 200));
		panel3.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE)), "");
		panel3.add(getYTypeComboBox(yLog), String.format("w %d!, pushx, wrap", 200));
		panel3.add(getYAutoCheckBox(yAuto), "spanx, wrap");
		panel3.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_MIN)), "");
		panel3.add(rangeLimitTextField[2], String.format("w %d!, pushx, wrap", 200));
		panel3.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_MAX)), "");
		panel3.add(rangeLimitTextField[3], String.format("w %d!, pushx, wrap", 200));
		panel3.add(new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_STEP)), "");
		panel3.add(divTextField[1], String.format("w %d!, pushx, wrap", 200));
		
		// Tab order fixes the indices showDialog accepts: 0 is general, 1 is the X axis and 2 is
		// the Y axis.
		tabbedPane = new JTabbedPane();
		tabbedPane.setFocusable(false);
		tabbedPane.add(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_GENERAL), panel1);
		tabbedPane.add(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_X), panel2);
		tabbedPane.add(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_Y), panel3);
		
		final JPanel contentPanel = new JPanel(new MigLayout("insets 5 5 0 5"));
		contentPanel.add(tabbedPane, "spanx, w 100%, wrap");
		contentPanel.add(getResetButton(), "gaptop 5, pushx, right");
		contentPanel.add(getConfirmButton(), "wrap");
		
		this.setContentPane(contentPanel);
		// pack sizes the dialog to its content before resizing is disabled, so the fixed 200-pixel
		// widgets set the window size.
		this.pack();
		this.setResizable(false);
		// The dialog is placed 108 pixels right and 200 down from the main frame's top-left
		// corner, not centred on the parent passed in.
		this.setLocation(new Point((int)Gui.frame.getLocation().getX()+108, (int)Gui.frame.getLocation().getY()+200));
		// Closing the window disposes the dialog, whereas the confirm button only hides it.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Selects the requested tab only when the index lies within 0 to the tab count minus one; for
	 * example, 5 or -1 keeps the current tab. Editable states are refreshed before setVisible
	 * because the dialog is modal, so setVisible(true) blocks until the dialog is hidden or
	 * disposed.
	 */
	public void showDialog(final int tabPageIndex) {
		if(tabPageIndex >= 0 && tabPageIndex < tabbedPane.getComponentCount())
			tabbedPane.setSelectedIndex(tabPageIndex);
		refreshEnableStates();
		setVisible(true);
	}

	/**
	 * Builds two clickable swatches side by side, each 50 percent wide, for the background and
	 * grid colours. Each label's fill shows the stored colour, and its text colour comes from
	 * Helper.getContrastColor of that fill.
	 */
	private JPanel getPlotColorsPanel() {
		if(plotColorsPanel == null) {
			plotColorsPanel = new JPanel(new MigLayout("insets 0"));
			
			plotBgColorLabel = new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_BG));
			plotBgColorLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			plotBgColorLabel.setBackground(chartPanel.getConfigColor("colorBackground"));
			plotBgColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorBackground")));
			plotBgColorLabel.setOpaque(true);
			plotBgColorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			plotBgColorLabel.addMouseListener(new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e){
					// The picker starts at the stored background colour. A null result, as
					// returned when the picker is cancelled, leaves the config and the swatch
					// untouched.
					final Color color = ColorPicker.showDialog(Gui.gui, 
							Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_CHOOSE), 
							chartPanel.getConfigColor("colorBackground"), true
							);
					if(color != null) {
						chartPanel.setConfigColor("colorBackground", color);
						// After the colour is stored, the chart recolours and the swatch re-reads
						// the config value, so the swatch shows what the panel actually holds.
						chartPanel.refreshPlotColors();
						plotBgColorLabel.setBackground(chartPanel.getConfigColor("colorBackground"));
						plotBgColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorBackground")));
					}
				}
			});
			
			plotGridColorLabel = new JLabel(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_GRID));
			plotGridColorLabel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			plotGridColorLabel.setBackground(chartPanel.getConfigColor("colorGrid"));
			plotGridColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorGrid")));
			plotGridColorLabel.setOpaque(true);
			plotGridColorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			plotGridColorLabel.addMouseListener(new MouseAdapter() {
				@Override public void mouseClicked(MouseEvent e){
					// Same flow as the background swatch, applied to the grid colour key.
					final Color color = ColorPicker.showDialog(Gui.gui, 
							Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_CHOOSE), 
							chartPanel.getConfigColor("colorGrid"), true
							);
					if(color != null) {
						chartPanel.setConfigColor("colorGrid", color);
						chartPanel.refreshPlotColors();
						plotGridColorLabel.setBackground(chartPanel.getConfigColor("colorGrid"));
						plotGridColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorGrid")));
					}
				}
			});
						
			plotColorsPanel.add(plotBgColorLabel, "w 50%");
			plotColorsPanel.add(plotGridColorLabel, "w 50%");				
		}
		return plotColorsPanel;
	}

	/**
	 * Copies this chart's general-tab settings (font family and the four sizes, both colours,
	 * legend naming and crosshair) onto every other panel in APChartPanel2.globalSyncList. Axis
	 * ranges, axis labels and the title are not copied.
	 */
	private JButton getGlobalSetButton() {
		if(globalSetButton == null) {
			globalSetButton = new JButton(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_APPLY));
			globalSetButton.setFocusable(false);
			globalSetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The values are read once before the loop, so every target receives the same
					// snapshot.
					final String baseFont = chartPanel.getConfigFont("baseFont");
					final float labelFontSize = chartPanel.getConfigFloat("labelFontSize");
					final float tickFontSize = chartPanel.getConfigFloat("tickFontSize");
					final float crosshairFontSize = chartPanel.getConfigFloat("crosshairFontSize");
					final float accessoriesFontSize = chartPanel.getConfigFloat("accessoriesFontSize");
					final Color backgroundColor = chartPanel.getConfigColor("colorBackground");
					final Color gridColor = chartPanel.getConfigColor("colorGrid");
					final boolean showTraceName = chartPanel.getConfigBool("showTraceName");
					final boolean showCrosshair = chartPanel.getConfigBool("showCrosshair");
					for(final APChartPanel2 chp : APChartPanel2.globalSyncList) {
						// The source panel is skipped by identity, so its own settings are not
						// rewritten.
						if(chp == chartPanel)
							continue;
						chp.setConfigColor("colorBackground", backgroundColor, false);
						chp.setConfigColor("colorGrid", gridColor, false);
						chp.setConfigBool("showTraceName", showTraceName, false);
						chp.setEnableCrosshair(showCrosshair);								
						chp.setFonts(baseFont, labelFontSize, tickFontSize, crosshairFontSize, accessoriesFontSize);
						// After the setters run, each target is told to refresh its colours and
						// legend so the copied values show on it.
						chp.refreshPlotColors();
						chp.refreshLegend();
					}
				}
			});
		}
		return globalSetButton;
	}
	
	private JButton getResetButton() {
		if(resetButton == null) {
			resetButton = new JButton(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_RESET));
			resetButton.setFocusable(false);
			resetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					resetConfiguration();
				}
			});
		}
		return resetButton;
	}

	/**
	 * Restores the general-tab defaults: empty title, trace-name legend, crosshair flag on, white
	 * background, black grid, the Dialog font family, and sizes of 22 for labels, 16 for ticks, 15
	 * for the crosshair and 15 for the overlay. X and Y axis settings are left as they are.
	 */
	private void resetConfiguration() {
		// Passing null is harmless here because the field already exists, so the getter returns it
		// without reading the argument. Clearing the text also fires the title document listener.
		getTitelTextFields(null).setText("");
		chartPanel.setTitle(titleTextField.getText());
		legendNamingComboBox.setSelectedIndex(0);
		chartPanel.setConfigBool("showTraceName", true, false);
		chartPanel.refreshLegend();
		chartPanel.setConfigBool("showCrosshair", true, false);
		chartPanel.setConfigColor("colorBackground", Color.WHITE, false);
		chartPanel.setConfigColor("colorGrid", Color.BLACK, true);
		// The swatches are refreshed from the stored config so they match what the chart now
		// holds.
		plotBgColorLabel.setBackground(chartPanel.getConfigColor("colorBackground"));
		plotBgColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorBackground")));
		
		plotGridColorLabel.setBackground(chartPanel.getConfigColor("colorGrid"));
		plotGridColorLabel.setForeground(Helper.getContrastColor(chartPanel.getConfigColor("colorGrid")));
		chartPanel.refreshPlotColors();
		
		// Searches the installed families for "Dialog". If none is found, dInd stays 0 and the
		// first listed family is chosen.
		final ComboBoxModel model = getFontComboBox(null).getModel();
		int dInd = 0;
		for(int i=0; i<model.getSize(); i++) {
			final Font f = (Font) model.getElementAt(i);
			if("Dialog".equals(f.getFamily())) {
				dInd = i;
				break;
			}			
		}
		getFontComboBox(null).setSelectedIndex(dInd);
		// The spinner models hold Double values, hence the double literals; the 0 arguments are
		// not read because the spinners already exist. Each setValue that changes a value fires
		// updateFont through that spinner's listener.
		getLabelFontSizeSpinner(0).setValue(22.);
		getTickFontSizeSpinner(0).setValue(16.);
		getCrosshairFontSizeSpinner(0).setValue(15.);
		getAccessoriesFontSizeSpinner(0).setValue(15.);
		// Called once more explicitly so the chart receives the fonts even when no spinner value
		// actually changed, for example when all sizes were already at their defaults.
		updateFont();
	}

	/**
	 * Only hides the dialog: changes were already applied live, and the cached widgets keep their
	 * state for the next showDialog.
	 */
	private JButton getConfirmButton() {
		if(confirmButton == null) {
			confirmButton = new JButton(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_CONFIRM));
			confirmButton.setFocusable(false);
			confirmButton.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
		}
		return confirmButton;
	}
	
	/**
	 * The initial state is set before the listener is attached, so building the box does not touch
	 * the chart. Each later click toggles the crosshair and repaints at once.
	 */
	private JCheckBox getShowCrosshairCheckBox(final boolean showCrosshair) {
		if(showCrosshairCheckBox == null) {
			showCrosshairCheckBox = new JCheckBox("");
			showCrosshairCheckBox.setFocusable(false);
			showCrosshairCheckBox.setSelected(showCrosshair);
			showCrosshairCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					chartPanel.setEnableCrosshair(showCrosshairCheckBox.isSelected());
					chartPanel.repaint();
				}
			});
		}
		return showCrosshairCheckBox;
	}
	
	/**
	 * Index 0 stands for trace names (showTraceName true) and index 1 for the other naming. The
	 * selection is set before the listener is added, so construction does not write to the config.
	 */
	private JComboBox<String> getLegendNamingComboBox(final boolean showTraceName) {
		if(legendNamingComboBox == null) {
			legendNamingComboBox = new JComboBox<String>(new String[]{Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LEGEND_TRACE), Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_LEGEND_FREQ)});
			legendNamingComboBox.setFocusable(false);
			legendNamingComboBox.setSelectedIndex(showTraceName ? 0 : 1);
			legendNamingComboBox.addActionListener(new ActionListener() {		
				@Override
				public void actionPerformed(final ActionEvent e) {
					chartPanel.setConfigBool("showTraceName", legendNamingComboBox.getSelectedIndex() == 0);
					chartPanel.refreshLegend();					
				}
			});
		}
		return legendNamingComboBox;
	}
	
	/**
	 * Builds one plain 12-point Font per installed family and selects the family whose name equals
	 * selectedFontName, or index 0 when none matches; the argument is read only on the first call.
	 * The index is set before the listener is added because an event at that point would call
	 * updateFont, which reads spinners the constructor has not yet created.
	 */
	private JComboBox<Font> getFontComboBox(final String selectedFontName) {
		if(fontComboBox == null) {
			final String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			int selInd = 0;
			final Font[] fonts = new Font[fontNames.length];
			for(int k=0; k<fontNames.length; k++) {
				fonts[k] = new Font(fontNames[k], Font.PLAIN, 12);
				if(selectedFontName.equals(fontNames[k])) selInd = k;
			}
			fontComboBox = new JComboBox<Font>(fonts);
			final ComboBoxRenderer cbrend = new ComboBoxRenderer();
			fontComboBox.setRenderer(cbrend);
			fontComboBox.setSelectedIndex(selInd);
			fontComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {					
					updateFont();
				}
			});
		}
		return fontComboBox;
	}
	
	/**
	 * Whole values print without decimals and others with String.format's default six decimals;
	 * for example, 5.0 gives "5" and 2.5 gives "2.500000".
	 */
	private static String getNiceNumberString(final double val) {
		return ((val == (long)val) ? String.format("%d", (long)val) : String.format("%f", val));
	}
	
	/**
	 * Creates both step fields together. Each shows the localized auto text when its axis's auto
	 * flag is set, and otherwise the stored step. The listener is added after the initial text, so
	 * creating the fields does not call updateAxisRanges, which would read Y widgets that do not
	 * exist yet.
	 */
	private JTextField[] getDivTextFields(final double xDiv, final double yDiv) {
		if(divTextField == null) {
			divTextField = new JTextField[2];
			final String xDivStr = chartPanel.getConfigBool("xAuto") ?
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK)
					: getNiceNumberString(chartPanel.getConfigDouble("xDiv"));
			final String yDivStr = chartPanel.getConfigBool("yAuto") ?
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK)
					: getNiceNumberString(chartPanel.getConfigDouble("yDiv"));
			divTextField[0] = new JTextField(xDivStr);
			divTextField[1] = new JTextField(yDivStr);
			// Every edit, including the remove and insert caused by a setText, re-applies all axis
			// settings, so the chart follows the field as the user types.
			final DocumentListener dl = new DocumentListener() {
				@Override public void removeUpdate(DocumentEvent e) { updateAxisRanges(); }
				@Override public void insertUpdate(DocumentEvent e) { updateAxisRanges(); }
				@Override public void changedUpdate(DocumentEvent e) { updateAxisRanges(); }
			};
			for(final JTextField tf : divTextField)
				tf.getDocument().addDocumentListener(dl);
		}
		return divTextField;
	}

	/**
	 * Renders a font entry as its family name, using a single label that is returned for every
	 * cell.
	 */
	public class ComboBoxRenderer extends JLabel implements ListCellRenderer<Font> {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(
				JList<? extends Font> list,
				Font value,
				int index,
				boolean isSelected, boolean cellHasFocus
				) {
			setText(value.getFamily());
			return this;
		}
	}

	/**
	 * Creates all four limit fields at once, showing the localized auto text for an axis in auto
	 * mode and the stored limit otherwise. The shared listener is attached only after the initial
	 * text is set, for the same reason as in getDivTextFields.
	 */
	private JTextField[] getRangeLimitTextFields(
			final double xMin, final double xMax, 
			final double yMin, final double yMax
			) {
		if(rangeLimitTextField == null) {
			rangeLimitTextField = new JTextField[4];
			final String xMinStr = chartPanel.getConfigBool("xAuto") ? Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK) : getNiceNumberString(chartPanel.getConfigDouble("xMin"));
			final String xMaxStr = chartPanel.getConfigBool("xAuto") ? Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK) : getNiceNumberString(chartPanel.getConfigDouble("xMax"));
			final String yMinStr = chartPanel.getConfigBool("yAuto") ? Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK) : getNiceNumberString(chartPanel.getConfigDouble("yMin"));
			final String yMaxStr = chartPanel.getConfigBool("yAuto") ? Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK) : getNiceNumberString(chartPanel.getConfigDouble("yMax"));
						
			rangeLimitTextField[0] = new JTextField(xMinStr);
			rangeLimitTextField[1] = new JTextField(xMaxStr);
			rangeLimitTextField[2] = new JTextField(yMinStr);
			rangeLimitTextField[3] = new JTextField(yMaxStr);
			final DocumentListener dl = new DocumentListener() {
				@Override public void removeUpdate(DocumentEvent e) { updateAxisRanges(); }
				@Override public void insertUpdate(DocumentEvent e) { updateAxisRanges(); }
				@Override public void changedUpdate(DocumentEvent e) { updateAxisRanges(); }
			};
			for(final JTextField tf : rangeLimitTextField)
				tf.getDocument().addDocumentListener(dl);
		}
		return rangeLimitTextField;
	}
	
	/**
	 * Turning auto on replaces the X min, max and step text with the auto text; turning it off
	 * restores the stored xMin, xMax and xDiv values. Each setText already triggers
	 * updateAxisRanges through the field listeners, and the closing call applies the final state
	 * once more after all three fields are updated.
	 */
	private JCheckBox getXAutoCheckBox(final boolean xAuto) {
		if(xAutoCheckBox == null) {
			xAutoCheckBox = new JCheckBox(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTO));
			xAutoCheckBox.setFocusable(false);
			xAutoCheckBox.setSelected(xAuto);
			xAutoCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(xAutoCheckBox.isSelected()) {
						// The getters already hold the fields, so the zero arguments are not read.
						getRangeLimitTextFields(0, 0, 0, 0)[0].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
						getRangeLimitTextFields(0, 0, 0, 0)[1].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
						getDivTextFields(0, 0)[0].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
					} else {
						getRangeLimitTextFields(0, 0, 0, 0)[0].setText(getNiceNumberString(chartPanel.getConfigDouble("xMin")));
						getRangeLimitTextFields(0, 0, 0, 0)[1].setText(getNiceNumberString(chartPanel.getConfigDouble("xMax")));
						getDivTextFields(0, 0)[0].setText(getNiceNumberString(chartPanel.getConfigDouble("xDiv")));
					}
					updateAxisRanges();
				}
			});
		}
		return xAutoCheckBox;
	}

	/**
	 * For each axis, auto mode makes min, max and step read-only. With auto off, min and max
	 * become editable, and the step stays read-only while the type box is on index 1, the log
	 * entry; for example, X auto off with log selected leaves X min and max editable and the X
	 * step locked.
	 */
	protected void refreshEnableStates() {
		boolean en = true;
		// X
		en = !xAutoCheckBox.isSelected();
		if(en) {
			rangeLimitTextField[0].setEditable(true);
			rangeLimitTextField[1].setEditable(true);
			if(xTypeComboBox.getSelectedIndex() == 1)
				divTextField[0].setEditable(false);
			else
				divTextField[0].setEditable(true);
		}
		else {
			rangeLimitTextField[0].setEditable(false);
			rangeLimitTextField[1].setEditable(false);
			divTextField[0].setEditable(false);
		}
		// Y
		en = !yAutoCheckBox.isSelected();
		if(en) {
			rangeLimitTextField[2].setEditable(true);
			rangeLimitTextField[3].setEditable(true);
			if(yTypeComboBox.getSelectedIndex() == 1)
				divTextField[1].setEditable(false);
			else
				divTextField[1].setEditable(true);
		}
		else {
			rangeLimitTextField[2].setEditable(false);
			rangeLimitTextField[3].setEditable(false);
			divTextField[1].setEditable(false);
		}
	}
	
	/**
	 * Rebuilds the full axis state from the widgets and passes all of it to setAxes in one call.
	 * Each number comes from str2Double with the chart's stored value as fallback, so an empty or
	 * partial entry keeps the stored value; for example, typing "1e" into X max sends the old xMax
	 * until "1e3" parses to 1000.
	 */
	private void updateAxisRanges() {
		// Editable states are refreshed first because the type and auto widgets that drive them
		// also call this method.
		refreshEnableStates();
		final boolean xAuto = xAutoCheckBox.isSelected();
		final boolean yAuto = yAutoCheckBox.isSelected();
		final double xMin = str2Double(rangeLimitTextField[0].getText(), chartPanel.getConfigDouble("xMin"));
		final double xMax = str2Double(rangeLimitTextField[1].getText(), chartPanel.getConfigDouble("xMax"));
		final double yMin = str2Double(rangeLimitTextField[2].getText(), chartPanel.getConfigDouble("yMin"));
		final double yMax = str2Double(rangeLimitTextField[3].getText(), chartPanel.getConfigDouble("yMax"));
		final double xDiv = str2Double(divTextField[0].getText(), chartPanel.getConfigDouble("xDiv"));
		final double yDiv = str2Double(divTextField[1].getText(), chartPanel.getConfigDouble("yDiv"));
		// Index 1 of each type box is the log entry, matching the order set in getXTypeComboBox
		// and getYTypeComboBox.
		final boolean xLog = xTypeComboBox.getSelectedIndex() == 1;
		final boolean yLog = yTypeComboBox.getSelectedIndex() == 1;		
		chartPanel.setAxes(false, xAuto, xLog, xMin, xMax, xDiv, yAuto, yLog, yMin, yMax, yDiv);
	}
	
	private JCheckBox getYAutoCheckBox(final boolean yAuto) {
		if(yAutoCheckBox == null) {
			yAutoCheckBox = new JCheckBox(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTO));
			yAutoCheckBox.setFocusable(false);
			yAutoCheckBox.setSelected(yAuto);
			yAutoCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(yAutoCheckBox.isSelected()) {
						getRangeLimitTextFields(0, 0, 0, 0)[2].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
						getRangeLimitTextFields(0, 0, 0, 0)[3].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
						getDivTextFields(0, 0)[1].setText(Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTOTICK));
					} else {
						getRangeLimitTextFields(0, 0, 0, 0)[2].setText(getNiceNumberString(chartPanel.getConfigDouble("yMin")));
						getRangeLimitTextFields(0, 0, 0, 0)[3].setText(getNiceNumberString(chartPanel.getConfigDouble("yMax")));
						getDivTextFields(0, 0)[1].setText(getNiceNumberString(chartPanel.getConfigDouble("yDiv")));
					}
					updateAxisRanges();
				}
			});
		}
		return yAutoCheckBox;
	}
	
	/**
	 * Index 0 is linear and index 1 is log. The initial selection is set before the listener, so
	 * construction does not call updateAxisRanges while the Y widgets are missing. Any later
	 * change re-applies the axes and re-evaluates whether the X step is editable.
	 */
	private JComboBox<String> getXTypeComboBox(final boolean xLog) {
		if(xTypeComboBox == null) {
			xTypeComboBox = new JComboBox<String>(new String[]{
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE_LIN), 
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE_LOG)
			});
			xTypeComboBox.setFocusable(false);
			xTypeComboBox.setSelectedIndex(xLog ? 1 : 0);
			xTypeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateAxisRanges();
				}
			});
		}
		return xTypeComboBox;
	}

	/**
	 * Mirror of the X type box for the Y axis, with the same order of selection before listener.
	 */
	private JComboBox<String> getYTypeComboBox(final boolean yLog) {
		if(yTypeComboBox == null) {
			yTypeComboBox = new JComboBox<String>(new String[]{
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE_LIN), 
					Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_TYPE_LOG)
			});
			yTypeComboBox.setFocusable(false);
			yTypeComboBox.setSelectedIndex(yLog ? 1 : 0);
			yTypeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateAxisRanges();		
				}
			});
		}
		return yTypeComboBox;
	}

	/**
	 * Clamps the initial size into 5 to 50, because SpinnerNumberModel throws when the start value
	 * lies outside its bounds; for example, 60 becomes 50 and 3 becomes 5. The float is widened,
	 * so the model holds Double values in steps of 1.
	 */
	private JSpinner getLabelFontSizeSpinner(final float fontSizeInit) {
		if(fontSizeSpinner == null) {
			final float fontSize = Math.max(5, Math.min(50, fontSizeInit));
			fontSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 5, 50, 1D));
			fontSizeSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateFont();
				}
			});
		}
		return fontSizeSpinner;
	}

	/**
	 * Reads the four sizes and the selected family and sends them to setFonts together, so a
	 * change to any one re-applies all five values. The casts to Double rely on the spinner models
	 * having been built with double arguments.
	 */
	protected void updateFont() {
		final float labelFontSize = ((Double)fontSizeSpinner.getValue()).floatValue();
		final float tickFontSize = ((Double)tickSizeSpinner.getValue()).floatValue();
		final float crosshairFontSize = ((Double)crosshairSizeSpinner.getValue()).floatValue();
		final float accessoriesFontSize = ((Double)accessoriesSizeSpinner.getValue()).floatValue();
		final String baseFont = ((Font)fontComboBox.getSelectedItem()).getFamily();
		chartPanel.setFonts(baseFont, labelFontSize, tickFontSize, crosshairFontSize, accessoriesFontSize);
	}
	
	/**
	 * Same clamping to 5 through 50 as the label spinner; every change calls updateFont.
	 */
	private JSpinner getCrosshairFontSizeSpinner(final float fontSizeInit) {
		if(crosshairSizeSpinner == null) {
			final float fontSize = Math.max(5, Math.min(50, fontSizeInit));
			crosshairSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 5, 50, 1D));
			crosshairSizeSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateFont();
				}
			});
		}
		return crosshairSizeSpinner;
	}
	
	/**
	 * Same clamping to 5 through 50 as the label spinner; every change calls updateFont.
	 */
	private JSpinner getAccessoriesFontSizeSpinner(final float fontSizeInit) {
		if(accessoriesSizeSpinner == null) {
			final float fontSize = Math.max(5, Math.min(50, fontSizeInit));
			accessoriesSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 5, 50, 1D));
			accessoriesSizeSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateFont();
				}
			});
		}
		return accessoriesSizeSpinner;
	}
	
	/**
	 * Same clamping to 5 through 50 as the label spinner; every change calls updateFont.
	 */
	private JSpinner getTickFontSizeSpinner(final float fontSizeInit) {
		if(tickSizeSpinner == null) {
			final float fontSize = Math.max(5, Math.min(50, fontSizeInit));
			tickSizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 5, 50, 1D));
			tickSizeSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateFont();
				}
			});
		}
		return tickSizeSpinner;
	}
	
	/**
	 * Every insert or removal pushes the whole current text to setTitle. The argument only seeds
	 * the field on the first call.
	 */
	private JTextField getTitelTextFields(final String title) {
		if(titleTextField == null) {
			titleTextField = new JTextField(title);
			titleTextField.setHorizontalAlignment(SwingConstants.LEFT);
			titleTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					chartPanel.setTitle(titleTextField.getText());				
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					chartPanel.setTitle(titleTextField.getText());
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					chartPanel.setTitle(titleTextField.getText());
				}			
			});
		}
		return titleTextField;
	}
	
	/**
	 * Every insert or removal pushes the whole current text to setXLabel, so the axis label
	 * updates while typing.
	 */
	private JTextField getXLabelTextField(final String xLabel) {
		if(xLabelTextField == null) {
			xLabelTextField = new JTextField(xLabel);
			xLabelTextField.setHorizontalAlignment(SwingConstants.LEFT);
			xLabelTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					chartPanel.setXLabel(xLabelTextField.getText());				
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					chartPanel.setXLabel(xLabelTextField.getText());
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					chartPanel.setXLabel(xLabelTextField.getText());
				}			
			});
		}
		return xLabelTextField;
	}

	/**
	 * Every insert or removal pushes the whole current text to setYLabel, so the axis label
	 * updates while typing.
	 */
	private JTextField getYLabelTextField(final String yLabel) {
		if(yLabelTextField == null) {
			yLabelTextField = new JTextField(yLabel);
			yLabelTextField.setHorizontalAlignment(SwingConstants.LEFT);
			yLabelTextField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					chartPanel.setYLabel(yLabelTextField.getText());				
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					chartPanel.setYLabel(yLabelTextField.getText());
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					chartPanel.setYLabel(yLabelTextField.getText());					
				}			
			});
		}
		return yLabelTextField;
	}

	/**
	 * Returns defaultValue whenever Double.parseDouble throws, which covers null input, an empty
	 * string and text that is not a number. For example, ("2.5", 0) gives 2.5, and ("abc", 7) or
	 * ("", 7) gives 7.
	 */
	public static double str2Double(final String string, final double defaultValue) {
		double val = defaultValue;
		try { val = Double.parseDouble(string);  } catch (Exception e2) { }
		return val;
	}
	
}
