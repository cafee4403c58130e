package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

/**
 * Stand-in for the WireGuard tunnel library's GoBackend, whose real one needs the library's
 * Android native library and a TUN device, neither of which this host has. It keeps the current
 * tunnel and its state, refuses UP without a config, resolves TOGGLE, and tells the tunnel of
 * each change, as the real backend does; no packets flow.
 */
public final class GoBackend {
    private Tunnel currentTunnel;

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State originalState = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = originalState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == originalState) {
            return originalState;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new NullPointerException("Trying to bring up a tunnel with no config");
            }
            if (currentTunnel != null) {
                setState(currentTunnel, Tunnel.State.DOWN, null);
            }
            currentTunnel = tunnel;
        } else {
            currentTunnel = null;
        }
        tunnel.onStateChange(state);
        return state;
    }
}
