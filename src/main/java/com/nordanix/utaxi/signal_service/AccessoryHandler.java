package com.nordanix.utaxi.signal_service;

import android.os.Handler;
import android.os.Message;

import com.nordanix.utaxi.GLO;
import com.nordanix.utaxi.taximeter_devices.SimplePinToggleTaxiMeter;

import java.lang.ref.WeakReference;

/**
 * Receives the bytes the USB accessory sends (one message a byte, the byte in arg1) and passes
 * them to SimplePinToggleTaxiMeter for the taximeter type set in the service's preferences. That
 * class sends the free/occupied state to SignalService.handler.
 */
public class AccessoryHandler extends Handler {
    public static final String TAG = "AccessoryHandler";

    private WeakReference<SignalService> _targetService;
    private final SimplePinToggleTaxiMeter _taximetar = new SimplePinToggleTaxiMeter(0);

    AccessoryHandler(SignalService srv) {
        _targetService = new WeakReference<SignalService>(srv);
    }

    public void setTarget(SignalService target)
    {_targetService = new WeakReference<SignalService>(target);}

    public void handleMessage(Message msg) {
        // Weak reference: the handler does not keep a destroyed service alive, and bytes arriving
        // after it is gone are dropped.
        SignalService srv = _targetService.get();

        if (srv != null && msg != null) {
            // Read from the preferences on every byte, so a changed setting applies from the next
            // byte without a restart.
            _taximetar.setTaximetarType(GLO.getTaximeterType(srv));
            // arg1 holds 0-255; the cast gives back the byte that was sent.
            _taximetar.ReadData((byte) msg.arg1);
        }
    }
}
