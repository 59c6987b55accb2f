/*
 * Shows bitmaps in ImageViews without blocking. display shows a memory-cached bitmap at once;
 * otherwise it shows a placeholder and queues a task on a five-thread pool. The task decodes the
 * file-cached copy, stores it in memoryCache and posts it to the Handler's thread. pendingUrls
 * holds the latest URL asked for by each view, and both the task and BitmapDisplayer check it to
 * drop results for a view that now wants another URL.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.welsanor.hkbu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * The keys are weak, so views that get garbage-collected drop out. The map is synchronized
     * because worker threads read it.
     */
    private Map<ImageView, String> pendingUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the loader must be built on
     * the UI thread for images to show there.
     */
    Handler handler = new Handler();//handler to display images in UI thread
    final int placeholderResId;


    public ImageLoader(Context context) {
        placeholderResId = R.drawable.default_image_list;
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    public void display(String url, ImageView imageView) {

        // Recorded before the cache lookup, so any earlier task still running for this view sees a
        // different URL and stops.
        pendingUrls.put(imageView, url);

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(url, imageView);
            imageView.setImageResource(placeholderResId);
        }
    }

    private void queuePhoto(String url, ImageView imageView) {

        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executor.submit(new PhotoLoadTask(p));

    }

    private Bitmap getBitmap(String url) {

        File file = fileCache.cacheFile(url);
        // Only decodes the locally cached file, bounded to 240x240; nothing here downloads, and a
        // null result is passed straight back.
        Bitmap b = ImageDecoder.decodeRotatedPath(file.getPath(), 240, 240);


        if (b != null) {
            return b;
        }
        return null;
    }

    //decodes image and scales it to reduce memory consumption
    public static Bitmap decodeFile(File f) {
        Bitmap b;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;

            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            //Find the correct scale value. It should be the power of 2.
            final int IMAGE_MAX_SIZE = 200;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves until one halved side would drop under 200. Example: 1000x800 becomes 500x400
            // (scale 2), then 250x200 (scale 4), then stops because 125 < 200, so the image
            // decodes at 1/4.
            while (true) {
                if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream1 = new FileInputStream(f);
            b = BitmapFactory.decodeStream(stream1, null, o2);
            stream1.close();
            return b;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the file is missing or reading fails.
        return null;
    }

    boolean imageViewReused(PhotoToLoad photoToLoad) {
        // A null value means the view has no pending URL any more, which counts as reused.
        String tag = pendingUrls.get(photoToLoad.imageView);
        if (tag == null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        public void run() {
            if (imageViewReused(photoToLoad))
                return;
            // A null bitmap, meaning the decode failed, puts the placeholder back.
            if (bitmap != null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageResource(placeholderResId);
        }
    }


    class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    class PhotoLoadTask implements Runnable {
        PhotoToLoad photoToLoad;

        PhotoLoadTask(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                // Checked before decoding so no work is done for a view that has already moved on.
                if (imageViewReused(photoToLoad))
                    return;
                Bitmap bmp = getBitmap(photoToLoad.url);
                // Cached before the second check, so a later display of this URL is served from
                // memory even if this view no longer wants it.
                memoryCache.put(photoToLoad.url , bmp);

                // Checked again because the view may have been rebound while the decode was
                // running.
                if (imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                handler.post(bd);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

}
