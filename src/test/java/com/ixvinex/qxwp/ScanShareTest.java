/*
 * Checks the scan and share calls as AppActivity sees them. Starting a scan opens the capture
 * screen, and scan results and cancels reach QRCodeScanner's log. Images are moved into Pictures
 * or written turned to the media store, and share calls start a chooser whose inner intent is
 * inspected. Every test gets a new AppActivity, and its images are blank PNGs of chosen sizes
 * written to the cache directory, so only their dimensions matter.
 */
package com.ixvinex.qxwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ScanShareTest {
    /**
     * Rebuilt before every test, so no result or started intent from one test carries into the
     * next.
     */
    private AppActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Writes a blank PNG of the given width and height; only the image's size is checked later.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Decodes only the header, so outWidth and outHeight are filled in without allocating pixels.
     */
    private static BitmapFactory.Options bounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /** What the chooser that was started offers to share. */
    private Intent shared() {
        // Fails the test unless the next screen started is a chooser; the intent being shared is
        // carried in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void startScanOpensTheScanScreenForQrCodes() {
        QRCodeScanner.startScan("{}");
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CustomScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is zxing's IntentIntegrator.REQUEST_CODE, so the result comes back
        // under that code.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals("QR_CODE", started.intent.getStringExtra(Intents.Scan.FORMATS));
        // Building the scan screen from the same intent checks that its layout inflates with the
        // barcode view in it.
        CustomScanActivity scan = Robolectric.buildActivity(CustomScanActivity.class, started.intent).setup().get();
        assertNotNull(scan.findViewById(R.id.zxing_barcode_scanner));
    }

    @Test
    public void aScanResultOrACancelReachesTheScanner() {
        QRCodeScanner.startScan("{}");
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        // Both results reuse the started intent. The log shows the scanned text after the word
        // Scanned, then Cancelled scan for the cancel.
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "hello"));
        shadowOf(app).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scannedhello", ShadowLog.getLogsForTag("QRCodeScanner").get(0).msg);
        assertEquals("Cancelled scan", ShadowLog.getLogsForTag("QRCodeScanner").get(1).msg);
    }

    @Test
    public void saveImageToGalleryMovesTheFileIntoPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File photo = image("photo.png", 30, 20);
        QRCodeScanner.saveImageToGallery("{\"filePath\":\"" + photo + "\"}");
        assertFalse(photo.exists());
        assertTrue(new File(pictures, "photo.png").exists());

        // On Linux hosts /dev/shm is a tmpfs, a different filesystem from Pictures, where a plain
        // rename cannot move a file. The test checks that the file still leaves its old place and
        // arrives intact, with its width still 30.
        File elsewhere = new File("/dev/shm", "other-mount.png"); // a tmpfs, not the disk of Pictures
        Files.move(image("other-mount.png", 30, 20).toPath(), elsewhere.toPath(), StandardCopyOption.REPLACE_EXISTING);
        QRCodeScanner.saveImageToGallery("{\"filePath\":\"" + elsewhere + "\"}");
        assertFalse(elsewhere.exists());
        assertEquals(30, bounds(Files.readAllBytes(new File(pictures, "other-mount.png").toPath())).outWidth);
    }

    @Test
    public void saveTextureToLocal2OffersTheImageTurnedAQuarter() throws Exception {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        Uri first = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The first media store image URI is registered so the write lands in stored; the share
        // must point at that same URI.
        shadowOf(app.getContentResolver()).registerOutputStream(first, stored);
        QRCodeScanner.saveTextureToLocal2("{\"filePath\":\"" + image("wide.png", 40, 20) + "\"}");
        Intent shared = shared();
        assertEquals(first, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // A 40 by 20 image is stored as 20 by 40: width and height swap, which is a quarter turn.
        assertEquals(20, bounds(stored.toByteArray()).outWidth);
        assertEquals(40, bounds(stored.toByteArray()).outHeight);
    }

    @Test
    public void shareObjectSharesAScaledCopyOfTheImageWithTitleAndUrl() throws Exception {
        ShareClass.ShareObject("{\"title\":\"Look\",\"url\":\"https://example.com/a\",\"imagePath\":\""
                + image("tall.png", 1000, 3000) + "\"}");
        Intent shared = shared();
        assertEquals("image/png", shared.getType());
        assertEquals("Look\nhttps://example.com/a", shared.getStringExtra(Intent.EXTRA_TEXT));
        Uri copy = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        BitmapFactory.Options size = bounds(Files.readAllBytes(Paths.get(copy.getPath())));
        // From 1000 by 3000 the shared copy is 379 by 1136, staying close to the 1:3 shape. The
        // text is the title and the url joined by a newline, and the type is image/png.
        assertEquals(379, size.outWidth);
        assertEquals(1136, size.outHeight);
    }

    @Test
    public void shareObjectWithoutAnImageSharesTheTextAlone() {
        // With no imagePath the share is text/plain and carries no stream.
        ShareClass.ShareObject("{\"title\":\"Just text\"}");
        Intent shared = shared();
        assertEquals("text/plain", shared.getType());
        assertEquals("Just text", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareImageSharesTheFileWithItsTitle() throws Exception {
        File photo = image("photo.png", 30, 20);
        ShareClass.ShareImage("Pic", photo.getPath());
        Intent shared = shared();
        assertEquals("Pic", shared.getStringExtra(Intent.EXTRA_TEXT));
        // ShareImage shares the file's own URI rather than a copy, with the title as the text.
        assertEquals(Uri.fromFile(photo), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
