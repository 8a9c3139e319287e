// Stand-in for media3's AudioAttributes: what kind of audio the player plays.
package androidx.media3.common;

public final class AudioAttributes {
  public final int contentType;

  private AudioAttributes(int contentType) {
    this.contentType = contentType;
  }

  public static final class Builder {
    private int contentType;

    public Builder setContentType(int contentType) {
      this.contentType = contentType;
      return this;
    }

    public AudioAttributes build() {
      return new AudioAttributes(contentType);
    }
  }
}
