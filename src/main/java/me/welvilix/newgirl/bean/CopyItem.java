package me.welvilix.newgirl.bean;

/**
 * One part of a CopyModel: the type name, the chosen item's id and its vertical offset in pixels
 * of a 1920 px high screen.
 */
public class CopyItem {
    public String type;
    public String subId;
    public float offset;
}
