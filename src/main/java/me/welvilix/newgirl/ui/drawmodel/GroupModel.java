package me.welvilix.newgirl.ui.drawmodel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;

/**
 * One group (tab) of parts: its visible items, its hidden items (reachable only by id, e.g. from
 * an imported picture) and the current choice, kept both as an index (the UI) and as an id (the
 * database). The chosen visible item is the checked one.
 */
public class GroupModel {
    // Changes made while one main-thread message is handled (a click, a swipe, a shuffle) form a
    // batch; rollBack undoes the latest batch only.
    private static int batch;
    private static boolean batchOpen;
    private static final Runnable CLOSE_BATCH = new Runnable() {
        @Override
        public void run() {
            batchOpen = false;
        }
    };
    private final DrawItemType type;
    private final List<Item> resList;
    private final List<Item> hideList;
    private int id;
    private int subIndex;
    private String subId;
    private boolean hide;
    // the choice before this group's change in batch changeBatch
    private int changeBatch = -1;
    private int lastIndex;
    private boolean lastHide;
    private int hue;
    private float offset;
    private ResColorModel colorModel;

    public GroupModel(DrawItemType type, List<Item> resList, int subIndex) {
        this(type, resList, new ArrayList<Item>(), subIndex);
    }

    public GroupModel(DrawItemType type, List<Item> resList, List<Item> hideList, int subIndex) {
        this.type = type;
        this.resList = resList;
        this.hideList = hideList;
        apply(subIndex, false);
    }

    private void select(int index, boolean hidden) {
        if (!batchOpen) {
            batchOpen = true;
            batch++;
        }
        new Handler(Looper.getMainLooper()).post(CLOSE_BATCH);
        if (changeBatch != batch) {
            changeBatch = batch;
            lastIndex = subIndex;
            lastHide = hide;
        }
        apply(index, hidden);
    }

    private void apply(int index, boolean hidden) {
        subIndex = index;
        hide = hidden;
        List<Item> list = hidden ? hideList : resList;
        subId = index >= 0 && index < list.size() ? list.get(index).id : null;
        for (int i = 0; i < resList.size(); i++) {
            resList.get(i).setCheck(!hidden && i == index);
        }
    }

    public DrawItemType getType() {
        return type;
    }

    public List<Item> getResList() {
        return resList;
    }

    public List<Item> getHideList() {
        return hideList;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        select(subIndex, false);
    }

    public String getSubId() {
        return subId;
    }

    /**
     * Looks the id up among the visible items, then the hidden ones. An id found in neither (null
     * included, unless an item has no id) selects the first visible item.
     */
    public void setSubId(String subId) {
        for (int i = 0; i < resList.size(); i++) {
            if (TextUtils.equals(subId, resList.get(i).id)) {
                select(i, false);
                return;
            }
        }
        for (int i = 0; i < hideList.size(); i++) {
            if (TextUtils.equals(subId, hideList.get(i).id)) {
                select(i, true);
                return;
            }
        }
        select(0, false);
    }

    /**
     * True when the current choice is a hidden item: subIndex then indexes getHideList().
     */
    public boolean isHide() {
        return hide;
    }

    /**
     * Null when no item has this id.
     */
    public Item getItemById(String itemId) {
        for (Item item : resList) {
            if (TextUtils.equals(itemId, item.id)) {
                return item;
            }
        }
        for (Item item : hideList) {
            if (TextUtils.equals(itemId, item.id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Goes back to the choice before the latest batch of changes (whose images failed to load),
     * if this group changed in it; a second call changes nothing.
     */
    public void rollBack() {
        if (changeBatch == batch) {
            changeBatch = -1;
            apply(lastIndex, lastHide);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * 0..359; 359 is the grey mode.
     */
    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    /**
     * Vertical shift of the part in screen pixels.
     */
    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setColorModel(ResColorModel colorModel) {
        this.colorModel = colorModel;
    }

    /**
     * Drawable of the group's tab.
     */
    public int getTabRes() {
        return type.tabRes;
    }
}
