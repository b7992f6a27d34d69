package com.ralvino.gcigarettoid;

import android.media.MediaRecorder;

import java.io.IOException;

//Microphone level, read from a MediaRecorder that writes nowhere
public class SoundRecord
{
	// getMaxAmplitude peaks at 32767; divided by this, blowing into the mic reads above 8 of about 12.
	private static final double AMPLITUDE_SCALE = 2700.0;

	private MediaRecorder mRecorder = null;

	public void record() throws IOException
	{
		if (mRecorder == null)
		{
			MediaRecorder recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile("/dev/null");
			recorder.prepare();
			recorder.start();
			mRecorder = recorder; //only a started recorder is read
		}
	}

	//Frees the microphone for the next recorder
	public void stop()
	{
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}
	}

	//Highest level since the last call, 0 while not recording
	public double getAmplitude()
	{
		if (mRecorder == null)
			return 0;
		return mRecorder.getMaxAmplitude() / AMPLITUDE_SCALE;
	}
}
