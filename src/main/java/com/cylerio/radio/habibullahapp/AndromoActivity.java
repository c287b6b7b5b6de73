/*
 * A screen subclass supplies its layout through setContentView(). onCreate then wires the drawer
 * list, the toolbar with either its drawer toggle or an Up arrow, an optional status-bar tint, and
 * a call to onDelayedAdLoad one second later that onDestroy cancels. The drawer and Up navigation
 * both turn names from string arrays into classes through classForName, and a name that does not
 * resolve is skipped. Subclasses change behaviour by overriding the boolean hooks and callbacks
 * such as onToolbarSwatchReady and onDelayedAdLoad. ParentReachability runs the same parent lookup
 * from outside the activity.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: toolbar, Up navigation, the navigation drawer listing the screens of
 * R.array.activity_000_classes, analytics on resume and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so delayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so onDestroy can remove exactly this callback; otherwise onDelayedAdLoad
     * could run after the activity is destroyed.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Every layout must contain drawer_layout, because onBackPressed and the drawer click listener
     * use this field without a null check.
     */
    private DrawerLayout drawerLayout;
    /**
     * Stays null when isToolbarEnabled() returns false, which is why onPostCreate checks it.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, since drawer_layout, toolbar and navigation_list
        // all come from the subclass layout.
        setContentView();

        drawerLayout = findViewById(R.id.drawer_layout);
        setUpDrawer();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The home button opens the drawer, or goes Up when a parent is reachable (the toggle
            // keeps the toolbar's Up arrow for its disabled state).
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // isParentReachable() is read only once, here, so a subclass whose answer changes
            // later keeps the choice made at creation.
            if (isParentReachable()) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateUp();
                    }
                });
            }
            // Posted so it runs after onCreate returns, which means a background that a subclass
            // sets later in its own onCreate is the one read here.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    // Stays -1 unless the background is a plain ColorDrawable, so a gradient or
                    // image background leaves the status bar unchanged.
                    int backgroundColor = -1;
                    Drawable background = toolbar.getBackground();
                    if (background instanceof ColorDrawable)
                        backgroundColor = ((ColorDrawable) background).getColor();
                    if (getHandleCustomWindowColor() && backgroundColor != -1
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        float[] hsv = new float[3];
                        Color.colorToHSV(backgroundColor, hsv);
                        // Only the HSV value is scaled: a toolbar at value 1.0 gives a status bar
                        // at 0.8, with hue and saturation unchanged.
                        hsv[2] *= 0.8f;
                        getWindow().setStatusBarColor(Color.HSVToColor(hsv));
                    }
                    // The text colour is left to the toolbar theme (-1).
                    onToolbarSwatchReady(backgroundColor, -1);
                }
            });
        }

        // The first ad load runs 1000 ms after creation on the main thread; onDestroy removes it
        // if the screen closes sooner.
        handler.postDelayed(delayedAdLoad, 1000);
    }

    // Fills the drawer with the screens of activity_000_classes; choosing one starts it
    private void setUpDrawer() {
        // Each entry is a class name, either full or relative to this package, as classForName
        // accepts.
        final String[] names = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // The title key is the part after the last dot. For "a.b.HomeActivity" the resource
            // HomeActivity_activity_title is used, and when no such resource exists (getIdentifier
            // returns 0) the title falls back to "HomeActivity".
            String simpleName = names[i].substring(names[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : simpleName;
        }
        ListView list = findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // A name that does not resolve gives null, so the tap only closes the drawer;
                // choosing the current screen also only closes it and starts no second copy.
                Class<?> screen = classForName(names[position]);
                if (screen != null && screen != AndromoActivity.this.getClass())
                    startActivity(new Intent(AndromoActivity.this, screen));
            }
        });
    }

    // "Radio161637" or ".Radio161637" names a class of this package
    private static Class<?> classForName(String name) {
        // A result of zero or less covers both a name with no dot (-1) and one that starts with a
        // dot (0). "Home" and ".Home" both become "<package>.Home", while "a.b.Home" is used as
        // given.
        if (name.indexOf('.') <= 0)
            name = AndromoActivity.class.getPackage().getName() + (name.startsWith(".") ? "" : ".") + name;
        try {
            // Class.forName also initialises the class; only ClassNotFoundException becomes null,
            // and any other failure propagates.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // The first listed class that resolves
    private Class<?> getParentClass() {
        // By default these are the drawer entries, so the first drawer screen that resolves counts
        // as the parent.
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                Class<?> parent = classForName(name);
                if (parent != null)
                    return parent;
            }
        }
        return null;
    }

    // Up finishes to the parent screen, reusing it when it is already in the task
    private void navigateUp() {
        // With no distinct parent the screen just finishes. Otherwise CLEAR_TOP with SINGLE_TOP
        // brings an existing parent instance forward instead of creating another, and finish()
        // then removes this screen.
        Class<?> parent = getParentClass();
        if (parent != null && parent != getClass()) {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restoration, so the toggle icon matches whether the drawer came back
        // open or closed.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so coming back from another screen or from the background counts
        // as a new view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending ad load; without this, the runnable, which holds this activity,
        // could fire after destruction.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Must set a layout containing drawer_layout and navigation_list, plus toolbar when
     * isToolbarEnabled() returns true.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The status bar is recoloured only when this is overridden to return true, and only on
     * Lollipop or later.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridable; returning null, or names that all fail to resolve, leaves the screen without a
     * parent.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Runs once on the main thread, one second after onCreate, unless the activity is destroyed
     * first.
     */
    public void onDelayedAdLoad() {
    }

    // backgroundColor / textColor are -1 when unknown
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Does nothing while getSupportActionBar() returns null.
     */
    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleResId);
    }

    // No common items exist to add
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Passes only the menu to the framework; the inflater and the flag are not used, and
        // nothing is inflated here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Decides whether Up is available from outside the activity, using the same parent lookup as
     * navigateUp.
     */
    public static class ParentReachability {
        public ParentReachability() {
        }

        // themeFamily ("material") only names the navigation style
        public boolean isReachable(Activity activity, String themeFamily) {
            // Any activity below this one in the task counts as a reachable parent, whatever its
            // class.
            if (!activity.isTaskRoot())
                return true;
            if (!(activity instanceof AndromoActivity))
                return false;
            // At the task root, only a resolvable parent class different from the activity's own
            // counts; if the first resolvable name is this very screen, Up is unavailable.
            Class<?> parent = ((AndromoActivity) activity).getParentClass();
            return parent != null && parent != activity.getClass();
        }
    }
}
