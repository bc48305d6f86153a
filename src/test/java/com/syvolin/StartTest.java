/*
 * Starts the app and checks four things: its start screen, that the launcher's Bluetooth object is
 * published through BluetoothSingleton, which analytics hits reach the log under the Analytics
 * tag, and that the test screen renders.
 */
package com.syvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.common.BluetoothSingleton;
import com.syvolin.screens.StartScreen;
import com.syvolin.test.TestScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start, analytics and the test screen.
 */
public class StartTest extends AppTestBase {

    /**
     * Message of the newest Analytics log entry; fails with an index error if nothing has been
     * logged.
     */
    private static String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        return hits.get(hits.size() - 1).msg;
    }

    @Test
    public void launcherShowsStartScreenAndPublishesBluetooth() {
        start();

        assertTrue(screen() instanceof StartScreen);
        // The embedded newlines match labels drawn on two lines.
        for (String text : new String[] {"Tic Tac Toe", "Offline multiplayer", "Single\nPlayer", "Multiplayer\nvia Bluetooth"}) {
            assertTrue(text, shows(screen().getStage(), text));
        }
        assertSame(ReflectionHelpers.getField(launcher, "bluetoothAndroid"), BluetoothSingleton.getInstance().bluetooth);
        assertTrue(lastHit(), lastHit().contains("hitType=screenview, screenName=MainActivity"));
    }

    @Test
    public void analyticsEventsAndExceptionsReachTheTracker() {
        AnalyticsManager analytics = new AnalyticsManager(RuntimeEnvironment.getApplication());

        analytics.track("game", "move", "4");
        assertTrue(lastHit(), lastHit().startsWith("UA-XXXXXXXX-X {action=move, category=game, hitType=event, label=4"));

        StringBuilder longMessage = new StringBuilder();
        for (int i = 0; i < 200; i++) longMessage.append('m');
        analytics.trackException(new IllegalStateException(longMessage.toString()), true);
        String description = lastHit().replaceAll(".*description=(.*), fatal=true.*", "$1");
        // The prefix java.lang.IllegalStateException: is 33 characters, so a 150-character
        // description keeps 117 of the 200 m's.
        assertEquals(150, description.length());
        assertTrue(description.startsWith("java.lang.IllegalStateException: mmm"));

        analytics.trackException(new RuntimeException("short"), false);
        // A short description is kept whole and followed by a colon and the throwing location, a
        // StartTest method here.
        assertTrue(lastHit(), lastHit().contains("description=java.lang.RuntimeException: short:com.syvolin.StartTest."));
        assertTrue(lastHit(), lastHit().contains("fatal=false"));
    }

    @Test
    public void testScreenRenders() {
        start();
        game().setScreen(new TestScreen(game()));
        gl.frames(300);
        assertTrue(screen() instanceof TestScreen);
    }
}
