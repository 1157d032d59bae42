/*
 * Tests of the Measuring menu run the program against a separate device process, started for each
 * test on a free loopback port; everything it prints is collected in log, which the tests search
 * for the commands it received. Each test first calls connect, which answers the host/port and
 * find dialogs with a Swing timer. It then presses menu items without waiting and polls with
 * waitFor until the log or the menu state shows the result. startDevice points user.home at a
 * temporary folder; stop restores it after disconnecting the client, disposing the windows and
 * ending the process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Measuring menu jobs, driven through the menu items against the stand-in device of stubs/,
 * started with its README command on a free loopback port.
 */
public class MeasuringTest {

	/** OTDRSocket remembers host and port under the user's folder: the tests keep theirs apart. */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/**
	 * Read when the test object is built, before startDevice changes the property, so stop can put
	 * the real folder back for later tests.
	 */
	String userHome = System.getProperty("user.home");

	Process device;
	/**
	 * StringBuffer methods are synchronized, and the reader thread appends while the test and
	 * event threads read it.
	 */
	final StringBuffer log = new StringBuffer();
	int port;
	MainClass main;
	/**
	 * The timer that is currently answering dialogs; stop halts it so it cannot click into windows
	 * while they are torn down.
	 */
	Timer answers;

	@Before
	public void startDevice() throws Exception {
		// A socket bound to port 0 gets a free port from the system; it is closed at once so the
		// device can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The single-file source runs on this test's JVM with target/classes on the class path,
		// since it writes its traces with SorFile. Merging stderr into stdout puts the device's
		// errors into log as well.
		device = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", "stubs/OtdrDevice.java", "" + port).redirectErrorStream(true).start();
		// Drains the process output until EOF, so a full pipe cannot block the device; read errors
		// end the thread quietly.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; )
					log.append(line).append('\n');
			} catch (Exception e) {
			}
		});
		// A daemon thread, so it never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The device prints its "listening" line only after binding the port, so connecting
		// earlier could be refused.
		waitFor(() -> log.indexOf("listening") >= 0, 30);
		// Set before the program is built, so anything it keeps under the user's folder lands in
		// the temporary folder.
		System.setProperty("user.home", home.getRoot().getPath());
		main = Gui.start();
	}

	@After
	public void stop() throws Exception {
		if (answers != null)
			answers.stop();
		if (main != null) {
			// Null when a test failed before connect.
			TL1RTUClient client = main.getTL1RTUClient();
			if (client != null) {
				// The client is a thread; joining for at most 5 s lets the link close before the
				// device is killed.
				client.disconnect();
				client.join(5000);
			}
			// Disposal is queued, not awaited.
			SwingUtilities.invokeLater(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
		}
		// Waiting for the process to end frees its port before the next test starts.
		device.destroy();
		device.waitFor();
		System.setProperty("user.home", userHome);
	}

	/** Waits, at most the given seconds, until the condition holds on the event thread. */
	void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// The deadline is in milliseconds; 1000L keeps the product in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		boolean[] holds = new boolean[1];
		while (System.currentTimeMillis() < end) {
			// The condition is evaluated on the event thread so Swing state is read there; the
			// one-element array carries the result out of the lambda.
			Gui.edt(() -> holds[0] = condition.call());
			if (holds[0])
				return;
			Thread.sleep(50);
		}
		// The whole device log goes into the failure message, showing the last commands it got.
		throw new AssertionError("timed out; device log:\n" + log);
	}

	JMenuItem item(String name) {
		return (JMenuItem) Gui.named(main.mainFrame.getJMenuBar(), name);
	}

	/** Presses the menu item as a user does; the modal dialogs it opens are answered by timers. */
	void press(String name) {
		// Queued rather than run with Gui.edt: doClick opens modal dialogs that block until
		// answered, and only the timers, which run on the event thread, answer them.
		SwingUtilities.invokeLater(() -> item(name).doClick());
	}

	/** Answers the host/port dialog with the device's address and the find dialog once it is found. */
	void connect() throws Exception {
		answers = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing())
					continue;
				JTextField host = (JTextField) Gui.named(w, "hostTextField");
				if (host != null) {
					host.setText("127.0.0.1");
					((JTextField) Gui.named(w, "portTextField")).setText("" + port);
					((AbstractButton) Gui.named(w, "okButton")).doClick();
				} else if (w instanceof OTDRFindDialog && ((OTDRFindDialog) w).getButtonStateIndex() == OTDRFindDialog.BUTTON_STATE_OK) {
					Gui.find((OTDRFindDialog) w, main.getResourceString("ok")).doClick();
				}
			}
		});
		answers.start();
		press("menuMeasuringConnect");
		// Being connected is not enough: it also waits until averaging can start and the find
		// dialog has closed.
		waitFor(() -> main.getTL1RTUClient() != null && main.getTL1RTUClient().isConnected()
				&& item("menuMeasuringStartAver").isEnabled() && !isShowing(OTDRFindDialog.class), 30);
		answers.stop();
	}

	static boolean isShowing(Class<?> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return true;
		return false;
	}

	/** The device logged this command with this value. */
	boolean sent(String command, String value) {
		// The device logs each command as "<- " plus its text; with MULTILINE the pattern needs
		// one whole line starting with the command and ending with ":value", so "<-
		// SET-MEAS-PRM-PLS:...:1000" matches value 1000 but not 10000.
		return Pattern.compile("^<- " + command + ":.*:" + value + "$", Pattern.MULTILINE).matcher(log).find();
	}

	/** The dialog's combo box of this name (its caption label has the same name). */
	static JComboBox<?> combo(OTDRParametersDialog d, String name) {
		// Only direct children of the content pane are searched; the instanceof check skips the
		// caption label of the same name.
		for (Component c : d.getContentPane().getComponents())
			if (c instanceof JComboBox && name.equals(c.getName()))
				return (JComboBox<?>) c;
		return null;
	}

	String status(int index) {
		// Field 2 holds Lmax, 3 the pulse width and 4 the number of averages.
		return ((JTextField) main.statusBar.getComponent(index)).getText();
	}

	@Test
	public void connectFindsTheModuleAndReadsItsParameters() throws Exception {
		connect();
		OTDRModuleParameters p = main.getOTDRModuleParameters();
		assertTrue(p.testInit());
		assertEquals("SM 1310", p.wL);
		assertEquals("25", p.lMax);
		// The device offers a resolution r when 25000 / r lies between 2000 and 65536: 0.5, 1, 2,
		// 4 and 8 m, five entries.
		assertEquals(5, p.resList.length);
		assertFalse(item("menuMeasuringConnect").isEnabled());
		assertTrue(item("menuMeasuringDisconnect").isEnabled());
		assertTrue(log.indexOf("CONN-DEV-INIT") >= 0);
	}

	@Test
	public void parametersDialogSendsRangeAndPulseWidth() throws Exception {
		connect();
		// The timer stops itself on the first showing parameters dialog, picks a 50 km range and a
		// 1000 ns pulse, then presses OK.
		answers = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof OTDRParametersDialog && w.isShowing()) {
					answers.stop();
					OTDRParametersDialog d = (OTDRParametersDialog) w;
					combo(d, "LMax").setSelectedItem("50");
					combo(d, "PulseWidth").setSelectedItem("1000");
					Gui.find(d, main.getResourceString("ok")).doClick();
				}
		});
		answers.start();
		press("menuMeasuringParameters");
		// The pulse width is waited for, then the range is checked as already sent.
		waitFor(() -> sent("SET-MEAS-PRM-PLS", "1000") && !isShowing(OTDRParametersDialog.class), 20);
		assertTrue(sent("SET-MEAS-PRM-LMAX", "50"));
		assertEquals("50", main.getOTDRModuleParameters().lMax);
		assertEquals("1000", main.getOTDRModuleParameters().pls);
		// the pulse widths were read again for the new range
		assertEquals("5000", main.getOTDRModuleParameters().plsList[main.getOTDRModuleParameters().plsList.length - 1]);
		assertTrue(main.getTL1RTUClient().isConnected());
	}

	@Test
	public void averagingMeasurementShowsProgressAndTheTrace() throws Exception {
		connect();
		int[] progress = new int[2];
		// Samples the progress bar every 50 ms while the dialog shows, keeping the highest value
		// seen and the maximum; stop halts it.
		answers = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof OTDRProgressDialog && w.isShowing()) {
					JProgressBar bar = Gui.first((OTDRProgressDialog) w, JProgressBar.class);
					progress[0] = Math.max(progress[0], bar.getValue());
					progress[1] = bar.getMaximum();
				}
		});
		answers.start();
		press("menuMeasuringStartAver");
		waitFor(() -> log.indexOf("STEP-MEAS-ITER") >= 0, 10);
		waitFor(() -> !isShowing(OTDRProgressDialog.class) && item("menuMeasuringStartAver").isEnabled(), 30);
		// The device answers STRT-MEAS-ITER with max(2, 1024 / 1024) = 2 steps.
		assertEquals(2, progress[1]);
		assertTrue(progress[0] >= 1);
		SorFile trace = main.getSorFile(main.getCurrentSorFileIndex());
		assertTrue(trace.isDataPtsPresent);
		// After the last step the device reports 1024 * 2 / 2 = 1024 averages; 25 km at 1 m
		// resolution gives 25000 + 1 = 25001 points, the last one at 25 km.
		assertEquals(1024, trace.fxdParams.numberOfAverages);
		assertEquals(100, trace.fxdParams.pulseWidthsUsed[0]);
		assertEquals(1310, trace.genParams.nominalWaveLength);
		assertEquals(25001, trace.dataPts.numberOfDataPoints);
		assertEquals(25.0, trace.recalcDistance(trace.dataPts.numberOfDataPoints - 1), 0.01);
		assertEquals("Nav = 1024", status(4));
		assertTrue(status(3).startsWith("Tp = 100 "));
		assertTrue(status(2).startsWith("Lmax = 25 "));
	}

	@Test
	public void liveMeasurementRunsUntilStopped() throws Exception {
		connect();
		press("menuMeasuringStartLive");
		// More than two pieces means at least two GET-MEAS-SOR commands, so the live loop fetched
		// a trace more than once.
		waitFor(() -> log.toString().split("GET-MEAS-SOR").length > 2, 20);
		assertTrue(item("menuMeasuringStop").isEnabled());
		assertFalse(item("menuMeasuringStartAver").isEnabled());
		press("menuMeasuringStop");
		waitFor(() -> log.indexOf("STOP-MEAS-ITER") >= 0 && item("menuMeasuringStartLive").isEnabled(), 20);
		assertFalse(item("menuMeasuringStop").isEnabled());
		assertTrue(main.getSorFile(main.getCurrentSorFileIndex()).isDataPtsPresent);
		assertTrue(main.getTL1RTUClient().isConnected());
	}

	@Test
	public void openingATimedTraceSetsItsAveragingTimeInAnyTimeZone() throws Exception {
		connect();
		SorFile f = new SorFile();
		f.loadSorFileBuffer(Gui.trace("fibre.sor"));
		f.extractSorFile();
		// 1800 tenths are 180 s, which the program must send as 03-00.
		f.fxdParams.averagingTime = 1800;	// tenths of a second: 3 minutes
		String path = home.newFile("timed.sor").getPath();
		f.saveSorFileBuffer(path);
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone with a half-hour offset from UTC.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));	// UTC+5:30
			Gui.edt(() -> main.openSorFile(path, 0));
		} finally {
			// Restored in finally; openSorFile ran to its end inside Gui.edt, so only the opening
			// saw the other zone.
			TimeZone.setDefault(zone);
		}
		waitFor(() -> log.indexOf("SET-MEAS-PRM-TAVR") >= 0, 10);
		assertTrue(log.toString(), sent("SET-MEAS-PRM-TAVR", "03-00"));
	}

	@Test
	public void disconnectEndsTheLinkAndConnectWorksAgain() throws Exception {
		connect();
		TL1RTUClient first = main.getTL1RTUClient();
		press("menuMeasuringDisconnect");
		// The disconnected client thread must end within 5 s.
		first.join(5000);
		assertFalse(first.isAlive());
		waitFor(() -> item("menuMeasuringConnect").isEnabled() && !item("menuMeasuringDisconnect").isEnabled(), 10);
		// The device prints "link closed" once the socket has closed.
		waitFor(() -> log.indexOf("link closed") >= 0, 10);
		connect();
		assertTrue(main.getTL1RTUClient() != first);
		// The device serves one link at a time, so the new CONN-DEV-INIT shows up only after the
		// first link closed.
		assertTrue(log.indexOf("link closed") < log.lastIndexOf("CONN-DEV-INIT"));
	}
}
