// Stand-in for Play Games' LeaderboardsClient (no Play Games here; state kept in PlayGamesServer):
// the best score per player and leaderboard; the leaderboards screen's intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class LeaderboardsClient {
    public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    // Extra: "scores" (Bundle of leaderboard id -> long best score).
    public Task<Intent> getAllLeaderboardsIntent() {
        synchronized (PlayGamesServer.class) {
            Bundle scores = new Bundle();
            for (Map.Entry<String, Long> e : PlayGamesServer.scores(player).entrySet()) {
                scores.putLong(e.getKey(), e.getValue());
            }
            return Tasks.forResult(new Intent(ACTION_LEADERBOARDS).putExtra("scores", scores));
        }
    }

    // Keeps the higher of the stored and the submitted score.
    public void submitScore(String leaderboardId, long score) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.scores(player).merge(leaderboardId, score, Math::max);
        }
    }
}
