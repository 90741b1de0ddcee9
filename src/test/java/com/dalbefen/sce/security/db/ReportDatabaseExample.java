/*
 * Runs the whole flow once and prints each stage. Two apps go into Robolectric's package manager
 * and five reports are saved. Then the scan summary, the collected list with its sizes, an ignore
 * of one report and the full event log are printed, in that order. Nothing is asserted: the output
 * goes to standard out.
 */
package com.dalbefen.sce.security.db;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalbefen.sce.security.model.EventRecord;
import com.dalbefen.sce.security.model.ReportRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The README's example: Robolectric plays the phone, ReportDatabase does the rest.
 * Run with: mvn -q test -Dtest=ReportDatabaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The host's part: one app installed, one installed but disabled by the user.
        install(context, "com.example.notes", true);
        // Installed but disabled, so SecurityUtil.isPackageHandled is true for it; three of the
        // five report ids are not installed at all.
        install(context, "com.example.flashlight", false);

        ReportDatabase db = ReportDatabase.getInstance(context);
        List reports = new ArrayList();
        // Arguments are package, priority, reportType, status, rate text and lib text.
        reports.add(report("com.example.smsthief", 20, 0, 1, "premium SMS", "sms-lib"));
        reports.add(report("com.example.notes", 20, 1, 1, "tracks location", "geo-lib"));
        reports.add(report("com.example.flashlight", 15, 2, 2, "shows ads", "ad-lib"));
        reports.add(report("com.example.wallpaper", 15, 1, 0, "shows ads", "banner-lib"));
        reports.add(report("com.example.calculator", 10, 0, 0, "reads contacts", "none"));
        db.saveReports(reports);

        System.out.println("summary: " + db.recordEvent(100).event);

        List sizes = new ArrayList();
        List collected = new ArrayList();
        // Fills sizes with four numbers, printed as the high, medium and low counts and the row
        // count, and fills collected with the reports to show.
        db.collectReports(sizes, collected);
        System.out.println("sizes (high, medium, low, rows): " + sizes);
        for (Iterator iterator = collected.iterator(); iterator.hasNext();) {
            System.out.println("collected: " + ((ReportRecord) iterator.next()).reportId);
        }

        // Status 1 marks the report as ignored; the 102 event then logs "Ignored shows ads
        // (banner-lib)", the format the tests check.
        db.updateReportStatus("com.example.wallpaper", 1);
        db.addEvent(102, "shows ads", "banner-lib");

        System.out.println("event log:");
        // A null limit lists every event, newest first.
        for (Iterator iterator = db.getEvents(null).iterator(); iterator.hasNext();) {
            EventRecord event = (EventRecord) iterator.next();
            System.out.println("  " + event.time + "  " + event.type + "  " + event.event);
        }
    }

    /** Installs pkg in Robolectric's package manager, enabled or disabled by the user. */
    static void install(Context context, String pkg, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        // From here Robolectric's shadow package manager answers getPackageInfo and
        // getApplicationInfo for pkg.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static ReportRecord report(String pkg, int priority, int reportType, int status, String rate, String lib) {
        ReportRecord rec = new ReportRecord();
        rec.reportId = pkg;
        rec.priority = priority;
        rec.reportType = reportType;
        rec.status = status;
        // Single-item lists, so the joined event text is just that item.
        rec.rateContent = Arrays.asList(rate);
        rec.toplibContent = Arrays.asList(lib);
        return rec;
    }
}
