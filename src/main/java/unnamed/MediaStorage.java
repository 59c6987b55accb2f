/*
 * Maps the app's media onto a fixed folder tree under external storage and offers helpers around
 * it. These cover directory getters, temp image files, copying, MIME lookup, avatar save and load,
 * audio duration text, and media scanner updates. Each directory getter first creates the root,
 * media and avatar folders and then its own folder, so callers can write into the returned File.
 * Avatars are written as PNG files named after the jid, and loadAvatar reads that same name back.
 * Most failures are printed or logged rather than thrown, and the method returns null, an empty
 * string or nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStorage {

    /**
     * Computed once when the class loads. Every other folder constant is built by appending to it,
     * so changing it moves the whole tree.
     */
    public static final String ROOT_DIR = Environment
            .getExternalStorageDirectory() + "/UChat";

    public static final String MEDIA_DIR = ROOT_DIR + "/Media";
    public static final String AVATAR_DIR = ROOT_DIR + "/Avatars";

    public static final String IMAGES_DIR = MEDIA_DIR + "/UChat Images";
    public static final String VIDEOS_DIR = MEDIA_DIR + "/UChat Videos";
    public static final String VOICE_DIR = MEDIA_DIR + "/UChat Voice Clip";
    public static final String FILES_DIR = MEDIA_DIR + "/UChat Files";

    public static final String SENT_DIR = FILES_DIR + "/Sent";
    public static final String RECEIVED_DIR = FILES_DIR + "/Received";

    /**
     * Creates the shared parent folders. The results of mkdirs are not checked, so the getters
     * return their File whether or not creation worked.
     */
    private static void ensureRootDirs() {
        File f = new File(ROOT_DIR);
        if (!f.exists()) f.mkdirs();
        f = new File(MEDIA_DIR);
        if (!f.exists()) f.mkdirs();
        f = new File(AVATAR_DIR);
        if (!f.exists()) f.mkdirs();
    }

    public static File getImagesDir() {
        ensureRootDirs();
        File f = new File(IMAGES_DIR);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getVideosDir() {
        ensureRootDirs();
        File f = new File(VIDEOS_DIR);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getVoiceDir() {
        ensureRootDirs();
        File f = new File(VOICE_DIR);
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getSentFilesDir() {
        ensureRootDirs();

        File f = new File(FILES_DIR);
        if (!f.exists()) f.mkdirs();

        f = new File(SENT_DIR);
        if (!f.exists()) f.mkdirs();

        return f;
    }

    public static File getReceivedFilesDir() {
        ensureRootDirs();

        File f = new File(FILES_DIR);
        if (!f.exists()) f.mkdirs();

        f = new File(RECEIVED_DIR);
        if (!f.exists()) f.mkdirs();

        return f;
    }

    /**
     * The name is built from a request-code prefix, the tag _JPEG_ and a yyyyMMdd_HHmmss stamp in
     * the default time zone. createTempFile then adds random digits before .jpg, so two calls in
     * the same second still get distinct files. For example, code 0 gives
     * CAPTURED_JPEG_<stamp>_<digits>.jpg, while any code other than 0 or 1234 gives a name that
     * starts with _JPEG_. The method returns null if creation throws.
     */
    public static File createImageFile(int requestCode) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // 0: captured by the camera, 1234: chosen from the gallery
        String prefix = requestCode == 0 ? "CAPTURED" :
                requestCode == 1234 ? "CHOSEN" : "";
        String imageFileName = prefix + "_JPEG_" + timeStamp + "_";
        File image = null;
        try {
            image = File.createTempFile(imageFileName, /* prefix */
                    ".jpg",         /* suffix */
                    getImagesDir()      /* directory */
            );
        } catch (IOException ex) {
        }
        return image;
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream, and truncates the destination
     * if it already exists. Errors are printed, not thrown, so the caller cannot tell a failed
     * copy from one that worked.
     */
    public static void copyFile(File sourceFile, File destFile) {
        try {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(destFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getMimeTypeFromUrl(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getMimeType(File file) {
        String type = "application/octet-stream";
        // The extension is returned with its dot, which is why substring(1) is used below. For
        // example, clip.mp4 gives .mp4, then mp4, which is then looked up in the platform map.
        String extension = getFileExtension(file.getName());
        // With no dot, an unknown extension or a name ending in ".", the octet-stream default is kept.
        if (extension.length() > 0 && MimeTypeMap.getSingleton().hasExtension(extension.substring(1)))
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
        return type;
    }

    /**
     * Returns the text from the last dot onward, dot included. For example, archive.tar.gz gives
     * .gz, a name without a dot gives an empty string, and null gives null.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) return null;
        String ext = "";
        int index = filename.lastIndexOf(".");
        if (index >= 0)
            ext = filename.substring(index);
        return ext;
    }

    /**
     * Replaces any earlier avatar for the same jid. The avatar folder is not created here, so a
     * write before any directory getter has run fails with FileNotFoundException, which is only
     * printed. PNG is lossless, so the quality value 100 has no effect.
     */
    public static void saveAvatar(Bitmap bitmap, String jid) {
        File f = new File(AVATAR_DIR, jid + ".png");
        if (f.exists()) f.delete();
        try {
            OutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (out != null) out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
     * size that brings the larger side to 100 px or less. For example, a 400x300 image gives
     * 100/400 = 0.25, whose log base 0.5 is 2, so the scale is 4 and the bitmap is 100x75. The
     * method returns null if the file is missing or unreadable.
     */
    public static Bitmap loadAvatar(String jid) {
        Bitmap bitmap = null;
        File f = new File(AVATAR_DIR, jid + ".png");
        try {
            int scale = 1;
            int imageWidthToTarget = 100;

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream inputStream = new FileInputStream(f);
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            if (o.outHeight > imageWidthToTarget || o.outWidth > imageWidthToTarget) {
                scale =
                        (int) Math.pow(2, (int) Math.ceil(Math.log(imageWidthToTarget /
                                (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            // A fresh Options object leaves inJustDecodeBounds false, so this pass decodes real
            // pixels.
            o = new BitmapFactory.Options();
            o.inSampleSize = scale;

            inputStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }

        return bitmap;
    }

    /**
     * Builds mm:ss from the player's duration in milliseconds. It returns an empty string if the
     * file is null or missing or MediaPlayer.create fails. For example, 125000 ms gives 125 s,
     * which becomes 2 minutes and 5 seconds; under 60 s the minute stays 0. The player is released
     * right after the read.
     */
    public static String getDurationText(Context context, File file) {
        String durationText = "";
        int durationMinute = 0;
        int durationSecond = 0;
        if (file != null && file.exists()) {
            MediaPlayer player = MediaPlayer.create(context, Uri.parse(file.getPath()));
            if (player != null) {
                durationSecond = player.getDuration() / 1000;
                if (durationSecond >= 60) {
                    durationMinute = durationSecond / 60;
                    durationSecond %= 60;
                }
                durationText = ChatWindow.formatTwoDigits(durationMinute)
                        + ":" + ChatWindow.formatTwoDigits(durationSecond);
                player.reset();
                player.release();
            }
        }

        return durationText;
    }

    /**
     * Asks the media scanner to index the file by broadcasting its file Uri. A null or missing
     * file is only logged.
     */
    public static void addToGallery(Context context, File newFile) {
        if (newFile != null && newFile.exists()) {
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(newFile);
            scan.setData(uri);
            context.sendBroadcast(scan);
        } else {
            FileLog.error("Adding to Gallery",
                    (newFile != null ? newFile.getName() : "null") + " does not exist or null.");
        }
    }

    /**
     * Removes MediaStore image rows whose DATA column equals this path, then broadcasts a
     * media-mounted intent for the external storage root. Any exception is logged and printed, not
     * thrown.
     */
    public static void deleteFromGallery(Context context, File deleteFile) {
        if (deleteFile != null && deleteFile.exists()) {
            try {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?", new String[]{deleteFile.getPath()});
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } catch (Exception e) {
                FileLog.error("Deleting in Gallery", "see logs. error while deleting");
                e.printStackTrace();
            }
        } else {
            FileLog.error("Deleting in Gallery",
                    (deleteFile != null ? deleteFile.getName() : "null") + " already deleted or null.");
        }
    }
}
