// Stand-in for Play Games' Participant (no Play Games here): one player's place in a match, with its
// status (1 invited, 2 joined, 5 finished), result and icon: a player's avatar, served by Play Games'
// image provider; none for an auto-matched slot without a player.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class Participant implements Parcelable {
    private final String participantId;
    private final String displayName;
    private final int status;
    private final ParticipantResult result;
    private final Uri iconImageUri;

    public Participant(String participantId, String displayName, int status, ParticipantResult result,
            Uri iconImageUri) {
        this.participantId = participantId;
        this.displayName = displayName;
        this.status = status;
        this.result = result;
        this.iconImageUri = iconImageUri;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }

    // Null until the match is finished with a result for this participant.
    public ParticipantResult getResult() {
        return result;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeString(displayName);
        out.writeInt(status);
        out.writeInt(result != null ? 1 : 0);
        if (result != null) {
            out.writeInt(result.result);
            out.writeInt(result.placing);
        }
        Uri.writeToParcel(out, iconImageUri);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            int status = in.readInt();
            ParticipantResult result = in.readInt() != 0 ? new ParticipantResult(id, in.readInt(), in.readInt()) : null;
            return new Participant(id, name, status, result, Uri.CREATOR.createFromParcel(in));
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
