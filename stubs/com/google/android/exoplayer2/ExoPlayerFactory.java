// Stand-in for ExoPlayer's old API, served nowhere: plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * trackSelector is ignored, unlike ExoPlayer.
     */
    public static ExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new ExoPlayer(context);
    }
}
