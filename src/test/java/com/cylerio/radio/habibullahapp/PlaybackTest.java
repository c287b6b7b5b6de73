/*
 * Drives Radio161637 and AudioService end to end under Robolectric. open() starts the app, keeps
 * every local broadcast the service and the playlist manager send in broadcasts, and waits for the
 * rows. The tests then tap rows, buttons and menu items and wait on the service's state. tapRow,
 * click and menu each pump the host after acting, so what they start is handled before the next
 * check. Every screen launched goes into screens, and finish() closes them all and ends the host
 * after each test.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the launcher screen (Radio161637) through AudioService, as a user drives it. A fresh start plays
 * the first row (the live stream) by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix shared by the service's broadcast actions and extras, and by the preferences file
     * name read in the shuffle tests.
     */
    static final String PREFIX = "com.cylerio.radio.habibullahapp.";
    static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;
    static final AudioService.PlaybackState PAUSED = AudioService.PlaybackState.Paused;
    static final AudioService.PlaybackState STOPPED = AudioService.PlaybackState.Stopped;

    /**
     * Set by open(); a test that fails before open() leaves it null, which finish() checks.
     */
    AppHost host;
    Radio161637 activity;
    /**
     * Every intent the receiver registered in open() got, in arrival order; tests clear it to look
     * only at what follows.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller opened, so finish() can take each one through pause, stop and destroy.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    void open() throws Exception {
        // Four is the launcher playlist's row count, the same count LauncherTest expects.
        open(4);
    }

    /** Starts the app from its launcher, recording the service's broadcasts, and waits for the rows. */
    void open(int rows) throws Exception {
        AppHost.startStandIn();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The service's four actions, each built as PREFIX plus broadcast. plus the name; the
        // playlist manager's not-loaded report has its own, longer action.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addAction(PREFIX + "Radio161637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // An IntentFilter rejects any intent carrying a category it does not list, so adding
        // CATEGORY_DEFAULT lets broadcasts with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the launch, so broadcasts from the very first start are kept.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ActivityController<?> launched = host.launch();
        screens.add(launched);
        activity = (Radio161637) launched.get();
        // rows is the count to wait for; open(0) waits for an empty list.
        host.pumpUntil("the playlist rows", 15000, () -> LauncherTest.rows(activity) != null && LauncherTest.rows(activity).getItemCount() == rows);
    }

    /** Closes the screens and ends the services, so none hears a later test's local broadcasts. */
    @After
    public void finish() {
        // Each controller goes through pause, stop and destroy in that order, the order Android's
        // lifecycle uses.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (host != null) host.finish();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    void tapRow(int position) throws Exception {
        // Scrolls first because the RecyclerView only has view holders for rows laid out in view;
        // for a row off screen, findViewHolderForAdapterPosition would give null.
        list().scrollToPosition(position);
        host.pumpUntil("row " + position, 5000, () -> list().findViewHolderForAdapterPosition(position) != null);
        // Clicks the row's whole itemView, as a finger would, then pumps so what the click starts
        // is handled before the caller checks.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    void menu(int id) {
        // clickMenuItem passes a menu item with that id to the activity's handler without opening
        // the menu.
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void waitFor(AudioService.PlaybackState state) throws Exception {
        // Compares with == because PlaybackState values are enum constants, named by name() for
        // the failure message.
        host.pumpUntil(state.name(), 15000, () -> service().getPlaybackState() == state);
    }

    void waitPlaying(int index) throws Exception {
        // Needs both a playing service and its cursor on index, so a track still playing before a
        // change does not count; the longer wait leaves room for preparing a stream.
        host.pumpUntil("track " + index + " playing", 60000, () -> service().isPlaying() && service().getPlaylist().getCurrentIndex() == index);
    }

    /** Lets the main thread's clock run on for about the given time, checking the condition all along. */
    void holds(String what, int millis, Callable<Boolean> condition) throws Exception {
        // Steps in 50 ms slices. For 1500 ms that is 30 rounds, each a pump, a 50 ms advance of
        // the main looper's clock, and a check, so a single false moment fails the test.
        for (int elapsed = 0; elapsed < millis; elapsed += 50) {
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(what, condition.call());
        }
    }

    /** The states the service has broadcast, in order. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Reads the state name from the extra PREFIX + extra.STATE, for example Preparing or
            // Playing, which is how the tests compare it.
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }

    boolean received(String action) {
        for (Intent intent : broadcasts) {
            // Matches the whole action PREFIX + broadcast. + action, so only the service's own
            // actions can be named here.
            if (intent.getAction().equals(PREFIX + "broadcast." + action)) return true;
        }
        return false;
    }

    /** Waits until the list shows the row in bold, and only that row of those in view. */
    void highlighted(int position) throws Exception {
        list().scrollToPosition(position);
        // Compares the list's text form: with rows 1 and 2 in view and only 2 bold, the string is
        // [2], and any other bold row in view makes it differ.
        host.pumpUntil("row " + position + " alone in bold", 5000, () -> boldRows().equals("[" + position + "]"));
    }

    String boldRows() {
        List<Integer> bold = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            Typeface face = ((TextView) row.findViewById(R.id.item_title)).getTypeface();
            // A row counts as bold when its title's typeface has the BOLD bit, which BOLD_ITALIC
            // also sets; a null typeface counts as plain.
            if (face != null && (face.getStyle() & Typeface.BOLD) != 0) bold.add(list().getChildAdapterPosition(row));
        }
        return bold.toString();
    }

    /** What another station's screen hands the service. */
    Playlist otherStationsPlaylist() {
        // Uses the Radio161650 arrays and owner name, so the service holds a playlist whose owner
        // is not the screen under test.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Radio161650_track_files,
                R.array.Radio161650_track_titles, R.array.Radio161650_track_descriptions, R.array.Radio161650_track_types);
        builder.ownerClassName = Radio161650.class.getName();
        return builder.build();
    }

    String latestToast() {
        // Gives null when no toast has been shown since the last ShadowToast.reset(), which the
        // options menu test relies on.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tappingARowPlaysItInTheForegroundAndTheNotificationReturnsToTheScreen() throws Exception {
        open();
        waitPlaying(0);
        // Clears what row 0's autoplay sent, so states() below starts with the tapped row's first
        // state.
        broadcasts.clear();
        tapRow(2);
        waitPlaying(2);
        // The playlist id is the screen's class name, showing that the tap handed this screen's
        // playlist to the service.
        assertEquals(activity.getClass().getName(), service().getPlaylist().id);
        assertEquals("Preparing", states().get(0));
        assertTrue(states().contains("Playing"));
        assertTrue(received("NOW_PLAYING_TEXT_CHANGED"));
        // Waits for the screen's elapsed time to read 0:02, showing that position broadcasts reach
        // the text view.
        host.pumpUntil("the elapsed time", 15000, () -> received("POSITION_CHANGED") && text(R.id.time_current).equals("0:02"));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Recording", text(R.id.track_title));

        // the play button plays the screen's current row again after a stop
        click(R.id.stop);
        waitFor(STOPPED);
        click(R.id.play);
        waitPlaying(2);

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertNotNull("playing runs in the foreground", notification);
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, the one a
        // tap on the notification would start.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio161637.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        // Starts the screen with that very intent, fromNotification included, and adds it to
        // screens so finish() closes it.
        ActivityController<Radio161637> reopened = Robolectric.buildActivity(Radio161637.class, back).setup();
        screens.add(reopened);
        host.pumpUntil("the reopened screen's controls", 15000,
                () -> reopened.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        // Still 2, so a start from the notification does not make the service play row 0 the way a
        // fresh start does.
        assertEquals("the screen from the notification starts nothing", 2, service().getPlaylist().getCurrentIndex());
        assertEquals("Recording", ((TextView) reopened.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pauseBlinksTheTimeOnlyWhilePausedAndStopResetsIt() throws Exception {
        open();
        waitPlaying(0);
        // Waits for the time to move off 0:00, so the checks below see a running clock.
        host.pumpUntil("the elapsed time", 15000, () -> !text(R.id.time_current).equals("0:00"));
        holds("the time stays visible while playing", 1500, () -> shown(R.id.time_current));

        click(R.id.pause);
        waitFor(PAUSED);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Off and then on again, each within 5000, shows a blink rather than a view that merely
        // stays hidden.
        host.pumpUntil("the time blinking off", 5000, () -> !shown(R.id.time_current));
        host.pumpUntil("the time blinking on", 5000, () -> shown(R.id.time_current));

        click(R.id.play);
        waitFor(PLAYING);
        holds("the blinking ends when playing resumes", 1500, () -> shown(R.id.time_current));

        click(R.id.stop);
        waitFor(STOPPED);
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(service().hasCurrentTrack());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhenItPlaysThisListElseMoveTheCursor() throws Exception {
        open();
        waitPlaying(0);
        // With this screen's playlist in the service, next goes through the service: 0 to 1 to 2,
        // each one waited on as playing.
        click(R.id.next);
        waitPlaying(1);
        click(R.id.next);
        waitPlaying(2);
        assertEquals("Recording", text(R.id.track_title));
        // The bold highlight follows the playing row.
        highlighted(2);
        click(R.id.prev);
        waitPlaying(1);
        assertEquals("Live (playlist)", text(R.id.track_title));

        // another screen's playlist in the service: the buttons only move this list's cursor
        click(R.id.stop);
        waitFor(STOPPED);
        Playlist other = otherStationsPlaylist();
        service().setPlaylist(other);
        click(R.id.next);
        // From row 1, next moves only the cursor, to 2; two prevs then bring it to 0, while the
        // service stays stopped with the other playlist.
        highlighted(2);
        click(R.id.prev);
        click(R.id.prev);
        highlighted(0);
        assertEquals(STOPPED, service().getPlaybackState());
        assertEquals(other, service().getPlaylist());
    }

    @Test
    public void shuffleAndRepeatCycleFromTheCurrentModeArePersistedAndTheServiceFollowsThem() throws Exception {
        open();
        // Each tap toggles shuffle and toasts the new mode; shuffle starts off, so the first tap
        // turns it on.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), latestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), latestToast());
        // Repeat cycles from off to one track, to all tracks, and back to off, so three taps give
        // these toasts in this order.
        String[] repeatToasts = {activity.getString(R.string.repeating_current_song), activity.getString(R.string.repeating_all_songs),
                activity.getString(R.string.repeat_is_off)};
        for (String toast : repeatToasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, latestToast());
        }
        // The menu sets the mode on the service's playlist; the next indicator tap then goes on
        // from ONE_TRACK to all tracks, not from the indicator's own last value.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("the indicator goes on from the menu's mode", repeatToasts[1], latestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // After the indicator moved repeat to ALL_TRACKS, both modes are found in the
        // AudioActivity preferences under PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Shuffle is on from the menu, so this tap turns it off.
        click(R.id.indicator_shuffle);
        assertEquals("the indicator goes on from the menu's mode", activity.getString(R.string.audio_shuffle_is_off), latestToast());

        // repeat one: the 10 s recording starts again at its end
        menu(R.id.repeat_mode_single);
        tapRow(2);
        waitPlaying(2);
        // Two more state broadcasts, with the service playing again and still on index 2, show the
        // clip started over instead of moving on.
        int seen = states().size();
        host.pumpUntil("the recording again", 60000, () -> states().size() >= seen + 2 && service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        // repeat all: the last track goes on to the first
        menu(R.id.repeat_mode_all);
        tapRow(3);
        waitPlaying(3);
        // Row 3 is the last of four, so under repeat all the next one to play is 0.
        waitPlaying(0);
        // repeat off, in order: the list ends after its last track
        menu(R.id.repeat_mode_off);
        tapRow(3);
        waitPlaying(3);
        // Without repeat, the end of row 3 leaves the service stopped.
        waitFor(STOPPED);
        // shuffled: the end of a track goes on to another one
        menu(R.id.shuffle_mode_on);
        tapRow(2);
        waitPlaying(2);
        // Shuffled, the end of row 2 is followed by some other index, whichever one the order
        // picks.
        host.pumpUntil("another track", 60000, () -> service().isPlaying() && service().getPlaylist().getCurrentIndex() != 2);
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndStops() throws Exception {
        open();
        waitPlaying(0);
        click(R.id.stop);
        waitFor(STOPPED);
        // reset() clears the last toast, so latestToast() below returns only what the menu item
        // made.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), latestToast());

        tapRow(3);
        waitPlaying(3);
        // a list one row high, scrolled to the top
        int rowHeight = list().findViewHolderForAdapterPosition(3).itemView.getHeight();
        list().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        list().scrollToPosition(0);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        host.pumpUntil("the first row on top", 5000, () -> layout.findFirstCompletelyVisibleItemPosition() == 0
                && layout.findLastVisibleItemPosition() < 3);
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        host.pumpUntil("the playing row on top", 5000, () -> layout.findFirstCompletelyVisibleItemPosition() == 3);
        // Null, because with a current track the menu item shows no toast.
        assertNull(latestToast());

        // R.id.stop here is the options menu's item, not the button clicked in the other tests.
        menu(R.id.stop);
        waitFor(STOPPED);
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void audioFocusLossAndNoisyOutputPause() throws Exception {
        open();
        waitPlaying(0);
        ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        // Takes the listener the service passed with its last focus request, so the test can play
        // the system's focus changes by hand.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses and a gain resumes; a lasting loss pauses and gives the focus
        // up, and a later gain does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(PLAYING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(PAUSED);
        assertTrue(shown(R.id.play));
        assertNotNull("a lasting loss gives the focus up", audio.getLastAbandonedAudioFocusRequest());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        holds("a lasting loss does not resume", 500, () -> service().isPaused());

        click(R.id.play);
        waitFor(PLAYING);
        // The noisy broadcast goes through the app context's global broadcasts, not the local
        // manager, the same path the system uses to send it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(PAUSED);
        assertTrue(shown(R.id.play));
    }

    @Test
    public void deferredPlayLoadsTheScreensPlaylistIntoAServiceHoldingAnother() throws Exception {
        open();
        waitPlaying(0);
        host.pumpUntil("the saved playlist", 10000, () -> activity.getFileStreamPath("Radio161637_playlist.json").exists());
        click(R.id.stop);
        waitFor(STOPPED);
        Playlist other = otherStationsPlaylist();
        service().setPlaylist(other);

        // "download and play" on the recording's row: the screen builds the PLAY with its load intent, which the
        // cache sends once the file is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item id 2 matches the row whose playing is awaited below.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
        downloadAndPlay.setGroupId(11);
        activity.onContextItemSelected(downloadAndPlay);
        waitPlaying(2);
        // The service is back on the screen's own playlist id, so the other station's playlist was
        // replaced.
        assertEquals(activity.getClass().getName(), service().getPlaylist().id);
        assertEquals("Recording", service().getNowPlayingText());
        host.pumpUntil("the screen following", 10000, () -> shown(R.id.pause) && text(R.id.track_title).equals("Recording"));
    }

    @Test
    public void aStreamThePlayerCannotOpenEndsInTheScreensMessage() throws Exception {
        // Registers an IOException for the stream's address before open(), so row 0's autoplay
        // fails when the player sets that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/radio161637"), new IOException("refused"));
        open();
        host.pumpUntil("the error message", 15000, () -> received("ERROR"));
        // The failure shows as the screen's could-not-get-item text, with the service stopped and
        // play offered.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), text(R.id.track_title));
        assertEquals(STOPPED, service().getPlaybackState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aSavedFileThatCannotBeReadIsReportedAsALoadErrorAndTheListIsBuiltAgain() throws Exception {
        // A one-character file that is not complete JSON, written under the name the screen reads,
        // before the screen starts.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Radio161637_playlist.json", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        open();
        // Keeps the last PLAYLIST_NOT_LOADED broadcast; if none came, notLoaded stays null and the
        // next line fails with a NullPointerException.
        Intent notLoaded = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) notLoaded = intent;
        }
        // open() still waited for four rows, so the list was built again from the arrays after the
        // read failed.
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aFreshStartTakesTheSavedShuffleMode() throws Exception {
        // commit() writes synchronously, so the value is in place before open() starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void anEmptySavedPlaylistEndsInTheScreensMessage() throws Exception {
        // A well-formed saved playlist with no items and currentIndex -1, stamped with the current
        // time and owned by the screen's class.
        String empty = "{\"id\":\"" + Radio161637.class.getName() + "\",\"title\":\"Radio161637/radio_playlist_4\","
                + "\"expansionMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
                + "\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[]}";
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Radio161637_playlist.json", 0)) {
            out.write(empty.getBytes("UTF-8"));
        }
        // open(0) waits for an empty list, because the screen shows what the file holds.
        open(0);
        // With no rows, play ends in the error_no_playlist text and a stopped service.
        click(R.id.play);
        host.pumpUntil("the error message", 15000, () -> received("ERROR"));
        assertEquals(activity.getString(R.string.error_no_playlist), text(R.id.track_title));
        assertEquals(STOPPED, service().getPlaybackState());
    }
}
