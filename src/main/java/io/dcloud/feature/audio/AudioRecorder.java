/*
 * Records microphone audio to a file for a webview caller, using one MediaRecorder held in a
 * static instance. getInstance resets and configures that recorder from RecordOptions, then
 * prepares and starts it. It picks the container and encoder by sample rate and falls back to an
 * AMR setup if that fails. Any failure sends an error callback and tears the recorder down.
 * stopRecording releases and clears the shared instance, so the next getInstance builds a fresh
 * recorder.
 */
package io.dcloud.feature.audio;

import android.media.MediaRecorder;
import android.os.Build;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.PdrUtil;

import org.json.JSONObject;

class AudioRecorder extends AudioFeature {
    /**
     * Shared by every caller; stopRecording sets it back to null.
     */
    private static AudioRecorder instance;
    MediaRecorder recorder;
    RecordOptions options;
    String callbackId;

    private AudioRecorder() {
        super();
    }

    static AudioRecorder getInstance(RecordOptions options, String callbackId) {
        if (instance == null) {
            instance = new AudioRecorder();
            instance.recorder = new MediaRecorder();
        }
        // Each call overwrites options and callbackId, so callbacks go to the most recent caller.
        instance.options = options;
        instance.callbackId = callbackId;

        MediaRecorder recorder = instance.recorder;
        try {

            // Returns a reused recorder to its initial state so the setters below may be called
            // again.
            recorder.reset();

            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

            String filePath = instance.options.filePath;

            if (!DHFile.isExist(filePath)) {
                DHFile.createNewFile(DHFile.createFileHandler(filePath));
            }
            recorder.setOutputFile(filePath);

            try {

                recorder.setAudioSamplingRate(instance.options.sampleRate);

                // Format and encoder follow the rate: 44100 gives AAC in 3GP, 16000 gives AMR-WB,
                // 8000 gives AMR-NB, and any other rate uses the platform defaults. The default
                // rate of 8000 from RecordOptions lands on AMR-NB.
                if (instance.options.sampleRate == 44100) {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                } else if (instance.options.sampleRate == 16000) {

                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

                } else if (instance.options.sampleRate == 8000) {

                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                } else {

                    recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                }
            } catch (Exception e) {
                // Sample-rate setup failed: start over with a plain AMR configuration
                recorder.reset();

                // Reset clears the source and output file, and both must be set again before an
                // output format may be set.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setOutputFile(filePath);

                Logger.w("AudioRecorder.getRecorderInstence", e);

                // Here the requested format picks only the container; the encoder below is AMR-NB
                // either way.
                if (PdrUtil.isEquals(instance.options.format, "3gp")) {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                } else {

                    if (DeviceInfo.sDeviceSdkVer >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    } else {
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                    }
                }
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            }

            // Must follow every setter and come before start.
            recorder.prepare();

            recorder.start();

        } catch (Exception e) {
            e.printStackTrace();
            // Sent before stopRecording, while the callback id is still in place.
            instance.callbackError(e.getMessage());
            instance.stopRecording();
        }

        // After a failure, the returned object has had its recorder released and set to null.
        return instance;
    }

    void callbackSuccess() {
        String filePath = options.filePath;
        // Hands back the file path relative to the app rather than the absolute path.
        String relPath = options.webview.obtainFrameView().obtainApp().convert2RelPath(filePath);
        JSUtil.excCallbackSuccess(options.webview, callbackId, relPath);
    }

    private void callbackError(String msg) {
        // Error code 3, with the message wrapped in single quotes.
        String result = String.format("{code:%d,message:'%s'}", 3, msg);
        JSUtil.excCallbackError(options.webview, callbackId, result, true);
    }

    public void onCancel() {
    }

    public void stopRecording() {
        if (instance != null && instance.recorder != null) {

            try {
                instance.recorder.stop();
            } catch (IllegalStateException e) {
                // A recorder that never started can't stop; it is released all the same.
            }
            instance.recorder.release();

            // Clearing both makes a repeated stop do nothing and forces a new MediaRecorder on the
            // next getInstance.
            instance.recorder = null;
            instance = null;
        }
    }

    static class RecordOptions {
        IWebview webview;
        String filePath;
        int sampleRate;
        String format;

        RecordOptions(IWebview webview, JSONObject options) {
            this.webview = webview;

            String tempRate = JSONUtil.getString(options, "samplerate");

            // A missing or unparseable samplerate falls back to 8000.
            this.sampleRate = PdrUtil.parseInt(tempRate, 8000);

            String fileName = JSONUtil.getString(options, "filename");

            String format = JSONUtil.getString(options, "format");
            // Anything other than "3gp", including a missing value, becomes "amr".
            this.format = PdrUtil.isEquals(format, "3gp") ? "3gp" : "amr";

            String defPath = PdrUtil.getDefaultPrivateDocPath(fileName, this.format);

            // The default private document path, built from the file name and format, is resolved
            // to an absolute path against the webview's URL.
            this.filePath = this.webview.obtainFrameView().obtainApp().convert2AbsFullPath(this.webview.obtainFullUrl(), defPath);
        }

    }
}
