/*
 * Follows a photo from the page's file input to the scaled copy that the input receives.
 * onShowFileChooser opens a list dialog: item 0 starts the camera with a FileProvider output Uri,
 * and item 1 starts a gallery pick. The activity result is resized on the background thread before
 * a Uri array goes back through the ValueCallback. Closing the chooser or cancelling hands the
 * page null, and the chooser must keep working afterwards, also in a recreated activity.
 * ListDialog's click modes and ImageUtils.resize are also checked directly.
 */
package net.brabevel.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.brabevel.callmanager.dialog.ListDialog;
import net.brabevel.lib.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics makes Bitmap.compress write real JPEG bytes and BitmapFactory read real
 * dimensions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    /** What the page's file input receives. */
    private final List<Uri[]> received = new ArrayList<>();
    /**
     * Every delivery is appended, so the list size counts deliveries and a null entry means the
     * page got no files.
     */
    private final ValueCallback<Uri[]> fileInput = received::add;

    private Page page;

    @Before
    public void forgetStorageRoots() throws Exception {
        // A device keeps one external storage root per process; Robolectric gives each test its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private Dialog openChooser() {
        // Passes no FileChooserParams; only the callback matters here.
        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, fileInput, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the activity itself rather than the application.
        assertSame(page.activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals(page.activity.getString(R.string.choice_works), title.getText().toString());
        return dialog;
    }

    private Intent choose(Dialog dialog, int item) throws InterruptedException {
        ListView list = dialog.findViewById(R.id.listview);
        shadowOf(list).performItemClick(item);
        // The drain lets any background work and UI posts caused by the click finish before the
        // dialog state is checked.
        page.drain();
        assertFalse(dialog.isShowing());
        // Consumes the intent started for a result, which the test later passes back to
        // receiveResult.
        return shadowOf(page.activity).getNextStartedActivityForResult().intent;
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        // Closing the caller's stream, including a content-resolver stream, finishes the file
        // before the result arrives.
        try (OutputStream o = out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, o);
        }
    }

    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width, height and MIME type, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Expects exactly one delivery holding one Uri, whose file lies in the app's temp directory.
     * Canonical paths make the folder comparison ignore symlinks and relative parts.
     */
    private void assertScaledCopy(int width, int height) throws Exception {
        page.drain();
        assertEquals(1, received.size());
        Uri[] uris = received.get(0);
        assertEquals(1, uris.length);
        File copy = new File(uris[0].getPath());
        assertEquals(new File(MainActivity.getTempDir()).getCanonicalPath(), copy.getParentFile().getCanonicalPath());
        BitmapFactory.Options options = size(copy.getPath());
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void cameraPhotoIsScaledAndHandedToPage() throws Exception {
        page = Page.start();
        Intent camera = choose(openChooser(), 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("net.brabevel.callmanager", output.getAuthority());
        // The camera must write into the app's own FileProvider authority, under DCIM/Camera.
        assertTrue(output.getPath(), output.getPath().contains("/DCIM/Camera/"));

        // Acts as the camera app by writing a 2400x1200 JPEG to the output Uri. The expected
        // 1000x500 follows from a scale of 1000/2400.
        writeJpeg(RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output), 2400, 1200);
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertScaledCopy(1000, 500);
    }

    @Test
    public void galleryPhotoIsScaledAndHandedToPage() throws Exception {
        page = Page.start();
        Intent pick = choose(openChooser(), 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), 1200, 3000);
        // The gallery result carries a file: Uri as its data. A 1200x3000 image scales by
        // 1000/3000 to 400x1000.
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertScaledCopy(400, 1000);
    }

    @Test
    public void closedChooserOrCancelledResultGivesNullAndChooserOpensAgain() throws Exception {
        page = Page.start();
        // Backing out of the chooser must still answer the file input, with null.
        openChooser().onBackPressed();
        page.drain();
        assertEquals(1, received.size());
        assertNull(received.get(0));

        Intent camera = choose(openChooser(), 0);
        // A cancelled camera result also hands null to the page, as the second delivery.
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        page.drain();
        assertEquals(2, received.size());
        assertNull(received.get(1));

        // The app is closed and started again in the same process
        page.controller.destroy();
        // The recreated activity must open the chooser again, answer the same callback, and still
        // start a gallery pick from item 1.
        page = Page.start();
        openChooser().onBackPressed();
        page.drain();
        assertEquals(3, received.size());
        assertEquals(Intent.ACTION_PICK, choose(openChooser(), 1).getAction());
    }

    @Test
    public void listDialogModes() {
        page = Page.start();
        List<Integer> clicks = new ArrayList<>();
        List<ListDialog.ListItem> items = Arrays.asList(new ListDialog.ListItem("one"), new ListDialog.ListItem("two"));

        // In MODE_KEEP_OPEN, a click passes the item position to the listener and the dialog stays
        // shown.
        ListDialog keepOpen = new ListDialog(page.activity, "keep", items, -1, ListDialog.MODE_KEEP_OPEN, 0, 0, false);
        keepOpen.show();
        keepOpen.setItemListener(clicks::add);
        shadowOf((ListView) keepOpen.findViewById(R.id.listview)).performItemClick(1);
        assertTrue(keepOpen.isShowing());
        assertEquals(Arrays.asList(1), clicks);
        keepOpen.dismiss();

        // The fourth argument reaches BaseDialog as its button mode: 0 shows both buttons.
        ListDialog checkable = new ListDialog(page.activity, "check", items, 0, ListDialog.MODE_CHECKABLE, 0, 0, false);
        checkable.show();
        assertEquals(View.VISIBLE, checkable.findViewById(R.id.btn_negative).getVisibility());
        assertEquals(View.VISIBLE, checkable.findViewById(R.id.btn_positive).getVisibility());
        ListView list = checkable.findViewById(R.id.listview);
        // In MODE_CHECKABLE, each click toggles the item's checked flag: true, then false again,
        // while the dialog stays open.
        shadowOf(list).performItemClick(0);
        assertTrue(items.get(0).checked);
        shadowOf(list).performItemClick(0);
        assertFalse(items.get(0).checked);
        assertTrue(checkable.isShowing());
        checkable.dismiss();

        // The three-argument form closes the dialog on an item click.
        ListDialog dismissing = new ListDialog(page.activity, "dismiss", items);
        dismissing.show();
        shadowOf((ListView) dismissing.findViewById(R.id.listview)).performItemClick(0);
        assertFalse(dismissing.isShowing());
    }

    @Test
    public void resizeKeepsSmallImagesAndRefusesUnreadableOnes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File small = new File(dir, "small.jpg");
        writeJpeg(new FileOutputStream(small), 300, 200);
        // A 300x200 image fits inside 1000x1000, so the capped scale of 1 keeps its size.
        BitmapFactory.Options options = size(ImageUtils.resize(dir + "/out", small.getPath(), 1000, 1000).getPath());
        assertEquals(300, options.outWidth);
        assertEquals(200, options.outHeight);
        // A missing file decodes to null, so resize returns null and writes nothing.
        assertNull(ImageUtils.resize(dir + "/out", new File(dir, "missing.jpg").getPath(), 1000, 1000));
    }
}
