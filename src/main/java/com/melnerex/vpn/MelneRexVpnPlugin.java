/*
 * Capacitor plugin that gives the web layer VPN control. It stores validated WireGuard or IKEv2
 * configurations, connects with one of them, disconnects, resets and reports status. Public
 * methods check their input on the calling thread and then queue the native work on one
 * single-thread executor, so operations run one at a time in submission order. A generation
 * counter is bumped by connect, disconnect, reset and destroy. Each connect step re-checks the
 * generation it captured, so a newer request makes an older connect abort and undo a tunnel it
 * started. Status events come from the tunnel listener, default-network changes, resume, and the
 * end of each operation.
 */
package com.melnerex.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.VpnManager;
import android.net.VpnProfileState;
import android.net.VpnService;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

@CapacitorPlugin(name = "MelneRexVpn")
public class MelneRexVpnPlugin extends Plugin {
    /**
     * Guards the process-wide backend and tunnel. These are created once and shared by every
     * plugin instance, so a reloaded plugin works with the same tunnel instead of creating a
     * second one.
     */
    private static final Object WIREGUARD_RUNTIME_LOCK = new Object();
    private static GoBackend processWireGuardBackend;
    private static MelneRexTunnel processWireGuardTunnel;

    /**
     * A single worker thread serializes all native work. It is shut down in handleOnDestroy, after
     * which publishCurrentStatus stops queueing.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A connect captures the incremented value. Any later increment makes that value stale, and
     * ensureCurrentOperation then throws at the next checkpoint.
     */
    private final AtomicLong operationGeneration = new AtomicLong();
    /**
     * Maps a Capacitor callback id to the generation that requested a permission dialog. Entries
     * are removed by the activity callbacks and cleared on destroy.
     */
    private final ConcurrentHashMap<String, Long> pendingPermissionOperations = new ConcurrentHashMap<>();
    private SecureConfigStore configStore;
    private GoBackend wireGuardBackend;
    private MelneRexTunnel wireGuardTunnel;
    private MelneRexTunnel.Listener wireGuardListener;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        configStore = new SecureConfigStore(getContext());
        synchronized (WIREGUARD_RUNTIME_LOCK) {
            if (processWireGuardBackend == null) {
                processWireGuardBackend = new GoBackend(getContext().getApplicationContext());
            }
            if (processWireGuardTunnel == null) {
                processWireGuardTunnel = new MelneRexTunnel();
            }
            wireGuardBackend = processWireGuardBackend;
            wireGuardTunnel = processWireGuardTunnel;
        }
        // Any state other than UP is reported as disconnected with a null protocol; for example,
        // DOWN becomes "disconnected".
        wireGuardListener = state -> {
            JSObject event = new JSObject();
            event.put("status", state == Tunnel.State.UP ? "connected" : "disconnected");
            event.put("protocol", state == Tunnel.State.UP ? "wireguard" : JSONObject.NULL);
            event.put("statusSource", "system");
            notifyListeners("statusChanged", event);
        };
        // Replaces any listener that an earlier instance left on the shared tunnel.
        wireGuardTunnel.setListener(wireGuardListener);
        connectivityManager = getContext().getSystemService(ConnectivityManager.class);
        // Each availability or loss of the default network queues a fresh status query and event.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                publishCurrentStatus();
            }

            @Override
            public void onLost(Network network) {
                publishCurrentStatus();
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            // Clearing the field stops handleOnDestroy from unregistering a callback that was
            // never registered.
            networkCallback = null;
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSArray protocols = new JSArray();
        protocols.put("wireguard");
        // IKEv2 is offered only from API 30, the same check connect uses before provisioning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            protocols.put("ikev2");
        }
        JSObject result = new JSObject();
        result.put("protocols", protocols);
        result.put("secureStorage", true);
        result.put("platform", "android");
        call.resolve(result);
    }

    @PluginMethod
    public void installConfiguration(PluginCall call) {
        // The protocol defaults to "wireguard" when the caller omits it.
        final String protocol = call.getString("protocol", "wireguard");
        final String configuration = call.getString("configuration");
        // Unknown protocols and blank configurations are refused before any work is queued. IKEv2
        // can be stored on any API level, but connect refuses it below API 30.
        if (!isSupportedProtocol(protocol) || configuration == null || configuration.trim().isEmpty()) {
            call.reject("A supported protocol and non-empty configuration are required", "invalid_configuration");
            return;
        }

        executor.execute(() -> {
            try {
                if ("wireguard".equals(protocol)) {
                    // The parsed config is discarded; parsing only validates. A failure jumps to
                    // the catch, so nothing is stored.
                    Config.parse(new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8)));
                } else if ("ikev2".equals(protocol)) {
                    validateIkev2(configuration);
                }
                // Storage under the protocol name happens only after validation has passed.
                configStore.put(protocol, configuration);
                JSObject result = new JSObject();
                result.put("installed", true);
                result.put("protocol", protocol);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("VPN configuration validation failed", "invalid_configuration", error);
            }
        });
    }

    @PluginMethod
    public void connect(PluginCall call) {
        final String protocol = call.getString("protocol", "wireguard");
        // The generation is bumped before any branch, so even a connect that is rejected for an
        // unavailable protocol cancels earlier in-flight connects.
        final long operation = operationGeneration.incrementAndGet();
        if ("wireguard".equals(protocol)) {
            // A null result means consent is already granted. Otherwise the intent opens the
            // system dialog, and its result arrives in wireGuardPermissionResult.
            Intent permission = VpnService.prepare(getContext());
            if (permission != null) {
                // The generation is recorded before launching the dialog so that the callback can
                // look it up by callback id.
                pendingPermissionOperations.put(call.getCallbackId(), operation);
                startActivityForResult(call, permission, "wireGuardPermissionResult");
                return;
            }
            connectWireGuard(call, operation);
        } else if ("ikev2".equals(protocol) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            provisionIkev2(call, operation);
        } else {
            call.reject("Requested VPN protocol is not installed", "protocol_unavailable");
        }
    }

    @ActivityCallback
    private void wireGuardPermissionResult(PluginCall call, ActivityResult result) {
        // Removing the entry consumes it once. A missing entry (for example, cleared on destroy)
        // or a newer generation means the request was superseded.
        Long operation = pendingPermissionOperations.remove(call.getCallbackId());
        if (operation == null || !isCurrentOperation(operation)) {
            call.reject("VPN connection request was cancelled", "operation_cancelled");
            publishCurrentStatus();
            return;
        }
        // Any code other than RESULT_OK, including dismissing the dialog, counts as a denial.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("VPN permission was denied", "permission_denied");
            publishCurrentStatus();
            return;
        }
        connectWireGuard(call, operation);
    }

    @ActivityCallback
    private void ikev2PermissionResult(PluginCall call, ActivityResult result) {
        // Uses the same consume-and-check pattern for the IKEv2 profile consent dialog.
        Long operation = pendingPermissionOperations.remove(call.getCallbackId());
        if (operation == null || !isCurrentOperation(operation)) {
            call.reject("IKEv2 connection request was cancelled", "operation_cancelled");
            publishCurrentStatus();
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("IKEv2 profile permission was denied", "permission_denied");
            publishCurrentStatus();
            return;
        }
        // Moves the start back onto the executor so it stays serialized with the other operations.
        enqueueStartIkev2(call, operation);
    }

    private void connectWireGuard(PluginCall call, long operation) {
        executor.execute(() -> {
            // Set once the tunnel is up, so that only a cancellation arriving after that point
            // triggers the rollback.
            boolean tunnelStartedByOperation = false;
            try {
                // The generation is re-checked before reading the config, after parsing, after
                // stopping IKEv2 and after the tunnel is up.
                ensureCurrentOperation(operation);
                String rawConfiguration = configStore.get("wireguard");
                if (rawConfiguration == null) {
                    call.reject("Create a device configuration before connecting", "protocol_unconfigured");
                    return;
                }
                Config config = Config.parse(new ByteArrayInputStream(rawConfiguration.getBytes(StandardCharsets.UTF_8)));
                ensureCurrentOperation(operation);
                // Stops any IKEv2 profile first so that only one tunnel is active.
                stopIkev2IfSupported();
                ensureCurrentOperation(operation);
                wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.UP, config);
                tunnelStartedByOperation = true;
                // If the request became stale or the active-protocol write fails after the tunnel
                // came up, the tunnel is taken down again and the error is rethrown. The outer
                // rollback then finds it already down and only clears the marker.
                try {
                    ensureCurrentOperation(operation);
                    configStore.setActiveProtocol("wireguard");
                } catch (Exception persistenceError) {
                    wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.DOWN, null);
                    throw persistenceError;
                }
                resolveConnected(call, "wireguard", null);
                publishCurrentStatus();
            } catch (Exception error) {
                // Cancellation and other failures are reported with different codes,
                // "operation_cancelled" and "connection_failed".
                if (error instanceof OperationCancelledException) {
                    if (tunnelStartedByOperation) {
                        rollbackWireGuardAfterCancelledConnect();
                    }
                    call.reject("VPN connection request was cancelled", "operation_cancelled", error);
                } else {
                    call.reject("WireGuard connection failed", "connection_failed", error);
                }
                // Publishing after every rejection lets listeners see the real state, whatever the
                // failure left behind.
                publishCurrentStatus();
            }
        });
    }

    /**
     * Checked signal that the captured generation is stale. It carries no message.
     */
    private static final class OperationCancelledException extends Exception {}

    private void provisionIkev2(PluginCall call, long operation) {
        executor.execute(() -> {
            try {
                ensureCurrentOperation(operation);
                String rawConfiguration = configStore.get("ikev2");
                if (rawConfiguration == null) {
                    call.reject("No IKEv2 fallback configuration is installed", "protocol_unconfigured");
                    return;
                }
                // The stored JSON is validated again at connect time, and buildIkev2 then decodes
                // the key into the profile.
                JSONObject source = validateIkev2(rawConfiguration);
                Ikev2VpnProfile profile = buildIkev2(source);
                ensureCurrentOperation(operation);
                VpnManager manager = getContext().getSystemService(VpnManager.class);
                // Returns null when the app already has consent for this profile; otherwise it
                // returns an intent asking for consent.
                Intent consent = manager.provisionVpnProfile(profile);
                ensureCurrentOperation(operation);
                if (consent == null) {
                    // With consent already given, the start runs directly on this executor thread.
                    startIkev2(call, operation);
                    return;
                }
                Activity activity = getActivity();
                // A consent dialog needs a foreground activity. Without one, the thrown error is
                // rejected as "connection_failed".
                if (activity == null) {
                    throw new IllegalStateException("VPN authorization requires a foreground activity");
                }
                // The generation is registered before posting so that ikev2PermissionResult can
                // find it.
                pendingPermissionOperations.put(call.getCallbackId(), operation);
                // The dialog is launched on the UI thread. The generation is checked again there
                // because a disconnect may run between posting and running.
                activity.runOnUiThread(() -> {
                    if (!isCurrentOperation(operation)) {
                        pendingPermissionOperations.remove(call.getCallbackId());
                        call.reject("IKEv2 connection request was cancelled", "operation_cancelled");
                        return;
                    }
                    try {
                        startActivityForResult(call, consent, "ikev2PermissionResult");
                    } catch (RuntimeException error) {
                        pendingPermissionOperations.remove(call.getCallbackId());
                        call.reject("Unable to open IKEv2 authorization", "authorization_unavailable", error);
                        publishCurrentStatus();
                    }
                });
            } catch (Exception error) {
                if (error instanceof OperationCancelledException) {
                    call.reject("IKEv2 connection request was cancelled", "operation_cancelled", error);
                } else {
                    call.reject("IKEv2 profile provisioning failed", "connection_failed", error);
                }
                publishCurrentStatus();
            }
        });
    }

    private void enqueueStartIkev2(PluginCall call, long operation) {
        // Called from ikev2PermissionResult, whose callback arrives outside the executor.
        executor.execute(() -> startIkev2(call, operation));
    }

    /**
     * Runs on the executor thread, reached either directly from provisionIkev2 or through
     * enqueueStartIkev2.
     */
    private void startIkev2(PluginCall call, long operation) {
        boolean tunnelStartedByOperation = false;
        try {
            ensureCurrentOperation(operation);
            // WireGuard is stopped first so that the two tunnels are never up together.
            stopWireGuardIfRunning();
            ensureCurrentOperation(operation);
            VpnManager manager = getContext().getSystemService(VpnManager.class);
            String sessionKey = null;
            // From API 33 the session variant returns a key that is passed back in the result.
            // Older versions leave sessionKey null, so the result omits it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sessionKey = manager.startProvisionedVpnProfileSession();
            } else {
                manager.startProvisionedVpnProfile();
            }
            tunnelStartedByOperation = true;
            // Mirrors the WireGuard path: a stale generation or a failed marker write after the
            // start stops the profile and rethrows the error.
            try {
                ensureCurrentOperation(operation);
                configStore.setActiveProtocol("ikev2");
                resolveConnected(call, "ikev2", sessionKey);
                publishCurrentStatus();
            } catch (Exception persistenceError) {
                manager.stopProvisionedVpnProfile();
                throw persistenceError;
            }
        } catch (Exception error) {
            if (error instanceof OperationCancelledException) {
                // A cancelled start that had already reached the system is stopped before the
                // rejection is sent.
                if (tunnelStartedByOperation) {
                    stopIkev2IfSupported();
                }
                call.reject("IKEv2 connection request was cancelled", "operation_cancelled", error);
            } else {
                call.reject("IKEv2 connection failed", "connection_failed", error);
            }
            publishCurrentStatus();
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Bumping the generation before queueing makes connects that are already queued or running
        // abort at their next checkpoint.
        operationGeneration.incrementAndGet();
        executor.execute(() -> {
            // Every stop step runs even when an earlier one fails. Only the first error is
            // reported.
            Exception firstError = null;
            try {
                stopWireGuardIfRunning();
            } catch (Exception error) {
                firstError = error;
            }
            try {
                stopIkev2IfSupported();
            } catch (Exception error) {
                if (firstError == null) {
                    firstError = error;
                }
            }
            try {
                configStore.clearActiveProtocol();
            } catch (Exception error) {
                if (firstError == null) {
                    firstError = error;
                }
            }
            if (firstError != null) {
                call.reject("Unable to disconnect VPN", "disconnect_failed", firstError);
                return;
            }
            JSObject result = new JSObject();
            result.put("status", "disconnected");
            call.resolve(result);
            // The event is tagged "operation" rather than "system" because it reports this call's
            // outcome, not a native query.
            notifyDisconnected();
        });
    }

    @PluginMethod
    public void resetConfiguration(PluginCall call) {
        // Bumped for the same reason as in disconnect: pending connects must not survive a reset.
        operationGeneration.incrementAndGet();
        executor.execute(() -> {
            Exception firstError = null;
            try {
                stopWireGuardIfRunning();
            } catch (Exception error) {
                firstError = error;
            }
            try {
                // VpnManager exists only from API 30, so older devices skip the profile step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    VpnManager manager = getContext().getSystemService(VpnManager.class);
                    manager.stopProvisionedVpnProfile();
                    // Deleting the provisioned profile means a later IKEv2 connect must provision
                    // it again, which may prompt for consent again.
                    manager.deleteProvisionedVpnProfile();
                }
            } catch (Exception error) {
                if (firstError == null) {
                    firstError = error;
                }
            }
            try {
                configStore.clear();
            } catch (Exception error) {
                if (firstError == null) {
                    firstError = error;
                }
            }
            if (firstError != null) {
                call.reject("Unable to reset VPN configuration", "reset_failed", firstError);
                return;
            }
            JSObject result = new JSObject();
            result.put("reset", true);
            result.put("status", "disconnected");
            call.resolve(result);
            notifyDisconnected();
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Queued so that the answer reflects the state after every operation submitted earlier.
        executor.execute(() -> {
            try {
                NativeState state = queryNativeState();
                JSObject result = new JSObject();
                result.put("status", state.connected ? "connected" : "disconnected");
                result.put("protocol", state.connected ? state.protocol : JSONObject.NULL);
                result.put("statusSource", state.source);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Unable to query VPN status", "status_query_failed", error);
            }
        });
    }

    /**
     * Checks the WireGuard backend first, then, from API 33, the system profile state, where
     * CONNECTING also counts as connected. Older versions fall back to the stored marker. For
     * example, API 31 with a stored "ikev2" gives connected/ikev2/"persisted".
     */
    private NativeState queryNativeState() throws Exception {
        if (wireGuardBackend.getState(wireGuardTunnel) == Tunnel.State.UP) {
            // Writing the marker whenever WireGuard is seen up keeps the stored protocol in step
            // with the observed state.
            rememberActiveProtocol("wireguard");
            return new NativeState(true, "wireguard", "system");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VpnManager manager = getContext().getSystemService(VpnManager.class);
            VpnProfileState profileState = manager.getProvisionedVpnProfileState();
            if (profileState != null && (profileState.getState() == VpnProfileState.STATE_CONNECTED
                    || profileState.getState() == VpnProfileState.STATE_CONNECTING)) {
                rememberActiveProtocol("ikev2");
                return new NativeState(true, "ikev2", "system");
            }
            // From API 33, when neither tunnel is up, the marker is cleared so a stale value
            // cannot outlive the connection.
            configStore.clearActiveProtocol();
            return new NativeState(false, null, "system");
        }
        // Below API 33 the IKEv2 profile state is not queried, so the stored marker is trusted,
        // but only for IKEv2.
        String restoredProtocol = configStore.getActiveProtocol();
        if ("ikev2".equals(restoredProtocol)) {
            return new NativeState(true, "ikev2", "persisted");
        }
        configStore.clearActiveProtocol();
        return new NativeState(false, null, "system");
    }

    private boolean isCurrentOperation(long operation) {
        return operationGeneration.get() == operation;
    }

    private void ensureCurrentOperation(long operation) throws OperationCancelledException {
        if (!isCurrentOperation(operation)) {
            throw new OperationCancelledException();
        }
    }

    /**
     * Both steps are best effort. The caller has already been told about the cancellation.
     */
    private void rollbackWireGuardAfterCancelledConnect() {
        try {
            stopWireGuardIfRunning();
        } catch (Exception ignored) {
            // Best effort; the cancellation is reported to the caller instead.
        }
        try {
            configStore.clearActiveProtocol();
        } catch (Exception ignored) {
            // Best effort; failures are ignored.
        }
    }

    private void publishCurrentStatus() {
        // After shutdownNow, execute would throw RejectedExecutionException, so publishing stops
        // instead.
        if (executor.isShutdown()) {
            return;
        }
        // Queued so that it runs after the operation that triggered it. A failed query is
        // published as "unknown" with source "query_failed".
        executor.execute(() -> {
            try {
                NativeState state = queryNativeState();
                JSObject event = new JSObject();
                event.put("status", state.connected ? "connected" : "disconnected");
                event.put("protocol", state.connected ? state.protocol : JSONObject.NULL);
                event.put("statusSource", state.source);
                notifyListeners("statusChanged", event);
            } catch (Exception ignored) {
                JSObject event = new JSObject();
                event.put("status", "unknown");
                event.put("protocol", JSONObject.NULL);
                event.put("statusSource", "query_failed");
                notifyListeners("statusChanged", event);
            }
        });
    }

    private void notifyDisconnected() {
        JSObject event = new JSObject();
        event.put("status", "disconnected");
        event.put("protocol", JSONObject.NULL);
        event.put("statusSource", "operation");
        notifyListeners("statusChanged", event);
    }

    private void rememberActiveProtocol(String protocol) throws Exception {
        // Writes only when the value differs, so a status query does not rewrite the store each
        // time.
        if (!protocol.equals(configStore.getActiveProtocol())) {
            configStore.setActiveProtocol(protocol);
        }
    }

    private void stopWireGuardIfRunning() throws Exception {
        // Any state other than DOWN, such as UP or TOGGLE, is driven down.
        if (wireGuardBackend.getState(wireGuardTunnel) != Tunnel.State.DOWN) {
            wireGuardBackend.setState(wireGuardTunnel, Tunnel.State.DOWN, null);
        }
    }

    private void stopIkev2IfSupported() {
        // Does nothing below API 30, where VpnManager is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getContext().getSystemService(VpnManager.class).stopProvisionedVpnProfile();
        }
    }

    private static boolean isSupportedProtocol(String protocol) {
        return "wireguard".equals(protocol) || "ikev2".equals(protocol);
    }

    private static JSONObject validateIkev2(String rawConfiguration) throws Exception {
        // Expects a JSON object with serverAddress, an identity (localIdentifier or identity) and
        // preSharedKeyBase64, each non-blank.
        JSONObject source = new JSONObject(rawConfiguration);
        if (source.optString("serverAddress").isBlank()
                || ikev2Identity(source).isBlank()
                || source.optString("preSharedKeyBase64").isBlank()) {
            throw new IllegalArgumentException("IKEv2 serverAddress, localIdentifier and preSharedKeyBase64 are required");
        }
        // The decoded bytes are discarded. The decode throws IllegalArgumentException on malformed
        // Base64, which rejects the configuration.
        Base64.decode(source.getString("preSharedKeyBase64"), Base64.NO_WRAP);
        return source;
    }

    private static Ikev2VpnProfile buildIkev2(JSONObject source) {
        byte[] preSharedKey = Base64.decode(source.optString("preSharedKeyBase64"), Base64.NO_WRAP);
        // Builds a PSK-authenticated, non-bypassable, unmetered profile. The MTU comes from "mtu",
        // or 1280 when that key is absent.
        return new Ikev2VpnProfile.Builder(source.optString("serverAddress"), ikev2Identity(source))
                .setAuthPsk(preSharedKey)
                .setBypassable(false)
                .setMetered(false)
                .setMaxMtu(source.optInt("mtu", 1280))
                .build();
    }

    private static String ikev2Identity(JSONObject source) {
        String localIdentifier = source.optString("localIdentifier");
        // localIdentifier takes precedence over identity. If both are blank the result is blank,
        // which validateIkev2 rejects.
        return localIdentifier.isBlank() ? source.optString("identity") : localIdentifier;
    }

    private static void resolveConnected(PluginCall call, String protocol, String sessionKey) {
        JSObject result = new JSObject();
        result.put("status", "connected");
        result.put("protocol", protocol);
        // A session key exists only on API 33 and above, as set in startIkev2.
        if (sessionKey != null) {
            result.put("sessionKey", sessionKey);
        }
        call.resolve(result);
    }

    /**
     * Holds whether a tunnel is up, its protocol (null when down) and whether the answer came from
     * a "system" query or the "persisted" marker.
     */
    private static final class NativeState {
        final boolean connected;
        final String protocol;
        final String source;

        NativeState(boolean connected, String protocol, String source) {
            this.connected = connected;
            this.protocol = protocol;
            this.source = source;
        }
    }

    @Override
    protected void handleOnResume() {
        // Refreshes the status every time the host activity resumes.
        publishCurrentStatus();
    }

    @Override
    protected void handleOnDestroy() {
        // Bumping the generation and clearing the map make any permission result that arrives
        // later reject as cancelled.
        operationGeneration.incrementAndGet();
        pendingPermissionOperations.clear();
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // Unregistering is best effort.
            }
        }
        if (wireGuardTunnel != null) {
            // Removes only this instance's listener, so a listener installed on the shared tunnel
            // by a newer instance stays in place.
            wireGuardTunnel.clearListener(wireGuardListener);
        }
        // Drops the queued tasks and interrupts the running one.
        executor.shutdownNow();
    }
}
