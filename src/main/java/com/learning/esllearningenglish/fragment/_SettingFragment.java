/*
 * Settings screen built from the setting_preferences XML, with click handlers for Share, Rate and
 * Feedback and a permission gate on the "sync_data" list. PreferenceFragmentCompat's onCreate
 * calls onCreatePreferences, so the preferences are loaded before the findPreference calls that
 * follow super.onCreate. Summaries follow stored values through a change listener that is
 * registered in onResume and removed in onPause, so only the visible screen reacts.
 */
package com.learning.esllearningenglish.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.AppRater;

public class _SettingFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences sharedPreferences;
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findPreference returns null for a key missing from the XML, so "Share", "Rate",
        // "sync_data" and "Feedback" must all exist or onCreate throws.
        Preference sharepreference = findPreference("Share");
        sharepreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.learning.esllearningenglish");
                startActivity(Intent.createChooser(sendIntent, "Share"));
                return true;
            }
        });

        // Captured after super.onCreate so the Rate handler has the host activity for its dialog.
        activity = getActivity();

        Preference ratepreference = findPreference("Rate");
        ratepreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AppRater.showRateDialog(activity, null);
                return true;
            }

        });

        final ListPreference dldcategory = (ListPreference) findPreference("sync_data");
        dldcategory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // On API 23+ the value "1" needs storage write permission before it is accepted
                if (newValue.toString().equals("1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    int permissionCheck = ContextCompat.checkSelfPermission(AppController.getInstance().getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    } else {
                        // Returning false rejects the change, so the stored value stays as it was;
                        // after granting, the user has to pick "1" again. The request code 1 is
                        // what a result callback would see.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                        return false;
                    }
                }
                return true;
            }
        });

        Preference feedbackpreference = findPreference("Feedback");
        feedbackpreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Starts empty so the subject still builds when the lookup fails; on success it
                // holds the integer versionCode, not the version name.
                String versionname = "";
                try {

                    versionname += getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;

                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a mailto link whose subject carries the version code and whose body is
                // empty; the subject text is not URL-encoded.
                intent.setData(Uri.parse("mailto:" + "feedback@mail.example"
                        + "?subject=Feedback ESL version " + versionname + "&body="));
                startActivity(intent);
                return true;
            }
        });


    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.setting_preferences);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only "example_switch" gets a summary when the screen is created; every other preference
        // shows its summary only after its value changes while the screen is visible.
        onSharedPreferenceChanged(sharedPreferences, "example_switch");

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // A list shows the entry label of the stored value, and a value not in the list leaves the
        // summary unchanged. A switch shows "true" or "false". Any other preference shows its
        // stored string, and a key with no preference on this screen is skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else if (preference instanceof SwitchPreferenceCompat) {
            preference.setSummary("" + sharedPreferences.getBoolean(key, false));
        } else if (preference != null)
            preference.setSummary(sharedPreferences.getString(key, ""));


    }

    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
