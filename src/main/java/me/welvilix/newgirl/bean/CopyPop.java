package me.welvilix.newgirl.bean;

/**
 * The bubble of a CopyModel, screen independent: left, top, width and height are fractions of
 * the screen width and height. id is the bubble item's id; text is the written text (WRITE).
 */
public class CopyPop {
    public String id;
    public String type;
    public String text;
    public float degrees;
    public boolean convert;
    public float left;
    public float top;
    public float width;
    public float height;
}
