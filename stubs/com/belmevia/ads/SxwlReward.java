// Stand-in for the ad SDK's reward ad (com.belmevia.ads): loads on the main thread, shows SxwlRewardActivity.
package com.belmevia.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.belmevia.ads.req.SxwlRewardRequest;
import java.util.HashMap;
import java.util.Map;

public class SxwlReward {
  /** The ads being shown, by the show id their activity's intent carries, until it is created. */
  static final Map<Integer, SxwlReward> showing = new HashMap<>();
  private static int nextShowId = 1;

  private final Activity activity;
  SxwlRewardListener listener;
  private boolean ready;

  public SxwlReward(Activity activity, SxwlRewardRequest request, SxwlRewardListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  public void loadRewardAd() {
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              if (listener == null) {
                return; // destroyed meanwhile
              }
              ready = true;
              listener.onRewardAdLoaded();
            });
  }

  public boolean isReady() {
    return ready;
  }

  /** Opens the ad's screen on the given activity; a loaded ad is shown once. */
  public void show(Activity host, HashMap<String, Object> options) {
    if (!ready) {
      return;
    }
    ready = false;
    int showId = nextShowId++;
    showing.put(showId, this);
    host.startActivity(
        new Intent(host, SxwlRewardActivity.class).putExtra(SxwlRewardActivity.EXTRA_SHOW, showId));
  }

  public void show(HashMap<String, Object> options) {
    show(activity, options);
  }

  public void refreshRewardedAdListener(SxwlRewardListener listener) {
    this.listener = listener;
  }

  public void destroy() {
    ready = false;
    listener = null;
  }
}
