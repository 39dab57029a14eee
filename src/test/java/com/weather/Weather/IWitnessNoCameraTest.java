/*
 * Checks that on a device without a camera the video upload button opens a library picker, and
 * that the form for a picked video can be cancelled. The test registers IWitnessUploadTest's media
 * provider under the media authority and writes a small file into external storage. It then signs
 * in a newly registered user, opens the upload screen, and delivers the picker's result as a
 * content URI that the provider maps to that file.
 */
package com.weather.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.weather.stub.server.LocalServerRule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Uploads on a device without a camera, where the upload buttons go straight to the library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.weather.kickapps")
public class IWitnessNoCameraTest {

    @Rule public final LocalServerRule server = new LocalServerRule();
    @Rule public final Device device = new Device();

    @Test
    public void aVideoFromTheLibraryCanBeLeftOnItsForm() throws Exception {
        Robolectric.setupContentProvider(IWitnessUploadTest.MediaStore.class, "media");
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_0003.3gp");
        clip.getParentFile().mkdirs();
        // A few bytes are enough for the file to exist at this path.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        Activity main = IWitnessTest.openIWitness(device);
        main.findViewById(R.id.iw_signin).performClick();
        device.settle();
        IWitnessTest.signIn(main, IWitnessTest.register(device, main), "pw1");
        device.waitFor(() -> IWitnessTest.title(main).startsWith("My photos"), 20000);

        main.findViewById(R.id.iw_upload).performClick();
        device.settle();
        main.findViewById(R.id.buttonUploadVideo).performClick();
        device.settle();
        // The last intent sent outside the app is the chooser; its wrapped EXTRA_INTENT must be
        // the GET_CONTENT request.
        Intent picker = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri item = Uri.parse("content://media/external/video/media/3");
        // The URI is mapped before the result is delivered, so the form can read the file through
        // the provider.
        IWitnessUploadTest.MediaStore.files.put(item, clip);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(item));
        device.settle();
        IWitnessUploadTest.find(main.getWindow().getDecorView(), R.id.btnIWUDCancel).performClick();
        device.settle();
        // After Cancel the form's button is no longer found in the window.
        assertNull(IWitnessUploadTest.find(main.getWindow().getDecorView(), R.id.btnIWUDCancel));
    }
}
