// Stand-in for Play Games' Games entry point (no Play Games here; state kept in PlayGamesServer):
// hands out the clients for a signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class Games {
    private Games() {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(PlayGamesServer.player(account));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(PlayGamesServer.player(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(PlayGamesServer.player(account));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(PlayGamesServer.player(account));
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Activity activity,
            GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(PlayGamesServer.player(account));
    }

    // For tests: forgets everything the in-memory service holds and signs the account out.
    public static void reset() {
        PlayGamesServer.reset();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
    }
}
