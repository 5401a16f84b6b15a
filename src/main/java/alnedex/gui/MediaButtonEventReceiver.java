/*
 * Handles a media key broadcast by flipping the running service's voice transmission: it reads the
 * client's transmit flag and asks for the opposite state.
 */
package alnedex.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import alnedex.backend.AlneDexService;
import dk.galbemex.AlneDexBase;

/**
 * A headset-button press toggles voice transmission of the running AlneDexService.
 */
public class MediaButtonEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        AlneDexService service = AlneDexService.getInstance();
        // Only key-down events act, so a press and its release toggle once. With no running
        // service or no key event, the broadcast is ignored.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && service != null) {
            boolean transmitting = (service.getTTInstance().getFlags() & AlneDexBase.CLIENT_TX_VOICE) != 0;
            service.enableVoiceTransmission(!transmitting);
        }
    }
}
