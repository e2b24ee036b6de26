/*
 * Shows a borderless, always-on-top dialog with a progress bar while a warm-up period runs, and
 * disables the main window for that time. run() builds the dialog and starts a Swing timer; the
 * timer advances the bar every 500 ms and, after about two minutes, disposes the dialog and
 * re-enables the main window. Periodic measurements are blocked only while run() itself executes.
 */
package dorrito.apph.conn;

import dorrito.apph.gui.Gui;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

class LowNoiseWarmUpTask implements Runnable
{
	public void run()
	{
		try
		{
			// The finally block clears this flag when run() returns, which is right after the
			// timer starts, because the dialog is not modal and setVisible returns at once.
			ThreadManager.periodicMeasurementsBlocked = true;

			final JProgressBar pb = new JProgressBar(0, 100);

			pb.setPreferredSize(new Dimension(300, 20));
			pb.setStringPainted(true);
			pb.setValue(0);
			pb.setIndeterminate(true);
			pb.setString("Uploading Firmware");

			JLabel label = new JLabel("Progress: ");

			JPanel center_panel = new JPanel();
			center_panel.setBorder
			(
			        BorderFactory.createCompoundBorder
			                (
			                        BorderFactory.createRaisedBevelBorder(),
			                        new EmptyBorder(10, 10, 10, 10)
			                )
			);

			center_panel.setLayout( new BorderLayout(10, 10) );
			center_panel.add( label,BorderLayout.WEST );
			center_panel.add( pb,BorderLayout.CENTER );

			JLabel warnLabel = new JLabel("The low noise reference needs to warm up. Please wait.");
			warnLabel.setFont(warnLabel.getFont().deriveFont(18f).deriveFont(Font.BOLD));
			warnLabel.setForeground(new Color(1.0f, 0.5f, 0.5f));
			warnLabel.setHorizontalAlignment(SwingConstants.CENTER);
			center_panel.add(warnLabel, BorderLayout.NORTH);

			final JDialog dialog = new JDialog     (
			                Gui.gui,
			                "Low Noise Reference Warmup"
			        );
			dialog.getContentPane().add(center_panel);

			// Stays disabled until the timer re-enables it; DO_NOTHING_ON_CLOSE keeps the dialog
			// from being closed sooner.
			Gui.gui.setEnabled(false);

			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(false);
			dialog.setUndecorated(true);
			dialog.setAlwaysOnTop(true);
			dialog.pack();
			dialog.setLocationRelativeTo(Gui.gui);
			dialog.setVisible(true);

			// The bar shows an indeterminate animation only while the dialog is being built, then
			// switches to percentages driven by the timer.
			pb.setIndeterminate(false);
			createWarmUpTimer(dialog, pb);
		}
		finally
		{
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	private void createWarmUpTimer(final JDialog dialog, final JProgressBar pb)
    {
	    // Two minutes, 120000 ms, counted in 500 ms ticks.
	    final float waitTime = 1000 * 60 * 2;
	    final int interval = 500;
	    final Timer timer = new Timer(interval, new ActionListener()
	    {
                private int i = 0;
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                	// With i counting ticks from 0, the stop branch runs when i reaches 241 (241 ×
                	// 500 = 120500 > 120000), about two minutes after start.
                	if (i * interval > waitTime)
                    {
                        ((Timer)evt.getSource()).stop();
                        pb.setString("Finished");
                        pb.setValue(100);
                        dialog.dispose();
                        Gui.gui.setEnabled(true);
                    }

                    // Percent done from the tick count: i = 24 gives 100 × 24 × 500 / 120000 = 10,
                    // and i = 240 gives 100.
                    int pValue = (int)(100.0 * i++ * interval / waitTime);
        			pb.setString("Warming Up");
        			pb.setValue(pValue);
                }
            });
	    timer.start();

    }
}
