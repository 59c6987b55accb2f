/*
 * Resolves a URI to a readable local path in three tries: the path of a file or scheme-less URI,
 * the media store DATA column, and finally a byte copy into the cache directory. queryColumn does
 * the one-row, one-column lookups for the last two tries, closes its cursor and swallows provider
 * errors, so both tries simply see null on failure.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked item's URI into a path on the file system.
 */
public class FilePathUtils {

    /**
     * file: URIs give their path; content: URIs the media store's data column when it names a
     * readable file, otherwise a copy of the content in the app's cache (named by the display
     * name). Null when there is nothing to read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A URI with no scheme, such as a bare path parsed by Uri.parse, is treated as a file
        // path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        // Any other scheme, e.g. http, gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The DATA path is used only if this process can read it; otherwise the bytes are copied.
        if (data != null && new File(data).canRead()) {
            return data;
        }
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            // Without a display name, the last path segment names the copy, and "picked" is used
            // when there is none.
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "picked";
        }
        // getName drops directory parts, so a name such as "a/b.jpg" lands in the cache directory
        // as "b.jpg"; a later copy with the same name replaces it.
        File copy = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and then nothing is copied.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The finally block closes both streams even when a read or write fails; the outer
                // catch then logs and returns null.
                in.close();
                out.close();
            }
            return copy.getPath();
        } catch (Exception e) {
            FileLog.error("FilePathUtils", "Could not read " + uri + ": " + e);
            return null;
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            // Only the wanted column is projected; a provider that rejects it throws, which the
            // catch below absorbs.
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // Only the first row is read, and a missing column index (-1) gives null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            // the provider has no such column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
