/*
 * Handles the results of camera and gallery requests for the IWitnessView screen: it resolves
 * media store file paths and row IDs, builds video thumbnails and hands each result to the
 * IWitnessView singleton. Each result handler does nothing unless the result is RESULT_OK, and the
 * view is only called when its instance is non-null. Video thumbnails come from MediaStore's
 * getThumbnail through reflection, and a static initializer probes ThumbnailWrapper once; only the
 * video choose path consults that flag. It also decides from the locale and SIM country whether
 * sign-in is offered.
 */
package com.weather.Weather.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weather.Weather.View.IWitnessView;
import com.weather.Weather.activity.ThumbnailWrapper;
import com.weather.Weather.data.Constants;

import java.lang.reflect.Method;
import java.util.Locale;

public final class IWitnessUtil {

    private final static String TAG = "IWitnessUtil";
    /**
     * Set once by the static block below; when false, processVideoChooseResults skips the
     * thumbnail lookup.
     */
    private static boolean mThumbnailsAvailable = false;

    static {
        try {
            // Force check to ensure thumbnail classes can be instantiated
            ThumbnailWrapper.checkAvailable();
            mThumbnailsAvailable = true;
        } catch (Throwable e) {
            Log.e(TAG, "No Thumbnails!!" + e);
            mThumbnailsAvailable = false;
        }
    }
    
    /**
     * Thumbnail kind passed to getThumbnail by both video paths.
     */
    private final static int MINI_KIND = 1;

    public static Bitmap _MediaStore_Video_Thumbnails_getThumbnail(ContentResolver cr,
            int videoId, int kind, Options options) {
        // Get thumbnail using reflection above SDK 4
        Bitmap b = null;
        // Build.VERSION.SDK is a string and is parsed here; at API level 4 or lower no lookup is
        // made and null is returned.
        if (new Integer(android.os.Build.VERSION.SDK).intValue() > 4) {
            try {
                // Use reflection to find the 1.6 method in the external
                // MediaStore class
                Class<?> Thumbnails = Class
                        .forName("android.provider.MediaStore$Video$Thumbnails");
                Method getThumbnail = Thumbnails.getMethod("getThumbnail",
                        new Class[] { ContentResolver.class, long.class,
                                int.class, Options.class });
                if (getThumbnail != null) {
                    // The method is static, so the receiver is null; reflection widens the boxed
                    // int video id to the long parameter.
                    b = (Bitmap) getThumbnail
                            .invoke(null, new Object[] { cr,
                                    new Integer(videoId), new Integer(kind),
                                    options });
                }
            } catch (ClassNotFoundException clsExp) {
                // From here the method falls through and returns b, still null.
                Log.e(TAG,
                        "Class getThumb was not found: " + clsExp.toString());
            } catch (Exception e) {
                // If any part of this fails return null since getting a thumbnail is not the
                // critical part of the request.
                Log.e(TAG, "Exception: " + e.toString());
                return null;
            } catch (Throwable t) {
                Log.e(TAG, "Could not initialize 1.6 getThumbnail method", t);
                return null;
            }
        }
        return b;
    }

    public static int getMediaStoreIdFromFileName(String fileName, int type,
            Activity activity) {
        // Matches rows whose DISPLAY_NAME equals fileName and returns the _ID of the first match,
        // or 0 when none match.
        String[] proj = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME };
        String whereClause = MediaStore.Images.Media.DISPLAY_NAME + " = ?";
        String[] whereArgs = { fileName };
        Uri path = null;
        Cursor cursor = null;
        // type must be one of the two lookup constants, since only they open a cursor.
        switch (type) {
        case Constants.MEDIASTORE_LOOKUP_VIDEO_ID:
            path = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = activity.managedQuery(path, proj, whereClause, whereArgs, null);
            break;
        case Constants.MEDIASTORE_LOOKUP_PHOTO_ID:
            path = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = activity.managedQuery(path, proj, whereClause, whereArgs, null);
            break;
        }
        cursor.moveToFirst();
        int id = 0;
        if (!cursor.isAfterLast()) {
            // Column 0 is _ID per the projection; it is read as a string and parsed.
            id = Integer.parseInt(cursor.getString(0));
        }

        return id;
    }

    public static boolean canSignIntoIWitness(Context context) {
        // A GSM phone with a SIM country decides; otherwise the US locale
        // is the default.
        if (VERSION.SDK_INT > 4) {
            // Example: a US locale on a CDMA phone gives true, while a GSM phone with SIM country
            // ca gives false even in a US locale.
            boolean iwr = Locale.getDefault().getCountry()
                    .equalsIgnoreCase("us") ? true : false;

            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            if (tm == null)
                return iwr; // Default value

            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM)
                return iwr; // Default value

            String simCountryIso = tm.getSimCountryIso();

            if (simCountryIso == null || simCountryIso.equals(""))
                return iwr; // Default value

            if (tm.getSimCountryIso().equalsIgnoreCase("us"))
                iwr = true;
            else
                iwr = false;

            return iwr;
        }
        // API level 4 or lower never allows sign-in.
        return false;
    }

    /**
     * Returns the DATA (file path) column of the first row, or null when the query returns no
     * cursor or no row.
     */
    public static String getPath(Uri uri, Activity activity) {
        String[] projection = { MediaStore.Images.Media.DATA };
        String path = null;
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int
            column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst())
                path = cursor.getString(column_index);
        }
        return path;
    }

    public static void processPhotoCaptureResults(int resultCode, Intent data,
            Activity activity) {
        if (resultCode == Activity.RESULT_OK) {
            IWitnessView iWitnessView = IWitnessView.getInstance();
            if (iWitnessView != null) {
                Bundle extras = data.getExtras();
                String cameraRollImage = "";
                // The data extra is the bitmap the camera returned; it is passed for both bitmap
                // arguments below.
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                // With EXTRA_OUTPUT set, cameraRollImage stays empty, so the location passed on is
                // the Camera folder itself.
                if (extras.containsKey(MediaStore.EXTRA_OUTPUT)) {
                    // Full size image is saved to disk
                    Log.i(TAG, "This is a large image");
                } else {
                    // Store the bitmap in the camera roll and look up its display name
                    ContentResolver cr = activity.getContentResolver();
                    String imageCameraRollURL = MediaStore.Images.Media
                            .insertImage(cr, imageBitmap, null, null);
                    if (imageCameraRollURL == null) {
                        Log.e(TAG, "Could not store the captured image");
                        return;
                    }
                	    // insertImage returns a content URI whose last path segment is the new
                	    // row's _ID, e.g. .../images/media/57 gives 57, which is then used to look
                	    // up the display name.
                	    String[] fileNamePane = imageCameraRollURL.split("/");
                	    String imageCameraID = fileNamePane[fileNamePane.length-1];
                    String[] proj = { MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME };
                    String whereClause = MediaStore.Images.Media._ID + " = "
                            + imageCameraID + "";
                    Cursor cameraImageCursor = activity.managedQuery(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            proj, whereClause, null, null);
                    cameraImageCursor.moveToFirst();
                    // Only one row should match the _ID; if several did, the last display name
                    // would win.
                    while (!cameraImageCursor.isAfterLast()) {
                        cameraRollImage = cameraImageCursor.getString(1);
                        String message = "ID:"
                                + cameraImageCursor.getString(0) + " NAME:"
                                + cameraImageCursor.getString(1);
                        Log.i("Photo", message);
                        cameraImageCursor.moveToNext();
                    }
                }
                // The path is built from the display name under DCIM/Camera in external storage.
                String imageLocation = Environment.getExternalStorageDirectory()
                        + "/DCIM/Camera/" + cameraRollImage;
                iWitnessView.receiveChosenPictureURI(imageLocation, imageBitmap,
                        imageBitmap);
            }
        }

    }

    public static void processPhotoChooseResults(int resultCode, Intent data,
            Activity activity) {
        // Choose our own picture
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            selectedImage.getPath();
            String imageLocation = getPath(selectedImage, activity);

            IWitnessView iWitnessView = IWitnessView.getInstance();
            if (iWitnessView != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at 1/8 of each dimension, e.g. a 3264x2448 photo becomes 408x306, to
                // keep the preview small.
                options.inSampleSize = 8;
                Bitmap bitmapFromURI = BitmapFactory.decodeFile(imageLocation,
                        options);
                iWitnessView.receiveChosenPictureURI(imageLocation,
                        bitmapFromURI, bitmapFromURI);
            }
        }

    }

    public static void processVideoCaptureResults(int resultCode, Intent data,
            Activity activity) {
        if (resultCode == Activity.RESULT_OK) {
            Uri videoCaptureUri = data.getData();
            String cameraVideoFilePath = videoCaptureUri.getPath();
            String videoLocation = getPath(videoCaptureUri, activity);

            int count = 0;
            // Wait a few seconds before reading the thumbnail
            final long sleeptime = 1000;
            IWitnessView iWitnessView;
            while (true) {
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count > 3) {
                	iWitnessView = IWitnessView.getInstance();
                	if (iWitnessView == null) {
                		return;
                	}
                    break;
                }
                count++;
            }
      	   	// The last segment of the capture URI path must be a numeric media ID, e.g.
      	   	// .../video/media/42 gives 42; anything else makes parseInt throw.
      	   	String[] videoFilePane = cameraVideoFilePath.split("/");
      	   	String videoCameraID = videoFilePane[videoFilePane.length-1];
      	   	int videoCameraIndex = Integer.parseInt(videoCameraID.trim());

            ContentResolver cr = activity.getContentResolver();
            Options options = new Options();
            options.inSampleSize = 1;
            // A null thumbnail, from a failed lookup or an old platform, is still passed to the
            // view.
            Bitmap videoThumbBitmap = _MediaStore_Video_Thumbnails_getThumbnail(cr,
                    videoCameraIndex, MINI_KIND, options);
            
            iWitnessView.receiveChosenVideoURI(videoLocation, videoThumbBitmap);
         }
  }

    public static void processVideoChooseResults(int resultCode, Intent data,
            boolean is20Above, Activity activity) {
        if (resultCode == Activity.RESULT_OK) {
            IWitnessView iWitnessView = IWitnessView.getInstance();
            Uri videoChooseUri = data.getData();

            String videoPickPath = videoChooseUri.getPath();
            String videoLocation = getPath(videoChooseUri, activity);
            if (iWitnessView != null) {
                String[] videoPickPaneParts = videoPickPath.split("/");
				String videoPickPaneID = videoPickPaneParts[videoPickPaneParts.length - 1];
				String selectedVideoLocation = null;
                int videoCameraIndex;
                // When is20Above is false the last segment is the numeric media ID; when true it
                // is treated as a display name and resolved by getMediaStoreIdFromFileName, which
                // yields 0 when no row matches.
                if (!is20Above) {
                	videoCameraIndex = Integer.parseInt(videoPickPaneID.trim());
                } else {
                    videoCameraIndex = getMediaStoreIdFromFileName(
                            videoPickPaneID, Constants.MEDIASTORE_LOOKUP_VIDEO_ID, activity);
                    selectedVideoLocation = "/external/video/media/" + videoCameraIndex;
                }
                ContentResolver cr = activity.getContentResolver();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap videoThumbBitmap = null;
                // Get thumbnail using reflection when thumbnails are available
                if (mThumbnailsAvailable) {
                    videoThumbBitmap = _MediaStore_Video_Thumbnails_getThumbnail(cr,
                            videoCameraIndex, MINI_KIND, options);
                }
                iWitnessView.receiveChosenVideoURI(videoLocation, videoThumbBitmap);
            }
        }

    }

}
