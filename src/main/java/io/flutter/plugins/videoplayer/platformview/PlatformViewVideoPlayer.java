package io.flutter.plugins.videoplayer.platformview;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.VideoPlayerEventCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;

/** A player shown in a platform view: it gets its surface when its view is made. */
public final class PlatformViewVideoPlayer extends VideoPlayer {
  private PlatformViewVideoPlayer(
      @NonNull Context context,
      @NonNull VideoPlayerEventCallbacks events,
      @NonNull VideoAsset asset,
      @NonNull VideoPlayerOptions options) {
    super(context, events, asset, options);
  }

  @NonNull
  public static PlatformViewVideoPlayer create(
      @NonNull Context context,
      @NonNull VideoPlayerEventCallbacks events,
      @NonNull VideoAsset asset,
      @NonNull VideoPlayerOptions options) {
    return new PlatformViewVideoPlayer(context, events, asset, options);
  }

  /** Renders the video into the view's surface. */
  void setSurfaceView(@NonNull SurfaceView surfaceView) {
    exoPlayer.setVideoSurfaceView(surfaceView);
  }
}
