/*
 * Opens a modal dialog with one progress bar and a Start button that runs a 30-second SwingWorker,
 * which reports its state through SwingWorker's "progress" property. The dialog registers itself
 * as the worker's listener, and propertyChange, called on the event thread, moves the bar and
 * writes the current time into the value label.
 */
package dorrito.apph.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class GUIResponsivenessTestSimpleDialog extends JDialog implements ActionListener, PropertyChangeListener{

	private static final long serialVersionUID = 1L;	

	private final JButton startTestButton, cancelTestButton;
	private final JProgressBar progressBar;
	private final JLabel labelData;
	private final JLabel labelValue;
	
	private static final int TIMEOUT_TASK_MS = 30000;
	/**
	 * Progress stays within SwingWorker's allowed range of 0 to 100, and the bar uses the same
	 * maximum, so values map one to one.
	 */
	private static final int PROGRESS_MAX_VALUE = 100;
	private static final int PROGRESSBAR_MAX_VALUE = 100;
	
	public GUIResponsivenessTestSimpleDialog(JFrame parentFrame){
		super(parentFrame, "GUI Responsiveness Simple Test", true);
		DialogHelper.installEscapeToCloseDialog(this);
				
		startTestButton = new JButton("Start Task");
		startTestButton.setActionCommand("start");
		startTestButton.addActionListener(this);
		startTestButton.setBounds(16, 48, 144, 32);
		
		cancelTestButton = new JButton("Cancel");
		cancelTestButton.setActionCommand("cancel");
		cancelTestButton.addActionListener(this);
		cancelTestButton.setBounds(336, 48, 144, 32);
		
		progressBar = new JProgressBar(0, PROGRESSBAR_MAX_VALUE);
		progressBar.setBounds(16, 16, 464, 16);
		progressBar.setStringPainted(true);
		progressBar.setValue(0);
		progressBar.setVisible(true);
		
		labelData = new JLabel("Data:");
		labelData.setBounds(16, 80, 144, 32);
		labelData.setVisible(true);
		
		labelValue = new JLabel("Value");
		labelValue.setBounds(88, 80, 288, 32);
		labelValue.setVisible(true);

		setSize(512, 160);
		setLayout(null);
		add(progressBar);
		add(labelData);
		add(labelValue);
		add(startTestButton);
		add(cancelTestButton);
		
		setLocationRelativeTo(parentFrame);
		setVisible(true);

	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == startTestButton){
			
			startTestButton.setEnabled(false);

			// Declared locally so it can reach the dialog's components and constants; a new
			// instance is created on each click because a SwingWorker runs only once.
			class GUIResponsivenessTestTask extends SwingWorker<Void, Integer> {
								
				@Override
				protected Void doInBackground() throws Exception {
					
					long startMillis = System.currentTimeMillis();
					long currentMillis = 0;
					int progressValue = 0;
					
					while(currentMillis < TIMEOUT_TASK_MS){ // Timeout task

						currentMillis = System.currentTimeMillis() - startMillis;
						Thread.sleep(100);
						
						// Sends the value computed on the previous pass, so a value derived after
						// the timeout is never sent and the sent values stay below 100.
						setProgress(progressValue);
						// Each percent equals 300 ms: at 15000 ms elapsed, 15000/(30000/100) gives
						// 50.
						progressValue = (int)(currentMillis/(TIMEOUT_TASK_MS/PROGRESS_MAX_VALUE));

					}

					return null;
				}

				@Override
				protected void done() {
					// Re-enables Start, which was disabled so that only one task runs at a time.
					startTestButton.setEnabled(true);
					labelValue.setText(String.format("Task finished"));
					// Reports the full 100 once the task ends; this reaches propertyChange in the
					// same way as the earlier values.
					setProgress(PROGRESS_MAX_VALUE);
				}
			}
			
			GUIResponsivenessTestTask guiResponsivenessTestTask = new GUIResponsivenessTestTask();
			guiResponsivenessTestTask.addPropertyChangeListener(this);
			guiResponsivenessTestTask.execute();

		}				
		if(e.getSource() == cancelTestButton){
			
			this.dispose();
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		if ("progress" == event.getPropertyName()) {
			// Unboxes the new progress value, which lies between 0 and 100.
			int value = (Integer) event.getNewValue();
				progressBar.setValue(value);
				labelValue.setText(LocalDateTime.now().toString());
		}
	}
}
