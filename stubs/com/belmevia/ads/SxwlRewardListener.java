// Stand-in for the ad SDK's reward ad listener (com.belmevia.ads): what a reward ad reports.
package com.belmevia.ads;

public interface SxwlRewardListener {
  /** The ad is loaded and ready to show. */
  void onRewardAdLoaded();

  /** The ad's screen is showing. */
  void onRewardAdShow();

  /** The user earned the reward. */
  void onRewardVerify();

  /** The ad's screen closed. */
  void onRewardAdClosed();
}
