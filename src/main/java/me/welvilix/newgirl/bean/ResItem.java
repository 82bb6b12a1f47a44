/*
 * Plain data holder for one resource entry. Every field is read and written through a getter and
 * setter with no checks. An entry never set keeps null strings, false flags and zero numbers,
 * including a scale of 0.
 */
package me.welvilix.newgirl.bean;

/**
 * One entry of a group in the resource json.
 */
public class ResItem {
    /**
     * Held as text, unlike lock and hide, and passed through unchanged.
     */
    private String canSwipe;
    private String fileName;
    private String id;
    private String maskFile;
    private String thumbFile;
    private boolean lock;
    private boolean hide;
    /**
     * A double, while x, y and rotation are whole numbers.
     */
    private double scale;
    private int x;
    private int y;
    private int rotation;

    public String getCanSwipe() {
        return canSwipe;
    }

    public void setCanSwipe(String canSwipe) {
        this.canSwipe = canSwipe;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMaskFile() {
        return maskFile;
    }

    public void setMaskFile(String maskFile) {
        this.maskFile = maskFile;
    }

    public String getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
