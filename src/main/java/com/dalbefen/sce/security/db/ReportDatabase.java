/*
 * Stores scan reports and an event log in a local SQLite database, reached through one shared
 * helper instance. Each query and update method is synchronized on that instance, opens a readable
 * or writable handle, does its work and closes the handle in a finally block, so calls never
 * overlap and one method may safely call another. Report rows are keyed by the unique text column
 * A. Inserts encode several text fields through SecurityUtil, and every read maps cursor columns
 * by position into a ReportRecord, decoding the same fields. Event writes are followed by a trim
 * step that keeps the event table bounded. collectReports splits unflagged reports into high,
 * medium and low lists and drops entries based on SecurityUtil package checks.
 */
package com.dalbefen.sce.security.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalbefen.sce.security.model.EventRecord;
import com.dalbefen.sce.security.model.ReportRecord;
import com.dalbefen.sce.security.util.ActionHandler;
import com.dalbefen.sce.security.util.SecurityUtil;
import com.wangav.mtm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton SQLiteOpenHelper over the database file "scdb" at schema version 3, holding four
 * tables: app_report, event, sim and people.
 */
public class ReportDatabase extends SQLiteOpenHelper {
    
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * helper whose construction is not yet visible.
     */
    private static volatile ReportDatabase instance = null;
    /**
     * Used for string resources, the locale for date formatting and SecurityUtil calls. It is the
     * context from the first getInstance call, and later calls never replace it.
     */
    private Context context;

    private ReportDatabase(Context context) {
        // Raising this version number makes the framework call onUpgrade on the next open, and
        // onUpgrade drops every table.
        super(context, "scdb", null, 3);
        this.context = context;
    }
    
    /**
     * The outer null check skips the lock once the helper exists. The inner check stops two
     * threads that both passed the outer check from each building a helper. The context argument
     * is ignored after the first successful call.
     */
    public static ReportDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportDatabase.class) {
                if (instance == null) {
                    instance = new ReportDatabase(context);
                }
            }
        }
        
        return instance;
    }
    
    /**
     * Runs when the database file is first created and again from onUpgrade after the drops. IF
     * NOT EXISTS lets it run over tables that already exist without failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because A is UNIQUE, replace() with an existing A deletes the old row and inserts a new
        // one. That new row gets a fresh A0, and any column not supplied is left NULL.
        // AUTOINCREMENT keeps A0 rising and never reuses it, so ordering by A0 follows the order
        // of the latest inserts.
        db.execSQL("CREATE TABLE IF NOT EXISTS app_report(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A TEXT UNIQUE, B TEXT, C TEXT, D TEXT,E DATE, F DATE, G INTEGER, ZA INTEGER, ZB INTEGER, H INTEGER, I INTEGER,J INTEGER,K INTEGER,L TEXT,M TEXT,N TEXT,O TEXT,P INTEGER,Q INTEGER,R TEXT,S TEXT,T INTEGER,U INTEGER,V TEXT,W TEXT,X INTEGER,Y INTEGER,Z TEXT,AA TEXT,AB INTEGER,AC INTEGER,AD TEXT,AE TEXT,AF INTEGER,AG INTEGER,AH TEXT,AI TEXT,AJ INTEGER,AK INTEGER,AL TEXT,AM TEXT,AN INTEGER,AO INTEGER,AP TEXT,AQ TEXT,AR INTEGER,AAS INTEGER,AT TEXT,AU TEXT,AV TEXT,AW TEXT,AX TEXT,AY TEXT,AZ TEXT,BA TEXT,BB TEXT,BC TEXT,BD TEXT)");
        // recordEvent and addEvent write the type code into A, the time in milliseconds into B and
        // the text into C.
        db.execSQL("CREATE TABLE IF NOT EXISTS event(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A INTEGER, B LONG, C TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sim(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A LONG, B INTEGER, C TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS people(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A TEXT UNIQUE, B INTEGER, C INTEGER, D TEXT)");
    }

    
    /**
     * Any version change discards all stored reports and events instead of migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS app_report");
        db.execSQL("DROP TABLE IF EXISTS event");
        db.execSQL("DROP TABLE IF EXISTS sim");
        db.execSQL("DROP TABLE IF EXISTS people");
       
        onCreate(db);
    }
    
    /**
     * Returns true only when at least one row was removed. It returns false both when nothing
     * matched and when the delete threw, because ret then stays -1. Exceptions are swallowed.
     */
    public final synchronized boolean deleteReportsWithH10() {
        SQLiteDatabase db = null;
        long ret = -1;

        try {
            db = getWritableDatabase();
            String where = "H=?";
            String[] whereArgs = new String[] {
                    "10"
            };
            // The bound "10" is compared with the INTEGER column H. SQLite applies the column's
            // numeric affinity to it, so it matches rows that store the integer 10.
            ret = db.delete("app_report", where, whereArgs);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return ret > 0;
    }
    
    /**
     * Same pattern as deleteReportsWithH10, matching rows whose ZA is 2. It returns false when no
     * row matched or the delete failed.
     */
    public final synchronized boolean deleteStatusTwoReports() {
        SQLiteDatabase db = null;
        long ret = -1;

        try {
            db = getWritableDatabase();
            String where = "ZA=?";
            String[] whereArgs = new String[]{"2"};
            ret = db.delete("app_report", where, whereArgs);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return ret > 0;
    }
    
    public final synchronized boolean deleteStatusThreeReports() {
        SQLiteDatabase db = null;
        long ret = -1;

        try {
            db = getWritableDatabase();
            // The value is written straight into the WHERE text, so the delete below passes no
            // arguments.
            String where = "ZA=3";
            // 删除status为3的记录
            ret = db.delete("app_report", where, null);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return ret > 0;
    }
    
    /**
     * Returns -1 when any exception is thrown. The cursor is closed before the database handle.
     */
    public final synchronized int clearEvents() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int rows = 0;
        
        try {
            db = getWritableDatabase();
            String sqlDel = "DELETE FROM event";
            cursor = db.rawQuery(sqlDel, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rows = cursor.getInt(0);
            }
        } catch (SQLiteException e) {
             rows = -1;
        } catch (Exception e) {
             rows = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rows;
    }
    
    /**
     * Returns events newest first by timestamp B. The limit text becomes the LIMIT clause, so "20"
     * yields at most 20 rows, and null means no limit. On failure it returns null rather than an
     * empty list, so callers must check for null.
     */
    public final synchronized List getEvents(String limit) {
        SQLiteDatabase db = null;     
        // Formats as abbreviated month, day and a 12-hour time with an AM/PM marker, using the
        // locale of the current configuration.
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale); // 日期转换类
        List rec = new ArrayList();
        Cursor cursor = null;
        
        try {
            db = getReadableDatabase();
            // The projection order fixes the positions read below: A is 1, B is 2 and C is 3.
            cursor = db.query("event", new String[]{"A0","A","B","C"},null,null,null,null,"B DESC", limit);
 
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                EventRecord event = new EventRecord();

                event.type = cursor.getInt(1);
                event.time = dateFormat.format(new Date(cursor.getLong(2)));
                event.event = cursor.getString(3);

                rec.add(event);
            }
        } catch (SQLiteException e) {
            rec = null;
        } catch (Exception e) {
            rec = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rec;
    }
    
    /**
     * Always returns a non-null EventRecord. When the table is empty or the query fails, its
     * fields keep their initial values, which is why addEvent checks event.event for null.
     */
    private synchronized EventRecord getLatestEvent() {
        SQLiteDatabase db = null;     
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale); // 日期转换类
        EventRecord event = new EventRecord();
        Cursor cursor = null;
        
        try {
            db = getReadableDatabase();
            // Sorting by B descending with a limit of "1" returns only the event with the largest
            // timestamp.
            cursor = db.query("event", new String[]{"A0","A","B","C"},null,null,null,null,"B DESC", "1");
 
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                event.type = cursor.getInt(1);
                event.time = dateFormat.format(new Date(cursor.getLong(2)));
                event.event = cursor.getString(3);
            }
        } catch (SQLiteException e) {
    
        } catch (Exception e) {
     
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return event;
    }
    
    /**
     * Builds the text for a type code, stores it with the current time, trims the table and
     * returns the record built in memory. That record is returned even when the insert failed.
     */
    public final synchronized EventRecord recordEvent(int type) {
        String sEvent = "";
        
        switch (type) {
            // Counts come from separate helper calls. Each one opens and closes the database
            // itself, and because Java monitors are reentrant they run while this method still
            // holds the lock. A failed count contributes -1 to the sums.
            case 100:
                // In strict mode, safe means H = 0 plus flagged rows, and threat means H > 0.
                // Example: unflagged rows with H 0, 10, 15 and 20, plus one flagged row, give safe
                // 1+1 = 2 and threat 3.
                if (SecurityUtil.isStrictMode(context)) {
                    sEvent = String.format(context.getResources().getString(R.string.event_security_scanned), countAllReports()) 
                            + String.format(context.getResources().getString(R.string.event_security_safe), countPendingReports("=", 0) + countFlaggedReports()) 
                            + context.getResources().getString(R.string.comma) 
                            + String.format(context.getResources().getString(R.string.event_security_threat), countPendingReports(">", 0)) 
                            + context.getResources().getString(R.string.comma)
                            + String.format(context.getResources().getString(R.string.event_security_adware), getMediumPriorityReports().size())
                            + context.getResources().getString(R.string.peroid);
                } else {
                    // In the other mode the threshold is 10. With the same five rows, safe is 2+1
                    // = 3 (H 0 and 10 plus the flagged row) and threat is 2 (H 15 and 20).
                    sEvent = String.format(context.getResources().getString(R.string.event_security_scanned), countAllReports())
                             + String.format(context.getResources().getString(R.string.event_security_safe), countPendingReports("<=", 10) + countFlaggedReports())
                             + context.getResources().getString(R.string.comma)
                             + String.format(context.getResources().getString(R.string.event_security_threat), countPendingReports(">", 10))
                             + context.getResources().getString(R.string.comma)
                             + String.format(context.getResources().getString(R.string.event_security_adware), getMediumPriorityReports().size())
                             + context.getResources().getString(R.string.peroid);                    
                }
                break;
                
            case 1000:
                sEvent = context.getResources().getString(R.string.event_app_actived);
                break;
                
            case 1005:
                sEvent = context.getResources().getString(R.string.phone_boost);
                break;
                
            // Any type code other than 100, 1000 and 1005 keeps its initial text.
            default:
                sEvent = "";
                break;                
        }

        // The returned time is formatted from the same milliseconds value that is stored in B, so
        // the in-memory record matches the stored row.
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale); // 日期转换类
        long current = System.currentTimeMillis();
        EventRecord rec = new EventRecord();
        SQLiteDatabase db = null;
        
        rec.type = type;
        rec.event = sEvent;
        rec.time = dateFormat.format(new Date(current));
        
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("A", type);
            values.put("B", current);
            values.put("C", sEvent);
            // No A0 is supplied and event has no other unique column, so this replace always
            // inserts a new row.
            db.replace("event", null, values);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        // Runs after the handle above is closed, and trimEvents opens its own handle.
        trimEvents();
        
        return rec;
    }
    
    /*
     * keep the event table small: once it holds more than 100 rows, drop the 30 oldest.
     */
    private synchronized int trimEvents() {
        Cursor cursor = null;
        int rows = 0;
        
        // countEvents returns -1 on failure, which is not above 100, so a failed count never
        // triggers a delete. When no trim happens, the method returns 0.
        if (countEvents() > 100) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // The 30 smallest A0 values are the 30 earliest inserted rows, because
                // AUTOINCREMENT ids only rise. Example: 101 rows leave 71.
                String sqlDel = "DELETE FROM event WHERE A0 IN (  SELECT A0 FROM event ORDER BY A0 LIMIT 30 )";
                cursor = db.rawQuery(sqlDel, null);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    rows = cursor.getInt(0);
                }
            } catch (SQLiteException e) {
                 rows = -1;
            } catch (Exception e) {
                 rows = -1;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db && db.isOpen()) {
                    db.close();
                }
            }
        }
        
        return rows;
    }
    
    /**
     * Counts rows whose ZB is 1. A0 is the primary key, so COUNT(DISTINCT A0) equals the row
     * count. Returns -1 on failure.
     */
    private synchronized int countFlaggedReports() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int rows = 0;
        
        try {
            final String sqlRawCount = "SELECT COUNT (DISTINCT A0) FROM app_report WHERE ZB = 1";
            
            db = getReadableDatabase();
            cursor = db.rawQuery(sqlRawCount, null);
            
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rows = cursor.getInt(0); 
            }
        } catch (SQLiteException e) {
            rows = -1;
        } catch (Exception e) {
            rows = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rows;
    }
    
    /**
     * Gives the row count of event for trimEvents, or -1 on failure.
     */
    private synchronized int countEvents() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int rows = 0;
        
        try {
            final String sqlRawCount = "SELECT COUNT (DISTINCT A0) FROM event";
            
            db = getReadableDatabase();
            cursor = db.rawQuery(sqlRawCount, null);
            
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rows = cursor.getInt(0); 
            }
        } catch (SQLiteException e) {
            rows = -1;
        } catch (Exception e) {
            rows = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rows;
    }
    
    /*
     * count reports that are not flagged and whose priority (H) matches the given comparison.
     */
    private synchronized int countPendingReports(String operator, int priority) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int rows = 0;
        
        try {
            // Both arguments are pasted into the SQL text as given, so operator must be a valid
            // SQL comparison. Example: ("<=", 10) gives "WHERE H <= 10 AND ZB = 0".
            final String sqlRawCount = "SELECT COUNT (DISTINCT A0) FROM app_report WHERE H " + operator + " " + priority + " AND ZB = 0";
            
            db = getReadableDatabase();
            cursor = db.rawQuery(sqlRawCount, null);
            
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rows = cursor.getInt(0); 
            }
        } catch (SQLiteException e) {
            rows = -1;
        } catch (Exception e) {
            rows = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rows;
    }
    
    /**
     * Counts every app_report row whatever its H, ZA or ZB, or returns -1 on failure.
     * collectReports reports this total alongside the list sizes.
     */
    public final synchronized int countAllReports() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int rows = 0;
        
        try {
            final String sqlRawCount = "SELECT COUNT (DISTINCT A0) FROM app_report";
            
            db = getReadableDatabase();
            cursor = db.rawQuery(sqlRawCount, null);
            
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rows = cursor.getInt(0); 
            }
        } catch (SQLiteException e) {
            rows = -1;
        } catch (Exception e) {
            rows = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return rows;
    }
    
    /**
     * Returns rows whose ZB is 1, ordered by A0. Because replace() gives a re-saved report a new
     * A0, that report moves to the end. Returns null on failure.
     */
    public final synchronized List getMarkedReports() {
        SQLiteDatabase db = null;
        List appRecs = new ArrayList();
        ReportRecord rec = null;
        Cursor cursor = null;
        
        try {            
            db = getReadableDatabase();
            // The reads below use positions, not names, in this list. D is last at 49, H is at 9
            // and AF is at 33. Any change to the list must shift the getInt and getString indexes
            // in the same way, here and in the other report queries.
            cursor = db.query("app_report",
                              new String[]{"A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "H", "I", "J", "K", "L", "M", "N", "O",
                              "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "AA", "AB", "AC", "AD", "AE", "AF", "AG",
                              "AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO", "AP", "AQ", "AR", "AAS", "AT", "AU", "D"}, 
                              "ZB=?", 
                              new String[]{ "1" }, 
                              null, 
                              null, 
                              "A0", 
                              null);
 
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rec = new ReportRecord();
                rec.reportId = cursor.getString(1);
                rec.source = cursor.getString(2);
                rec.ads = cursor.getString(3);
                rec.deployDate = cursor.getString(4);
                rec.date = cursor.getString(5);
                rec.recognize = cursor.getInt(6);
                rec.status = cursor.getInt(7);
                rec.flagged = cursor.getInt(8);
                rec.setPriority(cursor.getInt(9));
                rec.setRateType(cursor.getInt(11));
                // Text columns written through SecurityUtil.encode are read back through
                // SecurityUtil.decode. Columns stored as plain values, such as A, B, C and D, are
                // read directly.
                rec.rateContent = SecurityUtil.decode(cursor.getString(13));
                rec.label = SecurityUtil.decode(cursor.getString(15));
                rec.setInstallNum(cursor.getInt(17));
                rec.installNumber = SecurityUtil.decode(cursor.getString(19));
                rec.setChannelType(cursor.getInt(21));
                rec.channel = SecurityUtil.decode(cursor.getString(23));
                rec.setPrivacyType(cursor.getInt(25));
                rec.privacy = SecurityUtil.decode(cursor.getString(27));
                rec.setFeatureType(cursor.getInt(29));
                rec.feature = SecurityUtil.decode(cursor.getString(31));
                rec.reportType = cursor.getInt(33);
                rec.reportTypeContent = SecurityUtil.decode(cursor.getString(35));
                rec.analysisType = cursor.getInt(37);
                rec.analysisContent = SecurityUtil.decode(cursor.getString(39));
                rec.toplibType = cursor.getInt(41);
                rec.toplibContent = SecurityUtil.decode(cursor.getString(43));
                rec.detailReport = cursor.getInt(45);
                rec.detailReportContent = SecurityUtil.decode(cursor.getString(47));
                rec.desc = cursor.getString(49);
                appRecs.add(rec);
            }
        } catch (SQLiteException e) {
            appRecs = null;
        } catch (Exception e) {
            appRecs = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return appRecs;
    }
    
    /**
     * Writes newStatus into ZB, the column insertReport fills from rec.flagged, on the row whose A
     * equals packageName. Example: 1 moves a report into getMarkedReports and countFlaggedReports
     * and out of every ZB = 0 query. No match changes nothing, errors are swallowed and nothing is
     * returned.
     */
    public final synchronized void updateReportStatus(String packageName, int newStatus) {
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
            String[] whereArgs = new String[] {
                    packageName
            };

            ContentValues values = new ContentValues();
            values.put("ZB", newStatus);

            db.update("app_report", values, "A=?", whereArgs);
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
    }
    
    public final synchronized ReportRecord getReport(String pkg) {
        SQLiteDatabase db = null;
        // Never returns null: when no row matches or the query fails, the caller gets this freshly
        // built record.
        ReportRecord rec = new ReportRecord();
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            cursor = db.query("app_report",
                    new String[]{"A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "H", "I", "J", "K", "L", "M", "N", "O",
                    "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "AA", "AB", "AC", "AD", "AE", "AF", "AG",
                    "AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO", "AP", "AQ", "AR", "AAS", "AT", "AU", "D"}, "A=?",
                    new String[] {
                        pkg
                    }, null, null, null, null);

            // A is UNIQUE, so at most one row comes back. On an empty cursor, isAfterLast is true
            // after moveToFirst and the copy is skipped.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                rec.reportId = cursor.getString(1);
                rec.source = cursor.getString(2);
                rec.ads = cursor.getString(3);
                rec.deployDate = cursor.getString(4);
                rec.date = cursor.getString(5);
                rec.recognize = cursor.getInt(6);
                rec.status = cursor.getInt(7);
                rec.flagged = cursor.getInt(8);
                rec.setPriority(cursor.getInt(9));
                rec.setRateType(cursor.getInt(11));
                rec.rateContent = SecurityUtil.decode(cursor.getString(13));
                rec.label = SecurityUtil.decode(cursor.getString(15));
                rec.setInstallNum(cursor.getInt(17));
                rec.installNumber = SecurityUtil.decode(cursor.getString(19));
                rec.setChannelType(cursor.getInt(21));
                rec.channel = SecurityUtil.decode(cursor.getString(23));
                rec.setPrivacyType(cursor.getInt(25));
                rec.privacy = SecurityUtil.decode(cursor.getString(27));
                rec.setFeatureType(cursor.getInt(29));
                rec.feature = SecurityUtil.decode(cursor.getString(31));
                rec.reportType = cursor.getInt(33);
                rec.reportTypeContent = SecurityUtil.decode(cursor.getString(35));
                rec.analysisType = cursor.getInt(37);
                rec.analysisContent = SecurityUtil.decode(cursor.getString(39));
                rec.toplibType = cursor.getInt(41);
                rec.toplibContent = SecurityUtil.decode(cursor.getString(43));
                rec.detailReport = cursor.getInt(45);
                rec.detailReportContent = SecurityUtil.decode(cursor.getString(47));
                rec.desc = cursor.getString(49);
            }
        } catch (SQLiteException e) {
            // Returning from the catch still runs the finally block, so the cursor and handle are
            // closed.
            return rec;
        } catch (Exception e) {
            return rec;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

        return rec;
    }
    
    /**
     * Returns every report row. No ORDER BY is given, so the row order is whatever SQLite yields.
     * Returns null on failure.
     */
    public final synchronized List getAllReports() {
        SQLiteDatabase db = null;
        List appRecs = new ArrayList();
        ReportRecord rec = null;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            cursor = db.query("app_report",
                    new String[]{"A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "H", "I", "J", "K", "L", "M", "N", "O",
                    "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "AA", "AB", "AC", "AD", "AE", "AF", "AG",
                    "AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO", "AP", "AQ", "AR", "AAS", "AT", "AU", "D"},
                    null, null, null, null, null, null);

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rec = new ReportRecord();
                rec.reportId = cursor.getString(1);
                rec.source = cursor.getString(2);
                rec.ads = cursor.getString(3);
                rec.deployDate = cursor.getString(4);
                rec.date = cursor.getString(5);
                rec.recognize = cursor.getInt(6);
                rec.status = cursor.getInt(7);
                rec.flagged = cursor.getInt(8);
                rec.setPriority(cursor.getInt(9));
                rec.setRateType(cursor.getInt(11));
                rec.rateContent = SecurityUtil.decode(cursor.getString(13));
                rec.label = SecurityUtil.decode(cursor.getString(15));
                rec.setInstallNum(cursor.getInt(17));
                rec.installNumber = SecurityUtil.decode(cursor.getString(19));
                rec.setChannelType(cursor.getInt(21));
                rec.channel = SecurityUtil.decode(cursor.getString(23));
                rec.setPrivacyType(cursor.getInt(25));
                rec.privacy = SecurityUtil.decode(cursor.getString(27));
                rec.setFeatureType(cursor.getInt(29));
                rec.feature = SecurityUtil.decode(cursor.getString(31));
                rec.reportType = cursor.getInt(33);
                rec.reportTypeContent = SecurityUtil.decode(cursor.getString(35));
                rec.analysisType = cursor.getInt(37);
                rec.analysisContent = SecurityUtil.decode(cursor.getString(39));
                rec.toplibType = cursor.getInt(41);
                rec.toplibContent = SecurityUtil.decode(cursor.getString(43));
                rec.detailReport = cursor.getInt(45);
                rec.detailReportContent = SecurityUtil.decode(cursor.getString(47));
                rec.desc = cursor.getString(49);
                appRecs.add(rec);
            }
        } catch (SQLiteException e) {
            appRecs = null;
        } catch (Exception e) {
            appRecs = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

        return appRecs;
    }
    
    
    /*
     * remove all reports that are not flagged.
     */
    public final synchronized boolean deleteUnmarkedReports() {
        // Returns true only when at least one row with ZB of 0 was deleted, and false when none
        // matched or the delete threw.
        SQLiteDatabase db = null;
        long ret = -1;

        try {
            db = getWritableDatabase();
            String where = "ZB=?";
            String[] whereArgs = new String[] {
                "0"
            };
            
            ret = db.delete("app_report", where, whereArgs);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return ret > 0;
    }
    
    /*
     * delete one report specified by name.
     */
    public final synchronized boolean deleteReport(String name) {
        // collectReports calls this while pruning. It returns false when no row has that A or the
        // delete failed.
        SQLiteDatabase db = null;
        long ret = -1;

        try {
            db = getWritableDatabase();
            String where = "A=?";
            String[] whereArgs = new String[] {
                name
            };

            ret = db.delete("app_report", where, whereArgs);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return ret > 0;
    }
    
    /*
     * insert or replace all records in one transaction.
     */
    public final synchronized void saveReports(List recs) {
        // getWritableDatabase sits outside any try, and no catch is present. Unlike the other
        // methods, exceptions reach the caller here, including those from a null list or an
        // element that is not a ReportRecord.
        SQLiteDatabase db = getWritableDatabase();

        if (null != db) {
            try {
                db.beginTransaction();
                for (Iterator iterator = recs.iterator(); iterator.hasNext();) {
                    ReportRecord rec = (ReportRecord) iterator.next();
                    ContentValues values = new ContentValues();

                    values.put("A", rec.reportId);
                    values.put("B", rec.source);
                    values.put("C", rec.ads);
                    values.put("D", rec.desc);
                    values.put("E", rec.deployDate);
                    values.put("F", rec.date);
                    values.put("G", rec.recognize);
                    values.put("ZA", rec.status);
                    values.put("ZB", rec.flagged);
                    values.put("H", rec.priority);
                    values.put("J", rec.rateType);
                    values.put("L", SecurityUtil.encode(rec.rateContent));
                    values.put("N", SecurityUtil.encode(rec.label));
                    values.put("P", rec.installNum);
                    values.put("R", SecurityUtil.encode(rec.installNumber));
                    values.put("T", rec.channelType);
                    values.put("V", SecurityUtil.encode(rec.channel));
                    values.put("X", rec.privacyType);
                    // The privacy value passes through SecurityUtil.normalize before encoding, so
                    // what is read back is the normalized form.
                    values.put("Z", SecurityUtil.encode(SecurityUtil.normalize(rec.privacy)));
                    values.put("AB", rec.featureType);
                    values.put("AD", SecurityUtil.encode(new ArrayList()));
                    values.put("AF", rec.reportType);
                    values.put("AH", SecurityUtil.encode(rec.reportTypeContent));
                    values.put("AJ", rec.analysisType);
                    values.put("AL", SecurityUtil.encode(rec.analysisContent));
                    values.put("AN", rec.toplibType);
                    values.put("AP", SecurityUtil.encode(rec.toplibContent));
                    values.put("AR", rec.detailReport);
                    values.put("AT", SecurityUtil.encode(rec.detailReportContent));

                    // A row with the same reportId is deleted and reinserted, which gives it a new
                    // A0.
                    db.replace("app_report", null, values);                   
                }
                // This runs only after the whole loop finishes. If anything in the loop throws,
                // endTransaction rolls back every row written so far in this call.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (null != db && db.isOpen()) {
                    db.close();
                }
            }
        }
    }
    
    /**
     * 将所有hight、medium、low的记录分别归并到一个列表里面，返回这三个列表的大小和报告总数
     */
    public final synchronized void collectReports(List sizes, List retList) {   	
    	// The lists are filled in a fixed order: high, medium, low. Each appends to retList, and
    	// its size goes into sizes in the same order, so a caller can split retList by those
    	// sizes. Example: sizes [2, 1, 0, 9] means retList[0..1] are high and retList[2] is
    	// medium.
    	List high = getHighPriorityReports();
         for (Iterator iterator = high.iterator(); iterator.hasNext();) {  
        	 ReportRecord report = (ReportRecord) iterator.next();
        	 // A ZA of 1 with a failed installed check triggers ActionHandler.onAppRemoved,
        	 // deletes the stored row and drops the entry from the list.
        	 if (report.status == 1 && !SecurityUtil.isPackageInstalled(context, report.reportId)) {
        		 ActionHandler.onAppRemoved(context, report);
        		 deleteReport(report.reportId);
        		 iterator.remove();
        	 }
        	 // A ZA of 2 that passes the handled check is dropped from the list only, and its row
        	 // stays in the database. A single ZA value cannot match both checks, so
        	 // iterator.remove is never called twice for one element, which would throw.
        	 if (report.status == 2) {
        		 if (SecurityUtil.isPackageHandled(context, report.reportId)) {
        			 iterator.remove();
        		 } 
        	 }
        	 
         }
        // getHighPriorityReports never returns null, so addAll and size are reached without a null
        // check.
        retList.addAll(high);
        sizes.add(high.size());
        
        List medium = getMediumPriorityReports();      
        for (Iterator iterator = medium.iterator(); iterator.hasNext();) {  
       	 ReportRecord report = (ReportRecord) iterator.next();
       	 // Same pruning rules as for the high list.
       	 if (report.status == 1 && !SecurityUtil.isPackageInstalled(context, report.reportId)) {
       		 ActionHandler.onAppRemoved(context, report);
       		 deleteReport(report.reportId);
       		 iterator.remove();
       	 }
       	 if (report.status == 2) {
       		 if (SecurityUtil.isPackageHandled(context, report.reportId)) {
       			 iterator.remove();
       		 } 
       	 }
       	 
        }
        retList.addAll(medium);
        sizes.add(medium.size());
        
        List low;
        // The low list is queried and pruned only in strict mode. Otherwise it is empty and
        // contributes a size of 0.
        if (SecurityUtil.isStrictMode(context)) {
            low = getLowPriorityReports();
            
            for (Iterator iterator = low.iterator(); iterator.hasNext();) {
           	 ReportRecord report = (ReportRecord) iterator.next();
           	 if (report.status == 1 && !SecurityUtil.isPackageInstalled(context, report.reportId)) {
           		 ActionHandler.onAppRemoved(context, report);
           		 deleteReport(report.reportId);
           		 iterator.remove();
           	 }
           	 if (report.status == 2) {
           		 if (SecurityUtil.isPackageHandled(context, report.reportId)) {
           			 iterator.remove();
           		 } 
           	 }     	 
            }
        } else {
            low = new ArrayList();
        }
        
        retList.addAll(low);
        sizes.add(low.size());
        // The total is taken after the deletions above and counts every row, including flagged
        // ones. It is -1 if the count fails.
        sizes.add(countAllReports());    
    }
    
    /**
     * Returns rows whose H satisfies the operator against 0 and whose ZB is 0, highest H first.
     * Example: ">" builds "H > 0 and ZB = 0". Returns null on failure.
     */
    public final synchronized List getUnhandledReports(String operator) {
        SQLiteDatabase db = null;
        List appRecs = new ArrayList();
        ReportRecord rec = null;
        Cursor cursor = null;

        try {
            final String whereClause = "H " + operator + " 0 and ZB = 0";

            db = getReadableDatabase();
            cursor = db.query("app_report",
                    new String[]{"A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "H", "I", "J", "K", "L", "M", "N", "O",
                    "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "AA", "AB", "AC", "AD", "AE", "AF", "AG",
                    "AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO", "AP", "AQ", "AR", "AAS", "AT", "AU", "D"},
                    whereClause, null, null, null, "H DESC", null);

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rec = new ReportRecord();
                rec.reportId = cursor.getString(1);
                rec.source = cursor.getString(2);
                rec.ads = cursor.getString(3);
                rec.deployDate = cursor.getString(4);
                rec.date = cursor.getString(5);
                rec.recognize = cursor.getInt(6);
                rec.status = cursor.getInt(7);
                rec.flagged = cursor.getInt(8);
                rec.setPriority(cursor.getInt(9));
                rec.setRateType(cursor.getInt(11));
                rec.rateContent = SecurityUtil.decode(cursor.getString(13));
                rec.label = SecurityUtil.decode(cursor.getString(15));
                rec.setInstallNum(cursor.getInt(17));
                rec.installNumber = SecurityUtil.decode(cursor.getString(19));
                rec.setChannelType(cursor.getInt(21));
                rec.channel = SecurityUtil.decode(cursor.getString(23));
                rec.setPrivacyType(cursor.getInt(25));
                rec.privacy = SecurityUtil.decode(cursor.getString(27));
                rec.setFeatureType(cursor.getInt(29));
                rec.feature = SecurityUtil.decode(cursor.getString(31));
                rec.reportType = cursor.getInt(33);
                rec.reportTypeContent = SecurityUtil.decode(cursor.getString(35));
                rec.analysisType = cursor.getInt(37);
                rec.analysisContent = SecurityUtil.decode(cursor.getString(39));
                rec.toplibType = cursor.getInt(41);
                rec.toplibContent = SecurityUtil.decode(cursor.getString(43));
                rec.detailReport = cursor.getInt(45);
                rec.detailReportContent = SecurityUtil.decode(cursor.getString(47));
                rec.desc = cursor.getString(49);
                appRecs.add(rec);               
            }
        } catch (SQLiteException e) {
            appRecs = null;
        } catch (Exception e) {
            appRecs = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

        return appRecs;
    }
    
    public final synchronized List getHighPriorityReports() { 
        List result = new ArrayList();
        List high;

        // The first query takes H = 20 with AF >= 0, and the second takes H = 15 with AF = 0. A
        // null result from a failed query is skipped, so the method returns a partial or empty
        // list, never null.
        high = queryReportsByCondition("=", 20, ">=");
        if (null != high) {
            result.addAll(high);
        }
        
        high = queryReportsByCondition("=", 15, "=");
        if (null != high) {
            result.addAll(high);
        }
        
        return result;
    }
    
    public final synchronized List getMediumPriorityReports() {
        List result = new ArrayList();
        List medium;

        // Rows with H = 15 and AF > 0 complement the second high query, so an unflagged row with H
        // 15 and AF >= 0 lands in exactly one list. With a negative AF it lands in neither.
        medium = queryReportsByCondition("=", 15, ">");
        if (null != medium) {
            result.addAll(medium);
        }
        
        return result;
    }
    
    public final synchronized List getLowPriorityReports() {
        List result = new ArrayList();
        List low;

        // Only rows with H = 10 and AF >= 0. collectReports asks for this list only in strict
        // mode.
        low = queryReportsByCondition("=", 10, ">=");
        if (null != low) {
            result.addAll(low);
        }

        return result;
    }
    
    private synchronized List queryReportsByCondition(String priorityOperator, int priority, String reportTypeOperator) {
        SQLiteDatabase db = null;
        List appRecs = new ArrayList();
        ReportRecord rec = null;
        Cursor cursor = null;
        String whereClause = "";
        
        try {
            // H: priority compared with the given priority, AF: report type compared with 0, only unflagged reports
            whereClause = "H " + priorityOperator + " " + priority + " and AF " + reportTypeOperator + " 0 and ZB = 0";
            
            db = getReadableDatabase();
            cursor = db.query("app_report",
                    new String[]{"A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "H", "I", "J", "K", "L", "M", "N", "O",
                    "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "AA", "AB", "AC", "AD", "AE", "AF", "AG",
                    "AH", "AI", "AJ", "AK", "AL", "AM", "AN", "AO", "AP", "AQ", "AR", "AAS", "AT", "AU", "D"},
                    whereClause, null, null, null, "A0", null);

            // Rows come back in A0 order, meaning the order of their latest save. Any exception
            // makes the method return null.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rec = new ReportRecord();
                rec.reportId = cursor.getString(1);
                rec.source = cursor.getString(2);
                rec.ads = cursor.getString(3);
                rec.deployDate = cursor.getString(4);
                rec.date = cursor.getString(5);
                rec.recognize = cursor.getInt(6);
                rec.status = cursor.getInt(7);
                rec.flagged = cursor.getInt(8);
                rec.setPriority(cursor.getInt(9));
                rec.setRateType(cursor.getInt(11));
                rec.rateContent = SecurityUtil.decode(cursor.getString(13));
                rec.label = SecurityUtil.decode(cursor.getString(15));
                rec.setInstallNum(cursor.getInt(17));
                rec.installNumber = SecurityUtil.decode(cursor.getString(19));
                rec.setChannelType(cursor.getInt(21));
                rec.channel = SecurityUtil.decode(cursor.getString(23));
                rec.setPrivacyType(cursor.getInt(25));
                rec.privacy = SecurityUtil.decode(cursor.getString(27));
                rec.setFeatureType(cursor.getInt(29));
                rec.feature = SecurityUtil.decode(cursor.getString(31));
                rec.reportType = cursor.getInt(33);
                rec.reportTypeContent = SecurityUtil.decode(cursor.getString(35));
                rec.analysisType = cursor.getInt(37);
                rec.analysisContent = SecurityUtil.decode(cursor.getString(39));
                rec.toplibType = cursor.getInt(41);
                rec.toplibContent = SecurityUtil.decode(cursor.getString(43));
                rec.detailReport = cursor.getInt(45);
                rec.detailReportContent = SecurityUtil.decode(cursor.getString(47));
                rec.desc = cursor.getString(49);
                appRecs.add(rec);
            }
        } catch (SQLiteException e) {
            appRecs = null;
        } catch (Exception e) {
            appRecs = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        
        return appRecs;
    }
    
    /**
     * Returns the new row id, or -1 when the text cannot be formatted, the text repeats the newest
     * event or the write fails.
     */
    public final synchronized long addEvent(int msg, String rate, String lib) {
        SQLiteDatabase db = null;
        long ret = -1;
        String sEvent = "";
        
        
        switch (msg) {
        
            case 101:
        			try {
        				// The format resource takes rate and lib as its two arguments, in that
        				// order.
        				sEvent = String.format(context.getResources().getString(R.string.event_security_remove), rate, lib);
        			} catch (Exception e) {
        				// Returns before any database work, so nothing is stored.
        				return ret;
        			}
                break;
                
            case 102:
        			try {
        				sEvent = String.format(context.getResources().getString(R.string.event_security_ignore), rate, lib);
        			} catch (Exception e) {
        				return ret;
        			}
                break;
                
            case 103:
        			try {
        				sEvent = String.format(context.getResources().getString(R.string.event_security_stop_ignore), rate, lib);
        			} catch (Exception e) {
        				return ret;
        			}
                break;
                
            default:
                break;                    
        }
        
        // skip the event if it repeats the latest one
        EventRecord event = getLatestEvent();
        // The check is against the event with the largest B. When that event's text is null,
        // because the table is empty or the read failed, the new event is always inserted.
        if ((null != event.event) && event.event.equals(sEvent)) {
        	ret = -1;
        } else {
        	try {
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("A", msg);
                values.put("B", System.currentTimeMillis());
                values.put("C", sEvent);
                ret = db.replace("event", null, values);
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (null != db && db.isOpen()) {
                    db.close();
                }
        	}
        	
        	// Runs only when an insert was attempted, after its handle is closed.
        	trimEvents();
        }
        
        return ret;
   }
    
    /**
     * Insert one report record into database.
     */
    @SuppressLint("SimpleDateFormat")
    public final synchronized long insertReport(ReportRecord rec) {
        // Columns A and D through AT are written the same way as in saveReports. A column added
        // here needs the same change there and in every read projection.
        SQLiteDatabase db = null;
        long ret = -1;
        
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();

			values.put("A", rec.reportId);
			values.put("B", rec.source);
			values.put("C", rec.ads);
			values.put("D", rec.desc);
			values.put("E", rec.deployDate);
			values.put("F", rec.date);
			values.put("G", rec.recognize);
			values.put("ZA", rec.status);
			values.put("ZB", rec.flagged);
			values.put("H", rec.priority);
			values.put("J", rec.rateType);
			values.put("L", SecurityUtil.encode(rec.rateContent));
			values.put("N", SecurityUtil.encode(rec.label));
			values.put("P", rec.installNum);
			values.put("R", SecurityUtil.encode(rec.installNumber));
			values.put("T", rec.channelType);
			values.put("V", SecurityUtil.encode(rec.channel));
			values.put("X", rec.privacyType);
			values.put("Z", SecurityUtil.encode(SecurityUtil.normalize(rec.privacy)));
			values.put("AB", rec.featureType);
			values.put("AD", SecurityUtil.encode(new ArrayList()));
			values.put("AF", rec.reportType);
			values.put("AH", SecurityUtil.encode(rec.reportTypeContent));
			values.put("AJ", rec.analysisType);
			values.put("AL", SecurityUtil.encode(rec.analysisContent));
			values.put("AN", rec.toplibType);
			values.put("AP", SecurityUtil.encode(rec.toplibContent));
			values.put("AR", rec.detailReport);
			values.put("AT", SecurityUtil.encode(rec.detailReportContent));
      
            // When reportId already exists, replace deletes that row and inserts a new one with a
            // new A0. Columns missing from values are NULL on the new row. Returns the new row id,
            // or -1 if the replace fails.
            ret = db.replace("app_report", null, values);
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
        	if (null != db && db.isOpen()) {
        		db.close();
        	}
        }

        return ret;
    }
    
}
