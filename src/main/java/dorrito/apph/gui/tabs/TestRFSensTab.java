/*
 * Adapts the inherited measurement tab to an RF sensitivity test by stripping and rearranging its
 * components and rewiring the start button to queue a priority START_RFSENS_TEST request. A table
 * of frequency/power test points reads and edits the static TestMeasurementConfig.data list
 * directly, so adding, deleting, loading and sorting all act on that one shared list. A
 * certificate button starts a background thread that draws limit constraints on the time chart,
 * queues the test, polls until it finishes, writes the chart to a PNG and re-enables the GUI.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.config.meas.TestMeasurementConfig;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.FileManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class TestRFSensTab extends Tab {
	private static final long serialVersionUID = 1L;
	
	private MyTableModel model;
	private JPanel emptyPanel;
	private APButton certificateButton;
	
	public TestRFSensTab(Gui gui) {
		super(gui);
		adaptGui();
	}

	@SuppressWarnings("serial")
	private void adaptGui() {
		// overwrite start button behaviour
		for(ActionListener l : getStartButton().getActionListeners()) {
			getStartButton().removeActionListener(l);
		}
		// The replacement listener only queues a priority request; the measurement itself runs
		// elsewhere, driven by ThreadManager.
		getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_RFSENS_TEST);
			}
		});
		
		getConnectivitySchematicButton().setVisible(false);
		
		// remove superfluous elements from this tab and rearrange a little
		this.removeAll();
		// MigLayout row one: the setup panel is fixed at 460 px and the plot configuration panel
		// takes the rest; the tabbed pane spans both columns below.
		this.add(getSetupPanel(), String.format("w %d!, growy", 460));
		this.add(getPlotPanel().getPlotConfigurationPanel(), "left, pushx, growx, wrap");
		this.add(getPlotTabbedPane(), "spanx 2, grow, wrap");
		
		// modify plot panel
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getTimePanel()), "Test Results");
		// After these removals only the time panel is left, renamed "Test Results" above, and it
		// is selected explicitly once its siblings are gone.
		getPlotTabbedPane().remove(getPlotPanel().getDataPanel());
		getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		
		getPlotTabbedPane().remove(getStatPanel());
		getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());

		// Added after the rearrangement because removeAll detached the setup panel's parent, not
		// its children.
		getSetupPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
	}
	
	private APButton getCertificateMeasurementButton() {
		// Created lazily once, so repeated calls never attach a second listener.
		if(certificateButton==null) {
			certificateButton = new APButton("Measure for Certificate");
			DebugManager.addToVisibilityList(certificateButton);
			certificateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startCertificateMeasurement();
				}
			});
		}
		return certificateButton;
	}

	/**
	 * Runs on its own thread so the one-second and 300 ms polling sleeps do not block the Swing
	 * event thread.
	 */
	protected void startCertificateMeasurement() {
		
		Thread temporaryCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {				

				// = = = CONFIGURE TIME CHART FOR CERTIFIED SPECTRUM IMAGE = = = //
				{
					ConfigManager.clearTimePanelConstraints();
					
					// With p=2 and pd=0.2 the upper array holds y values 2 and 2.2 and the lower
					// one mirrors them at -2 and -2.2.
					double p = 2;	// cert plot limits
					double pd = 0.2; // cert plot limits

					double s = -10; // cert plot limits
					double sd = 7; // cert plot limits
					
					// Float RGBA components; alpha 0.5 makes the constraint blocks half
					// transparent.
					Color constraintColor1 = new Color(0.f,0.635f,0.910f,0.5f);
					Color constraintColor2 = new Color(0.910f,0.2f,0.2f,0.5f);
					
					// define the upper limit
					ConfigManager.addTimePanelConstraint(new Constraint(
							new double[]{ 10d, p, 2e10d, p, 2e10d, p+pd, 10d, p+pd },
							constraintColor1, Constraint.ConstraintType.BLOCK_BOUND));
					
					// define the lower limit
					ConfigManager.addTimePanelConstraint(new Constraint(
							new double[]{ 10d, -p, 2e10d, -p, 2e10d, -p-pd, 10d, -p-pd },
							constraintColor1, Constraint.ConstraintType.BLOCK_BOUND));
					
					// define excluded areas
					ConfigManager.addTimePanelConstraint(new Constraint(
							new double[]{ 10e6d, s, 16e9d, s, 18e9d, -3d, 5e6d, -3d },
							constraintColor2, Constraint.ConstraintType.BLOCK_BOUND));
					
					// Cleared for the whole run and restored only at the end, so the two writes
					// bracket the measurement and the PNG export.
					ConfigManager.enableResetTime = false;
				}
				
				// = = = START THE MEASUREMENT = = = //
				{
					// Queued as an ordinary request, unlike the start button, which uses the
					// priority queue.
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_RFSENS_TEST);
					
					// Sleep a second to make sure the measurement has started. Then wait for the measurement to finish.
					ThreadManager.sleepMs(1000);
					while(ThreadManager.isMeasurementRunning()) ThreadManager.sleepMs(300);
				}
				
				// Runs only after the polling loop sees the measurement stopped, so the PNG holds
				// the finished result.
				ConfigManager.saveTimeChartToPNG(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_rfSensitivity.png"));
				
				ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
				
				{
					// The short pause lets the queued ENABLE_GUI request go first before the flag
					// is set back.
					ThreadManager.sleepMs(300);
					ConfigManager.enableResetTime = true;
				}
			}
		}, "temporaryCertificateGainMeasurementThread");
		
		temporaryCertificateThread.start();
	}
	
	@SuppressWarnings("serial")
	protected JPanel getEmptyPanel() {
		if(emptyPanel==null) {
			emptyPanel = new JPanel();
			// The recursive getter is harmless here because emptyPanel is already assigned and is
			// just returned.
			getEmptyPanel().setBorder(BorderFactory.createTitledBorder(null, "Parameters", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			getEmptyPanel().setLayout(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			
			model = new MyTableModel();
			// clear() empties the shared TestMeasurementConfig.data list, so any points held there
			// are replaced by the 29 defaults below, from 10 MHz to 6 GHz, all at 0 dBm.
			model.clear();
			model.addEntry(10e6,  0.0);
			model.addEntry(50e6,  0.0);
			model.addEntry(70e6,  0.0);
			model.addEntry(100e6, 0.0);
			model.addEntry(150e6, 0.0);
			model.addEntry(200e6, 0.0);
			model.addEntry(300e6, 0.0);
			model.addEntry(400e6, 0.0);
			model.addEntry(500e6, 0.0);
			model.addEntry(700e6, 0.0);
			model.addEntry(800e6, 0.0);
			model.addEntry(1e9,   0.0);
			model.addEntry(1.2e9, 0.0);
			model.addEntry(1.5e9, 0.0);
			model.addEntry(1.8e9, 0.0);
			model.addEntry(2e9,   0.0);
			model.addEntry(2.5e9, 0.0);
			model.addEntry(3e9,   0.0);
			model.addEntry(3.5e9, 0.0);
			model.addEntry(3.7e9, 0.0);
			model.addEntry(4e9,   0.0);
			model.addEntry(4.5e9, 0.0);
			model.addEntry(4.8e9, 0.0);
			model.addEntry(5e9,   0.0);
			model.addEntry(5.2e9, 0.0);
			model.addEntry(5.5e9, 0.0);
			model.addEntry(5.7e9, 0.0);
			model.addEntry(5.9e9, 0.0);
			model.addEntry(6e9,   0.0);

			final JTable configTable = new JTable(model);
			configTable.getColumnModel().getColumn(0).setHeaderValue("Freq [Hz]");
			configTable.getColumnModel().getColumn(1).setHeaderValue("Power [dBm]");
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			rightRenderer.setHorizontalAlignment( JLabel.RIGHT );
			configTable.getColumnModel().getColumn(0).setCellRenderer(rightRenderer);
			configTable.getColumnModel().getColumn(1).setCellRenderer(rightRenderer);
			configTable.setGridColor(Color.white);
			
			// Multiple selection lets the Delete key below remove several rows at once.
			configTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			configTable.setShowVerticalLines(false);
			configTable.setIntercellSpacing(new Dimension(0,1));
			
			final JTextField freqTextField = new JTextField();
			final JTextField powerTextField = new JTextField();
			final APButton addButton = new APButton("Add");
			final APButton saveButton = new APButton("Save");
			final APButton loadButton = new APButton("Load");
			
			// The table spans two columns and two rows, Save and Load stack to its right, and the
			// entry fields with Add sit underneath.
			getEmptyPanel().add(new JScrollPane(configTable), "spanx 2, spany 2, left, grow");
			getEmptyPanel().add(saveButton, "bottom, pushy, growx, h 20!, wrap");
			getEmptyPanel().add(loadButton, "h 20!, growx, wrap");
			getEmptyPanel().add(freqTextField, "pushx, growx, h 20!");
			getEmptyPanel().add(powerTextField, "pushx, growx, h 20!");
			getEmptyPanel().add(addButton, "h 20!, growx");
			
			configTable.addKeyListener(new KeyAdapter() {
				
				@Override
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_DELETE:
						int[] sel = configTable.getSelectedRows();
						Log.d("removing %s", Arrays.toString(sel));
						// Removing from the highest index down keeps the remaining indices valid:
						// for selection [2,5], deleting row 2 first would shift old row 5 to 4.
						for(int i=sel.length-1; i>=0; i--) model.removeEntry(sel[i]);
						configTable.clearSelection();
						configTable.updateUI();
						break;
					}
				}
			});
			
			addButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					double f = 0, p = 0;
					try {
						// If either field fails to parse the click is ignored without feedback.
						p = Double.parseDouble(powerTextField.getText());
						f = Double.parseDouble(freqTextField.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					// Bounds are exclusive: frequency 0 or power 15 or -20 is silently rejected.
					if(f>0 && p>-20 && p<15) {
						model.addEntry(f, p);
						configTable.updateUI();
					}
				}
			});
			
			saveButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					TestMeasurementConfig.userSave();
				}
			});
			
			loadButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The model reads the same static list, so redrawing the table is enough to
					// show loaded points.
					TestMeasurementConfig.userLoad();
					configTable.updateUI();
				}
			});
			
		}	// if(emptyPanel==null)
		return emptyPanel;
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// Both single-channel variants map onto the combined SINGLE entry, because the combo box
		// is matched by description text.
		if(refMeas==RefMeas.SINGLE_A || refMeas==RefMeas.SINGLE_B) refMeas = RefMeas.SINGLE;
		for(int i=0; i<getMeasurementSelectionComboBox().getItemCount(); i++) {
			if(!getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) continue;
			// Re-selecting an already selected index is skipped; if no item matches, the selection
			// stays as it was.
			if(getMeasurementSelectionComboBox().getSelectedIndex()!=i)
				getMeasurementSelectionComboBox().setSelectedIndex(i);
			break;
		}
	}

	class MyTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 8543788628554455901L;
		/**
		 * Holds a reference to the static list, not a copy, so loads, sorts and removals made
		 * through TestMeasurementConfig show up directly.
		 */
		private final ArrayList<double[]> data = TestMeasurementConfig.data;
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if(columnIndex<0 || columnIndex>2) return null;
			// Rows past the end yield null instead of throwing.
			if(rowIndex>=data.size()) return null;
			
			// Each call builds a formatter with space grouping in threes and up to three decimals:
			// 1.5e9 gives "1 500 000 000", -3.25 gives "-3.25", 0.0 gives "0".
			DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
			unusualSymbols.setGroupingSeparator(' ');
			
			DecimalFormat weirdFormatter = new DecimalFormat("#,##0.###", unusualSymbols);	// 1 600 000 000
			weirdFormatter.setGroupingSize(3);
			
			// Cells are returned as formatted strings, not numbers.
			return weirdFormatter.format(data.get(rowIndex)[columnIndex]);
		}
		
		public void removeEntry(int i) {
			// Out-of-range indices are ignored without error.
			if(i<0 || i>=data.size()) return;
			data.remove(i);
		}

		@Override
		public int getRowCount() { return data.size(); }
		@Override
		public int getColumnCount() { return 2; }
		public void clear() { data.clear(); }
		
		public void addEntry(double freq, double power) {
			// Only an exact (freq, power) match counts as a duplicate; the same frequency with a
			// different power is kept as a second row.
			for(double[] d : data) {
				if(d[0]!=freq || d[1]!=power) continue;
				return;
			}
			// create a new entry if it doesn't already exist
			data.add(new double[]{ freq, power });
			// Sorting after every insert keeps the shared list ordered by whatever rule
			// TestMeasurementConfig.sort applies.
			TestMeasurementConfig.sort();
		}
	}
	
	@Override
	public void userSavePlotToFile() {
		// Replaces the inherited save action with a notice, since this tab does not support
		// saving.
		JOptionPane.showMessageDialog(Gui.gui,
			    "This tab doesn't support saving.",
			    "Saving not supported.",
			    JOptionPane.INFORMATION_MESSAGE);
	}
}
