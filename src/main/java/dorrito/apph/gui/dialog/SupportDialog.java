/*
 * Builds a modal support dialog for the connected device, listing its product name, serial number,
 * firmware version and GUI version beside a QR code. The constructor puts those four values into
 * one support-form address, encodes that address as a QR image in a PNG under the application data
 * folder, and then reads the file back to show it. The button opens the same address in the system
 * browser through openWebpage. The constructor also calls setVisible(true), so it returns only
 * after the dialog has been closed.
 */
package dorrito.apph.gui.dialog;

import static dorrito.apph.version.APVersionControl.version;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SupportDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final static Color COLOR_TEXT = new Color(.2f, .2f, .2f);
	
	/**
	 * Set once in the constructor and read later by the button's listener, so the QR code and the
	 * button always carry the same address.
	 */
	private final String url;
	
	public SupportDialog(JFrame owner)
	{
		super(owner, Lang.get(Str.DIALOG_SUPPORT_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		APDevice device = ConnectionManager.get().getDevice();
		this.setLayout(new MigLayout("insets 10", "", ""));

		String strProduct = device.getFullName();
		String strSerial = device.getSerial();
		String strFirmware = device.getFirmwareVersion();
		String strGUI = version;
		
		// The device values go into the query string unchanged, in the order product, serial,
		// firmware, GUI, and the fragment points at the form section of the page.
		this.url = "https://www.examplecorp.example/support/?product-name=" + strProduct 
				+ "&serial-number=" + strSerial
				+ "&firmware=" + strFirmware
				+ "&gui=" + strGUI
				+ "#support-form";
		
		int width = 300;
		int height = 300;

		Map encodeMap = new HashMap();
		encodeMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		
		// The same file name is used each time the dialog opens, inside a temp subfolder of the
		// application data folder.
		final String qrCodePath = OEMManager.getApplicationDataFolder() + File.separator + "temp" + File.separator + "supportQR.png";
		
		// This must run before getImageLabel reads the file below. Failures are only logged, so
		// the dialog is still built even when no image was written.
		generateQRCode(url, qrCodePath, "UTF-8", encodeMap, width, height);
		
		final File qrCode = new File(qrCodePath);
		
		JComponent label;
		float tFontSize = 13f;
		int infolabelLength = 150;
		int infoTextLength = 180;

		
		label = getTextLabel("Product Name", tFontSize);
		// A trailing "!" fixes the MigLayout width, giving a 150 px label column and a 180 px
		// value column in every info row.
		this.add(label, String.format("w %d!", infolabelLength));
		label = getTextLabel(strProduct, tFontSize);
		this.add(label, String.format("w %d!", infoTextLength));
		final JComponent qrCodeLabel = getImageLabel(qrCode.getAbsolutePath(), 300, 300);
		// The QR code takes the third column and spans six rows, so the four info rows, the hint
		// text and the button all stay to its left; wrap ends the first row.
		this.add(qrCodeLabel, "spany 6, wrap");
		
		label = getTextLabel("Serial Number", tFontSize);
		this.add(label, String.format("w %d!", infolabelLength));
		label = getTextLabel(strSerial, tFontSize);
		// A wrap is needed here because the spanning QR code already fills the third cell of this
		// row.
		this.add(label, String.format("w %d!, wrap", infoTextLength));
		
		label = getTextLabel("Firmware Version", tFontSize);
		this.add(label, String.format("w %d!", infolabelLength));
		label = getTextLabel(strFirmware, tFontSize);
		this.add(label, String.format("w %d!, wrap", infoTextLength));

		label = getTextLabel("GUI Version", tFontSize);
		this.add(label, String.format("w %d!", infolabelLength));
		label = getTextLabel(strGUI, tFontSize);
		this.add(label, String.format("w %d!, wrap", infoTextLength));

		String text = "<html>To open the support form on the ExampleCorp Website with prefilled values, click the button or scan the QR code.</html>";
		label = getTextLabel(text, 16f);
		// spanx 2 keeps the hint inside the two info columns so it doesn't run under the QR code.
		this.add(label, "gaptop 10, spanx 2, wrap");
		
		final JButton openUrlButton = getOpenButton();
		this.add(openUrlButton, "growx, center, spanx 2, wrap");
		
		// A fixed size is used instead of pack: 10 px insets around the 150 + 180 + 300 px columns
		// plus gaps.
		this.setSize(670, 355);
		this.setResizable(false);
		this.setLocationRelativeTo(owner);
		// The dialog is modal, so this call blocks until it is closed.
		this.setVisible(true);
	}
	
	private JButton getOpenButton()
	{
		JButton button = new GradientButton(Lang.get(Str.DIALOG_SUPPORT_BUTTON));
		button.setFocusPainted(false);
		// Min, preferred and max sizes are all pinned to 200x30.
		setAllSizes(button, new Dimension(200, 30));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The click hands the stored address to openWebpage as a URI.
				if(url != null)
					openWebpage(URI.create(url));
			}
		});
		return button;
	}
	
	private JLabel getTextLabel(String text, float fontSize)
	{
		JLabel label = new JLabel(text);
		// The existing font is kept and only set to plain style at the requested size.
		label.setFont(label.getFont().deriveFont(Font.PLAIN, fontSize));
		label.setForeground(COLOR_TEXT);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		return label;
	}
	
	/**
	 * Loads the image straight from the file path and scales it with SCALE_SMOOTH; the QR code is
	 * written at 300x300 and shown at 300x300, so the size stays the same.
	 */
	private JLabel getImageLabel(String pathToImage, int width, int height)
	{
		final ImageIcon icon = new ImageIcon(pathToImage);
		final Image imgScaled = icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
		final ImageIcon iconScaled = new ImageIcon(imgScaled);
		JLabel label = new JLabel(iconScaled);
		return label;
	}
	
	/**
	 * When all three sizes are equal, a layout that honours them can neither stretch nor shrink
	 * the component.
	 */
	private void setAllSizes(JComponent c, Dimension dim)
	{
		c.setMinimumSize(dim);
		c.setPreferredSize(dim);
		c.setMaximumSize(dim);
	}
	
	/**
	 * Encodes Contents into a width x height QR matrix and writes it to Path. The image format
	 * comes from the text after the last dot, so "supportQR.png" gives "png". Each checked
	 * exception is logged through Log.e and not rethrown, so the caller never learns whether the
	 * write worked.
	 */
	private void generateQRCode(String Contents, String Path, String charSet, Map encodeMap, int width, int height)
	{
		try{
			MatrixToImageWriter.writeToPath(
					new MultiFormatWriter().encode(
							new String(Contents.getBytes(charSet)),
							BarcodeFormat.QR_CODE,
							width,
							height), 
					Path.substring(Path.lastIndexOf(".") + 1), new File(Path).toPath());
		}catch(UnsupportedEncodingException e)
		{
			Log.e(e.getStackTrace());
		}
		catch(WriterException e)
		{
			Log.e(e.getStackTrace());
		}
		catch(IOException e)
		{
			Log.e(e.getStackTrace());
		}
		
	}
	
	/**
	 * Returns true only when the platform supports the BROWSE action and browse did not throw. It
	 * returns false if there is no desktop support or the action is missing, and on an exception
	 * it prints the stack trace and returns false.
	 */
	private static boolean openWebpage(URI uri) {
	    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
	        try {
	            desktop.browse(uri);
	        	return true;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return false;
	}
}
