// Stand-in for media3's VideoSize: a video's width and height in pixels.
package androidx.media3.common;

public final class VideoSize {
  public static final VideoSize UNKNOWN = new VideoSize(0, 0);

  public final int width;
  public final int height;

  public VideoSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VideoSize && ((VideoSize) o).width == width && ((VideoSize) o).height == height;
  }

  @Override
  public int hashCode() {
    return 31 * width + height;
  }
}
