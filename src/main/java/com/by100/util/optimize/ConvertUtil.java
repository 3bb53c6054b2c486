/*
 * Holds two helpers that turn bytes into hex text for logs and hex text back into bytes. The
 * parsing helper only delegates to CardProtUtil2.
 */
package com.by100.util.optimize;

import com.by100.util.CardProtUtil2;

/**
 * Desc: 十六进制与字节数组的转换<br/>
 */
public class ConvertUtil {

    /**
     * Desc: 前 len 个字节转为以空格分隔的大写十六进制文本（日志用）<br/>
     */
    public static String toHexString1(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        // The length is clamped to the array size, so a len larger than b.length cannot overrun
        // it. A len of zero or less gives an empty string.
        for (int i = 0; i < Math.min(len, b.length); i++) {
            // The mask turns a negative byte into 0 to 255, so -1 prints as FF. The trim drops the
            // final space, so {0x0A, 0xFF} gives "0A FF".
            sb.append(String.format("%02X ", b[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Desc: 十六进制文本转字节数组，大小写均可<br/>
     */
    public static byte[] hex2byte(String hex) {
        return CardProtUtil2.hexStringToByte(hex);
    }
}
