/*
 * Runs BluetoothService by itself on Robolectric's enabled adapter and checks what it posts to the
 * default EventBus. Incoming links are made by having the accept thread's server socket report the
 * peer device, and bytes move through the socket shadows. Outgoing attempts always fail here,
 * since Events turns every ConnectingEvent into an unreachable peer. Posts come from the service's
 * own threads, so tests poll with waitFor instead of asserting at once.
 */
package com.syvolin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.syvolin.events.ConnectingEvent;
import com.syvolin.events.ConnectionFailedEvent;
import com.syvolin.events.ConnectionLostEvent;
import com.syvolin.events.DataReadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection's threads over Robolectric's Bluetooth sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    public static class Events {
        /**
         * Events arrive on service threads while the test thread reads, hence a copy-on-write
         * list.
         */
        final List<Object> seen = new CopyOnWriteArrayList<Object>();

        @Subscribe
        public void on(DataReadEvent event) {
            seen.add(event.getData());
        }

        @Subscribe
        public void on(ConnectionFailedEvent event) {
            seen.add("failed " + event.getAddress());
        }

        @Subscribe
        public void on(ConnectionLostEvent event) {
            seen.add("lost " + event.getAddress());
        }

        /**
         * Makes the next connection's peer out of reach: Robolectric's closed socket throws.
         */
        @Subscribe
        public void on(ConnectingEvent event) throws IOException {
            Object connectThread = ReflectionHelpers.getField(service, "connectThread");
            BluetoothSocket socket = ReflectionHelpers.getField(connectThread, "socket");
            shadowOf(socket).setConnectException(new IOException("out of reach"));
            socket.close();
        }
    }

    /**
     * Static because the static nested Events class reaches it from its ConnectingEvent handler;
     * setUp replaces it for each test.
     */
    private static BluetoothService service;
    private final Events events = new Events();
    /**
     * The address that the failed and lost entries are matched against.
     */
    private final BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:05");

    @Before
    public void setUp() {
        // Enabled for every test; one test turns it off again so that no socket can be made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = new BluetoothService();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        service.stop();
    }

    /**
     * Starts listening, makes the accept thread's server socket report the peer and waits for
     * STATE_CONNECTED; returns the peer's end of the link.
     */
    private BluetoothSocket peerConnects() throws InterruptedException {
        service.start();
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "insecureAcceptThread"), "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        waitFor(() -> service.getState() == BluetoothService.STATE_CONNECTED);
        return socket;
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 200 times, about 2 s; the closing check means a condition met on
        // the last poll still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void oneReadOfSeveralLinesGivesAnEventALine() throws Exception {
        BluetoothSocket socket = peerConnects();
        // One write carrying three lines must give three events in order, so the service splits
        // what it reads at each newline.
        shadowOf(socket).getInputStreamFeeder().write("T_1\nT_2\nEXIT\n".getBytes());
        waitFor(() -> events.seen.size() == 3);
        assertEquals(List.of("T_1", "T_2", "EXIT"), events.seen);
    }

    @Test
    public void writesReachThePeerOnlyWhileConnected() throws Exception {
        // Written before any connection; only READY may reach the sink later.
        service.write("LOST\n".getBytes());
        BluetoothSocket socket = peerConnects();
        service.write("READY\n".getBytes());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals("READY\n", new String(sent));
    }

    @Test
    public void aConnectionThatEndsIsReported() throws Exception {
        BluetoothSocket socket = peerConnects();
        // Closing the feeder ends the stream the service reads, as a peer hanging up would.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> events.seen.contains("lost 00:11:22:33:44:05"));
        assertEquals(BluetoothService.STATE_NONE, service.getState());
    }

    @Test
    public void aConnectionThatFailsIsReported() throws Exception {
        // Fails because Events closes the socket when the connecting event is posted.
        service.connect(peer, false);
        waitFor(() -> events.seen.contains("failed 00:11:22:33:44:05"));
        assertEquals(BluetoothService.STATE_NONE, service.getState());
    }

    @Test
    public void aSocketThatCannotBeMadeIsReportedOnceAndStops() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.connect(peer, false);
        Thread connectThread = ReflectionHelpers.getField(service, "connectThread");
        // Joining the connect thread makes sure it has posted everything before the list is
        // compared: exactly one failure, nothing more.
        connectThread.join();
        assertEquals(List.of("failed 00:11:22:33:44:05"), events.seen);
        // A second stop follows in tearDown, so stopping twice must be harmless.
        service.stop();
    }

    @Test
    public void aListenerStoppedAndStartedAgainKeepsTheNewOne() throws Exception {
        service.start();
        Thread old = ReflectionHelpers.getField(service, "insecureAcceptThread");
        service.stop();
        service.start();
        // On a phone the closed server socket ends the old accept(); Robolectric's needs a nudge.
        old.interrupt();
        old.join();
        // The old thread ending after the restart must leave the new accept thread in place.
        assertNotNull(ReflectionHelpers.getField(service, "insecureAcceptThread"));
    }
}
