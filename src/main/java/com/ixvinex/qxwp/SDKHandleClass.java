/*
 * Bridges calls between the game's script side and Android. Most entry points take a JSON string,
 * turn it into a map with getAttachParamDic, may add fields, and send the map back through
 * clientCall. clientCall escapes the map into a nativeClientCall("...") script that runs on the
 * game thread. The other entry points return a {"value": ...} JSON string at once through
 * clientCallDirect. init must run before the rest, since it fills the static activity and context
 * fields that they read; a query URL found by onOpenUrl or getQuery is kept in the activity's
 * "openUrl" preference for later getQuery calls.
 */
package com.ixvinex.qxwp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHandleClass {
    static private String TAG = "SDKHandleClass";

    /**
     * Ignores its input and returns {"value":"AdjustTrackEventOK"}.
     */
    public static String AdjustTrackEvent(String in){
        return clientCallDirect("AdjustTrackEventOK");
    }
    /**
     * The package name returned here is a fixed string, not read from the context.
     */
    public static String GetBudleID(String in) {
        Log.d(TAG, "GetBudleIDcom.qxhd.qxwp");
        return clientCallDirect("com.ixvinex.qxwp");
    }

    /**
     * Replies asynchronously: the input keys, such as a call id, go back with "deviceId" added.
     */
    public static void GetDeviceId(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        param.put("deviceId", getDeviceId());
        SDKHandleClass.clientCall(param);
    }

    /**
     * The version is a fixed string, not read from the package info.
     */
    public static String GetVersion(String in) {
        Log.d(TAG, "1.5.6");
        return clientCallDirect("1.5.6");
    }

    public static void InitGame(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        // Reads "MY_PrivacyAccepted" from the "PlayerPrefs" file; it defaults to false when the
        // key was never written, so isAgree is false on a first run.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean accepted = prefs.getBoolean(PREF_PRIVACY_ACCEPTED, false);
        param.put("isAgree", accepted);
        SDKHandleClass.clientCall(param);
        Log.d(TAG, "InitGame: ");
    }

    public static void LaunchMarket(String in) {
        OpenComment(in);
    }

    public static void OpenComment(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Names the Play Store activity explicitly; if it is not installed, startActivity throws
        // ActivityNotFoundException and the browser fallback runs.
        goToMarket.setClassName("com.android.vending","com.android.vending.AssetBrowserActivity");
        // Needed because context need not be an Activity.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                // Play 商店不可用时改用浏览器打开
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        uri);
                // setData swaps the market URI for the https store page.
                browse.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                context.startActivity(browse);
            } catch (ActivityNotFoundException e1) {
            }
        }
        // Sent whether or not a store or browser opened, so the script side learns only that the
        // call finished.
        SDKHandleClass.clientCall(param);
    }

    public static void logEvent(String in) {
        Map<String, Object> inputParam = getAttachParamDic(in);
        String eventName = (String)inputParam.get("eventName");
        Map<String, Object> parameters = new HashMap<>();
        Bundle bundle = new Bundle();
        try {
            // A missing "parameters" counts as empty. Another type than a JSON object throws
            // ClassCastException, which is not caught.
            JSONObject jsonObject = (JSONObject)inputParam.get("parameters");
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                // getString turns numbers and booleans into their text form.
                parameters.put(key, jsonObject.getString(key));
                bundle.putString(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
        }
        // Runs even when a JSONException stopped the copy, because the catch above swallows it;
        // the reply echoes the input map.
        SDKHandleClass.clientCall(inputParam);
    }

    /**
     * Reports true whatever the input, as {"value":true}.
     */
    public static String loginWithGoogleEnabled(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        return clientCallDirect(true);
    }

    public static void setUserId(String in) {
        Map<String, Object> inputParam = getAttachParamDic(in);
        String userId = (String)inputParam.get("userId");
        // Only echoes the input back to the script side.
        SDKHandleClass.clientCall(inputParam);
    }

    public static void startRecording(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        // Only echoes the input, so the script side receives its callback.
        SDKHandleClass.clientCall(param);
    }

    public static void stopRecording(String in) {
        Map<String, Object> param = getAttachParamDic(in);
        SDKHandleClass.clientCall(param);
    }

    public static void onOpenUrl(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri dataUri = intent.getData();
        String dataStr;
        if (dataUri != null && (dataStr = dataUri.toString()) != null && dataStr.indexOf("coinbeach://query=") > -1) {
            //保存URL
            Map<String, Object> paramDic = new HashMap<String, Object>();
            paramDic.put("callId", "SDKHandleClassgetQuery");
            paramDic.put("queryUrl", dataStr);
            SDKHandleClass.clientCall(paramDic);
            // getPreferences uses a file tied to this activity, the same one getQuery reads; apply
            // writes in the background.
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            preferences.edit().putString("openUrl", dataStr).apply();
        }
    }

    /**
     * Looks for a query URL in order: the stored "openUrl" preference, the launching intent's
     * data, then the clipboard's HTML text. Every path sends one callback; when nothing matches,
     * the input map goes back without "queryUrl".
     */
    public static void getQuery(String in) {
        final Map<String, Object> params = getAttachParamDic(in);
        Log.d("jswrapper" , "openurlwwwww: ");
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String openurl = preferences.getString("openUrl", "");
        Log.d("jswrapper" , "openurl: " + openurl);
        // The stored URL is never removed here, so every later call returns it again until it is
        // overwritten.
        if (openurl != null && openurl.length() > 0) {
            Log.d("jswrapper" , "openurl: " + openurl);
            params.put("queryUrl", openurl);
            SDKHandleClass.clientCall(params);
        } else {
            String dataStr = activity.getIntent().getDataString();
            if (dataStr != null && dataStr.indexOf("coinbeach://query") > -1) {
                //保存URL
                params.put("queryUrl", dataStr);
                SDKHandleClass.clientCall(params);
                preferences.edit().putString("openUrl", dataStr).apply();
            } else {
                // The clipboard is read on the UI thread, so this reply arrives after getQuery has
                // returned.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            //获取剪贴板内容
                            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null && cm.hasPrimaryClip()) {
                                ClipData clipData = cm.getPrimaryClip();
                                ClipData.Item item = clipData.getItemAt(0);
                                // Only the first item's HTML text is used; a plain-text-only clip
                                // gives null, which becomes "" and matches nothing.
                                String text = item.getHtmlText();
                                if (text == null) {
                                    text = "";
                                }
                                String target = null;
                                String[] strarray = text.split("\"");
                                if (strarray != null && strarray.length >= 2) {
                                    if (strarray[1].trim().startsWith("coinbeach://query=")) {
                                        target = strarray[1].trim();
                                    }
                                }
                                if (target != null) {
                                    params.put("queryUrl", target);
                                    SDKHandleClass.clientCall(params);
                                    preferences.edit().putString("openUrl", target).apply();
                                    //清空剪贴板
                                    cm.setPrimaryClip(ClipData.newPlainText("", ""));

                                } else {
                                    SDKHandleClass.clientCall(params);
                                }
                            } else {
                                SDKHandleClass.clientCall(params);
                            }
                    }
                });
            }
        }
    }

    /**
     * Must be called before the other methods; it also fills the androidId cache early.
     */
    static public void init(Activity p_activity, Context p_context) {
        SDKHandleClass.context = p_context;
        SDKHandleClass.activity = p_activity;
        getDeviceId();
    }

    /**
     * Null until init runs; shared by every static method here.
     */
    public static Activity activity;
    public static Context context;
    /**
     * Cache for getDeviceId, filled once per process.
     */
    public static String androidId;

    // 用于从客户端回调脚本函数
    static public void clientCall(Map<String, Object> param) {
        String p_resultSpec = getAttachParamString(param);
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; {"a":"x"} becomes nativeClientCall("{\"a\":\"x\"}");.
        final String script = "nativeClientCall(\"" + p_resultSpec.replaceAll("\\\\","\\\\\\\\").replaceAll("\"","\\\\\"") + "\");";
        Log.d(TAG, "clientCall="+script);
        // evalString runs on the game thread, so clientCall returns before the script executes.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Wraps one value as {"value":...}; if put throws, for example on a NaN double, the result is
     * {}.
     */
    public static String clientCallDirect(Object o) {
        JSONObject result = new JSONObject();
        try {
            result.put("value", o);
        } catch (JSONException e) {
        }
        return result.toString();
    }

    /**
     * Invalid JSON makes the constructor throw before any key is copied, so the result is an empty
     * map.
     */
    static public Map<String, Object> getAttachParamDic(String p_attachParam) {
        Map<String, Object> paramDic = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(p_attachParam);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                paramDic.put(key, obj.get(key));
            }
        } catch (JSONException e) {
        }
        return paramDic;
    }

    static public String getAttachParamString(Map<String, Object> p_attachParamDic) {
        JSONObject obj = new JSONObject(p_attachParamDic);
        return obj.toString();
    }

    /**
     * When no ID is available, falls back to a random ID that lasts only for this process, so it
     * changes on each launch.
     */
    static public String getDeviceId() {
        if (androidId == null) {
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (androidId == null) {
            Random random = new Random();
            androidId = "DeviceIdRandom" + random.nextDouble();
        }
        return androidId;
    }
    static private final String PREF_PRIVACY_ACCEPTED = "MY_PrivacyAccepted";
    static private final String PREFS_NAME = "PlayerPrefs";
    /**
     * Splits text such as "a:1%b:2" into {a=1, b=2}, keeping values as strings; a piece without
     * exactly one colon, such as "c:1:2", is dropped.
     */
    static public Map<String, Object> getParamDictBySlit(String p_attachParam) {
        Map<String, Object> paramDic = new HashMap<String, Object>();
        String[] list = p_attachParam.split("%");
        if (list.length > 0) {
            for(String a : list) {
                String arr[] = a.split(":");
                if (arr.length == 2) {
                    paramDic.put(arr[0], arr[1]);
                }
            }
        }
        return paramDic;
    }
    static private boolean mIsSplashCompleted = false;
}
