/*
 * Checks single rules of the app's parts without going through whole user flows. They cover
 * DBHelper's flags and queries, the text size and options read from preferences, category display
 * names, and the episodes request's JSON parsing. They also cover the stored load date that
 * decides whether a level reloads, transcript and HTML table parsing, DownloadTask's fallback and
 * folder rules, and CustomMediaPlayer's state. Test episodes derive every text field from their
 * id, so a value shows which row it came from. Tests that need the network write JSON or audio
 * into AppTest's served folder and wait on the async callbacks.
 */
package com.learning.esllearningenglish;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.baseclass.CustomMediaPlayer;
import com.learning.esllearningenglish.baseclass.CustomMediaPlayer.MediaState;
import com.learning.esllearningenglish.baseclass.DownloadTask;
import com.learning.esllearningenglish.baseclass.VolleyEpisodesRequest;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.LayoutUtils;
import com.learning.esllearningenglish.common.StringUtils;
import com.learning.esllearningenglish.common.Utils;
import com.learning.esllearningenglish.database.DBHelper;
import com.learning.esllearningenglish.fragment.HomeFragment;
import com.learning.esllearningenglish.model.Episode;
import com.learning.esllearningenglish.model.EpisodeRow;
import com.learning.esllearningenglish.model.UserConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTest {

    /**
     * Every text field carries the id behind a one-letter prefix; id "a" gives title "Ta",
     * transcript "Xa", URLs "ua" and "sa".
     */
    static Episode episode(String id, String category, int order) {
        Episode episode = new Episode();
        episode.setId(id);
        episode.setCategory(category);
        episode.setOrder(order);
        episode.setTitle("T" + id);
        episode.setTranscript("X" + id);
        episode.setFileUrl("u" + id);
        episode.setSecondFileUrl("s" + id);
        return episode;
    }

    /**
     * Keeps the list order, so ordering can be asserted.
     */
    static List<String> ids(List<Episode> episodes) {
        List<String> ids = new ArrayList<>();
        for (Episode episode : episodes)
            ids.add(episode.getId());
        return ids;
    }

    /**
     * Gives an order-free value for comparing query results.
     */
    static HashSet<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void databaseStoresFlagsAndQueriesByFlagAndCategory() {
        DBHelper db = AppController.getInstance().getDBHelper();
        db.insertEpisode(episode("a", "Level1", 1), false, false);
        db.insertEpisode(episode("c", "Level1", 3), false, false);
        // b is inserted with its first flag set; setIsFavouriteEpisode(b, false) below must clear
        // it.
        db.insertEpisode(episode("b", "Level1", 2), true, false);
        db.insertEpisode(episode("x", "Level2", 9), false, false);
        db.setIsFavouriteEpisode("a", true);
        db.setIsDownloadEpisode("x", true);
        db.setIsFavouriteEpisode("b", false);
        Episode a = db.getEpisode("a"), x = db.getEpisode("x");
        assertTrue(a.getFavourite());
        assertFalse(a.getDownLoad());
        assertTrue(x.getDownLoad());
        assertFalse(x.getFavourite());
        assertFalse(db.getEpisode("b").getFavourite());
        // only favourite-or-downloaded rows
        assertEquals(set("a", "x"), new HashSet<>(ids(db.getAllEpisodes(false))));
        // only Level1, highest order first
        ArrayList<Episode> level1 = db.getEpisodesByCategory("Level1");
        assertEquals(Arrays.asList("c", "b", "a"), ids(level1));
        assertEquals(3, level1.get(0).getOrder());
    }

    @Test
    public void databaseUpdateKeepsStoredTextAndDeleteRemovesRow() {
        DBHelper db = AppController.getInstance().getDBHelper();
        // Inserted with both flags set, which the update with false, false must clear.
        db.insertEpisode(episode("a", "Level1", 1), true, true);
        Episode update = new Episode();
        update.setId("a");
        update.setTitle("New");
        // The update sets only id, title and an empty transcript; the stored transcript, category
        // and URLs must survive, so empty or absent text does not overwrite them.
        update.setTranscript("");
        db.updateEpisode(update, false, false);
        Episode a = db.getEpisode("a");
        assertEquals("New", a.getTitle());
        assertEquals("Xa", a.getTranscript());
        assertEquals("Level1", a.getCategory());
        assertEquals("ua", a.getFileUrl());
        assertEquals("sa", a.getSecondFileUrl());
        assertFalse(a.getFavourite());
        assertFalse(a.getDownLoad());
        // deleteEpisode returns the number of rows removed: 1 the first time, 0 once the row is
        // gone.
        assertEquals(1, (int) db.deleteEpisode("a"));
        assertEquals(0, (int) db.deleteEpisode("a"));
        assertNull(db.getEpisode("a"));
    }

    /**
     * Writes each value under "example_list" with commit, so it is saved before the read, then
     * reads the text size that getUserSettings derives.
     */
    static int[] textSizes(String... values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance());
        int[] sizes = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString("example_list", values[i]).commit();
            sizes[i] = Utils.getUserSettings().getTextSize();
        }
        return sizes;
    }

    @Test
    public void phoneSettingsReadTextSizeSyncAndScroll() {
        // On a phone "0", "1" and "2" give 12, 14 and 16, and an unreadable "x" falls back to the
        // middle size, 14.
        assertArrayEquals(new int[]{12, 14, 16, 14}, textSizes("0", "1", "2", "x"));
        // sync_data "1" becomes sync source 1, and example_switch turns on auto-scroll.
        PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).edit()
                .putString("sync_data", "1").putBoolean("example_switch", true).commit();
        UserConfig config = Utils.getUserSettings();
        assertEquals(1, config.getSyncSource());
        assertTrue(config.isAutoScroll());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletTextSizes() {
        // The sw600dp qualifier makes the device a tablet, where each size is 6 larger: 18, 20 and
        // 22, with 20 as the fallback.
        assertArrayEquals(new int[]{18, 20, 22, 20}, textSizes("0", "1", "2", "x"));
    }

    @Test
    public void categoryNames() {
        // Levels share names in pairs: 1 and 2 Beginner, 3 and 4 Beginner Plus, 5 and 6
        // Intermediate; LOCAL and FAVOURITE have their own names.
        String[] codes = {"Level1", "Level2", "Level3", "Level4", "Level5", "Level6", "LOCAL", "FAVOURITE"};
        int[] names = {R.string.title_beginner, R.string.title_beginner, R.string.title_beginner_plus,
                R.string.title_beginner_plus, R.string.title_intermediate, R.string.title_intermediate,
                R.string.title_downloaded, R.string.title_favourite};
        for (int i = 0; i < codes.length; i++)
            assertEquals(codes[i], AppController.getResourses().getString(names[i]), StringUtils.getCategoryName(codes[i]));
        // An unknown code gives an empty name.
        assertEquals("", StringUtils.getCategoryName("Level7"));
    }

    @Test
    public void episodesRequestParsesOptionalFieldsAndStopsAtMissingId() throws Exception {
        // The served list has m with only an Id, n with every optional field null, s with Order as
        // the string "3", then an entry without Id, then "after".
        Files.write(new File(folder.getRoot(), "rules.json").toPath(), ("[{\"Id\": \"m\"},"
                + "{\"Id\": \"n\", \"Title\": null, \"Category\": null, \"FileUrl\": null, \"FileUrl1\": null,"
                + " \"Transcript\": null, \"Order\": null}, {\"Id\": \"s\", \"Order\": \"3\"},"
                + "{\"Title\": \"no id\"}, {\"Id\": \"after\"}]").getBytes("UTF-8"));
        MainActivity activity = startMain();
        AtomicReference<ArrayList<Episode>> got = new AtomicReference<>();
        new VolleyEpisodesRequest(activity, got::set).execute("rules");
        waitFor(() -> got.get() != null);
        // Parsing stops at the entry without an Id, so "after" is never read, but the entries
        // before it are kept.
        assertEquals(Arrays.asList("m", "n", "s"), ids(got.get()));
        // An absent field and a null field give the same result: null text and order 0.
        for (Episode e : got.get().subList(0, 2)) {
            assertNull(e.getTitle());
            assertNull(e.getCategory());
            assertNull(e.getFileUrl());
            assertNull(e.getSecondFileUrl());
            assertNull(e.getTranscript());
            assertEquals(0, e.getOrder());
        }
        // The string "3" is read as order 3.
        assertEquals(3, got.get().get(2).getOrder());
        // a 404 reaches the listener as null
        AtomicBoolean failed = new AtomicBoolean();
        new VolleyEpisodesRequest(activity, episodes -> failed.set(episodes == null)).execute("absent");
        waitFor(failed::get);
    }

    /** Opens Beginner with the given date stored for Level1; the ids its new Level1 list shows. */
    static HashSet<String> openLevel1(MainActivity activity, String date) throws Exception {
        // The Level1 key in the activity's private preferences holds the date the level was last
        // loaded; it is written directly here to decide what opening Beginner does.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("Level1", date).commit();
        // Fragments that already exist are noted so the wait picks only the newly created Level1
        // screen.
        List<Fragment> old = fragments(activity);
        shadowOf(activity).clickMenuItem(R.id.action_beginner);
        AtomicReference<ListView> list = new AtomicReference<>();
        // Each poll scans the fragments again, since the new screen and its list appear
        // asynchronously.
        waitFor(() -> {
            for (Fragment f : fragments(activity))
                if (f instanceof HomeFragment && !old.contains(f) && f.getView() != null
                        && "Level1".equals(f.getArguments().getString("category")))
                    list.set(f.getView().findViewById(R.id.home_list));
            return count(list.get()) > 0;
        });
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < count(list.get()); i++)
            ids.add(((Episode) list.get().getAdapter().getItem(i)).getId());
        return ids;
    }

    @Test
    public void storedLessonsFromAnEarlierOrUnreadableDateAreLoadedAgain() throws Exception {
        serve("Level1", "a1", "a2");
        MainActivity activity = startMain();
        // The home screen stores Level1 at start; waiting for its two rows makes sure the first
        // list is in the database.
        waitFor(() -> count(fragment(activity, HomeFragment.class, "HomePage").getView().findViewById(R.id.home_list)) == 2);
        serve("Level1", "b1", "b2", "b3");
        // Yesterday's date in yyyy-MM-dd form makes the stored lessons stale, so opening the level
        // fetches b1 to b3.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(set("b1", "b2", "b3"), openLevel1(activity, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())));
        serve("Level1", "c1");
        // A date that cannot be parsed also counts as stale, so c1 is fetched.
        assertEquals(set("c1"), openLevel1(activity, "not a date"));
    }

    @Test
    public void transcriptAndTableParsing() {
        // Tags are matched whatever their case and attributes, and cell text keeps its newline.
        String table = "<table><TR class=\"h\"><th>A</th><TD align=\"left\">b\nc</TD></TR><tr><td>d</td></tr></table>";
        ArrayList<String> rows = LayoutUtils.getRowsValues(table);
        // getRowsValues returns the inner HTML of each row in order.
        assertEquals(Arrays.asList("<th>A</th><TD align=\"left\">b\nc</TD>", "<td>d</td>"), rows);
        // getContentRowsValues strips both th and td tags down to the cell text.
        assertEquals(Arrays.asList("A", "b\nc"), LayoutUtils.getContentRowsValues(rows.get(0)));
        // Of the four entries, the one without Content and the one with only Content are dropped,
        // so two lines remain.
        ArrayList<EpisodeRow> lines = LayoutUtils.getEpisodeRow("[{\"Content\": \"Hi\", \"StartTime\": 0, \"EndTime\": 4000},"
                + "{\"Content\": \"Yo\", \"StartTime\": 4000, \"EndTime\": 9000}, {\"StartTime\": 9000}, {\"Content\": \"late\"}]");
        assertEquals(2, lines.size());
        EpisodeRow second = lines.get(1);
        // Indexes count the kept lines from 0, so the second line has index 1.
        assertEquals(1, second.getIndex());
        assertEquals("Yo", second.getContent());
        assertEquals(4000, second.getStartTime());
        assertEquals(9000, second.getEndTime());
        // Text that is not JSON gives an empty list rather than an exception.
        assertTrue(LayoutUtils.getEpisodeRow("not json").isEmpty());
    }

    /**
     * Runs DownloadTask with a main and a fallback URL and returns the Boolean its listener
     * receives once it finishes.
     */
    Boolean download(MainActivity activity, String id, String url, String fallback) throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        new DownloadTask(activity, done::set, id, new ProgressDialog(activity)).execute(url, fallback);
        waitFor(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void downloadFallsBackAndStaysInItsFolder() throws Exception {
        byte[] bytes = "audio bytes".getBytes("UTF-8");
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), bytes);
        MainActivity activity = startMain();
        File files = AppController.getInstance().getFilesDir();
        // The main URL is missing and the fallback serves a.mp3, so the download succeeds and the
        // bytes are saved as ESLLISTENING/ep.mp3.
        assertTrue(download(activity, "ep", audio("none"), audio("a")));
        assertArrayEquals(bytes, Files.readAllBytes(new File(files, "ESLLISTENING/ep.mp3").toPath()));
        // When both URLs are missing the result is false and no file is left behind.
        assertFalse(download(activity, "ep2", audio("none"), audio("none2")));
        assertFalse(new File(files, "ESLLISTENING/ep2.mp3").exists());
        // An id containing "../" would point outside ESLLISTENING; the task reports false and
        // writes nothing at the files directory's root.
        assertFalse(download(activity, "../escape", audio("a"), audio("a")));
        assertFalse(new File(files, "escape.mp3").exists());
        // a cancelled download lets go of its wake lock and its dialog
        ProgressDialog dialog = new ProgressDialog(activity);
        // The listener fails the test if it is ever called, so a cancelled task must not report a
        // result.
        DownloadTask task = new DownloadTask(activity, done -> fail(), "ep3", dialog);
        task.execute(audio("a"), audio("a"));
        task.cancel(true);
        // After cancel, the dialog must close and the latest wake lock must be released.
        waitFor(() -> !dialog.isShowing() && !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mediaPlayerTracksStateAndAcceptedSources() throws Exception {
        String ok = audio("ok"), bad = audio("bad");
        // ok prepares with a 10000 ms duration; bad throws an IOException when it is set as a
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ok), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("rejected"));
        CustomMediaPlayer player = new CustomMediaPlayer();
        // The first URL becomes the data source and the second is kept as the fallback.
        player.setDataSources(ok, "second");
        assertEquals(ok, player.getDataSource());
        assertEquals("second", player.getFallbackUrl());
        player.prepare();
        player.start();
        assertEquals(MediaState.Play, player.getMediaState());
        player.pause();
        assertEquals(MediaState.Pause, player.getMediaState());
        player.reset();
        // A rejected source leaves the earlier pair in place, even after reset.
        player.setDataSources(bad, "other");
        assertEquals(ok, player.getDataSource());
        assertEquals("second", player.getFallbackUrl());
        // release puts the state back to None.
        player.release();
        assertEquals(MediaState.None, player.getMediaState());
    }
}
