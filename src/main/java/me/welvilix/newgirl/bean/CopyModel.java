package me.welvilix.newgirl.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing as exchanged with the server and the clipboard: style 0 is res_style_dy, any other
 * res_style_jxd; hue is the body hue (359 = grey); pModel is the bubble, or null.
 */
public class CopyModel {
    public int style;
    public int hue;
    public List<CopyItem> data = new ArrayList<CopyItem>();
    public CopyPop pModel;
}
