package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;

import com.belmevia.ads.req.SxwlRequest;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad instances of one kind, one per uniqId. Each has its own channel to Dart, named after
 * its type and uniqId: com.belmevia/reward/&lt;uniqId&gt;.
 */
public class SxwlCoreAd<T extends SxwlBaseAd> {

    public enum AdType {
        Reward("reward");

        private final String channelName;

        AdType(String channelName) {
            this.channelName = channelName;
        }
    }

    private final Map<String, T> adInstances = new HashMap<>();

    public T getAdInstance(String uniqId) {
        return adInstances.get(uniqId);
    }

    public void removeAdInstance(String uniqId) {
        adInstances.remove(uniqId);
    }

    /**
     * Builds the instance for the arguments' uniqId, with its channel and a request from the
     * arguments pid, userId and options; null if the class cannot be built.
     */
    @SuppressWarnings("unchecked")
    public T createAdInstance(Class<? extends T> adClass, HashMap<String, Object> arguments,
                              FlutterPlugin.FlutterPluginBinding binding, AdType adType, Activity activity) {
        String uniqId = (String) arguments.get("uniqId");
        T adInstance;
        try {
            adInstance = adClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e("SXWL-log", "cannot create " + adClass.getName(), e);
            return null;
        }
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(),
                "com.belmevia/" + adType.channelName + "/" + uniqId);
        SxwlRequest request = new SxwlRequest((String) arguments.get("pid"), (String) arguments.get("userId"),
                (HashMap<String, Object>) arguments.get("options"));
        adInstance.setup(channel, request, activity);
        adInstances.put(uniqId, adInstance);
        return adInstance;
    }
}
