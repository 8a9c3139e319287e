// Stand-in for media3's MimeTypes: MIME type names and the track type of a MIME type.
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class MimeTypes {
  private MimeTypes() {}

  public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
  public static final String APPLICATION_SUBRIP = "application/x-subrip";
  public static final String APPLICATION_M3U8 = "application/x-mpegURL";
  public static final String APPLICATION_MPD = "application/dash+xml";
  public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

  /** VIDEO, AUDIO or TEXT by the MIME type's top-level type and subtitle formats; else UNKNOWN. */
  public static int getTrackType(@Nullable String mimeType) {
    if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
    if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
    if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
    if (mimeType.startsWith("text/")) return C.TRACK_TYPE_TEXT;
    if (mimeType.startsWith("application/")
        && (mimeType.contains("subrip")
            || mimeType.contains("ttml")
            || mimeType.contains("tx3g")
            || mimeType.contains("cea-")
            || mimeType.contains("vtt"))) {
      return C.TRACK_TYPE_TEXT;
    }
    return C.TRACK_TYPE_UNKNOWN;
  }
}
