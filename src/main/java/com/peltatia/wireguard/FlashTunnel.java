/*
 * Keeps the last state that onStateChange received, in a volatile field so getState reads it from
 * any thread; it starts as DOWN.
 */
package com.peltatia.wireguard;

import com.wireguard.android.backend.Tunnel;

/**
 * FlashTunnel: 交给 GoBackend 的唯一隧道，记下 backend 报告的状态。
 */
final class FlashTunnel implements Tunnel {

    private volatile State state = State.DOWN;

    @Override
    public String getName() { return "peltatia"; }

    @Override
    public void onStateChange(State newState) { state = newState; }

    public State getState() { return state; }
}
