package dorrito.apph.config.meas;

import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class Calibration
{
	/**
	 * Basic gain table. Each row is { level, then one value per filter path and gain stage at
	 * column 1 + filter*nGainStages + stage }, as built by readInGainTable and read by
	 * calibrateGain. Rows are kept sorted by level through sortGainCalibration.
	 */
	private List<double[]> gainCalMix = null;

	/**
	 * Advanced calibration tables or null.
	 * Each row: { level, value for each gain stage / filter path / IF bandwidth },
	 * value index: 1 + stage*nFilter*nIFBW + filter*nIFBW + bandwidth
	 */
	private List<double[]> gainCalAdv1G = null; // if activated, take this
	private List<double[]> gainCalAdv1GPre = null; // if activated, take this with priority
	private List<double[]> gainCalAdv3G = null; // if null, take gainCalMix, else take this

	/**
	 * Only get3GGainCalibrationFromIF reads these, and it splits on the midpoints between
	 * neighbours. For example, 111e6 and 150e6 give a boundary of 130.5e6. Index 0 takes part in
	 * no midpoint.
	 */
	private final double[] lowIFFrequencies = new double[] { 0.0, 111e6, 150e6, 230e6, 273e6 };
	private List<double[]> gainCalAdv3GIF0 = null; // if null, take gainCalAdv3G or gainCalMix, else take this
	private List<double[]> gainCalAdv3GIF1 = null;
	private List<double[]> gainCalAdv3GIF2 = null;
	private List<double[]> gainCalAdv3GIF3 = null;
	private List<double[]> gainCalAdv3GIF4 = null;

	/**
	 * Its RF and IF tables are filled by readSpectrumRFCalib and readSpectrumIFCalib;
	 * setFromString nulls a table whose block did not parse.
	 */
	SpectrumCal spectrumCal = new SpectrumCal();

	/**
	 * Rows { level, offset, factor }. calibratePower returns dBg*factor minus the offset
	 * interpolated over level, so rows must stay sorted by level (sortPowerCalibration).
	 */
	private List<double[]> powerCalibration = null;
	/**
	 * Ten values. Indices 8 and 9 are mirrored into sensCalibration[2] and [3] by setSingleCal and
	 * setFromString, and copied back by setSensCal.
	 */
	private double[] singleCalibration = null;
	private double[] sensCalibration = null;
	/**
	 * Milliseconds since the epoch. 0 means unset: getCreationDateStr then returns "none", and
	 * convertToString replaces it with the current time.
	 */
	private long dateCreation = 0;

	/**
	 * A block is recognised when its line starts with one of these markers. Continuation lines
	 * start with "0", which no marker does.
	 */
	public static final String MARKER_GAIN_HEAD = "33200";
	public static final String MARKER_GAIN_1G = "33201";
	public static final String MARKER_GAIN_3G = "33202";
	public static final String MARKER_GAIN_1G_PRE = "33203";

	public static final String MARKER_GAIN_3G_IF0 = "33205";
	public static final String MARKER_GAIN_3G_IF1 = "33206";
	public static final String MARKER_GAIN_3G_IF2 = "33207";
	public static final String MARKER_GAIN_3G_IF3 = "33208";
	public static final String MARKER_GAIN_3G_IF4 = "33209";

	public static final String MARKER_SPECTRUM_RF = "33301";
	public static final String MARKER_SPECTRUM_IF = "33302";


	public static final String MARKER_GAIN_MIX = "33000";

	public static final String MARKER_SINGLEVAL = "33001";
	public static final String MARKER_POWER =     "33002";
	public static final String MARKER_DATES =     "33003";
	public static final String MARKER_SUPPLY =    "33004";
	public static final String MARKER_GAIN_EXT =  "33005";
	public static final String MARKER_GAIN_AM =   "33006";
	public static final String MARKER_GAIN_BB =   "33007";
	public static final String MARKER_SENSVAL =   "33008";


	public static final String MARKER_POWER_HEAD = "33100";
	/**
	 * Position in this array is the slot index in powerCalMulti: the table written under
	 * MARKER_POWER_D[i] is read back into powerCalMulti.cal.get(i).
	 */
	public static final String[] MARKER_POWER_D = new String[] { "33110", "33120", "33130", "33140" };
	public static final DateTimeFormatter humanReadableDateFormat = DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm");

	/**
	 * Gain stage values kept as strings and parsed back to double wherever a column is computed;
	 * the list size is the stage stride in every table layout. Table readers fill it from the
	 * connected device, while the setters fill it from their argument formatted as whole numbers.
	 */
	private ArrayList<String> gainStages = new ArrayList<>();
	/**
	 * Filter-path stride of the gainCalMix column layout. resetGainStages sets it to 3;
	 * identifyGainStages and clearCalibration set it to the device's filter count.
	 */
	private int nFilter = 0;

	@Deprecated
	public String getCreationDateStr()
	{
		if(dateCreation == 0)
			return "none";
		// Splits the milliseconds into whole seconds and nanoseconds; for example, 1500 ms gives
		// second 1 and nano 500,000,000. The zone offset is the one in effect now, not the one in
		// effect at the stored date.
		LocalDateTime time = LocalDateTime.ofEpochSecond(dateCreation/1000, (int)(1000000*(dateCreation%1000)), OffsetDateTime.now().getOffset());
		return time.format(humanReadableDateFormat);
	}

	private String supplyCalibration;

	public static boolean alreadyShown = false;

	/**
	 * Writes the MARKER_DATES line as year;month;day;hour;minute, and setFromString reads it back
	 * from fields 1 to 5.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy;MM;dd;HH;mm", Locale.ENGLISH);

	PowerCalibrationMulti powerCalMulti = new PowerCalibrationMulti();

	/**
	 * Four slots. header.get(i) describes table cal.get(i), and size counts the slots in use:
	 * convertToString writes nothing for this set while size is 0.
	 */
	private class PowerCalibrationMulti
	{
		int size = 0;

		//item: { marker, frequency, frequencyMin, frequencyMax, attenuation }
		public ArrayList<double[]> header = new ArrayList<double[]>();
		public ArrayList<ArrayList<double[]>> cal = new ArrayList<ArrayList<double[]>>();

		public PowerCalibrationMulti()
		{			
		}

		/**
		 * Deep copy. The header arrays are all copied, but only the first size tables of cal are,
		 * so a copy of a set with size 0 has an empty cal list.
		 */
		public PowerCalibrationMulti clone()
		{
			PowerCalibrationMulti pcm = new PowerCalibrationMulti();
			pcm.size = this.size;
			pcm.header = new ArrayList<double[]>();
			for(double[] h : this.header)
			{
				double[] hh = new double[h.length];
				for(int i=0;i<h.length;i++)
					hh[i] = h[i];
				pcm.header.add(hh);
			}
			pcm.cal = new ArrayList<ArrayList<double[]>>();
			for(int c=0;c<this.size;c++)
			{
				ArrayList<double[]> x = new ArrayList<double[]>();
				for(double[] a : this.cal.get(c))
				{
					double[] aa = new double[a.length];
					for(int i=0;i<a.length;i++)
						aa[i] = a[i];
					x.add(aa);
				}
				pcm.cal.add(x);
			}
			return pcm;
		}
	}
	
	/**
	 * Allocates empty stores, stamps the current time and then loads resources/calibration.txt. If
	 * the file cannot be read, the empty stores and the current time remain.
	 */
	public Calibration()
	{
		initDates();

		gainCalMix = new ArrayList<>();

		gainCalAdv1G = new ArrayList<double[]>();
		gainCalAdv1GPre = new ArrayList<double[]>();
		gainCalAdv3G = new ArrayList<double[]>();

		gainCalAdv3GIF0 = new ArrayList<double[]>();
		gainCalAdv3GIF1 = new ArrayList<double[]>();
		gainCalAdv3GIF2 = new ArrayList<double[]>();
		gainCalAdv3GIF3 = new ArrayList<double[]>();
		gainCalAdv3GIF4 = new ArrayList<double[]>();

		powerCalibration = new ArrayList<>();

		singleCalibration = new double[10];
		sensCalibration = new double[6];
		
		loadFromFile(new File("resources/calibration.txt"));
	}


	/**
	 * EMPTY gives freshly reset stores with nothing loaded; DEFAULT also loads
	 * resources/calibration.txt.
	 */
	public enum Content {EMPTY, DEFAULT};

	/**
	 * Does not call initDates or initSensCalibration, so dateCreation stays 0 and sensCalibration
	 * stays null unless a loaded file sets them.
	 */
	public Calibration(Content content)
	{
		initGainCalibration();
		initPowerCalibration();
		initPowerMultiCalibration();
		initSingleCalibration();

		if(content == Content.DEFAULT)
			loadFromFile(new File("resources/calibration.txt"));
	}

	public void initDates()
	{
		dateCreation = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Existing lists are cleared in place, so any list obtained through a getter or handed to a
	 * setter is emptied as well.
	 */
	public void initGainCalibration()
	{
		if(gainCalMix == null)
			gainCalMix = new ArrayList<double[]>();
		else
			gainCalMix.clear();

		if(gainCalAdv1G == null)
			gainCalAdv1G = new ArrayList<double[]>();
		else
			gainCalAdv1G.clear();

		if(gainCalAdv1GPre == null)
			gainCalAdv1GPre = new ArrayList<double[]>();
		else
			gainCalAdv1GPre.clear();

		if(gainCalAdv3G == null)
			gainCalAdv3G = new ArrayList<double[]>();
		else
			gainCalAdv3G.clear();


		if(gainCalAdv3GIF0 == null)
			gainCalAdv3GIF0 = new ArrayList<double[]>();
		else
			gainCalAdv3GIF0.clear();

		if(gainCalAdv3GIF1 == null)
			gainCalAdv3GIF1 = new ArrayList<double[]>();
		else
			gainCalAdv3GIF1.clear();

		if(gainCalAdv3GIF2 == null)
			gainCalAdv3GIF2 = new ArrayList<double[]>();
		else
			gainCalAdv3GIF2.clear();

		if(gainCalAdv3GIF3 == null)
			gainCalAdv3GIF3 = new ArrayList<double[]>();
		else
			gainCalAdv3GIF3.clear();

		if(gainCalAdv3GIF4 == null)
			gainCalAdv3GIF4 = new ArrayList<double[]>();
		else
			gainCalAdv3GIF4.clear();
	}

	public void initPowerCalibration()
	{
		if(powerCalibration == null)
			powerCalibration = new ArrayList<double[]>();
		else
			powerCalibration.clear();
	}

	/**
	 * Restores the four default headers { marker, frequency, frequencyMin, frequencyMax,
	 * attenuation }. Each slot also gets a two-row placeholder table built from its header's
	 * frequencyMax and attenuation. size goes back to 0, so these defaults are only written once a
	 * table is added through addNewPowerCal or a parsed head line sets size.
	 */
	public void initPowerMultiCalibration()
	{
		powerCalMulti.header.clear();
		powerCalMulti.header.add(new double[] { Helper.parseInt(MARKER_POWER_D[0], 33110), 1e9,   4e6,   3e9,   1.0 });
		powerCalMulti.header.add(new double[] { Helper.parseInt(MARKER_POWER_D[1], 33120), 3e9,   1e9,   6e9,   0.0 });
		powerCalMulti.header.add(new double[] { Helper.parseInt(MARKER_POWER_D[2], 33120), 6e9,   3e9, 1.3e10,  0.0 });
		powerCalMulti.header.add(new double[] { Helper.parseInt(MARKER_POWER_D[3], 33130), 2e10,  7e9, 2.7e10,  0.0 });

		powerCalMulti.cal.clear();
		powerCalMulti.cal.add(getEmptyPowerCal(powerCalMulti.header.get(0)[3], powerCalMulti.header.get(0)[4]));
		powerCalMulti.cal.add(getEmptyPowerCal(powerCalMulti.header.get(1)[3], powerCalMulti.header.get(1)[4]));
		powerCalMulti.cal.add(getEmptyPowerCal(powerCalMulti.header.get(2)[3], powerCalMulti.header.get(2)[4]));
		powerCalMulti.cal.add(getEmptyPowerCal(powerCalMulti.header.get(3)[3], powerCalMulti.header.get(3)[4]));

		powerCalMulti.size = 0;
	}
	
	/**
	 * Two rows of five columns: the first column comes from the arguments and the other four are
	 * fixed.
	 */
	private ArrayList<double[]> getEmptyPowerCal(double target, double toff0)
	{
		ArrayList<double[]> pl = new ArrayList<double[]>();
		pl.add(new double[] { target,           2400,      3600,      2400,     3600 });
		pl.add(new double[] { toff0,            2400,      3600,      2400,     3600 });
		return pl;
	}

	@Deprecated
	public void initSupplyCalibration()
	{
		// re-set the supply calibration with default values
		supplyCalibration = ""
			+MARKER_SUPPLY+";1;0;1.003;2000;16.25;14500\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;1.003;0;62.939999;0.0348;942.489\n"
			+"0;0;16.25;0;343.178986;0.563;15269.644531\n"
			+"0;2;0;1.045;2000;16.25;14500\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;0;0;0;0;0\n"
			+"0;0;1.045;0;68.882004;0.0363;1013.5028\n"
			+"0;0;16.25;0;397.110992;0.564;15760.210938\n";
	}

	@Deprecated
	public void clearSupplyCalibration()
	{
		supplyCalibration = null;
	}

	/**
	 * Reuses an existing array without resizing it, so the array must already hold at least ten
	 * entries.
	 */
	public void initSingleCalibration()
	{
		if(singleCalibration == null)
			singleCalibration = new double[10];
		singleCalibration[0] = 0;
		singleCalibration[1] = 0;
		singleCalibration[2] = 1;
		singleCalibration[3] = 1;
		singleCalibration[4] = 1;
		singleCalibration[5] = 1;
		singleCalibration[6] = 1;
		singleCalibration[7] = 0;
		singleCalibration[8] = 200;
		singleCalibration[9] = 200;
	}

	public void initSensCalibration()
	{
		if(sensCalibration == null)
			sensCalibration = new double[6];
		sensCalibration[0] = 30;
		sensCalibration[1] = 30;
		sensCalibration[2] = 300;
		sensCalibration[3] = 300;
		sensCalibration[4] = 10e3;
		sensCalibration[5] = 10e3;
	}

	/**
	 * Field initialisers leave the stores null here. setFromString allocates them through its init
	 * calls before parsing.
	 */
	@Deprecated
	public Calibration(String cal)
	{
		initDates();
		setFromString(cal);
	}

	/**
	 * The creation date is pushed to Calibrator only after loading, so a file without a dates line
	 * passes on the construction time set by initDates.
	 */
	public Calibration(File file)
	{
		initDates();
		loadFromFile(file);

		// take the creation date from the calib file (after loading it)
		Calibrator.resetCreationDates(getCreationDate());
	}

	/**
	 * Reads the whole file with IOUtils and collapses every run of CR/LF into one "\n", which also
	 * drops blank lines, before parsing. Returns false only when reading or closing fails, because
	 * setFromString always returns true.
	 */
	public boolean loadFromFile(File file)
	{
		String text = "";
		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream(file);
			text = IOUtils.toString(fin);
			text = text.replaceAll("[\\r\\n]+", "\n"); // normalize line breaks
		}
		catch(IOException e)
		{
			return false;
		}
		finally
		{
			try
			{
				// When opening failed, fin is still null; the resulting exception is caught here
				// and the method returns false.
				fin.close();
			}
			catch(Exception e)
			{
				return false;
			}
		}

		return setFromString(text);
	}

	/**
	 * Uses convertToString(false), so the device's own table blocks are not merged into the file.
	 * Write and close errors are swallowed, leaving the file possibly partial.
	 */
	public void saveToFile(File file)
	{
		String text = convertToString(false);
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(text);
		}
		catch(IOException e)
		{

		}
		finally
		{
			try
			{
				writer.close();
			}
			catch(Exception e) { }
		}
	}

	/**
	 * Corrects d[1] in place, using d[0] as the levels at which each entry is looked up; the two
	 * arrays must be the same length. frequency and ifFreq only feed the text built in sb.
	 * requestedLevel goes to the calibrate methods as the value that picks the nearest gain stage.
	 */
	public void calibrateIntGain(double frequency, double requestedLevel, ConnectionHandler.IFPath ifPath, double refLevel, boolean preamp, double ifFreq, boolean lessIN, double[][] d)
	{
		// With plsEn set, requested levels 0 and 10 are remapped to 20 and 30 and forced onto the
		// BP5M path; any other level keeps both the caller's level and path.
		if(ConfigManager.getConfig().getSigDetConfig().plsEn)
		{
			if(requestedLevel == 0)
			{
				requestedLevel = 20;
				ifPath = ConnectionHandler.IFPath.BP5M;
			}
			else if(requestedLevel == 10)
			{
				requestedLevel = 30;
				ifPath = ConnectionHandler.IFPath.BP5M;
			}
		}
		// A forced calibration mode overrides the caller's lessIN; any other mode keeps it.
		if(CalibManager.useCalibrationMode == CalibManager.CalibrationMode.ALWAYS_1G)
		{
			lessIN = true;
		}
		else if(CalibManager.useCalibrationMode == CalibManager.CalibrationMode.ALWAYS_3G)
		{
			lessIN = false;
		}

		// The text is logged only in the branch where the 3G IF0 table is null; in every other
		// branch it is built but not output.
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("calibrate with f:%s, gain:%.0fdB, path:%s, power:%.1fdBm, preamp:%b, IF:%s", 
				Helper.f2S(frequency), requestedLevel, ifPath.param, refLevel, preamp, ifFreq<0?"none":Helper.f2S(ifFreq)));

		// 1G family. A null advanced table falls back to gainCalMix with the basic column layout.
		// Otherwise the 1G table is used, switching to the preamp table when the 1G table is
		// empty, or when preamp is requested and the preamp table has rows.
		if(lessIN)
		{
			if(gainCalAdv1G == null)
			{
				calibrateGain(requestedLevel, ifPath, d[0], d[1], gainCalMix);
			}
			else
			{
				List<double[]> gainCalX;
				if(gainCalAdv1G.isEmpty())
					gainCalX = gainCalAdv1GPre;
				else
					gainCalX = gainCalAdv1G;

				if(preamp && (gainCalAdv1GPre != null) && (!gainCalAdv1GPre.isEmpty()))
					gainCalX = gainCalAdv1GPre;

				sb.append("\n   -> selected 1G calibration");
				calibrateAdvGain(requestedLevel, ifPath, refLevel, d[0], d[1], gainCalX);
			}
		}
		else
		{
			// After setFromString the IF0 list is never null (an absent block leaves it empty), so
			// this branch is reached only after setGainCalAdv3G_IF(0, null, ...). An empty IF0
			// table makes calibrateAdvGain return without changes.
			if(gainCalAdv3GIF0 == null)
			{
				sb.append("\n   -> calibration is null!");
				Log.e(sb.toString());
				
				if(gainCalAdv3G == null)
				{
					sb.append("\n   -> take old calibration table gainCalMix");
					calibrateGain(requestedLevel, ifPath, d[0], d[1], gainCalMix);
				}
				else
				{
					sb.append("\n   -> take calibration table gainCalAdv3G");
					calibrateGain(requestedLevel, ifPath, d[0], d[1], gainCalAdv3G);
				}
			}
			else
			{
				List<double[]> gainCalX = gainCalAdv3GIF0;
				sb.append("\n   -> selected 3G IF0 calibration");
				sb.append("\n   -> take calibration table gainCalAdv3GIF0");
				calibrateAdvGain(requestedLevel, ifPath, refLevel, d[0], d[1], gainCalX);
			}
		}
	}

	/**
	 * Chooses an IF table by the midpoints of lowIFFrequencies: 130.5e6, 190e6 and 251.5e6. For
	 * example, 200e6 is at or above 190e6 but below 251.5e6, so it returns the IF3 table; any
	 * value at or below 0 returns IF0.
	 */
	@Deprecated
	private List<double[]> get3GGainCalibrationFromIF(double ifFreq)
	{
		Log.w("JK: ifFre="+ifFreq);
		if(ifFreq <= 0)
		{
			Log.w("IF 0 selected");
			return gainCalAdv3GIF0;
		}

		if(ifFreq < (lowIFFrequencies[1]+lowIFFrequencies[2])/2.0)
		{
			Log.w("IF 1 selected");
			return gainCalAdv3GIF1;
		}

		if(ifFreq < (lowIFFrequencies[2]+lowIFFrequencies[3])/2.0)
		{
			Log.w("IF 2 selected");
			return gainCalAdv3GIF2;
		}

		if(ifFreq < (lowIFFrequencies[3]+lowIFFrequencies[4])/2.0)
		{
			Log.w("IF 3 selected");
			return gainCalAdv3GIF3;
		}

		Log.w("IF 4 selected");
		return gainCalAdv3GIF4;
	}

	/**
	 * Subtracts the table value from each target entry, looked up at the matching source level.
	 * The value passed as frequency only picks the nearest gain stage. Returns without changes
	 * when calibration is disabled, the arrays differ in length or are empty, or the table is null
	 * or empty.
	 */
	private void calibrateGain(double frequency, ConnectionHandler.IFPath ifPath, double[] source, double[] target, List<double[]> table)
	{
		if(CalibManager.disableCalibration)
			return;

		if(source.length != target.length)
			return;

		if(source.length < 1)
			return;

		if((table== null) || (table.size() < 1))
			return;

		// Out-of-range path values are clamped to the nFilter paths of the basic layout.
		int filterPath = ifPath.value;

		if(ifPath.value < 0)
			filterPath = 0; // filter 1
		else if(ifPath.value > this.nFilter-1)
			filterPath = this.nFilter-1;

		double[] gainStages = new double[this.gainStages.size()];
		for(int i=0;i<gainStages.length;i++)
			gainStages[i] = Double.parseDouble(this.gainStages.get(i));
		int nGainStages = this.gainStages.size();

		// The nearest stage wins, and on a tie the strict comparison keeps the earlier index. With
		// stages {0,20,26,52} and 23, both 20 and 26 are 3 away, so stage index 1 (20) is kept.
		// With filter 2 that gives column 1 + 2*4 + 1 = 10.
		int gainStage = 0;
		for(int i=0;i<gainStages.length;i++)
		if(Math.abs(gainStages[gainStage]-frequency) > Math.abs(gainStages[i]-frequency))
			gainStage = i;

		// k is never reset, so source levels are expected in ascending order. A smaller level
		// after a larger one runs k to the end and takes the last row's value.
		int k = 0;
		for(int i=0;i<source.length;i++)
		{
			// Levels at or below the first row take the first row's value unchanged, with no
			// extrapolation.
			if(source[i] <= table.get(0)[0])
			{
				target[i] -= table.get(0)[1+filterPath*nGainStages + gainStage];
			}
			else
			{
				while((k+1 < table.size()) && !((table.get(k)[0] <= source[i]) && (source[i] <= table.get(k+1)[0])))
					k++;

				if(k+1 < table.size())
				{
					double x0 = table.get(k)[0];
					double x1 = table.get(k+1)[0];
					double y0 = table.get(k)[1+filterPath*nGainStages + gainStage];
					double y1 = table.get(k+1)[1+filterPath*nGainStages + gainStage];
					// Linear interpolation between the bracketing rows. For example, rows (10,
					// 1.0) and (20, 3.0) at level 15 give (3.0*5 + 1.0*5)/10 = 2.0, which is
					// subtracted from the target.
					double y = (y1*(source[i]-x0) + y0*(x1-source[i]))/(x1-x0);
					target[i] -= y;
				}
				else
				{
					// Past the last row's level, the last row's value is used.
					target[i] -= table.get(k)[1+filterPath*nGainStages + gainStage];
				}
			}
		}
	}

	/**
	 * Same lookup and subtraction as calibrateGain, but for the advanced layout. The filter count
	 * is derived from the row width instead of nFilter. For example, a 13-column row with 4 stages
	 * gives (13-1)/4 = 3 filters, and the path is clamped to 0..2.
	 */
	private void calibrateAdvGain(double frequency, ConnectionHandler.IFPath ifPath, double refLevel, double[] source, double[] target, List<double[]> table)
	{
		if(CalibManager.disableCalibration)
			return;

		if(source.length != target.length)
			return;

		if(source.length < 1)
			return;

		if((table == null) || (table.size() < 1))
			return;

		// find right calibration stage
		int nFilterTable = (table.get(0).length-1)/Math.max(1, this.gainStages.size());
		int filterPath = Math.min(nFilterTable-1,  Math.max(0, ifPath.value));// 0 = 5MHz; 1 = 20MHz; 2 = 50MHz

		double[] gainStages = new double[this.gainStages.size()];
		for(int i=0;i<gainStages.length;i++)
			gainStages[i] = Double.parseDouble(this.gainStages.get(i));

		// Nearest-stage search with the same tie rule as calibrateGain: the earlier stage wins
		// when two are equally distant.
		int gainStage = 0;
		for(int i=0;i<gainStages.length;i++)
		if(Math.abs(gainStages[gainStage]-frequency) > Math.abs(gainStages[i]-frequency))
			gainStage = i;

		int k = 0;
		// Column for the advanced tables is gainStage*nFilterTable + filterPath + 1. The bandwidth term
		// is taken as 0, which fits the single 5 MHz IF bandwidth written by
		// addAdvGainCalibration. Example: stage 2, filter 1, nFilter 3 gives column 8.
		int port = (gainStage * nFilterTable * 1 + filterPath)*1+1;
		for(int i=0;i<source.length;i++)
		{
			if(source[i] <= table.get(0)[0])
			{
				target[i] -= table.get(0)[port];
			}
			else
			{
				while((k+1 < table.size()) && !((table.get(k)[0] <= source[i]) && (source[i] <= table.get(k+1)[0])))
					k++;

				if(k+1 < table.size())
				{
					double x0 = table.get(k)[0];
					double x1 = table.get(k+1)[0];
					double y0 = table.get(k)[port];
					double y1 = table.get(k+1)[port];
					double y = (y1*(source[i]-x0) + y0*(x1-source[i]))/(x1-x0);
					target[i] -= y;
				}
				else
				{
					target[i] -= table.get(k)[port];
				}
			}
		}
	}

	/**
	 * Returns the frequency unchanged.
	 */
	@Deprecated
	public double calibrateFrequencyCounter(double frq)
	{
		return frq;
	}

	/**
	 * Returns the frequency unchanged.
	 */
	@Deprecated
	public double calibrateFreqForTimeDomain(double frq)
	{
		return frq;
	}

	/**
	 * Returns the frequency unchanged.
	 */
	@Deprecated
	public double decalibrateFrequencyCounter(double frq)
	{
		return frq;
	}

	/**
	 * Returns the interpolated gainCalMix value for a single level, using the same stage, filter
	 * and row lookup as calibrateGain instead of subtracting it. Returns 0.0 when the table is
	 * null or empty.
	 */
	@Deprecated
	public double getSingleGainCalibration(double frequency, int filterPath, double requestedLevel, double offsets)
	{
		if(filterPath < 0)
			filterPath = 0; // filter 1
		else if(filterPath > this.nFilter-1)
			filterPath = this.nFilter-1;

		if(gainCalMix == null || gainCalMix.size() < 1)
			return 0.0;

		int nGainStages = this.gainStages.size();
		double[] gainStages = new double[nGainStages];
		for(int i=0;i<nGainStages;i++)
			gainStages[i] = Double.parseDouble(this.gainStages.get(i));

		int gainStage = 0;
		for(int i=0;i<gainStages.length;i++)
		if(Math.abs(gainStages[gainStage]-frequency) > Math.abs(gainStages[i]-frequency))
			gainStage = i;

		int k = 0;
		if(requestedLevel <= gainCalMix.get(0)[0])
		{
			return gainCalMix.get(0)[1+filterPath*nGainStages + gainStage];
		}

		while((k+1 < gainCalMix.size()) && !((gainCalMix.get(k)[0] <= requestedLevel) && (requestedLevel  <= gainCalMix.get(k+1)[0])))
			k++;

		if(k+1 < gainCalMix.size())
		{
			double x0 = gainCalMix.get(k)[0];
			double x1 = gainCalMix.get(k+1)[0];
			double y0 = gainCalMix.get(k)[1+filterPath*nGainStages + gainStage];
			double y1 = gainCalMix.get(k+1)[1+filterPath*nGainStages + gainStage];
			return (y1*(requestedLevel-x0) + y0*(x1-requestedLevel))/(x1-x0);
		}
		else
		{
			return gainCalMix.get(k)[1+filterPath*nGainStages + gainStage];
		}
	}


	/**
	 * From the firmware version tested here onward, the value is returned unchanged. Otherwise the
	 * result is dBg times the factor of the lower bracketing row, minus the offset interpolated
	 * over level. For example, rows {0, 1.0, 1.0} and {10, 3.0, 1.1} at level 5 with dBg -40 give
	 * -40*1.0 - 2.0 = -42.0. Levels outside the table use the end row's offset and factor.
	 */
	public double calibratePower(double requestedLevel, boolean halfBand, double dBg)
	{
		if(APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.20beta1"))
		{
			return dBg;
		}

		if(powerCalibration == null || powerCalibration.size() == 0)
		{
			return dBg;
		}

		if(powerCalibration.get(0)[0] >= requestedLevel)
		{
			return dBg * powerCalibration.get(0)[2] - powerCalibration.get(0)[1];
		}

		if(powerCalibration.get(powerCalibration.size()-1)[0] <= requestedLevel)
		{
			return dBg * powerCalibration.get(powerCalibration.size()-1)[2] - powerCalibration.get(powerCalibration.size()-1)[1];
		}

		for(int i=0;i<powerCalibration.size()-1;i++)
		{
			if((powerCalibration.get(i)[0] <= requestedLevel) && (requestedLevel  <= powerCalibration.get(i+1)[0]))
			{
				double x0 = powerCalibration.get(i)[0];
				double x1 = powerCalibration.get(i+1)[0];
				double y0 = powerCalibration.get(i)[1];
				double y1 = powerCalibration.get(i+1)[1];
				return dBg * powerCalibration.get(i)[2] - (y1*(requestedLevel-x0) + y0*(x1-requestedLevel))/(x1-x0);
			}
		}
		return dBg;
	}

	/**
	 * Uses row 0 of the RF table as the axis and row 3 as the correction, which is added to dBg.
	 * Below the first or above the last axis point the end value is used; between points the first
	 * point at or above the argument closes the segment.
	 */
	@Deprecated
	public double calibrateSpectrumRF(double requestedLevel, double dBg)
	{
		if(spectrumCal.rfCalibration == null)
			return dBg;

		double[][] c = spectrumCal.rfCalibration;

		int j = c[0].length;

		if(c[0][0] >= requestedLevel)
		{
			return dBg + c[3][0];
		}

		if(c[0][j-1] <= requestedLevel)
		{
			return dBg + c[3][j-1];
		}

		for(int i=0;i<j-1;i++)
		{
			if((c[0][i+1] >= requestedLevel))
			{
				double x0 = c[0][i];
				double x1 = c[0][i+1];
				double y0 = c[3][i];
				double y1 = c[3][i+1];
				return dBg + y0+ (y1-y0)*(requestedLevel-x0)/(x1-x0);
			}
		}
		return dBg;
	}
	
	/**
	 * Parses "day.month.year" at local midnight of the default time zone. On a parse failure it
	 * logs and returns 0.
	 */
	public static long getMillisFromDateStr(String dateStr)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.M.yyyy");
		try
		{
			Date d = sdf.parse(dateStr);
			return d.getTime();
		}
		catch (ParseException e)
		{
			Log.exception(e);
		}

		return 0;
	}

	/**
	 * Corrects t[1] in place for the frequencies in t[0], which must be ascending because k only
	 * moves forward. The RF table needs at least two points. Files created before the cut-off date
	 * get fHackIfBefore = 1e9: segments whose upper point lies below it are skipped, so lower
	 * frequencies are extrapolated from the first segment at or above 1e9.
	 */
	public void calibrateSpectrumRF(double[][] t)
	{
		if(spectrumCal.rfCalibration == null)
			return;
		
		if(t == null)
			return;
		
		// old calibration files (dates < 11.03.2021) need a correction below 1 GHz
		long date03112021 = getMillisFromDateStr("11.03.2021");
		Log.w("compare %d to %d", Calibration.this.dateCreation, date03112021);

		double[][] c = spectrumCal.rfCalibration;

		double fHackIfBefore = 1e9;
		if(Calibration.this.dateCreation >= date03112021)
			fHackIfBefore = 0;

		int k = 0;
		int j = c[0].length;
		int n = t[0].length;

		for(int i=0;i<n;i++)
		{
			// Example for an old file with points {100e6, 800e6, 1.2e9, 2e9} and t = 500e6: 800e6
			// is below 1e9, so k moves to 1, and the segment 800e6..1.2e9 is extrapolated down to
			// 500e6. For files at or after the cut-off, the loop stops at the first upper point at
			// or above t, or at the last segment.
			while((k < j-2) && (((t[0][i] > c[0][k+1])) || (c[0][k+1] < fHackIfBefore)))
			{
				k++;
			}

			double x0 = c[0][k];
			double x1 = c[0][k+1];
			double y0 = c[3][k];
			double y1 = c[3][k+1];
			double corr= y0+ (t[0][i]-x0)*(y1-y0)/(x1-x0);
			t[1][i] -= corr;

			// Every point loses 18.5 either way. Only for IDs other than the one tested here do
			// old files add 4.5 back below fHackIfBefore.
			String deviceID = ConnectionHandler.getCurrentDevice().getDeviceID();

			if(deviceID.equals("0439"))
			{
				t[1][i] -= 18.5;
			}
			else
			{
				t[1][i] -= 18.5;
				if((fHackIfBefore > 0) && (t[0][i] < fHackIfBefore))
					t[1][i] += 4.5;
			}
		}
	}

	/**
	 * Returns the live list; callers that change it change this calibration.
	 */
	public List<double[]> getGainCalMix()
	{
		return gainCalMix;
	}

	@Deprecated
	public List<double[]> getAdv1GGainCal()
	{
		return gainCalAdv1G;
	}

	@Deprecated
	public List<double[]> getAdv1GPreGainCal()
	{
		return gainCalAdv1GPre;
	}

	@Deprecated
	public List<double[]> getAdv3GGainCal()
	{
		return gainCalAdv3G;
	}

	@Deprecated
	public List<double[]> getAdv3GIF0GainCal()
	{
		return gainCalAdv3GIF0;
	}

	@Deprecated
	public List<double[]> getAdv3GIF1GainCal()
	{
		return gainCalAdv3GIF1;
	}

	@Deprecated
	public List<double[]> getAdv3GIF2GainCal()
	{
		return gainCalAdv3GIF2;
	}

	@Deprecated
	public List<double[]> getAdv3GIF3GainCal()
	{
		return gainCalAdv3GIF3;
	}

	@Deprecated
	public List<double[]> getAdv3GIF4GainCal()
	{
		return gainCalAdv3GIF4;
	}

	/**
	 * Stores the values formatted as whole numbers, so 26.4 becomes "26". nFilter is set to 3
	 * regardless of how wide the table rows are.
	 */
	private void resetGainStages(double[] some)
	{
		gainStages.clear();
		for(double s : some)
			gainStages.add(String.format("%.0f", s));

		nFilter = 3;
	}

	/**
	 * The list is stored by reference and sorted in place. The stages are replaced only when the
	 * list has rows, and sortGainCalibration re-sorts every table, not just this one.
	 */
	public void setGainCalMix(List<double[]> list, double[] some)
	{
		this.gainCalMix = list;
		if(!(list == null) && !list.isEmpty())
			resetGainStages(some);
		sortGainCalibration();
	}

	public void setGainCalAdv1G(List<double[]> list, double[] some)
	{
		this.gainCalAdv1G = list;
		if(!(list == null) && !list.isEmpty())
			resetGainStages(some);
		sortGainCalibration();
	}

	public void setGainCalAdv1GPre(List<double[]> list, double[] some)
	{
		this.gainCalAdv1GPre = list;
		if(!(list == null) && !list.isEmpty())
			resetGainStages(some);
		sortGainCalibration();
	}

	public void setGainCalAdv3G(List<double[]> list, double[] some)
	{
		this.gainCalAdv3G = list;
		if(!(list == null) && !list.isEmpty())
			resetGainStages(some);
		sortGainCalibration();
	}

	/**
	 * A type outside 0..4 stores nothing, but a non-empty list still replaces the gain stages.
	 */
	public void setGainCalAdv3G_IF(int type, List<double[]> list, double[] some)
	{
		if(type == 0)
			this.gainCalAdv3GIF0 = list;
		if(type == 1)
			this.gainCalAdv3GIF1 = list;
		if(type == 2)
			this.gainCalAdv3GIF2 = list;
		if(type == 3)
			this.gainCalAdv3GIF3 = list;
		if(type == 4)
			this.gainCalAdv3GIF4 = list;

		if(!(list == null) && !list.isEmpty())
			resetGainStages(some);
		sortGainCalibration();
	}

	// returns the gain stages of the connected device, not the ones of the calibration tables
	public double[] getGainStages()
	{
		return ConnectionHandler.getGainStages();
	}

	public List<double[]> getPowerCal()
	{
		return powerCalibration;
	}

	@Deprecated
	public PowerCalibrationMulti getPowerMultiCal()
	{
		return powerCalMulti;
	}

	/**
	 * Stores the list by reference and sorts it by level in place.
	 */
	public void setPowerCal(List<double[]> list)
	{
		this.powerCalibration = list;
		sortPowerCalibration();
	}

	/**
	 * Stores a deep copy, so later changes to pcm do not reach this calibration.
	 */
	@Deprecated
	public void setPowerMultiCal(PowerCalibrationMulti pcm)
	{
		this.powerCalMulti = pcm.clone();
	}

	/**
	 * Ascending by level. Collections.sort is stable, so rows with equal levels keep their
	 * relative order.
	 */
	private void sortPowerCalibration()
	{
		if(powerCalibration != null)
			Collections.sort(powerCalibration, new Comparator<double[]>()
			{
				public int compare(double[] o1, double[] o2)
				{
					if (o1[0] < o2[0]) return -1;
					if (o1[0] > o2[0]) return 1;
					return 0;
				}
			});
	}

	// sort all list of calibrations, by taking into account the case that the entry may be null
	private void sortGainCalibration()
	{
		Comparator<double[]> c = new Comparator<double[]>()
		{
			public int compare(double[] o1, double[] o2)
			{
				if (o1[0] < o2[0]) return -1;
				if (o1[0] > o2[0]) return 1;
				return 0;
			}
		};
		if(gainCalMix != null)
			Collections.sort(gainCalMix, c);
		if(gainCalAdv1G != null)
			Collections.sort(gainCalAdv1G, c);
		if(gainCalAdv1GPre != null)
			Collections.sort(gainCalAdv1GPre, c);
		if(gainCalAdv3G != null)
			Collections.sort(gainCalAdv3G, c);
		if(gainCalAdv3GIF0 != null)
			Collections.sort(gainCalAdv3GIF0, c);
		if(gainCalAdv3GIF1 != null)
			Collections.sort(gainCalAdv3GIF1, c);
		if(gainCalAdv3GIF2 != null)
			Collections.sort(gainCalAdv3GIF2, c);
		if(gainCalAdv3GIF3 != null)
			Collections.sort(gainCalAdv3GIF3, c);
		if(gainCalAdv3GIF4 != null)
			Collections.sort(gainCalAdv3GIF4, c);
	}

	public double[] getSingleCal()
	{
		return singleCalibration;
	}

	@Deprecated
	public double[] getSensCal()
	{
		return sensCalibration;
	}

	/**
	 * A non-null array must hold at least ten entries; entries 8 and 9 are copied into
	 * sensCalibration[2] and [3], creating default sens values first if needed. Null is stored
	 * without mirroring.
	 */
	public void setSingleCal(double[] single)
	{
		this.singleCalibration = single;
		if(single != null)
		{
			if(this.sensCalibration == null)
				initSensCalibration();
			this.sensCalibration[2] = single[8];
			this.sensCalibration[3] = single[9];
		}
	}
	/**
	 * The mirror of setSingleCal: sens[2] and [3] go to single[8] and [9], so a non-null array
	 * needs at least four entries.
	 */
	public void setSensCal(double[] sens)
	{
		this.sensCalibration = sens;
		if(sensCalibration != null)
		{
			if(this.singleCalibration == null)
				initSingleCalibration();
			this.singleCalibration[8] = sens[2];
			this.singleCalibration[9] = sens[3];
		}
	}

	public String convertToString()
	{
		return convertToString(true);
	}
	
	/**
	 * Blocks are written in this order: dates, single, sens, power, supply, the basic gain table,
	 * eight advanced tables, then multi power. With addPlsConfig the device's table string is
	 * merged in and the blocks are re-sorted by marker; without it the order above is kept. Both
	 * paths strip spaces.
	 */
	public String convertToString(boolean addPlsConfig)
	{
		StringBuffer sb = new StringBuffer();

		// Side effect: an unset creation time is set to now and kept, so the later test always
		// passes.
		if(dateCreation == 0)
			dateCreation = Calendar.getInstance().getTime().getTime();

		if(dateCreation != 0)
		{
			sb.append(MARKER_DATES+";");
			sb.append(dateFormat.format(new Date(dateCreation)));
			sb.append("\n");
		}
		if(singleCalibration != null)
		{
			sb.append(MARKER_SINGLEVAL);
			// Eleven fields are written, and entries past the array end become 0. setFromString
			// reads fields 1 to 10, so with a ten-entry array the trailing 0 is ignored.
			for(int i=0;i<11;i++)
			{
				if(singleCalibration.length > i)
					sb.append(String.format(Locale.ROOT, ";%.3f", singleCalibration[i]));
				else
					sb.append(";0");
			}
			sb.append("\n");
		}
		if(sensCalibration != null)
		{
			sb.append(MARKER_SENSVAL);
			for(int i=0;i<6;i++)
			{
				if(sensCalibration.length > i)
					sb.append(String.format(Locale.ROOT, ";%.3f", sensCalibration[i]));
				else
					sb.append(";0");
			}
			sb.append("\n");
		}
		// Three lines: the marker with the levels, then "0" with the offsets, and "0" with the
		// factors. Levels are rounded to whole numbers, so a level of 12.5 is written as 13.
		if(powerCalibration != null)
		{
			String row0 = "";
			String row1 = "";
			String row2 = "";
			for(double[] pl : powerCalibration)
			{
				row0 += String.format("%.0f;", pl[0]);
				row1 += String.format(Locale.ROOT, "%.5f;", pl[1]);
				row2 += String.format(Locale.ROOT, "%.5f;", pl[2]);
			}
			if(row0.endsWith(";"))
				row0 = row0.substring(0, row0.length()-1);
			if(row1.endsWith(";"))
				row1 = row1.substring(0, row1.length()-1);
			if(row2.endsWith(";"))
				row2 = row2.substring(0, row2.length()-1);
			sb.append(String.format("%s;%s\n0;%s\n0;%s\n", MARKER_POWER, row0, row1, row2));
		}
		if(supplyCalibration != null)
			sb.append(supplyCalibration);
		
		addGainCalibration(sb, gainCalMix, MARKER_GAIN_MIX, gainStages);
		addAdvGainCalibration(sb, gainCalAdv1G, MARKER_GAIN_1G, gainStages);
		addAdvGainCalibration(sb, gainCalAdv1GPre, MARKER_GAIN_1G_PRE, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3G, MARKER_GAIN_3G, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3GIF0, MARKER_GAIN_3G_IF0, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3GIF1, MARKER_GAIN_3G_IF1, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3GIF2, MARKER_GAIN_3G_IF2, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3GIF3, MARKER_GAIN_3G_IF3, gainStages);
		addAdvGainCalibration(sb, gainCalAdv3GIF4, MARKER_GAIN_3G_IF4, gainStages);

		// The head line carries the slot count, padded with -1 to ten fields. Each header line has
		// "0", five values and four -1 pads. All values are written with no decimals, so a
		// frequency of 1e9 is written as 1000000000.
		if(powerCalMulti.size > 0)
		{
			StringBuffer[] h = new StringBuffer[powerCalMulti.size+1];
			for(int ii=0;ii<h.length;ii++)
				h[ii] = new StringBuffer(ii==0?MARKER_POWER_HEAD:"0");
			// first list
			h[0].append(String.format(";%d", powerCalMulti.size));
			for(int i=2;i<10;i++)
				h[0].append(";-1");

			for(int i=0;i<powerCalMulti.size;i++)
			{
				int nL = powerCalMulti.header.get(i).length;
				for(int j=0;j<nL;j++)
				{
					h[1+i].append(String.format(";%.0f", powerCalMulti.header.get(i)[j]));
				}
				for(int j=nL;j<9;j++)
				{
					h[1+i].append(";-1");
				}
			}

			for(int i=0;i<powerCalMulti.size+1;i++)
				sb.append(String.format("%s\n", h[i].toString()));


			// Each slot becomes five lines, and line j holds column j of every row, so row r sits
			// in field r. This is the transposed form the MARKER_POWER_D reader expects, and rows
			// longer than five values would overflow l.
			for(int i=0;i<powerCalMulti.size;i++)
			{
				StringBuffer[] l = new StringBuffer[5];

				for(int ii=0;ii<l.length;ii++)
					l[ii] = new StringBuffer(ii==0?MARKER_POWER_D[i]:"0");

				for(double[] x : powerCalMulti.cal.get(i))
				{
					for(int j=0;j<x.length;j++)
					{
						l[j].append(String.format(";%.0f", x[j]));
					}
				}

				for(int j=0;j<5;j++)
				{
					sb.append(String.format("%s\n", l[j].toString()));
				}
			}
		}
		
		String withSomePreviousConfig = "";

		if(addPlsConfig)
			withSomePreviousConfig = cleanUpString(getMergedCalString(ConnectionHandler.getCalibrationTable(false), sb.toString()));
		else
			withSomePreviousConfig = cleanUpString(sb.toString());

		return withSomePreviousConfig;
	}

	/**
	 * Writes the header "marker;0;levels..." followed by one line per stage and filter,
	 * "0;stage;values...", with the stage outermost. readInGainTable reads the same order back.
	 * Levels keep two decimals and values keep one, so a round trip rounds values to 0.1.
	 */
	private void addGainCalibration(StringBuffer sb, List<double[]> calTable, String marker, ArrayList<String> gainStages)
	{
		if(calTable != null)
		{
			sb.append(marker+";0");
			for(double[] e : calTable)
			{
				sb.append(String.format(Locale.ROOT, ";%.2f", e[0]));
			}
			double[] gainStagesDouble = new double[gainStages.size()];
			int nGainStages = gainStages.size();
			for(int i=0;i<nGainStages;i++)
				gainStagesDouble[i] = Double.parseDouble(gainStages.get(i));

			String[] s1 = new String[nFilter];
			for(int i=0;i<nGainStages;i++)
			{
				for(int f=0;f<nFilter;f++)
				{
					s1[f] = String.format("\n0;%.0f", gainStagesDouble[i]);
					for(double[] e : calTable)
					{
						s1[f] += String.format(Locale.ROOT, ";%.1f", e[1+f*nGainStages + i]);
					}
					sb.append(s1[f]);
				}
			}
			sb.append("\n");
		}
	}

	private double[] getFilterPaths()
	{
		if(ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher())
			return new double[]{5, 20, 50, 100};

		return new double[]{5, 20, 50};
	}

	/**
	 * Writes the header "marker;stages;filters;bandwidths;levels...". Each stage, filter and
	 * bandwidth then gets a line "0;stage;filter;bandwidth;values...", the order
	 * readInAdvGainTable expects. For example, 13-column rows with 4 stages give a table stride of
	 * 3. On a device with four paths, only three filter lines per stage are written.
	 */
	private void addAdvGainCalibration(StringBuffer sb, List<double[]> calTable, String marker, ArrayList<String> gainStages)
	{
		if(calTable != null)
		{
			double[] filterPaths = getFilterPaths();

			double[] ifBandwidth = new double[]{5};
			int nFilter = filterPaths.length;
			int nIFBWFilter = ifBandwidth.length;
			int nGainStages = gainStages.size();
			// column stride follows the table layout, which may differ from the device filter count
			int nFilterTable = calTable.isEmpty() ? nFilter : (calTable.get(0).length-1)/Math.max(1, nGainStages)/nIFBWFilter;
			nFilter = Math.min(nFilter, nFilterTable);

			sb.append(String.format("%s;%d;%d;%d", marker, nGainStages, nFilter, nIFBWFilter));
			for(double[] e : calTable)
			{
				sb.append(String.format(Locale.ROOT, ";%.2f", e[0]));
			}
			double[] gainStagesDouble = new double[gainStages.size()];
			for(int i=0;i<nGainStages;i++)
				gainStagesDouble[i] = Double.parseDouble(gainStages.get(i));

			for(int i=0;i<nGainStages;i++)
			{
				for(int f=0;f<nFilter;f++)
				{
					for(int b=0;b<nIFBWFilter;b++)
					{
						StringBuffer s1 = new StringBuffer(String.format(Locale.ROOT, "\n0;%.0f;%.0f;%.1f", gainStagesDouble[i], filterPaths[f], ifBandwidth[b]));
						for(double[] e : calTable)
						{
							s1.append(String.format(Locale.ROOT, ";%.1f", e[1+i*(nFilterTable*nIFBWFilter) + f*nIFBWFilter + b]));
						}
						sb.append(s1);
					}
				}
			}
			sb.append("\n");
		}
	}

	/**
	 * Spaces are removed everywhere, including inside fields. The multiline pattern empties
	 * whitespace-only lines but keeps their line breaks.
	 */
	private String cleanUpString(String sb)
	{
		// remove all blanks
		String s = sb.replaceAll("[ ]", "");

		// clear lines that contain only whitespace
		s = s.replaceAll("(?m)^\\s+$", "");

		return s;
	}

	// merges the device table with the new tables; tables of the new string take precedence
	public static String getMergedCalString(String devString, String newString)
	{
		// Trimming plus one "\n" means appended device lines always start on a fresh line.
		newString = newString.trim()+"\n";
		
		if(devString == null)
			return newString;
		
		// Every non-continuation first field of the new text counts as a table that replaces the
		// device's copy.
		String[] ns = newString.split("[\\r\\n]");
		Set<String> newTables = new HashSet<String>();
		for(String s : ns)
		{
			if(!s.split(";")[0].trim().equals("0"))
				newTables.add(s.split(";")[0].trim());
		}

		Set<String> foundDev = new HashSet<String>();

		String s = newString;
		String[] td = devString.split("[\\r\\n]");
		for(int ii=0;ii<td.length;ii++)
		{
			if(td[ii].trim().isEmpty())
				continue;

			String[] n = td[ii].split(";");
			if(n[0].trim().equals("0"))
				continue;

			// ignore tables from device, which are replaced by new ones
			if(newTables.contains(n[0].trim()))
			{
				// Skips the device block's continuation lines, which start with "0;" or are blank.
				// The final ii-- leaves the next marker line for the for loop's ii++.
				while(true)
				{
					ii++;
					if((ii >= td.length) || (!(td[ii].trim().startsWith("0;") || td[ii].trim().isEmpty())))
					{
						ii--;
						break;
					}
				}
				continue;
			}

			// ensure each device table is inserted only once
			if(foundDev.contains(n[0].trim()))
			{
				while(true)
				{
					ii++;
					if((ii >= td.length) || (!(td[ii].trim().startsWith("0;") || td[ii].trim().isEmpty())))
					{
						ii--;
						break;
					}
				}
				continue;
			}
			// For example, new blocks 33000 and 33001 merged with device blocks 33001 and 33202
			// yield 33000 and 33001 from the new text and 33202 from the device, ordered by
			// sortCalString.
			foundDev.add(n[0].trim());
			
			
			// found a new table
			while(true)
			{
				// append all non-empty lines of the table
				if(!td[ii].trim().isEmpty())
					s += td[ii]+"\n";

				ii++;
				if((ii >= td.length) || (!(td[ii].trim().startsWith("0;") || td[ii].trim().isEmpty())))
				{
					ii--;
					break;
				}
			}
		}
		
		return sortCalString(s.trim());
	}
	
	/**
	 * Groups each marker line with its following "0" lines and keys the group by the marker's
	 * integer value in a TreeMap. The output therefore runs in ascending numeric marker order, and
	 * a later block with the same marker replaces an earlier one. The current group is stored only
	 * when the next marker arrives, or after the loop for the last group.
	 */
	private static String sortCalString(String text)
	{
		if(text == null || text.trim().isEmpty())
			return "";
		TreeMap<Integer,String> treeMap = new TreeMap<>();
		String[] s = text.split("[\\r\\n]");
		int key = 0;
		StringBuffer strS = null;
		for(int i=0, n=s.length;i<n;i++)
		{
			if(s[i].isEmpty())
				continue;
			
			String mark = s[i].split(";")[0];
			if("0".equals(mark))
			{
				// simply append to this list
				strS.append(s[i]+"\n");
			}
			else
			{
				if(key != 0.0)
					treeMap.put(key, strS.toString());
				key = Helper.str2Int(mark.trim(), 0);
				strS = new StringBuffer();
				strS.append(s[i]+"\n");
			}
		}
		if(strS != null)
		{
			treeMap.put(key, strS.toString());
		}
		
		StringBuffer out = new StringBuffer();
		for(Integer k : treeMap.keySet())
			out.append(treeMap.get(k));

		return out.toString();
	}

	/**
	 * Always returns true. Each marker handler may move i onto the last line of its block, so the
	 * loop's i++ lands on the next line; lines matching no marker, including stray continuation
	 * lines, are ignored.
	 */
	public boolean setFromString(String cal)
	{
		boolean singles = false;
		boolean power = false;
		boolean sens = false;
		boolean mix = false;
		boolean gainAdv = false;
		boolean gainAdv1GPre = false;
		boolean gainAdv3G = false;

		boolean spectrumRF = false;
		boolean spectrumIF = false;

		String[] lines = cal.split("[\\r\\n]+");

		// Every store is reset before parsing so handlers can write into it. Stores whose block
		// was not found are nulled at the end of the method.
		initSensCalibration();
		initSingleCalibration();
		initPowerCalibration();
		initPowerMultiCalibration();
		initGainCalibration();

		// lines that do not start with a known marker are ignored
		for(int i=0;i<lines.length;i++)
		{
			String entry = lines[i];
			if(entry.trim().isEmpty())
				continue;

			if(entry.startsWith(MARKER_DATES))
			{
				Log.d("found DATES");
				String[] vals = entry.split(";");
				// Fields 1 to 5 are year, month, day, hour and minute, parsed in the default time
				// zone. A parse failure keeps the previous creation time.
				String pattern = String.format("%s,%s,%s,%s,%s", vals[1], vals[2], vals[3], vals[4], vals[5]);
				try {
					SimpleDateFormat format = new SimpleDateFormat ("yyyy,MM,dd,HH,mm", Locale.ENGLISH);
					dateCreation = format.parse (pattern).getTime ();
				}
				catch(ParseException pe)
				{
					Log.exception(pe);
				}
			}
			else if(entry.startsWith(MARKER_SUPPLY))
			{
				Log.d("found SUPPLY");
				// The block is kept verbatim as the marker line plus the next eleven, only when
				// all twelve exist. i is not advanced, but the following lines start with "0" and
				// match no marker.
				if(i+12>lines.length)
					continue;
				supplyCalibration = "";
				for(int j=0;j<12;j++)
					this.supplyCalibration += lines[i+j]+"\n";
			}
			else if(entry.startsWith(MARKER_SINGLEVAL))
			{
				Log.d("found SINGLEVAL");
				try
				{
					String[] vals = entry.split(";");
					double d0 = Double.parseDouble(vals[1].trim());
					double a0 = Double.parseDouble(vals[2].trim());
					double kt = Double.parseDouble(vals[3].trim());
					double j0 = Double.parseDouble(vals[4].trim());
					double i0 = Double.parseDouble(vals[5].trim());
					double i1 = Double.parseDouble(vals[6].trim());
					double g0 = Double.parseDouble(vals[7].trim());
					// Fields 8 to 10 are optional: a missing reference keeps the value just reset
					// by initSingleCalibration, and missing f0 and f1 default to 200.
					double dRef = singleCalibration[7];
					if(vals.length >= 9)
						dRef = Helper.parseDouble(vals[8], singleCalibration[7]);
					double f0 = 200;
					if(vals.length >= 10)
						f0 = Helper.parseDouble(vals[9], 200);
					double f1 = 200;
					if(vals.length >= 11)
						f1 = Helper.parseDouble(vals[10], 200);

					singleCalibration[0] = d0;
					singleCalibration[1] = a0;
					singleCalibration[2] = kt;
					singleCalibration[3] = j0;
					singleCalibration[4] = i0;
					singleCalibration[5] = i1;
					singleCalibration[6] = g0;
					singleCalibration[7] = dRef;
					singleCalibration[8] = f0;
					singleCalibration[9] = f1;

					// The sens mirror is set here. A SENSVAL line read after this one overwrites
					// it, and convertToString writes sens after single, so on reload the sens
					// values win.
					sensCalibration[2] = f0;
					sensCalibration[3] = f1;

					singles = true;
				}
				catch(Exception e)
				{
					Log.e("singleval readout failed: %s", e.getMessage());
					initSingleCalibration();
				}
			}
			else if(entry.startsWith(MARKER_SENSVAL))
			{
				Log.d("found SENSVAL");
				try
				{
					String[] vals = entry.split(";");
					double d0 = Double.parseDouble(vals[1].trim());
					double a0 = Double.parseDouble(vals[2].trim());
					double kt = Double.parseDouble(vals[3].trim());
					double j0 = Double.parseDouble(vals[4].trim());
					double i0 = Double.parseDouble(vals[5].trim());
					double i1 = Double.parseDouble(vals[6].trim());

					sensCalibration[0] = d0;
					sensCalibration[1] = a0;
					sensCalibration[2] = kt;
					sensCalibration[3] = j0;
					sensCalibration[4] = i0;
					sensCalibration[5] = i1;

					sens = true;
				}
				catch(Exception e)
				{
					Log.e("sensval readout failed: %s", e.getMessage());
					initSensCalibration();
				}
			}
			else if(entry.startsWith(MARKER_POWER))
			{
				Log.d("found POWERCAL");
				int n = 2;
				try
				{
					// The two continuation lines must exist, otherwise the block is skipped. The
					// row count is the shortest field count of the three lines minus the marker,
					// so "33002;0;10" gives two rows.
					if(i+n+1 > lines.length)
						continue;
					String[] ss = entry.split(";");
					String[] is = lines[i+1].split(";");
					String[] qs = lines[i+2].split(";");
					int n1 = Math.min(ss.length,  is.length);
					int n2 = Math.min(n1, qs.length);
					double[] a = new double[n2-1];
					double[] d = new double[n2-1];
					double[] q = new double[n2-1];
					for(int j=1;j<n2;j++)
					{
						a[j-1] = Double.parseDouble(ss[j]);
						d[j-1] = Double.parseDouble(is[j]);
						q[j-1] = Double.parseDouble(qs[j]);
					}
					for(int j=0;j<a.length;j++)
						powerCalibration.add(new double[] { a[j], d[j], q[j] });
					power = true;
					i += n;
				}
				catch(Exception e)
				{
					Log.e("powercal readout failed: %s", e.getMessage());
					initPowerCalibration();
				}
				// Runs even after a failed read, which leaves the reset empty table to sort.
				sortPowerCalibration();
			}
			else if(entry.startsWith(MARKER_POWER_HEAD))
			{
				Log.d("found POWERCAL MULTI");
				try
				{
					// The head line holds the number of tables. Each of the following lines holds
					// one header { marker, frequency, frequencyMin, frequencyMax, attenuation },
					// padded with -1.
					int n = Integer.parseInt(entry.split(";")[1].trim());
					for(int k=0;k<n;k++)
					{
						String[] vals = lines[i+1+k].split(";");
						double[] h = powerCalMulti.header.get(k);
						for(int j=0;j<h.length;j++)
							h[j] = Double.parseDouble(vals[1+j]);
					}
					powerCalMulti.size = n;
					i += n;
				}
				catch(Exception e)
				{
					Log.e("powercal multi readout failed: %s", e.getMessage());
					initPowerMultiCalibration();
				}
			}
			else if(Arrays.asList(MARKER_POWER_D).contains(entry.split(";")[0].trim()))
			{
				Log.d("found POWERCAL MULTI TABLE");
				try
				{
					// Five lines hold the five columns of the table; field r of each line belongs
					// to row r.
					ArrayList<double[]> pc = powerCalMulti.cal.get(Arrays.asList(MARKER_POWER_D).indexOf(entry.split(";")[0].trim()));
					String[][] cols = new String[5][];
					for(int j=0;j<5;j++)
						cols[j] = lines[i+j].split(";");
					pc.clear();
					// The row count comes from the first line's field count, and the other four
					// lines must have at least as many fields.
					for(int r=1;r<cols[0].length;r++)
					{
						double[] row = new double[5];
						for(int j=0;j<5;j++)
							row[j] = Double.parseDouble(cols[j][r]);
						pc.add(row);
					}
					i += 4;
				}
				catch(Exception e)
				{
					Log.e("powercal multi readout failed: %s", e.getMessage());
					initPowerMultiCalibration();
				}
			}
			else if(entry.startsWith(MARKER_GAIN_1G))
			{
				Log.d("found CALTABLE MIX");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv1G);

				// A positive result is the index of the block's last line. If it did not move past
				// i, the table had no value lines and the flag stays false, so the table is nulled
				// at the end.
				if(ret > 0)
				{
					if(i < ret)
						gainAdv = true;
					i = ret;
				}

			}
			else if(entry.startsWith(MARKER_GAIN_1G_PRE))
			{
				Log.d("found CALTABLE MIX");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv1GPre);

				if(ret > 0)
				{
					if(i < ret)
						gainAdv1GPre = true;
					i = ret;
				}
			}
			else if(entry.startsWith(MARKER_GAIN_3G))
			{
				Log.d("found CALTABLE MIX");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3G);

				if(ret > 0)
				{
					if(i < ret)
						gainAdv3G = true;
					i = ret;
				}
			}
			else if(entry.startsWith(MARKER_GAIN_3G_IF0))
			{
				Log.d("found CALTABLE 3G IF0");

				// The IF tables have no found-flag, so an absent block leaves an empty list rather
				// than null.
				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3GIF0);

				if(ret > 0)
					i = ret;
			}
			else if(entry.startsWith(MARKER_GAIN_3G_IF1))
			{
				Log.d("found CALTABLE 3G IF1");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3GIF1);

				if(ret > 0)
					i = ret;
			}
			else if(entry.startsWith(MARKER_GAIN_3G_IF2))
			{
				Log.d("found CALTABLE 3G IF2");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3GIF2);

				if(ret > 0)
					i = ret;
			}
			else if(entry.startsWith(MARKER_GAIN_3G_IF3))
			{
				Log.d("found CALTABLE 3G IF3");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3GIF3);

				if(ret > 0)
					i = ret;
			}
			else if(entry.startsWith(MARKER_GAIN_3G_IF4))
			{
				Log.d("found CALTABLE 3G IF4");

				int ret = readInAdvGainTable(lines, i, entry, gainCalAdv3GIF4);

				if(ret > 0)
					i = ret;
			}
			else if(entry.startsWith(MARKER_SPECTRUM_RF))
			{
				Log.d("found Spectrum RF Calibration");
				int ret = readSpectrumRFCalib(lines, i, entry, this.spectrumCal);
				
				if(ret > 0)
				{
					if(i < ret)
						spectrumRF = true;
					i = ret;
				}
			}
			else if(entry.startsWith(MARKER_SPECTRUM_IF))
			{
				Log.d("found Spectrum IF Calibration");
				int ret = readSpectrumIFCalib(lines, i, entry, this.spectrumCal);
				
				if(ret > 0)
				{
					if(i < ret)
						spectrumIF = true;
					i = ret;
				}
			}
			else if(entry.startsWith(MARKER_GAIN_MIX))
			{
				Log.d("found CALTABLE MIX");

				int ret = readInGainTable(lines, i, entry, gainCalMix);

				if(ret > 0)
				{
					if(i < ret)
						mix = true;
					i = ret;
				}
			}
		}
		// Sens survives a missing SENSVAL line when a SINGLEVAL line filled its mirrored entries.
		if(!singles)
			singleCalibration = null;
		if(!singles && !sens)
			sensCalibration = null;
		if(!power)
			powerCalibration = null;
		if(!mix)
			gainCalMix = null;
		if(!gainAdv)
			gainCalAdv1G = null;
		if(!gainAdv1GPre)
			gainCalAdv1GPre = null;
		if(!gainAdv3G)
			gainCalAdv3G = null;
		if(!spectrumRF)
			spectrumCal.rfCalibration = null;
		if(!spectrumIF)
			spectrumCal.ifCalibration = null;

		return true;
	}

	/**
	 * The marker line supplies row 0 from field 1 onward, and the next five lines supply rows 1 to
	 * 5 from the same field positions. Returns the index of the last line, or -1 with the table
	 * nulled on short or bad input.
	 */
	private int readSpectrumRFCalib(String[] lines, int linePos, String line, SpectrumCal spectrumCal2)
	{
		spectrumCal2.rfCalibration = null;
		String[] headers = line.split(";");
		try
		{
			if(linePos+6>lines.length)
			{
				Log.e("spectrum readout failed: not enough lines");
				return -1;
			}
			
			double[][] out = new double[6][headers.length-1];

			for(int i=0;i<out[0].length;i++)
			{
				out[0][i] = Double.parseDouble(headers[1+i]);
				
				for(int jj=1;jj<6;jj++)
				{
					String[] vals = lines[linePos+jj].split(";");
					out[jj][i] = Double.parseDouble(vals[1+i]);
				}
			}
			spectrumCal2.rfCalibration = out;
			linePos += 5;
		}
		catch(Exception e)
		{
			spectrumCal2.rfCalibration = null;
			Log.e("gaincal readout failed: %s", e.getMessage());
			return -1;
		}
		
		return linePos;
	}
	
	/**
	 * The marker line supplies row 0 from field 2 onward (field 1 holds a count and is skipped),
	 * and the next four lines supply rows 1 to 4. Row 5 stays zero, and the last line's index is
	 * returned.
	 */
	private int readSpectrumIFCalib(String[] lines, int linePos, String line, SpectrumCal spectrumCal2)
	{
		spectrumCal2.ifCalibration = null;
		String[] headers = line.split(";");
		
		try
		{
			if(linePos+5>lines.length)
			{
				Log.e("spectrum readout failed: not enough lines");
				return -1;
			}

			double[][] out = new double[6][headers.length-2];

			for(int i=0;i<out[0].length;i++)
			{
				out[0][i] = Double.parseDouble(headers[2+i]);
				
				for(int jj=1;jj<5;jj++)
				{
					String[] vals = lines[linePos+jj].split(";");
					out[jj][i] = Double.parseDouble(vals[2+i]);
				}
			}
			spectrumCal2.ifCalibration = out;
			linePos += 4;
		}
		catch(Exception e)
		{
			spectrumCal2.ifCalibration = null;
			Log.e("gaincal readout failed: %s", e.getMessage());
			return -1;
		}
		
		return linePos;
	}
	
	/**
	 * The block layout comes from header fields 1 to 3: stages, filters and bandwidths. For
	 * example, "33201;4;3;1;0;10;20" expects 12 value lines and three levels, builds 13-column
	 * rows and returns the header index plus 12. The gainStages field and nFilter are replaced
	 * from the device, not from the header. On failure every gain table is cleared, including
	 * tables read earlier in the same string.
	 */
	private int readInAdvGainTable(String[] lines, int index, String listHeader, List<double[]> listOut)
	{
		//prepare lists in any case
		listOut.clear();
		gainStages = new ArrayList<>();

		this.nFilter = identifyGainStages(lines, index, gainStages);

		String[] headers = listHeader.split(";");
		// This local shadows the gainStages field for the rest of the method.
		int gainStages = Helper.str2Int(headers[1], -1);
		int filterPort = Helper.str2Int(headers[2], -1);
		int filterPortPre = Helper.str2Int(headers[3], -1);

		try
		{
			if(index + (gainStages*filterPort*filterPortPre)>lines.length-1)
			{
				Log.e("gaincal readout failed: not enough lines");
				initGainCalibration();
				return -1;
			}

			int dbLevels = headers.length-4;

			//remark: line[index] is the header itself
			double[] dbValue = new double[dbLevels];
			double[][][][] out = new double[filterPortPre][filterPort][gainStages][dbLevels];
			int offset = 4;
			for(int i=0;i<dbLevels;i++)
			{
				// read the very first column (target level)
				dbValue[i] = Double.parseDouble(headers[i+offset]);

				for(int j=0;j<gainStages;j++)
				for(int k=0;k<filterPort;k++)
				for(int kk=0;kk<filterPortPre;kk++)
				{
					String[] vals = lines[index+1+j*(filterPort*filterPortPre)+k*(filterPortPre)+kk].split(";");
					out[kk][k][j][i] = Double.parseDouble(vals[i+offset]);
				}
			}
			for(int i=0;i<dbLevels;i++)
			{
				double[] line = new double[1+(gainStages*filterPort*filterPortPre)];
				line[0] = dbValue[i];
				for(int j=0;j<gainStages;j++)
				for(int k=0;k<filterPort;k++)
				for(int kk=0;kk<filterPortPre;kk++)
				{
					line[1+j*(filterPort*filterPortPre)+k*filterPortPre+kk] = out[kk][k][j][i];
				}
				listOut.add(line);
			}
			index += gainStages*filterPort*filterPortPre;
		}
		catch(Exception e)
		{
			Log.e("gaincal readout failed: %s", e.getMessage());
			initGainCalibration();
			return -1;
		}
		// re-sort any time
		sortGainCalibration();
		return index;
	}

	/**
	 * Unlike the advanced reader, the layout comes from the device's stage and filter counts, not
	 * from the header, and field 1 of the header is skipped. Too few lines returns -1 without
	 * logging or clearing. Returns the index of the block's last line.
	 */
	private int readInGainTable(String[] lines, int index, String header, List<double[]> li)
	{
		li.clear();
		gainStages = new ArrayList<>();

		this.nFilter = identifyGainStages(lines, index, gainStages);
		int nGainStages = this.gainStages.size();

		try
		{
			if(index + (nGainStages*nFilter)>lines.length-1)
			{
				return -1;
			}

			String[] vals = header.split(";");

			double[] first = new double[vals.length-2];
			double[][][] out = new double[nFilter][nGainStages][vals.length-2];
			for(int i=2;i<vals.length;i++)
			{
				first[i-2] = Double.parseDouble(vals[i]);
				for(int j=0;j<nGainStages;j++)
				for(int k=0;k<nFilter;k++)
				{
					String[] vals2 = lines[index+1+j*(nFilter)+k].split(";");
					out[k][j][i-2] = Double.parseDouble(vals2[i]);
				}
			}
			for(int i=0;i<first.length;i++)
			{
				double[] out2 = new double[1+(nFilter*nGainStages)];
				out2[0] = first[i];
				for(int k=0;k<nFilter;k++)
				for(int j=0;j<nGainStages;j++)
				{
					out2[1+k*nGainStages + j] = out[k][j][i];
				}
				li.add(out2);
			}
			index += nGainStages*nFilter;
		}
		catch(Exception e)
		{
			Log.e("gaincal readout failed: %s", e.getMessage());
			initGainCalibration();
			return -1;
		}
		// sort the tables by level
		sortGainCalibration();
		return index;
	}

	/**
	 * Fills the gain stages of the connected device into the given list
	 * and returns the number of IF filter paths of the device.
	 */
	private int identifyGainStages(String[] lines, int index, ArrayList<String> gainStages)
	{
		// Values are formatted with "%s", so 20.0 is stored as "20.0" rather than "20"; every
		// reader parses them back with parseDouble.
		for(double st : ConnectionHandler.getGainStages())
		{
			gainStages.add(String.format("%s", st));
		}

		List<String> filters = new ArrayList<>();
		filters.add("5MHz");
		filters.add("20MHz");
		filters.add("50MHz");

		if(ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher())
		{
			filters.add("100MHz");
		}
		return filters.size();
	}

	/**
	 * The default constructor first loads resources/calibration.txt, then the given file is loaded
	 * over it. The result only reports whether the file could be read, because parsing always
	 * succeeds.
	 */
	@Deprecated
	public static boolean isValidCalibrationFile(File file)
	{
		Calibration c = new Calibration();
		return c.loadFromFile(file);
	}

	/**
	 * Rebuilds every gain table as two all-zero placeholder rows sized for the device's stages and
	 * filters, so applying them subtracts 0. Single, power and multi-power are reset as well;
	 * sens, the spectrum tables and the creation time are left as they were.
	 */
	public void clearCalibration()
	{
		refreshGainStages();
		initGainCalibration();

		nFilter = getFilterPaths().length;
		int nGainStages = gainStages.size();
		double[] a = new double[1+nGainStages*nFilter];
		double[] b = new double[1+nGainStages*nFilter];
		a[0] = 100;
		b[0] = 60e6;
		gainCalMix.add(a);
		gainCalMix.add(b);

		int nFilterPre = 1;

		double[] a1 = new double[1+nGainStages*nFilter*nFilterPre];
		double[] b1 = new double[1+nGainStages*nFilter*nFilterPre];

		// The same a1 and b1 arrays are shared by all eight advanced tables, so an in-place change
		// to a row of one table shows in all of them.
		gainCalAdv1G.add(a1);
		gainCalAdv1G.add(b1);

		gainCalAdv1GPre.add(a1);
		gainCalAdv1GPre.add(b1);

		gainCalAdv3G.add(a1);
		gainCalAdv3G.add(b1);

		gainCalAdv3GIF0.add(a1);
		gainCalAdv3GIF0.add(b1);

		gainCalAdv3GIF1.add(a1);
		gainCalAdv3GIF1.add(b1);

		gainCalAdv3GIF2.add(a1);
		gainCalAdv3GIF2.add(b1);

		gainCalAdv3GIF3.add(a1);
		gainCalAdv3GIF3.add(b1);

		gainCalAdv3GIF4.add(a1);
		gainCalAdv3GIF4.add(b1);

		initSingleCalibration();
		initPowerCalibration();
		initPowerMultiCalibration();
	}

	private void refreshGainStages()
	{
		gainStages.clear();
		double[] stages = ConnectionHandler.getGainStages();
		// Without device stages, a fixed four-stage list is used.
		if(stages == null)
		{
			gainStages.add("0");
			gainStages.add("20");
			gainStages.add("26");
			gainStages.add("52");
		}
		else
		{
			for(int i=0;i<stages.length;i++)
				gainStages.add(String.format("%.0f", stages[i]));
		}
	}

	/**
	 * The lists are new, but their row arrays are shared with this calibration. The spectrum and
	 * supply data are not copied. The stage list and nFilter are assigned last because every gain
	 * setter call replaces them.
	 */
	public Calibration cloneCalibration()
	{
		Calibration cal = new Calibration(Content.EMPTY);

		cal.setGainCalMix(gainCalMix==null?null:new ArrayList<>(gainCalMix), new double[] { 0,20,26,46});
		cal.setGainCalAdv1G(gainCalAdv1G==null?null:new ArrayList<>(gainCalAdv1G), new double[] { 0,20,26,46});
		cal.setGainCalAdv1GPre(gainCalAdv1GPre==null?null:new ArrayList<>(gainCalAdv1GPre), new double[] { 0,20,26,46});
		cal.setGainCalAdv3G(gainCalAdv3G==null?null:new ArrayList<>(gainCalAdv3G), new double[] { 0,20,26,46});

		cal.setGainCalAdv3G_IF(0, gainCalAdv3GIF0==null?null:new ArrayList<>(gainCalAdv3GIF0), new double[] { 0,20,26,46});
		cal.setGainCalAdv3G_IF(1, gainCalAdv3GIF1==null?null:new ArrayList<>(gainCalAdv3GIF1), new double[] { 0,20,26,46});
		cal.setGainCalAdv3G_IF(2, gainCalAdv3GIF2==null?null:new ArrayList<>(gainCalAdv3GIF2), new double[] { 0,20,26,46});
		cal.setGainCalAdv3G_IF(3, gainCalAdv3GIF3==null?null:new ArrayList<>(gainCalAdv3GIF3), new double[] { 0,20,26,46});
		cal.setGainCalAdv3G_IF(4, gainCalAdv3GIF4==null?null:new ArrayList<>(gainCalAdv3GIF4), new double[] { 0,20,26,46});

		cal.setPowerCal(powerCalibration==null?null:new ArrayList<double[]>(powerCalibration));
		cal.powerCalMulti = this.powerCalMulti.clone();

		cal.setSingleCal(singleCalibration==null?null:singleCalibration.clone());
		cal.setSensCal(sensCalibration==null?null:sensCalibration.clone());

		cal.setCreationDate(dateCreation);
		cal.gainStages = new ArrayList<String>(this.gainStages);
		cal.nFilter = this.nFilter;
		return cal;
	}

	public void setCreationDate(long time)
	{
		dateCreation = time;
	}

	/**
	 * Requires more than two rows in the mix table, so clearCalibration's two placeholder rows do
	 * not count. Single and sens values must be present, plus either a power table with more than
	 * two rows or a multi-power set in use.
	 */
	@Deprecated
	public boolean isComplete()
	{
		boolean pM = true;
		boolean sV = true;
		boolean sE = true;
		boolean pO = true;
		boolean pC = false;

		if( gainCalMix == null || gainCalMix.size() <= 2 )
		{
			pM = false;
		}
		if( singleCalibration == null )
		{
			sV = false;
		}
		if( sensCalibration == null )
		{
			sE = false;
		}
		if( powerCalibration == null || powerCalibration.size() <= 2 )
		{
			pO = false;
		}
		if( powerCalMulti != null && (powerCalMulti.size > 0))
		{
			// this case is sufficient
			pC = true;
		}

		return pM && sV && sE && (pO || pC);
	}

	/**
	 * True only when the mix table, single values, sens values and power table are all absent or
	 * have at most two rows; the multi-power set is not checked.
	 */
	@Deprecated
	public boolean isEmpty()
	{
		boolean pM = true;
		boolean sV = true;
		boolean sE = true;
		boolean pO = true;

		if( gainCalMix == null || gainCalMix.size() <= 2 )
		{
			pM = false;
		}
		if( singleCalibration == null )
		{
			sV = false;
		}
		if( sensCalibration == null )
		{
			sE = false;
		}
		if( powerCalibration == null || powerCalibration.size() <= 2 )
		{
			pO = false;
		}

		return !pM && !sV && !sE && !pO;
	}

	public long getCreationDate()
	{
		return dateCreation;
	}

	/**
	 * Row 0 of each table is the frequency axis. The RF calibrate methods read their correction
	 * from row 3.
	 */
	public class SpectrumCal
	{
		public double[][] rfCalibration;
		public double[][] ifCalibration;
		
		/**
		 * Deep copy that assumes rectangular tables, since the width is taken from row 0.
		 */
		public SpectrumCal clone()
		{
			SpectrumCal cal = new SpectrumCal();
			if(rfCalibration == null)
				cal.rfCalibration = null;
			else
			{
				int d0 = rfCalibration.length;
				int d1 = rfCalibration[0].length;
				cal.rfCalibration = new double[d0][d1];
				for(int i=0;i<d0;i++)
				for(int j=0;j<d1;j++)
					cal.rfCalibration[i][j] = rfCalibration[i][j];
			}
			if(ifCalibration == null)
				cal.ifCalibration = null;
			else
			{
				int d0 = ifCalibration.length;
				int d1 = ifCalibration[0].length;
				cal.ifCalibration = new double[d0][d1];
				for(int i=0;i<d0;i++)
				for(int j=0;j<d1;j++)
					cal.ifCalibration[i][j] = ifCalibration[i][j];
			}
			return cal;
		}
		
		/**
		 * Finds the first point above freq, capped at the last segment, and interpolates on row 3.
		 * Frequencies outside the table are extrapolated from the end segment rather than clamped.
		 */
		@Deprecated
		public double getRFCalibrationValue(double freq)
		{
			if(rfCalibration == null)
				return 0.;
			double[][] c = rfCalibration;
			// interpolate value from table
			int i=0, n = c[0].length;
			for(i=0;i<n-2;i++)
				if(freq < c[0][i+1])
					break;
			// interpolate between point i and i+1
			double f0 = c[0][i];
			double f1 = c[0][i+1];
			double v0 = c[3][i];
			double v1 = c[3][i+1];
			return v0+(v1-v0)*(freq-f0)/(f1-f0);
		}
		
		@Deprecated
		public double getIFCalibrationValue(double freq, double freqIF)
		{
			Log.e("if calibration spectrum readout not implemented");
			return 0.0;
		}
		
		@Deprecated
		public String convertToString()
		{
			return convertRFTableToString(this.rfCalibration) + convertIFTableToString(this.ifCalibration);
		}
		
		/**
		 * One line per row: row 0 carries the RF marker and later rows "0". Values use six
		 * decimals, which matches readSpectrumRFCalib's field positions.
		 */
		public String convertRFTableToString(double[][] table)
		{
			if(table == null)
				return "";
			
			StringBuffer sb = new StringBuffer("");
			for(int i=0, n=table.length; i<n; i++)
			{
				sb.append(""+(i==0?MARKER_SPECTRUM_RF+";":"0;"));
				for(int j=0, m=table[i].length;j<m;j++)
				{
					sb.append(String.format(Locale.ROOT, "%s%f", j==0?"":";", table[i][j]));
				}
				sb.append("\n");
			}
			return sb.toString();
		}
		
		/**
		 * The marker line carries the index of the last row, and later rows carry their own index,
		 * so values start at field 2 as readSpectrumIFCalib expects.
		 */
		public String convertIFTableToString(double[][] table)
		{
			if(table == null)
				return "";
			
			StringBuffer sb = new StringBuffer("");
			for(int i=0, n=table.length-1; i<n+1; i++)
			{
				sb.append(String.format("%s", i==0?MARKER_SPECTRUM_IF+String.format(";%d;", n):"0;"+String.format("%d;", i)));
				for(int j=0, m=table[i].length;j<m;j++)
				{
					sb.append(String.format(Locale.ROOT, "%s%f", j==0?"":";", table[i][j]));
				}
				sb.append("\n");
			}
			return sb.toString();
		}
	}
	
	@Deprecated
	public String getSupplyCalibration()
	{
		return supplyCalibration;
	}
	
	@Deprecated
	public void setSupplyCalibration(String str)
	{
		this.supplyCalibration = str;
	}
	
	/**
	 * Adds n to every value column but not the level column, in the advanced tables only;
	 * gainCalMix is left alone. Row arrays shared between tables, as after clearCalibration, are
	 * shifted once per table that holds them.
	 */
	@Deprecated
	public void shiftCalibration(double n)
	{
		// shift calibration by n (dB)
		shiftList(gainCalAdv1G, n);
		shiftList(gainCalAdv1GPre, n);
		shiftList(gainCalAdv3G, n);
		shiftList(gainCalAdv3GIF0, n);
		shiftList(gainCalAdv3GIF1, n);
		shiftList(gainCalAdv3GIF2, n);
		shiftList(gainCalAdv3GIF3, n);
		shiftList(gainCalAdv3GIF4, n);
	}
	
	private static void shiftList(List<double[]> list, double n)
	{
		if(list != null)
		{
			for(double[] lines : list)
			for(int i=1;i<lines.length;i++)
			{
				lines[i] += n;
			}
		}
	}

	/**
	 * On first use the default headers are loaded and all four slots are marked in use. The
	 * frequency then selects the slot whose header and rows are replaced; the row arrays are
	 * stored by reference.
	 */
	public void addNewPowerCal(ArrayList<double[]> cal, double frequency, double minFrq, double maxFrq, int attenuation)
	{
		if(powerCalMulti.size == 0)
		{
			initPowerMultiCalibration();
			powerCalMulti.size = 4;
		}
		
		int idx = getMarkerPowerCalMultiIndex(frequency);
		
		double[] h = powerCalMulti.header.get(idx);
		h[1] = frequency;
		h[2] = minFrq;
		h[3] = maxFrq;
		h[4] = attenuation;
		
		ArrayList<double[]> pc = powerCalMulti.cal.get(idx);
		pc.clear();
		for(double[] a : cal)
		{
			pc.add(a);
		}
	}

	/**
	 * Thresholds at 2e9, 4.2e9 and 13e9: for example, 3e9 gives 1, 6e9 gives 2 and 2e10 gives 3.
	 */
	private int getMarkerPowerCalMultiIndex(double frequency)
	{
		int idx;
		if(frequency < 2e9)
		{
			idx = 0;
		}
		else if(frequency < 4.2e9)
		{
			idx = 1;
		}
		else if(frequency < 13e9)
		{
			idx = 2;
		}
		else
		{
			idx = 3;
		}
		return idx;
	}
}
