/*
 * Drives EvaluateActivity through Screen. Each test opens the screen, calls the page's JavaScript
 * interface functions by name with JSON arguments, and reads the last message the activity sent
 * back (its function name and JSON body). Time is advanced by hand with Screen.idle and
 * Screen.settle, so timers and MediaPlayer completions land at exact points; ShadowMediaPlayer
 * gets a length for each path before it is played. The licence is refused by default and granted
 * in the tests that check scores, and recordings are fed as sample arrays through Screen.feed.
 */
package com.zalvobex.evaluatesdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.webkit.JsResult;

import com.fennolor.AsrEngine;
import com.fennolor.StandInLicence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvobex.evaluatesdk.Utils.EvaluateSdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {
    /**
     * A single-sentence startRecord argument: paraIndex 0 and senIndex 1 name its recording
     * 0_1.mp3, and its url comes back in EndRecord.
     */
    private static final String SENTENCE = "{\"sentence\":\"Good morning Miss Li\",\"paraIndex\":0,\"senIndex\":1,\"url\":\"a.mp3\",\"duration\":1000}";

    @Before
    public void refuseTheLicence() {
        StandInLicence.grant(false);
    }

    /**
     * Recordings live in a folder named after the practice under the cache folder: p1 and 2_5.mp3
     * give cacheDir/p1/2_5.mp3.
     */
    private static File recording(Screen screen, String practiceId, String name) {
        return new File(screen.activity.getCacheDir(), practiceId + File.separator + name);
    }

    /** Records the samples for practice p1 and ends the recording, which starts its scoring. */
    private static void record(Screen screen, String funName, String param, short[] samples) throws InterruptedException {
        // startPractice comes first so the recording goes into the p1 folder.
        screen.call("startPractice", "{\"practiceId\":\"p1\"}");
        // The samples are queued before the record call and awaited after it, so the recorder has
        // read exactly these samples before endRecord.
        AtomicBoolean drained = Screen.feed(samples);
        screen.call(funName, param);
        Screen.awaitDrained(drained);
        screen.call("endRecord", "{}");
    }

    private static JsonObject recordAndScore(Screen screen, String funName, String param, short[] samples) throws InterruptedException {
        record(screen, funName, param, samples);
        return screen.await("EndRecord");
    }

    private static void playFor(String path, int milliseconds) {
        // ShadowMediaPlayer plays only paths registered with a length, and that length in ms
        // decides when completion fires as the clock is advanced.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
    }

    /** Plays a sound of 1 s for sentence 3. */
    private static void startPlaying(Screen screen) {
        playFor("/sdcard/a.mp3", 1000);
        screen.call("startMp3Play", "{\"url\":\"/sdcard/a.mp3\",\"paraIndex\":0,\"senIndex\":3}");
    }

    @Test
    public void opensThePageAndSendsTheUserConfig() {
        Screen screen = Screen.open();
        assertEquals("file:///android_asset/tool.voice/index.html", shadowOf(screen.webView).getLastLoadedUrl());
        screen.call("getUserConfig", "{}");
        // GetUserConfig carries UserConfigBean's keys with the values of the Intent that
        // Screen.open uses.
        JsonObject config = screen.lastMessage();
        assertEquals("GetUserConfig", screen.lastFunction());
        assertEquals("Li Lei", config.get("userName").getAsString());
        assertEquals("b1", config.get("bookId").getAsString());
        assertEquals("p1", config.get("practiceId").getAsString());
        assertEquals("/sdcard/EvaluationSDK/", config.get("dataUrl").getAsString());
        assertEquals("token", config.get("accessToken").getAsString());
        assertEquals("1", config.get("stick").getAsString());
    }

    @Test
    public void startRecordWritesTheMp3AndStopsByItselfWithTheLicenceRefused() throws InterruptedException {
        Screen screen = Screen.open();
        screen.call("startPractice", "{\"practiceId\":\"p1\"}");
        AtomicBoolean drained = Screen.feed(Screen.speech(true, true, true, true));
        screen.call("startRecord", SENTENCE);
        Screen.awaitDrained(drained);
        // With the licence refused the recording ends by itself after 3000 ms of clock time: at
        // 2999 ms no EndRecord has come, and 1 ms later it has.
        Screen.idle(Duration.ofMillis(2999));
        assertNotEquals("EndRecord", screen.lastFunction());
        Screen.idle(Duration.ofMillis(1));
        JsonObject end = screen.await("EndRecord");

        // The MP3 is written even though nothing was scored; result is 0, and url holds the
        // sentence's url as a one-element list.
        assertTrue(recording(screen, "p1", "0_1.mp3").length() > 0);
        assertEquals(0, end.get("result").getAsInt());
        assertEquals("a.mp3", end.getAsJsonArray("url").get(0).getAsString());
        assertEquals(1, end.get("senIndex").getAsInt());
    }

    @Test
    public void startRecordScoresEachWordWithTheLicenceGranted() throws InterruptedException {
        StandInLicence.grant(true);
        Screen screen = Screen.open();
        // Even if the third word graded 0, the three grades of 100 give an average of 300/4 = 75,
        // which the last assertion allows.
        JsonObject end = recordAndScore(screen, "startRecord", SENTENCE,
                Screen.speech(true, true, true, true, false, false, true, true));

        assertEquals(1, end.get("result").getAsInt());
        JsonArray words = end.getAsJsonArray("wordList");
        assertEquals(4, words.size());
        assertEquals("Good", words.get(0).getAsJsonObject().get("word").getAsString());
        assertEquals(100, words.get(1).getAsJsonObject().get("grade").getAsInt());
        assertTrue(words.get(2).getAsJsonObject().get("grade").getAsInt() <= 10);
        assertEquals(100, words.get(3).getAsJsonObject().get("grade").getAsInt());
        assertTrue(end.get("average").getAsInt() >= 75);
    }

    @Test
    public void silenceGradesEveryWordMinusOneAndABraceGroupIsOneEntry() throws InterruptedException {
        StandInLicence.grant(true);
        Screen screen = Screen.open();
        // The braces make "{Good morning}" a single entry, so the four words give three entries;
        // one second of silence grades each -1 and the average is 0.
        JsonObject end = recordAndScore(screen, "startRecord",
                SENTENCE.replace("Good morning", "{Good morning}"), new short[16000]);

        JsonArray words = end.getAsJsonArray("wordList");
        assertEquals(3, words.size());
        assertEquals("{Good morning}", words.get(0).getAsJsonObject().get("word").getAsString());
        for (int i = 0; i < words.size(); i++) {
            assertEquals(-1, words.get(i).getAsJsonObject().get("grade").getAsInt());
        }
        assertEquals(0, end.get("average").getAsInt());
    }

    @Test
    public void startRecord2ScoresTheJoinedSentencesAndListsEachUrl() throws InterruptedException {
        StandInLicence.grant(true);
        Screen screen = Screen.open();
        // Both recordList sentences are scored as one recording named from paraIndex 2 and
        // senIndex 0 (2_0.mp3); the urls come back in list order and all four words are graded.
        JsonObject end = recordAndScore(screen, "startRecord2", "{\"paraIndex\":2,\"senIndex\":0,\"recordList\":["
                        + "{\"sentence\":\"Good morning.\",\"duration\":900,\"url\":\"a.mp3\"},"
                        + "{\"sentence\":\"Miss Li.\",\"duration\":800,\"url\":\"b.mp3\"}]}",
                Screen.speech(true, true, true, true));

        assertTrue(recording(screen, "p1", "2_0.mp3").length() > 0);
        assertEquals("[\"a.mp3\",\"b.mp3\"]", end.getAsJsonArray("url").toString());
        assertEquals(4, end.getAsJsonArray("wordList").size());
        assertEquals(100, end.get("average").getAsInt());
    }

    /**
     * Reads a private field of the activity through reflection.
     */
    private static Object field(Screen screen, String name) throws ReflectiveOperationException {
        Field field = EvaluateActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen.activity);
    }

    @Test
    public void closingTheScreenWhileAScoreWaitsReleasesTheEngineOnlyAfterIt() throws Exception {
        StandInLicence.grant(true);
        Screen screen = Screen.open();
        CountDownLatch busy = new CountDownLatch(1);
        // This task occupies AsyncTask's default serial executor until the latch is counted down,
        // so any work the activity queues there cannot run before the screen is destroyed.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            record(screen, "startRecord", SENTENCE, Screen.speech(true, true, true, true));
            screen.controller.pause().stop().destroy();
        } finally {
            busy.countDown();
        }
        // A task queued last on the serial executor finishes only after everything ahead of it, so
        // get() returns once the held-back work has run.
        FutureTask<Void> drainedExecutor = new FutureTask<>(() -> null);
        AsyncTask.execute(drainedExecutor);
        drainedExecutor.get(10, TimeUnit.SECONDS);

        EvaluationBean scored = (EvaluationBean) field(screen, "mRecData");
        // The score still reached mRecData after destroy, and the engine was released only
        // afterwards: start on it now returns false, as it does after destroy in AsrEngineTest.
        assertNotNull(scored.getWordList());
        assertEquals(4, scored.getWordList().size());
        assertFalse(((AsrEngine) field(screen, "engine")).start());
    }

    @Test
    public void pauseRecordStopsWithoutScoringAndTheNextRecordingGetsItsFullTime() throws InterruptedException {
        Screen screen = Screen.open();
        AtomicBoolean drained = Screen.feed(Screen.speech(true));
        screen.call("startRecord", SENTENCE);
        Screen.awaitDrained(drained);
        screen.call("pauseRecord", "{}");
        Screen.idle(Duration.ofSeconds(1));
        // pauseRecord ends the recording without EndRecord; since no practice was started, the
        // file lies directly in the cache folder.
        assertTrue(new File(screen.activity.getCacheDir(), "0_1.mp3").length() > 0);

        screen.call("startRecord", SENTENCE);
        // 2500 ms pass with no message and EndRecord comes 500 ms later, so the 3000 ms limit
        // starts again rather than carrying over from the paused recording.
        Screen.settle(Duration.ofMillis(2500));
        assertNull(screen.lastFunction());
        Screen.idle(Duration.ofMillis(500));
        screen.await("EndRecord");
    }

    @Test
    public void startMp3PlayEndsWithResultOneOrZero() {
        Screen screen = Screen.open();
        startPlaying(screen);
        // 1000 ms matches the registered length, so completion fires and EndMp3Play reports result
        // 1 with the sentence's senIndex.
        Screen.idle(Duration.ofMillis(1000));
        assertEquals("EndMp3Play", screen.lastFunction());
        assertEquals(1, screen.lastMessage().get("result").getAsInt());
        assertEquals(3, screen.lastMessage().get("senIndex").getAsInt());

        // missing.mp3 has no registered length, so playing it fails and EndMp3Play with result 0
        // arrives at once, without the clock moving.
        screen.call("startMp3Play", "{\"url\":\"/sdcard/missing.mp3\",\"paraIndex\":0,\"senIndex\":4}");
        assertEquals(0, screen.lastMessage().get("result").getAsInt());
        assertEquals(4, screen.lastMessage().get("senIndex").getAsInt());
    }

    @Test
    public void pauseMp3PlayPausesAndContinueMp3PlayResumes() {
        Screen screen = Screen.open();
        startPlaying(screen);
        Screen.idle(Duration.ofMillis(600));
        screen.call("pauseMp3Play", "{}");
        // Paused after 600 of 1000 ms, no end comes even in 5 s; once resumed, the remaining 400
        // ms finish the sound.
        Screen.idle(Duration.ofSeconds(5));
        assertNull(screen.lastFunction());

        screen.call("continueMp3Play", "{}");
        Screen.idle(Duration.ofMillis(400));
        assertEquals("EndMp3Play", screen.lastFunction());
    }

    @Test
    public void startRecPlayPlaysThatSentencesRecording() {
        Screen screen = Screen.open();
        screen.call("startPractice", "{\"practiceId\":\"p1\"}");
        // paraIndex 2 and senIndex 5 under practice p1 select cacheDir/p1/2_5.mp3, registered here
        // with 700 ms.
        playFor(recording(screen, "p1", "2_5.mp3").getPath(), 700);
        screen.call("startRecPlay", "{\"paraIndex\":2,\"senIndex\":5}");
        Screen.idle(Duration.ofMillis(700));
        assertEquals("EndRecPlay", screen.lastFunction());
        assertEquals(1, screen.lastMessage().get("result").getAsInt());
    }

    @Test
    public void returnAndTheHomeKeyStopMediaAndSendNothing() throws InterruptedException {
        // Both ways of leaving stop the recording and the sound silently: no EndRecord, EndMp3Play
        // or any other message within 5 s.
        for (String stop : new String[]{"return", "homekey"}) {
            Screen screen = Screen.open();
            AtomicBoolean drained = Screen.feed(Screen.speech(true));
            screen.call("startRecord", SENTENCE);
            startPlaying(screen);
            Screen.awaitDrained(drained);
            if (stop.equals("return")) {
                screen.call("return", "{}");
            } else {
                // The home key reaches the activity as ACTION_CLOSE_SYSTEM_DIALOGS with the reason
                // "homekey".
                screen.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            }
            Screen.settle(Duration.ofSeconds(5));
            assertNull(stop, screen.lastFunction());
        }
    }

    @Test
    public void closeFinishesTheActivity() {
        Screen screen = Screen.open();
        screen.call("close", "{}");
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void turnToReachesThePage() {
        Screen screen = Screen.open();
        EvaluateSdkManager.getInstance().init(RuntimeEnvironment.getApplication());
        EvaluateSdkManager.getInstance().turnTo("b2", "un2", "p2", "2");
        // The broadcast is delivered when the main looper runs, which idle(Duration.ZERO) does.
        Screen.idle(Duration.ZERO);
        assertEquals("TurnTo", screen.lastFunction());
        // The JSON keys appear in TurnToBean's field order.
        assertEquals("{\"bookId\":\"b2\",\"unitId\":\"un2\",\"practiceId\":\"p2\",\"stick\":\"2\"}", screen.lastMessage().toString());
    }

    @Test
    public void theBackKeyGoesBackInTheWebViewOnlyWithNoBookUnitOrPractice() {
        Screen opened = Screen.open();
        // With book, unit and practice all null the back key goes back in the WebView; with them
        // set it does not.
        Screen plain = Screen.open(HostAppExample.intent(null, null, null));
        for (Screen screen : new Screen[]{opened, plain}) {
            shadowOf(screen.webView).setCanGoBack(true);
            screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(0, shadowOf(opened.webView).getGoBackInvocations());
        assertEquals(1, shadowOf(plain.webView).getGoBackInvocations());
    }

    @Test
    public void alertAndConfirmShowDialogsWhoseOkAnswersThePage() {
        Screen screen = Screen.open();
        for (int i = 0; i < 2; i++) {
            boolean[] answered = {false};
            JsResult result = new JsResult(r -> answered[0] = r.getResult());
            if (i == 0) {
                shadowOf(screen.webView).getWebChromeClient().onJsAlert(screen.webView, "", "Saved", result);
            } else {
                shadowOf(screen.webView).getWebChromeClient().onJsConfirm(screen.webView, "", "Close?", result);
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The positive button must confirm the JsResult, and answered[0] turns true only
            // through that confirmation.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.idle(Duration.ZERO);
            assertTrue(answered[0]);
        }
    }

    @Test
    public void storageThenMicrophoneAreAskedForAndARefusalIsExplained() {
        Screen screen = Screen.open();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The microphone is asked for only after storage is granted, with request code 1 and then
        // 7, the codes PermissionUtils uses.
        screen.activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screen.idle(Duration.ZERO);
        request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // With a rationale due for storage, PermissionUtils sends code 1 with arg1 0 to the
        // handler, and the new screen shows the permission_storage_audio toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen = Screen.open();
        assertEquals(screen.activity.getString(R.string.permission_storage_audio), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onResultsScoresTheTestGrammarAndToastsIt() {
        StandInLicence.grant(true);
        Screen screen = Screen.open();
        // onResults is called directly with four voiced words; it scores the screen's test
        // grammar, and the toast starts with the result count.
        assertTrue(screen.activity.onResults("", 0, Screen.speech(true, true, true, true)));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("nCount=1"));
        assertTrue(toast, toast.contains("吃了吗！:"));
    }
}
