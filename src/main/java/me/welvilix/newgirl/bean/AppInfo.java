/*
 * Plain data holder filled through setters. The id and order fields can be written but have no
 * getter here, so only the name, desc and the two URLs are read back.
 */
package me.welvilix.newgirl.bean;

/**
 * One recommended app from the apps list.
 */
public class AppInfo {
    private int id;
    private String name;
    private String desc;
    private String apkUrl;
    private String imgUrl;
    /**
     * Kept as text rather than a number.
     */
    private String order;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
