/*
 * Hosts the engine as its activity: it publishes itself in sActivity and forwards each start,
 * resume, pause, stop, orientation change and destroy to the registered LifecycleListeners. It
 * also passes the launch intent and each later intent to VideoCalls.processAnswerIntent, so an
 * answer action that opens the app gets handled.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.e1c.mobile.videocalls.VideoCalls;
import com.e1c.player.PLibLoader;

import java.util.ArrayList;

/**
 * The app's activity and the engine's host: the bridges find it as sActivity and follow its
 * lifecycle through LifecycleListener.
 */
public class App extends Activity {

    public interface LifecycleListener {
        void onStart();
        void onStop();
        void onPause();
        void onResume();
        void onRotate();
        void onDestroy();
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance is never cleared by an older one; it is null before the first creation.
     */
    public static App sActivity;

    /**
     * Listeners are called in insertion order: they hear start and resume after the platform
     * callback, and pause, stop and destroy before it.
     */
    public final ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    private int orientation;

    /**
     * Before Android 9 there is no foreground service permission to check, so the result is true;
     * from then on it also needs a live activity to ask, and returns false without one.
     */
    public static boolean isForegroundServiceAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return true;
        return sActivity != null
                && sActivity.checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the calls below, so anything they reach through App.sActivity finds this
        // activity.
        sActivity = this;
        // Remembered so that onConfigurationChanged fires onRotate only when the orientation
        // itself changes, not on other configuration changes.
        orientation = getResources().getConfiguration().orientation;
        PLibLoader.loadDelayed();
        VideoCalls.processAnswerIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent);
        VideoCalls.processAnswerIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : lifecycleListeners)
            listener.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener : lifecycleListeners)
            listener.onResume();
    }

    @Override
    protected void onPause() {
        for (LifecycleListener listener : lifecycleListeners)
            listener.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (LifecycleListener listener : lifecycleListeners)
            listener.onStop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            for (LifecycleListener listener : lifecycleListeners)
                listener.onRotate();
        }
    }

    @Override
    protected void onDestroy() {
        for (LifecycleListener listener : lifecycleListeners)
            listener.onDestroy();
        if (sActivity == this)
            sActivity = null;
        super.onDestroy();
    }
}
