/*
 * Turns a Uri into a file-system path so the file can be opened by path. A file Uri gives its path
 * directly. Content Uris are resolved by authority. External-storage document ids split into a
 * volume and a relative path. Downloads ids are either a raw path, a bare row id in the public
 * downloads table, or a typed id handled like a media document. Media ids are looked up by _id in
 * the matching MediaStore table, and every lookup ends in getDataColumn.
 */
package com.evdalio.ebook.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * The file-system path behind a file Uri, a document Uri of the external-storage, downloads
     * or media provider, or another content Uri whose provider reports a _data column; else null.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the file and content schemes have a path to resolve, so anything else gives null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // primary:Books/a.txt
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // The part before the colon picks the root. primary maps to the external storage
            // directory, while any other volume, say 1234-ABCD:x.txt, maps to
            // /storage/1234-ABCD/x.txt.
            String root = "primary".equalsIgnoreCase(split[0])
                    ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
            return root + "/" + split[1];
        }
        // Kept as a flag because a downloads id that has a colon but no raw: prefix falls through
        // to the media branch below.
        boolean downloads = "com.android.providers.downloads.documents".equals(authority);
        if (downloads) {
            // raw:/storage/emulated/0/Download/a.txt, the download's id, or msf:12 as below
            String id = DocumentsContract.getDocumentId(uri);
            if (id.startsWith("raw:")) {
                // Dropping the four characters of raw: leaves the absolute path.
                return id.substring(4);
            } else if (!id.contains(":")) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                return getDataColumn(context, contentUri, null, null);
            }
        }
        if (downloads || "com.android.providers.media.documents".equals(authority)) {
            // image:12, video:12, audio:12, document:12 or msf:12
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // The general Files table serves document:, msf: and any other prefix; only image,
            // video and audio pick their own tables.
            Uri contentUri = MediaStore.Files.getContentUri("external");
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // The part after the colon is bound as the _id argument, so image:12 queries the
            // Images table for _id=12.
            return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
        // Any other provider is asked directly for its _data column.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * The path the media provider reports for the Uri, or null.
     */
    public static String getFilePathFromMediaUri(Context context, Uri uri) {
        // Both public lookups run the same unfiltered _data query as the last step of getRealPath.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * The path any other provider reports for the Uri, or null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        return getDataColumn(context, uri, null, null);
    }

    /**
     * The provider's _data column for the Uri, or null when it has none.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Projects only the _data column; a null selection with null args means the Uri's own
            // rows.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            // Only the first row is read, and a null or empty cursor ends in null.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no _data column, and the
                // catch below turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // Any failure, including a provider that refuses the query, is logged and the method
            // returns null.
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on every path, including the early return with a
            // value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
