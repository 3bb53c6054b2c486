/*
 * Drives PortCardActivity in Robolectric tests against the simulated reader. card() points the
 * reader.card system property at a temporary card file. open() clicks a MainActivity button and
 * builds the screen from the intent that click started, and leaveAll() destroys every screen kept
 * in the shared list. waitFor() and idle() run the main looper so that results the reading thread
 * posted reach the views.
 */
package dorvitra.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: card files for the stand-in reader and the reading screen opened from MainActivity. */
final class ReaderScreen {

    /**
     * In the simulator's key=value form; the hex idUid and icUid make the reader report an ID chip
     * UID and an IC card.
     */
    static final String HOLDER_ZHANG = "name=张三\nsex=1\nnation=01\nbirth=19900101\naddress=北京市东城区示例路1号\n"
            + "number=110101199001010011\noffice=北京市公安局东城分局\nvalidFrom=20200101\nvalidTo=20400101\n"
            + "idUid=0123456789ABCDEF\nicUid=A1B2C3D4\n";

    private static final List<ActivityController<PortCardActivity>> opened = new ArrayList<>();

    private ReaderScreen() {
    }

    /** Lays a card file with these properties on the reader; null takes every card off it. */
    static void card(String properties) throws IOException {
        File file = File.createTempFile("card", ".properties");
        file.deleteOnExit();
        // For null the temp file is deleted again, so the simulator finds no file and reports no
        // card.
        if (properties == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        }
        // Each simulator reads this as its connection opens, so a connection that is already open
        // keeps its card.
        System.setProperty("reader.card", file.getPath());
    }

    /** Taps the serial (button01) or USB (button02) button of MainActivity and opens the screen it starts. */
    static ActivityController<PortCardActivity> open(boolean usb) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        (usb ? main.button02 : main.button01).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<PortCardActivity> screen = Robolectric.buildActivity(PortCardActivity.class, intent).setup();
        opened.add(screen);
        return screen;
    }

    /** Leaves every screen a test opened, which stops its reading thread. */
    static void leaveAll() {
        for (ActivityController<PortCardActivity> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each 50 ms idle; once 15 s have passed, a false result
        // fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Runs what the reading thread posted to the UI thread, for a while. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once, so even millis 0 idles the looper and sleeps 20 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Gives the stream's bytes in pieces of at most this many, as a real serial line may. */
    static InputStream inPieces(InputStream in, int most) {
        return new FilterInputStream(in) {
            @Override
            public int available() throws IOException {
                return Math.min(super.available(), most);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // With most 3 and 10 bytes waiting, read(b, 0, 8) returns at most 3, so callers
                // must loop to gather a whole reply.
                return super.read(b, off, Math.min(len, most));
            }
        };
    }

    static int count(PortCardActivity activity) {
        String text = activity.text_cishu.getText().toString();
        // An empty counter reads as 0.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
