/*
 * Tests the identity-card read loop end to end. It checks the displayed text, photo, UID and read
 * count over both connections, and that the connection is closed on destroy. It also tests the
 * pause button, the clear button, switching panels, the case with no card, and replies delivered
 * in pieces to CardProtUtil and CardUsbUtil directly. waitFor and idle let the background loop run
 * between the assertions.
 */
package dorvitra.com;

import static dorvitra.com.ReaderScreen.count;
import static dorvitra.com.ReaderScreen.idle;
import static dorvitra.com.ReaderScreen.open;
import static dorvitra.com.ReaderScreen.text;
import static dorvitra.com.ReaderScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.by100.util.CardProtUtil;
import com.by100.util.CardUsbUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import android_serialport_api.SerialPort;
import cn.wch.ch34xuartdriver.CH34xUARTDriver;

@RunWith(RobolectricTestRunner.class)
public class IdCardReadingTest {

    @After
    public void leave() {
        ReaderScreen.leaveAll();
    }

    @Test
    public void serialPortReadsShowTheHolderPhotoUidAndCount() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        ActivityController<PortCardActivity> screen = open(false);
        PortCardActivity activity = screen.get();
        // This is the start-protocol toast shown in onCreate when the serial reader answers.
        assertEquals("Reader answered", ShadowToast.getTextOfLatestToast());

        // Waiting for two reads checks that the loop keeps running after its first success.
        waitFor(() -> count(activity) >= 2);
        // The name, address and office appear without surrounding spaces because showCard's caller
        // trims them.
        assertEquals("Name: 张三\nSex: 男\nNation: 汉\nBirth: 19900101\nAddress: 北京市东城区示例路1号\n"
                + "ID number: 110101199001010011\nOffice: 北京市公安局东城分局\nValid: 20200101 - 20400101",
                text(activity.cardText));
        assertEquals("01,23,45,67,89,AB,CD,EF,", text(activity.mCardIdTxt));
        assertEquals(32, activity.cardPhoto.getDrawable().getIntrinsicWidth());

        screen.pause().stop().destroy();
        // After destroy, getValidate returns false, which shows that onDestroy reached closePort.
        assertFalse("closePort() ran", activity.cardProtUtil.getValidate());
    }

    /** 1024 fingerprint bytes 00 01 .. FF 00 01 .., as hex. */
    private static String fingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        // The mask wraps the counter, so i = 255 gives FF and i = 256 gives 00. The 1024 bytes
        // produce 2048 hex digits.
        for (int i = 0; i < 1024; i++) {
            fingerprint.append(String.format("%02X", i & 0xFF));
        }
        return fingerprint.toString();
    }

    private static void cardWithFingerprint() throws Exception {
        // sex=2 is shown as 女, and nation=02 is shown as 蒙古, which matches
        // NationDeal.decodeNation(2) taking table entry 1.
        ReaderScreen.card("name=李四\nsex=2\nnation=02\nbirth=19851231\naddress=上海市黄浦区示例路2号\n"
                + "number=310101198512310022\noffice=上海市公安局黄浦分局\nvalidFrom=20150601\nvalidTo=20350601\n"
                + "idUid=1122334455667788\nfingerprint=" + fingerprint() + "\n");
    }

    @Test
    public void usbReadsACardWithAFingerprintAgainAndAgain() throws Exception {
        cardWithFingerprint();
        ActivityController<PortCardActivity> screen = open(true);
        PortCardActivity activity = screen.get();

        // Three reads show that repeated reads of a card with a fingerprint keep working.
        waitFor(() -> count(activity) >= 3);
        String shown = text(activity.cardText);
        assertTrue(shown, shown.startsWith("Name: 李四\nSex: 女\nNation: 蒙古\nBirth: 19851231\n"));
        assertTrue(shown, shown.endsWith("Office: 上海市公安局黄浦分局\nValid: 20150601 - 20350601"));
        assertEquals("1122334455667788", text(activity.mCardIdTxt));
        assertNotNull(activity.cardPhoto.getDrawable());

        screen.pause().stop().destroy();
        // isConnected returning false shows that onDestroy called CloseDevice.
        assertFalse("CloseDevice() ran", activity.driver.isConnected());
    }

    @Test
    public void aFingerprintReplyInPiecesIsReadWholeAndTheNextReadWorks() throws Exception {
        cardWithFingerprint();
        SerialPort port = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
        // inPieces is given 1000 here. The test calls ReadCard twice, so the second call checks
        // that the first one left no reply bytes behind.
        CardProtUtil serial = new CardProtUtil(ReaderScreen.inPieces(port.getInputStream(), 1000),
                port.getOutputStream());
        assertNotNull(serial.ReadCard());
        assertEquals("李四", serial.ReadCard().getIdName().trim());

        // The subclass caps every ReadData call at 1000 bytes, so the USB reader is tested on
        // split replies the same way.
        CH34xUARTDriver driver = new CH34xUARTDriver(null, null, "permission") {
            @Override
            public int ReadData(byte[] data, int length) {
                return super.ReadData(data, Math.min(length, 1000));
            }
        };
        // ResumeUsbList runs before CardUsbUtil is built over the driver, matching the order used
        // in openUsb.
        driver.ResumeUsbList();
        CardUsbUtil usb = new CardUsbUtil(driver);
        assertNotNull(usb.ReadCard());
        assertEquals("李四", usb.ReadCard().getIdName().trim());
    }

    @Test
    public void withNoCardNothingIsShownAndLeavingDoesNotHang() throws Exception {
        for (boolean usb : new boolean[]{false, true}) {
            // With no card, the screen must show nothing, and destroy must return, which means
            // stopReading's join completes.
            ReaderScreen.card(null);
            ActivityController<PortCardActivity> screen = open(usb);
            PortCardActivity activity = screen.get();
            idle(1500);
            assertEquals("", text(activity.cardText));
            assertEquals(0, count(activity));
            assertNull(activity.cardPhoto.getDrawable());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void breakStopsTheReadingLoopAndResumesIt() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        PortCardActivity activity = open(false).get();
        waitFor(() -> count(activity) >= 1);

        activity.btBreak.performClick();
        // Pausing changes the label to Resume. The read count then stays the same through 1500 ms
        // of idle time.
        assertEquals("Resume", text(activity.btBreak));
        int stoppedAt = count(activity);
        idle(1500);
        assertEquals(stoppedAt, count(activity));

        activity.btBreak.performClick();
        // Resuming changes the label back to Stop. The count must grow past the value it had when
        // paused.
        assertEquals("Stop", text(activity.btBreak));
        waitFor(() -> count(activity) > stoppedAt);
    }

    @Test
    public void clearEmptiesThePanelAndTheCount() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        PortCardActivity activity = open(false).get();
        waitFor(() -> count(activity) >= 2);

        activity.emptyBt.performClick();
        assertEquals("", text(activity.cardText));
        assertEquals("", text(activity.mCardIdTxt));
        assertEquals("", text(activity.text_cishu));
        assertNull(activity.cardPhoto.getDrawable());
        // Clearing does not stop the loop, so the count starts again from 1.
        waitFor(() -> count(activity) == 1);
    }

    @Test
    public void theIdLoopReadsOnlyWhileItsPanelShows() throws Exception {
        ReaderScreen.card(ReaderScreen.HOLDER_ZHANG);
        PortCardActivity activity = open(false).get();
        waitFor(() -> count(activity) >= 1);

        // The IC panel hides the card panel, which stops the loop. Selecting radio_card starts it
        // again.
        activity.mRadioGroup.check(R.id.radio_ic);
        assertEquals(View.GONE, activity.mLytCard.getVisibility());
        assertEquals(View.VISIBLE, activity.mLytIC.getVisibility());
        int switchedAt = count(activity);
        idle(1500);
        assertEquals(switchedAt, count(activity));

        activity.mRadioGroup.check(R.id.radio_card);
        assertEquals(View.VISIBLE, activity.mLytCard.getVisibility());
        assertEquals(View.GONE, activity.mLytIC.getVisibility());
        waitFor(() -> count(activity) > switchedAt);
    }
}
