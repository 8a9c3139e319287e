/*
 * Ties the ad plugin to the engine and activity lifecycles. Engine attach stores the binding and
 * registers the shared SxwlApp for activity callbacks. A later activity attach creates a single
 * RewardVideoAd, so the engine must attach first. Detaching from the activity or from the engine
 * tears that ad down, and engine detach also unregisters the callbacks. Config-change detach and
 * reattach do nothing, so the ad survives them.
 */
package com.belmevia.sxwl_ads_plugin;

import android.app.Application;

import androidx.annotation.NonNull;

import com.belmevia.sxwl_ads_plugin.reward.RewardVideoAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * The plugin: once it has the engine's binding and an activity, it starts the reward ad channel.
 * It keeps SxwlApp told of the current activity.
 */
public class SxwlAdsPlugin implements FlutterPlugin, ActivityAware {

    private FlutterPluginBinding flutterPluginBinding;

    private Application application;

    private RewardVideoAd rewardVideoAd;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        flutterPluginBinding = binding;
        // The binding's application context is cast to Application, so it must be one.
        application = (Application) binding.getApplicationContext();
        application.registerActivityLifecycleCallbacks(SxwlApp.getInstance());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Activity teardown runs first, so an ad still present is released. A repeated teardown
        // does nothing because rewardVideoAd is already null.
        onDetachedFromActivity();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(SxwlApp.getInstance());
            application = null;
        }
        flutterPluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // A second activity attach while an ad exists is ignored and keeps the first activity's
        // ad.
        if (flutterPluginBinding != null && rewardVideoAd == null) {
            rewardVideoAd = new RewardVideoAd(binding.getActivity(), flutterPluginBinding);
            rewardVideoAd.onAttachedToEngine();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        if (rewardVideoAd != null) {
            rewardVideoAd.onDetachedFromEngine();
            rewardVideoAd = null;
        }
    }
}
