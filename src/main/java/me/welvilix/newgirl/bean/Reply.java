/*
 * Holds one reply with its id, text, like count, mykey, author fields and a creation time in
 * milliseconds. Id, like count and mykey each have an int setter and a text setter; the text
 * setter stores 0 for empty or non-int text. compareTo sorts newest first by createtime alone.
 * equals and hashCode are not overridden, so two replies are equal only when they are the same
 * object.
 */
package me.welvilix.newgirl.bean;

import android.text.TextUtils;

public class Reply implements Comparable<Reply> {
    private int id;
    private String content;
    private int likeNum;
    private int mykey;
    private long createtime; //单位毫秒
    private String uid;
    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getId() {
        return id;
    }

    /**
     * Example: "15" stores 15, while null, "" or "abc" store 0, so an id of 0 can mean either
     * missing or unreadable input.
     */
    public void setId(String id) {
        if (TextUtils.isEmpty(id)){
            this.id = 0;
        }else {
            try {
                this.id = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                this.id = 0;
            }
        }

    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(String likeNum) {
        if (TextUtils.isEmpty(likeNum)){
            this.likeNum = 0;
        }else {
            try {
                this.likeNum = Integer.parseInt(likeNum);
            } catch (NumberFormatException e) {
                this.likeNum = 0;
            }
        }

    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getMykey() {
        return mykey;
    }

    public void setMykey(String mykey) {
        if (TextUtils.isEmpty(mykey)){
            this.mykey = 0;
        }else {
            try {
                this.mykey = Integer.parseInt(mykey);
            } catch (NumberFormatException e) {
                this.mykey = 0;
            }
        }
    }

    public void setMykey(int mykey) {
        this.mykey = mykey;
    }

    public long getCreatetime() {
        return createtime;
    }

    /**
     * Converts seconds to milliseconds, so "60" becomes 60000. Empty or bad text takes the current
     * time, so the reply sorts as newest.
     */
    public void setCreatetime(String createtime) {
        if (TextUtils.isEmpty(createtime)){
            this.createtime = System.currentTimeMillis();
        }else {
            try {
                this.createtime = Long.parseLong(createtime)*1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.createtime = System.currentTimeMillis();
            }
        }

    }
    public void setCreatetime(long createtime) {
        this.createtime = createtime ;
    }

    @Override
    public int compareTo(Reply o) {
        // Newer first: a reply at 5000 ms compared with one at 3000 ms returns -1.
        return getCreatetime()>o.getCreatetime()?-1:(getCreatetime()==o.getCreatetime()?0:1);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
