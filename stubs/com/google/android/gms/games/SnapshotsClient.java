// Stand-in for Play Games' SnapshotsClient (no Play Games here; state kept in PlayGamesServer): saved
// bytes per player and name. One device only, so there are never conflicts to resolve.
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
            byte[] saved = PlayGamesServer.snapshots.get(key(name));
            if (saved == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(4000, "snapshot not found"));
                }
                saved = new byte[0];
                PlayGamesServer.snapshots.put(key(name), saved);
            }
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, saved)));
        }
    }

    // Stores what was written to the snapshot's contents.
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (PlayGamesServer.class) {
            String name = snapshot.getMetadata().getUniqueName();
            PlayGamesServer.snapshots.put(key(name), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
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
