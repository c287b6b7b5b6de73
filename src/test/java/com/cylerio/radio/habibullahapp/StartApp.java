/*
 * Prints the launcher screen once per start, for two starts. Each round clears host.started and
 * launches the screen. show() then waits for rows and writes the PlaylistManager actions started,
 * every row, the controls' visibility and the title text to standard output. The screen is
 * destroyed and the host pumped between rounds, so the second start is a new launch after the
 * first screen has closed.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: Robolectric hosts the app, the launcher activity starts as Android's launcher starts it, and
 * what its screen shows is printed; then it is closed and started again, as a user would. Not a test (surefire runs
 * it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startStandIn();
        AppHost host = new AppHost();
        for (String start : new String[] {"first start", "second start"}) {
            // host.started is cleared each round, so only that start's service intents are
            // printed.
            host.started.clear();
            ActivityController<? extends Activity> controller = host.launch();
            show(host, controller.get(), start);
            controller.pause().stop().destroy();
            host.pump();
        }
    }

    static void show(AppHost host, Activity activity, String start) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits only for a non-empty list, since this run prints whatever count there is.
        host.pumpUntil("the playlist", 15000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        StringBuilder screen = new StringBuilder("\n=== " + activity.getTitle() + " (" + start + ") ===\n");
        for (Intent intent : host.started) {
            if (intent.getAction() != null && intent.getAction().contains("PlaylistManager.action.")) {
                // replaceAll keeps what follows the last dot, so an action ending in
                // PlaylistManager.action.LOAD prints as LOAD.
                screen.append("playlist: ").append(intent.getAction().replaceAll(".*\\.", ""))
                        .append(" by ").append(intent.getComponent().getShortClassName()).append('\n');
            }
        }
        TrackListAdapter rows = (TrackListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            AudioItem item = rows.getItem(i);
            screen.append("  ").append(i + 1).append(". ").append(item.title).append(" — ").append(item.description)
                    .append(" [").append(item.type).append("] ").append(item.uri).append('\n');
        }
        screen.append("controls:");
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            View view = activity.findViewById(id);
            // getResourceEntryName turns each id into its resource name, for example play, for the
            // printout.
            screen.append(' ').append(activity.getResources().getResourceEntryName(id))
                    .append(view.getVisibility() == View.VISIBLE ? "(shown)" : "(hidden)");
        }
        TextView title = activity.findViewById(R.id.track_title);
        screen.append("\nnow playing: '").append(title.getText()).append("'\n");
        System.out.println(screen);
    }
}
