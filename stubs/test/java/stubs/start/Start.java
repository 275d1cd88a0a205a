/*
 * Starts the manifest's first launcher activity, then idles the main looper about every 20 ms
 * until no ProgressDialog is showing and a visible CompoundButton appears, or until 60 s pass. It
 * then prints the visible texts of the activity and its shown dialogs and draws them into
 * target/screen.png.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's launcher and screen: starts the app the way a phone does (the
 * Application from the manifest, the launcher activity from the manifest, the host stand-ins
 * registered in robolectric.properties), runs the main looper until the screen has settled (no
 * spinner up, a switch shown), prints the texts shown and writes target/screen.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final long SETTLE_MILLIS = 60000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        // Only the first matching launcher activity is started, while a phone's launcher offers
        // every activity that answers this intent.
        ActivityInfo info = launchers.get(0).activityInfo;
        launch.setClassName(info.packageName, info.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("Launcher activity: " + info.name);

        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

        long end = System.currentTimeMillis() + SETTLE_MILLIS;
        while (!settled(activity) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!settled(activity)) {
            System.out.println("(the screen did not settle within " + SETTLE_MILLIS / 1000 + " s)");
        }

        List<View> windows = new ArrayList<View>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : shownDialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        System.out.println("Screen texts:");
        for (View window : windows) {
            printTexts(window);
        }
        File png = new File("target/screen.png");
        writeScreen(windows, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** No progress spinner is up and the activity shows a switch. */
    private static boolean settled(Activity activity) {
        for (Dialog dialog : shownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return false;
            }
        }
        return !activity.isFinishing() && showsSwitch(activity.getWindow().getDecorView());
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static boolean showsSwitch(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof CompoundButton) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsSwitch(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text.toString().trim().replace("\n", "\n  "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** The activity's window, then each dialog's window centred over it behind a dim, as a phone composes them. */
    private static void writeScreen(List<View> windows, File png) throws Exception {
        View main = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, main.getWidth()), Math.max(1, main.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        main.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.save();
            // Each dialog is centred whatever its window gravity is, while a phone's window
            // manager places a dialog by its gravity.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
