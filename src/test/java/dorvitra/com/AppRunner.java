/*
 * Runs the two screens under Robolectric and prints what they show, rather than asserting
 * anything. For each connection type in turn (serial, then USB) it opens the reading screen, lets
 * time pass, then prints the start toast, the read count, the UID, the photo size and the card
 * text.
 */
package dorvitra.com;

import static dorvitra.com.ReaderScreen.count;
import static dorvitra.com.ReaderScreen.text;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: MainActivity, then the reading screen over the
 * serial port and over USB, on the card file given by -Dreader.card (default stubs/card.properties),
 * and prints what the screens show. Run: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @After
    public void leave() {
        // leaveAll runs after the test so that any screen it opened does not carry over into other
        // tests.
        ReaderScreen.leaveAll();
    }

    @Test
    public void run() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity: [" + text(main.button01) + "] [" + text(main.button02) + "]");
        for (boolean usb : new boolean[]{false, true}) {
            // get() returns the activity that ReaderScreen.open built for this connection type.
            PortCardActivity screen = ReaderScreen.open(usb).get();
            System.out.println("\n" + (usb ? text(main.button02) : text(main.button01)) + ": "
                    + ShadowToast.getTextOfLatestToast());
            // The values printed next reflect whatever reads finished during this idle period.
            ReaderScreen.idle(2500);
            System.out.println("Reads: " + count(screen) + "\nUID: " + text(screen.mCardIdTxt));
            // If no photo was decoded, the drawable is null and "none" is printed.
            System.out.println("Photo: " + (screen.cardPhoto.getDrawable() == null ? "none"
                    : screen.cardPhoto.getDrawable().getIntrinsicWidth() + "x"
                    + screen.cardPhoto.getDrawable().getIntrinsicHeight()));
            System.out.println(text(screen.cardText));
        }
    }
}
