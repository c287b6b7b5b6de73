/*
 * Runs the Track info flow of the radio screens under Robolectric. Each test opens a screen
 * through AppHost and waits until its playlist is saved and shown. It then long-presses a row,
 * picks Track info and reads the rows of the dialog that follows. Stream rows are pointed at a
 * ShoutcastStandIn of the test's own, a closed port or a silent socket, so the status fetch has a
 * known outcome; file rows get tags through ShadowMediaMetadataRetriever. Everything a test starts
 * goes into the opened list, which tearDown closes before finishing the host, and the last test
 * drives PlaylistLoadTask directly against a local HttpServer.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import shoutcast.ShoutcastStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * JUnit makes a new instance of this class for each test, so host, opened and pages always start
 * fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Robolectric's ShadowActivity keeps its own dialog map: it prepares a dialog only when it creates it, its
     * removeDialog leaves the dialog on screen, and nothing is saved for a rotation. Android's own managed dialogs
     * (Activity.showDialog/dismissDialog/removeDialog, saved and restored with the instance state) run instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Calls Activity's real showDialog through the reflector instead of the shadow's: Android
         * creates the dialog through onCreateDialog the first time, runs onPrepareDialog on every
         * show, and keeps it in the activity's managed dialogs that go into the saved instance
         * state.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        /**
         * The one-argument form goes to Activity's real code as well, which passes a null Bundle
         * on to the two-argument form.
         */
        @Implementation
        protected void showDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).showDialog(id);
        }

        /**
         * Activity's dismissDialog hides the dialog but keeps it for the next showDialog with that
         * id; Activity throws IllegalArgumentException when no dialog was ever shown with that id.
         */
        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        /**
         * Activity's removeDialog dismisses the dialog and forgets it, so the next showDialog with
         * that id builds it again through onCreateDialog.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void showDialog(int id);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    /**
     * Launches the activities and pumps the main looper until a named condition holds or its
     * timeout in milliseconds runs out.
     */
    AppHost host;
    /**
     * Everything that must be stopped when a test ends, closed in the order it was added: activity
     * controllers, Shoutcast servers, stream connections, sockets, the DataSource reset and the
     * page server.
     */
    final List<Closeable> opened = new ArrayList<>();
    /**
     * Created on the first call to page; that one server then serves every path the test
     * registers.
     */
    HttpServer pages;

    @Before
    public void setUp() throws Exception {
        // The shared server is started before the host exists, so it is already up when open
        // launches a screen.
        AppHost.startStandIn();
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // The opened items close before the host finishes, so the activity controllers pause, stop
        // and destroy their activities while the host is still there.
        for (Closeable c : opened) c.close();
        host.finish();
    }

    <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // The teardown is registered right after the launch, so the activity is still shut down if
        // either wait below fails.
        ActivityController<T> controller = host.launch(type, new Intent(host.app, type));
        opened.add(() -> controller.pause().stop().destroy());   // its receivers must not hear the next test
        // the expanded playlist is saved after it is broadcast: once saved, the rows hold their final items
        host.pumpUntil("the saved playlist", 15000, () -> controller.get().getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        // Callers read and change rows by position straight away, so the adapter must already hold
        // at least one row.
        host.pumpUntil("the playlist rows", 5000, () -> LauncherTest.rows(controller.get()) != null
                && LauncherTest.rows(controller.get()).getItemCount() > 0);
        return controller;
    }

    /** A Shoutcast stand-in of this test's own, so listener counts are exact. */
    ShoutcastStandIn ownStandIn(int port) throws Exception {
        // Port 0 lets the system choose a free port; tests read the chosen one back through
        // standIn.port().
        ShoutcastStandIn standIn = new ShoutcastStandIn(port).start();
        // Registered at once, so the server stops even when the test fails after this point.
        opened.add(standIn::stop);
        return standIn;
    }

    /**
     * Binds an ephemeral port and closes it again, which gives a port nothing listens on; a URL on
     * it gets a refused connection, which the tests use as a station that is down.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Long-presses the row and picks "Track info" from the context menu the window shows. */
    void askTrackInfo(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The scroll is repeated on every pump, because the RecyclerView has a view holder only
        // for positions it has laid out.
        host.pumpUntil("the row view", 5000, () -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // The long press must be consumed, and the context menu it opens is an AlertDialog, which
        // getLatestAlertDialog then returns.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The item is found by its localized text rather than by its index, so the order of the
        // menu entries may change without breaking this.
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    /** Waits for dialog 2 (audio_track_info) and returns it. */
    Dialog trackInfoDialog() throws Exception {
        // Requiring title_text tells the info dialog apart from the ProgressDialog that is the
        // latest dialog while the fetch runs; the 20 seconds cover a network fetch.
        host.pumpUntil("the track info dialog", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog row, or null when the row is hidden. */
    static String text(Dialog dialog, int id) {
        // Only a VISIBLE row gives text; INVISIBLE and GONE both give null. The id must exist in
        // the dialog, because a null view here throws.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String streamUrl(ShoutcastStandIn standIn, String station) {
        // The station name becomes the path after the server's port.
        return "http://localhost:" + standIn.port() + "/" + station;
    }

    /** A listener connected to the stream (counted once the first audio byte arrives). */
    void listen(String url) throws Exception {
        // The connection stays open until tearDown closes it, so the server still counts this
        // listener while the track info is fetched.
        InputStream in = new URL(url).openStream();
        opened.add(in);
        // Reading one byte blocks until audio arrives, which is when the server counts the
        // listener.
        assertTrue(in.read() >= 0);
    }

    @Test
    public void streamTrackInfoShowsTheStandInsLiveStats() throws Exception {
        Radio161637 activity = open(Radio161637.class).get();
        ShoutcastStandIn standIn = ownStandIn(0);
        // The row's uri is changed in place, so the app's next fetch for row 0 goes to this test's
        // own server.
        AudioItem live = LauncherTest.rows(activity).getItem(0);
        live.uri = streamUrl(standIn, "radio161637");
        // Two connections from the same machine: the dialog below expects 2 current listeners but
        // 1 unique one.
        listen(live.uri);
        listen(live.uri);

        askTrackInfo(activity, 0);
        // Right after the menu click, the latest dialog is the ProgressDialog, because the fetch
        // has not ended yet.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf((AlertDialog) progress).getMessage().toString());

        Dialog info = trackInfoDialog();
        // The title row holds the row title Live, then whitespace, then the station's current
        // song, e.g. radio161637 - Song 3.
        assertTrue(text(info, R.id.title_text).matches("Live\\s+radio161637 - Song \\d+"));
        // The stats lines are joined with the platform line separator, in this fixed order.
        assertEquals(String.join(System.getProperty("line.separator"), "Stream is online", "2 current listeners (1 unique)",
                "Peak listeners: 2", "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        // Once the info dialog is up, the progress dialog has been dismissed.
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancellingGettingTrackInfoCancelsTheFetch() throws Exception {
        Radio161637 activity = open(Radio161637.class).get();
        ServerSocket silent = new ServerSocket(0);     // takes the connection, never answers
        opened.add(silent);
        // The fetch connects to the silent socket and then waits for a reply that does not come
        // until the socket closes.
        LauncherTest.rows(activity).getItem(0).uri = "http://localhost:" + silent.getLocalPort() + "/radio161637";
        askTrackInfo(activity, 0);
        // A single pump lets the click start the fetch task before trackInfoTask is read.
        host.pump();
        AsyncTask<?, ?, ?> fetch = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(fetch instanceof PlaylistLoadTask && progress.isShowing());

        // Back cancels the progress dialog; its cancel handling must cancel the task and clear
        // both trackInfoTask and pendingTrackItem.
        progress.onBackPressed();
        host.pump();
        assertTrue(fetch.isCancelled() && !progress.isShowing());
        assertNull(activity.trackInfoTask);
        assertNull(activity.pendingTrackItem);
        // Closing the socket ends the hung request, so the cancelled task can finish.
        silent.close();
        host.pumpUntil("the cancelled fetch to end", 20000, () -> fetch.getStatus() == AsyncTask.Status.FINISHED);
        host.pump();
        // After the cancelled task ends, no new dialog opens and lastBadHtml stays null, so a
        // cancelled fetch is neither shown nor recorded as a bad page.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.lastBadHtml);
    }

    /** A status page that fails shows the title alone; the next request for that URL skips the network. */
    void failedStatusPageIsNotFetchedAgain(Activity activity, int position) throws Exception {
        // Nothing listens on a free port, so the first status fetch fails.
        int port = freePort();
        AudioItem live = LauncherTest.rows(activity).getItem(position);
        live.uri = "http://localhost:" + port + "/radio";
        askTrackInfo(activity, position);
        Dialog first = trackInfoDialog();
        // The title row shows only the row title with no song, and the stats row is hidden.
        assertEquals("Live", text(first, R.id.title_text));
        assertNull(text(first, R.id.shoutcast_text));
        assertEquals("The live stream", text(first, R.id.description_text));
        first.dismiss();

        ownStandIn(port);   // the station is back, but its page is known bad
        // A fresh fetch would now get stats; a second dialog without them shows the request never
        // reached the network.
        askTrackInfo(activity, position);
        Dialog second = trackInfoDialog();
        assertEquals("Live", text(second, R.id.title_text));
        assertNull(text(second, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        failedStatusPageIsNotFetchedAgain(open(Radio161637.class).get(), 0);
    }

    @Test
    public void fileTrackInfoShowsTheFilesTags() throws Exception {
        Radio161637 activity = open(Radio161637.class).get();
        // Row 2 is a file row; its tags are registered under its exact uri, which is the source
        // the app's retriever must be given.
        tag(DataSource.toDataSource(LauncherTest.rows(activity).getItem(2).uri), "Recording of radio161637");
        askTrackInfo(activity, 2);
        // The title row keeps the row title Recording, not the file's title tag, while the artist,
        // album and year rows come from the tags.
        assertTags(trackInfoDialog(), "Recording", "Last show's recording");
    }

    static void tag(DataSource source, String title) {
        // Registers four tags for the source; a retriever set to that source returns them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habibullah");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    static void assertTags(Dialog info, String title, String description) {
        // Expects the artist, album and year set by tag(), a hidden stats row, and the title and
        // description given.
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Habibullah", text(info, R.id.artist_text));
        assertEquals("Shows", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(description, text(info, R.id.description_text));
    }

    @Test
    public void assetTrackInfoReadsTheAssetAndAMissingAssetFallsBackToTitleAndDescription() throws Exception {
        Radio161637 activity = open(Radio161637.class).get();
        // Assets are read through a file descriptor, and the app's descriptor differs from the
        // test's; mapping each descriptor to its offset gives both the same DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);   // the app opens its own fd
        // DataSource.reset in tearDown removes the transform, so later tests key their sources as
        // usual.
        opened.add(DataSource::reset);
        // Opening the same asset gives the offset that the app's own open of it will have.
        AssetFileDescriptor afd = activity.getAssets().openFd("Radio161637/radio_playlist_4/intro.wav");
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Intro");
        askTrackInfo(activity, 3);
        Dialog info = trackInfoDialog();
        // Row 3's title and description take the place of the asset's title tag Intro.
        assertTags(info, "Station intro", "The station jingle");
        info.dismiss();

        // With no asset behind the uri, the tag rows are hidden and only the row's own title and
        // description remain.
        LauncherTest.rows(activity).getItem(3).uri = "gone.wav";
        askTrackInfo(activity, 3);
        info = trackInfoDialog();
        assertEquals("Station intro", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("The station jingle", text(info, R.id.description_text));
    }

    @Test
    public void radio161653ShowsStreamStatsTagsAMissingAssetAndSkipsABadStatusPage() throws Exception {
        // The same checks run on a second screen class with its own playlist and station.
        Radio161653 activity = open(Radio161653.class).get();
        ShoutcastStandIn standIn = ownStandIn(0);
        LauncherTest.rows(activity).getItem(0).uri = streamUrl(standIn, "radio161653");
        listen(streamUrl(standIn, "radio161653"));
        askTrackInfo(activity, 0);
        Dialog info = trackInfoDialog();
        // One listener is connected, so the count reads 1 current and 1 unique.
        assertTrue(text(info, R.id.shoutcast_text).contains("1 current listeners (1 unique)"));
        info.dismiss();

        tag(DataSource.toDataSource(LauncherTest.rows(activity).getItem(2).uri), "Recording of radio161653");
        askTrackInfo(activity, 2);
        assertTags(trackInfoDialog(), "Recording", "Last show's recording");
        ShadowDialog.getLatestDialog().dismiss();

        AudioItem missingAsset = LauncherTest.rows(activity).getItem(2);
        // The ASSET type makes the lookup go to the assets, where gone.wav does not exist.
        missingAsset.type = AudioItem.TrackType.ASSET;
        missingAsset.uri = "gone.wav";
        askTrackInfo(activity, 2);
        info = trackInfoDialog();
        assertEquals("Recording", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Last show's recording", text(info, R.id.description_text));
        info.dismiss();

        // The helper now runs on this screen's row 0; the dismissals above keep an older dialog
        // from being the one read.
        failedStatusPageIsNotFetchedAgain(activity, 0);
    }

    @Test
    public void trackInfoDialogSurvivesARotation() throws Exception {
        ActivityController<Radio161637> controller = open(Radio161637.class);
        // The tags are set first, so the dialog has tag rows whose values must come back after the
        // recreate.
        tag(DataSource.toDataSource(LauncherTest.rows(controller.get()).getItem(2).uri), "Recording of radio161637");
        askTrackInfo(controller.get(), 2);
        Dialog before = trackInfoDialog();
        // One pump lets the dialog lay out, so its scroll view can scroll.
        host.pump();
        before.findViewById(R.id.scrollview).scrollTo(0, 40);   // the user has scrolled the dialog a little

        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state; the managed dialog comes back as a new Dialog with the same rows.
        controller.recreate();
        host.pump();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before && after.isShowing());
        assertTags(after, "Recording", "Last show's recording");
        // A second pump applies the restored scroll position after the new dialog's layout.
        host.pump();
        assertEquals(40, after.findViewById(R.id.scrollview).getScrollY());
    }

    /** A status-page server whose replies the test chooses. */
    String page(String path, int code, String body) throws Exception {
        // The server starts on the first call, on a port the system chooses, and a single stop for
        // it is registered.
        if (pages == null) {
            pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            pages.start();
            opened.add(() -> pages.stop(0));
        }
        // Each path gets its own handler, which always answers with the given code and the UTF-8
        // body at its exact length.
        pages.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The path must end in /7.html, which is cut off the returned URL: /good/7.html gives the
        // server URL ending in /good.
        return "http://localhost:" + pages.getAddress().getPort() + path.substring(0, path.length() - "/7.html".length());
    }

    /** Runs the status fetch; returns what its listener heard, in order: "url code" for onError, then the stats (or null). */
    List<Object> fetchStats(String url) throws Exception {
        // The callbacks are collected in the order they arrive.
        List<Object> heard = new ArrayList<>();
        new PlaylistLoadTask(new PlaylistLoadTask.TrackLoaderListener() {
            @Override public void onStatsLoaded(ListenerStats stats) { heard.add(stats); }
            @Override public void onError(String url, int code) { heard.add(url + " " + code); }
        }).execute(url);
        // The wait ends at a null or a ListenerStats in last place: a failure calls onError and
        // then onStatsLoaded(null), so both callbacks are in before the list is read.
        host.pumpUntil("the status fetch", 20000, () -> heard.size() > 0 && (heard.get(heard.size() - 1) == null
                || heard.get(heard.size() - 1) instanceof ListenerStats));
        return heard;
    }

    @Test
    public void statusPageParserReadsTheLineAndReportsEachFailure() throws Exception {
        // The status line has seven comma-separated fields: current, status, peak, max, unique,
        // bitrate, and then the song, which keeps its own commas.
        String good = page("/good/7.html", 200, "<html><body>3,1,5,100,2,64,Artist - Song, Part 2</body></html>");
        List<Object> heard = fetchStats(good + "/;");
        // A success gives a single callback and no onError.
        assertEquals(1, heard.size());
        ListenerStats stats = (ListenerStats) heard.get(0);
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(5, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Artist - Song, Part 2", stats.getSongTitle());

        String[] notStatusPages = {
            page("/missing/7.html", 404, "not found"),
            page("/plain/7.html", 200, "[playlist]\nFile1=x"),
            page("/short/7.html", 200, "<body>3,1,5</body>"),
            page("/words/7.html", 200, "<body>three,1,5,100,2,64,Song</body>"),
        };
        // Each page fails in its own way: a 404, a body that is not HTML, too few fields, and a
        // first field that is not a number. Every one of them reports code -1 with its URL.
        for (String url : notStatusPages) {
            heard = fetchStats(url);
            assertEquals(url + " -1", heard.get(0));
            assertNull(heard.get(1));
        }
        // Nothing listens on this port, so the connection itself fails, which reports -3 instead.
        String down = "http://localhost:" + freePort() + "/radio";
        heard = fetchStats(down);
        assertEquals(down + " -3", heard.get(0));
        assertNull(heard.get(1));
    }
}
