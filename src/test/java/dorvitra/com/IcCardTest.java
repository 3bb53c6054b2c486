/*
 * Tests the IC panel's read, write and key-change operations over both connection types. Each test
 * switches the screen to the IC panel, fills the block and key fields, clicks an operation and
 * checks the last toast and the fields. One test drives CardProtUtil directly, with its input
 * wrapped by ReaderScreen.inPieces.
 */
package dorvitra.com;

import static dorvitra.com.ReaderScreen.open;
import static dorvitra.com.ReaderScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.by100.util.CardProtUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import android_serialport_api.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class IcCardTest {

    @After
    public void leave() {
        ReaderScreen.leaveAll();
    }

    /** Opens the screen on the IC panel, over the serial port or USB. */
    private static PortCardActivity icPanel(boolean usb) throws Exception {
        // The card must be chosen before the screen opens, because the screen's reader is created
        // in onCreate.
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        PortCardActivity activity = open(usb).get();
        // Selecting radio_ic hides the card panel, which stops the ID read loop before any IC
        // command is sent.
        activity.mRadioGroup.check(R.id.radio_ic);
        return activity;
    }

    /** Fills block and key, taps the operation and gives the Toast it showed. */
    private static String tap(PortCardActivity activity, RadioButton operation, String block, String key) {
        activity.etBlock.setText(block);
        activity.etBlock2.setText(key);
        operation.performClick();
        // This returns the text of the latest toast, which the operation just showed.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cardTypeThenReadShowsTheCardIdAndBlock() throws Exception {
        PortCardActivity activity = icPanel(false);
        // Checking type B and then type A sends typeIC(1) followed by typeIC(0).
        activity.mIcTypeRg.check(R.id.radio_type_b);
        activity.mIcTypeRg.check(R.id.radio_type_a);

        // With this card, an empty key opens block 1, which is in sector 0.
        assertEquals("Block read", tap(activity, activity.mReadBtn, "1", ""));
        assertEquals("A1,B2,C3,D4,", text(activity.etId));
        assertEquals("00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,", text(activity.etBlock3));
    }

    @Test
    public void aWrittenBlockReadsBack() throws Exception {
        for (boolean usb : new boolean[]{false, true}) {
            PortCardActivity activity = icPanel(usb);
            activity.etBlock3.setText("00112233445566778899AABBCCDDEEFF");
            assertEquals("Block written", tap(activity, activity.mWriteBtn, "5", "FFFFFFFFFFFF"));

            activity.etBlock3.setText("");
            assertEquals("Block read", tap(activity, activity.mReadBtn, "5", ""));
            // The same 16 bytes come back in two forms: plain hex over USB, and comma-separated
            // pairs over the serial port.
            assertEquals(usb ? "00112233445566778899AABBCCDDEEFF" : "00,11,22,33,44,55,66,77,88,99,AA,BB,CC,DD,EE,FF,",
                    text(activity.etBlock3));
        }
    }

    @Test
    public void shortDataOverUsbIsZeroPadded() throws Exception {
        PortCardActivity activity = icPanel(true);
        activity.etBlock3.setText("11223344");
        // The four bytes go into block 2 (sector 0). Over USB, the remaining twelve bytes read
        // back as zeros.
        assertEquals("Block written", tap(activity, activity.mWriteBtn, "2", ""));
        tap(activity, activity.mReadBtn, "2", "");
        assertEquals("11223344000000000000000000000000", text(activity.etBlock3));
    }

    @Test
    public void aChangedKeyAloneOpensTheSector() throws Exception {
        for (boolean usb : new boolean[]{false, true}) {
            PortCardActivity activity = icPanel(usb);
            activity.etBlock4.setText("A0A1A2A3A4A5");
            // Block 6 is in sector 1, so the new key is written to trailer block 7. After that, an
            // empty key fails and the new key works. Block 9 is in sector 2, so the new key still
            // fails there.
            assertEquals("Key changed", tap(activity, activity.mUpdateBtn, "6", ""));

            assertEquals("Wrong key", tap(activity, activity.mReadBtn, "6", ""));
            assertEquals("Block read", tap(activity, activity.mReadBtn, "6", "A0A1A2A3A4A5"));
            assertEquals("Wrong key", tap(activity, activity.mReadBtn, "9", "A0A1A2A3A4A5"));
        }
    }

    @Test
    public void aBlockReplyInPiecesIsNotTakenForTheBlock() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        SerialPort port = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
        // The input is wrapped by inPieces with 18 before the reader sees it.
        CardProtUtil reader = new CardProtUtil(ReaderScreen.inPieces(port.getInputStream(), 18),
                port.getOutputStream());
        assertEquals("A1,B2,C3,D4,", reader.idIC());
        assertTrue(reader.passWord(0, ""));
        assertTrue(reader.writeICdata(1, "00112233445566778899AABBCCDDEEFF"));
        // The write reports success, yet the read gives 32 zeros rather than the written bytes.
        assertEquals("00000000000000000000000000000000", reader.readICdata(1));
    }

    @Test
    public void failedStepsSaySoAndStop() throws Exception {
        PortCardActivity activity = icPanel(false);
        activity.etBlock3.setText("0102");
        // A wrong key stops the write before any data is sent.
        assertEquals("Wrong key", tap(activity, activity.mWriteBtn, "4", "123456789ABC"));
        // An empty block number is rejected before the key is checked.
        assertEquals("Enter a block number", tap(activity, activity.mWriteBtn, "", ""));
        // Block 64 is in sector 16, and the empty key is refused there.
        assertEquals("Wrong key", tap(activity, activity.mWriteBtn, "64", ""));
        activity.etBlock4.setText("A0A1");
        // A four-digit key is refused for the key change.
        assertEquals("Key change refused", tap(activity, activity.mUpdateBtn, "4", ""));
        tap(activity, activity.mReadBtn, "4", "");
        // Block 4 still reads as zeros, which confirms that none of the failed steps above changed
        // it.
        assertEquals("00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,", text(activity.etBlock3));

        // A card given only a name has no IC card behind it, so the card search fails first.
        ReaderScreen.card("name=王五\n");
        PortCardActivity noIcCard = open(true).get();
        assertEquals("No IC card", tap(noIcCard, noIcCard.mReadBtn, "1", ""));
    }
}
