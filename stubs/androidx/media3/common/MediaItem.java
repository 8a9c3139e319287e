// Stand-in for media3's MediaItem: a URI to play, its MIME type and side-loaded subtitles.
package androidx.media3.common;

import android.net.Uri;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaItem {
  /** Where the item is read from; null when no URI was set. */
  @Nullable public final LocalConfiguration localConfiguration;

  private MediaItem(@Nullable LocalConfiguration localConfiguration) {
    this.localConfiguration = localConfiguration;
  }

  public static final class LocalConfiguration {
    public final Uri uri;
    @Nullable public final String mimeType;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private LocalConfiguration(
        Uri uri, @Nullable String mimeType, List<SubtitleConfiguration> subtitleConfigurations) {
      this.uri = uri;
      this.mimeType = mimeType;
      this.subtitleConfigurations = subtitleConfigurations;
    }
  }

  public static final class Builder {
    @Nullable private Uri uri;
    @Nullable private String mimeType;
    private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

    public Builder setUri(@Nullable Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setMimeType(@Nullable String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
      // The list is copied into an unmodifiable list that accepts null entries, whereas media3
      // copies it into a Guava ImmutableList, which throws NullPointerException on a null element.
      this.subtitleConfigurations =
          Collections.unmodifiableList(new ArrayList<>(subtitleConfigurations));
      return this;
    }

    public MediaItem build() {
      return new MediaItem(
          uri == null ? null : new LocalConfiguration(uri, mimeType, subtitleConfigurations));
    }
  }

  /** A subtitle file played beside the media as one more text track. */
  public static final class SubtitleConfiguration {
    public final Uri uri;
    @Nullable public final String mimeType;
    @Nullable public final String language;
    public final int selectionFlags;

    private SubtitleConfiguration(
        Uri uri, @Nullable String mimeType, @Nullable String language, int selectionFlags) {
      this.uri = uri;
      this.mimeType = mimeType;
      this.language = language;
      this.selectionFlags = selectionFlags;
    }

    public static final class Builder {
      private final Uri uri;
      @Nullable private String mimeType;
      @Nullable private String language;
      private int selectionFlags;

      public Builder(Uri uri) {
        this.uri = uri;
      }

      public Builder setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
        return this;
      }

      public Builder setLanguage(@Nullable String language) {
        this.language = language;
        return this;
      }

      public Builder setSelectionFlags(int selectionFlags) {
        this.selectionFlags = selectionFlags;
        return this;
      }

      public SubtitleConfiguration build() {
        return new SubtitleConfiguration(uri, mimeType, language, selectionFlags);
      }
    }
  }
}
