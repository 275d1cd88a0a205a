package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: starts the tool screens the way Android starts the app's intents, and reads them. */
final class ToolsScreens {
    private ToolsScreens() {
    }

    /** Starts the manifest activity that answers the intent, as Android does for an implicit intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent.getAction(), info);
        Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(intent)).setup();
        return controller.get();
    }

    /** The activity that the screen started for a result, started in its turn. */
    static <T extends Activity> T startNext(Activity from, int requestCode) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(next);
        assertTrue(requestCode == next.requestCode);
        return start(next.intent);
    }

    /** Hands the result of the finished activity back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // the intent as the screen sent it, before it was resolved to the activity
        Intent sent = new Intent(finished.getIntent()).setComponent(null);
        shadowOf(from).receiveResult(sent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VPN service as a screen of the app gets it, once it is ready. */
    static IVpnService vpnService() throws Exception {
        final IVpnService[] service = new IVpnService[1];
        new ServiceConnectionManager(new ServiceConnectionCB(RuntimeEnvironment.getApplication()) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                service[0] = vpnService;
            }
        }).Activate();
        waitFor(() -> service[0] != null);
        return service[0];
    }

    /** Runs the main looper while the service and worker threads do their part, until done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The texts of the visible text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
