/*
 * Returns a folder for working copies of images, creating it on first use, and passes file copying
 * straight to MediaStorage.copyFile.
 */
package unnamed;

import java.io.File;

import org.linphone.HKBUService;

/**
 * The folder for working copies of picked images (the image preview edits these copies), and file
 * copying.
 */
public class FileUtils {

    /** The app's cache folder "images" (under external storage when the service is not running). */
    public static File getCacheDir() {
        HKBUService service = HKBUService.getInstance();
        // With a running service the folder is "images" under the service's cache dir; with no
        // service it is ".cache" under MediaStorage.ROOT_DIR. The result of mkdirs is not looked
        // at; the File is returned either way.
        File dir = service != null ? new File(service.getCacheDir(), "images")
                : new File(MediaStorage.ROOT_DIR, ".cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void copyFile(File sourceFile, File destFile) {
        MediaStorage.copyFile(sourceFile, destFile);
    }
}
