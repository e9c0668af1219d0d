/*
 * onClick(1) opens the file and the microphone, then calls the listener's onBeginningOfTest and
 * the callback's recordStart. It then starts a thread that reads PCM buffers, passes each to the
 * listener and writes its MP3 encoding to the file. stopRecord clears mRecording and joins that
 * thread, so the last buffer, the encoder's final frames and the file close are all done before it
 * reports recordEnd or recordError. The volatile flags are the only state shared with the thread.
 * Only one recording runs at a time, because a non-null mRecordThread blocks a new start until
 * stopRecord.
 */
package com.zalvobex.evaluatesdk.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.fennolor.AsrEngineListener;
import com.zalvobex.evaluatesdk.Utils.TLog;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone in the format the engine scores (16 kHz, mono, 16-bit PCM) on a thread of
 * its own, hands every buffer to the listener and encodes the same samples to an MP3 file.
 */
public class RecordManager {
    private static final int SAMPLE_RATE = 16000;
    private static final int START_RECORD = 1;
    private static final int MP3_BITRATE = 32;

    private AsrEngineListener mRecordListener;
    private RecordCallback mRecordCallback;
    private String mRecordFilePath;
    private Thread mRecordThread;
    private volatile boolean mRecording;
    private volatile boolean mFailed;
    private long mStartTime;

    public RecordManager(Context context) {
    }

    public void setRecordListener(AsrEngineListener listener) {
        mRecordListener = listener;
    }

    public void setRecordFilePath(String path) {
        mRecordFilePath = path;
    }

    public void setRecordCallback(RecordCallback callback) {
        mRecordCallback = callback;
    }

    /** 1 starts recording into the file path given. */
    public void onClick(int what) {
        // A start while a thread exists is ignored, not queued.
        if (what == START_RECORD && mRecordThread == null) {
            startRecord();
        }
    }

    private void startRecord() {
        final AudioRecord record;
        final OutputStream out;
        try {
            File file = new File(mRecordFilePath);
            // The practice folder, such as p1 in cacheDir/p1/0_1.mp3, may not exist yet.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        } catch (IOException e) {
            TLog.log("RecordManager cannot write " + mRecordFilePath + ": " + e);
            mRecordCallback.recordError();
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At 16 kHz, mono and 16 bits, one second is 32000 bytes, so the floor of 16000 bytes
        // gives at least half a second of buffer whatever getMinBufferSize returns.
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, SAMPLE_RATE));
        // When the microphone cannot be opened, the file stream opened above is closed and the
        // error is reported; no thread is started and the state stays idle.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            TLog.log("RecordManager: the microphone cannot be opened");
            record.release();
            close(out);
            mRecordCallback.recordError();
            return;
        }
        record.startRecording();
        // Resetting mFailed before the thread starts keeps an earlier failure from being reported
        // for this recording.
        mFailed = false;
        mRecording = true;
        mStartTime = SystemClock.elapsedRealtime();
        // The listener hears of the beginning before the thread exists, so onBeginningOfTest
        // always comes before the first onBufferReceived.
        mRecordListener.onBeginningOfTest();
        mRecordCallback.recordStart();
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, out);
            }
        }, "RecordManager");
        mRecordThread.start();
    }

    private void record(AudioRecord record, OutputStream out) {
        // The encoder is given the same format as the AudioRecord (16 kHz, 16-bit, mono, signed,
        // little-endian), so the PCM bytes pass to it unchanged.
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                MP3_BITRATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try {
            while (mRecording) {
                // read blocks until data arrives, so after mRecording is cleared the loop ends
                // only when the current read returns, and stopRecord may wait up to one buffer.
                int count = record.read(pcm, 0, pcm.length);
                // A negative count is an AudioRecord error code; turning it into an IOException
                // ends the loop through the same failure path as a write error.
                if (count < 0) {
                    throw new IOException("AudioRecord.read returned " + count);
                }
                if (count > 0) {
                    // The listener runs on the recording thread and gets the shared pcm array,
                    // which the next read overwrites, so it must use or copy the bytes before it
                    // returns.
                    mRecordListener.onBufferReceived(pcm, count);
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, count, mp3));
                }
            }
            // encodeFinish flushes the frames the encoder still holds; this happens only on a
            // clean stop, not after a failure.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            TLog.log("RecordManager failed: " + e);
            mFailed = true;
        } finally {
            // The encoder, microphone and file are released on both success and failure, all
            // before join in stopRecord returns.
            encoder.close();
            record.stop();
            record.release();
            close(out);
        }
    }

    /** Ends the recording once every buffer has reached the listener and the file is complete. */
    public void stopRecord() {
        if (mRecordThread == null) {
            return;
        }
        mRecording = false;
        try {
            // The join is what lets recordEnd promise a complete file: it blocks the caller until
            // the thread has written its last frames and closed the file.
            mRecordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecordThread = null;
        if (mFailed) {
            mRecordCallback.recordError();
        } else {
            // The length is the wall time from start until after the join, so it includes the wait
            // for the last buffer.
            mRecordCallback.recordEnd(mRecordFilePath, SystemClock.elapsedRealtime() - mStartTime);
        }
    }

    private static void close(OutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            TLog.log("RecordManager cannot close the file: " + e);
        }
    }
}
