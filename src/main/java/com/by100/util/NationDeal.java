/*
 * Maps a numeric nation code to its Chinese name. Codes 1 to 56 are looked up in a fixed table, 97
 * and 98 have their own names, and every other code gives an empty string.
 */
package com.by100.util;

/**
 * Desc: 民族代码（GB 3304）转民族名称<br/>
 */
public class NationDeal {

    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Desc: 民族代码转名称<br/>
     *
     * @param code 身份证上的民族代码
     * @return 民族名称，表外代码返回空串
     */
    public static String decodeNation(int code) {
        // The table is indexed from zero, so code 1 gives 汉 and code 2 gives 蒙古. Codes 0,
        // negatives, 57 to 96 and 99 or more fall through to the empty string.
        if (code >= 1 && code <= NATIONS.length) {
            return NATIONS[code - 1];
        } else if (code == 97) {
            return "其他";
        } else if (code == 98) {
            return "外国血统中国籍人士";
        }
        return "";
    }
}
