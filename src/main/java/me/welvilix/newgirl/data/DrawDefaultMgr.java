package me.welvilix.newgirl.data;

import android.app.Activity;

import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;

/**
 * Default drawings of one style: getRandom makes one from a random visible item of each group.
 */
public class DrawDefaultMgr {
    private final String style;
    private final List<GroupModel> groups;

    public DrawDefaultMgr(Activity activity, String style) {
        this.style = style;
        // the groups built for the style being drawn
        groups = DrawResourceMgr.itemTypes;
    }

    /**
     * Null when no style is built.
     */
    public CopyModel getRandom() {
        if (groups == null) {
            return null;
        }
        CopyModel cm = new CopyModel();
        cm.style = DrawResourceMgr.RES_STYLE_JXD.equals(style) ? 1 : 0;
        for (GroupModel group : groups) {
            List<Item> list = group.getResList();
            if (list.isEmpty()) {
                continue;
            }
            CopyItem ci = new CopyItem();
            ci.type = group.getType().getTypeName();
            ci.subId = list.get((int) (Math.random() * list.size())).id;
            cm.data.add(ci);
        }
        return cm;
    }
}
