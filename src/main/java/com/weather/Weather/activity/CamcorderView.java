/*
 * Surface view that records audio and video to a timestamped 3GP file while showing a live
 * preview. The recorder's lifecycle follows the surface. surfaceCreated builds a recorder if
 * needed, sets the output file and preview, and prepares it. startRecording and stopRecording run
 * one take, and surfaceDestroyed stops and releases whatever recorder is left. The recording flag
 * tells surfaceDestroyed whether stop must be called first.
 */
package com.weather.Weather.activity;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The recorder is configured in the constructor and again whenever the surface is created after a
 * release. The output file and preview are applied and
 * prepared only when the surface is created.
 */
public class CamcorderView extends SurfaceView implements SurfaceHolder.Callback {

	SurfaceHolder holder;
	MediaRecorder recorder;
	boolean recording;

	String outputPath = "/sdcard/DCIM/Camera";
	String outputExt = ".mp4";
	/**
	 * The constructor always replaces this value, so it never serves as the recording path.
	 */
	String outputFile = outputPath + "default" + outputExt;

	public CamcorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		// Set before the file name is built below, so the name's extension matches the 3GP format
		// chosen above.
		outputExt = ".3gp";
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);

		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMdd_HHmmss");
		// Builds a path of the form /sdcard/DCIM/Camera/VID_yyyyMMdd_HHmmss.3gp from the current
		// time.
		outputFile = outputPath + "/VID_" + dateFormat.format(date) + outputExt;

	}

	public String getLastRecordedFile()
	{
		return outputFile;
	}

	public void setOutputFile(String filename)
	{
		outputFile = filename;
		// The name goes to the current recorder at once and is applied again on the next
		// surfaceCreated. After stopRecording, the recorder stays null until the surface is
		// created again.
		recorder.setOutputFile(outputFile);

	}

	public void startRecording()
	{
		// Relies on the prepare step in surfaceCreated having run first.
		recorder.start();
		recording = true;
	}

	/**
	 * release frees the recorder; a new one is set up the next time the surface is created.
	 */
	public void stopRecording()
	{
		try {
			// The finally block releases the recorder even when stop throws, and the exception
			// still reaches the caller.
			recorder.stop();
		} finally {
			recording = false;
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Repeats the constructor's settings for a recorder built after a release. MediaRecorder needs
	 * the sources set before the output format, and the format set before the encoders.
	 */
	private void setupRecorder() {
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (recorder == null) {
			recorder = new MediaRecorder();
			setupRecorder();
		}
		recorder.setOutputFile(outputFile);
		recorder.setPreviewDisplay(holder.getSurface());
		if (recorder != null) {
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.toString());
			} catch (IOException e) {
				Log.e("IOException", e.toString());
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (recorder != null) {
			if (recording) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					Log.e("RuntimeException", e.toString());
				}
				recording = false;
			}
			recorder.release();
			recorder = null;
		}
	}

}
