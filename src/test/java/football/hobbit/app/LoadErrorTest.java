/*
 * Feeds MainActivity's WebViewClient hand-built requests and errors, as the WebView would, and
 * reads the kept error back through the HobbitDiag interface, as the error page does. Main-frame
 * failures are kept as {code, desc, url} JSON and send the WebView to the local error page.
 * Subresource errors and errors of the error page itself leave the record alone. The
 * LoadingWebView shadow supplies page progress and records stopLoading, while the main looper's
 * fake clock is advanced to fire the cold-start timer.
 */
package football.hobbit.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

// Load errors and the cold-start watchdog, fed to the WebViewClient that the WebView holds as the
// WebView would feed it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadErrorTest.LoadingWebView.class)
public class LoadErrorTest {

    // Robolectric's WebView has no page progress and ignores stopLoading.
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Returned by getProgress; tests set it to 100 to stand for a fully loaded page.
         */
        int progress;
        /**
         * Set when the watchdog calls stopLoading; stays false if the timer never acts.
         */
        boolean stopped;

        @Implementation
        protected int getProgress() { return progress; }

        @Implementation
        protected void stopLoading() { stopped = true; }
    }

    private static final String ERROR_PAGE = "https://localhost/error.html";

    private WebView webView;
    private WebViewClient client;
    private LoadingWebView shadow;

    @Before
    public void start() {
        webView = App.start().getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        // Because of the class's @Config, the extracted shadow is a LoadingWebView, so its fields
        // can be set and read.
        shadow = Shadow.extract(webView);
    }

    private String lastError() {
        return ((MainActivity.Diagnostics) shadowOf(webView).getJavascriptInterface("HobbitDiag")).lastError();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag affect how the client treats a request; the other
        // answers are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void keepsTheLatestMainFrameError() throws Exception {
        // A main-frame network failure is recorded with its code, description and URL, and the
        // WebView is sent to the error page.
        client.onReceivedError(webView, request("https://app.example/", true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        JSONObject kept = new JSONObject(lastError());
        assertEquals(-2, kept.getInt("code"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", kept.getString("desc"));
        assertEquals("https://app.example/", kept.getString("url"));
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());

        client.onReceivedHttpError(webView, request("https://app.example/play", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        String http = lastError();
        // An HTTP error replaces the earlier record, using the status and reason phrase. Slashes
        // appear as "\/" because org.json escapes them.
        assertEquals("{\"code\":503,\"desc\":\"Service Unavailable\",\"url\":\"https:\\/\\/app.example\\/play\"}", http);

        client.onReceivedError(webView, request("https://app.example/logo.png", false), error(-6, "net::ERR_CONNECTION_REFUSED"));
        // Neither a subresource failure nor a failure of the error page itself may replace the
        // kept error, so it still names the 503.
        client.onReceivedError(webView, request(ERROR_PAGE, true), error(-6, "net::ERR_CONNECTION_REFUSED"));
        assertEquals(http, lastError());
    }

    @Test
    public void stopsAColdStartStalledFor12Seconds() throws Exception {
        client.onPageStarted(webView, "https://app.example/", null);
        // After 11999 ms the watchdog has not fired; one more millisecond reaches 12000 ms and it
        // stops the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11999));
        assertFalse(shadow.stopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadow.stopped);
        // A stalled start is recorded with code -99 and, like a real failure, leads to the error
        // page.
        assertEquals(-99, new JSONObject(lastError()).getInt("code"));
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        // The bridge serves the error page from the app's web assets.
        String page = new String(client.shouldInterceptRequest(webView, request(ERROR_PAGE, true)).getData().readAllBytes());
        assertTrue(page.contains("HobbitDiag.lastError()"));
    }

    @Test
    public void leavesAFinishedPageAndLaterLoadsAlone() {
        client.onPageStarted(webView, "https://app.example/", null);
        // Finishing the first page disarms the watchdog, and the later onPageStarted does not arm
        // it again, so only the cold start is watched.
        client.onPageFinished(webView, "https://app.example/");
        client.onPageStarted(webView, "https://app.example/next", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(shadow.stopped);
        assertNull(lastError());
    }

    @Test
    public void leavesAPageAt100PercentAlone() {
        client.onPageStarted(webView, "https://app.example/", null);
        // Progress of 100 at the deadline counts as loaded, so nothing is stopped or recorded.
        shadow.progress = 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(shadow.stopped);
        assertNull(lastError());
    }
}
