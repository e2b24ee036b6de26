/*
 * Standalone entry point that opens a test window to preview the SignalPanel layout. It sets the
 * system look and feel, fills a SignalPanel with a sample pulsed valid-signal message (frequency
 * 1.0e9, power -13.5, PRF 15e3, DC 0.134), and places three empty panels with titled borders
 * around it in a MigLayout grid. Closing the window exits the JVM.
 */
package dorrito.apph.gui.signalfeedback;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;

import dorrito.apph.gui.signalfeedback.SignalInformation.Message;

import net.miginfocom.swing.MigLayout;

public class Main {

	public static void main(String[] args) {
		// Any look-and-feel failure is swallowed, so the default look and feel stays in use.
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			UIManager.put("Button.disabledText", new ColorUIResource(Color.GRAY));
			
		}catch(Exception e){}
		
		JFrame frame = new JFrame("Test GUI");
		SignalPanel panel = new SignalPanel(true,true,true);
		panel.setShowPulsed(true);
		panel.setSignalMessage(SignalInformation.createMessage(
				Message.VALID_SIGNAL_DETECTED, 1.0e9, -13.5, 
				true, 15e3, .134));
		
		JPanel measConf = new JPanel(new MigLayout("insets 0"));
		measConf.setBorder(BorderFactory.createTitledBorder(null, "Measurement Configuration",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		
		JPanel plot = new JPanel(new MigLayout("insets 0"));
		plot.setBorder(BorderFactory.createTitledBorder(null, "Plot",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		
		JPanel plotConf = new JPanel(new MigLayout("insets 0"));
		plotConf.setBorder(BorderFactory.createTitledBorder(null, "Plot Configuration",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
		
		// The SignalPanel is fixed at 460 px wide at the top left. The plot configuration panel
		// spans two rows on the right and takes the spare width (pushx). Measurement configuration
		// sits at 460x100 below the SignalPanel, and the plot spans both columns at the bottom,
		// taking the spare height (pushy).
		final JPanel jpanel = new JPanel(new MigLayout("insets 0, gap 6 0"));
		jpanel.add(panel, "w 460!");
		jpanel.add(plotConf, "spany 2, wrap, grow, pushx");
		jpanel.add(measConf, "wrap, w 460!, h 100!");
		jpanel.add(plot, "spanx 2, grow, pushy");

		frame.setContentPane(jpanel);
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

	}

}
