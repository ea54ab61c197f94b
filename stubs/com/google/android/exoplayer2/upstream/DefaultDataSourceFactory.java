// Stand-in for ExoPlayer's old API, served nowhere: plays through android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {
    private final String userAgent;

    /**
     * context is ignored, unlike ExoPlayer.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
