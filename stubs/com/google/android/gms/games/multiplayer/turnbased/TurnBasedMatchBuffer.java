// Stand-in for Play Games' TurnBasedMatchBuffer (no Play Games here): loaded matches.
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;

public final class TurnBasedMatchBuffer {
    private final ArrayList<TurnBasedMatch> matches;

    public TurnBasedMatchBuffer(ArrayList<TurnBasedMatch> matches) {
        this.matches = matches;
    }

    public int getCount() {
        return matches.size();
    }

    public TurnBasedMatch get(int i) {
        return matches.get(i);
    }
}
