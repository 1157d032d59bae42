/*
 * Runs a Swing desktop viewer for trace files with the .sor extension. It holds up to ten loaded
 * traces in numbered slots and measures on one reference trace, under a shared menu bar, tool bar,
 * control panel and status bar. Every menu item and tool button is named from the same key arrays
 * and sent through one shared action listener, which calls the file, zoom, measure-mode, event and
 * instrument methods here. After any change to the loaded files or the current slot, updateAll
 * refreshes the view, the controls and the two-way state in a fixed order. A two-way mode merges
 * the events of two checked traces, and an instrument client connection drives the measuring
 * controls.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Serves as both the entry point and the controller that the other panels and dialogs call back
 * into through its public methods and fields. Most update methods dereference panels and controls
 * made by the constructor, so they must not run before those fields are set. The constructor
 * orders its creation steps to respect this.
 */
public class MainClass {
	/*****************************************************************************/
	final static boolean DEBUG = false;


	/*****************************************************************************/
	public static PrintStream QDEBUG(final String str, Object... args) {
		return null;
	}
	public static PrintStream QDEBUG(boolean condition, final String str, Object... args) {
		return null;
	}
	/*****************************************************************************/
	public HyperlinkListener createHyperLinkListener() {
		// Only ACTIVATED events act, so hovering over a link does nothing. A frame-targeted link
		// is handed to the HTMLDocument so that just the target frame reloads. Any other link
		// replaces the whole page in the help pane. A failed page load is only printed to standard
		// output.
		return new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

					if(e instanceof HTMLFrameHyperlinkEvent) {
						((HTMLDocument)html.getDocument()).processHTMLFrameHyperlinkEvent(
								(HTMLFrameHyperlinkEvent)e);
					} else {
						try {
							html.setPage(e.getURL());
						} catch(IOException ioe) {
							System.out.println("IOE: " + ioe);
						}
					}

				}
			}
		};
	}

	/*****************************************************************************/
	public JFrame mainFrame; // main display window
	public OtdrWindow otdrWindow; // panel contained all measurement views
	public OtdrControlPanel otdrControlPanel; // otdrView display option panel
	/**
	 * One instance is shared by every menu item and tool button. It dispatches on the component
	 * name, so a control is wired only if its name matches one of the keys tested in
	 * actionPerformed.
	 */
	private MyActionListener actionListener; // shared Action Listener
	private JMenu menuFile; // menu File
	private JMenu menuMeasuring;
	private JMenu menuMode; // menu Mode
	private JMenu menuEvents; // menu Events
	private JMenu menuTools; // menu Tools
	private JMenu menuLookAndFeel; // menu LookAndFeel
	private JMenu menuHelp; // menu Help
	private JMenuItem menuItemCloseFile;
	private JMenuItem menuItemCloseAllFiles;
	private JMenuItem menuItemSave;
	private JMenuItem menuItemSaveAS;
	private JMenuItem menuItemPrint;
	private JMenuItem menuItemInformation;
	private JMenuItem menuItemTemplateParameters;
	/**
	 * Holds each Measuring menu item at its position in menuMeasuringStrings minus one, so
	 * MENU_MEASURING_STOP (6) lives at index 5. Slots for separator positions stay null and are
	 * skipped wherever the array is walked.
	 */
	private JMenuItem[] menuItemsMeasuring;
	private JMenuItem menuItemFixEvent;
	private JCheckBoxMenuItem menuItemEventsTable;
	private JCheckBoxMenuItem menuItemEventsTwoWay;
	public JCheckBoxMenuItem menuItemAutosearch;
	public JCheckBoxMenuItem menuItemFixCursors;
	private JButton toolButtonOpen;
	private JButton toolButtonSave;
	private JButton toolButtonInformation;
	private JButton toolButtonConnectInstrument;
	private JButton toolButtonDisconnectInstrument;
	private JButton toolButtonStartMeasureAver;
	private JButton toolButtonStartMeasureLive;
	private JButton toolButtonStopMeasure;
	private JButton toolButtonMeasureParameters;
	private JButton toolButtonZoomOff; // tool button Zoom Off
	private JToggleButton toolButtonZoomMode; // tool button Zoom Mode
	private JButton toolButtonZoomInX; // tool button Zoom In X
	private JButton toolButtonZoomOutX; // tool button Zoom Out X
	private JButton toolButtonZoomInY; // tool button Zoom In Y
	private JButton toolButtonZoomOutY; // tool button Zoom Out Y
	private JToggleButton toolButtonMode2P; // tool button Mode 2 points
	private JToggleButton toolButtonModeLSALine; // tool button Mode LSA Line
	private JToggleButton toolButtonModeLSA; // tool button Mode LSA Loss fitting
	private JToggleButton toolButtonModeReflectance; // tool button Mode Reflectance
	private JToggleButton toolButtonModeORL; // tool button Mode ORL
	private JButton toolButtonModeRI; // tool button Mode RI
	private JButton toolButtonFixEvent;
	private JButton toolButtonDeleteEvent;
	private JToggleButton toolButtonEventsTable;
	private JButton toolButtonDoAuto;
	private JButton toolButtonEventsParameters;
	private JToggleButton toolButtonEventsTwoWay;
	/**
	 * Indexed like menuModeStrings and menuModeItems, so a MENU_MODE_* value picks the matching
	 * radio item.
	 */
	private JRadioButtonMenuItem[] measureModeMenuItems; // shared array of menu
	// buttons selected
	// View mode
	private JRadioButtonMenuItem[] lafMenuItems; // shared array of menu
	// buttons selected look
	// and feel
	private File currentDirectory; // current directory for loading sor files.
	/**
	 * Built once in the constructor. saveSorFileAS compares the chooser's active filter with this
	 * instance by identity to choose the output format.
	 */
	private FileFilter sorFilter;
	public JComponent statusBar;
	/**
	 * Event-type icons loaded in the constructor from resource keys and exposed to other
	 * components. Each stays null if its resource is not found.
	 */
	public ImageIcon imageFE;
	public ImageIcon imageGain;
	public ImageIcon imageNR;
	public ImageIcon imageR;
	public JToolBar toolBar;

	/*****************************************************************************/
	private final static String sorFilesPathFile = "sorFilesPath.ser"; // file contains last sor file path

	/*****************************************************************************/
	private PrinterJob pj;
	private PageFormat pf;

	/*****************************************************************************/
	// resource keys; each list ends with null
	public static final String[] menuFileStrings = {
		"menuFile", "menuFileOpen", "menuFileCloseFile", "menuFileCloseAllFiles",
		"-",
		"menuFileSave", "menuFileSaveAs",
		"-",
		"menuFilePageSetup", "menuFilePrint", "-",
		"menuFileInformation", "menuFileTemplateParameters", "-", "menuFileClose",
		null
	};
	/**
	 * Parallel to menuFileStrings, so the same MENU_FILE_* index yields an item's tooltip key; the
	 * tool bar uses it for its button tips.
	 */
	public static final String[] menuFileToolTipStrings = {
		"menuFileToolTip", "menuFileOpenToolTip", "menuFileCloseFileToolTip", "menuFileCloseAllFilesToolTip",
		"-",
		"menuFileSaveToolTip", "menuFileSaveAsToolTip",
		"-",
		"menuFilePageSetupToolTip", "menuFilePrintToolTip", "-",
		"menuFileInformationToolTip", "menuFileTemplateParametersToolTip", "-", "menuFileCloseToolTip",
		null
	};
	/**
	 * Each MENU_FILE_* value is the index of its key in menuFileStrings, counting the menu title
	 * at 0 and every "-" separator. For example, MENU_FILE_SAVE is 5 because index 4 is a
	 * separator. createMenu and createToolBar rely on this to find items.
	 */
	public static final int MENU_FILE_OPEN = 1;
	public static final int MENU_FILE_CLOSE_FILE = 2;
	public static final int MENU_FILE_CLOSE_ALL_FILES = 3;
	public static final int MENU_FILE_SAVE = 5;
	public static final int MENU_FILE_SAVE_AS = 6;
	public static final int MENU_FILE_PAGE_SETUP = 8;
	public static final int MENU_FILE_PRINT = 9;
	public static final int MENU_FILE_INFORMATION = 11;
	public static final int MENU_FILE_TEMPLATE_PARAMETERS = 12;
	public static final int MENU_FILE_CLOSE = 14;

	/**
	 * Ten entries, counting the title and the null end. That is why createMenu sizes
	 * menuItemsMeasuring as length minus two, or eight, giving one slot per position from 1 to 8.
	 */
	public static final String[] menuMeasuringStrings = {
		"menuMeasuring", "menuMeasuringConnect", "menuMeasuringDisconnect",
		"-",
		"menuMeasuringStartAver", "menuMeasuringStartLive", "menuMeasuringStop",
		"-",
		"menuMeasuringParameters",
		null
	};
	public static final String[] menuMeasuringToolTipStrings = {
		"menuMeasuringToolTip", "menuMeasuringConnectToolTip", "menuMeasuringDisconnectToolTip",
		"-",
		"menuMeasuringStartAverToolTip", "menuMeasuringStartLiveToolTip", "menuMeasuringStopToolTip",
		"-",
		"menuMeasuringParametersToolTip",
		null
	};
	/**
	 * Positions in menuMeasuringStrings. Subtracting one gives the slot in menuItemsMeasuring, and
	 * the tool buttons take their names from these positions.
	 */
	public static final int MENU_MEASURING_CONNECT = 1;
	public static final int MENU_MEASURING_DISCONNECT = 2;
	public static final int MENU_MEASURING_START_AVER = 4;
	public static final int MENU_MEASURING_START_LIVE = 5;
	public static final int MENU_MEASURING_STOP = 6;
	public static final int MENU_MEASURING_PARAMETERS = 8;

	/**
	 * Unlike the other key arrays, this one has no title entry and no null end. Index 0 is the
	 * first radio item, the menu title comes from the separate menuMode key, and the loops are
	 * bounded by array length.
	 */
	public static final String[] menuModeStrings = {
		"menuMode2P", "menuModeLSALine", "menuModeLSA", "menuModeReflectance", "menuModeORL"
	};
	public static final String[] menuModeToolTipStrings = {
		"menuMode2PToolTip", "menuModeLSALineToolTip", "menuModeLSAToolTip", "menuModeReflectanceToolTip", "menuModeORLToolTip"
	};
	/**
	 * Each value indexes menuModeStrings, menuModeToolTipStrings, measureModeMenuItems and
	 * menuModeItems alike.
	 */
	public static final int MENU_MODE_2P = 0;
	public static final int MENU_MODE_LSA_LINE = 1;
	public static final int MENU_MODE_LSA = 2;
	public static final int MENU_MODE_REFLECTANCE = 3;
	public static final int MENU_MODE_ORL = 4;

	/**
	 * Holds a title at 0 and a separator at 6. Unlike menuFileStrings it has no null end, so
	 * createMenu walks it by array length.
	 */
	public static final String[] menuEventsStrings = {
		"menuEvents",
		"menuEventsFix",
		"menuEventsDelete",
		"menuEventsTable",
		"menuEventsDoAuto",
		"menuEventsParameters",
		"-",
		"menuEventsTwoWay"
	};
	public static final String[] menuEventsToolTipStrings = {
		"menuEventsToolTip",
		"menuEventsFixToolTip",
		"menuEventsDeleteToolTip",
		"menuEventsTableToolTip",
		"menuEventsDoAutoToolTip",
		"menuEventsParametersToolTip",
		"-",
		"menuEventsTwoWayToolTip"
	};
	/**
	 * Positions in menuEventsStrings. TABLE and TWO_WAY become check-box menu items; the rest are
	 * plain items.
	 */
	public static final int MENU_EVENTS_FIX = 1;
	public static final int MENU_EVENTS_DELETE = 2;
	public static final int MENU_EVENTS_TABLE = 3;
	public static final int MENU_EVENTS_DO_AUTO = 4;
	public static final int MENU_EVENTS_PARAMETERS = 5;
	public static final int MENU_EVENTS_TWO_WAY = 7;

	/**
	 * Selects which values updateOtdrControlPanel computes between the cursors and which cursors
	 * setMeasureMode shows. MEASURE_MODE_NULL has no menu entry and reaches the default branch in
	 * both methods.
	 */
	public static enum MeasureMode {
		MEASURE_MODE_NULL,
		MEASURE_MODE_2P_LOSS,
		MEASURE_MODE_APPROX_LOSS,
		MEASURE_MODE_LSA_LOSS,
		MEASURE_MODE_REFLECTANCE,
		MEASURE_MODE_ORL;
	}

	/**
	 * Maps each menuModeStrings position to its mode. For example, position MENU_MODE_LSA_LINE (1)
	 * maps to MEASURE_MODE_APPROX_LOSS.
	 */
	public static final MeasureMode[] menuModeItems = {
		MeasureMode.MEASURE_MODE_2P_LOSS,
		MeasureMode.MEASURE_MODE_APPROX_LOSS,
		MeasureMode.MEASURE_MODE_LSA_LOSS,
		MeasureMode.MEASURE_MODE_REFLECTANCE,
		MeasureMode.MEASURE_MODE_ORL
	};

	/**
	 * Null-terminated. Both items become check-box menu items, handled directly at the top of
	 * MyActionListener.actionPerformed.
	 */
	public static final String[] menuToolsStrings = {
		"menuTools", "menuToolsAutosearch", "menuToolsFixCursors", null
	};
	public static final int MENU_TOOLS_AUTOSEARCH = 1;
	public static final int MENU_TOOLS_FIX_CURSORS = 2;

	/**
	 * Has a title at 0 and no null end, so createMenu bounds its loop by length.
	 */
	public static final String[] menuHelpStrings = {
		"Help", "ShowHelp", "ShowAppAbout"
	};
	public static final int MENU_HELP_SHOW_HELP = 1;
	public static final int MENU_HELP_SHOW_ABOUT = 2;

	/**
	 * Snapshots of the enabled flag per tool bar component and per top-level menu, taken by
	 * position. saveToolBarAndMenuState fills them and restoreToolBarAndMenuState reads them back.
	 * Both arrays are allocated on the first save and reused afterwards.
	 */
	private boolean[] toolBarElementState;
	private boolean[] menuBarElementState;

	/*****************************************************************************/
	private static final int STATUS_WL_INDEX = 0; // Wave Length
	private static final int STATUS_N_INDEX = 1; // refraction index
	private static final int STATUS_LMAX_INDEX = 2; // maximum length
	private static final int STATUS_TP_INDEX = 3; // pulse width
	private static final int STATUS_NAV_INDEX = 4; // number of averages
	private static final int STATUS_L1_INDEX = 5; // L1
	private static final int STATUS_L2_INDEX = 6; // L2
	private static final int STATUS_DL_INDEX = 7; // dL
	/**
	 * Field names in display order. createStatusbar adds one text field per name up to the null,
	 * so the STATUS_*_INDEX constants above are the component positions that updateStatusBar
	 * switches on.
	 */
	public static final String[] statusBarItems = {
		"waveLength", "n", "Lmax", "Tp", "Nav", "L1", "L2", "dL", null
	};

	/*****************************************************************************/
	public static final String FONT_NAME = "Arial Cyr";
	public static final int FONT_SIZE = 16;
	public static final int PRINT_HEADER1_FONT_SIZE = 16;
	public static final int PRINT_HEADER2_FONT_SIZE = 12;
	public static final int PRINT_FONT_SIZE = 10;
	public static final int PRINT_SHAPE_FONT_SIZE = 8;
	public static final int PRINT_COLONTILE_FONT_SIZE = 6;
	public static final int PRINT_EVENTS_FONT_SIZE = 6;

	/*****************************************************************************/
	public static boolean isFloatNormal( float val ) {
		if ( Float.isInfinite(val) || Float.isNaN (val) )
			return false;
		return true;
	}

	/*****************************************************************************/
	public void enableRFGControls(boolean enable ) {
		menuMode     .setEnabled(enable);
		menuEvents    .setEnabled(enable);
		menuTools    .setEnabled(enable);
		menuItemCloseFile.setEnabled(enable);
		menuItemCloseAllFiles.setEnabled(enable);
		menuItemSave      .setEnabled(enable);
		toolButtonSave    .setEnabled(enable);
		menuItemSaveAS    .setEnabled(enable);
		menuItemPrint     .setEnabled(enable);
		menuItemInformation.setEnabled(enable);
		menuItemTemplateParameters.setEnabled(enable);
		toolButtonInformation     .setEnabled(enable);
		toolButtonMode2P        .setEnabled(enable);
		toolButtonModeLSALine   .setEnabled(enable);
		toolButtonModeLSA       .setEnabled(enable);
		toolButtonModeReflectance.setEnabled(enable);
		toolButtonModeORL       .setEnabled(enable);
		toolButtonModeRI        .setEnabled(enable);
		toolButtonFixEvent        .setEnabled(enable);
		toolButtonDeleteEvent     .setEnabled(enable);
		toolButtonEventsTable     .setEnabled(enable);
		toolButtonDoAuto          .setEnabled(enable);
		toolButtonEventsParameters.setEnabled(enable);
		updateTwoWayCheckMenuItem();
	}

	/*****************************************************************************/
	public void updateAll() {
		int referenceSorFileIndex = getReferenceSorFileIndex();

		// update graph view size and image
		otdrWindow.getRfgBackGroundPanel().getRfgView().invalidateView();
		otdrWindow.updateUI();
		updateZoomControls();
		// The title names the current slot's file, even when another slot is the reference.
		mainFrame.setTitle(getResourceString("titleString") + " - " + sorFile[currentSorFileIndex].getFileName() );
		// Resetting to two-point loss also hides the auxiliary LSA cursors and rewrites the
		// control panel captions for the new trace.
		setMeasureMode(MeasureMode.MEASURE_MODE_2P_LOSS);
		updateStatusBar();
		updateOtdrControlPanel();
		updateScrolls();
		otdrControlPanel.getRfgMap().updateUI();
		otdrControlPanel.updateRfgList();
		otdrWindow.otdrEventsPanel.resetButtonMove();
		otdrWindow.otdrEventsPanel.setCurrentEventIndex(0);
		otdrWindow.otdrEventsPanel.updateView();
		// enable stays false when no slot qualifies as reference (index -1), so every trace
		// control is switched off.
		boolean enable = false;
		if ( referenceSorFileIndex >= 0 ) {
			enable |= sorFile[referenceSorFileIndex].isDataPtsPresent; // don't allow close file if no memories
			enable |= sorFile[referenceSorFileIndex].isKeyEventsPresent;
		}
		enableRFGControls(enable);

		// menu File
		boolean enableClose = sorFile[currentSorFileIndex].isDataPtsPresent; // don't allow close file if no memories
		enableClose |= sorFile[currentSorFileIndex].isKeyEventsPresent;
		menuItemCloseFile.setEnabled(enableClose);
		boolean enableCloseAll = false;
		// Stops at the first slot holding events or data points; one such slot is enough to enable
		// Close All.
		for ( int i = 0; i < sorFile.length; i++ ) {
			enableCloseAll |= sorFile[i].isKeyEventsPresent; // don't allow close file if no memories
			enableCloseAll |= sorFile[i].isDataPtsPresent; 
			if ( enableCloseAll )
				break;
		}

		menuItemCloseAllFiles.setEnabled(enableCloseAll);

		updateTwoWayCheckMenuItem();
	}

	/*****************************************************************************/
	public void updateTwoWayCheckMenuItem() {
		// Two-way is offered only when exactly two slots are checked in the control panel. With
		// slots 0 and 3 checked it is enabled. With one or three checked it is disabled, and both
		// the menu item and the tool button are deselected. If that clears an active selection,
		// menuEventsTwoWayChanged runs so the view leaves two-way mode.
		int checkedCount = 0;
		boolean oldCheck = isTwoWayChecked();
		for ( int i = 0; i < sorFile.length; i++ ) {
			if ( otdrControlPanel.isRfgChecked(i) )
				checkedCount++;
		}
		menuItemEventsTwoWay.setEnabled(2 == checkedCount);
		toolButtonEventsTwoWay.setEnabled(menuItemEventsTwoWay.isEnabled());
		if ( ! menuItemEventsTwoWay.isEnabled() ) {
			menuItemEventsTwoWay.setSelected(false);
			toolButtonEventsTwoWay.setSelected(false);
		}
		if ( oldCheck != isTwoWayChecked() )
			menuEventsTwoWayChanged();
	}

	/*****************************************************************************/
	public void setTwoWayCurrentSorFileIndex(int to) {
		// Switches the current slot without a full updateAll. The two-way view is rebuilt if the
		// new slot has both data points and key events, or if the reference trace changes.
		if ( to != currentSorFileIndex ) {
			// The reference index is read before the slot changes, because
			// getReferenceSorFileIndex prefers the current slot and may give a different answer
			// after the assignment.
			int oldReferenceSorFileIndex = getReferenceSorFileIndex();
			currentSorFileIndex = to;
			if ( ( sorFile[to].isDataPtsPresent && sorFile[to].isKeyEventsPresent ) || ( oldReferenceSorFileIndex != getReferenceSorFileIndex() ) )
				menuEventsTwoWayChanged();
		}
	}

	/*****************************************************************************/
	private SorFile.KeyEvents twoWayKeyEvents;

	/*****************************************************************************/
	public void menuEventsTwoWayChanged() {
		// Rebuilds the display for the two-way check state. When checked, the reference slot gives
		// the first trace and another checked slot the second. The reference's last key event must
		// carry one of the listed end codes. Any missing piece shows an error and calls
		// setTwoWay(false), which re-enters this method unchecked, refreshes the normal view and
		// recreates the events panel before the outer call returns.
		RfgView rfgView = otdrWindow.getRfgBackGroundPanel().getRfgView();

		if ( isTwoWayChecked() ) {
			int referenceSorFileIndex = getReferenceSorFileIndex();
			SorFile sFile = null;
			if ( referenceSorFileIndex >= 0 && sorFile.length > referenceSorFileIndex )
				sFile = sorFile[referenceSorFileIndex];
			if ( sFile == null ) {
				JOptionPane.showMessageDialog(mainFrame, getResourceString("ERR_CANT_FIND_REF_SOR_FILE"), getResourceString(
						"titleString"), JOptionPane.ERROR_MESSAGE);
				setTwoWay(false);
				return;
			}
			SorFile mFile = null;
			// find second twoWay file
			for ( int i = 0; i < sorFile.length; i++ ) {
				if ( otdrControlPanel.isRfgChecked(i) ) {
					if ( referenceSorFileIndex != i ) {
						// ok, find two way file
						mFile = sorFile[i];
						break;
					}
				}
			}
			if ( mFile == null ) {
				JOptionPane.showMessageDialog(mainFrame, getResourceString("ERR_CANT_FIND_MEM_FILE"), getResourceString(
						"titleString"), JOptionPane.ERROR_MESSAGE);
				setTwoWay(false);
				return;
			}

			boolean canShowReverse = (sFile != null) && (sFile.isKeyEventsPresent);

			// determine last event position (should be end of fiber)
			int endDataIndex = 0;
			int endOfFiberTime = 0;
			if ( canShowReverse ) {
				int endOfFiberEventIndex = sFile.keyEvents.numberOfKeyEvents - 1;
				if ( endOfFiberEventIndex < 0 )
					canShowReverse = false;
				else {
					SorFile.KeyEventsItem event = sFile.keyEvents.events[ endOfFiberEventIndex ];
					// Only the second byte of the event code is compared.
					byte eventCode = event.eventCode[1];
					// end of fiber event codes
					if ( (68 == eventCode) || (69 == eventCode)
							|| (100 == eventCode)
							|| (101 == eventCode) ) {
						endOfFiberTime = event.eventPropagationTime;
						endDataIndex = sFile.getTimeIndex(endOfFiberTime);
					}
					else
						canShowReverse = false;
				}
			}
			if ( ! canShowReverse ) {
				// diplay error message and return
				JOptionPane.showMessageDialog(mainFrame, getResourceString("ERR_CANT_SHOW_REVERSE"), getResourceString(
						"titleString"), JOptionPane.ERROR_MESSAGE);
				setTwoWay(false);
				return;
			}
			// make graph for reverse rfg
			// reset zoom
			rfgView.zoomX(0);
			rfgView.zoomY(0);
			// set view we want
			int endOfFiberX = Math.round(sFile.getXStep() * endDataIndex);

			// scan sor file for range data
			float minData = Float.MAX_VALUE;
			float maxData = -Float.MAX_VALUE;
			int i;
			float time;
			for ( i = 0; i < sFile.dataPts.numberOfDataPoints; i++ ) {
				time = sFile.getIndexTime(i);
				if ( time > endOfFiberTime )
					break;
				maxData = Math.max(maxData, sFile.dataPts.scaledData[i]);
				minData = Math.min(minData, sFile.dataPts.scaledData[i]);
			}
			// scan memory file for range data
			for ( i = 0; i < mFile.dataPts.numberOfDataPoints; i++ ) {
				time = mFile.getIndexTime(i);
				if ( time > endOfFiberTime )
					break;
				maxData = Math.max(maxData, mFile.dataPts.scaledData[i]);
				minData = Math.min(minData, mFile.dataPts.scaledData[i]);
			}

			// Converts the scanned range to pixel rows relative to the reference trace's own
			// minimum, both scaled by the reference YStep. For example, YStep 10, minimum 2.0 and
			// a scanned range of 2.5 to 7.5 give y1 = 5 and y2 = 55.
			int y1 = Math.round((minData * sFile.getYStep()) - (sFile.dataPts.minData * sFile.getYStep()));
			int y2 = Math.round((maxData * sFile.getYStep()) - (sFile.dataPts.minData * sFile.getYStep()));
			// The merged events are stored in twoWayKeyEvents before the view is zoomed to the
			// rectangle from (0, y1) to (endOfFiberX, y2).
			createTwoWayKeyEvents(sFile, mFile);
			rfgView.zoom(0, y1, endOfFiberX, y2);
		}
		else {
			// Unchecked: the single-trace view is restored by invalidating the view and refreshing
			// the zoom controls, control panel and scroll bars.
			rfgView.invalidateView();
			otdrWindow.updateUI();
			updateZoomControls();
			updateOtdrControlPanel();
			updateScrolls();
		}
		// update Events view
		otdrWindow.getRfgBackGroundPanel().reCreateOtdrEventsPanel();
	}

	/*****************************************************************************/
	private void createTwoWayKeyEvents(SorFile sFile, SorFile mFile) {
		// Builds twoWayKeyEvents with one entry per reference event, in the reference's order,
		// each a copy of that event. For each event, the time mirrored from the reference end (end
		// time minus event time) is used to look up a nearby event in the second trace. pulseTime
		// is passed as the second argument; it is the second trace's time at the reference's first
		// index after the pulse.
		twoWayKeyEvents = sFile.new KeyEvents();
		twoWayKeyEvents.createKeyEventsItems(sFile.keyEvents.numberOfKeyEvents);

		// copy events to twoWayEvents adding memory RFG events
		// calculate index of next pulse after end of references pulse sFile
		int endEventIndex = sFile.keyEvents.numberOfKeyEvents - 1;
		// Precondition: the reference has at least one key event. menuEventsTwoWayChanged checks
		// this before calling.
		int endEventTime = sFile.keyEvents.events[endEventIndex].eventPropagationTime;
		int pulseTime = Math.round(mFile.getIndexTime( sFile.getIndexAfterPulse(true) ));
		for ( int i = 0; i < sFile.keyEvents.numberOfKeyEvents; i++ ) {
			// get copy of reference rfg events in reverse order
			int eventPropagationTime = endEventTime - sFile.keyEvents.events[i].eventPropagationTime;
			// event1 keeps the reference's own propagation time; the mirrored time is used only
			// for matching.
			SorFile.KeyEventsItem event1 = sFile.keyEvents.events[i].copy();

			// get event in neighborhood of event in memory rfg for event in reference rfg
			SorFile.KeyEventsItem event2 = null;
			// Any exception from the lookup, including one from calling copy on a null result, is
			// caught and printed. event1 then stays a plain copy of the reference event.
			try {
				event2 = mFile.keyEvents.getEventInNeighborhood(eventPropagationTime, pulseTime).copy();
			} catch ( Exception e ) {
				System.out.printf("can't getEventInNeighborhood: %s\n", e.getMessage());
			}
			// When a match exists, each averaged value is computed in double and rounded back to
			// short. Losses of 120 and 80 give 100, while 120 and 0 give 0, because a zero on
			// either side forces a zero.
			if ( event2 != null ) {
				// update all fields for two-way event
				short attenuationCoefficientLeadInFiber = 0;
				// eventNumber is treated as 1-based, so j is event2's array index and j + 1 is the
				// event after it. That next event's lead-in attenuation is used. When event2 is
				// the last event, the value stays 0, which forces the averaged coefficient to 0.
				int j = event2.eventNumber - 1;
				if ( j < mFile.keyEvents.numberOfKeyEvents - 1 )
					attenuationCoefficientLeadInFiber = mFile.keyEvents.events[j + 1].attenuationCoefficientLeadInFiber;
				// update attenuation coefficient as average of two rfgs values
				if ( (event1.attenuationCoefficientLeadInFiber != 0) && (attenuationCoefficientLeadInFiber != 0) )
					event1.attenuationCoefficientLeadInFiber = (short) Math.round(((double) event1.attenuationCoefficientLeadInFiber +
							attenuationCoefficientLeadInFiber) / 2);
				else
					event1.attenuationCoefficientLeadInFiber = 0;
				// update event loss as average of two rfgs values
				if ( (event1.eventLoss != 0) && (event2.eventLoss != 0) )
					event1.eventLoss = (short) Math.round(((double) event1.eventLoss + event2.eventLoss) / 2);
				else
					event1.eventLoss = 0;
			}
			// Stored at the reference's index i, so the merged list has the same count and order
			// as the reference events.
			twoWayKeyEvents.events[i] = event1; // store event prepared
		}
	}

	/*****************************************************************************/
	public SorFile.KeyEvents getTwoWayKeyEvents() {
		return twoWayKeyEvents;
	}

	/*****************************************************************************/
	public boolean isTwoWayChecked() {
		// Returns false while menuItemEventsTwoWay is still null, that is, before createMenu has
		// built the Events menu.
		boolean ret;
		if ( menuItemEventsTwoWay == null )
			ret = false;
		else
			ret = menuItemEventsTwoWay.isSelected();
		return ret;
	}

	/*****************************************************************************/
	public void setTwoWay(boolean to) {
		// Sets the menu check, lets updateTwoWayCheckMenuItem clear it again if two traces are not
		// checked, and then rebuilds the view for whatever state results.
		menuItemEventsTwoWay     .setSelected(to);
		updateTwoWayCheckMenuItem();
		menuEventsTwoWayChanged();
	}

	/*****************************************************************************/
	public void openSorFile(String filePath, int index) {
		// Loads a file into the given slot, replacing its contents. The checksum is verified
		// first; on a mismatch the user may choose to continue, and otherwise an error is shown.
		// Default measuring parameters are applied, the slot is checked and the display is rebuilt
		// only after a successful extract. A failed extract shows a format error instead.
		sorFile[index].loadSorFileBuffer(filePath);
		sorFile[index].filePath = filePath;
		boolean isGoodCRC = sorFile[index].verifyCheckSum(true);
		if ( ! isGoodCRC ) {
			int res = JOptionPane.showConfirmDialog(otdrWindow, getResourceString("FILE_CRC_ERROR_CONTINUE_OR_NOT"),
					getResourceString("titleString"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if ( res == JOptionPane.YES_OPTION )
				isGoodCRC = true;
		}
		if ( isGoodCRC ) {
			if ( sorFile[index].extractSorFile() ) {
				sorFile[index].setDefaultMeasureParameters(this);
				otdrControlPanel.setRfgChecked(index, true);
				updateAll(); // update Graph display
				otdrControlPanel.setRfgChecked(currentSorFileIndex, true); // re-select any other file loaded earlier
				// With an instrument connected, every menu and tool button is disabled while the
				// file's parameters are sent, and then the saved enabled states are put back. The
				// save and restore calls must stay paired around the send.
				if ( (client != null) && client.isConnected() ) {
					saveToolBarAndMenuState();
					updateMesauringMenuAndToolBar( InstrumentState.SETTING);
					client.setMeasuringParametersAccordingSorFile(sorFile[index]);
					restoreToolBarAndMenuState();
				}
			}
			else {
				JOptionPane.showMessageDialog(mainFrame, getResourceString("FILE_FROMAT_ERROR"),
						getResourceString("titleString"), JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			JOptionPane.showMessageDialog(mainFrame, getResourceString("FILE_CRC_ERROR"),
					getResourceString("titleString"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/*****************************************************************************/
	private void saveCurrentDirectory() {
		// Writes the last-used chooser directory with Java object serialization to
		// sorFilesPathFile in the application folder, creating the folder if needed. Nothing is
		// written when no directory is known. Any failure shows an error dialog and clears
		// currentDirectory.
		if ( currentDirectory == null )
			return;
		try {
			String defaultFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath() + File.separator + 
					getResourceString("ourOwnFolderName");
			File dir = new File(defaultFolder); 
			if ( ! dir.exists() )
				dir.mkdirs();
			try ( FileOutputStream fo = new FileOutputStream(defaultFolder + File.separator + sorFilesPathFile);
					ObjectOutputStream oos = new ObjectOutputStream(fo) ) {
				oos.writeObject(currentDirectory);
				oos.flush(); 
			}
		} catch (Exception exc) { 
			String tmpS = String.format(":\n%s", exc.getMessage());
			tmpS = getResourceString("Error") + tmpS;
			JOptionPane.showMessageDialog(mainFrame, tmpS, "OTDR View", JOptionPane.ERROR_MESSAGE);
			System.out.printf("Exception:%s\n", exc.getMessage());
			currentDirectory = null;
		} 
	}

	/*****************************************************************************/
	private void loadCurrentDirectory() { 
		// Reads back the File written by saveCurrentDirectory. A missing or unreadable file only
		// prints a message and leaves currentDirectory null, which makes the file choosers start
		// in their default directory.
		try { 
			String defaultFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath() + File.separator + 
					getResourceString("ourOwnFolderName"); 
			try ( FileInputStream fi = new FileInputStream(defaultFolder + File.separator + sorFilesPathFile); 
					ObjectInputStream iis = new ObjectInputStream(fi) ) { 
				currentDirectory = (File) iis.readObject();   
			}
		} catch (Exception e) { 
			System.out.printf("can't deserialize currentDirectory:%s\n",e.getMessage()); 
			currentDirectory = null;
		} 
	}

	/*****************************************************************************/
	public void openSorFile() {
		// Shows a multi-select open dialog limited to .sor files. The directory in use is
		// remembered after approval, even if the loads then fail.
		JFileChooser fileChooser = new JFileChooser();

		// add accessory component
		FilePreviewer previewer = new FilePreviewer(this, fileChooser);
		fileChooser.setAccessory(previewer);

		fileChooser.setCurrentDirectory(currentDirectory);
		fileChooser.setMultiSelectionEnabled(true); // let user select multiple
		// files to load

		fileChooser.setAcceptAllFileFilterUsed(false); // set true for ask us about all files
		fileChooser.addChoosableFileFilter(sorFilter); // add SOR filter
		fileChooser.setDialogTitle(getResourceString("openDialogString"));
		// show dialog to open sor files
		if ( fileChooser.showOpenDialog(mainFrame) != JFileChooser.APPROVE_OPTION )
			return;

		currentDirectory = fileChooser.getCurrentDirectory();
		if ( fileChooser.getSelectedFiles() != null ) {
			// With several files selected, file k goes into slot k, overwriting slots from 0
			// upward and ignoring files beyond the ten slots. A single file goes into the current
			// slot instead. Each load runs updateAll on its own.
			if ( fileChooser.getSelectedFiles().length != 1 ) {
				// open many
				for ( int i = 0; (i < fileChooser.getSelectedFiles().length) && (sorFile.length > i); i++ )
					openSorFile(fileChooser.getSelectedFiles()[i].getPath(), i);
			}
			else {
				// open one
				openSorFile(fileChooser.getSelectedFiles()[0].getPath(), currentSorFileIndex);
			}
			// Two-way events are rebuilt because the traces they came from may have just been
			// replaced.
			if ( isTwoWayChecked() )
				menuEventsTwoWayChanged();
		}
	}

	/*****************************************************************************/
	public void closeSorFile(int index) {
		// Unchecks the slot first, then replaces its SorFile with a newly constructed one and
		// refreshes. The slot itself stays in the array, so slot numbering never shifts.
		otdrControlPanel.setRfgChecked(index, false);
		// for clear memory and set default parameters
		sorFile[ index ] = null;
		sorFile[ index ] = new SorFile();
		updateAll();
	}

	/*****************************************************************************/
	public void closeAllSorFiles() {
		for ( int i = 0; i < sorFile.length; i++ ) {
			otdrControlPanel.setRfgChecked(i, false);
			// for clear memory and set default parameters
			sorFile[ i ] = null;
			sorFile[ i ] = new SorFile();
		}
		updateAll();
	}

	/*****************************************************************************/
	public void saveSorFile(int index) {
		// Writes the slot back to its own filePath, showing a wait cursor meanwhile. The cursor is
		// restored before any error dialog, which names the path when saving returns false.
		mainFrame.setCursor( new Cursor(Cursor.WAIT_CURSOR) );
		boolean isSaved = sorFile[ index ].saveSorFileBuffer(sorFile[ index ].filePath);
		mainFrame.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
		if ( ! isSaved )
			JOptionPane.showMessageDialog(mainFrame, getResourceString("Error") + ":\n" + sorFile[ index ].filePath,
					getResourceString("titleString"), JOptionPane.ERROR_MESSAGE);
	}

	/*****************************************************************************/
	public void saveSorFileAS(int index) {
		// Offers SOR and CSV output, with SOR preselected, starting from the slot's current path.
		// The format follows which filter object is active, not the typed extension. A SOR save
		// changes the slot's filePath and the window title, so later plain saves go to the new
		// file. A CSV export leaves filePath unchanged.
		String[] extentions = { "csv" };
		FileFilter csvFilter = createFileFilter("CSV File", true, extentions);
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setCurrentDirectory(currentDirectory);
		fileChooser.setMultiSelectionEnabled(false); // let user select one file to save
		fileChooser.setAcceptAllFileFilterUsed(false); // set true for ask us about all files
		fileChooser.addChoosableFileFilter(sorFilter); // we always need SOR format
		fileChooser.addChoosableFileFilter(csvFilter); // and CSV format
		fileChooser.setFileFilter(sorFilter);
		fileChooser.setSelectedFile(new File(sorFile[ index ].filePath));
		fileChooser.setDialogTitle(getResourceString("saveDialogString"));
		if ( fileChooser.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION )
			return;

		currentDirectory = fileChooser.getCurrentDirectory();
		if ( fileChooser.getSelectedFile() != null ) {
			String filePath = fileChooser.getSelectedFile().getPath();
			File file = new File(filePath);
			if ( file.exists() ) {
				String message = String.format("\n%s\n", filePath);
				message = getResourceString("fileExistsString") + ":" + message +
						getResourceString("overwriteString") + "?";
				int res = JOptionPane.showConfirmDialog(otdrWindow, message, "OTDR View", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if ( res != JOptionPane.YES_OPTION )
					return;
			}
			if ( fileChooser.getFileFilter() == sorFilter ) {

				// The extension is appended only if ".sor" appears nowhere in the lowercased path.
				// So "fiber1" becomes "fiber1.sor", while "Fiber1.SOR" is kept as typed.
				if ( ! filePath.toLowerCase().contains(".sor") )
					filePath += ".sor";
				sorFile[ index ].filePath = filePath;
				saveSorFile(index);
				mainFrame.setTitle( getResourceString("titleString") + " - " + sorFile[ index ].getFileName() );
			}
			else if ( fileChooser.getFileFilter() == csvFilter ) {
				if ( ! filePath.toLowerCase().contains(".csv") )
					filePath += ".csv";
				mainFrame.setCursor( new Cursor(Cursor.WAIT_CURSOR) );
				boolean isSaved = sorFile[ index ].saveCSVFile(filePath);
				mainFrame.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
				if ( ! isSaved )
					JOptionPane.showMessageDialog(mainFrame, getResourceString("Error") + ":\n" + filePath,
							getResourceString("titleString"), JOptionPane.ERROR_MESSAGE);
			}
			else {
				System.out.println("Unreleased file filter case!!!");
			}
		}
	}

	/*****************************************************************************/
	public void printPreview() {
	}

	/*****************************************************************************/
	public void pageFormat() {
		// Opens page setup seeded with the last format, or the printer default the first time.
		// PrinterJob.pageDialog returns the same object when cancelled, so pf is then unchanged;
		// the result is used by print.
		if ( pj == null )
			pj = PrinterJob.getPrinterJob();
		if ( pf == null )
			pf = pj.defaultPage();
		pf = pj.pageDialog(pf);
	}

	/*****************************************************************************/
	public void print() {
		// Get a PrinterJob
		if ( pj == null )
			pj = PrinterJob.getPrinterJob();
		// Without a prior page setup, the page dialog is shown first, and its result becomes pf
		// for later prints as well. The trace view is the Printable, so what prints is what that
		// view renders.
		if ( pf == null )
			pf = pj.pageDialog(pj.defaultPage());
		// Tell the PrinterJob which component to print.
		pj.setPrintable( otdrWindow.getRfgBackGroundPanel().getRfgView(), pf );
		// Set the number of copies to print. We will want just
		// one copy.
		pj.setCopies( 1 );
		// Put up a print dialog box and wait for the user to click
		// on the print or cancel button. If print, print.
		if ( pj.printDialog() )
		{
			try {
				// Print failures are only written to standard error; no dialog is shown to the
				// user.
				pj.print();
			} catch ( Exception e ) {
				System.err.println(e);
			}
		}
	}

	/*****************************************************************************/
	public void updateScrolls() {
		// Syncs both scroll bars with the reference trace's zoom and offsets. Does nothing when
		// there is no reference with data points.
		int referenceSorFileIndex = getReferenceSorFileIndex();
		SorFile sorFile = getSorFile(referenceSorFileIndex);
		if ( sorFile == null )
			return;
		if ( sorFile.dataPts == null )
			return;
		if ( ! sorFile.isDataPtsPresent )
			return;
		int blockIncrement = 0;
		int unitIncrement = 0;

		// update horizontal bar position
		JScrollBar hBar = otdrWindow.getRfgBackGroundPanel().getHorizontalBar();
		JScrollBar vBar = otdrWindow.getRfgBackGroundPanel().getVerticalBar();
		// be sure that adjustmentListener not be called during update scrollbars
		hBar.removeAdjustmentListener(otdrWindow.getRfgBackGroundPanel().adjustmentListener);
		// update visible params and position
		hBar.setMinimum(0);
		// The range is (xScale - 1) times the sample count, and the value is xScale times
		// indexOffset. For example, xScale "4", 10000 samples and indexOffset 500 give a maximum
		// of 30000 and a value of 2000. At xScale "1" the range collapses to 0.
		hBar.setMaximum(Math.round((Float.valueOf(xScale) - 1) * sorFile.dataPts.numberOfDataPoints));
		hBar.setValue(Math.round(Float.valueOf(xScale) * sorFile.indexOffset));
		// adjustments are enabled again
		hBar.addAdjustmentListener(otdrWindow.getRfgBackGroundPanel().adjustmentListener);
		// calculate new increments for block moves
		blockIncrement = (hBar.getMaximum() - hBar.getMinimum()) / 10;
		unitIncrement = (hBar.getMaximum() - hBar.getMinimum()) / 100;
		hBar.setBlockIncrement(blockIncrement);
		hBar.setUnitIncrement(unitIncrement);

		// update vertical bar
		// be sure that adjustmentListener not be called during update scrollbars
		vBar.removeAdjustmentListener(otdrWindow.getRfgBackGroundPanel().adjustmentListener);
		// update visible params and position
		vBar.setMinimum(0);
		// The vertical bar spans 0 to the trace's maxYOffset and sits at its yOffset; its steps
		// are derived in the same way as the horizontal ones.
		vBar.setMaximum(sorFile.maxYOffset);
		vBar.setValue(sorFile.yOffset);
		// adjustments are enabled again
		vBar.addAdjustmentListener(otdrWindow.getRfgBackGroundPanel().adjustmentListener);
		// calculate new increments for block moves
		blockIncrement = (vBar.getMaximum() - vBar.getMinimum()) / 10;
		unitIncrement = (vBar.getMaximum() - vBar.getMinimum()) / 100;
		vBar.setBlockIncrement(blockIncrement);
		vBar.setUnitIncrement(unitIncrement);
	}

	/*****************************************************************************/
	public void updateZoomControls() {
		// Starts with the zoom buttons disabled. They are enabled only for a reference trace with
		// data points, each one by its canZoom test. Zoom Off needs either axis to be zoomed in.
		toolButtonZoomOff  .setEnabled(false);
		toolButtonZoomInX    .setEnabled(false);
		toolButtonZoomOutX   .setEnabled(false);
		toolButtonZoomInY    .setEnabled(false);
		toolButtonZoomOutY   .setEnabled(false);

		int referenceSorFileIndex = getReferenceSorFileIndex();
		SorFile sorFile = getSorFile(referenceSorFileIndex);
		if ( sorFile == null )
			return;
		if ( sorFile.dataPts == null )
			return;
		if ( ! sorFile.isDataPtsPresent )
			return;

		toolButtonZoomMode    .setEnabled(true);
		toolButtonZoomOff     .setEnabled(canXZoomOut() || canYZoomOut());
		toolButtonZoomInX     .setEnabled(canXZoomIn());
		toolButtonZoomOutX    .setEnabled(canXZoomOut());
		toolButtonZoomInY     .setEnabled(canYZoomIn());
		toolButtonZoomOutY    .setEnabled(canYZoomOut());
	}

	/*****************************************************************************/
	public boolean isZoomMode() {
		// if toolButton pressed and it is enabled by program
		if ( toolButtonZoomMode.isSelected() && toolButtonZoomMode.isEnabled() )
			return true;
		return false;
	}
	/*****************************************************************************/
	public void setZoomMode(boolean to) {
		// Changes only the toggle's selection. isZoomMode also requires the toggle to be enabled,
		// so zoom mode has no effect while no reference data is loaded.
		toolButtonZoomMode.setSelected( to );
	}
	/*****************************************************************************/
	public void updateOtdrControlPanel() {
		// Recomputes the control panel readings between the reference trace's cursors for the
		// current measure mode. Without a reference that has data points, every text field of the
		// panel is cleared. Cursors A and B are ordered so that leftCursor has the smaller sample
		// index. Each mode then writes two values into the panel's two misc fields.
		int referenceSorFileIndex = getReferenceSorFileIndex();
		SorFile sorFile = getSorFile(referenceSorFileIndex);
		if ( (sorFile == null) || (sorFile.dataPts == null) || ! sorFile.isDataPtsPresent ) {
			Component[] components = otdrControlPanel.getComponents();
			for ( Component comp: components ) {
				if ( comp instanceof JTextField )
					((JTextField)comp).setText("");
			}
			return;
		}
		// update distances for cursors
		int leftCursor;
		int rightCursor;
		// For example, A at 700 and B at 300 give left 300 and right 700; equal indices take the
		// else branch with the same result.
		if ( sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() > sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() ) {
			leftCursor = sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex();
			rightCursor = sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex();
		}
		else {
			rightCursor = sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex();
			leftCursor = sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex();
		}
		float distanceL = (float) sorFile.recalcDistance(leftCursor);
		otdrControlPanel.updateLeftCursor(distanceL);
		float distanceR = (float) sorFile.recalcDistance(rightCursor);
		otdrControlPanel.updateRightCursor(distanceR);
		float distance = Math.abs(distanceR - distanceL);
		otdrControlPanel.updateRightToLeftCursor(distance);

		// update other panel fields
		float attenuationBetweenCursors = sorFile.dataPts.scaledData[ rightCursor ] -
				sorFile.dataPts.scaledData[ leftCursor ];
		// Level difference (right minus left) divided by the distance between the cursors. Levels
		// 3.0 and 4.2 at 2.5 km and 7.5 km give 1.200 and 0.240. Coincident cursors give 0/0,
		// which is NaN and is shown blank.
		float attenuationCoefficient = attenuationBetweenCursors / distance;
		String tmpS = "";
		float lsaLoss;
		float lsaDistance;
		float lsaApproxLoss;
		float lsaApproxLossAttunCoeff;
		switch ( measureMode ) {
		case MEASURE_MODE_2P_LOSS :
			tmpS = String.format("%.3f", attenuationBetweenCursors);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_PARAMETER_INDEX, tmpS);
			if ( Float.isNaN(attenuationCoefficient) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", attenuationCoefficient);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_KM_PARAMETER_INDEX, tmpS);

			break;
		case MEASURE_MODE_APPROX_LOSS :
			// Fits a least-squares line between A and B, stores it in the trace's lsaLine[0], and
			// reports the fitted line's rise between the ordered cursors instead of the raw sample
			// difference.
			sorFile.lsaLine[ 0 ] = sorFile.getLSALine(sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex(), sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex());
			float lsaApproxLoss1 = sorFile.lsaLine[ 0 ].getY(rightCursor);
			float lsaApproxLoss2 = sorFile.lsaLine[ 0 ].getY(leftCursor);
			lsaApproxLoss = lsaApproxLoss1 - lsaApproxLoss2;
			if ( Float.isNaN(lsaApproxLoss) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", lsaApproxLoss);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_PARAMETER_INDEX, tmpS);
			lsaApproxLossAttunCoeff = lsaApproxLoss / distance;
			if ( Float.isNaN(lsaApproxLossAttunCoeff) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", lsaApproxLossAttunCoeff);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_KM_PARAMETER_INDEX, tmpS);
			break;
		case MEASURE_MODE_LSA_LOSS :
			// Fits one line over LA to A and another over RB to B. The loss is their vertical gap
			// at the center cursor: lines reading 5.10 and 5.35 there give 0.250. The second field
			// shows the center cursor's distance to four decimals.
			sorFile.lsaLine[ 0 ] = sorFile.getLSALine(sorFile.cursor[ SorFile.CURSOR_LA_INDEX ].getDataIndex(), sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex());
			sorFile.lsaLine[ 1 ] = sorFile.getLSALine(sorFile.cursor[ SorFile.CURSOR_RB_INDEX ].getDataIndex(), sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex());
			lsaLoss = sorFile.lsaLine[ 1 ].getY(sorFile.cursor[ SorFile.CURSOR_CENTER_INDEX ].getDataIndex()) - sorFile.lsaLine[ 0 ].getY(sorFile.cursor[ SorFile.CURSOR_CENTER_INDEX ].getDataIndex());
			if ( Float.isNaN(lsaLoss) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", lsaLoss);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_PARAMETER_INDEX, tmpS);
			// distance of the loss capture cursor
			lsaDistance = (float) sorFile.recalcDistance(sorFile.cursor[ SorFile.CURSOR_CENTER_INDEX ].getDataIndex());
			if ( Float.isNaN(lsaDistance) )
				tmpS = "";
			else
				tmpS = String.format("%.4f", lsaDistance);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_KM_PARAMETER_INDEX, tmpS);
			break;
		case MEASURE_MODE_REFLECTANCE :
			// Both infinities and NaN are shown blank. The second field shows the left cursor's
			// distance to four decimals.
			float reflectance = sorFile.calcReflectance(leftCursor, rightCursor);
			if ( Float.isInfinite(reflectance) || Float.isNaN(reflectance) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", reflectance);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_PARAMETER_INDEX, tmpS);
			tmpS = String.format("%.4f", distanceL);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_KM_PARAMETER_INDEX, tmpS);
			break;
		case MEASURE_MODE_ORL :
			// The first field shows the plain level difference between the cursors, as in
			// two-point mode. The second shows calcORL's result, or blank for NaN.
			float orl = sorFile.calcORL(leftCursor, rightCursor);
			tmpS = String.format("%.3f", attenuationBetweenCursors);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_PARAMETER_INDEX, tmpS);
			if ( Float.isNaN(orl) )
				tmpS = "";
			else
				tmpS = String.format("%.3f", orl);
			otdrControlPanel.setMiscParametersValue(OtdrControlPanel.DB_KM_PARAMETER_INDEX, tmpS);
			break;
		default :
			break;
		}
	}

	/*****************************************************************************/
	private FileFilter createFileFilter(String description, boolean showExtensionInDescription, String[] extensions) {
		// FileNameExtensionFilter matches extensions case-insensitively, so ".SOR" files are
		// listed too.
		if ( showExtensionInDescription )
			description = createFileNameFilterDescriptionFromExtensions(description, extensions);
		return new FileNameExtensionFilter(description, extensions);
	}

	/*****************************************************************************/
	private String createFileNameFilterDescriptionFromExtensions(String description, String[] extensions) {
		// Appends the extensions in parentheses. ("CSV File", {"csv"}) gives "CSV File (.csv)",
		// two extensions give "(.a, .b)" after the text, and a null description gives just
		// "(.csv)". At least one extension is required, because index 0 is read unconditionally.
		String fullDescription = (description == null) ? "(" : description + " (";
		// build the description from the extension list
		fullDescription += ("." + extensions[0] );
		for ( int i = 1; i < extensions.length; i++ ) {
			fullDescription += ", .";
			fullDescription += extensions[i];
		}
		fullDescription += ")";
		return fullDescription;
	}

	/*****************************************************************************/
	private static ResourceBundle resources;
	static {
		// Loaded once, when the class initializes, from base name resources.o for the default
		// locale. If it is missing, the process exits with status 1 before any window is built.
		try {
			resources = ResourceBundle.getBundle("resources.o", Locale.getDefault());
		} catch ( MissingResourceException mre ) {
			System.err.println("resources/o.properties not found");
			System.exit(1);
		}
	}

	/*****************************************************************************/
	protected String getResourceString(String nm) {
		// A missing key is not an error: the key itself is returned, so an item with no entry
		// shows its key text, such as "menuFileOpen".
		String str;
		try {
			str = resources.getString(nm);
		} catch ( MissingResourceException mre ) {
			str = nm;
		}
		return str;
	}

	/*****************************************************************************/
	protected URL getResource(String key) {
		// Treats the resource string as a path resolved relative to this class. A key with no
		// entry is therefore looked up as a path spelled like the key, and null results when no
		// such resource exists.
		String name = getResourceString(key);
		if ( name != null ) {
			return this.getClass().getResource(name);
		}
		return null;
	}

	/*****************************************************************************/
	public char getMnemonic(String key) {
		// Uses the first character of the looked-up text. The text must be non-empty, because
		// charAt(0) throws on an empty string.
		return (getResourceString(key)).charAt(0);
	}

	/*****************************************************************************/
	public void saveToolBarAndMenuState(){
		// Records the enabled flag of every top-level menu and every tool bar component,
		// separators included, by position. The arrays are sized on the first call, so the menu
		// bar and tool bar must keep the same component counts between calls.
		if ( menuBarElementState == null )
			menuBarElementState = new boolean [mainFrame.getJMenuBar().getMenuCount()];
		for ( int i = 0; i < mainFrame.getJMenuBar().getMenuCount(); i++ )
			menuBarElementState[ i ] = mainFrame.getJMenuBar().getMenu(i).isEnabled();
		if ( toolBarElementState == null )
			toolBarElementState = new boolean [toolBar.getComponentCount()];
		for ( int i = 0; i < toolBar.getComponentCount(); i++ )
			toolBarElementState[ i ] = toolBar.getComponent(i).isEnabled();
	}

	/*****************************************************************************/
	public void restoreToolBarAndMenuState(){
		// Does nothing until a save has happened; after that it writes the flags back by the same
		// positions.
		if ( menuBarElementState == null )
			return;
		if ( toolBarElementState == null )
			return;
		for ( int i = 0; i < mainFrame.getJMenuBar().getMenuCount(); i++ )
			mainFrame.getJMenuBar().getMenu(i).setEnabled( menuBarElementState[ i ] );
		for ( int i = 0; i < toolBar.getComponentCount(); i++ )
			toolBar.getComponent(i).setEnabled( toolBarElementState[ i ] );
	}

	/*****************************************************************************/
	static enum InstrumentState { 
		/**
		 * SETTING disables the whole menu bar and tool bar; the other states touch only the
		 * measuring controls.
		 */
		DISCONNECTED, CONNECTED, MEASURING, STOPPING_MEASURING, SETTING; 
	}

	/*****************************************************************************/
	public void updateMesauringMenuAndToolBar( InstrumentState instrumentState) {
		// CONNECTED and DISCONNECTED share the boolean overload. MEASURING leaves only Stop
		// enabled, and STOPPING_MEASURING disables every measuring control including Stop. SETTING
		// disables every top-level menu and tool bar component, to be undone with
		// restoreToolBarAndMenuState. A null state matches no branch and shows an error dialog.
		if ( InstrumentState.DISCONNECTED == instrumentState )
			updateMesauringMenuAndToolBar( false );
		else if ( InstrumentState.CONNECTED == instrumentState )
			updateMesauringMenuAndToolBar( true );
		else if ( InstrumentState.MEASURING == instrumentState ) {
			menuItemsMeasuring[ MENU_MEASURING_CONNECT    - 1 ].setEnabled(false);
			menuItemsMeasuring[ MENU_MEASURING_DISCONNECT - 1 ].setEnabled(false); 
			menuItemsMeasuring[ MENU_MEASURING_START_AVER - 1 ].setEnabled(false);
			menuItemsMeasuring[ MENU_MEASURING_START_LIVE - 1 ].setEnabled(false);
			menuItemsMeasuring[ MENU_MEASURING_PARAMETERS - 1 ].setEnabled(false);
			menuItemsMeasuring[ MENU_MEASURING_STOP       - 1 ].setEnabled(true );
			// TOOL BAR
			toolButtonConnectInstrument   .setEnabled(false);
			toolButtonDisconnectInstrument.setEnabled(false);
			toolButtonStartMeasureAver       .setEnabled(false);
			toolButtonStartMeasureLive       .setEnabled(false);
			toolButtonMeasureParameters   .setEnabled(false);
			toolButtonStopMeasure         .setEnabled(true );
		}
		else if ( InstrumentState.STOPPING_MEASURING == instrumentState ) {
			// Position i + 1 in menuMeasuringStrings matches slot i, so the separator slots, which
			// hold null, are skipped.
			for ( int i = 0; i < menuItemsMeasuring.length; i++ ) 
				if( menuMeasuringStrings[ i + 1 ] != "-" )//separator
					menuItemsMeasuring[ i ].setEnabled(false);
			// TOOL BAR
			toolButtonConnectInstrument   .setEnabled(false);
			toolButtonDisconnectInstrument.setEnabled(false);
			toolButtonStartMeasureAver       .setEnabled(false);
			toolButtonStartMeasureLive       .setEnabled(false);
			toolButtonMeasureParameters   .setEnabled(false);
			toolButtonStopMeasure         .setEnabled(false );
		}
		else if ( InstrumentState.SETTING == instrumentState ) {
			for ( int i = 0; i < mainFrame.getJMenuBar().getMenuCount(); i++ )
				mainFrame.getJMenuBar().getMenu(i).setEnabled( false );
			for ( int i = 0; i < toolBar.getComponentCount(); i++ )
				toolBar.getComponent(i).setEnabled( false );
		}
		else JOptionPane.showMessageDialog( mainFrame, getResourceString("updateMesauringMenuAndToolBar error"),
				getResourceString("titleString"), JOptionPane.ERROR_MESSAGE);
	}

	/*****************************************************************************/
	private void updateMesauringMenuAndToolBar(boolean connected) {
		// Connect is enabled exactly when disconnected. Every other item follows connected, and
		// then Stop is forced off, overriding the loop.
		menuItemsMeasuring[ MENU_MEASURING_CONNECT    - 1 ].setEnabled(  ! connected );
		for( int i = 1; i < menuItemsMeasuring.length; i++ )
			if ( menuMeasuringStrings[ i + 1 ] != "-" ) //separator
				menuItemsMeasuring[ i ].setEnabled( connected );
		menuItemsMeasuring[ MENU_MEASURING_STOP       - 1 ].setEnabled(false );
		// TOOL BAR
		toolButtonConnectInstrument   .setEnabled(  ! connected );
		toolButtonDisconnectInstrument.setEnabled(    connected );
		toolButtonStartMeasureAver       .setEnabled(    connected );
		toolButtonStartMeasureLive       .setEnabled(    connected );
		toolButtonMeasureParameters   .setEnabled(    connected );
		toolButtonStopMeasure         .setEnabled(false );
	}

	/*****************************************************************************/
	private void createMenu() {
		// Builds the seven menus from the key arrays. Each key gives the item's label through the
		// resources, its component name for dispatch, and its icon key with "Image" appended.
		// Items that other methods enable or disable are stored in fields as they are made. It
		// must run after createToolBar, since the Measuring section updates tool buttons, and
		// after otdrWindow exists, since the table item reads the events panel.
		JMenuBar menuBar = new JMenuBar();

		// create menu File
		int i = 0;
		menuFile = new JMenu( getResourceString( menuFileStrings[ i ] ) );
		// The loop stops at the null end. A "-" adds a separator but still advances i, which keeps
		// i equal to the MENU_FILE_* positions checked below.
		for( i = 1; menuFileStrings[ i ] != null; i++ ) {
			if ( menuFileStrings[ i ] == "-" ) {
				menuFile.addSeparator();
			}
			else {
				JMenuItem menuItem = new JMenuItem(getResourceString(menuFileStrings[ i ]));
				menuItem.setName(menuFileStrings[ i ]);
				menuItem.addActionListener(actionListener);
				menuItem.setIcon(loadImageIcon(menuFileStrings[ i ] + "Image"));
				if ( MENU_FILE_CLOSE_ALL_FILES == i )
					menuItemCloseAllFiles = menuItem;
				else if ( MENU_FILE_CLOSE_FILE == i )
					menuItemCloseFile = menuItem;
				else if ( MENU_FILE_SAVE == i )
					menuItemSave = menuItem;
				else if ( MENU_FILE_SAVE_AS == i )
					menuItemSaveAS = menuItem;
				else if ( MENU_FILE_PRINT == i )
					menuItemPrint = menuItem;
				else if ( MENU_FILE_INFORMATION == i )
					menuItemInformation = menuItem;
				else if ( MENU_FILE_TEMPLATE_PARAMETERS == i )
					menuItemTemplateParameters = menuItem;
				menuFile.add(menuItem);
			}
		}
		menuBar.add(menuFile);

		// create menu Measuring
		i = 0;
		menuMeasuring = new JMenu( getResourceString( menuMeasuringStrings [ i ] ) );
		// Length 10 minus the title and the null end leaves 8 slots, one per position from 1 to 8.
		// Separator positions 3 and 7 leave slots 2 and 6 null.
		menuItemsMeasuring = new JMenuItem[ menuMeasuringStrings.length - 2 ];
		for( i = 1; menuMeasuringStrings[ i ] != null; i++ ) {
			if ( menuMeasuringStrings [ i ] == "-" ) { //separator
				menuMeasuring .addSeparator();
			} else {
				JMenuItem menuItem = new JMenuItem(getResourceString(menuMeasuringStrings[ i ]));
				menuItem.setName(menuMeasuringStrings[ i ]);
				menuItem.addActionListener(actionListener);
				menuItem.setIcon(loadImageIcon(menuMeasuringStrings[ i ] + "Image"));
				menuMeasuring.add(menuItem);
				menuItemsMeasuring[ i - 1 ] = menuItem;
			} 
		}
		menuBar.add(menuMeasuring);
		// Starts in the disconnected state, where only Connect is enabled.
		updateMesauringMenuAndToolBar(false);

		// create menu Mode
		menuMode = new JMenu(getResourceString("menuMode"));
		menuMode.setMnemonic(getMnemonic("menuModeMnemonic"));
		ButtonGroup bgMeasureMode = new ButtonGroup();
		measureModeMenuItems = new JRadioButtonMenuItem[ menuModeStrings.length ];
		for( i = 0; i < menuModeStrings.length; i++ ) {
			if ( menuModeStrings[ i ] == "-" )
				menuMode.addSeparator();
			else {
				measureModeMenuItems[ i ] = new JRadioButtonMenuItem(
						getResourceString(menuModeStrings[ i ]));
				measureModeMenuItems[ i ].setName(menuModeStrings[ i ]);
				measureModeMenuItems[ i ].addActionListener(actionListener);
				measureModeMenuItems[ i ].setIcon(loadImageIcon(menuModeStrings[ i ] +
						"Image"));
				// measureMode is still null during construction, so no radio item is selected
				// here; setMeasureMode selects one afterwards.
				if ( menuModeItems[ i ] == measureMode )
					measureModeMenuItems[ i ].setSelected(true);
				bgMeasureMode.add(measureModeMenuItems[ i ]);
				menuMode.add(measureModeMenuItems[ i ]);
			}
		}
		menuMode.addSeparator();
		// now add "RI"
		JMenuItem menuItemModeRI = new JMenuItem(getResourceString("menuModeRI"));
		menuItemModeRI.setName("menuModeRI");
		menuItemModeRI.addActionListener(actionListener);
		Icon iconModeRI = loadImageIcon("menuModeRIImage");
		if ( iconModeRI != null )
			menuItemModeRI.setIcon(iconModeRI);
		menuMode.add(menuItemModeRI);
		menuBar.add(menuMode);

		// create menu Events
		i = 0;
		menuEvents = new JMenu(getResourceString(menuEventsStrings[ i ]));
		menuEvents.setMnemonic(getMnemonic("menuEventsMnemonic"));
		// i counts from 0 and the key is read at i + 1, which skips the title at 0. The loop runs
		// while i + 1 is a valid index and ends with the two-way item at position 7.
		for( i = ( MENU_EVENTS_FIX - 1 ); menuEventsStrings.length > ( i + 1 ); i++ ) {
			if ( "-" == menuEventsStrings[ i + 1 ] ) {
				menuEvents.addSeparator();
			}
			else {
				JMenuItem menuItem;
				// These two become JCheckBoxMenuItem. Because they match neither Tools key in
				// MyActionListener, they fall through to the name dispatch there.
				if ( (MENU_EVENTS_TABLE == i + 1) || (MENU_EVENTS_TWO_WAY == i + 1) )
					menuItem = new JCheckBoxMenuItem(getResourceString(menuEventsStrings[ i + 1 ]));
				else
					menuItem = new JMenuItem(getResourceString(menuEventsStrings[ i + 1 ]));
				menuItem.setName(menuEventsStrings[ i + 1 ]);
				menuItem.addActionListener(actionListener);
				menuItem.setIcon(loadImageIcon(menuEventsStrings[ i + 1 ] + "Image"));
				if ( MENU_EVENTS_TABLE == i + 1 ) {
					menuItemEventsTable = (JCheckBoxMenuItem) menuItem;
					menuItemEventsTable.setSelected( otdrWindow.otdrEventsPanel.isVisible() );
				}
				else if ( MENU_EVENTS_TWO_WAY == i + 1 ) {
					menuItemEventsTwoWay = (JCheckBoxMenuItem) menuItem;
					menuItemEventsTwoWay.setSelected(false);
				}
				else if ( MENU_EVENTS_FIX == i + 1 ) {
					menuItemFixEvent = menuItem;
				}
				menuEvents.add(menuItem);
			}
		}
		menuBar.add(menuEvents);

		// create menu Tools

		i = 0;
		menuTools = new JMenu(getResourceString(menuToolsStrings[ i ]));
		menuTools.setMnemonic((int) getMnemonic("menuToolsMnemonic"));
		for( i = 1; menuToolsStrings[ i ] != null; i++ ) {
			if ( menuFileStrings[ i ] == "-" ) {
				menuFile.addSeparator();
			} else if ( MENU_TOOLS_AUTOSEARCH == i ) {
				// Autosearch starts checked and Fix Cursors unchecked; neither Tools item gets an
				// icon.
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getResourceString(menuToolsStrings
						[ i ]));
				menuItem.setName(menuToolsStrings[ i ]);
				menuItem.addActionListener(actionListener);
				menuTools.add(menuItem);
				menuItem.setSelected(true);
				menuItemAutosearch = menuItem;
			} else if ( MENU_TOOLS_FIX_CURSORS == i ) {
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getResourceString(menuToolsStrings
						[ i ]));
				menuItem.setName(menuToolsStrings[ i ]);
				menuItem.addActionListener(actionListener);
				menuTools.add(menuItem);
				menuItem.setSelected(false);
				menuItemFixCursors = menuItem;
			} else {
				JMenuItem menuItem = new JMenuItem(getResourceString(menuToolsStrings[ i ]));
				menuItem.setName(menuToolsStrings[ i ]);
				menuItem.addActionListener(actionListener);
				menuItem.setIcon(loadImageIcon(menuToolsStrings[ i ] + "Image"));
				menuTools.add(menuItem);
			}
		}

		menuBar.add(menuTools);

		// create menu Look And Feel
		menuLookAndFeel = new JMenu( getResourceString("menuLookAndFeel" ) );
		menuLookAndFeel.setMnemonic( getMnemonic( "menuLookAndFeelMnemonic" ) );
		ButtonGroup bgLAF = new ButtonGroup();
		// One radio item per installed look and feel, named with a "LookAndFeel_" prefix so the
		// action listener recognises it by that substring. The item matching the active look and
		// feel starts selected.
		lafMenuItems = new JRadioButtonMenuItem[lookAndFeelInfos.length];
		for( i = 0; i < lookAndFeelInfos.length; i++ ) {
			lafMenuItems[ i ] = new JRadioButtonMenuItem( lookAndFeelInfos[ i ].getName() );
			lafMenuItems[ i ].setName( "LookAndFeel_" + lookAndFeelInfos[ i ].getName() );
			lafMenuItems[ i ].addActionListener( actionListener );
			if ( lookAndFeelInfos[ i ].getName() == UIManager.getLookAndFeel().getName() )
				lafMenuItems[ i ].setSelected( true );
			bgLAF.add( lafMenuItems[ i ] );
			menuLookAndFeel.add(  lafMenuItems[ i ] );
		}
		menuBar.add(  menuLookAndFeel );

		// create menu Help

		i = 0;
		menuHelp = new JMenu( getResourceString( menuHelpStrings [ i ] ) );
		menuHelp.setMnemonic( getMnemonic( "menuHelpMnemonic" ) );
		// menuHelpStrings has no null end, so this loop is bounded by length.
		for( i = 1; menuHelpStrings.length > i; i++ ) {
			if ( "-" == menuHelpStrings[ i ] ) {
				menuHelp.addSeparator();
			} else {
				JMenuItem menuItem = new JMenuItem( getResourceString( menuHelpStrings[ i ] ) );
				menuItem.setName( menuHelpStrings[ i ] );
				menuItem.addActionListener( actionListener );
				menuItem.setIcon( loadImageIcon( menuHelpStrings[ i ] + "Image" ) );
				menuHelp.add( menuItem );
			} 
		}
		menuBar.add( menuHelp );


		mainFrame.setJMenuBar(menuBar);
	}

	/*****************************************************************************/
	private void createToolBar() {
		// Creates the tool buttons in display order, naming each with the same key string as its
		// menu item, so one dispatch branch serves both. The zoom buttons and the zoom mode toggle
		// start disabled until updateZoomControls finds data. The five mode toggles share a
		// ButtonGroup separate from the menu's; setMeasureMode selects both. The bar is fixed to
		// the top of otdrWindow.
		toolBar = new JToolBar();

		toolButtonOpen     = new JButton( loadImageIcon("menuFileOpenImage") );
		toolButtonOpen     .setName(menuFileStrings [ MENU_FILE_OPEN ]);
		toolButtonOpen     .addActionListener(actionListener);
		toolButtonOpen     .setToolTipText(getResourceString(menuFileToolTipStrings [ MENU_FILE_OPEN ]));
		toolBar.add(toolButtonOpen);
		toolButtonSave     = new JButton( loadImageIcon("menuFileSaveImage") );
		toolButtonSave     .setName(menuFileStrings [ MENU_FILE_SAVE ]);
		toolButtonSave     .addActionListener(actionListener);
		toolButtonSave     .setToolTipText(getResourceString(menuFileToolTipStrings [ MENU_FILE_SAVE ]));
		toolBar.add(toolButtonSave);
		toolButtonInformation = new JButton( loadImageIcon("menuFileInformationImage") );
		toolButtonInformation.setName(menuFileStrings [ MENU_FILE_INFORMATION ]);
		toolButtonInformation.addActionListener(actionListener);
		toolButtonInformation.setToolTipText(getResourceString(menuFileToolTipStrings [ MENU_FILE_INFORMATION ]));
		toolBar.add(toolButtonInformation);
		toolBar.addSeparator();
		//
		toolButtonConnectInstrument     = new JButton( loadImageIcon("menuMeasuringConnectImage") );
		toolButtonConnectInstrument     .setName(menuMeasuringStrings [ MENU_MEASURING_CONNECT ]);
		toolButtonConnectInstrument     .addActionListener(actionListener);
		toolButtonConnectInstrument     .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_CONNECT ]));
		toolBar.add(toolButtonConnectInstrument);
		toolButtonDisconnectInstrument  = new JButton( loadImageIcon("menuMeasuringDisconnectImage") );
		toolButtonDisconnectInstrument  .setName(menuMeasuringStrings [ MENU_MEASURING_DISCONNECT ]);
		toolButtonDisconnectInstrument  .addActionListener(actionListener);
		toolButtonDisconnectInstrument  .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_DISCONNECT ]));
		toolBar.add(toolButtonDisconnectInstrument);
		toolButtonStartMeasureAver      = new JButton( loadImageIcon("menuMeasuringStartAverImage") );
		toolButtonStartMeasureAver      .setName(menuMeasuringStrings [ MENU_MEASURING_START_AVER ]);
		toolButtonStartMeasureAver      .addActionListener(actionListener);
		toolButtonStartMeasureAver      .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_START_AVER ]));
		toolBar.add(toolButtonStartMeasureAver);
		toolButtonStartMeasureLive      = new JButton( loadImageIcon("menuMeasuringStartLiveImage") );
		toolButtonStartMeasureLive      .setName(menuMeasuringStrings [ MENU_MEASURING_START_LIVE ]);
		toolButtonStartMeasureLive      .addActionListener(actionListener);
		toolButtonStartMeasureLive      .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_START_LIVE ]));
		toolBar.add(toolButtonStartMeasureLive);
		toolButtonStopMeasure           = new JButton( loadImageIcon("menuMeasuringStopImage") );
		toolButtonStopMeasure           .setName(menuMeasuringStrings [ MENU_MEASURING_STOP ]);
		toolButtonStopMeasure           .addActionListener(actionListener);
		toolButtonStopMeasure           .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_STOP ]));
		toolBar.add(toolButtonStopMeasure);
		toolButtonMeasureParameters     = new JButton( loadImageIcon("menuMeasuringParametersImage") );
		toolButtonMeasureParameters     .setName(menuMeasuringStrings [ MENU_MEASURING_PARAMETERS ]);
		toolButtonMeasureParameters     .addActionListener(actionListener);
		toolButtonMeasureParameters     .setToolTipText(getResourceString(menuMeasuringToolTipStrings [ MENU_MEASURING_PARAMETERS ]));
		toolBar.add(toolButtonMeasureParameters);
		toolBar.addSeparator();
		//
		toolButtonZoomInX    = new JButton( loadImageIcon("menuZoomInXImage") );
		toolButtonZoomInX    .setName("menuZoomInX");
		toolButtonZoomInX    .addActionListener(actionListener);
		toolButtonZoomInX    .setEnabled(false);
		toolButtonZoomInX    .setToolTipText(getResourceString("toolButtonZoomInXToolTip"));
		toolBar.add(toolButtonZoomInX);
		toolButtonZoomOutX   = new JButton( loadImageIcon("menuZoomOutXImage") );
		toolButtonZoomOutX   .setName("menuZoomOutX");
		toolButtonZoomOutX   .addActionListener(actionListener);
		toolButtonZoomOutX   .setEnabled(false);
		toolButtonZoomOutX   .setToolTipText(getResourceString("toolButtonZoomOutXToolTip"));
		toolBar.add(toolButtonZoomOutX);
		toolButtonZoomInY    = new JButton( loadImageIcon("menuZoomInYImage") );
		toolButtonZoomInY    .setName("menuZoomInY");
		toolButtonZoomInY    .addActionListener(actionListener);
		toolButtonZoomInY    .setEnabled(false);
		toolButtonZoomInY    .setToolTipText(getResourceString("toolButtonZoomInYToolTip"));
		toolBar.add(toolButtonZoomInY);
		toolButtonZoomOutY   = new JButton( loadImageIcon("menuZoomOutYImage") );
		toolButtonZoomOutY   .setName("menuZoomOutY");
		toolButtonZoomOutY   .addActionListener(actionListener);
		toolButtonZoomOutY   .setEnabled(false);
		toolButtonZoomOutY   .setToolTipText(getResourceString("toolButtonZoomOutYToolTip"));
		toolBar.add(toolButtonZoomOutY);
		// The zoom mode toggle has no dispatch action of its own; isZoomMode reads its state.
		toolButtonZoomMode   = new JToggleButton( loadImageIcon("menuZoomModeImage") );
		toolButtonZoomMode   .setSelected(false);
		toolButtonZoomMode   .setName("menuZoomMode");
		toolButtonZoomMode   .addActionListener(actionListener);
		toolButtonZoomMode   .setEnabled(false);
		toolButtonZoomMode   .setToolTipText(getResourceString("toolButtonZoomModeToolTip"));
		toolBar.add(toolButtonZoomMode);
		toolButtonZoomOff  = new JButton( loadImageIcon("menuZoomOffImage") );
		toolButtonZoomOff  .setName("menuZoomOff");
		toolButtonZoomOff  .addActionListener(actionListener);
		toolButtonZoomOff  .setEnabled(false);
		toolButtonZoomOff  .setToolTipText(getResourceString("toolButtonZoomOffToolTip"));
		toolBar.add(toolButtonZoomOff);
		toolBar.addSeparator();
		//
		ButtonGroup bgMode = new ButtonGroup();
		toolButtonMode2P = new JToggleButton( loadImageIcon("menuMode2PImage") );
		toolButtonMode2P.setName(menuModeStrings[ MENU_MODE_2P ]);
		toolButtonMode2P.addActionListener(actionListener);
		toolButtonMode2P.setToolTipText(getResourceString(menuModeToolTipStrings [ MENU_MODE_2P ]));
		bgMode.add(toolButtonMode2P);
		toolBar.add(toolButtonMode2P);
		toolButtonModeLSALine = new JToggleButton( loadImageIcon("menuModeLSALineImage") );
		toolButtonModeLSALine.setName(menuModeStrings[ MENU_MODE_LSA_LINE ]);
		toolButtonModeLSALine.addActionListener(actionListener);
		toolButtonModeLSALine.setToolTipText(getResourceString(menuModeToolTipStrings [ MENU_MODE_LSA_LINE ]));
		bgMode.add(toolButtonModeLSALine);
		toolBar.add(toolButtonModeLSALine);
		toolButtonModeLSA = new JToggleButton( loadImageIcon("menuModeLSAImage") );
		toolButtonModeLSA.setName(menuModeStrings[ MENU_MODE_LSA ]);
		toolButtonModeLSA.addActionListener(actionListener);
		toolButtonModeLSA.setToolTipText(getResourceString(menuModeToolTipStrings [ MENU_MODE_LSA ]));
		bgMode.add(toolButtonModeLSA);
		toolBar.add(toolButtonModeLSA);
		toolButtonModeReflectance = new JToggleButton( loadImageIcon("menuModeReflectanceImage") );
		toolButtonModeReflectance.setName(menuModeStrings[ MENU_MODE_REFLECTANCE ]);
		toolButtonModeReflectance.addActionListener(actionListener);
		toolButtonModeReflectance.setToolTipText(getResourceString(menuModeToolTipStrings [ MENU_MODE_REFLECTANCE ]));
		bgMode.add(toolButtonModeReflectance);
		toolBar.add(toolButtonModeReflectance);
		toolButtonModeORL = new JToggleButton( loadImageIcon("menuModeORLImage") );
		toolButtonModeORL.setName(menuModeStrings[ MENU_MODE_ORL ]);
		toolButtonModeORL.addActionListener(actionListener);
		toolButtonModeORL.setToolTipText(getResourceString(menuModeToolTipStrings [ MENU_MODE_ORL ]));
		bgMode.add(toolButtonModeORL);
		toolBar.add(toolButtonModeORL);
		// The RI button is a plain JButton outside the mode group, because its action opens a
		// dialog rather than selecting a mode.
		toolButtonModeRI = new JButton( loadImageIcon("menuModeRIImage") );
		toolButtonModeRI.setName("menuModeRI");
		toolButtonModeRI.addActionListener(actionListener);
		toolButtonModeRI.setToolTipText(getResourceString("menuModeRIToolTip"));		
		toolBar.add(toolButtonModeRI);
		toolBar.addSeparator();
		//
		toolButtonFixEvent = new JButton( loadImageIcon("menuEventsFixImage") );
		toolButtonFixEvent.setName(menuEventsStrings [ MENU_EVENTS_FIX ]);
		toolButtonFixEvent.addActionListener(actionListener);
		toolButtonFixEvent.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_FIX ]));
		toolBar.add(toolButtonFixEvent);
		toolButtonDeleteEvent = new JButton( loadImageIcon("menuEventsDeleteImage") );
		toolButtonDeleteEvent.setName(menuEventsStrings [ MENU_EVENTS_DELETE ]);
		toolButtonDeleteEvent.addActionListener(actionListener);
		toolButtonDeleteEvent.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_DELETE ]));
		toolBar.add(toolButtonDeleteEvent);
		toolButtonEventsTable = new JToggleButton( loadImageIcon("menuEventsTableImage") );
		toolButtonEventsTable.setName(menuEventsStrings [ MENU_EVENTS_TABLE ]);
		toolButtonEventsTable.addActionListener(actionListener);
		toolButtonEventsTable.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_TABLE ]));
		toolBar.add(toolButtonEventsTable);
		toolButtonDoAuto = new JButton( loadImageIcon("menuEventsDoAutoImage") );
		toolButtonDoAuto.setName(menuEventsStrings [ MENU_EVENTS_DO_AUTO ]);
		toolButtonDoAuto.addActionListener(actionListener);
		toolButtonDoAuto.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_DO_AUTO ]));
		toolBar.add(toolButtonDoAuto);
		toolButtonEventsParameters = new JButton( loadImageIcon("menuEventsParametersImage") );
		toolButtonEventsParameters.setName(menuEventsStrings [ MENU_EVENTS_PARAMETERS ]);
		toolButtonEventsParameters.addActionListener(actionListener);
		toolButtonEventsParameters.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_PARAMETERS ]));
		toolBar.add(toolButtonEventsParameters);
		toolButtonEventsTwoWay = new JToggleButton( loadImageIcon("menuEventsTwoWayImage") );
		toolButtonEventsTwoWay.setName(menuEventsStrings [ MENU_EVENTS_TWO_WAY ]);
		toolButtonEventsTwoWay.addActionListener(actionListener);
		toolButtonEventsTwoWay.setToolTipText(getResourceString(menuEventsToolTipStrings [ MENU_EVENTS_TWO_WAY ]));
		toolBar.add(toolButtonEventsTwoWay);

		toolBar.addSeparator();

		toolBar.setFloatable( false );
		otdrWindow.add( toolBar, BorderLayout.NORTH );
	}

	/*****************************************************************************/
	void updateStatusBar() {
		// Fills each status field from the reference trace, choosing the text by the field's
		// position. Every field is cleared when there is no reference or it lacks data points. The
		// index test comes first in the condition, so sorFile, which is null for index -1, is not
		// dereferenced in that case.
		int referenceSorFileIndex = getReferenceSorFileIndex();
		SorFile sorFile = getSorFile(referenceSorFileIndex);
		JTextField tf;
		Object     source;
		for ( int i = 0; i < statusBar.getComponentCount(); i++ ) {
			source = statusBar.getComponent(i);
			if ( (source == null) || ! ( source instanceof JTextField) )
				continue;
			String tmpS = "";
			tf = (JTextField) source;
			if ( (referenceSorFileIndex < 0) || ! sorFile.isDataPtsPresent ) {
				tf.setText(tmpS);
				continue;
			}
			switch ( i ) {
			// wavelength
			case STATUS_WL_INDEX:
				// Fiber type 652, 653 or 655 adds "SM-", 651 adds "MM-", and any other value adds
				// no prefix. So type 652 with wavelength 1550 gives "SM-1550".
				if (652 == sorFile.genParams.fiberType) 
					tmpS = "SM-";
				else if (653 == sorFile.genParams.fiberType) 
					tmpS = "SM-";
				else if (655 == sorFile.genParams.fiberType) 
					tmpS = "SM-";
				else if (651 == sorFile.genParams.fiberType) 
					tmpS = "MM-";
				tmpS += Long.toString( sorFile.genParams.nominalWaveLength );
				break;
			case STATUS_N_INDEX:
				// The group index is divided by 100000, so a stored 146800 is shown as "n =
				// 1.46800".
				tmpS = String.format( "n = %.5f", sorFile.fxdParams.groupIndex/100000.f );
				break;
			case STATUS_LMAX_INDEX:
				float acquisitionRange;
				// A nonzero range distance is divided by 10 and multiplied by the distance
				// multiplier; otherwise the range time is converted through its sample index.
				// Values above 5 print with no decimals and others with one: 50 gives "Lmax = 50",
				// and 2.5 gives "Lmax = 2.5".
				if (  0 != sorFile.fxdParams.acquisitionRangeDistance )
					acquisitionRange = ( sorFile.fxdParams.acquisitionRangeDistance / 10.0f ) * sorFile.fxdParams.distanceMultiplier;
				else
					acquisitionRange = (float) sorFile.recalcDistance(sorFile.getTimeIndex
							(sorFile.fxdParams.acquisitionRange));
				if ( acquisitionRange > 5.0f )
					tmpS = String.format( "Lmax = %.0f ", acquisitionRange );
				else
					tmpS = String.format( "Lmax = %1.1f ", acquisitionRange  );
				tmpS = tmpS + getResourceString("km");
				break;
			case STATUS_TP_INDEX:
				// Only the first pulse width used is shown.
				short pulseWidth = sorFile.fxdParams.pulseWidthsUsed[ 0 ];
				tmpS = String.format( "Tp = %d ", pulseWidth );
				tmpS = tmpS + getResourceString("ns");
				break;
			case STATUS_NAV_INDEX:
				// A nonzero averaging time is divided by 10 to get seconds, then split into hours,
				// minutes and seconds. So 36610 gives 3661 s, shown as "Tav = 01:01:01". When the
				// time is zero, the average count is shown instead.
				if ( sorFile.fxdParams.averagingTime != 0 ) {
					int seconds = (sorFile.fxdParams.averagingTime)/10;
					int hours = seconds / 3600;
					int minutes = (seconds - (hours * 3600))/60;
					seconds = seconds - (hours*3600) - (minutes * 60); 
					tmpS = String.format( "Tav = %02d:%02d:%02d",hours, minutes,
							seconds);
				} else
					tmpS = String.format( "Nav = %d", sorFile.fxdParams.numberOfAverages );
				break;
			case STATUS_L1_INDEX:
				float l1 = (float) sorFile.recalcDistance(0);
				tmpS = String.format( "L1 = %.4f ", l1  );
				tmpS = tmpS + getResourceString("km");
				break;
			case STATUS_L2_INDEX:
				// L2 is the distance at index numberOfDataPoints, one past the last sample.
				float l2 = (float) sorFile.recalcDistance(sorFile.dataPts.numberOfDataPoints);
				tmpS = String.format( "L2 = %.4f ", l2  );
				tmpS = tmpS + getResourceString("km");
				break;
			case STATUS_DL_INDEX:
				// The distance between two consecutive samples starting at positiveDistanceIndex,
				// multiplied by 1e3. A distance of 0.00051 gives 0.51, printed with two decimals;
				// values of 1 or more get one decimal.
				float dL = 1e3f * (float)sorFile.recalcDistance( sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1 );
				if ( dL < 1.0f )
					tmpS = String.format( "dL = %.2f ", dL );
				else
					tmpS = String.format( "dL = %.1f ", dL );
				tmpS = tmpS + this.getResourceString("m");
				break;
			default:
				tmpS = getResourceString("error");
			}
			tf.setText(tmpS);
		}
		statusBar.revalidate(); // recaluate size and location of child components
	}

	/*****************************************************************************/
	protected void createStatusbar() {
		// Adds one centered, non-focusable text field per statusBarItems name at position i, so
		// the component order matches the STATUS_*_INDEX constants.
		statusBar = new StatusBar();
		// add main status bar
		for ( int i = 0; statusBarItems[ i ] != null; i++ ) {
			JTextField tf = new JTextField();
			tf.setHorizontalAlignment(SwingConstants.CENTER);
			tf.setFocusable(false);
			tf.setName(statusBarItems[ i ]);
			statusBar.add(tf, i );
		}
		otdrWindow.add( statusBar, BorderLayout.SOUTH );
		statusBar.revalidate(); // recaluate size and location of child components
	}

	/*****************************************************************************/
	class StatusBar extends JComponent {
		static final long serialVersionUID = 5;
		/**
		 * Lays children out left to right; paint adds nothing to the inherited painting.
		 */
		public StatusBar() {
			setLayout(  new BoxLayout( this, BoxLayout.X_AXIS ) );
		}
		public void paint(Graphics g) {
			super.paint(g);
		}
	};

	/*****************************************************************************/
	public static final int SCALE_NUMBER = 9;
	public String[] scaleList;
	public float maxXYScale;
	/*****************************************************************************/
	public String xScale = "1";
	public String yScale = "1";

	/*****************************************************************************/
	public MainClass() {

		// determine which L&F installed and fill info about it to
		// array for use for LAF submenu
		try {
			lookAndFeelInfos = UIManager.getInstalledLookAndFeels();
		} catch ( Exception exc ) {
			System.err.println( "Error loading L&F: " + exc );
		}

		// get current directory for sor files
		loadCurrentDirectory();
		// Every slot gets an empty SorFile up front, so indexing sorFile never meets a null slot.
		// Closing a file refills its slot the same way.
		sorFile = new SorFile[ MAX_SOR_FILE_COUNT ];
		for ( int i = 0; i < MAX_SOR_FILE_COUNT; i++ )
			sorFile[ i ] = new SorFile();

		// initialize scaleList
		scaleList = new String[ SCALE_NUMBER ];
		maxXYScale = 1;
		for ( int i = 0; i < scaleList.length; i++ ) {
			// Entry i is 2 to the power i as text; for example, index 3 holds "8".
			scaleList[ i ] = String.format("%d", 1 << i );
			maxXYScale = (float) Math.max(maxXYScale, Double.valueOf(scaleList[ i ] ) );
		}

		// initialize shared Action Listener
		actionListener = new MyActionListener(this);

		// create .sor file filter
		String[] extentions = { "sor" };
		sorFilter = createFileFilter("GR-196 CORE OTDR SOR files v 2.0", true, extentions);

		// Creation order matters below. otdrWindow comes before the tool bar and status bar that
		// are added to it. The tool bar and control panel come before createMenu, which updates
		// tool buttons and reads the events panel. setMeasureMode and enableRFGControls run only
		// once the menu exists, because they select and enable its items.
		mainFrame = new JFrame();
		mainFrame.setMinimumSize(new Dimension(640, 480));
		mainFrame.setBounds(0, 0, 1025, 600);
		mainFrame .setIconImage( loadImageIcon("mainFrameIcon").getImage());
		mainFrame.setTitle( getResourceString("titleString") );
		otdrWindow = new OtdrWindow(this);
		mainFrame.add(otdrWindow);
		// Closing the window runs quit, which saves the chooser directory and disconnects the
		// instrument before the process exits.
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		createToolBar();
		createStatusbar();
		imageFE   = loadImageIcon("keyEventFiberEndImage");
		imageGain = loadImageIcon("keyEventGainImage");
		imageNR   = loadImageIcon("keyEventNonReflectImage");
		imageR    = loadImageIcon("keyEventReflectImage");
		otdrControlPanel = new OtdrControlPanel(this);
		otdrWindow  .add( otdrControlPanel, BorderLayout.WEST );
		createMenu();
		setMeasureMode(MeasureMode.MEASURE_MODE_2P_LOSS);
		enableRFGControls(false);
		analisysParametersDialog = new AnalisysParametersDialog( mainFrame, this );
		rfgInformationDialog = new RfgInformationDialog( mainFrame, this );
		aboutDialog = new AboutDialog( mainFrame, this );
		otdrWindow  .validate();


		// The help browser frame is built here but shown only from the Help menu. It starts with
		// the main frame's bounds and is maximized.
		hlpFrame = new JFrame();

		hlpFrame.setIconImage( loadImageIcon("ShowHelpImage").getImage());



		hlpScroller = new JScrollPane();


		JViewport vp = hlpScroller.getViewport();

		html = new JEditorPane();
		html.setEditable(false);
		html.addHyperlinkListener(createHyperLinkListener());

		vp.add(html);

		hlpFrame.add(hlpScroller);

		hlpFrame.setTitle( getResourceString("helpTitle"));
		hlpFrame.setBounds(mainFrame.getBounds());
		hlpFrame.setExtendedState( Frame.MAXIMIZED_BOTH );
	}

	/*****************************************************************************/
	public static void main(String[] args) {

		try {
			// A path given as the first argument is opened into slot 0 after the window is shown.
			// Construction errors are only printed.
			MainClass mainClass = new MainClass();
			mainClass.mainFrame.setVisible(true);
			if ( args.length > 0 )
				mainClass.openSorFile(args[ 0 ], 0 );
		} catch ( Exception e ) {
			System.out.println("Unable to start MainClass: " + e.getMessage() );
		}
	}

	/*****************************************************************************/
	public void setMeasureMode(MeasureMode mm) {
		// Switches the measuring mode for the current slot. It hides the three auxiliary cursors,
		// selects the matching radio item and tool toggle, and sets the mode's cursors, lines and
		// captions. It then recomputes the panel readings and repaints. Fix Event is re-enabled on
		// every call, and only ORL disables it again.
		String tmpS1 = "";
		String tmpS2 = "";
		measureMode = mm;
		SorFile currSF = sorFile[currentSorFileIndex];
		if ( menuItemFixEvent != null )
			menuItemFixEvent.setEnabled(true);
		if ( toolButtonFixEvent != null )
			toolButtonFixEvent.setEnabled(true);
		// hide all selected cursors
		currSF.cursor[ SorFile.CURSOR_LA_INDEX ].setShown(false); // hide calculated point cursor 2
		currSF.cursor[ SorFile.CURSOR_RB_INDEX ].setShown(false); // hide calculated point cursor 3
		currSF.cursor[ SorFile.CURSOR_CENTER_INDEX ].setShown(false); // hide loss capture cursor
		switch ( measureMode ) {
		case MEASURE_MODE_2P_LOSS :
			measureModeMenuItems[ MENU_MODE_2P ].setSelected(true); // update menu item selected
			toolButtonMode2P.setSelected(true); // update tool bar mode item selected
			tmpS1 = getResourceString("dB");
			tmpS2 = getResourceString("dBPerKm");
			break;
		case MEASURE_MODE_APPROX_LOSS :
			measureModeMenuItems[ MENU_MODE_LSA_LINE ].setSelected(true); // update menu item selected
			toolButtonModeLSALine.setSelected(true); // update tool bar mode item selected
			// update LSA line
			currSF.lsaLine[ 0 ] = currSF.getLSALine( currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex(),
					currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() );
			tmpS1 = getResourceString("dB");
			tmpS2 = getResourceString("dBPerKm");
			break;
		case MEASURE_MODE_LSA_LOSS :
			measureModeMenuItems[ MENU_MODE_LSA ].setSelected(true); // update menu item selected
			toolButtonModeLSA.setSelected(true); // update tool bar mode item selected
			// place cursor 2 left of the left cursor by 50 scaled pixels
			float x = currSF.getXStep() * ( currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() -
					currSF.indexOffset );
			// Cursor LA is placed 50 pixels times xScale left of A. With XStep 0.5, A at 1000,
			// indexOffset 200 and xScale 2, x is 400 - 100 = 300, which gives index 300 / 0.5 +
			// 200 = 800. It is then kept below A and not below 0.
			x -= ( 50 * Float.valueOf(xScale) );
			currSF.cursor[ SorFile.CURSOR_LA_INDEX ].setDataIndex(Math.round(x / currSF.getXStep()) +
					currSF.indexOffset );
			if ( currSF.cursor[ SorFile.CURSOR_LA_INDEX ].getDataIndex() >= currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() )
				currSF.cursor[ SorFile.CURSOR_LA_INDEX ].setDataIndex(currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() - 1);
			if ( currSF.cursor[ SorFile.CURSOR_LA_INDEX ].getDataIndex() < 0 )
				currSF.cursor[ SorFile.CURSOR_LA_INDEX ].setDataIndex(0);
			// place cursor 3 right of the right cursor by 50 scaled pixels
			x = currSF.getXStep() * ( currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() -
					currSF.indexOffset );
			// RB mirrors this to the right of B and is kept above B and at most the last sample
			// index. The center cursor then takes (A + B) / 2 with integer division, so 300 and
			// 701 give 500.
			x += ( 50 * Float.valueOf(xScale) );
			currSF.cursor[ SorFile.CURSOR_RB_INDEX ].setDataIndex(Math.round(x / currSF.getXStep()) +
					currSF.indexOffset );
			if ( currSF.cursor[ SorFile.CURSOR_RB_INDEX ].getDataIndex() <= currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() )
				currSF.cursor[ SorFile.CURSOR_RB_INDEX ].setDataIndex(currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() + 1);
			if ( currSF.cursor[ SorFile.CURSOR_RB_INDEX ].getDataIndex() > ( currSF.dataPts.numberOfDataPoints - 1 ) )
				currSF.cursor[ SorFile.CURSOR_RB_INDEX ].setDataIndex(currSF.dataPts.numberOfDataPoints - 1);

			// calculate middle point at middle of right and left cursors
			currSF.cursor[ SorFile.CURSOR_CENTER_INDEX ].setDataIndex((currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() +
					currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex()) / 2 );
			// update LSA lines
			currSF.lsaLine[ 0 ] = currSF.getLSALine( currSF.cursor[ SorFile.CURSOR_LA_INDEX ].getDataIndex(),
					currSF.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex() );
			currSF.lsaLine[ 1 ] = currSF.getLSALine( currSF.cursor[ SorFile.CURSOR_RB_INDEX ].getDataIndex(),
					currSF.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() );

			// show all selected cursors
			currSF.cursor[ SorFile.CURSOR_LA_INDEX ].setShown(true); // show selected point cursor 2
			currSF.cursor[ SorFile.CURSOR_RB_INDEX ].setShown(true); // show selected point cursor 3
			currSF.cursor[ SorFile.CURSOR_CENTER_INDEX ].setShown(true); // show selected loss capture cursor

			tmpS1 = "Spl, " + getResourceString("dB");
			tmpS2 = "Spl, " + getResourceString("km");
			break;
		case MEASURE_MODE_REFLECTANCE :
			measureModeMenuItems[ MENU_MODE_REFLECTANCE ].setSelected(true); // update menu item selected
			toolButtonModeReflectance.setSelected(true); // update tool bar mode item selected
			tmpS1 = "Refl, " + getResourceString("dB");
			tmpS2 = "Refl, " + getResourceString("km");
			break;
		case MEASURE_MODE_ORL :
			measureModeMenuItems[ MENU_MODE_ORL ].setSelected(true); // update menu item selected
			toolButtonModeORL.setSelected(true); // update tool bar mode item selected
			// not use "Fix event" for ORL calculation
			if ( menuItemFixEvent != null )
				menuItemFixEvent.setEnabled(false);
			if ( toolButtonFixEvent != null )
				toolButtonFixEvent.setEnabled(false);
			tmpS1 = getResourceString("dB");
			tmpS2 = "ORL, " + getResourceString("dB");

			otdrControlPanel.setMiscParametersCaption(OtdrControlPanel.DB_PARAMETER_INDEX, getResourceString("dB"));
			otdrControlPanel.setMiscParametersCaption(OtdrControlPanel.DB_KM_PARAMETER_INDEX, "ORL, " + getResourceString("dB"));
			break;
		default :
			tmpS1 = "error";
			tmpS2 = "error";
			break;
		}
		// Every mode ends here, writing both captions with a leading space. For MEASURE_MODE_NULL
		// the captions read "error".
		otdrControlPanel.setMiscParametersCaption(OtdrControlPanel.DB_PARAMETER_INDEX, " " + tmpS1);
		otdrControlPanel.setMiscParametersCaption(OtdrControlPanel.DB_KM_PARAMETER_INDEX, " " + tmpS2);

		updateOtdrControlPanel();
		otdrWindow.updateUI();
	}

	/*****************************************************************************/
	public MeasureMode getMeasureMode() {
		return measureMode;
	}

	/*****************************************************************************/
	public OTDRModuleParameters getOTDRModuleParameters() {
		return otdrModuleParameters;
	}

	/*****************************************************************************/
	public OTDRParametersDialog getOTDRParametersDialog() {
		return otdrParametersDialog;
	}

	/*****************************************************************************/
	public void setOTDRModuleParameters(OTDRModuleParameters to) {
		otdrModuleParameters = to;
	}

	/*****************************************************************************/
	public boolean canXZoomIn() {
		// Zoom in is possible below maxXYScale (256) and zoom out above 1, so xScale "256" allows
		// only zoom out and "1" only zoom in.
		boolean ret;
		if ( Float.valueOf(xScale) < maxXYScale )
			ret = true;
		else
			ret = false;
		return ret;
	}

	/*****************************************************************************/
	public boolean canXZoomOut() {
		boolean ret;
		if ( Float.valueOf(xScale) > 1.f )
			ret = true;
		else
			ret = false;
		return ret;
	}

	/*****************************************************************************/
	public boolean canYZoomIn() {
		// Same tests as the X pair, applied to yScale.
		boolean ret;
		if ( Float.valueOf(yScale) < maxXYScale )
			ret = true;
		else
			ret = false;
		return ret;
	}

	/*****************************************************************************/
	public boolean canYZoomOut() {
		boolean ret;
		if ( Float.valueOf(yScale) > 1.f )
			ret = true;
		else
			ret = false;
		return ret;
	}

	/*****************************************************************************/
	public void setXScaleIndex(int index) {
		// Clamps the index to the bounds of scaleList before picking the scale, so -1 gives "1"
		// and 9 gives "256".
		if ( index < 0 )
			index = 0;
		if ( index > scaleList.length - 1 )
			index = scaleList.length - 1;
		xScale = scaleList[ index ];
	}

	/*****************************************************************************/
	public int getXScaleIndex() {
		// Finds the first scaleList entry not below the current scale, so "8" gives index 3. A
		// value above every entry would run the loop out and return scaleList.length, which is 9.
		int index;
		float floatXScale = Float.valueOf(xScale);
		float tmpXSclae;
		for ( index = 0; index < scaleList.length; index++ ) {
			tmpXSclae = Float.valueOf(scaleList[ index ]);
			if ( floatXScale <= tmpXSclae )
				break;
		}
		return index;
	}

	/*****************************************************************************/
	public void setYScaleIndex(int index) {
		if ( index < 0 )
			index = 0;
		if ( index > scaleList.length - 1 )
			index = scaleList.length - 1;
		yScale = scaleList[ index ];
	}

	/*****************************************************************************/
	public int getYScaleIndex() {
		// Same search as getXScaleIndex, applied to yScale.
		int index;
		float floatYScale = Float.valueOf(yScale);
		float tmpYSclae;
		for ( index = 0; index < scaleList.length; index++ ) {
			tmpYSclae = Float.valueOf(scaleList[ index ]);
			if ( floatYScale <= tmpYSclae )
				break;
		}
		return index;
	}

	/*****************************************************************************/
	public int getCurrentSorFileIndex() {
		return currentSorFileIndex;
	}

	/*****************************************************************************/
	public int getReferenceSorFileIndex() {
		// Picks the trace the views measure on. This is the current slot if it is checked and
		// holds data points or key events; otherwise the lowest checked slot that qualifies;
		// otherwise -1. For example, current slot 2 unchecked, with slots 1 and 4 checked and
		// loaded, gives 1.
		int refI = -1;
		// if currentSorFileIndex is constructed
		if ( otdrControlPanel.isRfgChecked(currentSorFileIndex) &&
				(sorFile[ currentSorFileIndex ].isDataPtsPresent || sorFile[ currentSorFileIndex ].isKeyEventsPresent) ) {
			refI = currentSorFileIndex;
		}
		else {
			for ( int i = 0; i < getSorFilesCount(); i++ ) {
				if ( otdrControlPanel.isRfgChecked(i) &&
						(sorFile[ i ].isDataPtsPresent || sorFile[ i ].isKeyEventsPresent) ) {
					refI = i;
					break;
				}
			}
		}
		return refI;
	}

	/*****************************************************************************/
	// index in sorFile array of current displayed SOR files
	public void setCurrentSorFileIndex(int index) {
		// Out-of-range and unchanged indices are ignored, so updateAll runs only on a real change.
		if ( (index < 0) || (index >= sorFile.length) )
			return;
		if ( currentSorFileIndex == index )
			return;
		currentSorFileIndex = index;
		updateAll();
	}

	/*****************************************************************************/
	public int getSorFilesCount() {
		int ret;
		if ( sorFile == null )
			ret = 0;
		else
			ret = sorFile.length;
		return ret;
	}

	/*****************************************************************************/
	public SorFile getSorFile(int index) {
		// Returns null for any index outside 0 to 9, including the -1 from
		// getReferenceSorFileIndex, so callers test the result before use.
		if ( (index < 0) || (index > MAX_SOR_FILE_COUNT - 1) )
			return null;
		return sorFile[ index ];
	}

	/*****************************************************************************/
	public TL1RTUClient getTL1RTUClient() {
		return client;
	}

	/*****************************************************************************/
	public UIManager.LookAndFeelInfo[] lookAndFeelInfos;

	/*****************************************************************************/
	public ImageIcon loadImageIcon(String resourceName) {
		// Returns null when the key's resource path is not found; Swing buttons and menu items
		// accept a null icon.
		ImageIcon icon = null;
		URL iconURL = getResource(resourceName);
		if ( iconURL != null )
			icon = new ImageIcon(iconURL);
		return icon;
	}

	/*****************************************************************************/
	public void quit() {
		// Saves the chooser directory first. If an instrument is connected, it asks the client to
		// disconnect and waits up to 5000 ms on join, printing any join error, before the JVM
		// exits with status 0.
		saveCurrentDirectory();
		if ( client != null ) {
			if ( client.isConnected() ) {
				client.disconnect();
				try {
					client.join(5000);
				} catch ( Exception e ) {
					System.out.printf("Socket join error:%s\n", e.getMessage());
				}
			}
			client = null;
		}
		System.exit(0);
	}
	/*****************************************************************************/
	public class MyActionListener implements ActionListener {
		/**
		 * Check-box and radio items are tested before plain JMenuItem because they are JMenuItem
		 * subclasses. Their special cases return early, and any other item of those kinds falls
		 * through to the name chain below.
		 */
		private MainClass mainClass;
		MyActionListener(MainClass mClass) {
			mainClass = mClass;
		}

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			String itemName = null;
			if ( source instanceof JCheckBoxMenuItem ) {
				JCheckBoxMenuItem cmi = (JCheckBoxMenuItem) source;
				itemName = cmi.getName();
				// Autosearch runs a search only when it becomes checked; unchecking only clears
				// the flag. Fix Cursors copies its state to every slot.
				if ( menuToolsStrings[ MENU_TOOLS_AUTOSEARCH ] == itemName ) {
					if ( cmi.isSelected() ) {
						otdrWindow.getRfgBackGroundPanel().getRfgView().autoSearchRfg();
					}
					return;
				}
				if ( menuToolsStrings [ MENU_TOOLS_FIX_CURSORS ] == itemName ) {
					for ( int i = 0; i < MAX_SOR_FILE_COUNT; i++ )
						sorFile[ i ].setCursorsFixed(cmi.isSelected());
					return;
				}
			}
			else if ( source instanceof JRadioButtonMenuItem ) {
				JRadioButtonMenuItem rmi = (JRadioButtonMenuItem) source;
				itemName = rmi.getName();
				// Selecting a look and feel applies it and refreshes only the main frame and these
				// two dialogs.
				if ( itemName.contains("LookAndFeel") ) {
					for ( int i = 0; i < lookAndFeelInfos.length; i++ ) {
						if ( rmi.getText() != lookAndFeelInfos[ i ].getName() )
							lafMenuItems[ i ].setSelected(false);
						else {
							lafMenuItems[ i ].setSelected(true);
							try {
								UIManager.setLookAndFeel( lookAndFeelInfos[ i ].getClassName() );
								SwingUtilities.updateComponentTreeUI(mainClass.mainFrame);
								SwingUtilities.updateComponentTreeUI(mainClass.analisysParametersDialog);
								SwingUtilities.updateComponentTreeUI(mainClass.rfgInformationDialog);
							} catch ( Exception exc ) {
								System.err.println( "Error loading L&F: " + exc );
							}
						}
					}
					return;
				}
			}
			else if ( source instanceof JMenuItem ) {
				JMenuItem mi = (JMenuItem) source;
				itemName = mi.getName();
			}
			else if ( source instanceof JButton ) { // call from ToolBar
				JButton button = (JButton) source;
				itemName = button.getName();
			} else if ( source instanceof JToggleButton ) { // call from ToolBar
				JToggleButton button = (JToggleButton) source;
				itemName = button.getName();
			}
			// Most branches compare with ==, so they match only the String objects set through
			// setName from these arrays or literals. Identical string literals are interned, which
			// makes the keys and literals line up.
			if ( itemName != null ) {
				RfgView rfgView = otdrWindow.getRfgBackGroundPanel().getRfgView();
				if ( itemName == "menuZoomMode" ) {
					// zoom mode toggle needs no action here
				} else if ( itemName == "menuZoomOff" ) {
					rfgView.zoomX(0);
					rfgView.zoomY(0);
				} else if ( itemName == "menuZoomInX" ) {
					// Zoom In and Zoom Out step one entry of scaleList from the current index;
					// Zoom Off passes index 0 on both axes.
					rfgView.zoomX( getXScaleIndex() + 1 );
				} else if ( itemName == "menuZoomOutX" ) {
					rfgView.zoomX( getXScaleIndex() - 1 );
				} else if ( itemName == "menuZoomInY" ) {
					rfgView.zoomY( getYScaleIndex() + 1 );
				} else if ( itemName == "menuZoomOutY" ) {
					rfgView.zoomY( getYScaleIndex() - 1 );
				} else if ( itemName == menuFileStrings[ MENU_FILE_OPEN ] ) {
					mainClass.openSorFile();
				} else if ( itemName == menuFileStrings[ MENU_FILE_CLOSE_ALL_FILES ] ) {
					closeAllSorFiles();
				} else if ( itemName == menuFileStrings[ MENU_FILE_CLOSE_FILE ] ) {
					mainClass.closeSorFile(currentSorFileIndex);
				} else if ( itemName == menuFileStrings[ MENU_FILE_SAVE ] ) {
					mainClass.saveSorFile(currentSorFileIndex);
				} else if ( itemName == menuFileStrings[ MENU_FILE_SAVE_AS ] ) {
					mainClass.saveSorFileAS(currentSorFileIndex);
				} else if ( itemName == menuFileStrings[ MENU_FILE_INFORMATION ] ) {
					rfgInformationDialog.setVisible(true);
				} else if ( itemName.compareTo(menuFileStrings[ MENU_FILE_TEMPLATE_PARAMETERS ]) == 0 ) {
					TemplateParametersDialog tpd = new TemplateParametersDialog(mainFrame, mainClass);
					tpd.setVisible(true);
				} else if ( itemName == menuFileStrings[ MENU_FILE_PAGE_SETUP ] ) {
					mainClass.pageFormat();
				} else if ( itemName == menuFileStrings[ MENU_FILE_PRINT ] ) {
					print();
				} else if ( itemName == menuFileStrings[ MENU_FILE_CLOSE ] ) {
					quit();
				}
				else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_CONNECT ] ) {
					// A fresh client and parameter object are made on each connect. Only when the
					// new OTDRSocket reports inputConnectionParametersResult true is it handed to
					// the client, the connection started and the search dialog shown.
					if ( (client == null) || ! client.isConnected() ) {
						
						otdrModuleParameters = new OTDRModuleParameters();
						client = new TL1RTUClient(mainClass);
						OTDRFindDialog	otdrFindDialog = new OTDRFindDialog(mainClass);
						client.setOTDRFindDialog(otdrFindDialog);
						
						OTDRSocket socket = new OTDRSocket(mainClass);
						if( socket.inputConnectionParametersResult){
							client.setIO(socket); 
							client.connect(); 
							otdrFindDialog.setVisible(true);
		
						}
					}
				} else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_DISCONNECT ] ) {
					// Dropping the client reference makes the next Connect build a new one.
					if ( (client != null) && client.isConnected() ) {
						client.disconnect();
						client = null;
					}
				} else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_START_AVER ] ) {
					if ( (client != null) && client.isConnected() ) {
						// The progress dialog is attached to the client before the averaged
						// measurement starts, and it is shown afterwards.
						OTDRProgressDialog otdrProgressDialog = new OTDRProgressDialog(mainClass);
						client.setOTDRProgressDialog(otdrProgressDialog);
						otdrProgressDialog.setMinimum(0);
						otdrProgressDialog.setProgress(0);
						client.startMeas( true );
						otdrProgressDialog.setVisible(true);
					}
				} else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_START_LIVE ] ) {
					if ( (client != null) && client.isConnected() ) {
						client.startMeas( false );
					}
				} else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_STOP ] ) {
					if ( (client != null) && client.isConnected() ) {
						client.stopMeas();
					}
				} else if ( itemName == menuMeasuringStrings[ MENU_MEASURING_PARAMETERS ] ) {
					if ( (client != null) && client.isConnected() ) {
						// The parameters dialog is created once and reused on later opens.
						if ( otdrParametersDialog == null )
							otdrParametersDialog = new OTDRParametersDialog(mainClass);
						otdrParametersDialog.setVisible(true);
						otdrParametersDialog.updateView();
					}
				} else if ( itemName == menuModeStrings [ MENU_MODE_2P ] ) {
					setMeasureMode(MeasureMode.MEASURE_MODE_2P_LOSS );
				} else if ( itemName == menuModeStrings [ MENU_MODE_LSA_LINE ] ) {
					setMeasureMode(MeasureMode.MEASURE_MODE_APPROX_LOSS );
				} else if ( itemName == menuModeStrings [ MENU_MODE_LSA ] ) {
					setMeasureMode(MeasureMode.MEASURE_MODE_LSA_LOSS );
				} else if ( itemName == menuModeStrings [ MENU_MODE_REFLECTANCE ] ) {
					setMeasureMode(MeasureMode.MEASURE_MODE_REFLECTANCE );
				} else if ( itemName == menuModeStrings [ MENU_MODE_ORL ] ) {
					setMeasureMode(MeasureMode.MEASURE_MODE_ORL );
				} else if ( itemName == "menuModeRI" ) {
					RefractiveIndexDialog dlgRI = new RefractiveIndexDialog(mainFrame, mainClass);
					dlgRI.setVisible(true);
				} else if ( menuEventsStrings [ MENU_EVENTS_FIX ] == itemName ) {
					// Fix, Delete and Auto-search edit the current slot's events. Afterwards
					// either the two-way events are rebuilt or the view and event table are
					// repainted. Fix passes the current mode and -1.
					SorFile sorFile = mainClass.getSorFile(currentSorFileIndex);
					sorFile.fixEvent( measureMode, (short) -1 );
					if ( isTwoWayChecked() )
						menuEventsTwoWayChanged();
					else {
						rfgView.invalidateView();
						rfgView.updateUI();
						otdrWindow.otdrEventsPanel.updateView();
					}
				} else if ( menuEventsStrings [ MENU_EVENTS_DELETE ] == itemName ) {
					SorFile sorFile = mainClass.getSorFile(currentSorFileIndex);
					// Deletes the events lying between cursors A and B of the current slot.
					sorFile.deleteEventsBetweenCursors( sorFile.cursor[ SorFile.CURSOR_A_INDEX ].getDataIndex(),
							sorFile.cursor[ SorFile.CURSOR_B_INDEX ].getDataIndex() );
					if ( isTwoWayChecked() )
						menuEventsTwoWayChanged();
					else {
						rfgView.invalidateView();
						rfgView.updateUI();
						otdrWindow.otdrEventsPanel.updateView();
					}
				} else if ( menuEventsStrings [ MENU_EVENTS_TABLE ] == itemName ) {
					// Toggles the table, then syncs both the toggle button and the check item to
					// its visibility. Hiding it also resets the panel's button positions.
					otdrWindow.otdrEventsPanel.setVisible( ! otdrWindow.otdrEventsPanel.isVisible() );
					toolButtonEventsTable.setSelected(otdrWindow.otdrEventsPanel.isVisible() );
					menuItemEventsTable.setSelected(otdrWindow.otdrEventsPanel.isVisible() );
					otdrWindow.otdrEventsPanel.validate();
					otdrWindow.validate();
					otdrWindow.updateUI();
					if ( ! otdrWindow.otdrEventsPanel.isVisible() )//restore initial coordinates
						otdrWindow.otdrEventsPanel.resetButtonMove();
				} else if ( menuEventsStrings [ MENU_EVENTS_PARAMETERS ] == itemName ) {
					analisysParametersDialog.setVisible(true);
				} else if ( menuEventsStrings [ MENU_EVENTS_DO_AUTO ] == itemName ) {
					SorFile sorFile = mainClass.getSorFile(currentSorFileIndex);
					mainFrame.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
					sorFile.doAuto(mainClass);
					mainFrame.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
					if ( isTwoWayChecked() )
						menuEventsTwoWayChanged();
					else {
						rfgView.invalidateView();
						rfgView.updateUI();
						otdrWindow.otdrEventsPanel.updateView();
					}
				} else if ( menuEventsStrings [ MENU_EVENTS_TWO_WAY ] == itemName ) {
					// Whichever control fired supplies the new state, and the other is set to
					// match, so the menu and the tool bar agree. The view is then rebuilt.
					boolean on = false;
					if ( source == toolButtonEventsTwoWay )
						on = toolButtonEventsTwoWay.isSelected();
					if ( source == menuItemEventsTwoWay )
						on = menuItemEventsTwoWay.isSelected();
					toolButtonEventsTwoWay.setSelected(on);
					menuItemEventsTwoWay.setSelected(on);
					menuEventsTwoWayChanged();
				} else if ( menuHelpStrings [ MENU_HELP_SHOW_HELP ] == itemName ) {
					// Loads the help index named by HelpIndexPath into the browser pane, then
					// shows the help frame even when the index could not be found.
					URL url = null;
					String path = mainClass.getResourceString("HelpIndexPath");
					url = this.getClass().getResource( path );
					if ( url != null ) {
						try {
							html.setPage(url);
						} catch ( IOException ioe ) {
							System.out.println("IOException!!!");
						}
					} else {
						System.out.println("url = null");
					}
					if ( html != null ) {
						QDEBUG( "html != null\n");
						hlpFrame.setVisible(true);
					}

				} else if ( menuHelpStrings [ MENU_HELP_SHOW_ABOUT ] == itemName ) {
					aboutDialog.setVisible(true);
				} else {
					System.out.println("Unknown action performed!!!");
					System.out.println(itemName);
				}
			}
		}
	}

	/*****************************************************************************/
	private SorFile[] sorFile;
	/**
	 * The slot used for file commands, the title and the measure-mode cursors. It need not be the
	 * reference slot the views measure on.
	 */
	private int currentSorFileIndex = 0;

	/*****************************************************************************/
	private RfgInformationDialog rfgInformationDialog;
	/**
	 * Dialogs created once in the constructor and reused each time they are shown.
	 */
	private AnalisysParametersDialog analisysParametersDialog;

	private AboutDialog aboutDialog;

	/*****************************************************************************/
	private MeasureMode measureMode;

	/**
	 * Number of slots; a multi-file open fills at most this many.
	 */
	public static final int MAX_SOR_FILE_COUNT = 10;

	/*****************************************************************************/
	private TL1RTUClient client;
	/**
	 * Replaced with a new object on each Connect.
	 */
	private OTDRModuleParameters otdrModuleParameters;
	private OTDRParametersDialog otdrParametersDialog;

	/*****************************************************************************/
	private JEditorPane html;
	private JFrame hlpFrame;
	private JScrollPane hlpScroller;

	/**
	 * Accessory drawn in the open dialog. When the highlighted file changes, it parses that file
	 * into its own SorFile and paints the trace in the top half, with header details below. Files
	 * that fail to extract leave the trace area empty.
	 */
	class FilePreviewer extends JComponent implements PropertyChangeListener {
		static final long serialVersionUID = 13;
		private SorFile sorFile = null;
		private MainClass mainClass;
		public FilePreviewer(MainClass mClass, JFileChooser fc) {
			mainClass = mClass;
			setPreferredSize(new Dimension(200, 300));
			fc.addPropertyChangeListener(this);
		}

		/**
		 * Clears the preview first, so a null file, or one whose extract fails, shows nothing. No
		 * checksum test is made here.
		 */
		public void loadSorFile(File f) {
			sorFile = null;
			if ( f != null ) {
				SorFile tmpSorFile = new SorFile();
				tmpSorFile.loadSorFileBuffer(  f.getPath() );
				tmpSorFile.filePath = f.getPath();
				if( tmpSorFile.extractSorFile() )
					sorFile = tmpSorFile;
			}
		}

		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			// Reacts only to selected-file changes while the previewer is showing, loading the new
			// file and repainting.
			if ( (prop == JFileChooser.SELECTED_FILE_CHANGED_PROPERTY) && isShowing() ) {
				loadSorFile( (File) e.getNewValue());
				repaint();
			}
		}

		public void paint(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			// The trace uses the top half of the component, and the text lines start just below
			// its midpoint.
			int width = getWidth();
			int height = getHeight() / 2;
			boolean isDataPresent = true;

			if ( sorFile == null )
				isDataPresent = false;
			else if ( sorFile.dataPts.scaledData == null )
				isDataPresent = false;
			else if ( ! sorFile.isDataPtsPresent )
				isDataPresent = false;
			g.setColor(RfgView.COLOR_BACK);
			g.fillRect(0, 0, width, height);
			if ( isDataPresent ) {
				// yStep maps the trace's minimum-to-maximum span onto rows 0 to height - 1, and
				// xStep spreads all samples across the width. A 150-row plot area with a 30 dB
				// span gives yStep 149 / 30, and 1000 samples over 200 pixels give xStep 0.2.
				// Since y grows downward, larger values are drawn lower.
				float yStep = (float) (height - 1) /
						Math.abs(sorFile.dataPts.maxData - sorFile.dataPts.minData);
				float xStep = (float) width / (float) sorFile.dataPts.numberOfDataPoints;

				float old_x = 0, old_y = 0;
				float x = xStep * 0;
				float y = (sorFile.dataPts.scaledData[ 0 ] - sorFile.dataPts.minData) * yStep;

				g.setColor(RfgView.COLOR_RFG[ 0 ]);
				int i;
				for ( i = 1; i < sorFile.dataPts.numberOfDataPoints; i++ ) {
					old_x = x;
					old_y = y;
					x = xStep * i;
					y = (sorFile.dataPts.scaledData[ i ] - sorFile.dataPts.minData) * yStep;
					// Points at or past the plot height are clamped to its last row, so the line
					// never runs into the text area.
					if ( y >= height )
						y = height - 1;
					if ( old_y >= height )
						old_y = height - 1;
					g.drawLine((int) old_x, (int) (old_y), (int) x, (int) (y));
				}
				// Draw java.util.Date and times
				g.setColor(getForeground());
				FontMetrics fm = g.getFontMetrics();
				y = height;
				x = fm.stringWidth(" ");
				String tmpS =  "";
				SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy     HH:mm:ss");
				// dateTimeStamp is taken as seconds and multiplied by 1000 for Date. The cast to
				// long applies before the multiplication, so the product is computed in long.
				Date date = new Date ((long)sorFile.fxdParams.dateTimeStamp*1000);
				tmpS = formatter.format (date);
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);
				tmpS = sorFile.supParams.otdrMainFrameID;
				tmpS += ", #";
				tmpS += sorFile.supParams.otdrMainFrameSN;
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);
				tmpS = sorFile.supParams.opticalModuleID;
				tmpS += ", #";
				tmpS += sorFile.supParams.opticalModuleSN;
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);
				tmpS = String.format("%d ", sorFile.genParams.nominalWaveLength );
				tmpS = tmpS + mainClass.getResourceString(
						"nm");
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);
				tmpS = String.format("n = %f", sorFile.fxdParams.groupIndex / 100000.f ); 
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);

				float acquisitionRange;
				if (  0 != sorFile.fxdParams.acquisitionRangeDistance )
					acquisitionRange = (sorFile.fxdParams.acquisitionRangeDistance / 10.0f ) * sorFile.fxdParams.distanceMultiplier; 
				else
					acquisitionRange = (float) sorFile.recalcDistance(sorFile.getTimeIndex
							(sorFile.fxdParams.acquisitionRange));
				if ( acquisitionRange > 5.0f )
					tmpS = String.format("Lmax = %.0f ", acquisitionRange );
				else
					tmpS = String.format("Lmax = %.1f ", acquisitionRange );
				tmpS = tmpS + mainClass.getResourceString(
						"km");
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);

				// Two lines are drawn per pulse width used: the width itself and a sample spacing
				// computed from positiveDistanceIndex.
				for ( i = 0; i < sorFile.fxdParams.totalNumberOfPulseWidthsUsed; i++ ) {
					tmpS = String.format("Tp[%d] = %d ", i, sorFile.fxdParams.pulseWidthsUsed[ i ]);
					tmpS = tmpS + mainClass.getResourceString(
							"ns");
					y += fm.getHeight();
					g.drawString(tmpS, (int) x, (int) y);

					float dL = 1e3f * (float) sorFile.recalcDistance(sorFile.positiveDistanceIndex, sorFile.positiveDistanceIndex + 1);
					if ( dL < 1.0f )
						tmpS = String.format("dL[%d] = %.2f ", i, dL );
					else
						tmpS = String.format("dL[%d] = %.1f ", i, dL );
					tmpS = tmpS + mainClass.getResourceString("m");
					y += fm.getHeight();
					g.drawString(tmpS, (int) x, (int) y);
				}

				tmpS = String.format("Nav = %d", sorFile.fxdParams.numberOfAverages); 
				y += fm.getHeight();
				g.drawString(tmpS, (int) x, (int) y);
			}
		}
	}

}
