/*
 * Bridges the Chartboost ad SDK to a native game through one shared instance obtained with
 * getInstance, whose delegate relays SDK callbacks to its public methods, and which exposes show,
 * cache and query methods. init must run first, because the show and cache paths use the stored
 * activity and GL view without null checks. SDK calls are posted to the UI thread with
 * runOnUiThread, while results go back through queueEvent on the GL view, so the two native
 * methods run on the render thread. A null location becomes "Default" throughout, and
 * mCanShowInterstitial gates both interstitials and rewarded videos.
 */
package com.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartBoost {
		
	/**
	 * Implemented in native code through JNI; invoked on the GL thread after an interstitial is
	 * dismissed.
	 */
	public native void onInterstitialFinished();
	/**
	 * Native receiver for a rewarded-video result; the reward is 0 when the video was closed
	 * before completing or when none was cached.
	 */
	public native void onDidShowRewardedVideoAd(String location, int reward);

	/**
	 * Constant false, so _log output stays disabled unless this value is changed.
	 */
	private final boolean mDebugMode = false;
	private final boolean mTestMode = false;
		
	private static ChartBoost _instance = null;
	
	public Activity mActivity = null;
	private GLSurfaceView mGLSurfaceView;
	/**
	 * True by default; setDisplayInterstitial toggles it, and both shouldDisplayInterstitial and
	 * shouldDisplayRewardedVideo hand it to the SDK.
	 */
	private boolean mCanShowInterstitial = true;
	
	private void _log( String msg){
		if(mDebugMode){
			Log.i("game", "Chartboost - " + msg);
		}
	}
	
	/// Singleton
	public static ChartBoost getInstance(){
		if(_instance==null){
			_instance=new ChartBoost();
		}
		return _instance;
	}
	
	/**
	 * Relays SDK events to the shared instance's methods; rewarded-video completion and close are
	 * handled here directly because they carry the reward state.
	 */
	private ChartboostDelegate chartboostDelegateGlue = new ChartboostDelegate(){
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return ChartBoost.getInstance().shouldRequestInterstitial(location);
		}
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return ChartBoost.getInstance().shouldDisplayInterstitial(location);
		}
		@Override
		public void didCacheInterstitial(String location) {
			ChartBoost.getInstance().didCacheInterstitial(location);
		}
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			ChartBoost.getInstance().didFailToLoadInterstitial(location,error);
		}
		@Override
		public void didDismissInterstitial(String location) {
			ChartBoost.getInstance().didDismissInterstitial(location);
		}
		@Override
		public void didCloseInterstitial(String location) {
			ChartBoost.getInstance().didCloseInterstitial(location);
		}
		@Override
		public void didClickInterstitial(String location) {
			ChartBoost.getInstance().didClickInterstitial(location);
		}
		@Override
		public void didDisplayInterstitial(String location) {
			ChartBoost.getInstance().didShowInterstitial(location);
		}
		@Override
		public void didFailToRecordClick(String location, CBError.CBClickError error) {
			ChartBoost.getInstance().didFailToRecordClick();
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			_log(String.format( "SHOULD DISPLAY REWARDED VIDEO: '%s'", (location!=null) ? location : "null"));
			return ChartBoost.getInstance().shouldDisplayRewardedVideo(location);
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			ChartBoost.getInstance().didCacheRewardedVideo(location);
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			ChartBoost.getInstance().didFailToLoadRewardedVideo(location,error);
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			_log(String.format( "DID DISMISS REWARDED VIDEO '%s'", (location!=null) ? location : "null"));

			ChartBoost.getInstance().didDismissRewardedVideo(location);
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			_log(String.format( "DID CLOSE REWARDED VIDEO '%s'", (location!=null) ? location : "null"));

			// Closing is where the reward is reported: onDidShowRewardedVideoAdCb reads the amount
			// stored by didCompleteRewardedVideo, so completing with 10 and then closing sends 10,
			// while closing without completing sends 0.
			ChartBoost.this.onDidShowRewardedVideoAdCb(location);
		}

		@Override
		public void didClickRewardedVideo(String location) {
			_log( String.format( "DID CLICK REWARDED VIDEO '%s'", (location==null) ? "null" : location ));
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			_log( String.format( "DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", (location==null) ? "null" : location, reward ));
			// Only stores the amount; it reaches native code once didCloseRewardedVideo fires.
			mLastReward = reward;
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			_log( String.format( "DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location ));
		}

		@Override
		public void willDisplayVideo(String location) {
			_log(String.format( "WILL DISPLAY VIDEO '%s", location ));
		}
	};

	////////////// Interstitial ////////
	
	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	public boolean shouldDisplayInterstitial(String location) {
		return mCanShowInterstitial;
	}
	
	public void setDisplayInterstitial(boolean enable){
		mCanShowInterstitial = enable;
	}
	
	public void didCacheInterstitial(String location) {
		_log("didCacheInterstitial");
	}
	
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
		_log("didFailToLoadInterstitial - " + location + ", " + error.toString());
	}
	
	/**
	 * The native callback is queued onto the GL thread rather than run on the SDK's callback
	 * thread, and the next interstitial for the same location is requested at once so a later
	 * showInterstitial can find one cached.
	 */
	public void didDismissInterstitial(String location) {
		mGLSurfaceView.queueEvent( new Runnable() {
			@Override
			public void run() {
				  _log("didDismissInterstitial");
				  onInterstitialFinished();
			}
		});

		cacheInterstitial(location);
	}
	
	public void didCloseInterstitial(String location) {
	}
	
	public void didClickInterstitial(String location){ 
	}
	
	public boolean shouldRequestInterstitialsInFirstSession(){
		return true;
	}
	
	public boolean shouldPauseClickForConfirmation(){
		return false;
	}
	
	////////// Rewarded video //////////
	
	public boolean shouldDisplayRewardedVideo( String location ) {
		// Shares the interstitial flag, so setDisplayInterstitial(false) also blocks rewarded
		// videos.
		return mCanShowInterstitial;
	}
	
	public void didFailToRecordClick() {		
	}
	
	/**
	 * Re-caches so the next showRewardedVideoAd for this location has a video ready.
	 */
	public void didDismissRewardedVideo(String location){
		_log("didDismissRewardedVideo");
		cacheRewardedVideoAd(location);
	}
	
	public void didCacheRewardedVideo(String location){
		_log( String.format( "DID CACHE REWARDED VIDEO: '%s'", (location==null) ? "null" : location ));
	}
	
	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error){
		_log(String.format( "DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", (location==null) ? "null" : location, error.name()));
	}
	
	/**
	 * Reward from the last completed video; reset to 0 whenever it is handed to native code.
	 */
	private int mLastReward = 0;

	/////////////////////////////////

	public void init(Activity activity, GLSurfaceView glSurfaceView, final String appId, final String appSignature){
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;

		mActivity.runOnUiThread(
		    new Runnable() {
		        public void run() {
		    try{
				Chartboost.startWithAppId(mActivity, appId, appSignature);
				Chartboost.setDelegate(chartboostDelegateGlue);
				Chartboost.onCreate(mActivity);
				_log("is inited....");
			}
			catch(Exception e){
				_log("init - exp: " + e.toString());
			} } } );  
	}
	
	/**
	 * The lifecycle forwards do nothing until init has set mActivity, and they swallow any SDK
	 * exception.
	 */
	public void onStart(){
		if(mActivity!=null){
			_log( "onStart");
			try{ Chartboost.onStart(mActivity); }catch(Exception e){}
		}
	}
	
	public void onStop(){
		if(mActivity!=null){
			_log("onStop");
			try{ Chartboost.onStop(mActivity); }catch(Exception e){}
		}
	}
	
	public void onPause(){
		if(mActivity!=null){
			_log("onPause");
			try{Chartboost.onPause(mActivity); }catch(Exception e){}
		}
	}
	public void onResume(){
		if(mActivity!=null){
			_log( "onResume");
			try{Chartboost.onResume(mActivity); }catch(Exception e){}
		}
	}
	public void onDestroy(){
		if(mActivity!=null){
			_log("onDestroy");
			try{Chartboost.onDestroy(mActivity); }catch(Exception e){}
		}
	}
	/**
	 * Returns true when the SDK call throws; otherwise returns whatever the SDK reports for the
	 * back press.
	 */
	public boolean onBackPressed(){
		boolean ok = true;
		try {ok = Chartboost.onBackPressed();} catch(Exception e){}
		return ok;
	}
	
	/**
	 * Called when an interstitial is displayed; starts caching the next one right away.
	 */
	public void didShowInterstitial(String location){
		_log("didShowInterstitial");
		cacheInterstitial(location);
	}
	
	/**
	 * The cache check runs on the calling thread and its result is returned at once, while the
	 * show or cache request happens later on the UI thread; false means nothing was shown and a
	 * cache request was issued instead.
	 */
	public boolean showInterstitial(String location){
		final String _loc = (location==null)?"Default":location;
		_log("showInterstitial @0");
		final boolean hasCached = hasCachedInterstitial(location);
		mActivity.runOnUiThread(
		    new Runnable() {
		        public void run() {
		    try{
		    	_log("showInterstitial @1");
			    if(hasCached){
					_log("showInterstitial @2");
					Chartboost.showInterstitial(_loc);
				}
				else{
					cacheInterstitial(_loc);
				}
			}	
			catch(Exception e){
				_log("showInterstitial - exp: " + e.toString());
			} } } );   
		return hasCached;
	}
	
	public void cacheInterstitial(final String location){
		final String _loc = (location==null)?"Default":location;
		mActivity.runOnUiThread(
		    new Runnable() {
		        public void run() {
		    try{
				_log("cacheInterstitial");
				Chartboost.cacheInterstitial(_loc);
			}	
			catch(Exception e){
				_log("cacheInterstitial - exp: " + e.toString());
			} } } );   
	}
	
	/**
	 * Returns false if the SDK throws, so an error reads as nothing cached.
	 */
	public boolean hasCachedInterstitial(String location){
		final String _loc = (location==null)?"Default":location;
		boolean hasCached = false;
		try{ hasCached = Chartboost.hasInterstitial(_loc); }catch(Exception e){}
		return hasCached;
	}
	
	public void cacheRewardedVideoAd(final String location){
		final String _loc = (location==null)?"Default":location;
		mActivity.runOnUiThread(
		    new Runnable() {
		        public void run() {
		    try{
				_log("cacheRewardedVideoAd");
				Chartboost.cacheRewardedVideo(_loc);
			}	
			catch(Exception e){
				_log("cacheRewardedVideoAd - exp: " + e.toString());
			} } } );  
	}
	
	/**
	 * Unlike showInterstitial, the availability check runs on the UI thread and nothing is
	 * returned; when no video is cached, native code is told at once with a reward of 0 and a
	 * fresh video is requested.
	 */
	public void showRewardedVideoAd(final String location){
		final String _loc = (location==null)?"Default":location;
		_log("chartboost->showRewardedVideoAd - 0");  
		mActivity.runOnUiThread(
		    new Runnable() {
		        public void run() {
		   try{
				_log("showRewardedVideoAd @1");
				if(Chartboost.hasRewardedVideo(_loc)){
					_log("showRewardedVideoAd @2");
					Chartboost.showRewardedVideo(_loc);
				}
				else{
					// Clears any stale reward so the missing video is reported as 0.
					mLastReward = 0;
					ChartBoost.this.onDidShowRewardedVideoAdCb(_loc);
					cacheRewardedVideoAd(_loc);
				}
			}	
			catch(Exception e){
				_log("showRewardedVideoAd - exp: " + e.toString());
			} } } );  
	}
	
	public boolean hasCachedRewardedVideoAd(String location){
		final String _loc = (location==null)?"Default":location;
		boolean res = false;
		try{ res = Chartboost.hasRewardedVideo(_loc); }catch(Exception e){}
		_log("hasCachedRewardedVideoAd : " + res);
		return res;
	}
	
	/**
	 * Snapshots and clears mLastReward on the calling thread before queueing, so a second report
	 * without a new completion carries 0.
	 */
	private void onDidShowRewardedVideoAdCb(final String location){
		final int _reward = mLastReward;
		mLastReward = 0;
		mGLSurfaceView.queueEvent(
		    new Runnable() {
		        public void run() {
		    ChartBoost.this._log("onDidShowRewardedVideoAd - " + location + " reward:" + _reward);
			ChartBoost.this.onDidShowRewardedVideoAd(location, _reward);
		 } } );     
	}

}
