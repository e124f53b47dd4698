/*
 * A MediaPlayer that is its own seek, completion and prepared listener, so it can replay an asset
 * a set number of times. setLoopCount seeks to 0, onSeekComplete starts playback unless stopped,
 * and onCompletion seeks back again while plays remain. prepared gates setLoopCount, and stopped
 * gates both the restart and the replay.
 */
package com.jalrorel.game.revival2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    // Remaining plays; -1 loops forever.
    public int loopCount = 1;
    public boolean prepared = false;
    public boolean stopped = false;

    public LoopingMediaPlayer(MidletContext context, AssetFileDescriptor afd) throws IOException {
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        setOnSeekCompleteListener(this);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
        prepare();
        // prepare() returns prepared; onPrepared only comes later, through the main looper
        prepared = true;
    }

    /**
     * This has no effect after release. The seek restarts playback through onSeekComplete.
     */
    public final void setLoopCount(int count) {
        if (prepared) {
            loopCount = count;
            stopped = false;
            seekTo(0);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Example: after setLoopCount(3), the first completion drops the count to 2 and restarts,
        // the second drops it to 1 and restarts, and the third ends, for three plays. -1 is never
        // decremented. A count of 0 or 1 stops after one play.
        if ((loopCount > 1 || loopCount == -1) && !stopped) {
            if (loopCount > 1) {
                loopCount--;
            }
            mp.seekTo(0);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        prepared = true;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        if (!stopped) {
            try {
                // Interruption of the short pause is ignored, and start still follows.
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
            mp.start();
        }
    }

    @Override
    public final void release() {
        // prepared is cleared before the native release, so a later setLoopCount does nothing.
        prepared = false;
        super.release();
    }
}
