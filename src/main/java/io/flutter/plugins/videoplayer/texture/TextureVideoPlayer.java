/*
 * Ties a VideoPlayer to a Flutter surface producer. The base constructor builds and prepares the
 * ExoPlayer, then this subclass points its video output at the producer's surface. On dispose it
 * releases that surface only after the player itself.
 */
package io.flutter.plugins.videoplayer.texture;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.VideoPlayerEventCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;
import io.flutter.view.TextureRegistry;

/** A player that renders into a Flutter texture: the surface producer's surface. */
public final class TextureVideoPlayer extends VideoPlayer {
  private final TextureRegistry.SurfaceProducer surfaceProducer;

  private TextureVideoPlayer(
      @NonNull Context context,
      @NonNull VideoPlayerEventCallbacks events,
      @NonNull TextureRegistry.SurfaceProducer surfaceProducer,
      @NonNull VideoAsset asset,
      @NonNull VideoPlayerOptions options) {
    super(context, events, asset, options);
    // Assigned only after super returns, so the base constructor, which already sets the media
    // source and prepares, runs before any surface is attached.
    this.surfaceProducer = surfaceProducer;
    exoPlayer.setVideoSurface(surfaceProducer.getSurface());
  }

  @NonNull
  public static TextureVideoPlayer create(
      @NonNull Context context,
      @NonNull VideoPlayerEventCallbacks events,
      @NonNull TextureRegistry.SurfaceProducer surfaceProducer,
      @NonNull VideoAsset asset,
      @NonNull VideoPlayerOptions options) {
    return new TextureVideoPlayer(context, events, surfaceProducer, asset, options);
  }

  /** Releases the player, then its surface. */
  @Override
  public void dispose() {
    // The base dispose releases ExoPlayer and runs the dispose handler before the surface goes
    // away.
    super.dispose();
    surfaceProducer.release();
  }
}
