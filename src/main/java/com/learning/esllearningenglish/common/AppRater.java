/*
 * Shows a three-button rating dialog. Rating opens the app's store page, "later" only closes the
 * dialog, and "never" saves a "dontshowagain" flag through the caller's preferences editor.
 */
package com.learning.esllearningenglish.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.learning.esllearningenglish.R;

/**
 * Asks the user to rate the app in its store. Declining is kept in the editor, where one is given.
 */
public class AppRater {
    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null editor the refusal is not saved. commit writes
                        // synchronously, so the flag is on disk before the handler returns.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                    }
                })
                .show();
    }
}
