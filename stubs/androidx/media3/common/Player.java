// Stand-in for media3's Player: playback states, repeat modes and the listener of a player.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int REPEAT_MODE_OFF = 0;
  int REPEAT_MODE_ONE = 1;
  int REPEAT_MODE_ALL = 2;

  /** Told of a player's changes, on the thread the player was built on. */
  interface Listener {
    default void onPlaybackStateChanged(int playbackState) {}

    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onPlayerError(PlaybackException error) {}

    default void onTracksChanged(Tracks tracks) {}

    default void onVideoSizeChanged(VideoSize videoSize) {}

    default void onRenderedFirstFrame() {}

    default void onCues(CueGroup cueGroup) {}
  }
}
