/*
 * Robolectric tests that drive the rewarded-ad plugin through a fake Flutter host. Each test
 * attaches the plugin to an engine and a set-up activity, then sends method calls on the main
 * channel for ad id u1. It counts the callbacks the plugin sends on that ad's own channel. Ad
 * screens the plugin starts are launched by hand from the recorded start intent, so their
 * lifecycle can be driven step by step.
 */
package com.belmevia.sxwl_ads_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.FlutterHost.args;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testing.FlutterHost;

@RunWith(RobolectricTestRunner.class)
public class SxwlAdsPluginTest {
  private static final String CH = "com.belmevia/reward";
  /**
   * The per-ad channel is the main channel plus a slash and the uniqId, here u1 from adArguments.
   */
  private static final String U1 = CH + "/u1";

  private final FlutterHost host = new FlutterHost();
  private final SxwlAdsPlugin plugin = new SxwlAdsPlugin();
  private ActivityController<Activity> main;

  @Before
  public void attach() {
    main = Robolectric.buildActivity(Activity.class).setup();
    // Engine attach comes before activity attach, and detach undoes them in reverse order.
    plugin.onAttachedToEngine(host.binding);
    plugin.onAttachedToActivity(main::get);
  }

  @After
  public void detach() {
    plugin.onDetachedFromActivity();
    plugin.onDetachedFromEngine(host.binding);
  }

  private static Map<String, Object> adArguments() {
    // Options are null here; one test swaps them for a string to force an error.
    return args("uniqId", "u1", "pid", "p1", "userId", "user1", "options", null);
  }

  /** Launches the activity the code started, as Android would; null if none was started. */
  private static ActivityController<? extends Activity> launchStarted() throws Exception {
    // getNextStartedActivity removes the intent it returns, so each call launches at most one
    // pending start.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (intent == null) return null;
    // Assumes an explicit intent; a started activity without a component would throw here.
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup runs create, start and resume, as the system would when showing the ad.
    return Robolectric.buildActivity(type, intent).setup();
  }

  @Test
  public void loadReportsSucceededThenReadyAndALoadOfAReadyAdAnswersAtOnce() {
    // Nothing is loaded yet, so the fresh id reports not ready.
    assertEquals(false, host.call(CH, "isReady", adArguments()).value);
    assertTrue(host.call(CH, "load", adArguments()).done);
    assertEquals(1, host.sent(U1, "onAdSucceed").size());
    assertEquals(true, host.call(CH, "isReady", adArguments()).value);

    // Sent without running the main looper: only the at-once answer can arrive.
    boolean[] answered = {false};
    host.messenger.send(
        CH,
        new MethodCall("load", adArguments()),
        new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            answered[0] = true;
          }

          @Override
          public void error(String code, String message, Object details) {}

          @Override
          public void notImplemented() {}
        });
    assertTrue(answered[0]);
    // A load of an already loaded ad still reports success, so the count reaches two.
    assertEquals(2, host.sent(U1, "onAdSucceed").size());
  }

  @Test
  public void showAdOpensTheAdAndItsCloseReachesDartOnceAfterShownAndReward() throws Exception {
    host.call(CH, "load", adArguments());
    assertTrue(host.call(CH, "showAd", adArguments()).done);
    ActivityController<? extends Activity> ad = launchStarted();
    assertNotNull(ad);
    assertEquals(1, host.sent(U1, "onAdShow").size());
    assertEquals(0, host.sent(U1, "onAdClose").size());

    // Both the SDK's close and the ad activity's destruction report this close.
    ad.get().finish();
    ad.pause().stop().destroy();
    // After both close paths fire, reward and close each arrive exactly once.
    assertEquals(1, host.sent(U1, "onAdReward").size());
    assertEquals(1, host.sent(U1, "onAdClose").size());

    // A second show of a reloaded ad closes once again.
    host.call(CH, "load", adArguments());
    host.call(CH, "showAd", adArguments());
    ad = launchStarted();
    ad.get().finish();
    ad.pause().stop().destroy();
    // Counts are cumulative over the test, so two closes mean one per show.
    assertEquals(2, host.sent(U1, "onAdClose").size());
  }

  @Test
  public void destroyAnswersSuccessAndTheIdThenGetsAFreshInstance() {
    host.call(CH, "load", adArguments());
    FlutterHost.Reply destroyed = host.call(CH, "destroy", adArguments());
    assertTrue(destroyed.done);
    assertNull(destroyed.errorCode);
    assertEquals(false, host.call(CH, "isReady", adArguments()).value);
    host.call(CH, "load", adArguments());
    // Counts span instances on the same channel: the load before destroy and the one after give
    // two.
    assertEquals(2, host.sent(U1, "onAdSucceed").size());
  }

  @Test
  public void unknownIdDestroySucceedsUnknownMethodIsNotImplementedAndAThrowingMethodAnswersAnError()
      throws Exception {
    FlutterHost.Reply unknown = host.call(CH, "destroy", args("uniqId", "none"));
    assertTrue(unknown.done);
    assertNull(unknown.errorCode);
    assertFalse(unknown.notImplemented);

    assertTrue(host.call(CH, "preload", adArguments()).notImplemented);

    host.call(CH, "load", adArguments());
    Map<String, Object> badOptions = adArguments();
    badOptions.put("options", "not a map");
    FlutterHost.Reply error = host.call(CH, "showAd", badOptions);
    // The failing method's name comes back as the error code, and no ad activity is started.
    assertEquals("showAd", error.errorCode);
    assertNull(launchStarted());
  }
}
