// Stand-in for media3's Tracks: the track groups of what is playing and which tracks are selected.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
  public static final Tracks EMPTY = new Tracks(Collections.emptyList());

  private final List<Group> groups;

  public Tracks(List<Group> groups) {
    this.groups = Collections.unmodifiableList(groups);
  }

  public List<Group> getGroups() {
    return groups;
  }

  /** One track group with the selection state of each of its tracks. */
  public static final class Group {
    public final int length;
    public final int type;
    private final TrackGroup mediaTrackGroup;
    private final boolean[] trackSelected;

    public Group(TrackGroup mediaTrackGroup, boolean[] trackSelected) {
      this.mediaTrackGroup = mediaTrackGroup;
      this.trackSelected = trackSelected.clone();
      this.length = mediaTrackGroup.length;
      this.type = mediaTrackGroup.type;
    }

    public TrackGroup getMediaTrackGroup() {
      return mediaTrackGroup;
    }

    public Format getTrackFormat(int trackIndex) {
      return mediaTrackGroup.getFormat(trackIndex);
    }

    public boolean isTrackSelected(int trackIndex) {
      return trackSelected[trackIndex];
    }
  }
}
