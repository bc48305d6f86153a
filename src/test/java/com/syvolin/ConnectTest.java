/*
 * Drives the connect screen through Robolectric's adapter and activity shadows: listing bonded and
 * discovered phones, the Refresh and Cancel buttons, selection posting a DeviceSelectedEvent,
 * missing hardware, Bluetooth switched off and then agreed or refused, and a refused location
 * permission. Each test opens the screen from the start screen, then feeds permission answers,
 * activity results and discovery broadcasts by hand, running frames after each so the screen
 * reacts.
 */
package com.syvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.syvolin.events.DeviceSelectedEvent;
import com.syvolin.screens.StartScreen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/**
 * Choosing a phone on the connect screen.
 */
public class ConnectTest extends BluetoothTestBase {

    /**
     * Records the last selection posted on the bus; its method is public so EventBus can find and
     * call it.
     */
    public static class Selected {
        public DeviceSelectedEvent event;

        @Subscribe
        public void on(DeviceSelectedEvent event) {
            this.event = event;
        }
    }

    private void answerPermission(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The shadow permission is granted first so any later permission check agrees with the
            // answer passed below.
            shadowOf(launcher).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Calls the launcher's callback directly, as Android would after the dialog, with the
        // request code that discover used.
        launcher.onRequestPermissionsResult(AndroidLauncher.REQUEST_COARSE_LOCATION_PERMISSIONS,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {result});
        gl.frames(100);
    }

    /**
     * The rest of a discovery that finds one phone.
     */
    private void findsCarol() {
        broadcast(BluetoothDevice.ACTION_FOUND, device("Carol", "00:11:22:33:44:03"));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    @Test
    public void listsPairedAndFoundPhonesAndSelectsOne() {
        openConnectScreen();
        assertTrue(shows(connectStage(), "Multiplayer game"));
        assertTrue(shows(connectStage(), "Choose player"));
        assertTrue(shows(connectStage(), "Anna"));
        assertTrue(shows(connectStage(), "Bob"));

        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Granting leads to startDiscovery on the shadow adapter, which then reports that it is
        // discovering.
        assertTrue(adapter.isDiscovering());
        // The screen shows its busy text once this broadcast arrives.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertTrue(shows(connectStage(), "Refreshing..."));
        findsCarol();
        assertFalse(shows(connectStage(), "Refreshing..."));
        assertTrue(shows(connectStage(), "Carol"));
        assertTrue("paired phones stay listed", shows(connectStage(), "Anna"));

        // Cancelled by hand so the check after Refresh can pass only if Refresh starts a new
        // discovery.
        adapter.cancelDiscovery();
        tap(find(connectStage(), "Refresh"));
        assertTrue("Refresh runs discovery again", adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        findsCarol();
        tap(find(connectStage(), "Cancel"));
        assertFalse("Cancel clears the list", shows(connectStage(), "Carol"));

        tap(find(connectStage(), "Refresh"));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        findsCarol();
        // Registered only now so earlier taps cannot fill it; tearDown unregisters it.
        Selected selected = new Selected();
        EventBus.getDefault().register(selected);
        tap(find(connectStage(), "Carol"));
        // The event carries the found phone's address, which came from its broadcast.
        assertEquals("00:11:22:33:44:03", selected.event.getAddress());
    }

    @Test
    public void withoutBluetoothHardwareSaysSo() {
        // Put back after the test by radioBack in the base class.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openConnectScreen();
        assertTrue(shows(connectStage(), "Bluetooth not enabled"));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndRefreshesWhenAgreed() {
        shadowOf(adapter).setEnabled(false);
        openConnectScreen();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // 1 is BluetoothAndroid.REQUEST_ENABLE_BT, the code the launcher's result handling
        // matches.
        assertEquals(1, request.requestCode);
        assertFalse(shows(connectStage(), "Anna"));

        shadowOf(adapter).setEnabled(true);
        // The radio is switched on before answering OK, so the refresh that follows finds the
        // bonded devices.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, null);
        gl.frames(200);
        assertTrue(shows(connectStage(), "Anna"));
    }

    @Test
    public void bluetoothOffRefusedReturnsToStartScreen() {
        shadowOf(adapter).setEnabled(false);
        openConnectScreen();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled enable request makes the game leave the connect screen.
        waitFor(() -> screen() instanceof StartScreen);
    }

    @Test
    public void discoveryWaitsForTheLocationPermissionAndToastsWhenRefused() {
        openConnectScreen();
        // Without the permission held, opening the screen asks for it and leaves discovery off.
        assertFalse(adapter.isDiscovering());
        assertEquals(AndroidLauncher.REQUEST_COARSE_LOCATION_PERMISSIONS,
                shadowOf(launcher).getLastRequestedPermission().requestCode);

        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(adapter.isDiscovering());
        assertEquals("Cannot get permission", ShadowToast.getTextOfLatestToast());

        // The discoverable request's answer must not send the game back to the start screen.
        shadowOf(launcher).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult discoverable = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        // Answered with RESULT_CANCELED, the same result that sends the game back to the start
        // screen when the enable request gets it.
        shadowOf(launcher).receiveResult(discoverable.intent, Activity.RESULT_CANCELED, null);
        gl.frames(200);
        assertTrue(shows(connectStage(), "Anna"));
    }

    @Test
    public void discoveryFindingNoPhoneSaysSo() {
        // An empty bonded set, so nothing is listed before discovery.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        openConnectScreen();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // With nothing bonded and nothing found, the finished discovery leaves the empty-list
        // text.
        assertTrue(shows(connectStage(), "No available devices"));
    }
}
