/*
 * Calls the reader classes' public methods directly, without any screen. It checks the validity
 * and chip-UID answers before and after closing, the static hex helpers and the log helper. It
 * also checks that a chip-UID reply delivered in pieces gives zeros rather than an exception. The
 * serial tests open /dev/ttyS1 after choosing the card, and the USB test opens a CH34xUARTDriver.
 */
package dorvitra.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.by100.util.CardProtUtil;
import com.by100.util.CardProtUtil2;
import com.by100.util.CardUsbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import android_serialport_api.SerialPort;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/** The reader classes' calls for other callers, on the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    /**
     * The card is chosen before the port is opened, so replies on this port come from that card.
     */
    private static SerialPort serialPort() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        return new SerialPort(new File("/dev/ttyS1"), 115200, 0);
    }

    @Test
    public void serialClassesAnswerValidateAndChipUidUntilClosed() throws Exception {
        SerialPort port = serialPort();
        CardProtUtil reader = new CardProtUtil(port.getInputStream(), port.getOutputStream());
        assertTrue(reader.getValidate());
        // Over the serial port, the chip UID comes back as comma-separated pairs. After closePort,
        // getValidate is false and the UID is sixteen zeros.
        assertEquals("01,23,45,67,89,AB,CD,EF,", reader.getIDUid());
        reader.closePort();
        assertFalse(reader.getValidate());
        assertEquals("0000000000000000", reader.getIDUid());

        port = serialPort();
        CardProtUtil2 reader2 = new CardProtUtil2(port.getInputStream(), port.getOutputStream());
        assertTrue(reader2.getValidate());
        assertEquals("01,23,45,67,89,AB,CD,EF,", reader2.getIDUid());
        assertEquals("张三", reader2.ReadCard().getIdName().trim());
        reader2.closePort();
        assertFalse(reader2.getValidate());

        // CardProtUtil parses comma-separated pairs, and "ff" becomes 0xFF, so case does not
        // matter. CardProtUtil2 parses packed pairs, and a single space gives an empty array.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, CardProtUtil.hexStringToByte("0A,ff,10,"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, CardProtUtil2.hexStringToByte("0AFF"));
        assertEquals(0, CardProtUtil2.hexStringToByte(" ").length);
    }

    @Test
    public void aChipUidReplyInPiecesGivesZerosNotACrash() throws Exception {
        SerialPort port = serialPort();
        // With the input split by inPieces with 12, both serial classes return sixteen zeros
        // instead of throwing.
        CardProtUtil reader = new CardProtUtil(ReaderScreen.inPieces(port.getInputStream(), 12),
                port.getOutputStream());
        assertEquals("0000000000000000", reader.getIDUid());

        port = serialPort();
        CardProtUtil2 reader2 = new CardProtUtil2(ReaderScreen.inPieces(port.getInputStream(), 12),
                port.getOutputStream());
        assertEquals("0000000000000000", reader2.getIDUid());
    }

    @Test
    public void usbClassAnswersAndItsHexHelpersParseReplies() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        CH34xUARTDriver driver = new CH34xUARTDriver(null, null, "permission");
        // ResumeUsbList returns 0 here, the value openUsb checks before it configures the driver.
        assertEquals(0, driver.ResumeUsbList());
        CardUsbUtil reader = new CardUsbUtil(driver);
        assertTrue(reader.getValidate());
        // Over USB, the chip UID is plain uppercase hex with no commas.
        assertEquals("0123456789ABCDEF", reader.getIDUid());

        byte[] reply = new byte[64];
        byte[] chipUid = CardUsbUtil.hexStringToByte("02020300010352B0CD");
        // These frames are written to the driver exactly as given, and the reply bytes are read
        // straight back.
        driver.WriteData(chipUid, chipUid.length);
        int len = driver.ReadData(reply, reply.length);
        // bytesToHexString gives lowercase hex. With 0 it covers the whole reply, and with 1 it
        // gives "a1b2c3d4". An empty array gives null.
        assertEquals("0123456789abcdef", CardUsbUtil.bytesToHexString(Arrays.copyOf(reply, len), 0));
        byte[] icFind = CardUsbUtil.hexStringToByte("020203001202524098");
        driver.WriteData(icFind, icFind.length);
        len = driver.ReadData(reply, reply.length);
        assertEquals("a1b2c3d4", CardUsbUtil.bytesToHexString(Arrays.copyOf(reply, len), 1));
        assertNull(CardUsbUtil.bytesToHexString(new byte[0], 0));

        // printHexString logs under the tag "cmd", writing each byte as two uppercase digits
        // followed by a space.
        CardUsbUtil.printHexString(new byte[]{0x02, (byte) 0xAB});
        assertEquals("02 AB ", ShadowLog.getLogsForTag("cmd").get(0).msg);

        // After CloseDevice, the USB reader reports invalid and a UID of sixteen zeros.
        driver.CloseDevice();
        assertFalse(reader.getValidate());
        assertEquals("0000000000000000", reader.getIDUid());
    }
}
