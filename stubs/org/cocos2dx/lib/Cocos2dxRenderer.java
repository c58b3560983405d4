// Stand-in for the Cocos2d-x engine's renderer (no GL here): it keeps the screen size that the
// GL view reports and has no current GL context.
package org.cocos2dx.lib;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer {

    public int mScreenWidth;
    public int mScreenHeight;

    public static GL10 getCurrentGL() {
        return null;
    }
}
