package io.dcloud.common.update;

import android.app.AlertDialog;
import android.content.DialogInterface;

import io.dcloud.common.adapter.util.MessageHandler;

class DialogButtonClickListener implements android.content.DialogInterface.OnClickListener {
    final AlertDialog dialog;
    final DownloadCompleteReceiver receiver;

    DialogButtonClickListener(DownloadCompleteReceiver xdownloadcompletereceiver, AlertDialog alertdialog) {
        receiver = xdownloadcompletereceiver;
        dialog = alertdialog;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        switch (i) {
            case -1: {
                // exit button
                MessageHandler.sendMessage(new ExitMessage(this), null);
                break;
            }
            case -3: {
                receiver.downloadManager.retryDownload();
                break;
            }
        }
        dialog.dismiss();
    }
}
