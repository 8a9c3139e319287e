/*
 * Bridges a Flutter method channel to rewarded video ads from the SxwlReward SDK. An instance
 * built with an activity and a plugin binding acts as a dispatcher. It listens on the
 * "com.belmevia/reward" channel, looks up the per-ad RewardVideoAd for the call's "uniqId" in an
 * SxwlCoreAd registry, creates one when absent, and passes the call to it. A per-ad instance is
 * prepared through setup(), then answers isReady and load requests and has showAd and destroy
 * handlers that work on its own rewardAd and adChannel. While an ad shows, activity lifecycle
 * callbacks watch for the ad's own activity, so that its destruction or the SDK close signal sends
 * one onAdClose to Dart.
 */
package com.belmevia.sxwl_ads_plugin.reward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belmevia.ads.SxwlReward;
import com.belmevia.ads.req.SxwlRequest;
import com.belmevia.ads.req.SxwlRewardRequest;
import com.belmevia.sxwl_ads_plugin.SxwlAdPrevLoad;
import com.belmevia.sxwl_ads_plugin.SxwlApp;
import com.belmevia.sxwl_ads_plugin.SxwlBaseAd;
import com.belmevia.sxwl_ads_plugin.SxwlCoreAd;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class RewardVideoAd extends SxwlBaseAd implements MethodChannel.MethodCallHandler {

    /**
     * Channel given to setup for this per-ad instance; load and the close dispatch send events to
     * Dart through it, and destroy detaches its handler.
     */
    private MethodChannel adChannel;

    /**
     * First activity other than the show host that is created, started or resumed while a close is
     * awaited; its destruction counts as the ad closing.
     */
    private Activity rewardAdActivity;
    /**
     * Activity the ad was shown from, excluded when picking the ad activity so the host returning
     * to the foreground is never taken for the ad.
     */
    private Activity rewardShowHostActivity;
    /**
     * Kept so the callbacks can be unregistered from the same Application they were registered on.
     */
    private Application rewardLifecycleApplication;
    private Application.ActivityLifecycleCallbacks rewardLifecycleCallbacks;
    /**
     * True from the start of a monitored show until the close is dispatched or monitoring stops;
     * gates both recording and the destroy-based close.
     */
    private boolean rewardWaitingForClose = false;
    private boolean rewardCloseDispatched = false;

    public RewardVideoAd() {
    }

    /**
     * Monitoring is stopped with a full reset first, so callbacks from a show in progress are
     * removed and no onAdClose follows. With rewardAd nulled, isReady returns false and load and
     * showAd return without effect.
     */
    private Object destroy(MethodCall call) {
        stopRewardLifecycleMonitor(true);
        if (rewardAd != null) {
            rewardAd.destroy();
            rewardAd = null;
        }
        if (adChannel != null) {
            adChannel.setMethodCallHandler(null);
            adChannel = null;
        }
        return null;
    }

    /**
     * Runs at most once per show, because the SDK close callback and the ad activity being
     * destroyed can both report the same close. The flag is left set here so a later second signal
     * is ignored. It is cleared only when a new show starts or on destroy.
     */
    private void dispatchRewardClose(String reason) {
        if (rewardCloseDispatched) {
            return;
        }
        rewardCloseDispatched = true;
        Log.d("SXWL-log", "reward close dispatch: " + reason);
        if (adChannel != null) {
            adChannel.invokeMethod("onAdClose", null);
        }
        // Passing false keeps the flag set while unregistering the callbacks. Example: SDK close
        // arrives first, onAdClose is sent, callbacks are removed, so the ad activity's later
        // destruction is never observed; if destruction came first, a later sdk_close returns at
        // the flag check.
        stopRewardLifecycleMonitor(false);
    }

    private void recordRewardAdActivity(Activity activity, String source) {
        // Only the first qualifying activity is kept. Example: shown from host A, the SDK opens B;
        // created(B) records B, started and resumed for B change nothing, and a later resume of A
        // is skipped because A is the host.
        if (!rewardWaitingForClose || activity == null || activity == rewardShowHostActivity) {
            return;
        }
        if (rewardAdActivity == null) {
            rewardAdActivity = activity;
            Log.d("SXWL-log", "reward ad activity " + source + ": " + activity.getClass().getName());
        }
    }

    private Object showAd(MethodCall call) {
        if (rewardAd == null) {
            return null;
        }
        HashMap<String, Object> options = call.argument("options");
        // SxwlApp's current activity is preferred when it has one; otherwise the activity stored
        // at setup is used.
        Activity showActivity = activity;
        if (SxwlApp.getInstance().getCurActivity() != null && SxwlApp.getInstance().getCurActivity().get() != null) {
            showActivity = SxwlApp.getInstance().getCurActivity().get();
        }
        // Registering before show lets the callbacks see the ad activity's onActivityCreated.
        startRewardLifecycleMonitor(showActivity);
        if (showActivity != null) {
            rewardAd.show(showActivity, options);
        } else {
            // With no activity the options-only show overload is used, and no lifecycle monitoring
            // is active for this show.
            rewardAd.show(options);
        }

        return null;
    }

    /**
     * Unregisters any earlier callbacks first, so repeated shows never stack registrations, and
     * clears the previous show's close. With no activity, nothing is watched, and the close can
     * arrive only through onRewardClosedFromSdk.
     */
    private void startRewardLifecycleMonitor(Activity showActivity) {
        stopRewardLifecycleMonitor(true);
        if (showActivity == null) {
            return;
        }
        rewardShowHostActivity = showActivity;
        rewardAdActivity = null;
        rewardWaitingForClose = true;
        rewardCloseDispatched = false;
        rewardLifecycleApplication = showActivity.getApplication();
        rewardLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                recordRewardAdActivity(activity, "created");
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                recordRewardAdActivity(activity, "started");
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                recordRewardAdActivity(activity, "resumed");
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The ad's own activity going away counts as the ad being closed
                if (rewardWaitingForClose && activity == rewardAdActivity) {
                    dispatchRewardClose("ad_activity_destroyed");
                }
            }
        };
        // Application-level callbacks receive events for every activity in the app, including the
        // one the SDK opens for the ad.
        rewardLifecycleApplication.registerActivityLifecycleCallbacks(rewardLifecycleCallbacks);
    }

    /**
     * resetRewardCloseDispatched is true from destroy() and from the start of a show, which clear
     * every piece of per-show state.
     */
    private void stopRewardLifecycleMonitor(boolean resetRewardCloseDispatched) {
        // Both are null when nothing is being monitored, so a repeated call only clears fields.
        if (rewardLifecycleApplication != null && rewardLifecycleCallbacks != null) {
            rewardLifecycleApplication.unregisterActivityLifecycleCallbacks(rewardLifecycleCallbacks);
        }
        rewardLifecycleApplication = null;
        rewardLifecycleCallbacks = null;
        rewardShowHostActivity = null;
        rewardAdActivity = null;
        rewardWaitingForClose = false;
        if (resetRewardCloseDispatched) {
            rewardCloseDispatched = false;
        }
    }

    @Override
    public Object isReady(MethodCall call) {
        // False before setup has created an ad and after destroy has removed it.
        return rewardAd != null && rewardAd.isReady();
    }

    @Override
    public Object load(MethodCall call) {
        if (rewardAd == null) {
            return null;
        }
        // An ad that is already loaded, such as a ready preloaded one reused in setup, triggers no
        // new request; onAdSucceed is sent at once on adChannel.
        if (!rewardAd.isReady()) {
            rewardAd.loadRewardAd();
        } else {
            adChannel.invokeMethod("onAdSucceed", null);
        }

        return null;
    }

    /**
     * Dispatcher-side channel from onAttachedToEngine, separate from the adChannel each per-ad
     * instance receives in setup.
     */
    private MethodChannel channel;

    /**
     * Registry of per-ad instances keyed by uniqId, used by the dispatcher in onMethodCall.
     */
    private SxwlCoreAd<SxwlBaseAd> ad;

    private Activity activity;

    private SxwlReward rewardAd;

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

    /**
     * The stored activity is SxwlApp's current one when present, else the given one; onMethodCall
     * refreshes it before creating each new instance.
     */
    public RewardVideoAd(Activity activity, FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        if (SxwlApp.getInstance().getCurActivity() != null && SxwlApp.getInstance().getCurActivity().get() != null) {
            this.activity = SxwlApp.getInstance().getCurActivity().get();
        } else {
            this.activity = activity;
        }
        this.flutterPluginBinding = flutterPluginBinding;
        ad = new SxwlCoreAd<>();
    }

    @Override
    public void onAttachedToEngine() {
        Log.d("SXWL-log", "onAttachedToEngine");
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.belmevia/reward");
        channel.setMethodCallHandler(this);
    }

    /**
     * Only the handler is detached; the channel field and the registry's per-ad instances are
     * kept.
     */
    public void onDetachedFromEngine() {
        Log.d("SXWL-log", "onDetachedFromEngine");
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.d("SXWL-log", "-- onMethodCall: " + call.method + ", arguments: " + call.arguments);

        String uniqId = call.argument("uniqId");
        SxwlBaseAd adObject = ad.getAdInstance(uniqId);

        // A destroy for an unknown uniqId just removes the key and answers null, so no ad is
        // created only to be destroyed.
        if (adObject == null && "destroy".equals(call.method)) {
            ad.removeAdInstance(uniqId);
            result.success(null);
            return;
        }

        if (adObject == null) {
            if (SxwlApp.getInstance().getCurActivity() != null && SxwlApp.getInstance().getCurActivity().get() != null) {
                activity = SxwlApp.getInstance().getCurActivity().get();
            }
            // The call's arguments go to the new instance, and the same call is then run on it
            // below.
            adObject = ad.createAdInstance(RewardVideoAd.class, getArguments(call.arguments), flutterPluginBinding, SxwlCoreAd.AdType.Reward, activity);
        }
        if (adObject != null) {
            // The result object goes along with the call; this method does not answer it here.
            adObject.excuted(call, result);
            if ("destroy".equals(call.method)) {
                // Dropping the entry means a later call with the same uniqId creates a fresh
                // instance.
                ad.removeAdInstance(uniqId);
            }
            return;
        }

        // Reached when createAdInstance returns null; Dart receives null.
        result.success(null);
    }

    public void onRewardClosedFromSdk() {
        // Shares the once-per-show guard with the ad activity's destruction, so whichever signal
        // arrives second is ignored.
        dispatchRewardClose("sdk_close");
    }

    @Override
    public void setup(MethodChannel methodChannel, SxwlRequest sxwlRequest, Activity setupActivity) {
        if (SxwlApp.getInstance().getCurActivity() != null && SxwlApp.getInstance().getCurActivity().get() != null) {
            setupActivity = SxwlApp.getInstance().getCurActivity().get();
        }
        // The chosen activity goes to the base class, the activity field and any new SxwlReward
        // built below.
        super.setup(methodChannel, sxwlRequest, setupActivity);
        adChannel = methodChannel;
        activity = setupActivity;
        rewardAd = SxwlAdPrevLoad.instance().getPrevRewardAd();
        // A preloaded ad is reused only if ready; otherwise a new SxwlReward is built from the
        // request's pid, user id and options.
        if (rewardAd ==null || !rewardAd.isReady()) {
            SxwlRewardRequest request = new SxwlRewardRequest(sxwlRequest.getPid(), sxwlRequest.getUserId(), sxwlRequest.getOptions());
            rewardAd = new SxwlReward(activity, request, new ISxwlSdkRewardListener(this,methodChannel));
        }else {
            // The reused ad gets a new listener bound to this instance and its channel.
            rewardAd.refreshRewardedAdListener(new ISxwlSdkRewardListener(this,methodChannel));
        }

    }

}
