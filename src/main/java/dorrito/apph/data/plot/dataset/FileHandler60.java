/*
 * Writes and reads plot files in a fixed binary layout inside a Java object stream: an int
 * version, an int entry count, then for each entry its measurement type name. For the five
 * phase-noise-style types that name is followed by a record body of primitives and strings.
 * savePlotToFile walks the list and passes those datasets to writePhasenoise. loadPlotFromFile
 * checks the version, reads each type name and passes matching entries to readPhasenoise, which
 * rebuilds a PlotDataset3 from PNMeasurementInfo, PlotSetup, the original series, the noise floor
 * and the spur list. No field is tagged, so reader and writer must agree on every field's order
 * and width.
 */
package dorrito.apph.data.plot.dataset;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.dataset.PlotDataset3.PNMeasurementInfo;
import dorrito.apph.data.plot.dataset.PlotDataset3.PlotMeasurementType;
import dorrito.apph.data.plot.dataset.PlotDataset3.PlotSetup;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.apph.config.Reference;
import dorrito.apph.config.Reference.ReferenceBoard;
import dorrito.apph.conn.ConnectionManager.Board;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class FileHandler60 implements FileHandler {

	/**
	 * Written as the first int of every file and compared on load; any other value makes
	 * loadPlotFromFile return false before any record is read.
	 */
	public static int VERSION = 60;

	@Override
	public boolean loadPlotFromFile(PlotPanel plotPanel, File file, List<PlotDataset3> plotList) {

		// A null target list returns false without opening the file. Existing entries are dropped
		// before reading, so a failure later leaves the list empty or holding only the records
		// read so far.
		if (plotList == null) {
			return false;
		}

		if (!plotList.isEmpty()) {
			plotList.clear();
		}

		ObjectInputStream ois = null;
		try {
			// The ObjectInputStream constructor reads and checks the stream header written by
			// ObjectOutputStream, so a file not in that format fails here with an IOException and
			// the method returns false.
			ois = new ObjectInputStream(new FileInputStream(file));

			/***** 1. READ VERSION ******************************************************************************************************************/
			int fileVersion = ois.readInt();
			// The list has already been cleared at this point, so a version mismatch leaves the
			// caller with an empty list; the finally block still closes the stream.
			if (fileVersion != VERSION) {
				return false;
			}

			/***** 2. READ LIST SIZE ****************************************************************************************************************/
			int listSize = ois.readInt();

			// The stored count drives the loop, and each pass reads one type name. A name that is
			// not a PlotMeasurementType constant makes valueOf throw IllegalArgumentException,
			// which is not an IOException and so is not caught here.
			for (int i = 0; i < listSize; i++) {
				/***** 4. READ MEASUREMENT TYPE **********************************************************************************************************/
				PlotMeasurementType measurementType = PlotMeasurementType.valueOf(ois.readUTF());

				/***** 5. SWITCH ON MEASUREMENT TYPE ************************************************************************************************/
				switch (measurementType) {
				// These five types share the record body written by writePhasenoise, so one reader
				// serves them all; the type is passed on so the rebuilt info keeps the stored
				// type.
				case ADDITIVE_PHASENOISE:
				case AMPLITUDE_NOISE:
				case ABSOLUTE_PHASENOISE:
				case BASEBAND:
				case SPECTRUM_MONITORING:
					plotList.add(readPhasenoise(ois, plotPanel, measurementType));
					break;
				// savePlotToFile writes only the type name for these types, so no body is read and
				// the entry adds nothing to the list.
				case TIME_STABILITY:
					break;
				case TRANSIENT_ANALYSIS:
					break;
				case VCO_CHARACTERIZATION:
					break;
				default:

					break;

				}

			}

		} catch (FileNotFoundException e) {
			Log.exception(e);
			return false;
		} catch (IOException e) {
			Log.exception(e);
			return false;
		} finally {
			// Runs on every exit, including the early version-mismatch return; a failed close is
			// only logged and does not change the result.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		}

		// True means the version matched and all counted entries were consumed, not that the list
		// is non-empty; a file holding only skipped types returns true with an empty list.
		return true;
	}

	private PlotDataset3 readAmplitudeNoise(ObjectInputStream ois, PlotPanel plotPanel, PlotMeasurementType measurementType)
			throws IOException {
		return null;
	}

	/**
	 * Reads one record body in the fixed order given by its section markers, starting right after
	 * the type name, and returns a new PlotDataset3 bound to the given panel. A truncated stream
	 * surfaces as an EOFException, which the caller turns into false.
	 */
	@SuppressWarnings("deprecation")
	private PlotDataset3 readPhasenoise(ObjectInputStream ois, PlotPanel plotPanel, PlotMeasurementType measurementType)
			throws IOException {
		/***** 6. READ DATASET NAME *************************************************************************************************************/
		String name = ois.readUTF();

		/***** 7. READ X-AND Y-UNIT *************************************************************************************************************/
		eUnit xUnit = eUnit.valueOf(ois.readUTF());
		// Units are stored as enum constant names, so renaming an eUnit constant makes files using
		// it fail valueOf.
		eUnit yUnit = eUnit.valueOf(ois.readUTF());

		/***** 8. READ MEASUREMENT INFO *********************************************************************************************************/
		/*** 8.1. deviceSerial *************************************************************/
		String deviceSerial = ois.readUTF();
		/*** 8.2. deviceFW *****************************************************************/
		String deviceFW = ois.readUTF();
		/*** 8.3. deviceDescription ********************************************************/
		String deviceDescription = ois.readUTF();
		/*** 8.4. guiVersion ***************************************************************/
		String guiVersion = ois.readUTF();
		/*** 8.5. center frequency *********************************************************/
		double fC = ois.readDouble();
		/*** 8.6. power (valid after correction) *******************************************/
		double p = ois.readDouble();
		/*** 8.7. ifGain *******************************************************************/
		double ifGain = ois.readDouble();
		/*** 8.8. bandwidth ****************************************************************/
		double fBW = ois.readDouble();
		// These four doubles and the board name carry no marker but sit between bandwidth and
		// correlation in the stream, the same place writePhasenoise puts them.
		double kPhiA = ois.readDouble();
		double kPhiB = ois.readDouble();
		double sensA = ois.readDouble();
		double sensB = ois.readDouble();
		// Stored as an enum name; below it is combined with Board.A to build the Reference.
		ReferenceBoard refHardware = ReferenceBoard.valueOf(ois.readUTF());
		/*** 8.9. correlation **************************************************************/
		int corr = ois.readInt();
		/*** 8.10. average *****************************************************************/
		int aver = ois.readInt();
		/*** 8.11. total measurement time **************************************************/
		double totalMeasurementTime = ois.readDouble();
		/*** 8.12. measurement time stamp **************************************************/
		Date timeStamp = new Date(ois.readLong());
		/*** 8.13. pulsed ******************************************************************/
		boolean pulsed = ois.readBoolean();
		/*** 8.14. pulse rate **************************************************************/
		double pulseRate = ois.readDouble();
		/*** 8.15. duty cycle **************************************************************/
		double dutyCycle = ois.readDouble();
		/*** 8.16. pulse width *************************************************************/
		double pulseWidth = ois.readDouble();
		/*** 8.17. visible *****************************************************************/
		boolean visible = ois.readBoolean();
		/*** 8.18. selected ****************************************************************/
		boolean selected = ois.readBoolean();
		/*** 8.19. showRelativeNoisefloor **************************************************/
		boolean showRelativeNoisefloor = ois.readBoolean();
		/*** 8.20. showSpur ****************************************************************/
		boolean showSpur = ois.readBoolean();
		/*** 8.21. spurMargin **************************************************************/
		double spurMargin = ois.readDouble();
		/*** 8.22. showSmoothedOverlay *****************************************************/
		boolean showSmoothedOverlay = ois.readBoolean();
		/*** 8.23. smoothingAperture *******************************************************/
		double smoothingAperture = ois.readDouble();
		/*** 8.24. shiftDB *****************************************************************/
		double shiftDB = ois.readDouble();
		/*** 8.25. color *******************************************************************/
		Color color = new Color(ois.readInt(), true);

		/***** 9. READ ORIGINAL DATA ************************************************************************************************************/
		/*** 9.1. type (Series name ********************************************************/
		String type = ois.readUTF();
		// The count is followed by exactly that many x,y double pairs.
		int itemCount = ois.readInt();
		// The key comes back as the String written from getKey().toString(), whatever key type the
		// saved series had.
		XYSeries originalData = new XYSeries(type);
		for (int i = 0; i < itemCount; i++) {
			// Passing false suppresses one change event per point; the single fireSeriesChanged
			// below announces the whole load at once.
			originalData.add(ois.readDouble(), ois.readDouble(), false);
		}
		originalData.fireSeriesChanged();

		/***** 10. READ RELATIVE NOISEFLOOR *****************************************************************************************************/
		int noiseFloorLength = ois.readInt();
		// A stored length of 0 gives an empty array, not null; a negative length throws
		// NegativeArraySizeException.
		double[] relativeNoisefloor = new double[noiseFloorLength];
		for (int i = 0; i < noiseFloorLength; i++) {
			relativeNoisefloor[i] = ois.readDouble();
		}

		/***** 11. READ SPUR LIST ***************************************************************************************************************/
		List<Spur2> spurList = new ArrayList<Spur2>();
		// Each spur is nine fixed numbers followed by a length-prefixed run of value pairs.
		int spurListSize = ois.readInt();
		for (int i = 0; i < spurListSize; i++) {
			int originalIndex = ois.readInt();
			double spurFrequency = ois.readDouble();
			double spurFrequencyStart = ois.readDouble();
			double spurFrequencyStop = ois.readDouble();
			double spurDBcPeak = ois.readDouble();
			double spurDBcpHzPeak = ois.readDouble();
			double replacement = ois.readDouble();
			double spurThresholdDBc = ois.readDouble();
			double spurThresholdDBcpHz = ois.readDouble();

			// Spur data 2xN
			int spurDataLength = ois.readInt();
			// The two rows are filled interleaved: for length 3 the stream holds row0[0], row1[0],
			// row0[1], row1[1], row0[2], row1[2], as writePhasenoise emits them.
			double[][] spurData = new double[2][spurDataLength];
			for (int j = 0; j < spurDataLength; j++) {
				spurData[0][j] = ois.readDouble();
				spurData[1][j] = ois.readDouble();
			}
			// The constructor takes the start frequency before spurFrequency and both thresholds
			// before the replacement value, so its argument order differs from the stream order
			// read above.
			spurList.add(new Spur2(originalIndex, spurFrequencyStart, spurFrequency, spurFrequencyStop, spurDBcPeak,
					spurDBcpHzPeak, spurThresholdDBc, spurThresholdDBcpHz, replacement, spurData));
		}

		ConnectionHandler.getCurrentDevice();
		// Only the hardware kind comes from the file; the board is always Board.A.
		Reference reference = new Reference(refHardware, Board.A);
		PNMeasurementInfo measurementInfo = new PNMeasurementInfo(measurementType, reference, pulsed, pulseRate, pulseWidth, dutyCycle, aver,
				corr, fBW, fC, p, kPhiA, kPhiB, sensA, sensB, ifGain, totalMeasurementTime, timeStamp, deviceSerial, deviceDescription,
				deviceFW, guiVersion);

		// Axes are built from the panel's current axes rather than read from the file, so a loaded
		// plot takes the axis setup the panel has at load time.
		APAxes apAxes = new APAxes(plotPanel.getCurrentAxes());
		PlotSetup plotSetup = new PlotSetup(name, apAxes, color, visible, selected, smoothingAperture, shiftDB, showRelativeNoisefloor,
				showSmoothedOverlay, showSpur, spurMargin);
		PlotDataset3 pd = new PlotDataset3(plotPanel, originalData, relativeNoisefloor, measurementInfo, plotSetup, spurList);

		return pd;
	}

	@Override
	public boolean savePlotToFile(File file, List<PlotDataset3> plotList) {
		// A null list or file returns false before any file is opened, so an existing file stays
		// untouched.
		if (plotList == null) {
			return false;
		}
		if (file == null) {
			return false;
		}
		ObjectOutputStream oos = null;
		try {
			// Opening the FileOutputStream truncates an existing file, so a failure after this
			// point leaves a partial file behind.
			oos = new ObjectOutputStream(new FileOutputStream(file));
			// The size counts every dataset, including types that get only a name, which is why
			// the loader reads one name for each counted entry.
			oos.writeInt(VERSION);
			oos.writeInt(plotList.size());
			for (PlotDataset3 pd : plotList) {
				oos.writeUTF(pd.getMeasurementType().name());
				// Only the types sharing the phase noise record layout get a record body written after their type name.
				if (pd.getMeasurementType() == PlotMeasurementType.ABSOLUTE_PHASENOISE) {
					writePhasenoise(oos, pd);
				} else if (pd.getMeasurementType() == PlotMeasurementType.AMPLITUDE_NOISE
						|| pd.getMeasurementType() == PlotMeasurementType.ADDITIVE_PHASENOISE
						|| pd.getMeasurementType() == PlotMeasurementType.BASEBAND
						|| pd.getMeasurementType() == PlotMeasurementType.SPECTRUM_MONITORING) {
					writePhasenoise(oos, pd);
				}
			}
			// Reached only when every entry was written; an IOException earlier makes the method
			// return false.
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			Log.exception(e);
			return false;
		} catch (IOException e) {
			Log.exception(e);
			return false;
		}
		return true;
	}

	/**
	 * Emits one record body and needs getMeasurementInfo to return a PNMeasurementInfo, since the
	 * cast otherwise throws ClassCastException. Every string written with writeUTF, the time
	 * stamp, the color, the series, the noise floor and the spur list must be non-null, because a
	 * NullPointerException is not caught by savePlotToFile. A string over 65535 encoded bytes
	 * fails with UTFDataFormatException.
	 */
	private void writePhasenoise(ObjectOutputStream oos, PlotDataset3 pd) throws IOException {
		/***** 1. SAVE DATASET NAME *************************************************************************************************************/
		oos.writeUTF(pd.getName());
		/***** 1. SAVE X-AND Y-UNIT *************************************************************************************************************/
		oos.writeUTF(pd.getxUnit().name());
		oos.writeUTF(pd.getyUnit().name());
		/***** 5. SAVE MEASUREMENT INFO *********************************************************************************************************/
		PNMeasurementInfo measInfo = (PNMeasurementInfo) pd.getMeasurementInfo();
		/*** 5.1. deviceSerial *************************************************************/
		oos.writeUTF(measInfo.deviceSerial);
		/*** 5.2. deviceDescription ********************************************************/
		oos.writeUTF(measInfo.deviceDescription);
		/*** 5.3. deviceFW *****************************************************************/
		oos.writeUTF(measInfo.deviceFW);
		/*** 5.4. guiVersion ***************************************************************/
		oos.writeUTF(measInfo.guiVersion);
		/*** 5.5. center frequency *********************************************************/
		oos.writeDouble(measInfo.fC);
		/*** 5.6. power (valid after correction) *******************************************/
		oos.writeDouble(measInfo.p);
		/*** 5.7. ifGain *******************************************************************/
		oos.writeDouble(measInfo.ifGain);
		/*** 5.8. bandwidth ****************************************************************/
		oos.writeDouble(measInfo.fBW);
		// The two kPhi and two sensitivity values come from measInfo, while the hardware name
		// below comes from the dataset's Reference.
		oos.writeDouble(measInfo.kPhiA);
		oos.writeDouble(measInfo.kPhiB);
		oos.writeDouble(measInfo.sensA);
		oos.writeDouble(measInfo.sensB);
		oos.writeUTF(pd.getReference().hardware.name());
		/*** 5.9. correlation **************************************************************/
		oos.writeInt(measInfo.corr);
		/*** 5.10. average *****************************************************************/
		oos.writeInt(measInfo.aver);
		/*** 5.11. total measurement time **************************************************/
		oos.writeDouble(measInfo.totalMeasurementTime);
		/*** 5.12. measurement time stamp **************************************************/
		oos.writeLong(measInfo.timeStamp.getTime());
		/*** 5.13. pulsed ******************************************************************/
		oos.writeBoolean(measInfo.pulsed);
		/*** 5.14. pulse rate **************************************************************/
		oos.writeDouble(measInfo.pulseRate);
		/*** 5.15. duty cycle **************************************************************/
		oos.writeDouble(measInfo.dutyCycle);
		/*** 5.16. pulse width *************************************************************/
		oos.writeDouble(measInfo.pulseWidth);
		/*** 5.17. visible *****************************************************************/
		oos.writeBoolean(pd.isVisible());
		/*** 5.18. selected ****************************************************************/
		oos.writeBoolean(pd.isSelected());
		/*** 5.19. showRelativeNoisefloor **************************************************/
		oos.writeBoolean(pd.isShowRelativeNoiseFloor());
		/*** 5.20. showSpur ****************************************************************/
		oos.writeBoolean(pd.isShowSpur());
		/*** 5.21. spurMargin **************************************************************/
		oos.writeDouble(pd.getSpurMargin());
		/*** 5.22. showSmoothedOverlay *****************************************************/
		oos.writeBoolean(pd.isShowSmoothedOverlay());
		/*** 5.23. smoothingAperture *******************************************************/
		oos.writeDouble(pd.getSmoothingAperture());
		/*** 5.24. shiftDB *****************************************************************/
		oos.writeDouble(pd.getShiftDB());
		/*** 5.25. color *******************************************************************/
		oos.writeInt(pd.getColor().getRGB());

		/***** 6. SAVE ORIGINAL DATA ************************************************************************************************************/
		/*** 6.1. type (Series name ********************************************************/
		XYSeries originalData = pd.getOriginalData();
		int itemCount = originalData.getItemCount();
		// getKey().toString() turns any key type into text; the loader uses that text as the new
		// series key.
		oos.writeUTF(originalData.getKey().toString());
		oos.writeInt(itemCount);
		// Each item becomes two doubles, x then y, so n items take 16*n bytes after the count.
		for (int i = 0; i < itemCount; i++) {
			XYDataItem dataItem = originalData.getDataItem(i);
			oos.writeDouble(dataItem.getXValue());
			oos.writeDouble(dataItem.getYValue());
		}

		/***** 7. SAVE RELATIVE NOISEFLOOR *****************************************************************************************************/
		double[] relativeNoisefloor = pd.getRelativeNoisefloor();
		// An empty noise floor writes only the length 0; the reader then creates a zero-length
		// array.
		int noiseFloorLength = relativeNoisefloor.length;
		oos.writeInt(noiseFloorLength);
		for (int i = 0; i < noiseFloorLength; i++) {
			oos.writeDouble(relativeNoisefloor[i]);
		}

		/***** 8. SAVE SPUR LIST ***************************************************************************************************************/
		List<Spur2> spurList = pd.getSpurList();
		oos.writeInt(spurList.size());
		for (Spur2 spur : spurList) {
			/*** 8.1. Index ********************************************************************/
			oos.writeInt(spur.originalIndex);
			/*** 8.2. Frequency ****************************************************************/
			oos.writeDouble(spur.getSpurFrequency());
			/*** 8.3. Frequency start **********************************************************/
			oos.writeDouble(spur.getSpurFrequencyStart());
			/*** 8.4. Frequency stop ***********************************************************/
			oos.writeDouble(spur.getSpurFrequencyStop());
			/*** 8.5. SpurDBcPeak **************************************************************/
			oos.writeDouble(spur.getSpurDBcPeak());
			/*** 8.6. SpurDBcpPeak *************************************************************/
			oos.writeDouble(spur.getSpurDBcpHzPeak());
			/*** 8.7. Replacement **************************************************************/
			oos.writeDouble(spur.getReplacement());
			/*** 8.8. Spur threshold (dBc) *****************************************************/
			oos.writeDouble(spur.getSpurThreshold(eUnit.dBc));
			/*** 8.9. Spur threshold (dBc/Hz) **************************************************/
			oos.writeDouble(spur.getSpurThreshold(eUnit.dBc_p_Hz));
			/*** 8.10. Spur data ***************************************************************/
			double[][] spurData = spur.getSpurData();
			// The length is taken from row 0 alone, and row 1 is read with the same bound, so it
			// must be at least as long.
			int spurDataLength = spurData[0].length;
			oos.writeInt(spurDataLength);
			for (int i = 0; i < spurDataLength; i++) {
				oos.writeDouble(spurData[0][i]);
				oos.writeDouble(spurData[1][i]);
			}
		}
	}

}
