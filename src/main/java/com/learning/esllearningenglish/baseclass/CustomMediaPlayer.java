/*
 * Wraps the platform media player so callers can read back a simple play state, the path last set
 * as data source and a separately stored fallback URL. The start, pause and release overrides
 * change the state only after the platform call returns, so a call that throws leaves the previous
 * state in place.
 */
package com.learning.esllearningenglish.baseclass;

import android.media.MediaPlayer;

import java.io.IOException;

public class CustomMediaPlayer extends MediaPlayer {
    public MediaState getMediaState() {
        return mediaState;
    }

    public void setMediaState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    private MediaState mediaState = MediaState.None;


    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    private String fallbackUrl;

    public void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        super.setDataSource(path);
        // Recorded only after the platform accepts the path, so a rejected path leaves the
        // previous value.
        dataSource = path;
    }

    String dataSource;

    public void setDataSources(String url, String url1) {
        try {
            setDataSource(url);
            // Reached only if the primary URL was accepted; an IOException skips the fallback and
            // is just printed.
            setFallbackUrl(url1);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public enum MediaState {
        None,
        Play,
        Pause
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        setMediaState(MediaState.Play);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        setMediaState(MediaState.Pause);

    }

    @Override
    public void release() {
        super.release();
        setMediaState(MediaState.None);
    }



    public String getDataSource() {
        return dataSource;
    }
}
