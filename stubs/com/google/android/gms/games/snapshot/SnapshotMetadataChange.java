// Stand-in for Play Games' SnapshotMetadataChange (no Play Games here): only the empty change, which
// leaves the saved game's metadata as it is.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
