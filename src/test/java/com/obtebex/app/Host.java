/*
 * Drives activities with Robolectric as the system would. start pushes a controller and its
 * request code onto two parallel lists, and runUntil steps real time in 20 ms slices, advancing
 * the main looper by the same amount. Between slices, follow starts whatever the top activity
 * launched and removes finished activities, handing a result to the one below when a request code
 * was given. The constructor grants every permission the manifest requests and reports Wi-Fi
 * connected before anything is launched.
 */
package com.obtebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kongzue.dialogx.DialogX;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the launcher: the manifest's permissions granted, Wi-Fi
 * connected, and the activity stack (what the app starts is started, a finished activity hands its
 * result back), while the main looper runs as real time passes.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Same index as stack; -1 means the activity was not started for a result.
     */
    private final List<Integer> requestCodes = new ArrayList<>();

    public Host() throws Exception {
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        wifi(true);
        // DialogX follows the resumed activity through the lifecycle callbacks this registers; its
        // fallback reads ActivityThread records, which Robolectric doesn't mark paused.
        DialogX.init(app);
    }

    /**
     * Sets the Wi-Fi network info and the active network info to the same connected or
     * disconnected entry, so code reading either one sees the same state.
     */
    public void wifi(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, int requestCode) {
        try {
            // The intent must name its component, because the class is loaded from that name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // CLEAR_TASK destroys the whole stack first; otherwise the old top is paused and
            // stopped, as when a new screen covers it.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                close();
            } else if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requestCodes.add(requestCode);
            // setup takes the new activity through create, start and resume, so it is the resumed
            // top on return.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys every activity, as the system does when the task goes away. */
    public void close() {
        while (!stack.isEmpty()) {
            remove(stack.size() - 1);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets ms of real time pass with the main looper running. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs until cond holds (true) or ms of real time have passed (false). */
    public boolean runUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            follow();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The real sleep lets background threads progress, and idling the looper by the same
            // 20 ms runs posted work that has come due, such as delayed handlers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        follow();
        return cond.getAsBoolean();
    }

    private void follow() {
        if (stack.isEmpty()) {
            return;
        }
        // Only the first queued launch is followed; clearing the queue drops any others.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(top()).clearNextStartedActivities();
            start(next.intent, next.requestCode);
        }
        // Walks from the top down, so removing index i leaves the lower indices unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                int requestCode = requestCodes.get(i);
                Intent started = activity.getIntent();
                int resultCode = shadowOf(activity).getResultCode();
                Intent data = shadowOf(activity).getResultIntent();
                remove(i);
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    // A result goes back only when the finished activity was started with a
                    // request code of 0 or more; either way, the activity below is then restarted
                    // and resumed.
                    if (requestCode >= 0) {
                        shadowOf(below.get()).receiveResult(started, resultCode, data);
                    }
                    below.restart().resume();
                }
            }
        }
    }

    private void remove(int i) {
        ActivityController<? extends Activity> controller = stack.remove(i);
        requestCodes.remove(i);
        Activity activity = controller.get();
        // An activity that is already destroyed needs no more lifecycle steps.
        if (activity.isDestroyed()) {
            return;
        }
        // After the removal, i equal to the size means the activity was the top, the only one
        // still resumed; lower ones were paused and stopped when they were covered.
        if (i == stack.size()) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    /** The texts of the visible TextViews (buttons included) under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
