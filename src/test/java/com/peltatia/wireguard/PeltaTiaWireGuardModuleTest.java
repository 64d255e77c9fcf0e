/*
 * Drives PeltaTiaWireGuardModule under Robolectric the way the uni-app host would. Each test calls
 * a module method with results::add as the callback, then takes the answer from the results queue
 * with next(), so answers are read in the order the module gave them. Consent to set up a VPN
 * starts refused. A test grants it either by setting ShadowVpnService's prepare result to null
 * before connecting or by answering the consent activity through onActivityResult. Traffic is
 * injected with ShadowGoBackend.passTraffic, and tearDown disconnects VpnController.get() so a
 * tunnel left up by one test cannot leak into the next.
 */
package com.peltatia.wireguard;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.peltatia.wireguard.stubs.ShadowGoBackend;
import com.wireguard.android.backend.GoBackend;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PeltaTiaWireGuardModuleTest {

    /**
     * Every callback pushes its result here, and next() waits up to 30 seconds so an answer
     * delivered later is still caught.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private Activity activity;
    private PeltaTiaWireGuardModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new PeltaTiaWireGuardModule();
        // The consent activity the module starts is observed on this same Activity through
        // shadowOf(activity), so the instance must wrap it.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        Robolectric.buildService(GoBackend.VpnService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        VpnController.get().disconnect();
    }

    private JSONObject next() throws InterruptedException {
        // Returns null after 30 seconds with no answer, so the caller fails on a null access
        // instead of hanging.
        return (JSONObject) results.poll(30, SECONDS);
    }

    private void connect(String config) throws Exception {
        JSONObject options = new JSONObject();
        // A null config means the wg0.conf file in the working directory, decoded with the
        // platform's default charset.
        options.put("config", config == null ? new String(Files.readAllBytes(Paths.get("wg0.conf"))) : config);
        module.connect(options, results::add);
    }

    /** Connects with wg0.conf, answering the consent dialog with resultCode. */
    private JSONObject connectAnswering(int resultCode) throws Exception {
        connect(null);
        // The requestCode of the activity started for result is handed back unchanged, as the host
        // would do.
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Granting also sets the prepare result to null, so a later permission check sees consent
        // as given.
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        module.onActivityResult(consent.requestCode, resultCode, null);
        return next();
    }

    private boolean connected() throws InterruptedException {
        module.isConnected(null, results::add);
        return next().getBooleanValue("connected");
    }

    private String stats() throws InterruptedException {
        module.getStats(null, results::add);
        JSONObject s = next();
        // Flattens the answer to "connected up/down totalUp/totalDown", for example "true 20/5
        // 120/305", so one assertEquals checks all five fields.
        return s.get("connected") + " " + s.get("uploadSpeed") + "/" + s.get("downloadSpeed")
                + " " + s.get("totalUp") + "/" + s.get("totalDown");
    }

    @Test
    public void connectAsksConsentThenConnectsOrFails() throws Exception {
        // The first dialog is refused, so the second connect asks for consent again; this time it
        // succeeds, with an answer holding only success.
        assertEquals("用户未授权 VPN 权限", connectAnswering(Activity.RESULT_CANCELED).getString("error"));
        assertFalse(connected());
        assertEquals("{\"success\":true}", connectAnswering(Activity.RESULT_OK).toJSONString());
        assertTrue(connected());
    }

    @Test
    public void connectWithConsentGivenStartsNoActivity() throws Exception {
        // With consent already given, connect answers at once and starts no consent activity.
        ShadowVpnService.setPrepareResult(null);
        connect(null);
        assertTrue(next().getBooleanValue("success"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(connected());
    }

    @Test
    public void connectRejectsBadConfigs() throws Exception {
        // A whitespace-only config is rejected before any consent is asked.
        connect(" \n");
        assertEquals("WireGuard 配置为空", next().getString("error"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Consent is granted here so that the unparsable key is what makes this connect fail.
        ShadowVpnService.setPrepareResult(null);
        connect("[Interface]\nPrivateKey = not-a-key\n");
        JSONObject out = next();
        assertFalse(out.getBooleanValue("success"));
        assertNotNull(out.getString("error"));
        assertFalse(connected());
    }

    @Test
    public void getStatsGivesBytesSincePreviousRefreshAndTotalsUntilDisconnect() throws Exception {
        connectAnswering(Activity.RESULT_OK);
        // The first refresh after connect reports all traffic so far as both speed and total: 100
        // sent shows as up, 300 received as down.
        ShadowGoBackend.passTraffic(100, 300);
        assertEquals("true 100/300 100/300", stats());
        // Speeds are deltas since the previous getStats (120-100=20 up, 305-300=5 down), while
        // totals keep growing; a call with no new traffic gives 0/0.
        ShadowGoBackend.passTraffic(20, 5);
        assertEquals("true 20/5 120/305", stats());
        assertEquals("true 0/0 120/305", stats());

        module.disconnect(null, results::add);
        assertEquals("{\"success\":true}", next().toJSONString());
        // After disconnect the totals read zero too, and a second disconnect with nothing up still
        // answers success.
        assertEquals("false 0/0 0/0", stats());
        module.disconnect(null, results::add);
        assertEquals("{\"success\":true}", next().toJSONString());
    }

    @Test
    public void needsVpnPermissionFollowsConsent() {
        // VpnService.prepare returning null means no consent dialog is needed, which is how the
        // prepare result toggles this check.
        assertTrue(VpnController.needsVpnPermission(activity));
        ShadowVpnService.setPrepareResult(null);
        assertFalse(VpnController.needsVpnPermission(activity));
    }
}
