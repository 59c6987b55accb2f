/*
 * Chooses a directory for cached files at construction and makes sure it exists, while
 * getFileFromPath turns a path into a File on its own.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Uses "LazyList" on external storage when it is mounted, otherwise the app cache dir, and creates
 * it if missing. getFileFromPath does not use cacheDir.
 */
public class LocalFileCache {

    private File cacheDir;

    public LocalFileCache( Context context ) {
        //Find the dir to save cached images
        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
            cacheDir = new File( Environment.getExternalStorageDirectory(), "LazyList" );
        else
            cacheDir = context.getCacheDir();
        if ( !cacheDir.exists() )
            cacheDir.mkdirs();
    }

    public File getFileFromPath( String path ) {
        // The path is used exactly as given: relative paths resolve against the process's working
        // directory.
        return new File( path );
    }
}
