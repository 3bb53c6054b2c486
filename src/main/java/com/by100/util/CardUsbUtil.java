/*
 * Drives a card reader through a CH34x USB-serial driver using two command families. The
 * 0xAA-prefixed frames find, select and read a resident ID card: ReadCard goes findCard →
 * selectCard → readCardInfo, which checks reply headers with preGetDataLen and turns the text
 * block into an IDCard after IDCReaderSDK.Init and unpack both succeed. The 0x02 0x02 frames run
 * the antenna, the chip type and IC card block reads, writes and key changes; byte_Check stamps
 * the block and a Modbus CRC into shared command arrays in place. passWord stores the key in
 * usedPassWord, and readICdata and writeICpassword later use it, so it must be called first.
 */
package com.by100.util;

import android.os.Environment;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.by100.util.optimize.ConvertUtil;
import com.byid.android.IDCard;
import com.ivsign.android.IDCReader.IDCReaderSDK;

/**
 * 身份证阅读器操作类
 */
public class CardUsbUtil {
	private static final String TAG = "CardUsbUtil";
	/**
	 * USB超时设置
	 */
	private static final int TIME_OUT = 2000;
	/**
	 * 寻卡
	 */
	private static final int MODE_FIND = 0;
	/**
	 * 选卡
	 */
	private static final int MODE_SELECT = 1;
	/**
	 * 读卡
	 */
	private static final int MODE_READ = 2;

	/**
	 * Ten text fields cut from the card by readCardInfo; slot 1 is then replaced by a sex label
	 * and slot 2 by the nation name.
	 */
	String[] decodeInfo = new String[10];
	/**
	 * Upper-case hex of the 1024 fingerprint bytes (2048 characters) when the reply carries them,
	 * otherwise empty; handed to IDCard.setFp.
	 */
	String zwString = "";
	private CH34xUARTDriver driver;
	/**
	 * Shared reply buffer. getStartProtocol and unifyUsbRead overwrite it from index 0, and
	 * readCardInfo fills it chunk by chunk. Bytes past the current reply keep values from earlier
	 * replies.
	 */
	private byte[] recData = new byte[2321];
	byte[] xData = new byte[2321];
	/**
	 * 指纹数据
	 */
	byte[] zwData = new byte[1024];
	/**
	 * 寻卡
	 */
	byte[] cmd_find = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x01,
			(byte) 0x22 };
	/**
	 * 选卡
	 */
	byte[] cmd_selt = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x20, (byte) 0x02,
			(byte) 0x21 };
	/**
	 * 卡照片头像
	 */
	byte[] cmd_read = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x01,
			(byte) 0x32 };
	/**
	 * 卡指纹
	 */
	byte[] cmd_zw = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			(byte) 0x69, (byte) 0x00, (byte) 0x03, (byte) 0x30, (byte) 0x10,
			(byte) 0x23 };
	/**
	 * ID卡芯片序列号
	 */
	byte[] cmd_IDuid = { 0x02, 0x02, 0x03, 0x00, 0x01, 0x03, 0x52, (byte) 0xB0,
			(byte) 0xCD };
	/**
	 * 关闭天线
	 */
	byte[] antennaClose = { 0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x00,
			(byte) 0xA1, (byte) 0x93 };
	/**
	 * 开启天线
	 */
	byte[] antennaOpen = { 0x02, 0x02, 0x03, 0x00, 0x0C, 0x01, 0x01,
			(byte) 0x60, 0x53 };
	/**
	 * 设置为TypeB模式
	 */
	byte[] cmd_icTypeB = { 0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42,
			(byte) 0x60, 0x63 };
	/**
	 * TypeA模式
	 */
	byte[] cmd_icChipA = { 0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x41, 0x20, 0x62 };
	/**
	 * TypeB模式
	 */
	byte[] cmd_icChipB = { 0x02, 0x02, 0x03, 0x00, 0x08, 0x01, 0x42, 0x20, 0x62 };
	/**
	 * 读ID
	 */
	byte[] cmd_icID = { 0x02, 0x02, 0x03, 0x00, 0x12, 0x02, 0x52, 0x40,
			(byte) 0x98 };
	/**
	 * 验证密码
	 */
	byte[] cmd_icPassWord = { 0x02, 0x02, 0x0A, 0x00, 0x07, 0x02, 0x60, 0x08,
			0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x5A, (byte) 0xC7 };
	/**
	 * 写入数据
	 */
	byte[] cmd_icWrite = { 0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x08, 0x12,
			0x34, 0x56, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22,
			0x22, 0x22, 0x78, 0x09, 0x16, 0x72 };
	/**
	 * 读取数据
	 */
	byte[] cmd_icRead = { 0x02, 0x02, 0x03, 0x00, 0x08, 0x02, 0x08,
			(byte) 0xE1, 0x64 };
	/**
	 * 修改密码 最后两位为CRC
	 */
	byte[] cmd_icWritePassWord = { 0x02, 0x02, 0x13, 0x00, 0x09, 0x02, 0x0E,
			(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
			(byte) 0xAA, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			0x68, 0x24 };
	/**
	 * 存储正确的密码
	 */
	private String usedPassWord = "";
	/**
	 * Created on the first successful read and reused, so every later success overwrites the same
	 * instance and returns it again.
	 */
	private IDCard idCard;
	/**
	 * Length of the last reply in the IC methods; it may be negative or zero when nothing was
	 * read.
	 */
	private int datalen;
	/**
	 * Set only by findCard. When ReadCard skips straight to readCardInfo, the logged times still
	 * count from the last findCard.
	 */
	private long startTime;
	/**
	 * Set true only after a successful unpack. Every failure path in readCardInfo clears it, so
	 * the next ReadCard starts over with findCard.
	 */
	private boolean mFlagReadSuccess = false;//是否读卡成功
	
	/**
	 * The driver may be null. Only ReadCard checks for that; the other public methods call
	 * driver.isConnected() directly.
	 */
	public CardUsbUtil(CH34xUARTDriver driver) {
		this.driver = driver;
	}

	/**
	 * 打开 关闭 打开RF天线 设置为TYPE_B模式
	 * 
	 * @return
	 */
	public boolean getStartProtocol() {
		// Returns true only if all three replies pass the check. An interrupted sleep returns
		// false.
		try {
			boolean mValidate = false;
			// Each step waits 100 ms for the reply and requires byte 5 of it to be 0x20. The
			// sequence stops at the first other value or a missing reply.
			driver.WriteData(antennaOpen, antennaOpen.length);
			Thread.sleep(100);
			int len = driver.ReadData(recData, recData.length);
			if (len > 5 && recData[5] == 0x20) {
				mValidate = true;
			} else {
				mValidate = false;
				return mValidate;
			}
			driver.WriteData(antennaClose, antennaClose.length);
			Thread.sleep(100);
			len = driver.ReadData(recData, recData.length);
			if (len > 5 && recData[5] == 0x20) {
				mValidate = true;
			} else {
				mValidate = false;
				return mValidate;
			}
			driver.WriteData(cmd_icTypeB, cmd_icTypeB.length);
			Thread.sleep(100);
			len = driver.ReadData(recData, recData.length);
			if (len > 5 && recData[5] == 0x20) {
				mValidate = true;
			} else {
				mValidate = false;
				return mValidate;
			}
			return mValidate;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 写读指令合并 
	 * 
	 * @return
	 */
	private synchronized boolean unifyUsbRead(int mode) {
		// Polls the driver every 50 ms until a read returns bytes or TIME_OUT (2000 ms) passes.
		// Only that first chunk is used before the header is checked. Any exception, or a header
		// that fails, gives false.
		boolean mFlag = false;
		try {
			long beginTime = System.currentTimeMillis();
			int len = -1;
			while (true) {
				if (System.currentTimeMillis() - beginTime < TIME_OUT) {
					len = driver.ReadData(recData, recData.length);
					if (len > 0) {
						break;
					}
				} else {
					break;
				}
				Thread.sleep(50);
			}
			if (len > 0) {
				len = preGetDataLen(recData,mode);
				if (len > 0) {
					mFlag = true;
					// Logs the whole 2321-byte buffer, including bytes past this reply.
					Log.i(TAG, getName(mode) + ":" + ConvertUtil.toHexString1(recData, recData.length));
				}
			} 
			
		} catch (Exception e) {
			Log.i(TAG,getName(mode).concat(" read Exception ~")); 
		}
		return mFlag;
	}
	
	/**
	 * 预获取数据长度
	 * @param rxBuffer
	 * @param mode
	 * @return
	 */
	public synchronized int preGetDataLen(byte[] rxBuffer, int mode) {
		// Requires the prefix AA AA AA 96 69. Byte 9 must then be 0x9F for MODE_FIND, or 0x90 for
		// MODE_SELECT and MODE_READ. Returns 7 on a match and 0 otherwise, also for an unknown
		// mode. The length test checks the array size, not the number of bytes received.
		int receivedMinLength = 7;
		switch (mode) {
		case MODE_FIND:
			if (rxBuffer != null && rxBuffer.length >= 11
					&& rxBuffer[0] == (byte) 0xAA && rxBuffer[1] == (byte) 0xAA
					&& rxBuffer[2] == (byte) 0xAA && rxBuffer[3] == (byte) 0x96
					&& rxBuffer[4] == (byte) 0x69 && rxBuffer[9] == (byte) 0x9F) {
				return receivedMinLength;
			}
			Log.i(TAG,getName(mode).concat("校验回包失败~ ")); 
			break;
		case MODE_SELECT:
			if (rxBuffer != null && rxBuffer.length >= 11
					&& rxBuffer[0] == (byte) 0xAA && rxBuffer[1] == (byte) 0xAA
					&& rxBuffer[2] == (byte) 0xAA && rxBuffer[3] == (byte) 0x96
					&& rxBuffer[4] == (byte) 0x69 && rxBuffer[9] == (byte) 0x90) {
				return receivedMinLength;
			}
			Log.i(TAG,getName(mode).concat("校验回包失败~ ")); 
			break;
		case MODE_READ:
			if (rxBuffer != null && rxBuffer.length >= 11
					&& rxBuffer[0] == (byte) 0xAA && rxBuffer[1] == (byte) 0xAA
					&& rxBuffer[2] == (byte) 0xAA && rxBuffer[3] == (byte) 0x96
					&& rxBuffer[4] == (byte) 0x69 && rxBuffer[9] == (byte) 0x90) {
				return receivedMinLength;
			}
			Log.i(TAG,getName(mode).concat("校验回包失败~ ")); 
			break;
		}
		return 0;
	}
	/**
	 * 寻卡操作
	 * @return
	 */
	private synchronized IDCard findCard() {
		// Resets startTime for the timing logs. A find reply that fails the check returns null
		// without trying select.
		Log.i(TAG,"开始写入寻卡指令"); 
		startTime = System.currentTimeMillis();
		driver.WriteData(cmd_find, cmd_find.length);
		if(unifyUsbRead(MODE_FIND)){
			Log.i(TAG,"寻卡成功,开始选卡 时间=" + (System.currentTimeMillis() - startTime) + " ms"); 
			return selectCard();
		}
		return null;
	}
	/**
	 * 选卡操作
	 * @return
	 */
	private synchronized IDCard selectCard() {
		Log.i(TAG,"开始写入选卡指令"); 
		// Runs only after a validated find reply; a failed select returns null.
		driver.WriteData(cmd_selt, cmd_selt.length);
		if(unifyUsbRead(MODE_SELECT)){
			Log.i(TAG,"选卡成功,开始读卡 时间=" + (System.currentTimeMillis() - startTime) + " ms"); 
			return readCardInfo();
		}
		return null;
	}
	/**
	 * 读卡操作
	 * @return
	 */
	private synchronized IDCard readCardInfo() {
		// Sends cmd_zw and appends each chunk to recData from offset 0. The loop ends on a
		// complete reply (flag true), on a byte 9 of 0x41, or on TIME_OUT; only flag true goes on
		// to parse.
		driver.WriteData(cmd_zw, cmd_zw.length);
		int recLen = 0;
		try {
			int curLen = 0;
			int len = -1;
			long beginTime = System.currentTimeMillis();
			boolean flag = false;
			while (true) {
				if (System.currentTimeMillis() - beginTime < TIME_OUT) {
					// copyLen clamps at the space left in recData, so curLen never passes 2321 and
					// any extra bytes are dropped.
					byte[] buf = new byte[2400];
					len = driver.ReadData(buf, buf.length);
					if (len > 0) {
						int copyLen = Math.min(len, recData.length - curLen);
						System.arraycopy(buf, 0, recData, curLen, copyLen);
						curLen += copyLen;
					}
					if (len > 0 && (recData != null && recData.length > 10)
							&& recData[9] == (byte) 0x41) {
						break;
					}
					if (recLen == 0 && curLen >= 11) {
						recLen = preGetDataLen(recData,MODE_READ);
					}
					// The reply is complete at 1295 bytes and the header's length plus 7 (2321
					// with the fingerprint). The loop polls without pausing until then or until
					// TIME_OUT.
					if (curLen >= 1295 && curLen >= ((recData[5] & 0xFF) << 8 | (recData[6] & 0xFF)) + 7) {
						flag = true;
						break;
					}
				} else {
					break;
				}
			}
			if (flag) {
				Log.i(TAG,"读卡的结果:" + ConvertUtil.toHexString1(recData, recData.length)); 
				Log.i(TAG,"返回的长度dataLen=" + curLen + "时间=" + (System.currentTimeMillis() - startTime) + " ms"); 
				byte[] data = new byte[2400];
				// Skips recData[14] and recData[15], so data holds the 14-byte header followed
				// directly by the 256 text and 1024 photo bytes, 1294 bytes in all.
				System.arraycopy(recData, 0, data, 0, 14);
				System.arraycopy(recData, 16, data, 14, 1280);
				// A high length byte of 0x09 means the reply holds at least 2311 bytes. The
				// fingerprint at offsets 1296 to 2319 then fits inside the 2321-byte buffer.
				if (recData[5] == 0x09) {
					zwString = "";
					System.arraycopy(recData, 1296, zwData, 0, 1024);
					zwString = bytes2HexString(zwData, 1024);
				} else {
					zwString = "";
				}
				// The completion test above ignores byte 9, so the status byte is checked here.
				if (data[9] == (byte) 0x90) {
					byte[] userInfo = new byte[256];
					System.arraycopy(data, 14, userInfo, 0, 256);
					// 256 bytes decode to 128 UTF-16 characters, and the substrings below index
					// those characters. A shorter string throws and lands in the outer catch,
					// which clears mFlagReadSuccess.
					String unicodeStr = new String(userInfo, "UTF-16LE");
					String user = new String(unicodeStr.getBytes("UTF-8"));
					decodeInfo[0] = user.substring(0, 15);// 姓名
					decodeInfo[1] = user.substring(15, 16);// 性别
					decodeInfo[2] = user.substring(16, 18);// 民族
					decodeInfo[3] = user.substring(18, 26);// 出生日期
					decodeInfo[4] = user.substring(26, 61);// 住址
					decodeInfo[5] = user.substring(61, 79);// 身份证号
					decodeInfo[6] = user.substring(79, 94);// 签发机关
					decodeInfo[7] = user.substring(94, 102);// 有效开始日期
					decodeInfo[8] = user.substring(102, 110);// 有效截止日期
					decodeInfo[9] = user.substring(110, 128);
					// Any code other than "1" becomes the second label, including blanks or
					// unexpected values.
					if (decodeInfo[1].equals("1")) {
						decodeInfo[1] = "男";
					} else {
						decodeInfo[1] = "女";
					}
					try {
						// The nation code is parsed as a number for NationDeal.decodeNation; a
						// code that is not numeric, or a lookup that throws, leaves an empty
						// string.
						int nation = Integer.parseInt(decodeInfo[2]);
						decodeInfo[2] = NationDeal.decodeNation(nation);
					} catch (Exception e) {
						decodeInfo[2] = "";
					}
					try {
						// Parsing requires Init to return 0 and unpack to return 1. Any other
						// result, or an exception, returns null with the flag cleared.
						int authenticate = IDCReaderSDK.Init();// 接口初始化
						if (authenticate == 0) {
							byte[] head = new byte[1384];
							// Copies 1297 bytes although only 1294 were filled, so the last 3
							// bytes given to unpack are zero.
							System.arraycopy(data, 0, head, 0, 1297);
							byte[] ld = { 0x05, 0x00, 0x01, 0x00, 0x5b, 0x03,
									0x33, 0x01, 0x5a, (byte) 0xb3, 0x1e, 0x00 };
							authenticate = IDCReaderSDK.unpack(head, ld);
							if (authenticate == 1) {// 解包成功
								if(idCard==null){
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

								// Only a path under external storage is stored here; the IDCard
								// receives no image bytes from this method.
								idCard.setIdPhoto(Environment
										.getExternalStorageDirectory()
										+ "/wltlib/zp.bmp");
								idCard.setFp(zwString);
								mFlagReadSuccess = true;
								Log.i(TAG,"读卡成功，拼装数据=" + (System.currentTimeMillis() - startTime) + " ms"); 
								return idCard;
							} else {
								mFlagReadSuccess = false;
								Log.i(TAG,"IDCReaderSDK.unpack 失败"); 
							}

						} else {
							mFlagReadSuccess = false;
							Log.i(TAG,"IDCReaderSDK init 失败"); 
						}
					} catch (Exception e) {
						mFlagReadSuccess = false;
						Log.i(TAG,"读卡解析发生异常"); 
					}
				} else {
					mFlagReadSuccess = false;
					Log.i(TAG,"身份证长度太小 < 1294 ,第九位不等于 -112 "); 
				}
			} else {
				Log.i(TAG,"读卡超时~ "); 
				mFlagReadSuccess = false;
			}
		} catch (Exception e) {
			mFlagReadSuccess = false;
			Log.i(TAG,"读卡 read Exception ~"); 
		}
		return null;

	}
	
	/**
	 * 对外接口：获取身份证内容
	 * @return
	 */
	public synchronized IDCard ReadCard() {
		// After a successful read, the next call sends the read command directly without find and
		// select. If that fails, the flag is cleared so the following call begins again at
		// findCard.
		if (driver == null) {
			Log.i(TAG,"驱动为空，停止寻卡"); 
			return null;
		}
		if(mFlagReadSuccess){
			return readCardInfo();
		}else{
			return findCard();
		}
	}

	/**
	 * 验证身份证卡
	 * 
	 * @return
	 */
	public boolean getValidate() {
		// Opens the antenna and checks byte 5 of the reply. The array is fresh, so a reply shorter
		// than 6 bytes leaves that byte zero and gives false.
		byte[] data = new byte[999];
		try {
			if (driver.isConnected()) {
				driver.WriteData(antennaOpen, antennaOpen.length);
				Thread.sleep(100);
				int len = driver.ReadData(data, data.length);
				if (len > 0 && data[5] == 0x20) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 得到ID卡的序列号
	 * 
	 * @return
	 */
	public String getIDUid() {
		// Closes then opens the antenna, each reply needing byte 5 = 0x20, then sends cmd_IDuid.
		// The reply needs byte 2 = 0x0B and at least 17 bytes. Example: len 17 copies 8 bytes from
		// offset 5 and returns 16 hex characters. Any other outcome returns the fixed 16-character
		// fallback.
		byte[] data = new byte[999];
		if (driver.isConnected()) {
			try {
				driver.WriteData(antennaClose, antennaClose.length);
				Thread.sleep(100);
				driver.ReadData(data, data.length);
				if (data[5] == 0x20) {
					Thread.sleep(100);
					driver.WriteData(antennaOpen, antennaOpen.length);
					Thread.sleep(100);
					int len = driver.ReadData(data, data.length);
					if (len > 5 && data[5] == 0x20) {
						Thread.sleep(100);
						driver.WriteData(cmd_IDuid, cmd_IDuid.length);
						Thread.sleep(200);
						len = driver.ReadData(data, data.length);
						if (data[2] == 0x0B && len - 9 >= 8) {
							byte[] idUid = new byte[len - 9];
							System.arraycopy(data, 5, idUid, 0, len - 9);
							return bytes2HexString(idUid, 8);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return "0000000000000000";
	}

	/**
	 * 设置IC卡的模式 A\B
	 */
	public void typeIC(int type) {

		// The first three commands are written without reading their replies. type 0 then sends
		// cmd_icChipA and type 1 sends cmd_icChipB; any other value sends nothing more.
		byte[] data = new byte[999];
		try {
			if (driver.isConnected()) {
				driver.WriteData(antennaClose, antennaClose.length);
				Thread.sleep(100);
				driver.WriteData(antennaOpen, antennaOpen.length);
				Thread.sleep(100);
				driver.WriteData(cmd_icTypeB, cmd_icTypeB.length);
				Thread.sleep(100);
				if (type == 0) {
					driver.WriteData(cmd_icChipA, cmd_icChipA.length);
					Thread.sleep(100);
					driver.ReadData(data, data.length);
				} else if (type == 1) {
					driver.WriteData(cmd_icChipB, cmd_icChipB.length);
					Thread.sleep(100);
					driver.ReadData(data, data.length);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取ID号
	 * 
	 * @return
	 */
	public String idIC() {
		// Byte 6 of the reply is taken as the ID length and must be 4 to 10. That many bytes from
		// offset 7 are returned as 8 to 20 hex characters; otherwise the result is null.
		byte[] data = new byte[999];
		try {
			if (driver.isConnected()) {
				driver.WriteData(cmd_icID, cmd_icID.length);
				Thread.sleep(50);
				datalen = driver.ReadData(data, data.length);
				Log.i(TAG,"IC卡 读取=" + ConvertUtil.toHexString1(data, datalen)); 
				byte lenID = data[6];
				if (lenID >= 4 && lenID <= 10) {
					byte[] id = new byte[99];
					System.arraycopy(data, 7, id, 0, lenID);
					Log.i(TAG,"IC卡 读取 成功=" + ConvertUtil.toHexString1(id, datalen)); 
					return bytes2HexString(id, lenID);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 校验密码
	 * 
	 * @return
	 */
	public boolean passWord(int address, String passWord) {
		// usedPassWord is stored before the key is checked, so a rejected key still replaces the
		// stored one.
		usedPassWord = passWord;
		if (passWord.equals("")
				|| passWord.equals("00000000000000000000000000000000"))
			usedPassWord = "FFFFFFFFFFFF";
		byte[] key = hexStringToByte(usedPassWord);
		// The key must be exactly 12 hex digits (6 bytes); otherwise nothing is sent.
		if (key.length != 6)
			return false;
		byte[] data = new byte[999];
		// The key goes into bytes 8 to 13 of the shared template. byte_Check then writes address*4
		// at index 7 and the CRC into the last two bytes.
		System.arraycopy(key, 0, cmd_icPassWord, 8, 6);
		byte[] command = byte_Check(cmd_icPassWord, 7, address, true);
		try {
			if (driver.isConnected() && command != null) {
				Thread.sleep(100);
				driver.WriteData(command, command.length);
				Thread.sleep(100);
				datalen = driver.ReadData(data, data.length);
				// Success needs exactly a 7-byte reply with byte 4 equal to zero.
				if (datalen == 7 && data[4] == 0x00) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 读取ID卡数据 16个字节
	 * 
	 * @param address
	 *            块地址 0 1 2 3
	 * @return
	 */
	public String readICdata(int address) {
		byte[] data = new byte[999];
		// Writes the block address at index 6 of cmd_icRead and refreshes its CRC.
		byte[] command = byte_Check(cmd_icRead, 6, address, false);
		try {
			if (driver.isConnected() && command != null) {
				Thread.sleep(50);
				driver.WriteData(command, command.length);
				Thread.sleep(50);
				datalen = driver.ReadData(data, data.length);
				if (data[4] == 0x00 && datalen > 20) {
					byte[] blockData = new byte[99];
					// Blocks 3, 7, 11 and so on (every fourth) return the stored key string
					// instead of reply bytes. Other blocks return 16 bytes from offset 5 as 32 hex
					// characters.
					if ((address + 1) % 4 == 0) {
						return usedPassWord;
					}
					Log.i(TAG,"USB读取IC数据=" + ConvertUtil.toHexString1(data, data.length));
					System.arraycopy(data, 5, blockData, 0, 16);
					return bytes2HexString(blockData, 16);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return "00000000000000000000000000000000";
	}

	/**
	 * 写ID卡数据
	 * 
	 * @param block
	 *            扇区 0 1 2 3
	 * @param wdata
	 *            写入的数据
	 * @return
	 */
	public boolean writeICdata(int block, String wdata) {
		byte[] data = new byte[99];
		// Only the first 16 decoded bytes are copied into the command, so any bytes after the 16th
		// are not sent.
		byte[] wBytes = hexStringToByte(wdata);
		// Shorter data is zero-padded to 16 bytes, as the serial classes do.
		System.arraycopy(wBytes, 0, data, 0, wBytes.length);
		System.arraycopy(data, 0, cmd_icWrite, 7, 16);
		byte[] recvdata = new byte[999];
		// The 16 data bytes go into indices 7 to 22 of cmd_icWrite, and the block number goes into
		// index 6 before the CRC is computed.
		byte[] command = byte_Check(cmd_icWrite, 6, block, false);
		try {
			if (driver.isConnected() && command != null) {
				Thread.sleep(50);
				driver.WriteData(command, command.length);
				Thread.sleep(50);
				datalen = driver.ReadData(recvdata, recvdata.length);
				if (recvdata[4] == 0x00 && datalen >= 7) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 改写密码
	 * 
	 * @param block
	 * @return
	 */
	public boolean writeICpassword(int block, String newPassWord) {
		byte[] newKey = hexStringToByte(newPassWord);
		if (newKey.length != 6)
			return false;
		// usedPassWord must hold the 6-byte key set by passWord; before any passWord call it is
		// empty and this returns false.
		byte[] old = hexStringToByte(usedPassWord);
		if (old.length != 6)
			return false;
		// The old key fills indices 17 to 22 and the new key 7 to 12. Indices 13 to 16 keep their
		// template values.
		System.arraycopy(old, 0, cmd_icWritePassWord, 17, 6);
		System.arraycopy(newKey, 0, cmd_icWritePassWord, 7, 6);
		try {
			if (driver.isConnected()) {
				byte[] command = byte_Check(cmd_icWritePassWord, 6, block,
						false);
				byte[] data = new byte[999];
				Thread.sleep(50);
				driver.WriteData(command, command.length);
				Thread.sleep(50);
				datalen = driver.ReadData(data, data.length);
				if (datalen == 7 && data[4] == 0x00) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * CRC检验
	 * 
	 * @param buf
	 * @return
	 */
	private byte[] byte_Check(byte[] buf, int index, int block,
			boolean isPass) {
		// For passWord the block is a sector, turned into its first block: sector 2 becomes
		// block 8.
		if (isPass) {
			block = block * 4;
		}
		// Writes block into buf[index] and computes the CRC over the frame. The low CRC byte is
		// stored before the high byte. Example: CRC 0x1A2B formats as "1a2b", so buf[len-2] = 0x2B
		// and buf[len-1] = 0x1A. The caller's template array itself is changed and returned.
		int len = buf.length;
		buf[index] = (byte) block;
		String hex = String.format("%04x", CRC16_Check(buf));
		byte[] crcByte = hexStringToByte(hex);
		buf[len - 2] = crcByte[1];
		buf[len - 1] = crcByte[0];
		return buf;
	}

	/**
	 * 16进制字符串转换为Byte数组
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] hexStringToByte(String hex) {

		// Null or blank input gives an empty array. An odd length drops the final digit, so "0A1"
		// gives {0x0A}. A non-hex pair throws NumberFormatException.
		if (hex == null || hex.trim().equals(""))
			return new byte[0];
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length() / 2; i++) {
			String subStr = hex.substring(i * 2, i * 2 + 2);
			bytes[i] = (byte) Integer.parseInt(subStr, 16);
		}
		return bytes;
	}

	/**
	 * 将字节转换为16进制字符串
	 * 
	 * @param src
	 * @return
	 */
	private String bytes2HexString(byte[] src, int len) {
		// Two upper-case digits per byte for the first len bytes; len larger than src.length
		// throws.
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			String hex = Integer.toHexString(0xFF & src[i]);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			stringBuilder.append(hex.toUpperCase());
		}
		return stringBuilder.toString();
	}

	/**
	 * 验证Modbus
	 * 
	 * @param data
	 * @return
	 */
	private int CRC16_Check(byte[] data) {
		// Modbus CRC-16 (initial value 0xFFFF, reflected polynomial 0xA001). It skips the first
		// two bytes of the frame and the last two, which are the CRC slots themselves.
		int crc = 0xFFFF;// 初始值
		for (int i = 2; i < data.length - 2; i++) {
			int bytedata = data[i];
			if (bytedata < 0)
				bytedata += 256;
			crc = crc ^ (bytedata & 0xff);
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) == 1) {
					crc = (crc >> 1) ^ 0xA001;
				} else
					crc = crc >> 1;
			}
		}
		crc = crc & 0xffff;
		return crc;
	}

	/**
	 * Logs space-separated upper-case hex under the tag "cmd".
	 */
	public static void printHexString(byte[] b) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			stringBuilder.append(hex.toUpperCase());
			stringBuilder.append(" ");
		}
		Log.i("cmd", stringBuilder.toString());
	}

	/**
	 * Builds lowercase hex. Code 0 returns characters 10 to 25 (bytes 5 to 12). Code 1 reads byte
	 * 6: 04 returns bytes 7 to 10 and 07 returns bytes 7 to 13. Any other case returns "", a null
	 * or empty array returns null, and a too-short array throws.
	 */
	public static String bytesToHexString(byte[] b, int code) {
		StringBuilder sb = new StringBuilder();
		if (b != null && b.length > 0) {
			for (int i = 0; i < b.length; i++) {
				int v = b[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					sb.append(0);
				}
				sb.append(hv);
			}
			if (code == 0) {
				return sb.substring(10, 26);
			} else if (code == 1) {
				if (sb.substring(12, 14).equals("04")) {
					return sb.substring(14, 22);
				} else if (sb.substring(12, 14).equals("07")) {
					return sb.substring(14, 28);
				}
			}
		} else {
			return null;
		}
		return "";
	}
	
	/**
	 * Label used only in log messages; an unknown mode gives an empty label.
	 */
	private String getName(int mode){
		String info = "";
		switch (mode) {
		case MODE_FIND:
			info = "寻卡";
			break;
		case MODE_SELECT:
			info = "选卡";
			break;
		case MODE_READ:
			info = "读卡";
			break;
		}
		return info;
	}

}
