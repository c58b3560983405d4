package com.utils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implemented by the host activity: gives the share code the current GL context and the size of
 * the GL surface.
 */
public interface IShareHelper {

    GL10 getCurrentGL();

    int getGLSurfaceWidth();

    int getGLSurfaceHeight();
}
