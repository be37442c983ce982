/*
 * Handles login state. Two methods post credentials as JSON to remote endpoints on new threads and
 * hand the raw response back through a Handler. The rest keep a login record in the private
 * "login" preferences file and copy it into the MyMsg singleton. setIsLoginTrue writes the record
 * and then calls setLoginData to fill MyMsg. isLogin refills MyMsg from the stored record when the
 * login flag is set, and setIsLoginFalse clears the record.
 */
package com.alnemex.newstarway.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alnemex.newstarway.constants.MyMsg;

import org.json.JSONObject;

public class UserUtil {
    private static final String TAG = "UserUtil";
    private static final String USERNAMEFLAG = "u";
    private static final String USERPASSWORDFLAG = "p";
    private static final String THIRDLOGINSIGNFLAG = "third";
    private static final String THIRDLOGINUIDFLAG = "uid";
    private static final String THIRDLOGINTOKENLOGIN = "token";
    private static final String THIRDLOGINEXPIREDFLAG = "expired";

    private static final String LOGIN_SP_TXT = "login";

    /**
     * 登录
     *
     * @param userName 用户名
     * @param passWord 密码
     * @param h        回调handler 并且把结果放入msg的obj中 对应what为1
     */
    public static void login(final String userName, final String passWord,
                             final Handler h) {


        // The request runs off the calling thread, and the result always arrives as what = 1 with
        // the response string in obj. On any exception the same what = 1 is sent with a null obj,
        // so the handler must treat a null obj as failure.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    JSONObject obj = new JSONObject();
                    // The body uses the keys "u" and "p", for example {"u":"name","p":"secret"}.
                    obj.put(USERNAMEFLAG, userName);
                    obj.put(USERPASSWORDFLAG, passWord);

                    String result = HttpUtil.execute(
                            "https://data.example/api/phone_login", obj.toString(),
                            null, 0, 0);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    h.sendMessage(msg);
                } catch (Exception e) {
                    h.sendEmptyMessage(1);
                }

            }
        }).start();

    }


    /**
     * 三方登录
     *
     * @param thirdSign    三方平台标识
     * @param thirdUid     三方uid
     * @param thirdToken   三方token
     * @param thirdExpired 过期时间
     * @param h            回调handler 并且把结果放入msg的obj中 对应what为1
     */
    public static void thirdLogin(final String thirdSign, final String thirdUid, final String thirdToken, final String thirdExpired,
                                  final Handler h) {
        // Same flow as login, with a body keyed "third", "uid", "token" and "expired", and the
        // same what = 1 and null-obj failure rule.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    JSONObject obj = new JSONObject();
                    obj.put(THIRDLOGINSIGNFLAG, thirdSign);
                    obj.put(THIRDLOGINUIDFLAG, thirdUid);
                    obj.put(THIRDLOGINTOKENLOGIN, thirdToken);
                    obj.put(THIRDLOGINEXPIREDFLAG, thirdExpired);

                    String result = HttpUtil.execute(
                            "https://data.example/api/third_login", obj.toString(),
                            null, 0, 0);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    h.sendMessage(msg);
                } catch (Exception e) {
                    h.sendEmptyMessage(1);
                }

            }
        }).start();
    }


    public static boolean isLogin(Context context) {
        boolean result = false;
        SharedPreferences sp = context.getSharedPreferences(LOGIN_SP_TXT,
                Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        String header = sp.getString("header", "");
        String id = sp.getString("id", "");
        String name = sp.getString("name", "");
        String k = sp.getString("key", "");
        // The result is true only when the stored flag is true and setLoginData succeeds; as a
        // side effect MyMsg is refilled from preferences.
        if (isLogin) {
            boolean getdata = setLoginData(context);
            if (getdata) {
                result = true;
            }
        }
        return result;
    }

    public static void setIsLoginTrue(Context context, String k, String id,
                                      String header, String type, String name) {
        SharedPreferences sp = context.getSharedPreferences(LOGIN_SP_TXT,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // clear() removes the previous account's fields, including any stored type, before the new
        // set is written.
        editor.clear();
        editor.putBoolean("login", true);
        editor.putString("key", k);
        editor.putString("id", id);
        editor.putString("header", header);
        editor.putString("type", type);
        editor.putString("name", name);
        editor.commit();
        // After the commit, MyMsg is refreshed from the values just written.
        setLoginData(context);
    }

    public static boolean setLoginData(Context context) {
        boolean result = false;
        SharedPreferences sp = context.getSharedPreferences(LOGIN_SP_TXT,
                Context.MODE_PRIVATE);
        String header = sp.getString("header", "");
        String id = sp.getString("id", "");
        String k = sp.getString("key", "");
        String name = sp.getString("name", "");
        String type = sp.getString("type", "");
        // With "" as the default, a missing key yields an empty string rather than null, so absent
        // values pass this check and empty strings are copied into MyMsg.
        if (id != null && k != null) {
            MyMsg.getInstance().setHeader(header);
            MyMsg.getInstance().setId(id);
            MyMsg.getInstance().setKey(k);
            MyMsg.getInstance().setName(name);
            MyMsg.getInstance().setType(type);
            result = true;
        }
        return result;

    }

    public static void setIsLoginFalse(Activity context) {
        FileUtil.delectMsgfile();
        SharedPreferences sp = context.getSharedPreferences(LOGIN_SP_TXT,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // The whole file is cleared first and then only login = false is stored, so isLogin
        // returns false afterwards.
        editor.clear();
        editor.commit();
        // The editor is reused after commit, and the second commit stores the false flag alone.
        editor.putBoolean("login", false);
        editor.commit();
    }

}
