// Stand-in for media3's CueGroup: the subtitle cues shown at one time.
package androidx.media3.common.text;

import java.util.Collections;
import java.util.List;

public final class CueGroup {
  public static final CueGroup EMPTY = new CueGroup(Collections.emptyList());

  public final List<Cue> cues;

  public CueGroup(List<Cue> cues) {
    this.cues = Collections.unmodifiableList(cues);
  }
}
