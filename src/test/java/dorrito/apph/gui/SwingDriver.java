package dorrito.apph.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test-side driver: clicks menu items and buttons the way a user does (on the event thread, without
 * waiting for modal dialogs) and finds, fills and closes the dialogs the program opens.
 */
public final class SwingDriver {

	static final long TIMEOUT_MS = 15000;

	private SwingDriver() {
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> ex = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null)
			throw ex.get();
		return r.get();
	}

	static void runEdt(Runnable r) throws Exception {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	/** Clicks later on the event thread: a modal dialog opened by the click does not block the test. */
	static void clickLater(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The item of the program's menu bar with this text (searched in all menus and submenus). */
	static JMenuItem menuItem(String text) throws Exception {
		return onEdt(() -> {
			for (int i = 0; i < Gui.gui.getAPMenuBar().getMenuCount(); i++) {
				JMenuItem found = findItem(Gui.gui.getAPMenuBar().getMenu(i), text);
				if (found != null)
					return found;
			}
			throw new AssertionError("no menu item " + text);
		});
	}

	private static JMenuItem findItem(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenuItem found = findItem((JMenu) c, text);
				if (found != null)
					return found;
			}
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		}
		return null;
	}

	public static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until the queued tab refreshes and the workers they start (which set the measurement up
	 * anew and query the device) are done: a disconnect or a setting changed while one runs is cut or undone.
	 */
	static void waitForTabWorkers() throws Exception {
		runEdt(() -> { });
		waitUntil("tabs set up", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName()
				.startsWith("SwingWorker") && Arrays.stream(t.getValue()).noneMatch(f -> f.getMethodName().equals("getTask"))));
	}

	/** Waits for a showing window of this class that matches. */
	static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> match) throws InterruptedException {
		AtomicReference<T> found = new AtomicReference<>();
		waitUntil(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
					found.set(type.cast(w));
					return true;
				}
			return false;
		});
		return found.get();
	}

	static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		return waitForWindow(type, w -> true);
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				out.add(type.cast(c));
			if (c instanceof Container)
				out.addAll(findAll((Container) c, type));
		}
		return out;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		for (T c : findAll(root, type))
			if (match.test(c))
				return c;
		throw new AssertionError("no " + type.getSimpleName() + " found in " + root);
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits for a message/confirm dialog, answers it with the option and returns its message text. */
	static String answerOptionPane(int option) throws Exception {
		JDialog d = waitForWindow(JDialog.class, w -> !findAll(w, JOptionPane.class).isEmpty());
		return onEdt(() -> {
			JOptionPane pane = findAll(d, JOptionPane.class).get(0);
			String msg = String.valueOf(pane.getMessage());
			pane.setValue(option);
			return msg;
		});
	}

	/** Waits for a file chooser and approves the file. */
	static void chooseFile(File file) throws Exception {
		JDialog d = waitForWindow(JDialog.class, w -> !findAll(w, JFileChooser.class).isEmpty());
		runEdt(() -> {
			JFileChooser fc = findAll(d, JFileChooser.class).get(0);
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}
}
