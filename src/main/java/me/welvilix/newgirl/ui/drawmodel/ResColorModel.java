package me.welvilix.newgirl.ui.drawmodel;

/**
 * A colour choice of a group; id -1 is "no colour".
 */
public class ResColorModel {
    public final int id;
    public final int color;

    public ResColorModel(int id, int color) {
        this.id = id;
        this.color = color;
    }
}
