/*
 * Drives the trace analysis features through the real Swing GUI and checks their results against
 * the known layout of the test fibre. Each test opens a trace into slot 0 of a fresh MainClass,
 * acts on it by clicking named menu items or buttons on the event dispatch thread, and reads back
 * the control panel fields, the SorFile's key events or the events table. The helpers turn
 * kilometres into sample indexes and event times back into kilometres. Dialogs are answered by
 * handlers registered before the click that opens them and stopped once the click returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

/**
 * Measure modes, refractive index, Do auto and its thresholds, fixing and deleting events, the
 * events table, two-way events and the template comparison, on fibre.sor: 20 km at 1310 nm,
 * 0.33 dB/km, a reflective connector at 5 km, a 0.3 dB splice at 12 km and a reflective end at
 * 20 km (fibre_reverse.sor is the same fibre seen from the far end).
 */
public class AnalysisTest {

	/**
	 * Set by open so that close can dispose the frame; it stays null if a test fails before any
	 * window was built.
	 */
	MainClass main;

	@After
	public void close() throws Exception {
		// Skipping the dispose when start never ran keeps a failure in open from being hidden by a
		// NullPointerException here.
		if (main != null)
			Gui.edt(() -> main.mainFrame.dispose());
	}

	/** A MainClass built as main builds it, with the trace opened into slot 0. */
	SorFile open(String name) throws Exception {
		main = Gui.start();
		// Opening runs on the event dispatch thread because it builds and updates Swing
		// components.
		Gui.edt(() -> main.openSorFile(Gui.trace(name), 0));
		return main.getSorFile(0);
	}

	/**
	 * Sample index nearest to a distance, found by dividing by the length of one sample; with the
	 * 2 m spacing of fibre.sor, recalcDistance(1) is 0.002 km, so at(s, 12) = round(12 / 0.002) =
	 * 6000.
	 */
	static int at(SorFile s, double km) {
		return (int) Math.round(km / s.recalcDistance(1));
	}

	/**
	 * Inverse of at for a key event: its propagation time becomes a sample index, and that index
	 * becomes kilometres.
	 */
	static double km(SorFile s, int event) {
		return s.recalcDistance(s.getTimeIndex(s.keyEvents.events[event].eventPropagationTime));
	}

	/**
	 * Moves the two measuring cursors to raw data indexes, then refreshes the control panel so
	 * that field reads the new values.
	 */
	void cursors(SorFile s, int index0, int index1) throws Exception {
		Gui.edt(() -> {
			s.cursor[0].setDataIndex(index0);
			s.cursor[1].setDataIndex(index1);
			main.updateOtdrControlPanel();
		});
	}

	/** Text field i of the control panel: 0 L, 1 R, 2 R-L, 3 and 4 the measure mode's values. */
	double field(int i) {
		// Text fields are collected in the panel's component order, which is what gives each index
		// its meaning.
		List<JTextField> fields = new ArrayList<>();
		for (Component c : main.otdrControlPanel.getComponents())
			if (c instanceof JTextField)
				fields.add((JTextField) c);
		// Commas become dots so that parsing works under locales that print a decimal comma.
		return Double.parseDouble(fields.get(i).getText().replace(',', '.'));
	}

	/** The index of the reflection peak (lowest level) within 0.1 km of km. */
	static int peak(SorFile s, double km) {
		// Starts at the window's first index, so on equal levels the earliest sample wins; at 2 m
		// per sample the window spans about 100 samples.
		int p = at(s, km - 0.1);
		// The bound is recomputed on each pass but does not change, since s is not altered inside
		// the loop.
		for (int i = p; i <= at(s, km + 0.1); i++)
			if (s.dataPts.scaledData[i] < s.dataPts.scaledData[p])
				p = i;
		return p;
	}

	@Test
	public void measureModesShowLossSlopeSpliceReflectanceAndOrl() throws Exception {
		SorFile s = open("fibre.sor");
		cursors(s, at(s, 1), at(s, 4));
		Gui.click(main, "menuMode2P");
		assertEquals(3, field(2), 0.002);
		assertEquals(0.99, field(3), 0.03);
		assertEquals(0.33, field(4), 0.01);
		Gui.click(main, "menuModeLSALine");
		assertEquals(0.99, field(3), 0.03);
		assertEquals(0.33, field(4), 0.01);

		cursors(s, at(s, 11.8), at(s, 12.2));
		Gui.click(main, "menuModeLSA");
		// LSA loss mode places cursors 2 and 3 outside the pair 0 and 1, so the fitted lines lie
		// on either side of the splice.
		assertTrue(s.cursor[2].getDataIndex() < s.cursor[0].getDataIndex() && s.cursor[3].getDataIndex() > s.cursor[1].getDataIndex());
		assertEquals(0.3, field(3), 0.03);
		assertEquals(12.0, field(4), 0.005);

		// Reflectance runs from just before the connector to its peak; field 4 reports the
		// position of the first cursor.
		cursors(s, at(s, 4.98), peak(s, 5));
		Gui.click(main, "menuModeReflectance");
		assertEquals(-35, field(3), 1);
		assertEquals(4.98, field(4), 0.001);

		cursors(s, 0, at(s, 19.9));
		// ORL is chosen from the menu bar, and the next line checks that the toolbar button of the
		// same name follows it.
		Gui.edt(() -> ((AbstractButton) Gui.named(main.mainFrame.getJMenuBar(), "menuModeORL")).doClick());
		assertTrue(((AbstractButton) Gui.named(main.toolBar, "menuModeORL")).isSelected());
		// The ORL mode's first value is the level difference between the two cursors' samples.
		assertEquals(s.dataPts.scaledData[at(s, 19.9)] - s.dataPts.scaledData[0], field(3), 0.001);
		assertEquals(30.1, field(4), 0.5);
	}

	@Test
	public void refractiveIndexDialogScalesDistances() throws Exception {
		SorFile s = open("fibre.sor");
		cursors(s, 0, at(s, 20));
		double before = field(1);
		Timer t = Gui.onDialog(d -> {
			Gui.first(d, JSpinner.class).setValue(1.5);
			((AbstractButton) Gui.named(d, "okButton")).doClick();
		});
		Gui.click(main, "menuModeRI");
		t.stop();
		// The group index is stored scaled by 100000, so 1.5 is kept as 150000.
		assertEquals(150000, s.fxdParams.groupIndex);
		assertEquals(before * 1.468 / 1.5, field(1), 0.0002);
		assertEquals("n = 1.50000", ((JTextField) Gui.named(main.statusBar, "n")).getText().replace(',', '.'));

		t = Gui.onDialog(d -> {
			Gui.first(d, JSpinner.class).setValue(1.3);
			((AbstractButton) Gui.named(d, "cancelButton")).doClick();
		});
		// A second dialog changes the spinner but is cancelled, so the index and the distances
		// must stay as the first dialog left them.
		Gui.click(main, "menuModeRI");
		t.stop();
		assertEquals(150000, s.fxdParams.groupIndex);
		assertEquals(before * 1.468 / 1.5, field(1), 0.0002);
	}

	@Test
	public void doAutoFindsTheEventsAndHeedsTheLossThreshold() throws Exception {
		SorFile s = open("fibre.sor");
		Gui.click(main, "menuEventsDoAuto");
		SorFile.KeyEvents e = s.keyEvents;
		assertEquals(4, e.numberOfKeyEvents);
		assertEquals(0, km(s, 0), 0.001);
		assertEquals(5, km(s, 1), 0.01);
		// The test expects event code '1' for the reflective connector and '0' for the
		// non-reflective splice.
		assertEquals('1', e.events[1].eventCode[0]);
		assertEquals(500, e.events[1].eventLoss, 30);
		assertEquals(-35000, e.events[1].eventReflectance, 1000);
		assertEquals(12, km(s, 2), 0.01);
		assertEquals('0', e.events[2].eventCode[0]);
		assertEquals(300, e.events[2].eventLoss, 30);
		assertEquals(20, km(s, 3), 0.01);
		assertEquals('E', e.events[3].eventCode[1]);
		assertEquals(7400, e.endToEndLoss, 100);

		Timer t = Gui.onDialog(d -> {
			// The parameters dialog takes the loss threshold in dB; 0.5 dB is stored as 500.
			Gui.first(d, JFormattedTextField.class).setValue(0.5f);
			((AbstractButton) Gui.named(d, "okButton")).doClick();
		});
		Gui.click(main, "menuEventsParameters");
		t.stop();
		assertEquals(500, s.fxdParams.lossThreshold);
		t = Gui.onDialog(d -> {
			Gui.first(d, JFormattedTextField.class).setValue(0.1f);
			((AbstractButton) Gui.named(d, "cancelButton")).doClick();
		});
		Gui.click(main, "menuEventsParameters");
		t.stop();
		assertEquals(500, s.fxdParams.lossThreshold);
		// With the 0.5 dB threshold, a second Do auto drops the 0.3 dB splice and keeps the
		// launch, connector and end events.
		Gui.click(main, "menuEventsDoAuto");
		assertEquals(3, e.numberOfKeyEvents);
		assertEquals(5, km(s, 1), 0.01);
		assertEquals(20, km(s, 2), 0.01);
	}

	@Test
	public void doAutoOnAFibreLongerThanTheRangeEndsOutOfRange() throws Exception {
		// 10 km measured of the 20 km fibre: the last window search reaches the last data point
		SorFile s = open("fibre_10km_range.sor");
		Gui.click(main, "menuEventsDoAuto");
		assertEquals(3, s.keyEvents.numberOfKeyEvents);
		assertEquals(5, km(s, 1), 0.01);
		assertEquals(10, km(s, 2), 0.01);
		assertEquals('O', s.keyEvents.events[2].eventCode[1]);
	}

	@Test
	public void fixEventAtTheCursorsAndDeleteBetweenThem() throws Exception {
		SorFile s = open("fibre.sor");
		cursors(s, at(s, 11.8), at(s, 12.2));
		Gui.click(main, "menuModeLSA");
		Gui.click(main, "menuEventsFix");
		assertEquals(1, s.keyEvents.numberOfKeyEvents);
		assertEquals(12, km(s, 0), 0.005);
		assertEquals(300, s.keyEvents.events[0].eventLoss, 30);

		cursors(s, at(s, 4.98), peak(s, 5));
		Gui.click(main, "menuModeReflectance");
		Gui.click(main, "menuEventsFix");
		assertEquals(2, s.keyEvents.numberOfKeyEvents);
		assertEquals(4.98, km(s, 0), 0.001);
		assertEquals(-35000, s.keyEvents.events[0].eventReflectance, 1000);
		assertEquals('1', s.keyEvents.events[0].eventCode[0]);
		assertEquals(500, s.keyEvents.events[0].eventLoss, 50);

		// a drop past the last event, larger than the end-of-fibre threshold, is the fibre end
		cursors(s, at(s, 19.99), at(s, 20.3));
		Gui.click(main, "menuMode2P");
		Gui.click(main, "menuEventsFix");
		assertEquals(3, s.keyEvents.numberOfKeyEvents);
		// The new end event gets 'D' in its second code character, and the splice before it
		// changes to 'A'.
		assertEquals('D', s.keyEvents.events[2].eventCode[1]);
		assertEquals('A', s.keyEvents.events[1].eventCode[1]);

		// Do auto first rebuilds the four events. Delete then removes every event between the
		// cursors at 4 km and 13 km, which are the connector and the splice, leaving the launch
		// and the end.
		Gui.click(main, "menuEventsDoAuto");
		cursors(s, at(s, 4), at(s, 13));
		Gui.click(main, "menuEventsDelete");
		assertEquals(2, s.keyEvents.numberOfKeyEvents);
		assertEquals(0, km(s, 0), 0.001);
		assertEquals(20, km(s, 1), 0.01);
	}

	@Test
	public void eventsTableShowsHidesAndItsButtonsWork() throws Exception {
		SorFile s = open("fibre.sor");
		// Row 2 of the table is the third event, the splice at 12 km. The table shows the distance
		// to four decimals and the loss in dB to three.
		Gui.click(main, "menuEventsDoAuto");
		OtdrEventsPanel p = main.otdrWindow.otdrEventsPanel;
		assertFalse(p.isVisible());
		Gui.click(main, "menuEventsTable");
		assertTrue(p.isVisible());
		assertTrue(((AbstractButton) Gui.named(main.mainFrame.getJMenuBar(), "menuEventsTable")).isSelected());
		JTable table = p.getEventsTable();
		assertEquals(4, table.getRowCount());
		assertEquals("12.0000", table.getValueAt(2, OtdrEventsPanel.COLUMN_EVENT_DISTANCE_DIRECT).toString().replace(',', '.'));
		assertEquals("0.300", table.getValueAt(2, OtdrEventsPanel.COLUMN_EVENT_LOSS_DIRECT).toString().replace(',', '.'));
		String total = Gui.first(p, JTextField.class).getText().replace(',', '.');
		// The total field must start with the end-to-end loss converted from thousandths to dB,
		// formatted like the table.
		assertTrue(total, total.startsWith(String.format("%.3f", s.keyEvents.endToEndLoss / 1000f).replace(',', '.')));

		// choosing an event off screen brings it into view
		for (int i = 0; i < 8; i++)
			Gui.click(main, "menuZoomInX");
		Gui.edt(() -> p.setCurrentEventIndex(2));
		// The event's screen x is its sample offset from the first visible index times the pixel
		// step per sample.
		float x = s.getXStep() * (at(s, 12) - s.indexOffset);
		RfgView view = main.otdrWindow.getRfgBackGroundPanel().getRfgView();
		assertTrue(x > 0 && x < view.getWidth());
		Gui.click(main, "menuZoomOff");
		// The markers button switches to LSA loss mode and puts cursor 4 on the chosen event,
		// which allows one sample of rounding.
		Gui.edt(() -> ((AbstractButton) Gui.named(p, "buttonMarkers")).doClick());
		assertEquals(MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS, main.getMeasureMode());
		assertEquals(at(s, 12), s.cursor[4].getDataIndex(), 1);
		assertEquals(0.3, field(3), 0.03);

		AbstractButton move = (AbstractButton) Gui.named(p, "buttonMove");
		// The first click on Move enters a pending state that enables Cancel; the second click
		// commits, leaving the event count and the splice loss as they were.
		Gui.edt(() -> move.doClick());
		assertTrue(Gui.named(p, "buttonCancel").isEnabled());
		Gui.edt(() -> move.doClick());
		assertEquals(4, s.keyEvents.numberOfKeyEvents);
		assertEquals(300, s.keyEvents.events[2].eventLoss, 30);

		// Deleting the chosen splice shifts the end event up to index 2.
		Gui.edt(() -> ((AbstractButton) Gui.named(p, "buttonDelete")).doClick());
		assertEquals(3, table.getRowCount());
		assertEquals(20, km(s, 2), 0.01);

		assertTrue(p.isEventsOn());
		// The panel's first check box toggles whether events are shown.
		Gui.edt(() -> Gui.first(p, javax.swing.JCheckBox.class).doClick());
		assertFalse(p.isEventsOn());
		Gui.click(main, "menuEventsTable");
		assertFalse(p.isVisible());
	}

	@Test
	public void twoWayAveragesTheLossesOfBothEnds() throws Exception {
		SorFile s = open("fibre.sor");
		Gui.edt(() -> main.openSorFile(Gui.trace("fibre_reverse.sor"), 1));
		SorFile r = main.getSorFile(1);
		assertTrue(main.otdrControlPanel.isRfgChecked(0) && main.otdrControlPanel.isRfgChecked(1));
		Gui.click(main, "menuEventsDoAuto");
		Gui.edt(() -> main.setCurrentSorFileIndex(1));
		Gui.click(main, "menuEventsDoAuto");
		Gui.edt(() -> main.setCurrentSorFileIndex(0));
		assertEquals(4, r.keyEvents.numberOfKeyEvents);

		// The guard answers an OK dialog if one appears. A guard that has stopped running is taken
		// as proof that an error dialog was answered.
		Timer guard = Gui.answer("OK", new ArrayList<>());
		Gui.click(main, "menuEventsTwoWay");
		boolean noError = guard.isRunning();
		guard.stop();
		assertTrue("an error dialog showed", noError);
		assertTrue(main.isTwoWayChecked());
		SorFile.KeyEvents merged = main.getTwoWayKeyEvents();
		assertEquals(4, merged.numberOfKeyEvents);
		assertEquals(300, merged.events[2].eventLoss, 30);
		JTable table = main.otdrWindow.otdrEventsPanel.getEventsTable();
		assertEquals(4, table.getRowCount());
		assertEquals(8.0, r.recalcDistance(r.getTimeIndex(r.keyEvents.events[1].eventPropagationTime)), 0.01);

		// the far end sees a 0.1 dB splice: the merged loss is the mean of both
		Gui.edt(() -> {
			// Setting the far end's splice to 100 and re-running the two-way merge should give
			// (near loss + 100) / 2; with a 300 near-end loss that is 200.
			r.keyEvents.events[1].eventLoss = 100;
			main.menuEventsTwoWayChanged();
		});
		assertEquals((s.keyEvents.events[2].eventLoss + 100) / 2.0, main.getTwoWayKeyEvents().events[2].eventLoss, 1);
		// with no event near the splice at the far end, the near end's loss stands
		Gui.edt(() -> {
			// Once the far end's splice is deleted, no event lies near 12 km from that side, and
			// the merge keeps the near-end value unchanged.
			r.keyEvents.deleteEvent((short) 1);
			main.menuEventsTwoWayChanged();
		});
		assertEquals(s.keyEvents.events[2].eventLoss, main.getTwoWayKeyEvents().events[2].eventLoss);
	}

	@Test
	public void twoWayRowsFollowTheReferenceChosenInTheTraceList() throws Exception {
		SorFile s = open("fibre.sor");
		Gui.edt(() -> main.openSorFile(Gui.trace("fibre_reverse.sor"), 1));
		Gui.click(main, "menuEventsDoAuto");
		Gui.edt(() -> {
			// The near trace loses its splice, so it has 3 events while the reverse trace keeps 4;
			// the row count later shows which trace is the reference.
			s.keyEvents.deleteEvent((short) 2);
			main.setCurrentSorFileIndex(1);
		});
		Gui.click(main, "menuEventsDoAuto");
		Timer guard = Gui.answer("OK", new ArrayList<>());
		Gui.click(main, "menuEventsTwoWay");
		// choosing an empty slot makes trace 0 the reference
		Gui.edt(() -> Gui.first(main.otdrControlPanel, javax.swing.JList.class).setSelectedIndex(2));
		assertTrue("an error dialog showed", guard.isRunning());
		guard.stop();
		assertEquals(0, main.getReferenceSorFileIndex());
		OtdrEventsPanel p = main.otdrWindow.otdrEventsPanel;
		JTable table = p.getEventsTable();
		// The table follows the reference trace, showing its 3 events rather than the 4 of the
		// reverse trace.
		assertEquals(3, table.getRowCount());
		// Row 2 is selected first and then row 1, so Delete acts on the later selection: the
		// connector is removed and the end event becomes index 1.
		Gui.edt(() -> table.setRowSelectionInterval(2, 2));
		Gui.edt(() -> table.setRowSelectionInterval(1, 1));
		Gui.edt(() -> ((AbstractButton) Gui.named(p, "buttonDelete")).doClick());
		assertEquals(2, s.keyEvents.numberOfKeyEvents);
		assertEquals(20, km(s, 1), 0.01);
	}

	@Test
	public void templateComparisonFlagsLossAndShortFibre() throws Exception {
		// The template and the sample are loaded from the same file, so with these deviations the
		// first comparison raises no flag. The deviations are in thousandths: 0.1 dB on an event's
		// loss, 1 dB on reflectance and 0.5 dB on full loss.
		SorFile template = open("fibre.sor");
		Gui.click(main, "menuEventsDoAuto");
		template.isSVPReferenceParamsPresent = true;
		template.svpReferenceParams.lossDeviation = 100;
		template.svpReferenceParams.reflectanceDeviation = 1000;
		template.svpReferenceParams.lossCoefficientDeviation = 50;
		template.svpReferenceParams.fullLossDeviation = 500;
		Gui.edt(() -> main.openSorFile(Gui.trace("fibre.sor"), 1));
		SorFile sample = main.getSorFile(1);

		sample.doAnalysisByTemplateEvents(template);
		assertEquals(0, sample.keyEvents.flagOfComparisonWithTemplate);
		assertEquals(4, sample.keyEvents.numberOfKeyEvents);

		// the template's splice is 0.1 dB, so the sample's 0.3 dB splice is too lossy
		short spliceLoss = template.keyEvents.events[2].eventLoss;
		// A template splice of 0.1 dB against the sample's 0.3 dB differs by 0.2 dB, more than the
		// 0.1 dB allowed. The flag is set on the event and also on the whole comparison.
		template.keyEvents.events[2].eventLoss = 100;
		sample.doAnalysisByTemplateEvents(template);
		assertEquals(SorFile.KeyEventsItem.KEY_EVENT_FLAG_LOSS, sample.keyEvents.events[2].flagOfComparisonWithTemplate);
		assertEquals(SorFile.KeyEventsItem.KEY_EVENT_FLAG_LOSS, sample.keyEvents.flagOfComparisonWithTemplate);

		// the template's fibre ends at 22 km, so the sample's ends 2 km short
		template.keyEvents.events[2].eventLoss = spliceLoss;
		// getIndexTime turns the sample index for 22 km into a propagation time, moving the
		// template's end event 2 km past the sample's. The breakage is then reported at the
		// sample's 20 km end.
		template.keyEvents.events[3].eventPropagationTime = Math.round(template.getIndexTime(at(template, 22)));
		sample.doAnalysisByTemplateEvents(template);
		assertEquals(SorFile.KeyEventsItem.KEY_EVENT_FLAG_FIBER_BREAKAGE, sample.keyEvents.flagOfComparisonWithTemplate);
		assertEquals(20, sample.keyEvents.breakageDistanceKM, 0.01);

		// the template's fibre ends at 18 km: the sample is longer; its full loss is 1 dB over
		template.keyEvents.events[3].eventPropagationTime = Math.round(template.getIndexTime(at(template, 18)));
		// The template now ends at 18 km and its full loss drops by 1 dB. That exceeds the 0.5 dB
		// full-loss deviation, so both flags are combined in the result.
		template.keyEvents.endToEndLoss -= 1000;
		sample.doAnalysisByTemplateEvents(template);
		assertEquals(SorFile.KeyEventsItem.KEY_EVENT_FLAG_TEMPLATE_IS_SHORTER | SorFile.KeyEventsItem.KEY_EVENT_FLAG_FULL_LOSS,
				sample.keyEvents.flagOfComparisonWithTemplate);
	}
}
