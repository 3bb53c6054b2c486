/*
 * Talks to a card reader over a serial input and output stream pair given to the constructor, with
 * two command sets. The ID card path runs ReadCard, then selectCardInfo, then readCardInfo: each
 * sends one frame, read and preGetDataLen gather a reply whose length comes from its header, and
 * packReadData turns the final reply into an IDCard. The IC card path sends the fixed cmd_ic*
 * frames, which passWord, readICdata, writeICdata and writeICpassword patch in place through
 * byte_Check before each write. passWord stores the key in usedPassWord, which readICdata and
 * writeICpassword later reuse, so it should run first. The synchronized methods lock on this
 * instance; the public IC methods do not.
 */
package com.by100.util;

import android.os.Environment;
import android.util.Log;

import com.by100.util.optimize.ConvertUtil;
import com.byid.android.IDCard;
import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口读卡处理
 */
public class CardProtUtil2 {
    private static final String TAG = "cardUtil";
    /**
     * The MODE_* values only choose the log label in getName; read, unifyRead and preGetDataLen
     * send and accept the same bytes for every mode.
     */
    private static final int MODE_FIND = 0;//寻卡
    private static final int MODE_SELECT = 1;//选卡
    private static final int MODE_READ = 2;//读卡

    /**
     * Set only by the constructor and cleared by closePort. Methods test them for null and return
     * a failure value instead of touching the port.
     */
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Byte count of the latest IC reply. Each IC method writes it and reads it back within the
     * same call.
     */
    private int datalen;
    /**
     * packReadData fills slots 0 to 9 from the text block, overwriting the values of the previous
     * card.
     */
    private String[] decodeInfo = new String[13];
    /**
     * Comma-separated hex of the fingerprint block, or empty when the reply carries none; reset on
     * every packReadData call.
     */
    private String zwString = "";
    /**
     * Created on the first decoded card and then reused, so every successful ReadCard returns this
     * same object with its fields overwritten.
     */
    private IDCard idCard;
    /**
     * Used as the reply buffer only by getStartProtocol; readCardInfo and unifyRead declare their
     * own local buffer of the same name.
     */
    byte[] recData = new byte[2400];
    byte[] xData = new byte[2321];
    /**
     * Receives the 1024 fingerprint bytes in packReadData before they are turned into zwString.
     */
    byte[] zwData = new byte[1024];
    /**
     * Sent unchanged by getIDUid as its third command.
     */
    byte[] cmd_IDuid = {0x02, 0x02, 0x03, 0x00, 0x01, 0x03, 0x52, (byte) 0xB0, (byte) 0xCD};

    //天线及IC卡指令
    byte[] antennaClose = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x00, (byte) 0xA1, (byte) 0x93};
    /**
     * Sent by getStartProtocol, getValidate, getIDUid and typeIC; a reply counts as success when
     * its byte 5 is 0x20.
     */
    byte[] antennaOpen = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x01, 0x60, (byte) 0x53};
    byte[] cmd_icTypeB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x60, 0x63};//选择卡类型B ，主要是用来测试连接有无成功，选择卡类型并不重要
    byte[] cmd_icChipA = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, 0x20, 0x62};//选择卡类型A
    byte[] cmd_icChipB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x20, 0x62};//选择卡类型B
    byte[] cmd_icID = {0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40, (byte) 0x98};//获取ic卡卡号
    /**
     * passWord overwrites byte 7 with the block address and bytes 8 to 13 with the key; byte_Check
     * rewrites the last two bytes.
     */
    byte[] cmd_icPassWord = {0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, (byte) 0x5A, (byte) 0xC7};//验证密码
    /**
     * writeICdata puts the block number in byte 6 and 16 data bytes in bytes 7 to 22, so the array
     * keeps the last data written.
     */
    byte[] cmd_icWrite = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12, 0x34, 0x56, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x78, 0x09, 0x16, 0x72};//写数据示例
    /**
     * readICdata overwrites byte 6 with the requested block before each send.
     */
    byte[] cmd_icRead = {0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08, (byte) 0xE1, 0x64};//读IC卡数据命令
    /**
     * writeICpassword puts the new key in bytes 7 to 12, the old key in bytes 17 to 22 and the
     * block in byte 6; bytes 13 to 16 stay as set here.
     */
    byte[] cmd_icWritePassWord = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xFF, (byte) 0x07, (byte) 0x80, (byte) 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x68, 0x24};//修改IC卡密码命令


    /**
     * Stays empty until passWord runs, and until then writeICpassword returns false, because an
     * empty string converts to 0 bytes rather than 6.
     */
    private String usedPassWord = "";

    /**
     * Only stores the streams and does no I/O; the caller keeps opening the port and closePort
     * closes it.
     */
    public CardProtUtil2(InputStream mInputStream, OutputStream mOutputStream) {
        this.mInputStream = mInputStream;
        this.mOutputStream = mOutputStream;
    }

    /**
     * 获取读卡连接状态
     *
     * @return true - 连接 false - 未连接
     */
    public boolean getStartProtocol() {
        if (mOutputStream == null) {
            Log.i(TAG, "连接为空");
            return false;
        }
        try {
            mOutputStream.write(antennaClose);
            Thread.sleep(100);
            // A read returns whatever bytes have arrived and may be -1 at end of stream, which
            // fails the len > 5 test.
            int len = mInputStream.read(recData);
            // Each step counts as OK only when byte 5 of its reply is 0x20. Each reply is read
            // once after a fixed 100 ms pause.
            if (len > 5 && recData[5] == 0x20) {
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                len = mInputStream.read(recData);
                if (len > 5 && recData[5] == 0x20) {
                    mOutputStream.write(cmd_icTypeB);
                    Thread.sleep(100);
                    len = mInputStream.read(recData);
                    if (len > 5 && recData[5] == 0x20) {
                        return true;
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // Any exception falls through to false, the same as a bad reply.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 寻卡，成功后选卡并读卡
     *
     * @return IDCard
     */
    public synchronized IDCard ReadCard() {
        // Local variable; the object actually returned comes from the idCard field through
        // packReadData.
        IDCard idCard = null;
        if (mInputStream == null || mOutputStream == null) {
            Log.i(TAG, "输入输出流为空 ,寻卡停止~");
            return null;
        }
        Log.i(TAG, "开始写入寻卡指令");
        try {
            // If this write throws, the method still goes on to unifyRead, which then waits up to
            // its 2-second limit for a reply.
            byte[] order = ConvertUtil.hex2byte("AAAAAA96690003200122");
            mOutputStream.write(order);
        } catch (Exception e) {
            Log.i(TAG, "find card write Exception");
        }
        // Success means only that a full-length frame with a valid header arrived; its status
        // bytes are not examined.
        boolean findResult = unifyRead(MODE_FIND);
        if (findResult) {
            Log.i(TAG, "寻卡成功，开始选卡");
            idCard = selectCardInfo();
        }
        return idCard;
    }

    /**
     * Total frame length is 7 plus the big-endian 16-bit value in bytes 5 and 6. A header shorter
     * than 11 bytes or not starting with the five fixed bytes gives 0.
     */
    public int preGetDataLen(byte[] busRecvPacket, int mode) {
        if (busRecvPacket != null && busRecvPacket.length >= 11
                && busRecvPacket[0] == (byte) 0xAA && busRecvPacket[1] == (byte) 0xAA && busRecvPacket[2] == (byte) 0xAA
                && busRecvPacket[3] == (byte) 0x96 && busRecvPacket[4] == (byte) 0x69) {
            int iLen = 0;
            // The mask drops sign extension. Example: byte 5 = 0x05 and byte 6 = 0x08 give 0x0500
            // + 0x08 = 1288, and adding 7 gives 1295.
            iLen = iLen + ((busRecvPacket[5] << 8) & 0xFF00);
            iLen = iLen + (busRecvPacket[6] & 0xFF);//长度两位
            iLen = iLen + 7;//最先的7个字节是包头和长度
            return iLen;
        }
        Log.i(TAG, getName(mode) + "校验回包失败~ ");
        return 0;
    }

    /**
     * Reads at most min(available, length) bytes and does not block waiting for data: if nothing
     * is pending it returns 0 at once, so callers poll in their own loops.
     */
    public synchronized int read(byte[] data, int length, int timeout, int mode) {
        int len = 0;
        if (mInputStream == null) {
            return 0;
        }
        long stime = System.currentTimeMillis();
        int available = 0;
        try {
            // When available() throws, available stays 0 and the method returns 0.
            available = mInputStream.available();
        } catch (IOException e) {
            Log.i(TAG, getName(mode) + "available Exception");
            e.printStackTrace();
        }
        int readlen = available <= length ? available : length;
        if (readlen > 0)
            Log.i(TAG, getName(mode) + "available,len="+readlen);
        // The timeout only limits retries while read returns 0 or throws; the first positive read
        // returns straight away.
        while (readlen > 0 && (System.currentTimeMillis() - stime) < timeout) {
            try {
                len = mInputStream.read(data, 0, readlen);
                if (len > 0) {
                    Log.i(TAG, getName(mode) + " 长度：" + len + " ;inputStream read  数据 = " + ConvertUtil.toHexString1(data, len));
                    return len;
                }
            } catch (IOException e) {
                Log.i(TAG, getName(mode) + "InputStream read Exception");
                e.printStackTrace();
            }
        }
        // May return 0, or -1 at end of stream; every caller only uses the value when it is
        // positive.
        return len;
    }

    private synchronized IDCard selectCardInfo() {
        try {
            // Unlike ReadCard, a failed write here aborts with null instead of waiting for a
            // reply.
            byte[] order = ConvertUtil.hex2byte("aaaaaa96690003200221");
            mOutputStream.write(order);
        } catch (Exception e) {
            Log.i(TAG, "select card write Exception");
            return null;
        }
        boolean findResult = unifyRead(MODE_SELECT);
        if (findResult) {
            Log.i(TAG, "选卡 select card  success 成功");
            return readCardInfo();
        }
        return null;
    }

    /**
     * Collects the reply the same way as unifyRead but keeps the bytes and passes them to
     * packReadData.
     */
    private synchronized IDCard readCardInfo() {
        try {
            byte[] order = ConvertUtil.hex2byte("aaaaaa96690003301023");
            mOutputStream.write(order);
        } catch (Exception e) {
            Log.i(TAG, "read card write Exception");
        }
        try {
            byte[] recData = new byte[2400];
            boolean breadOk = false;
            long stime = System.currentTimeMillis();
            int numRead = 0;
            // Starts at 11 so the header is parsed only once 11 bytes are in; after that it holds
            // the length computed from the header.
            int packageOverLen = 11;// 包头和长度
            boolean bgetPackTailLen = false;
            while ((System.currentTimeMillis() - stime) < 2000) {
                byte[] data = new byte[2400];
                // Each pass takes up to 200 bytes, and the whole collection is limited to 2
                // seconds from stime.
                int len = read(data, 200, 500, MODE_READ);
                if (len > 0) {
                    // If more than 2400 bytes arrive in total, arraycopy throws, and the catch
                    // below ends the call with null.
                    System.arraycopy(data, 0, recData, numRead, len);
                    numRead += len;
                }
                // The flag makes the length get parsed exactly once, from the first 11 or more
                // bytes collected.
                if (false == bgetPackTailLen && numRead >= packageOverLen) {
                    bgetPackTailLen = true;
                    packageOverLen = preGetDataLen(recData, MODE_READ);
                }
                if (numRead >= packageOverLen) {
                    breadOk = true;
                    break;
                }
            }
            if (breadOk) {
                Log.i(TAG, " 读卡 read card success 成功");
                return packReadData(recData);
            }
            return null;
        } catch (Exception e) {
            Log.i(TAG, "select card read Exception");
        }
        return null;
    }

    /**
     * Returns true only when the header gave a nonzero length and at least that many bytes arrived
     * within 2 seconds; the bytes are logged and then dropped.
     */
    private synchronized boolean unifyRead(int mode) {
        boolean findResult = false;
        try {
            byte[] recData = new byte[2400];
            boolean breadOk = false;
            long stime = System.currentTimeMillis();
            int numRead = 0;
            int packageOverLen = 11;// 包头和长度
            boolean bgetPackTailLen = false;
            while ((System.currentTimeMillis() - stime) < 2000) {
                byte[] data = new byte[2400];
                int len = read(data, 200, 500, mode);
                if (len > 0) {
                    System.arraycopy(data, 0, recData, numRead, len);
                    numRead += len;
                }
                if (false == bgetPackTailLen && numRead >= packageOverLen) {
                    bgetPackTailLen = true;
                    packageOverLen = preGetDataLen(recData, mode);
                }
                // With a bad header packageOverLen becomes 0 and is never parsed again, so the
                // loop runs out its 2 seconds and returns false.
                if (packageOverLen > 0 && numRead >= packageOverLen) {
                    breadOk = true;
                    findResult = true;
                    break;
                }
            }
            if (breadOk) {
                Log.i(TAG, getName(mode) + "读取结束;长度="+numRead+";数据=" + ConvertUtil.toHexString1(recData, numRead));
            }
        } catch (Exception e) {
            Log.i(TAG, getName(mode) + " read Exception ~");
        }
        return findResult;
    }

    private synchronized IDCard packReadData(byte[] recData) {
        try {
            Log.i(TAG, "开始拼装数据" + ConvertUtil.toHexString1(recData, 256));
            /*****************取有用信息***********************/
            byte[] rData = new byte[2400];
            // Bytes 0 to 13 are copied unchanged, so rData[5] and rData[9] are the same as in
            // recData.
            System.arraycopy(recData, 0, rData, 0, 14);
            // rData is recData with bytes 14 and 15 removed, so rData[14..1293] holds the text and
            // photo bytes recData[16..1295].
            System.arraycopy(recData, 16, rData, 14, 1280);//跳过第14、15字节
            // The fingerprint block is the 1024 bytes right after the 1280-byte text and photo
            // part, starting at recData[1296].
            if (recData[5] == 0x09) {//含指纹数据
                System.arraycopy(recData, 1296, zwData, 0, 1024);
                zwString = bytes2HexString(zwData, 1024);
            } else {
                zwString = "";
            }
            // Any other value in byte 9 skips decoding and returns null.
            if ((byte) 0x90 == rData[9]) {
                byte[] userInfo = new byte[256];
                // The first 256 bytes of the text block decode as 128 UTF-16LE characters.
                System.arraycopy(rData, 14, userInfo, 0, 256);
                String userInfoStr = new String(userInfo, "UTF-16LE");
                // Encodes to UTF-8 and decodes with the platform default charset, which is UTF-8
                // on Android, so the text comes back the same.
                userInfoStr = new String(userInfoStr.getBytes("UTF-8"));
                // Fixed character ranges: 0-15, 15, 16-18, 18-26, 26-61, 61-79, 79-94, 94-102,
                // 102-110 and 110-128. Slot 9 is cut out but never copied into the IDCard.
                decodeInfo[0] = userInfoStr.substring(0, 15);
                decodeInfo[1] = userInfoStr.substring(15, 16);
                decodeInfo[2] = userInfoStr.substring(16, 18);
                decodeInfo[3] = userInfoStr.substring(18, 26);
                decodeInfo[4] = userInfoStr.substring(26, 61);
                decodeInfo[5] = userInfoStr.substring(61, 79);
                decodeInfo[6] = userInfoStr.substring(79, 94);
                decodeInfo[7] = userInfoStr.substring(94, 102);
                decodeInfo[8] = userInfoStr.substring(102, 110);
                decodeInfo[9] = userInfoStr.substring(110, 128);
                // Any value other than "1", including a blank, gets the second label.
                if (decodeInfo[1].equals("1"))
                    decodeInfo[1] = "男";
                else
                    decodeInfo[1] = "女";
                try {
                    // The two-digit code is mapped through NationDeal.decodeNation; a code that is
                    // not a number leaves the nation empty.
                    int nation = Integer.parseInt(decodeInfo[2]);
                    decodeInfo[2] = NationDeal.decodeNation(nation);
                } catch (Exception e) {
                    decodeInfo[2] = "";
                    Log.i(TAG, " 拼装数据 获取民族 Exception");
                }
                try {
                    // The decoder has to initialize with 0 before unpack; any other result returns
                    // null.
                    if (IDCReaderSDK.Init() == 0) {
                        byte[] resultComm = new byte[1384];
                        // Only the first 1297 bytes of rData are passed on. Everything past index
                        // 1293 is still zero.
                        System.arraycopy(rData, 0, resultComm, 0, 1297);
                        byte[] wltdata = {0x05, 0x00, 0x01, 0x00, 0x5B, 0x03, 0x33, 0x01, 0x5A, (byte) 0xB3, 0x1E, 0x00};
                        // Only a result of 1 builds the card; every other result returns null.
                        int wltret = IDCReaderSDK.unpack(resultComm, wltdata);
                        if (wltret == 1) {
                            if (idCard == null) {
                                idCard = new IDCard();
                            }
                            idCard.setIdName(decodeInfo[0]);
                            idCard.setIdSex(decodeInfo[1]);
                            idCard.setIdNation(decodeInfo[2]);
                            idCard.setIdDate(decodeInfo[3]);
                            idCard.setIdAddress(decodeInfo[4]);
                            idCard.setIdNum(decodeInfo[5]);
                            idCard.setCreateTime(decodeInfo[7]);
                            idCard.setValidDate(decodeInfo[8]);
                            idCard.setOffice(decodeInfo[6]);
                            // Stores a fixed path string under external storage; this method does
                            // not write any file there.
                            idCard.setIdPhoto(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");
                            idCard.setFp(zwString);
                            return idCard;
                        } else {
                            return null;
                        }
                    }else{
                        return null;
                    }
                } catch (Exception e) {
                    Log.i(TAG, "拼装数据 内部 Exception");
                    return null;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "拼装数据 外面 Exception");
        }
        return null;
    }


    /**
     * 获取连接状态
     *
     * @return boolean
     */
    public boolean getValidate() {
        //获取连接状态
        byte[] back = new byte[999];
        // Sends only the antenna-open frame; with a reply shorter than 6 bytes, back[5] is still 0
        // from the new buffer, so the result is false.
        try {
            if (mOutputStream != null && mInputStream != null) {
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                int i = mInputStream.read(back);
                if (i > 0 && back[5] == 0x20) {
                    return true;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭连接串口
     */
    public void closePort() {
        // Both streams have to be non-null before either is closed; afterwards the null fields
        // make later calls return their failure values.
        if (mInputStream != null && mOutputStream != null) {
            try {
                mInputStream.close();
                mOutputStream.close();
                mInputStream = null;
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取IDuid证
     *
     * @return id
     */
    public String getIDUid() {
        // Sends antenna close, antenna open and cmd_IDuid in order, with pauses between them, and
        // returns the fallback string at the first failed step.
        byte[] reuid = new byte[999];
        if (mOutputStream != null && mInputStream != null) {
            String idstr = "0000000000000000";
            try {
                mOutputStream.write(antennaClose);
                Thread.sleep(100);
                mInputStream.read(reuid);
                // The length of the first reply is not checked; a reply shorter than 6 bytes
                // leaves reuid[5] at 0 and gives the fallback.
                if (reuid[5] == 0x20) {
                    Thread.sleep(100);
                    mOutputStream.write(antennaOpen);
                    Thread.sleep(100);
                    int i = mInputStream.read(reuid);
                    if (i > 5 && reuid[5] == 0x20) {
                        Thread.sleep(100);
                        mOutputStream.write(cmd_IDuid);
                        Thread.sleep(200);
                        i = mInputStream.read(reuid);
                        // The UID is taken as the reply minus 5 leading and 4 trailing bytes, and
                        // only the first 8 bytes are formatted. Example: a 17-byte reply gives 8
                        // bytes. The result is comma-separated hex, while the fallback is 16 zeros
                        // with no commas. A reply too short for 8 bytes gives the fallback.
                        if (reuid[2] == 0x0b && i - 9 >= 8) {
                            i -= 9;
                            byte[] idbyte = new byte[i];
                            System.arraycopy(reuid, 5, idbyte, 0, i);
                            idstr = bytes2HexString(idbyte, 8);
                        } else {
                            idstr = "0000000000000000";
                        }
                    } else {
                        idstr = "0000000000000000";
                    }
                } else {
                    idstr = "0000000000000000";
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return idstr;
        } else {
            return "0000000000000000";
        }
    }


    /**
     * 选择卡类型
     *
     * @param type 卡类型
     */
    public void typeIC(int type) {
        // Only the reply to the last command is read, so the replies to the earlier frames may
        // come back together in that one read. A type other than 0 or 1 sends three frames and
        // reads nothing.
        byte[] reuid = new byte[999];
        try {
            if (mInputStream != null) {
                mOutputStream.write(antennaClose);
                Thread.sleep(100);
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                mOutputStream.write(cmd_icTypeB);
                Thread.sleep(100);
                if (type == 0) {
                    mOutputStream.write(cmd_icChipA);
                    Thread.sleep(100);
                    mInputStream.read(reuid);
                } else if (type == 1) {
                    mOutputStream.write(cmd_icChipB);
                    Thread.sleep(100);
                    mInputStream.read(reuid);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取IDIC证
     *
     * @return id
     */
    public String idIC() {
        // The card UID length sits in reply byte 6 and the UID starts at byte 7. Example: length 4
        // gives four bytes formatted as "AA,BB,CC,DD,". A length byte of 0x80 or more is negative
        // and fails the range test.
        byte[] reuid = new byte[999];
        try {
            if (mInputStream != null) {
                mOutputStream.write(cmd_icID);
                Thread.sleep(200);
                datalen = mInputStream.read(reuid);
                byte uidlen = reuid[6];
                if (uidlen >= 4 && uidlen <= 10) {
                    byte[] idbyte = new byte[99];
                    System.arraycopy(reuid, 7, idbyte, 0, uidlen);
                    return bytes2HexString(idbyte, uidlen);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 验证密码
     *
     * @param block      第几块 0-15
     * @param passWordIC 验证的密码
     * @return true-成功  false-失败
     */
    public boolean passWord(int block, String passWordIC) {
        //默认密码="FFFFFFFFFFFF";
        usedPassWord = passWordIC;
        // Both the empty string and the 32-zero string that readICdata returns on failure choose
        // the default key. The chosen key is kept in usedPassWord even when authentication later
        // fails.
        if (passWordIC.equals("") || passWordIC.equals("00000000000000000000000000000000")) {
            usedPassWord = "FFFFFFFFFFFF";
        }
        byte[] temp = hexStringToByte(usedPassWord);
        // The key must be exactly 12 hex digits, with commas allowed; a thirteenth digit is
        // dropped by hexStringToByte.
        if (temp.length != 6) {
            return false;
        }
        byte[] rebyte = new byte[999];
        //密码要验证的块地址 0-15   地址=块地址*4
        System.arraycopy(temp, 0, cmd_icPassWord, 8, 6);
        // Example: block 2 puts address 8 into byte 7 and then refreshes the CRC.
        cmd_icPassWord = byte_Check(cmd_icPassWord, 7, block, true);
        try {
            if (mInputStream != null && cmd_icPassWord != null) {
                Thread.sleep(100);
                mOutputStream.write(cmd_icPassWord);
                Thread.sleep(100);
                datalen = mInputStream.read(rebyte);
                // Success needs a reply of exactly 7 bytes with status byte 4 equal to 0.
                if (datalen == 7 & rebyte[4] == 0x00) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读IC卡数据
     *
     * @param byteNo 数据地址 0-63
     * @return 数据
     */
    public String readICdata(int byteNo) {
        byte[] rebyte = new byte[999];
        // byteNo is written unscaled into byte 6, so it is an absolute block number.
        cmd_icRead = byte_Check(cmd_icRead, 6, byteNo, false);
        try {
            if (mInputStream != null && cmd_icRead != null) {
                Thread.sleep(50);
                mOutputStream.write(cmd_icRead);
                Thread.sleep(50);
                datalen = mInputStream.read(rebyte);
                // A valid reply needs status 0 and more than 20 bytes; the 16 data bytes start at
                // offset 5.
                if (rebyte[4] == 0x00 && datalen > 20) {
                    byte[] redata = new byte[99];
                    // Every fourth block returns the stored key instead of card data. Example:
                    // byteNo 7 gives (7 + 1) % 4 == 0.
                    if ((byteNo + 1) % 4 == 0) {
                        return usedPassWord;
                    } else {
                        Log.i(TAG,"读取IC数据="+ConvertUtil.toHexString1(rebyte,rebyte.length));
                        System.arraycopy(rebyte, 5, redata, 0, 16);
                        return bytes2HexString(redata, 16);
                    }
                } else {
                    // The 32-zero fallback has no commas, while successful reads return
                    // comma-separated hex.
                    return "00000000000000000000000000000000";
                }
            } else {
                return "00000000000000000000000000000000";
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return "00000000000000000000000000000000";
        }
    }

    /**
     * 写IC卡数据
     *
     * @param byteNo    数据地址 0-63
     * @param writedata 需要写入的数据
     * @return true-成功  false-失败
     */

    public boolean writeICdata(int byteNo, String writedata) {
        byte[] datatemp = new byte[99];
        // Data shorter than 16 bytes is padded with zeros from datatemp. Example: "1122" sends
        // 0x11, 0x22 followed by 14 zero bytes.
        byte[] temp = hexStringToByte(writedata);
        System.arraycopy(temp, 0, datatemp, 0, temp.length);
        System.arraycopy(datatemp, 0, cmd_icWrite, 7, 16);
        byte[] rebyte = new byte[999];
        cmd_icWrite = byte_Check(cmd_icWrite, 6, byteNo, false);
        try {
            if (mInputStream != null && cmd_icWrite != null) {
                Thread.sleep(50);
                mOutputStream.write(cmd_icWrite);
                Thread.sleep(50);
                datalen = mInputStream.read(rebyte);
                // Success needs status 0 and at least 7 reply bytes.
                if (rebyte[4] == 0x00 && datalen >= 7) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 修改密码
     *
     * @param block       块地址
     * @param newPassword 修改密码
     * @return true-成功  false-失败
     */
    public boolean writeICpassword(int block, String newPassword) {
        byte[] temp = hexStringToByte(newPassword);
        if (temp.length != 6) {
            return false;
        }
        // The old key is the one last given to passWord, so authentication has to come first.
        byte[] oldTemp = hexStringToByte(usedPassWord);
        if (oldTemp.length != 6) {
            return false;
        }
        System.arraycopy(oldTemp, 0, cmd_icWritePassWord, 17, 6);
        System.arraycopy(temp, 0, cmd_icWritePassWord, 7, 6);
        try {
            if (mInputStream != null) {
                // The block number goes in as given, without the times-4 scaling that passWord
                // applies.
                cmd_icWritePassWord = byte_Check(cmd_icWritePassWord, 6, block, false);
                byte[] rebyte = new byte[999];
                Thread.sleep(50);
                mOutputStream.write(cmd_icWritePassWord);
                Thread.sleep(50);
                datalen = mInputStream.read(rebyte);
                // Same success rule as passWord: exactly 7 bytes with status 0.
                return datalen == 7 & rebyte[4] == 0x00;
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Changes cmd in place and returns the same array, so the cmd_ic* fields keep the last block
     * number and CRC. The block goes into a single byte, so values above 255 wrap. With isPass the
     * sector number is scaled to a block address, e.g. sector 3 becomes block 12.
     */
    private byte[] byte_Check(byte[] cmd, int index, int block, boolean isPass) {
        //写入块地址并重新计算末尾两字节的CRC
        //密码要验证的块地址 0-15   地址=块地址*4
        block = isPass ? (block * 4) : block;
        int len = cmd.length;
        cmd[index] = (byte) block;//一个字节 block
        // The CRC is computed after the block byte is written, so it covers the new address.
        // Example: CRC 0x1234 formats as "1234", so cmd[len-2] = 0x34 and cmd[len-1] = 0x12, low
        // byte first.
        byte[] crc = hexStringToByte(String.format("%04x", CRC16_Check(cmd)));
        cmd[len - 2] = crc[1];
        cmd[len - 1] = crc[0];
        return cmd;
    }


    /**
     * @param hexString 16进制字符串
     * @return 转成的byte数组
     */
    public static byte[] hexStringToByte(String hexString) {
        // Null or blank input gives an empty array; callers treat a length other than 6 as a
        // rejected key.
        if (null == hexString || "".equals(hexString.trim())) {
            return new byte[0];
        }
        if (hexString.contains(",")) {
            hexString = hexString.replaceAll(",", "");
        }
        // An odd digit count drops the last digit. Spaces or other non-hex characters make
        // parseInt throw NumberFormatException up to the caller. Example: "0a,FF" gives {0x0A,
        // (byte) 0xFF}.
        byte[] byteArray = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; ++i) {
            String subStr = hexString.substring(2 * i, 2 * i + 2);
            byteArray[i] = (byte) Integer.parseInt(subStr, 16);
        }

        return byteArray;
    }

    /**
     * bytes转换成十六进制字符串
     *
     * @param b b
     * @return String
     */
    private String bytes2HexString(byte[] b, int size) {
        // Each byte becomes two uppercase hex digits followed by a comma, the last one included.
        // Example: {0x0A, (byte) 0xFF} with size 2 gives "0A,FF,". size must not exceed b.length.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret.append(hex.toUpperCase()).append(",");
        }
        return ret.toString();
    }

    private int CRC16_Check(byte[] bt) {
        //CRC16，跳过前两个字节和末尾两个校验字节
        int crc = 0xFFFF;//65535
        // Reflected CRC-16 with start value 0xFFFF and polynomial 0xA001, the variant used by
        // Modbus, computed over every byte except the first two and the last two.
        for (int i = 2; i < (bt.length - 2); i++) {
            int temp = bt[i];
            if (temp < 0) {
                temp += 256;//负数补码+256
            }
            crc = crc ^ (temp & 0xFF);//异或运算
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) == 1) {
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * An unknown mode gives an empty label, so only the log text changes.
     */
    private String getName(int mode) {
        String name = "";
        switch (mode) {
            case MODE_FIND:
                name = "寻卡";
                break;
            case MODE_SELECT:
                name = "选卡";
                break;
            case MODE_READ:
                name = "读卡";
                break;
            default:
                break;
        }
        return name;
    }
}
