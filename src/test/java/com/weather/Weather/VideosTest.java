/*
 * Opens the Videos chicklet for Denver on a landscape device, plays the first entry in the app's
 * video player, and checks the result through Robolectric's shadows. Playback is driven by hand:
 * the test calls the VideoView's prepared and completion listeners and sets the duration and
 * position itself. Beacons reach the local server and are counted by path and place, before and
 * after playing, so that only the increase is checked. The Wi-Fi test sets the active network
 * before the chicklet opens, so the app picks the stream from the start.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.weather.Weather.activity.twcVideoPlayer;
import com.weather.stub.server.LocalServerRule;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/** The Videos chicklet: the news feed's videos and the place's forecast video, played by the app's player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class VideosTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    /**
     * The search must finish showing "Denver" before the chicklet is tapped, and the list is read
     * only once "Local Video" has been drawn.
     */
    private ListView openVideos() {
        StartTest.launchAndAnswerEula(device, DialogInterface.BUTTON_POSITIVE);
        device.search("Denver");
        device.waitFor(() -> device.texts().contains("Denver"), 10000);
        device.top().findViewById(R.id.VideosChickletButton).performClick();
        device.waitFor(() -> device.texts().contains("Local Video"), 15000);
        return (ListView) device.top().findViewById(R.id.video_list);
    }

    /**
     * Counts recorded beacons for one kind and this place; for "videomid" a match contains
     * "/beacon/videomid?" and "loc=1%3AUSCO0105", where %3A is a URL-encoded colon. The trailing
     * "?" keeps one kind's name from matching a longer one.
     */
    private static int count(String kind) throws Exception {
        int n = 0;
        for (String beacon : LocalServerRule.beacons()) {
            n += beacon.contains("/beacon/" + kind + "?") && beacon.contains("loc=1%3AUSCO0105") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void listsTheFeedAndPlaysTheLocalVideoWithItsBeacons() throws Exception {
        ListView list = openVideos();
        // The place's forecast video first, then the server's feed.
        assertTrue(list.getCount() > 1);
        assertEquals("Local Video", ((TextView) list.getChildAt(0).findViewById(R.id.video_description)).getText());
        ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.video_icon);
        device.waitFor(() -> thumbnail.getDrawable() != null, 10000);
        assertEquals(180, thumbnail.getDrawable().getIntrinsicWidth());
        // beacons() is a static call, so earlier beacons may already be counted; each count is
        // taken before playing and only the increase is checked.
        int[] before = {count("videostart"), count("videomid"), count("videoend")};

        Activity main = device.top();
        list.performItemClick(list.getChildAt(0), 0, 0);
        twcVideoPlayer player = device.activity(twcVideoPlayer.class);
        // Starting the player makes the main activity ask for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        ShadowAudioManager audio = shadowOf((AudioManager) player.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        // The player asks for transient audio focus, which it is expected to give up when playback
        // ends (checked below).
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);

        // The device's player: prepared, played past half way, then done.
        VideoView view = (VideoView) player.findViewById(R.id.video);
        ShadowVideoView video = shadowOf(view);
        device.waitFor(() -> video.getVideoURIString() != null, 10000);
        assertEquals("http://video.cdn.example/v/mobile-3gp/google/denver.3gp", video.getVideoURIString());
        // The player's prepared listener is called by hand, since Robolectric plays no media; it
        // is expected to start playback and send the start beacon.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        device.waitFor(() -> count("videostart") > before[0], 10000);
        video.setDuration(60000);
        // 31000 ms of a 60000 ms video is just past the halfway point at 30000 ms, which is what
        // the mid beacon needs.
        view.seekTo(31000);
        // Running a second of queued main-looper work lets the player's posted work see the new
        // position.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Calling the completion listener by hand ends playback, which should send the end beacon
        // and close the player.
        video.getOnCompletionListener().onCompletion(null);
        device.waitFor(() -> count("videomid") > before[1] && count("videoend") > before[2], 10000);
        device.settle();

        assertEquals(main, device.top());
        assertTrue(list.isShown());
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
        // Exactly one beacon of each kind per play: none is repeated.
        assertEquals(before[0] + 1, count("videostart"));
        assertEquals(before[1] + 1, count("videomid"));
        assertEquals(before[2] + 1, count("videoend"));
    }

    @Test
    public void onWifiTheHdFeedIsPlayed() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network set as the active one before the chicklet opens decides which
        // stream is chosen.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        ListView list = openVideos();
        // Clicking position 0 without a row view is enough to start the player.
        list.performItemClick(null, 0, 0);
        // The player's intent carries the stream URL as its action; on Wi-Fi it is the MP4 feed
        // rather than the 3GP one.
        assertEquals("http://video.cdn.example/v/mrss/forecasts/denver.mp4",
                device.activity(twcVideoPlayer.class).getIntent().getAction());
    }
}
