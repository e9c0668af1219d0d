/*
 * Keeps at most one MediaPlayer. Every play call goes through start(), which stops the current
 * sound (its listener gets onPlayStop), prepares the new one synchronously and starts it. mPlayer,
 * mPlayingId and both listeners form one state that release() clears together. The completion and
 * error callbacks act only while their player is still mPlayer, so late events from a replaced
 * player are ignored. The Source interface lets a file path and an asset descriptor share that one
 * path.
 */
package com.zalvobex.evaluatesdk.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zalvobex.evaluatesdk.Utils.TLog;

import java.io.IOException;

/** Plays one sound at a time with MediaPlayer. */
public class SoundPlayer {
    public interface SoundPlayListerner {
        void onPlayStart();

        void onPlayStop(String playingId);

        void onPlayComplete(String playingId);
    }

    public interface SoundPlayErrorListerner {
        void onPlayError();
    }

    /** Hands a sound to a new MediaPlayer. */
    private interface Source {
        void setTo(MediaPlayer player) throws IOException;
    }

    private static SoundPlayer sInstance;

    private MediaPlayer mPlayer;
    private String mPlayingId;
    private SoundPlayListerner mPlayListener;
    private SoundPlayErrorListerner mErrorListener;

    public static synchronized SoundPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new SoundPlayer();
        }
        return sInstance;
    }

    public void play(final String path, String id, SoundPlayListerner listener, SoundPlayErrorListerner errorListener) {
        start(new Source() {
            @Override
            public void setTo(MediaPlayer player) throws IOException {
                player.setDataSource(path);
            }
        }, id, listener, errorListener);
    }

    public void play(AssetFileDescriptor afd, String id, SoundPlayListerner listener, SoundPlayErrorListerner errorListener) {
        start(assetSource(afd), id, listener, errorListener);
    }

    /** Plays the sound as play() does and returns its length in ms, 0 when it cannot be played. */
    public int getMp3Duration(AssetFileDescriptor afd, String id, SoundPlayListerner listener, SoundPlayErrorListerner errorListener) {
        // The length comes from the prepared player before it starts. A sound that fails also
        // returns 0, so 0 cannot be told apart from an empty sound.
        return start(assetSource(afd), id, listener, errorListener);
    }

    /** Resumes a paused sound. */
    public void play() {
        // After completion, stop or an error, mPlayer is null, so this resumes only a paused sound
        // and never restarts a finished one.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /** Stops and releases the current sound, and tells its listener. */
    public void stop() {
        if (mPlayer == null) {
            return;
        }
        // The listener and id are read before release() clears them; the listener is told
        // afterwards, so it may start a new sound from onPlayStop.
        SoundPlayListerner listener = mPlayListener;
        String id = mPlayingId;
        release();
        listener.onPlayStop(id);
    }

    private static Source assetSource(final AssetFileDescriptor afd) {
        return new Source() {
            @Override
            public void setTo(MediaPlayer player) throws IOException {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        };
    }

    private int start(Source source, final String id, final SoundPlayListerner listener, SoundPlayErrorListerner errorListener) {
        // The previous sound's listener hears onPlayStop before the fields are taken over by the
        // new sound.
        stop();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        mPlayingId = id;
        mPlayListener = listener;
        mErrorListener = errorListener;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mPlayer) {
                    release();
                    listener.onPlayComplete(id);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mPlayer) {
                    fail("error " + what + "/" + extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        int duration;
        try {
            source.setTo(player);
            // prepare() is synchronous: it blocks the calling thread until the source has been
            // read, and a source that cannot be played throws here.
            player.prepare();
            duration = player.getDuration();
            player.start();
        } catch (IOException | RuntimeException e) {
            // An IOException from the source and runtime exceptions such as IllegalStateException
            // both release the player and reach the error listener; onPlayStart is then never
            // called.
            fail(e.toString());
            return 0;
        }
        // Neither listener is checked, so callers must pass non-null listeners.
        listener.onPlayStart();
        return duration;
    }

    private void fail(String why) {
        // The error listener is read before release() clears it.
        TLog.log("SoundPlayer cannot play " + mPlayingId + ": " + why);
        SoundPlayErrorListerner errorListener = mErrorListener;
        release();
        errorListener.onPlayError();
    }

    private void release() {
        // release assumes mPlayer is set; every caller has checked it or has just assigned it.
        mPlayer.release();
        mPlayer = null;
        mPlayingId = null;
        mPlayListener = null;
        mErrorListener = null;
    }
}
