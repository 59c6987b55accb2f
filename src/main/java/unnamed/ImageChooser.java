/*
 * Carries state from choose to the result handling: choose stores the application context and, for
 * the camera, the file that the photo should be written to. handleResult later reads both on a
 * worker thread. The camera's full-size photo is therefore found only when choose and handleResult
 * run on the same instance. The listener is called from that worker thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.welsanor.hkbu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture for an avatar: request code 294 takes a photo with the camera, any other picks
 * an image from the gallery. The screen's onActivityResult hands the result to handleResult; the
 * picture is then copied into the chooser's folder (scaled down when thumbnails are asked for) and
 * given to the listener, off the main thread.
 */
public class ImageChooser {

    /**
     * The request code that selects the camera path, both when choosing the intent and when
     * reading the result.
     */
    public static final int TAKE_PHOTO = 294;
    /**
     * The longest side, in pixels, of a thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 512;

    /**
     * The public constructors set exactly one of fragment and activity; host() prefers the
     * activity.
     */
    private final Fragment fragment;
    private final Activity activity;
    private final int requestCode;
    private final String folderName;
    private final boolean makeThumbnails;
    private ImageChooserListener listener;
    /**
     * The application context used by folder() and the worker; it is set in choose, or on first
     * handleResult when choose ran elsewhere.
     */
    private Context context;
    /**
     * The file passed to the camera as its output; only takenPhoto reads it.
     */
    private File photoFile;

    public ImageChooser(Fragment fragment, int requestCode, String folderName, boolean makeThumbnails) {
        this(fragment, null, requestCode, folderName, makeThumbnails);
    }

    public ImageChooser(Activity activity, int requestCode, String folderName, boolean makeThumbnails) {
        this(null, activity, requestCode, folderName, makeThumbnails);
    }

    private ImageChooser(Fragment fragment, Activity activity, int requestCode, String folderName, boolean makeThumbnails) {
        this.fragment = fragment;
        this.activity = activity;
        this.requestCode = requestCode;
        this.folderName = folderName;
        this.makeThumbnails = makeThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void setListener(ImageChooserListener listener) {
        setImageChooserListener(listener);
    }

    private Activity host() {
        // A fragment that has lost its activity gives null here, and choose turns that into an
        // exception.
        return activity != null ? activity : fragment.getActivity();
    }

    /**
     * Starts the camera or the gallery. It is started from the activity, also for a fragment, so
     * that the activity gets the request code unchanged.
     */
    public void choose() throws Exception {
        Activity host = host();
        if (host == null) {
            throw new IllegalStateException("The screen of the image chooser is gone");
        }
        context = host.getApplicationContext();
        Intent intent;
        if (requestCode == TAKE_PHOTO) {
            // Names are timestamped, so repeated photos do not overwrite one another in the
            // folder.
            photoFile = new File(folder(), "photo_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera to write the full photo to photoFile instead of
            // returning only a small bitmap.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        host.startActivityForResult(intent, requestCode);
    }

    public void submit(int requestCode, Intent data) {
        handleResult(requestCode, data);
    }

    /** Takes the result of the camera or the gallery (RESULT_OK) and tells the listener. */
    public void handleResult(final int requestCode, final Intent data) {
        // If the host is also gone, context stays null; the worker's first use of it then throws,
        // and the catch reports that through onError.
        if (context == null && host() != null) {
            context = host().getApplicationContext();
        }
        // The result code is not checked: a cancelled camera or gallery leaves no file or data,
        // which ends in the no-image error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File picture = requestCode == TAKE_PHOTO ? takenPhoto(data) : pickedImage(data);
                    // A missing, non-file or zero-length picture counts as no image.
                    if (picture == null || !picture.isFile() || picture.length() == 0) {
                        tellError(context.getString(R.string.image_chooser_no_image));
                        return;
                    }
                    if (makeThumbnails) {
                        picture = thumbnail(picture);
                    }
                    if (listener != null) {
                        listener.onImageChosen(new AvatarSource(picture.getPath()));
                    }
                } catch (Exception e) {
                    FileLog.errorWithException("ImageChooser", "No picture", e);
                    tellError(String.valueOf(e.getMessage()));
                }
            }
        }, "ImageChooser").start();
    }

    private void tellError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    private File folder() {
        // Prefers app-specific external storage and falls back to internal files when
        // getExternalFilesDir returns null.
        File base = context.getExternalFilesDir(null);
        File folder = new File(base != null ? base : context.getFilesDir(), folderName);
        folder.mkdirs();
        return folder;
    }

    /** The camera wrote the photo to its file; some cameras only return a small bitmap. */
    private File takenPhoto(Intent data) throws Exception {
        // A non-empty file written by the camera wins; otherwise the small bitmap in the "data"
        // extra is saved as a new JPEG.
        if (photoFile != null && photoFile.isFile() && photoFile.length() > 0) {
            return photoFile;
        }
        Object small = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
        if (small instanceof Bitmap) {
            File file = new File(folder(), "photo_" + System.currentTimeMillis() + ".jpg");
            writeJpeg((Bitmap) small, file);
            return file;
        }
        return null;
    }

    /** Copies the picked image into the folder. */
    private File pickedImage(Intent data) throws Exception {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        // The copy is always named .jpg, but its bytes are copied unchanged, whatever the picked
        // format.
        File file = new File(folder(), "image_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /** A copy scaled down to at most THUMBNAIL_SIZE pixels a side. */
    private File thumbnail(File picture) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample while the halved longest side still reaches THUMBNAIL_SIZE. Example:
        // 4000x3000 gives 2000, then 1000, then 500 < 512, so the sample is 4 and the decoded
        // bitmap is about 1000x750. If the bounds cannot be read, the sample stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath(), options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not a picture: " + picture.getName());
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact scaling after sampling: 1000x750 with scale 0.512 becomes 512x384. Math.max(1,
        // ...) keeps a very thin image at least one pixel wide.
        if (longest > THUMBNAIL_SIZE) {
            float scale = (float) THUMBNAIL_SIZE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        // The thumbnail is a second file beside the full picture, which stays in the folder.
        File file = new File(folder(), "thumb_" + picture.getName());
        writeJpeg(bitmap, file);
        return file;
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            // Always JPEG at quality 90, whatever the input format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
