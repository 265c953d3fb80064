package football.hobbit.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithThePluginAndDiagnostics() {
        MainActivity activity = App.start();
        // App.start launches from the package's launcher intent, so the activity sees the launcher
        // category.
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("HobbitFiles"));
        WebView webView = bridge.getWebView();
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        assertNull(((MainActivity.Diagnostics) shadowOf(webView).getJavascriptInterface("HobbitDiag")).lastError());
        assertEquals("football.hobbit.app.MainActivity$DetailedErrorWebViewClient",
                shadowOf(webView).getWebViewClient().getClass().getName());
    }
}
