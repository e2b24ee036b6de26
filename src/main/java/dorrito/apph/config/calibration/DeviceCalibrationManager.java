/*
 * Holds up to three shared, static device calibrations and applies them to readings: a
 * parts-per-million frequency-counter correction, a frequency-dependent power correction, and a
 * gain offset table indexed by gain stage, path and frequency. Each apply method returns its input
 * unchanged, or does nothing, while its calibration is absent. Calibrations come from a line-based
 * text format where a marker line opens a block and following lines whose first field is "0"
 * continue it. setFromString dispatches blocks by marker, getCalibrationString serializes the
 * present blocks, optionally merged over the device's table, and loadFromFile/saveToFile move that
 * text to and from disk.
 */
package dorrito.apph.config.calibration;

import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class DeviceCalibrationManager {
	
	private DeviceCalibrationManager() {}
	
	/**
	 * Each stays null until setFromString parses a block with its marker; a later block with the
	 * same marker replaces it, and a failed parse sets it back to null even if a valid one was
	 * loaded before.
	 */
	private static SingleCalibration singleCal;
	private static PowerCalibration powerCal;
	private static GainCalibration gainCal;
	
	/**
	 * Matches runs of CR/LF, so Windows line endings and blank lines split the same way as single
	 * newlines.
	 */
	private static final String NEWLINE = "[\\r\\n]+";
	
	/**
	 * Path names for 20G-family devices; their order here is the path index that calibrateGain
	 * receives.
	 */
	public static final String PATH_5MHZ = "5MHz";
	public static final String PATH_20MHZ = "20MHz";
	public static final String PATH_50MHZ = "50MHz";
	
	public static void calibrateGain (double[][] values) {
		// Values are corrected in place using the connection's current gain and path.
		calibrateGain(ConnectionManager.getCurrentGain(), ConnectionManager.getCurrentPath(), values);
	}
	
	private static void calibrateGain (double gain, int usedPath, double[][] values) {
		if (null != gainCal)
			gainCal.calibrateGain(gain, usedPath, values);
	}
	
	public static double calibratePower (double frequency, String gainPathSelected, double power) {
		if (null == powerCal) {
			return power;
		} else {
			return powerCal.calibratePower(frequency, gainPathSelected, power);
		}
	}
	
	public static double calibrateFrequencyCounter (double freq) {
		if (null == singleCal) {
			return freq;
		} else {
			return singleCal.calibrateFrequency(freq);
		}
	}
	
	public static double decalibrateFrequencyCounter (double freq) {
		if (null == singleCal) {
			return freq;
		} else {
			return singleCal.decalibrateFrequency(freq);
		}
	}
	
	/**
	 * Returns false only when opening or reading throws; text holding no known marker still
	 * returns true and leaves existing calibrations as they were.
	 */
	public static boolean loadFromFile (File file) {
		FileInputStream inputStream = null;
		
	    try {
	        inputStream = new FileInputStream(file);
	        setFromString(IOUtils.toString(inputStream).replaceAll(NEWLINE, "\n"));
	    } catch (IOException e) {
	        return false;
	    } finally {
	        if (inputStream != null) {
		        try {
					inputStream.close();
				} catch (IOException e) {
					Log.exception(e);
				}
	        }
	    }
	    return true;
	}
	
	/**
	 * Writes only the loaded calibrations, not merged with the device table; write failures are
	 * logged, not reported to the caller.
	 */
	public static void saveToFile (File file) {
		String saveString = getCalibrationString(false);
		BufferedWriter out = null;
		
		try {
			out = new BufferedWriter(new FileWriter(file));
			out.write(saveString);
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		}
	}
	
	public static void setFromString (String text) {
		String[] lines = text.split(NEWLINE);
		boolean success;
		StringBuffer sb;
		
		for ( int i = 0; i < lines.length; i ++) {
			// Lines with an unknown first field are skipped, including stray "0" continuation
			// lines outside a block.
			String marker = lines[i].split(";")[0];
			if (marker.equals(SingleCalibration.MARKER)) {
				// Found single calibration!
				singleCal = new SingleCalibration();
				success = singleCal.setFromString(lines[i]);
				if (!success) {
					singleCal = null;
				}
				Log.d("Found Single Calibration! -> %s", (success ? "successful" : "failed"));
			} else if (marker.equals(PowerCalibration.MARKER)) {
				// Found power calibration!
				powerCal = new PowerCalibration();
				// The post-increment consumes the marker line, so the loop below starts at the
				// first possible continuation line.
				sb = new StringBuffer(lines[i++]);
				while (i < lines.length && lines[i].split(";")[0].equals("0")) {
					// append to StringBuffer
					sb.append('\n').append(lines[i++]);
				}
				// step back so the next marker line is not skipped by the loop increment
				i--;
				success = powerCal.setFromString(sb.toString());
				if (!success) {
					powerCal = null;
				}
				Log.d("Found Power Calibration! -> %s", (success ? "successful" : "failed"));
			} else if (marker.equals(GainCalibration.MARKER)) {
				// Found gain calibration!
				gainCal = new GainCalibration();
				sb = new StringBuffer(lines[i++]);
				while (i < lines.length && lines[i].split(";")[0].equals("0")) {
					// append to StringBuffer
					sb.append('\n').append(lines[i++]);
				}
				// step back so the next marker line is not skipped by the loop increment
				i--;
				success = gainCal.setFromString(sb.toString());
				if (!success) {
					gainCal = null;
				}
				Log.d("Found Gain Calibration! -> %s", (success ? "successful" : "failed"));
			}
		}
	}
	
	/**
	 * Blocks are joined in the order single, power, gain. With mergeCurrentCal, they override the
	 * matching blocks of the device's table and the table's other blocks are kept.
	 */
	public static String getCalibrationString (boolean mergeCurrentCal) {
		StringBuffer sb = new StringBuffer();
		
		if (null != singleCal) {
			sb.append('\n').append(singleCal.getCalibrationString());
		}
		
		if (null != powerCal) {
			sb.append('\n').append(powerCal.getCalibrationString());
		}
		
		if (null != gainCal) {
			sb.append('\n').append(gainCal.getCalibrationString());
		}
		
		if (mergeCurrentCal == true) {
			return cleanUpString(getMergedCalString(ConnectionManager.getCalibrationTable(true), sb.toString().trim()));
		} else {
			return cleanUpString(sb.toString().trim());
		}
	}
	
	private static String cleanUpString(String text) {
		// Removes every space, then empties lines that hold only whitespace.
		return text.replaceAll("[ ]", "").replaceAll("(?m)^\\s+$", "");
	}
	
	/**
	 * Output is the override text followed by each old block whose marker is not in it. Example:
	 * old holds 33001 and 33000 blocks and the override holds only 33001, so the result is the new
	 * 33001 block then the old 33000 block. A marker repeated in old keeps only its first block.
	 */
	private static String getMergedCalString (String oldString, String overrideString) {
		// go through oldString and ignore blocks whose marker is used in overrideString
		overrideString = overrideString.trim() + "\n";
		// With no old table, the override text alone is returned.
		if (oldString == null) return overrideString;
		
		// extract marker from overrideString
		Set<String> newMarkerSet = new HashSet<>();
		String[] newLines = overrideString.split(NEWLINE);
		for (String line : newLines) {
			// Continuation lines start with "0", so only block-opening lines contribute markers.
			if (!line.split(";")[0].trim().equals("0")) {
				newMarkerSet.add(line.split(";")[0].trim());
			}
		}
		
		Set<String> markerSet = new HashSet<>();
		StringBuffer newTable = new StringBuffer(overrideString);
		String[] lines = oldString.split(NEWLINE);
		for (int i = 0; i < lines.length; i ++) {
			if (lines[i].trim().isEmpty()) {
				continue;
			}
			
			String[] entries = lines[i].split(";");
			if (entries[0].trim().equals("0")) {
				continue;
			}
			
			if (newMarkerSet.contains(entries[0].trim())) {
				// Marker already in overrideString. Ignore from oldString.
				do {
					i++;
				} while (i < lines.length && (lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty()));
				i--;
				continue;
			} else {
				if (markerSet.contains(entries[0].trim())) {
					// ignore as well
					do {
						i++;
					} while (i < lines.length && (lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty()));
					i--;
					continue;
				} else {
					markerSet.add(entries[0].trim());
				}
				
				// Copies the block's marker line and its continuation lines, dropping blank ones.
				do {
					if (!lines[i].trim().isEmpty()) {
						newTable.append(lines[i]).append('\n');
					}
					i++;
				} while (i < lines.length && (lines[i].trim().startsWith("0;") || lines[i].trim().isEmpty()));
				i--;
			}
		}
		return newTable.toString().trim();
	}
	
	// internal class for single calibration
	private static class SingleCalibration {
		
		// contant MARKER
		public static final String MARKER = "33001";
		// content
		public double amB;
		/**
		 * Only fPPM affects calibration; the other values are parsed and written back so they
		 * survive a round trip.
		 */
		public double amA;
		public double fC4;
		public double fC3;
		public double fC2;
		public double fC1;
		public double fR;
		public double fPPM;
		
		public SingleCalibration () {
			clear();
		}
		
		public double calibrateFrequency (double freq) {
			// Example: fPPM 10 and freq 1,000,000 give 1,000,000 × 0.99999 = 999,990;
			// decalibrateFrequency divides by the same factor to undo this.
			return freq * (1. - fPPM * 1e-6);
		}
		
		public double decalibrateFrequency (double freq) {
			return freq / (1. - fPPM * 1e-6);
		}
		
		public boolean setFromString (String text) {
			clear();	// clear first and then try to import new cal
			
			String[] entry = text.split(";");
			// Needs the marker plus eight values. A field that fails to parse keeps its cleared
			// default, and a line with another marker still returns true with all defaults.
			if (entry.length <= 8) return false;
			
			if (entry[0].equals(MARKER)) {
				amA = Helper.parseDouble(entry[1], amA);
				amB = Helper.parseDouble(entry[2], amB);
				fR = Helper.parseDouble(entry[3], fR);
				fC1 = Helper.parseDouble(entry[4], fC1);
				fC2 = Helper.parseDouble(entry[5], fC2);
				fC3 = Helper.parseDouble(entry[6], fC3);
				fC4 = Helper.parseDouble(entry[7], fC4);
				fPPM = Helper.parseDouble(entry[8], fPPM);
			}
			return true;
		}
		
		public String getCalibrationString () {
			StringBuffer sb = new StringBuffer(MARKER);
			// Precision is fixed per field, so digits beyond these are lost when saving and
			// reloading.
			sb.append(String.format(";%.1f", amA));
			sb.append(String.format(";%.2f", amB));
			sb.append(String.format(";%.3f", fR));
			sb.append(String.format(";%.3f", fC1));
			sb.append(String.format(";%.3f", fC2));
			sb.append(String.format(";%.3f", fC3));
			sb.append(String.format(";%.3f", fC4));
			sb.append(String.format(";%.3f", fPPM));
			return sb.toString();
		}
		
		public final void clear () {
			amB = 0.;
			amA = 0.;
			// These defaults leave frequencies unchanged, since only fPPM = 0 is used.
			fC4 = 1.;
			fC3 = 1.;
			fC2 = 1.;
			fC1 = 1.;
			fR = 1.;
			fPPM = 0.;
		}
	}
	
	// internal class for power calibration
	private static class PowerCalibration {
		
		// contant MARKER
		public static final String MARKER = "33002";
		// content
		public List<double[]> calibration = new ArrayList<>();
		
		/**
		 * Each entry is {frequency, offset, scale}, in the order the frequencies appear in the
		 * text.
		 */
		public PowerCalibration () {
			clear();
		}
		
		/**
		 * Applies power × scale − offset, clamped to the first or last entry outside the table and
		 * linearly interpolated inside it. Example: entries (100, 2, 1) and (200, 4, 1.2) at f =
		 * 150 give offset 3 and scale 1.1, so power 10 becomes 8. Frequencies are assumed
		 * ascending; if no segment contains f, power is returned unchanged.
		 */
		public double calibratePower (double f, String gainPathSelected, double power) {
			if (null == calibration || calibration.isEmpty()) {
				return power;
			}

			if (calibration.get(0)[0] >= f) {
				return power * calibration.get(0)[2] - calibration.get(0)[1];
			} else if (calibration.get(calibration.size()-1)[0] <= f) {
				return power * calibration.get(calibration.size()-1)[2] - calibration.get(calibration.size()-1)[1];
			} else {
				for (int i = 0; i < calibration.size() - 1; i++) {
					if (calibration.get(i)[0] <= f && f <= calibration.get(i+1)[0]) {
						double f1 = calibration.get(i)[0];
						double f2 = calibration.get(i+1)[0];
						double a1 = calibration.get(i)[1];
						double a2 = calibration.get(i+1)[1];
						double b1 = calibration.get(i)[2];
						double b2 = calibration.get(i+1)[2];
						double a = (a1 * (f2 - f) + a2 * (f - f1)) / (f2 - f1);
						double b = (b1 * (f2 - f) + b2 * (f - f1)) / (f2 - f1);
						return power * b - a;
					}
				}
				
				return power;
			}
		}
		
		public boolean setFromString (String text) {
			clear();	// clear first and then try to import new cal
			
			String[] lines = text.split(NEWLINE);
			
			// Two lines give frequencies and offsets with scale fixed at 1; three lines add
			// scales. Each line's first field is skipped, and all lines must have the same number
			// of values.
			if (lines.length == 2) {
				String[] entry1 = lines[0].split(";");
				String[] entry2 = lines[1].split(";");
				int nFreq = entry1.length - 1;
				if (nFreq != entry2.length - 1) {
					return false;
				}
				
				for (int i = 0; i < nFreq; i++) {
					calibration.add(new double[] {
							Helper.parseDouble(entry1[i+1], 0.),
							Helper.parseDouble(entry2[i+1], 0.),
							1.});
				}
				return true;
			} else if (lines.length == 3) {
				String[] entry1 = lines[0].split(";");
				String[] entry2 = lines[1].split(";");
				String[] entry3 = lines[2].split(";");
				int nFreq = entry1.length - 1;
				if (nFreq != entry2.length - 1 || nFreq != entry3.length - 1) {
					return false;
				}
				
				for (int i = 0; i < nFreq; i++) {
					calibration.add(new double[] {
							Helper.parseDouble(entry1[i+1], 0.),
							Helper.parseDouble(entry2[i+1], 0.),
							Helper.parseDouble(entry3[i+1], 1.)});
				}
				return true;
			} else {
				return false;
			}
		}
		
		public String getCalibrationString () {
			// The frequency line carries the marker and the other two lines start with "0",
			// matching the three-line parse form.
			StringBuffer sb1 = new StringBuffer(MARKER);
			StringBuffer sb2 = new StringBuffer("0");
			StringBuffer sb3 = new StringBuffer("0");
			
			for (double[] d : calibration) {
				sb1.append(String.format(";%.0f", d[0]));
				sb2.append(String.format(";%.2f", d[1]));
				sb3.append(String.format(";%.3f", d[2]));
			}
			
			return sb1.append("\n").append(sb2).append("\n").append(sb3).toString();
		}
		
		public final void clear () {
			calibration.clear();
		}
	}
	
	/**
	 * Level offsets per gain stage, path and frequency; the stage and path counts come from the
	 * connected device, not from the text.
	 */
	private static class GainCalibration {
		
		// contant MARKER
		public static final String MARKER = "33000";
		// local
		private List<Double> gainStages = new ArrayList<>();
		private List<String> paths = new ArrayList<>();
		private List<Double> frequencies = new ArrayList<>();
		// [gain index][path index][frequency index]
		private double[][][] calibration;
		
		public GainCalibration () {
			clear();
		}
		
		/**
		 * Subtracts the interpolated offset from each level in values[1] in place. The segment
		 * index only moves forward, so values[0] must be ascending; an earlier point found after
		 * the scan has moved on falls through to the last offset.
		 */
		public void calibrateGain (double gain, int usedPath, double[][] values) {
			/**
			 * double[0][0] --> frequency
			 * double[1][0] --> level
			 */
			if (calibration == null) return;
			
			double[] f = values[0];
			double[] v = values[1];
			if (f.length != v.length) return;
			if (f.length < 1) return;
			
			// check input
			int p = usedPath;
			// Out-of-range path indices are clamped to the first or last path.
			if (usedPath < 0) {
				p = 0;
			} else if (usedPath > paths.size() - 1) {
				p = paths.size() - 1;
			}
			int g = 0;
			// Picks the nearest gain stage, keeping the earlier one on a tie; stages 0, 10, 20
			// with gain 12 select index 1.
			for (int i = 0; i < gainStages.size(); i++) {
				if (Math.abs(gainStages.get(g) - gain) > Math.abs(gainStages.get(i) - gain)) {
					g = i;
				}
			}
			
			// [gain index][path index][frequency index]
			double[] cal = calibration[g][p];
			int count = 0;
			int nFreq = frequencies.size();
			for (int i = 0; i < f.length; i++) {
				if (f[i] <= frequencies.get(0)) {
					// subtract the first
					v[i] -= cal[0];
				} else {
					// find the segment
					while (count + 1 < nFreq && !(frequencies.get(count) <= f[i] && f[i] <= frequencies.get(count+1))) {
						// scan the segment to find the next point
						count++;
					}
					// Example: table frequencies 100 and 200 with offsets 2 and 4, and f = 150,
					// subtract (4×50 + 2×50)/100 = 3.
					if (count + 1 < nFreq) {
						double f1 = frequencies.get(count);
						double f2 = frequencies.get(count+1);
						double y1 = cal[count];
						double y2 = cal[count+1];
						v[i] -= (y2 * (f[i] - f1) + y1 * (f2 - f[i])) / (f2 - f1);
					} else {
						// subtract the last
						v[i] -= cal[count];
					}
				}
			}
		}
		
		public boolean setFromString (String text) {
			clear();
			/**
			 * 33000;0;f1;...;fn
			 * 0;gain;level1;...;level n		one line per gain stage and path
			 * ...
			 */
			String[] lines = text.split(NEWLINE);
			// The layout comes from the current device, so text saved for a device with a
			// different number of paths or stages misreads or fails.
			identifyGainStages(lines);		// sets gainStages
			
			// get frequency list
			String[] freqStr = lines[0].split(";");
			// Frequencies start at the third field; the "0" in the second field is skipped.
			for (int i = 2; i < freqStr.length; i++) {
				frequencies.add(Helper.parseDouble(freqStr[i], 0.));
			}
			
			// set dimensions of the matrix
			int nGainStages = gainStages.size();
			int nPath = paths.size();
			int nFreq = frequencies.size();
			calibration = new double[nGainStages][nPath][nFreq];
			// One header line plus one row per stage and path is required; on failure the manager
			// discards this object.
			if (lines.length < 1 + nGainStages * nPath) return false;
			
			// fill dimensions of the matrix
			for (int g = 0; g < nGainStages; g++) {			// rows of matrix; gain stages
				for (int p = 0; p < nPath; p++) {		// in case of DorriTo20G: 3rd dimension; path
					// [gain index][path index][frequency index]
					String[] line = lines[1 + g*nPath + p].split(";");
					// Field 1 holds the row's gain value, which is not checked; levels start at
					// field 2.
					if (line.length < 2 + nFreq) return false;
					for (int fr = 0; fr < nFreq; fr++) {
						calibration[g][p][fr] = Helper.parseDouble(line[2 + fr], 0.);
					}
				}
			}
			
			return true;
		}
		
		private void identifyGainStages (String[] lines) {
			gainStages.clear();
			paths.clear();
			
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				paths.add(PATH_5MHZ);
				paths.add(PATH_20MHZ);
				paths.add(PATH_50MHZ);
			} else {
				paths.add("");
			}
			
			for (double g : ConnectionManager.getGainStages()) {
				gainStages.add(g);
			}
		}
		
		/**
		 * Writes rows in the same stage-then-path order the parse reads, with frequencies and
		 * levels rounded to whole numbers.
		 */
		public String getCalibrationString () {
			StringBuffer sb = new StringBuffer(MARKER);
			sb.append(";0");
			
			int nGain = gainStages.size();
			int nPath = paths.size();
			int nFreq = frequencies.size();
			
			// frequency line
			for (double f : frequencies) {
				sb.append(String.format(";%.0f", f));
			}
			
			// level lines
			for (int g = 0; g < nGain; g++) {
				for (int p = 0; p < nPath; p++) {
					sb.append(String.format("\n0;%.0f", gainStages.get(g)));
					for (int k = 0; k < nFreq; k++) {
						sb.append(String.format(";%.0f", calibration[g][p][k]));
					}
				}
			}
			
			return sb.toString();
		}
		
		/**
		 * A null matrix makes calibrateGain return without changing anything until a parse
		 * succeeds.
		 */
		public final void clear () {
			gainStages.clear();
			paths.clear();
			frequencies.clear();
			calibration = null;
		}
	}
}
