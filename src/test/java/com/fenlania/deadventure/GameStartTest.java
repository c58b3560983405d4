/*
 * Starts the game activity from the package's launcher intent, then checks the title, the
 * fullscreen window flag, sticky immersive system UI, and that the GL view has a nonzero size
 * matching what the activity reports.
 */
package com.fenlania.deadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game starts from its launcher intent; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startsFullScreenFromTheLauncherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Null here means the package declares no launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // setup runs create, start and resume; the window focus gain is added because immersive
        // mode is applied when focus is gained.
        DeadVenture game = Robolectric.buildActivity(DeadVenture.class, launch)
                .setup().windowFocusChanged(true).get();
        // Runs the tasks posted to the main looper, so the work queued during start has run before
        // the view size is read.
        shadowOf(Looper.getMainLooper()).idle();

        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        System.out.println(game.getTitle() + ": GL view " + view.getWidth() + "x" + view.getHeight());

        assertEquals(app.getString(R.string.app_name), game.getTitle().toString());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask keeps other visibility bits from affecting the check, and all three flags must
        // be set.
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        assertEquals(view.getWidth(), game.getGLSurfaceWidth());
        assertEquals(view.getHeight(), game.getGLSurfaceHeight());
    }
}
