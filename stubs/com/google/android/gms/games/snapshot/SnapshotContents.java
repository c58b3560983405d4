// Stand-in for Play Games' SnapshotContents (no Play Games here): the bytes of an opened saved game;
// writes stay here until SnapshotsClient.commitAndClose stores them.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public synchronized byte[] readFully() {
        return bytes.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
