/*
 * Stand-in for the phone's EGL context (a device), on the test class path only: Android's own
 * class loads native GL code that the JVM under Robolectric does not have.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        // Null here, where Android's context returns its GL object.
        return null;
    }
}
