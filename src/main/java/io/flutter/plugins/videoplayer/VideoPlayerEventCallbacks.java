/*
 * Wraps one MethodChannel per player and turns player callbacks into named Dart method calls whose
 * arguments are small maps. Every call goes out without a result callback, so Dart's answers are
 * ignored.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** Sends a player's events to Dart on its own event channel. */
public final class VideoPlayerEventCallbacks {
  static final String CHANNEL = "flutter.io/videoPlayer/videoEvents";

  private final MethodChannel channel;

  private VideoPlayerEventCallbacks(MethodChannel channel) {
    this.channel = channel;
  }

  /** The events of the player with this id, on "flutter.io/videoPlayer/videoEvents<id>". */
  @NonNull
  public static VideoPlayerEventCallbacks bindTo(
      @NonNull BinaryMessenger messenger, @NonNull String id) {
    return new VideoPlayerEventCallbacks(new MethodChannel(messenger, CHANNEL + id));
  }

  /**
   * Duration is in milliseconds as passed in; width and height go out unchanged.
   */
  void onInitialized(int width, int height, long durationMs) {
    Map<String, Object> event = new HashMap<>();
    event.put("width", width);
    event.put("height", height);
    event.put("duration", durationMs);
    channel.invokeMethod("initialized", event);
  }

  void onIsPlayingStateUpdate(boolean isPlaying) {
    Map<String, Object> event = new HashMap<>();
    event.put("isPlaying", isPlaying);
    channel.invokeMethod("isPlayingStateUpdate", event);
  }

  void onCompleted() {
    // Completion carries no arguments, so Dart receives null.
    channel.invokeMethod("completed", null);
  }

  /**
   * Errors travel as an ordinary method call with code and message in the map, not as a channel
   * error reply.
   */
  void onError(@NonNull String code, @NonNull String message) {
    Map<String, Object> event = new HashMap<>();
    event.put("code", code);
    event.put("message", message);
    channel.invokeMethod("error", event);
  }
}
