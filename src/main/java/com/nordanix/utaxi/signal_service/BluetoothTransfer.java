package com.nordanix.utaxi.signal_service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrirex.glib.GLog;
import com.nordanix.utaxi.taximeter_devices.MiniTaxV5;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Serial (RFCOMM, SPP) link to a Bluetooth taximeter. The phone is the client: connect opens the
 * link to the paired taximeter, and a thread reads its lines into MiniTaxV5, which sends 501/502/503
 * to the handler. Every state change is sent as 401 (state in arg1), the device name as 404.
 * Not a Thread, so getState and stop are its own.
 */
public class BluetoothTransfer {
    private static final String TAG = "BluetoothTransfer";

    /**
     * The well-known Serial Port Profile UUID; the taximeter's serial service answers to it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;       // idle
    private static final int STATE_LISTEN = 1;     // ready, waiting for connect
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Handler _handler;
    private final MiniTaxV5 _miniTax;
    private VezaThread _veza = null;
    /**
     * Read and written only under this object's lock.
     */
    private int _state = STATE_NONE;

    public BluetoothTransfer(Context ctx, Handler handler) {
        _handler = handler;
        _miniTax = new MiniTaxV5(ctx, handler);
    }

    public synchronized int getState() {
        return _state;
    }

    private synchronized void setState(int state) {
        GLog.i(TAG, "setState " + _state + " -> " + state);
        _state = state;
        // arg1 carries the new state; arg2 is unused.
        _handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any link and waits for connect. The taximeter never calls in, so no server socket is
     * opened.
     */
    public synchronized void start() {
        zatvoriVezu();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        GLog.i(TAG, "connect to " + device.getAddress());
        zatvoriVezu();
        _veza = new VezaThread(device);
        setState(STATE_CONNECTING);
        _veza.start();
    }

    public synchronized void stop() {
        zatvoriVezu();
        setState(STATE_NONE);
    }

    /**
     * Callers hold the lock. cancel closes the socket, which makes a blocked connect or read in
     * the old thread return.
     */
    private void zatvoriVezu() {
        if (_veza != null) {
            _veza.cancel();
            _veza = null;
        }
    }

    private synchronized void connected(VezaThread veza, String deviceName) {
        // A thread that was cancelled and replaced may still get this far; only the current one
        // may change the state.
        if (veza != _veza)
            return;
        setState(STATE_CONNECTED);
        Message msg = _handler.obtainMessage(ServiceHandler.MESSAGE_TAXIMETER_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(ServiceHandler.DEVICE_NAME, deviceName);
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /** A failed or lost link goes back to waiting, unless stop or a new connect replaced it. */
    private synchronized void vezaPrekinuta(VezaThread veza) {
        if (veza != _veza)
            return;
        // Cleared before the state changes, so the next connect does not cancel a finished thread.
        _veza = null;
        setState(STATE_LISTEN);
    }

    /** Connects and then reads the taximeter until the link ends or is cancelled. */
    private class VezaThread extends Thread {
        private final BluetoothDevice _device;
        /**
         * Volatile: cancel runs on another thread and must see the socket as soon as it exists.
         */
        private volatile BluetoothSocket _socket = null;
        private volatile boolean _otkazan = false;

        VezaThread(BluetoothDevice device) {
            _device = device;
        }

        public void run() {
            InputStream in;
            try {
                // Stored before connect, so a cancel during the blocking connect can close it and
                // end the wait.
                _socket = _device.createRfcommSocketToServiceRecord(SPP_UUID);
                _socket.connect();
                in = _socket.getInputStream();
            } catch (IOException e) {
                GLog.e(TAG, "connect, IOException - " + e.getMessage());
                // Closes the socket before reporting, so a failed connect leaves nothing open.
                cancel();
                vezaPrekinuta(this);
                return;
            }
            // stop or a new connect may have come while connect was blocking; the socket is closed
            // and nothing is reported, since the replacement owns the state.
            if (_otkazan) {
                cancel();
                return;
            }
            connected(this, _device.getName());

            byte[] buffer = new byte[1024];
            while (!_otkazan) {
                try {
                    // Blocks until data comes; a cancel closes the socket, the read throws, and
                    // the loop ends.
                    int bytes = in.read(buffer);
                    if (bytes < 0)
                        break;
                    // Data from a read that finished just as cancel ran is dropped.
                    if (!_otkazan)
                        _miniTax.ReadData(buffer, bytes);
                } catch (IOException e) {
                    GLog.w(TAG, "read, IOException - " + e.getMessage());
                    break;
                }
            }
            // cancel is harmless when repeated, and vezaPrekinuta ignores this thread once it has
            // been replaced.
            cancel();
            vezaPrekinuta(this);
        }

        void cancel() {
            _otkazan = true;
            BluetoothSocket socket = _socket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    GLog.e(TAG, "socket.close(), IOException - " + e.getMessage());
                }
            }
        }
    }
}
