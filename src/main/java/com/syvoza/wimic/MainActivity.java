/*
 * Turns one phone into a wireless microphone and another into its speaker, streaming 8 kHz 8-bit
 * mono PCM over UDP on a shared WiFi network. The activity picks a mode with slide animations, and
 * the end of each animation creates a Mic or a Speaker; each one owns its audio object and a state
 * map in which its worker threads mark themselves RUNNING or DESTROYED. The receiver sends "rcvr"
 * to hosts on its 192.168 wlan subnet until a mic answers with pulses. The mic then streams audio
 * chunks, trades alive/muted/ok pulses and listens for mute and stop commands. Stopping sets the
 * mode state to STOPPED, waits until every worker marks itself DESTROYED, then releases the audio
 * object.
 */
package com.syvoza.wimic;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MainActivity extends AppCompatActivity {
    //region ****** Variables
    private static final int CONTROL_PORT = 50002;
    /**
     * Port the mic binds to hear the receiver's "rcvr" discovery text, while CONTROL_PORT above is
     * where it listens for "<mute>" and "<stop>". The mic later sends its audio through this same
     * socket, so audio packets leave from this port.
     */
    private static final int BROADCAST_PORT = 50003;
    /**
     * Port the receiver binds for audio; ReceiverData writes only packets whose source address
     * equals the mic address that ReceiverPulse locked.
     */
    private static final int RCVR_DATA_PORT = 50000;
    /**
     * Receive timeout in ms on the receiver's pulse socket; each timeout is when ReceiverPulse may
     * start a discovery pass and checks the ten-second loss limit.
     */
    private static final int RCVR_PULSE_TIMEOUT = 1500;
    /**
     * Receive timeout in ms while the mic waits for "rcvr"; it lets the discovery loop re-check
     * for STOPPED about every 2 s instead of blocking forever.
     */
    private static final int RCVR_CONNECT_TIMEOUT = 2000;
    /**
     * Bytes per audio packet: 8000 samples per second at one byte per mono sample gives 8000 bytes
     * per second, so 800 bytes carry 100 ms of sound. ReceiverData's buffer has the same size, so
     * a full chunk fits.
     */
    private static final int DATA_CHUNK_SIZE = 800;

    /**
     * Shared by the recorder and the player, so the receiver plays back at the rate the mic
     * captured.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * At 8000 bytes per second, 4000 bytes buffer half a second of audio.
     */
    private static final int PLAYER_BUFFER_SIZE = 4000;
    private static final int RECORDER_BUFFER_SIZE = 4000;
    /**
     * One byte per sample, which is why the byte and time figures for the chunk and buffer sizes
     * above line up.
     */
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int PLAYER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the RECORD_AUDIO answer.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Both roles bind this port: the mic sends pulses to it and receives "ok" on it, and the
     * receiver listens on it and replies to it.
     */
    private static final int PULSE_PORT = 50001;

    /**
     * Marked volatile because worker threads read these while the UI thread assigns them and exit
     * threads set them to null.
     */
    private volatile Mic mic = null;
    private volatile Speaker spkr = null;

    /**
     * Main mic-mode button; its text moves from waiting to Mute or Unmute, but muteMic decides
     * what to do from the mic state, not from this text.
     */
    private Button micText = null;
    /**
     * Receiver's mute button; Render shows or hides it and sets its text from the mic's last pulse
     * status.
     */
    private Button rcvrText = null;
    private TextView micNote = null;
    private TextView rcvrNote = null;

    private LinearLayout modeLayout = null;
    private LinearLayout micLayout = null;
    private LinearLayout rcvrLayout = null;

    /**
     * Each animation is a separate instance so it can carry its own end listener; the two
     * move_down instances for the mode layout are what decide which mode starts.
     */
    private Animation micMoveUp = null;
    private Animation rcvrMoveUp = null;
    private Animation micMoveDown = null;
    private Animation rcvrMoveDown = null;
    private Animation modeMoveDownToMic = null;
    private Animation modeMoveDownToRcvr = null;
    private Animation modeMoveUp = null;
    private Animation rcvrMicZoomIn = null;
    private Animation rcvrMicZoomOut = null;

    /**
     * Exit guards: set when an exit begins and cleared only when the slide-down animation ends, so
     * repeated exit requests, from the user or from several failing worker threads, start just one
     * shutdown.
     */
    boolean isExitMicMode = false;
    boolean isExitRcvrMode = false;
    //endregion

    //region ****** Event handlers
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        micText = findViewById(R.id.micText);
        rcvrText = findViewById(R.id.rcvrText);
        micNote = findViewById(R.id.micNote);
        rcvrNote = findViewById(R.id.rcvrNote);
        modeLayout = findViewById(R.id.modeLayout);
        micLayout = findViewById(R.id.micLayout);
        rcvrLayout = findViewById(R.id.rcvrLayout);
        micMoveUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
        rcvrMoveUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
        micMoveDown= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down);
        rcvrMoveDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down);
        modeMoveDownToMic = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down);
        modeMoveDownToRcvr = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down);
        modeMoveUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
        rcvrMicZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        rcvrMicZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        // The zoom listeners set the button's final visibility once the animation ends, zoom-in
        // leaving it visible and zoom-out leaving it hidden.
        rcvrMicZoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                rcvrText.setVisibility(Button.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rcvrMicZoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rcvrText.setVisibility(Button.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The Mic is created only after the chooser has finished sliding away, then the mic layout
        // replaces it and slides up.
        modeMoveDownToMic.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Create and start mic instance
                mic = new Mic();
                mic.start();

                // Initialize mic mode UI
                micNote.setText("Please connect your phone\n" + "to the WiFi hotspot\n" + "of the receiver phone.");
                // No click listener is installed here; ConnectToReceiver adds the mute handler
                // only after a receiver has been found.
                micText.setText("Waiting for\n" + "receiver...");
                micText.setBackgroundResource(R.drawable.mic_mode);
                modeLayout.setVisibility(LinearLayout.GONE);
                rcvrLayout.setVisibility(LinearLayout.GONE);
                micLayout.setVisibility(LinearLayout.VISIBLE);
                micLayout.startAnimation(micMoveUp);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The Speaker starts its worker threads as soon as the chooser has slid away; the note
        // stays until the first mic pulse clears it.
        modeMoveDownToRcvr.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Create and start speaker instance
                spkr = new Speaker();
                spkr.start();

                // Initialize rcvr mode UI
                rcvrNote.setText("Create WiFi Hotspot in your phone\n" + "and let other phone connect to it.");
                modeLayout.setVisibility(LinearLayout.GONE);
                micLayout.setVisibility(LinearLayout.GONE);
                rcvrLayout.setVisibility(LinearLayout.VISIBLE);
                rcvrLayout.startAnimation(rcvrMoveUp);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Ending the slide-down shows the chooser again and clears isExitMicMode, allowing a new
        // mode choice and a later exit.
        micMoveDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                micLayout.setVisibility(LinearLayout.GONE);
                rcvrLayout.setVisibility(LinearLayout.GONE);
                modeLayout.setVisibility(LinearLayout.VISIBLE);
                modeLayout.startAnimation(modeMoveUp);
                isExitMicMode = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rcvrMoveDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                micLayout.setVisibility(LinearLayout.GONE);
                rcvrLayout.setVisibility(LinearLayout.GONE);
                modeLayout.setVisibility(LinearLayout.VISIBLE);
                modeLayout.startAnimation(modeMoveUp);
                isExitRcvrMode = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // RECORD_AUDIO needs a runtime grant only from API 23 on, which is also where
        // Activity.requestPermissions exists; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }
    /**
     * Both stop calls block, polling once per second until the device's worker threads report
     * DESTROYED, and then release the recorder or player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mic != null) {
            mic.stop();
        }

        if (spkr != null) {
            spkr.stop();
        }
    }
    /**
     * mute(true) sets the state to MUTED and releases the recorder or player while the activity is
     * hidden. The workers keep running: the mic sleeps instead of sending and pulses "muted", and
     * the receiver drops incoming audio.
     */
    @Override
    protected void onStop(){
        super.onStop();

        if (mic != null) {
            mic.mute(true);
        }

        if (spkr != null) {
            spkr.mute(true);
        }
    }
    /**
     * unmute(true) rebuilds and starts the released audio object. The mic returns to the user's
     * own mute choice, while the speaker always returns to PLAYING; on the first start both fields
     * are still null, so nothing happens.
     */
    @Override
    protected void onStart(){
        super.onStart();

        if (mic != null) {
            mic.unmute(true);
        }

        if (spkr != null) {
            spkr.unmute(true);
        }
    }
    /**
     * Any denied result closes the activity. An empty grantResults array, as happens when the
     * request is interrupted, leaves the flag true, so the activity stays open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                boolean permissionToRecordAccepted = true;

                for (int grantResult: grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) permissionToRecordAccepted = false;
                }

                if (!permissionToRecordAccepted) finish();

                break;
        }
    }
    //endregion

    //region ******** UI handlers
    public void selectMode(View v) {
        // Only starts the chooser's slide-down; the matching listener in onCreate creates the Mic
        // or Speaker when that animation ends.
        if (v.getId() == R.id.micMode) {
            modeLayout.startAnimation(modeMoveDownToMic);
        }
        else if (v.getId() == R.id.rcvrMode) {
            modeLayout.startAnimation(modeMoveDownToRcvr);
        }
    }
    public void muteRcvr(View v) {
        // Needs a locked mic address. The receiver's own button does not change here; it flips
        // only after the mic toggles, reports "muted" or "alive" in its next pulse, and Render
        // picks that up.
        if ((spkr != null) && (spkr.state() != State.STOPPED) && (spkr.micIp != null)) {
            // The send runs on its own thread because Android rejects network calls on the main
            // thread; a failed send is silently dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatagramSocket controlSocket = new DatagramSocket();

                        byte[] data = "<mute>".getBytes();
                        DatagramPacket packet = new DatagramPacket(data, 0, data.length, InetAddress.getByName(spkr.micIp), CONTROL_PORT);
                        controlSocket.send(packet);
                        controlSocket.close();
                    }
                    catch (Exception ex) {}
                }
            }).start();
        }
    }
    /**
     * Toggles by the current state: PLAYING becomes muted, and any other state that is not STOPPED
     * becomes playing. It runs on a button tap and also on each "<mute>" control packet, so the
     * receiver's request flips the mic rather than forcing it silent.
     */
    public void muteMic(View v) {
        if (mic != null && mic.state() != State.STOPPED) {
            if (mic.state() == State.PLAYING) {
                micText.setText("Unmute");
                micText.setBackgroundResource(R.drawable.mic_unmute);
                mic.mute();
            } else {
                micText.setText("Mute");
                micText.setBackgroundResource(R.drawable.mic_mute);
                mic.unmute();
            }
        }
    }
    /**
     * mic.stop sleeps in one-second steps until the workers finish, so it runs on a new thread,
     * and the UI change is posted back afterwards.
     */
    public void exitMicMode(final View v) {
        if (isExitMicMode) {
            return;
        }
        isExitMicMode = true;
        Toast.makeText(this, "Please wait...", Toast.LENGTH_LONG).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stop mic
                if (mic != null) {
                    mic.stop();
                    mic = null;
                }

                // Initialize main mode UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the mute handler ConnectToReceiver installed, so the next mic
                        // session starts without one until a receiver is found again.
                        micText.setOnClickListener(null);
                        micLayout.startAnimation(micMoveDown);
                    }
                });
            }
        }).start();
    }
    /**
     * Same shutdown order as exitMicMode; Render hides the receiver button itself once it sees
     * STOPPED.
     */
    public void exitRcvrMode(View v) {
        if (isExitRcvrMode) return;

        isExitRcvrMode = true;
        Toast.makeText(MainActivity.this, "Please wait...", Toast.LENGTH_LONG).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stop speaker
                if (spkr != null) {
                    spkr.stop();
                    spkr = null;
                }

                // Initialize main mode UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rcvrLayout.startAnimation(rcvrMoveDown);
                    }
                });
            }
        }).start();
    }
    //endregion

    //region ****** Audio objects
    class Mic extends Device implements State {
        //region ****** Variables
        AudioRecord recorder = null;
        /**
         * Keys: m_state holds PLAYING, MUTED or STOPPED, and d_thread, p_thread and c_thread track
         * the data, pulse and control workers. Writes lock the map.
         */
        final HashMap<String, Integer> state = new HashMap<>();
        /**
         * Send time in ms of the last pulse that the receiver answered with "ok"; 0 means no
         * answer yet, which disables the loss check in MicPulse.
         */
        long lastRcvrResp = 0;
        /**
         * The user's own mute choice, kept apart from the MUTED that onStop forces, so onStart can
         * restore it.
         */
        boolean userMuted = false;
        //endregion

        //region ****** Public callbacks
        @Override
        void start() {
            // Calling stop first makes sure no worker of this instance is still running and that
            // any old recorder is released. For a new Mic it returns at once, because the
            // constructor marks every worker DESTROYED.
            this.stop();

            if (recorder == null) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, RECORDER_CHANNELS, AUDIO_ENCODING, RECORDER_BUFFER_SIZE);
            }

            recorder.startRecording();

            synchronized (state) {
                state.put("m_state", PLAYING);
            }

            // Only discovery starts here; ConnectToReceiver starts the pulse and control threads
            // after a receiver answers.
            new Thread(new ConnectToReceiver()).start();
        }
        @Override
        void mute() {
            // The choice is recorded even without a recorder, so unmute(true) after an activity
            // restart keeps the mic muted.
            userMuted = true;

            if (recorder != null) {
                synchronized (state) {
                    state.put("m_state", MUTED);
                }
            }
        }
        /**
         * Used by onStop: changes the state to MUTED but not userMuted, and frees the microphone
         * while the app is hidden.
         */
        void mute(boolean kill) {
            if (recorder != null) {
                synchronized (state) {
                    state.put("m_state", MUTED);
                }

                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }
        void unmute() {
            userMuted = false;

            if (recorder != null) {
                synchronized (state) {
                    state.put("m_state", PLAYING);
                }
            }
        }
        /**
         * Rebuilds the recorder that mute(true) released and restores MUTED or PLAYING from the
         * user's last choice.
         */
        void unmute(boolean restart) {
            if (recorder == null) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, RECORDER_CHANNELS, AUDIO_ENCODING, RECORDER_BUFFER_SIZE);
            }

            recorder.startRecording();

            synchronized (state) {
                state.put("m_state", userMuted ? MUTED : PLAYING);
            }
        }
        /**
         * Setting STOPPED first makes each worker leave its loop at its next check, after a socket
         * timeout, a read or a sleep. The polling then needs the d_thread, p_thread and c_thread
         * keys the constructor seeds, since a missing key would make get return null and equals
         * throw.
         */
        public void stop() {
            synchronized (state) {
                state.put("m_state", STOPPED);
            }

            while ((state.get("d_thread").equals(State.RUNNING)) ||
                    (state.get("p_thread").equals(State.RUNNING)) ||
                    (state.get("c_thread").equals(State.RUNNING))) {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {}
            }

            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }
        /**
         * Unboxes m_state, which the constructor guarantees is present.
         */
        int state() { return state.get("m_state"); }
        //endregion

        // Constructor
        Mic() {
            // Seeding every key lets stop and the worker loops read them before any thread has
            // started.
            state.put("m_state", State.STOPPED);
            state.put("d_thread", State.DESTROYED);
            state.put("p_thread", State.DESTROYED);
            state.put("c_thread", State.DESTROYED);
        }
    }

    // Send data thread
    class ConnectToReceiver implements Runnable, State {
        /**
         * Three phases: bind BROADCAST_PORT, wait for "rcvr" to learn the receiver's address, then
         * start the pulse and control threads and stream microphone chunks to RCVR_DATA_PORT until
         * stopped.
         */
        @Override
        public void run() {
            DatagramSocket udpSocket = null;

            // Marked RUNNING so mic.stop waits for this thread before releasing the recorder.
            synchronized(mic.state) {
                mic.state.put("d_thread", RUNNING);
            }

            // If the bind fails, for example because the port is taken, the thread marks itself
            // DESTROYED before asking for exit, so stop's wait loop run by exitMicMode can finish.
            try {
                // Bind broadcast port
                udpSocket = new DatagramSocket(BROADCAST_PORT);
            }
            catch (Exception e) {
                e.printStackTrace();
                synchronized (mic.state) {
                    mic.state.put("d_thread", State.DESTROYED);
                }

                // Stop mic mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitMicMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            // Datagrams longer than 100 bytes are cut short; the four-byte discovery tag fits.
            byte[] buffer = new byte[100];
            String rcvrAddr = null;

            // Receive ip until stopped
            while (!mic.state.get("m_state").equals(STOPPED)) {
                try {
                    // The timeout makes receive throw SocketTimeoutException, an IOException that
                    // the first catch turns into another loop pass.
                    udpSocket.setSoTimeout(RCVR_CONNECT_TIMEOUT);

                    // Receive udp packet
                    DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                    udpSocket.receive(packet);

                    // Make received bytes to string
                    StringBuilder msg = new StringBuilder();

                    // Each byte is cast straight to a char, which matches ASCII tags such as
                    // "rcvr"; other bytes cannot form the tag.
                    for (int i = 0; i < packet.getLength(); i++) {
                        msg.append((char) buffer[i]);
                    }

                    // Grab address if rcvr
                    if (msg.toString().equals("rcvr")) {
                        // The sender of "rcvr" becomes the target for audio and pulses; the loop
                        // leaves at once, so later discovery packets go unread.
                        rcvrAddr = packet.getAddress().getHostAddress();
                        break;
                    }
                }
                catch (IOException ioe) { continue; }
                catch (Exception e) {
                    e.printStackTrace();
                    try { udpSocket.close(); }
                    catch (Exception err) { }

                    synchronized (mic.state) {
                        mic.state.put("d_thread", State.DESTROYED);
                    }

                    // Stop mic mode
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitMicMode(new View(MainActivity.this));
                        }
                    });

                    return;
                }
            }

            // Start mic
            if (!mic.state.get("m_state").equals(STOPPED) && rcvrAddr != null) {
                // Change UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once connected, the button becomes a mute toggle and the hotspot
                        // instructions are cleared.
                        micText.setText("Mute");
                        micText.setBackgroundResource(R.drawable.mic_mute);
                        micNote.setText("");
                        micText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                muteMic(view);
                            }
                        });
                    }
                });

                // Start pulse
                new Thread(new MicPulse(rcvrAddr)).start();

                // Start mic control
                new Thread(new MicControl()).start();

                // Audio goes out through the socket bound to BROADCAST_PORT, from the same host
                // address that pulses come from, so ReceiverData's source check passes.
                try {
                    // Initialize audio data UDP socket
                    InetAddress rcvrAddrObj = InetAddress.getByName(rcvrAddr);
                    // Send buffer sized to one chunk.
                    udpSocket.setSendBufferSize(DATA_CHUNK_SIZE);

                    byte[] data = null;
                    int length;

                    // Start sending data
                    while (!mic.state.get("m_state").equals(STOPPED)) {
                        // While muted the loop sleeps one second per pass rather than spinning,
                        // and no microphone data is read or sent.
                        if (mic.state.get("m_state").equals(MUTED)) {
                            // Sleep while mic is muted
                            Thread.sleep(1000);
                        }
                        else {
                            // Read chunk from mic and send it; onStop may release the recorder meanwhile
                            data = new byte[DATA_CHUNK_SIZE];
                            AudioRecord recorder = mic.recorder;
                            // The recorder is null after onStop released it, which gives length 0.
                            // read returns a byte count or a negative error code, and only
                            // positive counts are sent; a full read of 800 bytes becomes one
                            // packet of 100 ms.
                            length = (recorder == null) ? 0 : recorder.read(data, 0, DATA_CHUNK_SIZE);

                            if (length > 0) {
                                DatagramPacket packet = new DatagramPacket(data, 0, length, rcvrAddrObj , RCVR_DATA_PORT);
                                udpSocket.send(packet);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A send or read failure ends streaming; the code falls through to close the
                    // socket and mark the thread DESTROYED.
                    e.printStackTrace();

                    // Stop mic mode
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitMicMode(new View(MainActivity.this));
                        }
                    });
                }
            }

            // Release socket resources
            try {
                // Closing the socket before marking DESTROYED means stop returns only after the
                // port is free for a new Mic.
                udpSocket.close();
            }
            catch (Exception e) { }

            synchronized (mic.state) {
                mic.state.put("d_thread", State.DESTROYED);
            }
        }
    }

    // Send pulse thread
    class MicPulse implements Runnable, State {
        /**
         * Receiver address found by ConnectToReceiver.
         */
        private String rcvrIp = null;
        MicPulse(String ip) { this.rcvrIp = ip; }

        @Override
        public void run() {
            DatagramSocket udpSocket = null;

            synchronized(mic.state) {
                mic.state.put("p_thread", RUNNING);
            }

            // PULSE_PORT is fixed because the receiver replies to that port.
            try {
                // Bind UDP socket
                udpSocket = new DatagramSocket(PULSE_PORT);
            }
            catch (Exception e) {
                e.printStackTrace();
                synchronized (mic.state) {
                    mic.state.put("p_thread", State.DESTROYED);
                }

                // Stop mic mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitMicMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            try {
                DatagramPacket packet = null;
                InetAddress rcvrAddrObj = InetAddress.getByName(rcvrIp);
                byte[] data = "alive".getBytes();
                byte[] mutedData = "muted".getBytes();

                byte[] buffer = new byte[100];
                long start;

                // Each cycle sends "alive" while PLAYING or "muted" otherwise, waits up to 1 s for
                // a reply, and after a reply sleeps 800 ms, so pulses go out about every 0.8 s
                // plus the round trip.
                while (!mic.state.get("m_state").equals(STOPPED)) {
                    // Stamped before sending; this stamp, not the arrival time, is what a
                    // successful reply records.
                    start = System.currentTimeMillis();
                    // Send pulse
                    if (mic.state.get("m_state").equals(PLAYING)) {
                        packet = new DatagramPacket(data, 0, data.length, rcvrAddrObj, PULSE_PORT);
                    }
                    else {
                        packet = new DatagramPacket(mutedData, 0, mutedData.length, rcvrAddrObj, PULSE_PORT);
                    }

                    udpSocket.send(packet);

                    try {
                        // Wait for receiver's responses
                        udpSocket.setSoTimeout(1000);
                        packet = new DatagramPacket(buffer, 0, buffer.length);
                        udpSocket.receive(packet);

                        // Make received bytes as string
                        StringBuilder msg = new StringBuilder();

                        for (int i = 0; i < packet.getLength(); i++) {
                            msg.append((char) buffer[i]);
                        }

                        // Record receiver's response time
                        if (msg.toString().equals("ok")) {
                            // Only "ok" counts as an answer; any other reply still causes the 800
                            // ms sleep below.
                            mic.lastRcvrResp = start;
                        }

                        Thread.sleep(800);
                    }
                    catch (IOException ioe) {
                        // The limit starts only after the first "ok". Example: last answered pulse
                        // stamped 20000, then a cycle stamped 30500 times out; 30500 - 20000 =
                        // 10500 > 10000, so the receiver counts as lost. Before any answer the mic
                        // keeps pulsing indefinitely.
                        if ((mic.lastRcvrResp != 0) && (start - mic.lastRcvrResp > 10000)) {
                            throw new Exception("Lost receiver.");
                        }
                    }
                }
            }
            catch (Exception e) {
                // A lost receiver or a socket failure ends the loop and exits mic mode; the
                // cleanup below still runs.
                e.printStackTrace();

                // Stop mic mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitMicMode(new View(MainActivity.this));
                    }
                });
            }

            // Release socket resources
            try {
                udpSocket.close();
            }
            catch (Exception e) { }

            synchronized (mic.state) {
                mic.state.put("p_thread", State.DESTROYED);
            }
        }
    }

    // Control receive thread
    class MicControl implements Runnable, State {
        @Override
        public void run() {
            DatagramSocket udpSocket = null;

            synchronized(mic.state) {
                mic.state.put("c_thread", RUNNING);
            }

            // Binds CONTROL_PORT, where muteRcvr on the receiver sends its commands.
            try {
                // Bind control UDP socket
                udpSocket = new DatagramSocket(CONTROL_PORT);
            }
            catch (Exception e) {
                e.printStackTrace();
                synchronized (mic.state) {
                    mic.state.put("c_thread", State.DESTROYED);
                }

                // Stop mic mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitMicMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            byte[] buffer = new byte[100];

            while (!mic.state.get("m_state").equals(STOPPED)) {
                try {
                    // The 2 s timeout surfaces as an IOException that the empty catch swallows, so
                    // the loop re-checks for STOPPED.
                    udpSocket.setSoTimeout(2000);
                    DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                    udpSocket.receive(packet);

                    // Make received bytes to string
                    StringBuilder msg = new StringBuilder();

                    for (int i = 0; i < packet.getLength(); i++) {
                        msg.append((char) buffer[i]);
                    }

                    // Check content
                    String data = msg.toString();

                    // Posted to the UI thread because muteMic changes the button; it toggles, as
                    // muteMic flips whatever the current state is.
                    if (data.equals("<mute>")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                muteMic(new View(MainActivity.this));
                            }
                        });

                        continue;
                    }

                    // "<stop>" reuses the error path: close the socket, mark DESTROYED, exit mic
                    // mode. Any other text is ignored.
                    if (data.equals("<stop>")) {
                        throw new Exception("Receiver stopped this mic.");
                    }
                }
                catch (IOException ioe) { }
                catch (Exception e) {
                    e.printStackTrace();

                    // Release socket resources
                    try {
                        udpSocket.close();
                    } catch (Exception err) { }

                    synchronized (mic.state) {
                        mic.state.put("c_thread", State.DESTROYED);
                    }

                    // Stop mic mode
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitMicMode(new View(MainActivity.this));
                        }
                    });

                    return;
                }
            }

            // Release socket resources
            try {
                udpSocket.close();
            }
            catch (Exception e) { }

            synchronized (mic.state) {
                mic.state.put("c_thread", State.DESTROYED);
            }
        }
    }
    /**
     * Receiver side: owns the AudioTrack and a state map with p_state plus d_thread, p_thread,
     * b_thread and r_thread for the data, pulse, broadcast and render workers.
     */
    class Speaker extends Device implements State {
        //region ****** Variables
        AudioTrack player = null;
        final HashMap<String, Integer> state = new HashMap<>();
        /**
         * Set by the first pulse ReceiverPulse hears and not cleared anywhere in this class's
         * code; audio and pulses from any other address are rejected.
         */
        String micIp = null;
        /**
         * Text of the last accepted pulse, "alive" or "muted", which Render shows on the button.
         */
        String lastMicStat = null;
        /**
         * Time in ms of the last accepted pulse; 0 until the first one arrives, which disables the
         * loss check.
         */
        long lastMicPulse = 0;
        //endregion

        //region ****** Public callbacks
        void start() {
            // Starts the pulse, data and render workers; the broadcast worker is started on demand
            // by ReceiverPulse.
            this.stop();

            if (player == null) {
                // MODE_STREAM lets ReceiverData write chunks as they arrive instead of loading one
                // fixed clip.
                player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, PLAYER_CHANNELS, AUDIO_ENCODING, PLAYER_BUFFER_SIZE, AudioTrack.MODE_STREAM);
            }

            player.play();
            synchronized (state) {
                state.put("p_state", PLAYING);
            }

            new Thread(new ReceiverPulse()).start();
            new Thread(new ReceiverData()).start();
            new Thread(new Render()).start();
        }
        void mute() {
            if (player != null) {
                synchronized (state) {
                    state.put("p_state", MUTED);
                }
            }
        }
        /**
         * Used by onStop: MUTED makes ReceiverData drop packets, and the player is released while
         * the app is hidden.
         */
        void mute(boolean kill) {
            if (player != null) {
                synchronized (state) {
                    state.put("p_state", MUTED);
                }

                player.stop();
                player.release();
                player = null;
            }
        }
        void unmute() {
            if (player != null) {
                synchronized (state) {
                    state.put("p_state", PLAYING);
                }
            }
        }
        /**
         * Always returns to PLAYING, unlike Mic, which restores the user's own choice.
         */
        void unmute(boolean restart) {
            if (player == null) {
                player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, PLAYER_CHANNELS, AUDIO_ENCODING, PLAYER_BUFFER_SIZE, AudioTrack.MODE_STREAM);
            }

            player.play();
            synchronized (state) {
                state.put("p_state", PLAYING);
            }
        }
        /**
         * Waits for all four tracked workers. BroadcastForMics ignores p_state but finishes after
         * one pass, and BroadcastSubnet threads never write the map, so they are not waited for.
         */
        public void stop() {
            synchronized (state) {
                state.put("p_state", STOPPED);
            }

            while ((state.get("d_thread").equals(State.RUNNING)) ||
                    (state.get("p_thread").equals(State.RUNNING)) ||
                    (state.get("b_thread").equals(State.RUNNING)) ||
                    (state.get("r_thread").equals(State.RUNNING))) {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {}
            }

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
        /**
         * Unboxes p_state, which the constructor seeds.
         */
        int state() { return state.get("p_state"); }
        //endregion

        // Constructor
        Speaker() {
            state.put("p_state", State.STOPPED);
            state.put("d_thread", State.DESTROYED);
            state.put("p_thread", State.DESTROYED);
            state.put("b_thread", State.DESTROYED);
            state.put("r_thread", State.DESTROYED);
        }
    }

    // Receive data from mic
    class ReceiverData implements Runnable, State {
        /**
         * Binds RCVR_DATA_PORT and hands accepted chunks to the player until the state becomes
         * STOPPED.
         */
        @Override
        public void run() {
            synchronized (spkr.state) {
                spkr.state.put("d_thread", RUNNING);
            }

            DatagramSocket socket = null;

            // A bind failure marks the thread DESTROYED before asking for exit, so stop's wait
            // loop can end.
            try {
                socket = new DatagramSocket(RCVR_DATA_PORT);
            }
            catch (Exception e) {
                e.printStackTrace();

                synchronized (spkr.state) {
                    spkr.state.put("d_thread", State.DESTROYED);
                }

                // Stop rcvr mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitRcvrMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            // Same size as the sender's chunk, so a full packet is never cut.
            byte[] buffer = new byte[DATA_CHUNK_SIZE];

            while (!spkr.state.get("p_state").equals(STOPPED)) {
                try {
                    // The 1 s timeout throws an IOException that is swallowed, giving the loop a
                    // chance to see STOPPED.
                    socket.setSoTimeout(1000);
                    DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                    socket.receive(packet);

                    // onStop may release the player meanwhile
                    AudioTrack player = spkr.player;

                    // Packets are dropped while muted, while the player is released, before a mic
                    // is locked, or when they come from another address; they are still read,
                    // which keeps the socket drained.
                    if (spkr.state.get("p_state").equals(PLAYING) && (player != null) && (spkr.micIp != null) && spkr.micIp.equals(packet.getAddress().getHostAddress())) {
                        // Writes packet.getLength bytes rather than the whole buffer, since a
                        // chunk can be shorter than 800 bytes.
                        player.write(buffer, 0, packet.getLength());
                    }
                }
                catch (IOException ioe) { }
                catch (Exception e) {
                    // Non-I/O errors close the socket and end receiver mode.
                    e.printStackTrace();

                    try {
                        socket.close();
                    }
                    catch (Exception err) { }

                    synchronized (spkr.state) {
                        spkr.state.put("d_thread", State.DESTROYED);
                    }

                    // Stop rcvr mode
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitRcvrMode(new View(MainActivity.this));
                        }
                    });

                    return;
                }
            }

            // Release socket resources
            try {
                socket.close();
            }
            catch (Exception e) { }

            synchronized (spkr.state) {
                spkr.state.put("d_thread", State.DESTROYED);
            }
        }
    }

    // Detect mic thread
    class BroadcastForMics implements Runnable, State {
        /**
         * Finds this phone's 192.168 wlan address and prefix, lists the host addresses in that
         * subnet, and hands them in batches to BroadcastSubnet threads that send "rcvr" to each
         * one.
         */
        @Override
        public void run() {
            synchronized (spkr.state) {
                spkr.state.put("b_thread", RUNNING);
            }

            try {
                // Empty strings mean not found yet; the checks below rely on isEmpty.
                String ipAddr = "";
                String prefixLen = "";

                // Get local ip and prefix length
                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

                while (nets.hasMoreElements()) {
                    NetworkInterface net = nets.nextElement();
                    Enumeration<InetAddress> addrs = net.getInetAddresses();

                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();

                        // Takes the first address starting with 192.168 on an interface whose name
                        // contains "wlan"; IPv6 addresses never match the pattern.
                        if (addr.getHostAddress().matches("192\\.168\\..*") && (net.getName().toLowerCase().contains("wlan"))) {
                            ipAddr = addr.getHostAddress();
                            break;
                        }
                    }

                    if (!ipAddr.isEmpty()) {
                        // Reads the prefix length from the InterfaceAddress that carries the
                        // chosen address, and the outer loop stops at this interface.
                        for (InterfaceAddress ifa: net.getInterfaceAddresses()) {
                            if (ifa.getAddress().getHostAddress().equals(ipAddr)) {
                                prefixLen = String.valueOf(ifa.getNetworkPrefixLength());
                                break;
                            }
                        }

                        break;
                    }
                }

                // With no hotspot address found the pass ends with a prompt; ReceiverPulse starts
                // another pass at a later timeout while no mic is locked.
                if (ipAddr.isEmpty() || prefixLen.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rcvrNote.setText("Please switch on WiFi Hotspot in your phone.");
                        }
                    });

                    synchronized (spkr.state) {
                        spkr.state.put("b_thread", State.DESTROYED);
                    }

                    return;
                }

                // Calculate available IPs
                HashMap<String, String> ips = new HashMap<>();

                String[] octets = ipAddr.split("\\.");
                int cidrPrefix = Integer.parseInt(prefixLen);
                // Packs the four octets into one number. Using long keeps 192<<24 positive, where
                // an int would overflow into a negative value.
                long ip = (Long.parseLong(octets[0])<<24) | (Long.parseLong(octets[1])<<16) | (Long.parseLong(octets[2])<<8) | (Long.parseLong(octets[3]));
                long baseSubnet = (long)Math.pow(2, cidrPrefix) - 1;
                long subnetSpace = 32 - cidrPrefix;
                long broadcast = (long)Math.pow(2 , subnetSpace) - 1;
                long subnet = (ip & (baseSubnet << subnetSpace)) + 1;

                // Runs up to but excluding the broadcast address, so /24 yields .1 through .254,
                // which is 254 addresses including this phone's own.
                while (subnet < (ip | broadcast)) {
                    ips.put(((subnet & 0xff000000)>>24) + "." +
                            ((subnet & 0x00ff0000)>>16) + "." +
                            ((subnet & 0x0000ff00)>>8) + "." +
                            ((subnet & 0x000000ff)), "");
                    subnet++;
                }

                // Send the receiver tag to all ips
                if (ips.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rcvrNote.setText("Internal error.");
                        }
                    });

                    synchronized (spkr.state) {
                        spkr.state.put("b_thread", State.DESTROYED);
                    }

                    return;
                }

                // Each time the counter reaches 50, the batch collected so far goes to its own
                // thread. The clone gives that thread a separate set before this one is cleared
                // and refilled.
                int batchCount = 0;
                HashSet<String> batch = new HashSet<String>();
                // The tag ConnectToReceiver waits for on BROADCAST_PORT.
                byte[] data = "rcvr".getBytes();

                for (String subnetIp: ips.keySet()) {
                    batchCount++;

                    if (batchCount == 50) {
                        new Thread(new BroadcastSubnet(batch.clone(), data)).start();
                        batch.clear();
                        batch.add(subnetIp);
                        batchCount = 0;
                    }
                    else {
                        batch.add(subnetIp);
                    }
                }

                // Sends whatever is left in the last batch.
                if (batchCount != 0){
                    new Thread(new BroadcastSubnet(batch.clone(), data)).start();
                }
            }
            catch (Exception e) {
                // Failures such as interface lookup errors are reported in the note; the thread
                // still marks itself DESTROYED so a later pass can start.
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rcvrNote.setText("Linking failed.");
                    }
                });

                synchronized (spkr.state) {
                    spkr.state.put("b_thread", State.DESTROYED);
                }

                return;
            }

            synchronized (spkr.state) {
                spkr.state.put("b_thread", State.DESTROYED);
            }
        }
    }

    // Detect mic pulse thread
    class ReceiverPulse implements Runnable, State {
        /**
         * Listens for mic pulses: the first sender is locked as the mic, each pulse from it gets
         * "ok", and timeouts either start discovery or detect a lost mic.
         */
        @Override
        public void run() {
            synchronized (spkr.state) {
                spkr.state.put("p_thread", RUNNING);
            }

            DatagramSocket socket = null;

            // Binds PULSE_PORT, where MicPulse sends its pulses.
            try {
                socket = new DatagramSocket(PULSE_PORT);
            }
            catch (Exception e) {
                e.printStackTrace();

                synchronized (spkr.state) {
                    spkr.state.put("p_thread", State.DESTROYED);
                }

                // Stop rcvr mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitRcvrMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            try {
                StringBuilder msg;
                DatagramPacket packet;

                byte[] buffer = new byte[100];
                byte[] data = "ok".getBytes();

                while (!spkr.state.get("p_state").equals(STOPPED)) {
                    try {
                        // Every 1.5 s without a pulse surfaces as an IOException and is handled in
                        // the inner catch.
                        socket.setSoTimeout(RCVR_PULSE_TIMEOUT);

                        // Receive pulse
                        packet = new DatagramPacket(buffer, 0, buffer.length);
                        socket.receive(packet);

                        // Make received bytes to string
                        msg = new StringBuilder();

                        for (int i = 0; i < packet.getLength(); i++) {
                            msg.append((char) buffer[i]);
                        }

                        // Grab address and reply
                        if (spkr.micIp == null) {
                            // The first pulse from any address locks micIp; ReceiverData and
                            // Render then act on it.
                            spkr.micIp = packet.getAddress().getHostAddress();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rcvrNote.setText("");
                                }
                            });
                        }

                        // Replies "ok" to the mic's PULSE_PORT, where MicPulse waits, and records
                        // the time and status text. A pulse from any other address raises an
                        // IOException and is handled like a timeout: no reply and no exit.
                        if (spkr.micIp.equals(packet.getAddress().getHostAddress())) {
                            packet = new DatagramPacket(data, 0, data.length, InetAddress.getByName(spkr.micIp), PULSE_PORT);
                            socket.send(packet);
                            spkr.lastMicPulse = System.currentTimeMillis();
                            spkr.lastMicStat = msg.toString();
                        }
                        else throw new IOException("Different IP found");
                    }
                    catch (IOException ioe) {
                        // Starts a discovery pass only while no mic is locked and no pass is
                        // running, so passes repeat about every 1.5 s until a mic answers.
                        if ((spkr.micIp == null) && !spkr.state.get("b_thread").equals(State.RUNNING)) {
                            new Thread(new BroadcastForMics()).start();
                        }

                        // Example: last pulse at 50000 ms, a timeout handled at 61600 ms; 61600 -
                        // 50000 = 11600 > 10000, so the mic counts as lost and receiver mode
                        // exits. Before any pulse, lastMicPulse is 0 and the check is skipped.
                        if ((spkr.lastMicPulse != 0) && (System.currentTimeMillis() - spkr.lastMicPulse > 10000)) {
                            throw new Exception("Lost mic.");
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any thrown exception, including the lost-mic one, closes the socket and ends
                // receiver mode.
                e.printStackTrace();

                try {
                    socket.close();
                }
                catch (Exception err) { }

                synchronized (spkr.state) {
                    spkr.state.put("p_thread", State.DESTROYED);
                }

                // Stop rcvr mode
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitRcvrMode(new View(MainActivity.this));
                    }
                });

                return;
            }

            // Release socket resources
            try {
                socket.close();
            }
            catch (Exception e) { }

            synchronized (spkr.state) {
                spkr.state.put("p_thread", State.DESTROYED);
            }
        }
    }

    // Broadcast data for mic detection
    class BroadcastSubnet implements Runnable {
        private HashSet<String> ips = null;
        private byte[] data = null;

        /**
         * Takes Object because HashSet.clone returns Object; the cast restores the set.
         */
        BroadcastSubnet(Object subnetIps, byte[] data) {
            this.ips = (HashSet)subnetIps;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                // An unbound socket gets a free local port; the mic only checks the text and
                // sender address, not the source port.
                DatagramSocket socket = new DatagramSocket();
                DatagramPacket packet;

                for (String ip: ips) {
                    // Addresses are numeric literals, so getByName parses them without a name
                    // lookup.
                    packet = new DatagramPacket(data, 0, data.length, InetAddress.getByName(ip), BROADCAST_PORT);
                    socket.send(packet);
                }

                socket.close();
            }
            catch (Exception e) {
                // A failure stops only this batch; other batches and the scan continue.
                e.printStackTrace();
            }
        }
    }

    // Render thread
    class Render implements Runnable, State {
        /**
         * Polls once per second on a worker thread and posts every view change to the UI thread,
         * keeping the button in line with the mic's lock and pulse status.
         */
        @Override
        public void run() {
            synchronized (spkr.state) {
                spkr.state.put("r_thread", RUNNING);
            }

            while(!spkr.state.get("p_state").equals(STOPPED)) {
                if (spkr.micIp == null) {
                    // No mic is locked but the button shows: hide it and remove its handler.
                    if (rcvrText.getVisibility() == Button.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rcvrText.setOnClickListener(null);
                                rcvrText.setVisibility(Button.INVISIBLE);
                                rcvrText.startAnimation(rcvrMicZoomOut);
                            }
                        });
                    }
                }
                else if (rcvrText.getVisibility() != Button.VISIBLE) {
                    // A mic is locked but the button is hidden: attach the handler that sends the
                    // toggle request and zoom the button in.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rcvrText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    muteRcvr(new View(MainActivity.this));
                                }
                            });

                            rcvrText.setVisibility(Button.VISIBLE);
                            rcvrText.startAnimation(rcvrMicZoomIn);
                        }
                    });
                }
                else if (spkr.lastMicStat != null) {
                    // Updates only when the text differs from the status, ignoring case, so
                    // nothing is posted each second once the button matches.
                    if(spkr.lastMicStat.equalsIgnoreCase("alive")) {
                        if (!rcvrText.getText().toString().equalsIgnoreCase("mute")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rcvrText.setText("Mute");
                                    rcvrText.setBackgroundResource(R.drawable.mic_mute);
                                }
                            });
                        }
                    }
                    else if(spkr.lastMicStat.equalsIgnoreCase("muted")) {
                        if (!rcvrText.getText().toString().equalsIgnoreCase("unmute")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rcvrText.setText("Unmute");
                                    rcvrText.setBackgroundResource(R.drawable.mic_unmute);
                                }
                            });
                        }
                    }
                }

                try {
                    // A one-second period, so the button can trail the mic's real state by up to a
                    // second plus a pulse interval.
                    Thread.sleep(1000);
                }
                catch(Exception e) {
                }
            }

            // After STOPPED the button is hidden so the next receiver session starts with it gone.
            if (rcvrText.getVisibility() == Button.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rcvrText.setOnClickListener(null);
                        rcvrText.setVisibility(Button.INVISIBLE);
                        rcvrText.startAnimation(rcvrMicZoomOut);
                    }
                });
            }

            // Marked last so Speaker.stop waits until the final UI request has been posted.
            synchronized (spkr.state) {
                spkr.state.put("r_thread", State.DESTROYED);
            }
        }
    }
    //endregion
}
