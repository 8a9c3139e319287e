package io.flutter.plugins.videoplayer.platformview;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;

import java.util.Map;

/** Makes the platform view of a player: its video surface with the danmaku overlay above. */
public final class PlatformVideoViewFactory extends PlatformViewFactory {
  /** Finds a player by id; null when there is none. */
  public interface VideoPlayerProvider {
    @Nullable
    VideoPlayer getVideoPlayer(long playerId);
  }

  private final VideoPlayerProvider videoPlayerProvider;

  public PlatformVideoViewFactory(@NonNull VideoPlayerProvider videoPlayerProvider) {
    this.videoPlayerProvider = videoPlayerProvider;
  }

  /** args is Dart's creation map, {"playerId": id}. */
  @NonNull
  @Override
  public PlatformView create(@NonNull Context context, int viewId, @Nullable Object args) {
    long playerId = ((Number) ((Map<?, ?>) args).get("playerId")).longValue();
    VideoPlayer player = videoPlayerProvider.getVideoPlayer(playerId);
    if (player == null) {
      throw new IllegalStateException("No player found with playerId <" + playerId + ">");
    }
    return new PlatformVideoView(context, (PlatformViewVideoPlayer) player);
  }

  private static final class PlatformVideoView implements PlatformView {
    private final FrameLayout root;
    private final DanmakuView danmakuView;
    private final VideoPlayer player;

    PlatformVideoView(@NonNull Context context, @NonNull PlatformViewVideoPlayer player) {
      this.player = player;
      SurfaceView surfaceView = new SurfaceView(context);
      danmakuView = new DanmakuView(context);
      root = new FrameLayout(context);
      root.addView(surfaceView, matchParent());
      root.addView(danmakuView, matchParent());
      player.setSurfaceView(surfaceView);
      // Danmaku calls queued while the player had no view are replayed on this one.
      player.danmakuView = danmakuView;
      VideoPlayerPlugin.flushPendingDanmakuOps(player);
    }

    private static FrameLayout.LayoutParams matchParent() {
      return new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @NonNull
    @Override
    public View getView() {
      return root;
    }

    @Override
    public void dispose() {
      danmakuView.release();
      // A newer view of the same player keeps its overlay.
      if (player.danmakuView == danmakuView) {
        player.danmakuView = null;
      }
    }
  }
}
