/*
 * Base for Robolectric tests that drive the app against a local HTTP lesson server. serve writes a
 * category's lesson JSON and registers its audio with ShadowMediaPlayer. openLesson also stores
 * the lessons in the database, creates MediaPlayerService for binding and launches the lesson
 * screen. waitFor runs the main looper while background work finishes, and the fragment helpers
 * find which screen MainActivity is showing.
 */
package com.learning.esllearningenglish;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.MediaPlayerService;
import com.learning.esllearningenglish.model.Episode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lessonserver.LessonServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in lesson server, serving lessons that each
 * test writes to its own folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every served lesson lasts 20000 ms, and the last transcript row ends exactly there.
     */
    static final int DURATION = 20000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    LessonServer server;
    MediaPlayerService service;
    ActivityController<EpisodeDetailActivity> lesson;

    @Before
    public void startServer() throws Exception {
        // The server is started before its URL is published through the lessons.url system
        // property.
        server = new LessonServer(folder.getRoot(), 0);
        server.start();
        System.setProperty("lessons.url", server.getUrl());
    }

    @After
    public void stop() {
        server.stop();
        // LocalBroadcastManager outlives a test: the lesson screen must unregister its receiver.
        if (lesson != null)
            lesson.pause().stop().destroy();
    }

    /** Writes <category>.json with one lesson an id; their audio is known to ShadowMediaPlayer. */
    JSONArray serve(String category, String... ids) throws Exception {
        // For ids {"a", "b"}, this writes two lessons with orders 1 and 2, each with three
        // transcript rows spanning 0–5000, 5000–10000 and 10000–20000 ms.
        JSONArray lessons = new JSONArray();
        for (int i = 0; i < ids.length; i++) {
            JSONArray transcript = new JSONArray()
                    .put(new JSONObject().put("Content", "Hello " + ids[i] + "<br />Line two").put("StartTime", 0).put("EndTime", 5000))
                    .put(new JSONObject().put("Content", "<table><tr><td>I</td><td>am</td></tr><tr><td>You</td><td>are</td></tr></table>").put("StartTime", 5000).put("EndTime", 10000))
                    .put(new JSONObject().put("Content", "Goodbye").put("StartTime", 10000).put("EndTime", DURATION));
            lessons.put(new JSONObject().put("Id", ids[i]).put("Title", "Title " + ids[i]).put("Category", category)
                    .put("Order", i + 1).put("FileUrl", audio(ids[i])).put("FileUrl1", audio(ids[i] + "b"))
                    .put("Transcript", transcript));
            // Registering MediaInfo lets ShadowMediaPlayer accept this URL as a data source, with
            // a 20000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio(ids[i])), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // The file is named after the category, so serving the same category twice overwrites the
        // first lessons.
        Files.write(new File(folder.getRoot(), category + ".json").toPath(), lessons.toString().getBytes("UTF-8"));
        return lessons;
    }

    String audio(String id) {
        // The id is appended directly to the server's base URL.
        return server.getUrl() + id + ".mp3";
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds with 25 ms sleeps, about 5 seconds plus looper work, before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            // Idling the main looper first runs posted callbacks, such as results delivered to the
            // UI thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static int count(ListView list) {
        // -1 tells a missing list or adapter apart from an empty one, which counts 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    MainActivity startMain() {
        // setup runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity's fragments, and the pages of its category screen. */
    static List<Fragment> fragments(MainActivity activity) {
        // The list is copied so that child fragments can be added to it.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        // Only added fragments are asked for children, so fragments one level down are included
        // but deeper ones are not.
        for (Fragment screen : activity.getSupportFragmentManager().getFragments())
            if (screen.isAdded())
                fragments.addAll(screen.getChildFragmentManager().getFragments());
        return fragments;
    }

    /** The fragment of the given type, and category argument where one is given, that shows now. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type, String category) {
        for (Fragment fragment : fragments(activity)) {
            // A fragment counts as showing only if its view exists and is attached to the window,
            // which skips replaced fragments still held by the manager. When a category is given,
            // a matching fragment without arguments throws NullPointerException here.
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getView().isAttachedToWindow() && (category == null
                    || category.equals(fragment.getArguments().getString("category"))))
                return (T) fragment;
        }
        return null;
    }

    /** The lesson screen as a list row opens it: the lessons are stored, then the intent is sent. */
    EpisodeDetailActivity openLesson(String category, int index, String... ids) throws Exception {
        // The served JSON is also turned into Episodes with the same fields, saved in the database
        // and passed in the intent.
        JSONArray lessons = serve(category, ids);
        ArrayList<Episode> episodes = new ArrayList<>();
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            Episode episode = new Episode();
            episode.setId(lesson.getString("Id"));
            episode.setTitle(lesson.getString("Title"));
            episode.setCategory(category);
            episode.setFileUrl(lesson.getString("FileUrl"));
            episode.setSecondFileUrl(lesson.getString("FileUrl1"));
            episode.setTranscript(lesson.getString("Transcript"));
            episode.setOrder(i + 1);
            AppController.getInstance().getDBHelper().insertEpisode(episode, false, false);
            episodes.add(episode);
        }
        // The host's part: the service that the lesson screen binds.
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Maps the service's ComponentName to its binder, so the lesson screen's bindService call
        // receives the instance created above.
        shadowOf(AppController.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(AppController.getInstance(), MediaPlayerService.class), service.onBind(null));
        Intent intent = new Intent(AppController.getInstance(), EpisodeDetailActivity.class);
        // The lesson at the given index is chosen by its id, and episodename carries the category
        // string.
        intent.putExtra("id", ids[index]);
        intent.putExtra("category", category);
        intent.putExtra("episodename", category);
        intent.putExtra("episodes", episodes);
        // setup drives the screen up to resumed. The controller is kept so stop can tear it down.
        lesson = Robolectric.buildActivity(EpisodeDetailActivity.class, intent).setup();
        return lesson.get();
    }
}
