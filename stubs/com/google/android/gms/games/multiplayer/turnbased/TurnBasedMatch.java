// Stand-in for Play Games' TurnBasedMatch (no Play Games here): a snapshot of a match as one player
// sees it. Match status 0 auto-matching, 1 active, 2 complete, 3 expired, 4 canceled; turn status
// 0 invited, 1 my turn, 2 their turn, 3 complete.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * Holds one player's view of a match as plain fields, and writes them to a Parcel in the same
 * order that createFromParcel reads them back, so a match can travel as an Intent extra. Play
 * Games exposes TurnBasedMatch as an interface; this stub is a final class built directly from
 * these values.
 */
public final class TurnBasedMatch implements Parcelable {
    private final String matchId;
    private final byte[] data;
    private final int status;
    private final int turnStatus;
    private final String pendingParticipantId;
    private final int availableAutoMatchSlots;
    private final ArrayList<Participant> participants;
    private final ArrayList<String> playerIds;  // per participant; null for an auto-matched stranger

    public TurnBasedMatch(String matchId, byte[] data, int status, int turnStatus, String pendingParticipantId,
            int availableAutoMatchSlots, ArrayList<Participant> participants, ArrayList<String> playerIds) {
        this.matchId = matchId;
        this.data = data;
        this.status = status;
        this.turnStatus = turnStatus;
        this.pendingParticipantId = pendingParticipantId;
        this.availableAutoMatchSlots = availableAutoMatchSlots;
        this.participants = participants;
        this.playerIds = playerIds;
    }

    public String getMatchId() {
        return matchId;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        return turnStatus;
    }

    // Null when nobody's turn is pending (a completed match).
    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            ids.add(p.getParticipantId());
        }
        return ids;
    }

    public Participant getParticipant(String participantId) {
        for (Participant p : participants) {
            if (p.getParticipantId().equals(participantId)) {
                return p;
            }
        }
        throw new IllegalStateException("Participant " + participantId + " is not in match " + matchId);
    }

    // The participant id of the given player, or null when the player is not in the match.
    public String getParticipantId(String playerId) {
        int i = playerIds.indexOf(playerId);
        return i < 0 ? null : participants.get(i).getParticipantId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchId);
        out.writeByteArray(data);
        out.writeInt(status);
        out.writeInt(turnStatus);
        out.writeString(pendingParticipantId);
        out.writeInt(availableAutoMatchSlots);
        out.writeTypedList(participants);
        out.writeStringList(playerIds);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            return new TurnBasedMatch(in.readString(), in.createByteArray(), in.readInt(), in.readInt(),
                    in.readString(), in.readInt(), in.createTypedArrayList(Participant.CREATOR),
                    in.createStringArrayList());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
