/*
 * Robolectric tests of the photo and video vault. Media written to a camera folder and listed by
 * MediaRows is picked through the gallery album and item screens and then hidden: it leaves its
 * gallery place for vault storage and database rows. It is then viewed, played, unhidden or
 * deleted. setUp wipes the vault database and folders, recreates the camera folder, registers
 * MediaRows under the "media" authority and makes AsyncTasks run inline. Helpers write media and
 * rows, build album intents, lay out grids to reach row views, find action-bar items and confirm
 * the newest dialog. Each step is followed by an idle, so posted main-thread work has run before
 * the next tap or check.
 */
package com.veltera.applock.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.veltera.applock.MainActivity;
import com.veltera.applock.PhotoViewActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.db.IDBConst;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.vault.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class VaultFlowTest {

    /** The device's media store: one table per media kind, as the gallery queries it. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, and setUp registers a new provider before
            // each test. As a result, no rows carry over between tests.
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                        + " _display_name TEXT, bucket_display_name TEXT, _size INTEGER, bucket_id INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table comes from the URI, and the caller's projection, selection and order pass
            // straight to SQLite with no grouping.
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI. A failed insert returns -1, which gives ".../-1".
            return Uri.withAppendedPath(uri, "" + db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(1), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Writes nothing and reports 0 rows changed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private File camera;

    @Before
    public void setUp() {
        // Files on disk outlive a test, so the database and the whole vault base path are deleted
        // before each test starts.
        deleteAll(IDBConst.DB_PATH);
        deleteAll(new File(IConstants._I_BASE_PATH));
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        Robolectric.buildContentProvider(MediaRows.class).create("media");
        // AsyncTasks run at once on the calling thread, so their background part finishes inside
        // the tap or idle that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closes DBHelper's database after each test, and the next setUp then deletes its files.
        DBHelper.closedatabase();
    }

    @Test
    public void photosPickedFromAnAlbumAreHiddenShownAndUnhidden() throws Exception {
        byte[] red = png(Color.RED);
        byte[] blue = png(Color.BLUE);
        // Both photos share bucket 7, so the gallery lists them as one "Camera" album.
        File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 31, "a.png", red, 7, "Camera");
        File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 32, "b.png", blue, 7, "Camera");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.linPhotoVault).performClick();
        idle();
        main.get().findViewById(R.id.btn_add).performClick();
        // The intent for the album picker is kept, so the cancelled result can later be returned
        // to MainActivity with it.
        Intent albums = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Storage may be read already, so the album list loads once more at once: still one row.
        shadowOf(main.get().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryAlbumActivity album = Robolectric.buildActivity(GalleryAlbumActivity.class, albums).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.recycler);
        assertEquals("Camera", text(grid, 0, R.id.adapter_title));
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, 0).performClick();

        GalleryItemActivity items = Robolectric.buildActivity(GalleryItemActivity.class,
                shadowOf(album).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // Selects both photos and confirms the hide. The second dialog confirmed on the next line
        // ends the item screen.
        hide(items, 2);
        positive();
        assertTrue(items.isFinishing());
        assertFalse(a.exists());
        assertFalse(b.exists());
        // the media scanner is told the gallery file is gone
        assertTrue(scanned(a));

        // A cancelled result from the album picker makes MainActivity show its vault grid again,
        // now holding the "Camera" album.
        shadowOf(main.get()).receiveResult(albums, Activity.RESULT_CANCELED, null);
        idle();
        grid = (RecyclerView) main.get().findViewById(R.id.recycler);
        assertEquals("Camera", text(grid, 0, R.id.adapter_title));
        cell(grid, 0).performClick();
        VaultItemActivity vault = Robolectric.buildActivity(VaultItemActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        idle();
        grid = (RecyclerView) vault.findViewById(R.id.recycler);
        // Cell 1 is the second photo, so the viewer opens at "2/2".
        cell(grid, 1).performClick();
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                shadowOf(vault).getNextStartedActivity()).setup().get();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.textCount)).getText().toString());
        View page = viewer.findViewById(R.id.pager);
        ImageView shown = null;
        // The image loads in the background. The loop waits up to 60 seconds of real time, idling
        // the looper by 100 ms steps, until the pager's image view holds a decoded bitmap.
        for (long end = System.currentTimeMillis() + 60000; (shown == null || !(shown.getDrawable() instanceof BitmapDrawable))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = (ImageView) page.findViewById(R.id.imgZoomView);
        }
        // A blue pixel proves that the viewer shows b's stored content, not a's red.
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 1));

        vault.findViewById(R.id.fab_edit).performClick();
        idle();
        actionItem(vault, R.id.menu_selectAll).performClick();
        actionItem(vault, R.id.menu_unhide).performClick();
        // Unhide asks twice. Both dialogs are confirmed before the restored files are checked.
        positive();
        positive();
        // Both originals come back to their gallery paths byte for byte.
        assertArrayEquals(red, Files.readAllBytes(a.toPath()));
        assertArrayEquals(blue, Files.readAllBytes(b.toPath()));
        // Album list for media type 0, images, which must now be empty.
        assertEquals(0, new DBHelper(vault).getVaultAlbum(0).size());
        // The vault folder named after a.png must hold no files after the unhide.
        assertEquals(0, new File(IConstants._I_BASE_PATH, ".images/a.png").list().length);
    }

    @Test
    public void aVideoIsHiddenPlayedFromADecryptedCopyAndDeleted() throws Exception {
        // 50000 bytes from a generator seeded with 3, so the content is the same on every run and
        // can be compared after the round trip.
        byte[] video = new byte[50000];
        new Random(3).nextBytes(video);
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 41, "clip.mp4", video, 8, "Movies");
        // Created here because the item screen is opened directly, without going through
        // MainActivity first.
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase();

        // Media type 1 opens the video gallery, and its one cell is the clip.
        hide(open(GalleryItemActivity.class, album(8, "Movies", clip.getPath()), 1), 1);
        positive();
        assertFalse(clip.exists());

        ActivityController<VaultItemActivity> controller = Robolectric.buildActivity(VaultItemActivity.class,
                new Intent().putExtra("json", album(8, "Movies", "")).putExtra("mediaType", 1)).setup();
        VaultItemActivity vault = controller.get();
        idle();
        RecyclerView grid = (RecyclerView) vault.findViewById(R.id.recycler);
        cell(grid, 0).performClick();
        // Tapping a video opens a popup of play options, and entry 0 starts VideoPlayerActivity.
        ListView options = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), v -> v instanceof ListView);
        options.performItemClick(null, 0, 0);
        idle();
        Intent played = shadowOf(vault).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        // The "path" extra names the decrypted copy, which must match the original bytes exactly.
        File copy = new File(played.getStringExtra("path"));
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, played).setup().get();
        // The player's VideoView is given the copy's path.
        assertEquals(copy.getPath(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());

        vault.findViewById(R.id.fab_edit).performClick();
        idle();
        actionItem(vault, R.id.menu_selectAll).performClick();
        actionItem(vault, R.id.menu_delete).performClick();
        positive();
        positive();
        assertFalse(clip.exists());
        // The clip's vault folder must hold no files once it is deleted.
        assertEquals(0, new File(IConstants._I_BASE_PATH, ".videos/clip.mp4").listFiles(File::isFile).length);
        assertEquals(0, new DBHelper(vault).getVaultAlbum(1).size());
        controller.destroy();
        // Destroying the vault screen removes the decrypted copy it made for playing.
        assertFalse(copy.exists());
    }

    @Test
    public void unhideKeepsAnItemWhosePlaceIsTakenAndForgetsOneWhoseVaultFileIsGone() throws Exception {
        File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 51, "a.png", png(Color.RED), 9, "Camera");
        File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 52, "b.png", png(Color.BLUE), 9, "Camera");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.createDataBase();
        // Hides both photos of bucket 9; mediaType 0 means images.
        hide(open(GalleryItemActivity.class, album(9, "Camera", a.getPath()), 0), 2);
        positive();
        byte[] taken = png(Color.GREEN);
        // A new green file now sits at a's original path, so a's place is taken.
        Files.write(a.toPath(), taken);
        List<VaultItem> hidden = db.getVaultImageByAlbumId(9, 0);
        File keptInVault = new File(hidden.get(0).getDestPath(), hidden.get(0).getFileName());
        // b's vault file is deleted, so its database row points to nothing.
        assertTrue(new File(hidden.get(1).getDestPath(), hidden.get(1).getFileName()).delete());

        VaultItemActivity vault = open(VaultItemActivity.class, album(9, "Camera", ""), 0);
        vault.findViewById(R.id.fab_edit).performClick();
        idle();
        actionItem(vault, R.id.menu_selectAll).performClick();
        actionItem(vault, R.id.menu_unhide).performClick();
        positive();

        // The green file at a's path is kept, a's vault file stays, b is not restored, and only
        // a's row remains.
        assertArrayEquals(taken, Files.readAllBytes(a.toPath()));
        assertTrue(keptInVault.exists());
        assertFalse(b.exists());
        hidden = db.getVaultImageByAlbumId(9, 0);
        assertEquals(1, hidden.size());
        assertEquals(a.getPath(), hidden.get(0).getRealPath());
    }

    @Test
    public void aPhotoGoneBeforeHidingIsReportedAndNotStored() throws Exception {
        File gone = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 61, "gone.png", png(Color.RED), 10, "Camera");
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase();
        GalleryItemActivity gallery = open(GalleryItemActivity.class, album(10, "Camera", gone.getPath()), 0);
        // The file disappears after the screen has listed it but before it is hidden.
        assertTrue(gone.delete());

        hide(gallery, 1);

        // Hiding fails for the missing file and shows an error dialog instead of a confirm.
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.alert_error_dialog_message),
                ((TextView) report.findViewById(android.R.id.message)).getText().toString());
        positive();
        assertTrue(gallery.isFinishing());
        // No image album rows are stored for the failed hide.
        assertEquals(0, new DBHelper(gallery).getVaultAlbum(0).size());
    }

    @Test
    public void anExternalPlayerGetsAContentUriAndNoCopyOutlivesAScreenClosedWhileDecrypting() throws Exception {
        // The vault's paths were fixed by the first test that loaded them; the FileProvider reads the storage root now.
        ShadowEnvironment.setExternalStorageDirectory(new File(IConstants._EXERNAL_PATH).toPath());
        File clip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 42, "clip.mp4", new byte[5000], 8, "Movies");
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase();
        hide(open(GalleryItemActivity.class, album(8, "Movies", clip.getPath()), 1), 1);
        positive();
        ActivityController<VaultItemActivity> controller = Robolectric.buildActivity(VaultItemActivity.class,
                new Intent().putExtra("json", album(8, "Movies", "")).putExtra("mediaType", 1)).setup();
        idle();
        // Option 1 sends the video to another app through a chooser instead of the built-in
        // player.
        play(controller.get(), 1);
        idle();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        File copy = new File(IConstants._I_BASE_PATH, ".temp/temp");
        // The chooser wraps a content URI on the app's file provider authority, "vault/temp", for
        // the copy at .temp/temp, not a file path.
        assertEquals(Uri.parse("content://com.veltera.applock.files/vault/temp"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);

        play(controller.get(), 1);
        // The screen is destroyed before the looper idles. Whatever the second play posted
        // therefore runs after the screen is gone, and still no copy may remain.
        controller.destroy();
        idle();
        assertFalse(copy.exists());
    }

    @Test
    public void albumsOfOneNameListOnceEachAndATapBeforeTheNextLayoutOpensNothing() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 71, "a.png", png(Color.RED), 11, "Camera");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 72, "b.png", png(Color.RED), 12, "Camera");
        // Three photos in two buckets, both named "Camera": a and c share bucket 11, and b is in
        // 12. The grid must show one row per bucket, so 2.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 73, "c.png", png(Color.RED), 11, "Camera");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryAlbumActivity albums = Robolectric.buildActivity(GalleryAlbumActivity.class).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) albums.findViewById(R.id.recycler);
        View row = cell(grid, 0);
        assertEquals(2, grid.getAdapter().getItemCount());

        // Marks the data changed without a new layout, so the old row no longer has a valid
        // position. A click on it must start nothing.
        grid.getAdapter().notifyDataSetChanged();
        row.performClick();
        assertNull(shadowOf(albums).getNextStartedActivityForResult());
    }

    @Test
    public void closedScreensReleaseTheirImageLoaders() {
        // Counts the receivers whose class is in com.squareup.picasso before the screens open.
        // Each screen must unregister its own when destroyed.
        int before = imageLoaderReceivers();
        Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putStringArrayListExtra("images", new ArrayList<String>())).setup().destroy();
        Robolectric.buildActivity(GalleryItemActivity.class, new Intent().putExtra("json", album(5, "Camera", ""))).setup().destroy();
        Robolectric.buildActivity(VaultItemActivity.class, new Intent().putExtra("json", album(5, "Camera", ""))).setup().destroy();
        idle();
        assertEquals(before, imageLoaderReceivers());
    }

    /**
     * Counts the registered broadcast receivers whose class name starts with com.squareup.picasso.
     */
    private static int imageLoaderReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith("com.squareup.picasso")) {
                count++;
            }
        }
        return count;
    }

    /** Taps the first video and the player option at index option. */
    private static void play(VaultItemActivity vault, int option) {
        // Tapping the first cell opens the popup whose ListView holds the play options.
        cell((RecyclerView) vault.findViewById(R.id.recycler), 0).performClick();
        ((ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                v -> v instanceof ListView)).performItemClick(null, option, 0);
    }

    /** Taps the first cells, then the hide action and the confirm dialog's OK. */
    private static void hide(GalleryItemActivity gallery, int count) {
        // Taps cells 0 to count-1, idling after each, so every tap's selection is handled before
        // the next one.
        for (int i = 0; i < count; i++) {
            cell((RecyclerView) gallery.findViewById(R.id.recycler), i).performClick();
            idle();
        }
        actionItem(gallery, R.id.menu_hide).performClick();
        // Confirms only the first dialog. Callers confirm any second dialog themselves.
        positive();
    }

    /**
     * Builds the screen with the album JSON and media type as extras, then idles so its first load
     * has run.
     */
    private static <T extends Activity> T open(Class<T> screen, String album, int mediaType) {
        T activity = Robolectric.buildActivity(screen,
                new Intent().putExtra("json", album).putExtra("mediaType", mediaType)).setup().get();
        idle();
        return activity;
    }

    /**
     * Serializes an AlbumItem with the given id, name and thumbnail path into the JSON the screens
     * read from "json".
     */
    private static String album(long id, String name, String thumb) {
        AlbumItem album = new AlbumItem();
        album.setId(id);
        album.setDisplayName(name);
        album.setThumb(thumb);
        return album.getJson();
    }

    /**
     * True if a media-scanner scan broadcast was sent for exactly this file's URI.
     */
    private static boolean scanned(File file) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && Uri.fromFile(file).equals(sent.getData())) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs only the tasks due at the current looper time; unlike idleFor, it does not move
        // time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void positive() {
        // The idle first lets the last action's dialog be shown, and getLatestDialog then returns
        // it.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View cell(RecyclerView grid, int position) {
        // An exact 1000×2000 measure and layout make the RecyclerView bind its visible rows.
        // findViewHolderForAdapterPosition returns null, and this throws, for a position with no
        // laid-out holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) cell(grid, position).findViewById(id)).getText().toString();
    }

    private static View actionItem(Activity activity, int id) {
        // Matches only shown menu item views whose item id equals id, so hidden overflow copies
        // are skipped. The assertion fails at once if none is found.
        View found = find(activity.getWindow().getDecorView(), v -> v instanceof MenuView.ItemView && v.isShown()
                && ((MenuView.ItemView) v).getItemData().getItemId() == id);
        assertNotNull(found);
        return found;
    }

    /**
     * Depth-first search that tests each view before its children and returns the first match, or
     * null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private File media(Uri table, long id, String name, byte[] data, long bucket, String album) throws Exception {
        // Writes the bytes into the camera folder and inserts a matching row. The MIME type is
        // image/png for names ending in png and video/mp4 for every other name.
        File file = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", file.getPath());
        row.put("mime_type", name.endsWith("png") ? "image/png" : "video/mp4");
        row.put("_display_name", name);
        row.put("bucket_display_name", album);
        row.put("_size", data.length);
        row.put("bucket_id", bucket);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
        return file;
    }

    private static byte[] png(int color) {
        // A 6×4 bitmap filled with one color, encoded as lossless PNG, so that decoded pixels can
        // be compared exactly.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void deleteAll(File file) {
        // Children are deleted first, because File.delete fails on a non-empty folder. listFiles
        // returns null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
