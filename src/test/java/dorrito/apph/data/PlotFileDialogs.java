package dorrito.apph.data;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jfree.data.xy.XYSeries;

import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;

/**
 * Test helper: answers the program's modal dialogs the way a user does (a file in a file chooser,
 * a button in an option pane), clicks menu items by their text and selects tabs.
 */
public final class PlotFileDialogs {

	/** Answers in order: a File for a file chooser, an Integer (option index / JOptionPane value) for an option pane. */
	final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
	/** Titles or messages of the dialogs seen, in order. */
	public final List<String> seen = new ArrayList<>();

	public PlotFileDialogs answer(Object... a) {
		for (Object o : a)
			answers.add(o);
		return this;
	}

	/** Clicks the menu item with the given text on the EDT and answers dialogs until it returns. */
	void click(String itemText) throws Exception {
		click(itemText, 0);
	}

	void click(String itemText, long lingerMs) throws Exception {
		final JMenuItem item = find(Gui.gui.getJMenuBar(), itemText);
		if (item == null)
			throw new AssertionError("no menu item " + itemText);
		run(() -> item.doClick(0), lingerMs);
	}

	/** Runs the action on the EDT and answers dialogs until it has returned. */
	public void run(Runnable action) throws Exception {
		run(action, 0);
	}

	/** As run, and goes on answering dialogs for lingerMs after the action returned. */
	void run(Runnable action, long lingerMs) throws Exception {
		// The action is posted, not run here, so this thread stays free to answer a modal dialog
		// while the EDT is blocked in it.
		final boolean[] done = later(action);
		// The whole run is capped at 20 s, after which it fails with the dialogs seen.
		final long end = System.currentTimeMillis() + 20000;
		long stop = Long.MAX_VALUE;
		// stop stays unbounded until the action returns, then becomes now + lingerMs. With 0, the
		// loop ends at the next check.
		while ((!done[0] || System.currentTimeMillis() < stop) && System.currentTimeMillis() < end) {
			if (done[0] && stop == Long.MAX_VALUE)
				stop = System.currentTimeMillis() + lingerMs;
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// Only showing dialogs that hold a file chooser or an option pane take an answer.
				// Other windows are left alone.
				if (!(w instanceof JDialog) || !w.isShowing())
					continue;
				final JFileChooser fc = findComp(w, JFileChooser.class);
				final JOptionPane op = findComp(w, JOptionPane.class);
				if (fc == null && op == null)
					continue;
				// With the queue empty, poll gives null: a chooser is cancelled and an option pane
				// gets CLOSED_OPTION.
				final Object a = answers.poll();
				synchronized (seen) {
					seen.add(fc != null ? "chooser:" + ((JDialog) w).getTitle() : "option:" + op.getMessage());
				}
				// This does not deadlock: a modal dialog pumps EDT events in its own loop, so this
				// runs while it is open.
				SwingUtilities.invokeAndWait(() -> {
					if (fc != null) {
						if (a instanceof File) {
							final String n = ((File) a).getName();
							for (FileFilter ff : fc.getChoosableFileFilters())
								if (ff.getDescription().contains(n.substring(n.lastIndexOf('.'))))
									fc.setFileFilter(ff);
							fc.setSelectedFile((File) a);
							fc.approveSelection();
						} else
							fc.cancelSelection();
					} else {
						final int i = a instanceof Integer ? (Integer) a : JOptionPane.CLOSED_OPTION;
						// With custom options, the Integer is an index into them. Otherwise it is
						// the JOptionPane value itself, such as YES_OPTION.
						if (op.getOptions() != null && i >= 0)
							op.setValue(op.getOptions()[i]);
						else
							op.setValue(i);
					}
				});
				// The pause lets the dialog close, so it is not seen again and given a second
				// answer.
				Thread.sleep(200);
			}
		}
		if (!done[0])
			throw new AssertionError("action did not return; dialogs seen: " + seen);
		// Waits until events the action queued before returning have been handled.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Runs the action on the EDT without waiting (it may open a modal dialog); the flag turns true when it returned. */
	static boolean[] later(Runnable action) {
		final boolean[] done = { false };
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} finally {
				// Set in finally, so an action that throws does not keep run waiting until its
				// timeout.
				done[0] = true;
			}
		});
		return done;
	}

	private static JMenuItem find(Container c, String text) {
		// A menu's items are in its popup, which getMenuComponents returns and getComponents does
		// not.
		final Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component m : cs) {
			// A JMenu is also a JMenuItem; a submenu with the same text is searched, not clicked.
			if (m instanceof JMenuItem && text.equals(((JMenuItem) m).getText()) && !(m instanceof JMenu))
				return (JMenuItem) m;
			if (m instanceof JMenu || m instanceof JMenuBar) {
				final JMenuItem r = find((Container) m, text);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * Depth-first search: the first match in component order wins.
	 */
	static <T> T findComp(Container c, Class<T> type) {
		for (Component m : c.getComponents()) {
			if (type.isInstance(m))
				return type.cast(m);
			if (m instanceof Container) {
				final T r = findComp((Container) m, type);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** Selects the tab in the main window's tab row, as a click on its title does. */
	static void select(Tab t) throws Exception {
		final JTabbedPane tp = findComp(Gui.gui.getContentPane(), JTabbedPane.class);
		SwingUtilities.invokeAndWait(() -> tp.setSelectedComponent(t));
	}

	/** The x values (row 0) and y values (row 1) of the series. */
	static double[][] xy(XYSeries s) {
		final double[][] r = new double[2][s.getItemCount()];
		for (int i = 0; i < r[0].length; i++) {
			r[0][i] = s.getX(i).doubleValue();
			r[1][i] = s.getY(i).doubleValue();
		}
		return r;
	}

	/**
	 * Polls every 100 ms and fails after 15 s.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}
}
