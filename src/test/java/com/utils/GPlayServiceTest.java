/*
 * Runs GPlayService inside the game activity and follows each Play Games job end to end: sign-in,
 * achievements and leaderboards, cloud saves, and turn-based matches. ShadowGPlay records every
 * callback into native code in calls, and take or the sleep loops wait for callbacks that can
 * arrive late. Screens started for result are read back by request code with next and answered
 * through onActivityResult, while launch rebuilds the service singleton to model a new process.
 */
package com.utils;

import static android.accounts.AccountManager.KEY_ACCOUNT_NAME;
import static android.app.Activity.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import com.fenlania.deadventure.DeadVenture;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPlayServiceTest.ShadowGPlay.class)
public class GPlayServiceTest {
    @Implements(GPlayService.class)
    public static class ShadowGPlay {
        /**
         * Copy-on-write, because callbacks may be added while take iterates and removes entries.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        @Implementation protected void onSignedInCallback() { calls.add("signedIn"); }
        @Implementation protected void onTurnBasedMatchFound(String m) { calls.add("found " + m); }
        @Implementation protected void onTurnBasedMatchListLoaded(String[] ids, int n) { calls.add("list " + Arrays.toString(ids) + " " + n); }
        @Implementation protected void onTurnBasedMatchDelegateCalled(int d, String m) { calls.add("delegate " + d + " " + m); }
        @Implementation protected void onTurnBasedMatchPlayerIconDownloaded(String m, String p, byte[] b, int w, int h) { calls.add("icon " + p + " " + b.length + " " + w + "x" + h); }
        @Implementation protected static void onCloudDataLoadedCallback(int id, boolean ok, byte[] b) { calls.add("loaded " + id + " " + ok + " " + Arrays.toString(b)); }
        @Implementation protected static void onCloudDataSavedCallback(int id, boolean ok) { calls.add("saved " + id + " " + ok); }
    }

    static final String ALICE = "alice@example.com", BOB = "bob@example.com";
    final List<String> calls = ShadowGPlay.calls;
    DeadVenture a;
    GPlayService g;

    @Before
    public void fresh() throws Exception {
        // Games.reset clears the Play Games state, including the signed-in account, and clearing
        // the native-init flag makes signed-in callbacks wait for setNativeInit.
        Games.reset();
        set("sNativeInitialized", false);
    }

    @After
    public void end() {
        Games.reset();
    }

    static void set(String name, Object v) throws Exception {
        Field f = GPlayService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String id(String name) {
        // The UUID is name-based, so an account gets the same 'g'-prefixed 32-hex-digit player ID
        // on every launch.
        return "g" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    // a new process: fresh GPlayService, the game starts; with firstStart the prefs are cleared and the account signed out
    void launch(boolean firstStart) throws Exception {
        calls.clear();
        if (firstStart) {
            // Signing out and clearing the service's preferences forces the sign-in screen;
            // without firstStart the account stays and sign-in is silent.
            GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
            RuntimeEnvironment.getApplication().getSharedPreferences("GPlayService", 0).edit().clear().commit();
        }
        set("_instance", null);
        // Because _instance was nulled just before, the new activity creates a fresh GPlayService,
        // as a new process would.
        a = Robolectric.buildActivity(DeadVenture.class).setup().get();
        g = GPlayService.getInstance();
        idle();
    }

    Intent next(int code) {
        // Pops the next screen started for result and fails if its request code differs.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r.intent;
    }

    // answers the sign-in screen with the account, or cancels it for null
    void answer(String name) {
        Intent req = next(10000);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", req.getAction());
        // The reply copies the request and adds the account name, while a cancel sends no data.
        a.onActivityResult(10000, name == null ? RESULT_CANCELED : RESULT_OK,
                name == null ? null : new Intent(req).putExtra(KEY_ACCOUNT_NAME, name));
        idle();
    }

    void signIn(String name) throws Exception {
        launch(true);
        answer(name);
        g.setNativeInit();
        take("signedIn");
    }

    // waits up to 10 s for a native call starting with prefix, removes it and returns the rest
    String take(String prefix) throws InterruptedException {
        // Up to 500 passes of 20 ms, about 10 s. The match is removed, so a later take with the
        // same prefix finds the next entry and the exact-list checks see only what is left; for
        // example, "saved 1 true" with prefix "saved 1 " yields "true".
        for (int i = 0; i < 500; i++) {
            idle();
            for (String c : calls) {
                if (c.startsWith(prefix) && calls.remove(c)) return c.substring(prefix.length());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    String reload() throws InterruptedException {
        // The result is the id array as printed by Arrays.toString, then a space and the count the
        // callback received.
        g.LoadTurnBasedMatchList();
        return take("list ");
    }

    String newMatch(ArrayList<String> players, int auto) throws InterruptedException {
        // Answers the opponent picker with the given player ids and the same min and max
        // auto-match count; the match id comes from the found callback.
        g.ShowNewMatchUI(2, 2);
        idle();
        assertEquals("com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED", next(10004).getAction());
        a.onActivityResult(10004, RESULT_OK, new Intent().putStringArrayListExtra("players", players)
                .putExtra("min_automatch_players", auto).putExtra("max_automatch_players", auto));
        return take("found ");
    }

    @Test // sign-in: screen on first start, name/id, signed-in callback after native init; silent later start; cancel
    public void signInJob() throws Exception {
        launch(true);
        answer(ALICE);
        assertEquals(ALICE, g.getLoggedInPlayerName());
        assertEquals(id(ALICE), g.getLoggedInPlayerID());
        // No signed-in callback arrives within 400 ms while native code is not initialized, and
        // setNativeInit releases it.
        Thread.sleep(400);
        idle();
        assertFalse(calls.contains("signedIn"));
        g.setNativeInit();
        take("signedIn");
        // The native-init flag is static and stays set, so this launch, which keeps the account,
        // signs in without a screen and still reports signed-in.
        launch(false);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        take("signedIn");
        assertEquals(ALICE, g.getLoggedInPlayerName());
        launch(true);
        // A cancelled sign-in leaves no account, and the name and id are empty strings.
        answer(null);
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        assertEquals("", g.getLoggedInPlayerName());
        assertEquals("", g.getLoggedInPlayerID());
    }

    @Test // achievements, leaderboards, settings: screens show what was sent; signed out each show asks to sign in
    public void achievementsLeaderboardsSettingsJob() throws Exception {
        signIn(ALICE);
        g.unlockAchievement("a1");
        g.setAchievementCounter("a2", 5);
        g.setHighScore("l1", 42);
        g.showAchievements();
        idle();
        // Each screen carries what was sent as extras: unlocked ids, achievement steps and
        // leaderboard scores.
        Intent ach = next(10002);
        assertEquals(asList("a1"), ach.getStringArrayListExtra("unlocked"));
        assertEquals(5, ach.getBundleExtra("steps").getInt("a2"));
        g.showLeaderboards();
        idle();
        assertEquals(42L, next(10001).getBundleExtra("scores").getLong("l1"));
        g.showGPlaySettings();
        idle();
        assertEquals("com.google.android.gms.games.SHOW_SETTINGS", next(10003).getAction());
        // After reset nobody is signed in, so each show opens the sign-in screen, which the test
        // cancels.
        Games.reset();
        for (Runnable show : new Runnable[] {g::showAchievements, g::showLeaderboards, g::showGPlaySettings}) {
            show.run();
            idle();
            answer(null);
        }
    }

    @Test // cloud saves: save then load gives the bytes; one that overlaps fails once; a load before sign-in waits; after a failed sign-in it fails
    public void cloudSaveJob() throws Exception {
        signIn(ALICE);
        g.cloudSaveData("slot", 1, new byte[] {4, 5});
        assertEquals("true", take("saved 1 "));
        g.cloudLoadData("slot", 2);
        assertEquals("true [4, 5]", take("loaded 2 "));
        // saved and loaded at once: the second open fails while the first holds the snapshot, reported once
        g.cloudSaveData("slot", 5, new byte[] {6});
        g.cloudLoadData("slot", 6);
        assertEquals("true", take("saved 5 "));
        assertEquals("false null", take("loaded 6 "));
        g.cloudLoadData("slot", 7);
        g.cloudSaveData("slot", 8, new byte[] {7});
        // With the order reversed, the load opens first and gets the bytes from save 5, while save
        // 8 fails.
        assertEquals("true [6]", take("loaded 7 "));
        assertEquals("false", take("saved 8 "));
        // Every callback has been taken, so none was reported twice.
        assertEquals("[]", calls.toString());
        launch(true);
        // While signed out, the load waits for the sign-in screen and then returns the bytes kept
        // for the account.
        g.cloudLoadData("slot", 3);
        answer(ALICE);
        assertEquals("true [6]", take("loaded 3 "));
        launch(true);
        g.cloudLoadData("slot", 4);
        answer(null);
        // A cancelled sign-in fails the waiting load with null data.
        assertEquals("false null", take("loaded 4 "));
    }

    // serves a w x h PNG for the player's icon Uri, as Play Games' image provider would
    void serveIcon(String player, int w, int h) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank bitmap of the requested size is PNG-encoded and served at the player's image
        // Uri.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(
                Uri.parse("content://com.google.android.gms.games.background/images/" + player), new ByteArrayInputStream(png.toByteArray()));
    }

    @Test // turn-based: new match, getters, save / end turn / end game, list, rematch, inbox, invitation, icons
    public void turnBasedJob() throws Exception {
        signIn(ALICE);
        String me = id(ALICE), m = newMatch(new ArrayList<>(asList(id(BOB))), 0);
        assertEquals(2, g.TurnBasedMatchGetParticipantCount(m));
        // Participant 0 is Alice under her player ID and participant 1 reads p_2; the match status
        // is 1 and the player statuses are 2 and 1.
        assertEquals(asList(me, "p_2"), asList(g.TurnBasedMatchGetParticipantID(m, 0), g.TurnBasedMatchGetParticipantID(m, 1)));
        assertEquals(ALICE, g.TurnBasedMatchGetParticipantName(m, 0));
        assertEquals(me, g.TurnBasedMatchGetCurrentPlayerID(m));
        assertEquals(1, g.TurnBasedMatchGetStatus(m));
        assertEquals(asList(2, 1), asList(g.TurnBasedMatchGetPlayerStatus(m, 0), g.TurnBasedMatchGetPlayerStatus(m, 1)));
        assertEquals(0, g.TurnBasedMatchGetPlayerOutcome(m, 0));
        assertNull(g.TurnBasedMatchGetData(m));
        // Mode 0 saves the data and keeps the turn, so Alice is still current after reload.
        g.TurnBasedMatchUpdateData(m, 0, new byte[] {1}, null);
        assertEquals("[" + m + "] 0", reload());
        assertArrayEquals(new byte[] {1}, g.TurnBasedMatchGetData(m));
        assertEquals(me, g.TurnBasedMatchGetCurrentPlayerID(m));
        // Mode 1 saves the data and passes the turn to p_2.
        g.TurnBasedMatchUpdateData(m, 1, new byte[] {2}, null);
        reload();
        assertArrayEquals(new byte[] {2}, g.TurnBasedMatchGetData(m));
        assertEquals("p_2", g.TurnBasedMatchGetCurrentPlayerID(m));
        // Mode 2 ends the match: status 2, outcomes 1 and 2 taken from the result bytes in
        // participant order, Alice's player status 3, and the final data kept.
        g.TurnBasedMatchUpdateData(m, 2, new byte[] {3}, new byte[] {1, 2});
        assertEquals("[" + m + "] 0", reload());
        assertEquals(2, g.TurnBasedMatchGetStatus(m));
        assertEquals(asList(1, 2), asList(g.TurnBasedMatchGetPlayerOutcome(m, 0), g.TurnBasedMatchGetPlayerOutcome(m, 1)));
        assertEquals(3, g.TurnBasedMatchGetPlayerStatus(m, 0));
        assertArrayEquals(new byte[] {3}, g.TurnBasedMatchGetData(m));
        // Rematch reports through the delegate callback with code 7 and the new match id.
        g.Rematch(m, 7);
        String r = take("delegate 7 ");
        assertNotEquals(m, r);
        g.ShowActiveMatchesUI();
        idle();
        ArrayList<TurnBasedMatch> inbox = next(10005).getParcelableArrayListExtra("matches");
        // The inbox reply carries the chosen match object, and the service reports it as found.
        TurnBasedMatch chosen = inbox.stream().filter(x -> x.getMatchId().equals(r)).findFirst().get();
        a.onActivityResult(10005, RESULT_OK, new Intent().putExtra("turn_based_match", chosen));
        assertEquals(r, take("found "));
        g.TurnBasedMatchUpdateData(r, 1, new byte[] {4}, null);
        // An unknown match id still ends with the delegate callback, carrying that id.
        g.TurnBasedMatchGetParticipantIcons("unknown", 9);
        assertEquals("unknown", take("delegate 9 "));
        signIn(BOB); // invited to the rematch, and handed the turn
        // Bob sees no match and a count of 1, matching the one invitation the inbox then offers.
        assertEquals("[] 1", reload());
        g.ShowActiveMatchesUI();
        idle();
        ArrayList<Invitation> invitations = next(10005).getParcelableArrayListExtra("invitations");
        a.onActivityResult(10005, RESULT_OK, new Intent().putExtra("invitation", invitations.get(0)));
        assertEquals(r, take("found "));
        assertEquals(id(BOB), g.TurnBasedMatchGetCurrentPlayerID(r));
        serveIcon(me, 2, 3);
        serveIcon(id(BOB), 4, 5);
        g.TurnBasedMatchGetParticipantIcons(r, 8);
        // A loop is used instead of take, so the icon callbacks stay in calls for the exact-order
        // check below.
        for (int i = 0; i < 500 && !calls.contains("delegate 8 " + r); i++) {
            idle();
            Thread.sleep(20);
        }
        // At 4 bytes a pixel, 2x3 is 24 bytes and 4x5 is 80; both icons arrive before the delegate
        // callback for code 8.
        assertEquals(asList("icon p_1 24 2x3", "icon " + id(BOB) + " 80 4x5", "delegate 8 " + r), calls);
    }

    @Test // rules: auto-matching status and open slots, end turn to an auto-matched player, missing outcomes, ended matches of the other player
    public void matchRules() throws Exception {
        signIn(ALICE);
        String m = newMatch(new ArrayList<>(), 1);
        assertEquals(2, g.TurnBasedMatchGetParticipantCount(m));
        // Status is 3 while an open auto-match slot remains, and the participant count already
        // includes that slot.
        assertEquals(3, g.TurnBasedMatchGetStatus(m));
        g.TurnBasedMatchUpdateData(m, 1, new byte[] {1}, null);
        reload();
        // After the turn is passed: two participants, status 1, and p_2 as current player.
        assertEquals(asList(2, 1, "p_2"), asList(g.TurnBasedMatchGetParticipantCount(m), g.TurnBasedMatchGetStatus(m), g.TurnBasedMatchGetCurrentPlayerID(m)));
        // One result byte for two participants: the missing outcome reads 0, as does the one
        // given.
        g.TurnBasedMatchUpdateData(m, 2, null, new byte[] {0});
        reload();
        assertEquals(asList(0, 0), asList(g.TurnBasedMatchGetPlayerOutcome(m, 0), g.TurnBasedMatchGetPlayerOutcome(m, 1)));
        String n = newMatch(new ArrayList<>(asList(id(BOB))), 0);
        g.TurnBasedMatchUpdateData(n, 2, null, new byte[] {1, 2});
        signIn(BOB);
        // Bob's first reload lists nothing, and the match Alice ended with him appears only on the
        // second.
        assertEquals("[] 0", reload());
        assertEquals("[" + n + "] 0", reload());
    }
}
