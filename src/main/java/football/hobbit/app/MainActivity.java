package football.hobbit.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Last main-frame load error as JSON (code, desc, url), readable from the
    // page through the HobbitDiag @JavascriptInterface.
    private static volatile String lastError = null;

    // The app's entire UI is the web content. When the Android WebView cannot be
    // instantiated there is nothing to fall back to, so an explanation screen
    // built in code is shown instead.
    private NoWebViewScreen noWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, otherwise the bridge will not see them.
        registerPlugin(HobbitFilesPlugin.class);

        super.onCreate(savedInstanceState);

        if (getBridge() == null) {
            // No bridge means the WebView did not start.
            noWebView = NoWebViewScreen.show(this);
            return;
        }

        // Everything past this point is optional: a failure while installing the
        // diagnostics must not take the app down.
        try {
            Bridge bridge = getBridge();
            WebView webView = bridge.getWebView();
            if (webView == null) return;
            // The page reads the recorded error through HobbitDiag.lastError().
            webView.addJavascriptInterface(new Diagnostics(), "HobbitDiag");
            // Replaces Capacitor's client. Extending BridgeWebViewClient keeps the bridge's own
            // request handling in place.
            webView.setWebViewClient(new DetailedErrorWebViewClient(bridge));
        } catch (Throwable t) {
            Log.w("Hobbit", "error diagnostics unavailable", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (noWebView != null) noWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (noWebView != null) noWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // The poll is stopped before teardown, so it cannot recreate a destroyed activity.
        if (noWebView != null) noWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Called on the WebView's bridge thread rather than the main thread, which is why lastError is
     * volatile. Returns null until a main-frame error has been recorded.
     */
    public static class Diagnostics {
        @JavascriptInterface
        public String lastError() { return lastError; }
    }

    private static class DetailedErrorWebViewClient extends BridgeWebViewClient {
        private final Bridge bridge;
        // onPageStarted and onReceivedError arrive on the main thread, so the
        // timer needs no locking — only the handler it posts to.
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Cleared on the first https start, so later navigations and reloads are never timed.
         */
        private boolean coldStart = true;
        private Runnable watchdog = null;

        DetailedErrorWebViewClient(Bridge bridge) {
            super(bridge);
            this.bridge = bridge;
        }

        // Time the first https page gets to finish loading before the error page is shown.
        private static final long COLD_START_DEADLINE_MS = 12000;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                // Only the first https page load is watched.
                if (coldStart && url != null && url.startsWith("https://")) {
                    coldStart = false;
                    watchdog = () -> {
                        try {
                            // A page that reached 100% is left alone, even if onPageFinished has
                            // not disarmed the timer yet.
                            if (view.getProgress() >= 100) return;
                            view.stopLoading();
                            // -99 lies outside WebView's own error codes and HTTP statuses, so a
                            // timeout can be told apart in lastError.
                            remember(url, -99, "cold start: no response in 12 s");
                            String fallback = bridge.getErrorUrl();
                            if (fallback != null) view.loadUrl(fallback);
                        } catch (Throwable ignored) {}
                    };
                    handler.postDelayed(watchdog, COLD_START_DEADLINE_MS);
                }
            } catch (Throwable t) {
                Log.w("Hobbit", "cold start watchdog unavailable", t);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            disarm();
        }

        private void disarm() {
            if (watchdog != null) {
                handler.removeCallbacks(watchdog);
                watchdog = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures do not stop the watchdog; only a failed main-frame load does.
            if (request.isForMainFrame()) disarm();
            remember(request, error.getErrorCode(), String.valueOf(error.getDescription()));
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            remember(request, response.getStatusCode(), String.valueOf(response.getReasonPhrase()));
        }

        private void remember(WebResourceRequest request, int code, String desc) {
            try {
                if (request.isForMainFrame()) remember(request.getUrl().toString(), code, desc);
            } catch (Throwable ignored) {}
        }

        private void remember(String url, int code, String desc) {
            try {
                String errorUrl = bridge.getErrorUrl();
                // Errors from the error page itself are skipped, so the cause that led there is
                // kept.
                if (errorUrl != null && url.startsWith(errorUrl)) return;
                JSONObject details = new JSONObject();
                details.put("code", code);
                details.put("desc", desc);
                details.put("url", url);
                // Only the latest main-frame error is kept; each one replaces the last.
                lastError = details.toString();
            } catch (Throwable ignored) {}
        }
    }
}
