package com.learning.esllearningenglish.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.learning.esllearningenglish.model.EpisodeRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutUtils {
    private static final Pattern TABLE_ROW = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TABLE_CELL = Pattern.compile("<t[dh][^>]*>(.*?)</t[dh]>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static int getDPI(int dp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    /**
     * The HTML inside each <tr> of a table, in order.
     */
    public static ArrayList<String> getRowsValues(String tableHtml) {
        return getGroups(TABLE_ROW, tableHtml);
    }

    /**
     * The HTML inside each <td> or <th> of a table row, in order.
     */
    public static ArrayList<String> getContentRowsValues(String rowHtml) {
        return getGroups(TABLE_CELL, rowHtml);
    }

    private static ArrayList<String> getGroups(Pattern pattern, String html) {
        ArrayList<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    /**
     * A transcript is a JSON array of {"Content": html, "StartTime": ms, "EndTime": ms}; a row's
     * index is its position. Rows after one that can't be read are left out.
     */
    public static ArrayList<EpisodeRow> getEpisodeRow(String transcript) {
        ArrayList<EpisodeRow> rows = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(transcript);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                rows.add(new EpisodeRow(i, row.getString("Content"), row.optLong("StartTime"), row.optLong("EndTime")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rows;
    }
}
