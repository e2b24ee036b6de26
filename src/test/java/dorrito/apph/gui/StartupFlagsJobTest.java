package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the command-line flags -e (no splash), -l/-log (log to a file), -o/-output with -p/-pipe. */
class StartupFlagsJobTest {

	@Test
	void logFlagAsksForTheLogFileAndLogsTheStartIntoItWithSplash(@TempDir Path dir) throws Exception {
		final File log = dir.resolve("start.log").toFile();
		// Without -e the splash is expected; the child reports its state as "key=value" lines in
		// out.
		final List<String> out = ChildProgram.run(dir.toFile(), "exit", log.getPath(), "-log");

		assertTrue(out.contains("splash=true"), out.toString());
		assertTrue(out.contains("exit=0"), out.toString());
		assertTrue(log.length() > 0);
	}

	@Test
	void pipeFlagStartsThePipeWithTheOutputPathAndNoSplashWithE(@TempDir Path dir) throws Exception {
		final File results = dir.resolve("results").toFile();
		results.mkdirs();
		// The output path ends with a separator, so a result would land inside the results
		// directory.
		final List<String> out = ChildProgram.run(dir.toFile(), "pipe,exit", null,
				"-e", "-o", results.getPath() + File.separator, "-p");

		assertTrue(out.contains("splash=false"), out.toString());
		// No pipe server is running, so the pipe reports that it cannot connect and must still
		// end.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("pipeMessage=Unable to connect to Pipe.")), out.toString());
		assertTrue(out.contains("pipeEnded=true"), out.toString());
		// no device: the measurement the pipe starts fails and no result is saved
		assertFalse(new File(results, "plot.csv").exists());
		// no file named like the Windows pipe is created in the working directory
		assertFalse(dir.resolve("\\\\.\\pipe\\ap_pipe").toFile().exists());
	}
}
