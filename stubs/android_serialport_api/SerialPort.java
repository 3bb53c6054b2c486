/*
 * Stand-in for android_serialport_api.SerialPort, the serial-port library with its native code,
 * which can't be had here: instead of opening the device file it connects to the simulated card
 * reader (simulator.CardReaderSimulator). A write queues the reader's whole reply at once;
 * available() counts the queued bytes and a read returns what is queued, never blocking.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import simulator.CardReaderSimulator;

public class SerialPort {

    private CardReaderSimulator reader;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int available() throws IOException {
            return reader().available();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return reader().read(b, off, len);
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] request = new byte[len];
            System.arraycopy(b, off, request, 0, len);
            reader().write(request, len);
        }
    };

    /**
     * The device, baud rate and flags are ignored, where the library applies them to the opened
     * device, so a wrong rate still gets clean replies here.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        reader = new CardReaderSimulator();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        reader = null;
    }

    private CardReaderSimulator reader() throws IOException {
        if (reader == null) {
            throw new IOException("serial port closed");
        }
        return reader;
    }
}
