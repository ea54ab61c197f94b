// Stand-in for ExoPlayer's old API, served nowhere: plays through android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

/**
 * Empty, unlike ExoPlayer's track selector.
 */
public class DefaultTrackSelector {
}
