// Stand-in for the ad SDK's ad request (com.belmevia.ads): the placement id, user and options.
package com.belmevia.ads.req;

import java.util.HashMap;

public class SxwlRequest {
  private final String pid;
  private final String userId;
  private final HashMap<String, Object> options;

  public SxwlRequest(String pid, String userId, HashMap<String, Object> options) {
    this.pid = pid;
    this.userId = userId;
    this.options = options;
  }

  public String getPid() {
    return pid;
  }

  public String getUserId() {
    return userId;
  }

  public HashMap<String, Object> getOptions() {
    return options;
  }
}
