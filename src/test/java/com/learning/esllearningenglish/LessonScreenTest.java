/*
 * Tests the lesson screen, EpisodeDetailActivity, opened through AppTest's openLesson with a
 * category, a starting index and lesson ids. Playback runs through the single CustomMediaPlayer
 * held by AppController, so each check reads the player from there. Robolectric's
 * ShadowMediaPlayer supplies the durations and preparation delays for the audio URLs. Time moves
 * only when the main looper is idled. play taps the play button and runs the work that is already
 * pending. advance idles for a given span, which drives the seek bar updater, the fallback timer
 * and what happens at a track's end. The bound service, held as service, is called by hand to test
 * the notification actions.
 */
package com.learning.esllearningenglish;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.baseclass.CustomMediaPlayer;
import com.learning.esllearningenglish.common.AppController;
import com.learning.esllearningenglish.common.Enumaration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the lesson screen, opened as a list row opens it. */
public class LessonScreenTest extends AppTest {
    /**
     * The player belongs to the application object, so it outlives any single lesson screen,
     * including a recreated one.
     */
    static CustomMediaPlayer player() {
        return AppController.getInstance().getMediaPlayer();
    }

    static void play(EpisodeDetailActivity activity) {
        activity.findViewById(R.id.media_play).performClick();
        // Idling runs the work the click posted before the test looks at the player's state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // idleFor moves the looper clock forward and runs every message that falls due in that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int icon(EpisodeDetailActivity activity, int id) {
        // The resource id the drawable was created from tells which icon the button currently
        // shows.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheLevelTitleTheTranscriptAndTheLessons() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level3", 0, "a", "b");
        // The action bar title is the category's display name, and Level3 maps to
        // title_beginner_plus.
        assertEquals(activity.getString(R.string.title_beginner_plus), activity.getSupportActionBar().getTitle());
        ListView transcript = activity.findViewById(R.id.episoderowListview);
        assertEquals(3, transcript.getAdapter().getCount());
        // In row 0, the second child of play_row's parent holds the transcript lines; the second
        // TextView of its first stack must read "Line two".
        ViewGroup lines = (ViewGroup) ((ViewGroup) transcript.getAdapter().getView(0, null, transcript)
                .findViewById(R.id.play_row).getParent()).getChildAt(1);
        LinearLayout stack = (LinearLayout) lines.getChildAt(0);
        assertEquals("Line two", ((TextView) stack.getChildAt(1)).getText().toString());
        // Row 1 renders an HTML table as a TableLayout with two rows; cell 1 of the second row
        // reads "are".
        View tableRow = transcript.getAdapter().getView(1, null, transcript);
        TableLayout table = (TableLayout) ((ViewGroup) ((ViewGroup) tableRow).getChildAt(1)).getChildAt(0);
        assertEquals(2, table.getChildCount());
        assertEquals("are", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());

        // Playback is started first so that the tap on a line seeks a prepared player.
        play(activity);
        // Tapping the play button of transcript row 2 seeks to that line's start time, 10000 ms.
        transcript.getAdapter().getView(2, null, transcript).findViewById(R.id.play_row).performClick();
        advance(0);
        assertEquals(10000, player().getCurrentPosition());

        ListView lessons = activity.findViewById(R.id.episodesListview);
        // Tapping lesson row 1 makes b the current episode.
        lessons.getAdapter().getView(1, null, lessons).performClick();
        assertEquals("b", activity.currentEpisode.getId());
    }

    @Test
    public void playsPausesResumesAndSeeks() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a");
        play(activity);
        assertEquals(CustomMediaPlayer.MediaState.Play, player().getMediaState());
        // The player starts from the lesson's first URL.
        assertEquals(audio("a"), player().getDataSource());
        assertEquals(R.drawable.pause, icon(activity, R.id.media_play));
        // Three seconds of looper time pass, which also runs the seek bar updater.
        advance(3000);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(DURATION, seekBar.getMax());
        // Progress is checked against a lower bound rather than exactly 3000, leaving room for the
        // updater's step.
        assertTrue(seekBar.getProgress() >= 2800);
        // The total length is shown as minutes and seconds.
        assertEquals("0 min, 17 sec", ((TextView) activity.findViewById(R.id.episodeDuration)).getText().toString());

        // The same button pauses a playing track and resumes a paused one.
        play(activity);
        assertEquals(CustomMediaPlayer.MediaState.Pause, player().getMediaState());
        assertEquals(R.drawable.play, icon(activity, R.id.media_play));
        play(activity);
        assertTrue(player().isPlaying());

        // A change with fromUser set to true must seek the player; the listener is called
        // directly, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        advance(0);
        assertEquals(15000, player().getCurrentPosition());

        // a screen recreated after the service was bound binds it again on its first play
        play(lesson.recreate().get());
        assertEquals(1, shadowOf(AppController.getInstance()).getBoundServiceConnections().size());
    }

    @Test
    public void theSecondUrlPlaysWhenTheFirstHasNotStartedAfterTenSeconds() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a");
        // A preparation delay of -1 keeps the first URL from ever preparing in the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio("a")), new ShadowMediaPlayer.MediaInfo(DURATION, -1));
        // The second URL, audio("ab"), prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio("ab")), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        play(activity);
        assertTrue(!player().isPlaying());
        // Once ten seconds pass without playback starting, the player switches to the second URL
        // and plays it.
        advance(10000);
        assertTrue(player().isPlaying());
        assertEquals(audio("ab"), player().getDataSource());
    }

    @Test
    public void forwardRewindRepeatShuffleAndTheNextLessonAtATracksEnd() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a", "b");
        // Forward and rewind each move the current episode one place in the list.
        activity.findViewById(R.id.btnForward).performClick();
        assertEquals("b", activity.currentEpisode.getId());
        activity.findViewById(R.id.btnRewind).performClick();
        assertEquals("a", activity.currentEpisode.getId());

        // From the starting state, three taps cycle repeat through RepeatOne, RepeatAll and back
        // to None, with the matching icon at each step.
        int[] icons = {R.drawable.repeatone, R.drawable.repeatall, R.drawable.unrepeat};
        Enumaration.RepreatType[] types = {Enumaration.RepreatType.RepeatOne, Enumaration.RepreatType.RepeatAll, Enumaration.RepreatType.None};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btnRepeat).performClick();
            assertEquals(types[i], AppController.getInstance().getRepreatType());
            assertEquals(icons[i], icon(activity, R.id.btnRepeat));
        }
        // Shuffle toggles both the stored flag and its icon; the second tap leaves it off.
        activity.findViewById(R.id.btnshuffle).performClick();
        assertTrue(AppController.getInstance().isShuffle());
        assertEquals(R.drawable.shuffle, icon(activity, R.id.btnshuffle));
        activity.findViewById(R.id.btnshuffle).performClick();
        assertEquals(R.drawable.unshuffle, icon(activity, R.id.btnshuffle));

        // With repeat None and shuffle off, reaching the end of a's track moves on to b and plays
        // it.
        advance(DURATION - 500);
        assertEquals("b", activity.currentEpisode.getId());
        assertTrue(player().isPlaying());
        // After the switch, exactly one seek bar update should wait in the queue, so changing
        // lesson does not leave a second update loop running.
        assertEquals(1, updateLoops(activity));
    }

    /** The seek bar's update runs that wait in the main queue. */
    static int updateLoops(EpisodeDetailActivity activity) throws Exception {
        // Reads the private Runnable updateSeekBarTime by reflection and walks the main queue's
        // linked list of pending messages, following mMessages and then each next link, counting
        // the messages whose callback is that same object.
        Field update = EpisodeDetailActivity.class.getDeclaredField("updateSeekBarTime");
        Field messages = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        update.setAccessible(true);
        messages.setAccessible(true);
        next.setAccessible(true);
        int loops = 0;
        // The callback is compared by identity, so only this activity's runnable is counted.
        for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() == update.get(activity))
                loops++;
        return loops;
    }

    @Test
    public void atATracksEndTheRepeatTypeChoosesWhatPlays() throws Exception {
        // Starting at index 1 makes b, the last lesson, current.
        EpisodeDetailActivity activity = openLesson("Level1", 1, "a", "b");
        play(activity);
        // With the default repeat None, the end of the last lesson keeps b current and stops
        // playback.
        advance(DURATION);
        assertEquals("b", activity.currentEpisode.getId());
        assertFalse(player().isPlaying());

        // Setting RepeatOne after the track has already ended is enough: within 200 ms b plays
        // again from near its start.
        AppController.getInstance().setRepreatType(Enumaration.RepreatType.RepeatOne);
        advance(200);
        assertEquals("b", activity.currentEpisode.getId());
        assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);

        AppController.getInstance().setRepreatType(Enumaration.RepreatType.RepeatAll);
        // With RepeatAll, the end of the last lesson wraps around to the first, a.
        advance(DURATION);
        assertEquals("a", activity.currentEpisode.getId());
        assertTrue(player().isPlaying());
    }

    @Test
    public void withShuffleATracksEndReordersTheLessonsAndPlaysTheNextOfThem() throws Exception {
        // With eight lessons, a shuffle gives back the same order only about 1 time in 8! = 40320,
        // so the inequality check rarely fails by chance.
        String[] ids = {"a", "b", "c", "d", "e", "f", "g", "h"};
        EpisodeDetailActivity activity = openLesson("Level1", 0, ids);
        // Shuffle is set on AppController directly instead of through the button.
        AppController.getInstance().setShuffle(true);
        play(activity);
        advance(DURATION);
        String[] order = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            order[i] = activity.mainEpisodesArray.get(i).getId();
        // The screen's own lesson list is reordered, not just the choice of the next lesson.
        assertFalse(Arrays.equals(ids, order));
        // The next lesson played is the one at index 1 of the new order.
        assertEquals(order[1], activity.currentEpisode.getId());
    }

    @Test
    public void theNotificationsActionsReachTheScreen() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a", "b");
        play(activity);
        // Starting playback asks for the service to start; the test hands that intent to the
        // service itself with start id 1, which posts the notification.
        service.onStartCommand(shadowOf(AppController.getInstance()).getNextStartedService(), 0, 1);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification title is the current lesson's title.
        assertEquals("Title a", notification.extras.getString(Notification.EXTRA_TITLE));

        // actions[1] toggles play and pause; the intent saved in its PendingIntent is passed to
        // onStartCommand, each call with a higher start id.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        advance(0);
        assertEquals(CustomMediaPlayer.MediaState.Pause, player().getMediaState());
        assertEquals(R.drawable.play, icon(activity, R.id.media_play));

        // The notification is read again after the pause before its play action is used.
        notification = shadowOf(manager).getAllNotifications().get(0);
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 3);
        advance(0);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause, icon(activity, R.id.media_play));

        // actions[2] moves to the next lesson and the notification shows that lesson's title;
        // actions[0] goes back to the previous one.
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 4);
        advance(0);
        assertEquals("b", activity.currentEpisode.getId());
        assertEquals("Title b", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 5);
        advance(0);
        assertEquals("a", activity.currentEpisode.getId());
    }

    @Test
    public void theFavouriteButtonTogglesTheStoredFlag() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a");
        // Each tap flips the stored favourite flag and its icon.
        activity.findViewById(R.id.favourite).performClick();
        assertTrue(AppController.getInstance().getDBHelper().getEpisode("a").getFavourite());
        assertEquals(R.drawable.favorited, icon(activity, R.id.favourite));
        activity.findViewById(R.id.favourite).performClick();
        assertFalse(AppController.getInstance().getDBHelper().getEpisode("a").getFavourite());
        assertEquals(R.drawable.btnfavourite, icon(activity, R.id.favourite));
    }

    @Test
    public void downloadStoresTheAudioAndDeleteRemovesIt() throws Exception {
        EpisodeDetailActivity activity = openLesson("Level1", 0, "a");
        // The served folder gets a three-byte a.mp3, which the download fetches.
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), new byte[]{1, 2, 3});
        activity.findViewById(R.id.download).performClick();
        // A ProgressDialog is shown while the file downloads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View delete = activity.findViewById(R.id.delete);
        // The delete button appears when the download completes.
        waitFor(() -> delete.getVisibility() == View.VISIBLE);
        File file = new File(activity.getFilesDir(), "ESLLISTENING/a.mp3");
        // The saved file under ESLLISTENING must hold exactly the served bytes, and the lesson is
        // flagged as downloaded.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(AppController.getInstance().getDBHelper().getEpisode("a").getDownLoad());
        assertEquals(View.GONE, activity.findViewById(R.id.download).getVisibility());

        // Delete removes the file and the whole stored row, so getEpisode returns null, and the
        // download button shows again.
        delete.performClick();
        assertFalse(file.exists());
        assertNull(AppController.getInstance().getDBHelper().getEpisode("a"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());
    }
}
