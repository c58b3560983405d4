/*
 * Connects a native game engine to Google Play Games sign-in, achievements, leaderboards,
 * turn-based matches and snapshot cloud saves. One shared instance from getInstance is set up by
 * init with the activity and GL view, and init starts sign-in. Later calls go through the last
 * signed-in account, and most of them do nothing when no account is signed in. Asynchronous
 * results arrive on Play services task listeners and are passed to native callbacks queued on the
 * GL thread through runOnGLThread. Turn-based matches are cached by match id, so the query methods
 * read only what was last registered, and cloud loads made before sign-in finishes are queued and
 * replayed once it ends.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Every method shares the activity, sign-in state, cached player name and id, and the match cache
 * held here, so all calls should go through the single instance from getInstance after init.
 */
public class GPlayService {
	// request codes we use when invoking an external activity
	public static final int SIGN_IN_CODE = 10000;
	/**
	 * Only SIGN_IN_CODE and the two turn-based codes are acted on when results come back; results
	 * for the leaderboard, achievements and settings screens pass through onActivityResult with no
	 * handling.
	 */
	public static final int LEADERBOARD_UI_CODE = 10001;
	public static final int ACHIEVEMENTS_UI_CODE = 10002;
	public static final int SETTINGS_UI_CODE = 10003;
	public static final int TURNBASED_SELECT_OPPONENTS_UI_CODE = 10004;
	public static final int TURNBASED_INBOX_UI_CODE = 10005;

	/**
	 * Engine-side match status codes returned by TurnBasedMatchGetStatus after it translates the
	 * raw service status. LoadTurnBasedMatchList also passes these same ints as the statuses to
	 * load and compares getStatus() against TBM_MATCH_STATUS_ENDED directly.
	 */
	private static final int TBM_MATCH_STATUS_UNKNOWN = 0;
	private static final int TBM_MATCH_STATUS_ACTIVE = 1;
	private static final int TBM_MATCH_STATUS_ENDED = 2;
	private static final int TBM_MATCH_STATUS_MATCHING = 3;

	/**
	 * Engine-side player status codes returned by TurnBasedMatchGetPlayerStatus; raw participant
	 * statuses are mapped onto these four values there.
	 */
	private static final int TBN_PLAYER_STATUS_UNKNOWN = 0;
	private static final int TBN_PLAYER_STATUS_INACTIVE = 1;
	private static final int TBN_PLAYER_STATUS_ACTIVE = 2;
	private static final int TBN_PLAYER_STATUS_DONE = 3;

	/**
	 * Outcome codes used in both directions: TurnBasedMatchUpdateData reads them from its outcomes
	 * byte array and turns them into service results 0 or 1, and TurnBasedMatchGetPlayerOutcome
	 * maps those results back.
	 */
	private static final int TBN_OUTCOME_UNKNOWN = 0;
	private static final int TBN_OUTCOME_WON = 1;
	private static final int TBN_OUTCOME_LOST = 2;

	/**
	 * Values of the mode argument of TurnBasedMatchUpdateData. SAVE and END_TURN both call
	 * takeTurn, and END_TURN differs only in choosing the next participant. ENDGAME finishes the
	 * match with per-player results.
	 */
	private static final int TBN_UPDATE_MODE_SAVE = 0;
	private static final int TBN_UPDATE_MODE_END_TURN = 1;
	private static final int TBN_UPDATE_MODE_ENDGAME = 2;

	protected static final boolean mDebugLog = false;

	/**
	 * Created lazily by the first getInstance call and kept for the life of the process.
	 */
	private static GPlayService _instance = null;
	// our GLSurfaceView
	private GLSurfaceView mGLSurfaceView;
	// reference to the activity
	public Activity mActivity = null;

	// current signed in state
	protected enum SigninState {
		Unknown, InProgress, Failed, Succeeded
	}

	/**
	 * InProgress makes further signIn calls return at once, Failed makes cloudLoadData report
	 * failure instead of queueing, and Succeeded stops onResume from repeating the success path.
	 */
	private SigninState mSigninState = SigninState.Unknown;
	/**
	 * Runnables queued by cloudLoadData while no account is signed in; callSigninFinishedCallbacks
	 * drains them on both success and failure.
	 */
	private Vector<Runnable> mRunWhenSigninFinished = new Vector<Runnable>();
	private GPlayServiceImageLoader mImageLoader;
	/**
	 * Name and id are cleared whenever a fresh sign-in starts and filled from the players client.
	 * While either one is empty, onSignInSucceeded fetches player info instead of reporting
	 * success.
	 */
	private String mPlayerName = "";
	private String mPlayerID = "";

	/**
	 * Every read and write synchronizes on this list itself; entries are replaced by id but never
	 * removed.
	 */
	private ArrayList<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();

	/**
	 * Not synchronized: the first caller creates the instance, and every later call returns that
	 * same object.
	 */
	public static GPlayService getInstance() {
		if (_instance == null)
			_instance = new GPlayService();
		return _instance;
	}

	/**
	 * The body is empty, so every _log call in this class discards its message; only the string
	 * building happens.
	 */
	private static void _log(final String message) {
	}

	/**
	 * Must run before any other method, because every service call uses mActivity and
	 * runOnGLThread needs the GL view. A first_start flag in private preferences lets only the
	 * first launch of the install use the interactive sign-in screen.
	 */
	public void init(Activity currentActivity, GLSurfaceView currentGLSurfaceView) {
		_log("init...");

		mActivity = currentActivity;
		mGLSurfaceView = currentGLSurfaceView;
		mImageLoader = new GPlayServiceImageLoader(mActivity);

		boolean first_start= true;
		{
			// The flag is read and then set to false; commit writes it synchronously, so it is
			// already stored when signIn runs.
			SharedPreferences prefs = mActivity.getSharedPreferences("GPlayService", Context.MODE_PRIVATE);
			first_start = prefs.getBoolean("first_start", true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("first_start", false);
			editor.commit();
		}
		// Example: on a fresh install the key is missing, getBoolean returns true, and
		// signIn(true) may show the sign-in screen; on every later launch it reads false and only
		// a silent sign-in is attempted.
		signIn(first_start);
	}

	/**
	 * Silent attempt only. It returns early while a sign-in is in progress, and does nothing new
	 * when the account already has the app folder scope and the state is Succeeded.
	 */
	public void onResume() {
		signIn(false);
	}

	public void onStop() {
	}

	// show settings
	public void showGPlaySettings() {
		// When signed out, this starts an interactive sign-in instead of opening the screen, so
		// the caller has to ask again once sign-in completes.
		try {
			if( !isSignedIn() )
			{
				signIn(true);
			}
			else
			{
				// The settings intent is fetched asynchronously and the activity is started from
				// the success listener; a failed fetch is not reported.
				Games.getGamesClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).getSettingsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								try {
									mActivity.startActivityForResult(intent, SETTINGS_UI_CODE);
								} catch (Exception e) {
									_log("settings - excp: " + e.toString());
								}
							}
						});
			}
		} catch (Exception e) {
			_log("showGPlaySettings - excp: " + e.toString());
		}

	}

	// show achievements
	public void showAchievements() {
		// Same pattern as the settings screen: sign in interactively when signed out, otherwise
		// fetch the intent and start it from the success listener.
		try {
			if( !isSignedIn() )
			{
				signIn(true);
			}
			else
			{
				Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).getAchievementsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								try {
									mActivity.startActivityForResult(intent, ACHIEVEMENTS_UI_CODE);
								} catch (Exception e) {
									_log("showAchievements - excp: " + e.toString());
								}
							}
						});
			}
		} catch (Exception e) {
			_log("showAchievements - excp: " + e.toString());
		}
	}

	// unlock an achievement
	public void unlockAchievement(final String achId) {
		try {
			if (isSignedIn()) {
				// Fire-and-forget: calls made while signed out are dropped, not queued for later.
				Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).unlock(achId);
			}
		} catch (Exception e) {
			_log("unlockAchievement - excp: " + e.toString());
		}
	}

	// increase/set progress achievement
	public void setAchievementCounter(final String achId, final int v) {
		_log("setAchievementCounter - " + achId + " " + v);
		try {
			if (isSignedIn()) {
				// setSteps sets the achievement's step total, so v is an absolute count rather
				// than an increment; calls made while signed out are dropped.
				Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).setSteps(achId, v);
			}
		} catch (Exception e) {
			_log("setAchProgress - excp: " + e.toString());
		}
	}

	// show leaderboards
	public void showLeaderboards() {
		try {
			if( !isSignedIn() )
			{
				signIn(true);
			}
			else
			{
				// Opens the list of all leaderboards; when signed out, it starts interactive
				// sign-in instead.
				Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).getAllLeaderboardsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								try {
									mActivity.startActivityForResult(intent, LEADERBOARD_UI_CODE);
								} catch (Exception e) {
									_log("showLeaderboards - excp: " + e.toString());
								}
							}
						});
			}
		} catch (Exception e) {
			_log("showLeaderboards - excp: " + e.toString());
		}

	}

	// set a score
	public void setHighScore(String ldbId, int score) {
		try {
			if (isSignedIn()) {
				// Submitted without waiting for a result; scores reported while signed out are
				// lost.
				Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).submitScore(ldbId, score);
			}
		} catch (Exception e) {
			_log("setHighScore - excp: " + e.toString());
		}
	}

	// get player ID
	public String getLoggedInPlayerID() {
		// Returns the cached id only while an account is signed in. It is still "" in the window
		// after sign-in and before the player info fetch completes.
		try {
			if (isSignedIn()) {
				return mPlayerID;
			}
		} catch (Exception e) {
			_log("getLoggedInPlayerID - excp: " + e.toString());
		}

		return "";
	}

	// get player name
	public String getLoggedInPlayerName() {
		try {
			_log("getLoggedInPlayerName returns:"+mPlayerName);
			if (isSignedIn()) {
				return mPlayerName;
			}
		} catch (Exception e) {
			_log("getLoggedInPlayerName - excp: " + e.toString());
		}

		return "";
	}

	// Called when the activity finishes execution
	public void onActivityResult(int requestCode, int actResp, Intent intent) {
		_log("onActivityResult: " + requestCode + " , " + actResp);
		if (requestCode == SIGN_IN_CODE) {
			// Handles the result of the sign-in screen. mSigninState stays InProgress while that
			// screen is shown, so signIn calls are ignored until this arrives. getResult throws
			// ApiException on cancel or failure, which marks sign-in failed; on success
			// onSignInSucceeded still checks scopes and fetches player info.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				onSignInSucceeded();
			} catch (ApiException apiException) {
				// The ApiException status code indicates the detailed failure reason.
				onSignInFailed();
				_log("onActivityResult signin failed: " + apiException.getMessage());
			}
		}
		// Every result is also forwarded to the turn-based handler, which ignores request codes
		// other than its two.
		onActivityResultTurnBasedMultiplayer(requestCode, actResp, intent);
	}

	protected boolean isSignedIn() {
		// Only tests whether an account is cached; it does not look at granted scopes or
		// mSigninState.
		return (GoogleSignIn.getLastSignedInAccount(mActivity)!=null);
	}

	/**
	 * Three paths: an account with the app folder scope goes straight to success, an account
	 * without it is signed out first, and no account gets a silent sign-in that may fall back to
	 * the sign-in screen when useUIIfNeeded is true.
	 */
	private void signIn(boolean useUIIfNeeded) {
		_log("signIn useUIIfNeeded:" + useUIIfNeeded + " state:" + mSigninState);

		// Blocks overlapping attempts; the state stays InProgress until onSignInSucceeded or
		// onSignInFailed runs.
		if (mSigninState == SigninState.InProgress)
			return;

		if( isSignedIn() )
		{
			_log("already signed in. checking scopes");
			// An account lacking the app folder scope cannot serve the snapshot calls, so it is
			// signed out rather than used.
			if( checkScopes() )
			{
				//looks like we have all scopes. 
				if(mSigninState != SigninState.Succeeded)
				{
					onSignInSucceeded();
				}
			}
			else
			{
				if( useUIIfNeeded )
				{					
					//signing out and recalling signIn
					GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity,
												GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
					// After sign-out completes isSignedIn returns false, so this signIn(true)
					// takes the not-signed-in branch and asks for the scope through the sign-in
					// screen.
					signInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							//recall signin with UI this time
							signIn(true);
						}
					});
				}
				else
				{
					GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity,
												GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
					// Without UI the account is still signed out, but the sign-in is reported
					// failed right away, without waiting for sign-out to finish.
					signInClient.signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							boolean successful = task.isSuccessful();
							_log("sign in finished. success:"+successful);
						}
					});
					onSignInFailed();
				}						
			}
		}
		else
		{
			//we are not signed in
			_log("signing in...");

			// Set before the asynchronous silent sign-in so concurrent calls return early.
			// Clearing the player fields forces onSignInSucceeded to fetch player info again for
			// the new account.
			mSigninState = SigninState.InProgress;
			mPlayerName = "";
			mPlayerID = "";

			// Adds the app folder scope to the default games options; checkScopes rejects any
			// account without it, and the snapshot calls need it.
			GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).
																		requestScopes(Drive.SCOPE_APPFOLDER).
																		build();
			GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity, signInOption);

			// try a silent sign in first
			Task<GoogleSignInAccount> task = signInClient.silentSignIn();
			// The listener is bound to the activity, so it runs on the main thread.
			task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
					if (task.isSuccessful()) {
						// The signed in account is stored in the task's result.
						GoogleSignInAccount signedInAccount = task.getResult();
						onSignInSucceeded();
					} else {
						// When the silent attempt fails and UI is allowed, the state stays
						// InProgress until onActivityResult receives SIGN_IN_CODE.
						if (useUIIfNeeded) {
							// start the asynchronous interactive sign-in process
							_log("signing in with UI...");
							// launch the intent to show the sign-in screen
							GoogleSignInClient signInClient = GoogleSignIn.getClient(mActivity,
																		signInOption
																		);
							// Uses the same options, including the app folder scope, as the silent
							// attempt.
							Intent intent = signInClient.getSignInIntent();
							mActivity.startActivityForResult(intent, SIGN_IN_CODE);
						} else {
							onSignInFailed();
							_log("silent sign in failed and UI signin is not allowed.");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns false only for a signed-in account missing the app folder scope; with no account at
	 * all it returns true.
	 */
	private boolean checkScopes()
	{
		GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
					
		if( signedInAccount !=null )
		{
			if(!signedInAccount.getGrantedScopes().contains(Drive.SCOPE_APPFOLDER))
			{
				_log("Signed in but we don't have SCOPE_APPFOLDER sign in again");
				return false;
			}
			else
			{
				_log("Signed in and we have SCOPE_APPFOLDER scope");
			}
		}
		return true;
	}
	
	private void callSigninFinishedCallbacks()
	{
		// Copying the queue and clearing it before running lets a callback queue itself again
		// (cloudLoadData does this while still signed out) without it running again in this pass.
		// Callbacks run on whatever thread calls this.
		Vector<Runnable> runWhenSigninFinished = (Vector<Runnable>) mRunWhenSigninFinished
				.clone();
		mRunWhenSigninFinished.clear();
		for (int i = 0; i < runWhenSigninFinished.size(); i++)
			runWhenSigninFinished.get(i).run();
	}

	private void onSignInFailed() {
		// Queued cloud loads are replayed right after this, and with the state now Failed they
		// report failure instead of queueing again.
		mSigninState = SigninState.Failed;
		callSigninFinishedCallbacks();
	}

	private void onSignInSucceeded() {
		// Works in two passes. The first call finds no cached player info and fetches it, then
		// calls itself; the second call finds the name and id and marks success.
		if( !checkScopes() )
		{
			_log("onSignInSucceeded but we have no scopes. FAILED");
			onSignInFailed();
		}
		else if( mPlayerName != null && 
				 mPlayerID != null &&  
				 !mPlayerName.equals("") && 
				 !mPlayerID.equals("") )
		{
			// we have cached player info
			_log("signed in successfully.");
			// Queued callbacks run here, before popups are attached and before the native side is
			// told about sign-in.
			mSigninState = SigninState.Succeeded;
			callSigninFinishedCallbacks();
			// Makes Play Games popups, such as achievement unlock notices, appear over the GL
			// surface view.
			Games.getGamesClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).setViewForPopups(mGLSurfaceView);
			// A background thread waits for setNativeInit, then queues onSignedInCallback on the
			// GL thread. Example: if native init finishes 600 ms after this, the loop sleeps three
			// times (about 750 ms) before queueing. An interrupt or any other exception ends the
			// thread, and the callback is then never sent.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!sNativeInitialized) {
							Thread.sleep(250); // poll until ready
						}
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onSignedInCallback();
							}
						});
					} catch (Exception e) {
					}
				}
			});
			t.start();
		}
		else
		{
			_log("signed in. getting user infos.");
			//need to get player info
			Games.getPlayersClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).getCurrentPlayer()
						.addOnCompleteListener(new OnCompleteListener<Player>() {
				@Override
				public void onComplete(@NonNull Task<Player> task) {
					// A null display name or id leaves the previous value in place; the recursive
					// call then decides between success and fetching again.
					if (task.isSuccessful()) {
						Player player = task.getResult();
						// Player name and ID
						if (player.getDisplayName() != null)
							mPlayerName = player.getDisplayName();
						if (player.getPlayerId() != null)
							mPlayerID = player.getPlayerId();

						_log("Player Name: " + mPlayerName);
						_log("Player Id: " + mPlayerID);

						onSignInSucceeded(); // now that we have succeeded. call onSignInSucceded recursively to hit above clause
					} else {
						// A failed player fetch marks sign-in failed even though the account stays
						// signed in, so isSignedIn can be true while the state is Failed.
						onSignInFailed();
					}
				}
			});
		}
	}

	// Run a function on the GL Thread
	public void runOnGLThread(final Runnable pRunnable) {
		// queueEvent runs the runnable on the GL rendering thread. With no view set, because init
		// has not run, the runnable is dropped without running.
		if (mGLSurfaceView != null) {
			mGLSurfaceView.queueEvent(pRunnable);
		}
	}

	// native functions to C/C++ Logic
	private static volatile boolean sNativeInitialized = false;

	public void setNativeInit() {
		// volatile, so this write is seen by the polling thread started in onSignInSucceeded,
		// which sleeps until it becomes true.
		sNativeInitialized = true;
		_log("setNativeInit");
	}

	// call back when user is signed in
	public native void onSignedInCallback();

	// call when a match is found
	public native void onTurnBasedMatchFound(String matchID);

	// call when player icon downloaded
	public native void onTurnBasedMatchPlayerIconDownloaded(String matchID, String playerID, byte[] imgBuf, int width, int height);

	// call when match list loaded
	public native void onTurnBasedMatchListLoaded(String[] matchIDs, int invitationCount);

	// call for matchhandler
	public native void onTurnBasedMatchDelegateCalled(int delegateID, String matchID);

	/**************** for Turn Based Multiplayer *************************/

	/**
	 * Stores the match, replacing a stored instance with the same id.
	 * @param match
	 */
	private void registerMatch(TurnBasedMatch match) {
		// A match with a known id replaces the stored instance, so later engine queries read the
		// newest data; the same object passed again changes nothing.
		synchronized (matches) {
			for (int i = 0; i < matches.size(); ++i) {
				if (matches.get(i).getMatchId().equals(match.getMatchId())) {
					if (match != matches.get(i)) {
						matches.set(i, match);
						_log("registerMatch: changed instance for id" + match.getMatchId());
					}
					return;
				}
			}
			_log("Registering match with id:" + match.getMatchId());
			matches.add(match);
		}
	}

	/**
	 * Looks up a registered match.
	 * @param matchId
	 * @return the registered match or null.
	 */
	private TurnBasedMatch getMatch(String matchId) {
		// Linear search by id under the same lock as registerMatch; returns null for ids never
		// registered.
		TurnBasedMatch match = null;
		synchronized (matches) {
			for (int i = 0; i < matches.size(); ++i) {
				if (matches.get(i).getMatchId().equals(matchId)) {
					match = matches.get(i);
					break;
				}
			}
		}
		if (match == null) {
			_log("getMatch error. match not found:" + matchId);
		}
		return match;
	}

	public void onActivityResultTurnBasedMultiplayer(int requestCode, int resultCode, Intent data) {
		_log("onActivityResultTurnBasedMultiplayer request: " + requestCode + " response: " + resultCode);
		// Handles the result of the select-opponents screen started by ShowNewMatchUI. Cancelling
		// it creates no match and sends no callback.
		if (requestCode == TURNBASED_SELECT_OPPONENTS_UI_CODE) {
			// Returned from 'Select players to Invite' dialog
			if (resultCode == Activity.RESULT_OK) {
				// get the invitee list
				final ArrayList<String> invitees = data.getStringArrayListExtra("players");
				// get the rule
				final int minAutoPlayers = data.getIntExtra("min_automatch_players", 0);
				// Both counts default to 0 when the extras are missing.
				final int maxAutoPlayers = data.getIntExtra("max_automatch_players", 0);
				// create turn based game
				final TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
				builder.addInvitedPlayers(invitees);
				// Automatch criteria are added only when at least one automatch player was
				// requested; otherwise only the invited players join.
				if (minAutoPlayers > 0) {
					builder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(minAutoPlayers, maxAutoPlayers, 0));
				}
				// create the match
				TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				// A created match is registered before the engine is told its id, so the getters
				// can find it when the GL-thread callback runs.
				client.createMatch(builder.build()).addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
					@Override
					public void onComplete(@NonNull Task<TurnBasedMatch> task) {
						if (task.isSuccessful()) {
							final TurnBasedMatch match = task.getResult();
							registerMatch(match);
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onTurnBasedMatchFound(match.getMatchId());
								}
							});
						} else {
							// Failures are only logged and the engine gets no callback. The status
							// stays 0 when the exception is not an ApiException.
							int status = 0;
							Exception exception = task.getException();
							if (exception instanceof ApiException) {
								ApiException apiException = (ApiException) exception;
								status = apiException.getStatusCode();
							}
							_log("failed to create match. status:" + status + "exception:" + exception);
						}
					}
				});
			}
		} else if (requestCode == TURNBASED_INBOX_UI_CODE) {
			// Returned from Players Inbox UI
			if (resultCode == Activity.RESULT_OK) {
				// get the matchdata of selected match
				final TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
				// The inbox can return a selected match, an invitation, or both, and each is
				// handled on its own.
				if (match != null) {
					registerMatch(match);
					runOnGLThread(new Runnable() {
						@Override
						public void run() {
							onTurnBasedMatchFound(match.getMatchId());
						}
					});
				}
				// get the invitation to play
				Invitation invitation = data.getParcelableExtra("invitation");
				// Accepting the invitation yields a match that is registered and reported through
				// the same callback as a new match; a failed accept is not reported.
				if (invitation != null) {
					//get match data for invitation
					Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
							.acceptInvitation(invitation.getInvitationId())
							.addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
								@Override
								public void onComplete(@NonNull Task<TurnBasedMatch> task) {
									if (task.isSuccessful()) {
										final TurnBasedMatch match = task.getResult();
										if (match != null) {
											registerMatch(match);
											runOnGLThread(new Runnable() {
												@Override
												public void run() {
													onTurnBasedMatchFound(match.getMatchId());
												}
											});
										}
									}
								}
							});
				}
			}
		}
	}

	/**
	 * The engine counts include the local player and the picker's do not, so one is subtracted
	 * from each. Example: minPlayers 2 and maxPlayers 4 let the user pick 1 to 3 opponents, and
	 * true also offers automatch.
	 */
	public void ShowNewMatchUI(final int minPlayers, final int maxPlayers) {
		_log("ShowNewMatchUI minPlayers: " + minPlayers + "maxPlayers: " + maxPlayers);
		try {
			if (isSignedIn()) {
				TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				client.getSelectOpponentsIntent(minPlayers - 1, maxPlayers - 1, true).addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						try {
							mActivity.startActivityForResult(intent, TURNBASED_SELECT_OPPONENTS_UI_CODE);
						} catch (Exception e) {
							_log("showTurnBasedSelectOpponentsUI - excp: " + e.toString());
						}
					}
				});
			}
		} catch (Exception e) {
			_log("ShowNewMatchUI - excp: " + e.toString());
		}
	}

	/**
	 * Opens the inbox of matches and invitations; its result comes back through
	 * onActivityResultTurnBasedMultiplayer with TURNBASED_INBOX_UI_CODE.
	 */
	public void ShowActiveMatchesUI() {
		_log("ShowActiveMatchesUI");
		try {
			if (isSignedIn()) {
				TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				client.getInboxIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						try {
							mActivity.startActivityForResult(intent, TURNBASED_INBOX_UI_CODE);
						} catch (Exception e) {
							_log("showTurnBasedInboxUi - excp: " + e.toString());
						}
					}
				});
			}
		} catch (Exception e) {
			_log("ShowNewMatchUI - excp: " + e.toString());
		}
	}

	/**
	 * When signed out, the native list callback is invoked right away with null and 0 on the
	 * calling thread instead of being queued on the GL thread.
	 */
	public void LoadTurnBasedMatchList() {
		_log("LoadTurnBasedMatchList");
		try {
			if (isSignedIn()) {
				final TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				// These engine constants are passed as the statuses to load.
				int[] statusTobeLoaded = {TBM_MATCH_STATUS_ACTIVE, TBM_MATCH_STATUS_ENDED, TBM_MATCH_STATUS_MATCHING, TBM_MATCH_STATUS_UNKNOWN};
				client.loadMatchesByStatus(statusTobeLoaded).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LoadMatchesResponse>>() {
					@Override
					public void onComplete(@NonNull Task<AnnotatedData<LoadMatchesResponse>> task) {
						if (task.isSuccessful()) {
							_log("LoadTurnBasedMatchList task sucessful");
							AnnotatedData<LoadMatchesResponse> result = task.getResult();
							LoadMatchesResponse loadResult = result.get();
							final ArrayList<String> matchIDs = new ArrayList<>();
							// My-turn matches whose raw status equals TBM_MATCH_STATUS_ENDED are
							// finished and left out of the list; all other my-turn matches are
							// listed.
							TurnBasedMatchBuffer myTurnMatches = loadResult.getMyTurnMatches();
							_log("LoadTurnBasedMatchList myTurnMatches count:" + myTurnMatches.getCount());
							for (int i = 0; i < myTurnMatches.getCount(); ++i) {
								TurnBasedMatch m = myTurnMatches.get(i);
								_log("LoadTurnBasedMatchList myTurnMatch index:" + i + "turnState +" + m.getTurnStatus());
								registerMatch(m);
								if (m.getStatus() == TBM_MATCH_STATUS_ENDED) {
									_log("LoadTurnBasedMatchList finishing match");
									client.finishMatch(m.getMatchId());
								} else {
									matchIDs.add(m.getMatchId());
								}
							}
							// Their-turn and completed matches are all registered and listed with
							// no status check.
							TurnBasedMatchBuffer theirTurnMatches = loadResult.getTheirTurnMatches();
							_log("LoadTurnBasedMatchList theirTurnMatches count:" + theirTurnMatches.getCount());
							for (int i = 0; i < theirTurnMatches.getCount(); ++i) {
								TurnBasedMatch m = theirTurnMatches.get(i);
								_log("LoadTurnBasedMatchList theirTurnMatches index:" + i + "turnState +" + m.getTurnStatus());
								registerMatch(m);
								matchIDs.add(m.getMatchId());
							}
							TurnBasedMatchBuffer completedMatches = loadResult.getCompletedMatches();
							_log("LoadTurnBasedMatchList getCompletedMatches  count:" + completedMatches.getCount());
							for (int i = 0; i < completedMatches.getCount(); ++i) {
								TurnBasedMatch m = completedMatches.get(i);
								registerMatch(m);
								matchIDs.add(m.getMatchId());
							}
							// Ids are ordered my-turn, then their-turn, then completed;
							// invitations are only counted. Example: 2, 1 and 0 matches give an
							// array of 3 ids.
							final String[] matchIDArray = matchIDs.toArray(new String[matchIDs.size()]);
							final int invitationCount = loadResult.getInvitations().getCount();
							// The ids and invitation count are copied out before the buffers are
							// released, because the runnable that reports them runs later on the
							// GL thread.
							loadResult.release();
							_log("LoadTurnBasedMatchList invitationCount  count:" + invitationCount);
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onTurnBasedMatchListLoaded(matchIDArray, invitationCount);
								}
							});
						} else {
							// A failed load is only logged, and the engine gets no list callback.
							Exception exception = task.getException();
							_log("LoadTurnBasedMatchList task failed:" + exception);
						}
					}
				});
			} else {
				onTurnBasedMatchListLoaded(null, 0);
			}
		} catch (Exception e) {
			_log("LoadTurnBasedMatchList - excp: " + e.toString());
		}
	}

	public void callTurnBasedMatchDelegate(final int delegateID, final String matchID) {
		// All delegate calls are queued on the GL thread, so they run after any callbacks queued
		// earlier from the same thread.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onTurnBasedMatchDelegateCalled(delegateID, matchID);
			}
		});
	}

	//retrieve the informations
	public byte[] TurnBasedMatchGetData(String matchID) {
		// Returns the data of the cached match, which can be older than the server copy. Returns
		// null when signed out, for an unknown id, or on an exception.
		_log("TurnBasedMatchGetData");
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					return match.getData();
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetData - excp: " + e.toString());
		}
		return null;
	}

	public int TurnBasedMatchGetParticipantCount(String matchID) {
		_log("TurnBasedMatchGetParticipantCount");
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					// The count includes open automatch slots, so it can exceed the number of
					// joined participants. Example: 2 joined and 2 open slots give 4, and indices
					// 2 and 3 return "" from TurnBasedMatchGetParticipantID.
					return match.getParticipantIds().size() + match.getAvailableAutoMatchSlots();
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetParticipantCount - excp: " + e.toString());
		}
		return 0;
	}

	public String TurnBasedMatchGetParticipantID(String matchID, int index) {
		_log("TurnBasedMatchGetParticipantID");
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				// Indices at or beyond the joined participant count return "" instead of throwing.
				if (match != null && match.getParticipantIds().size() > index) {
					return GetPlayerID(match, match.getParticipantIds().get(index));
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetParticipantID - excp: " + e.toString());
		}
		return "";
	}

	public String TurnBasedMatchGetParticipantName(String matchID, int index) {
		_log("TurnBasedMatchGetParticipantName");
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null && match.getParticipantIds().size() > index) {
					Participant participant = match.getParticipant(match.getParticipantIds().get(index));
					return participant.getDisplayName();
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetParticipantName - excp: " + e.toString());
		}
		return "";
	}

	private String GetPlayerID(TurnBasedMatch match, String participantID) {
		// Maps the local player's participant id to the local player id and leaves every other
		// participant id unchanged. The engine therefore sees its own player as the value of
		// getLoggedInPlayerID and sees opponents by participant id.
		return (mPlayerID == null || !match.getParticipantId(mPlayerID).equals(participantID)) ? participantID : mPlayerID;
	}
	/**
	 * The current player is the pending participant, reported through the same id mapping as the
	 * participant getters.
	 */
	public String TurnBasedMatchGetCurrentPlayerID(String matchID) {
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					_log("match match.getPendingParticipantId():" + match.getPendingParticipantId());
					return GetPlayerID(match, match.getPendingParticipantId());
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetCurrentPlayerID - excp: " + e.toString());
		}
		return "";
	}

	public int TurnBasedMatchGetStatus(String matchID) {
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					final int gPlayStatus = match.getStatus();
					_log("TurnBasedMatchGetStatus id:" + matchID + "gplay status:" + gPlayStatus);
					_log("TurnBasedMatchGetStatus id:" + matchID + "gplay turn status:" + match.getTurnStatus());
					// Raw status 0 maps to MATCHING, 2, 3 and 4 to ENDED, 1 to ACTIVE, and any
					// other value to UNKNOWN.
					if (gPlayStatus == 0) {
						_log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_MATCHING id:" + matchID);
						return TBM_MATCH_STATUS_MATCHING;
					} else if (gPlayStatus == 4 || gPlayStatus == 2 || gPlayStatus == 3) {
						_log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_ENDED id:" + matchID);
						return TBM_MATCH_STATUS_ENDED;
					} else if (gPlayStatus == 1) {
						_log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_ACTIVE id:" + matchID);
						return TBM_MATCH_STATUS_ACTIVE;
					} else {
						_log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_UNKNOWN id:" + matchID);
						return TBM_MATCH_STATUS_UNKNOWN;
					}
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetStatus - excp: " + e.toString());
		}
		return TBM_MATCH_STATUS_UNKNOWN;
	}

	/**
	 * Raw result 0 maps to WON and 1 to LOST; a missing result, any other value, or an index
	 * beyond the joined participants gives UNKNOWN. This reverses the mapping in
	 * TurnBasedMatchUpdateData.
	 */
	public int TurnBasedMatchGetPlayerOutcome(String matchID, int index) {
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null && match.getParticipantIds().size() > index) {
					Participant participant = match.getParticipant(match.getParticipantIds().get(index));
					if (participant.getResult() != null) {
						//gplay result codes differ from tbn outcome values
						final int outcome = participant.getResult().getResult();
						_log("TurnBasedMatchGetPlayerOutcome id:" + matchID + " index: " + index + " outcome: " + outcome);
						if (outcome == 0) {
							return TBN_OUTCOME_WON;
						} else if (outcome == 1) {
							return TBN_OUTCOME_LOST;
						}
					}
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetPlayerOutcome - excp: " + e.toString());
		}
		return TBN_OUTCOME_UNKNOWN;
	}

	public int TurnBasedMatchGetPlayerStatus(String matchID, int index) {
		_log("TurnBasedMatchGetPlayerStatus");
		try {
			if (isSignedIn()) {
				TurnBasedMatch match = getMatch(matchID);
				if (match != null && match.getParticipantIds().size() > index) {
					Participant participant = match.getParticipant(match.getParticipantIds().get(index));
					final int gplayStatus = participant.getStatus();
					_log("TurnBasedMatchGetPlayerStatus id:" + matchID + " index: " + index + " status: " + gplayStatus);
					// Raw participant status 2 maps to ACTIVE, 0, 1 and 6 to INACTIVE, and 5 to
					// DONE; anything else gives UNKNOWN.
					if (gplayStatus == 2) {
						return TBN_PLAYER_STATUS_ACTIVE;
					} else if (gplayStatus == 6 || gplayStatus == 1 || gplayStatus == 0) {
						return TBN_PLAYER_STATUS_INACTIVE;
					} else if (gplayStatus == 5) {
						return TBN_PLAYER_STATUS_DONE;
					}
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchGetPlayerStatus - excp: " + e.toString());
		}
		return TBN_PLAYER_STATUS_UNKNOWN;
	}

	/**
	 * Downloads participant icons on a new worker thread and sends each one as RGBA bytes. The
	 * delegate is called on every path: from finally on the worker, directly when signed out or
	 * the match is unknown, and from the catch. It goes through the same GL queue, so it runs
	 * after the icon callbacks queued before it.
	 */
	public void TurnBasedMatchGetParticipantIcons(final String matchID, final int delegateID) {
		_log("TurnBasedMatchGetParticipantIcons matchID " + matchID);
		try {
			if (isSignedIn()) {
				// Copied into a local so the worker thread uses the loader present at call time.
				final GPlayServiceImageLoader _imageLoader = mImageLoader;
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								_log("TurnBasedMatchGetParticipantIcons participants count = " + match.getParticipantIds().size());
								for(final String pid : match.getParticipantIds()) {
									Participant participant = match.getParticipant(pid);
									if (participant != null) {
										_log("TurnBasedMatchGetParticipantIcons loading for participant" + participant.getParticipantId());
										final Bitmap bmap = _imageLoader.loadImage(participant.getIconImageUri());
										_log("TurnBasedMatchGetParticipantIcons bitmap "+bmap);
										if (bmap != null) {
											// Sized at 4 bytes per pixel. Example: a 64 by 64 icon
											// gives 16384 bytes. copyPixelsToBuffer throws when
											// the bitmap needs more room, and the exception skips
											// the remaining participants, though the delegate is
											// still called.
											final byte pixels[] = new byte[bmap.getWidth() * bmap.getHeight() * 4]; // RGBA
											final ByteBuffer buffer = ByteBuffer.wrap(pixels);
											buffer.order(ByteOrder.nativeOrder());
											bmap.copyPixelsToBuffer(buffer);
											runOnGLThread(new Runnable() {
												@Override
												public void run() {
													// The participant id is mapped through GetPlayerID,
													// so the local player's icon arrives under the local
													// player id.
													onTurnBasedMatchPlayerIconDownloaded(matchID, GetPlayerID(match, participant.getParticipantId()), buffer.array(), bmap.getWidth(), bmap.getHeight());
												}
											});
										}
									}
								}
							} catch (Exception e) {
								_log("TurnBasedMatchGetParticipantIcons - excp: " + e.toString());
							} finally {
								callTurnBasedMatchDelegate(delegateID, matchID);
							}
						}
					});
					t.start();
					return;
				}
			}
			callTurnBasedMatchDelegate(delegateID, matchID);
		} catch (Exception e) {
			callTurnBasedMatchDelegate(delegateID, matchID);
			_log("TurnBasedMatchGetParticipantIcons - excp: " + e.toString());
		}
	}

	/**
	 * Returns the participant after mine in list order. After the last one it wraps to the first
	 * participant when no automatch slots remain, or returns null so the turn goes to automatch.
	 * Example: ids [a, b, c] with me as c give index 3, equal to the size, so the result is a when
	 * slots are 0 and null otherwise.
	 */
	private static String GetNextParticipantId(String myParticipantId, TurnBasedMatch match) {
		ArrayList<String> participantIds = match.getParticipantIds();
		int desiredIndex = -1;
		for (int i = 0; i < participantIds.size(); i++) {
			if (participantIds.get(i).equals(myParticipantId)) {
				desiredIndex = i + 1;
			}
		}
		if (desiredIndex < participantIds.size()) {
			return participantIds.get(desiredIndex);
		}
		if (match.getAvailableAutoMatchSlots() <= 0) {
			// You've run out of automatch slots, so we start over.
			return participantIds.get(0);
		} else {
			// You have not yet fully automatched, so null will find a new person to play against.
			return null;
		}
	}
	/**
	 * ENDGAME finishes the match with one result per participant, in getParticipantIds order. SAVE
	 * and END_TURN send the data through takeTurn. Nothing is reported back to the engine in any
	 * mode.
	 */
	public void TurnBasedMatchUpdateData(String matchID, int mode, byte[] matchData, byte[] outcomes) {
		_log("TurnBasedMatchUpdateData");
		try {
			if (isSignedIn()) {
				TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				TurnBasedMatch match = getMatch(matchID);
				if (match != null) {
					if (mode == TBN_UPDATE_MODE_ENDGAME) {
						_log("TurnBasedMatchUpdateData finishMatch");
						ArrayList<ParticipantResult> results = new ArrayList<>();
						int idx = 0;
						for (final String pid : match.getParticipantIds()) {
							// Stops at the shorter of the participant list and the outcomes array,
							// so participants past the array get no result entry.
							if (idx >= outcomes.length) {
								break;
							}
							// Outcomes other than WON and LOST are sent as result -1.
							int outcome = -1;
							if (outcomes[idx] == TBN_OUTCOME_WON) {
								outcome = 0; //gplay way of interpreting won
							} else if (outcomes[idx] == TBN_OUTCOME_LOST) {
								outcome = 1; //gplay way of interpreting lost
							}
							_log("TurnBasedMatchUpdateData pid:" + pid + " outcomes[idx]: " + outcomes[idx] + " outcome:" + outcome );
							results.add(new ParticipantResult(pid, outcome, -1));
							idx++;
						}
						client.finishMatch(matchID, matchData, results);
					} else if (mode == TBN_UPDATE_MODE_SAVE || mode == TBN_UPDATE_MODE_END_TURN) {
						// The local participant is found from the cached player id, so this
						// requires player info to have been fetched during sign-in.
						String localParticipantID = match.getParticipantId(mPlayerID);
						String nextParticipantID = localParticipantID;
						// In SAVE mode, or in END_TURN when the pending participant is not local,
						// the local participant is passed as next, so the data is stored without
						// handing the turn on.
						if (mode == TBN_UPDATE_MODE_END_TURN && match.getPendingParticipantId().equals(localParticipantID)) {
							//only end the turn if the current turn belongs to the local player.
							_log("TurnBasedMatchUpdateData getting nextParticipantID");
							nextParticipantID = GetNextParticipantId(localParticipantID, match);
						}
						_log("takeTurn nextParticipantID:" + nextParticipantID);
						// The cached match is not replaced with the result of takeTurn, so the
						// getters keep reading the match as last registered.
						client.takeTurn(matchID, matchData, nextParticipantID);
					}
				}
			}
		} catch (Exception e) {
			_log("TurnBasedMatchUpdateData - excp: " + e.toString());
		}
	}


	/**
	 * The delegate is always called once: with the new match id on success, and with null on
	 * failure, when signed out, or on an exception.
	 */
	public void Rematch(String matchID, final int delegateID) {
		_log("Rematch");
		try {
			if (isSignedIn()) {
				TurnBasedMultiplayerClient client = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				client.rematch(matchID).addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
					@Override
					public void onComplete(@NonNull Task<TurnBasedMatch> task) {
						if (task.isSuccessful()) {
							final TurnBasedMatch match = task.getResult();
							// Registered before the delegate runs so the engine can query the new
							// match by its id.
							registerMatch(match);
							callTurnBasedMatchDelegate(delegateID, match.getMatchId());
						} else {
							callTurnBasedMatchDelegate(delegateID, null);
						}
					}
				});

			} else {
				callTurnBasedMatchDelegate(delegateID, null);
			}
		} catch (Exception e) {
			_log("Rematch - excp: " + e.toString());
			callTurnBasedMatchDelegate(delegateID, null);
		}
	}

	/***********************************************************************
	 * Loads the named snapshot from the cloud.
	 * Signing in requests SCOPE_APPFOLDER for snapshot access.
	 * If sign in is still pending, the call is delayed until it finishes.
	 */
	public void cloudLoadData(final String name, final int id) {
		_log("cloudLoadData name: '" + name + "' id = " + id);

		if (!isSignedIn()) {
			// Only the Failed state reports failure at once; in any other state the call is queued
			// and replayed by callSigninFinishedCallbacks when a sign-in attempt ends.
			if (mSigninState == SigninState.Failed) {
				_log("cloudLoadData signin failed. cloudloaddata failed too.");
				callOnCloudDataLoadedCallback(id, false, null);
			} else {
				_log("cloudLoadData was called before gplay is initialized. delaying call");
				mRunWhenSigninFinished.add(new Runnable() {
					@Override
					public void run() {
						cloudLoadData(name, id);
					}
				});
			}
		}
		else
		{

			_log("cloudLoadData signIn succeeded");
			final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
			int conflictResolutionPolicy = 3; //automatic conflict resolution
			// The true argument creates the snapshot when the name does not exist yet, so a first
			// load gets a new empty snapshot instead of an error.
			snapshotsClient.open(name, true, conflictResolutionPolicy)
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// Logged only: the failed open fails the continuation below, and the
							// complete listener reports it.
							_log("Error while opening Snapshot." + e);
						}
					}).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
				@Override
				public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
					// getResult throws when the open failed, which fails the continuation's task
					// and sends the load to the failure branch of the complete listener.
					Snapshot snapshot = task.getResult().getData();
					try {
						return snapshot.getSnapshotContents().readFully();
					} finally {
						// Nothing is written on a load, so the opened snapshot is closed unchanged.
						snapshotsClient.discardAndClose(snapshot);
					}
				}
			}).addOnCompleteListener(new OnCompleteListener<byte[]>() {
				@Override
				public void onComplete(@NonNull Task<byte[]> task) {
							try {
								_log("snapshotsClient OnCompleteListener success:" + task.isSuccessful());
								if (task.isSuccessful()) {
									// The result can be an empty array for a newly created
									// snapshot.
									callOnCloudDataLoadedCallback(id, task.isSuccessful(), task.getResult());
								} else {
									callOnCloudDataLoadedCallback(id, false, null);
								}
							} catch (Exception e) {
								_log("Error while getting result:" + e);
								callOnCloudDataLoadedCallback(id, false, null);
							}
				}
			});
		}
	}
	/**
	 * Unlike loading, a save made while signed out is neither queued nor reported: no saved
	 * callback is sent.
	 */
	public void cloudSaveData(final String name, final int id, final byte[] data) {

		_log("cloudSaveData name: '" + name + "' id = " + id);

		if (!isSignedIn()) {
			_log("cloudSave skipped because not logged in");
		} else {
			final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
			int conflictResolutionPolicy = 3; //automatic conflict resolution
			snapshotsClient.open(name, true, conflictResolutionPolicy)
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							// Logged only: getResult in the complete listener throws for the
							// failed open, and its catch reports it.
							_log("Error while opening Snapshot." + e);
						}
					})
					.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
						@Override
						public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
							try {
								// getResult throws for a failed open, and the catch reports the
								// save as failed.
								Snapshot snapshot = task.getResult().getData();
								snapshot.getSnapshotContents().writeBytes(data);
								_log("cloudSaveData writeBytes");
								// EMPTY_CHANGE leaves the snapshot metadata as it was. The saved
								// callback is sent only after the commit task completes, with its
								// success flag.
								snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
										.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
											@Override
											public void onComplete(@NonNull Task<SnapshotMetadata> task) {
												callOnCloudDataSavedCallback(id, task.isSuccessful());
												_log("cloudSaveData finished success = " + task.isSuccessful());
											}
										});
							} catch (Exception e) {
								_log("Error while getting result:" + e);
								callOnCloudDataSavedCallback(id, false);
							}
						}
					});
		}
	}


	/**
	 * Passes the load result to native code on the GL thread; data is null on every failure path.
	 */
	private void callOnCloudDataLoadedCallback(final int id, final boolean success, final byte[] data)
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onCloudDataLoadedCallback(id, success, data);
			}
		});
	}

	//call when cloud data is saved. success shows if operation was successful
	private void callOnCloudDataSavedCallback(final int id, final boolean success)
	{
		// Passes the save result to native code on the GL thread; like every runOnGLThread call,
		// it is dropped when no GL view has been set.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onCloudDataSavedCallback(id, success);
			}
		});
	}

	private static native void onCloudDataLoadedCallback(final int id, final boolean success, byte[] data);
	private static native void onCloudDataSavedCallback(final int id, final boolean success);
}
