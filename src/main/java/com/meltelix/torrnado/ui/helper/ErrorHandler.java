/*
 * Turns an exception into a message for the user and shows it either in a modal dialog or in a
 * container the caller supplies. Both handle methods go through getMessage, which checks the
 * exception types in a fixed order and maps each to a string resource. Only validation failures
 * show their own text. handleException is the container form without a Retry button.
 */
package com.meltelix.torrnado.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;

import java.sql.SQLException;

/**
 * Tells the user about a failure: in a dialog, or inside an error container of the screen. The
 * callers show and hide the container themselves.
 */
public class ErrorHandler {

    /**
     * Called when the user taps Retry in an error container.
     */
    public interface ErrorRetryListener {
        void onRetry();
    }

    /**
     * Shows the message in an error dialog with a close button.
     */
    public static void handle(Activity activity, Exception e) {
        // A null click listener on the positive button means it simply closes the dialog.
        new AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title).setMessage(getMessage(activity, e))
                .setPositiveButton(R.string.error_dialog_close_button, null).show();
    }

    /**
     * Replaces the content of the container with the message and, when a listener is given, a Retry
     * button that calls it.
     */
    public static void handle(Activity activity, Exception e, ViewGroup container, final ErrorRetryListener listener) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        TextView messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(getMessage(activity, e));
        content.addView(messageView);

        // Without a listener no button is added, which leaves just the message.
        if (listener != null) {
            Button retryButton = new Button(activity);
            retryButton.setText(R.string.error_retry_button);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message stays in the container until the code behind the listener
                    // replaces it or hides it.
                    listener.onRetry();
                }
            });
            content.addView(retryButton);
        }

        // Removes whatever the container showed, including earlier error content, so calling again
        // replaces the message instead of stacking a second one.
        container.removeAllViews();
        // MATCH_PARENT in both directions, together with CENTER gravity, centres the message and
        // button within the whole container.
        container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The message alone in the container, for failures a retry would not mend.
     */
    public static void handleException(Activity activity, Exception e, ViewGroup container) {
        handle(activity, e, container, null);
    }

    /**
     * The checks run from top to bottom and the first match wins, so an exception that is a
     * subclass of an earlier type gets that earlier message. Anything that matches nothing,
     * including null, gets the unknown-error message.
     */
    private static String getMessage(Activity activity, Exception e) {
        int messageId;
        if (e instanceof ValidationException) {
            // The server's own result text
            return e.getMessage();
        } else if (e instanceof AuthException) {
            messageId = R.string.error_message_auth;
        } else if (e instanceof WrappedException) {
            messageId = R.string.error_message_connection;
        } else if (e instanceof ProcessingException) {
            messageId = R.string.error_message_processing;
        } else if (e instanceof ConnectionException) {
            messageId = R.string.error_message_file_access;
        } else if (e instanceof DecodeException) {
            messageId = R.string.error_message_file_read;
        } else if (e instanceof ServerException) {
            messageId = R.string.error_message_too_large;
        } else if (e instanceof UnsupportedException) {
            messageId = R.string.error_message_duplicate;
        } else if (e instanceof SQLException) {
            messageId = R.string.error_message_database;
        } else {
            messageId = R.string.error_message_unknown;
        }
        // Resolved through the activity, so the message follows its current resources and locale.
        return activity.getString(messageId);
    }
}
