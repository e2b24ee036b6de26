/*
 * Runs two worker threads, one for GUI work and one for measurement work, each taking enum
 * requests one at a time from its own blocking queue, and manages a startup splash window. The
 * constructor builds both threads, queues INIT for each, starts them and blocks until the GUI
 * thread marks initialization done; the measurement thread's INIT waits on the same monitor before
 * it reads the command-line arguments. A timer then refreshes the frequency display and, while
 * connected, queues periodic frequency searches. Shared static flags decide which measurement
 * requests are accepted, and stopAllMeasurements sets them for the length of its stop loop.
 */
package dorrito.apph.threadmanager;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.gui.Gui;
import dorrito.apph.main.Main;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class ThreadManager {

	/**
	 * Guards guiInitialized; the constructing thread and the measurement thread wait on it, and
	 * the GUI thread sets the flag and calls notifyAll.
	 */
	private static final Object GUI_INITIALIZATION_MONITOR = new Object();
	/**
	 * Set true only in the finally of GUI INIT, so waiters are released even if building the GUI
	 * threw.
	 */
	protected boolean guiInitialized = false;
	
	/**
	 * While true, the refresh timer does not queue periodic frequency searches.
	 */
	public static boolean periodicMeasurementsBlocked = false;
	public static boolean blockReferenceUpdate = false;
	public static String preloadConnectionAdress = null;
	/**
	 * While true, addMeasRequest drops every request; stopAllMeasurements sets it and restores it
	 * in its finally.
	 */
	public static boolean noMoreRequests = false;
	/**
	 * While true, addMeasRequest drops every request; GUI INIT resets it to false both before and
	 * after setup.
	 */
	public static boolean blockEverythingDuringConnection = false;
	
	/**
	 * The flag is true for requests that start a measurement; isRunning on the current measurement
	 * tells callers whether one is active. The measurement thread handles INIT, CONNECT,
	 * DISCONNECT and STOP itself and passes all other values, REPEAT included, to
	 * startMeasurement.
	 */
	public enum eMeasRequest{
		INIT(false),
		START_MEASUREMENT(true),
		START_FREQSEARCH(true),
		START_PERIODIC_FREQSEARCH(true),
		STOP(false),
		DISCONNECT(false),
		CONNECT(false),
		START_RESIDUAL_BEAT_MEASUREMENT(true),
		START_SENSITIVITYA(true),
		START_SENSITIVITYB(true),
		START_PULSED_DETECTION(true),
		REPEAT(true);
		
		private boolean running = false;
		
		eMeasRequest(boolean running)
		{
			this.running = running;
		}
		
		public boolean isRunning()
		{
			return running;
		}
	}
	
	public enum eGuiRequest{
		INIT,
		STARTED_MEASUREMENT,
		STOPPED,
		DISABLE_GUI,
		ENABLE_GUI
	}
	
	private static LinkedBlockingQueue<eGuiRequest> guiQueue = new LinkedBlockingQueue<>();
	/**
	 * A deque rather than a queue, so addMeasRequestPriority can put a request at the head.
	 */
	private static LinkedBlockingDeque<eMeasRequest> measQueue = new LinkedBlockingDeque<>();
	private static Thread guiThread,measThread;
	private static Gui gui;
	private static MeasurementCommunication meas = new MeasurementCommunication();

	public static MeasurementCommunication getMeasurementCommunication() {
		return meas;
	}
	
	private static JWindow window;
	
	public static void showSplashScreen()
	{
		window = new JWindow();
		JLabel sIcon = null;
		try {
			// If the image cannot be read, the error is logged and the method returns; the new
			// window is never shown, and hideSplashScreen still disposes of it.
			sIcon = new JLabel(new ImageIcon(ImageIO.read(new File(OEMManager.getSplashScreenImage()))))
			{
				private static final long serialVersionUID = 1L;
			
				@Override
				protected void paintComponent(Graphics g) 
				{
					super.paintComponent(g);
					Graphics2D g2 = (Graphics2D) g;
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
					Font f = null;
					if (f == null)
						f = g2.getFont();
					g2.setColor(OEMManager.getCompanyColor());
					g2.setFont(f.deriveFont(40f).deriveFont(Font.PLAIN));
					g2.drawString(OEMManager.getDeviceFullName(), 28, 71);
					g2.drawString(Lang.get(Str.DIALOG_SPLASHSCREEN_TITLE), 28, 117);
					g2.setFont(f.deriveFont(14f).deriveFont(Font.PLAIN));
					FontMetrics fm = g2.getFontMetrics();
					g2.drawString(Lang.get(Str.DIALOG_SPLASHSCREEN_VERSION)+" "+APVersionControl.version + ", " + APVersionControl.getGUIDateString(), 62, 155);
					g2.drawString(Lang.get(Str.DIALOG_SPLASHSCREEN_JAVA)+" "+System.getProperty("java.version"), 62, 175);
					int cYear = Math.max(2021, Calendar.getInstance().get(Calendar.YEAR));
					String strCopyright = String.format("\u00a9 2010-%4d %s. %s.", cYear, OEMManager.getCompanyName(), Lang.get(Str.DIALOG_SPLASHSCREEN_COPYRIGHT));
					// Equals ascent minus half the line height; with ascent 11 and descent 3, off
					// is -7 + 11 = 4, so the baseline sits 2 + 5 px above the bottom edge, and the
					// text is right-aligned with a 5 px margin.
					int off = -(fm.getAscent() + fm.getDescent()) / 2 + fm.getAscent();
					g2.drawString(strCopyright, getWidth() - fm.stringWidth(strCopyright) - 5, getHeight() - (off / 2) - 5);
				}
			};
		} catch (IOException e) 
		{
			Logger.error("Error while generating splashscreen: %s", e.getMessage());
			return;
		}
		sIcon.setOpaque(true);
		sIcon.setBackground(Color.blue);
		window.getContentPane().add(sIcon, BorderLayout.CENTER);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}
	
	public static void hideSplashScreen()
	{
		// Makes the call a no-op when no splash is showing, such as on a second call.
		if (window == null)
			return;
		window.setVisible(false);
		window.dispose();
		window = null;
	}
	
	public ThreadManager()
	{
		guiThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Interrupts are swallowed and the loop takes the next request, so the thread does
				// not exit.
				while(true)
				{
					try
					{
						processGuiRequest(guiQueue.take());
					} catch (InterruptedException e) {

					}	
				}
			}
			
			private void processGuiRequest(eGuiRequest r)
			{	
				if (r != null)
					Log.t("Processing Gui request: %s", r);
				switch(r)
				{
					case INIT:
						try
						{
							blockEverythingDuringConnection = false;
							// Runs the GUI setup on the Swing event thread and blocks this thread
							// until it finishes, so the finally block below runs only after setup
							// has ended.
							SwingUtilities.invokeAndWait(new Runnable() {
								
								@Override
								public void run() {
									boolean showSplash = !containsArguments(Main.getComandLineArguments(), "-s", "-settings");
									gui = new Gui();
									ConfigManager.setGui(gui);
									ConnectionHandler.setParentComponent(gui);
									gui.startGui();
									gui.loadPreviousPlots();
									blockReferenceUpdate = true;
									blockReferenceUpdate = false;
									ConfigManager.getConfig().setAutoFreq(true);
									ConfigManager.getConfig().getAdvMeasConfig().autoAtt = true;
									ConfigManager.getConfig().getAdvMeasConfig().autoPLL = true;
									ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
									hideSplashScreen();
									gui.invalidate();
									gui.revalidate();
									gui.repaint();
								}
								
								// Compares each argument case-insensitively against every alias
								// and returns false for a null or empty array.
								private boolean containsArguments(String args[], String... arguments)
								{
									if (args == null)
										return false;
									if (args.length == 0)
										return false;
									for (int i = 0; i < args.length; i++)
										for (String a : arguments)
											if (args[i].equalsIgnoreCase(a))
												return true;
									return false;
								}
							});

						} catch (InterruptedException e) {
							Log.exception(e);
						} catch (InvocationTargetException e) {
							Log.exception(e);
						}finally
						{
							// Runs even if setup threw: it sets the device from the configured
							// address, refreshes every view and wakes the threads waiting for
							// initialization.
							ConnectionHandler.setCurrentDevice(ConfigManager.connectionAddress);
							ConfigManager.refreshGui(Config.GuiUpdate.ALL);
							synchronized (GUI_INITIALIZATION_MONITOR) {
								guiInitialized = true;
								GUI_INITIALIZATION_MONITOR.notifyAll();
							}
							Log.w("started");
							blockEverythingDuringConnection = false;
						}
						break;
					case STARTED_MEASUREMENT:
						gui.setStartMeasurement(true);
						break;
					case DISABLE_GUI:
						gui.disableAll();
						break;
					case ENABLE_GUI:
						gui.enableAll();
						break;
					case STOPPED:
						gui.enableAll();
						gui.setStartMeasurement(false);
						
						break;
				}
				
			}
		}, "ThreadManager.guiThread");
		
		
				
		measThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						while(true)
						{
							try
							{
								// An interrupt is logged and the loop continues with the next
								// take.
								processMeasurementRequest(measQueue.take());
							} catch (InterruptedException e) {
								Logger.log(e);
							}
						}
					}
					
					private void processMeasurementRequest(eMeasRequest r)
					{	
						Log.t("Processing Measurement request: %s", r);
						switch(r)
						{
							case INIT:
								// Waits for GUI setup because evaluateCommandLineArguments may
								// call gui.closeApplication, and gui is assigned during that
								// setup.
								synchronized (GUI_INITIALIZATION_MONITOR)
								{
									while(!guiInitialized)
										try { 
											GUI_INITIALIZATION_MONITOR.wait(); 
										} catch (Exception e) {	
										}
								}
								evaluateCommandLineArguments();
								break;
							case CONNECT:
								ConnectionHandler.userChooseDevice();
								break;
							case DISCONNECT:
								ConnectionHandler.disconnect();
								break;
							case STOP:
								meas.stopMeasurement();
								break;
							default:
								meas.startMeasurement(r);
								break;
						}
					}
				}, "ThreadManager.measThread");
				
		// Both INIT requests are queued before the threads start, so INIT is the first request
		// each thread takes.
		addGuiRequest(eGuiRequest.INIT);
		addMeasRequest(eMeasRequest.INIT);
		guiThread.start();
		measThread.start();
		// Keeps the constructor from returning until the GUI thread has finished its INIT.
		synchronized (GUI_INITIALIZATION_MONITOR)
		{
			while(!guiInitialized)
				try { 
					GUI_INITIALIZATION_MONITOR.wait(); 
				} catch (Exception e) {	
				}
		}
		
		//Refresh timer for GUI and Connection
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				// Scheduled to first run after 3000 ms and then every 500 ms; while disconnected,
				// it marks the beat invalid and refreshes only the frequency display.
				if (!ConnectionHandler.isConnected())
				{
					ConfigManager.beatValid = false;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					return;
				}
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
				// Queues a periodic search only when one is neither running nor already queued and
				// periodic measurements are not blocked, so at most one is pending.
				if (meas.getCurrentMeasurement() != eMeasRequest.START_PERIODIC_FREQSEARCH
						&& !measQueue.contains(eMeasRequest.START_PERIODIC_FREQSEARCH)
						&& !periodicMeasurementsBlocked)
				{
					addMeasRequest(eMeasRequest.START_PERIODIC_FREQSEARCH);
				
				}
			}
		}, 3000, 500);
	}
	
	public static void sleepMs(int ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch(InterruptedException e) {}
	}
	
	/**
	 * A request already waiting is not added again, so two DISABLE_GUI calls made before the
	 * thread takes the first one lead to a single disable.
	 */
	public static void addGuiRequest(eGuiRequest request)
	{
		if (!guiQueue.contains(request))
			guiQueue.add(request);
		if (guiQueue.size() > 10)
			Log.w("Warning, guiQueue has a lot of elements: "+guiQueue.size());
	}
	
	/**
	 * Drops the request when either blocking flag is set, when meas has turned off periodic-search
	 * entries and the request is a periodic search, or when an equal request is already queued.
	 */
	public static void addMeasRequest(eMeasRequest request)
	{
		if (noMoreRequests)
			return;
		if (blockEverythingDuringConnection)
			return;
		if (!meas.enablePeriodicFreqSearchEntries && request == eMeasRequest.START_PERIODIC_FREQSEARCH)
		{
			return;
		}
		if (!measQueue.contains(request))
			measQueue.add(request);
		if (measQueue.size() > 10)
			Log.w("Warning, measQueue has a lot of elements: "+measQueue.size());
	}
	
	/**
	 * Stops the current measurement first, then puts the request at the head so the measurement
	 * thread takes it next. It skips the blocking flags but does not add a request already at the
	 * head.
	 */
	public static void addMeasRequestPriority(eMeasRequest request)
	{
		meas.stopMeasurement();
		if (measQueue.peekFirst() != request)
			measQueue.addFirst(request);
	}
	
	public static boolean isMeasurementRunning()
	{
		return meas.getCurrentMeasurement().isRunning();
	}
	
	public static eMeasRequest getCurrentMeasurement()
	{
		return meas.getCurrentMeasurement();
	}
	
	public static void clearMeasurementQueue()
	{
		measQueue.clear();
	}
	
	/**
	 * Blocks new requests and empties the queue, then repeats STOP up to 50 times at 200 ms
	 * intervals, about 10 s at most, until no measurement is running; the finally block restores
	 * both flags.
	 */
	public static void stopAllMeasurements()
	{
		boolean oldBlocked = periodicMeasurementsBlocked;
		periodicMeasurementsBlocked = true;
		noMoreRequests = true;
		try
		{
			int tries = 0;
			clearMeasurementQueue();
			while(isMeasurementRunning() && tries++ < 50)
			{
				// queued directly, addMeasRequest rejects everything while noMoreRequests is set
				if (!measQueue.contains(eMeasRequest.STOP))
					measQueue.add(eMeasRequest.STOP);
				meas.stopMeasurement();
				sleepMs(200);
			}
		}finally
		{
			noMoreRequests = false;
			periodicMeasurementsBlocked = oldBlocked;
		}
	}
	
	/**
	 * Polls every 200 ms with no time limit, so it returns only once the current measurement is no
	 * longer running.
	 */
	public static void waitForMeasurementToStop()
	{
		while(isMeasurementRunning())
		{
			ThreadManager.sleepMs(200);
		}
	}
	
	/**
	 * Reads -o/-output, which takes the next argument as the CSV path (default
	 * ./saved_plots/default.csv), and -p/-pipe. The pipe thread starts after the scan, so "-p -o
	 * out.csv" still writes to out.csv; an -o with nothing after it closes the application.
	 */
	protected void evaluateCommandLineArguments()
	{
		String arg[] = Main.getComandLineArguments();
		if (arg.length > 0)
		{
			int i = 0;
			boolean pipe = false;
			String outPath = "./saved_plots/default.csv";
			for (i = 0; i < arg.length; i++)
			{
				String a = arg[i];
				if (a.equalsIgnoreCase("-o") || a.equalsIgnoreCase("-output"))
				{
					i++;
					if (i < arg.length)
					{
						outPath = arg[i];
						Log.d("ouput path: "+outPath);
					}else
					{
						gui.closeApplication();
					}
					
				}else if (a.equalsIgnoreCase("-p") || a.equalsIgnoreCase("-pipe"))
				{
					pipe = true;
					Log.d("pipe enabled");
				}
			}
			if (pipe)
				new Thread(new NamedPipe(outPath), "NamedPipe").start();
		}
	}
	
	/**
	 * Binary lock: take waits while the lock is held, logging which holder it waits on, then
	 * records the caller's message; release clears the message and wakes every waiter.
	 */
	@Deprecated
	public static class Semaphore
	{
		private boolean signal = true;
		private String message = "none";
		public synchronized void release() { message = "none"; this.signal = true; this.notifyAll(); }
		public synchronized void take(String message) throws InterruptedException { 
		    while(!this.signal) {
		    	Log.w("'%s' is waiting for '%s'", message, this.message);
		    	wait(); 
		    }
		    this.signal = false; 
		    this.message = message;
		}
	}
	
}
