// Stand-in for the Play Games service itself (no Play Games here; state kept in memory for the
// process): players, achievements, scores, saved games and turn-based matches, shared by all clients.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Clients read and change these maps only while holding this class's lock.
final class PlayGamesServer {
    static final Map<String, String> names = new HashMap<>();                   // player id -> name
    static final Map<String, Set<String>> unlocked = new HashMap<>();           // player id -> achievements
    static final Map<String, Map<String, Integer>> steps = new HashMap<>();     // player id -> achievement -> steps
    static final Map<String, Map<String, Long>> scores = new HashMap<>();       // player id -> leaderboard -> best
    static final Map<String, byte[]> snapshots = new HashMap<>();               // player id + "/" + name -> bytes
    static final Set<String> openSnapshots = new HashSet<>();                   // player id + "/" + name
    static final Map<String, TurnBasedMultiplayerClient.Match> matches = new LinkedHashMap<>();

    private PlayGamesServer() {
    }

    // The account's player: named after the account, with an id derived from that name.
    static synchronized Player player(GoogleSignInAccount account) {
        String name = account.getEmail();
        String id = "g" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        names.put(id, name);
        return new Player(id, name);
    }

    static Set<String> unlocked(Player p) {
        return unlocked.computeIfAbsent(p.getPlayerId(), k -> new HashSet<>());
    }

    static Map<String, Integer> steps(Player p) {
        return steps.computeIfAbsent(p.getPlayerId(), k -> new HashMap<>());
    }

    static Map<String, Long> scores(Player p) {
        return scores.computeIfAbsent(p.getPlayerId(), k -> new HashMap<>());
    }

    static synchronized void reset() {
        names.clear();
        unlocked.clear();
        steps.clear();
        scores.clear();
        snapshots.clear();
        openSnapshots.clear();
        matches.clear();
    }
}
