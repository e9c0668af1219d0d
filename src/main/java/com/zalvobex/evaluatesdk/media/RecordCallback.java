/*
 * RecordManager calls these on the thread that called onClick or stopRecord, never on its
 * recording thread. Each stopRecord of a started recording is followed by either recordEnd or
 * recordError.
 */
package com.zalvobex.evaluatesdk.media;

import java.io.File;

/** Hears how a RecordManager's recording goes. */
public interface RecordCallback {
    void recordError();

    /** The recording has ended and its file is complete; recordTime is its length in ms. */
    File recordEnd(String recordFile, long recordTime);

    void recordStart();
}
