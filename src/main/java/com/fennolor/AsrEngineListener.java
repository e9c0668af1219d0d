package com.fennolor;

/** Hears of a recording that is to be scored. */
public interface AsrEngineListener
{
	/** A recording has begun. */
	void onBeginningOfTest( );

	/** Another buffer of 16-bit PCM (16 kHz, mono, little-endian): len bytes of dataBuffer. */
	void onBufferReceived( byte[] dataBuffer, int len );

	/** Scores a finished recording; true when the engine gave a result. */
	boolean onResults( String mp3file, Integer index, short[] pcmbuffer );
}
