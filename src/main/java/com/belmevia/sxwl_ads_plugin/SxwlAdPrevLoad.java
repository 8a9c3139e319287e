package com.belmevia.sxwl_ads_plugin;

import com.belmevia.ads.SxwlReward;

/**
 * Holds a preloaded reward ad for the next instance to reuse; none is preloaded, so it stays null.
 */
public class SxwlAdPrevLoad {

    private static final SxwlAdPrevLoad INSTANCE = new SxwlAdPrevLoad();

    private SxwlReward prevRewardAd;

    public static SxwlAdPrevLoad instance() {
        return INSTANCE;
    }

    public SxwlReward getPrevRewardAd() {
        return prevRewardAd;
    }
}
