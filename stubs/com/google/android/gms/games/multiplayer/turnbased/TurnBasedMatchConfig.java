// Stand-in for Play Games' TurnBasedMatchConfig (no Play Games here): the players invited to a new
// match and its auto-match criteria.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Gathers invited player ids and an auto-match criteria bundle in a Builder. Its build copies the
 * ids into an array and returns them together with the bundle as a config.
 */
public final class TurnBasedMatchConfig {
    private final String[] invitedPlayerIds;
    private final Bundle autoMatchCriteria;

    private TurnBasedMatchConfig(String[] invitedPlayerIds, Bundle autoMatchCriteria) {
        this.invitedPlayerIds = invitedPlayerIds;
        this.autoMatchCriteria = autoMatchCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String[] getInvitedPlayerIds() {
        return invitedPlayerIds;
    }

    // Null when the match takes no auto-matched players.
    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    public static final class Builder {
        private final ArrayList<String> invited = new ArrayList<>();
        private Bundle criteria;

        private Builder() {
        }

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            if (playerIds != null) {
                invited.addAll(playerIds);
            }
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            criteria = autoMatchCriteria;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(invited.toArray(new String[0]), criteria);
        }
    }
}
