/*
 * Handles the buttons of the download-failure dialog that DownloadCompleteReceiver builds. The
 * positive button posts an ExitMessage, and the neutral button asks the download manager to retry.
 */
package io.dcloud.common.update;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

class DialogButtonClickListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final DownloadCompleteReceiver receiver;

    DialogButtonClickListener(DownloadCompleteReceiver downloadCompleteReceiver, AlertDialog alertdialog) {
        receiver = downloadCompleteReceiver;
        dialog = alertdialog;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // exit button
                MessageHandler.sendMessage(new ExitMessage(this), null);
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: {
                receiver.downloadManager.retryDownload();
                break;
            }
        }
        // Any button closes the dialog. Its dismiss listener then clears the receiver's
        // dialogShown flag, so a later failure can show the dialog again.
        dialog.dismiss();
    }
}
