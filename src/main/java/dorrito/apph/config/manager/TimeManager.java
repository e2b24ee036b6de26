/*
 * Measures elapsed measurement time and streams time-trace samples to an optional file as
 * semicolon-separated lines. startStoringData opens the writer, saveTimeData is called repeatedly
 * with the growing trace, and stopStoringData flushes and closes it. A running count of saved
 * points ensures each sample is written once, even though each call passes the whole trace.
 */
package dorrito.apph.config.manager;

import dorrito.apph.security.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class TimeManager {
	
	public static final boolean LOG_TIMINGS_MEASUREMENT = false;
	private static long startTime = 0;
	
	public static double[][] timeData = null;
	public static int currentPosition = 0;
	private static int savedPointsSoFar = 0; 
	
	public static void startTimer() {
		startTime = System.currentTimeMillis();
	}
	
	public static double getMeasurementTimeS() {
		// For example, 1500 ms since startTimer gives 1.5 s. Without startTimer, startTime is 0
		// and the result is time since the epoch.
		return (double)(System.currentTimeMillis() - startTime) / 1000;
	}
	
	//TIME TRACE STORING
	//Select time trace save file
	public static File saveTimeFile = null;
	public static BufferedWriter timeWriter = null;
	
	public static void startStoringData() {
		// The count is reset even when no file is selected, so a new run always starts from index
		// 0.
		savedPointsSoFar = 0;
		if (saveTimeFile != null) {
			try {
				// Creates the file or truncates an existing one. On failure, the writer stays null
				// and later saves are skipped.
				timeWriter = Files.newBufferedWriter(Paths.get(saveTimeFile.getPath()));
			} catch (IOException e) {
				Log.exception(e);
				timeWriter = null;
			}
		}else {
			timeWriter = null;
		}

	}
	
	public static void stopStoringData() {
		if (timeWriter == null) return;
		try {
			timeWriter.flush();
			timeWriter.close();
		} catch (IOException e) {
			Log.exception(e);
		}
		timeWriter = null;
	}
	
	public static void saveTimeData(double[][] newData, int saveDiff) {
		if (timeWriter == null) return;
		
		double[][] dataToWrite = isolateDataToWrite(newData, saveDiff);
		
		int nData = dataToWrite[0].length;
		try {
			for (int i = 0; i < nData; i++) {
				// Time is printed with six decimals and the value with ten. String.format uses the
				// default locale, so the decimal separator may vary.
				timeWriter.write(String.format("%f;%.10f\n", dataToWrite[0][i], dataToWrite[1][i]));
			}
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	private static double[][] isolateDataToWrite(double[][] newData, int saveDiff) {
		if (newData == null || newData[0].length == 0) {
			return new double[2][0];
		}else {
			// Skips saveDiff points at both ends plus everything already written. Length 100,
			// saveDiff 5 writes indices 5 to 94 and counts 90. A later length of 150 then writes
			// 95 to 144.
			int startIndex = saveDiff + savedPointsSoFar;
			int stopIndex = newData[0].length - saveDiff;
			if (stopIndex <= startIndex) return new double[2][0];
			
			double[] timeResult = Arrays.copyOfRange(newData[0], startIndex, stopIndex);
			double[] voltResult = Arrays.copyOfRange(newData[1], startIndex, stopIndex);
			
			savedPointsSoFar += stopIndex - startIndex;
			
			return new double[][] {timeResult, voltResult};
		}
	}
	
}
