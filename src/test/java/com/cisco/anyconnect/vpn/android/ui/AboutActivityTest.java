/*
 * Checks that the about screen's intent action reaches AboutActivity, and that the screen shows
 * the running mode, the build version, its title and its block of legal texts. The intent is first
 * resolved through the package manager, and the activity is then built and set up with Robolectric
 * so its views can be read.
 */
package com.cisco.anyconnect.vpn.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;

/** About, as the main screen's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheRunningModeTheVersionAndTheLegalTexts() {
        // The application context supplies the package name and the build-version string from
        // which the expected texts are derived.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(VpnActivityGlobals.ABOUT_SHOW_INTENT);
        // Resolving the action proves that the manifest routes it here before the activity is
        // built directly with the same intent.
        assertEquals(AboutActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        assertEquals(Prerequisites.getDisplayName(context.getPackageName()).toString(),
                ((TextView) about.findViewById(R.id.about_tv_ac_runningmode)).getText().toString());
        assertEquals("Version " + context.getString(R.string.cvc_build_ver),
                ((TextView) about.findViewById(R.id.about_tv_ac_version)).getText().toString());
        assertEquals("About", about.getTitle().toString());
        // the four lines above the legal texts, then the nine texts
        ViewGroup texts = (ViewGroup) about.findViewById(R.id.about_ll_scroll_container);
        assertEquals(4 + 9, texts.getChildCount());
        // The index 4 + 6 = 10 skips the four leading rows, so it picks the seventh of the nine
        // legal texts, which must hold the as-is disclaimer.
        assertTrue(((TextView) texts.getChildAt(4 + 6)).getText().toString().contains("provided \"as is\","));
    }
}
