/*
 * Starts the program through StandIn.startProgram with no device connected and checks that the
 * main window is showing. On the event thread it reads the titles of the first tabbed pane whose
 * first page is a Tab, and the texts of the visible menus. It compares both lists, in order, with
 * the localized names.
 */
package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;

/** Job: the program starts through its own start path to the main window with all measurement tabs. */
class StartupMainWindowTest {

	@Test
	void startPathShowsTheMainWindowWithAllMeasurementTabsWhileNoDeviceIsConnected() throws Exception {
		StandIn.startProgram();

		assertTrue(SwingDriver.onEdt(() -> Gui.gui.isShowing()));
		List<String> titles = SwingDriver.onEdt(() -> {
			// The predicate picks the measurement tab pane from among any other tabbed panes in
			// the window.
			JTabbedPane pane = SwingDriver.find(Gui.gui.getContentPane(), JTabbedPane.class,
					p -> p.getTabCount() > 0 && p.getComponentAt(0) instanceof Tab);
			List<String> t = new ArrayList<>();
			for (int i = 0; i < pane.getTabCount(); i++)
				t.add(pane.getTitleAt(i));
			return t;
		});
		assertEquals(List.of(Lang.get(Str.MODE_ABSOLUTE_PHASENOISE), Lang.get(Str.MODE_ADDITIVE_PHASENOISE),
				Lang.get(Str.MODE_AMPLITUDE_NOISE), Lang.get(Str.MODE_ABSOLUTE_PHASENOISE_HIGHDRIFT),
				Lang.get(Str.MODE_FFT_ANALYZER), Lang.get(Str.MODE_TRANSIENT_ANALYZER), Lang.get(Str.MODE_TIME_STABILITY),
				Lang.get(Str.MODE_VCO_CHARACTERIZATION), Lang.get(Str.MODE_SPECTRUM_MONITORING)), titles);
		List<String> menus = SwingDriver.onEdt(() -> {
			List<String> m = new ArrayList<>();
			// Only visible menus are listed, so the expected five must be exactly the menus that
			// are showing, in this order.
			for (int i = 0; i < Gui.gui.getJMenuBar().getMenuCount(); i++)
				if (Gui.gui.getJMenuBar().getMenu(i).isVisible())
					m.add(Gui.gui.getJMenuBar().getMenu(i).getText());
			return m;
		});
		assertEquals(List.of(Lang.get(Str.MENU_FILE), Lang.get(Str.MENU_DEVICE), Lang.get(Str.MENU_PLOT),
				Lang.get(Str.MENU_VIEW), Lang.get(Str.MENU_HELP)), menus);
	}
}
