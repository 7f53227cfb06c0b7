package com.syvoza.wimic;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// The other phone is a peer on 127.0.0.2; the app binds the wildcard address.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Packets for the app go to the loopback address, which the app's wildcard-bound sockets
     * accept.
     */
    private static final InetAddress APP = InetAddress.getLoopbackAddress();
    private final List<DatagramSocket> peers = new ArrayList<>();
    /**
     * One counter shared by all reads, so consecutive recorded bytes run 126, 127, -128, -127 and
     * so on, which lets a test check that no sample is dropped or reordered.
     */
    private final AtomicInteger nextSample = new AtomicInteger();
    /**
     * Written by the app's player thread and read by the test thread, so every access holds this
     * stream's own lock.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The microphone: a counting signal at 8000 bytes a second; a read that outlasts the recorder's release fails
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // About 8000 bytes a second: an 800-byte read takes 100 ms.
                sleep(size / 8);
                // The state is checked after the sleep, so a recorder released during the read
                // yields an error instead of data.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) return AudioRecord.ERROR_INVALID_OPERATION;
                for (int i = 0; i < size; i++) data[offset + i] = (byte) nextSample.getAndIncrement();
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) { played.write(data, 0, data.length); }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leaveMode() {
        // Only a visible mode layout is exited; an activity a test has already destroyed is left
        // alone.
        for (int layout : new int[]{R.id.micLayout, R.id.rcvrLayout}) {
            if (!activity.isDestroyed() && view(layout).getVisibility() == View.VISIBLE) exitButton(layout).performClick();
        }
        waitFor(() -> activity.isDestroyed() || view(R.id.modeLayout).getVisibility() == View.VISIBLE);
        for (DatagramSocket peer : peers) peer.close();
    }

    @Test
    public void opensOnModeScreenAndAsksForTheMicrophone() {
        assertTrue(view(R.id.micMode).isShown() && view(R.id.rcvrMode).isShown());
        assertEquals(View.GONE, view(R.id.micLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.rcvrLayout).getVisibility());

        // The activity asks for the microphone on its own at setup, before any button is touched.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());

        view(R.id.micMode).performClick();
        waitFor(() -> view(R.id.micLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.modeLayout).getVisibility());

        // A denial that arrives after a mode is entered still finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void micModeStreamsTheMicrophoneToTheReceiverThatCalls() throws Exception {
        view(R.id.micMode).performClick();
        waitFor(() -> text(R.id.micText).equals("Waiting for\nreceiver..."));
        assertTrue(text(R.id.micNote).contains("WiFi hotspot"));

        DatagramSocket data = connectMic();
        assertEquals("", text(R.id.micNote));
        // The last byte of the first chunk sets the starting point; each following 800-byte chunk
        // must continue the count, e.g. a chunk ending in 10 is followed by one starting with 11.
        byte[] first = receive(data);
        int expected = first[first.length - 1];
        for (int i = 0; i < 5; i++) {
            byte[] chunk = receive(data);
            assertEquals(800, chunk.length);
            // Casting back to a byte follows the wrap: expected 127 becomes 128, which casts to
            // -128.
            for (byte b : chunk) assertEquals((byte) ++expected, b);
        }
    }

    @Test
    public void micButtonAndMuteCommandToggleTheStream() throws Exception {
        view(R.id.micMode).performClick();
        DatagramSocket data = connectMic();

        // A tap on micText mutes locally; the "<mute>" word on 50002 below has the same effect
        // from the receiver.
        view(R.id.micText).performClick();
        assertEquals("Unmute", text(R.id.micText));
        assertSilent(data);

        view(R.id.micText).performClick();
        assertEquals("Mute", text(R.id.micText));
        receive(data);

        send("<mute>", 50002);
        waitFor(() -> text(R.id.micText).equals("Unmute"));
        assertSilent(data);
    }

    @Test
    public void receiverPlaysTheMicThatPulsesAndMutesIt() throws Exception {
        view(R.id.rcvrMode).performClick();
        waitFor(() -> text(R.id.rcvrNote).equals("Please switch on WiFi Hotspot in your phone."));
        assertNotEquals(View.VISIBLE, view(R.id.rcvrText).getVisibility());

        // The mic's control port on the peer, where the receiver's commands arrive.
        DatagramSocket control = peer(50002);
        // An "alive" pulse on 50001 is what brings the receiver's Mute button into view.
        send("alive", 50001);
        waitFor(() -> view(R.id.rcvrText).getVisibility() == View.VISIBLE && text(R.id.rcvrText).equals("Mute"));
        assertEquals("", text(R.id.rcvrNote));

        DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0));
        peers.add(stranger);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            byte[] chunk = new byte[800];
            for (int j = 0; j < chunk.length; j++) chunk[j] = (byte) (i * 7 + j);
            send(chunk, 50000);
            sent.write(chunk);
            stranger.send(new DatagramPacket(new byte[800], 800, APP, 50000));
        }
        waitFor(() -> size(played) >= sent.size());
        // Gives any stray packet time to reach the player before the comparison.
        sleep(300);
        synchronized (played) { assertArrayEquals(sent.toByteArray(), played.toByteArray()); }

        send("muted", 50001);
        waitFor(() -> text(R.id.rcvrText).equals("Unmute"));

        view(R.id.rcvrText).performClick();
        // Tapping the button sends the "<mute>" word to the mic's control port.
        assertEquals("<mute>", new String(receive(control)));
    }

    @Test
    public void stopCommandOrSilentMicEndsTheModeAndExitFreesThePorts() throws Exception {
        view(R.id.micMode).performClick();
        // The data socket is closed at once; only the control word matters here.
        connectMic().close();
        send("<stop>", 50002);
        waitFor(() -> view(R.id.modeLayout).getVisibility() == View.VISIBLE);
        assertPortsFree(50001, 50002, 50003);

        view(R.id.rcvrMode).performClick();
        waitFor(() -> view(R.id.rcvrLayout).getVisibility() == View.VISIBLE);
        // A single pulse with none after it: the receiver must return to the mode screen on its
        // own.
        send("alive", 50001);
        waitFor(() -> view(R.id.rcvrText).getVisibility() == View.VISIBLE);
        waitFor(() -> view(R.id.modeLayout).getVisibility() == View.VISIBLE);
        assertPortsFree(50000, 50001);

        view(R.id.micMode).performClick();
        waitFor(() -> view(R.id.micLayout).getVisibility() == View.VISIBLE);
        exitButton(R.id.micLayout).performClick();
        waitFor(() -> view(R.id.modeLayout).getVisibility() == View.VISIBLE);
        assertPortsFree(50001, 50002, 50003);
    }

    @Test
    public void stoppedActivityReleasesTheMicrophoneAndPlayerAndTakesThemAgainOnStartAndDestroyFreesThePorts() throws Exception {
        view(R.id.micMode).performClick();
        waitFor(() -> text(R.id.micText).equals("Waiting for\nreceiver..."));
        // Stopping while mic mode waits for a receiver must not leave it unable to answer after
        // restart.
        controller.stop();
        sleep(2500); // longer than the mic's wait for a receiver between looks at its state
        controller.restart();
        DatagramSocket data = connectMic();
        receive(data);
        controller.stop();
        assertSilent(data);
        controller.restart();
        receive(data);
        // Muting before stop must hold across the restart, so no audio follows.
        view(R.id.micText).performClick();
        controller.stop();
        controller.restart();
        assertSilent(data);
        data.close();
        // Destroying the activity, not only stopping it, must free all three mic ports.
        controller.stop().destroy();
        assertPortsFree(50001, 50002, 50003);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view(R.id.rcvrMode).performClick();
        waitFor(() -> view(R.id.rcvrLayout).getVisibility() == View.VISIBLE);
        send("alive", 50001);
        waitFor(() -> view(R.id.rcvrText).getVisibility() == View.VISIBLE);
        controller.stop();
        send(new byte[800], 50000);
        sleep(300);
        // Audio that arrives while the activity is stopped is not played.
        assertEquals(0, size(played));
        controller.restart();
        send(new byte[800], 50000);
        // Exactly 800 bytes: the packet sent while stopped was not kept and played later.
        waitFor(() -> size(played) == 800);
        controller.stop().destroy();
        assertPortsFree(50000, 50001);
    }

    // Calls the mic as a receiver does; returns the peer's audio socket once micText reads Mute
    private DatagramSocket connectMic() throws Exception {
        // The audio socket is bound before the call, so the first chunk the mic sends has
        // somewhere to arrive.
        DatagramSocket data = peer(50000);
        waitFor(() -> view(R.id.micLayout).getVisibility() == View.VISIBLE);
        // "rcvr" on 50003 is the call; the mic answers to the address it came from.
        send("rcvr", 50003);
        waitFor(() -> text(R.id.micText).equals("Mute"));
        return data;
    }

    private DatagramSocket peer(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.2", port));
        // A receive that gets nothing within 5 s fails the test instead of hanging it.
        socket.setSoTimeout(5000);
        peers.add(socket);
        return socket;
    }

    private void send(String message, int port) throws Exception {
        send(message.getBytes(), port);
    }

    private void send(byte[] data, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            socket.send(new DatagramPacket(data, data.length, APP, port));
        }
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        // 2000 bytes leaves room for an 800-byte chunk; only the received length is copied out.
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return data;
    }

    // Drops what is under way, then expects nothing for 1.5 s
    private static void assertSilent(DatagramSocket socket) throws Exception {
        sleep(300);
        // A 1 ms timeout empties whatever is already queued without waiting.
        socket.setSoTimeout(1);
        try { while (true) receive(socket); } catch (SocketTimeoutException drained) { }
        socket.setSoTimeout(1500);
        try {
            receive(socket);
            fail("audio was sent");
        } catch (SocketTimeoutException expected) {
        } finally {
            socket.setSoTimeout(5000);
        }
    }

    private static void assertPortsFree(int... ports) throws Exception {
        // Binding a port that the app still holds throws, which fails the test.
        for (int port : ports) new DatagramSocket(port).close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View exitButton(int layout) {
        // Each mode layout keeps its exit button as its last child.
        ViewGroup group = (ViewGroup) view(layout);
        return group.getChildAt(group.getChildCount() - 1);
    }

    private static int size(ByteArrayOutputStream stream) {
        // Same lock as the speaker listener, so the size is never read mid-write.
        synchronized (stream) { return stream.size(); }
    }

    // Runs the main looper in step with the real clock, so that the app's own threads keep their pace
    private static void waitFor(BooleanSupplier done) {
        // Gives up with "timed out" after 20 s by System.currentTimeMillis.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
            // Each pass sleeps 20 ms of real time, then idles the looper by the same 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void sleep(long millis) {
        // An interrupt becomes an AssertionError, so the test fails instead of carrying on.
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
