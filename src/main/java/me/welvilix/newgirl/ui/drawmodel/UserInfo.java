/*
 * Holds the signed-in user's number, account and nick, and serialises them as a JSON object with
 * the keys id, account and nick.
 */
package me.welvilix.newgirl.ui.drawmodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user; id is the server's userNum.
 */
public class UserInfo {
    private final int id;
    private final String account;
    private final String nick;

    public UserInfo(int id, String account, String nick) {
        this.id = id;
        this.account = account;
        this.nick = nick;
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The form SharedPreferenceUtil.readUserInfo reads back.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        // If put throws, the stack trace is printed and the object built so far is still returned;
        // a null account or nick leaves its key out.
        try {
            json.put("id", id);
            json.put("account", account);
            json.put("nick", nick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
