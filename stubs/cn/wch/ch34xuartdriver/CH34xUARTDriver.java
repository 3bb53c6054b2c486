/*
 * Stand-in for WCH's CH34x USB-serial driver library, which can't be had here: ResumeUsbList()
 * "opens" the simulated card reader (simulator.CardReaderSimulator) in place of a USB device, and
 * WriteData / ReadData talk to it. Only the members that the app calls.
 */
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import simulator.CardReaderSimulator;

public class CH34xUARTDriver {

    private CardReaderSimulator reader;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
    }

    /** @return 0 once the device is opened, -1 when it can't be */
    public int ResumeUsbList() {
        try {
            reader = new CardReaderSimulator();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean UartInit() {
        return reader != null;
    }

    /**
     * Settings are ignored, where the real driver programs them into the chip, so a wrong baud
     * rate still gets replies here.
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        return reader != null;
    }

    public boolean isConnected() {
        return reader != null;
    }

    public int WriteData(byte[] buf, int length) {
        if (reader == null) {
            return -1;
        }
        reader.write(buf, length);
        return length;
    }

    /** Returns what the reader has queued, up to length bytes, without waiting. */
    public int ReadData(byte[] data, int length) {
        return reader == null ? -1 : reader.read(data, 0, length);
    }

    public void CloseDevice() {
        reader = null;
    }
}
