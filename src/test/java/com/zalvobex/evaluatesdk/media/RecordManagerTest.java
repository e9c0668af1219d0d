package com.zalvobex.evaluatesdk.media;

import com.fennolor.AsrEngineListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private final List<String> events = new ArrayList<>();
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
        byte[] samples = new byte[48000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                int count = Math.min(length, samples.length - next[0]);
                System.arraycopy(samples, next[0], buffer, offset, count);
                next[0] += count;
                return count;
            }
        });
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/folder/0_0.mp3");
        RecordManager recorder = recorder(file.getPath());
        recorder.onClick(1);
        for (int i = 0; i < 500 && heard.size() < samples.length; i++) {
            Thread.sleep(5);
        }
        recorder.stopRecord();

        assertArrayEquals(samples, heard.toByteArray());
        assertEquals(List.of("begin", "start", "end " + file.getPath()), events);
        byte[] mp3 = java.nio.file.Files.readAllBytes(file.toPath());
        assertTrue(mp3.length > 0);
        assertEquals((byte) 0xFF, mp3[0]);
    }

    @Test
    public void aStopBeforeAnyStartDoesNothingAndAFileThatCannotBeWrittenIsAnError() throws Exception {
        File notAFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        notAFolder.createNewFile();
        RecordManager recorder = recorder(new File(notAFolder, "0_0.mp3").getPath());
        recorder.stopRecord();
        assertEquals(List.of(), events);

        recorder.onClick(1);
        recorder.stopRecord();
        assertEquals(List.of("error"), events);
    }
}
