package dorrito.apph;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.Main;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Test helper: starts the program once through its own start path (without splash screen), starts
 * the stand-in instrument on the LAN port on this machine and connects the program to it, as
 * Device > Connect with the manual IP 127.0.0.1 does.
 */
public final class StandIn {

	private StandIn() {
	}

	/**
	 * The program starts at most once per test run. A set Gui.gui means it is already running. The
	 * lock keeps two callers from both starting it.
	 */
	public static synchronized void startProgram() {
		if (Gui.gui == null)
			Main.main(new String[] { "-e" });
	}

	public static InstrumentStandIn start() throws Exception {
		final InstrumentStandIn standIn = new InstrumentStandIn();
		standIn.start(InstrumentStandIn.DEFAULT_PORT);
		return standIn;
	}

	public static InstrumentStandIn startAndConnect() throws Exception {
		startProgram();
		final InstrumentStandIn standIn = start();
		ConnectionHandler.setCurrentDevice("127.0.0.1");
		return standIn;
	}
}
