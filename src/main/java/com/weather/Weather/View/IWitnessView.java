/*
 * Shows a gallery of weather photos and videos in a cover-flow strip with three view modes (main,
 * zoom, details), and drives sign-in, media download, save/share/wallpaper actions and the photo
 * and video upload forms. setData runs init and loadInitialData on the first call; loadInitialData
 * builds a feed URL from the selected chicklet and requests it with tag "JSON". onCompletion
 * parses that feed into miWitnessAssets, resizes the thumbnail file arrays and requests the first
 * six thumbnails, which come back through onCompletion under "lowN" tags. Signing in through
 * KickAppsRequestListener switches the gallery to the user's own media, fetching photos and then
 * videos and joining them into mKickAppsAssets. Most state is static and shared, and
 * mInMyPhotosView decides which asset array every position refers to. Network callbacks run off
 * the UI thread and post their view changes through mHandler.
 */
package com.weather.Weather.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.weather.Weather.R;
import com.weather.Weather.activity.AdProperties;
import com.weather.Weather.activity.ControllerImpl;
import com.weather.Weather.data.Constants;
import com.weather.Weather.util.IWitnessUtil;
import com.weather.Weather.util.MyLocation;
import com.weather.dal.ErrorId;
import com.weather.dal.LocationReceiver;
import com.weather.dal.LocationType;
import com.weather.dal.TwcAccessLayer;
import com.weather.dal.TwcLocations;
import com.weather.dal.iWitnessAsset;
import com.weather.dal.net.Receiver;
import com.weather.kickapps.android.AsyncKickAppsRunner;
import com.weather.kickapps.android.KickApps;
import com.weather.kickapps.android.KickAppsAsset;
import com.weather.requests.IWitnessFeedConnection;
import com.weather.requests.IWitnessImageFileConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom view that plays several roles at once. As Receiver<String> it gets download results,
 * each a temporary file path plus the tag it was requested with. As the click and context-menu
 * listener it handles its own buttons and the cover flow. As NewLocationReciever it gets the
 * location picked in an upload form's search box. Most of its data lives in static fields, so they
 * outlive any one instance of the view.
 */
public class IWitnessView extends ControlledView implements Receiver<String>,
        View.OnClickListener, View.OnCreateContextMenuListener, LocationSearchView.NewLocationReciever
{
    /**
     * Opened in the browser by the register button of the sign-in frame.
     */
    protected static final String IWITNESS_REGISTRATION_URL = "https://login.example/register.php";
    /**
     * The site id and developer key go to each KickApps client this view creates; the admin id
     * goes to the second token request, the one made with the admin flag set to true.
     */
    private static final String KICKAPPS_SITEID = "YOUR_KICKAPPS_SITE_ID";
    private static final String KICKAPPS_DEVELOPERKEY = "YOUR_KICKAPPS_DEVELOPER_KEY";
    private static final String KICKAPPS_ADMINID = "YOUR_KICKAPPS_ADMIN_ID";
    /**
     * Display name of the chosen category. Together with iWitnessCategoryWhich, null and -1 mean
     * no category is chosen, and in that state loadInitialData shows the category dialog instead
     * of loading a feed.
     */
    private static String iWitnessCategory;
    /**
     * Index into Constants.IW_CATEGORIES; loadInitialData uses it to build the category query.
     */
    private static int iWitnessCategoryWhich;
    /**
     * Set by onImageSelected when share is chosen. shareImage runs later, once the image has
     * downloaded, and reads it to write the email text.
     */
    private static iWitnessAsset emailAsset;
    /**
     * The My Photos counterpart of emailAsset, read by shareImage when mInMyPhotosView is true.
     */
    private static KickAppsAsset emailKickAppsAsset;
    /**
     * Downloaded small thumbnails, indexed by asset position and filled by "lowN" download
     * results. The array is reallocated to the asset count whenever the assets change, which
     * empties every slot, and its length is shown as the total in the zoom title.
     */
    public static File[] mImageFiles;
    /**
     * Larger thumbnails, indexed by asset position and filled by "highN" download results; they
     * are reallocated together with mImageFiles.
     */
    public static File[] mImageLargeThumbNailFiles;
    /**
     * Created on the first Facebook-connect click and set back to null once the user's email is
     * read, or by close; the next click then creates a new one.
     */
    public static Facebook mFacebook;
    /**
     * Runs the "me" request after the login dialog succeeds; it is cleared along with mFacebook.
     */
    private static AsyncFacebookRunner mAsyncFacebookRunner;
    /**
     * Instance initializers run after the super constructor, so getResources is already usable
     * when this is read.
     */
    public final String APP_ID = getResources().getString(R.string.facebook_app_id);
    /**
     * A single KickApps client shared by all instances, created on demand by submitSignIn or by
     * the Facebook email callback before any token request is made.
     */
    private static KickApps mKickApps = null;
    /**
     * The signed-in user's media, photos first and then videos, joined by concat. Every position
     * used while mInMyPhotosView is true indexes this array.
     */
    private static KickAppsAsset[] mKickAppsAssets;
    private static AsyncKickAppsRunner mAsyncKickAppsRunner;
    /**
     * -1 means the count has not arrived yet. It is set from the length of the photo result and of
     * the video result, and both numbers are formatted into the My Photos title.
     */
    private static int imageCount = -1;
    private static int videoCount = -1;
    // 0 = cover flow, 1 = zoom, 2 = details
    public static int viewMode = Constants.ASSET_VIEW_MAIN;
    /**
     * Null until the first init. After that it caches the result of
     * IWitnessUtil.canSignIntoIWitness, so the check runs once while the class is loaded. True
     * makes the sign-in and upload buttons visible.
     */
    private static Boolean shouldEnableIWitness = null;
    /**
     * Selects mKickAppsAssets (true) or miWitnessAssets (false) for every position lookup, title
     * and menu. init resets it to false, and sign-in sets it to true.
     */
    public static boolean mInMyPhotosView = false;
    /**
     * Set only in the posted createToken handler. onClick clears it on sign-out, and it decides
     * whether the upload button opens the chooser or shows a "sign in first" toast.
     */
    private static boolean mSignedIn = false;
    /**
     * True while the sign-in frame covers the gallery. handleBackKey and updateResultsInUI check
     * it first.
     */
    public static boolean mInSignInFrame = false;
    /**
     * Null until init runs; setData uses that null to detect its first call.
     */
    private ViewHolder mViewHolder;
    /**
     * The last view constructed, returned by getInstance and cleared when the view detaches.
     */
    private static IWitnessView instance = null;
    /**
     * Null while the category dialog is pending, which makes loadInitialData skip the request.
     */
    private String feedURL;
    /**
     * Public feed assets parsed from the "JSON" download. Positions index this array while
     * mInMyPhotosView is false.
     */
    private static iWitnessAsset[] miWitnessAssets;
    /**
     * Position that the context-menu actions act on. It comes from the long-pressed cover-flow
     * item, or from mCurrentPosition when the details share button is used.
     */
    public int mLastSelected;
    private ImageAdapter coverImageAdapter;
    /**
     * Each of these frames is inflated from its ViewStub the first time it is needed and reused
     * after that; null means it has not been shown yet.
     */
    private RelativeLayout rlSignIn = null;
    private RelativeLayout rlUploadChooser = null;
    private RelativeLayout rlUploadPhoto = null;
    private RelativeLayout rlUploadVideo = null;
    private LinearLayout llUploadPhotoDetails = null;
    private LinearLayout llUploadVideoDetails = null;
    private RelativeLayout rlUploadUploading = null;
    /**
     * True while the category dialog is open. updateResultsInUI then loads the feed once
     * setIWitnessCategory has supplied a category.
     */
    private boolean inCategorySelection = false;
    /**
     * Opened by an upload form's submit button and closed by KickAppsUploadListener on completion
     * or on error, so only one upload stream is tracked at a time.
     */
    private FileInputStream fileUploadStream = null;
    /**
     * Keeps the last upload hint or error toast.
     */
    private Toast toast = null;
    /**
     * Schedules the delayed release of the screen orientation after an upload ends or the chooser
     * is cancelled.
     */
    private Handler mTimerHandler = new Handler();
    // UI work from the KickApps, Facebook and loader threads is posted here.
    private Handler mHandler = new Handler();
    /**
     * Gets reverse-geocoding results for the current-location toggle of the upload forms.
     */
    private LocationReceiver mLocationReceiver;
    private TwcAccessLayer mDal;
    /**
     * The location attached to an upload. It is set by the reverse lookup or by OnNewLocation, and
     * the submit buttons refuse to upload while it is null.
     */
    private TwcLocations.TwcLocation mUploadLocation;
    /**
     * The controller's current location, refreshed by setData. The Nearby feed uses its key, and a
     * change of key triggers a reload.
     */
    private TwcLocations.TwcLocation mLocation;
    /**
     * Position of the zoomed item, set by updateHeader and read by the details screen and the
     * share button.
     */
    private int mCurrentPosition;

    /**
     * Posted to mHandler from the worker thread that setData starts, so updateResultsInUI runs on
     * the handler's thread.
     */
    private Runnable mUpdateResults = new Runnable()
    {
        @Override
        public void run()
        {
            updateResultsInUI();
        }
    };

    /**
     * Registers this view as the static instance, gives the file arrays three empty slots until a
     * feed or media result resizes them, and opens an app-configured data-access channel. The
     * location receiver accepts only a single lookup result: zero or several results are ignored,
     * and a null result is logged and dropped.
     */
    public IWitnessView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        instance = this;

        mImageFiles = new File[3];
        mImageLargeThumbNailFiles = new File[3];

        if (mDal == null)
        {
            mDal = TwcAccessLayer.newChannel(TwcAccessLayer.Configuration.App);
        }

        mLocationReceiver = new LocationReceiver()
        {
            @Override
            public void onCompletion(TwcLocations locs, Object tag)
            {
                if (locs.getResults().length == 1)
                {
                    if (locs.getResults()[0] == null)
                    {
                        Log.w("WeatherController", "Result is null.");
                        return;
                    }

                    // Stores the location first, so the submit check sees a non-null
                    // mUploadLocation, then moves the shown form's search view to it.
                    mUploadLocation = locs.getResults()[0];

                    // The photo and video forms both hold this id: the shown form's view.
                    View form = llUploadVideoDetails != null && llUploadVideoDetails.isShown() ? llUploadVideoDetails
                            : IWitnessView.this;
                    LocationSearchView manualLocationView = (LocationSearchView) form.findViewById(R.id.tvManualLocation);

                    manualLocationView.goToLoc(mUploadLocation, true);
                }

            }

            @Override
            public void onError(String message, ErrorId error, Object tag)
            {
                Log.w("WeatherController", String.format("LOCATION error: %s, %s, %s", message, error, tag));
            }
        };
    }

    /**
     * Adds the id of the current chicklet as the ad page number. If the nav bar is missing, the
     * NullPointerException is logged and the properties are returned without a page number.
     */
    @Override
    public AdProperties getAdProperties(String entry, boolean logSession)
    {
        AdProperties adProperties = super.getAdProperties(entry, logSession);

        try
        {
            adProperties.setPageNumber(ControllerImpl.getChickletNavBar((Activity) getContext())
                    .getCurrentChickletId());
        } catch (NullPointerException e)
        {
            Log.e("WeatherController", "problem getting adproperties pagenumber");
        }

        return adProperties;
    }

    /**
     * A body that begins with "[]" returns an empty asset array without parsing. Anything else
     * must parse as a JSONArray, or JSONException propagates to the caller. Callers cast the
     * result to iWitnessAsset[].
     */
    public static Object buildObject(String json) throws JSONException
    {
        if (json.startsWith("[]"))
        {
            return new iWitnessAsset[0];
        }
        else
        {
            JSONArray images = new JSONArray(json);

            return buildObject(images);
        }
    }

    /**
     * Builds one asset per array element, in order. An element that is not a JSON object makes
     * getJSONObject throw, and no partial array is returned.
     */
    public static Object buildObject(JSONArray images) throws JSONException
    {
        int arraySize = images.length();
        iWitnessAsset[] imageInfo = new iWitnessAsset[arraySize];

        for (int i = 0; i < arraySize; i++)
            imageInfo[i] = iWitnessAsset.newInstance(images.getJSONObject(i));

        return imageInfo;
    }

    /**
     * Clears mFacebook only when logout returns normally. If logout throws, the exception is
     * ignored and the old object stays set.
     */
    public static void close(Context ctx)
    {
        if (null != mFacebook)
        {
            try
            {
                mFacebook.logout(ctx);
                mFacebook = null;
            } catch (Exception ex)
            {
                // ignore
            }
        }
    }

    /**
     * When either input is empty, the other array itself is returned and nothing is copied.
     * Otherwise a new array of first's component type holds first followed by second: 4 photos and
     * 2 videos give 6 entries, with the photos at 0 to 3 and the videos at 4 and 5.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] concat(T[] first, T[] second)
    {
        int firstLength = first.length;
        int secondLength = second.length;
        if (firstLength == 0)
            return second;
        if (secondLength == 0)
            return first;
        T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), firstLength + secondLength);
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    /**
     * Copies a downloaded temporary file to external storage and returns the copy, or null on any
     * failure. Only MEDIA_MOUNTED counts as writable, and an unwritable state shows a toast. The
     * copy goes into the folder named by the pictures string, or into the storage root when that
     * folder is missing, and it is named after the original plus the extension: "a.tmp" with
     * ".jpg" becomes "a.tmp.jpg".
     */
    public static File copyFileToSDCard(File original, String extension, Context context)
    {
        boolean canReadSDCard = false;
        boolean canWriteSDCard = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            canReadSDCard = canWriteSDCard = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            canReadSDCard = false;
        } else
        {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            canReadSDCard = canWriteSDCard = false;
        }

        // Read-only and unmounted storage both end here, before any file is opened.
        if (!canWriteSDCard)
        {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.iwitness_sdcard_cannotwrite),
                    Toast.LENGTH_SHORT).show();

            return null;
        }

        try
        {
            String s = Environment.getExternalStorageDirectory().toString();
            s += "/" + context.getString(R.string.pictures);
            File f = new File(s);
            // Falls back to the storage root so that a missing pictures folder does not stop the
            // copy.
            if (!f.exists() || !f.isDirectory())
            {
                f = new File(Environment.getExternalStorageDirectory().toString());
            }

            File dest = new File(f, original.getName() + extension);
            FileOutputStream out = new FileOutputStream(dest);
            FileInputStream in = null;
            // The nested finally closes the output even if closing the input throws, so neither
            // stream is left open.
            try
            {
                in = new FileInputStream(original);
                byte[] buf = new byte[4096];
                int l;
                while ((l = in.read(buf)) > 0)
                {
                    out.write(buf, 0, l);
                }
            } finally
            {
                try
                {
                    if (in != null)
                        in.close();
                } finally
                {
                    out.close();
                }
            }

            // Exceptions from opening or copying are swallowed, and the method returns null, which
            // both callers turn into an error toast.
            return dest;
        } catch (Exception ex)
        {
            // eat
        }

        return null;
    }

    public static IWitnessView getInstance()
    {
        return instance;
    }

    /**
     * Returns null when no media is loaded or when the index is past the end.
     */
    public static KickAppsAsset getKickAppsAsset(final int index)
    {
        if (mKickAppsAssets != null && mKickAppsAssets.length > index)
        {
            return mKickAppsAssets[index];
        }
        return null;
    }

    /**
     * Starts a one-off location fix. Each fix is sent to the data layer as a latitude and
     * longitude lookup whose result reaches mLocationReceiver, which then fills the upload
     * location.
     */
    private void getMyLocation()
    {
        MyLocation myLocation = new MyLocation(new MyLocation.LocationHandler()
        {

            @Override
            public void onLocationChanged(Location location)
            {
                Double latitude = location.getLatitude();
                Double longitude = location.getLongitude();

                mDal.fetchLocationByLatLong(latitude, longitude, null, mLocationReceiver);

            }

        }, this.getContext());

        myLocation.calculate();

    }

    /**
     * Returns null when no feed is loaded or when the index is past the end.
     */
    public static iWitnessAsset getiWitnessAsset(final int index)
    {
        if (miWitnessAssets != null && miWitnessAssets.length > index)
        {
            return miWitnessAssets[index];
        }
        return null;
    }

    /**
     * Lays the details frame out side by side in landscape and stacked otherwise; init and
     * reOrient both call it.
     */
    private void reOrientDetailsScreen()
    {
        Activity me = (Activity) getContext();
        int currentOrientation = me.getResources().getConfiguration().orientation;

        LinearLayout centerfrm = (LinearLayout) findViewById(R.id.iw_details_centerframe);

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            centerfrm.setOrientation(LinearLayout.HORIZONTAL);
        } else
        {
            centerfrm.setOrientation(LinearLayout.VERTICAL);
        }

    }

    /**
     * Maps the whole file read-only into memory and decodes it with the platform default charset;
     * the feed JSON is read this way. The stream is closed even when mapping or decoding throws.
     */
    private static String readFile(File file) throws IOException
    {
        FileInputStream stream = new FileInputStream(file);
        try
        {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            return Charset.defaultCharset().decode(bb).toString();
        } finally
        {
            stream.close();
        }
    }

    public static void setIWitnessCategory(String value, int which)
    {
        iWitnessCategory = value;
        iWitnessCategoryWhich = which;
    }

    /**
     * Returns true only if setWallpaper returns without throwing; any exception gives false.
     */
    public static boolean setWallPaper(File f, Context context)
    {
        try
        {
            FileInputStream in = new FileInputStream(f);
            try
            {
                context.setWallpaper(in);
            } finally
            {
                in.close();
            }
            return true;
        } catch (Exception ex)
        {
            // eat
        }
        return false;
    }

    /**
     * Runs after a "SHAREIMAGE" download. It copies the file out as a ".jpg" and builds the email
     * text from the asset that onImageSelected stored, choosing the KickApps or the feed asset by
     * mInMyPhotosView. It then offers an ACTION_SEND chooser with the copy attached as the stream.
     * If the copy fails, only a toast is shown.
     */
    public static void shareImage(File f, Context context, boolean isVideo)
    {
        File dest = copyFileToSDCard(f, ".jpg", context);
        if (dest == null)
        {
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.iwitness_saveimage_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.fromFile(dest);

        String _text = "";
        if (mInMyPhotosView)
        {
            _text = context.getResources().getString(R.string.iw_mail_title) + emailKickAppsAsset.getTitle() + "\n"
                    + context.getResources().getString(R.string.iw_mail_description)
                    + emailKickAppsAsset.getDescription() + "\n"
                    + context.getResources().getString(R.string.iw_mail_link)
                    + KickAppsAsset.getImageLink(emailKickAppsAsset) + "\n\n";
        } else
        {
            _text = context.getResources().getString(R.string.iw_mail_title) + emailAsset.getTitle() + "\n"
                    + context.getResources().getString(R.string.iw_mail_description)
                    + emailAsset.getDescription() + "\n "
                    + context.getResources().getString(R.string.iw_mail_link)
                    + emailAsset.getLink() + "\n\n";
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.iw_mail_content));
        share.putExtra(Intent.EXTRA_TEXT, _text);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/jpeg");
        context.startActivity(Intent.createChooser(share, context.getString(R.string.iw_mail_share_image)));
    }

    /**
     * Creates the KickApps client on first use, then requires a username and a password that are
     * not blank after trimming, so "  " is rejected. It fires two asynchronous requests, the user
     * token first and then the admin token. Their results reach KickAppsRequestListener under the
     * tags "createToken" and "createAdminToken".
     */
    private void submitSignIn()
    {
        if (mKickApps == null)
        {
            mKickApps = new KickApps(KICKAPPS_SITEID, KICKAPPS_DEVELOPERKEY);
            mAsyncKickAppsRunner = new AsyncKickAppsRunner(mKickApps);
        }

        String username = ((EditText) rlSignIn.findViewById(R.id.iw_signin_username)).getText().toString();
        String password = ((EditText) rlSignIn.findViewById(R.id.iw_signin_password)).getText().toString();
        Context context = this.getContext();

        if (!username.trim().equals("") && !password.trim().equals(""))
        {
            Toast.makeText(context,
                    context.getResources().getString(R.string.iwitness_login_signin_progress), Toast.LENGTH_LONG).show();
            // Sign-in completes only when this request's "createToken" result arrives. Until then
            // the frame stays open with the progress toast.
            mAsyncKickAppsRunner.createToken(username, password, null, false,
                    new KickAppsRequestListener(), "createToken");
            mAsyncKickAppsRunner.createToken(KICKAPPS_ADMINID, null, null, true,
                    new KickAppsRequestListener(), "createAdminToken");
        } else
        {
            Toast.makeText(context,
                    context.getResources().getString(R.string.iwitness_login_invalid_data), Toast.LENGTH_SHORT).show();
            Log.i("WeatherController", "Username or Password cannot be blank!");
        }

    }

    /**
     * Fills the details frame from the asset at mCurrentPosition in whichever array is active. An
     * empty city shows the state alone, and otherwise "city, state". KickApps upload times are
     * shown as given. Feed upload times are in seconds and are multiplied by 1000 before
     * formatting as "MMM dd, yyyy", because the formatter takes milliseconds.
     */
    private void updateDetailsScreen()
    {
        TextView nameTextView = (TextView) this.findViewById(R.id.iw_details_title);
        TextView locationTextView = (TextView) this.findViewById(R.id.iw_details_location);
        TextView createdByTextView = (TextView) this.findViewById(R.id.iw_details_by);
        TextView uploadedTextView = (TextView) this.findViewById(R.id.iw_details_uploaded);
        TextView categoryTextView = (TextView) this.findViewById(R.id.iw_details_category);
        TextView descriptionTextView = (TextView) this.findViewById(R.id.iw_details_description);
        ImageView image = (ImageView) this.findViewById(R.id.iw_details_image);
        ImageView playIcon = (ImageView) this.findViewById(R.id.iw_details_playIcon);

        String mediaType = "";
        if (mInMyPhotosView)
        {
            nameTextView.setText(mKickAppsAssets[mCurrentPosition].getTitle());

            if (mKickAppsAssets[mCurrentPosition].getCity().equals(""))
                locationTextView.setText(mKickAppsAssets[mCurrentPosition].getState());
            else
                locationTextView.setText(mKickAppsAssets[mCurrentPosition].getCity() + ", "
                        + mKickAppsAssets[mCurrentPosition].getState());

            createdByTextView.setText(this.getResources().getString(R.string.iwitness_by) + " "
                    + mKickAppsAssets[mCurrentPosition].getCreatedBy());
            uploadedTextView.setText(mKickAppsAssets[mCurrentPosition].getUploadTime());

            categoryTextView.setText(mKickAppsAssets[mCurrentPosition].getCategory());

            descriptionTextView.setText(mKickAppsAssets[mCurrentPosition].getDescription());
            mediaType = mKickAppsAssets[mCurrentPosition].getMediaType();
        } else
        {
            nameTextView.setText(miWitnessAssets[mCurrentPosition].getTitle());

            if (miWitnessAssets[mCurrentPosition].getCity().equals(""))
                locationTextView.setText(miWitnessAssets[mCurrentPosition].getState());
            else
                locationTextView.setText(miWitnessAssets[mCurrentPosition].getCity() + ", "
                        + miWitnessAssets[mCurrentPosition].getState());

            createdByTextView.setText(this.getResources().getString(R.string.iwitness_by) + " "
                    + miWitnessAssets[mCurrentPosition].getCreatedBy());

            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("MMM dd, yyyy");
            uploadedTextView.setText(sdf.format(1000L * miWitnessAssets[mCurrentPosition].getUploadTime().longValue()));

            categoryTextView.setText(miWitnessAssets[mCurrentPosition].getCategory());

            descriptionTextView.setText(miWitnessAssets[mCurrentPosition].getDescription());
            mediaType = miWitnessAssets[mCurrentPosition].getMediaType();
        }

        // Falls back to the icon when the adapter has no image for this position yet; onCompletion
        // calls this method again once the file arrives.
        Drawable img = coverImageAdapter.loadImage(mCurrentPosition);
        if (img != null)
        {
            image.setImageDrawable(img);
        } else
        {
            image.setImageResource(R.drawable.icon16);
        }

        // Exact match on "video" here, while the item-click and menu code compares
        // case-insensitively.
        if (mediaType.equals("video"))
        {
            playIcon.setVisibility(View.VISIBLE);
        } else
        {
            playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on mHandler's thread after setData. When the category dialog has supplied a category,
     * the feed loads. Navigation is hidden in the sign-in frame or outside main mode, except when
     * the controller reports coming from the widget: that flag is then cleared instead, so it
     * takes effect once.
     */
    private void updateResultsInUI()
    {

        if (inCategorySelection)
        {
            if (iWitnessCategory != null)
                this.loadInitialData();
        }

        if (mInSignInFrame)
        {
            ControllerImpl.getInstance().showAllNav(false);
        } else if (viewMode != Constants.ASSET_VIEW_MAIN)
        {
            if (ControllerImpl.getInstance().getComingFromWidget() == false)
            {
                ControllerImpl.getInstance().showAllNav(false);
            } else
            {
                ControllerImpl.getInstance().setComingFromWidget(false);
            }
        }
    }

    /**
     * A location picked in the search box replaces any reverse-looked-up one. The current-location
     * toggle is then cleared so that it no longer shows as in use.
     */
    @Override
    public void OnNewLocation(TwcLocations.TwcLocation loc, String plaintext)
    {

        mUploadLocation = loc;

        ToggleButton sMyLoc = (ToggleButton) this.findViewById(R.id.tbUseCurrent);
        sMyLoc.setChecked(false);

    }

    /**
     * Steps back one level, checking the sign-in frame first, then zoom to main, then details to
     * zoom, and returns true whenever it handled the key. In main mode it returns false, so the
     * caller handles back itself.
     */
    public boolean handleBackKey()
    {
        if (mInSignInFrame)
        {
            hideSignInFrame();
            return true;
        } else if (viewMode == Constants.ASSET_VIEW_ZOOM)
        {
            // Going back to main mode shows the navigation, refreshes the adapter, restores the
            // list title and swaps the zoom header for the main header.
            viewMode = Constants.ASSET_VIEW_MAIN;
            ControllerImpl.getInstance().showAllNav(true);
            if (coverImageAdapter != null)
                coverImageAdapter.notifyDataSetChanged();

            setTitleText();

            mViewHolder.zoomViewHeader.setVisibility(View.GONE);
            mViewHolder.mainViewHeader.setVisibility(View.VISIBLE);

            this.updateTopFrame();
            return true;
        } else if (viewMode == Constants.ASSET_VIEW_DETAIL)
        {
            mViewHolder.detailsFrame.setVisibility(View.GONE);
            mViewHolder.mainFrame.setVisibility(View.VISIBLE);
            viewMode = Constants.ASSET_VIEW_ZOOM;
            this.updateTopFrame();
            return true;
        } else
            return false;
    }

    /**
     * Expects rlSignIn to be inflated already. loadSignInFrame does that, and it is the only place
     * that sets mInSignInFrame to true.
     */
    public void hideSignInFrame()
    {
        rlSignIn.setVisibility(View.GONE);
        mViewHolder.mMainFrame.setVisibility(View.VISIBLE);
        ControllerImpl.getInstance().showAllNav(true);
        mInSignInFrame = false;
    }

    /**
     * Looks up the views, wires the shared click and context-menu listeners, and shows the sign-in
     * and upload buttons only when signing in is enabled. It starts the cover flow on the public
     * feed, with mInMyPhotosView set to false. setData calls this method once, before the first
     * loadInitialData.
     */
    public void init()
    {
        mViewHolder = new ViewHolder();
        mViewHolder.btnSignIn = (ImageView) findViewById(R.id.iw_signin);
        mViewHolder.ivLogo = (ImageView) findViewById(R.id.iw_logo);
        mViewHolder.ivUpload = (ImageView) findViewById(R.id.iw_upload);
        mViewHolder.mMainFrame = (LinearLayout) findViewById(R.id.iw_main_frame);
        mViewHolder.mCoverFlowFrame = (LinearLayout) findViewById(R.id.iw_coverflow_frame);
        mViewHolder.mCoverFlow = (CoverFlow) findViewById(R.id.iw_coverflow);
        mViewHolder.mCoverFlowTitle = (TextView) findViewById(R.id.iw_coverflow_title);
        mViewHolder.mainViewHeader = (RelativeLayout) findViewById(R.id.iw_main_headerframe);
        mViewHolder.zoomViewHeader = (RelativeLayout) findViewById(R.id.iw_zoom_headerframe);
        mViewHolder.ivGallery = (Button) findViewById(R.id.iw_zoom_gallery);
        mViewHolder.ivDetails = (Button) findViewById(R.id.iw_zoom_details);
        mViewHolder.ivBack = (Button) findViewById(R.id.iw_back_button);
        mViewHolder.ivShare = (Button) findViewById(R.id.iw_details_share_button);
        mViewHolder.mZoomTitle = (TextView) findViewById(R.id.iw_zoom_title);
        mViewHolder.detailsFrame = (RelativeLayout) findViewById(R.id.iw_details_frame);
        // Runs here so the details frame gets the orientation that matches the current
        // configuration before it is ever shown.
        reOrientDetailsScreen();
        mViewHolder.mainFrame = (LinearLayout) findViewById(R.id.iw_main_frame);

        mViewHolder.btnSignIn.setOnClickListener(this);
        mViewHolder.ivLogo.setOnClickListener(this);
        mViewHolder.ivUpload.setOnClickListener(this);
        mViewHolder.ivGallery.setOnClickListener(this);
        mViewHolder.ivDetails.setOnClickListener(this);
        mViewHolder.ivBack.setOnClickListener(this);
        mViewHolder.ivShare.setOnClickListener(this);
        mViewHolder.ivShare.setOnCreateContextMenuListener(this);

        Context c = this.getContext();

        if (shouldEnableIWitness == null)
        {
            shouldEnableIWitness = IWitnessUtil.canSignIntoIWitness(getContext());
        }
        if (shouldEnableIWitness)
        {
            mViewHolder.btnSignIn.setVisibility(View.VISIBLE);
            mViewHolder.ivUpload.setVisibility(View.VISIBLE);
        }

        if (mSignedIn)
        {
            mViewHolder.btnSignIn.setImageResource(R.drawable.user_sign_out);
        } else
        {
            mViewHolder.btnSignIn.setImageResource(R.drawable.user_sign_in);
        }

        mInMyPhotosView = false;
        coverImageAdapter = new ImageAdapter(c);
        mViewHolder.mCoverFlow.setAdapter(coverImageAdapter);
        mViewHolder.mCoverFlow.setOnCreateContextMenuListener(this);
        // A negative spacing makes neighbouring cover-flow items overlap by 25 pixels.
        mViewHolder.mCoverFlow.setSpacing(-25);
        mViewHolder.mCoverFlow.setSelection(1, true);
        mViewHolder.mCoverFlow.setAnimationDuration(1000);

        // A tap on an item in main mode zooms in and shows the item's title and "n of total"
        // header. A tap while zoomed launches the player only for video items; photos do nothing.
        mViewHolder.mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (viewMode == Constants.ASSET_VIEW_MAIN)
                {
                    viewMode = Constants.ASSET_VIEW_ZOOM;
                    IWitnessView.this.updateTopFrame();
                    coverImageAdapter.notifyDataSetChanged();
                    ControllerImpl.getInstance().showAllNav(false);
                    updateHeader(position);

                    mViewHolder.mainViewHeader.setVisibility(View.GONE);
                    mViewHolder.zoomViewHeader.setVisibility(View.VISIBLE);
                } else if (viewMode == Constants.ASSET_VIEW_ZOOM)
                {
                    if (mInMyPhotosView)
                    {
                        // Positions index mKickAppsAssets here because the user's media is on
                        // screen.
                        if (mKickAppsAssets[position].getMediaType().equalsIgnoreCase("video"))
                        { // launch
                          // video!

                            ControllerImpl.getInstance().launchVideoPlayer(
                                    KickAppsAsset.getVideoLink(mKickAppsAssets[position]));
                        }
                    } else
                    {
                        if (miWitnessAssets[position].getMediaType().equalsIgnoreCase("video"))
                        { // launch
                          // video!
                            ControllerImpl.getInstance().launchVideoPlayer(
                                    iWitnessAsset.getVideoLink(miWitnessAssets[position]));
                        }
                    }
                }
            }
        });

        mViewHolder.mCoverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // context menu show handles this
                return false;
            }
        });

        // Replaces the click listener set on ivUpload above, so this listener, and not onClick,
        // handles the upload button. When signed in, it switches to My Photos: cached media only
        // resizes the arrays and re-requests the title and thumbnails, while no cached media
        // repeats the createToken state changes and fetches the photos. Either way it then opens
        // the upload chooser.
        mViewHolder.ivUpload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mSignedIn)
                {
                    mInMyPhotosView = true;
                    if (mKickAppsAssets != null)
                    {
                        mImageFiles = new File[mKickAppsAssets.length];
                        mImageLargeThumbNailFiles = new File[mKickAppsAssets.length];

                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                coverImageAdapter.notifyDataSetChanged();
                                // Title and counts formatted together. While a count is still
                                // loading it shows as -1.
                                String title = getResources().getString(R.string.iwitness_myphotos_title)
                                        + String
                                                .format(
                                                        getResources()
                                                                .getString(
                                                                        R.string.iwitness_myphotos_addition,
                                                                        imageCount, videoCount));
                                mViewHolder.mCoverFlowTitle.setText(title);
                                // Requests at most six thumbnails, positions 0 to 5, since the
                                // loop breaks once i reaches 6. Later positions get no download
                                // here.
                                int i = 0;
                                for (KickAppsAsset asset : mKickAppsAssets)
                                {
                                    IWitnessImageFileConnection
                                            .request(KickAppsAsset.getthumb160X120(asset), IWitnessView.this,
                                                    "low" + i);
                                    i++;
                                    if (i > 5)
                                        break;
                                }
                            }
                        });
                    } else
                    {
                        mInMyPhotosView = true;
                        mInSignInFrame = false;
                        setTitleText();
                        mSignedIn = true;

                        mViewHolder.btnSignIn.setImageResource(R.drawable.user_sign_out);

                        rlSignIn.setVisibility(View.GONE);
                        mViewHolder.mMainFrame.setVisibility(View.VISIBLE);
                        ControllerImpl.getInstance().showAllNav(true);
                        imageCount = -1;
                        videoCount = -1;

                        mAsyncKickAppsRunner.getUserMedia("photo", new KickAppsRequestListener(),
                                "getMediaPhoto");
                    }
                    uploadThis();
                } else
                {
                    // Shown centred on the screen, with no other state change.
                    String needSignIn = getResources().getString(R.string.iwitness_upload_sign_in_first);
                    toast = Toast.makeText(getContext(), needSignIn, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * The chooser result comes back to the hosting activity under ACTIVITY_CHOOSE_PHOTO.
     */
    public void launchBrowsePicture()
    {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        ((Activity) this.getContext()).startActivityForResult(Intent.createChooser(i, getContext().getString(R.string.iw_select_pic)), Constants.ACTIVITY_CHOOSE_PHOTO);
    }

    public void launchBrowseVideo()
    {
        Intent i = new Intent();
        i.setType("video/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) this.getContext()).startActivityForResult(Intent.createChooser(i, "Select Video"), Constants.ACTIVITY_CHOOSE_VIDEO);
    }

    /**
     * The capture result comes back to the hosting activity under ACTIVITY_CAPTURE_PHOTO; the
     * output extra is passed as the external images URI in string form.
     */
    public void launchTakeNewPhoto()
    {
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set high video quality
        i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        ((Activity) this.getContext()).startActivityForResult(i, Constants.ACTIVITY_CAPTURE_PHOTO);
    }

    /**
     * The capture result comes back to the hosting activity under ACTIVITY_CAPTURE_VIDEO.
     */
    public void launchTakeNewVideo()
    {
        Intent i = new Intent("android.media.action.VIDEO_CAPTURE");
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // set high video quality
        i.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
        ((Activity) this.getContext()).startActivityForResult(i, Constants.ACTIVITY_CAPTURE_VIDEO);
    }

    /**
     * Resets to main mode and chooses the feed by the current chicklet. Nearby uses the location
     * key, with ":" and the type value added unless the type is eLocationEmpty, so key "30301"
     * with type value 4 gives "30301:4". Featured asks for featured items. Any other chicklet
     * needs a category, and without one the dialog is shown and no request is made. Every feed
     * asks for items 0 to 100.
     */
    protected void loadInitialData()
    {
        viewMode = Constants.ASSET_VIEW_MAIN;

        ControllerImpl.getInstance().showAllNav(true);
        if (ControllerImpl.getChickletNavBar((Activity) this.getContext()).getCurrentChickletId() == ((Activity) this
                .getContext()).findViewById(R.id.NearByChicklet).getId())
        {
            mViewHolder.mCoverFlowTitle.setText(R.string.iwitness_nearby_title);

            // Clearing the category here means that returning to the category chicklet shows the
            // dialog again.
            iWitnessCategory = null;
            iWitnessCategoryWhich = -1;

            String loc = mLocation.getKey();

            if (mLocation.getType() != LocationType.eLocationEmpty)
            {
                loc = mLocation.getKey() + ":" + String.valueOf(mLocation.getType().getValue());
            }

            feedURL = TwcAccessLayer.buildUrl("photo/", "start=0&end=100&", loc);
        } else if (ControllerImpl.getChickletNavBar((Activity) this.getContext()).getCurrentChickletId() == ((Activity) this
                .getContext()).findViewById(R.id.FeaturedChicklet).getId())
        {
            iWitnessCategory = null;
            iWitnessCategoryWhich = -1;
            feedURL = TwcAccessLayer.buildUrl("photo/", "featured=true&start=0&end=100&", "get");
            mViewHolder.mCoverFlowTitle.setText(R.string.iwitness_featured_title);
        } else
        {
            if (iWitnessCategory == null)
            {
                // category selection dialog
                ((Activity) this.getContext()).showDialog(Constants.DIALOG_IWITNESS_CATEGORIES_LIST);
                // feedURL stays null until the dialog sets a category and updateResultsInUI calls
                // this method again.
                inCategorySelection = true;
                feedURL = null;
            } else
            {
                String cat = "";
                try
                {
                    mViewHolder.mCoverFlowTitle.setText(iWitnessCategory + " "
                            + getResources().getString(R.string.iwitness_category_title));
                    // The category name is URL-encoded, so a name such as "A B" becomes "A+B". If
                    // encoding throws, cat stays "", and the query carries an empty category.
                    cat = URLEncoder.encode(Constants.IW_CATEGORIES.get(Integer.valueOf(iWitnessCategoryWhich)), "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    // eat
                }
                cat = "category=" + cat + "&start=0&end=100&";
                inCategorySelection = false;
                feedURL = TwcAccessLayer.buildUrl("photo/", cat, "get");
            }
        }

        if (feedURL != null)
        {
            // The downloaded file comes back to onCompletion under the tag "JSON".
            IWitnessFeedConnection.request(feedURL, this, "JSON");
        }
    }

    /**
     * Inflates the sign-in frame on first use and wires its buttons: cancel, sign in, register,
     * help, Facebook connect, and Enter in the password box. It then covers the gallery and hides
     * the navigation. Later calls only toggle visibility, so the listeners are attached once.
     */
    public void loadSignInFrame()
    {
        mInSignInFrame = true;

        if (rlSignIn == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubSignin);
            rlSignIn = (RelativeLayout) vs.inflate();

            Button btnHelp = (Button) rlSignIn.findViewById(R.id.iw_signin_btnHelp);

            ((Button) rlSignIn.findViewById(R.id.iw_signin_btnCancel)).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    hideSignInFrame();
                }
            });
            ((Button) rlSignIn.findViewById(R.id.iw_signin_btnSignIn)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submitSignIn();
                }
            });
            ((Button) rlSignIn.findViewById(R.id.iw_signin_btnRegister)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IWITNESS_REGISTRATION_URL));
                    getContext().startActivity(intent);
                }
            });
            btnHelp.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ControllerImpl.getInstance().launchiWitnessHelpActivity();
                }
            });

            ((ImageView) rlSignIn.findViewById(R.id.iw_signin_fbconnect))
                    .setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The login dialog asks only for the email permission.
                            // LoginDialogListener then requests the profile, and
                            // FacebookRequestListener signs in to KickApps with the email.
                            if (mFacebook == null)
                            {
                                mFacebook = new Facebook(APP_ID);
                                mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);

                            }
                            mFacebook.authorize((Activity) getContext(), new String[]{"email"},
                                    new LoginDialogListener());
                        }
                    });

            ((EditText) rlSignIn.findViewById(R.id.iw_signin_password)).setOnKeyListener(new View.OnKeyListener()
            {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Runs on Enter key down only. Returning false
                    // leaves the key to the EditText.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        submitSignIn();
                    }
                    return false;
                }
            });
        }

        mViewHolder.mMainFrame.setVisibility(View.GONE);
        rlSignIn.setVisibility(View.VISIBLE);
        ControllerImpl.getInstance().showAllNav(false);
    }

    public void onCategoryClick()
    {
    }

    /**
     * Dispatches on the view id for the sign-in toggle, the zoom gallery and details buttons, the
     * details back button and the share button.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.iw_signin)
        {
            viewMode = Constants.ASSET_VIEW_MAIN;
            Context context = IWitnessView.this.getContext();
            // When signed out, this opens the sign-in frame. When signed in, it signs out of
            // KickApps, and of Facebook if connected, and returns to the public feed. mKickApps
            // exists here because mSignedIn is set only after a token request, which needs the
            // client.
            if (!mSignedIn)
            {
                loadSignInFrame();
            } else
            {
                mSignedIn = false;
                mInMyPhotosView = false;

                mKickApps.logout(context);

                if (mFacebook != null)
                {
                    try
                    {
                        mFacebook.logout(context);
                    } catch (Exception ex)
                    {
                        // eat
                    }
                }
                mViewHolder.btnSignIn.setImageResource(R.drawable.user_sign_in);

                loadInitialData();
            }
        } else if (id == R.id.iw_zoom_gallery)
        {
            if (viewMode == Constants.ASSET_VIEW_ZOOM)
            {
                viewMode = Constants.ASSET_VIEW_MAIN;
                ControllerImpl.getInstance().showAllNav(true);
                coverImageAdapter.notifyDataSetChanged();

                setTitleText();

                mViewHolder.zoomViewHeader.setVisibility(View.GONE);
                mViewHolder.mainViewHeader.setVisibility(View.VISIBLE);

                this.updateTopFrame();
            }
        } else if (id == R.id.iw_zoom_details)
        {
            // Fills the details before showing them. The main frame becomes INVISIBLE, which keeps
            // its layout space, rather than GONE.
            updateDetailsScreen();
            mViewHolder.detailsFrame.setVisibility(View.VISIBLE);
            mViewHolder.mainFrame.setVisibility(View.INVISIBLE);
            viewMode = Constants.ASSET_VIEW_DETAIL;
        } else if (id == R.id.iw_back_button)
        {
            mViewHolder.detailsFrame.setVisibility(View.GONE);
            mViewHolder.mainFrame.setVisibility(View.VISIBLE);
            viewMode = Constants.ASSET_VIEW_ZOOM;
            this.updateTopFrame();
        } else if (id == R.id.iw_details_share_button)
        {
            // Records the current item, then long-clicks the button to open its context menu. The
            // button gives no AdapterContextMenuInfo, so onCreateContextMenu keeps this
            // mLastSelected.
            mLastSelected = mCurrentPosition;
            v.performLongClick();
        }
    }

    /**
     * Receives every file download and dispatches on its tag: "JSON" for the feed, "SAVEIMAGE",
     * "SAVEVIDEO", "SETWALLPAPER" and "SHAREIMAGE" for menu actions, and "lowN" or "highN" for
     * thumbnails. Any exception, including a bad feed or an index out of range, is logged and
     * otherwise ignored.
     */
    @Override
    public void onCompletion(String tmp, Object tag)
    {
        try
        {
            File tmpFile = new File(tmp);
            Context c = this.getContext();

            if (tag.equals("JSON"))
            {
                miWitnessAssets = (iWitnessAsset[]) buildObject(readFile(tmpFile));
                // The arrays are reallocated to the feed size, which discards thumbnails
                // downloaded for an earlier feed.
                mImageFiles = new File[miWitnessAssets.length];
                mImageLargeThumbNailFiles = new File[miWitnessAssets.length];
                coverImageAdapter.notifyDataSetChanged();
                int i = 0;
                // At most the first six thumbnails, positions 0 to 5, are requested here.
                for (iWitnessAsset asset : miWitnessAssets)
                {
                    IWitnessImageFileConnection.request(asset.getThumb160X120(), this, "low" + i);
                    i++;
                    if (i > 5)
                        break;
                }

            } else if (tag.equals("SAVEIMAGE"))
            {
                saveImage(tmpFile, c, false);
            } else if (tag.equals("SAVEVIDEO"))
            {
                saveImage(tmpFile, c, true);
            } else if (tag.equals("SETWALLPAPER"))
            {
                if (setWallPaper(tmpFile, c))
                    Toast.makeText(
                            c,
                            c.getResources().getString(R.string.iwitness_setwallpaper_complete),
                            Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(
                            c,
                            c.getResources().getString(R.string.iwitness_setwallpaper_error),
                            Toast.LENGTH_SHORT).show();
            } else if (tag.equals("SHAREIMAGE"))
            {
                Toast.makeText(c, c.getResources().getString(R.string.iwitness_share_start),
                        Toast.LENGTH_SHORT).show();
                shareImage(tmpFile, c, false);
            } else
            {
                // The number after the prefix is the asset position: "low3" stores the file at
                // mImageFiles[3] and "high3" at mImageLargeThumbNailFiles[3]. A tag with neither
                // prefix stores nothing and leaves pos at 0.
                int pos = 0;
                String tagString = (String) tag;

                if (tagString.startsWith("low"))
                {
                    pos = Integer.parseInt(tagString.replace("low", ""));
                    mImageFiles[pos] = tmpFile;
                    coverImageAdapter.notifyDataSetChanged();
                } else if (tagString.startsWith("high"))
                {
                    pos = Integer.parseInt(tagString.replace("high", ""));
                    mImageLargeThumbNailFiles[pos] = tmpFile;
                    coverImageAdapter.notifyDataSetChanged();
                }
                // Refreshes the open details screen when the file just stored belongs to the item
                // shown there.
                if (pos == mCurrentPosition && viewMode == Constants.ASSET_VIEW_DETAIL)
                {
                    updateDetailsScreen();
                }
            }

        } catch (Exception ex)
        {
            Log.e("WeatherController", "Error in iWitness View: " + ex.getMessage());
        }
    }

    /**
     * Builds the item menu in zoom or details mode only. A photo gets save, wallpaper and share, a
     * video gets share only, and in main mode the menu stays empty. The adapter position from a
     * long press replaces mLastSelected, while a null menuInfo keeps the previous value.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (info != null) // just a safety check
        {
            mLastSelected = info.position;
        }

        if (viewMode == Constants.ASSET_VIEW_ZOOM || viewMode == Constants.ASSET_VIEW_DETAIL)
        {
            if (mInMyPhotosView)
            {
                KickAppsAsset asset = mKickAppsAssets[mLastSelected];
                if (asset != null)
                {
                    if (asset.getMediaType().equalsIgnoreCase("photo"))
                    {
                        // Item ids Constants.MENU_SAVEIMAGE, MENU_SETWALLPAPER and MENU_SHAREIMAGE are the
                        // keyIDs onImageSelected switches on; both places use these constants.
                        menu.add(0, Constants.MENU_SAVEIMAGE, 1, R.string.menu_save_image);
                        menu.add(0, Constants.MENU_SETWALLPAPER, 1, R.string.menu_set_wallpaper);
                        menu.add(0, Constants.MENU_SHAREIMAGE, 1, R.string.menu_share_image);

                    } else if (asset.getMediaType().equalsIgnoreCase("video"))
                    {
                        menu.add(0, Constants.MENU_SHAREIMAGE, 1, R.string.menu_share_video);
                    }
                }
            } else
            {
                // The item is read from the public feed because mInMyPhotosView is false.
                iWitnessAsset asset = miWitnessAssets[mLastSelected];
                if (asset != null)
                {
                    if (asset.getMediaType().equalsIgnoreCase("photo"))
                    {
                        menu.add(0, Constants.MENU_SAVEIMAGE, 1, R.string.menu_save_image);
                        menu.add(0, Constants.MENU_SETWALLPAPER, 1, R.string.menu_set_wallpaper);
                        menu.add(0, Constants.MENU_SHAREIMAGE, 1, R.string.menu_share_image);

                    } else if (asset.getMediaType().equalsIgnoreCase("video"))
                    {
                        menu.add(0, Constants.MENU_SHAREIMAGE, 1, R.string.menu_share_video);
                    }
                }
            }
        }
    }

    /**
     * Closes the sign-in frame, clears the static instance and drops the public feed. The sign-in
     * state and the user's media stay in their static fields.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        if (mInSignInFrame)
        {
            hideSignInFrame();
        }
        instance = null;
        miWitnessAssets = null;

        super.onDetachedFromWindow();
    }

    /**
     * Failed downloads are not reported, and the thumbnail slot stays empty.
     */
    @Override
    public void onError(String tmp, Object tag)
    {
    }

    /**
     * Starts the download for a menu action on mLastSelected. The URL defaults to the 420x315
     * thumbnail with tag "0". Save switches to the full image or the video link, tagged
     * "SAVEIMAGE" or "SAVEVIDEO"; wallpaper uses the wallpaper link; share keeps the thumbnail and
     * records the asset for shareImage. Any other keyID requests the thumbnail under "0", which
     * onCompletion does not store.
     */
    public void onImageSelected(int keyID)
    {
        String suffix = "0";
        String url = "";

        if (mInMyPhotosView)
        {
            KickAppsAsset asset = mKickAppsAssets[mLastSelected];
            url = KickAppsAsset.getthumb420X315(asset);
        } else
        {
            iWitnessAsset asset = miWitnessAssets[mLastSelected];
            url = asset.getthumb420X315();
        }

        // 113 = save, 114 = set wallpaper, 115 = share
        if (keyID == Constants.MENU_SAVEIMAGE)
        {
            if (mInMyPhotosView)
            {
                KickAppsAsset asset = mKickAppsAssets[mLastSelected];

                if (asset.getMediaType().equals("video"))
                {
                    url = KickAppsAsset.getVideoLink(asset);
                    suffix = "SAVEVIDEO";
                } else
                {
                    url = KickAppsAsset.getImageLink(asset);
                    suffix = "SAVEIMAGE";
                }
            } else
            {
                iWitnessAsset asset = miWitnessAssets[mLastSelected];

                if (asset.getMediaType().equals("video"))
                {
                    url = iWitnessAsset.getVideoLink(asset);
                    suffix = "SAVEVIDEO";
                } else
                {
                    url = iWitnessAsset.getImageLink(asset);
                    suffix = "SAVEIMAGE";
                }
            }
        } else if (keyID == Constants.MENU_SETWALLPAPER)
        {
            if (mInMyPhotosView)
            {
                KickAppsAsset asset = mKickAppsAssets[mLastSelected];
                url = KickAppsAsset.getWallPaperImageLink(asset);
            } else
            {
                iWitnessAsset asset = miWitnessAssets[mLastSelected];
                url = iWitnessAsset.getWallPaperImageLink(asset);
            }

            suffix = "SETWALLPAPER";
        } else if (keyID == Constants.MENU_SHAREIMAGE)
        {
            if (mInMyPhotosView)
            {
                // Recorded now because shareImage runs only after the download completes and reads
                // it then.
                emailKickAppsAsset = mKickAppsAssets[mLastSelected];
            } else
            {
                emailAsset = miWitnessAssets[mLastSelected];
            }

            suffix = "SHAREIMAGE";
        }

        // A null link from the asset makes no request, so the action does nothing.
        if (url != null)
        {
            IWitnessImageFileConnection.request(url, this, suffix);
        }
    }

    /**
     * Consumes every touch that reaches this view, so none passes on to its parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return true;
    }

    public void postUpload(String uri, Bitmap bitmapPreview, Bitmap bitmapDisplay)
    {
    }

    /**
     * Reapplies the top frame and the details layout after an orientation change.
     */
    @Override
    public void reOrient()
    {
        updateTopFrame();
        reOrientDetailsScreen();
    }

    /**
     * Shows the photo upload form for a chosen file. The first call inflates the form and wires
     * its toggle, search view, cancel and submit buttons and category spinner. Later calls only
     * replace the preview and the file path. Either way the form is shown and the photo and
     * chooser frames are hidden.
     */
    public void receiveChosenPictureURI(String uri, Bitmap bitmapPreview, Bitmap bitmapDisplay)
    {
        if (llUploadPhotoDetails == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUploadPhotoDetails);
            llUploadPhotoDetails = (LinearLayout) vs.inflate();

            ((TextView) llUploadPhotoDetails.findViewById(R.id.tvUploadDetails))
                    .setText(getResources().getString(R.string.iwitness_upload_photo_details));

            ((ToggleButton) this.findViewById(R.id.tbUseCurrent))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Only turning the toggle on starts a lookup; turning it off leaves
                            // mUploadLocation as it was.
                            if (isChecked)
                            {
                                getMyLocation();
                            }
                        }
                    });

            // The search view queries through this view's data layer and reports picks to
            // OnNewLocation.
            LocationSearchView goToSearchView = (LocationSearchView) this.findViewById(R.id.tvManualLocation);

            goToSearchView.setDAL(mDal);

            goToSearchView.setNewLocationReceiver(this);

            ImageView imageViewChosen = (ImageView) llUploadPhotoDetails.findViewById(R.id.imageViewChosen);

            // With no preview bitmap, the image slot is removed from the layout rather than left
            // blank.
            if (bitmapDisplay != null)
            {
                imageViewChosen.setImageBitmap(bitmapDisplay);
                imageViewChosen.setVisibility(View.VISIBLE);
            } else
            {
                imageViewChosen.setVisibility(View.GONE);
            }

            ((TextView) llUploadPhotoDetails.findViewById(R.id.tvChosenURI)).setText(uri);

            Button btnCancel = (Button) llUploadPhotoDetails.findViewById(R.id.btnIWUDCancel);
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Returns to the photo source frame if it exists. When the file came straight
                    // from the chooser, that frame was never inflated.
                    llUploadPhotoDetails.setVisibility(View.GONE);
                    if (rlUploadPhoto != null)
                    {
                        rlUploadPhoto.setVisibility(View.VISIBLE);
                    }
                }
            });

            Button btnSubmit = (Button) llUploadPhotoDetails.findViewById(R.id.buttonUploadSubmit);
            btnSubmit.setOnClickListener(new View.OnClickListener()
            {
                // Checks in order that there is a title, a selected category, and both location
                // text and mUploadLocation. Each failure shows a centred hint and uploads nothing.
                // On success it opens the file, builds the form fields and admin tags, starts the
                // upload and shows the uploading frame.
                public void onClick(View v)
                {
                    String adminTags;
                    String categoryString;
                    TextView fileUriTextView = (TextView) llUploadPhotoDetails.findViewById(R.id.tvChosenURI);
                    EditText titleText = (EditText) llUploadPhotoDetails.findViewById(R.id.etTitle);
                    Spinner categorySpinner = (Spinner) llUploadPhotoDetails.findViewById(R.id.spinnerCategory);
                    TextView locationTextView = (TextView) llUploadPhotoDetails.findViewById(R.id.location);
                    EditText descriptionText = (EditText) llUploadPhotoDetails.findViewById(R.id.etDescription);
                    EditText tagText = (EditText) llUploadPhotoDetails.findViewById(R.id.etTags);
                    Context context = getContext();

                    if (titleText.getText().length() > 0)
                    {
                        Integer category = categorySpinner.getSelectedItemPosition();

                        if (category != Spinner.INVALID_POSITION)
                        {
                            if (!(locationTextView.getText().length() > 0) || mUploadLocation == null)
                            {
                                String hint = getResources().getString(R.string.iwitness_upload_location_error);
                                toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else
                            {
                                String fileUri = fileUriTextView.getText().toString();

                                // When the file cannot be opened, the error is logged and
                                // fileUploadStream stays null.
                                fileUploadStream = null;
                                try
                                {
                                    File file = new File(fileUri);
                                    fileUploadStream = new FileInputStream(file);
                                } catch (Exception ex)
                                {
                                    Log.e("WeatherController", "Error reading file: "
                                            + ex.toString());
                                }

                                // The spinner position indexes IW_CATEGORIES, so the spinner's
                                // array resource and that list must stay in the same order.
                                categoryString = Constants.IW_CATEGORIES.get(category);

                                Bundle params = new Bundle();
                                params.putString("name", titleText.getText().toString());
                                params.putString("category", categoryString);
                                // The country field is sent as the fixed value "1" whatever
                                // location is chosen.
                                params.putString("country", "1");

                                String location = "";

                                if (locationTextView.getText().length() > 0)
                                {
                                    location = locationTextView.getText().toString().trim();
                                }

                                if (location.length() > 0)
                                {
                                    // Text before the first comma becomes the city. The first word
                                    // after it, upper-cased, becomes the state: "Springfield, il
                                    // 62701" gives city "Springfield" and state "IL". Text without
                                    // a comma (a typed zip code) gives the city alone.
                                    String[] parts = location.split(",");
                                    params.putString("city", parts[0].trim());
                                    if (parts.length > 1)
                                        params.putString("state", parts[1].trim().split(" ")[0].trim()
                                                .toUpperCase().trim());
                                }

                                if (descriptionText.getText().length() > 0)
                                {
                                    params.putString("description", descriptionText.getText().toString());
                                }

                                if (tagText.getText().length() > 0)
                                {
                                    params.putString("tags", tagText.getText().toString());
                                }


                                // Location-based admin tags.
                                adminTags = "";
                                // mUploadLocation is set by now, from either the
                                // current-location toggle or the search view. Example: dma 524,
                                // country US, state GA, zip 30301 and type value 4 give
                                // "dma524,locidUSGA30301,loctype4,ustrue", lower-cased below to
                                // "dma524,locidusga30301,loctype4,ustrue".
                                adminTags += "dma" + mUploadLocation.getDma() + ",";
                                adminTags += "locid" + mUploadLocation.getCountryCode() + mUploadLocation.getState() + mUploadLocation.getZip() + ",";
                                adminTags += "loctype" + mUploadLocation.getType().getValue() + ",";

                                if (mUploadLocation.getCountryCode().toUpperCase().compareTo("US") == 0)
                                {
                                    adminTags += "ustrue";
                                }

                                // Adds ",v4g" only while the current time in epoch seconds is at
                                // or below the fixed cutoff and the controller allows new
                                // features.
                                if (System.currentTimeMillis() / 1000 <= 1325376000 && ControllerImpl.getInstance().canUseNewFeatures())
                                    adminTags += ",v4g";

                                // Lower-casing runs last, so every part of the tags, including the
                                // country, state and zip, goes out in lower case.
                                adminTags = adminTags.toLowerCase();

                                Log.i("WeatherController", "sAdminTags=" + adminTags);

                                // The result reaches KickAppsUploadListener, which closes the
                                // stream and restores the gallery.
                                mAsyncKickAppsRunner.uploadUserMedia("photo", params, fileUploadStream, adminTags,
                                        new KickAppsUploadListener(), "uploadMediaPhoto");

                                llUploadPhotoDetails.setVisibility(View.GONE);
                                uploadShowUploading();
                            }
                        } else
                        {
                            String hint = getResources().getString(R.string.iwitness_upload_category_error);
                            toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else
                    {
                        String hint = getResources().getString(R.string.iwitness_upload_title_error);
                        toast = Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    return;
                }
            });

            // The categories come from the iwitness_categories array resource.
            Spinner categorySpinner = (Spinner) llUploadPhotoDetails.findViewById(R.id.spinnerCategory);
            // Create an array adapter using the string array and a default
            // spinner layout
            // Apply the adapter to the spinner

            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.iwitness_categories, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(spinnerAdapter);

        } else
        {
            // Reuse path: the listeners are already wired, so only the preview and the path
            // change.
            ImageView imageViewChosen = (ImageView) llUploadPhotoDetails.findViewById(R.id.imageViewChosen);

            if (bitmapDisplay != null)
            {
                imageViewChosen.setImageBitmap(bitmapDisplay);
                imageViewChosen.setVisibility(View.VISIBLE);
            } else
            {
                imageViewChosen.setVisibility(View.GONE);
            }

            ((TextView) llUploadPhotoDetails.findViewById(R.id.tvChosenURI)).setText(uri);
        }

        llUploadPhotoDetails.setVisibility(View.VISIBLE);
        if (rlUploadPhoto != null)
        {
            rlUploadPhoto.setVisibility(View.GONE);
        }

        if (rlUploadChooser != null)
        {
            rlUploadChooser.setVisibility(View.GONE);
        }
    }

    /**
     * The video version of receiveChosenPictureURI, with the same inflate-once behaviour. Its
     * toggle and search view are looked up inside the video form. The constructor's location
     * receiver writes into this form while it is shown.
     */
    public void receiveChosenVideoURI(String uri, Bitmap bitmapDisplay)
    {
        if (llUploadVideoDetails == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUploadVideoDetails);
            llUploadVideoDetails = (LinearLayout) vs.inflate();
            ((TextView) llUploadVideoDetails.findViewById(R.id.tvUploadDetails))
                    .setText(getResources().getString(R.string.iwitness_upload_video_details));

            ImageView imageViewChosen = (ImageView) llUploadVideoDetails.findViewById(R.id.imageViewChosen);

            if (bitmapDisplay != null)
            {
                imageViewChosen.setImageBitmap(bitmapDisplay);
                imageViewChosen.setVisibility(View.VISIBLE);
            } else
            {
                imageViewChosen.setVisibility(View.GONE);
            }

            ((TextView) llUploadVideoDetails.findViewById(R.id.tvChosenURI)).setText(uri);

            Button btnCancel = (Button) llUploadVideoDetails.findViewById(R.id.btnIWUDCancel);
            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    llUploadVideoDetails.setVisibility(View.GONE);
                    if (rlUploadVideo != null)
                    {
                        rlUploadVideo.setVisibility(View.VISIBLE);
                    }
                }
            });

            ((ToggleButton) llUploadVideoDetails.findViewById(R.id.tbUseCurrent))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (isChecked)
                            {
                                getMyLocation();
                            }
                        }
                    });

            LocationSearchView goToSearchView = (LocationSearchView) llUploadVideoDetails.findViewById(R.id.tvManualLocation);

            goToSearchView.setDAL(mDal);

            goToSearchView.setNewLocationReceiver(this);

            Button btnSubmit = (Button) llUploadVideoDetails.findViewById(R.id.buttonUploadSubmit);
            btnSubmit.setOnClickListener(new View.OnClickListener()
            {
                // Applies the same checks, fields and admin tags as the photo form, but uploads
                // with type "video" and the tag "uploadMediaVideo", and does not log the admin
                // tags.
                public void onClick(View v)
                {
                    String adminTags;
                    Context context = IWitnessView.this.getContext();
                    String categoryString;

                    TextView fileUriTextView = (TextView) llUploadVideoDetails.findViewById(R.id.tvChosenURI);
                    EditText titleText = (EditText) llUploadVideoDetails.findViewById(R.id.etTitle);
                    Spinner categorySpinner = (Spinner) llUploadVideoDetails.findViewById(R.id.spinnerCategory);
                    TextView locationTextView = (TextView) llUploadVideoDetails.findViewById(R.id.location);
                    EditText descriptionText = (EditText) llUploadVideoDetails.findViewById(R.id.etDescription);
                    EditText tagText = (EditText) llUploadVideoDetails.findViewById(R.id.etTags);

                    if (titleText.getText().length() > 0)
                    {
                        Integer category = categorySpinner.getSelectedItemPosition();
                        if (category != Spinner.INVALID_POSITION)
                        {

                            if (!(locationTextView.getText().length() > 0) || mUploadLocation == null)
                            {
                                String hint = getResources().getString(R.string.iwitness_upload_location_error);
                                toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else
                            {
                                String fileUri = fileUriTextView.getText().toString();

                                fileUploadStream = null;
                                try
                                {
                                    File file = new File(fileUri);
                                    fileUploadStream = new FileInputStream(file);
                                } catch (Exception ex)
                                {
                                    // As in the photo form, a file that cannot be opened leaves
                                    // fileUploadStream null.
                                    Log.e("KickApps", "Error reading file " + ex.toString());
                                }

                                categoryString = Constants.IW_CATEGORIES.get(category);

                                Bundle params = new Bundle();
                                params.putString("name", titleText.getText().toString());
                                params.putString("category", categoryString);
                                params.putString("country", "1");

                                String location = "";

                                if (locationTextView.getText().length() > 0)
                                {
                                    location = locationTextView.getText().toString().trim();
                                }

                                if (location.length() > 0)
                                {
                                    String[] parts = location.split(",");
                                    params.putString("city", parts[0].trim());
                                    if (parts.length > 1)
                                        params.putString("state", parts[1].trim().split(" ")[0].trim()
                                                .toUpperCase().trim());
                                }

                                if (descriptionText.getText().length() > 0)
                                    params.putString("description", descriptionText.getText().toString());
                                if (tagText.getText().length() > 0)
                                    params.putString("tags", tagText.getText().toString());

                                adminTags = "";
                                adminTags += "dma" + mUploadLocation.getDma() + ",";
                                adminTags += "locid" + mUploadLocation.getCountryCode() + mUploadLocation.getState() + mUploadLocation.getZip() + ",";
                                adminTags += "loctype" + mUploadLocation.getType().getValue() + ",";

                                if (mUploadLocation.getCountryCode().toUpperCase().compareTo("US") == 0)
                                {
                                    adminTags += "ustrue";
                                }

                                if (System.currentTimeMillis() / 1000 <= 1325376000 && ControllerImpl.getInstance().canUseNewFeatures())
                                    adminTags += ",v4g";

                                adminTags = adminTags.toLowerCase();

                                // The result reaches KickAppsUploadListener like a photo upload.
                                mAsyncKickAppsRunner.uploadUserMedia("video", params, fileUploadStream, adminTags, new KickAppsUploadListener(), "uploadMediaVideo");

                                llUploadVideoDetails.setVisibility(View.GONE);
                                uploadShowUploading();
                            }
                        } else
                        {
                            String hint = getResources().getString(R.string.iwitness_upload_category_error);
                            toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else
                    {
                        String hint = getResources().getString(R.string.iwitness_upload_title_error);
                        toast = Toast.makeText(IWitnessView.this.getContext(), hint, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    return;
                }
            });

            Spinner categorySpinner = (Spinner) llUploadVideoDetails.findViewById(R.id.spinnerCategory);
            // Create an array adapter using the string array and a default
            // spinner layout
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.iwitness_categories, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(spinnerAdapter);

        } else
        {
            ImageView imageViewChosen = (ImageView) llUploadVideoDetails.findViewById(R.id.imageViewChosen);

            if (bitmapDisplay != null)
            {
                imageViewChosen.setImageBitmap(bitmapDisplay);
                imageViewChosen.setVisibility(View.VISIBLE);
            } else
            {
                imageViewChosen.setVisibility(View.GONE);
            }

            ((TextView) llUploadVideoDetails.findViewById(R.id.tvChosenURI)).setText(uri);
        }

        llUploadVideoDetails.setVisibility(View.VISIBLE);
        if (rlUploadVideo != null)
            rlUploadVideo.setVisibility(View.GONE);

        if (rlUploadChooser != null)
            rlUploadChooser.setVisibility(View.GONE);
    }

    /**
     * Saves a downloaded file under ".mp4" for video or ".jpg" otherwise. On success, a media scan
     * is started so the copy appears in the media store; on failure, only the error toast is
     * shown.
     */
    public void saveImage(File file, Context context, boolean isVideo)
    {
        String extension = isVideo ? ".mp4" : ".jpg";
        File dest = copyFileToSDCard(file, extension, context);
        if (dest == null)
        { // probably sdcard unmounted
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.iwitness_saveimage_error),
                    Toast.LENGTH_SHORT).show();
        } else
        {
            new SingleMediaScanner(context, dest);

            Toast.makeText(context,
                    context.getResources().getString(R.string.iwitness_saveimage_complete),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The loc argument is not read; the location always comes from the controller. The first call
     * runs init and loadInitialData and returns before posting mUpdateResults. Later calls reload
     * only when the location key changed, or there was no old location, and the Nearby chicklet is
     * selected.
     */
    public void setData(TwcLocations.TwcLocation loc)
    {
        TwcLocations.TwcLocation oldLoc = mLocation;

        mLocation = ControllerImpl.getInstance().getCurrentLoc();

        if (mViewHolder == null)
        {
            this.init();
            this.loadInitialData();
            return;
        } else
        {
            if (oldLoc == null || !oldLoc.getKey().equals(mLocation.getKey()))
            {
                Activity a = (Activity) this.getContext();
                int currId = (ControllerImpl.getChickletNavBar((Activity) this.getContext())
                        .getCurrentChickletId());
                if (currId == a.findViewById(R.id.NearByChicklet).getId())
                {
                    this.loadInitialData();
                }
            }
        }

        // A worker thread only posts mUpdateResults, so updateResultsInUI runs later on mHandler's
        // thread, the thread that created the view.
        new Thread()
        {
            @Override
            public void run()
            {
                mHandler.post(mUpdateResults);
            }
        }.start();
    }

    /**
     * Shows the My Photos, Nearby, Featured or category title. For a category chicklet with no
     * category chosen, the title is left unchanged.
     */
    public void setTitleText()
    {
        if (mInMyPhotosView)
        {
            mViewHolder.mCoverFlowTitle.setText(R.string.iwitness_myphotos_title);
        } else
        {
            if (ControllerImpl.getChickletNavBar((Activity) this.getContext()).getCurrentChickletId() == ((Activity) this
                    .getContext()).findViewById(R.id.NearByChicklet).getId())
            {
                mViewHolder.mCoverFlowTitle.setText(R.string.iwitness_nearby_title);
            } else if (ControllerImpl.getChickletNavBar((Activity) this.getContext()).getCurrentChickletId() == ((Activity) this
                    .getContext()).findViewById(R.id.FeaturedChicklet).getId())
            {
                mViewHolder.mCoverFlowTitle.setText(R.string.iwitness_featured_title);
            } else
            {
                if (iWitnessCategory != null)
                    mViewHolder.mCoverFlowTitle.setText(iWitnessCategory
                            + " "
                            + getResources().getString(R.string.iwitness_category_title));
            }
        }
    }

    /**
     * Clearing the category makes loadInitialData open the category dialog when the category
     * chicklet is selected.
     */
    public void triggerCategoryDialog()
    {
        iWitnessCategory = null;
        iWitnessCategoryWhich = -1;
        loadInitialData();
    }

    /**
     * Shows the item's title when the position is inside the active array, and always records the
     * position. The zoom header is built from position + 1, the "of" string and
     * mImageFiles.length: position 0 with 12 files gives 1, the "of" string, then 12.
     */
    public void updateHeader(int position)
    {
        if (mInMyPhotosView)
        {
            if (mKickAppsAssets != null && mKickAppsAssets.length > position
                    && mKickAppsAssets[position] != null)
            {
                mViewHolder.mCoverFlowTitle.setText(mKickAppsAssets[position].getTitle());
            }
        } else
        {
            if (miWitnessAssets != null && miWitnessAssets.length > position
                    && miWitnessAssets[position] != null)
            {
                mViewHolder.mCoverFlowTitle.setText(miWitnessAssets[position].getTitle());
            }
        }

        mCurrentPosition = position;
        mViewHolder.mZoomTitle.setText((position + 1) + " " + getResources().getString(R.string.of)
                + " " + mImageFiles.length);
    }

    /**
     * Hides the activity's top frame and closes the ad in zoom or details mode when in landscape,
     * and shows it in every other case.
     */
    public void updateTopFrame()
    {
        Activity me = (Activity) this.getContext();
        int currentOrientation = me.getResources().getConfiguration().orientation;

        LinearLayout topFrame = (LinearLayout) me.findViewById(R.id.topframe);
        if ((viewMode == Constants.ASSET_VIEW_ZOOM || viewMode == Constants.ASSET_VIEW_DETAIL)
                && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            topFrame.setVisibility(View.GONE);
            ControllerImpl.getInstance().closeOrmmaAd();
        } else
        {
            topFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the photo source frame once, with take-new and choose-from-library buttons; cancel
     * goes back to the chooser.
     */
    public void uploadPhoto()
    {
        if (rlUploadPhoto == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUploadPhoto);
            rlUploadPhoto = (RelativeLayout) vs.inflate();

            ((ImageView) rlUploadPhoto.findViewById(R.id.btnIWPCancel)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rlUploadPhoto.setVisibility(View.GONE);
                    rlUploadChooser.setVisibility(View.VISIBLE);
                }
            });

            ((Button) rlUploadPhoto.findViewById(R.id.buttonTakeNewPhoto)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    launchTakeNewPhoto();
                }
            });

            ((Button) rlUploadPhoto.findViewById(R.id.buttonChooseFromLibrary))
                    .setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            launchBrowsePicture();
                        }
                    });
        }

        rlUploadPhoto.setVisibility(View.VISIBLE);
        rlUploadChooser.setVisibility(View.GONE);
    }

    /**
     * Inflates the progress frame once. Its cancel button only changes visibility, and the upload
     * listener hides the frame again when the request ends.
     */
    public void uploadShowUploading()
    {
        if (rlUploadUploading == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUploadUploading);
            rlUploadUploading = (RelativeLayout) vs.inflate();

            ((ImageView) rlUploadUploading.findViewById(R.id.btnIWUCancel)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rlUploadUploading.setVisibility(View.GONE);
                    mViewHolder.mMainFrame.setVisibility(View.VISIBLE);
                }
            });
        }

        rlUploadUploading.setVisibility(View.VISIBLE);

        if (llUploadPhotoDetails != null)
            llUploadPhotoDetails.setVisibility(View.GONE);

        if (llUploadVideoDetails != null)
            llUploadVideoDetails.setVisibility(View.GONE);

    }

    /**
     * Inflates the chooser once. Without a camera, both buttons open the library pickers directly
     * instead of the source frames. Each call hides the gallery, shows the chooser and passes the
     * current configuration orientation to setRequestedOrientation.
     */
    public void uploadThis()
    {
        if (rlUploadChooser == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUpload);
            rlUploadChooser = (RelativeLayout) vs.inflate();

            ((ImageView) rlUploadChooser.findViewById(R.id.btnIWCancel)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rlUploadChooser.setVisibility(View.GONE);

                    mViewHolder.mMainFrame.setVisibility(View.VISIBLE);

                    // Cancelling releases the orientation request 5000 ms later, measured on the
                    // uptime clock, through mTimerHandler.
                    Runnable releaseOrientation = new Runnable()
                    {
                        public void run()
                        {
                            ((Activity) IWitnessView.this.getContext()).setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    };

                    long releaseAt = 5000 + SystemClock.uptimeMillis();
                    mTimerHandler.postAtTime(releaseOrientation, releaseAt);
                }
            });

            PackageManager pm = this.getContext().getPackageManager();
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

            Button takePicture = (Button) rlUploadChooser.findViewById(R.id.buttonUploadPhoto);
            if (hasCamera)
            {
                takePicture.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        uploadPhoto();
                    }
                });
            } else
            {
                takePicture.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        launchBrowsePicture();
                    }
                });
            }

            Button takeVideo = (Button) rlUploadChooser.findViewById(R.id.buttonUploadVideo);
            if (hasCamera)
            {
                takeVideo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        uploadVideo();
                    }
                });
            } else
            {
                takeVideo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        launchBrowseVideo();
                    }
                });
            }
        }

        mViewHolder.mMainFrame.setVisibility(View.GONE);
        rlUploadChooser.setVisibility(View.VISIBLE);

        Configuration config = getResources().getConfiguration();
        int currentOrientation = config.orientation;
        Log.i("Photo", "currentOrientation:" + currentOrientation);

        ((Activity) this.getContext()).setRequestedOrientation(currentOrientation);
    }

    /**
     * Inflates the video source frame once, with record and choose-from-library buttons; cancel
     * goes back to the chooser.
     */
    public void uploadVideo()
    {
        if (rlUploadVideo == null)
        {
            ViewStub vs = (ViewStub) findViewById(R.id.viewStubUploadVideo);
            rlUploadVideo = (RelativeLayout) vs.inflate();

            ((ImageView) rlUploadVideo.findViewById(R.id.btnIWVCancel)).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rlUploadVideo.setVisibility(View.GONE);
                    rlUploadChooser.setVisibility(View.VISIBLE);
                }
            });

            ((Button) rlUploadVideo.findViewById(R.id.buttonTakeNewVideo))
                    .setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            launchTakeNewVideo();
                        }
                    });

            ((Button) rlUploadVideo.findViewById(R.id.buttonChooseFromLibrary))
                    .setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            launchBrowseVideo();
                        }
                    });
        }

        rlUploadVideo.setVisibility(View.VISIBLE);
        rlUploadChooser.setVisibility(View.GONE);
    }

    /**
     * Handles the response to the "me" request on a background thread. It reads the email and
     * drops the Facebook objects, so the next connect starts fresh. It then creates the KickApps
     * client if needed, posts the progress toast to mHandler and requests a user token by email
     * plus the admin token. A missing email or an error response is logged, and no token is
     * requested.
     */
    public class FacebookRequestListener implements com.facebook.android.AsyncFacebookRunner.RequestListener
    {

        public void onComplete(String response, Object state)
        {
            try
            {
                // process the response here: (executed in background thread)
                JSONObject json = Util.parseJson(response);
                String _email = json.getString("email");

                mFacebook = null;
                mAsyncFacebookRunner = null;

                // do kickapps sign statements here
                if (mKickApps == null)
                {
                    mKickApps = new KickApps(KICKAPPS_SITEID, KICKAPPS_DEVELOPERKEY);
                    mAsyncKickAppsRunner = new AsyncKickAppsRunner(mKickApps);
                }

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(
                                getContext(),
                                getContext().getResources().getString(R.string.iwitness_login_signin_progress),
                                Toast.LENGTH_LONG).show();
                    }
                });
                // Username and password are null here; the token is requested by email instead.
                mAsyncKickAppsRunner.createToken(null, null, _email, false, new KickAppsRequestListener(),
                        "createToken");
                mAsyncKickAppsRunner.createToken(KICKAPPS_ADMINID, null, null, true,
                        new KickAppsRequestListener(), "createAdminToken");
            } catch (JSONException e)
            {
                Log.w("Facebook", "JSON Error in response");
            } catch (FacebookError e)
            {
                Log.w("Facebook", "Facebook Error: " + e.getMessage());
            }
        }

        public void onIOException(IOException e, Object state)
        {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
        }

        public void onFileNotFoundException(FileNotFoundException e, Object state)
        {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
        }

        public void onMalformedURLException(MalformedURLException e, Object state)
        {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
        }

        public void onFacebookError(FacebookError e, Object state)
        {
            Log.e("Facebook", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * After a successful login, asks for the profile with the name and email fields. Errors and
     * cancels show a toast and stop the sign-in.
     */
    private final class LoginDialogListener implements Facebook.DialogListener
    {

        public void onComplete(Bundle values)
        {
            Log.i("Facebook", "Login successful!");
            Bundle params = new Bundle();

            params.putString("fields", "name, email");
            mAsyncFacebookRunner.request("me", params, new FacebookRequestListener());
        }

        public void onFacebookError(FacebookError e)
        {
            Log.i("Facebook", "Login Facebook error!");
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        public void onError(DialogError e)
        {
            Log.i("Facebook", "Login Dialog error!");
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        public void onCancel()
        {
            Log.i("Facebook", "Login canceled!");
            Toast.makeText(getContext(), "Login canceled!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries the sign-in sequence. "createToken" marks the user signed in, resets the counts and
     * arrays and fetches the photos. The photo result replaces mKickAppsAssets and fetches the
     * videos. The video result is appended, and the title and first thumbnails are loaded. A new
     * listener is made for each request, and state changes are posted to mHandler.
     */
    public class KickAppsRequestListener implements AsyncKickAppsRunner.RequestListener
    {
        /**
         * Written on the callback thread and read by the posted toast.
         */
        private String displayErrorMessage;

        public void onComplete(Object content, final Object tag)
        {
            // process the response here: (executed in background thread)
            if (mInMyPhotosView)
            {
                // Media lists are handled only while My Photos is active. Any result other than
                // "getMediaVideo" is treated as the photo list.
                if (content instanceof KickAppsAsset[])
                {
                    if (tag.toString().equals("getMediaVideo"))
                    {
                        final KickAppsAsset[] videos = (KickAppsAsset[]) content;
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                videoCount = videos.length;
                                // The videos go after the photos, so 4 photos and 2 videos give
                                // positions 0 to 5, with the videos at 4 and 5.
                                mKickAppsAssets = concat(mKickAppsAssets, videos);

                                mImageFiles = new File[mKickAppsAssets.length];
                                mImageLargeThumbNailFiles = new File[mKickAppsAssets.length];
                                coverImageAdapter.notifyDataSetChanged();
                                String title = getResources().getString(R.string.iwitness_myphotos_title)
                                        + String
                                                .format(
                                                        getResources()
                                                                .getString(
                                                                        R.string.iwitness_myphotos_addition,
                                                                        imageCount, videoCount));
                                mViewHolder.mCoverFlowTitle.setText(title);
                                int i = 0;
                                for (KickAppsAsset asset : mKickAppsAssets)
                                {
                                    IWitnessImageFileConnection
                                            .request(KickAppsAsset.getthumb160X120(asset), IWitnessView.this,
                                                    "low" + i);
                                    i++;
                                    if (i > 5)
                                        break;
                                }
                            }
                        });
                    } else
                    {
                        final KickAppsAsset[] photos = (KickAppsAsset[]) content;
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                mKickAppsAssets = photos;
                                imageCount = mKickAppsAssets.length;
                                mImageFiles = new File[mKickAppsAssets.length];
                                mImageLargeThumbNailFiles = new File[mKickAppsAssets.length];
                                coverImageAdapter.notifyDataSetChanged();
                                // Videos are fetched only after the photos are stored, so that the
                                // concat above has the photos to append to.
                                mAsyncKickAppsRunner.getUserMedia("video", new KickAppsRequestListener(),
                                        "getMediaVideo");
                            }
                        });
                    }
                }
            }

            // Checked for every result, whatever its content type.
            if (tag.toString().equals("createToken"))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        mInMyPhotosView = true;
                        mInSignInFrame = false;
                        setTitleText();
                        mSignedIn = true;

                        mViewHolder.btnSignIn.setImageResource(R.drawable.user_sign_out);

                        rlSignIn.setVisibility(View.GONE);
                        mViewHolder.mMainFrame.setVisibility(View.VISIBLE);
                        ControllerImpl.getInstance().showAllNav(true);
                        imageCount = -1;
                        videoCount = -1;
                        // Three empty slots until the photo result sets the real size.
                        mImageFiles = new File[3];
                        mImageLargeThumbNailFiles = new File[3];
                        coverImageAdapter.notifyDataSetChanged();
                        mAsyncKickAppsRunner.getUserMedia("photo", new KickAppsRequestListener(),
                                "getMediaPhoto");
                    }
                });
            } else if (tag.toString().equals("createAdminToken"))
            {
                Bundle params = new Bundle();
                params.putString("name", "Outdoor today");
                params.putString("category", "Weather");
            }

        }

        /**
         * A null message is ignored, and any other is shown as a long toast on mHandler's thread.
         */
        public void onError(String errorMsg, Object tag)
        {
            if (errorMsg != null)
            {
                displayErrorMessage = errorMsg;

                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        Toast.makeText(getContext(), displayErrorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Ends an upload on both success and error. It closes the upload stream, releases the
     * orientation request 5000 ms later on the uptime clock, and posts the hiding of the progress
     * frame to mHandler. On success it also shows the content-reviewed hint, and on error the
     * failure hint.
     */
    public class KickAppsUploadListener implements AsyncKickAppsRunner.RequestListener
    {

        public void onComplete(Object content, Object tag)
        {
            // process the response here: (executed in background thread)
            if (content instanceof KickAppsAsset[])
            {
                int i = 0;
                for (KickAppsAsset asset : (KickAppsAsset[]) content)
                {
                    if (asset.getMediaType().equalsIgnoreCase("photo"))
                    {
                    }
                    i++;
                    if (i > 5)
                        break;
                }
            }

            if (tag.toString().equals("createToken"))
            {
                mAsyncKickAppsRunner.getUserMedia("photo", new KickAppsRequestListener(),
                        "getMediaPhoto");
            } else if (tag.toString().equals("createAdminToken"))
            {
                Bundle params = new Bundle();
                params.putString("name", "Outdoor today");
                params.putString("category", "Weather");
            }

            // Closed here because the form that opened it does not close it.
            if (fileUploadStream != null)
            {
                try
                {
                    fileUploadStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }


            Runnable releaseOrientation = new Runnable()
            {
                public void run()
                {
                    ((Activity) IWitnessView.this.getContext()).setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            };

            long releaseAt = 5000 + SystemClock.uptimeMillis();
            mTimerHandler.postAtTime(releaseOrientation, releaseAt);

            // Posted because this callback runs off the UI thread.
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    rlUploadUploading.setVisibility(View.GONE);
                    mViewHolder.mMainFrame.setVisibility(View.VISIBLE);

                    String hint = getResources().getString(R.string.iwitness_upload_content_reviewed);
                    toast = Toast.makeText(getContext(), hint, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }

        /**
         * The failure hint appears only when a message is given, but the progress frame is hidden
         * and the orientation released in every case.
         */
        @Override
        public void onError(String errorMsg, Object tag)
        {
            if (errorMsg != null)
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        rlUploadUploading.setVisibility(View.GONE);
                        mViewHolder.mMainFrame.setVisibility(View.VISIBLE);

                        String hint = getResources().getString(R.string.iwitness_upload_failed);
                        toast = Toast.makeText(getContext(), hint, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            Runnable releaseOrientation = new Runnable()
            {
                public void run()
                {
                    ((Activity) IWitnessView.this.getContext()).setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            };
            mTimerHandler.postAtTime(releaseOrientation, 5000 + SystemClock.uptimeMillis());

            if (fileUploadStream != null)
            {
                try
                {
                    fileUploadStream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            mHandler.post(new Runnable()
            {
                public void run()
                {
                    rlUploadUploading.setVisibility(View.GONE);
                    mViewHolder.mMainFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Adds one saved file to the media store. It connects when constructed, scans the file once
     * connected and disconnects when the scan completes.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context ctx, File file)
        {
            mFile = file;
            mMs = new MediaScannerConnection(getContext(), this);
            mMs.connect();
        }

        public void onMediaScannerConnected()
        {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri)
        {
            mMs.disconnect();
        }
    }

    /**
     * Holds the views that init looks up. mMainFrame and mainFrame are both bound to
     * iw_main_frame, so they refer to the same view.
     */
    class ViewHolder
    {
        ImageView btnSignIn;
        ImageView ivLogo;
        ImageView ivUpload;

        LinearLayout mMainFrame;
        LinearLayout mCoverFlowFrame;
        CoverFlow mCoverFlow;
        TextView mCoverFlowTitle;

        RelativeLayout mainViewHeader;
        RelativeLayout zoomViewHeader;

        Button ivGallery;

        Button ivDetails;
        Button ivBack;
        Button ivShare;

        TextView mZoomTitle;

        RelativeLayout detailsFrame;

        LinearLayout mainFrame;
    }

}
