package com.cisco.anyconnect.ui.util;

import android.os.Bundle;

/**
 * Follows the lifecycle of an ACActivity it is registered with.
 */
public interface IActivityObserver
{
    void onCreate(Bundle savedInstanceState);

    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
