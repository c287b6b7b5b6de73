/*
 * Pairs the MediaPlayer with the live-stream flag fixed when the track was prepared, so controls
 * can be allowed or refused per track.
 */
package com.cylerio.radio.habibullahapp;

import android.media.MediaPlayer;

/**
 * The player of the service's current item: its MediaPlayer and the controls it supports.
 */
public class AudioPlayer {

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;

    AudioPlayer(MediaPlayer mediaPlayer, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
    }

    /** A live stream cannot seek. */
    public boolean isSupported(PlayerControls.Control control) {
        return control != PlayerControls.Control.SEEK_TO || !liveStream;
    }

    /**
     * On a live stream a seek is silently ignored; otherwise ms is the target position in
     * milliseconds.
     */
    public void seekTo(int ms) {
        if (isSupported(PlayerControls.Control.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }
}
