package com.peltatia.wireguard.stubs;

import com.wireguard.android.backend.GoBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for wireguard-go, the Android-only native engine behind GoBackend: a shadow of its
 * natives. A running tunnel counts, for each peer of the settings that wgTurnOn gets, the bytes
 * that passTraffic sends through it; the counts go with the tunnel when it is turned off.
 */
@Implements(GoBackend.class)
public class ShadowGoBackend {

    /** handle -> "public_key=..." line of each peer -> {rx, tx} */
    private static final Map<Integer, Map<String, long[]>> tunnels = new HashMap<>();
    private static int nextHandle;

    @Implementation
    protected static synchronized int wgTurnOn(String ifName, int tunFd, String settings) {
        Map<String, long[]> peers = new LinkedHashMap<>();
        for (String line : settings.split("\n")) {
            if (line.startsWith("public_key=")) peers.put(line, new long[2]);
        }
        tunnels.put(nextHandle, peers);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized void wgTurnOff(int handle) { tunnels.remove(handle); }

    @Implementation
    protected static synchronized String wgGetConfig(int handle) {
        if (!tunnels.containsKey(handle)) return null;
        StringBuilder out = new StringBuilder();
        tunnels.get(handle).forEach((peer, bytes) -> out.append(peer)
                .append("\nrx_bytes=").append(bytes[0]).append("\ntx_bytes=").append(bytes[1]).append('\n'));
        return out.toString();
    }

    @Implementation
    protected static String wgVersion() { return "stand-in"; }

    /** Sends and receives bytes through the first peer of the running tunnel, if one is up. */
    public static synchronized void passTraffic(long sent, long received) {
        for (Map<String, long[]> peers : tunnels.values()) {
            long[] bytes = peers.values().iterator().next();
            bytes[0] += received;
            bytes[1] += sent;
        }
    }
}
