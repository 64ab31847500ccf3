// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps only disabled track types and one preferred text language; disabledTrackTypes here is a
 * mutable HashSet, where media3 exposes an ImmutableSet.
 */
public class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    public final String preferredTextLanguage;

    TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = new HashSet<>(builder.disabledTrackTypes);
        preferredTextLanguage = builder.preferredTextLanguage;
    }

    public static TrackSelectionParameters getDefaults() {
        return new Builder().build();
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabledTrackTypes.addAll(disabledTrackTypes);
        builder.preferredTextLanguage = preferredTextLanguage;
        return builder;
    }

    public static class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private String preferredTextLanguage;

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
