package com.melnerex.vpn.device;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: a current WebView package
 * is installed, and every script evaluated in the page is kept, so each reply and event can be
 * read. No page is rendered and no JavaScript runs.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    private final List<String> evaluatedJavascript = new CopyOnWriteArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        return webViewPackage;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedJavascript.add(script);
        super.evaluateJavascript(script, callback);
    }

    public List<String> getEvaluatedJavascript() {
        return evaluatedJavascript;
    }

    /** The provider's service worker controller; no service worker runs here to use a client. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
