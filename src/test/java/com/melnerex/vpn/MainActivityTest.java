/*
 * Robolectric tests of MainActivity's startup and navigation policy. They check that the
 * MelneRexVpn plugin is registered, the app URL is loaded and a WebView client declared inside
 * MainActivity is installed. They also check that isTrustedCustomerDocument accepts only a fixed
 * set of paths on the https origin, and that main-frame links opened through Page are kept, sent
 * to a browser or blocked.
 */
package com.melnerex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melnerex.vpn.device.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own started activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Uri origin = Uri.parse("https://localhost");

    @Test
    public void startRegistersThePluginLoadsTheAppAndInstallsThePolicy() {
        assertNotNull(activity.getBridge().getPlugin("MelneRexVpn").getInstance());
        WebView webView = activity.getBridge().getWebView();
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        // Checks that the installed WebView client is a class declared inside MainActivity, not a
        // client from elsewhere.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void onlyTheFixedCustomerDocumentsAreTrusted() {
        for (String path : new String[] {"/app", "/app/", "/legal/privacy.html", "/legal/terms.html", "/legal/acceptable-use.html"}) {
            assertTrue(path, MainActivity.isTrustedCustomerDocument(Uri.parse("https://LOCALHOST:443" + path), origin));
        }
        // Each URL differs from a trusted one in a single way: scheme, host, port, user info, a
        // percent-encoded path, a trailing backslash or an extra path segment.
        for (String url : new String[] {"http://localhost/app", "https://example.org/app", "https://localhost:8443/app",
                "https://user@localhost/app", "https://localhost/%61pp", "https://localhost/app\\", "https://localhost/app/x"}) {
            assertFalse(url, MainActivity.isTrustedCustomerDocument(Uri.parse(url), origin));
        }
    }

    @Test
    public void mainFrameLinksStayOpenOutsideOrAreBlocked() {
        Page page = new Page(activity);
        // A trusted document is not overridden, so the WebView loads it in place and nothing is
        // started.
        assertFalse(page.open("https://localhost/legal/terms.html", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(page.open("https://example.org/help", true));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/help", outside.getDataString());

        // Overridden with nothing started means blocked: plain http on the app's host and
        // javascript: URLs neither load nor open a browser.
        assertTrue(page.open("http://localhost/app", true));
        assertTrue(page.open("javascript:alert(1)", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Capacitor keeps a same-origin sub-frame load that the policy would block in the main frame.
        assertFalse(page.open("https://localhost/admin", false));
    }
}
