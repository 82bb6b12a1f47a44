package me.welvilix.newgirl.ui.drawmodel;

import android.graphics.RectF;

/**
 * Where one part type is drawn in a picture: its rectangle, shifted down by otPix pixels (up when
 * negative).
 */
public class ItemModel {
    private final DrawItemType type;
    private final RectF rectF;
    private int otPix;

    public ItemModel(DrawItemType type, RectF rectF) {
        this.type = type;
        this.rectF = rectF;
    }

    public DrawItemType getType() {
        return type;
    }

    public RectF getRectF() {
        RectF rf = new RectF(rectF);
        rf.offset(0, otPix);
        return rf;
    }

    public void setOtPix(int otPix) {
        this.otPix = otPix;
    }
}
