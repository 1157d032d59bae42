/*
 * Draws measured traces held by SorFile objects onto a Swing panel, and prints them as a paged
 * report. The grid, traces and key events are painted once into memImage and reused until
 * invalidateView drops that image. Cursors, the zoom rectangle and the current-event box are drawn
 * on a fresh copy on every paint. Mouse and key handlers move the reference file's cursors through
 * the states FREE, CAN_DRAG and DRAG, and they drive rectangle zoom. The zoom methods and the
 * resize listener rewrite indexOffset, yOffset and mainClass's scale strings, then invalidate the
 * image and notify mainClass. Printing spreads the events table over pages, using printEventIndex,
 * previousStartEventIndex and oldPageIndex so that a page requested twice prints the same rows.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Listens to its own mouse, motion and key events, and serves as the Printable for the report.
 * View state such as indexOffset, yOffset and the axis steps lives in each SorFile, so other
 * panels that read those files see the same scroll and zoom.
 */
public class RfgView extends JPanel implements Printable,
		MouseListener, MouseMotionListener, KeyListener {
	static final long serialVersionUID = 2L;

	/**
	 * Gap in pixels between the bottom of the drawing area and the event-type icon or label drawn
	 * by drawKeyEvents.
	 */
	final static int EVENT_BOTTOM_OFFSET = 6;
	/**
	 * drawGrid spaces lines at width / 10 and height / 10, so a dimension that is not an exact
	 * multiple gets one extra line at its far edge.
	 */
	final static int RFG_GRID_N_X_LINES = 10;
	final static int RFG_GRID_N_Y_LINES = 10;

	final static Color COLOR_BACK = new Color(0, 0, 0);
	/**
	 * Indexed directly by sor file index in drawRfg and in the two-way table colours, so drawing
	 * assumes no file index above 9.
	 */
	final static Color COLOR_RFG[] = { Color.GREEN, Color.RED, Color.BLUE,
			Color.ORANGE, Color.MAGENTA, Color.CYAN, Color.PINK, Color.GRAY,
			Color.LIGHT_GRAY, new Color(55, 128, 200) };
	final static Color COLOR_GRID = new Color(128, 128, 128);
	final static Color COLOR_ZOOMING_RECT = Color.YELLOW;
	final static Color COLOR_CURSORS = new Color(255, 255, 255);
	/**
	 * The LSA colours apply on screen only, where lines are drawn in XOR mode. When a PageFormat
	 * is given, the same lines are drawn in black.
	 */
	final static Color COLOR_LSA_LINE = Color.YELLOW;
	final static Color COLOR_2P_LINE = Color.CYAN;
	final static Color COLOR_LSA_SPECTRUM = new Color(64, 178, 255);

	final static Color COLOR_EVENTS = Color.YELLOW;
	final static Color COLOR_RFG_POSITION = Color.YELLOW;
	final static Color COLOR_CUR_EVENT = Color.RED;

	/**
	 * Repainted together with this view after a resize, so that the scale stays in step with the
	 * trace.
	 */
	private OtdrWindow.RfgBackGroundPanel rfgBackGroundPanel;

	/**
	 * Focus is made possible here and requested in mousePressed, so arrow and Enter keys reach
	 * keyPressed after the user clicks the trace.
	 */
	public RfgView(MainClass mClass, OtdrWindow.RfgBackGroundPanel rfgBackGroundP) {
		mainClass = mClass;

		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addKeyListener(this);

		setFocusable(true);

		rfgBackGroundPanel = rfgBackGroundP;

		this.addComponentListener(new ComponentAdapter() {
			// Holds the height from before the current resize, for use as the divisor when scaling
			// yOffset. It starts at 1 and never drops below 1.
			private int savedComponentHeight = 1;
			public void componentResized(ComponentEvent e) {
				int oldHeight = savedComponentHeight;
				savedComponentHeight = Math.max(1, getHeight());
				SorFile sorFile = mainClass.getSorFile(mainClass
						.getReferenceSorFileIndex());
				if (null == sorFile)
					return;
				if (null == sorFile.dataPts)
					return;
				if (!sorFile.isDataPtsPresent)
					return;

				//изменяем смешение пропорционально изменению размеров области окна
				int oldYOffset = sorFile.yOffset;
				// The vertical offset is scaled with the height so the same part of the trace
				// stays in view. For example, 400→600 px turns yOffset 100 into 150.
				// savedComponentHeight is kept at least 1, so no resize divides by zero.
				sorFile.yOffset = oldYOffset * getHeight() / oldHeight;

				// Steps are recalculated for the new size before getXStep is read for
				// maxStartIndex.
				sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(),
						sorFile);

				//индекс крайней правой точки кривой на графике (если правый край кривой левее края окна - ставим на край окна)
				int maxStartIndex = sorFile.dataPts.numberOfDataPoints
						- Math.round((float) getWidth() / sorFile.getXStep());
				
				// indexOffset is clamped to positiveDistanceIndex first and to maxStartIndex last.
				// If the whole trace is narrower than the window, the last clamp wins and the
				// start can fall below positiveDistanceIndex. For example, 1000 points at xStep 2
				// in an 800 px window show 400 points, so maxStartIndex is 600.
				if (sorFile.indexOffset < sorFile.positiveDistanceIndex)
					sorFile.indexOffset = sorFile.positiveDistanceIndex;
				if (sorFile.indexOffset > maxStartIndex)
					sorFile.indexOffset = maxStartIndex;

				// The largest vertical scroll is the height of the zoomed trace minus the window
				// height. With a height of 500 and yScale "2.0", the result is 500. yScale is kept
				// as a string and parsed here.
				sorFile.maxYOffset = Math.round(getHeight()
						* (Float.valueOf(mainClass.yScale) - 1));
				if (sorFile.yOffset < 0)
					sorFile.yOffset = 0;
				if (sorFile.yOffset > sorFile.maxYOffset)
					sorFile.yOffset = sorFile.maxYOffset;
				// Dropping the cached image makes the next paint rebuild the background at the new
				// size. The background panel is refreshed as well.
				invalidateView();
				updateUI();
				rfgBackGroundPanel.updateUI();
			}
		});
	}

	// MouseListener
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Set only while a zoom drag is in progress: on press when mainClass is in zoom mode, and
	 * cleared on release. The four coordinates are the pixel corners of the selection.
	 */
	private boolean isZoomMode = false;
	private int zoomX0, zoomY0, zoomX1, zoomY1;

	/**
	 * In zoom mode, a press only records the first corner. Otherwise it either grabs a cursor that
	 * mouseMoved marked CAN_DRAG, or moves a cursor to the clicked point and marks it DRAG so that
	 * mouseDragged keeps moving it.
	 */
	public void mousePressed(MouseEvent e) {
		this.requestFocus();

		SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		if (sorFile.dataPts == null)
			return;
		if (!sorFile.isDataPtsPresent)
			return;

		if (mainClass.isZoomMode()) {
			isZoomMode = true;
			zoomX0 = e.getX();
			zoomY0 = e.getY();
			return;
		}

		int index;

		//выбор того, какой из курсоров поменять (для случая, когда они наложены)
		int nearestCursorIndex = -1;
		// The start is far away, so the first shown cursor always becomes the nearest one.
		float nearestCursorX = Integer.MAX_VALUE;
		float mouseX = e.getX(); //координата курсора мыши по X
		for (index = 0; index < sorFile.cursor.length; index++) {
			if (!sorFile.cursor[index].isShown())
				continue;

			// Converts a cursor's data index to a pixel column: xStep × (dataIndex − indexOffset).
			// With xStep 2, dataIndex 150 and offset 100, the cursor sits at 100 px.
			float cursorX = sorFile.getXStep()
					* (sorFile.cursor[index].getDataIndex())
					- sorFile.getXStep() * sorFile.indexOffset;

			if (Math.abs(mouseX - cursorX) < Math.abs(mouseX - nearestCursorX)) {
				nearestCursorX = cursorX;
				nearestCursorIndex = index;
			}

			// 1 - курсор под мышью, 2 - курсор захвачен
			if (sorFile.cursor[index].getState() == SorFile.OTDRCursor.STATE_CAN_DRAG) {
				sorFile.cursor[index].setState(SorFile.OTDRCursor.STATE_DRAG);
				sorFile.activeCursor = index;
				this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				updateUI();
				break;
			}
		}
		// Reaching the loop end means no cursor was under the mouse. The click x is turned into a
		// data index, so x 100 with step 2 and offset 100 gives index 150.
		if (index == sorFile.cursor.length) {
			int dataIndex = Math
					.round(mouseX / sorFile.getXStep() + sorFile.indexOffset);
			if (-1 != nearestCursorIndex)
				sorFile.activeCursor = nearestCursorIndex;

			// Outside LSA loss mode, the button overrides the nearest-cursor choice: the left
			// button takes cursor A and the right button takes cursor B. In LSA loss mode, the
			// nearest shown cursor stays active.
			if ((MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS) != mainClass
					.getMeasureMode()) {
				if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
					sorFile.activeCursor = SorFile.CURSOR_A_INDEX;
				} else if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
					sorFile.activeCursor = SorFile.CURSOR_B_INDEX;
				}
			}

			// The chosen data index is handed to setActiveCursorWithRangeControl, together with
			// the measure mode, for whichever cursor is now active.
			sorFile.setActiveCursorWithRangeControl(dataIndex, mainClass
					.getMeasureMode());

			// Marking the cursor DRAG lets a drag that starts away from any cursor carry on moving
			// it.
			sorFile.cursor[sorFile.activeCursor]
					.setState(SorFile.OTDRCursor.STATE_DRAG);

			if (mainClass != null)
				mainClass.updateOtdrControlPanel();
			updateUI();
		}
	}

	/**
	 * Finishes a zoom selection, or releases every cursor. It then reruns the hover check so the
	 * pointer shape matches the new position.
	 */
	public void mouseReleased(MouseEvent e) {
		int index;
		SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		if (sorFile.dataPts == null)
			return;
		if (!sorFile.isDataPtsPresent)
			return;

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// Zoom mode in mainClass is switched off after one selection, so each zoom needs the mode
		// to be chosen again.
		if (isZoomMode != false) {
			isZoomMode = false;
			mainClass.setZoomMode(false);
			zoomX1 = e.getX();
			zoomY1 = e.getY();
			zoom();
			return;
		}

		for (index = 0; index < sorFile.cursor.length; index++)
			sorFile.cursor[index]
					.setState(SorFile.OTDRCursor.STATE_FREE);
		mouseMoved(e);
	}

	/**
	 * During a zoom, only the second corner is updated and the panel repainted. Otherwise the
	 * mouse x becomes a data index clamped to 0 … numberOfDataPoints − 1. The active cursor moves
	 * there if any shown cursor is in DRAG, and mousePressed made that cursor the active one.
	 */
	public void mouseDragged(MouseEvent e) {
		SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		if (sorFile.dataPts == null)
			return;
		if (!sorFile.isDataPtsPresent)
			return;

		if (isZoomMode != false) {
			zoomX1 = e.getX();
			zoomY1 = e.getY();
			updateUI();
			return;
		}
		float mouseX = e.getX();
		int dataIndex = Math.round(mouseX / sorFile.getXStep()
				+ sorFile.indexOffset);
		if (dataIndex < 0)
			dataIndex = 0;
		if (dataIndex > sorFile.dataPts.numberOfDataPoints - 1)
			dataIndex = sorFile.dataPts.numberOfDataPoints - 1;
		for (int index = 0; index < sorFile.cursor.length; index++) {
			if (sorFile.cursor[index].isShown()) {
				if (sorFile.cursor[index].getState() == SorFile.OTDRCursor.STATE_DRAG) {
					sorFile.setActiveCursorWithRangeControl(dataIndex, mainClass.getMeasureMode());
					updateUI();
					if (mainClass != null)
						mainClass.updateOtdrControlPanel();
					break;
				}
			}
		}
	}

	/**
	 * Clears every cursor to FREE, then marks the first shown cursor within 5 px of the mouse as
	 * CAN_DRAG and sets the resize pointer. mousePressed reads that state to decide whether a
	 * press grabs a cursor.
	 */
	public void mouseMoved(MouseEvent e) {
		int index;
		SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		if (sorFile.dataPts == null)
			return;
		if (!sorFile.isDataPtsPresent)
			return;

		float mouseX = e.getX();
		for (index = 0; index < sorFile.cursor.length; index++)
			sorFile.cursor[index]
					.setState(SorFile.OTDRCursor.STATE_FREE);
		if (!(mainClass.isZoomMode())) {
			for (index = 0; index < sorFile.cursor.length; index++) {
				if (sorFile.cursor[index].isShown()) {
					float cursorX = sorFile.getXStep()
							* (sorFile.cursor[index].getDataIndex())
							- sorFile.getXStep() * sorFile.indexOffset;
					if (Math.abs(cursorX - mouseX) <= 5) {
						this.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
						sorFile.cursor[index]
								.setState(SorFile.OTDRCursor.STATE_CAN_DRAG);
						break;
					}
				}
			}
		}
		// index equals the array length both when no cursor is near and in zoom mode, where the
		// first loop already ran to the end. Either way the default pointer returns.
		if (index == sorFile.cursor.length) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	// end MouseListener
	private void debugKeyPressed(KeyEvent e) {
	}

	// KeyListener
	public void keyPressed(KeyEvent e) {
		// The arrow-key step in data points is getPointWeight rounded. Values below 0.5 round to 0
		// and are raised to 1, so each press moves by at least one point.
		SorFile sorFile;
		sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		if (sorFile.dataPts == null)
			return;
		if (!sorFile.isDataPtsPresent)
			return;
		int offset = Math.round(sorFile.getPointWeight());
		if (offset == 0)
			offset = 1;
		switch (e.getKeyCode()) {
		// After switching the active cursor, the view is recentred only if that cursor is
		// off-screen. The new offset is dataIndex − (width / 2) / xStep, where width / 2 is
		// integer division. A width of 801, xStep 2 and a cursor at 900 give offset 700, which
		// checkStartIndex then clamps.
		case KeyEvent.VK_ENTER:
			sorFile.changeActiveCursor();
			int x0 = 0;
			int x1 = getWidth() - 1;
			int aCursorX = Math.round(sorFile.getXStep()
					* (sorFile.cursor[sorFile.activeCursor].getDataIndex() - sorFile.indexOffset));
			if (aCursorX < x0 || aCursorX > x1) {
				sorFile.indexOffset = (sorFile.cursor[sorFile.activeCursor].getDataIndex() - Math
						.round(getWidth() / 2 / sorFile.getXStep()));
				checkStartIndex();
			}
			invalidateView();
			updateUI();
			if (mainClass != null)
				mainClass.updateOtdrControlPanel();
			break;
		case KeyEvent.VK_LEFT:
			sorFile.moveActiveCursor(-offset, mainClass.getMeasureMode());
			updateUI();
			if (mainClass != null)
				mainClass.updateOtdrControlPanel();
			break;
		case KeyEvent.VK_RIGHT:
			sorFile.moveActiveCursor(offset, mainClass.getMeasureMode());
			updateUI();
			if (mainClass != null)
				mainClass.updateOtdrControlPanel();
			break;
		default:
			debugKeyPressed(e);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	// end KeyListener

	public SorFile getSorFile(int index) {
		if (mainClass != null)
			return mainClass.getSorFile(index);
		else
			return null;
	}

	/**
	 * Cached background holding the grid, traces and events. paintComponent builds it when it is
	 * null or the size has changed.
	 */
	private Image memImage = null;
	private Graphics2D memGraphics2 = null;

	//сброс предвычисленного изображения
	public void invalidateView() {
		memImage = null;
		memGraphics2 = null;
	}

	/**
	 * Resource keys for the report labels. Their order must match the order in which
	 * prepareReportStrings fills reportValues, because the print method pairs the two arrays by
	 * index.
	 */
	private final String[] reportParametersID = { "File", "Instrument",
			"SerialNumber", "Date", "Cable", "Fiber", "Fiber_type",
			"Line_begin", "Line_end", "Condition", "Trace_type", "Operator",
			"Comment", "Wave_length", "Refraction_index", "Range",
			"Resolution", "Pulse_width", "Backscatter_coefficient",
			"Loss_threshold", "Reflectance_threshold",
			"End_of_fiber_threshold", "EndToEndLoss", "LineORL" };

	/**
	 * Filled by prepareReportStrings and read by print in the same order as reportParametersID.
	 */
	private String[] reportValues;

	/**
	 * Rebuilds every report value from the reference file, formatting the numbers with unit
	 * strings taken from the resources. It returns early with no reference file, leaving
	 * reportValues unchanged.
	 */
	private void prepareReportStrings() {
		SorFile sorFile;
		sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;
		reportValues = new String[reportParametersID.length];
		// The date and time are separated by a tab in the printed value.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"dd.MM.yyyy\tHH:mm:ss");
		// The stamp is in seconds and is cast to long before multiplying by 1000, so the
		// millisecond value cannot overflow an int.
		Date date = new Date((long) sorFile.fxdParams.dateTimeStamp * 1000);
		int valIndex = 0;
		reportValues[valIndex++] = sorFile.getFileName();
		reportValues[valIndex++] = sorFile.supParams.otdrMainFrameID;
		reportValues[valIndex++] = sorFile.supParams.otdrMainFrameSN;
		reportValues[valIndex++] = formatter.format(date);
		reportValues[valIndex++] = sorFile.genParams.cableID;
		reportValues[valIndex++] = sorFile.genParams.fiberID;

		int anIndex;
		// Maps the stored fiber type to a position in the "/"-separated DescriptionFiberTypeItems
		// list: 651 → 0, 653 → 2, 655 → 3, and anything else → 1.
		switch (sorFile.genParams.fiberType) {
		case 651:
			anIndex = 0;
			break;
		case 653:
			anIndex = 2;
			break;
		case 655:
			anIndex = 3;
			break;
		default:
			anIndex = 1;
			break;
		}
		String tmpS = mainClass.getResourceString("DescriptionFiberTypeItems");
		String tmpStringArray[] = tmpS.split("/");
		reportValues[valIndex++] = tmpStringArray[anIndex];

		reportValues[valIndex++] = sorFile.genParams.originatingLocation;
		reportValues[valIndex++] = sorFile.genParams.terminatingLocation;

		// Two flag characters choose the condition item: "BC" → 0, "RC" → 1, anything else → 2.
		if (('B' == sorFile.genParams.currentDataFlag[0])
				&& ('C' == sorFile.genParams.currentDataFlag[1]))
			anIndex = 0;
		else if (('R' == sorFile.genParams.currentDataFlag[0])
				&& ('C' == sorFile.genParams.currentDataFlag[1]))
			anIndex = 1;
		else
			anIndex = 2;
		tmpS = mainClass.getResourceString("DescriptionConditionItems");
		tmpStringArray = tmpS.split("/");
		reportValues[valIndex++] = tmpStringArray[anIndex];

		// Two trace-type characters choose the item: ST → 0, RT → 1, DT → 2, RF → 3. There is no
		// else branch, so an unmatched type keeps the index chosen for the condition above.
		if (('S' == sorFile.fxdParams.traceType[0])
				&& ('T' == sorFile.fxdParams.traceType[1]))
			anIndex = 0;
		else if (('R' == sorFile.fxdParams.traceType[0])
				&& ('T' == sorFile.fxdParams.traceType[1]))
			anIndex = 1;
		else if (('D' == sorFile.fxdParams.traceType[0])
				&& ('T' == sorFile.fxdParams.traceType[1]))
			anIndex = 2;
		else if (('R' == sorFile.fxdParams.traceType[0])
				&& ('F' == sorFile.fxdParams.traceType[1]))
			anIndex = 3;
		tmpS = mainClass.getResourceString("DescriptionTraceTypeItems");
		tmpStringArray = tmpS.split("/");
		reportValues[valIndex++] = tmpStringArray[anIndex];

		reportValues[valIndex++] = sorFile.genParams.operatorCode;
		reportValues[valIndex++] = sorFile.genParams.comment;
		tmpS = String
				.format("%d ", sorFile.genParams.nominalWaveLength)
				+ mainClass.getResourceString("nm");
		reportValues[valIndex++] = tmpS;
		// The group index is stored multiplied by 100000, so a stored 146800 prints as "1.46800".
		reportValues[valIndex++] = String.format("%.5f",
				(float) sorFile.fxdParams.groupIndex / 100000);

		// The range comes from acquisitionRangeDistance / 10 × distanceMultiplier when that field
		// is nonzero, or else from acquisitionRange converted through getTimeIndex and
		// recalcDistance. Ranges above 5 print without decimals (12.3 → "12"), and smaller ones
		// with one decimal (2.46 → "2.5").
		float lMax;
		if (0 != sorFile.fxdParams.acquisitionRangeDistance)
			lMax = (float) sorFile.fxdParams.acquisitionRangeDistance / 10
					* sorFile.fxdParams.distanceMultiplier;
		else
			lMax = (float) sorFile.recalcDistance(sorFile
					.getTimeIndex(sorFile.fxdParams.acquisitionRange));
		if (lMax > 5) {
			tmpS = String.format("%.0f ", lMax);
		} else {
			tmpS = String.format("%1.1f ", lMax);
		}
		tmpS = tmpS + mainClass.getResourceString("km");
		reportValues[valIndex++] = tmpS;

		// The distance covered by one sample spacing is converted to metres. Values below 1 m get
		// two decimals and larger ones get one.
		float dL = 1000
				* (float) sorFile.recalcDistance(0, sorFile
						.getTimeIndex(sorFile.fxdParams.dataSpacing[0] / 10000));
		if (dL < 1) {
			tmpS = String.format("%.2f ", dL);
		} else {
			tmpS = String.format("%.1f ", dL);
		}
		tmpS = tmpS + mainClass.getResourceString("m");
		reportValues[valIndex++] = tmpS;

		short pulseWidth = sorFile.fxdParams.pulseWidthsUsed[0];
		tmpS = String.format("%d ", pulseWidth);
		tmpS = tmpS + mainClass.getResourceString("ns");
		reportValues[valIndex++] = tmpS;

		// The backscatter coefficient is stored in tenths, and the thresholds and totals below in
		// thousandths. The reflectance threshold is divided by −1000, so its sign is flipped: a
		// stored −40000 prints as "40.000".
		tmpS = String.format("%.3f ",
				sorFile.fxdParams.backscatterCoefficient / 10.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;

		tmpS = String.format("%.3f ",
				sorFile.fxdParams.lossThreshold / 1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;

		tmpS = String.format("%.3f ",
				sorFile.fxdParams.reflectanceThreshold / -1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;

		tmpS = String.format("%.3f ",
				sorFile.fxdParams.endOfFiberThreshold / 1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;

		tmpS = String.format("%.3f ", sorFile.keyEvents.endToEndLoss / 1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;

		tmpS = String.format("%.3f ", sorFile.keyEvents.opticalReturnLoss / 1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dB");
		reportValues[valIndex++] = tmpS;
	}

	/**
	 * Column keys for the one-way events table. The units array is parallel to it, and an empty
	 * unit means no second header line.
	 */
	private final String[] eventsTableHeaderStringsDirect = { "type", "number",
			"distance", "loss", "reflectance", "attenuation", "full", "comment" };

	private final String[] eventsTableHeaderUnitsDirect = { "", "", "km", "dB",
			"dB", "dBPerKm", "dB", "" };

	//(не)двунаправленные -------------
	private final String[] eventsTableHeaderStringsTwoWay = { "number", "type",
			"number", "type", "distance", "loss", "loss", "lossAverage",
			"attenuation", "attenuation", "attenuationAverage" };

	private final String[] eventsTableHeaderUnitsTwoWay = { "", "", "", "",
			"km", "dB", "dB", "dB", "dBPerKm", "dBPerKm", "dBPerKm" };

	//---------------------------------

	private int printEventIndex = 0; //позиция чтения таблицы событий
	/**
	 * Event row the page currently being printed started from. It is restored when the printer
	 * asks for the same page again.
	 */
	private int previousStartEventIndex = 0;
	/**
	 * Last page index printed. Resetting it to -1 ends the rewind logic once there are no more
	 * pages.
	 */
	private int oldPageIndex = -1;

	/**
	 * Event tick height and base width in pixels. The tick is centred on the trace point and the
	 * base lies at its lower end.
	 */
	final static int EVENT_MARKER_HEIGHT = 16;
	final static int EVENT_MARKER_WIDTH = 8;

	// Печать
	public int print(Graphics g, PageFormat pf, int pageIndex)
			throws PrinterException {
		Font fnt;
		boolean drawEvents = false;
		int ret = PAGE_EXISTS;
		SorFile mainSorFile = mainClass.getSorFile(mainClass
				.getReferenceSorFileIndex());

		// A repeated request for the same page rewinds printEventIndex to that page's first row,
		// so both passes print identical content. Otherwise the current position is saved as the
		// new page's start.
		if (oldPageIndex == pageIndex) //если это страница, которую надо перепечатать (лист подальше поймали)
			printEventIndex = previousStartEventIndex;
		else
			previousStartEventIndex = printEventIndex;

		//если файла нет - печатать нечего
		if (mainSorFile == null) {
			oldPageIndex = -1;
			return NO_SUCH_PAGE;
		}

		//очевидно, таблица будет переноситься
		if (printEventIndex > mainSorFile.keyEvents.numberOfKeyEvents - 1
				&& pageIndex > 0) {
			oldPageIndex = -1;
			return NO_SUCH_PAGE;
		}

		// --------------- Название для именных колонтитулов в левом нижнем углу -----------------------------------------------------------------------------
			
		g.setColor(Color.GRAY);
		int x, y;
		String colontileString = mainClass.getResourceString("printingColontileString");
		fnt = new Font("Arial Cyr", Font.PLAIN, MainClass.PRINT_COLONTILE_FONT_SIZE);
		g.setFont(fnt);
		FontMetrics fm = g.getFontMetrics();
		Rectangle originalBoundsRect = g.getClipBounds();
Rectangle rect = g.getClipBounds();
		x = originalBoundsRect.x;
		// Footer text sits at the bottom-left corner, with its baseline one pixel above the clip
		// bottom.
		y = originalBoundsRect.y + originalBoundsRect.height - 1;
		g.drawString(colontileString, x, y);

		
		// -------- Номер страницы для колонтитулов в правом нижнем углу -------------------
		
		g.setColor(Color.BLACK);
		fnt = new Font("Arial Cyr", Font.PLAIN, 8);
		g.setFont(fnt);
		fm = g.getFontMetrics();
		
		String tmpS = String.format("%d", pageIndex + 1);
		// The page number is right-aligned by subtracting its string width from the clip's right
		// edge.
		x = (int) Math.round(originalBoundsRect.x
				+ originalBoundsRect.width
				- fm.getStringBounds(tmpS, g).getWidth());
		
		y = originalBoundsRect.y + originalBoundsRect.height;
		g.drawString(tmpS, x, y);

		

		//-------- Вычисление начального отступа верхней левой точки окна, куда рисовать, вниз ----------------------
		
		int xOffset = 0;
		int yOffset = 0;

		// Table rows must stay above this line, which is one 8-point line height above the
		// page-number baseline.
		int bottomPageLimit = y - fm.getHeight();

		// уменьшаем  размер выделения на размер строки с колонтитулом
		originalBoundsRect.setBounds(originalBoundsRect.x, originalBoundsRect.y, originalBoundsRect.width, originalBoundsRect.height - fm.getHeight());

		
		//  ------------------------------------- верхняя часть первой страницы  --------------------------------------------------------------------------
		
		if (pageIndex == 0) {
			g.setColor(Color.BLACK);

			// ------------- Оформление заголовка отчёта ------------------------------------------
			
			//page 0
			ret = PAGE_EXISTS;
			// Page 0 always restarts the table from the first event, so printing the job again
			// begins from the top.
			printEventIndex = 0;
			previousStartEventIndex = 0;
			rect = g.getClipBounds();
			if (rect != null) {
				//принудительно обновляем значения строк отчёта
				prepareReportStrings();
				// название отчёта
				tmpS = mainClass.getResourceString("Report");
				tmpS = "OTDR" + " " + tmpS;
				fnt = new Font("Arial Cyr", Font.BOLD, MainClass.PRINT_HEADER1_FONT_SIZE);
				g.setFont(fnt);
				fm = g.getFontMetrics();
				x = (int) (rect.x + rect.width / 2 - fm.getStringBounds(tmpS, g).getWidth() / 2);
				y = rect.y + fm.getHeight();
				g.drawString(tmpS, x, y);
				yOffset += fm.getHeight() * 2;

				xOffset = 0;
				int nCols = 2;
				// 24 fields over 2 columns gives 12 per column. The break test only fires while
				// columnNumber < nCols − 1, so every remaining field stays in the second column.
				int linesPerCol = reportParametersID.length / nCols;
				int lineIndex = 0;
				int dX = (rect.width - xOffset) / nCols;
				int maxX[] = new int[nCols];
				int leftX[] = new int[nCols];
				int columnNumber = 0;
				maxX[columnNumber] = 0;
				int topYOffset = yOffset;
				int maxYOffset = yOffset;

				// заголовки полей отчёта
				fnt = new Font("Arial Cyr", Font.BOLD, 8);
				g.setFont(fnt);
				fm = g.getFontMetrics();
				for (int index = 0; index < reportParametersID.length; index++) {
					tmpS = mainClass.getResourceString(reportParametersID[index]);
					x = rect.x + xOffset;
					y = rect.y + yOffset + fm.getHeight();
					g.drawString(tmpS, x, y);
					leftX[columnNumber] = x;
					// Tracks the right edge of the widest label in each column. Values start
					// there, so all the colons in a column line up.
					maxX[columnNumber] = (int) Math.max(x
							+ fm.getStringBounds(tmpS, g).getWidth(),
							maxX[columnNumber]);
					yOffset = (int) (yOffset + fm.getHeight() * 1.2);
					lineIndex++;
					if ((columnNumber < nCols - 1)
							&& (lineIndex >= linesPerCol)) {
						yOffset = topYOffset;
						xOffset += dX;
						lineIndex = 0;
						columnNumber++;
						maxX[columnNumber] = 0;
					}
					maxYOffset = Math.max(maxYOffset, yOffset);
				}

				//значения полей отчёта
				fnt = new Font("Arial Cyr", Font.PLAIN, 8);
				g.setFont(fnt);
				fm = g.getFontMetrics();
				lineIndex = 0;
				columnNumber = 0;
				yOffset = topYOffset;
				Shape oldShape = g.getClip();
				// Clips first-column values to end one space before the second column's labels, so
				// long values are cut instead of overlapping. The last column uses the original
				// clip.
				g.setClip(rect.x, rect.y, leftX[columnNumber + 1] - rect.x
						- fm.stringWidth(" "), rect.height);
				for (int index = 0; index < reportParametersID.length; index++) {
					tmpS = " : " + reportValues[index];
					x = maxX[columnNumber];
					y = rect.y + yOffset + fm.getHeight();
					g.drawString(tmpS, x, y);
					yOffset = (int) (yOffset + fm.getHeight() * 1.2);
					lineIndex++;
					if ((columnNumber < nCols - 1)
							&& (lineIndex >= linesPerCol)) {
						yOffset = topYOffset;
						lineIndex = 0;
						columnNumber++;
						// Обрезаем длинные результатные строки
						if (columnNumber < nCols - 1)
							g.setClip(rect.x, rect.y, leftX[columnNumber + 1]
									- rect.x - fm.stringWidth(" "), rect.height);
						else
							g.setClip(oldShape);
					}
				}
				g.setClip(oldShape);

				// The graph starts two lines below the taller column of fields.
				yOffset = maxYOffset + 2 * fm.getHeight();

				// The graph box begins below the fields and is half the clip's height tall.
				// drawScale then receives that box, inset on the left and bottom by the scale
				// sizes to leave room for axis labels.
				rect.y += yOffset;
				rect.setBounds(rect.x, rect.y, rect.width, rect.height/2 );
				g.setClip(rect.x, rect.y, rect.width, rect.height);

				//рисуем шкалу в зоне, х-ая на 45 пикселов правее графика
				rect.setBounds(rect.x+OtdrWindow.RFG_BKGND_SCALE_WIDTH, rect.y, rect.width-OtdrWindow.RFG_BKGND_SCALE_WIDTH, rect.height-OtdrWindow.RFG_BKGND_SCALE_HEIGHT);
				mainClass.otdrWindow.getRfgBackGroundPanel().drawScale(g, pf, rect);

				// drawGrid, drawRfg, drawKeyEvents and drawCursors map their drawing into
				// g.getClipBounds(), so the clip has to be the inner graph box before they run.
				g.setClip(rect.x, rect.y, rect.width, rect.height);

				drawGrid((Graphics2D) g);
				
				// Other checked files are drawn first and the reference file last, so the
				// reference trace lies on top.
				for (int sorFileIndex = 0; sorFileIndex < mainClass
						.getSorFilesCount(); sorFileIndex++) {
					if (mainClass.getReferenceSorFileIndex() == sorFileIndex)
						continue;
					SorFile sorFile = getSorFile(sorFileIndex);
					if (!mainClass.otdrControlPanel.isRfgChecked(sorFileIndex))
						continue;
					if ((sorFile.isDataPtsPresent == false)
							&& (sorFile.isKeyEventsPresent == false))
						continue;
					drawRfg(g, sorFileIndex, pf);
				}
				// rfg
				drawRfg(g, mainClass.getReferenceSorFileIndex(), pf);
				drawKeyEvents((Graphics2D) g, pf);

				drawCursors((Graphics2D) g, pf);
				
				// The overview map is printed only when either axis is zoomed in and two-way mode
				// is off.
				if ( ( !mainClass.isTwoWayChecked() ) &&
				     ( ( mainClass.getXScaleIndex() > 0 ) ||    // увеличено
				       ( mainClass.getYScaleIndex() > 0 ) // увеличено
				     ) )
				{
					mainClass.otdrControlPanel.getRfgMap().updateView(g, pf);
				}
				if (mainSorFile.keyEvents.numberOfKeyEvents > 0) 
				{
					drawEvents = true;
				}
			} // if (rect != null)
		} // if (pageIndex == 0)
			// --------------------- таблица событий -----------------------------------------------------------
			
		else if (printEventIndex < mainSorFile.keyEvents.numberOfKeyEvents) {
			//page > 0
			drawEvents = true;
		} else {
			drawEvents = false;
			oldPageIndex = -1; //разорвём список ранее записанных страниц
			ret = NO_SUCH_PAGE;
		}
		//if events printed 
		if (drawEvents) {
			g.setColor(Color.BLACK);
			yOffset=0;
			// начало отсчёта координат Y - начало координат верхней граница зоны печати
			if (pageIndex == 0) {
				// On page 0 the table area begins 20 px below the graph box and ends at
				// bottomPageLimit. Later pages use the whole area above the footer.
				rect.setBounds(originalBoundsRect.x, rect.y + rect.height+20, originalBoundsRect.width,  bottomPageLimit - (rect.y + rect.height+20));
			} else {
				rect.setBounds(originalBoundsRect.x, originalBoundsRect.y, originalBoundsRect.width, originalBoundsRect.height);
			}
			g.setClip(rect.x, rect.y, rect.width, rect.height);
			
			fnt = new Font("Arial Cyr", Font.ITALIC, MainClass.PRINT_HEADER2_FONT_SIZE);
			g.setFont(fnt);
			fm = g.getFontMetrics();
			tmpS = mainClass.getResourceString("Events_table");
			if (printEventIndex > 0) {
				tmpS += " (" + mainClass.getResourceString("continuation") + ")";
			}
			
			//если не помещаемся - на следующую страницу !
			
			if (rect.y + fm.getHeight()*4 >= bottomPageLimit) {
				return PAGE_EXISTS;						
			}
			
			x = rect.x;
			y = rect.y + 2 * fm.getHeight();
			g.drawString(tmpS, x, y);
			
			yOffset = (int) (yOffset + fm.getHeight() * 2.2);
			fnt = new Font("Arial Cyr", Font.BOLD, 10);
			g.setFont(fnt);
			fm = g.getFontMetrics();
			int x1 = xOffset;
			int x2 = xOffset;
			int y1 = yOffset;
			int y2 = yOffset;
			xOffset = 0;
			//заголовки полей
			
			String eventsTableHeaderStrings[] = null;
			String eventsTableHeaderUnits[] = null;
			//---------------------
			if (mainClass.isTwoWayChecked()) {
				eventsTableHeaderStrings = eventsTableHeaderStringsTwoWay;
				eventsTableHeaderUnits = eventsTableHeaderUnitsTwoWay;
			} else {
				eventsTableHeaderStrings = eventsTableHeaderStringsDirect;
				eventsTableHeaderUnits = eventsTableHeaderUnitsDirect;
			}
			//----------------------
			int cellWidth;
			// Minimum cell width is the larger of the width of "99999" and half of an even share
			// of the page. For example, 500 px and 8 columns give max(w, 31).
			int minCellWidth = (int) Math.max(fm.getStringBounds("99999", g)
							.getWidth(), rect.width
							/ eventsTableHeaderStrings.length / 2);
			int columnsRightX[] = new int[eventsTableHeaderStrings.length];
			for (int index = 0; index < eventsTableHeaderStrings.length; index++) {
				tmpS = mainClass
						.getResourceString(eventsTableHeaderStrings[index]);
				int strWidth = (int) Math.round(fm.getStringBounds(tmpS, g)
						.getWidth());
				// In the one-way table the last (comment) column stretches to the right edge. In
				// the two-way table every column keeps its own width.
				if ((index == eventsTableHeaderStrings.length - 1)
						&& (eventsTableHeaderStrings != eventsTableHeaderStringsTwoWay))
					cellWidth = rect.width - xOffset;
				else
					cellWidth = (int) Math.round(Math.max(fm.getStringBounds(
							tmpS, g).getWidth() * 1.1, minCellWidth));
				x = rect.x + xOffset + (cellWidth - strWidth) / 2;
				y = rect.y + yOffset + fm.getHeight();
				g.drawString(tmpS, x, y);
				tmpS = mainClass.getResourceString(eventsTableHeaderUnits[index]);
				if ("" != tmpS) {
					tmpS = "(" + tmpS + ")";
					strWidth = (int) Math.round(fm.getStringBounds(tmpS, g)
							.getWidth());
					x = rect.x + xOffset + (cellWidth - strWidth) / 2;
					y = y + fm.getHeight();
					g.drawString(tmpS, x, y);
				}
				x1 = rect.x + xOffset;
				x2 = x1 + cellWidth;
				y1 = rect.y + yOffset;
				y2 = y1;
				// The header box is 2.4 lines tall, enough for the label and the unit line beneath
				// it.
				y2 = (int) (y2 + fm.getHeight() * 2.4);

				Color oldColor = g.getColor();
				g.setColor(Color.GRAY);
				g.drawRect(x1, y1, x2 - x1, y2 - y1);
				g.setColor(oldColor);
				// Rows use these right edges so that their cells line up with the header boxes.
				columnsRightX[index] = x2;
				xOffset += cellWidth;
			}// for (eventsTableHeaderStrings.length)
				// значения полей таблицы событий
			fnt = new Font("Arial Cyr", Font.PLAIN, 8);
			g.setFont(fnt);
			fm = g.getFontMetrics();
			// Rows start directly below the header boxes.
			yOffset = y2 - rect.y;
			xOffset = 0;
			boolean isBreak = false;
			MainClass.QDEBUG("pageIndex = %d, printEventIndex = %d\n", pageIndex, printEventIndex);
			
			cellWidth = 0;
			int cellHeight = (int) Math.round((float)fm.getHeight()*1.2);
			
			SorFile memSorFile = null;
			SorFile.KeyEvents twoWayKeyEvents = null;
			Color color1 = Color.BLACK;
			Color color2 = Color.BLACK;
			int numberOfKeyEvents = mainSorFile.keyEvents.numberOfKeyEvents;
			// Two-way rows colour the reference file's values with its trace colour at half
			// brightness, and the first other checked file's values likewise. Without such a file,
			// or without a two-way event list, only the header is printed. The row count then
			// comes from the two-way list.
			if (mainClass.isTwoWayChecked()) {
				// COLOR_RFG
				int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
					color1 = new Color(COLOR_RFG[referenceSorFileIndex].getRed()/2,
												COLOR_RFG[referenceSorFileIndex].getGreen()/2,
												COLOR_RFG[referenceSorFileIndex].getBlue()/2	);
					for (int i = 0; i < mainClass.getSorFilesCount(); i++) {
						if (mainClass.otdrControlPanel.isRfgChecked(i) == false) 
							continue;
						if (referenceSorFileIndex == i) 
							continue;
						memSorFile = mainClass.getSorFile(i);
						color2 = new Color(COLOR_RFG[i].getRed()/2,
								COLOR_RFG[i].getGreen()/2,
								COLOR_RFG[i].getBlue()/2);
						break;
					}

					if (memSorFile == null) {
						return ret;
					}

				twoWayKeyEvents = mainClass.getTwoWayKeyEvents();
				if (twoWayKeyEvents == null)
					return ret;
				numberOfKeyEvents = twoWayKeyEvents.numberOfKeyEvents;
			}// if (mainClass.isTwoWayChecked())
				//таблица
			int eventIndex;
			for (eventIndex = printEventIndex; 
				eventIndex < numberOfKeyEvents; 
				eventIndex++) {//event
				//номер столбца			
				for (int index = 0; 
					index < eventsTableHeaderStrings.length; 
					index++) { // column
					
					int afterPulseIndex = mainSorFile.getIndexAfterPulse();
					// In two-way mode the row is the two-way event's.
					int timeIndex = 
						mainSorFile.getTimeIndex((twoWayKeyEvents != null ? twoWayKeyEvents
								: mainSorFile.keyEvents).events[eventIndex].eventPropagationTime);
					float eventDistance = (float)mainSorFile.recalcDistance(timeIndex);
					ImageIcon tmpImage = null;
					if (mainClass.isTwoWayChecked()) {
						if ( (twoWayKeyEvents.numberOfKeyEvents -1) <  eventIndex ) {
							return ret;
						}
						
						// Each file's time just after the pulse is passed, with the event time, to
						// getEventInNeighborhood to find the matching event in that file. A failed
						// lookup is logged and leaves the event null, which blanks its cells.
						int pulseTime1 = Math.round(mainSorFile.getIndexTime(mainSorFile.getIndexAfterPulse(true)));
						int pulseTime2 = Math.round(memSorFile.getIndexTime(memSorFile.getIndexAfterPulse(true)));
						SorFile.KeyEventsItem event1 = null;
						SorFile.KeyEventsItem event2 = null;
						try {
							event1 = mainSorFile.keyEvents.getEventInNeighborhood(
									twoWayKeyEvents.events[eventIndex].eventPropagationTime, 
									pulseTime1);
						} catch (Exception e) {
							System.out.printf("Printing: can't event1 = getEventInNeighborhood:%s\n", e.getMessage());
						}
						// The second file's time is mirrored about the main file's last event. If
						// that event is at 10000 and the two-way event is at 2500, the lookup uses
						// 7500.
						int endEventIndex = mainSorFile.keyEvents.numberOfKeyEvents - 1;
						int endEventTime = mainSorFile.keyEvents.events[endEventIndex].eventPropagationTime;
						int eventPropagationTime = endEventTime - 
							twoWayKeyEvents.events[eventIndex].eventPropagationTime;
						try {
							event2 = memSorFile.keyEvents.getEventInNeighborhood(
									eventPropagationTime, 
									pulseTime2);
						} catch (Exception e) {
							System.out.printf("Printing: can't event2 = getEventInNeighborhood:%s\n", e.getMessage());
						}
						tmpS = "";
						g.setColor(Color.BLACK);
						switch (index) {
							case 0: //Номер события (первым файлом слева)
								if (event1 != null) {
									tmpS = String.format("%d", event1.eventNumber);
									g.setColor(color1);
								}
								break;
								
							case 1: // Тип события (первым файлом слева)
								if (event1 != null) 
								{
									// Type icon rule: eventCode[1] of 'E' or 'D' marks the fiber
									// end. Otherwise eventCode[0] == '0' means non-reflective,
									// shown as gain when the loss is negative, and anything else
									// is reflective. The text code is printed only when the image
									// resource is missing.
									URL imageURL = null;
									if ((event1.eventCode[1] == 'E') ||
										(event1.eventCode[1] == 'D'))
									{
										tmpS = "FE";
										imageURL = mainClass.getResource("eventTableFiberEndImage");
									} 
									else if (event1.eventCode[0] == '0') 
									{
										// non-reflection
										if (event1.eventLoss < 0) {
											tmpS = "G";
											imageURL = mainClass.getResource("eventTableGainImage");
										} else {
											tmpS = "NR";
											imageURL = mainClass.getResource("eventTableNonReflectImage");
										}
									} else {
										//IS_REFLECTION
										tmpS = "R";
										imageURL = mainClass.getResource("eventTableReflectImage");
									}
									if (imageURL != null) {
										tmpImage = new ImageIcon(imageURL);
									} else {
										g.setColor(color1);
									}
								}
								break;
							
							case 2: //Номер события (вторым файлом справа)
								if (event2 != null) {
									tmpS = String.format("%d", event2.eventNumber);
									g.setColor(color2);
								}
								break;
							
							case 3: //Тип события (вторым файлом справа)
								if (event2 != null) {
									URL imageURL = null;
									if ((event2.eventCode[1] == 'E') ||
										(event2.eventCode[1] == 'D')) 
									{
										tmpS = "FE";
										imageURL = mainClass.getResource("eventTableFiberEndImage");
									} 
									else if (event2.eventCode[0] == '0') 
									{
										// non-reflection
										if (event2.eventLoss < 0) 
										{
											tmpS = "G";
											imageURL = mainClass.getResource("eventTableGainImage");
										} else {
											tmpS = "NR";
											imageURL = mainClass.getResource("eventTableNonReflectImage");
										}
									} else {
										//IS_REFLECTION
										tmpS = "R";
										imageURL = mainClass.getResource("eventTableReflectImage");
									}
									if (imageURL != null) {
										tmpImage = new ImageIcon(imageURL);
									} else {
										g.setColor(color2);
									}
								}
								break;
								
							case 4: //Расстояние
								if (event1 != null) {
									tmpS = String.format("%.4f", eventDistance);
								}
								break;
								
							case 5: //Потери в событии (первым файлом слева)
								tmpS = "";
								if (event1 != null) {
									if (event1.eventLoss != 0) 
									{
										// Losses and attenuations are stored in thousandths, so
										// 250 prints as "0.250". A zero value leaves the cell
										// blank.
										tmpS = String.format("%.3f", event1.eventLoss / 1000.0f);
										g.setColor(color1);
									}
	
								}
								break;
								
							case 6: //Потери в событии (вторым файлом справа)
								tmpS = "";
								if (event2 != null) 
								{
									if (event2.eventLoss != 0) 
									{
										tmpS = String.format("%.3f", event2.eventLoss / 1000.0f);
										g.setColor(color2);
									}
								}
								break;
								
							case 7: // Среднее значение Потерь в событии
								tmpS = "";
								if (twoWayKeyEvents.events[eventIndex].eventLoss != 0) {
									tmpS = String.format("%.3f", twoWayKeyEvents.events[eventIndex].eventLoss / 1000.0f);
								}
								break;

							case 8: //Затухание до события (первым файлом слева)
								tmpS = "";
								if (event1 != null) 
								{
									if (event1.attenuationCoefficientLeadInFiber != 0) 
									{
										tmpS = String.format("%.3f", 
												event1.attenuationCoefficientLeadInFiber / 1000.0f);
										g.setColor(color1);
									}
								}
								break;
							
							case 9: //Затухание до события (вторым файлом справа)
								tmpS = "";
								if (event2 != null) 
								{
									// Event numbers start at 1, so j is the array position. The
									// second file's column shows the lead-in attenuation of the
									// following event, j + 1, and stays blank for that file's last
									// event.
									int j = event2.eventNumber - 1; 
									if (j < memSorFile.keyEvents.numberOfKeyEvents -1) 
									{
										short attenuationCoefficientLeadInFiber = memSorFile.keyEvents.events[j+1].attenuationCoefficientLeadInFiber;
										if (attenuationCoefficientLeadInFiber != 0) 
										{
											tmpS = String.format("%.3f",
													attenuationCoefficientLeadInFiber / 1000.0f);
											g.setColor(color2);
										}
									}
								}
								break;
								
							case 10: // Среднее значение затухания до события
								tmpS = "";
								if (twoWayKeyEvents.events[eventIndex].attenuationCoefficientLeadInFiber != 0) 
								{
									tmpS = String.format("%.3f",
											twoWayKeyEvents.events[eventIndex].attenuationCoefficientLeadInFiber / 1000.0f);
								}
								break;
								
							default:
								tmpS = mainClass.getResourceString("error");
							break;
						}// switch
					}
					else // if (!mainClass.isTwoWayChecked())
					{ 
						tmpS = "";
						switch (index) {
						case 0: //Тип события
							URL imageURL = null;
							if ((mainSorFile.keyEvents.events[eventIndex].eventCode[1] == 'E') ||
								(mainSorFile.keyEvents.events[eventIndex].eventCode[1] == 'D'))
							{
								tmpS = "FE";
								imageURL = mainClass.getResource("eventTableFiberEndImage");
							} 
							else if (mainSorFile.keyEvents.events[eventIndex].eventCode[0] == '0') 
							// non-reflection
							{
								if (mainSorFile.keyEvents.events[eventIndex].eventLoss < 0) {
									tmpS = "G";
									imageURL = mainClass.getResource("eventTableGainImage");
								} else {
									tmpS = "NR";
									imageURL = mainClass.getResource("eventTableNonReflectImage");
								}
							} else {
								//IS_REFLECTION
								tmpS = "R";
								imageURL = mainClass.getResource("eventTableReflectImage");
							}
							if (imageURL != null) {
								tmpImage = new ImageIcon(imageURL);
							}
							break;
						case 1: //Номер события
							tmpS = String.format("%d", mainSorFile.keyEvents.events[eventIndex].eventNumber);
							break;
							
						case 2: // Расстояние
							tmpS = String.format("%.4f", eventDistance);
							break;
							
						case 3: // Потери в событии
							if (mainSorFile.keyEvents.events[eventIndex].eventLoss != 0) 
							{
								tmpS = String.format("%.3f",
										mainSorFile.keyEvents.events[eventIndex].eventLoss / 1000.0f);
							}
							break;
							
						case 4: //Отражение в событии
							if (mainSorFile.keyEvents.events[eventIndex].eventReflectance != 0) 
							{
								tmpS = String.format("%.3f",
										mainSorFile.keyEvents.events[eventIndex].eventReflectance / 1000.0f);
							}
							break;
							
						case 5: //Затухание до события
							if (mainSorFile.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber != 0) 
							{
								tmpS = String.format("%.3f", 
										mainSorFile.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber / 1000.0f);
							}
							break;
							
						// The accumulated column is the trace level at the event minus the level
						// just after the pulse. It is filled only when scaled data exists and the
						// distance is positive.
						case 6: //Средние потери на волокне
							if ((mainSorFile.dataPts.scaledData != null) &&
								(eventDistance > 0) )
							{
								tmpS = String.format("%.3f", mainSorFile.dataPts.scaledData[timeIndex] - 
															mainSorFile.dataPts.scaledData[afterPulseIndex]);
							}
							break;
							
						case 7: //Комментарий к событию
							tmpS = mainSorFile.keyEvents.events[eventIndex].comment;
							break;
						}
					}// else

					// Text is centred in its cell, except the last column, which is left-aligned 1
					// px in. Images are drawn centred, as wide as "FE" and as tall as the font
					// ascent.
					int strWidth = (int) Math.round(fm.getStringBounds(tmpS, g).getWidth());
					cellWidth = columnsRightX[index] - (rect.x + xOffset);
					
					int imageWidth = fm.stringWidth("FE");
					int imageHeight = fm.getAscent();
					
					if (tmpImage == null) {
						if ((eventsTableHeaderStrings.length - 1) == index) {
							x = rect.x + xOffset + 1;
						} else {
							x = rect.x + xOffset + (cellWidth - strWidth) / 2;
						}
						y = rect.y + yOffset + fm.getAscent();
					} else {
						x = rect.x + xOffset + (cellWidth - imageWidth) / 2;
						y = rect.y + yOffset + (cellHeight - imageHeight)/2;
					}

					// Once a row's vertical middle reaches bottomPageLimit, the row is not drawn.
					// printEventIndex is then set to it, so the next page starts with that row.
					int y_criteria = rect.y + yOffset + (cellHeight - fm.getAscent())/2;
					if (y_criteria >= bottomPageLimit ) 
					{
						isBreak = true;
						ret = PAGE_EXISTS;
						break;
					}
					
					Shape oldShape = g.getClip();
					// Each cell is clipped to its own box so that long values cannot spill into
					// neighbouring cells.
					g.setClip(rect.x + xOffset, rect.y + yOffset, cellWidth, cellHeight);
					if (tmpImage == null) {
						g.drawString(tmpS, x, y);
					} else {
						g.drawImage(tmpImage.getImage(), x, y, imageWidth, imageHeight, null);
					}
					g.setClip(oldShape);
					xOffset += cellWidth;
				} //events column
				// A closing line is drawn under the row whose index is the main file's last event.
				if (eventIndex == mainSorFile.keyEvents.numberOfKeyEvents - 1) 
				{
					Color oldColor = g.getColor();
					g.setColor(Color.GRAY);
					g.drawLine(rect.x, rect.y + yOffset + cellHeight, rect.x + xOffset, rect.y + yOffset + cellHeight);
					g.setColor(oldColor);
				}
				if (isBreak) {
					break;
				}
				xOffset = 0;
				yOffset += cellHeight;
			}//all events 
			
			// Records this page and the next unprinted row, for a repeated request or the
			// following page.
			oldPageIndex = pageIndex;	
			printEventIndex = eventIndex;
		} //if (drawEvents)
		return ret;
	}

	/**
	 * Draws one file's trace as line segments inside the clip bounds, or across the whole panel
	 * when there is no clip. The reference file's start is first clamped to positiveDistanceIndex.
	 * In two-way mode other files are drawn mirrored, so that their point 0 falls on the
	 * reference's end of fiber.
	 */
	private void drawRfg(Graphics g, int sorFileIndex, PageFormat pf) {
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		if (-1 == referenceSorFileIndex)
			return;
		SorFile referenceSorFile = mainClass.getSorFile(referenceSorFileIndex);
		SorFile sorFile = mainClass.getSorFile(sorFileIndex);
		boolean isReverse = false; //	если обычное изображение
		float direction = 1; 
		if (sorFile == referenceSorFile) {
			if (sorFile.indexOffset < sorFile.positiveDistanceIndex)
				sorFile.indexOffset = sorFile.positiveDistanceIndex;
		} else if (mainClass.isTwoWayChecked()) {
			isReverse = true;
		}

		if (!(sorFile.isDataPtsPresent)) 
		{
			return;
		}

		Rectangle rect;
		try 
		{
			rect = g.getClipBounds();
		} 
		catch (Exception e) 
		{
			System.out.printf("AHTUNG!!! СЛУЧИЛОСЬ ДИЧАЙШЕЕ (drawRFG): %s\n", e.getMessage());
			return;
		}
		
		int width, height, x0, y0;
		if (rect != null) {
			width = rect.width;
			height = rect.height;
			x0 = rect.x;
			y0 = rect.y;
		} else {
			width = getWidth();
			height = getHeight();
			x0 = 0;
			y0 = 0;
		}
		
		int index;
		sorFile.recalcXYSteps(mainClass, width, height, referenceSorFile);
		
		// Scales the panel's yOffset to the target height. An offset of 100 on a 500 px panel
		// becomes 50 in a 250 px print box.
		float localYOffset = (float)sorFile.yOffset * (float)height / (float)getHeight();
		
		if ( sorFile != referenceSorFile )
		{
		 	if( sorFile.indexOffset >= sorFile.dataPts.numberOfDataPoints-1 )
		 	{
		 		return; //возможно, правый край графика левее левого
		 	}
		}
		
		int deltaIndex = 0;
		int indexOffset = sorFile.indexOffset;
		if (isReverse) 
		{
			// Mirroring needs the reference's last key event to be an end of fiber, with code 'D'
			// or 'E' in either case. Otherwise two-way mode is switched off in mainClass and this
			// file is not drawn.
			boolean canShowReverse = referenceSorFile.isKeyEventsPresent;
			int endDataIndex = 0;
			if (canShowReverse) 
			{
				int endOfFiberEventIndex = referenceSorFile.keyEvents.numberOfKeyEvents - 1;
				if (endOfFiberEventIndex < 0) 
				{
					canShowReverse = false;
				} 
				else 
				{
					SorFile.KeyEventsItem event = referenceSorFile.keyEvents.events[endOfFiberEventIndex];
					byte eventCode = event.eventCode[1];
						if (('D' == eventCode) ||
							('E' == eventCode) ||
							('d' == eventCode) ||
							('e' == eventCode)) 
				{
					endDataIndex = referenceSorFile.getTimeIndex(event.eventPropagationTime);
				} 
				else 
				{
					canShowReverse = false;
				}
			}
		}
		
		if (!canShowReverse) 
		{
			mainClass.setTwoWay(false);
			return;
		}
		
		// endX is the pixel of the reference's fiber end, and deltaIndex is that pixel in this
		// file's points. Point i is then drawn at x0 + xStep × (deltaIndex − i). With endX 600 and
		// xStep 2, deltaIndex is 300 and point 100 lands at x0 + 400. indexOffset is zeroed
		// because endX already includes the reference's offset.
		float endX = referenceSorFile.getXStep()
			* (endDataIndex - referenceSorFile.indexOffset);
		
		deltaIndex = Math.round(endX / sorFile.getXStep());
		
		direction = -1;
		indexOffset = 0;
	} //isReverse

	float old_x = x0;
	float old_y = y0;
	
	//local y0
	y0 -= sorFile.dataPts.minData * sorFile.getYStep();
	
	float x = x0 + sorFile.getXStep()
				* (deltaIndex + direction * 0 - indexOffset);
	
	float y = y0 + sorFile.dataPts.scaledData[0] * sorFile.getYStep() - localYOffset;
	
	g.setColor(Color.BLACK);
	g.setColor(COLOR_RFG[sorFileIndex]);
	
	for (index = 1; index < sorFile.dataPts.numberOfDataPoints; index++) 
	{
		old_x = x;
		old_y = y;
		
		x = x0 + sorFile.getXStep()
			* (deltaIndex + direction * index - indexOffset);
		
		y = y0 + sorFile.dataPts.scaledData[index] * sorFile.getYStep() - localYOffset;
		
		g.drawLine((int) old_x, (int) old_y, (int) x, (int) y);
		
	}

}

/**
 * Rebuilds the cached background when it is missing or its size no longer matches the panel, then
 * copies it into a fresh image, adds the foreground and paints that image.
 */
@Override
protected void paintComponent(Graphics g) {
	super.paintComponent(g);

	float width, height;
	width = getWidth();
	height = getHeight();
	boolean isInvalid = false;

	if ((memGraphics2 != null) && (memImage != null)) {
		// Compares the bounds reported by the cached graphics' device configuration with the panel
		// size, and rebuilds on mismatch.
		if ((((int) memGraphics2.getDeviceConfiguration().getBounds()
				.getHeight() != (int) height) || ((int) memGraphics2
				.getDeviceConfiguration().getBounds().getWidth() != (int) width))) {
			memImage = null;
			memGraphics2 = null;
			memImage = createImage((int) width, (int) height);
			memGraphics2 = (Graphics2D) memImage.getGraphics();

			isInvalid = true;
		}

	} else {
		memImage = createImage((int) width, (int) height);
		memGraphics2 = (Graphics2D) memImage.getGraphics();
		isInvalid = true;
	}

	int mainSorFileIndex = mainClass.getReferenceSorFileIndex();
	SorFile referenceSorFile = null;
	if (mainSorFileIndex >= 0) {
		referenceSorFile = mainClass.getSorFile(mainClass
				.getReferenceSorFileIndex());
		// The reference file's steps are computed for the panel size before any drawing reads
		// them.
		referenceSorFile.recalcXYSteps(mainClass, width, height,
				referenceSorFile);
	}

	if (isInvalid)
	{
		memGraphics2.setColor(COLOR_BACK);
		memGraphics2.fillRect(0, 0, (int) width, (int) height);

		// Layer order is background fill, grid, other checked files, the reference trace, then key
		// events.
		drawGrid(memGraphics2);

		if (mainSorFileIndex >= 0) {
		
			for (int sorFileIndex = 0; sorFileIndex < mainClass
					.getSorFilesCount(); sorFileIndex++) 
			{
				if (mainSorFileIndex == sorFileIndex)
					continue;
				SorFile sorFile = getSorFile(sorFileIndex);
				if (!mainClass.otdrControlPanel.isRfgChecked(sorFileIndex))
					continue;
				if ((sorFile.isDataPtsPresent == false)
							&& (sorFile.isKeyEventsPresent == false))
					continue;
				drawRfg(memGraphics2, sorFileIndex, null);
			}
		} //rfg mainSorFileIndex >= 0
		
		if (mainSorFileIndex >= 0) {
			drawRfg(memGraphics2, mainSorFileIndex, null);
			drawKeyEvents(memGraphics2, null);

			//позиция отображаемой на экране рфгэшки дублируется на отдельной панельке 
			//- рисуем её там
			mainClass.otdrControlPanel.getRfgMap().updateUI();
		}
	} // isInvalid

	// Cursors and highlights go on a per-paint copy, so they never end up in the cached
	// background.
	Image localMemImage = createImage((int) width, (int) height);
	Graphics2D localMemGraphics2 = (Graphics2D) localMemImage.getGraphics();
	localMemGraphics2.drawImage(memImage, 0, 0, COLOR_BACK, null);

	if (mainSorFileIndex >= 0) // foreground
	{ 
		if (isZoomMode != false)
			drawZoomRectangle(localMemGraphics2);
		// draw cursors
		drawCursors(localMemGraphics2, null);

		// highlight current event
		if ((mainClass.otdrWindow.otdrEventsPanel.isEventsOn() == true)
				&& (mainClass.otdrWindow.otdrEventsPanel.isVisible() == true)) 
		{
			// In two-way mode the current row index refers to the two-way event list. The red box
			// is sized from the NR icon plus 6 px, centred on the event's column, with its bottom
			// 3 px above the panel bottom, and drawn with a 2 px stroke.
			int currentEventIndex = mainClass.otdrWindow.otdrEventsPanel
					.getCurrentEventIndex();
			if (currentEventIndex >= 0) 
			{
				SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
				// In two-way mode the current row indexes the two-way list.
				int dataIndex = sorFile
						.getTimeIndex((mainClass.isTwoWayChecked() ? mainClass.getTwoWayKeyEvents()
								: sorFile.keyEvents).events[currentEventIndex].eventPropagationTime);
				if (dataIndex > 0) {
					float tmp_x = (dataIndex - sorFile.indexOffset) * sorFile
							.getXStep();
					float y = getHeight() - 3;

					int w = mainClass.imageNR.getIconWidth() + 6;
					int h = mainClass.imageNR.getIconHeight() + 6;
					// draw red rectangle around current event
					Stroke oldStroke = localMemGraphics2.getStroke();
					BasicStroke tmpStroke = new BasicStroke(2.0f);
					localMemGraphics2.setStroke(tmpStroke);
					localMemGraphics2.setColor(COLOR_CUR_EVENT);
					localMemGraphics2.drawRect((int) tmp_x - w / 2,
							(int) y - h, w, h);

					localMemGraphics2.setStroke(oldStroke);
				}
			}
		}
	}

	// end foreground

	g.drawImage(localMemImage, 0, 0, COLOR_BACK, null);
}

/**
 * Corners are normalised, so a drag in any direction gives the same box. For example,
 * (300,50)–(100,200) gives x 100, y 50, width 200, height 150.
 */
void drawZoomRectangle(Graphics2D g2) {
	Stroke oldStroke = g2.getStroke();
	BasicStroke dotted = new BasicStroke(1f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND, 1f, new float[] { 6f, 6f, 6f, 6f }, 0f);
	g2.setStroke(dotted);
	g2.setColor(COLOR_ZOOMING_RECT);
	int x, y, width, height;
	x = Math.min(zoomX0, zoomX1);
	y = Math.min(zoomY0, zoomY1);
	width = Math.max(zoomX0, zoomX1) - x;
	height = Math.max(zoomY0, zoomY1) - y;
	g2.drawRect(x, y, width, height);
	g2.setStroke(oldStroke);
}

/**
 * Draws the first two cursors as full-height lines, the second dashed, each with its level in dB
 * near the bottom. The active one also gets triangle markers. Depending on the measure mode, LSA
 * lines and cursors are drawn as well.
 */
void drawCursors(Graphics2D g2, PageFormat pf) {
	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	if ((sorFile.dataPts == null) || (sorFile.dataPts.scaledData == null)
			|| (sorFile.keyEvents == null))
		return;
	Rectangle rect = g2.getClipBounds();
	int width, height, x0, y0;
	if (rect != null) {
		width = rect.width;
		height = rect.height;
		x0 = rect.x;
		y0 = rect.y;
	} else {
		width = getWidth();
		height = getHeight();
		x0 = 0;
		y0 = 0;
	}

	//цвет 
	if (pf == null) {
		g2.setColor(COLOR_CURSORS);
	} else {
		g2.setColor(Color.BLACK);
	}
	
	//стиль рисования
	Stroke oldStroke = g2.getStroke();
	BasicStroke dotted = new BasicStroke(1f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND, 1f, new float[] { 6f, 6f, 6f, 6f }, 0f);
	
	//делаем масшабный коэффициент согласно размерам окна
	sorFile.recalcXYSteps(mainClass, width, height, sorFile);
	
	for (int index = 0; index < 2; index++) {
		if (index == 1) {
			g2.setStroke(dotted);
		}
		float x = sorFile.getXStep() * sorFile.cursor[index].getDataIndex();
		x -= sorFile.getXStep() * sorFile.indexOffset;
		int ix = x0 + (int) x;
		// A cursor whose column lies past the right edge is skipped, together with its label.
		if (ix<=width) { //если курсор попадает на экран - рисуем
			g2.drawLine(ix, y0 + 0, ix, y0 + height - 1);
		} else {
			continue;
		}

		// Курсоры-маркеры
		if (index == sorFile.activeCursor) {
			//маркеры - треугольники делаем сплошной линией
			g2.setStroke(oldStroke);
			g2.drawLine(ix, y0 + 0, ix - 2, y0 + 5);
			g2.drawLine(ix, y0 + 0, ix + 2, y0 + 5);
			g2.drawLine(ix - 2, y0 + 5, ix + 2, y0 + 5);
			g2.drawLine(ix, y0 + height - 1, ix - 2, y0 + height - 5 - 1);
			g2.drawLine(ix, y0 + height - 1, ix + 2, y0 + height - 5 - 1);
			g2.drawLine(ix - 2, y0 + height - 5 - 1, ix + 2, y0 + height - 5 - 1);
		}
		
		//строки с уровнями потерь под каждым
		int textX = ix + 5;
		int textY = y0 + height;
		String tmpS = String
				.format(
						"%.2f ",
						sorFile.dataPts.scaledData[sorFile.cursor[index]
								.getDataIndex()]);
		tmpS = tmpS + mainClass.getResourceString("dB");
		FontMetrics fm = g2.getFontMetrics();
		// Labels are stacked: cursor 0's level sits one line above the bottom and cursor 1's two
		// lines above. A label that would run past the width is moved to the left of its line.
		textY -= (index + 1) * fm.getHeight();
		if (textX + fm.getStringBounds(tmpS, g2).getWidth() >= width) {
			textX = ix - (int) fm.getStringBounds(tmpS, g2).getWidth() - 5;
		}
		g2.drawString(tmpS, textX, textY);
	}
	// Applies the same minData shift as drawRfg, so the LSA lines match the trace.
	y0 -= sorFile.dataPts.minData * sorFile.getYStep();

	if (MainClass.MeasureMode.MEASURE_MODE_APPROX_LOSS == mainClass
			.getMeasureMode()) 
	{
		// In approximate-loss mode, the line fitted between cursors A and B is stored in
		// lsaLine[0] and drawn 3 px wide, in XOR mode on screen and in black on paper.
		sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_A_INDEX]
					.getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex());

		float y1dB = sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_A_INDEX]
				.getDataIndex());
		float y2dB = sorFile.lsaLine[0].getY(sorFile.cursor[SorFile.CURSOR_B_INDEX]
				.getDataIndex());
		float y1 = y0 + y1dB * sorFile.getYStep() - sorFile.yOffset;
		float y2 = y0 + y2dB * sorFile.getYStep() - sorFile.yOffset;
		float x1 = x0
				+ sorFile.getXStep()
				* (sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex() - sorFile.indexOffset);
		float x2 = x0
				+ sorFile.getXStep()
				* (sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() - sorFile.indexOffset);
		if (pf == null) {
			g2.setColor(COLOR_LSA_LINE);
			g2.setXORMode(COLOR_BACK);
		} else {
			g2.setColor(Color.BLACK);
		}

		BasicStroke w3 = new BasicStroke(3);
		g2.setStroke(w3);
		g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
		g2.setPaintMode();

	} else if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == mainClass
			.getMeasureMode()) 
	{

		g2.setStroke(oldStroke);
		// LSA loss mode fits two lines, LA to A and RB to B, and stores them for drawLSACursor,
		// which must run after them.
		sorFile.lsaLine[0] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_LA_INDEX]
						.getDataIndex(), sorFile.cursor[SorFile.CURSOR_A_INDEX]
						.getDataIndex());

		sorFile.lsaLine[1] = sorFile.getLSALine(sorFile.cursor[SorFile.CURSOR_RB_INDEX]
						.getDataIndex(), sorFile.cursor[SorFile.CURSOR_B_INDEX]
						.getDataIndex());
		
		
		drawLSACursor(g2, sorFile, SorFile.CURSOR_LA_INDEX, pf);
		drawLSACursor(g2, sorFile, SorFile.CURSOR_RB_INDEX, pf);
		drawLSACursor(g2, sorFile, SorFile.CURSOR_CENTER_INDEX, pf);
	}
	g2.setStroke(oldStroke);
}

/**
 * For the LA and RB cursors, draws the fitted segment from the cursor to its base cursor and a 150
 * px vertical marker centred on the line at the cursor. The centre cursor's marker is centred on
 * the trace value instead. The active cursor's marker is dashed and carries triangles.
 */
void drawLSACursor(Graphics2D g2, SorFile sorFile,
		int cursorIndex, PageFormat pf) 
{
	final int cursorSize = 150;
	float x1, y1;
	Rectangle rect = g2.getClipBounds();
	int height, x0, y0;
	if (rect != null) {
		height = rect.height;
		x0 = rect.x;
		y0 = rect.y;
	} else {
		height = getHeight();
		x0 = 0;
		y0 = 0;
	}
	y0 -= sorFile.dataPts.minData * sorFile.getYStep();
	// Scales and rounds yOffset to this clip height, as drawRfg does.
	int localYOffset = Math.round((float)sorFile.yOffset * (float)height / (float)getHeight());
	
	Stroke oldStroke = g2.getStroke();
	BasicStroke w3 = new BasicStroke(3);
	BasicStroke dotted = new BasicStroke(1f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND, 1f, new float[] { 6f, 6f, 6f, 6f }, 0f);
	if (SorFile.CURSOR_CENTER_INDEX != cursorIndex) {
		int lsaLineIndex;
		int baseCursorIndex;
		if (SorFile.CURSOR_LA_INDEX == cursorIndex) {
			lsaLineIndex = 0;
			baseCursorIndex = SorFile.CURSOR_A_INDEX;
		} else {
			lsaLineIndex = 1;
			baseCursorIndex = SorFile.CURSOR_B_INDEX;
		}
		float y1dB = sorFile.lsaLine[lsaLineIndex]
					.getY(sorFile.cursor[cursorIndex]
					.getDataIndex());
		float y2dB = sorFile.lsaLine[lsaLineIndex]
					.getY(sorFile.cursor[baseCursorIndex]
					.getDataIndex());
		y1 = y0 + y1dB * sorFile.getYStep() - localYOffset;
		float y2 = y0 + y2dB * sorFile.getYStep() - localYOffset;
		x1 = x0
				+ sorFile.getXStep()
				* (sorFile.cursor[cursorIndex].getDataIndex() - sorFile.indexOffset);
		float x2 = x0
				+ sorFile.getXStep()
				* (sorFile.cursor[baseCursorIndex].getDataIndex() - sorFile.indexOffset);
		if (pf == null) {
			g2.setColor(COLOR_LSA_LINE);
			g2.setXORMode(COLOR_BACK);
		} else {
			g2.setColor(Color.BLACK);
		}
		g2.setStroke(w3);
		g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
		g2.setPaintMode();
		if (cursorIndex == sorFile.activeCursor) 
		{
			g2.setStroke(dotted);
		} 
		else 
		{
			g2.setStroke(oldStroke);
		}
		if (pf == null) 
		{
			g2.setColor(COLOR_LSA_SPECTRUM);
		} 
		else 
		{
			g2.setColor(Color.BLACK);
		}
		g2.drawLine((int) x1, (int) y1 - cursorSize / 2, (int) x1, (int) y1
				+ cursorSize / 2);
	} 
	else 
	{// кросс пересечение
		y1 = y0 + sorFile.dataPts.scaledData
					[sorFile.cursor[cursorIndex]
				.getDataIndex()] * sorFile.getYStep() - localYOffset;
		x1 = x0 + sorFile.getXStep()
					* (sorFile.cursor[cursorIndex].getDataIndex() - sorFile.indexOffset);
		if (cursorIndex == sorFile.activeCursor) {
			g2.setStroke(dotted);
		} else {
			g2.setStroke(oldStroke);
		}
		
		if (pf == null) {
			g2.setColor(COLOR_LSA_SPECTRUM);
		} else {
			g2.setColor(Color.BLACK);
		}
		g2.drawLine((int) x1, (int) y1 - cursorSize / 2, (int) x1, (int) y1
				+ cursorSize / 2);
	}
	g2.setStroke(oldStroke);

	//-----------
	if (cursorIndex == sorFile.activeCursor) {
		//маркеры - треугольники
		int ix = (int)x1;
		int iy = (int)y1;
		g2.drawLine(ix, iy - cursorSize / 2, ix - 2, iy - cursorSize / 2 + 5);
		g2.drawLine(ix, iy - cursorSize / 2, ix + 2, iy - cursorSize / 2 + 5);
		g2.drawLine(ix - 2, iy - cursorSize / 2 + 5, ix + 2, iy - cursorSize / 2 + 5);
		
		
		g2.drawLine(ix, iy + cursorSize / 2, ix - 2, iy + cursorSize / 2 - 5);
		g2.drawLine(ix, iy + cursorSize / 2, ix + 2, iy + cursorSize / 2 - 5);
		g2.drawLine(ix - 2, iy + cursorSize / 2 - 5, ix + 2, iy + cursorSize / 2 - 5);
	}
	//-----------
}



/**
 * For each key event after positiveDistanceIndex, draws a tick on the trace, its distance written
 * upward, a type icon at the bottom, and the lead-in attenuation centred between it and the
 * previous event. In two-way mode the events come from mainClass's two-way list but are placed
 * with the reference file's scale.
 */
void drawKeyEvents(Graphics2D g2, PageFormat pf) {
	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	SorFile.KeyEvents keyEvents = null;
	if (mainClass.isTwoWayChecked()) {
		keyEvents = mainClass.getTwoWayKeyEvents();
	} else {
		keyEvents = sorFile.keyEvents;
	}
	if (sorFile.isKeyEventsPresent == false)
		return;
	if (keyEvents == null)
		return;
	if (mainClass.otdrWindow.otdrEventsPanel.isEventsOn() == false)
		return;
	
	Rectangle rect;
	try {
		rect = g2.getClipBounds();
	} catch (Exception e) {
		System.out.printf("AHTUNG!!! (drawKeyEvents):%s", e.getMessage());
		return ;
	}
	
	int width, height;
	int x0, y0;
	if (rect != null) {
		width = rect.width;
		height = rect.height;
		x0 = rect.x;
		y0 = rect.y;
	} else {
		width = getWidth();
		height = getHeight();
		x0 = 0;
		y0 = 0;
	}
	
	int localYOffset = Math.round((float)sorFile.yOffset * (float)height / (float)getHeight());
	
	if (pf == null) {
		g2.setColor(COLOR_EVENTS);
	} else {
		Font fnt = new Font("Arial Cyr", Font.PLAIN, MainClass.PRINT_EVENTS_FONT_SIZE);
		g2.setFont(fnt);
		g2.setColor(Color.BLACK);
	}
	sorFile.recalcXYSteps(mainClass, width, height, sorFile);
	
	int previousDataIndex = 0;
	int previousTextX = 0;
	
	y0 -= sorFile.dataPts.minData * sorFile.getYStep();
	
	for (int index = 0; index < keyEvents.numberOfKeyEvents; index++) 
	{
		int dataIndex = sorFile.getTimeIndex(keyEvents.events[index].eventPropagationTime);
		
		// Events at or before positiveDistanceIndex are skipped and do not update
		// previousDataIndex.
		if (dataIndex <= sorFile.positiveDistanceIndex) //крайние точки - пусть не влезают.
		{
			continue;
		}
		
		int eventX = x0 + 
						Math.round(sorFile.getXStep() * ((float)dataIndex - sorFile.indexOffset));
		
		int eventY = y0 + 
						Math.round(sorFile.dataPts.scaledData[dataIndex] * sorFile.getYStep() - localYOffset);
		
		g2.drawLine(eventX, eventY - EVENT_MARKER_HEIGHT / 2, eventX, eventY
					+ EVENT_MARKER_HEIGHT / 2);
		g2.drawLine(eventX - EVENT_MARKER_WIDTH / 2, eventY
					+ EVENT_MARKER_HEIGHT / 2, eventX + EVENT_MARKER_WIDTH / 2,
					eventY + EVENT_MARKER_HEIGHT / 2);
		
		AffineTransform oldAT = g2.getTransform();
		AffineTransform aT = g2.getTransform();
		// quadrantRotate(3) rotates by three quarter turns, so (−textY, textX) in rotated space
		// lands at screen (textX, textY) and the text reads upward. It starts the string's width
		// below the marker base and ends at the base.
		aT.quadrantRotate(3);
		g2.setTransform(aT); 
		String tmpS = String.format("%.4f ", (float)sorFile.recalcDistance(dataIndex));
		tmpS = tmpS + mainClass.getResourceString("km");
		
		int textX = eventX + g2.getFontMetrics().getHeight()/3;
					
		int textY = eventY + EVENT_MARKER_HEIGHT
					+ g2.getFontMetrics().stringWidth(tmpS);
		
		g2.drawString(tmpS, -textY, textX);
		g2.setTransform(oldAT);
		
		ImageIcon tmpImage;
		
		if ((keyEvents.events[index].eventCode[1] == 'E')
					|| (keyEvents.events[index].eventCode[1] == 'D')) 
		{
			
			tmpS = "FE";
			if (pf == null) {
				tmpImage = mainClass.imageFE;
			} else {
				// Printing loads the icons anew through loadImageIcon, while the screen uses the
				// icons cached in mainClass.
				tmpImage = mainClass.loadImageIcon("eventTableFiberEndImage");
			}
		} 
		else if (keyEvents.events[index].eventCode[0] == '0') 
		{
			// non-reflection
			if (keyEvents.events[index].eventLoss < 0) {
				tmpS = "G";
				if (pf == null) {
					tmpImage = mainClass.imageGain;
				} else {
					tmpImage = mainClass.loadImageIcon("eventTableGainImage");
				}
			} else {
				tmpS = "NR";
				if (pf == null) {
					tmpImage = mainClass.imageNR;
				} else {
					tmpImage = mainClass.loadImageIcon("eventTableNonReflectImage");
				}
			}
		} else { /* IS_REFLECTION */
			tmpS = "R";
			if (pf == null) {
				tmpImage = mainClass.imageR;
			} else {
				tmpImage = mainClass.loadImageIcon("eventTableReflectImage");
			}
		}// if
			
		if (tmpImage != null) {
			int y1;
			if (rect == null)
			{
				y1 = 0;
			}
			else
			{
				y1 = rect.y;
			}
			g2.drawImage(tmpImage.getImage(),
				eventX - tmpImage.getIconWidth() / 2,
				y1 + height - tmpImage.getIconHeight() - EVENT_BOTTOM_OFFSET, COLOR_BACK, null);
		} 
		else 
		{
			int y1;
			if (rect == null)
			{
				y1 = 0;
			}
			else
			{
				y1 = rect.y;
			}
			// Without an icon, the type code is written at the bottom instead.
			g2.drawString(tmpS, eventX, y1 + height
					- g2.getFontMetrics().stringWidth(tmpS) / 2
					- EVENT_BOTTOM_OFFSET);
		}

		tmpS = String
				.format(
						"%3.3f ",
						(float) keyEvents.events[index].attenuationCoefficientLeadInFiber / 1000.0f);
		tmpS = tmpS + mainClass.getResourceString("dBPerKm");
		
		// The attenuation label is centred on the index midway between the previous event and this
		// one. Previous 200 and current 600 give 400. Its height follows the trace at the label's
		// left-edge index, 5 px above it, or the top when that index is out of range.
		textX = x0
				+ Math.round((float) (dataIndex - (dataIndex - previousDataIndex) / 2 - sorFile.indexOffset)	* sorFile.getXStep());
		
		int textWidth = g2.getFontMetrics().stringWidth(tmpS);
		
		textX -= textWidth / 2;
		int textIndex = Math.round((textX - x0) * sorFile.getPointWeight()) + sorFile.indexOffset;
		
		if ((textIndex > 0) && (sorFile.dataPts.numberOfDataPoints > textIndex)) 
		{
			
			textY = y0 + 
					Math.round(sorFile.dataPts.scaledData[textIndex] * sorFile.getYStep() - localYOffset);
		} 
		else 
		{
			textY = y0 + 0;
		}
		textY -= 5;
		// A label is drawn only if it starts to the right of the previous drawn label's end, so
		// overlapping labels are dropped.
		if (previousTextX < textX) {
			g2.drawString(tmpS, textX, textY);
			previousTextX = textX + textWidth;
		}
		previousDataIndex = dataIndex;
	}
}

/**
 * Zero-length dashes with round caps give a dotted line every 6 px.
 */
void drawGrid(Graphics2D g2) {
	float width, height;
	Rectangle rect = g2.getClipBounds();
	
	int x0, y0;
	if (rect != null) {
		width = rect.width;
		height = rect.height;
		x0 = rect.x;
		y0 = rect.y;
	} else {
		width = getWidth();
		height = getHeight();
		x0 = 0;
		y0 = 0;
	}
	int dx = (int) (width / RFG_GRID_N_X_LINES);
	int dy = (int) (height / RFG_GRID_N_Y_LINES);
	// A step of at least 1 keeps the loops finite when the area is narrower than ten pixels. For
	// example, a width of 805 gives a step of 80 and lines at 0 through 800.
	if (dx <= 0) dx = 1;
	if (dy <= 0) dy = 1;
	
	g2.setColor(COLOR_GRID);
	
	BasicStroke dotted = new BasicStroke(1f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 0f, new float[] { 0f, 6f, 0f, 6f }, 0f);
	
	Stroke oldStroke = g2.getStroke();
	g2.setStroke(dotted);
	
	int i;
	for (i = 0; i < (int) width; i += dx)
	{
		g2.drawLine(x0 + i, y0 + 0, x0 + i, y0 + (int) height);
	}
	for (i = 0; i < (int) height; i += dy)
	{
		g2.drawLine(x0 + 0, y0 + i, x0 + (int) width, y0 + i);
	}
	g2.setStroke(oldStroke);
}

/**
 * Pulls indexOffset back so that the data fills the width, then raises it to at least
 * positiveDistanceIndex, then lets autoSearchRfg adjust the vertical offset. With 1000 points,
 * xStep 2 and width 800, an offset of 700 leaves 600 px, so it becomes 600.
 */
void checkStartIndex() {

	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	if (sorFile == null)
		return;
	if (sorFile.dataPts.data == null)
		return;
	if (sorFile.dataPts.scaledData == null)
		return;
	if (!sorFile.isDataPtsPresent)
		return;

	sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(), sorFile);
	if ((sorFile.dataPts.numberOfDataPoints - sorFile.indexOffset)
				* sorFile.getXStep() < getWidth()) 
	{
			sorFile.indexOffset = (int) (sorFile.dataPts.numberOfDataPoints - getWidth()/ sorFile.getXStep());
	}
	if (sorFile.indexOffset < sorFile.positiveDistanceIndex)
		sorFile.indexOffset = sorFile.positiveDistanceIndex;

	autoSearchRfg();
}

/**
 * Runs only when the autosearch menu item is selected. The data point under the panel's horizontal
 * centre is tested. If its pixel row lies strictly inside the panel, nothing changes. Otherwise
 * yOffset is set so the point sits mid-height. With a value 20 above minData, yStep 30 and height
 * 400, the offset becomes 400.
 */
public void autoSearchRfg() {
	if ((null != mainClass)
			&& (false == mainClass.menuItemAutosearch.isSelected()))
		return;
	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	if (sorFile == null)
		return;
	if (sorFile.dataPts.scaledData == null)
		return;

	int oldYOffset = sorFile.yOffset;
	float indexX = (getWidth() / 2);
	int index = Math.round(indexX / sorFile.getXStep())
				+ sorFile.indexOffset;
	
	
	
	// An out-of-range centre index is logged and replaced by positiveDistanceIndex.
	if (index < sorFile.positiveDistanceIndex) {
		System.out.printf("index!!! = %d\n", index);
		index = sorFile.positiveDistanceIndex;
	} else
		if (index > sorFile.dataPts.numberOfDataPoints - 1) {
			System.out.printf("index!!!!! = %d, indexOffset = %d\n", index,
				sorFile.indexOffset);
			index = sorFile.positiveDistanceIndex;
	}
	
	float y = (sorFile.dataPts.scaledData[index] - sorFile.dataPts.minData)
					* sorFile.getYStep() - oldYOffset;
	if (y > 0 && y < getHeight() - 1)
		return;
	sorFile.yOffset = Math.round((sorFile.dataPts.scaledData[index] - sorFile.dataPts.minData)
					* sorFile.getYStep() - getHeight() / 2);
	if (oldYOffset != sorFile.yOffset) {
		sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(), sorFile);
		invalidateView();
		if (mainClass != null) {
			mainClass.otdrWindow.updateUI();
			mainClass.updateZoomControls();
			mainClass.updateOtdrControlPanel();
			mainClass.updateScrolls();
		}
	}
}

/**
 * Lets other code apply a selection given in panel pixels, as a mouse drag would.
 */
public void zoom(int x0, int y0, int x1, int y1) {
	zoomX0 = x0;
	zoomX1 = x1;
	zoomY0 = y0;
	zoomY1 = y1;
	zoom();
}

/**
 * A selection with zero width or height skips rescaling but still invalidates the view and
 * notifies mainClass. Otherwise the new scales come from the current scale times the
 * panel-to-selection ratio, clamped to 1 … maxXYScale. Panel width 800 with a 200 px selection
 * turns xScale 1 into 4. The selection centre becomes the new view centre.
 */
private void zoom() {

	//зум выполняется если только ... что-то было выделено (!) а не так ... просто кликнул (?)
	if (!((zoomX0 == zoomX1) || (zoomY0 == zoomY1))) {
		
		SorFile sorFile;
		float newXStep, newYStep;
		float xScale, yScale;
		float db;
		int newYOffset;

		sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
		if (sorFile == null)
			return;

		int zoomLeft = Math.min(zoomX0, zoomX1);
		int zoomRight = Math.max(zoomX0, zoomX1);
		
		int zoomTop = Math.min(zoomY0, zoomY1);
		int zoomBottom = Math.max(zoomY0, zoomY1);
		
		int centerX = zoomLeft + (zoomRight - zoomLeft)/2; 
		int centerY = zoomTop + (zoomBottom - zoomTop)/2;

		// масштабый множитель по x
		xScale = (float) (Double.valueOf(mainClass.xScale) * Math.abs(((float) getWidth())/ (float) (zoomRight - zoomLeft)));
		
		// масштабый множитель по y
		yScale = (float) (Double.valueOf(mainClass.yScale) * Math.abs(((float) getHeight())/ (float) (zoomBottom - zoomTop)));
		
		if (xScale < 1.0f)
			xScale = 1.0f;
		if (yScale < 1.0f)
			yScale = 1.0f;
		
		if (xScale > mainClass.maxXYScale)
			xScale = mainClass.maxXYScale;
		if (yScale > mainClass.maxXYScale)
			yScale = mainClass.maxXYScale;

		// The new steps are the unzoomed fit, with the full data range over height − 1 and all
		// points over width, multiplied by the new scales.
		newYStep = (float) (getHeight() - 1)
				/ Math.abs(sorFile.dataPts.maxData - sorFile.dataPts.minData);
		newXStep = (float) getWidth()/ sorFile.dataPts.numberOfDataPoints;

		newYStep *= yScale;
		newXStep *= xScale;
		
		int centerIndex = Math.round(centerX/sorFile.getXStep() + sorFile.indexOffset); //уже какой-то индекс, с учётом смещения
		
		// The centre index is found with the old step, then placed mid-screen with the new one.
		// Index 500, width 800 and a new step of 3.2 give an offset of 375.
		sorFile.indexOffset = Math.round(centerIndex - ((float)getWidth() / 2)/newXStep);

		if (sorFile.indexOffset < sorFile.positiveDistanceIndex)
			sorFile.indexOffset = sorFile.positiveDistanceIndex;

		
		// db is the centre's distance from minData in data units. Multiplying by the new step and
		// subtracting half the height keeps that level mid-screen.
		db = (float) (sorFile.yOffset + centerY) / sorFile.getYStep();
		newYOffset = Math.round(db * newYStep - getHeight() / 2);

		mainClass.xScale = String.format("%f", xScale);

		mainClass.yScale = String.format("%f", yScale);

		// String.format uses the default locale, which can write a decimal comma. Replacing it
		// keeps the strings parseable by Float.valueOf.
		mainClass.xScale = mainClass.xScale.replace(",", ".");
		mainClass.yScale = mainClass.yScale.replace(",", ".");

		// проверь смещение после зуммируи
		// Проверь, чтоб за экран не выползло
		sorFile.maxYOffset = Math
				.round(getHeight()
						* (Float.valueOf(mainClass.yScale) - 1));
		if (newYOffset > sorFile.maxYOffset)
			newYOffset = sorFile.maxYOffset;
		if (newYOffset < 0)
			newYOffset = 0;

		sorFile.yOffset = newYOffset;
		sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(), sorFile);
	}
	invalidateView();

	if (mainClass != null) {
		mainClass.otdrWindow.updateUI();
		mainClass.updateZoomControls();
		mainClass.updateOtdrControlPanel();
		mainClass.updateScrolls();
	}
}

/**
 * Changes the x scale index while keeping a centre point at the same pixel. The centre is the
 * active cursor when visible, or else the index at mid-screen. The new start index is then clamped
 * so the data reaches the right edge and begins no earlier than positiveDistanceIndex.
 */
public void zoomX(int scaleIndex) {
	int oldStartIndex;

	float oldXStep;
	float newXStep, newXScale, oldXScale;

	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	if (sorFile == null)
		return;

	oldStartIndex = sorFile.indexOffset;

	// Считать центром точку под установленным курсором (если он в данный момент
	// видим)
	// или центром оставшегося на экране сигнала, если курсор не виден
	float zoomCenterX;
	int zoomCenter;

	oldXScale = Float.valueOf(mainClass.xScale);
	oldXStep = sorFile.getXStep();
	zoomCenterX = oldXStep
			* (sorFile.cursor[sorFile.activeCursor].getDataIndex() - sorFile.indexOffset);
	// если центр не попадает на видимую часть рфги - сдвигаем его
	if (((zoomCenterX < 0) || (zoomCenterX > getWidth()))) 
	{
		zoomCenterX = getWidth() / 2;
		zoomCenter = Math.round(zoomCenterX / oldXStep)	+ sorFile.indexOffset;
	} 
	else 
	{
		zoomCenter = sorFile.cursor[sorFile.activeCursor].getDataIndex();
	}

	mainClass.setXScaleIndex(scaleIndex);
	
	newXScale = Float.valueOf(mainClass.xScale);
	newXStep = oldXStep / oldXScale * newXScale;

	//новое смещение начала графика в пикселах
	float x = (float)zoomCenter * newXStep - ((float)zoomCenter - (float)oldStartIndex) * oldXStep;
	
	int newStartIndex = Math.round(x/newXStep);
	
	if ((sorFile.dataPts.numberOfDataPoints - newStartIndex) * newXStep < getWidth()) 
	{
			newStartIndex = (int) (sorFile.dataPts.numberOfDataPoints - getWidth()	/ newXStep);
	}

	if (newStartIndex < sorFile.positiveDistanceIndex)
		newStartIndex = sorFile.positiveDistanceIndex;

	sorFile.indexOffset = newStartIndex;
	
	sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(), sorFile);
	invalidateView();
	if (mainClass != null) {
		mainClass.otdrWindow.updateUI();
		mainClass.updateZoomControls();
		mainClass.updateOtdrControlPanel();
		mainClass.updateScrolls();
	}
}

/**
 * Changes the y scale index while keeping the centre point's level at the same pixel row, with the
 * centre chosen as in zoomX and clamped to the data. With the value 10 above minData, old step 20
 * and offset 50, the row is 150. A new step of 40 gives 400 − 150 = 250, which is then clamped to
 * 0 … height × (scale − 1).
 */
public void zoomY(int scaleIndex) {
	int newYOffset, oldYOffset;
	float oldYStep, newYStep;
	float oldYScale, newYScale;
	float zoomCenterX;
	int zoomCenter;

	SorFile sorFile = getSorFile(mainClass.getReferenceSorFileIndex());
	if (sorFile == null)
		return;

	if (sorFile.dataPts.scaledData == null)
		return;

	// Считать центром точку под установленным курсором (если он в данный момент
	// видим)
	// или центром оставшегося на экране сигнала, если курсор не виден

	zoomCenterX = sorFile.getXStep()
			* (sorFile.cursor[sorFile.activeCursor].getDataIndex() - sorFile.indexOffset);
	if (((zoomCenterX < 0) || (zoomCenterX > getWidth()))) 
	{
		zoomCenterX = getWidth() / 2;
		zoomCenter = Math.round(zoomCenterX / sorFile.getXStep())
				+ sorFile.indexOffset;
	} 
	else 
	{
		zoomCenter = sorFile.cursor[sorFile.activeCursor].getDataIndex();
	}

	if (zoomCenter > sorFile.dataPts.numberOfDataPoints - 1)
		zoomCenter = sorFile.dataPts.numberOfDataPoints - 1;
	if (zoomCenter < 0)
		zoomCenter = 0;
	oldYStep = sorFile.getYStep();
	oldYOffset = sorFile.yOffset;

	oldYScale = Float.valueOf(mainClass.yScale);
	mainClass.setYScaleIndex(scaleIndex);
	newYScale = Float.valueOf(mainClass.yScale);

	newYStep = oldYStep / oldYScale * newYScale;
	newYOffset = Math
			.round((sorFile.dataPts.scaledData[zoomCenter] - sorFile.dataPts.minData)
					* newYStep- ((sorFile.dataPts.scaledData[zoomCenter] - sorFile.dataPts.minData)* oldYStep - oldYOffset));

	// Проверь смещение после зуммирования
	// Проверь, чтобы за экран не выползло
	sorFile.maxYOffset = Math.round(getHeight() * (newYScale - 1));
	if (newYOffset > sorFile.maxYOffset)
		newYOffset = sorFile.maxYOffset;
	if (newYOffset < 0)
		newYOffset = 0;

	sorFile.yOffset = newYOffset;
	sorFile.recalcXYSteps(mainClass, getWidth(), getHeight(), sorFile);
	invalidateView();
	if (mainClass != null) {
		mainClass.otdrWindow.updateUI();
		mainClass.updateZoomControls();
		mainClass.updateOtdrControlPanel();
		mainClass.updateScrolls();
	}
}

/**
 * Supplies the files, scale strings, modes, resources and the other panels. It is set once, in the
 * constructor.
 */
private MainClass mainClass = null;
}
