/*
 * Runs MainActivity where WebView construction fails, so the bridge stays null and NoWebViewScreen
 * is shown instead. The BrokenWebView shadow throws for views of the class in its static failing
 * field; tests clear or narrow that field to let later WebViews work. NoWebViewScreen's static
 * counters shown and autoRecoveries are zeroed before each test because static values carry over
 * from one test to the next. Tests cover the screen's text and buttons, the incident report, the
 * timed check that recreates the activity, the limit on recoveries and pausing the check while
 * hidden.
 */
package football.hobbit.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.CapacitorWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// MainActivity on a device whose WebView cannot be constructed.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoWebViewTest.BrokenWebView.class)
public class NoWebViewTest {

    // Fails to load the WebView provider for every WebView of the class the test names: all of
    // them, or only the bridge's own CapacitorWebView while a throwaway WebView still works.
    @Implements(WebView.class)
    public static class BrokenWebView extends ShadowWebView {
        /**
         * Static, so one setting applies to every WebView created, including the ones made while
         * the activity is recreated.
         */
        static Class<?> failing;

        @Implementation
        @Override
        public void ensureProviderCreated() {
            // isInstance matches subclasses too. WebView.class therefore breaks every view, while
            // CapacitorWebView.class breaks only the bridge's and lets a plain WebView work.
            if (failing != null && failing.isInstance(realView)) {
                // The wrapped IllegalStateException is what the report's errDesc names by class
                // and message.
                throw new AndroidRuntimeException(new IllegalStateException("No WebView installed"));
            }
            super.ensureProviderCreated();
        }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        BrokenWebView.failing = WebView.class;
        // Both counters are reset, so each test starts with a first showing and no recoveries
        // used.
        ReflectionHelpers.setStaticField(NoWebViewScreen.class, "shown", 0);
        ReflectionHelpers.setStaticField(NoWebViewScreen.class, "autoRecoveries", 0);
    }

    private void launch() {
        controller = App.launch();
        // A null bridge shows the activity took the no-WebView path.
        assertNull(controller.get().getBridge());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Depth-first in layout order, which is the order the assertion below compares.
     */
    private static void texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Registers a handler for the action, so that with activity checking on, starting that intent
     * succeeds instead of throwing.
     */
    private static void handle(MainActivity activity, String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = action;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void showsTheScreenAndItsActions() {
        launch();
        MainActivity activity = controller.get();
        List<TextView> views = new ArrayList<>();
        texts(activity.findViewById(android.R.id.content), views);
        List<String> shown = new ArrayList<>();
        for (TextView view : views) shown.add(view.getText().toString());
        // The order is brand, title, body, retry, settings, browser, which is why indices 3, 4 and
        // 5 are used below.
        assertEquals(List.of("Hobbit AI", activity.getString(R.string.no_webview_title),
                activity.getString(R.string.no_webview_body), activity.getString(R.string.no_webview_retry),
                activity.getString(R.string.no_webview_settings), activity.getString(R.string.no_webview_browser)), shown);
        TextView retry = views.get(3);
        TextView settings = views.get(4);

        // Retrying while WebViews still fail only shows a toast; the activity is not recreated.
        retry.performClick();
        assertEquals(activity.getString(R.string.no_webview_still), ShadowToast.getTextOfLatestToast());

        views.get(5).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://app.example"), browser.getData());

        // Settings first opens the app-details page for the WebView provider package that
        // App.launch installed.
        settings.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.google.android.webview"), details.getData());
        // Where nothing handles an intent, Android throws: then all apps, then the main settings.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With only main settings handled, both app details and all apps throw, so the fallback
        // reaches main settings. Once all apps is also handled, it is chosen before main settings.
        handle(activity, Settings.ACTION_SETTINGS);
        settings.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        handle(activity, Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        settings.performClick();
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        BrokenWebView.failing = null;
        // With the provider working, retry recreates the activity, and the new one gets a bridge.
        retry.performClick();
        idle(0);
        assertNotSame(activity, controller.get());
        assertNotNull(controller.get().getBridge());
    }

    @Test
    public void reportsTheIncidentOffTheMainThread() throws Exception {
        // try-with-resources stops the server and clears its port property, so later tests are not
        // routed to it.
        try (NativeErrorEndpoint site = new NativeErrorEndpoint()) {
            launch();
            // The report is sent off the main thread, so the test waits for it (up to ten seconds)
            // instead of idling the looper.
            NativeErrorEndpoint.Report report = site.next(10);
            assertEquals("/api/native-error", report.path);
            assertEquals("text/plain", report.headers.getFirst("Content-Type"));
            String userAgent = report.headers.getFirst("User-Agent");
            // The Android 15 in the agent follows from the runtime's SDK 35.
            assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0 (Linux; Android 15; ")
                    && userAgent.endsWith(") HobbitNativeApp NoWebView"));
            JSONObject body = new JSONObject(report.body);
            assertEquals("no-webview", body.getString("incident"));
            assertEquals(0, body.getInt("attempt"));
            assertEquals("android", body.getString("platform"));
            assertEquals(Locale.getDefault().toLanguageTag(), body.getString("lang"));
            // The description joins the provider package and version set by App.launch with the
            // cause's simple class name and message.
            assertEquals("com.google.android.webview 120.0.6099.230; IllegalStateException: No WebView installed",
                    body.getString("errDesc"));
        }
    }

    @Test
    public void recoversOnItsOwnOnceAWebViewWorks() {
        launch();
        MainActivity first = controller.get();
        BrokenWebView.failing = null;
        // After four seconds nothing has happened; the check at five seconds finds a working
        // WebView and recreates the activity.
        idle(4);
        assertSame(first, controller.get());
        idle(1);
        assertNotSame(first, controller.get());
        assertNotNull(controller.get().getBridge());
    }

    @Test
    public void stopsRecoveringAfterThreeTimesInAProcess() {
        // A plain WebView works here, so each check recreates the activity, but the bridge's view
        // fails again every time. Over five 5-second rounds only three recreations happen.
        BrokenWebView.failing = CapacitorWebView.class;
        launch();
        int recreated = 0;
        for (int i = 0; i < 5; i++) {
            MainActivity before = controller.get();
            idle(5);
            if (controller.get() != before) recreated++;
        }
        assertEquals(3, recreated);
    }

    @Test
    public void pollsOnlyWhileShownAndChecksAtOnceOnReturn() {
        launch();
        MainActivity first = controller.get();
        // While paused no checks run, even for ten seconds with WebViews working.
        controller.pause();
        BrokenWebView.failing = null;
        idle(10);
        assertSame(first, controller.get());
        controller.resume();
        // Resuming checks at once, with no wait, and recreates the activity.
        idle(0);
        assertNotSame(first, controller.get());
    }
}
