/*
 * Exposes WireGuard tunnel control to uni-app JavaScript. connect checks the config text and asks
 * Android for VPN consent when it is needed, then hands the config to the shared VpnController on
 * a worker thread. When consent is required, the callback and options are parked in two fields
 * until onActivityResult collects them, so only one consent request is tracked at a time. Every
 * reply is a JSON object with a success flag. Failures add an error message, and the status calls
 * add the tunnel figures.
 */
package com.peltatia.wireguard;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * PeltaTia WireGuard UniModule  (uni-app 插件)
 *
 * 方法列表：
 *  - connect(options, callback)      options: { config:string }
 *  - disconnect(options, callback)
 *  - getStats(options, callback)     返回 { connected, uploadSpeed, downloadSpeed, totalUp, totalDown }
 *  - isConnected(options, callback)  返回 { connected }
 */
public class PeltaTiaWireGuardModule extends UniModule {

    private static final String TAG = "PeltaTia";
    private static final int REQ_VPN = 10086;

    /**
     * Callback of the connect call that is waiting on the VPN consent dialog, or null when nothing
     * is waiting. It is cleared in onActivityResult before it is answered, so each parked request
     * gets at most one result.
     */
    private UniJSCallback pendingCallback;
    private JSONObject pendingOptions;

    /* ---------- connect ---------- */

    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback) {
        // This method runs on the UI thread because the consent dialog has to be launched from the
        // Activity.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) {
            invokeError(callback, "无法获取 Activity");
            return;
        }
        String config = options == null ? null : options.getString("config");
        if (config == null || config.trim().isEmpty()) {
            invokeError(callback, "WireGuard 配置为空");
            return;
        }

        // VpnService.prepare returns null once the app already holds VPN consent, which lets the
        // connect go straight ahead. Otherwise it returns the intent for the system consent
        // dialog.
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent != null) {
            // 需要授权：先拉起授权，再 connect
            // An earlier request still waiting on the dialog is answered before it is replaced.
            invokeError(pendingCallback, "已被新的连接请求取代");
            pendingOptions = options;
            pendingCallback = callback;
            activity.startActivityForResult(prepareIntent, REQ_VPN);
        } else {
            doConnect(config, callback);
        }
    }

    /* ---------- disconnect ---------- */

    @UniJSMethod(uiThread = false)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        try {
            VpnController.get().disconnect();
            invokeSuccess(callback, null);
        } catch (Exception e) {
            Log.e(TAG, "disconnect failed", e);
            invokeError(callback, e.getMessage() == null ? "断开失败" : e.getMessage());
        }
    }

    /* ---------- getStats ---------- */

    @UniJSMethod(uiThread = false)
    public void getStats(JSONObject options, UniJSCallback callback) {
        // Stats are refreshed on every call, so uploadSpeed and downloadSpeed are byte counts
        // since the previous getStats or connect. They are not per-second rates unless the
        // JavaScript side polls once a second.
        VpnController vpn = VpnController.get();
        vpn.refreshStats();
        JSONObject out = new JSONObject();
        out.put("success", true);
        out.put("connected", vpn.isConnected());
        out.put("uploadSpeed", vpn.getUploadSpeed());
        out.put("downloadSpeed", vpn.getDownloadSpeed());
        out.put("totalUp", vpn.getTotalUp());
        out.put("totalDown", vpn.getTotalDown());
        if (callback != null) callback.invoke(out);
    }

    /* ---------- isConnected ---------- */

    @UniJSMethod(uiThread = false)
    public void isConnected(JSONObject options, UniJSCallback callback) {
        JSONObject out = new JSONObject();
        out.put("success", true);
        // This reads only the tunnel state and leaves the speed snapshot that getStats depends on
        // untouched.
        out.put("connected", VpnController.get().isConnected());
        if (callback != null) callback.invoke(out);
    }

    /* ---------- 授权回调 ---------- */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored here.
        if (requestCode == REQ_VPN) {
            // Both fields are copied and cleared before anything else. This ensures a later result
            // or a new connect can never answer this request a second time.
            UniJSCallback cb = pendingCallback;
            JSONObject opts = pendingOptions;
            pendingCallback = null;
            pendingOptions = null;
            if (cb == null) return;
            if (resultCode == Activity.RESULT_OK) {
                // The options were checked in connect before they were parked, so the config read
                // here has already passed the empty check.
                String config = opts == null ? null : opts.getString("config");
                doConnect(config, cb);
            } else {
                invokeError(cb, "用户未授权 VPN 权限");
            }
        }
    }

    /* ---------- 工具 ---------- */

    private void doConnect(String config, UniJSCallback callback) {
        // VpnController.connect blocks until the tunnel is up and holds its lock the whole time,
        // so it runs off the calling thread. As a result, the callback is invoked from this worker
        // thread, not the UI thread.
        new Thread(() -> {
            try {
                VpnController.get().connect(mUniSDKInstance.getContext(), config);
                invokeSuccess(callback, null);
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                invokeError(callback,
                        e.getMessage() == null ? "连接失败" : e.getMessage());
            }
        }).start();
    }

    private void invokeSuccess(UniJSCallback callback, JSONObject data) {
        if (callback == null) return;
        // A non-null data object is changed in place when success is added to it. Every shown
        // caller passes null.
        JSONObject out = data == null ? new JSONObject() : data;
        out.put("success", true);
        callback.invoke(out);
    }

    private void invokeError(UniJSCallback callback, String msg) {
        if (callback == null) return;
        JSONObject out = new JSONObject();
        out.put("success", false);
        out.put("error", msg);
        callback.invoke(out);
    }
}
