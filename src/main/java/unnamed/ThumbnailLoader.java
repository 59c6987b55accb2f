/*
 * displayImage shows a cached bitmap at once, or queues a background load and shows the
 * placeholder meanwhile. A worker maps the path to a file through LocalFileCache and decodes it
 * downscaled by powers of two. It then rotates the image upright from its EXIF tag, crops it to
 * 180x180, stores it in the memory cache and posts it back. The imageViews map ties each view to
 * its latest path. Every stage checks against it, so a view bound again never gets an older image.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes thumbnails on 5 worker threads, caches them by path, and posts results through a
 * Handler. That Handler binds to the constructing thread's looper, so construct this on the UI
 * thread.
 */
public class ThumbnailLoader {

    /**
     * Keyed by the same path string passed to displayImage. Workers fill it, and displayImage
     * reads it.
     */
    private MemoryCache memoryCache = new MemoryCache();
    private LocalFileCache fileCache;
    /**
     * Weak keys let discarded views drop out. The value is the path most recently requested for
     * that view, and it is used to discard stale results.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap( new WeakHashMap<ImageView, String>() );
    /**
     * Fixed at five threads. Further loads wait in its queue in submission order.
     */
    private ExecutorService executorService;
    //Handler to display images in UI thread
    private Handler handler = new Handler();

    public ThumbnailLoader( Context context ){
        fileCache = new LocalFileCache( context );
        executorService = Executors.newFixedThreadPool( 5 );
    }
    final int placeholderResId = ResourceIds.Drawable.default_image_list;
    /**
     * The size of the latest displayImage call. Each queued load keeps the value of its own call.
     */
    private int sampleSize = 0;

    public void displayImage( String url, ImageView imageView, int sampleSize ) {
        // Must be set before queuePhoto, because the PhotoToLoad created there copies this field
        // when built.
        this.sampleSize = sampleSize;
        // Registered before the cache lookup, so a load still running for this view's previous
        // path is treated as stale.
        imageViews.put( imageView, url );
        Bitmap bitmap = memoryCache.get( url );
        if ( bitmap != null )
            imageView.setImageBitmap( bitmap );
        else {
            queuePhoto( url, imageView );
            // The placeholder is set after queueing, and the worker's result replaces it later on
            // the UI thread.
            imageView.setImageResource( placeholderResId );
        }
    }

    private void queuePhoto( String url, ImageView imageView ) {
        PhotoToLoad photoToLoad = new PhotoToLoad( url, imageView );
        executorService.submit( new PhotosLoader( photoToLoad ) );
    }

    private Bitmap getBitmap( String url, int sampleSize ) {
        File file = fileCache.getFileFromPath( url );
        // Passes sampleSize as the maximum decode dimension, then center-crops to 180x180.
        Bitmap bitmap = decodeScaledBitmap( file, 180, 180, sampleSize );
        if ( bitmap == null )
            return null;

        return bitmap;
    }

    public static Bitmap decodeFile( File f, int MAX_IMAGE_SIZE ) {
        Bitmap b = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        o.inJustDecodeBounds = true;

        FileInputStream fis;

        try {
            fis = new FileInputStream( f );
            BitmapFactory.decodeStream ( fis, null, o );
            fis.close();

            int scale = 1;
            // For example, with a maximum of 360 and a 1000 px side: 0.36 gives 1.47, ceil is 2,
            // scale is 4, giving 250 px.
            if ( o.outHeight > MAX_IMAGE_SIZE || o.outWidth > MAX_IMAGE_SIZE )
                scale = ( int ) Math.pow( 2, ( int ) Math.ceil( Math.log( ( double ) MAX_IMAGE_SIZE / Math.max( o.outHeight, o.outWidth ) ) / Math.log( 0.5 ) ) );

            //Decode with inSampleSize
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            // Reopened because the bounds pass has already read and closed the first stream.
            fis = new FileInputStream( f );
            b = BitmapFactory.decodeStream( fis, null, bitmapOptions );
            fis.close();
        } catch ( FileNotFoundException fileNotFoundException ) {
        } catch ( IOException ioE ) {
        }

        return b;
    }

    //Task for the queue
    class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public int sampleSize = ThumbnailLoader.this.sampleSize;

        public PhotoToLoad( String u, ImageView i ){
            url = u;
            imageView= i;
        }
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader( PhotoToLoad photoToLoad ) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                // Checked before decoding to skip views already rebound, and again afterwards
                // because decoding can take long.
                if ( imageViewReused( photoToLoad ) )
                    return;

                Bitmap bitmap = getBitmap( photoToLoad.url, photoToLoad.sampleSize );
                // Cached before the second reuse check, so a result whose view has moved on still
                // serves later requests for the same path.
                memoryCache.put( photoToLoad.url, bitmap );
                if ( imageViewReused( photoToLoad ) )
                    return;
                BitmapDisplayer bd = new BitmapDisplayer( bitmap, photoToLoad );
                handler.post( bd );
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
    }

    boolean imageViewReused( PhotoToLoad photoToLoad ) {
        String tag = imageViews.get( photoToLoad.imageView );
        // A null tag means the view was never bound here or has been collected.
        return ( tag == null || !tag.equals( photoToLoad.url ) );
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer( Bitmap b, PhotoToLoad photoToLoad ) {
            this.bitmap = b;
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            // Checked once more on the UI thread, because the view may have been rebound while
            // this was queued.
            if ( imageViewReused( photoToLoad ) )
                return;

            // A failed decode shows the placeholder rather than leaving the view's previous image.
            if ( bitmap != null )
                photoToLoad.imageView.setImageBitmap( bitmap );
            else
                photoToLoad.imageView.setImageResource( placeholderResId );
        }
    }

    public void clearCache() {
        // Only memory is cleared. fileCache and the imageViews map are kept.
        memoryCache.clear();
    }

    //decodes image and scales it to reduce memory consumption
    public static Bitmap decodeScaledBitmap( File file, int maxWidth, int maxHeight, int maxSize ) {
        Bitmap bitmap = decodeFile( file, maxSize );

        if ( bitmap == null )
            return null;

        Matrix matrix = new Matrix();
        // Rotated before cropping, so the thumbnail crop matches the upright image.
        matrix.postRotate( getExifOrientation( file ) );
        // For 90 or 270 degrees, width and height swap, so the crop below works on the upright
        // proportions.
        bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );

        // Non-positive sizes return the rotated bitmap without cropping.
        if ( maxWidth > 0 && maxHeight > 0 )
            bitmap = ThumbnailUtils.extractThumbnail( bitmap, maxWidth, maxHeight );

        return bitmap;
    }

    public static int getExifOrientation( File file ) {
        // Stays 0 when the file has no readable EXIF data, so such images are not rotated.
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface( file.getAbsolutePath() );
        } catch ( IOException e ) {
            e.printStackTrace();
            return degree;
        }

        if ( exif != null ) {
            // -1 means the tag is missing. Missing, mirrored or unknown values give 0.
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, -1 );
            if ( orientation != -1 ) {
                switch( orientation ) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }

        return degree;
    }

    public void removeFromCache( String url ) {
        // Drops only the memory entry, so the next displayImage for this path decodes the file
        // again.
        memoryCache.remove( url );
    }
}
