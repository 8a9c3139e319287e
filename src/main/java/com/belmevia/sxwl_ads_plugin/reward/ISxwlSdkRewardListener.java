package com.belmevia.sxwl_ads_plugin.reward;

import com.belmevia.ads.SxwlRewardListener;

import io.flutter.plugin.common.MethodChannel;

/**
 * Forwards the ad SDK's reward callbacks to Dart on the instance's channel. The close goes
 * through the ad, which sends onAdClose once whichever close signal comes first.
 */
public class ISxwlSdkRewardListener implements SxwlRewardListener {

    private final RewardVideoAd rewardVideoAd;

    private final MethodChannel methodChannel;

    public ISxwlSdkRewardListener(RewardVideoAd rewardVideoAd, MethodChannel methodChannel) {
        this.rewardVideoAd = rewardVideoAd;
        this.methodChannel = methodChannel;
    }

    @Override
    public void onRewardAdLoaded() {
        methodChannel.invokeMethod("onAdSucceed", null);
    }

    @Override
    public void onRewardAdShow() {
        methodChannel.invokeMethod("onAdShow", null);
    }

    @Override
    public void onRewardVerify() {
        methodChannel.invokeMethod("onAdReward", null);
    }

    @Override
    public void onRewardAdClosed() {
        rewardVideoAd.onRewardClosedFromSdk();
    }
}
