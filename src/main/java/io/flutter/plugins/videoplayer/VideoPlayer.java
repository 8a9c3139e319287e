package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.platformview.DanmakuView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/** One player created by the plugin: an ExoPlayer playing a VideoAsset, driven from Dart. */
public abstract class VideoPlayer implements VideoPlayerInstanceApi {
  /** The danmaku overlay of the player's platform view; null while it has none. */
  @Nullable public volatile DanmakuView danmakuView;
  /** Guards pendingDanmakuOps. */
  @NonNull public final Object danmakuPendingLock = new Object();
  /** Danmaku calls made before the player had a view, replayed when it gets one. */
  @NonNull public final Queue<Runnable> pendingDanmakuOps = new ArrayDeque<>();

  @NonNull protected final ExoPlayer exoPlayer;
  @NonNull private final VideoPlayerEventCallbacks events;
  @NonNull private final VideoAsset asset;
  @NonNull private final DefaultMediaSourceFactory mediaSourceFactory;
  @Nullable private Runnable disposeHandler;
  private boolean initialized;
  private boolean firstFrameRendered;
  // The seamless channel and the player id its reports carry, once one is enabled.
  @Nullable private MethodChannel reportChannel;
  private long reportPlayerId;
  private boolean reportTracks;
  private boolean reportFirstFrame;
  private boolean reportCues;

  protected VideoPlayer(
      @NonNull Context context,
      @NonNull VideoPlayerEventCallbacks events,
      @NonNull VideoAsset asset,
      @NonNull VideoPlayerOptions options) {
    this.events = events;
    this.asset = asset;
    this.mediaSourceFactory = asset.getMediaSourceFactory(context);
    exoPlayer = new ExoPlayer.Builder(context).build();
    exoPlayer.setAudioAttributes(
        new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        !options.mixWithOthers);
    exoPlayer.addListener(new EventListener());
    exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(asset.getMediaItem()));
    exoPlayer.prepare();
  }

  /** Runs once the player is disposed. */
  public void setDisposeHandler(@Nullable Runnable disposeHandler) {
    this.disposeHandler = disposeHandler;
  }

  public void dispose() {
    exoPlayer.release();
    if (disposeHandler != null) {
      disposeHandler.run();
    }
  }

  @Override
  public void play() {
    exoPlayer.play();
  }

  @Override
  public void pause() {
    exoPlayer.pause();
  }

  @Override
  public void seekTo(long position) {
    exoPlayer.seekTo(position);
  }

  @Override
  public long getCurrentPosition() {
    return exoPlayer.getCurrentPosition();
  }

  @Override
  public void setLooping(boolean looping) {
    exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
  }

  @Override
  public void setVolume(double volume) {
    exoPlayer.setVolume((float) volume);
  }

  @Override
  public void setPlaybackSpeed(double speed) {
    exoPlayer.setPlaybackSpeed((float) speed);
  }

  /**
   * Plays url in this player, read like the asset (headers, user agent, format), from the position
   * reached; the surface, listeners and play state stay.
   */
  public void setMediaUrlSeamless(@NonNull String url) {
    long position = exoPlayer.getCurrentPosition();
    firstFrameRendered = false;
    exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(asset.getMediaItem(url)));
    exoPlayer.prepare();
    exoPlayer.seekTo(position);
  }

  /** Each track change is then sent as onTracksChanged {playerId, textTracks, audioTracks}. */
  public void enableTracksReporting(@NonNull MethodChannel channel, long playerId) {
    reportTo(channel, playerId);
    reportTracks = true;
  }

  /** The first rendered frame is then sent as onFirstFrameRendered {playerId}, at once if shown. */
  public void enableFirstFrameReporting(@NonNull MethodChannel channel, long playerId) {
    reportTo(channel, playerId);
    reportFirstFrame = true;
    if (firstFrameRendered) {
      report("onFirstFrameRendered", new HashMap<>());
    }
  }

  /** Each cue change is then sent as onCues {playerId, text}. */
  public void enableCueReporting(@NonNull MethodChannel channel, long playerId) {
    reportTo(channel, playerId);
    reportCues = true;
  }

  private void reportTo(@NonNull MethodChannel channel, long playerId) {
    reportChannel = channel;
    reportPlayerId = playerId;
  }

  private void report(@NonNull String method, @NonNull Map<String, Object> args) {
    args.put("playerId", reportPlayerId);
    reportChannel.invokeMethod(method, args);
  }

  /**
   * The selected video's HDR kind, tested as ExoPlayerController.reportHdrFormat does: Dolby
   * Vision first, then ST2084 as HDR10, then HLG; null for SDR or no selected video.
   */
  @Nullable
  public String videoColorLabel() {
    for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
      if (group.type != C.TRACK_TYPE_VIDEO) continue;
      for (int i = 0; i < group.length; i++) {
        if (!group.isTrackSelected(i)) continue;
        Format format = group.getTrackFormat(i);
        if (MimeTypes.VIDEO_DOLBY_VISION.equalsIgnoreCase(format.sampleMimeType)) return "杜比视界";
        int transfer = format.colorInfo == null ? Format.NO_VALUE : format.colorInfo.colorTransfer;
        if (transfer == C.COLOR_TRANSFER_ST2084) return "HDR10";
        if (transfer == C.COLOR_TRANSFER_HLG) return "HLG";
        return null;
      }
    }
    return null;
  }

  /**
   * One map per text track: groupIndex, trackIndex, ordinal (its place among the text tracks), id,
   * language, label, mimeType, selected.
   */
  @NonNull
  public List<Map<String, Object>> getTextTracks() {
    return tracksOfType(C.TRACK_TYPE_TEXT);
  }

  /**
   * One map per audio track: groupIndex, trackIndex, id, language, label, mimeType, bitrate,
   * channelCount, sampleRate, selected.
   */
  @NonNull
  public List<Map<String, Object>> getAudioTracksFull() {
    return tracksOfType(C.TRACK_TYPE_AUDIO);
  }

  @NonNull
  private List<Map<String, Object>> tracksOfType(int type) {
    List<Map<String, Object>> out = new ArrayList<>();
    List<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups();
    for (int g = 0; g < groups.size(); g++) {
      Tracks.Group group = groups.get(g);
      if (group.type != type) continue;
      for (int i = 0; i < group.length; i++) {
        Format format = group.getTrackFormat(i);
        Map<String, Object> track = new HashMap<>();
        track.put("groupIndex", g);
        track.put("trackIndex", i);
        track.put("id", format.id);
        track.put("language", format.language);
        track.put("label", format.label);
        track.put("mimeType", format.sampleMimeType);
        track.put("selected", group.isTrackSelected(i));
        if (type == C.TRACK_TYPE_TEXT) {
          track.put("ordinal", out.size());
        } else {
          track.put("bitrate", format.bitrate);
          track.put("channelCount", format.channelCount);
          track.put("sampleRate", format.sampleRate);
        }
        out.add(track);
      }
    }
    return out;
  }

  /** Selects that track of the current tracks for text, and turns text on. */
  public void selectTextTrack(int groupIndex, int trackIndex) {
    Tracks.Group group = exoPlayer.getCurrentTracks().getGroups().get(groupIndex);
    exoPlayer.setTrackSelectionParameters(
        exoPlayer.getTrackSelectionParameters()
            .buildUpon()
            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex))
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build());
  }

  public void disableTextTrack() {
    exoPlayer.setTrackSelectionParameters(
        exoPlayer.getTrackSelectionParameters()
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build());
  }

  private final class EventListener implements Player.Listener {
    @Override
    public void onPlaybackStateChanged(int playbackState) {
      if (playbackState == Player.STATE_READY && !initialized) {
        initialized = true;
        VideoSize size = exoPlayer.getVideoSize();
        events.onInitialized(size.width, size.height, exoPlayer.getDuration());
      } else if (playbackState == Player.STATE_ENDED) {
        events.onCompleted();
      }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      events.onIsPlayingStateUpdate(isPlaying);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
      events.onError("VideoError", "Video player had error " + error);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
      if (!reportTracks) return;
      Map<String, Object> args = new HashMap<>();
      args.put("textTracks", getTextTracks());
      args.put("audioTracks", getAudioTracksFull());
      report("onTracksChanged", args);
    }

    @Override
    public void onRenderedFirstFrame() {
      firstFrameRendered = true;
      if (reportFirstFrame) report("onFirstFrameRendered", new HashMap<>());
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
      if (!reportCues) return;
      StringBuilder text = new StringBuilder();
      for (Cue cue : cueGroup.cues) {
        if (cue.text == null) continue;
        if (text.length() > 0) text.append('\n');
        text.append(cue.text);
      }
      Map<String, Object> args = new HashMap<>();
      args.put("text", text.toString());
      report("onCues", args);
    }
  }
}
