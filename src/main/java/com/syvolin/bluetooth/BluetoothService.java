package com.syvolin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.syvolin.events.ConnectedEvent;
import com.syvolin.events.ConnectingEvent;
import com.syvolin.events.ConnectionFailedEvent;
import com.syvolin.events.ConnectionLostEvent;
import com.syvolin.events.DataReadEvent;
import com.syvolin.events.ListeningEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
class BluetoothService {

    /**
     * State values are compared only for equality, never ordered. Only NONE and CONNECTED are
     * visible to the package, through getState().
     */
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTED = 3;
    private static final String TAG = "BluetoothService";
    private static final String NAME_SECURE = "BluetoothGameSecure";
    private static final String NAME_INSECURE = "BluetoothGameInsecure";
    // Member fields
    private AcceptThread secureAcceptThread;
    private AcceptThread insecureAcceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    // Unique UUID for this application
    private static final UUID MY_UUID_SECURE =
            UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    /**
     * A peer can reach this service only with the same UUID. A secure client socket pairs with the
     * secure listener and an insecure one with the insecure listener.
     */
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    /**
     * Start the service. Specifically start AcceptThread to begin a
     * session in listening (server) mode.
     */
    synchronized void start() {
        // Both accept threads are started only if their field is null, so calling start() again
        // does not open a second listener of either kind.
        logD("start()");

        // Cancel any thread attempting to make a connection
        cancelConnectThread();

        // Cancel any thread currently running a connection
        cancelConnectedThread();

        // Start the thread to listen on a BluetoothServerSocket
        startSecureAcceptThread();
        startInsecureAcceptThread();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    synchronized void connect(BluetoothDevice device, boolean secure) {
        logD("connect(" + device.getName() + ", " + secure + ")");

        // A pending outgoing attempt is dropped only while CONNECTING, so a new connect() replaces
        // it rather than running beside it.
        if (state == STATE_CONNECTING) {
            cancelConnectThread();
        }

        // Cancel any thread currently running a connection
        cancelConnectedThread();

        // Start the thread to connect with the given device
        startConnectThread(device, secure);
    }

    /**
     * Stop all threads
     */
    synchronized void stop() {
        logD("stop()");

        cancelAllThreads();
        state = STATE_NONE;
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    void write(byte[] out) {
        // Bytes are silently dropped unless the state is CONNECTED.
        logD("write()");

        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    private void connected(BluetoothDevice device,
                           BluetoothSocket socket,
                           String socketType) {
        // The event is posted before the threads are cancelled, so subscribers hear of the
        // connection even while old sockets are still closing.
        logD("connected(" + device.getName() + ", " + socketType + ")");

        EventBus.getDefault().post(new ConnectedEvent(device.getName()));

        // Cancel all threads
        cancelAllThreads();

        // Start the thread to manage the connection and perform transmissions
        startConnectedThread(device, socket, socketType);

    }

    /**
     * Indicate that the connection attempt failed and post an event.
     */
    private void connectionFailed(BluetoothDevice device, String socketType) {
        logD("connectionFailed(" + device.getName() + ", " + socketType + ")");

        // Setting NONE makes any accept loop still running close the sockets it later accepts,
        // instead of adopting them.
        state = STATE_NONE;

        EventBus.getDefault().post(new ConnectionFailedEvent(device.getName(), device.getAddress()));
    }

    /**
     * Indicate that the connection was lost and post an event.
     */
    private void connectionLost(BluetoothDevice device, String socketType) {
        logD("connectionLost(" + device.getName() + ", " + socketType + ")");

        state = STATE_NONE;

        EventBus.getDefault().post(new ConnectionLostEvent(device.getName(), device.getAddress()));
    }

    /**
     * Each cancel helper nulls its field so the matching start helper will create a fresh thread.
     */
    private void cancelConnectThread() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private void cancelSecureAcceptThread() {
        if (secureAcceptThread != null) {
            secureAcceptThread.cancel();
            secureAcceptThread = null;
        }
    }

    private void cancelInsecureAcceptThread() {
        if (insecureAcceptThread != null) {
            insecureAcceptThread.cancel();
            insecureAcceptThread = null;
        }
    }

    private void cancelAllThreads() {
        cancelConnectThread();
        cancelConnectedThread();
        cancelSecureAcceptThread();
        cancelInsecureAcceptThread();
    }

    private void startConnectedThread(BluetoothDevice device,
                                      BluetoothSocket socket,
                                      String socketType) {
        connectedThread = new ConnectedThread(device, socket, socketType);
        connectedThread.start();
    }

    private void startConnectThread(BluetoothDevice device, boolean secure) {
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
    }

    /**
     * A null check alone decides whether to start. AcceptThread clears this field itself when its
     * loop ends, so a later start() can open a new listener.
     */
    private void startSecureAcceptThread() {
        if (secureAcceptThread == null) {
            secureAcceptThread = new AcceptThread(true);
            secureAcceptThread.start();
        }
    }

    private void startInsecureAcceptThread() {
        if (insecureAcceptThread == null) {
            insecureAcceptThread = new AcceptThread(false);
            insecureAcceptThread.start();
        }
    }

    private void cancelDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    private void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            logE("Could not close BluetoothSocket", e);
        }
    }

    private void closeServerSocket(BluetoothServerSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            logE("Could not close BluetoothServerSocket", e);
        }
    }

    private int logI(String msg) {
        return Log.i(TAG, msg);
    }

    private int logD(String msg) {
        return Log.d(TAG, msg);
    }

    private int logE(String msg, IOException e) {
        return Log.e(TAG, msg, e);
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private BluetoothServerSocket serverSocket;
        private String socketType;

        /**
         * The constructor, not run(), moves the state to LISTEN. It happens as soon as the thread
         * object is built.
         */
        AcceptThread(boolean secure) {
            BluetoothServerSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";
            setName("AcceptThread" + socketType);

            logD("AcceptThread(" + socketType + ")");


            // Create a new listening server socket
            try {
                if (secure) {
                    tmp = BluetoothAdapter.getDefaultAdapter()
                            .listenUsingRfcommWithServiceRecord(NAME_SECURE,
                                    MY_UUID_SECURE);
                } else {
                    tmp = BluetoothAdapter.getDefaultAdapter()
                            .listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE,
                                    MY_UUID_INSECURE);
                }
            } catch (IOException e) {
                logE("Listen on socket, type: " + socketType + " failed", e);
            }
            serverSocket = tmp;
            state = STATE_LISTEN;
        }

        public void run() {
            logD("AcceptThread.run(" + socketType + ")");
            BluetoothSocket socket = null;

            // Listen to the server socket if we're not connected
            while (state != STATE_CONNECTED) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    logE("Accept on socket type: " + socketType + " failed", e);
                    break;
                }

                // If a connection was accepted
                if (socket != null) {
                    // The lock on the service makes the state check and the hand-off to
                    // connected() atomic against connect(), stop() and the other accept thread.
                    synchronized (BluetoothService.this) {
                        switch (state) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket.getRemoteDevice(), socket, socketType);
                                break;
                            // A second incoming connection, or one arriving after stop(), is
                            // closed so that only one connection is managed at a time.
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                closeSocket(socket);
                                break;
                        }
                    }
                }
            }
            // The field is cleared, under the lock and only while it still holds this thread, so
            // that start() will create a new listener of this type and a newer one is kept.
            synchronized (BluetoothService.this) {
                if (secureAcceptThread == this) {
                    secureAcceptThread = null;
                }
                if (insecureAcceptThread == this) {
                    insecureAcceptThread = null;
                }
            }
            logD("AcceptThread.run(" + socketType + ") out");

        }

        /**
         * Closing the server socket makes the blocked accept() throw, which ends run().
         */
        void cancel() {
            logD("AcceptThread.cancel(" + socketType + ")");
            closeServerSocket(serverSocket);
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;
        private String socketType;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            socketType = secure ? "Secure" : "Insecure";
            setName("ConnectThread" + socketType);

            logD("ConnectThread(" + device.getName() + ", " + socketType + ")");

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if (secure) {
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                }
            } catch (IOException e) {
                logE("Could not create " + socketType + " socket", e);
                connectionFailed(device, socketType);
            }
            socket = tmp;
            // The state becomes CONNECTING when the thread is built, before run() is called.
            state = STATE_CONNECTING;
        }

        public void run() {
            logD("ConnectThread.run(" + device.getName() + ", " + socketType + ")");

            // A socket that could not be created was already reported failed by the constructor.
            if (socket == null) {
                return;
            }

            EventBus.getDefault().post(new ConnectingEvent(device.getName()));

            // Always cancel discovery because it will slow down a connection
            cancelDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                closeSocket(socket);
                connectionFailed(device, socketType);
                return;
            }

            // Reset the ConnectThread because we're done, and start the connected thread under the
            // same lock, so that stop() or an accepted connection can't come in between
            synchronized (BluetoothService.this) {
                connectThread = null;

                // Start the connected thread
                connected(device, socket, socketType);
            }
            logD("ConnectThread.run(" + device.getName() + ", " + socketType + ") out");

        }

        /**
         * Closing the socket makes a blocked connect() throw, so run() ends through
         * connectionFailed().
         */
        void cancel() {
            logD("ConnectThread.cancel(" + device.getName() + ", " + socketType + ")");

            if (socket != null) {
                closeSocket(socket);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket socket;
        private BluetoothDevice device;
        private String socketType;
        private InputStream inStream;
        private OutputStream outStream;

        ConnectedThread(BluetoothDevice device, BluetoothSocket socket, String socketType) {
            this.device = device;
            this.socket = socket;
            this.socketType = socketType;
            setName("ConnectedThread" + socketType);
            logD("ConnectedThread(" + device.getName() + ", " + socketType + ")");

            // Get the BluetoothSocket input and output streams
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                logE("Sockets not created", e);
                connectionFailed(device, socketType);
            }

            inStream = tmpIn;
            outStream = tmpOut;
            // Setting CONNECTED here also stops both accept loops on their next check, and makes
            // them close any socket accepted meanwhile.
            state = STATE_CONNECTED;
        }

        public void run() {
            logD("ConnectedThread.run(" + device.getName() + ", " + socketType + ")");
            // One read returns at most 1024 bytes. The data is decoded with the platform default
            // charset.
            byte[] buffer = new byte[1024];

            // ListeningEvent is posted only if nothing reset the state between construction and
            // run().
            if (state == STATE_CONNECTED) {
                EventBus.getDefault().post(new ListeningEvent(device.getName()));
            }

            // Keep listening to the InputStream while connected
            while (state == STATE_CONNECTED) {
                try {
                    // Read bytes from the buffer
                    int bytes = inStream.read(buffer);

                    // End of stream: the remote side closed the connection
                    if (bytes < 0) {
                        connectionLost(device, socketType);
                        break;
                    }

                    // construct a string from the valid bytes in the buffer
                    String rcvMessage = new String(buffer, 0, bytes);
                    // Messages are newline-separated. For example, "X 1\nO 2\n" yields "X 1" and
                    // "O 2", because split drops trailing empty strings. A line that spans two
                    // reads arrives as two events.
                    String[] lines = rcvMessage.split("\n");

                    for (String line : lines) {
                        EventBus.getDefault().post(new DataReadEvent(device.getName(), line));
                    }
                } catch (IOException e) {
                    // Closing the socket through cancel() also lands here, so stop() and
                    // connected() produce a ConnectionLostEvent.
                    logE("disconnected", e);
                    connectionLost(device, socketType);
                    break;
                }
            }
            logD("ConnectedThread.run(" + device.getName() + ", " + socketType + ") out");

        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        void write(byte[] buffer) {
            // Write failures are only logged. The caller is not told and the connection state is
            // unchanged.
            logD("ConnectedThread.write(" + device.getName() + ", " + socketType + ")");

            try {
                logI("Writing " + new String(buffer, 0, buffer.length));
                outStream.write(buffer);
                outStream.flush();
                logI("Wrote " + new String(buffer, 0, buffer.length));
            } catch (IOException e) {
                logE("Exception during write", e);
            }
        }

        /**
         * Closing the socket unblocks the read in run(), which then exits through
         * connectionLost().
         */
        void cancel() {
            logD("ConnectedThread.cancel(" + device.getName() + ", " + socketType + ")");

            closeSocket(socket);
        }
    }

    /**
     * The state is read without the lock.
     */
    int getState() {
        return state;
    }
}
