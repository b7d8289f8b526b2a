/*
 * Gates play on accepting the terms: the dialog can't be cancelled, accepting stores a flag in the
 * game's preferences, and declining finishes the activity.
 */
package com.lansalia.poollite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/** The terms of use, which must be accepted before the game is played. */
public class UserAgreement {

    /** Shows the terms if forced or not accepted yet; true if not accepted before. */
    public static boolean show(final Activity a, boolean force) {
        final SharedPreferences prefs = a.getSharedPreferences(PoolLite.PREFS_NAME, Context.MODE_PRIVATE);
        // Read before the dialog is answered, so a run counts as a first run whenever the terms
        // had not been accepted when it began.
        boolean firstRun = !prefs.getBoolean("accepted", false);
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // As the dialog can't be cancelled, decline is the only other answer, and it
                // closes the activity.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    prefs.edit().putBoolean("accepted", true).commit();
                else
                    a.finish();
            }
        };
        if (force || firstRun)
            new AlertDialog.Builder(a).setTitle(R.string.viewtos).setMessage(R.string.terms).setCancelable(false)
                    .setPositiveButton(R.string.accept, answer).setNegativeButton(R.string.decline, answer).show();
        return firstRun;
    }
}
