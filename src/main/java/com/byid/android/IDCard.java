/*
 * Carries one identity card's details as plain strings. A reader fills it through the setters and
 * the screen reads it back through the getters. There is no validation or formatting here: each
 * getter returns exactly what was last set, or null if nothing was set.
 */
package com.byid.android;

/**
 * Desc: 身份证信息<br/>
 */
public class IDCard {

    /**
     * The screen calls trim() on the name, address and office. A reader must therefore set those
     * three before the card is shown.
     */
    private String idName;      // 姓名
    private String idSex;       // 性别
    private String idNation;    // 民族
    /**
     * Dates are kept as text exactly as the reader supplies them. The tests show them as eight
     * digits, for example 19900101.
     */
    private String idDate;      // 出生日期
    private String idAddress;   // 住址
    private String idNum;       // 身份证号
    private String createTime;  // 签发日期
    private String validDate;   // 到期日期
    private String office;      // 发证机关
    /**
     * This is a file path rather than image data. PortCardActivity hands it to
     * BitmapFactory.decodeFile.
     */
    private String idPhoto;     // 照片路径
    private String fp;          // 指纹

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public String getIdSex() {
        return idSex;
    }

    public void setIdSex(String idSex) {
        this.idSex = idSex;
    }

    public String getIdNation() {
        return idNation;
    }

    public void setIdNation(String idNation) {
        this.idNation = idNation;
    }

    public String getIdDate() {
        return idDate;
    }

    public void setIdDate(String idDate) {
        this.idDate = idDate;
    }

    public String getIdAddress() {
        return idAddress;
    }

    public void setIdAddress(String idAddress) {
        this.idAddress = idAddress;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getIdPhoto() {
        return idPhoto;
    }

    public void setIdPhoto(String idPhoto) {
        this.idPhoto = idPhoto;
    }

    /**
     * fp has a setter but no getter, so nothing in this class exposes the value once it is stored.
     */
    public void setFp(String fp) {
        this.fp = fp;
    }
}
