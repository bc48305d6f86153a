package com.syvolin;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.common.BluetoothSingleton;
import com.syvolin.screens.StartScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsStartScreenAndPublishesBluetooth() {
        start();

        assertTrue(screen() instanceof StartScreen);
        for (String text : new String[] {"Tic Tac Toe", "Offline multiplayer", "Single\nPlayer", "Multiplayer\nvia Bluetooth"}) {
            assertTrue(text, shows(screen().getStage(), text));
        }
        assertSame(ReflectionHelpers.getField(launcher, "bluetoothAndroid"), BluetoothSingleton.getInstance().bluetooth);
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("screenName=MainActivity"));
    }
}
