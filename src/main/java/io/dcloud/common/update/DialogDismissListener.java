/*
 * Clears the receiver's dialogShown flag whenever the failure dialog closes, whether by a button,
 * the back key or otherwise, so the next failed broadcast may show a new dialog.
 */
package io.dcloud.common.update;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
	final DownloadCompleteReceiver receiver;

	DialogDismissListener(DownloadCompleteReceiver downloadcompletereceiver) {
		receiver = downloadcompletereceiver;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// when dialog is dismissed, set dialogShown flag to false
		receiver.dialogShown = false;
	}
}
