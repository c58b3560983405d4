// Stand-in for Play Games' AchievementsClient (no Play Games here; state kept in PlayGamesServer):
// unlocked achievements and steps per player; the achievements screen's intent carries them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public final class AchievementsClient {
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Player player;

    AchievementsClient(Player player) {
        this.player = player;
    }

    // Extras: "unlocked" (ArrayList<String> of achievement ids), "steps" (Bundle of id -> int).
    public Task<Intent> getAchievementsIntent() {
        synchronized (PlayGamesServer.class) {
            Bundle steps = new Bundle();
            for (Map.Entry<String, Integer> e : PlayGamesServer.steps(player).entrySet()) {
                steps.putInt(e.getKey(), e.getValue());
            }
            Intent intent = new Intent(ACTION_ACHIEVEMENTS)
                    .putStringArrayListExtra("unlocked", new ArrayList<>(PlayGamesServer.unlocked(player)))
                    .putExtra("steps", steps);
            return Tasks.forResult(intent);
        }
    }

    public void unlock(String id) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.unlocked(player).add(id);
        }
    }

    // Steps never go down: a lower count than the stored one is ignored.
    public void setSteps(String id, int numSteps) {
        synchronized (PlayGamesServer.class) {
            PlayGamesServer.steps(player).merge(id, numSteps, Math::max);
        }
    }
}
