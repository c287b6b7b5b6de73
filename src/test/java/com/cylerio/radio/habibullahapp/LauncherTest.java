/*
 * Launches the app as Android's launcher would and checks the launcher screen's title, its four
 * rows, and the stream its playlist entry expands to. It then closes the screen and starts it
 * again, and checks that the second start asks PlaylistManager to LOAD and shows the same rows
 * from the saved file. rows() reads the adapter behind R.id.recycler, and the other test classes
 * reuse it.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Returns null until the screen has given its RecyclerView an adapter, so every caller tests
     * for null before counting rows.
     */
    static TrackListAdapter rows(Activity activity) {
        return (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void launcherShowsItsStationsPlaylistAndNextStartLoadsTheSavedFile() throws Exception {
        AppHost.startStandIn();
        AppHost host = new AppHost();
        ActivityController<? extends Activity> first = host.launch();
        Activity activity = first.get();
        assertEquals(Radio161637.class, activity.getClass());
        assertEquals(activity.getString(R.string.Radio161637_activity_title), activity.getTitle().toString());
        host.pumpUntil("the playlist rows", 15000, () -> rows(activity) != null && rows(activity).getItemCount() == 4);

        String[] titles = activity.getResources().getStringArray(R.array.Radio161637_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rows(activity).getItem(i).title);
        }
        // the playlist entry was fetched from the stand-in and expanded into its stream
        assertEquals("http://localhost:8000/radio161637", rows(activity).getItem(1).uri);
        assertEquals(AudioItem.TrackType.STREAM, rows(activity).getItem(1).type);
        File saved = activity.getFileStreamPath("Radio161637_playlist.json");
        // The second start can only load if the first start wrote this file, so the screen is torn
        // down only after the file exists.
        host.pumpUntil("the saved playlist", 10000, saved::exists);
        first.pause().stop().destroy();
        host.pump();

        ActivityController<Radio161637> second = Robolectric.buildActivity(Radio161637.class).setup();
        // peekNextStartedService reads the record of started services without consuming it, and
        // checking only the action's end leaves its package prefix open.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        host.pumpUntil("the loaded rows", 15000, () -> rows(second.get()) != null && rows(second.get()).getItemCount() == 4);
        assertEquals("http://localhost:8000/radio161637", rows(second.get()).getItem(1).uri);
    }
}
