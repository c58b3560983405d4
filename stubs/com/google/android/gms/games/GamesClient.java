// Stand-in for Play Games' GamesClient (no Play Games here): the settings screen's intent.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesClient {
    public static final String ACTION_SETTINGS = "com.google.android.gms.games.SHOW_SETTINGS";

    GamesClient() {
    }

    public Task<Intent> getSettingsIntent() {
        return Tasks.forResult(new Intent(ACTION_SETTINGS));
    }

    // Play Games shows its popups over this view; this stand-in shows none.
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
