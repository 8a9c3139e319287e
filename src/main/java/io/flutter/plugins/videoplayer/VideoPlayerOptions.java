package io.flutter.plugins.videoplayer;

/** Options the plugin applies to every player it creates. */
public class VideoPlayerOptions {
  /** When true, a player plays along with other audio and takes no audio focus. */
  public boolean mixWithOthers;
}
