// Stand-in for media3's TrackGroup: tracks of one type that present the same content.
package androidx.media3.common;

public final class TrackGroup {
  public final int length;
  public final int type;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
    this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
