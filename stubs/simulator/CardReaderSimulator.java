/*
 * Stand-in for the card reader device, which these machines don't have: one simulated reader in
 * memory, reached through the SerialPort and CH34xUARTDriver stand-ins. It answers the ID-card
 * protocol (find, select, read) and the IC-card protocol (antenna, card type, ID chip UID, IC find,
 * key check, block read and write) from a card file read when a connection opens: -Dreader.card=FILE,
 * default stubs/card.properties. No file: no card on the reader. IC writes and key changes last as
 * long as the connection. Request checksums and CRCs are not checked.
 */
package simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;

public class CardReaderSimulator {

    private static final String[] FIELDS = {"name", "sex", "nation", "birth", "address", "number", "office",
            "validFrom", "validTo", "rest"};
    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
    private static final byte[] TRAILER = HexFormat.of().parseHex("FFFFFFFFFFFFFF078069FFFFFFFFFFFF");

    private final Properties card;
    private final byte[] icUid;
    private final byte[] memory = new byte[64 * 16];
    private final Set<Integer> openSectors = new HashSet<>();
    private byte[] queued = new byte[0];

    public CardReaderSimulator() throws IOException {
        File file = new File(System.getProperty("reader.card", "stubs/card.properties"));
        if (file.isFile()) {
            card = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                card.load(in);
            }
        } else {
            card = null;
        }
        icUid = hex("icUid");
        for (int sector = 0; sector < 16; sector++) {
            System.arraycopy(TRAILER, 0, memory, (sector * 4 + 3) * 16, 16);
        }
    }

    /** Takes one whole request and queues the reader's reply at once. */
    public synchronized void write(byte[] request, int len) {
        byte[] reply = null;
        if (len >= 10 && request[0] == (byte) 0xAA) {
            reply = answerId(request[7], request[8]);
        } else if (len >= 7 && request[0] == 0x02) {
            reply = answerIc(Arrays.copyOf(request, len));
        }
        if (reply != null) {
            byte[] all = Arrays.copyOf(queued, queued.length + reply.length);
            System.arraycopy(reply, 0, all, queued.length, reply.length);
            queued = all;
        }
    }

    public synchronized int available() {
        return queued.length;
    }

    /** Returns what is queued, up to len bytes; 0 when nothing is. */
    public synchronized int read(byte[] buffer, int offset, int len) {
        int count = Math.min(len, queued.length);
        System.arraycopy(queued, 0, buffer, offset, count);
        queued = Arrays.copyOfRange(queued, count, queued.length);
        return count;
    }

    private byte[] answerId(byte cmd, byte para) {
        boolean present = card != null;
        if (cmd == 0x20 && para == 0x01) {
            return present ? idFrame(0x9F, new byte[4]) : idFrame(0x80, new byte[0]);
        } else if (cmd == 0x20 && para == 0x02) {
            return present ? idFrame(0x90, new byte[8]) : idFrame(0x81, new byte[0]);
        } else if (cmd == 0x30 && para == 0x10) {
            return present ? idFrame(0x90, cardData()) : idFrame(0x41, new byte[0]);
        }
        return null;
    }

    /** Text, photo and, when the card file has one, fingerprint, each behind its big-endian length. */
    private byte[] cardData() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            String value = card.getProperty(FIELDS[i], "");
            value = value.length() > WIDTHS[i] ? value.substring(0, WIDTHS[i]) : value;
            text.append(value).append(" ".repeat(WIDTHS[i] - value.length()));
        }
        byte[] fingerprint = hex("fingerprint");
        byte[] data = new byte[6 + 256 + 1024 + (fingerprint == null ? 0 : 1024)];
        data[0] = 0x01;
        // The photo's length field says 1024 bytes, but those bytes stay zero, where a real card
        // holds its encoded photo.
        data[2] = 0x04;
        if (fingerprint != null) {
            data[4] = 0x04;
            System.arraycopy(fingerprint, 0, data, 6 + 256 + 1024, Math.min(fingerprint.length, 1024));
        }
        System.arraycopy(text.toString().getBytes(StandardCharsets.UTF_16LE), 0, data, 6, 256);
        return data;
    }

    private static byte[] idFrame(int sw3, byte[] data) {
        int len = data.length + 4;
        byte[] frame = new byte[len + 7];
        System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69}, 0, frame, 0, 5);
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        frame[9] = (byte) sw3;
        System.arraycopy(data, 0, frame, 10, data.length);
        byte check = 0;
        for (int i = 5; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    private byte[] answerIc(byte[] request) {
        int block;
        switch ((request[4] & 0xFF) << 8 | (request[5] & 0xFF)) {
            case 0x0C01: // antenna
            case 0x0801: // card type
                return icFrame(0, new byte[]{0x20});
            case 0x0103: { // ID chip UID
                byte[] uid = card == null ? null : hex("idUid");
                if (uid == null) {
                    return icFrame(1, new byte[0]);
                }
                byte[] data = Arrays.copyOf(uid, uid.length + 2);
                data[uid.length] = (byte) 0x90;
                return icFrame(0, data);
            }
            case 0x1202: { // IC card find
                openSectors.clear();
                if (icUid == null) {
                    return icFrame(1, new byte[2]);
                }
                byte[] data = new byte[icUid.length + 2];
                data[0] = 0x08;
                data[1] = (byte) icUid.length;
                System.arraycopy(icUid, 0, data, 2, icUid.length);
                return icFrame(0, data);
            }
            case 0x0702: // key A check
                block = request[7] & 0xFF;
                if (icUid != null && block < 64 && request.length >= 16 && Arrays.equals(request, 8, 14,
                        memory, (block / 4 * 4 + 3) * 16, (block / 4 * 4 + 3) * 16 + 6)) {
                    // Opened sectors add up until the next IC find clears them, whereas a real
                    // card keeps only the sector last authenticated open.
                    openSectors.add(block / 4);
                    return icFrame(0, new byte[0]);
                }
                break;
            case 0x0802: // block read
                block = request[6] & 0xFF;
                if (block < 64 && openSectors.contains(block / 4)) {
                    // Trailers read back with key A in clear, and access bits are never applied to
                    // reads or writes, unlike a real card, which hides key A and enforces them.
                    return icFrame(0, Arrays.copyOfRange(memory, block * 16, block * 16 + 16));
                }
                break;
            case 0x0902: // block write; a trailer's first 6 bytes are the sector's key A
                block = request[6] & 0xFF;
                if (block < 64 && openSectors.contains(block / 4) && request.length >= 25) {
                    System.arraycopy(request, 7, memory, block * 16, 16);
                    return icFrame(0, new byte[0]);
                }
                break;
            default:
                break;
        }
        return icFrame(1, new byte[0]);
    }

    private static byte[] icFrame(int status, byte[] data) {
        int len = data.length + 1;
        byte[] frame = new byte[len + 6];
        frame[0] = 0x02;
        frame[1] = 0x02;
        frame[2] = (byte) len;
        frame[3] = (byte) (len >> 8);
        frame[4] = (byte) status;
        System.arraycopy(data, 0, frame, 5, data.length);
        int crc = 0xFFFF;
        for (int i = 2; i < frame.length - 2; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private byte[] hex(String key) {
        String value = card == null ? "" : card.getProperty(key, "").trim();
        return value.isEmpty() ? null : HexFormat.of().parseHex(value);
    }
}
