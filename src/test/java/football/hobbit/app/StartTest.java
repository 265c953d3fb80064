package football.hobbit.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
