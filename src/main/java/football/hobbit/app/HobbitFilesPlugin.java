/*
 * Saves base64 data passed from the web layer as a file in a "Hobbit" subfolder of the shared
 * Pictures folder when the MIME type starts with "image/", or of Downloads otherwise. save checks
 * that data and fileName are present and, below Android 10, that the storage permission is
 * granted; if it is not, the permission is requested and storagePermissionCallback continues the
 * same call. write decodes the data and stores it, through MediaStore on Android 10+ or as a
 * direct file followed by a media scan below that. It then resolves the call with the folder used,
 * or rejects it with the error message.
 */
package football.hobbit.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Native file delivery. Saves base64 data into the shared Pictures or Downloads
// folder: through MediaStore on Android 10+, directly into public storage below.
@CapacitorPlugin(
    name = "HobbitFiles",
    permissions = {
        @Permission(alias = "storage", strings = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class HobbitFilesPlugin extends Plugin {

    // Subfolder appended to Pictures or Downloads on both paths; on the MediaStore path it becomes
    // part of RELATIVE_PATH, for example "Pictures/Hobbit".
    private static final String FOLDER = "Hobbit";

    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("data");
        String fileName = call.getString("fileName");
        if (data == null || fileName == null) {
            call.reject("data and fileName are required");
            return;
        }
        // Needed below Android 10 only, where the file is written directly into
        // public storage and that requires the legacy storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                getPermissionState("storage") != PermissionState.GRANTED) {
            // The pending call is handed to storagePermissionCallback once the user answers, so
            // save returns here without resolving or rejecting.
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
            return;
        }
        write(call);
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        // The state is read again after the request; if it is not granted, the call is rejected
        // with code PERMISSION_DENIED and nothing is written.
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            write(call);
        } else {
            call.reject("storage permission denied", "PERMISSION_DENIED");
        }
    }

    private void write(PluginCall call) {
        try {
            String data = call.getString("data");
            // For a data URL such as "data:image/png;base64,AAAA" only the part after the first
            // comma is decoded, while plain base64 without the "data:" prefix is decoded whole;
            // invalid base64 throws and ends in the rejection below.
            int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
            byte[] bytes = Base64.decode(comma >= 0 ? data.substring(comma + 1) : data, Base64.DEFAULT);
            String fileName = call.getString("fileName");
            String mimeType = call.getString("mimeType", "application/octet-stream");
            // The folder depends only on the MIME type and not on the file name's extension:
            // "image/jpeg" goes to Pictures, while "application/pdf" or the default octet-stream
            // goes to Downloads.
            boolean isImage = mimeType.startsWith("image/");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/" + FOLDER);
                // Hidden from every gallery and file manager while the bytes land —
                // a half-written image must never be visible or shareable.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri uri = resolver.insert(isImage
                        ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // A null uri means no row was created; throwing sends the call to the rejection in
                // the outer catch.
                if (uri == null) throw new IOException("MediaStore refused the file");
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("no output stream");
                    out.write(bytes);
                } catch (IOException e) {
                    // The pending row is removed so a failed write leaves no empty entry behind,
                    // and the exception is rethrown so the call is still rejected.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // Clearing first means the update carries only IS_PENDING = 0, which publishes the
                // finished file without rewriting the other columns.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS), FOLDER);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                // Never overwrite an existing file — same name twice must not
                // silently destroy the earlier copy.
                File file = unusedName(dir, fileName);
                // Rejects a fileName whose canonical path lands outside dir; "../x.png" resolves
                // to the parent folder and fails the prefix test, and the trailing separator keeps
                // a sibling such as "Hobbit2/x.png" from matching.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid fileName: " + fileName);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // Let gallery apps and file managers know about the new file.
                MediaScannerConnection.scanFile(getContext(), new String[]{ file.getAbsolutePath() },
                        new String[]{ mimeType }, null);
            }

            JSObject result = new JSObject();
            // Only the folder is reported back; on the legacy path the stored name can differ from
            // fileName because unusedName may add a suffix.
            result.put("folder", isImage ? "pictures" : "downloads");
            call.resolve(result);
        } catch (Exception e) {
            // Decoding, I/O and MediaStore failures all end here, rejecting the call with the
            // exception attached.
            call.reject("save failed: " + e.getMessage(), e);
        }
    }

    // Returns dir/fileName if no such file exists; otherwise it inserts " (n)" before the last
    // dot, starting at 2, so "photo.png" becomes "photo (2).png", then "photo (3).png". A name
    // whose only dot is at index 0, such as ".env", counts as having no extension and becomes
    // ".env (2)".
    private static File unusedName(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) return file;
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int n = 2; ; n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
            if (!file.exists()) return file;
        }
    }
}
