// Stand-in for Play Games' ParticipantResult (no Play Games here): a participant's result
// (0 win, 1 loss) and placing in a finished match.
package com.google.android.gms.games.multiplayer;

public final class ParticipantResult {
    final String participantId;
    final int result;
    final int placing;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
        this.placing = placing;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getResult() {
        return result;
    }
}
