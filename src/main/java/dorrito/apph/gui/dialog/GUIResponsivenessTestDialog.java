/*
 * Opens a modal dialog for checking that the Swing event thread stays responsive while background
 * work runs. The Start button launches one SwingWorker that, for 30 seconds, publishes elapsed
 * time and counter values about once per millisecond. The event thread applies those values in
 * batches to three progress bars and three labels. Each click on the additional button launches a
 * separate three-second worker, whose progress event and completion update the fourth label, so
 * several of these can overlap with each other and with the main task.
 */
package dorrito.apph.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class GUIResponsivenessTestDialog extends JDialog implements ActionListener, PropertyChangeListener{

	private static final long serialVersionUID = 1L;	

	private final JButton startTestButton, cancelTestButton, additionalTestButton;
	private final JProgressBar progressBar1, progressBar2, progressBar3;
	private final JLabel labelData1, labelData2, labelData3, labelData4;
	private final JLabel labelValue1, labelValue2, labelValue3, labelValue4;
	private final JTextArea textInfo;
	
	/**
	 * Both limits equal 30000, so the elapsed milliseconds written to the first bar fill it
	 * exactly when the task times out, while the second and third bars end at 15000 and 10000.
	 */
	private static final int TIMEOUT_TASK_MS = 30000;
	private static final int PROGRESSBAR_MAX_VALUE = 30000;
	
	/**
	 * Progress value the additional worker reports when it starts; SwingWorker fires a "progress"
	 * event only when the value changes, so going from the initial 0 to 1 yields one event per
	 * worker.
	 */
	private static final int TASK_STARTED = 1;
	
	/**
	 * Counts clicks on the additional button; each new worker takes the count as its ID, while the
	 * start message reads this field at the moment the event is handled.
	 */
	private int additionalTaskCounter;
	
	private GUIResponsivenessTestTask guiResponsivenessTestTask;
	/**
	 * Holds only the most recently started additional worker; earlier ones keep running without a
	 * reference here.
	 */
	private GUIResponsivenessAddtionalTestTask guiResponsivenessAddtionalTestTask;
	
	public GUIResponsivenessTestDialog(JFrame parentFrame){
		super(parentFrame, "GUI Responsiveness Test", true);
		DialogHelper.installEscapeToCloseDialog(this);
				
		startTestButton = new JButton("Start Task");
		startTestButton.setActionCommand("start");
		startTestButton.addActionListener(this);
		startTestButton.setBounds(16, 80, 144, 32);
		
		cancelTestButton = new JButton("Cancel");
		cancelTestButton.setActionCommand("cancel");
		cancelTestButton.addActionListener(this);
		cancelTestButton.setBounds(336, 80, 144, 32);
		
		additionalTestButton = new JButton("Additional Task");
		additionalTestButton.setActionCommand("additional");
		additionalTestButton.addActionListener(this);
		additionalTestButton.setBounds(16, 208, 144, 32);
		
		progressBar1 = new JProgressBar(0, PROGRESSBAR_MAX_VALUE);
		progressBar1.setBounds(16, 16, 464, 16);
		progressBar1.setStringPainted(true);
		progressBar1.setValue(0);
		progressBar1.setVisible(true);
		
		progressBar2 = new JProgressBar(0, PROGRESSBAR_MAX_VALUE);
		progressBar2.setBounds(16, 32, 464, 16);
		progressBar2.setStringPainted(true);
		progressBar2.setValue(0);
		progressBar2.setVisible(true);
		
		progressBar3 = new JProgressBar(0, PROGRESSBAR_MAX_VALUE);
		progressBar3.setBounds(16, 48, 464, 16);
		progressBar3.setStringPainted(true);
		progressBar3.setValue(0);
		progressBar3.setVisible(true);
		
		labelData1 = new JLabel("Data 1:");
		labelData1.setBounds(16, 112, 144, 32);
		labelData1.setVisible(true);
		
		labelData2 = new JLabel("Data 2:");
		labelData2.setBounds(16, 144, 144, 32);
		labelData2.setVisible(true);
		
		labelData3 = new JLabel("Data 3:");
		labelData3.setBounds(16, 176, 144, 32);
		labelData3.setVisible(true);
		
		labelData4 = new JLabel("Data 4:");
		labelData4.setBounds(16, 240, 144, 32);
		labelData4.setVisible(true);
		
		labelValue1 = new JLabel("Value 1");
		labelValue1.setBounds(88, 112, 288, 32);
		labelValue1.setVisible(true);
		
		labelValue2 = new JLabel("Value 2");
		labelValue2.setBounds(88, 144, 288, 32);
		labelValue2.setVisible(true);
		
		labelValue3 = new JLabel("Value 3");
		labelValue3.setBounds(88, 176, 288, 32);
		labelValue3.setVisible(true);
		
		labelValue4 = new JLabel("Text");
		labelValue4.setBounds(88, 240, 288, 32);
		labelValue4.setVisible(true);
		
		textInfo = new JTextArea("<Start Test> starts a single task that updates\n"
								+"the progressbars and values of Data 1 to 3.\n"
								+"Each click on <Additional Test> starts a new \n "
								+"task that updates the text of Data 4."
								);
		textInfo.setLineWrap(true);
		textInfo.setBounds(176, 144, 304, 96);
		textInfo.setVisible(true);

		setSize(512, 320);
		// With the null layout, the setBounds calls above fix every component's position and size
		// in pixels.
		setLayout(null);
		add(progressBar1);
		add(progressBar2);
		add(progressBar3);
		add(labelData1);
		add(labelData2);
		add(labelData3);
		add(labelData4);
		add(labelValue1);
		add(labelValue2);
		add(labelValue3);
		add(labelValue4);
		add(textInfo);
		add(startTestButton);
		add(cancelTestButton);
		add(additionalTestButton);
		
		setLocationRelativeTo(parentFrame);
		// Because the dialog is modal, this call blocks until the dialog is closed, so the
		// constructor does not return before then.
		setVisible(true);

	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == startTestButton){

			// Stays disabled until the worker's done re-enables it, so at most one main task runs
			// at a time.
			startTestButton.setEnabled(false);
			guiResponsivenessTestTask = new GUIResponsivenessTestTask();
			guiResponsivenessTestTask.execute();

		}				
		if(e.getSource() == cancelTestButton){
			
			this.dispose();
		}
		if(e.getSource() == additionalTestButton){
			
			additionalTaskCounter++;
			guiResponsivenessAddtionalTestTask = new GUIResponsivenessAddtionalTestTask();
			guiResponsivenessAddtionalTestTask.taskID = additionalTaskCounter;
			// The dialog listens to each additional worker so that the worker's start can be shown
			// in the fourth label.
			guiResponsivenessAddtionalTestTask.addPropertyChangeListener(this);
			guiResponsivenessAddtionalTestTask.execute();
			
		}
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Only "progress" events are handled; the additional worker sets progress once, to
		// TASK_STARTED.
		if ("progress" == event.getPropertyName()) {
			if((Integer)event.getNewValue() == TASK_STARTED){
				labelValue4.setText(String.format("Start task %d", additionalTaskCounter));
			}
		}
	}

	/**
	 * Carries one snapshot from the worker thread to process: three bar values and three data
	 * values, with array sizes given by the two constants.
	 */
	public class TestData {
		public static final int progressBarValueSize = 3;
		public static final int dataSize = 3;
		
		public int[] progressBarValue;
		public double[] data;
		
		public TestData(double[] data, int[] progressBarValue){
			this.progressBarValue = progressBarValue;
			this.data = data;
		}
	}
	
	class GUIResponsivenessTestTask extends SwingWorker<Void, TestData> {
		
		@Override
		protected Void doInBackground() throws Exception {
			
			double[] data = new double[TestData.dataSize];
			int[] progressBarValues = new int[TestData.progressBarValueSize];
			
			long startMillis = System.currentTimeMillis();
			long currentMillis = 0;
			int counter = 0;
			
			// Each pass sleeps 1 ms and publishes one snapshot; for example, at 12000 ms elapsed
			// the bars receive 12000, 6000 and 4000.
			while(currentMillis < TIMEOUT_TASK_MS){ // Timeout task

				currentMillis = System.currentTimeMillis() - startMillis;
				Thread.sleep(1);
				
				progressBarValues[0] = (int)currentMillis;
				progressBarValues[1] = (int)currentMillis/2;
				progressBarValues[2] = (int)currentMillis/3;
				
				// The counters cycle from 0 to 9 and from 0 to 99, so the labels keep changing
				// visibly.
				data[0] = counter%10;
				data[1] = counter%10;
				data[2] = counter%100;
				counter++;
				
				publish(new TestData(data, progressBarValues));
			}

			return null;
		}
	
		@Override
		protected void process(List<TestData> testDataList) {
			  for (TestData testData : testDataList) {
				  		progressBar1.setValue(testData.progressBarValue[0]);	
						progressBar2.setValue(testData.progressBarValue[1]);	
						progressBar3.setValue(testData.progressBarValue[2]);	
						
						// Shows the current time instead of data[0], giving a value that changes
						// on every update.
						labelValue1.setText(LocalDateTime.now().toString());
						labelValue2.setText(String.valueOf(testData.data[1]));
						labelValue3.setText(String.valueOf(testData.data[2]));
					
			  }
		}

		@Override
		protected void done() {
			startTestButton.setEnabled(true);
		}
	}
	
	class GUIResponsivenessAddtionalTestTask extends SwingWorker<Void, Integer> {
		
		public int taskID;
		
		@Override
		protected Void doInBackground() throws Exception {
			// Fires a "progress" change from 0 to 1, which the dialog's propertyChange turns into
			// the start message.
			setProgress(TASK_STARTED);

			// Simulates three seconds of work; done then reports the worker's own taskID.
			Thread.sleep(3000); // Task duration

			return null;
		}
	
		@Override
		protected void done() {
			labelValue4.setText(String.format("Task %d finished", taskID));
		}
	}
}
