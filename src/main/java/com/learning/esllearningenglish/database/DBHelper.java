/*
 * Stores episodes in one SQLite table managed by SQLiteOpenHelper, keyed by a text _id, with the
 * favourite and download flags kept as the text "TRUE" or "FALSE". Writes go through
 * insertEpisode, updateEpisode and the two flag setters. Reads build Episode objects from cursor
 * rows, either one by id or as lists filtered by flags or by category, or the ten rows with the
 * highest Order. Every reader calls equals on the flag strings, so rows need non-null flags, and
 * insertEpisode always writes both. Any change of schema version drops the table, discarding
 * favourites and downloads.
 */
package com.learning.esllearningenglish.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

/**
 * The database file is opened lazily: the first getWritableDatabase or getReadableDatabase call
 * creates or upgrades it, running onCreate, onUpgrade or onDowngrade depending on how the stored
 * version compares with DATABASE_VERSION.
 */
public class DBHelper extends SQLiteOpenHelper {

    //Database name
    public static final String DATABASE_NAME = "SQLiteESL.db";
    //Database version
    private static final int DATABASE_VERSION = 2;

    //Table name
    public static final String EPISODE_TABLE_NAME = "episode";
    //Table columns
    public static final String EPISODE_COLUMN_ID = "_id";
    /**
     * The brackets quote the name because ORDER is an SQL keyword; without them every statement
     * using this column fails to parse. A cursor names the column without them: Order.
     */
    public static final String EPISODE_COLUMN_ORDER = "[Order]";
    public static final String EPISODE_COLUMN_TITLE = "title";
    public static final String EPISODE_COLUMN_CATEGORY = "category";
    public static final String EPISODE_COLUMN_FILEURL = "fileurl";
    public static final String EPISODE_COLUMN_TRANSCRIPT = "transcript";
    public static final String EPISODE_COLUMN_SECONDFILEURL = "secondfileurl";
    public static final String EPISODE_COLUMN_ISDOWNLOAD = "isdownload";
    public static final String EPISODE_COLUMN_ISFAVOURITE = "isfavourite";

    //Constructor
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //Creating table query
    private static final String CREATE_TABLE_EPISODE = "CREATE TABLE "
            + EPISODE_TABLE_NAME + "(" + EPISODE_COLUMN_ID + " TEXT PRIMARY KEY, " +
            EPISODE_COLUMN_TITLE + " TEXT, " +
            EPISODE_COLUMN_CATEGORY + " TEXT, " +
            EPISODE_COLUMN_TRANSCRIPT + " TEXT, " +
            EPISODE_COLUMN_ISFAVOURITE + " TEXT, " +
            EPISODE_COLUMN_ISDOWNLOAD + " TEXT, " +
            EPISODE_COLUMN_FILEURL + " TEXT, " +
            EPISODE_COLUMN_ORDER + " INTEGER, " +
            EPISODE_COLUMN_SECONDFILEURL + " TEXT" + ")";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Readers look columns up by name with getColumnIndex, so the column order here does not
        // matter to them. _id is a TEXT primary key, so ids are unique and compared as strings.
        db.execSQL(CREATE_TABLE_EPISODE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops and recreates the table instead of migrating, so every stored episode
        // and flag is lost when DATABASE_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS " + EPISODE_TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden so that a lower version also rebuilds the table; the default SQLiteOpenHelper
        // downgrade throws.
        db.execSQL("DROP TABLE IF EXISTS " + EPISODE_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Both flags are always written, so rows inserted here are readable by the getters.
     */
    public boolean insertEpisode (Episode episode, Boolean isFavourite, Boolean isDownload) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(EPISODE_COLUMN_ID, episode.getId());
        contentValues.put(EPISODE_COLUMN_TITLE, episode.getTitle());
        contentValues.put(EPISODE_COLUMN_CATEGORY, episode.getCategory());
        contentValues.put(EPISODE_COLUMN_TRANSCRIPT, episode.getTranscript());
        contentValues.put(EPISODE_COLUMN_SECONDFILEURL, episode.getSecondFileUrl());
        // The Boolean parameters are unboxed here and in the other writers, so passing null throws
        // NullPointerException.
        if(isFavourite)
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "FALSE");
        if(isDownload)
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "FALSE");
        contentValues.put(EPISODE_COLUMN_FILEURL, episode.getFileUrl());
        // Order is written only here. updateEpisode does not touch it, so an episode's sort
        // position stays as it was at insert time.
        contentValues.put(EPISODE_COLUMN_ORDER, episode.getOrder());
        // A duplicate _id makes insert return -1 without throwing, and this method return false.
        return db.insert(EPISODE_TABLE_NAME, null, contentValues) != -1;
    }

    /**
     * Only non-empty text fields overwrite stored values, so a partly filled Episode keeps the
     * stored category, title, transcript or URLs. Both flags are always overwritten from the
     * parameters. Example: an Episode with only an id and a title updates the title and the two
     * flags and leaves the category untouched.
     */
    public boolean updateEpisode (Episode episode, Boolean isFavourite, Boolean isDownload) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        if(episode.getCategory()!=null && !episode.getCategory().isEmpty())
            contentValues.put(EPISODE_COLUMN_CATEGORY, episode.getCategory());
        if(episode.getTitle()!=null && !episode.getTitle().isEmpty())
            contentValues.put(EPISODE_COLUMN_TITLE, episode.getTitle());
        if(episode.getTranscript()!=null && !episode.getTranscript().isEmpty())
            contentValues.put(EPISODE_COLUMN_TRANSCRIPT, episode.getTranscript());
        if(episode.getSecondFileUrl()!=null && !episode.getSecondFileUrl().isEmpty())
            contentValues.put(EPISODE_COLUMN_SECONDFILEURL, episode.getSecondFileUrl());
        if(isFavourite)
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "FALSE");
        if(isDownload)
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "FALSE");
        if(episode.getFileUrl()!=null && !episode.getFileUrl().isEmpty())
            contentValues.put(EPISODE_COLUMN_FILEURL, episode.getFileUrl());
        // The row is matched by _id as a bound argument. If none matches, nothing changes and the
        // method still returns true, so the result does not show whether a row existed.
        db.update(EPISODE_TABLE_NAME, contentValues, EPISODE_COLUMN_ID+" = ? ", new String[]{ episode.getId() });
        return true;
    }

    /**
     * Changes only the favourite column of the row with this id, leaving the download flag and all
     * other fields as they are. It returns true whether or not the row exists.
     */
    public boolean setIsFavouriteEpisode (String episodeId, Boolean isFavourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if(isFavourite)
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISFAVOURITE, "FALSE");
        db.update(EPISODE_TABLE_NAME, contentValues, EPISODE_COLUMN_ID+" = ? ", new String[]{ episodeId });
        return true;
    }

    /**
     * Counterpart of setIsFavouriteEpisode for the download column. A row that is still a
     * favourite stays in getAllEpisodes(false) after its download flag is cleared.
     */
    public boolean setIsDownloadEpisode (String episodeId, Boolean isDownload) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if(isDownload)
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "TRUE");
        else
            contentValues.put(EPISODE_COLUMN_ISDOWNLOAD, "FALSE");
        db.update(EPISODE_TABLE_NAME, contentValues, EPISODE_COLUMN_ID+" = ? ", new String[]{ episodeId });
        return true;
    }

    /**
     * Returns the row with this id as an Episode, or null when there is none; because _id is the
     * primary key, at most one row matches. Order is not copied onto the result.
     */
    public Episode getEpisode(String episodeId) {
        Episode episode;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE " +
                EPISODE_COLUMN_ID + "=?", new String[]{episodeId} );

        // With zero rows, moveToFirst just returns false, the count check sends control to the
        // else branch and null is returned, so no column is read from an empty cursor.
        res.moveToFirst();

        if(res.getCount() != 0) {
            episode = new Episode();
            episode.setId(res.getString(res.getColumnIndex(EPISODE_COLUMN_ID)));
            episode.setTitle(res.getString(res.getColumnIndex(EPISODE_COLUMN_TITLE)));
            episode.setCategory(res.getString(res.getColumnIndex(EPISODE_COLUMN_CATEGORY)));
            episode.setTranscript(res.getString(res.getColumnIndex(EPISODE_COLUMN_TRANSCRIPT)));
            episode.setSecondFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_SECONDFILEURL)));
            // Any stored value other than "TRUE", including "FALSE", maps to false.
            if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISFAVOURITE)).equals("TRUE"))
                episode.setFavourite(true);
            else
                episode.setFavourite(false);
            if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISDOWNLOAD)).equals("TRUE"))
                episode.setDownLoad(true);
            else
                episode.setDownLoad(false);
            episode.setFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_FILEURL)));
        }
        else
            episode = null;

        // Only the cursor is closed; the database stays open for later calls.
        if (!res.isClosed()) {
            res.close();
        }
        return episode;
    }

    /**
     * With isAllEpisode true it returns every row; with false it returns only rows whose favourite
     * or download flag is "TRUE". There is no ORDER BY, so rows come back in SQLite's unspecified
     * order, and Order is not copied onto them.
     */
    public ArrayList<Episode> getAllEpisodes(Boolean isAllEpisode) {
        ArrayList<Episode> array_list = new ArrayList<Episode>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = null;
        if(isAllEpisode)
            res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME, null );
        else{
            res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE " +
                EPISODE_COLUMN_ISFAVOURITE+ "='TRUE'" + " OR " +EPISODE_COLUMN_ISDOWNLOAD +" ='TRUE'", null );
        }

        // For an empty result moveToFirst returns false, the loop is skipped and an empty list is
        // returned rather than null.
        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                Episode episode = new Episode();
                episode.setId(res.getString(res.getColumnIndex(EPISODE_COLUMN_ID)));
                episode.setTitle(res.getString(res.getColumnIndex(EPISODE_COLUMN_TITLE)));
                episode.setCategory(res.getString(res.getColumnIndex(EPISODE_COLUMN_CATEGORY)));
                episode.setTranscript(res.getString(res.getColumnIndex(EPISODE_COLUMN_TRANSCRIPT)));
                episode.setSecondFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_SECONDFILEURL)));
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISFAVOURITE)).equals("TRUE"))
                    episode.setFavourite(true);
                else
                    episode.setFavourite(false);
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISDOWNLOAD)).equals("TRUE"))
                    episode.setDownLoad(true);
                else
                    episode.setDownLoad(false);
                episode.setFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_FILEURL)));
                array_list.add(episode);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }

    /**
     * Returns at most ten rows with the highest Order values, largest first. SQLite sorts NULL as
     * the smallest value, so rows without an Order fall to the end. Order is not copied onto the
     * returned episodes.
     */
    public ArrayList<Episode> getTopEpisodes() {
        ArrayList<Episode> array_list = new ArrayList<Episode>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME + " ORDER BY " + EPISODE_COLUMN_ORDER + " DESC Limit 10", null );

        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                Episode episode = new Episode();
                episode.setId(res.getString(res.getColumnIndex(EPISODE_COLUMN_ID)));
                episode.setTitle(res.getString(res.getColumnIndex(EPISODE_COLUMN_TITLE)));
                episode.setCategory(res.getString(res.getColumnIndex(EPISODE_COLUMN_CATEGORY)));
                episode.setTranscript(res.getString(res.getColumnIndex(EPISODE_COLUMN_TRANSCRIPT)));
                episode.setSecondFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_SECONDFILEURL)));
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISFAVOURITE)).equals("TRUE"))
                    episode.setFavourite(true);
                else
                    episode.setFavourite(false);
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISDOWNLOAD)).equals("TRUE"))
                    episode.setDownLoad(true);
                else
                    episode.setDownLoad(false);
                episode.setFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_FILEURL)));
                array_list.add(episode);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }

    /**
     * Filters on category only and orders by Order descending, using the same query and row
     * mapping as getEpisodesByCategory. String.valueOf turns a null category into the text "null",
     * so a null argument matches only rows whose category is literally that string.
     */
    public ArrayList<Episode> getEpisodesByCategoryAndYear(String category, String year) {
        ArrayList<Episode> array_list = new ArrayList<Episode>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE "+
                EPISODE_COLUMN_CATEGORY + " =? ORDER BY "+
                EPISODE_COLUMN_ORDER + " DESC", new String[]{ String.valueOf(category) } );

        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                Episode episode = new Episode();
                episode.setId(res.getString(res.getColumnIndex(EPISODE_COLUMN_ID)));
                episode.setTitle(res.getString(res.getColumnIndex(EPISODE_COLUMN_TITLE)));
                episode.setCategory(res.getString(res.getColumnIndex(EPISODE_COLUMN_CATEGORY)));
                episode.setTranscript(res.getString(res.getColumnIndex(EPISODE_COLUMN_TRANSCRIPT)));
                // Unlike getEpisode and the unfiltered lists, the two category queries copy Order
                // onto each episode.
                episode.setOrder(res.getInt(res.getColumnIndex("Order")));
                episode.setSecondFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_SECONDFILEURL)));
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISFAVOURITE)).equals("TRUE"))
                    episode.setFavourite(true);
                else
                    episode.setFavourite(false);
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISDOWNLOAD)).equals("TRUE"))
                    episode.setDownLoad(true);
                else
                    episode.setDownLoad(false);
                episode.setFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_FILEURL)));
                array_list.add(episode);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }

    /**
     * Returns every episode in the category, highest Order first; an unknown category yields an
     * empty list.
     */
    public ArrayList<Episode> getEpisodesByCategory(String category) {
        ArrayList<Episode> array_list = new ArrayList<Episode>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE "+
                EPISODE_COLUMN_CATEGORY + " =? ORDER BY "+
                EPISODE_COLUMN_ORDER + " DESC", new String[]{ String.valueOf(category) } );

        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                Episode episode = new Episode();
                episode.setId(res.getString(res.getColumnIndex(EPISODE_COLUMN_ID)));
                episode.setTitle(res.getString(res.getColumnIndex(EPISODE_COLUMN_TITLE)));
                episode.setCategory(res.getString(res.getColumnIndex(EPISODE_COLUMN_CATEGORY)));
                episode.setTranscript(res.getString(res.getColumnIndex(EPISODE_COLUMN_TRANSCRIPT)));
                episode.setOrder(res.getInt(res.getColumnIndex("Order")));
                episode.setSecondFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_SECONDFILEURL)));
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISFAVOURITE)).equals("TRUE"))
                    episode.setFavourite(true);
                else
                    episode.setFavourite(false);
                if(res.getString(res.getColumnIndex(EPISODE_COLUMN_ISDOWNLOAD)).equals("TRUE"))
                    episode.setDownLoad(true);
                else
                    episode.setDownLoad(false);
                episode.setFileUrl(res.getString(res.getColumnIndex(EPISODE_COLUMN_FILEURL)));
                array_list.add(episode);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because _id is the primary key; an
     * unknown id deletes nothing and returns 0.
     */
    public Integer deleteEpisode (String episodeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete( EPISODE_TABLE_NAME,
                EPISODE_COLUMN_ID + " = ? ",
                new String[] { episodeId });
    }
}
