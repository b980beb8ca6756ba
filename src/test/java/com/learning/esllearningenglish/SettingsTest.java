/*
 * Two Robolectric tests check the settings screen through the shared default preferences, which
 * are both what the test writes and what the screen and the lesson screen read. The first test
 * stores values before a lesson opens and then checks the transcript's text size and the played
 * row's highlight. The second test opens the screen from the main menu and checks that summaries
 * follow values. It also checks that a storage change is refused until permission is asked, and
 * that Share, Feedback and Rate each start the expected intent.
 */
package com.learning.esllearningenglish;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.fragment._SettingFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, and what its settings do on the lesson screen. */
public class SettingsTest extends AppTest {
    @Test
    public void autoScrollMarksThePlayedRowAndTextSizeSizesTheTranscript() throws Exception {
        // commit() writes synchronously, so both values are stored before the lesson screen reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).edit()
                .putBoolean("example_switch", true).putString("example_list", "2").commit();
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a");
        ListView transcript = activity.findViewById(R.id.episoderowListview);
        // The first transcript line's text is found by walking the views: row 0, the parent of its
        // play_row, that parent's second child, then that child's first group's first TextView.
        ViewGroup lines = (ViewGroup) ((ViewGroup) transcript.getChildAt(0).findViewById(R.id.play_row).getParent()).getChildAt(1);
        // getTextSize() is in pixels, so 16 holds only for the test's screen density.
        assertEquals(16f, ((TextView) ((ViewGroup) lines.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01);
        LessonScreenTest.play(activity);
        LessonScreenTest.advance(6000);
        // After 6 seconds of playback, row 1 must carry the asserted background colour.
        assertEquals(0xffd3dae0, ((ColorDrawable) transcript.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void theSettingsScreenShowsItsValuesAndSendsItsIntents() throws Exception {
        serve("Level1", "a");
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof _SettingFragment);
        _SettingFragment settings = (_SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);

        ListPreference textSize = (ListPreference) settings.findPreference("example_list");
        textSize.setValue("0");
        // Setting the value "0" must also change the summary to the matching entry.
        assertEquals("Small", textSize.getSummary().toString());
        assertEquals("false", settings.findPreference("example_switch").getSummary().toString());
        // A key with no preference on this screen changes while it shows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("other", "x").commit();

        ListPreference storage = (ListPreference) settings.findPreference("sync_data");
        // callChangeListener returns the listener's answer, and false means the value "1" is not
        // saved; the listener must ask for WRITE_EXTERNAL_STORAGE instead.
        assertFalse(storage.callChangeListener("1"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        click(settings, "Share");
        // getNextStartedActivity takes intents off a queue, so each later call sees the next one
        // started. The share intent is wrapped in EXTRA_INTENT of the started one.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click(settings, "Feedback");
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        click(settings, "Rate");
        // An AlertDialog button posts its click as a message, so the started intent is read only
        // after advance(0).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LessonScreenTest.advance(0);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    /**
     * Calls the click listener directly rather than clicking a view. A missing key or listener
     * ends in a NullPointerException.
     */
    static void click(_SettingFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }
}
