package com.learning.esllearningenglish;

import android.os.Looper;
import android.widget.ListView;

import com.learning.esllearningenglish.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import lessonserver.LessonServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        LessonServer server = new LessonServer(new File("stubs/lessons"), 0);
        server.start();
        System.setProperty("lessons.url", server.getUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        ListView list = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.home_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) break;
            Thread.sleep(50);
        }
        assertTrue(list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3);
        server.stop();
    }
}
