/*
 * Wraps a Robolectric-built EvaluateActivity so tests can act as its page. They call the Java
 * bridge the way JavaScript would and read back each reply the activity sends as a
 * javascript:callHtml URL. Replies are sent by loading a URL, so only the latest one can be read.
 * Because work runs on the paused main looper and on background threads, call, settle and await
 * each mix looper idling with real sleeps before reading a reply. feed and speech script the
 * microphone through ShadowAudioRecord with 16 kHz, 16-bit samples.
 */
package com.zalvobex.evaluatesdk;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** EvaluateActivity as a host app opens it, with its page's side: the bridge and what the page gets. */
public final class Screen {
    /**
     * Matches URLs such as javascript:callHtml('GetUserConfig','{...}'). Group 1 is the
     * word-character function name, and group 2 is the greedy payload up to the final ').
     */
    private static final Pattern CALL_HTML = Pattern.compile("javascript:callHtml\\('(\\w+)','(.*)'\\)");
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-f]{4})");

    final ActivityController<EvaluateActivity> controller;
    final EvaluateActivity activity;
    final WebView webView;
    final EvaluateActivity.JavaScriptInterface bridge;

    private Screen(Intent intent) {
        controller = Robolectric.buildActivity(EvaluateActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.evaluate_webview);
        // The cast assumes the object registered under the name android is the activity's
        // JavaScriptInterface; anything else throws ClassCastException.
        bridge = (EvaluateActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    static Screen open() {
        return new Screen(HostAppExample.intent("b1", "un1", "p1"));
    }

    static Screen open(Intent intent) {
        return new Screen(intent);
    }

    /** The page calls the bridge, and the main looper runs what that posted. */
    void call(String funName, String param) {
        bridge.callClient(funName, param);
        // Idling for zero time runs tasks that are already due on the main looper without moving
        // its clock.
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the clock on by duration and gives background work time to post what it would. */
    static void settle(Duration duration) throws InterruptedException {
        // The first idle advances the clock so delayed tasks fire. The sleep lets background
        // threads post their results, and the last idle runs what they posted.
        idle(duration);
        Thread.sleep(200);
        idle(Duration.ZERO);
    }

    /** The name of the last message the page got, or null. */
    String lastFunction() {
        // String.valueOf turns a null URL into "null", which never matches, so this returns null
        // instead of throwing.
        Matcher m = CALL_HTML.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl()));
        return m.matches() ? m.group(1) : null;
    }

    /** The JSON of the last message the page got, decoded from its JavaScript string literal. */
    JsonObject lastMessage() {
        Matcher m = CALL_HTML.matcher(shadowOf(webView).getLastLoadedUrl());
        if (!m.matches()) {
            fail("no message: " + shadowOf(webView).getLastLoadedUrl());
        }
        Matcher e = ESCAPE.matcher(m.group(2));
        StringBuilder json = new StringBuilder();
        while (e.find()) {
            e.appendReplacement(json, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(e.group(1), 16))));
        }
        e.appendTail(json);
        return JsonParser.parseString(json.toString()).getAsJsonObject();
    }

    /** Runs the main looper until the page gets funName, which background work may send. */
    JsonObject await(String funName) throws InterruptedException {
        // The loop polls for up to about 20 seconds (2000 rounds of 10 ms) before failing.
        for (int i = 0; i < 2000 && !funName.equals(lastFunction()); i++) {
            Thread.sleep(10);
            idle(Duration.ZERO);
        }
        if (!funName.equals(lastFunction())) {
            fail("the page got no " + funName + " but " + lastFunction());
        }
        return lastMessage();
    }

    /**
     * The microphone hears these samples once, then silence that never comes (reads of 0 bytes).
     * Returns a flag that turns true once every sample has been read.
     */
    public static AtomicBoolean feed(short[] samples) {
        AtomicBoolean drained = new AtomicBoolean();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                // Each sample takes two bytes, hence length / 2; once next reaches samples.length,
                // count stays 0 for every later read.
                int count = Math.min(length / 2, samples.length - next);
                for (int i = 0; i < count; i++, next++) {
                    // The bytes are written little-endian, low byte first: 0x1234 becomes 0x34
                    // then 0x12.
                    buffer[offset + 2 * i] = (byte) samples[next];
                    buffer[offset + 2 * i + 1] = (byte) (samples[next] >> 8);
                }
                if (count == 0) {
                    drained.set(true);
                    try {
                        // The short sleep keeps the recording thread from spinning on empty reads.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return 2 * count;
            }
        });
        return drained;
    }

    public static void awaitDrained(AtomicBoolean drained) throws InterruptedException {
        // The wait gives up silently after about 10 seconds (2000 × 5 ms); the caller cannot tell
        // a timeout from success.
        for (int i = 0; i < 2000 && !drained.get(); i++) {
            Thread.sleep(5);
        }
    }

    /** 16 kHz samples: 200 ms of silence, then 100 ms of a 200 Hz tone (true) or silence (false) each part. */
    public static short[] speech(boolean... parts) {
        // At 16 kHz, 3200 samples are the 200 ms lead-in and each part adds 1600 samples (100 ms);
        // speech(true, false) is 6400 samples.
        short[] samples = new short[3200 + parts.length * 1600];
        for (int p = 0; p < parts.length; p++) {
            for (int i = 0; parts[p] && i < 1600; i++) {
                // A 200 Hz wave at 16 kHz has an 80-sample period, so each tone part holds exactly
                // 20 cycles, with a peak amplitude of 8000.
                samples[3200 + p * 1600 + i] = (short) (8000 * Math.sin(2 * Math.PI * 200 * i / 16000.0));
            }
        }
        return samples;
    }
}
