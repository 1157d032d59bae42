/*
 * Exercises the File, Help and Look-and-feel menus of a fresh MainClass by clicking named items
 * and answering the dialogs they open from pre-registered handlers. Traces that a test will save
 * are first copied into a temporary folder, and saved files are read back into slot 1 through
 * reopen, which fails on any dialog. The chooser helper picks a filter and file and approves them.
 * Recorder wraps a Graphics2D so that printing can be checked by the strings and baselines it
 * draws, and pixels counts exact colour matches in rendered images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.*;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File menu jobs (open, close, save, save as .sor and .csv, print, information, template
 * parameters, exit) and the Help and Look-and-feel menus, on fibre.sor: 20 km at 1310 nm with a
 * reflective connector at 5 km, a 0.3 dB splice at 12 km and a reflective end at 20 km.
 */
public class FileJobsTest {

	/**
	 * A fresh temporary folder for each test, removed afterwards; saved and copied traces go here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainClass main;

	@After
	public void close() throws Exception {
		// Every window is disposed, including the help frame and leftover dialogs, so none leaks
		// into the next test.
		Gui.edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** A MainClass built as main builds it, with a copy of fibre.sor (or the trace itself) in slot 0. */
	SorFile open(boolean copy) throws Exception {
		main = Gui.start();
		String path = Gui.trace("fibre.sor");
		if (copy)
			path = Files.copy(new File(path).toPath(), tmp.getRoot().toPath().resolve("a.sor")).toString();
		String p = path;
		Gui.edt(() -> main.openSorFile(p, 0));
		return main.getSorFile(0);
	}

	/** Opens a trace that must open without a question; the message of any dialog fails the test. */
	SorFile reopen(String path, int index) throws Exception {
		List<Object> said = new ArrayList<>();
		// Both handlers record the message of any dialog they answer, so an empty list after
		// opening means no dialog was shown.
		Timer no = Gui.answer("No", said), ok = Gui.answer("OK", said);
		Gui.edt(() -> main.openSorFile(path, index));
		no.stop();
		ok.stop();
		assertEquals(List.of(), said);
		return main.getSorFile(index);
	}

	/** In the file chooser that shows next: picks the filter (if >= 0) and file, then approves. */
	static Timer choose(File file, int filter) {
		// A filter index of −1 keeps the chooser's default filter. In these tests index 1 is the
		// one that writes a .csv file.
		return Gui.onDialog(d -> {
			JFileChooser fc = Gui.first(d, JFileChooser.class);
			if (filter >= 0)
				fc.setFileFilter(fc.getChoosableFileFilters()[filter]);
			fc.setSelectedFiles(new File[] { file });
			fc.approveSelection();
		});
	}

	static int pixels(BufferedImage img, Color c) {
		// Only pixels whose RGB equals the colour exactly are counted, so antialiased edges are
		// not included.
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				n += img.getRGB(x, y) == c.getRGB() ? 1 : 0;
		return n;
	}

	@Test
	public void startWithTraceShowsTitleStatusBarAndControlPanel() throws Exception {
		SorFile s = open(false);
		assertEquals("OTDR Trace - fibre.sor", main.mainFrame.getTitle());
		List<String> status = new ArrayList<>();
		for (Component c : main.statusBar.getComponents())
			status.add(((JTextField) c).getText());
		// The status bar shows, in order, the fibre and wavelength, group index, range, pulse
		// width, averages, the two cursor distances, and the sample spacing.
		assertEquals(List.of("SM-1310", "n = 1.46800", "Lmax = 25 km", "Tp = 100 ns", "Nav = 16384",
				"L1 = 0.0000 km", "L2 = 25.0020 km", "dL = 2.0 m"), status);
		// the control panel: trace list and the cursor distances L, R, R-L
		assertTrue(main.otdrControlPanel.isRfgChecked(0));
		List<String> fields = new ArrayList<>();
		for (Component c : main.otdrControlPanel.getComponents())
			if (c instanceof JTextField)
				fields.add(((JTextField) c).getText());
		// Fields L, R and R−L read 0, the right cursor's distance, and that distance again,
		// because the left cursor sits at index 0.
		String r = String.format("%.4f", s.recalcDistance(s.cursor[1].getDataIndex()));
		assertEquals(List.of("0.0000", r, r), fields.subList(0, 3));
		assertTrue(Gui.named(main.mainFrame.getJMenuBar(), "menuFileSave").isEnabled());
	}

	@Test
	public void openAsksOnBadChecksumAndRefusesNonSorFile() throws Exception {
		main = Gui.start();
		List<Object> said = new ArrayList<>();
		// Answering No to the checksum question abandons the file. The second message is the error
		// that follows, and the slot stays empty.
		Timer no = Gui.answer("No", said), ok = Gui.answer("OK", said);
		Gui.edt(() -> main.openSorFile(Gui.trace("bad_checksum.sor"), 0));
		no.stop();
		ok.stop();
		assertEquals(List.of(main.getResourceString("FILE_CRC_ERROR_CONTINUE_OR_NOT"),
				main.getResourceString("FILE_CRC_ERROR")), said);
		assertFalse(main.getSorFile(0).isDataPtsPresent);
		assertEquals("OTDR Trace", main.mainFrame.getTitle());
		assertFalse(Gui.named(main.mainFrame.getJMenuBar(), "menuFileSave").isEnabled());

		// a text file: going on past the checksum question ends in "not a SOR file"
		File text = tmp.newFile("notes.sor");
		// A text file fails the checksum as well; answering Yes lets the reader go on, and it then
		// reports a format error.
		Files.writeString(text.toPath(), "not a trace at all\n");
		said.clear();
		Timer yes = Gui.answer("Yes", said);
		ok = Gui.answer("OK", said);
		Gui.edt(() -> main.openSorFile(text.getPath(), 0));
		yes.stop();
		ok.stop();
		assertEquals(List.of(main.getResourceString("FILE_CRC_ERROR_CONTINUE_OR_NOT"),
				main.getResourceString("FILE_FROMAT_ERROR")), said);
		assertFalse(main.getSorFile(0).isDataPtsPresent);
	}

	@Test
	public void openByChooserThenExitRemembersTheDirectory() throws Exception {
		main = Gui.start();
		File dir = tmp.newFolder("traces");
		File copy = Files.copy(new File(Gui.trace("fibre.sor")).toPath(), dir.toPath().resolve("f.sor")).toFile();
		int[] previewed = new int[1];
		Timer t = Gui.onDialog(d -> {
			JFileChooser fc = Gui.first(d, JFileChooser.class);
			fc.setSelectedFiles(new File[] { copy });
			// the previewer draws the highlighted trace in the first trace colour
			JComponent preview = fc.getAccessory();
			BufferedImage img = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
			preview.paint(img.getGraphics());
			// The file chooser's accessory is painted off screen, and more than 100 pixels in the
			// first trace colour show that it drew the highlighted file.
			previewed[0] = pixels(img, RfgView.COLOR_RFG[0]);
			fc.approveSelection();
		});
		Gui.click(main, "menuFileOpen");
		t.stop();
		assertTrue(previewed[0] > 100);
		assertEquals(copy.getPath(), main.getSorFile(0).filePath);
		assertTrue(main.getSorFile(0).isDataPtsPresent);

		// Exit saves the chooser's directory, then calls System.exit, which is refused here
		SecurityManager refuseExit = new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		try {
			// Runtimes that do not allow installing a security manager throw here, and the test is
			// then skipped rather than failed.
			System.setSecurityManager(refuseExit);
		} catch (UnsupportedOperationException e) {
			Assume.assumeNoException(e);
		}
		try {
			// menuFileClose is the Exit item; reaching the next line would mean it returned
			// without calling System.exit.
			Gui.click(main, "menuFileClose");
			throw new AssertionError("Exit did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The security manager is removed even on failure, so later tests can exit and install
			// their own.
			System.setSecurityManager(null);
		}
		close();
		main = Gui.start();
		File[] seen = new File[1];
		t = Gui.onDialog(d -> {
			JFileChooser fc = Gui.first(d, JFileChooser.class);
			seen[0] = fc.getCurrentDirectory();
			fc.cancelSelection();
		});
		Gui.click(main, "menuFileOpen");
		t.stop();
		// A new MainClass opens its chooser in the folder used before Exit, so the directory
		// outlives the instance.
		assertEquals(dir.getCanonicalFile(), seen[0].getCanonicalFile());
		assertFalse(main.getSorFile(0).isDataPtsPresent);
	}

	@Test
	public void closeFileAndCloseAllFiles() throws Exception {
		open(false);
		reopen(Gui.trace("fibre_reverse.sor"), 1);
		// Closing the current file empties slot 0 and makes the other loaded trace, slot 1, the
		// reference.
		Gui.click(main, "menuFileCloseFile");
		assertFalse(main.getSorFile(0).isDataPtsPresent);
		assertFalse(main.otdrControlPanel.isRfgChecked(0));
		assertTrue(main.getSorFile(1).isDataPtsPresent);
		assertEquals(1, main.getReferenceSorFileIndex());
		JMenuBar bar = main.mainFrame.getJMenuBar();
		assertFalse(Gui.named(bar, "menuFileCloseFile").isEnabled());
		assertTrue(Gui.named(bar, "menuFileCloseAllFiles").isEnabled());
		assertTrue(Gui.named(bar, "menuFileSave").isEnabled());

		Gui.click(main, "menuFileCloseAllFiles");
		assertFalse(main.getSorFile(1).isDataPtsPresent);
		// With no trace loaded the reference index is −1, Save is disabled, and the status bar is
		// cleared.
		assertEquals(-1, main.getReferenceSorFileIndex());
		assertFalse(Gui.named(bar, "menuFileCloseAllFiles").isEnabled());
		assertFalse(Gui.named(bar, "menuFileSave").isEnabled());
		assertEquals("", ((JTextField) main.statusBar.getComponent(0)).getText());
	}

	@Test
	public void saveAsAndSaveSorKeepPointsHeaderEventsAndLandmarks() throws Exception {
		SorFile s = open(true);
		Gui.click(main, "menuEventsDoAuto");
		assertEquals(4, s.keyEvents.numberOfKeyEvents);
		Gui.edt(() -> {
			// A landmark is added by hand at location 500000 so that the save must write the
			// landmark block, which fibre.sor does not have.
			s.lnkParams.createLnkParamsItem((short) 1);
			s.lnkParams.landmarks[0] = s.new Landmark();
			s.lnkParams.landmarks[0].landmarkLocation = 500000;
			s.lnkParams.landmarks[0].comment = "manhole 7";
			s.isLnkParamsPresent = true;
		});
		// A name with no extension is saved with .sor appended, and the window title follows the
		// new name.
		Timer t = choose(new File(tmp.getRoot(), "b"), -1);
		Gui.click(main, "menuFileSaveAs");
		t.stop();
		File saved = new File(tmp.getRoot(), "b.sor");
		assertTrue(saved.exists());
		assertEquals("OTDR Trace - b.sor", main.mainFrame.getTitle());

		// an edited event comment, then Save writes to the new path
		JTable table = main.otdrWindow.otdrEventsPanel.getEventsTable();
		// The comment is edited through the table model; Save then writes to b.sor, the path Save
		// As set.
		Gui.edt(() -> table.setValueAt("patch panel", 1, OtdrEventsPanel.COLUMN_EVENT_COMMENT_DIRECT));
		Gui.click(main, "menuFileSave");

		SorFile r = reopen(saved.getPath(), 1);
		// The reopened file must match the original sample by sample, along with header fields,
		// every event's time, loss, reflectance and code, and the landmark.
		assertArrayEquals(s.dataPts.data, r.dataPts.data);
		assertEquals(s.genParams.fiberID, r.genParams.fiberID);
		assertEquals(s.supParams.opticalModuleID, r.supParams.opticalModuleID);
		assertEquals(s.fxdParams.groupIndex, r.fxdParams.groupIndex);
		assertEquals(s.fxdParams.dataSpacing[0], r.fxdParams.dataSpacing[0]);
		assertEquals(4, r.keyEvents.numberOfKeyEvents);
		for (int i = 0; i < 4; i++) {
			SorFile.KeyEventsItem a = s.keyEvents.events[i], b = r.keyEvents.events[i];
			assertEquals(a.eventPropagationTime, b.eventPropagationTime);
			assertEquals(a.eventLoss, b.eventLoss);
			assertEquals(a.eventReflectance, b.eventReflectance);
			assertArrayEquals(a.eventCode, b.eventCode);
		}
		assertEquals("patch panel", r.keyEvents.events[1].comment);
		assertTrue(r.isLnkParamsPresent);
		assertEquals(1, r.lnkParams.totalNumberOfLandmarks);
		assertEquals(500000, r.lnkParams.landmarks[0].landmarkLocation);
		assertEquals("manhole 7", r.lnkParams.landmarks[0].comment);
		// the reopened trace's events fill the table once it is the current trace
		Gui.edt(() -> main.setCurrentSorFileIndex(1));
		assertEquals(4, table.getRowCount());
		assertEquals("patch panel", table.getValueAt(1, OtdrEventsPanel.COLUMN_EVENT_COMMENT_DIRECT));
	}

	@Test
	public void saveThatCannotWriteSaysSo() throws Exception {
		SorFile s = open(false);
		// The parent of this path is a plain file, so the save cannot create it and has to report
		// an error naming the path.
		s.filePath = tmp.newFile("plain").getPath() + File.separator + "a.sor";
		List<Object> said = new ArrayList<>();
		Timer ok = Gui.answer("OK", said);
		Gui.click(main, "menuFileSave");
		ok.stop();
		assertEquals(List.of(main.getResourceString("Error") + ":\n" + s.filePath), said);
	}

	@Test
	public void saveAsCsvWritesDistanceAndLevelRows() throws Exception {
		SorFile s = open(false);
		Timer t = choose(new File(tmp.getRoot(), "trace"), 1);
		Gui.click(main, "menuFileSaveAs");
		t.stop();
		// CSV export keeps the slot's path and the title
		assertEquals(Gui.trace("fibre.sor"), s.filePath);
		assertEquals("OTDR Trace - fibre.sor", main.mainFrame.getTitle());
		// Rows end in a carriage return, and the −1 limit keeps the empty string after the last
		// one. That gives 6 header lines, 12501 data rows and 1 trailing empty line.
		String[] lines = Files.readString(tmp.getRoot().toPath().resolve("trace.csv")).split("\r", -1);
		assertEquals("pulse width[0] (ns);100", lines[0]);
		assertEquals("number of samples;12501", lines[2]);
		assertEquals("km;dB", lines[5]);
		assertEquals(6 + 12501 + 1, lines.length);
		for (int i : new int[] { 0, 2500, 12500 }) {
			String[] v = lines[6 + i].split(";");
			assertEquals(s.recalcDistance(i), Double.parseDouble(v[0]), 1e-5);
			// The level column holds the negated scaled data. The last sample, 12500 × 0.002 km,
			// lands at 25 km.
			assertEquals(-s.dataPts.scaledData[i], Double.parseDouble(v[1]), 1e-5);
		}
		assertEquals(25.0, Double.parseDouble(lines[6 + 12500].split(";")[0]), 0.01);
	}

	/** Notes the strings drawn, with their baseline, and draws everything into g. */
	static class Recorder extends Graphics2D {
		/**
		 * One drawn string with the baseline y it was drawn at.
		 */
		record Text(String s, float y) {
		}

		final Graphics2D g;
		final List<Text> texts;

		Recorder(Graphics2D g, List<Text> texts) {
			this.g = g;
			this.texts = texts;
		}

		/**
		 * Only the String forms of drawString are recorded; attributed text is passed on to g
		 * without being noted.
		 */
		public void drawString(String s, int x, int y) { texts.add(new Text(s, y)); g.drawString(s, x, y); }
		public void drawString(String s, float x, float y) { texts.add(new Text(s, y)); g.drawString(s, x, y); }
		public void drawString(AttributedCharacterIterator i, int x, int y) { g.drawString(i, x, y); }
		public void drawString(AttributedCharacterIterator i, float x, float y) { g.drawString(i, x, y); }
		/**
		 * A derived context wraps a copy of g but shares the same list, so strings drawn through
		 * it are recorded in order with the rest.
		 */
		public Graphics create() { return new Recorder((Graphics2D) g.create(), texts); }
		public void draw(Shape s) { g.draw(s); }
		public boolean drawImage(Image i, AffineTransform t, ImageObserver o) { return g.drawImage(i, t, o); }
		public void drawImage(BufferedImage i, BufferedImageOp op, int x, int y) { g.drawImage(i, op, x, y); }
		public void drawRenderedImage(RenderedImage i, AffineTransform t) { g.drawRenderedImage(i, t); }
		public void drawRenderableImage(RenderableImage i, AffineTransform t) { g.drawRenderableImage(i, t); }
		public void drawGlyphVector(GlyphVector v, float x, float y) { g.drawGlyphVector(v, x, y); }
		public void fill(Shape s) { g.fill(s); }
		public boolean hit(Rectangle r, Shape s, boolean onStroke) { return g.hit(r, s, onStroke); }
		public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
		public void setComposite(Composite c) { g.setComposite(c); }
		public void setPaint(Paint p) { g.setPaint(p); }
		public void setStroke(Stroke s) { g.setStroke(s); }
		public void setRenderingHint(RenderingHints.Key k, Object v) { g.setRenderingHint(k, v); }
		public Object getRenderingHint(RenderingHints.Key k) { return g.getRenderingHint(k); }
		public void setRenderingHints(Map<?, ?> h) { g.setRenderingHints(h); }
		public void addRenderingHints(Map<?, ?> h) { g.addRenderingHints(h); }
		public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
		public void translate(int x, int y) { g.translate(x, y); }
		public void translate(double x, double y) { g.translate(x, y); }
		public void rotate(double a) { g.rotate(a); }
		public void rotate(double a, double x, double y) { g.rotate(a, x, y); }
		public void scale(double x, double y) { g.scale(x, y); }
		public void shear(double x, double y) { g.shear(x, y); }
		public void transform(AffineTransform t) { g.transform(t); }
		public void setTransform(AffineTransform t) { g.setTransform(t); }
		public AffineTransform getTransform() { return g.getTransform(); }
		public Paint getPaint() { return g.getPaint(); }
		public Composite getComposite() { return g.getComposite(); }
		public void setBackground(Color c) { g.setBackground(c); }
		public Color getBackground() { return g.getBackground(); }
		public Stroke getStroke() { return g.getStroke(); }
		public void clip(Shape s) { g.clip(s); }
		public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
		public Color getColor() { return g.getColor(); }
		public void setColor(Color c) { g.setColor(c); }
		public void setPaintMode() { g.setPaintMode(); }
		public void setXORMode(Color c) { g.setXORMode(c); }
		public Font getFont() { return g.getFont(); }
		public void setFont(Font f) { g.setFont(f); }
		public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
		public Rectangle getClipBounds() { return g.getClipBounds(); }
		public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public Shape getClip() { return g.getClip(); }
		public void setClip(Shape s) { g.setClip(s); }
		public void copyArea(int x, int y, int w, int h, int dx, int dy) { g.copyArea(x, y, w, h, dx, dy); }
		public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
		public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
		public void clearRect(int x, int y, int w, int h) { g.clearRect(x, y, w, h); }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
		public void drawOval(int x, int y, int w, int h) { g.drawOval(x, y, w, h); }
		public void fillOval(int x, int y, int w, int h) { g.fillOval(x, y, w, h); }
		public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
		public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
		public void drawPolyline(int[] x, int[] y, int n) { g.drawPolyline(x, y, n); }
		public void drawPolygon(int[] x, int[] y, int n) { g.drawPolygon(x, y, n); }
		public void fillPolygon(int[] x, int[] y, int n) { g.fillPolygon(x, y, n); }
		public boolean drawImage(Image i, int x, int y, ImageObserver o) { return g.drawImage(i, x, y, o); }
		public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver o) { return g.drawImage(i, x, y, w, h, o); }
		public boolean drawImage(Image i, int x, int y, Color c, ImageObserver o) { return g.drawImage(i, x, y, c, o); }
		public boolean drawImage(Image i, int x, int y, int w, int h, Color c, ImageObserver o) { return g.drawImage(i, x, y, w, h, c, o); }
		public boolean drawImage(Image i, int x1, int y1, int x2, int y2, int sx1, int sy1, int sx2, int sy2, ImageObserver o) { return g.drawImage(i, x1, y1, x2, y2, sx1, sy1, sx2, sy2, o); }
		public boolean drawImage(Image i, int x1, int y1, int x2, int y2, int sx1, int sy1, int sx2, int sy2, Color c, ImageObserver o) { return g.drawImage(i, x1, y1, x2, y2, sx1, sy1, sx2, sy2, c, o); }
		public void dispose() { g.dispose(); }
	}

	@Test
	public void printPageZeroDrawsHeaderTraceAndEventsTable() throws Exception {
		SorFile s = open(false);
		Gui.click(main, "menuEventsDoAuto");
		RfgView view = main.otdrWindow.getRfgBackGroundPanel().getRfgView();
		PageFormat pf = new PageFormat();
		// The image has the page's size, and the clip limits drawing to the printable area, as a
		// printer would.
		BufferedImage img = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		List<Recorder.Text> texts = new ArrayList<>();
		Graphics2D g = new Recorder(img.createGraphics(), texts);
		g.setClip((int) pf.getImageableX(), (int) pf.getImageableY(), (int) pf.getImageableWidth(), (int) pf.getImageableHeight());
		int[] pages = new int[2];
		Gui.edt(() -> pages[0] = view.print(g, pf, 0));
		assertEquals(Printable.PAGE_EXISTS, pages[0]);
		List<String> drawn = new ArrayList<>();
		texts.forEach(t -> drawn.add(t.s()));
		assertTrue(drawn.toString(), drawn.containsAll(List.of(" : fibre.sor", " : 1310 nm", " : 1.46800", " : 25 km",
				" : 100 ns", main.getResourceString("Events_table"))));
		// More than 200 pixels in the first trace colour show that the trace itself was drawn on
		// the page.
		assertTrue(pixels(img, RfgView.COLOR_RFG[0]) > 200);
		// events table rows: number, distance, loss, reflectance, ... (the type is an icon)
		String[][] rows = { { "2", "0.500", "-35.001" }, { "3", "0.300", "" } };
		for (String[] row : rows) {
			SorFile.KeyEventsItem e = s.keyEvents.events[Integer.parseInt(row[0]) - 1];
			String km = String.format("%.4f", s.recalcDistance(s.getTimeIndex(e.eventPropagationTime)));
			// The last drawing of the event's distance string is taken as its table cell. The
			// strings drawn just before and after it must be that row's other cells, on the same
			// baseline.
			int at = drawn.lastIndexOf(km);
			float y = texts.get(at).y();
			assertEquals(row[0], drawn.get(at - 1));
			assertEquals(y, texts.get(at - 1).y(), 0);
			assertEquals(row[1], drawn.get(at + 1));
			assertEquals(row[2], drawn.get(at + 2));
			assertEquals(y, texts.get(at + 2).y(), 0);
		}
		Gui.edt(() -> pages[1] = view.print(g, pf, 1));
		// Page 1 does not exist, so the printout fits on a single page.
		assertEquals(Printable.NO_SUCH_PAGE, pages[1]);
	}

	/** The JTextField or JComboBox of the information dialog with this resource ID as name. */
	static JComponent field(Container c, String id) {
		// Depth-first search through nested containers, returning the first text field or combo
		// box whose name matches, or null if none does.
		for (Component child : c.getComponents()) {
			if ((child instanceof JTextField || child instanceof JComboBox) && id.equals(child.getName()))
				return (JComponent) child;
			JComponent found = child instanceof Container ? field((Container) child, id) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void informationDialogShowsAndSavesHeaderEdits() throws Exception {
		SorFile s = open(true);
		List<String> shown = new ArrayList<>();
		Timer t = Gui.onDialog(d -> {
			shown.add(((JDialog) d).getTitle());
			shown.add(((JTextField) field(d, "DescriptionFiberID")).getText());
			shown.add(((JTextField) field(d, "InstrumentOpticalModuleID")).getText());
			shown.add("" + ((JComboBox<?>) field(d, "DescriptionFiberType")).getSelectedItem());
			// The optical module ID is shown as read-only, so the test checks the editable flag
			// rather than typing into it.
			shown.add("" + ((JTextField) field(d, "InstrumentOpticalModuleID")).isEditable());
			((JTextField) field(d, "DescriptionCableID")).setText("C-17");
			((JTextField) field(d, "DescriptionOriginatingLocation")).setText("Exchange A");
			((JTextField) field(d, "DescriptionComment")).setText("after repair");
			((JComboBox<?>) field(d, "DescriptionFiberType")).setSelectedIndex(2);
			((JComboBox<?>) field(d, "DescriptionCondition")).setSelectedIndex(1);
			Gui.find(d, "OK").doClick();
		});
		Gui.click(main, "menuFileInformation");
		t.stop();
		assertEquals(List.of("Trace information - a.sor", "near end", "OTDR stand-in", "G.652", "false"), shown);
		assertEquals("C-17", s.genParams.cableID);

		// Cancel drops an edit
		t = Gui.onDialog(d -> {
			((JTextField) field(d, "DescriptionCableID")).setText("dropped");
			Gui.find(d, "Cancel").doClick();
		});
		Gui.click(main, "menuFileInformation");
		t.stop();
		assertEquals("C-17", s.genParams.cableID);

		Gui.click(main, "menuFileSave");
		SorFile r = reopen(s.filePath, 1);
		assertEquals("C-17", r.genParams.cableID);
		assertEquals("Exchange A", r.genParams.originatingLocation);
		assertEquals("after repair", r.genParams.comment);
		// Choosing fibre type index 2 saves the value 653, and condition index 1 saves the data
		// flag "RC".
		assertEquals(653, r.genParams.fiberType);
		assertEquals("RC", new String(r.genParams.currentDataFlag));
	}

	@Test
	public void templateParametersDialogStoresAndSavesDeviations() throws Exception {
		SorFile s = open(true);
		List<String> shown = new ArrayList<>();
		// Values are typed in the order the dialog's text fields appear in its content pane;
		// nested fields would be missed.
		String[] typed = { "0.10", "2.5", "0.004", "1.5" };
		Timer t = Gui.onDialog(d -> {
			int i = 0;
			for (Component c : ((JDialog) d).getContentPane().getComponents())
				if (c instanceof JTextField) {
					shown.add(((JTextField) c).getText());
					((JTextField) c).setText(typed[i++]);
				}
			Gui.find(d, "OK").doClick();
		});
		Gui.click(main, "menuFileTemplateParameters");
		t.stop();
		assertEquals(List.of("0.05", "1.00", "0.002", "1.00"), shown);
		assertTrue(s.isSVPReferenceParamsPresent);
		Gui.click(main, "menuFileSave");
		SorFile r = reopen(s.filePath, 1);
		assertTrue(r.isSVPReferenceParamsPresent);
		// Deviations are stored in thousandths: 0.10 becomes 100, 2.5 becomes 2500, 0.004 becomes
		// 4 and 1.5 becomes 1500.
		assertEquals(100, r.svpReferenceParams.lossDeviation);
		assertEquals(2500, r.svpReferenceParams.reflectanceDeviation);
		assertEquals(4, r.svpReferenceParams.lossCoefficientDeviation);
		assertEquals(1500, r.svpReferenceParams.fullLossDeviation);
	}

	@Test
	public void helpWindowShowsThePageAndAboutDialogOpens() throws Exception {
		main = Gui.start();
		Gui.click(main, "ShowHelp");
		JFrame help = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isShowing() && "Help".equals(((JFrame) w).getTitle()))
				help = (JFrame) w;
		assertNotNull(help);
		JEditorPane html = Gui.first(help, JEditorPane.class);
		assertTrue(html.getPage().getPath().endsWith("resources/help/index.html"));
		// The help page can finish loading after setPage returns, so the text is polled for up to
		// 50 × 100 ms.
		for (int i = 0; i < 50 && !html.getText().contains("Template parameters"); i++)
			Thread.sleep(100);
		assertTrue(html.getText().contains("Template parameters"));

		List<Object> said = new ArrayList<>();
		Timer t = Gui.answer("OK", said);
		Gui.click(main, "ShowAppAbout");
		t.stop();
		assertEquals(List.of("About"), said);
	}

	@Test
	public void lookAndFeelMenuSwitchesTheLook() throws Exception {
		main = Gui.start();
		JMenuBar bar = main.mainFrame.getJMenuBar();
		String start = UIManager.getLookAndFeel().getName();
		assertTrue(((JRadioButtonMenuItem) Gui.named(bar, "LookAndFeel_" + start)).isSelected());
		try {
			// Nimbus is built on Synth, so the menu bar's UI class name changing to a Synth one
			// shows that the components were updated.
			Gui.edt(() -> ((AbstractButton) Gui.named(bar, "LookAndFeel_Nimbus")).doClick());
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
			assertTrue(((JRadioButtonMenuItem) Gui.named(bar, "LookAndFeel_Nimbus")).isSelected());
			assertFalse(((JRadioButtonMenuItem) Gui.named(bar, "LookAndFeel_" + start)).isSelected());
			assertTrue(bar.getUI().getClass().getName().contains("Synth"));
		} finally {
			// The starting look is restored even on failure, so later tests run under the same
			// look and feel.
			Gui.edt(() -> ((AbstractButton) Gui.named(bar, "LookAndFeel_" + start)).doClick());
		}
		assertEquals(start, UIManager.getLookAndFeel().getName());
	}
}
