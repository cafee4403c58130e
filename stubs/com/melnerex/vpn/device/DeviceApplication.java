package com.melnerex.vpn.device;

import android.app.Application;

/**
 * Stand-in for the device the app runs on: its AndroidKeyStore provider is there before the app
 * starts. The app itself declares no Application class.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
