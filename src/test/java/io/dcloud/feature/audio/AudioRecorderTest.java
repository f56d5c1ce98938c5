/*
 * Runs the audio feature's record and stop actions through the runtime's feature call for the app
 * notes, then reads their results from the scripts the page received. DeviceRecorder replaces
 * Robolectric's MediaRecorder shadow in every test, so a stop on a recorder that never started
 * throws, as on a device. The last test builds recorders directly and reads their format and
 * encoder from the shadow.
 */
package io.dcloud.feature.audio;

import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import io.dcloud.Host;
import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.constant.StringConst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio feature called by the page of a running app; Robolectric's recorder stands for the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecorderTest.DeviceRecorder.class)
public class AudioRecorderTest {
	/** The device's recorder: like Android's, it can't stop unless it started. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * Set by start and cleared by reset and stop, so a recorder may stop only once after each
		 * start.
		 */
		private boolean recording;

		@Implementation
		@Override
		protected void start() {
			super.start();
			recording = true;
		}

		@Implementation
		@Override
		protected void reset() {
			super.reset();
			recording = false;
		}

		@Implementation
		@Override
		protected void stop() {
			if (!recording) {
				// Android's MediaRecorder throws IllegalStateException when stop comes before
				// start; this does the same, so a feature that stops an idle recorder fails the
				// test.
				throw new IllegalStateException("stop called in an invalid state");
			}
			super.stop();
			recording = false;
		}
	}

	private final Application ctx = RuntimeEnvironment.getApplication();
	private WebAppActivity runtime;
	private List<?> scripts;

	@Before
	public void setUp() throws Exception {
		runtime = new Host().launch(WebAppActivity.class, new Intent().setClassName(ctx, "io.dcloud.WebAppActivity").putExtra("appid", "notes"));
		// The page's record of the scripts run in it, one entry per callback.
		scripts = (List<?>) runtime.page("notes").obtainWebview();
	}

	private static String doc() {
		// The folder that _doc/ paths name for the app notes.
		return StringConst.STREAMAPP_KEY_ROOTPATH + "apps/notes/doc/";
	}

	@Test
	public void recordThenStopLeavesTheFileInTheDocFolderAndCallsBackItsPath() throws Exception {
		runtime.callFeature("notes", "audio", "record", "[\"r\",{\"samplerate\":\"16000\"}]");
		runtime.callFeature("notes", "audio", "stop", "[]");
		assertEquals(1, scripts.size());
		// Takes the file name from the single callback: "callback('r',1,'_doc/123.amr',false)"
		// gives "123.amr". A script of any other shape stays whole, and the file check then fails.
		String path = scripts.get(0).toString().replaceAll("^callback\\('r',1,'_doc/(\\d+\\.amr)',false\\)$", "$1");
		assertTrue(new File(doc() + path).isFile());
	}

	@Test
	public void aFileThatCantBeMadeCallsBackErrorCode3() throws Exception {
		new File(doc()).mkdirs();
		// An empty file named block sits where a folder would have to be, so _doc/block/a.amr
		// can't be created.
		Files.write(new File(doc() + "block").toPath(), new byte[0]);
		runtime.callFeature("notes", "audio", "record", "[\"e\",{\"filename\":\"_doc/block/a.amr\"}]");
		runtime.callFeature("notes", "audio", "stop", "[]");
		// The failed record answers once, with status 2 and code 3; the stop after it adds no
		// second script.
		assertEquals(1, scripts.size());
		assertTrue(scripts.get(0).toString().startsWith("callback('e',2,{code:3,"));
	}

	@Test
	public void sampleRatePicksFormatAndEncoderAndFormatPicksTheExtension() throws Exception {
		IWebview page = runtime.page("notes");
		Object[][] cases = {{"44100", MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AAC},
				{"16000", MediaRecorder.OutputFormat.AMR_WB, MediaRecorder.AudioEncoder.AMR_WB},
				{null, MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.AudioEncoder.AMR_NB},
				{"11025", MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT}};
		AudioRecorder recorder = null;
		for (Object[] c : cases) {
			// Each case builds a new instance with the same callback id; recorder keeps only the
			// last one, the 11025 case, and only that one is stopped.
			recorder = AudioRecorder.getInstance(new AudioRecorder.RecordOptions(page, new JSONObject().putOpt("samplerate", c[0])), "c");
			ShadowMediaRecorder shadow = shadowOf(recorder.recorder);
			assertEquals(c[1], shadow.getOutputFormat());
			assertEquals(c[2], shadow.getAudioEncoder());
		}
		recorder.stopRecording();
		assertTrue(new AudioRecorder.RecordOptions(page, new JSONObject().put("format", "3gp")).filePath.endsWith(".3gp"));
		// An unknown format such as wav falls back to the .amr extension, while 3gp keeps its own.
		assertTrue(new AudioRecorder.RecordOptions(page, new JSONObject().put("format", "wav")).filePath.endsWith(".amr"));
	}
}
