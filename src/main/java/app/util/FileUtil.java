/*
 * Turns a document, content or file Uri into a filesystem path string. getPathFromUri branches on
 * the document authority or the Uri scheme. Where the Uri already encodes the path it builds the
 * path directly. Otherwise it calls queryDataColumn, which reads the MediaStore DATA column from
 * the first matching row. Any case that matches no branch returns null.
 */
package app.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;

public abstract class FileUtil {

    public static String getPathFromUri(GYTaskDetailActivity context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String data = null;
        // 文档类型的Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // For example, "primary:DCIM/a.jpg" splits into type "primary" and "DCIM/a.jpg",
                // giving the external storage directory + "/DCIM/a.jpg"; other volume types fall
                // through and return null.
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }else if ("com.android.providers.downloads.documents".equals(authority)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Ids with the "raw:" prefix already carry the path, e.g. "raw:/sdcard/x.pdf"
                // yields "/sdcard/x.pdf".
                if(id.startsWith("raw:")){
                    return id.replaceFirst("raw:", "");
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                data = queryDataColumn(context, contentUri, null, null);
            }else if ("com.android.providers.media.documents".equals(authority)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri mediaUri = null;
                // The prefix picks the MediaStore table; a type other than image, video or audio
                // leaves mediaUri null.
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String whereClause = "_id=?";
                // The part after the colon, e.g. "123" from "image:123", is the row _id that the
                // selection matches.
                final String[] selectionArgs = {split[1]};
                Log.d("FileUtil", "getUriPath: contentUri="+mediaUri);
                data = queryDataColumn(context, mediaUri, whereClause, selectionArgs);
            }
        }
        // content:// 类型的Uri
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                // Google Photos content Uris return their last path segment without any query.
                return uri.getLastPathSegment();
            }
            data = queryDataColumn(context, uri, null, null);
        }
        // file:// 类型的Uri
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            data = uri.getPath();
        }
        return data;
    }


    public static String queryDataColumn(GYTaskDetailActivity context, Uri uri, String whereClause, String[] selectionArgs) {
        Cursor cursor = null;
        final String columnName = MediaStore.MediaColumns.DATA;
        String[] projection = {columnName};
        try {
            cursor = context.getContentResolver().query(uri, projection, whereClause, selectionArgs, null);
            // Only the first row is read. The result is null when the cursor is null or empty, or
            // when the query throws. In every case the cursor is closed in finally.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                return cursor.getString(columnIndex);
            }
            Log.d("FileUtil", "getDataColumn: cursor is null");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
