/*
 * Runs audio playback in a started service driven only by intents: the static helpers build PLAY
 * or STOP intents, and onStartCommand routes each to the ExoPlayer or MediaPlayer path by the
 * player extra. Every play first calls handleActionStop, so at most one player and one pair of
 * Wi-Fi and wake locks exist at a time, kept in instance fields. The static mainContext, set by
 * prepare, must be non-null before an ExoPlayer play. MediaPlayer starts asynchronously through
 * the prepared callback and is torn down on completion.
 */
package ncode;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Objects;

/**
 * Implements the MediaPlayer listeners itself, so every callback comes back to this service
 * instance and its fields.
 */
public class NCodePlayerBgService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Values for the player extra; any value other than PLAYER_EXOPLAYER, including null, selects
     * MediaPlayer.
     */
    public static final String PLAYER_EXOPLAYER = "br.com.greenweb.audioplayer001.player.EXOPLAYER";
    public static final String PLAYER_MEDIAPLAYER = "br.com.greenweb.audioplayer001.player.MEDIAPLAYER";

    /**
     * Intent actions; an intent with any other action does nothing but still leaves the service
     * sticky.
     */
    private static final String ACTION_STOP = "br.com.greenweb.audioplayer001.action.STOP";
    private static final String ACTION_PLAY = "br.com.greenweb.audioplayer001.action.PLAY";


    private static final String EXTRA_URL = "br.com.greenweb.audioplayer001.extra.URL";
    private static final String EXTRA_PLAYER = "br.com.greenweb.audioplayer001.extra.PLAYER";


    /**
     * At most one of the two players is non-null at a time; handleActionStop releases and clears
     * both.
     */
    MediaPlayer mediaPlayer = null;
    ExoPlayer exoPlayer = null;
    WifiManager.WifiLock wifiLock = null;
    PowerManager.WakeLock wakeLock = null;

    //Main app Context
    public static Context mainContext;

    /**
     * On Android 6.0 and later, when the app is not exempt from battery optimization, opens the
     * system screen asking the user to exempt it; NEW_TASK lets the start work from a non-activity
     * context, and Objects.requireNonNull throws if the power service is missing.
     */
    @SuppressLint("BatteryLife")
    public static void prepare(Context context) {

        // Stored before the check so ExoPlayer creation can use it even when no screen is shown.
        mainContext = context;

        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Objects.requireNonNull(pm).isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
        }
    }


    /**
     * startService creates the service if needed and delivers the intent to onStartCommand on the
     * main thread.
     */
    public static void startActionPlay(Context context, String url, String player) {
        Intent intent = new Intent(context,  NCodePlayerBgService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PLAYER, player);
        context.startService(intent);
    }

    public static void startActionStop(Context context) {
        Intent intent = new Intent(context, NCodePlayerBgService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    /**
     * Returning null means the service cannot be bound; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent arrives when the system recreates a sticky service after killing it, and is
     * skipped; START_STICKY asks the system to recreate the service in that case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                String player = intent.getStringExtra(EXTRA_PLAYER);
                if (PLAYER_EXOPLAYER.equals(player)) {
                    handleActionPlayExoPlayer(url);
                } else {
                    handleActionPlayMediaPlayer(url);
                }

            } else if (ACTION_STOP.equals(action)) {
                handleActionStop();
            }
        }
        return START_STICKY;
    }


    private void handleActionPlayExoPlayer(String url) {
        // Stopping first also releases the old locks and nulls the fields, so the acquire calls
        // below create fresh locks.
        handleActionStop();
        acquireWifiLock();
        acquireWakeLock();
        Log.v("aaaa", "Playning Exo Player");

        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        exoPlayer =
                ExoPlayerFactory.newSimpleInstance(mainContext, trackSelector);

        Uri uri = Uri.parse(url);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exoPlayerSample"));
        // ExtractorMediaSource reads a single progressive file or stream, fetched by the default
        // data source under the given user agent.
        ExtractorMediaSource mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        exoPlayer.prepare(mediaSource);
        // Playback starts by itself once buffering completes, so this path needs no prepared
        // callback as the MediaPlayer path does.
        exoPlayer.setPlayWhenReady(true);


    }

    private void handleActionPlayMediaPlayer(String url) {
        handleActionStop();
        acquireWifiLock();
        acquireWakeLock();

        Log.v("aaaa", "Playning Media Player");
        mediaPlayer = new MediaPlayer();

        // STREAM_MUSIC ties the output to the music volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(url);
            // MediaPlayer then holds its own partial wake lock while playing, alongside the one
            // acquired above.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // prepareAsync returns at once and onPrepared starts playback later, so the main
            // thread does not wait on the network.
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.v("aaa", "Erro media player");
            // setDataSource can throw for a source it cannot open; stopping then releases the new
            // player and the locks just taken.
            handleActionStop();
        }

    }

    /**
     * Can be called when nothing is playing: each step checks for null, and clearing the fields
     * lets the next play and the lock helpers start from scratch.
     */
    private void handleActionStop() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }


        releaseWifiLock();
        releaseWakeLock();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v("aaa", "media player prepared");
        // Starting here rather than in the play handler is what asynchronous preparation requires,
        // since start is only valid once the player is prepared.
        mp.start();
    }

    /**
     * Releases both players and both locks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the service is stopped or killed, so an ended service does not keep the locks
        // held.
        handleActionStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("aaa", "media player onError");

        // Returning false lets MediaPlayer also call its completion listener, which releases it.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v("aaa", "media player completed");
        // Releasing here drops the player and both locks, but the service itself stays started.
        handleActionStop();
    }


    /**
     * WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio at full performance with the screen off; the
     * null check keeps repeated calls from stacking acquisitions.
     */
    private void acquireWifiLock() {
        if (wifiLock
                == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "GreenPlayer:Wifilock");
            wifiLock.acquire();
            Log.v("aaa", "wifi locked");
        }
    }

    private void releaseWifiLock() {
        if (wifiLock
                != null) {
            // Releasing only a held lock and then clearing the field lets the next acquire build a
            // new one.
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Partial wake lock keeps the CPU running with the screen off; acquired without timeout, so it
     * lasts until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock
                == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock =
                    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GreenPlayer:Wakelock");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock
                != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }


}
