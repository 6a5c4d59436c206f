package com.evdalio.ebook.utils;

import android.content.Context;
import android.net.Uri;

public class FileUtils2 {
    /**
     * The path the media provider reports for the Uri, or null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        return FileUtils.getDataColumn(context, uri, null, null);
    }

    /**
     * The path any other provider reports for the Uri, or null.
     */
    public static String getFilePathFromUri2(Context context, Uri uri) {
        return FileUtils.getDataColumn(context, uri, null, null);
    }
}
