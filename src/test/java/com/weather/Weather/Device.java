package com.weather.Weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.Weather.activities.WeatherMainActivity;
import com.weather.dal.net.TwcConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric: launches the launcher activity, starts
 * the activities the app asks for (by component or by the manifest's intent filters), hands results
 * back to the caller when an activity finishes, and runs the main looper while the app's worker
 * threads and the local server answer. Intents no app component handles (browser, mail) are kept
 * in {@link #outside}.
 */
public class Device extends ExternalResource {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<IntentForResult> requests = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the app from its launcher icon, following the activities it starts. */
    public Device launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), WeatherMainActivity.class));
    }

    /** Starts what the intent names, as a widget host or the status bar does, following on. */
    public Device launch(Intent intent) {
        start(intent, null);
        follow();
        return this;
    }

    /** Starts the test as a new process: no network watch of an earlier test's process is left. */
    @Override
    protected void before() {
        ReflectionHelpers.setStaticField(TwcConnectivityManager.class, "INSTANCE", null);
    }

    /** Ends the test as the process would end: every running activity is destroyed, top first. */
    @Override
    protected void after() {
        while (!stack.isEmpty()) {
            requests.set(stack.size() - 1, null);
            finish(stack.size() - 1);
        }
    }

    public Activity top() {
        follow();
        return stack.get(stack.size() - 1).get();
    }

    /** True when no activity of the app runs any more. */
    public boolean closed() {
        follow();
        return stack.isEmpty();
    }

    /** The newest running activity of that class. */
    public <T extends Activity> T activity(Class<T> type) {
        follow();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).get())) {
                return type.cast(stack.get(i).get());
            }
        }
        throw new AssertionError("no running " + type.getSimpleName());
    }

    /** Runs the main looper for a while, following started and finished activities. */
    public void settle() {
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public void waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                follow();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    if (timeoutMs >= 1000) {
                        throw new AssertionError("timed out waiting; top is " + (stack.isEmpty() ? "none" : top()));
                    }
                    return;
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper, starts what was asked for and hands back the results of finished activities. */
    public void follow() {
        for (boolean moved = true; moved; ) {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                if (next != null) {
                    start(next.intent, next.requestCode >= 0 ? next : null);
                    moved = true;
                    break;
                }
            }
            for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    finish(i);
                    moved = true;
                }
            }
        }
    }

    /** Presses the back key on the top activity. */
    public void back() {
        top().onBackPressed();
        follow();
    }

    /** Finishes an outside activity (one of {@link #outside}) with a result, as its app would. */
    public void answer(Intent asked, int resultCode, Intent data) {
        shadowOf(top()).receiveResult(asked, resultCode, data);
        follow();
    }

    private void start(Intent intent, IntentForResult request) {
        Class<? extends Activity> type = resolve(intent);
        if (type == null) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        finish(stack.size() - 1);
                    }
                    stack.get(i).newIntent(intent);
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        requests.add(request);
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void finish(int i) {
        ActivityController<? extends Activity> controller = stack.remove(i);
        IntentForResult request = requests.remove(i);
        Activity done = controller.get();
        controller.pause().stop().destroy();
        if (i > 0 && i == stack.size()) {
            ActivityController<? extends Activity> caller = stack.get(i - 1);
            if (request != null) {
                shadowOf(caller.get()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
            if (!stack.isEmpty()) {
                caller.resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        try {
            return name == null ? null : (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the text into the shown location field, presses Enter and picks the first choice, as a user does. */
    public void search(String text) {
        // What the app does on coming back lands first: its place list's change broadcast, sent
        // from a thread of its own, empties this field, and a user types after that.
        settle();
        AutoCompleteTextView field = (AutoCompleteTextView) top().findViewById(R.id.location);
        field.requestFocus();
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0, 30000);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
    }

    /**
     * Taps the view (one whose tap opens a context menu) and picks the menu item with that title;
     * returns the title of the item that was checked before.
     */
    public String contextMenu(int viewId, String title) {
        top().findViewById(viewId).performClick();
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        String checked = null;
        for (int i = 0; i < list.getCount(); i++) {
            MenuItem item = (MenuItem) list.getItemAtPosition(i);
            if (item.isChecked()) {
                checked = item.getTitle().toString();
            }
            if (item.getTitle().toString().equals(title)) {
                list.performItemClick(null, i, i);
            }
        }
        menu.dismiss();
        settle();
        return checked;
    }

    /** The texts the top activity's window shows, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the top activity's window into a PNG (needs native graphics). */
    public File picture(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
