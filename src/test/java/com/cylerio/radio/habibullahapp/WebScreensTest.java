/*
 * Tests the two web screens listed in SCREENS, both AndromoActivity subclasses. Each test launches
 * a screen through AppHost, sometimes with a NAVIGATION_PAGE extra, and finds its WebView. It then
 * calls the screen's clients in the order a real load would: a history entry, onPageStarted, then
 * onPageFinished or onReceivedError. Link taps go through shouldOverrideUrlLoading, with apps
 * installed into the shadow package manager to decide whether an intent resolves. Started
 * activities, toasts, dialogs and permission requests are read back from the shadows.
 */
package com.cylerio.radio.habibullahapp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two web screens. Robolectric's WebView records loadUrl and fetches nothing, so the tests play the WebView's
 * part: they call the screen's WebViewClient / WebChromeClient as the WebView would while it loads and navigates.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The extra the screens read for the page to open, and the one they set on the intents they
     * start for andromo links.
     */
    static final String NAVIGATION_PAGE = "com.cylerio.radio.habibullahapp.NAVIGATION_PAGE";
    /**
     * The custom page's asset, relative to the assets folder.
     */
    static final String CUSTOM_ASSET = "Custompage_1621851482_a6d1036356/index.html";
    /**
     * Every test runs its checks on both screen classes.
     */
    static final List<Class<? extends AndromoActivity>> SCREENS =
            Arrays.asList(Website_1587274886_143c9e9698.class, Custompage_1621851482_a6d1036356.class);

    /**
     * A field initializer, so each test gets an AppHost of its own.
     */
    final AppHost host = new AppHost();

    AndromoActivity open(Class<? extends AndromoActivity> screen, String navigationPage) {
        Intent intent = new Intent(host.app, screen);
        // Without the extra, the screen loads its configured start page.
        if (navigationPage != null) intent.putExtra(NAVIGATION_PAGE, navigationPage);
        return host.launch(screen, intent).get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** The WebView starts showing url: a new history entry, then onPageStarted. */
    static void started(WebView web, String url) {
        // The history entry comes first, so getOriginalUrl and goBack already reflect this page
        // when the client hears of it.
        shadowOf(web).pushEntryToHistory(url);
        client(web).onPageStarted(web, url, null);
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no redirect; the screen decides from its URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A tap on a link in the page; true when the screen took it over (the WebView does not navigate). */
    static boolean tap(WebView web, String url) {
        return client(web).shouldOverrideUrlLoading(web, request(url));
    }

    /** Another app on the device that takes action on links of these schemes. */
    void install(String action, String... schemes) {
        // The package name comes from the first scheme with its dots removed, so every install
        // call gets a separate app.
        ComponentName app = new ComponentName("com.example." + schemes[0].replace(".", ""), "Viewer");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is required, because startActivity adds it to implicit intents before
        // resolving them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void drawerOpensTheWebsiteAndTheCustomPageAndEachLoadsItsPage() throws Exception {
        // The drawer is on the launcher, which needs the shared server to load its playlist.
        AppHost.startStandIn();
        Activity start = host.launch().get();
        // its playlist is shown before the test ends, so no late broadcast reaches the next test's start
        host.pumpUntil("the launcher's rows", 15000, () -> LauncherTest.rows(start) != null && LauncherTest.rows(start).getItemCount() == 4);
        ((DrawerLayout) start.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView drawer = start.findViewById(R.id.navigation_list);
        // Each screen's drawer row is found by its title, the string resource named after the
        // screen's simple class name plus _activity_title.
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            String title = start.getString(start.getResources().getIdentifier(
                    screen.getSimpleName() + "_activity_title", "string", start.getPackageName()));
            // The loop has no bound, so the title must be in the drawer.
            int position = 0;
            while (!title.equals(drawer.getItemAtPosition(position))) position++;
            drawer.performItemClick(null, position, position);
            // The shadow records the start instead of launching it, so the test launches the
            // screen from that same intent.
            Intent intent = shadowOf(start).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            Activity activity = host.launch(screen, intent).get();
            assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
            // The first URL loaded must be the screen's _webview_content string.
            String page = shadowOf(webView(activity)).getLastLoadedUrl();
            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    screen.getSimpleName() + "_webview_content", "string", activity.getPackageName())), page);
            tapOwnRowStartsNothing(activity, title);
        }
        // The launcher's own row also does nothing but close the drawer.
        tapOwnRowStartsNothing(start, start.getString(R.string.Radio161637_activity_title));
        // what they load is there: the stand-in's page and the custom page's asset
        assertTrue(AppHost.reachable(start.getString(R.string.Website_1587274886_143c9e9698_webview_content)));
        assertEquals("file:///android_asset/" + CUSTOM_ASSET,
                start.getString(R.string.Custompage_1621851482_a6d1036356_webview_content));
        try (InputStream asset = start.getAssets().open(CUSTOM_ASSET)) {
            assertTrue(asset.read() != -1);
        }
    }

    /** The open screen's own drawer row only closes the drawer. */
    void tapOwnRowStartsNothing(Activity screen, String title) {
        ListView drawer = screen.findViewById(R.id.navigation_list);
        // Same lookup by title as in the test above.
        int position = 0;
        while (!title.equals(drawer.getItemAtPosition(position))) position++;
        drawer.performItemClick(null, position, position);
        // The title is the assertion message, so a failure names the row.
        assertNull(title, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void navigationPageOpensAnAssetPageAndRefusesParentPaths() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            // A screen's asset pages sit in a folder named after its class.
            String folder = "file:///android_asset/" + screen.getSimpleName();
            // A relative page such as /help.html opens inside that folder.
            assertEquals(folder + "/help.html", shadowOf(webView(open(screen, "/help.html"))).getLastLoadedUrl());
            for (String outside : new String[] {"/../../databases/x", "/..\\shared_prefs\\x.xml"}) {
                Activity activity = open(screen, outside);
                // Paths that climb out with .. through either slash are refused, and the screen
                // loads its usual start page instead.
                String start = activity.getString(activity.getResources().getIdentifier(
                        screen.getSimpleName() + "_webview_content", "string", activity.getPackageName()));
                assertEquals(outside, start, shadowOf(webView(activity)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void linksRouteBySchemeWithNoAppToastsAndAppUrisOpenTheNamedScreen() {
        // link, the action of the intent it starts, the toast when no app takes it
        Object[][] links = {
            {"tel:+10000000000", Intent.ACTION_DIAL, R.string.dialer_not_available},
            {"sms:+10000000000?body=Salam", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
            {"smsto:+10000000000", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
            {"mailto:studio@example.com", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
            {"geo:21.4225,39.8262", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
            {"market://details?id=com.cylerio.radio.habibullahapp", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
        };
        // checkActivities makes startActivity throw when no activity resolves the intent, so the
        // screens' no-app handling runs.
        shadowOf(host.app).checkActivities(true);
        List<Activity> screens = Arrays.asList(open(SCREENS.get(0), null), open(SCREENS.get(1), null));
        // no app on the device takes them: each says so
        for (Activity activity : screens) {
            for (Object[] link : links) {
                ShadowToast.reset();
                assertTrue((String) link[0], tap(webView(activity), (String) link[0]));
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertEquals(activity.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
            }
        }
        // Now some app handles each scheme, so every tap starts an intent and no toast appears.
        install(Intent.ACTION_DIAL, "tel");
        install(Intent.ACTION_SENDTO, "sms", "smsto");
        install(Intent.ACTION_VIEW, "mailto");
        install(Intent.ACTION_VIEW, "geo");
        install(Intent.ACTION_VIEW, "market");
        install(Intent.ACTION_VIEW, "vnd.youtube");
        for (Activity activity : screens) {
            ShadowToast.reset();
            ShadowActivity shadow = shadowOf(activity);
            WebView web = webView(activity);
            for (Object[] link : links) {
                assertTrue(tap(web, (String) link[0]));
                Intent sent = shadow.getNextStartedActivity();
                Uri uri = Uri.parse((String) link[0]);
                assertEquals(link[1], sent.getAction());
                assertEquals(uri.getScheme(), sent.getData().getScheme());
                // The sms body moves from the query into the sms_body extra; the other links keep
                // their scheme-specific part unchanged.
                assertEquals(uri.getSchemeSpecificPart().replace("?body=Salam", ""), sent.getData().getSchemeSpecificPart());
                if (uri.getScheme().equals("sms")) assertEquals("Salam", sent.getStringExtra("sms_body"));
            }
            assertEquals(0, ShadowToast.shownToastCount());

            // web pages and the WebView's own pages stay in the WebView
            assertFalse(tap(web, "https://localhost:8000/"));
            // A file URL for the WebView's own assets stays in the WebView too.
            assertFalse(tap(web, "file:///android_asset/webkit/"));
            assertNull(shadow.getNextStartedActivity());

            // the app's own links open the named screen, at the page they name
            assertTrue(tap(web, "andromo://Custompage_1621851482_a6d1036356/index.html"));
            // The host of the andromo link names the screen class, and its path becomes the
            // NAVIGATION_PAGE extra.
            Intent sent = shadow.getNextStartedActivity();
            assertEquals(Custompage_1621851482_a6d1036356.class.getName(), sent.getComponent().getClassName());
            assertEquals("/index.html", sent.getStringExtra(NAVIGATION_PAGE));
            // An unknown screen name starts nothing and shows failed_to_open_url with the link.
            assertTrue(tap(web, "andromo://NoSuchScreen"));
            assertNull(shadow.getNextStartedActivity());
            assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsWithTheSpinnerWhileLoadingAndBackWalksTheHistoryBeforeLeaving() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView web = webView(activity);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
            String first = shadowOf(web).getLastLoadedUrl();
            // A second page, reached by a plain web link that the WebView keeps.
            String second = "http://localhost:8000/radio161637/7.html";

            // onPageStarted expands the refresh item into a ProgressBar, and onPageFinished
            // collapses it.
            started(web, first);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client(web).onPageFinished(web, first);
            assertFalse(refresh.isActionViewExpanded());
            assertFalse(tap(web, second));
            started(web, second);
            client(web).onPageFinished(web, second);

            // Refresh reloads the page shown, the spinner turning while it loads again
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
            // Refresh reloads the page now shown, the last history entry, not the start page.
            assertEquals(second, shadowOf(web).getLastLoadedUrl());
            client(web).onPageStarted(web, second, null);
            assertTrue(refresh.isActionViewExpanded());
            client(web).onPageFinished(web, second);
            assertFalse(refresh.isActionViewExpanded());

            // Back steps to the first page, then leaves the screen
            pressBack(activity);
            // With history behind it, Back calls goBack once and keeps the screen open.
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            // getOriginalUrl follows the shadow history back to the first page.
            assertEquals(first, web.getOriginalUrl());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            // With no history left, Back finishes the activity without another goBack.
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertTrue(activity.isFinishing());
        }
    }

    /** The user taps a dialog button; the dialog runs its listener from the main looper. */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        host.pump();
    }

    static void pressBack(Activity activity) {
        // Both key down and key up are sent, because the activity acts on the back key only for
        // the full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aMainPageLoadErrorOffersRetryWhichReloadsIt() {
        // A host lookup error, as a device without a connection gives.
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView web = webView(activity);
            String page = shadowOf(web).getLastLoadedUrl();
            started(web, page);
            // The dialogs shown so far are counted, so the checks below see exactly one new
            // dialog.
            int dialogs = ShadowDialog.getShownDialogs().size();

            // a failed image of the page is not the page
            client(web).onReceivedError(web, request("http://localhost:8000/logo.png"), offline);
            // An error on a subresource leaves the page loaded and shows no dialog.
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

            // An error on the main frame swaps in about:blank, and the dialog appears once that
            // blank page has finished.
            client(web).onReceivedError(web, request(page), offline);
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            started(web, "about:blank");
            client(web).onPageFinished(web, "about:blank");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            assertTrue(dialog.isShowing());
            assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Retry loads the failed page again and closes the dialog.
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void websiteAsksForLocationWithItsRationaleAndAnswersThePageWhileTheCustomPageAlwaysDenies() {
        // Both location permissions are requested together.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Map<String, Boolean> answers = new HashMap<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.put(origin, allow);
        // With the rationale flag set, the website explains its reason before asking Android.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);

        Activity website = open(Website_1587274886_143c9e9698.class, null);
        WebChromeClient chrome = shadowOf(webView(website)).getWebChromeClient();
        // the user turns the rationale down: the page is told no
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8000", page);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(website.getString(R.string.location_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Declining answers the page false and requests no permission.
        click(rationale, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(false, answers.remove("http://localhost:8000"));
        assertNull(shadowOf(website).getLastRequestedPermission());

        // then agrees, and grants the permission Android asks for
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8000", page);
        // Agreeing sends the Android permission request, and the page gets no answer until its
        // result comes back.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(website).getLastRequestedPermission();
        assertEquals(Arrays.asList(location), Arrays.asList(asked.requestedPermissions));
        assertTrue(answers.isEmpty());
        shadowOf(host.app).grantPermissions(location);
        // Both permissions granted: the waiting page is answered true.
        website.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answers.remove("http://localhost:8000"));
        // once granted, a page is answered at once
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8000/radio161637/7.html", page);
        // With the permission held, a page is answered at once, with no dialog and no request.
        assertEquals(true, answers.remove("http://localhost:8000/radio161637/7.html"));

        Activity custom = open(Custompage_1621851482_a6d1036356.class, null);
        // The custom page answers false without asking, even though the app already holds the
        // permission.
        shadowOf(webView(custom)).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", page);
        assertEquals(false, answers.remove("file://"));
        assertNull(shadowOf(custom).getLastRequestedPermission());
    }
}
