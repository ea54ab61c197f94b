/*
 * Runs the NCode plugin inside Cordova's CordovaActivity and calls its actions through the prompt
 * bridge. Setup loads the page and takes the bridge secret; each exec sends a gap: header with
 * that secret, service NCode, the action, callback id NCode1 and the async flag, the JSON
 * arguments going in as the prompt message. The answer is Cordova's encoded result, compared as a
 * whole string, and started services and activities are read from the activity's shadow.
 */
package ncode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the plugin in its host, Cordova's own CordovaActivity, and calls its actions through
 * Cordova's JS bridge as cordova.exec does on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class NCodeTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    private static final String URL = "http://radio.example/stream.mp3";

    private CordovaActivity activity;
    private WebView webView;
    private String secret;

    @Before
    public void startHost() {
        // Cleared so the tests can see the plugin set it, not a value left by another test.
        NCodePlayerBgService.mainContext = null;
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl(PAGE);
        // 100 is the id CordovaActivity gives its WebView.
        webView = activity.findViewById(100);
        // gap_init returns a new bridge secret that every later gap: call must carry.
        secret = prompt("", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
        return result.getStringResult();
    }

    private String exec(String action, String args) {
        return prompt(args, "gap:[" + secret + ",\"NCode\",\"" + action + "\",\"NCode1\",true]");
    }

    @Test
    public void audioPlayStartsServiceThatPlaysUrl() {
        // Encoded result: 43 is the length of the rest, S success, 0 no keepCallback, 1 status OK,
        // then the callback id and s for a string; 12 header characters plus the 31-character URL
        // make 43.
        assertEquals("43 S01 NCode1 s" + URL, exec("audioPlay", "[\"" + URL + "\"]"));

        // With only a URL passed, the intent must ask for ExoPlayer.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(NCodePlayerBgService.class.getName(), intent.getComponent().getClassName());
        assertEquals("br.com.greenweb.audioplayer001.action.PLAY", intent.getAction());
        assertEquals(URL, intent.getStringExtra("br.com.greenweb.audioplayer001.extra.URL"));
        assertEquals(NCodePlayerBgService.PLAYER_EXOPLAYER,
                intent.getStringExtra("br.com.greenweb.audioplayer001.extra.PLAYER"));

        // An array so the lambda can store the shadow; registered after exec, it catches only the
        // player the service builds.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A fresh service receives the captured intent as Android would deliver it.
        Robolectric.buildService(NCodePlayerBgService.class, intent).create().startCommand(0, 1);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(URL), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void audioPlayWithEmptyUrlFails() {
        // F09 is a failure with status 9, ERROR; 12 header characters plus the 39-character
        // message give 51.
        assertEquals("51 F09 NCode1 sExpected one non-empty string argument.", exec("audioPlay", "[\"\"]"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void audioStopStartsServiceStop() {
        // S01 with the string true: 12 header characters plus 4 make 16.
        assertEquals("16 S01 NCode1 strue", exec("audioStop", "[]"));
        assertEquals("br.com.greenweb.audioplayer001.action.STOP",
                shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void showAlertFromBridgeThreadShowsDialogThatOkDismisses() throws Exception {
        // On a device cordova.exec calls _cordovaNative on the WebView's bridge thread.
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // Filled on the bridge thread; an exception is stored as text so it shows in the assertion
        // instead of ending the thread unseen.
        String[] answer = new String[1];
        Thread bridge = new Thread(() -> {
            try {
                answer[0] = api.exec(Integer.parseInt(secret), "NCode", "showAlert", "NCode1", "[]");
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        bridge.start();
        bridge.join();
        // Work the plugin queued for the main thread runs only here, so the dialog is checked
        // after this idle.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("24 S01 NCode1 suma mensagem", answer[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alert", shadowOf(dialog).getTitle().toString());
        assertEquals("Alert message to be shown", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unknownActionIsInvalid() {
        // F07 is status 7, INVALID_ACTION; 12 plus the 14-character message give 26.
        assertEquals("26 F07 NCode1 sInvalid action", exec("coolMethod", "[\"x\"]"));
    }

    @Test
    public void firstActionPreparesServiceAndAsksBatteryExemption() {
        exec("audioStop", "[]");
        assertSame(activity, NCodePlayerBgService.mainContext);
        // Any first action, here audioStop, must also ask to exempt the package from battery
        // optimizations.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:br.com.nortevo.vida", request.getDataString());
    }

    @Test
    public void exemptPackageIsNotAsked() {
        // Marks the package exempt, so the plugin must skip the request but still set mainContext.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("br.com.nortevo.vida", true);
        exec("audioStop", "[]");
        assertSame(activity, NCodePlayerBgService.mainContext);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
