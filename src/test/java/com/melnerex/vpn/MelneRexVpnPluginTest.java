/*
 * Drives the MelneRexVpn plugin end to end through Page, which posts bridge messages as the web
 * page would and reads back replies and statusChanged events. Each test builds a fresh
 * MainActivity and registers one listener. Each test finishes by calling resetConfiguration, so
 * neither the WireGuard backend nor the encrypted store carries state into the next test. result
 * flattens replies into the data text or "error <code>", so assertions compare exact strings.
 * SecureConfigStore is reopened directly to check what the plugin persisted.
 */
package com.melnerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnManager;

import com.melnerex.vpn.device.Page;
import com.wireguard.android.backend.Tunnel;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnManager;

@RunWith(RobolectricTestRunner.class)
public class MelneRexVpnPluginTest {
    /**
     * The configuration is one JSON string whose escaped newlines become real line breaks when the
     * options are parsed, which is why the stored copy starts with [Interface], a newline and
     * PrivateKey.
     */
    private static final String WIREGUARD = "{\"protocol\":\"wireguard\",\"configuration\":\"[Interface]\\n"
            + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\\nAddress = 10.0.0.2/32\\n[Peer]\\n"
            + "PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\\nEndpoint = vpn.example.com:51820\\nAllowedIPs = 0.0.0.0/0\"}";
    private static final String CONNECTED_WIREGUARD = "{\"status\":\"connected\",\"protocol\":\"wireguard\"}";
    /**
     * The shape getStatus and resume events give when nothing is up: protocol is null and the
     * source is the system, not an operation.
     */
    private static final String DISCONNECTED = "{\"status\":\"disconnected\",\"protocol\":null,\"statusSource\":\"system\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private Page page;
    /**
     * Callback id of the addListener call; every statusChanged event carries this id, which is how
     * lastEvent tells events from replies.
     */
    private String listener;

    @Before
    public void start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(app.get());
        listener = page.listen();
    }

    @After
    public void stop() throws Exception {
        // The plugin keeps its WireGuard backend in a static field that outlives the test.
        page.call("resetConfiguration", "{}");
        app.pause().stop().destroy();
    }

    /** installConfiguration options for an IKEv2 profile with the given identity fields. */
    private static String ikev2(String fields) {
        // The IKEv2 configuration travels as a JSON string that itself holds a JSON object, so the
        // inner text is quoted; the given fields follow the fixed server address and pre-shared
        // key.
        return "{\"protocol\":\"ikev2\",\"configuration\":"
                + JSONObject.quote("{\"serverAddress\":\"vpn.example.com\",\"preSharedKeyBase64\":\"c2VjcmV0\"," + fields + "}") + "}";
    }

    private static String result(JSONObject reply) throws Exception {
        // Flattens a reply into one string: a success yields its data text, or an empty string
        // when it has none, and a failure with code permission_denied yields "error
        // permission_denied".
        return reply.getBoolean("success") ? reply.optString("data")
                : "error " + reply.getJSONObject("error").getString("code");
    }

    private String call(String method, String options) throws Exception {
        return result(page.call(method, options));
    }

    private String connectWireGuard() throws Exception {
        // Posted rather than called: the first wait returns null once the VPN consent screen
        // opens, the user then allows it, and the second wait gets the real reply.
        String callbackId = page.post("connect", "{\"protocol\":\"wireguard\"}");
        assertNull(page.await(callbackId));
        assertTrue(page.answerConsent(true));
        return result(page.await(callbackId));
    }

    private String lastEvent() throws Exception {
        List<JSONObject> messages = page.settle();
        // settle waits until no more messages arrive, so this is the newest one; the check fails
        // if it was a reply rather than a listener event.
        JSONObject last = messages.get(messages.size() - 1);
        assertEquals(listener, last.getString("callbackId"));
        return last.getString("data");
    }

    private String storedActiveProtocol() throws Exception {
        // A fresh store opens the same encrypted file, so this reads what the plugin persisted.
        return new SecureConfigStore(context).getActiveProtocol();
    }

    @Test
    public void getCapabilitiesReportsProtocolsAndSecureStorage() throws Exception {
        assertEquals("{\"protocols\":[\"wireguard\",\"ikev2\"],\"secureStorage\":true,\"platform\":\"android\"}",
                call("getCapabilities", "{}"));
    }

    @Test
    public void installConfigurationStoresValidatedConfigurations() throws Exception {
        assertEquals("{\"installed\":true,\"protocol\":\"wireguard\"}", call("installConfiguration", WIREGUARD));
        assertTrue(new SecureConfigStore(context).get("wireguard").startsWith("[Interface]\nPrivateKey"));
        // A blank localIdentifier is accepted when identity is set, whereas an empty
        // localIdentifier with no identity is rejected below.
        assertEquals("{\"installed\":true,\"protocol\":\"ikev2\"}", call("installConfiguration",
                ikev2("\"localIdentifier\":\" \",\"identity\":\"me\"")));
    }

    @Test
    public void installConfigurationRejectsInvalidInput() throws Exception {
        // Every case must fail the same way: blank WireGuard text, an unsupported protocol, no
        // protocol field with an unusable private key, and IKEv2 with no usable identifier.
        for (String options : new String[] {
                "{\"protocol\":\"wireguard\",\"configuration\":\"  \"}",
                "{\"protocol\":\"openvpn\",\"configuration\":\"client\"}",
                "{\"configuration\":\"[Interface]\\nPrivateKey = not-a-key\"}",
                ikev2("\"localIdentifier\":\"\"")}) {
            assertEquals(options, "error invalid_configuration", call("installConfiguration", options));
        }
        // The rejected IKEv2 options left no entry behind.
        assertNull(new SecureConfigStore(context).get("ikev2"));
    }

    @Test
    public void connectWireGuardAsksConsentThenBringsTheTunnelUp() throws Exception {
        call("installConfiguration", WIREGUARD);
        assertEquals(CONNECTED_WIREGUARD, connectWireGuard());
        assertEquals("{\"status\":\"connected\",\"protocol\":\"wireguard\",\"statusSource\":\"system\"}", call("getStatus", "{}"));
        assertEquals("wireguard", storedActiveProtocol());
        // Consent once given is not asked again.
        assertEquals(CONNECTED_WIREGUARD, call("connect", "{}"));
    }

    @Test
    public void connectFailsWithoutConfigurationConsentOrProtocol() throws Exception {
        assertEquals("error protocol_unavailable", call("connect", "{\"protocol\":\"openvpn\"}"));
        // Neither an unknown nor an uninstalled named protocol opens a consent screen; each fails
        // at once with its own code.
        assertEquals("error protocol_unconfigured", call("connect", "{\"protocol\":\"ikev2\"}"));

        // With no protocol named and nothing installed, the consent screen still opens first;
        // refusing it yields permission_denied.
        String denied = page.post("connect", "{}");
        assertNull(page.await(denied));
        page.answerConsent(false);
        assertEquals("error permission_denied", result(page.await(denied)));

        String cancelled = page.post("connect", "{}");
        assertNull(page.await(cancelled));
        // A disconnect while consent is pending cancels the waiting connect, so allowing
        // afterwards still yields operation_cancelled; reply is used because await would return
        // null at once with the screen still open.
        page.reply(page.post("disconnect", "{}"));
        page.answerConsent(true);
        assertEquals("error operation_cancelled", result(page.await(cancelled)));

        // Consent was given once above and Page marks the device as prepared, so this connect
        // skips the screen and reports the missing configuration.
        assertEquals("error protocol_unconfigured", call("connect", "{}"));
    }

    @Test
    public void connectIkev2StartsTheProfileAndReturnsTheSessionKey() throws Exception {
        call("installConfiguration", ikev2("\"localIdentifier\":\"me\""));
        // Called directly: with no provisioning intent set on the shadow VpnManager, no consent
        // screen opens and the reply comes at once.
        JSONObject data = page.call("connect", "{\"protocol\":\"ikev2\"}").getJSONObject("data");
        assertEquals("connected", data.getString("status"));
        assertEquals("ikev2", data.getString("protocol"));
        assertFalse(data.getString("sessionKey").isEmpty());
        assertEquals("ikev2", storedActiveProtocol());
    }

    @Test
    public void connectIkev2WaitsForProvisioningConsent() throws Exception {
        call("installConfiguration", ikev2("\"identity\":\"me\""));
        VpnManager vpnManager = context.getSystemService(VpnManager.class);
        ((ShadowVpnManager) Shadow.extract(vpnManager)).setProvisionVpnProfileResult(new Intent("consent"));
        String callbackId = page.post("connect", "{\"protocol\":\"ikev2\"}");
        assertNull(page.await(callbackId));
        page.answerConsent(true);
        assertEquals("connected", page.await(callbackId).getJSONObject("data").getString("status"));
    }

    @Test
    public void disconnectStopsBothAndEmitsAnOperationEvent() throws Exception {
        call("installConfiguration", WIREGUARD);
        connectWireGuard();
        assertEquals("{\"status\":\"disconnected\"}", call("disconnect", "{}"));
        // The event's source is operation, unlike the system source that getStatus reports
        // afterwards.
        assertEquals("{\"status\":\"disconnected\",\"protocol\":null,\"statusSource\":\"operation\"}", lastEvent());
        assertNull(storedActiveProtocol());
        assertEquals(DISCONNECTED, call("getStatus", "{}"));
    }

    @Test
    public void resetConfigurationDeletesTheProfileAndClearsTheStore() throws Exception {
        call("installConfiguration", WIREGUARD);
        call("installConfiguration", ikev2("\"identity\":\"me\""));
        call("connect", "{\"protocol\":\"ikev2\"}");
        assertEquals("{\"reset\":true,\"status\":\"disconnected\"}", call("resetConfiguration", "{}"));
        assertEquals("{\"status\":\"disconnected\",\"protocol\":null,\"statusSource\":\"operation\"}", lastEvent());
        // Reset removed the provisioned IKEv2 profile from the system as well as the stored
        // configurations.
        assertNull(context.getSystemService(VpnManager.class).getProvisionedVpnProfileState());
        assertNull(new SecureConfigStore(context).get("wireguard"));
        assertEquals("error protocol_unconfigured", call("connect", "{\"protocol\":\"ikev2\"}"));
    }

    @Test
    public void getStatusPrefersWireGuardThenIkev2AndKeepsTheStoredMarkerInStep() throws Exception {
        // A marker naming ikev2 while nothing is running is dropped by getStatus.
        new SecureConfigStore(context).setActiveProtocol("ikev2");
        assertEquals(DISCONNECTED, call("getStatus", "{}"));
        assertNull(storedActiveProtocol());

        call("installConfiguration", ikev2("\"identity\":\"me\""));
        call("connect", "{\"protocol\":\"ikev2\"}");
        // The marker is cleared directly while IKEv2 is up, and getStatus puts it back.
        new SecureConfigStore(context).clearActiveProtocol();
        assertEquals("{\"status\":\"connected\",\"protocol\":\"ikev2\",\"statusSource\":\"system\"}", call("getStatus", "{}"));
        assertEquals("ikev2", storedActiveProtocol());

        // Once WireGuard also connects, getStatus reports WireGuard and the marker follows.
        call("installConfiguration", WIREGUARD);
        connectWireGuard();
        assertEquals("{\"status\":\"connected\",\"protocol\":\"wireguard\",\"statusSource\":\"system\"}", call("getStatus", "{}"));
        assertEquals("wireguard", storedActiveProtocol());
    }

    @Test
    public void statusChangedFollowsTheTunnelTheNetworkAndResume() throws Exception {
        call("installConfiguration", WIREGUARD);
        String callbackId = page.post("connect", "{}");
        page.await(callbackId);
        page.answerConsent(true);
        page.await(callbackId);
        List<JSONObject> messages = page.settle();
        // The tunnel's own change reaches the page before the connect reply.
        JSONObject tunnelEvent = messages.get(messages.size() - 3);
        assertEquals(listener, tunnelEvent.getString("callbackId"));
        assertEquals("{\"status\":\"connected\",\"protocol\":\"wireguard\",\"statusSource\":\"system\"}", tunnelEvent.getString("data"));
        assertEquals(callbackId, messages.get(messages.size() - 2).getString("callbackId"));

        // An unrelated value is put in the marker before a network loss, to show that the event
        // resets it from the running tunnel.
        new SecureConfigStore(context).setActiveProtocol("stale");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Fires the first registered network callback with a lost network; the plugin answers with
        // a fresh system status event.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(1));
        assertEquals("{\"status\":\"connected\",\"protocol\":\"wireguard\",\"statusSource\":\"system\"}", lastEvent());
        assertEquals("wireguard", storedActiveProtocol());

        call("disconnect", "{}");
        // Resuming the activity makes the plugin emit the current status, now disconnected.
        app.pause().resume();
        assertEquals(DISCONNECTED, lastEvent());
    }

    @Test
    public void clearListenerKeepsANewerListener() {
        MelneRexTunnel tunnel = new MelneRexTunnel();
        StringBuilder seen = new StringBuilder();
        MelneRexTunnel.Listener older = state -> seen.append("older ");
        tunnel.setListener(older);
        tunnel.setListener(state -> seen.append("newer ").append(state));
        // Clearing with a listener that is no longer current leaves the newer one set, so only it
        // sees the UP change, giving "newer UP".
        tunnel.clearListener(older);
        tunnel.onStateChange(Tunnel.State.UP);
        assertEquals("newer UP", seen.toString());
    }
}
