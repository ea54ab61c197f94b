/*
 * Drives NCodePlayerBgService under Robolectric as Android would: each test queues an intent
 * through the service's static start helpers, delivers it to onStartCommand, then drains the main
 * looper so prepare and completion callbacks run. Assertions read the service's player and lock
 * fields and the shadow of every MediaPlayer created, which includes the one inside the ExoPlayer
 * stub.
 */
package ncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the intents that startActionPlay and startActionStop build through the service, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class NCodePlayerBgServiceTest {
    private static final String URL = "http://radio.example/stream.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener set in createService, so index 0 is the first
     * player a test builds, the ExoPlayer stub's inner MediaPlayer included.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<NCodePlayerBgService> controller;
    private NCodePlayerBgService service;

    @Before
    public void createService() {
        // The static outlives each test, so it is set again before every one.
        NCodePlayerBgService.mainContext = app;
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        // MediaInfo(1000, 0) gives the URL a 1000 ms duration and no preparation delay, so
        // prepareAsync completes on the next idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(NCodePlayerBgService.class).create();
        service = controller.get();
    }

    private void runStartedService() {
        // The start helpers only queue a started-service intent; this pops the oldest one and
        // delivers it with flags 0 and start id 1.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String url, String player) {
        NCodePlayerBgService.startActionPlay(app, url, player);
        runStartedService();
    }

    @Test
    public void exoPlayerPlaysUrlWithLocksHeld() {
        play(URL, NCodePlayerBgService.PLAYER_EXOPLAYER);
        // Choosing ExoPlayer leaves mediaPlayer null, so playback is checked through
        // players.get(0), the stub's inner MediaPlayer.
        assertTrue(service.exoPlayer != null && service.mediaPlayer == null);
        assertEquals(DataSource.toDataSource(URL), players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());
        assertTrue(service.wifiLock.isHeld());
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void mediaPlayerIsPreparedThenStartedAlsoWithoutPlayer() {
        // A null player name must also take the MediaPlayer path; the second run plays on the same
        // service while the first stream still plays.
        for (String player : new String[] {NCodePlayerBgService.PLAYER_MEDIAPLAYER, null}) {
            play(URL, player);
            assertNull(service.exoPlayer);
            assertEquals(DataSource.toDataSource(URL), shadowOf(service.mediaPlayer).getDataSource());
            assertEquals(State.STARTED, shadowOf(service.mediaPlayer).getState());
        }
    }

    @Test
    public void refusedUrlLeavesServiceRunningWithNothingPlaying() {
        String refused = "http://refused.example/";
        ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException("refused"));
        play(refused, NCodePlayerBgService.PLAYER_MEDIAPLAYER);
        assertNull(service.mediaPlayer);
        // isStoppedBySelf false shows the failure did not make the service call stopSelf.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void errorAndEndOfStreamReleasePlayerAndLocks() {
        play(URL, NCodePlayerBgService.PLAYER_MEDIAPLAYER);
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(service.mediaPlayer == null && service.wifiLock == null && service.wakeLock == null);

        play(URL, NCodePlayerBgService.PLAYER_MEDIAPLAYER);
        ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
        // 1000 ms is the duration registered in createService, so the stream reaches its end and
        // the completion path releases the player and both locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, player.getState());
        assertTrue(service.mediaPlayer == null && service.wifiLock == null && service.wakeLock == null);
    }

    @Test
    public void stopAndNextPlayReleasePlayersAndLocks() {
        play(URL, NCodePlayerBgService.PLAYER_MEDIAPLAYER);
        ShadowMediaPlayer first = shadowOf(service.mediaPlayer);
        play(URL, NCodePlayerBgService.PLAYER_EXOPLAYER);
        assertEquals(State.END, first.getState());
        assertNull(service.mediaPlayer);
        // Copied now because the stop below nulls the fields; the copies show the locks were
        // released, not only dropped.
        WifiManager.WifiLock wifiLock = service.wifiLock;
        PowerManager.WakeLock wakeLock = service.wakeLock;

        NCodePlayerBgService.startActionStop(app);
        runStartedService();
        // Index 1 is the ExoPlayer stub's MediaPlayer; index 0 was the first play's MediaPlayer.
        assertEquals(State.END, players.get(1).getState());
        assertTrue(service.exoPlayer == null && service.wifiLock == null && service.wakeLock == null);
        assertFalse(wifiLock.isHeld());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void nullIntentOfStickyRestartDoesNothing() {
        // Android passes a null intent when restarting a START_STICKY service; nothing may be
        // created then.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(players.isEmpty() && service.wifiLock == null && service.wakeLock == null);
    }
}
