/*
 * Keeps the recorder from the last record call until stop uses it and clears it.
 */
package io.dcloud.feature.audio;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

/**
 * The page-callable audio feature. record (arguments: callback id, options) starts the shared
 * recorder; stop ends it and calls the record's callback with the file's app-relative path.
 */
public class AudioRecorderFeature extends StandardFeature {
	private AudioRecorder mRecorder;

	public void record(IWebview pWebview, JSONArray args) {
		// The page passes the callback id at index 0 and the options at index 1; a missing options
		// object comes through as null.
		mRecorder = AudioRecorder.getInstance(new AudioRecorder.RecordOptions(pWebview, args.optJSONObject(1)), args.optString(0));
	}

	public void stop(IWebview pWebview, JSONArray args) {
		// A recording that failed to start has called back its error and let go of its recorder.
		if (mRecorder != null && mRecorder.recorder != null) {
			mRecorder.stopRecording();
			mRecorder.callbackSuccess();
		}
		// Cleared in every case, so a repeated stop does nothing.
		mRecorder = null;
	}
}
