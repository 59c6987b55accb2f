/*
 * Builds the file-picker intent and filters picked paths; isSupportedFile layers the image-type
 * check on isValidFile, so a path passes only when both checks hold.
 */
package unnamed;

import android.content.Intent;

import java.io.File;

/**
 * The intent that lets the user pick any file, and checks of picked files.
 */
public class FileIntentHelper {

    /** Picks one openable file of any type. */
    public static Intent createFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** An existing, readable, non-empty regular file. */
    public static boolean isValidFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Directories, unreadable files and zero-length files all fail.
        return file.isFile() && file.canRead() && file.length() > 0;
    }

    /** A valid file that is an image (by its extension). */
    public static boolean isSupportedFile(String path) {
        if (!isValidFile(path)) {
            return false;
        }
        String type = MediaStorage.getMimeTypeFromUrl(path);
        // A null type counts as unsupported.
        return type != null && type.startsWith("image/");
    }
}
