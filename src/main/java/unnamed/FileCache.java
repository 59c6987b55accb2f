/*
 * Maps an image URL to a file in a cache directory that is chosen once, at construction. It uses
 * the images directory when external storage is mounted, and the app's private cache otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {

        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = MediaStorage.getImagesDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

    }

    public File cacheFile(String url) {
        String fileName = url.split("/")[url.split("/").length - 1];
        return new File(cacheDir, fileName);
    }

}
