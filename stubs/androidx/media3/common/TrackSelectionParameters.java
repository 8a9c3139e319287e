// Stand-in for media3's TrackSelectionParameters: overrides and disabled track types.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
  public static final TrackSelectionParameters DEFAULT =
      new TrackSelectionParameters(new HashMap<>(), new HashSet<>());

  /**
   * Keys match by identity here, because this TrackGroup defines no equals; media3's TrackGroup
   * compares its id and formats.
   */
  public final Map<TrackGroup, TrackSelectionOverride> overrides;
  public final Set<Integer> disabledTrackTypes;

  private TrackSelectionParameters(
      Map<TrackGroup, TrackSelectionOverride> overrides, Set<Integer> disabledTrackTypes) {
    this.overrides = Collections.unmodifiableMap(overrides);
    this.disabledTrackTypes = Collections.unmodifiableSet(disabledTrackTypes);
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  public static final class Builder {
    private final Map<TrackGroup, TrackSelectionOverride> overrides;
    private final Set<Integer> disabledTrackTypes;

    private Builder(TrackSelectionParameters from) {
      overrides = new HashMap<>(from.overrides);
      disabledTrackTypes = new HashSet<>(from.disabledTrackTypes);
    }

    /** Replaces any override of the same track type. */
    public Builder setOverrideForType(TrackSelectionOverride override) {
      Iterator<TrackSelectionOverride> it = overrides.values().iterator();
      while (it.hasNext()) {
        if (it.next().getType() == override.getType()) it.remove();
      }
      overrides.put(override.mediaTrackGroup, override);
      return this;
    }

    public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
      if (disabled) {
        disabledTrackTypes.add(trackType);
      } else {
        disabledTrackTypes.remove(trackType);
      }
      return this;
    }

    public TrackSelectionParameters build() {
      return new TrackSelectionParameters(overrides, disabledTrackTypes);
    }
  }
}
