/*
 * Drives HobbitFiles.save the way the page does. Each call posts a bridge message through the
 * "androidBridge" JavaScript interface, runs the CapacitorPlugins looper where the plugin works
 * and then the main looper, and reads the reply the bridge last evaluated in the WebView. The
 * shadow content resolver records MediaStore insert, update and delete statements and supplies the
 * output streams registered for row URIs. This lets tests check the pending row, the bytes written
 * and the final update. below10 fakes SDK 28 with the storage permission declared, and restoreSdk
 * puts SDK_INT back to 35 after every test, since the static field is otherwise left changed.
 */
package football.hobbit.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

// HobbitFiles.save called the way the page calls it, through the bridge.
@RunWith(RobolectricTestRunner.class)
public class HobbitFilesTest {

    /**
     * The MediaStore collections the plugin should insert into; insert statements are compared
     * against these, and row URIs are built by appending an id.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private static final Uri DOWNLOADS = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;

    @Before
    public void start() {
        // App.start clears MainActivity's static lastError and installs a WebView provider first,
        // so each test gets a freshly set-up bridge.
        activity = App.start();
        webView = activity.getBridge().getWebView();
        resolver = shadowOf(activity.getContentResolver());
    }

    // Posts the page's message, then runs the plug-in thread and the main one.
    private void post(String data, String fileName, String mimeType) throws Exception {
        // Under org.json, putting a null value drops the key, so a null fileName leaves the field
        // out of options altogether.
        JSONObject options = new JSONObject().put("data", data).put("fileName", fileName).put("mimeType", mimeType);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", "1").put("pluginId", "HobbitFiles")
                .put("methodName", "save").put("options", options).toString());
        // The plugin call is queued on the looper of the thread named CapacitorPlugins; idling it
        // runs save, and idling the main looper afterwards lets the result reach the WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the bridge last handed back to the page: {success, data} or {success, error}.
    private JSONObject answer() throws Exception {
        // Flushes any reply still queued on the main thread before the last evaluated script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script wraps the result object in a call. Taking the text between the
        // first '(' and the last ')' leaves just the JSON argument, so "f({...})" yields "{...}".
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private JSONObject save(String data, String fileName, String mimeType) throws Exception {
        post(data, fileName, mimeType);
        return answer();
    }

    /**
     * Every insert must carry IS_PENDING 1, so the row stays hidden until its bytes are written.
     * RELATIVE_PATH is what places the file in Pictures/Hobbit or Download/Hobbit.
     */
    private static void assertPending(ContentValues values, String name, String mimeType, String path) {
        assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mimeType, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void savesImagesAndDownloadsThroughMediaStore() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted rows in one sequence across collections. So the
        // first save, an image, gets IMAGES/1 and the second, a PDF, gets DOWNLOADS/2; the streams
        // registered there capture what is written.
        resolver.registerOutputStream(Uri.withAppendedPath(IMAGES, "1"), image);
        resolver.registerOutputStream(Uri.withAppendedPath(DOWNLOADS, "2"), pdf);

        // The data-URL header is stripped before decoding, so "aGk=" lands as "hi". The PDF in the
        // second save is sent as bare base-64 and must decode the same way.
        assertEquals("pictures", save("data:image/png;base64,aGk=", "goal.png", "image/png")
                .getJSONObject("data").getString("folder"));
        assertEquals(IMAGES, resolver.getInsertStatements().get(0).getUri());
        assertPending(resolver.getInsertStatements().get(0).getContentValues(), "goal.png", "image/png", "Pictures/Hobbit");
        assertEquals("hi", image.toString());
        // Once the bytes are written, the row is updated with IS_PENDING 0 to publish it.
        assertEquals(Uri.withAppendedPath(IMAGES, "1"), resolver.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // A non-image MIME type is routed to the Downloads collection and reported as folder
        // "downloads".
        assertEquals("downloads", save("JVBERg==", "report.pdf", "application/pdf")
                .getJSONObject("data").getString("folder"));
        assertEquals(DOWNLOADS, resolver.getInsertStatements().get(1).getUri());
        assertPending(resolver.getInsertStatements().get(1).getContentValues(), "report.pdf", "application/pdf", "Download/Hobbit");
        assertEquals("%PDF", pdf.toString());
    }

    @Test
    public void rejectsMissingFieldsMalformedDataAndFailedWrites() throws Exception {
        assertEquals("data and fileName are required",
                save("aGk=", null, "text/plain").getJSONObject("error").getString("message"));
        // A single base-64 character cannot decode. The plugin's error message is "save failed: "
        // followed by the cause.
        assertEquals("save failed: bad base-64",
                save("a", "a.txt", "text/plain").getJSONObject("error").getString("message"));

        // The first two saves in this test fail before any insert, so this save's row is the first
        // inserted and gets DOWNLOADS/1, as text/plain goes to Downloads. Every write to it
        // throws.
        resolver.registerOutputStream(Uri.withAppendedPath(DOWNLOADS, "1"), new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        assertEquals("save failed: disk full",
                save("aGk=", "a.txt", "text/plain").getJSONObject("error").getString("message"));
        // When the write fails, the pending row is deleted rather than left hidden in MediaStore.
        assertEquals(Uri.withAppendedPath(DOWNLOADS, "1"), resolver.getDeleteStatements().get(0).getUri());
    }

    // Android 9 inside the test, the runtime staying SDK 35, which drops the permission whose
    // maxSdkVersion is 28: the package is given it as a device at SDK 28 has it.
    private String[] below10() {
        // Only the reported SDK level changes; Robolectric's runtime stays at SDK 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The package's declared permissions are replaced so WRITE_EXTERNAL_STORAGE appears as
        // requested, which the plugin needs before it can ask for it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[]{ Manifest.permission.INTERNET, storage[0] };
        return storage;
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void rejectsWhenStorageIsDeniedBelowAndroid10() throws Exception {
        String[] storage = below10();
        // Only posts: no reply exists yet, because the call waits for the permission result.
        post("aGk=", "note.png", "image/png");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(storage, asked.requestedPermissions);
        // The result is handed straight to the activity, which passes it on to the waiting plugin
        // call.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{ PackageManager.PERMISSION_DENIED });
        assertEquals("PERMISSION_DENIED", answer().getJSONObject("error").getString("code"));
    }

    @Test
    public void savesIntoPublicStorageOnceGrantedBelowAndroid10() throws Exception {
        String[] storage = below10();
        post("aGk=", "note.png", "image/png");
        // The grant is recorded before the result is delivered, so permission checks made after
        // the callback also pass.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                storage, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("pictures", answer().getJSONObject("data").getString("folder"));

        // Below Android 10 the file goes straight to the public Pictures/Hobbit directory instead
        // of through MediaStore.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hobbit");
        assertEquals("pictures", save("aGk=", "note.png", "image/png").getJSONObject("data").getString("folder"));
        assertEquals("hi", Files.readString(new File(dir, "note.png").toPath()));
        // Saving the same name again adds " (2)" before the extension instead of overwriting.
        assertEquals("hi", Files.readString(new File(dir, "note (2).png").toPath()));
        // A name that climbs out of the folder is refused with the whole name in the message.
        assertEquals("save failed: invalid fileName: ../note.png",
                save("aGk=", "../note.png", "image/png").getJSONObject("error").getString("message"));
        // Each written file is handed to the media scanner, and the refused name never is, so
        // exactly two paths are recorded.
        assertEquals(Set.of(new File(dir, "note.png").getAbsolutePath(), new File(dir, "note (2).png").getAbsolutePath()),
                ShadowMediaScannerConnection.getSavedPaths());
    }
}
