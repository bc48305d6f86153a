/*
 * Plays whole Bluetooth sessions between the launched app and a simulated second phone, reaching
 * the app's Bluetooth service by reflection and driving Robolectric's socket shadows. Peer is that
 * phone: it catches each ConnectingEvent to take the socket the app is about to connect, and it
 * holds the connecting thread at a gate. That lets a test watch the screen mid-connection and then
 * release it with letConnect. Traffic is newline-ended text lines, fed by sends into the socket's
 * input and taken by reads from its output. join and host run the two handshakes, BEGIN answered
 * by READY, before tests trade moves as T_ plus a cell, NEW and EXIT.
 */
package com.syvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.syvolin.events.ConnectingEvent;
import com.syvolin.screens.StartScreen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Two phones over Bluetooth: this one started from AndroidLauncher, the other one played through
 * Robolectric's sockets.
 */
public class NetworkTest extends BluetoothTestBase {

    /**
     * The other phone. This phone's outgoing connection to it waits at a gate until the test lets it
     * go on.
     */
    public class Peer {
        /**
         * No permits at first, so each attempt stops in onConnecting until letConnect releases
         * one; a release with nothing waiting lets the next attempt straight through.
         */
        private final Semaphore gate = new Semaphore(0);
        /**
         * When set, each attempt is made to fail with it; it is never cleared, so retries fail
         * too.
         */
        private volatile IOException unreachable;
        /**
         * Peer end of the current link. Volatile because onConnecting writes it on the posting
         * thread while the test thread reads it.
         */
        private volatile BluetoothSocket socket;
        /**
         * Attempts seen: 2 after one retry or one automatic reconnect.
         */
        private volatile int connections;

        Peer() {
            EventBus.getDefault().register(this);
        }

        /**
         * EventBus calls higher priorities first, and in the default posting mode this runs on the
         * thread that posted the event, so that thread waits here until the gate opens.
         */
        @Subscribe(priority = 1)
        public void onConnecting(ConnectingEvent event) throws InterruptedException, IOException {
            BluetoothSocket next = ReflectionHelpers.getField(ReflectionHelpers.getField(service(), "connectThread"), "socket");
            if (unreachable != null) {
                // Robolectric's socket throws this on connect() once closed.
                shadowOf(next).setConnectException(unreachable);
                next.close();
            }
            socket = next;
            connections++;
            // The result is ignored: after 10 s without a release the connection goes on anyway.
            gate.tryAcquire(10, TimeUnit.SECONDS);
        }

        /**
         * Lets a pending connection go on while no frame is drawn, then draws the frame that shows
         * what it did.
         */
        void letConnect() throws ReflectiveOperationException {
            gate.release();
            gl.pause(500);
            gl.frame();
        }

        void connectsToThisPhone() throws ReflectiveOperationException {
            Object acceptThread = ReflectionHelpers.getField(service(), "insecureAcceptThread");
            BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "serverSocket");
            // The accept thread's server socket reports an incoming link from bob; the returned
            // socket is kept for sends and reads.
            socket = shadowOf(server).deviceConnected(bob);
            gl.pause(300);
        }

        void sends(String line) throws IOException {
            // Bytes fed here are what the app reads from the link; the newline ends the line.
            shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes());
            shadowOf(socket).getInputStreamFeeder().flush();
            gl.frames(300);
        }

        /**
         * Gives the next line the app wrote, without its newline, taking one byte per loop only
         * once one is there; later bytes stay for the next call. Each byte becomes one char.
         */
        String reads() throws IOException {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            StringBuilder line = new StringBuilder();
            while (true) {
                waitFor(() -> available(sink));
                int c = sink.read();
                if (c == '\n') return line.toString();
                line.append((char) c);
            }
        }

        void hangsUp() throws IOException, ReflectiveOperationException {
            // Ending the stream the app reads is how the peer hangs up; the app then reports the
            // link lost.
            shadowOf(socket).getInputStreamFeeder().close();
            gl.pause(300);
        }
    }

    /**
     * Wraps the checked IOException so the check fits inside waitFor lambdas.
     */
    private static boolean available(InputStream in) {
        try {
            return in.available() > 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's Bluetooth service, reached through launcher.bluetoothAndroid by reflection.
     */
    private Object service() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "bluetoothAndroid"), "service");
    }

    /**
     * Tests read 0 right after BEGIN, before READY arrives, and 1 once READY has come and frames
     * have run.
     */
    private float gridAlpha() {
        return this.<Color>field("gameTableGridColor").a;
    }

    private boolean isGameScreen() {
        return screen().getClass().getSimpleName().equals("GameScreen");
    }

    /**
     * Taps Anna on the connect screen; the game view grows and the connection starts.
     */
    private Peer chooseAnna(Peer peer) {
        openConnectScreen();
        gl.frames(1200);
        tap(find(connectStage(), "Anna"));
        waitFor(this::isGameScreen);
        return peer;
    }

    /**
     * The connection board's steps, as shown frame by frame until BEGIN is sent.
     */
    private List<String> countdownUntilBegin(Peer peer) {
        List<String> steps = new ArrayList<String>();
        // Each poll records the state and countdown pair if new, in first-seen order, e.g.
        // CONNECTING 3, GET READY 2, GO 1; polling ends once the app's first byte reaches the
        // peer, and that byte is left unread for reads(). peer.socket must already be set.
        waitFor(() -> {
            String step = text("connectionState") + " " + text("countdown");
            if (!steps.contains(step)) steps.add(step);
            return available(shadowOf(peer.socket).getOutputStreamSink());
        });
        return steps;
    }

    private Peer join() throws Exception {
        Peer peer = chooseAnna(new Peer());
        peer.letConnect();
        countdownUntilBegin(peer);
        assertEquals("BEGIN", peer.reads());
        peer.sends("READY");
        gl.frames(1200);
        return peer;
    }

    private Peer host() throws Exception {
        openConnectScreen();
        Peer peer = new Peer();
        peer.connectsToThisPhone();
        waitFor(this::isGameScreen);
        peer.sends("BEGIN");
        assertEquals("READY", peer.reads());
        gl.frames(1200);
        return peer;
    }

    @Test
    public void joinsAChosenPhoneAndPlays() throws Exception {
        Peer peer = chooseAnna(new Peer());
        assertSame(screen().getStage(), Gdx.input.getInputProcessor());
        peer.letConnect();
        long connecting = System.currentTimeMillis();
        List<String> steps = countdownUntilBegin(peer);
        // Three steps at 0.3 s take about 900 ms; the bound leaves 100 ms of slack.
        assertTrue("three steps of 0.3 s", System.currentTimeMillis() - connecting >= 800);
        assertTrue(steps.toString(), steps.containsAll(List.of("CONNECTING 3", "GET READY 2", "GO 1")));
        assertTrue(steps.indexOf("CONNECTING 3") < steps.indexOf("GO 1"));
        assertEquals(100f, this.<ProgressBar>field("connectionProgress").getValue(), 0f);
        assertEquals("BEGIN", peer.reads());
        assertEquals(0f, gridAlpha(), 0f);

        peer.sends("READY");
        gl.frames(1200);
        assertEquals(1f, gridAlpha(), 0f);

        // Cells 0, 1 and 2 form a line that the peer's 3 and 4 never block, so the third tap wins.
        tapCell(0);
        assertEquals("T_0", peer.reads());
        assertEquals("Waiting for opponent", text("message"));
        peer.sends("T_3");
        assertFalse(board().isMoveValid(3));
        assertEquals("Your turn", text("message"));
        tapCell(1);
        assertEquals("T_1", peer.reads());
        peer.sends("T_4");
        tapCell(2);
        assertEquals("T_2", peer.reads());
        assertEquals("You are victorious!", text("message"));
        assertEquals("1 : 0", text("score"));

        // A tap after the round ends sends NEW and clears all nine cells but keeps the score.
        tapCell(5);
        assertEquals("NEW", peer.reads());
        assertEquals(9, board().getValidMoves().size());
        peer.sends("READY");
        gl.frames(1200);
        assertEquals(1f, gridAlpha(), 0f);
        assertEquals("1 : 0", text("score"));

        peer.sends("EXIT");
        waitFor(() -> screen() instanceof StartScreen);
    }

    @Test
    public void failedConnectionOffersRetryAndExit() throws Exception {
        Peer peer = new Peer();
        // Set before the first attempt, so both it and the Retry attempt fail.
        peer.unreachable = new IOException("out of reach");
        chooseAnna(peer);
        peer.letConnect();
        gl.frames(100);
        assertEquals("CONNECTION\nERROR", text("connectionErrorMessage"));

        tap("Retry");
        peer.letConnect();
        gl.frames(100);
        assertEquals("Retry connects again", 2, peer.connections);
        assertNotNull(find(screen().getStage(), "Exit to menu"));

        tap("Exit to menu");
        waitFor(() -> screen() instanceof StartScreen);
    }

    @Test
    public void lostConnectionIsReportedAndReconnectedOnce() throws Exception {
        Peer peer = join();
        tapCell(4);
        assertEquals("T_4", peer.reads());

        peer.hangsUp();
        assertEquals("the screen changes on the render thread", "Waiting for opponent", text("message"));
        gl.frames(100);
        assertEquals("Connection interrupted", text("message"));
        // The app reconnects once on its own; releasing the gate lets that second attempt through,
        // shown as RECONNECTING and counted as connection 2.
        peer.letConnect();
        assertTrue(countdownUntilBegin(peer).contains("RECONNECTING 3"));
        assertEquals(2, peer.connections);
        assertEquals("BEGIN", peer.reads());
    }

    @Test
    public void hostsAPhoneThatConnects() throws Exception {
        Peer peer = host();
        assertEquals(1f, gridAlpha(), 0f);
        assertSame(screen().getStage(), Gdx.input.getInputProcessor());

        // As host the app waits for the peer's move first: T_4 takes cell 4 and hands over the
        // turn.
        peer.sends("T_4");
        assertFalse(board().isMoveValid(4));
        assertEquals("Your turn", text("message"));
        tapCell(0);
        assertEquals("T_0", peer.reads());
        assertEquals("Waiting for opponent", text("message"));
    }

    @Test
    public void protocolAnswersBeginAndNewAndIgnoresUnknownLines() throws Exception {
        Peer peer = host();
        peer.sends("T_0");
        tapCell(3);
        assertEquals("T_3", peer.reads());
        peer.sends("T_1");
        tapCell(4);
        assertEquals("T_4", peer.reads());
        // HELLO is ignored: the peer's 0 and 1 and the app's 3 and 4 leave 9 - 4 = 5 free cells.
        peer.sends("HELLO");
        assertEquals(5, board().getValidMoves().size());
        peer.sends("T_2");
        assertEquals("You lose", text("message"));
        assertEquals("0 : 1", text("score"));

        peer.sends("NEW");
        assertEquals("READY", peer.reads());
        assertEquals(9, board().getValidMoves().size());
        assertEquals("NEW keeps the score", "0 : 1", text("score"));

        peer.sends("BEGIN");
        assertEquals("READY", peer.reads());
        assertEquals("BEGIN resets it", "0 : 0", text("score"));
        // NEW and BEGIN each got exactly one READY and HELLO none, so nothing more waits in the
        // sink.
        assertFalse(available(shadowOf(peer.socket).getOutputStreamSink()));
    }

    @Test
    public void leavingTellsThePeerAndDestroysBluetooth() throws Exception {
        Peer peer = host();
        finish();
        assertEquals("EXIT", peer.reads());
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(service(), "state"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
