/*
 * Mutable record of one measurement's settings, device details, axes and timestamp, read through
 * public fields. Both full constructors copy every argument; the first stamps the current time,
 * and the second takes a given date. createClone uses the second, so a clone keeps the original
 * timestamp, plus a copied axes object and the name.
 */
package dorrito.apph.data;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PlotInfo {

	public int			aver;
	public int			corr;
	public double		fBW, fC, p;
	/**
	 * NaN marks a value that was never set. The no-argument constructor leaves these four at NaN,
	 * and toString prints them as NaN.
	 */
	public double		kPhiA	= Double.NaN;
	public double		kPhiB	= Double.NaN;
	public double		sensA	= Double.NaN;
	public double		sensB	= Double.NaN;
	public APAxes		axes;
	public Date			timeStamp;
	public String		name	= "";
	public double		ifGain;
	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	public double 		totalMeasurementTime = -1;

	public PlotMeasurementType	type;
	
	public boolean pulsed;
	public double	pulseRate;
	public double	pulseWidth;
	public double	dutyCycle;
	
	public String	deviceSerial;
	public String	deviceFW;
	public String	deviceDescription;
	public String	guiVersion;
	
	
	
	public PlotInfo(PlotMeasurementType type, double fBW, double fC, double p, double ifGain, int aver, int corr, APAxes axes, double kPhiA, double kPhiB, double sensA, double sensB, double totalMeasurementTime, boolean pulsed, double pulseRate, double pulseWidth, double dutyCycle, String deviceSerial, String deviceFW, String deviceDescription, String guiVersion) {
		this.aver = aver;
		this.corr = corr;
		this.fBW = fBW;
		this.fC = fC;
		this.p = p;
		this.ifGain = ifGain;
		this.axes = axes;
		this.timeStamp = Calendar.getInstance().getTime();

		this.kPhiA = kPhiA;
		this.kPhiB = kPhiB;
		this.sensA = sensA;
		this.sensB = sensB;
		
		this.type = type;
		
		this.pulsed = pulsed;
		this.pulseRate = pulseRate;
		this.pulseWidth = pulseWidth;
		this.dutyCycle = dutyCycle;
		
		this.deviceSerial = deviceSerial;
		this.deviceFW = deviceFW;
		this.deviceDescription = deviceDescription;
		this.guiVersion = guiVersion;
		
		this.totalMeasurementTime = totalMeasurementTime;
	}

	public PlotInfo(PlotMeasurementType type, double fBW, double fC, double p, double ifGain, int aver, int corr, APAxes axes, double kPhiA, double kPhiB, double sensA, double sensB,  double totalMeasurementTime, boolean pulsed, double pulseRate, double pulseWidth, double dutyCycle, String deviceSerial, String deviceFW, String deviceDescription, String guiVersion, Date date) {
		this.aver = aver;
		this.corr = corr;
		this.fBW = fBW;
		this.fC = fC;
		this.p = p;
		this.ifGain = ifGain;
		this.axes = axes;
		this.timeStamp = date;

		this.kPhiA = kPhiA;
		this.kPhiB = kPhiB;
		this.sensA = sensA;
		this.sensB = sensB;
		
		this.type = type;
		
		this.pulsed = pulsed;
		this.pulseRate = pulseRate;
		this.pulseWidth = pulseWidth;
		this.dutyCycle = dutyCycle;

		this.deviceSerial = deviceSerial;
		this.deviceFW = deviceFW;
		this.deviceDescription = deviceDescription;
		this.guiVersion = guiVersion;
		
		this.totalMeasurementTime = totalMeasurementTime;
	}

	/**
	 * Only the axes, timestamp, type and pulsed are set here; other numbers stay at zero, the k
	 * and sens values stay NaN, and the name stays empty.
	 */
	public PlotInfo() {
		this.axes = new APAxes(null, null, eUnit.defaultUnit, eUnit.defaultUnit, eScale.DEFAULT, eScale.DEFAULT, null, null);
		this.timeStamp = Calendar.getInstance().getTime();
		type = PlotMeasurementType.ABSOLUTE_PHASENOISE;
		pulsed = false;
	}

	/**
	 * The name is not a constructor argument, so it is copied separately.
	 */
	public PlotInfo createClone() {
		PlotInfo piNew = new PlotInfo(this.type, this.fBW, this.fC, this.p, this.ifGain, this.aver, this.corr, new APAxes(this.axes), this.kPhiA, this.kPhiB, this.sensA, this.sensB, totalMeasurementTime, this.pulsed, this.pulseRate, this.pulseWidth, this.dutyCycle, this.deviceSerial, this.deviceFW, this.deviceDescription, this.guiVersion, this.timeStamp);
		piNew.name = this.name;
		return piNew;
	}

	@Override
	public String toString() {
		// fC goes through %s, so it appears as Java's default double text, such as 1.0E9, while
		// the default SimpleDateFormat uses the locale's pattern.
		return String.format("[it:%d/%d, fBW:%.1f, fC:%s, p:%.1f, kphi:%.2f/%.2f, axes:%s, timestamp:%s, name:%s]", aver, corr, fBW, fC, p, kPhiA, kPhiB, axes.toString(), new SimpleDateFormat().format(timeStamp), name);
	}
	public String getDUTFreqStr() {
		// The negated test also catches NaN. Below 1 GHz, the value is shown in MHz with six
		// decimals, and otherwise in GHz with nine: 100e6 gives "100.000000" and 2.4e9 gives
		// "2.400000000", each followed by the localized unit name.
		if (!(fC > 0)) {
			return "-";
		}
		if (fC < 1E9) {
			return String.format("%.6f %s", fC / 1e6, Lang.get(Str.UNIT_MHZ));
		}
		return String.format("%.9f %s", fC / 1e9, Lang.get(Str.UNIT_GHZ));
	}

}
