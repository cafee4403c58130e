/*
 * Hosts the web app in a WebView and registers the local VPN plugin before the bridge starts. It
 * then replaces the WebView client so that top-level navigation is filtered.
 * isTrustedCustomerDocument accepts only URLs with the app's own scheme, host and effective port,
 * and only a fixed allowlist of paths. Other https links are handed to an external browser, and
 * links with any other scheme are blocked. same and effectivePort are helpers for the origin
 * comparison.
 */
package com.melnerex.vpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local plugin is registered before the bridge is created.
        registerPlugin(MelneRexVpnPlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView to guard, so the default client is left in place.
        if (bridge == null) return;
        // The origin is parsed once and captured by the client below, so every check compares
        // against the same value.
        final Uri trustedOrigin = Uri.parse(bridge.getAppUrl());
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Main-frame navigation stays in the WebView only for trusted documents; other https links open externally.
                if (!request.isForMainFrame()) return super.shouldOverrideUrlLoading(view, request);
                Uri candidate = request.getUrl();
                // Returning false lets the WebView load the allowlisted document itself.
                if (isTrustedCustomerDocument(candidate, trustedOrigin)) return false;
                if ("https".equalsIgnoreCase(candidate.getScheme())) {
                    try {
                        Intent external = new Intent(Intent.ACTION_VIEW, candidate);
                        external.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(external);
                    } catch (ActivityNotFoundException ignored) {
                        // No handler; the in-app navigation is still blocked.
                    }
                }
                // Returning true cancels the in-WebView load in every remaining case, so non-https
                // schemes are blocked and never opened.
                return true;
            }
        });
    }

    static boolean isTrustedCustomerDocument(Uri candidate, Uri trustedOrigin) {
        if (candidate == null || trustedOrigin == null
            || !"https".equalsIgnoreCase(candidate.getScheme()) || candidate.getUserInfo() != null
            || !same(candidate.getScheme(), trustedOrigin.getScheme())
            || !same(candidate.getHost(), trustedOrigin.getHost())
            || effectivePort(candidate) != effectivePort(trustedOrigin)) return false;
        String path = candidate.getEncodedPath();
        // Rejecting percent-escapes and backslashes in the raw path means an encoded variant such
        // as "/app%2F" can never match an allowlist entry.
        if (path != null && (path.indexOf('%') >= 0 || path.indexOf('\\') >= 0)) return false;
        // Paths must match exactly, so "/app/x" is refused, but the query and fragment are not
        // checked.
        return "/app".equals(path) || "/app/".equals(path)
            || "/legal/privacy.html".equals(path) || "/legal/terms.html".equals(path)
            || "/legal/acceptable-use.html".equals(path);
    }

    private static boolean same(String left, String right) {
        // A null on either side counts as unequal, so a URL with no host never matches.
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    private static int effectivePort(Uri value) {
        // An explicit port wins. A URL with no port and a scheme other than http or https yields
        // -1.
        if (value.getPort() >= 0) return value.getPort();
        if ("https".equalsIgnoreCase(value.getScheme())) return 443;
        if ("http".equalsIgnoreCase(value.getScheme())) return 80;
        return -1;
    }
}
