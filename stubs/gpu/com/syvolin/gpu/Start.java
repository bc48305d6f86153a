/*
 * The start under Robolectric: launches AndroidLauncher as Android would, with the GPU stand-in
 * playing its GL thread, and draws frames until the start screen shows. Run it with README's
 * start command; it is not one of the tests.
 */
package com.syvolin.gpu;

import com.badlogic.gdx.Game;
import com.syvolin.AndroidLauncher;
import com.syvolin.screens.StartScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() {
        AndroidLauncher launcher = Robolectric.setupActivity(AndroidLauncher.class);
        GlThread gl = new GlThread(launcher);
        long end = System.currentTimeMillis() + 10000;
        while (!(((Game) launcher.getApplicationListener()).getScreen() instanceof StartScreen)
                && System.currentTimeMillis() < end) {
            gl.frames(100);
        }
        gl.frames(2000);
        System.err.println("Showing " + ((Game) launcher.getApplicationListener()).getScreen());
    }
}
