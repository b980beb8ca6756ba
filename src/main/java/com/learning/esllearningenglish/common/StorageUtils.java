/*
 * Saves the current lesson list and the position of the playing lesson in private
 * SharedPreferences. The list is written with Java serialization and Base64 so it fits in a string
 * preference. Loading reverses this, and any failure gives null instead of an exception. Writes
 * use apply, so they reach disk later but are visible at once to reads in the same process.
 */
package com.learning.esllearningenglish.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.learning.esllearningenglish.model.Episode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the playing list and the index of its lesson where MediaPlayerService can read them back.
 */
public class StorageUtils {
    private static final String STORAGE = "com.learning.esllearningenglish.STORAGE";
    private final SharedPreferences preferences;

    public StorageUtils(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeEpisodes(ArrayList<Episode> episodes) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(episodes);
            out.close();
            // NO_WRAP leaves no line breaks in the stored string.
            preferences.edit().putString("episodes", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // A failure is only logged, and the previously stored list stays in place.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Episode> loadEpisodes() {
        try {
            // When nothing has been stored, or the saved form no longer matches the Episode class,
            // reading fails and callers get null.
            byte[] bytes = Base64.decode(preferences.getString("episodes", ""), Base64.NO_WRAP);
            return (ArrayList<Episode>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public void storeEpisodeIndex(int index) {
        preferences.edit().putInt("episodeIndex", index).apply();
    }

    public int loadEpisodeIndex() {
        // -1 means no index has been stored, and MediaPlayerService treats it as out of range.
        return preferences.getInt("episodeIndex", -1);
    }
}
