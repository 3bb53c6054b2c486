/*
 * Drives a serial card reader with two kinds of command. The first finds, selects and reads an
 * identity card, then turns the reply into an IDCard. The second switches the antenna, picks a
 * chip type, and authenticates, reads and writes blocks of an IC card, with byte_Check writing the
 * block number and a CRC-16 into the frame. All traffic goes through the one stream pair given to
 * the constructor. Identity card replies are gathered by timed polling loops, and antenna and IC
 * replies by a fixed sleep and one read. ReadCard runs find, select and read in that order, each
 * only after the previous reply passed its header check. The IC command arrays are fields patched
 * in place, and passWord stores the key that readICdata and writeICpassword later use.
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
 * Desc: 身份证读卡器 协议的实现<br/>
 */
public class CardProtUtil {

    private final static String TAG = "cardUtil";

    /**
     * Mode codes pick the expected status byte in preGetDataLen2, the minimum reply size in
     * unifyRead and the label getName puts in log lines.
     */
    private final static int MODE_FIND = 0x0000;
    private final static int MODE_SELECT = 0x0001;
    private final static int MODE_READ = 0x0002;

    // 输入流
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Created on the first successful decode and then reused, so every successful ReadCard returns
     * the same IDCard instance with its fields overwritten.
     */
    private IDCard idCard;
    /**
     * Parsed text fields of the last card, filled by packReadData, which writes slots 0 to 9.
     */
    private String[] decodeInfo = new String[13];
    /**
     * Fingerprint bytes as comma-separated hex, or empty when the frame carries none; copied into
     * the IDCard.
     */
    private String zwString = "";
    /**
     * Reply buffer used only by getStartProtocol; the other methods read into local arrays.
     */
    byte[] recData = new byte[2400]; // 为接收采集到的身份证数据 分配2400 byte
    byte[] xData = new byte[2321];
    /**
     * Holds the 1024 fingerprint bytes cut from the read frame before they are turned into hex.
     */
    byte[] zwData = new byte[1024];

    // 发送寻卡，选卡，读卡 命令数据
    private byte[] cmd_find = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22};
    private byte[] cmd_selt = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x02, 0x21};
    byte[] cmd_read = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};
    private byte[] cmd_zw = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x10, 0x23};


    /**
     * Frames for the antenna and IC side; those passed through byte_Check get their block byte and
     * last two CRC bytes rewritten in place before each send, the others are sent unchanged.
     */
    byte[] cmd_IDuid = {0x02, 0x02, 0x03, 0x00, 0x01, 0x03, 0x52, (byte) 0xB0, (byte) 0xCD};

    byte[] antennaClose = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x00, (byte) 0xA1, (byte) 0x93};
    byte[] antennaOpen = {0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x01, (byte) 0x60, 0x53};

    byte[] cmd_icTypeB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x60, 0x63};//B类
    byte[] cmd_icChipA = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, 0x20, 0x62};//A
    byte[] cmd_icChipB = {0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x20, 0x62};//B
    byte[] cmd_icID = {0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40, (byte) 0x98};
    /**
     * passWord overwrites bytes 8 to 13 with the six key bytes, and byte_Check writes the sector's
     * first block into byte 7.
     */
    byte[] cmd_icPassWord = {0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x5A, (byte) 0xC7};
    /**
     * writeICdata fills bytes 7 to 22 with the 16 data bytes and byte 6 with the block number.
     */
    byte[] cmd_icWrite = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12, 0x34, 0x56, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x78, 0x09, 0x16, 0x72};

    byte[] cmd_icRead = {0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08, (byte) 0xE1, 0x64};
    /**
     * writeICpassword puts the new key at bytes 7 to 12 and the current key at bytes 17 to 22;
     * bytes 13 to 16 keep the template values.
     */
    byte[] cmd_icWritePassWord = {0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x68, 0x24};

    /**
     * Length of the last IC reply, overwritten by each IC method.
     */
    private int datalen; // 返回数据长度

    /**
     * Set at the start of ReadCard so later log lines can show the time elapsed since the find
     * command.
     */
    private long startTime;

    /**
     * Key in hex set by passWord; writeICpassword sends it as the old key and readICdata returns
     * it for every fourth block.
     */
    private String usedPassWord = ""; // 当前使用的密码

    /**
     * Desc: 身份证读卡器 协议的实现
     */
    public CardProtUtil(InputStream inputStream, OutputStream outputStream) {
        this.mInputStream = inputStream;
        this.mOutputStream = outputStream;
    }

    /**
     * Desc: 激活协议 <br/>
     *
     * @return 布尔值
     */
    public boolean getStartProtocol() {


        // Resets the antenna by closing and then opening it, then selects chip type B, and is true
        // only when all three replies acknowledge. The 100 ms sleeps give the reader time to
        // answer before each read, which blocks until some bytes arrive.
        if (mOutputStream == null) {
            Log.i(TAG, "连接为空");
            return false;
        }


        try {

            // 关闭天线
            mOutputStream.write(antennaClose);
            Thread.sleep(100);

            int len = mInputStream.read(recData);
            // 0x20 at index 5 of this reply is the acknowledgement. Each step is sent only after
            // the previous one was acknowledged.
            if (len > 5 && recData[5] == 0x20) {

                // 开启天线
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                len = mInputStream.read(recData);
                if (len > 5 && recData[5] == 0x20) {
                    // 选择B卡
                    mOutputStream.write(cmd_icTypeB);
                    Thread.sleep(100);
                    len = mInputStream.read(recData);
                    if (len > 5 && recData[5] == 0x20) {    //标识协议初始化成功
                        return true;
                    }
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Desc: 读卡<br/>
     */
    public IDCard ReadCard() {

        // Starts the identity card chain, where find, select and read each return null on failure,
        // so one null here covers every stage. A failed write is only logged, and the following
        // read then runs out its time.
        if (mInputStream == null || mOutputStream == null) {
            Log.e(TAG, "Connection is Empty");
            return null;
        }

        Log.e(TAG, "Last Time " + (System.currentTimeMillis() - startTime) + "ms" + " CurrentThread=" + Thread.currentThread().getName());
        // Reset here so the success logs in selectCardInfo, readCardInfo and packReadData measure
        // from this call.
        startTime = System.currentTimeMillis();

        try {
            // 写数据，寻卡
            mOutputStream.write(cmd_find);
        } catch (Exception e) {
            Log.e(TAG, "Find Card Write Exception");
        }

        if (unifyRead(MODE_FIND)) {// 等待读卡返回数据
            Log.i(TAG, "Find Card Success Time =" + (System.currentTimeMillis() - startTime) + "ms");
            return selectCardInfo();
        } else {
            Log.e(TAG, "Find Card Read Time Out ");
            return null;
        }
    }

    /*
     * 前期 获取数据长度
     */
    public int preGetDataLen2(byte[] data, int mode) {

        // Checks the 5-byte header, a length of at least 15 and the status byte at
        // byid_StatusIndex: 0x9F for find, 0x90 for select and read. A match returns the fixed 7;
        // anything else, including an unknown mode, returns 0.
        switch (mode) {
            case MODE_FIND:

                if (data == null || data.length < 15 || data[0] != (byte) 0xAA ||
                        data[1] != (byte) 0xAA ||
                        data[2] != (byte) 0xAA ||
                        data[3] != (byte) 0x96 ||
                        data[4] != (byte) 0x69 || data[byid_StatusIndex] != (byte) 0x9F) {

                    Log.i(TAG, getName(mode).concat("校验回包失败~ "));

                } else {
                    return 7;
                }

                break;
            case MODE_SELECT:

                if (data == null || data.length < 15 || data[0] != (byte) 0xAA ||
                        data[1] != (byte) 0xAA ||
                        data[2] != (byte) 0xAA ||
                        data[3] != (byte) 0x96 ||
                        data[4] != (byte) 0x69 || data[byid_StatusIndex] != (byte) 0x90) {

                    Log.i(TAG, getName(mode).concat("校验回包失败~ "));
                } else {
                    return 7;
                }

                break;
            case MODE_READ:

                if (data == null || data.length < 15 || data[0] != (byte) 0xAA ||
                        data[1] != (byte) 0xAA ||
                        data[2] != (byte) 0xAA ||
                        data[3] != (byte) 0x96 ||
                        data[4] != (byte) 0x69 || data[byid_StatusIndex] != (byte) 0x90) {
                    Log.i(TAG, getName(mode).concat("校验回包失败~ "));
                } else {
                    return 7;
                }

                break;
        }

        return 0;

    }

    /**
     * Returns the full frame length when the header matches: bytes 5 and 6 read as a big-endian
     * count, plus 7. For example, bytes 0x05 and 0x08 give 1288 + 7 = 1295, the smallest total
     * readCardInfo waits for. Returns 0 for a null, short (under 11 bytes) or mismatched buffer;
     * mode only labels the log.
     */
    public int preGetDataLen(byte[] data, int mode) {

        int dataLen = 0;
        if (data == null || data.length < 11 || data[0] != (byte) 0xAA ||
                data[1] != (byte) 0xAA ||
                data[2] != (byte) 0xAA ||
                data[3] != (byte) 0x96 ||
                data[4] != (byte) 0x69) {

            Log.i(TAG, getName(mode).concat("校验回包失败~ "));

        } else {
            // The mask keeps only the shifted byte, so a negative data[5] does not spread sign
            // bits into the count.
            dataLen += data[5] << 8 & 0xFF00;
            dataLen += data[6];
            return dataLen + 7;     // 7 是比 data[5]、data[6] 多的长度
        }


        return 0;
    }

    /*
     * 读取 buffer 中的长度
     */
    public int read(byte[] buffer, int len, int overTime, int mode) {

        // Takes one snapshot of available() and returns 0 at once when nothing is waiting or
        // available() throws, so callers poll it from their own timed loops. Otherwise it reads up
        // to that many bytes into buffer from index 0 and returns the count of the first non-empty
        // read; overTime only ends the loop while reads keep returning nothing.
        if (mInputStream == null) {
            return 0;
        }


        int currentLen = 0;
        long lastRead = System.currentTimeMillis();   // 算接收时间多久

        int available = 0;
        try {
            available = mInputStream.available();
        } catch (IOException e) {
            Log.i(TAG, getName(mode) + "available Exception");
            e.printStackTrace();
        }

        while (available > 0) {
            try {
                if (System.currentTimeMillis() - lastRead < overTime) {
                    currentLen = mInputStream.read(buffer, 0, available);

                    if (currentLen > 0) {
                        Log.i(TAG, getName(mode).concat(" 长度：" + currentLen + " ;inputStream read  数据 = " + ConvertUtil.toHexString1(buffer, currentLen)));//接收的数据都是下标从0开始
                        return currentLen;
                    }
                } else {
                    return currentLen;
                }
            } catch (IOException e) {
                Log.i(TAG, getName(mode) + "InputStream read Exception");
                e.printStackTrace();
            }
        }

        return currentLen;
    }

    /**
     * Desc: 选卡<br/>
     *
     * @return 成功：身份证信息 失败：null
     */
    private IDCard selectCardInfo() {

        // Sends the select frame and, once unifyRead accepts a reply, goes straight on to
        // readCardInfo; a failed write is only logged, and the read then times out.
        try {
            mOutputStream.write(cmd_selt);
        } catch (Exception e) {
            Log.e(TAG, "Select Card Write Exception");
        }

        if (unifyRead(MODE_SELECT)) {
            Log.i(TAG, "Select Card Success Time =" + (System.currentTimeMillis() - startTime) + " ms");
            return readCardInfo();
        } else {
            Log.e(TAG, "Select Card Read Time Out ");
            return null;
        }

    }

    /**
     * Desc: 读卡信息接收数据<br/>
     *
     * @return 成功：身份证信息 失败：null
     */
    private IDCard readCardInfo() {

        // Sends cmd_zw and appends reply chunks to bigByte for up to 1800 ms, each through read
        // with a 400 ms bound. It stops early on status 0x41 at byid_StatusIndex, waits for at
        // least 1295 bytes, and succeeds once the length the header declares has arrived.
        long time1 = System.currentTimeMillis();

        // 读卡
        try {
            mOutputStream.write(cmd_zw);
        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.e(TAG, "Read Card Write Exception");
        }

        // 一边写更新读取数据，一边计时，
        try {

            byte[] bigByte = new byte[2400];
            byte[] smallByte;

            int signCount = 0;
            int dataIndex = 0;  // 数据总长度
            boolean state = false;  // 标识状态
            long lastTimeCount = System.currentTimeMillis();

            // Chunks are appended in arrival order; a frame longer than the 2400-byte buffer makes
            // arraycopy throw, which the outer catch turns into null.
            while (System.currentTimeMillis() - lastTimeCount < 1800) {

                // 每次计时 更新 数据
                smallByte = new byte[2400];
                signCount = read(smallByte, 20, 400, MODE_READ);
                if (signCount > 0) {
                    System.arraycopy(smallByte, 0, bigByte, dataIndex, signCount);
                    dataIndex += signCount;
                }


                // Checked before the length test so a short failure reply ends the loop without
                // waiting out the 1800 ms.
                if (dataIndex >= 11 && bigByte[byid_StatusIndex] == (byte) 0x41) {
                    Log.e(TAG, "Read Card Fail 65 " + " Size=" + dataIndex);
                    break;
                }


                // Below 1295 bytes nothing is checked; above that, the header length decides when
                // the frame is complete.
                if (dataIndex < 1295) {
                    continue;
                }

                // The whole frame as the header gives it, 2321 bytes with the fingerprint.
                int frameLen = preGetDataLen(bigByte, MODE_READ);
                if (frameLen > 0 && dataIndex >= frameLen) {
                    state = true;
                    break;
                }

            }

            Log.e(TAG, "Read Card Finish Time= " + (System.currentTimeMillis() - time1) + "ms");

            if (state) {   // 读卡成功
                Log.i(TAG, "Read Card Success");
                return packReadData(bigByte);
            } else {
                Log.e(TAG, "Read Card Read Time Out ");
                mFlagReadSuccess = false;
                return null;
            }

        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.e(TAG, "Read Card Exception");
        }
        return null;

    }

    // 读取串口
    private boolean unifyRead(int mode) {
        // Collects a find or select reply, where readLength is the smallest byte count worth
        // checking: 15 for find, 19 for select and 11 otherwise. Within 1400 ms it appends chunks
        // from read with a 500 ms bound each. It gives up at once if byte 10 is 0x84 and succeeds
        // as soon as preGetDataLen accepts the 5-byte header.
        boolean state = false;

        try {
            byte[] bigByte = new byte[2400];
            byte[] smallByte;

            long lastTime = System.currentTimeMillis();
            int signCount = 0;
            int dataIndex = 0;

            int readLength = 0;


            switch (mode) {
                case MODE_FIND:
                    readLength = 15;
                    break;
                case MODE_SELECT:
                    readLength = 19;
                    break;
                default:
                    readLength = 11;
                    break;
            }

            while (System.currentTimeMillis() - lastTime < 1400) {

                smallByte = new byte[2400];
                // 每次读取一部分数据
                signCount = read(smallByte, readLength, 500, mode);

                if (signCount > 0) {
                    System.arraycopy(smallByte, 0, bigByte, dataIndex, signCount);
                    dataIndex += signCount;
                }


                // Checked before the length test so the failure reply ends the wait early.
                if (dataIndex >= 11 && bigByte[10] == (byte) 0x84) {
                    Log.e(TAG, getName(mode).concat("Read Fail 84"));
                    return state;
                }

                if (dataIndex < readLength) {
                    continue;
                }

                if (preGetDataLen(bigByte, mode) > 0) {
                    state = true;
                    break;
                }

                state = false;

            }


            if (state) {
                Log.i(TAG, getName(mode).concat("读取结束;长度=" + dataIndex + ";数据=" + ConvertUtil.toHexString1(bigByte, dataIndex)));
            }

        } catch (Exception e) {
            // An exception while collecting, such as a reply beyond the 2400-byte buffer, returns
            // false, because state is set true only just before the loop exits.
            Log.e(TAG, getName(mode).concat(" Read Serial Exception ~"));
            return state;
        }

        return state;
    }

    /**
     * True only after packReadData filled the IDCard; failures inside readCardInfo and
     * packReadData set it false.
     */
    private boolean mFlagReadSuccess = false;

    /**
     * Turns a complete read frame into the IDCard. It repacks header and body into slaveByte,
     * saves any fingerprint, rejects a status other than 0x90, and decodes the 256 text bytes into
     * fields. It fills idCard only if IDCReaderSDK.Init and unpack both succeed.
     */
    private IDCard packReadData(byte[] recData) {
        try {

            Log.i(TAG, "开始拼装数据" + ConvertUtil.toHexString1(recData, 256));
            byte[] slaveByte = new byte[2400];   // 备份 最长数据

            System.arraycopy(recData, 0, slaveByte, 0, 14);    // 数据头部备份
            // The 14 header bytes are copied as they are, then bytes 14 and 15 are skipped. So
            // recData[16 + k] lands at slaveByte[14 + k], and the 256 text bytes start at
            // byid_RecDataIndex (14) in slaveByte, followed by the 1024 photo bytes.
            System.arraycopy(recData, 16, slaveByte, 14, 1280);    // 数据尾部备份


            // For a frame with a fingerprint, the 1024 bytes recData[1296..2319] after the text
            // and photo become a 3072-character comma hex string.
            if (recData[5] == 9) {// 数据长度高字节为 0x09 时带有指纹

                zwString = "";

                System.arraycopy(recData, 1296, zwData, 0, 1024);
                zwString = bytes2HexString(zwData, 1024);
            } else {
                zwString = "";
            }

            // 判断、拼装身份证信息，再选择性读取指纹
            if (slaveByte[byid_StatusIndex] != -112) {    // -112 是 0x90 读卡成功
                mFlagReadSuccess = false;
                return null;
            }

            // 身份证基本信息
            byte[] bytes256 = new byte[256];
            System.arraycopy(slaveByte, byid_RecDataIndex, bytes256, 0, 256);
            // The 256 bytes give 128 UTF-16LE characters; the fields below take fixed character
            // ranges that together cover all 128.
            String str = new String(bytes256, "UTF-16LE");
            // Android's default charset is UTF-8, so this encode and decode round trip leaves the
            // text unchanged.
            str = new String(str.getBytes("UTF-8"));
            decodeInfo[0] = str.substring(0, 15); // 名字
            decodeInfo[1] = str.substring(15, 16); // 性别
            decodeInfo[2] = str.substring(16, 18); // 民族
            decodeInfo[3] = str.substring(18, 26); // 出生日期 要格式化
            decodeInfo[4] = str.substring(26, 61); // 住址
            decodeInfo[5] = str.substring(61, 79); // 身份证号
            decodeInfo[6] = str.substring(79, 94); // 发证机关
            decodeInfo[7] = str.substring(94, 102); // 签发日期
            decodeInfo[8] = str.substring(102, 110); // 到期日期
            decodeInfo[9] = str.substring(110, 128); // 机读码

            // 处理 性别
            if (decodeInfo[1].equals("1")) {
                decodeInfo[1] = "男";
            } else {
                decodeInfo[1] = "女";
            }

            // 处理 民族
            try {
                // For example, "01" parses to 1 for NationDeal; a non-numeric pair throws and
                // leaves the nation blank.
                int code = Integer.parseInt(decodeInfo[2]);
                decodeInfo[2] = NationDeal.decodeNation(code);
            } catch (Exception ex) {
                decodeInfo[2] = "";
                Log.i(TAG, " 拼装数据 获取民族 Exception");
            }


            try {
                // If either the SDK init or unpack fails, the card yields null even though the
                // text fields decoded.
                if (IDCReaderSDK.Init() == 0) {

                    byte[] imgData = new byte[1384];
                    // The SDK gets the first 1297 bytes of the repacked frame in a 1384-byte
                    // buffer.
                    System.arraycopy(slaveByte, 0, imgData, 0, 1297);
                    // 解码授权数据
                    int ret = IDCReaderSDK.unpack(imgData, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
                    if (ret == 1) {

                        if (idCard == null) {
                            idCard = new IDCard();
                        }

                        idCard.setIdName(decodeInfo[0]);  // 名字
                        idCard.setIdSex(decodeInfo[1]);  //  性别
                        idCard.setIdNation(decodeInfo[2]);   // 民族
                        idCard.setIdDate(decodeInfo[3]);    // 出生日期
                        idCard.setIdAddress(decodeInfo[4]);  // 住址
                        idCard.setIdNum(decodeInfo[5]); // 身份证号
                        idCard.setCreateTime(decodeInfo[7]); // 签发日期
                        idCard.setValidDate(decodeInfo[8]); // 到期日期
                        idCard.setOffice(decodeInfo[6]); // 发证机关
                        // The photo path is a fixed location under external storage, the same for
                        // every card.
                        idCard.setIdPhoto(Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp");  // 照片路径
                        idCard.setFp(zwString); // 指纹

                        mFlagReadSuccess = true;

                        Log.i(TAG, "读卡完毕 拼装数据，时间= " + (System.currentTimeMillis() - startTime) + " ms");
                        return idCard;
                    } else {

                        mFlagReadSuccess = false;
                        return null;
                    }
                } else {
                    mFlagReadSuccess = false;
                    return null;
                }

            } catch (Exception e) {
                mFlagReadSuccess = false;
                Log.i(TAG, "拼装数据 内部 Exception");
                return null;
            }
        } catch (Exception e) {
            mFlagReadSuccess = false;
            Log.i(TAG, "拼装数据 外面 Exception");
        }

        // Reached only when the outer try threw; idCard then holds whatever the last successful
        // read left, or null.
        return idCard;
    }


    /**
     * Desc: 判断天线是否开启<br/>
     */
    public boolean getValidate() {
        // Sends the antenna-open frame, so this check also switches the antenna on; true only when
        // a non-empty reply has 0x20 at index 5.
        byte[] data = new byte[999];
        try {
            if (mOutputStream != null && mInputStream != null) {
                mOutputStream.write(antennaOpen);
                Thread.sleep(200);
                int len = mInputStream.read(data);
                if (len > 0) {
                    if (data[5] == 0x20) {

                        return true;
                    }
                } else {
                    return false;
                }
            } else if (mOutputStream == null || mInputStream == null) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Desc: 关闭串口<br/>
     */
    public void closePort() {
        // Closes both streams only when both are set, then clears the fields, after which each
        // command method takes its null branch and returns its failure value.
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
     * Desc: 获取ID 读卡编号<br/>
     *
     * @return 成功：ID 失败："0000000000000000"
     */
    public String getIDUid() {

        // Resets the antenna and asks the reader for the card UID, returning 8 bytes as 24
        // characters of comma-separated hex; any failed step returns the 16-zero string instead.
        byte[] data = new byte[999];

        if (mOutputStream == null || mInputStream == null) {
            return "0000000000000000";
        }

        try {

            // 关闭天线
            mOutputStream.write(antennaClose);
            Thread.sleep(100);


            int count = mInputStream.read(data);

            if (data[5] == (byte) 0x20) {
                Thread.sleep(100);
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);
                count = mInputStream.read(data);

                if (count > 5 && data[5] == (byte) 0x20) {
                    Thread.sleep(100);
                    mOutputStream.write(cmd_IDuid);
                    Thread.sleep(200);

                    count = mInputStream.read(data);

                    // A good UID reply has 0x0B at index 2. It carries count - 9 UID bytes from
                    // index 5, and 8 of them are formatted, so a 17-byte reply gives all 8; a
                    // shorter one gives the zeros below.
                    if (data[2] == (byte) 0x0B && count - 9 >= 8) {
                        byte[] tempData = new byte[count - 9];
                        System.arraycopy(data, 5, tempData, 0, count - 9);
                        return bytes2HexString(tempData, 8);

                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return "0000000000000000";
    }

    /**
     * Desc: 类型IC卡<br/>
     *
     * @param type 0：A 类 1：B 类
     */
    public void typeIC(int type) {

        // Resets the antenna and selects type B, then sends the matching chip command for type 0
        // or 1; other values stop after the type-B step. Only the reply to the chip command is
        // read, and it is discarded, so callers get no result.
        byte[] data = new byte[999];

        try {
            if (mInputStream != null) {

                // 关闭天线
                mOutputStream.write(antennaClose);
                Thread.sleep(100);

                // 打开天线
                mOutputStream.write(antennaOpen);
                Thread.sleep(100);

                // 选则B卡
                mOutputStream.write(cmd_icTypeB);
                Thread.sleep(100);

                if (type == 0) {

                    mOutputStream.write(cmd_icChipA);
                    Thread.sleep(100);
                    mInputStream.read(data);

                } else if (type == 1) {

                    mOutputStream.write(cmd_icChipB);
                    Thread.sleep(100);
                    mInputStream.read(data);
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Desc: 激活IC卡 <br/>
     *
     * @return ID 失败：无论是返回长度不匹配，还是出现异常都返回 null
     */
    public String idIC() {
        // Reply byte 6 gives the ID length and the ID starts at byte 7. Lengths 4 to 10 are
        // accepted, so a 4-byte ID comes back as 12 characters of comma hex; any other length
        // gives null.
        byte[] data = new byte[999];
        try {
            if (mInputStream != null) {
                // 激活IC卡
                mOutputStream.write(cmd_icID);
                Thread.sleep(200);

                datalen = mInputStream.read(data);

                byte num = data[6];

                if (num >= 4 && num <= 10) {

                    byte[] recData = new byte[99];
                    System.arraycopy(data, 7, recData, 0, num);
                    return bytes2HexString(recData, num);
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Desc: 设置需要读取的IC 扇区密码<br/>
     *
     * @param sector 扇区号
     * @return 成功：true 失败：false
     */
    public boolean passWord(int sector, String usedPassWord) {

        // The key is stored first, so the later block methods use it even if the exchange below
        // fails.
        this.usedPassWord = usedPassWord;

        // 为空或全零时使用默认密码
        if (usedPassWord.equals("") || usedPassWord.equals("00000000000000000000000000000000")) {
            this.usedPassWord = "FFFFFFFFFFFF";
        }

        // 密码  格式欠校验
        byte[] pwd = hexStringToByte(this.usedPassWord);
        // Commas are stripped, so the comma hex form and the plain 12-digit form both give the six
        // bytes required here.
        if (pwd.length != 6) {
            return false;
        }

        byte[] data = new byte[999];
        // Patches the shared frame with the key at bytes 8 to 13; byte_Check then writes sector ×
        // 4 at byte 7 and the CRC, so sector 2 becomes block 8.
        System.arraycopy(pwd, 0, cmd_icPassWord, 8, 6);
        byte[] cmd = byte_Check(cmd_icPassWord, 7, sector, true);

        try {
            if (mInputStream != null && cmd != null) {
                Thread.sleep(100);
                mOutputStream.write(cmd);
                Thread.sleep(100);
                datalen = mInputStream.read(data);

                // Success is exactly a 7-byte reply with status 0 at index 4.
                if (datalen == 7 && data[4] == 0) {
                    return true;
                } else {
                    return false;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Desc: 读取IC 卡上的内存的数据<br/>
     *
     * @param block 待读块号
     */
    public String readICdata(int block) {
        // The block number goes to byte 6 of the shared read frame before the CRC is recomputed.
        byte[] data = new byte[999];

        byte[] cmd = byte_Check(cmd_icRead, 6, block, false);

        try {
            if (mInputStream != null && cmd != null) {
                Thread.sleep(50);
                mOutputStream.write(cmd);
                Thread.sleep(50);
                datalen = mInputStream.read(data);

                // Status 0 at index 4 and more than 20 bytes are needed. The 16 data bytes start
                // at index 5.
                if (data[4] == 0 && datalen > 20) {

                    byte[] blockData = new byte[99];

                    // For blocks where (block + 1) % 4 == 0, e.g. 3, 7, 11, this returns the
                    // password last set by passWord instead of the card bytes.
                    if ((block + 1) % 4 == 0) {
                        return usedPassWord;
                    } else {
                        Log.i(TAG, "读取IC数据=" + ConvertUtil.toHexString1(data, data.length));
                        System.arraycopy(data, 5, blockData, 0, 16);
                        return bytes2HexString(blockData, 16);

                    }
                } else {
                    // Failure gives 32 zero characters, a different shape from the 48-character
                    // comma form of a success.
                    return "00000000000000000000000000000000";
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "00000000000000000000000000000000";
    }

    /**
     * Desc: 写 IC 卡上的内存的数据<br/>
     *
     * @param block 待写块号
     * @param Data 数据
     * @return 成功：true 失败：false
     */
    public boolean writeICdata(int block, String Data) {

        // Data is hex with optional commas. It is copied into a zeroed 99-byte buffer and only its
        // first 16 bytes are sent, so shorter data is padded with zero bytes. Input over 99 bytes
        // makes arraycopy throw.
        byte[] bytes = new byte[99];
        byte[] data = hexStringToByte(Data);
        System.arraycopy(data, 0, bytes, 0, data.length);
        System.arraycopy(bytes, 0, cmd_icWrite, 7, 16);

        byte[] recData = new byte[999];
        byte[] cmd = byte_Check(cmd_icWrite, 6, block, false);


        try {
            if (mInputStream != null && cmd != null) {
                Thread.sleep(50);
                mOutputStream.write(cmd);
                Thread.sleep(50);
                datalen = mInputStream.read(recData);

                // Success needs status 0 at index 4 and at least 7 bytes.
                if (recData[4] == 0 && datalen >= 7) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Desc: 写密码 <br/>
     *
     * @param block   待写块号
     * @param pwd_new 待写新密码
     * @return 成功：true 失败：false
     */
    public boolean writeICpassword(int block, String pwd_new) {

        // Both keys must decode to exactly six bytes, and the old key is the one last given to
        // passWord. Without an earlier passWord call the stored key is empty and this returns
        // false.
        byte[] np = hexStringToByte(pwd_new);
        if (np.length != 6) {
            return false;
        }

        byte[] op = hexStringToByte(usedPassWord);
        if (op.length != 6) {
            return false;
        }

        System.arraycopy(op, 0, cmd_icWritePassWord, 17, 6);
        System.arraycopy(np, 0, cmd_icWritePassWord, 7, 6);

        try {
            if (mInputStream != null) {
                byte[] cmd = byte_Check(cmd_icWritePassWord, 6, block, false);
                byte[] recData = new byte[999];
                Thread.sleep(50);
                mOutputStream.write(cmd);
                Thread.sleep(50);
                datalen = mInputStream.read(recData);

                // Same acknowledgement rule as passWord: a 7-byte reply with status 0.
                if (datalen == 7 && recData[4] == 0) {
                    return true;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 写入块号并计算末尾两个字节的 CRC 校验码
     */
    private byte[] byte_Check(byte[] buf, int index, int block, boolean isPass) {

        // Writes the block byte and the CRC into buf itself and returns the same array, so the
        // shared command fields keep these values until the next call.
        if (isPass) {
            // With isPass set, block is a sector number and becomes its first block, e.g. sector 3
            // becomes block 12.
            block = 4 * block;
        }

        int len = buf.length;

        // Only the low 8 bits of block are sent, so block numbers above 255 wrap.
        buf[index] = (byte) block;

        // The CRC covers everything from byte 2 up to the two trailing bytes, so the block byte
        // must be set first.
        int crc = CRC16_Check(buf);
        String str = String.format("%04x", crc);
        byte[] bytes = hexStringToByte(str);

        // The CRC is stored low byte first: 0x1234 formats as "1234", giving bytes 0x12 and 0x34,
        // so buf ends with 0x34, 0x12.
        buf[len - 2] = bytes[1];
        buf[len - 1] = bytes[0];

        return buf;
    }

    /*
     * 工具方法 String 转 byte []
     */
    public static byte[] hexStringToByte(String hex) {

        // Null, empty or blank input gives an empty array, which the six-byte checks reject.
        // Commas are removed first and each remaining pair is parsed in base 16. An odd trailing
        // character is dropped, and a non-hex pair throws NumberFormatException.
        if (hex == null || hex.trim().equals("")) {
            return new byte[0];
        }

        if (hex.contains(",")) {
            hex = hex.replaceAll(",", "");
        }

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            String subStr = hex.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /*
     * 工具方法 byte [] 转 逗号分隔的十六进制 String
     */
    private String bytes2HexString(byte[] b, int len) {
        // Each of the first len bytes becomes two uppercase hex digits and a comma, trailing comma
        // included; for example, 0x0A and 0xFF give "0A,FF,".
        String ret = "";
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase() + ",";
        }
        return ret;
    }

    /**
     * 校验 数据合法性：从下标 2 开始到除去末尾两个 CRC 字节以外的所有字节做 CRC16 校验
     *
     * @param pszBuf 字符数组
     * @return CRC 值
     */
    private int CRC16_Check(byte[] pszBuf) {

        // CRC-16 with start value 0xFFFF and the reflected polynomial 0xA001, shifted bit by bit
        // from the low end, the Modbus form of CRC-16. Bytes 0 and 1 and the last two bytes are
        // left out.
        int CRCreg = 0xFFFF;
        for (int i = 2; i < pszBuf.length - 2; i++) {
            int bb = pszBuf[i];
            // Adding 256 turns a negative byte into the range 0 to 255; the mask below then
            // changes nothing.
            if (bb < 0) {
                bb += 256;
            }

            int ch = bb & 0xFF;
            CRCreg ^= ch;
            for (int j = 0; j < 8; j++) {
                if ((CRCreg & 0x0001) == 1) {
                    CRCreg = (CRCreg >> 1) ^ 0xA001;
                } else {
                    CRCreg = CRCreg >> 1;
                }
            }
        }
        CRCreg = CRCreg & 0xFFFF;
        return CRCreg;
    }

    /**
     * Log label for a mode; unknown modes give an empty string.
     */
    private String getName(int mode) {
        switch (mode) {
            case MODE_FIND:
                return "寻卡";
            case MODE_SELECT:
                return "选卡";
            case MODE_READ:
                return "读卡";
        }
        return "";
    }

    /**
     * Index of the status byte in identity card reply frames, compared with 0x9F, 0x90 and 0x41.
     */
    private final static int byid_StatusIndex = 0x09;
    /**
     * Offset of the 256 text bytes in the repacked slaveByte.
     */
    private final static int byid_RecDataIndex = 0x0E;
}
