/*
 * Static helpers used across screens: they build a UserConfig from default shared preferences with
 * tablet-aware text sizes, read Bundle values with fallbacks, make a random ad decision, check the
 * phone-state permission at runtime, load Firebase Remote Config into the RemoteConfig singleton
 * and style a spinner ProgressDialog with a SpinKit sprite. getIsTablet, getUserSettings and
 * isPermissionGranted read through AppController's shared instance. isPermissionGranted and
 * getRemoteConfig cast their Context to Activity, so callers must pass an Activity there.
 */
package com.learning.esllearningenglish.common;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ChasingDots;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.model.UserConfig;

import java.util.ArrayList;
import java.util.Random;

public class Utils {
    /**
     * Reads the isTablet boolean resource; getUserSettings uses it to choose between tablet and
     * phone text sizes.
     */
    public static boolean getIsTablet(){
        return AppController.getInstance().getResources().getBoolean(R.bool.isTablet);
    }

    public static UserConfig getUserSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance().getContext());
        UserConfig config = new UserConfig();
        Boolean isTablet = getIsTablet();

        Boolean isAutoScroll = sharedPrefs.getBoolean("example_switch", false);
        config.setAutoScroll(isAutoScroll);

        // The list preference is stored as a string. Any value other than "0", "1" or "2",
        // including the "-1" used when it is unset, leaves height at -1 and falls to the default
        // size.
        final String fontSizeStr = sharedPrefs.getString("example_list", "-1");
        int height = -1;
        switch (fontSizeStr) {
            case "0":
                height = 0;
                break;
            case "1":
                height = 1;
                break;
            case "2":
                height = 2;
                break;
        }
        int fontSize = 20;
        // Tablet or phone size for each level: 0 gives 18 or 12, 1 gives 20 or 14, and 2 gives 22
        // or 16. The default case matches level 1, so on a phone an unset preference yields 14.
        switch (height) {
            case 0:
                fontSize = isTablet ? 18 : 12;
                break;
            case 1:
                fontSize = isTablet ? 20 : 14;
                break;
            case 2:
                fontSize =isTablet ? 22 : 16;
                break;
            default:
                fontSize = isTablet ? 20 : 14;
        }
        config.setTextSize(fontSize);

        // Integer.parseInt throws NumberFormatException if the stored sync value is not numeric;
        // when the preference is unset, "0" parses to 0.
        String syncSource = sharedPrefs.getString("sync_data", "0");
        config.setSyncSource(Integer.parseInt(syncSource));

        return config;
    }

    /**
     * Returns an empty string instead of null when the key is absent.
     */
    public static String getStringBundle(Bundle bundle, String key){
        if(bundle.containsKey(key))
            return bundle.getString(key);
        return "";
    }

    /**
     * A missing key yields 0, the same as a stored 0, so callers cannot tell the two apart.
     */
    public static int getIntBundle(Bundle bundle, String key){
        if(bundle.containsKey(key))
            return bundle.getInt(key);
        return 0;
    }

    /**
     * One of the three entries is true, so each call returns true with a probability of about one
     * in three, drawn from a fresh Random.
     */
    public static boolean getRandomShowAds(){
        ArrayList showAds = new ArrayList();
        showAds.add(false);
        showAds.add(true);
        showAds.add(false);
        return (boolean) showAds.get(new Random().nextInt(showAds.size()));
    }

    /**
     * On API 23 and above, returns true only when READ_PHONE_STATE is already granted. Otherwise
     * it starts the system request with request code 1 and returns false, and the outcome reaches
     * the Activity's permission result callback later.
     */
    public static boolean isPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 1) Check the permission
            if (ContextCompat.checkSelfPermission(AppController.getInstance().getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            //2) Request the permission if the permission is not granted
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return false;
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * ADSTYPE and API are copied into RemoteConfig right after the defaults are set, before the
     * fetch below finishes. Their values therefore come from the XML defaults or from values
     * activated earlier, and freshly fetched values are activated only on success and seen by the
     * next call.
     */
    public static void getRemoteConfig(Context context){
        // Get Remote Config instance.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        RemoteConfig.getInstance().setAdsType(mFirebaseRemoteConfig.getString("ADSTYPE"));
        RemoteConfig.getInstance().setApi(mFirebaseRemoteConfig.getString("API"));

        // Cached values are reused for up to 3600 seconds before the server is asked again.
        long cacheExpiration = 3600; // 1 hour in seconds.

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener( (Activity) context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();
                        }
                    }
                });
    }

    /**
     * Reuses the passed dialog when it is non-null and otherwise creates one styled with
     * StyledDialog. It then maps the type name to a sprite in two steps, name to index and index
     * to SpinKit drawable. An unknown name keeps index -1 and falls back to ChasingDots, and a
     * null name throws NullPointerException from the string switch.
     */
    public static ProgressDialog getProgressDialog(Context context, ProgressDialog progressDialog, String progressTypeSelected, String message){
        if(progressDialog == null)
            progressDialog =  new ProgressDialog(context, R.style.StyledDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        int progressType = -1;
        switch (progressTypeSelected) {
            case "ROTATINGPLANE":
                progressType = 0;
                break;
            case "DOUBLEBOUNCE":
                progressType = 1;
                break;
            case "CHASINGDOTS":
                progressType = 2;
                break;
            case "CIRCLE":
                progressType = 3;
                break;
            case "FADINGCIRCLE":
                progressType = 4;
                break;
        }
        Sprite indeterminateDrawable;
        switch (progressType) {
            case 0:
                indeterminateDrawable = new RotatingPlane();
                break;
            case 1:
                indeterminateDrawable = new DoubleBounce();
                break;
            case 2:
                indeterminateDrawable = new ChasingDots();
                break;
            case 3:
                indeterminateDrawable = new Circle();
                break;
            case 4:
                indeterminateDrawable = new FadingCircle();
                break;
            default:
                indeterminateDrawable = new ChasingDots();
                break;
        }
        progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        progressDialog.setMessage(message);
        return progressDialog;
    }
}
