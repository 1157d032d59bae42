/*
 * Tests of the trace view open fibre.sor in a fresh program each time and drive it through named
 * tool-bar and menu buttons, or by calling the view's and map's listener methods directly with
 * built mouse and key events on the event thread. Checks compare SorFile state (indexOffset,
 * yOffset, cursor indices, activeCursor) and the MainClass scales against pixels: data index i is
 * drawn at x = (i - indexOffset) * getXStep(), and a level at row (scaledData - minData) *
 * getYStep() - yOffset. close disposes the frame after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Test;

/** Tools menu, zoom, scroll bars, map, cursors moved with mouse and keys, and the trace list. */
public class ViewTest {

	/**
	 * Set by open; s is the trace at index 0.
	 */
	MainClass main;
	RfgView view;
	SorFile s;

	@After
	public void close() throws Exception {
		if (main != null)
			Gui.edt(() -> main.mainFrame.dispose());
	}

	void open() throws Exception {
		main = Gui.start();
		// Run to completion on the event thread, so the trace is loaded before the view and file
		// are fetched.
		Gui.edt(() -> main.openSorFile(Gui.trace("fibre.sor"), 0));
		view = main.otdrWindow.getRfgBackGroundPanel().getRfgView();
		s = main.getSorFile(0);
		// Both components are painted at once rather than queued, so the test goes on only after
		// they are painted.
		paint();
	}

	void paint() throws Exception {
		Gui.edt(() -> {
			view.paintImmediately(view.getVisibleRect());
			main.otdrControlPanel.getRfgMap().paintImmediately(main.otdrControlPanel.getRfgMap().getVisibleRect());
		});
	}

	MouseEvent mouse(java.awt.Component c, int id, int x, int y, int buttonMask, int clicks) {
		// The modifiers argument carries the button mask; popupTrigger is always false.
		return new MouseEvent(c, id, System.currentTimeMillis(), buttonMask, x, y, clicks, false);
	}

	void key(int code) throws Exception {
		// Sent straight to keyPressed, so focus plays no part.
		Gui.edt(() -> view.keyPressed(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The pixel row of the trace point under the middle of the view. */
	float middleRow() {
		// Half the width, integer-divided, over the x step gives the points from the left edge;
		// adding indexOffset gives the data index. With width 800 and step 0.5 that is index
		// indexOffset + 800.
		int index = Math.round(view.getWidth() / 2 / s.getXStep()) + s.indexOffset;
		return (s.dataPts.scaledData[index] - s.dataPts.minData) * s.getYStep() - s.yOffset;
	}

	@Test
	public void autosearchFollowsTheTraceAndFixCursorsMovesThemTogether() throws Exception {
		open();
		// Eight Y zoom-ins so the trace can leave the view vertically.
		for (int i = 0; i < 8; i++)
			Gui.click(main, "menuZoomInY");
		JScrollBar vBar = main.otdrWindow.getRfgBackGroundPanel().getVerticalBar();
		// Autosearch starts on; this click turns it off, so scrolling to the top can lose the
		// trace below the view.
		Gui.click(main, "menuToolsAutosearch");
		assertFalse(main.menuItemAutosearch.isSelected());
		Gui.edt(() -> vBar.setValue(0));
		assertEquals(0, s.yOffset);
		assertTrue(middleRow() > view.getHeight());
		// Turning autosearch on again brings the middle point back into the view.
		Gui.click(main, "menuToolsAutosearch");
		assertTrue(main.menuItemAutosearch.isSelected());
		assertTrue(middleRow() > 0 && middleRow() < view.getHeight());

		Gui.click(main, "menuToolsFixCursors");
		assertTrue(s.isCursorsFixed());
		// With fixed cursors a right step moves cursor 1 and cursor 0 by the same count.
		int c0 = s.cursor[0].getDataIndex(), c1 = s.cursor[1].getDataIndex();
		key(KeyEvent.VK_RIGHT);
		int moved = s.cursor[1].getDataIndex() - c1;
		assertTrue(moved > 0);
		assertEquals(c0 + moved, s.cursor[0].getDataIndex());
		// in LSA mode the outer cursors bound the move: cursor 3 stops at the trace end
		Gui.click(main, "menuModeLSA");
		int[] before = new int[5];
		for (int i = 0; i < 5; i++)
			before[i] = s.cursor[i].getDataIndex();
		// grab is the pixel column of cursor 0, right the last column; dragging cursor 0 there
		// moves all five cursors until cursor 3 reaches the last index.
		int grab = Math.round(s.getXStep() * (before[0] - s.indexOffset)), right = view.getWidth() - 1;
		Gui.edt(() -> {
			view.mouseMoved(mouse(view, MouseEvent.MOUSE_MOVED, grab, 50, 0, 0));
			view.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, grab, 50, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, right, 50, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, right, 50, 0, 1));
		});
		assertEquals(0, s.activeCursor);
		assertEquals(s.dataPts.numberOfDataPoints - 1, s.cursor[3].getDataIndex());
		// Each cursor moved by the same amount as cursor 3.
		for (int i = 0; i < 5; i++)
			assertEquals(s.cursor[3].getDataIndex() - before[3], s.cursor[i].getDataIndex() - before[i]);
		Gui.click(main, "menuMode2P");
		c0 = s.cursor[0].getDataIndex();
		c1 = s.cursor[1].getDataIndex();
		s.activeCursor = 1;

		// The second click unfixes the cursors, so the left step moves only cursor 1, by the same
		// count as the earlier right step.
		Gui.click(main, "menuToolsFixCursors");
		key(KeyEvent.VK_LEFT);
		assertEquals(c0, s.cursor[0].getDataIndex());
		assertEquals(c1 - moved, s.cursor[1].getDataIndex());
	}

	@Test
	public void zoomButtonsStopAtTheirLimitsAndZoomOffResets() throws Exception {
		open();
		// Unzoomed: both axes can zoom in but not out, and zoom off is disabled.
		assertTrue(main.canXZoomIn() && !main.canXZoomOut() && main.canYZoomIn() && !main.canYZoomOut());
		assertFalse(Gui.named(main.toolBar, "menuZoomOff").isEnabled());
		// Nine clicks for a limit of 256: the last one must be refused.
		for (int i = 0; i < 9; i++)
			Gui.click(main, "menuZoomInX");
		assertEquals(256, Float.valueOf(main.xScale), 0);
		assertFalse(main.canXZoomIn());
		assertFalse(Gui.named(main.toolBar, "menuZoomInX").isEnabled());
		assertTrue(Gui.named(main.toolBar, "menuZoomOff").isEnabled());
		// the active cursor stays in view
		float x = s.getXStep() * (s.cursor[s.activeCursor].getDataIndex() - s.indexOffset);
		assertTrue(x >= 0 && x <= view.getWidth());
		JScrollBar hBar = main.otdrWindow.getRfgBackGroundPanel().getHorizontalBar();
		// The bar works in scaled points: its maximum is (xScale - 1) * points and its value
		// xScale * indexOffset, so setting 256 * 1000 shows index 1000.
		assertEquals(255 * s.dataPts.numberOfDataPoints, hBar.getMaximum());
		assertEquals(256 * s.indexOffset, hBar.getValue());
		Gui.edt(() -> hBar.setValue(256 * 1000));
		assertEquals(1000, s.indexOffset);

		Gui.click(main, "menuZoomOutX");
		assertEquals(128, Float.valueOf(main.xScale), 0);
		for (int i = 0; i < 9; i++)
			Gui.click(main, "menuZoomInY");
		assertEquals(256, Float.valueOf(main.yScale), 0);
		assertFalse(main.canYZoomIn());
		Gui.click(main, "menuZoomOutY");
		assertEquals(128, Float.valueOf(main.yScale), 0);

		Gui.click(main, "menuZoomOff");
		assertEquals(1, Float.valueOf(main.xScale), 0);
		assertEquals(1, Float.valueOf(main.yScale), 0);
		// Zoom off returns to positiveDistanceIndex, not to index 0.
		assertEquals(s.positiveDistanceIndex, s.indexOffset);
		assertEquals(0, s.yOffset);
		assertFalse(Gui.named(main.toolBar, "menuZoomOff").isEnabled());
	}

	@Test
	public void resizingKeepsTheShownPartAndASquareMap() throws Exception {
		open();
		Gui.click(main, "menuZoomInX");
		JScrollBar hBar = main.otdrWindow.getRfgBackGroundPanel().getHorizontalBar();
		// Scrolled fully right, so the trace end is shown.
		Gui.edt(() -> hBar.setValue(hBar.getMaximum()));
		int offset = s.indexOffset;
		RfgMap map = main.otdrControlPanel.getRfgMap();
		// the trace view gets taller than wide; the right end stays in view
		for (int h : new int[] { 900, 950, 1000 }) {
			Gui.edt(() -> main.mainFrame.setSize(640, h));
			// The sleep lets the resize events be posted; the empty Gui.edt then waits until the
			// event thread has handled them.
			Thread.sleep(300);
			Gui.edt(() -> {});
			// One point of slack for rounding.
			assertEquals(offset, s.indexOffset, 1);
			assertEquals(map.getWidth(), map.getHeight());
		}
	}

	@Test
	public void zoomBoxAndMapMoveTheView() throws Exception {
		open();
		Gui.click(main, "menuZoomMode");
		assertTrue(main.isZoomMode());
		int w = view.getWidth(), h = view.getHeight();
		// The box drawn from x 100 to 300 has its centre at x 200, turned into a data index before
		// zooming.
		int boxCentre = Math.round(200 / s.getXStep()) + s.indexOffset;
		Gui.edt(() -> {
			view.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, 300, 150, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, 300, 150, 0, 1));
		});
		assertFalse(main.isZoomMode());
		// The box is 200 by 100 pixels, so each scale becomes the view size over the box size.
		assertEquals(w / 200f, Float.valueOf(main.xScale), 0.01);
		assertEquals(h / 100f, Float.valueOf(main.yScale), 0.01);
		// the box's centre is now the view's centre
		assertEquals(w / 2f, (boxCentre - s.indexOffset) * s.getXStep(), 1);

		paint();
		RfgMap map = main.otdrControlPanel.getRfgMap();
		// A click at a quarter of the map's width and half its height.
		int mapX = map.getWidth() / 4, mapY = map.getHeight() / 2;
		Gui.edt(() -> map.mousePressed(mouse(map, MouseEvent.MOUSE_PRESSED, mapX, mapY, InputEvent.BUTTON1_DOWN_MASK, 1)));
		// the clicked point of the map is the centre of the view
		int shownCentre = s.indexOffset + Math.round(view.getWidth() / s.getXStep() / 2);
		// One map pixel spans points / map width data points; 2 more allow for rounding.
		assertEquals(s.dataPts.numberOfDataPoints / 4f, shownCentre, s.dataPts.numberOfDataPoints / (float) map.getWidth() + 2);
		// The level at the view's middle row, mapped to map rows by (height - 1) / (maxData -
		// minData), must give the clicked row.
		float centreDb = (s.yOffset + h / 2f) / s.getYStep();
		assertEquals(mapY, centreDb * (map.getHeight() - 1) / (s.dataPts.maxData - s.dataPts.minData), 2);
		// The bar keeps the xScale * indexOffset relation after the map moved the view.
		assertEquals(Math.round(Float.valueOf(main.xScale) * s.indexOffset),
				main.otdrWindow.getRfgBackGroundPanel().getHorizontalBar().getValue(), 1);
	}

	@Test
	public void cursorsFollowMouseAndKeys() throws Exception {
		open();
		int x = view.getWidth() / 4;
		// A left press on empty trace selects cursor 0 and puts it under the mouse.
		Gui.edt(() -> view.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, x, 50, InputEvent.BUTTON1_DOWN_MASK, 1)));
		assertEquals(0, s.activeCursor);
		assertEquals(Math.round(x / s.getXStep()) + s.indexOffset, s.cursor[0].getDataIndex());
		Gui.edt(() -> view.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, x, 50, 0, 1)));
		// The first text field shows cursor 0's distance; a decimal comma from the locale is
		// turned into a point before parsing.
		assertEquals(s.recalcDistance(s.cursor[0].getDataIndex()), Double.parseDouble(
				Gui.first(main.otdrControlPanel, javax.swing.JTextField.class).getText().replace(',', '.')), 0.0001);

		int x1 = view.getWidth() * 3 / 4;
		Gui.edt(() -> {
			view.mouseMoved(mouse(view, MouseEvent.MOUSE_MOVED, x1, 50, 0, 0));
			// A right-button press moves cursor 1 instead.
			view.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, x1, 50, InputEvent.BUTTON3_DOWN_MASK, 1));
		});
		assertEquals(1, s.activeCursor);
		assertEquals(Math.round(x1 / s.getXStep()) + s.indexOffset, s.cursor[1].getDataIndex());

		// grab cursor 1 and drag it left
		int grabX = Math.round(s.getXStep() * (s.cursor[1].getDataIndex() - s.indexOffset));
		Gui.edt(() -> {
			view.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, x1, 50, 0, 1));
			view.mouseMoved(mouse(view, MouseEvent.MOUSE_MOVED, grabX + 2, 50, 0, 0));
			view.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, grabX + 2, 50, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, grabX - 40, 50, InputEvent.BUTTON1_DOWN_MASK, 1));
			view.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, grabX - 40, 50, 0, 1));
		});
		assertEquals(1, s.activeCursor);
		assertEquals(Math.round((grabX - 40) / s.getXStep()) + s.indexOffset, s.cursor[1].getDataIndex());

		int c1 = s.cursor[1].getDataIndex();
		key(KeyEvent.VK_LEFT);
		// A left step moves by the rounded point weight, at least 1.
		assertEquals(c1 - Math.max(1, Math.round(s.getPointWeight())), s.cursor[1].getDataIndex());
		// Enter makes the other cursor active, here 0.
		key(KeyEvent.VK_ENTER);
		assertEquals(0, s.activeCursor);
		int c0 = s.cursor[0].getDataIndex();
		key(KeyEvent.VK_RIGHT);
		assertTrue(s.cursor[0].getDataIndex() > c0);
	}

	@Test
	public void traceListChoosesAndChecksTraces() throws Exception {
		open();
		Gui.edt(() -> main.openSorFile(Gui.trace("fibre_reverse.sor"), 1));
		@SuppressWarnings("unchecked")
		JList<Object> list = Gui.first(main.otdrControlPanel, JList.class);
		assertEquals(0, main.getCurrentSorFileIndex());
		Gui.edt(() -> list.setSelectedIndex(1));
		assertEquals(1, main.getCurrentSorFileIndex());
		// Choosing a row in the list makes that trace both current and reference.
		assertEquals(1, main.getReferenceSorFileIndex());
		assertTrue(main.mainFrame.getTitle().endsWith("fibre_reverse.sor"));

		// a double click on trace 0 unchecks it, and two-way needs two checked traces
		java.awt.Rectangle cell = list.getCellBounds(0, 0);
		// A double click (click count 2) inside row 0 toggles its check mark; the second one
		// checks it again.
		Gui.edt(() -> list.dispatchEvent(mouse(list, MouseEvent.MOUSE_CLICKED, cell.x + 30, cell.y + 2, 0, 2)));
		assertFalse(main.otdrControlPanel.isRfgChecked(0));
		assertTrue(main.otdrControlPanel.isRfgChecked(1));
		// Two-way analysis stays disabled while fewer than two traces are checked.
		assertFalse(Gui.named(main.toolBar, "menuEventsTwoWay").isEnabled());
		Gui.edt(() -> list.dispatchEvent(mouse(list, MouseEvent.MOUSE_CLICKED, cell.x + 30, cell.y + 2, 0, 2)));
		assertTrue(main.otdrControlPanel.isRfgChecked(0));
		assertTrue(Gui.named(main.toolBar, "menuEventsTwoWay").isEnabled());
	}
}
