// Stand-in for Play Games' SnapshotsClient (no Play Games here; state kept in PlayGamesServer): saved
// bytes per player and name. One device only, so there are never conflicts to resolve. A saved game
// stays open until commitAndClose or discardAndClose; opening it again before that fails (4002,
// contents unavailable).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SnapshotsClient {
    private final Player player;

    SnapshotsClient(Player player) {
        this.player = player;
    }

    private String key(String name) {
        return player.getPlayerId() + "/" + name;
    }

    // A missing snapshot is made empty when create is set, else the open fails (4000, not found).
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (PlayGamesServer.class) {
            if (PlayGamesServer.openSnapshots.contains(key(name))) {
                return Tasks.forException(new ApiException(4002, "snapshot already open"));
            }
            byte[] saved = PlayGamesServer.snapshots.get(key(name));
            if (saved == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(4000, "snapshot not found"));
                }
                saved = new byte[0];
                PlayGamesServer.snapshots.put(key(name), saved);
            }
            PlayGamesServer.openSnapshots.add(key(name));
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, saved)));
        }
    }

    // Stores what was written to the snapshot's contents.
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (PlayGamesServer.class) {
            String name = snapshot.getMetadata().getUniqueName();
            PlayGamesServer.snapshots.put(key(name), snapshot.getSnapshotContents().readFully());
            PlayGamesServer.openSnapshots.remove(key(name));
            return Tasks.forResult(snapshot.getMetadata());
        }
    }

    // Closes the saved game and drops what was written to it.
    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.openSnapshots.remove(key(snapshot.getMetadata().getUniqueName()));
            return Tasks.forResult(null);
        }
    }

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
