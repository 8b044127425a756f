package com.nordanix.utaxi.usb_accessory;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.belrirex.glib.GLog;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens the attached USB accessory and reads it on its own thread. Every byte read is sent to the
 * handler as message "what" with the byte (0-255) in arg1. When the accessory ends or fails, it is
 * closed, and the next enable opens it again.
 */
public class USBAccessoryManager {
    private static final String TAG = "USBAccessoryManager";
    private static final String ACTION_USB_PERMISSION = "com.nordanix.utaxi.USB_PERMISSION";

    private final Handler _handler;
    private final int _what;
    private ParcelFileDescriptor _pfd = null;
    private FileInputStream _in = null;
    /**
     * Asked once per manager; if refused, only a new manager asks again.
     */
    private boolean _dozvolaTrazena = false;

    public USBAccessoryManager(Handler handler, int what, Context ctx) {
        _handler = handler;
        _what = what;
    }

    /** Does nothing while the accessory is open, so it can be called on every ping. */
    public synchronized void enable(Context ctx) {
        // At most one accessory is open at a time.
        if (_pfd != null)
            return;

        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            GLog.w(TAG, "No USB accessory attached");
            return;
        }
        // Only the first attached accessory is used.
        UsbAccessory accessory = accessories[0];

        // Permission is asked once; a later enable opens the accessory once it is granted.
        if (!usbManager.hasPermission(accessory)) {
            if (!_dozvolaTrazena) {
                _dozvolaTrazena = true;
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
                usbManager.requestPermission(accessory, PendingIntent.getBroadcast(ctx, 0, intent, 0));
            }
            GLog.w(TAG, "No permission for USB accessory " + accessory.getModel());
            return;
        }

        // Null when the accessory cannot be opened; the next enable tries again.
        _pfd = usbManager.openAccessory(accessory);
        if (_pfd == null) {
            GLog.e(TAG, "openAccessory returned null");
            return;
        }
        GLog.i(TAG, "USB accessory opened: " + accessory.getModel());
        _in = new FileInputStream(_pfd.getFileDescriptor());
        // The reader gets its own descriptor and stream, so after a close and reopen an old reader
        // cannot be mistaken for the new one.
        new CitacThread(_pfd, _in).start();
    }

    /** Closes the accessory; safe when it is not open. */
    public synchronized void disable(Context ctx) {
        zatvori(_pfd);
    }

    /** Closes the given accessory if it is still the open one. */
    private synchronized void zatvori(ParcelFileDescriptor pfd) {
        // The identity test makes a second close harmless (reader ending and disable together) and
        // keeps an old reader from closing a newer accessory.
        if (pfd == null || pfd != _pfd)
            return;
        FileInputStream in = _in;
        // Fields are cleared before closing, so isOpen turns false at once; closing the stream
        // makes a blocked read in the reader return.
        _in = null;
        _pfd = null;
        GLog.i(TAG, "USB accessory closed");
        try {
            in.close();
            pfd.close();
        } catch (IOException e) {
            GLog.e(TAG, "close, IOException - " + e.getMessage());
        }
    }

    private synchronized boolean isOpen(ParcelFileDescriptor pfd) {
        return pfd == _pfd;
    }

    private class CitacThread extends Thread {
        private final ParcelFileDescriptor _citacPfd;
        private final FileInputStream _citacIn;

        CitacThread(ParcelFileDescriptor pfd, FileInputStream in) {
            _citacPfd = pfd;
            _citacIn = in;
        }

        public void run() {
            byte[] buffer = new byte[64];
            // Checked on every pass, so after disable the loop stops.
            while (isOpen(_citacPfd)) {
                try {
                    int bytes = _citacIn.read(buffer);
                    if (bytes < 0)
                        break;
                    for (int i = 0; i < bytes && isOpen(_citacPfd); i++)
                        _handler.obtainMessage(_what, buffer[i] & 0xff, 0).sendToTarget();
                } catch (IOException e) {
                    GLog.w(TAG, "read, IOException - " + e.getMessage());
                    break;
                }
            }
            // Closes on end of stream or error; does nothing if disable already closed it.
            zatvori(_citacPfd);
        }
    }
}
