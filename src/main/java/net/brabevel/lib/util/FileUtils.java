package net.brabevel.lib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class FileUtils {

    // file: Uri의 경로, 그외에는 null (content: Uri의 _data 렬은 호출측이 이미 조회한다)
    public static String getPath(Context context, Uri uri) {
        // The scheme is compared ignoring case. A content: Uri, any other scheme, or a null scheme
        // gives null.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        return null;
    }
}
