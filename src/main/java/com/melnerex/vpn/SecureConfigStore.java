/*
 * Stores each protocol's configuration text under a prefixed key, plus one active-protocol marker,
 * in a single EncryptedSharedPreferences file. Key names are encrypted with AES256-SIV and values
 * with AES256-GCM. Every method first opens the file through preferences(), and every write goes
 * through commit, so a keystore or disk failure comes back to the caller as an exception.
 */
package com.melnerex.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;

/**
 * Keeps the installed configurations and the active protocol across restarts, encrypted at rest
 * with a key held by the Android keystore.
 */
final class SecureConfigStore {
    private static final String FILE_NAME = "melnerex_vpn_secure_store";
    /**
     * Configurations take this prefix, e.g. configuration.wireguard, so no protocol name can land
     * on the activeProtocol marker key.
     */
    private static final String CONFIGURATION_PREFIX = "configuration.";
    private static final String ACTIVE_PROTOCOL = "activeProtocol";

    private final Context context;
    private SharedPreferences preferences;

    SecureConfigStore(Context context) {
        // The application context is kept, so the store never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Opened on first use, so a keystore failure reaches the caller of that operation instead of
     * the plugin's load.
     */
    private synchronized SharedPreferences preferences() throws Exception {
        // Synchronized, so concurrent first calls on one store build the master key and open the
        // file only once.
        if (preferences == null) {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            preferences = EncryptedSharedPreferences.create(context, FILE_NAME, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        return preferences;
    }

    void put(String protocol, String configuration) throws Exception {
        commit(preferences().edit().putString(CONFIGURATION_PREFIX + protocol, configuration));
    }

    String get(String protocol) throws Exception {
        // Null when this protocol was never stored or the store has been cleared since.
        return preferences().getString(CONFIGURATION_PREFIX + protocol, null);
    }

    void setActiveProtocol(String protocol) throws Exception {
        commit(preferences().edit().putString(ACTIVE_PROTOCOL, protocol));
    }

    String getActiveProtocol() throws Exception {
        return preferences().getString(ACTIVE_PROTOCOL, null);
    }

    void clearActiveProtocol() throws Exception {
        commit(preferences().edit().remove(ACTIVE_PROTOCOL));
    }

    void clear() throws Exception {
        // Removes configurations and the marker alike, leaving an empty file.
        commit(preferences().edit().clear());
    }

    private static void commit(SharedPreferences.Editor editor) throws IOException {
        // commit writes synchronously and returns false on failure, which becomes an IOException
        // instead of a silent loss.
        if (!editor.commit()) {
            throw new IOException("The secure configuration store could not be written");
        }
    }
}
