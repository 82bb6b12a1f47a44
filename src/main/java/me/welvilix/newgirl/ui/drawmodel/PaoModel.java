package me.welvilix.newgirl.ui.drawmodel;

/**
 * A placed bubble (one row of tb_PAO_2). left/top/width/height are the content box in screen
 * pixels, right/bottom the margins to the parent's edges. For WRITE, id is the written text.
 */
public class PaoModel {
    public long save_id;
    public int index;
    public String id;
    public String degrees;
    public String type;
    public int top;
    public int left;
    public int bottom;
    public int right;
    public int width;
    public int height;
    public boolean convert;
    public boolean hasPao;

    public PaoModel() {
    }

    public PaoModel(String id, int index, String degrees, String type, int top, int left, int bottom, int right,
            int width, int height) {
        this.id = id;
        this.index = index;
        this.degrees = degrees;
        this.type = type;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.width = width;
        this.height = height;
    }
}
