package com.belmevia.sxwl_ads_plugin;

import android.app.Activity;

import com.belmevia.ads.req.SxwlRequest;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad instance: its own channel to Dart, its request and activity. Calls from Dart are
 * dispatched by name to the instance's method of that name that takes a MethodCall.
 */
public abstract class SxwlBaseAd {

    private MethodChannel methodChannel;

    private SxwlRequest sxwlRequest;

    private Activity activity;

    public void setup(MethodChannel methodChannel, SxwlRequest sxwlRequest, Activity activity) {
        this.methodChannel = methodChannel;
        this.sxwlRequest = sxwlRequest;
        this.activity = activity;
    }

    public abstract Object isReady(MethodCall call);

    public abstract Object load(MethodCall call);

    public abstract void onAttachedToEngine();

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getArguments(Object arguments) {
        HashMap<String, Object> map = new HashMap<>();
        if (arguments instanceof Map) {
            map.putAll((Map<String, Object>) arguments);
        }
        return map;
    }

    /**
     * Answers with the method's return value, notImplemented when the instance has no such
     * method, and an error when the method throws.
     */
    public void excuted(MethodCall call, MethodChannel.Result result) {
        Method method = findMethod(call.method);
        if (method == null) {
            result.notImplemented();
            return;
        }
        Object value;
        try {
            method.setAccessible(true);
            value = method.invoke(this, call);
        } catch (InvocationTargetException e) {
            result.error(call.method, String.valueOf(e.getCause()), null);
            return;
        } catch (IllegalAccessException e) {
            result.error(call.method, String.valueOf(e), null);
            return;
        }
        result.success(value);
    }

    private Method findMethod(String name) {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredMethod(name, MethodCall.class);
            } catch (NoSuchMethodException e) {
                // Looked up in the superclass next.
            }
        }
        return null;
    }
}
