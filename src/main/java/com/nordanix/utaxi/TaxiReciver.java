/*
 * Turns each broadcast it receives into a start of ActMain with the high-priority action. It
 * copies the incoming extras and adds the receive time in milliseconds under KEY_TS.
 */
package com.nordanix.utaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.utaxi.signal_service.SignalService;

/**
 * Primljene poruke prosljedjuje aktivnosti ActMain kao poruke visokog prioriteta.
 */
public class TaxiReciver extends BroadcastReceiver {
    public static final String TAG = "TaxiReciver";
    public static final String KEY_TS = "timeStamp";
    
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent uctaxiIntent = new Intent(context, ActMain.class);
        uctaxiIntent.setAction(SignalService.BC_HIGH_PRIORITY);
        if (intent.getExtras() != null) {
            uctaxiIntent.putExtras(intent.getExtras());
        }
        //u intent se dodaje vrijeme prijema poruke
        uctaxiIntent.putExtra(KEY_TS, System.currentTimeMillis());

        // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
        // delivers the intent to an ActMain already in the task instead of stacking another one.
        uctaxiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(uctaxiIntent);
    }
}
