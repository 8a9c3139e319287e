// Stand-in for media3's ExoPlayer: tracks from MediaExtractor, time from the clock; no decoding or drawing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays by the clock: the position moves with SystemClock while playing, at the set speed, and
 * the end is reached at the longest track's duration. Listeners are called on the looper the
 * player was built on.
 */
public final class ExoPlayer implements Player {
  public static final class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    public ExoPlayer build() {
      return new ExoPlayer(context);
    }
  }

  /** A loaded track group and where its samples are read from. */
  private static final class LoadedGroup {
    final TrackGroup group;
    final Uri uri;
    final int extractorTrack;

    LoadedGroup(TrackGroup group, Uri uri, int extractorTrack) {
      this.group = group;
      this.uri = uri;
      this.extractorTrack = extractorTrack;
    }
  }

  private final Context context;
  private final Handler handler;
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Runnable load = this::load;
  private final Runnable endReached = this::onEndReached;
  private final SurfaceHolder.Callback surfaceCallback =
      new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
          setSurfaceAvailable(true);
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
          setSurfaceAvailable(false);
        }
      };

  @Nullable private MediaSource mediaSource;
  private List<LoadedGroup> loaded = Collections.emptyList();
  private Tracks tracks = Tracks.EMPTY;
  private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
  @Nullable private LoadedGroup shownText;
  private VideoSize videoSize = VideoSize.UNKNOWN;
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private boolean reportedPlaying;
  private int repeatMode = REPEAT_MODE_OFF;
  private float speed = 1f;
  private float volume = 1f;
  private long durationMs = C.TIME_UNSET;
  // The position at anchorMs (SystemClock.uptimeMillis()); it moves on from there while playing.
  private long positionMs;
  private long anchorMs;
  @Nullable private SurfaceHolder surfaceHolder;
  private boolean hasSurface;
  private boolean firstFrameRendered;
  @Nullable private AudioAttributes audioAttributes;
  private boolean handleAudioFocus;
  @Nullable private AudioFocusRequest focusRequest;
  private boolean released;

  private ExoPlayer(Context context) {
    this.context = context.getApplicationContext();
    Looper looper = Looper.myLooper();
    this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    this.audioAttributes = audioAttributes;
    this.handleAudioFocus = handleAudioFocus;
    updateAudioFocus();
  }

  /** Replaces what is played; a prepared player loads the new source at once. */
  public void setMediaSource(MediaSource mediaSource) {
    if (released) return;
    handler.removeCallbacks(load);
    this.mediaSource = mediaSource;
    settle();
    positionMs = 0;
    durationMs = C.TIME_UNSET;
    loaded = Collections.emptyList();
    firstFrameRendered = false;
    selectTracks();
    if (playbackState != STATE_IDLE) {
      setState(STATE_BUFFERING);
      handler.post(load);
    }
  }

  public void prepare() {
    if (released || mediaSource == null || playbackState != STATE_IDLE) return;
    setState(STATE_BUFFERING);
    handler.post(load);
  }

  public void play() {
    setPlayWhenReady(true);
  }

  public void pause() {
    setPlayWhenReady(false);
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    if (released) return;
    settle();
    this.playWhenReady = playWhenReady;
    updateAudioFocus();
    reportPlaying();
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public boolean isPlaying() {
    return playWhenReady && playbackState == STATE_READY;
  }

  public int getPlaybackState() {
    return playbackState;
  }

  /** Seeks within the duration once it is known; seeking away from the end plays on. */
  public void seekTo(long positionMs) {
    if (released) return;
    settle();
    long position = Math.max(0, positionMs);
    this.positionMs = durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
      setState(STATE_READY);
    } else {
      scheduleEnd();
    }
  }

  public long getCurrentPosition() {
    if (!isPlaying()) return positionMs;
    long position = positionMs + (long) ((SystemClock.uptimeMillis() - anchorMs) * speed);
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }

  public long getDuration() {
    return durationMs;
  }

  public void setRepeatMode(int repeatMode) {
    this.repeatMode = repeatMode;
  }

  public void setVolume(float volume) {
    // The level is kept but never applied to any output, since this player decodes no audio.
    this.volume = Math.max(0f, Math.min(1f, volume));
  }

  public void setPlaybackSpeed(float speed) {
    // A speed of zero or below is silently ignored here, whereas media3 rejects it with an
    // IllegalArgumentException.
    if (released || speed <= 0f) return;
    settle();
    this.speed = speed;
    scheduleEnd();
  }

  public VideoSize getVideoSize() {
    return videoSize;
  }

  public Tracks getCurrentTracks() {
    return tracks;
  }

  public TrackSelectionParameters getTrackSelectionParameters() {
    return parameters;
  }

  public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
    if (released) return;
    this.parameters = parameters;
    selectTracks();
  }

  /** Renders to the view's surface from when its holder has one until it is destroyed. */
  public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
    detachSurfaceHolder();
    if (surfaceView == null) {
      setSurfaceAvailable(false);
      return;
    }
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(surfaceCallback);
    Surface surface = surfaceHolder.getSurface();
    setSurfaceAvailable(surface != null && surface.isValid());
  }

  public void setVideoSurface(@Nullable Surface surface) {
    detachSurfaceHolder();
    setSurfaceAvailable(surface != null);
  }

  public void release() {
    if (released) return;
    released = true;
    handler.removeCallbacks(load);
    handler.removeCallbacks(endReached);
    detachSurfaceHolder();
    playWhenReady = false;
    updateAudioFocus();
    playbackState = STATE_IDLE;
    listeners.clear();
  }

  private void load() {
    MediaSource source = mediaSource;
    MediaItem.LocalConfiguration item = source == null ? null : source.mediaItem.localConfiguration;
    List<LoadedGroup> found = new ArrayList<>();
    long durationUs = -1;
    if (item != null) {
      MediaExtractor extractor = new MediaExtractor();
      try {
        source.dataSourceFactory.setExtractorDataSource(extractor, item.uri);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
          MediaFormat format = extractor.getTrackFormat(i);
          if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
          }
          found.add(new LoadedGroup(new TrackGroup(formatOf(format)), item.uri, i));
        }
      } catch (IOException e) {
        fail(new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        return;
      } finally {
        extractor.release();
      }
      for (MediaItem.SubtitleConfiguration subtitle : item.subtitleConfigurations) {
        Format format =
            new Format(null, null, subtitle.language, subtitle.mimeType, subtitle.selectionFlags,
                Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                Format.NO_VALUE, null);
        found.add(new LoadedGroup(new TrackGroup(format), subtitle.uri, 0));
      }
    }
    if (found.isEmpty()) {
      fail(new PlaybackException("No track in " + (item == null ? null : item.uri), null,
          PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED));
      return;
    }
    loaded = found;
    durationMs = durationUs < 0 ? C.TIME_UNSET : durationUs / 1000;
    if (durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
    selectTracks();
    setState(STATE_READY);
    renderFirstFrameIfReady();
  }

  private static Format formatOf(MediaFormat format) {
    return new Format(
        format.containsKey(MediaFormat.KEY_TRACK_ID)
            ? String.valueOf(format.getInteger(MediaFormat.KEY_TRACK_ID))
            : null,
        null,
        format.getString(MediaFormat.KEY_LANGUAGE),
        format.getString(MediaFormat.KEY_MIME),
        format.getInteger(MediaFormat.KEY_IS_DEFAULT, 0) != 0 ? C.SELECTION_FLAG_DEFAULT : 0,
        format.getInteger(MediaFormat.KEY_BIT_RATE, Format.NO_VALUE),
        format.getInteger(MediaFormat.KEY_WIDTH, Format.NO_VALUE),
        format.getInteger(MediaFormat.KEY_HEIGHT, Format.NO_VALUE),
        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, Format.NO_VALUE),
        format.getInteger(MediaFormat.KEY_SAMPLE_RATE, Format.NO_VALUE),
        format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)
            ? new ColorInfo(format.getInteger(MediaFormat.KEY_COLOR_TRANSFER))
            : null);
  }

  /**
   * Selects per track type the overridden track, else the first video and audio track and the
   * first text track flagged default; a disabled type gets none. Reports what changed.
   */
  private void selectTracks() {
    boolean[] selected = new boolean[loaded.size()];
    int[] selectedTrack = new int[loaded.size()];
    for (int type : new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}) {
      if (parameters.disabledTrackTypes.contains(type)) continue;
      int pick = -1;
      for (int i = 0; i < loaded.size() && pick < 0; i++) {
        TrackGroup group = loaded.get(i).group;
        TrackSelectionOverride override = parameters.overrides.get(group);
        if (group.type == type && override != null && override.trackIndices.get(0) < group.length) {
          pick = i;
          selectedTrack[i] = override.trackIndices.get(0);
        }
      }
      // Takes the first group of the type in load order, while media3's DefaultTrackSelector ranks
      // tracks by quality and the preferences set.
      for (int i = 0; i < loaded.size() && pick < 0; i++) {
        TrackGroup group = loaded.get(i).group;
        if (group.type == type
            && (type != C.TRACK_TYPE_TEXT
                || (group.getFormat(0).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0)) {
          pick = i;
        }
      }
      if (pick >= 0) selected[pick] = true;
    }
    List<Tracks.Group> groups = new ArrayList<>();
    LoadedGroup text = null;
    Format video = null;
    for (int i = 0; i < loaded.size(); i++) {
      TrackGroup group = loaded.get(i).group;
      boolean[] trackSelected = new boolean[group.length];
      trackSelected[selectedTrack[i]] = selected[i];
      groups.add(new Tracks.Group(group, trackSelected));
      if (selected[i] && group.type == C.TRACK_TYPE_TEXT) text = loaded.get(i);
      if (selected[i] && group.type == C.TRACK_TYPE_VIDEO) video = group.getFormat(selectedTrack[i]);
    }
    Tracks newTracks = new Tracks(groups);
    if (!sameSelection(tracks, newTracks)) {
      tracks = newTracks;
      send(l -> l.onTracksChanged(newTracks));
    }
    // The size comes from the selected track's format, not from decoded frames as in media3.
    if (video != null && video.width > 0 && video.height > 0) {
      VideoSize size = new VideoSize(video.width, video.height);
      if (!size.equals(videoSize)) {
        videoSize = size;
        send(l -> l.onVideoSizeChanged(size));
      }
    }
    if (text != shownText) {
      shownText = text;
      // Every sample of the subtitle track is sent as one group at once, not cue by cue over time
      // as media3 does.
      CueGroup cues = text == null ? CueGroup.EMPTY : readCues(text);
      send(l -> l.onCues(cues));
    }
  }

  private static boolean sameSelection(Tracks a, Tracks b) {
    if (a.getGroups().size() != b.getGroups().size()) return false;
    for (int i = 0; i < a.getGroups().size(); i++) {
      Tracks.Group ga = a.getGroups().get(i);
      Tracks.Group gb = b.getGroups().get(i);
      if (ga.getMediaTrackGroup() != gb.getMediaTrackGroup()) return false;
      for (int t = 0; t < ga.length; t++) {
        if (ga.isTrackSelected(t) != gb.isTrackSelected(t)) return false;
      }
    }
    return true;
  }

  /** The text track's samples, one cue each, read as UTF-8 text. */
  private CueGroup readCues(LoadedGroup text) {
    List<Cue> cues = new ArrayList<>();
    MediaExtractor extractor = new MediaExtractor();
    try {
      mediaSource.dataSourceFactory.setExtractorDataSource(extractor, text.uri);
      if (text.extractorTrack < extractor.getTrackCount()) {
        extractor.selectTrack(text.extractorTrack);
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        do {
          buffer.clear();
          int size = extractor.readSampleData(buffer, 0);
          if (size < 0) break;
          cues.add(new Cue(new String(buffer.array(), 0, size, StandardCharsets.UTF_8)));
        } while (extractor.advance());
      }
    } catch (IOException e) {
      // A subtitle that cannot be read shows no text.
    } finally {
      extractor.release();
    }
    return new CueGroup(cues);
  }

  private void fail(PlaybackException error) {
    send(l -> l.onPlayerError(error));
    setState(STATE_IDLE);
  }

  private void setState(int state) {
    if (state == playbackState) return;
    settle();
    playbackState = state;
    send(l -> l.onPlaybackStateChanged(state));
    reportPlaying();
  }

  /** Reports a change of isPlaying and plans the end of the media from now. */
  private void reportPlaying() {
    boolean playing = isPlaying();
    if (playing != reportedPlaying) {
      reportedPlaying = playing;
      send(l -> l.onIsPlayingChanged(playing));
    }
    scheduleEnd();
  }

  /** Takes the position reached so far as the new starting point. */
  private void settle() {
    positionMs = getCurrentPosition();
    anchorMs = SystemClock.uptimeMillis();
  }

  private void scheduleEnd() {
    handler.removeCallbacks(endReached);
    if (!isPlaying() || durationMs == C.TIME_UNSET) return;
    long delay = (long) Math.ceil(Math.max(0, durationMs - positionMs) / speed);
    handler.postDelayed(endReached, delay);
  }

  private void onEndReached() {
    settle();
    if (positionMs < durationMs) {
      scheduleEnd();
    } else if (repeatMode != REPEAT_MODE_OFF) {
      positionMs = 0;
      scheduleEnd();
    } else {
      setState(STATE_ENDED);
    }
  }

  private void setSurfaceAvailable(boolean available) {
    if (available == hasSurface) return;
    hasSurface = available;
    firstFrameRendered = false;
    renderFirstFrameIfReady();
  }

  /** With a surface and a selected video track, the first frame is rendered once ready. */
  private void renderFirstFrameIfReady() {
    if (!hasSurface || firstFrameRendered || playbackState != STATE_READY) return;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.type == C.TRACK_TYPE_VIDEO && group.isTrackSelected(0)) {
        firstFrameRendered = true;
        send(Listener::onRenderedFirstFrame);
        return;
      }
    }
  }

  private void detachSurfaceHolder() {
    if (surfaceHolder != null) {
      surfaceHolder.removeCallback(surfaceCallback);
      surfaceHolder = null;
    }
  }

  /** Holds audio focus while playWhenReady, when the player handles audio focus. */
  private void updateAudioFocus() {
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (handleAudioFocus && playWhenReady && !released && focusRequest == null) {
      // No focus change listener is set, so losing focus neither pauses nor ducks playback, as
      // media3 would.
      focusRequest =
          new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setAudioAttributes(
                  new android.media.AudioAttributes.Builder()
                      .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                      .setContentType(audioAttributes.contentType)
                      .build())
              .build();
      audioManager.requestAudioFocus(focusRequest);
    } else if ((!handleAudioFocus || !playWhenReady || released) && focusRequest != null) {
      audioManager.abandonAudioFocusRequest(focusRequest);
      focusRequest = null;
    }
  }

  private void send(Consumer<Listener> event) {
    for (Listener listener : listeners) {
      event.accept(listener);
    }
  }
}
