/*
 * Handles media button broadcasts by reading the key event carried in the intent. Play, pause and
 * play-pause presses are written to the log, and a stop press shows a short toast; none of them
 * changes playback. Other actions and key codes have no effect.
 */
package com.belnovio.asdlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class RemoteControlReceiver extends BroadcastReceiver {
    private static final String logtag = "RemoteControlReceiver";

    public RemoteControlReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only media button intents reach the key switch.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent key = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            switch (key.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.d(logtag, "Detected KEYCODE_MEDIA_PLAY_PAUSE event");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.d(logtag, "Detected KEYCODE_MEDIA_PLAY event");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.d(logtag, "Detected KEYCODE_MEDIA_PAUSE event");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop is the only key that is shown to the user; the other handled keys go
                    // only to the debug log.
                    Toast.makeText(context, "Detected stop event", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
