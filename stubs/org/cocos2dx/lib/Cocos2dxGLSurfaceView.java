// Stand-in for the Cocos2d-x engine's GL view (no renderer or GL thread here): events queued for
// the GL thread run on the main looper, and the view's size is handed to the renderer's fields.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private static Cocos2dxGLSurfaceView sInstance = null;

    public Cocos2dxRenderer mCocos2dxRenderer = new Cocos2dxRenderer();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mMaxDPI = 0;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    // Kept for the renderer; there is none here.
    public void setMaxDPI(int maxDPI) {
        mMaxDPI = maxDPI;
    }

    @Override
    public void queueEvent(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCocos2dxRenderer.mScreenWidth = w;
        mCocos2dxRenderer.mScreenHeight = h;
    }
}
