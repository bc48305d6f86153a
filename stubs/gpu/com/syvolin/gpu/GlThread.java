/*
 * Stand-in for the phone's GPU and its GL thread (a device), on the test class path only. Its GL
 * draws nothing: it answers libGDX's queries (version, ids, compile and link status, sizes), and
 * the calling thread plays the GL thread for a started AndroidLauncher: surface created, surface
 * size, then frames.
 */
package com.syvolin.gpu;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class GlThread {

    private static final AtomicInteger ids = new AtomicInteger();

    /**
     * Unlike a real GL, this proxy draws nothing and keeps no state: every call it does not match
     * returns an empty string, false, zero or null.
     */
    private static final Object GL = Proxy.newProxyInstance(GlThread.class.getClassLoader(),
            new Class<?>[] {GL20.class, GL10.class}, (proxy, method, args) -> {
                String name = method.getName();
                Class<?> type = method.getReturnType();
                if (name.equals("glGetString")) {
                    return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
                }
                if (name.startsWith("glGen") || name.startsWith("glCreate")) {
                    if (type == int.class) return ids.incrementAndGet();
                    IntBuffer buffer = (IntBuffer) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) buffer.put(buffer.position() + i, ids.incrementAndGet());
                    return null;
                }
                // A real GL can report a failed compile or link; here both statuses are always 1,
                // and every other shader or program query, such as the info log length, gives 0.
                if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                    int pname = (Integer) args[1];
                    ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                    return null;
                }
                // A real GL writes the value of the queried limit or state; here the first slot
                // always gets 4096, whatever is asked.
                if (name.equals("glGetIntegerv") && args[1] instanceof IntBuffer) {
                    ((IntBuffer) args[1]).put(0, 4096);
                    return null;
                }
                if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                if (type == String.class) return "";
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return null;
            });

    private final AndroidGraphics graphics;

    /**
     * Creates the surface at the display's size: the game's create() and resize() run here.
     */
    public GlThread(AndroidApplication launcher) {
        graphics = (AndroidGraphics) launcher.getGraphics();
        graphics.onSurfaceCreated((GL10) GL, null);
        graphics.setGL20((GL20) GL);
        graphics.onSurfaceChanged((GL10) GL, launcher.getResources().getDisplayMetrics().widthPixels,
                launcher.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * One frame: posted runnables, queued input, render().
     */
    public void frame() {
        graphics.onDrawFrame((GL10) GL);
    }

    /**
     * Frames about 60 a second for the given time, so that timers and actions run their course.
     */
    public void frames(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            frame();
            sleep(16);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Draws no frame for a while, as a GL thread that waits; the next frame then counts one frame's
     * time, not the whole wait.
     */
    public void pause(long millis) throws ReflectiveOperationException {
        sleep(millis);
        Field lastFrameTime = AndroidGraphics.class.getDeclaredField("lastFrameTime");
        lastFrameTime.setAccessible(true);
        lastFrameTime.setLong(graphics, System.nanoTime() - 16000000L);
    }

    /**
     * Runs a finishing activity's pause while a helper thread draws the frames that libGDX waits
     * for, and returns only once the frame in flight has ended. libGDX's destroy() returns as soon
     * as a frame picks up its flag, before that frame runs the game's dispose(); on a phone the
     * pause then waits for the GL thread to end that frame, so stop and destroy always come after
     * dispose(). Run them after this.
     */
    public void finish(Runnable finish) throws InterruptedException {
        AtomicBoolean finishing = new AtomicBoolean(true);
        Thread frames = new Thread(() -> {
            while (finishing.get()) {
                frame();
                sleep(5);
            }
        });
        frames.start();
        try {
            finish.run();
        } finally {
            // The frame that picks up the destroy flag runs the game's dispose() to its end.
            finishing.set(false);
            frames.join();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
