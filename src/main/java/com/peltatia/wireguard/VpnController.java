/*
 * Keeps one process-wide WireGuard tunnel and its backend: it turns a config string into a running
 * tunnel, stops it, and tracks its traffic. Every instance method is synchronized on the
 * singleton, so connects, disconnects and stats reads from the module's threads happen one at a
 * time. The backend is created on the first connect and reused after that. The last parsed config
 * is kept because disconnect must pass it again to bring the tunnel down. Traffic figures come
 * from snapshots taken by refreshStats, and the getters only read those snapshots.
 */
package com.peltatia.wireguard;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * VpnController: 对 WireGuard 官方 Backend 的轻量封装，同步/阻塞风格，供 UniModule 调用。
 */
public final class VpnController {

    private static final String TAG = "PeltaTia";
    private static final VpnController INSTANCE = new VpnController();
    public static VpnController get() { return INSTANCE; }

    // 单实例隧道
    private final FlashTunnel tunnel = new FlashTunnel();
    private Backend backend;   // 首次 connect 时创建
    private Config config;

    // 计速快照
    private long lastUp, lastDown;
    /**
     * Bytes moved between the last two refreshStats calls. They are reset to zero on connect, on
     * disconnect, and whenever the tunnel is not up.
     */
    private long uploadSpeed, downloadSpeed;

    private VpnController() {}

    public synchronized boolean isConnected() {
        return tunnel.getState() == Tunnel.State.UP;
    }

    /**
     * 同步 connect，调用线程会被阻塞。
     * 建议从子线程调用。
     * @throws Exception 连接失败时抛异常
     */
    public synchronized void connect(Context context, String conf) throws Exception {
        // The backend outlives any single call, so it is given the application context rather than
        // the Activity passed in by the module.
        Context appCtx = context.getApplicationContext();
        if (backend == null) {
            backend = new GoBackend(appCtx);
        }
        // A parse failure throws here, before the tunnel state is touched.
        config = parseConfig(conf);

        // 阻塞直到 UP / throw
        backend.setState(tunnel, Tunnel.State.UP, config);
        // The snapshot is zeroed and then refreshed. If 300 bytes were already sent when the
        // tunnel came up, lastUp becomes 300 and this first uploadSpeed reading is also 300.
        lastUp = 0; lastDown = 0; uploadSpeed = 0; downloadSpeed = 0;
        refreshStats();
    }

    public synchronized void disconnect() throws Exception {
        // Before any connect there is no backend or config, so disconnect only clears the
        // counters.
        if (backend != null && config != null) {
            backend.setState(tunnel, Tunnel.State.DOWN, config);
        }
        lastUp = lastDown = uploadSpeed = downloadSpeed = 0;
    }

    /** 刷新速率 */
    public synchronized void refreshStats() {
        if (backend == null || !isConnected()) {
            uploadSpeed = downloadSpeed = 0;
            return;
        }
        try {
            Statistics stats = backend.getStatistics(tunnel);
            long up = stats.totalTx();
            long down = stats.totalRx();
            // Example: a lastUp of 1000 and a totalTx of 1500 give an uploadSpeed of 500. If the
            // total ever reads below the snapshot, the speed becomes 0 instead of negative.
            uploadSpeed = Math.max(0, up - lastUp);
            downloadSpeed = Math.max(0, down - lastDown);
            lastUp = up;
            lastDown = down;
        } catch (Exception e) {
            // On failure, the previous speeds and totals are kept unchanged.
            Log.w(TAG, "refreshStats failed", e);
        }
    }

    public synchronized long getUploadSpeed()   { return uploadSpeed;  }
    public synchronized long getDownloadSpeed() { return downloadSpeed; }
    /**
     * The totals are the byte counts seen at the last refreshStats, not values read live from the
     * backend.
     */
    public synchronized long getTotalUp()       { return lastUp;       }
    public synchronized long getTotalDown()     { return lastDown;     }

    /* ---------------- 工具 ---------------- */

    public static Config parseConfig(String conf) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(
                conf.getBytes(StandardCharsets.UTF_8));
        return Config.parse(in);
    }

    /** 是否需要预处理 VPN 授权 */
    public static boolean needsVpnPermission(Context context) {
        return VpnService.prepare(context) != null;
    }
}
