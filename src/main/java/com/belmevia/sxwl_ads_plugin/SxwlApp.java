/*
 * Tracks the foreground activity through one shared instance registered on the Application. Resume
 * replaces the reference. Pause clears it only when the paused activity is the one held, so a
 * pause from an older activity leaves a newer one in place. The reference is weak, so holding it
 * does not keep a finished activity alive.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Knows the app's current (foreground) activity: registered on the Application by the plugin,
 * it holds the last resumed activity until that one pauses.
 */
public class SxwlApp implements Application.ActivityLifecycleCallbacks {

    private static final SxwlApp INSTANCE = new SxwlApp();

    /**
     * Null before the first resume and after the held activity pauses; even when set, get() may
     * return null once the activity is collected.
     */
    private WeakReference<Activity> curActivity;

    public static SxwlApp getInstance() {
        return INSTANCE;
    }

    public WeakReference<Activity> getCurActivity() {
        return curActivity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        curActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (curActivity != null && curActivity.get() == activity) {
            curActivity = null;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
