/*
 * Shows a non-modal editor that writes each control change straight into the datasets picked in a
 * table, or into global plot configuration and trace defaults when no valid row is picked. The
 * table constructor reads the selection under a shared lock and loads the first chosen dataset's
 * values into the controls. showEditDialog then attaches listeners and a 500 ms Swing timer that
 * repeats this refresh while the dialog is open. Each listener calls refreshConfigAndGUI, which
 * compares the controls with a reference, applies what differs and asks the PlotPanel to redraw. A
 * static flag records that an instance is open, and the close paths stop the timer.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.threadmanager.Helper;

import com.bric.swing.ColorPicker;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class EditPlotDatasetDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Result codes returned by showEditDialog. selected starts at NONE, and only the Enter key in
	 * the name field and actionPerformed change it.
	 */
	public static final int	NONE =	-1;
	public static final int CANCEL = 0;
	public static final int OK = 1;

	private int selected = NONE; // init value to have a save close operation
	private final Font tempFont = new Font(null,Font.PLAIN,8);
	/**
	 * Spur margins in dB. The spur slider position is an index into this array, so position 3
	 * means 30 dB.
	 */
	private final int[] spurMargin = new int[]{0,10,20,30,40,50,60,70};
	/**
	 * Smoothing apertures as fractions, indexed by slider position. Position 0 (0.000) is labelled
	 * "-".
	 */
	private final double[] aperture = new double[]{0.000,0.005,0.010,0.020,0.050,0.100};

	private PlotPanel plotPanel;

	private JCheckBox spurCheckBox;				// show/hide spur
	private JCheckBox shadowTraceCheckBox; 		// show/hide noise-floor
	private JCheckBox showSmoothedCheckBox; 	// show/hide smoothed
	private APSlider spurMarginSlider; 			// threshold slider
	private APSlider smoothingApertureSlider;	// smoothing slider
	private JSpinner scaleFactorSpinner;		// scale factor spinner
	private JLabel smoothWindowTagLabel;		// smoothing label
	private JLabel scaleFactorLabel;			// scalefactor label
	private JLabel scaleFactorTagLabel;			// scalefactor label

	/**
	 * Datasets being edited. The first one is the reference that refreshConfigAndGUI compares
	 * against, and each detected change is applied to all of them.
	 */
	private List<PlotDataset2> plots;
	/**
	 * Selected table rows map by index into plotDataset. traceDataset is used when no valid row is
	 * selected.
	 */
	private List<PlotDataset2> plotDataset;
	private List<PlotDataset2> traceDataset;
	private JTable plotDataTable;
	private Timer updaterTimer;

	/**
	 * Static, so shared by all instances. It is set once construction finishes and cleared by each
	 * close path in this class.
	 */
	public static boolean alreadyCreated = false;
	/**
	 * Re-entrancy guard for refreshSelectedPlots. lastReturn holds the result handed back while a
	 * refresh is in progress, and both are static.
	 */
	private static boolean refreshing = false;
	private static boolean lastReturn = false;
	private JCheckBox showTraceCheckBox;
	private JTextField traceNameTextField;
	private GradientButton traceColorButton;
	private JSpinner lineWidthSpinner;
	/**
	 * True when the dialog edits trace defaults rather than table rows. The updater timer sets it
	 * from refreshSelectedPlots.
	 */
	private boolean traceSelected = false;
	/**
	 * Set while setInitialValues fills the controls, so the listeners those changes fire do not
	 * write back into datasets or config.
	 */
	private boolean blockUpdatesWhileInitializing = false;

	/**
	 * Create dialog for modifying existing traces
	 */
	public EditPlotDatasetDialog(JFrame mainFrame, List<PlotDataset2> plots) {
		super(mainFrame, "", true);

		DialogHelper.installEscapeToCloseDialog(this);

		// With no table, refreshSelectedPlots returns at once, so these plots' values are never
		// loaded into the controls.
		this.plots = plots;
		initDialog(mainFrame);

		blocknewCreation();
	}

	/**
	 * Create dialog for modifying existing traces
	 */
	public EditPlotDatasetDialog(final JFrame mainFrame, JTable plotDataTable, 
			List<PlotDataset2> plotDataset, List<PlotDataset2> traceDataset) {
		super(mainFrame, "", true);

		DialogHelper.installEscapeToCloseDialog(this);

		this.plotDataTable = plotDataTable;
		this.plotDataset = plotDataset;
		this.traceDataset = traceDataset;

		initDialog(mainFrame);
		// Components must already exist, since this fills them through setInitialValues and the
		// spur check box.
		refreshSelectedPlots();

		blocknewCreation();
	}

	/**
	 * Set dialog window state to "alreadyCreated".
	 * Stop updaterTimer.<br>
	 * Preventing to create more than one of this dialog
	 */
	private void blocknewCreation() {
		// Closing from the window decoration clears the open flag and stops the timer. It expects
		// showEditDialog to have created updaterTimer first.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				alreadyCreated = false;
				updaterTimer.stop();
			}
		});
		addEscapeListener(this); // listener for "esc"

		alreadyCreated = true;
	}

	public void addEscapeListener(final JDialog dialog) {
		ActionListener escListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				alreadyCreated = false;
				updaterTimer.stop();
			}
		};
		// Uses the same root pane and condition as DialogHelper's Escape binding. An InputMap
		// keeps one entry per keystroke, so this later registration takes that entry's place.
		dialog.getRootPane().registerKeyboardAction(escListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * @return true if no plot is selected (trace)
	 */
	private boolean refreshSelectedPlots() {
		// Without a table and plot lists (first constructor) the given plots are kept as they are.
		if(plotDataset == null || traceDataset == null || plotDataTable == null) {
			return this.traceSelected;
		}
		// While a refresh is under way, the previous result is returned instead of rebuilding
		// plots again. The flag is static.
		if(refreshing) {
			return lastReturn;
		}
		refreshing = true;
		// The local result starts true. It stays true only if no selected row is a valid
		// plotDataset index and traceDataset adds at least one entry.
		boolean traceSelected = true;
		try {
			// Holds the PlotDataset2.PLOTDATASET_SYNCER lock while plots is rebuilt from the lists
			// and the table selection.
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				if(plots == null) {
					plots = new ArrayList<PlotDataset2>();
				}

				// Kept before clearing so the controls are reloaded only when the first edited
				// dataset changes. Equality uses PlotDataset2.equals.
				PlotDataset2 firstSelectedPerPrevious = plots.isEmpty() ? null: plots.get(0); // init with plots.get(0)

				plots.clear();

				if(!plotDataset.isEmpty() || !traceDataset.isEmpty()){ // at least one trace has to be there
					for (int idx: plotDataTable.getSelectedRows()) {
						// Rows outside plotDataset are skipped. For example, rows {2, 5} with four
						// datasets add only row 2 and turn trace mode off.
						if(idx<0 || idx>=plotDataset.size()){
							continue;
						}
						plots.add(plotDataset.get(idx));
						traceSelected = false;
					}
					// No valid row is selected, so every entry of traceDataset is edited as a
					// group.
					if(traceSelected) {
						for (PlotDataset2 ds: traceDataset) {
							plots.add(ds);
						}
					}

					if(plots.isEmpty()){ // nothing left to edit
						traceSelected = false;
					}
				} else{
					traceSelected = false; // no trace available then no trace selected
				}
				if(!plots.isEmpty()) {
					PlotDataset2 firstSelectedPlotDataset = plots.get(0);

					// Trace mode reloads the controls on entering it or when its first entry
					// changed. Name "Trace", color, width and overlays come from ConfigManager
					// defaults; spur, smoothing and offset come from the first trace; visible is
					// forced true.
					if(traceSelected && (!this.traceSelected || !firstSelectedPlotDataset.equals(firstSelectedPerPrevious))){ // init traces (later as default values)
						setInitialValues(
								"Trace", 
								ConfigManager.traceDefaultColor,
								ConfigManager.traceDefaultLineWidth,
								firstSelectedPlotDataset.isShowSpur(),
								firstSelectedPlotDataset.getSpurMargin(),
								firstSelectedPlotDataset.getSmoothingAperture(),
								firstSelectedPlotDataset.getShiftDB(),
								ConfigManager.traceDefaultShowRelativeNoisefloor,
								ConfigManager.traceDefaultShowSmoothedOverlay,
								true
								);
					}
					else if(!firstSelectedPlotDataset.equals(firstSelectedPerPrevious)) { // Update when first selected trace not equal to previous config-first
						// Otherwise a different first dataset loads all of its own values. The
						// same first dataset as before leaves the user's edits in the controls.
						setInitialValues(
								firstSelectedPlotDataset.getName(), 
								firstSelectedPlotDataset.getColor(), 
								firstSelectedPlotDataset.getLineWidth(),
								firstSelectedPlotDataset.isShowSpur(),
								firstSelectedPlotDataset.getSpurMargin(),
								firstSelectedPlotDataset.getSmoothingAperture(),
								firstSelectedPlotDataset.getShiftDB(),
								firstSelectedPlotDataset.isShowRelativeNoiseFloor(),
								firstSelectedPlotDataset.isShowSmoothedOverlay(),
								firstSelectedPlotDataset.isVisible()
								);
					}
				}
			} // PlotData syncronized
			// Runs on every refresh and resizes the dialog to fit the controls.
			pack();

			return traceSelected;
		}finally{
			// Set state of spur checkbox
			if(!plots.isEmpty()) {
				PlotDataset2 firstSelectedPlotDataset = plots.get(0);
				// Applied on every completed refresh, even when the controls were not reloaded.
				// setSelected fires no ActionEvent, so the spur listener does not push this back.
				spurCheckBox.setSelected(firstSelectedPlotDataset.isShowSpur()); // set spur checkbox value
			}
			// Returned to calls that arrive while refreshing is set.
			lastReturn = traceSelected;
			refreshing = false;
		}
	}

	private void createComponents(){
		// Temp selection
		Vector<SelectionConfig> tempList = new Vector<SelectionConfig>();

		for (SelectionConfig i: SelectionConfig.values()) {
			tempList.add(i);
		}

		// spur components
		spurCheckBox =			new JCheckBox(Lang.get(Lang.Str.PLOT_EDIT_SPURS));
		spurCheckBox.setFocusPainted(false);
		// Slider ranges match the arrays: 0..7 for spur margins and 0..5 for apertures.
		spurMarginSlider =		new APSlider(0,spurMargin.length-1);
		spurMarginSlider.setSliderSize(2.0F);

		// smoothing components
		smoothWindowTagLabel =	new JLabel(Lang.get(Lang.Str.PLOT_EDIT_SMOOTHING));
		smoothingApertureSlider =  new APSlider(0,aperture.length-1);
		smoothingApertureSlider.setSliderSize(2.0F);

		// scalefactor components
		scaleFactorLabel =		new JLabel(Lang.get(Lang.Str.PLOT_EDIT_OFFSET));
		// Offset in dB starts at 0.0 and is limited to -1000..1000 in steps of 1.0.
		scaleFactorSpinner =	new JSpinner(new SpinnerNumberModel(0.0,-1000,1000,1.0));
		scaleFactorTagLabel =	new JLabel(Lang.get(Lang.Str.UNIT_DB));

		// trace components
		shadowTraceCheckBox	=	new JCheckBox(Lang.get(Lang.Str.PLOT_EDIT_NOISEFLOOR));
		showSmoothedCheckBox =	new JCheckBox(Lang.get(Lang.Str.PLOT_EDIT_OVERLAY));
	}

	private void initComponents(){
		// spur setup
		@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
		Hashtable spurLabels = new Hashtable();
		// Labels each slider position with its margin and the dB unit string. For example,
		// position 2 shows 20 followed by that unit.
		for(int m = 0; m < spurMargin.length; m++){
			spurLabels.put(m, new JLabel(String.format("%d%s",spurMargin[m],Lang.get(Lang.Str.UNIT_DB))));
			((JLabel)spurLabels.get(m)).setFont(tempFont);
		}
		spurMarginSlider.setLabelTable(spurLabels);
		spurMarginSlider.setPaintLabels(true);
		spurMarginSlider.setMajorTickSpacing(1);
		spurCheckBox.setSelected(false);

		// smoothing setup
		@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
		Hashtable apertureLabels = new Hashtable();
		// The percent pattern multiplies by 100, so 0.005 shows as 0.5% and 0.1 as 10%.
		DecimalFormat apertureFormatter = new DecimalFormat("##.#%");
		apertureLabels.put(0, new JLabel("-"));
		((JLabel)apertureLabels.get(0)).setFont(tempFont);
		for(int m = 1; m < aperture.length; m++){
			apertureLabels.put(m, new JLabel(apertureFormatter.format(aperture[m])));
			((JLabel)apertureLabels.get(m)).setFont(tempFont);
		}
		smoothingApertureSlider.setLabelTable(apertureLabels);
		smoothingApertureSlider.setPaintLabels(true);
		smoothingApertureSlider.setMajorTickSpacing(1);
		smoothingApertureSlider.setValue(0);

		// disable focus of shadowTraceCheckBox and showSmoothedCheckBox
		shadowTraceCheckBox.setFocusable(false);
		showSmoothedCheckBox.setFocusable(false);
	}

	public void initDialog(JFrame mainFrame) {
		this.setLayout(new MigLayout("insets 5, hidemode 1", "", "top, align 50%"));

		createComponents();
		initComponents();

		add(getShowTraceCheckBox(), "spanx, wrap");
		add(new JLabel(Lang.get(Lang.Str.PLOT_EDIT_NAME)), "");
		// The trailing ! fixes the width at 200 pixels. Each row holds a label and then its
		// control, and wrap ends the row.
		add(this.getTraceNameTextField(), "w 200!, wrap");
		add(new JLabel(Lang.get(Lang.Str.PLOT_EDIT_COLOR)), "");
		add(this.getTraceColorButton(), "grow, wrap");
		add(new JLabel(Lang.get(Lang.Str.PLOT_EDIT_LINEWIDTH)), "");
		add(this.getLineWidthSpinner(), "growx, wrap");
		add(spurCheckBox, "");
		add(spurMarginSlider, "growx, wrap");
		add(smoothWindowTagLabel, "");
		add(smoothingApertureSlider, "growx, wrap");
		add(scaleFactorLabel, "");
		// split 2 puts the offset spinner and its unit label in one cell.
		add(scaleFactorSpinner, "split 2, growx");
		add(scaleFactorTagLabel, "wrap");
		add(shadowTraceCheckBox, "spanx, wrap");
		add(showSmoothedCheckBox, "spanx, wrap");

		pack();

		setResizable(false);
		setAlwaysOnTop(false);
		// The dialog is created modal and switched to non-modal here, so setVisible in
		// showEditDialog does not block.
		setModal(false);
		setLocationRelativeTo(mainFrame);
	}

	private JCheckBox getShowTraceCheckBox() {
		// Created on the first call. Each later call, including those from listeners, returns the
		// same box.
		if (showTraceCheckBox == null) {
			showTraceCheckBox = new JCheckBox(Lang.get(Lang.Str.PLOT_EDIT_SHOW));
			showTraceCheckBox.setFocusable(false);
		}
		return showTraceCheckBox;
	}

	private JTextField getTraceNameTextField() {
		if (traceNameTextField == null) {
			traceNameTextField = new JTextField("");
			traceNameTextField.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					// Enter acts as OK: it records OK, stops the timer, hides the dialog and
					// clears the open flag.
					if(e.getKeyCode() == KeyEvent.VK_ENTER) {
						selected = EditPlotDatasetDialog.OK;
						updaterTimer.stop();
						setVisible(false);
						alreadyCreated = false;
					}
				}

			});
		}
		return traceNameTextField;
	}

	private JSpinner getLineWidthSpinner() {

		if (lineWidthSpinner == null) {

			lineWidthSpinner = new JSpinner();
			// Width starts at 2 and is limited to 1..10. refreshConfigAndGUI reads the value as an
			// int.
			SpinnerNumberModel snmodel = new SpinnerNumberModel(2,1,10,1);
			lineWidthSpinner.setModel(snmodel);

		}
		return lineWidthSpinner;
	}

	private GradientButton getTraceColorButton() {
		if (traceColorButton == null) {

			traceColorButton = new GradientButton(Lang.get(Lang.Str.PLOT_EDIT_COLORCHANGE));
			traceColorButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null result keeps the old color. The button background is the color that
					// refreshConfigAndGUI reads.
					Color selectedColor = ColorPicker.showDialog(Gui.gui, traceColorButton.getBackground(),true);
					if(selectedColor!= null) {
						traceColorButton.setBackground(selectedColor);
						getTraceColorButton().setForeground(Helper.getContrastColor(selectedColor));
					}

					refreshConfigAndGUI();
				}
			});

		}
		return traceColorButton;
	}

	/**
	 * Open new edit plotdata dialog dialog.<br>
	 * startUpdaterThread -> update selected plots<br>
	 * registerlisteners for all components in dialog<br>
	 * 
	 * @return OK, CANCEL or NONE
	 */
	public int showEditDialog(PlotPanel plotPanel) {
		this.plotPanel = plotPanel;

		// Listeners are attached only after the constructor loaded the initial values. The timer
		// must be created before any close path calls updaterTimer.stop().
		registerListeners();
		startUpdaterThread(); // updating traceSelected and current config and GUI

		getTraceNameTextField().requestFocus();
		getTraceNameTextField().selectAll();

		// The dialog is non-modal, so this returns without waiting for the user. The result is
		// whatever selected holds at this moment.
		this.setVisible(true);

		return selected;
	}

	private void startUpdaterThread(){
		// Swing timers fire on the event dispatch thread, so each 500 ms refresh runs between
		// listener callbacks rather than alongside them.
		updaterTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				traceSelected = refreshSelectedPlots();
			}
		});
		updaterTimer.start();
	}

	/**
	 * Registers listeners that apply every change in the dialog to configuration and GUI
	 */
	@SuppressWarnings("unused")
	private void registerListeners(){
		// Adds changelistener to sliders and spinners
		ChangeListener updateListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				refreshConfigAndGUI();
			}
		};

		ActionListener actionListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshConfigAndGUI();
			}
		};

		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				refreshConfigAndGUI();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				refreshConfigAndGUI();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				refreshConfigAndGUI();
			}
		};


		// live updates of line width
		getLineWidthSpinner().addChangeListener(updateListener);
		// live updates of trace name
		getTraceNameTextField().getDocument().addDocumentListener(documentListener);

		// Check boxes use action listeners, which fire on user clicks but not on setSelected
		// calls.
		getShowTraceCheckBox().addActionListener(actionListener);

		spurCheckBox.addActionListener(actionListener); // check box for spurs
		spurMarginSlider.addChangeListener(updateListener); // slieder for spur margin
		smoothingApertureSlider.addChangeListener(updateListener); // slider for smoothing
		scaleFactorSpinner.addChangeListener(updateListener); // offset gain definiton

		shadowTraceCheckBox.addActionListener(actionListener);
		showSmoothedCheckBox.addActionListener(actionListener);

	}

	/**
	 * Applies changes made in dialog to the selected plots<br>
	 * - when the trace is selected, the values are stored as default configuration<br>
	 * - refreshes the plot panel depending on what has changed
	 */
	private void refreshConfigAndGUI() {
		// Without this guard, loading values in setInitialValues would apply them straight back to
		// the datasets and config.
		if (blockUpdatesWhileInitializing) {
			return;

		}

		// collect all values from gui
		boolean show = 			traceSelected ? true : getShowTraceCheckBox().isSelected(); // block plot hiding if trace is selected
		String  name = 			getTraceNameTextField().getText();
		Color   color = 		getTraceColorButton().getBackground();
		// The cast unboxes the Integer held by the spinner's number model.
		int     lineWidth = 	(int) getLineWidthSpinner().getValue();
		boolean showRNoisef =	isShowRelativeNoisefloor();
		boolean showSmoothed =	isShowSmoothedOverlay();
		boolean showSpurs =		isShowSpurious();
		double 	spurMarg = 		getSpuriousMargin();
		double	smoothingApt =	getSmoothingAperture();
		double	offsetDb = 		getShiftDB();

		// boolean to check if there are changes in dialog parameters
		boolean updateShowRelativeNoiseFloor = false;
		boolean updateShowSmoothedOverlay = false;
		boolean updateSpurSettings = false;
		boolean updateSpurMargin = false;
		boolean updateSmoothingAperture = false;
		boolean updateTraceVisibility = false;
		boolean updateShiftdB = false;
		boolean updateName = false;
		boolean updateColor = false;
		boolean updateLineWidth = false;
		

		// taken changes
		if(traceSelected || plots.isEmpty()) {
			// look if option is global updated and changed
			updateSpurSettings = ConfigManager.getConfig().getMainPlotConfiguration().showSpurs != showSpurs;
			// In trace mode, or with nothing to edit, the flags compare the controls with the main
			// plot configuration and trace defaults. The values are then written to both
			// configuration objects and to the defaults for new traces. Name, color, width and
			// visibility raise no flag here.
			updateSpurMargin = ConfigManager.getConfig().getMainPlotConfiguration().spurMarg != spurMarg;
			updateShowRelativeNoiseFloor = ConfigManager.traceDefaultShowRelativeNoisefloor != showRNoisef;
			updateShowSmoothedOverlay = ConfigManager.traceDefaultShowSmoothedOverlay != showSmoothed;
			updateSmoothingAperture = ConfigManager.getConfig().getMainPlotConfiguration().smoothingApt != smoothingApt;
			// The offset is compared with the first edited trace. With nothing to edit, it never
			// counts as changed.
			updateShiftdB = !plots.isEmpty() && plots.get(0).getShiftDB() != offsetDb;

			ConfigManager.getConfig().getMainPlotConfiguration().showSpurs = showSpurs;
			ConfigManager.getConfig().getMainPlotConfiguration().spurMarg = spurMarg;
			ConfigManager.getConfig().getMainPlotConfiguration().smoothingApt = smoothingApt;
			ConfigManager.getConfig().getMainPlotConfiguration().showSmoothedOvl = showSmoothed;
			ConfigManager.getConfig().pn.mnPl.showSpurs = showSpurs;
			ConfigManager.getConfig().pn.mnPl.spurMarg = spurMarg;
			ConfigManager.getConfig().pn.mnPl.smoothingApt = smoothingApt;
			ConfigManager.getConfig().pn.mnPl.showSmoothedOvl = showSmoothed;
			
			// new traces default config
			ConfigManager.traceDefaultLineWidth = lineWidth;
			ConfigManager.traceDefaultColor = color;
			ConfigManager.traceDefaultShowSmoothedOverlay = showSmoothed;
			ConfigManager.traceDefaultShowRelativeNoisefloor = showRNoisef;
		} else {
			// In row mode each flag compares a control with the first selected plot only, and a
			// true flag applies that value to every plot. For example, with three rows selected, a
			// new name is set on all three.
			PlotDataset2 refSelectedPlot = plots.get(0);
			// get changes
			updateSpurSettings = refSelectedPlot.isShowSpur() != showSpurs;
			updateSpurMargin = refSelectedPlot.getSpurMargin() != spurMarg;
			updateShowRelativeNoiseFloor = refSelectedPlot.isShowRelativeNoiseFloor() != showRNoisef; // also important for statistics
			updateShowSmoothedOverlay = refSelectedPlot.isShowSmoothedOverlay() != showSmoothed;
			updateSmoothingAperture = refSelectedPlot.getSmoothingAperture() != smoothingApt; // also important for statistics
			updateTraceVisibility = refSelectedPlot.isVisible() != show;
			updateShiftdB = refSelectedPlot.getShiftDB() != offsetDb;
			updateName = !refSelectedPlot.getName().equals(name);
			updateColor = !refSelectedPlot.getColor().equals(color);
			updateLineWidth = refSelectedPlot.getLineWidth() != lineWidth;
			
		}

		// update temp config (if change is detected)
		for(PlotDataset2 plot: plots){

			// Visibility and margin are set together, so a change to either passes both.
			if(updateSpurSettings || updateSpurMargin) {
				plot.setSpurHandling(showSpurs, spurMarg);
			}

			if(updateSmoothingAperture) {
				plot.setSmoothing(smoothingApt);
			}

			if(updateShiftdB) {
				plot.setShiftDB(offsetDb);
			}

			if(updateShowRelativeNoiseFloor) {
				plot.setShowRelativeNoisefloor(showRNoisef);
			}

			if(updateShowSmoothedOverlay) {
				plot.setShowSmoothedOverlay(showSmoothed);
			}


			if(updateTraceVisibility) {
				plot.setVisible(show);
			}

			if(updateName) {
				plot.setName(name);
			}

			if(updateColor) {
				plot.setColor(color);
			}

			if(updateLineWidth) {
				plot.setLineWidth(lineWidth);
			}
		}

		// refresh GUI
		if(updateName || updateSpurSettings) {
			// Only one refresh branch runs, checked in order. A name or spur-toggle change
			// refreshes the table and shows. Otherwise any visual change runs the full chain down
			// to statistics. Otherwise a color change refreshes the table and plot.
			plotPanel.refreshPlotDataTable();
			plotPanel.refreshShows();
		} else if(updateShowRelativeNoiseFloor || updateShowSmoothedOverlay || updateTraceVisibility || updateSpurMargin 
				|| updateSmoothingAperture || updateShiftdB || updateLineWidth) {
			plotPanel.refreshShows();
			plotPanel.refreshPlot();
			plotPanel.refreshRenderer();
			plotPanel.refreshMarkerList();
			plotPanel.refreshJitter();
			plotPanel.refreshStatisticsTab(true);
		} else if(updateColor) {
			plotPanel.refreshPlotDataTable();
			plotPanel.refreshPlot();
		}
	}

	private boolean isShowRelativeNoisefloor(){
		return shadowTraceCheckBox.isSelected();
	}

	private boolean isShowSmoothedOverlay(){
		return showSmoothedCheckBox.isSelected();
	}

	/**
	 * Sets the dialog values without triggering updates of configuration and GUI.
	 */
	public void setInitialValues(
			String name, 
			Color color, 
			int lineWidth,
			boolean showSpur,
			double spurMargin,
			double smoothingAperture,
			double scaleFactor,
			boolean showRelativeNoisefloor, 
			boolean showSmoothedOverlay,
			boolean visible)
	{
		this.blockUpdatesWhileInitializing = true;
		try {
			
			spurCheckBox.setSelected(showSpur);
			// spur handling
			for(int m = 0; m<this.spurMargin.length; m++){
				// Picks the last margin not above the given value, so 35 ends on position 3 (30
				// dB). A value below 0 matches none and leaves the slider where it was.
				if(this.spurMargin[m]<=spurMargin){
					spurMarginSlider.setValue(m);
				}
			}

			// smoothing aperture
			for(int m = 0; m<aperture.length; m++){
				// Exact match only: 0.02 selects position 3, while 0.03 matches nothing and leaves
				// the slider where it was.
				if(aperture[m]==smoothingAperture){
					smoothingApertureSlider.setValue(m);
				}
			}

			scaleFactorSpinner.getModel().setValue(scaleFactor);

			// overlays
			shadowTraceCheckBox.setSelected(showRelativeNoisefloor);
			showSmoothedCheckBox.setSelected(showSmoothedOverlay);

			// trace settings
			getShowTraceCheckBox().setSelected(visible);

			// The text is replaced only when it differs, so an unchanged name causes no document
			// edit.
			if(!this.getTraceNameTextField().getText().equals(name)) {
				this.getTraceNameTextField().setText(name);
			}
			if(!this.getTraceColorButton().getBackground().equals(color)) {
				this.getTraceColorButton().setBackground(color);
				this.getTraceColorButton().setForeground(Helper.getContrastColor(color));
			}

			// A zero or negative width leaves the spinner at its current value.
			if(lineWidth > 0) {
				this.getLineWidthSpinner().setValue(lineWidth);
			}
			
		} finally {
			// Cleared in finally so an exception while loading cannot leave updates blocked.
			this.blockUpdatesWhileInitializing  = false;
		}
	}

	public void actionPerformed(ActionEvent ae) {
		String action = ae.getActionCommand();
		// Commands are matched without regard to case. Any other command leaves selected
		// unchanged.
		if(action.equalsIgnoreCase("ok")){
			selected = OK;
			updaterTimer.stop();
			setVisible(false);
			alreadyCreated = false;
		}else if(action.equalsIgnoreCase("cancel")){
			selected = CANCEL;
			updaterTimer.stop();
			setVisible(false);
			alreadyCreated = false;
		}
	}

	public boolean isShowSpurious(){
		return spurCheckBox.isSelected();
	}

	public double getSpuriousMargin(){
		// Maps slider position to dB. For example, position 2 gives 20.0.
		return (double)spurMargin[spurMarginSlider.getValue()];
	}

	public double getSmoothingAperture(){
		return aperture[smoothingApertureSlider.getValue()];
	}

	public double getShiftDB(){
		return ((SpinnerNumberModel)scaleFactorSpinner.getModel()).getNumber().doubleValue();
	}

	/**
	 * Display labels for selection scopes, with toString returning the label. createComponents
	 * copies the values into a local list.
	 */
	private enum SelectionConfig{
		SELECTED("Selected Traces"), ALL("All Traces"), NEW("New Traces");

		private String str;
		private SelectionConfig(String s){
			str = s;
		}

		public String toString(){
			return str;
		}
	}
}
