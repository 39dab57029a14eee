/*
 * Shows a full-screen camera preview with a shutter image centered over it, takes one picture when
 * the shutter is tapped, saves a downscaled JPEG copy and returns its path to the caller as the
 * activity result, then finishes. onResume opens the camera and hands it to the inner Preview
 * view, and onPause detaches and releases it, so the camera is held only while the activity is in
 * the foreground. Preview sizes and centers its SurfaceView to the camera's preview aspect ratio,
 * and its SurfaceHolder callbacks attach the display and start or stop the preview.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weather.Weather.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ImageCapture extends Activity {
	private Preview mPreview;
	/**
	 * Opened in onResume and set to null in onPause; the picture callback uses it to restart the
	 * preview.
	 */
	Camera mCamera;
	int defaultCameraId;

	private ImageView mButton;

	static int FOTO_MODE = 0;

	/**
	 * Registered for both raw and JPEG data in the shutter handler; the null check skips a call
	 * that carries no bytes. On a save failure the caller gets RESULT_CANCELED, otherwise the
	 * result data carries the saved path.
	 */
	PictureCallback mPictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] imageData, Camera c) {
			if (imageData != null) {

				Intent mIntent = new Intent();

				String savedFile = StoreByteImage(imageData, 50, "ImageName");
				if (savedFile == null) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}

				// Taking a picture stops the preview, so it is restarted after the file has been
				// written.
				mCamera.startPreview();
				Log.i("Camera", "SavedFile = " + savedFile);

				// The data Uri is the saved file path with a "content:" prefix.
				mIntent.setData(Uri.parse("content:" + savedFile));

				setResult(RESULT_OK, mIntent);
				finish();
			}
		}
	};

	/**
	 * Returns the path the image was written to, or null when opening or writing fails.
	 */
	public static String StoreByteImage(byte[] imageData, int quality, String expName) {

		File sdImageMainDirectory = new File("/sdcard/DCIM/Camera");
		String fileName = "";

		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Asks the decoder for roughly a fifth of each dimension, which shrinks the pixel
			// count before the bitmap is re-encoded at the given quality.
			op.inSampleSize = 5;
			Bitmap myImage = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, op);

			Date d = Calendar.getInstance().getTime();
			SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String formatted = format1.format(d);

			// Names follow IMG_<yyyyMMdd>_<HHmmss>.jpg from the current local time, so two saves
			// within the same second target the same file name.
			fileName = "/IMG_" + formatted + ".jpg";
			File sdImageDirectory = new File(
					Environment.getExternalStorageDirectory(), "Pictures");

			if (sdImageDirectory.exists() && sdImageDirectory.isDirectory()) {
			}
			fileName = sdImageMainDirectory.toString() + fileName;
			// Creates the target directory and any missing parents before the stream is opened; if
			// the file still can't be opened, FileNotFoundException makes the method return null.
			sdImageMainDirectory.mkdirs();
			FileOutputStream fileOutputStream = null;
			fileOutputStream = new FileOutputStream(fileName);

			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);

			// The finally block closes the buffered stream, which also closes the file stream
			// under it, even when compressing or flushing throws; that IOException is then caught
			// below and the method returns null.
			try {
				myImage.compress(CompressFormat.JPEG, quality, bos);

				bos.flush();
			} finally {
				bos.close();
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			fileName = null;
		} catch (IOException e) {
			e.printStackTrace();
			fileName = null;
		}
		return fileName;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mPreview = new Preview(this);
		setContentView(mPreview);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the camera from Preview before releasing it, so the view no longer refers to a
		// released instance; nulling the field makes a second onPause do nothing.
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setCamera reads the camera's preview size, requests a new layout and starts the preview
		// at once if the surface already exists.
		mCamera = Camera.open();
		mPreview.setCamera(mCamera);
	}

	/**
	 * Full-screen container with two children in a fixed order: index 0 is the camera SurfaceView
	 * and index 1 is the shutter ImageView, and onLayout looks them up by those indexes.
	 */
	class Preview extends ViewGroup implements SurfaceHolder.Callback {
		private final String TAG = "Preview";

		SurfaceView mSurfaceView;
		SurfaceHolder mHolder;
		Size mPreviewSize;
		Camera mCamera;

		Size mSupportedPreviewSize;

		/**
		 * Blocks a second takePicture while one is in progress; only setCamera clears it, so each
		 * resumed session allows one capture.
		 */
		boolean mTakingPicture;

		Preview(Context context) {
			super(context);

			mSurfaceView = new SurfaceView(context);

			addView(mSurfaceView);

			mHolder = mSurfaceView.getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			mButton = new ImageView(context);
			mButton.setImageResource(R.drawable.shutter_click);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mTakingPicture) {
						return;
					}
					mTakingPicture = true;
					mCamera.takePicture(null, mPictureCallback, mPictureCallback);
				}
			});

			addView(mButton);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (changed && getChildCount() > 0) {
				final View child = getChildAt(0);

				final int width = r - l;
				final int height = b - t;

				int previewWidth = width;
				int previewHeight = height;
				if (mPreviewSize != null) {
					previewWidth = mPreviewSize.width;
					previewHeight = mPreviewSize.height;
				}

				// Compares aspect ratios by cross-multiplying: if the view is relatively wider
				// than the preview, the surface fills the height and is centered horizontally,
				// otherwise it fills the width and is centered vertically. Example: a 1080x1920
				// view with a 640x480 preview gives 518400 against 1228800, so the else branch
				// scales the height to 480*1080/640 = 810 and places it from 555 to 1365.
				if (width * previewHeight > height * previewWidth) {
					final int scaledChildWidth = previewWidth * height / previewHeight;
					child.layout((width - scaledChildWidth) / 2, 0,
							(width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = previewHeight * width / previewWidth;
					child.layout(0, (height - scaledChildHeight) / 2, width,
							(height + scaledChildHeight) / 2);
				}

				final ImageView childButton = (ImageView) getChildAt(1);

				// The horizontal extent comes from the drawable's intrinsic width and the vertical
				// extent from its intrinsic height, centering the shutter in the whole view rather
				// than in the surface.
				int widthButton = childButton.getDrawable()
						.getIntrinsicHeight();
				int heightButton = childButton.getDrawable()
						.getIntrinsicWidth();

				childButton.layout(width / 2 - heightButton / 2, height / 2
						- widthButton / 2, width / 2 + heightButton / 2, height / 2
						+ widthButton / 2);

			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(),
					widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(),
					heightMeasureSpec);
			setMeasuredDimension(width, height);

			// Takes all the space offered and copies the camera's preview size into mPreviewSize,
			// so the layout pass that follows uses the camera's aspect ratio instead of the view's
			// own.
			if (mSupportedPreviewSize != null) {
				mPreviewSize = mSupportedPreviewSize;
			}
		}

		public void setCamera(Camera camera) {
			mCamera = camera;
			mTakingPicture = false;
			if (mCamera != null) {
				mSupportedPreviewSize = mCamera.getParameters()
						.getPreviewSize();
				requestLayout();
				// When the surface is already valid, surfaceCreated won't run again for it, so the
				// display is attached and the preview started here.
				if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
					try {
						mCamera.setPreviewDisplay(mHolder);
						mCamera.startPreview();
					} catch (IOException ex) {
						Log.e(TAG, "IOException caused by setPreviewDisplay()", ex);
					}
				}
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

			// Needs a camera and a measured mPreviewSize; applies that size to the camera
			// parameters and starts the preview each time the surface changes.
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			requestLayout();

			mCamera.setParameters(parameters);

			mCamera.startPreview();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (mCamera != null) {
					mCamera.setPreviewDisplay(holder);
				}
			} catch (IOException ex) {
				Log.e(TAG, "IOException caused by setPreviewDisplay()", ex);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				// Stops the preview when the surface goes away; releasing the camera is left to
				// onPause.
				mCamera.stopPreview();
			}
		}
	}
}
