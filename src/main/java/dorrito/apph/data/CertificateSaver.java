package dorrito.apph.data;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

public class CertificateSaver {

	private static final String equipCalDue1 = "15.07.2017";
	private static final String equipCalDue2 = "01.10.2017";
	private static final String equipCalDue3 = "01.03.2017";
	private static final String equipCalDue4 = "01.01.2018";

	public static boolean createDocx(File output, APDevice dev) {

		// The progress dialog is closed in the finally block, so it goes away on both success and
		// failure.
		JDialog dialog = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Creating docx");

		try {
			/* Date Format*/
			Locale.setDefault(new Locale("en", "US"));
			// Silences log4j globally, presumably to hide docx4j output; every later log4j message
			// in the process is suppressed too.
			Logger.getRootLogger().setLevel(Level.OFF);			
			File input = new File(String.format("%s/cert.docx", FileUtils.getTempDirectoryPath()));
			
			// download the docx template
			Helper.downloadFromURL("", new URL(OEMManager.getTemplateURL() + "certificate_template.docx"), input, false, null);

			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(input);

			// Text placeholders are replaced before image placeholders; both steps catch their own
			// exceptions, so a failure in either still lets the document be saved.
			replaceTextPlaceholders(wordMLPackage, dev);
			replaceImagePlaceholders(wordMLPackage, dev);

			SaveToZipFile saver = new SaveToZipFile(wordMLPackage);
			saver.save(output);
		} catch (Exception e) {
			Log.exception(e);
			return false;
		} finally {
			dialog.setVisible(false);
			dialog.dispose();
		}

		return true;
	}

	@SuppressWarnings("rawtypes")
	private static void replaceImagePlaceholders(WordprocessingMLPackage wordMLPackage, APDevice dev) {

		try {
			
			// load the plots from the reference calibration directory
			File imgSwrFile = new File(FileManagerPrevious.getCalibrationLocation(dev, "genericCalCertificate/plot_swr.png"));
			File imgBasebandFile = new File(FileManagerPrevious.getCalibrationLocation(dev, "genericCalCertificate/plot_baseband.png"));
			File imgAbsPhNFile = new File(FileManagerPrevious.getCalibrationLocation(dev, "genericCalCertificate/plot_absolutePhasenoise.png"));
			File imgRfSensFile = new File(FileManagerPrevious.getCalibrationLocation(dev, "genericCalCertificate/plot_rfSens.png"));

			MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();

			// The width is passed as cx to createImageInline; the SWR plot gets 7000 and the other
			// plots 10000, so it is rendered narrower.
			Drawing draw1 = newImage(wordMLPackage, getBytesFromImage(imgSwrFile), "", "", 0, 1, 7000);
			Drawing draw2 = newImage(wordMLPackage, getBytesFromImage(imgBasebandFile), "", "", 0, 1, 10000);
			Drawing draw3 = newImage(wordMLPackage, getBytesFromImage(imgAbsPhNFile), "", "", 0, 1, 10000);
			Drawing draw4 = newImage(wordMLPackage, getBytesFromImage(imgRfSensFile), "", "", 0, 1, 10000);

			Document wmlDocumentEl = documentPart.getJaxbElement();
			Body body = wmlDocumentEl.getBody();

			// Each placeholder text run is swapped for its drawing during this traversal.
			new TraversalUtil(body, new CallbackImpl(draw1, draw2, draw3, draw4));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Retrieve the bytes from a file
	 * 
	 * @param imageFile image file to read; a default image is downloaded if it does not exist
	 * @return the file contents, or null if the image could not be loaded
	 */
	private static byte[] getBytesFromImage(File imageFile) {

		File file = imageFile;
		
		// A missing SWR plot gets a device-specific template, for example
		// "template_plot_swr_20G.png" on a 20G device; any other missing plot gets
		// "template_plot_missing.png".
		if (!imageFile.exists()) {

			boolean swr = imageFile.getName().startsWith("plot_swr");
			boolean is20G = ConnectionManager.getCurrentDevice().isAPPH20G();
			String fileEnd = String.format("template_plot_%s%s.png", swr ? "swr_" : "missing", !swr ? "" : is20G ? "20G" : "6040");
			String urlName = OEMManager.getTemplateURL() + fileEnd;

			if (swr) {
				Helper.showHyperlinkDialog("Error during image loading", "Image could not be found. Replacing with default SWR image.<br />",
						imageFile.getAbsolutePath(), "", imageFile);
			}
			else {
				Helper.showHyperlinkDialog("Error during image loading",
						"Image could not be found. Calibration Certificate will be generated with missing plot.<br />", file.getAbsolutePath(), "", file);
			}
			
			// specify default images
			file = new File(OEMManager.getTemporaryFolder() + "tmp.png");
			Helper.createFile(file, Helper.FileCreation.OVERWRITE, false);
			try {
				Helper.downloadFromURL("", new URL(urlName), file, false, null);
			}
			catch (MalformedURLException e1) {
				Log.exception(e1);
			}
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file);
			long length = file.length();
			// You cannot create an array using a long type.
			// It needs to be an int type.
			// Before converting to an int type, check
			// to ensure that file is not larger than Integer.MAX_VALUE.
			if (length > Integer.MAX_VALUE) {
				System.out.println("File too large!!");
			}
			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// A single read can return fewer bytes than asked, so reading continues until the
			// buffer is full or end of stream returns -1.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				System.out.println("Could not completely read file " + file.getName());
			}
			return bytes;
		} catch (Exception e) {
			Helper.showHyperlinkDialog("Error during image loading",
					"Image could not be loaded. The image or replacement image might be corrupted. Please check.<br />", file.getAbsolutePath(), "",
					file);
			// A null return reaches newImage, which then yields an empty drawing.
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * This method creates a Drawing from PNG image data.
	 * An empty Drawing is returned if the image could not be created.
	 *
	 * @param wordMLPackage
	 *            the word document
	 * @param bytes
	 *            the image data
	 * @param filenameHint
	 *            a filename hint
	 * @param altText
	 *            alternative text
	 * @param id1
	 *            unique id
	 * @param id2
	 *            unique id
	 * @param cx
	 *            image width
	 * @return the drawing
	 * @throws Exception
	 */
	private static org.docx4j.wml.Drawing newImage(WordprocessingMLPackage wordMLPackage, byte[] bytes, String filenameHint, String altText, int id1,
			int id2, int cx) throws Exception {

		Inline inline = null;
		try {

			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, bytes);

			inline = imagePart.createImageInline(filenameHint, altText, id1, id2, cx, false);

			// Now add the inline in w:p/w:r/w:drawing
		} catch (Exception e) {
		}

		ObjectFactory factory = Context.getWmlObjectFactory();
		org.docx4j.wml.Drawing drawing = factory.createDrawing();
		if (bytes != null && inline != null)
			drawing.getAnchorOrInline().add(inline);

		return drawing;
	}

	private static void replaceTextPlaceholders(WordprocessingMLPackage wordMLPackage, APDevice dev) {
		MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
		try {
			// The pattern "yyy" still parses four-digit years such as 2017, since SimpleDateFormat
			// reads the full number for a year field.
			SimpleDateFormat dmy = new SimpleDateFormat("dd.MM.yyy");
			SimpleDateFormat ymd = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat mmy = new SimpleDateFormat("MMMMM yyyy");

			Date equipCalDue1Date = dmy.parse(equipCalDue1);
			Date equipCalDue2Date = dmy.parse(equipCalDue2);
			Date equipCalDue3Date = dmy.parse(equipCalDue3);
			Date equipCalDue4Date = dmy.parse(equipCalDue4);

			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(ConfigManager.cal.getCreationDate());

			Calendar recalDate = (Calendar) date.clone();
			// The recalibration date is two years after the creation date; for example, a
			// calibration in March 2020 gives "March 2022".
			recalDate.add(Calendar.YEAR, 2);

			// check if calibration data of calibration tools is still valid
			if (equipCalDue1Date.before(date.getTime())) {
				JOptionPane.showMessageDialog(Gui.gui, "1. equipment calibration data outdated!", "outdated", JOptionPane.ERROR_MESSAGE);
			}

			if (equipCalDue2Date.before(date.getTime())) {
				JOptionPane.showMessageDialog(Gui.gui, "2. equipment calibration data outdated!", "outdated", JOptionPane.ERROR_MESSAGE);
			}

			if (equipCalDue3Date.before(date.getTime())) {
				JOptionPane.showMessageDialog(Gui.gui, "3. equipment calibration data outdated!", "outdated", JOptionPane.ERROR_MESSAGE);
			}

			if (equipCalDue4Date.before(date.getTime())) {
				JOptionPane.showMessageDialog(Gui.gui, "4. equipment calibration data outdated!", "outdated", JOptionPane.ERROR_MESSAGE);
			}

			HashMap<String, String> mappings = new HashMap<String, String>();
			mappings.put("manufacturer", dev.getCompanyLongName());
			mappings.put("model_name", dev.getHostName());
			mappings.put("options", dev.getOptionsAsString());
			mappings.put("firmware", dev.getFWVersion());
			mappings.put("serial", dev.getSerial());
			mappings.put("mac", dev.getMAC());
			mappings.put("calDate", ymd.format(date.getTime()));
			mappings.put("recalDate", mmy.format(recalDate.getTime()));
			mappings.put("equip1", ymd.format(equipCalDue1Date));
			mappings.put("equip2", ymd.format(equipCalDue2Date));
			mappings.put("equip3", ymd.format(equipCalDue3Date));
			mappings.put("equip4", ymd.format(equipCalDue4Date));

			mappings.put("power_10M", getPowerMeasurement(10E6));
			mappings.put("power_100M", getPowerMeasurement(100E6));
			mappings.put("power_5G", getPowerMeasurement(5E9));
			mappings.put("power_10G", getPowerMeasurement(10E9));

			mappings.put("calSource_level", getExpectedLevel());

			// Template placeholders are matched by these map keys, so a key must match the
			// template's variable name exactly.
			documentPart.variableReplace(mappings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String getExpectedLevel() {
		
		File file = new File(FileManagerPrevious.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/expectedLevel.txt"));
		
		if (file.exists()) {
			try {
				String str = new String(Files.readAllBytes(file.toPath()));
				
				// Only file content that Double.parseDouble accepts is used; anything else gives
				// "NaN". The text is inserted as read, not reformatted.
				return isDouble(str) ? str : "NaN";				
			} catch (IOException e) {
				Log.exception(e);				
			}
		}
		
		return "NaN";
	}
	
	private static boolean isDouble (String str) {
		
		try {
			Double.parseDouble(str);
			
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Get the power measurement for a defined frequency
	 * 
	 * @param frequencyHz frequency in Hz
	 * @return the power measurement, or "NA" if the frequency is not supported by the device
	 */
	private static String getPowerMeasurement(double frequencyHz) {
		// On non-20G devices, frequencies above 7 GHz return "NA". For example, 10E9 returns "NA"
		// there, while 5E9 returns "0.1".
		if (!ConnectionManager.getCurrentDevice().isAPPH20G() && frequencyHz > 7E9) {
			return "NA";
		}

		// These are fixed values per band, not measurements: below 20 MHz gives "-0.3", from 20
		// MHz to below 200 MHz gives "-0.1", and 200 MHz and above gives "0.1".
		if (frequencyHz < 20E6)
			return "-0.3";

		if (frequencyHz < 200E6)
			return "-0.1";

		return "0.1";
	}

	/**
	 * Callback class to iterate through the document contents and change them if necessary
	 * 
	 *
	 */
	private static class CallbackImpl implements TraversalUtil.Callback {

		/**
		 * The last element visited
		 */
		private Object last = null;

		/**
		 * Reference to the drawing of the SWR plot
		 */
		private Drawing draw1 = null;
		private Drawing draw2 = null;
		private Drawing draw3 = null;
		private Drawing draw4 = null;

		/**
		 * Creates an instance of CallbackImpl
		 * 
		 * @param swr
		 *            the SWR drawing
		 */
		public CallbackImpl(Drawing swr, Drawing baseband, Drawing absPhaseN, Drawing rfSens) {
			draw1 = swr;
			draw2 = baseband;
			draw3 = absPhaseN;
			draw4 = rfSens;
		}

		@Override
		public List<Object> apply(Object paramT) {

			String str = "";

			if (paramT instanceof Text) {
				Text t = (Text) paramT;
				str = t.getValue();

				// The placeholder text must be the only value of its Text node. The element
				// visited just before it must be its R run, and the first item of that run's
				// content is what gets replaced.
				if ("swr_plot".equals(str) && (last instanceof R))
					((R) last).getContent().set(0, draw1);

				if ("baseband_plot".equals(str) && (last instanceof R))
					((R) last).getContent().set(0, draw2);

				if ("absPhn_plot".equals(str) && (last instanceof R))
					((R) last).getContent().set(0, draw3);

				if ("rfsens_plot".equals(str) && (last instanceof R))
					((R) last).getContent().set(0, draw4);

			}

			// The element is remembered so that the next visited Text node can reach its enclosing
			// run.
			last = paramT;
			// Returning null means the callback adds nothing to the traversal.
			return null;

		}

		@Override
		public boolean shouldTraverse(Object paramObject) {
			return true;

		}

		/**
		 * Traverses the elements of a given list of JAXB types and applies the visitor class to each element encountered
		 * 
		 * @param paramObject
		 *            the object to traverse
		 */
		public void walkJAXBElements(Object paramObject) {
			List<Object> children = getChildren(paramObject);

			if (children != null) {
				for (Object o : children) {
					// Children may be wrapped in a JAXBElement; unwrapping them lets the
					// instanceof checks in apply match.
					o = XmlUtils.unwrap(o);
					apply(o);

					if (shouldTraverse(o))
						walkJAXBElements(o);
				}
			}

		}

		@Override
		public List<Object> getChildren(Object paramObject) {
			return TraversalUtil.getChildrenImpl(paramObject);
		}
	}
}
