package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.cisco.anyconnect.ui.util.IActivityObserver;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.ui.helpers.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity: takes app resources from GlobalAppHelpers at the very start of onCreate and hands
 * them back at the very end of onDestroy. It forwards lifecycle events to registered observers and
 * builds a translatable options menu.
 */
public class ACActivity extends ActionBarActivity {

    /**
     * Callbacks iterate this ArrayList directly, so an observer that registers or unregisters from
     * inside a callback triggers ConcurrentModificationException.
     */
    protected List<IActivityObserver> mObserverList = new ArrayList<IActivityObserver>();
    private List<ACOptionsMenuItem> mOptionMenuItems = new ArrayList<ACOptionsMenuItem>();

    protected ActivityChangeListener mChangeListener;
    private boolean mRedrawOptionsMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // acquireResources must be run before subclass onCreate.
        ((GlobalAppHelpers) getApplication()).acquireResources(this);
        // Built before super.onCreate. onWindowFocusChanged and onDestroy use it without a null
        // check, so an override of getActivityChangeListener must not return null.
        mChangeListener = getActivityChangeListener();
        super.onCreate(savedInstanceState);

        // Enable the back button on the action bar
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent startIntent = getIntent();
        String customTitle = startIntent.getStringExtra(VpnActivityGlobals.EXTRA_ACTIVITY_TITLE);
        if (customTitle != null) {

            // use localized title from intent
            setTitle(customTitle);

        } else {

            // get title from the manifest label
            Resources res = getResources();
            PackageManager pm = getPackageManager();
            try {
                // A missing label resource reads as labelRes 0. Any lookup failure is only logged
                // and the default title stays.
                ActivityInfo ai = pm.getActivityInfo(getComponentName(), 0);
                if (ai.labelRes != 0) {

                    // Pass the label through UITranslator for localization.
                    setTitle(UITranslator.getString(res.getString(ai.labelRes)));
                } else {
                    AppLog
                            .logDebugBuildDebugMessage(
                                    AppLog.Severity.DBG_WARN,
                                    "ACActivity",
                                    "This activity does not have a label defined in the manifest: "
                                            + getComponentName().toString());
                }
            } catch (Exception e) {
                AppLog
                        .logDebugMessage(AppLog.Severity.DBG_INFO, "ACActivity",
                                "exception thrown when attempting to get ComponentName", e);
            }
        }

        // Only observers registered before this point get onCreate. A subclass that registers
        // after calling super.onCreate misses it.
        for (IActivityObserver obs: mObserverList) {
            obs.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (IActivityObserver obs: mObserverList) {
            obs.onRestart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IActivityObserver obs: mObserverList) {
            obs.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IActivityObserver obs: mObserverList) {
            obs.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Teardown callbacks run before super, start-up callbacks after, so observers only see the
        // activity while it is active.
        for (IActivityObserver obs: mObserverList) {
            obs.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (IActivityObserver obs: mObserverList) {
            obs.onStop();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Pending changes are applied only on gaining focus, not on losing it.
        if (hasFocus) {
            // Apply pending changes once the view has been created
            mChangeListener.ApplyChanges();
        }
    }

    @Override
    protected void onDestroy() {
        for (IActivityObserver obs: mObserverList) {
            obs.onDestroy();
        }
        super.onDestroy();
        // Resources are released last, mirroring their acquisition before anything else in
        // onCreate.
        mChangeListener.Destroy();
        ((GlobalAppHelpers) getApplication()).releaseResources(this);
    }

    /**
     * This method is called whenever an option on the menu is selected.
     *
     * Handles the home/up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            // Up simply finishes this activity. Any other id returns false so that other handlers
            // can take it.
            case android.R.id.home:
                // The home button represents going 'up'. Finish the activity.
                this.finish();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Creates the ActivityChangeListener for this activity.
     */
    public ActivityChangeListener getActivityChangeListener(){
        return new ActivityChangeListener(this);
    }

    /**
     * True exactly when a support action bar exists.
     */
    public boolean hasOptionsMenu() {
        ActionBar actionBar = getSupportActionBar();
        return (actionBar != null);
    }

    public void registerActivityObserver(IActivityObserver obs) {
        // Duplicates are allowed: an observer added twice gets every callback twice, and each
        // unregister call removes one copy.
        mObserverList.add(obs);
    }

    public void unregisterActivityObserver(IActivityObserver obs) {
        mObserverList.remove(obs);
    }

    /**
     * Draws the options menu items
     */
    void populateOptionsMenu(Menu menu) {
        // Cleared first so that a redraw replaces the items instead of appending duplicates.
        menu.clear();
        for (ACOptionsMenuItem item : mOptionMenuItems) {
            MenuItem menuItem =
               menu.add(0, item.id, 0, UITranslator.getString(item.titleRes));
            // Only the NO_ICON sentinel (-1) means no icon; any other value is set as an icon.
            if (ACOptionsMenuItem.NO_ICON != item.iconRes) {
                menuItem.setIcon(item.iconRes);
            }
            menuItem.setEnabled(item.mEnabled);
        }
    }

    public static class ACOptionsMenuItem {
        public static final int NO_ICON = -1;
        final int id;
        final int titleRes;
        final int iconRes;

        boolean mEnabled;

        /*
         * @param id An identifier for this MenuItem.
         * @param title Resource id pointing to the title string needed to identify the menu item
         * @param icon optional drawable resource id, otherwise ACOptionsMenuItem.NO_ICON
         */
        public ACOptionsMenuItem(int id, int title, int icon) {
            this.id = id;
            titleRes = title;
            iconRes = icon;
            // Items start enabled.
            mEnabled = true;
        }
    }

    public void setOptionsMenu(List<ACOptionsMenuItem> items) {
        // Keeps the caller's list itself, so later changes to it show on the next redraw. A null
        // list would fail in populateOptionsMenu.
        mOptionMenuItems = items;
    }

    /**
     * Only the first item with a matching id is changed. An unknown id does nothing, and the menu
     * is invalidated only when the state actually changes.
     */
    void setMenuItemEnabled(int id, boolean enabled) {
        for (ACOptionsMenuItem item : mOptionMenuItems) {
            if (item.id != id) {
                continue;
            }

            if (enabled != item.mEnabled) {
                item.mEnabled = enabled;
                // Update the options menu if
                // new item enablement state requires new menu.
                supportInvalidateOptionsMenu();
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Option menu redraw requested.
        if (mRedrawOptionsMenu) {
            // Reset before repopulating so each translation change causes exactly one redraw.
            mRedrawOptionsMenu = false;
            populateOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items for this activity
        populateOptionsMenu(menu);

        return true;
    }

    /**
     * Does not invalidate the menu; the new strings appear whenever the framework next prepares
     * it.
     */
    public void OnTranslationTableChanged() {
        // Set redraw flag for option menu items.
        // Will redraw with new menu items with translation strings
        // when onPrepareOptionsMenu() is next called.
        mRedrawOptionsMenu = true;
    }
}
