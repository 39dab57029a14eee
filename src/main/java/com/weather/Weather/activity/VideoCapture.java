/*
 * Shows a landscape, title-less camcorder preview with one image button that toggles recording.
 * The first tap starts recording and swaps the icon to the stop image. The second tap stops
 * recording, restores the start icon, wraps the last recorded file name in a content: URI, returns
 * it as RESULT_OK and finishes.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.weather.Weather.R;

public class VideoCapture extends Activity {

	private ImageView mButton;

	private CamcorderView camcorderView;
	
	/**
	 * Starts false and is set true on the first tap; the second tap finishes the activity, so no
	 * third state is needed.
	 */
	private boolean recording=false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	    {
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, otherwise the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	   
	   
	    setContentView(R.layout.camcorder_preview);
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	     
	    camcorderView = (CamcorderView)findViewById(R.id.camcorder_preview);
	    
	    mButton=(ImageView)findViewById(R.id.camcorder_button);
	    mButton.setOnClickListener(new OnClickListener()
	    {
	    @Override
	    public void onClick(View view)
	        {
	        if (recording)
	            {
	            //stop recording
	        	camcorderView.stopRecording();
	        	mButton.setImageResource(R.drawable.video_rec_start);
	        	String fileName=camcorderView.getLastRecordedFile();
	        	Intent intnt=new Intent();	        	
	        	// The name is appended straight after the scheme, so a file at /x/clip.mp4 becomes
	        	// content:/x/clip.mp4.
	        	Uri data=Uri.parse("content:"+fileName);
	        	intnt.setData(data);	        	
	        	VideoCapture.this.setResult(RESULT_OK, intnt);
	        	VideoCapture.this.finish();
	            }
	        else
	            {
	            recording=true;
	            // start recording
	            mButton.setImageResource(R.drawable.video_rec_stop);
	            camcorderView.startRecording();
	            
	            }
	        }
	    });
	 
	    }

	}
