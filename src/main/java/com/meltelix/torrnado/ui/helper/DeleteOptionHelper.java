package com.meltelix.torrnado.ui.helper;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;

import java.io.File;

/**
 * The "delete .torrent after adding" option: offered only for a local .torrent file that can be
 * deleted, never for a magnet link.
 */
public class DeleteOptionHelper {

    public static void update(CheckBox checkBox, Uri uri) {
        checkBox.setVisibility(isDeletable(uri) ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletes the added .torrent file when asked. Runs on the worker thread after the upload.
     */
    public static void showDeleteOption(boolean delete, Uri uri) {
        if (!delete || !isDeletable(uri)) {
            return;
        }
        try {
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                DocumentsContract.deleteDocument(AppObj.context.getContentResolver(), uri);
            }
        } catch (Exception e) {
            Logger.info("Failed to delete the torrent file " + uri, e);
        }
    }

    private static boolean isDeletable(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.isFile() && file.getParentFile() != null && file.getParentFile().canWrite();
        }
        if ("content".equals(uri.getScheme()) && DocumentsContract.isDocumentUri(AppObj.context, uri)) {
            try (Cursor cursor = AppObj.context.getContentResolver().query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
                return cursor != null && cursor.moveToFirst()
                        && (cursor.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
            } catch (Exception e) {
                Logger.info("Failed to read the flags of " + uri, e);
            }
        }
        return false;
    }
}
