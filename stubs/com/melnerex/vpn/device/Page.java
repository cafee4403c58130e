package com.melnerex.vpn.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the web page and its user. No JavaScript runs on this host, so the messages that
 * Capacitor's native-bridge.js posts to the androidBridge interface are posted from Java, the
 * replies and events that Capacitor evaluates in the page are read back, and the user's answers
 * to a consent screen and taps on links are given here.
 */
public final class Page {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    private static final long WAIT_MILLIS = 10_000;

    private final BridgeActivity activity;
    private final WebView webView;
    private final MessageHandler androidBridge;
    private int lastCallbackId;

    public Page(BridgeActivity activity) {
        this.activity = activity;
        webView = activity.getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a call of MelneRexVpn's method, as the page does, and returns its callback id. */
    public String post(String method, String options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        androidBridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "MelneRexVpn")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Registers a statusChanged listener and returns the callback id that its events carry. */
    public String listen() throws JSONException {
        return post("addListener", "{\"eventName\":\"statusChanged\"}");
    }

    /** Posts the call and waits for its reply; null when a consent screen opened first. */
    public JSONObject call(String method, String options) throws Exception {
        return await(post(method, options));
    }

    /**
     * Runs the main looper until the reply for the callback id arrives; null when a consent
     * screen is open or none arrived within ten seconds.
     */
    public JSONObject await(String callbackId) throws Exception {
        return waitFor(callbackId, true);
    }

    /** As await, while a consent screen stays open. */
    public JSONObject reply(String callbackId) throws Exception {
        return waitFor(callbackId, false);
    }

    private JSONObject waitFor(String callbackId, boolean untilConsent) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject message : messages()) {
                if (callbackId.equals(message.getString("callbackId"))) {
                    return message;
                }
            }
            if (untilConsent && consentOpen()) {
                return null;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the main looper until no new reply or event has come for a short while. */
    public List<JSONObject> settle() throws Exception {
        int count;
        do {
            count = messages().size();
            Thread.sleep(300);
        } while (messages().size() != count);
        return messages();
    }

    /** Every reply and event that Capacitor has evaluated in the page so far, in order. */
    public List<JSONObject> messages() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> messages = new ArrayList<>();
        for (String script : ((DeviceWebView) Shadow.extract(webView)).getEvaluatedJavascript()) {
            if (script.startsWith(REPLY_PREFIX)) {
                messages.add(new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1)));
            }
        }
        return messages;
    }

    public boolean consentOpen() {
        return consentScreen(false) != null;
    }

    /** The open screen that the app awaits a result from; plain starts, as of a browser, answer nothing. */
    private ShadowActivity.IntentForResult consentScreen(boolean take) {
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().requestCode < 0) {
            shadow.getNextStartedActivityForResult();
        }
        return take ? shadow.getNextStartedActivityForResult() : shadow.peekNextStartedActivityForResult();
    }

    /** The user answers the open consent screen; false when none is open. */
    public boolean answerConsent(boolean allow) {
        ShadowActivity.IntentForResult screen = consentScreen(true);
        if (screen == null) {
            return false;
        }
        if (allow) {
            // The device asks for VPN consent until it is given once.
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(screen.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /** A navigation through the WebView client that the app installed; true when it is overridden. */
    public boolean open(String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }
}
