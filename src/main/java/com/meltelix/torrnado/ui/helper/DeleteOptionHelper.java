/*
 * Decides whether the delete option is shown for a picked source URI and deletes the file after
 * the add. update hides the checkbox unless isDeletable accepts the URI. deleteTorrentFile later
 * removes the file through java.io for file URIs, or through DocumentsContract for documents, and
 * only logs any failure.
 */
package com.meltelix.torrnado.ui.helper;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;

import java.io.File;

/**
 * The "delete .torrent after adding" option: offered only for a picked .torrent file (a local file or
 * a document), never for a magnet link.
 */
public class DeleteOptionHelper {

    public static void update(CheckBox checkBox, Uri uri) {
        checkBox.setVisibility(isDeletable(uri) ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletes the added .torrent file when asked. Runs on the worker thread after the upload.
     */
    public static void deleteTorrentFile(boolean delete, Uri uri) {
        if (!delete) {
            return;
        }
        try {
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                // Any scheme other than file goes through the document provider. An error there is
                // only logged, so the add still counts as done.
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
            // Only an existing regular file qualifies; a missing path or a directory hides the
            // option.
            return new File(uri.getPath()).isFile();
        }
        // A magnet link, or any other scheme, fails both tests and hides the option.
        return "content".equals(uri.getScheme()) && DocumentsContract.isDocumentUri(AppObj.context, uri);
    }
}
