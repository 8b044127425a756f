package com.nordanix.utaxi.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth adapter state for the settings: -1 no adapter, -2 adapter off, 1 on.
 */
public class BtHelper {

    public BtHelper() {
    }

    public int checkBtEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // -1, not -2, so the settings can tell missing hardware from an adapter that is off.
        if (adapter == null)
            return -1;
        if (!adapter.isEnabled())
            return -2;
        return 1;
    }
}
