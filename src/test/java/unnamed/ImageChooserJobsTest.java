/*
 * End-to-end tests of picking images from a device album, previewing and rotating them, and
 * sending them to a chat partner. Every test first calls openChooser. It installs an in-memory
 * media store, writes real JPEG files and registers them, signs in one account and has a second
 * account send a message. It then opens that chat from the main screen and taps attach, then
 * images, to capture the intent that starts the chooser. Tests build the chooser from that intent,
 * open an album, select with pick, build the preview from the intent the chooser started, and pass
 * each result back by hand with receiveResult, since every screen is built separately. A listener
 * on the second connection collects received attachments into atAlice so tests can wait for sends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.activity.PreviewImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J46: images picked from an album, previewed, rotated and sent from the chat window. */
@RunWith(RobolectricTestRunner.class)
public class ImageChooserJobsTest {

    /**
     * Owns the service and backend for one test; stop in tearDown releases them.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * The second account's connection, kept so tearDown can disconnect it.
     */
    private XMPPTCPConnection alice;

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before building the chooser.
        if (chooserController != null) {
            // The finished chooser goes away as the system would end it (it forgets its albums).
            chooserController.pause().stop().destroy();
        }
        // Null when openChooser failed before connecting the second account.
        if (alice != null) {
            alice.disconnect();
        }
        // Stopped last, after the extra connection has closed.
        harness.stop();
    }

    /**
     * The device's media store in the test: the images table with the columns the chooser reads,
     * its WHERE in brackets as the platform's provider writes it (which the albums query relies on).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /** Every cursor handed out, to tell whether the screens closed them. */
        static final List<Cursor> cursors = new CopyOnWriteArrayList<>();
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so each provider instance
         * starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The list is static, so it is cleared on every provider creation and only counts the
            // current test's cursors.
            cursors.clear();
            // Only the columns takePhoto fills; _data holds the file's path.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
                    + " datetaken INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every URI reads the one images table, and projection must not
            // be null because it is joined. Example: projection {_id,_data}, selection
            // "bucket_id=?", order "datetaken DESC" runs "SELECT _id,_data FROM images WHERE
            // (bucket_id=?) ORDER BY datetaken DESC" with args as bind values.
            Cursor cursor = db.rawQuery("SELECT " + android.text.TextUtils.join(",", projection) + " FROM images"
                    + (selection == null ? "" : " WHERE (" + selection + ")")
                    + (order == null ? "" : " ORDER BY " + order), args);
            // Recorded before being handed out, so albumsAndImagesCloseTheirCursors can check each
            // one later.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri, the same way a provider answers an
            // insert.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A camera photo 40x20 on the device, registered in the media store as the scanner would. */
    private void takePhoto(File folder, String name, long taken) throws Exception {
        // Writes a 40x20 black JPEG. Photos in one folder share a bucket id taken from the folder
        // path's hashCode, so the chooser shows them as one album named after the folder.
        File file = new File(folder, name);
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, folder.getPath().hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        harness.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Keeps the file's modification time equal to the stored date taken, so both give the same
        // order.
        file.setLastModified(taken);
    }

    /**
     * Clicks the positive button only if a dialog is showing and has one; otherwise nothing
     * happens, so the caller works whether or not the prompt appears.
     */
    private static void confirmDataPrompt() {
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE) != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted before the caller reads the started activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File camera;
    /**
     * Filled from Smack's listener thread while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<AttachmentExtension> atAlice = new CopyOnWriteArrayList<>();
    /**
     * The chat screen that started the chooser and receives its final result.
     */
    private ChatWindow window;
    private Intent toChooser;
    /**
     * Kept so tearDown can destroy the chooser.
     */
    private ActivityController<ImageChooserActivity> chooserController;

    /** Photos on the device, then bob's chat with alice from the main screen, then attach -> images. */
    private void openChooser(int photos) throws Exception {
        // "media" is the authority MediaStore content URIs use, so the app's media queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(camera.mkdirs() || camera.isDirectory());
        for (int i = 1; i <= photos; i++) {
            // Photo i is taken at i × 1,000,000 ms; with three photos IMG_3 (3,000,000) is the
            // newest and lists first.
            takePhoto(camera, "IMG_" + i + ".jpg", i * 1000000L);
        }

        final ChatDatabase db = ChatDatabase.getInstance(harness.startSignedIn("bob", "bobpass"));
        alice = AppHarness.otherUser("alice", "phone");
        alice.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Only messages carrying an attachment element are collected; the chat's plain
                // messages are skipped.
                Object ext = packet.getExtension("attachment", "http://www.welsanor.com/im");
                if (ext instanceof AttachmentExtension) {
                    atAlice.add((AttachmentExtension) ext);
                }
            }
        }, new StanzaTypeFilter(Message.class));
        Message hello = new Message("bob@localhost", Message.Type.chat);
        hello.setBody("Send me the photos");
        alice.sendStanza(hello);
        // Waits for one unread message and the sender's profile, so the chat row exists and shows
        // a name before the main screen loads.
        AppHarness.await("alice's message and profile stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return db.getUnreadCount("alice@localhost") == 1 && db.getVCard("alice@localhost") != null;
            }
        });

        LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        ListView chats = (ListView) main.currentFragment.getView().findViewById(R.id.chatsList);
        List<String> rows = MainScreenTest.rows(chats);
        int row = 0;
        // Finds the chat by its last message; an absent row ends in IndexOutOfBoundsException.
        while (!rows.get(row).contains("Send me the photos")) {
            row++;
        }
        ((ChatListFragment) main.currentFragment).onItemClick(null, null, row, 0);
        // The chat window is built from the intent the main screen started for that row.
        window = Robolectric.buildActivity(ChatWindow.class, shadowOf(main).getNextStartedActivity()).setup().get();

        window.findViewById(R.id.file).performClick();
        // Item 1 of the attach dialog is images.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirmDataPrompt();
        // The captured intent is what each test builds the chooser from.
        toChooser = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(ImageChooserActivity.class.getName(), toChooser.getComponent().getClassName());
    }

    /** In the chooser: the only album, then its images (newest first). */
    private static GridView openAlbum(ImageChooserActivity chooser) {
        // Lets the album loading posted to the main looper finish before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView albums = (GridView) chooser.findViewById(R.id.gvFiles);
        // All photos share one folder, so there is one album.
        assertEquals(1, albums.getAdapter().getCount());
        albums.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera", chooser.getSupportActionBar().getTitle().toString());
        // The same grid id now shows the album's images, so it is looked up again.
        return (GridView) chooser.findViewById(R.id.gvFiles);
    }

    /** Holds the first image, taps the others up to count, then the selection bar's action. */
    private static Intent pick(ImageChooserActivity chooser, GridView images, int count) throws Exception {
        // A long press on image 0 starts the selection; each later tap adds the image at i.
        AlbumAdapter adapter = (AlbumAdapter) images.getAdapter();
        images.getOnItemLongClickListener().onItemLongClick(images, adapter.getView(0, null, images), 0, 0);
        for (int i = 1; i < count; i++) {
            images.performItemClick(adapter.getView(i, null, images), i, i);
        }
        ImagesFragment shown = (ImagesFragment) chooser.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // actionMode is private, so it is read by reflection; renaming the field breaks this
        // helper.
        Field mode = ImagesFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ActionMode selection = (ActionMode) mode.get(shown);
        // The count shown is capped at ten: count 2 gives "2 Selected", count 11 gives "10
        // Selected".
        assertEquals(Math.min(count, 10) + " Selected", selection.getTitle().toString());
        // The okay action starts the preview; its intent is returned for the test to build it.
        selection.getMenu().performIdentifierAction(R.id.okay, 0);
        return shadowOf(chooser).getNextStartedActivityForResult().intent;
    }

    @Test
    public void twoPickedImagesAreRotatedAndSent() throws Exception {
        openChooser(3);
        chooserController = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup();
        ImageChooserActivity chooser = chooserController.get();
        GridView images = openAlbum(chooser);
        assertEquals(3, images.getAdapter().getCount());
        // Newest first, so the first image is IMG_3.
        assertEquals("IMG_3.jpg", ((AlbumAdapter) images.getAdapter()).getAlbum(0).getFile().getName());
        Intent toPreview = pick(chooser, images, 2);
        // The preview gets paths in selection order: IMG_3 from the long press, then IMG_2.
        assertEquals("[" + new File(camera, "IMG_3.jpg") + ", " + new File(camera, "IMG_2.jpg") + "]",
                toPreview.getStringArrayListExtra("images").toString());

        // The preview: rotate the first image, then send.
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The title names the chat partner from the stored profile.
        assertEquals("Send to Alice Chan", preview.getSupportActionBar().getTitle().toString());
        // Rotate acts on the image being shown, the first of the two.
        shadowOf(preview).clickMenuItem(R.id.rotate);
        preview.findViewById(R.id.btnSendPreview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        List<String> picked = shadowOf(preview).getResultIntent().getStringArrayListExtra("images");
        // Rotation is stored as the EXIF orientation of the first picked file; the second must
        // keep its own.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(picked.get(0)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertFalse(ExifInterface.ORIENTATION_ROTATE_90
                == new ExifInterface(picked.get(1)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // On OK the chooser finishes and passes the preview's result on.
        shadowOf(chooser).receiveResult(toPreview, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(chooser.isFinishing());
        // The chat window gets the chooser's result code and intent, which starts the send.
        shadowOf(window).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // Both images must reach the other account as attachments.
        AppHarness.await("two images at alice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return atAlice.size() == 2;
            }
        });
        for (AttachmentExtension image : atAlice) {
            assertEquals("image/jpeg", image.fileType);
        }
        // The copy kept in MediaStorage's images folder keeps the rotation.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new File(MediaStorage.getImagesDir(),
                "IMG_3.jpg").getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /** The album list and an album's images read the media store and leave none of its cursors open. */
    @Test
    public void albumsAndImagesCloseTheirCursors() throws Exception {
        // Two photos, so the album grid must show two images.
        openChooser(2);
        chooserController = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup();
        assertEquals(2, openAlbum(chooserController.get()).getAdapter().getCount());
        // A lower bound, so the closed-check below cannot pass on an empty list.
        assertTrue(MediaStoreProvider.cursors.size() >= 3);
        for (Cursor cursor : MediaStoreProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** A preview recreated (the device turned) still rotates the image it shows. */
    @Test
    public void recreatedPreviewStillRotates() throws Exception {
        openChooser(1);
        chooserController = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup();
        ImageChooserActivity chooser = chooserController.get();
        Intent toPreview = pick(chooser, openAlbum(chooser), 1);
        ActivityController<PreviewImageActivity> previewScreen = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a device rotation would; get below
        // returns the new instance.
        previewScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PreviewImageActivity preview = previewScreen.get();
        shadowOf(preview).clickMenuItem(R.id.rotate);
        preview.findViewById(R.id.btnSendPreview).performClick();
        List<String> picked = shadowOf(preview).getResultIntent().getStringArrayListExtra("images");
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(picked.get(0)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /** A photo rotated in one album's preview and left there: the same-named photo of another album is sent as it is. */
    @Test
    public void sameNamedImageOfAnotherAlbumIsPreviewedFromItsOwnCopy() throws Exception {
        openChooser(1);
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        // Same file name in a second folder, taken later (2,000,000 ms) than the camera copy.
        takePhoto(downloads, "IMG_1.jpg", 2000000L);
        chooserController = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup();
        ImageChooserActivity chooser = chooserController.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) chooser.findViewById(R.id.gvFiles)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The title tells which album opened, so other is the same-named file in the other folder.
        File other = new File("Camera".equals(chooser.getSupportActionBar().getTitle().toString()) ? downloads : camera, "IMG_1.jpg");
        Intent toPreview = pick(chooser, (GridView) chooser.findViewById(R.id.gvFiles), 1);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(preview).clickMenuItem(R.id.rotate);
        // Leaves the preview without sending; the rotation was applied to this album's image only.
        preview.onBackPressed();
        shadowOf(chooser).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        // Home goes back to the album list, where position 1 is the other album.
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) chooser.findViewById(R.id.gvFiles)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        toPreview = pick(chooser, (GridView) chooser.findViewById(R.id.gvFiles), 1);
        // The preview gets the other folder's file, not the one rotated before.
        assertEquals("[" + other + "]", toPreview.getStringArrayListExtra("images").toString());
        preview = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.btnSendPreview).performClick();
        List<String> picked = shadowOf(preview).getResultIntent().getStringArrayListExtra("images");
        assertEquals("IMG_1.jpg", new File(picked.get(0)).getName());
        // The rotation made in the first album's preview must not reach this image.
        assertFalse(ExifInterface.ORIENTATION_ROTATE_90
                == new ExifInterface(picked.get(0)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    /** At most ten images go to the preview; cancel there sends nothing and leaves the chat as it was. */
    @Test
    public void selectionStopsAtTenAndCancelSendsNothing() throws Exception {
        openChooser(11);
        // The chat's message count before the pick, to show cancel adds nothing.
        int shown = window.messages.size();
        chooserController = Robolectric.buildActivity(ImageChooserActivity.class, toChooser).setup();
        ImageChooserActivity chooser = chooserController.get();
        // Eleven images are tapped; the eleventh is refused with a toast and only ten go on.
        Intent toPreview = pick(chooser, openAlbum(chooser), 11);
        assertEquals("Cannot share more than 10 media items.", ShadowToast.getTextOfLatestToast());
        assertEquals(10, toPreview.getStringArrayListExtra("images").size());

        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((GridView) preview.findViewById(R.id.gvSelectedImages)).getAdapter().getCount());
        // Cancel makes the chooser finish with RESULT_CANCELED.
        preview.findViewById(R.id.btnCancelPreview).performClick();
        shadowOf(chooser).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        shadowOf(window).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Gives any background send time to show up, then runs posted work; nothing should appear.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, window.messages.size());
        assertTrue(atAlice.isEmpty());
        // IMG_11 is the newest, so it was the first picked; no cached copy of it may remain after
        // cancel.
        assertEquals(null, ImagePathIndex.getInstance().getCachedFile(new File(camera, "IMG_11.jpg").getPath()));
    }
}
