package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;
import java.util.Map;

/** What a player plays: its URL and how it is read. */
public final class VideoAsset {
  /** The streaming format of a remote URL, as Dart hinted it. */
  public enum StreamingFormat {
    UNKNOWN,
    SMOOTH,
    DYNAMIC_ADAPTIVE,
    HTTP_LIVE
  }

  @NonNull private final String assetUrl;
  @NonNull private final StreamingFormat streamingFormat;
  @NonNull private final Map<String, String> httpHeaders;
  @Nullable private final String userAgent;
  private final boolean remote;

  private VideoAsset(
      @NonNull String assetUrl,
      @NonNull StreamingFormat streamingFormat,
      @NonNull Map<String, String> httpHeaders,
      @Nullable String userAgent,
      boolean remote) {
    this.assetUrl = assetUrl;
    this.streamingFormat = streamingFormat;
    this.httpHeaders = httpHeaders;
    this.userAgent = userAgent;
    this.remote = remote;
  }

  /** An "asset:" URL of the app's Flutter assets. */
  @NonNull
  public static VideoAsset fromAssetUrl(@NonNull String assetUrl) {
    return new VideoAsset(assetUrl, StreamingFormat.UNKNOWN, Collections.emptyMap(), null, false);
  }

  @NonNull
  public static VideoAsset fromRtspUrl(@NonNull String rtspUrl) {
    return new VideoAsset(rtspUrl, StreamingFormat.UNKNOWN, Collections.emptyMap(), null, false);
  }

  /** A URL read over HTTP with the given headers and user agent. */
  @NonNull
  public static VideoAsset fromRemoteUrl(
      @NonNull String remoteUrl,
      @NonNull StreamingFormat streamingFormat,
      @NonNull Map<String, String> httpHeaders,
      @Nullable String userAgent) {
    return new VideoAsset(remoteUrl, streamingFormat, httpHeaders, userAgent, true);
  }

  @NonNull
  public MediaItem getMediaItem() {
    return getMediaItem(assetUrl);
  }

  /** A media item for url, with this asset's streaming format as its MIME type. */
  @NonNull
  public MediaItem getMediaItem(@NonNull String url) {
    MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
    switch (streamingFormat) {
      case SMOOTH:
        builder.setMimeType(MimeTypes.APPLICATION_SS);
        break;
      case DYNAMIC_ADAPTIVE:
        builder.setMimeType(MimeTypes.APPLICATION_MPD);
        break;
      case HTTP_LIVE:
        builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        break;
      default:
    }
    return builder.build();
  }

  /** Remote URLs are read by an HTTP data source with the headers, the others by the default one. */
  @NonNull
  public DefaultMediaSourceFactory getMediaSourceFactory(@NonNull Context context) {
    if (!remote) {
      return new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context));
    }
    DefaultHttpDataSource.Factory dataSource =
        new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true);
    if (!httpHeaders.isEmpty()) {
      dataSource.setDefaultRequestProperties(httpHeaders);
    }
    return new DefaultMediaSourceFactory(dataSource);
  }
}
