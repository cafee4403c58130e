/*
 * Checks SecureConfigStore against the files Robolectric actually writes. Values must survive a
 * new instance, and no shared_prefs file may hold a stored secret or the marker's key name in
 * plain text. The tests also check that clearActiveProtocol and clear remove what they should.
 */
package com.melnerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureConfigStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsValuesAcrossInstancesEncryptedAtRest() throws Exception {
        SecureConfigStore store = new SecureConfigStore(context);
        store.put("wireguard", "[Interface] secret-wireguard-key");
        store.setActiveProtocol("wireguard");

        // A second instance reopens the same file and master key, as the app would after a
        // restart.
        SecureConfigStore restarted = new SecureConfigStore(context);
        assertEquals("[Interface] secret-wireguard-key", restarted.get("wireguard"));
        assertEquals("wireguard", restarted.getActiveProtocol());
        assertNull(restarted.get("ikev2"));

        // Every shared_prefs file is read raw, including any the encryption library adds; neither
        // the secret value nor the marker's key name may appear, since both names and values are
        // encrypted.
        for (File file : new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()));
            assertFalse(file.getName(), text.contains("secret-wireguard-key") || text.contains("activeProtocol"));
        }
    }

    @Test
    public void clearActiveProtocolKeepsConfigurationsAndClearDropsAll() throws Exception {
        SecureConfigStore store = new SecureConfigStore(context);
        store.put("ikev2", "{}");
        store.setActiveProtocol("ikev2");
        // Dropping the marker must leave the IKEv2 configuration in place.
        store.clearActiveProtocol();
        assertNull(store.getActiveProtocol());
        assertEquals("{}", store.get("ikev2"));

        store.setActiveProtocol("ikev2");
        store.clear();
        assertNull(store.get("ikev2"));
        assertNull(store.getActiveProtocol());
    }
}
