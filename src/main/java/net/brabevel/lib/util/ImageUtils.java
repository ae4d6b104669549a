/*
 * Shrinks a photo file into a new JPEG in a given folder and returns its file Uri, or null when
 * the source can't be decoded or the copy can't be written.
 */
package net.brabevel.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    // 사진을 비률을 유지하면서 maxWidth x maxHeight 안에 들도록 줄여 dir에 JPEG로 저장한다
    public static Uri resize(String dir, String sourcePath, int maxWidth, int maxHeight) {
        Bitmap source = BitmapFactory.decodeFile(sourcePath);
        if (source == null)
            return null;
        // Takes the smaller ratio, capped at 1 so small images keep their size: 2400x1200 into
        // 1000x1000 gives min(0.417, 0.833), which yields 1000x500.
        float scale = Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()));
        // The floor of 1 keeps a very thin image from rounding to zero, which createScaledBitmap
        // rejects.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        File folder = new File(dir);
        folder.mkdirs();
        File target = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(target)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(target);
    }
}
