// Stand-in for media3's Cue: one piece of subtitle text.
package androidx.media3.common.text;

import androidx.annotation.Nullable;

public final class Cue {
  @Nullable public final CharSequence text;

  public Cue(@Nullable CharSequence text) {
    this.text = text;
  }
}
