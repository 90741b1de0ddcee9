package com.dalbefen.sce.security.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SecurityUtil {

    /**
     * A list is stored in a TEXT column as JSON array text.
     */
    public static String encode(List list) {
        // Item order is kept, so decode gives back the items in the same order.
        return new JSONArray(list).toString();
    }

    /**
     * Null or unreadable text gives an empty list.
     */
    public static List decode(String text) {
        List list = new ArrayList();

        if (null != text) {
            try {
                // Malformed text throws here, before any item is added, so the list stays empty.
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    // get returns the JSON value as parsed, so a number comes back as a number,
                    // not as text.
                    list.add(array.get(i));
                }
            } catch (JSONException e) {
            }
        }

        return list;
    }

    /**
     * Items trimmed; null, blank and repeated items dropped, first-seen order kept.
     */
    public static List normalize(List list) {
        List result = new ArrayList();

        if (null != list) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Object item = iterator.next();
                if (null != item) {
                    // toString lets non-string items, such as numbers from decode, be kept as
                    // text.
                    String text = item.toString().trim();
                    // The match is exact and case-sensitive, so "SMS" and "sms" are both kept.
                    if (!text.isEmpty() && !result.contains(text)) {
                        result.add(text);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The app's strict-mode setting, false when unset.
     */
    public static boolean isStrictMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("strict_mode", false);
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package is installed but disabled: the user dealt with it without removing it.
     */
    public static boolean isPackageHandled(Context context, String pkg) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            // A missing package gives false, the same as an installed, enabled one.
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
