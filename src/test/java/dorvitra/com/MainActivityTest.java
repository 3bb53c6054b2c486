/*
 * Checks that both start-screen buttons have their labels and that each one starts
 * PortCardActivity with the matching usb extra. It uses Robolectric's record of started
 * activities.
 */
package dorvitra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensTheReadingScreenForItsConnection() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Serial port reader", main.button01.getText().toString());
        assertEquals("USB reader", main.button02.getText().toString());

        main.button01.performClick();
        Intent serial = shadowOf(main).getNextStartedActivity();
        assertEquals(PortCardActivity.class.getName(), serial.getComponent().getClassName());
        // The default passed here is the opposite of the expected value, so a missing extra fails
        // the assertion instead of passing by chance.
        assertFalse(serial.getBooleanExtra(PortCardActivity.EXTRA_USB, true));

        main.button02.performClick();
        // Each call returns the next Intent recorded by the shadow, so this one belongs to the
        // second click.
        Intent usb = shadowOf(main).getNextStartedActivity();
        assertEquals(PortCardActivity.class.getName(), usb.getComponent().getClassName());
        assertTrue(usb.getBooleanExtra(PortCardActivity.EXTRA_USB, false));
    }
}
