// Stand-in for media3's C: the constants the project and the stand-in use.
package androidx.media3.common;

public final class C {
  private C() {}

  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  public static final int SELECTION_FLAG_DEFAULT = 1;

  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;

  // The same values as android.media.MediaFormat's COLOR_TRANSFER_ST2084 and COLOR_TRANSFER_HLG.
  public static final int COLOR_TRANSFER_ST2084 = 6;
  public static final int COLOR_TRANSFER_HLG = 7;

  // The same value as android.media.AudioAttributes.CONTENT_TYPE_MOVIE.
  public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;
}
