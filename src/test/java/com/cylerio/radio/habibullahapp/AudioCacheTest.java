/*
 * Robolectric tests of the audio cache service, the download, cancel, reset and delete handlers
 * behind the Radio161637 screen's context menu, and the ringtone service, run against the shared
 * server at localhost:8000. Each test gets a fresh AppHost and a receiver that records every
 * cache, saver, downloader and ringtone broadcast. The test then drives the screen with select and
 * waits with pumpUntil for a broadcast or a cache state. tearDown ends the simulated process: it
 * closes the screens, destroys the services and forgets the static cache maps, so one test's state
 * does not reach the next. One test also does this midway, to check what survives a restart.
 */
package com.cylerio.radio.habibullahapp;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; heard stores actions with this prefix removed.
     */
    static final String P = "com.cylerio.radio.habibullahapp.";
    /**
     * Served by the local server; its expected length comes from the server's Content-Length
     * through recordingLength.
     */
    static final String RECORDING = "http://localhost:8000/radio161637/recording.mp3";

    AppHost host;
    /**
     * heard and heardIntents are appended together, so the same index names the same broadcast;
     * lastHeard relies on this.
     */
    final List<String> heard = new ArrayList<>();
    final List<Intent> heardIntents = new ArrayList<>();
    /**
     * Set once a PROGRESS broadcast arrives while the download notification is posted; forget does
     * not reset it.
     */
    boolean progressShown;
    /**
     * Every screen opened, so endProcess can take each one down.
     */
    final List<ActivityController<Radio161637>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        // External storage is mounted before the host creates the services; one test unmounts it
        // and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startHost();
        // Clears maps that a previous test's process left registered in the static table.
        forgetCacheMaps();
    }

    @After
    public void tearDown() {
        endProcess();
    }

    /** The cache maps are registered in a static table, which a new process starts without. */
    static void forgetCacheMaps() {
        for (String name : new String[] {"audio_cache.dat", "Radio161637_cache.dat", "Radio161637_other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** Closes the screens and ends the services, so none of them hears a later test's broadcasts. */
    void endProcess() {
        for (ActivityController<Radio161637> screen : screens) {
            // Pause, stop and destroy, in the order Android ends a visible screen. Stop is where
            // the screen drops its service bindings, as the binding test shows.
            screen.pause().stop().destroy();
        }
        screens.clear();
        // The services end only after the screens bound to them are gone.
        host.finish();
        forgetCacheMaps();
    }

    void startHost() {
        // The new host resets the LocalBroadcastManager singleton, so the receiver must be
        // registered after it, on the new instance; registering earlier would leave it on the
        // discarded one.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if the filter holds every category of the intent, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, P + "AudioCache.broadcast.DOWNLOADED" is stored as
                // "AudioCache.broadcast.DOWNLOADED".
                heard.add(intent.getAction().substring(P.length()));
                heardIntents.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Checked while the broadcast is delivered, because the notification can be
                    // gone by the time the test asserts.
                    progressShown |= shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification) != null;
                }
            }
        }, filter);
    }

    /**
     * Called between the steps of a test, so that contains checks see only the broadcasts of the
     * next step.
     */
    void forget() {
        heard.clear();
        heardIntents.clear();
    }

    Intent lastHeard(String action) {
        // Returns the latest broadcast with that action. The action must have been heard:
        // otherwise lastIndexOf gives -1 and get(-1) throws.
        return heardIntents.get(heard.lastIndexOf(action));
    }

    ActivityController<Radio161637> open() throws Exception {
        // Started with an explicit intent to the class, not through the launcher query.
        ActivityController<Radio161637> controller = host.launch(Radio161637.class, new Intent(host.app, Radio161637.class));
        screens.add(controller);
        // The rows appear only once the playlist is loaded, so this waits until the adapter holds
        // all four. The tests then use rows 2 and 3.
        host.pumpUntil("the rows", 15000, () -> LauncherTest.rows(controller.get()) != null
                && LauncherTest.rows(controller.get()).getItemCount() == 4);
        return controller;
    }

    static void select(Radio161637 activity, int group, int index) {
        // The item's id is the row index and its group the chosen action. The screen's handler is
        // called directly, without a real menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    AudioCacheService cache() {
        // The single instance held by the host, which is also the one the screen is bound to.
        return host.service(AudioCacheService.class);
    }

    static AudioCacheMap currentMap() {
        // Looks up the map under the name the test expects the screen to make current on connect.
        return AudioCacheService.findCacheMap("audio_cache.dat");
    }

    @Test
    public void screenBindsTheCacheOnStartUnbindsOnStopAndSyncsRowStatesOnConnect() throws Exception {
        ActivityController<Radio161637> controller = open();
        Radio161637 activity = controller.get();
        // on connect: the current cache file is set and the station's old cache file is asked for (absent: remembered)
        assertNotNull(currentMap());
        // Waits on the preference rather than a broadcast, because the missing old file is only
        // recorded there.
        host.pumpUntil("the preload's answer", 10000, () -> activity.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_Radio161637_cache.dat", false));
        // The started screen holds two service bindings.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());

        // a finished download not yet flagged complete, and a complete entry whose file was removed
        File present = new File(cache().getCacheDirectory(), "present.mp3");
        present.getParentFile().mkdirs();
        // An empty file is enough: the entry only needs its file to exist.
        new FileOutputStream(present).close();
        currentMap().setItemPath(RECORDING, present.getPath());
        cache().setItemStatus(RECORDING, CacheItem.CacheState.DOWNLOADED);
        currentMap().setItemPath("intro.wav", new File(cache().getCacheDirectory(), "gone.wav").getPath());
        cache().setItemFlag("intro.wav", true);

        controller.pause().stop();
        // Stopping the screen drops both bindings.
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        final boolean[] redrawn = {false};
        // Registered after the stop, so only a redraw caused by the reconnect sets the flag.
        LauncherTest.rows(activity).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // On reconnect the row states are synced: the DOWNLOADED entry whose file exists becomes
        // cached, the flagged entry whose file is gone stops being cached, and the rows are
        // redrawn.
        controller.restart().resume();
        host.pumpUntil("the row states synced and redrawn", 10000,
                () -> cache().isCached(RECORDING) && !cache().isCached("intro.wav") && redrawn[0]);
        // Both bindings are back after the restart.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void downloadHandlersFetchTheFileIntoTheCacheThenPlayItAndAnswerAlreadyCached() throws Exception {
        Radio161637 activity = open().get();
        AudioService audio = host.service(AudioService.class);
        // This choice on the recording's row downloads it and then plays it, as the steps below
        // check.
        select(activity, 11, 2);
        host.pumpUntil("the download", 15000, () -> heard.contains("AudioCache.broadcast.DOWNLOADED"));
        File file = new File(cache().getItemPath(RECORDING));
        // Saved directly in the cache directory, at the full length the server reports.
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        assertEquals(recordingLength(), file.length());
        assertTrue(cache().isCached(RECORDING));
        // progressShown proves the download notification was up while progress was being reported.
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADING") && progressShown);
        // Foreground has ended once the download is done.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // the deferred PLAY plays the downloaded copy
        host.pumpUntil("the deferred play", 10000, () -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertEquals(RECORDING, audio.getCurrentItem().uri);
        // The player's source is the local path, so playback uses the downloaded copy rather than
        // the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player.mediaPlayer).getDataSource());

        forget();
        // Asking again for a cached track is answered after a single pump, without starting a new
        // download.
        select(activity, 12, 2);
        host.pump();
        // only the cache service's answer: the saver's SAVED for the first download may still come in
        assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(heard.contains("AudioCache.broadcast.DOWNLOADING") || heard.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadsThatCannotBeStoredOrAreNoTrackEndWithoutFileOrForeground() throws Exception {
        Radio161637 activity = open().get();
        // A null intent, as Android passes when it restarts a service, is accepted, and the
        // service asks not to be restarted.
        assertEquals(Service.START_NOT_STICKY, cache().onStartCommand(null, 0, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the request is dropped: the entry stays NONE and no foreground
        // notification was ever posted.
        select(activity, 12, 2);
        host.pump();
        assertEquals(CacheItem.CacheState.NONE, cache().getItem(RECORDING).state);
        assertNull(shadowOf(cache()).getLastForegroundNotification());

        // a page where a track was expected, asked for as the unbound screens ask
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String page = "http://localhost:8000/";
        forget();
        // Started as a plain intent carrying the URI extra, with no screen involved.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", page));
        host.pumpUntil("the refusal", 15000, () -> heard.contains("AudioCache.broadcast.ERROR"));
        // The error names the content type the server answered with.
        assertTrue(lastHeard("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(page).state);
        // No partial file is left behind.
        assertFalse(new File(cache().getItemPath(page)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelResetAndDeleteHandlersActOnTheTrack() throws Exception {
        Radio161637 activity = open().get();
        AudioService audio = host.service(AudioService.class);
        // an endless download keeps the downloader busy, so the recording's request waits in the queue
        String endless = "http://localhost:8000/audiocachetest";
        // Queued on the service directly, not through the screen.
        cache().queueDownload(endless);
        host.pumpUntil("the endless download", 10000, () -> cache().getItem(endless).state == CacheItem.CacheState.DOWNLOADING);
        select(activity, 12, 2);
        // Checked without a pump: the screen's choice reaches the bound service during select
        // itself.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(RECORDING).state);
        select(activity, 13, 2);
        host.pump();
        // The endless download is cancelled only after the recording's request was cancelled while
        // still waiting in the queue.
        cache().cancelDownload(endless);
        host.pumpUntil("both cancelled", 10000, () -> cache().getItem(RECORDING).state == CacheItem.CacheState.CANCELLED
                && cache().getItem(endless).state == CacheItem.CacheState.CANCELLED);
        // Cancelling leaves no file for the recording.
        assertFalse(new File(cache().getItemPath(RECORDING)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // reset of the track being played: playback stops and its count goes back to 0
        select(activity, 14, 2);
        host.pumpUntil("playing", 10000, () -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        // Any non-zero count works here; the reset must bring it back to 0.
        cache().setItemCount(RECORDING, 7);
        select(activity, 18, 2);
        // Checked at once, without a pump, so the reset stops playback during select.
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(0, cache().getItem(RECORDING).count);

        select(activity, 12, 2);
        host.pumpUntil("the download", 15000, () -> cache().isCached(RECORDING));
        File file = new File(cache().getItemPath(RECORDING));
        // The delete answers with DELETED, whose TO_PATH extra names the removed path.
        select(activity, 19, 2);
        host.pumpUntil("the deletion", 10000, () -> heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(RECORDING));
        assertEquals(file.getPath(), lastHeard("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteThatStorageRefusesReportsItAndDeleteOfAVanishedFileOnlyClearsTheEntry() throws Exception {
        Radio161637 activity = open().get();
        select(activity, 12, 2);
        host.pumpUntil("the download", 15000, () -> cache().isCached(RECORDING));
        File file = new File(cache().getItemPath(RECORDING));
        // the cached file was replaced by a folder with content, which cannot be deleted as a file
        assertTrue(file.delete() && file.mkdir() && new File(file, "content").createNewFile());
        forget();
        select(activity, 19, 2);
        host.pumpUntil("the refusal", 10000, () -> heard.contains("AudioCache.broadcast.ERROR"));
        assertEquals(activity.getString(R.string.unable_to_delete_file, file.getPath()),
                lastHeard("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete keeps the entry cached.
        assertTrue(cache().isCached(RECORDING));

        // With nothing left at the path, the next delete has no file to remove.
        assertTrue(new File(file, "content").delete() && file.delete());
        forget();
        select(activity, 19, 2);
        host.pump();
        assertFalse(cache().isCached(RECORDING));
        // The entry goes back to READY, and neither DELETED nor ERROR is sent.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(RECORDING).state);
        assertFalse(heard.contains("AudioCache.broadcast.DELETED") || heard.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cacheMapIsSavedAndLoadedOnTheNextStartWithTheOldStationFileMergedAndDeleted() throws Exception {
        // an old per-station cache file, as the saver writes it
        AudioCacheMap old = new AudioCacheMap(10, null);
        // Written with Java serialization into app storage under the old station file name, which
        // the screen asks for on connect.
        old.setItemPath("http://localhost:8000/radio161637/old.mp3", "old.mp3");
        old.setItemFlag("http://localhost:8000/radio161637/old.mp3", true);
        File oldFile = host.app.getFileStreamPath("Radio161637_cache.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(oldFile))) {
            out.writeObject(old);
        }
        Radio161637 activity = open().get();
        // The old entries are merged into the current map and the old file is then deleted;
        // afterwards the file counts as not found.
        host.pumpUntil("the merge", 10000, () -> cache().isCached("http://localhost:8000/radio161637/old.mp3") && !oldFile.exists());
        assertTrue(activity.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio161637_cache.dat", false));

        // the cache file changes while the download runs: the finished download is written to its own file
        select(activity, 12, 2);
        // The file is switched while the download runs, so the download finishes while a different
        // map is current.
        cache().setCurrentFile("Radio161637_other.dat");
        host.pumpUntil("the save and the download", 15000, () -> heard.contains("AudioCacheSaver.broadcast.SAVED")
                && heard.contains("AudioCache.broadcast.DOWNLOADED"));
        // The saver wrote audio_cache.dat, the map that was current when the download began, not
        // the new current file.
        assertEquals("audio_cache.dat", heardIntents.get(heard.indexOf("AudioCacheSaver.broadcast.SAVED")).getStringExtra(P + "extra.FILENAME"));
        assertTrue(heard.contains("AudioCacheUpdater.broadcast.SAVED"));
        // The recording is missing from the map that is now current.
        assertFalse(cache().isCached(RECORDING));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Simulates a restart: the screens and services end and the static maps are forgotten, but
        // files on disk remain.
        endProcess();
        startHost();
        open();
        // Loading audio_cache.dat from disk brings back the recording as well as the merged old
        // entry.
        host.pumpUntil("the loaded cache", 10000, () -> cache().isCached(RECORDING));
        assertTrue(cache().isCached("http://localhost:8000/radio161637/old.mp3"));
        assertTrue(new File(cache().getItemPath(RECORDING)).exists());
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheChosenSound() throws Exception {
        Radio161637 activity = open().get();
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // the asset as ringtone, the remote recording as alarm sound, then its cached copy (cut short) as notification sound
        setAsSound(playlist, playlist.getItem(3), RingtoneManager.TYPE_RINGTONE);
        setAsSound(playlist, playlist.getItem(2), RingtoneManager.TYPE_ALARM);
        host.pumpUntil("two sounds set", 15000, () -> Collections.frequency(heard, "SetRingtoneService.RINGTONE_SET") == 2);
        select(activity, 12, 2);
        host.pumpUntil("the download", 15000, () -> cache().isCached(RECORDING));
        // Truncating the cached copy to 0 bytes sets it apart from the remote file, so a 0-length
        // notification sound can only have come from the cache.
        new FileOutputStream(cache().getItemPath(RECORDING)).close();
        setAsSound(playlist, playlist.getItem(2), RingtoneManager.TYPE_NOTIFICATION);
        host.pumpUntil("three sounds set", 15000, () -> Collections.frequency(heard, "SetRingtoneService.RINGTONE_SET") == 3);

        try (AssetFileDescriptor asset = activity.getAssets().openFd(playlist.folder + "/intro.wav")) {
            // Each sound's length matches its own source, so the right file was stored for each
            // type.
            assertEquals(asset.getLength(), soundLength(RingtoneManager.TYPE_RINGTONE));
        }
        assertEquals(recordingLength(), soundLength(RingtoneManager.TYPE_ALARM));
        assertEquals(0, soundLength(RingtoneManager.TYPE_NOTIFICATION));

        // A URL the local server does not serve, so setting it as a sound can only end in ERROR.
        setAsSound(playlist, new AudioItem(RECORDING.replace("recording", "missing"), "Missing", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM);
        host.pumpUntil("the error", 15000, () -> heard.contains("SetRingtoneService.ERROR"));
        assertNotNull(lastHeard("SetRingtoneService.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** The intent the screens send (Radio161637.setAsSound). */
    void setAsSound(Playlist playlist, AudioItem track, int type) {
        // Sends the track, its playlist's asset folder and the sound type; the host's pump then
        // runs the service.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", track)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
    }

    /** The length of the default sound of the type, checked to be in the media store as a sound of that type only. */
    long soundLength(int type) throws Exception {
        // The default URI that the service set for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor cursor = host.app.getContentResolver().query(uri, columns, null, null, null);
                InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertTrue(cursor.moveToFirst());
            // Exactly the flag for this type must be 1; for TYPE_ALARM, for example, the expected
            // list is [false, false, true].
            assertEquals(Arrays.asList(type == RingtoneManager.TYPE_RINGTONE, type == RingtoneManager.TYPE_NOTIFICATION,
                    type == RingtoneManager.TYPE_ALARM), Arrays.asList(cursor.getInt(0) == 1, cursor.getInt(1) == 1, cursor.getInt(2) == 1));
            long length = 0;
            // Counts the stream's bytes in reads of up to 16384 bytes until end of stream.
            for (int n; (n = in.read(new byte[16384])) != -1; ) length += n;
            return length;
        }
    }

    static long recordingLength() throws Exception {
        // Gives -1 when the server sends no length.
        return new URL(RECORDING).openConnection().getContentLengthLong();
    }
}
