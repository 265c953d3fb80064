package football.hobbit.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Starts the app from its launcher intent, as Robolectric's host does, on a device with an
// installed WebView provider, with the process-wide error record cleared.
final class App {
    private App() {}

    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastError", null);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }
}
