/*
 * Finds a readable name for a content URI by asking its provider for display name, title and data
 * path, in that order, and returning the first non-empty value. If none is found, or the query
 * fails in any way, the URI's last path segment is used instead. The cursor is closed in finally,
 * on the early returns too.
 */
package com.meltelix.torrnado.ui.helper;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.meltelix.torrnado.AppObj;

public class FileNameResolver {
    public static String getDisplayName(Uri uri) {
        String result;
        Cursor cursor = null;

        try {
            // Tried in order; the last path segment is the fallback
            String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATA};
            cursor = AppObj.context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.getCount() == 0) ;
            // On an empty cursor this returns false and the getString call below throws, which the
            // catch turns into the last-segment fallback; a null cursor ends in the same fallback.
            cursor.moveToFirst();

            result = null;
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            // A column the provider does not return has index -1 and is skipped; result then keeps
            // the earlier value, which already failed the check.
            if (index != -1) result = cursor.getString(index);
            if (result != null && result.length() > 0) return result;

            index = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
            if (index != -1) result = cursor.getString(index);
            if (result != null && result.length() > 0) return result;

            index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index != -1) result = cursor.getString(index);
            if (result != null && result.length() > 0) return result;

            // For example a URI whose path ends in "42" yields "42".
            result = uri.getLastPathSegment();
        } catch (Exception exception) {
            com.app.log.Logger.info("Failed to get display name from uri", exception);
            result = uri.getLastPathSegment();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }
}
