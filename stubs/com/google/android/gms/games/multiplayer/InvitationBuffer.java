// Stand-in for Play Games' InvitationBuffer (no Play Games here): loaded invitations.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public final class InvitationBuffer {
    private final ArrayList<Invitation> invitations;

    public InvitationBuffer(ArrayList<Invitation> invitations) {
        this.invitations = invitations;
    }

    public int getCount() {
        return invitations.size();
    }
}
