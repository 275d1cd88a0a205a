package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the editing screens the way the app does and works their rows. */
final class EditScreens {

    private EditScreens() {}

    /** Runs the main looper (and its timers) while the services' worker threads do their part. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** Starts the activity that the manifest gives the intent, and waits until it shows the view. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent, final int readyViewId) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        final T activity = Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent)
                .setup().get();
        waitFor(() -> activity.findViewById(readyViewId) != null);
        return activity;
    }

    static <T extends View> T find(View root, Class<T> type, String key) {
        if (type.isInstance(root) && (key == null || key.equals(((AnyConnectPreference) root).GetKey()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AnyConnectPreference row(Activity activity, String key) {
        return find(activity.getWindow().getDecorView(), AnyConnectPreference.class, key);
    }

    /** Clicks the text row and types the text into its dialog, then OK. */
    static void type(Activity activity, String key, String text) {
        row(activity, key).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row and picks the entry at the index. */
    static void choose(Activity activity, String key, int index) {
        row(activity, key).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
