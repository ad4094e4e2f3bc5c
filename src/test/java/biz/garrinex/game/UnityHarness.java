/*
 * Base for the tests: before each test it routes System.out through a stream that records every
 * game message, launches OverrideActivity and keeps the default adapter. The module posts messages
 * from worker threads and from the main looper. await and waitUntil therefore poll while running
 * the main looper. After each test it closes the server and client, so SystemCallBt's static
 * connections don't carry over, and restores System.out.
 */
package biz.garrinex.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.garrinex.game.cardgames.override.OverrideActivity;

/**
 * Launches OverrideActivity as Android does and collects what the Unity stand-in prints, as
 * "method(message)" for the BluetoothService object.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHarness {
    /**
     * UnityPlayer prints "UnitySendMessage: object.method(message)", so stripping this leaves
     * "method(message)" for BluetoothService only.
     */
    static final String PREFIX = "UnitySendMessage: BluetoothService.";
    /**
     * Worker threads add entries while the test thread removes them, so the list must tolerate
     * concurrent changes.
     */
    final List<String> messages = new CopyOnWriteArrayList<String>();
    final PrintStream out = System.out;
    OverrideActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void launch() {
        // Every line still reaches the real output; only matching lines are also recorded.
        System.setOut(new PrintStream(out, true) {
            @Override public void println(String line) {
                if (line.startsWith(PREFIX))
                    messages.add(line.substring(PREFIX.length()));
                super.println(line);
            }
        });
        activity = Robolectric.buildActivity(OverrideActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void close() {
        SystemCallBt.closeServer();
        SystemCallBt.closeClient();
        System.setOut(out);
    }

    /** Waits, running the UI thread, until the stand-in receives this message, and takes it. */
    void await(String message) throws InterruptedException {
        // remove takes out one occurrence and is true only when found, so a repeated message must
        // be awaited once per occurrence.
        waitUntil(() -> messages.remove(message), message);
    }

    /** Waits a bounded time, running the UI thread, until done holds. */
    void waitUntil(BooleanSupplier done, String what) throws InterruptedException {
        // Waits at most 10 seconds, then fails with what was received.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(5);
        }
        fail("no " + what + " in " + messages);
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
