/*
 * Robolectric tests, with native graphics so bitmaps really encode and decode, for hiding media in
 * the vault and getting it back. setUp clears the database folder and vault base path, creates a
 * camera folder on external storage and makes background tasks run inline. item writes a source
 * file and describes it as a VaultItem; hide passes items to HideMdiaVaultUtils and remove to
 * UnhideMediaUtils, each idling the main looper and asserting that the shared listener reported
 * completion. The tests then check the encrypted files, thumbnails decoded through ImageDecoder,
 * decrypted copies and the albums the database lists.
 */
package com.veltera.applock.vaultmngr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.squareup.picasso.Request;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.db.IDBConst;
import com.veltera.applock.model.AlbumItem;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.widget.ldialog.LProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {
    private Context context;
    private File gallery;
    /**
     * Listener events in order: "move <title> <psize>" for each moved file and "<message> <title>"
     * for each error.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by onRemoveComplete; hide and remove clear it before each run and assert it afterwards.
     */
    private boolean complete;

    private final HideMdiaVaultUtils.IFileMoveListener listener = new HideMdiaVaultUtils.IFileMoveListener() {
        @Override
        public void onRemoveComplete(boolean isSuccess) {
            complete = true;
        }

        @Override
        public void onFileMove(VaultItem file, int count, int psize) {
            events.add("move " + file.getTitle() + " " + psize);
        }

        @Override
        public void onError(String msg, VaultItem item) {
            events.add(msg + " " + item.getTitle());
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        deleteAll(IDBConst.DB_PATH);
        // The vault base path is emptied too, so files from earlier tests cannot satisfy the
        // checks.
        deleteAll(new File(IConstants._I_BASE_PATH));
        gallery = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        gallery.mkdirs();
        // Runs background tasks on the calling thread, so a hide or remove is done once the main
        // looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closes the database after each test so the next one opens a fresh file.
        DBHelper.closedatabase();
    }

    @Test
    public void hidingEncryptsIntoTheVaultRemovesTheOriginalsAndTheDatabaseListsThem() throws Exception {
        byte[] image = png(Color.RED, 8, 6);
        byte[] video = new byte[10000];
        // A seeded Random gives the same 10000 bytes on every run.
        new java.util.Random(1).nextBytes(video);
        VaultItem pic = item("pic.png", image, 11, 5, "Camera", "image/png");
        VaultItem clip = item("clip.mp4", video, 12, 6, "Movies", "video/mp4");
        String clipPath = clip.getRealPath();
        // The video's metadata says 4 by 4 pixels and 1000 ms; the frame is registered at 500000
        // microseconds, halfway through, and filled blue so the thumb can be recognised.
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "4");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(clipPath, 500000, frame);

        hide(pic, clip);

        // Each hidden file reports a move with psize 0, images and video alike.
        assertEquals(Arrays.asList("move pic.png 0", "move clip.mp4 0"), events);
        assertEquals("png", pic.getFileExt());
        assertEquals("mp4", clip.getFileExt());
        assertFalse(new File(pic.getRealPath()).exists());
        assertFalse(new File(clipPath).exists());
        File vaultImage = new File(pic.getDestPath(), pic.getFileName());
        assertTrue(vaultImage.getPath().startsWith(IConstants._I_BASE_PATH));
        // The vault file differs from the source bytes but decrypts back to them exactly.
        assertFalse(Arrays.equals(image, Files.readAllBytes(vaultImage.toPath())));
        assertArrayEquals(image, ImgEncrypter.getDecryptBytes(vaultImage.getPath()));
        // The image thumb decodes to the source's 8 pixel width and red colour.
        Bitmap decoded = decode("ecrypted:" + pic.getThumbPath() + ":0");
        assertEquals(8, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(3, 3));
        // the video album's header asks for its thumb without a rotation
        assertEquals(Color.BLUE, decode("ecrypted:" + clip.getThumbPath()).getPixel(1, 1));
        File played = new File(context.getCacheDir(), "temp");
        final long[] progress = new long[1];
        // The encrypted clip is decrypted into a cache file; result 0 and a last progress equal to
        // the full 10000 bytes mean the copy finished.
        int result = StorageUtils.getInstance(context).copyDecryptFile(new File(clip.getDestPath(), clip.getFileName()),
                played, played, new StorageUtils.OnCopyProgress() {
                    @Override
                    public void progressCopy(long current, long total) {
                        progress[0] = current;
                    }
                });
        assertEquals(0, result);
        assertEquals(video.length, progress[0]);
        assertArrayEquals(video, Files.readAllBytes(played.toPath()));

        DBHelper db = new DBHelper(context);
        db.createDataBase();
        assertTrue(db.insertMedia(pic));
        assertTrue(db.insertMedia(clip));
        // getVaultAlbum(0) lists the image albums and getVaultAlbum(1) the video ones, so each
        // holds one album here, shown as name and count, "Camera 1".
        List<AlbumItem> albums = db.getVaultAlbum(0);
        assertEquals(1, albums.size());
        assertEquals("Camera 1", albums.get(0).toString());
        assertEquals(pic.getThumbPath(), albums.get(0).getThumb());
        List<VaultItem> inAlbum = db.getVaultImageByAlbumId(albums.get(0).getId(), 0);
        assertEquals(1, inAlbum.size());
        assertEquals(pic.getRealPath(), inAlbum.get(0).getRealPath());
        assertEquals(vaultImage, new File(inAlbum.get(0).getDestPath(), inAlbum.get(0).getFileName()));
        // Album 6 with type 1 is the video album; its item keeps the thumb made while hiding.
        assertEquals(clip.getThumbPath(), db.getVaultImageByAlbumId(6, 1).get(0).getThumbPath());
        assertEquals("Movies 1", db.getVaultAlbum(1).get(0).toString());
    }

    @Test
    public void aMissingSourceIsReportedAndLeavesTheVaultUnchanged() throws Exception {
        VaultItem gone = item("gone.png", png(Color.RED, 2, 2), 13, 5, "Camera", "image/png");
        // The source is deleted after item wrote it, so hiding finds nothing to move.
        new File(gone.getRealPath()).delete();

        hide(gone);

        // The missing file is reported as "Image Not Exists" and the vault folder stays empty.
        assertEquals(Arrays.asList("Image Not Exists gone.png"), events);
        assertEquals(0, new File(gone.getDestPath()).list().length);
    }

    @Test
    public void anEmptyImageIsHidden() throws Exception {
        // A zero-byte file is still moved and reported like any other.
        hide(item("empty.png", new byte[0], 14, 5, "Camera", "image/png"));

        assertEquals(Arrays.asList("move empty.png 0"), events);
    }

    @Test
    public void anAlbumWithoutAThumbSurvivesItsJson() throws Exception {
        AlbumItem album = new AlbumItem();
        album.setId(4);
        album.setDisplayName("Camera");

        // Round trip through getJson: the id survives and a missing thumb reads back as null.
        AlbumItem read = new AlbumItem(album.getJson());

        assertEquals(4, read.getId());
        assertEquals(null, read.getThumb());
    }

    @Test
    public void unhideRestoresTheRealFileAndDeleteOnlyRemovesIt() throws Exception {
        byte[] first = png(Color.GREEN, 3, 3);
        VaultItem a = item("a.png", first, 21, 5, "Camera", "image/png");
        VaultItem b = item("b.png", png(Color.BLUE, 3, 3), 22, 5, "Camera", "image/png");
        hide(a, b);
        DBHelper db = new DBHelper(context);
        db.createDataBase();
        db.insertMedia(a);
        db.insertMedia(b);
        // The test takes the first item of album 5 as a.png and the second as b.png, as the
        // expected events show.
        List<VaultItem> hidden = db.getVaultImageByAlbumId(5, 0);
        events.clear();

        // The first item is unhidden and the second deleted only; both report a move.
        remove(hidden.subList(0, 1), false);
        remove(hidden.subList(1, 2), true);

        assertEquals(Arrays.asList("move a.png 0", "move b.png 0"), events);
        // The unhidden file is written back to its real path with its original bytes, while the
        // deleted one is not, and both vault copies are gone.
        assertArrayEquals(first, Files.readAllBytes(new File(a.getRealPath()).toPath()));
        assertFalse(new File(b.getRealPath()).exists());
        assertFalse(new File(a.getDestPath(), a.getFileName()).exists());
        assertFalse(new File(b.getDestPath(), b.getFileName()).exists());

        events.clear();
        // A second unhide of the same item finds no vault file and reports NOTFOUND.
        remove(hidden.subList(0, 1), false);
        assertEquals(Arrays.asList("NOTFOUND a.png"), events);
    }

    /**
     * Writes the bytes to the camera folder and builds a VaultItem with that path, the given ids,
     * album name and MIME type.
     */
    private VaultItem item(String name, byte[] data, long mediaId, long albumId, String album, String mime)
            throws Exception {
        File file = new File(gallery, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        VaultItem item = new VaultItem();
        item.setMediaId(mediaId);
        item.setFileName(name);
        item.setRealPath(file.getPath());
        item.setMimeType(mime);
        item.setAlbumId(albumId);
        item.setAlbumName(album);
        return item;
    }

    private void hide(VaultItem... items) {
        complete = false;
        // Runs the hide with a progress dialog and idles so results posted to the main looper
        // reach the listener.
        HideMdiaVaultUtils.getInstance(context).insertMedias(Arrays.asList(items), listener, new LProgressDialog(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(complete);
    }

    /**
     * The list is copied before the call, so the caller's sublist is not handed over.
     */
    private void remove(List<VaultItem> items, boolean deleteOnly) {
        complete = false;
        UnhideMediaUtils.getInstance(context).removeMedia(new ArrayList<>(items), listener, deleteOnly,
                new LProgressDialog(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(complete);
    }

    private Bitmap decode(String key) throws Exception {
        // Builds a Picasso request for the key and lets ImageDecoder load it, returning the
        // decoded bitmap.
        return new ImageDecoder(context).load(new Request.Builder(Uri.parse(key)).build(), 0).getBitmap();
    }

    /**
     * Encodes a solid-colour bitmap as PNG; PNG is lossless, so decoded pixels match the colour
     * exactly.
     */
    private static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Deletes depth first, since a folder can only be removed once empty; listFiles returns null
     * for files and missing paths, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
