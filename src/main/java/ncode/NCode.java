/*
 * Bridges JavaScript calls to native code: execute matches the action name, reads the URL argument
 * for playback, and answers through the callback context. Playing and stopping are handed to
 * NCodePlayerBgService through static calls that send intents, so the service, not this object,
 * owns the players. pluginInitialize must run first, because it stores the activity that the
 * service later uses to build its ExoPlayer.
 */
package ncode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that starts and stops background audio playback.
 */
public class NCode extends CordovaPlugin {
    private AlertDialog alerta;

    @Override
    protected void pluginInitialize() {
        NCodePlayerBgService.prepare(cordova.getActivity());
    }

    /**
     * Returning false for an unknown action tells Cordova the action is not handled;
     * args.getString(0) throws JSONException when the argument array is empty.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("audioPlay")) {
            String url = args.getString(0);
            this.audioPlay(url, callbackContext);
            return true;
        }
        if (action.equals("audioStop")) {
            this.audioStop(callbackContext);
            return true;
        }
        if (action.equals("showAlert")) {
            // The fixed message is only echoed back to the callback; the dialog shows its own
            // text.
            this.showAlert("uma mensagem", callbackContext);
            return true;
        }
        return false;
    }

    private void audioPlay(String url, CallbackContext callbackContext) {
        // Success is reported as soon as the intent is sent, before playback starts, so a stream
        // that later fails to load never reaches the callback.
        if (url != null && url.length() > 0) {
            NCodePlayerBgService.startActionPlay(
                    cordova.getActivity(),
                    url,
                    NCodePlayerBgService.PLAYER_EXOPLAYER);
            Log.i("NCode", url);

            callbackContext.success(url);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void audioStop(CallbackContext callbackContext) {
        Log.i("NCode", "audio stopping");
        NCodePlayerBgService.startActionStop(cordova.getActivity());
        // Reports the string "true" right after sending the stop intent, whether or not anything
        // was playing.
        callbackContext.success("true");
    }


    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void showAlert(String message, CallbackContext callbackContext) {
        // The dialog needs the activity, not the application context, to be shown.
        // execute runs on the WebView's bridge thread; the dialog must be built on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity()).create();
                dialog.setTitle("Alert");
                dialog.setMessage("Alert message to be shown");
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
        // The callback is answered at once from the bridge thread, usually before the posted
        // dialog has appeared.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


}
