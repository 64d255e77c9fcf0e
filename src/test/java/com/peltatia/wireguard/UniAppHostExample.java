/*
 * Runs the plug-in's JavaScript-facing sequence once as a test and prints each answer. It connects
 * with the file named by wg.config, then calls isConnected and getStats. It then injects wg.sent
 * and wg.received bytes, calls getStats twice more, and finishes with disconnect and a final
 * isConnected. Each module call is followed by one print that takes the next queued result, so
 * calls and printed lines stay paired in order.
 */
package com.peltatia.wireguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.peltatia.wireguard.stubs.ShadowGoBackend;
import com.wireguard.android.backend.GoBackend;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the uni-app host for the plug-in under Robolectric and prints each callback.
 * mvn -q test -Dtest=UniAppHostExample -Dwg.config=wg0.conf -Dwg.sent=4096 -Dwg.received=20000
 * (-Dwg.consent=deny refuses the VPN consent dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * One callback serves all calls, so results land in the shared queue in the order the module
     * answered.
     */
    private final UniJSCallback callback = results::add;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PeltaTiaWireGuardModule module = new PeltaTiaWireGuardModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        Robolectric.buildService(GoBackend.VpnService.class).create();
        // Robolectric starts as a device whose user has not yet let this app set up a VPN.

        JSONObject options = new JSONObject();
        // The config is read as UTF-8 from the path in wg.config; without that property Paths.get
        // receives null and the run fails here.
        options.put("config", new String(Files.readAllBytes(Paths.get(System.getProperty("wg.config"))),
                StandardCharsets.UTF_8));
        module.connect(options, callback);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // consent is null when connect started no activity, which leaves nothing to answer.
        if (consent != null) {
            boolean granted = !"deny".equals(System.getProperty("wg.consent"));
            // The prepare result is set to null before answering, so the grant holds for later
            // permission checks.
            if (granted) ShadowVpnService.setPrepareResult(null);
            module.onActivityResult(consent.requestCode,
                    granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        print("connect");
        module.isConnected(null, callback);
        print("isConnected");
        module.getStats(null, callback);
        print("getStats");
        // A missing wg.sent or wg.received counts as 0, and the next getStats shows the bytes as
        // speed and total, for example 4096 up and 20000 down.
        ShadowGoBackend.passTraffic(Long.getLong("wg.sent", 0), Long.getLong("wg.received", 0));
        module.getStats(null, callback);
        print("getStats");
        // This refresh has no new traffic, so it shows speeds of 0 with unchanged totals.
        module.getStats(null, callback);
        print("getStats");
        module.disconnect(null, callback);
        print("disconnect");
        module.isConnected(null, callback);
        print("isConnected");
    }

    private void print(String method) throws InterruptedException {
        // Prints null if no answer came within 30 seconds instead of hanging.
        System.out.println(method + " " + results.poll(30, TimeUnit.SECONDS));
    }
}
