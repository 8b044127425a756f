/*
 * Shows the adapter's bonded devices as rows of a ListView built in code, with no layout file. The
 * devices are kept in a list parallel to the rows, so a tapped row's position picks its device
 * directly.
 */
package com.nordanix.utaxi.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's address and name;
 * leaving without a tap returns RESULT_CANCELED.
 */
public class BtDeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Filled in the same order as the row texts, so index n matches row n.
     */
    private final ArrayList<BluetoothDevice> _uredjaji = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that back, or a device without an adapter, reports cancelled; a tap
        // replaces it.
        setResult(Activity.RESULT_CANCELED);

        ArrayList<String> stavke = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                _uredjaji.add(device);
                // A null device name shows as the text "null" before the address.
                stavke.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView lista = new ListView(this);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stavke));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes _uredjaji because both lists were filled in one loop.
                BluetoothDevice device = _uredjaji.get(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        setContentView(lista);
    }
}
