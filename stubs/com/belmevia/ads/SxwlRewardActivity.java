// Stand-in for the ad SDK's ad screen (com.belmevia.ads): reports shown, then reward and close when it goes.
package com.belmevia.ads;

import android.app.Activity;
import android.os.Bundle;

public class SxwlRewardActivity extends Activity {
  static final String EXTRA_SHOW = "com.belmevia.ads.show";

  private SxwlReward ad;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ad = SxwlReward.showing.remove(getIntent().getIntExtra(EXTRA_SHOW, 0));
    if (ad != null && ad.listener != null) {
      ad.listener.onRewardAdShow();
    }
  }

  @Override
  protected void onDestroy() {
    if (ad != null && ad.listener != null) {
      ad.listener.onRewardVerify();
    }
    super.onDestroy();
    if (ad != null && ad.listener != null) {
      ad.listener.onRewardAdClosed();
    }
  }
}
