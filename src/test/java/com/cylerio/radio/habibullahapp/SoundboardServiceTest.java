/*
 * Drives SoundboardService directly with soundboard.action.* intents sent through startService,
 * after setUp has given it the Radio161637 playlist. The tests check playback state, the
 * foreground notification and audio focus. setUp also collects the message of every local ERROR
 * broadcast into errors. send() pumps after each intent, so a check right after it sees the
 * action's result.
 */
package com.cylerio.radio.habibullahapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SoundboardService plays the clips of a playlist on its own soundboard.action.* intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String ACTION = "com.cylerio.radio.habibullahapp.soundboard.action.";
    /**
     * The recording entry of the Radio161637 playlist; the first test shows that an address
     * outside that playlist gives an error instead.
     */
    static final String RECORDING = "http://localhost:8000/radio161637/recording.mp3";

    AppHost host;
    SoundboardService soundboard;
    ShadowAudioManager audio;
    final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        host = new AppHost();
        soundboard = host.service(SoundboardService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Radio161637/radio_playlist_4";
        builder.fromResources(host.app, R.array.Radio161637_track_files,
                R.array.Radio161637_track_titles, R.array.Radio161637_track_descriptions, R.array.Radio161637_track_types);
        builder.ownerClassName = Radio161637.class.getName();
        // The service gets its playlist directly rather than through a screen, so each test starts
        // from this one.
        soundboard.setPlaylist(builder.build());
        audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    void send(String action, String uri) {
        // The uri goes in as the intent's data; PLAY, PAUSE, SKIP and STOP pass null, so those
        // intents carry none.
        host.app.startService(new Intent(ACTION + action, uri != null ? Uri.parse(uri) : null, host.app, SoundboardService.class));
        host.pump();
    }

    void waitFor(AudioService.PlaybackState state) throws Exception {
        host.pumpUntil(state.name(), 15000, () -> soundboard.getPlaybackState() == state);
    }

    @Test
    public void playsAUrlOfItsPlaylistRestartsItOnPlayAndHoldsFocusUntilStopped() throws Exception {
        // An address not in the playlist, so the first error is the could-not-get-item message.
        send("URL", "http://localhost:8000/elsewhere.mp3");
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), errors.get(0));

        send("URL", RECORDING);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(RECORDING, soundboard.getCurrentItem().uri);
        assertEquals(3, shadowOf(soundboard).getLastForegroundNotificationId());
        assertTrue(shadowOf(soundboard).getLastForegroundNotification().extras.getString("android.text")
                .endsWith("(" + host.app.getString(R.string.audio_notification_playing) + ")"));
        // A clip asks for transient focus that lets others duck, and the service records FOCUSED
        // once the focus is granted.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertSame(AudioService.FocusState.FOCUSED, soundboard.focusState);

        // Waits for a position of 2000 ms or more, so a restart, read as under 1000, can be told
        // apart from playing on.
        host.pumpUntil("two seconds in", 15000, () -> soundboard.getPosition() >= 2000);
        send("PLAY", null);
        assertTrue("PLAY while playing starts the clip again", soundboard.getPosition() < 1000);
        assertTrue(soundboard.isPlaying());

        send("PAUSE", null);
        assertTrue(soundboard.isPaused());
        // SKIP while paused moves on to the next entry, index 3, and plays it.
        send("SKIP", null);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(3, soundboard.getPlaylist().getCurrentIndex());
        send("STOP", null);
        assertTrue(soundboard.isStopped());
        // assertSame requires the abandoned request to be the very object the service keeps.
        assertSame("stopping gives the focus up", soundboard.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        assertSame(AudioService.FocusState.NO_FOCUS, soundboard.focusState);
        assertFalse(soundboard.hasCurrentTrack());
    }

    @Test
    public void unpluggedHeadphonesPauseAPlayingClipButLeaveAStoppedOneAsItIs() throws Exception {
        send("URL", RECORDING);
        waitFor(AudioService.PlaybackState.Playing);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(AudioService.PlaybackState.Paused);

        send("STOP", null);
        // focus granted late (delayed gain) arrives after the clip stopped
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The late gain sets FOCUSED even though nothing is playing.
        assertSame(AudioService.FocusState.FOCUSED, soundboard.focusState);
        // Noisy output now finds nothing playing, so the clip stays stopped and the focus is kept.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertTrue(soundboard.isStopped());
        assertSame("a stopped clip is not paused, so the focus stays", AudioService.FocusState.FOCUSED, soundboard.focusState);
    }
}
