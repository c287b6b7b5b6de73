/*
 * Opens every other station screen from the launcher's navigation drawer in turn. For each one it
 * checks the rows against that screen's own string arrays and waits for its saved playlist file. A
 * second test starts Radio161664 twice and checks that the second start reads the saved file
 * instead of expanding the playlist again. The arrays, the drawer title and the saved file are all
 * found by the screen class's simple name, so each entry in SCREENS needs resources named after
 * it.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station screens other than the launcher, opened as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    /** The screens the launcher's navigation drawer opens; each shows the playlist of its own arrays. */
    static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();
    static {
        SCREENS.add(Radio161650.class);
        SCREENS.add(Radio161653.class);
        SCREENS.add(Radio161664.class);
        SCREENS.add(Radio162184.class);
        SCREENS.add(Radio162185.class);
        SCREENS.add(Radio162987.class);
        SCREENS.add(Shoutcastradio_1586953163_eededb8fa7.class);
        SCREENS.add(Shoutcastradio_1586953426_1dd575820f.class);
    }

    AppHost host;

    @Before
    public void startHost() throws Exception {
        AppHost.startStandIn();
        host = new AppHost();
    }

    @After
    public void endHost() {
        host.finish();
    }

    String[] array(Class<?> screen, String suffix) {
        // Looks the array up by name at run time: Radio161650 with _track_files gives
        // Radio161650_track_files. A missing name gives id 0, and getStringArray then throws.
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", host.app.getPackageName()));
    }

    boolean showsRows(Activity screen, int count) {
        return LauncherTest.rows(screen) != null && LauncherTest.rows(screen).getItemCount() == count;
    }

    /** Taps the launcher's drawer entry titled as the screen (its slide-in is drawn, which Robolectric skips) and starts what it asks for. */
    <T extends Activity> ActivityController<T> openFromDrawer(Activity launcher, Class<T> screen) {
        String title = launcher.getString(launcher.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", launcher.getPackageName()));
        ListView entries = launcher.findViewById(R.id.navigation_list);
        for (int position = 0; position < entries.getCount(); position++) {
            // Compares the title with each entry's item; every matching position is clicked.
            if (title.equals(entries.getItemAtPosition(position))) {
                // getChildAt takes an index among the views shown, so the adapter position is made
                // relative to the first visible one.
                entries.performItemClick(entries.getChildAt(position - entries.getFirstVisiblePosition()), position, position);
            }
        }
        // Robolectric only records the start the drawer asks for, so the test starts the screen
        // itself with that intent.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(title, screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = host.launch(screen, started);
        assertEquals(title, ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
        return controller;
    }

    @Test
    public void eachStationOpensFromTheLaunchersDrawerWithThePlaylistOfItsOwnArrays() throws Exception {
        Activity launcher = host.launch().get();
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = openFromDrawer(launcher, type);
            Activity screen = controller.get();
            String[] files = array(type, "_track_files");
            String[] titles = array(type, "_track_titles");
            String[] types = array(type, "_track_types");
            host.pumpUntil(type.getSimpleName() + "'s rows", 15000, () -> showsRows(screen, files.length));
            for (int i = 0; i < files.length; i++) {
                AudioItem item = LauncherTest.rows(screen).getItem(i);
                assertEquals(titles[i], item.title);
                // Rows of type playlist are checked for their expansion, and all other rows keep
                // their file as uri.
                if ("playlist".equals(types[i])) {
                    // its manager fetched the playlist from the stand-in, which serves it beside the stream it names
                    assertEquals(AudioItem.TrackType.STREAM, item.type);
                    // The playlist file has to lie under the stream's address, one path segment
                    // deeper.
                    assertTrue(item.uri, files[i].startsWith(item.uri + "/"));
                } else {
                    assertEquals(files[i], item.uri);
                }
            }
            host.pumpUntil(type.getSimpleName() + "'s saved playlist", 10000,
                    () -> screen.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
            // Back must finish the screen before it is torn down; the next screen then opens from
            // the same launcher.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            controller.pause().stop().destroy();
            host.pump();
        }
    }

    @Test
    public void radio161664ShowsThePlaylistItsManagerSavedOnTheNextStart() throws Exception {
        // its manager's load must read a file that is loaded (not cancelled) and report it loaded
        List<String> reports = new ArrayList<>();
        // Listens for the manager's loaded, expanded and error reports, to learn which path the
        // second start takes.
        IntentFilter filter = new IntentFilter(Radio161664_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Radio161664_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Radio161664_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction());
            }
        }, filter);
        ActivityController<Radio161664> first = host.launch(Radio161664.class, new Intent(host.app, Radio161664.class));
        host.pumpUntil("the saved playlist", 15000, () -> first.get().getFileStreamPath("Radio161664_playlist.json").exists());
        first.pause().stop().destroy();
        host.pump();
        // Clears the first start's reports, so only the second start's remain.
        reports.clear();

        ActivityController<Radio161664> second = host.launch(Radio161664.class, new Intent(host.app, Radio161664.class));
        // Radio161664 shows three rows, and row 1 is a playlist entry shown as its stream.
        host.pumpUntil("the loaded rows", 15000, () -> showsRows(second.get(), 3));
        assertEquals("http://localhost:8000/radio161664", LauncherTest.rows(second.get()).getItem(1).uri);
        assertEquals("loaded from the file, not expanded again", Collections.singletonList(Radio161664_PlaylistManager.BROADCAST_PLAYLIST_LOADED), reports);
    }
}
