package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.weather.stub.server.LocalServerRule;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploads to the media service from the iWitness chicklet against the local server: a photo
 * picked from the library and a video from the camera, the system's picker and camera answered as
 * a device does. The media client reads the device's clock (instrumented), so hours can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.weather.kickapps")
public class IWitnessUploadTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /** The device's media store as the gallery and camera apps leave it: each item's file. */
    public static class MediaStore extends ContentProvider {
        static final Map<Uri, File> files = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
            File file = files.get(uri);
            if (file != null) {
                cursor.addRow(new Object[] {uri.getLastPathSegment(), file.getName(), file.getPath()});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity main;

    /** The shown view of that id (the photo and video panels and forms share ids). */
    private View find(int id) {
        return find(main.getWindow().getDecorView(), id);
    }

    static View find(View view, int id) {
        if (!view.isShown() || view.getId() == id) {
            return view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(int id) {
        find(id).performClick();
        device.settle();
    }

    /** Answers the system app the app asked last (picker or camera) with a new item of the media store. */
    private void answer(String action, String uri, File file) {
        Intent request = device.outside.get(device.outside.size() - 1);
        if (request.hasExtra(Intent.EXTRA_INTENT)) { // a chooser
            request = request.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(action, request.getAction());
        MediaStore.files.put(Uri.parse(uri), file);
        shadowOf(main).receiveResult(device.outside.get(device.outside.size() - 1), Activity.RESULT_OK,
                new Intent().setData(Uri.parse(uri)));
        device.settle();
    }

    /** Types the place into the shown form's location field and picks the first suggestion. */
    private AutoCompleteTextView pick(String place) {
        AutoCompleteTextView field = (AutoCompleteTextView) find(R.id.tvManualLocation).findViewById(R.id.location);
        field.setText(place);
        device.waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0, 20000);
        field.setListSelection(0);
        field.performCompletion();
        device.waitFor(() -> field.getThreshold() == 100, 20000); // it stops suggesting once the place is in
        return field;
    }

    private void submit() {
        int toasts = ShadowToast.shownToastCount();
        tap(R.id.buttonUploadSubmit);
        device.waitFor(() -> ShadowToast.shownToastCount() > toasts, 20000);
        assertEquals("Thank you! Your upload will be shown once it has been reviewed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFromLibraryAndVideoFromCameraBecomeMyMediaAndNearbyReports() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStore.class, "media");
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File clip = new File(photo.getParentFile(), "VID_0002.3gp");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});

        main = IWitnessTest.openIWitness(device);
        tap(R.id.iw_signin);
        String user = IWitnessTest.register(device, main);
        IWitnessTest.signIn(main, user, "pw1");
        device.waitFor(() -> IWitnessTest.title(main).startsWith("My photos"), 20000);

        tap(R.id.iw_upload);
        tap(R.id.buttonUploadPhoto);
        // An item gone from the media store since the picker listed it gives a form with no file.
        tap(R.id.buttonChooseFromLibrary);
        answer(Intent.ACTION_GET_CONTENT, "content://media/external/images/media/9", null);
        assertEquals("", ((TextView) find(R.id.tvChosenURI)).getText().toString());
        tap(R.id.btnIWUDCancel);
        tap(R.id.buttonChooseFromLibrary);
        answer(Intent.ACTION_GET_CONTENT, "content://media/external/images/media/1", photo);
        tap(R.id.buttonUploadSubmit);
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        String photoTitle = "Hail on the deck " + user;
        ((TextView) find(R.id.etTitle)).setText(photoTitle);
        tap(R.id.buttonUploadSubmit);
        assertEquals("Please enter a location", ShadowToast.getTextOfLatestToast());
        // A place typed but not picked from the suggestions is no place either.
        ((TextView) find(R.id.tvManualLocation).findViewById(R.id.location)).setText("Golden, CO");
        ShadowToast.reset();
        tap(R.id.buttonUploadSubmit);
        assertTrue(ShadowToast.showedToast("Please enter a location"));
        pick("Atlanta").setText("30303"); // a place picked, then its zip code typed over it
        submit();

        // Hours later (a media service session lasts two), a video from the camera, placed in New York.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        tap(R.id.iw_upload);
        tap(R.id.buttonUploadVideo);
        tap(R.id.buttonTakeNewVideo);
        answer("android.media.action.VIDEO_CAPTURE", "content://media/external/video/media/2", clip);
        String videoTitle = "Funnel cloud " + user;
        ((TextView) find(R.id.etTitle)).setText(videoTitle);
        // The device's location fills in the form; the user then picks another place over it.
        tap(R.id.tbUseCurrent);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.75);
        fix.setLongitude(-84.39);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        TextView place = (TextView) find(R.id.tvManualLocation).findViewById(R.id.location);
        device.waitFor(() -> place.getText().toString().startsWith("Atlanta"), 20000);
        place.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pick("New York");
        submit();

        // Signed out: Atlanta's nearby reports (fetched anew, hours on) hold the photo, not the video.
        tap(R.id.iw_signin);
        device.waitFor(() -> IWitnessTest.titles().contains(photoTitle), 20000);
        assertFalse(IWitnessTest.titles().contains(videoTitle));
        // Signed in again, both are the user's media.
        tap(R.id.iw_signin);
        tap(R.id.iw_signin_btnSignIn);
        device.waitFor(() -> IWitnessTest.title(main).equals("My photos (1 photos, 1 videos)"), 20000);
    }
}
