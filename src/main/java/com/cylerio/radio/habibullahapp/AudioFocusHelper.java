/*
 * AudioService creates one helper and uses it as its focus listener: directly before API 26, and
 * inside its AudioFocusRequest from API 26 on. The request and abandon methods return true only
 * when the system grants the call. onAudioFocusChange sets the service's focusState and volume and
 * calls its pause and play methods, while resumeOnGain carries whether playback was running across
 * a transient loss.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the service, and applies focus changes to its playback:
 * loss pauses, a duckable loss lowers the volume, and gain restores the volume and resumes what a
 * transient loss paused.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;
    /**
     * Set only by a transient loss, and cleared on gain and on a full loss, so a gain after a full
     * loss does not restart playback.
     */
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Only a gain sets focusState here; a full loss clears it through pause(true) and
                // the service's loseFocus.
                service.focusState = AudioService.FocusState.FOCUSED;
                // Full volume undoes any ducking.
                setVolume(1.0f);
                if (resumeOnGain) {
                    resumeOnGain = false;
                    service.playIfPaused(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducked to 20% on both channels while playback continues.
                setVolume(0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Read before pausing, because pause changes the state that isPlaying reads.
                resumeOnGain = service.isPlaying();
                // false keeps focus held, so the system can return it with a gain.
                service.pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeOnGain = false;
                // true also abandons focus.
                service.pause(true);
                break;
            default:
                break;
        }
    }

    private void setVolume(float volume) {
        // No player exists while stopped, so a focus change then only updates the flags.
        if (service.player != null) {
            service.player.mediaPlayer.setVolume(volume, volume);
        }
    }
}
