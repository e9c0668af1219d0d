/*
 * Builds the Intent a host app would use to launch EvaluateActivity, then opens the screen under
 * Robolectric and prints what the WebView loaded and the page's reply to its first bridge call.
 * Screen.open() with no arguments reuses this helper with the ids b1, un1 and p1.
 */
package com.zalvobex.evaluatesdk;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a host app's part in opening the evaluation screen, under Robolectric. Run it with
 * {@code mvn -q test -Dtest=HostAppExample}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /** The Intent a host app opens the screen with. */
    static Intent intent(String bookId, String unitId, String practiceId) {
        // Every extra is a fixed test value except the three ids; the keys must be exactly the
        // strings the activity reads, spelling included.
        return new Intent(RuntimeEnvironment.getApplication(), EvaluateActivity.class)
                .putExtra("user_name", "Li Lei")
                .putExtra("user_id", "u1")
                .putExtra("book_id", bookId)
                .putExtra("unit_id", unitId)
                .putExtra("practice_id", practiceId)
                .putExtra("root_path", "/sdcard/EvaluationSDK")
                .putExtra("sever_url", "http://localhost:8080")
                .putExtra("access_key", "key")
                .putExtra("access_token", "token")
                .putExtra("config_stick", "1");
    }

    @Test
    public void openTheScreen() {
        // Screen.open drives the activity through setup(), so the page load has already been
        // issued before its URL is read.
        Screen screen = Screen.open(intent("b1", "un1", "p1"));
        System.out.println("The WebView loaded " + shadowOf(screen.webView).getLastLoadedUrl());
        // The page's first call, as its onload makes it.
        screen.call("getUserConfig", "{}");
        // lastMessage fails the test when the last loaded URL is not a callHtml call, so this line
        // prints only if the page got a reply.
        System.out.println("The page got GetUserConfig " + screen.lastMessage());
    }
}
