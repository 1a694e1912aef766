/*
 * Reads the whole input file first, then runs each non-blank line in order against one AppHost.
 * Each line is echoed after "> " and each reply is printed after "< ".
 */
package com.dortatec.httpdns;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app under Robolectric and plays each JSON line of the file named by
 * -Dinput: {"call", "options"}, {"load"}, {"fail"}, {"answer"} or {"wait"}, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                JSONObject answer = host.call(step.getString("call"), step.optJSONObject("options"));
                // A success prints its data, or "resolved" when there is none; a failure prints
                // its error message.
                System.out.println("< " + (answer.getBoolean("success")
                    ? answer.optJSONObject("data") == null ? "resolved" : answer.optJSONObject("data")
                    : "rejected: " + answer.getJSONObject("error").optString("message")));
            } else if (step.has("load")) {
                // True means the client kept the URL in the WebView.
                System.out.println(host.load(step.getString("load")) ? "< kept in the WebView" : "< handed to Capacitor");
            } else if (step.has("fail")) {
                host.fail(step.getString("fail"));
            } else if (step.has("answer")) {
                System.out.println(AppHost.answer(step.getString("answer")) ? "< answered" : "< no script waits for an answer");
            } else if (step.has("wait")) {
                // Advances the main looper's clock by the given milliseconds and runs the timers
                // that fall due.
                AppHost.passTime(step.getLong("wait"));
            }
        }
        // Tearing down the activity runs onDestroy, which stops the startup diagnostics.
        host.controller.pause().stop().destroy();
    }
}
