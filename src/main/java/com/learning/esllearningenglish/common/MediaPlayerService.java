/*
 * Owns the playback notification as both a bound and a started service. Notification buttons send
 * PendingIntents back to onStartCommand. Play and pause act on AppController's shared player there
 * and tell the lesson screen through local broadcasts, while next and previous are only passed on.
 * Context broadcasts from the lesson screen, received while the service exists, redraw the
 * notification. Each redraw reads the lesson list and index that StorageUtils saved, so these must
 * be stored first or nothing is drawn.
 */
package com.learning.esllearningenglish.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.EpisodeDetailActivity;
import com.learning.esllearningenglish.model.Episode;

import java.util.ArrayList;

/**
 * Keeps a media notification for the stored lesson. Its previous, play or pause, and next actions
 * come back here and reach the lesson screen as local "action" broadcasts whose int "message" is
 * 1 playing, 2 paused, 3 next, 4 previous.
 */
public class MediaPlayerService extends Service {
    public static final String ACTION_PLAY = "com.learning.esllearningenglish.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.learning.esllearningenglish.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.learning.esllearningenglish.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.learning.esllearningenglish.ACTION_NEXT";
    private static final String CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 101;

    /**
     * Binding returns this binder, so a client in the same process can call getService and reach
     * this instance directly.
     */
    private final IBinder iBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * The lesson screen stores the index before it sends NEXT or BACK, so the notification shows
     * the lesson after or before it.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NEXT shifts the stored index by +1 and BACK by -1. Play-new and pause use the stored
            // index as it is. Only PAUSE draws the Play button; every other action draws Pause.
            int shift = EpisodeDetailActivity.Broadcast_NEXT_AUDIO.equals(action) ? 1
                    : EpisodeDetailActivity.Broadcast_BACK_AUDIO.equals(action) ? -1 : 0;
            buildNotification(!EpisodeDetailActivity.Broadcast_PAUSE_AUDIO.equals(action), shift);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EpisodeDetailActivity.Broadcast_PLAY_NEW_AUDIO);
        filter.addAction(EpisodeDetailActivity.Broadcast_NEXT_AUDIO);
        filter.addAction(EpisodeDetailActivity.Broadcast_BACK_AUDIO);
        filter.addAction(EpisodeDetailActivity.Broadcast_PAUSE_AUDIO);
        // These actions arrive as ordinary context broadcasts, not local ones. onDestroy removes
        // the receiver again.
        registerReceiver(playerReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as from a plain start, is treated like an unknown action and only shows
        // the notification.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The player is started here directly, so playback resumes even when no lesson screen
            // receives the broadcast.
            AppController.getInstance().getMediaPlayer().start();
            tellActivity(1);
            buildNotification(true, 0);
        } else if (ACTION_PAUSE.equals(action)) {
            AppController.getInstance().getMediaPlayer().pause();
            tellActivity(2);
            buildNotification(false, 0);
        } else if (ACTION_NEXT.equals(action)) {
            // Next and previous only notify the screen. The notification is redrawn once the
            // screen answers with its NEXT or BACK broadcast.
            tellActivity(3);
        } else if (ACTION_PREVIOUS.equals(action)) {
            tellActivity(4);
        } else {
            buildNotification(true, 0);
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the notification takes its buttons away together with the service.
        unregisterReceiver(playerReceiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void tellActivity(int message) {
        // LocalBroadcastManager delivers this only inside the app's process, under the plain
        // action name "action".
        Intent intent = new Intent("action");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void buildNotification(boolean playing, int shift) {
        StorageUtils storage = new StorageUtils(getApplicationContext());
        ArrayList<Episode> episodes = storage.loadEpisodes();
        // With no stored index, -1 plus a shift of 0 is -1, so nothing is drawn. With index 4 of 5
        // lessons, NEXT gives 5, which is out of range, so the shown notification stays as it was.
        int index = storage.loadEpisodeIndex() + shift;
        if (episodes == null || index < 0 || index >= episodes.size())
            return;
        Episode episode = episodes.get(index);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26. Creating an existing channel again changes
            // nothing, so doing it on every redraw is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.play)
                .setContentTitle(episode.getTitle())
                .setContentText(StringUtils.getCategoryName(episode.getCategory()))
                .addAction(R.drawable.rewind, "Previous", playbackAction(ACTION_PREVIOUS));
        // The middle button offers the opposite of the current state.
        if (playing)
            builder.addAction(R.drawable.pause, "Pause", playbackAction(ACTION_PAUSE));
        else
            builder.addAction(R.drawable.play, "Play", playbackAction(ACTION_PLAY));
        builder.addAction(R.drawable.forward, "Next", playbackAction(ACTION_NEXT));
        // Reusing NOTIFICATION_ID updates the single notification instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent playbackAction(String action) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction(action);
        // Each action gets its own request code from its hashCode. FLAG_UPDATE_CURRENT refreshes
        // an existing matching PendingIntent instead of making a new one.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
