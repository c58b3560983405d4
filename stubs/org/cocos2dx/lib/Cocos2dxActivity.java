// Stand-in for the Cocos2d-x engine's host activity (the engine and its renderer are not part of
// this project): it holds the GL view in a FrameLayout and hands GL-thread work to the view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    private static Activity sActivity = null;

    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    private FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public FrameLayout getMainFrameLayout() {
        return mFrameLayout;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
