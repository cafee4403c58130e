/*
 * Tunnel handle given to the WireGuard backend, which forwards each state change to at most one
 * listener. clearListener removes a listener only if it is still the installed one, and
 * onStateChange reads the volatile field once, so a concurrent clear cannot null it between the
 * check and the call.
 */
package com.melnerex.vpn;

import com.wireguard.android.backend.Tunnel;

final class MelneRexTunnel implements Tunnel {
    interface Listener {
        void onStateChanged(State state);
    }

    private volatile Listener listener;

    synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    synchronized void clearListener(Listener expected) {
        if (listener == expected) {
            listener = null;
        }
    }

    @Override
    public String getName() {
        return "MelneRex";
    }

    @Override
    public void onStateChange(State newState) {
        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStateChanged(newState);
        }
    }
}
