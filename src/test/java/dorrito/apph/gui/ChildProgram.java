/*
 * Starts the application in a child JVM and collects what it reports. run copies five shipped
 * resource files into dir and launches main of this class with the test classpath and the steps
 * passed as a system property. It waits up to 60 s and returns the "CHILD" lines followed by the
 * exit code. In the child, main starts watcher threads, calls Main.main, runs the comma-separated
 * steps in order and ends with System.exit(0), unless a step has already ended the JVM.
 */
package dorrito.apph.gui;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JWindow;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.main.Main;

/**
 * Test helper for the jobs that end the program or act at its start: runs the program in a JVM of
 * its own, with a working directory of its own that holds the files shipped in resources/, does the
 * steps given in -Dchild.steps the way a user does, and prints what it sees as "CHILD key=value".
 */
public final class ChildProgram {

	/**
	 * No instances; the class is used through its static methods and as a child's main class.
	 */
	private ChildProgram() {
	}

	/** Starts the program in a new JVM in dir and returns its "CHILD" lines once it has ended. */
	static List<String> run(File dir, String steps, String logFile, String... args) throws Exception {
		// Resolved against the parent's working directory.
		final Path shipped = Path.of("resources");
		final Path res = dir.toPath().resolve("resources");
		// Files.copy does not create parent folders, so the deepest folder, and with it res, is
		// created first.
		Files.createDirectories(res.resolve("images/splashscreen"));
		for (String f : new String[] { "b.txt", "d.txt", "v.txt", "languageFile.txt", "images/splashscreen/apph_splashscreen.bmp" })
			Files.copy(shipped.resolve(f), res.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		// The classpath of the Surefire run is preferred and java.class.path is the fallback, so
		// the child sees the test classes.
		final List<String> cmd = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dchild.steps=" + steps));
		if (logFile != null)
			cmd.add("-Dchild.logfile=" + logFile);
		cmd.add(ChildProgram.class.getName());
		cmd.addAll(List.of(args));
		final File out = new File(dir, "child.out");
		// stderr is merged into child.out, so a failure message includes the child's stack traces
		// along with its CHILD lines.
		final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// A child still running after 60 s is killed, and its whole output goes into the
		// AssertionError.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("program did not end: " + Files.readString(out.toPath()));
		}
		final List<String> lines = new ArrayList<>();
		// The first 6 characters, "CHILD ", are stripped, leaving "key=value".
		for (String l : Files.readAllLines(out.toPath()))
			if (l.startsWith("CHILD "))
				lines.add(l.substring(6));
		// The exit code comes last; tests look for "exit=0".
		lines.add("exit=" + p.exitValue());
		return lines;
	}

	public static void main(String[] args) throws Exception {
		final AtomicBoolean splash = new AtomicBoolean();
		// Polls every 10 ms until the main window shows, and records whether any visible JWindow
		// appeared meanwhile. The daemon flag keeps it from holding the JVM open.
		daemon(() -> {
			while (Gui.gui == null || !Gui.gui.isShowing()) {
				for (Window w : Window.getWindows())
					if (w instanceof JWindow && w.isShowing())
						splash.set(true);
				sleep(10);
			}
		});
		final String logFile = System.getProperty("child.logfile");
		if (logFile != null)
			daemon(() -> {
				try {
					SwingDriver.chooseFile(new File(logFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

		Main.main(args);
		// Reports whether a JWindow was seen before Main.main returned.
		say("splash", splash.get());

		// An unset property yields one empty step, which falls to the default case; unknown steps
		// are ignored too.
		for (String step : System.getProperty("child.steps", "").split(",")) {
			switch (step) {
			case "trace":
				addTrace();
				break;
			case "bounds":
				SwingDriver.runEdt(() -> {
					// The frame is set to NORMAL first so setBounds applies to a window that is
					// not maximized; ExitAndLanguageJobTest expects these bounds after a restart.
					Gui.gui.setExtendedState(Frame.NORMAL);
					Gui.gui.setBounds(37, 41, 900, 700);
				});
				break;
			case "report":
				SwingDriver.runEdt(() -> {
					say("bounds", Gui.gui.getX() + "," + Gui.gui.getY() + "," + Gui.gui.getWidth() + "," + Gui.gui.getHeight());
					say("plots", pnPlots());
				});
				break;
			case "pipe":
				// not on Windows: the program says it runs the pipe in simulation mode (one "start")
				SwingDriver.waitUntil("pipe started", () -> NamedPipe.PIPE_ACTIVE);
				say("pipeMessage", SwingDriver.answerOptionPane(JOptionPane.OK_OPTION).replace('\n', ' '));
				SwingDriver.waitUntil("pipe ended", () -> !NamedPipe.PIPE_ACTIVE);
				say("pipeEnded", true);
				break;
			case "russian":
				// The program is expected to end the JVM itself; the 30 s sleeps give it time,
				// after which the loop carries on.
				SwingDriver.clickLater(SwingDriver.menuItem(Lang.get(Str.MENU_FILE_SETTINGS_LANGUAGE_RU)));
				say("languageMessage", SwingDriver.answerOptionPane(JOptionPane.OK_OPTION));
				sleep(30000);
				break;
			case "exit":
				SwingDriver.clickLater(SwingDriver.menuItem(Lang.get(Str.MENU_FILE_EXIT)));
				sleep(30000);
				break;
			default:
				break;
			}
		}
		// Ends the child even when Swing threads would keep it alive.
		System.exit(0);
	}

	private static int pnPlots() {
		return Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE).getPlotPanel().getPlots().size();
	}

	private static void addTrace() throws Exception {
		// 50 offsets 10^(i/7) from 1 Hz up to 10^7 Hz, each at -80 - 10·log10(f) dBc/Hz; for
		// example, 10 Hz gives -90.
		final double[][] d = new double[2][50];
		for (int i = 0; i < 50; i++) {
			d[0][i] = Math.pow(10, i / 7.0);
			d[1][i] = -80 - 10 * Math.log10(d[0][i]);
		}
		final PlotInfo info = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE, 1, 1e8, 5, 0, 1, 1,
				new APAxes("Offset", "L", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null),
				1, 1, 1, 1, 1, false, 0, 0, 0, "SN", "FW", "DESC", "GUI");
		ConfigManager.setTrace(d, null, false, info, new ArrayList<>());
		// An empty task: it returns once the EDT has run the work queued before it, so the import
		// sees the new trace.
		SwingDriver.runEdt(() -> {
		});
		ConfigManager.importTraceToPlots();
		// Waits until the absolute phase-noise tab holds exactly one plot.
		SwingDriver.waitUntil("trace in the plot", () -> pnPlots() == 1);
	}

	private static void say(String key, Object value) {
		System.out.println("CHILD " + key + "=" + value);
	}

	private static void daemon(Runnable r) {
		final Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			// An interrupt is swallowed and only ends the sleep early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Used by tests to read files the child wrote.
	 */
	static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}
}
