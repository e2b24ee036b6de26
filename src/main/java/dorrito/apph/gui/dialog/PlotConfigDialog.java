package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config.PlotConfig;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.DisguisedUnit;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.threadmanager.Helper;

import com.bric.swing.ColorPicker;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.data.Range;

/**
 * The Class PlotConfigDialog.
 */
@SuppressWarnings("deprecation")
public class PlotConfigDialog extends JDialog implements ActionListener {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant NONE. */
	public static final int NONE = -1;

	/** The Constant CANCEL. */
	public static final int CANCEL = 0;

	/** The Constant OK. */
	public static final int OK = 1;

	/** The selected. */
	private int selected = NONE;

	/** The Constant YLOG_RANGE_MIN. In nV/rtHz */
	private static final double YLOG_RANGE_MIN = 0.01;

	/** The Constant YLOG_RANGE_MAX. in nV/rtHz */
	private static final double YLOG_RANGE_MAX = 100000.01;

	/** The Constant YLIN_RANGE_MIN. in nV/rtHz */
	private static final double YLIN_RANGE_MIN = 0;

	/** The Constant YLIN_RANGE_MAX. in nV/rtHz */
	private static final double YLIN_RANGE_MAX = 100.0;

	// ///////////////////////////////////////////////////////////////////////
	// Private Class Members
	// ///////////////////////////////////////////////////////////////////////
	/** The plot title label. */
	private JLabel plotTitleLabel;

	/** The "Press Enter to Apply" label. */
	private JLabel titleEnterLabel;

	/** The Background color label. */
	private JLabel plotBgColorLabel;

	/** The Grid color label. */
	private JLabel plotGridColorLabel;

	/** The Label for the plot font size. */
	private JLabel plotFontSizeLabel;

	/** The x label field. */
	private JTextField xLabelField;

	/** The y label field. */
	private JTextField yLabelField;

	/** The title text field. */
	private JTextField titleTextField;

	/** The x frequency unit vector. */
	private final Vector<eUnit> xFreqUnitVec;

	/** The y frequency unit vector. */
	private final Vector<eUnit> yFreqUnitVec;

	/** The x frequency scale vector. */
	private final Vector<eScale> xFreqScaleVec;

	/** The y frequency scale vector. */
	private final Vector<eScale> yFreqScaleVec;

	/** The y unit combo box. */
	private JComboBox<eUnit> yUnitComboBox;

	/** The x unit combo box. */
	private JComboBox<eUnit> xUnitComboBox;

	/** The spur unit combo box. */
	private JComboBox<DisguisedUnit> spurUnitComboBox;

	/** The y scale combo box. */
	private JComboBox<eScale> yScaleComboBox;

	/** The x scale combo box. */
	private JComboBox<eScale> xScaleComboBox;

	/** The legend label combo box. */
	private JComboBox<String> legendLabelComboBox;

	/** The Combobox to select the size of the font. */
	private JComboBox<String> plotFontSizeComboBox;

	/** The x axis panel. */
	private JPanel xAxisPanel;

	/** The y axis panel. */
	private JPanel yAxisPanel;

	/** The reset button. */
	private APButton resetButton;

	/** The close button. */
	private APButton closeButton;

	/** The y range slider. */
	private APRangeSlider yRangeSlider;

	/** The x range slider. */
	private APRangeSlider xRangeSlider;

	/** The y autorange check box. */
	private JCheckBox yAutorangeCheckBox;

	/** The x autorange check box. */
	private JCheckBox xAutorangeCheckBox;

	/** The show residual check box. */
	private JCheckBox showResidualCheckBox;

	/** The show info check box. */
	private JCheckBox showInfoCheckBox;

	/** The show markers check box. */
	private JCheckBox showMarkersCheckBox;

	/** The show spur list check box. */
	private JCheckBox showSpurListCheckBox;

	/** The show legend check box. */
	private JCheckBox showLegendCheckBox;

	/** The plot panel. */
	private PlotPanel plotPanel;

	//////////////////////////////////////////////////////////////////////////
	// Reusable objects
	//////////////////////////////////////////////////////////////////////////
	private final Font tempFont = new Font(null, Font.PLAIN, 8);
	private final int[] spurMargin = {0,10,20,30,40,50,60,70}; //dB

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public PlotConfigDialog(JFrame parent, PlotConfig config) {
		super(parent, "Plot Settings", true);

		plotConfig = config;

		// The lists of selectable units and scales are fixed when the dialog is built. A later
		// change of measurement type is not reflected in them.
		xFreqUnitVec = ConfigManager.getSelectableXUnits(ConfigManager.getSelectedMeasurementType());
		yFreqUnitVec = ConfigManager.getSelectableYUnits(ConfigManager.getSelectedMeasurementType());
		xFreqScaleVec = ConfigManager.getSelectableXScales(ConfigManager.getSelectedMeasurementType());
		yFreqScaleVec = ConfigManager.getSelectableYScales(ConfigManager.getSelectedMeasurementType());

		initDialog(parent);
	}

	/**
	 * Only creates the components. initComponents fills in models and values afterwards, and
	 * initDialog lays them out.
	 */
	private void createComponents() {

		plotTitleLabel = new JLabel("Title:");
		titleTextField = new JTextField();
		titleEnterLabel = new JLabel("Enter to apply");
		titleEnterLabel.setFont(getFont().deriveFont(8.5f));

		plotBgColorLabel = new JLabel("Background Color");
		plotBgColorLabel.setBackground(ConfigManager.getConfig().plotBgColor);
		plotBgColorLabel.setForeground(Helper.getContrastColor(ConfigManager.getConfig().plotBgColor));
		plotBgColorLabel.setOpaque(true);
		plotBgColorLabel.setHorizontalAlignment(SwingConstants.CENTER);

		plotGridColorLabel = new JLabel("Grid Color");
		plotGridColorLabel.setBackground(ConfigManager.getConfig().plotGridColor);
		plotGridColorLabel.setForeground(Helper.getContrastColor(ConfigManager.getConfig().plotGridColor));
		plotGridColorLabel.setOpaque(true);
		plotGridColorLabel.setHorizontalAlignment(SwingConstants.CENTER);

		plotFontSizeComboBox = new JComboBox<String>();
		plotFontSizeComboBox.setFocusable(false);

		plotFontSizeLabel = new JLabel("Font Size");

		showLegendCheckBox = new JCheckBox("Show Legend");
		legendLabelComboBox = new JComboBox<String>();
		showResidualCheckBox = new JCheckBox("Show Jitter Data");
		showInfoCheckBox = new JCheckBox("Show Information");
		showMarkersCheckBox = new JCheckBox("Show Marker List");
		showSpurListCheckBox = new JCheckBox("Show Spur List");

		xAxisPanel = new JPanel();
		xLabelField = new JTextField();
		xUnitComboBox = new JComboBox<eUnit>();
		xScaleComboBox = new JComboBox<eScale>();
		xAutorangeCheckBox = new JCheckBox("Autorange");
		xRangeSlider = new APRangeSlider(-1, 7);

		yAxisPanel = new JPanel();
		yLabelField = new JTextField();
		yUnitComboBox = new JComboBox<eUnit>();
		yScaleComboBox = new JComboBox<eScale>();
		yAutorangeCheckBox = new JCheckBox("Autorange");
		yRangeSlider = new APRangeSlider(-1, 7);

		spurUnitComboBox = new JComboBox<ISample.DisguisedUnit>();

		makeUnfocusable();
	}

	private void makeUnfocusable() {
		// These components should not gain the focus.
		showLegendCheckBox.setFocusable(false);
		legendLabelComboBox.setFocusable(false);
		showResidualCheckBox.setFocusable(false);
		showInfoCheckBox.setFocusable(false);
		showMarkersCheckBox.setFocusable(false);
		showSpurListCheckBox.setFocusable(false);
		xUnitComboBox.setFocusable(false);
		xScaleComboBox.setFocusable(false);
		xAutorangeCheckBox.setFocusable(false);
		xRangeSlider.setFocusable(false);
		yUnitComboBox.setFocusable(false);
		yScaleComboBox.setFocusable(false);
		yAutorangeCheckBox.setFocusable(false);
		yRangeSlider.setFocusable(false);
		spurUnitComboBox.setFocusable(false);
	}

	private void initComponents() {


		xAxisPanel.setBorder(BorderFactory.createTitledBorder(null, "X Axis", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		xAxisPanel.setLayout(new MigLayout("insets 2, gapy 0!, hidemode 3", "", ""));
		xLabelField.setEditable(true);

		yAxisPanel.setBorder(BorderFactory.createTitledBorder(null, "Y Axis", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		yAxisPanel.setLayout(new MigLayout("insets 2, gapy 0!, hidemode 3", "", ""));
		yLabelField.setEditable(true);

		DefaultComboBoxModel<String> legendModel = new DefaultComboBoxModel<String>(new String[]{"Labels: Name", "Labels: Frequency"});
		legendLabelComboBox.setModel(legendModel);
		legendLabelComboBox.setSelectedIndex(plotConfig.showFreqInLeg?1:0);
		legendLabelComboBox.setEnabled(plotConfig.showLegend);

		DefaultComboBoxModel<String> fontSizeModel = new DefaultComboBoxModel<String>(new String[]{"normal", "large"});
		plotFontSizeComboBox.setModel(fontSizeModel);
		plotFontSizeComboBox.setSelectedIndex(0);

		// The combo models are built from the unit and scale vectors chosen for the measurement
		// type that was selected when this dialog was constructed.
		DefaultComboBoxModel<eUnit> xUnitModel = new DefaultComboBoxModel<eUnit>(xFreqUnitVec);
		xUnitComboBox.setModel(xUnitModel);

		DefaultComboBoxModel<eScale> xScaleModel = new DefaultComboBoxModel<eScale>(xFreqScaleVec);
		xScaleComboBox.setModel(xScaleModel);

		// maximum range is 0.1 Hz to 50 MHz

		// add all points up front
		xRangeSlider.clearPoints();
		xRangeSlider.addNewPoint(0.1, "0.1");
		xRangeSlider.addNewPoint(0.5, "0.5");
		xRangeSlider.addNewPoint(1, "1");
		xRangeSlider.addNewPoint(5, "5");
		xRangeSlider.addNewPoint(10, "10");
		xRangeSlider.addNewPoint(50, "50");
		xRangeSlider.addNewPoint(100, "100");
		xRangeSlider.addNewPoint(500, "500");
		xRangeSlider.addNewPoint(1000, "1k");
		xRangeSlider.addNewPoint(5000, "5k");
		xRangeSlider.addNewPoint(10000, "10k");
		xRangeSlider.addNewPoint(50000, "50k");
		xRangeSlider.addNewPoint(100000, "100k");
		xRangeSlider.addNewPoint(500000, "500k");
		xRangeSlider.addNewPoint(1000000, "1M");
		xRangeSlider.addNewPoint(2000000, "2M");
		xRangeSlider.addNewPoint(5000000, "5M");
		// The last three points are added with an extra true flag. Its meaning is defined in
		// APRangeSlider.
		xRangeSlider.addNewPoint(10000000, "10M", true);
		xRangeSlider.addNewPoint(20000000, "20M", true);
		xRangeSlider.addNewPoint(50000000, "50M", true);

		xRangeSlider.setPaintLabels(true);
		xRangeSlider.setMajorTickSpacing(1);
		// The thumbs start at the first and last points, 0.1 Hz and 50 MHz.
		xRangeSlider.setValueDouble(0.1);
		xRangeSlider.setUpperValueDouble(50000000);

		DefaultComboBoxModel<eUnit> yUnitModel = new DefaultComboBoxModel<eUnit>(yFreqUnitVec);
		yUnitComboBox.setModel(yUnitModel);

		DefaultComboBoxModel<eScale> yScaleModel = new DefaultComboBoxModel<eScale>(yFreqScaleVec);
		yScaleComboBox.setModel(yScaleModel);

		// for dBc/Hz unit, only down to -200 are available, otherwise 0.01 nV to 100000 nV
		updateYRangeSlider(-200, 0, 20, 4);

		yAutorangeCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (yAutorangeCheckBox.isSelected()) {
					yRangeSlider.setEnabled(false);
				} else {
					yRangeSlider.setEnabled(true);
				}

			}
		});

		xAutorangeCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (xAutorangeCheckBox.isSelected()) {
					xRangeSlider.setEnabled(false);
				} else {
					xRangeSlider.setEnabled(true);
				}

			}
		});

		Vector<DisguisedUnit> spurUnitVec = new Vector<DisguisedUnit>();
		spurUnitVec.add(DisguisedUnit.dBc);
		spurUnitVec.add(DisguisedUnit.dBc_p_Hz);

		DefaultComboBoxModel<DisguisedUnit> spurUnitModel = new DefaultComboBoxModel<DisguisedUnit>(spurUnitVec);
		spurUnitComboBox.setModel(spurUnitModel);
		spurUnitComboBox.setFocusable(false);
		spurUnitComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				ConfigManager.setCurrentSpurUnit(((DisguisedUnit) spurUnitComboBox.getSelectedItem()).unit);
				ConfigManager.refreshPlot();
			}
		});

		// The combo box is registered with ConfigManager for as long as the dialog lives. The
		// window listener below removes it when the dialog is disposed.
		ConfigManager.addSpurUnitList(spurUnitComboBox);
		// Selecting the current unit fires the item listener above. It writes the unit back to
		// ConfigManager and refreshes the plot.
		spurUnitComboBox.setSelectedItem(ConfigManager.getCurrentSpurUnit());

		///////////////////////////////////////////////////////////////////////////////////
		// Labels for the spur margin values
		///////////////////////////////////////////////////////////////////////////////////
		Hashtable<Integer, JLabel> spurLabelTable = new Hashtable<Integer, JLabel>();
		// Keys are slider positions 0 to 7, each labelled with the margin at that index, e.g.
		// position 3 is "30dB".
		for (int i = 0; i < spurMargin.length; i++) {
			spurLabelTable.put(i, new JLabel(String.format("%ddB", spurMargin[i])));
			spurLabelTable.get(i).setFont(tempFont);
		}

		// DISPOSE_ON_CLOSE is needed so windowClosed fires and unregisters the spur combo box.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				ConfigManager.removeSpurUnitList(spurUnitComboBox);
			}

		});
	}

	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		resetButton = new APButton("Reset");
		closeButton = new APButton("Close");

		buttonPanel.add(resetButton);
		buttonPanel.add(closeButton);

		resetButton.setActionCommand("reset");
		closeButton.setActionCommand("cancel");

		resetButton.addActionListener(this);
		closeButton.addActionListener(this);

		return buttonPanel;
	}

	/**
	 * Inits the dialog.
	 *
	 * @param parent the parent
	 */
	public void initDialog(JFrame parent) {
		setLayout(new MigLayout("insets 10, gapy 0!, hidemode 3", "", ""));

		// Components must exist before initComponents sets their models and reads plotConfig.
		// plotConfig is set before this method is called from the constructor.
		createComponents();
		initComponents();

		JPanel plotPanel = new JPanel();
		plotPanel.setBorder(BorderFactory.createTitledBorder(null, "Global Plot Settings", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		plotPanel.setLayout(new MigLayout("insets 2, gapy 0!, hidemode 3", "", ""));
		add(plotPanel, "span 2, pushx, growx, wrap");

		plotPanel.add(plotTitleLabel, "span, split 3");
		plotPanel.add(titleTextField, "growx, pushx");
		plotPanel.add(titleEnterLabel, "wrap");

		plotPanel.add(showLegendCheckBox, "gaptop 7");
		plotPanel.add(legendLabelComboBox, "gaptop 7, wrap");
		plotPanel.add(showMarkersCheckBox, "");
		plotPanel.add(showSpurListCheckBox, "wrap");
		plotPanel.add(showResidualCheckBox, "");
		plotPanel.add(showInfoCheckBox, "wrap");

		plotPanel.add(plotBgColorLabel, "span, split 2, w 50%, h 20!");
		plotPanel.add(plotGridColorLabel, "w 50%, h 20!, wrap");

		plotPanel.add(plotFontSizeLabel, "span, split 2, w 50%");
		plotPanel.add(plotFontSizeComboBox, "w 50%, wrap");

		add(xAxisPanel, "span 2, pushx, growx, wrap");

		xAxisPanel.add(xLabelField, "pushx, growx, wrap");

		xAxisPanel.add(xUnitComboBox, "split 2, w 50%");
		xAxisPanel.add(xScaleComboBox, "w 50%, wrap");

		xAxisPanel.add(xAutorangeCheckBox, "growx, wrap");

		xAxisPanel.add(xRangeSlider, "growx, wrap");

		add(yAxisPanel, "span 2, growx, wrap");

		yAxisPanel.add(yLabelField, "pushx, growx, wrap");

		yAxisPanel.add(yUnitComboBox, "split 2, w 50%");
		yAxisPanel.add(yScaleComboBox, "w 50%, wrap");

		yAxisPanel.add(yAutorangeCheckBox, "growx, wrap");

		yAxisPanel.add(yRangeSlider, "growx, wrap");

		JPanel generalPanel = new JPanel(new MigLayout("insets 0, hidemode 1", "", ""));
		generalPanel.setBorder(BorderFactory.createTitledBorder(null, "Spurs", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		generalPanel.setLayout(new MigLayout("insets 0, hidemode 1", "", "top, align 50%"));
		
		JLabel spurTagLab = new JLabel("Spur Unit");
		generalPanel.add(spurTagLab, "");
		generalPanel.add(spurUnitComboBox, "growx, wrap");

		add(generalPanel, "span 2, growx, wrap");

		add(getButtonPanel(), "span 2, right");

		// set dialog size, location and visibility
		pack();
		setResizable(false);
		setAlwaysOnTop(true);
		// This overrides the modal flag given to the super constructor, so the dialog does not
		// block its parent.
		setModal(false);
		setLocationRelativeTo(parent);
	}

	private void updateLogYRangeSlider(double min, double max, double step) {
		// Moves the slider value to 1 before the old thumb positions are read, so those positions
		// are taken after that move.
		yRangeSlider.setValue(1);

		double lowVal = yRangeSlider.getLowerValueDouble();
		double hiVal = yRangeSlider.getUpperValueDouble();

		yRangeSlider.clearPoints();

		// Builds a geometric series of points by multiplying with step. With min 0.01, max
		// 100000.01 and step sqrt(10) this gives 0.01, 0.0316, 0.1 ... 100000, which is 15 points,
		// two per decade.
		double v = min;
		while (v <= max) {
			// Label precision depends on size. Values below 10 get two decimals, values below 1000
			// get none, and larger values are shown in thousands with a "k", so 31622.8 is
			// labelled "32k".
			if (v < 10) {
				yRangeSlider.addNewPoint(v, String.format("%.2f", v));
			} else if (v < 1000) {
				yRangeSlider.addNewPoint(v, String.format("%.0f", v));
			} else {
				yRangeSlider.addNewPoint(v, String.format("%.0fk", v / 1000));
			}

			v *= step;
		}

		yRangeSlider.setPaintLabels(true);
		yRangeSlider.setMajorTickSpacing(1);

		// Same clamping as the linear slider: old thumb positions are kept only when they lie
		// inside the new series, otherwise they go to min or max.
		if (min <= lowVal && lowVal < max) {
			yRangeSlider.setLowerValueDouble(lowVal);
		} else {
			yRangeSlider.setLowerValueDouble(min);
		}

		if (min < hiVal && hiVal <= max) {
			yRangeSlider.setUpperValueDouble(hiVal);
		} else {
			yRangeSlider.setUpperValueDouble(max);
		}
	}

	/**
	 * Update y range slider.
	 *
	 * @param min the min
	 * @param max the max
	 * @param step the step
	 * @param substeps the number of subdivisions per step
	 */
	private void updateYRangeSlider(double min, double max, double step, int substeps) {
		// Keeps the current thumb positions so they can be restored after the tick points are
		// rebuilt; they are only reused if they still fall inside the new [min, max], otherwise
		// the thumbs snap to the ends.
		double lowVal = yRangeSlider.getLowerValueDouble();
		double hiVal = yRangeSlider.getUpperValueDouble();

		yRangeSlider.clearPoints();

		// Adds one labelled point per step from min to max, plus substeps-1 unlabelled points
		// between labelled ones. Example: (-200, 0, 20, 4) gives labels -200, -180 ... 0, with
		// blank points 5 apart in between.
		double v = min;
		while (v <= max) {
			yRangeSlider.addNewPoint(v, String.format("%.0f", v));
			// No sub-points are added after the last labelled value, so the slider never goes past
			// max.
			if (v < max) {
				for (int i = 1; i < substeps; i++) {
					yRangeSlider.addNewPoint(v + ((i * step) / (double) substeps), "");
				}
			}
			v += step;
		}

		yRangeSlider.setPaintLabels(true);
		yRangeSlider.setMajorTickSpacing(1);

		// The lower thumb may equal min but must stay strictly below max; the upper thumb may
		// equal max but must stay strictly above min, so the two thumbs cannot both sit on one
		// end.
		if (min <= lowVal && lowVal < max) {
			yRangeSlider.setLowerValueDouble(lowVal);
		} else {
			yRangeSlider.setLowerValueDouble(min);
		}

		if (min < hiVal && hiVal <= max) {
			yRangeSlider.setUpperValueDouble(hiVal);
		} else {
			yRangeSlider.setUpperValueDouble(max);
		}
	}

	/**
	 * Gets the frequency string.
	 *
	 * @param value the value in Hz
	 * @return the frequency string
	 */
	protected String getFrequencyString(double value) {
		String outStr = "";

		// Values below 1000 are shown in Hz, below one million in kHz, and above that in MHz. For
		// example, 2500000 is shown as "2.5 MHz".
		if (value < 10) {
			outStr = String.format("%.1f Hz", value);
		} else if (value < (1000)) {
			outStr = String.format("%.1f Hz", value);
		} else if (value < (1000 * 1000)) {
			outStr = String.format("%.1f kHz", value / 1000.0);
		} else {
			outStr = String.format("%.1f MHz", value / (1000000.0));
		}
		return outStr;
	}

	/**
	 * Show settings dialog.
	 *
	 * @param temp the temp
	 * @return the int
	 */
	public int showSettingsDialog(PlotPanel temp) {
		// Both this and initDialog set the dialog to non-modal, so setVisible returns at once and
		// the value returned is normally still NONE. The real effects come from the listeners
		// changing plotConfig and the plot panel as the user works.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		plotPanel = temp;

		// Listeners are registered here rather than at construction, because they use plotPanel,
		// which is only set on the line above. Calling this method twice would register every
		// listener twice.
		registerListeners();

		this.setVisible(true);
		return selected;
	}

	/**
	 * Update axis from dialog.
	 */
	private void updateAxisFromDialog() {

		// The axis is read from the combo boxes first, so the LOG to LIN correction below sees
		// what the user picked.
		APAxes axis = getAxis();

		// force the axis to be linear if log is used with a unit other than nV/rtHz.
		if (axis.yScale == eScale.LOG && axis.yUnit != eUnit.nV_p_sqrt_Hz) {
			yScaleComboBox.setSelectedItem(eScale.LIN);
			axis.yScale = eScale.LIN;
		}

		// plotConfig is written before the plot panel is refreshed, so the refresh reads the new
		// scale and unit.
		plotConfig.xScale = axis.xScale;
		plotConfig.yScale = axis.yScale;
		plotConfig.xUnit = axis.xUnit;
		plotConfig.yUnit = axis.yUnit;

		// modify the plot based on the new settings
		plotPanel.setAxisUnit(axis.xUnit, axis.yUnit);
		plotPanel.refreshAxes();

		// Update the y-range to proper values if nV/rtHz is used. This makes the y-axis look more readable.
		if ((plotConfig.yUnit == eUnit.nV_p_sqrt_Hz)) {
			// When the unit is nV/rtHz, autorange is switched on and the slider is rebuilt for the
			// chosen scale, so thumb positions left over from the dBc range cannot apply.
			yAutorangeCheckBox.setSelected(true);
			yRangeSlider.setEnabled(false);
			if (plotConfig.yScale == eScale.LIN) {
				// Linear nV/rtHz: 0 to 100 with labels every 10 and three blank points between
				// them, so the spacing is 2.5.
				updateYRangeSlider(YLIN_RANGE_MIN, YLIN_RANGE_MAX, YLIN_RANGE_MAX / 10.0, 4);
			} else {
				updateLogYRangeSlider(YLOG_RANGE_MIN, YLOG_RANGE_MAX, Math.sqrt(10));
			}
		} else {
			// for dBc/Hz unit, only down to -200 are available, otherwise 0.01 nV to 100000 nV
			updateYRangeSlider(-200, 0, 20, 4);
		}
	}

	/*
	 * Registers the event listeners for this dialog
	 */
	/**
	 * Register listeners.
	 */
	private void registerListeners() {
		// Define adapters to the values will be changed using the interface.

		// general purpose adapter which applies the check box and slider states, uses a change listener.
		ChangeListener changeListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				plotConfig.showUnits = isShowUnits();
				plotConfig.showLegend = isShowLegend();
				plotConfig.showStatistics = isShowResidual();
				plotConfig.showBasicInfo = isShowBasicInfo();
				plotConfig.showMarkerList = isShowMarkers();
				plotConfig.showSpurList = isShowSpurList();

				// With autorange on, the stored min and max are 0.0. Only the xAutoRange flag says
				// whether the values mean anything.
				plotConfig.xRangeMin = isXAutorange() ? 0.0 : getXRange().getLowerBound();
				plotConfig.xRangeMax = isXAutorange() ? 0.0 : getXRange().getUpperBound();
				plotConfig.xAutoRange = isXAutorange();

				plotConfig.yRangeMin = isYAutorange() ? 0.0 : getYRange().getLowerBound();
				plotConfig.yRangeMax = isYAutorange() ? 0.0 : getYRange().getUpperBound();
				plotConfig.yAutoRange = isYAutorange();

				plotPanel.refreshShows();
				plotPanel.refreshPlot();

				// Axes are refreshed only for axis controls. Check boxes such as legend or markers
				// only need refreshShows and refreshPlot.
				if (isAxisRelated(e.getSource())) {
					plotPanel.refreshAxes();
				}

				// The legend-label choice is enabled only while the legend is shown, so this is
				// kept in step on every change.
				legendLabelComboBox.setEnabled(plotConfig.showLegend);
			}
		};

		// applies the axis labels to the plot.
		ActionListener labelAdapter = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The label is applied later on the event thread, after the current event has
				// finished.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						plotPanel.setAxisLabel(getAxis().xLabel, getAxis().yLabel);
					}
				});
			}
		};

		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				plotConfig.xRangeMin = isXAutorange() ? 0.0 : getXRange().getLowerBound();
				plotConfig.xRangeMax = isXAutorange() ? 0.0 : getXRange().getUpperBound();
				plotConfig.xAutoRange = isXAutorange();

				plotConfig.yRangeMin = isYAutorange() ? 0.0 : getYRange().getLowerBound();
				plotConfig.yRangeMax = isYAutorange() ? 0.0 : getYRange().getUpperBound();
				plotConfig.yAutoRange = isYAutorange();
				// The legend mode comes from the item text: any entry containing "Freq" turns
				// frequency labels on. Renaming the entries in initComponents changes this result.
				plotConfig.showFreqInLeg = ((String)legendLabelComboBox.getSelectedItem()).contains("Freq")?true:false;
				// "normal" maps to a base font size of 10, and anything else to 13.
				plotPanel.setBaseFontSize(("normal".equals((String)plotFontSizeComboBox.getSelectedItem()))?10f:13f);

				plotPanel.refreshShows();
				plotPanel.refreshPlot();

				if (isAxisRelated(e.getSource())) {
					plotPanel.refreshAxes();
				}
			}
		};

		// Add specialized adapters
		titleTextField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						plotPanel.setPlotTitle(getTitleString());
					}
				});
			}
		});

		plotBgColorLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A null result from the picker means the user cancelled, and the color is left
				// unchanged.
				Color temp = ColorPicker.showDialog(Gui.gui, ConfigManager.getConfig().plotBgColor, true);
				if (temp != null) {
					ConfigManager.getConfig().plotBgColor = temp;

					plotPanel.refreshPlotColors();

					plotBgColorLabel.setBackground(ConfigManager.getConfig().plotBgColor);
					plotBgColorLabel.setForeground(Helper.getContrastColor(ConfigManager.getConfig().plotBgColor));
				}
			}
		});
		plotGridColorLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				Color temp = ColorPicker.showDialog(Gui.gui, ConfigManager.getConfig().plotGridColor, true);

				if (temp != null) {
					ConfigManager.getConfig().plotGridColor = temp;

					plotPanel.refreshPlotColors();

					plotGridColorLabel.setBackground(ConfigManager.getConfig().plotGridColor);
					plotGridColorLabel.setForeground(Helper.getContrastColor(ConfigManager.getConfig().plotGridColor));
				}
			}
		});

		ActionListener axisListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Axis updates are put off with invokeLater because updateAxisFromDialog changes
				// yScaleComboBox, whose own action listener is this one. Running it straight away
				// would re-enter it during the combo's event.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateAxisFromDialog();
					}
				});
			}
		};

		showLegendCheckBox.addChangeListener(changeListener);
		legendLabelComboBox.addActionListener(actionListener);
		plotFontSizeComboBox.addActionListener(actionListener);

		showResidualCheckBox.addChangeListener(changeListener);
		showInfoCheckBox.addChangeListener(changeListener);
		showMarkersCheckBox.addChangeListener(changeListener);
		showSpurListCheckBox.addChangeListener(changeListener);

		xLabelField.addActionListener(labelAdapter);
		yLabelField.addActionListener(labelAdapter);

		xUnitComboBox.addActionListener(axisListener);
		xScaleComboBox.addActionListener(axisListener);
		yUnitComboBox.addActionListener(axisListener);
		yScaleComboBox.addActionListener(axisListener);

		xRangeSlider.addChangeListener(changeListener);

		xAutorangeCheckBox.addActionListener(actionListener);

		yRangeSlider.addChangeListener(changeListener);
		yAutorangeCheckBox.addActionListener(actionListener);

	}

	/**
	 * Checks if is axis related.
	 *
	 * @param source the source
	 * @return true, if is axis related
	 */
	protected boolean isAxisRelated(Object source) {
		// These are the controls whose changes need plotPanel.refreshAxes(). Any other source
		// returns false.
		if (source == xAutorangeCheckBox) {
			return true;
		}

		if (source == xRangeSlider) {
			return true;
		}

		if (source == xScaleComboBox) {
			return true;
		}

		if (source == xUnitComboBox) {
			return true;
		}

		if (source == yAutorangeCheckBox) {
			return true;
		}

		if (source == yRangeSlider) {
			return true;
		}

		if (source == yScaleComboBox) {
			return true;
		}

		if (source == yUnitComboBox) {
			return true;
		}

		else {
			return false;
		}

	}

	/**
	 * The Class PlotConfiguration.
	 */
	protected class PlotConfiguration {

		/** The title. */
		public String title;

		/** The show markers. */
		public boolean showMarkers;

		/** The show units. */
		public boolean showUnits;

		/** The show legend. */
		public boolean showLegend;

		/** The show jitter. */
		public boolean showJitter;

		/** The show spurious. */
		public boolean showSpurious;

		/** The axes. */
		public APAxes axes;

		/** The x range. */
		public Range xRange;

		/** The y range. */
		public Range yRange;

		/** The spur margin. */
		public double spurMargin;

		/** The smooth window. */
		public int smoothWindow;
	}

	/**
	 * Sets the initial values.
	 *
	 * @param title the title
	 * @param showSpurList the show spur list
	 * @param showMark the show marker
	 * @param showUnits the show units
	 * @param showLegend the show legend
	 * @param showJitter the show jitter
	 * @param showBasicInfo the show basic info
	 * @param axes the axes
	 * @param domainRange the domain range
	 * @param rangeRange the range range
	 * @param window the window
	 */
	public void setInitialValues(String title, boolean showSpurList, boolean showMark, boolean showUnits, boolean showLegend, boolean showJitter, boolean showBasicInfo, APAxes axes, Range domainRange, Range rangeRange, double window) {
		showMarkersCheckBox.setSelected(showMark);
		showSpurListCheckBox.setSelected(showSpurList);
		titleTextField.setText(title);
		showLegendCheckBox.setSelected(showLegend);
		showResidualCheckBox.setSelected(showJitter);
		showInfoCheckBox.setSelected(showBasicInfo);

		xLabelField.setText(axes.xLabel);
		yLabelField.setText(axes.yLabel);
		xUnitComboBox.setSelectedItem(axes.xUnit);
		yUnitComboBox.setSelectedItem(axes.yUnit);
		xScaleComboBox.setSelectedItem(axes.xScale);
		yScaleComboBox.setSelectedItem(axes.yScale);

		// The y slider is rebuilt for nV/rtHz before the stored range is applied, so the range
		// thumbs land on the matching points. For other units the dBc slider built in
		// initComponents stays in place.
		if (axes.yUnit == eUnit.nV_p_sqrt_Hz) {

			if (axes.yScale == eScale.LIN) {
				updateYRangeSlider(YLIN_RANGE_MIN, YLIN_RANGE_MAX, YLIN_RANGE_MAX / 10.0, 4);
			} else {
				updateLogYRangeSlider(YLOG_RANGE_MIN, YLOG_RANGE_MAX, Math.sqrt(10));
			}
		}
		
		// A null range means autorange. The slider is then disabled and keeps its current thumbs.
		if (domainRange != null) {
			xAutorangeCheckBox.setSelected(false);
			xRangeSlider.setEnabled(true);
			xRangeSlider.setValueDouble(domainRange.getLowerBound());
			xRangeSlider.setUpperValueDouble(domainRange.getUpperBound());
		} else {
			xAutorangeCheckBox.setSelected(true);
			xRangeSlider.setEnabled(false);
		}

		if (rangeRange != null) {
			yAutorangeCheckBox.setSelected(false);
			yRangeSlider.setEnabled(true);
			yRangeSlider.setValueDouble(rangeRange.getLowerBound());
			yRangeSlider.setUpperValueDouble(rangeRange.getUpperBound());
		} else {
			yAutorangeCheckBox.setSelected(true);
			yRangeSlider.setEnabled(false);
		}
	}

	/** The plot config. */
	private final PlotConfig plotConfig;

	/*
	 * (non-Javadoc)
	 *
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// Only "reset" and "cancel" are wired to buttons. Cancel and OK both close and dispose the
		// dialog.
		if (cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
			dispose();

		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
			dispose();
		} else if (cmd.equalsIgnoreCase("reset")) {
			resetValues();
		}
	}

	/**
	 * Reset values.
	 */
	private void resetValues() {
		// Reset all of the values back to defaults
		showMarkersCheckBox.setSelected(false);
		showSpurListCheckBox.setSelected(false);

		showLegendCheckBox.setSelected(false);

		// clear out their values for the plots
		showResidualCheckBox.setSelected(false);
		showInfoCheckBox.setSelected(false);

		// Setting the scale combos after registerListeners fires the axis listener, which rebuilds
		// the y slider through updateAxisFromDialog.
		xScaleComboBox.setSelectedItem(eScale.LOG);
		yScaleComboBox.setSelectedItem(eScale.LIN);

		xAutorangeCheckBox.setSelected(true);
		xRangeSlider.setEnabled(false);
		xRangeSlider.setLowerValue(xRangeSlider.getMinimum());
		xRangeSlider.setUpperValue(xRangeSlider.getMaximum());

		yAutorangeCheckBox.setSelected(true);
		yRangeSlider.setEnabled(false);
		yRangeSlider.setLowerValue(yRangeSlider.getMinimum());
		yRangeSlider.setUpperValue(yRangeSlider.getMaximum());

		// Reset writes the default colors straight into the global config shared through
		// ConfigManager, not just into this dialog.
		ConfigManager.getConfig().plotBgColor = Color.white;
		ConfigManager.getConfig().plotGridColor = Color.black;
		plotBgColorLabel.setBackground(Color.white);
		plotBgColorLabel.setForeground(Color.black);
		plotGridColorLabel.setBackground(Color.black);
		plotGridColorLabel.setForeground(Color.white);

		// Requires showSettingsDialog to have run first, because plotPanel is set only there.
		plotPanel.refreshShows();
		plotPanel.refreshPlot();
		plotPanel.refreshAxes();
		plotPanel.refreshPlotColors();
	}

	/**
	 * Gets the title string.
	 *
	 * @return the title string
	 */
	public String getTitleString() {
		return titleTextField.getText();
	}

	/**
	 * Gets the show units flag.
	 *
	 * @return always true
	 */
	public boolean isShowUnits() {
		// Always returns true, so plotConfig.showUnits is always set on.
		return true;
	}

	/**
	 * Gets the display legend flag.
	 *
	 * @return the display legend flag
	 */
	public boolean isShowLegend() {
		return showLegendCheckBox.isSelected();
	}

	/**
	 * Gets the axis.
	 *
	 * @return the axis
	 */
	public APAxes getAxis() {
		return new APAxes(xLabelField.getText(), yLabelField.getText(), ((eUnit) xUnitComboBox.getSelectedItem()), ((eUnit) yUnitComboBox.getSelectedItem()), ((eScale) xScaleComboBox.getSelectedItem()), ((eScale) yScaleComboBox.getSelectedItem()), getXRange(), getYRange());
	}

	/**
	 * Gets the x range. If the lower slider value is above the upper one, the range runs from the lower value to 1.1 times the lower value.
	 *
	 * @return the x range
	 */
	public Range getXRange() {
		// Returns null while x autorange is on. getAxis passes that null on.
		Range r = null;
		if (!isXAutorange()) {
			if (xRangeSlider.getLowerValueDouble() <= xRangeSlider.getUpperValueDouble()) {
				r = new Range(xRangeSlider.getLowerValueDouble(), xRangeSlider.getUpperValueDouble());
			} else {
				// Inverted thumbs do not produce an invalid Range. The range is widened to 10%
				// above the lower value instead, e.g. a lower value of 1000 gives 1000 to 1100.
				r = new Range(xRangeSlider.getLowerValueDouble(), xRangeSlider.getLowerValueDouble() * 1.1);
			}
		}
		return r;
	}

	/**
	 * Gets the y range.
	 *
	 * @return the y range
	 */
	public Range getYRange() {
		Range r = null;
		if (!isYAutorange()) {
			// Unlike getXRange, there is no check for thumb order here. Returns null while
			// autorange is on.
			r = new Range(yRangeSlider.getValueDouble(), yRangeSlider.getUpperValueDouble());
		}
		return r;
	}

	/**
	 * Gets the x autorange flag.
	 *
	 * @return the x autorange flag
	 */
	public boolean isXAutorange() {
		return xAutorangeCheckBox.isSelected();
	}

	/**
	 * Gets the y autorange flag.
	 *
	 * @return the y autorange
	 */
	public boolean isYAutorange() {
		return yAutorangeCheckBox.isSelected();
	}

	/**
	 * Gets the show residual flag.
	 *
	 * @return the show residual flag
	 */
	public boolean isShowResidual() {
		return showResidualCheckBox.isSelected();
	}

	/**
	 * Gets the show basic info flag.
	 *
	 * @return the show basic info flag
	 */
	public boolean isShowBasicInfo() {
		return showInfoCheckBox.isSelected();
	}

	public boolean isShowSpurList() {
		return showSpurListCheckBox.isSelected();
	}

	/**
	 * Gets the show marker flag.
	 *
	 * @return the show marker flag
	 */
	public boolean isShowMarkers() {
		return showMarkersCheckBox.isSelected();
	}

}
