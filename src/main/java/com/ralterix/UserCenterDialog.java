/*
 * Looks up the user's account on a worker thread by posting the Android ID as JSON to the server's
 * /diyp/user endpoint. It then passes one of three result tasks to the UI thread: the account
 * fields, a server error or a network error. The layout and view ids are package-visible
 * constants.
 */
package com.ralterix;

import android.app.Activity;

import com.elrevik.diypi.plugin.http.HttpUtils;
import com.xwtv.diyp.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TMT;
import unnamed.crack;

/**
 * The user's account, asked from the app's server and shown in a dialog.
 */
public class UserCenterDialog {
    static final int LAYOUT_ID = R.layout.user_center;
    static final int ID_USER_ID = R.id.user_id;
    static final int ID_USER_NAME = R.id.user_name;
    static final int ID_USER_GROUP = R.id.user_group;
    static final int ID_USER_REGTIME = R.id.user_regtime;
    static final int ID_USER_EXPIRE = R.id.user_expire;
    static final int ID_USER_DAYS = R.id.user_days;
    static final int ID_CONTACT_WECHAT = R.id.contact_wechat;

    final Activity activity;

    public UserCenterDialog(Activity activity) {
        this.activity = activity;
    }

    /** Asks the server in the background, then shows the account or what went wrong. */
    public void show() {
        new Thread(() -> {
            Runnable task;
            try {
                JSONObject request = new JSONObject();
                request.put("androidid", TMT.androidId);
                // TMT.androidId and crack.TMUrlHost must already be set, as MyApplication does at
                // start.
                HttpURLConnection connection = HttpUtils.connect(crack.TMUrlHost + "/diyp/user", request.toString());
                // Any status other than 200 is treated as a server error, without reading the
                // body.
                if (connection.getResponseCode() != 200) {
                    task = new UserCenterServerErrorTask(this);
                } else {
                    JSONObject user = new JSONObject(new String(HttpUtils.readBody(connection), StandardCharsets.UTF_8));
                    // Every field except wechat is required: a missing one throws JSONException
                    // and leads to the server-error task. A missing wechat becomes an empty
                    // string.
                    task = new UserCenterInfoTask(this, user.getString("username"), user.getString("group"),
                            user.getString("expireTime"), user.getString("regTime"), user.getInt("id"),
                            user.getInt("days"), user.optString("wechat"));
                }
                connection.disconnect();
            } catch (IOException e) {
                // The exception is passed on so the network-error task can use it.
                task = new UserCenterNetworkErrorTask(this, e);
            } catch (JSONException e) {
                task = new UserCenterServerErrorTask(this);
            }
            // The task chosen on the handled paths above runs on the UI thread.
            activity.runOnUiThread(task);
        }).start();
    }
}
