// A stand-in for the measurement instrument (not the device): it answers the program's LAN protocol
// on TCP port 18 with values computed from a simulated source (see SimulatedSource), echoes set
// values, answers the LAN device search (UDP port 9998) and never enables a paid option by itself.
package dorrito.stub.instrument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Start: {@code java -cp <classes> dorrito.stub.instrument.InstrumentStandIn [port]} (default 18), then
 * connect the program to 127.0.0.1. Tests: {@code new InstrumentStandIn().start(port)} ... {@code stop()}.
 */
public class InstrumentStandIn {

	public static final int DEFAULT_PORT = 18;
	/** UDP port of the program's LAN search (an empty broadcast). */
	public static final int SEARCH_PORT = 9998;
	/** Model APPH20G, portable, analog board 2D, 15 V supply, ADFPGA 2A, internal reference APPHIS 2B. */
	public static final String DEFAULT_SERIAL = "221-016306900-0001";
	public static final String DEFAULT_FIRMWARE = "0.4.180";

	private final SimulatedSource src = new SimulatedSource();
	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private volatile String company = "Dorrito", hostName = "STANDIN", serial = DEFAULT_SERIAL,
			firmware = DEFAULT_FIRMWARE, model = "APPH20G";
	private volatile List<String> options = new ArrayList<>();
	private volatile byte[] calTable = emptyCalibTable().getBytes(StandardCharsets.US_ASCII);
	private volatile byte[] licence = new byte[0];
	private volatile String board = "A";
	private volatile long counterLastRead;
	private volatile int specIterations;
	/** A transient capture waits for a trigger that the step never gives (until ABOR). */
	private volatile boolean fvstWaiting;
	/** Results done since INIT (one per CALC:WAIT:AVER / CALC:VCO:WAIT), waits still to time out, error of the next wait. */
	private volatile int resultsDone, waitTimeouts;
	private volatile String waitError, pendingError;
	private volatile double lowPowerDbm = -30, overloadDbm = 20;
	private ServerSocket server;
	private DatagramSocket search;
	private final List<Socket> clients = new ArrayList<>();
	private Thread acceptor;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		InstrumentStandIn s = new InstrumentStandIn();
		s.start(port);
		System.out.printf("Instrument stand-in (%s, serial %s, firmware %s) listening on port %d%n",
				s.model, s.serial, s.firmware, s.getPort());
		try {
			Thread.currentThread().join(); // serve until the process is ended
		} catch (InterruptedException e) {
			s.stop();
		}
	}

	// ---------------------------------------------------------------- API for tests

	/** Listens on the port (0 = any free port) in a background thread. */
	public synchronized void start(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getByName("0.0.0.0"));
		Thread t = new Thread(this::acceptLoop, "instrument-stand-in");
		t.setDaemon(true);
		t.start();
		acceptor = t;
		search = new DatagramSocket(null);
		search.setReuseAddress(true); // the program's search binds the same port
		search.bind(new InetSocketAddress(SEARCH_PORT));
		DatagramSocket d = search;
		Thread u = new Thread(() -> answerSearch(d), "instrument-stand-in-search");
		u.setDaemon(true);
		u.start();
	}

	public synchronized void stop() {
		try {
			if (server != null) server.close();
			if (search != null) search.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (clients) {
			for (Socket c : clients) try { c.close(); } catch (IOException e) { /* closing anyway */ }
			clients.clear();
		}
		// the port is released only when the accepting thread has left accept()
		try { if (acceptor != null) acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	public int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	/** Sets the list *OPT? reports (e.g. "AM", "TSTAB"); empty by default. */
	public void setOptions(String... opts) {
		options = new ArrayList<>(List.of(opts));
	}

	public void setIdentity(String company, String hostName, String serial, String firmware) {
		this.company = company;
		this.hostName = hostName;
		this.serial = serial;
		this.firmware = firmware;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setCarrier(double hz) { src.carrierHz = hz; }
	public void setPower(double dBm) { src.powerDbm = dBm; }
	public void setSourceOn(boolean on) { src.sourceOn = on; }

	/** L(f) = level at 10 kHz with slope (dB/decade), added in power to a white floor (all dBc/Hz). */
	public void setPhaseNoise(double at10kHz, double slopePerDecade, double floor) {
		src.pnAt10k = at10kHz;
		src.pnSlope = slopePerDecade;
		src.pnFloor = floor;
	}

	public double phaseNoiseAt(double offsetHz) { return src.phaseNoise(offsetHz); }

	/** STAT:QUES:POW:COND? sets bit 1 (low power) at or below lowDbm and bit 0 (overload) above overloadDbm. */
	public void setPowerLimits(double lowDbm, double overloadDbm) {
		lowPowerDbm = lowDbm;
		this.overloadDbm = overloadDbm;
	}

	/** The next n waits (CALC:WAIT:AVER, CALC:VCO:WAIT) time out: SYST:ERR:ALL? answers -393416 and no result is added. */
	public void setWaitTimeouts(int n) { waitTimeouts = n; }

	/** The next wait fails with this error (e.g. "-200,\"Execution error\"") for SYST:ERR:ALL?; null for none. */
	public void setWaitError(String error) { waitError = error; }
	public void setTransientStep(double hz) { src.transientStepHz = hz; }
	/** A spur of dBc at offsetHz in the FFT stages' phase noise (dBc -infinity: none). */
	public void setSpur(double offsetHz, double dBc) { src.spurHz = offsetHz; src.spurDbc = dBc; }
	/** Relative drift per second and relative white noise per gate of the frequency the counters see. */
	public void setCounterDrift(double perS, double noise) { src.driftPerS = perS; src.counterNoise = noise; }
	public void setReferenceSensitivity(double hzPerV) { src.refSensHzPerV = hzPerV; }

	/** The last value set with a command header, e.g. "SENS:FREQ" (long or short form); null if never set. */
	public String getSetting(String header) {
		return settings.get(key(header));
	}

	private static final Pattern LONG_MNEMONIC = Pattern.compile("(?<![A-Z])([A-Z]{3})([A-Z])[A-Z]+");

	/**
	 * A header in the one form the stand-in stores and looks it up under, as SCPI treats the long and
	 * short form alike: each mnemonic longer than 4 letters cut to its first 4 (3 if the 4th is a
	 * vowel), a digit suffix kept (SENS:PN:FREQ:START -> SENS:PN:FREQ:STAR). Headers below are written so.
	 */
	static String key(String head) {
		return LONG_MNEMONIC.matcher(head.toUpperCase(Locale.ROOT))
				.replaceAll(m -> m.group(1) + ("AEIOU".indexOf(m.group(2).charAt(0)) < 0 ? m.group(2) : ""));
	}

	public byte[] getUploadedLicence() { return licence.clone(); }

	/** The text ConfigManager.getEmptyCalibTable() writes. */
	public static String emptyCalibTable() {
		StringBuilder t = new StringBuilder("33000 ; 0;0.1;2000000\n");
		for (int g = 0; g <= 60; g += 10) t.append(String.format("0;%2d;0;0 \n0;%2d;0;0\n", g, g));
		return t.toString();
	}

	// ---------------------------------------------------------------- connection

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				synchronized (clients) { clients.add(s); }
				Thread t = new Thread(() -> serve(s), "instrument-stand-in-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers each empty datagram (the program's LAN search) with the identity in the columns APDevice reads. */
	private void answerSearch(DatagramSocket d) {
		byte[] buf = new byte[1000];
		while (!d.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				d.receive(p);
				if (p.getLength() > 0) continue; // another device's answer
				byte[] r = String.format("%-21.21s%-30.30s%-30.30s%-30.30s", model, hostName, serial, firmware).getBytes(StandardCharsets.US_ASCII);
				d.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed, or the reply could not be sent
			}
		}
	}

	private void serve(Socket s) {
		try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			String line;
			while ((line = readLine(in)) != null) {
				for (String part : line.split(";")) {
					String cmd = part.trim();
					while (cmd.startsWith(":")) cmd = cmd.substring(1);
					if (cmd.isEmpty()) continue;
					byte[] reply = handle(cmd, in);
					if (reply != null) {
						out.write(reply);
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			synchronized (clients) { clients.remove(s); }
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
		if (c < 0 && b.size() == 0) return null;
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** A binary frame as the program sends it: int32 header length, header, int32 data length, data. */
	private static byte[] readFrame(InputStream in) throws IOException {
		int h = readInt(in);
		in.readNBytes(Math.max(0, h));
		int n = readInt(in);
		byte[] d = in.readNBytes(Math.max(0, n));
		if (d.length < n) throw new EOFException();
		return d;
	}

	private static int readInt(InputStream in) throws IOException {
		byte[] b = in.readNBytes(4);
		if (b.length < 4) throw new EOFException();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	static byte[] frame(byte[] data) {
		byte[] f = new byte[8 + data.length];
		SimulatedSource.putInt(f, 4, data.length);
		System.arraycopy(data, 0, f, 8, data.length);
		return f;
	}

	static byte[] block(byte[] data) {
		String len = Integer.toString(data.length);
		byte[] head = ("#" + len.length() + len).getBytes(StandardCharsets.US_ASCII);
		byte[] b = new byte[head.length + data.length];
		System.arraycopy(head, 0, b, 0, head.length);
		System.arraycopy(data, 0, b, head.length, data.length);
		return b;
	}

	private static byte[] text(String s) {
		return (s + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	// ---------------------------------------------------------------- commands

	/** Handles one command; returns the bytes of the reply (queries only), else null. */
	private byte[] handle(String cmd, InputStream in) throws IOException {
		int sp = cmd.indexOf(' ');
		String head = key(sp < 0 ? cmd : cmd.substring(0, sp));
		String arg = sp < 0 ? "" : cmd.substring(sp + 1).trim();
		if (head.endsWith("?")) return query(head.substring(0, head.length() - 1), arg.toUpperCase(Locale.ROOT));
		set(head, arg, in);
		return null;
	}

	private void set(String head, String arg, InputStream in) throws IOException {
		switch (head) {
		case "DIAG:CAL:WRIT": calTable = readFrame(in); return;
		case "DIAG:LIC:WRIT": licence = readFrame(in); return; // stored only: it never enables an option
		case "DIAG:FW:DATA": readFrame(in); return;
		case "CONF:NOIS:BOAR": board = arg.toUpperCase(Locale.ROOT).startsWith("B") ? "B" : "A"; break;
		case "SENS:PN:IFG": store("CONF:NOIS:GAIN", arg); break;
		case "CONF:NOIS:GAIN": store("SENS:PN:IFG", arg); break;
		case "DIAG:CNTR:STAR": src.resetCounter(); counterLastRead = System.currentTimeMillis(); break;
		case "INIT": specIterations = 0; resultsDone = 0; break;
		case "DIAG:FVST:CAPT": fvstWaiting = Double.isNaN(fvstStepStart()); break;
		case "ABOR": fvstWaiting = false; break;
		case "CALC:WAIT:AVER": case "CALC:VCO:WAIT":
			if (waitError != null) { pendingError = waitError; waitError = null; }
			else if (waitTimeouts > 0) { waitTimeouts--; pendingError = "-393416,\"Timeout\""; }
			else resultsDone++;
			break;
		case "*RST": settings.clear(); break;
		default: break;
		}
		store(head, arg);
	}

	private void store(String head, String arg) {
		settings.put(head, arg);
		settings.put(board + "|" + head, arg);
	}

	private String get(String head) {
		String v = settings.get(board + "|" + head);
		return v != null ? v : settings.get(head);
	}

	private double num(String head, double def) {
		String v = get(head);
		if (v == null) return def;
		try {
			return Double.parseDouble(v.trim().split("[ ,]")[0]);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private double boardNum(String b, String head, double def) {
		String v = settings.get(b + "|" + head);
		if (v == null) return num(head, def);
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String fmt(double v) {
		return Double.toString(v).replace("E", "e");
	}

	/** Set frequency of the references (SENS:FREQ sets both boards), the carrier when never set. */
	private double setFreq(String b) {
		String v = settings.get("SENS:FREQ");
		return v == null ? src.carrierHz : Double.parseDouble(v.trim());
	}

	/**
	 * Frequency of a board's reference in the samples: the set frequency, or with the external reference
	 * (SENS:PN:REF EXT) the carrier at the middle of its tune range (SOUR:TUNE:REFn:MIN/MAX), moved by
	 * extRefSensHzPerV per volt of the board's tune voltage (SOUR:TUNE:EXT:VOLT).
	 */
	private double refFreq(String b) {
		if (!externalRef()) return setFreq(b);
		String r = "SOUR:TUNE:REF" + (b.equals("A") ? 1 : 2);
		double mid = (num(r + ":MIN", 0) + num(r + ":MAX", 21)) / 2;
		return src.carrierHz + src.extRefSensHzPerV * (boardNum(b, "SOUR:TUNE:EXT:VOLT", mid) - mid);
	}

	private boolean externalRef() {
		return String.valueOf(settings.get("SENS:PN:REF")).toUpperCase(Locale.ROOT).startsWith("EXT");
	}

	/** A board locks when its loop is closed (not OPEN/EXTO) and the carrier lies within the pull-in range. */
	private boolean locked(String b) {
		String m = settings.getOrDefault(b + "|DIAG:PN:MODE", settings.getOrDefault("DIAG:PN:MODE", "OPEN")).toUpperCase(Locale.ROOT);
		boolean closed = !(m.startsWith("OPEN") || m.startsWith("EXTO"));
		return closed && src.sourceOn && src.beatAmplitude(0) > 1e-3 && Math.abs(setFreq(b) - src.carrierHz) < 10 * src.refSensHzPerV;
	}

	private static final double[] LOOP_CAPS = { 1e-8, 2e-7, 9.4e-7, 3.76e-6 };

	/** Natural frequency (Hz) and damping of board A's loop from R1, R2, C and K = (pp/2) * 2 pi sens; {0,0} unknown. */
	private double[] loop() {
		double r1 = boardNum("A", "DIAG:PN:LOOP:R1", 0), r2 = boardNum("A", "DIAG:PN:LOOP:R2", 0);
		int c = (int) boardNum("A", "DIAG:PN:LOOP:C", 0);
		if (r1 <= 0 || c < 1 || c > LOOP_CAPS.length || !locked("A")) return new double[] { 0, 0 };
		double k = src.beatAmplitude(0) * 2 * Math.PI * src.refSensHzPerV;
		double wn = Math.sqrt(k / (r1 * LOOP_CAPS[c - 1]));
		return new double[] { wn / (2 * Math.PI), r2 * LOOP_CAPS[c - 1] * wn / 2 };
	}

	private byte[] query(String head, String arg) {
		double gain = num("CONF:NOIS:GAIN", 0);
		double f = src.carrierHz;
		boolean on = src.sourceOn;
		switch (head) {
		case "*IDN": return text(company + "," + hostName + "," + serial + "," + firmware);
		case "*OPT": return text(model + (options.isEmpty() ? "" : "," + String.join(",", options)));
		// *OPC? answers 1 at once. Under IEEE 488.2 it answers 1 only when all pending operations
		// have completed, so here it never waits for an average, a correlation or a transient
		// capture.
		case "*OPC": return text("1");
		// These answer 0 without any check. Under IEEE 488.2, *TST? runs a self-test and reports
		// its result, *ESR? returns and clears the standard event status register, and *STB? reads
		// the status byte.
		case "*TST": case "*ESR": case "*STB": return text("0");
		case "SYST:ERR:ALL": case "SYST:ERR":
			// Only one pending error is held, and a new one replaces it. SCPI keeps a first-in,
			// first-out error queue, and SYST:ERR:ALL? returns every queued error at once, whereas
			// here it returns one error, as SYST:ERR? does. With no pending error, the answer
			// depends only on whether the source is on.
			if (pendingError != null) { String e = pendingError; pendingError = null; return text(e); }
			return text(on ? "0,\"No error\"" : "-230,\"Data corrupt or stale: no signal\"");
		case "DIAG:CAL:READ": return frame(calTable);
		case "DIAG:LIC:READ": return frame(licence);
		case "MEAS:NOIS": {
			int n = (int) num("CONF:NOIS:SAMP", 1024), div = (int) Math.max(1, num("CONF:NOIS:DIV", 1));
			int ch = (int) Math.max(1, Math.min(2, num("CONF:NOIS:CHAN", 2)));
			n = Math.max(1, Math.min(n, 1 << 21));
			double[] set = { refFreq("A"), refFreq("B") };
			// additive mode with the external path: both mixer inputs come from the same source, so
			// the mixers sit in quadrature and show the noise around 0 V as a locked board does
			boolean quad = "APN".equalsIgnoreCase(settings.get("SENS:MODE")) && externalRef();
			boolean[] lk = { quad || locked("A"), quad || locked("B") };
			return frame(src.timeSamples(n, div, ch, set, lk, gain, Math.max(loop()[0], 10)));
		}
		case "DIAG:COMP": case "SENS:TRAN:ROSC:LOCK": case "SENS:ADC:ROSC:LOCK": case "SENS:SPEC:TEST:ROSC:LOCK":
		case "SOUR:ROSC:INT:MODE:READ": case "MEAS:NOIS:VAL": return text("1");
		case "STAT:OPER:COND": return text(fvstWaiting ? "1" : "0");
		case "STAT:QUES:POW:COND": return text(Integer.toString((on && src.powerDbm > overloadDbm ? 1 : 0) | (!on || src.powerDbm <= lowPowerDbm ? 2 : 0)));
		case "CALC:FREQ": case "CALC:FREQ:RAW": return text(fmt(on ? f : 0));
		case "CALC:POW": case "SOUR:POW:RAW": return text(fmt(on ? src.powerDbm : -100));
		case "SOUR:POW": return text(fmt(on ? src.powerDbm : -40));
		case "SOUR:POW:REF": return text("7");
		case "SENS:FREQ": return text(get(head) != null ? get(head) : fmt(setFreq(board)));
		case "CONF:NOIS:FS": return text(fmt(SimulatedSource.BASE_FS));
		case "CONF:NOIS:GAIN:LIST": return text("0,12,20,32,44,56");
		case "DIAG:PN:LOOP:CAP:LIST": return text("1e-8,2e-7,9.4e-7,3.76e-6");
		case "DIAG:PN:FD:STAG": return text(arg.startsWith("MAX") ? "9" : fmt(num("DIAG:PN:FD:STAG", 9)));
		case "DIAG:PN:VTUN": {
			double v = locked(board) ? src.vTuneCenter + (f - setFreq(board)) / src.refSensHzPerV : 0;
			return text(String.format(Locale.ROOT, "%.3f", Math.max(0, Math.min(21, v))));
		}
		case "SENS:PN:REF1:SENS": case "SENS:PN:REF2:SENS": case "DIAG:PN:VCO:SENS": case "SOUR:FM:SENS":
			return text(get(head) != null ? get(head) : fmt(src.refSensHzPerV));
		case "SENS:PN:LOB": return text(fmt(loop()[0]));
		case "SENS:PN:FREQ": case "SENS:AN:FREQ": case "SENS:FN:FREQ": case "SENS:SPEC:TEST:FREQ:STOP":
			if (arg.startsWith("MAX")) return text("2e10");
			if (arg.startsWith("MIN")) return text("1e6");
			break;
		case "DIAG:BUIL": return text("Jan 1 2024, 12:00:00");
		case "CALC:PN:TRAC:SPOT": return text(fmt(src.phaseNoise(num("SENS:PN:FREQ:SPOT", 1e4))));
		case "SENS:SPEC:TEST:RBW": return text(fmt(specRbw()));
		case "CALC:SPEC:ITER": return text(Integer.toString(++specIterations));
		case "CALC:VCO:ITER": return text(Integer.toString(Math.min(resultsDone, (int) num("SENS:VCO:VOLT:POIN", 10))));
		case "CALC:AN:PREL:AVER": case "CALC:AN:PREL:CORR": case "CALC:FN:PREL:AVER": case "CALC:FN:PREL:CORR":
		case "CALC:PN:PREL:AVER": case "CALC:PN:PREL:CORR": { // averages run inside each correlation
			String kind = head.substring(5, 7);
			int nAvg = (int) Math.max(1, num("SENS:" + kind + ":AVER", 1)), k = Math.min(resultsDone, nAvg * (int) Math.max(1, num("SENS:" + kind + ":CORR", 1)));
			int corr = (k + nAvg - 1) / nAvg;
			return text(Integer.toString(head.endsWith("CORR") ? corr : k - Math.max(0, corr - 1) * nAvg));
		}
		case "DIAG:CNTR:BYTE": return text(Integer.toString(32 * counterRecordsDue()));
		case "DIAG:CNTR:READ": {
			int n = counterRecordsDue();
			counterLastRead = System.currentTimeMillis();
			boolean ddc = "ON".equalsIgnoreCase(settings.get("DIAG:CNTR:DDC:STAT"));
			return block(src.counterRecords(n, num("DIAG:CNTR:GATE", 0.01), num("SENS:FREQ", src.carrierHz + 1e5),
					ddc ? num("DIAG:CNTR:DDC:PINC", 0) / (4e-9 * 4294967296.0) : 0));
		}
		case "DIAG:FVST:READ:A": case "DIAG:FVST:READ:B": {
			String b = head.substring(head.length() - 1);
			double[] c = fvstChannel(b);
			double t0 = fvstStepStart();
			if (Double.isNaN(t0)) t0 = 0.1 * fvstSamples(b) * fvstDiv(b) / SimulatedSource.BASE_FS;
			return frame(src.transientFrame(fvstSamples(b), fvstDiv(b), c[0], c[1], c[2] != 0, t0));
		}
		default: break;
		}
		if (head.matches("MEM:RAM:FD\\d:READ")) {
			int k = head.charAt(10) - '0';
			if ("SPEC".equalsIgnoreCase(settings.get("SENS:MODE"))) // board A's LO: set frequency plus the offset (after the prescaler)
				return frame(src.spectrumStage(k, (int) Math.max(2, num("DIAG:PN:FD" + k + ":SAMP", 1024)),
						Math.abs(setFreq("A") + num("DIAG:SPEC:FREQ:OFFS", 0) * num("SOUR:FREQ:PRE", 1) - src.carrierHz) / num("SOUR:FREQ:PRE", 1)));
			double[] lp = loop();
			// the FFT memory holds channel 1, whatever analog board is selected for settings
			return frame(src.fftStage(k, (int) Math.max(2, num("DIAG:PN:FD" + k + ":SAMP", 1024)),
					(int) num("DIAG:PN:FD" + k + ":CORR", 1), boardNum("A", "CONF:NOIS:GAIN", gain), num("SOUR:FREQ:PRE", 1), lp[0], lp[1],
					"BN".equalsIgnoreCase(settings.get("SENS:MODE")), "XCOR".equalsIgnoreCase(settings.get("DIAG:PN:FD:CHAN"))));
		}
		if (head.matches("MEAS:SUPP\\d:CURR")) {
			String n = head.substring(9, 10);
			return text(fmt(supplyOn(n) ? num("SOUR:SUPP" + n + ":VOLT", 0) / 100 : 0)); // a 100 ohm load
		}
		if (head.matches("SENS:VCO:TEST:PN:OFFS\\d")) { // n-th offset of the list set, 0 beyond it; decades from 1 kHz when never set
			int n = head.charAt(head.length() - 1) - '0';
			int set = settings.containsKey("SENS:VCO:TEST:PN:OFFS") ? settings.get("SENS:VCO:TEST:PN:OFFS").split(",").length : 4;
			return text(fmt(n <= set ? vcoOffset(Integer.toString(n)) : 0));
		}
		if (head.matches("SOUR:SUPP\\d:VOLT") && !arg.isEmpty()) return text(arg.startsWith("MAX") ? "15" : "0");
		byte[] list = floatList(head, arg);
		if (list != null) return list;
		String v = get(head);
		return text(v != null ? v : defaultAnswer(head));
	}

	private int fvstSamples(String b) {
		return (int) Math.max(1, Math.min(num("DIAG:FVST:SAMP:" + b, 1024), 1 << 22));
	}

	private int fvstDiv(String b) {
		return (int) Math.max(1, num("DIAG:FVST:DIV:" + b, 1));
	}

	/**
	 * Divider, reference frequency (0: none) and AM flag of a transient channel: channel A counts the
	 * input after the wideband divider, a narrowband channel (B, or A in mono mode) the beat with its
	 * board's set frequency; in mono mode B demodulates AM.
	 */
	private double[] fvstChannel(String b) {
		boolean mono = "ON".equalsIgnoreCase(settings.get("DIAG:FVST:DEM:MONO"));
		boolean am = String.valueOf(settings.get("DIAG:FVST:DEM:" + b)).toUpperCase(Locale.ROOT).startsWith("AM");
		double pre = num("SOUR:FREQ:PRE", 1);
		if (b.equals("A") && !mono) return new double[] { num("DIAG:MUX:DIV", 1) * pre, 0, 0 };
		return new double[] { pre, setFreq(b), am ? 1 : 0 };
	}

	/**
	 * Start (s) of the transient step in the record: at 10 % without a trigger (IMM), on the trigger
	 * offset (samples) with the external trigger (it fires at the step), else where the trigger
	 * channel crosses its level (DIAG:FVST:LEV, MODE POS rising / NEG falling) on the offset; NaN if
	 * the trigger never fires. Both channels share samples, divider and offset, as the program sets them.
	 */
	private double fvstStepStart() {
		String trig = settings.getOrDefault("DIAG:FVST:TRIG", "IMM").trim().toUpperCase(Locale.ROOT);
		if (trig.startsWith("IMM")) return 0.1 * fvstSamples("A") * fvstDiv("A") / SimulatedSource.BASE_FS;
		String c = trig.startsWith("B") ? "B" : "A";
		double offs = latest("DIAG:FVST:OFFS:" + c);
		if (trig.startsWith("EXT")) return src.sourceOn ? offs * fvstDiv(c) / SimulatedSource.BASE_FS : Double.NaN;
		double[] ch = fvstChannel(c);
		if (ch[2] != 0) return Double.NaN; // the amplitude does not step
		boolean rising = !settings.getOrDefault("DIAG:FVST:MODE", "POS").trim().toUpperCase(Locale.ROOT).startsWith("NEG");
		return src.triggeredStepStart(fvstSamples(c), fvstDiv(c), ch[0], ch[1], latest("DIAG:FVST:LEV"), rising, offs);
	}

	/** The value last set with the header on any board, 0 if none. */
	private double latest(String head) {
		try {
			return Double.parseDouble(settings.getOrDefault(head, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean supplyOn(String n) {
		return "1".equals(get("SOUR:SUPP" + n + ":STAT")) || "ON".equalsIgnoreCase(get("SOUR:SUPP" + n + ":STAT"));
	}

	private int counterRecordsDue() {
		double gate = Math.max(num("DIAG:CNTR:GATE", 0.01), 1e-5);
		return (int) Math.min(5000, (System.currentTimeMillis() - counterLastRead) / 1000.0 / gate);
	}

	/** Float lists (#-blocks) of the ATE traces, computed from the source; null if head is none. */
	private byte[] floatList(String head, String arg) {
		double[] y;
		if (head.matches("CALC:(AN|FN|PN):TRAC:(FREQ|NOIS|IMAG|POW)")) {
			String kind = head.split(":")[1];
			double start = num("SENS:" + kind + ":FREQ:STAR", 10);
			double stop = num("SENS:" + kind + ":FREQ:STOP", Double.parseDouble(defaultAnswer("SENS:" + kind + ":FREQ:STOP")));
			int decades = (int) Math.max(1, Math.ceil(Math.log10(stop / Math.max(start, 1e-3))));
			double[] x = SimulatedSource.logAxis(start, stop, 1 + 10 * decades * (int) Math.max(1, num("SENS:" + kind + ":PPD", 1)));
			if (head.endsWith("FREQ")) y = x;
			else if (head.endsWith("IMAG")) y = SimulatedSource.linAxis(-180, -180, x.length);
			else if (head.endsWith("POW")) y = SimulatedSource.linAxis(src.powerDbm, src.powerDbm, x.length);
			else y = src.noiseTrace(x, kind.equals("AN") ? -10 : 0, resultsDone);
		} else if (head.matches("CALC:PN:TRAC:SPUR:(FREQ|POW)")) {
			y = new double[0];
		} else if (head.matches("CALC:SPEC:TRAC:(FREQ|SPEC)")) {
			// frequencies relative to the start frequency; each point shows the peak within its bin
			double[] x = specAxis();
			y = head.endsWith("FREQ") ? SimulatedSource.linAxis(0, x[x.length - 1] - x[0], x.length)
					: src.spectrum(x, specRbw(), (x[x.length - 1] - x[0]) / (x.length - 1));
		} else if (head.matches("CALC:VCO:TRAC:(VOLT|FREQ|ISUP|KPUS|KVCO|PN|POW)")) {
			double[] v = SimulatedSource.linAxis(num("SENS:VCO:VOLT:STAR", 0), num("SENS:VCO:VOLT:STOP", 10),
					(int) num("SENS:VCO:VOLT:POIN", 10));
			double kvco = 10e6, mid = (v[0] + v[v.length - 1]) / 2; // a VCO of 10 MHz/V around the carrier
			y = new double[v.length];
			for (int i = 0; i < v.length; i++) {
				switch (head.substring(14)) {
				case "VOLT": y[i] = v[i]; break;
				case "FREQ": y[i] = src.carrierHz + kvco * (v[i] - mid); break;
				case "ISUP": y[i] = supplyOn("1") ? num("SOUR:SUPP1:VOLT", 5) / 100 : 0; break;
				case "KPUS": y[i] = 1e6; break;
				case "KVCO": y[i] = kvco; break;
				case "POW": y[i] = src.powerDbm - 0.1 * Math.abs(v[i] - mid); break;
				default: y[i] = src.phaseNoise(vcoOffset(arg)) + 0.3 * src.gauss(); break;
				}
				if (i >= resultsDone) y[i] = -1000; // tune point not measured yet
			}
		} else return null;
		return block(SimulatedSource.floats(y));
	}

	private double[] specAxis() {
		return SimulatedSource.linAxis(num("SENS:SPEC:TEST:FREQ:STAR", 2e9), num("SENS:SPEC:TEST:FREQ:STOP", 1e10),
				(int) num("SENS:SPEC:TEST:POIN", 1000));
	}

	/** The resolution bandwidth set, or with SENS:SPEC:TEST:RBW:AUTO ON the point spacing. */
	private double specRbw() {
		double[] x = specAxis();
		if ("ON".equalsIgnoreCase(settings.get("SENS:SPEC:TEST:RBW:AUTO"))) return Math.max(1, (x[x.length - 1] - x[0]) / (x.length - 1));
		return num("SENS:SPEC:TEST:RBW", 1000);
	}

	/** Offset of PN index 1..8 from the list set with SENS:VCO:TEST:PN:OFFS (defaults to decades from 1 kHz). */
	private double vcoOffset(String idx) {
		int i = 1;
		try { i = Integer.parseInt(idx.trim()); } catch (NumberFormatException e) { /* first */ }
		String[] l = settings.getOrDefault("SENS:VCO:TEST:PN:OFFS", "").split(",");
		try { return Double.parseDouble(l[i - 1].trim()); } catch (RuntimeException e) { return Math.pow(10, 2 + i); }
	}

	private String defaultAnswer(String head) {
		switch (head) {
		case "SENS:MODE": return "PN";
		case "SENS:PN:REF": return "NORM";
		case "SYST:COMM:LAN:MAC": return "\"02:00:00:00:00:12\"";
		case "SYST:COMM:LAN:IP": return "\"127.0.0.1\"";
		case "SYST:COMM:LAN:SUBN": return "\"255.0.0.0\"";
		case "SYST:COMM:LAN:GATE": return "\"0.0.0.0\"";
		case "SYST:COMM:LAN:CONF": return "DHCP";
		case "SOUR:TUNE:REF1:MAX": case "SOUR:TUNE:REF2:MAX": return "21";
		case "SOUR:FREQ:PRE": return "1";
		case "SOUR:FREQ:PRE:AUTO": return "ON";
		case "DIAG:PRET": return "1000";
		case "DIAG:IF:PATH": return "BP100M";
		case "SENS:FREQ:RANG": return "AUTO";
		case "DIAG:CNTR:GATE": return "0.01";
		case "DIAG:CAL:DATE": return "2024/01/01";
		case "SENS:SPEC:TEST:FREQ:STAR": return "2e9";
		case "SENS:SPEC:TEST:FREQ:STOP": return "1e10";
		case "SENS:SPEC:TEST:POIN": return "1000";
		case "SENS:SPEC:TEST:ITER": return "1";
		case "SENS:AN:FREQ:STAR": case "SENS:PN:FREQ:STAR": case "SENS:FN:FREQ:STAR": return "10";
		case "SENS:AN:FREQ:STOP": return "1e7";
		case "SENS:PN:FREQ:STOP": case "SENS:FN:FREQ:STOP": return "1e8"; // the instrument's offset range
		case "SENS:VCO:VOLT:POIN": return "10";
		case "SENS:VCO:VOLT:STOP": return "10";
		case "SENS:VCO:TYPE": return "VCO";
		case "SENS:VCO:TEST:FREQ": case "SENS:VCO:TEST:ISUP": case "SENS:VCO:TEST:KPUS": case "SENS:VCO:TEST:KVCO":
		case "SENS:VCO:TEST:PN": case "SENS:VCO:TEST:POW": return "1";
		default: return head.startsWith("DIAG:TEMP") ? "40" : head.matches("SENS:\\w+:(AVER|CORR)") ? "1" : "0"; // at least one average/correlation
		}
	}
}
