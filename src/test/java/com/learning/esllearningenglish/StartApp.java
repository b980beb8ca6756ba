/*
 * Runs the app against lessons served from stubs/lessons on a local port, then reports the loaded
 * home list. It waits for the list's adapter by idling the main looper and sleeping. It then
 * prints each row's shown title with its Episode id and title, and draws the window into
 * target/home.png using native graphics.
 */
package com.learning.esllearningenglish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.learning.esllearningenglish.activities.MainActivity;
import com.learning.esllearningenglish.model.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lessonserver.LessonServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not part of the test run: serves stubs/lessons on this machine,
 * launches the app under Robolectric, prints the home list's rows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port is fixed at 8765, so the run fails if that port is taken.
        LessonServer server = new LessonServer(new File("stubs/lessons"), 8765);
        server.start();
        // Set before the activity is built, so code reading lessons.url during launch sees this
        // server.
        System.setProperty("lessons.url", server.getUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = null;
        // Up to 200 rounds of 50 ms, about 10 seconds. Idling runs posted main-thread work, while
        // the sleep gives background loading time.
        for (int i = 0; i < 200 && (list == null || list.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.home_list);
            Thread.sleep(50);
        }
        // The adapter already holds the rows, so the server is no longer needed.
        server.stop();
        if (list == null || list.getAdapter() == null)
            fail("The home list did not load");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Episode episode = (Episode) adapter.getItem(i);
            // A null convertView makes getView build a fresh row for each position.
            View row = adapter.getView(i, null, list);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " (" + episode.getId() + ", " + episode.getTitle() + ")");
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/home.png");
    }
}
