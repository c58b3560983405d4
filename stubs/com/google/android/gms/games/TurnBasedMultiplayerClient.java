// Stand-in for Play Games' TurnBasedMultiplayerClient (no Play Games here; matches kept in
// PlayGamesServer): creates and plays turn-based matches. Every call answers with a fresh snapshot of
// the match as this player sees it. Participant ids are "p_1", "p_2", ... in joining order. An invited
// player holds an invitation, named by the match's id, until they accept it.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class TurnBasedMultiplayerClient {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX";

    // A match as the service holds it; one entry per participant in the parallel lists.
    static final class Match {
        final String id = UUID.randomUUID().toString();
        byte[] data;
        int status;        // 0 auto-matching, 1 active, 2 complete
        String pending;    // participant whose turn it is; null once complete
        int slots;         // open auto-match slots
        boolean rematched;
        final ArrayList<String> participantIds = new ArrayList<>();
        final ArrayList<String> playerIds = new ArrayList<>();  // null for an auto-matched stranger
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> states = new ArrayList<>();    // 1 invited, 2 joined, 5 finished
        final ArrayList<ParticipantResult> results = new ArrayList<>();
        final Set<String> acknowledged = new HashSet<>();       // players who have seen the end

        String add(String playerId, String name, int state) {
            String participantId = "p_" + (participantIds.size() + 1);
            participantIds.add(participantId);
            playerIds.add(playerId);
            names.add(name);
            states.add(state);
            results.add(null);
            return participantId;
        }
    }

    private final Player player;

    TurnBasedMultiplayerClient(Player player) {
        this.player = player;
    }

    private static <T> Task<T> fail(int code, String message) {
        return Tasks.forException(new ApiException(code, message));
    }

    // The match, when this player takes part in it.
    private Match find(String matchId) {
        Match m = PlayGamesServer.matches.get(matchId);
        return m != null && m.playerIds.contains(player.getPlayerId()) ? m : null;
    }

    private TurnBasedMatch view(Match m) {
        int me = m.playerIds.indexOf(player.getPlayerId());
        int turn;
        if (m.status == 2) {
            turn = m.acknowledged.contains(player.getPlayerId()) ? 3 : 1;
        } else if (m.states.get(me) == 1) {
            turn = 0;
        } else {
            turn = m.participantIds.get(me).equals(m.pending) ? 1 : 2;
        }
        ArrayList<Participant> participants = new ArrayList<>();
        for (int i = 0; i < m.participantIds.size(); i++) {
            String playerId = m.playerIds.get(i);
            participants.add(new Participant(m.participantIds.get(i), m.names.get(i), m.states.get(i),
                    m.results.get(i), playerId == null ? null
                            : Uri.parse("content://com.google.android.gms.games.background/images/" + playerId)));
        }
        return new TurnBasedMatch(m.id, m.data == null ? null : m.data.clone(), m.status, turn, m.pending,
                m.slots, participants, new ArrayList<>(m.playerIds));
    }

    private ArrayList<TurnBasedMatch> myMatches() {
        ArrayList<TurnBasedMatch> list = new ArrayList<>();
        for (Match m : PlayGamesServer.matches.values()) {
            if (m.playerIds.contains(player.getPlayerId())) {
                list.add(view(m));
            }
        }
        return list;
    }

    // An invitation for each match in which this player is still invited.
    private ArrayList<Invitation> invitations() {
        ArrayList<Invitation> list = new ArrayList<>();
        for (Match m : PlayGamesServer.matches.values()) {
            int me = m.playerIds.indexOf(player.getPlayerId());
            if (me >= 0 && m.states.get(me) == 1) {
                list.add(new Invitation(m.id));
            }
        }
        return list;
    }

    // The opponent picker's request; its answer carries "players" (ArrayList<String> of player ids),
    // "min_automatch_players" and "max_automatch_players".
    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return Tasks.forResult(new Intent(ACTION_SELECT_OPPONENTS)
                .putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers)
                .putExtra("allow_automatch", allowAutomatch));
    }

    // The inbox lists the player's matches under "matches" and invitations under "invitations"; its
    // answer carries the chosen match under "turn_based_match" or invitation under "invitation".
    public Task<Intent> getInboxIntent() {
        synchronized (PlayGamesServer.class) {
            return Tasks.forResult(new Intent(ACTION_INBOX).putParcelableArrayListExtra("matches", myMatches())
                    .putParcelableArrayListExtra("invitations", invitations()));
        }
    }

    // The local player joins and moves first; invited players are invited; open auto-match slots
    // keep the match auto-matching.
    public Task<TurnBasedMatch> createMatch(TurnBasedMatchConfig config) {
        synchronized (PlayGamesServer.class) {
            Match m = new Match();
            m.pending = m.add(player.getPlayerId(), player.getDisplayName(), 2);
            for (String id : config.getInvitedPlayerIds()) {
                m.add(id, PlayGamesServer.names.getOrDefault(id, id), 1);
            }
            Bundle criteria = config.getAutoMatchCriteria();
            if (criteria != null) {
                m.slots = Math.max(criteria.getInt("min_automatch_players"), criteria.getInt("max_automatch_players"));
            }
            m.status = m.slots > 0 ? 0 : 1;
            PlayGamesServer.matches.put(m.id, m);
            return Tasks.forResult(view(m));
        }
    }

    // Stores the data and hands the turn on; null gives it to a newly auto-matched player.
    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] data, String nextParticipantId) {
        synchronized (PlayGamesServer.class) {
            Match m = find(matchId);
            if (m == null) {
                return fail(6506, "match not found");
            }
            if (m.status > 1) {
                return fail(6501, "match is not active");
            }
            if (!m.participantIds.get(m.playerIds.indexOf(player.getPlayerId())).equals(m.pending)) {
                return fail(6500, "not this player's turn");
            }
            if (nextParticipantId == null && m.slots == 0) {
                return fail(6500, "no open auto-match slot");
            }
            if (nextParticipantId != null && !m.participantIds.contains(nextParticipantId)) {
                return fail(6500, "no such participant");
            }
            if (nextParticipantId == null) {
                m.slots--;
                nextParticipantId = m.add(null, "Player " + (m.participantIds.size() + 1), 2);
            }
            m.data = data == null ? null : data.clone();
            m.pending = nextParticipantId;
            m.status = m.slots > 0 ? 0 : 1;
            return Tasks.forResult(view(m));
        }
    }

    // Completes the match with the results; every participant is finished.
    public Task<TurnBasedMatch> finishMatch(String matchId, byte[] data, List<ParticipantResult> results) {
        synchronized (PlayGamesServer.class) {
            Match m = find(matchId);
            if (m == null) {
                return fail(6506, "match not found");
            }
            if (m.status > 1) {
                return fail(6501, "match is not active");
            }
            for (ParticipantResult r : results) {
                if (!m.participantIds.contains(r.getParticipantId())) {
                    return fail(6504, "result for an unknown participant");
                }
            }
            for (ParticipantResult r : results) {
                m.results.set(m.participantIds.indexOf(r.getParticipantId()), r);
            }
            for (int i = 0; i < m.states.size(); i++) {
                m.states.set(i, 5);
            }
            if (data != null) {
                m.data = data.clone();
            }
            m.status = 2;
            m.pending = null;
            m.acknowledged.add(player.getPlayerId());
            return Tasks.forResult(view(m));
        }
    }

    // Acknowledges a completed match: its turn status becomes complete for this player.
    public Task<TurnBasedMatch> finishMatch(String matchId) {
        synchronized (PlayGamesServer.class) {
            Match m = find(matchId);
            if (m == null) {
                return fail(6506, "match not found");
            }
            if (m.status != 2) {
                return fail(6502, "match is not complete");
            }
            m.acknowledged.add(player.getPlayerId());
            return Tasks.forResult(view(m));
        }
    }

    // A new active match of the same players; this player joins and moves first, the others are invited.
    public Task<TurnBasedMatch> rematch(String matchId) {
        synchronized (PlayGamesServer.class) {
            Match old = find(matchId);
            if (old == null) {
                return fail(6506, "match not found");
            }
            if (old.status != 2) {
                return fail(6502, "match is not complete");
            }
            if (old.rematched) {
                return fail(6505, "match was already rematched");
            }
            old.rematched = true;
            Match m = new Match();
            for (int i = 0; i < old.participantIds.size(); i++) {
                boolean me = player.getPlayerId().equals(old.playerIds.get(i));
                String participantId = m.add(old.playerIds.get(i), old.names.get(i), me ? 2 : 1);
                if (me) {
                    m.pending = participantId;
                }
            }
            m.status = 1;
            PlayGamesServer.matches.put(m.id, m);
            return Tasks.forResult(view(m));
        }
    }

    // The player's matches whose turn status is asked for, sorted into my turn, their turn and
    // completed, and the player's open invitations.
    public Task<AnnotatedData<LoadMatchesResponse>> loadMatchesByStatus(int[] turnStatuses) {
        synchronized (PlayGamesServer.class) {
            ArrayList<ArrayList<TurnBasedMatch>> byTurn = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                byTurn.add(new ArrayList<>());
            }
            for (TurnBasedMatch match : myMatches()) {
                for (int s : turnStatuses) {
                    if (s == match.getTurnStatus()) {
                        byTurn.get(s).add(match);
                        break;
                    }
                }
            }
            LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(invitations()),
                    new TurnBasedMatchBuffer(byTurn.get(1)), new TurnBasedMatchBuffer(byTurn.get(2)),
                    new TurnBasedMatchBuffer(byTurn.get(3)));
            return Tasks.forResult(new AnnotatedData<>(response));
        }
    }

    // Joins the match the invitation names; fails for an unknown or an already accepted invitation.
    public Task<TurnBasedMatch> acceptInvitation(String invitationId) {
        synchronized (PlayGamesServer.class) {
            Match m = find(invitationId);
            int me = m == null ? -1 : m.playerIds.indexOf(player.getPlayerId());
            if (me < 0 || m.states.get(me) != 1) {
                return fail(6506, "no such invitation");
            }
            m.states.set(me, 2);
            return Tasks.forResult(view(m));
        }
    }
}
