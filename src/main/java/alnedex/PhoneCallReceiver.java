package alnedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Catch les évenement téléphoniques "RING"OFFHOOK"IDLE" pour pouvoir basculer les
 * sortie AUDIO du configuré du ALNEDEX sur MUTTE sur TRUE & FALSE
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    //FCT DE GESTION D-UN EVENEMENT TELEPHONE
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // récupére la valeur de l'intent
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // state is null when the extra is missing; no branch below then matches and the mute state
        // is left unchanged.
        Log.v("Phone", "State=" + state);

        // si le téléphone (SONNE)
        if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
            // Ringing and off-hook both mute; idle unmutes, which reconnects only if a connection
            // had been requested before the call.
            AlneDex5Manager.getInstance().setSoundOutputMute(true);
        }
        // si le téléphone décroche
        if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)){
            AlneDex5Manager.getInstance().setSoundOutputMute(true);
        }
        // si le téléphone raccroche
        if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
            AlneDex5Manager.getInstance().setSoundOutputMute(false);
        }
    }//FIN DE MISE EN UVRE DE RECEIVE DE L-EVENEMENT INTENT
}//FIN DE CLASSE PHONECALLLRECEIVER
