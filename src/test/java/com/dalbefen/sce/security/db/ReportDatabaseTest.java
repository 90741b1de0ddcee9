/*
 * Robolectric tests of ReportDatabase against its real SQLite file. Before each test, both tables
 * are emptied and strict mode is switched off, so no test sees another's rows or setting. Reports
 * are built by small helpers that always give the rate "high risk" and the lib "sms-lib". The
 * tests check the scan summary, event text, order and trimming, report round trips, the priority
 * and ignore lists, collection against installed apps, deletions and the rebuild of an older file.
 */
package com.dalbefen.sce.security.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.dalbefen.sce.security.model.EventRecord;
import com.dalbefen.sce.security.model.ReportRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Robolectric supplies the application context, the default preferences and the package manager
 * that ReportDatabase and SecurityUtil use.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseTest {

    /** ReportDatabase keeps the first context for the whole run, so the tests keep it too. */
    private static Context context;
    private ReportDatabase db;

    @Before
    public void emptyTables() {
        if (null == context) {
            context = RuntimeEnvironment.getApplication();
        }
        db = ReportDatabase.getInstance(context);
        // A direct handle on the same file, so the rows can be wiped without going through
        // ReportDatabase's own methods.
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.delete("app_report", null, null);
        sql.delete("event", null, null);
        sql.close();
        // Reset on every run, because a test that switches strict mode on would otherwise change
        // the counts in the tests that follow.
        setStrictMode(false);
    }

    @Test
    public void recordEventSummarisesReportsOutsideStrictModeAndStoresFixedTexts() throws Exception {
        // Unflagged H 5, 10 and 20 with two flagged rows give safe 4 and threat 1; H 15 with
        // AF 1 adds one threat and one adware.
        db.saveReports(Arrays.asList(report("a", 5, 0), report("b", 10, 0), report("c", 20, 0),
                report("d", 15, 1), flagged(report("e", 20, 0)), flagged(report("f", 0, 0))));

        // The returned record is also the one stored, as the check against latest() shows.
        EventRecord summary = db.recordEvent(100);

        assertEquals(100, summary.type);
        assertEquals("6 apps scanned: 4 safe, 2 threats, 1 adware.", summary.event);
        assertEquals(summary.event, latest().event);
        // The pauses give each event a later time than the one before, so latest() picks the event
        // just written.
        Thread.sleep(2);
        assertEquals("App activated", db.recordEvent(1000).event);
        Thread.sleep(2);
        assertEquals("Phone boost done", db.recordEvent(1005).event);
        assertEquals("Phone boost done", latest().event);
        // A type with no fixed text gets an empty string.
        assertEquals("", db.recordEvent(7).event);
    }

    @Test
    public void scanSummaryInStrictModeUsesThresholdZero() {
        // Unflagged H 0, 5 and 20 with one flagged row give safe 2 and threat 2.
        setStrictMode(true);
        db.saveReports(Arrays.asList(report("a", 0, 0), report("b", 5, 0), report("c", 20, 0),
                flagged(report("d", 20, 0))));

        // In strict mode the priority-5 row now counts as a threat: 2 safe rows (0 and 5 are not
        // both safe here, only the lower two outside strict mode) is what the expected text shows.
        assertEquals("4 apps scanned: 2 safe, 2 threats, 0 adware.", db.recordEvent(100).event);
    }

    @Test
    public void addEventFormatsActionsAndSkipsARepeatOfTheNewest() throws Exception {
        // Each insert returns a positive id; 101, 102 and 103 become "Removed", "Ignored" and "No
        // longer ignored" before "rate (lib)".
        assertTrue(db.addEvent(101, "high risk", "sms-lib") > 0);
        Thread.sleep(2);
        assertTrue(db.addEvent(102, "high risk", "sms-lib") > 0);
        Thread.sleep(2);
        assertTrue(db.addEvent(103, "high risk", "sms-lib") > 0);
        Thread.sleep(2);
        // The same type and text as the newest event is refused with -1, and nothing is stored.
        assertEquals(-1, db.addEvent(103, "high risk", "sms-lib"));

        // Newest first, so the three stored texts come back in reverse order of adding.
        assertEquals(Arrays.asList("No longer ignored high risk (sms-lib)", "Ignored high risk (sms-lib)",
                "Removed high risk (sms-lib)"), texts(db.getEvents(null)));

        // The same text as an older event is stored again once another one came in between.
        Thread.sleep(2);
        // A 101 event with the same text is accepted, because the newest event is now a 103, so
        // the log holds four rows.
        assertTrue(db.addEvent(101, "high risk", "sms-lib") > 0);
        assertEquals(4, db.getEvents(null).size());
    }

    @Test
    public void getEventsGivesNewestFirstAndClearEventsEmptiesTheLog() throws Exception {
        db.recordEvent(1000);
        Thread.sleep(2);
        EventRecord newest = db.recordEvent(1005);

        // The argument limits the count as a string: "1" gives only the newest event.
        List events = db.getEvents("1");
        assertEquals(1, events.size());
        EventRecord event = (EventRecord) events.get(0);
        assertEquals(1005, event.type);
        assertEquals(newest.time, event.time);
        assertEquals(2, db.getEvents(null).size());

        // The test expects 0 from clearEvents here, and an empty log afterwards.
        assertEquals(0, db.clearEvents());
        assertTrue(db.getEvents(null).isEmpty());
    }

    @Test
    public void the101stEventTrimsTheThirtyEarliest() {
        // Types 0 to 100 make 101 events, each with its own type, so the survivors can be told
        // apart by type.
        for (int type = 0; type <= 100; type++) {
            db.recordEvent(type);
        }

        HashSet types = new HashSet();
        for (Iterator iterator = db.getEvents(null).iterator(); iterator.hasNext();) {
            types.add(((EventRecord) iterator.next()).type);
        }
        // 101 events less the 30 earliest leaves 71: types 30 to 100.
        assertEquals(71, types.size());
        for (int type = 30; type <= 100; type++) {
            assertTrue(types.contains(type));
        }
    }

    @Test
    public void reportsComeBackAsSaved() {
        ReportRecord rec = report("com.example.a", 20, 3);
        rec.source = "store";
        rec.ads = "banner";
        rec.desc = "reads SMS";
        rec.deployDate = "2026-01-02";
        rec.date = "2026-02-03";
        rec.recognize = 4;
        rec.status = 2;
        rec.rateType = 5;
        rec.installNum = 6;
        rec.channelType = 7;
        rec.privacyType = 8;
        rec.featureType = 9;
        rec.analysisType = 10;
        rec.toplibType = 11;
        rec.detailReport = 12;
        rec.label = Arrays.asList("spy");
        rec.installNumber = Arrays.asList("1000+");
        rec.channel = Arrays.asList("web");
        rec.privacy = Arrays.asList(" contacts", "", null, "sms ", "contacts");
        rec.feature = Arrays.asList("camera");
        rec.reportTypeContent = Arrays.asList("trojan");
        rec.analysisContent = Arrays.asList("sends SMS");
        rec.detailReportContent = Arrays.asList("line 1", "line 2");
        // Same reportId as rec, saved before it, so its priority 10 and reportType 0 must not
        // survive.
        ReportRecord older = report("com.example.a", 10, 0);

        // A repeated reportId keeps one row, the one saved last.
        db.saveReports(Arrays.asList(older, report("com.example.b", 10, 0), rec));
        // insertReport adds a single row and returns a positive id for it.
        assertTrue(db.insertReport(report("com.example.c", 10, 0)) > 0);

        // Three rows: a, b and c, since the two saves of a share one row.
        assertEquals(3, db.countAllReports());
        ReportRecord back = db.getReport("com.example.a");
        assertEquals(Arrays.asList("store", "banner", "reads SMS", "2026-01-02", "2026-02-03"),
                Arrays.asList(back.source, back.ads, back.desc, back.deployDate, back.date));
        // flagged comes back as 0, the default, because rec never set it.
        assertEquals(Arrays.asList(4, 2, 0, 20, 5, 6, 7, 8, 9, 3, 10, 11, 12),
                Arrays.asList(back.recognize, back.status, back.flagged, back.priority, back.rateType,
                        back.installNum, back.channelType, back.privacyType, back.featureType, back.reportType,
                        back.analysisType, back.toplibType, back.detailReport));
        assertEquals(Arrays.asList(rec.rateContent, rec.label, rec.installNumber, rec.channel,
                rec.reportTypeContent, rec.analysisContent, rec.toplibContent, rec.detailReportContent),
                Arrays.asList(back.rateContent, back.label, back.installNumber, back.channel,
                        back.reportTypeContent, back.analysisContent, back.toplibContent, back.detailReportContent));
        // Only privacy comes back changed: " contacts", "", null, "sms " and "contacts" give
        // "contacts" and "sms", the same result as SecurityUtil.normalize.
        assertEquals(Arrays.asList("contacts", "sms"), back.privacy);

        List all = db.getAllReports();
        // Row order follows the saves: a was last saved after b, so it comes second, and c,
        // inserted afterwards, comes last.
        assertEquals(Arrays.asList("com.example.b", "com.example.a", "com.example.c"), ids(all));
        // A list that was never set comes back as an empty list, not null.
        assertEquals(new ArrayList(), ((ReportRecord) all.get(1)).feature);
    }

    @Test
    public void priorityListsSplitByHAndReportTypeAndLeaveOutFlaggedRows() {
        db.saveReports(Arrays.asList(report("h20", 20, 0), report("h15af0", 15, 0), report("h15af2", 15, 2),
                report("h15neg", 15, -1), report("h10", 10, 0), flagged(report("flagged", 20, 0)),
                flagged(report("flagged15", 15, 2))));

        // Priority 20, and priority 15 with reportType 0, go to high; 15 with reportType 2 goes to
        // medium; 10 goes to low. The reportType -1 row and the flagged rows go to none of these
        // lists.
        assertEquals(Arrays.asList("h20", "h15af0"), ids(db.getHighPriorityReports()));
        assertEquals(Arrays.asList("h15af2"), ids(db.getMediumPriorityReports()));
        assertEquals(Arrays.asList("h10"), ids(db.getLowPriorityReports()));
        // The test checks only that h20 comes first and that the five unflagged rows are all
        // present; it leaves the order of the rest open.
        List unhandled = ids(db.getUnhandledReports(">"));
        assertEquals("h20", unhandled.get(0));
        assertEquals(new HashSet(Arrays.asList("h20", "h15af0", "h15af2", "h15neg", "h10")), new HashSet(unhandled));
    }

    @Test
    public void ignoreListMarksUnmarksAndSurvivesDeleteUnmarked() {
        db.saveReports(Arrays.asList(report("a", 20, 0), report("b", 20, 0)));

        // Status 1 moves a report from the high list onto the marked list.
        db.updateReportStatus("a", 1);
        assertEquals(Arrays.asList("a"), ids(db.getMarkedReports()));
        assertEquals(Arrays.asList("b"), ids(db.getHighPriorityReports()));
        db.updateReportStatus("a", 0);
        assertTrue(db.getMarkedReports().isEmpty());

        db.updateReportStatus("b", 1);
        // The first call removes a, which is unmarked, and returns true; the second finds nothing
        // to delete and returns false. The marked b stays in both cases.
        assertTrue(db.deleteUnmarkedReports());
        assertFalse(db.deleteUnmarkedReports());
        assertEquals(Arrays.asList("b"), ids(db.getAllReports()));
    }

    @Test
    public void collectReportsDropsRemovedAppsAndHidesHandledOnes() {
        ReportDatabaseExample.install(context, "installed", true);
        ReportDatabaseExample.install(context, "disabled", false);
        ReportDatabaseExample.install(context, "enabled", true);
        // Six rows: two status-1 reports at priority 20, one installed and one never installed;
        // two status-2 reports at priority 15, one disabled and one enabled; a priority-10 row;
        // and a flagged row.
        db.saveReports(Arrays.asList(status(report("installed", 20, 0), 1), status(report("removed", 20, 0), 1),
                status(report("disabled", 15, 1), 2), status(report("enabled", 15, 1), 2), report("low", 10, 0),
                flagged(report("flagged", 20, 0))));

        List sizes = new ArrayList();
        List list = new ArrayList();
        db.collectReports(sizes, list);

        // The disabled app is hidden from the list, and the low row is left out while strict mode
        // is off.
        assertEquals(Arrays.asList("installed", "enabled"), ids(list));
        // Counts are 1 high, 1 medium and 0 low, then 5 rows: the 6 saved rows less the one for
        // the app that is not installed.
        assertEquals(Arrays.asList(1, 1, 0, 5), sizes);
        // The row for the missing app was deleted; getReport then gives a record whose reportId is
        // null rather than null itself.
        assertNull(db.getReport("removed").reportId);
        assertEquals("disabled", db.getReport("disabled").reportId);
        EventRecord event = latest();
        assertEquals(101, event.type);
        // Dropping the missing app logged a 101 event built from its rate and lib lists.
        assertEquals("Removed high risk (sms-lib)", event.event);

        setStrictMode(true);
        sizes.clear();
        list.clear();
        db.collectReports(sizes, list);
        assertEquals(Arrays.asList("installed", "enabled", "low"), ids(list));
        // With strict mode on, the priority-10 row joins the list and the low count becomes 1; the
        // row count stays at 5.
        assertEquals(Arrays.asList(1, 1, 1, 5), sizes);
    }

    @Test
    public void deletesReportWhetherARowWent() {
        db.saveReports(Arrays.asList(report("a", 20, 0), report("h10", 10, 0), status(report("two", 20, 0), 2),
                status(report("three", 20, 0), 3)));

        assertTrue(db.deleteReport("a"));
        assertFalse(db.deleteReport("a"));
        assertNull(db.getReport("a").reportId);
        // Removes the priority-10 row h10; after that, the status-2 delete leaves only "three".
        assertTrue(db.deleteReportsWithH10());
        assertFalse(db.deleteReportsWithH10());
        assertTrue(db.deleteStatusTwoReports());
        assertFalse(db.deleteStatusTwoReports());
        assertEquals(Arrays.asList("three"), ids(db.getAllReports()));
        assertTrue(db.deleteStatusThreeReports());
        assertFalse(db.deleteStatusThreeReports());
        assertEquals(0, db.countAllReports());
    }

    @Test
    public void anOlderVersionIsRebuiltEmpty() {
        db.saveReports(Arrays.asList(report("a", 20, 0)));
        db.recordEvent(1000);
        // Opens the file ReportDatabase uses, "scdb", directly, apart from the helper.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(context.getDatabasePath("scdb").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Setting the stored version to 2 makes the next access through db find both tables empty,
        // with the saved report and the event gone.
        sql.setVersion(2);
        sql.close();

        assertEquals(0, db.countAllReports());
        assertTrue(db.getEvents(null).isEmpty());
    }

    private EventRecord latest() {
        // The newest event only, through the "1" limit.
        return (EventRecord) db.getEvents("1").get(0);
    }

    /**
     * Every report gets the rate "high risk" and the lib "sms-lib", which is why the event texts
     * read "... high risk (sms-lib)".
     */
    private static ReportRecord report(String pkg, int priority, int reportType) {
        ReportRecord rec = new ReportRecord();
        rec.reportId = pkg;
        rec.priority = priority;
        rec.reportType = reportType;
        rec.rateContent = Arrays.asList("high risk");
        rec.toplibContent = Arrays.asList("sms-lib");
        return rec;
    }

    private static ReportRecord flagged(ReportRecord rec) {
        rec.flagged = 1;
        return rec;
    }

    private static ReportRecord status(ReportRecord rec, int status) {
        rec.status = status;
        return rec;
    }

    private static List ids(List reports) {
        List ids = new ArrayList();
        for (Iterator iterator = reports.iterator(); iterator.hasNext();) {
            ids.add(((ReportRecord) iterator.next()).reportId);
        }
        return ids;
    }

    private static List texts(List events) {
        List texts = new ArrayList();
        for (Iterator iterator = events.iterator(); iterator.hasNext();) {
            texts.add(((EventRecord) iterator.next()).event);
        }
        return texts;
    }

    private static void setStrictMode(boolean strict) {
        // commit writes the setting at once, so ReportDatabase reads the new value on its very
        // next call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("strict_mode", strict).commit();
    }
}
