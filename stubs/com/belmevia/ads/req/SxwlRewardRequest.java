// Stand-in for the ad SDK's reward ad request (com.belmevia.ads).
package com.belmevia.ads.req;

import java.util.HashMap;

public class SxwlRewardRequest extends SxwlRequest {
  public SxwlRewardRequest(String pid, String userId, HashMap<String, Object> options) {
    super(pid, userId, options);
  }
}
