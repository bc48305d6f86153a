/*
 * Wraps the default adapter behind the shared Bluetooth interface. create must run before any
 * connection call: it builds the BluetoothService, registers the discovery receiver and subscribes
 * to the event bus, and destroy undoes all three. Discovery broadcasts arrive on the main thread
 * and are posted again on the render thread as events; received data comes back as a DataReadEvent
 * and is kept as the last message. A device index walks the paired list for choosing one device at
 * a time.
 */
package com.syvolin.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.badlogic.gdx.Gdx;
import com.common.Bluetooth;
import com.syvolin.AndroidLauncher;
import com.syvolin.events.DataReadEvent;
import com.syvolin.events.DeviceDiscoveredEvent;
import com.syvolin.events.DiscoveryFinishedEvent;
import com.syvolin.events.DiscoveryStartedEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Android's Bluetooth for the shared screens: the adapter, discovery and the game connection,
 * which BluetoothService runs.
 */
public class BluetoothAndroid implements Bluetooth {

    /**
     * AndroidLauncher.onActivityResult answers the enable request by this code.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Kept distinct from REQUEST_ENABLE_BT so the launcher can tell the discoverable answer apart
     * from the enable answer.
     */
    private static final int REQUEST_DISCOVERABLE_BT = 2;

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothService service;
    /**
     * Last line received; each DataReadEvent overwrites it, and it is null until the first one.
     */
    private String message;
    /**
     * Cursor into pairedDevices(), starting at 0; it is never reset when the bonded set changes,
     * which is why canConnect compares it with the current size.
     */
    private int deviceIndex;

    /**
     * Hands discovery's broadcasts to the render thread as events.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // final so the runnable below can capture it.
            final Object event;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                event = new DeviceDiscoveredEvent(device.getName(), device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                event = new DiscoveryStartedEvent();
            } else {
                event = new DiscoveryFinishedEvent();
            }
            // Posting to the render thread means subscribers change the stage on the thread that
            // draws it.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(event);
                }
            });
        }
    };

    public BluetoothAndroid(Activity activity) {
        this.activity = activity;
        // Null where the platform has no Bluetooth; available() reports this, and enabled() and
        // the discovery calls use the adapter directly, so they need available() to be true first.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void create() {
        service = new BluetoothService();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, filter);
        EventBus.getDefault().register(this);
    }

    @Override
    public void destroy() {
        // The connection is stopped first; once the receiver and bus subscription are gone, no
        // further found-device or data events reach this object.
        service.stop();
        stopDiscovering();
        activity.unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean available() {
        return adapter != null;
    }

    @Override
    public boolean enabled() {
        return adapter.isEnabled();
    }

    @Override
    public void enable() {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    public void discoverable() {
        // Asks only when the radio is not already connectable and discoverable, so repeat calls do
        // not raise the prompt again.
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            enableDiscoverability();
        }
    }

    @Override
    public void enableDiscoverability() {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), REQUEST_DISCOVERABLE_BT);
    }

    @Override
    public void discover() {
        // Any running discovery is cancelled first, so each call begins a fresh one.
        stopDiscovering();
        // Discovery needs the location permission; AndroidLauncher goes on once it is granted.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                    AndroidLauncher.REQUEST_COARSE_LOCATION_PERMISSIONS);
            return;
        }
        continueDoDiscovery();
    }

    /**
     * Public because the permission answer arrives outside this class after discover has returned
     * early.
     */
    public void continueDoDiscovery() {
        adapter.startDiscovery();
    }

    @Override
    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    @Override
    public void stopDiscovering() {
        if (available() && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    @Override
    public Map<String, String> getBondedDevices() {
        // Keeps the adapter's order; two devices with the same name collapse to one entry, and the
        // later address wins.
        Map<String, String> devices = new LinkedHashMap<String, String>();
        for (BluetoothDevice device : pairedDevices()) {
            devices.put(device.getName(), device.getAddress());
        }
        return devices;
    }

    @Override
    public void start() {
        service.start();
    }

    @Override
    public boolean startServer() {
        // available is tested first, so enabled never runs on a null adapter; nothing is started
        // when either check fails.
        if (!available() || !enabled()) {
            return false;
        }
        start();
        return true;
    }

    @Override
    public void connect(String address, boolean serverMode) {
        service.connect(adapter.getRemoteDevice(address), serverMode);
    }

    @Override
    public boolean isConnected() {
        return service.getState() == BluetoothService.STATE_CONNECTED;
    }

    @Override
    public void disconnect() {
        service.stop();
    }

    /**
     * Ends each message with "\n", where the peer's reader splits what it reads into lines.
     */
    @Override
    public void sendMessage(String data) {
        // getBytes uses the platform's default charset.
        service.write((data + "\n").getBytes());
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Subscribe
    public void onDataRead(DataReadEvent event) {
        // Overwrites without queueing, so a second line that arrives before getMessage is called
        // replaces the first.
        message = event.getData();
    }

    // A cursor over the paired devices

    private List<BluetoothDevice> pairedDevices() {
        // Copied into a new list on every call, so the cursor methods index a fresh snapshot of
        // the bonded set; with no adapter it is empty.
        return available() ? new ArrayList<BluetoothDevice>(adapter.getBondedDevices()) : new ArrayList<BluetoothDevice>();
    }

    @Override
    public boolean canConnect() {
        // False with no paired devices, since 0 < 0 fails, which also makes getDevice return null
        // and connectToServer do nothing.
        return deviceIndex < pairedDevices().size();
    }

    @Override
    public String getDevice() {
        return canConnect() ? pairedDevices().get(deviceIndex).getName() : null;
    }

    @Override
    public void switchToNextDevice() {
        if (!isLast()) deviceIndex++;
    }

    @Override
    public void switchToPrevDevice() {
        if (!isFirst()) deviceIndex--;
    }

    @Override
    public boolean isFirst() {
        return deviceIndex == 0;
    }

    @Override
    public boolean isLast() {
        // With an empty list size - 1 is -1, so isLast is true and switchToNextDevice never moves;
        // with two devices it is true at index 1.
        return deviceIndex >= pairedDevices().size() - 1;
    }

    @Override
    public void connectToServer() {
        if (canConnect()) {
            connect(pairedDevices().get(deviceIndex).getAddress(), false);
        }
    }

    @Override
    public String getTest() {
        // Checked first because the adapter is null in that case.
        if (!available()) {
            return "no Bluetooth adapter; connected: false";
        }
        return adapter.getName() + " " + (enabled() ? "on" : "off") + "; connected: " + isConnected();
    }
}
