package com.syvoza.wimic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// Starts MainActivity under Robolectric as a phone does and plays the host's part for a while:
// the user, the microphone, the speaker and the screen. Not a test: run it alone, as the README says:
//   -Dmode=mic|rcvr -Dseconds=N [-Dtaps=micText@10,rcvrText@20] [-Dinput=in.raw] [-Doutput=out.raw]
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final long start = now();
    private long idled = 0;
    private long heardFrom = 0;
    private long heard = 0;
    private final Map<String, String> screen = new HashMap<>();
    private final String mode = System.getProperty("mode", "mic");
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("seconds", "30"));
        TreeMap<Long, String> taps = new TreeMap<>();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) taps.put(Long.parseLong(tap.split("@")[1]) * 1000, tap.split("@")[0]);
        }
        String input = System.getProperty("input");
        byte[] sound = input == null ? new byte[0] : Files.readAllBytes(Paths.get(input));
        String output = System.getProperty("output");
        OutputStream speaker = output == null ? OutputStream.nullOutputStream() : new FileOutputStream(output);

        // The microphone: the input plays in real time from the first read, then silence
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                return listen(sound, data, offset, size);
            }
        });
        // The speaker: every byte played goes to the output file
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                speaker.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // The user: allows the microphone, then taps the mode's button
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        step();
        int layout = mode.equals("mic") ? R.id.micLayout : R.id.rcvrLayout;
        activity.findViewById(mode.equals("mic") ? R.id.micMode : R.id.rcvrMode).performClick();

        while (now() - start < seconds * 1000) {
            step();
            if (!taps.isEmpty() && taps.firstKey() <= now() - start) {
                String name = taps.pollFirstEntry().getValue();
                activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
            }
        }

        // At the end: the mode's exit button, then back on the mode screen
        ViewGroup current = (ViewGroup) activity.findViewById(layout);
        current.getChildAt(current.getChildCount() - 1).performClick();
        while (activity.findViewById(R.id.modeLayout).getVisibility() != View.VISIBLE) step();
        step();
        speaker.close();
    }

    private synchronized int listen(byte[] sound, byte[] data, int offset, int size) {
        if (heardFrom == 0) heardFrom = now();
        // What the recorder's buffer (4000 bytes) no longer holds is lost, as on a phone
        heard = Math.max(heard, (now() - heardFrom) * 8 - 4000);
        sleep(heardFrom + (heard + size) / 8 - now());
        for (int i = 0; i < size; i++, heard++) {
            data[offset + i] = heard < sound.length ? sound[(int) heard] : (byte) 0x80;
        }
        return size;
    }

    // Lets the app's threads run for a moment, idles the main looper up to the real clock
    // and prints what has changed on the screen
    private void step() {
        sleep(20);
        long behind = now() - start - idled;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        idled += behind;

        for (int id : new int[]{R.id.modeLayout, R.id.micLayout, R.id.rcvrLayout}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) show("layout", activity.getResources().getResourceEntryName(id));
        }
        show("micText", text(R.id.micText));
        show("micNote", text(R.id.micNote));
        show("rcvrText", text(R.id.rcvrText) + (activity.findViewById(R.id.rcvrText).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        show("rcvrNote", text(R.id.rcvrNote));
    }

    private void show(String what, String value) {
        if (!value.equals(screen.put(what, value))) {
            System.out.printf("%-4s %6.1f s  %-8s %s%n", mode, (now() - start) / 1000.0, what, value);
        }
    }

    private String text(int id) {
        return '"' + ((TextView) activity.findViewById(id)).getText().toString().replace("\n", " ") + '"';
    }

    // The real clock: Robolectric's System.currentTimeMillis follows the looper's fake one
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static void sleep(long millis) {
        try {
            if (millis > 0) Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
