// Stand-in for ExoPlayer's old API, served nowhere: plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.Collections;

public class ExoPlayer implements MediaPlayer.OnPreparedListener {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean playWhenReady;
    private boolean prepared;

    ExoPlayer(Context context) {
        this.context = context;
    }

    /**
     * Like ExoPlayer, reports a source that can't be opened instead of throwing it.
     */
    public void prepare(ExtractorMediaSource mediaSource) {
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri(),
                    Collections.singletonMap("User-Agent", mediaSource.getUserAgent()));
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Only logs the failure; ExoPlayer instead hands source errors to its event listeners'
            // onPlayerError.
            Log.e("ExoPlayer", "Source error", e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && prepared) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady) {
            mp.start();
        }
    }

    public void release() {
        mediaPlayer.release();
    }
}
