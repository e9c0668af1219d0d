/*
 * Drives RecordManager with a scripted microphone and checks two things. The engine listener must
 * receive every fed sample in order, and the callbacks must report start and end, or error, in the
 * right sequence. Listener and callback events go into one shared list, so their relative order is
 * part of each assertion.
 */
package com.zalvobex.evaluatesdk.media;

import com.fennolor.AsrEngineListener;
import com.zalvobex.evaluatesdk.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    /**
     * Both the AsrEngineListener and the RecordCallback append to this list, so it records their
     * interleaving.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * This collects the raw little-endian bytes handed to onBufferReceived, in arrival order.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    private RecordManager recorder(String path) {
        RecordManager recorder = new RecordManager(RuntimeEnvironment.getApplication());
        recorder.setRecordListener(new AsrEngineListener() {
            @Override
            public void onBeginningOfTest() {
                events.add("begin");
            }

            @Override
            public void onBufferReceived(byte[] dataBuffer, int len) {
                heard.write(dataBuffer, 0, len);
            }

            @Override
            public boolean onResults(String mp3file, Integer index, short[] pcmbuffer) {
                return false;
            }
        });
        recorder.setRecordFilePath(path);
        recorder.setRecordCallback(new RecordCallback() {
            @Override
            public void recordError() {
                events.add("error");
            }

            @Override
            public File recordEnd(String recordFile, long recordTime) {
                events.add("end " + recordFile);
                return null;
            }

            @Override
            public void recordStart() {
                events.add("start");
            }
        });
        return recorder;
    }

    @Test
    public void theListenerGetsEverySampleAndTheMp3GoesIntoNewFolders() throws Exception {
        // The fed input is 3200 + 4 × 1600 = 9600 samples, about 600 ms with one silent part.
        short[] samples = Screen.speech(true, false, true, true);
        AtomicBoolean drained = Screen.feed(samples);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/folder/0_0.mp3");
        RecordManager recorder = recorder(file.getPath());
        // onClick(1) is what starts recording in these tests, as the expected begin and start
        // events show.
        recorder.onClick(1);
        // Stopping only after the source is drained ensures every fed sample has been read before
        // the recording ends.
        Screen.awaitDrained(drained);
        recorder.stopRecord();

        short[] heardSamples = new short[heard.size() / 2];
        // The bytes are decoded with the same little-endian order feed used, so equality shows no
        // sample was lost, duplicated or reordered.
        ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(heardSamples);
        assertArrayEquals(samples, heardSamples);
        // The listener's begin must come before the callback's start, and the end event carries
        // the exact path that was set.
        assertEquals(List.of("begin", "start", "end " + file.getPath()), events);
        byte[] mp3 = java.nio.file.Files.readAllBytes(file.toPath());
        assertTrue(mp3.length > 0);
        // An MPEG audio frame header begins with the sync byte 0xFF, so the file starts directly
        // with a frame.
        assertEquals((byte) 0xFF, mp3[0]);
    }

    @Test
    public void aStopBeforeAnyStartDoesNothingAndAFileThatCannotBeWrittenIsAnError() throws Exception {
        File notAFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        // A plain file at this name makes it impossible to create the parent folder, so the MP3
        // cannot be written.
        notAFolder.createNewFile();
        RecordManager recorder = recorder(new File(notAFolder, "0_0.mp3").getPath());
        recorder.stopRecord();
        // A stop with no recording started must fire no callback at all.
        assertEquals(List.of(), events);

        recorder.onClick(1);
        recorder.stopRecord();
        // The expected list shows that a failed write reports only error, with neither begin nor
        // start before it.
        assertEquals(List.of("error"), events);
    }
}
