/*
 * Lets the back key close the download-failure dialog and then posts a BackPressMessage, so back
 * acts on the app as well as on the dialog.
 */
package io.dcloud.common.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import io.dcloud.common.adapter.util.MessageHandler;

class DialogKeyListener implements DialogInterface.OnKeyListener {
    final AlertDialog dialog;
    final DownloadCompleteReceiver receiver;

    DialogKeyListener(DownloadCompleteReceiver downloadCompleteReceiver, AlertDialog alertdialog) {
        receiver = downloadCompleteReceiver;
        dialog = alertdialog;
    }

    /**
     * when click "backpress" button, dismiss dialog and execute backpress event
     */
    public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent keyevent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            MessageHandler.sendMessage(new BackPressMessage(this), null);
        }
        // Returning false leaves the key event unconsumed, so the dialog's own key handling still
        // runs.
        return false;
    }
}
