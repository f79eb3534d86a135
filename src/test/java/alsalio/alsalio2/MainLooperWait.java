package alsalio.alsalio2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's default PAUSED looper mode runs main-Looper messages only when the test thread idles it.
 * Callbacks that another thread posts to the main Looper (Volley's ExecutorDelivery, play-services Task
 * listeners) therefore need: idle, short sleep, repeat - until the flag is set or the deadline passes.
 */
final class MainLooperWait {
    private MainLooperWait() {}

    static void until(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // nanoTime is monotonic, so changes to the wall clock cannot end the wait early. For
        // example, 10_000 ms is 10_000_000_000 ns.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out after " + timeoutMillis + " ms waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the posting thread time to queue its callback before the next idle.
            Thread.sleep(10);
        }
    }
}
