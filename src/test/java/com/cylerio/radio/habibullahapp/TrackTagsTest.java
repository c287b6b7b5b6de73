/*
 * Checks that Radio162185 puts a file's title tag on the dialog's title row, and that when reading
 * the tags throws, only the row's own title and description are shown. It builds a TrackInfoTest
 * and calls setUp on it directly so it can reuse that class's screen, menu and dialog helpers.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static com.cylerio.radio.habibullahapp.TrackInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {

    /**
     * Radio162185's tag listener takes the TrackInfo: a file's own tags reach the dialog, its title first; tags
     * that cannot be read leave the row's title and description alone.
     */
    @Test
    public void radio162185ShowsAFilesTagsAndTheRowAloneWhenTheTagsCannotBeRead() throws Exception {
        TrackInfoTest screen = new TrackInfoTest();
        screen.setUp();
        Radio162185 activity = screen.open(Radio162185.class).get();
        AudioItem recording = LauncherTest.rows(activity).getItem(2);
        TrackInfoTest.tag(DataSource.toDataSource(recording.uri), "Recording of radio162185");
        screen.askTrackInfo(activity, 2);
        Dialog info = screen.trackInfoDialog();
        TrackInfoTest.assertTags(info, "Recording of radio162185", "Last show's recording");

        // A second screen instance gives fresh rows, so changing this uri leaves the first
        // screen's tagged recording alone.
        activity = screen.open(Radio162185.class).get();
        recording = LauncherTest.rows(activity).getItem(2);
        recording.uri = recording.uri.replace("recording.mp3", "unreadable.mp3");
        // The retriever throws for this source; the screen must catch that and fall back to the
        // row.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(recording.uri), new IllegalArgumentException());
        screen.askTrackInfo(activity, 2);
        info = screen.trackInfoDialog();
        assertEquals("Recording", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Last show's recording", text(info, R.id.description_text));
    }
}
