// Stand-in for media3's Format: what one track holds, as the media describes it.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class Format {
  public static final int NO_VALUE = -1;

  @Nullable public final String id;
  @Nullable public final String label;
  @Nullable public final String language;
  @Nullable public final String sampleMimeType;
  public final int selectionFlags;
  public final int bitrate;
  public final int width;
  public final int height;
  public final int channelCount;
  public final int sampleRate;
  @Nullable public final ColorInfo colorInfo;

  /**
   * Built here through a public constructor, unlike media3, where a Format is made with
   * Format.Builder.
   */
  public Format(
      @Nullable String id,
      @Nullable String label,
      @Nullable String language,
      @Nullable String sampleMimeType,
      int selectionFlags,
      int bitrate,
      int width,
      int height,
      int channelCount,
      int sampleRate,
      @Nullable ColorInfo colorInfo) {
    this.id = id;
    this.label = label;
    this.language = language;
    this.sampleMimeType = sampleMimeType;
    this.selectionFlags = selectionFlags;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.colorInfo = colorInfo;
  }
}
