package com.fenlania.deadventure;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.utils.Admob;
import com.utils.AppRater;
import com.utils.AudioHelper;
import com.utils.ChartBoost;
import com.utils.DeviceAndSystem;
import com.utils.FileHelper;
import com.utils.GPlayService;
import com.utils.GameControllerInput;
import com.utils.IShareHelper;
import com.utils.InappPurchase;
import com.utils.ShareInterface;
import com.utils.UnityAds;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * Cocos2d-x host activity that wires the ad, billing, games, audio and file helpers to its
 * lifecycle and reports the GL context and surface size through IShareHelper.
 */
public class DeadVenture extends Cocos2dxActivity implements IShareHelper {
	
    static {
        // Runs once when the class is initialized, so the native "game" library is loaded before
        // onCreate or any native call.
        System.loadLibrary("game");
    }

    // check for debug mode
    public static boolean mDebugMode = false;

    // check if Google Drive Save disabled by game config
    public static boolean mCloudSyncDisabled = false;

    private DeadVenture _instance = null;
    
    // !!!!! CHANGE APP_NAME FOR BUILDING DIFFERENT GAMES !!!!!
    private final String APP_NAME = "Dead Venture";
    
    
    // !!!!! CHANGE APP_PACKAGE_NAME FOR BUILDING DIFFERENT GAMES !!!!!
    private final String APP_PACKAGE_NAME = "com.fenlania.deadventure";
    
    
    // !!!!! CHANGE CHART_BOOST_APP_ID AND CHART_BOOST_APP_SIGNATURE FOR BUILDING DIFFERENT GAMES !
    // CHART BOOST APPLICATION ID AND APPLICATION SIGNATURE
    private final String CHART_BOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID"; 
    private final String CHART_BOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE"; 
    
    
    // !!!!! CHANGE ADMOB_INTERSTITIAL_UNIT_ID FOR BUILDING DIFFERENT GAMES !!!!!
    // ADMOB INTERSTITIAL UNIT ID
    private final String ADMOB_INTERSTITIAL_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";


    // !!!!! CHANGE UNITYADS_APP_ID FOR BUILDING DIFFERENT GAMES !!!!!
    // UNITY ADS APPLICATION ID
    private final String UNITYADS_APP_ID = "YOUR_UNITYADS_APP_ID";
    
    
    // !!!!! CHANGE CODE_PART_1, CODE_PART_2, CODE_PART_3
    // CODE_PART_4 FOR BUILDING DIFFERENT GAMES !!!!!!
    // -----------------BILLING KEYS----------------------------------
    // the parts are handed to InappPurchase in the order CODE_PART_1, CODE_PART_3, CODE_PART_2, CODE_PART_4

    private final String CODE_PART_1 = "YOUR_BILLING_KEY_PART_1";
    private final String CODE_PART_3 = "YOUR_BILLING_KEY_PART_2";
    private final String CODE_PART_2 = "YOUR_BILLING_KEY_PART_3";
    private final String CODE_PART_4 = "YOUR_BILLING_KEY_PART_4";    
    //-------------pasting key finishes here --------------------
        

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		_log("onCreate");
		
        // FULLSCREEN WINDOW
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set before super.onCreate, so the field already points at this activity while the base
        // class builds its views.
        _instance = this;
        
        // Every use of mGLSurfaceView below comes after this call.
        super.onCreate(savedInstanceState);
        

        // LIMIT MAX DPI
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	         // The 280 cap is applied on every API level; only the EGL call below is limited to
	         // API 11 and up.
	         mGLSurfaceView.setMaxDPI(280);
	         // Asks GLSurfaceView to keep the EGL context across onPause, so GL resources need not
	         // be rebuilt on every resume.
	         mGLSurfaceView.setPreserveEGLContextOnPause(true);
        }else
         mGLSurfaceView.setMaxDPI(280);

        
        // Has an effect only on API 19 and up; older devices keep only the FLAG_FULLSCREEN window
        // flag.
        setImmersiveMode();
        // ------------ INIT IMMERSIVE MODE ---------------------------
        setSystemUiVisibilityChangeListener();
        
        
        // ---------INIT FILE HELPER ----------------------
     	FileHelper.getInstance().setContext(this);

        // -------- INIT AUDIO HELPER -------------------
     	AudioHelper.getInstance().setContext(this);

        // -------- init device and system utils class -------------
        DeviceAndSystem.getInstance().Init(this, DeadVenture.class, R.drawable.icon);
        
        // ------ share interface -------------------------------
        ShareInterface.getInstance().Init(this, this);
        
        //-------- chartboost init ----------------
        ChartBoost.getInstance().init(this, mGLSurfaceView, CHART_BOOST_APP_ID, CHART_BOOST_APP_SIGNATURE);

        // ------ UNITY ADS -----------------
        // CREATE UNITY ADS INTERFACE
        UnityAds.getInstance().init(this, mGLSurfaceView, UNITYADS_APP_ID);

        //-------- ADMOB INIT -----------------
        Admob.getInstance().Init(this, mGLSurfaceView, getMainFrameLayout(), null, ADMOB_INTERSTITIAL_UNIT_ID, null);
        
        //------- APP RATER HELPER -----------------
        String appName = getResources().getString(R.string.app_name);
		// The rater takes its name from the app_name string resource, not from APP_NAME.
		AppRater.getInstance().init(this, appName);

       //--------- billing init --------------------
		initIAPBillingInterface();

		//---------- google play games service --------
		// init Google Play Games Services
		GPlayService.getInstance().init(this, mGLSurfaceView);

		//---------- gamepads ----------------
		GameControllerInput.getInstance().setContext(this);
		GameControllerInput.getInstance().init();
	}

	// gamepad input goes to GameControllerInput first; it returns false, so the activity's own
	// handling still runs
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		GameControllerInput.getInstance().dispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		GameControllerInput.getInstance().dispatchGenericMotionEvent(event);
		return super.dispatchGenericMotionEvent(event);
	}
	 

	private void _log(String msg){
		
		// Logs only in debug mode, under the tag "game".
		if(mDebugMode)
			Log.i("game","drivingdead - " + msg);
	}
	
	
	// audio is resumed either in onResume or, without focus, on the next focus gain
	boolean resumeOnWindowFocusChanged = true;
	/**
	 * Starts true so the first onResume resumes audio at once; the parameter in
	 * onWindowFocusChanged shadows this field.
	 */
	boolean hasFocus = true;  
	
	
	
	@Override
	protected void onPause() {
		
		_log("onPause");
		
		 // Any exception from super or the helpers is swallowed and logged only in debug mode, so
		 // later pause steps are skipped.
		 try {
			 
			super.onPause();
            AudioHelper.getInstance().onPause();
            Admob.getInstance().onPause();

            // on API 14 and 15 the focus is treated as lost on pause
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                // Forces the next onResume to defer audio until focus comes back.
                hasFocus = false;
            }

            // Call ChartBoost Pause Event
            ChartBoost.getInstance().onPause();
             
        } catch (Exception e) {
            _log("drivingdead onPause - " + e.toString());

        }


	}

	
	

	@Override
	protected void onResume() {
		
		_log("onResume - " + hasFocus + " " + resumeOnWindowFocusChanged);
		
		try{
			
			 super.onResume();
			 
			 // without focus, resume on window_focus_changing event
			if(hasFocus) {
				 // Clearing the flag keeps a later focus gain from resuming audio a second time.
				 AudioHelper.getInstance().onResume();
				 resumeOnWindowFocusChanged = false;
			}
			else
				resumeOnWindowFocusChanged = true;
			
            
            // Call Google Play APIs
            GPlayService.getInstance().onResume();
            
            
            // Call ChartBoost Resume Event
            ChartBoost.getInstance().onResume();

            
            UnityAds.getInstance().onResume();

            Admob.getInstance().onResume();
            
                        
        } catch (Exception e) {
            _log("drivingdead onResume - " + e.toString());

        }

	}

	
	// restores immersive mode and pending audio resume when focus returns
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        // Stored before the checks below, so the next onResume sees the latest focus state.
        this.hasFocus = hasFocus;

        _log("onWindowFocusChanged - " + this.hasFocus + " " + resumeOnWindowFocusChanged);

        // Regaining focus re-applies immersive mode.
        if (hasFocus)
        	setImmersiveMode();

        // resume audio that was deferred in onResume
        if(hasFocus && resumeOnWindowFocusChanged) {
            AudioHelper.getInstance().onResume();
            resumeOnWindowFocusChanged = false;
        }

	}

	
   @Override
    protected void onStop() {

        super.onStop();
        
        DeviceAndSystem.getInstance().onStop();
        
        // Call chartBoost onStop
        ChartBoost.getInstance().onStop();

        GPlayService.getInstance().onStop();
    }
	   
	   
	   
	   @Override
	    protected void onStart() {

	        _log("onStart()");
	        super.onStart();
	        
	        DeviceAndSystem.getInstance().onStart();

	        // Call chartBoost onStart
	        ChartBoost.getInstance().onStart();
	    }

	   
	   @Override
	    protected void onDestroy() {
		   
		   	_log("onDestroy()");
		   
		    // The base class is destroyed first, then the helpers are released.
		    super.onDestroy();
	        
	        ChartBoost.getInstance().onDestroy();

	        Admob.getInstance().onDestroy();
	        
            GameControllerInput.getInstance().destroy();
            
            
            // in-app-purchase object destroy
            InappPurchase.getInstance().onDestroy();
            
            
	   }

	   
	   
	   @Override
	   public void onBackPressed(){
	 	   
		   _log("onBackPressed");
		   
		   // ChartBoost init back ad event
		   if(!ChartBoost.getInstance().onBackPressed())
			   super.onBackPressed(); // if ChartBoost did not handle it, the item will be handled as a normal BACK event
			   
	   }
	   
	   
	   // CALL BACKS !!!!!
		// ONACTIVITY RESULT !!!!

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			

			// Routing is by request code only: the purchase code goes to InappPurchase, the Play
			// Games codes go to GPlayService, and any other code is only logged.
			switch (requestCode) {
			
		        // in-app purchase request
		        case InappPurchase.BUY_REQUEST_CODE:
		        	InappPurchase.getInstance().onActivityResult(requestCode, resultCode, data);
		        	
		        	break;
		        	
			
		        // Google Play Games Services requests
		        case GPlayService.SIGN_IN_CODE:
		        case GPlayService.LEADERBOARD_UI_CODE:
		        case GPlayService.ACHIEVEMENTS_UI_CODE:
		        case GPlayService.SETTINGS_UI_CODE:
		        case GPlayService.TURNBASED_SELECT_OPPONENTS_UI_CODE:
		        case GPlayService.TURNBASED_INBOX_UI_CODE:
		        	GPlayService.getInstance().onActivityResult(requestCode, resultCode, data);
		        	
		        	break;

		        default:
		        	break;

			}
	       
	        _log("drivingdead - onActivityResult: "+ resultCode + " " + requestCode);

	    }
	   
	   
	   	// setting up immersive mode callback methods
	    private void setSystemUiVisibilityChangeListener() {
	    	
	    	// Same API 19 guard as setImmersiveMode, since sticky immersive flags exist only from
	    	// that level.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	    	
		        try {

		            View decorView = getWindow().getDecorView();

		            // re-enters immersive mode as soon as the system bars are shown again
		            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

		                @Override
		                public void onSystemUiVisibilityChange(int visibility) {
		                    // A clear FULLSCREEN bit means the status bar is showing again.
		                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
		                        setImmersiveMode();
		                    }
		                }
		            });

		        } catch (Exception e) {
		            _log("setSystemUiVisibilityChangeListener - exp: " + e.toString());
		        }
	    	}

	    }

	    private void setImmersiveMode() {

	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	    	
		        try {

		        	// The flags are applied only when both the window and its decor view exist.
		        	if(getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null){
		        		
		        		_log("setImmersiveMode");
	
			            // Get the current flags and then add to them.
			            int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
	
			            // hide status and navigation bars in sticky immersive mode
			            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			                    | View.SYSTEM_UI_FLAG_FULLSCREEN
			                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	
			            // The flags are OR-ed into the current visibility, so flags already set
			            // stay set.
			            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		        	
		        	}

		        } catch (Exception e) {
		            _log("setImmersiveMode - exp: " + e.toString());
		        }
	    	}

	    }
	    

	    
	  // IN APP PURCHASE STUFFS
	  
	  private void initIAPBillingInterface(){

	      // Assigned to the static fields before init below is called.
	      InappPurchase.CODE_1 = CODE_PART_1; 
	      InappPurchase.CODE_2 = CODE_PART_3; 
	      InappPurchase.CODE_3 = CODE_PART_2; 
	      InappPurchase.CODE_4 = CODE_PART_4; 

	      // The package name is passed as a literal here.
	      InappPurchase.getInstance().init(this, mGLSurfaceView, "com.fenlania.deadventure");

	      
	  }
	  
	  
	  /**
	   * Static, so it can be read without an activity instance.
	   */
	  public static boolean isCloudSyncDisabled() {
	        return mCloudSyncDisabled;
	    }

 
	  @Override
	    public GL10 getCurrentGL() {

	        return Cocos2dxRenderer.getCurrentGL();
	    }

	    @Override
	    public int getGLSurfaceWidth() {

	        // Width and height come straight from the renderer's fields.
	        return mGLSurfaceView.mCocos2dxRenderer.mScreenWidth;
	    }

	    @Override
	    public int getGLSurfaceHeight() {

	        return mGLSurfaceView.mCocos2dxRenderer.mScreenHeight;
	    }


}
