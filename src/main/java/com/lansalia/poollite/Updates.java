/*
 * Shows the release notes in a dialog when forced, or when the installed versionCode differs from
 * the one stored in the game's preferences. The new version is stored first, so the dialog appears
 * once per version; GameView's getIsNewVer compares the same key.
 */
package com.lansalia.poollite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/** What is new, shown once a version or on request. */
public class Updates {

    public static void show(Activity a, boolean force) {
        SharedPreferences prefs = a.getSharedPreferences(PoolLite.PREFS_NAME, Context.MODE_PRIVATE);
        int version = version(a);
        if (force || prefs.getInt("version", 0) != version) {
            prefs.edit().putInt("version", version).commit();
            new AlertDialog.Builder(a)
                    .setTitle(R.string.viewupdates)
                    .setMessage(R.string.updates)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** The manifest's versionCode. */
    static int version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reads as version 0, the same as no stored version.
            return 0;
        }
    }
}
