/*
 * Picks the PDF report class that matches the measurement type and starts it on a new thread. The
 * call therefore returns before the file is written. Phase noise, additive phase noise and
 * amplitude noise each have a report; any other measurement type starts nothing.
 */
package dorrito.apph.data.export;

import dorrito.apph.data.export.pdf.AbsolutePnReport;
import dorrito.apph.data.export.pdf.AdditivePnReport;
import dorrito.apph.data.export.pdf.AmplitudeNoiseReport;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.conn.APDevice;

import java.io.File;

public class ReportSaver {

	public void userSaveReportPDF(File outFile, APDevice.MeasurementType measurementType, PlotPanel plotPanel) {
		switch(measurementType) {
		case PN_MEASUREMENT:
			final AbsolutePnReport report = new AbsolutePnReport(outFile, plotPanel);
			new Thread(report).start();
			break;
		case APN_MEASUREMENT:
			final AdditivePnReport additivePnReport = new AdditivePnReport(outFile, plotPanel);
			new Thread(additivePnReport).start();
			break;
		case AN_ATE_MEASUREMENT:
			final AmplitudeNoiseReport amplitudeNoiseReport = new AmplitudeNoiseReport(outFile, plotPanel);
			new Thread(amplitudeNoiseReport).start();
			break;
		// Other measurement types fall through silently, so no thread starts and no file is
		// written.
		default:
			//no report for other measurement types
		}
	}	 
}
