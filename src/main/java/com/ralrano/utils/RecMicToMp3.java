package com.ralrano.utils;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

/**
 * Records the microphone into a file. Tells its handler: 0 when recording began, 1 when it stopped and the file is
 * complete, 2 when recording failed. Android's recorder has no MP3 encoder, so the file holds AAC audio (which the
 * players read as well) under the name the caller gave.
 */
public class RecMicToMp3 {

	private final String mFilePath;
	private final int mSampleRate;
	private Handler mHandler;
	private MediaRecorder mRecorder;
	private boolean mIsRecording;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		if (mIsRecording) {
			return;
		}
		try {
			File parent = new File(mFilePath).getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioSamplingRate(mSampleRate);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
			mIsRecording = true;
			send(0);
		} catch (Exception e) {
			e.printStackTrace();
			release();
			send(2);
		}
	}

	/** Ends a recording; does nothing when none is running. */
	public void stop() {
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		try {
			mRecorder.stop();
			send(1);
		} catch (RuntimeException e) {
			// stop() right after start() leaves no valid file
			e.printStackTrace();
			send(2);
		} finally {
			release();
		}
	}

	private void release() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void send(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
