/*
 * Finds the drawing resources (thumbnails and resource files) that are neither bundled in the
 * app's assets nor already known to the image loader, then requests each of them from the server.
 * onStartCommand runs downLoadRes on a new thread. downLoadRes makes two passes: it first collects
 * the items to fetch from two group lists in DrawResourceMgr, then requests both files of each
 * collected item. When the second pass completes, it records the result through
 * SharedPreferenceUtil. The quit field is checked after every item in both passes; returning early
 * that way skips the final record.
 */
package me.welvilix.newgirl.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.MyImageLoader;

public class ResourceService extends Service {

    private MyBinder mBinder = new MyBinder();
    private boolean quit = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downLoadRes();
            }
        }).start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void downLoadRes() {
        Log.d("demo3", "downLoadRes***************************");

        AssetManager aMgr = getAssets();
        MyImageLoader iLoader = new MyImageLoader(this);

        List<GroupModel> resList = new ArrayList<GroupModel>();
        List<Item> downList = new ArrayList<Item>();

        // The group lists read below are only filled after initialisation, so it must run first
        // when DrawResourceMgr reports it is needed.
        if (DrawResourceMgr.needResInit()) {
            DrawResourceMgr.initResource(this);
        }

        resList.addAll(DrawResourceMgr.gmListDy);
        resList.addAll(DrawResourceMgr.gmListJxd);

        for (GroupModel group : resList) {
            for (Item resItem : group.getResList()) {
                String path = resItem.rid;
                String thumb = resItem.thumb;
                boolean flag = false;
                String url;

                // Assets are checked first, and an empty name is skipped. The URL is the server
                // prefix plus the text after the last "/", e.g. "style/a/t1.png" gives "t1.png". A
                // name with no "/" gives lastIndexOf -1, so the whole name is used.
                if (!BitmapUtil.checkThumbByAss(aMgr, thumb) && !TextUtils.isEmpty(thumb)) {
                    url = iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
                    if (!iLoader.isExists(url)) {
                        flag = true;
                    }
                }
                if (!BitmapUtil.checkResByAss(aMgr, path) && !TextUtils.isEmpty(path)) {
                    url = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1);
                    if (!iLoader.isExists(url)) {
                        flag = true;
                    }
                }

                // An item is queued if either its thumb or its resource still needs fetching. HAND
                // groups go to the front, so they are fetched first; the rest keep their list
                // order.
                if (flag) {
                    if (DrawItemType.HAND.equals(group.getType())) {
                        downList.add(0, resItem);
                    } else {
                        downList.add(resItem);
                    }
                }

                if (quit) return;
            }
        }

        String url;
        // Nothing is re-checked here. Once an item is queued, both its thumb and its resource are
        // requested, even if one of them is already present. The value returned by getSrcPath is
        // not used.
        for (Item item : downList) {
            String path = item.rid;
            String thumb = item.thumb;
            if (!TextUtils.isEmpty(thumb)) {
                url = iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
                iLoader.getSrcPath(url);
            }
            if (!TextUtils.isEmpty(path)) {
                url = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1); //最后一个/后面的内容
                iLoader.getSrcPath(url);
            }

            if (quit) return;
        }

        // 结束了，记录数据
        SharedPreferenceUtil.editCacheRes(false);
    }

    /**
     * Every bind gets the same MyBinder instance created with the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class MyBinder extends Binder {
        public void startDownload() {
            new Thread(new Runnable() {
                @Override
                public void run() {

                }
            }).start();
        }
    }
}
