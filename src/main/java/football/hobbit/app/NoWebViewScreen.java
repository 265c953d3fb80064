/*
 * show probes for a WebView, sends a background incident report, builds the screen in code and
 * returns an object to which MainActivity forwards onResume, onPause and onDestroy. While the
 * activity is resumed, the poll runnable probes every POLL_MS on the main thread, and a successful
 * probe recreates the activity. The static autoRecoveries counter outlives those recreations, so
 * after MAX_AUTO_RECOVERIES automatic recreations the polling stops and only the retry button can
 * recreate. The static counters are read and written from the main thread in show, the poll and
 * the lifecycle callbacks.
 */
package football.hobbit.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

// Fallback screen for a device without a usable WebView. It reports the failure,
// offers a retry, the WebView provider's settings and the website in a browser,
// and recreates the activity on its own once a WebView can be created again
// (at most MAX_AUTO_RECOVERIES times per process).
final class NoWebViewScreen {

    /**
     * Used both as the target of the browser link and as the base of the report endpoint, HOME +
     * "/api/native-error".
     */
    private static final String HOME = "https://app.example";
    /**
     * Poll interval of 5000 ms between automatic WebView probes.
     */
    private static final long POLL_MS = 5 * 1000L;
    /**
     * Once autoRecoveries reaches 3, recoverIfReady returns at once and poll stops rescheduling
     * itself; the retry button does not check this limit.
     */
    private static final int MAX_AUTO_RECOVERIES = 3;

    // Counts screens shown for the current incarnation of the process — not per
    // activity instance, since activity.recreate() is exactly what we watch for.
    private static int shown = 0;
    /**
     * Static, so the count survives activity.recreate(): the screen built after a recreation
     * continues from the previous value instead of starting again at 0.
     */
    private static int autoRecoveries = 0;

    /**
     * Colours of the screen: CREAM for the background, INK for the title, MUTED for the app name
     * and body, and ORANGE for the button and the links.
     */
    private static final int CREAM  = 0xFFF6F1E3;
    private static final int INK    = 0xFF1C1917;
    private static final int MUTED  = 0xFF78716C;
    private static final int ORANGE = 0xFFF97316;

    private final Activity activity;
    /**
     * Main-looper handler, so poll and its probe and recreate run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first pause. Any later resume, such as returning from the settings screen, probes
     * at once instead of waiting up to POLL_MS.
     */
    private boolean leftOnce = false;

    /**
     * Each run probes first and reschedules only while recoveries remain. A reschedule posted just
     * after a recreate is removed when MainActivity forwards onDestroy.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            recoverIfReady();
            if (autoRecoveries < MAX_AUTO_RECOVERIES) {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private NoWebViewScreen(Activity activity) {
        this.activity = activity;
    }

    // Called from MainActivity only. Building the screen must not itself be able
    // to take the app down.
    static NoWebViewScreen show(Activity activity) {
        NoWebViewScreen screen = new NoWebViewScreen(activity);
        // shown++ passes the value before the increment, so the first screen of a process reports
        // attempt 0 and the next one 1. A null probe result means a WebView could be created now,
        // and report describes that case separately.
        report(probe(activity), shown++);
        try {
            // If building fails, the screen object is still returned, so lifecycle forwarding and
            // polling keep working even without visible content.
            screen.build();
        } catch (Throwable t) {
            Log.w("Hobbit", "no webview screen unavailable", t);
        }
        return screen;
    }

    void onPause() {
        leftOnce = true;
        // Polling runs only while the activity is in the foreground.
        handler.removeCallbacks(poll);
    }

    void onResume() {
        if (leftOnce) recoverIfReady();
        // Removing before posting keeps repeated resumes from queueing two polls.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, POLL_MS);
    }

    void onDestroy() {
        handler.removeCallbacks(poll);
    }

    // A throwaway WebView proves a working provider exists; returns the failure otherwise.
    private static Throwable probe(Context context) {
        try {
            // Creating a WebView loads the provider, and destroying it at once frees the instance.
            // Any Throwable, errors included, is returned as the failure.
            new WebView(context).destroy();
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private void recoverIfReady() {
        if (autoRecoveries >= MAX_AUTO_RECOVERIES) return;
        if (probe(activity) != null) return;
        // Counted before recreate so the limit holds across the new activity instance.
        autoRecoveries++;
        activity.recreate();
    }

    private void build() {
        // Density converts dp to pixels: 32 dp at density 2.0 gives 64 px of padding.
        float d = activity.getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(32 * d);
        column.setPadding(pad, pad, pad, pad);

        column.addView(text("Hobbit AI", 15, MUTED, true), wrap(0));
        column.addView(text(activity.getString(R.string.no_webview_title), 20, INK, true), wrap(Math.round(12 * d)));

        TextView body = text(activity.getString(R.string.no_webview_body), 15, MUTED, false);
        body.setLineSpacing(0, 1.3f);
        column.addView(body, wrap(Math.round(12 * d)));

        TextView retry = text(activity.getString(R.string.no_webview_retry), 15, Color.WHITE, true);
        GradientDrawable face = new GradientDrawable();
        face.setColor(ORANGE);
        // A radius of 999 dp far exceeds the button's height, so the ends round fully into a pill
        // shape.
        face.setCornerRadius(999 * d);
        retry.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), face, null));
        retry.setPadding(Math.round(28 * d), Math.round(12 * d), Math.round(28 * d), Math.round(12 * d));
        retry.setOnClickListener(v -> {
            // A manual retry probes again itself and ignores MAX_AUTO_RECOVERIES; if the probe
            // still fails, it shows the no_webview_still toast.
            if (probe(activity) == null) {
                activity.recreate();
            } else {
                Toast.makeText(activity, R.string.no_webview_still, Toast.LENGTH_LONG).show();
            }
        });
        column.addView(retry, wrap(Math.round(28 * d)));

        TextView settings = link(activity.getString(R.string.no_webview_settings), d);
        settings.setOnClickListener(v -> openWebViewSettings());
        column.addView(settings, wrap(Math.round(12 * d)));

        TextView browser = link(activity.getString(R.string.no_webview_browser), d);
        browser.setOnClickListener(v -> open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME))));
        column.addView(browser, wrap(0));

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the stage to at least the screen height, so a short column sits
        // centred, while a taller one scrolls.
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(CREAM);

        // Centres the column inside the scroll view.
        LinearLayout stage = new LinearLayout(activity);
        stage.setGravity(Gravity.CENTER);
        stage.addView(column, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(stage, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        activity.setContentView(scroll);
        // The decor view gets the same colour so the areas behind the system bars match the
        // screen.
        activity.getWindow().getDecorView().setBackgroundColor(CREAM);

        // Dark status and navigation bar icons on the light background.
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        bars.setAppearanceLightStatusBars(true);
        bars.setAppearanceLightNavigationBars(true);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView link(String value, float d) {
        TextView view = text(value, 15, ORANGE, false);
        int p = Math.round(10 * d);
        view.setPadding(p, p, p, p);
        TypedValue tap = new TypedValue();
        // The theme's selectableItemBackground gives the link touch feedback; if the attribute
        // does not resolve, the link keeps no background.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tap, true)) {
            view.setBackgroundResource(tap.resourceId);
        }
        return view;
    }

    private static LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.topMargin = topMargin;
        return p;
    }

    // The WebView provider is an app like any other, so its own info screen is
    // reachable; falls back to the app list and then to the main settings.
    private void openWebViewSettings() {
        String provider = providerPackage();
        // Used when providerInfo gives nothing, that is below API 26 or when the lookup throws.
        if (provider == null) provider = "com.google.android.webview";
        // Each open returns false when no activity handles the intent or it is refused, so the
        // chain moves on to the next, broader settings screen.
        if (open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + provider)))) return;
        if (open(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS))) return;
        open(new Intent(Settings.ACTION_SETTINGS));
    }

    private boolean open(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private static PackageInfo providerInfo() {
        // getCurrentWebViewPackage() exists from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        try {
            // Any failure of the lookup is reported as null, the same as an unsupported API level.
            return WebView.getCurrentWebViewPackage();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String providerPackage() {
        PackageInfo info = providerInfo();
        return info == null ? null : info.packageName;
    }

    private static void report(final Throwable cause, final int attempt) {
        final PackageInfo provider = providerInfo();
        Throwable deepest = cause;
        // Walks to the innermost cause, for example from a RuntimeException down to the
        // UnsatisfiedLinkError it wraps; the self-cause check stops a throwable that lists itself
        // as its cause.
        while (deepest != null && deepest.getCause() != null && deepest.getCause() != deepest) {
            deepest = deepest.getCause();
        }
        // Builds text of the form "<package> <versionName>; <ExceptionClass>: <message>", or
        // "provider unknown" in place of the first part.
        String err = (provider == null ? "provider unknown" : provider.packageName + " " + provider.versionName)
                + "; " + (deepest == null
                ? "probe succeeded after inflation failed"
                : deepest.getClass().getSimpleName() + ": " + deepest.getMessage());
        // WebView did not start, so do not depend on it for identity.
        final String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL + ") HobbitNativeApp NoWebView";

        // Sent on a separate thread because Android forbids network access on the main thread. The
        // report is sent once, and any failure is swallowed so it cannot affect the screen.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("incident", "no-webview");
                // Caps the attempt count reported at 20.
                payload.put("attempt", Math.min(attempt, 20));
                payload.put("platform", "android");
                payload.put("lang", Locale.getDefault().toLanguageTag());
                payload.put("errDesc", err);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

                conn = (HttpURLConnection) new URL(HOME + "/api/native-error").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "text/plain");
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Reading the response code makes the request complete; the code itself is not
                // used.
                conn.getResponseCode();
            } catch (Throwable ignored) {
            } finally {
                // Releases the connection whether the request succeeded or failed.
                if (conn != null) conn.disconnect();
            }
        }, "no-webview-report").start();
    }
}
