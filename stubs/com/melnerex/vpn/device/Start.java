/*
 * Plays standard input against MainActivity under Robolectric within one JUnit test: each line
 * becomes a page call, a consent answer or a link, and the replies and events that follow are
 * printed once each, tracked by the printed index.
 */
package com.melnerex.vpn.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melnerex.vpn.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android, here Robolectric, launches MainActivity; the page registers a statusChanged
 * listener; then each line of standard input is played as the page or its user:
 * "METHOD {json options}" calls MelneRexVpn.METHOD, "allow" or "deny" answers the open consent
 * screen, and "open URL" follows a main-frame link. At the end of input the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Page page;
    private String listenerId;
    private int printed;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        System.out.println("MainActivity started; app URL " + activity.getBridge().getAppUrl());
        page = new Page(activity);
        listenerId = page.listen();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("allow") || words[0].equals("deny")) {
                if (!page.answerConsent(words[0].equals("allow"))) {
                    System.out.println("no consent screen is open");
                }
            } else if (words[0].equals("open") && words.length == 2) {
                boolean overridden = page.open(words[1], true);
                Intent outside = shadowOf(activity).getNextStartedActivity();
                System.out.println(!overridden ? "stays in the app"
                        : outside == null ? "blocked" : "opens outside: " + outside);
            } else {
                String callbackId = page.post(words[0], words.length == 2 ? words[1] : "{}");
                if (page.await(callbackId) == null) {
                    System.out.println(words[0] + (page.consentOpen()
                            ? " waits on the consent screen: allow or deny" : " has no reply"));
                }
            }
            print(page.settle());
        }
        // End of input, not the system, ends the activity here, through pause, stop and destroy in
        // turn.
        app.pause().stop().destroy();
        print(page.settle());
        System.out.println("MainActivity destroyed");
    }

    private void print(List<JSONObject> messages) throws Exception {
        for (; printed < messages.size(); printed++) {
            JSONObject message = messages.get(printed);
            if (message.getString("callbackId").equals(listenerId)) {
                System.out.println("statusChanged " + message.getJSONObject("data"));
            } else if (message.getBoolean("success")) {
                System.out.println(message.getString("methodName") + " " + message.optJSONObject("data"));
            } else {
                JSONObject error = message.getJSONObject("error");
                System.out.println(message.getString("methodName") + " error " + error.optString("code")
                        + ": " + error.optString("message"));
            }
        }
    }
}
