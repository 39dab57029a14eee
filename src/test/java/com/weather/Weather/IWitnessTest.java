/*
 * Tests the iWitness chicklet from end to end. openIWitness reaches the Nearby feed; titles reads
 * the cover flow's feed through IWitnessView's static asset lookup until it returns null;
 * openDetails taps an item by its title to zoom and then opens its details. register posts a
 * sign-up form to the URL that the Register button sends outside the app and returns a new user
 * name, which signIn then types in; IWitnessNoCameraTest also uses both. The Wallpapers shadow
 * keeps the bitmap decoded from the stream set as wallpaper, so the context-menu test can check
 * its width.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.View.CoverFlow;
import com.weather.Weather.View.IWitnessView;
import com.weather.Weather.activity.iWitnessHelpActivity;
import com.weather.stub.server.LocalServerRule;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The iWitness chicklet (photo and video reports) against the local server: the Nearby, Featured
 * and Category feeds in the cover flow, zoom and details, the picture's context menu, help, and
 * the media service's sign-in. IWitnessUploadTest uploads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = IWitnessTest.Wallpapers.class)
public class IWitnessTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /** The device's wallpaper service (Robolectric's own stand-in for it fails to load at this SDK). */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static, so the test can read the bitmap after the app sets it; each new set replaces it.
         */
        static Bitmap wallpaper;

        @Implementation
        protected void setStream(InputStream data) {
            wallpaper = BitmapFactory.decodeStream(data);
        }
    }

    /** Starts the app on Atlanta and taps the iWitness chicklet; returns once the Nearby feed is in. */
    static Activity openIWitness(Device device) {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Atlanta");
        Activity main = device.top();
        // Waits for the chicklet bar before tapping the iWitness chicklet in it.
        device.waitFor(() -> main.findViewById(R.id.chickletNavBar).isShown(), 20000);
        main.findViewById(R.id.IWitChickletButton).performClick();
        device.waitFor(() -> titles().contains("Storm over Midtown"), 20000);
        return main;
    }

    /** The titles of the feed the cover flow shows, in its order. */
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Indexes from 0 until the first null asset, so the list follows the feed's order.
        for (int i = 0; IWitnessView.getiWitnessAsset(i) != null; i++) {
            titles.add(IWitnessView.getiWitnessAsset(i).getTitle());
        }
        return titles;
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.iw_coverflow_title)).getText().toString();
    }

    /** Registers a new user on the page the sign-in frame's Register button opens, as a person does there. */
    static String register(Device device, Activity main) throws Exception {
        main.findViewById(R.id.iw_signin_btnRegister).performClick();
        device.settle();
        // Register sends a VIEW intent outside the app; its URL is read and the form is posted to
        // it directly.
        Intent page = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // nanoTime in base 36 gives each run a new user name, so one registration does not meet an
        // earlier one.
        String user = "stormwatcher" + Long.toString(System.nanoTime(), 36);
        HttpURLConnection form = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("userName=" + user + "&password=pw1").getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response means the user now exists with the password pw1.
        assertEquals(200, form.getResponseCode());
        return user;
    }

    static void signIn(Activity main, String user, String password) {
        ((TextView) main.findViewById(R.id.iw_signin_username)).setText(user);
        ((TextView) main.findViewById(R.id.iw_signin_password)).setText(password);
        main.findViewById(R.id.iw_signin_btnSignIn).performClick();
    }

    private static void backKey(Activity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the feed's item of that title (zoom), then Details. */
    private static int openDetails(Device device, Activity main, String title) {
        CoverFlow flow = (CoverFlow) main.findViewById(R.id.iw_coverflow);
        // The item's index in titles is also its position in the cover flow.
        int position = titles().indexOf(title);
        flow.performItemClick(null, position, position);
        main.findViewById(R.id.iw_zoom_details).performClick();
        device.settle();
        // Returned so the caller can check the zoom title, which counts from position + 1.
        return position;
    }

    @Test
    public void nearbyShowsThePlacesPhotosZoomedAndInDetail() {
        Activity main = openIWitness(device);
        assertEquals("Nearby", title(main));
        assertFalse(titles().contains("Rough surf")); // a Miami photo
        // Each item is sized from the cover flow's height and shows its downloaded thumbnail.
        CoverFlow flow = (CoverFlow) main.findViewById(R.id.iw_coverflow);
        // The flow's adapter holds as many items as the feed has titles.
        assertEquals(titles().size(), flow.getAdapter().getCount());
        View item = flow.getChildAt(0);
        device.waitFor(() -> ((ImageView) item.findViewById(R.id.assetThumbnail)).getDrawable() != null, 20000);
        assertTrue(item.getHeight() > 0);
        // An item is three fifths of the flow's height, using integer division; for example, a 500
        // px flow gives 300 px.
        assertEquals(flow.getHeight() * 3 / 5, item.getHeight());

        int position = openDetails(device, main, "Storm over Midtown");
        assertTrue(device.texts().containsAll(Arrays.asList("Storm over Midtown",
                "Shelf cloud rolling in before the storm.", "Atlanta, GA", "By peachstate_skies", "Clouds")));
        backKey(main); // details -> zoom
        // The zoom title counts from 1; for example, position 0 in a feed of 4 reads 1 of 4.
        assertEquals((position + 1) + " of " + titles().size(),
                ((TextView) main.findViewById(R.id.iw_zoom_title)).getText().toString());
        assertTrue(main.findViewById(R.id.iw_zoom_headerframe).isShown());
        backKey(main); // zoom -> cover flow
        assertEquals("Nearby", title(main));
    }

    @Test
    public void featuredAndCategoryFeeds() {
        Activity main = openIWitness(device);
        main.findViewById(R.id.FeaturedChicklet).performClick();
        device.waitFor(() -> titles().contains("Rough surf"), 20000);
        assertEquals("Featured", title(main));
        assertTrue(titles().containsAll(Arrays.asList("Storm over Midtown", "First snow")));
        // Featured holds only chosen items, so a Nearby title such as Evening lightning is absent.
        assertFalse(titles().contains("Evening lightning"));

        main.findViewById(R.id.Chicklet).performClick();
        device.settle();
        // The category chicklet opens a list dialog, and position 1 must be Clouds.
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Clouds", categories.getItemAtPosition(1));
        categories.performItemClick(null, 1, 1);
        device.waitFor(() -> titles().contains("Storm over Midtown"), 20000);
        assertEquals("Clouds Photos", title(main));
        assertFalse(titles().contains("First snow"));
    }

    @Test
    public void contextMenuSavesSetsWallpaperAndShares() {
        // Saving needs the external storage to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = openIWitness(device);
        openDetails(device, main, "Storm over Midtown");
        pickFromMenu(main, "Save picture");
        device.waitFor(() -> "Picture saved".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The saved picture is the first entry in the external storage directory.
        assertTrue(Environment.getExternalStorageDirectory().list()[0].endsWith(".jpg"));

        pickFromMenu(main, "Set as wallpaper");
        device.waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The wallpaper check goes through the Wallpapers shadow, which decoded what the app
        // wrote.
        assertEquals(730, Wallpapers.wallpaper.getWidth());

        pickFromMenu(main, "Share picture");
        device.waitFor(() -> !device.outside.isEmpty(), 20000);
        // Share goes out as a chooser, and the SEND intent is wrapped inside it.
        Intent share = device.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Title: Storm over Midtown\n"));
        // The attached stream's path must point to a file that is not empty.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** The details screen's Share button opens the picture's context menu; picks the item. */
    private void pickFromMenu(Activity main, String item) {
        main.findViewById(R.id.iw_details_share_button).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Menu items are compared by their string form, and every match is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        device.settle();
    }

    @Test
    public void signInListsMyMediaAndSignsOut() throws Exception {
        Activity main = openIWitness(device);
        main.findViewById(R.id.iw_signin).performClick();
        // No Facebook service exists: its sign-in error reaches the user.
        main.findViewById(R.id.iw_signin_fbconnect).performClick();
        device.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No sign-in service is available"));

        String user = register(device, main);
        signIn(main, user, "wrong");
        // A wrong password gives a toast that names the user.
        device.waitFor(() -> ("Invalid password for user " + user).equals(ShadowToast.getTextOfLatestToast()), 20000);
        signIn(main, user, "pw1");
        // A newly registered user has no media, so both counts are 0.
        device.waitFor(() -> title(main).equals("My photos (0 photos, 0 videos)"), 20000);

        main.findViewById(R.id.iw_signin).performClick(); // signs out
        device.waitFor(() -> title(main).equals("Nearby") && titles().contains("Storm over Midtown"), 20000);
    }

    @Test
    public void helpShowsTheContactEntry() {
        Activity main = openIWitness(device);
        main.findViewById(R.id.iw_signin).performClick();
        main.findViewById(R.id.iw_signin_btnHelp).performClick();
        ListView list = device.activity(iWitnessHelpActivity.class).getListView();
        // Both texts of the contact entry must be on screen before it is found and clicked.
        assertTrue(device.texts().containsAll(Arrays.asList("Contact us", "Send us an e-mail")));
        for (int i = 0; i < list.getCount(); i++) {
            // The rows are preferences; the contact row is found by its key.
            if ("iwitness_contact".equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        device.settle();
        // The contact click sends a mailto VIEW intent outside the app.
        Intent mail = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:iwitness@provider.example", mail.getDataString());
    }
}
