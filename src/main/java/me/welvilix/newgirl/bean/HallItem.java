/*
 * Holds one list entry: title, image, path, category, author fields, like, comment and view
 * counts, and a creation time in milliseconds. Each count, the category and mykey have a setter
 * that parses text and stores 0 when the text is empty or not an int, so raw string data can be
 * copied in without checks. Equality and hashing depend on the category and one key, while
 * compareTo orders by creation time alone, newest first. It is Serializable, but the transient
 * imgData is left out and comes back null after deserialization.
 */
package me.welvilix.newgirl.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class HallItem implements Serializable,Comparable<HallItem> {
    private String title;
    private String image;
    private String path;
    private int category;
    private String uid;
    private String version;
    private String userId;
    private int markup;
    private String userNick;
    private String js;
    /**
     * Key used by equals and hashCode for category 0. It is set only from text, so every value
     * that fails to parse becomes 0, and all such category-0 items are equal to one another.
     */
    private int mykey;
    private int likeNum;
    private int commentsNum;
    private int viewNum;
    private long createtime;//单位毫秒
    private transient CopyModel imgData;


    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    private long updatetime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getMarkup() {
        return markup;
    }

    public void setMarkup(int markup) {
        this.markup = markup;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public String getJs() {
        return js;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public int getMykey() {
        return mykey;
    }

    /**
     * TextUtils.isEmpty covers both null and "". Example: "42" stores 42, while "4.2", " 42" or
     * "3000000000" make parseInt throw NumberFormatException and store 0.
     */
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

    public String  getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    /**
     * Stores the value as given with no range check, unlike the text overload, which maps bad
     * input to 0.
     */
    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentsNum() {
        return commentsNum;
    }

    public void setCommentsNum(String commentsNum) {
        if (TextUtils.isEmpty(commentsNum)){
            this.commentsNum = 0;
        }else {
            try {
                this.commentsNum = Integer.parseInt(commentsNum);
            } catch (NumberFormatException e) {
                this.commentsNum = 0;
            }
        }

    }

    public void setCommentsNum(int commentsNum) {
        this.commentsNum = commentsNum;
    }

    public int getViewNum() {
        return viewNum;
    }

    public void setViewNum(String viewNum) {
        if (TextUtils.isEmpty(viewNum)){
            this.viewNum = 0;
        }else {
            try {
                this.viewNum = Integer.parseInt(viewNum);
            } catch (NumberFormatException e) {
                this.viewNum = 0;
            }
        }
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public long getCreatetime() {
        return createtime;
    }

    /**
     * Takes milliseconds directly; the text overload below expects seconds and multiplies by 1000.
     */
    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    /**
     * Treats the text as seconds, so "1500" becomes 1500000 ms. Empty or unparsable text falls
     * back to the current time instead of 0, so such an item sorts as newest under compareTo.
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

    public CopyModel getImgData() {
        return imgData;
    }

    public void setImgData(CopyModel imgData) {
        this.imgData = imgData;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCategory(String category){
        if (TextUtils.isEmpty(category)){
            this.category = 0;
        }else {
            try {
                this.category = Integer.parseInt(category);
            } catch (NumberFormatException e) {
                this.category = 0;
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Items of different categories are never equal. Category 0 compares mykey and category 1
     * compares title (two null titles are equal). Any other category, or an object that is not a
     * HallItem, gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HallItem){
            HallItem hi = (HallItem) o ;
            if (hi.getCategory()== 0){
                // Example: two category-0 items with mykey 7 are equal even when their titles,
                // paths and counts differ.
                return category == 0 && mykey == hi.getMykey();
            }else if (hi.getCategory() == 1){
                return category == 1 && TextUtils.equals(title, hi.title);
            }
        }else {
            return false;
        }
        return false;
    }

    /**
     * Category 0 hashes mykey, category 1 hashes the title (0 when null), and every other category
     * hashes to -1.
     */
    @Override
    public int hashCode() {
        // Matches equals: equal items share a category and key, so they hash alike. Items of other
        // categories all land on -1, which is allowed because equals never matches them.
        return category == 0?mykey:(category == 1?(title == null?0:title.hashCode()):-1);
    }

    @Override
    public int compareTo(HallItem o) {
        // Returns -1 when this item is newer: createtime 2000 against 1000 gives -1, so sorting a
        // list puts 2000 first. Only createtime is compared, so two items with the same time
        // compare as 0 even when equals is false.
        return getCreatetime()>o.getCreatetime()?-1:(getCreatetime()==o.getCreatetime()?0:1);
    }
}
