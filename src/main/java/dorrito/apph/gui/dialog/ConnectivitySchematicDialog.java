/*
 * Shows a live wiring diagram over a panel picture. The picture is loaded once when the dialog is
 * built. Once the dialog is shown, a Swing timer rebuilds an overlay image sized to the label
 * every 200 ms and repaints it. updateParameters sets four flags that every tick reads. The 20G
 * and silicone flags pick one of three picture families, and the additive flag picks additive or
 * phase-noise drawing, which gives six processors. Each processor scales the picture into the
 * label, places connectors at fixed fractions of the painted size, routes coloured cables between
 * them and then draws device boxes over the cable ends. Closing the window disposes it and stops
 * the timer.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * Graphical dialog that shows a schematic of the device panels and overlays
 * the required connectivity.<br>
 * The schematic image is provided by the OEM and is redrawn periodically with
 * the current measurement settings.
 */
public class ConnectivitySchematicDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final boolean TOGGLE_XCORR = false;
	/**
	 * Shows the overlay image. Its current size drives the paint dimensions of every processor, so
	 * it must be laid out before the first timer tick produces a usable image.
	 */
	private final JLabel schematicLabel;
	/**
	 * Repaint timer created in showDialog and stopped by the windowClosed listener. It is null
	 * until the dialog is first shown.
	 */
	private Timer t;

	/**
	 * orig is the unmodified picture read once by refreshBackgroundImage. image is the latest
	 * overlay rebuilt from orig on each timer tick and painted by schematicLabel.
	 */
	private BufferedImage orig, image;
	/**
	 * Device-family flags set by updateParameters. Together they select both the background
	 * picture and the processor used on each tick.
	 */
	private boolean is20G = false, isSiliconeVersion = false;
	/**
	 * Measurement-mode flags: isAdditive selects the additive drawings over the phase-noise ones,
	 * and isAdditiveTunable adds green Tune cables and labels to the shifters.
	 */
	private boolean isAdditive = false, isAdditiveTunable = false;

	/**
	 * The order matters: updateParameters must set is20G and isSiliconeVersion before
	 * refreshBackgroundImage picks the picture and before the window size is chosen below.
	 */
	public ConnectivitySchematicDialog(JFrame parent) {
		super(parent, "Connectivity Schematic", true);
		updateParameters();
		refreshBackgroundImage();
		setLayout(new MigLayout("insets 10", "", ""));
		schematicLabel = new JLabel() {
			private static final long serialVersionUID = 1L;

			// Paints the last overlay at the label origin without scaling, because every processor
			// already builds it at the size that fits the label.
			@Override
			protected void paintComponent(Graphics graphics) {
				super.paintComponent(graphics);
				Graphics2D g = (Graphics2D) graphics;
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.drawImage(image, 0, 0, null);
			}
		};
		// The label grows with the dialog, so resizing the window changes the size each processor
		// fits the overlay to on the next tick.
		add(schematicLabel, "center, grow, push");
		// Initial window size per family: a 20G unit with the silicone flag gets 1100 x 1000, any
		// other 20G unit gets 1200 x 640, and everything else gets 800 x 600.
		int width = is20G ? (isSiliconeVersion ? 1100 : 1200) : 800;
		int height = is20G ? (isSiliconeVersion ? 1000 : 640) : 600;
		setSize(width, height);
		setResizable(true);
		setAlwaysOnTop(false);
		// This overrides the modal flag passed to the super constructor, so setVisible in
		// showDialog returns at once and the timer can start.
		setModal(false);
		setLocationRelativeTo(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Stopping the timer on close ends the periodic redraws. DISPOSE_ON_CLOSE is what makes
		// windowClosed fire when the user closes the dialog.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (t != null)
					t.stop();
			}
		});
	}

	/**
	 * Picks the background picture for the family flags and reads it into orig. It is called only
	 * from the constructor, so the picture stays fixed for as long as the dialog exists.
	 */
	private void refreshBackgroundImage() {
		try {
			// For a valid device this keeps the is20G value set by updateParameters. Without a
			// valid device it forces the 20G picture.
			is20G = ConnectionManager.getCurrentDevice().isValid() ? is20G : true;
			if (is20G) {
				if (isSiliconeVersion)
					orig = ImageIO.read(OEMManager.getSchematicsFileBothPanels20GSilicon());
				else
					orig = ImageIO.read(OEMManager.getSchematicsFileFrontpanel20G());
			} else {
				orig = ImageIO.read(OEMManager.getSchematicsFileFrontpanel6000());
			}
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	/**
	 * Shows the window and then starts the redraw timer. A Swing Timer fires its listener on the
	 * event dispatch thread, so the flags and image are updated on the same thread that paints
	 * them.
	 */
	public void showDialog() {
		setVisible(true);
		t = new Timer(200, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flags are refreshed on every tick, so a change of measurement type, phase
				// shifter mode or connected device shows up within about 200 ms.
				updateParameters();
				if (is20G)
					if (isSiliconeVersion)
						image = process_20GSilicone(orig);
					else
						image = process_20G(orig);
				else
					image = process_6000(orig);
				// repaint only schedules paintComponent, which then draws the image just assigned
				// above.
				schematicLabel.repaint();
			}
		});
		t.start();
	}

	/**
	 * Reads the current measurement type, phase shifter mode and device into the four flags used
	 * by the constructor and by each timer tick.
	 */
	protected void updateParameters() {
		isAdditive = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.APN_MEASUREMENT;
		isAdditiveTunable = CalibManager.phaseshiftMode == CalibManager.PhaseShifter.ANALOG_TUNE;
		// With no valid device the 20G family is assumed, matching refreshBackgroundImage.
		is20G = ConnectionManager.getCurrentDevice().isValid() ? ConnectionManager.getCurrentDevice().isAPPH20GFamily() : true;
		// The silicone flag is set only when Helper.str2Int of the device ID, called with 200 as
		// its second argument, returns more than 220. The ID is read even when the device is not
		// valid.
		isSiliconeVersion = Helper.str2Int(ConnectionManager.getCurrentDevice().getDeviceID(), 200) > 220;
	}

	/**
	 * Shared cable colours: green for tune connections and red for RF connections in the 20G
	 * drawings.
	 */
	private static final Color green = new Color(0f, 0.5f, 0f);
	private static final Color red = new Color(0.8f, 0f, 0f);

	/**
	 * Draws the additive measurement connections onto the 20G schematic.
	 */
	private BufferedImage processAdditive_20G(BufferedImage original) {
		// Builds the additive overlay on the 20G front panel. A fixed oscillator, power splitter
		// and DUT chain is routed to the panel RF input, and one or two phase shifters feed the
		// reference inputs depending on the cross-correlation setting.
		Config c = ConfigManager.getConfig();
		int imageWidth = original.getWidth();
		int imageHeight = original.getHeight();
		int[] dim = getImagePaintDimensions(imageWidth * 1.0 / imageHeight);
		// hD equals h here, so the canvas and the scaled picture have the same height.
		int w = dim[0], h = dim[1], hD = dim[1], b = dim[2];

		BufferedImage img = new BufferedImage(w, hD, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Scaling to w x hD keeps the picture's aspect ratio, because getImagePaintDimensions
		// derived both values from it.
		g.drawImage(original, 0, 0, w, hD, null);

		// Draw markings
		Point pM_ref1 = new Point((int) (0.475 * w), (int) (0.445 * h));// ref
																		// 1
																		// RF
		Point pM_ref2 = new Point((int) (0.584 * w), (int) (0.445 * h));// ref
																		// 2
																		// RF
		Point pM_tune1 = new Point((int) (0.475 * w), (int) (0.242 * h));// tune
																			// 1
		Point pM_tune2 = new Point((int) (0.584 * w), (int) (0.242 * h));// tune
																			// 2
		Point pM_RF = new Point((int) (0.69 * w), (int) (0.445 * h));// RF

		// Panel markers and boxes are fractions of the painted size, so they stay aligned with the
		// picture at any window size. With w=1000 and h=600, the RF marker lands at (690, 267),
		// rOsc spans x 800..950 from y 450, and pOsc_RF is at (837, 450).
		Rectangle rOsc = new Rectangle((int) (0.8 * w), (int) (0.75 * h), (int) (0.15 * w), (int) (0.2 * h));
		Rectangle rDUT = new Rectangle((int) (0.68 * w), (int) (0.75 * h), (int) (0.1 * w), (int) (0.2 * h));
		Rectangle rShift1 = new Rectangle((int) (0.3 * w), (int) (0.75 * h), (int) (0.1 * w), (int) (0.2 * h));
		Rectangle rShift2 = new Rectangle((int) (0.5 * w), (int) (0.75 * h), (int) (0.1 * w), (int) (0.2 * h));
		Point pOsc_RF = new Point((int) (rOsc.x + 0.25 * rOsc.width), rOsc.y);
		// The DUT input uses rOsc.y, which equals rDUT.y because both boxes start at 0.75 h.
		Point pDUT_in = new Point((int) (rDUT.x + 0.5 * rDUT.width), rOsc.y);
		Point pDUT_out = new Point((int) (rDUT.x + 0.5 * rDUT.width), rDUT.y + rDUT.height);
		Point pR1_out = new Point((int) (rShift1.x + 0.75 * rShift1.width), rShift1.y);
		Point pR1_in = new Point((int) (rShift1.x + 0.75 * rShift1.width), rShift1.y + rShift1.height);
		Point pR1_tune = new Point((int) (rShift1.x + 0.25 * rShift1.width), rShift1.y);
		Point pR2_out = new Point((int) (rShift2.x + 0.75 * rShift2.width), rShift2.y);
		Point pR2_in = new Point((int) (rShift2.x + 0.75 * rShift2.width), rShift2.y + rShift2.height);
		Point pR2_tune = new Point((int) (rShift2.x + 0.25 * rShift2.width), rShift2.y);
		// Splitters are squares 4% of the width wide, centred on the given point, with the input
		// on the right edge and the outputs at one quarter and three quarters of the left edge.
		// With w=1000, wSplit is 40 and rSplit1 starts at x=770.
		int wSplit = (int) (0.04 * w);
		Rectangle rSplit1 = new Rectangle((int) (0.79 * w - wSplit / 2), (int) (0.67 * h - wSplit / 2), wSplit, wSplit);
		Point pSplit1_in = new Point(rSplit1.x + rSplit1.width, rSplit1.y + rSplit1.height / 2);
		Point pSplit1_out1 = new Point(rSplit1.x, rSplit1.y + rSplit1.height / 4);
		Point pSplit1_out2 = new Point(rSplit1.x, rSplit1.y + rSplit1.height * 3 / 4);
		Rectangle rSplit2 = new Rectangle((int) (0.64 * w - wSplit / 2), h - wSplit / 2, wSplit, wSplit);
		Point pSplit2_in = new Point(rSplit2.x + rSplit2.width, rSplit2.y + rSplit2.height / 2);
		Point pSplit2_out1 = new Point(rSplit2.x, rSplit2.y + rSplit2.height / 4);
		Point pSplit2_out2 = new Point(rSplit2.x, rSplit2.y + rSplit2.height * 3 / 4);

		// Each cable is a vertical plus a horizontal bar. drawVL(a, b) runs along a.x to b.y, and
		// drawHL(b, a) runs along b.y to a.x, so the pair meets at the corner (a.x, b.y). Drawing
		// the horizontal bar first from a gives the corner (b.x, a.y) instead.
		drawVL(g, red, pOsc_RF, pSplit1_in, b);
		drawHL(g, red, pSplit1_in, pOsc_RF, b);
		// Splitter output 1 reaches the panel RF input through p1, which sits directly above the
		// DUT input. The route goes left to the DUT column, up to the marker height, then across
		// to the marker.
		Point p1 = new Point(pDUT_in.x, pSplit1_out1.y);
		drawHL(g, red, pSplit1_out1, p1, b);
		drawVL(g, red, p1, pM_RF, b);
		drawHL(g, red, pM_RF, p1, b);
		drawHL(g, red, pSplit1_out2, pDUT_in, b);
		drawVL(g, red, pDUT_in, pSplit1_out2, b);
		drawVL(g, red, pDUT_out, pSplit2_in, b);
		drawHL(g, red, pSplit2_in, pDUT_out, b);
		drawVL(g, red, pR1_out, pM_ref1, b);
		drawHL(g, red, pM_ref1, pR1_out, b);
		// Tune cables are drawn in green only when the phase shifter is in analog-tune mode.
		if (isAdditiveTunable) {
			drawVL(g, green, pR1_tune, pM_tune1, b);
			drawHL(g, green, pM_tune1, pR1_tune, b);
		}
		// With cross-correlation, the second splitter feeds both shifters and shifter 2 drives the
		// second reference input. Without it, the DUT output runs on from the splitter 2 position
		// straight to shifter 1's input, and splitter 2 and shifter 2 are not drawn.
		if (c.apn.xCorr()) {
			drawHL(g, red, pSplit2_out2, pR1_in, b);
			drawVL(g, red, pR1_in, pSplit2_out2, b);
			drawHL(g, red, pSplit2_out1, pR2_in, b);
			drawVL(g, red, pR2_in, pSplit2_out1, b);
			drawVL(g, red, pR2_out, pM_ref2, b);
			drawHL(g, red, pM_ref2, pR2_out, b);
			if (isAdditiveTunable) {
				drawVL(g, green, pR2_tune, pM_tune2, b);
				drawHL(g, green, pM_tune2, pR2_tune, b);
			}
		} else {
			drawHL(g, red, pSplit2_in, pR1_in, b);
			drawVL(g, red, pR1_in, pSplit2_in, b);
		}

		// Boxes are drawn after the cables so they cover the cable ends inside them. The DUT box
		// gets no connector labels.
		drawRef(g, "Oscillator", rOsc, pOsc_RF, null, b);
		drawRef(g, "DUT", rDUT, null, null, b);
		drawShifter(g, "Shifter 1", rShift1, pR1_in, pR1_out, isAdditiveTunable ? pR1_tune : null, b);
		if (c.apn.xCorr()) {
			drawShifter(g, "Shifter 2", rShift2, pR2_in, pR2_out, isAdditiveTunable ? pR2_tune : null, b);
		}
		drawSplitter(g, "", rSplit1, b);
		if (c.apn.xCorr())
			drawSplitter(g, "", rSplit2, b);
		// Disposing releases the Graphics2D. The returned image is then assigned to image by the
		// timer tick.
		g.dispose();
		return img;
	}

	/**
	 * Draws the additive measurement connections onto the 20G silicone
	 * schematic (front and back panel).
	 */
	private BufferedImage processAdditive_20GSilicone(BufferedImage original) {
		// Draws the same chain as processAdditive_20G on the two-panel picture. Here all boxes sit
		// at 45% of the height, and the shifter outputs go to a low or a high reference marker
		// chosen by frequency.
		Config c = ConfigManager.getConfig();
		int imageWidth = original.getWidth();
		int imageHeight = original.getHeight();
		int[] dim = getImagePaintDimensions(imageWidth * 1.0 / imageHeight);
		int w = dim[0], h = dim[1], b = dim[2];

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, h, null);
		// Rotating the font by -90 degrees makes the FRONT and BACK captions read bottom to top
		// along the left margin. Their size is 5 b points, for example 20 for b=4.
		AffineTransform affineTransform = new AffineTransform();
		affineTransform.rotate(Math.toRadians(-90), 0, 0);
		g.setFont(g.getFont().deriveFont(affineTransform).deriveFont(5f * b).deriveFont(Font.BOLD));
		g.setColor(Color.BLACK);
		g.drawString("FRONT", (int) (0.03 * w), (int) (0.248 * h));
		g.drawString("BACK", (int) (0.03 * w), (int) (0.865 * h));

		// Draw markings
		Point pM_ref1Hig = new Point((int) (0.478 * w), (int) (0.216 * h));// ref
																			// 1
																			// RF
		Point pM_ref1Low = new Point((int) (0.478 * w), (int) (0.269 * h));// ref
																			// 1
																			// RF
		Point pM_ref2Hig = new Point((int) (0.597 * w), (int) (0.216 * h));// ref
																			// 2
																			// RF
		Point pM_ref2Low = new Point((int) (0.597 * w), (int) (0.269 * h));// ref
																			// 2
																			// RF
		Point pM_tune1 = new Point((int) (0.478 * w), (int) (0.148 * h));// tune
																			// 1
		Point pM_tune2 = new Point((int) (0.597 * w), (int) (0.148 * h));// tune
																			// 2
		Point pM_RF = new Point((int) (0.714 * w), (int) (0.243 * h));// RF

		// With w=1000 and h=1000, the oscillator box starts at (800, 450) and is 170 x 110. The
		// shifter and DUT boxes share its top edge, so the DUT input can reuse rOsc.y.
		Rectangle rOsc = new Rectangle((int) (0.8 * w), (int) (0.45 * h), (int) (0.17 * w), (int) (0.11 * h));// oscillator
		Point pOsc_RF = new Point((int) (rOsc.x + 0.25 * rOsc.width), rOsc.y);// oscillator
																				// output
		Rectangle rShift1 = new Rectangle((int) (0.3 * w), (int) (0.45 * h), (int) (0.1 * w), (int) (0.11 * h));// shifter
																												// 1
		Point pS1_out = new Point((int) (rShift1.x + 0.75 * rShift1.width), rShift1.y);// shifter
																						// 1
																						// output
		Point pS1_in = new Point((int) (rShift1.x + 0.75 * rShift1.width), rShift1.y + rShift1.height);// shifter
																										// 1
																										// input
		Point pS1_tune = new Point((int) (rShift1.x + 0.25 * rShift1.width), rShift1.y);// shifter
																						// 1
																						// tune
																						// input
		Rectangle rShift2 = new Rectangle((int) (0.5 * w), (int) (0.45 * h), (int) (0.1 * w), (int) (0.11 * h));// shifter
																												// 2
		Point pS2_out = new Point((int) (rShift2.x + 0.75 * rShift2.width), rShift2.y);// shifter
																						// 2
																						// output
		Point pS2_in = new Point((int) (rShift2.x + 0.75 * rShift2.width), rShift2.y + rShift2.height);// shifter
																										// 2
																										// input
		Point pS2_tune = new Point((int) (rShift2.x + 0.25 * rShift2.width), rShift2.y);// shifter
																						// 2
																						// tune
																						// input
		int wSplit = (int) (0.04 * w);
		// The first splitter is centred at (0.79 w, 0.42 h), just above the box row. The second is
		// centred at (0.64 w, 0.6 h), below the boxes and between the DUT output and the shifter
		// inputs.
		Rectangle rSplit1 = new Rectangle((int) (0.79 * w - wSplit / 2), (int) (0.42 * h - wSplit / 2), wSplit, wSplit);// splitter
																														// 1
		Point pSplit1_in = new Point(rSplit1.x + rSplit1.width, rSplit1.y + rSplit1.height / 2);// splitter
																								// 1
																								// input
		Point pSplit1_out1 = new Point(rSplit1.x, rSplit1.y + rSplit1.height / 4);// splitter
																					// 1
																					// output
																					// 1
		Point pSplit1_out2 = new Point(rSplit1.x, rSplit1.y + rSplit1.height * 3 / 4);// splitter
																						// 1
																						// output
																						// 2
		Rectangle rSplit2 = new Rectangle((int) (0.64 * w - wSplit / 2), (int) (0.6 * h - wSplit / 2), wSplit, wSplit);// splitter
																														// 2
		Point pSplit2_in = new Point(rSplit2.x + rSplit2.width, rSplit2.y + rSplit2.height / 2);// splitter
																								// 2
																								// input
		Point pSplit2_out1 = new Point(rSplit2.x, rSplit2.y + rSplit2.height / 4);// splitter
																					// 2
																					// output
																					// 1
		Point pSplit2_out2 = new Point(rSplit2.x, rSplit2.y + rSplit2.height * 3 / 4);// splitter
																						// 2
																						// output
																						// 2
		Rectangle rDut = new Rectangle((int) (0.68 * w), (int) (0.45 * h), (int) (0.09 * w), (int) (0.11 * h));// device
																												// under
																												// test
		Point pDut_in = new Point((int) (rDut.x + 0.5 * rDut.width), rOsc.y);// device
																				// under
																				// test
																				// input
		Point pDut_out = new Point((int) (rDut.x + 0.5 * rDut.width), rDut.y + rDut.height);// device
																							// under
																							// test
																							// output

		Point pM_R1 = c.frequency < 2e9 ? pM_ref1Low : pM_ref1Hig;
		// Frequencies below 2e9 use the lower reference markers at 0.269 h, and all others use the
		// upper ones at 0.216 h. For example, c.frequency = 1e9 with h=1000 sends shifter 1's
		// cable to y=269.
		Point pM_R2 = c.frequency < 2e9 ? pM_ref2Low : pM_ref2Hig;

		drawVL(g, red, pOsc_RF, pSplit1_in, b);
		drawHL(g, red, pSplit1_in, pOsc_RF, b);
		// Unlike the front-panel version, splitter output 1 reaches the RF marker with a single
		// bend at (pM_RF.x, pSplit1_out1.y).
		drawHL(g, red, pSplit1_out1, pM_RF, b);
		drawVL(g, red, pM_RF, pSplit1_out1, b);
		drawHL(g, red, pSplit1_out2, pDut_in, b);
		drawVL(g, red, pDut_in, pSplit1_out2, b);
		drawVL(g, red, pDut_out, pSplit2_in, b);
		drawHL(g, red, pSplit2_in, pDut_out, b);
		drawVL(g, red, pS1_out, pM_R1, b);
		drawHL(g, red, pM_R1, pS1_out, b);
		if (isAdditiveTunable) {
			drawVL(g, green, pS1_tune, pM_tune1, b);
			drawHL(g, green, pM_tune1, pS1_tune, b);
		}
		// Cross-correlation chooses between two shifters fed by splitter 2 and a single shifter
		// fed from the DUT output, as in processAdditive_20G.
		if (c.apn.xCorr()) {
			drawHL(g, red, pSplit2_out2, pS1_in, b);
			drawVL(g, red, pS1_in, pSplit2_out2, b);
			drawHL(g, red, pSplit2_out1, pS2_in, b);
			drawVL(g, red, pS2_in, pSplit2_out1, b);
			drawVL(g, red, pS2_out, pM_R2, b);
			drawHL(g, red, pM_R2, pS2_out, b);
			if (isAdditiveTunable) {
				drawVL(g, green, pS2_tune, pM_tune2, b);
				drawHL(g, green, pM_tune2, pS2_tune, b);
			}
		} else {
			drawHL(g, red, pSplit2_in, pS1_in, b);
			drawVL(g, red, pS1_in, pSplit2_in, b);
		}

		drawRef(g, "Oscillator", rOsc, pOsc_RF, null, b);
		drawRef(g, "DUT", rDut, null, null, b);
		drawShifter(g, "Shifter 1", rShift1, pS1_in, pS1_out, isAdditiveTunable ? pS1_tune : null, b);
		if (c.apn.xCorr()) {
			drawShifter(g, "Shifter 2", rShift2, pS2_in, pS2_out, isAdditiveTunable ? pS2_tune : null, b);
		}
		drawSplitter(g, "", rSplit1, b);
		if (c.apn.xCorr())
			drawSplitter(g, "", rSplit2, b);
		g.dispose();
		return img;
	}

	/**
	 * adapts schematic dimensions to the schematic label environment
	 * 
	 * @param whRatio
	 *            width to height ratio of the image
	 * 
	 * @return {w,h,b} w is the image width h is the image height b is the
	 *         width for drawing lines. Paint area is maximized within the label
	 */
	private int[] getImagePaintDimensions(double whRatio) {
		int dX = schematicLabel.getWidth();
		int dY = schematicLabel.getHeight();
		int w, h;
		if ((whRatio * dY > dX)) {
			w = dX;
			h = (int) (w / whRatio);
		} else {
			h = dY;
			w = (int) (h * whRatio);
		}
		int b = (int) Math.max(0.007 * h, 0.006 * w);
		return new int[] { w, h, b };
	}

	private BufferedImage processPhaseNoise_20G(BufferedImage original) {
		// Builds the phase-noise overlay on the 20G front panel. The DUT RF output always runs to
		// the panel RF input. With an external reference on board A, REF 1 is added with RF and
		// tune cables, and REF 2 as well when the reference measurement is XCORR.
		Config c = ConfigManager.getConfig();
		int imageWidth = original.getWidth();
		int imageHeight = original.getHeight();
		int[] dim = getImagePaintDimensions(imageWidth * 1.0 / imageHeight);
		int w = dim[0], h = dim[1], b = dim[2];

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, h, null);

		// Draw markings
		Point pM_ref1 = new Point((int) (0.475 * w), (int) (0.445 * h));// ref
																		// 1
																		// RF
		Point pM_ref2 = new Point((int) (0.584 * w), (int) (0.445 * h));// ref
																		// 2
																		// RF
		Point pM_tune1 = new Point((int) (0.475 * w), (int) (0.242 * h));// tune
																			// 1
		Point pM_tune2 = new Point((int) (0.584 * w), (int) (0.242 * h));// tune
																			// 2
		Point pM_RF = new Point((int) (0.69 * w), (int) (0.445 * h));// RF

		// Three equal boxes sit on one row at 75% of the height: REF 1 at 10%, REF 2 at 40% and
		// the DUT at 70% of the width, each 20% wide. On the reference boxes, RF is at three
		// quarters of the width and Tune at one quarter.
		Rectangle rDut = new Rectangle((int) (0.7 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Rectangle rRef1 = new Rectangle((int) (0.1 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Rectangle rRef2 = new Rectangle((int) (0.4 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Point pDUT_RF = new Point((int) (rDut.x + 0.25 * rDut.width), rDut.y);// DUT
																				// RF
		Point pR1_RF = new Point((int) (rRef1.x + 0.75 * rRef1.width), rRef1.y);// ref
																				// 1
																				// RF
		Point pR1_tune = new Point((int) (rRef1.x + 0.25 * rRef1.width), rRef1.y);// ref
																					// 1
																					// tune
		Point pR2_RF = new Point((int) (rRef2.x + 0.75 * rRef2.width), rRef2.y);// ref
																				// 2
																				// RF
		Point pR2_tune = new Point((int) (rRef2.x + 0.25 * rRef2.width), rRef2.y);// ref
																					// 2
																					// tune

		boolean validDevice = ConnectionManager.getCurrentDevice().isValid();
		// The validity check comes first in each condition below, so getReferenceMode is queried
		// only on a valid device. The DUT cable and box are drawn in every case.
		drawVL(g, red, pDUT_RF, pM_RF, b);
		drawHL(g, red, pM_RF, pDUT_RF, b);

		if (validDevice && ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			drawVL(g, red, pR1_RF, pM_ref1, b);
			drawHL(g, red, pM_ref1, pR1_RF, b);
			// vertical connections to minimize the occurrence of 45° line
			// drawings
			Point p1 = mixB(pR1_tune, pM_tune1, 0.81, 0.8);
			drawVL(g, green, pR1_tune, p1, b);
			drawHL(g, green, p1, pR1_tune, b);
			drawVL(g, green, p1, pM_tune1, b);
			drawHL(g, green, pM_tune1, p1, b);
			// REF 2 is drawn only when the reference measurement is XCORR. Its tune cable uses its
			// own bend fractions, 0.55 and 0.3.
			if (c.pn.adv.refMeas == RefMeas.XCORR) {
				drawVL(g, red, pR2_RF, pM_ref2, b);
				drawHL(g, red, pM_ref2, pR2_RF, b);
				p1 = mixB(pR2_tune, pM_tune2, 0.55, 0.3);
				drawVL(g, green, pR2_tune, p1, b);
				drawHL(g, green, p1, pR2_tune, b);
				drawVL(g, green, p1, pM_tune2, b);
				drawHL(g, green, pM_tune2, p1, b);
			}
		}
		// Boxes come after the cables so they overlap the cable ends. The same device and XCORR
		// conditions decide which reference boxes appear.
		drawRef(g, "DUT", rDut, pDUT_RF, null, b);
		if (validDevice && ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			drawRef(g, "REF 1", rRef1, pR1_RF, pR1_tune, b);
			if (c.pn.adv.refMeas == RefMeas.XCORR)
				drawRef(g, "REF 2", rRef2, pR2_RF, pR2_tune, b);
		}

		g.dispose();
		return img;
	}

	private BufferedImage processPhaseNoise_20GSilicone(BufferedImage original) {
		// Makes the same decisions as processPhaseNoise_20G on the two-panel picture. Here the
		// boxes sit at 42% of the height, and the REF cables go to a low or high reference marker
		// chosen by frequency.
		Config c = ConfigManager.getConfig();
		int imageWidth = original.getWidth();
		int imageHeight = original.getHeight();
		int[] dim = getImagePaintDimensions(imageWidth * 1.0 / imageHeight);
		int w = dim[0], h = dim[1], b = dim[2];

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, h, null);
		AffineTransform affineTransform = new AffineTransform();
		affineTransform.rotate(Math.toRadians(-90), 0, 0);
		g.setFont(g.getFont().deriveFont(affineTransform).deriveFont(5f * b).deriveFont(Font.BOLD));
		g.setColor(Color.BLACK);
		g.drawString("FRONT", (int) (0.03 * w), (int) (0.248 * h));
		g.drawString("BACK", (int) (0.03 * w), (int) (0.865 * h));

		// Draw markings
		Point pM_ref1Hig = new Point((int) (0.478 * w), (int) (0.216 * h));// ref
																			// 1
																			// RF
		Point pM_ref1Low = new Point((int) (0.478 * w), (int) (0.269 * h));// ref
																			// 1
																			// RF
		Point pM_ref2Hig = new Point((int) (0.597 * w), (int) (0.216 * h));// ref
																			// 2
																			// RF
		Point pM_ref2Low = new Point((int) (0.597 * w), (int) (0.269 * h));// ref
																			// 2
																			// RF
		Point pM_tune1 = new Point((int) (0.478 * w), (int) (0.148 * h));// tune
																			// 1
		Point pM_tune2 = new Point((int) (0.597 * w), (int) (0.148 * h));// tune
																			// 2
		Point pM_RF = new Point((int) (0.714 * w), (int) (0.243 * h));// RF

		Rectangle rDut = new Rectangle((int) (0.7 * w), (int) (0.42 * h), (int) (0.2 * w), (int) (0.15 * h));// device
																												// under
																												// test
		Point pDUT_RF = new Point((int) (rDut.x + 0.25 * rDut.width), rDut.y);// DUT
																				// RF
		Rectangle rRef1 = new Rectangle((int) (0.1 * w), (int) (0.42 * h), (int) (0.2 * w), (int) (0.15 * h));
		Point pR1_RF = new Point((int) (rRef1.x + 0.75 * rRef1.width), rRef1.y);// ref
																				// 1
																				// RF
		Point pR1_tune = new Point((int) (rRef1.x + 0.25 * rRef1.width), rRef1.y);// ref
																					// 1
																					// tune
		Rectangle rRef2 = new Rectangle((int) (0.4 * w), (int) (0.42 * h), (int) (0.2 * w), (int) (0.15 * h));
		Point pR2_RF = new Point((int) (rRef2.x + 0.75 * rRef2.width), rRef2.y);// ref
																				// 2
																				// RF
		Point pR2_tune = new Point((int) (rRef2.x + 0.25 * rRef2.width), rRef2.y);// ref
																					// 2
																					// tune

		boolean validDevice = ConnectionManager.getCurrentDevice().isValid();
		drawVL(g, red, pDUT_RF, pM_RF, b);
		drawHL(g, red, pM_RF, pDUT_RF, b);

		if (validDevice && ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			// Below 2e9 the lower reference markers are used, as in processAdditive_20GSilicone.
			Point pM_R1 = c.frequency < 2e9 ? pM_ref1Low : pM_ref1Hig;
			Point pM_R2 = c.frequency < 2e9 ? pM_ref2Low : pM_ref2Hig;
			// vertical connections to minimize the occurrence of 45° line
			// drawings
			// pInter is an intermediate point to create 90° line connections
			Point pInter = mixB(pR1_RF, pM_R1, 0.87, 0.5);
			drawVL(g, red, pR1_RF, pInter, b);
			drawHL(g, red, pInter, pR1_RF, b);
			drawVL(g, red, pInter, pM_R1, b);
			drawHL(g, red, pM_R1, pInter, b);
			pInter = mixB(pR1_tune, pM_tune1, 0.87, 0.43);
			drawVL(g, green, pR1_tune, pInter, b);
			drawHL(g, green, pInter, pR1_tune, b);
			drawVL(g, green, pInter, pM_tune1, b);
			drawHL(g, green, pM_tune1, pInter, b);

			if (c.pn.adv.refMeas == RefMeas.XCORR) {
				// REF 2's RF cable has a single bend at (pR2_RF.x, pM_R2.y). Only its tune cable
				// passes through an intermediate point.
				drawVL(g, red, pR2_RF, pM_R2, b);
				drawHL(g, red, pM_R2, pR2_RF, b);
				pInter = mixB(pR2_tune, pM_tune2, 0.5, 0.15);
				drawVL(g, green, pR2_tune, pInter, b);
				drawHL(g, green, pInter, pR2_tune, b);
				drawVL(g, green, pInter, pM_tune2, b);
				drawHL(g, green, pM_tune2, pInter, b);
			}
		}
		drawRef(g, "DUT", rDut, pDUT_RF, null, b);
		if (validDevice && ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			drawRef(g, "REF 1", rRef1, pR1_RF, pR1_tune, b);
			if (c.pn.adv.refMeas == RefMeas.XCORR)
				drawRef(g, "REF 2", rRef2, pR2_RF, pR2_tune, b);
		}
		g.dispose();
		return img;
	}

	private BufferedImage process_20G(BufferedImage original) {
		// Picks the 20G front-panel processor by measurement type: additive when isAdditive is
		// set, phase noise otherwise.
		if (isAdditive)
			return processAdditive_20G(original);
		return processPhaseNoise_20G(original);
	}

	private BufferedImage process_20GSilicone(BufferedImage original) {
		// Makes the same choice for the two-panel silicone picture.
		if (isAdditive)
			return processAdditive_20GSilicone(original);
		return processPhaseNoise_20GSilicone(original);
	}

	/**
	 * Interpolates between two points, separately for x (factor a) and y
	 * (factor b).
	 */
	private Point mixB(Point p1, Point p2, double a, double b) {
		// a and b are fractions of the way from p1 to p2, where 0 gives p1 and 1 gives p2, and the
		// int cast truncates toward zero. For example, p1=(0,100), p2=(200,0), a=0.5 and b=0.25
		// give (100, 75).
		return new Point((int) ((1 - a) * p1.x + a * p2.x), (int) ((1 - b) * p1.y + b * p2.y));
	}

	private BufferedImage process_6000(BufferedImage original) {
		// Picks the 6000 processor by measurement type. The additive branch shows only a
		// placeholder caption.
		if (isAdditive)
			return processAdditive_6000(original);
		return processPhaseNoise_6000(original);
	}

	private BufferedImage processAdditive_6000(BufferedImage original) {
		// Unlike the 20G processors, this stretches the picture to the full label size without
		// keeping its aspect ratio.
		int w = schematicLabel.getWidth();
		int h = schematicLabel.getHeight();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// The background is blurred, brightened and turned gray before scaling, so the caption
		// drawn over it stands out.
		g.drawImage(blurImage(original), 0, 0, w, h, null);

		g.setColor(OEMManager.getCompanyColor());
		g.setFont(g.getFont().deriveFont(40f).deriveFont(Font.BOLD));
		String s = "coming soon";
		// The caption is centred horizontally using the string width in the 40 pt font, with its
		// baseline at three quarters of the height.
		g.drawString(s, w / 2 - g.getFontMetrics().stringWidth(s) / 2, h * 3 / 4);
		g.dispose();
		return img;
	}

	private BufferedImage blurImage(BufferedImage original) {
		// The 5 x 5 kernel has 25 equal weights of 0.04 that sum to 1, so each pixel becomes the
		// mean of its neighbourhood and overall brightness is kept. ConvolveOp's default edge
		// handling zero-fills the outer two rows and columns.
		float c = 0.04f;
		Kernel kernel = new Kernel(5, 5, new float[] { c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c, c,
				c, c });
		BufferedImageOp opBlur = new ConvolveOp(kernel);
		BufferedImageOp opBW = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
		// RescaleOp multiplies each colour sample by 1.2 and adds 15, clamped to the sample range,
		// so 100 becomes 135.
		BufferedImageOp opBright = new RescaleOp(1.2f, 15f, null);
		// Only the blur gets a new destination image. Brightening and gray conversion then run in
		// place on that copy, so original is not written to.
		BufferedImage blurred = opBlur.filter(original, null);
		opBright.filter(blurred, blurred);
		opBW.filter(blurred, blurred);
		return blurred;
	}

	private BufferedImage processPhaseNoise_6000(BufferedImage original) {
		// Builds the phase-noise overlay on the 6000 panel using length-based drawHLine and
		// drawVLine, stretched to the full label. An internal reference on board A shows blue
		// jumpers between each reference output and input. An external one shows REF boxes with RF
		// and tune cables.
		Config c = ConfigManager.getConfig();
		int w = schematicLabel.getWidth();
		int h = schematicLabel.getHeight();
		// Lines here are about twice as thick as in the 20G drawings. With an 800 x 600 label, b =
		// max(9, 9.6), truncated to 9.
		int b = (int) Math.max(0.015 * h, 0.012 * w);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(original, 0, 0, w, h, null);

		Point pRefOut1 = new Point((int) (0.378 * w), (int) (0.34 * h));// ref
																		// 1
																		// out
		Point pRefIn1 = new Point((int) (0.5 * w), (int) (0.34 * h));// ref 1 in
		Point pRefOut2 = new Point((int) (0.378 * w), (int) (0.53 * h));// ref
																		// 2
																		// out
		Point pRefIn2 = new Point((int) (0.5 * w), (int) (0.53 * h));// ref 2 in
		Point pTune1 = new Point((int) (0.622 * w), (int) (0.34 * h));// tune 1
		Point pTune2 = new Point((int) (0.622 * w), (int) (0.53 * h));// tune 2
		Point pRF = new Point((int) (0.744 * w), (int) (0.434 * h));// RF

		// Unlike in the 20G drawings, RF is at one quarter and Tune at three quarters of each
		// reference box's width.
		Rectangle rDut = new Rectangle((int) (0.7 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Rectangle rRef1 = new Rectangle((int) (0.1 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Rectangle rRef2 = new Rectangle((int) (0.4 * w), (int) (0.75 * h), (int) (0.2 * w), (int) (0.2 * h));
		Point pDUTRF = new Point((int) (rDut.x + 0.25 * rDut.width), rDut.y);// DUT
																				// RF
		Point pRef1RF = new Point((int) (rRef1.x + 0.25 * rRef1.width), rRef1.y);// ref
																					// 1
																					// RF
		Point pRef1Tune = new Point((int) (rRef1.x + 0.75 * rRef1.width), rRef1.y);// ref
																					// 1
																					// tune
		Point pRef2RF = new Point((int) (rRef2.x + 0.25 * rRef2.width), rRef2.y);// ref
																					// 2
																					// RF
		Point pRef2Tune = new Point((int) (rRef2.x + 0.75 * rRef2.width), rRef2.y);// ref
																					// 2
																					// tune
		Color green = new Color(0f, 0.5f, 0f);
		// With an internal reference, each reference output is jumpered straight across to its
		// input at the same height, 12.2% of the width to the right.
		if (!ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			drawHLine(g, Color.blue, pRefOut1, pRefIn1.x - pRefOut1.x, b);
			drawHLine(g, Color.blue, pRefOut2, pRefIn2.x - pRefOut2.x, b);
		}
		// The DUT box is drawn before its RF cable here, so the red line runs from the panel RF
		// input down onto the box's top edge and over it.
		drawRef(g, "DUT", rDut, pDUTRF, null, b);
		drawVLine(g, Color.red, pRF, pDUTRF.y - pRF.y, b);

		if (ConnectionManager.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			drawRef(g, "REF 1", rRef1, pRef1RF, pRef1Tune, b);
			// vertical connections to minimize the occurrence of 45° line
			// drawings
			// p1,p2 are intermediate points to create 90° line connections
			Point p1 = new Point(pRef1RF.x, (int) (pRefIn1.y - 0.04 * h));
			Point p2 = new Point(pRefIn1.x, (int) (pRefIn1.y - 0.04 * h));
			drawVLine(g, Color.red, pRef1RF, p1.y - pRef1RF.y, b);
			drawHLine(g, Color.red, p1, p2.x - p1.x, b);
			drawVLine(g, Color.red, pRefIn1, p2.y - pRefIn1.y, b);
			// The tune cable instead turns 4% of the height below the tune connector, so its
			// horizontal run lies at a different height from the RF run.
			p1 = new Point(pRef1Tune.x, (int) (pTune1.y + 0.04 * h));
			p2 = new Point(pTune1.x, (int) (pTune1.y + 0.04 * h));
			drawVLine(g, green, pRef1Tune, p1.y - pRef1Tune.y, b);
			drawHLine(g, green, p1, p2.x - p1.x, b);
			drawVLine(g, green, pTune1, p2.y - pTune1.y, b);

			if (c.pn.adv.refMeas == RefMeas.XCORR) {
				drawRef(g, "REF 2", rRef2, pRef2RF, pRef2Tune, b);
				// REF 2's RF cable turns 4% of the height below its input rather than above it.
				p1 = new Point(pRef2RF.x, (int) (pRefIn2.y + 0.04 * h));
				p2 = new Point(pRefIn2.x, (int) (pRefIn2.y + 0.04 * h));
				drawVLine(g, Color.red, pRef2RF, p1.y - pRef2RF.y, b);
				drawHLine(g, Color.red, p1, p2.x - p1.x, b);
				drawVLine(g, Color.red, pRefIn2, p2.y - pRefIn2.y, b);
				p1 = new Point(pRef2Tune.x, (int) (pTune2.y + 0.04 * h));
				p2 = new Point(pTune2.x, (int) (pTune2.y + 0.04 * h));
				drawVLine(g, green, pRef2Tune, p1.y - pRef2Tune.y, b);
				drawHLine(g, green, p1, p2.x - p1.x, b);
				drawVLine(g, green, pTune2, p2.y - pTune2.y, b);
			}
		}
		g.dispose();
		return img;
	}

	/**
	 * Draw straight lines
	 * 
	 * @param g
	 *            - graphics context
	 * @param col
	 *            - color
	 * @param p
	 *            - start
	 * @param length
	 *            - length
	 * @param width
	 *            - line width
	 */
	public void drawHLine(Graphics2D g, Color col, Point p, int length, int width) {
		// Fills a rounded bar that extends width/2 past both ends, so bars meeting at a point
		// overlap into a solid corner. A negative length draws leftward from p. For example,
		// p=(100,50), length=-40 and width=6 fill x 57..103 and y 47..53.
		g.setColor(col);
		if (length >= 0)
			g.fill(new RoundRectangle2D.Float(p.x - width / 2, p.y - width / 2, length + width, width, width, width));
		else
			g.fill(new RoundRectangle2D.Float(p.x + length - width / 2, p.y - width / 2, -length + width, width, width, width));
	}

	/**
	 * @see #drawHLine(Graphics2D, Color, Point, int, int)
	 * @param g
	 * @param col
	 * @param p
	 * @param length
	 * @param width
	 */
	public void drawVLine(Graphics2D g, Color col, Point p, int length, int width) {
		// Vertical counterpart of drawHLine. length is added to p.y, so a negative length draws
		// upward.
		g.setColor(col);
		if (length >= 0)
			g.fill(new RoundRectangle2D.Float(p.x - width / 2, p.y - width / 2, width, length + width, width, width));
		else
			g.fill(new RoundRectangle2D.Float(p.x - width / 2, p.y + length - width / 2, width, -length + width, width, width));
	}

	/**
	 * draw thick lines
	 * 
	 * @param g
	 * @param col
	 * @param pFrom
	 * @param pTo
	 * @param width
	 */
	public void drawHL(Graphics2D g, Color col, Point pFrom, Point pTo, int width) {
		// Only the x of pTo is used, and the bar lies at pFrom.y, so aiming at a point on another
		// height still gives a horizontal bar. Like drawHLine, it extends width/2 beyond both
		// ends.
		int length = pTo.x - pFrom.x;
		g.setColor(col);
		if (length >= 0)
			g.fill(new RoundRectangle2D.Float(pFrom.x - width / 2, pFrom.y - width / 2, length + width, width, width, width));
		else
			g.fill(new RoundRectangle2D.Float(pFrom.x + length - width / 2, pFrom.y - width / 2, -length + width, width, width,
					width));
	}

	/**
	 * @see #drawHL(Graphics2D, Color, Point, Point, int)
	 * @param g
	 * @param col
	 * @param p
	 * @param pTo
	 * @param width
	 */
	public void drawVL(Graphics2D g, Color col, Point p, Point pTo, int width) {
		// Only pTo.y is used. The bar stays at p.x and runs from p.y to pTo.y, extended by width/2
		// at each end.
		int length = pTo.y - p.y;
		g.setColor(col);
		if (length >= 0)
			g.fill(new RoundRectangle2D.Float(p.x - width / 2, p.y - width / 2, width, length + width, width, width));
		else
			g.fill(new RoundRectangle2D.Float(p.x - width / 2, p.y + length - width / 2, width, -length + width, width, width));
	}

	public void drawRef(Graphics2D g, String name, Rectangle rDev, Point pRF, Point pTune, int b) {
		// The box is a black rounded rectangle with a gray one inset by 2 px on each side, which
		// leaves a 2 px outline. The name is then centred inside it in a 5 b font.
		g.setColor(Color.black);
		g.fill(new RoundRectangle2D.Float(rDev.x, rDev.y, rDev.width, rDev.height, 10f, 10f));
		g.setColor(Color.gray);
		g.fill(new RoundRectangle2D.Float(rDev.x + 2, rDev.y + 2, rDev.width - 4, rDev.height - 4, 10f, 10f));
		g.setColor(Color.black);
		g.setFont(new Font(null, Font.BOLD, b * 5));
		FontMetrics fm = g.getFontMetrics();
		// fontDelta moves the baseline down by the ascent minus half the text height, which
		// centres the text vertically on the given y. For example, ascent 20 and descent 6 give
		// -13 + 20 = 7.
		int fontDelta = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
		String s = name;
		g.drawString(s, rDev.x + rDev.width / 2 - fm.stringWidth(s) / 2, rDev.y + rDev.height / 2 + fontDelta);
		// Connector labels use a 3 b font and sit 3 fontDelta below their point, which lies on the
		// box's top edge for every caller here. A null point leaves its label out.
		g.setFont(new Font(null, Font.BOLD, b * 3));
		fm = g.getFontMetrics();
		fontDelta = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
		if (pRF != null) {
			s = "RF";
			g.setColor(Color.blue);
			g.drawString(s, pRF.x - fm.stringWidth(s) / 2, pRF.y + 3 * fontDelta);
		}
		if (pTune != null) {
			s = "Tune";
			g.setColor(Color.blue);
			g.drawString(s, pTune.x - fm.stringWidth(s) / 2, pTune.y + 3 * fontDelta);
		}
	}

	public void drawShifter(Graphics2D g, String name, Rectangle rDev, Point pRFin, Point pRFout, Point pTune, int b) {
		// Draws the same outlined box as drawRef, with a smaller 3 b name font and 2.5 b connector
		// labels. A null point leaves its label out.
		g.setColor(Color.black);
		g.fill(new RoundRectangle2D.Float(rDev.x, rDev.y, rDev.width, rDev.height, 10f, 10f));
		g.setColor(Color.gray);
		g.fill(new RoundRectangle2D.Float(rDev.x + 2, rDev.y + 2, rDev.width - 4, rDev.height - 4, 10f, 10f));
		g.setColor(Color.black);
		g.setFont(new Font(null, Font.BOLD, b * 3));
		FontMetrics fm = g.getFontMetrics();
		int fontDelta = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
		String s = name;
		g.drawString(s, rDev.x + rDev.width / 2 - fm.stringWidth(s) / 2, rDev.y + rDev.height / 2 + fontDelta);
		g.setFont(new Font(null, Font.BOLD, (int) (b * 2.5)));
		fm = g.getFontMetrics();
		fontDelta = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
		if (pRFin != null) {
			s = "In";
			g.setColor(Color.blue);
			// The In connector is on the bottom edge, so its baseline is raised by fontDelta to
			// sit just inside the box. Out and Tune, on the top edge, are pushed 3 fontDelta down.
			g.drawString(s, pRFin.x - fm.stringWidth(s) / 2, pRFin.y - 1 * fontDelta);
		}
		if (pRFout != null) {
			s = "Out";
			g.setColor(Color.blue);
			g.drawString(s, pRFout.x - fm.stringWidth(s) / 2, pRFout.y + 3 * fontDelta);
		}
		if (pTune != null) {
			s = "Tune";
			g.setColor(Color.blue);
			g.drawString(s, pTune.x - fm.stringWidth(s) / 2, pTune.y + 3 * fontDelta);
		}
	}

	public void drawSplitter(Graphics2D g, String name, Rectangle rS, int b) {
		// Draws a square with a 2 px outline, a splitter symbol and a fixed Power Splitter caption
		// above it.
		int border = 2, bI = 3;
		g.setColor(Color.black);
		g.fillRect(rS.x, rS.y, rS.width, rS.height);
		g.setColor(Color.gray);
		g.fillRect(rS.x + 2, rS.y + 2, rS.width - 4, rS.height - 4);
		g.setColor(Color.black);
		// The symbol is built around the centre pS: a stem from the right inner edge to pS.x+oX,
		// two diagonals fanning out to plus and minus oY, and two stubs to the left inner edge.
		// These line up with the splitter input and its quarter-height outputs. With a width of 40
		// this gives r=18, oX=6 and oY=10.
		int r = rS.width / 2 - 2, oX = rS.width / 6, oY = rS.height / 4;
		Point pS = new Point(rS.x + rS.width / 2, rS.y + rS.height / 2);
		// The 3 px round stroke stays set on g after this call. The fills and strings drawn
		// afterwards do not use the stroke.
		g.setStroke(new BasicStroke(bI, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(pS.x + oX, pS.y, pS.x + r, pS.y);
		g.drawLine(pS.x + oX, pS.y, pS.x - oX, pS.y - oY);
		g.drawLine(pS.x + oX, pS.y, pS.x - oX, pS.y + oY);
		g.drawLine(pS.x - r, pS.y - oY, pS.x - oX, pS.y - oY);
		g.drawLine(pS.x - r, pS.y + oY, pS.x - oX, pS.y + oY);
		g.setFont(new Font(null, Font.BOLD, (int) (b * 1.5)));
		FontMetrics fm = g.getFontMetrics();
		int fontDelta = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
		String s = "Power Splitter";
		// The caption is centred above the square, with its baseline fontDelta/2 above the top
		// edge.
		g.drawString(s, rS.x + rS.width / 2 - fm.stringWidth(s) / 2, rS.y - fontDelta / 2);
	}

	/**
	 * Marks each point with a 4 px dot centred on it, in whatever colour g currently has.
	 */
	public void drawPoints(Graphics2D g, Point... points) {
		for (Point p : points)
			g.fillOval(p.x - 2, p.y - 2, 4, 4);
	}
}
