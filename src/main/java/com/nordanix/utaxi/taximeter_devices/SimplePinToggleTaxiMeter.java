/*
 * Turns one input byte into a free or occupied state message posted to SignalService.handler. Only
 * the lowest bit is read, and its meaning depends on the type given to the constructor or to
 * setTaximetarType. Type 2 treats a set bit as free and type 3 treats it as occupied; any other
 * type sends nothing. Every call with type 2 or 3 posts a message, even when the state has not
 * changed. Rate and amount are always sent as "0" because this device does not report them.
 */
package com.nordanix.utaxi.taximeter_devices;

import android.os.Bundle;
import android.os.Message;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.signal_service.ServiceHandler;
import com.nordanix.utaxi.signal_service.SignalService;

/**
 * Taximeter whose free/occupied state is read from a single input byte;
 * the state changes are sent to the SignalService handler.
 */

public class SimplePinToggleTaxiMeter {
    // Debugging
    private static final String TAG = "SimplePinToggleTaxiMeter";
    private static final boolean D = true;

    /**
     * Each mask is one bit of the input byte; ReadData tests only BUTTON_1_PRESSED.
     */
    public static final int BUTTON_1_PRESSED = 0x1;
    public static final int BUTTON_2_PRESSED = 0x2;
    public static final int BUTTON_3_PRESSED = 0x4;
    public static final int BUTTON_4_PRESSED = 0x8;
    public static int MAX_COMMAND_LENGTH = 128;

    // Member fields
    private int mTaximeterType;

    /**
     * Constructor. Prepares a new SimplePinToggleTaxiMeter session.
     * @param taximeterType  The type of the SimplePinToggleTaxiMeter.
     */
    public SimplePinToggleTaxiMeter(int taximeterType) {
        mTaximeterType = taximeterType;
    }

    /**
     * The new type takes effect on the next ReadData call, so the polarity can be switched while
     * running.
     */
    public void setTaximetarType(int taximeterType) {
        mTaximeterType = taximeterType;
    }

    public void ReadData(byte buffer)
    {
        // With type 2, a set bit means free. For example, 0x05 & 0x1 gives 1, so it is free, while
        // 0x04 & 0x1 gives 0, so it is occupied.
        if(mTaximeterType == 2 ){
            byte[] data = new byte[1];

            data[0] = buffer;

            if( (data[0] & BUTTON_1_PRESSED)  == BUTTON_1_PRESSED) { // free state
                GLog.w(TAG, "Free, rate unavailable for taximeter type " +mTaximeterType);
                Message msg = SignalService.handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_FREE);
                Bundle bundle = new Bundle();
                // A free message carries only a rate key, and no amount key.
                bundle.putString("taximeter_rate", "0");
                msg.setData(bundle);
                SignalService.handler.sendMessage(msg);
            }
            else {   // run state
                GLog.w(TAG, "Occupied, current rate and amount unavailable for" +
                        "taximeter type " + mTaximeterType);
                Message msg = SignalService.handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_OCCUPIED);
                Bundle bundle = new Bundle();
                bundle.putString("taximeter_rate", "0");
                bundle.putString("taximeter_amount", "0");
                msg.setData(bundle);
                SignalService.handler.sendMessage(msg);
            }
        }
        else if(mTaximeterType == 3 ){
            // Type 3 reverses type 2's polarity, so 0x05 gives occupied and 0x04 gives free.
            byte[] data = new byte[1];

            data[0] = buffer;

            if( (data[0] & BUTTON_1_PRESSED)  == BUTTON_1_PRESSED) { // run state
                GLog.w(TAG, "Occupied, current rate and amount unavailable for " +
                        "taximeter type " + mTaximeterType);
                Message msg = SignalService.handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_OCCUPIED);
                Bundle bundle = new Bundle();
                bundle.putString("taximeter_rate", "0");
                bundle.putString("taximeter_amount", "0");
                msg.setData(bundle);
                SignalService.handler.sendMessage(msg);
            }
            else {  // free state
                GLog.w(TAG, "Free, rate unavailable for taximeter type " +mTaximeterType);
                Message msg = SignalService.handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_FREE);
                Bundle bundle = new Bundle();
                bundle.putString("taximeter_rate", "0");
                msg.setData(bundle);
                SignalService.handler.sendMessage(msg);
            }
        }
    }
}
