/*
 * Before each test the default adapter is switched on and given an ordered set of two bonded
 * devices; after each test Bluetooth support is restored in case one turned it off.
 * openConnectScreen and broadcast then carry the app to the connect screen and feed it discovery
 * broadcasts as the radio would.
 */
package com.syvolin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.common.ScreenBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric's Bluetooth as the radio: an adapter that is on, with two paired phones.
 */
public abstract class BluetoothTestBase extends AppTestBase {

    protected BluetoothAdapter adapter;
    protected BluetoothDevice anna = device("Anna", "00:11:22:33:44:01");
    protected BluetoothDevice bob = device("Bob", "00:11:22:33:44:02");

    protected static BluetoothDevice device(String name, String address) {
        // The device is made from an address, and its name is set on the shadow so getName returns
        // it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Before
    public void radio() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // LinkedHashSet keeps insertion order, so the first device is listed before the second.
        Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
        paired.add(anna);
        paired.add(bob);
        shadowOf(adapter).setBondedDevices(paired);
    }

    @After
    public void radioBack() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    /**
     * From the start screen to the connect screen.
     */
    protected void openConnectScreen() {
        start();
        tap("Multiplayer\nvia Bluetooth");
        waitFor(() -> screen().getClass().getSimpleName().equals("ConnectAndPlayScreen"));
        gl.frames(300);
    }

    protected Stage connectStage() {
        // The connect stage belongs to a screen held in the current screen's connectScreen field,
        // not to the current screen itself.
        return ReflectionHelpers.<ScreenBase>getField(screen(), "connectScreen").getStage();
    }

    /**
     * What the radio broadcasts while it discovers.
     */
    protected void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        launcher.sendBroadcast(intent);
        // Running the main looper makes the receiver's onReceive fire; the frames then let the
        // posted event reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        gl.frames(100);
    }
}
