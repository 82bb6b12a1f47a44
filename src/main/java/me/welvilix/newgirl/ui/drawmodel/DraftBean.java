package me.welvilix.newgirl.ui.drawmodel;

/**
 * A row of tb_draft: save_id is also the creation time in ms, thumb the picture's path, flag 1
 * while it still has to be uploaded.
 */
public class DraftBean {
    public long save_id;
    public String thumb;
    public int flag;

    public DraftBean(long save_id, String thumb, int flag) {
        this.save_id = save_id;
        this.thumb = thumb;
        this.flag = flag;
    }
}
