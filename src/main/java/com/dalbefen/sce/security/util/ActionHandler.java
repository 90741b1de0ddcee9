package com.dalbefen.sce.security.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalbefen.sce.security.db.ReportDatabase;
import com.dalbefen.sce.security.model.ReportRecord;

public class ActionHandler {

    /**
     * Logs the removal of a reported app as event 101, with its rate and lib lists.
     */
    public static void onAppRemoved(Context context, ReportRecord report) {
        // With one-item lists, event 101 reads "Removed high risk (sms-lib)".
        ReportDatabase.getInstance(context).addEvent(101, TextUtils.join(", ", report.rateContent),
                TextUtils.join(", ", report.toplibContent));
    }
}
